/*
 * Runs the mercenary screen: a tabbed view of its attributes and two-slot potion bag, its
 * equipment grid and its five skills, plus a separate small dialog for choosing its battle mode.
 * keyPressed() routes input by screen and by the flag state: 102 gives the tab bar focus, 101 the
 * current page, 107 the bag picker, 106 waits for a server reply and 103 shows a skill error box.
 * Each action clears the matching enable flag on the shared CondottiereHandler, sends a request
 * and sets flag to 106. doing() then polls those flags, applies a success to the local EquipItems,
 * pet bag or skill data, or shows the failure reason as a tip, and moves on from 106. The isTip,
 * isPopMenu and isQuery overlays take input ahead of the page beneath them.
 */
package activity.pet;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.SmallTip;
import control.input.NumInput;
import control.menu.PopupMenu;
import control.widget.ColorWidget;

import data.Condottiere.CondottiereAbility;
import data.RoleData;
import data.item.BagItems;
import data.item.EquipItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.skill.SkillDesc;
import data.skill.SkillShow;

import game.GameController;
import game.RoleContainer;
import game.UserController;
import game.message.HeroMessage;
import game.role.CondottiereRole;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.EquipProp;
import module.SelectItem;

import net.ConnPool;
import net.lorrarix.CondottiereHandler;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;
import resource.animi.CondottiereAnimi;

import tool.HighGraphics;
import tool.MultiText;
import tool.RmsSetting;
import tool.Util;

public class PetProp extends Activity implements ICheckItemValue {
	public static final byte SCREEN_PROP = 0;
	public static final byte SCREEN_EQUIP = 1;
	public static final byte SCREEN_SKILL = 2;
	public static final byte SCREEN_MODE = 3;

	/**
	 * Passed to UIUtil.initTab in init(); it has three entries, the same count as the tabbed
	 * screens 0 to 2 that setSelectedTab switches between.
	 */
	public static final byte[] TABLE = new byte[] { 18, 21, 19 };

	/** 属性页当前选择项 */
	private byte propSelect;

	/** 属性页上一次选择的属性项 */
	private byte lastPropSelect = 4;

	/**
	 * Current screen, one of the SCREEN_ constants; the tab keys change it between 0 and 2, while
	 * SCREEN_MODE is only set by the constructor.
	 */
	private byte screen;
	private String[] equipMenus = { "换装", "卸下" };
	private String[] bagItemMenus = { "放入", "卸下" };
	private String[] MENUS = { "升级" };
	private boolean isPopMenu;
	private boolean isQuery;
	/**
	 * Shared request and response channel; doing() reads each xxxEnable flag and its option code
	 * from it while flag is 106.
	 */
	private CondottiereHandler handler = ConnPool.getCondottiereHandler();

	private CondottiereRole role = RoleContainer.getIns().getCondottiere();

	private Image[] skillIcon;

	/**
	 * Bag picker built by doSelect() from the items that pass checkItemValue; it only takes keys
	 * and is only drawn while flag is 107.
	 */
	private SelectItem module_2;

	private byte skillSelect;

	/**
	 * Error box for a failed skill upgrade; it is created lazily and shown only on the skill
	 * screen while flag is 103.
	 */
	private MessageBox mb;

	/**
	 * Item taken out of the hero bag when an equip request is sent; doing() equips it on success
	 * and puts it back into the bag on failure.
	 */
	private ItemValue tempItem;

	/**
	 * 装备格编号，-1 表示该位置没有格子
	 */
	private final byte[][] DRAW_ITEMS = { { 0, 1, 7, 6 }, { 2, -1, -1, 3 },
			{ 4, -1, -1, 10 }, { 5, 8, 9, 11 }, };

	/**
	 * Pixel positions of the DRAW_ITEMS cells, indexed [row][column]; -1 marks the same holes as
	 * in DRAW_ITEMS.
	 */
	private final short[][] DRAW_X = { { 29, 65, 101, 137 },
			{ 28, -1, -1, 138 }, { 28, -1, -1, 138 }, { 28, 65, 101, 137 } };

	private final short[][] DRAW_Y = { { 62, 62, 62, 62 }, { 99, -1, -1, 99 },
			{ 135, -1, -1, 135 }, { 171, 172, 172, 172 } };

	/**
	 * Column and row of the equipment cursor in DRAW_ITEMS; every move in keyEquipState sets
	 * choiceSelect to the slot number under them.
	 */
	private int selectedX;
	private int selectedY;
	/**
	 * Selected equipment slot number. Both getBySelect and getLocSelect translate it into a body
	 * location, and only 0, 2, 3, 4, 5, 6 and 10 map to one.
	 */
	private byte choiceSelect;

	private byte type;

	/**
	 * Highlighted row of ITEMS in the battle mode dialog, kept between 0 and ITEMS.length - 1.
	 */
	private byte selectedID;

	private final String[] ITEMS = { "1 主动攻击", "2 被动攻击", "3 跟随" };

	/**
	 * Cached copies of the HP and MP auto-use thresholds stored in RmsSetting. Every change
	 * re-reads the stored value so the threshold markers show what was saved.
	 */
	private byte lifePersent, manaPersent;

	private DownloadImage typeImg;
	private String name;

	/**
	 * Set to true by the constructor and back to false by destroy(), so it is true while a PetProp
	 * screen exists.
	 */
	public static boolean isCheckPetProp = false;

	public void destroy() {
		isCheckPetProp = false;
		super.destroy();
	}

	public void doing() {
		// Apart from the animation, nothing happens on the mode dialog. The result handlers below
		// run only while a request is pending, that is while flag is 106.
		if (screen != SCREEN_MODE) {
			doingAnimi();
			if (flag == 106) {
				if (handler.equipItemEnable) {
					byte option = handler.equipItemOption;
					// Option 0 is success: the held item is placed at the body location the server
					// reports, and equipItems is re-read so painting uses the updated set.
					if (option == 0) {
						CondottiereAbility conAbility = RoleContainer.getIns()
								.getCondottiere().getCondottiereAbility();
						byte bodyLoc = handler.equipItemBodyLoc;
						conAbility.getEquipItems().equip(bodyLoc, (byte) 1,
								tempItem);
						equipItems = conAbility.getEquipItems();
					} else {
						StringBuffer sb = new StringBuffer();
						switch (option) {
						case 1:
							sb.append("你当前没有佣兵.");
							break;
						case 2:
							sb.append("该位置没有物品.");
							break;
						case 3:
							sb.append("该位置不是装备.");
							break;
						case 4:
							sb.append("不能装备未鉴定的物品.");
							break;
						case 5:
							sb.append("佣兵的力量不够.");
							break;
						case 6:
							sb.append("佣兵的敏捷不够.");
							break;
						case 7:
							sb.append("佣兵的等级不够.");
							break;
						case 8:
							sb.append("装备的物品与部位不相符.");
							break;
						case 9:
							sb.append("佣兵不能装备该类型物品.");
							break;
						case 10:
							sb.append("玩家包裹空间不够.");
							break;
						default:
							break;
						}
						
						// On any failure the item removed from the bag in equipItem() is put back,
						// so the bag matches the server again.
						BagItems.getInstance().put(tempItem);
						MessageBox.getTip().initTip(sb.toString());
						isTip = true;
					}
					flag = 101;
					handler.equipItemEnable = false;
				}

				if (handler.putItemEnable) {
					byte option = handler.putItemOption;
					// A success (option 0) changes no local data here; only a failure shows its
					// reason.
					if (option != 0) {
						StringBuffer sb = new StringBuffer();
						switch (option) {
						case 1:
							sb.append("你当前没有佣兵");
							break;
						case 2:
							sb.append("原包裹位置没有物品");
							break;
						case 3:
							sb.append("该位置不是药品");
							break;
						case 4:
							sb.append("放入数量不正确");
							break;
						case 5:
							sb.append("放入佣兵包裹的位置不正确");
							break;
						case 6:
							sb.append("你的背包已满");
							break;
						default:
							break;
						}
						MessageBox.getTip().initTip(sb.toString());
						isTip = true;
					}
					flag = 101;
					handler.putItemEnable = false;
				}

				if (handler.dischangeEquipEnable) {
					byte option = handler.dischangeEquipOption;
					// Success removes the item locally at the same body location getLocSelect
					// sent. For slot 4, location 1 is tried first and location 2 is used when 1 is
					// empty.
					if (option == 0) {
						switch (choiceSelect) {
						case 0:
							equipItems.unequip((byte) 5);
							break;
						case 2:
							equipItems.unequip((byte) 4);
							break;
						case 3:
							equipItems.unequip((byte) 6);
							break;
						case 4:
							ItemValue item = equipItems.get((byte) 1);
							if (item == null) {
								equipItems.unequip((byte) 2);
							} else {
								equipItems.unequip((byte) 1);
							}
							break;
						case 5:
							equipItems.unequip((byte) 8);
							break;
						case 6:
							equipItems.unequip((byte) 7);
							break;
						case 10:
							equipItems.unequip((byte) 3);
							break;
						}
					} else {
						StringBuffer sb = new StringBuffer();
						switch (option) {
						case 1:
							sb.append("你当前没有佣兵.");
							break;
						case 2:
							sb.append("该位置没有装备.");
							break;
						case 3:
							sb.append("背包空间不足.");
							break;
						}
						MessageBox.getTip().initTip(sb.toString());
						isTip = true;
					}

					flag = 101;

					handler.dischangeEquipEnable = false;
				}

				if (handler.getItemEnable) {
					byte option = handler.getItemOption;
					if (option == 0) {
						CondottiereAbility abt = RoleContainer.getIns()
								.getCondottiere().getCondottiereAbility();
						// The pet bag entry matching the current attribute cursor (0 or 1) is
						// removed, mirroring the slot sent by dischargeBagItem().
						if (propSelect == 0) {
							abt.getPetBags().removeByKey((short) 0);
						} else if (propSelect == 1) {
							abt.getPetBags().removeByKey((short) 1);
						}
					} else {
						StringBuffer sb = new StringBuffer();
						switch (option) {
						case 1:
							sb.append("你当前没有佣兵.");
							break;
						case 2:
							sb.append("佣兵包裹中该位置没有物品.");
							break;
						case 3:
							sb.append("背包空间不足.");
							break;
						}
						MessageBox.getTip().initTip(sb.toString());
						isTip = true;
					}

					flag = 101;

					handler.getItemEnable = false;
				}

				if (handler.plusSkillEnable) {
					// On success one skill point is spent, the skill data and its SkillShow entry
					// are replaced from the reply, and the open detail tip and menu are rebuilt so
					// the level and the menu's enabled state update at once.
					if (handler.plusSkillOption == 0) {
						role.getCondottiereAbility().skillPoints--;
						role.getSkillLogic().updateSkillValue(
								handler.plusSkillValue);
						role
								.getCondottiereAbility().setSkillShowAt(
										skillSelect, handler.pluSkillShow);
						changeDetail(role.getCondottiereAbility()
								.getSkillShowAt(skillSelect));
						initMenu();
						flag = 101;
					} else if (handler.plusSkillOption > 0) {
						// A positive option is a failure; the server text is shown in mb and flag
						// 103 keeps the skill screen showing it until it is closed in KeyTipState.
						if (mb == null) {
							mb = new MessageBox();
						}
						mb.initTip(handler.plusSkillString);
						flag = 103;
					}
					handler.plusSkillEnable = false;
				}
			}
		}
	}

