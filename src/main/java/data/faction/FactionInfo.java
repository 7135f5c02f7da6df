/*
 * Holds one faction summary decoded from a packet in field order: id, name, level, leader, leader
 * value, members and member cap.
 */
package data.faction;

import net.Packet;

public class FactionInfo {
	/**
	 * 家族ID
	 */
	public int id;
	/**
	 * 家族名字
	 */
	public String name;
	/**
	 * 等级
	 */
	public short level;
	/**
	 * 族长名字
	 */
	public String leader;
	/**
	 * 族长性别
	 */
	public byte prof;
	/**
	 * 族人数量
	 */
	public short member;
	/**
	 * 最大族人数量
	 */
	public short maxMember;
	
	public FactionInfo(Packet in) {
		id = in.decodeInt();
		name = in.decodeString();
		level = in.decodeShort();
		leader = in.decodeString();
		prof = in.decodeByte();
		member = in.decodeShort();
		maxMember = in.decodeShort();
	}
}
