/*
 * Drives the role jobs on one booted session. JUnit runs the tests in name order: list, create,
 * delete, enter, first entry with the guide. Each test starts where the previous one stopped and
 * relies on the roles the earlier tests created or deleted. Assertions compare the client's role
 * data (ConnPool's welcome handler) with the GameServer world's role store. They also check the
 * requests the server recorded. GameServer.clearRequests runs before a step whose request must be
 * the next one recorded, so a later `last` lookup finds that step's own request.
 */
package activity.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import adapter.SkillsList;
import data.map.MapLayout;
import data.welcome.DataRolesList;
import game.GameController;
import game.RoleContainer;
import game.UserController;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.List;
import net.ConnPool;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;
import server.Roles;

/**
 * The role jobs through the real start, one session in order: the role list,
 * create a role, first with a taken name, delete a role after its grace, enter the game,
 * and a new role's first entry with the new-player guide.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RolesJobsTest {
	/**
	 * Booted in a_roleListShowsTheAccountsRoles and shut down at the end of
	 * e_newRolesFirstEntryShowsTheGuide; the tests in between reuse it.
	 */
	private static PhoneSession phone;

	/**
	 * The server-side roles, which change as the tests create and delete roles.
	 */
	private static Roles roles() {
		return GameServer.world().roles;
	}

	/**
	 * What the client received for its role list. Its arrays are read only up to rolesCount.
	 */
	private static DataRolesList shown() {
		return ConnPool.getWelcomeHandler().rolesData;
	}

	private static byte flag() {
		return (Byte) AccountSteps.field(Activity.class, "flag", WorldSteps.rolesList());
	}

	/**
	 * The screen state to return to after a tip. After a refused create this is 8, the create
	 * screen.
	 */
	private static byte lastFlag() {
		return (Byte) AccountSteps.field(Activity.class, "lastFlag", WorldSteps.rolesList());
	}

	/** The names of the roles the client lists. */
	private static String[] shownNames() {
		// Copies only the first rolesCount names, so slots past the count stay out of the
		// comparison.
		String[] out = new String[shown().rolesCount];
		System.arraycopy(shown().rolesNickName, 0, out, 0, out.length);
		return out;
	}

	private static String[] names(List<Roles.Role> list) {
		return list.stream().map(r -> r.name).toArray(String[]::new);
	}

	@Test
	public void a_roleListShowsTheAccountsRoles() {
		phone = AccountSteps.boot();
		AccountSteps.toRoleList(phone, WorldSteps.ACCOUNT, WorldSteps.PASSWORD);
		WorldSteps.awaitRoles(phone);
		Request login = GameServer.last(0x0010);
		// The login request's verify string must equal the one the world stored under the same
		// loginID.
		assertEquals(GameServer.world().logins.get(login.integer("loginID")).verify, login.string("verify"));
		List<Roles.Role> mine = roles().of(WorldSteps.ACCOUNT);
		assertArrayEquals(names(mine), shownNames());
		// The client's rows must follow the server's order. Each index is checked for id, level,
		// profession and the map name, which is column 2 of the map's row.
		for (int i = 0; i < mine.size(); i++) {
			assertEquals(mine.get(i).id, shown().rolesID[i]);
			assertEquals(mine.get(i).level, shown().rolesLevel[i]);
			assertEquals(mine.get(i).prof, shown().rolesProfession[i]);
			assertEquals(GameServer.world().rows("maps", Integer.toString(mine.get(i).map)).get(0)[2], shown().rolesMapName[i]);
		}
		// The two seeded roles must each have a loaded animation.
		Object[] heroes = (Object[]) AccountSteps.field(RolesList.class, "spriteAnimis", WorldSteps.rolesList());
		assertNotNull("role 0 drawn from its animation", heroes[0]);
		assertNotNull("role 1 drawn from its animation", heroes[1]);
		assertEquals(10, ConnPool.getWelcomeHandler().loginJobDesc.length);
	}

	/** On the create screen: types the name into the name form and presses "create". */
	private static void createNamed(String name) {
		// Moves the selection to row 4, the name row, with at most six presses. Starting at row 0,
		// this takes four presses of "down".
		for (int i = 0; i < 6 && raceSelect() != 4; i++) {
			phone.key(raceSelect() < 4 ? "down" : "up");
		}
		phone.key("fire");
		AccountSteps.await(phone, () -> phone.describe().startsWith("form"), "the name form");
		phone.text(1, name);
		phone.command("确定");
		AccountSteps.await(phone, () -> flag() == 8, "the create screen");
		// Clearing here makes the 0x0016 lookup below find only the create request sent by this
		// step.
		GameServer.clearRequests();
		// Moves from row 4, the name, to row 5, "create".
		phone.key("down");
		phone.key("fire");
		// The result shows as tip state 103, both for a refusal and for a success.
		AccountSteps.await(phone, () -> GameServer.last(0x0016) != null && flag() == 103, "the create result");
	}

	/** The create screen's selected row (0 race ... 4 name, 5 create). */
	private static byte raceSelect() {
		return (Byte) AccountSteps.field(RolesList.class, "raceSelect", WorldSteps.rolesList());
	}

	@Test
	public void b_createRefusesATakenNameThenCreates() {
		WorldSteps.selectSlot(phone, 2);
		phone.key("fire");
		AccountSteps.await(phone, () -> flag() == 8, "the create screen");

		// This name already belongs to a seeded role, so the server refuses it. Neither list
		// changes, and the tip leads back to the create screen.
		createNamed(WorldSteps.ROLE);
		assertEquals(WorldSteps.ROLE, GameServer.last(0x0016).string("name"));
		assertEquals("refused: back to the create screen", 8, lastFlag());
		assertEquals(2, roles().of(WorldSteps.ACCOUNT).size());
		assertEquals(2, shown().rolesCount);
		phone.key("fire");

		createNamed("新星");
		Request create = GameServer.last(0x0016);
		// The create request is saved before this wait, while it is still the last 0x0016 request
		// recorded.
		AccountSteps.await(phone, () -> shown().rolesCount == 3, "the new role list");
		Roles.Role made = roles().byName("新星");
		assertNotNull(made);
		assertEquals(WorldSteps.ACCOUNT, made.account);
		assertEquals(create.integer("race"), made.race);
		assertEquals(create.integer("prof"), made.prof);
		assertEquals(1, made.level);
		// The new role has not seen the guide yet; e_newRolesFirstEntryShowsTheGuide relies on
		// this.
		assertFalse(made.guided);
		assertArrayEquals(new String[] { "剑心", "月影", "新星" }, shownNames());
		assertEquals(made.id, shown().rolesID[2]);
		assertEquals("the new role selected", 2, WorldSteps.selected());
		phone.key("fire");
	}

	@Test
	public void c_deleteWaitsItsGraceThenDeletes() {
		// The id is taken before the delete, because afterwards the role is gone from the store.
		int id = roles().byName("月影").id;
		WorldSteps.selectRole(phone, "月影");
		phone.key("pound");
		AccountSteps.await(phone, () -> flag() == 10, "the delete query");
		// Cleared so that the 0x0024 wait below sees only the delete request, once the grace
		// period has run out.
		GameServer.clearRequests();
		phone.key("fire");
		long confirmed = System.currentTimeMillis();
		AccountSteps.await(phone, () -> flag() == 13, "the grace countdown");
		// Allows 25 s for a 20 s grace. The check after it accepts 19 s, to absorb timing slack
		// between the confirm press and the timestamp.
		assertTrue(phone.waitUntil(() -> GameServer.last(0x0024) != null, 25000));
		assertTrue("sent after the 20 s grace", System.currentTimeMillis() - confirmed >= 19000);
		assertEquals(id, GameServer.last(0x0024).integer("roleID"));
		AccountSteps.await(phone, () -> shown().rolesCount == 2, "the updated list");
		assertNull(roles().get(id));
		assertArrayEquals(new String[] { "剑心", "新星" }, shownNames());
		assertArrayEquals(names(roles().of(WorldSteps.ACCOUNT)), shownNames());
		// The "deleted" tip returns to hero select, which is what lastFlag holds.
		AccountSteps.await(phone, () -> flag() == 103, "the deleted tip");
		assertEquals(RolesList.FLAG_HERO_SELECT, lastFlag());
		phone.key("fire");
		AccountSteps.await(phone, () -> flag() == RolesList.FLAG_HERO_SELECT, "the list after the tip");
	}

	@Test
	public void d_enterTheGamePutsTheHeroOnTheMap() {
		WorldSteps.selectRole(phone, WorldSteps.ROLE);
		WorldSteps.enterSelected(phone);
		Roles.Role role = roles().byName(WorldSteps.ROLE);
		RoleHero hero = RoleContainer.getIns().getHero();
		assertEquals(role.id, hero.getId());
		assertEquals(role.x, hero.getX());
		assertEquals(role.y, hero.getY());
		assertEquals(role.map, ConnPool.getMapHandler().changeMapID);
		String map = Integer.toString(role.map);
		// Column 1 of the map's row is compared with the description name here, whereas a_ used
		// column 2 for the list's map name.
		assertEquals(GameServer.world().rows("maps", map).get(0)[1], MapLayout.getInstance().getMapDescName());
		// The client's exits, NPCs and monsters must match, in number, the world's rows for this
		// map.
		assertEquals(GameServer.world().rows("exits", map).size(), MapLayout.getInstance().getElements().getExitMapsNum());
		assertEquals(GameServer.world().rows("npcs", map).size(), MapLayout.getInstance().getElements().getNpcNum());
		List<String[]> spawns = GameServer.world().rows("spawns", map);
		assertEquals(spawns.size(), MapLayout.getInstance().getElements().getMonsterNum());
		for (String[] s : spawns) {
			// Column 3 of a spawn row holds the monster id, and the client must have a value
			// loaded for each one.
			assertNotNull("monster " + s[3] + " loaded (0x7307)", RoleContainer.getIns().getMonsterValue(Integer.parseInt(s[3])));
		}
		assertEquals(10, SkillsList.getInstance().getSkills(0).length);
		assertEquals(role.level, hero.getAbility().level);
		assertEquals(GameController.FLAG_WORLD, GameController.getInstance().getCurrentFlag());
		// This role saw the guide already, so entering goes straight to the world, and the map
		// request 0x5826 carries its id.
		assertFalse("no guide for a role that saw it", UserController.getInstance().isGuide());
		assertEquals(role.id, GameServer.last(0x5826).integer("role"));
	}

	@Test
	public void e_newRolesFirstEntryShowsTheGuide() {
		WorldSteps.exitToRoleList(phone);
		// Cleared after leaving the world so that a 0x5826 request from the earlier entry cannot
		// satisfy the null check below.
		GameServer.clearRequests();
		WorldSteps.selectRole(phone, "新星");
		phone.key("fire");
		AccountSteps.await(phone, () -> UserController.getInstance().isGuide(), "the new-player guide");
		Roles.Role role = roles().byName("新星");
		PlayerGuide guide = PlayerGuide.instance;
		assertTrue(((String) AccountSteps.field(PlayerGuide.class, "gameDesc", guide)).contains("新星"));
		assertEquals(role.race, ((Byte) AccountSteps.field(PlayerGuide.class, "playRace", guide)).byteValue());
		// While the guide shows, no map request has been sent.
		assertNull("the map waits until the guide is left", GameServer.last(0x5826));

		phone.key("soft2"); // skip the pages: 0x0232, then the stand-in sends the map
		assertTrue(phone.waitUntil(() -> GameServer.last(0x0232) != null, 15000));
		// The server marks the role as guided once it receives 0x0232.
		assertTrue(role.guided);
		// the world loads under the guide, which then goes on with its help pages
		assertTrue(phone.waitUntil(() -> role.inWorld && UserController.getInstance().isGuide()
				&& (Byte) AccountSteps.field(Activity.class, "flag", guide) == 6, WorldSteps.LOAD_TIMEOUT));
		phone.key("soft2");
		// Three fire presses pass the guide's remaining help pages; after that the world shows and
		// the guide is off.
		phone.key("fire", 3); // the profession, attributes and closing tips
		WorldSteps.awaitWorld(phone);
		assertFalse(UserController.getInstance().isGuide());
		RoleHero hero = RoleContainer.getIns().getHero();
		assertEquals(role.id, hero.getId());
		assertEquals(role.x, hero.getX());
		assertEquals(role.y, hero.getY());
		// Ends the session shared by this class's tests.
		phone.shutdown();
	}
}
