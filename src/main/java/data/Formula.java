/*
 * Static integer formulas for combat: random hit and block rolls, resistance and percentage
 * scaling, and damage totals spread over typed slots. Every result uses Java int arithmetic, so
 * each division truncates toward zero and the order of multiplies and divides changes the outcome.
 * getDamage and getSkillDamage place the per-type values into a seven-slot table and return its
 * sum together with the slot picked as dominant.
 */
package data;

import data.skill.SkillEquip;

import tool.Util;

public class Formula {

	/**
	 * Returns false without rolling when either sum is zero, which keeps both divisions defined.
	 * The rate is evaluated left to right with truncation: AR 100, DR 100, ALvl 10, DLvl 10 gives
	 * 17500 / 200 = 87, times 2 = 174, times 10 = 1740, divided by 20 = 87. The rate is capped at
	 * 95, and the hit lands when Util.getRnd(100) draws below it.
	 */
	public static boolean getHit(int AR, int DR, int ALvl, int DLvl) {
		boolean bHit = false;

		if (AR + DR == 0 || ALvl + DLvl == 0) {
			return bHit;
		}

		int nHitRate = 175 * AR / (AR + DR) * 2 * ALvl / (ALvl + DLvl);
		if (nHitRate > 95) {
			nHitRate = 95;
		}

		int ran = Util.getRnd(100);
		bHit = (ran < nHitRate);

		return bHit;
	}

	/**
	 * One roll against mBr, succeeding when Util.getRnd(100) draws below it.
	 */
	public static boolean getBlock(int mBr) {
		boolean bHit = false;
		int ran = Util.getRnd(100);
		bHit = (ran < mBr);

		return bHit;
	}

	/**
	 * eleRes must be at least as long as eleDmg. For example, 80 damage at 25 resistance gives 60,
	 * and resistance above 100 yields negative damage.
	 */
	public static int[] getEleDmg(int[] eleDmg, int[] eleRes) {
		int[] dmg = new int[eleDmg.length];
		for (int i = 0; i < eleDmg.length; i++) {
			dmg[i] = (eleDmg[i] * (100 - eleRes[i])) / 100;
		}
		return dmg;
	}

	/**
	 * Percent reduction comes first, then the flat one: 200 damage, 25 resistance and 10 flat
	 * gives 150 - 10 = 140. Nothing clamps the result below zero.
	 */
	public static int getPhyResDmg(int phyDmg, int phyRes, int phyDr) {
		return ((100 - phyRes) * phyDmg) / 100 - phyDr;
	}

	public static int getMagDmg(int magDmg, int magRes) {
		return ((100 - magRes) * magDmg) / 100;
	}

	/**
	 * For example, 100 HP gives 25, or 12 when isMaster is true.
	 */
	public static int getCrushingBlow(int curHp, boolean isMaster) {
		return isMaster ? curHp / 8 : curHp / 4;
	}

	/**
	 * Piecewise linear over level bands up to 15, 16-30, 31-45, 46-60 and 61-99, each band steeper
	 * than the one before: level 10 gives 121 / 10 = 12, and level 20 gives 256 / 10 = 25. Level
	 * 100 and above returns 0.
	 */
	public static int getOpenWounds(int cLev) {
		return cLev < 16 ? (9 * cLev + 31) / 10
				: cLev > 15 && cLev < 31 ? (18 * cLev - 104) / 10 : cLev > 30
						&& cLev < 46 ? (27 * cLev - 374) / 10 : cLev > 45
						&& cLev < 61 ? (36 * cLev - 779) / 10
								: cLev > 60 && cLev < 100 ? (45 * cLev - 1319)
										/ 10 : 0;
	}

	public static int getRoleBase_minDamage(int weapon_minDamage, int str) {
		return weapon_minDamage * (100 + str) / 100;
	}

	public static int getRoleBase_maxDamage(int weapon_maxDamage, int str) {
		return weapon_maxDamage * (100 + str) / 100;
	}

