/*
 * Base for on-screen controls: each subclass draws itself, reports a type code and handles a key,
 * while the focus and visible flags let the Controls stack decide which control gets keys and
 * which is drawn.
 */
package control;

import javax.microedition.lcdui.Graphics;

public abstract class Control {
	/**
	 * Type codes returned by getType.
	 */
	public static final byte TYPE_TIP = 0;
	public static final byte TYPE_QUERY = 1;
	public static final byte TYPE_POPUP = 2;
	public static final byte TYPE_GRID = 3;
	public static final byte TYPE_NUM_INPUT = 5;
	public static final byte TYPE_LINE = 6;
	public static final byte TYPE_WAITING = 7;
	public static final byte TYPE_TREE=8;
	public static final byte TYPE_RICH_TEXTBOX=9;
	protected byte flag;

	protected boolean focus = true;
	protected boolean visible = true;

	public abstract void draw(Graphics g);

	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public abstract byte getType();

	public abstract KeyResult keyPressed(int key);
}
