/*
 * Equipment screen for the hero. It shows the worn gear with stats that are recomputed every
 * frame, and lets the player inspect, change, remove or display a slot's item and manage a row of
 * charms. Screen state lives in the inherited `flag`. Key handlers send a request through the item
 * or chat handler and switch to a waiting state. `doing()` then polls that handler's enable field
 * each frame, updates the bag, equipment or charm stores, and shows a tip. `paint` draws according
 * to `flag`, and `checkItemValue` filters bag items for the picker.
 */
package activity.user;

import activity.Activity;
import activity.pet.PetProp;
import activity.user.sys.Setting;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.CharmLine;
import control.line.ILineDraw;
import control.menu.PopupMenu;

import data.HeroCalc;
import data.item.BagItems;
import data.item.CharmItems;
import data.item.EquipItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.SuitItemProps;
import data.mirror.MapPlayer;
import data.mirror.PlayerDetail;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import module.DisplayItem;
import module.EquipProp;
import module.SelectItem;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class UserEquip extends Activity implements ICheckItemValue, ILineDraw {
	/**
	 * Index order matters: keyPressedMain treats menu value 0 as opening the bag picker, 1 as an
	 * unequip request and 2 as opening a DisplayItem.
	 */
	private String[] MENUS = { "换装", "卸下", "叫卖" };
	private EquipProp equipProp;
	private SelectItem module;
	private CharmLine charmLine;
	private DisplayItem display;
	private HeroCalc calc;

	/**
	 * Besides these constants, `flag` also takes bare literals: 101 (equipment grid focused), 102
	 * (tab bar focused), 103 (tip shown, returns to lastFlag when dismissed) and 107 (bag picker
	 * for an equipment slot).
	 */
	private byte FLAG_CHARM = 0;
	private byte FLAG_CHARM_GRID = 1;
	private byte FLAG_DOING_CHARM_EQUIP = 2;
	private byte FLAG_DOING_CHARM_UNEQUIP = 3;
	private byte FLAG_CHARM_TIP = 4;
	private byte FLAG_DOING_EQUIP = 5;
	private byte FLAG_DISPLAY = 7;
	private byte FLAG_DOING_DISPLAY = 8;

	@Override
	public void init() {
		PetProp.isCheckPetProp = false;
		Controls.getInstance().clean();
		GameController.getInstance().setPause(true);
		RoleHero hero = RoleContainer.getIns().getHero();
		calc = new HeroCalc(hero);
		calc.calc();
		MapPlayer mp = new MapPlayer();
		mp.roleID = hero.getId();
		mp.race = hero.getAbility().race;
		mp.prof = hero.getAbility().prof;
		PlayerDetail pd = new PlayerDetail();
		equipProp = new EquipProp(EquipItems.getInstance(), mp, pd);
		UIUtil.initTab(UserBag.TABLE);
		UIUtil.setSelectedTab(2);
		flag = 102;
	}

	private void clean() {
		this.charmLine = null;
		this.equipProp = null;
		this.module = null;
		calc = null;
	}

	@Override
	public void doing() {
		// Stats are recomputed each frame so values shown after an equip or unequip are current.
		// The short and byte casts below keep only the low bits of larger values.
		calc.calc();
		RoleHero hero = RoleContainer.getIns().getHero();
		MapPlayer mapPlayer = equipProp.getMapPlayer();
		PlayerDetail playerDetail = equipProp.getPlayerDetail();
		mapPlayer.playerName = hero.getAbility().name;
		mapPlayer.level = hero.getAbility().level;
		mapPlayer.prof = hero.getAbility().prof;
		playerDetail.minDmg = calc.propsValue[18];
		playerDetail.maxDmg = calc.propsValue[19];
		playerDetail.att = calc.propsValue[5];
		playerDetail.ac = calc.propsValue[4];
		playerDetail.br = (byte) calc.propsValue[6];
		playerDetail.res_fire = (short) calc.propsValue[11];
		playerDetail.res_ice = (short) calc.propsValue[12];
		playerDetail.res_lighting = (short) calc.propsValue[13];
		playerDetail.res_poison = (short) calc.propsValue[14];
		equipProp.doing();
		// The unequip reply is polled only while the top control reports focus type 7, the state
		// in which keyPressedMain ignores keys.
		if (flag == 101) {
			if (Controls.getInstance().getFocusType() == 7) {
				if (ConnPool.getItemHandler().unequipEnable == true) {
					// Clearing the enable field before reading the option means each reply is
					// handled exactly once.
					ConnPool.getItemHandler().unequipEnable = false;
					byte option = ConnPool.getItemHandler().unequipOption;
					StringBuffer sb = new StringBuffer();
					// Option 0 removes the item from its slot locally and option 2 reports a full
					// bag; any other option leaves the tip text empty.
					if (option == 0) {
						ItemValue item = equipProp.getByIndex(equipProp
								.getSelectedID());
						sb.append("【");
						sb.append(item.getMaxName());
						sb.append("】").append("已被卸下。");
						EquipItems.getInstance().unequip(
								equipProp.getBodyLoc(item.getBodyLoc()));
					} else if (option == 2) {
						sb.append("操作失败，背包已满。");
					}
					Controls.getInstance().popup(2);
					MessageBox.getTip().initTip(sb.toString());
					lastFlag = 101;
					flag = 103;
				}
			}
		} else if (flag == FLAG_DOING_EQUIP) {
			if (ConnPool.getItemHandler().equipEnable == true) {
				ConnPool.getItemHandler().equipEnable = false;
				byte option = ConnPool.getItemHandler().equipOption;
				StringBuffer sb = new StringBuffer();
				if (option == 0) {
					ItemValue item = module.getSelected();
					BagItems.getInstance().removeByKey(item.getKey());
					EquipItems.getInstance().equip(
							ConnPool.getItemHandler().equipBody,
							(byte) 1, item);
					sb.append("【");
					sb.append(item.getMaxName());
					sb.append("】").append("已装备。");
					lastFlag = 101;
				} else {
					sb.append(ConnPool.getItemHandler().equipError);
					lastFlag = 107;
				}
				MessageBox.getTip().initTip(sb.toString());
				flag = 103;
			}
		} else if (flag == FLAG_DOING_CHARM_EQUIP) {
			if (ConnPool.getItemHandler().charmEquipEnable == true) {
				ConnPool.getItemHandler().charmEquipEnable = false;
				byte option = ConnPool.getItemHandler().charmEquipOption;
				StringBuffer sb = new StringBuffer();
				if (option == 0) {
					ItemValue item = module.getSelected();
					BagItems.getInstance().removeByKey(item.getKey());
					// The charm is stored under the new key from the server, not its bag key, so
					// later unequip requests use that key.
					item.setKey(ConnPool.getItemHandler().charmEquipNewKey);
					CharmItems.getInstance().put(item);
					sb.append("【");
					sb.append(item.getMaxName());
					sb.append("】").append("已装备。");
					CharmItems.getInstance().calcSpace();
					// When there is still room after equipping, a line is added so the trailing
					// "equip charm" entry stays. For example, with 2 charms and room for more, the
					// row goes from 3 lines to 4.
					if (CharmItems.getInstance().getSpace() < CharmItems
							.getInstance().getMaxCount()) {
						charmLine.addLine();
					}
				} else if (option == 3) {
					sb.append("你没有到达这件物品所需等级。");
				} else if (option == 4) {
					sb.append("护符栏已满");
				} else if (option == 5) {
					sb.append("无法装备未鉴定的物品。");
				} else if (option == 6) {
					sb.append("这件物品只能装备一件。");
				} else {
					sb.append("option = " + option);
				}
				Controls.getInstance().put(charmLine);
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = FLAG_CHARM_TIP;
			}
		} else if (flag == FLAG_DOING_CHARM_UNEQUIP) {
			if (ConnPool.getItemHandler().charmUnequipEnable == true) {
				ConnPool.getItemHandler().charmUnequipEnable = false;
				byte option = ConnPool.getItemHandler().charmUnequipOption;
				StringBuffer sb = new StringBuffer();
				if (option == 0) {
					ItemValue item = CharmItems.getInstance().getByIndex(
							charmLine.getSelectedIndex());
					CharmItems.getInstance().removeByKey(item.getKey());
					sb.append("【");
					sb.append(item.getMaxName());
					sb.append("】").append("已卸下。");
					// A line is deleted only if the row is longer than size+1. Example: 2 charms
					// left and 4 lines, so the row shrinks to 3. With 2 left and 3 lines (the row
					// was full with no add entry), the freed line becomes the add entry instead.
					if (CharmItems.getInstance().getSize() + 1 < charmLine
							.getLineCount()) {
						charmLine.deleteSelected();
					}
				} else if (option == 2) {
					sb.append("操作失败，背包已满。");
				} else {
					sb.append("option = " + option);
				}
				Controls.getInstance().popup(2);
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag = FLAG_CHARM_TIP;
			}
		} else if (flag == FLAG_DOING_DISPLAY) {
			ChatHandler handler = ConnPool.getChatHandler();
			if (handler.displayEnable == true) {
				handler.displayEnable = false;
				// The tip is reinitialised only for non-empty text; otherwise the tip's previous
				// text is shown again.
				if (handler.displayTip.length() > 0) {
					MessageBox.getTip().initTip(handler.displayTip);
					handler.displayTip = null;
				}
				Controls.getInstance().put(MessageBox.getTip());
				lastFlag = 101;
				flag = 103;
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		// The picker states draw only the tabs behind the picker. Flags 5 and up (including
		// 101–103) draw the equipment grid, and charm states 0–4 draw the caption background.
		// Overlays are drawn after the control stack.
		if (flag == 107 || (flag == 103 && lastFlag == 107)
				|| flag == FLAG_DOING_EQUIP) {
			UIUtil.drawTabs(g, flag == 102);
		} else if (flag >= 5) {
			drawMain(g);
		} else {
			UIUtil.drawCaptionTab(g, ImagesUtil.getAnimiCaption(), 3);
			UIUtil.drawPressKey(g);
		}
		Controls.getInstance().draw(g);
		if (flag == 107 || flag == FLAG_CHARM_GRID) {
			module.draw(g);
		} else if (flag == FLAG_DOING_EQUIP || flag == FLAG_DOING_CHARM_EQUIP) {
			module.draw(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == 103) {
			if (lastFlag == 107) {
				module.draw(g);
			}
			MessageBox.getTip().draw(g);
		} else if (flag == FLAG_DISPLAY) {
			display.draw(g);
		} else if (flag == FLAG_DOING_DISPLAY) {
			display.draw(g);
			UIUtil.drawNetWaiting(g);
		}
	}

	private void drawMain(Graphics g) {
		UIUtil.drawTabs(g, flag == 102);
		equipProp.setFocus(flag == 101);
		equipProp.draw(g);
	}

	@Override
	public void keyPressed(int key) {
		KeyResult kr;
		// The control stack sees every key first. The charm states and the main grid act on this
		// result, while the picker, tip and display states read their own.
		kr = Controls.getInstance().keyPressed(key);
		if (flag == 102) {
			// Shortcut 2 leaves immediately. On the tab bar, button 1 cleans up and leaves, values
			// 101 or 97 move focus to the grid, and 98 and 99 switch to the bag and skill screens.
			if (Setting.getShortcut(key) == 2) {
				destroy();
			} else {
				kr = UIUtil.tabKeyPressed(key);
				if (kr.button == 1) {
					clean();
					Controls.getInstance().clean();
					destroy();
				} else if (kr.button == 0) {
					if (kr.value == 101 || kr.value == 97) {
						flag = 101;
					}
					if (kr.value == 98) {
						Controls.getInstance().clean();
						switchTo(new UserBag());
					}
					if (kr.value == 99) {
						Controls.getInstance().clean();
						switchTo(new UserSkill((byte) 0));
					}
				}
			}
		} else if (flag == 101) {
			keyPressedMain(key, kr);
		} else if (flag == 107) {
			kr = module.keyPressed(key);
			if (kr.button == 0) {
				ItemValue item = module.getSelected();
				ConnPool.getItemHandler().equipEnable = false;
				// The server receives the grid's body location mapped from the item's own
				// location, not the raw item value.
				byte body = equipProp.getBodyLoc(item.getBodyLoc());
				ConnPool.getItemHandler().reqEquip((byte) 0, item.getKey(),
						body);
				flag = FLAG_DOING_EQUIP;
			} else if (kr.button == 1) {
				flag = 101;
			}
		} else if (flag == 103) {
			kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = lastFlag;
			}
		} else if (flag == FLAG_CHARM_TIP) {
			if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = FLAG_CHARM;
			}
		} else if (flag == FLAG_CHARM) {
			// Focus 2 is the one-entry popup menu, whose confirm sends an unequip request for the
			// selected charm behind a Waiting control. Focus 1 opens that menu, and any other
			// focus means the charm row itself.
			if (Controls.getInstance().getFocusType() == 2) {
				if (kr.button == 0) {
					Controls.getInstance().popup();
					Controls.getInstance().put(new Waiting());
					ItemValue item = CharmItems.getInstance().getByIndex(
							charmLine.getSelectedIndex());
					ConnPool.getItemHandler().charmUnequipEnable = false;
					ConnPool.getItemHandler().reqCharmUnequip(item.getKey());
					flag = FLAG_DOING_CHARM_UNEQUIP;
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
				}
			} else if (Controls.getInstance().getFocusType() == 1) {
				if (kr.button == 0) {
					PopupMenu.getInstance1().init(new String[] { "卸下" });
					Controls.getInstance().put(PopupMenu.getInstance1());
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
				}
			} else {
				if (kr.button == 0) {
					CharmItems.getInstance().calcSpace();
					// Confirming on the last line while there is room opens a bag picker. Since
					// `flag` is still FLAG_CHARM during filter, only ptype 400 items are offered.
					// Any other line shows the charm's description.
					if (charmLine.getSelectedIndex() == charmLine
							.getLineCount() - 1
							&& CharmItems.getInstance().getSpace() < CharmItems
									.getInstance().getMaxCount()) {
						module = new SelectItem(BagItems.getInstance().filter(
								this));
						Controls.getInstance().popup();
						flag = FLAG_CHARM_GRID;
					} else {
						ItemValue item = CharmItems.getInstance().getByIndex(
								charmLine.getSelectedIndex());
						MessageBox.getQuery().initQuery(
								item.getFullDesc().toString(), (byte) 1);
						Controls.getInstance().put(MessageBox.getQuery());
					}
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					flag = 101;
				}
			}
		} else if (flag == FLAG_CHARM_GRID) {
			kr = module.keyPressed(key);
			if (kr.button == 0) {
				ItemValue item = module.getSelected();
				ConnPool.getItemHandler().charmEquipEnable = false;
				ConnPool.getItemHandler().reqCharmEquip(item.getKey());
				flag = FLAG_DOING_CHARM_EQUIP;
			}
			// Cancel puts the charm row back on the control stack before returning to the charm
			// state.
			if (kr.button == 1) {
				Controls.getInstance().put(charmLine);
				flag = FLAG_CHARM;
			}
		} else if (flag == FLAG_DISPLAY) {
			KeyResult tempkr = display.keyPressed(key);
			if (tempkr.button == 0) {
				flag = FLAG_DOING_DISPLAY;
			} else if (tempkr.button == 1) {
				flag = 101;
			}
		}
	}

	private void keyPressedMain(int key, KeyResult kr) {
		// Keys are ignored while the Waiting control from an unequip request is on top.
		if (Controls.getInstance().getFocusType() == 7) {
			return;
		} else if (Controls.getInstance().getFocusType() == 2) {
			if (kr.button == 0) {
				if (kr.value == 0) {
					Controls.getInstance().popup(2);
					module = new SelectItem(BagItems.getInstance().filter(this));
					flag = 107;
				} else if (kr.value == 1) {
					ItemValue iv = equipProp.getByIndex(equipProp
							.getSelectedID());
					Controls.getInstance().popup();
					Controls.getInstance().put(new Waiting());
					ConnPool.getItemHandler().unequipEnable = false;
					byte bodyloc = equipProp.getBodyLoc(iv.getBodyLoc());
					// When the mapped location is 2 but the item's own location is 1, location 1
					// is sent instead.
					if (bodyloc == 2 && iv.getBodyLoc() == 1) {
						bodyloc = 1;
					}
					ConnPool.getItemHandler().reqUnequip(bodyloc);
				} else if (kr.value == 2) {
					display = new DisplayItem();
					ItemValue iv = equipProp.getByIndex(equipProp
							.getSelectedID());
					display.setOption((byte) 1);
					display.init(iv);
					Controls.getInstance().popup(2);
					flag = FLAG_DISPLAY;
				}
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
			}
		} else if (Controls.getInstance().getFocusType() == 1) {
			if (kr.button == 0) {
				PopupMenu.getInstance1().init(MENUS);
				Controls.getInstance().put(PopupMenu.getInstance1());
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
			}
		} else if (key == 21 || key == 5) {
			if (equipProp.getSelectedID() == 11) { // 护符
				if (charmLine == null) {
					charmLine = new CharmLine();
					CharmItems.getInstance().calcSpace();
				}
				int space = CharmItems.getInstance().getSpace();
				int max = CharmItems.getInstance().getMaxCount();
				int size = CharmItems.getInstance().getSize();
				charmLine.initLine(space < max ? size + 1 : size);
				charmLine.setLineDraw(this);
				Controls.getInstance().put(charmLine);
				flag = FLAG_CHARM;
			} else {
				ItemValue iv = equipProp.getByIndex(equipProp.getSelectedID());
				if (iv != null) {
					SuitItemProps suitprops = equipProp.getEquipItems()
							.getSuitItemProps();
					MessageBox.getQuery().initQuery(
							iv.itemBase.getFullDesc(suitprops,
									equipProp.getBodyLoc(iv.getBodyLoc()),
									false).toString(),
							(byte) 1);
					Controls.getInstance().put(MessageBox.getQuery());
				} else {
					module = new SelectItem(BagItems.getInstance().filter(this));
					flag = 107;
				}
			}
		} else if (key == 22) {
			// Key 22 always returns to the tab bar. Key 3 does so only when the slot id modulo 6
			// is 0 or 1; otherwise the key moves the grid selection.
			flag = 102;
		} else if ((key == 3)
				& (equipProp.getSelectedID() % 6 == 0 || equipProp
						.getSelectedID() % 6 == 1)) {
			flag = 102;
		} else {
			equipProp.keyPressedDirection(key);
		}
	}

	@Override
	public boolean checkItemValue(ItemValue iv) {
		if (flag == FLAG_CHARM) {
			return iv.getPtype() == 400;
		}
		if (iv.itemBase.canEquip()) {
			byte bodyloc = iv.getBodyLoc();
			switch (equipProp.getSelectedID()) {
			case 0:
				if (bodyloc == 5)
					return true;
				break;

			case 1:
				if (bodyloc == 11)
					return true;
				break;

			case 2:
				if (bodyloc == 4)
					return true;
				break;

			case 3:
				if (bodyloc == 6)
					return true;
				break;

			case 4:
				if (bodyloc == 1 || bodyloc == 2)
					return true;
				break;

			case 5:
				if (bodyloc == 8)
					return true;
				break;

			case 6:
				if (bodyloc == 7)
					return true;
				break;

			case 7:
				if (bodyloc == 12)
					return true;
				break;

			case 8:
			case 9:
				if (bodyloc == 9)
					return true;
				if (bodyloc == 10)
					return true;
				break;

			case 10:
				if (bodyloc == 3)
					return true;
				break;
			}
		}
		return false;
	}

	/**
	 * Only drawLine renders anything; the other line-drawing callbacks are left empty.
	 */
	public void drawDynamicText(Graphics g, String[] text, short iX, short iY,
			short iDrawX, short iDrawY, short iDrawW, short iDrawH,
			int iDrawMode, int iColor1, int iColor2, int iAlign, int[] para) {
	}

	public void drawAxisPos(Graphics g, short iX, short iY, short iDrawX,
			short iDrawY, int[] para) {
	}

	public void drawRectPos(Graphics g, short iX, short iY, short iDrawX,
			short iDrawY, short iDrawW, short iDrawH, int[] para) {
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		if (index == CharmItems.getInstance().getSize()) {
			HighGraphics.drawString(g, "装备护符", linex + 35, liney
					- Util.fontHeight / 2, 0x14, 0xffffff);
		} else {
			ItemValue item = CharmItems.getInstance().getByIndex(index);
			item.draw(g, linex + 14, liney, true);
			HighGraphics.drawString(g, item.getMaxName(), linex + 35, liney
					- Util.fontHeight / 2, 0x14, item.getColorInt());
		}
	}

}
