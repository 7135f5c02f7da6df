/*
 * Groups the player's quests of one kind, read as a kind id, a count byte and that many
 * MyQuestInfo entries, and adds them to a TreeView. questCount mirrors the list size and is kept
 * in step by addQuest, removeQuest and removeAll. The lookup loops are bounded by questCount
 * rather than by the list.
 */
package data.quest;

import control.tree.TreeNode;
import control.tree.TreeView;

import net.Packet;

import tool.ArrayList;

public class MyQuestKind {
	
	
	public byte kindID;
	
	public byte questCount;	//任务个数//
	public ArrayList quests;	//任务列表//
	

	public MyQuestKind(Packet in){
		
		
		kindID = in.decodeByte();
		
		questCount = in.decodeByte();
		quests = new ArrayList();
		
		for(int i = 0; i < questCount; i++){
			quests.addElement(new MyQuestInfo(in, kindID));
		}
	}
	
	
	public void putIntoTreeView(TreeView tv){
		
		// Non-main kinds become an expandable node named after the kind, with one child per quest.
		// The main kind becomes a single leaf that shows only its first quest.
		if(kindID != QuestValue.QT_MAIN){	//非主线则加入树里//
			StringBuffer sbkindname = new StringBuffer();
			sbkindname.append(QuestValue.QUEST_TYPE[kindID]).append("任务");
			String kindname = sbkindname.toString();
			TreeNode node = new TreeNode(kindname, true, kindID,0);
			
			for(int i = 0; i < questCount; i++){
				((MyQuestInfo)quests.elementAt(i)).putIntoTreeView(kindID, node);
			}
			
			tv.addChild(node);
		}
		else{
			
			if(questCount == 0){	//当前没有主线时//
				String kindname = "[主]空";
				// The node gets quest id -1 when there is no main quest.
				TreeNode node = new TreeNode(kindname, false, kindID,-1);
				tv.addChild(node);
			}
			else{	//有主线时//
				String kindname = "[主]" + ((MyQuestInfo)quests.elementAt(0)).getFullName();
				TreeNode node = new TreeNode(kindname, false, kindID, ((MyQuestInfo)quests.elementAt(0)).questID);
				tv.addChild(node);
			}
		}
	}
	
	
	public void remove(int questid){
		// Removes at most the first quest with a matching id.
		for(byte i = 0; i < questCount; i++){
			MyQuestInfo info = (MyQuestInfo)quests.elementAt(i);
			if(info.questID == questid){
				removeQuest(info);
				break;
			}
		}
	}
	
	
	public MyQuestInfo getQuest(int questid){
		for(byte i = 0; i < questCount; i++){
			MyQuestInfo info = (MyQuestInfo)quests.elementAt(i);
			if(info.questID == questid){
				return info;
			}
		}
		return null;
	}
	
	public void addQuest(MyQuestInfo info){
		quests.addElement(info);
		questCount++;
	}
	
	public void removeQuest(MyQuestInfo info){
		quests.remove(info);
		questCount--;
	}

	public void removeAll(){
		 quests.removeAllElements();
		 questCount = 0;
	}
}
