/*
 * Holds one top Activity and forwards paint, key and per-frame calls to the deepest activity in
 * its getChild chain. show attaches this controller and runs init, while resume only calls resume.
 */
package game;

import activity.Activity;

import javax.microedition.lcdui.Graphics;

public abstract class ActivityController extends Controller {
	protected Activity current;
	
	public void show(Activity activity) {
		current = activity;
		current.setController(this);
		current.init();
	}
	
	public void resume(Activity activity) {
		current = activity;
		current.resume();
	}
	
	public Activity getCurrent() {
		Activity act = current;
		if (act != null) {
			while (act.getChild() != null) {
				act = act.getChild();
			}
		}
		return act;
	}
	
	public Activity getTopCurrent(){
		return current;
	}
	
	public void paint(Graphics g) {
		Activity a = getCurrent();
		if (a != null) {
			a.paint(g);
		}
	}
	
	public void keyPressed(int key) {
		// getCurrent returns null when no activity is set, so keyPressed and doing then throw a
		// NullPointerException, unlike paint, which checks for null.
		getCurrent().keyPressed(key);
	}
	
	public void doing() {
		getCurrent().doing();
	}
	
	public abstract void clean();
	
	public abstract void destroy();
}
