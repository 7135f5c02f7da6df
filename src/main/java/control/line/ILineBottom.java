package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws extra content below the list rows.
 */
public interface ILineBottom {
    public void drawLineBottom(Graphics g, int x, int y);
}
