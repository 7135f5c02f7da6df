/*
 * Draws one string in a single colour at an anchored point, offset by the container's origin.
 */
package control.widget;

import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import tool.HighGraphics;
import tool.Util;

/**
 * 文本控件  文本垂直居中对齐
 */
public class TextWidget extends Widget {
	private int strColor;
	private String text;
	private int anchor;
	
	/**
	 * 文本控件
	 */
	public TextWidget(int x,int y,int w,int h,int strColor,String text){
		// Centres the text horizontally and places its top so that one line of Util.fontHeight
		// sits vertically centred; for example, h=30 with a 16-pixel font gives a top offset of 7.
		this(x + w / 2, y + (h - Util.fontHeight) / 2, strColor, text, Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * 文本控件
	 * @param anchor (居中)<p> {@link #HighGraphics.TOP} 文本上端相对于定位点是顶上、上方。 <p>{@link #HighGraphics.VCENTER} 文本中央相对于定位点的是垂直居中。 <p>{@link #HighGraphics.BOTTOM} 文本下端是处于定位点之下。
	 */
	public TextWidget(int x,int y,int strColor,String text,int anchor){
		this.x = x;
		this.y = y;
		this.strColor = strColor;
		this.text = text;
		this.anchor = anchor;
	}

	@Override
	public KeyResult keyPressed(int key) {
		return null;
	}

	@Override
	public void draw(Graphics g) {
		int dx = this.x + containerX;
		int dy = this.y + containerY;
		// Coordinates include the container's origin, which Container.add sets.
		HighGraphics.drawString(g, text, dx, dy, anchor, strColor);
	}

}
