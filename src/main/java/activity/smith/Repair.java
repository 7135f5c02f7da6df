/*
 * Runs a repair NPC menu with three choices: repair all equipment, pick a bag item, or pick an
 * equipped item. Choosing one asks the NpcHandler for repair costs (flag 100); doing then shows a
 * tip if nothing needs repair or gold is short, a confirm query for repair-all, or a grid of
 * repairable items. The Controls stack holds the focused widgets: each dialog or grid is put onto
 * it and popped when answered, and keyPressed forwards every key to it first. Flag 106 waits for
 * the repair reply, 103 shows the result tip, and FLAG_GRID is the item grid state.
 */
package activity.smith;

import activity.Activity;

import adapter.Money;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.grid.ItemsGrid;
import control.line.ILineDraw;
import control.menu.MenuBoxNpc;

import data.item.BagItems;
import data.item.EquipItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.map.NpcShow;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.UIUtil;

public class Repair extends Activity implements ICheckItemValue, ILineDraw {
	
	private ItemsGrid grid;
	private ItemsArray items;
	
	private MenuBoxNpc menus;
	/**
	 * Menu image IDs; the index of the chosen entry becomes repairOption.
	 */
	private byte menusImgID[] = { 46, 20, 21 };
	
	private byte repairOption;
	/**
	 * Grid state value, 0, distinct from every other flag used here.
	 */
	private byte FLAG_GRID = 0;

	@Override
	public void doing() {
		if (flag == 100) {
			if (ConnPool.getNpcHandler().repairCostEnable) {
				// lastFlag -1 marks a cost reply that proceeded; 100 marks one that ended in a
				// tip, so dismissing returns to the menu and paint skips the background.
				lastFlag = -1;
				ConnPool.getNpcHandler().repairCostEnable = false;
				if (ConnPool.getNpcHandler().repairCostMoney == 0) {
					lastFlag = 100;
					MessageBox.getTip().initTip("没有装备需要修理。");
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				} else 
				if (ConnPool.getNpcHandler().repairCostMoney > RoleContainer.getIns().getHero().getJinbi()) {
					lastFlag = 100;
					MessageBox.getTip().initTip("你没有足够的修理费。");
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				} else {
					if (repairOption == 0) {
						StringBuffer sb = new StringBuffer();
						sb.append("修理所有的装备需要花费").append(Money.getJinbiDesc(ConnPool.getNpcHandler().repairCostMoney));
						sb.append("，确定要继续吗？");
						MessageBox.getQuery().initQuery(sb.toString());
						Controls.getInstance().put(MessageBox.getQuery());
						flag = 104;
					} else
					if (repairOption == 1) {
						// Options 1 and 2 list bag or equipped items, keeping only those whose
						// keys appear in the cost reply.
						items = BagItems.getInstance().filter(this);
						grid = new ItemsGrid(items, false, 42);
						grid.setLineDraw(this);
						grid.setShowFinance(true);
						Controls.getInstance().put(grid);
						flag = FLAG_GRID;
					} else
					if (repairOption == 2) {
						items = EquipItems.getInstance().filter(this);
						grid = new ItemsGrid(items, false, 42);
						grid.setLineDraw(this);
						grid.setShowFinance(true);
						Controls.getInstance().put(grid);
						flag = FLAG_GRID;
					}
				}
			}
		} else 
		if (flag == 106) {
			if (repairOption == 0) {
				if (ConnPool.getNpcHandler().repairItemsEnable) {
					ConnPool.getNpcHandler().repairItemsEnable = false;
					byte option = ConnPool.getNpcHandler().repairItemsOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						sb.append("装备修理成功。");
					} else
					if (option == 3) {
						sb.append("没有装备需要修理。");
					} else
					if (option == 4) {
						sb.append("你没有足够的修理费。");
					} else {
						// Unknown reply codes are shown as raw text.
						sb.append("option = " + option);
					}
					MessageBox.getTip().initTip(sb.toString());
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
			} else 
			if (repairOption == 1 || repairOption == 2) {
				if (ConnPool.getNpcHandler().repairItemEnable) {
					ConnPool.getNpcHandler().repairItemEnable = false;
					byte option = ConnPool.getNpcHandler().repairItemOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						sb.append("装备修理成功。");
						// The repaired row is removed at the same index from the grid, the list
						// and the handler's cost table, so row i keeps reading price i in
						// drawLine.
						int sid = grid.getSelectedID();
						grid.delete(sid);
						items.removeByIndex(sid);
						ConnPool.getNpcHandler().deleteRepairCost(sid);
					} else
					if (option == 4) {
						sb.append("这件装备不需要修理。");
					} else
					if (option == 5) {
						sb.append("你没有足够的修理费。");
					} else
					if (option == 6) {
						sb.append("这件装备不能修理。");
					} else {
						sb.append("option = " + option);
					}
					MessageBox.getTip().initTip(sb.toString());
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
			}
		}
	}

