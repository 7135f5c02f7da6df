/*
 * Holds equipment properties decoded from a packet. read consumes the fields in a fixed order
 * chosen by its two flags, and fields in any block that is not read stay at their zero or null
 * defaults.
 */
package data.item;

import net.Packet;

/**
 * 
 * 装备属性
 */
public class EquipProp {

	protected byte enchaseNum;
	protected String[] enchaseItemName;
	protected byte[] enchaseItemColor;
	protected int strReq;
	protected int dexReq;
	protected int durability;
	protected byte porfReq;
	protected int curDurability;
	protected int minDamage;
	protected int maxDamage;
	protected short speed;
	protected int ac;
	protected byte br;
	protected byte range;
	protected byte twoHand;

	/**
	 * With either flag set, it reads the enchase count and the name/color pairs, then strReq,
	 * dexReq, porfReq, the current durability and the maximum durability. wq then adds the damage
	 * range, speed, range and twoHand. fj adds ac and br only when wq is false. With neither flag
	 * set, nothing is read.
	 */
	public static EquipProp read(Packet p, boolean wq, boolean fj) {
		EquipProp ep = new EquipProp();
		if (wq || fj) {
			ep.enchaseNum = p.decodeByte();
			ep.enchaseItemName = new String[ep.enchaseNum];
			ep.enchaseItemColor = new byte[ep.enchaseNum];
			for (int i = 0; i < ep.enchaseNum; i++) {
				ep.enchaseItemName[i] = p.decodeString();
				ep.enchaseItemColor[i] = p.decodeByte();
			}
			ep.strReq = p.decodeInt();
			ep.dexReq = p.decodeInt();
			ep.porfReq = p.decodeByte();
			// The current durability comes before the maximum in the stream.
			ep.curDurability = p.decodeInt();
			ep.durability = p.decodeInt();
		}
		if (wq) {
			ep.minDamage = p.decodeInt();
			ep.maxDamage = p.decodeInt();
			ep.speed = p.decodeShort();
			ep.range = p.decodeByte();
			ep.twoHand = p.decodeByte();
		} else if (fj) {
			ep.ac = p.decodeInt();
			ep.br = p.decodeByte();
		}
		return ep;
	}
	
	
	public int getDurability() {
		return durability;
	}
	
	public void setDurability(int durability) {
		this.durability = durability;
	}

	public int getCurDurability() {
		return curDurability;
	}
	
	public byte getPorfReq() {
		return porfReq;
	}

	public void setCurDurability(int curDurability) {
		this.curDurability = curDurability;
	}
	
	public byte getEnchaseNum() {
		return enchaseNum;
	}
}
