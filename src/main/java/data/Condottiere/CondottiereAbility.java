/*
 * Holds one condottiere's stats, limits and equipment rules. readCondottiere decodes it from a
 * packet in a fixed field order, and copy duplicates it between instances. canEquip checks items
 * against the stype lists received, and initPropValue builds the 23-slot display array in
 * propValue. readCondottiere calls setBattleType, which writes to the condottiere role held by
 * RoleContainer. That role must therefore exist before any packet is decoded, and also before
 * initPropValue runs, since that method reads the role's RoleData.
 */
package data.Condottiere;

import data.Ability;
import data.Formula;
import data.RoleData;
import data.item.EquipItems;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.skill.SkillShow;

import game.RoleContainer;
import game.role.CondottiereRole;

import net.Packet;

public class CondottiereAbility extends Ability {
	public final static byte HP_INDEX = 0;

	public final static byte MP_INDEX = 1;
	// *******************************************************PROPIndex**********************************************
	/** 第一个经验值 */
	public final static byte PROP_EXP_1 = 0;
	/** 第二个经验值 */
	public final static byte PROP_EXP_2 = 1;
	/** 力量 */
	public final static byte PROP_STR = 2;
	/** 敏捷 */
	public final static byte PROP_DEX = 3;
	/** 体力 */
	public final static byte PROP_VIT = 4;
	/** 活力 */
	public final static byte PROP_ENG = 5;
	/** 忠诚度 */
	public final static byte PROP_LOY = 6;
	/** 品质 */
	public final static byte PROP_QUA = 7;

	/** 最小伤害 */
	public final static byte PROP_MIN_DMG = 8;
	/** 最大伤害 */
	public final static byte PROP_MAX_DMG = 9;
	/** 伤害类型 */
	public final static byte PROP_DMG_TYPE = 10;
	/** 攻击 */
	public final static byte PROP_ATT = 11;
	/** 防御 */
	public final static byte PROP_AC = 12;
	/** 防御几率 */
	public final static byte PROP_BR = 13;

	/** 火抗 */
	public final static byte PROP_FIRE = 14;
	/** 雷抗 */
	public final static byte PROP_LING = 15;
	/** 冰抗 */
	public final static byte PROP_ICE = 16;
	/** 毒抗 */
	public final static byte PROP_POS = 17;
	/** 当前生命 */
	public final static byte PROP_CUR_LIFE = 18;
	/** 最大生命 */
	public final static byte PROP_MAX_LIFE = 19;
	/** 当前法力 */
	public final static byte PROP_CUR_MANA = 20;
	/** 最大法力 */
	public final static byte PROP_MAX_MANA = 21;
	/** 等级 */
	public final static byte PROP_LEVEL = 22;
	// ***********************************************仆从属性***************************************************
	public static final byte BAG_MAX_COUNT = 2;

	// 类型
	public byte type;
	// 忠诚度
	public byte loyalty;
	// 品质
	private byte quality;
	// 攻击类型
	private byte attackType;
	// 仆从追击宽度
	public byte chaseWidth;
	// 仆从追击高度
	public byte chaseHeight;
	// 仆从视野宽度
	public byte viewWidth;
	// 仆从视野高度
	public byte viewHeight;
	// 仆从巡逻宽度
	public byte patrolWidth;
	// 仆从巡逻高度
	public byte patrolHeight;
	// 仆从死亡回收的金钱
	public int aliveMoney;
	// 仆从自动喝药的血线
	private byte lifeLine;
	// 仆从自动喝药的真气线
	private byte manaLine;
	// 武器
	private int[] weapon_stype;
	// 盾牌
	private int[] shield_stype;
	// 头盔
	private int[] head_stype;
	// 盔甲
	private int[] armor_stype;

	// 显示技能
	private SkillShow[] skillShow;

