/*
 * Runs an NPC shop screen in one of three modes chosen by bigflag: buying from the NPC's sales
 * list, selling items from the bag, and gambling on unidentified items. A single flag field acts
 * as a state machine. init sends the first request and sets 100, doing() polls the NpcHandler
 * reply flags each tick, and keyPressed moves between the tab bar (102), the item grid (101), a
 * confirm query (104), a pending request (106), a result tip (103) and a fatal tip (113). paint
 * draws the layers for the current state. Buy and sell switch into each other from the tab bar by
 * changing bigflag and calling init again.
 */
package activity.npc;

import activity.Activity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.PressScroll;
import control.Waiting;
import control.grid.BagGrid;
import control.grid.ItemsGrid;
import control.input.NumInput;
import control.line.ILineDraw;

import data.item.BagItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.NpcHandler;

import resource.UIUtil;

import tool.MultiText;

public class BuySell extends Activity implements ILineDraw, ICheckItemValue {
	public static final byte BIGFLAG_BUY = 0;
	public static final byte BIGFLAG_SELL = 1;
	public static final byte BIGFLAG_GAMBLE = 2;
	/**
	 * TABLE holds the two tab entries shared by buy and sell, which can switch between each other;
	 * TAB holds a single entry and is used by gamble, which has no other tab.
	 */
	public static final byte[] TABLE = new byte[] { '1', '2' };
	public static final byte[] TAB = new byte[] { '1' };
	private ItemsGrid grid;
	/**
	 * gridnull and itemsnull form an empty 40-slot grid that buy mode draws while flag is 100,
	 * before the sales list has arrived.
	 */
	private ItemsGrid gridnull;
	private BagGrid gridsell;
	private PressScroll scroll;
	private MessageBox mb;
	private ItemsArray items;
	private ItemsArray itemsnull;
	/**
	 * sellCount, sellKeys and sellNums describe the last sell request as parallel arrays. They are
	 * kept until the reply, so that each successful entry can then be removed from both lists.
	 */
	private short sellCount;
	private short[] sellKeys;
	private byte[] sellNums;
	/**
	 * Cached at construction; resume, the gamble paths, getDes and drawLine read prices and
	 * options from it.
	 */
	private NpcHandler handler = ConnPool.getNpcHandler();
	/**
	 * Count for the pending buy, sell or gamble purchase, set from the number input or forced to
	 * 1.
	 */
	private byte num = 1;

	/**
	 * init must run before doing, keyPressed or paint, because it creates the grids and arrays
	 * that they read.
	 */
	public BuySell(byte bigflag) {
		this.bigflag = bigflag;
	}

	/**
	 * Used as the filter in init via BagItems.filter(this); returning true keeps every bag item as
	 * sellable.
	 */
	public boolean checkItemValue(ItemValue iv) {
		return true;
	}

	/**
	 * With innum 0, a stackable item first opens a number input preset to its current count and
	 * returns; keyPressed calls back with the chosen count. Otherwise the confirm query opens and
	 * flag becomes 104, and a non-stackable item always sells 1.
	 */
	private void doSell(byte innum) {
		ItemValue item = this.items.getByIndex(this.gridsell.getSelectedID());
		if (item.canFold()) {
			if (innum == 0) {
				NumInput.getInstance().init(item.getCount(), item.getCount());
				Controls.getInstance().put(NumInput.getInstance());
				return;
			}
		} else {
			this.num = 1;
		}
		MessageBox.getQuery().initQuery("确定要卖出吗？");
		Controls.getInstance().put(MessageBox.getQuery());
		this.flag = 104;
	}

