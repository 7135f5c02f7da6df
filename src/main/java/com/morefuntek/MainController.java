package com.morefuntek;

import activity.system.Welcome;

import adapter.Adapters;
import adapter.TouchPanel;

import common.KeyEvent;
import common.Keys;

import game.GameController;

import net.ConnPool;

import resource.ImagesUtil;

/**
 * The main loop, on its own thread. Main state 0 drives the Welcome flow (logo, cover, network
 * setting, notices, login menu, version check, role list), main state 1 the GameController
 * (loader, world, in-game screens, battle). Every frame: the connection's timeouts, one received
 * packet, the pending key, the state's doing, and a repaint of the canvas.
 */
public class MainController implements Runnable {

	public static final byte STATE_WELCOME = 0;
	public static final byte STATE_GAME = 1;

	/**
	 * Frame period in milliseconds. A frame shorter than 60 ms is reported to the server as a
	 * speed cheat (RoleContainer), and the walking and message speeds assume about 100.
	 */
	private static final int FRAME_TIME = 100;

	/**
	 * Milliseconds since the previous frame began; every timer of the game counts down with it.
	 */
	public static long intervalTime = FRAME_TIME;

	/**
	 * The loop runs while this is true; clearing it ends the loop, stops the connection and
	 * ends the MIDlet.
	 */
	public static boolean beRun;

	/**
	 * Set by TouchPanel.drawDirectPanel when the panel image was redrawn; the canvas then draws
	 * it below the game area and clears it.
	 */
	public static boolean candraw;

	private static byte mainState = STATE_WELCOME;

	private static Thread thread;

	private MainController() {
	}

	/**
	 * Loads the touch panel images, then starts the loop thread (once).
	 */
	static void start() {
		// Calling start again while the loop runs does nothing; once the thread has ended it
		// starts a new one.
		if (thread != null && thread.isAlive()) {
			return;
		}
		if (Adapters.isIP4) {
			// The panel's frame is drawn from the box sheet (UIUtil.drawBox), from the first
			// frame on; Welcome's logo loads it only on its sixth tick.
			ImagesUtil.createImgNewBox();
			TouchPanel.createPanelback();
			TouchPanel.createAnimDirectPanel();
			TouchPanel.createAnimButton();
			TouchPanel.createAnimiTouchBox();
			TouchPanel.createAnimKeyboard();
		}
		beRun = true;
		thread = new Thread(new MainController(), "MainController");
		thread.start();
	}

	public static byte getMainState() {
		return mainState;
	}

	/**
	 * Back to the Welcome flow (the caller has already chosen Welcome's screen with returnTo or a
	 * tip).
	 */
	public static void changeMainState(byte state) {
		mainState = state;
	}

	/**
	 * Into the game: the GameController's loader starts with the given load option
	 * (GameController.OPTION_FIRST or OPTION_CHANGE_MAP).
	 */
	public static void changeMainState(byte state, byte option) {
		mainState = state;
		if (state == STATE_GAME) {
			GameController.getInstance().changeState(GameController.FLAG_LOADER, option);
		}
	}

	public void run() {
		MainCanvas canvas = MainCanvas.getInstance();
		// Starts one frame back so the first intervalTime is about FRAME_TIME rather than 0.
		long last = System.currentTimeMillis() - FRAME_TIME;
		while (beRun) {
			long now = System.currentTimeMillis();
			// Measured start to start, so the sleep is included: a frame that works 130 ms gives
			// 130, one that works 40 ms gives about 100.
			intervalTime = now - last;
			last = now;
			try {
				frame(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			long spent = System.currentTimeMillis() - now;
			// A frame that took FRAME_TIME or longer is followed at once by the next, with no
			// sleep.
			if (spent < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME - spent);
				} catch (InterruptedException e) {
					// An interrupt ends the loop like clearing beRun, and the MIDlet then exits.
					break;
				}
			}
		}
		MainMidlet.exit();
	}

	private void frame(MainCanvas canvas) {
		ConnPool.checkTimeout();
		ConnPool.parsePacket();
		KeyEvent ke = Keys.getCurrent();
		// Taken every frame, so a release during the Welcome flow is dropped instead of reaching
		// GameController later.
		int released = canvas.takeReleasedKey();
		if (mainState == STATE_WELCOME) {
			Welcome welcome = Welcome.getInstance();
			welcome.checkConnection();
			// Welcome takes a press once; a screen that wants it again sets handledPress back.
			if (!ke.handledPress) {
				ke.handledPress = true;
				welcome.keyPressed(ke.keyCode);
			}
			welcome.doing();
		} else {
			GameController gc = GameController.getInstance();
			gc.checkConnection();
			// GameController marks the press handled itself; directions and skills stay
			// unhandled in the world, so a held key repeats every frame.
			if (!ke.handledPress) {
				gc.keyPressed(ke);
			}
			if (released != MainCanvas.NO_KEY) {
				gc.keyReleased(released);
			}
			gc.doing();
		}
		// Only requests a paint; it does not wait for paint to run.
		canvas.repaint();
	}
}
