package common;

import data.Rectangle;

/**
 * The key input shared by the canvas thread, which presses keys, and the game loop, which delivers
 * the current event (and by the screens, which read and clear it); every access is synchronized.
 * <p>
 * Codes (keyCode / keySuper): left 0/2, down 1/6, right 2/5, up 3/1, fire 5/23, left soft 21/21,
 * right soft 22/22, digits 0..9 give keySuper 7..16 (their keyCodes are in touchNumsCode: 2, 4, 5,
 * 6 and 8 share the codes of up, left, fire, right and down), * 11/17, # 12/18, a touch on the
 * skill strip 98/98. -1 means no key.
 * <p>
 * press() makes the new event current at once; it stays current, handled or not, until the next
 * press or a clean, so screens can read a held key's pressTime and released flag. getCurrent()
 * is never null.
 */
public class Keys {

	private static final Object lock = new Object();

	/**
	 * Starts as a neutral event so getCurrent is never null.
	 */
	private static KeyEvent current = new KeyEvent();
	// The latest press, which the next press links to as prev.
	private static KeyEvent last = KeyEvent.NONE;

	private static int pointX = -1;
	private static int pointY = -1;

	/**
	 * keyCode of the 12 keys of the number pad in the order 1 2 3 / 4 5 6 / 7 8 9 / * 0 #.
	 */
	public static final int[] touchNumsCode = { 6, 3, 8, 0, 5, 2, 7, 1, 9, 11, 10, 12 };

	/**
	 * keySuper of the same 12 keys.
	 */
	public static final int[] touchNumsSuper = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 7, 18 };

	/**
	 * Makes a press of the key (keyCode, keySuper), made now, the current event. Its prev is the
	 * press before it.
	 */
	public static void press(int keyCode, int keySuper) {
		synchronized (lock) {
			KeyEvent ke = new KeyEvent(keyCode, keySuper);
			// Only the last two presses stay linked, so the chain does not grow.
			last.prev.prev = KeyEvent.NONE;
			ke.prev = last;
			last = ke;
			current = ke;
		}
	}

	/**
	 * The current event; never null (a "no key" event when nothing is pressed).
	 */
	public static KeyEvent getCurrent() {
		synchronized (lock) {
			return current;
		}
	}

	public static int getKeySuper() {
		return getCurrent().keySuper;
	}

	/**
	 * Clears the current event so that it is neither delivered nor repeated again.
	 */
	public static void clean() {
		synchronized (lock) {
			current.clean();
		}
	}

	/**
	 * Replaces the current event with "no key", so no stale input reaches the next screen.
	 */
	public static void cleanAll() {
		synchronized (lock) {
			// last is kept, so the next press still links to the press made before the clean.
			current = new KeyEvent();
		}
	}

	/**
	 * Stores the last touch point, in canvas coordinates (the touch panel starts at y 240).
	 */
	public static void setPoint(int x, int y) {
		pointX = x;
		pointY = y;
	}

	/**
	 * Whether the last touch point lies in the box (x, y, w, h).
	 */
	public static boolean isTouchArea(int x, int y, int w, int h) {
		return Rectangle.isIn(pointX, pointY, x, y, w, h);
	}
}
