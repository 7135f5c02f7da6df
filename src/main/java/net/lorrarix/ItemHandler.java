/*
 * Decodes item-related server replies into shared client state (bag, worn equipment, charms, hero
 * currencies, hero appearance) and builds the matching request packets. parse picks a case from
 * the low byte of the packet type. Most cases store the reply's option or data in public fields
 * and set a matching ...Enable flag that callers poll; nothing in this class sets those flags back
 * to false. Each request method writes its arguments, in order, into a fixed-size body and hands
 * the packet to send. clean drops the string and item results left behind by replies.
 */
package net.lorrarix;

import adapter.SkillsList;

import data.item.BagItems;
import data.item.CharmItems;
import data.item.EquipItems;
import data.item.ItemPicValue;
import data.item.ItemValue;
import data.item.ItemsArray;

import game.RoleContainer;
import game.message.PickUpList;
import game.message.PickUpShowItem;
import game.role.RoleHero;
import game.world.BattleArea;

import net.ConnPool;
import net.IPacketCallback;
import net.Packet;

import resource.animi.HeroAnimi;

import tool.MultiText;

/**
 * 物品处理
 */
public class ItemHandler extends Handler {

	public ItemHandler(int procotolType) {
		super(procotolType);
		// Registers the handler with ConnPool as soon as it is built.
		ConnPool.register(this);
	}

	// 拾取
	public boolean				noticeEnable		= false;
	/**
	 * -1 is the value held before any reply has set the option.
	 */
	public byte					noticeOption		= -1;
	/**
	 * Entry count of the last bag-change notice, read as a signed byte.
	 */
	public byte					noticeNum			= 0;

	// 丢弃
	public boolean				discardEnable		= false;
	public byte					discardOption		= -1;

	// 使用
	public boolean				clientUseEnable		= false;
	public byte					clientUseOption		= -1;

	// 穿装备
	public boolean				equipEnable			= false;
	public byte					equipOption			= -1;
	/**
	 * Body slot from a successful equip reply; it keeps its previous value when equipOption is
	 * nonzero.
	 */
	public byte					equipBody;

	// 穿装备错误信息
	public String				equipError;

	// 脱装备
	public boolean				unequipEnable		= false;
	public byte					unequipOption		= -1;

	public boolean				bagSyncEnable		= false;
	public short				bagSyncNum			= 0;
	/**
	 * 0 means a bag sync, 1 a capacity change and any other value a depot sync (see resBagSync).
	 */
	public byte					bagSyncOption;

	public short				depotListMaxCount;
	/**
	 * Rebuilt from scratch by every depot sync, not merged with earlier contents.
	 */
	public ItemsArray			depotListItems;

	public boolean				equipItemsEnable	= false;
	public boolean				charmItemsEnable	= false;
	public boolean				charmEquipEnable	= false;
	public boolean				charmUnequipEnable	= false;

	public byte					charmUnequipOption;
	public byte					charmEquipOption;
	public short				charmEquipNewKey;

	public byte					equipDuraLoseSize;

	public boolean				equipDuraEnable		= false;
	public boolean				equipShowEnable		= false;
	public boolean				identifyEnable		= false;
	public byte					identifyOption;
	public ItemValue			identifyItem;

	public boolean				useBoxEnable;
	public String				useBoxMsg;

	public boolean				serverUseEnable;
	public String				serverUseDesc;

