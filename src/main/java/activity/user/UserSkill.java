/*
 * Shows either a currency summary or a two-tree skill screen, chosen by bigflag at construction;
 * init, keyPressed and paint each branch on it. In skill mode, flag drives a state machine. The
 * literal 101 is the top tab row, FLAG_SELECT_TYPE picks one of two skill trees, FLAG_SKILL moves
 * a cursor over the tree grid, FLAG_DETAIL shows the description and an upgrade/shortcut menu, and
 * FLAG_EQUIP picks one of six shortcut slots. Upgrade and equip requests go out through ConnPool
 * and put flag in a DOING state; doing() then polls the handler's enable flags, applies the reply
 * to the shared SkillsList and moves to the next state. paint layers its drawing according to the
 * current flag.
 */
package activity.user;

import activity.Activity;
import activity.system.Recharge;
import activity.user.shop.ShopBbs;

import adapter.SkillsList;

import common.Consts;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.menu.PopupMenu;
import control.textbox.RichTextBox;

import data.ClipImage;
import data.skill.SkillDesc;
import data.skill.SkillEquip;
import data.skill.SkillShow;
import data.skill.SkillValue;

import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.CaptionBack;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * Both bigflag and flag are inherited fields; bigflag is fixed by the constructor, while flag
 * changes with every state step.
 */
public class UserSkill extends Activity {
	/**
	 * Any bigflag other than BIGFLAG_MONEY takes the skill branch of keyPressed and paint, but
	 * init only sets up the skill screen when bigflag equals BIGFLAG_SKILL.
	 */
	public static final byte BIGFLAG_SKILL = 0;
	public static final byte BIGFLAG_MONEY = 1;

	/**
	 * States held in flag. Each DOING state is entered when a request is sent and left by doing()
	 * once the handler's reply flag is set.
	 */
	private static final byte FLAG_SELECT = 7;
	private static final byte FLAG_DOING_UPGRADE = 3;
	private static final byte FLAG_DOING_EQUIP = 4;
	private static final byte FLAG_SELECT_TYPE = 12;
	private static final byte FLAG_SKILL = 13;
	private static final byte FLAG_DETAIL = 14;
	private static final byte FLAG_EQUIP = 15;

	/**
	 * Positions 0 and 1 are the kr.value cases handled in FLAG_DETAIL: upgrade and shortcut.
	 */
	private static final String[] MENUS = { "升级", "快捷" };

	private CaptionBack caption;
	RichTextBox richBox;

	/**
	 * Money-screen button: 0 opens the shop and 1 opens the recharge screen.
	 */
	private byte selectedIndex;

	/**
	 * One pair per profession, passed to getClipImagesOfFontBag; paintMain picks the row for the
	 * hero's prof minus one, so prof is expected in 1..5.
	 */
	public static final int[][] SKILL_TYPE_INDEX = { { 13, 16 }, { 12, 16 },
			{ 15, 16 }, { 14, 16 }, { 28, 16 } };

	/**
	 * Sub-tab images per profession: cis holds variant 1 and cisSelected holds variant 0 of the
	 * same clips.
	 */
	private ClipImage[][] cis;
	private ClipImage[][] cisSelected;

	/**
	 * Which of the two skill trees is shown (0 or 1); it also selects the block of iconImgs.
	 */
	private byte currentShow;
	/**
	 * setMenu, changeDetail and both requests read this skill, so it must be set before
	 * FLAG_DETAIL is entered.
	 */
	private SkillShow curSkill;
	/**
	 * Index of curSkill within skillList.getSkills(currentShow); -1 means no cell is highlighted.
	 */
	private byte curPos;

	/**
	 * Cursor position in the skills' coordx/coordy terms; the column keys keep curCol within 0..2.
	 */
	private byte curCol;
	private byte curRow;
	/**
	 * Pixels per coordy step, the same 24 as ROW.
	 */
	private int rowHeight = 24;

	private PopupMenu pMenu;

	private RoleHero hero;
	private boolean isWait;
	private SkillsList skillList = SkillsList.getInstance();
	/**
	 * Slot labels for the six shortcuts, rebuilt by setEquipSkills on every init.
	 */
	private StringBuffer[] equipSkills;
	/**
	 * Large icons for both trees, 10 per tree, indexed tree*10+position; they are created once and
	 * kept across resume.
	 */
	private Image[] iconImgs;
	{
		equipSkills = new StringBuffer[6];
	}

	/**
	 * Shortcut slot 0..5 chosen in FLAG_EQUIP.
	 */
	private byte equipSelect;

	/**
	 * Per tree and position, whether the skill can be raised; filled by setSkillCanUp.
	 */
	private boolean[][] skillCanUp;
	{
		skillCanUp = new boolean[2][10];
	}

	/**
	 * Grid pitch used for the prerequisite arrows: COL pixels per coordx step and ROW pixels per
	 * coordy step.
	 */
	private final int COL = 47;
	private final int ROW = 24;
	private final int OFFX = 46;
	private final int OFFY = 46;

	public UserSkill(byte bigflag) {
		this.bigflag = bigflag;
	}

