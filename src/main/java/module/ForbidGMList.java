/*
 * Lists GM names in a scrolling grid, using the name, online-flag and profession arrays the chat
 * handler holds when the panel is built. The grid calls drawGrid for each visible cell: online
 * names take their profession colour and offline names are grey. Key 22 closes the panel, and keys
 * 1 and 3 scroll by one row.
 */
package module;

import control.KeyResult;
import control.grid.Grid;
import control.grid.IGridDraw;

import data.Ability;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

/**
 * 禁言GM管理员列表面板。
 */
public class ForbidGMList extends Module implements IGridDraw {

	/**
	 * Read once at construction; drawGrid indexes all three arrays with the same grid index, so
	 * online and profession must be at least as long as list.
	 */
	private String list[] = ConnPool.getChatHandler().GMList;
	private byte online[] = ConnPool.getChatHandler().GMOnline;
	private byte profession[] = ConnPool.getChatHandler().GMPro;
	private Grid grid;
	
	public ForbidGMList(){
		grid = new Grid();
		grid.init(10, 45, 100,Util.fontHeight, 4, 2, list.length);
		grid.setGridDraw(this);
	}
	@Override
	public void doing() {

	}

	@Override
	public void draw(Graphics g) {
		// The frame reaches beyond the grid to leave room for the scroll arrows above and below
		// it.
		UIUtil.drawSmallBox(g, grid.getX()-6, grid.getY()-18, grid.getWidth()+6, grid.getHeight()+34, 0);
		grid.draw(g);
		if (grid.canDrawUp()) {
			ImagesUtil.drawArrow(g, 0, grid.getX() + grid.getWidth() / 2, grid.getY() - 8);
		}
		if (grid.canDrawDown()) {
			ImagesUtil.drawArrow(g, 1, grid.getX() + grid.getWidth() / 2, grid.getY() + grid.getHeight() + 2);
		}
	}

	@Override
	public void drawGrid(Graphics g, boolean hasFocus, int index, int x, int y) {
		// Guards the array reads when the list is empty.
		if(list.length!=0){
			int color = 0 ;
			if(online[index]==1){
				color = Ability.getProfColor(profession[index]);
			}else{
				color = 0x6B6868;
			}
			g.setColor(color);
			g.drawString(list[index], x, y, 20);
		}
	}
	
	@Override
	public void drawGridBackground(Graphics g, boolean hasFocus, int index, int x, int y){ }
	
	@Override
	public void drawGridSelected(Graphics g, int index, int x, int y){ }
	
	@Override
	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if (key == 22) {
			kr = new KeyResult(1); // 关闭了
		} else {
			// Scrolling applies only when there are more names than one page. It moves one row at
			// a time and stops at the last page. With 11 names over 2 columns, tRow is 6, so
			// the offset tops out at row 2.
			if (grid.getCount() > grid.getColCount() * grid.getRowCount()) {
				int off = grid.getOff();
				int tRow = (grid.getCount() + grid.getColCount() - 1) / grid.getColCount();
				int cRow = off / grid.getColCount();
				// The down key (1) stops once the last row is on screen; the up key (3) stops at
				// row 0.
				if (key == 1) {
					if (cRow < tRow - grid.getRowCount()) {
						off += grid.getColCount();
						grid.setOff(off);
					}
				} else if (key == 3) {
					if (cRow > 0) {
						off -= grid.getColCount();
						grid.setOff(off);
					}
				}
			}
			kr = new KeyResult(2);
		}
		return kr;
	}
	
}
