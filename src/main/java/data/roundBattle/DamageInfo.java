/*
 * Represents one pending change to a battle role, decoded as a type, a critical flag and a value.
 * DamageList calls doing to apply it to the role's HP or MP and bar widths, then advances it and
 * removes it. draw renders the change as a number, a special-effect image or a buff name,
 * depending on the type.
 */
package data.roundBattle;

import common.Consts;

import data.skill.SkillBuff;

import game.roundBattle.BattleRole;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.ImagesUtil;
import resource.UIUtil;

//伤害类
public class DamageInfo {
	//0：HP |1：MP |2：HP上限 |3：MP上限 |-1、-2：特殊效果 |4及以上：BUFF
	public byte damageType;
	//伤害值
	public int damageValue;
	//是否完成
	public boolean isOver = false;
	//是否显示
	public boolean isShow = true;
	
	public static final byte TYPE_HP = 0;
	public static final byte TYPE_MP = 1;
	public static final byte TYPE_HP_MAX = 2;
	public static final byte TYPE_MP_MAX = 3;
	
	protected byte ds;//（暴击效果）0（没暴击），1（暴击）
	/**
	 * DamageList sets this to 0 when the entry starts and raises it by one per logic tick.
	 */
	protected byte drawDamageTime;//绘制这个伤害的次数
	protected byte damageMoveSpeed;//移动速度
	protected int damagePaintY;//绘制Y的值
	
	private boolean isDrawOver = false;//绘制完成
	
	/**
	 * 解析数据
	 * @param in
	 */
	public void read(Packet in){
		damageType = in.decodeByte();
		ds = in.decodeByte();
		damageValue = in.decodeInt();
	}
	
	/**
	 * Applies its effect only once, because the isDrawOver guard turns the later call from
	 * DamageList's removal pass into a no-op. Types other than 0 to 3 change nothing on the role
	 * but are still marked done.
	 */
	public void doing(BattleRole role) {
		if(!isDrawOver) {
			int hp, mp, hpFrameW, mpFrameW;
			hp = role.curHp;
			mp = role.curMp;
			hpFrameW = 20;
			mpFrameW = 20;
			switch(damageType) {
				case TYPE_HP:
					// A negative value heals, capped at maxHp, and the width is scaled to an
					// 18-pixel bar. For example, maxHp 200, curHp 150 and value 50 give hp 100 and
					// width 100*18/200 = 9. maxHp must not be zero.
					hp -= damageValue;
					if(hp > role.maxHp) hp = role.maxHp;
					//血条=血量百分比*血条长度
					hpFrameW -= 2;
					int hpWidth = hp * hpFrameW / role.maxHp;
					role.curHp = hp;
					role.hpWidth = hpWidth;
					break;
				case TYPE_MP:
					mp -= damageValue;
					int maxMp = role.maxMp;
					if(mp > maxMp) mp = maxMp;
					else if(mp < 0) mp = 0;
					role.curMp = mp;
					// Only combat types 0 and 3 have an MP bar to resize; other roles just get the
					// new MP.
					if(role.combatType != 0 && role.combatType != 3) break;
					//篮条=蓝量百分比*蓝条长度
					mpFrameW -= 2;
					int mpWidth = ( mp * mpFrameW ) / maxMp;
					role.mpWidth = mpWidth;
					break;
				case TYPE_HP_MAX:
					int hpMax = role.maxHp;
					// Raises or lowers maximum and current HP together, keeping current HP at
					// least 1.
					hpMax += damageValue;
					hp += damageValue;
					if(hp < 1) hp = 1;
					//血条=血量百分比*血条长度
					hpFrameW -= 2;
					hpWidth = hp * hpFrameW / hpMax;
					role.curHp = hp;
					role.maxHp = hpMax;
					role.hpWidth = hpWidth;
					break;
				case TYPE_MP_MAX:
					int mpMax = role.maxMp;
					mpMax += damageValue;
					mp += damageValue;
					if(mp < 0) mp = 0;
					role.curMp = mp;
					role.maxMp = mpMax;
					if(role.combatType != 0 && role.combatType != 3) break;
					//篮条=蓝量百分比*蓝条长度
					mpFrameW -= 2;
					mpWidth = ( mp * mpFrameW ) / mpMax;
					role.mpWidth = mpWidth;
					break;
				
			}
			isOver = true;
			isDrawOver = true;
		}
	}
	
	public void draw(Graphics g, int x,int y, int maxy, byte type) {
		byte roleType = 0;
		// Role types 0 and 3 share the first number style and 1 uses the second; any other type
		// falls back to the first.
		switch(type) {
		case 0:
		case 3:
			roleType = 0;
			break;
		case 1:
			roleType = 1;
			break;
		}
		
		boolean isDs;
		if(this.ds == 1) isDs = true;
		else isDs = false;
		
		// The clip ends at maxy, which DamageList passes as the role's y, so a rising number is
		// cut at that line.
		g.setClip(0, 0, Consts.SCREEN_W, maxy - 0);
		
		// Types 2 and 3 draw nothing. Buff entries switch back to a full-screen clip and look up
		// buff ID damageType minus 4.
		if(damageType < 4) {
			//伤害
			if(damageValue != 0) {
				if(damageType == 0) {
					ImagesUtil.drawAttackNum(g, roleType, 0, damageValue, isDs, x, y);
				}
				else if(damageType == 1) {
					ImagesUtil.drawAttackNum(g, roleType, 1, damageValue, isDs, x, y);
				}
			}
			//类型
			if(damageType == -1){
				ImagesUtil.drawHit(g, roleType, x, y);
			}else if(damageType == -2){
				ImagesUtil.drawBR(g, roleType, x, y);
			}
		}else{
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			
			String buffName = SkillBuff.getIns().getBuffName((short)(damageType - 4));	
			UIUtil.drawTraceString(g, buffName, 4, x, y, 0xFFFFFF, 0x0E72E2, 0x11);
		}
	}
}
