/*
 * Decodes a reply packet: option zero yields the two rate pairs followed by a byte-counted item
 * list, each entry read by ItemValue.read, while any other option yields only an error string.
 */
package data.smith;

import data.item.ItemValue;

import net.Packet;

public class BookItems{
	public byte option;
	public byte rateInt;
	public byte rateDecimal;
	public byte addrateInt;
	public byte addrateDecimal;
	public byte itemsCount;
	public ItemValue[] items;
	public String desc;
	
	//以下各属性根据上面的option值有条件地返回读取错误码或成功后的返回数据:
	//desc				//读取错误码(String)
	//rateInt			//放入灵力成功的百分比率(整数部分)(单字节)
	//rateDecimal		//放入灵力成功的百分比率(小数部分)(单字节)
	//addrateInt		//打开灵力附加的百分比率(整数部分)(单字节)
	//addrateDecimal	//打开灵力附加的百分比率(小数部分)(单字节)
	//itemsCount		//物品数量(含任务物品)
	//items				//物品ID(短整型) + 物品数量(长整型) + 是否任务物品(单字节:1或0)
	public BookItems(Packet p){
		option=p.getOption();
		if(p.getOption()==0){
			rateInt=p.decodeByte();
			rateDecimal=p.decodeByte();
			addrateInt=p.decodeByte();
			addrateDecimal=p.decodeByte();
			itemsCount=p.decodeByte();
			
			// The count is a signed byte, so at most 127 items fit, and a negative count throws
			// when the array is allocated.
			items=new ItemValue[itemsCount];
			for(int i=0;i<itemsCount;i++) {
				items[i]=ItemValue.read(p);
			}
		}else{
			desc=p.decodeString();
		}
	}
}
