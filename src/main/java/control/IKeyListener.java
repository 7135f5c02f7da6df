/*
 * Callback that takes a key code and returns what it led to as a KeyResult.
 */
package control;

public interface IKeyListener {
	public KeyResult keyListener(int key);
}
