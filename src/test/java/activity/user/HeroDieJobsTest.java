package activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import data.item.BagItems;
import game.RoleContainer;
import game.UserController;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Roles;

/**
 * Dying and reviving through the real start: the account warrior's
 * roles (world.txt [roles]) stand next to a wolf that attacks on sight ([spawns] of maps 8 and
 * 9). 狼骑 dies in 狼谷 and revives in place with its soul stone; 狼兵, without one, revives at the
 * revive point in 新手村 ([revive points]); 战魂 dies in the war map 古战场, waits at its revive
 * point for the time the stand-in pushed (0x0243) and revives when it is up.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroDieJobsTest {
	/**
	 * Shared by both tests. The name order runs a_ before b_, and b_ goes on in the session a_
	 * opened without making its own.
	 */
	private static PhoneSession phone;

	private static final long DEATH_TIMEOUT = 60000;

	private static RoleHero hero() {
		return RoleContainer.getIns().getHero();
	}

	/**
	 * Fails with what the phone shows, so a stuck wait points at the screen it stopped on.
	 */
	private static void await(BooleanSupplier condition, long ms, String what) {
		if (!phone.waitUntil(condition, ms)) {
			throw new AssertionError("waited in vain for " + what + "; on screen: " + phone.describe());
		}
	}

	private static Activity current() {
		return UserController.getInstance().getCurrent();
	}

	/**
	 * The field is a Byte read by reflection; it is unboxed here and widened to int.
	 */
	private static int flag(Activity a) {
		return (Byte) AccountSteps.field(Activity.class, "flag", a);
	}

	/**
	 * The death box of HeroDie, taking keys. A new HeroDie is current before its init runs, and
	 * its flag's default 0 is FLAG_HERO_DIE, so the box counts only once the death this role
	 * reported (0x7310, sent by init) has its reply.
	 */
	private static HeroDie deathBox(int deathsBefore) {
		// All four must hold together. A HeroDie is current before its init has sent 0x7310, and
		// its flag already equals FLAG_HERO_DIE then.
		await(() -> current() instanceof HeroDie && GameServer.requests(0x7310).size() > deathsBefore
				&& ConnPool.getBattleHandler().heroDieEnable && flag(current()) == HeroDie.FLAG_HERO_DIE,
				DEATH_TIMEOUT, "the death box");
		return (HeroDie) current();
	}

	@Test
	public void a_dieAndReviveInPlaceThenAtTheRevivePoint() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone, "warrior", "123456", "狼骑");
		Roles.Role role = WorldSteps.role();
		assertEquals(8, role.map);
		deathBox(0);
		// Only one death has been reported in this session so far.
		assertEquals(1, GameServer.requests(0x7310).size());
		phone.shot("dead");
		// left soft: in place, with the soul stone (the wolf has gone home and leaves it alone)
		phone.key("soft1");
		await(() -> GameServer.last(0x7312) != null && !hero().isDead() && !(current() instanceof HeroDie),
				DEATH_TIMEOUT, "revived in place");
		assertEquals(0, GameServer.last(0x7312).option);
		// Reviving in place uses up the soul stone, so no "sss" is left in the bag.
		assertTrue(BagItems.getInstance().getByCode("sss") == null);
		assertEquals(8, role.map);
		assertEquals(hero().getData().getHpMax(), hero().getCurHp());

		// another role without a stone: the revive point, 新手村 ([revive points]), and a loss
		WorldSteps.exitToRoleList(phone);
		WorldSteps.selectRole(phone, "狼兵");
		WorldSteps.enterSelected(phone);
		Roles.Role other = WorldSteps.role();
		// Taken before the death so the loss can be checked against it.
		int exp = other.exp;
		// The first role's death is still counted, so this one waits for a second 0x7310.
		deathBox(1);
		phone.key("soft2");
		// A map change reloads the world, hence the longer load timeout.
		await(() -> other.map == 1 && WorldSteps.inWorld() && ConnPool.getMapHandler().changeMapID == 1
				&& !hero().isDead(), WorldSteps.LOAD_TIMEOUT, "revived in 新手村");
		assertEquals(1, GameServer.last(0x7312).option);
		// Looked up by the map the role died on (8). Columns 2 and 3 are the x and y the hero must
		// stand on.
		String[] point = GameServer.world().rows("revive points", "8").get(0);
		assertEquals(Integer.parseInt(point[2]), hero().getX());
		assertEquals(Integer.parseInt(point[3]), hero().getY());
		// A tenth is lost, rounded down by integer division: 1234 exp leaves 1234 - 123 = 1111.
		assertEquals(exp - exp / 10, other.exp);
		assertEquals(3000 - 30, hero().getJinbi());
		phone.shot("revived");
	}

	@Test
	public void b_waitToReviveInAWarMap() {
		WorldSteps.exitToRoleList(phone);
		WorldSteps.selectRole(phone, "战魂");
		WorldSteps.enterSelected(phone);
		Roles.Role role = WorldSteps.role();
		assertEquals(9, role.map);
		// Counted here so the check below needs exactly one new death, whatever came before.
		int deaths = GameServer.requests(0x7310).size();
		// killed: the stand-in pushes the time (0x0243) and moves the dead to the revive point
		await(() -> current() instanceof HeroDieInWar, DEATH_TIMEOUT, "the wait to revive");
		assertEquals(deaths + 1, GameServer.requests(0x7310).size());
		assertTrue(hero().isDie());
		String[] point = GameServer.world().rows("revive points", "9").get(0);
		assertEquals(Integer.parseInt(point[2]), hero().getX());
		assertEquals(Integer.parseInt(point[3]), hero().getY());
		assertTrue(UserController.getInstance().isNotetime());
		phone.shot("war_waiting");
		// when the time is up the client asks (0x0242) and the stand-in revives it (0x0243 with 0)
		await(() -> !(current() instanceof HeroDieInWar) && !hero().isDie(), DEATH_TIMEOUT, "revived");
		// Only this test asks for 0x0242, so the whole session holds just this one request.
		assertEquals(1, GameServer.requests(0x0242).size());
		assertEquals(0, ConnPool.getRoleHandler().rebornTime);
		assertEquals(hero().getData().getHpMax(), hero().getCurHp());
		assertFalse(hero().isAutoFight());
		phone.shot("war_revived");
	}
}
