/*
 * Represents one loot bag lying on a map grid cell and draws it. read fills the bag's items from a
 * packet. isInScreen and draw convert between grid, world and camera coordinates. When the hero's
 * collision box overlaps the bag, draw also animates the bag and shows a blinking selection marker
 * and a pick-up hint. deleteDrop removes items by key and shrinks dropCount, and dropCount is the
 * logical length of dropValue.
 */
package data.map;

import activity.user.sys.Setting;

import adapter.Adapters;

import common.Consts;

import data.item.ItemValue;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.ImagesUtil;
import resource.animi.AnimiInfo;

import tool.HighGraphics;

public class MonsterDrop {
	public byte cx;// 格子x单位
	public byte cy;// 格子y单位
	public byte dropCount;// 物品数目
	public int timeDick;// 时限计数
	public static final int MONSTER_DROP_TIMEOUT = 1200;
	public byte frameDick;// 帧记录
	private byte selectDick;// 选择框帧记录

	public static final int DROPBOX_W = 26;
	public static final int DROPBOX_H = 27;
	public ItemValue[] dropValue;// 掉落物品

	public MonsterDrop() {
		// Makes sure the shared money-bag animation exists before any draw call uses it.
		ImagesUtil.createAnimiMoneyBag();
	}

	/** 读取物品信息 */
	public void read(Packet in) {
		dropCount = in.decodeByte();
		dropValue = new ItemValue[dropCount];
		for (int i = 0; i < dropCount; i++) {
			dropValue[i] = ItemValue.read(in);
		}
	}

	/** 是否在屏内 */
	public boolean isInScreen() {
		// A grid cell is converted to pixels by shifting left 4 bits, which is 16 px per cell. For
		// example, cx 3 becomes 48, and the camera offset is then subtracted.
		int px = (cx << 4) - MapLayout.getInstance().getCameraOffX();
		int py = (cy << 4) - MapLayout.getInstance().getCameraOffY();
		return Consts.RECT_GAME.collision(px, py, DROPBOX_W, DROPBOX_H);
	}

	public void drawShadow(Graphics g, int x, int y) {
		int px = x - MapLayout.getInstance().getCameraOffX() + 8;
		int py = y - MapLayout.getInstance().getCameraOffY();
		ImagesUtil.getAnimiShadow().drawModule(g, px, py, 2, 3);
	}

	public void draw(Graphics g, int x, int y) {
		int px = x - MapLayout.getInstance().getCameraOffX();
		int py = y - DROPBOX_H - MapLayout.getInstance().getCameraOffY();
		// The counter runs up to twice the frame count, so each animation frame is shown for two
		// draw calls. With 4 frames it cycles 0 through 7, and frameDick/2 gives frames 0 through
		// 3.
		if (frameDick + 1 < ImagesUtil.getAnimiMoneyBag().act[0].length * 2) {
			frameDick++;
		} else {
			frameDick = 0;
		}
		AnimiInfo.draw(g, ImagesUtil.getAnimiMoneyBag(), 0, frameDick / 2, px + 8, py + DROPBOX_H);
		// 英雄碰撞框与掉落物重叠
		if (RoleContainer.getIns().getHero().getCollisionRect()
				.collision(x, y - DROPBOX_H, DROPBOX_W, DROPBOX_H)) {
			// 选择框闪烁
			selectDick = (byte) ((selectDick + 1) % MapItem.SELECT_DICK.length);
			// selectDick steps through the offsets in MapItem.SELECT_DICK, one per draw, to make
			// the marker bob up and down.
			HighGraphics.drawImage(g, ImagesUtil.getImgMapItemSelect(), px + 4, MapItem.SELECT_DICK[selectDick]
					+ (py - 18), 0, 0, 13, 12);
			// 拾取提示
			if (Setting.openActionTip == 1) {
				if (Adapters.isN5300) {
					ImagesUtil.drawPickUpTip(g, px + 8, py - 26 - 10);
				} else {
					HighGraphics.drawImage(g, ImagesUtil.getImgPickupTip(), px + 8, py - 26 - 10, 0, 0, 78,
							14, 17);
				}
			}
		}
	}

	public byte getDropIndex(int index) {
		// The item key is narrowed to a byte.
		return (byte) dropValue[index].getKey();
	}

	/** 根据key值删除掉落物品 */
	public void deleteDrop(int index) {
		// This is a linear search by item key, and only the first match is removed. Later entries
		// shift left by one. For example, keys [5,7,9] with key 7 removed become [5,9] with
		// dropCount 2. The array length never changes, so callers must bound their loops with
		// dropCount.
		int jj = -1;
		for (int i = 0; i < dropCount; i++) {
			if (dropValue[i].getKey() == index) {
				jj = i;
				break;
			}
		}
		// Nothing is removed when no key matched.
		if (jj == -1) {
			return;
		}
		dropCount--;
		for (int i = jj; i < dropCount; i++) {
			dropValue[i] = dropValue[i + 1];
			dropValue[i + 1] = null;
		}
	}

}