	@Override
	public void doing() {
		if (flag == FLAG_DOING_UPGRADE) {
			// paint draws the waiting indicator only while flag stays in a DOING state.
			isWait = true;
			if (ConnPool.getSkillHandler().plusPointEnable) {
				// Option 0 copies the refreshed skill data in; options 1 to 4 only return to the
				// detail view.
				if (ConnPool.getSkillHandler().plusPointOption == 0) {
					// Also waits for the role update. Returning here leaves plusPointEnable set,
					// so the next poll tries again.
					if (!ConnPool.getRoleHandler().propChangeEnable) {
						return;
					}
					SkillShow[][] skillsList = SkillsList.getInstance()
							.getSkillsList();
					// Learnability arrives as a flat array of 20 indexed tree*10+position; for
					// example, tree 1, position 3 reads entry 13.
					for (int i = 0; i < 2; i++) {
						for (int j = 0; j < 10; j++) {
							skillsList[i][j].canLearn = ConnPool
									.getSkillHandler().plusPointSkillCanLearn[i * 10
											+ j];
						}
					}

					// Replaces the upgraded skill in place and points curSkill at the new object,
					// so the detail text shows the new level.
					SkillsList.getInstance().setSkills(currentShow, curPos,
							ConnPool.getSkillHandler().plusPointSkillShow);
					curSkill = ConnPool.getSkillHandler().plusPointSkillShow;
					// If the upgraded skill sits in a shortcut slot, that slot is refreshed too;
					// the loop stops at the first match.
					if (skillList.getEquipedCount() > 0) {
						for (int i = 0; i < 6; i++) {
							SkillEquip equip = skillList.getEquipedSkills(i);
							if (equip == null) {
								continue;
							}

							if (equip.skill.id == curSkill.id) {
								skillList
										.setEquipedSkills(
												i,
												ConnPool.getSkillHandler().plusPointSkill);
								break;
							}
						}
					}

					// Detail text and menu are rebuilt because level and points may have changed;
					// both read the new curSkill.
					changeDetail();
					flag = FLAG_DETAIL;
					setMenu();
				} else if (ConnPool.getSkillHandler().plusPointOption == 1) {
					isWait = false;
					changeDetail();
					flag = FLAG_DETAIL;
					setMenu();
				} else if (ConnPool.getSkillHandler().plusPointOption == 2) {
					isWait = false;
					changeDetail();
					flag = FLAG_DETAIL;
					setMenu();

				} else if (ConnPool.getSkillHandler().plusPointOption == 3) {
					isWait = false;
					changeDetail();
					flag = FLAG_DETAIL;
					setMenu();

				} else if (ConnPool.getSkillHandler().plusPointOption == 4) {
					isWait = false;
					changeDetail();
					flag = FLAG_DETAIL;
					setMenu();

				}

				// Clearing the flag marks the reply as consumed; keyPressed also clears it before
				// each request, so an older reply cannot be taken for the new one.
				ConnPool.getSkillHandler().plusPointEnable = false;
			}
		} else if (flag == FLAG_DOING_EQUIP) {
			isWait = true;
			// Same poll pattern for the equip reply; option 0 is success, and any other value
			// returns to the detail view with nothing changed.
			if (ConnPool.getSkillHandler().equipEnable) {
				isWait = false;
				if (ConnPool.getSkillHandler().equipOption == 0) {
					// Builds the slot entry from the reply skill and records which slot it
					// occupies.
					SkillEquip equip = new SkillEquip(
							ConnPool.getSkillHandler().equipSkill);
					equip.bodyLoc = equipSelect;
					skillList.setEquipedSkills(equipSelect, equip);

					skillList.setEquipedSkills(ConnPool.getSkillHandler()
							.getSkillID());
					SkillValue value = skillList.getEquipedSkills(equipSelect).skill;
					// The slot icon comes from the small-icon set for that skill id and is stored
					// on SkillsList, where paintMain reads it.
					int iconID = SkillDesc.getInstace().getSmallIconID(
							value.id);
					Image img = ImagesUtil.createImage("skill/small", iconID);
					SkillsList.getInstance().setEquipSkillIconAt(equipSelect,
							img);

					// A successful equip closes the dialog and returns to the tree, not to the
					// detail view.
					flag = FLAG_SKILL;
					setMenu();
				} else {
					flag = FLAG_DETAIL;
					setMenu();
				}
				ConnPool.getSkillHandler().equipEnable = false;
			}
		}
	}

