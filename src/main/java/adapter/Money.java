/*
 * Formats and draws in-game currency amounts. A coin amount (TYPE_JINBI) is one int split base 100
 * into copper, silver and gold units. Each drawing helper writes digits with UIUtil.drawShuzi,
 * then places a module of the shared coin animation just past the returned x. The R variants read
 * the hero's balance from RoleContainer and draw it in a bordered black box near the screen
 * bottom, right-aligned by an estimated pixel width. getLength gives a similar width estimate for
 * layout.
 */
package adapter;

import common.Consts;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

public class Money{
	//金钱类型说明
	public static final byte TYPE_JINBI = 0;		//游戏内金币
	public static final byte TYPE_JINQUAN = 1;		//金券
	public static final byte TYPE_HONOR = 2;		//荣誉值
	public static final byte TYPE_YUANBAO = 3;		//元宝
	public static final byte TYPE_ARENASCORE = 4;	//竞技场积分
	
	public static byte moneyType = 0;
	
	/**
	 * Only the coin and jinquan types have text; any other type returns null.
	 */
	public static String getDesc(int money_type, int amount){
		switch(money_type){
		case TYPE_JINBI:
			return getJinbiDesc(amount);
		case TYPE_JINQUAN:
			return getJinquanDesc(amount);
		}
		return null;
	}
	
	public static String getJinquanDesc(int amount){
		return "金券*" + amount;
	}
	
	public static String getJinbiDesc(int inputNum){
		// Splits base 100: 123456 gives 56 copper, 34 silver and 12 gold, so the result is
		// "12金34银56铜". Zero parts are skipped, except that an amount of 0 still yields "0铜".
		int tong = inputNum % 100;
		inputNum = (inputNum - tong) / 100;
		int yin = inputNum % 100;
		inputNum = (inputNum - yin) / 100;
		int jin = inputNum;
		StringBuffer sb = new StringBuffer();
		if (jin > 0) {
			sb.append(jin).append("金");
		}
		if (yin > 0) {
			sb.append(yin).append("银");
		}
		if (tong > 0 || tong + yin + jin == 0) {
			sb.append(tong).append("铜");
		}
		return sb.toString();
	}
	
	/**
	 * Only coin, jinquan and honor types draw; any other type leaves the screen unchanged.
	 */
	public static void draw(Graphics g, byte moneyType, int moneyValue, int left, int top){
		if(moneyType == Money.TYPE_JINBI){
			Money.drawJinbi(g, moneyValue, left, top);
		} else if(moneyType == Money.TYPE_JINQUAN){
			Money.drawJinquan(g, moneyValue, left, top);
		} else if(moneyType == Money.TYPE_HONOR){
			Money.drawHornor(g, moneyValue, left, top);
		}
	}
	
	public static void drawJinquanR(Graphics g){
		drawJinquanR(g, 0);
	}
	
	/**
	 * Draws the same box shifted right by half the screen width.
	 */
	public static void drawJinquanR1(Graphics g){
		drawJinquanR(g, Consts.HALF_SW);
	}
	
	public static void drawJinquanR(Graphics g, int xOffset){
		int jinquan = RoleContainer.getIns().getHero().getJinquan();
		// -28 is the vertical shift used by the overloads that take no yOffset, for the jinquan,
		// yuanbao and coin boxes alike.
		drawJinquanR(g, jinquan, xOffset, -28);
	}
	
	public static void drawJinquanR(Graphics g, int xOffset, int yOffset){
		int jinquan = RoleContainer.getIns().getHero().getJinquan();
		drawJinquanR(g, jinquan, xOffset, yOffset);
	}
	
	public static void drawYuanbaoR(Graphics g, int xOffset){
		drawYuanbaoR(g, xOffset, -28);
	}
	
	public static void drawYuanbaoR(Graphics g, int xOffset, int yOffset){
		int jinbi = RoleContainer.getIns().getHero().getYuanbao();
		drawYuanbaoR(g, jinbi, xOffset, yOffset);
	}
	
	public static void drawJinbiR(Graphics g){
		drawJinbiR(g, 0, -28);
	}
	
	public static void drawJinbiR(Graphics g, int xOffset, int yOffset){
		int jinbi = RoleContainer.getIns().getHero().getJinbi();
		drawJinbiR(g, jinbi, xOffset, yOffset);
	}
	
