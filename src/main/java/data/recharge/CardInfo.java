package data.recharge;

import net.Packet;

public class CardInfo {
	private String pn;
	private byte size;
	private short[] money;
	private short[] gameMoney;
	private short[] persent;
	private int pid;
	
	/**
	 * 解析数据
	 * @param in
	 */
	public void read(Packet in) {
		// Fields are decoded in wire order: pid, pn, count, then count triples of money, gameMoney
		// and persent; reordering breaks every later read from the same packet.
		pid = in.decodeInt();
		pn = in.decodeString();
		// The count is a signed byte, so a value above 127 arrives negative and the array
		// allocation throws.
		size = in.decodeByte();
		money = new short[size];
		gameMoney = new short[size];
		persent = new short[size];
		for (int i = 0; i < size; i++) {
			money[i] = in.decodeShort();
			gameMoney[i] = in.decodeShort();
			persent[i] = in.decodeShort();
		}
	}
	
	/**
	 * @return the gameMoney
	 */
	public short[] getGameMoney() {
		return gameMoney;
	}
	
	/**
	 * @return the money
	 */
	public short[] getMoney() {
		return money;
	}
	
	/**
	 * @return the persent
	 */
	public short[] getPersent() {
		return persent;
	}
	
	/**
	 * @return the pid
	 */
	public int getPid() {
		return pid;
	}
	
	/**
	 * @return the pn
	 */
	public String getPn() {
		return pn;
	}
	
	/**
	 * @return the size
	 */
	public byte getSize() {
		return size;
	}
}
