/*
 * Runs the input side of one battle round for the player's hero and, when there is one, its
 * mercenary, and ends by handing both chosen actions to Battle.sendRoundAction. A state machine
 * keyed by flag moves from the action menu through skill or item choice to target choice.
 * changeFlag stores the previous flag and runs init(), which rebuilds the state for the new
 * screen, while keyPressed and paint dispatch on the same flag. Before the menu, the buff phase
 * applies the server's round result to the roles and waits for their damage queues and roleAct 64
 * states to clear. A 30-second countdown, advanced by doing(), sends a default attack when it runs
 * out.
 */
package game.roundBattle;

import activity.user.UserSkill;

import adapter.SkillsList;

import com.morefuntek.MainController;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.SmallTip;
import control.grid.ItemsGrid;
import control.line.ILineDraw;

import data.Condottiere.CondottiereAbility;
import data.item.BagItems;
import data.item.EquipItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.roundBattle.BattleRoleInfo;
import data.roundBattle.RoundData;
import data.skill.SkillDesc;
import data.skill.SkillShow;

import game.RoleContainer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 回合战斗控制流程
 * 
 */
public class Round implements ICheckItemValue, ILineDraw {
	/** 引用自身的唯一实例 **/
	private static Round instance;

	/** 真人玩家的战斗标示 **/
	public static final byte FLAG_USER_MENU = 1;
	/** 真人玩家对技能的选择标识 **/
	public static final byte FLAG_USER_SKILL = 2;
	/** 玩家对道具的选择标识 **/
	public static final byte FLAG_USER_ITEM = 3;
	/** 玩家对目标的选择标识 **/
	public static final byte FLAG_USER_TARGET = 4;
	/** 佣兵对攻击方式的选择标示 **/
	public static final byte FLAG_CON_MENU = 5;
	/** 佣兵对技能的选择标识 **/
	public static final byte FLAG_CON_SKILL = 6;
	/** 佣兵对道具的选择标识 **/
	public static final byte FLAG_CON_ITEM = 7;
	/** 佣兵对目标的选择标识 **/
	public static final byte FLAG_CON_TARGET = 8;
	/** 等待对方发送数据 **/
	public static final byte FLAG_OVER = 9;
	/** buff已经过去，仅显示死亡或增益 **/
	public static final byte FLAG_BUFF = 0;

	/**
	 * Menu IDs also serve as column indexes into Battle's menuImage strip in drawMenu and as
	 * positions in canUse and MENUS inside setMenu.
	 */
	public static final byte MENU_ATTACK = 0;// 攻击
	public static final byte MENU_SKILL = 1;// 技能
	public static final byte MENU_ITEM = 2;// 道具
	public static final byte MENU_WAIT = 3;// 等待
	public static final byte MENU_ESCAPE = 4;// 逃跑

	/** 菜单项数量 **/
	public static final byte MAX_LINE = 5;

	/** 菜单选择:攻击 **/
	public static final byte ACT_SKILL = 1;
	/** 菜单选择：道具 **/
	public static final byte ACT_ITEM = 2;
	/** 菜单选择：逃跑 **/
	public static final byte ACT_ESCAPE = 3;
	/** 菜单选择：等待 **/
	public static final byte ACT_WAIT = 4;
	/** 主菜单 **/
	public static final byte[] MENUS = new byte[MAX_LINE];

	// 单例
	public static Round getIns() {
		// Creates the instance lazily; after cleanRound() the next call builds a fresh one with
		// all fields at their defaults, so flag starts at 0, which is FLAG_BUFF.
		if (instance == null) {
			instance = new Round();
		}
		return instance;
	}

	// 可用菜单
	byte[] menus;
	// [0]为0表示可用，负数为不可用原因，正数为剩余冷却回合
	byte[][] userSkillPos = new byte[20][2];
	/**
	 * Target choices as columns of combatIndex values; columns with no living role are left out,
	 * so column lengths differ, and targetSelectCol and targetSelect index into it.
	 */
	byte[][] targetPos;
	/**
	 * Total entries across all targetPos columns; a count of 1 lets initFlagTarget pick the target
	 * with no input.
	 */
	byte targetNum;
	/**
	 * Row inside the current target column; keyTargetSelect clamps it whenever the column changes.
	 */
	byte targetSelect;
	byte targetSelectCol;

	byte targetPosSelect;
	// 选中菜单ID
	byte menuSelect;
	// 当前行动的目标类型
	byte actTarType;
	/**
	 * Highlighted skill slot: 0–19 for the hero (two groups of ten, five per row), 0–4 for the
	 * mercenary.
	 */
	byte skillSelect;
	byte itemSelect;
	/**
	 * Current screen, one of the FLAG_ constants; perFlag holds the flag from before the last
	 * changeFlag so the target screen can step back to it.
	 */
	byte flag;
	byte perFlag;
	/**
	 * Hero's pending action: code, selection ID (skill ID, 999 for a plain attack, item key, or
	 * -1) and target combatIndex (-1 when none applies); all three are sent together with the
	 * mercenary's three.
	 */
	byte userAction;
	byte userTargetPos;

	short userSelectID;
	/**
	 * Same coding as userSkillPos, for the mercenary's five skill slots.
	 */
	byte[][] conSkillPos = new byte[5][2];
	byte conAction;

	byte conTargetPos;

	short conSelectID;
	/**
	 * True while a skill detail box is open; keys then go to tip instead of moving the cursor.
	 */
	private boolean showSkill;

	/**
	 * Header images for the hero's two skill groups, picked by profession in initSkill.
	 */
	private int[] skillType = new int[2];
	private boolean showItem;

	/**
	 * Shared message box for skill or item details, reassigned each time one is opened.
	 */
	MessageBox tip;
	ScrollText scroll;
	/**
	 * Short warning drawn by paint; doing() clears it after about 1000 ms measured with timeCount.
	 */
	String userTip;

	/**
	 * Digit strip loaded on the first buff phase and used by drawNum for the countdown.
	 */
	private Image numImg;
	int drawCount = 0;
	/**
	 * Item grid rebuilt by each item filter; initSkill and initItem also read its outer rect for
	 * the panel layout, so a filter must run first, which setMenu does.
	 */
	private ItemsGrid grid;
	/**
	 * Keys of the usable items; an empty array removes the item entry from the menu.
	 */
	short[] itemPos;
	private ItemsArray items;
	/**
	 * True on skill and item screens; drawRoundPrompt then places the round counter at y 14
	 * instead of 226.
	 */
	protected static boolean drawAllHeadUI;

	/**
	 * Label of the highlighted menu entry; initItem puts it into the scrolling hint text.
	 */
	String prompt = "";

	private final static String roundStr = "回合";
	
	/** 技能不可用原因 **/
	public static final byte LIMIT_LEVEL = -2;
	public static final byte LIMIT_WEAPON = -3;
	public static final byte LIMIT_SHIELD = -4;
	public static final byte LIMIT_EQUIP = -5;
	public static final byte LIMIT_READY = -6;
	public static final byte LIMIT_MP = -7;
	/**
	 * Negative codes go into slot [0] of the skill status arrays; keyFlagSkill maps each to a
	 * warning text, and any non-zero status makes drawSkillSelect show the name in red.
	 */
	public static final byte LIMIT_PASSIVE = -1;
	/**
	 * Bits tested against the role state byte from roundData in setMenu; each set bit removes one
	 * menu entry, e.g. state 0x50 removes item and escape.
	 */
	public static final short BIT_NO_ATTACK = 0x80;
	public static final short BIT_NO_ITEM = 0x40;
	public static final short BIT_NO_SKILL = 0x20;
	public static final short BIT_NO_ESCAPE = 0x10;

	static {
		// Index 0 keeps its default 0, which is MENU_ATTACK, so MENUS[i] equals i and maps canUse
		// positions straight to menu IDs.
		MENUS[1] = MENU_SKILL;
		MENUS[2] = MENU_ITEM;
		MENUS[3] = MENU_WAIT;
		MENUS[4] = MENU_ESCAPE;
	}

	public static void cleanRound() {
		instance = null;
	}

	private Round() {

	}

	/**
	 * Saves the old flag into perFlag, sets the new one and runs init() for it. init() may itself
	 * call changeFlag or sendRoundCommand when a target is settled automatically, so flag can
	 * differ on return; the target heading is written after init() and replaces whatever text
	 * init() left in useDesc.
	 */
	void changeFlag(byte flag) {

		perFlag = this.flag;
		this.flag = flag;
		init();
		if (flag == FLAG_USER_TARGET || flag == FLAG_CON_TARGET) {
			useDesc = "请选择目标";
		}
	}

	void init() {
		switch (flag) {
		case FLAG_BUFF:
			initBuffFlag();
			drawAllHeadUI = false;
			break;
		case FLAG_USER_MENU:
			BattleRole playerRole = Battle.getIns().getMyRole();
			useDesc = "玩家行动";
			playerRole.isFocus = true;
			// The 30-second budget starts only at the hero's menu; entering the mercenary's menu
			// does not reset it, so both choices share it.
			second = 30 * 1000;
			// setMenu also rebuilds skill status and the item grid that the skill and item screens
			// rely on.
			setMenu((byte) 0);
			menuSelect = 0;
			drawAllHeadUI = false;
			break;
		case FLAG_USER_SKILL:
			initSkill((byte) 0);
			drawAllHeadUI = true;
			break;
		case FLAG_USER_ITEM:
			initItem((byte) 0);
			drawAllHeadUI = true;
			break;
		case FLAG_USER_TARGET:
			targetSelect = 0;
			// A true result means the hero's target is already settled, so checkCondot decides
			// between opening the mercenary's menu and sending.
			boolean temp = initFlagTarget();
			boolean send = false;
			if (temp && flag == FLAG_USER_TARGET) {
				send = checkCondot();
			}
			if (send) {
				sendRoundCommand();
			}
			drawAllHeadUI = false;
			break;
		case FLAG_CON_MENU:
			useDesc = "佣兵行动";
			Battle.getIns().getMyConRole().isFocus = true;
			setMenu((byte) 3);
			menuSelect = 0;
			drawAllHeadUI = false;
			break;
		case FLAG_CON_SKILL:
			initSkill((byte) 3);
			drawAllHeadUI = true;
			break;
		case FLAG_CON_ITEM:
			initItem((byte) 3);
			drawAllHeadUI = true;
			break;
		case FLAG_CON_TARGET:
			// For the mercenary an automatically settled target sends the round at once.
			temp = initFlagTarget();
			if (temp) {
				sendRoundCommand();
			}
			drawAllHeadUI = false;
			break;
		case FLAG_OVER:
			drawAllHeadUI = false;
			break;
		}
	}

