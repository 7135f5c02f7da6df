/*
 * Loads an animation from three tables of little-endian 16-bit values, from resource files or from
 * byte arrays, and draws it. Modules are image clip rectangles kept in the inherited module field,
 * actions are lists of frame numbers, and frames are lists of module placements holding a module
 * number, x and y offsets and a transform code. Modules must load before getframeWH runs, because
 * frame sizes are measured from module widths and heights. Drawing runs from draw, which maps an
 * action and index to a frame number, through drawFrame, which walks the frame's placements, to
 * drawAnimiAction, which clips or transforms one module.
 */
package resource.animi;

import adapter.Adapters;

import data.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import net.Packet;

import tool.HighGraphics;

public class AnimiInfo extends AnimiModules {
	public short[][] frameWH;//获取frame占用的宽高
	public short[][][] frame;// [帧编号][模块项][模块编号, x偏移, y偏移, 变换]

	public short[][] act;// [动作编号][帧序号] = 帧编号

	public short moduleNum, actNum, frameNum; // 模块、动作、帧个数
	/**
	 * The loaders write these counts while parsing, and the constructors copy them into moduleNum,
	 * actNum and frameNum only after all three tables are read.
	 */
	public short tempModuleNum, tempActNum, tempFrameNum; // 加载时的临时个数

	/**
	 * The three tables are read from path + "/" + animiRes with the suffixes _mod.bin, _act.bin
	 * and _frame.bin, in that order.
	 */
	public AnimiInfo(String path, String animiRes) {
		setModule(loadModules(path, animiRes + "_mod.bin"));
		this.act = loadActs(path, animiRes + "_act.bin");
		this.frame = loadFrames(path, animiRes + "_frame.bin");
		moduleNum = tempModuleNum;
		actNum = tempActNum;
		frameNum = tempFrameNum;
		getframeWH();
	}
	public boolean isLastFrame(int tempFra,int tempAc){
		// True when tempFra is the last index of the action's frame list or past it; with a
		// three-frame action this holds for 2 and above.
		return tempFra+1>=act[tempAc].length;
	}
	public AnimiInfo(byte[][] datas) {
		initAnimiInfo(datas);
	}

	public AnimiInfo() {
	}

	public void initAnimiInfo(byte[][] datas) {
		setModule(loadModules(datas[0]));
		act = loadActs(datas[1]);
		
		frame = loadFrames(datas[2]);
		moduleNum = tempModuleNum;
		actNum = tempActNum;
		frameNum = tempFrameNum;
		getframeWH();

	}

	/**
	 * The packet holds three blocks in the order modules, actions, frames, each an int byte count
	 * followed by that many bytes.
	 */
	public void initAnimiInfo(byte[] data) {
		byte[][] tempByte = new byte[3][];
		Packet pkt = new Packet();
		pkt.setBody(data);
		for (int i = 0; i < 3; i++) {
			int nextoff = pkt.decodeInt();
			tempByte[i] = pkt.decodeBytes(nextoff);
		}
		initAnimiInfo(tempByte);
	}

	/** 计算每帧占用的宽高。 */
	private void getframeWH() {
		// Frames left null by a short frame table keep the default width and height of 0.
		frameWH = new short[frameNum][2];

		for (short i = 0; i < frameNum; i++) {
			if (frame[i] != null) {
				short[] Wtemp = new short[frame[i].length];
				short[] Htemp = new short[frame[i].length];
				short[] Xtemp = new short[frame[i].length];
				short[] Ytemp = new short[frame[i].length];
				for (short j = 0; j < Wtemp.length; j++) {
					// Right edge of one placement: x offset plus module width. The module number
					// is used by absolute value here and in getRectangle and drawFrame.
					Wtemp[j] = (short) (frame[i][j][1] + getModule()[Math
							.abs(frame[i][j][0])][2]);// 水平长
					Htemp[j] = (short) (frame[i][j][2] + getModule()[Math
							.abs(frame[i][j][0])][3]);
					Xtemp[j] = frame[i][j][1];
					Ytemp[j] = frame[i][j][2];
				}
				sortarrays(Wtemp);
				sortarrays(Htemp);
				sortarrays(Xtemp);
				sortarrays(Ytemp);
				// Sorting lets the first and last elements serve as minimum and maximum. For
				// placements at x=-5 with width 10 and at x=3 with width 4, the right edges are 5
				// and 7 and the left edges are -5 and 3, so the width is 7 - (-5) = 12.
				if (Wtemp.length > 0) {
					frameWH[i][0] = (short) (Wtemp[Wtemp.length - 1] - Xtemp[0]);
					frameWH[i][1] = (short) (Htemp[Htemp.length - 1] - Ytemp[0]);

				} else {
					frameWH[i][0] = 0;
					frameWH[i][1] = 0;
				}
			}
		}
	}

