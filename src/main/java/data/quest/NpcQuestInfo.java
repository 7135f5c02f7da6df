/*
 * Holds a brief entry for a quest on an NPC, built either from given values or by reading id,
 * name, type and state from a Packet in that order.
 */
package data.quest;

import net.Packet;

public class NpcQuestInfo {
	
	
	/**
	 * NPC身上任务的简要信息
	 */
	
	
	public int questid;
	public String questName;
	
	public byte questType;
	public byte questState;
	
	
	public NpcQuestInfo(int questid, String questName, byte questType, byte questState){
		this.questid = questid;
		this.questName = questName;
		this.questType = questType;
		this.questState = questState;
	}
	
	
	public NpcQuestInfo(Packet in){
		
		
		questid = in.decodeInt();
		questName = in.decodeString();
		
		questType = in.decodeByte();
		questState = in.decodeByte();
	}
}
