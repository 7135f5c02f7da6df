/*
 * Runs the hero attribute screen: it paints the hero's stats from a HeroCalc snapshot, lets the
 * player stage points into four attributes and send them to the server, and edits the HP/MP
 * auto-potion thresholds kept in RmsSetting. Behaviour is a state machine on the inherited flag
 * (101 main grid, 102 tab bar, 103 result tip, 104 confirm then waiting, 108 number input, 7 skill
 * list, 9 extra properties). keyPressed routes each key by that flag, and doing() polls the role
 * handler for the submit result. Staged points live only in tempPoint and in the free-point
 * counter propsValue[17] until the reply, after which calc is rebuilt.
 */
package activity.user;

import activity.Activity;
import activity.user.sys.Setting;

import adapter.SkillsList;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.input.NumInput;
import control.line.ILineDraw;
import control.line.RichLine;

import data.Ability;
import data.HeroCalc;
import data.skill.SkillDesc;
import data.skill.SkillEquip;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.RmsSetting;
import tool.Util;

public class UserProp extends Activity implements ILineDraw {

	/**
	 * Row ids for lineSelected, and also indexes into descText. Main-grid navigation visits
	 * 0,1,3,4,5,6,7 and skips SELECT_SKILL; 2 and 8 are only set while the skill list or the
	 * extra-property tip is open.
	 */
	private static final byte SELECT_STR = 0;
	private static final byte SELECT_DAMAGE = 1;
	private static final byte SELECT_SKILL = 2;
	private static final byte SELECT_DEX = 3;
	private static final byte SELECT_VIT = 4;
	private static final byte SELECT_HP = 5;
	private static final byte SELECT_ENG = 6;
	private static final byte SELECT_MP = 7;
	private static final byte SELECT_MORE_PROP = 8;

	/**
	 * Flag values for the three overlay views, sharing the inherited flag with the 101–108 states.
	 */
	private static final byte FLAG_SKILL_DMG = 7;

	private static final byte FLAG_DAMAGE = 8;

	private static final byte FLAG_MORE_PROP = 9;

	/**
	 * Tab ids handed to UIUtil.initTab in init.
	 */
	public static final byte[] TABLE = { 18, 20, 21, 19 };

	private RoleHero hero;
	/**
	 * Rebuilt by initPropsValue. propsValue[17] is the free-point pool that the plus and minus
	 * keys move points in and out of.
	 */
	private HeroCalc calc;

	/** 提示性文本说明 */
	private String[] descText = {
			"    力量代表强壮程度，少许增加近战基础物理伤害，"
					+ "足够强壮才能配备更强大的装备。",
			"",
			"",
			"    敏捷体现人物动作的灵敏效果，"
					+ "\t少许增加远程基础物理伤害、命中和防御，"
					+ "足够灵敏才能使用更强大的装备。",
			"    体力为人的身体素质，体力高则生命也高。",
			"当生命低于所设百分比时，人物会自动使用治疗药剂。",
			"    精力是人意志的强度，精力高则法力也高。",
			"当法力低于所设百分比时，人物会自动使用法力药剂。" };

	/**
	 * List control for the equipped-skill view; each row is painted through drawLine.
	 */
	private RichLine richLine;

	/**
	 * Set by a plus or minus press on an attribute row so that doing() auto-repeats the held key;
	 * cleared once the key is released.
	 */
	private boolean isReleased;

	/**
	 * Row to restore when the skill or extra-property view closes.
	 */
	private byte lastlineSelected;// 上次选中的行

	private int lineSelected;// 选中行

	/**
	 * Index 0 strength, 1 dexterity, 2 vitality, 3 energy. Per attribute, propsValue[17] plus the
	 * staged points stays constant until the submit result arrives.
	 */
	private short[] tempPoint; // 临时加点,与后面4个加点对应

	/**
	 * Right-arrow x for drawSelect. For the damage row it is set while painting, from the drawn
	 * width of the damage number.
	 */
	private int arrowRightX = 0;

	/**
	 * Slot cursor for drawLine. paint resets it to 0 each frame, so rows are matched to equipped
	 * slots in draw order.
	 */
	private byte skillIndex;

	@Override
	public void init() {
		Controls.getInstance().clean();
		final StringBuffer sb = new StringBuffer();
		sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标,");
		sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("调整数值,");
		sb.append(Consts.COLOR_STRING_LEFTSOFT).append("提交");
		UIUtil.initPressScroll(sb.toString());
		// The game stays paused while this screen is open.
		GameController.getInstance().setPause(true);

		tempPoint = new short[4];
		hero = RoleContainer.getIns().getHero();
		calc = new HeroCalc(hero);
		UIUtil.initTab(TABLE);
		// Flag is 101 while the stats are computed, then focus starts on the tab bar (102).
		flag = 101;
		lineSelected = SELECT_STR;
		ImagesUtil.setAnimiValue(0, 3, 1, 0);
		initPropsValue();
		flag = 102;
	}

