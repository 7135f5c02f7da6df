/*
 * Pairs an image with a source rectangle and draws only that region at an anchored point.
 */
package data;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.animi.AnimiModules;

import tool.HighGraphics;

/**
 * 内嵌矩形图片区域的图片类
 */
public class ClipImage {
	public Image img;
	public Rectangle rect;
	
	/**
	 * Leaves img and rect null; both must be assigned before draw is called, because draw reads
	 * rect's fields.
	 */
	public ClipImage(){
	}
	
	public ClipImage(AnimiModules animi,int index){
		rect = new Rectangle();
		// Module rows hold x, y, width and height in that order.
		rect.x = animi.getModule()[index][0];
		rect.y = animi.getModule()[index][1];
		rect.w = animi.getModule()[index][2];
		rect.h = animi.getModule()[index][3];
		img    = animi.img;
	}
	
	/**
	 * 绘制精灵，x,y相对于窗口
	 * @param g
	 * @param dx
	 * @param dy
	 * @param anchor
	 */
	public void draw(Graphics g,int dx,int dy,int anchor){
		HighGraphics.drawImage(g, img, dx, dy, rect.x, rect.y, rect.w, rect.h, anchor);
	}
	
}
