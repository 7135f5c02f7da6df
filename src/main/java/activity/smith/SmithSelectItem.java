/*
 * Runs a two-level smithing menu for either compounding (selectType 1) or enhancing (selectType
 * 2), with SmithHandler carrying every server request and reply. The constructors and keyPressed
 * send requests and clear the matching handler Enable flag first. doing() then polls those flags
 * each frame, resets each one before acting on it, and rebuilds a list or shows a tip. The byte
 * flag is the screen state that draw and keyPressed share: 100 waits for a menu, 101 shows a list,
 * 103 shows a tip, and 106 waits after a book or detail request.
 */
package activity.smith;

import common.Consts;
import common.IFlag;

import control.KeyResult;
import control.MessageBox;
import control.line.BaseLine;
import control.line.ILineDraw;
import control.line.PopupLine;

import data.ClipImage;
import data.item.EnhanceProp;
import data.item.ItemValue;
import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.SmithHandler;

import resource.StyleLine;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

/**
 * 强化合成物品选择
 */
public class SmithSelectItem extends module.Module implements IFlag {

	/**
	 * first lists compound categories and is built only after the category reply arrives; second
	 * holds the compound item list or the enhance list.
	 */
	private FirstLine first;
	private SecondLine second;

	/* 1 合成 2 强化 */
	private byte selectType;

	private ItemValue item;

	private SmithHandler handler;

	/**
	 * These stay null until a book reply is accepted in doing(), and resume() clears them again.
	 */
	protected String selectedCode, selectedItemName, selectedName;

	/**
	 * firstIndex of -1 means no category is chosen yet, and draw and keyPressed use this to pick
	 * between the first and second list.
	 */
	protected int firstIndex;
	protected int secondIndex;

	private AnimiModules animi;

	/**
	 * Takes the state values 100, 101, 103 and 106.
	 */
	private byte flag;

	/**
	 * Compound mode starts in state 100 and stays there until doing() sees compound1menuEnable,
	 * which happens after the main menu request sent from the NPC position.
	 */
	public SmithSelectItem(NpcShow npc, AnimiModules a, byte selectType) {
		this.selectType = selectType;
		handler = ConnPool.getSmithHandler();
		animi = a;
		firstIndex = -1;
		secondIndex = -1;
		// 查询合成主菜单
		handler.reqCompound1Menu(npc.getX(), npc.getY());

		flag = 100;
	}

	/**
	 * Enhance mode never uses first, so firstIndex is left at its default value.
	 */
	public SmithSelectItem(NpcShow npc, ItemValue item, AnimiModules a,
			byte selectType) {
		this.selectType = selectType;
		this.item = item;
		animi = a;
		handler = ConnPool.getSmithHandler();

		// 判断是否有强化属性 若有则生成界面 否则向sv获取
		EnhanceProp ep = item.itemBase.getEnhanceProp();
		// Without an enhance property at a level above zero, the menu is requested from the
		// server. Otherwise a one-entry menu is filled locally from the property's code and desc,
		// and the list shows at once in state 101.
		if (ep == null || ep.level == 0) {
			// Clearing the flag before the request stops an earlier true from being taken as this
			// reply.
			handler.enhanceMenuEnable = false;
			handler.reqEnhanceMenu(npc.getX(), npc.getY(), item.getKey());
			flag = 100;
		} else {
			handler.enhanceMenuItemsCount = 1;
			handler.enhanceMenuItemsCode = new String[] { ep.code };
			handler.enhanceMenuItemsName = new String[] { ep.desc };
			second = null;
			// The second argument indexes the clip image in animi: enhance lists use 6 and
			// compound lists use 7.
			second = new SecondLine(handler.enhanceMenuItemsCount, 6);
			flag = 101;
		}

	}

