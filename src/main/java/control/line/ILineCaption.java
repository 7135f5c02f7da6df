package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the header row above the list rows.
 */
public interface ILineCaption {

    public void drawLineCaption(Graphics g, int x, int y);
}
