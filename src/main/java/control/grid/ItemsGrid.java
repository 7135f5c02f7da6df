/*
 * Draws a paged grid of item cells inside a fixed screen panel, framed, with optional currency
 * readouts and animated up and down page arrows. The constructor derives an outer rectangle from
 * the screen size and passes the cell size and count to the base grid's init. It then centres the
 * grid inside that rectangle. keyPressed lets a tab-mode grid give up focus before the base class
 * handles keys. The static drawItemTipBag draws a price tooltip for one item, with a total line
 * for stackable items.
 */
package control.grid;

import adapter.Money;

import common.Consts;

import control.AnimiArrow;
import control.KeyResult;
import control.SmallTip;

import data.Rectangle;
import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class ItemsGrid extends BaseItemsGrid {

	private AnimiArrow downArrow;

	private AnimiArrow upArrow;

	protected boolean showFinance = true;

	/**
	 * One flag per item slot, sized from items.getMaxCount() in the constructor; 1 marks a slot as
	 * chosen and 0 as not.
	 */
	protected int[] multiSelected;

	protected Rectangle rect;

	protected boolean tab;

	protected int[] getMultiSelected() {
		return this.multiSelected;
	}

	/**
	 * Toggles the flag between 0 and 1; the id must lie in 0..maxCount-1 or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	protected void setMultiSelected(int multiSelectedId) {
		if (multiSelected[multiSelectedId] == 1) {
			multiSelected[multiSelectedId] = 0;
		} else {
			multiSelected[multiSelectedId] = 1;
		}
	}

	public ItemsGrid(ItemsArray items, boolean tab) {
		// Uses m = 5, n = 10 and maxCount 50 as defaults.
		this(items, tab, 5, 10, 50);
	}

	public ItemsGrid(ItemsArray items, boolean tab, int maxCount) {
		this(items, tab, 5, 10, maxCount);
	}

	public ItemsGrid(ItemsArray items, boolean tab, int m, int n, int maxCount) {
		this.items = items;
		multiSelected = new int[this.items.getMaxCount()];

		rect = new Rectangle();
		rect.x = 28;
		rect.y = 67;
		// The outer rectangle keeps a 28-pixel margin on both sides and runs from y 67 down to 31
		// pixels above the screen bottom.
		rect.w = Consts.SCREEN_W - rect.x * 2;
		rect.h = Consts.SCREEN_H - rect.y - 31;
		init(rect.x, rect.y, 27, 27, m, n, this.items.getSize(), maxCount);
		setGridDraw(this);

		// Centres the grid horizontally in the rectangle; for example rect.w 264 and grid width
		// 135 give x = 28 + 129 / 2 = 92.
		this.x = this.rect.x + (this.rect.w - this.getWidth()) / 2;
		// Vertical centring leaves 28 pixels of the rectangle's height unused below the grid.
		this.y = this.rect.y + (this.rect.h - 28 - this.getHeight()) / 2;

		// With m == 4 the grid sits 10 pixels higher than the centred position.
		if (m == 4) {
			this.y = this.rect.y + (this.rect.h - 28 - this.getHeight()) / 2 - 10;
		}

		this.tab = tab;

		setUpArrow(new AnimiArrow());
		setDownArrow(new AnimiArrow());
	}

	@Override
	public void draw(Graphics g) {
		drawBackground(g);
		drawFinance(g);
		super.draw(g);
		drawArrows(g);
	}

	protected void drawArrows(Graphics g) {
		// [start]上下翻页
		if (canDrawUp()) {
			// The up arrow sits 16 pixels above the grid and the down arrow 10 pixels below its
			// bottom edge, both centred on the screen.
			getUpArrow().drawArrowUp(g, Consts.HALF_SW, y - 16);
		}

		if (canDrawDown()) {
			getDownArrow().drawArrowDown(g, Consts.HALF_SW,
					y + getHeight() + 10);
		}
		// [end]上下翻页
	}

	protected void drawBackground(Graphics g) {
		// Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off the
		// backdrop and frame.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x000000);
		g.fillRect(18, 51, 285, 148);

		UIUtil.drawBox(g, 3, 17, 49, 289, 152);

		UIUtil.drawBoxFrame(g, 8, 42, 304, 166);
	}

	protected void drawFinance(Graphics g) {
		if (showFinance) {
			Money.drawJinbiR(g);
			Money.drawJinquanR(g);
		}
	}

	/**
	 * Draws a frame of nested rectangles hugging the grid's own bounds, then the cells; no finance
	 * readout or arrows are drawn here.
	 */
	public void drawBox(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int w = getWidth();
		int h = getHeight();
		g.setColor(0x000000);
		g.fillRect(x, y, w, h);
		g.setColor(0x191d19);
		g.drawRect(x - 3, y - 3, w + 6, h + 6);
		g.drawRect(x - 4, y - 4, w + 8, h + 8);
		g.setColor(0x000000);
		g.drawRect(x - 5, y - 5, w + 10, h + 10);
		g.drawRect(x - 6, y - 6, w + 12, h + 12);
		g.drawRect(x - 6, y - 7, w + 12, h + 14);
		g.drawRect(x - 6, y - 8, w + 12, h + 16);
		g.setColor(0x191d19);
		g.drawRect(x - 7, y - 9, w + 14, h + 18);
		UIUtil.drawBox(g, 3, x - 7, y - 9, w + 14, h + 18);
		super.draw(g);
	}

	@Override
	public KeyResult keyPressed(int key) {
		// Only in tab mode: code 3 while the first line (index 0 or below) is selected drops focus
		// and returns KeyResult(1). Code 22 always returns KeyResult(1). Every other key goes to
		// the base grid.
		if (tab) {
			if (key == 3) {
				if (getSelectedLine() <= 0) {
					setFocus(false);
					return new KeyResult(1);
				}
			} else if (key == 22) {
				return new KeyResult(1);
			}
		}
		return super.keyPressed(key);
	}

	public boolean isShowFinance() {
		return showFinance;
	}

	public void setShowFinance(boolean showFinance) {
		this.showFinance = showFinance;
	}

	public Rectangle getRectOut() {
		return rect;
	}
	
	public void setRectOut(Rectangle rect) {
		this.rect = rect;
	}

	/**
	 * discount picks the item's sell value instead of its base value as the unit price.
	 */
	public static void drawItemTipBag(Graphics g, ItemValue item, int x, int y,
			boolean discount) {
		int money;
		if (discount) {
			money = (item.itemBase.getSellValue());
		} else {
			money = (item.itemBase.getValue());
		}
		String itemname = item.getMaxName();
		String priceprefix = "单价:";

		byte moneytype = 0;
		// Stackable items show unit price times count, for example 50 times 3 gives 150; other
		// items use the unit price alone.
		int summoney = money * (item.isFold() ? item.getCount() : 1);

		int color = item.getColorInt();
		boolean fold = item.isFold();

		int strlength1 = Util.MyFont.stringWidth(itemname);
		int strlength2 = Util.MyFont.stringWidth(priceprefix);
		int strlength3 = Money.getLength(moneytype, (summoney));
		strlength3 += strlength2;
		// The tip width is the larger of the name width and the label plus total-price width.
		int w = Math.max(strlength1, strlength3);

		// Stackable items get a third line for the total price.
		int linecount = (fold?1:0)+2;
		SmallTip stip = new SmallTip(linecount, x, y, w, 204);
		int x1 = stip.getRect().x;

		stip.draw(g);
		stip.drawLine(g, itemname, color, 0);

		int x2 = stip.getRect().x;
		int y1 = stip.getRect().y + stip.getLineHeight();
		HighGraphics.clipScreen(g);
		g.setColor(0xffffff);
		g.drawString(priceprefix, x2, y1, Graphics.LEFT | Graphics.TOP);
		x2 += strlength2;
		if (moneytype == 0) {
			Money.drawJinbi(g, money, x2, y1);
		} else if (moneytype == 1) {
			Money.drawJinquan(g, money, x2, y1);
		}

		if (fold) {
			x2 = x1;
			y1 += stip.getLineHeight();
			HighGraphics.clipScreen(g);
			g.setColor(0xffffff);
			g.drawString("总价:", x2, y1, Graphics.LEFT | Graphics.TOP);
			x2 += strlength2;

			if (moneytype == 0) {
				Money.drawJinbi(g, summoney, x2, y1);
			} else if (moneytype == 1) {
				Money.drawJinquan(g, summoney, x2, y1);
			}
		}
	}

	public void setUpArrow(AnimiArrow upArrow) {
		this.upArrow = upArrow;
	}

	public AnimiArrow getUpArrow() {
		return upArrow;
	}

	public void setDownArrow(AnimiArrow downArrow) {
		this.downArrow = downArrow;
	}

	public AnimiArrow getDownArrow() {
		return downArrow;
	}
}
