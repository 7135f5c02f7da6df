/*
 * One rising item name in the pick-up list. y starts at START_Y, and changeY() moves it up one
 * pixel and reports when it has passed END_Y. check() reports when it has risen more than one line
 * height, which lets the next item start.
 */
package game.message;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.Util;

public class PickUpShowItem {
	public static final short START_Y = 110;
	public static short END_Y = (short)(65 - Util.fontHeight);
	private boolean isStart;
	private int y;
	private int color;
	private String itemName;

	public PickUpShowItem(int color, String name) {
		this.color = color;
		itemName = name;
		y = START_Y;
	}

	public void setStart() {
		isStart = true;
	}

	public boolean isStart() {
		return isStart;
	}

	public boolean changeY() {
		y--;
		return (y < END_Y);
	}

	public boolean check() {
		return y < (START_Y - Util.fontHeight);
	}

	public void draw(Graphics g) {
		UIUtil.drawTraceString(g, itemName, 0, 316, y, color, 0, 24);
	}

}
