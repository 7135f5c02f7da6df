/*
 * Holds one blocked role decoded from a packet, with extra details present only when online.
 */
package data.friend;

import net.Packet;

public class BlockInfo {

	/**
	 * 角色Id
	 */
	public int roleId;
	/**
	 * 角色名
	 */
	public String roleName;
	/**
	 * 在线
	 */
	public byte hasOnline;
	public String profName;
	/**
	 * 等级
	 */
	public int level;
	/**
	 * 性别
	 */
	public byte prof;

	public BlockInfo(Packet p) {
		roleId = p.decodeInt();
		roleName = p.decodeString();
		hasOnline = p.decodeByte();
		// Profession name, level and prof are sent only when hasOnline is 1. Otherwise they stay
		// null or 0.
		if (hasOnline == 1) {
			profName = p.decodeString();
			level = p.decodeInt();
			prof = p.decodeByte();
		}
	}
}
