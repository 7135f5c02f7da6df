/*
 * Decodes one item record from a packet and keeps its ownership flags, requirements and optional
 * property blocks. It builds the item's multi-line tooltip text, with lines split by "/m" and
 * colored through MultiText. It also answers queries about sockets, selling price and names.
 * read() must run first: it fills every field, and which blocks get decoded depends on the
 * identified byte and on ptype. The requirement lines compare the item against the ability of
 * either the hero or the condottiere, chosen by the static PetProp.isCheckPetProp flag.
 */
package data.item;

import activity.pet.PetProp;

import data.Ability;
import data.PropID;

import game.RoleContainer;
import game.role.CondottiereRole;
import game.role.RoleHero;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;

import tool.MultiText;

/**
 * Item data decoded from a packet by read(); the wire field order is fixed by read,
 * readValueAndFlags, readImageAndSuit and readAttachProp, so any change there must match the
 * sender.
 */
public class ItemBase {
	private short key;
	private String name;
	private String exdName;
	private String code;
	private int value;
	private String desc;
	private boolean sell;
	private boolean fold;
	private byte use;
	private boolean discard;
	private boolean bind;
	private boolean only;
	private boolean jinbiConsign;
	private boolean jinquanConsign;

	private int qualityLevel;
	private int levelReq;
	/**
	 * Starting stack size from the packet; ItemValue.read copies it into its own count.
	 */
	private byte tempCount;
	private byte maxCount;
	/**
	 * Index into ItemValue.COLOR_ITEM, so it must stay within 0..6; the value COLOR_SET (2) marks
	 * suit items.
	 */
	private byte color;
	private boolean depot;

	private byte space;
	private byte questID;
	private String suitName;

	private boolean pkProtect;
	protected DownloadImage diItem;
	/**
	 * 1 means the packet carried the extended block read by readAttachProp; any other value leaves
	 * that block unread and shows the item as unidentified.
	 */
	private byte identified;
	private int ptype;
	private int stype;

	private byte bodyLoc;

	/**
	 * Set only when readAttachProp sees a weapon or an armor ptype; null for every other item.
	 */
	private EquipProp equipProp;
	private EnhanceProp enhanceProp;
	private AttachProp attachProp;
	
	/**
	 * Read only for identified items, and the description only when this byte is 1.
	 */
	public byte attachMagicExist;
	public String attachMagicDesc;

	public byte getTempCount() {
		return tempCount;
	}

	public short getKey() {
		return key;
	}

	public void setKey(short key) {
		this.key = key;
	}

	/**
	 * True for a weapon (100) or for any ptype from PT_KJ to PT_SW inclusive; for example 250
	 * gives true and 400 gives false.
	 */
	public boolean isEquipMent() {
		return ptype == ItemValue.PT_WQ
				|| (ptype >= ItemValue.PT_KJ && ptype <= ItemValue.PT_SW);
	}

	public boolean canUse() {
		return ptype == ItemValue.PT_YJ;
	}

	public byte getColor() {
		return color;
	}

