/*
 * Decodes one learnable-skill entry from a packet through the static read factory and finds its
 * small icon in the shared SkillDesc table. read fills fields in wire order and leaves name and
 * skillDesc unset. getIconID works only after SkillDesc has loaded, and returns -1 for ids it
 * lacks.
 */
package data.skill;

import net.Packet;

/** 可学技能*/
public class SkillShow {

	/** 技能id*///											byte		2
	public short id;
	public byte skillType;
	
	/** 技能所在页*///											byte		1
	public byte	tab;
	/** x坐标*///												byte		1
	public byte	coordx;
	/** y坐标*///												byte		1
	public byte	coordy;
	public byte preCount;
	public short[] preSkill;
	
	/** 是否可以学习*///										byte 0-不可学习 1-可学习 2-已达到最大等级 3-不到最高等级   1
	public byte	canLearn;
	/** 所需等级*///											byte		1
	public byte	needLevel;	
	
	/** 技能最大等级*///										int		4
	public int	maxLevel;
	
	/** 当前等级*///											byte		1
	public byte level;
	public byte availLevel;
	
	/** 当前描述信息*///										String		2+length
	public String	curDesc;		
	/** 下一级描述信息*///										String		2+length
	public String	nextDesc;  
	/** 技能mp消耗*///											int		4 
	public int  mp;
	/** 技能cd*///												int		4
	public int	skillCoolTime;
	
	/** 所需装备*///											byte		1
	public byte needEquipment;
	/** 所需装备类型*///										int		4
	public int	equipType;
	/** 所需盾牌*///												byte		1
	public byte needShield;

	public byte targetType;
	public byte targetNum;
	public String name;
	public String skillDesc;

	
	public static SkillShow read(Packet p){
		SkillShow skill = new SkillShow();
		// Wire order differs from declaration order: tab comes before skillType, and the
		// prerequisite ids follow their count byte. Changing any read shifts every later field.
		skill.id = p.decodeShort();
		skill.tab = p.decodeByte();
		skill.skillType = p.decodeByte();
		skill.coordx = p.decodeByte();
		skill.coordy = p.decodeByte();
		skill.preCount = p.decodeByte();
		// preCount sets how many prerequisite ids decodeShorts reads.
		skill.preSkill = p.decodeShorts(skill.preCount);
		skill.canLearn = p.decodeByte();
		skill.needLevel = p.decodeByte();
		skill.maxLevel = p.decodeInt();
		skill.level = p.decodeByte();
		skill.availLevel = p.decodeByte();
		skill.curDesc = p.decodeString();
		skill.nextDesc = p.decodeString();
		skill.mp = p.decodeInt();
		skill.skillCoolTime = p.decodeInt();
		skill.needEquipment = p.decodeByte();
		skill.equipType = p.decodeInt();
		skill.needShield = p.decodeByte();
		skill.targetType = p.decodeByte();
		skill.targetNum = p.decodeByte();
		return skill;
	}
	
	
	public short getIconID(){
		SkillDesc skillDesc = SkillDesc.getInstace();
		return skillDesc.getSmallIconID(id);
	}
	
}
