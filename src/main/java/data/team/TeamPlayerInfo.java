/*
 * Holds one team member; read decodes identity, appearance, online flag, map name and captain flag
 * in wire order, turns an empty map name into a fixed offline label, and sets health and mana to
 * 100 because the packet carries none.
 */
package data.team;

import net.Packet;

public class TeamPlayerInfo{
	public int roleId;
	public String name;
	public int level;
	public byte race;	//种族
	public byte prof;
	public byte head;
	public byte sex;
	public byte isCaptain;
	public	byte isonline; //是否在线
	
	public String mapName;

	public int	curhp;
	public int	curmp;
	public int	maxhp;
	public int	maxmp;
	
	
	public static TeamPlayerInfo read(Packet in){
		TeamPlayerInfo player=new TeamPlayerInfo();
		player.roleId=in.decodeInt();
		player.name=in.decodeString();	//昵称长度+昵称(UTF)
		player.level=in.decodeInt();	//等级(整型)
		player.race=in.decodeByte();	
		player.prof=in.decodeByte();	
		player.head=in.decodeByte();	
		player.sex=in.decodeByte();		//性别(0:女  1:男)
		player.isonline=in.decodeByte();	
		player.mapName=in.decodeString();
		if(player.mapName.length()==0){
			player.mapName="离线";
		}
		player.isCaptain=in.decodeByte();
		player.curhp=100;
		player.curmp=100;
		player.maxhp=100;
		player.maxmp=100;
		return player;
	}
	
	public void setMapName(String mapName){
		this.mapName=mapName;
	}
	public void setIsonline(byte isonline){
		this.isonline=isonline;
	}
	public byte getIsonline(){
		return isonline;
	}
	/**
	 * Matches by suffix, so an empty argument always counts as the same map.
	 */
	public boolean isSameMap(String map){
		return mapName.endsWith(map);
	}
}
