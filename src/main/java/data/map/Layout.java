/*
 * Abstract map layer that holds a type (sky, floor or module), an id, an image name and an offset.
 * Subclasses parse their own data from a stream and draw it.
 */
package data.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Layout {

	public static final byte TYPE_SKY = 0x00;
	public static final byte TYPE_FLOOR = 0x01;
	public static final byte TYPE_MODULE = 0x02;

	protected byte type;
	protected String id;
	protected String imgName;
	/**
	 * LayoutGrid multiplies these offsets by its 16-pixel grid size. LayoutModule adds layoutOffY
	 * directly as pixels.
	 */
	protected byte layoutOffX;
	protected byte layoutOffY;

	public Layout(String id, String imgName, byte type) {
		this.id = id;
		this.imgName = imgName;
		this.type = type;
	}

	public abstract void read(DataInputStream dis) throws Exception;

	public abstract void draw(Graphics g, int x, int y);

	public void setLayoutOffX(byte layoutOffX) {
		this.layoutOffX = layoutOffX;
	}

	public void setLayoutOffY(byte layoutOffY) {
		this.layoutOffY = layoutOffY;
	}

	public String getImgName() {
		return imgName;
	}

}
