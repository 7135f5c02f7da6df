/*
 * Runs the hero's bag screen as a state machine on the inherited flag. init builds a grid over the
 * shared BagItems list and starts with the tab bar focused. keyPressed routes keys to the control
 * stack, the grid, a per-item action menu or a sub-module, and sends item requests through the
 * ItemHandler and SmithHandler. doing is polled each tick: it waits for the matching handler's
 * "Enable" flag, applies the result to BagItems, EquipItems or CharmItems, and shows a tip. paint
 * draws the layers in a fixed order so that overlays sit above the control stack. The literal
 * states are 101 (grid), 102 (tab bar), 103 (tip), 104 (confirm query), 105 (action menu) and 111
 * (quest module).
 */
package activity.user;

import activity.Activity;
import activity.pet.PetProp;
import activity.user.sys.Setting;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.grid.BagGrid;
import control.input.NumInput;
import control.menu.PopupMenu;

import data.item.BagItems;
import data.item.CharmItems;
import data.item.EquipItems;
import data.item.EquipProp;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.DisplayItem;
import module.ItemQuest;
import module.SelectItem;

import net.ConnPool;
import net.lorrarix.ChatHandler;
import net.lorrarix.ItemHandler;
import net.lorrarix.SmithHandler;

import resource.UIUtil;

/**
 * 英雄背包界面
 * 
 */
public class UserBag extends Activity implements ICheckItemValue {
	// 界面逻辑状态
	private byte FLAG_DOING_DISCARD = 2;

	private byte FLAG_DISCARD_INPUT = 4;

	private byte FLAG_DOING_CLEARUP = 6;

	private byte FLAG_DISPLAY = 7;

	private byte FLAG_DOING_DISPLAY = 8;

	private byte FLAG_DOING_IDENTIFY = 9;

	private byte FLAG_DOING_EQUIP = 10;

	private byte FLAG_DOING_CHARM = 11;

	private byte FLAG_DOING_USE = 12;

	private byte FLAG_ENCHASE_SELECT = 13;

	private byte FLAG_DOING_ENCHASE = 14;

	private byte FLAG_ENCHASE_QUERY = 15;

	/**
	 * Tab table passed to UIUtil.initTab; tab 1 is selected while this screen is open.
	 */
	public static final byte[] TABLE = new byte[] { 18, 20, 21, 19, };

	/**
	 * Menu captions indexed by menu ID: 0 discard, 1 sell, 2 identify, 3 use, 4 and 5 equip, 6
	 * open, 7 enchase, 9 use by type, 10 quest, 11 break, 12 remove. The builder in keyPressed
	 * never emits ID 8, so its caption is empty.
	 */
	private final String[] MENUS = new String[] { "丢弃", "叫卖", "鉴定", "使用", "装备",
			"装备", "打开", "镶嵌", "", "使用", "任务", "分解", "移除", };

	/**
	 * Quantity sent with the pending discard request; doing removes the same amount locally once
	 * the server confirms.
	 */
	private byte discardNum;

	private BagGrid grid;

	private ItemHandler handler;

	private ItemsArray items;

	private ItemsArray itemsEnchase;

	/**
	 * Number of valid entries in menusID; menus and menusID share this index, so the popup's
	 * selected row maps back to a menu ID.
	 */
	private int menuCount;

	private String[] menus;

	private int[] menusID;

	private DisplayItem display;

	private module.Module module;

	// 提示框对应的操作类型
	private byte queryValue;

	private SelectItem selectItem;

	/**
	 * Key of the item being viewed or identified; updateSelected uses it to find the item again
	 * after the list changes.
	 */
	private short itemKey;

