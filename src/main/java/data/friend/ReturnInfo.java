/*
 * Holds one return-reward record decoded from a packet: friend id and name, date text, amount and
 * return type.
 */
package data.friend;

import net.Packet;

public class ReturnInfo {
	/**
	 * 好友角色ID
	 */
	public int roleID;
	/**
	 * 好友角色姓名
	 */
	public String name;
	/**
	 * 生成时间
	 */
	public String date;
	/**
	 * 返还值
	 */
	public int returnMoney;
	/**
	 * 返还类型　0：返金币 1：返点券
	 */
	public byte returnType;

	public ReturnInfo(Packet in) {
		roleID = in.decodeInt();
		name = in.decodeString();
		date = in.decodeString();
		returnMoney = in.decodeInt();
		returnType = in.decodeByte();
	}
}