	/**
	 * 冒泡排序（升序）
	 * 
	 * @param sm
	 */
	private void sortarrays(short[] sm) {
		// Sorts in place, ascending, by bubbling small values toward the front. Arrays of length 0
		// or 1 are left unchanged because the inner loop starts below i.
		for (short i = 0; i < sm.length; i++) {
			for (short j = (short) (sm.length - 2); j >= i; j--) {
				if (sm[j + 1] < sm[j]) {
					short temp = sm[j + 1];
					sm[j + 1] = sm[j];
					sm[j] = temp;
				}
			}
		}

	}

	private short[][][] loadFrames(String path, String fileName) {
		short[] bin = loadShortBin(path, fileName);
		int q = 2;
		// The first two shorts of every table are skipped, and the third holds the entry count.
		tempFrameNum = bin[q++];

		int w = 4;
		short y = (short) q;
		short[][][] temp = new short[tempFrameNum][][];
		try {
			for (int i = 0; i < tempFrameNum; i++) { // 每帧先存模块项个数
				// Each frame is stored as its placement count followed by four shorts per
				// placement.
				temp[i] = new short[bin[y]][w];
				y++;
				for (int j = 0; j < temp[i].length; j++) {
					for (int k = 0; k < w; k++) {
						temp[i][j][k] = bin[y];
						y++;
					}
				}

			}
			return temp;
		} catch (Exception e) {
			// If the table runs short, the frames parsed so far are returned and later rows stay
			// null. getframeWH skips those null rows.
			return temp;
		}
	}

	private short[][][] loadFrames(byte[] data) {
		short[] bin = loadShortBin(data);
		int q = 2;
		tempFrameNum = bin[q++];

		int w = 4;
		short y = (short) q;
		short[][][] temp = new short[tempFrameNum][][];
		try {
			for (int i = 0; i < tempFrameNum; i++) { // 每帧先存模块项个数
				temp[i] = new short[bin[y]][w];
				y++;
				for (int j = 0; j < temp[i].length; j++) {
					for (int k = 0; k < w; k++) {
						temp[i][j][k] = bin[y];
						y++;
					}
				}

			}
			return temp;
		} catch (Exception e) {
			return temp;
		}
	}

	private short[][] loadModules(String path, String fileName) {
		short[] bin = loadShortBin(path, fileName);
		int q = 2;
		try {
			tempModuleNum = bin[q++];
		} catch (NullPointerException e) {

			e.printStackTrace();
		}

		int w = 4;
		short y = (short) q;
		// Each module row has four shorts: clip x, clip y, width and height. A truncated table
		// leaves the remaining rows at zero.
		short[][] temp = new short[tempModuleNum][w];
		try {
			for (int i = 0; i < temp.length; i++) {
				for (int j = 0; j < w; j++) {

					temp[i][j] = bin[y];
					y++;
				}
			}
			return temp;
		} catch (Exception e) {
			return temp;

		}
	}

	private short[][] loadModules(byte[] data) {
		short[] bin = loadShortBin(data);
		// Same layout as the file version: the count is at index 2 and the rows start at index 3.
		short[][] temp = new short[tempModuleNum = bin[2]][4];
		short index = 3;
		try {
			for (int i = 0; i < temp.length; i++) {
				for (int j = 0; j < 4; j++) {
					temp[i][j] = bin[index++];
				}
			}
			return temp;
		} catch (Exception e) {
			return temp;
		}
	}

	private short[][] loadActs(String path, String res) {
		short[] bin = loadShortBin(path, res);
		int q = 2;
		tempActNum = bin[q];
		short[][] temp = new short[tempActNum][];

		short y = (short) (q + 1);
		try {
			for (int i = 0; i < temp.length; i++) {

				// Each action is stored as its frame count followed by that many frame numbers.
				temp[i] = new short[bin[y]];
				y++;
				for (int j = 0; j < temp[i].length; j++) { // 存储的是帧编号
					temp[i][j] = bin[y++];
				}

			}
			return temp;
		} catch (Exception e) {
			return temp;
		}
	}

	private short[][] loadActs(byte[] data) {
		short[] bin = loadShortBin(data);
		int q = 2;
		tempActNum = bin[q];
		short[][] temp = new short[tempActNum][];

		short y = (short) (q + 1);
		try {
			for (int i = 0; i < temp.length; ++i) {
				temp[i] = new short[bin[y++]];
				for (int j = 0; j < temp[i].length; j++) { // 存储的是帧编号
					temp[i][j] = bin[y++];
				}
			}
			return temp;
		} catch (Exception e) {
			return temp;
		}
	}

