/*
 * Reads a map's properties and its exit tiles from a packet. collionWithExit tests the hero's
 * collision rectangle against each exit's 16x16 tile, and draw shows the exit animation for every
 * exit whose marker area overlaps the screen.
 */
package data.map;

import common.Consts;

import data.Rectangle;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.ImagesUtil;

public class ExitMap {
	// 出口大小
	private static final int EXIT_W = 16;
	private static final int EXIT_H = 16;

	// 画出口的索引
	public static int exitDick = 0;

	// 当前出口号
	public int currentIndex;

	// 地图属性
	public MapProp mapProp;

	// 出口信息
	public byte exitNum;
	/**
	 * Exit positions are in tiles. Shifting left by 4 turns them into pixels, so tile 3 starts at
	 * pixel 48.
	 */
	public byte[] exitX;
	public byte[] exitY;

	public ExitMap(Packet in) {
		mapProp = new MapProp(in);
		// 出口
		exitNum = in.decodeByte();
		exitX = new byte[exitNum];
		exitY = new byte[exitNum];
		for (int i = 0; i < exitNum; i++) {
			exitX[i] = in.decodeByte();
			exitY[i] = in.decodeByte();
		}
	}

	/**
	 * 与出口碰撞
	 * 
	 * @return 碰到的出口号, 没有则为-1
	 */
	public int collionWithExit() {
		Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
		for (int i = 0, size = exitNum; i < size; i++) {
			// Exits are checked in list order and the first hit is returned. Exit (3, 2) covers
			// pixels 48..63 by 32..47.
			if (rect.collision(exitX[i] << 4, exitY[i] << 4, EXIT_W, EXIT_H)) {
				return i;
			}
		}
		return -1;
	}

	public void draw(Graphics g, int x, int y) {
		for (int i = 0; i < exitNum; i++) {
			// Adding 8 centres the animation in its tile. Exit x 3 with offset 0 gives tx 56.
			int tx = (exitX[i] << 4) + x + 8;
			int ty = (exitY[i] << 4) + y + 8;
			if (Consts.RECT_SCREEN.collision(tx - EXIT_W / 2, ty - 3, 16, 6)) {
				int index = exitDick / 4;
				ImagesUtil.animiExit.drawModule(g, tx, ty, index, 3);
			}
		}
	}
}
