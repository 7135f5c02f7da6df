/*
 * Draws a loading bar, optionally inside a box with a caption. Its fill follows a counter that
 * doing moves toward a target, tempMax, which callers can raise as work completes. init resets the
 * counter, and the bar reads as finished when the counter equals loadMax.
 */
package control;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class ProgressBar {
	private static ProgressBar instance;

	private ProgressBar() {

	}

	public static ProgressBar getInstance() {
		if (instance == null) {
			instance = new ProgressBar();
		}
		return instance;
	}

	private int loadMax;

	private int loadDick;

	private int tempMax;

	private int barLength;

	public void init(int loadmax, int barlength) {
		this.loadMax = loadmax;
		this.barLength = barlength;
		this.tempMax = loadMax;
		loadDick = 0;
	}

	public void drawLoad(Graphics g, int y) {
		drawLoad(g, y, false, null);
	}

	public void drawLoad(Graphics g, int y, boolean drawbox, String text) {
		if (drawbox) {
			int bw = barLength + 8;
			int bh = Util.fontHeight + 32;
			int bx = (Consts.SCREEN_W - bw) >> 1;
			int by = y - Util.fontHeight - 8;
			UIUtil.drawSmallBox(g, bx, by, bw, bh, 0x4E4056, 0xff);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.setColor(0xffffff);
			g.drawString(text, Consts.SCREEN_W >> 1, y - 3, Graphics.HCENTER
					| Graphics.BOTTOM);
		}
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int x = (Consts.SCREEN_W - barLength) >> 1;
		// The fill scales the counter into barLength - 8 pixels: barLength 108, loadMax 50 and
		// counter 25 give 25 * 100 / 50 = 50; a loadMax of zero draws the bar full.
		int i = (loadMax == 0 ? barLength - 8 : (loadDick) * (barLength - 8)
				/ loadMax);
		ImagesUtil.drawSkillFrame(g, x + 1, y, barLength - 2, 10, 0x281B31);
		HighGraphics.drawRect(g, x + 3, y + 2, barLength - 7, 5, 0x0A0404);
		HighGraphics.fillRect(g, x + 4, y + 3, i, 4, 0xFF8800);
		HighGraphics.clipScreen(g);
	}

	public void setTempMax(int tempMax) {
		this.tempMax = tempMax;
	}

	public void addTempMax(int addtempMax) {
		this.tempMax += addtempMax;
	}

	public void setLoadDick(int loadDick) {
		this.loadDick = loadDick;
	}

	public int getLoadMax() {
		return loadMax;
	}

	/**
	 * Loads under 51 step by one per call; larger loads step by three and are clamped so the
	 * counter never passes tempMax.
	 */
	public void doing() {
		if (loadMax < 51) {
			if ((loadDick) < tempMax) {
				loadDick++;
			}
		} else {
			if (loadDick < tempMax) {
				loadDick += 3;
			}
			if (loadDick > tempMax) {
				loadDick = tempMax;
			}
		}
	}

	public int getLoadDick() {
		return loadDick;
	}

	/**
	 * doing never moves the counter past tempMax, so this turns true only once tempMax reaches
	 * loadMax.
	 */
	public boolean isOver() {
		return (loadDick == loadMax);
	}

	public int getTempMax() {
		return tempMax;
	}

	public int getBarLength() {
		return barLength;
	}

}
