/*
 * Holds one pending change to a role's HP or MP, or a buff notice, and both applies and displays
 * it. doing() subtracts the value from the role's current HP or MP, clamps the result between zero
 * and the role's maximum, and flags the entry finished. draw() renders the floating number or the
 * buff label. For monster roles, each construction and each kill made by the player also update
 * the game controller's encrypt value.
 */
package data;

import common.Consts;

import data.skill.SkillBuff;

import game.GameController;
import game.role.MonsterRole;
import game.role.SpriteRole;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;

public class Damage {
	public static final byte USE_HP = 0; 		//攻击值消耗
	public static final byte USE_MP = 1; 		//法力值消耗
	public static final byte USE_EXP = 2; 		//经验值瞬间减少
	public static final byte USE_LEVEL = 3; 	//等级减少
	public static final byte DT_FIRE = 0;		//火
	public static final byte DT_COLD = 1;		//冰
	public static final byte DT_LTNG = 2;		//闪电
	public static final byte DT_POIS = 3;		//毒
	public static final byte DT_MAIN_PHS = 4;   //主手物理
	public static final byte DT_MAG = 5;    	//魔法
	
	public static final byte TOTAL_TYPE_NUM = 7; //当前有7类伤害值.
	
	private byte damageMoveSpeed; //伤害数字飞走的速度
	private int damagePaintY; //伤害数字绘制的起始Y坐标
	/**
	 * Set through setRoleType, which folds 3 into 0; doing() checks for 1 to decide whether to
	 * report a kill.
	 */
	private byte roleType; //0为怪物，1为自己，2为其它玩家
	/**
	 * A value of 0 sends option 0 to the server and 3 sends option 1; any other value leaves the
	 * option at 0.
	 */
	private byte descType; //怪物死亡的通知类型状态，由服务器返回
	private boolean isShow = true;
	private boolean isOver = false; 
	/**
	 * A value of 1 calls drawHit and 2 calls drawBR; any other value draws neither.
	 */
	public byte missOrDs;   //miss为1  DS 为2
	
	private SpriteRole role;
	private byte useID;
	private int damageValue;
	
	public SpriteRole descRole; //攻击者
	
	private byte drawDamageTime; //伤害数字绘制计时
	
	private boolean isDs;
	
	public Damage(SpriteRole role) {
		this.role = role;
		encrypt();
	}
	
	public Damage(SpriteRole role,byte useID,boolean isDs,int damageValue){
		this.role = role;
		this.useID = useID;
		this.isDs = isDs;
		this.damageValue = damageValue;
		encrypt();
	}
	
	public Damage(SpriteRole role, SpriteRole descRole) {
		this.role = role;
		this.descRole = descRole;
		encrypt();
	}
	
	/**
	 * 更新校验用的加密值
	 */
	private void encrypt(){
		// Only monster targets change the controller's value: it is read, combined with its own
		// remainder modulo 5, and stored back with selector 2.
		if(role instanceof MonsterRole){
			int value = GameController.getInstance().getEncrypt();
			value = (value ^ 0x22b8) * (value % 5);
			GameController.getInstance().setEncrypt((byte)2,value);
		}
	}
	
	
	public void setDamageValue(int damageValue){
		this.damageValue = damageValue;
	}
	
	public boolean isDs() {
		return isDs;
	}

	public void setDs(boolean isDs) {
		this.isDs = isDs;
	}

