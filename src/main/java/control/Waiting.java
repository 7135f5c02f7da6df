/*
 * Draws the network waiting indicator and answers every key with NONE, so controls beneath it get
 * no keys.
 */
package control;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

public class Waiting extends Control{

	public void draw(Graphics g) {
		UIUtil.drawNetWaiting(g);
		
	}


	public byte getType() {
		return Control.TYPE_WAITING;
	}

	public KeyResult keyPressed(int key) {
		return new KeyResult(KeyResult.NONE);
	}

}
