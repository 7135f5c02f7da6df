/*
 * Decodes the details of one of the player's quests and renders them into a markup string. The
 * state byte read first decides which fields follow: submitted quests carry only a tip, other
 * quests carry a QuestValue and the end NPC, and unfinished quests also carry a QuestStatus. The
 * route flag and route string follow in every case. getDesc reads the same state to choose its
 * layout.
 */
package data.quest;

import net.Packet;

public class MyQuestDetail {
	
	
	/**
	 * 当任务已提交(2)时，为提交提示，否则为QuestValue和结束NPC；任务未完成(0)时还有QuestStatus
	 */
	
	public byte questState;
	
	
	//以下是任务已提交时才能读的//
	public String submitTips;
	
	
	//以下是任务未完成时才能读的//
	public QuestStatus questStatus;
	
	
	//以下是任何状态都能读的//
	public byte isWay;								//是否有寻路//
	public String questRoadString;		//寻路字符串//
	
	
	//以下是任务未提交时能读的//
	public QuestValue questValue;
	public String npcName;
	public String npcNamePos;
	
	
	public MyQuestDetail(Packet in){
		
		
		questState = in.decodeByte();		//0 未完成， 1 已完成， 2 已提交//
		
		if(questState == QuestValue.QS_SUBMITED){
			submitTips = in.decodeString();
		}
		else{
			questValue = QuestValue.read(in);
			npcName = in.decodeString();
			npcNamePos = in.decodeString();
		}
		// This is read after the NPC strings, so the field order in the packet must match this
		// sequence.
		if(questState == QuestValue.QS_NOT_FINISH){
			questStatus = QuestStatus.read(in);
		}
		
		isWay = in.decodeByte();
		questRoadString = in.decodeString();
	}
	
	
	public String getDesc(MyQuestInfo info){
		
		StringBuffer sb = new StringBuffer();
		
		
		//标题//
		if(questState == QuestValue.QS_SUBMITED){
			sb.append(submitTips);
		}
		else{
			if(questState == QuestValue.QS_FINISHED){
				sb.append(QuestValue.getColorString("【提交】"));
				sb.append(questRoadString);		//寻路字符串//
			}
			else{	//未完成//
				sb.append(QuestValue.getColorString("【目标】"));
				sb.append(questRoadString);		//寻路字符串//
			}
			
			//提示//
			sb.append("/m");
			sb.append("　　").append(questValue.questTips);
			
			
			//进度//
			if(questState == QuestValue.QS_NOT_FINISH)
				sb.append(questStatus.getDesc());
			
			
			//奖励//
			questValue.appendAward(sb);


			//完成//
			sb.append("/m");
			sb.append(QuestValue.getColorString("【结束】"));
			sb.append(npcName);
			sb.append(npcNamePos);

		}

		
		//内容//
		if(questValue != null){
			sb.append("/m");
			sb.append("　　").append(questValue.questContent);
		}
		
		return sb.toString();
	}

}