	/**
	 * 绘制金券
	 * @param g
	 * @param money
	 * @param left
	 * @param top
	 */
	public static void drawJinquan(Graphics g, int money, int left, int top) {
		// Moves everything down 5 px. The x returned by drawShuzi, plus a 2 px gap, is where icon
		// module 3 goes.
		top += 5;
		int x = UIUtil.drawShuzi(g, 0, money, left, top);
		x += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, x, top, 3);
	}
	
	/**
	 * 绘制元宝
	 * @param g
	 * @param money
	 * @param left
	 * @param top
	 */
	public static void drawYuanbao(Graphics g, int money, int left, int top) {
		top += 5;
		int x = UIUtil.drawShuzi(g, 0, money, left, top);
		x += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, x, top, 4);
	}
	
	/**
	 * 绘制荣誉值
	 * @param g
	 * @param money
	 * @param left
	 * @param top
	 */
	public static void drawHornor(Graphics g, int money, int left, int top) {
		top += 5;
		int x = UIUtil.drawShuzi(g, 0, money, left, top);
		x += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, x, top, 4);
	}
	
	/**
	 * 绘制金币图标
	 * @param g
	 * @param left
	 * @param top
	 */
	public static void drawJinbiIcon(Graphics g, int left, int top) {
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top, 0);
	}
	
	public static void drawJinbi(Graphics g, int inputNum, int left, int top) {
		// Silver below 10 gets a leading zero even when there is no gold, and copper from 1 to 9
		// does too. For example, 10503 splits into 1 gold, 5 silver and 3 copper and draws 1, 05,
		// 03. Each group is followed by its icon 1 px higher and a 12 px advance.
		int tong = inputNum % 100;
		inputNum = (inputNum - tong) / 100;
		int yin = inputNum % 100;
		inputNum = (inputNum - yin) / 100;
		int jin = inputNum;
		
		top += 5;
		int x = left;
		if (jin > 0) {
			x = UIUtil.drawShuzi(g, 0, jin, x, top);
			x += 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, top - 1, 0);
			x += 12;
		}
		if (yin > 0) {
			if(yin < 10){
				x = UIUtil.drawShuzi(g, 0, 0, x, top);
			}
			x = UIUtil.drawShuzi(g, 0, yin, x, top);
			x += 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, top - 1, 1);
			x += 12;
		}
		// Copper of 0 is drawn only when the whole amount is 0, and then unpadded, as a single 0.
		if (tong > 0 || tong + yin + jin == 0) {
			if(tong < 10 && tong > 0){
				x = UIUtil.drawShuzi(g, 0, 0, x, top);
			}
			x = UIUtil.drawShuzi(g, 0, tong, x, top);
			x += 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, top - 1, 2);
		}
	}
	
	/**
	 * 绘制战绩
	 * 
	 * @param g
	 * @param num
	 * @param left
	 * @param top
	 * @param option
	 *            第几个图标
	 */
	public static void drawScore(Graphics g, int num, int left, int top, int option){
		// option picks the icon module, so this layout works for any icon in the coin animation.
		top += 5;
		left = UIUtil.drawShuzi(g, 0, num, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top, option);
	}
	
	/**
	 * 绘制带黑色背景的数值
	 * @param g
	 * @param money
	 * @param left
	 * @param top
	 * @param width
	 * @param option
	 */
	public static void drawWithBackground(Graphics g, int money, int left, int top, int width, int option){
		// Resets the clip to the full screen so an earlier clip cannot cut off the box.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// 填充背景
		int h = 18;
		g.setColor(0x000000);
		g.fillRect(left, top, width, h);
		//绘制边框
		g.setColor(0x465C51);
		g.drawRect(left, top, width, h);
		
		// Estimates the width as 6 px per digit plus 15 for the gap and icon, then right-aligns.
		// For 250 in a 60 px box, len is 33, so the digits start 27 px in.
		int len = Util.getIntLength(money) * 6 + 15;
		top += 5;
		left += (width - len);
		left = UIUtil.drawShuzi(g, 0, money, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top, option);
	}
	
	/**
	 * 绘制右下角的金券
	 * @param g
	 * @param money
	 * @param xOffset
	 * @param yOffset
	 */
	public static void drawJinquanR(Graphics g, int money, int xOffset, int yOffset) {
		int w = 60;
		int h = 18;
		// The 60x18 box sits at x 86, 41 px above the bottom edge before offsets. With the default
		// yOffset of -28 it sits 69 px above the bottom.
		int left = 86 + xOffset, top = Consts.SCREEN_H - 41 + yOffset;
		int value = money;
		
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		
		// 填充背景
		g.setColor(0x000000);
		g.fillRect(left, top, w, h);
		// 绘制外边框
		g.setColor(0x465C51);
		g.drawRect(left, top, w, h);
		
		int len = Util.getIntLength(value) * 6 + 15;
		left += (w - len);
		top += 5;
		left = UIUtil.drawShuzi(g, 0, value, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top, 3);
	}
	
	/**
	 * 绘制右下角的元宝
	 * @param g
	 * @param money
	 * @param xOffset
	 * @param yOffset
	 */
	public static void drawYuanbaoR(Graphics g, int money, int xOffset, int yOffset) {
		int w = 90;
		int h = 18;
		// A wider 90 px box at x 20, 35 px above the bottom, right-aligned with the same formula
		// as the jinquan box.
		int left = 20 + xOffset, top = Consts.SCREEN_H - 35 + yOffset;
		int value = money;
		
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		
		// 填充背景
		g.setColor(0x000000);
		g.fillRect(left, top, w, h);
		// 绘制外边框
		g.setColor(0x465C51);
		g.drawRect(left, top, w, h);
		
		int len = Util.getIntLength(value) * 6 + 15;
		left += (w - len);
		top += 5;
		left = UIUtil.drawShuzi(g, 0, value, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top, 4);
	}
	
	public static void drawJinquanIcon(Graphics g, int x, int y) {
		ImagesUtil.getAnimiJinbi().drawModule(g, x, y, 3);
	}
	
	public static void drawCreditIcon(Graphics g, int x, int y) {
		ImagesUtil.getAnimiJinbi().drawModule(g, x, y, 5);
	}
	
	/**
	 * Returns 0 for honor and arena score, since only coin, jinquan and yuanbao are measured.
	 */
	public static int getLength(byte moneyType, int money){
		int money_len = 0;
		if(moneyType == Money.TYPE_JINBI){
			int tong = money % 100;
			money = (money - tong) / 100;
			int yin = money % 100;
			money = (money - yin) / 100;
			int jin = money;
			
			// Coin width is 24 px for each non-zero copper or silver part, or 24 for a zero total.
			// Gold adds 6 px per digit plus 12. For example, 12345 gives 24 + 24 + 6 + 12 = 66.
			if(jin + yin + tong == 0){
				money_len = 24;
			} else {
				if (tong > 0) {//铜
					money_len += 24;
				}
				if (yin > 0) {//银
					money_len += 24;
				}
				if (jin > 0) {//金
					money_len += Util.getIntLength(jin) * 6 + 2 + 10;
				}
			}
		} else if(moneyType == Money.TYPE_JINQUAN){
			money_len = Util.getIntLength(money) * 6 + 2 + 10;
		} else if(moneyType == Money.TYPE_YUANBAO){
			money_len = Util.getIntLength(money) * 6 + 2 + 10;
		}
		return money_len;
	}
	
	public static void drawJinbiR(Graphics g, int money, int xOffset, int yOffset){
		// The box is 126 px wide and ends 27 px left of the right screen edge before xOffset.
		int w = 171 - 45;
		int left = Consts.SCREEN_W - 27 - w + xOffset;
		int top = Consts.SCREEN_H - 41 + yOffset;
		int tong = money % 100;
		money = (money - tong) / 100;
		int yin = money % 100;
		money = (money - yin) / 100;
		int jin = money;
		
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		
		int h = 18;
		// 填充背景
		g.setColor(0x000000);
		g.fillRect(left, top, w, h);
		// 绘制外边框
		g.setColor(0x465C51);
		g.drawRect(left, top, w, h);
		
		int len = 0;
		int tmp = Util.getIntLength(jin);//数字长度
		// All three units are always drawn here, with silver and copper padded to two digits. So
		// the width is (gold digits + 4) * 6 for the text, plus 6 for the gaps and 36 for the
		// icons. Gold 12 gives 78 px, which pushes the start 48 px right.
		len = (tmp + 4) * 6;//数字加“金”字的总长度
		len += 3 * 2;// 图标间的空隙
		len += 3 * 12;// 图标的长度
		
		left += (w - len);
		top += 5;
		
		left = UIUtil.drawShuzi(g, 0, jin, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top - 1, 0);
		left += 12;
		if(yin < 10){
			left = UIUtil.drawShuzi(g, 0, 0, left, top);
		}
		left = UIUtil.drawShuzi(g, 0, yin, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top - 1, 1);
		left += 12;
		if(tong < 10){
			left = UIUtil.drawShuzi(g, 0, 0, left, top);
		}
		left = UIUtil.drawShuzi(g, 0, tong, left, top);
		left += 2;
		ImagesUtil.getAnimiJinbi().drawModule(g, left, top - 1, 2);
	}
	
	public static void drawMoneyRight(Graphics g, int money, int right, int top){
		int inputNum = money;
		int tong = inputNum % 100;
		inputNum = (inputNum - tong) / 100;
		int yin = inputNum % 100;
		inputNum = (inputNum - yin) / 100;
		int jin = inputNum;
		
		int x = right;
		
		// Draws leftward from right. Each icon goes 8 px left of x, then x moves 10 px left, and
		// drawShuziRight returns the new left edge. The pad zero is drawn afterwards, so it lands
		// left of a single digit.
		if (tong > 0 || tong + yin + jin == 0) {
			ImagesUtil.getAnimiJinbi().drawModule(g, x - 8, top, 2);
			x -= 10;
			
			x = UIUtil.drawShuziRight(g, 0, tong, x, top);
			// Here copper below 10 includes 0, so a zero total shows as 00 with the copper icon.
			if(tong < 10){
				x = UIUtil.drawShuziRight(g, 0, 0, x, top);
			}
		}
		if (yin > 0) {
			ImagesUtil.getAnimiJinbi().drawModule(g, x - 8, top, 1);
			x -= 10;
			
			x = UIUtil.drawShuziRight(g, 0, yin, x, top);
			if(yin < 10){
				x = UIUtil.drawShuziRight(g, 0, 0, x, top);
			}
			x += 2;
		}
		if (jin > 0) {
			ImagesUtil.getAnimiJinbi().drawModule(g, x - 8, top, 0);
			x -= 10;

			// Gold is not padded, and nothing is drawn for gold or silver parts of 0.
			x = UIUtil.drawShuziRight(g, 0, jin, x, top);
			x += 2;
		}
	}
}
