/*
 * Draws one region of a sprite sheet at an anchored point, offset by the container's origin.
 */
package control.widget;

import control.KeyResult;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

/**
 * 图片控件
 */
public class ImageWidget extends Widget {
	private ClipImage clipImage;//图片
	private int anchor;
	
	/**
	 * 构造方法
	 * @param clipImage 内嵌的图片
	 */
	public ImageWidget(ClipImage clipImage,int x,int y,int w,int h){
		// Turns the box into its centre point with a centred anchor; for example, x=10 and w=40
		// give 30.
		this(clipImage, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * 构造方法
	 * @param clipImage 内嵌的图片
	 */
	public ImageWidget(ClipImage clipImage,int x,int y,int anchor){
		this.clipImage = clipImage;
		this.x = x;
		this.y = y;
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
		// Delegates to ClipImage, so clipImage must be non-null here.
		clipImage.draw(g, dx, dy, anchor);
	}

}
