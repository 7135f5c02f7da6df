/*
 * Displayed player record, combining identity, head and equipment pictures with a map position and
 * facing.
 */
package data.mirror;

import data.item.ItemPicValue;

import net.Packet;

/**
 * 
 *	当前玩家信息
 */
public class PlayerShow {
	
	public MapPlayer mapPlayer;
	public int x;//玩家位置
	public int y;//玩家位置
	public byte towards;//玩家所面方向
	public byte state;
	
	
	public byte head;//头像
	public ItemPicValue itemPicValue;
	/**
	 * Only mapPlayer, head and itemPicValue come from the packet; position, facing and state stay
	 * unset here.
	 */
	public void read(Packet p){
		mapPlayer = new MapPlayer();
		mapPlayer.read(p);
		head = p.decodeByte();
		itemPicValue = new ItemPicValue();
		itemPicValue.read(p);
	}
	
	/**
	 * Copies the position, facing and the mapPlayer reference, and keeps the current head,
	 * itemPicValue and state.
	 */
	public void update(PlayerShow newps){
		x = newps.x;
		y = newps.y;
		towards = newps.towards;
		mapPlayer = newps.mapPlayer;
	}
}
