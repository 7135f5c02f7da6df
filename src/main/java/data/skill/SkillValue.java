/*
 * Models a skill decoded from a packet, with its damage entries and property list, and loads its
 * icon and animation. read fills fields in wire order, and for a skill whose type is above zero it
 * creates both downloads and starts them. The property helpers scan propID for a code and return
 * the paired propValue, and isAttackTarget tests whether a target lies inside the skill's area.
 */
package data.skill;

import game.role.Role;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.animi.DownloadAnimi;

public class SkillValue {
	// 0-被动 1-物理 2-魔法 3-状态
	public static final byte	TYPE_PASSIVE	= 0;
	public static final byte	TYPE_PHY		= 1;
	public static final byte	TYPE_MAG		= 2;
	public static final byte	TYPE_STATE		= 3;
	public static final byte	TYPE_AUXILIARY	= 5;
	public static final byte	TYPE_SHOOT		= 6;
	// 目标类型
	public static final byte	TARGET_NONE		= 0;
	public static final byte	TARGET_ALL		= 1;
	public static final byte	TARGET_ENEMY	= 2;
	public static final byte	TARGET_SELF		= 3;
	public static final byte	TARGET_PARTY	= 4;
	public static final byte	TARGET_SUMMON	= 5;
	public static final byte	TARGET_PET		= 6;
	// 受攻击目标 0-单体 1-群体 2-以自身为中心 3-全体 4-随机
	public static final byte	ATTACK_TARGET_ONE			= 0;
	public static final byte	ATTACK_TARGET_SELECT		= 1;
	public static final byte	ATTACK_TARGET_GROUP			= 2;
	public static final byte	ATTACK_TARGET_MAX			= 3;
	public static final byte	ATTACK_TARGET_RANDOM		= 4;
	
	public short					id;
	public String					name;
	public int						needLvl;
	public int						maxLvl;
	/** 冷却时间(ms)*/
	public int						coldDown;
	/** 1-需要装备 0-不需要*/
	public byte						needWeapon;
	/** 装备类型 0-无 1-单手 2-双手 3-法杖 4-匕首 5-弓*/
	public int						equipType;
	/** 1-需要装备盾牌 0-不需要*/
	public byte						needShield;
	/** 超类型 0-被动 1-物理 2-魔法 3-状态 5-辅助 4-召唤兽专属*/
	public byte						skillType;
	/** 群体效果*/
	public byte						group;
	public byte						target;
	/** 范围类型 0-单体 1-群体 2-以自身为中心 3-全体 4-随机*/
	public byte						attackType;
	/** 范围数据*/
	public int						range;
	/** 攻击圆形半径*/
	public int						radius;
	/** 目标类型*/
	public byte						targetType;
	/** 攻击列表伤害基础数值*/
	public int						baseDmg;
	/** 攻击列表攻击基础数值*/
	public int						baseAtt;
	/** 攻击列表伤害数组长度*/
	public byte						dmgNum;
	/** 攻击列表伤害种类数组*/
	public byte[]					dmgType;
	/** 攻击列表最小伤害数组*/
	public int[]					valueMin;
	/** 攻击列表最大伤害数组*/
	public int[]					valueMax;
	public int						requireMana;
	/** 被改变属性数组长度*/
	public byte						propCount;
	/** 改变属性ID*/
	public short[]					propID;
	/** 改变属性目标，技能类的属性目标默认为 1、攻击者 ， 2、被攻击*/
	public byte[]					propTarget;
	/** 改变属性值*/
	public int[]					propValue;
	/** 显示buffer类型 0-无 1-物理 2-魔法 3-破冰 4-青蛙哨 5-集血 6-集魔*/
	public byte						showBuffID;
	/** 1-显示本级效果 0-不显示*/
	public byte						buffType;
	/** 1-穿透 0-非穿透*/
	public byte						penetrate;
	/***********下面为客户端数据*/
	public short					iconID;
	public DownloadImage			diSkill;
	public DownloadAnimi			daSkill;

	/**
	 * Returns the value paired with property 0x1102, or 0 when the skill lacks it.
	 */
	public int getLen(){
		int len = 0;
		for (int j = 0; j < propCount; j++){
			if (propID[j] == 0x1102){
				len = propValue[j];
				break;
			}
		}
		return len;
	}
	/**
	 * Returns the value paired with property 0x1101, or 100 when that property is absent.
	 */
	public int getSuccess(){
		int success = 100;
		for (int j = 0; j < propCount; j++){
			if (propID[j] == 0x1101){
				success = propValue[j];
				break;
			}
		}
		return success;
	}
	/**
	 * 取技能分类名称
	 * 
	 * @param type
	 * @return
	 */
	public static String getTypeName(int type){
		String name;
		// Codes 1 to 10 map to names; any other code yields null.
		switch (type){
		case 1:
			name = "圣骑士格斗";
			break;
		case 2:
			name = "圣骑士强化";
			break;
		case 3:
			name = "法师元素";
			break;
		case 4:
			name = "法师强化";
			break;
		case 5:
			name = "狂战士战斗";
			break;
		case 6:
			name = "狂战士强化";
			break;
		case 7:
			name = "巫师法术";
			break;
		case 8:
			name = "巫师强化";
			break;
		case 9:
			name = "猎人射击";
			break;
		case 10:
			name = "猎人强化";
			break;
		default:
			name = null;
		}
		return name;
	}

