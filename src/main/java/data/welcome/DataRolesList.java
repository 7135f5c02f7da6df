/*
 * Decodes the role list into parallel arrays indexed by slot, in packet order, each role with an
 * equipment picture list read by ItemPicValue; deleteRole removes a slot by shifting later ones
 * down.
 */
package data.welcome;

import data.item.ItemPicValue;

import net.Packet;
import net.ServerResponse;

public class DataRolesList extends ServerResponse{

	public byte rolesCount;
	public int[] rolesID;
	public byte[] rolesRace;
	public byte[] rolesProfession;
	public byte[] rolesHead;
	public byte[] rolesSex;
	public int[] rolesLevel;
	public String[] rolesNickName;
	public String[] rolesMapName;
	public ItemPicValue[] itemPicValues;
	
	public DataRolesList(byte option,Packet in){
		this.option=option;
		if(option==0){
			rolesCount=in.decodeByte();
			int maxcount;
			// Arrays get at least five slots, more if the count is higher; with two roles, slots
			// two to four stay zero or null.
			if(rolesCount>=5){
				maxcount=rolesCount;
			}else{
				maxcount=5;
			}
			rolesID=new int[maxcount];
			rolesRace=new byte[maxcount];
			rolesProfession=new byte[maxcount];
			rolesHead=new byte[maxcount];
			rolesSex=new byte[maxcount];
			rolesLevel=new int[maxcount];
			rolesNickName=new String[maxcount];
			rolesMapName=new String[maxcount];
			itemPicValues=new ItemPicValue[maxcount];
			
			for(byte i=0;i<rolesCount;i++){
				rolesID[i]=in.decodeInt();
				rolesRace[i]=in.decodeByte();
				rolesProfession[i]=in.decodeByte();
				rolesHead[i]=in.decodeByte();
				rolesSex[i]=in.decodeByte();
				rolesLevel[i]=in.decodeInt();
				rolesNickName[i]=in.decodeString();
				rolesMapName[i]=in.decodeString();
				//读取装备的list
				itemPicValues[i]=new ItemPicValue();
				itemPicValues[i].read(in);
			}
		}
	}
	
	public void deleteRole(int index) {
		// The count drops first so the loop stops at the new last index: deleting index 1 of 3
		// copies slot 2 into 1, and slot 2 keeps its old values beyond rolesCount.
		rolesCount--;
		for(int i=index;i<rolesCount;i++) {
			rolesID[i]=rolesID[i+1];
			rolesRace[i]=rolesRace[i+1];
			rolesProfession[i]=rolesProfession[i+1];
			rolesHead[i]=rolesHead[i+1];
			rolesSex[i]=rolesSex[i+1];
			rolesLevel[i]=rolesLevel[i+1];
			rolesNickName[i]=rolesNickName[i+1];
			rolesMapName[i]=rolesMapName[i+1];
			itemPicValues[i]=itemPicValues[i+1];
		}
	}
}
