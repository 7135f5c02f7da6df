/*
 * Shows the items of an ItemsArray in a fixed grid at (97, 57), drawn by itself through
 * setGridDraw, with a filled background painted before the cells.
 */
package data.consign;

import control.KeyResult;
import control.grid.BaseItemsGrid;

import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import tool.HighGraphics;

public class ConsignGrid extends BaseItemsGrid {
	public static final short MAX_COUNT = 30;

	public ConsignGrid(ItemsArray items) {
		this.items = items;
		x = 97;
		y = 57;

		init(x, y, 29, 27, 4, 7, items.getSize());

		setGridDraw(this);
	}

	/**
	 * When the list is swapped, count is refreshed and the selection returns to the first cell, so
	 * an old index cannot point past a shorter list.
	 */
	public void setItems(ItemsArray items) {
		this.items = items;
		count = items.getSize();

		selectedID = 0;
	}

	public KeyResult keyPressed(int key) {
		// block moving off the first row / first column
		if (key == 3) {
			// Key 3 is swallowed when the grid is empty or the selection is already in the first
			// row, for example when selectedID is smaller than colCount.
			if (count == 0 || selectedID / colCount == 0)
				return null;
		} else if (key == 0) {
			if (count == 0 || selectedID % colCount == 0)
				return null;
		}
		return super.keyPressed(key);
	}

	public void draw(Graphics g) {
		HighGraphics.fillRect(g, 92, 55, 211, 111, 0);
		super.draw(g);
	}

}