	/**
	 * Called after the player's action is set. If a mercenary exists and is alive, this
	 * moves on to the mercenary's menu and returns false. Otherwise the mercenary waits and true
	 * means the caller should send the round command.
	 */
	private boolean checkCondot() {
		// Called from the menu, from target confirmation and from init() when the hero's target
		// was settled automatically.
		boolean send = false;
		BattleRole role = Battle.getIns().getMyConRole();
		if (role == null) {
			setNormalConAct();
			send = true;
		} else {
			if (role.roleState == BattleRole.STATE_ALIVE) {
				// Focus is cleared so only the mercenary is highlighted when its menu opens.
				Battle.getIns().cleanAllFocus();
				changeFlag(FLAG_CON_MENU);
			} else {
				setNormalConAct();
				send = true;
			}
		}
		return send;
	}

	/**
	 * Mercenary waits: ACT_WAIT with -1 for both selection and target, the same values its wait
	 * menu entry uses.
	 */
	private void setNormalConAct() {
		conAction = ACT_WAIT;
		conSelectID = -1;
		conTargetPos = -1;
	}

	/**
	 * Shared counter: ticks during the buff phase, milliseconds for the userTip timer otherwise;
	 * each path resets it when it starts.
	 */
	int timeCount;

	/**
	 * Applies the server's round result: current HP and MP with bar widths for each listed person,
	 * queued damage-over-time numbers, and removed buffs with their damage. Bars are 18 pixels
	 * wide, so curHp 50 of maxHp 200 gives 50 * 18 / 200 = 4.
	 */
	private void initBuffFlag() {
		if (numImg == null) {
			numImg = ImagesUtil.createImageOfUI("shuzi");
		}
		timeCount = 0;
		final byte c = roundData.personCount;
		for (byte i = 0; i < c; i++) {
			BattleRole role = Battle.getIns().getRoleAt(
					roundData.personPosition[i]);
			role.curHp = roundData.curHp[i];
			role.curMp = roundData.curMp[i];
			role.hpWidth = role.curHp * 18 / role.maxHp;
			// Only combat types 0 and 3 get an MP bar width here.
			if (role.combatType == 0
					|| role.combatType == 3) {
				role.mpWidth = role.curMp * 18 / role.maxMp;
			}
		}
		int i;
		if (roundData.dotPersonCount > 0) {
			for (i = 0; i < roundData.dotPersonCount; i++) {
				BattleRole role = Battle.getIns().getRoleAt(
						roundData.dotPersonPosition[i]);
				for (int j = 0; j < roundData.dotHurtCount[i]; j++) {
					role.dmgList.addDamage(roundData.dotDamages[i][j]);
				}
			}
		}
		if (roundData.cleanPersonCount > 0) {
			for (i = 0; i < roundData.cleanPersonCount; i++) {
				BattleRole role = Battle.getIns().getRoleAt(
						roundData.cleanPersonPosition[i]);
				int j;
				for (j = 0; j < roundData.cleanStateNum[i]; j++) {
					role.delBuff(roundData.cleanBuffID[i][j]);
				}
				for (j = 0; j < roundData.damageInfoCount[i]; j++) {
					role.dmgList.addDamage(roundData.damages[i][j]);
				}
			}
		}
	}

	/**
	 * Called every tick in the buff phase and advances in stages. First no alive role may have
	 * queued damage; then damage-over-time deaths get roleAct 64 and leavers become escaped and
	 * hidden, with both counts zeroed so this runs once; then no alive role may still have roleAct
	 * 64. The fifth call that finds all stages done runs the end-of-battle check.
	 */
	private void doBuffFlag() {
		boolean over = true;
		int i, len = Battle.getIns().roles.length;
		for (i = 0; i < len; i++) {
			BattleRole role = Battle.getIns().roles[i];
			if (role.roleState == BattleRole.STATE_ALIVE
					&& role.dmgList.getSize() > 0) {
				over = false;
				break;
			}
		}
		if (over) {
			for (i = 0; i < roundData.dotPersonCount; i++) {
				// roleDead is indexed in step with dotPersonPosition.
				if (roundData.roleDead[i] == 0x01) {
					BattleRole role = Battle.getIns().getRoleAt(
							roundData.dotPersonPosition[i]);
					if (role.roleAct != 64) {
						role.roleAct = 64;
					}
				}
			}
			roundData.dotPersonCount = 0;
			for (i = 0; i < roundData.leaveCount; i++) {
				BattleRole role = Battle.getIns().getRoleAt(
						roundData.leavePos[i]);
				role.roleState = BattleRole.STATE_ESC;
				role.showRole = false;
			}
			roundData.leaveCount = 0;
			for (i = 0; i < len; i++) {
				BattleRole role = Battle.getIns().roles[i];
				if (role.roleState == BattleRole.STATE_ALIVE
						&& Battle.getIns().roles[i].roleAct == 64) {
					over = false;
					break;
				}
			}
		}
		if (over) {
			timeCount++;
			if (timeCount == 5) {
				for (i = 0; i < len; i++) {
					BattleRole role = Battle.getIns().roles[i];
					// Indexes below 50 are one side and 50 and above are the other. The battle
					// ends (callInfo 4133, Battle FLAG_WAIT) when either side has no role with
					// roleState < 1.
					if (role.combatIndex < 50
							&& role.roleState < 1) {
						over = false;
						break;
					}
				}
				if (!over) {
					over = true;
					for (i = 0; i < len; i++) {
						BattleRole role = Battle.getIns().roles[i];
						if (role.combatIndex > 49
								&& role.roleState < 1) {
							over = false;
							break;
						}
					}
				}
				if (over) {
					Battle.getIns().callInfo = 4133;
					Battle.getIns().changeFlag(Battle.FLAG_WAIT);
				} else {
					Battle.getIns().cleanAllFocus();
					// If the player's role is dead, a wait/wait action is sent right away
					// and the menu is skipped.
					if (Battle.getIns().getMyRole().roleState == BattleRole.STATE_DEAD) {
						Battle.getIns().sendRoundAction(Round.ACT_WAIT, (short) -1, (byte) -1,
								Round.ACT_WAIT, (short) -1, (byte) -1);
						flag = Round.FLAG_OVER;
						Battle.getIns().changeFlag(Battle.FLAG_WAIT);
					} else {
						// The hero's menu restarts the countdown; timeCount is cleared here
						// because that menu's init() leaves it alone.
						changeFlag(Round.FLAG_USER_MENU);
						timeCount = 0;
					}
				}
				return;
			}
		}
	}

