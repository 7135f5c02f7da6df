/*
 * Keeps a singleton list of chat messages that scroll upward through a two-line box above the
 * screen bottom. add() places each new item below the previous one. doing() moves every item up by
 * VY per frame, or twice that when the frame interval exceeds 90; it holds a lone item at the top
 * for WAIT frames and drops items once they have scrolled fully past. draw() paints the items
 * clipped to the box. rollY is each item's offset from the box top, and items stay in
 * top-to-bottom order.
 */
package game.message;

import com.morefuntek.MainController;

import common.Consts;

import data.Message;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.ArrayList;
import tool.MultiText;
import tool.Util;

/**
 * 游戏底部信息，世界信息_公、私、队、军
 * 
 */
public class BottomMessage {
	private static BottomMessage instance;

	public static final BottomMessage getInstance() {
		if (instance == null) {
			instance = new BottomMessage();
		}
		return instance;
	}

	private ArrayList items = new ArrayList(5, 3);
	private int lineHeight = Util.fontHeight;
	private int w = Consts.SCREEN_W - 9;
	private int h = lineHeight * 2;
	private int x = 5;
	/**
	 * The visible box is two lines tall and ends 38 pixels above the screen bottom.
	 */
	private int y = Consts.SCREEN_H - 38 - h;

	private static final int VY = 1;

	private BottomMessage() {
	}

	public void clean() {
		items.removeAllElements();
	}

	public void remove(byte channel) {
		for (int i = 0; i < items.size(); i++) {
			BottomItem bi = get(i);
			if (bi.msg.getChannelID() == channel) {
				removeByIndex(i);
				// Steps back because the removal shifts the next item into index i.
				i--;
			}
		}
	}

	private void removeByIndex(int index) {
		int ny;
		// The remaining items are re-packed from where the removed one sat, or from 0 if it was
		// first. Each is placed 2 pixels below the one before it.
		if (index == 0) {
			ny = 0;
		} else {
			ny = get(index).rollY;
		}
		items.removeElementAt(index);
		for (int i = index; i < items.size(); i++) {
			BottomItem bi = get(i);
			bi.rollY = ny;
			ny += bi.getHeight() + 2;
		}
	}

	public void add(Message m) {
		BottomItem ri = new BottomItem();
		ri.wait = BottomItem.WAIT;
		ri.msg = m;
		if (items.size() > 0) {
			BottomItem lastri = get(items.size() - 1);
			int lastry = lastri.rollY + lastri.getHeight() + 2;
			// A new item starts just below the last one with a 2-pixel gap, but never above the
			// box's bottom edge h, so it always scrolls in from out of view. For example, with h =
			// 24 and a last item at rollY 5 with height 12, the new item starts at 24, not 19.
			ri.rollY = lastry > h ? lastry : h;
		} else {
			ri.rollY = h;
		}
		items.addElement(ri);
	}

	private BottomItem get(int index) {
		return (BottomItem) items.elementAt(index);
	}

	public void doing() {
		BottomItem ri;
		int i = 0;
		for (; i < items.size(); i++) {
			ri = get(i);
			if (ri.rollY >= 0 && ri.rollY - VY < 0 && items.size() == 1
					&& ri.wait > 0) {
				// 第一条信息不能滚出屏幕，必须要等待BottomItem.WAIT个周期，才删除
				ri.rollY = 0;
				ri.wait--;
				break;
			}
			ri.rollY -= VY;
			if (MainController.intervalTime > 90) {
				// 如果运行效率低，二倍速放
				ri.rollY -= VY;
			}
			// An item is removed once its bottom edge, rollY + height, is above the box top.
			if (ri.rollY < 0 && ri.getHeight() + ri.rollY < 0) {
				items.removeElementAt(i);
			}
		}
		if (items.size() > 10) {
			// 信息个数大于10条，释放最上面一条信息，整体平移
			items.removeElementAt(0);
			// All remaining items are shifted up by the new first item's offset, so that item
			// lands at the box top.
			int dy = get(0).rollY;
			for (i = items.size() - 1; i >= 0; i--) {
				get(i).rollY -= dy;
			}
		}
	}

	public void draw(Graphics g) {
		if (items.size() > 0) {
			ImagesUtil.drawShadowFrame(g, 0, y - 4, Consts.SCREEN_W, h + 8);
			g.setClip(x, y, w, h);
			for (int i = 0; i < items.size(); i++) {
				BottomItem ri = get(i);
				int ty = ri.rollY;
				MultiText mt = ri.msg.getInfo();
				int color = ri.msg.getColor();
				mt.draw(g, x, y + ty, 0, mt.getLineCount(), lineHeight, color);
				ty += ri.getHeight();
				// Drawing stops after the first item whose bottom lies past h, since the items
				// after it sit lower still.
				if (ty > h) {
					break;
				}
			}
		}
	}

	//组队聊天独有
	public void drawTeam(Graphics g) {

		if (items.size() > 0) {
			int team = 0;
			for (int i = 0; i < items.size(); i++) {
				BottomItem ri = get(i);
				// Channel 4 items are the only ones this method draws. The frame and clip are set
				// only if at least one such item exists, and both sit 38 pixels lower than in
				// draw().
				if (ri.msg.getChannelID() == 4) {
					team++;
					break;
				}

			}

			if (team > 0) {
				ImagesUtil.drawShadowFrame(g, 0, y - 4 + 38, Consts.SCREEN_W,
						h + 8);
				g.setClip(x, y + 38, w, h);
			}
			for (int i = 0; i < items.size(); i++) {
				BottomItem ri = get(i);
				if (ri.msg.getChannelID() == 4) {
					int ty = ri.rollY;
					MultiText mt = ri.msg.getInfo();
					int color = ri.msg.getColor();
					mt.draw(g, x, y + ty + 38, 0, mt.getLineCount(), lineHeight,
							color);
					ty += ri.getHeight();
					if (ty > h) {
						break;
					}
				}
			}
		}
	}

	public int getW() {
		return w;
	}

	private class BottomItem {
		public static final int WAIT = 15;
		public Message msg;
		public int rollY, wait;

		public int getHeight() {
			return msg.getInfo().getLineCount() * lineHeight;
		}
	}
}
