/*
 * Shows an offline auto-play settings dialog over its parent screen and drives it as a small state
 * machine held in the inherited flag. init requests the hour options, and doing() polls the
 * handler's enable flags for server replies, moving to the main screen, a help or result tip, or
 * an error tip. keyPressed and paint both branch on the same flag values, so a new state needs
 * handling in both. When the offline request succeeds, closing its tip exits the game.
 */
package activity.user.sys;

import activity.MessageActivity;
import activity.TipActivity;

import common.Consts;

import control.AnimiArrow;
import control.KeyResult;
import control.MessageBox;

import data.Rectangle;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.OffLineHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class Offline extends MessageActivity {

	private boolean exit;
	private OffLineHandler handler;
	private byte selectedIndex;
	private byte hourIndex;

	/**
	 * State used while a separate TipActivity shows the server's error text; any key or a resume
	 * from that activity closes this one.
	 */
	private byte FLAG_TIP2 = 80;

	/**
	 * Starting bounds, enlarged by paintMain when the font needs more room.
	 */
	private Rectangle rect = new Rectangle(40, 8, 240, 224);

	/**
	 * Each enable flag is cleared before it is acted on, so each server reply is handled once.
	 */
	public void doing() {
		// 处理 数据
		if (handler.selectEnable) {
			handler.selectEnable = false;
			if (handler.selectoption == 0) {
				flag = 101;
			} else if (handler.selectoption == 1) {
				this.show(new TipActivity(handler.errordes));
				flag = FLAG_TIP2;
			}
		}
		if (handler.helpEnable) {
			handler.helpEnable = false;
			MessageBox.getTip().initTip(handler.helpDesc);
			flag = 103;
		}
		if (handler.offlineEnable) {
			handler.offlineEnable = false;
			// Only offlineOption 0 arms the exit that runs when the tip is dismissed.
			this.exit = handler.offlineOption == 0;
			MessageBox.getTip().initTip(handler.offlineDesc);
			flag = 103;
		}
	}

	public void init() {
		GameController.getInstance().setPause(true);
		this.exit = false;
		this.handler = ConnPool.getOffLineHandler();
		// Cleared before the request so a reply left from an earlier opening is not taken as this
		// one.
		handler.selectEnable = false;
		handler.reqSelect();
		// Waits on the network until doing() sees selectEnable.
		flag = 100;
	}

	protected void keyPressedMain(int key) {
		switch (key) {
		case 21:
		case 5:
			if (selectedIndex == 0) {
				MessageBox.getQuery().initQuery(
						"确定退出游戏并【开启离线挂机】功能？");
				flag = 104;
			} else if (selectedIndex == 1) {
				// The stale help reply is cleared before asking again; state 106 shows the waiting
				// indicator until doing() opens the tip.
				handler.helpEnable = false;
				handler.reqHelp();
				flag = 106;
			}
			return;

		case 22:
			this.destroy();
			return;

		case 3:
			selectedIndex = 0;
			return;
		case 1:
			selectedIndex = 1;
			return;
		case 0:
			if (hourIndex > 0) {
				hourIndex--;
			}
			return;
		case 2:
			// hourIndex stays below selectCount because it indexes the select arrays read in
			// paintMain.
			if ((hourIndex + 1) < handler.selectCount) {
				hourIndex++;
			}
			return;
		}
	}

	public void keyPressed(int key) {
		if (flag == 102) {
			keyPressedTab(key);
		} else if (flag == 101) {
			keyPressedMain(key);
		} else if (flag == 104) {
			keyPressedQuery(key);
		} else if (flag == 103) {
			keyPressedTip(key);
		} else if (flag == FLAG_TIP2) {
			// 按任意键退回后台
			this.destroy();
		}
	}

	protected void keyPressedQuery(int key) {
		KeyResult kr = MessageBox.getQuery().keyPressed(key);
		if (kr.button == 0) {
			// 确定
			handler.offlineEnable = false;
			// The offline request sends the hour value the player picked, not its index.
			handler.reqOffline(handler.selectHour[hourIndex]);
			flag = 106;
		} else if (kr.button == 1) {
			// 取消
			flag = 101;
		}
	}

	protected void keyPressedTab(int key) {

	}

	protected void keyPressedTip(int key) {
		KeyResult kr = MessageBox.getTip().keyPressed(key);
		if (kr.button == 1) {
			// 返回
			flag = 101;

			if (exit) {
				exit = false;
				destroy();
				RoleHero hero = RoleContainer.getIns().getHero();
				// Because exitoption is 2, the boolean passed to reqExitGame is true.
				byte exitoption = 2;
				ConnPool.getWelcomeHandler().reqExitGame(exitoption != 0,
						hero.getX(), hero.getY(), hero.getDirectionFace());
				// destroy() runs first, then the hero's position and facing are sent before the
				// game state changes.
				GameController.getInstance().changeState((byte) 4);
				GameController.getInstance().exitOption = exitoption;
			}
		}
	}

	public void paint(Graphics g) {
		if (flag == 100) {
			parent.paint(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == 101 || flag == 102) {
			paintMain(g);
		} else if (flag == 104) {
			paintMain(g);
			MessageBox.getQuery().draw(g);
		} else if (flag == 106) {
			// 等待服务器
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == 103) {
			// tip
			paintMain(g);
			MessageBox.getTip().draw(g);
		} else if (flag == this.FLAG_TIP2) {
			parent.paint(g);
		}
	}

	protected void paintMain(Graphics g) {
		int tx, ty, th, xx;
		StringBuffer sb;
		// Widens the box to fit 14 characters plus padding, capped at 290 and centred on 320; e.g.
		// fontWidth 18 gives 9+252+6=267 > 240, so w=267 and x=(320-267)/2=26.
		if (9 + Util.fontWidth * 14 + 6 > rect.w) {
			rect.w = Util.fontWidth * 14 + 15;
			if (rect.w > 290) {
				rect.w = 290;
			}
			rect.x = (320 - rect.w) / 2;
		}
		// Reduces to 69 + 6*(fontHeight+3) > h: six text rows plus header and button row. With
		// fontHeight 24 this is 231 > 224, so h becomes 231+7=238.
		if (rect.y + 47 + (Util.fontHeight + 3) * 6 + 22 > rect.y + rect.h) {
			this.rect.h = rect.y + 47 + (Util.fontHeight + 3) * 6 + 22
					- rect.y + 7;
			if (rect.y + rect.h > Consts.SCREEN_H) {
				// When the box no longer fits on screen it is centred vertically, or pinned at 0
				// if taller than the screen.
				rect.y = Consts.SCREEN_H - rect.h > 0 ? (Consts.SCREEN_H - rect.h) / 2
						: 0;
			}
		}
		UIUtil.drawShadowFrame(g, rect.x, rect.y, rect.w, rect.h, 0x604C6B, 204);
		/* 选择飘带样式 */
		HighGraphics.drawImage(g, ImagesUtil.imgPickbox, rect.x, rect.y, 0, 0,
				rect.w, 34);
		UIUtil.drawBoxFrame(g, rect.x, rect.y, rect.w, rect.h);
		/* 标题 */
		UIUtil.drawTraceString(g, "离线挂机设置", 0, Consts.HALF_SW, rect.y + 17
				- Util.fontHeight / 2, 0xFFFF00, 0,
				Graphics.HCENTER | Graphics.TOP);
		tx = rect.x + 15;
		ty = rect.y + 39;
		th = Util.fontHeight + 3;
		sb = new StringBuffer();
		sb.append("请选择挂机时间:");
		HighGraphics.drawString(g, sb.toString(), tx - 4, ty, 0xFFFFFF);
		ty += 2 + th;
		sb.delete(0, sb.length());
		sb.append("挂机时间:  ");
		HighGraphics.fillRect(g, rect.x + 5, ty - 1, rect.w - 10, Util.fontHeight
				+ 2, 0);
		HighGraphics.drawString(g, sb.toString(), tx, ty, 0xFFFFFF);
		xx = tx + Util.MyFont.stringWidth(sb.toString());
		sb.delete(0, sb.length());
		sb.append('【').append(handler.selectHour[hourIndex]).append("小时】");
		String timeText = sb.toString();
		int strlength = Util.MyFont.stringWidth(timeText) + 6;
		// Moves xx to the centre of the value so the arrows drawn at xx ± strlength/2 bracket it.
		xx += (strlength + 14) / 2;
		HighGraphics.drawString(g, timeText, xx, ty, Graphics.HCENTER | Graphics.TOP,
				0xFFFFFF);
		// draw arrow
		AnimiArrow.getInstance().drawArrows(
				g,
				xx - strlength / 2,
				ty + Util.fontHeight / 2,
				xx + strlength / 2
					);
		ty += 2 + th;
		sb.delete(0, sb.length());
		sb.append("可升级至:").append(handler.selectLvInt[hourIndex]).append('.');
		// Pads the fraction to two digits, so a level of 35 and 7 prints as 35.07.
		if (handler.selectLvDecimal[hourIndex] < 10) {
			sb.append('0');
		}
		sb.append(handler.selectLvDecimal[hourIndex]);
		HighGraphics.drawString(g, sb.toString(), tx, ty, 0xFFFFFF);
		ty += th;
		sb.delete(0, sb.length());
		sb.append("需要金券:").append(handler.selectNeedCash[hourIndex]);
		HighGraphics.drawString(g, sb.toString(), tx, ty, 0xFFFFFF);
		ty += th;
		sb.delete(0, sb.length());
		sb.append("现有金券:").append(handler.selectJinquan);
		HighGraphics.drawString(g, sb.toString(), tx, ty, 0xFFFFFF);
		ty += th;
		sb.delete(0, sb.length());
		sb.append("随机获得:金币、装备、宝石等");
		HighGraphics.drawString(g, sb.toString(), tx, ty, 0xFFFFFF);
		int rw = Util.fontWidth * 6 + 8;
		int rx = rect.x + 8;
		int rh = 22;
		// Matches the row count used in the height check so the buttons sit below the six text
		// rows.
		int ry = rect.y + 47 + (Util.fontHeight + 3) * 6;
		/* 开启、帮助按钮 */
		ImagesUtil.drawSkillFrame(g, rx, ry, rw, rh,
				selectedIndex == 0 ? 0x6E5C78 : 0x31203C);
		HighGraphics.drawString(g, "开启离线挂机", rx + 4, ry + 11 - Util.fontHeight
				/ 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		// The help button is aligned to the box's right edge, mirroring the left button's 8-pixel
		// margin.
		rx = rect.x + rect.w - rw - 8;
		ImagesUtil.drawSkillFrame(g, rx, ry, rw, rh,
				selectedIndex == 1 ? 0x6E5C78 : 0x31203C);
		HighGraphics.drawString(g, "帮助说明", rx + Util.fontWidth + 4, ry + 11
				- Util.fontHeight / 2, Graphics.TOP | Graphics.LEFT,
				0xFFFFFF);
	}

	public void resume() {

		// Returning from the error TipActivity closes this screen as well.
		if (flag == this.FLAG_TIP2) {
			this.destroy();
		}
	}

}
