/*
 * Base class for screens. The owner drives each one through init, doing, paint and keyPressed.
 * Activities form a chain: a parent shows a child with show, and when the child is destroyed it
 * unlinks itself and calls the parent's resume. A top activity with no parent closes through its
 * controller instead.
 */
package activity;

import common.IFlag;

import data.map.NpcShow;

import game.ActivityController;

import javax.microedition.lcdui.Graphics;

public abstract class Activity implements IFlag {
	
	public abstract void init();
	
	public abstract void doing();
	
	public abstract void paint(Graphics g);
	
	public abstract void keyPressed(int key);
	
	/**
	 * Hook called when a child closes or when resume(Activity) reattaches this activity. It does
	 * nothing unless overridden.
	 */
	public void resume() {};
	

    protected byte flag;
    protected byte lastFlag;
    
    protected byte bigflag;

	protected Activity parent;
	protected Activity child;
	protected Activity brother;
	
	protected ActivityController controller;
	
	/**
	 * The field is static, so every activity shares one NPC.
	 */
	protected static NpcShow npc;
	
	public static void setNpc(NpcShow n) {
		Activity.npc = n;
	}
	
	public static NpcShow getNpc() {
		return Activity.npc;
	}

    
	/**
	 * 显示一个子Activity
	 * */
	public final void show(Activity ac) {
		this.child = ac;
		ac.parent = this;
		ac.init();
	}

	/**
	 * Works like show but calls resume instead of init, so the child keeps the state it already
	 * has.
	 */
	public final void resume(Activity ac) {
		this.child = ac;
		ac.parent = this;
		ac.resume();
	}
	

	/**
	 * 销毁时不执行child.destroy()
	 * */
	public void destroy() {
		
		if (parent != null ) {
			this.parent.child = null;
			parent.resume();
			this.parent = null;
		}
		else if (this.controller != null) {//表示自己是它所在模块的最顶级窗口
			this.controller.destroy();
		}
	}

	public Activity getChild() {
		return child;
	}
	
	public Activity getParent() {
		return parent;
	}
	
	public final void setBrother(Activity brother) {
		this.brother = brother;
	}

	public void setController(ActivityController controller) {
		this.controller = controller;
	}
	
	//切换到另一个Activity并显示
	public void switchTo(Activity active) {
		// The parent's show replaces its child with the new activity, and this activity is not
		// destroyed.
		if (parent != null) {
			parent.show(active);
		}
		else {
			controller.show(active);
		}
	}
}
