/*
 * Base for screen controllers, each supplying init, paint, key handling and a per-frame doing;
 * destroy does nothing by default.
 */
package game;

import javax.microedition.lcdui.Graphics;

public abstract class Controller {
	
	public abstract void init();
	
	public abstract void paint(Graphics g);
	
	public abstract void keyPressed(int key);
	
	public abstract void doing();
	
	public void destroy() {
		
	}
}
