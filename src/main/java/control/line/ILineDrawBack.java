package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a row background; selected marks the highlighted row.
 */
public interface ILineDrawBack {

    public void drawLineBack(Graphics g, int x, int y, boolean selected);
}
