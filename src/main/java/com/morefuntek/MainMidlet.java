package com.morefuntek;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.ConnPool;

import tool.RmsSetting;

/**
 * The MIDlet: shows the game canvas and starts the main loop. It holds the login server
 * addresses and switches the display between the canvas and the input forms.
 */
public class MainMidlet extends MIDlet {

	private static MainMidlet instance;

	/**
	 * The login server's addresses ("host:port"), index = network mode (RmsSetting wapNet: 0
	 * direct, 1 WAP). Welcome fills them from Consts.getIP() once the record stores are read.
	 */
	public static String[] IPS;

	private boolean started;
	private boolean destroyed;

	public MainMidlet() {
		instance = this;
	}

	public static MainMidlet getInstance() {
		return instance;
	}

	/**
	 * The login server's address for the saved network mode.
	 */
	public static String getIP() {
		// IPS must be filled before the first call and hold an entry for the saved network mode.
		return IPS[RmsSetting.getInstance().getWapNet()];
	}

	public static void setDisplayCurrent(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	public static void setDisplayCurrent(Alert a, Displayable next) {
		Display.getDisplay(instance).setCurrent(a, next);
	}

	protected void startApp() {
		// startApp runs again after each pause; the flag keeps it to one canvas and one loop.
		if (!started) {
			started = true;
			// The canvas exists before the loop that paints it starts.
			MainCanvas canvas = MainCanvas.getInstance();
			MainController.start();
			setDisplayCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	/**
	 * Ends the loop and stops the connection's threads.
	 */
	protected void destroyApp(boolean unconditional) {
		// exit calls this and the system may call it too; the flag makes the second call do
		// nothing.
		if (!destroyed) {
			destroyed = true;
			MainController.beRun = false;
			ConnPool.stop();
		}
	}

	/**
	 * Called by the main loop when it has ended: the MIDlet ends too.
	 */
	static void exit() {
		// If the system already destroyed the MIDlet, notifyDestroyed is not called again.
		if (!instance.destroyed) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
	}
}
