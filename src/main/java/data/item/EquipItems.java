/*
 * Tracks equipped items in slots indexed by the POS_ constants, each with an availability byte.
 * read decodes the slot entries from a packet, then the color, grade and suit properties. It
 * routes each item through equip, so two-hand and one-hand weapons displace each other. It also
 * keeps each lower slot's durability between reads and queues a burst tip when that value falls to
 * zero. getInstance lazily creates one shared object, while readEquips builds a separate one.
 */
package data.item;

import game.InteractiveTip;
import game.events.EventProxy;

import net.Packet;

import resource.DownloadImage;
import resource.ImagesUtil;

/**
 * 装备
 */
public class EquipItems {

	/**
	 * Clears slots 0 to 12 only, so the charm slot at 13 keeps its item.
	 */
	public void clean(Packet in) {
		for (int i = 0; i < 13; i++) {
			this.items[i] = null;
			itemsAvailable[i]=0;
		}
	}

	/**
	 * Returns 0 when neither the both-hand nor the right-hand slot holds an item, and 1 when one
	 * of them holds an item with availability 1. Otherwise it returns 2, so a right-hand item with
	 * availability 0 yields 2.
	 */
	public byte hasWeapon() {
		return items[POS_BOTH_HAND] == null && items[POS_RIGHT_HAND] == null ? (byte) 0
				: items[POS_BOTH_HAND] != null
						&& itemsAvailable[POS_BOTH_HAND] == 1 ? (byte) 1
						: items[POS_RIGHT_HAND] != null
								&& itemsAvailable[POS_RIGHT_HAND] == 1 ? (byte) 1 : (byte) 2;
	}

	public boolean isWeaponBow() {
		return items[POS_BOTH_HAND] != null
				&& items[POS_BOTH_HAND].getStype() == 170
				&& itemsAvailable[POS_BOTH_HAND] != 0;
	}

	private static EquipItems instance;
	public static final byte MAX_COUNT = 14;
	public static final byte POS_BOTH_HAND = 1;
	public static final byte POS_RIGHT_HAND = 2;
	public static final byte POS_LEFT_HAND = 3;
	public static final byte POS_BODY = 4;
	public static final byte POS_HEAD = 5;
	public static final byte POS_WAIST = 6;
	public static final byte POS_HAND = 7;
	public static final byte POS_FOOT = 8;
	public static final byte POS_FINGER_LEFT = 9;
	public static final byte POS_FINGER_RIGHT = 10;
	public static final byte POS_NECK = 11;
	public static final byte POS_AMUL = 12;
	public static final byte POS_CHARM = 13;
	private byte itemsAvailable[] = new byte[MAX_COUNT];
	private ItemValue items[] = new ItemValue[MAX_COUNT];
	private SuitItemProps suitItemProps;
	
	/**
	 * Holds each slot's durability from the previous read and the current read, so a drop to zero
	 * can be detected.
	 */
	private int oldDura[]=new int[MAX_COUNT],newDura[]=new int[MAX_COUNT];

	public static EquipItems getInstance() {
		if (instance == null) {
			instance = new EquipItems();
		}
		return instance;
	}

	public static EquipItems readEquips(Packet in) {
		EquipItems equips = new EquipItems();
		equips.read(in);
		return equips;
	}

