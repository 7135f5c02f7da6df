/*
 * Lets the player pick a bag item and post it for consignment, using a flag-driven state machine
 * shared by keyPressed, doing and paint. Flag 102 means the tab bar has focus, 101 the item grid,
 * 104 a query showing the item's description, 108 the count and price input, and 106 waiting for
 * the server reply. keyPressedInput sends the request and stores the item key and count, which
 * doing reads back when the handler reports a result; on success it removes the posted count from
 * the list. Switching tabs or closing calls clean first, which drops the input and the shared
 * static module set.
 */
package activity.npc.consign;

import activity.Activity;
import activity.TipActivity;

import adapter.ConsignInput;
import adapter.Money;

import control.KeyResult;
import control.MessageBox;
import control.grid.BagGrid;
import control.grid.ItemsGrid;
import control.line.ILineDraw;
import control.menu.PopupMenu;

import data.item.BagItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.ConsignHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

public class ConsignSell extends Activity implements ILineDraw, ICheckItemValue {

	private BagGrid grid;
	private ItemsArray items;
	
	private ConsignInput input;
	
	/**
	 * Key and count of the item in the pending request, kept so doing can remove exactly that
	 * amount after a successful reply.
	 */
	private short itemKey;
	private byte itemNum;
	
	/**
	 * Shared module set built lazily by createAnimiConsign and set to null by clean, so the next
	 * init rebuilds it.
	 */
	public static AnimiModules animiConsign;
	
	@Override
	public void doing() {
		// Polled every tick while waiting: sellEnable is cleared before the request and treated as
		// the reply-ready signal here, then cleared again so each reply is handled once.
		if (flag == 106) {
			ConsignHandler handler = ConnPool.getConsignHandler();
			if (handler.sellEnable) {
				handler.sellEnable = false;
				byte option = handler.sellOption;
				StringBuffer sb = new StringBuffer();
				if (option == 0) {
					sb.append("已开始寄卖，托管费");
					sb.append(Money.getJinbiDesc(handler.sellMoney));
					// Option 0 is success: the posted count leaves the local list and the grid
					// shrinks to the new size.
					items.removeByKey(itemKey, itemNum);
					grid.resize(items.getSize());
				} else {
					// Any non-zero option shows the handler's error text instead.
					sb.append(handler.sellError);
					handler.cleanSell();
				}
				show(new TipActivity(sb.toString()));
				// Both success and failure return to the item list, with the result shown as a
				// tip; an emptied list hands focus back to the tabs.
				if (items.getSize() > 0) {
					flag = 101;
				} else {
					grid.setFocus(false);
					flag = 102;
				}
			}
		}
	}

