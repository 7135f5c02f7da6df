/*
 * Works out and applies the result of one skill use from a caster, held in decRole, onto a list of
 * targets. setSkillData must run first: it reads the caster's stats and the SkillValue into
 * per-type damage rolls, percent bonuses, pierce values and hit-effect chances, and builds the
 * list of pending SkillBuffs from the skill's props. addTarget collects targets, and it also needs
 * decRole set. attack then turns each new target into a Damage through phyDamage or
 * magicAttackDamage, queues it in that target's buffer logic, applies the pending buffs through
 * PropID, and makes the target fight back. clean resets everything so the object can be reused.
 */
package data.skill;

import data.Ability;
import data.Damage;
import data.Formula;
import data.PropID;
import data.RoleData;
import data.buff.Buff;
import data.buff.ShowBuff;
import data.buff.SkillBuff;

import game.role.CondottiereRole;
import game.role.Role;
import game.role.RoleHero;
import game.role.SpriteRole;

import tool.ArrayList;
import tool.Util;

public class SkillData {
	/**
	 * Targets of this skill use, each held once. attack only processes entries from index
	 * targetAttackSize up, so targets added after one attack call are handled by the next call.
	 */
	private ArrayList tarRole = new ArrayList();
	// indices into effect[]
	public static final byte DS = 0x01;
	public static final byte OW = 0x00;
	public static final byte AC_PER = 0x00;
	/**
	 * AC_POINT indexes propReduce, not effect: isAttack subtracts propReduce[AC_POINT], the flat
	 * armor pierce taken from getPierceAc.
	 */
	public static final byte AC_POINT = 0x01;
	public static final byte CB = 0x02;
	public static final byte ATT = 0x03;
	public static final byte BR = 0x04;
	public static final byte ITD = 0x05;
	public static final byte LL = 0x06;
	public static final byte ML = 0x07;
	public static final byte DMG_DAIMON = 0x08;
	public static final byte DMG_NODIE = 0x09;
	public static final byte RED_HP_PER = 0x0a;
	public static final byte RED_MP_PER = 0x0b;

	/**
	 * Caster values for the physical path, filled by initPhyEffect. OW, DS and CB are percent
	 * chances that phyDamage caps at 100, and ITD is capped at 1. cleanEffect zeroes them for the
	 * other skill types so that none of them fire.
	 */
	private int[] effect = new int[12];
	/**
	 * 1 by default, 6 for targetType 2, and a prop value for targetType 3. Other target types keep
	 * the previous value.
	 */
	private byte targetNums;
	private byte penetrate;
	// 攻击力图
	private int damagePoints[], resReduce[], propReduce[];
	/**
	 * Percent bonus for each damage type, using the same indices as damagePoints.
	 */
	private short damagePersent[];
	/**
	 * [1] is the MP amount. Each physical hit queues both values on the caster as negative, hidden
	 * Damage.
	 */
	private int hpMpValue[]; // [0]hp
	private SpriteRole decRole;
	// skill
	private int weapon_damage;
	private SkillValue skillValue;
	private int decStr;
	private int decLevel;
	/**
	 * Set when elemental poison produced a damage-over-time buff. While it is true, a zero damage
	 * result is not raised to 1.
	 */
	private boolean poisoning;
	/**
	 * Buffs waiting to be applied. attack applies every entry to each target of the call and then
	 * empties the list.
	 */
	private ArrayList skillBuffs = new ArrayList(3, 1);
	/**
	 * Number of targets in tarRole that attack has already processed.
	 */
	private byte targetAttackSize;

	public SkillData() {
		init();
	}

	/**
	 * Allocates fresh zeroed arrays. Calling this from clean is what discards the damage totals
	 * that setSkillData adds into with +=.
	 */
	private void init() {
		damagePoints = new int[7];
		damagePersent = new short[7];
		hpMpValue = new int[2];
		resReduce = new int[7];
		propReduce = new int[3];
		targetNums = 1;
		penetrate = 0;
		decStr = 0;
		weapon_damage = 0;
		targetAttackSize = 0;
	}

	/**
	 * Compares by identity, so adding the same role twice has no effect. decRole must already be
	 * set, because the new target is turned to face the caster's direction.
	 */
	public void addTarget(SpriteRole target) {
		boolean found = false;
		for (int i = 0; i < tarRole.size(); i++) {
			SpriteRole role = (SpriteRole) tarRole.elementAt(i);
			if (role == target) {
				found = true;
			}
		}
		if (!found) {
			target.setHurtDirc(decRole.getDirectionFace());
			target.setHurt(true);
			tarRole.addElement(target);
		}
	}

	public int getTarRoleSize() {
		return tarRole.size();
	}