	/**
	 * For the hero, picks the two group headers from SKILL_TYPE_INDEX (indexed by prof - 1) and
	 * preselects the first slot with status 0, staying at 0 when none has it; the mercenary keeps
	 * slot 0. Then lays out the panel and the scrolling key hint.
	 */
	private void initSkill(byte roleType) {
		skillSelect = 0;
		if (roleType == 0) {
			skillType[0] = UserSkill.SKILL_TYPE_INDEX[RoleContainer.getIns()
					.getHero().getAbility()
					.prof - 1][0];
			skillType[1] = UserSkill.SKILL_TYPE_INDEX[RoleContainer.getIns()
					.getHero().getAbility()
					.prof - 1][1];

			for (int i = 0; i < 20; i++) {
				byte use = userSkillPos[i][0];
				if (use == 0) {
					skillSelect = (byte) i;
					break;
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Consts.COLOR_STRING_STAR).append("显示技能详细描述,").append(
				Consts.COLOR_STRING_DIRECT).append("移动光标,").append(
				Consts.COLOR_STRING_LEFTSOFT).append("选择,").append(
				Consts.COLOR_STRING_RIGHTSOFT).append("返回");
		/*
		 * 根据道具or技能，调整提示滚动
		 */
		scroll = ScrollText.getInstance1();

		// The panel sits 2 pixels from the left and 40 from the top, leaving 20 at the bottom; the
		// hint's y works out to rect.y + rect.h - 11 because the added and subtracted fontHeight
		// cancel.
		grid.getRectOut().x = 2;
		grid.getRectOut().y = 40;
		grid.getRectOut().w = Consts.SCREEN_W - 4;
		grid.getRectOut().h = Consts.SCREEN_H - 40 - 20;

		int h = grid.getRectOut().h + (Util.fontHeight);
		int tempY = grid.getRectOut().y + h - 11 - Util.fontHeight;
		scroll.scrollHInit(sb.toString(), grid.getRectOut().x + 4, tempY,
				grid.getRectOut().w - 8, Util.fontHeight);
		scroll.setMColor(0xfdfeb8);
	}

	/**
	 * Same layout as initSkill; the hint reads FIRST_DESC + prompt + SECOND_DESC, so it names the
	 * current menu label. itemSelect is reset while the grid keeps its own selection.
	 */
	private void initItem(byte roleType) {
		itemSelect = 0;
		scroll = ScrollText.getInstance1();
		grid.getRectOut().x = 2;
		grid.getRectOut().y = 40;
		grid.getRectOut().w = Consts.SCREEN_W - 4;
		grid.getRectOut().h = Consts.SCREEN_H - 40 - 20;

		int h = grid.getRectOut().h + (Util.fontHeight);
		int tempY = grid.getRectOut().y + h - 11 - Util.fontHeight;
		StringBuffer sb = new StringBuffer(FIRST_DESC);
		sb.append(prompt).append(SECOND_DESC);
		scroll.scrollHInit(sb.toString(), grid.getRectOut().x + 4, tempY,
				grid.getRectOut().w - 8, Util.fontHeight);
		scroll.setMColor(0xfdfeb8);
	}

	private final static String FIRST_DESC = "按#显示";
	private final static String SECOND_DESC = "详细描述";
	private final static String coolStr = "冷却:";
	/**
	 * 发送默认的普通攻击
	 */
	void sendNormalCommand() {
		// Builds the default action sent at timeout: a plain attack (ID 999) on the last living
		// role in the opposing side's position list, or combatIndex 0 when none is alive. A living
		// mercenary copies the attack and target.
		userAction = ACT_SKILL;
		userSelectID = 999;
		byte target = 0;
		byte idTemp;
		BattleRole role = null;
		// Sides split at 50: a hero below 50 searches rightPos, otherwise leftPos.
		if (Battle.getIns().myRolePos < 50) {
			for (idTemp = 0; idTemp < Battle.getIns().rightPos.length; idTemp++) {
				role = Battle.getIns().roles[Battle.getIns().rightPos[idTemp]];
				if (role != null && role.roleState == BattleRole.STATE_ALIVE) {
					target = role.combatIndex;
				}
			}
		} else {
			for (idTemp = 0; idTemp < Battle.getIns().leftPos.length; idTemp++) {
				role = Battle.getIns().roles[Battle.getIns().leftPos[idTemp]];
				if (role != null && role.roleState == BattleRole.STATE_ALIVE) {
					target = role.combatIndex;
				}
			}

		}
		userTargetPos = target;
		role = Battle.getIns().getMyConRole();
		if (role == null) {
			setNormalConAct();
		} else {
			// If the mercenary exists but is not alive, its conAction values from earlier
			// are sent unchanged.
			if (role.roleState == BattleRole.STATE_ALIVE) {
				conAction = ACT_SKILL;
				conSelectID = 999;
				conTargetPos = userTargetPos;
			}
		}
		sendRoundCommand();
	}

	int second;

	/**
	 * 定时操作
	 */
	void doing() {
		// Tick handler: the buff phase runs only the result playback; every other flag advances
		// the warning timer and the countdown.
		if (flag == FLAG_BUFF) {
			doBuffFlag();
		} else {
			if (userTip != null) {
				if (timeCount < 1000) {
					timeCount += MainController.intervalTime;
				} else {
					userTip = null;
					timeCount = 0;
				}
			}
			clocking(true);
		}
	}

	/**
	 * 回合倒计时，超时后发送默认行动
	 */
	protected void clocking(boolean def) {
		// Subtracts the frame interval on each call; once second is 0 or below and def is true, it
		// closes any detail box, resets both selections and sends the default attack.
		if (second > 0) {
			second -= MainController.intervalTime;
		} else {
			if (def) {
				skillSelect = 0;
				itemSelect = 0;
				showSkill = false;
				showItem = false;
				sendNormalCommand();
			}
		}
	}

	/**
	 * 获取特定列中存活的可选目标
	 */
	private byte[] getSpecialTargets(int col, byte[][] rolePos) {
		// Collects the combatIndex of each alive role in one rolePos column, in column order; an
		// empty array when none is alive, null when the column itself is null.
		if (rolePos[col] != null) {
			Vector list = new Vector();
			BattleRole role;
			for (int i = 0; i < rolePos[col].length; i++) {
				role = Battle.getIns().getRoleAt(rolePos[col][i]);
				if (role.roleState == BattleRole.STATE_ALIVE) {
					list.addElement(role);
				}
			}
			byte[] target = new byte[list.size()];
			for (int i = 0; i < list.size(); i++) {
				target[i] = ((BattleRole) list.elementAt(i)).combatIndex;
			}
			return target;
		} else {
			return null;
		}
	}

	/**
	 * 按朝向和目标类型初始化可选目标
	 */
	private void initTarget(byte face, byte targetType) {
		// Types 2 and 4 take one side: face 0 reads columns 2 and 3, face 1 columns 0 and 1. Type
		// 1 takes all four in the order 0, 1, 3, 2. Empty columns are dropped. initFlagTarget
		// calls this only with types 1, 2 and 4. Example: face 0 with two living roles in column 2
		// and none in column 3 gives {{a, b}} and targetNum 2.
		targetNum = 0;
		byte[][] rolePos = Battle.getIns().rolePos;
		byte[][] target = null;
		byte[] temp1 = null;
		byte[] temp2 = null;
		byte[] temp3 = null;
		byte[] temp4 = null;
		int idTemp, length = 0;
		if (targetType == 2 || targetType == 4) {
			if (face == 0) {
				if (rolePos[2] != null) {
					temp1 = getSpecialTargets(2, rolePos);
				}
				if (rolePos[3] != null) {
					temp2 = getSpecialTargets(3, rolePos);
				}
			} else {
				if (rolePos[0] != null) {
					temp1 = getSpecialTargets(0, rolePos);
				}
				if (rolePos[1] != null) {
					temp2 = getSpecialTargets(1, rolePos);
				}
			}
			if (temp1 != null && temp1.length > 0) {
				length++;
			}
			if (temp2 != null && temp2.length > 0) {
				length++;
			}
			target = new byte[length][];
			idTemp = 0;
			if (temp1 != null && temp1.length > 0) {
				target[idTemp++] = temp1;
			}
			if (temp2 != null && temp2.length > 0) {
				target[idTemp++] = temp2;
			}
		} else if (targetType == 1) {
			if (rolePos[0] != null) {
				temp1 = getSpecialTargets(0, rolePos);
			}
			if (rolePos[1] != null) {
				temp2 = getSpecialTargets(1, rolePos);
			}
			if (rolePos[2] != null) {
				temp4 = getSpecialTargets(2, rolePos);
			}
			if (rolePos[3] != null) {
				temp3 = getSpecialTargets(3, rolePos);
			}
			if (temp1 != null && temp1.length > 0) {
				length++;
			}
			if (temp2 != null && temp2.length > 0) {
				length++;
			}
			if (temp3 != null && temp3.length > 0) {
				length++;
			}
			if (temp4 != null && temp4.length > 0) {
				length++;
			}
			target = new byte[length][];
			idTemp = 0;
			if (temp1 != null && temp1.length > 0) {
				target[idTemp++] = temp1;
			}
			if (temp2 != null && temp2.length > 0) {
				target[idTemp++] = temp2;
			}
			if (temp3 != null && temp3.length > 0) {
				target[idTemp++] = temp3;
			}
			if (temp4 != null && temp4.length > 0) {
				target[idTemp++] = temp4;
			}
		}
		// targetNum is the sum of column lengths; with every column empty it stays 0.
		for (int i = 0; i < target.length; i++) {
			targetNum += target[i].length;
		}
		targetPos = target;
	}

	/**
	 * Chooses the target type for the acting hero or mercenary (by flag): items use 4, a plain
	 * attack 2, a skill its own targetType, and skills whose skillTargetSelect is 2 or 4 need no
	 * target and get -1. Type 3 aims at self; types 2, 4 and 1 build targetPos and focus a
	 * starting role. Returns true when the target is already settled.
	 */
	private boolean initFlagTarget() {
		Battle.getIns().cleanAllFocus();
		byte targetType = 0;
		byte tempAction;
		if (flag == FLAG_USER_TARGET) {
			tempAction = userAction;
		} else {
			tempAction = conAction;
		}

		short tempSelectID;
		if (flag == FLAG_USER_TARGET) {
			tempSelectID = userSelectID;
		} else {
			tempSelectID = conSelectID;
		}

		if (tempAction == ACT_ITEM) {
			targetType = 4;
		} else if (tempAction == ACT_SKILL) {
			if (tempSelectID == 999) {
				targetType = 2;
			} else {
				if (flag == FLAG_USER_TARGET) {
					targetType = SkillsList.getInstance()
							.getSkillAt(tempSelectID).targetType;
				} else {
					targetType = RoleContainer
							.getIns().getCondottiere()
							.getCondottiereAbility().getSkillShow(tempSelectID).targetType;
				}
				int index = SkillDesc.getInstace().getSkillIndexAt(
						tempSelectID);
				byte skillTarget = SkillDesc.getInstace().skillTargetSelect[index];
				if (skillTarget == 2
						|| skillTarget == 4) {
					if (flag == FLAG_USER_TARGET) {
						userTargetPos = (byte) -1;
					} else {
						conTargetPos = (byte) -1;
					}
					return true;
				}
			}
		}

		actTarType = targetType;
		if (targetType == 2) {// 默认初始化玩家
			// Type 2 aims at the opposing columns: a hero at 50 or above uses face 1, otherwise
			// face 0, and the first entry starts focused.
			if (Battle.getIns().myRolePos > 49) {
				initTarget((byte) 1, targetType);
			} else {
				initTarget((byte) 0, targetType);
			}
			Battle.getIns().getRoleAt(targetPos[0][0]).isFocus = true;
			targetSelectCol = 0;
			targetSelect = 0;
		} else if (targetType == 3) {
			if (flag == FLAG_USER_TARGET) {
				userTargetPos = Battle.getIns().myRolePos;
			} else {
				// The mercenary's own index is taken as myRolePos + 4, the same offset used when
				// the mercenary uses an item.
				conTargetPos = (byte) (Battle.getIns().myRolePos + 4);
			}
			return true;
		} else if (targetType == 4) {
			// Type 4 reads the acting side's own columns, the reverse face of type 2, and starts
			// the cursor on the acting role.
			if (Battle.getIns().myRolePos > 49) {
				initTarget((byte) 0, targetType);
			} else {
				initTarget((byte) 1, targetType);
			}
			if (flag == FLAG_USER_TARGET) {
				BattleRole myRole = Battle.getIns().getMyRole();
				myRole.isFocus = true;
				byte i, j;
				for (i = 0; i < targetPos.length; i++) {
					for (j = 0; j < targetPos[i].length; j++) {
						if (targetPos[i][j] == myRole.combatIndex) {
							targetSelectCol = i;
							targetSelect = j;
							break;
						}
					}
				}
			} else {
				BattleRole myConRole = Battle.getIns().getMyConRole();
				myConRole.isFocus = true;
				byte i, j;
				for (i = 0; i < targetPos.length; i++) {
					for (j = 0; j < targetPos[i].length; j++) {
						if (targetPos[i][j] == myConRole.combatIndex) {
							targetSelectCol = i;
							targetSelect = j;
							break;
						}
					}
				}
			}
		} else if (targetType == 1) {
			initTarget((byte) 1, targetType);
			BattleRole myRole = Battle.getIns().getMyRole();
			myRole.isFocus = true;
			byte i, j;
			for (i = 0; i < targetPos.length; i++) {
				for (j = 0; j < targetPos[i].length; j++) {
					if (targetPos[i][j] == myRole.combatIndex) {
						targetSelectCol = i;
						targetSelect = j;
						break;
					}
				}
			}
		}
		boolean temp = false;
		// A single candidate is chosen outright and the method reports that no input is needed.
		if (targetNum == 1) {
			if (flag == FLAG_USER_TARGET) {
				userTargetPos = targetPos[0][0];
			} else {
				conTargetPos = targetPos[0][0];
			}
			targetSelect = 0;
			targetSelectCol = 0;
			temp = true;
		} else {
			if (actTarType == 4
					|| actTarType == 1) {
				byte i, j;
				for (i = 0; i < targetPos.length; i++) {
					for (j = 0; j < targetPos[i].length; j++) {
						if (flag == FLAG_USER_MENU) {
							if (targetPos[i][j] == Battle.getIns().myRolePos) {
								targetSelect = j;
								targetSelectCol = i;
								Battle.getIns().getMyRole().isFocus = true;
								break;
							}
						} else if (flag == FLAG_CON_MENU) {
							if (targetPos[i][j] == Battle.getIns().myRolePos + 4) {
								targetSelect = j;
								targetSelectCol = i;
								Battle.getIns().getMyConRole().isFocus = true;
								break;
							}
						}
					}
				}
			}
		}
		return temp;
	}

	/**
	 * A skill that needs equipment passes when any hand slot (right, left or both) holds an item.
	 */
	private boolean isWeapon(SkillShow skillShow) {
		boolean f = true;
		if (skillShow.needEquipment == 1) {
			ItemValue item = EquipItems.getInstance().get(EquipItems.POS_RIGHT_HAND);
			if (item == null && EquipItems.getInstance().get(EquipItems.POS_LEFT_HAND) == null
					&& EquipItems.getInstance().get(EquipItems.POS_BOTH_HAND) == null) {
				f = false;
			}
		}
		return f;
	}

	/**
	 * needShield 1 requires an item in the left-hand slot.
	 */
	private boolean isShield(SkillShow skillShow) {
		boolean z = true;
		if (skillShow.needShield == 1) {
			ItemValue item = EquipItems.getInstance().get(EquipItems.POS_LEFT_HAND);
			z = item != null;
		}
		return z;
	}

	/**
	 * equipType 0 or below means no equipment type is required; otherwise EquipItems.getItem
	 * decides.
	 */
	private boolean isLimit(SkillShow skillShow) {
		boolean f = true;
		int itemLimit = skillShow.equipType;
		if (itemLimit > 0) {
			f = EquipItems.getInstance().getItem(itemLimit);
		}
		return f;
	}

	/**
	 * Same shield check against the mercenary's own equipment.
	 */
	private boolean isConShield(SkillShow skillShow) {
		boolean z = true;
		if (skillShow.needShield == 1) {
			CondottiereAbility ca = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility();
			ItemValue item = ca.getEquipItems().get(EquipItems.POS_LEFT_HAND);
			z = item != null;
		}
		return z;
	}

	/**
	 * Same equipment-type check against the mercenary's own equipment.
	 */
	private boolean isConLimit(SkillShow skillShow) {
		boolean f = true;
		int itemLimit = skillShow.equipType;
		if (itemLimit > 0) {
			CondottiereAbility ca = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility();
			EquipItems equip = ca.getEquipItems();
			f = equip.getItem(itemLimit);
		}
		return f;
	}

	/**
	 * Recomputes each hero slot's status in [0]: cooldowns from userInfo first, then restriction
	 * codes. Round 1 marks every first-group slot LIMIT_READY and opens a second-group slot only
	 * for a type-3 skill aimed at type 3 or 4 that passes weapon, shield, equipment and MP checks.
	 * Later rounds check both groups in the order passive, level, weapon, shield, equipment, then
	 * MP.
	 */
	void userSkillFilter() {
		SkillsList skillList = SkillsList.getInstance();
		BattleRoleInfo info = Battle.getIns().roundData.userInfo;
		for (int i = 0; i < userSkillPos.length; i++) {
			userSkillPos[i][0] = 0;
		}
		// Remaining rounds go into [0]; [1] takes the value from the first entry seen for that
		// slot in this pass and is the denominator of the cooldown shade.
		for (int i = 0; i < info.getSkillCoolingCount(); i++) {
			int index = skillList.getSkillIndexAt(info.getCoolingSkillID()[i]);
			if (index > -1) {
				if (userSkillPos[index][0] == 0) {
					userSkillPos[index][1] = info.getCoolingSkillNum()[i];
				}
				userSkillPos[index][0] = info.getCoolingSkillNum()[i];
			}
		}
		// 第一回合 发现就是初次进入战斗
		if (Battle.getIns().curRound == 1) {
			for (int i = 0; i < 10; i++) {
				userSkillPos[i][0] = LIMIT_READY;
				userSkillPos[i][1] = 0;
				SkillShow skillShow = skillList.getSkills(1, i);
				if (skillShow.level > 0) {
					if (skillShow.skillType == 3) {
						if (skillShow.targetType == 4
								|| skillShow.targetType == 3) {
							if (isWeapon(skillShow)) {
								if (isShield(skillShow)) {
									if (isLimit(skillShow)) {
										int mp = skillShow.mp;
										BattleRole myRole = Battle.getIns()
												.getMyRole();
										if (mp > myRole.curMp) {
											userSkillPos[i + 10][0] = LIMIT_MP;
										} else {
											userSkillPos[i + 10][0] = 0;
										}
									} else {
										userSkillPos[i + 10][0] = LIMIT_EQUIP;
									}
								} else {
									userSkillPos[i + 10][0] = LIMIT_SHIELD;
								}
							} else {
								userSkillPos[i + 10][0] = LIMIT_WEAPON;
							}
						} else {
							userSkillPos[i + 10][0] = LIMIT_READY;
						}
					} else if (skillShow.skillType == 0) {
						userSkillPos[i + 10][0] = LIMIT_PASSIVE;
					} else {
						userSkillPos[i + 10][0] = LIMIT_READY;
					}
				} else {
					userSkillPos[i + 10][0] = LIMIT_LEVEL;
				}
			}
			return;
		}
		byte index;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				SkillShow skillShow = skillList.getSkills(i, j);
				index = (byte) (i * 10 + j);
				if (skillShow.skillType != 0) {
					if (skillShow.level > 0) {
						if (isWeapon(skillShow)) {
							if (isShield(skillShow)) {
								if (isLimit(skillShow)) {
									// A positive cooldown survives the checks; only slots without
									// one are tested for MP.
									if (userSkillPos[index][0] <= 0) {
										int mp = skillShow.mp;
										BattleRole myRole = Battle.getIns()
												.getMyRole();
										if (mp > myRole.curMp) {
											userSkillPos[index][0] = LIMIT_MP;
										} else {
											userSkillPos[index][0] = 0;
										}
									}
								} else {
									userSkillPos[index][0] = LIMIT_EQUIP;
								}
							} else {
								userSkillPos[index][0] = LIMIT_SHIELD;
							}
						} else {
							userSkillPos[index][0] = LIMIT_WEAPON;
						}
					} else {
						userSkillPos[index][0] = LIMIT_LEVEL;
					}
				} else {

					userSkillPos[index][0] = LIMIT_PASSIVE;
				}
			}
		}
	}

