/*
 * Abstract grid over an ItemsArray that also serves as its own IGridDraw. It draws item icons, a
 * selection overlay, and for the cursor cell either a SmallTip with the item's full name or a line
 * from the attached ILineDraw. The other methods are tip-box helpers. Each draws an item name and
 * then a price line whose amount is drawn by Money, with type 0 using drawJinbi and type 1
 * drawJinquan. For any other money type the label is drawn with no amount.
 */
package control.grid;

import adapter.Money;

import control.SmallTip;
import control.line.ILineDraw;

import data.Ability;
import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.HighGraphics;
import tool.Util;

public abstract class BaseItemsGrid extends Grid implements IGridDraw {
	protected ItemsArray items;
	protected ILineDraw lineDraw;

	// incremented on every grid draw; cells up to this index draw with download enabled
	protected short temp = 0;

	protected BaseItemsGrid() {
	}

	public void drawGrid(Graphics g, boolean selected, int index, int x, int y) {
		// The icon is drawn 13 pixels into the cell on both axes. The download flag is set once
		// temp has reached the cell index, e.g. temp 3 enables it for cells 0 to 3 only.
		ItemValue iv = items.getByIndex(index);
		boolean download = false;
		if (iv != null) {
			if (temp >= index) {
				download = true;
			}
			iv.draw(g, x+13, y+13, download);
		}
		// The selection overlay is drawn only for the cursor cell and only while the grid has
		// focus.
		if (focus & selected) {
			ItemValue.drawItemSelected(g, x, y);
		}
		
	}

