/*
 * Handles the NPC services: buy and sell lists, repair, depot items and money, dialogue tips,
 * steal, gamble, presents, exchange and NPC battle. Each req method builds a Packet with a 0x05xx
 * type, writes the NPC coordinates and arguments in order, and sends it. In each such type the low
 * byte is one below a parse case, e.g. 0x0500 and 0x01, 0x0548 and 0x49. parse dispatches on that
 * low byte, keeps the header option, decodes the body into public fields and sets the matching
 * Enable flag. After the constructor, nothing in this class resets those flags to false; some
 * replies also update the shared bag, equipment and map singletons.
 */
package net.lorrarix;

import data.exchange.ItemValueExchange;
import data.item.BagItems;
import data.item.EquipItems;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.map.MapLayout;

import net.ConnPool;
import net.Encoder;
import net.Packet;

public class NpcHandler extends Handler {
	/**
	 * Depot money state from cases 0x25 and 0x27: the option byte, the amount reported on success,
	 * and the error or tip text.
	 */
	public boolean depotGetMoneyEnable;
	public byte depotGetMoneyOption;
	public int depotGetMoneyReal;
	public String depotGetMoneyError;
	public boolean depotPutMoneyEnable;
	public byte depotPutMoneyOption;
	public int depotPutMoneyReal;
	public String depotPutMoneyTip;
	/**
	 * Dialogue reply state from case 0x29: tipDesc is filled when the option is 0 and tipError
	 * otherwise, so each reply refreshes only one of them.
	 */
	public boolean tipEnable;
	public byte tipOption;
	public String tipError;
	public String tipDesc;

	public boolean stealEnable;
	public byte stealOption;
	public String stealTip;

	// 买卖
	public boolean salesListEnable;
	public boolean buyEnable;
	public boolean sellEnable;
	public byte salesListOption;
	public byte buyOption;
	public byte sellOption;
	/**
	 * Replaced only by a case 0x01 reply whose option is 0; an error reply leaves the previous
	 * list in place.
	 */
	public ItemsArray salesListItems;
	/**
	 * Last item bought; parse also puts this same object into the BagItems singleton.
	 */
	public ItemValue buyItem;

	public boolean repairCostEnable;
	public byte repairCostOption;
	public short repairCostCount;
	public int repairCostMoney;
	/**
	 * Parallel arrays from case 0x09; after deleteRepairCost shifts them, only the first
	 * repairCostCount entries are live.
	 */
	public short[] repairCostKey;
	public int[] repairCostPrice;

	public boolean repairItemEnable;
	public byte repairItemOption;
	public boolean repairItemsEnable;
	public byte repairItemsOption;
	public short sellCount;
	public byte[] sellResult;
	/**
	 * Read as the first byte of a successful sales-list reply, before the item count.
	 */
	public byte agio;
	/**
	 * Bag keys from the sell reply, parallel to sellResult.
	 */
	public short[] itemIndex;

	// 仓库
	public boolean depotListEnable;
	public boolean depotGetEnable;
	public boolean depotPutEnable;

	public byte depotListOption;
	public byte depotGetOption;
	public byte depotPutOption;
	public short depotListMaxCount;
	public int depotListMoney;
	/**
	 * Built with the depot's maximum capacity, not its current item count.
	 */
	public ItemsArray depotListItems;
	public byte[] getResult;
	public short putCount;
	public short getCount;
	public short[] getitemIndex;
	/**
	 * Entry i stays null whenever getResult[i] is nonzero, because no item body is read for that
	 * slot.
	 */
	public ItemValue[] getitemValues;
	public short[] putitemIndex;
	public byte[] putResult;

	// 礼包猜拳
	public boolean gambleBuyEnable;
	public byte gambleResultOption;
	public String gambleResult;
	public boolean gambleEnable;
	public byte gambleOption;
	public short gambleCount;
	public short[] gambleID;
	/**
	 * priceType, price and gambleItems run parallel to gambleID, one entry per offer.
	 */
	public byte[] priceType;
	public int[] price;
	public String gambleTip;
	public ItemsArray gambleItems;

	public boolean presentEnable;
	public byte presentOption; // 礼包领取
	public byte presentTipOption; // 礼包领取tip
	public byte presentGetOption;

	public boolean presentTipEnable;
	public String presentTip;
	public boolean presentGetEnable;

	public String presentresult;
	public String falseTip;
	public byte presentCount;
	public int[] presentIds;
	public String[] presentNames;
	public String presentItemName;
	public byte presentItemColor;
	// 兑换
		public boolean exchangeEnable;
		public boolean exchangeCodeEnable;
		public String exchangeTip;
		public byte exchangeOption;
		public short exchangecount;
		public ItemsArray exchangeItems;
		public byte exchangeBuyOption;
		public String exchangeBuyString;
		public boolean exchangeBuyEnable;
		public String exchangeErrorTip;

