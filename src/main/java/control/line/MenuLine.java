/*
 * A selectable, row-scrolled list at origin (0, 0) with an empty draw, so it only tracks
 * key-driven selection for code that draws the rows itself.
 */
package control.line;

import javax.microedition.lcdui.Graphics;

import tool.Util;

public class MenuLine extends BaseLine {

    public void initLine(int count, byte maxRow) {
        int lh = Util.fontHeight + 8;
        initLine(count, maxRow, lh);
    }

    public void initLine(int count, byte maxRow, int lh) {
        initLine(count, 0, 0, lh, maxRow, true, false, false);
    }

    public void draw(Graphics g) {
    }
}
