/*
 * Map description. readMapDesc parses the name, the layer ids (each with FILE_SUFFIX[2] appended)
 * and a list of block tile coordinates from a byte array. The grid that isBlock and setBlock use
 * comes separately from setBlockArray and must be set before either is called. Each cell holds
 * TYPE_ bit flags combined with OR.
 */
package data.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.lorrarix.IResCallback;

public class MapDesc {

	/**
	 * Single-bit flags, so one cell can carry several at once.
	 */
	public static final byte TYPE_BLOCK = 0x01 << 0;// 不可走
	public static final byte TYPE_SKY = 0x01 << 1;// 天空层
	public static final byte TYPE_NPC = 0x01 << 2;// NPC
	public static final byte TYPE_BOX = 0x01 << 3;// 可点击NPC

	/** 场景名称 */
	private String mapName;
	/** 图层总数 */
	private byte layoutCount;
	/** 每层图ID */
	private String[] layoutID;

	private short blockCount;
	private byte[] blockX;
	private byte[] blockY;

	/** 不能走 */
	private byte[][] blockArray;

	public MapDesc() {
	}

	/**
	 * 读取地图描述信息
	 * 
	 * @param data
	 */
	public void readMapDesc(byte[] data) {
		DataInputStream dis = null;
		try {
			// Any read error is printed and ignored; fields read before the error keep their
			// values. The stream is closed in finally.
			dis = new DataInputStream(new ByteArrayInputStream(data));
			mapName = dis.readUTF();// 读取场景名字
			/*-------------------读取各层-----------------------*/
			layoutCount = dis.readByte();
			layoutID = new String[layoutCount];
			for (int i = 0; i < layoutCount; i++) {
				layoutID[i] = dis.readUTF() + IResCallback.FILE_SUFFIX[2];
			}
			/*-------------------读取不可走信息-----------------------*/
			blockCount = dis.readShort();
			blockX = new byte[blockCount];
			blockY = new byte[blockCount];
			for (int i = 0; i < blockCount; i++) {
				blockX[i] = dis.readByte();
				blockY[i] = dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getMapName() {
		return mapName;
	}

	public byte getLayoutCount() {
		return layoutCount;
	}

	public String[] getLayoutID() {
		return layoutID;
	}

	public boolean isBlock(int cx, int cy) {
		// Cells off the grid count as blocked, so the map edge acts as a wall. Any non-zero flag,
		// sky and NPC included, also counts as blocked.
		if (cy < 0 || cy >= blockArray.length) {
			return true;
		}

		// The column bound is taken from row 0, so every row is taken to have that length.
		if (cx < 0 || cx >= blockArray[0].length) {
			return true;
		}

		return blockArray[cy][cx] != 0;
	}

	public boolean isBlockByPixel(int x, int y) {
		if (x < 0 || y < 0) {
			return true;
		}
		// Pixels map to 16-pixel tiles, so pixel 40 falls in tile 2.
		return isBlock(x >> 4, y >> 4);
	}

	public void setBlock(byte blocktype, int cx, int cy) {
		if (cy < 0 || cy >= blockArray.length) {
			return;
		}

		if (cx < 0 || cx >= blockArray[0].length) {
			return;
		}

		// OR adds a flag and keeps the others: TYPE_NPC on a blocked cell gives 0x05. Off-grid
		// coordinates are ignored.
		blockArray[cy][cx] |= blocktype;
	}

	public boolean isBlock(byte blocktype, int cx1, int cy1, int cx2, int cy2) {
		// Bounds are inclusive. It returns true at the first cell that is non-zero or off the
		// grid.
		for (int x = cx1; x <= cx2; x++) {
			for (int y = cy1; y <= cy2; y++) {
				if (isBlock(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setBlockArray(byte[][] blockArray) {
		this.blockArray = blockArray;
	}

	public short getBlockCount() {
		return blockCount;
	}

	public byte[] getBlockX() {
		return blockX;
	}

	public byte[] getBlockY() {
		return blockY;
	}

}
