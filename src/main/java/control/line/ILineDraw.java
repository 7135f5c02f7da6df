package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one row; index is the absolute row, not the row within the page.
 */
public interface ILineDraw {

    public void drawLine(Graphics g, int index, int x, int y);
}
