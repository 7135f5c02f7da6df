/*
 * Holds one combatant's decoded action within a battle round: what was used, which targets were
 * hit, and what damage, buffs and deaths resulted for each target and for the actor. The
 * constructor stores an action type, and read() uses it to choose between the item layout and the
 * longer skill layout of the packet. readLeave() then reads the list of positions that leave the
 * battle, which follows the action body. Each count is read from the packet before its entries,
 * and every array is sized with Math.max(0, count), so a negative count gives an empty array and
 * skips its loop.
 */
package data.roundBattle;

import game.roundBattle.RoundBuff;

import net.Packet;

/**
 * 战斗过程中人物产生的攻击数据
 *
 */
public class RoundAction {// ATTACK// 攻击
    
    public static final byte ITEM_ACTION = 0;// 使用道具
    
    public static final byte SKILL_ACTION = 1;// 使用技能
    
    public static final byte PLAY_NOT = -1;// 未出牌
    
    public static final byte PLAY_ING = 0;// 正在出牌
    
    public static final byte PLAY_OVER = 1;// 完成出牌
    
    /**
     * Static, so one value is shared by every RoundAction; read() branches on the type passed to
     * the most recent constructor call. RoundAttackInfo constructs each action just before reading
     * it.
     */
    private static byte roundActionType;
    
    public byte actionType;// 行动类型
    
    // --------skill_params-------
    public short skillID;
    
    /**
     * Decoded only in the skill branch, right after skillID and before the target count.
     */
    public DamageInfo useMp;
    
    public byte targetNum;// 目标数量
    
    public byte[] targetPosition;// 目标位置(受发动攻击的人)
    
    public byte[] damageNum;// 各目标 受攻击的次数
    
    public DamageInfo[][] damages;// 受攻击信息列表
    
    public byte[] targetBuffNum;// 各目标增加的buff个数
    
    public RoundBuff[][] targetBuff;// 各目标增加的buff
    
    public byte[] targetDead;// 各目标死亡
    
    public DamageInfo descMpDamage;// 攻击方消耗的mp
    
    public DamageInfo descHpDamage;// 攻击方掉的hp
    
    public DamageInfo ll;// 攻击方掉的hp
    
    public DamageInfo ml;// 攻击方掉的mp
    
    /**
     * Not decoded by read(); RoundAttackInfo copies it from the entry's description position.
     */
    public byte descPos;
    
    public byte descBuffNum;
    
    public RoundBuff[] descBuff;
    
    public byte descDead;
    
    // ----------item_params-------
    
    public byte clientSelectTarget;
    
    public String useItemName;
    
    /**
     * Keeps -1 unless RoundAttackInfo decodes an escape entry into it.
     */
    public byte escSuccess = -1;// 是否跑路成功
    
    // State(PLAY_NOT/PLAY_ING/PLAY_OVER)
    public byte playType = PLAY_NOT;
    
    /**
     * Set only by readLeave(), which each entry type in RoundAttackInfo calls after the action
     * body.
     */
    public byte leaveCount;
    
    public byte[] leavePos;
    
    public RoundAction(byte type) {
        roundActionType = type;
    }
    
    /**
     * Field order here must match the packet exactly, since each decode call moves on through the
     * stream. The item branch fills only the target positions and damages, leaving targetBuff,
     * targetDead and the actor fields null. Any other type value reads nothing.
     */
    public void read(Packet in) {
        switch (roundActionType){
            case ITEM_ACTION:
                useItemName = in.decodeString();
                targetNum = in.decodeByte();
                // A negative count such as -1 yields a length-0 array, and the loop below does not
                // run.
                targetPosition = new byte[Math.max(0, targetNum)];
                damageNum = new byte[Math.max(0, targetNum)];
                damages = new DamageInfo[Math.max(0, targetNum)][];
                for(int i = 0;i < targetNum;i++){
                    targetPosition[i] = in.decodeByte();
                    damageNum[i] = in.decodeByte();
                    // Damages form a jagged array: damageNum[i] entries for target i, so target 0
                    // with count 3 gets damages[0][0..2].
                    damages[i] = new DamageInfo[Math.max(0, damageNum[i])];
                    for(int j = 0;j < damageNum[i];j++){
                        damages[i][j] = new DamageInfo();
                        damages[i][j].read(in);
                    }
                }
                break;
            case SKILL_ACTION:
                skillID = in.decodeShort();
                useMp = new DamageInfo();
                useMp.read(in);
                targetNum = in.decodeByte();
                targetPosition = new byte[Math.max(0, targetNum)];
                damageNum = new byte[Math.max(0, targetNum)];
                damages = new DamageInfo[Math.max(0, targetNum)][];
                
                targetBuffNum = new byte[Math.max(0, targetNum)];
                targetBuff = new RoundBuff[Math.max(0, targetNum)][];
                targetDead = new byte[Math.max(0, targetNum)];
                for(int i = 0;i < targetNum;i++){
                    targetPosition[i] = in.decodeByte();
                    damageNum[i] = in.decodeByte();
                    damages[i] = new DamageInfo[Math.max(0, damageNum[i])];
                    for(int j = 0;j < damageNum[i];j++){
                        damages[i][j] = new DamageInfo();
                        damages[i][j].read(in);
                    }
                    
                    // Within each target, the buff list and death flag follow that target's
                    // damages, so the per-target order is position, damages, buffs, dead.
                    targetBuffNum[i] = in.decodeByte();
                    targetBuff[i] = new RoundBuff[Math.max(0, targetBuffNum[i])];
                    for(int j = 0;j < targetBuffNum[i];j++){
                        targetBuff[i][j] = new RoundBuff();
                        targetBuff[i][j].read(in);
                    }
                    targetDead[i] = in.decodeByte();
                }
                // The first listed target becomes the selected target; with zero targets,
                // clientSelectTarget keeps its earlier value.
                if(targetNum > 0){
                    clientSelectTarget = targetPosition[0];
                }
                // Actor-side results come after all targets, in this order: hp damage, mp damage,
                // buff list, ll, ml, death flag.
                descHpDamage = new DamageInfo();
                descHpDamage.read(in);
                descMpDamage = new DamageInfo();
                descMpDamage.read(in);
                descBuffNum = in.decodeByte();
                descBuff = new RoundBuff[Math.max(0, descBuffNum)];
                for(int i = 0;i < descBuffNum;i++){
                    descBuff[i] = new RoundBuff();
                    descBuff[i].read(in);
                }
                ll = new DamageInfo();
                ml = new DamageInfo();
                ll.read(in);
                ml.read(in);
                descDead = in.decodeByte();
                break;
        }
    }
    
    public void readLeave(Packet in) {
        leaveCount = in.decodeByte();
        leavePos = new byte[Math.max(0, leaveCount)];
        for(int i = 0;i < leaveCount;i++){
            leavePos[i] = in.decodeByte();
        }
    }
    
}
