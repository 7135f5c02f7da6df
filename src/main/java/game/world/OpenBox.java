/*
 * Runs the popup for taking loot in four modes: opening a chest, picking up a monster drop,
 * collecting an item on the map, and deciding or handing out group loot. bigflag holds the mode
 * and flag holds the step: 100 waiting for data, 101 browsing the list, 103 showing a tip, 104
 * confirming, 106 waiting for a take result, 107 choosing a player, 112 waiting for a send result.
 * Callers set the chest, drop or map item and call init. Each frame, doing() polls the ConnPool
 * handlers for replies, keyPressed turns keys into requests and step changes, and paint draws the
 * current step. The shared SmallLine list paints its rows by calling back drawLine with a row
 * index.
 */
package game.world;

import adapter.Money;

import com.morefuntek.MainController;

import common.Consts;
import common.IFlag;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.ProgressBar;
import control.line.ILineDraw;
import control.line.PopupLine;
import control.line.SmallLine;

import data.ClipImage;
import data.item.ItemValue;
import data.item.MoneyItem;
import data.map.Chest;
import data.map.MapItem;
import data.map.MapLayout;
import data.map.MonsterDrop;

import game.GameController;
import game.RoleContainer;
import game.message.PickUpList;
import game.message.PickUpShowItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.RoundHandler;

