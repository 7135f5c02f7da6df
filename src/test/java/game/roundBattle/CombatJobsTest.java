package game.roundBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import game.GameController;
import game.RoleContainer;
import game.WorldSteps;
import game.role.MonsterRole;
import game.role.RoleHero;
import data.map.MapLayout;
import java.io.File;
import java.lang.reflect.Field;
import net.ConnPool;
import net.lorrarix.BattleHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;

/**
 * The combat jobs (issue 14) through the real start, one session in order.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobsTest {
	private static PhoneSession phone;

	static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Walks the hero with held direction keys until its feet are within 12 pixels of (x, y). */
	static void walkTo(int x, int y) {
		walkTo(x, y, 12);
	}

	/** Walks the hero with held direction keys until its feet are within near pixels of (x, y). */
	static void walkTo(int x, int y, int near) {
		RoleHero h = WorldSteps.hero();
		for (int i = 0; i < 12 && GameController.getInstance().getCurrentFlag() == GameController.FLAG_WORLD; i++) {
			int dx = x - h.getX(), dy = y - h.getY();
			if (Math.abs(dx) <= near && Math.abs(dy) <= near) {
				return;
			}
			if (Math.abs(dx) > near) {
				phone.hold(dx > 0 ? "right" : "left", Math.min(2000, Math.abs(dx) * 16));
			} else {
				phone.hold(dy > 0 ? "down" : "up", Math.min(2000, Math.abs(dy) * 22));
			}
		}
	}

	/** The living monster of that kind nearest the hero. */
	static MonsterRole nearest(int monsterId) {
		RoleHero h = WorldSteps.hero();
		MonsterRole best = null;
		int n = data.map.MapLayout.getInstance().getElements().getMonsterNum();
		for (int i = RoleContainer.MONSTER_START_INDEX; i <= n; i++) {
			Object r = RoleContainer.getIns().getByIndex(i);
			if (r instanceof MonsterRole) {
				MonsterRole m = (MonsterRole) r;
				if (m.getBase() != null && m.getMonsterID() == monsterId && m.isExist() && !m.isDead()
						&& (best == null || dist(h, m) < dist(h, best))) {
					best = m;
				}
			}
		}
		return best;
	}

	static int dist(RoleHero h, MonsterRole m) {
		return Math.abs(h.getX() - m.getX()) + Math.abs(h.getY() - m.getY());
	}

	/** Strikes the monster with fire, walking up to it, until the condition holds. */
	static void fight(MonsterRole m, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			walkTo(m.getX() - 14, m.getY(), 5);
			phone.key("fire");
		}
	}

	/** A [spawns] row of map 1 at cell (x, y) (the stand-in's record: index 5 is 1 while it lies dead). */
	static String[] spawnRow(int x, int y) {
		for (String[] r : GameServer.world().rows("spawns", "1")) {
			if (r[1].equals(Integer.toString(x)) && r[2].equals(Integer.toString(y))) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Job 56: the hero walks to the hare of cell (26,16), strikes with fire, the skill of bar slot 1
	 * and the skill bar's first slot until it falls; the kill is reported (0x7300) and paid
	 * (0x7301: experience and copper, a drop on the ground); the hare stands again (0x5807); the
	 * attack report 0x7398 has come.
	 */
	@Test
	public void a56RealTimeFight() {
		phone = new PhoneSession();
		phone.setOut(new File("/tmp/issue14-target/phone"));
		WorldSteps.enterWorld(phone);
		MonsterRole hare = RoleContainer.getIns().getMonsterRoleAt((byte) 26, (byte) 16);
		RoleHero hero = WorldSteps.hero();
		fight(hare, () -> !GameServer.requests(0x7300).isEmpty());
		assertTrue("the kill was reported", phone.waitUntil(() -> ConnPool.getBattleHandler().killMonsterEnable, 5000));
		Request kill = GameServer.last(0x7300);
		assertEquals(0, kill.option);
		assertEquals((byte) 26, kill.get("spawnX"));
		assertEquals((byte) 16, kill.get("spawnY"));
		// what the kill paid: level 1 x [fight] exp 12, the drop lying where it fell
		BattleHandler bh = ConnPool.getBattleHandler();
		assertEquals(0, bh.killMonsterOption);
		assertEquals(12, bh.killMonsterExp);
		assertEquals(30, kill.integer("money"));
		assertNotNull(MapLayout.getInstance().getElements().getMonsterDrop(bh.killMonsterX, bh.killMonsterY));
		assertEquals("1", spawnRow(26, 16)[5]);
		phone.shot("a56-kill");
		// the respawn: the same hare stands again at its spawn cell
		assertTrue("the hare stands again", phone.waitUntil(() -> hare.isExist() && !hare.isDead(), 15000));
		assertEquals("0", spawnRow(26, 16)[5]);
		// blows keep counting: the client reports them (0x7398) every ten
		fight(hare, () -> !GameServer.requests(0x7398).isEmpty());
		assertTrue("the attack report came", phone.waitUntil(() -> !GameServer.requests(0x7398).isEmpty(), 5000));
		// the skill bar: a touch on its first slot casts the skill put there (keys 1-6 do the same)
		int mana = hero.getCurMp();
		walkTo(hare.getX() - 14, hare.getY(), 5);
		phone.touchDown(60, 215);
		phone.waitMs(400);
		phone.touchUp(60, 215);
		assertTrue("the skill bar cast the skill", phone.waitUntil(() -> hero.getCurMp() < mana, 3000));
	}

	@Test
	public void b57BossBattle() {
		walkTo(24 * 16 - 30, 6 * 16);
		boolean in = phone.waitUntil(() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE, 15000);
		System.out.println("battle " + in);
		phone.waitUntil(() -> (Byte) field(Battle.class, "battleFlag", Battle.getIns()) == Battle.FLAG_ROUND, 20000);
		phone.waitUntil(() -> Round.getIns().flag == Round.FLAG_USER_MENU, 20000);
		phone.key("1");
		phone.waitMs(8000);
		Battle b = Battle.getIns();
		System.out.println("flag " + field(Battle.class, "battleFlag", b));
		for (BattleRole r : b.roles) {
			System.out.println("role " + r.combatIndex + " type " + r.combatType + " animi " + r.animi + " act "
					+ r.roleAct + " state " + field(BattleRole.class, "actionState", r) + " hp " + r.curHp
					+ " di " + (r.diImage == null ? null : r.diImage.isDownloaded()) + " da "
					+ (r.daAnimi == null ? null : r.daAnimi.isDownloaded()));
		}
		phone.shot("debug");
		phone.shutdown();
	}
}
