package com.morefuntek;

import activity.system.Welcome;

import adapter.Adapters;
import adapter.TouchPanel;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import game.GameController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tool.HighGraphics;

/**
 * The game canvas, 320 x 480: the game's 320 x 240 on top, the touch panel below. Keys are
 * turned into the game's (keyCode, keySuper) pairs and queued in Keys; touches go to the touch
 * panel. The main loop reads them and repaints.
 */
public class MainCanvas extends Canvas {

	/**
	 * Compared by value in lastRaw and releasedKey, so no raw key code or game code may equal it.
	 */
	static final int NO_KEY = Integer.MIN_VALUE;

	/**
	 * Stands for the touch screen in lastRaw: the press came from TouchPanel.pointPressed.
	 */
	private static final int TOUCH = Integer.MIN_VALUE + 1;

	private static MainCanvas instance;

	// The raw code of the last press, the event it queued and that event's game code, so that
	// its release marks the same event.
	private int lastRaw = NO_KEY;
	private KeyEvent lastEvent;
	private int lastCode;

	// A release for the game loop to hand to GameController.keyReleased.
	private volatile int releasedKey = NO_KEY;

	// The game paints here as on a 320 x 240 screen, whose edge bounds every clip it sets (the
	// map's cache pieces are 272 high); the touch panel below is left alone.
	private final Image gameImg = Image.createImage(Consts.SCREEN_W, Consts.SCREEN_H);
	private final Graphics gameG = gameImg.getGraphics();

	private MainCanvas() {
		// The canvas needs the whole display: the 240-line game area plus the touch panel drawn
		// below it.
		setFullScreenMode(true);
	}

	public static MainCanvas getInstance() {
		if (instance == null) {
			instance = new MainCanvas();
		}
		return instance;
	}

	/**
	 * Takes a raw J2ME key code (-1 up, -2 down, -3 left, -4 right, -5 fire, -21 left soft, -22
	 * right soft, '0'..'9', '*', '#'). Forms also call it: with -21/-22 for their OK and Cancel,
	 * and with the game code of the current key to have it delivered again; any other value is
	 * such a game code.
	 */
	public void keyPressed(int keyCode) {
		int code;
		int keySuper;
		switch (keyCode) {
		case -1:
			code = 3;
			keySuper = 1;
			break;
		case -2:
			code = 1;
			keySuper = 6;
			break;
		case -3:
			code = 0;
			keySuper = 2;
			break;
		case -4:
			code = 2;
			keySuper = 5;
			break;
		case -5:
			code = 5;
			keySuper = 23;
			break;
		case -21:
			code = 21;
			keySuper = 21;
			break;
		case -22:
			code = 22;
			keySuper = 22;
			break;
		default:
			int index = numIndex(keyCode);
			if (index >= 0) {
				// The digit keys share the touch keypad's table (order 1 2 3 / 4 5 6 / 7 8 9 /
				// * 0 #).
				code = Keys.touchNumsCode[index];
				keySuper = Keys.touchNumsSuper[index];
			} else {
				// A game code given back by a form: it keeps the super key of the current event.
				KeyEvent current = Keys.getCurrent();
				code = keyCode;
				// A code that does not match the current event's keyCode becomes its own keySuper.
				keySuper = current.keyCode == keyCode ? current.keySuper : keyCode;
			}
			break;
		}
		Keys.press(code, keySuper);
		// Recorded after press so lastEvent is the event just queued; only a release of this same
		// raw key marks it released.
		lastRaw = keyCode;
		lastEvent = Keys.getCurrent();
		lastCode = code;
	}

	private static int numIndex(int keyCode) {
		// KEY_NUM1..KEY_NUM9 are the consecutive characters '1'..'9', so '5' gives 4, and
		// touchNumsCode[4] is 5, the fire code.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM1;
		}
		switch (keyCode) {
		case KEY_STAR:
			return 9;
		case KEY_NUM0:
			return 10;
		case KEY_POUND:
			return 11;
		}
		return -1;
	}

	protected void keyReleased(int keyCode) {
		// Only the release of the latest press counts: letting go of an earlier key while a later
		// one is held marks nothing.
		if (keyCode == lastRaw) {
			release();
		}
	}

	protected void pointerPressed(int x, int y) {
		// press() always builds a new KeyEvent, so a different object afterwards means the touch
		// pressed a key.
		KeyEvent before = Keys.getCurrent();
		TouchPanel.pointPressed(x, y);
		KeyEvent after = Keys.getCurrent();
		// Only a touch that pressed a key (panel button, skill bar) has a release to match.
		if (after != before) {
			lastRaw = TOUCH;
			lastEvent = after;
			lastCode = after.keyCode;
		}
	}

	protected void pointerReleased(int x, int y) {
		// Set on every release, even when the touch pressed no key.
		TouchPanel.state = TouchPanel.STATE_WAITING_RELEASED;
		if (lastRaw == TOUCH) {
			release();
		}
	}

	/**
	 * The event is marked even if it is no longer current. Clearing lastRaw makes a second release
	 * do nothing. A release the loop has not taken yet is overwritten by the next one.
	 */
	private void release() {
		lastEvent.released = true;
		releasedKey = lastCode;
		lastRaw = NO_KEY;
	}

	/**
	 * The game code of the last key released since the previous call, or NO_KEY.
	 */
	int takeReleasedKey() {
		int key = releasedKey;
		releasedKey = NO_KEY;
		return key;
	}

	protected void paint(Graphics g) {
		// The game is drawn off-screen first so its clip stays inside 320 x 240, then copied in
		// one drawImage.
		HighGraphics.clipGame(gameG);
		if (MainController.getMainState() == MainController.STATE_WELCOME) {
			// Welcome redraws the touch panel image itself.
			Welcome.getInstance().paint(gameG);
		} else {
			GameController.getInstance().paint(gameG);
			if (Adapters.isIP4) {
				TouchPanel.drawDirectPanel();
			}
		}
		HighGraphics.clipGame(g);
		g.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (MainController.candraw) {
			// Cleared here, so the panel area is drawn only on the paint after the panel image was
			// redrawn.
			MainController.candraw = false;
			HighGraphics.clipTouch(g);
			g.drawImage(TouchPanel.touchImg, 0, Consts.RECT_GAME.h, Graphics.TOP
					| Graphics.LEFT);
		}
	}
}
