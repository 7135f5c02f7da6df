/*
 * Holds a short entry for one of the player's quests, read from a Packet, and labels it for the
 * quest tree. The kind id is passed in by the caller rather than read. The progress block exists
 * only when the state is unfinished.
 */
package data.quest;

import control.tree.TreeNode;

import net.Packet;

public class MyQuestInfo {
	
	
	public byte kindID;
	public int questID;
	public String questName;
	
	public int needLevel;						//任务的等级//
	public byte questState;
	public QuestStatus questStatus;		//任务状态//
	
	
	public MyQuestInfo(Packet in, byte id){
		
		
		kindID = id;
		
		questID = in.decodeInt();
		questName = in.decodeString();			//任务名字//
		needLevel = in.decodeInt();
		
		questState = in.decodeByte();
		
		if(questState == QuestValue.QS_NOT_FINISH){
			questStatus = QuestStatus.read(in);	//没完成的话读状态//
		}
	}
	
	
	public String getFullName(){
		
		StringBuffer sb = new StringBuffer();
		sb.append(questName).append("(");
		
		// Unfinished quests show summed progress; for example, targets 3/5 and 1/2 give "(4/7)".
		// Other quests show the state name looked up by the state byte.
		if(questState == QuestValue.QS_NOT_FINISH && questStatus.count > 0){
			int c1 = 0;
			int c2 = 0;
			
			for(int i = 0; i < questStatus.count; i++){
				c1 += questStatus.curNum[i];
				c2 += questStatus.num[i];
			}
			
			sb.append(c1).append("/").append(c2);
		}
		else{
			sb.append(QuestValue.QUEST_STATE[questState]);
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	
	public void putIntoTreeView(int kindID, TreeNode node){
		
		
		String str = getFullName();
		TreeNode child = new TreeNode(str, false, kindID, questID);
		
		node.addChild(child);
	}
	
	
	public void upDate(byte questState){
		this.questState = questState;
	}

}
