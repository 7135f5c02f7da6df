/*
 * Joins or leaves a faction war through AthlHandler, with the inherited bigflag chosen at
 * construction. Joining sends the request at once using the npc position. Leaving first asks for
 * confirmation (state 104). doing() polls the handler's enable flags and shows the reply as a tip
 * (state 103), whose back button closes the screen. A network spinner is drawn while the state is
 * 106.
 */
package activity.faction;

import activity.Activity;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.AthlHandler;

import resource.UIUtil;

public class FactionOfficer extends Activity {

	private AthlHandler handler;

	/** 加入公会 **/
	public static final byte BIGFLAG_JOIN = 0;
	/** 退出公会 **/
	public static final byte BIGFLAG_EXIT = 1;

	public FactionOfficer(byte bigflag) {
		this.bigflag = bigflag;
		handler = ConnPool.getAthlHandler();
	}

	public void init() {
		if (bigflag == BIGFLAG_JOIN) {
			// 加入公会
			handler.joinFactionEnable = false;
			handler.reqJoinFaction(npc.getX(), npc.getY());
			flag = 106;
		}
		else if (bigflag == BIGFLAG_EXIT) {
			// 退出公会
			MessageBox.getQuery().initQuery("退出公会领地战将清除你背包中与献祭过的所有无辜者之血，你确定要退出公会战？");
			flag = 104;
		}
	}

	public void keyPressed(int key) {
		if (flag == 103) {
			if (MessageBox.getTip().keyPressed(key).button == 1) {
				destroy();
			}
		}
		else if (flag == 104) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				handler.exitFactionEnable = false;
				handler.reqExitFaction(npc.getX(), npc.getY());
				flag = 106;
			}
			else if (kr.button == 1) {
				destroy();
			}
		}
	}

	public void doing() {
		// Whichever reply flag is set is cleared and its description is shown as a tip.
		if (handler.joinFactionEnable) {
			handler.joinFactionEnable = false;
			MessageBox.getTip().initTip(handler.joinFactionDesc);
			flag = 103;
		}
		else if (handler.exitFactionEnable) {
			handler.exitFactionEnable = false;
			MessageBox.getTip().initTip(handler.exitFactionDesc);
			flag = 103;
		}
	}

	public void paint(Graphics g) {
		if (flag == 106) {
			UIUtil.drawNetWaiting(g);
		}
		else if (flag == 103) {
			MessageBox.getTip().draw(g);
		}
		else if (flag == 104) {
			MessageBox.getQuery().draw(g);
		}
	}

}
