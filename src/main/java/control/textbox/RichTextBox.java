/*
 * Displays wrapped multi-line text in a framed window under a title strip that shows either a
 * caption or an NPC's name. The protected constructor derives the window and inner text rectangles
 * from the screen size, wraps the text to the inner width and resets paging. draw paints from
 * lineOff. keyPressed scrolls through moveUp and moveDown or returns a result code.
 */
package control.textbox;

import common.Consts;

import control.Control;
import control.KeyResult;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 多行文字显示的透明窗口
 * 
 */
public class RichTextBox extends Control {
	/**
	 * Caption colour; 0 counts as unset, and draw replaces it with 0x96D300.
	 */
	protected int captionCol;

	protected String caption;

	protected NpcShow npcShow;

	/**
	 * Height of the title strip above the window: font height plus 10 with a caption, 30 with only
	 * an NPC, and 0 otherwise.
	 */
	protected int topHeight;

	protected int bottomHeight;

	// 窗体区域
	public int x, y, w, h;

	protected int lineHeight;

	// 绘制文字区域
	public int rx, ry, rw, rh;

	protected int lineMax;// 显示行数

	protected MultiText mt;

	protected int lineOff;// 文字滚动行偏移

	protected int lineCount;// 总行数

	public MultiText getMt() {
		return mt;
	}

	public RichTextBox(String text, String caption) {
		this(text, caption, null);
	}

	public RichTextBox(String text, String caption, int col) {
		this(text, caption, null);
		captionCol = col;
	}

	public RichTextBox(String text, NpcShow npcShow) {
		this(text, null, npcShow);
	}

	public RichTextBox() {
	}

	/**
	 * The window starts right under the title strip and leaves 35 pixels below. lineMax rounds
	 * down, so an rh of 200 with 16-pixel lines shows 12 rows.
	 */
	protected RichTextBox(String text, String caption, NpcShow npcShow) {
		this.caption = caption;
		this.npcShow = npcShow;
		if (caption != null) {
			topHeight = Util.fontHeight + 10;
		} else if (npcShow != null) {
			topHeight = 30;
		}
		bottomHeight = 35;// 底部线高度A
		x = 10;
		y = topHeight;
		w = Consts.SCREEN_W - x * 2;
		h = Consts.SCREEN_H - topHeight - bottomHeight;
		lineHeight = Util.fontHeight;
		rx = 6;
		ry = 15;
		rw = w - rx * 2;
		rh = h - ry * 2;
		lineMax = rh / lineHeight;
		mt = MultiText.parse(text, Util.MyFont, rw);
		mt.initFocus();
		lineOff = 0;
		lineCount = mt.getLineCount();
	}

	private void moveDown() {
		// Scrolling stops once the last line is inside the window, so lineOff stays 0 when all
		// text fits.
		if (lineOff + lineMax < lineCount) {
			lineOff++;
		}
	}

	private void moveUp() {
		if (lineOff > 0) {
			lineOff--;
		}
	}

	public void draw(Graphics g) {

		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x604C6B,
				191);
		UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		UIUtil.drawShadowFrame(g, x, y, w, h, 0x232D28, 255);
		UIUtil.drawBoxFrame(g,x,y,w,h);
		mt.draw(g, x + rx, y + ry, lineOff, lineMax, lineHeight, 0xFFFFFF);

		UIUtil.drawSmallBox(g, x-7, y - topHeight + 7,
				w+14, topHeight, 0x32213D,
				255);
		if (npcShow != null) {
			ImagesUtil.animiBox.drawModule(g, x + 4,
					y - topHeight + 4,29);
		}
		// With no caption the NPC's name is used, so at least one of the two must be set.
		String name = (caption == null) ? npcShow.getName() : caption;
		if (captionCol == 0)
			captionCol = 0x96D300;
		HighGraphics.drawString(g, name, Consts.SCREEN_W / 2,
				7 + (topHeight - lineHeight) / 2, 17, captionCol);

		if (lineOff > 0) {
			ImagesUtil.drawArrow(g,0,x+w/2,y+ry-9);
		}

		if (mt.getLineCount() > lineMax + lineOff) {
			ImagesUtil.drawArrow(g,1,x+w/2,y+ry+rh+2);
		}
	}

	public byte getType() {
		return 9;
	}

	/**
	 * Key 5 returns result 0 only when scrolled to the top and otherwise has no effect. Key 21
	 * returns 0 and 22 returns 1; 3 and 1 scroll, and every other key returns 2.
	 */
	public KeyResult keyPressed(int key) {
		if(key==5){
			if (lineOff == 0) {
				return new KeyResult(0);
			}
			
		}else if(key ==21){
			return new KeyResult(0);
		}else if(key==22){
			return new KeyResult(1);
		}else if(key==3){
			moveUp();
		}else if(key==1){
			moveDown();
		}
		return new KeyResult(2);
	}
}
