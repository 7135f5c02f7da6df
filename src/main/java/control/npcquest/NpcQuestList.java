/*
 * Lists quest rows over an NPC background that shows one of the NPC's random dialog lines, with a
 * shaded bar behind the selected row. Row content is painted by the BaseLine lineDraw callback, so
 * no rows appear while it is null. Both constructors differ only in the requested row count.
 */
package control.npcquest;

import control.line.BaseLine;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import module.NpcBackground;

import tool.HighGraphics;
import tool.Util;

public class NpcQuestList extends BaseLine {

	private NpcBackground npcback;

	public NpcQuestList(NpcShow npcShow, int lineCount) {
		int lh = Util.fontHeight;
		if (lh < 21)
			lh = 21;
		int linemax = 5;
		String s = (npcShow == null) ? "" : npcShow.getRandomDialog();
		npcback = new NpcBackground(npcShow, s, lh, linemax);
		// The background's own line count replaces the requested one, so paging follows what the
		// background reports rather than the value passed in.
		linemax = npcback.getLineMax();
		initLine(lineCount, 0, 0, lh, linemax, true, false, false);
	}

	public NpcQuestList(NpcShow npcShow, int lineCount, int lineMax) {
		int lh = Util.fontHeight;
		if (lh < 21)
			lh = 21;
		int linemax = lineMax;
		String s = (npcShow == null) ? "" : npcShow.getRandomDialog();
		npcback = new NpcBackground(npcShow, s, lh, linemax);
		linemax = npcback.getLineMax();
		initLine(lineCount, 0, 0, lh, linemax, true, false, false);
	}

	public void draw(Graphics g) {
		npcback.draw(g);

		if (lineCount > 0) {
			for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
				if (lineDraw != null) {
					int lx = npcback.getDrawRect().x;
					int ly = npcback.getDrawRect().y
							+ (i - lineOff) * lineHeight;
					if (i == selectedIndex)
						HighGraphics.fillRect(g, lx, ly,
								187, lineHeight, 0x47584E);
					HighGraphics.clipScreen(g);
					g.setColor(0xFFFFFF);
					lineDraw.drawLine(g, i, lx + 4, ly + 2);
				}
			}
		}
		// Only a down arrow is drawn; being scrolled past the top shows no up arrow.
		if (lineOff + lineMax < lineCount)
			npcback.drawArrowsDown(g);
	}

}
