/*
 * Lists identified bag items of certain types and asks the smith to punch a hole in the chosen
 * one. keyPressed walks flags 101 (grid), 110 (query with the item's full description), 104
 * (confirm with the coloured name), 106 (waiting for the server) and 103 (result tip). paint
 * always draws the grid and then the overlay for the current flag. doing watches the shared
 * SmithHandler; on option 0 it writes the returned item into the bag and the local list, and shows
 * the reply text either way.
 */
package activity.smith;

import activity.Activity;

import control.KeyResult;
import control.MessageBox;
import control.grid.ItemsGrid;
import control.line.ILineDraw;

import data.item.BagItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.SmithHandler;

import resource.UIUtil;

import tool.MultiText;

public class Punch extends Activity implements ICheckItemValue, ILineDraw {
	
	private ItemsGrid grid;
	private ItemsArray items;
	
	private SmithHandler handler;
	
	@Override
	public void doing() {
		if (flag == 106) {
			// punchEnable is cleared just before the request and acted on once here, so each reply
			// is handled a single time.
			if (handler.punchEnable) {
				handler.punchEnable = false;
				if (handler.punchOption == 0) {
					// The bag entry is replaced by key and the grid row by the selected index, so
					// both show the punched item.
					BagItems.getInstance().setByKey(handler.punchItem.getKey(), handler.punchItem);
					items.setByIndex(grid.getSelectedID(), handler.punchItem.getCopy());
				}
				MessageBox.getTip().initTip(handler.punchDesc);
				// The tip is shown for success and failure alike; only its text differs.
				flag = 103;
			}		
		}		
	}

	private void doBack() {
		items = null;
		grid = null;
		destroy();
	}

	@Override
	public void init() {
		handler = ConnPool.getSmithHandler();

		items = BagItems.getInstance().filter(this);
		grid = new ItemsGrid(items, false, 4, 10, 40);
		grid.setLineDraw(this);
		grid.setShowFinance(true);
		flag = 101;
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 101) {
			KeyResult kr = grid.keyPressed(key);
			if (kr.button == 0) {
				ItemValue iv = items.getByIndex(grid.getSelectedID());
				StringBuffer sb = iv.getFullDesc();
				// Confirmation takes two steps: the full description first, then an explicit
				// question naming the item.
				MessageBox.getQuery().initQuery(sb.toString());
				flag = 110;
			} else
			if (kr.button == 1) {
				doBack();
			}
		} else 
		if (flag == 110) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				ItemValue iv = items.getByIndex(grid.getSelectedID());
				StringBuffer sb = new StringBuffer();
				sb.append("确定要给").append(MultiText.getColorString(iv.getColorInt(), iv.getMaxName()));
				sb.append("打孔吗?");
				MessageBox.getQuery().initQuery(sb.toString());
				flag = 104;
			} else
			if (kr.button == 1) {
				flag = 101;
			}
		} else 
		if (flag == 104) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				ItemValue iv = items.getByIndex(grid.getSelectedID());
				handler.punchEnable = false;
				handler.reqPunch(npc.getX(), npc.getY(), iv.getKey());
				flag = 106;
			} else
			if (kr.button == 1) {
				flag = 101;
			}
		} else
		if (flag == 103) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			// Only button 1 dismisses the result tip and returns to the grid.
			if (kr.button == 1) {
				flag = 101;
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		paintMain(g);
		if (flag == 110 || flag == 104) {
			MessageBox.getQuery().draw(g);
		} else 
		if (flag == 106) {
			UIUtil.drawNetWaiting(g);
		} else 
		if (flag == 103) {
			MessageBox.getTip().draw(g);
		}
	}

	private void paintMain(Graphics g) {
		UIUtil.drawBack(g, 0);
		grid.draw(g);
	}

	@Override
	public boolean checkItemValue(ItemValue iv) {
		// Only identified items pass, and only with ptype 100 or in 200 to 299; for example ptype
		// 250 is listed and ptype 300 is not.
		if (iv.itemBase.getIdentified() == 1) {
			int ptype = iv.itemBase.getPtype();
			if (ptype == 100) {
				return true;
			} else 
			if (ptype >= 200 && ptype < 300) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fee shown per row: item value times 1 for colour 0, 5 for colours 1 and 2, 4 for colour 3, 3
	 * for colour 4, 2 for colour 5, and 0 for any other colour; value 100 at colour 3 shows 400.
	 */
	private int costMoney(ItemValue item) {
		int value;
		switch (item.itemBase.getColor()) {
		case 0:
			value = item.getValue();
			break;
		case 1:
			value = item.getValue() * 5;
			break;
		case 2:
			value = item.getValue() * 5;
			break;
		case 3:
			value = item.getValue() * 4;
			break;
		case 4:
			value = item.getValue() * 3;
			break;
		case 5:
			value = item.getValue() * 2;
			break;
		default:
			value = 0;
			break;
		}
		return value;
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		ItemValue item = items.getByIndex(index);
		int money = costMoney(item);
		grid.drawItemTipElse(g, item.getMaxName(), "打孔费:", (byte) 0, money, linex, liney, item.getColorInt());
	}
}
