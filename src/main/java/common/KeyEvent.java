package common;

/**
 * One key press. keyCode is the game code handed to keyPressed(int); keySuper tells apart the
 * physical keys that share a code (the digits 2, 4, 5, 6 and 8 double as the directions and fire).
 * <p>
 * A consumer sets handledPress once it has acted on the press; leaving it false (or setting it
 * back to false while the key is held) has the event delivered again on the next frame. released
 * becomes true when the key goes up. prev is the press before this one and is never null.
 */
public class KeyEvent {

	/**
	 * The "no key" event that a first press links to as its prev.
	 */
	static final KeyEvent NONE = new KeyEvent();

	public int keyCode;
	public int keySuper;
	public boolean handledPress;
	public boolean released;
	public long pressTime;
	public KeyEvent prev;

	// A neutral event: no key, nothing to deliver.
	KeyEvent() {
		keyCode = -1;
		keySuper = -1;
		// Marked handled and released so the loop never delivers it.
		handledPress = true;
		released = true;
		pressTime = 0;
		// NONE links to itself, so following prev never reaches null.
		prev = this;
	}

	public KeyEvent(int keyCode, int keySuper) {
		this.keyCode = keyCode;
		this.keySuper = keySuper;
		this.pressTime = System.currentTimeMillis();
		// Keys.press replaces this with the previous press.
		this.prev = NONE;
	}

	/**
	 * Turns the event into "no key" so that no consumer acts on it again.
	 */
	public void clean() {
		// released, pressTime and prev are left as they were, so a screen can still see the key go
		// up.
		keyCode = -1;
		keySuper = -1;
		handledPress = true;
	}
}