	/**
	 * Indexed by the PROP_* constants, so its 23 slots run from PROP_EXP_1 (0) to PROP_LEVEL (22).
	 */
	private int propValue[] = new int[23];
	// 背包
	private ItemsArray petBags = new ItemsArray(BAG_MAX_COUNT);
	// 状态
	public byte isDead;
	// 召唤用
	private byte call;
	// 战斗类型
	private byte battleType;
	/**
	 * Stays null until the first setEquipItems call.
	 */
	private EquipItems equipItems;

	/**
	 * Fields are read in exact wire order, so adding, removing or reordering a decode here shifts
	 * every later field.
	 */
	public static CondottiereAbility readCondottiere(Packet in) {
		CondottiereAbility temp = new CondottiereAbility();
		temp.call = in.decodeByte();
		// This triggers setBattleType's AI update on the RoleContainer condottiere role while
		// decoding.
		temp.setBattleType(in.decodeByte());
		temp.name = in.decodeString();
		temp.type = in.decodeByte();
		temp.level = in.decodeInt();
		temp.isDead = in.decodeByte();
		temp.loyalty = in.decodeByte();
		temp.quality = in.decodeByte();
		temp.exp = in.decodeInt();
		temp.nextExp = in.decodeInt();

		temp.baseLife = in.decodeInt();
		temp.exdLife = in.decodeInt();
		temp.perLife = in.decodeShort();

		temp.baseMana = in.decodeInt();
		temp.exdMana = in.decodeInt();
		temp.perMana = in.decodeShort();

		temp.str = in.decodeInt();
		temp.dex = in.decodeInt();
		temp.eng = in.decodeInt();
		temp.vit = in.decodeInt();
		temp.skillPoints = in.decodeShort();
		temp.attackType = in.decodeByte();
		temp.chaseWidth = in.decodeByte();
		temp.chaseHeight = in.decodeByte();
		temp.viewWidth = in.decodeByte();
		temp.viewHeight = in.decodeByte();
		temp.patrolWidth = in.decodeByte();
		temp.patrolHeight = in.decodeByte();
		temp.aliveMoney = in.decodeInt();
		temp.lifeLine = in.decodeByte();
		temp.manaLine = in.decodeByte();
		int i;
		byte tmp;
		temp.weapon_stype = null;
		temp.shield_stype = null;
		temp.head_stype = null;
		temp.armor_stype = null;
		// Each stype list is a count byte followed by that many ints; a count of zero or less
		// reads no ints and leaves the list null.
		tmp = in.decodeByte();
		if (tmp > 0) {
			temp.weapon_stype = new int[tmp];
			for (i = 0; i < tmp; i++)
				temp.weapon_stype[i] = in.decodeInt();
		}
		tmp = in.decodeByte();
		if (tmp > 0) {
			temp.shield_stype = new int[tmp];
			for (i = 0; i < tmp; i++)
				temp.shield_stype[i] = in.decodeInt();
		}
		tmp = in.decodeByte();
		if (tmp > 0) {
			temp.head_stype = new int[tmp];
			for (i = 0; i < tmp; i++)
				temp.head_stype[i] = in.decodeInt();
		}
		tmp = in.decodeByte();
		if (tmp > 0) {
			temp.armor_stype = new int[tmp];
			for (i = 0; i < tmp; i++)
				temp.armor_stype[i] = in.decodeInt();
		}
		return temp;
	}// readCondottiere

	public int getHpMax() {
		// Base value plus the percentage bonus Formula.getPerValue derives from base and perLife,
		// plus the flat extra; getMaxLife computes the same sum.
		return baseLife + Formula.getPerValue(baseLife, perLife) + exdLife;
	}

	public int getMpMax() {
		return baseMana + Formula.getPerValue(baseMana, perMana) + exdMana;
	}

