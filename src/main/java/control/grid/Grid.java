/*
 * Scrollable grid of count cells, shown through a window of rowCount × colCount cells that starts
 * at index off, with a cursor at selectedID. Keys move the cursor and checkOff scrolls the window
 * one row at a time to keep it visible. Drawing goes through an IGridDraw: backgrounds for the
 * window, contents for existing cells, then the cursor overlay. init must set colCount and
 * rowCount before any key, draw or position call, since they divide by colCount.
 */
package control.grid;

import control.Control;
import control.KeyResult;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

public class Grid extends Control {
	protected IGridDraw gridDraw;

	protected int x;

	protected int y;

	protected int cellW, cellH;
	/**
	 * Caps how many cells from off get a background or contents; the seven-argument init sets it
	 * to one full window.
	 */
	private int maxCount;

	protected int rowCount;

	protected int colCount;

	protected int count;
	/**
	 * Index of the first visible cell; checkOff moves it only in steps of colCount.
	 */
	protected int off;

	protected int selectedID;
	
	
	public int getOff() {
		return off;
	}

	public void setOff(int off) {
		this.off = off;
	}

	public void init(int x, int y, int cellW, int cellH, int rowCount,
			int colCount, int count, int maxCount) {
		this.x = x;
		this.y = y;
		this.cellW = cellW;
		this.cellH = cellH;
		this.rowCount = rowCount;
		this.colCount = colCount;
		this.count = count;
		this.maxCount = maxCount;
		off = 0;
		selectedID = 0;
	}

	public void init(int x, int y, int cellW, int cellH, int rowCount,
			int colCount, int count) {
		init(x, y, cellW, cellH, rowCount, colCount, count, rowCount * colCount);
	}

	public int getSelectedLine() {
		return selectedID / colCount;
	}

	public KeyResult keyPressed(int key) {
		// Keys 21 and 5 confirm with button 0 and value 97, but only when cells exist. Key 22
		// returns button 1. Movement keys and all other keys return button 2.
		if (key == 21 || key == 5) {
			if (count > 0) {
				return new KeyResult(0,97);
			}
		} else if (key == 22) {
			return new KeyResult(1);
		} else if (key == 3) {
			if (selectedID - colCount >= 0) {
				selectedID -= colCount;
			}
		} else if (key == 1) {
			// Down moves only if the cursor row is before row count / colCount and then clamps to
			// the last cell. For example, with count 10 and 4 columns, cursor 7 goes to 11 and is
			// clamped to 9.
			if (selectedID / colCount < count / colCount) {
				selectedID += colCount;
				if (selectedID > count - 1) {
					selectedID = count - 1;
				}
			}
		} else if (key == 0) {
			if (selectedID > 0) {
				selectedID--;
			}
		} else if (key == 2) {
			if (selectedID +1 < count) {
				selectedID++;
			}
		}
		checkOff();
		return new KeyResult(2);
	}

	/**
	 * The index argument is not used: the last cell is removed, and the cursor is pulled back if
	 * it falls past the end. For example, count 5 with cursor 4 becomes count 4 with cursor 3;
	 * emptying the grid leaves the cursor at -1.
	 */
	public void delete(int index) {
		if (count > 0) {
			count--;
			if (selectedID >= count) {
				selectedID--;
				checkOff();
			}
		}
	}

	/**
	 * Count changes by at most one per call, whatever the difference. Growing from an emptied grid
	 * resets a cursor of -1 to 0.
	 */
	public void resize(int count) {
		if (count < this.count) {
			delete(selectedID);
		} else if (count > this.count) {
			this.count++;
			if (selectedID == -1) {
				selectedID = 0;
			}
		}
	}

	/**
	 * Scrolls by a single row, so after a jump of several rows, such as from setSelectedID, the
	 * cursor may still lie outside the window.
	 */
	private void checkOff() {
		if (count > 0) {
			if (selectedID < off) {
				off -= colCount;
			} else if (selectedID - off >= rowCount * colCount) {
				off += colCount;
			}
		}
	}

	public void draw(Graphics g) {
		int tempindex = off;
		for (int i = 0; i < rowCount; i++) {
			int dy = y + cellH * i;
			for (int j = 0; j < colCount; j++) {
				int dx = x + cellW * j;
				if (tempindex < off + maxCount) {
					gridDraw.drawGridBackground(g, tempindex == selectedID, tempindex, dx, dy);
				}
				tempindex++;
			}
		}
		if (count > 0) {
			for (int i = off, size = off + maxCount; i < size & i < count; i++) {
				int row = (i - off) / colCount;
				int col = (i - off) % colCount;
				int dx = x + cellW * col;
				int dy = y + cellH * row;
				gridDraw.drawGrid(g, i == selectedID, i, dx, dy);
			}
			// Advances BaseItemsGrid's temp once per draw that shows any contents.
			if(gridDraw instanceof BaseItemsGrid){
				BaseItemsGrid itemGrid = (BaseItemsGrid)gridDraw;
				itemGrid.temp++;
			}
		}
		drawGridSelected(g);
	}

	public void drawGridSelected(Graphics g) {
		if (count > 0 && selectedID < count) {
			int row = (selectedID - off) / colCount;
			// The column comes from the absolute index, while the row comes from the offset index.
			int col = (selectedID % colCount);
			int dx = x + cellW * col;
			int dy = y + cellH * row;

			gridDraw.drawGridSelected(g, selectedID, dx, dy);
		}
	}

	public int getSelectedID() {
		return selectedID;
	}
	
	public int getWidth() {
		return colCount*cellW;
	}

	public int getHeight() {
		return rowCount*cellH;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Rectangle getRect() {
		Rectangle r = new Rectangle();
		r.x = getX();
		r.y = getY();
		r.w = getWidth();
		r.h = getHeight();
		return r;

	}

	/**
	 * Returns the right edge of the cursor cell, since the column is counted plus one;
	 * getSelectedY likewise gives its bottom edge.
	 */
	public int getSelectedX() {
		int col = selectedID % colCount + 1;
		return x + cellW * col;
	}

	public int getSelectedY() {
		int row = (selectedID - off) / colCount + 1;
		return y + cellH * row;
	}

	public void setGridDraw(IGridDraw gridDraw) {
		this.gridDraw = gridDraw;
	}

	public byte getType() {

		return 3;
	}

	public int getCount() {
		return count;
	}

	/**
	 * True when rows lie above the window; canDrawDown is true when cells lie below it.
	 */
	public boolean canDrawUp() {
		return count > 0 && off > 0;
	}

	public boolean canDrawDown() {
		return count > 0 && off + rowCount * colCount < count;
	}

	public void setSelectedID(int selectedID) {
		this.selectedID = selectedID;
		checkOff();
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColCount() {
		return colCount;
	}

}
