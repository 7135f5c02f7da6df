package tool;

import java.util.Vector;

/**
 * String keys mapped to values, kept in insertion order and reachable by index. A value may be
 * null: such a key still counts as present, so callers can put (key, null) to mark a download in
 * flight. Putting a key that is present replaces its value in place (AnimiManager and HeroAnimis
 * put a pending key again with its data); callers that remove it first move it to the end.
 * <p>
 * The entries before the development index are pinned: callers that evict the oldest entry remove
 * the one at getDevelopmentIndex(), so preloaded entries put before setDevelopmentIndex(size())
 * stay.
 */
public class VectorHash {

	private Vector keys;
	/**
	 * Keys and values are parallel: entry i is keys[i] with values[i], so every change must touch
	 * both at the same index.
	 */
	private Vector values;
	/**
	 * This starts at 0, so nothing is pinned until setDevelopmentIndex is called.
	 */
	private int developmentIndex;

	public VectorHash(int initialCapacity) {
		keys = new Vector(initialCapacity);
		values = new Vector(initialCapacity);
	}

	/**
	 * Appends the entry at the end, or replaces the value of a key that is present.
	 */
	public void put(String key, Object value) {
		// Keys are found by a linear scan with equals, so put, get and remove cost O(size).
		int i = keys.indexOf(key);
		if (i >= 0) {
			values.setElementAt(value, i);
			return;
		}
		keys.addElement(key);
		values.addElement(value);
	}

	/**
	 * The value of key, or null when the key is absent (or stored with null).
	 */
	public Object getByKey(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.elementAt(i);
	}

	public Object getByIndex(int index) {
		return values.elementAt(index);
	}

	public boolean containsKey(String key) {
		return keys.indexOf(key) >= 0;
	}

	/**
	 * Removes the entry of key, if any.
	 */
	public void remove(String key) {
		int i = keys.indexOf(key);
		if (i >= 0) {
			remove(i);
		}
	}

	/**
	 * Removes the entry at index; later entries move down by one.
	 */
	public void remove(int index) {
		// The development index is not adjusted. Removing an entry below it moves the first
		// unpinned entry into the pinned range.
		keys.removeElementAt(index);
		values.removeElementAt(index);
	}

	public void removeAll() {
		keys.removeAllElements();
		values.removeAllElements();
	}

	public int size() {
		return keys.size();
	}

	public int getDevelopmentIndex() {
		return developmentIndex;
	}

	public void setDevelopmentIndex(int index) {
		developmentIndex = index;
	}
}
