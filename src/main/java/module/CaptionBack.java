/*
 * Draws a full-screen framed panel in layers: shadow, background, an optional stretched inner box,
 * a border, and a title strip. The title is drawn last, from one or two clip images and/or a
 * caption string. x, y, w and h give the border rectangle, with margins of 9 and 32.
 */
package module;

import common.Consts;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.HighGraphics;

/**
 * 模板块
 */
public class CaptionBack {
	/**
	 * 标题
	 */
	private String caption;
	/**
	 * 标题图片
	 */
	private ClipImage clipImage1, clipImage2;

	public int x, y, w, h;

	public CaptionBack() {
		x = 9;
		y = 32;
		// The width and height keep equal margins on both sides; on a 240-wide screen w = 222.
		w = Consts.SCREEN_W - x * 2;
		h = Consts.SCREEN_H - y * 2;
	}

	public void setCaption(ClipImage ci1, ClipImage ci2) {
		clipImage1 = ci1;
		clipImage2 = ci2;
	}

	public void setCaption(ClipImage ci) {
		clipImage1 = ci;
		clipImage2 = null;
	}

	public void draw(Graphics g) {
		draw(g, true);
	}

	public void draw(Graphics g, boolean drawcorner) {
		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H,
				0x604c6b, 0xbf);// 阴影
		//背景
		UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W,
				Consts.SCREEN_H);
		// The inner box sits 7 in from the left and 9 down inside the border rectangle.
		if (drawcorner)
			UIUtil.drawBox(g, 3, x + 7, y + 9, w - 14, h - 16);// 中间拉伸
		//边框
		UIUtil.drawBoxFrame(g, x, y, w, h);
		UIUtil.drawSmallBox(g, 8, 6, Consts.SCREEN_W - 16, 36, 0x32213d, 0xff);//内框
		//标题
		if (this.clipImage1 != null) {
			// With two images, the first is right-aligned and the second left-aligned at screen
			// centre, so they meet in the middle.
			if (this.clipImage2 == null) {
				clipImage1.draw(g, Consts.SCREEN_W >> 1, 24,
						Graphics.VCENTER | Graphics.HCENTER);
			} else {
				clipImage1.draw(g, Consts.SCREEN_W >> 1, 24,
						Graphics.VCENTER | Graphics.RIGHT);
				clipImage2.draw(g, Consts.SCREEN_W >> 1, 24,
						Graphics.VCENTER | Graphics.LEFT);
			}
		}
		// The caption is set apart from the images, so both can appear in the title strip.
		if (caption != null)
			HighGraphics.drawString(g, caption, Consts.SCREEN_W >> 1, 16,
					Graphics.TOP | Graphics.HCENTER, 0xffffff);
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