	/**
	 * One branch per pending DOING state. Each branch acts only once its handler flag is set and
	 * clears that flag so the result is handled a single time. Most branches then show a tip and
	 * move to 103.
	 */
	@Override
	public void doing() {
		if (flag == FLAG_DOING_DISCARD) {
			if (ConnPool.getItemHandler().discardEnable) {
				StringBuffer sb = new StringBuffer();
				// Removes locally only after the server enables the discard, so the grid never
				// drops an item the server refused.
				BagItems.getInstance().removeByIndex(grid.getSelectedID(),
						discardNum);

				grid.resize(BagItems.getInstance().getSize());

				sb.append("物品已丢弃。");
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_CLEARUP) {
			if (ConnPool.getItemHandler().bagSyncEnable) {
				// Consumed here, before the generic bag-sync check at the end of this method, so a
				// finished clear-up rebuilds the grid rather than also updating it.
				ConnPool.getItemHandler().bagSyncEnable = false;
				Controls.getInstance().popup();

				items = BagItems.getInstance();
				// The grid is rebuilt instead of updated because clear-up may reorder every slot.
				grid = new BagGrid(items,
						true,
						BagItems.getInstance().getMaxCount(),
						(byte) 0,
						false);

				StringBuffer sb = new StringBuffer();
				sb.append("背包整理完成。");
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_DISPLAY) {
			ChatHandler handler = ConnPool.getChatHandler();
			if (handler.displayEnable) {
				handler.displayEnable = false;
				if (handler.displayTip.length() > 0) {
					MessageBox.getTip().initTip(handler.displayTip);
					handler.displayTip = null;
				}

				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_IDENTIFY) {
			ItemHandler handler = ConnPool.getItemHandler();
			if (handler.identifyEnable) {
				handler.identifyEnable = false;

				byte option = handler.identifyOption;
				StringBuffer sb = new StringBuffer();

				// Option 0 means success: the identified copy replaces the old entry by key, and
				// its full description opens as a query in state 101, as if the user had just
				// opened it. Options 1–3 map to fixed messages.
				if (option == 0) {
					BagItems.getInstance().setByKey(itemKey,
							handler.identifyItem);
					updateSelected();
					sb = handler.identifyItem.getFullDesc();
					handler.clean();
					MessageBox.getQuery().initQuery(sb.toString(),
							(byte) 1);
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 101;
				} else {
					if (option == 1) {
						sb.append("该位置的物品不存在");
					} else if (option == 2) {
						sb.append("此物品不需要鉴定");
					} else if (option == 3) {
						sb.append("需要【鉴定卷轴】。");
					}

					MessageBox.getTip().initTip(sb.toString(),
							(byte) 1);
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
			}
		} else if (flag == FLAG_DOING_EQUIP) {
			if (ConnPool.getItemHandler().equipEnable) {
				ConnPool.getItemHandler().equipEnable = false;

				byte option = ConnPool.getItemHandler().equipOption;
				StringBuffer sb = new StringBuffer();

				if (option == 0) {
					// Uses the still-selected index; the item leaves the bag and goes to the body
					// slot that the server returned in equipBody.
					ItemValue item = items.getByIndex(grid.getSelectedID());
					BagItems.getInstance().removeByKey(item.getKey());

					EquipItems.getInstance()
							.equip(ConnPool.getItemHandler().equipBody,
									(byte) 1, item);

					sb.append("已装备【").append(item.getMaxName()).append("】。");
				} else {
					sb.append(ConnPool.getItemHandler().equipError);
					ConnPool.getItemHandler().clean();
				}

				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_CHARM) {
			if (ConnPool.getItemHandler().charmEquipEnable) {
				ConnPool.getItemHandler().charmEquipEnable = false;

				byte option = ConnPool.getItemHandler().charmEquipOption;
				StringBuffer sb = new StringBuffer();

				if (option == 0) {
					ItemValue item = items.getByIndex(grid.getSelectedID());
					BagItems.getInstance().removeByKey(item.getKey());
					// The charm store uses a key the server assigns, so the item is rekeyed before
					// it moves over.
					item.setKey(ConnPool.getItemHandler().charmEquipNewKey);
					CharmItems.getInstance().put(item);

					sb.append("【").append(item.getMaxName()).append("】已装备。");
				} else if (option == 3) {
					sb.append("你没有到达这件物品所需等级。");
				} else if (option == 4) {
					sb.append("护符栏已满。");
				} else if (option == 5) {
					sb.append("无法装备未鉴定的物品。");
				} else if (option == 6) {
					sb.append("这件物品只能装备一件。");
				} else {
					sb.append("option = " + option);
				}

				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_USE) {
			// States 6, 9, 11 and 12 all wait here, so four separate handler flags are checked.
			// Whichever reply arrives puts up its own tip and moves to 103.
			if (ConnPool.getItemHandler().useBoxEnable) {
				ConnPool.getItemHandler().useBoxEnable = false;

				MessageBox.getTip().initTip(
						ConnPool.getItemHandler().useBoxMsg);
				ConnPool.getItemHandler().clean();
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}

			if (ConnPool.getItemHandler().serverUseEnable) {
				ConnPool.getItemHandler().serverUseEnable = false;

				// Re-reads the shared bag list after a server-side use, since the item may be gone
				// or changed.
				items = BagItems.getInstance();

				MessageBox.getTip().initTip(
						ConnPool.getItemHandler().serverUseDesc);
				ConnPool.getItemHandler().clean();
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}

			if (ConnPool.getSmithHandler().breakEnable) {
				ConnPool.getSmithHandler().breakEnable = false;

				MessageBox.getTip().initTip(
						ConnPool.getSmithHandler().breakDesc);
				ConnPool.getSmithHandler().clean();
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}

			if (ConnPool.getSmithHandler().cleanEnchaseEnable) {
				ConnPool.getSmithHandler().cleanEnchaseEnable = false;

				MessageBox.getTip().initTip(
						ConnPool.getSmithHandler().cleanEnchaseDesc);
				ConnPool.getSmithHandler().clean();
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_ENCHASE) {
			SmithHandler h = ConnPool.getSmithHandler();
			if (h.enchaseEnable) {
				h.enchaseEnable = false;

				if (h.enchaseOption == 0) {
					// Only a successful enchase writes the returned item back by key; on failure
					// the tip alone reports the reason.
					items.setByKey(h.enchaseItem.getKey(), h.enchaseItem);
				}

				MessageBox.getTip().initTip(h.enchaseDesc);
				h.clean();
				Controls.getInstance().put(MessageBox.getTip());
				flag = 103;
			}
		} else if (flag == 101 || flag == 105
				|| flag == 111) {
			// In the browsing, menu and quest states, the grid is resized every tick so its slot
			// count follows any change to the bag.
			grid.resize(items.getSize());
		}

		if (flag == 101) {
			if (Controls.getInstance().getFocusType() == 1) {
				updateSelected();
			}
		} else if (flag == 105 || flag == 104) {
			updateSelected();
		}
		if (flag == 111) {
			module.doing();
		}

		// Runs in every state. Option 1 refreshes the grid contents in place from the shared bag,
		// without rebuilding it.
		if (handler.bagSyncEnable) {
			handler.bagSyncEnable = false;
			if (handler.bagSyncOption == 1) {
				grid.update(BagItems.getInstance(),
						BagItems.getInstance().getMaxCount());
			}
		}
	}

	// 更新所选的物品
	private void updateSelected() {
		// Walks the selection down one slot at a time until the item under it has itemKey,
		// stopping at 0. Example: the item moved from slot 5 to 3 and the selection is 5; it steps
		// 5 → 4 → 3. If the key is gone, the selection ends at 0.
		while (grid.getSelectedID() > 0) {
			int sid = grid.getSelectedID();
			if (items.getByIndex(sid).getKey() == itemKey) {
				break;
			} else {
				grid.setSelectedID(sid - 1);
			}
		}
	}

	@Override
	public void init() {
		// Pauses the game and empties the control stack so this screen owns input. The grid starts
		// unfocused because the tab bar has focus in state 102.
		PetProp.isCheckPetProp = false;
		handler = ConnPool.getItemHandler();
		GameController.getInstance().setPause(true);
		Controls.getInstance().clean();

		UIUtil.initTab(TABLE);
		UIUtil.setSelectedTab(1);

		items = BagItems.getInstance();
		grid = new BagGrid(
				items,
				true,
				BagItems.getInstance().getMaxCount(),
				(byte) 0,
				false);
		grid.setFocus(false);

		// Clears any stale sync flag so the generic check in doing does not apply an old reply to
		// the new grid.
		handler.bagSyncEnable = false;
		UIUtil.initPressScroll("按"
				+ Consts.COLOR_STRING_LEFTSOFT
				+ "或"
				+ Consts.COLOR_STRING_MIDDLESOFT
				+ "开始选择，按"
				+ Consts.COLOR_STRING_STAR
				+ "整理背包");

		flag = 102;
	}

	@Override
	public void keyPressed(int key) {
		// While the quest module runs it gets every key; confirm or cancel returns to the grid
		// with focus.
		if (flag == 111) {
			KeyResult kr = module.keyPressed(key);
			if (kr.button == 0 || kr.button == 1) {
				changeFlag((byte) 101);
			}
		} else {
			// The key goes to the control stack first; each state below then reads kr, or replaces
			// it with the result from its own widget.
			KeyResult kr = Controls.getInstance().keyPressed(key);

			if (flag == 102) {
				if (Setting.getShortcut(key) == 1) {
					destroy();
				} else {
					kr = UIUtil.tabKeyPressed(key);
					if (kr.button == 1) {
						Controls.getInstance().clean();
						destroy();
					} else if (kr.button == 0) {
						// Tab values 101 and 97 keep this screen and move focus into the grid; 98
						// and 99 replace the screen with the property and equipment screens.
						if (kr.value != 101 && kr.value != 97) {
							if (kr.value == 98) {
								Controls.getInstance().clean();
								switchTo(new UserProp());
							} else if (kr.value == 99) {
								Controls.getInstance().clean();
								switchTo(new UserEquip());
							}
						} else {
							grid.setFocus(true);
							flag = 101;
						}
					} else if (key == 11) {
						doClearup();
					}
				}
			} else if (flag == 101) {
				// Focus type 1 means a control, here the item description query, is on top of the
				// stack. Confirm there opens the action menu; cancel closes it.
				if (Controls.getInstance().getFocusType() == 1) {
					if (kr.button == 0) {
						if (BagItems.getInstance().getSize() > 0) {
							grid.setFocus(false);

							menuCount = 0;

							ItemValue iv = BagItems.getInstance().getByIndex(
									grid.getSelectedID());

							// Ten slots cover the builder: at most one entry from each of its
							// eight checks is added.
							menusID = new int[10];

							if (iv.itemBase.getIdentified() == 0) {
								menusID[menuCount++] = 2;
							}

							// These checks are exclusive, so each item gets one primary action:
							// use, open (ptype 900), charm equip (ptype 400), normal equip, or use
							// by type.
							if (iv.itemBase.getUse() == 1) {
								menusID[menuCount++] = 3;
							} else if (iv.getPtype() == 900) {
								menusID[menuCount++] = 6;
							} else if (iv.itemBase.canEquip()) {
								if (iv.getPtype() == 400) {
									menusID[menuCount++] = 5; // 护石装备
								} else {
									menusID[menuCount++] = 4; // 装备
								}
							} else if (iv.itemBase.getUse() == 2
									|| iv.itemBase.getUse() == 3) {
								menusID[menuCount++] = 9; // 指定PType使用
							}

							if (iv.itemBase.getCurrentHole() < iv.itemBase
									.getMaxHole()) {
								menusID[menuCount++] = 7; // 镶嵌
							}

							if (iv.itemBase.getQuestID() == 1) {
								menusID[menuCount++] = 10; // 标记为任务物品item
							}

							menusID[menuCount++] = 1; // 叫卖

							// 装备才可分解
							if (canBreak(iv)) {
								menusID[menuCount++] = 11;
							}

							EquipProp ep = iv.itemBase.getEquipProp();
							if (ep != null && ep.getEnchaseNum() > 0) {
								menusID[menuCount++] = 12;
							}

							if (iv.itemBase.isDiscard()) {
								menusID[menuCount++] = 0; // 丢弃
							}

							menus = new String[menuCount];
							for (int i = 0; i < menuCount; i++) {
								menus[i] = MENUS[menusID[i]];
							}

							PopupMenu.getInstance1().init(menus);
							Controls.getInstance()
									.put(PopupMenu.getInstance1());
							// Returns at once so this key press is not handled again under the new
							// state.
							flag = 105;
							return;
						}
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
						grid.setFocus(true);
					}
				} else {
					// With no box on top, the grid handles the key; confirm records itemKey and
					// shows the item's full description.
					kr = grid.keyPressed(key);
					if (kr.button == 0) {
						grid.setFocus(false);
						ItemValue iv = items.getByIndex(grid.getSelectedID());
						itemKey = iv.getKey();
						StringBuffer sb = iv.getFullDesc();
						MessageBox.getQuery().initQuery(sb.toString(),
								(byte) 1);
						Controls.getInstance().put(MessageBox.getQuery());
					} else if (kr.button == 1) {
						flag = 102;
					} else if (key == 11) {
						doClearup();
					}
				}
			} else if (flag == 105) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					changeFlag((byte) 101);
					grid.setFocus(false);
				} else if (kr.button == 0) {
					// Called with 2 here, unlike the single popup on cancel. Both the description
					// query and the menu are on the stack at this point.
					Controls.getInstance().popup(2);

					// 操作的ItemValue
					ItemValue iv = BagItems.getInstance().getByIndex(
							grid.getSelectedID());

					// kr.value is the popup row; menusID turns it back into the fixed menu ID.
					int mid = menusID[kr.value];
					if (mid == 0) { // 丢弃
						StringBuffer sb = new StringBuffer();
						sb.append("确定要丢弃【").append(iv.getMaxName())
								.append("】?");
						MessageBox.getQuery().initQuery(sb.toString());

						Controls.getInstance().put(MessageBox.getQuery());
						queryValue = 0;
						flag = 104;
					} else if (mid == 1) { // 叫卖
						display = new DisplayItem();
						display.setOption((byte) 0);
						display.init(iv);

						flag = FLAG_DISPLAY;
					} else if (mid == 2) { // 鉴定
						itemKey = iv.getKey();
						ConnPool.getItemHandler().identifyEnable = false;
						ConnPool.getItemHandler().reqIdentify(iv.getKey());
						flag = FLAG_DOING_IDENTIFY;
					} else if (mid == 3) { // 使用
						// Only ptype 10 is used on the client, directly by the hero; other ptypes
						// leave the state unchanged.
						if (iv.itemBase.getPtype() == 10) {
							RoleContainer.getIns().getHero().use(iv);
							StringBuffer sb = new StringBuffer();
							sb.append("已使用【").append(iv.getName())
									.append("】。");
							MessageBox.getTip().initTip(sb.toString());

							Controls.getInstance().put(MessageBox.getTip());
							flag = 103;
						}
					} else if (mid == 4) { // 穿装备
						ConnPool.getItemHandler().equipEnable = false;
						byte itemloc = iv.getBodyLoc();
						ConnPool.getItemHandler().reqEquip((byte) 1,
								iv.getKey(), itemloc);
						flag = FLAG_DOING_EQUIP;
					} else if (mid == 5) { // 护石装备
						ConnPool.getItemHandler().charmEquipEnable = false;
						ConnPool.getItemHandler().reqCharmEquip(iv.getKey());
						flag = FLAG_DOING_CHARM;
					} else if (mid == 6) { // 打开
						ConnPool.getItemHandler().useBoxEnable = false;
						ConnPool.getItemHandler().reqUseBox(iv.getKey());
						flag = FLAG_DOING_USE;
					} else if (mid == 7) { // 镶嵌
						// The filter calls back into checkItemValue, so only ptypes 500, 600 and
						// 700 are offered as enchase material.
						itemsEnchase = items.filter(this);
						selectItem = new SelectItem(itemsEnchase, false);
						flag = FLAG_ENCHASE_SELECT;
					} else if (mid == 8) {
					} else if (mid == 9) { // 指定PType使用
						StringBuffer sb = new StringBuffer();
						sb.append("确定使用").append(iv.getName()).append("？");
						MessageBox.getQuery().initQuery(sb.toString());

						Controls.getInstance().put(MessageBox.getQuery());
						queryValue = 2;
						flag = 104;
					} else if (mid == 10) {
						module = new ItemQuest(iv.getKey());
						flag = 111;
					} else if (mid == 11) { // 分解
						MessageBox.getQuery().initQuery("确认将这件物品进行分解?");
						Controls.getInstance().put(MessageBox.getQuery());
						queryValue = 3;
						flag = 104;
					} else if (mid == 12) { // 移除
						MessageBox.getQuery().initQuery(
								"移除会将镶嵌孔内的所有物品摧毁，确认要这么做吗？");
						Controls.getInstance().put(MessageBox.getQuery());
						queryValue = 4;
						flag = 104;
					}
				}
			} else if (flag == 103) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					grid.setFocus(true);
					flag = 101;
				}
			} else if (flag == 104) {
				if (kr.button == 0) {
					Controls.getInstance().popup();

					ItemValue iv = BagItems.getInstance().getByIndex(
							grid.getSelectedID());

					if (queryValue == 0) {
						// Items that cannot fold are discarded whole. Stackable ones first ask for
						// a quantity through NumInput, whose reply is handled in the discard-input
						// state.
						if (!iv.canFold()) {
							discardNum = iv.getCount();
							ConnPool.getItemHandler().reqDiscard(iv.getKey(),
									discardNum);
							// Each request's Enable flag is cleared around the send, so doing
							// waits for this reply and not an earlier one.
							ConnPool.getItemHandler().discardEnable = false;
							flag = FLAG_DOING_DISCARD;
						} else {
							NumInput.getInstance().init(iv.getCount(),
									iv.getCount());
							Controls.getInstance().put(NumInput.getInstance());
							flag = FLAG_DISCARD_INPUT;
						}
					} else if (queryValue == 1) {

					} else if (queryValue == 2) { // 物品使用
						ConnPool.getItemHandler().serverUseEnable = false;
						ConnPool.getItemHandler().reqServerUse(iv.getKey());
						flag = FLAG_DOING_USE;
					} else if (queryValue == 3) { // 分解
						ConnPool.getSmithHandler().breakEnable = false;
						ConnPool.getSmithHandler().reqBreak(iv.getKey());
						flag = FLAG_DOING_USE;
					} else if (queryValue == 4) { // 移除
						ConnPool.getSmithHandler().cleanEnchaseEnable = false;
						ConnPool.getSmithHandler().reqCleanEnchase(iv.getKey());
						flag = FLAG_DOING_USE;
					}

				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					changeFlag((byte) 101);
				}
			} else if (flag == FLAG_DISCARD_INPUT) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					grid.setFocus(true);
					flag = 101;
				} else if (kr.button == 0) {
					Controls.getInstance().popup();

					ItemValue iv = BagItems.getInstance().getByIndex(
							grid.getSelectedID());
					// The chosen quantity from NumInput becomes the amount sent and later removed
					// locally.
					discardNum = (byte) kr.value;
					ConnPool.getItemHandler().reqDiscard(iv.getKey(),
							discardNum);
					ConnPool.getItemHandler().discardEnable = false;
					flag = FLAG_DOING_DISCARD;
				}
			} else if (flag == FLAG_DISPLAY) {
				KeyResult tempkr = display.keyPressed(key);
				if (tempkr.button == 0) {
					flag = FLAG_DOING_DISPLAY;
				} else if (tempkr.button == 1) {
					grid.setFocus(true);
					flag = 101;
				}
			} else if (flag == FLAG_ENCHASE_SELECT) {
				// The select list and the query it opens are driven directly, not through the
				// control stack; paint draws them explicitly for the same reason.
				kr = selectItem.keyPressed(key);
				if (kr.button == 0) {
					ItemValue item = items.getByIndex(grid.getSelectedID());
					ItemValue si = selectItem.getSelected();

					StringBuffer sb = new StringBuffer();
					sb.append("是否确定在");
					sb.append(item.getColorMaxName());
					sb.append("上镶嵌【").append(si.getMaxName()).append("】?");
					MessageBox.getQuery().initQuery(sb.toString());
					flag = FLAG_ENCHASE_QUERY;
				} else if (kr.button == 1) {
					changeFlag((byte) 101);
				}
			} else if (flag == FLAG_ENCHASE_QUERY) {
				kr = MessageBox.getQuery().keyPressed(key);
				if (kr.button == 0) {
					ItemValue item = items.getByIndex(grid.getSelectedID());
					ItemValue si = selectItem.getSelected();

					ConnPool.getSmithHandler().enchaseEnable = false;
					ConnPool.getSmithHandler().reqEnchase(item.getKey(),
							si.getKey());
					flag = FLAG_DOING_ENCHASE;
				} else if (kr.button == 1) {
					// Declining the enchase confirm returns to the material list rather than the
					// grid.
					flag = FLAG_ENCHASE_SELECT;
				}
			}
		}
	}

	private void doClearup() {
		// Shows a Waiting control and asks for a full bag sync; doing rebuilds the grid when the
		// reply arrives.
		Controls.getInstance().put(new Waiting());
		ConnPool.getItemHandler().bagSyncEnable = false;
		ConnPool.getItemHandler().reqBagSync((byte) 0);
		flag = FLAG_DOING_CLEARUP;
	}

	// 改变逻辑状态
	private void changeFlag(byte flag) {
		this.flag = flag;
		if (flag == 101) {
			grid.setFocus(true);
		}
	}

	@Override
	public void paint(Graphics g) {
		// Layer order matters: tabs and help text first, then the grid or the select list, the
		// network spinner for pending requests, the control stack, and finally the overlays that
		// live outside the stack.
		UIUtil.drawTabs(g, flag == 102);
		UIUtil.drawPressScroll(g);
		if (flag == FLAG_ENCHASE_SELECT) {
			selectItem.draw(g);
		} else {
			paintMain(g);
		}

		if (flag == FLAG_DOING_DISCARD || flag == FLAG_DOING_EQUIP
				|| flag == FLAG_DOING_CHARM || flag == FLAG_DOING_USE
				|| flag == FLAG_DOING_ENCHASE || flag == FLAG_DOING_IDENTIFY) {
			UIUtil.drawNetWaiting(g);
		}
		Controls.getInstance().draw(g);

		if (flag == FLAG_DISPLAY) {
			display.draw(g);
		} else if (flag == FLAG_DOING_DISPLAY) {
			display.draw(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == FLAG_ENCHASE_QUERY) {
			MessageBox.getQuery().draw(g);
		} else if (flag == 111) {
			module.draw(g);
		}
	}

	private void paintMain(Graphics g) {
		grid.draw(g);
	}

	@Override
	public boolean checkItemValue(ItemValue iv) {
		boolean z;
		switch (iv.getPtype()) {
			case 500:
			case 600:
			case 700:
				z = true;
				break;
			default:
				z = false;
				break;
		}

		return z;
	}

	/**
	 * Break is offered only for equipment ptypes 100–500, and never for color 0 or 5. Example: a
	 * color 2 item of ptype 300 passes both checks; a color 5 item of ptype 300 is refused by the
	 * color check.
	 */
	private boolean canBreak(ItemValue iv) {
		// 普通的装备
		byte color = iv.itemBase.getColor();
		if (color == 0 || color == 5) {
			return false;
		}

		int pt = iv.getPtype();
		switch (pt) {
			case 100:
			case 200:
			case 300:
			case 400:
			case 500:
				return true;
			default:
				return false;
		}
	}
}
