/*
 * Models one timed effect on a game role. It changes that role's RoleData stats, and it can queue
 * Damage entries on the role's buffer logic. A createBuff overload builds the Buff and registers
 * it with the target's buffer logic. It may apply the first effect at once through doFirstEffect,
 * which routes through updateFirstEffect. Later calls to doing() and checkTimeout() count the
 * remaining time down. doEffect applies the repeating effect of continuous buffs, and cleanEffect
 * reverses the stat changes. The firstUse flag and the calcValue, initValue and buffValue fields
 * tie each apply to its matching removal.
 */
package data.buff;

import com.morefuntek.MainController;

import data.Ability;
import data.Condottiere.CondottiereAbility;
import data.Damage;
import data.Formula;
import data.RoleData;

import game.DoingManager;
import game.load.HeroTrimHp;
import game.load.HeroTrimMp;
import game.role.CondottiereRole;
import game.role.SpriteRole;

public class Buff {
    /**
     * Not used anywhere in this class.
     */
    public static final byte NORMAL_INFO = 0;

    // 角色状态
    /** 异常状态 **/
    public static final short STATE_OW = 1;

    /**
     * Buff IDs 1 and 2 appear as cases in doEffect, where the positive buffValue is passed to the
     * HP Damage as is.
     */
    public static final short STATE_POSION = 2;// 中毒

    /**
     * IDs 3 to 14 have no case in updateFirstEffect. On removal, cleanEffect adds buffValue back
     * to the matching min or max damage stat.
     */
    public static final short STATE_POISON_MIN = 3;

    public static final short STATE_POISON_MAX = 4;

    public static final short STATE_FIRE_MIN = 5;

    public static final short STATE_FIRE_MAX = 6;

    public static final short STATE_COLD_MIN = 7;

    public static final short STATE_COLD_MAX = 8;

    public static final short STATE_LIGHT_MIN = 9;

    public static final short STATE_LIGHT_MAX = 10;

    public static final short STATE_PHY_MIN = 11;

    public static final short STATE_PHY_MAX = 12;

    public static final short STATE_MAG_MIN = 13;

    public static final short STATE_MAG_MAX = 14;

    /**
     * IDs 15 and 16 are handled only in cleanEffect, which raises the poison or cold length to
     * buffValue when buffValue is larger.
     */
    public static final short STATE_POISON_LEN = 15;

    public static final short STATE_COLD_LEN = 16;

    /**
     * Baseline for removal. Buffs 516, 1032 and 1034 restore AC or attack percent to it, not
     * subtracting buffValue. Buffs 29449 and 29450 overwrite it with the current cold or poison
     * length when applied.
     */
    public int initValue;
    /**
     * Selects which branch runs in updateFirstEffect, doEffect and cleanEffect. IDs with no case
     * there have no effect in that method.
     */
    public short buffID;
    /**
     * Remaining duration. doing() reduces it by MainController.intervalTime per call, and
     * doFirstEffect reduces it by one. checkTimeout() reports expiry once it reaches zero or
     * below.
     */
    public int time;
    /**
     * Last whole-second count reported by doing(). It starts at time / 1000, so a tick fires each
     * time the count drops.
     */
    private byte second;
    /**
     * Strength of the effect. It is added on apply and subtracted on removal, so it must not
     * change while the buff is active.
     */
    public int buffValue;
    /**
     * Continuous buffs produce a Damage on each doEffect call. Non-continuous ones get their first
     * effect applied at creation.
     */
    public boolean isContinue;
    /**
     * Not read or written in this class.
     */
    public boolean first;
    public byte group;
    /**
     * Stored only, never read here.
     */
    public byte buffType;
    /**
     * Extra parameter. For buff 4610, cleanEffect uses it to choose which flag goes to
     * cleanSpecialBuff.
     */
    public int reserve;
    /**
     * Set when updateFirstEffect has run. It guards against applying twice and lets cleanEffect
     * reverse only what was applied, clearing it so a second clean does nothing.
     */
    public boolean firstUse;
    /**
     * Role whose stats are modified and whose buffer logic receives Damage entries.
     */
    private SpriteRole tarBuffer;
    /**
     * Source role. It is null when the one-role constructor is used. The pierce cases 1025 to 1031
     * compare it with the target to tell self-buffs from debuffs.
     */
    private SpriteRole descBuffer;
    /**
     * The exact change made by buffs 517, 518, 1036 and 1037 after clamping. cleanEffect uses it
     * to undo that change and not the raw buffValue.
     */
    private int calcValue;

    /**
     * No source role is recorded, so descBuffer stays null and the pierce cases take the
     * resistance-lowering branch.
     */
    private Buff(SpriteRole role) {
        this.tarBuffer = role;
    }

    private Buff(SpriteRole role, SpriteRole desc) {
        tarBuffer = role;
        descBuffer = desc;
    }

    /**
     * Short form with init 0, continuous true, group 0 and reserve 0. Because it is continuous,
     * the first effect runs at creation only when time is 0.
     */
    public static void createBuff(SpriteRole role, short id, int time, int value, byte buffType) {
        createBuff(role, id, time, value, 0, true, (byte) 0, 0, buffType);
    }

