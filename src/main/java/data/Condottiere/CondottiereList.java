/*
 * Holds two separate lists of mercenary entries decoded from packets, each stored as parallel
 * arrays in a lazily created shared instance. read() fills the main instance with full entries,
 * and readKept() fills the kept instance with index, name, title and level only. The per-position
 * getters then read one field of entry i from the object they are called on.
 */
package data.Condottiere;

import net.Packet;

public class CondottiereList {

	/**
	 * Filled by read(); getKeptIns() gives an independent instance filled by readKept().
	 */
	private static CondottiereList mainInstance;
	private static CondottiereList keptInstance;

	public static CondottiereList getIns() {
		if (mainInstance == null) {
			mainInstance = new CondottiereList();
		}
		return mainInstance;
	}

	public static CondottiereList getKeptIns() {
		if (keptInstance == null) {
			keptInstance = new CondottiereList();
		}
		return keptInstance;
	}

	/**
	 * Drops both lists; the next getIns or getKeptIns builds a fresh, empty one.
	 */
	public static void clean() {
		mainInstance = null;
		keptInstance = null;
	}

	/**
	 * Always fills keptInstance, whichever object it is called on, so getKeptIns() must have run
	 * first or this throws NullPointerException.
	 */
	public void readKept(Packet in) {
		CondottiereList ins = keptInstance;
		// The kept list's count is a single byte on the wire, widened into the short length; all
		// four arrays are sized to it and filled field by field in wire order.
		short length = ins.listLength = in.decodeByte();
		ins.index = new byte[length];
		ins.name = new String[length];
		ins.title = new byte[length];
		ins.level = new int[length];
		for (int i = 0; i < length; i++) {
			ins.index[i] = in.decodeByte();
			ins.name[i] = in.decodeString();
			ins.title[i] = in.decodeByte();
			ins.level[i] = in.decodeInt();
		}
	}

	/**
	 * Only readKept() allocates this array, so calling this on the main instance throws
	 * NullPointerException.
	 */
	public byte getIndexAt(int i) {
		return index[i];
	}

	public void read(Packet in) {
		// Like readKept(), this writes to the static main instance, so getIns() must have run
		// first; the count here is a two-byte short, and the eight fields of each entry must be
		// decoded in exactly this order to stay aligned with the packet.
		CondottiereList ins = mainInstance;
		short length = ins.listLength = in.decodeShort();
		ins.condottiereID = new short[length];
		ins.nameID = new byte[length];
		ins.name = new String[length];
		ins.title = new byte[length];
		ins.desc = new String[length];
		ins.level = new int[length];
		ins.needLevel = new int[length];
		ins.money = new int[length];
		for (int i = 0; i < length; i++) {
			ins.condottiereID[i] = in.decodeShort();
			ins.nameID[i] = in.decodeByte();
			ins.name[i] = in.decodeString();
			ins.title[i] = in.decodeByte();
			ins.desc[i] = in.decodeString();
			ins.level[i] = in.decodeInt();
			ins.needLevel[i] = in.decodeInt();
			ins.money[i] = in.decodeInt();
		}
	}

	public short getCondottiereIDAt(int index) {
		return condottiereID[index];
	}

	public int getLevelAt(int index) {
		return level[index];
	}

	public byte getTitleAt(int index) {
		return title[index];
	}

	public int getMoneyAt(int index) {
		return money[index];
	}

	public String getNameAt(int index) {
		return name[index];
	}

	public byte getNameIDAt(int index) {
		return nameID[index];
	}

	public int getNeedLevelAt(int index) {
		return needLevel[index];
	}

	public short getListLength() {
		return listLength;
	}

	public String getDescAt(int index) {
		return desc[index];
	}

	/** 佣兵ID */
	private short[] condottiereID;
	/** 佣兵名字编号 */
	private byte[] nameID;
	/** 佣兵名字 */
	private String[] name;
	/** 佣兵称号编号 */
	private byte[] title;
	/** 佣兵描述 */
	private String[] desc;
	/** 佣兵等级 */
	private int[] level;
	/** 佣兵需要的等级 */
	private int[] needLevel;
	/** 佣兵雇佣需要耗费的金币 */
	private int[] money;
	/** 佣兵列表长度 */
	private short listLength;

	/** 佣兵索引 */
	private byte[] index;
}
