/*
 * Decodes one portal destination record from a server packet and turns it into a travel
 * confirmation prompt. The constructor must consume the packet fields in exactly the order the
 * sender wrote them. Two fields decide how much of the record follows: isFbShow picks between a
 * monster level range and a single dungeon level, and factionManorExist controls whether a
 * trailing text is present. getQueryDesc then reads the decoded fields, together with the hero's
 * current ability flags, to build one multi-line string.
 */
package data.map;

import data.item.ItemValue;

import game.RoleContainer;

import net.Packet;

import tool.MultiText;

public class MapProp {
	/** 传送门的目的地 */
	public String toMapName;
	/** 是否英雄级传送 0为否,1为是 */
	public byte FbType;
	/** 是否是副本传送 0为否,1为是 */
	public byte isFbShow;
	/** 目的地的怪物最低等级 */
	public int toFloorLv;
	/** 目的地的怪物最高等级 */
	public int toUpperLv;
	/** 地图特性个数 */
	public byte magicNum;
	/** 地图特性信息 */
	public String[] magicDesc;
	/** 进入需要的道具种数 */
	public byte needItemNum;
	/** 需要道具的名字 */
	public String[] needItemName;
	/** 需要的道具的颜色等级 */
	public byte[] needItemColor;
	/** 道具的个数 */
	public byte[] needItemCount;
	/** 消耗道具的种数 */
	public byte deductItemNum;
	/** 消耗道具的名称 */
	public String[] deductItemName;
	/** 消耗道具的颜色等级 */
	public byte[] deductItemColor;
	/** 消耗道具的个数 */
	public byte[] deductItemCount;
	/** 公会领地信息是否存在 1 存在 0 不存在 */
	public byte factionManorExist;
	/** 公会领地信息 */
	public String factionManorDesc;
	/** 副本等级 */
	public int fbLv;

	/**
	 * Fields are read strictly in sequence. Reading one field with the wrong width, or in the
	 * wrong place, shifts every field after it.
	 */
	public MapProp(Packet in) {
		toMapName = in.decodeString();
		FbType = in.decodeByte();
		isFbShow = in.decodeByte();
		// When isFbShow is 0, two ints (the level range) follow. Otherwise a single int fbLv
		// follows. The fields that are not read keep their default 0, and getQueryDesc relies on
		// those zeros to decide which lines to show.
		if (isFbShow == 0) {
			toFloorLv = in.decodeInt();
			toUpperLv = in.decodeInt();
		} else {
			fbLv = in.decodeInt();
		}
		magicNum = in.decodeByte();
		magicDesc = in.decodeStrings(magicNum);
		needItemNum = in.decodeByte();
		// Each array is sized from the count byte just read, and its entries arrive interleaved as
		// name, color and count. A count of 0 gives empty arrays and reads nothing more for that
		// group.
		needItemName = new String[needItemNum];
		needItemColor = new byte[needItemNum];
		needItemCount = new byte[needItemNum];
		for (int i = 0; i < needItemNum; i++) {
			needItemName[i] = in.decodeString();
			needItemColor[i] = in.decodeByte();
			needItemCount[i] = in.decodeByte();
		}
		deductItemNum = in.decodeByte();
		deductItemName = new String[deductItemNum];
		deductItemColor = new byte[deductItemNum];
		deductItemCount = new byte[deductItemNum];
		for (int i = 0; i < deductItemNum; i++) {
			deductItemName[i] = in.decodeString();
			deductItemColor[i] = in.decodeByte();
			deductItemCount[i] = in.decodeByte();
		}

		factionManorExist = in.decodeByte();
		// The manor text is present only when the flag is exactly 1. For any other value the text
		// is not read and stays null.
		if (factionManorExist == 1) {
			factionManorDesc = in.decodeString();
		}
	}
	/**
	 * Lines after the question are each prefixed with "/m". When tran is true, a fixed line
	 * listing the scroll cost is appended after the item lines.
	 */
	public String getQueryDesc(boolean tran) {
		StringBuffer sb = new StringBuffer();
		sb.append("是否前往");
		// The hero tag needs all three conditions: a dungeon level above 0, FbType equal to 1, and
		// the hero's FB ability equal to 1.
		if (fbLv > 0 && FbType == 1 && RoleContainer.getIns().getHero().getAbility().FB == 1) {
			sb.append("[英雄]");
		}
		if (fbLv > 0) {
			sb.append("副本");
		}
		sb.append(MultiText.getColorString(0xf8f400, toMapName));
		sb.append("？");
		// toUpperLv is above 0 only when the range branch was decoded. For example, floor 10 and
		// upper 20 produce the line "怪物等级:10~20".
		if (toUpperLv > 0) {
			sb.append("/m");
			sb.append("怪物等级:").append(toFloorLv).append("~").append(toUpperLv);
		}
		if (fbLv > 0) {
			sb.append("/m");
			sb.append("副本等级:").append(fbLv);
		}
		for (int i = 0; i < magicNum; i++) {
			sb.append("/m");
			sb.append("地形特性:").append(magicDesc[i]);
		}
		for (int i = 0; i < needItemNum; i++) {
			// The color byte is used directly as an index into ItemValue.COLOR_ITEM, so it must
			// fall inside that table.
			int color = ItemValue.COLOR_ITEM[needItemColor[i]];
			sb.append("/m");
			sb.append("需要物品:");
			sb.append(MultiText.getColorString(color, needItemName[i]));
			sb.append("*").append(needItemCount[i]);
		}
		for (int i = 0; i < deductItemNum; i++) {
			int color = ItemValue.COLOR_ITEM[deductItemColor[i]];
			sb.append("/m");
			sb.append("消耗物品:");
			sb.append(MultiText.getColorString(color, deductItemName[i]));
			sb.append("*").append(deductItemCount[i]);
		}

		if (tran) {
			sb.append("/m");
			sb.append("消耗物品:");
			sb.append(MultiText.getColorString(0xFFFFFF, "传送卷轴"));
		}

		if (factionManorExist == 1) {
			sb.append("/m");
			sb.append(factionManorDesc);
		}

		return sb.toString();
	}
}