	/**
	 * Values are added into damagePoints and damagePersent with +=, so a second call without clean
	 * stacks onto the first. decStr comes from the hero ability for type 0, from the condottiere
	 * ability for type 3, and is 0 otherwise.
	 */
	public void setSkillData(SpriteRole decBuffer, SkillValue skillValue,
			int decLevel) {
		this.targetAttackSize = 0;
		this.decRole = decBuffer;
		this.decLevel = decLevel;
		this.skillValue = skillValue;
		if (decRole.getType() == 0) {
			decStr = decRole.getAbility().str;
		} else if (decRole.getType() == 3) {
			CondottiereRole conRole = (CondottiereRole) decRole;
			decStr = conRole.getCondottiereAbility().str;
		} else {
			decStr = 0;
		}
		// Runs before the damage setup so that prop 2313 can roll weapon_damage, and the physical
		// path then reuses that same roll.
		getSkillProp(skillValue);
		// Types 1 and 6 take the physical path. Each skill range is placed at its dmgType slot and
		// rolled into damagePoints, so every dmgType entry must lie in 0..5 here and in 0..6 for
		// type 2. For example, dmgNum 1 with dmgType[0]=0, valueMin 10 and valueMax 20 adds a roll
		// between 10 and 20 to the fire points.
		if (skillValue.skillType == 1
				|| skillValue.skillType == 6) {
			int[] skillDamageMin = new int[6];
			int[] skillDamageMax = new int[6];
			int skillDamagePer = skillValue.baseDmg;
			int i;
			for (i = 0; i < skillValue.dmgNum; i++) {
				skillDamageMin[skillValue.dmgType[i]] = skillValue.valueMin[i];
				skillDamageMax[skillValue.dmgType[i]] = skillValue.valueMax[i];
			}
			for (i = 0; i < 6; i++) {
				int ran = Util.getRndAt(skillDamageMin[i], skillDamageMax[i]);
				damagePoints[i] += ran;
			}
			// The skill's baseDmg becomes the physical percent. setRoleDamageAtPhy later adds the
			// role's own percent to it.
			damagePersent[4] = (short) skillDamagePer;
			RoleData roleData = decBuffer.getData();
			initPhyEffect(roleData, skillValue);
			initRolePropValue(roleData);
			setRoleDamageAtPhy(roleData);
			// Returns without cleanEffect, so the physical chances filled by initPhyEffect stay in
			// place for phyDamage.
			return;
		} else if (skillValue.skillType == 2) {
			initRolePropValue(decBuffer.getData());
			int[] skillDamageMin = new int[7];
			int[] skillDamageMax = new int[7];
			int i;
			for (i = 0; i < skillValue.dmgNum; i++) {
				skillDamageMin[skillValue.dmgType[i]] = skillValue.valueMin[i];
				skillDamageMax[skillValue.dmgType[i]] = skillValue.valueMax[i];
			}
			for (i = 0; i < 7; i++) {
				int ran = Util.getRndAt(skillDamageMin[i], skillDamageMax[i]);
				damagePoints[i] += ran;
			}
			RoleData roleData = decBuffer.getData();
			setRoleDamageAtMag(roleData);
			cleanEffect();
		} else if (skillValue.skillType == 3) {
			RoleData roleData = decBuffer.getData();
			setRoleDamageAtMag(roleData);
			cleanEffect();
		} else if (skillValue.skillType == 5) {
			cleanEffect();
		}
	}

	/**
	 * Each value is the role's stat plus a bonus read from one skill prop.
	 */
	private void initPhyEffect(RoleData roleData, SkillValue skillValue) {
		effect[OW] = roleData.getOw()
				+ skillValue.getPropValue(522);
		effect[ATT] = Formula.getPersentValue(roleData.getAtt(),
				roleData.getAttPer())
				+ skillValue.getPropValue(513);
		effect[BR] = roleData.getBr();
		effect[CB] = roleData.getCb()
				+ skillValue.getPropValue(521);
		effect[DS] = roleData.getDs()
				+ skillValue.getPropValue(520);
		effect[ITD] = roleData.getItd()
				+ skillValue.getPropValue(1038);
		// The cap at 1 turns ITD into a flag: isAttack only checks whether it is above 0.
		if (effect[ITD] > 1)
			effect[ITD] = 1;
		effect[LL] = roleData.getLl()
				+ skillValue.getPropValue(1281);
		effect[ML] = roleData.getMl()
				+ skillValue.getPropValue(1282);
		effect[DMG_DAIMON] = roleData.getDmgDemon()
				+ skillValue.getPropValue(272);
		effect[DMG_NODIE] = roleData.getDmgUndead()
				+ skillValue.getPropValue(271);
		if (skillValue.targetType == 0) {
			targetNums = 1;
		} else if (skillValue.targetType == 2) {
			targetNums = 6;
		} else if (skillValue.targetType == 3) {
			// A zero prop value falls back to a single target.
			targetNums = (byte) skillValue
					.getPropValue(2314);
			if (targetNums == 0)
				targetNums = 1;
		}
	}

	/**
	 * Copies the caster's pierce stats into the slots used by the damage routines. The values are
	 * later subtracted from target resistances and armor.
	 */
	private void initRolePropValue(RoleData roleData) {
		resReduce[4] = roleData.getPierceDmg();
		resReduce[5] = roleData.getPierceMagic();
		resReduce[0] = roleData.getPierceFire();
		resReduce[1] = roleData.getPierceCold();
		resReduce[2] = roleData.getPierceLighting();
		resReduce[3] = roleData.getPiercePoison();
		propReduce[1] = roleData.getPierceAc();
		propReduce[0] = roleData.getPierceAcPer();
	}

	private void cleanEffect() {
		for (int i = 0; i < effect.length; i++)
			effect[i] = 0;
	}

