/*
 * Loads a buff table from a byte array and looks up a buff's name, draw position, type and
 * animation flag by id. read must run before any lookup, since it sizes every array from the
 * leading count. Each lookup scans linearly and answers from the first matching row.
 */
package data.skill;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SkillBuff {

	private String[] buffName;
	private byte[] buffID;
	private byte[] buffType;
	private byte[] useAnimi;
	private byte[] drawPosition;
	private byte[] iconIndex;
	
	private static SkillBuff instance;
	
	public static SkillBuff getIns(){
		if(instance == null){
			instance = new SkillBuff();
		}
		return instance;
	}
	
	/**
	 * A failed read stops parsing and leaves the remaining rows at their defaults: null names and
	 * zero bytes.
	 */
	public void read(byte[] skillBuffData){
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(skillBuffData));
		try {
			short skillNum = input.readShort();
			buffName = new String[skillNum];
			buffID = new byte[skillNum];
			buffType = new byte[skillNum];
			useAnimi = new byte[skillNum];
			drawPosition = new byte[skillNum];
			iconIndex = new byte[skillNum];
			for (int i = 0; i < skillNum; i++) {
				buffName[i] = input.readUTF();
				buffID[i] = input.readByte();
				buffType[i] = input.readByte();
				useAnimi[i] = input.readByte();
				drawPosition[i] = input.readByte();
				iconIndex[i] = input.readByte();
			}
		} catch (Exception e) {
		}
	}
	
	public String getBuffName(short buffID){
		for(int i=0;i<this.buffID.length;i++){
			// The stored byte ids are sign-extended before comparison with the short argument, so
			// only arguments from -128 to 127 can match.
			if(this.buffID[i] == buffID){
				return buffName[i];
			}
		}
		return "";
	}
	
	public byte getDrawPosition(short buffID){
		for(int i=0;i<this.buffID.length;i++){
			if(this.buffID[i] == buffID){
				return drawPosition[i];
			}
		}
		return 0;
	}
	
	public byte getBuffType(short buffID){
		for(int i=0;i<this.buffID.length;i++){
			if(this.buffID[i] == buffID){
				return buffType[i];
			}
		}
		return -1;
	}
	
	public boolean getUseAnimi(short buffID){
		for(int i=0;i<this.buffID.length;i++){
			if(this.buffID[i] == buffID){
				// Only a stored value of exactly 1 counts as using animation.
				return useAnimi[i] == 1;
			}
		}
		return false;
	}
	
	
}
