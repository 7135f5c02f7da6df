/*
 * Holds the single bag item array, which init creates and resize replaces by copying the existing
 * entries into a new array of the new capacity.
 */
package data.item;

/**
 * 包裹
 */
public class BagItems extends ItemsArray {
	public static final byte ONE_SIZE = 42;
	private static BagItems instance;
	private byte bagCount;
	
	public static BagItems getInstance() {
		return instance;
	}
	public static void init(short maxcount) {
		instance = new BagItems(maxcount);
	}

	/**
	 * Requires init to have run first, since it reads entries from the current instance.
	 */
	public static void resize(short newsize) {
		BagItems bi = new BagItems(newsize);
		for (int i=0;i<instance.size;i++) {
			bi.put(instance.getByIndex(i));
		}
		instance = bi;
	}
	
	private BagItems(short maxcount) {
		super(maxcount);
		// Integer division, so 84 slots gives 2 bags and 100 slots also gives 2.
		bagCount=(byte)(maxcount/ONE_SIZE);
	}
	public byte getBagCount() {
		return bagCount;
	}
	}
