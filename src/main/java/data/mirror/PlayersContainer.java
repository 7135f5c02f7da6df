/*
 * Lazily created shared list of PlayerShow records that can be filled, indexed and emptied.
 */
package data.mirror;

import tool.ArrayList;

/**
 * 玩家数据“容器”
 *
 */
public class PlayersContainer {
	private static PlayersContainer instance;
	
	private ArrayList players = new ArrayList(5,1);
	
	public static PlayersContainer getInstance(){
		if(instance==null){
			instance = new PlayersContainer();
		}
		return instance;
	}
	
	public void clean(){
		this.players.removeAllElements();
	}
	
	public PlayerShow get(int index){
		// The index must be below getCount; the element is cast back to PlayerShow.
		return (PlayerShow)this.players.elementAt(index);
	}
	
	public int getCount(){
		return this.players.size();
	}
	
	public void put(PlayerShow playerShow){
		// Appends without checking for duplicates, so clean is needed before a list is reloaded.
		this.players.addElement(playerShow);
	}
}
