/*
 * Callbacks Grid uses to paint its window: backgrounds, then existing cells' contents, then the
 * cursor cell.
 */
package control.grid;

import javax.microedition.lcdui.Graphics;

public interface IGridDraw {
	public void drawGrid(Graphics g, boolean selected, int index, int x, int y);
	
	public void drawGridBackground(Graphics g, boolean selected, int index, int x, int y);

	public void drawGridSelected(Graphics g, int index,int x,int y);

}
