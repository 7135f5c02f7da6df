package tool;

import java.util.Vector;

/**
 * A list with the java.util.Vector method names, kept on a Vector. Note that insertAt takes the
 * index first, while setElementAt keeps Vector's (object, index) order.
 */
public class ArrayList {

	private Vector v;

	public ArrayList() {
		v = new Vector();
	}

	public ArrayList(int initialCapacity, int increment) {
		// An increment of 0 or less lets Vector double its capacity when full.
		v = new Vector(initialCapacity, increment);
	}

	public int size() {
		return v.size();
	}

	public Object elementAt(int i) {
		return v.elementAt(i);
	}

	public void addElement(Object o) {
		v.addElement(o);
	}

	/**
	 * Inserts o before the element at index; later elements move up by one.
	 */
	public void insertAt(int index, Object o) {
		// The index may equal size(), which appends. Beyond that, Vector throws
		// ArrayIndexOutOfBoundsException.
		v.insertElementAt(o, index);
	}

	public void setElementAt(Object o, int index) {
		// Unlike insertAt, the index must be below size(). The element is replaced without
		// shifting.
		v.setElementAt(o, index);
	}

	/**
	 * Removes the element at i; later elements move down by one.
	 */
	public void removeElementAt(int i) {
		v.removeElementAt(i);
	}

	/**
	 * Removes the first element equal to o, if any.
	 */
	public void remove(Object o) {
		v.removeElement(o);
	}

	public void removeAllElements() {
		v.removeAllElements();
	}

	/**
	 * Index of the first element equal to o, or -1.
	 */
	public int indexOf(Object o) {
		return v.indexOf(o);
	}
}