	/**
	 * 复制仆从属性值
	 * 
	 * @param ability
	 */
	public void copy(CondottiereAbility ability) {
		// Only the fields below are copied; battleType, attackType, skillShow, petBags and
		// equipItems keep this object's own values.
		this.call = ability.call;
		this.name = ability.name;
		this.type = ability.type;
		this.level = ability.level;
		this.isDead = ability.isDead;
		this.loyalty = ability.loyalty;
		this.quality = ability.quality;
		this.exp = ability.exp;
		this.nextExp = ability.nextExp;

		this.baseLife = ability.baseLife;
		this.exdLife = ability.exdLife;
		this.perLife = ability.perLife;

		this.baseMana = ability.baseMana;
		this.exdMana = ability.exdMana;
		this.perMana = ability.perMana;

		this.str = ability.str;
		this.dex = ability.dex;
		this.eng = ability.eng;
		this.vit = ability.vit;
		this.skillPoints = ability.skillPoints;

		this.chaseWidth = ability.chaseWidth;
		this.chaseHeight = ability.chaseHeight;
		this.chaseWidth = ability.chaseWidth;
		this.chaseHeight = ability.chaseHeight;
		this.viewWidth = ability.viewWidth;
		this.viewHeight = ability.viewHeight;
		this.patrolWidth = ability.patrolWidth;
		this.patrolHeight = ability.patrolHeight;
		this.aliveMoney = ability.aliveMoney;

		this.lifeLine = ability.lifeLine;
		this.manaLine = ability.manaLine;

		// The stype arrays are assigned by reference, so both objects then share the same array
		// objects.
		this.weapon_stype = ability.weapon_stype;
		this.head_stype = ability.head_stype;
		this.armor_stype = ability.armor_stype;
		this.shield_stype = ability.shield_stype;

		// propValue gets a fresh array of the source's length with its values copied, so later
		// writes to either object's slots do not reach the other.
		this.propValue = new int[ability.getPropValue().length];
		for (int i = 0; i < this.propValue.length; i++) {
			this.propValue[i] = ability.propValue[i];
		}
	}
	/**
	 * 设置装备
	 * @param equipItems
	 */
	public void setEquipItems(EquipItems equipItems) {
		// The first call keeps the passed object itself; later calls merge into the existing one
		// instead of replacing it.
		if(this.equipItems == null){
			this.equipItems = equipItems;
		}else{
			this.equipItems.color = equipItems.color;
			this.equipItems.grade = equipItems.grade;
			for(int i = 0; i < 14; i++){
				ItemValue item = equipItems.getItems()[i];
				// A null incoming slot leaves the stored item in place, while the availability
				// flag is always overwritten.
				if(item != null){
					this.equipItems.getItems()[i] = item;
				}
				this.equipItems.getItemsAvailable()[i] = equipItems.getItemsAvailable()[i];
				this.equipItems.setSuitItemProps(equipItems.getSuitItemProps());
			}
		}
	}
	/**
	 * 获取装备信息
	 * @return
	 */
	public EquipItems getEquipItems() {
		return equipItems;
	}
	/**
	 * 最大生命
	 */
	@Override
	public int getMaxLife(){
		int maxLife = baseLife + Formula.getPerValue(baseLife, perLife) + exdLife;
		return maxLife;
	}
	/**
	 * 最大法力
	 */
	@Override
	public int getMaxMana(){
		int maxMana = baseMana + Formula.getPerValue(baseMana, perMana) + exdMana;
		return maxMana;
	}
	/**
	 * 检测哪些装备仆从能装备
	 */
	public boolean canEquip(byte type,ItemValue iv){
		// Slots 0, 2, 4 and 10 match the item's stype against the head, armor, weapon and shield
		// lists, and a null list means nothing fits. Slots 3, 5 and 6 accept by body location 6, 8
		// and 7, and any other slot returns false. Example: type 4, weapon_stype {3, 5}, item
		// stype 5 gives true.
		int stype = iv.getStype();
		switch (type) {
		case 0:
			if(head_stype == null) return false;
			for(int no = 0; no < head_stype.length; no++)
				if(stype == head_stype[no]) return true;
			break;
		case 2:
			if(armor_stype == null) return false;
			for(int no = 0; no < armor_stype.length; no++)
				if(stype == armor_stype[no]) return true;
			break;
		case 3:
			if(iv.getBodyLoc() == 6) return true;
			break;
		case 4:
			if(weapon_stype == null) return false;
			for(int no = 0; no < weapon_stype.length; no++)
				if(stype == weapon_stype[no]) return true;
			break;
		case 5:
			if(iv.getBodyLoc() == 8) return true;
			break;
		case 6:
			if(iv.getBodyLoc() == 7) return true;
			break;
		case 10:
			if(shield_stype == null) return false;
			for(int no = 0; no < shield_stype.length; no++)
				if(stype == shield_stype[no]) return true;
			break;
		default:
			break;
		}//switch
		return false;
	}//canEquip
	public boolean canEquipeShield() {
		// True exactly when the packet carried a shield list with a positive count.
		if(shield_stype != null){
			return true;
		}
		return false;
	}
	/**
	 * 获取所有属性值
	 */
	public int[] getPropValue() {
		return propValue;
	}