	public void drawGridBackground(Graphics g, boolean selected, int index,
			int x, int y) {
			ImagesUtil.getAnimiItemsBox().drawModule(g, x, y, 8);
	}

	
	public void drawGridSelected(Graphics g, int index,int x,int y){
		// The tip is drawn only while focused and only for an index inside the item list. It is
		// anchored at the cell's horizontal centre, on its bottom edge.
		if (index < items.getSize()&focus) {
			int nx = x+cellW/2;
			int ny = y+cellH;
			// Without an ILineDraw a SmallTip with the item's full name and colour is drawn;
			// otherwise drawing is left to lineDraw.drawLine.
			if(lineDraw==null){
				ItemValue iv = items.getByIndex(index);
				String tip = iv.getMaxName();
				SmallTip stip = new SmallTip(tip, nx, ny, iv.getColorInt(),
						204);
				stip.draw(g);
			}else{
				lineDraw.drawLine(g, index, nx, ny);
			}
		}
	}
	public void drawItemTipElse(Graphics g,String itemname,String priceprefix,byte moneytype,int money,int x,int y,int color){
		int strlength1 = Util.MyFont.stringWidth(itemname);
		int strlength2 = Util.MyFont.stringWidth(priceprefix);
		int strlength3 = Money.getLength(moneytype, money);
		int w = Math.max(strlength1, strlength2 + strlength3);

		SmallTip stip = new SmallTip(2, x, y, w, 204);
		stip.draw(g);
		stip.drawLine(g,itemname , color, 0);

		int x2 = stip.getRect().x;
		int y2 = stip.getRect().y + stip.getLineHeight();

		HighGraphics.clipScreen(g);
		g.setColor(0xffffff);
		g.drawString(priceprefix, x2, y2, Graphics.LEFT | Graphics.TOP);

		x2 += strlength2;
		if (moneytype == 0) {
			Money.drawJinbi(g, money, x2, y2);
		} else if (moneytype == 1) {
			Money.drawJinquan(g, money, x2, y2);
		}
	}
	/**
	 * agio is a percentage of money, and a negative money is first raised to 0. For example money
	 * 250 with agio 80 gives price 200.
	 */
	public void drawItemTipElse(Graphics g,String itemname,byte agio,byte moneytype,int money,int x,int y,int color){
		if(money<0){
			money=0;
		}
		int price = (money)*agio/100;
		int strlength1 = Util.MyFont.stringWidth(itemname);
		// The width of the first label is reused for all labels.
		int strlength2 = Util.MyFont.stringWidth("原价:");
		int strlength3 = Money.getLength(moneytype, money);
		int strlength4 = Money.getLength(moneytype, price);
		

		int w = Math.max(strlength1, strlength2 + strlength3);
		w = Math.max(w, strlength2 + strlength4);
		if (agio < 100) {
			SmallTip stip = new SmallTip(3, x, y, w, 204);
			stip.draw(g);
			stip.drawLine(g,itemname , color, 0);

			int x2 = stip.getRect().x;
			int y2 = stip.getRect().y + stip.getLineHeight();

			HighGraphics.clipScreen(g);
			g.setColor(0xffffff);
			g.drawString("原价:", x2, y2, Graphics.LEFT | Graphics.TOP);

			x2 += strlength2;
			if (moneytype == 0) {
				Money.drawJinbi(g, money, x2, y2);
			} else if (moneytype == 1) {
				Money.drawJinquan(g, money, x2, y2);
			}
			x2 = stip.getRect().x;
			y2 = stip.getRect().y + stip.getLineHeight() * 2;

			HighGraphics.clipScreen(g);
			g.setColor(0xffff00);
			g.drawString("现价:", x2, y2, Graphics.LEFT | Graphics.TOP);

			x2 += strlength2;
			if (moneytype == 0) {
				Money.drawJinbi(g, price, x2, y2);
			} else if (moneytype == 1) {
				Money.drawJinquan(g, price, x2, y2);
			}
		} else {
			SmallTip stip = new SmallTip(2, x, y, w, 204);
			stip.draw(g);
			stip.drawLine(g,itemname , color, 0);

			int x2 = stip.getRect().x;
			int y2 = stip.getRect().y + stip.getLineHeight();

			HighGraphics.clipScreen(g);
			g.setColor(0xffffff);
			g.drawString("价格:", x2, y2, Graphics.LEFT | Graphics.TOP);

			x2 += strlength2;
			if (moneytype == 0) {
				Money.drawJinbi(g, money, x2, y2);
			} else if (moneytype == 1) {
				Money.drawJinquan(g, money, x2, y2);
			}
			
		}
	}
	public void drawGambleItemTip(Graphics g,String itemname,String priceprefix,byte moneytype,int money,String tip,byte reqprof,int x,int y){
		int strlength1 = Util.MyFont.stringWidth(itemname);
		int strlength2 = Util.MyFont.stringWidth(priceprefix);
		int strlength3 = Money.getLength(moneytype, money);
		int strlength4 = 0;
		// A positive reqprof adds a line naming the required profession from Ability.getProf. The
		// box then has four lines: name, restriction, tip, price. reqprof 0 gives three lines.
		if (reqprof > 0) {
			strlength4 = Util.MyFont.stringWidth("(仅限" + Ability.getProf(reqprof) + ")");
		}
		int w = Math.max(strlength1, strlength2 + strlength3);
		w = Math.max(w, strlength4);
		int count = 0;
		if (reqprof > 0) {
			count = 4;
		} else if (reqprof == 0) {
			count = 3;
		}
		SmallTip stip = new SmallTip(count, x, y, w, 204);
		stip.draw(g);
		stip.drawLine(g,itemname, 0xffffff, 0);
		if (reqprof > 0) {
			String s = "(仅限" + Ability.getProf(reqprof) + ")";
			w = 1;
			stip.drawLine(g,s, 0xffffff, 1);
			stip.drawLine(g,tip, 0xffffff, 2);
		} else if (reqprof == 0) {
			stip.drawLine(g,tip, 0xffffff, 1);
		}

		int x2 = stip.getRect().x;
		int y2 = stip.getRect().y + (count - 1) * stip.getLineHeight();
	
		HighGraphics.clipScreen(g);
		g.setColor(0xffffff);
		g.drawString(priceprefix, x2, y2, Graphics.LEFT | Graphics.TOP);

		x2 += strlength2;
		if (moneytype == 0) {
			Money.drawJinbi(g, money, x2, y2);
		} else if (moneytype == 1) {
			Money.drawJinquan(g, money, x2, y2);
		}
	}
	

	
	public void setLineDraw(ILineDraw lineDraw) {
		this.lineDraw = lineDraw;
	}
}
