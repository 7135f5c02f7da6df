/*
 * Shows a framed block of wrapped text that can scroll, centred on the screen, with optional OK
 * and Cancel buttons. An init method wraps the text and sizes the window before draw and
 * keyPressed are used. keyPressed scrolls the window of visible lines or turns a button key into a
 * KeyResult. getTip and getQuery hand out two shared instances, each keeping its own state.
 */
package control;

import common.Consts;
import common.Keys;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.MultiText;
import tool.Util;

/**
 * 消息框
 */
public class MessageBox extends Control {
	public static final byte SIZE_SMALL = 0;
	public static final byte SIZE_LARGE = 1;
	/**
	 * Only BTN_NULL_CANCEL and BTN_OK_CANCEL draw buttons or react to button keys; the other
	 * layouts answer every key with NONE.
	 */
	public static final byte BTN_NULL_CANCEL = 0;
	public static final byte BTN_OK_CANCEL = 1;
	public static final byte BTN_CANCEL_OK = 2;
	public static final byte BTN_NULL_NULL = 3;
	private static MessageBox query;
	private static MessageBox tip;

	public MessageBox() {
		focus = true;
	}

	public static MessageBox getTip() {
		if (tip == null) {
			tip = new MessageBox();
		}
		return tip;
	}

	public static MessageBox getQuery() {
		if (query == null) {
			query = new MessageBox();
		}
		return query;
	}

	private MultiText tipLines;

	private static int tipOffX;

	private int tipWidth;

	private int tipOffY;

	/**
	 * Index of the first visible line; keyPressed only raises it while lines remain hidden below
	 * the window.
	 */
	private int lineOff;

	private int lineHeight;

	private int lineMax;

	private int tipButton;

	private int tipColor;

	/**
	 * A separate arrow animator, so its pulse phase is independent of the shared AnimiArrow
	 * instance.
	 */
	private AnimiArrow animiArrow = new AnimiArrow();

	public void init(String str, byte button, int color, byte size) {
		lineOff = 0;
		tipOffX = 40;
		tipWidth = Consts.SCREEN_W - tipOffX * 2;
		lineOff = 0;
		tipLines = MultiText.parse(str, Util.MyFont, tipWidth);
		lineHeight = Util.fontHeight + 2;
		// With lineHeight 16, 192/16 allows 12 lines, and SIZE_SMALL caps that at 4; a shorter
		// text shrinks the window to its own line count, but never below 3.
		lineMax = 192 / lineHeight;
		if (size == SIZE_SMALL && lineMax > 4)
			lineMax = 4;
		if (tipLines.getLineCount() < lineMax) {
			lineMax = tipLines.getLineCount();
			if (lineMax < 3)
				lineMax = 3;
		}
		// Centres the window vertically, then raises it by 8 pixels.
		tipOffY = (Consts.SCREEN_H - lineMax * lineHeight) / 2 - 8;
		tipButton = button;
		tipColor = color;
	}

	public void initAdv(String str) {
		init(str, BTN_NULL_NULL, 0xffffff, SIZE_LARGE);
	}

	public void initTip(String str) {
		init(str, BTN_NULL_CANCEL, 0xffffff, SIZE_LARGE);
	}

	public void initTip(String str, byte size) {
		init(str, BTN_NULL_CANCEL, 0xffffff, size);
	}

	public void initQuery(String str) {
		init(str, BTN_OK_CANCEL, 0xffffff, SIZE_LARGE);
	}

	public void initQuery(String str, byte size) {
		init(str, BTN_OK_CANCEL, 0xffffff, size);
	}

	/**
	 * offy is the top of the first text line; the frame reaches 14 pixels above it, and the
	 * buttons sit below the last shown line.
	 */
	public void draw(Graphics g, int offy) {
		g.setColor(0x40B5);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int linecount;
		if (tipLines.getLineCount() > lineMax) {
			linecount = lineMax;
		} else {
			linecount = tipLines.getLineCount();
		}
		int h = lineHeight * linecount;
		ImagesUtil.drawSkillFrame(g, tipOffX - 13, offy - 14, tipWidth + 26, h
				+ 33, 0, 204);
		g.setColor(tipColor);
		g.setFont(Util.MyFont);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		for (int i = 0; i < linecount & i < tipLines.getLineCount(); i++) {
			tipLines.drawLine(g, lineOff + i, tipOffX, offy + lineHeight * i,
					tipColor);
		}
		if (lineOff > 0) {
			animiArrow.drawArrowUp(g, tipOffX + tipWidth / 2 - 3, offy - 7);
		}
		// Arrows appear only while lines are hidden above or below the window.
		if (lineOff + lineMax < tipLines.getLineCount()) {
			animiArrow.drawArrowDown(g, tipOffX + tipWidth / 2 - 3, lineHeight
					* lineMax + offy + 2);
		}
		if (tipButton == BTN_NULL_CANCEL) {
			ImagesUtil.drawButtonCancel(g, tipOffX + tipWidth + 13 - 5, offy
					+ h + 19 - 6);
		} else if (tipButton == BTN_OK_CANCEL) {
			ImagesUtil.drawButtonOK(g, tipOffX - 13 + 5, offy + h + 19 - 6);
			ImagesUtil.drawButtonCancel(g, tipOffX + tipWidth + 13 - 5, offy
					+ h + 19 - 6);
		}
	}

	public void draw(Graphics g) {
		draw(g, tipOffY);
	}

	public int getTipWidth() {
		return tipWidth;
	}

	public KeyResult keyPressed(int key) {
		if (key == 3) {
			if (lineOff > 0) {
				lineOff--;
			}
		} else if (key == 1) {
			if (lineOff + lineMax < tipLines.getLineCount()) {
				lineOff++;
			}
		} else {
			// Keys 5 and 21 confirm and 22 cancels, with Keys.cleanAll called before any button
			// result is returned; a tip turns each of those keys into CANCEL.
			if (tipButton == BTN_OK_CANCEL) {
				if (key == 5 || key == 21) {
					Keys.cleanAll();
					return new KeyResult(KeyResult.OK);
				} else if (key == 22) {
					Keys.cleanAll();
					return new KeyResult(KeyResult.CANCEL);
				}
			} else if (tipButton == BTN_NULL_CANCEL) {
				if (key == 5 || key == 21) {
					Keys.cleanAll();
					return new KeyResult(KeyResult.CANCEL);
				} else if (key == 22) {
					Keys.cleanAll();
					return new KeyResult(KeyResult.CANCEL);
				}
			}
		}
		return new KeyResult(KeyResult.NONE);
	}

	public byte getType() {
		if (tipButton == BTN_OK_CANCEL) {
			return TYPE_QUERY;
		} else if (tipButton == BTN_NULL_CANCEL) {
			return TYPE_TIP;
		}
		return TYPE_TIP;
	}
}