	/**
	 * Filters the bag through checkItemValue, so only items with ptype 10 remain, records their
	 * keys and rebuilds the grid with this object painting each line.
	 */
	void userItemFilter() {
		ItemsArray items = BagItems.getInstance().filter(this);
		this.items = items;
		itemPos = new short[items.getSize()];
		for (int i = 0; i < itemPos.length; i++) {
			itemPos[i] = items.getByIndex(i).getKey();
		}
		grid = new ItemsGrid(items, false, 42);
		grid.setShowFinance(false);
		grid.setFocus(true);
		grid.setLineDraw(this);
	}

	/**
	 * Mercenary version of userSkillFilter over its five slots. Round 1 skips cooling slots and
	 * does no equipment checks; later rounds test shield, equipment type, then level and MP for
	 * slots not cooling. In later rounds passive skills get LIMIT_PASSIVE even while cooling.
	 */
	void conSkillFilter() {
		BattleRoleInfo info = Battle.getIns().roundData.conInfo;
		CondottiereAbility ability = RoleContainer.getIns().getCondottiere()
				.getCondottiereAbility();
		SkillShow[] show = ability.getSkillShow();
		int i;
		for (i = 0; i < conSkillPos.length; i++) {
			conSkillPos[i][0] = 0;
		}
		for (i = 0; i < info.getSkillCoolingCount(); i++) {
			int index = ability.getConSkill(info.getCoolingSkillID()[i]);
			if (index > -1) {
				if (conSkillPos[index][0] == 0) {
					conSkillPos[index][1] = info.getCoolingSkillNum()[i];
				}
				conSkillPos[index][0] = info.getCoolingSkillNum()[i];
			}
		}
		if (Battle.getIns().curRound == 1) {
			for (i = 0; i < show.length; i++) {
				if (conSkillPos[i][0] == 0) {
					if (show[i].level > 0) {
						if (show[i].skillType == 3) {
							if (show[i].targetType == 4
									|| show[i].targetType == 3) {
								int mp = show[i].mp;
								BattleRole myConRole = Battle.getIns()
										.getMyConRole();
								if (mp > myConRole.curMp) {
									conSkillPos[i][0] = LIMIT_MP;
								} else {
									conSkillPos[i][0] = 0;
								}
							} else {
								conSkillPos[i][0] = LIMIT_READY;
							}
						} else if (show[i].skillType == 0) {
							conSkillPos[i][0] = LIMIT_PASSIVE;
						} else {
							conSkillPos[i][0] = LIMIT_READY;
						}
					} else {
						conSkillPos[i][0] = LIMIT_LEVEL;
					}
				}
			}
			return;
		}
		for (i = 0; i < show.length; i++) {
			if (show[i].skillType != 0) {
				if (conSkillPos[i][0] == 0) {
					if (!isConShield(show[i])) {
						conSkillPos[i][0] = LIMIT_SHIELD;
					} else if (!isConLimit(show[i])) {
						conSkillPos[i][0] = LIMIT_EQUIP;
					} else if (show[i].level > 0) {
						int mp = show[i].mp;
						BattleRole myConRole = Battle.getIns().getMyConRole();
						if (mp > myConRole.curMp) {
							conSkillPos[i][0] = LIMIT_MP;
						} else {
							conSkillPos[i][0] = 0;
						}
					} else {
						conSkillPos[i][0] = LIMIT_LEVEL;
					}
				} else {
					byte skillID = conSkillPos[i][0];
				}
			} else {
				conSkillPos[i][0] = LIMIT_PASSIVE;
			}
		}
	}

