/*
 * Holds a sprite-sheet image and the module rectangles cut from it, and draws single modules at
 * screen positions. The direct drawModule overloads draw by setting a clip rectangle and
 * offsetting the whole image. The others pass the module's clip x, y, width and height to
 * HighGraphics.
 */
package resource.animi;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tool.HighGraphics;

/**
 * 模块层
 */

public class AnimiModules {
	/**
	 * The sheet every module rectangle refers to. The draw methods read it, but the loaders do not
	 * assign it.
	 */
	public Image img;

	public short[][] module;// 模块 [i][]第i个模块 [][j]分别表示 第i个模块的x坐标与y坐标 ；宽w 高h

	/**
	 * 按模块编号生成切图
	 */
	public ClipImage[] getByIDs(byte[] ids) {
		ClipImage[] cis = new ClipImage[ids.length];
		for (int i = 0; i < ids.length; i++) {
			cis[i] = new ClipImage(this, ids[i]);
		}
		return cis;
	}

	/***
	 * 
	 * @param g
	 * @param x
	 *            显示x坐标
	 * @param y
	 *            显示y坐标
	 * @param mi
	 *            模块
	 */
	public final void drawModule(Graphics g, int x, int y, int mi) {
		// The module at clip (32,16) sized 8x8, drawn at (100,50), sets the clip to (100,50,8,8)
		// and draws the image at (68,34).
		short[] cm = module[mi];
		g.setClip(x, y, cm[AnimiInfo.MODULE_CLIP_WIDTH], cm[AnimiInfo.MODULE_CLIP_HEIGHT]);
		g.drawImage(img, x - cm[AnimiInfo.MODULE_CLIP_X], y - cm[AnimiInfo.MODULE_CLIP_Y],
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawModule(Graphics g, int x, int y, int mi, int clipx,
			int clipy, int clipw, int cliph) {
		short[] cm = module[mi];
		int mx = cm[AnimiInfo.MODULE_CLIP_X];
		int my = cm[AnimiInfo.MODULE_CLIP_Y];
		int mw = cm[AnimiInfo.MODULE_CLIP_WIDTH];
		int mh = cm[AnimiInfo.MODULE_CLIP_HEIGHT];
		int nx = x;
		int ny = y;
		int nw = mw;
		int nh = mh;
		// Only one side per axis is trimmed. For example, x=5, clipx=10 and mw=20 give nx=10 and
		// nw=15.
		if (x < clipx) { // 左
			nx = clipx;
			nw = x + mw - nx;
		} else if (x + mw > clipx + clipw) { // 右
			nw = clipx + clipw - x;
		}
		if (y < clipy) { // 上
			ny = clipy;
			nh = y + mh - ny;
		} else if (y + mh > clipy + cliph) { // 下
			nh = clipy + cliph - y;
		}
		g.setClip(nx, ny, nw, nh);
		g.drawImage(img, x - mx, y - my, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawModule(Graphics g, int x, int y, int mi, int anchor) {
		short[] cm = module[mi];
		HighGraphics.drawImage(g, img, x, y, cm[AnimiInfo.MODULE_CLIP_X],
				cm[AnimiInfo.MODULE_CLIP_Y], cm[AnimiInfo.MODULE_CLIP_WIDTH],
				cm[AnimiInfo.MODULE_CLIP_HEIGHT], anchor);
	}

	public void drawModuleRotate(Graphics g, int x, int y, int mi, int rotate) {
		short[] cm = module[mi];
		// Width and height come before clip x and y in this call, unlike the order used in the
		// other HighGraphics calls.
		HighGraphics.drawImageRotate(g, img, x, y, cm[AnimiInfo.MODULE_CLIP_WIDTH],
				cm[AnimiInfo.MODULE_CLIP_HEIGHT], cm[AnimiInfo.MODULE_CLIP_X], cm[AnimiInfo.MODULE_CLIP_Y],
				rotate);
	}

	/**
	 * 
	 * @param g
	 * @param rectX
	 *            区域x坐标
	 * @param rectY
	 *            区域y坐标
	 * @param rectW
	 *            区域宽度
	 * @param rectH
	 *            区域高度
	 * @param mi
	 *            模块编号
	 * @param anchor
	 *            模块对齐方式
	 */
	public void drawModuleInRectangle(Graphics g, int rectX, int rectY,
			int rectW, int rectH, int mi, int anchor) {
		short[] cm = module[mi];
		HighGraphics.drawImageInRectangle(g, img, rectX, rectY, rectW, rectH,
				cm[AnimiInfo.MODULE_CLIP_X], cm[AnimiInfo.MODULE_CLIP_Y], cm[AnimiInfo.MODULE_CLIP_WIDTH],
				cm[AnimiInfo.MODULE_CLIP_HEIGHT], anchor);
	}

	public void drawFillModule(Graphics g, int rectX, int rectY, int rectW,
			int rectH, int mi) {
		short[] cm = module[mi];
		HighGraphics.drawFillImage(g, img, rectX, rectY, rectW, rectH,
				cm[AnimiInfo.MODULE_CLIP_X], cm[AnimiInfo.MODULE_CLIP_Y], cm[AnimiInfo.MODULE_CLIP_WIDTH],
				cm[AnimiInfo.MODULE_CLIP_HEIGHT]);
	}

	// -------------------------------------------------------------------

	public void setModule(short[][] module) {
		this.module = module;
	}

	public short[][] getModule() {
		return module;
	}
}
