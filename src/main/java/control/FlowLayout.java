/*
 * Lays out a vertical stack of items, each made of a number of lines of fixed height, inside a box
 * centred on the screen; subclasses paint the background and each item. Items are added first.
 * Then setWidth centres the box across, and setMaxHeight trims lines and centres it vertically,
 * since only setMaxHeight computes y.
 */
package control;

import common.Consts;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

import tool.ArrayList;

public abstract class FlowLayout extends Control {
	private Rectangle drawRect;
	private ArrayList array;
	private int maxHeight;

	public FlowLayout() {
		drawRect = new Rectangle();
		array = new ArrayList(3, 1);
	}

	public KeyResult keyPressed(int key) {
		return null;
	}

	public int getLineCount(int index) {
		return ((FlowItem) array.elementAt(index)).lineCount;
	}

	/**
	 * Each pass takes one line from every item still above its minimum, so the height can fall
	 * below the limit: items of 10 px by 5 lines (min 2) and 20 px by 1 line give 70, and a limit
	 * of 55 brings item one to 4 lines (60), then 3 (50).
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		while (drawRect.h > maxHeight) {
			boolean reduced = false;
			for (int i = 0; i < array.size(); i++) {
				FlowItem fi = (FlowItem) array.elementAt(i);
				if (fi.lineCount > fi.lineMin) {
					fi.lineCount--;
					drawRect.h -= fi.lineH;
					reduced = true;
				}
			}
			// every item is already at its minimum line count
			if (!reduced) {
				break;
			}
		}
		drawRect.y = (Consts.SCREEN_H - drawRect.h) >> 1;
	}

	public void setWidth(int width) {
		drawRect.x = (Consts.SCREEN_W - width) >> 1;
		drawRect.w = width;
	}

	public void addItem(int lineH, int lineCount, int lineMin) {
		FlowItem fi = new FlowItem();
		fi.lineMin = lineMin;
		fi.lineCount = lineCount;
		fi.lineH = lineH;
		array.addElement(fi);
		drawRect.h += lineCount * lineH;
	}

	public void addItem(int h) {
		FlowItem fi = new FlowItem();
		fi.lineMin = 1;
		fi.lineCount = 1;
		fi.lineH = h;
		array.addElement(fi);
		drawRect.h += h;
	}

	public void draw(Graphics g) {
		drawBackground(g, drawRect.x, drawRect.y, drawRect.w, drawRect.h);
		int x = drawRect.x;
		int y = drawRect.y;
		int w = drawRect.w;
		int h = drawRect.h;
		// Each item gets the full box width and a slot lineCount times lineH tall, placed just
		// below the previous item.
		for (int i = 0; i < array.size(); i++) {
			FlowItem fi = (FlowItem) array.elementAt(i);
			int temph = fi.lineCount * fi.lineH;
			drawItem(g, i, x, y, w, temph, fi.lineH);
			y += temph;
		}
	}

	public byte getType() {
		return Control.TYPE_TIP;
	}

	public Rectangle getDrawRect() {
		return drawRect;
	}

	protected abstract void drawBackground(Graphics g, int x, int y, int w,
			int h);

	protected abstract void drawItem(Graphics g, int index, int x, int y,
			int w, int temph, int lineH);

	private class FlowItem {
		public int lineMin;
		public int lineCount;
		public int lineH;
	}
}