import resource.ImagesUtil;
import resource.StyleLine;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class OpenBox implements ILineDraw, IFlag {
	public static final byte BIGFLAG_OPENBOX = 0;
	public static final byte BIGFLAG_PICKUP_DROP = 1;
	public static final byte BIGFLAG_PICKUP_ITEM = 2;
	public static final byte BIGFLAG_ASSIGN_ITEM = 3;
	private Chest chest;
	private MonsterDrop monsterDrop;
	/**
	 * One of the BIGFLAG_* modes, chosen by init or by the assign constructor; every switch in
	 * this class branches on it first.
	 */
	private byte bigflag;
	/**
	 * Step within the mode; codes are shared across modes, but each mode uses only some of them.
	 */
	private byte flag;
	/**
	 * Server-side indexes sent with the last open or pickup request, built from list rows through
	 * getChestIndex or getDropIndex.
	 */
	private byte[] itemsSelected;
	private MapItem mapItem;
	// 分配物品
	private byte queryType;
	/**
	 * Each entry is "color|name", with a decimal RGB value before the first '|' (for example
	 * "65280|Hero").
	 */
	private String[] playerNames;
	/**
	 * ItemValue rows for assign mode, kept in the same order as the SmallLine rows so one selected
	 * index addresses both.
	 */
	private Vector items;
	private PlayerList playerList;
	/**
	 * Milliseconds that have passed in the assign countdown, advanced in doing() and never above
	 * assignTime * 1000.
	 */
	private long assignClockT;
	private GameController parent;

	/**
	 * Used for the chest, drop and map-item modes; parent is needed later by doBack to switch the
	 * world flag.
	 */
	public OpenBox(GameController parent) {
		this.parent = parent;
		ImagesUtil.createImageZiTi1();
	}

	/**
	 * 分配物品
	 */
	public OpenBox(byte flag, ItemValue[] vi, String[] names) {
		bigflag = flag;
		// Starts directly at the browsing step because the items come from the caller, so no
		// request is needed first.
		this.flag = 101;
		queryType = -1;
		playerNames = names;
		if (items == null) {
			items = new Vector();
		} else {
			items.removeAllElements();
		}
		for (int i = 0; i < vi.length; i++) {
			items.addElement(vi[i]);
		}
		ClipImage ci = new ClipImage(ImagesUtil.getAnimiCaption(), 28);
		// One list row per item, painted through drawLine on this object.
		SmallLine.getInstance().initLine(vi.length, ci, (byte) 4, true, true, true, (byte) 1);
		SmallLine.getInstance().setLineDraw(this);
		// The countdown starts from zero each time a loot round is shown.
		assignClockT = 0;
	}

	public void doing() {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			if (flag == 100) {
				// Polled each frame until the chest info reply arrives; init cleared this flag
				// before sending the request.
				if (ConnPool.getMapHandler().chestInfoEnable) {
					int count = ConnPool.getMapHandler().chestInfoItemCount;
					chest.init(ConnPool.getMapHandler().chestInfoItems);
					ClipImage ci = new ClipImage(ImagesUtil.getAnimiCaption(), 28);
					SmallLine.getInstance().initLine(count, ci, (byte) 3, true, true, true, (byte) 0);
					SmallLine.getInstance().setLineDraw(this);
					flag = 101;
					// An empty chest shows a tip instead of a list; dismissing it goes back
					// through the chestCount check in keyPressed.
					if (count == 0) {
						MessageBox.getTip().initTip("没有可以拾取的物品");
						flag = 103;
					}
				}
			} else if (flag == 106) {
				if (ConnPool.getMapHandler().openChestEnable) {
					// Cleared at once so later frames do not apply the same reply again.
					ConnPool.getMapHandler().openChestEnable = false;
					byte option = ConnPool.getMapHandler().openChestOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {

						// For each index the server reports as taken, the chest entry is removed
						// and SmallLine deletes its selected row once.
						for (int count = 0; count < ConnPool.getMapHandler().openChestItemCount; count++) {
							int j = ConnPool.getMapHandler().openChestItemIndex[count];
							chest.deleteChest(j);
							SmallLine.getInstance().deleteSelected();
						}
						// Coins are announced once as a separate pickup line before the items.
						if (ConnPool.getMapHandler().money > 0) {
							String moneyName = Money.getJinbiDesc(ConnPool.getMapHandler().money);
							PickUpShowItem item = new PickUpShowItem(0xFFFFFF, moneyName);
							PickUpList.getIns().addItem(item);
						}
						for (int count = 0; count < ConnPool.getMapHandler().openChestItemCount; count++) {
							// Only slots marked 1 carry an ItemValue in openChestItems.
							if (ConnPool.getMapHandler().ishaveitemvalue[count] == 1) {

								ItemValue itemValue = ConnPool.getMapHandler().openChestItems[count];
								String name = itemValue.getName();
								int color = itemValue.getColorInt();
								PickUpShowItem item = new PickUpShowItem(color, name);
								PickUpList.getIns().addItem(item);
							}
						}
						// Stays on the list while the chest still holds items; otherwise the popup
						// closes and the empty chest is removed.
						if (chest.chestCount > 0) {
							flag = 101;
						} else {
							doBack();
						}
					} else {
						// Any nonzero option shows the server's own text as a tip, and the next
						// key press handles it at step 103.
						sb.append(ConnPool.getMapHandler().stringtip);
						MessageBox.getTip().initTip(sb.toString());
						flag = 103;
					}
				}
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			if (flag == 106) {
				if (ConnPool.getBattleHandler().pickupEnable) {
					byte option = ConnPool.getBattleHandler().pickupOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						sb.append("你获得了:");
						for (int i = 0; i < ConnPool.getBattleHandler().pickupCount; i++) {
							int j = ConnPool.getBattleHandler().pickupItemIndex[i];
							monsterDrop.deleteDrop(j);
							SmallLine.getInstance().deleteSelected();
						}
						for (int i = 0; i < ConnPool.getBattleHandler().pickupCount; i++) {
							ItemValue itemValue = ConnPool.getBattleHandler().pickupItems[i];
							String name = itemValue.getName();
							int color = itemValue.getColorInt();
							PickUpShowItem item = new PickUpShowItem(color, name);
							PickUpList.getIns().addItem(item);
						}
						if (monsterDrop.dropCount > 0) {
							flag = 101;
						} else {
							doBack();
						}
					} else {
						// Option codes: 1 timeout, 2 full bag; any other code is shown as a raw
						// number.
						if (option == 1) {
							sb.append("已超时，拾取物品失败。");
						} else if (option == 2) {
							sb.append("背包已满。");
						} else {
							sb.append("option = " + option);
						}
						MessageBox.getTip().initTip(sb.toString());
						flag = 103;
					}
				}
			}
			break;
		case BIGFLAG_PICKUP_ITEM:
			if (flag == 100) {
				if (ConnPool.getMapHandler().pickupEnable) {
					// Once the reply is in, the bar's limit is raised from 20 to the full load, so
					// the bar finishes its run before the result is shown.
					ProgressBar.getInstance().setTempMax(ProgressBar.getInstance().getLoadMax());
					if (ProgressBar.getInstance().isOver()) {
						// Turns notice parsing back on; init turned it off for the length of the
						// pickup.
						GameController.getInstance().setParseNotice(true);
						ConnPool.getMapHandler().pickupEnable = false;
						byte option = ConnPool.getMapHandler().pickupOption;
						StringBuffer sb = new StringBuffer();
						if (option == 0) {
							MoneyItem mi = ConnPool.getMapHandler().pickupMoneyItem;
							// An empty money result closes the popup with no tip; the break leaves
							// the mode switch.
							if (!mi.isNothing()) {
								sb.append("你获得了:");
								sb.append(mi.getDesc());
								// The collected item is deleted and the reference dropped, so the
								// map no longer offers it.
								mapItem.delete();
								mapItem = null;
							} else {
								doBack();
								break;
							}
						} else {
							if (option == 1) {
								sb.append("此点没有物品");
							} else if (option == 2) {
								sb.append("此物品现在不能操作");
							} else if (option == 3) {
								sb.append("背包已满。");
							}
						}
						MessageBox.getTip().initTip(sb.toString());
						flag = 103;
					}
				}
				// Ticks every frame at step 100, whether or not a reply has arrived.
				ProgressBar.getInstance().doing();
			}
			break;
		case BIGFLAG_ASSIGN_ITEM:
			if (flag == 112) {// 分配物品
				// Step 112 is left only for result 0 or 1; assignResult is set to -1 just before
				// the send, so older results are not read.
				byte result = ConnPool.getRoundHandler().assignResult;
				if (result == 0) {
					items.removeElementAt(SmallLine.getInstance().getSelectedIndex());
					SmallLine.getInstance().deleteSelected();
					playerList = null;
					flag = 101;
				} else if (result == 1) {// 失败
					queryType = 5;
					MessageBox.getQuery().initQuery(ConnPool.getRoundHandler().resultText);
					flag = 104;
				}
			}
			// The countdown advances on every frame of this mode, at any step, and stops at the
			// limit. Example: assignTime 30 gives t = 30000, so with a 100 ms interval the clock
			// reaches the cap after 300 frames.
			long t = ConnPool.getRoundHandler().assignTime * 1000;
			if (assignClockT + MainController.intervalTime < t) {
				assignClockT += MainController.intervalTime;
			} else {
				assignClockT = t;
			}
			break;
		}
	}

	/**
	 * Requires the matching setDropChest, setMonsterDrop or setMapItem call first, since each case
	 * dereferences that object.
	 */
	public void init(byte bigflag) {
		this.bigflag = bigflag;
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			RoleContainer.getIns().getHero().stopAt();
			flag = 100;
			// Cleared before the request so a reply left from an earlier chest is not taken as
			// this one.
			ConnPool.getMapHandler().chestInfoEnable = false;
			ConnPool.getMapHandler().reqChestInfo(chest.x, chest.y);
			break;
		case BIGFLAG_PICKUP_DROP:
			RoleContainer.getIns().getHero().stopAt();
			// Drop contents are already held on the client, so the list opens at once without a
			// request.
			int dcount = monsterDrop.dropCount;
			ClipImage ci = new ClipImage(ImagesUtil.getAnimiCaption(), 28);
			SmallLine.getInstance().initLine(dcount, ci, (byte) 3, true, true, true, (byte) 0);
			SmallLine.getInstance().setLineDraw(this);
			flag = 101;
			break;
		case BIGFLAG_PICKUP_ITEM:
			RoleContainer.getIns().getHero().stopAt();
			GameController.getInstance().setParseNotice(false);
			ConnPool.getMapHandler().reqPickup(mapItem.getItemX(), mapItem.getItemY());
			ConnPool.getMapHandler().pickupEnable = false;
			// The bar gets limit 20 until the reply arrives (see doing), then runs to its full
			// length.
			ProgressBar.getInstance().init(50, Consts.SCREEN_W - 40);
			ProgressBar.getInstance().setTempMax(20);
			flag = 100;
			break;
		}
	}

	/**
	 * Returns the world to WORLD_FLAG_NORMAL; an emptied chest or drop is also removed from the map layout.
	 */
	private void doBack() {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			parent.changeWorldFlag(GameController.WORLD_FLAG_NORMAL);
			if (chest.chestCount <= 0) {
				MapLayout.getInstance().getElements().removeChest(chest);
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			// Only the drop mode clears pending keys before leaving.
			Keys.cleanAll();
			parent.changeWorldFlag(GameController.WORLD_FLAG_NORMAL);
			if (monsterDrop.dropCount <= 0) {
				// Drops are removed from the layout by their cell coordinates, not by object.
				MapLayout.getInstance().getElements().removeMonsterDrop(monsterDrop.cx, monsterDrop.cy);
			}
			break;
		case BIGFLAG_PICKUP_ITEM:
			parent.changeWorldFlag(GameController.WORLD_FLAG_NORMAL);
			break;
		}
	}

	public void keyPressed(int k) {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			if (flag == 101) {
				KeyResult kr = SmallLine.getInstance().keyPressed(k);
				// Button 1 closes at once; button 0 takes items, either the selected row (value
				// -1) or every row.
				if (kr.button == 1) {
					doBack();
				} else if (kr.button == 0) {
					if (kr.value == -1) {
						byte sid = chest.getChestIndex(SmallLine.getInstance().getSelectedIndex());
						itemsSelected = new byte[] { sid };
					} else {
						// Take-all maps each row to its chest slot. Example: 3 rows give {
						// getChestIndex(0), getChestIndex(1), getChestIndex(2) }.
						itemsSelected = new byte[SmallLine.getInstance().getLineCount()];
						for (byte i = 0; i < itemsSelected.length; i++) {
							itemsSelected[i] = chest.getChestIndex(i);
						}
					}
					ConnPool.getMapHandler().reqOpenChest(chest.x, chest.y, (byte) (itemsSelected.length), itemsSelected);
					// Reset after sending so that doing() waits at step 106 for this reply.
					ConnPool.getMapHandler().openChestEnable = false;
					flag = 106;
				}
			} else if (flag == 103) {
				// Dismissing the tip returns to the list only if items remain.
				if (MessageBox.getTip().keyPressed(k).button == 1) {
					if (chest.chestCount > 0) {
						flag = 101;
					} else {
						doBack();
					}
				}
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			if (flag == 101) {
				KeyResult kr = SmallLine.getInstance().keyPressed(k);
				if (kr.button == 1) {
					doBack();
				} else if (k == 5) {// 全拾取
					itemsSelected = new byte[SmallLine.getInstance().getLineCount()];
					for (byte i = 0; i < itemsSelected.length; i++) {
						itemsSelected[i] = monsterDrop.getDropIndex(i);
					}
					ConnPool.getBattleHandler().reqPickup(monsterDrop.cx, monsterDrop.cy, (byte) (itemsSelected.length), itemsSelected);
					ConnPool.getBattleHandler().pickupEnable = false;
					flag = 106;
				} else if (kr.button == 0) { // 拾取物品
					byte sid = monsterDrop.getDropIndex(SmallLine.getInstance().getSelectedIndex());
					itemsSelected = new byte[] { sid };
					ConnPool.getBattleHandler().reqPickup(monsterDrop.cx, monsterDrop.cy, (byte) (itemsSelected.length), itemsSelected);
					ConnPool.getBattleHandler().pickupEnable = false;
					flag = 106;
				}
			} else if (flag == 103) {
				if (MessageBox.getTip().keyPressed(k).button == 1) {
					if (monsterDrop.dropCount > 0) {
						flag = 101;
					} else {
						doBack();
					}
				}
			}
			break;
		case BIGFLAG_PICKUP_ITEM:
			if (flag == 103) {
				if (MessageBox.getTip().keyPressed(k).button == 1) {
					doBack();
				}
			}
			break;
		case BIGFLAG_ASSIGN_ITEM:
			keyAssignItem(k);
			break;
		}
	}

	/**
	 * 分配掉落物品的按键处理
	 */
	private void keyAssignItem(int k) {
		RoundHandler rh = ConnPool.getRoundHandler();
		short select = SmallLine.getInstance().getSelectedIndex();
		// Keys do nothing while the list has no selected row, which is a negative index.
		if (select >= 0) {
			if (flag == 101) {
				int ks = Keys.getKeySuper();
				// Keys 9, 11, 13 and 15 are kept away from the list, so 9 can act as the casual
				// choice below instead of being taken by list navigation. Confirming a row opens
				// its full description as query type 6.
				if (ks != 9 && ks != 15 && ks != 11 && ks != 13) {
					KeyResult kr = SmallLine.getInstance().keyPressed(k);
					if (kr.button == 0) {
						ItemValue iv = (ItemValue) items.elementAt(select);
						MessageBox.getQuery().initQuery(iv.getFullDesc().toString(), (byte) 1);
						flag = 104;
						queryType = 6;
					}
				}
				// assignType 0 is a vote (8 need, 9 casual, 10 give up). assignType 1 lets this
				// player hand items out (8 choose a receiver, 10 discard). Any other type has no
				// keys here.
				byte opt = rh.assignType;
				switch (opt) {
				case 0:
					if (ks == 8) {
						StringBuffer sb = new StringBuffer("确认对");
						ItemValue iv = (ItemValue) items.elementAt(select);
						sb.append(MultiText.getColorString(iv.getColorInt(), iv.getName())).append("做需求决定么?");
						MessageBox.getQuery().initQuery(sb.toString());
						flag = 104;
						queryType = 0;
					} else if (ks == 9) {
						StringBuffer sb = new StringBuffer("确认对");
						ItemValue iv = (ItemValue) items.elementAt(select);
						sb.append(MultiText.getColorString(iv.getColorInt(), iv.getName())).append("做随意决定么?");
						MessageBox.getQuery().initQuery(sb.toString());
						flag = 104;
						queryType = 1;
					} else if (ks == 10) {
						StringBuffer sb = new StringBuffer("确认对");
						ItemValue iv = (ItemValue) items.elementAt(select);
						sb.append(MultiText.getColorString(iv.getColorInt(), iv.getName())).append("做放弃决定么?");
						MessageBox.getQuery().initQuery(sb.toString());
						flag = 104;
						queryType = 2;
					}
					break;
				case 1:
					if (ks == 8) {
						flag = 107;
						// The player list is 6 font widths wide, and its x is half the screen
						// minus 3 widths, so it is centered. It shows between 2 and 5 rows.
						playerList = new PlayerList(playerNames.length, 2, 5, Consts.HALF_SW - Util.fontWidth * 3, Util.fontHeight + 80,
								Util.fontWidth * 6);
					} else if (ks == 10) {
						StringBuffer sb = new StringBuffer("确认对");
						ItemValue iv = (ItemValue) items.elementAt(select);
						sb.append(MultiText.getColorString(iv.getColorInt(), iv.getName())).append("做丢弃决定么?");
						MessageBox.getQuery().initQuery(sb.toString());
						flag = 104;
						queryType = 3;
					}
					break;
				}
			} else if (flag == 107) {
				KeyResult kr = playerList.keyPressed(k);
				int btn = kr.button;
				if (btn == 1) {
					flag = 101;
					playerList = null;
				} else if (btn == 0) {
					StringBuffer sb = new StringBuffer("将");
					ItemValue iv = (ItemValue) items.elementAt(select);
					// The color prefix must be a decimal int before a '|'; otherwise substring or
					// parseInt throws.
					int dex = playerNames[kr.value].indexOf('|');
					int color = Integer.parseInt(playerNames[kr.value].substring(0, dex));
					String name = playerNames[kr.value].substring(dex + 1, playerNames[kr.value].length());
					name = MultiText.getColorString(color, name);
					sb.append(MultiText.getColorString(iv.getColorInt(), iv.getName())).append("发送给").append(name);
					sb.append(".确认发送么?");
					MessageBox.getQuery().initQuery(sb.toString());
					flag = 104;
					queryType = 4;
				}
			} else if (flag == 104) {// 确认操作
				KeyResult kr = MessageBox.getQuery().keyPressed(k);
				int btn = kr.button;
				if (btn == 1) {// cancel
					// Cancelling a send confirmation or a failure notice goes back to the player
					// list; all other cases go back to the item list.
					if (queryType == 4 || queryType == 5) {
						flag = 107;
					} else {
						flag = 101;
						playerList = null;
					}
				} else if (btn == 0) {// ok
					switch (queryType) {
					case 0:
					case 1:
					case 2:// 需求、随意、放弃
						// Votes and discards remove the row locally right after the request,
						// without waiting for a reply.
						rh.reqAssignItem((byte) 0, ((ItemValue) items.elementAt(select)).getKey(), queryType, (byte) -1);
						SmallLine.getInstance().deleteSelected();
						items.removeElementAt(select);
						flag = 101;
						playerList = null;
						break;
					case 3:// 丢弃
						rh.reqAssignItem((byte) 1, ((ItemValue) items.elementAt(select)).getKey(), (byte) -1, (byte) -1);
						SmallLine.getInstance().deleteSelected();
						items.removeElementAt(select);
						flag = 101;
						playerList = null;
						break;
					case 4:// 发送
						ItemValue item = (ItemValue) items.elementAt(select);
						ConnPool.getRoundHandler().assignResult = -1;
						// The receiver ID is read from assignPlayerID at the player-list index, so
						// that array must follow the order of playerNames. The row is removed only
						// when doing() sees result 0.
						rh.reqAssignItem((byte) 1, item.getKey(), (byte) -1, rh.assignPlayerID[playerList.getSelectedIndex()]);
						flag = 112;
						break;
					case 5:// 发送失败
						flag = 107;
						break;
					default:
						flag = 101;
						break;
					}
				}
			}
		}
	}

	public void paint(Graphics g) {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			// At steps 106 and 103 the list stays drawn under the waiting sign or the tip.
			if (flag == 100) {
				UIUtil.drawNetWaiting(g);
			} else if (flag == 101) {
				paintMain(g);
			} else if (flag == 106) {
				paintMain(g);
				UIUtil.drawNetWaiting(g);
			} else if (flag == 103) {
				paintMain(g);
				MessageBox.getTip().draw(g);
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			if (flag == 100) {
				UIUtil.drawNetWaiting(g);
			} else if (flag == 101) {
				paintMain(g);
			} else if (flag == 106) {
				paintMain(g);
				UIUtil.drawNetWaiting(g);
			} else if (flag == 103) {
				paintMain(g);
				MessageBox.getTip().draw(g);
			}
			break;
		case BIGFLAG_PICKUP_ITEM:
			if (flag == 100) {
				StringBuffer sb = new StringBuffer();
				sb.append(mapItem.getItemAction()).append("...");
				// The bar is drawn at 60% of the screen height. Example: a height of 320 puts it
				// at y = 192, with the item's action text followed by "...".
				ProgressBar.getInstance().drawLoad(g, Consts.SCREEN_H * 6 / 10, true, sb.toString());
			} else if (flag == 103) {
				MessageBox.getTip().draw(g);
			}
			break;
		case BIGFLAG_ASSIGN_ITEM:
			drawAssignItem(g);
			break;
		}
	}

	/**
	 * 掉落物品
	 */
	private void drawAssignItem(Graphics g) {
		SmallLine sl = SmallLine.getInstance();
		sl.draw(g);
		byte assignType = ConnPool.getRoundHandler().assignType;
		int x = sl.getLineX() + 20;
		// The choice icons sit on a row 10 pixels below the last list line, each placed at a
		// running x offset.
		int y = sl.getLineY() + sl.getLinesHeight() + 10;
		if (assignType == 0) {
			x += 7;
			ImagesUtil.drawAssignIcon(g, x, y - 2, (byte) 0);
			x += 20;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 0);
			x += 42;
			ImagesUtil.drawAssignIcon(g, x, y - 2, (byte) 1);
			x += 20;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 1);
			x += 35;
			ImagesUtil.drawAssignIcon(g, x, y + 4, (byte) 2);
			x += 28;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 2);// 需求 随意 放弃
		} else if (assignType == 1) {
			x += 23;
			ImagesUtil.drawAssignIcon(g, x, y - 2, (byte) 1);
			x += 20;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 4); // 发送
			x += 60;
			ImagesUtil.drawAssignIcon(g, x, y + 4, (byte) 2);
			x += 28;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 5); // 放弃
		} else if (assignType == 2) {
			x += 63;
			ImagesUtil.drawAssignFont(g, x, y, (byte) 3); // 放弃投票
		}
		// Seconds left are the limit minus the clock, floored to 0. Example: assignTime 30 and a
		// clock of 12500 give 17500 / 1000 = 17.
		int t = (int) ((ConnPool.getRoundHandler().assignTime * 1000 - this.assignClockT) / 1000L);
		if (t < 0) {
			t = 0;
		}
		// The clip is reset to the whole screen, so the countdown is not cut off by a clip the
		// list drawing left behind.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xFFFFFF);
		// Anchor 36 is BOTTOM|LEFT in MIDP Graphics.
		g.drawString(String.valueOf(t), sl.getLineX() + 150 + 40, y + 58, 36);
		if (playerList != null) {
			playerList.draw(g);
		}
		if (flag == 104) {
			MessageBox.getQuery().draw(g);
		}
		if (flag == 112) {
			UIUtil.drawNetWaiting(g);
		}
	}

	private void paintMain(Graphics g) {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			// With no rows, the list is not drawn at all.
			if (SmallLine.getInstance().getLineCount() > 0) {
				SmallLine.getInstance().draw(g);
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			if (SmallLine.getInstance().getLineCount() > 0) {
				SmallLine.getInstance().draw(g);
			}
			break;
		}
	}

	public void setDropChest(Chest chest) {
		this.chest = chest;
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		switch (bigflag) {
		case BIGFLAG_OPENBOX:
			ItemValue iv = chest.chestValue[index];
			if (iv != null) {
				iv.draw(g, linex + 14, Util.fontHeight / 2 + liney, true);
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

				// The name color comes from the item's quality, looked up in ItemValue.COLOR_ITEM.
				int color = ItemValue.COLOR_ITEM[iv.itemBase.getColor()];
				// Money entries (ptype 1) show a coin amount in place of a name.
				if(iv.getPtype() == 1){
					Money.drawJinbi(g, iv.getValue(), linex + 43, liney);
				}else{
					StringBuffer sb = new StringBuffer();
					sb.append(iv.getName());
					HighGraphics.drawStringX(g, sb.toString(), linex + 43, liney, color);
				}
			}
			break;
		case BIGFLAG_PICKUP_DROP:
			ItemValue dropItem = monsterDrop.dropValue[index];
			if (dropItem != null) {
				drawItem(g, linex, liney, dropItem);
			}
			break;
		case BIGFLAG_PICKUP_ITEM:
			// Centers the text in a 27-pixel row; anchor 20 is TOP|LEFT.
			g.drawString(mapItem.getItemAction(), linex + 43, (27 - Util.fontHeight) / 2 + liney, 20);
			break;
		case BIGFLAG_ASSIGN_ITEM:
			drawItem(g, linex, liney, (ItemValue) items.elementAt(index));
			break;
		}
	}

	private void drawItem(Graphics g, int linex, int liney, ItemValue iv) {
		iv.draw(g, linex + 14, Util.fontHeight / 2 + liney, true);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int color = ItemValue.COLOR_ITEM[iv.itemBase.getColor()];
		g.setColor(color);
		StringBuffer sb = new StringBuffer();
		sb.append(iv.getName());
		// Names longer than 9 characters keep their first 7 and add "**". Example: a 12-character
		// name is shown as 9 characters, while a 9-character name is shown whole.
		if (sb.length() > 9) {
			HighGraphics.drawStringX(g, sb.toString().substring(0, 7) + "**", linex + 43, liney, color);
		} else {
			HighGraphics.drawStringX(g, sb.toString(), linex + 43, liney, color);
		}
	}

	public void setMonsterDrop(MonsterDrop md) {
		this.monsterDrop = md;
	}

	public void setMapItem(MapItem mapItem) {
		this.mapItem = mapItem;
	}

	/**
	 * A popup list of possible receivers. As an inner class it reads playerNames from the
	 * enclosing OpenBox.
	 */
	private class PlayerList extends PopupLine implements ILineDraw {

		public PlayerList(int count, int linemin, int linemax, int x, int y, int w) {
			super(count, linemin, linemax, x, y, w);
			// Registers itself, so the PopupLine base calls this class's drawLine for each row.
			lineDraw = this;
		}

		@Override
		public void draw(Graphics g) {
			HighGraphics.clipScreen(g);
			g.setColor(0);
			StyleLine sl = getStyleLine();
			// Draws a title box one row high just above the first row; anchor 33 (BOTTOM|HCENTER)
			// places the title text at the box's bottom edge.
			g.fillRect(sl.x, sl.y - sl.itemHeight, sl.itemWidth - 1, sl.itemHeight);
			g.setColor(0xFFEB72);
			g.drawRect(sl.x, sl.y - sl.itemHeight, sl.itemWidth - 1, sl.itemHeight);
			g.setColor(0xFFFFFF);
			g.drawString("*发送物品*", Consts.HALF_SW, sl.y, 33);
			super.draw(g);
		}

		@Override
		public void drawLine(Graphics g, int index, int linex, int liney) {
			// The entry is split at the first '|', the same way as in keyAssignItem, and the name
			// is drawn in the parsed color with anchor 17 (TOP|HCENTER).
			int dex = playerNames[index].indexOf('|');
			String color = playerNames[index].substring(0, dex);
			String name = playerNames[index].substring(dex + 1, playerNames[index].length());
			g.setColor(Integer.parseInt(color));
			g.drawString(name, linex, liney, 17);
		}
	}
}
