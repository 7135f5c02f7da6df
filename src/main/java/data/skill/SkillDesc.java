/*
 * Decodes a skill description table from a byte array into parallel arrays, one slot per skill,
 * and answers index and icon lookups. readSkillDesc must run first, since it allocates the arrays
 * and sets skillNum. Lookups by id scan linearly and return -1 on a miss, while the At methods
 * index the arrays directly.
 */
package data.skill;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SkillDesc {

	private short[] skillID;
	public byte[] penetrate;
	public byte[] skillView;
	public byte[] skillTarget;
	public byte[] skillTargetSelect;
	private short[] largeIconID;
	private short[] smallIconID;
	private byte[] skillType;
	private short skillNum;
	public String[] skillName;
	public String[] desc;
	
	
	private static SkillDesc instance = null;
	
	public static SkillDesc getInstace(){
		if(instance == null){
			instance = new SkillDesc();
		}
		return instance;
	}
	
	/**
	 * Each row is read as name, id, description, large icon, small icon, type, view, target
	 * selection, target and penetrate. Strings use the length-prefixed UTF format of
	 * DataInputStream.
	 */
	public void readSkillDesc(byte[] skillDesc){
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(skillDesc));
		try {
			skillNum = input.readShort();
			skillName = new String[skillNum];
			skillID = new short[skillNum];
			desc = new String[skillNum];
			largeIconID = new short[skillNum];
			smallIconID = new short[skillNum];
			skillType = new byte[skillNum];
			skillView = new byte[skillNum];
			skillTargetSelect = new byte[skillNum];
			skillTarget = new byte[skillNum];
			penetrate = new byte[skillNum];
			
			for(int i=0;i<skillNum;i++){
				skillName[i] = input.readUTF();
				skillID[i] = input.readShort();
				desc[i] = input.readUTF();
				largeIconID[i] = input.readShort();
				smallIconID[i] = input.readShort();
				skillType[i] = input.readByte();
				skillView[i] = input.readByte();
				skillTargetSelect[i] = input.readByte();
				skillTarget[i] = input.readByte();
				penetrate[i] = input.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public int getSkillIndexAt(short skillId){
		for(int i=0;i<skillID.length;i++){
			if(skillID[i] == skillId){
				return i;
			}
		}
		return -1;
	}
	
	
	
	
	public short getSmallIconID(short skillID){
		int i = 0;
		// When nothing matches, the loop leaves i at skillNum, and the return turns that into -1.
		for(;i<skillNum;i++){
			if(this.skillID[i]==skillID){
				break;
			}
		}
		return (i==skillNum)?-1:smallIconID[i];
	}
	
	/**
	 * Takes an array position, such as one from getSkillIndexAt, not a skill id.
	 */
	public short getSmallIconAt(int index){
		return smallIconID[index];
	}
	
	
	public short getLargeIconID(short skillID){
		int i = 0;
		for(;i<skillNum;i++){
			if(this.skillID[i]==skillID){
				break;
			}
		}
		return (i==skillNum)?-1:largeIconID[i];
	}
	
	public short getLargeIconAt(int index){
		return largeIconID[index];
	}
	
}
