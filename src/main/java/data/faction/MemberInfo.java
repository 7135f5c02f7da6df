package data.faction;

import net.Packet;

public class MemberInfo {
	/**
	 * 角色ID
	 */
	public int id;
	/**
	 * 族人名字
	 */
	public String name;
	/**
	 * 族人性别
	 */
	public byte prof;
	/**
	 * 族人等级
	 */
	public int level;
	/**
	 * 族人职务
	 */
	public byte dutyID;
	/**
	 * 在线状态
	 */
	public byte onLine;
	/**
	 * 贡献值
	 */
	public int score;
	
	public MemberInfo(Packet r) {
		id = r.decodeInt();
		name = r.decodeString();
		prof = r.decodeByte();
		level = r.decodeInt();
		// the packet type decides which extra field follows
		if(r.getType() == 4899){
			dutyID = r.decodeByte();
		}else if (r.getType() == 4953) {
			score = r.decodeInt();
		}
		// The online flag always comes last, after whichever extra field was read.
		onLine = r.decodeByte();
	}
}
