/*
 * Outcome of a key press: button holds OK, CANCEL or NONE, and value can carry extra data, such as
 * one of the VALUE constants.
 */
package control;

public class KeyResult {
	public static final byte OK = 0;
	public static final byte CANCEL = 1;
	public static final byte NONE = 2;
	public static final byte VALUE_UP = 100;
	public static final byte VALUE_DOWN = 101;
	public static final byte VALUE_LEFT = 98;
	public static final byte VALUE_RIGHT = 99;
	public static final byte VALUE_FIRE = 97;

	public int button;

	public int value;

	public KeyResult(int button) {
		this.button = button;
	}

	public KeyResult(int button, int value) {
		this.button = button;
		this.value = value;
	}
}
