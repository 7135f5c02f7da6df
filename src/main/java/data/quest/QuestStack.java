/*
 * Holds the player's quest list as an array of MyQuestKind read from a Packet, and publishes the
 * last constructed instance through a static accessor. Lookups scan the kinds by id, and removal
 * asks every kind to drop the quest. putIntoTreeView rebuilds a TreeView from scratch.
 */
package data.quest;

import control.tree.TreeView;

import net.Packet;

public class QuestStack {
	
	
	/**
	 * 我的任务
	 */
	
	
	public byte kinds;	//任务种类//
	public MyQuestKind[] questKinds;
	private static QuestStack instance;
	
	public QuestStack(Packet in){
		
		kinds = in.decodeByte();
		
		questKinds = new MyQuestKind[kinds];
		for(int i = 0; i < kinds; i++){
			questKinds[i] = new MyQuestKind(in);
		}
		
		// getInstance returns null until the first stack is read, and each new read replaces the
		// stored instance.
		instance = this;
	}
	
	
	public static QuestStack getInstance(){
		return instance;
	}
	
	
	public MyQuestKind getKind(int kindid){
		for(int i = 0; i < kinds; i++){
			if(questKinds[i].kindID == kindid){
				return questKinds[i];
			}
		}
		return null;
	}
	
	
	public MyQuestInfo getQuest(int kindid, int questid){
		
		return getKind(kindid).getQuest(questid);
	}
	
	//删除一个任务//
	public void remove(int questid){
		for(int i = 0; i < kinds; i++){
			MyQuestKind kind = questKinds[i];
			kind.remove(questid);
		}
	}
	
	
	//放到树视图里//
	public void putIntoTreeView(TreeView tv){
		
		tv.clean();			//先清空树//
		
		for(int i = 0; i < kinds; i++){
			// Kinds are added in the order they were read, whatever their kind ids.
			questKinds[i].putIntoTreeView(tv);
		}
		
		tv.updateLineCount();		//放完新加进的节点后更新行数//
	}
}