	public void initPropsValue() {
		// Clears the handler's change flag before recomputing, so doing() only reacts to a flag
		// raised after this point.
		ConnPool.getRoleHandler().propChangeEnable = false;
		calc.calc();
	}

	@Override
	public void doing() {
		// Hold-to-repeat: after 200 ms held, the same key code is replayed every frame. This
		// happens only when the last press was a plus or minus on an attribute row.
		KeyEvent ke = Keys.getCurrent();
		if (!ke.released
				&& System.currentTimeMillis() - ke.pressTime > 200
				&& isReleased) {
			keyPressed(ke.keyCode);
		} else if (ke.released) {
			isReleased = false;
		}
		// Completes a submit. The flow is still in 104 with the Waiting control (focus type 7) on
		// top, and the role handler has raised both flags. Clearing them first stops this block
		// from firing again on the next frame.
		if (flag == 104
				&& Controls.getInstance().getFocusType() == 7
				&& ConnPool.getRoleHandler().plusPointEnable
				&& ConnPool.getRoleHandler().propChangeEnable) {
			ConnPool.getRoleHandler().plusPointEnable = false;
			ConnPool.getRoleHandler().propChangeEnable = false;
			initPropsValue();
			// The server values now include the points, so staged points are dropped to avoid
			// counting them twice.
			for (int i = 0; i < tempPoint.length; i++)
				tempPoint[i] = 0;
			byte option = ConnPool.getRoleHandler().plusPointOption;
			StringBuffer sb = new StringBuffer();
			// Option 0 reports success and 1 reports too few points. Any other option shows an
			// empty tip.
			if (option == 0) {
				sb.append("加点成功");
			} else if (option == 1) {
				sb.append("属性点不够");
			}
			MessageBox.getTip().initTip(sb.toString());
			Controls.getInstance().popup();
			Controls.getInstance().put(MessageBox.getTip());
			flag = 103;
			return;
		}
	}

	private void clean() {
		hero = null;
		calc = null;
	}