	/**
	 * str and damagePersent add into one percentage: 40 damage with str 30 and 20 percent gives 40
	 * * 150 / 100 = 60.
	 */
	public static int getPhyDamage(int damagePoint, int damagePersent, int str) {
		return damagePoint * (100 + str + damagePersent) / 100;
	}

	public static int getPersentValue(int baseValue, int persentValue) {
		return baseValue * (100 + persentValue) / 100;
	}

	public static int getPerValue(int baseValue, int persentValue) {
		return baseValue * (persentValue) / 100;
	}

	/**
	 * Gives only the bonus over the base, taken after truncation: 50 at 20 gives 60 - 50 = 10.
	 */
	public static int getPersent(int baseValue, int persentValue) {
		return baseValue * (100 + persentValue) / 100 - baseValue;
	}

	public static int getHPMPMax(int baseValue, int persentValue, int exdValue) {
		int value = getPersentValue(baseValue, persentValue);
		value += exdValue;
		return value;
	}

	/**
	 * damagePoint and damagePer need at least six entries. Slot 0 is entry 4 scaled with str, slot
	 * 1 is entry 5, and slots 2 to 4 are entries 0 to 2, each raised by its own percent. Slots 5
	 * and 6 stay 0.
	 */
	public static int[] getSkillDamage(int[] damagePoint, int[] damagePer,
			SkillEquip equip, int str, int type) {
		int[] attDamage = new int[7];
		attDamage[0] = getPhyDamage(damagePoint[4], damagePer[4], str);

		attDamage[1] = getPersentValue(damagePoint[5], damagePer[5]);
		attDamage[2] = getPersentValue(damagePoint[0], damagePer[0]);
		attDamage[3] = getPersentValue(damagePoint[1], damagePer[1]);
		attDamage[4] = getPersentValue(damagePoint[2], damagePer[2]);
		if (equip == null) {
			attDamage[5] = 0;
		} else {
			attDamage[5] = 0;
		}

		int idx = 0;
		int value = 0;
		int tempValue = 0;
		// A slot becomes dominant when it beats the running maximum. While slot 0 is still
		// dominant, any positive slot from 2 onward takes over even if it is smaller. {50, 0, 10,
		// 0, 0, 0, 0} returns total 60 with index 2, and {50, 60, 0, ...} returns index 1.
		for (int i = 0; i < attDamage.length; i++) {
			if (attDamage[i] > value) {
				value = attDamage[i];
				idx = i;
			}

			if (idx == 0 && i > 1 && attDamage[i] > 0) {
				value = attDamage[i];
				idx = i;
			}

			tempValue += attDamage[i];
		}
		int[] returnValue = new int[2];
		returnValue[0] = tempValue;
		returnValue[1] = idx;
		return returnValue;
	}

	/**
	 * Same as getSkillDamage, except that only the physical slot uses its percent bonus; the other
	 * slots ignore damagePer.
	 */
	public static int[] getDamage(int[] damagePoint, int[] damagePer,
			SkillEquip equip, int str, int type) {
		int[] attDamage = new int[7];
		attDamage[0] = getPhyDamage(damagePoint[4], damagePer[4], str);

		attDamage[1] = getPersentValue(damagePoint[5], 0);
		attDamage[2] = getPersentValue(damagePoint[0], 0);
		attDamage[3] = getPersentValue(damagePoint[1], 0);
		attDamage[4] = getPersentValue(damagePoint[2], 0);
		if (equip == null) {
			attDamage[5] = 0;
		} else {
			attDamage[5] = 0;
		}

		int idx = 0;
		int value = 0;
		int tempValue = 0;
		for (int i = 0; i < attDamage.length; i++) {
			if (attDamage[i] > value) {
				value = attDamage[i];
				idx = i;
			}

			if (idx == 0 && i > 1 && attDamage[i] > 0) {
				value = attDamage[i];
				idx = i;
			}
			tempValue += attDamage[i];
		}
		int[] returnValue = new int[2];
		returnValue[0] = tempValue;
		returnValue[1] = idx;
		return returnValue;
	}

}
