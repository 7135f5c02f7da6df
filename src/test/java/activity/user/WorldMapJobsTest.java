/*
 * Drives the game client through its menus with key presses in one shared phone session, where the
 * tests run in name order and each starts where the one before left the hero. Each step presses
 * keys, then polls until the client's screen flag, handler fields or the requests the server
 * recorded show the expected state. It then checks that state against the server's world tables
 * and the MapJobs records. The helpers find an open screen by walking the current activity's child
 * chain and read private flags by reflection through AccountSteps.field. Only the first test
 * creates the session, so the later ones need it to have run.
 */
package activity.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import activity.user.interaction.MirrorPlayer;
import activity.user.interaction.MyTeam;
import data.item.BagItems;
import data.team.TeamPlayers;
import game.GameController;
import game.UserController;
import game.WorldSteps;
import game.role.MirrorRole;
import game.role.RoleHero;
import game.roundBattle.Battle;
import game.roundBattle.Round;
import game.roundBattle.RoundFinal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import module.EquipProp;
import net.ConnPool;
import net.lorrarix.MapHandler;
import net.lorrarix.RoundHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.MapJobs;
import server.Request;
import server.Roles;

/**
 * The world jobs of the menus, through the real start, one session in order: the world
 * map's detail and a teleport, the dungeons, the route to a quest's place, the
 * players nearby, a touched player, and the team's share of a boss's loot.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapJobsTest {
	/**
	 * Set in a_theWorldMapShowsADetailAndTeleports and reused by every later test, so running a
	 * later test on its own finds it null.
	 */
	private static PhoneSession phone;

	private static MapHandler map() {
		return ConnPool.getMapHandler();
	}

	private static Roles.Role role() {
		return WorldSteps.role();
	}

	/** The open in-game screen of that class (the current one or one of its children), or null. */
	private static <T extends Activity> T shown(Class<T> c) {
		// Starts at the current activity and follows each one's private child field until one is
		// an instance of c; if the chain runs out, c.cast(null) gives null, which callers test
		// for.
		Activity a = UserController.getInstance().getCurrent();
		while (a != null && !c.isInstance(a)) {
			a = (Activity) AccountSteps.field(Activity.class, "child", a);
		}
		return c.cast(a);
	}

	private static byte flag(Activity a) {
		return (Byte) AccountSteps.field(Activity.class, "flag", a);
	}

	/**
	 * Gives every wait the shared session; the label names what was awaited in the failure.
	 */
	private static void await(BooleanSupplier condition, String what) {
		AccountSteps.await(phone, condition, what);
	}

	/** Opens the action (soft1) or social (soft2) menu and waits until its bar takes keys. */
	private static void menu(String soft) {
		phone.key(soft);
		// Both the MainMenu must be shown and its MenuBox must report its animation over, so the
		// digit keys the caller sends next reach a settled bar.
		await(() -> shown(MainMenu.class) != null && ((control.menu.MenuBox) AccountSteps.field(MainMenu.class, "menus",
				shown(MainMenu.class))).isAnimiOver(), "the menu");
	}

	/** Back in the world: right soft until no in-game screen is left. */
	private static void backToWorld() {
		// Presses right soft at most six times and stops early once the world flag is back; the
		// await after it then fails with a message instead of looping if six presses did not close
		// every screen.
		for (int i = 0; i < 6 && GameController.getInstance().getCurrentFlag() != GameController.FLAG_WORLD; i++) {
			phone.key("soft2");
		}
		await(() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_WORLD, "the world");
	}

	private static void awaitMap(int id) {
		// All three must agree: the handler's map change, the server's role record and the client
		// being in the world.
		await(() -> map().changeMapID == id && role().map == id && WorldSteps.inWorld(), "map " + id);
	}

	@Test
	public void a_theWorldMapShowsADetailAndTeleports() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		int id = role().id;
		// Scrolls held before the trip, so the check at the end shows that exactly one was spent.
		int scrolls = MapJobs.held(id, "csjz");
		menu("soft1");
		phone.key("5"); // the action menu's "map"
		await(() -> shown(BigMap.class) != null && flag(shown(BigMap.class)) == 101, "the world map");
		BigMap big = shown(BigMap.class);
		// The page is the screen's live object, so selectedIndex follows the arrow keys and the
		// right key moves it from map 1 to map 2.
		dataX.MapDesc page = (dataX.MapDesc) AccountSteps.field(BigMap.class, "mapDesc", big);
		assertEquals("it opens on the hero's map", 1, page.areas[page.selectedIndex].mapID);
		phone.key("right");
		assertEquals(2, page.areas[page.selectedIndex].mapID);
		// its detail (0x5820 → 0x5821)
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		await(() -> flag(big) == 103, "the map's detail");
		assertEquals(2, GameServer.last(0x5820).integer("map"));
		// The detail text the client received must equal the server's world table entry for map 2.
		assertEquals(GameServer.world().value("map details", "2"), map().mapDetailDesc);
		phone.key("fire");
		// go there (0x5818 → 0x5819, then 0x5802 option 1); it takes a teleport scroll
		phone.key("fire");
		phone.key("fire");
		await(() -> flag(big) == 104, "the teleport's question");
		assertEquals("落日城", map().mapPropValue.toMapName);
		phone.key("fire");
		awaitMap(2);
		Request teleport = GameServer.last(0x5802);
		assertEquals(1, teleport.option);
		assertEquals(2, teleport.integer("map"));
		// In the teleport row for map 2, columns 1 and 2 hold the x and y where the hero must
		// arrive.
		String[] arrival = GameServer.world().rows("teleports", "2").get(0);
		assertEquals(Integer.parseInt(arrival[1]), WorldSteps.hero().getX());
		assertEquals(Integer.parseInt(arrival[2]), WorldSteps.hero().getY());
		assertEquals(scrolls - 1, MapJobs.held(id, "csjz"));
		// Both the server's record and the client's bag must show one scroll fewer.
		assertEquals(scrolls - 1, BagItems.getInstance().getByCode("csjz").getCount());
	}

	/** Action menu ▸ Role ▸ Dungeon ▸ Status: the dungeons' entries left, as the client lists them. */
	private static byte[] dungeonStatus() {
		phone.key("3");
		await(() -> shown(activity.user.sys.MyBlockFriend.class) != null
				&& flag(shown(activity.user.sys.MyBlockFriend.class)) == 101, "the dungeon list");
		// Copied before the list closes, so the caller gets the counts as they were on this visit.
		byte[] left = map().remains.clone();
		phone.key("soft2");
		await(() -> shown(activity.user.sys.MyBlockFriend.class) == null, "the dungeon menu");
		return left;
	}

	private static byte[] bytes(int[] values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The narrowing cast keeps the low eight bits, so small counts such as {3, 2} come out
			// as the same bytes the client holds.
			out[i] = (byte) values[i];
		}
		return out;
	}

	@Test
	public void b_dungeonsAreResetAndSetToHeroMode() {
		int id = role().id;
		menu("soft1");
		phone.key("2"); // role
		phone.key("6"); // dungeon
		// The client's list must match the server's entries left, entry for entry.
		assertArrayEquals(bytes(MapJobs.entriesLeft(id)), dungeonStatus());
		assertEquals("幽暗地窟", map().names[0]);
		int[] before = MapJobs.entriesLeft(id);
		// Needs the first dungeon below its full 3, so that the reset visibly changes it back to
		// {3, 2}.
		assertTrue("an entry used today", before[0] < 3);
		// reset (0x5822 → 0x5823): every entry back
		phone.key("1");
		phone.key("fire");
		await(() -> GameServer.last(0x5822) != null && map().flushOption == 0, "the reset");
		assertArrayEquals(new int[] { 3, 2 }, MapJobs.entriesLeft(id));
		assertArrayEquals(bytes(MapJobs.entriesLeft(id)), dungeonStatus());
		// hero mode (0x5824 option 1 → 0x5825)
		assertEquals(0, WorldSteps.hero().getAbility().FB);
		phone.key("2");
		phone.key("fire");
		await(() -> GameServer.last(0x5824) != null && map().changeFBOption == 0, "the mode");
		assertEquals(1, GameServer.last(0x5824).option);
		assertEquals(1, WorldSteps.hero().getAbility().FB);
		backToWorld();
	}

	@Test
	public void c_theQuestLogRoutesToTheQuestsPlace() {
		int id = role().id;
		int scrolls = MapJobs.held(id, "csjz");
		menu("soft1");
		phone.key("1"); // quests
		await(() -> shown(MyQuest.class) != null && flag(shown(MyQuest.class)) == 101, "the quest log");
		MyQuest log = shown(MyQuest.class);
		phone.key("fire");
		await(() -> flag(log) == 110, "the quest's detail");
		// The quest id comes from the detail request; in its quest places row, column 1 is the map
		// and columns 2 and 3 are the target x and y.
		int quest = GameServer.last(0x0702).integer("quest");
		String[] place = GameServer.world().rows("quest places", Integer.toString(quest)).get(0);
		phone.key("fire"); // the route menu
		phone.key("fire"); // route: the other map's way first (0x5818 option 1)
		await(() -> GameServer.last(0x5818) != null && GameServer.last(0x5818).option == 1 && map().mapPropValue != null,
				"the way to the quest's map");
		phone.key("fire");
		awaitMap(Integer.parseInt(place[1]));
		Request route = GameServer.last(0x5802);
		// A route trip is sent with option 2 and the quest id, and it spends one scroll like a
		// teleport does.
		assertEquals(2, route.option);
		assertEquals(quest, route.integer("quest"));
		assertEquals(scrolls - 1, MapJobs.held(id, "csjz"));
		// on the map the route (0x5831) walks the hero there; arriving ends it (0x5826 option 1)
		RoleHero h = WorldSteps.hero();
		// Waits until the route end is reported with option 1 and the hero has stopped routing on
		// its own.
		await(() -> GameServer.last(0x5826).option == 1 && !h.isAutoCheckRoad(), "the end of the route");
		assertEquals(Integer.parseInt(place[2]), map().e_x);
		assertEquals(Integer.parseInt(place[3]), map().e_y);
		// The hero counts as arrived within 16 on each axis of the end point, one step of the >> 4
		// conversion used below.
		assertTrue("at the place: " + h.getX() + "," + h.getY(), Math.abs(h.getX() - map().e_x) <= 16
				&& Math.abs(h.getY() - map().e_y) <= 16);
	}

	@Test
	public void d_theNearbyPlayersAreListedAndOneIsBefriended() {
		RoleHero h = WorldSteps.hero();
		// Tile coordinates: a pixel x of 330 gives tile 20.
		int tx = h.getX() >> 4, ty = h.getY() >> 4;
		menu("soft2");
		phone.key("3"); // query players
		await(() -> shown(MirrorPlayer.class) != null && flag(shown(MirrorPlayer.class)) == 101, "the nearby players");
		// the people about a screen around the hero, nearest first
		List<String[]> near = new ArrayList<>();
		// Keeps the people whose column 7 names the hero's map and whose column 8 is "1", within
		// 20 tiles across and 15 down, storing name, squared distance and id; dx 3 and dy -4 give
		// 25.
		for (String[] place : GameServer.world().rows("people places")) {
			String[] p = GameServer.world().rows("people", place[0]).get(0);
			int dx = (Integer.parseInt(place[1]) >> 4) - tx, dy = (Integer.parseInt(place[2]) >> 4) - ty;
			if (p[7].equals("新手村") && p[8].equals("1") && Math.abs(dx) <= 20 && Math.abs(dy) <= 15) {
				near.add(new String[] { p[1], Integer.toString(dx * dx + dy * dy), p[0] });
			}
		}
		// List.sort is stable, so people at equal distance keep their table order, and the
		// client's list must match that order name by name.
		near.sort(Comparator.comparingInt(n -> Integer.parseInt(n[1])));
		assertEquals(near.size(), map().mapPlayersCount);
		for (int i = 0; i < near.size(); i++) {
			assertEquals(near.get(i)[0], map().mapPlayers[i].playerName);
		}
		// The query request carries the hero's tile x.
		assertEquals(tx, GameServer.last(0x5814).integer("x"));
		// the last one: its menu, "friend"
		phone.key("up");
		phone.key("fire");
		phone.key("down", 3);
		phone.key("fire");
		await(() -> GameServer.last(0x0D08) != null, "the friend request");
		assertEquals(Integer.parseInt(near.get(near.size() - 1)[2]), GameServer.last(0x0D08).integer("roleId"));
		backToWorld();
	}

	@Test
	public void e_aTouchedPlayersMenuOpensItsModules() {
		String[] place = GameServer.world().rows("people places", "2001").get(0);
		int px = Integer.parseInt(place[1]), py = Integer.parseInt(place[2]);
		RoleHero h = WorldSteps.hero();
		// Holds one arrow key toward 小红 until the hero is within 6 across; both keys are released
		// because either one may be held.
		phone.keyDown(h.getX() > px ? "left" : "right");
		boolean there = phone.waitUntil(() -> Math.abs(h.getX() - px) <= 6, 8000);
		phone.keyUp("left");
		phone.keyUp("right");
		assertTrue(there);
		// Moves down only when the hero is more than 8 above her; it never moves up.
		if (h.getY() < py - 8) {
			phone.keyDown("down");
			phone.waitUntil(() -> h.getY() >= py - 8, 5000);
			phone.keyUp("down");
		}
		// The touch must land on role 2001 before shortcut 5 opens its menu.
		await(() -> MirrorRole.focusPlayer != null && MirrorRole.focusPlayer.mapPlayer.roleID == 2001, "小红 touched");
		phone.key("pound"); // shortcut 5: the touched player
		await(() -> shown(PlayerTouch.class) != null, "the player menu");
		assertEquals("小红", PlayerTouch.getPlayerShow().mapPlayer.playerName);
		phone.key("fire"); // "view"
		await(() -> GameServer.last(0x0206) != null, "the view request");
		assertEquals(2001, GameServer.last(0x0206).integer("player"));
		// The view opens EquipProp as the menu's sub module.
		assertTrue(AccountSteps.field(PlayerTouch.class, "subModule", shown(PlayerTouch.class)) instanceof EquipProp);
	}

	private static byte battleFlag() {
		return (Byte) AccountSteps.field(Battle.class, "battleFlag", Battle.getIns());
	}

	@Test
	public void f_theCaptainSharesOutABossesLoot() {
		// 小红 joins the hero's team (the touched player's menu, "team": 0x0900)
		phone.key("soft2"); // the view closes
		// Continues from the last test: the player menu is still open with its view, and closing
		// the view returns the menu to flag 101.
		await(() -> flag(shown(PlayerTouch.class)) == 101, "the player menu");
		phone.key("3");
		await(() -> TeamPlayers.getInstance().getCount() == 2, "the team");
		backToWorld();
		// the captain assigns the loot: My team ▸ the hero ▸ loot setting ▸ captain (0x0966 option 1)
		menu("soft2");
		phone.key("4");
		await(() -> shown(MyTeam.class) != null && flag(shown(MyTeam.class)) == 101, "my team");
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		phone.key("fire");
		await(() -> ConnPool.getTeamHandler().assignType == 1, "the captain's loot rule");
		backToWorld();
		// the boss on the map: the team fights it in turns (the turn-based battle)
		String[] boss = GameServer.world().rows("spawns", "1").stream().filter(s -> s[3].equals("4002")).findFirst().get();
		int bx = Integer.parseInt(boss[1]) << 4, by = Integer.parseInt(boss[2]) << 4;
		RoleHero h = WorldSteps.hero();
		BooleanSupplier inBattle = () -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE;
		phone.keyDown("right");
		// Both walks stop early if the battle has already begun on the way.
		phone.waitUntil(() -> h.getX() >= bx - 30 || inBattle.getAsBoolean(), 8000);
		phone.keyUp("right");
		phone.waitMs(300);
		phone.keyDown("up");
		phone.waitUntil(() -> h.getY() <= by + 48 || inBattle.getAsBoolean(), 8000);
		phone.keyUp("up");
		await(inBattle, "the boss battle"); // it comes for the hero
		// The battle request's x must be the boss's tile.
		assertEquals(bx >> 4, GameServer.last(0x1016).integer("x"));
		// Runs at most 20 turns, pressing 1 at each turn menu until the loot phase comes; each
		// wait is capped at 15 seconds.
		for (int i = 0; i < 20 && battleFlag() != Battle.FLAG_ASSIGN; i++) {
			phone.waitUntil(() -> battleFlag() == Battle.FLAG_ASSIGN
					|| (Byte) AccountSteps.field(Round.class, "flag", Round.getIns()) == Round.FLAG_USER_MENU, 15000);
			if (battleFlag() != Battle.FLAG_ASSIGN) {
				phone.key("1");
			}
		}
		await(() -> battleFlag() == Battle.FLAG_ASSIGN, "the loot box (0x1033)");
		RoundHandler round = ConnPool.getRoundHandler();
		assertEquals(1, round.assignType);
		assertEquals("红宝石", round.assignItems[0].getName());
		assertEquals("铁矿石", round.assignItems[1].getName());
		// Both items may go to team members 0 and 1.
		assertArrayEquals(new byte[] { 0, 1 }, round.assignPlayerID);
		// the gem to 小红 (0x1034 option 1 → 0x1035), the ore discarded
		int gems = MapJobs.held(2001, "gem1");
		phone.key("1");
		phone.key("down");
		phone.key("fire");
		phone.key("fire");
		await(() -> GameServer.last(0x1034) != null && round.assignResult == 0, "the gem sent");
		// The gem goes to member 1, which is 小红.
		assertEquals(1, GameServer.last(0x1034).integer("to"));
		assertEquals(gems + 1, MapJobs.held(2001, "gem1"));
		phone.key("3");
		phone.key("fire");
		await(() -> round.roundOverEnable, "the battle's end (0x1025)");
		// The discarded ore is sent with -1 as its target.
		assertEquals(-1, GameServer.last(0x1034).integer("to"));
		// No item is left over in the battle's final result.
		assertEquals((byte) 0, AccountSteps.field(RoundFinal.class, "itemCount", round.roundFinal));
	}
}
