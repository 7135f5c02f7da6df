/*
 * Shows a dialog where the player picks a chat channel and a stock phrase for showing an item in
 * chat. init(item) must run first, because it resets the selections and builds both display
 * strings. keyPressed moves focus between the two rows and steps channelID through CHANNELS_ID1,
 * or infoID through the handler's phrase tables, rebuilding the changed string each time. On
 * confirm, reqDisplay is sent with the option given by setOption and the current selections.
 */
package module;

import common.Consts;

import control.AnimiArrow;
import control.KeyResult;

import data.ChatChannel;
import data.item.ItemValue;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.MultiText;
import tool.Util;

public class DisplayItem extends Module {
	private byte option;
	private ItemValue item;

	private void updateChannel() {
		StringBuffer sb = new StringBuffer();
		sb.append("选择频道：『");
		// channelID is an index into CHANNELS_ID1, and the id stored there is turned into the
		// shown channel name.
		sb.append(ChatChannel.getName(ChatChannel.CHANNELS_ID1[channelID]));
		sb.append("』");
		channel = sb.toString();
	}

	private void updateInfo() {
		ChatHandler handler = ConnPool.getChatHandler();
		StringBuffer sb = new StringBuffer();
		sb.append(RoleContainer.getIns().getHero().getAbility().name);
		sb.append("：");
		// The line is the hero's name, the phrase prefix, the item name in its own colour and the
		// phrase suffix, wrapped to w - 16 pixels.
		sb.append(handler.infoPrefix[infoID]);
		sb.append(MultiText.getColorString(item.getColorInt(),
				item.getMaxName()));
		sb.append(handler.infoPostfix[infoID]);
		infoMt = MultiText.parse(sb.toString(), Util.MyFont, w - 16);
	}

	public void setOption(byte option) {
		this.option = option;
	}

	private String INFO_CAPTION = "选择用语：";
	private byte infoID;
	private MultiText infoMt;

	private byte channelID;

	private String channel;

	private int w = 200;

	private int h = 180;

	/**
	 * Centres the 200 by 180 box on the screen.
	 */
	private int x = (Consts.SCREEN_W - w) / 2;

	private int y = (Consts.SCREEN_H - h) / 2;

	private int focus;

	private String tip;

	public void init(ItemValue item) {
		this.item = item;
		focus = 0;
		channelID = 0;
		updateChannel();
		infoID = 0;
		updateInfo();
		tip = "（方向键选择或改变内容）";
	}

	public void doing() {

	}

	public KeyResult keyPressed(int key) {
		KeyResult result;
		// Key 21 or 5 sends the display request and returns KeyResult(0), key 22 returns
		// KeyResult(1) without sending, and every other key returns KeyResult(2).
		if (key == 21 || key == 5) {
			ChatHandler handler = ConnPool.getChatHandler();
			handler.reqDisplay(option, item.getKey(),
					ChatChannel.CHANNELS_ID1[channelID],
					handler.infoID[infoID]);
			result = new KeyResult(0);
		} else if (key == 22) {
			result = new KeyResult(1);
		} else {
			// Focus 0 is the channel row and focus 1 the phrase row; it is clamped to 0..1.
			if (key == 3) {
				if (focus > 0) {
					focus--;
				}
			} else if (key == 1) {
				if (focus < 1) {
					focus++;
				}
			} else if (key == 0) {
				if (focus == 0) {
					if (channelID > 0) {
						channelID--;
						updateChannel();
					}
				} else if (focus == 1) {
					if (infoID > 0) {
						infoID--;
						updateInfo();
					}
				}
			} else if (key == 2) {
				if (focus == 0) {
					// Both selections stop at their last entry and do not wrap around; the phrase
					// limit comes from the handler's infoCount.
					if (channelID + 1 < ChatChannel.CHANNELS_ID1.length) {
						channelID++;
						updateChannel();
					}
				} else if (focus == 1) {
					if (infoID + 1 < ConnPool.getChatHandler().infoCount) {
						infoID++;
						updateInfo();
					}
				}
			}
			result = new KeyResult(2);
		}
		return result;
	}

	public void draw(Graphics g) {
		// The frame is drawn 8 pixels outside the content box, and the clip is then reset to the
		// full screen.
		UIUtil.drawSmallBox(g, x - 8, y - 8, w + 16, h + 16, 0x111111, 0xFF);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int tx = x + 8;
		int ty = y;
		int tw = w - 16;
		int th = Util.fontHeight;

		// 频道
		if (focus == 0) {
			g.setColor(0x444444);
			g.fillRect(tx, ty, tw, th);
			AnimiArrow.getInstance().drawArrows(g, tx, ty + th / 2, tx + tw);
		}
		g.setColor(0xffffff);
		g.drawString(channel, tx, ty, Graphics.TOP | Graphics.LEFT);
		ty += th + 5;

		g.setColor(0xffffff);
		g.drawString(INFO_CAPTION, tx, ty, Graphics.TOP | Graphics.LEFT);
		ty += th;
		if (focus == 1) {
			g.setColor(0x333333);
			// The highlight height follows the wrapped line count, so it covers the whole phrase.
			g.fillRect(tx, ty, tw, infoMt.getLineCount() * th);
			AnimiArrow.getInstance().drawArrows(g, tx,
					ty + infoMt.getLineCount() * th / 2, tx + tw);
		}
		infoMt.draw(g, tx, ty, 0, infoMt.getLineCount(), th, 0xffffff);
		g.drawString(tip, x + w / 2, y + h - 40, 
				Graphics.TOP | Graphics.HCENTER);
		ImagesUtil.drawButtonOK(g, x, y + h);
		ImagesUtil.drawButtonBack(g, x + w, y + h);
	}

}
