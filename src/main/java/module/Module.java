/*
 * Base type for screen modules: doing runs per-frame logic, draw renders, and keyPressed handles
 * input; a callback is optional.
 */
package module;

import control.KeyResult;

import javax.microedition.lcdui.Graphics;

public abstract class Module {
	
	/*
	 * 回调
	 */
	protected IModuleCallback callback;
	
	public void setCallback(IModuleCallback cb){
		this.callback = cb;
	}
	
	public abstract void doing();
	
	public abstract void draw(Graphics g);
	
	/**
	 * 
	 * @param key
	 * @return null表示不处理. <br/> 处理其它按键时,一定要返回一个.
	 */
	public abstract KeyResult keyPressed(int key);
	
}