	/**
	 * Level, stats, loyalty, quality and max life and mana come from this object. Damage, attack,
	 * defence and resistances come from the RoleData of the condottiere role in RoleContainer.
	 */
	public void initPropValue() {
		if (propValue == null) {
			propValue = new int[23];
		}
		CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
		propValue[PROP_LEVEL] = this.level;

		RoleData roleData = conRole.getData();
		int ecur = this.exp;
		int emax = this.nextExp;
		// Above 100000, both values drop by 100 so that ecur * 100 stays within int range.
		if (emax > 100000) {
			ecur /= 100;
			emax /= 100;
		}
		// exp1 is the whole percentage and exp2 the next two decimal digits. Example: exp 1234 and
		// nextExp 5000 give exp1 = 123400 / 5000 = 24 and exp2 = (123400 - 120000) * 100 / 5000 =
		// 68, i.e. 24.68%. A nextExp of 0 throws ArithmeticException.
		int exp1 = (ecur * 100 / emax);
		int exp2 = (ecur * 100 - exp1 * emax) * 100 / emax;
		propValue[PROP_EXP_1] = exp1;
		propValue[PROP_EXP_2] = exp2;

		propValue[PROP_STR] = this.str;
		propValue[PROP_DEX] = this.dex;
		propValue[PROP_VIT] = this.vit;
		propValue[PROP_ENG] = this.eng;
		propValue[PROP_LOY] = this.loyalty;
		propValue[PROP_QUA] = this.quality;

		// Slots 0 to 5 hold fire, cold, lightning, poison, physical (weapon plus base) and magic,
		// and slot 6 stays zero. Formula.getDamage combines them with strength.
		int[] damage_min = new int[7];
		int[] damage_max = new int[7];
		int[] damage_per = new int[7];

		damage_min[4] = roleData.getWeapon_min_damage()
				+ roleData.getDamage_min();
		damage_max[4] = roleData.getWeapon_max_damage()
				+ roleData.getDamage_max();
		damage_per[4] = roleData.getDamage_per();

		damage_min[5] = roleData.getMagic_min();
		damage_max[5] = roleData.getMagic_max();
		damage_per[5] = roleData.getMagic_per();
		damage_min[0] = roleData.getFire_min();
		damage_max[0] = roleData.getFire_max();
		damage_per[0] = roleData.getFire_per();

		damage_min[1] = roleData.getCold_min();
		damage_max[1] = roleData.getCold_max();
		damage_per[1] = roleData.getCold_per();

		damage_min[2] = roleData.getLighting_min();
		damage_max[2] = roleData.getLighting_max();
		damage_per[2] = roleData.getLighting_per();

		damage_min[3] = roleData.getPoison_min();
		damage_max[3] = roleData.getPoison_max();
		damage_per[3] = roleData.getPoison_per();
		propValue[PROP_MIN_DMG] = Formula.getDamage(damage_min, damage_per,
				null, propValue[PROP_STR], 0)[0];
		int[] value = Formula.getDamage(damage_max, damage_per, null,
				propValue[PROP_STR], 0);
		// From the max-damage result, element 0 is the damage value and element 1 is stored as the
		// damage type.
		propValue[PROP_MAX_DMG] = value[0];
		propValue[PROP_DMG_TYPE] = value[1];
		propValue[PROP_ATT] = Formula.getPersentValue(roleData.getAtt(),
				roleData.getAttPer());
		propValue[PROP_AC] = Formula.getPersentValue(roleData.getAc(),
				roleData.getAcPer());
		propValue[PROP_BR] = roleData.getBr();

		short[] temp = roleData.getRes_fire();
		// Clamps the current resistance (index 0) to its cap (index 1), writing into the array the
		// getter returned.
		if (temp[0] > temp[1]) {
			temp[0] = temp[1];
		}

		propValue[PROP_FIRE] = temp[0];

		temp = roleData.getRes_lighting();
		if (temp[0] > temp[1]) {
			temp[0] = temp[1];
		}
		propValue[PROP_LING] = temp[0];

		temp = roleData.getRes_ice();
		if (temp[0] > temp[1]) {
			temp[0] = temp[1];
		}
		propValue[PROP_ICE] = temp[0];

		temp = roleData.getRes_poison();
		if (temp[0] > temp[1]) {
			temp[0] = temp[1];
		}
		propValue[PROP_POS] = temp[0];
		propValue[PROP_MAX_LIFE] = this.getMaxLife();
		propValue[PROP_MAX_MANA] = this.getMaxMana();
	}

