/*
 * Decodes shop replies (a board text pair, a promotion text, a grouped item list and a purchase
 * text) into public fields, and builds four outgoing shop requests. Each parse branch fills its
 * fields first and sets its Enable flag last.
 */
package net.lorrarix;

import data.item.ItemsArray;
import data.shop.ItemValueShop;

import net.ConnPool;
import net.Packet;

public class ShopHandler extends Handler {

	public ShopHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	public boolean bbsEnable;
	public String bbsDesc;
	public String bbsScroll;

	public boolean promotionEnable;
	public String promotionDesc;

	public boolean listEnable;

	public byte listAllSize;
	public short listAllCount[];
	public ItemsArray listAllItems[];

	public boolean buyEnable;
	public String buyDesc;

	@Override
	public void parse(Packet in) {
		// The mask keeps the low 8 bits, so the packet type is compared as a value from 0 to 255.
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 1:
			bbsDesc = in.decodeString();
			bbsScroll = in.decodeString();
			bbsEnable = true;
			break;

		case 3:
			promotionDesc = in.decodeString();
			promotionEnable = true;
			break;

		case 5:
			// A byte group count comes first. Each group then has a short item count and that many
			// ItemValueShop records. For example, counts of 2, then 3 and 0, give two ItemsArray
			// objects, and the second one is empty.
			listAllSize = in.decodeByte();
			listAllCount = new short[listAllSize];
			listAllItems = new ItemsArray[listAllSize];
			for (int j = 0; j < listAllSize; j++) {
				listAllCount[j] = in.decodeShort();
				listAllItems[j] = new ItemsArray(listAllCount[j]);
				for (int i = 0; i < listAllCount[j]; i++) {
					ItemValueShop ivs = new ItemValueShop(in);
					listAllItems[j].append(ivs);
				}
			}
			listEnable = true;
			break;
		case 7:
			buyDesc = in.decodeString();
			buyEnable = true;
			break;
		}
	}

	/**
	 * 购买商品;
	 */
	public void reqBuy(byte type, byte id, byte num, byte moneytype) {
		Packet p = new Packet(3078);
		p.enter(type);
		p.enter(id);
		p.enter(num);
		p.enter(moneytype);
		send(p);
	}

	/**
	 * 获取商品列表
	 */
	public void reqList() {
		Packet p = new Packet(3076);
		send(p);
	}

	/**
	 * 获取优惠信息
	 */
	public void reqPromotion() {
		Packet p = new Packet(3074);
		send(p);
	}

	/**
	 * 获取论坛信息
	 */
	public void reqBbs() {
		Packet p = new Packet(3072);
		send(p);
	}
}
