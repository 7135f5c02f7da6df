/*
 * Decodes the state at the start of one battle round, using the static read() factory. It reads in
 * packet order: the round number; each listed role's position, hp and mp; damage-over-time hits
 * and deaths; the positions leaving; the buffs cleared per role with their damages; and the user
 * and helper role info. The checkSkill and getItemCoolingRound methods look up cooldowns in that
 * role info, choosing the user for type 0 and the helper for type 3.
 */
package data.roundBattle;

import net.Packet;

public class RoundData {
    
    public short roundCount;// 当前第几回合
    
    public byte personCount;// 玩家各个角色的数量
    
    public byte[] personPosition;// 各角色的position
    
    public byte leaveCount;
    
    public byte[] leavePos;
    
    public int[] curHp;// 各角色当前hp
    
    public int[] curMp;// 各角色当前mp
    
    public byte[] damageInfoCount;// 各角色州体消去的个数
    
    public DamageInfo[][] damages;
    
    public byte[] cleanPersonPosition;
    
    public short[] cleanStateNum;// 各自走出的状态个数
    
    public short[][] cleanBuffID;// 走出的状态i
    
    public byte cleanPersonCount;
    
    public byte stateCount;// 州体数量
    
    public byte[] dotPersonPosition;
    
    public byte[] dotHurtCount;// 表示第i个角色总共收到多少次持续系状态攻击
    
    public DamageInfo[][] dotDamages;
    
    public byte dotPersonCount;// 受dothurt的人数
    
    public BattleRoleInfo userInfo;// 角色信息
    
    public BattleRoleInfo conInfo;// 助战信息
    
    public byte[] roleDead;
    
    public byte userState;
    
    public static RoundData read(Packet in) {
        RoundData result = new RoundData();
        
        // Held in a local and stored in the result only after the rest of the packet has been
        // read.
        short roundCount = in.decodeShort();
        result.personCount = in.decodeByte();
        result.personPosition = new byte[Math.max(0, result.personCount)];
        result.curHp = new int[Math.max(0, result.personCount)];
        result.curMp = new int[Math.max(0, result.personCount)];
        for(int i = 0;i < result.personCount;i++){
            result.personPosition[i] = in.decodeByte();
            result.curHp[i] = in.decodeInt();
            result.curMp[i] = in.decodeInt();
        }
        
        result.dotPersonCount = in.decodeByte();
        result.dotPersonPosition = new byte[Math.max(0, result.dotPersonCount)];
        result.dotHurtCount = new byte[Math.max(0, result.dotPersonCount)];
        result.dotDamages = new DamageInfo[Math.max(0, result.dotPersonCount)][];
        // roleDead is sized by dotPersonCount and filled in the same loop, so its index i refers
        // to dotPersonPosition[i], not to personPosition.
        result.roleDead = new byte[Math.max(0, result.dotPersonCount)];
        for(int i = 0;i < result.dotPersonCount;i++){
            result.dotPersonPosition[i] = in.decodeByte();
            result.dotHurtCount[i] = in.decodeByte();
            result.dotDamages[i] = new DamageInfo[Math.max(0, result.dotHurtCount[i])];
            for(int j = 0;j < result.dotHurtCount[i];j++){
                result.dotDamages[i][j] = new DamageInfo();
                result.dotDamages[i][j].read(in);
            }
            result.roleDead[i] = in.decodeByte();
        }
        
        // --------leave(body)----------
        result.leaveCount = in.decodeByte();
        result.leavePos = new byte[Math.max(0, result.leaveCount)];
        for(int i = 0;i < result.leaveCount;i++){
            result.leavePos[i] = in.decodeByte();
        }
        
        result.stateCount = in.decodeByte();
        // The clean arrays are built in locals and attached to the result at the end. They run
        // parallel to damageInfoCount and damages, with entry i covering one role.
        byte[] cleanPosition = new byte[Math.max(0, result.stateCount)];
        short[] cleanStateNum = new short[Math.max(0, result.stateCount)];
        short[][] cleanBuffID = new short[Math.max(0, result.stateCount)][];
        result.damageInfoCount = new byte[Math.max(0, result.stateCount)];
        result.damages = new DamageInfo[Math.max(0, result.stateCount)][];
        for(int i = 0;i < result.stateCount;i++){
            cleanPosition[i] = in.decodeByte();
            // Each role's count of cleared buffs is a short, unlike the byte counts used
            // elsewhere, and each ID it precedes is a short too.
            cleanStateNum[i] = in.decodeShort();
            cleanBuffID[i] = new short[Math.max(0, cleanStateNum[i])];
            for(int j = 0;j < cleanStateNum[i];j++){
                cleanBuffID[i][j] = in.decodeShort();
            }
            result.damageInfoCount[i] = in.decodeByte();
            result.damages[i] = new DamageInfo[Math.max(0, result.damageInfoCount[i])];
            for(int j = 0;j < result.damageInfoCount[i];j++){
                result.damages[i][j] = new DamageInfo();
                result.damages[i][j].read(in);
            }
        }
        // Both role-info blocks are decoded with the same flag value 0, the user's first and then
        // the helper's.
        result.userInfo = BattleRoleInfo.read(in, (byte) 0);
        result.conInfo = BattleRoleInfo.read(in, (byte) 0);
        
        result.roundCount = roundCount;
        
        // The number of roles with cleared buffs equals stateCount, since each state entry carries
        // one role's cleared buffs.
        result.cleanPersonCount = result.stateCount;
        result.cleanPersonPosition = cleanPosition;
        result.cleanStateNum = cleanStateNum;
        result.cleanBuffID = cleanBuffID;
        
        return result;
    }
    
    /** 检测技能是否在冷却中 */
    public byte checkSkill(byte type, short skillID) {
        byte coolRound = 0;
        BattleRoleInfo info = null;
        if(type == 0)
            info = userInfo;
        else if(type == 3)
            info = conInfo;
        for(int i = 0;i < info.getSkillCoolingCount();i++){
            if(skillID == info.getCoolingSkillID()[i]){
                coolRound = info.getCoolingSkillNum()[i];
                break;
            }
        }
        return coolRound;
    }
    
    /** 物品冷却回合数 -1 可用 */
    public byte getItemCoolingRound(byte type, int itype) {
        byte coolRound = -1;
        BattleRoleInfo info = null;
        if(type == 0)
            info = userInfo;
        else if(type == 3)
            info = conInfo;
        for(int i = 0;i < info.getItemCoolingCount();i++){
            if(info.getCoolingItemType()[i] == itype){
                coolRound = info.getCoolingItemNum()[i];
                break;
            }
        }
        return coolRound;
    }
}
