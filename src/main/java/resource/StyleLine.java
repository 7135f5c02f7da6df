/*
 * Draws a vertical list box of count equal-height rows, with a border, a highlighted fill behind
 * selectedIndex and divider lines between rows. getColor gives the matching text color for a row.
 * The caller sets the public fields directly before calling draw.
 */
package resource;

import common.Consts;

import javax.microedition.lcdui.Graphics;

public class StyleLine {
	public int x;
	public int y;
	public int itemWidth = 0;
	public int itemHeight = 0;
	public int selectedIndex;
	public int count;

	public void draw(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0);
		g.fillRect(x, y, itemWidth, itemHeight * count);
		g.setColor(0xFFEB72);
		g.drawRect(x, y, itemWidth - 1, itemHeight * count);
		for (int i = 0; i < count; i++) {
			if (selectedIndex == i) {
				g.setColor(0x513A2C);
				g.fillRect(x + 2, y + itemHeight * i + 2, itemWidth - 4, itemHeight - 3);
			}
			if (i < count - 1) {
				g.setColor(0x403A20);
				g.drawLine(x + 1, y + itemHeight * (i + 1), x + itemWidth - 2,
						y + itemHeight * (i + 1));
			}
		}
	}

	public int getColor(int lineIndex) {
		return (selectedIndex == lineIndex) ? 0x96D300 : 0xffffff;
	}
}