	/**
	 * 
	 * @param bin byte[] to short[]
	 * @return short[]
	 */
	private short[] loadShortBin(byte[] bin) {
		short[] value = new short[bin.length >> 1];
		for (int i = 0; i < bin.length; i += 2) {
			// Pairs are read low byte first, so the bytes 0x34, 0x12 become 0x1234.
			value[i >> 1] = (short) ((bin[i + 1] & 0xff) << 8 | (bin[i] & 0xff));
		}
		return value;
	}

	/**
	 * stream to shortBin
	 * 
	 * @param path
	 * @param res
	 * @return short[]
	 */
	private short[] loadShortBin(String path, String res) {
		short[] value = null;
		try {
			String filePath = res;
			// With a null path, res is used as the resource name unchanged.
			if (path != null) {
				filePath = "/" + path + "/" + res;
			}
			InputStream is = Adapters.getInstance()
					.getResourceAsStream(filePath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] bin = new byte[128];
			for (int i = 0; (i = is.read(bin)) != -1;) {
				bos.write(bin, 0, i);
			}
			bin = bos.toByteArray();
			value = new short[bin.length >> 1];
			for (int i = 0; i < bin.length; i += 2) {
				value[i >> 1] = (short) ((bin[i + 1] & 0xff) << 8 | (bin[i] & 0xff));
			}
			is.close();
			bos.close();
		} catch (Exception e) {
		}
		// Stays null when the resource cannot be opened or read, because every exception is
		// swallowed.
		return value;
	}

	/**
	 * 
	 * 计算当前动作帧占用矩形
	 * 
	 * 
	 */

	public Rectangle getRectangle(int tempaction, int tempframe) {
		// Returns null for an action or frame index out of range instead of throwing.
		if (tempaction < 0 || tempaction >= act.length)
			return null;
		if (tempframe < 0 || tempframe >= act[tempaction].length)
			return null;
		return getRectangle(act[tempaction][tempframe]);
	}