	@Override
	public void init() {
		// Starts with an empty Controls stack so earlier widgets do not receive keys.
		Controls.getInstance().clean();
		menus = new MenuBoxNpc(menusImgID, menusImgID.length);
		menus.init(npc);
		GameController.getInstance().setMenuBox(menus);
		menus.setAnimiNone();
		flag = 101;
	}
	
	private void doBack() {
		destroy();
	}

	@Override
	public void keyPressed(int key) {
		// The top control handles the key first; kr is then interpreted according to the current
		// flag.
		KeyResult kr = Controls.getInstance().keyPressed(key);
		if (flag == 101) {
			if (key == -1) {
				return;
			}
			if (key == 22) {
				doBack();
			} else {
				byte index = menus.keyPressed(key);
				// A negative index means the menu made no selection.
				if (index >= 0) {
					repairOption = index;
					NpcShow ns = npc;
					ConnPool.getNpcHandler().repairCostEnable = false;
					ConnPool.getNpcHandler().reqRepairCost(repairOption, ns.getX(), ns.getY());
					flag = 100;
				}
			}
		} else 
		if (flag == 104) {
			if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			} else 
			if (kr.button == 0) {
				Controls.getInstance().popup();
				NpcShow ns = npc;
				ConnPool.getNpcHandler().reqRepairItems(ns.getX(), ns.getY());
				flag = 106;			
			}
		} else 
		if (flag == 103) {
			if (kr.button == 1) {
				Controls.getInstance().popup();
				// After repair-all or a tip from the cost check, control returns to the menu;
				// after a single-item result, back to the grid.
				if (repairOption == 0 || lastFlag == 100) {
					flag = 101;
				} else {
					flag = FLAG_GRID;
				}
			}
		} else 
		if (flag == FLAG_GRID) {
			// Focus type 1 is treated as the confirmation query put over the grid; confirming
			// sends the selected item's key.
			if (Controls.getInstance().getFocusType() == 1) {
				if (kr.button == 0) {
					Controls.getInstance().popup();
					ConnPool.getNpcHandler().repairItemEnable = false;
					NpcShow ns = npc;
					ConnPool.getNpcHandler().reqRepairItem(repairOption, ns.getX(), ns.getY(), items.getByIndex(grid.getSelectedID()).getKey());
					flag = 106;
				} else 
				if (kr.button == 1) {
					Controls.getInstance().popup();
				}
			} else {
				if (kr.button == 0) {
					// Price is read by row index, the same indexing drawLine uses.
					int price = ConnPool.getNpcHandler().repairCostPrice[grid.getSelectedID()];
					StringBuffer sb = new StringBuffer();
					sb.append("确定修理吗？修理费用");
					sb.append(Money.getJinbiDesc(price));
					MessageBox.getQuery().initQuery(sb.toString());
					Controls.getInstance().put(MessageBox.getQuery());
				} else
				if (kr.button == 1) {
					Controls.getInstance().popup();
					flag = 101;
				}
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		// Background is drawn only for the item-list options, outside the menu state, and not
		// after a cost-check tip.
		if (repairOption > 0 && (lastFlag != 100) & (flag != 101)) {
			UIUtil.drawBack(g, 0);
		}
		Controls.getInstance().draw(g);
		if (flag == 100 || flag == 106) {
			UIUtil.drawNetWaiting(g);
		}
	}

	@Override
	public boolean checkItemValue(ItemValue iv) {
		// Linear scan over the first repairCostCount keys of the cost reply.
		boolean result = false;
		int count = ConnPool.getNpcHandler().repairCostCount;
		short keys[] = ConnPool.getNpcHandler().repairCostKey;
		for (int i = 0; i < count; i++) {
			if (iv.getKey() == keys[i]) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		ItemValue item = items.getByIndex(index);
		// Each row shows the handler's repair price at the same index as the item.
		int money = ConnPool.getNpcHandler().repairCostPrice[index];
		grid.drawItemTipElse(g, item.getMaxName(), "修理费:", (byte) 0, money, linex, liney, item.getColorInt());
	}
}
