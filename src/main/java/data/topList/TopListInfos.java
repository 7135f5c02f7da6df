/*
 * Decodes one ranking row whose layout depends on the list type passed by the caller. Types zero
 * to four read role id, name and profession, then that type's score: level, money, one of two kill
 * counts, or title plus credit. Type five reads a position and a FactionInfo instead, and any
 * other type reads nothing from the packet.
 */
package data.topList;

import data.faction.FactionInfo;

import net.Packet;

public class TopListInfos{
	public byte topListtype;
	public int roleId;
	public String roleName;
	public byte roleProf; //角色的
	public int level; //等级
	public int money; //金钱
	public short killBund;//杀人数
	public short killEnemy;//击杀BOSS
	public String title;//头衔
	public int credit;//功勋度
	
	
	public int roleIdw;
	public String roleNamew;
	public byte roleProfw; //角色的
	public short listPosi;
	public FactionInfo listInfo;
	

	public TopListInfos(byte topListtype,Packet p){
		this.topListtype=topListtype;
		if(topListtype==0){
			roleId=p.decodeInt();
			roleName=p.decodeString();
			roleProf=p.decodeByte();
			level=p.decodeInt();
		}else if(topListtype==1){
			roleId=p.decodeInt();
			roleName=p.decodeString();
			roleProf=p.decodeByte();
			money=p.decodeInt();	
		}else if(topListtype==2){
			roleId=p.decodeInt();
			roleName=p.decodeString();
			roleProf=p.decodeByte();
			killBund=p.decodeShort();		
		}else if(topListtype==3){
			roleId=p.decodeInt();
			roleName=p.decodeString();
			roleProf=p.decodeByte();
			killEnemy=p.decodeShort();			
		}else if(topListtype==4){
			roleId=p.decodeInt();
			roleName=p.decodeString();
			roleProf=p.decodeByte();
			title=p.decodeString();
			credit=p.decodeInt();
		}else if(topListtype==5){
			listPosi=p.decodeShort();
			listInfo=new FactionInfo(p);
		}
	}
}
