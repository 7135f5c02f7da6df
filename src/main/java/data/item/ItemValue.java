/*
 * Pairs a shared ItemBase with a per-slot stack count and forwards most queries to it. It also
 * draws the item icon: a frame chosen by the color code, then the downloaded image, then the count
 * for stacks. Instances come from read(), which decodes the ItemBase and takes the starting count
 * from it. It also holds the item color codes, their RGB values and the ptype codes that ItemBase
 * uses.
 */
package data.item;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;

public class ItemValue {
	public static final int COLOR_RARE = 3;
	public static final int COLOR_SET = 2;
	public static final int Color_Magic = 0x99CCFF;
	public static final int Color_Craft = 0xFFBB02;
	public static final int COLOR_MAGIC = 4;
	public static final int COLOR_NORMAL = 0;
	public static final int COLOR_UNIQUE = 1;
	public static final int COLOR_SUPER = 5;
	public static final int COLOR_CRAFT = 6;
	
	public static final int Color_Normal = 0xFFFFFF;
	public static final int Color_Super = 0xFFFFFF;
	private static final int Color_Rare = 0xFCFC8D;
	public static final int Color_Set = 0x18C20A;
	
	/**
	 * Indexed by the COLOR_* codes above: 0 normal, 1 unique, 2 set, 3 rare, 4 magic, 5 super and
	 * 6 craft, so the order of entries must follow those codes.
	 */
	public static final int[] COLOR_ITEM = new int[] { Color_Normal,
			0x9530FD, Color_Set, Color_Rare, Color_Magic , Color_Normal,Color_Craft};
	private static final int Color_Unique = 0x9530FD;
	
	/**
	 * ptype codes tested by ItemBase: PT_WQ marks weapons, the span from PT_KJ to PT_SW marks
	 * armor pieces, and PT_RWWP marks quest items.
	 */
	public static final int PT_MONEY = 1;

	public static final int PT_YJ = 10;

	public static final int PT_WQ = 100;
	public static final int PT_KJ = 200;
	public static final int PT_DP = 210;
	public static final int PT_TK = 220;
	public static final int PT_YD = 230;
	public static final int PT_ST = 240;
	public static final int PT_XZ = 250;
	public static final int PT_ZB = 500;

	public static final int PT_BS = 600;

	public static final int PT_SW = 300;
	public static final int PT_HSF = 400;

	public static final int PT_FW = 700;

	public static final int PT_RWWP = 1000;

	public static final int ITYPE_PT_TSWP = 806;
	public static final int ITYPE_PT_FMTZ = 805;

	public static final int ITYPE_PT_HP = 11;
	public static final int ITYPE_PT_MP = 12;
	public static final int ITYPE_PT_RP = 13;

	public static final int ITYPE_PT_INC = 809;
	public static final int ITYPE_PT_FWZY = 804;
	public static final int ITYPE_PT_CLL = 807;
	public static final int PT_BX = 900;

	public static final byte MAX_COUNT = 99;
	
	public static final int IMG_W = 21;
	public static final int IMG_H = 21;
	
	public static final String CODE_NULL = "-1";

	public static final String CODE_LHS = "sss";
	public static final String CARD_PET = "fe23";

	/**
	 * Kept apart from itemBase so that copies can hold different counts.
	 */
	public byte count;
	public ItemBase itemBase;

	public static ItemValue read(Packet p) {
		ItemValue iv = new ItemValue();
		iv.itemBase = ItemBase.read(p);
		iv.count = iv.itemBase.getTempCount();
		return iv;
	}

	public short getKey() {
		return itemBase.getKey();
	}

	public void setKey(short key) {
		itemBase.setKey(key);
	}

	public byte getCount() {
		return count;
	}

	/**
	 * Narrows to a byte, so values above 127 wrap; for example 200 is stored as -56.
	 */
	public void setCount(int count) {
		this.count = (byte) count;
	}

	public boolean canFold() {
		return itemBase.canFold();
	}

	public void draw(Graphics g, int centerx, int centery,
			boolean download) {
		draw(g, centerx, centery, getCount(), download);
	}

	/**
	 * Normal and super colors get no frame; the four other framed colors use frames 3..0 of the
	 * item box animation, and craft draws a 25 by 25 rectangle starting 13 pixels left of and
	 * above the center.
	 */
	public void draw(Graphics g, int centerx, int centery,
			int num, boolean download) {
		switch (itemBase.getColor()) {
		case ItemValue.COLOR_UNIQUE:
			ImagesUtil.getAnimiItemsBox().drawModule(g, centerx, centery,
					1, 3);
			break;
		case ItemValue.COLOR_SET:
			ImagesUtil.getAnimiItemsBox().drawModule(g, centerx, centery,
					0, 3);
			break;
		case ItemValue.COLOR_RARE:
			ImagesUtil.getAnimiItemsBox().drawModule(g, centerx, centery,
					2, 3);
			break;
		case ItemValue.COLOR_MAGIC:
			ImagesUtil.getAnimiItemsBox().drawModule(g, centerx, centery,
					3, 3);
			break;
		case ItemValue.COLOR_CRAFT:
			HighGraphics.drawRect(g, centerx-13, centery-13, 25,25, Color_Craft);
			break;
		}
		
		// Items built by ItemBase.read always have an image, but one set to null through setDiItem
		// is skipped.
		if (itemBase.diItem != null)
			itemBase.diItem.draw(g, centerx, centery, Graphics.VCENTER
					| Graphics.HCENTER, download);
		// The count is drawn at the lower right only for stacks larger than one.
		if(num>1){
			UIUtil.drawShuziRight(g, 6, num, centerx + 12, centery + 4);
		}
		
	}
	
	public static void drawItemSelected(Graphics g,int x,int y){
		ImagesUtil.drawSelectedRect(g, x, y, 26, 26);
	}

	public byte getBodyLoc() {
		return itemBase.getBodyLoc();
	}
	public int getColorInt()
	{
		return itemBase.getColorInt();
	}
	public String getMaxName() {
		return itemBase.getMaxName();
	}

	public String getName() {
		return itemBase.getName();
	}

	public StringBuffer getFullDesc() {
		return itemBase.getFullDesc();
	}

	public int getValue()
	{
		return itemBase.getValue();
	}
	public void repair()
	{
		itemBase.repair();
	}
	public boolean isFold() {
		return itemBase.isFold();
	}

	public int getPtype() {
		return itemBase.getPtype();
	}

	public int getStype() {
		return itemBase.getStype();
	}

	/**
	 * The new object shares the same ItemBase reference, so repair or setKey on either one affects
	 * both; only count is held separately.
	 */
	public ItemValue getCopy() {
		ItemValue iv = new ItemValue();
		iv.itemBase = itemBase;
		iv.count = count;
		return iv;
	}

	public String getColorMaxName() {
		return MultiText.getColorString(getColorInt(), getMaxName());
	}

	public int getCurDurability() {
		return itemBase.getCurDurability();
	}

	public boolean isIntangible() {
		return itemBase.isIntangible();
	}

}
