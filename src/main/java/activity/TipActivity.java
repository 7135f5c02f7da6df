/*
 * Modal tip screen with its own message box; button 1 destroys it, which hands control back to its
 * parent.
 */
package activity;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Graphics;

public class TipActivity extends Activity {
	
	/**
	 * A private box, not the shared MessageBox.getTip() instance.
	 */
	private MessageBox mb = new MessageBox();
	
	public TipActivity(String text) {
		this(text, (byte)0);
	}
	
	public TipActivity(String text,byte space) {
		mb.initTip(text, space);
	}
	

	@Override
	public void doing() {

	}

	@Override
	public void init() {

	}

	@Override
	public void keyPressed(int keyCode) {
		KeyResult kr = mb.keyPressed(keyCode);
		if (kr.button==1) {
			this.destroy();
		}
	}

	@Override
	public void paint(Graphics g) {
		//优先绘制父节点
		if(this.parent != null) {
			this.parent.paint(g);
		}
		mb.draw(g);
	}

}
