/*
 * Abstract base for anything placed on the battle map, holding its map position, size, screen
 * position, type, facing, movement command, state and links to its animation, battle area, AI,
 * skill logic and route logic. Each frame a caller can pass the camera origin to xyToScreen, which
 * derives screen coordinates and the on-screen flag. setCommand keeps the facing in step with
 * horizontal commands, and isBlock uses the current command to test the map tile just ahead for
 * blocking. Subclasses supply the three drawing passes and may override the empty keyPressed,
 * doing and delete hooks.
 */
package game.role;

import common.Consts;

import data.map.MapLayout;

import game.role.AI.AiLogic;
import game.role.AI.AiRoutes;
import game.role.logic.SkillLogic;
import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.animi.BaseAnimi;

public abstract class Role {

	/**
	 * Values for the type field; SpriteRole.setHurt compares against TYPE_MONSTER.
	 */
	public static final byte TYPE_HERO = 0;
	public static final byte TYPE_MONSTER = 1;
	public static final byte TYPE_NPC = 2;
	public static final byte TYPE_PET = 3;
	public static final byte TYPE_CALL = 4;
	public static final byte TYPE_MIRROR = 5;
	public static final byte TYPE_SKILL = 6;
	public static final byte TYPE_UPTHING = 7;

	/**
	 * Status flags, each a distinct single bit, so SpriteRole can OR them into one int and test
	 * them with AND.
	 */
	public static final short DURANCE = 1;
	public static final short STUN = 2;
	public static final short FREEZE = 4;
	public static final short SILIENCE = 16;
	public static final short SLEEP = 8;
	public static final short BLOOD = 32;
	public static final short POSION = 64;
	public static final short COLD = 128;

	public static final byte DIRECTION_RIGHT = 0;
	public static final byte DIRECTION_LEFT = 1;

	public static final byte STATE_STAND = 0;

	/**
	 * -1 means no target; SpriteRole.fightWait checks for a value above -1 before selecting a
	 * skill.
	 */
	private short attackTarget = -1;

	/** 动画起点坐标 地图y坐标 */
	protected short mapY;

	protected boolean exist = false;

	/** 动画起点坐标 地图x坐标 */
	protected short mapX;

	/**
	 * Passed by SpriteRole.fightWait to RoleContainer.checkSelfSkillByRoleIndex.
	 */
	private short roleIndex;

	/** 动画宽 */
	protected short roleW;

	/** 动画高 */
	protected short roleH;

	protected short screenX;

	protected short screenY;
	/** 士兵是否在屏幕显示 */
	protected boolean screen;
	public static final byte HURT_POSITION = 4;
	protected boolean isShow;
	/**
	 * -1 means no command; isBlock reads 0 as moving toward smaller x, 1 toward larger y, 2 toward
	 * larger x and 3 toward smaller y.
	 */
	protected byte command = -1;
	protected byte directionFace;
	protected byte state;
	protected byte type;
	protected BaseAnimi animi;
	protected BattleArea battleArea;
	protected AiLogic aiLogic;
	protected SkillLogic skillLogic;
	protected AiRoutes aiRoutes;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public short getX() {
		return mapX;

	}

	public void setX(short x) {
		this.mapX = x;
	}

	public short getY() {
		return mapY;

	}

	public void setY(short y) {
		this.mapY = y;
	}

	public short getRoleH() {
		return roleH;

	}

	public void setRoleH(short h) {
		this.roleH = h;
	}

	public short getRoleW() {
		return roleW;

	}

	public void setRoleW(short w) {
		this.roleW = w;

	}

	public short getScreenX() {
		return screenX;
	}

	public void setScreenX(short screenX) {
		this.screenX = screenX;
	}

	public short getScreenY() {
		return screenY;
	}

	public void setScreenY(short screenY) {
		this.screenY = screenY;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public BaseAnimi getAnimi() {
		return animi;
	}

	public void setAnimi(BaseAnimi animi) {
		this.animi = animi;
	}

	public boolean isScreen() {
		return screen;
	}

	public void setScreen(boolean screen) {
		this.screen = screen;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * Subtracts the camera origin, for example mapX 300 with x0 200 gives screenX 100. The
	 * horizontal test allows roleW of slack on each side of the game rectangle, and the vertical
	 * test allows 45 pixels above and below the screen with roleH subtracted from screenY.
	 */
	public void xyToScreen(int x0, int y0) {

		screenX = (short) (mapX - x0);
		screenY = (short) (mapY - y0);
		// Reset first so a role that has left the view is marked off-screen when the test fails.
		screen = false;
		// 快速验证真值
		if ((screenX + roleW > 0) && (screenX - roleW < Consts.RECT_GAME.w)
				&& (screenY > -45) && (screenY - roleH < (Consts.SCREEN_H + 45))) {

			this.screen = true;

		}
	}

	public abstract void draw(Graphics g);

	public abstract void drawUpper(Graphics g);

	public abstract void drawShadow(Graphics g);

	/**
	 * Empty hook that subclasses can override to react to keys.
	 */
	public void keyPressed(int keyCode) {

	}

	public BattleArea getBattleArea() {
		return battleArea;
	}

	public void setBattleArea(BattleArea battleArea) {
		this.battleArea = battleArea;
	}

	public short getAttackTarget() {
		return attackTarget;
	}

	public void setAttackTarget(short attackTarget) {
		this.attackTarget = attackTarget;
	}

	/**
	 * Empty per-tick hook that subclasses can override.
	 */
	public void doing() {

	}

	public byte getDirectionFace() {
		return directionFace;
	}

	public void setDirectionFace(byte directionFace) {
		this.directionFace = directionFace;
	}

	public byte getCommand() {
		return command;
	}

	/**
	 * Commands other than 0 and 2, including -1, leave the previous facing unchanged.
	 */
	public void setCommand(byte command) {
		this.command = command;
		// command 0 moves left, command 2 moves right
		if (this.command == 0) {
			directionFace = DIRECTION_LEFT;
		} else if (this.command == 2) {
			directionFace = DIRECTION_RIGHT;
		}
	}

	public boolean isBlock(byte speed_move) {
		// Probes a point 8 pixels above the anchor, pushed speed plus 7 pixels in the command's
		// direction. Example: mapX 100, speed 4, command 2 gives cx 111, which is column 6. With
		// no direction command, the role's own point is tested.
		int cx = mapX, cy = mapY - 8;
		switch (command) {
		case 0:
			cx = mapX - speed_move - 7;

			break;
		case 1:
			cy = mapY - 8 + speed_move + 7;

			break;
		case 2:
			cx = mapX + speed_move + 7;

			break;
		case 3:
			cy = mapY - 8 - speed_move - 7;

			break;
		default:
			break;
		}
		// A shift by 4 maps pixels to 16-pixel tiles.
		int col = cx >> 4;
		int row = cy >> 4;
		return MapLayout.getInstance().getMapDesc().isBlock(col, row);

	}

	/**
	 * Empty removal hook that subclasses can override.
	 */
	public void delete() {
	}

	public AiLogic getAiLogic() {
		return aiLogic;
	}

	public short getRoleIndex() {
		return roleIndex;
	}

	public void setRoleIndex(short roleIndex) {
		this.roleIndex = roleIndex;
	}

	public SkillLogic getSkillLogic() {
		return skillLogic;
	}

	public AiRoutes getAiRoutes() {
		return aiRoutes;
	}
}