	public void setColor(byte color) {
		this.color = color;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException if color is outside the seven entries of COLOR_ITEM.
	 */
	public int getColorInt() {
		return ItemValue.COLOR_ITEM[color];
	}

	public byte getBodyLoc() {
		return bodyLoc;
	}

	public int getPtype() {
		return ptype;
	}

	public void setPtype(int ptype) {
		this.ptype = ptype;
	}

	public boolean canFold() {
		return fold;
	}

	public boolean isFold() {
		return fold;
	}

	public void setFold(boolean fold) {
		this.fold = fold;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Appends the name, bind and PK markers, space and quest lines, then the identified block or
	 * an unidentified marker, and last the stack size; suitItemProps and equippos are only passed
	 * on to the suit text, and npc only picks the bind wording for consignable items.
	 */
	public StringBuffer getFullDesc(SuitItemProps suitItemProps, byte equippos,
			boolean npc) {
		StringBuffer sb = new StringBuffer();
		String color = MultiText.convertColor(getColorInt());
		String colormod = MultiText.convertColor(ItemValue.Color_Normal);
		String colorvalue = MultiText.convertColor(ItemValue.Color_Magic);

		boolean wq = false;
		boolean fj = false;

		if (ptype == ItemValue.PT_WQ) {
			wq = true;

		} else if (ptype >= ItemValue.PT_KJ && ptype <= ItemValue.PT_SW) {
			fj = true;
		}

		// For an identified item with an extended name, that name comes first and the base name
		// follows on the next line, both in the item color; getMaxName makes the same choice.
		if (exdName.length() > 0 && identified == 1) {
			sb.append(MultiText.getColorString(color, exdName));
			sb.append("/m").append(
					MultiText.getColorString(color, name));
		} else {
			sb.append(MultiText.getColorString(color, name));
		}
		// The bind wording depends on whether either consign flag is set.
		if (bind) {
			if (!jinbiConsign && !jinquanConsign)
				sb.append("(角色绑定)");
			else
				sb.append(npc ? "(拾取绑定)" : "(已绑定)");
		}
		if (pkProtect) {
			sb.append("/m").append(
					MultiText.getColorString(ItemValue.Color_Set, "(PK保护)"));
		}
		if (space > 0) {
			sb.append("/m");
			sb.append("占用空间").append(space);
		}
		if (ptype == ItemValue.PT_RWWP) {
			sb.append("/m");
			sb.append("任务物品");
		}

		if (identified == 1) {
			if (fj) {
				if (equipProp != null) {
					if (equipProp.ac > 0) {
						sb.append("/m").append(
								MultiText.getColorString(colormod, "防御:"))
								.append(
										MultiText.getColorString(colorvalue,
												equipProp.ac));
					}
					if (equipProp.br != 0) {
						sb.append("/m").append(
								MultiText.getColorString(colormod, "格挡:"))
								.append(
										MultiText.getColorString(colorvalue,
												equipProp.br + ""));
					}
					if (equipProp.durability > 0) {
						sb.append("/m");
						appendDurability(sb, colormod, colorvalue);
					}
				}

				appendLimit(sb, colormod, colorvalue);

			} else if (wq) {
				// Damage is shown as "min-max", for example 12 and 30 give "12-30", and the label
				// depends on twoHand being 0.
				sb
						.append("/m")
						.append(
								MultiText.getColorString(colormod,
										equipProp.twoHand == 0 ? "单手伤害:" : "双手伤害:"))
						.append(
								MultiText.getColorString(colorvalue,
										new StringBuilder(String
												.valueOf(equipProp.minDamage))
												.append("-").append(
														equipProp.maxDamage)
												.toString()));
				sb.append("/m");
				appendDurability(sb, colormod, colorvalue);
				appendLimit(sb, colormod, colorvalue);

				sb.append("/m").append(
						MultiText.getColorString(colormod, getSpeedDesc()));

			} else {
				appendLimit(sb, colormod, colorvalue);
			}

			if (only) {
				sb.append("/m").append("装备唯一");
			}
			// Each attach property goes through PropID.getDesc; entries whose text is empty are
			// left out.
			if (attachProp != null) {
				for (int i = 0; i < attachProp.getPropCount(); i++) {

					String str = PropID.getDesc(attachProp.getPropID()[i],
							attachProp.getPropValue()[i]);
					if (str.length() > 0) {
						sb
								.append("/m")
								.append(
										MultiText.getColorString(colorvalue,
												str));
					}
				}
			}
			if(enhanceProp!=null){
				 sb.append("/m");
				 sb.append("已强化:");
				 sb.append(MultiText.getColorString(ItemValue.Color_Craft, enhanceProp.getFullDesc()));
			}
			if(attachMagicExist==1){
				 sb.append("/m");
				 sb.append("已附魔:");
				 sb.append(MultiText.getColorString(ItemValue.Color_Craft, attachMagicDesc));
			}
			if (equipProp != null)
				for (byte i = 0; i < equipProp.enchaseNum; i++) {
					if (i == 0) {
						sb.append("/m");
						sb.append("镶嵌物:");
					} else
						sb.append(",");
					int ec = ItemValue.COLOR_ITEM[equipProp.enchaseItemColor[i]];
					String en = equipProp.enchaseItemName[i];
					sb.append(MultiText.getColorString(ec, en));
				}
			if (isSuit()) {
				if (suitItemProps != null) {
					suitItemProps.appendDesc(sb, equippos);
				}
				if (suitName != null && suitName.length() > 0) {
					sb.append("/m").append(
							MultiText.getColorString(ItemValue.Color_Set,
									suitName));
				}
			}

			if (desc != null && desc.length() > 0) {
				sb.append("/m");
				sb.append(desc);
			}
		} else {

			sb.append("/m").append("未鉴定");
		}

		// The stack size is added even for unidentified items, because fold is decoded with the
		// flags.
		if (canFold()) {
			sb.append("/m");
			sb.append("每组堆叠:");
			sb.append(maxCount);
		}
		return sb;
	}

	/**
	 * The caller has already added the line separator. When current durability is below a third of
	 * the maximum (integer division), the whole text is red; for example, with a maximum of 90 the
	 * threshold is 30, so 29 shows red and 30 shows in the normal colors.
	 */
	private void appendDurability(StringBuffer sb, String colormod,
			String colorvalue) {
		if (equipProp.curDurability < equipProp.durability / 3) {
			StringBuffer st = new StringBuffer();
			st.append("耐久度:").append(equipProp.curDurability);
			st.append('/').append(equipProp.durability);
			sb.append(MultiText.getColorString(0xFF0000,
					st.toString()));
		} else {
			sb
					.append(MultiText.getColorString(colormod, "耐久度:"))
					.append(
							MultiText
									.getColorString(
											colorvalue,
											new StringBuilder(String
													.valueOf(equipProp.curDurability))
													.append("/").append(
															equipProp.durability)
													.toString()));
		}
	}

	/**
	 * Each requirement shows in the normal colors when the chosen ability meets it and in red
	 * (0xFF0000) when it does not. The level requirement shares the quality line when quality is
	 * set, and the dex requirement shares the strength line when strength is required.
	 */
	private void appendLimit(StringBuffer sb, String colormod,
			String colorvalue) {
		Ability abt;
		// The static flag decides whose stats are compared, so the same item can show different
		// colors for a pet view and a hero view.
		if (PetProp.isCheckPetProp) {
			CondottiereRole cond = RoleContainer.getIns().getCondottiere();
			abt = cond.getAbility();

		} else {
			RoleHero hero = RoleContainer.getIns().getHero();
			abt = hero.getAbility();
		}

		if (equipProp != null && equipProp.porfReq > 0) {
			if (abt.prof == equipProp.porfReq) {
				sb.append("/m").append(
						MultiText.getColorString(colormod, "(仅限"
								+ Ability.getProf(equipProp.porfReq) + ")"));
			} else {
				sb.append("/m").append(
						MultiText.getColorString(0xFF0000,
								"(仅限" + Ability.getProf(equipProp.porfReq) + ")"));
			}
		}
		if (qualityLevel > 0) {
			sb
					.append("/m")
					.append(MultiText.getColorString(colormod, "品　质:"))
					.append(
							MultiText.getColorString(colorvalue, qualityLevel));
		}
		if (levelReq > 0) {
			sb.append(qualityLevel > 0 ? " " : "/m");
			if (abt.level >= levelReq) {
				sb.append(MultiText.getColorString(colormod, "需等级:"))
						.append(
								MultiText.getColorString(colorvalue, levelReq));
			} else {
				sb.append(MultiText.getColorString(0xFF0000,
						"需等级:" + levelReq));
			}
		}
		if (equipProp != null) {
			if (equipProp.strReq > 0) {
				if (abt.str >= equipProp.strReq) {
					sb
							.append("/m")
							.append(
									MultiText.getColorString(colormod, "需力量:"))
							.append(
									MultiText.getColorString(colorvalue,
											equipProp.strReq));
				} else {
					sb
							.append("/m")
							.append(
									MultiText.getColorString(
											0xFF0000, "需力量:"
													+ equipProp.strReq));
				}
			}

			if (equipProp.dexReq > 0) {
				sb.append(equipProp.strReq > 0 ? " " : "/m");
				if (abt.dex >= equipProp.dexReq) {
					sb
							.append(MultiText.getColorString(colormod, "需敏捷:"))
							.append(
									MultiText.getColorString(colorvalue,
											equipProp.dexReq));
				} else {
					sb
							.append(MultiText.getColorString(
									0xFF0000, "需敏捷:"
											+ equipProp.dexReq));
				}
			}

		}
	}

	/**
	 * Uses no suit props, equippos -1 and npc false.
	 */
	public StringBuffer getFullDesc() {
		return getFullDesc(null, (byte) -1, false);
	}

	private String getSpeedDesc() {
		String type = querySmallType();
		String speed = queryWeaponSpeed();

		return new StringBuilder(String.valueOf(type)).append("等级:").append(
				speed).append("攻击速度").toString();
	}

	/**
	 * Maps equipProp.speed into seven bands, each including its lower bound: 15 falls in the band
	 * from 10 up to 19, and -25 falls below -20 into the last band.
	 */
	public String queryWeaponSpeed() {
		String speed;
		int s = equipProp.speed;
		if (s >= 30) {
			speed = "缓慢";
		} else if (s >= 20) {
			speed = "慢速";
		} else if (s >= 10) {
			speed = "较慢";
		} else if (s >= 0) {
			speed = "一般";
		} else if (s >= -10) {
			speed = "较快";
		} else if (s >= -20) {
			speed = "快速";
		} else {
			speed = "急速";
		}
		return speed;
	}

	/**
	 * Returns null for any stype not listed.
	 */
	public String querySmallType() {
		String s = null;

		switch (stype) {
		case 110:
			s = "剑";
			break;
		case 120:
			s = "斧";
			break;
		case 130:
			s = "权杖";
			break;
		case 140:
			s = "法杖";
			break;
		case 150:
			s = "手杖";
			break;
		case 160:
			s = "法球";
			break;
		case 170:
			s = "弓";
			break;
		}
		return s;
	}

	public int getStype() {
		return stype;
	}

	public void setStype(int stype) {
		this.stype = stype;
	}

	/**
	 * Restores current durability to the maximum; does nothing for items without equipProp.
	 */
	public void repair() {
		if (equipProp != null)
			equipProp.curDurability = equipProp.durability;

	}

	public int getLevelReq() {
		return levelReq;
	}

	public boolean isHaveExdName() {
		return exdName.length() > 0;
	}

	public String getMaxName() {
		return (identified == 1 && exdName.length() > 0) ? exdName : name;
	}

	public boolean isSuit() {
		return color == ItemValue.COLOR_SET;
	}

	public boolean isDiscard() {
		return discard;
	}

	public boolean isBind() {
		return bind;
	}

	public byte getIdentified() {
		return identified;
	}

	public boolean canEquip() {
		return bodyLoc > 0;
	}

	/**
	 * A third of the value, and a further quarter of that when unidentified, with negative results
	 * clamped to 0: a value of 1000 gives 333, or 83 unidentified.
	 */
	public int getSellValue() {
		int v = value / 3;
		if (identified == 0) {
			v = v / 4;
		}
		if (v < 0) {
			v = 0;
		}
		return v;
	}

	public byte getMaxCount() {
		return maxCount;
	}

	public DownloadImage getDiItem() {
		return diItem;
	}

	public void setDiItem(DownloadImage diItem) {
		this.diItem = diItem;
	}

	public boolean isSell() {
		return sell;
	}

	public boolean isJinbiConsign() {
		return jinbiConsign;
	}

	public boolean isJinquanConsign() {
		return jinquanConsign;
	}

	public AttachProp getAttachProp() {
		return attachProp;
	}

	public EquipProp getEquipProp() {
		return equipProp;
	}

	public byte getSpace() {
		return space;
	}

	/**
	 * The first property with this id wins; 0 is returned when there is none, including for
	 * unidentified items whose attachProp is null.
	 */
	public int getCurrentHole() {
		if (attachProp != null) {
			for (int i = 0; i < attachProp.getPropCount(); i++) {
				// 2051: socket property, values are {max, ?, current}
				if (attachProp.getPropID()[i] == 2051) {
					return attachProp.getPropValue()[i][2];
				}
			}
		}
		return 0;
	}

	/**
	 * Reads the first entry of the same socket property values that getCurrentHole reads.
	 */
	public int getMaxHole() {
		if (attachProp != null) {
			for (int i = 0; i < attachProp.getPropCount(); i++) {
				if (attachProp.getPropID()[i] == 2051) {
					int[] prams = attachProp.getPropValue()[i];
					return prams[0];
				}
			}
		}
		return 0;
	}

	/**
	 * The wire order is key, name, extended name, code, then the three helper blocks in this
	 * order; the order of these calls must match the sender.
	 */
	public static ItemBase read(Packet p) {
		ItemBase iv = new ItemBase();
		iv.key = p.decodeShort();
		iv.name = p.decodeString();
		iv.exdName = p.decodeString();
		iv.code = p.decodeString();

		readValueAndFlags(iv, p);
		readImageAndSuit(iv, p);
		readAttachProp(iv, p);

		return iv;
	}

	public boolean isDepot() {
		return depot;
	}

	/**
	 * The first FILE_SUFFIX is appended to a non-empty image name, and the download uses
	 * imgItemNone as its fallback; an empty name uses the fixed none-image resource.
	 */
	private static void readImageAndSuit(ItemBase iv, Packet p) {

		String imgname = p.decodeString();
		StringBuffer sb = new StringBuffer();
		sb.append(imgname);
		sb.append(IResCallback.FILE_SUFFIX[0]);
		String imgName = sb.toString();

		if (!imgname.equals("")) {
			iv.diItem = new DownloadImage(true, (byte) 10, imgName,
					ImagesUtil.imgItemNone);
		} else {
			iv.diItem = new DownloadImage("10_ted_itemnone", ImagesUtil.imgItemNone);
		}

		// This byte is read and dropped only so that the suit name after it is read at the right
		// offset.
		p.decodeByte();
		iv.suitName = p.decodeString();
	}

	/**
	 * The flag int holds bit 0 discard, bit 1 bind, bit 2 sell, bit 3 fold, bit 4 only, bit 5
	 * depot, bit 6 and bit 7 the two consign kinds, and bit 8 PK protect; for example 10 (8|2)
	 * sets fold and bind.
	 */
	private static void readValueAndFlags(ItemBase iv, Packet p) {
		iv.value = p.decodeInt();
		int biao = p.decodeInt();
		iv.discard = (biao & 1) != 0;
		iv.bind = (biao & 2) != 0;
		iv.sell = (biao & 4) != 0;
		iv.fold = (biao & 8) != 0;
		iv.only = (biao & 16) != 0;
		iv.depot = (biao & 32) != 0;
		iv.jinbiConsign = (biao & 64) != 0;
		iv.jinquanConsign = (biao & 128) != 0;
		iv.pkProtect = (biao & 256) != 0;

		iv.tempCount =p.decodeByte();
		iv.maxCount = p.decodeByte();
		iv.use = p.decodeByte();

		iv.qualityLevel = p.decodeInt();
		iv.levelReq = p.decodeInt();
		iv.color = p.decodeByte();
		iv.ptype = p.decodeInt();
		iv.stype = p.decodeInt();

	}

	/**
	 * Only identified items carry the rest of the record: attach props, the magic byte with its
	 * optional text, an enhance flag with its optional block, bodyLoc, then either equipment props
	 * or desc, space and quest data.
	 */
	private static void readAttachProp(ItemBase iv, Packet p) {
		iv.identified = p.decodeByte();
		if (iv.identified == 1) {
			iv.attachProp = AttachProp.read(p);
			
			iv.attachMagicExist = p.decodeByte();
			if(iv.attachMagicExist==1)
				iv.attachMagicDesc = p.decodeString();
			if (p.decodeByte() == 1) {
				iv.enhanceProp = new EnhanceProp(p);
			}
			iv.bodyLoc = p.decodeByte();
			boolean wq = false;
			boolean fj = false;
			if (iv.ptype == ItemValue.PT_WQ) {
				wq = true;

			} else if (iv.ptype >= ItemValue.PT_KJ && iv.ptype < ItemValue.PT_SW) {
				fj = true;
			}
			if (wq || fj) {
				iv.equipProp = EquipProp.read(p, wq, fj);
			} else {
				iv.desc = p.decodeString();

				iv.space = p.decodeByte();
				if (iv.ptype == ItemValue.PT_RWWP) {
					// A string comes before the quest id; it is read and dropped to keep the
					// stream aligned.
					p.decodeString();
					iv.questID = p.decodeByte();
				}
			}
		} else {
			// Unidentified items also keep equipProp, enhanceProp and desc at null.
			iv.attachProp = null;
		}
	}

	public byte getQuestID() {
		return questID;
	}

	public EnhanceProp getEnhanceProp() {
		return enhanceProp;
	}

	public byte getUse() {
		return use;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Needs equipProp, so it only works for items whose equipment props were read.
	 */
	public int getCurDurability() {
		return equipProp.getCurDurability();
	}

	/**
	 * False for unidentified items, because they have no attach props.
	 */
	public boolean isIntangible() {
		if (attachProp != null) {
			for (int i = 0; i < attachProp.getPropCount(); i++) {
				// 2049: intangible property
				if (attachProp.getPropID()[i] == 2049) {
					return true;
				}
			}
		}
		return false;
	}
}
