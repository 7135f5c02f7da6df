/*
 * Holds the progress of an unfinished quest: for each target, the current and needed counts, a
 * name and a position string, plus the remaining time. read fills it from a Packet, getDesc
 * renders it, and upDate changes the counts in place.
 */
package data.quest;

import net.Packet;

public class QuestStatus {
	
	
	/**
	 * 任务状态
	 */
	
	
	public byte count;		//有多少个项目//
	
	public short[] num;	//目标数量//
	public String[] name;		//目标名字//
	
	public short[] curNum;
	public String[] namePos;
	
	public int questResidualTime;			//剩余时间
	
	
	//功能：读任务状态(一些项目和剩余时间)//
	public static QuestStatus read(Packet in){
		
		QuestStatus qs = new QuestStatus();
		
		qs.count = in.decodeByte();
		
		// The four arrays share one length, count, so index i describes the same target in each of
		// them.
		qs.curNum = new short[qs.count];
		qs.num = new short[qs.count];
		qs.name = new String[qs.count];
		qs.namePos = new String[qs.count];
		
		for(int i = 0; i < qs.count; i ++){
			qs.curNum[i] = in.decodeShort();
			qs.num[i] = in.decodeShort();
			qs.name[i] = in.decodeString();		//目标名字//
			qs.namePos[i] = in.decodeString();
		}
		
		qs.questResidualTime = in.decodeInt();		//剩余时间//
		
		return qs;
	}
	
	
	
	//	功能：返回某任务项目描述字串//
	public String getDesc(){
		
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < count; i++){
			if(i == 0){
				sb.append("/m");
				sb.append(QuestValue.getColorString("【进度】"));
			}
		
			//名字+进度//
			sb.append("/m");
			sb.append("　　").append(name[i]).append("(");
			sb.append(curNum[i]).append("/");
			sb.append(num[i]).append(")");		
			sb.append(namePos[i]);
		}
		
		return sb.toString();
		
	}
	
	
	
	public void upDate(short curNum,short needNum,String name){
		for(int i=0;i<this.name.length;i++){
			// Every target whose name ends with the given name is updated, not just the first
			// match.
			if(this.name[i].endsWith(name)){
				this.curNum[i]=curNum;
				this.num[i]=needNum;
			}
		}
	}

}
