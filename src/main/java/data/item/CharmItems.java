/*
 * Holds the single charm item array and a cached total space. calcSpace recomputes that total from
 * each entry's item base, and getSpace returns the last computed sum.
 */
package data.item;

public class CharmItems extends ItemsArray {
	private static CharmItems instance;
	private static short maxCount;
	private int space;
	public static CharmItems getInstance() {
		return instance;
	}
	public static void init(short maxcount) {
		CharmItems.maxCount = maxcount;
		instance = new CharmItems(CharmItems.maxCount);
	}
	private CharmItems(short maxcount) {
		super(maxcount);
	}
	
	/**
	 * Must be called again after the contents change, or getSpace returns a stale total.
	 */
	public void calcSpace() {
		space = 0;
		for (int i=0;i<getSize();i++) {
			ItemValue iv = getByIndex(i);
			int itemspace;
			itemspace = iv.itemBase.getSpace();
			space += itemspace;
		}
	}
	public int getSpace() {
		return space;
	}
}
