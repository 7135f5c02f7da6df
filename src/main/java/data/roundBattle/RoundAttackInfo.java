/*
 * Decodes one round's attack data: the skills cast, whose animation and image resources are
 * fetched, followed by a list of described actions, one per acting position. read() parses the
 * cast-skill IDs and starts their downloads, then reads each description and builds a RoundAction
 * whose layout depends on the description type. isEnable turns true only after the whole packet
 * has been parsed. Callers can find a skill's resource slot with getCastSkillIndex and check
 * readiness with isDownloaded.
 */
package data.roundBattle;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.animi.DownloadAnimi;

/** 攻击数据 */
public class RoundAttackInfo {
    
    String[] downloadKey;// 所需资源名

    byte[] downloadRmsID;
    
    public boolean isEnable;// 该数据是否有效
    
    public byte castSkillCount;
    
    public short[] castSkillID;// 释放的技能id
    
    public DownloadImage[] diImages;
    
    public DownloadAnimi[] daAnimis;
    
    /** 攻击信息集合 */
    public RoundAction[] action;
    
    public byte[] descPosition;// 描述方位的信息列表
    
    public byte[] descType;// 描述类型信息
    
    public byte descCount;// 描述的个数
    
    /**
     * Linear scan over the first castSkillCount IDs that returns the first matching index, or -1
     * if the skill is absent. With castSkillID {12, 40}, looking up 40 returns 1.
     */
    public int getCastSkillIndex(short skillID) {
        int index = -1;
        for(int i = 0;i < castSkillCount;i++){
            if(castSkillID[i] == skillID){
                index = i;
                break;
            }
        }
        return index;
    }
    
    public static final byte TYPE_NONE = 0;
    
    public static final byte TYPE_SKILL = 1;// 技能
    
    public static final byte TYPE_ITEM = 2;// 道具
    
    public static final byte TYPE_ESC = 3;// 逃跑
    
    public void read(Packet in) {
        
        castSkillCount = in.decodeByte();
        // A negative count is clamped to zero, which keeps decodeShorts, the download arrays and
        // the loops below at zero length.
        if(castSkillCount < 0){
            castSkillCount = 0;
        }
        castSkillID = in.decodeShorts(castSkillCount);
        
        // The resource arrays are created only when skills were cast, so with no skills they stay
        // null; the loops that use them run zero times.
        if(castSkillCount > 0){
            daAnimis = new DownloadAnimi[castSkillCount];
            diImages = new DownloadImage[castSkillCount];
            download();
        }
        
        descCount = in.decodeByte();
        descPosition = new byte[Math.max(0, descCount)];
        descType = new byte[Math.max(0, descCount)];
        action = new RoundAction[Math.max(0, descCount)];
        for(int i = 0;i < descCount;i++){
            descPosition[i] = in.decodeByte();
            descType[i] = in.decodeByte();
            // If a type matches none of these cases, action[i] stays null and no further bytes are
            // read for that entry.
            switch (descType[i]){
                case TYPE_NONE:// 无行动
                    // A no-action entry has no body, only the leave list. Its actionType is set to
                    // ITEM_ACTION, whose value matches TYPE_NONE.
                    action[i] = new RoundAction(RoundAction.ITEM_ACTION);
                    action[i].actionType = RoundAction.ITEM_ACTION;
                    action[i].descPos = descPosition[i];
                    action[i].readLeave(in);
                    break;
                case TYPE_SKILL:// 发动技能
                    action[i] = new RoundAction(RoundAction.SKILL_ACTION);
                    action[i].read(in);
                    action[i].readLeave(in);
                    action[i].descPos = descPosition[i];
                    action[i].actionType = descType[i];
                    break;
                case TYPE_ITEM:// 使用道具
                    action[i] = new RoundAction(RoundAction.ITEM_ACTION);
                    action[i].read(in);
                    action[i].readLeave(in);
                    action[i].descPos = descPosition[i];
                    action[i].actionType = descType[i];
                    break;
                case TYPE_ESC:// 逃跑
                    action[i] = new RoundAction(RoundAction.ITEM_ACTION);
                    action[i].escSuccess = in.decodeByte();
                    action[i].readLeave(in);
                    action[i].descPos = descPosition[i];
                    action[i].actionType = descType[i];
                    break;
            }
        }
        isEnable = true;
        
    }
    
    /**
     * Resources are keyed by the decimal skill ID; the image key adds the first entry of
     * FILE_SUFFIX. Each resource starts downloading right after it is created.
     */
    public void download() {
        for(int i = 0;i < castSkillCount;i++){
            daAnimis[i] = new DownloadAnimi(true, (byte) 6, String
                    .valueOf(castSkillID[i]));
            diImages[i] = new DownloadImage(true, (byte) 7, String
                    .valueOf(castSkillID[i])
                    + IResCallback.FILE_SUFFIX[0]);
            daAnimis[i].download(false);
            diImages[i].download(false);
        }
    }
    
    /**
     * The index is expected to come from getCastSkillIndex; a result of -1 or any index at or
     * beyond castSkillCount is out of bounds.
     */
    public DownloadAnimi getAnimiAt(int index) {
        return daAnimis[index];
    }
    
    public DownloadImage getImageAt(int index) {
        return diImages[index];
    }
    
    /**
     * Each poll re-issues download(false) for both resources of a skill. It returns false at the
     * first skill still incomplete, and true when every skill is ready or none was cast.
     */
    public boolean isDownloaded() {
        for(int i = 0;i < castSkillCount;i++){
            daAnimis[i].download(false);
            diImages[i].download(false);
            if(!daAnimis[i].isDownloaded() || !diImages[i].isDownloaded()){
                return false;
            }
        }
        return true;
    }
}
