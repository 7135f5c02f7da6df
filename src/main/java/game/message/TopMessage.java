/*
 * Runs a single-line ticker near the top of the screen, holding up to 10 messages in arrays whose
 * index 0 is the one being shown. showRollTime counts the frames left for that message and also
 * sets its x as showRollTime * ROLL_V minus its width, so the text slides leftward as the count
 * falls. draw() advances the count, twice per frame when the frame interval exceeds 90. Once the
 * count reaches 1 or less, draw() shifts the queue and gives the next message its time.
 */
package game.message;

import com.morefuntek.MainController;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.MultiText;
import tool.Util;

/**
 * 游戏顶部滚动信息管理
 * 信息个数达到10条时，释放第一条信息
 * 
 */
public class TopMessage {
	private static TopMessage instance;

	public static final TopMessage getInstance() {
		if (instance == null) {
			instance = new TopMessage();
		}
		return instance;
	}

	// 滚动速度
	private static byte ROLL_V = 3;

	private byte[] rollMessFace;
	private MultiText[] rollMessage;
	private byte rollNum = 0;
	private short showRollTime = 0;

	public void clean() {
		rollNum = 0;
	}

	public void add(String str) {
		add(str, (byte) 0);
	}

	public void add(String str, byte face) {
		MultiText mt = MultiText.parse(str, Util.MyFont, 100000);

		if (rollMessage == null) {
			rollMessage = new MultiText[10];
		}
		if (rollMessFace == null) {
			rollMessFace = new byte[10];
		}

		// When the queue is full, the entries shift down one slot and the new message takes the
		// last slot. The message now shown gets the time for a full crossing of the screen.
		if (rollNum >= 10) {
			rollMessage[0] = null;
			for (byte i = 1; i < rollNum; i++) {
				rollMessage[i - 1] = rollMessage[i];
				rollMessFace[i - 1] = rollMessFace[i];
			}
			rollNum--;
			rollMessage[rollNum] = mt;
			rollMessFace[rollNum] = face;
			rollNum++;
			showRollTime = (short) ((rollMessage[0].getLength() + Consts.SCREEN_W) / ROLL_V);
		} else {
			rollMessage[rollNum] = mt;
			rollMessFace[rollNum] = face;
			if (rollNum == 0) {
				// For example, a first message 60 pixels wide on a 240-wide screen gets (60 + 160)
				// / 3 = 73 frames, so it starts at x 73 * 3 - 60 = 159.
				showRollTime = (short) ((Util.MyFont.stringWidth(str) + Consts.SCREEN_W * 2 / 3) / ROLL_V);
			}
			rollNum++;
		}
	}

	public final void draw(Graphics g) {
		if (rollNum > 0) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			if (showRollTime <= 1) {
				rollMessage[0] = null;
				rollMessFace[0] = 0;
				byte num = rollNum;
				for (byte i = 1; i < num; i++) {
					rollMessage[i - 1] = rollMessage[i];
					rollMessFace[i - 1] = rollMessFace[i];
				}
				rollNum--;
				if (rollNum > 0) {
					// Later messages get their width plus the full screen width, so each one
					// starts at the right edge.
					showRollTime = (short) ((rollMessage[0].getLength() + Consts.SCREEN_W) / ROLL_V);
				}
			} else {
				showRollTime--;
				if (MainController.intervalTime > 90) {
					showRollTime--;
				}
			}

			int y = 45;
			ImagesUtil.drawShadowFrame(g, 0, y, Consts.SCREEN_W, Util.fontHeight);
			if (rollMessage[0] != null) {
				g.setClip(0, y, Consts.SCREEN_W, Util.fontHeight);
				rollMessage[0].draw(g, showRollTime*ROLL_V-rollMessage[0].getLength(), y, 0, rollMessage[0].getLineCount(), Util.fontHeight, 16777215);
			}
		}
	}
}
