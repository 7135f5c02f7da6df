/*
 * Animates a skill effect through rows of its animation table, using the action number directly as
 * the row with no direction offset. doing advances one frame per call while the skill is shown.
 * When the row ends, it either stops or restarts the row, depending on isContinue. actionIndex
 * maps positions to action numbers, and getFirstIndex and getActionIndex search it.
 */
package resource.animi;

import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.DownloadImage;

public class SkillAnimi  extends BaseAnimi{
	/**
	 * 技能的准备动作
	 */
	public static final byte ACTION_READY = 0;
	/**
	 * 技能的飞行动作
	 */
	public static final byte ACTION_FLY = 1;
	/**
	 * 技能的攻击动作
	 */
	public static final byte ACTION_ATTACK = 2;

	/**
	 * 动作是否要循环
	 */
	private byte isContinue;
		
	/**
	 * 动作的总数
	 */
	private byte actionNums;
	/**
	 * 绘制的位置
	 */
	private byte drawPosition;
	/**
	 * 攻击的目标
	 */
	private byte target;
	/**
	 * 动作的索引
	 */
	private byte[] actionIndex = new byte[3];
	
	/**
	 * 是否要绘制
	 */
	private boolean isShow;
	
	protected byte type;
	
	/**
	 * 技能动画的构造函数
	 */
	public SkillAnimi(DownloadAnimi daAnimi,DownloadImage diImage){
		super(daAnimi,diImage);
	}
	
	public int getFirstIndex()
	{		
		for(int i = 0; i < actionIndex.length; i++)
		{
			// Returns the first position holding action 0, or -1 when none does.
			if(actionIndex[i] == 0)
			{
				return i;
			}
		}
		return -1;
	}
	
	public byte getActionAt(int index)
	{
		return actionIndex[index];
	}
	
	public void setShow(boolean show){
		isShow = show;
	}
	
	public boolean getShow(){
		return isShow;
	}
	
	public void setContinue(byte isContinue){
		this.isContinue = isContinue;
	}
	/**
	 * 绘制
	 * @param g
	 * @param x
	 * @param y
	 */
	public void drawSkillAnimi(Graphics g, int x, int y )
	{
		if( isShow ){			
			drawPos(g, action, tempBodyFrame, x, y);
		}
	}
	/**
	 * 进行动画
	 */
	public boolean doing(){
		if( isShow ){
			// Non-looping: frames 0 to bodyFrameLength-1 are shown once. For example, a row of 4
			// frames shows indices 0, 1 and 2, then returns false on every later call.
			if( isContinue==0 ){
				if( tempBodyFrame < bodyFrameLength ){
					AnimiInfo animi = daAnimi.getAnimi();
					showBodyFrame = animi.act[action][tempBodyFrame];
					tempBodyFrame++;
					return true;
				}				
			}else{
				AnimiInfo animi = daAnimi.getAnimi();
				if( tempBodyFrame < bodyFrameLength ){
					showBodyFrame = animi.act[action][tempBodyFrame];
					tempBodyFrame++;
					return true;
				}else{
					// Looping: restarts at frame 0 and returns false for this tick.
					changeAction( action );
				}
			}
		}
		return false;
	}
	
	public byte getDrawPosition(){
		return this.drawPosition;
	}
	
	public byte getTarget(){
		return this.target;
	}
	
	public boolean isShow(){
		return this.isShow;
	}
	
	public void setIsContinue( byte isContinue ){
		this.isContinue = isContinue;
	}
	
	public byte getActionNums() {
		return actionNums;
	}

	public void setActionNums(byte actionNums) {
		this.actionNums = actionNums;
	}
	
	public void setActionIndex(byte[] actionIndex)
	{
		// Keeps the caller's array itself.
		this.actionIndex = actionIndex;
	}
	
	public int getActionIndex()
	{
		// actionNums must be set to a non-zero value first, or the remainder throws. Example:
		// action 4 with 3 actions gives 1, and with actionIndex {2, 1, 0} the result is position
		// 1.
		int index = (action%actionNums);
		for(int i = 0; i < actionIndex.length; i++)
		{
			if(actionIndex[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	public boolean changeAction(byte action) {
		this.action = action;
		
		AnimiInfo animi = daAnimi.getAnimi();
		if( animi!= null  )
		{
			tempBodyFrame = 0;
			showBodyFrame = animi.act[action][tempBodyFrame];
			// Stores the last frame index, not the count; without loaded info the counters stay as
			// they were.
			bodyFrameLength = (short)(animi.act[action].length-1);
		}
		
		// Always returns false.
		return false;
	}
	
	public BattleArea getBattleArea() {
		return null;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
}
