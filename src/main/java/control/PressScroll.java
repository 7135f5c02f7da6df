/*
 * Shows one line of text scrolling sideways on a dark strip one font line high, near the bottom of
 * the game area unless a y is given. init must set the text before anything appears, and the text
 * sits 5 pixels in from each side.
 */
package control;

import common.Consts;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

import tool.HighGraphics;
import tool.Util;

public class PressScroll extends Control {
	private ScrollText pressScroll;
	private Rectangle rect;

	public PressScroll() {
		pressScroll = new ScrollText();
		int th = Util.fontHeight;
		rect = new Rectangle(7, Consts.RECT_GAME.h - 20 - th / 2,
				Consts.RECT_GAME.w - 14, th);
	}

	public PressScroll(int y) {
		this();
		rect.y = y;
	}

	public void init(String str) {
		pressScroll.scrollHInit(str, rect.x + 5, rect.y, rect.w - 10, rect.h);
	}

	public void draw(Graphics g) {
		HighGraphics.fillRect(g, rect.x, rect.y, rect.w, rect.h, 0x191D19);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xffffff);
		pressScroll.drawScroll(g);
	}

	public byte getType() {
		return Control.TYPE_TIP;
	}

	public KeyResult keyPressed(int key) {
		return null;
	}
}
