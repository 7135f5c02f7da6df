package game.roundBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.roundBattle.BattleRoleInfo;
import data.roundBattle.DamageInfo;
import data.roundBattle.RoundData;
import net.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import phone.BridgeRunner;

/**
 * The rules the turn-based rounds rest on, as the client computes them: what a damage entry does
 * to a fighter's life, mana and their bars (DamageInfo), how the round data's cool-downs limit the
 * hero's skills and items (RoundData), and how buffs come and go by the turn (a buff given by an
 * action stays until the round data names it cleared).
 */
@RunWith(BridgeRunner.class)
public class BattleRulesTest {

	private static BattleRole fighter(byte type, int hp, int mp) {
		BattleRole r = new BattleRole();
		r.setCombatType(type);
		r.initHP(hp);
		r.initMp(mp);
		return r;
	}

	/**
	 * The entry is written as a type byte, a zero byte and an int value. The written bytes become
	 * the body that DamageInfo.read parses.
	 */
	private static DamageInfo damage(int type, int value) {
		Packet p = new Packet();
		p.enter((byte) type);
		p.enter((byte) 0);
		p.enter(value);
		p.setBody(p.getTrimBody());
		DamageInfo d = new DamageInfo();
		d.read(p);
		return d;
	}

	@Test
	public void lifeTakenAndGivenBackShowsOnItsBar() {
		BattleRole boss = fighter(BattleRole.TYPE_MONSTER, 200, 50);
		damage(DamageInfo.TYPE_HP, 50).doing(boss);
		assertEquals(150, boss.curHp);
		// The bar is 18 pixels wide at full life: 150 * 18 / 200 = 13, with integer division.
		assertEquals(150 * 18 / 200, boss.hpWidth);
		// healing (a negative value) stops at the most life
		damage(DamageInfo.TYPE_HP, -80).doing(boss);
		assertEquals(200, boss.curHp);
		// a blow beyond the life left goes below zero: the death comes with the action's dead mark
		damage(DamageInfo.TYPE_HP, 230).doing(boss);
		// Life is not clamped at zero: 200 - 230 = -30.
		assertEquals(-30, boss.curHp);
	}

	@Test
	public void manaStaysWithinItsBoundsAndOnlyPlayersShowItsBar() {
		BattleRole hero = fighter(BattleRole.TYPE_USER, 100, 40);
		damage(DamageInfo.TYPE_MP, 55).doing(hero);
		// Mana is clamped at zero: 40 - 55 would be -15.
		assertEquals(0, hero.curMp);
		assertEquals(0, hero.mpWidth);
		damage(DamageInfo.TYPE_MP, -25).doing(hero);
		assertEquals(25, hero.curMp);
		// 25 * 18 / 40 = 11.
		assertEquals(25 * 18 / 40, hero.mpWidth);
		BattleRole monster = fighter(BattleRole.TYPE_MONSTER, 100, 40);
		// A width of -1 means no bar. Mana still changes (40 - 10 = 30), but the width is left
		// alone.
		monster.mpWidth = -1;
		damage(DamageInfo.TYPE_MP, 10).doing(monster);
		assertEquals(30, monster.curMp);
		assertEquals(-1, monster.mpWidth);
	}

	@Test
	public void aChangedMostLifeMovesTheLifeWithItButLeavesAtLeastOne() {
		BattleRole hero = fighter(BattleRole.TYPE_USER, 100, 40);
		damage(DamageInfo.TYPE_HP, 60).doing(hero);
		// At this point life is 40 of 100. Raising the most life by 20 gives 120, and life moves
		// with it to 60.
		damage(DamageInfo.TYPE_HP_MAX, 20).doing(hero);
		assertEquals(120, hero.maxHp);
		assertEquals(60, hero.curHp);
		// The most life becomes 120 - 90 = 30, and life would become 60 - 90 = -30, which is
		// raised to 1.
		damage(DamageInfo.TYPE_HP_MAX, -90).doing(hero);
		assertEquals(30, hero.maxHp);
		assertEquals(1, hero.curHp);
	}

	/** A round's data as the server sends it: no life lines, the hero's cool-downs, cleared buffs. */
	private static RoundData roundData(short round, byte clearedPos, short clearedBuff) {
		Packet p = new Packet();
		p.enter(round);
		p.enter((byte) 0); // persons
		p.enter((byte) 0); // damage over time
		p.enter((byte) 0); // leaves
		// The count of fighters with cleared buffs. Each one is written as position, buff count,
		// buff ids and a trailing byte.
		p.enter((byte) (clearedBuff > 0 ? 1 : 0));
		if (clearedBuff > 0) {
			p.enter(clearedPos);
			p.enter((short) 1);
			p.enter(clearedBuff);
			p.enter((byte) 0);
		}
		p.enter((byte) 1); // the hero: skill 1 two rounds, item stype 11 one round, nothing forbidden
		p.enter((short) 1);
		p.enter((short) 1);
		p.enter((byte) 2);
		p.enter((byte) 1);
		p.enter((short) 11);
		p.enter((byte) 1);
		p.enter((byte) 0);
		p.enter((byte) 0); // no partner
		p.setBody(p.getTrimBody());
		return RoundData.read(p);
	}

	@Test
	public void coolDownsCountInRounds() {
		RoundData d = roundData((short) 3, (byte) 0, (short) 0);
		assertEquals(3, d.roundCount);
		// a skill cooling two more rounds; a ready one gives 0
		assertEquals(2, d.checkSkill((byte) 0, (short) 1));
		assertEquals(0, d.checkSkill((byte) 0, (short) 2));
		// an item kind cooling one more round; -1 means it may be used
		assertEquals(1, d.getItemCoolingRound((byte) 0, 11));
		assertEquals(-1, d.getItemCoolingRound((byte) 0, 12));
		// With no partner block, conInfo reports no cooling skills.
		BattleRoleInfo none = d.conInfo;
		assertEquals(0, none.getSkillCoolingCount());
	}

	@Test
	public void aBuffStaysUntilTheRoundDataClearsIt() {
		BattleRole hero = fighter(BattleRole.TYPE_USER, 100, 40);
		// a buff record (S-BUFF: state, id 2, two turns) held twice by the hero
		Packet p = new Packet();
		// The record is a state byte, a short id and a short number of turns.
		p.enter((byte) 1);
		p.enter((short) 2);
		p.enter((short) 2);
		p.setBody(p.getTrimBody());
		RoundBuff buff = new RoundBuff();
		buff.read(p);
		assertEquals(2, buff.getBuffID());
		assertEquals(2, buff.getBuffTime());
		hero.buffList.addElement(buff);
		// The same object is added twice. delBuff removes a single entry, and the identity check
		// below shows which one is left.
		hero.buffList.addElement(buff);
		// the round data of the turn it ran out names it: the client removes one such buff
		RoundData d = roundData((short) 4, (byte) 0, (short) 2);
		assertEquals(1, d.cleanPersonCount);
		assertEquals(0, d.cleanPersonPosition[0]);
		for (int i = 0; i < d.cleanStateNum[0]; i++) {
			hero.delBuff(d.cleanBuffID[0][i]);
		}
		assertEquals(1, hero.buffList.size());
		assertTrue(hero.buffList.elementAt(0) == buff);
	}
}
