/*
 * Base for UI widgets; it holds a box and the container origin that Container.add fills in.
 */
package control.widget;

import control.Control;

/**
 * 界面控件类
 */
public abstract class Widget extends Control {
	protected int x, y, w, h;	//控件位置
	protected int containerX, containerY; //父控件的位置
	
	@Override
	public byte getType() {
		return 0;
	}
}