	@Override
	public void init() {
		if (bigflag == BIGFLAG_MONEY) {
			caption = new CaptionBack();
			caption.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 37),
					null);
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("元宝:用来购买商城里的收费道具./m");
			sBuffer.append("金券:用元宝兑换得到,可以购买部分收费道具.1元宝=10金券.");
			// The help text scrolls below the four amount lines. With a font height of 12 it
			// starts at y = 116 and is 202 - 116 - 5 = 81 pixels tall.
			ScrollText
					.getInstance1()
					.scrollVInit(
							sBuffer.toString(),
							32,
							Util.fontHeight * 4 + 65 + 3,
							261,
							202
									- (Util.fontHeight * 4 + 65 + 3)
									- 5);
			flag = 101;
		} else if (bigflag == BIGFLAG_SKILL) {
			cis = new ClipImage[SKILL_TYPE_INDEX.length][];
			cisSelected = new ClipImage[SKILL_TYPE_INDEX.length][];
			// Loads both variants for every profession, even though only the hero's row is drawn.
			for (int i = 0; i < SKILL_TYPE_INDEX.length; i++) {
				cis[i] = ImagesUtil.getClipImagesOfFontBag(SKILL_TYPE_INDEX[i],
						1);
				cisSelected[i] = ImagesUtil.getClipImagesOfFontBag(
						SKILL_TYPE_INDEX[i], 0);
			}

			hero = RoleContainer.getIns().getHero();
			// Shares the tab bar with UserProp and marks tab 3 as current; the tab result 98 later
			// switches to UserEquip.
			UIUtil.initTab(UserProp.TABLE);
			UIUtil.setSelectedTab(3);

			UIUtil.initSubTab(2);
			ImagesUtil.createSkillIconImgB();
			setEquipSkills();
			setSkillCanUp();
			equipSelect = 0;

			// Only missing icons are created, so repeated init calls do not reload images.
			if (iconImgs == null) {
				iconImgs = new Image[10 * 2];
			}
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 10; j++) {
					int index = i * 10 + j;
					if (iconImgs[index] == null) {
						iconImgs[index] = ImagesUtil.createImage(
								"skill/large", SkillsList.getInstance()
										.getSkillsList()[i][j].getIconID());
					}
				}
			}
			flag = 101;

		}

	}

	/**
	 * Builds labels such as "3." for an empty slot, or "3." plus the skill name when slot 3 is
	 * filled. The name is found by matching the id in both trees, and the inner break ends only
	 * the scan of the current tree.
	 */
	private void setEquipSkills() {
		for (int i = 0; i < 6; i++) {
			equipSkills[i] = new StringBuffer();
			equipSkills[i].append(i + 1);
			equipSkills[i].append('.');
			SkillEquip temp = skillList.getEquipedSkills(i);
			if (temp != null) {
				short id = temp.skill.id;
				for (int j = 0; j < 2; j++) {
					SkillShow[] list = skillList.getSkills(j);
					for (int k = 0; k < list.length; k++) {
						if (list[k].id == id) {
							equipSkills[i].append(list[k].name);
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Marks a skill as raisable only when the hero has points and the skill is either unlearned
	 * with canLearn 1 or learned below maxLevel. Level 4 of max 5 qualifies; 5 of 5 does not.
	 * Entries are set to true here, never cleared.
	 */
	private void setSkillCanUp() {
		if (hero.getAbility().skillPoints > 0) {
			for (int i = 0; i < 2; i++) {
				SkillShow[] list = skillList.getSkills(i);
				for (int j = 0; j < list.length; j++) {
					SkillShow temp = list[j];
					if (temp.level == 0) {
						if (temp.canLearn == 1) {
							skillCanUp[i][j] = true;
						}
					} else {
						if ((temp.level + 1) <= temp.maxLevel) {
							skillCanUp[i][j] = true;
						}
					}
				}
			}
		}
	}

	@Override
	public void keyPressed(int key) {
		if (bigflag == BIGFLAG_MONEY) {
			// 22 leaves the screen, 5 or 21 opens the screen for the selected button, and keys 1
			// and 3 move the selection.
			if (key == 22) {
				Controls.getInstance().clean();
				destroy();
			} else if (key == 21 || key == 5) {
				if (selectedIndex == 0) {
					show(new ShopBbs());
				} else if (selectedIndex == 1) {
					show(new Recharge());
				}
			} else if (key == 1) {
				selectedIndex = 1;
			} else if (key == 3) {
				selectedIndex = 0;
			}
		} else {
			switch (flag) {
			case FLAG_SELECT_TYPE:
				// Entering the tree starts at cell (0,0); if no skill sits there, curSkill and
				// curPos keep their earlier values.
				if (key == 1 || key == 5 || key == 21) {
					flag = FLAG_SKILL;
					SkillShow[] list = skillList.getSkills(currentShow);
					curCol = 0;
					curRow = 0;
					for (int i = 0; i < list.length; i++) {
						if (list[i].coordx == curCol
								&& list[i].coordy == curRow) {
							curSkill = list[i];
							curPos = (byte) i;
							break;
						}
					}

				} else if (key == 22 || key == 3) {
					flag = 101;
				} else {
					// The tree switches only when the reply fits the current tree: 99 from tree 0,
					// 98 from tree 1. The cursor then resets to (0,0).
					KeyResult keyResult = UIUtil.subTabKeyPressed(key);
					if (keyResult.value == 99) {
						if (currentShow == 0) {
							currentShow = UIUtil.getSelectedSubTab();
							curSkill = skillList.getSkills(currentShow)[0];
							curCol = 0;
							curRow = 0;
							// getNearSkill finds a cell only for keys 0 and 2; for other keys it
							// returns -1, so curPos becomes -1 and no cell is highlighted until
							// the cursor moves.
							int index = getNearSkill(curCol, curRow, key);
							curPos = (byte) index;
						}
					} else if (keyResult.value == 98 && currentShow == 1) {
						currentShow = UIUtil.getSelectedSubTab();
						curSkill = skillList.getSkills(currentShow)[0];
						curCol = 0;
						curRow = 0;
						int index = getNearSkill(curCol, curRow, key);
						curPos = (byte) index;
					}
				}
				break;
			case FLAG_SKILL:
				// setMenu and changeDetail both read curSkill, which is set while browsing.
				if (key == 5 || key == 21) {
					setMenu();
					changeDetail();
					flag = FLAG_DETAIL;
				} else if (key == 22) {
					flag = FLAG_SELECT_TYPE;
					curSkill = null;
				} else if (key == 0) {

					// Keys 0 and 2 move within the current coordx column to the nearest skill with
					// a smaller or larger coordy; with none in that direction nothing changes.
					int index = getNearSkill(curCol, curRow, 3);
					if (index > -1) {
						curPos = (byte) index;
						SkillShow[] list = skillList.getSkills(currentShow);
						curCol = list[index].coordx;
						curRow = list[index].coordy;
						curSkill = list[index];
					}

				} else if (key == 2) {
					int index = getNearSkill(curCol, curRow, 1);
					if (index > -1) {
						curPos = (byte) index;
						SkillShow[] list = skillList.getSkills(currentShow);
						curCol = list[index].coordx;
						curRow = list[index].coordy;
						curSkill = list[index];
					}

				} else if (key == 3) {
					// Steps to the previous coordx column and snaps to the skill there nearest the
					// current coordy. If neither coordinate changed, as in column 0, control
					// returns to tree selection.
					int oldcol = curCol;
					int oldrow = curRow;
					if (curCol > 0) {
						curCol = (byte) (curCol - 1);
						int index = getNearSkill(curCol, curRow, 0);
						if (index > -1) {
							curPos = (byte) index;
							SkillShow[] list = skillList.getSkills(currentShow);
							curCol = list[index].coordx;
							curRow = list[index].coordy;
							curSkill = list[index];
						}

					}
					if (oldcol == curCol && oldrow == curRow) {
						flag = FLAG_SELECT_TYPE;
					}
				} else if (key == 1) {
					// Steps to the next column, at most column 2, picking the skill nearest by
					// coordy. If that column holds no skill, curCol still advances while curSkill
					// and curPos stay.
					if (curCol < 2) {
						curCol = (byte) (curCol + 1);
						int index = getNearSkill(curCol, curRow, 2);
						if (index > -1) {
							curPos = (byte) index;
							SkillShow[] list = skillList.getSkills(currentShow);
							curCol = list[index].coordx;
							curRow = list[index].coordy;
							curSkill = list[index];
						}
					}
				}
				break;
			case FLAG_DETAIL:
				// getKeySuper values 7 to 16 go to the popup menu; a result with button 0 carries
				// the chosen item's position in MENUS.
				int keySuper = Keys.getKeySuper();

				if (keySuper >= 7 && keySuper <= 16) {
					KeyResult kr = pMenu.keyPressed(key);
					if (kr.button == 0) {
						switch (kr.value) {
						case 0:
							if (flag == FLAG_DETAIL) {
								// Clears both reply flags before sending, so doing() acts only on
								// the reply to this request.
								flag = FLAG_DOING_UPGRADE;
								ConnPool.getRoleHandler().propChangeEnable = false;
								ConnPool.getSkillHandler().plusPointEnable = false;
								ConnPool.getSkillHandler().reqPlusPoint(
										curSkill.id);
							}
							break;
						case 1:
							flag = FLAG_EQUIP;
							break;
						}
						Keys.clean();
					}
				} else if (key == 22 || key == 5 || key == 21) {
					flag = FLAG_SKILL;
				} else {
					if (key == 3 || key == 1) {
						MessageBox.getTip().keyPressed(key);
					}
				}
				break;
			case FLAG_EQUIP:
				keySuper = Keys.getKeySuper();
				// keySuper 1 and 6 step through the slots with wraparound: stepping back from 0
				// gives 5, and stepping forward from 5 gives 0.
				if (key == 22) {
					flag = FLAG_DETAIL;
				} else if (keySuper == 1) {
					if (equipSelect > 0) {
						equipSelect--;
					} else {
						equipSelect = 5;
					}
				} else if (keySuper == 6) {
					if (equipSelect < 5) {
						equipSelect++;
					} else {
						equipSelect = 0;
					}
				}

				// keySuper 8 to 16 both choose and confirm. Values 8 to 13 select slots 0 to 5
				// directly (10 picks slot 2), 14 to 16 keep the current slot, and the request goes
				// out either way.
				if (keySuper >= 8 & keySuper <= 16) {
					int index = keySuper - 8;
					if (index < 6) {
						equipSelect = (byte) index;
					}
					// doEquipment checks flag itself, so if key 22 has already switched to
					// FLAG_DETAIL in this call, no request is sent.
					doEquipment();
				} else {
					if (key == 5 || key == 21) {
						doEquipment();
					}
				}
				break;
			case 101: {
				// Keys 1, 5 or 21 enter tree selection and 22 leaves the screen. Other keys go to
				// the tab bar, where 98 switches to UserEquip and 101 or 97 enter tree selection.
				if (key == 1 || key == 5 || key == 21) {
					flag = FLAG_SELECT_TYPE;
				} else if (key == 22) {
					Controls.getInstance().clean();
					destroy();
				} else {
					KeyResult kr = UIUtil.tabKeyPressed(key);
					if (kr.value == 101 || kr.value == 97) {
						flag = FLAG_SELECT_TYPE;
					} else if (kr.value == 98) {
						Controls.getInstance().clean();
						switchTo(new UserEquip());
					}
				}
			}
				break;
			}
		}

	}

	/**
	 * Loads the shared MessageBox tip with the coloured name and description. Cooldown and current
	 * level appear only once availLevel is above 0, followed by the next-level text and the
	 * required hero level.
	 */
	private void changeDetail() {
		StringBuffer sb = new StringBuffer();

		int index = SkillDesc.getInstace().getSkillIndexAt(curSkill.id);
		sb.append(MultiText.getColorString(0x18c20a,
				SkillDesc.getInstace().skillName[index]));
		sb.append("/m");
		sb.append(SkillDesc.getInstace().desc[index]);
		sb.append("/m");

		if (curSkill.availLevel > 0) {
			int cooltime = curSkill.skillCoolTime;
			// Shown as whole units plus one tenth digit: 2500 gives "2.5", 3000 gives "3", and
			// 2050 gives "2" since its tenth digit is 0. Values under 100 skip the line.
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

		// Required hero level is availLevel plus needLevel, for example 2 + 10 = 12. It is red
		// when the hero's level is below that and grey otherwise.
		int needlevel = curSkill.availLevel + curSkill.needLevel;
		int playerlevel = RoleContainer.getIns().getHero().getAbility().level;
		String strneedlevel = "需要人物等级:" + needlevel;
		if (playerlevel < needlevel) {
			sb.append(MultiText.getColorString(0xff0000, strneedlevel));
		} else {
			sb.append(MultiText.getColorString(0xdddddd, strneedlevel));
		}
		MessageBox tip = MessageBox.getTip();
		// The tip colour is white in both branches.
		int color = 0xffffff;
		if (curSkill.level == 0) {
			color = 0xffffff;
		}
		tip.init(sb.toString(), (byte) 0, color, (byte) 1);
	}

	/**
	 * Upgrade is enabled when canLearn is 1 and the hero has at least one point. Shortcut is
	 * enabled only for a learned skill whose skillType is not 0. The shared PopupMenu is fetched
	 * once and re-initialised on each call.
	 */
	private void setMenu() {
		boolean ifSkillPoints;
		if (RoleContainer.getIns().getHero().getAbility().skillPoints >= 1) {
			ifSkillPoints = true;
		} else {
			ifSkillPoints = false;
		}
		boolean canUp = curSkill.canLearn == 1 && ifSkillPoints;
		boolean canEquipment = true;
		if (curSkill.availLevel == 0) {
			canEquipment = false;
		} else {
			if (curSkill.skillType == 0) {
				canEquipment = false;
			}
		}
		if (pMenu == null) {
			pMenu = PopupMenu.getInstance1();
		}
		// With a font height of 12, the menu top is 280 - 2 * 22 = 236.
		int x = Util.fontWidth * 3 + 218;
		int y = 280
				- MENUS.length * (Util.fontHeight + 10);
		pMenu.init(MENUS, new boolean[] { canUp, canEquipment }, x, y, false);
	}

	// direction 0/2 picks the closest skill in the column, 3 searches upwards, 1 downwards
	private int getNearSkill(int col, int row, int key) {
		// Only skills in column curCol are compared and the col argument is not read, so callers
		// set curCol first. The best distance starts at 9 and a tie keeps the earlier entry. With
		// coordy 0, 2, 4 and row 3, direction 3 picks 2, direction 1 picks 4, and direction 0
		// picks whichever of 2 and 4 is listed first. Any other key returns -1.
		int index = -1;
		if (key == 0 || key == 2) {
			SkillShow[] list = skillList.getSkills(currentShow);
			index = -1;
			int len = 9;
			for (int i = 0; i < list.length; i++) {
				if (list[i].coordx == curCol) {
					int length = Math.abs(list[i].coordy - row);
					if (length < len) {
						index = i;
						len = length;
					}
				}
			}
		} else if (key == 3 || key == 1) {
			SkillShow[] list = skillList.getSkills(currentShow);
			index = -1;
			int len = 9;
			for (int i = 0; i < list.length; i++) {
				if (list[i].coordx == curCol) {
					if (key == 3) {
						if (list[i].coordy < row) {
							int length = Math.abs(list[i].coordy - row);
							if (length < len) {
								index = i;
								len = length;
							}
						}
					} else {
						if (list[i].coordy > row) {
							int length = Math.abs(list[i].coordy - row);
							if (length < len) {
								index = i;
								len = length;
							}
						}
					}
				}
			}
		}

		return index;
	}

	/**
	 * Sends the equip request for curSkill into slot equipSelect and enters FLAG_DOING_EQUIP,
	 * which doing() polls; it does nothing outside FLAG_EQUIP.
	 */
	private void doEquipment() {
		if (flag == FLAG_EQUIP) {
			flag = FLAG_DOING_EQUIP;
			ConnPool.getSkillHandler().reqEquip(equipSelect, curSkill.id);
		}
	}

	/**
	 * Dims the screen and draws a centred box with a title strip and six slot rows, the selected
	 * row on a filled bar. With a 12 by 12 font the body is 92 wide and 92 tall.
	 */
	private void paintEquip(Graphics g) {
		int height = Util.fontHeight * 6 + 20;
		int width = Util.fontWidth * 6 + 20;
		int x = (Consts.SCREEN_W - width) / 2;
		int y = (Consts.SCREEN_H - height) / 2;
		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0,
				0xbf);
		UIUtil.drawSmallBox(g, x, y - Util.fontHeight - 7, width, Util.fontHeight + height + 7, 0, 0xcc);
		y -= Util.fontHeight + 7;
		UIUtil.drawTraceString(g, "设置快捷键", 0, Consts.SCREEN_W / 2, y + 5, 0xffff00, 0x00, Graphics.TOP | Graphics.HCENTER);
		y += Util.fontHeight + 7;
		for (int i = 0; i < 6; i++) {
			if (i == equipSelect) {
				g.setColor(0x513a2c);
				g.fillRect(x + 5, y + 5, width - 10, Util.fontHeight);
				g.setColor(0xfdc363);
			} else {
				g.setColor(0xffffff);
			}
			SkillEquip equip = skillList.getEquipedSkills(i);
			if (equip == null) {
				g.drawString((i + 1) + "键:<空>", x + 5, y + 5,
						Graphics.TOP | Graphics.LEFT);
			} else {
				SkillDesc sd = SkillDesc.getInstace();
				int index = sd.getSkillIndexAt(equip.skill.id);
				g.drawString((i + 1) + "键:" + sd.skillName[index], x + 5,
						y + 5, Graphics.TOP | Graphics.LEFT);
			}
			y += Util.fontHeight;
		}
	}

	/**
	 * Identity mappings. Callers pass a coordy-derived value to getX and a coordx-derived one to
	 * getY, so the tree is drawn transposed: coordy sets screen x and coordx sets screen y.
	 */
	public static int getX(int y) {
		return (y);
	}

	private static int getY(int x) {
		return (x);
	}

	/**
	 * Arrows are drawn in a first pass, so the cells drawn afterwards sit on top of them. Each
	 * cell is 32 pixels with cursor border, level badge and icon, followed by the remaining skill
	 * points.
	 */
	private void drawSkillTree(Graphics g, int index) {
		int x = 46;
		int y = 46;
		g.setColor(0x00f0ff);
		SkillShow[] list = skillList.getSkills(index);
		for (int i = 0; i < list.length; i++) {
			SkillShow temp = list[i];
			if (temp.preSkill.length <= 0) {
				continue;
			}
			for (int j = 0; j < temp.preSkill.length; j++) {
				// Each prerequisite is looked up in the same tree; arrow style 0 means that
				// prerequisite is learned (availLevel above 0), and style 1 means it is not.
				SkillShow preSkill = SkillsList.getInstance()
						.getSkillAt(index, temp.preSkill[j]);
				int startCol = preSkill.coordx;
				int startRow = preSkill.coordy;
				int endCol = temp.coordx;
				int endRow = temp.coordy;
				int cols = Math.abs(startCol - endCol);
				int rows = Math.abs(startRow - endRow);
				// Same coordx: a straight arrow across the gap. From coordy 0 to 2 it starts at
				// 0*24+46+32 = 78 and ends at 46+2*24 = 94, giving a length of 16.
				if (cols == 0) {
					int startX = startCol * COL + x + 16 + 5;
					int startY = startRow * ROW + y + 32;
					int endY = y + endRow * ROW;
					int length = endY - startY;
					if (preSkill.availLevel > 0) {
						ImagesUtil.drawArrowDown(g, 0, getX(startY),
								getY(startX), length);
					} else {
						ImagesUtil.drawArrowDown(g, 1, getX(startY),
								getY(startX), length);
					}
				} else if (cols == 1) {
					if (rows == 1) {
						if (startCol > endCol) {
							int startX = x + startCol * COL;
							int startY = startRow * ROW + y + 16;
							if (preSkill.availLevel > 0) {
								ImagesUtil.drawArrowRightDown(g, 0,
										getX(startY) + 15, getY(startX), 15);
							} else {
								ImagesUtil.drawArrowRightDown(g, 1,
										getX(startY) + 15, getY(startX), 15);
							}
						} else {
							int startX = startCol * COL + x + 32
									+ 5;
							int startY = startRow * ROW + y + 16;
							if (preSkill.availLevel > 0) {
								ImagesUtil
										.drawArrowLeftDown(g, 0, getX(startY),
												getY(startX) - 1, 12);
							} else {
								ImagesUtil
										.drawArrowLeftDown(g, 1, getX(startY),
												getY(startX) - 1, 12);
							}
						}
					} else if (rows == 2) {
						if (startCol > endCol) {
							int startX = x + startCol * COL;
							int startY = startRow * ROW + y + 16;
							if (preSkill.availLevel > 0) {
								ImagesUtil.drawArrowRightDown(g, 0,
										getX(startY) + 15, getY(startX), 15);
							} else {
								ImagesUtil.drawArrowRightDown(g, 1,
										getX(startY) + 15, getY(startX), 15);
							}
						} else {
							int startX = startCol * COL + x + 32
									+ 5;
							int startY = startRow * ROW + y + 32;
							if (preSkill.availLevel > 0) {
								ImagesUtil
										.drawArrowLeftDown(g, 0, getX(startY),
												getY(startX) - 1, 12);
							} else {
								ImagesUtil
										.drawArrowLeftDown(g, 1, getX(startY),
												getY(startX) - 1, 12);
							}
						}
					}

				}
			}
		}
		for (int i = 0; i < list.length; i++) {
			int tempX = x;
			SkillShow temp = list[i];
			// coordx 0, 1 and 2 give offsets 5, 52 and 99, which are 47 apart like COL; other
			// values get no offset.
			if (temp.coordx == 0) {
				tempX = tempX + 5;
			} else if (temp.coordx == 1) {
				tempX = tempX + 52;
			} else if (temp.coordx == 2) {
				tempX = tempX + 99;
			}

			// Cell at screen x = coordy*24+46 and y = 46+offset, so coordx 1, coordy 2 lands at
			// (94, 98).
			int tx = getX(temp.coordy * rowHeight + 46);
			int ty = getY(tempX);
			g.setClip(tx, ty, 32, 32);
			g.setColor(0xad9d86);
			g.fillRect(tx + 1, ty + 1, 30, 30);
			ImagesUtil.drawSkillFrame(g, tx, ty, 32, 32);

			// Three nested coloured borders mark the cursor cell, only while the tree is being
			// browsed.
			if (flag == FLAG_SKILL && i == curPos) {
				g.setClip(tx, ty, 32, 32);
				g.setColor(0x00ff00);
				g.drawLine(tx + 2, ty + 1, tx + 32 - 3, ty + 1);
				g.drawLine(tx + 2, ty + 32 - 2, tx + 32 - 3, ty + 32 - 2);
				g.drawLine(tx + 1, ty + 2, tx + 1, ty + 32 - 3);
				g.drawLine(tx + 32 - 2, ty + 2, tx + 32 - 2, ty + 32 - 3);

				g.setColor(0x1582e7);
				g.drawLine(tx + 3, ty + 2, tx + 32 - 4, ty + 2);
				g.drawLine(tx + 3, ty + 32 - 3, tx + 32 - 4, ty + 32 - 3);
				g.drawLine(tx + 2, ty + 3, tx + 2, ty + 32 - 3);
				g.drawLine(tx + 32 - 3, ty + 3, tx + 32 - 3, ty + 32 - 4);

				g.setColor(0x78caf9);
				g.drawLine(tx + 4, ty + 3, tx + 32 - 4, ty + 3);
				g.drawLine(tx + 4, ty + 32 - 4, tx + 32 - 4, ty + 32 - 4);
				g.drawLine(tx + 3, ty + 3, tx + 3, ty + 32 - 4);
				g.drawLine(tx + 32 - 4, ty + 4, tx + 32 - 4, ty + 32 - 4);
			}

			// Level badge in the cell's lower right corner, drawn only for learned skills.
			if (temp.availLevel > 0) {
				int tmpX = tx + 24;
				int tmpY = ty + 22;
				g.setClip(tmpX, tmpY, 20, 20);
				g.setColor(0x000000);
				g.fillRect(tmpX + 3, tmpY + 3, 15, 13);

				g.setColor(0x181c18);
				g.drawLine(tmpX + 7, tmpY, tmpX + 16, tmpY);
				g.drawLine(tmpX + 17, tmpY + 1, tmpX + 17, tmpY + 1);
				g.drawLine(tmpX + 18, tmpY + 2, tmpX + 18, tmpY + 15);
				g.drawLine(tmpX + 17, tmpY + 16, tmpX + 17, tmpY + 16);
				g.drawLine(tmpX + 2, tmpY + 17, tmpX + 16, tmpY + 17);
				g.drawLine(tmpX + 1, tmpY + 16, tmpX + 1, tmpY + 16);
				g.drawLine(tmpX, tmpY + 10, tmpX, tmpY + 15);

				g.setColor(0xbdb284);
				if (flag == FLAG_SKILL && i == curPos) {
					g.setColor(0x00ff00);
				}
				g.drawLine(tmpX + 6, tmpY + 1, tmpX + 16, tmpY + 1);
				g.drawLine(tmpX + 17, tmpY + 2, tmpX + 17, tmpY + 15);
				g.drawLine(tmpX + 2, tmpY + 16, tmpX + 16, tmpY + 16);
				g.drawLine(tmpX + 1, tmpY + 8, tmpX + 1, tmpY + 15);
				if (flag == FLAG_SKILL && i == curPos) {
					g.setColor(0x1582e7);
					g.drawLine(tmpX + 5, tmpY + 2, tmpX + 16, tmpY + 2);
					g.drawLine(tmpX + 16, tmpY + 3, tmpX + 16, tmpY + 14);
					g.drawLine(tmpX + 2, tmpY + 15, tmpX + 16, tmpY + 15);
					g.drawLine(tmpX + 2, tmpY + 7, tmpX + 2, tmpY + 14);

					g.setColor(0x78caf9);
					g.drawLine(tmpX + 4, tmpY + 3, tmpX + 15, tmpY + 3);
					g.drawLine(tmpX + 15, tmpY + 4, tmpX + 15, tmpY + 13);
					g.drawLine(tmpX + 3, tmpY + 14, tmpX + 15, tmpY + 14);
					g.drawLine(tmpX + 3, tmpY + 6, tmpX + 3, tmpY + 13);
				}
				// Centres the number on tmpX+9 by moving left half its width; two digits move it
				// one digit width.
				int len = Util.getIntLength(temp.availLevel);
				tmpX += 9;
				tmpX -= (ImagesUtil.WH_SHUZI[0]) * len / 2;

				// Digit style 3 when level equals availLevel, style 4 when they differ.
				if (temp.level == temp.availLevel) {
					UIUtil.drawShuzi(g, 3, temp.availLevel, tmpX, tmpY + 5);
				} else {
					UIUtil.drawShuzi(g, 4, temp.availLevel, tmpX, tmpY + 5);
				}
			}

			int iconX = tx + 4;
			int iconY = ty + 4;
			g.setClip(iconX, iconY, ImagesUtil.SKILL_ICON_B_WH[0],
					ImagesUtil.SKILL_ICON_B_WH[1]);


			// Uses slot currentShow*10+i, matching the 10 icons per tree allocated in init.
			Image tempImage = iconImgs[currentShow * 10 + i];
			if (tempImage != null) {
				g.drawImage(tempImage, tx + 4, ty + 4, 20);
				// Unlearned skills whose canLearn is 0 are shaded over their icon.
				if (list[i].availLevel == 0) {
					if (list[i].canLearn == 0) {
						UIUtil.drawShadowFrame(g, tx + 4, ty + 4, tempImage
								.getWidth(), tempImage.getHeight(), 0x292720,
								0xcc);
					}
				}
			}
		}
		// Skill-point label from the font bag and the hero's remaining points at the top right.
		HighGraphics.drawImage(g, ImagesUtil.imgFontBag, 244, 30, 104, 77, 36,
				11);
		UIUtil.drawShuzi(g, 0, hero.getAbility().skillPoints, 283, 32);
	}

	@Override
	public void paint(Graphics g) {
		if (bigflag == BIGFLAG_MONEY) {
			caption.draw(g);
			UIUtil
					.drawSmallBox(g, 13, 42, 294,
							160, 0x232d28, 0xff);
			HighGraphics.drawString(g, "你现在拥有:", 13 + 20,
					55, 0xffffff);
			int x = 36 - 3;
			int y = Util.fontHeight + 55 + 10;
			int yuanbao = RoleContainer.getIns().getHero().getYuanbao();
			// drawShuzi returns the x after its digits, so each coin icon follows its number.
			x = UIUtil.drawShuzi(g, 0, yuanbao, x, y) - 6;
			ImagesUtil.getAnimiJinbi().drawModule(g, x + 9, y, 4);
			x = 36 - 3;
			int jinquan = RoleContainer.getIns().getHero().getJinquan();
			x = UIUtil.drawShuzi(g, 0, jinquan, x, Util.fontHeight + y) - 6;
			ImagesUtil.getAnimiJinbi().drawModule(g, x + 9, Util.fontHeight
					+ y, 3);
			// split the amount into three two-digit parts
			int money = RoleContainer.getIns().getHero().getJinbi();
			// For example, 123456 gives high 12, mid 34 and low 56, each followed by coin modules
			// 0, 1 and 2; high may exceed two digits.
			int lowDigits = money % 100;
			money = (money - lowDigits) / 100;
			int midDigits = money % 100;
			money = (money - midDigits) / 100;
			int highDigits = money;
			x = 36 - 3;
			x = UIUtil.drawShuzi(g, 0, highDigits, x, 2 * Util.fontHeight + y) + 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, 2 * Util.fontHeight + y, 0);
			x += 12;
			x = UIUtil.drawShuzi(g, 0, midDigits, x, 2 * Util.fontHeight + y) + 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, 2 * Util.fontHeight + y, 1);
			x += 12;
			x = UIUtil.drawShuzi(g, 0, lowDigits, x, 2 * Util.fontHeight + y) + 2;
			ImagesUtil.getAnimiJinbi().drawModule(g, x, 2 * Util.fontHeight + y, 2);

			int rw = Util.fontWidth * 6;
			int rh = Util.fontHeight + 4;
			int rx = Consts.HALF_SW + 20;
			// The selected button gets the lighter fill.
			ImagesUtil.drawSkillFrame(g, rx, y - 5, rw, rh, (selectedIndex == 0) ? 0x6e5c78
					: 0x31203c);
			HighGraphics.drawString(g, "去商城逛逛", rx + (rw >> 1), y - 5 + 2,
					Graphics.TOP | Graphics.HCENTER, 0xffffff);
			ImagesUtil.drawSkillFrame(g, rx, y + rh + 5, rw, rh, (selectedIndex == 1) ? 0x6e5c78
					: 0x31203c);
			HighGraphics.drawString(g, "我要充值", rx + (rw >> 1),
					(y + rh + 5) + 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
			g.setColor(0x999999);
			int i = y + Util.fontHeight * 3;
			rw = 1;
			// One-pixel separator below the three amount rows.
			g.fillRect(31, i, 292 - 34, rw);

			ScrollText.getInstance1().drawScroll(g);

			UIUtil.drawPressKey(g);
		} else {
			paintMain(g);
			if (flag == FLAG_SKILL) {
				int x = 46;
				SkillShow[] list = skillList.getSkills(currentShow);
				for (int i = 0; i < list.length; i++) {
					if (i == curPos) {
						int tempX = x;
						SkillShow temp = list[i];
						if (temp.coordx == 0) {
							tempX = tempX + 5;
						} else if (temp.coordx == 1) {
							tempX = tempX + 52;
						} else if (temp.coordx == 2) {
							tempX = tempX + 99;
						}
						// The tooltip starts 16 pixels into the cursor cell, and its width is the
						// name plus two characters.
						int tx = getX(temp.coordy * rowHeight + 46) + 16;
						int ty = getY(tempX);
						int index = SkillDesc.getInstace()
								.getSkillIndexAt(list[i].id);
						String skillName = SkillDesc.getInstace().skillName[index];
						int w = (skillName.length() + 2) * Util.fontWidth;
						int h = Util.fontHeight + 8;
						// Kept 20 pixels from the right edge. Cells lower than y 139 put the
						// tooltip above them; others put it 34 pixels down, just under the
						// 32-pixel cell.
						if ((tx + w) >= (Consts.SCREEN_W - 20)) {
							tx = Consts.SCREEN_W - 20 - 3 - w;
						}
						if (ty > 139) {
							ty = ty - h - 6;
						} else {
							ty += 34;
						}
						ImagesUtil.drawSkillFrame(g, tx, ty, w, h, 0x232d28, 0xcc);
						g.setClip(tx, ty, w, h);
						g.setColor(0xffffff);
						g.drawString(skillName, tx + Util.fontWidth, ty + 4,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// The detail tip and menu stay visible behind the slot dialog and while a reply is
			// awaited.
			if (flag == FLAG_DETAIL || flag == FLAG_EQUIP
					|| flag == FLAG_DOING_UPGRADE || flag == FLAG_DOING_EQUIP) {
				MessageBox.getTip().draw(g);
				pMenu.draw(g);
				if (flag == FLAG_EQUIP) {
					paintEquip(g);
				} else if (flag == FLAG_DOING_UPGRADE) {
					if (isWait) {
						UIUtil.drawNetWaiting(g);
					}
				} else if (flag == FLAG_DOING_EQUIP) {
					paintEquip(g);
					if (isWait) {
						UIUtil.drawNetWaiting(g);
					}
				}
			}
		}
	}

	/**
	 * Draws the tab bar (highlighted in state 101), the profession's sub-tabs (highlighted in tree
	 * selection), the tree box, then six shortcut slots 26 pixels apart from x 85 with icons and
	 * numbers 1 to 6.
	 */
	private void paintMain(Graphics g) {
		UIUtil.drawTabs(g, flag == 101);
		UIUtil.drawSubTabs(g, cis[hero.getAbility().prof - 1],
				cisSelected[hero.getAbility().prof - 1], false, flag == FLAG_SELECT_TYPE);
		UIUtil.drawSmallBox(g, 9, 44, 304, 155, 0x604c6b);
		drawSkillTree(g, currentShow);

		for (int i = 0; i < 6; i++) {
			HighGraphics.drawImage(g, ImagesUtil.imgLogin, (i * 26) + 85 + 3,
					187, 0, 62, 16, 16);
			ImagesUtil.drawSkillFrame(g, (i * 26) + 85, 187 - 2, 20, 20);
			if (skillList.getEquipedSkills(i) != null) {
				g.setClip((i * 26) + 85 + 2, 187, 16, 16);
				// The icon is drawn only when both the slot and its stored icon exist.
				if (SkillsList.getInstance().getEquipSkillIconAt(i) != null) {
					g.drawImage(SkillsList.getInstance().getEquipSkillIconAt(i),
							(i * 26) + 85 + 2, 187, 20);
				}
			}

			ImagesUtil.drawNum(g, 0, (i + 1), (i * 26) + 85 + 14, 201 - 3);
		}
		UIUtil.drawPressKey(g);
	}

	@Override
	public void resume() {
		init();
	}

}