    /**
     * Builds and registers a buff with no source role. Example: time 5000 gives second 5. With
     * continues false, the effect is applied once immediately and time drops to 4999.
     */
    public static void createBuff(SpriteRole target, short id, int time, int value, int init, boolean continues,
            byte group, int reserve, byte buffType) {
        Buff buff = new Buff(target);
        buff.buffID = id;
        buff.time = time;
        // Seeds the whole-second counter that doing() compares against.
        buff.second = (byte) (time / 1000);
        buff.buffValue = value;
        buff.initValue = init;
        buff.isContinue = continues;
        buff.reserve = reserve;
        buff.group = group;
        buff.buffType = buffType;
        // Registration with the target's buffer logic, under the given group, happens before any
        // effect is applied.
        target.getBufferLogic().addBuff(buff, group);
        // Non-continuous buffs and zero-length continuous buffs apply their first effect now. A
        // continuous buff with positive time is left for a later doFirstEffect call.
        if (!continues) {
            buff.doFirstEffect();
        } else if (time == 0) {
            buff.doFirstEffect();
        }
    }

    /**
     * Same as the other full overload, but it records own as the source. That source is used by
     * doEffect's Damage and by the pierce checks.
     */
    public static void createBuff(SpriteRole target, SpriteRole own, short id, int time, int value, int init,
            boolean continues, byte group, int reserve, byte buffType) {
        Buff buff = new Buff(target, own);
        buff.buffID = id;
        buff.time = time;
        buff.second = (byte) (time / 1000);
        buff.buffValue = value;
        buff.initValue = init;
        buff.isContinue = continues;
        buff.reserve = reserve;
        buff.group = group;
        buff.buffType = buffType;
        // The target, not the source, owns the buff.
        target.getBufferLogic().addBuff(buff, group);
        if (!continues) {
            buff.doFirstEffect();
        } else if (time == 0) {
            buff.doFirstEffect();
        }
    }

    /**
     * True once time is zero or negative. For example, a buff created with time 0 reaches -1 after
     * its immediate doFirstEffect.
     */
    public boolean checkTimeout() {
        return time <= 0;
    }

    /**
     * Applies the stat change at most once, guarded by firstUse. It still decrements time on every
     * call, including repeated calls.
     */
    public void doFirstEffect() {
        if (!firstUse) {
            firstUse = true;
            updateFirstEffect();
        }
        // Runs even when the effect was already applied, so each call shortens the remaining time
        // by one.
        time--;
    }