	/**
	 * Rolls the weapon once, then adds a percent of that roll to the fire, cold, lightning, poison
	 * and magic points. For example, weapon_damage 50 with prop 2320 at 20 adds 50*20/100 = 10 to
	 * the fire points.
	 */
	private void setRoleDamageAtPhy(RoleData roleData) {
		int damageMin[] = new int[7];
		int damageMax[] = new int[7];
		if (weapon_damage == 0)
			weapon_damage = Util.getRndAt(roleData.getWeapon_min_damage(),
					roleData.getWeapon_max_damage());
		damagePoints[0] += weapon_damage
				* skillValue.getPropValue(2320)
				/ 100;
		damagePoints[1] += weapon_damage
				* skillValue.getPropValue(2321)
				/ 100;
		damagePoints[2] += weapon_damage
				* skillValue.getPropValue(2322)
				/ 100;
		damagePoints[3] += weapon_damage
				* skillValue.getPropValue(2323)
				/ 100;
		damagePoints[5] += weapon_damage
				* skillValue.getPropValue(2324)
				/ 100;
		int temp1 = roleData.getDamage_min();
		int temp2 = roleData.getDamage_max();
		// Keeps the low end of the physical range from going above the high end, so the roll range
		// stays valid.
		if (temp1 > temp2)
			temp1 = temp2;
		damageMin[4] = weapon_damage + temp1;
		damageMax[4] = weapon_damage + temp2;
		damageMin[5] = roleData.getMagic_min();
		damageMax[5] = roleData.getMagic_max();
		damageMin[0] = roleData.getFire_min();
		damageMax[0] = roleData.getFire_max();
		damageMin[1] = roleData.getCold_min();
		damageMax[1] = roleData.getCold_max();
		damageMin[2] = roleData.getLighting_min();
		damageMax[2] = roleData.getLighting_max();
		damageMin[3] = roleData.getPoison_min();
		damageMax[3] = roleData.getPoison_max();

		// Covers slots 0..5 only, so slot 6 gets no role damage here.
		for (int i = 0; i < 6; i++) {
			int ran = Util.getRndAt(damageMin[i], damageMax[i]);
			damagePoints[i] += ran;
		}
		// compute
		int tempDamage = weapon_damage * (decStr + 100) / 100;
		if (decRole.getType() == 0 && ((RoleHero) decRole).isWeaponBow()) {
			tempDamage = weapon_damage
					* (((RoleHero) decRole).getAbility().dex + 100) / 100;
		}
		if (decRole.getType() == 3
				&& ((CondottiereRole) decRole).getCondottiereAbility()
						.getEquipItems().isWeaponBow()) {
			tempDamage = weapon_damage
					* (((CondottiereRole) decRole).getAbility().dex + 100)
					/ 100;
		}
		hpMpValue[0] = effect[LL] * tempDamage / 100;
		hpMpValue[1] = effect[ML] * tempDamage / 100;

		int damagePhyPer = roleData.getDamage_per();
		damagePersent[4] += (short) damagePhyPer;
	}

	/**
	 * Adds the caster's percent bonuses for magic and the four elements. The physical slot 4 stays
	 * unchanged, because damagePer[4] is never set.
	 */
	private void setRoleDamageAtMag(RoleData roleData) {
		int damagePer[] = new int[7];
		damagePer[5] = roleData.getMagic_per();
		damagePer[0] = roleData.getFire_per();
		damagePer[1] = roleData.getCold_per();
		damagePer[2] = roleData.getLighting_per();
		damagePer[3] = roleData.getPoison_per();
		for (int i = 0; i < 6; i++) {
			damagePersent[i] += damagePer[i];
		}
	}

	private void putSkillBuff(SkillBuff sb) {
		skillBuffs.addElement(sb);
	}

