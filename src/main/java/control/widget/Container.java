/*
 * Groups child widgets whose positions are relative to this container. add stamps each child with
 * the container's absolute origin, and draw paints the children in insertion order, so later ones
 * land on top.
 */
package control.widget;

import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import tool.ArrayList;

/**
 * 容器控件  各控件相对本容器控件的位置
 */
public class Container extends Widget {
	private ArrayList arrayList;
	
	/**
	 * 构造方法
	 * @param x 容器控件在父容器里的x
	 * @param y 容器控件在父容器里的y
	 */
	public Container(int x,int y){
		arrayList = new ArrayList(3, 1);
		this.x = x;
		this.y = y;
	}

	@Override
	public KeyResult keyPressed(int key) {
		return null;
	}
	
	@Override
	public void draw(Graphics g) {
		int size = arrayList.size();
		for(int i = 0;i < size;i++){
			Widget widget = (Widget) arrayList.elementAt(i);
			widget.draw(g);
		}
	}
	
	/**
	 * 添加子控件
	 */
	public void add(Widget widget) {
		// The origin is copied only once, here, so this container must already sit in its own
		// parent before its children are added.
		widget.containerX = containerX + x;
		widget.containerY = containerY + y;
		arrayList.addElement(widget);
	}

}
