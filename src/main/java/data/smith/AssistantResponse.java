/*
 * Decodes a reply packet whose option byte picks the layout: zero carries two rates, each split
 * into whole and fractional percent bytes, and any other value carries a description string.
 */
package data.smith;

import net.Packet;

public class AssistantResponse{
	public byte  option;
	
	public byte  rateInt;
	public byte  rateDecimal;
	
	public byte  addrateInt;
	public byte  addrateDecimal;
	public String desc;
	public AssistantResponse(Packet p){
		option=p.getOption();
		if(option==0){
			rateInt=p.decodeByte();			//放入灵力成功的百分比率(整数部分)(单字节)
			rateDecimal=p.decodeByte();	//放入灵力成功的百分比率(小数部分)(单字节)
			addrateInt=p.decodeByte();		//打开灵力附加的百分比率(整数部分)(单字节)
			addrateDecimal=p.decodeByte();	//打开灵力附加的百分比率(小数部分)(单字节)
		}else{
			desc=p.decodeString();
		}
	}
}
