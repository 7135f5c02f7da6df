/*
 * Turns property ids into buff effects on game roles and into readable item or skill descriptions.
 * doProp is the single entry point: it switches on the id and either adds one Buff on the target
 * or calls a helper that adds several. The crowd-control helpers share state through the target's
 * special-buff bit flags (1, 2, 4, 8, 16, 32, 128), which decide which effects override, block or
 * clear one another. getDesc is static and separate: it picks a text template by id and fills its
 * x, y and z placeholders from an int array.
 */
package data;

import data.buff.Buff;
import data.buff.ShowBuff;
import data.skill.SkillDesc;
import data.skill.SkillValue;

import game.role.SpriteRole;

import tool.Util;

public class PropID {
	/**
	 * Created lazily by getInstance and then reused; the class declares no constructor, so the
	 * implicit public one still lets callers make other instances.
	 */
	private static PropID instance;

	/**
	 * Builds the instance on the first call only; later calls return that same object.
	 */
	public static PropID getInstance() {
		if (instance == null) {
			instance = new PropID();
		}
		return instance;
	}

	/**
	 * Property ids. doProp and getDesc both switch on these values, so changing one changes how
	 * stored ids map to effects and text.
	 */
	public static final short STR = 0x601;
	public static final short DEX = 0x602;
	public static final short ENG = 0x603;
	public static final short VIT = 0x604;
	public static final short ALL_ATT = 0x605;
	/**
	 * Restriction ids that doDurance, doStun, doFreeze, doSopor and doSilence attach as buffs;
	 * each buff is tagged with the applying effect's own id so removeBuffAt can find it later.
	 */
	public static final short SKILL_NO_MOVE = 0x1201;
	public static final short SKILL_NO_ATTACK = 0x1202;
	public static final short SKILL_NO_ITEM = 0x1203;
	public static final short SKILL_NO_PERFORM = 0x1204;
	public static final short SKILL_NO_AC = 0x1205;
	public static final short SKILL_NO_ESCAPE = 0x1206;
	public static final short DMG = 0x101;
	public static final short DMG_MIN = 0x102;
	public static final short DMG_PER = 0x104;
	public static final short DMG_MAG = 0x105;
	public static final short DMG_FIRE = 0x106;
	public static final short DMG_COLD = 0x107;
	public static final short DMG_LNTG = 0x108;
	public static final short DMG_POIS = 0x109;
	public static final short EXTRA_MAG = 0x10a;
	public static final short EXTRA_FIRE = 0x10b;
	public static final short EXTRA_COLD = 0x10c;
	public static final short EXTRA_LNTG = 0x10d;
	public static final short EXTRA_POIS = 0x10e;
	public static final short DMG_UNDEAD = 0x10f;
	public static final short DMG_DEMON = 0x110;

	public static final short ATT = 0x201;
	public static final short ATT_PER = 0x202;
	public static final short AC = 0x203;
	public static final short AC_PER = 0x204;
	public static final short BR = 0x205;
	public static final short IAS = 0x206;
	public static final short FCR = 0x207;
	public static final short DS = 0x208;
	public static final short CB = 0x209;
	public static final short OW = 0x20a;
	/**
	 * RES_DMG is also used by doFreeze, which grants the frozen target a fixed 50 with group 0.
	 */
	public static final short RES_FIRE = 0x301;
	public static final short RES_COLD = 0x302;
	public static final short RES_LTNG = 0x303;
	public static final short RES_POIS = 0x304;
	public static final short RES_ALL = 0x305;
	public static final short RED_DMG = 0x306;
	public static final short RES_DMG = 0x307;
	public static final short RED_MAG = 0x308;
	public static final short RES_MAG = 0x309;

	/**
	 * doProp handles these break and absorb ids as plain single buffs; doFreeze, doSopor and
	 * doSilence read the target's break values through RoleData getters to roll resistance.
	 */
	public static final short ABSORB_ALLDMG = 0x30a;
	public static final short DMG_TO_MANA = 0x30b;
	public static final short STUN_BREAK = 0x30c;
	public static final short FREEZE_BREAK = 0x30d;
	public static final short SOPOR_BREAK = 0x30e;
	public static final short SILIENCE_BREAK = 0x30f;
	public static final short RED_POISE_LEN = 0x310;
	public static final short DURANCE_BREAK = 0x318;


	public static final short REGEN_HP = 0x506;
	public static final short REGEN_MP = 0x507;
	public static final short ML = 0x502;
	public static final short LL = 0x501;
	public static final short MF = 0x503;
	public static final short EE = 0x504;
	public static final short EG = 0x505;
	public static final short ALL_SKILLS = 0x701;
	public static final short PAL_SKILL = 0x702;
	public static final short SOR_SKILL = 0x703;
	public static final short BAR_SKILL = 0x704;
	public static final short NEC_SKILL = 0x705;
	public static final short TAB_SKILL = 0x706;
	public static final short SKILL = 0x707;
	public static final short IGNORE_AC = 0x40e;
	public static final short PIERCE_ATT = 0x40a;
	public static final short PIERCE_AC = 0x408;

