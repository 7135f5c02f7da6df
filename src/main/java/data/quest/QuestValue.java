/*
 * Defines the quest type and state codes with their display names, and holds the shared quest data
 * read from a Packet: id, name, tip, rewards and content text. The reward fields feed two
 * renderers, both gated by isAward: appendAward for the indented quest detail layout and
 * getAwardByNpc for a flat list. getColorString wraps text in the quest color.
 */
package data.quest;

import adapter.Money;

import net.Packet;

import tool.MultiText;

public class QuestValue {
	
	
	/**
	 * Indexed by the QT_ codes below, so the order must match them; for example, QT_DAILY 2 maps
	 * to "日常".
	 */
	public static final String[] QUEST_TYPE = {"主线","支线","日常","重复","公会"};
	/**
	 * Indexed by the QS_ state codes; MyQuestInfo.getFullName looks names up here by the state
	 * byte.
	 */
	public static final String[] QUEST_STATE = {"未完成","已完成","已提交","失败", "未接"};
	
	public static final byte QT_MAIN = 0;
	public static final byte QT_SUB = 1;
	public static final byte QT_DAILY = 2;
	public static final byte QT_REPEAT = 3;
	public static final byte QT_FACTION = 4;
	
	
	//任务状态//
	public static final byte QS_NOT_FINISH = 0;
	public static final byte QS_FINISHED = 1;
	public static final byte QS_SUBMITED = 2;
	public static final byte QS_FAIL = 3;
	public static final byte QS_NOT_ACCEPT = 4;
	
	
	/**
	 * Color values for markup text; of these, only COLOR_QUEST is used in this class.
	 */
	public static final int COLOR_NPC = 65535;
	public static final int COLOR_MONSTER = 16600388;
	public static final int COLOR_QUEST = 196258;
	public static final int COLOR_ITEM = 16747486;
	public static final int COLOR_MAP = 16771847;
	
	
	public int questId;
	public String questName;
	public String questTips;
	
	public int awardExp;
	public String awardTcName;
	public int awardMoney;
	public int awardLottery;
	public byte awardPropPoint;
	public byte awardSkillPoint;
	public short awardGuildPoint;
	public short awardGuildHonor;
	
	public String questContent;

	
	/**
	 * Fields must be read in this exact order to match the packet layout shared by MyQuestDetail
	 * and NpcQuestDetail.
	 */
	public static QuestValue read(Packet in){
		
		
		QuestValue qv = new QuestValue();
		
		qv.questId = in.decodeInt();
		qv.questName = in.decodeString();
		qv.questTips = in.decodeString();
		
		qv.awardExp = in.decodeInt();
		qv.awardTcName = in.decodeString();
		qv.awardMoney = in.decodeInt();
		qv.awardLottery = in.decodeInt();
		qv.awardPropPoint = in.decodeByte();
		qv.awardSkillPoint = in.decodeByte();
		qv.awardGuildPoint = in.decodeShort();
		qv.awardGuildHonor = in.decodeShort();
		
		qv.questContent = in.decodeString();
		
		return qv;
	}


	
	public boolean isAward(){
		
		// True when at least one of the listed rewards is nonzero or an item name is present.
		return !(awardExp == 0 & awardTcName.equals("") & awardMoney == 0 & awardLottery == 0 &awardPropPoint == 0 &awardSkillPoint == 0 &awardGuildPoint == 0);
	}

	
	public void appendAward(StringBuffer sb){
		
		
		// Adds a colored header and one indented entry per positive reward, each preceded by "/m".
		// Nothing is added when isAward is false.
		if(isAward()){
			
			sb.append("/m");
			sb.append(getColorString("【奖励】"));
			
			if(awardExp > 0){
				sb.append("/m");
				sb.append("　　").append("经验:").append(awardExp);
			}
			
			if(awardMoney > 0){
				sb.append("/m");
				sb.append("　　").append("金钱:").append(Money.getJinbiDesc(awardMoney));
			}
			
			if(!awardTcName.equals("")){
				sb.append("/m");
				sb.append("　　").append("物品" + ":").append(awardTcName);
			}
			
			if(awardLottery > 0){
				sb.append("/m");
				sb.append("　　").append("金券:").append(awardLottery);
			}
			
			if(awardPropPoint > 0){
				sb.append("/m");
				sb.append("　　").append("属性点:").append(awardPropPoint);
			}
			
			if(awardSkillPoint > 0){
				sb.append("/m");
				sb.append("　　").append("技能点:").append(awardSkillPoint);
			}
			
			if(awardGuildPoint > 0){
				sb.append("/m");
				sb.append("　　").append("公会积分:").append(awardGuildPoint);
			}
			
			
			if(awardGuildHonor > 0){
				sb.append("/m");
				sb.append("　　").append("公会荣誉:").append(awardGuildHonor);
			}	
		}
	}

	
	public String getAwardByNpc(){
		
		
		StringBuffer sb = new StringBuffer();
			
		if(isAward()){
			// first drops the separator before the first entry, so the list starts without a
			// leading "/m".
			boolean first = true;
			if(awardExp > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				sb.append("经　验:").append(awardExp);
			}
			
			if(awardMoney > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				sb.append("金　钱:").append(MultiText.getJinbiString(awardMoney));
			}
			
			if(!awardTcName.equals("")){
				if(!first)
				sb.append("/m");
				
				first=false;

				sb.append("物　品:").append(awardTcName);
			}
			
			if(awardLottery > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				// The lottery amount is followed by the unit string from
				// MultiText.getJinquanString.
				sb.append("金　券:").append(awardLottery).append(MultiText.getJinquanString());
			}
			
			if(awardPropPoint > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				sb.append("属性点:").append(awardPropPoint);
			}
			
			if(awardSkillPoint > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				sb.append("技能点:").append(awardSkillPoint);
				
			}
			
			if(awardGuildPoint > 0){
				if(!first)
				sb.append("/m");
				
				first=false;
				sb.append("公会积分:").append(awardGuildPoint);
				
			}
			
			
			if(awardGuildHonor > 0){
				if(!first)
				sb.append("/m");

				sb.append("公会荣誉:").append(awardGuildHonor);
				
			}	
		}
		// The result is empty when isAward is false.
		return sb.toString();
	}
	
	public static String getColorString(String name){
		return MultiText.getColorString(COLOR_QUEST, name);
	}
}
