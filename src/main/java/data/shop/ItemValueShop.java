/*
 * Decodes a shop entry from a packet, adding prices in two currencies and a consumer-credit bonus
 * to an ItemValue, and renders them as display text. The constructor must run first, because
 * getDesc and getCount both read itemBase and the price fields it fills. getDesc builds the text
 * in a fixed order: price lines, then the credit line, then the item description, then the stack
 * size.
 */
package data.shop;

import data.item.ItemBase;
import data.item.ItemValue;

import net.Packet;

import tool.MultiText;

public class ItemValueShop extends ItemValue
{
	/** 物品id*/
	public byte		id;
	/** 金券原价*/
	public short	jinquanPrice;
	/** 金券现价*/
	public short	jinquanDiscount;
	/** 元宝原价*/
	public short	yuanbaoPrice;
	/** 元宝现价*/
	public short	yuanbaoDiscount;
	/**消费积分*/
	public int consumerCredits;

	public ItemValueShop(Packet p)
	{
		// The wire order is the item base, then id, the four prices and the credits; changing the
		// order of these reads misaligns every later field.
		itemBase = ItemBase.read(p);
		id = p.decodeByte();
		jinquanPrice = p.decodeShort();
		jinquanDiscount = p.decodeShort();
		yuanbaoPrice = p.decodeShort();
		yuanbaoDiscount = p.decodeShort();
		consumerCredits = p.decodeInt();
	}

	@Override
	public byte getCount()
	{
		// Reports the item base's temporary count rather than a count stored here.
		return itemBase.getTempCount();
	}

	public byte getId()
	{
		return id;
	}

	public String getDesc()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getColorMaxName());
		// With both current prices positive, the original-price line lists each currency whose
		// current price differs from its original. For yuanbao 100 now 80 and jinquan 50 now 50,
		// it shows only 100 yuanbao, and the current line then shows 80 or 50.
		if (yuanbaoDiscount > 0 && jinquanDiscount > 0){
			if(yuanbaoDiscount != yuanbaoPrice && jinquanDiscount != jinquanPrice){
				//原价
				sb.append("/m");
				sb.append("原价:");
				sb.append(yuanbaoPrice).append(MultiText.getYuanbaoString());
				sb.append(" 或 ");
				sb.append(jinquanPrice).append(MultiText.getJinquanString());
			}else if(yuanbaoDiscount != yuanbaoPrice){
				sb.append("/m");
				sb.append("原价:");
				sb.append(yuanbaoPrice).append(MultiText.getYuanbaoString());
			}else if(jinquanDiscount != jinquanPrice){
				sb.append("/m");
				sb.append("原价:");
				sb.append(jinquanPrice).append(MultiText.getJinquanString());
			}
			//现在价格
			sb.append("/m");
			sb.append(MultiText.getColorString(0xFFFF00,"现价:"));
			sb.append(MultiText.getColorString(0xFFFF00,yuanbaoDiscount + "")).append(MultiText.getYuanbaoString());
			sb.append(MultiText.getColorString(0xFFFF00," 或 "));
			sb.append(MultiText.getColorString(0xFFFF00,jinquanDiscount + "")).append(MultiText.getJinquanString());
		}else if(yuanbaoDiscount > 0){
			if(yuanbaoDiscount != yuanbaoPrice){
				sb.append("/m");
				sb.append("原价:");
				sb.append(yuanbaoPrice).append(MultiText.getYuanbaoString());
			}
			sb.append("/m");
			sb.append(MultiText.getColorString(0xFFFF00,"现价:"));
			sb.append(MultiText.getColorString(0xFFFF00,yuanbaoDiscount + "")).append(MultiText.getYuanbaoString());
			
		}else if(jinquanDiscount > 0){
			if(jinquanDiscount != jinquanPrice){
				sb.append("/m");
				sb.append("原价:");
				sb.append(jinquanPrice).append(MultiText.getJinquanString());
			}
			sb.append("/m");
			sb.append(MultiText.getColorString(0xFFFF00,"现价:"));
			sb.append(MultiText.getColorString(0xFFFF00,jinquanDiscount + "")).append(MultiText.getJinquanString());
		}
		//消费积分
		if(consumerCredits > 0){
			// Each section begins with the /m marker instead of ending with one.
			sb.append("/m");
			sb.append(MultiText.getColorString(0xFFFF00,"元宝购买送积分"));
			sb.append(MultiText.getColorString(0x00FF00,consumerCredits + "")).append(MultiText.getConsumerString());
		}
		sb.append("/m");
		sb.append(itemBase.getDesc());
		// Stack size appears only when canFold is true, and uses the base's maximum count.
		if (canFold()){
			sb.append("/m");
			sb.append("每组堆叠:").append(itemBase.getMaxCount());
		}
		return sb.toString();
	}
}
