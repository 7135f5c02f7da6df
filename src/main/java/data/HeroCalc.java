/*
 * Builds display figures for one hero from its Ability, its RoleData and the skills equipped in
 * SkillsList. calc fills propsValue with level progress, defence, attributes, capped resistances,
 * HP and MP, and per-type and total damage, then adds three entries per damage skill from slot 42
 * on. initMoreProps separately fills moreProps with speed and strike figures. Both copy values at
 * call time, so they must run again after the hero changes. The byte constants name slots in these
 * two arrays, which is why values repeat.
 */
package data;

import adapter.SkillsList;

import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.role.RoleHero;

public class HeroCalc {
	/**
	 * IAS, FCR, DS, CB, OW, LL, ML, PHYSICSREDUCE, MAGICREDUCE, ABSORBALLDMG, STUN to DURANCE,
	 * IASADD and FCRADD match the moreProps slots written in initMoreProps. The rest index
	 * propsValue in calc, so equal values do not clash.
	 */
	public static final byte IAS = 0;
	public static final byte LEV = 1;
	public static final byte FCR = 1;
	public static final byte DS = 2;
	public static final byte CB = 3;
	public static final byte AC = 4;
	public static final byte ATT = 5;
	public static final byte OW = 4;
	public static final byte BR = 6;
	public static final byte LL = 5;
	public static final byte ML = 6;
	public static final byte STR = 7;
	public static final byte VIT = 10;
	public static final byte DEX = 8;
	public static final byte ENG = 9;
	public static final byte MAGICREDUCE = 8;
	public static final byte PHYSICSREDUCE = 7;
	public static final byte ABSORBALLDMG = 9;
	public static final byte STUN = 10;
	public static final byte FREEZE = 11;
	public static final byte SLEEP = 12;
	public static final byte SILENCE = 13;
	public static final byte DURANCE = 14;
	public static final byte RES_FIRE = 11;
	public static final byte RES_ICE = 12;
	public static final byte RES_LIGHT = 13;
	public static final byte RES_POISON = 14;

	public static final byte HP_MAX = 15;
	public static final byte MP_MAX = 16;
	public static final byte EXTRA_POINT = 17;
	public static final byte IASADD = 15;
	public static final byte FCRADD = 16;
	public static final byte DMG_MIN = 18;
	public static final byte DMG_MAX = 19;
	public static final byte DMG_COLOR_TYPE = 20;
	public static final byte PHY_MAIN_MIN = 21;
	public static final byte PHY_MAIN_MAX = 22;
	public static final byte PHY_MAIN_COLOR_TYPE = 23;
	public static final byte MAG_MIN = 27;
	public static final byte MAG_MAX = 28;

	public static final byte FIRE_MIN = 30;
	public static final byte FIRE_MAX = 31;
	public static final byte ICE_MIN = 33;
	public static final byte ICE_MAX = 34;
	public static final byte LIGT_MIN = 36;
	public static final byte LIGT_MAX = 37;

	public static final byte POS_MIN = 39;
	public static final byte POS_MAX = 40;

	/**
	 * Slots that calc does not write keep the -1 from its reset, including slot 0 and slots 24 to
	 * 26. Slots 42 to 59 hold three entries for each of up to six skills.
	 */
	public int[] propsValue = new int[60];


	public int[] moreProps = new int[17];

	public int[] skillDmg = new int[12];

	private RoleHero hero;

	public HeroCalc(RoleHero hero) {
		this.hero = hero;
	}

