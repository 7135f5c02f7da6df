/*
 * Asks the player to confirm turning the team into a group. When the confirm box returns button 0,
 * it sends reqToGroup and sets wait. doing polls toGroupEnable and then replaces the query with a
 * tip showing toGroupDesc, and draw shows the waiting indicator until that happens.
 */
package module;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.TeamHandler;

import resource.UIUtil;

public class ConvertToGroup extends Module{

	private TeamHandler handler = ConnPool.getTeamHandler();
	private MessageBox mb = new MessageBox();
	private boolean wait;
	private boolean query;

	public ConvertToGroup(){
		mb.initQuery("确认要转为团队？");
		query = true;
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if(query) {
			kr = mb.keyPressed(key);
			if(kr.button != 0) {
				return kr;
			} else {
				query = false;
				// Cleared before the request so that only the new reply sets the flag again.
				handler.toGroupEnable = false;
				handler.reqToGroup();
				wait = true;
			}
		} else if(!wait) {
			kr = mb.keyPressed(key);
			return kr;
		}
		return new KeyResult(2);
	}

	public void doing() {
		if(wait && handler.toGroupEnable) {
			wait = false;
			handler.toGroupEnable = false;
			mb.initTip(handler.toGroupDesc);
		}
	}

	public void draw(Graphics g) {
		if(wait) {
			UIUtil.drawNetWaiting(g);
		} else {
			mb.draw(g);
		}
	}

}