	/**
	 * Each branch waits for its handler flag and clears it, so each server reply is handled
	 * exactly once.
	 */
	public void doing() {
		if (this.bigflag == BIGFLAG_BUY) {
			if (flag == 100) {
				if (ConnPool.getNpcHandler().salesListEnable) {
					resume();
				}
			} else if (this.flag == 106) {
				NpcHandler handler = ConnPool.getNpcHandler();
				if (handler.buyEnable) {
					handler.buyEnable = false;
					byte option = handler.buyOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						sb.append("购买成功。");
					} else if (option == 4) {
						sb.append("你没有这么多钱。");
					} else if (option == 5) {
						sb.append("你的背包已满，请腾出足够空间。");
					} else {
						// Buy result codes other than 0, 4 and 5 are shown raw.
						sb.append("option = " + option);
					}
					// This private MessageBox is not pushed onto Controls; paint draws it and
					// keyPressed feeds it keys while flag is 103.
					this.mb = new MessageBox();
					this.mb.initTip(sb.toString());
					this.flag = 103;
				}
			}
		} else if (this.bigflag == BIGFLAG_SELL) {
			if (this.flag == 106) {
				NpcHandler handler = ConnPool.getNpcHandler();
				if (handler.sellEnable) {
					// Pops the Waiting control pushed when the sell request was sent.
					Controls.getInstance().popup();
					handler.sellEnable = false;
					byte option = handler.sellOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						// For several items, the success text appears if any result is 0, with the
						// note appended if any result is 2. For example, {2,0,2} gives success
						// plus the note, while {2,2} finds no 0 and falls through to the text at
						// the empty-buffer check.
						if (this.sellCount > 1) {
							int i;
							for (i = 0; i < handler.sellResult.length; i++) {
								if (handler.sellResult[i] == 0) {
									sb.append("物品出售成功。");
									for (int j = 0; j < handler.sellResult.length; j++) {
										if (handler.sellResult[j] == 2) {
											sb.append("（注：不值钱物品无法卖出。）");
											break;
										}
									}
									break;
								}
							}

							if (sb.length() == 0) {
								sb.append("不值钱物品无法卖出。");
							}
						} else if (handler.sellResult[0] == 0) {
							sb.append("物品出售成功。");
						} else if (handler.sellResult[0] == 1) {
							sb.append("该位置没有物品。");
						} else if (handler.sellResult[0] == 2) {
							sb.append("该物品不值钱。");
						} else if (handler.sellResult[0] == 3) {
							sb.append("该物品不能出售。");
						}
						int i;
						// A non-null sellKeys marks a request sent from this screen. Entries are
						// paired by position, handler.itemIndex[i] with sellNums[i], and each
						// success is removed from both the filtered list and the shared BagItems
						// so that the two stay in step.
						if (this.sellKeys != null) {
							for (i = 0; i < handler.sellCount; i++) {
								if (handler.sellResult[i] == 0) {
									this.items.removeByKey(
											handler.itemIndex[i],
											this.sellNums[i]);
									BagItems.getInstance().removeByKey(
											handler.itemIndex[i],
											this.sellNums[i]);
									this.gridsell.resize(this.items.getSize());
								}
							}
							this.sellKeys = null;
							this.sellNums = null;
							this.sellCount = 0;
						}
						// Clears every multi-select mark so the next quick sell starts with
						// nothing marked, then resizes the grid to the shrunken list.
						for (i = 0; i < this.gridsell.getMultiSelected().length; i++) {
							this.gridsell.getMultiSelected()[i] = 0;
						}
						this.gridsell.resize(this.items.getSize());
					} else if (option == 1) {
						sb.append("该位置没有NPC");
					} else if (option == 2) {
						sb.append("该NPC不是商人");
					}
					MessageBox.getTip().initTip(sb.toString());
					Controls.getInstance().put(MessageBox.getTip());
					// The tip is pushed onto Controls; the flag-103 handler in keyPressed pops it.
					this.flag = 103;
				}
			}
		} else if (this.bigflag == BIGFLAG_GAMBLE) {
			if (this.flag == 100) {
				if (this.handler.gambleEnable) {
					this.handler.gambleEnable = false;
					resume();
				}
			} else if (this.flag == 106) {
				// Both flags are checked in the same tick. If a purchase result sets flag 103, a
				// following resume only resets the tab; a list refresh that arrives alone while
				// flag is still 106 rebuilds the grid.
				if (this.handler.gambleBuyEnable) {
					this.handler.gambleBuyEnable = false;
					this.mb = new MessageBox();
					this.mb.initTip(this.handler.gambleResult);
					this.flag = 103;
				}
				if (this.handler.gambleEnable) {
					this.handler.gambleEnable = false;

					resume();
				}
			}
		}
	}

	public void init() {
		if (this.bigflag == BIGFLAG_BUY) {
			// Removes the previous controls, for example the sell grid after switching tabs.
			Controls.getInstance().clean();
			UIUtil.initTab(TABLE);
			this.grid = null;
			this.itemsnull = new ItemsArray((short) 40);
			this.gridnull = new ItemsGrid(this.itemsnull, true, 4, 10, 40);
			// Cleared before the request so that a stale true is not taken for the new list.
			ConnPool.getNpcHandler().salesListEnable = false;

			ConnPool.getNpcHandler().reqSalesList(this.npc.getX(),
					this.npc.getY());
			this.flag = 100;
		} else if (this.bigflag == BIGFLAG_SELL) {
			UIUtil.initTab(TABLE);
			UIUtil.setSelectedTab(1);
			this.items = BagItems.getInstance().filter(this);
			// The grid is sized to the bag's maximum count, not to the number of filtered items.
			this.gridsell = new BagGrid(this.items, true, BagItems.getInstance()
					.getMaxCount(), (byte) 0, true);
			this.gridsell.setLineDraw(this);
			this.gridsell.setFocus(false);
			Controls.getInstance().put(this.gridsell);
			StringBuffer sb = new StringBuffer();
			sb.append("按").append(Consts.COLOR_STRING_NUM1);
			sb.append("快速卖出,");
			sb.append("按").append(Consts.COLOR_STRING_NUM3).append("选中");
			UIUtil.initPressScroll(sb.toString());
			this.flag = 102;
		} else if (this.bigflag == BIGFLAG_GAMBLE) {
			Controls.getInstance().clean();
			this.grid = null;
			// Cleared before the request, for the same reason as salesListEnable.
			this.handler.gambleEnable = false;

			this.handler.reqGamble(this.npc.getX(), this.npc.getY());
			this.flag = 100;
		}
	}

	/**
	 * Runs from doing once a list reply arrives. While the grid (101) or a tip (103) is active, it
	 * only resets the tabs, so an open view is not rebuilt.
	 */
	public void resume() {
		if ((this.bigflag == BIGFLAG_BUY) || (this.bigflag == BIGFLAG_SELL)) {
			if ((this.flag != 101) && (this.flag != 103)) {
				if (this.handler.salesListOption == 0) {
					UIUtil.initTab(TABLE);
					this.scroll = new PressScroll(25);
					// agio is in tenths: 85 shows "8.5折" through float division, while 80 passes
					// the modulo test as zero and shows "8折" through integer division, avoiding
					// "8.0". A value of 100 or more shows no discount.
					if (this.handler.agio < 100) {
						if (this.handler.agio % 10 > 0) {
							this.scroll.init(MultiText.getColorString(65280, "当前折扣："
									+ this.handler.agio / 10.0F + "折"));
						} else {
							this.scroll.init(MultiText.getColorString(65280, "当前折扣："
									+ this.handler.agio / 10 + "折"));
						}
					} else {
						this.scroll.init(MultiText.getColorString(65280, "当前折扣：无"));
					}

					this.items = ConnPool.getNpcHandler().salesListItems;
					// An existing grid is reused; switching tabs sets grid to null first so that a
					// fresh one is built.
					if (this.grid == null) {
						this.grid = new ItemsGrid(this.items, true);
					}
					this.grid.setLineDraw(this);
					this.grid.setFocus(false);
					Controls.getInstance().put(this.grid);
					this.flag = 102;

				} else if (this.handler.salesListOption == 1) {
					// Options 1 and 2 move to flag 113, where paint shows only the tip and either
					// button ends the activity.
					MessageBox.getTip().initTip("该位置没有NPC");
					this.flag = 113;
				} else if (this.handler.salesListOption == 2) {
					MessageBox.getTip().initTip("该NPC不是商人");
					this.flag = 113;
				}
			} else {
				UIUtil.initTab(TABLE);
			}
		} else if (this.bigflag == BIGFLAG_GAMBLE) {
			if ((this.flag != 101) && (this.flag != 103)) {
				if (this.handler.gambleOption == 0) {
					UIUtil.initTab(TAB);
					this.items = this.handler.gambleItems;
					// Every slot up to the maximum count has its item color reset to 0 before the
					// grid is built.
					for (int i = 0; i < this.items.getMaxCount(); i++) {
						this.items.getByIndex(i).itemBase.setColor((byte) 0);
					}
					this.grid = new ItemsGrid(this.items, true);
					this.grid.setLineDraw(this);

					this.grid.setFocus(false);
					// Pops the top control before pushing the new grid, so a refreshed list takes
					// its place instead of stacking on top.
					Controls.getInstance().popup();
					Controls.getInstance().put(this.grid);
					this.flag = 102;
				} else if (this.handler.gambleOption > 0) {
					MessageBox.getTip().initTip(this.handler.gambleTip);
					this.flag = 113;
				}
			} else {
				UIUtil.initTab(TAB);
			}
		}
	}

	/**
	 * Same flow as doSell, except that the number input is bounded by the item type's stack
	 * maximum rather than a current count.
	 */
	private void doBuy(byte innum) {
		ItemValue item = this.items.getByIndex(this.grid.getSelectedID());
		if (item.canFold()) {
			if (innum == 0) {
				NumInput.getInstance().init(item.itemBase.getMaxCount(),
						item.itemBase.getMaxCount());
				Controls.getInstance().put(NumInput.getInstance());
				return;
			}
		} else {
			this.num = 1;
		}
		MessageBox.getQuery().initQuery("确定要购买吗？");
		Controls.getInstance().put(MessageBox.getQuery());
		this.flag = 104;
	}

	public void keyPressed(int key) {
		if (this.bigflag == BIGFLAG_SELL) {
			// In sell mode every key goes to Controls first, whatever the state.
			KeyResult kr = Controls.getInstance().keyPressed(key);
			if (this.flag == 101) {
				// When the top control reports type 5, a confirm takes its value as num and
				// re-enters doSell; a cancel returns to the grid.
				if (Controls.getInstance().getFocusType() == 5) {
					if (kr.button == 0) {
						Controls.getInstance().popup();
						this.num = ((byte) kr.value);
						doSell((byte) kr.value);
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
						this.flag = 101;
					}
				} else if (Controls.getInstance().getFocusType() == 1) {
					if (kr.button == 0) {
						Controls.getInstance().popup();
						doSell((byte) 0);
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
					}
				} else if (kr.button == 0) {
					ItemValue item = this.items.getByIndex(this.gridsell
							.getSelectedID());
					MessageBox.getQuery().initQuery(
							item.getFullDesc().toString(), (byte) 1);
					Controls.getInstance().put(MessageBox.getQuery());
				} else if (kr.button == 1) {
					this.gridsell.setFocus(false);
					this.flag = 102;
				} else if ((key == 6) && (!this.gridsell.getsubTab())) {
					this.sellCount = 0;
					int i;
					for (i = 0; i < this.gridsell.getMultiSelected().length; i++) {
						if (this.gridsell.getMultiSelected()[i] == 1) {
							this.sellCount++;
						}
					}
					if (this.sellCount == 0) {
						ItemValue item = this.items.getByIndex(this.gridsell
								.getSelectedID());
						// This Waiting control is popped by doing when sellEnable comes back.
						Controls.getInstance().put(new Waiting());
						ConnPool.getNpcHandler().sellEnable = false;

						NpcShow ns = this.npc;
						this.sellKeys = new short[] { item.getKey() };
						this.sellNums = new byte[] { item.getCount() };

						ConnPool.getNpcHandler().reqSell(ns.getX(), ns.getY(),
								(short) 1, this.sellKeys, this.sellNums);
						this.flag = 106;
						return;
					}
					this.sellKeys = new short[this.sellCount];
					this.sellNums = new byte[this.sellCount];
					for (i = 0; i < this.gridsell.getMultiSelected().length; i++) {
						if (this.gridsell.getMultiSelected()[i] == 1) {
							// Each marked slot fills the first position whose count is still 0.
							// With marks at slots 2 and 5, slot 2 fills position 0 and slot 5
							// fills position 1.
							for (int j = 0; j < this.sellKeys.length; j++) {
								if (this.sellNums[j] == 0) {
									this.sellKeys[j] = this.items.getByIndex(i)
											.getKey();
									this.sellNums[j] = this.items.getByIndex(i)
											.getCount();
									break;
								}
							}
						}
					}
					Controls.getInstance().put(new Waiting());
					ConnPool.getNpcHandler().sellEnable = false;

					NpcShow ns = this.npc;

					ConnPool.getNpcHandler().reqSell(ns.getX(), ns.getY(),
							this.sellCount, this.sellKeys, this.sellNums);
					this.flag = 106;
					return;
				}
			} else if (this.flag == 104) {
				// Confirming the query sells num of the selected item as a one-entry request.
				if (kr.button == 0) {
					Controls.getInstance().popup();
					Controls.getInstance().put(new Waiting());
					ConnPool.getNpcHandler().sellEnable = false;

					NpcShow ns = this.npc;
					ItemValue item = this.items.getByIndex(this.gridsell
							.getSelectedID());
					this.sellKeys = new short[] { item.getKey() };
					this.sellNums = new byte[] { this.num };

					ConnPool.getNpcHandler().reqSell(ns.getX(), ns.getY(),
							(short) 1, this.sellKeys, this.sellNums);
					this.flag = 106;
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					this.flag = 101;
				}
			} else if (this.flag == 103) {
				// Any key other than -1 closes the tip. An emptied list returns focus to the tabs.
				if (key != -1) {
					Controls.getInstance().popup();
					// An emptied list hands focus back to the tabs.
					if (this.items.getSize() > 0) {
						this.flag = 101;
					} else {
						this.gridsell.setFocus(false);
						this.flag = 102;
					}
				}
			} else if (this.flag == 102) {
				// On the tab bar, button 0 with value 97 or 101 enters the grid if it has items.
				// Any other button-0 value switches to buy mode by rebuilding through init, and
				// button 1 closes the activity.
				kr = UIUtil.tabKeyPressed(key);
				switch (kr.button) {
				case 0:
					if ((kr.value == 97) || (kr.value == 101)) {
						if (this.items.getSize() > 0) {
							this.flag = 101;
							this.gridsell.setFocus(true);
						}
					} else {
						Controls.getInstance().clean();
						// grid state is nulled so that init starts the other mode from scratch.
						this.gridsell = null;
						this.items = null;
						this.bigflag = BIGFLAG_BUY;
						init();
					}
					break;
				case 1:
					Controls.getInstance().clean();
					destroy();
				}
			}

		} else if (this.bigflag == BIGFLAG_BUY) {
			if (this.flag == 101) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				// Mirrors the sell flow, with doBuy in place of doSell.
				if (Controls.getInstance().getFocusType() == 5) {
					if (kr.button == 0) {
						Controls.getInstance().popup();
						this.num = ((byte) kr.value);
						doBuy((byte) kr.value);
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
						this.flag = 101;
					}
				} else if (Controls.getInstance().getFocusType() == 1) {
					if (kr.button == 0) {
						Controls.getInstance().popup();
						doBuy((byte) 0);
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
					}
				} else if (kr.button == 0) {
					ItemValue item = this.items.getByIndex(this.grid
							.getSelectedID());
					MessageBox.getQuery().initQuery(
							item.itemBase.getFullDesc(null, (byte) -1, true)
									.toString(), (byte) 1);
					Controls.getInstance().put(MessageBox.getQuery());
				} else if (kr.button == 1) {
					this.grid.setFocus(false);
					this.flag = 102;
				}
			} else if (this.flag == 104) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 0) {
					Controls.getInstance().popup();
					// The reply is handled in doing under flag 106.
					ConnPool.getNpcHandler().buyEnable = false;

					ItemValue item = this.items.getByIndex(this.grid
							.getSelectedID());
					ConnPool.getNpcHandler().reqBuy(this.npc.getX(),
							this.npc.getY(), item.getKey(), this.num);
					this.flag = 106;
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					this.flag = 101;
				}
			} else if (this.flag == 102) {
				// In buy mode on the tab bar, a key reaches both Controls and the tab handler.
				Controls.getInstance().keyPressed(key);

				KeyResult kr = UIUtil.tabKeyPressed(key);
				switch (kr.button) {
				case 0:
					if ((kr.value == 97) || (kr.value == 101)) {
						if (this.items.getSize() > 0) {
							this.flag = 101;
							this.grid.setFocus(true);
						}
					} else {
						Controls.getInstance().clean();
						this.grid = null;
						this.items = null;
						this.bigflag = BIGFLAG_SELL;
						init();
					}
					break;
				case 1:
					Controls.getInstance().clean();
					destroy();
				}
			} else if (this.flag == 103) {
				// Buy results use the private mb, not the shared tip, so keys go to mb directly.
				KeyResult kr = this.mb.keyPressed(key);
				if ((kr.button == 0) || (kr.button == 1)) {
					this.flag = 101;
				}
			} else if (this.flag == 113) {
				// Either button on the error tip ends the activity.
				if ((MessageBox.getTip().keyPressed(key).button == 1)
						|| (MessageBox.getTip().keyPressed(key).button == 0)) {
					destroy();
				}
			}
		} else if (this.bigflag == BIGFLAG_GAMBLE) {
			// Gamble has a single tab, so button 0 can only enter the grid, and only when it has
			// items.
			if (this.flag == 102) {
				KeyResult kr = UIUtil.tabKeyPressed(key);

				if ((kr.button == 0) && (this.items.getSize() > 0)) {
					this.flag = 101;
					this.grid.setFocus(true);
				}
				if (kr.button == 1) {
					Controls.getInstance().clean();
					destroy();
				}
			} else if (this.flag == 101) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				// A count from the number input goes straight into the price query built by
				// getDes.
				if (Controls.getInstance().getFocusType() == 5) {
					if (kr.button == 0) {
						Controls.getInstance().popup();

						MessageBox.getQuery().initQuery(
								getDes(this.grid.getSelectedID(), kr.value));
						Controls.getInstance().put(MessageBox.getQuery());
						this.num = ((byte) kr.value);
						this.flag = 104;
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
						this.flag = 101;
					}
				} else if (kr.button == 1) {
					this.grid.setFocus(false);
					this.flag = 102;
				} else if (kr.button == 0) {
					ItemValue item = this.items.getByIndex(this.grid
							.getSelectedID());
					// Stackable gamble items ask for a count from 1 up to the stack maximum; any
					// other item asks for confirmation at count 1.
					if (item.canFold()) {
						NumInput.getInstance().init(1,
								item.itemBase.getMaxCount());
						Controls.getInstance().put(NumInput.getInstance());
					} else {
						MessageBox.getQuery().initQuery(
								getDes(this.grid.getSelectedID(), 1));
						Controls.getInstance().put(MessageBox.getQuery());
						this.num = 1;
						this.flag = 104;
					}
				}
			} else if (this.flag == 103) {
				if ((this.mb.keyPressed(key).button == 0)
						|| (this.mb.keyPressed(key).button == 1)) {
					this.flag = 101;
				}
			} else if (this.flag == 104) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 0) {
					Controls.getInstance().popup();
					// The purchase sends the slot's gamble id together with the item key and num.
					this.handler
							.reqBuyWin(
									this.npc.getX(),
									this.npc.getY(),
									this.handler.gambleID[this.grid
											.getSelectedID()],
									this.items.getByIndex(
											this.grid.getSelectedID()).getKey(),
									this.num);

					this.flag = 106;
				} else if (kr.button == 1) {
					Controls.getInstance().popup();

					this.flag = 101;
				}
			} else if (this.flag == 113) {
				if ((MessageBox.getTip().keyPressed(key).button == 1)
						|| (MessageBox.getTip().keyPressed(key).button == 0)) {
					destroy();
				}
			}
		}
	}

	/**
	 * For price type 0, the price is in copper and split as copper = price % 100, silver = price /
	 * 100 % 100, gold = price / 10000, each part multiplied by count. For example, 12345 at count
	 * 2 gives 2 gold, 46 silver and 90 copper, matching the first branch.
	 */
	public String getDes(int index, int count) {
		StringBuffer sb = new StringBuffer();
		if (this.handler.priceType[index] == 0) {
			int copper = count * (this.handler.price[index] % 100);
			int silver = count * (this.handler.price[index] / 100 % 100);
			int gold = count * (this.handler.price[index] / 10000);
			if ((gold > 0) && (silver > 0) && (copper > 0)) {
				sb.append("确定以" + gold + "金" + silver + "银" + copper + "铜"
						+ "购买" + count + "件此类未知属性的物品吗?");
			} else if ((gold > 0) && (silver > 0) && (copper == 0)) {
				sb.append("确定以" + gold + "金" + silver + "银" + "购买" + count
						+ "件此类未知属性的物品吗?");
			} else if ((gold > 0) && (silver == 0) && (copper == 0)) {
				sb.append("确定以" + gold + "金" + "购买" + count + "件此类未知属性的物品吗?");
			} else if ((gold == 0) && (silver > 0) && (copper > 0)) {
				sb.append("确定以" + silver + "银" + copper + "铜" + "购买" + count
						+ "件此类未知属性的物品吗?");
			} else if ((gold == 0) && (silver > 0) && (copper == 0)) {
				sb.append("确定以" + silver + "银" + "购买" + count + "件此类未知属性的物品吗?");
			} else if ((gold == 0) && (silver == 0) && (copper > 0)) {
				sb.append("确定以" + copper + "铜" + "购买" + count
						+ "件此类未知属性的物品吗?");
			}
		} else {
			// Any other price type is shown as a plain 金券 amount.
			sb.append("确定以" + this.handler.price[index] + "金券" + "购买" + count
					+ "件此类未知属性的物品吗?");
		}
		return sb.toString();
	}

	/**
	 * Layers depend on mode and state. Buy waiting (100) draws the empty placeholder grid, flag
	 * 106 adds the network-wait overlay, flag 103 draws mb above the controls, and flag 113 draws
	 * only the tip.
	 */
	public void paint(Graphics g) {
		if (this.bigflag == BIGFLAG_SELL) {
			UIUtil.drawTabs(g, this.flag == 102);
			UIUtil.drawPressScroll(g);
			Controls.getInstance().draw(g);
		} else if (this.bigflag == BIGFLAG_BUY) {
			if (this.flag == 113) {
				MessageBox.getTip().draw(g);
			} else {
				if (this.flag == 100) {
					UIUtil.drawTabs(g, false);
					UIUtil.drawPressKey(g);
					this.gridnull.draw(g);
					UIUtil.drawNetWaiting(g);
				} else {
					paintMain(g);
				}

				Controls.getInstance().draw(g);
				if (this.flag == 106) {
					UIUtil.drawNetWaiting(g);
				}

				else if (this.flag == 103) {
					this.mb.draw(g);
				}
			}
		} else if (this.bigflag == BIGFLAG_GAMBLE) {
			if (this.flag == 113) {
				MessageBox.getTip().draw(g);
			} else {
				if (this.flag != 100) {
					paintMain(g);

					UIUtil.drawPressKey(g);
				}
				Controls.getInstance().draw(g);

				if (this.flag == 103) {
					this.mb.draw(g);
				}
				if ((this.flag == 100) || (this.flag == 106)) {
					UIUtil.drawNetWaiting(g);
				}
			}
		}
	}

	private void paintMain(Graphics g) {
		UIUtil.drawTabs(g, this.flag == 102);
		// scroll is only created in resume for buy and sell, so it may be null here.
		if (this.scroll != null) {
			this.scroll.draw(g);
		}

		UIUtil.drawPressKey(g);
	}

	/**
	 * The drawn line depends on bigflag: BIGFLAG_BUY shows the discounted buy price, BIGFLAG_SELL
	 * shows the bag item, and BIGFLAG_GAMBLE shows the gamble price in copper (0) or 金券 (1), plus
	 * any profession requirement.
	 */
	public void drawLine(Graphics g, int index, int linex, int liney) {
		// index addresses the same slot in items and in the handler's price and priceType arrays,
		// so the gamble lists must stay aligned.
		ItemValue item = this.items.getByIndex(index);
		switch (this.bigflag) {
		case BIGFLAG_BUY:
			this.grid.drawItemTipElse(g, item.getMaxName(),
					this.handler.agio, (byte) 0, item.getValue(), linex, liney,
					item.getColorInt());
			break;
		case BIGFLAG_SELL:
			// Uses the static helper, because sell mode builds gridsell and never creates grid.
			ItemsGrid.drawItemTipBag(g, item, linex, liney, true);
			break;
		case BIGFLAG_GAMBLE:
			if (item.itemBase.getEquipProp() != null) {
				if (this.handler.priceType[index] == 0) {
					this.grid.drawGambleItemTip(g, item.getName(), "价格:",
							(byte) 0, this.handler.price[index], "未鉴定",
							item.itemBase.getEquipProp().getPorfReq(), linex, liney);
				} else {
					this.grid.drawGambleItemTip(g, item.getName(), "价格:",
							(byte) 1, this.handler.price[index], "未鉴定",
							item.itemBase.getEquipProp().getPorfReq(), linex, liney);
				}
			} else if (this.handler.priceType[index] == 0) {
				this.grid.drawGambleItemTip(g, item.getName(), "价格:",
						(byte) 0, this.handler.price[index], "未鉴定",
						(byte) 0, linex, liney);
			} else {
				this.grid.drawGambleItemTip(g, item.getName(), "价格:",
						(byte) 1, this.handler.price[index], "未鉴定",
						(byte) 0, linex, liney);
			}

		}
	}
}