	/**
	 * Same as userItemFilter, over the mercenary's own bag.
	 */
	void conItemFilter() {
		CondottiereAbility ability = RoleContainer.getIns().getCondottiere()
				.getCondottiereAbility();
		ItemsArray items = ability.getPetBags().filter(this);
		this.items = items;
		itemPos = new short[items.getSize()];
		for (int i = 0; i < itemPos.length; i++) {
			itemPos[i] = items.getByIndex(i).getKey();
		}
		grid = new ItemsGrid(items, false, 42);
		grid.setShowFinance(false);
		grid.setFocus(true);
		grid.setLineDraw(this);
	}

	/**
	 * Filter predicate for both item filters: keeps only items whose ptype is 10.
	 */
	@Override
	public boolean checkItemValue(ItemValue iv) {
		return iv.getPtype() == 10;
	}

	/**
	 * Builds the visible menu for the hero (roleType 0) or mercenary (3) after refreshing skill
	 * status and the item grid. Skill needs a slot at status 0 (round 1 checks the hero's slots
	 * 10–19 only); item needs items and no BIT_NO_ITEM; escape is dropped by BIT_NO_ESCAPE or on
	 * round 0; attack by BIT_NO_ATTACK. Kept entries stay in MENUS order and prompt takes the
	 * first one's label.
	 */
	void setMenu(byte roleType) {
		boolean canUse[] = new boolean[5];
		for (int i = 0; i < 5; i++) {
			canUse[i] = true;
		}
		byte state = 0;
		if (roleType == 0) {
			userSkillFilter();
			userItemFilter();
			boolean temp = false;
			int i;
			if (Battle.getIns().curRound == 1) {
				for (i = 10; i < userSkillPos.length; i++) {
					if (userSkillPos[i][0] == 0) {
						temp = true;
						break;
					}
				}
			} else {
				for (i = 0; i < userSkillPos.length; i++) {
					if (userSkillPos[i][0] == 0) {
						temp = true;
						break;
					}
				}
			}
			canUse[1] = temp;
			// state is a byte, so bit 0x80 arrives negative; the & still finds bit 7 because
			// widening to int copies the sign bit upward.
			state = Battle.getIns().roundData.userInfo.getRoleState();
		} else if (roleType == 3) {
			conSkillFilter();
			conItemFilter();
			boolean temp = false;
			int i;
			if (Battle.getIns().curRound == 1) {
				for (i = 0; i < conSkillPos.length; i++) {
					if (conSkillPos[i][0] == 0) {
						temp = true;
						break;
					}
				}
			} else {
				for (i = 0; i < conSkillPos.length; i++) {
					if (conSkillPos[i][0] == 0) {
						temp = true;
						break;
					}
				}
			}
			canUse[1] = temp;
			state = Battle.getIns().roundData.conInfo.getRoleState();
		}
		if ((state & BIT_NO_ATTACK) != 0) {
			canUse[0] = false;
		}
		if ((state & BIT_NO_ITEM) != 0 || itemPos.length == 0) {
			canUse[2] = false;
		}
		if ((state & BIT_NO_SKILL) != 0) {
			canUse[1] = false;
		}
		if ((state & BIT_NO_ESCAPE) != 0 || Battle.getIns().curRound == 0) {
			canUse[4] = false;
		}
		int length = 0;
		for (int i = 0; i < 5; i++) {
			if (canUse[i]) {
				length++;
			}
		}
		// Example: canUse {true, false, true, true, false} gives menus {MENU_ATTACK, MENU_ITEM,
		// MENU_WAIT}.
		menus = new byte[length];
		length = 0;
		for (byte menuIndex = 0; menuIndex < MAX_LINE; menuIndex++) {
			if (canUse[menuIndex]) {
				menus[length++] = MENUS[menuIndex];
			}
		}
		// Wait is never removed, so menus always has at least one entry here.
		switch (menus[0]) {
		case MENU_ATTACK:
			prompt = "攻击";
			break;
		case MENU_SKILL:
			prompt = "技能";
			break;
		case MENU_ITEM:
			prompt = "道具";
			break;
		case MENU_WAIT:
			prompt = "防御";
			break;
		case MENU_ESCAPE:
			prompt = "逃跑";
			break;
		}
	}

