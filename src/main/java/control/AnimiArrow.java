/*
 * Draws arrow images whose offset pulses by 0 to 2 pixels. The pulse comes from one counter that
 * the draw methods of the same instance share and advance. It also serves as a control that draws
 * nothing and ignores keys.
 */
package control;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

public class AnimiArrow extends Control {
	private static AnimiArrow instance;

	public static AnimiArrow getInstance() {
		if (instance == null) {
			instance = new AnimiArrow();
		}
		return instance;
	}

	/**
	 * Cycles through 0 to 5; halved, it gives offsets 0, 0, 1, 1, 2, 2, and each call advances it
	 * once.
	 */
	private int arrowsdick = 0;

	public void drawArrows(Graphics g, int x1, int y1, int x2) {
		drawArrows(g, x1, y1, x2, true);
	}

	/**
	 * Image 2 moves left of x1 and image 3 moves right of x2 as the pulse grows; with dick false
	 * both stay still and the counter is left alone.
	 */
	public void drawArrows(Graphics g, int x1, int y1, int x2, boolean dick) {
		int ad = 0;
		if (dick) {
			ad = arrowsdick / 2;
		}
		ImagesUtil.drawArrow(g, 2, x1 - 7 - ad, y1 - 5);
		ImagesUtil.drawArrow(g, 3, x2 + 1 + ad, y1 - 5);
		if (dick) {
			arrowsdick = (arrowsdick + 1) % 6;
		}
	}

	public void drawArrowDown(Graphics g, int x1, int y1) {
		int ad = arrowsdick / 2;
		ImagesUtil.drawArrow(g, 1, x1, y1 + ad);
		arrowsdick = (arrowsdick + 1) % 6;
	}

	public void drawArrowUp(Graphics g, int x1, int y1) {
		int ad = arrowsdick / 2;
		ImagesUtil.drawArrow(g, 0, x1, y1 - ad);
		arrowsdick = (arrowsdick + 1) % 6;
	}

	public void draw(Graphics g) {

	}

	public byte getType() {
		return TYPE_TIP;
	}

	public KeyResult keyPressed(int key) {
		return null;
	}
}
