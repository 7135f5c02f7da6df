/*
 * Handles offline-mode messages. parse decodes replies keyed on the low byte of the type into
 * public fields and sets the matching Enable flag, and the req methods send small request packets.
 * Each number passed to Packet has a low byte one below a parse case: 2 and 0x03, 4 and 0x05, 8
 * and 0x09, 0x1500 and 0x01.
 */
package net.lorrarix;

import game.events.EventManager;
import game.events.EventProxy;

import net.ConnPool;
import net.Packet;

public class OffLineHandler extends Handler{

	public OffLineHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}
	public String helpDesc;
	public boolean helpEnable;
	public boolean offlineEnable;
	public boolean selectEnable;
	public byte selectoption;
	public byte selectCount;
	public byte[] selectHour;
	public byte[] selectLvInt;
	public byte[] selectLvDecimal;
	public int[] selectNeedCash;
	public String offlineDesc;
	public byte offlineOption;
	public boolean rewardEnable;
	public int selectJinquan;
	public byte rewardLackCash ;
	public String errordes;
	public String rewardDesc;
	public boolean receiveEnable;
	public String receiveDesc;

	@Override
	public void parse(Packet in) {
		byte option=in.getOption();
		int pst = in.getType() & 0x000000FF;
		switch (pst) {
		case 0x01:
			helpDesc=in.decodeString();
			helpEnable=true;
			break;
		case 0x03:
			selectoption=option;
			// Option 0 gives an int, a byte count and that many hour, level and cash records in
			// parallel arrays. Option 1 gives an error string, and other options decode nothing
			// but still set selectEnable.
			if(option==0){
				selectJinquan=in.decodeInt();
				selectCount=in.decodeByte();
				selectHour=new byte[selectCount];
				selectLvInt=new byte[selectCount];
				selectLvDecimal=new byte[selectCount];
				selectNeedCash=new int[selectCount];
				for(int i=0;i<selectCount;++i){
					selectHour[i]=in.decodeByte();
					selectLvInt[i]=in.decodeByte();
					selectLvDecimal[i]=in.decodeByte();
					selectNeedCash[i]=in.decodeInt();
				}
				
			}else if(option==1){
				errordes=in.decodeString();
			}
			selectEnable=true;
			break;
		case 0x05:
			offlineDesc=in.decodeString();
			offlineOption=in.getOption();
			offlineEnable=true;
			break;
		case 0x07:{
			rewardLackCash=in.decodeByte();
			rewardDesc=in.decodeString();
			rewardEnable=true;
			// Besides storing the reward text, this case puts a new offline EventProxy into the
			// EventManager singleton.
			EventProxy eo=EventProxy.createOffline();
			EventManager.getInstance().put(eo);
			}
			break;
		case 0x09:
			receiveDesc=in.decodeString();
			receiveEnable=true;
			break;
		}

	}
	public void reqReceive(byte option){
		Packet p=new Packet(8);
		p.setOption(option);
		send(p);
	}
	public void reqOffline(byte hour){
		Packet p=new Packet(4);
		p.enter(hour);
		send(p);
	}
	public void reqSelect(){
		Packet p=new Packet(2);
		send(p);
	}
	public void reqHelp(){
		Packet p=new Packet(0x1500);
		send(p);
	}
}
