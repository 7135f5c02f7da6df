/*
 * getInstance returns a shared stack of controls, with the newest one last. Drawing runs from the
 * bottom up, so later controls paint over earlier ones. Key handling and the focus type come from
 * the topmost control that is both focused and visible.
 */
package control;

import javax.microedition.lcdui.Graphics;

import tool.ArrayList;

public class Controls {
	private static Controls instance;

	public static Controls getInstance() {
		if (instance == null) {
			instance = new Controls();
		}
		return instance;
	}

	private ArrayList vs = new ArrayList(5, 1);

	/**
	 * A control already in the stack keeps its position rather than moving to the top.
	 */
	public void put(Control ctrl) {
		int temp = vs.indexOf(ctrl);
		if (temp == -1) {
			vs.addElement(ctrl);
		} else {
			vs.setElementAt(ctrl, temp);
		}
	}

	/**
	 * Removes the top control; on an empty stack it does nothing.
	 */
	public void popup() {
		if (vs.size() > 0)
			vs.removeElementAt(vs.size() - 1);
	}

	public void popup(int count) {
		for (int i = 0; i < count; i++) {
			popup();
		}
	}

	public void clean() {
		vs.removeAllElements();
	}

	public int size() {
		return vs.size();
	}

	public Control getByIndex(int i) {
		return (Control) vs.elementAt(i);
	}

	public void setVisible(boolean visible) {
		for (int i = vs.size() - 1; i >= 0; i--) {
			Control c = getByIndex(i);
			c.visible = visible;
		}
	}

	public KeyResult keyPressed(int key) {
		for (int i = vs.size() - 1; i >= 0; i--) {
			Control c = getByIndex(i);
			// The key goes to this control alone, even when it returns null, and lower controls
			// never see it.
			if (c.focus & c.visible)
				return c.keyPressed(key);
		}
		return new KeyResult(KeyResult.NONE);
	}

	public void draw(Graphics g) {
		for (int i = 0; i < vs.size(); i++) {
			Control c = getByIndex(i);
			if (c.visible)
				c.draw(g);
		}
	}

	public byte getFocusType() {
		for (int i = vs.size() - 1; i >= 0; i--) {
			Control c = getByIndex(i);
			if (c.focus & c.visible)
				return c.getType();
		}
		return -1;
	}
}
