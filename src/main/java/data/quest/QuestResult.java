/*
 * Decodes the server's result for a quest action and formats its rewards. The option code chooses
 * the layout: options 0 and 6 carry a quest name and dialogue, option 0 alone carries the full
 * reward block and the follow-up quest id, and any other positive option carries a tip. getAward
 * lists only positive rewards, separated by "/m".
 */
package data.quest;

import data.item.ItemValue;

import net.Packet;

import tool.MultiText;

public class QuestResult {
	
	
	public byte option;
	
	
	//以下是结果为0或6的时候能读的
	public String questName;
	public String dialogue;
	
	
	//以下是结果为0的时候能读的
	public int awardExp;			//经验//
	public byte awardTcCount;
	public String[] awardTcName;		//用来保存物品的名字//
	public byte[] awardTcColor;		//用来保存该物品的颜色//
	public int awardMoney;
	public int awardLottery;
	public byte awardPropPoint;
	public byte awardSkillPoint;
	public short awardGuildPoint;
	public short awardGuildHonor;
	public int postfixQuestId;
	
	
	//以下是结果大于0且不为6的时候能读的
	public String tip;
	
	
	public QuestResult(Packet in){
		
		option = in.getOption();
		
		// Fields are read in strict packet order, so reading a branch for the wrong option would
		// shift every later field.
		if(in.getOption() == 0 || in.getOption() == 6){
			questName = in.decodeString();			//任务名//
			dialogue = in.decodeString();				//奖励语//
		}
		
		if(in.getOption() == 0){		//结果为0才有奖励//
			awardExp = in.decodeInt();					//经验//
			awardTcCount = in.decodeByte();
			// Both arrays are sized by the count byte, so a count of zero gives empty arrays and
			// no item reads.
			awardTcName = new String[awardTcCount];
			awardTcColor = new byte[awardTcCount];
			for(int i = 0; i < awardTcCount; i++){
				awardTcName[i] = in.decodeString();		//物品名//
				awardTcColor[i] = in.decodeByte();		//物品颜色//
			}
			awardMoney = in.decodeInt();		//钱//
			awardLottery = in.decodeInt();		//金券//
			awardPropPoint =  in.decodeByte();			//属性点//
			awardSkillPoint = in.decodeByte();			//技能点//
			awardGuildPoint = in.decodeShort();		//公会积分//
			awardGuildHonor = in.decodeShort();
			
			postfixQuestId = in.decodeInt();	//后续任务id
		}
		
		//不为0时候的数据//
		if(option > 0 && option != 6){
			tip = in.decodeString();
		}
	}

	
	public String getAward(){
	
	StringBuffer sb = new StringBuffer();
	
	if(option == 0){		//结果为0才有奖励//
	
	if(awardExp > 0 || awardTcCount > 0 || awardMoney > 0 || awardLottery > 0 || awardPropPoint > 0 || awardSkillPoint > 0){
		
		boolean first = true;
		
		//经验//
		if(awardExp > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("经　验:").append(awardExp);
		}
		
		//钱//
		if(awardMoney > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("金　钱:").append(MultiText.getJinbiString(awardMoney));
		}
		
		//物品//
		for(int i = 0; i < awardTcCount; i++){
			
			//物品颜色//
			int color = ItemValue.COLOR_ITEM[awardTcColor[i]];
			if(!first)
			sb.append("/m");
			
			first=false;
			// Each item name is wrapped in the color looked up from ItemValue.COLOR_ITEM by its
			// color byte.
			sb.append("物　品:").append(MultiText.getColorString(color, awardTcName[i]));
		}
		
		//金券//
		if(awardLottery > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("金　券:").append(awardLottery);
		}
		
		//属性点//
		if(awardPropPoint > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("属性点:").append(awardPropPoint);
		}
		
		//技能点//
		if(awardSkillPoint > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("技能点:").append(awardSkillPoint);
			
		}
		
		//公会积分//
		if(awardGuildPoint > 0){
			if(!first)
			sb.append("/m");
			
			first=false;
			sb.append("公会积分:").append(awardGuildPoint);
			
		}
		
		//公会荣誉//
		if(awardGuildHonor > 0){
			if(!first)
			sb.append("/m");

			sb.append("公会荣誉:").append(awardGuildHonor);			
		}	
		}
	}
	// Returns an empty string when the option is not 0 or no reward passes the check above.
	return sb.toString();
	}
}