    /**
     * Applies the one-time stat change for buffID to the target's RoleData, or queues a Damage for
     * the HP and MP cases. The matching case in cleanEffect reverses the stat changes, so the two
     * switches must be kept in step.
     */
    public void updateFirstEffect() {
        RoleData data = tarBuffer.getData();
        int value = 0;
        // Alias of buffValue. Cases 266 and 269 use buffValue directly, which is the same number.
        int maxValue = buffValue;
        switch (buffID) {
        // Queues a single HP Damage with the negated buff value. doEffect repeats the same
        // negation for continuous buffs.
        case 2052:
        case 2316:// 吸血鬼之触
            Damage hpDamage2 = new Damage(tarBuffer);
            hpDamage2.setDamageValue(-maxValue);
            hpDamage2.setUseID(Damage.USE_HP);
            tarBuffer.getBufferLogic().add(hpDamage2);
            break;
        case 2053:// 吸血鬼之触 ( 魔法值 )
            Damage mpDamage2 = new Damage(tarBuffer);
            mpDamage2.setDamageValue(-maxValue);
            mpDamage2.setUseID(Damage.USE_MP);
            tarBuffer.getBufferLogic().add(mpDamage2);
            break;
        // Raises maximum HP. The path depends on role type: type 0 uses Ability, type 3 uses
        // CondottiereAbility, and others use a formula on base HP.
        case 4871:// 根据当前等级计算hp的固定值
            if (tarBuffer.getType() == 0) {
                Ability ability = tarBuffer.getAbility();
                value = data.getHpMax();
                // perLife + maxValue is computed before perLife is increased below. Raising
                // perLife first would count the bonus twice.
                int hpMax = Formula.getHPMPMax(ability.baseLife, ability.perLife + maxValue, ability.exdLife);
                data.setHpMax(hpMax);
                Damage damage = new Damage(tarBuffer);
                damage.setUseID(Damage.USE_HP);
                // Example: old max 100, current HP 80, new max 120 gives v = 20, queued as a
                // Damage of -20. If current HP is above the new max, v is not positive and nothing
                // is queued.
                int v = hpMax - Math.max(value, data.getCurrentHp());
                if (v > 0) {
                    damage.setDamageValue(-v);
                    tarBuffer.getBufferLogic().add(damage);
                }
                // Persists the bonus in perLife. cleanEffect subtracts buffValue from it again.
                ability.setPerLife((short) (ability.getPerLife() + maxValue));
            }else if(tarBuffer.getType() == 3){
                CondottiereAbility ability = ((CondottiereRole)tarBuffer).getCondottiereAbility();
                value = data.getHpMax();
                int hpMax = Formula.getHPMPMax(ability.baseLife, ability.perLife + maxValue, ability.exdLife);
                data.setHpMax(hpMax);
                Damage damage = new Damage(tarBuffer);
                damage.setUseID(Damage.USE_HP);
                // Starts from the gain in maximum HP. When current HP is below the old max, the
                // gap is measured from current HP instead. Example: old max 100, current 60, new
                // 120 gives v = 60.
                int v = (hpMax - value);
                if(data.getCurrentHp() < value){
                    v = hpMax - data.getCurrentHp();
                }
                if (v > 0) {
                    damage.setDamageValue(-v);
                    tarBuffer.getBufferLogic().add(damage);
                }
                ability.setPerLife((short) (ability.getPerLife() + maxValue));
            } else {
                value = data.getHpBase();
                int hpMax = Formula.getPersentValue(value, maxValue);
                data.setHpMax(hpMax);
            }
            break;
        // Raises maximum MP for type 0 by adding the bonus directly to perMana in the formula,
        // without storing it. cleanEffect recomputes from the unchanged perMana.
        case 4873:
            if (tarBuffer.getType() == 0) {
                Ability ability = tarBuffer.getAbility();
                value = data.getMpMax();
                int mpMax = Formula.getHPMPMax(ability.baseMana, ability.perMana + maxValue, ability.exdMana);
                data.setMpMax(mpMax);
                // tempMpMax is set by cleanEffect to the maximum held just before removal.
                // Re-applying therefore measures the difference from the larger of that and the
                // current max. v may be negative, and it is queued whenever it is not zero.
                int v = mpMax - Math.max(value, data.tempMpMax);
                if (v != 0) {
                    Damage damage = new Damage(tarBuffer);
                    damage.setUseID(Damage.USE_MP);
                    damage.setDamageValue(-v);
                    tarBuffer.getBufferLogic().add(damage);
                }
            } else {
                value = data.getMpBase();
                int mpMax = Formula.getPersentValue(value, maxValue);
                data.setMpMax(mpMax);
            }
            break;
        // Buffs 514, 520, 521 and 522 add the value here, and cleanEffect subtracts buffValue.
        // Buff 516 adds here but is undone by restoring initValue.
        case 514:// 攻击力百分比加成
            value = data.getAttPer();
            value += maxValue;
            data.setAttPer((short) value);
            break;
        case 516:// AC百分比加成
            value = data.getAcPer();
            value += maxValue;
            data.setAcPer((short) value);
            break;
        // Raises BR from dexterity and level, capped at 35. Example: dex 35, value 20, level 5
        // gives (20 * 20) / 20 = 20. With BR 10, the new BR is 30.
        case 517:// BR增加
            int level = 0;
            int tmp = 0;
            if (tarBuffer.getType() == 0) {
                value = tarBuffer.getAbility().dex;
                level = tarBuffer.getAbility().level;
                tmp = (value - 15) * maxValue / (level * 4);
            } else if (tarBuffer.getType() == 3) {
                CondottiereRole conRole = (CondottiereRole) tarBuffer;
                value = conRole.getCondottiereAbility().dex;
                level = conRole.getCondottiereAbility().level;
                tmp = (value - 15) * maxValue / (level * 4);
            } else if (tarBuffer.getType() == 1) {
                int percent = maxValue / 100;
                tmp = (percent * 5) / ((level + 5) * 2);
            }
            value = data.getBr() + tmp;
            if (value > 35) {
                value = 35;
            }
            // Records the increase actually made after the cap. For example, BR 30 plus 20 is
            // capped at 35, giving calcValue 5, which is what cleanEffect subtracts.
            calcValue = value - data.getBr();
            data.setBr((short) value);
            break;
        // Lowers the IAS frame value by a percentage with a floor of 5. Example: IAS 10 with value
        // 30 gives per 3, new IAS 7 and calcValue 3, which cleanEffect adds back.
        case 518:// 攻击速度加成
            value = data.getIas();
            int per = (value * maxValue / 100);
            calcValue = value;
            value -= per;
            if (value < 5) {
                value = 5;
            }
            calcValue -= value;
            data.setIas((short) value);
            // For type 0, the raw IAS value also gains the bonus, and IAS is recomputed through
            // calcIasFcr. This replaces the percentage result just stored.
            if (tarBuffer.getType() == 0) {
                value = data.getIasValue();
                value += maxValue;
                data.setIasValue((short) value);
                data.setIas(calcIasFcr(value, tarBuffer.getAbility().prof, (byte) 0));
            }
            break;
        // Same as 518 but for FCR, with no calcValue. Removal restores the base FCR, and for type
        // 0 also the base FCR value.
        case 519:
            value = data.getFcr();
            per = (value * maxValue / 100);
            value -= per;
            if (value < 5) {
                value = 5;
            }
            data.setFcr((short) value);
            if (tarBuffer.getType() == 0) {
                value = data.getFcrValue();
                value += maxValue;
                data.setFcrValue((short) value);
                data.setFcr(calcIasFcr(value, tarBuffer.getAbility().prof, (byte) 1));
            }
            break;
        case 520:
            value = data.getDs();
            value += maxValue;
            data.setDs((byte) value);
            break;
        case 521:
            value = data.getCb();
            value += maxValue;
            data.setCb((short) value);
            break;
        case 522:
            value = data.getOw();
            value += maxValue;
            data.setOw((byte) value);
            break;
        // The pierce cases 1025 to 1031 split on the source role. When the source is the target
        // itself, the pierce stat rises. Otherwise the target's first resistance entry drops by
        // the value. cleanEffect makes the same test to pick the reverse step.
        case 1025:// 无视火焰抗性
            if (tarBuffer == descBuffer) {
                value = data.getPierceFire();
                value += maxValue;
                data.setPierceFire((short) value);
            } else {
                value = data.getRes_fire()[0];
                value -= maxValue;
                data.setResFire((short) value);
            }
            break;
        case 1026:// 无视冰冷抗性
            if (tarBuffer == descBuffer) {
                value = data.getPierceCold();
                value += maxValue;
                data.setPierceCold((short) value);
            } else {
                value = data.getRes_ice()[0];
                value -= maxValue;
                data.setResIce((short) value);
            }
            break;
        case 1027:// 无视闪电抗性
            if (tarBuffer == descBuffer) {
                value = data.getPierceLighting();
                value += maxValue;
                data.setPierceLighting((short) value);
            } else {
                value = data.getRes_lighting()[0];
                value -= maxValue;
                data.setResLighting((short) value);
            }
            break;
        case 1028:// 无视毒素抗性
            if (tarBuffer == descBuffer) {
                value = data.getPiercePoison();
                value += maxValue;
                data.setPiercePoison((short) value);
            } else {
                value = data.getRes_poison()[0];
                value -= maxValue;
                data.setResPoison((short) value);
            }
            break;
        case 1030:// 无视物理抗性
            if (tarBuffer == descBuffer) {
                value = data.getPierceDmg();
                value += maxValue;
                data.setPierceDmg((short) value);
            } else {
                value = data.getRes_dmg()[0];
                value -= maxValue;
                data.setResDmg((short) value);
            }
            break;
        case 1031:// 无视魔法抗性
            if (tarBuffer == descBuffer) {
                value = data.getPierceMagic();
                value += maxValue;
                data.setPierceMagic((short) value);
            } else {
                value = data.getRes_mag()[0];
                value -= maxValue;
                data.setResMag((short) value);
            }
            break;
        // Cases 769 to 777 raise the first entry of one resistance array, and cleanEffect lowers
        // it by buffValue.
        case 769:
            value = data.getRes_fire()[0];
            value += maxValue;
            data.setResFire((short) value);
            break;
        case 770:
            value = data.getRes_ice()[0];
            value += maxValue;
            data.setResIce((short) value);
            break;
        case 771:
            value = data.getRes_lighting()[0];
            value += maxValue;
            data.setResLighting((short) value);
            break;
        case 772:
            value = data.getRes_poison()[0];
            value += maxValue;
            data.setResPoison((short) value);
            break;
        case 775:
            value = data.getRes_dmg()[0];
            value += maxValue;
            data.setResDmg((short) value);
            break;
        case 777:
            value = data.getRes_mag()[0];
            value += maxValue;
            data.setResMag((short) value);
            break;
        case 266:
            value = data.getMagic_per();
            value += buffValue;
            data.setMagic_per((short) value);
            break;
        case 269:
            value = data.getLighting_per();
            value += buffValue;
            data.setLighting_per((short) value);
            break;
        // Buffs 263 and 264 shift both ends of the cold or lightning range by the same amount, so
        // the gap between min and max stays the same.
        case 263:
            value = data.getCold_min();
            int max = data.getCold_max();
            value += maxValue;
            max += maxValue;
            data.setCold_min(value);
            data.setCold_max(max);
            break;
        case 264:
            value = data.getLighting_min();
            max = data.getLighting_max();
            value += maxValue;
            max += maxValue;
            data.setLighting_min(value);
            data.setLighting_max(max);
            break;
            
        // Buffs 1032 and 1034 subtract here, but removal restores initValue. The value given at
        // creation must therefore equal the stat before the buff.
        case 1032:// 降低防御百分比
            value = data.getAcPer();
            value -= maxValue;
            data.setAcPer((short) value);
            break;
        case 1034:// 降低伤害百分比
            value = data.getAttPer();
            value -= maxValue;
            data.setAttPer((short) value);
            break;
        // Raises the IAS frame value by a percentage, capped at 15. calcValue records the
        // increase, and cleanEffect subtracts it. Example: IAS 10 with value 30 gives per 3, new
        // IAS 13 and calcValue 3.
        case 1036:// 降低攻击速度百分比
            value = data.getIas();
            per = (value * maxValue / 100);
            calcValue = value;
            value += per;
            if (value > 15) {
                value = 15;
            }
            calcValue = value - calcValue;
            data.setIas((short) value);
            if (tarBuffer.getType() == 0) {
                value = data.getIasValue();
                value -= maxValue;
                data.setIasValue((short) value);
                data.setIas(calcIasFcr(value, tarBuffer.getAbility().prof, (byte) 0));
            }
            break;
        // FCR counterpart of 1036, with the same cap of 15 and the same calcValue bookkeeping.
        case 1037:// 降低施法速度百分比
            value = data.getFcr();
            per = (value * maxValue / 100);
            calcValue = value;
            value += per;
            if (value > 15) {
                value = 15;
            }
            calcValue = value - calcValue;
            data.setFcr((short) value);
            if (tarBuffer.getType() == 0) {
                value = data.getFcrValue();
                value -= maxValue;
                data.setFcrValue((short) value);
                data.setFcr(calcIasFcr(value, tarBuffer.getAbility().prof, (byte) 1));
            }
            break;
        // Removal restores the stored base values of both stats, not the inverse of this change.
        case 1039:// 降低移动速度和移动动画
            value = data.getMoveAnimiControl();
            // Example: animation control 10 with value 50 becomes 10 * 50 / 100 + 10 = 15.
            value = (value * maxValue / 100 + value);
            data.setMoveAnimiControl((byte) value);
            value = data.getMoveSpeed();
            // Example: move speed 8 with value 50 loses 4 and becomes 4. The result never falls
            // below 1.
            per = (value * maxValue / 100);
            value -= per;
            if (value < 1) {
                value = 1;
            }
            data.setMoveSpeed((byte) value);

            break;
        // Cases 778 to 792 add to byte-sized break and absorb stats. cleanEffect subtracts
        // buffValue for each of them.
        case 778:
            value = data.getAbsorbAllDmg();
            value += maxValue;
            data.setAbsorbAllDmg((byte) value);
            break;
        case 779:
            value = data.getDmgToMana();
            value += maxValue;
            data.setDmgToMana((byte) value);
            break;
        case 780:
            value = data.getStunbreak();
            value += maxValue;
            data.setStunbreak((byte) value);
            break;
        case 781:
            value = data.getFreezeBreak();
            value += maxValue;
            data.setFreezeBreak((byte) value);
            break;
        case 782:
            value = data.getSoporBreak();
            value += maxValue;
            data.setSoporBreak((byte) value);
            break;
        case 783:
            value = data.getSilenceBreak();
            value += maxValue;
            data.setSilenceBreak((byte) value);
            break;
        case 792:
            value = data.getDuranceBreak();
            value += maxValue;
            data.setDuranceBreak((byte) value);
            break;
        /** 药水 **/
        case 29440:
            // Raises the minimum and maximum of the fire, cold and lightning ranges by the same
            // amount.
            value = maxValue;
            int min = data.getFire_min();
            int maxF = data.getFire_max();
            min += value;
            maxF += value;
            data.setFire_min(min);
            data.setFire_max(maxF);
            min = data.getCold_min();
            maxF = data.getCold_max();
            min += value;
            maxF += value;
            data.setCold_min(min);
            data.setCold_max(maxF);
            min = data.getLighting_min();
            maxF = data.getLighting_max();
            min += value;
            maxF += value;
            data.setLighting_min(min);
            data.setLighting_max(maxF);
            break;
        case 29441:
            value = data.getFire_min();
            value += maxValue;
            data.setFire_min(value);
            break;
        case 29442:
            value = data.getFire_max();
            value += maxValue;
            data.setFire_max(value);
            break;
        case 29447:
            value = data.getPoison_min();
            value += maxValue;
            data.setPoison_min(value);
            break;
        case 29448:
            value = data.getPoison_max();
            value += maxValue;
            data.setPoison_max(value);
            break;
        // Replaces initValue with the current cold length, so removal restores the length held
        // before the buff.
        case 29449:
            initValue = data.getColdLen();
            value = data.getColdLen();
            if (value < maxValue) {
                value = maxValue;
            }
            data.setColdLen(value);
            break;
        // Poison length first gets a floor of 4000, then is averaged with the buff value. Example:
        // length 2000 with value 6000 gives (4000 + 6000) / 2 = 5000. The previous length is kept
        // in initValue for removal.
        case 29450:
            initValue = data.getPoisonLen();
            value = initValue;
            if (value < 4000) {
                value = 4000;
            }
            value += maxValue;
            value /= (2);
            data.setPoisonLen(value);
            break;
        case 29451:
            value = data.getDamage_per();
            value += maxValue;
            data.setDamage_per((short) value);
            break;

        }
    }

