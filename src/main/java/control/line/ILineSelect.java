package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the highlight over the selected row.
 */
public interface ILineSelect {

    public void drawLineSelect(Graphics g, int x, int y);
}
