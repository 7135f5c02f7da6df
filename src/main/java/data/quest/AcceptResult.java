/*
 * Decodes the server reply to a quest accept from a Packet. The option picks which fields follow,
 * and the fields of the other branch stay at their defaults.
 */
package data.quest;

import net.Packet;

public class AcceptResult {
	
	
	public byte acceptOption;
	
	
	//以下是类型0
	public byte acceptQuestState;					//任务状态
	public int acceptQuestResidualTime;	//剩余该任务的时间
	public byte acceptHasTip;								//是否有提示
	public String acceptTip;									//提示
	
	
	//以下是类型1
	public String tip;
	
	
	public AcceptResult(Packet in){
		
		
		acceptOption = in.getOption();	//0为接任务成功，大于0为失败//
		
		if(acceptOption == 0){
			acceptQuestState = in.decodeByte();					//接任务成功//
			acceptQuestResidualTime = in.decodeInt();		
			
			acceptHasTip = in.decodeByte();
			// The tip string is read only when this flag is exactly 1.
			if(acceptHasTip == 1){
				acceptTip = in.decodeString();
			}
		}
		else if(acceptOption > 0 && in.getType() == 1801){
			tip = in.decodeString();										//接任务失败//
		}
	}

}