    /**
     * Produces the repeating effect of continuous buffs as one Damage per call. Non-continuous
     * buffs do nothing here.
     */
    public void doEffect() {
        // 持久性效果
        if (isContinue) {
            Damage hpDamage = null;
            // The source role is attached to the Damage only when one was recorded at creation.
            if (descBuffer != null) {
                hpDamage = new Damage(tarBuffer, descBuffer);
            } else {
                hpDamage = new Damage(tarBuffer);
            }
            hpDamage.setShow(true);
            hpDamage.setUseID(Damage.USE_HP);
            // IDs 2052, 2316 and 2053 pass the negated value, and 1, 2 and 524 pass it as given.
            // Any other ID still queues the Damage, without setting a value here.
            switch (buffID) {
            case 2052:// 吸血鬼之触(经验)
            case 2316:
                hpDamage.setDamageValue(-buffValue);
                break;
            case 1:// 血液失控
            case 2:
                hpDamage.setDamageValue(buffValue);
                break;
            case 2053:// 吸血鬼之触(魔法)
                hpDamage.setDamageValue(-buffValue);
                hpDamage.setUseID(Damage.USE_MP);
                break;
            case 524:
                // 召唤1-瘟疫
                hpDamage.setDamageValue(buffValue);
                break;
            }
            // Queued on the target's buffer logic, not applied directly.
            tarBuffer.getBufferLogic().add(hpDamage);
        }
    }

