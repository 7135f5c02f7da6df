/*
 * Keeps one shared list of IDoing tasks, runs them once per frame in doing and drops each one that
 * reports it is over. Queue-mode tasks run one per frame, the earliest in list order, while all
 * other tasks run every frame.
 */
package game;

import game.world.MirrorPlayerDoing;

import tool.ArrayList;

public class DoingManager {

	private static DoingManager instance;
	
	private ArrayList items;
	
	public static final DoingManager getInstance() {
		if (instance == null) {
			instance = new DoingManager();
		}
		return instance;
	}
	
	public DoingManager() {
		items = new ArrayList(5, 1);
	}
	
	private IDoing get(int index) {
		return (IDoing) items.elementAt(index);
	}
	
	/**执行队列*/
	public void doing() {
		boolean execute = false;
		// After a removal, i and size are stepped back so the next task is not skipped. Queued
		// tasks that did not run this frame are still checked for isDoingOver.
		for (int i = 0, size = items.size(); i < size; i++) {
			IDoing idoing = get(i);
			if (idoing.getExecuteMode() == IDoing.EXECUTE_MODE_QUEUE) {
				// 队列模式下每帧只执行第一个
				if (!execute) {
					execute = true;
					idoing.doing();
				}
			} else {
				idoing.doing();
			}
			if (idoing.isDoingOver()) {
				items.removeElementAt(i);
				i--;
				size--;
			}
		}
	}
	
	public void removeMirrorPlayerDoing(){
		for (int i = items.size() -1; i >= 0; i--) {
			IDoing idoing = get(i);
			if(idoing instanceof MirrorPlayerDoing){
				items.removeElementAt(i);
			}
		}
	}
	/**获取执行方式*/
	public byte getExecuteMode() {
		return IDoing.EXECUTE_MODE_ALL;
	}
	
	public void put(IDoing idoing) {
		items.addElement(idoing);
	}
	
	public void clean() {
		items.removeAllElements();
	}
	
	/**
	 * Walks backwards so removals do not shift entries that have not been visited yet.
	 */
	public void clean(byte range) {
		for (int i = items.size() - 1; i >= 0; i--) {
			IDoing idoing = get(i);
			if (idoing.getRange() == range) {
				items.removeElementAt(i);
			}
		}
	}
}