	public byte getCall() {
		return call;
	}

	public void setCall(byte call) {
		this.call = call;
	}

	/**
	 * True only when call is exactly 1.
	 */
	public boolean isCall() {
		return call == 1;
	}
	/**
	 *  显示技能
	 * @return
	 */
	public SkillShow[] getSkillShow() {
		return skillShow;
	}

	public void setSkillShow(SkillShow[] skillShow) {
		this.skillShow = skillShow;
	}

	public SkillShow getSkillShowAt(byte index) {
		// Throws if skillShow has not been set or the index is out of range.
		return skillShow[index];
	}

	public void setSkillShowAt(byte index, SkillShow skillShow) {
		this.skillShow[index] = skillShow;
	}

	public SkillShow getSkillShow(short skillID) {
		// Linear search returning the first entry with a matching id, or null. Every entry must be
		// non-null.
		for (int i = 0; i < this.skillShow.length; i++) {
			if (skillID == this.skillShow[i].id) {
				return this.skillShow[i];
			}
		}
		return null;
	}

	public ItemsArray getPetBags() {
		return petBags;
	}

	public void setPetBags(ItemsArray petBags) {
		this.petBags = petBags;
	}

	public byte getAttackType() {
		return attackType;
	}
	//仆从技能数组位置
	public int getConSkill(short skillID) {
		// Same search as getSkillShow(short), but it returns the array position, or -1 when no id
		// matches.
		for (int i = 0; i < this.skillShow.length; i++) {
			if (this.skillShow[i].id == skillID) {
				return i;
			}
		}
		return -1;
	}
	/**获取战斗类型*/
	public byte getBattleType() {
		return battleType;
	}
	
	/**设置战斗类型*/
	public void setBattleType(byte battleType) {
		this.battleType = battleType;
		CondottiereRole role = RoleContainer.getIns().getCondottiere();
		// Maps battle type 0 to AI type 0, 1 to 3 and 2 to 1; any other value falls back to 0.
		byte aitype = 0;
		if (battleType == 0)
			aitype = 0;
		else if (battleType == 1)
			aitype = 3;
		else if (battleType == 2)
			aitype = 1;
		role.getAiLogic().setRoleType(aitype);
	}
}
