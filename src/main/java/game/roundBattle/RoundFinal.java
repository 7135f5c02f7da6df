/*
 * Shows the end-of-round results screen. read() decodes a result packet into a new instance and
 * splits money values into gold, silver and copper. init() then resets the stage and builds the
 * scrollable text of won items. Each frame, doing() advances a millisecond timer that moves from
 * the banner stage to the reward stage after 3000 ms, then requests leaving the round after
 * another 10000 ms, or leaves at once when result is 2 or more with no arena score. keyPressed()
 * lets the user leave early or scroll the item list, and paintFinal() draws the battle behind the
 * panel for the current stage; the linecount written while painting is what bounds scrolling.
 */
package game.roundBattle;

import com.morefuntek.MainController;

import common.Consts;

import control.AnimiArrow;

import data.item.ItemValue;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.Packet;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class RoundFinal {

	/**
	 * Stage values held in finalFlag: the short result banner comes first, then the detailed panel
	 * with a countdown.
	 */
	private static final byte FLAG_PLAY = 0;
	private static final byte FLAG_REWARD = 1;

	/**
	 * A value of 0 fills the lost* fields and 1 fills the reward fields; any other value reads
	 * only the role name and arena score, and is shown with its own banner.
	 */
	private byte result;

	private String roleName;
	private int exp;
	private int gold;
	private int silver;
	private int copper;
	private byte wagerType;
	private int wager;
	private int goldwager;
	private int silverwager;
	private int copperwager;
	private int creadit;
	private int money;
	private byte itemCount;
	private String[] itemName;
	private byte[] itemNums;
	private byte[] itemColors;
	private byte lostEquipCount;
	private String[] lostEquipName;
	private byte[] lostEquipColors;
	private int lostExp;
	private byte lostwagerType;
	private int lostwager;
	private int lostgoldwager;
	private int lostsilverwager;
	private int lostcopperwager;
	private byte lostItemCount;
	private String[] lostItemName;
	private byte[] lostItemNums;
	private byte[] lostItemColors;

	/**
	 * Read for every result; when positive it forces the reward stage even for a result of 2 or
	 * above, and is drawn as its own row.
	 */
	int arenascore;

	String winarenaname;

	private byte finalFlag;
	/**
	 * Milliseconds accumulated in the current stage; it is reset to 0 on entering the reward stage
	 * so the 10000 ms countdown starts fresh.
	 */
	private int timeCount;

	/**
	 * Index of the first visible line of winItemText, kept between 0 and its line count minus
	 * linecount.
	 */
	private int lineoff;
	/**
	 * Number of item lines that fit, computed in drawPlayReward, so it stays 0 until the reward
	 * panel has been painted once.
	 */
	private int linecount;
	private MultiText winItemText;

	String finalAlertStr = "按右软键退出战斗";

	/**
	 * Decodes fields strictly in packet order, so every value must be consumed even when it is
	 * unused; skipping one would shift all later reads. Nothing is validated: counts come straight
	 * from bytes, and a zero or negative count leaves that array null.
	 */
	public static RoundFinal read(Packet packet) {
		RoundFinal f = new RoundFinal();
		f.result = packet.decodeByte();

		f.roleName = packet.decodeString();

		f.arenascore = packet.decodeInt();

		if (f.result == 0) {

			f.lostExp = packet.decodeInt();
			f.lostwagerType = packet.decodeByte();
			f.lostwager = packet.decodeInt();
			if (f.lostwager > 0) {
				// Splits a base-100 amount: 123456 gives copper 56, silver 34 and gold 12. A zero
				// or negative amount leaves all three parts at 0.
				f.lostcopperwager = f.lostwager % 100;
				f.lostsilverwager = (f.lostwager / 100) % 100;
				f.lostgoldwager = f.lostwager / 10000;
			}

			f.lostItemCount = packet.decodeByte();
			if (f.lostItemCount > 0) {
				f.lostItemNums = new byte[f.lostItemCount];
				f.lostItemName = new String[f.lostItemCount];
				f.lostItemColors = new byte[f.lostItemCount];
				for (int i = 0; i < f.lostItemCount; i++) {
					// Lost items arrive as count, name, colour, while won items below arrive as
					// name, count, colour.
					f.lostItemNums[i] = packet.decodeByte();
					f.lostItemName[i] = packet.decodeString();
					f.lostItemColors[i] = packet.decodeByte();
				}
			}

			f.lostEquipCount = packet.decodeByte();
			if (f.lostEquipCount > 0) {
				f.lostEquipName = new String[f.lostEquipCount];
				f.lostEquipColors = new byte[f.lostEquipCount];
				for (int i = 0; i < f.lostEquipCount; i++) {
					f.lostEquipName[i] = packet.decodeString();
					f.lostEquipColors[i] = packet.decodeByte();
				}
			}
		} else if (f.result == 1) {

			// Read only to keep the position in the packet aligned.
			packet.decodeByte(); // 不记录
			packet.decodeByte(); // 不记录
			f.exp = packet.decodeInt();
			packet.decodeInt(); // 不记录
			f.money = packet.decodeInt();
			f.creadit = packet.decodeInt();

			f.wagerType = packet.decodeByte();
			f.wager = packet.decodeInt();
			// money is split the same way as the wagers, but drawing shows all three parts
			// whenever money is positive.
			if (f.money > 0) {
				f.copper = f.money % 100;
				f.silver = (f.money / 100) % 100;
				f.gold = f.money / 10000;
			}
			if (f.wager > 0) {
				f.copperwager = f.wager % 100;
				f.silverwager = (f.wager / 100) % 100;
				f.goldwager = f.wager / 10000;
			}
			f.itemCount = packet.decodeByte();
			if (f.itemCount > 0) {
				f.itemName = new String[f.itemCount];
				f.itemNums = new byte[f.itemCount];
				f.itemColors = new byte[f.itemCount];
				for (int i = 0; i < f.itemCount; i++) {
					f.itemName[i] = packet.decodeString();
					f.itemNums[i] = packet.decodeByte();
					f.itemColors[i] = packet.decodeByte();
				}
			}

		}

		return f;
	}

	/**
	 * Must run before the reward stage is painted, since it resets the stage, timer and scroll
	 * offset and rebuilds winItemText. For result 1 with items, each entry is coloured from
	 * ItemValue.COLOR_ITEM by its colour byte and gets "*n" appended when its count is positive.
	 * Each entry is prefixed by "/c", separated from the previous one by "/m", and the whole
	 * string is parsed to screen width.
	 */
	void init() {
		finalFlag = FLAG_PLAY;
		timeCount = 0;
		winItemText = null;
		lineoff = 0;
		if (result == 1 && itemCount > 0) {
			StringBuffer itemSb = new StringBuffer();
			for (int i = 0; i < itemCount; i++) {
				int color = ItemValue.COLOR_ITEM[itemColors[i]];
				String str = itemName[i];
				if (itemNums[i] > 0) {
					str = str + "*" + itemNums[i];
				}
				str = MultiText.getColorString(color, str);
				if (i > 0) {
					itemSb.append("/m");
				}
				itemSb.append("/c").append(str);
			}
			winItemText = MultiText.parse(itemSb.toString(), Util.MyFont, Consts.SCREEN_W);
		}
	}

	protected void doing() {

		if (finalFlag == FLAG_PLAY) {

			// Accumulates the frame interval until 3000 ms; the check comes before the addition,
			// so the switch happens on the frame after the total reaches 3000.
			if (timeCount < 3000) {
				timeCount += MainController.intervalTime;
			} else {
				// Results of 2 or more with no positive arena score skip the reward panel and
				// leave the round right away.
				if (this.result >= 2 && arenascore <= 0) {//有积分奖励就显示奖励界面
					ConnPool.getRoundHandler().reqLeaveRound();
					Battle.getIns().changeFlag(Battle.FLAG_OVER);
				} else {
					// 转换到另一个flag
					finalFlag = FLAG_REWARD;
					timeCount = 0;
				}
			}
		} else if (finalFlag == FLAG_REWARD) {
			// After 10000 ms on the reward panel the round is left automatically, the same as
			// pressing key 22.
			if (timeCount >= 10000) {

				ConnPool.getRoundHandler().reqLeaveRound();
				Battle.getIns().changeFlag(Battle.FLAG_OVER);
				timeCount = 0;
			} else {
				timeCount += MainController.intervalTime;
			}
		}
	}

	protected void keyPressed(int key) {
		if (finalFlag == FLAG_REWARD) {
			// Key 22 leaves the round, and scrolling is still processed afterward in the same
			// call.
			if (key == 22) {
				ConnPool.getRoundHandler().reqLeaveRound();
				Battle.getIns().changeFlag(Battle.FLAG_OVER);
			}
			if (winItemText != null) {
				int max = winItemText.getLineCount();
				// Scrolling only happens when the list has more lines than fit: key 3 moves one
				// line toward the start and key 1 one line toward the end, both stopping at the
				// bounds.
				if (max > linecount) {
					if (key == 3) {
						if (lineoff > 0) {
							lineoff--;
						}
					} else if (key == 1) {
						if (lineoff < max - linecount) {
							lineoff++;
						}
					}
				}
			}
		}
	}

	protected void paintFinal(Graphics g) {
		// The background and roles are drawn first so the result panel overlays them.
		Battle.getIns().drawBack(g);
		Battle.getIns().drawRoles(g);

		switch (finalFlag) {
		case FLAG_PLAY:
			drawPlayState(g);
			break;
		case FLAG_REWARD:
			drawPlayReward(g);
			break;
		}

	}

	/**
	 * Draws a 180-wide banner centred horizontally at y 70, with two side images placed four font
	 * widths either side of centre. The central label is chosen by result: index 23 for 0, 22 for
	 * 1, 26 otherwise.
	 */
	private void drawPlayState(Graphics g) {

		int x = (Consts.SCREEN_W - 180) >> 1;
		int y = 70;
		int w = 180;
		int h = 45;

		UIUtil.drawShadowFrame(g, x, y, w, h, 0x32213D, 0xBF);
		UIUtil.drawBoxFrame(g, x, y, w, h);

		y += 9;
		x += 5;
		h = 26;
		w -= 9;
		HighGraphics.drawImage(g, ImagesUtil.imgPickbox, Consts.HALF_SW, y, (ImagesUtil.imgPickbox.getWidth() - w) >> 1, 35, w, h, Graphics.HCENTER | Graphics.TOP);

		y += 3;
		h = 20;
		g.setColor(0x32213D);
		g.fillRect(x, y, w, h);

		x = Consts.HALF_SW - (Util.fontWidth << 2);
		int x2 = Consts.HALF_SW + (Util.fontWidth << 2);
		if (result == 0) {
			ImagesUtil.drawRoundPromptImg(g, x, y, 33, 0, 16, 20);
			ImagesUtil.drawRoundPromptImg(g, x2 - 16, y, 33, 0, 16, 20);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			ImagesUtil.drawFontBag(g, 23, Consts.HALF_SW, y + 5, 0);
		} else if (result == 1) {
			ImagesUtil.drawRoundPromptImg(g, x, y, 20, 0, 12, 20);
			ImagesUtil.drawRoundPromptImg(g, x2 - 12, y, 20, 0, 12, 20);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			ImagesUtil.drawFontBag(g, 22, Consts.HALF_SW, y + 5, 0);
		} else {
			ImagesUtil.drawRoundPromptImg(g, x, y, 20, 0, 12, 20);
			ImagesUtil.drawRoundPromptImg(g, x2 - 12, y, 20, 0, 12, 20);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			ImagesUtil.drawFontBag(g, 26, Consts.HALF_SW, y + 5, 0);

		}
	}

	/**
	 * Rows on the right are laid out right-aligned from x 242, each money call returning the x to
	 * continue leftward. y grows by 18 per drawn row, so absent rows leave no gap.
	 */
	private void drawPlayReward(Graphics g) {
		int x = Consts.HALF_SW - 101;
		int y = 42;
		int w = 202;
		int h = 190;
		UIUtil.drawShadowFrame(g, x, y, w, h, 0x32213D, 0xBF);

		x = 70;
		y = 191;
		w = 180;
		h = 26;
		HighGraphics.drawImage(g, ImagesUtil.imgPickbox, x, y, ((ImagesUtil.imgPickbox.getWidth() - w) >> 1), 35, w, h);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		y += 4;
		g.setColor(0x32213D);
		g.fillRect(x, y, w, Util.fontHeight);
		g.setColor(0xFFFFFF);
		g.drawString(finalAlertStr, Consts.HALF_SW, y + 2, Graphics.HCENTER | Graphics.TOP);

		// 显示退出的剩余时间
		int xiaoshi = 10999 - timeCount;
		int time = xiaoshi / 1000;
		String jishi = time + "";
		g.drawString(jishi, 240, y + 2, Graphics.RIGHT | Graphics.TOP);

		y = 42;
		x = Consts.HALF_SW - 101;
		UIUtil.drawBoxFrame(g, x, y, 202, 190);

		x++;
		y = 14;
		w = 200;
		h = 35;
		HighGraphics.drawImage(g, ImagesUtil.imgPickbox, x, y, (ImagesUtil.imgPickbox.getWidth() - w) >> 1, 0, w, h);
		UIUtil.drawBoxFrame(g, x - 1, y - 1, w + 2, h);

		y = 18;
		ImagesUtil.drawRoundOver(g, y + 3);
		ImagesUtil.drawRoundPromptImg(g, Consts.HALF_SW - 45 - 19, y + 3, 0, 0, 19, 16);
		HighGraphics.drawImageRotate(g, ImagesUtil.roundPromptImg, Consts.HALF_SW + 45, y + 3, 19, 16, 0, 0, 2);

		x = 67;
		y = 59;
		w = 186;
		h = 161;
		ImagesUtil.drawSkillFrame(g, x, y, w, h);

		x = Consts.HALF_SW - 31;
		y = 50;
		w = 62;
		h = 22;
		ImagesUtil.drawSkillFrame(g, x, y, w, h, 0x00);

		g.setColor(0x1E1E1D);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		x = 74;
		g.drawLine(x, y = 84, 247, y);
		g.setColor(0xFAF5A5);
		g.drawString(roleName, x + 6, y + 4, Graphics.LEFT | Graphics.TOP);

		// For result 0, the experience row sits at fixed y 94, then lost wager, arena score, lost
		// equipment and lost items are stacked below it.
		if (result == 0) {
			ImagesUtil.drawFontBag(g, 20, Consts.HALF_SW, 56, 0);
			ImagesUtil.drawFontBag(g, 24, 100, 69, 0);
			y = 94 + 11;

			//失败减分
			if (lostExp > 0) {
				x = 242;
				ImagesUtil.drawRoundRewardNum(g, 2, lostExp, x, 94);
				y += 18;
					
			}
			// For wager type 0, copper and silver are drawn only when positive but gold is always
			// drawn, even at 0; other types draw the whole amount with one icon.
			if (lostwager > 0) {
				if (lostwagerType == 0) {
					x = 242;
					if (lostcopperwager > 0) {
						ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 2);
						x -= 11;
						x = ImagesUtil.drawRewardMoney(g, lostcopperwager, x, y, (byte) 2);
					}
					if (lostsilverwager > 0) {
						x--;
						ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 1);
						x -= 11;
						x = ImagesUtil.drawRewardMoney(g, lostsilverwager, x, y, (byte) 2);
					}

					x--;
					ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 0);
					x -= 11;
					ImagesUtil.drawRewardMoney(g, lostgoldwager, x, y, (byte) 1);
				} else {
					x = 242;
					ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 3);
					x -= 11;
					ImagesUtil.drawRewardMoney(g, lostwager, x, y, (byte) 1);
				}
				y += 18;
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			// 赛区积分得分/失败
			if (arenascore > 0) {
				x = 242;
				ImagesUtil.drawRoundRewardNum(g, 4, arenascore, x, y);
				y += 18;
			}

			if (lostEquipCount > 0) {
				for (int i = 0; i < lostEquipCount; i++) {
					g.setColor(ItemValue.COLOR_ITEM[lostEquipColors[i]]);
					g.drawString(lostEquipName[i], Consts.HALF_SW, y, Graphics.HCENTER | Graphics.TOP);
					// Each text line advances by the font baseline plus 2 pixels.
					y += Util.MyFont.getBaselinePosition() + 2;
				}
			}

			if (lostItemCount > 0) {
				for (int i = 0; i < lostItemCount; i++) {
					g.setColor(ItemValue.COLOR_ITEM[lostItemColors[i]]);
					StringBuffer sb = new StringBuffer();
					sb.append(lostItemName[i]);
					if (lostItemNums[i] > 0) {
						sb.append('*').append(lostItemNums[i]);
					}
					g.drawString(sb.toString(), Consts.HALF_SW, y, Graphics.HCENTER | Graphics.TOP);
					y += Util.MyFont.getBaselinePosition() + 2;
				}
			}

		} else if (result == 1) {
			ImagesUtil.drawFontBag(g, 21, Consts.HALF_SW, 56, 0);
			ImagesUtil.drawFontBag(g, 25, 100, 69, 0);
			//加分奖励
			y = 105;
			if (exp > 0) {
				x = 242;
				// Experience always sits at y 94, while the following rows start from 105, or from
				// 123 if experience was shown.
				ImagesUtil.drawRoundRewardNum(g, 0, exp, x, 94);
				y += 18;
			}
			if (money > 0) {
				x = 242;
				ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 2);
				x -= 11;
				x = ImagesUtil.drawRewardMoney(g, copper, x, y, (byte) 2) - 1;

				ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 1);
				x -= 11;
				x = ImagesUtil.drawRewardMoney(g, silver, x, y, (byte) 2) - 1;

				ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 0);
				x -= 11;
				x = ImagesUtil.drawRewardMoney(g, gold, x, y, (byte) 1);
				y += 18;
			}
			// Unlike the lost wager, each of gold, silver and copper is drawn here only when
			// positive.
			if (wager > 0) {
				if (wagerType == 0) {

					x = 242;
					if (copperwager > 0) {
						ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 2);
						x -= 11;
						x = ImagesUtil.drawRewardMoney(g, copperwager, x, y, (byte) 2);
					}
					if (silverwager > 0) {
						x--;
						ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 1);
						x -= 11;
						x = ImagesUtil.drawRewardMoney(g, silverwager, x, y, (byte) 2);
					}
					if (goldwager > 0) {
						x--;
						ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 0);
						x -= 11;
						x = ImagesUtil.drawRewardMoney(g, goldwager, x, y, (byte) 1);

					}

				} else {

					x = 242;
					ImagesUtil.getAnimiJinbi().drawModule(g, x - 10, y, 3);
					x -= 11;
					x = ImagesUtil.drawRewardMoney(g, wager, x, y, (byte) 1);

				}
				y += 18;
			}
			if (creadit > 0) {
				x = 242;
				ImagesUtil.drawRoundRewardNum(g, 3, creadit, x, y);
				y += 18;

			}
			// 赛区积分得分/胜利
			if (arenascore > 0) {
				x = 242;
				ImagesUtil.drawRoundRewardNum(g, 4, arenascore, x, y);
				y += 18;
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			y += 5;
			if (winItemText != null) {
				// Counts the lines that fit between y and 190: with y at 146 and a font height of
				// 12, (190 - 146) / 14 gives 3. At least 1 is always used.
				linecount = (190 - y) / (Util.fontHeight + 2);
				linecount = linecount <= 0 ? 1 : linecount;
				winItemText.draw(g, 0, y, lineoff, linecount, Util.fontHeight + 2, 0xff0000);
				// The up and down arrows appear only when lines are hidden above or below the
				// visible window.
				if (lineoff > 0) {
					AnimiArrow.getInstance().drawArrowUp(g, Consts.HALF_SW, y - 5);
				}
				if (lineoff < winItemText.getLineCount() - linecount) {
					AnimiArrow.getInstance().drawArrowDown(g, Consts.HALF_SW, 182);
				}
			}
		} else {
			// Other results show only the arena score row, drawn with reward type 5.
			ImagesUtil.drawFontBag(g, 26, Consts.HALF_SW, 56, 0);
			ImagesUtil.drawFontBag(g, 27, 100, 69, 0);
			y = 94;
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			if (arenascore > 0) {
				x = 242;
				ImagesUtil.drawRoundRewardNum(g, 5, arenascore, x, y);
				y += 18;
			}

		}
	}
}
