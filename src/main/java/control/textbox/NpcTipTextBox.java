/*
 * Shows a centred tip box titled with an NPC's name, reusing RichTextBox's fields with its own
 * layout. The constructor fills the frame rectangle, the text rectangle and the paging fields
 * directly instead of calling the text-parsing RichTextBox constructor. When the text is short, it
 * shrinks the box to fit. draw paints the shaded screen, the frame, the visible lines, the name
 * strip, the scroll arrows and a back button.
 */
package control.textbox;

import common.Consts;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**NPC提示信息textbox
 */
public class NpcTipTextBox extends RichTextBox{
	public NpcTipTextBox(String text, NpcShow npcShow) {
		this.npcShow = npcShow;
		if (npcShow != null) {
			topHeight = 30;
		}
		bottomHeight = 35;// 底部线高度
		x = 20;
		y = 50;
		w = Consts.SCREEN_W - x * 2;
		h = Consts.SCREEN_H - topHeight - bottomHeight;
		lineHeight = Util.fontHeight;
		rx = 6;
		ry = 15;
		rw = w - rx * 2;
		rh = h - ry * 2;
		lineMax = rh / lineHeight;
		mt=MultiText.parse(text, Util.MyFont, rw);
		lineOff=0;
		lineCount=mt.getLineCount();
		// Short text shrinks and centres the box: 2 lines at 16 pixels give rh 32 and h 62.
		if(lineCount<lineMax){
			lineMax=lineCount;
			rh=lineHeight *lineMax;
			h=rh+ry*2;
			y=(Consts.SCREEN_H-topHeight-h)>>1;
		}
	}
    public void draw(Graphics g){
		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W,
				Consts.SCREEN_H, 0x604C6B, 191);
		UIUtil.drawShadowFrame(g, x, y, w, h, 0x232D28, 255);
		UIUtil.drawBoxFrame(g,x,y,w,h);
				

		mt.draw(g, x+rx, y+ry, lineOff,
				lineMax, lineHeight, 0xFFFFFF);

		UIUtil.drawSmallBox(g, x-7, y - topHeight+7, w+14,
				topHeight, 0x32213D, 255);
		ImagesUtil.animiBox.drawModule(g, x + 4,
				y - topHeight+4,29);
		String name = npcShow.getName();
		HighGraphics.drawString(g, name, Consts.SCREEN_W / 2, y - topHeight
				+ 7 + (topHeight - lineHeight) / 2, 17, 0x96D300);


		if (lineOff > 0) {
			ImagesUtil.drawArrow(g,0,x+w/2,y+ry-12);
		}

		// The down arrow appears only when more than one line lies below the window.
		if (mt.getLineCount() > lineMax + lineOff+1) {
			ImagesUtil.drawArrow(g,1,x+w/2,y+ry+rh+2);
		}
                ImagesUtil.drawButtonBack(g, x + w - 3, y + h- 3);
	}
}
