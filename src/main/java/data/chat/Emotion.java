/*
 * Reads the emotion list and the battle-chat phrase list from a server packet, and serves
 * per-channel views of the emotion list. The constructor decodes only when option is 0. It fills
 * parallel arrays indexed by emotion position. getName and getActionClicks then filter those
 * arrays through checkChannel, and the two return matching entries in the same order. A decode
 * exception is printed and swallowed, so fields after the failing read keep their defaults.
 */
package data.chat;

import net.Packet;
import net.ServerResponse;

public class Emotion extends ServerResponse{


	public byte count;
	public int []ID;
	public String []name;
	/**按位标记开放的通道：通道1对应第4位，通道2对应第3位，通道3对应第2位，通道4对应第1位，通道5对应第0位
	 */
	public short []channelOpen;
	/**[i][0]为序号i，[i][1]初始为0
	 * */
	public short [][]actionClicks;

	public byte countBattleChat;
	public byte[]IDBattleChat;
	public String[]nameBattleChat;
	public String[]contentBattleChat;
	
	public Emotion(byte option,Packet in){
		try {
			this.option=option;
			switch (option) {
			case 0:
				count=in.decodeByte();
				ID=new int[count];
				name=new String[count];
				channelOpen=new short[count];
				actionClicks=new short[count][2];
				byte i;
				for(i=0;i<count;i++){
					ID[i]=in.decodeInt();
					name[i]=in.decodeString();
					channelOpen[i]=in.decodeShort();
					// Keeps the emotion's original position in column 0, so a row taken from a
					// filtered list still points back to its place in ID and name.
					actionClicks[i][0]=i;
					actionClicks[i][1]=0;
				}
				
				countBattleChat=in.decodeByte();
				IDBattleChat=new byte[countBattleChat];
				nameBattleChat=new String[countBattleChat];
				contentBattleChat=new String[countBattleChat];
				for(i=0;i<countBattleChat;i++){
					IDBattleChat[i]=in.decodeByte();
					nameBattleChat[i]=in.decodeString();
					contentBattleChat[i]=in.decodeString();
				}
				
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Makes two passes: the first counts the emotions open on the channel to size the result, and
	 * the second copies their names in the original order.
	 */
	public String[] getName(byte channel){
		
		int tc=0;
		int i;
		for(i=0;i<count;i++){
			if(checkChannel(channelOpen[i],channel))
					tc++;
		}
		String[] tn=new String[tc];
		int tc1=0;
		for(i=0;i<count;i++){
			if(checkChannel(channelOpen[i],channel))
			tn[tc1++]=name[i];
		}
		return tn;
	}
	
	/**
	 * Uses the same two-pass filter as getName. The rows returned are the stored arrays
	 * themselves, not copies, so writing to one changes actionClicks.
	 */
	public short[][] getActionClicks(byte channel){
		int tc=0;
		int i;
		for(i=0;i<count;i++){
			if(checkChannel(channelOpen[i],channel))
			tc++;
		}
		short[][] tn=new short[tc][];
		int tc1=0;
		for(i=0;i<count;i++){
			if(checkChannel(channelOpen[i],channel))
			tn[tc1++]=actionClicks[i];
		}
		return tn;
		
	}
	
	/**
	 * To judge whether a channel
	 * @param channelopen
	 * @param channel
	 * @return true have
	 */
	private boolean checkChannel(short channelopen,byte channel){
		byte bits;
		switch (channel) {
		case 1:
			bits=4;
			break;
		case 2:
			bits=3;
			break;
		case 3:
			bits=2;
			break;
		case 4:
			bits=1;
			break;
		case 5:
			bits=0;
			break;
		default:
			return false;
		}
		// For example, channelOpen 0x11 (binary 10001) passes for channel 1 (bit 4) and channel 5
		// (bit 0), and fails for channels 2 to 4.
		return (channelopen&1<<bits)!=0;
	}

	/**
	 * Returns a fresh array, so callers cannot replace entries in nameBattleChat.
	 */
	public String[] getnameBattleChat() {
		String[] copynameBattleChat=new String[countBattleChat];
		System.arraycopy(nameBattleChat, 0, copynameBattleChat, 0, countBattleChat);
		return copynameBattleChat;
	}

	public String[] getcontentBattleChat() {
		String[] copycontentBattleChat=new String[countBattleChat];
		System.arraycopy(contentBattleChat, 0, copycontentBattleChat, 0, countBattleChat);
		return copycontentBattleChat;
	}
}
