/*
 * Full profile of another player: the shown identity first, then combat stats, resistances,
 * equipment and faction name.
 */
package data.mirror;

import data.item.EquipItems;

import net.Packet;

/**
 * 包括属性和装备
 */
public class PlayerDetail {
	public PlayerShow playerShow;
	
	/** 最小攻击力 */
	public int minDmg;
	/** 最大攻击力 */
	public int maxDmg;
	public int att;
	public int ac;
	public byte br;
	/** 火抗性 */
	public short res_fire;
	public short res_ice;
	public short res_lighting;
	public short res_poison;
	public EquipItems equipItems;
	public String factionName;
	
	
	/**
	 * Read order is fixed by the packet: PlayerShow comes first, then the stats, then equipment,
	 * and the faction name last.
	 */
	public void read(Packet in){
		playerShow = new PlayerShow();
		playerShow.read(in);
		minDmg = in.decodeInt();
		maxDmg = in.decodeInt();
		att = in.decodeInt();
		ac = in.decodeInt();
		br = in.decodeByte();
		res_fire=in.decodeShort();
		res_ice=in.decodeShort();
		res_lighting=in.decodeShort();
		res_poison=in.decodeShort();
		// Equipment gets a fresh container, initialised before it decodes its part of the packet.
		equipItems = new EquipItems();
		equipItems.init();
		equipItems.read(in);
		factionName = in.decodeString();
	}
}
