/*
 * Adapts an NpcShow to Role, delegating logic, body and shadow at the screen position; setNpcShow
 * must come first.
 */
package game.role;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

public class NpcRole extends Role {
	private NpcShow npcShow;

	public void setNpcShow(NpcShow npcShow) {
		this.npcShow = npcShow;
	}

	public void doing() {
		npcShow.doing();
	}

	public void draw(Graphics g) {
		npcShow.draw(g, screenX, screenY);
	}
	
	public void drawShadow(Graphics g) {
		npcShow.drawShadow(g, screenX, screenY);
	}
	
	public void drawUpper(Graphics g) {
	}
}
