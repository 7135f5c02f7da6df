/*
 * Decodes the full details of a quest offered by an NPC: a QuestValue, the NPC name, and a state
 * byte that decides what follows. Quests not yet accepted carry requirement and cost fields, and
 * finished or unfinished ones carry a dialogue string. Other states read nothing more.
 */
package data.quest;

import net.Packet;

public class NpcQuestDetail {
	
	
	/**
	 * 任务详细信息
	 */
	
	
	public QuestValue questValue;
	public String npcName;
	
	public byte questState;
	
	public int needCredit;		//需要公会贡献值//
	public String needItemName;		//需要物品名字//
	public String itemName;
	public byte itemCount;
	public int moneyCount;
	
	public String dialogue;
	
	
	public NpcQuestDetail(Packet in){
		
		
		questValue = QuestValue.read(in);
		npcName = in.decodeString();
		
		questState = in.decodeByte();
		
		if(questState == QuestValue.QS_NOT_ACCEPT){
			needCredit = in.decodeInt();
			needItemName = in.decodeString();
			itemName = in.decodeString();
			itemCount = in.decodeByte();
			moneyCount = in.decodeInt();
		}
		else if(questState == QuestValue.QS_FINISHED || questState == QuestValue.QS_NOT_FINISH){
			dialogue = in.decodeString();
		}
	}

}
