/*
 * Queues the damage entries for one battle role and plays them in turn. Each logic tick advances
 * the first started entry and removes entries that are finished or hidden. It then starts a
 * waiting entry once the entry before it has run more than three ticks. draw shows only the first
 * started, visible entry, and setBattleRole must be called before doing or draw.
 */
package data.roundBattle;

import game.roundBattle.BattleRole;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DamageList {

	/**
	 * 伤害列表
	 */
	private Vector dmgList;
	private BattleRole role;
	
	public DamageList(){
		// Starts with capacity 5 and grows by 3.
		dmgList = new Vector(5, 3);
	}
	
	/**
	 * 添加伤害
	 * @param dmg
	 */
	public void addDamage(DamageInfo dmg){
		dmgList.addElement(dmg);
	}
	
	public void setBattleRole(BattleRole r){
		role = r;
	}
	
	public int getSize(){
		return dmgList.size();
	}
	
	/**
	 * 清除所有
	 */
	public void cleanAllDamage(){
		dmgList.removeAllElements();
	}
	
	/**
	 * 通过索引获得伤害
	 * @param index
	 */
	private DamageInfo getDamageInfoAt(int index){
		return (DamageInfo)dmgList.elementAt(index);
	}
	
	/**
	 * 逻辑
	 */
	public void doing(){
		if(getSize() > 0){
			// Only the first started entry moves each tick; the break leaves later started entries
			// still until it is removed.
			for(int i = 0, size = getSize(); i < size; i++){
				DamageInfo damage = getDamageInfoAt(i);
				
				if(damage == null || !damage.isOver) continue;
				byte drawDamageTime = damage.drawDamageTime;
				drawDamageTime++;//每次加1
				// The rise per tick is 6 on tick 1, 4 on ticks 2 and 3, 1 on ticks 4 to 7 (when
				// the critical look is dropped), and 0 after that. After 7 ticks the entry sits 18
				// pixels higher.
				if(drawDamageTime >= 0 && drawDamageTime < 2){
					damage.damageMoveSpeed = 6;
				}else if(drawDamageTime > 1 && drawDamageTime < 4){
					damage.damageMoveSpeed = 4;
				}else if(drawDamageTime > 3 && drawDamageTime < 8){
					damage.damageMoveSpeed = 1;
					if(damage.ds == 1){
						damage.ds = 0;//0（没暴击）
					}
				}else{
					damage.damageMoveSpeed = 0;
				}
				
				damage.drawDamageTime = drawDamageTime;
				int damagePaintY = damage.damagePaintY;
				damagePaintY -= damage.damageMoveSpeed;
				damage.damagePaintY = damagePaintY;
				break;
			}
			//清除掉伤害
			for(int i = getSize() - 1 ; i >= 0 ; i --){
				DamageInfo damage = getDamageInfoAt(i);
				if(damage != null && damage.isOver){
					if(damage.drawDamageTime >= 10 || !damage.isShow) {
						damage.doing(role);
						dmgList.removeElementAt(i);
					}
				}
			}
		}
		if(getSize() > 0){
			//判断伤害列表
			for(int i = 0, size = getSize(); i < size; i ++){
				DamageInfo d = getDamageInfoAt(i);
				if(d != null && !d.isOver) {
					//开始处理第一个伤害
					if(i == 0){
						// A new entry starts half the role's height above its anchor, and doing
						// applies its effect to the role at this moment.
						d.damagePaintY = -(role.roleH >> 1);
						d.drawDamageTime = 0;
						
						d.doing(role);
					}else{//前一个伤害绘制超过3次后开始处理这个伤害
						DamageInfo temp = getDamageInfoAt(i - 1);
						if(temp != null && temp.drawDamageTime > 3)
						{
							d.damagePaintY = -(role.roleH >> 1);
							d.drawDamageTime = 0;
							d.doing(role);
						}
					}
				}
			}
		}
	}
	
	//绘制伤害
	public void draw(Graphics g,int x,int y, byte roleType){
		if(getSize() > 0) {
			for(int i = 0, size = getSize(); i < size; i ++){
				DamageInfo d = (DamageInfo)dmgList.elementAt(i);
				if(d.isOver && d.isShow) {
					// For combat indices 50 to 53, wide numbers shift left: 26 pixels for values
					// of 1000 or more, 10 pixels for values of 100 or more.
					if(role.getCombatIndex() >= 50 && role.getCombatIndex() < 54){
						if(d.damageValue >= 1000){
							x = x - 26;
						}else if(d.damageValue >= 100){
							x = x - 10;
						}
					}
					d.draw(g, x, y + d.damagePaintY - 7, y, roleType);
					break;
				}
			}
		}
	}
}
