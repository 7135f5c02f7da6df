/*
 * Animates a singleton queue of picked-up item names that rise one pixel per doing() call, from
 * START_Y until they pass END_Y. The head item starts at once. Each later item starts only after
 * the one before it has risen more than a line height, so the names rise one behind another.
 * itemNum counts the queued items and gates both doing() and draw().
 */
package game.message;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import tool.ArrayList;

public class PickUpList {
	private static PickUpList instance;

	public static final PickUpList getIns() {
		if (instance == null) {
			instance = new PickUpList();
		}
		return instance;
	}

	private ArrayList list = new ArrayList(3, 1);
	private byte itemNum;

	public void clean() {
		itemNum = 0;
		list.removeAllElements();
	}

	public final void doing() {
		if (itemNum > 0) {
			PickUpShowItem item = (PickUpShowItem) list.elementAt(0);
			if (item.isStart() == false) {
				item.setStart();
			} else {
				if (item.changeY()) {
					list.removeElementAt(0);
					itemNum--;
				}
			}
			for (int i = 1; i < list.size(); i++) {
				PickUpShowItem temp1 = (PickUpShowItem) list.elementAt(i);
				if (temp1.isStart() == false) {
					PickUpShowItem temp2 = (PickUpShowItem) list
							.elementAt(i - 1);
					// An item that has not started waits for its predecessor's check(), which
					// keeps a line-height gap between the rising names.
					if (temp2.check()) {
						temp1.setStart();
					}
				} else {
					if (temp1.changeY()) {
						list.removeElementAt(0);
						itemNum--;
						i--;
					}
				}
			}
		}
	}

	public void addItem(PickUpShowItem item) {
		list.addElement(item);
		itemNum++;
	}

	public final void draw(Graphics g) {
		if (itemNum > 0) {
			// Since END_Y is 65 minus a line height, the clip runs from y 65 to 110 plus one line
			// height. A name is cut off as it rises past 65.
			g.setClip(0, 65, Consts.SCREEN_W,
					(110 - PickUpShowItem.END_Y));
			int size = list.size();
			for (int i = 0; i < size; i++) {
				PickUpShowItem temp = (PickUpShowItem) list.elementAt(i);
				if (temp.isStart()) {
					temp.draw(g);
				}
			}
		}
	}
}