	/**
	 * As in getSuccess, property 0x1101 reads as 100 when its stored value is 0; unlike
	 * getSuccess, an absent property gives 0 here.
	 */
	public int getPropValue(int propID){
		int value = 0;
		for (int j = 0; j < propCount; j++){
			if (this.propID[j] == propID){
				value = propValue[j];
				if (propID == 0x1101 && propValue[j] == 0){
					value = 100;
				}
				break;
			}
		}
		return value;
	}

	/**
	 * Returns the index of the first property whose id is from 0x0901 to 0x0905, or -1, so callers
	 * can read propTarget and propValue at that index.
	 */
	public int isStateProp(){
		int index = -1;
		for (int j = 0; j < propCount; j++){
			if (propID[j] == 0x0901 || propID[j] == 0x0902 || propID[j] == 0x0903 || propID[j] == 0x0904 || propID[j] == 0x0905){
				index = j;
				break;
			}
		}
		return index;
	}

	/**
	 * 判断攻击目标碰撞检测
	 * 
	 * @param decRole 攻击者
	 * @param target 目标
	 * @return
	 */
	public boolean isAttackTarget(Role decRole,Role target){
		// Only ATTACK_TARGET_MAX and ATTACK_TARGET_RANDOM are tested, and any other type returns
		// false. Positions are divided by 16 through the shift.
		if (attackType == ATTACK_TARGET_MAX || attackType == ATTACK_TARGET_RANDOM){
			int tx = target.getX() >> 4;
			int ty = target.getY() >> 4;
			int dx = decRole.getX() >> 4;
			int dy = decRole.getY() >> 4;
			// The box is centred range units from the attacker toward the target's side and spans
			// radius each way, with exclusive bounds. For dx 20, range 5 and radius 3, with the
			// attacker on the right, a hit needs 12 < tx < 18 and ty within 2 of dy. Equal x falls
			// into the left branch.
			if (dx > tx){ // 攻击者在右
				if (dx - range - radius < tx && dx - range + radius > tx){
					if (dy - radius < ty && dy + radius > ty){
						return true;
					}
				}
			}else{ // 攻击者在左
				if (dx + range - radius < tx && dx + range + radius > tx){
					if (dy - radius < ty && dy + radius > ty){
						return true;
					}
				}
			}
		}
		return false;
	}

	public static SkillValue read(Packet p){
		SkillValue skill = new SkillValue();
		skill.id = p.decodeShort();
		skill.name = p.decodeString();
		// Discarded decodes consume fields that are not kept, so the later reads stay aligned.
		p.decodeByte();
		// Id 999 carries only id, name and one byte; its other fields keep their defaults, so
		// skillType is 0 and no download starts.
		if (skill.id != 999){
			p.decodeInt();
			skill.needLvl = p.decodeInt();
			p.decodeInt();
			skill.maxLvl = p.decodeInt();
			skill.coldDown = p.decodeInt();
			skill.needWeapon = p.decodeByte();
			skill.equipType = p.decodeInt();
			skill.needShield = p.decodeByte();
			skill.skillType = p.decodeByte();
			skill.group = p.decodeByte();
			skill.target = p.decodeByte();
			skill.attackType = p.decodeByte();
			skill.range = p.decodeInt();
			skill.radius = p.decodeInt();
			skill.targetType = p.decodeByte();
			skill.baseDmg = p.decodeInt();
			skill.baseAtt = p.decodeInt();
			skill.dmgNum = p.decodeByte();
			skill.dmgType = new byte[skill.dmgNum];
			skill.valueMin = new int[skill.dmgNum];
			skill.valueMax = new int[skill.dmgNum];
			int i;
			for (i = 0; i < skill.dmgNum; i++){
				skill.dmgType[i] = p.decodeByte();
				skill.valueMin[i] = p.decodeInt();
				skill.valueMax[i] = p.decodeInt();
			}
			skill.requireMana = p.decodeInt();
			skill.propCount = p.decodeByte();
			skill.propID = new short[skill.propCount];
			skill.propTarget = new byte[skill.propCount];
			skill.propValue = new int[skill.propCount];
			for (i = 0; i < skill.propCount; i++){
				skill.propID[i] = p.decodeShort();
				skill.propTarget[i] = p.decodeByte();
				skill.propValue[i] = p.decodeInt();
			}
			skill.showBuffID = p.decodeByte();
			skill.buffType = p.decodeByte();
			// Only physical, magic and shoot skills carry a trailing penetrate byte; for other
			// types it stays 0.
			switch (skill.skillType){
			case TYPE_PHY:
			case TYPE_MAG:
			case TYPE_SHOOT:
				skill.penetrate = p.decodeByte();
				break;
			}
		}
		// The image and the animation are both keyed by skill id, and the image name takes the
		// first FILE_SUFFIX entry. Skills of type 0 or below get neither, so download needs a type
		// above 0.
		if (skill.skillType > 0){
			skill.diSkill = new DownloadImage(true, (byte) 7, skill.id + IResCallback.FILE_SUFFIX[0]);
			skill.daSkill = new DownloadAnimi(true, (byte) 6, skill.id + "");
			skill.download();
		}
		return skill;
	}

	/**
	 * Both downloads start on every call, and the result is true only once both report done.
	 */
	public boolean download(){
		diSkill.download(false);
		daSkill.download(false);
		return diSkill.isDownloaded() && daSkill.isDownloaded();
	}
}