	@Override
	public void parse(Packet in) {
		// The option is read once up front because cases 35 and 49 branch on it.
		byte option = in.getOption();
		// Only the low 8 bits pick the case; for example a type of 0x0207 selects case 7.
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 1: {
			// One action byte covers every entry: 0 adds an item, 1 removes count from a key, 2
			// replaces the item at its key. Any other value reads nothing for each entry.
			byte b = in.decodeByte();
			// A count above 127 arrives negative, so the loop does not run.
			noticeNum = in.decodeByte();
			for (int i = 0; i < noticeNum; i++) {
				if (b == 0) {// 0加入
					ItemValue iv = ItemValue.read(in);
					BagItems.getInstance().put(iv);
				} else if (b == 1) {// 1减少
					short key = in.decodeShort();
					byte count = in.decodeByte();
					BagItems.getInstance().removeByKey(key, count);
				} else if (b == 2) {// 2更新
					ItemValue iv = ItemValue.read(in);
					BagItems.getInstance().setByKey(iv.getKey(), iv);
				}
			}
			// Set even when the notice has no entries.
			noticeEnable = true;
			break;
		}

		case 3:
			discardOption = in.getOption();
			discardEnable = true;
			break;
		case 5:
			clientUseOption = in.getOption();
			clientUseEnable = true;
			break;
		case 7:
			equipOption = in.getOption();
			// Option 0 means success and carries the slot; any other option carries an error
			// string instead.
			if (equipOption == 0) {
				equipBody = in.decodeByte();
			} else {
				equipError = in.decodeString();
			}
			equipEnable = true;
			break;
		case 9:
			unequipOption = in.getOption();
			unequipEnable = true;
			break;

		case 17:
			resBagSync(in.getOption(), in);
			break;
		case 19:// 穿戴装备同步
			try {
				// With 1 the worn equipment is cleared before reading, so the reply replaces it;
				// otherwise it is read over what is already there.
				byte clean = in.decodeByte();
				if (clean == 1) {// 1重置
					EquipItems.getInstance().clean(in);
				}
				EquipItems.getInstance().read(in);
				// The bow check runs after the read, so it sees the weapon just received.
				if (EquipItems.getInstance().isWeaponBow()) {
					SkillsList.getSkillbow();
				}

				equipItemsEnable = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 21:
			charmUnequipOption = in.getOption();
			charmUnequipEnable = true;
			break;
		case 23:
			try {
				short maxCount = in.decodeShort();
				CharmItems.init(maxCount);
				CharmItems ci = CharmItems.getInstance();
				// Capacity is applied first, then the list is reset and refilled, so the reply
				// replaces all charms.
				ci.init();
				byte charmnum = in.decodeByte();
				for (int i = 0; i < charmnum; i++) {
					ItemValue item = ItemValue.read(in);
					ci.put(item);
				}

				charmItemsEnable = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 53: {
			byte count = in.decodeByte();
			for (int i = 0; i < count; i++) {
				byte color = in.decodeByte();
				String name = in.decodeString();
				// Color and name are read before the range check, so a skipped entry still uses up
				// its bytes and the next entry stays aligned.
				if (color < 0 || color >= ItemValue.COLOR_ITEM.length) {
					continue;
				}
				PickUpShowItem pi = new PickUpShowItem(ItemValue.COLOR_ITEM[color], name);
				PickUpList.getIns().addItem(pi);
			}
			break;
		}
		case 25:
			charmEquipOption = in.getOption();
			if (charmEquipOption == 0) {
				// The first short is read and thrown away; only the second is kept as the new key.
				in.decodeShort();
				charmEquipNewKey = in.decodeShort();
			}
			charmEquipEnable = true;
			break;
		case 33:
			equipDuraLoseSize = in.decodeByte();
			for (int i = 0; i < equipDuraLoseSize; i++) {
				byte bodyloc = in.decodeByte();
				int dura = in.decodeInt();
				ItemValue iv = EquipItems.getInstance().get(bodyloc);
				// Empty slots are skipped, but their slot and durability bytes have already been
				// read.
				if (iv != null) {
					iv.itemBase.getEquipProp().setCurDurability(dura);
				}
			}
			break;
		case 35:
			// A negative option carries all seven values in this fixed order, and options 0 to 6
			// each carry one value. Any other option reads nothing.
			if (option < 0) {
				int jinbi = in.decodeInt();
				int jinquan = in.decodeInt();
				int yuanbao = in.decodeInt();
				int arenascore = in.decodeInt();
				int credit = in.decodeInt();
				int factioncredit = in.decodeInt();
				int consumescore = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setJinbi(jinbi);
				hero.setJinquan(jinquan);
				hero.setYuanbao(yuanbao);
				hero.setArenascore(arenascore);
				hero.setCredit(credit);
				hero.setFactionCredit(factioncredit);
				hero.setConsumeScore(consumescore);
			} else if (option == 0) {
				int jinbi = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setJinbi(jinbi);
			} else if (option == 1) {
				int jinquan = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setJinquan(jinquan);
			} else if (option == 2) {
				int credit = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setCredit(credit);
			} else if (option == 3) {
				int yuanbao = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setYuanbao(yuanbao);
			} else if (option == 4) {
				int arenascore = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setArenascore(arenascore);
			} else if (option == 5) {
				int factioncredit = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setFactionCredit(factioncredit);
			} else if (option == 6) {
				int consumescore = in.decodeInt();
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.setConsumeScore(consumescore);
			}
			break;
		case 37:
			resEquipPicInfo(in);
			break;
		case 39:
			identifyOption = in.getOption();
			if (identifyOption == 0) {
				// Only a successful reply carries an item; otherwise identifyItem keeps whatever
				// it held before.
				identifyItem = ItemValue.read(in);
			}
			identifyEnable = true;
			break;
		case 41: {
			short key = in.decodeShort();
			// Removes the charm without setting any flag.
			CharmItems.getInstance().removeByKey(key);
		}
			break;
		case 49: {
			StringBuffer sb = new StringBuffer();
			if (option == 0) {// 成功开启宝箱
				// Lines are joined with the "/m" marker, e.g. "成功打开宝箱：/m获得<gold>/m获得Potion*3".
				sb.append("成功打开宝箱：");
				int jinbi = in.decodeInt();
				if (jinbi > 0) {
					sb.append("/m");
					sb.append("获得").append(MultiText.getJinbiString(jinbi));
				}
				byte count = in.decodeByte();
				for (int i = 0; i < count; i++) {
					String name = in.decodeString();
					// Here the name comes before the color, the reverse of case 53.
					byte color = in.decodeByte();
					short num = in.decodeShort();
					sb.append("/m");
					sb.append("获得");
					if (color >= 0 && color < ItemValue.COLOR_ITEM.length) {
						// Color and count are folded into one string, e.g. name "Potion" and num 3
						// give "Potion*3" in that color.
						sb.append(MultiText.getColorString(ItemValue.COLOR_ITEM[color], name + '*' + num));
					} else {
						sb.append(name + '*' + num);
					}
				}
			} else {
				sb.append(in.decodeString());
			}
			useBoxMsg = sb.toString();
			useBoxEnable = true;
		}
			break;
		case 51: {
			serverUseDesc = in.decodeString();
			serverUseEnable = true;
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Clears only the reference results; the ...Enable flags are left as they are.
	 */
	public void clean() {
		equipError = null;
		identifyItem = null;
		useBoxMsg = null;
		serverUseDesc = null;
	}

	public void reqServerUse(short itemkey) {
		Packet out = new Packet();
		out.setType(818);
		// Two bytes fit the short item key.
		out.setBody(new byte[2]);
		out.enter(itemkey);
		send(out);
	}

	public void reqUseBox(short itemkey) {
		Packet out = new Packet();
		out.setType(816);
		out.setBody(new byte[2]);
		out.enter(itemkey);
		send(out);
	}

	public void reqIdentify(short itemid) {
		Packet out = new Packet();
		out.setType(806);
		out.setBody(new byte[2]);
		out.enter(itemid);
		send(out);
	}

	/**
	 * A single instance is reused: each reply resets and re-reads it, so the hero and callers all
	 * see it overwritten by the next reply.
	 */
	private ItemPicValue	itemPicValue	= new ItemPicValue();
	public IPacketCallback	itemPicValuePacketCallback;

	private void resEquipPicInfo(Packet in) {
		itemPicValue.init();
		itemPicValue.read(in);
		equipShowEnable = true;
		RoleHero hero = RoleContainer.getIns().getHero();
		// The animation, battle area and size are updated only when the hero already has an
		// animation. Width comes from the battle area and height from the first rectangle of the
		// animation.
		if (hero.getAnimi() != null) {
			HeroAnimi spriteAnimi = (HeroAnimi) hero.getAnimi();
			spriteAnimi.setPos(itemPicValue);
			BattleArea ba = spriteAnimi.getBattleArea();
			hero.setBattleArea(ba);
			hero.setRoleW(ba.getAttackedW());
			hero.setRoleH((short) spriteAnimi.getDaAnimi().getAnimi().getRectangle(0).h);
		}
		// Stored on the hero even when there is no animation.
		RoleContainer.getIns().getHero().setItemPicValue(itemPicValue);
		if (itemPicValuePacketCallback != null) {
			// The callback gets the packet after itemPicValue has read from it.
			itemPicValuePacketCallback.responseCallback(in);
		}
	}

	/**
	 * 脱护符
	 */
	public void reqCharmUnequip(short itemkey) {
		Packet p = new Packet();
		p.setType(788);
		p.setBody(new byte[2]);
		p.enter(itemkey);
		send(p);
	}

	/**
	 * 穿护符
	 */
	public void reqCharmEquip(short itemkey) {
		Packet p = new Packet();
		p.setType(792);
		p.setBody(new byte[2]);
		p.enter(itemkey);
		send(p);
	}

	/**
	 * 穿装备
	 */
	public void reqEquip(byte option, short itemkey, byte bodyLoc) {
		Packet p = new Packet();
		// The option travels in the header, and the body holds the short key followed by the slot
		// byte.
		p.setOption(option);
		p.setType(774);
		p.setBody(new byte[3]);
		p.enter(itemkey);
		p.enter(bodyLoc);
		send(p);
	}

	/**
	 * 背包同步
	 */
	public void reqBagSync(byte option) {
		Packet p = new Packet();
		p.setOption(option);
		p.setType(784);
		// The request has no body; the option in the header is its only content.
		send(p);
	}

	/**
	 * Every branch sets bagSyncEnable at the end, and bagSyncOption records which branch ran.
	 */
	private void resBagSync(byte option, Packet in) {
		bagSyncOption = option;
		if (option == 1) {// 重设背包容量
			short maxcount = in.decodeShort();
			// Changes capacity only; no items follow.
			BagItems.resize(maxcount);
		} else {
			if (option == 0) {// 0背包
				short maxcount = in.decodeShort();
				// Rebuilds the bag with the new capacity, then fills it with bagSyncNum items.
				BagItems.init(maxcount);
				bagSyncNum = in.decodeShort();
				for (int i = 0; i < bagSyncNum; i++) {
					ItemValue iv = ItemValue.read(in);
					BagItems.getInstance().put(iv);
				}
			} else {// 仓库
				short maxcount = in.decodeShort();
				depotListMaxCount = maxcount;
				short count = in.decodeShort();
				// The depot gets a fresh array sized to maxcount, then count items are put into
				// it.
				depotListItems = new ItemsArray(maxcount);
				for (int i = 0; i < count; i++) {
					depotListItems.put(ItemValue.read(in));
				}
			}
		}
		bagSyncEnable = true;
	}

	/**
	 * 脱装备
	 */
	public void reqUnequip(byte bodyLoc) {
		Packet p = new Packet();
		p.setType(776);
		p.setBody(new byte[3]);
		// Only the body slot byte is written.
		p.enter(bodyLoc);
		send(p);
	}

	/**
	 * 使用道具
	 */
	public void reqClientUse(short itemkey) {
		Packet p = new Packet();
		p.setType(772);
		p.setBody(new byte[2]);
		p.enter(itemkey);
		send(p);
	}

	/**
	 * 删除道具
	 */
	public void reqDiscard(short itemkey, byte num) {
		Packet p = new Packet();
		p.setType(770);
		p.setBody(new byte[3]);
		p.enter(itemkey);
		// The body holds the key and the number of items to discard.
		p.enter(num);
		send(p);
	}

	public ItemPicValue getItemPicValue() {
		return itemPicValue;
	}
}
