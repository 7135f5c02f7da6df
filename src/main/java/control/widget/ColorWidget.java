/*
 * Paints a filled rectangle with a border at the widget's position plus its container's origin. An
 * alpha of -1 selects an opaque fill; any other value goes through UIUtil's shadow-frame fill. The
 * static draw overloads let callers paint the same box without building a widget.
 */
package control.widget;

import common.Consts;

import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

/**
 * 颜色控件
 */
public class ColorWidget extends Widget {
	private int rectcolor;//边框颜色
	private int fillcolor;//填充颜色
	private int alpha;//透明度
	
	/**
	 * 颜色控件
	 */
	public ColorWidget(int x,int y,int w,int h,int rectcolor,int fillcolor,int alpha){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.rectcolor = rectcolor;
		this.fillcolor = fillcolor;
		this.alpha = alpha;
	}
	
	/**
	 * 颜色控件
	 */
	public ColorWidget(int x,int y,int w,int h,int rectcolor,int fillcolor){
		// Using -1 makes draw(Graphics) take the opaque fillRect path.
		this(x, y, w, h, rectcolor, fillcolor, -1);
	}

	@Override
	public KeyResult keyPressed(int key) {
		return null;
	}
	
	@Override
	public void draw(Graphics g) {
		int drawx = x + containerX;
		int drawy = y + containerY;
		if(alpha == -1) draw(g, drawx, drawy, w, h, rectcolor, fillcolor);
		else            draw(g, drawx, drawy, w, h, rectcolor, fillcolor, alpha);
	}
	
	/**
	 * 绘制一个颜色控件(无透明度)
	 */
	public static void draw(Graphics g,int x,int y,int w,int h,int rectcolor,int fillcolor){
		// Only the opaque path resets the clip to the whole screen, so a clip left over from
		// earlier drawing cannot hide part of the box.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(fillcolor);
		g.fillRect(x, y, w, h);
		g.setColor(rectcolor);
		// drawRect covers w+1 by h+1 pixels, so the border ends one pixel beyond the fill on the
		// right and bottom.
		g.drawRect(x, y, w, h);
	}
	
	/**
	 * 绘制一个颜色控件(有透明度)
	 */
	public static void draw(Graphics g,int x,int y,int w,int h,int rectcolor,int fillcolor,int alpha){
		UIUtil.drawShadowFrame(g, x, y, w, h, fillcolor, alpha);
		g.setColor(rectcolor);
		g.drawRect(x, y, w, h);
	}
	
}