	@Override
	public void doing() {
		switch (selectType) {
		case 1:
			if (handler.compound1menuEnable) {
				handler.compound1menuEnable = false;
				first = null;
				first = new FirstLine();
				flag = 101;
			}

			if (handler.compound2menuEnable) {
				handler.compound2menuEnable = false;
				second = null;
				second = new SecondLine(handler.compound2menuCount, 7);
				flag = 101;
			}

			// A check reply with checkisExist equal to 1 shows the item's full description. Any
			// other value shows an unknown-item tip.
			if (handler.checkEnable) {
				handler.checkEnable = false;
				if (handler.checkisExist == 1) {
					// 返回成功 弹出物品tip
					MessageBox.getTip().initTip(handler.checkItem.getFullDesc().toString());
				} else {
					MessageBox.getTip().initTip("物品信息未知..");
				}
				flag = 103;
			}

			if (handler.composeBookEnable) {
				handler.composeBookEnable = false;
				handler.composeAssistant = null;
				// An option above zero shows the refusal text. Otherwise the selected index and
				// item name are recorded and flag is left unchanged.
				if (handler.composeBook.option > 0) {
					MessageBox.getTip().initTip(handler.composeBook.desc);
					flag = 103;
				} else {
					secondIndex = second.getSelectedIndex();
					selectedItemName = handler.compound2menuItemName[secondIndex];
				}
			}
			break;
		case 2:
			if (handler.enhanceMenuEnable) {
				handler.enhanceMenuEnable = false;
				second = null;
				second = new SecondLine(handler.enhanceMenuItemsCount, 6);
				flag = 101;
			}

			if (handler.enhanceDetailEnable) {
				handler.enhanceDetailEnable = false;
				MessageBox.getTip().initTip(handler.enhanceDetailDesc);

				flag = 103;
			}

			if (handler.enhanceBookEnable) {
				handler.enhanceBookEnable = false;
				// Option 0 records the code and name at the current selection, and any other
				// option shows the reply text as a tip.
				if (handler.enhanceBook.option == 0) {
					selectedCode = handler.enhanceMenuItemsCode[second
							.getSelectedIndex()];
					selectedName = handler.enhanceMenuItemsName[second
							.getSelectedIndex()];
				} else {
					MessageBox.getTip().initTip(handler.enhanceBook.desc);
					flag = 103;
				}
			}
			break;
		}
	}

	/**
	 * Brings back the list state with nothing selected, so compound mode shows the category list
	 * again.
	 */
	public void resume() {
		firstIndex = -1;
		secondIndex = -1;
		selectedItemName = null;
		selectedCode = null;
		selectedName = null;
		flag = 101;
	}

	@Override
	public void draw(Graphics g) {
		switch (flag) {
		case 100:
			// While waiting, the category list stays visible behind the indicator only after a
			// category has been chosen in compound mode.
			if (firstIndex == -1 || selectType == 2)
				UIUtil.drawNetWaiting(g);
			else {
				first.draw(g);
				UIUtil.drawNetWaiting(g);
			}
			break;
		case 101:
			if (firstIndex == -1 && selectType == 1) {
				first.draw(g);
			} else {
				second.draw(g);
			}
			break;
		case 103:
			second.draw(g);
			MessageBox.getTip().draw(g);
			break;
		case 106:
			second.draw(g);
			UIUtil.drawNetWaiting(g);
			break;
		}
	}

