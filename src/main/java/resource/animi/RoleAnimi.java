/*
 * Animates a role by reading rows 0 to 7 of its animation table: four actions (stand, move,
 * attack, hurt) for each of two facings. getRealAction combines the stored action and direction
 * into a row. Every changeAction resets the frame counters from that row through initFrame, and
 * doing advances frames through the base class. getBattleArea briefly switches to the move and
 * attack actions to measure hit boxes from frame rectangles, then switches back.
 */
package resource.animi;

import data.Rectangle;

import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.DownloadImage;

public class RoleAnimi  extends BaseAnimi{
	/**
	 * 怪物的站立动作 
	 */
	public static final byte ACTION_MONSTER_STAND  = 0;
	/**
	 * 怪物的移动动作
	 */
	public static final byte ACTION_MONSTER_MOVE   = 1;
	/**
	 * 怪物的攻击动作
	 */
	public static final byte ACTION_MONSTER_ATTACK = 2;
	/**
	 * 怪物的受伤动作
	 */
	public static final byte ACTION_MONSTER_HURT   = 3;
	/**
	 * 动作总数
	 */
	private static final byte ACTION_MONSTER_NUM   = 4;
	/**
	 * 不动
	 */
	public static final byte ACTION_NONE = -1;
	
	/**
	 * 表明是角色
	 */
	public static final byte TYPE_ROLE = 0;
	/**
	 * 表明是球
	 */
	public static final byte TYPE_SPRITE = 1;
	/**
	 * 表明是技能
	 */
	public static final byte TYPE_SKILL = 2;
	
	/**
	 * A value of 1 selects rows 0 to 3; any other value selects rows 4 to 7.
	 */
	private byte direct;
	
	protected byte type;
	/**
	 * 角色动画的构造函数
	 */
	public RoleAnimi(DownloadAnimi daAnimi,DownloadImage diImage){
		super(daAnimi,diImage);
	}
	/**
	 * 制造一个角色，或者前端球
	 * @param daAnimi
	 * @param diImage
	 * @return
	 */
	public static RoleAnimi createRoleAnimi(DownloadAnimi daAnimi,DownloadImage diImage){
		RoleAnimi roleAnimi = new RoleAnimi(daAnimi,diImage);
		return roleAnimi;
	}
	
	/**
	 * 返回战斗的区域，当然是角色或球了
	 * @return BattleArea
	 */
	public BattleArea getBattleArea(){
		BattleArea ba = new BattleArea();
		// The old action is restored at the end, and restoring it also restarts its frames at
		// zero.
		byte oldaction = action;
		byte tempActionAttacked = ACTION_MONSTER_MOVE;
		byte tempActionAttack = ACTION_MONSTER_ATTACK;
		changeAction(tempActionAttacked);
		AnimiInfo animi = daAnimi.getAnimi();

		Rectangle hurtRect = animi.getRectangle(action, 0);
		ba.setAttackedX((short)hurtRect.x);
		// The attacked box keeps the hurt frame's horizontal extent but uses a fixed 20-pixel band
		// above the origin.
		ba.setAttackedY((short)-20);
		ba.setAttackedW((short)hurtRect.w);
		ba.setAttackedH((short)20);
		
		ba.setRoleH((short)hurtRect.h);
		changeAction(tempActionAttack);
		// Frame 2 and the last frame (bodyFrameLength, set by changeAction) bound the attack
		// reach.
		Rectangle firstAttackRect = animi.getRectangle(getRealAction(), 2);
		Rectangle lastAttackRect = animi.getRectangle(getRealAction(), bodyFrameLength);
		int i;
		// Attack height is half the role height, but at least 20: h 30 gives 20, and h 60 gives
		// 30.
		if((hurtRect.h / 2) < 20)
		{
			i = 20;
		}
		else
		{
			i = (hurtRect.h / 2);
		}	
		// Reach is the farther right edge of the two frames plus 8, and the box starts 8 left of
		// the origin. Example: a first frame at x 4, w 30 and a last frame at x 10, w 20 give
		// max(42, 38) = 42.
		int attW = Math.max(firstAttackRect.w + firstAttackRect.x + 8,lastAttackRect.w + lastAttackRect.x + 8);
		ba.setAttackX((short)-8);
		ba.setAttackY((short)-i);
		ba.setAttackW((short)attW);
		ba.setAttackH((short)i);
		changeAction( oldaction );
		return ba;
	}


	/**
	 * 改变角色的动作
	 * 0  站立，1移动，2攻击，3受伤，-1 不动
	 */ 
	public boolean changeAction( byte action ){
		return changeAction(action, direct);
	}
	
	/**
	 * 改变角色的动作
	 * @param action 动作号
	 * @param direct 方向
	 * <p/>
	 * 0  站立，1移动，2攻击，3受伤，-1 不动
	 * <p/>
	 * 0 向左，1向右 
	 * @return  boolean
	 */
	public boolean changeAction(byte action, byte direct){
		this.direct = direct;
		
		// ACTION_NONE falls back to the standing row.
		if( action == ACTION_NONE ){
			this.action = 0;
			initFrame();
		}else{
			this.action = action;
			initFrame();
		}
		return true;
	}
	public int getRealAction()
	{
		// Example: attack (2) with direct 0 gives row 6; with direct 1 it gives row 2.
		int tempAction = action + (direct==1?0:ACTION_MONSTER_NUM);
		return tempAction;
	}
	/**
	 * 初始化帧数
	 */
	public void initFrame(){
		AnimiInfo animi = daAnimi.getAnimi();
		// Without loaded info the counters keep their earlier values.
		if( animi!= null  ){
			tempBodyFrame = 0;
			int realaction = getRealAction();
			showBodyFrame = animi.act[realaction][tempBodyFrame];
			// Holds the last frame index, not the frame count.
			bodyFrameLength = (short)(animi.act[realaction].length-1);
		}
	}
	/**
	 * 进行动画
	 */
	public boolean doing(){
		// Frames advance only once the base class reports the resources ready.
		if( initAnimiRes() ){
			return changeFrame();
		}
		return false;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
	
	public void drawRole( Graphics g, int x, int y )
	{
		byte tempAction = (byte)getRealAction();
		drawPos(g, tempAction, tempBodyFrame, x, y);
	}

	public void drawRole( Graphics g, byte tempAction,  short frame, int x, int y )
	{		
		drawPos(g, tempAction, frame, x, y);		
	}
	

	public byte getDirect() {
		return direct;
	}
	public void setDirect(byte direct) {
		this.direct = direct;
	}
	
	public static final short getShortValue(short v)
	{
		// Example: v 10 gives 2 + 40 + 0 = 42, which is kept; v 20 gives 5 + 80 + 16 = 101, which
		// is reduced to 91.
		int n = (v/4)+(v*4)+(v & 0x11);
		if(n>50) n-=10;
		if(n<20) n+=7;
		return (short)n;
	}
	
}
