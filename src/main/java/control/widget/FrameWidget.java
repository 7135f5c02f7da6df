package control.widget;

import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

/**
 * 边框控件
 */
public class FrameWidget extends Widget {
	private byte boxType; //框样式
	public static final byte TYPE_SKILL = 0; //技能框
	private int fillcolor;//填充颜色
	private int alpha;//透明度
	
	/**
	 * 边框控件
	 */
	public FrameWidget(int x, int y, int w, int h,byte boxtype, int fillcolor,int alpha) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.boxType = boxtype;
		this.fillcolor = fillcolor;
		this.alpha = alpha;
	}
	
	/**
	 * 边框控件
	 */
	public FrameWidget(int x, int y, int w, int h,byte boxtype, int fillcolor) {
		// Defaults alpha to 0xff for the single supported frame style.
		this(x, y, w, h, boxtype, fillcolor, 0xff);
	}
	
	@Override
	public KeyResult keyPressed(int key) {
		return null;
	}

	@Override
	public void draw(Graphics g) {
		int drawx = x + containerX;
		int drawy = y + containerY;
		draw(g, drawx, drawy, w, h, boxType, fillcolor, alpha);
	}
	
	/**
	 * 绘制边框
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param boxtype
	 * @param fillcolor
	 * @param alpha
	 */
	public static void draw(Graphics g,int x,int y,int w,int h,byte boxtype,int fillcolor,int alpha){
		// Only TYPE_SKILL draws anything; any other boxtype value draws nothing.
		switch (boxtype) {
		case TYPE_SKILL:
			ImagesUtil.drawSkillFrame(g, x, y, w, h,fillcolor, alpha);
			break;
		}
	}
	
}