	/**
	 * Creates the animation lazily, only once the mercenary's resources report as downloaded;
	 * after that it only advances frames.
	 */
	private void doingAnimi() {
		if (animi == null) {
			CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
			if (conRole.download()) {
				animi = new CondottiereAnimi(conRole.getDaAnimi(), conRole.getDiImage());
			}
		} else {
			animi.doing();
		}
	}

	private CondottiereAnimi animi;
	/** 属性及药剂设置的提示文字 */
	private String[] descText = new String[] {
			"    力量代表强壮程度，少许增加近战基础物理伤害，足够强壮才能配备更强大的装备。",
			"    敏捷体现人物动作的灵敏效果，	少许增加远程基础物理伤害、命中和防御，足够灵敏才能使用更强大的装备。",
			"    体力为人的身体素质，体力高则生命也高。",
			"    精力是人意志的强度，精力高则法力也高。",
			"    忠诚影响佣兵的伤害。佣兵等级提升的同时忠诚也会提高。",
			"    品质影响佣兵的生命法力上限和伤害。佣兵等级提升的同时品质也会提高，但不会超过当前等级值。",
			"当生命低于所设百分比时，佣兵会自动使用治疗药剂。",
			"当法力低于所设百分比时，佣兵会自动使用法力药剂。" };

	/** 是否查看属性Tips */
	private boolean isTip;

	private boolean isInput;

	private EquipItems equipItems;

	public PetProp(byte screenType) {
		isCheckPetProp = true;
		this.screen = screenType;
	}

	/**
	 * Starts or continues the type icon download and reports whether the image is ready;
	 * drawPetName draws the icon only once getImg() is non-null.
	 */
	private boolean download() {
		typeImg.download();
		return typeImg.isDownloaded();
	}

	public void init() {
		// Both branches pause the game. The tabbed screens start with the tab bar focused (flag
		// 102), while the mode dialog starts directly in its list (flag 101).
		if (screen != SCREEN_MODE) {
			GameController.getInstance().setPause(true);
			StringBuffer sb = new StringBuffer();
			sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标,");
			sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("调整数值,");
			sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交");
			UIUtil.initPressScroll(sb.toString());

			CondottiereAbility abt = role.getCondottiereAbility();
			// Property values are recomputed before the first paint, because drawPet and
			// drawPetProp read getPropValue() every frame.
			abt.initPropValue();
			equipItems = abt.getEquipItems();

			lifePersent = RmsSetting.getInstance().getPetHpEat();
			manaPersent = RmsSetting.getInstance().getPetMpEat();

			name = abt.name;
			type = abt.type;
			typeImg = new DownloadImage(true, (byte) 20, type
					+ IResCallback.FILE_SUFFIX[0]);
			download();

			// The screen gets its own CondottiereAnimi built from the mercenary's current data, so
			// advancing it here does not move the in-world one. If none exists yet, doingAnimi()
			// builds one later.
			CondottiereAnimi ca = (CondottiereAnimi) RoleContainer.getIns().getCondottiere().getAnimi();
			if(ca != null){
				animi = new CondottiereAnimi(ca.getDaAnimi(), ca.getDiImage());
			}
			UIUtil.initTab(TABLE);
			ImagesUtil.setAnimiValue(0, 3, 1, 0);

			flag = 102;
			// Exactly five icons are loaded, one per skill shown by drawSkill, which requires
			// getSkillShow() to hold at least five entries.
			skillIcon = new Image[5];
			for (int i = 0; i < skillIcon.length; i++) {
				int iconID = SkillDesc.getInstace().getLargeIconID(
						role.getCondottiereAbility().getSkillShow()[i].id);
				skillIcon[i] = ImagesUtil.createImage("skill/large", iconID);
			}
			UIUtil.setSelectedTab(screen);
			// The attribute page also needs the scrolling extra-stats text, which doViewMoreProp()
			// builds.
			if (screen == SCREEN_PROP) {
				doViewMoreProp();
			}
		} else {
			GameController.getInstance().setPause(true);
			
			flag = 101;
		}
	}

	/**
	 * Only slot 10, which maps to body location 3, is gated by canEquipeShield(); every other slot
	 * passes.
	 */
	private boolean checkCanEquipe() {
		boolean isTrue = true;
		if (choiceSelect == 10) {
			CondottiereAbility abt = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility();
			isTrue = abt.canEquipeShield();
		}
		return isTrue;
	}

	/**
	 * Returns true when the selected slot is empty. Callers open the bag picker on true and the
	 * item details on false.
	 */
	private boolean isSlotEmpty() {
		// On the equipment screen it looks up the item through getBySelect(choiceSelect); on the
		// attribute page it looks up pet bag key 0 or 1 from propSelect. Other screens and other
		// propSelect values always count as empty.
		CondottiereAbility abt = RoleContainer.getIns().getCondottiere()
				.getCondottiereAbility();
		ItemValue item = null;
		if (screen == SCREEN_EQUIP) {
			item = getBySelect(choiceSelect);
		} else if (screen == SCREEN_PROP) {
			switch (propSelect) {
			case 0:
				item = abt.getPetBags().getByKey((short) 0);
				break;
			case 1:
				item = abt.getPetBags().getByKey((short) 1);
				break;
			}
		}
		return item == null;
	}

