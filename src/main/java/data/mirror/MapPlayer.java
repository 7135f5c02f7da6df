/*
 * Basic identity of another player on the map, decoded from a packet; state, relation and kill are
 * not filled by read.
 */
package data.mirror;

import net.Packet;

public class MapPlayer {
	public String playerName;
	public int roleID;// 角色id
	public byte race; // 种族
	public byte prof; // 职业
	public byte gender; // 性别
	public byte state; // 状态
	public byte relation; // 玩家玩家关系
	public int level;
	public byte redName; //是否有红名
	public byte kill;

	public void read(Packet in) {
		// Field order must match the packet layout.
		roleID = in.decodeInt();
		playerName = in.decodeString();
		redName=in.decodeByte();
		race=in.decodeByte();
		prof=in.decodeByte();
		gender=in.decodeByte();
		level=in.decodeInt();
	}
}
