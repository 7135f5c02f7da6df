/*
 * Holds the player's own faction details decoded from a packet: level, score and score needed to
 * level up, then text fields and member counts. The constructor reads them in the exact order the
 * fields are declared.
 */
package data.faction;

import net.Packet;

public class MyFactionInfo {

	/**
	 * 等级
	 */
	public short level;
	/**
	 * 繁荣度
	 */
	public int score;
	/**
	 * 升级所需繁荣度
	 */
	public int upScore;
	/**
	 * 家族领地
	 */
	public String manor;
	/**
	 * 族长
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
	/**
	 * 家族公告
	 */
	public String bbs;
	/**
	 * 个人族务开放
	 */
	public String memo;
	
	public MyFactionInfo(Packet r) {
		level = r.decodeShort();
		score = r.decodeInt();
		upScore = r.decodeInt();
		manor = r.decodeString();
		leader = r.decodeString();
		prof = r.decodeByte();
		member = r.decodeShort();
		maxMember = r.decodeShort();
		bbs = r.decodeString();
		memo = r.decodeString();
	}
}