	public boolean npcBattleEnable;
	public String npcBattleTip;

	/**
	 * Java already starts every boolean false, so these assignments cover only some of the Enable
	 * flags. Registration with ConnPool happens after they are set.
	 */
	public NpcHandler(int procotolType) {
		super(procotolType);
		salesListEnable = false;
		buyEnable = false;
		sellEnable = false;
		repairCostEnable = false;
		repairItemEnable = false;
		repairItemsEnable = false;
		depotListEnable = false;
		depotGetEnable = false;
		depotPutEnable = false;
		stealEnable = false;
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// Only the low byte of the type selects the case, e.g. a type of 0x0501 gives 0x01. The
		// mask keeps the value in 0..255.
		int pst = in.getType() & 0x000000FF;
		switch (pst) {
		case 0x01:
			salesListOption = option;
			if (option == 0) {
				// A successful body is a discount byte, then a signed count byte, then that many
				// items read in order by ItemValue.read.
				agio = in.decodeByte();
				byte count = in.decodeByte();
				salesListItems = new ItemsArray(count);
				for (int i = 0; i < count; ++i) {
					ItemValue item = ItemValue.read(in);
					salesListItems.put(item);
				}
			}
			salesListEnable = true;
			break;

		case 0x03:
			buyOption = option;
			if (option == 0) {
				ItemValue loot = ItemValue.read(in);
				this.buyItem = loot;
				// The bought item is also added to the shared bag as well as kept in buyItem.
				BagItems bag = BagItems.getInstance();
				bag.put(loot);
			}
			buyEnable = true;
			break;

		case 0x07:
			sellOption = option;
			// Unlike most cases, the sell body is read whatever the option is: a short count, then
			// pairs of a short bag key and a result byte.
			sellCount = in.decodeShort();

			itemIndex = new short[sellCount];
			sellResult = new byte[sellCount];
			for (int i = 0; i < sellCount; ++i) {
				itemIndex[i] = in.decodeShort();
				sellResult[i] = in.decodeByte();
			}
			sellEnable = true;
			break;

		case 0x09:
			repairCostOption = option;
			if (option == 0) {
				// The total starts from the leading int and then adds each listed price, e.g. 100
				// with prices 30 and 20 gives 150.
				repairCostMoney = in.decodeInt();
				repairCostCount = in.decodeShort();
				repairCostKey = new short[repairCostCount];
				repairCostPrice = new int[repairCostCount];
				for (int i = 0; i < repairCostCount; ++i) {
					repairCostKey[i] = in.decodeShort();
					repairCostPrice[i] = in.decodeInt();
					repairCostMoney += repairCostPrice[i];
				}
			}
			repairCostEnable = true;
			break;

		case 0x11:
			repairItemOption = option;
			if (option == 0) {
				// isEquip 2 means the short is an equipment slot, narrowed to a byte, and 1 means
				// a bag key. Any other value repairs nothing, but the flag is still set.
				byte isEquip = in.decodeByte();
				short locwhere = in.decodeShort();
				if (isEquip == 2) {
					EquipItems equip = EquipItems.getInstance();
					ItemValue iv = equip.get((byte) locwhere);
					iv.repair();
				} else if (isEquip == 1) {
					BagItems bag = BagItems.getInstance();
					ItemValue iv = bag.getByKey(locwhere);
					iv.repair();
				}
			}
			repairItemEnable = true;
			break;

		case 0x13: {
			if (option == 0) {
				// The body is a short count of bag keys, then a byte count of equipment slots.
				// Keys or slots that no longer resolve to an item are skipped.
				short bagsize = in.decodeShort();
				for (int i = 0; i < bagsize; i++) {
					short itemkey = in.decodeShort();
					BagItems bag = BagItems.getInstance();
					ItemValue iv;
					iv = bag.getByKey(itemkey);
					if (iv != null) {
						iv.repair();
					}
				}
				byte equipize = in.decodeByte();
				for (int i = 0; i < equipize; i++) {
					byte bodyloc = in.decodeByte();
					EquipItems equipbag = EquipItems.getInstance();
					ItemValue iv = equipbag.get(bodyloc);
					if (iv != null) {
						iv.repair();
					}
				}
			}
		}
			// The option and the flag are set after the block, so an error reply still raises
			// repairItemsEnable.
			repairItemsOption = option;
			repairItemsEnable = true;
			break;

		case 0x15: {
			depotListOption = option;
			if (option == 0) {
				depotListMoney = in.decodeInt();
				short maxcount = in.decodeShort();
				depotListMaxCount = maxcount;
				short count = in.decodeShort();
				// The capacity is maxcount, while only count items follow. For example, maxcount
				// 40 and count 3 read three items into a 40-slot array.
				depotListItems = new ItemsArray(maxcount);
				for (int i = 0; i < count; ++i) {
					ItemValue iv = ItemValue.read(in);
					depotListItems.put(iv);
				}
			}
		}
			depotListEnable = true;
			break;

		case 0x17:
			depotGetOption = option;
			if (depotGetOption == 0) {
				getCount = in.decodeShort();
				getitemIndex = new short[getCount];
				getResult = new byte[getCount];
				getitemValues = new ItemValue[getCount];
				for (int i = 0; i < getCount; ++i) {
					getitemIndex[i] = in.decodeShort();
					getResult[i] = in.decodeByte();
					// An item body is read only for slots whose result byte is 0, so the read
					// position depends on each earlier slot's result.
					if (getResult[i] == 0)
						getitemValues[i] = ItemValue.read(in);
				}
			}
			depotGetEnable = true;
			break;

		case 0x19:
			depotPutOption = option;
			if (depotPutOption == 0) {
				putCount = in.decodeShort();
				putitemIndex = new short[putCount];
				putResult = new byte[putCount];
				for (int i = 0; i < putCount; ++i) {
					putitemIndex[i] = in.decodeShort();
					putResult[i] = in.decodeByte();
				}
			}
			depotPutEnable = true;
			break;

		case 0x21:
			stealOption = option;
			if (stealOption == 0)
				stealTip = in.decodeString();
			stealEnable = true;
			break;

		case 0x23: {
			// This case stores no option and sets no flag. Each record holds x, y, a shadow byte
			// and an action int, and is applied at once to the MapLayout singleton's elements at
			// that position.
			byte count = in.decodeByte();
			for (int i = 0; i < count; ++i) {
				byte npcx = in.decodeByte();
				byte npcy = in.decodeByte();
				byte isshadow = in.decodeByte();
				int npcaction = in.decodeInt();
				MapLayout layout = MapLayout.getInstance();
				layout.getElements().updateNpcAction(npcx, npcy, npcaction,
						isshadow);
			}
		}
			break;

		case 0x25:
			depotGetMoneyOption = option;
			// Option 0 carries the amount actually withdrawn; any other option carries an error
			// string instead.
			if (option == 0) {
				depotGetMoneyReal = in.decodeInt();
			} else
				depotGetMoneyError = in.decodeString();
			depotGetMoneyEnable = true;
			break;

		case 0x27:
			depotPutMoneyOption = option;
			// The deposit reply always carries a string, whatever the option.
			depotPutMoneyTip = in.decodeString();
			depotPutMoneyEnable = true;
			break;

		case 0x29:
			tipOption = option;
			if (option == 0) {
				tipDesc = in.decodeString();
			} else {
				tipError = in.decodeString();
			}
			tipEnable = true;
			break;

		case 0x31: // 猜拳
			gambleOption = option;
			// A positive option carries only a tip and 0 carries the offer list. A negative option
			// decodes nothing but still sets gambleEnable.
			if (option > 0) {
				gambleTip = in.decodeString();
			} else if (option == 0) {
				gambleCount = in.decodeShort();
				gambleID = new short[gambleCount];
				gambleItems = new ItemsArray(gambleCount);
				priceType = new byte[gambleCount];
				price = new int[gambleCount];
				for (int i = 0; i < gambleCount; ++i) {
					gambleID[i] = in.decodeShort();
					ItemValue iv = ItemValue.read(in);
					gambleItems.put(iv);
					priceType[i] = in.decodeByte();
					price[i] = in.decodeInt();
				}
			}
			gambleEnable = true;
			break;

		case 0x33: // 猜拳购买
			gambleResultOption = option;
			gambleResult = in.decodeString();
			gambleBuyEnable = true;
			break;

		case 0x35:
			presentOption = option;
			if (option > 0) {
				falseTip = in.decodeString();
			} else if (option == 0) {
				// presentCount is a signed byte, so a list holds at most 127 entries.
				presentCount = in.decodeByte();
				presentIds = new int[presentCount];
				presentNames = new String[presentCount];
				for (int i = 0; i < presentCount; ++i) {
					presentIds[i] = in.decodeInt();
					presentNames[i] = in.decodeString();
				}
			}
			presentEnable = true;
			break;

		case 0x37: // 礼包提示
			// Writes presentOption, the same field that case 0x35 uses, not presentTipOption.
			presentOption = option;
			presentTip = in.decodeString();
			presentTipEnable = true;
			break;
		case 0x39: // 礼包领取
			presentGetOption = option;
			if (option > 0) {
				presentresult = in.decodeString();
			} else if (option == 0) {
				presentItemName = in.decodeString();
				presentItemColor = in.decodeByte();
			}
			presentGetEnable = true;
			break;
		case 0x41: // 兑换
			exchangeOption = option;
			// Only the success branch sets exchangeEnable; an error reply stores exchangeErrorTip
			// and leaves the flag as it was.
			if (exchangeOption > 0) {
				exchangeErrorTip = in.decodeString();
			} else if (exchangeOption == 0) {
				exchangecount = in.decodeShort();
				exchangeItems = new ItemsArray(exchangecount);
				for (int i = 0; i < exchangecount; ++i) {
					// Each ItemValueExchange reads its own fields from the packet, so the items
					// must be decoded strictly in order.
					ItemValueExchange ive = new ItemValueExchange(in);
					exchangeItems.append(ive);
				}
				exchangeEnable = true;
			}
			break;
		case 0x43: // 兑换购买
			// The result code here comes from the first body byte, not from the header option.
			exchangeBuyOption = in.decodeByte();
			exchangeBuyString = in.decodeString();
			exchangeBuyEnable = true;
			break;

		case 0x45: {
			npcBattleTip = in.decodeString();
			npcBattleEnable = true;
		}
			break;
		case 0x49:
			exchangeTip =in.decodeString();
			exchangeCodeEnable=true;
			break;
			
		}

	}
/**
 * Sends only the NPC's x and y; the matching parse case is 0x45.
 */
public void reqNpcBattle(byte npcx ,byte npcy){
	Packet out = new Packet();
	out.setType(0x0544);
	out.enter(npcx);
	out.enter(npcy);
	send(out);	
}
/**
 * Puts the option in the header, then writes x, y, the type, a short item id and a count byte; the
 * matching parse case is 0x43.
 */
public void reqExchangeBuy(byte npcx,byte npcy,byte type,short itemId,byte num,byte option){
	Packet out = new Packet();
	out.setType(0x0542);
	out.setOption(option);
	out.enter(npcx);
	out.enter(npcy);
	out.enter(type);
	out.enter(itemId);
	out.enter(num);
	send(out);
}
/**
 * Unlike reqExchangeBuy, this writes the option into the body after the coordinates rather than
 * setting it on the header.
 */
public void reqExchange(byte npcx,byte npcy,byte option){
	Packet out = new Packet();
	out.setType(0x0540);
	out.enter(npcx);
	out.enter(npcy);
	out.enter(option);
	send(out);
	}
public void presentGet(byte npcx ,byte npcy ,int presentid){
	Packet out = new Packet();
	out.setType(0x0538);
	out.enter(npcx);
	out.enter(npcy);
	out.enter(presentid);
	send(out);
}
/**
 * Sends only the present id, with no NPC coordinates.
 */
public void reqPresentTip(int presentId){
	Packet out = new Packet();
	out.setType(0x0536);
	out.enter(presentId);
	send(out);
}
public void reqPresent(byte npcx,byte npcy){
	Packet out = new Packet();
	out.setType(0x0534);
	out.enter(npcx);
	out.enter(npcy);
	send(out);
}

/**
 * gambleID is one of the ids listed by case 0x31; the matching parse case is 0x33.
 */
public void reqBuyWin(byte npcx, byte npcy,short gambleID,short key,byte itemcount){
	Packet out =new Packet();
	out.setType(0x0532);
	out.enter(npcx);
	out.enter(npcy);
	out.enter(gambleID);
	out.enter(key);
	out.enter(itemcount);
	send(out);
}
public void reqGamble(byte npcx, byte npcy) {
	Packet out = new Packet();
	out.setType(0x0530);
	out.enter(npcx);
	out.enter(npcy);
	send(out);
}
	/********************** 请求npc对话内容 ***************/
	public void reqTip(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0528);
		// The two preallocated bytes match the two coordinate bytes written next.
		out.setBody(new byte[2]);// 预分配body
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqSteal(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0520);
		out.setOption((byte) 0);
		out.setBody(new byte[2]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/******************** 请求仓库存入 ****************/
	public void reqDepotPut(byte option, byte npcx, byte npcy, short putCount,
			short[] itemkey, byte[] itemnum) {
		Packet out = new Packet();
		out.setType(0x0518);
		out.setOption(option);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(putCount);// 存入物品个数
		for (int i = 0; i < itemkey.length; i++) {
			out.enter(itemkey[i]);// 存入物品在包裹中的index
			out.enter(itemnum[i]);
		}
		send(out);
	}

	/******************* 请求仓库取出物品 ***********************/
	public void reqDepotGet(byte option, byte npcx, byte npcy, short getCount,
			short[] itemkey, byte[] itemnum) {
		Packet out = new Packet();
		out.setType(0x0516);
		out.setOption(option);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(getCount);
		for (int i = 0; i < itemkey.length; i++) {
			out.enter(itemkey[i]);// 取出物品在仓库中的index
			out.enter(itemnum[i]);
		}
		send(out);
	}

	/****************** 请求获取仓库列表 **********************/
	public void reqDepotList(byte option, byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0514);
		// The three preallocated bytes hold the option, x and y, since here the option goes in the
		// body.
		out.setBody(new byte[3]);
		out.enter(option);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/**************** 请求修复所有物品 ************************/
	public void reqRepairItems(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0512);
		out.setBody(new byte[4]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/************ 请求修复一件物品 *****************/
	public void reqRepairItem(byte option, byte npcx, byte npcy, short itemkey) {
		Packet out = new Packet();
		out.setType(0x0510);
		out.setOption(option);
		// Four bytes: x, y and the short item key.
		out.setBody(new byte[4]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(itemkey);
		send(out);
	}

	/********************** 请求修复费用 **********************/
	public void reqRepairCost(byte option, byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0508);
		out.setOption(option);
		out.setBody(new byte[2]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/************************* 请求卖物品 **************************/
	public void reqSell(byte npcx, byte npcy, short sellCount, short[] itemkey,
			byte[] num) {
		// Pairs follow itemkey.length, so num must be at least as long as itemkey; sellCount is
		// written as given.
		Packet out = new Packet();
		out.setType(0x0506);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(sellCount);
		for (int i = 0; i < itemkey.length; i++) {
			out.enter(itemkey[i]);
			out.enter(num[i]);
		}
		send(out);
	}

	public void reqBuy(byte npcx, byte npcy, short itemkey, byte buycount) {
		Packet out = new Packet();
		out.setType(0x0502);
		// Five bytes: x, y, a short item key and a count byte.
		out.setBody(new byte[5]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(itemkey);
		out.enter(buycount);
		send(out);
	}

	/*********************** 请求买卖列表 *************************************/
	public void reqSalesList(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x0500);
		out.setBody(new byte[2]);// 预分配body
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/**
	 * Decrements repairCostCount, then shifts the later entries left. For example, count 3 and
	 * index 0 copy slot 1 to 0 and slot 2 to 1, leaving count 2. The array lengths stay the same,
	 * the old last entry remains past the count, and repairCostMoney is not reduced. index must be
	 * below the old count.
	 */
	public void deleteRepairCost(int index) {
		--this.repairCostCount;
		for (int i = index; i < this.repairCostCount; ++i) {
			this.repairCostKey[i] = this.repairCostKey[i + 1];
			this.repairCostPrice[i] = this.repairCostPrice[i + 1];
		}
	}

	public void reqDepotGetMoney(byte option, byte npcx, byte npcy, int money) {
		Packet out = new Packet();
		out.setType(0x0524);
		out.setOption(option);
		// Six bytes: x, y and the int amount.
		out.setBody(new byte[6]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(money);
		send(out);
	}

	public void reqDepotPutMoney(byte option, byte npcx, byte npcy, int money) {
		Packet out = new Packet();
		out.setType(0x0526);
		out.setOption(option);
		out.setBody(new byte[6]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(money);
		send(out);
	}

	/**
	 * Drops only the sales, repair-cost, depot-list, steal, depot-money and tip references. The
	 * Enable flags, the options, and the gamble, present and exchange data keep their values.
	 */
	public void clean() {
		salesListItems = null;
		buyItem = null;

		repairCostKey = null;
		repairCostPrice = null;

		depotListItems = null;

		stealTip = null;

		depotGetMoneyError = null;
		depotPutMoneyTip = null;

		tipError = null;
		tipDesc = null;
	}
	public void reqExchangeCode(byte npcx, byte npcy ,String code){
		Packet out = new Packet();
		out.setType(0x0548);
		out.enter(npcx);
		out.enter(npcy);
		// The code's bytes from Encoder.getBytes follow the coordinates; the reply is parse case
		// 0x49, which fills exchangeTip.
		byte[] bytes = Encoder.getBytes(code);
		out.enter(bytes);
		send(out);
	}
}