	@Override
	public void keyPressed(final int key) {
		// Keys 12 and 11 toggle the extra-property and skill views from the grid or the tab bar.
		// They remember the flag and row so the same key can close the view and restore them.
		if (flag == 102 || flag == 101) {
			if (key == 12) {
				lastFlag = flag;
				doViewMoreProp();
				lastlineSelected = (byte) lineSelected;
				lineSelected = SELECT_MORE_PROP;
				return;
			}
			if (key == 11) {
				lastFlag = flag;
				doViewSkill();
				lastlineSelected = (byte) lineSelected;
				lineSelected = SELECT_SKILL;
				return;
			}
			if (Setting.getShortcut(key) == 0) {
				clean();
				destroy();
				return;
			}
		}
		// The top control consumes the key first; its KeyResult then drives the state in the
		// switch.
		final KeyResult kr = Controls.getInstance().keyPressed(key);

		switch (flag) {
		case 101:
			keyPressMain(key, kr);
			break;
		case 102:
			keyPressTab(key, kr);
			break;
		case 103:
			if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			}
			break;
		case 104: {
			if (kr.button == 0) {
				// With nothing staged, confirm does nothing and the query stays open.
				if (tempPoint[0] == 0 && tempPoint[1] == 0 && tempPoint[2] == 0
						&& tempPoint[3] == 0) {
					break;
				}
				ConnPool.getRoleHandler().plusPointEnable = false;
				// Arguments go out in tempPoint order 0,1,3,2. This matches propsValue slots
				// 7,8,9,10, which drawHeroProp pairs with tempPoint 0,1,2,3.
				ConnPool.getRoleHandler().reqPlusPoint(tempPoint[0],
						tempPoint[1], tempPoint[3], tempPoint[2]);
				Controls.getInstance().popup();
				// Flag stays 104 so that doing() can detect the reply while Waiting is shown.
				Controls.getInstance().put(new Waiting());
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			}
			break;
		}
		case 108:
			if (kr.button == 1) {// 取消
				Controls.getInstance().popup();
				flag = 101;
				break;
			}
			if (kr.button == 0) {// 提交
				Controls.getInstance().popup();
				if (lineSelected == SELECT_HP) {
					RmsSetting.getInstance().setHeroHpEat(
							kr.value);
				} else if (lineSelected == SELECT_MP) {
					RmsSetting.getInstance().setHeroMpEat(
							kr.value);
				}
				flag = 101;
			}
			break;
		case FLAG_SKILL_DMG:
			// Any button result other than 2, or pressing key 11 again, closes the list and
			// returns to the saved row and state.
			if (kr.button != 2 || key == 11) {
				Controls.getInstance().popup();
				lineSelected = lastlineSelected;
				flag = lastFlag;
			}
			break;
		case FLAG_DAMAGE:
			if (kr.button != 2) {
				Controls.getInstance().popup();
				flag = 101;
				break;
			}
			break;
		case FLAG_MORE_PROP:
			if (kr.button != 2 || key == 12) {
				Controls.getInstance().popup();
				lineSelected = lastlineSelected;
				flag = lastFlag;
			}
			break;
		}
	}

	private void keyPressTab(final int key, final KeyResult kr) {
		// On the tab bar, key 22 closes the screen, keys 5, 21 and 1 move focus down into the
		// grid, and key 2 switches to the bag screen.
		if (key == 22) {
			clean();
			destroy();
			return;
		}
		if (key == 5 || key == 21
				|| key == 1) {
			flag = 101;
		} else if (key == 2) {
			switchTo(new UserBag());
		}
	}

	private void doViewSkill() {
		richLine = new RichLine();
		// One list row per equipped skill; drawLine fills each row.
		richLine.initLine(SkillsList.getInstance().getEquipedCount(), 250,
				false, false);
		richLine.setLineDraw(this);
		Controls.getInstance().put(richLine);
		flag = FLAG_SKILL_DMG;
	}

	/**
	 * Fills a tip with damage ranges. Each kind uses the min/max pair at propsValue[index*3+21]:
	 * physical at 21-22, then spirit 27-28, fire 30-31, cold 33-34 and lightning 36-37. Index 1 is
	 * only a heading. Poison (index 6) instead shows a per-second value and a duration from 39-40.
	 * The flag is left unchanged, so keyPressMain closes the tip.
	 */
	private void doViewDamage() {// 伤害加成
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < 7; index++) {
			switch (index) {
			case 0: {
				sb.append("物理伤害：");
				break;
			}
			case 1:
				sb.append("/m");
				sb.append(MultiText.getColorString(0xFFEB72, "附加以下法术伤害："));
				break;
			case 2:

				sb.append("/m");
				sb.append("精神伤害：");
				break;
			case 3:
				sb.append("/m");
				sb.append("火焰伤害：");
				break;
			case 4:
				sb.append("/m");
				sb.append("冰冷伤害：");
				break;
			case 5:
				sb.append("/m");
				sb.append("闪电伤害：");
				break;
			case 6:
				sb.append("/m");
				sb.append("毒素伤害：");
				break;
			}
			if (index < 6) {
				if (index != 1) {
					int i = index * 3 + 21;
					String temp = (calc.propsValue[i] + "-" + calc.propsValue[i + 1]);
					if (index == 3)
						sb.append(MultiText.getColorString(0xE04700, temp));
					else if (index == 5)
						sb.append(MultiText.getColorString(0xE5A713, temp));
					else
						sb.append(temp);
				}
			} else {
				int i = index * 3 + 21;
				StringBuffer temp = new StringBuffer();
				temp.append(calc.propsValue[i]);
				temp.append('/');

				temp.append("秒,持续").append(calc.propsValue[i + 1]).append("秒");
				sb.append(MultiText.getColorString(0x27EB47, temp.toString()));
			}
		}
		MessageBox.getTip().initTip(sb.toString());
		Controls.getInstance().put(MessageBox.getTip());
	}

	/** 查看更多属性 */
	private void doViewMoreProp() {
		StringBuffer des = new StringBuffer();
		calc.initMoreProps();
		// The loop stops two entries short of the end. Entries 15 and 16 supply only the bracketed
		// bonuses shown after attack and cast speed.
		for (int index = 0; index < calc.moreProps.length - 2; index++) {
			StringBuffer temp = new StringBuffer();
			switch (index) {
			case 0:
				temp.append("攻击速度:");
				break;
			case 1:
				temp.append("施法速度:");
				break;
			case 2:
				temp.append("致命攻击:");
				break;

			case 3:
				temp.append("压碎打击:");
				break;
			case 4:
				temp.append("撕裂伤口:");
				break;
			case 5:
				temp.append("生命吸取:");
				break;
			case 6:
				temp.append("法力吸取:");
				break;
			case 7:
				temp.append("物理伤害减少:");
				break;
			case 8:
				temp.append("精神伤害减少:");
				break;
			case 9:
				temp.append("所有伤害减少:");
				break;
			case 10:
				temp.append("眩晕抵抗:");
				break;
			case 11:
				temp.append("冰冻抵抗:");
				break;
			case 12:
				temp.append("睡眠抵抗:");
				break;
			case 13:
				temp.append("沉默抵抗:");
				break;
			case 14:
				temp.append("禁锢抵抗:");
				break;
			}
			// Colour bands: speeds in white with a bonus, indexes 2-4 yellow, 5-6 magenta, 7-9
			// green, 10-14 orange; all except the speeds carry a percent sign.
			if (index < 2) {
				temp.append(calc.moreProps[index]).append("(+")
						.append(calc.moreProps[index + 15]).append(")");
				des.append(MultiText.getColorString(0xffffff, temp.toString()));
			} else if (index < 5) {
				temp.append(calc.moreProps[index]).append("%");
				des.append(MultiText.getColorString(0xffff00, temp.toString()));
			} else if (index < 7) {
				temp.append(calc.moreProps[index]).append("%");
				des.append(MultiText.getColorString(0xff00ff, temp.toString()));
			} else if (index < 10) {
				temp.append(calc.moreProps[index]).append("%");
				des.append(MultiText.getColorString(0x00ff00, temp.toString()));
			} else if (index < 15) {
				temp.append(calc.moreProps[index]).append("%");
				des.append(MultiText.getColorString(0xFF6100, temp.toString()));
			}
			// The separator is skipped after the last listed entry, so the tip ends without a
			// blank line.
			if (index != calc.moreProps.length - 3)
				des.append("/m");
		}
		MessageBox.getTip().initTip(des.toString());
		Controls.getInstance().put(MessageBox.getTip());
		flag = FLAG_MORE_PROP;
	}

	private void keyPressMain(final int key, final KeyResult kr) {
		// Focus type 0 is the tip pushed by this screen; while it is up, only button 1 (close)
		// acts, and grid keys are ignored.
		if (Controls.getInstance().getFocusType() == 0) {
			if (kr.button == 1) {
				Controls.getInstance().popup();
			}
			return;
		}

		if (key == 5) {
			if (lineSelected == SELECT_DAMAGE) {// 查看伤害
				doViewDamage();
			} else {
				MessageBox.getTip().initTip(descText[lineSelected]);
				Controls.getInstance().put(MessageBox.getTip());
			}
		} else if (key == 21) {
			if (lineSelected == SELECT_STR || lineSelected == SELECT_DEX
					|| lineSelected == SELECT_VIT
					|| lineSelected == SELECT_ENG) {
				// The confirm query appears only when the pool differs from the hero's stored free
				// points, that is, when something is staged.
				if (calc.propsValue[17] != hero.getAbility().propPoints) {
					MessageBox.getQuery().initQuery("需要按现在的设置加点吗？");
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
			} else if (lineSelected == SELECT_DAMAGE) {
				doViewDamage();
			} else if (lineSelected == SELECT_HP) {
				// Opens the number editor on the current HP threshold, with an upper bound of 99;
				// state 108 writes back the committed value.
				NumInput.getInstance().init(
						RmsSetting.getInstance().getHeroHpEat(), 99,
						(byte) 1);
				Controls.getInstance().put(NumInput.getInstance());
				flag = 108;
			} else if (lineSelected == SELECT_MP) {
				NumInput.getInstance().init(
						RmsSetting.getInstance().getHeroMpEat(), 99,
						(byte) 1);
				Controls.getInstance().put(NumInput.getInstance());
				flag = 108;
			} else {
				int index = lineSelected;
				StringBuffer sb = new StringBuffer();
				if (index < SELECT_DAMAGE) {
					sb.append(descText[index]);
				} else if (index > SELECT_DAMAGE) {
					sb.append(descText[index - 1]);
				}
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
			}
		} else if (key == 22) {
			// Threshold edits are persisted before focus returns to the tab bar.
			RmsSetting.getInstance().saveHeroEat();
			flag = 102;
		} else if (key == 3) {
			// Moving up from dexterity jumps to the damage row, skipping SELECT_SKILL. From
			// strength, focus leaves the grid for the tab bar.
			if (lineSelected == SELECT_DEX) {
				lineSelected = SELECT_DAMAGE;
			} else if (lineSelected > SELECT_STR) {
				lineSelected--;
			} else {
				flag = 102;
			}
		} else if (key == 1) {
			// Moving down mirrors moving up: damage goes to dexterity, and MP (7) is the last row.
			if (lineSelected == SELECT_DAMAGE) {
				lineSelected = SELECT_DEX;
			} else if (lineSelected < SELECT_MP) {
				lineSelected++;
			}
		} else if (key == 0) {// 减点
			if (lineSelected == SELECT_STR) {
				isReleased = true;
				// A point returns to the pool only if one is staged on that attribute, so the pool
				// never exceeds its computed value.
				if (tempPoint[0] > 0) {
					tempPoint[0]--;
					calc.propsValue[17]++;
				}
			} else if (lineSelected == SELECT_DEX) {
				isReleased = true;
				if (tempPoint[1] > 0) {
					tempPoint[1]--;
					calc.propsValue[17]++;
				}
			} else if (lineSelected == SELECT_VIT) {
				isReleased = true;
				if (tempPoint[2] > 0) {
					tempPoint[2]--;
					calc.propsValue[17]++;
				}
			} else if (lineSelected == SELECT_ENG) {
				isReleased = true;
				if (tempPoint[3] > 0) {
					tempPoint[3]--;
					calc.propsValue[17]++;
				}
			} else if (lineSelected == SELECT_HP) {
				final int hpeat = RmsSetting.getInstance().getHeroHpEat();
				// Steps of 10 floored at 0: 35 becomes 25, and 10 or less becomes 0.
				if (hpeat > 10) {
					RmsSetting.getInstance().setHeroHpEat(hpeat - 10);
				} else {
					RmsSetting.getInstance().setHeroHpEat(0);
				}
			} else if (lineSelected == SELECT_MP) {
				final int mpeat = RmsSetting.getInstance().getHeroMpEat();
				if (mpeat > 10) {
					RmsSetting.getInstance().setHeroMpEat(mpeat - 10);
				} else {
					RmsSetting.getInstance().setHeroMpEat(0);
				}
			}
		} else if (key == 2) {// 加点
			if (lineSelected == SELECT_STR) {
				isReleased = true;
				// A point can be staged only while the pool is above 0.
				if (calc.propsValue[17] > 0) {
					tempPoint[0]++;
					calc.propsValue[17]--;
				}
			} else if (lineSelected == SELECT_DEX) {
				isReleased = true;
				if (calc.propsValue[17] > 0) {
					tempPoint[1]++;
					calc.propsValue[17]--;
				}
			} else if (lineSelected == SELECT_VIT) {
				isReleased = true;
				if (calc.propsValue[17] > 0) {
					tempPoint[2]++;
					calc.propsValue[17]--;
				}
			} else if (lineSelected == SELECT_ENG) {
				isReleased = true;
				if (calc.propsValue[17] > 0) {
					tempPoint[3]++;
					calc.propsValue[17]--;
				}
			} else if (lineSelected == SELECT_HP) {
				final int hpeat = RmsSetting.getInstance().getHeroHpEat();
				// Steps of 10 capped at 100: 85 becomes 95, and 90 or more becomes 100.
				if (hpeat < 90) {
					RmsSetting.getInstance().setHeroHpEat(hpeat + 10);
				} else {
					RmsSetting.getInstance().setHeroHpEat(100);
				}
			} else if (lineSelected == SELECT_MP) {
				final int mpeat = RmsSetting.getInstance().getHeroMpEat();
				if (mpeat < 90) {
					RmsSetting.getInstance().setHeroMpEat(mpeat + 10);
				} else {
					RmsSetting.getInstance().setHeroMpEat(100);
				}
			}
		}
	}

	@Override
	public void paint(final Graphics g) {

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		paintMain(g);
		// Arrows are hidden while the tab bar has focus.
		if (flag != 102) {
			drawSelect(g);
		}

		if (flag == FLAG_SKILL_DMG) {// 查看点数分配以及伤害
			paintSkillDmg(g);
		}
		// Must come before Controls.draw, since the skill list's drawLine calls walk equipped
		// slots from skillIndex.
		skillIndex = 0;
		Controls.getInstance().draw(g);
	}

	private void paintMain(final Graphics g) {
		// The tab strip is drawn highlighted when flag is 102.
		UIUtil.drawTabs(g, flag == 102);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		this.drawHeroProp(g, hero.getAbility().name, hero.getAbility().race,
				hero.getAbility().prof);
		UIUtil.drawPressScroll(g);
	}

	private void drawSelect(final Graphics g) {
		int x1 = 0;
		int y = 0;
		// Left and right arrow positions per row. Rows 2 and 8 draw no arrows. The damage row
		// keeps the arrowRightX that drawHeroProp just computed.
		switch (lineSelected) {
		case 0:
			x1 = 16;
			y = 62;
			arrowRightX = 80;
			break;
		case 1:
			x1 = 85;
			y = 62;
			break;
		case 2:
		case 8:
			return;
		case 3:
			x1 = 16;
			y = 88;
			arrowRightX = 80;
			break;
		case 4:
			x1 = 16;
			y = 114;
			arrowRightX = 80;
			break;
		case 5:
			x1 = 98;
			y = 118;
			arrowRightX = 288;
			break;
		case 6:
			x1 = 16;
			y = 136;
			arrowRightX = 80;
			break;
		case 7:
			x1 = 98;
			y = 140;
			arrowRightX = 288;
			break;
		}
		ImagesUtil.drawArrow(g, 2, x1
				- ImagesUtil.changeValue, y);
		ImagesUtil.drawArrow(g, 3, arrowRightX
				+ ImagesUtil.changeValue, y);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// Arrow bounce: changeValue moves by changes each frame, and the direction flips every
		// changeCount frames.
		ImagesUtil.changeTime++;
		if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
			ImagesUtil.changes *= -1;
			ImagesUtil.changeTime = 0;
		}
		ImagesUtil.changeValue += ImagesUtil.changes;
	}

	/**
	 * Draws the threshold marker on a bar, dark red for HP (index 0) and dark blue otherwise. Four
	 * shifted columns overlap, the last two in orange and gold.
	 */
	private void drawPrecent(final Graphics g, int index, int x, int y) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int col1;
		int col2 = 0xAA5604;
		int col3 = 0xFFC600;
		if (index == 0)
			col1 = 0x3D0000;
		else
			col1 = 0x010642;
		for (int i = 0; i < 4; i++) {
			if (i < 2)
				g.setColor(col1);
			else if (i == 2)
				g.setColor(col2);
			else
				g.setColor(col3);
			g.drawLine(x, y, x, y);
			g.drawLine(x + 1, y + 1, x + 1, y + 7);
			g.drawLine(x, y + 8, x, y + 8);
			x++;
		}
	}

	public void drawHeroProp(final Graphics g, final String name,
			final int race, final int prof) {
		UIUtil.drawBoxFrame(g, 8, 51, 305, 182);
		HighGraphics.fillRect(g, 9, 26, 303, 24, 0x19201D);
		// 画名字的框
		UIUtil.drawBoxFrame(g, 8, 25, 305, 26);

		// 画分隔线
		g.setColor(0x131914);
		g.drawLine(12, 50, 301, 50);
		g.drawLine(12, 78, 301, 78);
		g.drawLine(12, 104, 301, 104);
		g.drawLine(12, 153, 301, 153);
		int subx = -10;
		// With changenoticeDutyKey set, the name is right-aligned and the bracketed guild is drawn
		// left-aligned from the same x=80, so the two abut. Otherwise the name is centred on x=80.
		if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
			HighGraphics.drawString(g, name, 70 - subx, 40 - Util.fontHeight
					/ 2, Graphics.TOP | Graphics.HCENTER,
					Ability.getProfColor((byte) prof));
		} else {
			HighGraphics.drawString(g, name, 70 - subx, 40 - Util.fontHeight
					/ 2, Graphics.TOP | Graphics.RIGHT,
					Ability.getProfColor((byte) prof));
			g.setColor(0x3366FF);// 靛青色
			StringBuffer sb = new StringBuffer();
			sb.append("[" + ConnPool.getFactionHandler().changenoticeGuild
					+ "]");
			g.drawString(sb.toString(), 70 - subx, 40 - Util.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);
		}

		int leftX1 = 10 + 18;
		int leftX2 = 23;
		int rightX1 = 110;
		int rightX2 = 152;
		g.setColor(0x232D28);
		g.fillRect(leftX2, 56, 55, 19);
		g.fillRect(leftX2, 82, 55, 19);
		g.fillRect(leftX2, 108, 55, 19);
		g.fillRect(leftX2, 130, 55, 19);
		g.setColor(0xC0B8AC);
		g.drawRect(leftX2, 56, 55, 19);
		g.drawRect(leftX2, 82, 55, 19);
		g.drawRect(leftX2, 108, 55, 19);
		g.drawRect(leftX2, 130, 55, 19);

		ImagesUtil.drawSmallFonts(g, 1, leftX1, 60);
		// Attribute values include staged points, previewing the result before submit.
		UIUtil.drawShuziRight(g, 0, calc.propsValue[7] + tempPoint[0], 75, 62);

		ImagesUtil.drawSmallFonts(g, 0, leftX1, 86);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[8] + tempPoint[1], 75, 88);

		ImagesUtil.drawSmallFonts(g, 6, leftX1, 112);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[10] + tempPoint[2], 75, 114);

		ImagesUtil.drawSmallFonts(g, 7, leftX1, 134);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[9] + tempPoint[3], 75, 136);

		int subx2 = 15;
		int rightIconX = rightX1 + 43;
		ImagesUtil.drawRoleProf(g, prof, subx2 + 153, 33, Graphics.TOP | Graphics.LEFT);
		int levelValue = calc.propsValue[1];
		int rightX3 = rightX2 + 38;
		ImagesUtil.drawSmallFonts(g, 18, UIUtil
				.drawShuzi(g, 0, levelValue, subx2 + 190, 35) + 1, 33);

		int rightX4 = rightX1 + 106;
		ImagesUtil.drawSmallFonts(g, 11, subx2 + 216, 33);
		int pointInt = calc.propsValue[2];// 整数部分
		int pointFrac = calc.propsValue[3];
		int rightX5 = rightX2 + 99;
		UIUtil.drawShuziPoint(g, 0, pointInt, pointFrac, subx2 + 251, 35,
				0xffffff);
		ImagesUtil.drawSmallFonts(g, 12, 91, 60);
		// Style 0 is used for propsValue[20] values 0 and 1, otherwise value minus 1. The returned
		// end x plus 7 becomes the damage row's right-arrow position.
		if (calc.propsValue[20] == 0 || calc.propsValue[20] == 1) {
			arrowRightX = 7 + UIUtil.drawShuziNeg(g, 0, calc.propsValue[18],
					calc.propsValue[19], 134, 62);
		} else {
			arrowRightX = 7 + UIUtil.drawShuziNeg(g, calc.propsValue[20] - 1,
					calc.propsValue[18], calc.propsValue[19], 134, 62);
		}

		ImagesUtil.drawSmallFonts(g, 19, 205, 60);
		ImagesUtil.drawSmallFonts(g, 13, 164, 86);
		UIUtil.drawShuzi(g, 0, calc.propsValue[4], 208, 88);
		ImagesUtil.drawSmallFonts(g, 8, 92, 86);
		UIUtil.drawShuzi(g, 0, calc.propsValue[5], 135, 88);
		ImagesUtil.drawSmallFonts(g, 9, 236, 86);
		int x = UIUtil.drawShuzi(g, 0, calc.propsValue[6], 279, 88);
		ImagesUtil.drawPercent(g, 0, x, 88);

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		final int hpmax = calc.propsValue[15];
		final int mpmax = calc.propsValue[16];
		// Painting also writes back to the hero data, clamping current HP/MP to the recomputed
		// maximums.
		if (hero.getData().getCurrentHp() > hpmax)
			hero.getData().setCurrentHp(hpmax);
		if (hero.getData().getCurrentMp() > mpmax)
			hero.getData().setCurrentMp(mpmax);
		int hp = hero.getData().getCurrentHp();
		if (hp < 0)
			hp = 0;
		int mp = hero.getCurMp();
		if (mp < 0)
			mp = 0;
		GameController.drawHP(g, 106, 119, 175, hp, hpmax, true, true);
		int barRightX1 = rightX1 - 5;
		// Marker x maps the percent onto the 175 px bar starting at 106. For example, 50% gives
		// 105 + 8750/100 = 192.
		int precentX = 105 + RmsSetting.getInstance().getHeroHpEat() * 175
				/ 100;
		drawPrecent(g, 0, precentX, 119);
		GameController.drawMP(g, 106, 141, 175, mp, mpmax, true, true);

		int barRightX2 = rightX1 - 5;
		precentX = 105 + RmsSetting.getInstance().getHeroMpEat() * 175 / 100;
		drawPrecent(g, 1, precentX, 141);

		int length = Util.getIntLength(hp);
		// Centres the "hp/max" text assuming 7 px per glyph. For example, 850/1200 has 8 glyphs,
		// giving (175-56)/2 + 106 = 165.
		x = (175 - ((length + Util.getIntLength(calc.propsValue[15]) + 1) * 7))
				/ 2 + 106;
		UIUtil.drawShuziSplash(g, 0, hp, calc.propsValue[15], x, 108);
		length = Util.getIntLength(mp);
		x = (175 - ((length + Util.getIntLength(calc.propsValue[16]) + 1) * 7))
				/ 2 + 106;
		UIUtil.drawShuziSplash(g, 0, mp, calc.propsValue[16], x, 130);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		ImagesUtil.drawSmallFonts(g, 5, 93, 161);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[11], 143, 163);
		ImagesUtil.drawSmallFonts(g, 3, 150, 161);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[12], 192, 163);
		ImagesUtil.drawSmallFonts(g, 2, 93, 181);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[13], 143, 183);
		ImagesUtil.drawSmallFonts(g, 4, 150, 181);
		UIUtil.drawShuziRight(g, 0, calc.propsValue[14], 192, 183);

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		g.setColor(0x232D28);
		g.fillRect(23, 162, 54, 32);
		g.setColor(0xC0B8AC);
		g.drawRect(23, 162, 54, 32);

		g.setColor(0x19201D);
		g.drawLine(32, 162, 68, 162);
		ImagesUtil.drawSmallFonts(g, 10, 33, 158);
		// Centres the free points in the 54 px box. For example, 12 gives (54-14)/2 + 22 = 42.
		x = (54 - Util.getIntLength(calc.propsValue[17]) * 7) / 2 + 22;// 可用属性点
		UIUtil.drawShuzi(g, 0, calc.propsValue[17], x, 178);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		ImagesUtil.drawSmallFonts(g, 210, 180, 0, 74,
				71, 11);
	}

	/**
	 * Called from paint in the skill-list state but draws nothing.
	 */
	private void paintSkillDmg(final Graphics g) {

	}

	@Override
	public void drawLine(final Graphics g, final int index, int linex, int liney) {

		if (lineSelected == SELECT_SKILL) {
			g.setColor(0xffffff);
			int textX = linex + 5;
			int tempIndex = index;
			SkillEquip skillEquip = null;
			// Advances past empty slots (up to 6) to the next equipped skill. After the loop,
			// skillIndex is one past that slot, hence skillIndex - 1 for the icon.
			while (skillEquip == null && skillIndex < 6) {
				skillEquip = SkillsList.getInstance().getEquipedSkills(
						skillIndex );
				skillIndex++;
			}
			if (skillEquip != null) {
				g.drawImage(SkillsList.getInstance().getEquipSkillIconAt(
						skillIndex - 1), textX + 2, liney,
						Graphics.TOP | Graphics.LEFT);

				int temp = SkillDesc.getInstace().getSkillIndexAt(skillEquip.skill.id);
				g.drawString(SkillDesc.getInstace().skillName[temp],
						textX + 23, liney, Graphics.TOP | Graphics.LEFT);

			}
			// Row values come in triples from 42 upward: a value, a second value, and a colour
			// style. For example, row 2 uses 48, 49 and 50. Nothing is drawn when the first value
			// is 0 or less.
			int propIndex = tempIndex * 3 + 42;
			int x = Util.fontWidth * 5 + textX + 16;
			int y = Util.MyFont.getBaselinePosition() + liney + 2
					- ImagesUtil.WH_SHUZI[1];
			// Damage type 3 is shown as a per-second amount with a duration in seconds; other
			// types are shown as a min-max range.
			if (skillEquip.skill.dmgType.length > 0
					&& skillEquip.skill.dmgType[0] == 3) {
				if (calc.propsValue[propIndex] > 0) {
					if (calc.propsValue[propIndex + 2] == 0
							|| calc.propsValue[propIndex + 2] == 1) {
						x = UIUtil.drawShuzi(g, 0, calc.propsValue[propIndex],
								x, y);
					} else {
						x = UIUtil.drawShuzi(g, calc.propsValue[propIndex + 2]
								- 1, calc.propsValue[propIndex], x, y);
					}
					if (calc.propsValue[propIndex + 2] == 0
							|| calc.propsValue[propIndex + 2] == 1) {
						x = ImagesUtil.drawSplash(g, 0, x, y);
					} else {
						x = ImagesUtil.drawSplash(g, calc.propsValue[propIndex + 2] - 1, x,
								y);
					}
					g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
					g.setColor(0x27EB47);
					g.drawString("秒,", x, liney + 1, Graphics.TOP
							| Graphics.LEFT);
					x += Util.fontWidth * 2;
					g.drawString("持续", x, liney + 1, Graphics.TOP
							| Graphics.LEFT);
					x += Util.fontWidth * 2;
					x = UIUtil.drawShuzi(g, calc.propsValue[propIndex + 2] - 1,
							calc.propsValue[propIndex + 1], x, y);
					g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
					g.setColor(0x27EB47);
					x += 1;
					g.drawString("秒", x, liney + 1, Graphics.TOP
							| Graphics.LEFT);
				}
			} else {
				if (calc.propsValue[propIndex] > 0) {
					if (calc.propsValue[propIndex + 2] == 0
							|| calc.propsValue[propIndex + 2] == 1) {
						x = UIUtil.drawShuzi(g, 0, calc.propsValue[propIndex],
								x, y);
					} else {
						x = UIUtil.drawShuzi(g, calc.propsValue[propIndex + 2]
								- 1, calc.propsValue[propIndex], x, y);
					}
					x += ImagesUtil.WH_SHUZI[0];
					if (calc.propsValue[propIndex + 2] == 0
							|| calc.propsValue[propIndex + 2] == 1) {
						x = ImagesUtil.drawNeg(g, 0, x, y);
					} else {
						x = ImagesUtil.drawNeg(g, calc.propsValue[propIndex + 2] - 1, x,
								y);
					}
					x += ImagesUtil.WH_SHUZI[0];
					if (calc.propsValue[propIndex + 2] == 0
							|| calc.propsValue[propIndex + 2] == 1) {
						UIUtil.drawShuzi(g, 0, calc.propsValue[propIndex + 1],
								x, y);
					} else {
						UIUtil.drawShuzi(g, calc.propsValue[propIndex + 2] - 1,
								calc.propsValue[propIndex + 1], x, y);
					}
				}
			}
		}

	}

}
