/*
 * Draws a framed tip box sized in whole font lines and kept inside the screen, optionally holding
 * a single coloured string.
 */
package control;

import common.Consts;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.HighGraphics;
import tool.Util;

public class SmallTip extends Control {
	private Rectangle rect;

	private int lineHeight = Util.fontHeight;

	private int alpha;
	private String str;
	private int color;

	public SmallTip(int lineCount, int x, int y, int w, int alpha) {
		int h = lineCount * lineHeight;
		int tipX = x;
		int tipY = y;
		// Keeps the right edge 12 pixels inside the screen; a box that would run off the bottom
		// moves above y by its height plus 30 pixels.
		if (tipX + w > Consts.SCREEN_W - 12) {
			tipX = Consts.SCREEN_W - 12 - w;
		}
		if (tipY > Consts.SCREEN_H - h) {
			tipY = tipY - 30 - h;
		}
		rect = new Rectangle(tipX, tipY, w, h);
		this.alpha = alpha;
	}

	public SmallTip(String str, int x, int y, int color, int alpha) {
		this(1, x, y, Util.getStringLength(str, Util.MyFont), alpha);
		this.str = str;
		this.color = color;
	}

	public void draw(Graphics g) {
		// The frame reaches 10 pixels beyond the text on each side and 3 pixels above and below
		// it.
		ImagesUtil.drawSkillFrame(g, rect.x - 10, rect.y - 3, rect.w + 20,
				rect.h + 6, 0, alpha);
		if (str != null) {
			drawLine(g, str, color, 0);
		}
	}

	/**
	 * Draws a string in slot lineIndex, that many lineHeight steps below the top.
	 */
	public void drawLine(Graphics g, String line, int color, int lineIndex) {
		HighGraphics.drawString(g, line, rect.x, rect.y + lineHeight * lineIndex,
				Graphics.LEFT | Graphics.TOP, color);
	}

	public byte getType() {
		return TYPE_TIP;
	}

	public KeyResult keyPressed(int key) {
		return null;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public Rectangle getRect() {
		return rect;
	}
}
