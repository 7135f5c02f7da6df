package control.line;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a tip beside the selected row.
 */
public interface ILineTip {

    public void drawLineTip(Graphics g, int x, int y);
}
