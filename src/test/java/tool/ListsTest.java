package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListsTest {

	@Test
	public void arrayListKeepsOrderUnderInsertAndRemoval() {
		ArrayList l = new ArrayList(2, 1);
		l.addElement("a");
		l.addElement("c");
		l.insertAt(1, "b");
		l.addElement("a");
		l.remove("a"); // the first equal one
		assertEquals(3, l.size());
		assertEquals("b", l.elementAt(0));
		assertEquals("c", l.elementAt(1));
		// Before the removal the list was a, b, c, a; removing the first a leaves b, c, a.
		assertEquals(2, l.indexOf("a"));
		l.removeElementAt(0);
		assertEquals("c", l.elementAt(0));
		assertEquals(1, l.indexOf("a"));
		assertEquals(-1, l.indexOf("b"));
	}

	@Test
	public void vectorHashKeepsKeysAndOrderUnderRemoval() {
		VectorHash h = new VectorHash(4);
		h.put("x", null); // a download in flight
		h.put("y", "Y");
		h.put("z", "Z");
		assertTrue(h.containsKey("x"));
		// A null value still counts as present, so containsKey, not getByKey, tells a pending key
		// from an absent one.
		assertNull(h.getByKey("x"));
		assertFalse(h.containsKey("w"));
		// The download ends: the key is put again and moves to the end.
		h.remove("x");
		h.put("x", "X");
		assertEquals(3, h.size());
		assertEquals("Y", h.getByIndex(0));
		assertEquals("X", h.getByIndex(2));
		// Evicting the oldest by index moves the rest down, keys with their values.
		h.remove(0);
		assertFalse(h.containsKey("y"));
		assertEquals("Z", h.getByIndex(0));
		assertEquals("Z", h.getByKey("z"));
		assertEquals("X", h.getByKey("x"));
		assertEquals(2, h.size());
	}
}