	public static final short PIERCE_FIRE = 0x401;
	public static final short PIERCE_COLD = 0x402;
	public static final short PIERCE_LTNG = 0x403;
	public static final short PIERCE_POIS = 0x404;
	public static final short PIERCE_RES_ALL = 0x405;
	public static final short PIERCE_RES_DMG = 0x406;
	public static final short PIERCE_RES_MAG = 0x407;

	/**
	 * RED_IAS, RED_FCR and SLOW_DOWN are the three buffs doFrost adds, each with value 50.
	 */
	public static final short RED_AC = 0x409;
	public static final short RED_ATT = 0x40b;
	public static final short RED_IAS = 0x40c;
	public static final short RED_FCR = 0x40d;
	public static final short SLOW_DOWN = 0x40f;
	/**
	 * Elemental min/max ids sit in the 0x73xx range with DMG_ELE and the skill length ids; doProp
	 * adds the fire and poison ones directly as buffs.
	 */
	public static final short DAMAGE_FIRE_MIN = 0x7301;
	public static final short DAMAGE_FIRE_MAX = 0x7302;

	public static final short DAMAGE_COLD_MIN = 0x7303;
	public static final short DAMAGE_COLD_MAX = 0x7304;
	public static final short DAMAGE_LTNG_MIN = 0x7305;
	public static final short DAMAGE_LTNG_MAX = 0x7306;
	public static final short DAMAGE_POIS_MIN = 0x7307;
	public static final short DAMAGE_POIS_MAX = 0x7308;
	public static final short DMG_ADD_FIRE = 0x910;
	public static final short DMG_ADD_COLD = 0x911;
	public static final short DMG_ADD_LTNG = 0x912;
	public static final short DMG_ADD_POIS = 0x913;
	public static final short DMG_ADD_MAG = 0x914;

	public static final short SKILL_SUCCESS_PER = 0x1101;
	public static final short SKILL_LEN = 0x1102;

	/**
	 * Control-effect ids. Each is used both to pick a doProp branch and as the tag on the
	 * restriction buffs that effect creates.
	 */
	public static final short SKILL_DURANCE = 0x901;
	public static final short SKILL_STUN = 0x902;
	public static final short SKILL_FREEZE = 0x903;
	public static final short SKILL_SOPOR = 0x904;
	public static final short SKILL_SILIENCE = 0x905;
	public static final short SKILL_RED_HP_PER = 0x907;
	public static final short SKILL_RED_MP_PER = 0x908;
	public static final short SKILL_DMG_ELEM = 0x909;
	public static final short SKILL_MAX_TARGETS = 0x90a;
	public static final short SKILL_WEAP_DUR = 0x90b;
	public static final short SKILL_HEAL = 0x90c;
	public static final short SKILL_MORE_DMG = 0x90d;
	public static final short SKILL_PET_COUNT = 0x90e;

	public static final short SKILL_BACK_DMG = 0x1001;
	public static final short SKILL_MAGIC_REMOVE = 0x906;
	public static final short SKILL_BACK_FROST = 0x1002;

	/**
	 * COLD_LEN in doProp starts doFrost; POISON_LEN starts doPoison and is also the id of the
	 * resulting damage buff.
	 */
	public static final short COLD_LEN = 0x20b;
	public static final short POISON_LEN = 0x20c;
	/**
	 * Tag id on doFrost's slowing buffs, and the id removed whenever special flag 128 is cleared.
	 */
	public static final short COLD_STATE = 0x7400;
	public static final short SKILL_COLD_LEN = 0x7309;
	public static final short SKILL_POSI_LEN = 0x730a;
	public static final short SKILL_DMG_PER = 0x730b;

	public static final short TRANS = 0x808;
	public static final short IDENT = 0x809;
	public static final short GIFT = 0x80b;
	public static final short BLESS = 0x80a;

	public static final short RECOVER_HP = 0x804;
	public static final short RECOVER_MP = 0x805;
	public static final short RECOVER_HP_PER = 0x806;
	public static final short RECOVER_MP_PER = 0x807;
	/**
	 * DMG_ELE is added as a plain buff by doProp; getDesc has no template for it.
	 */
	public static final short DMG_ELE = 0x7300;
	/**
	 * HP_PER and MP_PER branches in doProp also pass the target's current maximum so the buff has
	 * a base to scale.
	 */
	public static final short HP = 0x1306;
	public static final short HP_PER = 0x1307;
	public static final short MP = 0x1308;
	public static final short MP_PER = 0x1309;
	public static final short ABAND = 0x80c;
	/**
	 * Applies durance (flag 1, show buff 1): clears sopor, silence and the cold state first, then
	 * gives up if stun or freeze is active. It then blocks move, attack, item and perform for the
	 * given time.
	 */
	private void doDurance(SpriteRole tarBuffer, int time, byte group, int propID,
			byte buffType) {
		// Each clear removes the tagged buffs, the matching show buff and the flag together; show
		// buff ids 4, 5 and 8 match the ones doSopor, doSilence and doFrost create.
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		if (tarBuffer.hasSpecialBuff((short) 128)) {
			tarBuffer
					.getBufferLogic()
					.removeBuffAt(PropID.COLD_STATE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 8);
			tarBuffer.cleanSpecialBuff((short) 128);
		}
		// Stun and freeze outrank durance. For example, a stunned target keeps its stun and gains
		// nothing, but its sopor and silence were already cleared above.
		if (tarBuffer.hasSpecialBuff((short) 2)
				|| tarBuffer.hasSpecialBuff((short) 4)) {
			return;
		}
		// The flag is set before the buffs so later calls in the same pass see durance as active.
		tarBuffer.setSpecialBuff((short) 1);

		ShowBuff.createShowBuff(tarBuffer,
				(short) 1, time, true, 0, group, buffType);

		Buff.createBuff(tarBuffer, PropID.SKILL_NO_MOVE, time, 0, 0,
				false, group, PropID.SKILL_DURANCE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ATTACK, time, 0, 0,
				false, group, PropID.SKILL_DURANCE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ITEM, time, 0, 0,
				false, group, PropID.SKILL_DURANCE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_PERFORM, time, 0, 0,
				false, group, PropID.SKILL_DURANCE, buffType);
	}

