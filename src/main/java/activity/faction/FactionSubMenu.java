/*
 * Shows a two-entry faction NPC menu and opens a FactionNpc screen for the chosen entry.
 */
package activity.faction;

import activity.Activity;

import control.Controls;
import control.menu.MenuBoxNpc;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.FactionHandler;

public class FactionSubMenu extends Activity {
	private MenuBoxNpc menu;
	private FactionHandler handler = ConnPool.getFactionHandler();
	/**
	 * Entry ids passed to MenuBoxNpc; their order fixes the index that menu.keyPressed returns.
	 */
	private byte[] menuItems = { 99, 100 };

	@Override
	public void init() {
		menu = new MenuBoxNpc(menuItems, menuItems.length);
		GameController.getInstance().setMenuBox(menu);
		menu.init(npc);
		menu.setSelect(true);
	}

	@Override
	public void doing() {
	}

	@Override
	public void paint(Graphics g) {
		Controls.getInstance().draw(g);
	}

	@Override
	public void keyPressed(int key) {
		if (key == 22) { // exit
			this.destroy();
		} else {
			int index = menu.keyPressed(key);
			if (index >= 0) {
				// The game is paused for any selection, even one that opens nothing.
				GameController.getInstance().setPause(true);

				// When the key is -1, only the first entry acts; the second entry opens FactionNpc
				// mode 0 only when the key is 0.
				if (handler.changenoticeDutyKey == -1) {
					if (index == 0) {
						this.show(new FactionNpc((byte) 2));
					}
				} else {
					if (index == 0) {
						this.show(new FactionNpc((byte) 2));
					} else if (index == 1 && handler.changenoticeDutyKey == 0) {
						this.show(new FactionNpc((byte) 0));
					}
				}
			}
		}
	}
}