	/** 计算帧占用的矩形，范围包含原点。 */
	public Rectangle getRectangle(int tempframe) {
		// The bounds start at 0, so the rectangle always contains the origin. One module at (4,2)
		// sized 10x6 gives Rectangle(0,0,14,8), whereas frameWH would record 10x6 for the same
		// frame.
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int tempFrameLength = frame[tempframe].length;
		short[][] fs = frame[tempframe];
		for (int j = 0; j < tempFrameLength; j++) {
			// [模块i][]子项目状态（模块i,x坐标,y坐标）.
			// 多模块帧中各模块的偏移健
			int tempModule = Math.abs(fs[j][0]);
			int modulex = fs[j][1];// 模型位置
			int moduley = fs[j][2];// 模型位置
			int clipw = module[tempModule][MODULE_CLIP_WIDTH];
			int cliph = module[tempModule][MODULE_CLIP_HEIGHT];
			if (modulex < x1) {
				x1 = modulex;
			}
			if (modulex + clipw > x2) {
				x2 = modulex + clipw;
			}
			if (moduley < y1) {
				y1 = moduley;
			}
			if (moduley + cliph > y2) {
				y2 = moduley + cliph;
			}
		}
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	// ----------------------------------------------------------------
	// drawAnimi

	/**
	 * 
	 * @param g
	 * @param animi
	 * @param img
	 * @param action
	 *            显示项目
	 * @param frame
	 *            显示子项目
	 * @param x
	 *            显示x坐标
	 * @param y
	 *            显示y坐标
	 */
	public final static void draw(Graphics g, AnimiInfo animi, Image img,
			int action, int frame, int x, int y) {
		// 帧序号超过最大帧时取最后一帧
		int i = frame;
		// Only indexes past the end are clamped to the last frame. A negative index is not clamped
		// here.
		if (frame > animi.act[action].length - 1) {
			i = animi.act[action].length - 1;
		}
		// The frame parameter is reused to hold the frame number taken from the action's list.
		frame = animi.act[action][i];
		drawFrame(g, animi, img, frame, x, y);
	}

	/***
	 * 
	 * @param g
	 * @param animi
	 * @param img
	 * @param frame
	 * @param x
	 * @param y
	 */
	public final static void drawFrame(Graphics g, AnimiInfo animi, Image img,
			int frame, int x, int y) {
		int showFrame = frame;
		// Frame numbers outside 0 to frameNum-1 draw nothing.
		if (showFrame >= 0 && showFrame < animi.frameNum) {
			int tempFrameLength = animi.frame[showFrame].length;

			for (int j = 0; j < tempFrameLength; j++) {
				// [模块i][]子项目状态（模块i,x坐标,y坐标,转换）.
				short[] sf = animi.frame[showFrame][j];
				// 多模块帧中各模块的偏移健
				int transform = sf[FLIP_MODULE];
				int tempModule = Math.abs(sf[0]);
				int modulex = x + sf[X_OFFSET_IN_SCREEN];// 模型位置
				int moduley = y + sf[Y_OFFSET_IN_SCREEN];// 模型位置
				// 素材截图切割的偏移健
				short[] cm = animi.module[tempModule];
				int clipx = cm[MODULE_CLIP_X];
				int clipy = cm[MODULE_CLIP_Y];
				int clipw = cm[MODULE_CLIP_WIDTH];
				int cliph = cm[MODULE_CLIP_HEIGHT];
				drawAnimiAction(g, img, (clipx), (clipy), (modulex),
						(moduley), clipw, cliph, transform);
			}
		}
	}

	public static void draw(Graphics g, AnimiInfo animi,
			int action, int frame, int x, int y) {
		// Draws with the image stored on the AnimiInfo itself rather than with one passed in.
		draw(g, animi, animi.img, action, frame, x, y);
	}

	// ------------------------------------------------------------
	// drawAnimiAction
	public final static void drawAnimiAction(Graphics g, Image img,
			int clipX, int clipY, int x, int y, int w, int h, int transform) {
		int transRot = 0;
		int anchor = Graphics.TOP | Graphics.LEFT;

		/* 首先如果是水平或垂直反转，则做同样处理。 */
		switch (transform) {
		case TRANS_HORIZONTAL:
			transRot = Sprite.TRANS_MIRROR_ROT180;
			break;
		case TRANS_VERTICAL:
			transRot = Sprite.TRANS_MIRROR;
			break;
		/* 其次为旋转，则作各自处理。 */
		case 4:
			transRot = Sprite.TRANS_ROT90;
			anchor = Graphics.TOP | Graphics.RIGHT;
			break;
		case TRANS_ROTATE90:
			transRot = Sprite.TRANS_ROT270;
			anchor = Graphics.BOTTOM | Graphics.LEFT;
			break;
		case TRANS_ROTATE180:
			transRot = Sprite.TRANS_ROT180;
			break;
		case TRANS_ROTATE270:
			transRot = Sprite.TRANS_MIRROR_ROT90;
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			break;
		case 7:
			transRot = Sprite.TRANS_MIRROR_ROT270;
			break;
		}

		if (transRot > 0) {
			HighGraphics.clipGame(g);
			int regionW;
			// The source region is cut back at the image edge, because drawRegion rejects a source
			// rectangle that extends outside the image.
			if ((clipX + w) > img.getWidth()) {

				regionW = img.getWidth() - clipX;
			} else {
				regionW = w;
			}
			int regionH;
			if ((clipY + h) > img.getHeight()) {
				regionH = img.getHeight() - clipY;
			} else {
				regionH = h;
			}
			g.drawRegion(img, clipX, clipY, regionW, regionH, transRot, x, y,
					anchor);
		} else {
			// Untransformed path: the clip is set to the destination rectangle, and the whole
			// image is shifted so that the module's clip corner lands on x and y.
			g.setClip(x, y, w, h);
			int clipX1 = x - clipX;
			int clipY1 = y - clipY;
			g.drawImage(img, clipX1, clipY1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Indexes into one frame placement row; index 0 holds the module number.
	 */
	static public final byte X_OFFSET_IN_SCREEN = 1;
	static public final byte Y_OFFSET_IN_SCREEN = 2;
	static public final byte FLIP_MODULE = 3;
	static public final byte POS_ACT = 1;
	static public final byte POS_MODULE = 0;
	static public final byte POS_FRAME = 2;
	/**
	 * Transform codes as stored in the frame table.
	 */
	static public final int TRANS_VERTICAL = 1;
	static public final int TRANS_HORIZONTAL = 2;
	static public final int TRANS_ROTATE90 = 5;
	static public final int TRANS_ROTATE180 = 3;
	static public final int TRANS_ROTATE270 = 6;

	static public final byte ACT_USE_FRAME = 0;
	static public final byte FRAME_USE_MODULE = 0;
	/**
	 * Indexes into one module row.
	 */
	static public final byte MODULE_CLIP_X = 0;
	static public final byte MODULE_CLIP_Y = 1;
	static public final byte MODULE_CLIP_WIDTH = 2;
	static public final byte MODULE_CLIP_HEIGHT = 3;

}