	/**
	 * Turns the skill's props into pending SkillBuffs. Nothing happens when propCount is 0. Skill
	 * 3107 always gets two fixed buffs sharing the prop 4354 value as their length.
	 */
	private void getSkillProp(SkillValue skillValue) {
		byte buffType = skillValue.buffType;
		int size = skillValue.propCount;
		if (size > 0) {
			byte group = skillValue.group;
			byte target = skillValue.target;
			int len;
			if (skillValue.id == 3107) {
				len = skillValue.getPropValue(4354);
				int temp = skillValue.getPropValue(523);
				int damageValue = skillValue
						.getPropValue(2313);
				SkillBuff dmgBuff = SkillBuff.createSkillBuff((short) 29440,
						damageValue, len, group, target, buffType);
				SkillBuff coldLen = SkillBuff.createSkillBuff((short) 29449,
						temp, len, group, target, buffType);
				putSkillBuff(dmgBuff);
				putSkillBuff(coldLen);
			} else {
				// baseDmg and baseAtt become buffs only when prop 4354 is above 0. Otherwise they
				// act only through the damage setup.
				if (skillValue.baseDmg > 0) {
					len = skillValue.getPropValue(4354);
					if (len > 0) {
						SkillBuff buff = SkillBuff.createSkillBuff(
								(short) 29451, skillValue.baseDmg,
								len, group, target, buffType);
						putSkillBuff(buff);
					}
				}
				if (skillValue.baseAtt > 0) {
					len = skillValue.getPropValue(4354);
					if (len > 0) {
						SkillBuff buff = SkillBuff.createSkillBuff(
								(short) 514, skillValue.baseAtt, len,
								group, target, buffType);
						putSkillBuff(buff);
					}
				}
				for (int i = 0; i < size; i++) {
					boolean create = false;
					boolean valueIsTime = false;
					len = 0;
					// Props 4354 and 4353 are skipped because other cases read them as parameters:
					// the length and the success percent.
					if (skillValue.propID[i] == 4354)
						continue;
					if (skillValue.propID[i] == 4353)
						continue;
					switch (skillValue.propID[i]) {
					case 266:
					case 269:
					case 514:
					case 516:
					case 517:
					case 518:
					case 519:
					case 520:
					case 521:
					case 773:
					case 775:
					case 777:
					case 778:
					case 779:
					case 780:
					case 781:
					case 782:
					case 783:
					case 792:
					case 1025:
					case 1026:
					case 1027:
					case 1028:
					case 1029:
					case 1030:
					case 1031:
					case 1032:
					case 1034:
					case 2311:
					case 2312:
					case 2316:
					case 2317:
					case 4097:
					case 4098:
					case 4871:
					case 4873:
						// These props become buffs that carry their value, with the prop 4354
						// value passed as the len.
						len = skillValue.getPropValue(4354);
						create = true;
						break;
					// For 523 and 524 the prop value is passed in the len slot, with 0 as the
					// value.
					case 523:
					case 524:
						create = true;
						valueIsTime = true;
						break;
					case 2305:
					case 2306:
					case 2307:
					case 2308:
					case 2309:
						// The buff lands when Util.getRnd(100) is below the success percent, and a
						// success percent of 0 counts as 100. For example, a success percent of 30
						// creates the buff only on draws under 30.
						int success = skillValue.getPropValue(4353);
						if (success == 0) {
							success = 100;
						}
						int random = Util.getRnd(100);
						if (random < success) {
							create = true;
							valueIsTime = true;
						}
						break;
					// Uses the same success roll, but the prop value stays in the value slot with
					// len 0.
					case 2310:
						success = skillValue.getPropValue(4353);
						if (success == 0) {
							success = 100;
						}
						random = Util.getRnd(100);
						if (random < success) {
							create = true;
						}
						break;
					case 2313:
						// With no length, the bonus is applied at once to the fire, cold and
						// lightning points instead of becoming a buff. For example, weapon 50 with
						// a prop value of 20 adds 50*120/100 - 50 = 10 to each.
						len = skillValue.getPropValue(4354);
						if (len == 0) {
							if (weapon_damage == 0) {
								weapon_damage = Util.getRnd(decRole.getData()
										.getWeapon_min_damage(), decRole
										.getData().getWeapon_max_damage());
							}
							int temp = weapon_damage
									* (skillValue.propValue[i] + 100) / 100
									- weapon_damage;
							damagePoints[1] += temp;
							damagePoints[0] += temp;
							damagePoints[2] += temp;
						} else {
							create = true;
						}
						break;
					default:
						break;
					}
					// The valueIsTime branch passes the prop value where the other branch passes
					// len, and 0 where the other branch passes the value.
					if (create == true) {
						if (valueIsTime == true) {
							SkillBuff skillBuff = SkillBuff.createSkillBuff(
									skillValue.propID[i], 0,
									skillValue.propValue[i], group,
									skillValue.propTarget[i], buffType);
							putSkillBuff(skillBuff);
						} else {
							SkillBuff skillBuff = SkillBuff.createSkillBuff(
									skillValue.propID[i],
									skillValue.propValue[i], len, group,
									skillValue.propTarget[i], buffType);
							putSkillBuff(skillBuff);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks backward from the last target down to targetAttackSize, so only targets added since
	 * the previous call are handled. Types 1 and 6 build a physical Damage, type 2 builds a magic
	 * Damage, and type 3 only clears the skill group and shows an icon. The pending buff list is
	 * shared by all targets in the call: buffs that phyDamage removes or appends affect the
	 * targets processed after it.
	 */
	public void attack() {
		if (tarRole != null) {
			for (int i = tarRole.size() - 1; i >= targetAttackSize; i--) {
				SpriteRole tarBuffer = (SpriteRole) tarRole.elementAt(i);
				RoleData tarData = tarBuffer.getData();
				byte skillType = skillValue.skillType;
				Damage dmg;
				switch (skillType) {
				case 1:
				case 6:
					RoleData decData = decRole.getData();
					dmg = phyDamage(decData, tarBuffer, tarData);
					dmg.setRoleType(tarBuffer.getType());
					dmg.setDescType(decRole.getType());
					tarBuffer.getBufferLogic().add(dmg);
					break;
				case 2:
					decData = decRole.getData();
					dmg = magicAttackDamage(decData, tarBuffer, tarData);
					dmg.setRoleType(tarBuffer.getType());
					dmg.setDescType(decRole.getType());
					// A positive group first clears the target's buffs of the same group before
					// the new Damage is queued.
					if (skillValue.group > 0)
						tarBuffer.getBufferLogic().cleanSampleGroup(
								skillValue.group);
					tarBuffer.getBufferLogic().add(dmg);
					break;
				case 3:
					if (skillValue.group > 0) {
						tarBuffer.getBufferLogic().cleanSampleGroup(
								skillValue.group);
						tarBuffer.getBufferLogic().removeSampleGroup(skillValue.group);
					}
					int time = skillValue.getPropValue(4354);
					byte iconID = skillValue.showBuffID;
					ShowBuff.createShowBuff(tarBuffer, iconID,
							time, true, 0, skillValue.group, tarBuffer == decRole ? (byte) 0
									: skillValue.buffType);
					break;
				default:
					break;
				}
				// attack buff
				for (int j = skillBuffs.size() - 1; j >= 0; j--) {
					SkillBuff skillBuff = (SkillBuff) skillBuffs.elementAt(j);
					int time = skillBuff.time;
					byte group = skillBuff.group;
					SpriteRole tarRole;
					// Buffs with target 3 go to the caster instead of the hit role. buffType is
					// passed as 0 whenever the hit role is the caster itself.
					if (skillBuff.target == 3)
						tarRole = decRole;
					else
						tarRole = tarBuffer;
					PropID.getInstance().doProp(skillBuff.propID, time,
							skillBuff.propValue, group, tarRole, decRole,
							tarBuffer == decRole ? (byte) 0
									: skillValue.buffType);
				}
				// Only a role that is not the caster and has no current attack target reacts. A
				// type 0 role with no command starts attacking through keyPressed(23) when it can
				// target the caster. Any other role locks onto the caster and switches its AI to
				// attack, or to follow, except for a type 3 role hit by a type 0 caster.
				Role role = tarBuffer;
				short index = decRole.getRoleIndex();
				if (role.getAttackTarget() == -1 && role != decRole) {
					if (role.getType() == 0) {
						if (role.getCommand() == -1
								&& role.getSkillLogic().isAttackTarget(decRole)) {
							role.setAttackTarget(index);
							role.keyPressed(23);
						}
					} else {
						if (decRole.getType() == 0)
							decRole.setAttackTarget(role.getRoleIndex());
						role.setAttackTarget(index);
						if (role.getSkillLogic().isAttackTarget(decRole)) {
							role.getAiLogic().changeToAttack();
						} else {
							if (decRole.getType() != 0
									|| role.getType() != 3)
								role.getAiLogic().changeToFollow();
						}
					}
				}
			}
			skillBuffs.removeAllElements();
			// Records how many targets are done, so a later call skips them. Stored as a byte.
			targetAttackSize = (byte) tarRole.size();
		}
	}

	// 命中算法
	private byte isAttack(RoleData tarData) {
		// Returns 0 for a hit, 1 for a miss and 2 for a block.
		int decAtt = effect[ATT];
		int decLevel = this.decLevel;
		int decItd = effect[ITD];

		// 人物护甲
		int InitAc = Formula.getPersentValue(tarData.getAc(),
				tarData.getAcPer());
		// Percent pierce is applied first and then flat pierce, with a floor at 0. For example,
		// armor 200, percent pierce 25 and flat pierce 30 give 200*75/100 - 30 = 120.
		int tarAc = (100 - propReduce[0]) * InitAc
				/ 100 - propReduce[AC_POINT];
		if (tarAc < 0)
			tarAc = 0;
		int tarLev = tarData.getLev();
		boolean hitChance;
		if (decItd > 0) {
			// 必中
			hitChance = Formula.getHit(decAtt, 0, decLevel, tarLev);
		} else {
			hitChance = Formula.getHit(decAtt, tarAc, decLevel, tarLev);
		}

		int i;
		if (!hitChance) {
			i = 1; // 没命中
		} else {
			// 格挡算法
			int tarBr = tarData.getBr();
			if (Formula.getBlock(tarBr)) {
				i = 2; // 格挡
			} else {
				i = 0; // 没有影响
			}
		}
		return (byte) i;
	}

	/**
	 * A miss or block produces a Damage with missOrDs set and no value. A hit combines crushing
	 * blow, physical damage after resistance and DR, and magic plus elemental damage after MDR.
	 * The total is then adjusted by target buffs, the absorb percent and damage-to-mana
	 * conversion.
	 */
	private Damage phyDamage(RoleData decData, SpriteRole tarRole,
			RoleData tarData) {
		Damage damage = new Damage(tarRole);
		byte hit = isAttack(tarData);

		if (hit == 1) {
			damage.missOrDs = 1;
			tarRole.setHurt(false);
		} else if (hit == 2) {
			damage.missOrDs = 2;
		} else {
			byte group = skillValue.group;
			if (group > 0)
				tarRole.getBufferLogic().cleanSampleGroup(group);

			// A hit clears the target's 2308 state together with its icon.
			if (tarRole.getBufferLogic() != null
					&& tarRole.getBufferLogic().hasState(2308)) {
				tarRole.getBufferLogic().cleanSkillBuff((short) 2308);
				tarRole.getBufferLogic().delShowBuff((byte) 4);
			}
			// Adds the bonus to the physical percent field for monster types 3 and 2.
			if (tarData.getRoleType() == 1) {
				if (tarData.getMonsterType() == 3) {
					damagePersent[4] += effect[DMG_DAIMON];
				} else if (tarData.getMonsterType() == 2) {
					damagePersent[4] += effect[DMG_NODIE];
				}
			}
			boolean ds = false;
			if (effect[DS] > 0) {
				if (effect[DS] > 100)
					effect[DS] = 100;
				int ran = Util.getRnd(100);
				if (ran < effect[DS]) {
					ds = true;
				}
			}
			boolean cb = false;
			if (effect[CB] > 0) {
				if (effect[CB] > 100)
					effect[CB] = 100;
				int ran = Util.getRnd(100);
				if (ran < effect[CB]) {
					cb = true;
				}
			}
			boolean ow = false;
			if (effect[OW] > 0) {
				if (effect[OW] > 100)
					effect[OW] = 100;
				int ran = Util.getRnd(100);
				if (ran < effect[OW]) {
					ow = true;
				}
			}
			int total_damage = 0;
			// 破甲
			if (cb) {
				// 当前生命值
				int curHp = tarData.getCurrentHp();
				total_damage += Formula.getCrushingBlow(curHp, tarData
						.getRoleType() == 1
						&& tarData.getMonster() == 2);
				tarRole.setCrushBlow(true);
			}

			// 计算伤害 需要减伤害
			int phyDamage = phyDmgAttack(tarRole, tarData);
			// The double is applied before resistance, so it is also the base for the 4097 and
			// 2317 percents below.
			if (ds) {
				phyDamage = phyDamage * 2;
				damage.setDs(true);
			}

			// When the caster has buff 4097, the caster receives a Damage worth that percent of
			// the physical damage. Casters using a bow are exempt.
			Buff buff = decRole.getBufferLogic().getBuffAt(4097);
			if (buff != null) {
				boolean notEffect = false;
				if (decRole instanceof RoleHero
						&& ((RoleHero) decRole).isWeaponBow()) {
					notEffect = true;
				}
				if (decRole instanceof CondottiereRole
						&& ((CondottiereRole) decRole)
								.getCondottiereAbility().getEquipItems()
								.isWeaponBow()) {
					notEffect = true;
				}
				if (!notEffect) {
					Damage backDamage = new Damage(decRole);
					int damageBack = Formula.getPerValue(phyDamage,
							buff.buffValue);
					backDamage.setDamageValue(damageBack);
					backDamage.setRoleType(decRole.getType());
					decRole.getBufferLogic().add(backDamage);
				}
			}
			buff = tarRole.getBufferLogic().getBuffAt(4098);
			if (buff != null) {
				PropID.getInstance().doProp((short) 523,
						buff.buffValue, 0, (byte) 0, decRole, null, (byte) 1);
			}
			// Uses the lower of the two resistance entries, then subtracts the caster's physical
			// pierce.
			int phyRes;
			if (tarRole.getData().getRes_dmg()[0] > tarRole.getData()
					.getRes_dmg()[1]) {
				phyRes = tarRole.getData().getRes_dmg()[1];
			} else {
				phyRes = tarRole.getData().getRes_dmg()[0];
			}
			// 减抗
			phyRes -= resReduce[4];
			phyDamage = Formula.getPhyResDmg(phyDamage, phyRes, tarRole
					.getData().getDr());
			if (phyDamage < 0)
				phyDamage = 0;
			total_damage += phyDamage;

			int magicDamage = magicDmgAttack(tarRole, tarData);
			int magicRes;
			if (tarRole.getData().getRes_mag()[0] > tarRole.getData()
					.getRes_mag()[1]) {
				magicRes = tarRole.getData().getRes_mag()[1];
			} else {
				magicRes = tarRole.getData().getRes_mag()[0];
			}
			magicRes -= resReduce[5];
			magicDamage = Formula.getMagDmg(magicDamage, magicRes);

			int eleDamage = elementDmgAttack(tarRole, tarData);
			magicDamage = (magicDamage + eleDamage)
					- tarRole.getData().getMdr();
			if (magicDamage < 0)
				magicDamage = 0;
			total_damage += magicDamage;

			// A successful wound roll appends a fixed-length buff whose strength comes from the
			// caster's level. attack applies it to this target right after this method returns.
			if (ow) {
				int v = Formula.getOpenWounds(decData.getLev());
				SkillBuff skillBuff = SkillBuff.createSkillBuff(
						(short) 1, v, 5000, (byte) 0,
						(byte) 2, (byte) 1);
				putSkillBuff(skillBuff);
			}

			if (hpMpValue[0] > 0) {
				Damage hpDamage = new Damage(decRole);
				hpDamage.setShow(false);
				hpDamage.setDamageValue(-hpMpValue[0]);
				decRole.getBufferLogic().add(hpDamage);
			}
			if (hpMpValue[1] > 0) {
				Damage mpDamage = new Damage(decRole);
				mpDamage.setUseID((byte) 1);
				mpDamage.setShow(false);
				mpDamage.setDamageValue(-hpMpValue[1]);
				decRole.getBufferLogic().add(mpDamage);
			}
			// Target buff 2317 adds a percent of the physical part of the damage on top of the
			// total.
			buff = tarRole.getBufferLogic().getBuffAt(2317);
			if (buff != null) {
				total_damage += Formula.getPerValue(phyDamage, buff.buffValue);
			}
			int absorbAllDmg = tarRole.getData().getAbsorbAllDmg();
			// The cap keeps the absorbed share from going beyond the whole total.
			if (absorbAllDmg > 100)
				absorbAllDmg = 100;
			total_damage -= Formula.getPersent(total_damage, absorbAllDmg);
			// === 去伤害转内力的算法
			if (tarRole.getData().getDmgToMana() > 0) {
				int curMp = tarRole.getData().getCurrentMp();
				int tempDamage = Formula.getPerValue(total_damage, tarRole
						.getData().getDmgToMana());
				// 内力
				int total_mp = tempDamage * 150 / 100;
				if (curMp > total_mp) {
					// 减少内力
					Damage mpDmg = new Damage(tarRole);
					mpDmg.setDamageValue(total_mp);
					mpDmg.setUseID((byte) 1);
					tarRole.getBufferLogic().add(mpDmg);
				} else {
					Damage mpDmg = new Damage(tarRole);
					mpDmg.setDamageValue(curMp);
					mpDmg.setUseID((byte) 1);
					tempDamage = curMp * 100 / 150;
					tarRole.getBufferLogic().add(mpDmg);
				}
				total_damage -= tempDamage;
			}
			damage.setDamageValue(total_damage);
			tarRole.getBufferLogic().removeSleepBuff();
		}
		// On a miss or block, buffs 2305 to 2309 are dropped from the pending list so they do not
		// land.
		if (damage.missOrDs > 0) {
			for (int i = skillBuffs.size() - 1; i >= 0; i--) {
				SkillBuff buff = (SkillBuff) skillBuffs.elementAt(i);
				if (buff.propID == 2306
						|| buff.propID == 2307
						|| buff.propID == 2305
						|| buff.propID == 2308
						|| buff.propID == 2309) {
					skillBuffs.removeElementAt(i);
				}
			}
		}
		// A hit that works out to 0 or less still deals 1, unless poison is active.
		if (damage.getDamageValue() <= 0) {
			if (damage.missOrDs == 0) {
				if (poisoning == false)
					damage.setDamageValue(1);
			}
		}
		return damage;
	}

	/**
	 * 物理伤害算法，不算抗性
	 */
	private int phyDmgAttack(SpriteRole tarRole, RoleData tarData) {
		// damagePoints[4] already holds the weapon and role damage rolls. damagePersent[4] holds
		// the skill baseDmg, the role percent and any monster-type bonus.
		int attDamage = Formula.getPhyDamage(damagePoints[4],
				damagePersent[4], decStr);
		// Ranger heroes and type 5 mercenaries scale physical damage by dex instead of str.
		if (decRole.getType() == 0
				&& decRole.getAbility().prof == Ability.PROF_SLZ) {
			attDamage = Formula.getPhyDamage(
					damagePoints[4],
					damagePersent[4],
					((RoleHero) decRole).getAbility().dex);
		}
		if (decRole.getType() == 3
				&& ((CondottiereRole) decRole).getCondottiereAbility().type == 5) {
			attDamage = Formula.getPhyDamage(
					damagePoints[4],
					damagePersent[4],
					((CondottiereRole) decRole).getAbility().dex);
		}
		return attDamage;
	}

	/**
	 * 元素攻击
	 */
	private int elementDmgAttack(SpriteRole tarRole, RoleData tarData) {
		// 元素伤害攻击
		int[] res = new int[4];
		// For role type 0 targets the lower of the two resistance entries is used, and for other
		// targets only the first entry. In both cases the caster's pierce for that element is
		// subtracted.
		if (tarData.getRoleType() == 0) {
			if (tarData.getRes_fire()[0] > tarData.getRes_fire()[1]) {
				res[0] = tarData.getRes_fire()[1] - resReduce[0];
			} else {
				res[0] = tarData.getRes_fire()[0] - resReduce[0];
			}
			if (tarData.getRes_ice()[0] > tarData.getRes_ice()[1]) {
				res[1] = tarData.getRes_ice()[1] - resReduce[1];
			} else {
				res[1] = tarData.getRes_ice()[0] - resReduce[1];
			}

			if (tarData.getRes_lighting()[0] > tarData.getRes_lighting()[1]) {
				res[2] = tarData.getRes_lighting()[1] - resReduce[2];
			} else {
				res[2] = tarData.getRes_lighting()[0] - resReduce[2];
			}

			if (tarData.getRes_poison()[0] > tarData.getRes_poison()[1]) {
				res[3] = tarData.getRes_poison()[1] - resReduce[3];
			} else {
				res[3] = tarData.getRes_poison()[0] - resReduce[3];
			}
		} else {
			res[0] = tarData.getRes_fire()[0] - resReduce[0];
			res[1] = tarData.getRes_ice()[0] - resReduce[1];
			res[2] = tarData.getRes_lighting()[0] - resReduce[2];
			res[3] = tarData.getRes_poison()[0] - resReduce[3];
		}
		int[] attDamage = new int[4];
		attDamage[0] = Formula.getPersentValue(
				damagePoints[0],
				damagePersent[0]);
		if (attDamage[0] < 0)
			attDamage[0] = 0;
		attDamage[1] = Formula.getPersentValue(
				damagePoints[1],
				damagePersent[1]);
		if (attDamage[1] < 0)
			attDamage[1] = 0;
		attDamage[2] = Formula.getPersentValue(
				damagePoints[2],
				damagePersent[2]);
		if (attDamage[2] < 0)
			attDamage[2] = 0;
		attDamage[3] = Formula.getPersentValue(
				damagePoints[3],
				damagePersent[3]);

		int[] damage = Formula.getEleDmg(attDamage, res);
		// Any cold damage makes sure a 523 buff is pending and lasts at least the caster's
		// coldLen. A pending 523 buff is raised to coldLen when shorter. Otherwise a new one is
		// made from the larger of coldLen and the prop 523 value, or the caster's 29449 buff value
		// when that buff exists.
		if (damage[1] > 0) {
			SkillBuff skillBuff = getSkillBuffAt(523);
			Buff coldbuff = decRole.getBufferLogic().getBuffAt(29449);
			if (skillBuff != null) {
				int value = skillBuff.time;
				if (coldbuff != null) {
					value = coldbuff.buffValue;
				}
				RoleData data = decRole.getData();
				if (value < data.getColdLen()) {
					skillBuff.propValue = data.getColdLen();
				}

			} else {
				int time = skillValue.getPropValue(523);
				if (coldbuff != null) {
					time = coldbuff.buffValue;
				}
				RoleData data = decRole.getData();
				if (time < data.getColdLen()) {
					skillBuff = SkillBuff.createSkillBuff((short) 523,
							0, data.getColdLen(), skillValue.group,
							skillValue.target, (byte) 1);
				} else {
					skillBuff = SkillBuff.createSkillBuff((short) 523,
							0, time, skillValue.group, skillValue.target,
							(byte) 1);
				}
				putSkillBuff(skillBuff);
			}
		}

		// The length comes from prop 524, or the caster's 29450 buff, raised to poisonLen, with
		// 2000 used when the result is 0. The amount is split per whole second: 90 poison over
		// 3000 gives 30, while 500 gives 90 because the divisor is at least 1.
		if (damage[3] > 0) {
			RoleData data = decRole.getData();
			int time = skillValue.getPropValue(524);
			Buff posbuff = decRole.getBufferLogic().getBuffAt(29450);
			if (posbuff != null) {
				time = posbuff.buffValue;
			}
			int posTime = data.getPoisonLen();
			if (time < posTime) {
				time = posTime;
			}
			if (time == 0) {
				time = 2000;
			}
			int posionDmg = damage[3] / Math.max(1, time / 1000);
			SkillBuff skillBuff = SkillBuff.createSkillBuff(
					(short) 524, posionDmg, time, (byte) 0,
					(byte) 0, (byte) 1);
			putSkillBuff(skillBuff);
			poisoning = true;
		}
		int dmg = 0;
		dmg += damage[0];
		dmg += damage[1];
		dmg += damage[2];
		return dmg;
	}

	/**
	 * 获取某个属性标记
	 */
	private SkillBuff getSkillBuffAt(int id) {
		SkillBuff skillBuff;
		for (int i = 0, size = skillBuffs.size(); i < size; i++) {
			skillBuff = (SkillBuff) skillBuffs.elementAt(i);
			if (id == skillBuff.propID) {
				return skillBuff;
			}
		}
		return null;
	}

	/**
	 * 魔法伤害算法(不算抗性)
	 */
	private int magicDmgAttack(SpriteRole tarRole, RoleData tarData) {
		// 计算伤害 需要减伤害
		int magicDamage = Formula.getPersentValue(
				damagePoints[5],
				damagePersent[5]);
		return magicDamage;
	}

	/**
	 * Follows the same resistance, 2317, absorb and mana steps as phyDamage, but with no hit roll,
	 * no crit or wound rolls, and no HP or MP gain. Here 2317 adds getPersentValue of the magic
	 * damage minus the magic damage itself.
	 */
	private Damage magicAttackDamage(RoleData decData, SpriteRole tarBuffer,
			RoleData tarData) {
		Damage damage = new Damage(tarBuffer);
		int total_damage = 0;
		// 计算伤害 需要减伤害
		int magicDamage = magicDmgAttack(tarBuffer, tarData);
		int magicRes;
		if (tarBuffer.getData().getRes_mag()[0] > tarBuffer.getData()
				.getRes_mag()[1]) {
			magicRes = tarBuffer.getData().getRes_mag()[1];
		} else {
			magicRes = tarBuffer.getData().getRes_mag()[0];
		}
		magicRes -= resReduce[5];
		magicDamage = Formula.getMagDmg(magicDamage, magicRes);

		int eleDamage = elementDmgAttack(tarBuffer, tarBuffer.getData());
		magicDamage = (magicDamage + eleDamage)
				- tarBuffer.getData().getMdr();
		if (magicDamage < 0)
			magicDamage = 0;
		total_damage += magicDamage;
		Buff buff = tarBuffer.getBufferLogic().getBuffAt(2317);
		if (buff != null) {
			total_damage += Formula.getPersentValue(magicDamage, buff.buffValue)
					- magicDamage;
		}

		int absorbAllDmg = tarBuffer.getData().getAbsorbAllDmg();
		if (absorbAllDmg > 100)
			absorbAllDmg = 100;
		total_damage -= Formula.getPersent(total_damage, absorbAllDmg);
		// === 去伤害转内力的算法
		if (tarBuffer.getData().getDmgToMana() > 0) {
			int curMp = tarBuffer.getData().getCurrentMp();
			int tempDamage = Formula.getPerValue(total_damage, tarBuffer
					.getData().getDmgToMana());
			// 内力
			int total_mp = tempDamage * 150 / 100;
			if (curMp > total_mp) {
				// 减少内力
				Damage mpDmg = new Damage(tarBuffer);
				mpDmg.setDamageValue(total_mp);
				mpDmg.setUseID((byte) 1);
				tarBuffer.getBufferLogic().add(mpDmg);
			} else {
				Damage mpDmg = new Damage(tarBuffer);
				mpDmg.setDamageValue(curMp);
				mpDmg.setUseID((byte) 1);
				tempDamage = curMp * 100 / 150;
				tarBuffer.getBufferLogic().add(mpDmg);
			}
			total_damage -= tempDamage;
		}
		// Adds propReduce[2] percent of the current HP for target types 0, 1 and 3. For example,
		// 10 with 500 HP adds 50.
		if (propReduce[2] > 0) {
			int perDamage = 0;
			if (tarBuffer.getType() == 1
					|| tarBuffer.getType() == 0
					|| tarBuffer.getType() == 3) {
				int hp = tarBuffer.getCurHp();
				perDamage = propReduce[2] * hp / 100;
			}
			total_damage += perDamage;
		}
		damage.setUseID((byte) 0);
		damage.setDamageValue(total_damage);
		// Nothing here can miss, so any result of 0 or less becomes 1, unless poison is active.
		if (damage.getDamageValue() <= 0) {
			if (poisoning == false)
				damage.setDamageValue(1);
		}
		tarBuffer.getBufferLogic().removeSleepBuff();
		return damage;
	}

	public SpriteRole getDecRole() {
		return decRole;
	}

	public void setDecRole(SpriteRole decRole) {
		this.decRole = decRole;
	}

	public byte getTargetNums() {
		return targetNums;
	}

	public void setTargetNums(byte targetNums) {
		this.targetNums = targetNums;
	}

	public byte getPenetrate() {
		return penetrate;
	}

	public byte getTargetAttackSize() {
		return targetAttackSize;
	}

	/**
	 * Drops the caster, the skill, the targets and the pending buffs. init then reallocates the
	 * damage arrays so that the next setSkillData starts from zero.
	 */
	public void clean() {
		decRole = null;
		skillValue = null;
		tarRole.removeAllElements();
		skillBuffs.removeAllElements();
		cleanEffect();
		init();
	}
}