	/**
	 * Opens the popup for the current screen: change or remove on the equipment screen, put in or
	 * remove beside the chosen bag slot (x 52 or 98), or the single upgrade entry on the skill
	 * screen.
	 */
	private void initMenu() {
		if (screen == SCREEN_EQUIP) {
			PopupMenu.getInstance1().init(equipMenus, -1, -1);
		} else if (screen == SCREEN_PROP) {
			int tempX;
			int tempY;
			tempX = 52;
			tempY = 128;
			if (propSelect == 1) {
				tempX = 98;
			}
			PopupMenu.getInstance1().init(bagItemMenus, tempX, tempY);
		} else if (screen == SCREEN_SKILL) {
			// Places the skill menu right of the skill panel and lifts it by one row per entry.
			// For example, with fontHeight 12 and one entry, tempY = 216 - 22 = 194.
			int tempX = 218 + Util.fontWidth * 3;
			int tempY = 216 - MENUS.length
					* (Util.fontHeight + 10);

			// The upgrade entry is enabled only when the skill reports canLearn == 1 and at least
			// one skill point is left.
			boolean canLearn = (role.getCondottiereAbility().getSkillShowAt(
					skillSelect).canLearn == 1
					&& role.getCondottiereAbility().skillPoints >= 1);
			PopupMenu.getInstance1().init(MENUS, new boolean[] { canLearn },
					tempX, tempY, false);
		}
		isPopMenu = true;
	}

	private void dischargeEquip() {
		// The enable flag is cleared before sending so doing() only reacts to the reply to this
		// request.
		handler.dischangeEquipEnable = false;
		byte loc = getLocSelect(choiceSelect);

		handler.reqDischargeEquip(loc);

		flag = 106;
	}

	private void dischargeBagItem() {
		handler.getItemEnable = false;

		// Pet bag slot 0 or 1 follows propSelect; any other propSelect also sends 0.
		byte loc = 0;
		if (propSelect == 1) {
			loc = 1;
		}

		handler.reqGetItem(loc);

		isPopMenu = false;
		flag = 106;
	}