	public void draw(Graphics g,int x,int y,int maxy){
		// Clips to the game area's width and down to maxy, so anything drawn below maxy is cut
		// off.
		g.setClip(0,0,Consts.RECT_GAME.w,(maxy - 0));
		// Values below 4 are resource changes; higher values name a buff offset by 3, so useID 5
		// looks up buff 2.
		if(useID < 4){
			if(damageValue > 0){
				if(useID == USE_HP){
					ImagesUtil.drawAttackNum(g, roleType, 0, damageValue, isDs, x, y);
				}else if(useID == USE_MP){
					ImagesUtil.drawAttackNum(g, roleType,1, damageValue, isDs, x, y);
				}else if(useID == USE_EXP){      	//只有在升级加经验值的时候才会显示经验值，没有自身经验值
					// Shifts left 30 pixels, then draws two fixed regions of imgAttackNum, 53 and
					// 11 pixels wide, followed by the digits at x+66.
					x -= 30;
					HighGraphics.drawImage(g, ImagesUtil.imgAttackNum, x, y, 121, 104, 53, 17);
					HighGraphics.drawImage(g, ImagesUtil.imgAttackNum,x + 54, y, 0, 104, 11, 15);
					resource.Number.draw(g,0, damageValue, x + 54 + 12 , y);
				}
			}else if (damageValue < 0){
				if(useID == USE_HP){
					ImagesUtil.drawAttackNum(g, roleType, 0, damageValue, isDs, x, y);
				}else if(useID == USE_MP){
					ImagesUtil.drawAttackNum(g, roleType,1, damageValue, isDs, x, y);
				}
			}
			if(missOrDs == 1){
				ImagesUtil.drawHit(g, roleType, x, y);
			}else if(missOrDs == 2){
				ImagesUtil.drawBR(g, roleType, x, y);
			}
		}else{
			// Buff labels reset the clip to the full screen height, so they are not cut off at
			// maxy.
			g.setClip(0,0,Consts.RECT_GAME.w,Consts.SCREEN_H);
			String buffName = SkillBuff.getIns().getBuffName((short)(useID - 3));
			// A positive value is appended to the buff name; zero or a negative value shows the
			// name alone.
			if(damageValue > 0){
				UIUtil.drawTraceString(g, buffName + damageValue, 4,x, y, 0xffffff, 0x0e72e2,Graphics.HCENTER | Graphics.TOP);
			}else{
				UIUtil.drawTraceString(g, buffName, 4,x, y, 0xffffff, 0x0e72e2,Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean isOver() {
		return isOver;
	}

	public byte getUseID() {
		return useID;
	}

	public void setUseID(byte useID) {
		this.useID = useID;
	}

	public byte doing() {
		RoleData attackData = role.getData();
		byte roleType;
		switch (useID) {
		case USE_HP: {// HP
			// 角色的状态
			int hp = role.getCurHp();
			// Positive values lower HP and negative ones raise it; for example, 80 HP with a value
			// of -30 gives 110 before clamping.
			hp -= damageValue;
			
			// Every positive hit on a monster adds to its running total, even when the monster is
			// already dead.
			if(damageValue > 0 && role instanceof MonsterRole){//显示血条 
				MonsterRole monster = (MonsterRole) role;
				monster.addSumDamage(damageValue);
			}
			// A dead role is left unchanged, but the entry is still marked finished.
			if(!role.isDead()){
				if (hp <= 0) {
					hp = 0;
					// Only when roleType is 1 does the kill get sent, the death display get
					// flagged and the encrypt value get updated.
					if(this.roleType == 1){ //该怪物是自己攻击的，计算怪物的经验值
						byte option = 0; //服务器的定义选项：0为打死的，1为怪物跑了的
						if(descType == 0) {
							option = 0; //表示打死
					    }else if(descType == 3) {
							option = 1; //表示跑了
						}
						MonsterRole monRole = (MonsterRole) role;
						monRole.sendKillMonster(option);
						monRole.setDeadShow(true);
						
						int value = GameController.getInstance().getEncrypt(); //进行怪物死亡加操作
						value = (value >> 2) + value % 100;
						GameController.getInstance().setEncrypt((byte)3,value);
					}
				} else if (hp > attackData.getHpMax()) {
					// HP raised above the role's maximum is capped at that maximum.
					hp = (short) attackData.getHpMax();
				}
				// 修改攻击者数据的值
				role.setCurHp(hp);
				role.getData().setCurrentHp(role.getCurHp());
			}
			isOver = true;
			// For HP entries the method returns the stored roleType.
			roleType = this.roleType;
			break;
		}
		case USE_MP: {// MP
			int mp = (role.getCurMp());
			
			mp = (int) (mp - damageValue);
			// MP is clamped to the range 0 through the maximum; for example, 20 MP with a cost of
			// 35 becomes 0.
			if (mp < 0) {
				mp = 0;
			} else if (mp > attackData.getMpMax()) {
				mp = (short) attackData.getMpMax();
			}
			// Reaching zero MP clears buffs 779 and 778 and removes shown buff 23.
			if(mp == 0){
				role.getBufferLogic().cleanBuffAtID(779);
				role.getBufferLogic().cleanBuffAtID(778);
				role.getBufferLogic().delShowBuff((byte)23);
			}
			role.setCurMp(mp);
			role.getData().setCurrentMp(role.getCurMp());
		}
		default: {
			roleType = -1;
			isOver = true;
			break;
		}
		}
		return roleType;
	}
	/**
	 * @param roleType 0为怪物，1为自己，2为其他玩家；3按0处理
	 */
	public void setRoleType(byte roleType) {
		// A 3 is stored as 0, so these entries draw the same way as roleType 0 entries.
		this.roleType = roleType == 3 ? (byte) 0 : roleType;
	}
	/**
	 * 怪物死亡
	 * 设置怪物死亡选项，0 表示打死，3 表示怪物跑啦
	 * @param descType
	 */
	public void setDescType(byte descType) {
		this.descType = descType;
	}
	
	public byte getDamageMoveSpeed() {
		return damageMoveSpeed;
	}
	public void setDamageMoveSpeed(byte damageMoveSpeed) {
		this.damageMoveSpeed = damageMoveSpeed;
	}
	public int getDamagePaintY() {
		return damagePaintY;
	}
	public void setDamagePaintY(int damagePaintY) {
		this.damagePaintY = damagePaintY;
	}
	public byte getDrawDamageTime() {
		return drawDamageTime;
	}
	public void setDrawDamageTime(byte drawDamageTime) {
		this.drawDamageTime = drawDamageTime;
	}
	
	public int getDamageValue(){
		return damageValue;	
	}
	
}
