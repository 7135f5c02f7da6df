/*
 * Shows the guild's notice board in a framed panel: init pauses the game, requests the guild
 * details and waits in state 100. doing then polls the handler until the reply arrives, wraps the
 * board text to 207 pixels and switches to state 101. Any key other than -1 clears the key state
 * and closes the panel.
 */
package activity.faction;

import activity.MessageActivity;

import common.Consts;
import common.Keys;

import data.Rectangle;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.FactionHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class FactionBbs extends MessageActivity {

	private FactionHandler handler;
	private MultiText bbsText;
	private Rectangle rect = new Rectangle(43, 18, 238, 182);

	@Override
	public void doing() {
		if (handler.viewDetailEnable) {
			handler.viewDetailEnable = false;
			// The four leading spaces indent the first line of the wrapped text.
			bbsText = MultiText.parse("    " + handler.viewDetailInfo.bbs,
					Util.MyFont, 207);
			flag = 101;
		}
	}

	@Override
	public void init() {
		GameController.getInstance().setPause(true);
		handler = ConnPool.getFactionHandler();
		// Resetting the ready flag before the request stops a stale earlier reply from being taken
		// as this one.
		handler.viewDetailEnable = false;
		handler.reqViewDetail();
		flag = 100;
	}

	@Override
	protected void keyPressedMain(int key) {
		if (key != -1) {
			Keys.cleanAll();
			destroy();
		}
	}

	@Override
	protected void keyPressedQuery(int key) {
	}

	@Override
	protected void keyPressedTab(int key) {
	}

	@Override
	protected void paintMain(Graphics g) {
		UIUtil.drawShadowFrame(g, rect.x, rect.y, rect.w, rect.h, 0x604C6B, 0xcc);
		// Draws a 34-pixel-high header strip cut from the horizontal centre of the picker image,
		// at the same width as the panel.
		HighGraphics.drawImage(g, ImagesUtil.imgPickbox, rect.x, rect.y,
				(ImagesUtil.imgPickbox.getWidth() - rect.w) >> 1, 0, rect.w,
				34);
		UIUtil.drawBoxFrame(g, rect.x, rect.y, rect.w, rect.h);
		StringBuffer sb = new StringBuffer();
		sb.append("【" + handler.changenoticeGuild + "】");
		UIUtil
				.drawTraceString(g, sb.toString(), 0, Consts.HALF_SW, rect.y
						+ ((34 - Util.fontHeight) >> 1), 0xffff00, 0,
						Graphics.TOP | Graphics.HCENTER);
		HighGraphics.drawString(g, "公会公告", Consts.HALF_SW, rect.y + 40,
				Graphics.TOP | Graphics.HCENTER, 0x00FF00);
		bbsText.draw(g, rect.x + 15, rect.y + 40+ Util.fontHeight+5, Util.fontHeight,
				0xffffff);
		HighGraphics.drawString(g, "按任意键关闭公告", Consts.HALF_SW, rect.y
				+ rect.h - 5, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00);
	}

}