	public void calc() {
		// The reset to -1 makes unwritten slots, such as skill entries after a skipped slot, read
		// -1 instead of stale values from an earlier call.
		for (int i = 0; i < propsValue.length; i++) {
			propsValue[i] = -1;
		}

		Ability abt = hero.getAbility();
		RoleData data = hero.getData();

		propsValue[LEV] = abt.level;
		// Double division keeps the fraction: exp 1234 of 10000 gives 12 in slot 2 and 1234 % 100
		// = 34 in slot 3, a percentage with two decimals.
		double percent = (double) abt.exp / abt.nextExp;
		propsValue[2] = (int) (100 * percent);
		propsValue[3] = ((int) (10000 * percent)) % 100;

		// Defence and attack are base values raised by their percent bonuses, while block rate is
		// copied unchanged.
		propsValue[AC] = Formula.getPersentValue(data.getAc(), data.getAcPer());
		propsValue[ATT] = Formula.getPersentValue(data.getAtt(), data
				.getAttPer());
		propsValue[BR] = data.getBr();

		propsValue[STR] = abt.str;
		propsValue[DEX] = abt.dex;
		propsValue[ENG] = abt.eng;
		propsValue[VIT] = abt.vit;

		// Each resistance array holds the current value at index 0 and its cap at index 1, and the
		// smaller of the two is shown.
		propsValue[RES_FIRE] = data.getRes_fire()[0];
		if (propsValue[RES_FIRE] > data.getRes_fire()[1]) {
			propsValue[RES_FIRE] = data.getRes_fire()[1];
		}
		propsValue[RES_ICE] = data.getRes_ice()[0];
		if (propsValue[RES_ICE] > data.getRes_ice()[1]) {
			propsValue[RES_ICE] = data.getRes_ice()[1];
		}
		propsValue[RES_LIGHT] = data.getRes_lighting()[0];
		if (propsValue[RES_LIGHT] > data.getRes_lighting()[1]) {
			propsValue[RES_LIGHT] = data.getRes_lighting()[1];
		}
		propsValue[RES_POISON] = data.getRes_poison()[0];
		if (propsValue[RES_POISON] > data.getRes_poison()[1]) {
			propsValue[RES_POISON] = data.getRes_poison()[1];
		}

		propsValue[HP_MAX] = data.getHpMax();
		propsValue[MP_MAX] = data.getMpMax();

		// Damage slots by index are 0 fire, 1 cold, 2 lightning, 3 poison, 4 main weapon physical
		// and 5 magic. The min, max and percent arrays share this layout.
		int[] damage_min = new int[7];
		int[] damage_max = new int[7];
		int[] damage_per = new int[7];

		// Weapon and extra physical damage are summed before the percent and attribute scaling.
		damage_min[4] = data.getMainWeaponMinDamage() + data.getDamage_min();
		damage_max[4] = data.getMainWeaponMaxDamage() + data.getDamage_max();
		damage_per[4] = data.getMainWeaponDmgPre();
		// The ranger scales physical damage by dex instead of str.
		if (abt.prof != Ability.PROF_SLZ) {
			propsValue[PHY_MAIN_MIN] = Formula.getPhyDamage(damage_min[4],
					damage_per[4], abt.str);
			propsValue[PHY_MAIN_MAX] = Formula.getPhyDamage(damage_max[4],
					damage_per[4], abt.str);
			propsValue[PHY_MAIN_COLOR_TYPE] = 0;
		} else {
			propsValue[PHY_MAIN_MIN] = Formula.getPhyDamage(damage_min[4],
					damage_per[4], abt.dex);
			propsValue[PHY_MAIN_MAX] = Formula.getPhyDamage(damage_max[4],
					damage_per[4], abt.dex);
			propsValue[PHY_MAIN_COLOR_TYPE] = 0;
		}
		damage_min[5] = data.getMagic_min();
		damage_max[5] = data.getMagic_max();
		damage_per[5] = data.getMagic_per();
		// Magic, cold, lightning and poison pass a zero percent, so getPersentValue returns them
		// unchanged, and fire is copied directly. Each min and max pair is followed by a fixed
		// type code in slots 29, 32, 35, 38 and 41.
		propsValue[MAG_MIN] = Formula.getPersentValue(damage_min[5], 0);
		propsValue[MAG_MAX] = Formula.getPersentValue(damage_max[5], 0);
		propsValue[29] = 0;

		damage_min[0] = data.getFire_min();
		damage_max[0] = data.getFire_max();
		damage_per[0] = data.getFire_per();
		propsValue[FIRE_MIN] = damage_min[0];
		propsValue[FIRE_MAX] = damage_max[0];
		propsValue[32] = 2;

		damage_min[1] = data.getCold_min();
		damage_max[1] = data.getCold_max();
		damage_per[1] = data.getCold_per();
		propsValue[ICE_MIN] = Formula.getPersentValue(damage_min[1], 0);
		propsValue[ICE_MAX] = Formula.getPersentValue(damage_max[1], 0);
		propsValue[35] = 3;

		damage_min[2] = data.getLighting_min();
		damage_max[2] = data.getLighting_max();
		damage_per[2] = data.getLighting_per();
		propsValue[LIGT_MIN] = Formula.getPersentValue(damage_min[2], 0);
		propsValue[LIGT_MAX] = Formula.getPersentValue(damage_max[2], 0);
		propsValue[38] = 4;

		damage_min[3] = data.getPoison_min();
		damage_max[3] = data.getPoison_max();
		damage_per[3] = data.getPoison_per();
		// Poison shows damage per second and duration in seconds: 300 damage with poison length
		// 3000 gives 3 seconds and 100 per second. A length under 1000 gives 0 seconds, and the
		// total is then kept undivided.
		if (data.getPoisonLen() > 0) {
			propsValue[POS_MIN] = Formula.getPersentValue(damage_min[3], 0);
			propsValue[POS_MAX] = data.getPoisonLen() / 1000;

			if (propsValue[POS_MAX] != 0) {
				propsValue[POS_MIN] = propsValue[POS_MIN] / propsValue[POS_MAX];
			}
			propsValue[41] = 5;
		} else {
			propsValue[POS_MIN] = 0;
			propsValue[POS_MAX] = 0;
			propsValue[41] = 5;
		}
		// The totals cover every damage type, with physical scaled by dex for PROF_SLZ and by str
		// otherwise. The minimum is later clamped to the maximum, and the maximum's dominant slot
		// becomes the color type.
		if (abt.prof != Ability.PROF_SLZ) {
			propsValue[DMG_MIN] = getDamage(damage_min, damage_per, null,
					abt.str, 0)[0];
		} else {
			propsValue[DMG_MIN] = getDamage(damage_min, damage_per, null,
					abt.dex, 0)[0];
		}

		// The total is computed with str first, then recomputed with dex for PROF_SLZ.
		int[] maxDamage = getDamage(damage_max, damage_per, null, abt.str, 1);
		if (abt.prof == Ability.PROF_SLZ) {
			maxDamage = getDamage(damage_max, damage_per, null, abt.dex, 1);
		}

		propsValue[DMG_MAX] = maxDamage[0];
		if (propsValue[DMG_MIN] > propsValue[DMG_MAX]) {
			propsValue[DMG_MIN] = propsValue[DMG_MAX];
		}
		propsValue[DMG_COLOR_TYPE] = maxDamage[1];

		// Skill triples start at slot 42. A null equipped slot is skipped without advancing idx,
		// so later skills move up and the trailing triples keep -1.
		int idx = 42;
		SkillsList list = SkillsList.getInstance();
		for (int i = 0; i < 6; i++) {
			SkillEquip skillEquip = list.getEquipedSkills(i);
			if (skillEquip == null) {
				continue;
			}
			SkillValue skillValue = skillEquip.skill;

			// Skills of any other type write three zeros, so every non-null slot still takes up
			// three entries.
			if (skillValue.skillType == 1 || skillValue.skillType == 2
					|| skillValue.skillType == 6) {
				int[] tempDamage_min = new int[6];
				int[] tempDamage_max = new int[6];
				int[] tempDamage_per = new int[6];

				// Types 1 and 6 start from the hero's own damage, and type 2 starts from zero. All
				// three types keep the hero's percent bonuses.
				if (skillValue.skillType == 1 || skillValue.skillType == 6) {
					for (int j = 0; j < 6; j++) {
						tempDamage_min[j] = damage_min[j];
						tempDamage_max[j] = damage_max[j];
					}
				}
				for (int j = 0; j < 6; j++) {
					tempDamage_per[j] = damage_per[j];
				}

				// Property 2313 raises weapon damage by that percent when property 4354 is 0. The
				// gain goes to fire, cold and lightning alike: weapon minimum 40 at 25 gives 50 -
				// 40 = 10 each.
				int temp = skillValue.getPropValue(2313);
				if (temp > 0) {
					int len = skillValue.getPropValue(4354);
					if (len == 0) {
						int weaponDmgMin = data.getWeapon_min_damage();
						int weaponDmgMax = data.getWeapon_max_damage();
						int minTmp = weaponDmgMin * (100 + temp) / 100
								- weaponDmgMin;
						int maxTmp = weaponDmgMax * (100 + temp) / 100
								- weaponDmgMax;

						tempDamage_min[0] += minTmp;
						tempDamage_min[1] += minTmp;
						tempDamage_min[2] += minTmp;
						tempDamage_max[0] += maxTmp;
						tempDamage_max[1] += maxTmp;
						tempDamage_max[2] += maxTmp;
					}
				}

				// Properties 2320 to 2324 add that percent of weapon damage to fire, cold,
				// lightning, poison and magic respectively. For example, weapon minimum 40 with 50
				// adds 20.
				tempDamage_min[2] += data.getWeapon_min_damage()
						* skillValue.getPropValue(2322) / 100;
				tempDamage_max[2] += data.getWeapon_max_damage()
						* skillValue.getPropValue(2322) / 100;

				tempDamage_min[0] += (data.getWeapon_min_damage() * skillValue
						.getPropValue(2320)) / 100;
				tempDamage_max[0] += (data.getWeapon_max_damage() * skillValue
						.getPropValue(2320)) / 100;

				tempDamage_min[1] += (data.getWeapon_min_damage() * skillValue
						.getPropValue(2321)) / 100;
				tempDamage_max[1] += (data.getWeapon_max_damage() * skillValue
						.getPropValue(2321)) / 100;

				tempDamage_min[3] += (data.getWeapon_min_damage() * skillValue
						.getPropValue(2323)) / 100;
				tempDamage_max[3] += (data.getWeapon_max_damage() * skillValue
						.getPropValue(2323)) / 100;

				tempDamage_min[5] += (data.getWeapon_min_damage() * skillValue
						.getPropValue(2324)) / 100;
				tempDamage_max[5] += (data.getWeapon_max_damage() * skillValue
						.getPropValue(2324)) / 100;

				// baseDmg raises the physical percent, which getPhyDamage adds to the attribute
				// bonus.
				tempDamage_per[4] += skillValue.baseDmg;

				// Each of the first dmgNum entries adds its fixed range to the slot named by its
				// type, and types outside 0 to 5 are ignored. dmgType, valueMin and valueMax need
				// at least dmgNum entries.
				for (int j = 0, size = skillValue.dmgNum; j < size; j++) {
					switch (skillValue.dmgType[j]) {
					case 0:
						tempDamage_min[0] += skillValue.valueMin[j];
						tempDamage_max[0] += skillValue.valueMax[j];
						break;
					case 1:
						tempDamage_min[1] += skillValue.valueMin[j];
						tempDamage_max[1] += skillValue.valueMax[j];
						break;
					case 2:
						tempDamage_min[2] += skillValue.valueMin[j];
						tempDamage_max[2] += skillValue.valueMax[j];
						break;
					case 3:
						tempDamage_min[3] += skillValue.valueMin[j];
						tempDamage_max[3] += skillValue.valueMax[j];
						break;
					case 4:
						tempDamage_min[4] += skillValue.valueMin[j];
						tempDamage_max[4] += skillValue.valueMax[j];
						break;
					case 5:
						tempDamage_min[5] += skillValue.valueMin[j];
						tempDamage_max[5] += skillValue.valueMax[j];
						break;
					default:
						break;
					}
				}

				// For poison-first skills the three entries are per-second damage, duration and 5.
				// The damage is divided by the duration only when the duration is nonzero.
				if (skillValue.dmgNum > 0 && skillValue.dmgType[0] == 3) {
					// Seconds come from property 524 divided by 1000, and the damage is
					// valueMin[0] alone, not the summed slots. continue then skips the generic
					// triple.
					int poisonSec = skillValue.getPropValue(524) / 1000;
					propsValue[idx++] = poisonSec != 0 ? skillValue.valueMin[0]
							/ poisonSec : skillValue.valueMin[0];
					propsValue[idx++] = poisonSec;
					propsValue[idx++] = 5;
					continue;
				}

				// The generic triple is the summed minimum, the summed maximum, and the dominant
				// slot of the maximum from getSkillDamage.
				propsValue[idx++] = getSkillDamage(tempDamage_min, tempDamage_per,
						skillEquip, abt.prof != Ability.PROF_SLZ ? abt.str : abt.dex, 0)[0];
				int[] skillMax = getSkillDamage(tempDamage_max, tempDamage_per,
						skillEquip, abt.prof != Ability.PROF_SLZ ? abt.str : abt.dex, 1);
				propsValue[idx++] = skillMax[0];
				propsValue[idx++] = skillMax[1];
			} else {
				propsValue[idx++] = 0;
				propsValue[idx++] = 0;
				propsValue[idx++] = 0;
			}
		}

		// Written last, after the reset, from propPoints.
		propsValue[EXTRA_POINT] = hero.getAbility().propPoints;
	}