	/**
	 * Applies stun (flag 2, show buff 2): clears sopor, silence, cold and durance, and yields only
	 * to freeze. It adds a no-AC restriction on top of the four durance restrictions.
	 */
	private void doStun(SpriteRole tarBuffer, int time, byte group, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}

		if (tarBuffer.hasSpecialBuff((short) 128)) {
			tarBuffer
					.getBufferLogic()
					.removeBuffAt(PropID.COLD_STATE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 8);
			tarBuffer.cleanSpecialBuff((short) 128);
		}

		// Stun replaces durance rather than stacking with it, so the durance restrictions tagged
		// SKILL_DURANCE are dropped before the stun ones are added.
		if (tarBuffer.hasSpecialBuff((short) 1)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_DURANCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 1);
			tarBuffer.cleanSpecialBuff((short) 1);
		}

		if (tarBuffer.hasSpecialBuff((short) 4)) {
			return;
		}
		tarBuffer.setSpecialBuff((short) 2);

		ShowBuff.createShowBuff(tarBuffer, (short) 2,
				time, true, 0, group, buffType);

		Buff.createBuff(tarBuffer, PropID.SKILL_NO_AC, time, 0, 0,
				false, group, PropID.SKILL_STUN, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_MOVE, time, 0, 0,
				false, group, PropID.SKILL_STUN, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ATTACK, time, 0, 0,
				false, group, PropID.SKILL_STUN, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ITEM, time, 0, 0,
				false, group, PropID.SKILL_STUN, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_PERFORM, time, 0, 0,
				false, group, PropID.SKILL_STUN, buffType);

	}

	/**
	 * Applies freeze (flag 4, show buff 3), the strongest control effect. It clears every other
	 * control state, including stun, then rolls against the target's freeze break.
	 */
	private void doFreeze(SpriteRole tarBuffer, int time, byte group,
			byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		if (tarBuffer.hasSpecialBuff((short) 128)) {
			tarBuffer
					.getBufferLogic()
					.removeBuffAt(PropID.COLD_STATE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 8);
			tarBuffer.cleanSpecialBuff((short) 128);
		}
		if (tarBuffer.hasSpecialBuff((short) 1)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_DURANCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 1);
			tarBuffer.cleanSpecialBuff((short) 1);
		}

		// Stun is removed before the break roll, so a target that resists freeze comes out with
		// neither stun nor freeze.
		if (tarBuffer.hasSpecialBuff((short) 2)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_STUN);
			tarBuffer.getBufferLogic().delShowBuff((byte) 2);
			tarBuffer.cleanSpecialBuff((short) 2);
		}
		// Resistance roll: when the draw from Util.getRnd(100) is below getFreezeBreak the freeze
		// is skipped; with a break of 30 a draw of 12 returns early, a draw of 45 freezes.
		RoleData data = tarBuffer.getData();
		byte temp = data.getFreezeBreak();
		int ran = Util.getRnd(100);
		if (ran < temp) {
			return;
		}

		tarBuffer.setSpecialBuff((short) 4);

		ShowBuff.createShowBuff(tarBuffer,
				(short) 3, time, true, 0, group, buffType);

		// The frozen target also gets RES_DMG 50 for the same time; this buff uses group 0, not
		// the caller's group, but is still tagged SKILL_FREEZE.
		Buff.createBuff(tarBuffer, PropID.RES_DMG, time, 50, 0, false,
				(byte) 0, PropID.SKILL_FREEZE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_MOVE, time, 0, 0,
				false, group, PropID.SKILL_FREEZE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ATTACK, time, 0, 0,
				false, group, PropID.SKILL_FREEZE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ITEM, time, 0, 0,
				false, group, PropID.SKILL_FREEZE, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_PERFORM, time, 0, 0,
				false, group, PropID.SKILL_FREEZE, buffType);
	}

	/**
	 * Applies sopor (flag 8, show buff 4). It replaces silence but is blocked by durance, stun or
	 * freeze, and then needs to pass a roll against getSoporBreak.
	 */
	private void doSopor(SpriteRole tarBuffer, int time, byte group, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		// Silence is cleared before this check, so a silenced target that is also stunned loses
		// its silence and gains no sopor.
		if (tarBuffer.hasSpecialBuff((short) 1)
				|| tarBuffer.hasSpecialBuff((short) 2)
				|| tarBuffer.hasSpecialBuff((short) 4)) {
			return;
		}
		RoleData data = tarBuffer.getData();
		byte temp = data.getSoporBreak();
		int ran = Util.getRnd(100);
		if (ran < temp) {
			return;
		}
		tarBuffer.setSpecialBuff((short) 8);
		ShowBuff.createShowBuff(tarBuffer, (short) 4,
				time, true, 0, group, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_MOVE, time, 0, 0,
				false, group, PropID.SKILL_SOPOR, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ATTACK, time, 0, 0,
				false, group, PropID.SKILL_SOPOR, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_ITEM, time, 0, 0,
				false, group, PropID.SKILL_SOPOR, buffType);
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_PERFORM, time, 0, 0,
				false, group, PropID.SKILL_SOPOR, buffType);
	}

	/**
	 * Applies silence (flag 16, show buff 5). It mirrors doSopor: replaces sopor, yields to
	 * durance, stun and freeze, and rolls against getSilenceBreak.
	 */
	private void doSilience(SpriteRole tarBuffer, int time, byte group, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}
		if (tarBuffer.hasSpecialBuff((short) 1)
				|| tarBuffer.hasSpecialBuff((short) 2)
				|| tarBuffer.hasSpecialBuff((short) 4)) {
			return;
		}
		RoleData data = tarBuffer.getData();
		byte temp = data.getSilenceBreak();
		int ran = Util.getRnd(100);
		if (ran < temp) {
			return;
		}
		// Only the SKILL_NO_PERFORM restriction is added, so a silenced role can still move,
		// attack and use items.
		tarBuffer.setSpecialBuff((short) 16);
		// Silence adds only SKILL_NO_PERFORM. Its buff uses group 0 and is tagged with
		// SKILL_SILIENCE, so removeBuffAt(SKILL_SILIENCE) elsewhere matches it by that id.
		Buff.createBuff(tarBuffer, PropID.SKILL_NO_PERFORM, time, 0, 0,
				false, (byte) 0, PropID.SKILL_SILIENCE, buffType);
		// The show buff keeps the caller's group even though the restriction buff uses group 0.
		ShowBuff.createShowBuff(tarBuffer,
				(short) 5, time, true, 0, group, buffType);
	}

	/**
	 * Applies the cold slow (show buff 8): clears silence and sopor, then adds three 50-point
	 * slowdowns tagged COLD_STATE. It sets no special flag itself.
	 */
	private void doFrost(SpriteRole tarBuffer, int time, byte group, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}

		// Returns only when freeze is active together with durance or stun; freeze alone, or stun
		// alone, still lets the slow through.
		if ((tarBuffer.hasSpecialBuff((short) 1) || tarBuffer
				.hasSpecialBuff((short) 2))
				&& tarBuffer.hasSpecialBuff((short) 4)) {
			return;
		}
		ShowBuff.createShowBuff(tarBuffer, (short) 8,
				time, true, 0, group, buffType);
		Buff.createBuff(tarBuffer, PropID.RED_IAS, time, 50, 0, false,
				group, PropID.COLD_STATE, buffType);
		Buff.createBuff(tarBuffer, PropID.RED_FCR, time, 50, 0, false,
				group, PropID.COLD_STATE, buffType);
		Buff.createBuff(tarBuffer, PropID.SLOW_DOWN, time, 50, 0, false,
				group, PropID.COLD_STATE, buffType);
	}

	/**
	 * Applies poison (show buff 7): clears silence and sopor, shortens the time by the target's
	 * poison reduction, then adds a POISON_LEN buff that carries the source role and the value.
	 */
	private void doPoison(SpriteRole tarBuffer, int value, int time, byte group,
			SpriteRole descBuffer, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}

		// The reduction is subtracted from time through Formula.getPersent; both the show buff and
		// the damage buff use the shortened time.
		byte posionTime = tarBuffer.getData().getPosionTime();
		time = time - Formula.getPersent(time, posionTime);

		ShowBuff.createShowBuff(tarBuffer, (short) 7,
				time, true, 0, group, buffType);

		// This overload also takes the source role and passes true where the control effects pass
		// false.
		Buff.createBuff(tarBuffer, descBuffer, PropID.POISON_LEN, time,
				value, 0, true, group, 0, buffType);
	}

	/**
	 * Applies bleed (flag 32, show buff 6) after clearing silence and sopor. doProp reaches it
	 * through the literal id 1.
	 */
	private void doBleed(SpriteRole tarBuffer, int value, int time, byte group,
			SpriteRole descBuffer, byte buffType) {
		if (tarBuffer.hasSpecialBuff((short) 16)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SILIENCE);
			tarBuffer.getBufferLogic().delShowBuff((byte) 5);
			tarBuffer
					.cleanSpecialBuff((short) 16);
		}
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			tarBuffer.getBufferLogic().removeBuffAt(PropID.SKILL_SOPOR);
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
			tarBuffer.cleanSpecialBuff((short) 8);
		}

		tarBuffer.setSpecialBuff((short) 32);
		// The buff id is the literal 1 and the duration is a fixed 5000 with group 0, whatever
		// time and group the caller passed.
		Buff.createBuff(tarBuffer, descBuffer, (short) 1, 5000, value,
				0, true, (byte) 0, 0, buffType);
		ShowBuff.createShowBuff(tarBuffer, (short) 6,
				5000, true, 0, (byte) 0, buffType);
	}

	/**
	 * Adds a single SKILL_BACK_DMG buff with the given value.
	 */
	private void doBackDamage(SpriteRole tarBuffer, int value, int time,
			byte group, byte buffType) {
		Buff.createBuff(tarBuffer, PropID.SKILL_BACK_DMG, time,
				value, 0, false, group, 0, buffType);
	}

	/**
	 * Spreads one resistance value over fire, cold, lightning, poison and magic as five separate
	 * buffs; RES_DMG is not among them.
	 */
	private void doResAll(SpriteRole tarBuffer, int time, int value, byte group,
			byte buffType) {
		Buff.createBuff(tarBuffer, PropID.RES_FIRE, time, value, 0,
				false, group, 0, buffType);
		Buff.createBuff(tarBuffer, PropID.RES_COLD, time, value, 0,
				false, group, 0, buffType);
		Buff.createBuff(tarBuffer, PropID.RES_LTNG, time, value, 0,
				false, group, 0, buffType);
		Buff.createBuff(tarBuffer, PropID.RES_POIS, time, value, 0,
				false, group, 0, buffType);
		Buff.createBuff(tarBuffer, PropID.RES_MAG, time, value, 0,
				false, group, 0, buffType);
	}

	/**
	 * Same idea for pierce: one value becomes five pierce buffs that record the source role,
	 * leaving out PIERCE_RES_DMG.
	 */
	private void doPierceResAll(SpriteRole tarBuffer, SpriteRole descBuffer,
			int time, int value, byte group, byte buffType) {
		Buff.createBuff(tarBuffer, descBuffer,
				PropID.PIERCE_COLD, time, value, 0, false, group, 0,
				buffType);
		Buff.createBuff(tarBuffer, descBuffer, PropID.PIERCE_FIRE,
				time, value, 0, false, group, 0, buffType);
		Buff.createBuff(tarBuffer, descBuffer, PropID.PIERCE_LTNG,
				time, value, 0, false, group, 0, buffType);
		Buff.createBuff(tarBuffer, descBuffer, PropID.PIERCE_POIS,
				time, value, 0, false, group, 0, buffType);
		Buff.createBuff(tarBuffer, descBuffer, PropID.PIERCE_RES_MAG,
				time, value, 0, false, group, 0, buffType);
	}

	/**
	 * Shared path for ids that need only one buff with the given value, no extra parameter and no
	 * source role.
	 */
	private void doNormalProp(SpriteRole tarBuffer, short propID, int value,
			int time, byte group, byte buffType) {
		Buff.createBuff(tarBuffer, propID, time, value, 0, false,
				group, 0, buffType);
	}

	/**
	 * Clears buffs by the choice flag through two calls on the target's buff logic,
	 * cleanChoiceBuff and then cleanChoiceAll.
	 */
	private void doRemoveChoiceBuff(SpriteRole tarBuffer, byte choice) {
		tarBuffer.getBufferLogic().cleanChoiceBuff(choice);
		tarBuffer.getBufferLogic().cleanChoiceAll(choice);
	}

	/**
	 * Dispatches one property onto tarBuffer. descBuffer is the source role, which only the
	 * pierce, poison, bleed and magic-remove branches use. An id with no case, such as STR, falls
	 * through the switch and changes nothing.
	 */
	public void doProp(short propID, int time, int value, byte group,
			SpriteRole tarBuffer, SpriteRole descBuffer, byte buffType) {
		int hp;
		int mp;
		Damage damage;
		switch (propID) {
		case PropID.PIERCE_FIRE:
		case PropID.PIERCE_COLD:
		case PropID.PIERCE_LTNG:
		case PropID.PIERCE_POIS:
		case PropID.PIERCE_RES_DMG:
		case PropID.PIERCE_RES_MAG:

			// Single pierce ids go through the overload that records the source role, like
			// doPierceResAll does for PIERCE_RES_ALL.
			Buff.createBuff(tarBuffer, descBuffer, propID, time, value, 0,
					false, group, 0, buffType);
			break;
		case PropID.PIERCE_RES_ALL:
			doPierceResAll(tarBuffer, descBuffer, time, value, group, buffType);
			break;
		// Every id down to DURANCE_BREAK shares doNormalProp; adding an id to this list is enough
		// to make it a plain timed buff.
		case PropID.ABSORB_ALLDMG:
		case PropID.RES_DMG:
		case PropID.RES_MAG:
		case PropID.DMG_TO_MANA:

		case PropID.STUN_BREAK:
		case PropID.FREEZE_BREAK:
		case PropID.SILIENCE_BREAK:
		case PropID.SOPOR_BREAK:
		case PropID.BR:
		case PropID.DS:
		case PropID.CB:
		case PropID.OW:

		case PropID.EXTRA_MAG:
		case PropID.EXTRA_LNTG:
		case PropID.ATT_PER:
		case PropID.AC_PER:
		case PropID.SLOW_DOWN:

		case PropID.PIERCE_AC:
		case PropID.PIERCE_ATT:
		case PropID.RECOVER_MP:
		case PropID.RECOVER_HP_PER:
		case PropID.SKILL_BACK_FROST:
		case PropID.SKILL_DMG_PER:

		case PropID.SKILL_MORE_DMG:
		case PropID.DURANCE_BREAK:
			doNormalProp(tarBuffer, propID, value, time, group, buffType);
			break;
		case PropID.COLD_LEN:
			doFrost(tarBuffer, time, group, buffType);
			break;
		case PropID.POISON_LEN:
			doPoison(tarBuffer, value, time, group, descBuffer, buffType);
			break;
		case PropID.RES_ALL:
			doResAll(tarBuffer, time, value, group, buffType);
			break;
		// The five control ids each go to their own helper; their mutual overrides live in the
		// special flags, not in this switch.
		case PropID.SKILL_DURANCE:

			doDurance(tarBuffer, time, group, PropID.SKILL_DURANCE, buffType);

			break;
		case PropID.SKILL_STUN:
			
			doStun(tarBuffer, time, group, buffType);

			break;
		case PropID.SKILL_FREEZE:
			
			doFreeze(tarBuffer, time, group, buffType);

			break;
		case PropID.SKILL_SOPOR:
			
			doSopor(tarBuffer, time, group, buffType);

			break;
		case PropID.SKILL_SILIENCE:
			
			doSilience(tarBuffer, time, group, buffType);

			break;
		// Picks choice 0 or 1 for doRemoveChoiceBuff. Choice 0 is used only when buffType is
		// nonzero and the source and target types are not the pair 3 and 0 in either order.
		// descBuffer.getType() is only evaluated when buffType is nonzero, so descBuffer must be
		// non-null in that case.
		case PropID.SKILL_MAGIC_REMOVE:
			if (buffType != 0
					&& !((descBuffer.getType() == 3 && tarBuffer
							.getType() == 0)
							|| (descBuffer.getType() == 0 && tarBuffer
									.getType() == 3))) {
				doRemoveChoiceBuff(tarBuffer, (byte) 0);
			} else {
				doRemoveChoiceBuff(tarBuffer, (byte) 1);
			}
			break;
		// Instant HP loss: a share of the current HP, picked by value through Formula.getPersent,
		// is queued as a Damage of kind 0 instead of becoming a timed buff.
		case PropID.SKILL_RED_HP_PER:

			hp = tarBuffer.getData().getCurrentHp();

			hp = Formula.getPersent(hp, value);

			damage = new Damage(tarBuffer, (byte) 0, false, hp);
			tarBuffer.getBufferLogic().add(damage);

			break;
		// MP version queues Damage of kind 1; the share is computed only when current MP is
		// positive, otherwise the raw MP value is queued as the amount.
		case PropID.SKILL_RED_MP_PER:
			mp = tarBuffer.getData().getCurrentMp();
			if (mp > 0) {
				mp = Formula.getPersent(mp, value);
			}

			damage = new Damage(tarBuffer, (byte) 1, false, mp);
			tarBuffer.getBufferLogic().add(damage);
			break;
		// The flag argument is true only for heals lasting more than 1000; shorter heals pass
		// false.
		case PropID.SKILL_HEAL:
			Buff.createBuff(tarBuffer, propID, time, value, 0, time > 1000,
					group, 0, buffType);
			break;
		case PropID.SKILL_BACK_DMG:
			doBackDamage(tarBuffer, value, time, group, buffType);
			break;
		// The role's HP maximum is read now and stored with the buff, so a later change to the
		// maximum does not change this buff.
		case PropID.HP_PER:
			Buff.createBuff(tarBuffer, propID, time, value,
					tarBuffer.getData().getHpMax(), false, group,
					0, buffType);
			break;
		case PropID.MP_PER:

			Buff.createBuff(tarBuffer, propID, time, value,
					tarBuffer.getData().getMpMax(), false, group,
					0, buffType);
			break;
		case PropID.IAS:
		case PropID.FCR:
			Buff.createBuff(tarBuffer, propID, time, value, 0, false, group, 0,
					buffType);
			break;
		// Literal id 1 has no named constant here; it is the bleed id that doBleed also uses as
		// its buff id.
		case 1:
			doBleed(tarBuffer, value, time, group, descBuffer, buffType);
			break;
		case PropID.DMG_ELE:
			Buff.createBuff(tarBuffer, propID, time, value, 0, false, group, 0,
					buffType);
			break;
		case PropID.DAMAGE_FIRE_MAX:
		case PropID.DAMAGE_FIRE_MIN:
		case PropID.DAMAGE_POIS_MAX:
		case PropID.DAMAGE_POIS_MIN:

			Buff.createBuff(tarBuffer, propID, time, value, 0, false, group, 0,
					buffType);
			break;
		// Skill cold and poison length buffs carry the target's current cold or poison length as
		// their extra parameter.
		case PropID.SKILL_COLD_LEN:
			Buff.createBuff(tarBuffer, propID, time, value,
					tarBuffer.getData().getColdLen(), false, group, 0,
					buffType);
			break;
		case PropID.SKILL_POSI_LEN:
			Buff.createBuff(tarBuffer, propID, time, value,
					tarBuffer.getData().getPoisonLen(), false, group, 0,
					buffType);
			break;

		}
	}

	/**
	 * Builds display text for one property. The template uses x, y and z for values[0], values[1]
	 * and values[2], and missing values count as 0. An id without a template yields an empty
	 * string.
	 */
	public static String getDesc(short propid, int[] values) {
		StringBuffer sb = new StringBuffer();
		int[] vals = values;
		// f, s and t default to 0, so a short array still fills every placeholder; only the 0x706
		// branch reads vals[1] directly and needs at least two values.
		int f = 0, s = 0, t = 0;
		if (vals.length > 0) {
			f = vals[0];
		}
		if (vals.length > 1) {
			s = vals[1];
		}
		if (vals.length > 2) {
			t = vals[2];
		}

		int temp;
		switch (propid) {
		case 0x601:
			sb.append("+x力量");
			break;
		case 0x602:
			sb.append("+x敏捷");
			break;
		case 0x603:
			sb.append("+x精力");
			break;
		case 0x604:
			sb.append("+x体力");
			break;
		case 0x605:
			sb.append("所有属性+x");
			break;
		case 0x101:
			sb.append("+x-y物理伤害");
			break;
		case 0x102:
			sb.append("+x最小物理伤害");
			break;
		case 0x103:
			sb.append("+x最大物理伤害");
			break;
		case 0x104:
			sb.append("+x%物理伤害");
			break;
		case 0x105:
			sb.append("+x-y精神伤害");
			break;
		case 0x106:
			sb.append("+x-y火焰伤害");
			break;
		case 0x107:
			// For cold and poison damage the third value is a duration divided by 1000 before
			// display; an integer division drops the remainder, so 2500 shows as 2.
			sb.append("+x-y冰冷伤害，").append("持续时间z");
			t /= 1000;
			break;
		case 0x108:
			sb.append("+x-y闪电伤害");
			break;
		case 0x109:
			sb.append("+x-y毒伤害，").append("持续时间z");
			t /= 1000;
			break;
		case 0x10a:
			sb.append("+x%精神伤害");
			break;
		case 0x10b:
			sb.append("+x%火系技能伤害");
			break;
		case 0x10c:
			sb.append("+x%冰系技能伤害");
			break;
		case 0x10d:
			sb.append("+x%闪电伤害");
			break;
		case 0x10e:
			sb.append("+x%毒系技能伤害");
			break;
		case 0x10f:
			sb.append("+x%对不死生物伤害");
			break;
		case 0x110:
			sb.append("+x%对恶魔伤害");
			break;

		case 0x203:
			sb.append("+x防御");
			break;
		case 0x204:
			sb.append("x%增强防御");
			break;
		case 0x205:
			sb.append("+x格挡");
			break;
		case 0x206:
			sb.append("+x%攻击速度");
			break;
		case 0x207:
			sb.append("+x%施法速度");
			break;
		case 0x208:
			sb.append("x%致命攻击");
			break;
		case 0x209:
			sb.append("x%压碎打击");
			break;
		case 0x20a:
			sb.append("x%撕裂伤口");
			break;
		case 0x20b:
			sb.append("冰冷持续时间");
			break;
		case 0x20c:
			sb.append("中毒持续时间");
			break;
		case 0x201:
			sb.append("+x命中");
			break;
		case 0x202:
			sb.append("+x%命中");
			break;
		case 0x301:
			sb.append("+x%火焰抗性");
			break;
		case 0x302:
			sb.append("+x%冰冷抗性");
			break;
		case 0x303:
			sb.append("+x%闪电抗性");
			break;
		case 0x304:
			sb.append("+x%毒抗性");
			break;
		case 0x305:
			sb.append("所有抗性+x");
			break;
		case 0x306:
			sb.append("物理伤害减少x");
			break;
		case 0x307:
			sb.append("物理伤害减少x%");
			break;
		case 0x308:
			sb.append("法术伤害减少x");
			break;
		case 0x309:
			sb.append("精神伤害减少x%");
			break;
		case 0x30a:
			sb.append("吸收伤害x%");
			break;
		case 0x30c:
			sb.append("眩晕抵抗+x");
			break;
		case 0x30d:
			sb.append("冰冻抵抗+x");
			break;
		case 0x30e:
			sb.append("睡眠抵抗+x");
			break;
		case 0x30f:
			sb.append("沉默抵抗+x");
			break;
		case 0x310:
			sb.append("中毒时间减少x%");
			break;
		case 0x318:
			sb.append("禁锢抵抗+x");
			break;
		case 0x311:
			sb.append("+x所有抗性上限");
			break;
		case 0x312:
			sb.append("+x%火抗上限");
			break;
		case 0x313:
			sb.append("+x%冰抗上限");
			break;
		case 0x314:
			sb.append("+x%电抗上限");
			break;
		case 0x315:
			sb.append("+x%毒抗上限");
			break;
		case 0x316:
			sb.append("+x%物抗上限");
			break;
		case 0x317:
			sb.append("+x%精抗上限");
			break;
		case 0x506:
			sb.append("生命恢复+x");
			break;
		case 0x507:
			sb.append("法力恢复速度+x%");
			break;
		case 0x504:
			sb.append("x%额外经验加成");
			break;
		case 0x505:
			sb.append("x%额外金钱获得");
			break;
		case 0x501:
			sb.append("x%生命吸取");
			break;
		case 0x502:
			sb.append("x%法力吸取");
			break;
		case 0x701:
			sb.append("+x级所有技能");
			break;
		case 0x702:
			sb.append("+x级圣骑士技能");
			break;
		case 0x703:
			sb.append("+x级法师技能");
			break;
		case 0x704:
			sb.append("+x级狂战士技能");
			break;
		case 0x705:
			sb.append("+x级巫师技能");
			break;
		// The tree name comes from SkillValue.getTypeName of the second value, while x still shows
		// the level bonus from the first.
		case 0x706:
			sb.append("+x级").append(SkillValue.getTypeName(vals[1]))
					.append("系技能");
			break;
		// The second value is a skill id that SkillDesc maps to an index into skillName; s is not
		// printed, since the template has no y.
		case 0x707:
			temp = SkillDesc.getInstace().getSkillIndexAt((short) s);
			sb.append("+x级【").append(SkillDesc.getInstace().skillName[temp])
					.append("】");
			break;
		case 0x708:
			sb.append("+x级猎人技能");
			break;

		// 1283 is the same number as 0x503, the MF id.
		case 1283:
			sb.append("x%更佳机会获得魔法装备");
			break;
		case 0x401:
			sb.append("-x%敌人火焰抗性");
			break;
		case 0x402:
			sb.append("-x%敌人冰冷抗性");
			break;
		case 0x403:
			sb.append("-x%敌人闪电抗性");
			break;
		case 0x404:
			sb.append("-x%敌人毒抗性");
			break;
		case 0x405:
			sb.append("-x%敌人所有抗性");
			break;
		case 0x406:
			sb.append("-x%敌人物理抗性");
			break;
		case 0x407:
			sb.append("-x%敌人精神抗性");
			break;
		case 0x408:
			sb.append("-x%敌人防御");
			break;
		case 0x409:
			sb.append("-x敌人防御");
			break;
		case 0x40a:
			sb.append("-x%敌人命中");
			break;
		case 0x40b:
			sb.append("-x敌人命中");
			break;
		case 0x40c:
			sb.append("-x%敌人攻击速度");
			break;
		case 0x40d:
			sb.append("-x%敌人施法速度");
			break;
		case 0x40e:
			sb.append("无视目标防御");
			break;
		case 0x30b:
			sb.append("x%伤害转为法力代替");
			break;
		case 0x1306:
			sb.append("+x生命");
			break;
		case 0x1307:
			sb.append("+x%生命上限");
			break;
		case 0x1308:
			sb.append("+x法力");
			break;
		case 0x1309:
			sb.append("+x%法力上限");
			break;
		case 0x801:
			sb.append("无形的(无法修复)");
			break;
		case 0x802:
			sb.append("无法破坏");
			break;
		// Shows the third value before the first, with no division of t in this branch.
		case 0x803:
			sb.append("镶嵌孔数(z/x)");
			break;
		}
		// With two or more values and a first value not below the second, the range collapses to
		// one number. For example, {5, 5} on "+x-y火焰伤害" loses its first '-' and first 'y' and
		// reads "+5火焰伤害"; with {3, 7} it reads "+3-7火焰伤害".
		if (vals.length > 1) {
			if (f >= s) {
				remove(sb, '-');
				remove(sb, 'y');
			}
		}

		// The replacements run after the range removal, so a negative value's inserted minus sign
		// is never stripped. Each letter is replaced once, and inserted digits cannot create new
		// letters.
		replace(sb, 'x', f);
		replace(sb, 'y', s);
		replace(sb, 'z', t);

		return sb.toString();
	}

	/**
	 * Replaces only the first occurrence of ch with the decimal form of value and then stops. size
	 * is read before the edit, but the loop ends right after it, so the changed length is never
	 * indexed.
	 */
	private static void replace(StringBuffer sb, char ch, int value) {
		int size = sb.length();
		for (int i = 0; i < size; i++) {

			if (sb.charAt(i) == ch) {
				sb.deleteCharAt(i);
				sb.insert(i, value);
				break;
			}

		}
	}

	/**
	 * Deletes only the first occurrence of ch; the rest of the text is left as it is.
	 */
	private static void remove(StringBuffer sb, char ch) {
		int size = sb.length();
		for (int i = 0; i < size; i++) {

			if (sb.charAt(i) == ch) {
				sb.deleteCharAt(i);
				break;
			}

		}
	}

}