	/**
	 * Draws the menu box centred on screen, 64 wide and 22 pixels per entry plus 2, with a
	 * separator above each entry and one below the last.
	 */
	private void drawMenu(Graphics g) {
		final int height = menus.length * 22 + 2;
		final int width = 64;
		int x = (Consts.SCREEN_W - width) / 2;
		int y = (Consts.SCREEN_H - height) / 2;
		ImagesUtil.drawSkillFrame(g, x, y, width, height, 0x292424);

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x4A4C58);
		g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
		g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
		int i;
		for (i = 0; i < menus.length + 1; i++) {
			g.drawLine(x + 1, (y + 1 + i * 22), x + width - 2,
					(y + 1 + i * 22));
		}
		y += 6;
		final Image img = Battle.getIns().menuImage;
		for (i = 0; i < menus.length; i++) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			int type = 0;
			if (i == menuSelect) {
				type = 1;
				g.setColor(0x604C6B);
				g.fillRect(x + 2, y - 2, 60, 16);
			}
			// Entries are numbered from 1, matching the number-key shortcuts in keyFlagMenu.
			ImagesUtil.drawNum(g, type, i + 1, x + 6, y);
			final byte selectMenu = menus[i];
			// Labels come from a strip of 25-pixel columns, one per menu ID, with two 13-pixel
			// rows; the selected entry shows the top row and others the second. Example:
			// unselected MENU_ITEM draws the image at x + 23 - 50 and y - 15.
			g.setClip(x + 23, y - 2, 25, 13);
			g.drawImage(img, x + 23 - selectMenu * 25, y - 2
					- Math.abs((type - 1)) * 13, Graphics.LEFT | Graphics.TOP);
			y += 22;
		}
	}

	/**
	 * Attack and skill set ACT_SKILL (attack with ID 999) and move on to target or skill choice;
	 * item moves to item choice. Wait and escape finish the hero's turn through checkCondot, while
	 * a mercenary wait sends at once; escape does nothing for the mercenary.
	 */
	private void menuSelect(byte roleType) {
		boolean send = false;
		switch (menus[menuSelect]) {
		case MENU_ATTACK:
			prompt = "攻击";
			if (roleType == 0) {
				userAction = ACT_SKILL;
				userSelectID = 999;
				changeFlag(FLAG_USER_TARGET);
			} else if (roleType == 3) {
				conAction = ACT_SKILL;
				conSelectID = 999;
				changeFlag(FLAG_CON_TARGET);
			}
			break;
		case MENU_SKILL:
			prompt = "技能";
			skillSelect = 0;
			if (roleType == 0) {
				// Preselects the first usable slot; initSkill repeats this search when the skill
				// screen opens.
				for (int i = 0; i < 20; i++) {
					byte use = userSkillPos[i][0];
					if (use == 0) {
						skillSelect = (byte) i;
						break;
					}
				}
				userAction = ACT_SKILL;
				changeFlag(FLAG_USER_SKILL);
			} else if (roleType == 3) {
				conAction = ACT_SKILL;
				changeFlag(FLAG_CON_SKILL);
			}
			break;
		case MENU_ITEM:
			prompt = "道具";
			if (roleType == 0) {
				userAction = ACT_ITEM;
				changeFlag(FLAG_USER_ITEM);
			} else if (roleType == 3) {
				conAction = ACT_ITEM;
				changeFlag(FLAG_CON_ITEM);
			}
			break;
		case MENU_WAIT:
			if (roleType == 0) {
				userAction = ACT_WAIT;
				userSelectID = -1;
				userTargetPos = -1;
				send = checkCondot();
			} else if (roleType == 3) {
				conAction = ACT_WAIT;
				conSelectID = -1;
				conTargetPos = -1;
				send = true;
			}
			break;
		case MENU_ESCAPE:
			if (roleType == 0) {
				userAction = ACT_ESCAPE;
				userSelectID = -1;
				// Escape sends target 0 rather than -1.
				userTargetPos = 0;
				send = checkCondot();
			}
			break;
		}
		if (send) {
			sendRoundCommand();
		}
	}

	/**
	 * Dispatches to the handler for the current flag; -1 is ignored, as are the buff and waiting
	 * flags.
	 */
	void keyPressed(int key) {
		if (key != -1) {
			switch (flag) {
			case FLAG_USER_MENU:
				keyFlagMenu(key, (byte) 0);
				break;
			case FLAG_CON_MENU:
				keyFlagMenu(key, (byte) 3);
				break;
			case FLAG_USER_SKILL:
				keyFlagSkill(key, (byte) 0);
				break;
			case FLAG_CON_SKILL:
				keyFlagSkill(key, (byte) 3);
				break;
			case FLAG_USER_ITEM:
				keyFlagItem(key, (byte) 0);
				break;
			case FLAG_CON_ITEM:
				keyFlagItem(key, (byte) 3);
				break;
			case FLAG_USER_TARGET:
				keyTargetSelect(key, (byte) 0);
				break;
			case FLAG_CON_TARGET:
				keyTargetSelect(key, (byte) 3);
				break;
			}
		}
	}

	/**
	 * Keys 3 and 1 move the highlight back and forward with wrap-around, and 5 or 21 confirms.
	 * getKeySuper values 8–12 pick entries 1–5 directly (9 gives menuSelect 1) only when that
	 * entry exists, then clear the key state.
	 */
	private void keyFlagMenu(int key, byte roleType) {
		int keySuper = Keys.getKeySuper();
		if (keySuper > 7 && keySuper < 13) {
			int tempKey = keySuper - 7;
			if (tempKey - 1 < menus.length) {
				menuSelect = (byte) (tempKey - 1);
				menuSelect(roleType);
				Keys.cleanAll();
			}
		} else if (key == 3) {
			if (menuSelect > 0) {
				menuSelect--;
				changeMenuPrompt();
			} else {
				menuSelect = (byte) (menus.length - 1);
				changeMenuPrompt();
			}
		} else if (key == 1) {
			if (menuSelect < menus.length - 1) {
				menuSelect++;
				changeMenuPrompt();
			} else {
				menuSelect = 0;
				changeMenuPrompt();
			}
		} else if (key == 5 || key == 21) {
			menuSelect(roleType);
		}
	}

	/**
	 * Keeps prompt in step with the highlight so initItem's hint names the chosen entry.
	 */
	private void changeMenuPrompt() {
		switch (menus[menuSelect]) {
		case MENU_ATTACK:
			prompt = "攻击";
			break;
		case MENU_SKILL:
			prompt = "技能";
			break;
		case MENU_ITEM:
			prompt = "道具";
			break;
		case MENU_WAIT:
			prompt = "待机";
			break;
		case MENU_ESCAPE:
			prompt = "逃跑";
			break;
		}
	}

	/**
	 * Final step for both actors: clears focus, moves to FLAG_OVER, whose init() only resets
	 * drawAllHeadUI, and sends all six action fields in one call.
	 */
	public void sendRoundCommand() {
		Battle.getIns().cleanAllFocus();
		changeFlag(FLAG_OVER);
		Battle.getIns().sendRoundAction(userAction, userSelectID,
				userTargetPos, conAction, conSelectID, conTargetPos);
	}

	/**
	 * Keys 1 and 3 move along the current column, 2 and 0 across columns, all wrapping, then the
	 * row is clamped to the new column. Example: column lengths 3 and 1, cursor at column 0 row 2,
	 * key 2 moves to column 1 and clamps the row to 0. Confirm stores the target; key 22 returns
	 * to perFlag without re-running init().
	 */
	private void keyTargetSelect(int key, byte roleType) {
		if (key == 1 || key == 3 || key == 0 || key == 2) {
			// The old focus is cleared first so only one role stays highlighted.
			Battle.getIns()
					.getRoleAt(targetPos[targetSelectCol][targetSelect]).isFocus = false;
			int colmax = targetPos.length;
			int rowmax = targetPos[targetSelectCol].length;
			if (key == 1) {
				targetSelect = (byte) ((targetSelect + 1) % rowmax);
			} else if (key == 3) {
				targetSelect = (byte) ((targetSelect + rowmax - 1) % rowmax);
			} else if (key == 2) {
				targetSelectCol = (byte) ((targetSelectCol + 1) % colmax);
			} else if (key == 0) {
				targetSelectCol = (byte) ((targetSelectCol + colmax - 1) % colmax);
			}
			rowmax = targetPos[targetSelectCol].length;
			if (targetSelect >= rowmax) {
				targetSelect = (byte) (rowmax - 1);
			}

			BattleRole role = Battle.getIns().getRoleAt(
					targetPos[targetSelectCol][targetSelect]);
			role.isFocus = true;
		} else if (key == 5 || key == 21) {
			if (roleType == 0) {
				userTargetPos = targetPos[targetSelectCol][targetSelect];
				boolean send = checkCondot();
				if (send) {
					sendRoundCommand();
				}
			} else if (roleType == 3) {
				conTargetPos = targetPos[targetSelectCol][targetSelect];
				sendRoundCommand();
			}
		} else if (key == 22) {
			Battle.getIns().cleanAllFocus();
			flag = perFlag;
		}
	}

	/**
	 * Finds the next hero slot with status 0 from select in the key's direction on the 4-row by
	 * 5-column grid, wrapping both ways, and returns select unchanged when none is found. Keys 0
	 * and 2 scan the other four cells of the same row; keys 1 and 3 scan whole rows from the next
	 * or previous row, at most three, so the start row is never rescanned. Example: select 7 with
	 * key 2 tests 8, 9, 5, then 6.
	 */
	private byte getUseSkillID(byte select, int key) {
		byte row = (byte) (select / 5);
		byte column = (byte) (select % 5);
		int initR = 0;
		int initC = 0;
		int rTotal = 0;
		int cTotal = 0;
		int cDir = 0;
		int rDir = 0;
		switch (key) {
		case 0:
			initR = row;
			if (!((column - 1) < 0)) {
				initC = column - 1;
			} else {
				initC = 4;
			}
			rTotal = 1;
			cTotal = 4;
			rDir = 0;
			cDir = -1;
			break;
		case 1:
			if (!((row + 1) > 3)) {
				initR = row + 1;
			} else {
				initR = 0;
			}
			initC = column;
			rTotal = 3;
			cTotal = 5;
			rDir = 1;
			cDir = 1;
			break;
		case 2:
			initR = row;
			if (!((column + 1) > 4)) {
				initC = column + 1;
			} else {
				initC = 0;
			}
			rTotal = 1;
			cTotal = 4;
			rDir = 0;
			cDir = 1;
			break;
		case 3:
			if (!((row - 1) < 0)) {
				initR = row - 1;
			} else {
				initR = 3;
			}
			initC = column;
			rTotal = 3;
			cTotal = 5;
			rDir = -1;
			cDir = -1;
			break;
		}
		int currR = initR;
		for (int rCount = 0; rCount < rTotal; rCount++) {
			int currC = initC;
			for (int cCount = 0; cCount < cTotal; cCount++) {
				byte result = (byte) (currR * 5 + currC);
				byte use = userSkillPos[result][0];
				if (use == 0) {
					select = result;
					return select;
				} else {
					currC += cDir;
					if (currC >= 5) {
						currC = 0;
					} else if (currC < 0) {
						currC = 4;
					}
				}
			}
			currR += rDir;
			if (currR >= 4) {
				currR = 0;
			} else if (currR < 0) {
				currR = 3;
			}
		}
		return select;
	}

	/**
	 * While a detail box is open, keys go to it and button 0 or 1 closes it. The hero moves with
	 * getUseSkillID; the mercenary moves linearly with wrap, and its vertical moves do nothing
	 * unless it has more than five slots. Confirm accepts only status 0, otherwise shows a
	 * cooldown or restriction warning; 22 returns to the menu by setting flag directly; 11 opens
	 * the description.
	 */
	private void keyFlagSkill(int key, byte roleType) {
		if (showSkill) {
			KeyResult keyResult = tip.keyPressed(key);
			if (keyResult.button == 0
					|| keyResult.button == 1) {
				showSkill = false;
			}
		} else {
			int length = 0;
			if (roleType == 0) {
				length = userSkillPos.length;
			} else if (roleType == 3) {
				length = conSkillPos.length;
			}
			if (key == 3) {
				if (roleType == 0) {
					skillSelect = getUseSkillID(skillSelect, 3);
				} else {
					if (length > 5) {
						if (skillSelect < 5) {
							skillSelect = (byte) (length - 5);
						} else {
							skillSelect -= 5;
						}
					}
				}
			} else if (key == 1) {
				if (roleType == 0) {
					skillSelect = getUseSkillID(skillSelect, 1);
				} else {
					if (length > 5) {
						if (skillSelect > length - 5 - 1) {
							skillSelect -= length - 5;
						} else {
							skillSelect += 5;
						}
					}
				}
			} else if (key == 0) {
				if (roleType == 0) {
					skillSelect = getUseSkillID(skillSelect, 0);
				} else {
					if (skillSelect > 0) {
						skillSelect--;
					} else {
						skillSelect = (byte) (length - 1);
					}
				}
			} else if (key == 2) {
				if (roleType == 0) {
					skillSelect = getUseSkillID(skillSelect, 2);
				} else {
					if (skillSelect < length - 1) {
						skillSelect++;
					} else {
						skillSelect = 0;
					}
				}
			} else if (key == 5 || key == 21) {
				byte use = 0;
				short skillID = 0;
				if (roleType == 0) {
					use = userSkillPos[skillSelect][0];
					skillID = SkillsList.getInstance().getSkillAt(skillSelect).id;
				} else if (roleType == 3) {
					use = conSkillPos[skillSelect][0];
					skillID = RoleContainer
							.getIns().getCondottiere()
							.getCondottiereAbility().getSkillShowAt(skillSelect).id;
				}
				if (use == 0) {
					if (roleType == 0) {
						userSelectID = skillID;
						changeFlag(FLAG_USER_TARGET);
					} else if (roleType == 3) {
						conSelectID = skillID;
						changeFlag(FLAG_CON_TARGET);
					}
				} else {
					if (use > 0) {
						userTip = "该技能还未准备好";
					} else {
						switch (use) {
						case LIMIT_MP:
							userTip = "魔法不足";
							break;
						case LIMIT_READY:
							userTip = "不能在准备回合释放";
							break;
						case LIMIT_EQUIP:
							userTip = "装备不符";
							break;
						case LIMIT_SHIELD:
							userTip = "没有装备盾牌";
							break;
						case LIMIT_WEAPON:
							userTip = "没有装备武器";
							break;
						case LIMIT_LEVEL:
							userTip = "该技能还未学习";
							break;
						case LIMIT_PASSIVE:
							userTip = "不能释放被动技能";
							break;
						}
					}
					// Restarts the 1000 ms warning timer that doing() runs.
					timeCount = 0;
				}
			} else if (key == 22) {
				if (roleType == 0) {
					flag = FLAG_USER_MENU;
				} else if (roleType == 3) {
					flag = FLAG_CON_MENU;
				}
				drawAllHeadUI = false;
			} else if (key == 11) {
				if (!showSkill) {
					showSkill = true;
					// The text joins the name in green, the general description, the current level
					// and its effect when availLevel is above 0, and the next-level effect, with
					// /m between parts.
					StringBuffer sb = new StringBuffer();
					SkillShow skillShow = null;
					if (roleType == 0) {
						skillShow = SkillsList.getInstance().getSkillAt(
								skillSelect);
					} else if (roleType == 3) {
						skillShow = RoleContainer
								.getIns().getCondottiere()
								.getCondottiereAbility().getSkillShowAt(skillSelect);
					}
					short skillID = skillShow.id;
					int index = SkillDesc.getInstace()
							.getSkillIndexAt(skillID);
					sb.append(MultiText.getColorString(0x18C20A,
							SkillDesc.getInstace().skillName[index]));
					sb.append("/m");
					sb.append(SkillDesc.getInstace().desc[index]);
					sb.append("/m");
					if (skillShow.availLevel > 0) {
						sb.append("当前等级:");
						sb.append(skillShow.availLevel);
						sb.append('级');
						sb.append("/m");
						sb.append(skillShow.curDesc);
						sb.append("/m");
					}
					sb.append("下一等级");
					sb.append("/m");
					sb.append(skillShow.nextDesc);
					tip = MessageBox.getTip();

					int color = 0xffffff;
					if (skillShow.level == 0) {
						color = 0xffffff;
					}
					tip.init(sb.toString(), (byte) 0, color,
							(byte) 0);
				}
			}
		}
	}

	/**
	 * Each key goes to the grid first; 12 opens the item's full description, and 22 or grid button
	 * 1 returns to the menu. Grid button 0 uses the item unless getItemCoolingRound returns 0 or
	 * more: the hero then picks a target, while the mercenary's item is aimed at itself and sent
	 * right away.
	 */
	private void keyFlagItem(int key, byte roleType) {
		if (showItem) {
			KeyResult keyResult = tip.keyPressed(key);
			if (keyResult.button == 0
					|| keyResult.button == 1) {
				showItem = false;
			}
		} else {
			KeyResult keyResult = grid.keyPressed(key);
			if (key == 12) {
				if (!showItem) {
					showItem = true;
					tip = MessageBox.getTip();
					String str = items.getByIndex(grid.getSelectedID())
							.getFullDesc().toString();
					tip.initTip(str);
				}
			} else if (key == 22) {
				if (roleType == 0) {
					flag = FLAG_USER_MENU;
				} else if (roleType == 3) {
					flag = FLAG_CON_MENU;
				}
				drawAllHeadUI = false;
			} else if (keyResult != null) {
				if (keyResult.button == 0) {
					int sType = items.getByIndex(grid.getSelectedID())
							.getStype();
					if (Battle.getIns().roundData.getItemCoolingRound(
							roleType, sType) > -1) {
						userTip = "物品还不能使用";
						// Restarts the 1000 ms warning timer that doing() runs.
						timeCount = 0;
					} else {
						if (roleType == 0) {
							userSelectID = items.getByIndex(
									grid.getSelectedID()).getKey();
							changeFlag(FLAG_USER_TARGET);
						} else if (roleType == 3) {
							int selectedItemIndex = grid.getSelectedID();
							conSelectID = items
									.getByIndex(selectedItemIndex)
									.getKey();
							conTargetPos = (byte) (Battle.getIns().myRolePos + 4);
							sendRoundCommand();
						}
					}
				} else if (keyResult.button == 1) {
					if (roleType == 0) {
						flag = FLAG_USER_MENU;
					} else if (roleType == 3) {
						flag = FLAG_CON_MENU;
					}
				}
			}
		}
	}

	// 绘制两位数的倒计时秒数
	private void drawNum(Graphics g, int x, int y, int num) {
		// numImg holds 12-pixel-wide digits side by side; each clip shows one, with the image
		// shifted left by digit * 12. Example: 27 draws 2 left of x and 7 right of it.
		int high = num / 10;
		int low = num % 10;
		g.setClip(x - 13, y, 12, 17);
		g.drawImage(numImg, x - 13 - high * 12, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(x + 1, y, 12, 17);
		g.drawImage(numImg, x + 1 - low * 12, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Shows the countdown as whole seconds (27400 ms gives 27) at the top centre, and the round
	 * number with its label on the right at the height chosen by drawAllHeadUI.
	 */
	public void drawRoundPrompt(Graphics g) {
		int temp = second / 1000;
		drawNum(g, Consts.HALF_SW + 3, 11, temp);
		int y;
		if (drawAllHeadUI) {
			y = 14;
		} else {
			y = 226;
		}
		UIUtil.drawShuziSplashRight(g, 0, Battle.getIns().curRound,
				99, 315, y);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xFFFFFF);
		int fontY = y + 5 - Util.MyFont.getHeight() / 2;
		g.drawString(roundStr, 280, fontY,
				Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Draws the screen for the current flag, then any warning on top; the buff and waiting flags
	 * draw nothing here.
	 */
	void paint(Graphics g) {
		switch (flag) {
		case FLAG_USER_MENU:
		case FLAG_CON_MENU:
			drawMenu(g);
			drawUserDesc(g);
			break;
		case FLAG_USER_SKILL:
			drawSelectSkill((byte) 0, g);
			if (showSkill) {
				tip.draw(g);
			}
			break;
		case FLAG_USER_ITEM:
		case FLAG_CON_ITEM:
			drawItemSelect(g);
			break;
		case FLAG_USER_TARGET:
		case FLAG_CON_TARGET:
			drawUserDesc(g);
			break;
		case FLAG_CON_SKILL:
			drawSelectSkill((byte) 3, g);
			if (showSkill) {
				tip.draw(g);
			}
			break;
		}
		if (userTip != null) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawTraceString(g, userTip, 4, Consts.HALF_SW, 80, 0xffd8, 0,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Heading shown on menu and target screens, set by init() and changeFlag.
	 */
	String useDesc = "";

	private void drawUserDesc(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		UIUtil.drawTraceString(g, useDesc, 4, Consts.HALF_SW, 35, 0xC1FFB1,
				0x3D82, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * 绘制带边框的居中标题
	 */
	private void drawTable(Graphics g, int x, int y, String title) {
		int length = title.length() + 1;
		int w = length * Util.fontWidth;
		ImagesUtil.drawSkillFrame(g, x, y, (length * Util.fontWidth),
				Util.fontHeight + 4, 0);
		g.setColor(0xFFFFFF);
		g.drawString(title, w / 2 + x, y + 2, Graphics.HCENTER
				| Graphics.TOP);
	}

	/**
	 * Panel behind the skill and item screens: the grid rect grown by one font height, shaded and
	 * framed, with a filled strip between two lines near the bottom for the scrolling hint.
	 */
	private void drawItemSkillBack(Graphics g) {

		int x = grid.getRectOut().x;
		int y = grid.getRectOut().y;
		final int w = grid.getRectOut().w;
		final int h = grid.getRectOut().h + (Util.fontHeight);

		UIUtil.drawShadowFrame(g, x, y, w, h, 0x251A2D, 0xbf);

		/*
		 * 绘制边框
		 */
		UIUtil.drawBoxFrame(g, x, y, w, h);

		/*
		 * 绘制滚动文本分界
		 */
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x32213D);
		int tempY = y + h - 12;
		g.drawLine(x + 4, tempY, x + w - 8, tempY);
		tempY -= 1;
		// 滚动字体
		tempY -= Util.fontHeight;
		g.fillRect(x + 4, tempY, w - 8, Util.fontHeight);

		tempY -= 2;
		g.drawLine(x + 4, tempY, x + w - 8, tempY);
	}

	/**
	 * Drawn back to front: panel, black backing, grid, any detail box, then the hint.
	 */
	private void drawItemSelect(Graphics g) {
		drawItemSkillBack(g);
		g.setColor(0x000000);
		g.fillRect(grid.getX() - 7, grid.getY() - 9, grid.getWidth() + 14,
				grid.getHeight() + 18);
		grid.drawBox(g);
		if (showItem) {
			tip.draw(g);
		}
		scroll.drawScroll(g);
	}

	/**
	 * A negative status shades the whole 24-pixel icon; a cooldown shades remaining * 24 / [1]
	 * pixels and prints the rounds left, so 2 of 4 gives 12; status 0 draws nothing.
	 */
	private void drawShadowFrame(Graphics g, byte[] skillPos, int x, int y) {
		if (skillPos[0] < 0) {
			ImagesUtil.drawShadowFrame(g, x, y, 24, 24);
		} else if (skillPos[0] > 0) {
			int width = skillPos[0] * 24 / skillPos[1];
			UIUtil.drawShadowFrame(g, x, y, width, 24, 0x292720, 0x99);
			ImagesUtil.drawNum(g, 0, skillPos[0], x + 9, y + 8);
		}
	}

	/**
	 * Hero slots form two groups of ten in rows of five, 34 pixels apart, the first from y 60 and
	 * the second from y 134, each with its header at x 53; the mercenary's slots use the first
	 * group's layout. The hint and the selection box come last.
	 */
	private void drawSelectSkill(byte roleType, Graphics g) {
		int x = 81;
		int y = 60;
		int tempX, tempY;
		drawItemSkillBack(g);
		if (roleType == 0) {

			ImagesUtil.drawFontBag(g, skillType[0], 53, y, 0);
			for (int i = 0; i < 10; i++) {
				tempX = x + (i % 5) * 34;
				tempY = y + (i / 5) * 34;
				ImagesUtil.drawSkillFrame(g, tempX, tempY, 26, 26);
				g.setClip(tempX + 1, tempY + 1, 24, 24);
				g
						.drawImage(Battle.getIns().userSkillImg[i], tempX + 1,
								tempY + 1, Graphics.LEFT | Graphics.TOP);
				UIUtil.drawShuziRight(g, 7, SkillsList.getInstance()
						.getSkillAt((byte) i).availLevel, tempX + 25,
						tempY + 18);
				drawShadowFrame(g, userSkillPos[i], tempX + 1, tempY + 1);
			}
			y = 134;
			ImagesUtil.drawFontBag(g, skillType[1], 53, y, 0);
			for (int i = 0; i < 10; i++) {
				tempX = x + (i % 5) * 34;
				tempY = y + (i / 5) * 34;
				ImagesUtil.drawSkillFrame(g, tempX, tempY, 26, 26);
				g.setClip(tempX + 1, tempY + 1, 24, 24);
				g.drawImage(Battle.getIns().userSkillImg[i + 10], tempX + 1,
						tempY + 1, Graphics.LEFT | Graphics.TOP);
				UIUtil.drawShuziRight(g, 7, SkillsList.getInstance()
						.getSkillAt((byte) (i + 10)).availLevel, tempX + 25,
						tempY + 18);
				drawShadowFrame(g, userSkillPos[i + 10], tempX + 1, tempY + 1);
			}
		} else if (roleType == 3) {
			for (byte i = 0; i < conSkillPos.length; i++) {
				tempX = x + (i % 5) * 34;
				tempY = y + (i / 5) * 34;
				ImagesUtil.drawSkillFrame(g, tempX, tempY, 26, 26);
				g.setClip(tempX + 1, tempY + 1, 24, 24);
				g.drawImage(Battle.getIns().conSkillImg[i], tempX + 1,
						tempY + 1, Graphics.LEFT | Graphics.TOP);
				UIUtil.drawShuziRight(g, 7, RoleContainer
						.getIns().getCondottiere().getCondottiereAbility()
						.getSkillShowAt(i).availLevel, tempX + 25, tempY + 18);
				drawShadowFrame(g, conSkillPos[i], tempX + 1, tempY + 1);
			}
		}
		/*
		 * 绘制提示滚动
		 */
		scroll.drawScroll(g);
		drawSkillSelect(roleType, g);
	}

	/**
	 * Draws black bands around the scroll line at the grid's top, then the shared ScrollText over
	 * them.
	 */
	public void drawScrollText(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x000000);
		int y = grid.getRectOut().y;
		int x = 30;
		g.fillRect(x, y, grid.getRectOut().w, 2);
		// 滚动字体
		y += 3;
		int tempH = Util.MyFont.getBaselinePosition() + 8;
		g.fillRect(x, y, grid.getRectOut().w, tempH);
		y += tempH + 1;
		g.fillRect(x, y, grid.getRectOut().w, 2);
		ScrollText.getInstance1().drawScroll(g);
	}

	/**
	 * Outlines the selected slot at the positions drawSelectSkill uses (slot 12 is column 2 of the
	 * second group's first row: x 149, y 134). A box below shows the skill name, shifted left to
	 * end at the screen edge if it would overflow, in red when the slot's status is not 0.
	 */
	private void drawSkillSelect(byte roleType, Graphics g) {
		int tempX, tempY;
		if (skillSelect < 10) {
			tempX = (skillSelect % 5) * 34 + 81;
			tempY = (skillSelect / 5) * 34 + 60;
		} else {
			tempX = (skillSelect % 5) * 34 + 81;
			tempY = ((skillSelect - 10) / 5) * 34 + 160 - 26;
		}
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xFF73);
		g.drawRect(tempX - 1, tempY - 1, 26, 26);
		g.setColor(0xC7FF);
		g.drawRect(tempX - 2, tempY - 2, 28, 28);
		int i = skillSelect % 5;
		SkillShow show = null;
		byte coolNum = 0;
		if (roleType == 0) {
			show = SkillsList.getInstance().getSkillAt(skillSelect);
			coolNum = userSkillPos[skillSelect][0];
		} else if (roleType == 3) {
			show = RoleContainer.getIns().getCondottiere()
					.getCondottiereAbility().getSkillShowAt(skillSelect);
			coolNum = conSkillPos[skillSelect][0];
		}
		int index = SkillDesc.getInstace().getSkillIndexAt(show.id);
		String name = SkillDesc.getInstace().skillName[index];
		int boxY = tempY + 3 + 15;
		int boxW = (name.length() * Util.fontWidth) + 12;
		int boxX;
		if (tempX + boxW > Consts.SCREEN_W) {
			boxX = Consts.SCREEN_W - boxW;
		} else {
			boxX = tempX;
		}
		int boxH = Util.MyFont.getBaselinePosition() + 10;
		ImagesUtil.drawSkillFrame(g, boxX, boxY, boxW, boxH, 0);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		if (coolNum != 0) {
			g.setColor(0xfc3136);
		} else {
			g.setColor(0xffffff);
		}
		int textX = boxX + 5;
		int textY = boxY + 5;
		int anchor = Graphics.TOP | Graphics.LEFT;
		g.drawString(name, textX, textY, anchor);
	}

	/****
	 * 绘制道具列表中的一行及其冷却回合
	 */
	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		// Grid line painter: draws the item name and, when the acting side's cooldown for its
		// stype is 0 or more, a second line with the rounds left, sizing the tip to the longer
		// text.
		ItemValue item = items.getByIndex(index);
		String itemname = item.getMaxName();
		int strlength1 = Util.MyFont.stringWidth(itemname);

		byte round = 0;
		if (flag == FLAG_USER_ITEM) {
			round = Battle.getIns().roundData.getItemCoolingRound(
					(byte) 0, item.getStype());
		} else if (flag == FLAG_CON_ITEM) {
			round = Battle.getIns().roundData.getItemCoolingRound(
					(byte) 3, item.getStype());
		}
		int w = strlength1;
		int linecount = 1;
		String coolStr = null;
		if (round > -1) {
			coolStr = Round.coolStr + round + Round.roundStr;
			int strlength2 = Util.MyFont.stringWidth(coolStr);
			w = Math.max(strlength1, strlength2);
			linecount = 2;
		}
		SmallTip stip = new SmallTip(linecount, linex, liney, w, 204);
		stip.draw(g);
		stip.drawLine(g, itemname, 0xffffff, 0);
		int x = stip.getRect().x;
		int y = stip.getRect().y + stip.getLineHeight();
		HighGraphics.clipScreen(g);
		g.setColor(0xffffff);
		if (round > -1) {
			g.drawString(coolStr, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void setRoundData(RoundData roundData) {
		// Must be set before the buff phase, since initBuffFlag and doBuffFlag read it.
		this.roundData = roundData;
	}

	/**
	 * Round result that the buff phase applies and plays back.
	 */
	private RoundData roundData;
}
