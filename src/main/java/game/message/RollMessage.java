/*
 * Scrolls a singleton list of text messages upward through a box 64 pixels tall and six characters
 * wide near the right edge of the screen. add() wraps each string to the box width and places it
 * after the last item. doing() moves every item up one pixel per call and drops it once it has
 * scrolled fully above the box. draw() paints the items in white, clipped to the box.
 */
package game.message;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import tool.ArrayList;
import tool.MultiText;
import tool.Util;

public class RollMessage {
	private static RollMessage instance;

	public static final RollMessage getInstance() {
		if (instance == null) {
			instance = new RollMessage((byte)0);
		}
		return instance;
	}

	private ArrayList items;
	private int w, h, x, y;
	private int lineHeight;

	private RollMessage(byte _chunLun) {
		items = new ArrayList(5, 3);
		if (0 == _chunLun) {
			w = Util.fontWidth * 6;
			h = 64;
			x = Consts.SCREEN_W - 2 - w;
			y = 70;
		}
		lineHeight = Util.fontHeight;
	}

	public void clean() {
		items.removeAllElements();
	}

	public void add(String str) {
		RollItem ri = new RollItem();
		ri.mt = MultiText.parse(str, Util.MyFont, w);
		if (items.size() > 0) {
			RollItem lastri = get(items.size() - 1);
			int lastry = lastri.rollY + lastri.getHeight();
			// A new item starts directly after the last one, with no gap, but never earlier than
			// the box bottom h.
			ri.rollY = lastry > h ? lastry : h;
		} else {
			ri.rollY = h;
		}
		items.addElement(ri);
	}

	private RollItem get(int index) {
		return (RollItem) items.elementAt(index);
	}

	public void doing() {
		RollItem ri;
		// The list is walked backwards, so removing item i does not skip the next one.
		for (int i = items.size() - 1; i >= 0; i--) {
			ri = get(i);
			ri.rollY--;
			if (ri.rollY < 0 && ri.getHeight() + ri.rollY < 0) {
				items.removeElementAt(i);
			}
		}
	}

	public void draw(Graphics g) {
		g.setClip(x, y, w, h);
		for (int i = 0; i < items.size(); i++) {
			RollItem ri = get(i);
			int ty = ri.rollY;
			ri.mt.draw(g, x, y + ty, 0, ri.mt
					.getLineCount(), lineHeight, 16777215);
			ty += ri.getHeight();
			if (ty > h) {
				break;
			}
		}
	}

	private class RollItem {
		public MultiText mt;
		public int rollY;

		public int getHeight() {
			return mt.getLineCount() * lineHeight;
		}
	}

}