	/**
	 * These two wrappers forward to the same-named Formula methods.
	 */
	private int[] getDamage(int[] damagePoint, int[] damagePer,
			SkillEquip equip, int str, int type) {
		return Formula.getDamage(damagePoint, damagePer, equip, str, type);
	}

	private int[] getSkillDamage(int[] damagePoint, int[] damagePer,
			SkillEquip equip, int str, int type) {
		return Formula.getSkillDamage(damagePoint, damagePer, equip, str, type);
	}

	public void initMoreProps() {
		RoleData data = hero.getData();
		// Speed values are floored at 0, so a penalty never shows as negative.
		moreProps[0] = data.getIasValue();
		if (moreProps[0] < 0) {
			moreProps[0] = 0;
		}
		moreProps[1] = data.getFcrValue();
		if (moreProps[1] < 0) {
			moreProps[1] = 0;
		}
		// The raw speed levels are shown as 13 minus the level, so a level of 3 gives 10.
		moreProps[15] = 13 - data.getIas();
		moreProps[16] = 13 - data.getFcr();

		// The remaining slots are copied unchanged, and nothing here resets the array or depends
		// on calc.
		moreProps[2] = data.getDs();
		moreProps[3] = data.getCb();
		moreProps[4] = data.getOw();
		moreProps[5] = data.getLl();
		moreProps[6] = data.getMl();

		moreProps[7] = data.getResdmg();
		moreProps[8] = data.getResmag();
		moreProps[9] = data.getAbsorbAllDmg();

		moreProps[10] = data.getStunbreak();
		moreProps[11] = data.getFreezeBreak();
		moreProps[12] = data.getSoporBreak();
		moreProps[13] = data.getSilenceBreak();
		moreProps[14] = data.getDuranceBreak();
	}
}