	@Override
	public KeyResult keyPressed(int key) {
		KeyResult kr;
		// Only states 101 and 103 react to keys, and states 100 and 106 ignore input while a reply
		// is pending.
		if (flag == 101) {
			if (firstIndex == -1 && selectType == 1) {
				kr = first.keyPressed(key);
				// Any non-zero result from the category list is passed back unchanged, and only
				// button 0 selects a category.
				if(kr.button != 0){
					return kr;
				}
				firstIndex = first.getSelectedIndex();
				// 查询合成子菜单
				handler.compound2menuEnable = false;
				handler.reqCompound2Menu(handler.compound1menuID[firstIndex]);
				flag = 100;
			} else {
				kr = second.keyPressed(key);
				// Button 0 confirms: compound mode sends the category ID with the item code, and
				// enhance mode sends the item key with the enhance code. Both then wait in state
				// 106.
				if (kr.button == 0) {
					if (selectType == 1) {
						// 合成
						handler.composeBookEnable = false;
						String ic = handler.compound2menuItemCode[second
								.getSelectedIndex()];
						byte menukey = handler.compound1menuID[firstIndex];
						handler.reqComposeBook(menukey, ic);
					} else if (selectType == 2) {
						// 强化
						String sc = handler.enhanceMenuItemsCode[second.getSelectedIndex()];
						handler.enhanceBookEnable = false;
						handler.reqEnhanceBook(item.getKey(), sc);
					}
					flag = 106;
				} else if (kr.button == 1) { 
					// In compound mode, back only resets firstIndex, so the category list
					// reappears with flag still 101. In enhance mode the result goes to the
					// caller.
					if (selectType == 1) {
						firstIndex = -1;
					} else if (selectType == 2) {
						return kr;
					}
				} else if (key == 12) {
					// 查看
					if (selectType == 1) {
						// 合成
						handler.checkEnable = false;
						String ic = handler.compound2menuItemCode[second
								.getSelectedIndex()];
						handler.reqCheck(ic);
					} else if (selectType == 2) {
						// 强化
						String ic = handler.enhanceMenuItemsCode[second
								.getSelectedIndex()];
						handler.enhanceDetailEnable = false;
						handler.reqEnhanceDetail(item.getKey(), ic);
					}

					flag = 106;
				}
			}
		} else if (flag == 103) {
			kr = MessageBox.getTip().keyPressed(key);
			// Button 1 closes the tip and returns to the list.
			if (kr.button == 1) {
				flag = 101;
			}
		}
		// Every path that reaches here returns a result with button 2.
		kr = new KeyResult(2);
		return kr;
	}

	/**
	 * 合成1级菜单
	 */
	private class FirstLine extends BaseLine {
		/**
		 * The row count comes from compound1menuCount, so this list must not be built before the
		 * category reply.
		 */
		private StyleLine style = new StyleLine();

		public FirstLine() {
			style.count = handler.compound1menuCount;
			style.x = 105;
			style.y = 65;
			style.itemWidth = 110;
			style.itemHeight = Util.fontHeight + 8;
			initLine(style.count, style.x, style.y, style.itemHeight,
					style.count, true, false, false);
		}

		@Override
		public void draw(Graphics g) {
			style.draw(g);
			HighGraphics.clipScreen(g);
			for (int i = 0; i < lineCount; i++) {
				g.setColor(style.getColor(i));
				// Anchor 17 is HCENTER|TOP, which centres each name on the screen. For example,
				// with fontHeight 12 the third row (i = 2) is drawn at y 65 + 20*2 + 4 = 109.
				g.drawString(handler.compound1menuName[i], Consts.HALF_SW,
						style.y + style.itemHeight * i + 4, 17);
			}
		}

		@Override
		public KeyResult keyPressed(int key) {
			KeyResult kr = super.keyPressed(key);
			// Copies the list's selection into the style so that the highlight colour follows the
			// cursor.
			style.selectedIndex = getSelectedIndex();
			return kr;
		}
	}

	/**
	 * 2级菜单(合成子菜单或强化菜单)
	 */
	private class SecondLine extends PopupLine implements ILineDraw {

		public SecondLine(short count,int index) {
			super(count, 1, 5, 25,
					new ClipImage(SmithSelectItem.this.animi, index));
			// Registering itself as lineDraw makes PopupLine call drawLine for every row.
			lineDraw = this;
		}

		@Override
		public void drawLine(Graphics g, int index, int linex, int liney) {

			// The names array is chosen by mode and must hold at least as many entries as the
			// count given to the constructor.
			if (selectType == 1) {
				g.drawString(SmithSelectItem.this.handler.compound2menuItemName[index],
						linex, liney, 17);
			} else if (selectType == 2) {
				g.drawString(SmithSelectItem.this.handler.enhanceMenuItemsName[index],
						linex, liney, 17);
			}


		}
	}
}
