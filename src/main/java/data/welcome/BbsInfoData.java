/*
 * Reads board info text only when option is zero; otherwise it stays null.
 */
package data.welcome;

import net.Packet;
import net.ServerResponse;

public class BbsInfoData extends ServerResponse{
	public String bbsInfoText;
	public BbsInfoData(byte option,Packet in){
		this.option=option;
		if(option==0){
			bbsInfoText=in.decodeString();
		}
	}
}
