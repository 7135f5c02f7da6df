/*
 * Edits a money amount in three fields, gold, silver and copper, weighted 10000, 100 and 1 when
 * combined by getMoney. keyPressed moves between fields, appends or removes digits in the selected
 * field, caps the total at an optional maximum and reports confirm or cancel. draw renders the
 * dialog and highlights the selected field.
 */
package control.input;

import activity.npc.DepotMenu;

import common.Consts;
import common.Keys;

import control.Control;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;

/**
 * 金钱输入
 * */
public class MoneyInput extends Control {
	private int myMoneyGold;
	private int myMoneySilver;
	private int myMoneyCopper;
	private int selectedIndex;
	/**
	 * -1 means no upper limit on the combined amount.
	 */
	private int max;

	public MoneyInput() {
		this.max = -1;
	}

	public MoneyInput(int max) {
		this.max = max;
	}

	@Override
	public void draw(Graphics g) {
		int w = 168;
		int h = 76;
		int x = Consts.HALF_SW - w / 2;
		int y = Consts.HALF_SH - h / 2;
		UIUtil.drawSmallBox(g, x, y, w, h, 3874889,
				255);

		DepotMenu.animiNormal.drawModule(g, x + 12, y + 11, 9);

		drawMoney(g, true, x, y);
		ImagesUtil.drawButtonOK(g, x + 9, y + h - 9);
		ImagesUtil.drawButtonCancel(g, x + w - 9, y + h - 9);
	}

	public void drawMoney(Graphics g, boolean selected, int x, int y) {
		x += 15;
		y += 30;

		// A field is outlined green only when it is the selected index and the caller passes
		// selected as true.
		drawMoney(g, myMoneyGold, x, y, 61, 17, selectedIndex == 0 && selected);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 63, y + 5, 0);

		drawMoney(g, myMoneySilver, x + 73, y, 26, 17, selectedIndex == 1
				&& selected);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 73 + 28, y + 5, 1);

		drawMoney(g, myMoneyCopper, x + 73 + 38, y, 22, 17, selectedIndex == 2
				&& selected);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 73 + 62, y + 5, 2);
	}

	/**
	 * Shows only the gold field, shifted right.
	 */
	public void drawMoney1(Graphics g, boolean selected, int x, int y) {
		x += 15;
		y += 30;

		drawMoney(g, myMoneyGold, x + 55, y, 61, 17, selectedIndex == 0
				&& selected);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 118, y + 5, 0);
	}

	private void drawMoney(Graphics g, int num, int x, int y, int w, int h,
			boolean selected) {
		HighGraphics.fillRect(g, x, y, w, h, selected ? 65280
				: 12630188);
		HighGraphics.fillRect(g, x + 2, y + 1, w - 4, h - 2, 3285309);
		HighGraphics.fillRect(g, x + 1, y + 2, w - 2, h - 4, 3285309);

		UIUtil.drawShuziRight(g, 0, num, x + w - 8, y + 4);
	}

	@Override
	public byte getType() {
		return 0;
	}

	/**
	 * 获得设定的金钱
	 * */
	public int getMoney() {
		// For example gold 2, silver 35 and copper 7 give 20000 + 3500 + 7 = 23507.
		return myMoneyGold * 10000 + myMoneySilver * 100 + myMoneyCopper;
	}

	/**
	 * 只返回金的部分
	 * */
	public int getMoney2() {
		return myMoneyGold;
	}
	
	@Override
	public KeyResult keyPressed(int key) {
		// Key -1 changes nothing and falls through to KeyResult(2).
		if (key != -1) {
			int keysuper = Keys.getKeySuper();
			if (keysuper == 21 || keysuper == 23) {
				// Codes 21 and 23 confirm with the amount only when it is positive; a zero amount
				// falls through to KeyResult(2).
				if (getMoney() > 0) {
					return new KeyResult(0, getMoney());
				}
			} else if (keysuper == 22) {
				// Code 22 removes the last digit of the selected field, for example 45 becomes 4;
				// if that field is already 0 it returns KeyResult(1).
				if (selectedIndex == 0 && myMoneyGold > 0) {
					myMoneyGold /= 10;
				} else if (selectedIndex == 1 && myMoneySilver > 0) {
					myMoneySilver /= 10;
				} else if (selectedIndex == 2 && myMoneyCopper > 0) {
					myMoneyCopper /= 10;
				} else {
					return new KeyResult(1);
				}
			} else if (keysuper == 2) {
				// The post-increment or post-decrement followed by the clamp keeps selectedIndex
				// within 0..2.
				if (selectedIndex-- <= 0) {
					selectedIndex = 0;
				}
			} else if (keysuper == 5) {
				if (selectedIndex++ >= 2) {
					selectedIndex = 2;
				}
			} else if (keysuper >= 7 && keysuper <= 16) {
				if (selectedIndex == 0) {
					myMoneyGold = keyPressedMoneyInput(keysuper, myMoneyGold, 100000);
				} else if (selectedIndex == 1) {
					myMoneySilver = keyPressedMoneyInput(keysuper, myMoneySilver, 99);
				} else if (selectedIndex == 2) {
					myMoneyCopper = keyPressedMoneyInput(keysuper, myMoneyCopper, 99);
				}
				// If the total exceeds max, the fields are reset to max split by place, so max
				// 12345 gives gold 1, silver 23, copper 45.
				if (max != -1 && myMoneyGold * 10000 + myMoneySilver * 100 + myMoneyCopper > max) {
					myMoneyGold = max / 10000;
					myMoneySilver = max/100%100;
					myMoneyCopper = max%100;
				}
			}
		}
		return new KeyResult(2);
	}
	
	private int keyPressedMoneyInput(int keysuper, int num, int max) {
		// Appends the digit, so num 4 with code 9 gives digit 2 and then 42. The result is clamped
		// to the per-field limit.
		int newnum = keysuper - 7;
		int i = num * 10 + newnum;
		return (i>max)?max:i;
	}

	/**
	 * 清空当前选中的一栏
	 * */
	public void zero() {
		if (selectedIndex == 0) {
			myMoneyGold = 0;
		} else if (selectedIndex == 1) {
			myMoneySilver = 0;
		} else if (selectedIndex == 2) {
			myMoneyCopper = 0;
		}
	}
}
