/*
 * Shows an NPC's message as a scrolling text box over an NpcBackground, with an optional caption
 * and quest flag icon. The constructor wraps the message to the background's draw width and sets
 * up BaseLine paging, where caption lines take rows away from the message. keyPressed pages
 * through the text and then returns result 0. draw paints only the rows starting at lineOff.
 */
package control.npcquest;

import common.Consts;

import control.KeyResult;
import control.line.BaseLine;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import module.NpcBackground;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class NpcMessageBox extends BaseLine {
	private NpcBackground npcback;
	private MultiText mtMessage, mtCaption;
	/**
	 * Picks the quest flag frame in draw: 1 uses frame 2 and 2 uses frame 0. Both values also
	 * indent each message row and shade it; any other value draws plain rows.
	 */
	private byte sign;

	public NpcMessageBox(NpcShow npcShow, String caption,
			String message, byte sign) {
		// Rows are at least 21 pixels tall, so a 16-pixel font still gets 21-pixel rows.
		int lh = Util.fontHeight;
		if (lh < 21)
			lh = 21;
		int linemax = 5;
		npcback = new NpcBackground(npcShow, caption, lh, linemax);
		mtMessage = MultiText.parse(message, Util.MyFont, npcback
				.getDrawRect().w);
		if (caption != null) {
			mtCaption = MultiText.parse(caption, Util.MyFont, Consts.SCREEN_W
					- 55);
		}
		// Visible message rows are five minus the caption's wrapped lines, so a two-line caption
		// leaves three rows.
		int captionLineCount = ((caption == null) ? 0 : mtCaption.getLineCount());
		initLine(mtMessage.getLineCount(), 0, 0, lh, linemax
				- captionLineCount, false, true, false);
		this.sign = sign;
	}

	public NpcMessageBox(NpcShow npcShow, String message) {
		this(npcShow, null, message,(byte)0);
	}

	/*
	 * 还有未显示的行时,确认键向下滚动,否则关闭
	 * 
	 * @see control.line.BaseLine#keyPressed(int)
	 */
	public KeyResult keyPressed(int key) {
		if (key == 21 || key == 5) {
			if (lineCount > 0 && lineOff + lineMax < lineCount) {
				return super.keyPressed(1);
			}
			return new KeyResult(0);
		}else{
			return super.keyPressed(key);	
		}
	}

	public void draw(Graphics g) {
		npcback.draw(g);
		if (sign == 1) {
			NpcShow.getAnimiQuestFlag().drawModule(g, npcback.getDrawRect().x,
					npcback.getDrawRect().y + 2,2);
		}
		if (sign ==2){
			NpcShow.getAnimiQuestFlag().drawModule(g, npcback.getDrawRect().x,
					npcback.getDrawRect().y + 2, 0);
		}
		if (lineCount > 0) {
				for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
					
					if (sign==1 || sign ==2) {
						int lx = npcback.getDrawRect().x + 13;
						int ly = npcback.getDrawRect().y
								+ (i - lineOff) * lineHeight;
						HighGraphics.fillRect(g, lx - 2, ly, 174, lineHeight, 0x47584E);
						HighGraphics.clipScreen(g);
						mtMessage.drawLine(g, i, lx, ly + 2, 0xFFFFFF);
					}else{
						int lx = npcback.getDrawRect().x;
						int ly = npcback.getDrawRect().y
								+ (i - lineOff) * lineHeight;
						HighGraphics.clipScreen(g);
						mtMessage.drawLine(g, i, lx, ly, 0xFFFFFF);
					}
				}		
		}
		if (lineOff > 0)
			npcback.drawArrowsUp(g);
		if (lineOff + lineMax < lineCount)
			npcback.drawArrowsDown(g);
	}
}