	@Override
	public void init() {
		createAnimiConsign();
		// checkItemValue accepts everything, so every bag item is listed.
		items = BagItems.getInstance().filter(this);
		grid = new ConsignItemsGrid(items, true);
		grid.setLineDraw(this);
		grid.setFocus(false);
		// Starts with focus on the tabs rather than the grid.
		flag = 102;
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 102) {
			keyPressedTab(key);
		} else 
		if (flag == 101) {
			keyPressedMain(key);
		} else 
		if (flag == 104) {
			keyPressedQuery(key);
		} else 
		if (flag == 108) {
			keyPressedInput(key);
		}
	}

	private void keyPressedInput(int key) {
		KeyResult kr = input.keyPressed(key);
		if (kr.button == 0) {
			itemKey = items.getByIndex(grid.getSelectedID()).getKey();
			itemNum = (byte) input.getNum();
			// Only a positive count with a positive price sends the request; otherwise the input
			// stays open in state 108.
			if (itemNum > 0 && input.getMoney() > 0) {
				// Clearing the flag before sending makes doing wait for this request's reply.
				ConnPool.getConsignHandler().sellEnable = false;
				ConnPool.getConsignHandler().reqSell(npc.getX(), npc.getY(), itemKey, itemNum, Money.moneyType, input.getMoney());
				flag = 106;
			}
		} else 
		if (kr.button == 1) {
			flag = 101;
		}
	}

	private void keyPressedQuery(int key) {
		KeyResult kr = MessageBox.getQuery().keyPressed(key);
		if (kr.button == 0) {
			ItemValue item = items.getByIndex(grid.getSelectedID());
			int maxnum;
			// Stackable items can post up to their whole count and others exactly one; a stack of
			// 20 gives a limit of 20 for both input bounds.
			if (item.isFold()) {
				maxnum = item.getCount();
			} else {
				maxnum = 1;
			}
			// The input's mode byte is the opposite of the current money type: type 1 gives mode
			// 0, type 0 gives mode 1.
			if (Money.moneyType == 1) {
				input = new ConsignInput((byte) 0, maxnum, maxnum);
			} else 
			if (Money.moneyType == 0) {
				input = new ConsignInput((byte) 1, maxnum, maxnum);
			}
			flag = 108;
		} else 
		if (kr.button == 1) {
			// Cancel returns to the state saved when the query opened, which keyPressedMain sets
			// to 101.
			flag = lastFlag;
		}
	}

	private void keyPressedMain(int key) {
		KeyResult kr = grid.keyPressed(key);
		if (kr.button == 1) {
			grid.setFocus(false);
			flag = 102;
		} else
		if (kr.button == 0) {
			ItemValue item = items.getByIndex(grid.getSelectedID());
			MessageBox.getQuery().initQuery(item.getFullDesc().toString(), (byte) 1);
			lastFlag = flag;
			flag = 104;
		}
		
	}
	
	private void clean() {
		input = null;
		
		animiConsign = null;
	}

	private void keyPressedTab(int key) {
		KeyResult kr = UIUtil.tabKeyPressed(key);
		switch (kr.button) {
		case 0:
			// Values 97 and 101 select this sell tab and enter the grid only when it has items; 98
			// and 99 replace this activity with the buy and personal consignment screens.
			if (kr.value == 97 || kr.value == 101) {
				if (items.getSize() > 0) {
					flag = 101;
					grid.setFocus(true);
				}
			} else 
			if (kr.value == 98) {
				clean();
				parent.show(new ConsignBuy());
			} else 
			if (kr.value == 99) {
				clean();
				parent.show(new ConsignPerson());
			}
			break;
		// Button 1 on the tabs closes the consignment screen.
		case 1:
			clean();
			destroy();
			break;
		}
	}

	@Override
	public void paint(Graphics g) {
		// Tabs are drawn highlighted only while they hold focus.
		UIUtil.drawTabs(g, flag == 102);
		if (flag == 102) {
			paintMain(g);
		} else
		if (flag == 101) {
			paintMain(g);
		} else 
		if (flag == 104) {
			paintMain(g);
			MessageBox.getQuery().draw(g);
		} else 
		if (flag == 105) {
			paintMain(g);
			MessageBox.getQuery().draw(g);
			PopupMenu.getInstance1().draw(g);
		} else 
		if (flag == 108) {
			paintMain(g);
			input.draw(g);
		} else 
		if (flag == 106) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		}
	}
	
	private void paintMain(Graphics g) {
		UIUtil.drawPressKey(g);
		grid.draw(g);
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		ItemValue item = items.getByIndex(index);
		ItemsGrid.drawItemTipBag(g, item, linex, liney, false);
	}
	
	/**
	 * Loads the consign UI image and its module table only when the static field is empty, so
	 * repeated inits reuse it until clean clears it.
	 */
	public static void createAnimiConsign() {
		if (animiConsign == null) {
			animiConsign = new AnimiModules();
			animiConsign.img = ImagesUtil.createImageOfUI("consign");
			short module[][] = {
					{43, 0, 43, 13},
					{0, 0, 43, 13},
					{0, 26, 107, 11},
					{0, 37, 107, 11},
					{0, 48, 107, 11},
					{0, 13, 31, 13},
					{31, 13, 9, 13},
					{40, 13, 31, 13},
					{72, 70, 23, 11},
					{0, 59, 23, 11},
					{24, 70, 23, 11},
					{0, 70, 23, 11, },
					{72, 59, 23, 11},
					{48, 59, 23, 11},
					{24, 59, 23, 11},
					{48, 70, 23, 11},
					{0, 81, 60, 11},
			};
			animiConsign.setModule(module);
		}
	}

	@Override
	public boolean checkItemValue(ItemValue iv) {
		return true;
	}
}
