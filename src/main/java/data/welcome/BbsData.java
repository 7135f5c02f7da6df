/*
 * Decodes a board packet in two passes: a byte-counted list of board ids and titles kept in the
 * public arrays, then a byte-counted list of notices sent to the scrolling top message and, when
 * saved, to the BBS chat channel.
 */
package data.welcome;

import activity.user.interaction.ChatRoom;

import data.ChatChannel;
import data.Message;

import game.message.TopMessage;

import net.Packet;
import net.ServerResponse;

import tool.ArrayList;

public class BbsData extends ServerResponse{
	public byte bbsSize;
	
	public short[] bbsID;
	public String[] bbsTitle;
	
	private ArrayList messages=new ArrayList();
	private Message message;
	public BbsData(Packet in){
		bbsSize=in.decodeByte();
		
		bbsID=new short[bbsSize];
		bbsTitle=new String[bbsSize];
		byte i;
		for(i=0;i<bbsSize;i++){
			bbsID[i]=in.decodeShort();
			bbsTitle[i]=in.decodeString();
		}
		
		byte size=in.decodeByte();
		for(i=0;i<size;i++){
			byte times=in.decodeByte();
			String title=in.decodeString();
			byte issave=in.decodeByte();	//是否保存
			byte tiptype=in.decodeByte();	//提示类型
			int color=in.decodeInt();		//文本颜色
			// Tip type zero queues the title once per times value, so times three shows it three
			// times.
			if(tiptype==0){
				for(byte j=0;j<times;j++){
					TopMessage.getInstance().add(title);
				}
			}
			// A saved notice containing the service-line text is held back so it enters the
			// channel before the others; if several match, only the last is kept.
			if(issave==1){
				Message m=new Message((byte)0,-1,"",title,"",ChatRoom.getInstance().getViewW(),color);
				if(title.indexOf("当前在线客服")!=-1){
					message=m;
				}else{
					messages.addElement(m);
				}
			}
		}
		if(message!=null){
			ChatRoom.getInstance().addMessage(ChatChannel.BBS,message);
		}
		if(messages.size()>0){
			for(int k=0;k<messages.size();k++){
				ChatRoom.getInstance().addMessage(ChatChannel.BBS,(Message)messages.elementAt(k));
			}
		}
	}
}