	/**
	 * Menu value 0 (change or put in) opens the bag picker and value 1 (remove) sends the removal
	 * request; button 1 closes the menu. On the equipment screen, slots without a body location
	 * ignore the menu.
	 */
	private void popupMenuSelect(final int key) {
		KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
		if (screen == SCREEN_EQUIP) {
			switch (choiceSelect) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
				if (kr.button == 0) {
					if (kr.value == 0) {
						doSelect();
						isPopMenu = false;
						isQuery = false;
					} else if (kr.value == 1) {
						dischargeEquip();
					}
					isPopMenu = false;
					isQuery = false;
				} else if (kr.button == 1) {
					isPopMenu = false;
				}
			}
		} else if (screen == SCREEN_PROP) {
			if (kr.button == 0) {
				if (kr.value == 0) {
					doSelect();
					isPopMenu = false;
				} else {
					dischargeBagItem();
				}
			} else if (kr.button == 1) {
				isPopMenu = false;
			}
		}
	}

	/**
	 * Filters the hero bag through checkItemValue(this), so the picker lists potions on the
	 * attribute page and items allowed in choiceSelect on the equipment screen.
	 */
	private void doSelect() {
		module_2 = new SelectItem(BagItems.getInstance().filter(this));
		module_2.setShowFinance(false);
		module_2.setShowItemMaxNum(true);
		flag = 107;
	}

	private void keyTableState(final int key) {
		// Key 22 closes the screen, keys 5, 21 and 1 move focus into the page, and keys 2 and 0
		// step the tab right or left. Stepping right needs a mercenary to exist.
		if (key == 22) {
			destroy();
		} else if (key == 5 || key == 21
				|| key == 1) {
			flag = 101;
			if (screen == SCREEN_PROP) {
				propSelect = 0;
			}
		} else if (key == 2) {
			if (screen == 0) {
				if (RoleContainer.getIns().getCondottiere() != null) {
					screen = 1;
					UIUtil.setSelectedTab(1);
				}
			} else if (screen == 1) {
				if (RoleContainer.getIns().getCondottiere() != null) {
					screen = 2;
					UIUtil.setSelectedTab(2);
				}
			}
		} else if (key == 0) {
			if (screen == 2) {
				screen = 1;
				UIUtil.setSelectedTab(1);
			} else if (screen == 1) {
				screen = 0;
				UIUtil.setSelectedTab(0);
				// screen was just set to 0, so this always rebuilds the extra-stats scroll text
				// for the attribute page.
				if (screen == SCREEN_PROP) {
					doViewMoreProp();
				}
			}
		}
	}

	private void keyEquipState(final int key) {
		// A confirmed query opens the change or remove menu for the occupied slot, and cancel just
		// closes the query.
		if (isQuery) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				initMenu();
			} else if (kr.button == 1) {
				isQuery = false;
			}
		} else if (key == 0) {
			// Leftward moves skip holes: from the top-right slot it jumps straight to column 0,
			// and a hole such as row 1, column 2 sends the cursor to column 0.
			if (selectedX == 3 && selectedY == 0) {
				selectedX = 0;
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			} else if (selectedX > 0) {
				selectedX--;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedX = 0;
				}
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 2) {
			// Rightward moves mirror the left ones: the top-left jumps to column 3 and holes send
			// the cursor to column 3. The bottom-left does not move right.
			if (selectedX == 0 && selectedY == 0) {
				selectedX = 3;
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			} else if (selectedX == 0 && selectedY == 3) {
			} else if (selectedX < 3) {
				selectedX++;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedX = 3;
				}
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 3) {
			// Up from the top row hands focus back to the tab bar; a hole above sends the cursor
			// to row 0.
			if (selectedY == 0) {
				flag = 102;
			} else if (selectedY > 0) {
				selectedY--;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedY = 0;
				}
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 1) {
			// Down is blocked at row 2, column 3. Otherwise a hole below sends the cursor to row
			// 3.
			if (selectedX == 3 && selectedY == 2) {

			} else if (selectedY < 3) {
				selectedY++;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedY = 3;
				}
				choiceSelect = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 21 || key == 5) {
			// An empty slot opens the bag picker if it takes equipment; an occupied one first
			// shows its full description as a query, and confirming that opens the menu.
			if (isSlotEmpty()) {
				if (choiceSelect == 0 || choiceSelect == 2
						|| choiceSelect == 4 || choiceSelect == 10
						|| choiceSelect == 3 || choiceSelect == 5
						|| choiceSelect == 6) {

					if (checkCanEquipe()) {
						doSelect();
					} else {
						MessageBox.getTip().initTip("你的佣兵无需装备盾牌。");
						isTip = true;
					}
				}
			} else {
				MessageBox.getQuery().initQuery(
						getBySelect(choiceSelect).getFullDesc().toString());
				isQuery = true;
			}
		} else if (key == 22) {
			flag = 102;
		}
	}

	/**
	 * Draws the empty-slot silhouette for the cell, using the slot number as the module index and
	 * offsetting by 12 pixels to the cell's centre.
	 */
	private void drawShadow(Graphics g, int col, int row, int x, int y) {
		int index = DRAW_ITEMS[row][col];
		if (index == -1)
			return;
		ImagesUtil.getAnimiEquipShadow().drawModule(g, x + 12, y + 12, index, 3);
	}

	public void drawShadow(Graphics g, int x, int y) {
		ImagesUtil.getAnimiShadow().drawModule(g, x, y, 1, 3);
	}

	/**
	 * Draws the mercenary's portrait box, its animation over a shadow, and a side panel of values
	 * from getPropValue(); used on the equipment screen.
	 */
	private void drawPet(Graphics g) {
		int tempX = 61, tempY = -4;

		final int[] propValue = role.getCondottiereAbility().getPropValue();
		drawPetName(g, propValue);

		HighGraphics.fillRect(g, tempX, tempY + 96, 68, 68, 0x232D28);
		HighGraphics.drawRect(g, tempX, tempY + 96, 68, 68, 0x777777);

		drawShadow(g, 60 + 36, 148 + 1);
		if (animi != null) {
			animi.draw(g, 60 + 36, 148 + 1);
		}

		HighGraphics.fillRect(g, 174, 55, 123, 145, 0x191D19);
		HighGraphics.drawRect(g, 174, 55, 123, 145, 0x777777);

		ImagesUtil.drawSmallFonts(g, 12, 187, tempY + 64);
		UIUtil.drawShuziNeg(g, 0, propValue[8], propValue[9], 231, tempY + 66);

		ImagesUtil.drawSmallFonts(g, 8, 187, tempY + 82);
		UIUtil.drawShuzi(g, 0, propValue[11], 231, tempY + 82);

		ImagesUtil.drawSmallFonts(g, 13, 187, tempY + 100);
		UIUtil.drawShuzi(g, 0, propValue[12], 231, tempY + 102);

		ImagesUtil.drawSmallFonts(g, 9, 187, tempY + 118);
		tempX = UIUtil.drawShuzi(g, 0, propValue[13], 231, tempY + 120);
		ImagesUtil.drawPercent(g, 0, tempX, tempY + 214);

		ImagesUtil.drawSmallFonts(g, 5, 187, tempY + 136);
		UIUtil.drawShuziRight(g, 0, propValue[14], 231, tempY + 138);

		ImagesUtil.drawSmallFonts(g, 3, 187, tempY + 154);
		UIUtil.drawShuziRight(g, 0, propValue[16], 231, tempY + 156);

		ImagesUtil.drawSmallFonts(g, 2, 187, tempY + 170);
		UIUtil.drawShuziRight(g, 0, propValue[15], 231, tempY + 172);

		ImagesUtil.drawSmallFonts(g, 4, 187, tempY + 188);
		UIUtil.drawShuziRight(g, 0, propValue[17], 231, tempY + 190);

		ImagesUtil.drawEquipGradeImage(g, equipItems.grade, equipItems.color,
				295, 175);
	}

	private void drawPetEquip(Graphics g) {
		HighGraphics.fillRect(g, 8, 24, 304, 289, 0x4E4056);

		UIUtil.drawBoxFrame(g, 7, 50, 306, 160);
		AnimiModules am = ImagesUtil.getAnimiItemsBox();
		am.drawModule(g, 23, 56, 5);
		am.drawModuleRotate(g, 133, 56, 5, 2); // 右上
		am.drawModuleRotate(g, 133, 166, 5, 3); // 右下
		am.drawModuleRotate(g, 23, 166, 5, 6); // 左下

		am.drawModule(g, 57, 56, 6); // 上1
		am.drawModule(g, 93, 56, 6); // 上2
		am.drawModule(g, 57, 166, 6); // 下1
		am.drawModule(g, 93, 166, 6); // 下2

		am.drawModuleRotate(g, 23, 90, 6, 5); // 左
		am.drawModuleRotate(g, 23, 126, 6, 5);
		am.drawModuleRotate(g, 133, 90, 6, 5); // 右
		am.drawModuleRotate(g, 133, 126, 6, 5);

		// Walks the 4x4 grid column by column and skips holes. Every cell gets its silhouette and
		// any equipped item. Slots with a body location get the selection frame when chosen; the
		// others get module 14 drawn over them.
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				if (DRAW_ITEMS[j][i] != -1) {
					int x = DRAW_X[j][i];
					int y = DRAW_Y[j][i];
					drawShadow(g, i, j, x, y);
					int id = DRAW_ITEMS[j][i];
					ItemValue iv = getBySelect(id);
					if (iv != null) {
						id = 1;

						iv.draw(g, x + 12, y + 12, id != 0);
					}

					if (DRAW_ITEMS[j][i] == 0 || DRAW_ITEMS[j][i] == 2
							|| DRAW_ITEMS[j][i] == 4 || DRAW_ITEMS[j][i] == 10
							|| DRAW_ITEMS[j][i] == 3 || DRAW_ITEMS[j][i] == 5
							|| DRAW_ITEMS[j][i] == 6) {
						if (choiceSelect == DRAW_ITEMS[j][i]
								&& flag == 101) {
							ItemValue.drawItemSelected(g, x, y);
						}
					} else {
						AnimiModules animiItemsBox = ImagesUtil.getAnimiItemsBox();
						animiItemsBox.drawModule(g, x - 2, y - 1, 14);
					}
				}
			}
		}
	}

	/**
	 * Translates a slot number into the body location sent to the server. Slot 4 prefers location
	 * 1 and falls back to 2 when 1 is empty. Unmapped slots return -1.
	 */
	private byte getLocSelect(byte choiceSelect) {
		byte loc = -1;
		switch (choiceSelect) {
		case 0:
			loc = 5;
			break;
		case 2:
			loc = 4;
			break;
		case 3:
			loc = 6;
			break;
		case 4:
			ItemValue item = equipItems.get((byte) 1);
			if (item == null) {
				loc = 2;
			} else {
				loc = 1;
			}
			break;
		case 5:
			loc = 8;
			break;
		case 6:
			loc = 7;
			break;
		case 10:
			loc = 3;
			break;
		}

		return loc;
	}

	/**
	 * Same slot-to-location mapping as getLocSelect, returning the equipped item or null. Slots 1,
	 * 7, 8, 9 and 11 always give null.
	 */
	private ItemValue getBySelect(int id) {
		ItemValue iv = null;

		switch (id) {
		case 0:
			iv = equipItems.get((byte) 5);
			break;
		case 2:
			iv = equipItems.get((byte) 4);
			break;
		case 3:
			iv = equipItems.get((byte) 6);
			break;
		case 4:
			iv = equipItems.get((byte) 1);
			if (iv == null) {
				iv = equipItems.get((byte) 2);
			}
			break;
		case 5:
			iv = equipItems.get((byte) 8);
			break;
		case 6:
			iv = equipItems.get((byte) 7);
			break;
		case 10:
			iv = equipItems.get((byte) 3);
			break;
		}

		return iv;
	}

	private void KeyTipState(final int key, boolean isScreenSkill) {
		if (isScreenSkill) {
			// With flag 103 only the error box reacts, and its button 1 returns to flag 101.
			if (flag == 103) {
				if (mb.keyPressed(key).button == 1) {
					flag = 101;
				}
			} else if (flag == 101) {
				KeyResult kr = MessageBox.getTip().keyPressed(key);

				// When Keys.getKeySuper() is 8 the key goes to the popup menu instead of the tip;
				// button 0 there clears plusSkillEnable and sends the upgrade request for the
				// selected skill.
				if (Keys.getKeySuper() == 8) {
					kr = PopupMenu.getInstance1().keyPressed(key);
					if (kr.button == 0) {
						handler.plusSkillEnable = false;

						handler.reqPlusSkill(role.getCondottiereAbility()
								.getSkillShowAt(skillSelect).id);
						flag = 106;
					}
				} else {
					if (kr.button == 1) {
						isTip = false;
						isPopMenu = false;
					}
				}
			}
		} else {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				isTip = false;
			}
		}
	}

	private void keyFilterState(final int key) {
		// Button 0 takes the highlighted item and its full count; the request type depends on the
		// screen. Button 1 goes back to the page without a request.
		KeyResult kr = module_2.keyPressed(key);

		if (kr.button == 0) {
			ItemValue item = module_2.getSelected();
			byte num = module_2.getSelected().getCount();

			if (screen == SCREEN_EQUIP) {
				equipItem(item);
			} else if (screen == SCREEN_PROP) {
				putBagItem(item, num);
			}

			flag = 106;
		} else if (kr.button == 1) {
			flag = 101;
		}
	}

	/**
	 * The item leaves the local bag before the request is sent; doing() puts it back if the server
	 * refuses.
	 */
	private void equipItem(ItemValue item) {
		tempItem = item;
		BagItems.getInstance().removeByKey(tempItem.getKey());

		byte option = 0;
		byte loc = item.getBodyLoc();
		short id = item.getKey();
		handler.equipItemEnable = false;
		handler.reqEquipItem(option, id, loc);
	}

	/**
	 * conBagID follows the attribute cursor: 0 for the first pet bag slot, 1 for the second.
	 */
	private void putBagItem(ItemValue item, byte num) {
		short heroBagID = item.getKey();
		short conBagID = 0;
		if (screen == SCREEN_PROP) {
			conBagID = (short) (propSelect == 0 ? 0 : 1);
		}

		handler.putItemEnable = false;
		handler.reqPutItem(heroBagID, conBagID, num);
	}

	/**
	 * Filter used by doSelect(). The attribute page accepts items whose ptype is 10, and the
	 * equipment screen asks CondottiereAbility.canEquip for the selected slot. Any other screen
	 * rejects everything.
	 */
	public boolean checkItemValue(ItemValue iv) {
		boolean isTrue = false;
		if (screen == SCREEN_PROP) {
			isTrue = (iv.getPtype() == 10);
		} else if (screen == SCREEN_EQUIP) {
			CondottiereAbility conAbt = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility();
			isTrue = conAbt.canEquip(choiceSelect, iv);
		}
		return isTrue;
	}

	public void keyPressed(int key) {
		switch (screen) {
		case SCREEN_PROP:
		case SCREEN_EQUIP:
		case SCREEN_SKILL:
			// Order matters: an open tip, then the popup menu, then tab focus, then the page, then
			// the picker, so an overlay always takes the key before the page under it.
			if (isTip) {
				KeyTipState(key, (screen == SCREEN_SKILL));
			} else if (isPopMenu) {
				popupMenuSelect(key);
			} else if (flag == 102) {
				keyTableState(key);
			} else if (flag == 101) {
				switch (screen) {
				case SCREEN_EQUIP:
					keyEquipState(key);
					break;
				case SCREEN_SKILL:
					keySkillState(key);
					break;
				case SCREEN_PROP:
					keyPropState(key);
					break;
				}
			} else if (flag == 107) {
				keyFilterState(key);
			}
			break;

		case SCREEN_MODE:
			if (flag == 101) {
				if (key == 22) {
					destroy();
				} else if (key == 3) {
					// Up and down keys move through the three ITEMS rows without wrapping.
					if (selectedID > 0) {
						selectedID--;
					}
				} else if (key == 1) {
					if (selectedID < ITEMS.length - 1) {
						selectedID++;
					}
				} else if (key == 21
						|| key == 5) {
					// Applies the mode locally, sends it, and reports it. substring(2) drops the
					// leading number and space, so "1 主动攻击" becomes "主动攻击".
					role.getCondottiereAbility().setBattleType(selectedID);
					handler.reqBattleType(selectedID);
					StringBuffer sb = new StringBuffer();
					sb.append("佣兵战斗模式为【");
					sb.append(ITEMS[selectedID].substring(2));
					sb.append("】");
					HeroMessage.getInstance().add(sb.toString());

					// Pending keys are cleared and the user controller is destroyed, which is how
					// this dialog closes after a choice.
					Keys.cleanAll();
					UserController.getInstance().destroy();
				}
			}
			break;
		}
	}

	private void drawPetName(Graphics g, int[] propValue) {
		UIUtil.drawBoxFrame(g, 7, 23, 307, 29);
		HighGraphics.drawString(g, name, 48, 36
				- Util.MyFont.getBaselinePosition() / 2 - 1, 17, 0xFFFF);

		if (typeImg.getImg() != null) {
			g.drawImage(typeImg.getImg(), 112, 30, 20);
		}
		// drawShuzi returns the x after the digits, so small-font glyph 18 is drawn one pixel past
		// the end of propValue[22].
		ImagesUtil.drawSmallFonts(g, 18,
				1 + UIUtil.drawShuzi(g, 0, propValue[22], 165, 32), 30);

		UIUtil.drawShuziPoint(g, 0, propValue[0], propValue[1], 264, 32,
				0xffffff);
		ImagesUtil.drawSmallFonts(g, 11, 215, 30);
	}

	public void paint(Graphics g) {
		// Tabs are drawn highlighted only while they have focus, that is while flag is 102.
		if (screen != SCREEN_MODE) {
			UIUtil.drawTabs(g, flag == 102);
		}

		switch (screen) {
		case SCREEN_PROP:
			drawPetProp(g);
			UIUtil.drawPressScroll(g);
			if (flag == 101) {
				drawPropSelect(g);
			} else if (flag == 107) {
				module_2.draw(g);
			}
			if (isInput) {
				NumInput.getInstance().draw(g);
			}
			break;

		case SCREEN_EQUIP:
			drawPetEquip(g);
			drawPet(g);
			UIUtil.drawPressScroll(g);
			if (flag == 101) {
				// The tooltip is anchored at the selected cell: 4 pixels up and left of it, then
				// 17 right and 36 down. It shows the item name in its colour, or else the slot's
				// EQUIP_TIP text in white.
				final int x = DRAW_X[selectedY][selectedX] - 4;
				final int y = DRAW_Y[selectedY][selectedX] - 4;

				ItemValue iv = getBySelect(DRAW_ITEMS[selectedY][selectedX]);
				if ((iv != null) & (DRAW_X[selectedY][selectedX] != 11)) {
					SmallTip stip = new SmallTip(iv.getMaxName(), x + 17,
							y + 36, iv.getColorInt(), 204);
					stip.draw(g);
				} else {
					SmallTip stip = new SmallTip(EquipProp.EQUIP_TIP[choiceSelect],
							x + 17, y + 36, 0xFFFFFF,
							204);
					stip.draw(g);
				}
			} else if (flag == 107) {
				module_2.draw(g);
			}

			if (isQuery) {
				MessageBox.getQuery().draw(g);
			}
			break;

		case SCREEN_SKILL:
			UIUtil.drawPressScroll(g);
			drawSkill(g);
			break;
		case SCREEN_MODE:
			if (flag == 101) {
				// The mode dialog is centred on screen, 8 characters plus 20 pixels wide and 3
				// rows plus 20 pixels high. A title row of fontHeight + 7 is added above it.
				int height = Util.fontHeight * 3 + 20;
				int width = Util.fontWidth * 8 + 20;
				int x = (Consts.SCREEN_W - width) / 2;
				int y = (Consts.SCREEN_H - height) / 2;
				UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W,
						Consts.SCREEN_H, 0, 0xBF);

				UIUtil.drawSmallBox(g, x, y - Util.fontHeight - 7, width,
						Util.fontHeight + height + 7, 0, 204);
				y = y - Util.fontHeight - 7;
				UIUtil.drawTraceString(g, "设置战斗模式", 0, Consts.SCREEN_W / 2,
						y + 5, 0xFFFF00, 0, Graphics.HCENTER | Graphics.TOP);
				y += Util.fontHeight + 7;

				for (int i = 0; i < 3; i++) {
					if (i == selectedID) {
						g.setColor(0x513A2C);
						g.fillRect(x + 5, y + 5, width - 10, Util.fontHeight);
						g.setColor(0xFDC363);
					} else {
						g.setColor(0xFFFFFF);
					}
					// The mode currently applied to the mercenary is marked with a trailing '*'.
					g.drawString(
							i == role.getCondottiereAbility().getBattleType() ? ITEMS[i]
									+ '*' : ITEMS[i], x + 5, y + 5,
							Graphics.TOP | Graphics.LEFT);
					y += Util.fontHeight;
				}
			}
			break;
		}
		// Overlays are painted last so they cover the page, in order: tip, menu, network wait,
		// buttons, then the skill error box.
		if (screen != SCREEN_MODE) {
			if (isTip) {
				MessageBox.getTip().draw(g);
			}
			if (isPopMenu) {
				PopupMenu.getInstance1().draw(g);
			}
			if (flag == 106) {
				UIUtil.drawNetWaiting(g);
			}
			ImagesUtil.drawButtons(g);
			if (mb != null && screen == SCREEN_SKILL && flag == 103) {
				mb.draw(g);
			}
		}
	}

	private void doViewMoreProp() {
		StringBuffer des = new StringBuffer();
		RoleData roleData = RoleContainer.getIns().getCondottiere().getData();
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			switch (i) {
			case 0:
				temp.append("物理伤害减少:").append(roleData.getResdmg()).append("%");
				break;
			case 1:
				temp.append("精神伤害减少:").append(roleData.getResmag()).append("%");
				break;
			case 2:
				temp.append("致命攻击:").append(roleData.getDs()).append("%");
				break;
			case 3:
				temp.append("压碎打击:").append(roleData.getCb()).append("%");
				break;
			case 4:
				temp.append("撕裂伤口:").append(roleData.getOw()).append("%");
				break;
			case 5:
				temp.append("生命吸取:").append(roleData.getLl()).append("%");
				break;
			case 6:
				temp.append("法力吸取:").append(roleData.getMl()).append("%");
				break;
			case 7:
				temp.append("眩晕抵抗:").append(roleData.getStunbreak()).append("%");
				break;
			case 8:
				temp.append("冰冻抵抗:").append(roleData.getFreezeBreak()).append(
						"%");
				break;
			case 9:
				temp.append("睡眠抵抗:").append(roleData.getSoporBreak()).append(
						"%");
				break;
			case 10:
				temp.append("沉默抵抗:").append(roleData.getSilenceBreak()).append(
						"%");
				break;
			case 11:
				temp.append("禁锢抵抗:").append(roleData.getDuranceBreak()).append(
						"%");
				break;
			}
			if (i < 2) {
				des.append(MultiText.getColorString(0x00ff00, temp.toString()));
			} else if (i < 5) {
				des.append(MultiText.getColorString(0xFFff00, temp.toString()));
			} else if (i < 7) {
				des.append(MultiText.getColorString(0xff00ff, temp.toString()));
			} else if (i < 12) {
				des.append(MultiText.getColorString(0xff6100, temp.toString()));
			}

			des.append("/m");
			temp.delete(0, temp.length());
		}

		ScrollText.getInstance1().scrollVInit(des.toString(), 178, 57, 129, 72);
	}

	private void keyPropState(final int key) {
		// While the number input is open it takes every key. Confirming saves the value as the HP
		// or MP threshold for propSelect 2 or 3 and re-reads it.
		if (isInput) {
			KeyResult kr = NumInput.getInstance().keyPressed(key);
			if (kr.button == 1) {
				isInput = false;
			} else if (kr.button == 0) {
				if (propSelect == 2) {
					RmsSetting.getInstance().setPetHpEat((byte) kr.value);
					lifePersent = RmsSetting.getInstance().getPetHpEat();
				} else if (propSelect == 3) {
					RmsSetting.getInstance().setPetMpEat((byte) kr.value);
					manaPersent = RmsSetting.getInstance().getPetMpEat();
				}
				isInput = false;
			}
			return;
		}
		switch (key) {
		case 0:
			// On the threshold rows, left lowers the value by 10 and stops at 0: 15 becomes 5, and
			// 5 becomes 0.
			if (propSelect == 2) {
				final int hpeat = RmsSetting.getInstance().getPetHpEat();
				if (hpeat > 10) {
					RmsSetting.getInstance().setPetHpEat((byte) (hpeat - 10));
				} else {
					RmsSetting.getInstance().setPetHpEat((byte) 0);
				}

				lifePersent = RmsSetting.getInstance().getPetHpEat();
			} else if (propSelect == 3) {
				final int hpeat = RmsSetting.getInstance().getPetMpEat();
				if (hpeat > 10) {
					RmsSetting.getInstance().setPetMpEat((byte) (hpeat - 10));
				} else {
					RmsSetting.getInstance().setPetMpEat((byte) 0);
				}

				manaPersent = RmsSetting.getInstance().getPetMpEat();
			} else if (propSelect == 1) {
				propSelect = 0;
			} else if (propSelect == 0) {
				return;
			} else if (propSelect == 9) {
				propSelect = 8;
			} else {
				lastPropSelect = propSelect;
				propSelect = 1;
			}

			break;
		case 1:
			// Down stops at 9 among the attribute boxes. In the left column it runs 0 to 3, then
			// leaves row 3 for the remembered attribute row.
			if (propSelect >= 4) {
				if (propSelect == 9) {
					return;
				} else {
					propSelect++;
				}
			} else {
				if (propSelect == 3) {
					propSelect = lastPropSelect;
				} else {
					propSelect++;
				}
			}

			break;
		case 3:
			// Up from the first attribute box or from bag slot 0 hands focus to the tab bar.
			if (propSelect >= 4) {
				if (propSelect == 4) {
					flag = 102;
					return;
				} else {
					propSelect--;
				}
			} else {
				if (propSelect == 0) {
					flag = 102;
				} else {
					propSelect--;
				}
			}
			break;
		case 2:
			// On the threshold rows, right raises the value by 10 and caps it at 100: 85 becomes
			// 95, and 95 becomes 100.
			if (propSelect == 2) {
				final int hpeat = RmsSetting.getInstance().getPetHpEat();
				if (hpeat < 90) {
					RmsSetting.getInstance().setPetHpEat((byte) (hpeat + 10));
				} else {
					RmsSetting.getInstance().setPetHpEat((byte) 100);
				}

				lifePersent = RmsSetting.getInstance().getPetHpEat();
			} else if (propSelect == 3) {
				final int mpeat = RmsSetting.getInstance().getPetMpEat();
				if (mpeat < 90) {
					RmsSetting.getInstance().setPetMpEat((byte) (mpeat + 10));
				} else {
					RmsSetting.getInstance().setPetMpEat((byte) 100);
				}

				manaPersent = RmsSetting.getInstance().getPetMpEat();
			} else if (propSelect == 0) {
				propSelect = 1;
			} else if (propSelect == 1) {
				propSelect = lastPropSelect;
			} else {
				if (propSelect == 8) {
					propSelect = 9;
				}
			}
			break;
		case 5:
		case 21:
			// Confirming an attribute shows its description. On the threshold rows, key 5 shows
			// the help text and key 21 opens numeric entry, starting at the stored value with 99
			// as the maximum.
			if (propSelect >= 4) {
				MessageBox.getTip().initTip(descText[propSelect - 4]);
				isTip = true;
			} else if (propSelect == 2 || propSelect == 3) {
				if (key == 5) {
					MessageBox.getTip().initTip(descText[propSelect + 4]);
					isTip = true;
				} else if (key == 21) {
					byte temp = 0;
					switch (propSelect) {
					case 2:
						temp = RmsSetting.getInstance().getPetHpEat();
						break;
					case 3:
						temp = RmsSetting.getInstance().getPetMpEat();
						break;
					}

					NumInput.getInstance().init(temp, 99, (byte) 1);
					isInput = true;
				}
			} else if (propSelect == 0 || propSelect == 1) {
				// An empty bag slot opens the potion picker directly; an occupied one opens the
				// put-in or remove menu.
				if (isSlotEmpty()) {
					doSelect();
				} else {
					initMenu();
				}
			}
			break;
		case 22:
			// Leaving from an attribute box remembers it, so re-entering from the left column
			// returns to the same row.
			if (propSelect >= 4) {
				lastPropSelect = propSelect;
				flag = 102;
			} else {
				flag = 102;
			}
			break;
		}
	}

	private void drawPropSelect(Graphics g) {
		if (propSelect == 2 || propSelect == 3) {
			int tempX1 = 13;
			int tempY1 = 172;
			final int tempX2 = 109;
			if (propSelect == 3) {
				tempY1 = 195;
			}

			// The arrows bounce using the shared ImagesUtil counters: changeValue moves by changes
			// each frame, and changes flips sign every changeCount frames.
			ImagesUtil.drawArrow(g, 2, tempX1 - ImagesUtil.changeValue, tempY1);
			ImagesUtil.drawArrow(g, 3, tempX2 + ImagesUtil.changeValue, tempY1);
			ImagesUtil.changeTime++;
			if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
				ImagesUtil.changes *= -1;
				ImagesUtil.changeTime = 0;
			}
			ImagesUtil.changeValue += ImagesUtil.changes;
		} else if (propSelect == 0 || propSelect == 1) {
			CondottiereAbility abt = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility();

			// The highlight sits on the bag slot, 46 pixels apart, and the name tooltip is placed
			// to its left, at least at x 0.
			int tempX = 25;
			int tempY = 132;

			int tipX = tempX;
			int tipY = tempY + 30;

			ItemValue item = null;
			switch (propSelect) {
			case 0:
				item = abt.getPetBags().getByKey((short) 0);
				break;
			case 1:
				tempX += 46;
				tipX += 46;
				item = abt.getPetBags().getByKey((short) 1);
				break;
			}

			ItemValue.drawItemSelected(g, tempX, tempY);
			if (item != null) {
				String name = item.getMaxName();
				int length = name.length();
				// The tooltip width is one fontWidth per character plus 5 pixels of padding on
				// each side.
				int length1 = Util.fontWidth * length;

				length1 += 2 * 5;

				tipX = tipX - length1;
				if (tipX < 0) {
					tipX = 0;
				}

				ImagesUtil.drawSkillFrame(g, tipX, tipY, length1,
						Util.fontHeight + 4, 0, 204);

				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.setColor(ItemValue.COLOR_ITEM[item.itemBase.getColor()]);
				g.drawString(name, tipX + 5, tipY + 2, 20);
			} else {
				String name = "药剂";
				final int length = name.length();
				int length1 = Util.fontWidth * length;

				length1 += 2 * 5;

				if (choiceSelect == 2 || choiceSelect == 3) {
					tipX = tipX - length1;
				}
				ImagesUtil.drawSkillFrame(g, tipX, tipY, length1,
						Util.fontHeight + 4, 0, 204);

				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.setColor(0xFFFFFF);
				g.drawString(name, tipX + 5, tipY + 2, 20);
			}

		} else {
			// Arrow rows for the attribute boxes step 23 pixels apart from y 90, matching
			// drawPetProp. Boxes 8 and 9 share the row 92 pixels down, with box 9 shifted 96
			// pixels right.
			int tempX1 = 106;
			int tempY1 = 90;

			int tempX2 = 169;

			switch (propSelect) {
			case 5:
				tempY1 += 23;
				break;
			case 6:
				tempY1 += 46;
				break;
			case 7:
				tempY1 += 69;
				break;
			case 8:
				tempX2 += 32;
				tempY1 += 92;
				break;
			case 9:
				tempX1 += 96;
				tempX2 += 32 + 96;
				tempY1 += 92;
				break;
			}

			ImagesUtil.drawArrow(g, 2, tempX1 - ImagesUtil.changeValue, tempY1);
			ImagesUtil.drawArrow(g, 3, tempX2 + ImagesUtil.changeValue, tempY1);
			ImagesUtil.changeTime++;
			if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
				ImagesUtil.changes *= -1;
				ImagesUtil.changeTime = 0;
			}
			ImagesUtil.changeValue += ImagesUtil.changes;
		}
	}

	/**
	 * Draws a 4-pixel-wide, 9-pixel-tall threshold marker: two dark columns (red for index 0, blue
	 * otherwise), then a brown column and a gold one.
	 */
	private void drawPrecent(Graphics g, int index, int x, int y) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		int col2 = 0xAA5604;
		int col3 = 0xFFC600;
		int col1;
		if (index == 0) {
			col1 = 0x3D0000;
		} else {
			col1 = 0x010642;
		}

		for (int i = 0; i < 4; i++) {
			if (i < 2) {
				g.setColor(col1);
			} else if (i == 2) {
				g.setColor(col2);
			} else {
				g.setColor(col3);
			}
			g.drawLine(x, y, x, y);
			g.drawLine(x + 1, y + 1, x + 1, y + 7);
			g.drawLine(x, y + 8, x, y + 8);

			x++;
		}
	}

	private void drawPetProp(Graphics g) {
		HighGraphics.fillRect(g, 8, 24, 304, 209, 0x4E4056);

		HighGraphics.fillRect(g, 176, 56, 127, 118, 0x191D19);
		HighGraphics.drawRect(g, 176, 56, 127, 118, 0x777777);

		UIUtil.drawBoxFrame(g, 7, 50, 307, 159);

		final int[] propValue = role.getCondottiereAbility().getPropValue();

		drawPetName(g, propValue);

		int tempX = 113;
		int tempY = 86;
		// Six attribute boxes stacked 23 pixels apart. The sixth is drawn 96 pixels right on the
		// fifth's row, because tempY has already advanced when it is drawn; these are propSelect 4
		// to 9.
		for (int i = 0; i < 6; i++) {
			ColorWidget.draw(g, (i == 5 ? tempX + 96 : tempX),
					(i == 5 ? tempY - 23 : tempY), (i == 4 || i == 5 ? 86
							: 54), 18, 0xC0B8AC, 0x232D28);
			if (i == 0) {
				ImagesUtil.drawSmallFonts(g, 1, tempX + 6, tempY + 4);
				UIUtil.drawShuziRight(g, 0, propValue[2], tempX + 50,
						tempY + 5);
			} else if (i == 1) {
				ImagesUtil.drawSmallFonts(g, 0, tempX + 6, tempY + 4);
				UIUtil.drawShuziRight(g, 0, propValue[3], tempX + 50,
						tempY + 5);

			} else if (i == 2) {
				ImagesUtil.drawSmallFonts(g, 6, tempX + 6, tempY + 4);
				UIUtil.drawShuziRight(g, 0, propValue[4], tempX + 50,
						tempY + 5);

			} else if (i == 3) {
				ImagesUtil.drawSmallFonts(g, 7, tempX + 6, tempY + 4);
				UIUtil.drawShuziRight(g, 0, propValue[5], tempX + 50,
						tempY + 5);

			} else if (i == 4) {
				ImagesUtil.drawSmallFonts(g, 20, tempX + 6, tempY + 4);
				UIUtil.drawShuziSplashRight(g, 0, propValue[6], 125,
						tempX + 80, tempY + 5);
			} else if (i == 5) {
				tempX += 96;
				tempY -= 23;
				ImagesUtil.drawSmallFonts(g, 21, tempX + 6, tempY + 4);
				UIUtil.drawShuziSplashRight(g, 0, propValue[7], 60,
						tempX + 80, tempY + 5);
			}
			tempY += 23;
		}
		tempX = 21;
		tempY = 60;
		ImagesUtil.drawSmallFonts(g, 12, tempX, tempY);
		// When propValue[10] is non-zero, one less than it is passed as drawShuziNeg's first
		// argument; zero is passed as is.
		if (propValue[10] == 0) {
			UIUtil.drawShuziNeg(g, propValue[10], propValue[8], propValue[9],
					tempX + 44, tempY + 2);
		} else {
			UIUtil.drawShuziNeg(g, propValue[10] - 1, propValue[8],
					propValue[9], tempX + 44, tempY + 2);
		}

		tempY += 18;
		ImagesUtil.drawSmallFonts(g, 8, tempX, tempY);
		UIUtil.drawShuzi(g, 0, propValue[11], tempX + 44, tempY + 2);

		tempY += 18;
		ImagesUtil.drawSmallFonts(g, 13, tempX, tempY);
		UIUtil.drawShuzi(g, 0, propValue[12], tempX + 44, tempY + 2);

		tempY += 18;
		ImagesUtil.drawSmallFonts(g, 9, tempX, tempY);
		int tempX1 = UIUtil.drawShuzi(g, 0, propValue[13], tempX + 44,
				tempY + 2);
		ImagesUtil.drawPercent(g, 0, tempX1, tempY + 2);

		tempX1 = 184;
		int tempY2 = 88 + 50;
		ImagesUtil.drawSmallFonts(g, 5, tempX1, tempY2);
		UIUtil.drawShuziRight(g, 0, propValue[14], tempX1 + 43, tempY2 + 3);

		tempY2 += 18;
		ImagesUtil.drawSmallFonts(g, 3, tempX1, tempY2);
		UIUtil.drawShuziRight(g, 0, propValue[16], tempX1 + 43, tempY2 + 3);

		tempX1 += 68;
		tempY2 -= 18;
		ImagesUtil.drawSmallFonts(g, 2, tempX1, tempY2);
		UIUtil.drawShuziRight(g, 0, propValue[15], tempX1 + 43, tempY2 + 3);

		tempY2 += 18;
		ImagesUtil.drawSmallFonts(g, 4, tempX1, tempY2);
		UIUtil.drawShuziRight(g, 0, propValue[17], tempX1 + 43, tempY2 + 3);

		tempX = 21;
		tempY = 150 + 24;

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		final int hpmax = propValue[19];
		final int mpmax = propValue[21];

		// HP and MP are kept between 0 and their maximum for display. A value above the maximum is
		// also written back to the role, and a dead mercenary shows 0 for both.
		int hp = role.getCurHp();
		if (hp < 0) {
			hp = 0;
		}

		if (hp > hpmax) {
			hp = hpmax;
			role.setCurHp(hp);
		}

		int mp = role.getCurMp();
		if (mp < 0) {
			mp = 0;
		}

		if (mp > mpmax) {
			mp = mpmax;
			role.setCurMp(mp);
		}
		
		if (role.getCondottiereAbility().isDead == 1) {
			hp = 0;
			mp = 0;
		}

		GameController.drawHP(g, tempX, tempY, 82, hp, hpmax, true, true);
		// The threshold marker sits at percent * 82 / 100 pixels into the 82-pixel bar; for
		// example 50 gives 41.
		int tempLength = lifePersent * 82 / 100;
		drawPrecent(g, 0, tempX + tempLength, tempY);

		tempY += 22;
		GameController.drawMP(g, tempX, tempY, 82, mp, mpmax, true, true);

		tempLength = manaPersent * 82 / 100;
		drawPrecent(g, 1, tempX + tempLength, tempY);

		tempY = 150 + 24;
		int length = Util.getIntLength(hp);
		// Centres "hp/max" in 100 pixels at 7 pixels per character, slash included. For hp 350 and
		// max 1200, (3 + 4 + 1) * 7 = 56, so x = (100 - 56) / 2 + 21 = 43.
		int x = ((100 - ((length + Util.getIntLength(propValue[19]) + 1) * 7)) / 2)
				+ tempX; // 血
		UIUtil.drawShuziSplash(g, 0, hp, propValue[19], x, tempY - 10);

		tempY += 22; // 法
		length = Util.getIntLength(mp);
		x = ((100 - ((length + Util.getIntLength(propValue[21]) + 1) * 7)) / 2)
				+ tempX;
		UIUtil.drawShuziSplash(g, 0, mp, propValue[21], x, tempY - 10);

		tempX = 21;
		tempY = 128;
		// Draws the two pet bag cells 46 pixels apart with any potion in them, using the same keys
		// 0 and 1 as propSelect.
		for (short bagKey = 0; bagKey < 2; bagKey++) {
			ImagesUtil.getAnimiItemsBox().drawModule(g, tempX, tempY, 13);
			CondottiereAbility abt = RoleContainer.getIns().getCondottiere().getCondottiereAbility();
			ItemValue iv = abt.getPetBags().getByKey(bagKey);
			if (iv != null) {
				iv.draw(g, tempX + 17, tempY + 18, true);
			}
			tempX += 46;
		}
		HighGraphics.clipScreen(g);
		ScrollText.getInstance1().drawScroll(g);
	}

	/**
	 * Builds the skill detail tip: the name in green, the description, the cooldown, level and
	 * current effect once learned, then the next-level text and the required hero level.
	 */
	private void changeDetail(SkillShow curSkill) {

		StringBuffer sb = new StringBuffer();
		int index = SkillDesc.getInstace().getSkillIndexAt(curSkill.id);
		String name = SkillDesc.getInstace().skillName[index];
		String desc = SkillDesc.getInstace().desc[index];

		sb.append(MultiText.getColorString(0x18C20A, name));

		sb.append("/m");
		sb.append(desc);
		sb.append("/m");

		if (curSkill.availLevel > 0) {
			int cooltime = curSkill.skillCoolTime;

			// The cooldown is in milliseconds and shown with one decimal digit only when it is
			// non-zero: 2500 gives "2.5", 3000 gives "3". Values under 100 are not shown.
			if (cooltime >= 100) {
				sb.append("冷却时间:").append(cooltime / 1000);
				int dottime = cooltime % 1000 / 100;
				if (dottime > 0) {
					sb.append(".").append(dottime);
				}
				sb.append("/m");
			}

			sb.append("当前等级:");
			sb.append(curSkill.availLevel);
			sb.append('级');
			sb.append("/m");
			sb.append(curSkill.curDesc);
			sb.append("/m");
		}

		sb.append("下一等级");
		sb.append("/m");
		sb.append(curSkill.nextDesc);

		// 角色等级
		int needlevel = curSkill.availLevel + curSkill.needLevel;
		int playerlevel = RoleContainer.getIns().getHero().getAbility().level;

		// The required level is availLevel plus needLevel, and is shown in red while the hero's
		// level is below it.
		String strneedlevel = "需要人物等级:" + needlevel;

		if (playerlevel < needlevel) {
			sb.append(MultiText.getColorString(0XFF0000, strneedlevel));
		} else {
			sb.append(MultiText.getColorString(0XDDDDDD, strneedlevel));
		}

		int color = 0xFFFFFF;
		if (curSkill.level == 0) {
			color = 0xFFFFFF;
		}
		MessageBox.getTip().init(sb.toString(), (byte) 0, color, (byte) 1);
	}

	private void keySkillState(final int key) {
		// Confirming shows the detail tip and the upgrade menu together and sets isTip, so the
		// next keys go to KeyTipState.
		if (key == 21 || key == 5) {
			CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
			final SkillShow skill = conRole.getCondottiereAbility().getSkillShowAt(
					skillSelect);
			changeDetail(skill);
			initMenu();
			isTip = true;
		} else if (key == 22) {
			flag = 102;
		} else if (key == 1 || key == 2) {
			// Down or right steps to the next skill and stops at 4. Up or left steps back, and
			// stepping back from 0 hands focus to the tab bar.
			skillSelect++;
			if (skillSelect > 4) {
				skillSelect = 4;
			}
		} else if (key == 3 || key == 0) {
			skillSelect--;
			if (skillSelect == -1) {
				skillSelect = 0;
				flag = 102;
			}
		}
	}

	/**
	 * Painted in two passes so the selection frame and the name tooltip of the selected skill lie
	 * over every icon and connector line.
	 */
	private void drawSkill(Graphics g) {
		UIUtil.drawSmallBox(g, 7, 24, 306, 183, 0x161514, 0xff);
		g.setColor(0x324239);
		g.drawLine(12, 39, 308, 39);
		g.drawLine(12, 192, 308, 192);

		HighGraphics.drawImage(g, ImagesUtil.imgFontBag, 244, (Util.fontHeight - 11) / 2 + 40, 104,77,36,11,17);
		UIUtil.drawShuzi(g, 0, role.getCondottiereAbility().skillPoints, 283, (Util.fontHeight - 11)
				/ 2 + 42);

		HighGraphics.clipScreen(g);

		for (byte i = 0; i < 5; i++) {
			int tempX = 90;
			int tempY = 44;
			// The five icons zigzag: even indexes at x 90 and y 44, 93 and 142, odd ones at x 197
			// and y 72 and 121. Learned skills sit 3 pixels lower, unlearned ones 7.
			if (i == 2) {
				tempY += 49;
			} else if (i == 4) {
				tempY += 98;
			} else if (i == 1 || i == 3) {
				tempX = 90 + 107;
				tempY = 72;
				if (i == 3) {
					tempY += 49;
				}
			}

			SkillShow skill = role.getCondottiereAbility().getSkillShowAt(i);
			if (skill.availLevel > 0) {
				tempY += 3;
			} else {
				tempY += 7;
			}

			g.setColor(0x324239);
			g.drawLine(11, tempY + 16, tempX, tempY + 16);

			ImagesUtil.drawSkillFrame(g, tempX, tempY, 32, 32);

			HighGraphics.clipScreen(g);
			g.drawImage(skillIcon[i], tempX + 4, tempY + 4, 20);

			if (skill.availLevel > 0) {
				if (skill.availLevel > 9) {
					tempX += 28;
				} else {
					tempX += 25;
				}
				tempY += 34;
				// The level number uses style 0 when availLevel equals level and style 4
				// otherwise, with the level mark drawn 8 pixels left of its end.
				if (skill.availLevel == skill.level) {
					tempX = UIUtil.drawShuziRight(g, 0, skill.availLevel, tempX,
							tempY);
				} else {
					tempX = UIUtil.drawShuziRight(g, 4, skill.availLevel, tempX,
							tempY);
				}
				ImagesUtil.drawLv(g, tempX - 8, tempY);
			}
		}

		for (byte i = 0; i < 5; i++) {
			int tempX = 90;
			int tempY = 44;
			if (i == 2) {
				tempY += 49;
			} else if (i == 4) {
				tempY += 98;
			} else if (i == 1 || i == 3) {
				tempX = 90 + 107;
				tempY = 72;
				if (i == 3) {
					tempY += 49;
				}
			}

			SkillShow skill = role.getCondottiereAbility().getSkillShowAt(i);
			if (skill.availLevel > 0) {
				tempY += 3;
			} else {
				tempY += 7;
			}

			if (i == skillSelect && flag == 101) {
				g.setColor(0x00ff00);
				g.drawLine(tempX + 2, tempY + 1, tempX + 32 - 3, tempY + 1);
				g.drawLine(tempX + 2, tempY + 32 - 2, tempX + 32 - 3, tempY
						+ 32 - 2);
				g.drawLine(tempX + 1, tempY + 2, tempX + 1, tempY + 32 - 3);
				g.drawLine(tempX + 32 - 2, tempY + 2, tempX + 32 - 2, tempY
						+ 32 - 3);
				g.setColor(0x1582E7);
				g.drawLine(tempX + 3, tempY + 2, tempX + 32 - 4, tempY + 2);
				g.drawLine(tempX + 3, tempY + 32 - 3, tempX + 32 - 4, tempY
						+ 32 - 3);
				g.drawLine(tempX + 2, tempY + 3, tempX + 2, tempY + 32 - 3);
				g.drawLine(tempX + 32 - 3, tempY + 3, tempX + 32 - 3, tempY
						+ 32 - 4);

				g.setColor(0x78CAF9);
				g.drawLine(tempX + 4, tempY + 3, tempX + 32 - 4, tempY + 3);
				g.drawLine(tempX + 4, tempY + 32 - 4, tempX + 32 - 4, tempY
						+ 32 - 4);
				g.drawLine(tempX + 3, tempY + 3, tempX + 3, tempY + 32 - 4);
				g.drawLine(tempX + 32 - 4, tempY + 4, tempX + 32 - 4, tempY
						+ 32 - 4);
				int index = SkillDesc.getInstace().getSkillIndexAt(skill.id);
				String name = SkillDesc.getInstace().skillName[index];
				int tempX2 = tempX + 32;
				int w = (name.length() + 2) * Util.fontWidth;
				int h = Util.fontHeight + 8;
				// The name tooltip flips to the left of the icon when it would reach x 320.
				if(tempX2 + w >= 320){
					tempX2 = tempX2 - 32 - w;
				}
				ImagesUtil.drawSkillFrame(g, tempX2, tempY + 29, w, h,
						0x232D28, 0xCC);
				HighGraphics.clipScreen(g);
				g.setColor(0xffffff);
				g.drawString(name, Util.fontWidth + tempX2, tempY + 29 + 4, 20);
			}
		}
	}
}
