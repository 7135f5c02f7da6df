/*
 * Decodes one exchangeable item from a packet, together with its level, currency and score costs
 * and a list of required items. It also builds colored description text for the attached set
 * bonuses. The fields are read in one fixed order that must match the packet.
 */
package data.exchange;

import data.PropID;
import data.item.AttachProp;
import data.item.ItemBase;
import data.item.ItemValue;

import net.Packet;

import tool.MultiText;

public class ItemValueExchange extends ItemValue {
	public AttachProp ap;
	/** 物品id */
	public short itemId;
	/** 需要等级 */
	public int needLevel;
	/** 需要金币 */
	public int needGold;
	/** 需要点券 */
	public int needCredit;
	/** 需要竞技场积分 */
	public int needArenaScore;
	/** 需要商会积分 */
	public int consumerCredits;
	/**需要公会积分*/
	public int guildCredits;
	/** 需要物品数量 */
	public byte needItemCount;
	public String[] itemNames;
	public byte[] itemColors;
	public short[] itemCounts;

	/**
	 * The base item and the attached properties are read before the cost fields. Changing this
	 * order would misread every later field.
	 */
	public ItemValueExchange(Packet in) {
		itemBase = ItemBase.read(in);
		ap = AttachProp.read(in);
		itemId = in.decodeShort();
		needLevel = in.decodeInt();
		needGold = in.decodeInt();
		needCredit = in.decodeInt();
		needArenaScore = in.decodeInt();
		consumerCredits = in.decodeInt();
		guildCredits = in.decodeInt();

		// The required-item count sizes three parallel arrays, each filled in the same loop step:
		// name, color, then count.
		needItemCount = in.decodeByte();
		itemNames = new String[needItemCount];
		itemColors = new byte[needItemCount];
		itemCounts = new short[needItemCount];
		for (int i = 0; i < needItemCount; i++) {
			itemNames[i] = in.decodeString();
			itemColors[i] = in.decodeByte();
			itemCounts[i] = in.decodeShort();
		}
	}
	/**
	 * Delegates to the base item's temporary count.
	 */
	public byte getCount() {
		return itemBase.getTempCount();
	}
	/**
	 * Each entry starts with a /m marker. The header comes first, then one line per attached
	 * property.
	 */
	public String appendDesc(){
		StringBuffer sb=new StringBuffer();
		//得到所有的属性加描述
		
		sb.append("/m");
		sb.append(MultiText.getColorString(0x908858, "套装奖励:"));
		for (int j = 0; j < ap.getPropCount(); j++) {
			//属性加值
			String str=PropID.getDesc(ap.getPropID()[j], ap.getPropValue()[j]);
			
			sb.append("/m");
			// Labels start at 2 pieces, so with three properties the labels are (2件), (3件) and
			// (4件).
			str="("+(j+2)+"件)"+str;
			sb.append(MultiText.getColorString(0x6A6C6A,str));
		}
		
		return sb.toString();
	}
}
