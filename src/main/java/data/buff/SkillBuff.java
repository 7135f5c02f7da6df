/*
 * Carries one skill buff's property, value, duration, group, target type and buff type as plain
 * public fields.
 */
package data.buff;

import game.role.Role;

public class SkillBuff {

	public short propID;//属性id
	public int propValue;//属性数值
	public int time;//持续
	public byte group;//组号
	/**目标类型  */
	public byte target;
	public byte buffType;
	public Role descRole;

	/**
	 * Copies each argument into a new instance; descRole is left null.
	 */
	public static SkillBuff createSkillBuff(short propID, int propValue, int time, byte group, byte target, byte buffType) {
		SkillBuff skillBuff = new SkillBuff();
		skillBuff.propID = propID;
		skillBuff.propValue = propValue;
		skillBuff.time = time;
		skillBuff.group = group;
		skillBuff.target = target;
		skillBuff.buffType = buffType;
		return skillBuff;
	}

}
