/*
 * Holds one friend entry decoded from a packet, with location, prof and level sent only when
 * online.
 */
package data.friend;

import net.Packet;

public class FriendInfo {

	/**
	 * 角色Id
	 */
	public int roleId;
	/**
	 * 角色名
	 */
	public String roleName;
	/**
	 * 推荐好友
	 */
	public boolean recommend;
	/**
	 * 在线
	 */
	public byte hasOnline;
	/**
	 * 所在地
	 */
	public String mapName;
	/**
	 * 性别
	 */
	public byte prof;
	/**
	 * 等级
	 */
	public int level;
	
	public FriendInfo(Packet p) {
		roleId = p.decodeInt();
		roleName = p.decodeString();
		// Only a byte of exactly 1 marks a recommended friend. Any other value reads as false.
		recommend = p.decodeByte()==1;
		hasOnline = p.decodeByte();
		if(hasOnline == 1){
			mapName = p.decodeString();
			prof = p.decodeByte();
			level = p.decodeInt();
		}
	}
}
