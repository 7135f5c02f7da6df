/*
 * Keeps one lazily created, shared cache that maps string keys to loaded AnimiInfo objects, stored
 * in a VectorHash created with a size argument of 30. Callers look up, add, test and remove
 * entries through the instance returned by getInstance.
 */
package resource.animi;

import tool.VectorHash;

public class AnimiManager {

	private VectorHash table;
	private static AnimiManager instance;
	private final static byte MAX_COUNT = 30;

	public static AnimiManager getInstance() {
		if (instance == null) {
			instance = new AnimiManager();
			instance.table = new VectorHash(MAX_COUNT);
		}
		return instance;
	}

	public void addAnimiInfo(String animiKey, AnimiInfo info) {
		table.put(animiKey, info);
	}

	public AnimiInfo getAnimiInfoAt(String animiKey) {
		return (AnimiInfo) table.getByKey(animiKey);
	}

	public boolean containsKey(String animiKey) {
		return table.containsKey(animiKey);
	}

	public void removeAnimiInfoAt(String animiKey) {
		table.remove(animiKey);
	}

}
