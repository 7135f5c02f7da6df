/*
 * Shows a singleton banner of one or more text lines centred near the top of the screen. add()
 * replaces the lines, restarts the timer and sets SHOWMODE back to true. While SHOWMODE is true,
 * draw() hides the banner once 3 seconds have passed since the last add. With SHOWMODE false, the
 * banner stays until clean() is called.
 */
package game.message;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class HeroMessage {
	private static HeroMessage instance;

	public static final HeroMessage getInstance() {
		if (instance == null) {
			instance = new HeroMessage();
		}
		return instance;
	}

	private HeroMessage() {
	}

	private String[] msg;
	private boolean show;
	private long time;
	public static boolean SHOWMODE = true;

	public void doing() {

	}

	public void add(String msg) {
		add(new String[] { msg });
	}

	public void add(String[] msg) {
		this.msg = msg;
		
		time = System.currentTimeMillis();
		show = true;
		SHOWMODE=true;
	}

	public void clean() {
		show = false;
	}

	public static void setSHOWMODE(boolean showMode) {
		SHOWMODE = showMode;
	}

	public final void draw(Graphics g) {
		if (!show || msg.length <= 0) {
			return;
		}
		HighGraphics.clipScreen(g);
		int size = msg.length;
		for (int i = 0; i < size; i++) {
			if (msg.length > 1) {
				// For n lines, line i is drawn at y = 50 + (n - 1 - i) * fontHeight. The last line
				// therefore sits at 50 and earlier lines sit below it.
				UIUtil.drawTraceString(
						g,
						msg[i],
						0,
						Consts.SCREEN_W / 2,
						50 - (i + 1 - msg.length) * Util.fontHeight,
						12713905,
						15746,
						17);
			} else {

				UIUtil.drawTraceString(g, msg[i], 0, Consts.SCREEN_W / 2, 50
						- Util.fontHeight * i, 12713905,
						15746, 17);
			}
		}
		if (SHOWMODE && System.currentTimeMillis() - time > 3000) {
			show = false;
		}
	}

}