    /**
     * 计算IAS/FCR
     */
    private short calcIasFcr(final int value, byte prof, byte type) {
        // Maps a raw speed value to a frame count through fixed thresholds. Values below 0 pass
        // through unchanged.
        int tempValue = value;
        if (tempValue >= 200) {
            tempValue = 4;
        } else if (tempValue >= 150) {
            tempValue = 5;
        } else if (tempValue >= 120) {
            tempValue = 6;
        } else if (tempValue >= 90) {
            tempValue = 7;
        } else if (tempValue >= 65) {
            tempValue = 8;
        } else if (tempValue >= 40) {
            tempValue = 9;
        } else if (tempValue >= 20) {
            tempValue = 10;
        } else if (tempValue >= 0) {
            tempValue = 11;
        }
        // Adds 2 frames for the listed professions: 1, 3 or 5 for cast speed (type 1), and 2 or 4
        // for attack speed (type 0). Example: value 100 gives 7, or 9 with attack type and
        // profession 2.
        if ((type == 1 && (prof == 1 || prof == 3 || prof == 5)) || (type == 0 && (prof == 2 || prof == 4))) {
            tempValue += 2;
        }
        return (short) tempValue;
    }

    /**
     * Reverses what updateFirstEffect applied, but only if it ran, as recorded in firstUse.
     * Clearing the flag first makes a second call do nothing.
     */
    public void cleanEffect() {
        RoleData data = tarBuffer.getData();
        if (firstUse) {
            firstUse = false;
            int value = 0;
            switch (buffID) {
            case 1025:// 无视火焰抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPierceFire();
                    value -= buffValue;
                    data.setPierceFire((short) value);
                } else {
                    value = data.getRes_fire()[0];
                    value += buffValue;
                    data.setResFire((short) value);
                }
                break;
            case 1026:// 无视冰冷抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPierceCold();
                    value -= buffValue;
                    data.setPierceCold((short) value);
                } else {
                    value = data.getRes_ice()[0];
                    value += buffValue;
                    data.setResIce((short) value);
                }
                break;
            case 1027:// 无视闪电抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPierceLighting();
                    value -= buffValue;
                    data.setPierceLighting((short) value);
                } else {
                    value = data.getRes_lighting()[0];
                    value += buffValue;
                    data.setResLighting((short) value);
                }
                break;
            case 1028:// 无视毒素抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPiercePoison();
                    value -= buffValue;
                    data.setPiercePoison((short) value);
                } else {
                    value = data.getRes_poison()[0];
                    value += buffValue;
                    data.setResPoison((short) value);
                }
                break;
            case 1030:// 无视物理抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPierceDmg();
                    value -= buffValue;
                    data.setPierceDmg((short) value);
                } else {
                    value = data.getRes_dmg()[0];
                    value += buffValue;
                    data.setResDmg((short) value);
                }
                break;
            case 1031:// 无视魔法抗性
                if (tarBuffer == descBuffer) {
                    value = data.getPierceMagic();
                    value -= buffValue;
                    data.setPierceMagic((short) value);
                } else {
                    value = data.getRes_mag()[0];
                    value += buffValue;
                    data.setResMag((short) value);
                }
                break;
            // IDs 3 to 14 add buffValue back to one end of a damage range. No case for them exists
            // in updateFirstEffect.
            case 3:
                value = data.getPoison_min();
                value += buffValue;
                data.setPoison_min(value);
                break;
            case 4:
                value = data.getPoison_max();
                value += buffValue;
                data.setPoison_max(value);
                break;
            case 5:
                value = data.getFire_min();
                value += buffValue;
                data.setFire_min(value);
                break;
            case 6:
                value = data.getFire_max();
                value += buffValue;
                data.setFire_max(value);
                break;
            case 7:
                value = data.getCold_min();
                value += buffValue;
                data.setCold_min(value);
                break;
            case 8:
                value = data.getCold_max();
                value += buffValue;
                data.setCold_max(value);
                break;
            case 9:
                value = data.getLighting_min();
                value += buffValue;
                data.setLighting_min(value);
                break;
            case 10:
                value = data.getLighting_max();
                value += buffValue;
                data.setLighting_max(value);
                break;
            case 11:
                value = data.getDamage_min();
                value += buffValue;
                data.setDamage_min(value);
                break;
            case 12:
                value = data.getDamage_max();
                value += buffValue;
                data.setDamage_max(value);
                break;
            case 13:
                value = data.getMagic_min();
                value += buffValue;
                data.setMagic_min(value);
                break;
            case 14:
                value = data.getMagic_max();
                value += buffValue;
                data.setMagic_max(value);
                break;
            // Cases 15 and 16 only ever raise the length, to buffValue when it is larger.
            case 15:
                if (buffValue > data.getPoisonLen()) {
                    data.setPoisonLen(buffValue);
                }
                break;
            case 16:
                if (buffValue > data.getColdLen()) {
                    data.setColdLen(buffValue);
                }
                break;
            case 514:// 攻击力百分比加成
                value = data.getAttPer();
                value -= buffValue;
                data.setAttPer((short) value);
                break;
            // Restores the initValue given at creation, not the AC percent minus buffValue.
            case 516:
                data.setAcPer((short) initValue);
                break;
            // Subtracts the capped increase that updateFirstEffect recorded, so BR returns to its
            // earlier value even when the cap of 35 applied.
            case 517:
                value = data.getBr() - calcValue;
                data.setBr((short) value);
                break;
            // Adds back the IAS reduction from calcValue. For type 0, it resets to the base IAS
            // value and recomputes through calcIasFcr.
            case 518:
                value = data.getIas();
                data.setIas((short) (value + calcValue));
                if (tarBuffer.getType() == 0) {
                    data.setIasValue(data.getBaseIasValue());
                    data.setIas(calcIasFcr(data.getIasValue(), tarBuffer.getAbility().prof, (byte) 0));
                }
                break;
            // Restores base FCR outright, since updateFirstEffect stores no calcValue for 519.
            case 519:
                data.setFcr(data.getBaseFcr());
                if (tarBuffer.getType() == 0) {
                    data.setFcrValue(data.getBaseFcrValue());
                    data.setFcr(calcIasFcr(data.getFcrValue(), tarBuffer.getAbility().prof, (byte) 1));
                }
                break;
            case 520:
                value = data.getDs();
                value -= buffValue;
                data.setDs((byte) value);
                break;
            case 521:
                value = data.getCb();
                value -= buffValue;
                data.setCb((short) value);
                break;
            case 522:
                value = data.getOw();
                value -= buffValue;
                data.setOw((byte) value);
                break;
            case 769:
                value = data.getRes_fire()[0];
                value -= buffValue;
                data.setResFire((short) value);
                break;
            case 770:
                value = data.getRes_ice()[0];
                value -= buffValue;
                data.setResIce((short) value);
                break;
            case 771:
                value = data.getRes_lighting()[0];
                value -= buffValue;
                data.setResLighting((short) value);
                break;
            case 772:
                value = data.getRes_poison()[0];
                value -= buffValue;
                data.setResPoison((short) value);
                break;
            case 775:
                value = data.getRes_dmg()[0];
                value -= buffValue;
                data.setResDmg((short) value);
                break;
            case 777:
                value = data.getRes_mag()[0];
                value -= buffValue;
                data.setResMag((short) value);
                break;
            // The reserve value stored at creation chooses which flag is passed to
            // cleanSpecialBuff. Other reserve values clear nothing.
            case 4610:
                switch (reserve) {
                case 2305:
                    tarBuffer.cleanSpecialBuff((short) 1);
                    break;
                case 2307:
                    tarBuffer.cleanSpecialBuff((short) 4);
                    break;
                case 2308:
                    tarBuffer.cleanSpecialBuff((short) 8);
                    break;
                }
                break;
            case 4612:// 角色使用无法移动的技能
                tarBuffer.cleanSpecialBuff((short) 16);
                break;
            case 4613:// 快速移动
                tarBuffer.cleanSpecialBuff((short) 2);
                break;
            case 778:
                value = data.getAbsorbAllDmg();
                value -= buffValue;
                data.setAbsorbAllDmg((byte) value);
                break;
            case 779:
                value = data.getDmgToMana();
                value -= buffValue;
                data.setDmgToMana((byte) value);
                break;
            case 781:
                value = data.getFreezeBreak();
                value -= buffValue;
                data.setFreezeBreak((byte) value);
                break;
            case 782:
                value = data.getSoporBreak();
                value -= buffValue;
                data.setSoporBreak((byte) value);
                break;
            case 783:
                value = data.getSilenceBreak();
                value -= buffValue;
                data.setSilenceBreak((byte) value);
                break;
            case 780:
                value = data.getStunbreak();
                value -= buffValue;
                data.setStunbreak((byte) value);
                break;
            case 792:
                value = data.getDuranceBreak();
                value -= buffValue;
                data.setDuranceBreak((byte) value);
                break;
            case 263:
                value = data.getCold_min();
                int max = data.getCold_max();
                value -= buffValue;
                max -= buffValue;
                data.setCold_min(value);
                data.setCold_max(max);
                break;
            case 264:
                value = data.getLighting_min();
                max = data.getLighting_max();
                value -= buffValue;
                max -= buffValue;
                data.setLighting_min(value);
                data.setLighting_max(max);
                break;
            case 266:
                value = data.getMagic_per();
                value -= buffValue;
                data.setMagic_per((short) value);
                break;
            case 269:
                value = data.getLighting_per();
                value -= buffValue;
                data.setLighting_per((short) value);
                break;
            // Restores initValue, so it depends on init holding the stat as it was before the
            // buff.
            case 1032:// 降低防御百分比
                data.setAcPer((short) initValue);
                break;
            case 1034:// 降低伤害百分比
                data.setAttPer((short) initValue);
                break;
            // Subtracts the capped increase made by updateFirstEffect. For type 0, it then
            // recomputes from the base IAS value.
            case 1036:// 降低攻击速度百分比
                value = data.getIas();
                data.setIas((short) (value - calcValue));
                if (tarBuffer.getType() == 0) {
                    data.setIasValue(data.getBaseIasValue());
                    data.setIas(calcIasFcr(data.getIasValue(), tarBuffer.getAbility().prof, (byte) 0));
                }
                break;
            case 1037:// 降低施法速度百分比
                value = data.getFcr();
                data.setFcr((short) (value - calcValue));
                if (tarBuffer.getType() == 0) {
                    data.setFcrValue(data.getBaseFcrValue());
                    data.setFcr(calcIasFcr(data.getFcrValue(), tarBuffer.getAbility().prof, (byte) 1));
                }
                break;
            case 1039:// 降低移动速度和移动动画
                data.setMoveAnimiControl(data.getBaseMoveAnimiControl());
                data.setMoveSpeed(data.getBaseMoveSpeed());
                break;
            // Mirrors the raise from updateFirstEffect. The maximum is recomputed from perLife
            // minus buffValue, and perLife is then lowered by the same amount.
            case 4871:// 根据当前等级计算hp的固定值
                if (tarBuffer.getType() == 0) {
                    Ability ability = tarBuffer.getAbility();
                    value = data.getHpMax();
                    int hpMax = Formula.getHPMPMax(ability.baseLife, ability.perLife - buffValue, ability.exdLife);
                    data.setHpMax(hpMax);

                    // 偏移量, 不超过当前hp - 1
                    int curHpChange = value - hpMax;
                    // The offset is clamped to current HP minus 1. Example: max 120 down to 100
                    // with current HP 15 clamps 20 to 14. HeroTrimHp is queued only when the
                    // offset is not zero.
                    if (curHpChange >= tarBuffer.getCurHp()) {
                        curHpChange = tarBuffer.getCurHp() - 1;
                    }
                    if (curHpChange != 0) {
                        DoingManager.getInstance().put(new HeroTrimHp());
                    }
                    ability.setPerLife((short) (ability.getPerLife() - buffValue));
                }else if(tarBuffer.getType() == 3){
                    CondottiereAbility ability = ((CondottiereRole)tarBuffer).getCondottiereAbility();
                    int hpMax = Formula.getHPMPMax(ability.baseLife, ability.getPerLife() - buffValue, ability.exdLife);
                    data.setHpMax(hpMax);
                    value = data.getCurrentHp() - hpMax;
                    if (value > 0) {
                        Damage damage = new Damage(tarBuffer);
                        damage.setUseID(Damage.USE_HP);
                        damage.setDamageValue(value);
                        tarBuffer.getBufferLogic().add(damage);
                    }
                    ability.setPerLife((short) (ability.getPerLife() - buffValue));
                } else {
                    value = data.getHpBase();
                    data.setHpMax(value);
                }
                break;
            case 4873:
                if (tarBuffer.getType() == 0) {
                    Ability ability = tarBuffer.getAbility();
                    value = data.getMpMax();
                    // Saves the maximum held before removal. updateFirstEffect compares against it
                    // if the buff is applied again.
                    data.tempMpMax = value;
                    int mpMax = Formula.getHPMPMax(ability.baseMana, ability.perMana, ability.exdMana);
                    data.setMpMax(mpMax);

                    int curMpChange = value - mpMax;
                    // The MP offset is clamped to current MP minus 1, and a nonzero result queues
                    // HeroTrimMp.
                    if (curMpChange >= tarBuffer.getCurMp() - 1) {
                        curMpChange = tarBuffer.getCurMp() - 1;
                    }
                    if (curMpChange != 0) {
                        DoingManager.getInstance().put(new HeroTrimMp());
                    }
                } else {
                    // Other role types fall back to base MP.
                    value = data.getMpBase();
                    data.setMpMax(value);
                }
                break;
            // Subtracts the same amount from all three ranges that updateFirstEffect added.
            case 29440:
                int min = data.getFire_min();
                int maxF = data.getFire_max();
                min -= buffValue;
                maxF -= buffValue;
                data.setFire_min(min);
                data.setFire_max(maxF);
                min = data.getCold_min();
                maxF = data.getCold_max();
                min -= buffValue;
                maxF -= buffValue;
                data.setCold_min(min);
                data.setCold_max(maxF);
                min = data.getLighting_min();
                maxF = data.getLighting_max();
                min -= buffValue;
                maxF -= buffValue;
                data.setLighting_min(min);
                data.setLighting_max(maxF);
                break;
            case 29441:
                value = data.getFire_min();
                value -= buffValue;
                data.setFire_min(value);
                break;
            case 29442:
                value = data.getFire_max();
                value -= buffValue;
                data.setFire_max(value);
                break;
            case 29447:
                value = data.getPoison_min();
                value -= buffValue;
                data.setPoison_min(value);
                break;
            case 29448:
                value = data.getPoison_max();
                value -= buffValue;
                data.setPoison_max(value);
                break;
            // Restores the cold length saved in initValue when the buff was applied.
            case 29449:
                data.setColdLen(initValue);
                break;
            // Restores the poison length held before the buff was applied.
            case 29450:// 食用腐肉
                data.setPoisonLen(initValue);
                break;
            case 29451:// 食用腐肉
                value = data.getDamage_per();
                value -= buffValue;
                data.setDamage_per((short) value);
                break;
            }
        }
    }

    /**
     * Counts time down by MainController.intervalTime. It returns true once per whole-second drop.
     * Example: time 3000 with interval 100 ticks on the call that starts at 2900, because the
     * second is taken before the subtraction. Once time reaches 0 or below, it always returns
     * false.
     */
    public boolean doing() {
        if (time > 0) {
            byte tempSecond = (byte) (time / 1000);
            time -= MainController.intervalTime;
            if (tempSecond < second) {
                second = tempSecond;
                return true;
            }
        }
        return false;
    }

    public SpriteRole getTarBuffer() {
        return tarBuffer;
    }

    /**
     * Rebinds the target. Later calls to cleanEffect and doEffect act on the new role's data, not
     * the role the effect was applied to.
     */
    public void setTarBuffer(SpriteRole tarBuffer) {
        this.tarBuffer = tarBuffer;
    }
}