	public void read(Packet in) {
		byte num = in.decodeByte();
		for (int i = 0; i < num; i++) {
			byte bodyLoc = in.decodeByte();
			byte available = in.decodeByte();
			// An item is still decoded for an out-of-range slot, which keeps the later fields
			// aligned in the stream.
			boolean validLoc = bodyLoc >= 0 && bodyLoc < MAX_COUNT;
			if (in.decodeByte() == 1) {
				ItemValue iv = ItemValue.read(in);
				if (validLoc) {
					equip(bodyLoc, available, iv);
				}
			} else if (validLoc) {
				setAvailable(bodyLoc, available);
			}
			//耐久显示
			if(validLoc && bodyLoc<POS_FINGER_LEFT) {
				// An empty slot throws here and is skipped, and its oldDura is not updated.
				try {
				newDura[bodyLoc]=this.items[bodyLoc].getCurDurability();
				if(newDura[bodyLoc]==0&&oldDura[bodyLoc]!=0) {
					curDurability(bodyLoc);
				}
				oldDura[bodyLoc]=newDura[bodyLoc];
				}catch(Exception e) {
				}
			}
			
		}
		// These fields come after all the slot entries, and the order must match the packet.
		this.color= in.decodeByte();
		this.grade= in.decodeShort();
		SuitItemProps sip= new SuitItemProps(in);
		setSuitItemProps(sip);
	}
	public short grade;
	public byte color;
	/**
	 * Empties every slot below the charm slot. If the charm slot is empty, it places a placeholder
	 * item there with a default image, so an existing charm is kept.
	 */
	public void init() {
		for (byte i = 0; i < POS_CHARM; i++) {
			this.items[i] = null;
		}
		if (items[POS_CHARM] == null) {
			ItemValue iv = new ItemValue();
			iv.itemBase = new ItemBase();
			DownloadImage di = new DownloadImage(true, (byte)10,
					"cm3.png", ImagesUtil.imgItemNone);
			iv.itemBase.setDiItem(di);
			this.items[POS_CHARM] = iv;
			iv.setKey(POS_CHARM);
		}
	}

	public void equip(byte bodyLoc, byte available, ItemValue iv) {
		itemsAvailable[bodyLoc] = available;
		items[bodyLoc] = iv;
		iv.setKey(bodyLoc);
		// Equipping both hands removes the left and right items, and equipping left or right
		// removes the both-hand item. The removed slots keep their availability bytes.
		if (bodyLoc == POS_BOTH_HAND)// 双手武器
		{
			unequip(POS_LEFT_HAND);
			unequip(POS_RIGHT_HAND);
		} else if (bodyLoc == POS_LEFT_HAND || bodyLoc == POS_RIGHT_HAND) {
			unequip(POS_BOTH_HAND);
		}
	}

	public void setAvailable(byte bodyLoc, byte available) {
		itemsAvailable[bodyLoc] = available;
	}

	public void unequip(byte bodyLoc) {
		items[bodyLoc] = null;
	}

	public ItemValue get(byte bodyLoc) {
		return items[bodyLoc];
	}

	/**
	 * Returns the backing array itself, so writes through it change the equipped slots.
	 */
	public ItemValue[] getItems() {
		return items;
	}

	/**
	 * True when any slot holds an item whose stype equals itemID.
	 */
	public boolean getItem(int itemID) {
		for (int i = 0; i < MAX_COUNT; i++) {
			if (items[i] != null && items[i].getStype() == itemID)
				return true;
		}
		return false;
	}

	public void repair() {
		for (int i = 0; i < MAX_COUNT; i++) {
			if (items[i] != null)
				items[i].repair();
		}
	}

	/**
	 * Copies the items that pass the check, in slot order, into a new array with room for every
	 * slot.
	 */
	public ItemsArray filter(ICheckItemValue check) {
		ItemsArray ia = new ItemsArray(MAX_COUNT);
		for (short i = 0; i < MAX_COUNT; i++) {
			if (items[i] != null && check.checkItemValue(items[i])) {
				ia.put(items[i]);
			}
		}
		return ia;
	}

	public SuitItemProps getSuitItemProps() {
		return suitItemProps;
	}

	public void setSuitItemProps(SuitItemProps suitItemProps) {
		this.suitItemProps = suitItemProps;
	}
	
	public byte[] getItemsAvailable() {
		return itemsAvailable;
	}
	
	/**
	 * Uses the replace message for intangible items and the repair message for all others, then
	 * queues the message as a burst tip.
	 */
	public void curDurability(int bodyLoc) {
		String s;
		if(items[bodyLoc].isIntangible())
			s="您的无形装备"+items[bodyLoc].getColorMaxName()+"耐久不足，请及时更换。";
		else
			s=items[bodyLoc].getColorMaxName()+"耐久不足，请返回城镇找商人修理。";
		EventProxy ep=EventProxy.createBurstTip(s);
		InteractiveTip.getInstance().put(ep);
	}

}
