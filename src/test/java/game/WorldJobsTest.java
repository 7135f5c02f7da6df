package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import data.item.BagItems;
import data.map.Elements;
import data.map.MapLayout;
import data.map.MapItem;
import data.map.MonsterDrop;
import data.welcome.BbsData;
import game.events.EventManager;
import game.events.EventProxy;
import game.role.MirrorRole;
import game.role.MonsterRole;
import game.role.RoleHero;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import resource.animi.HeroAnimi;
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
 * The world jobs on the map, through the real start, one session in order: walking and
 * the other players, an exit to another map, a chest and a map object, the
 * announcements listed at the next world entry, a monster's drop.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
	/**
	 * Shared by the tests, which run in name order. a_ opens it, and every later test moves the
	 * same hero on.
	 */
	private static PhoneSession phone;

	/** The touch pad's right arrow (adapter.TouchPanel). */
	private static final int PAD_RIGHT_X = 230, PAD_RIGHT_Y = 368;

	private static RoleHero hero() {
		return WorldSteps.hero();
	}

	private static Roles.Role role() {
		return WorldSteps.role();
	}

	private static Elements elements() {
		return MapLayout.getInstance().getElements();
	}

	/** Keeps a direction key down until the condition holds; fails when it does not come. */
	private static void walk(String key, BooleanSupplier until, String what) {
		phone.keyDown(key);
		// The key is released whether or not the condition came, so a failed walk leaves no key
		// held.
		boolean reached = phone.waitUntil(until, 8000);
		phone.keyUp(key);
		phone.waitMs(200);
		assertTrue("walked " + key + " to " + what + " (hero at " + hero().getX() + "," + hero().getY() + ")", reached);
	}

	/** Walks to about (x, y): along x first, then y. */
	private static void walkTo(int x, int y) {
		RoleHero h = hero();
		// 4 pixels of slack on each axis. A position inside it counts as reached, and no walk
		// starts.
		if (h.getX() < x - 4) {
			// Walks until x is reached or passed, so the hero may stop past it.
			walk("right", () -> h.getX() >= x, x + "," + y);
		} else if (h.getX() > x + 4) {
			walk("left", () -> h.getX() <= x, x + "," + y);
		}
		if (h.getY() < y - 4) {
			walk("down", () -> h.getY() >= y, x + "," + y);
		} else if (h.getY() > y + 4) {
			walk("up", () -> h.getY() <= y, x + "," + y);
		}
	}

	/** The names of the players the client draws (mirror roles). */
	private static List<String> mirrorNames() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < RoleContainer.MIRROR_MAX_COUNT; i++) {
			MirrorRole m = RoleContainer.getIns().getMirrorByIndex(i);
			if (m != null && m.isExist() && m.getPlayerShow() != null) {
				out.add(m.getPlayerShow().mapPlayer.playerName);
			}
		}
		return out;
	}

	/** The drawn player of that name (a mirror role), or null. */
	private static MirrorRole mirror(String name) {
		for (int i = 0; i < RoleContainer.MIRROR_MAX_COUNT; i++) {
			MirrorRole m = RoleContainer.getIns().getMirrorByIndex(i);
			if (m != null && m.isExist() && m.getPlayerShow() != null && m.getPlayerShow().mapPlayer.playerName.equals(name)) {
				return m;
			}
		}
		return null;
	}

	/** A drawn player's cached image of that layer (HeroAnimi.posImages, filled when the layer is drawn), or null. */
	private static Object layerImage(String name, int pos) {
		MirrorRole m = mirror(name);
		Object[] images = m == null ? null : (Object[]) activity.system.AccountSteps.field(HeroAnimi.class, "posImages", m.getAnimi());
		return images == null ? null : images[pos];
	}

	/** The stand-in's people (world.txt [people]) standing online on that map ([people places]). */
	private static List<String[]> peopleOn(String mapName) {
		List<String[]> out = new ArrayList<>();
		for (String[] place : GameServer.world().rows("people places")) {
			String[] p = GameServer.world().rows("people", place[0]).get(0);
			// Column 7 is the map name, and column 8 is "1" when online. Each output row is name,
			// x, y.
			if (p[7].equals(mapName) && p[8].equals("1")) {
				out.add(new String[] { p[1], place[1], place[2] });
			}
		}
		return out;
	}

	/** Waits until the client stands in the world on that map, the stand-in having it loaded. */
	private static void awaitMap(int map) {
		assertTrue("entered map " + map, phone.waitUntil(
				() -> ConnPool.getMapHandler().changeMapID == map && role().map == map && WorldSteps.inWorld(),
				WorldSteps.LOAD_TIMEOUT));
	}

	@Test
	public void a_walkingIsReportedAndTheOthersAreDrawn() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		RoleHero h = hero();
		// the others on the map, from the stand-in's snapshot (0x5817), where it says they stand
		List<String[]> people = peopleOn("新手村");
		List<String> names = new ArrayList<>();
		people.forEach(p -> names.add(p[0]));
		assertTrue("the others drawn: " + names, phone.waitUntil(() -> mirrorNames().containsAll(names), 10000));
		// built after the hero was drawn, each is still drawn with its hair (the layer's image cached on drawing)
		assertTrue("the others' hair drawn", phone.waitUntil(() -> names.stream().allMatch(n -> layerImage(n, HeroAnimi.POS_HAIR) != null), 20000));
		for (String[] p : people) {
			MirrorRole m = mirror(p[0]);
			// The positions must equal the snapshot exactly.
			assertEquals(Integer.parseInt(p[1]), m.getPlayerShow().x);
			assertEquals(Integer.parseInt(p[2]), m.getPlayerShow().y);
		}
		// right on the touch pad, the camera following; then down with the held key
		int x0 = h.getX(), y0 = h.getY(), camera = MapLayout.getInstance().getCameraOffX();
		phone.touchDown(PAD_RIGHT_X, PAD_RIGHT_Y);
		// Held until the hero is 64 pixels further right, up to 8 s.
		boolean moved = phone.waitUntil(() -> h.getX() >= x0 + 64, 8000);
		phone.touchUp(PAD_RIGHT_X, PAD_RIGHT_Y);
		phone.waitMs(300);
		assertTrue("the pad walked the hero right", moved);
		assertTrue("the camera follows", phone.waitUntil(() -> MapLayout.getInstance().getCameraOffX() > camera, 3000));
		walk("down", () -> h.getY() >= y0 + 24, "24 pixels lower");
		// the position report (0x5816) tells the stand-in where the hero stands
		assertTrue(phone.waitUntil(() -> {
			Request r = GameServer.last(0x5816);
			return r != null && r.integer("x") == h.getX() && r.integer("y") == h.getY();
		}, 8000));
		assertEquals(h.getX(), role().x);
		assertEquals(h.getY(), role().y);
		// At least two reports were sent over the walk.
		assertTrue(GameServer.requests(0x5816).size() >= 2);
	}

	@Test
	public void b_anExitLeadsToAnotherMap() {
		RoleHero h = hero();
		walkTo(h.getX(), 168); // back on the road (cells 9 and 10) that leads to the east exit
		walk("right", () -> EventManager.getInstance().get(EventProxy.TYPE_CHANGE_MAP) != null, "the exit");
		// soft1 accepts the map-change event found at the exit.
		phone.key("soft1");
		awaitMap(2);
		Request change = GameServer.last(0x5802);
		assertEquals(0, change.option);
		assertEquals(29, change.integer("x"));
		// The hero stands where exit 1's row in [exits] puts it: columns 2 and 3.
		String[] exit = GameServer.world().rows("exits", "1").get(0);
		assertEquals(Integer.parseInt(exit[2]), hero().getX());
		assertEquals(Integer.parseInt(exit[3]), hero().getY());
		assertEquals("落日城", ConnPool.getMapHandler().changeMapName);
	}

	@Test
	public void c_aChestAndAMapObjectGoIntoTheBag() {
		int id = role().id;
		String[] chest = GameServer.world().rows("chests", "2").get(0);
		int cx = Integer.parseInt(chest[1]), cy = Integer.parseInt(chest[2]);
		int copper = MapJobs.copper(id);
		// Tile to pixel is a shift by 4, so tile 5 starts at 80. The +10 and +16 place the hero
		// inside the chest's tile.
		walkTo((cx << 4) + 10, (cy << 4) + 16);
		assertNotNull("on the chest", elements().collionWithChest());
		// what is in it (0x5808 → 0x5809), one taken (0x5810 → 0x5811), then the rest
		phone.key("soft1");
		assertTrue(phone.waitUntil(() -> ConnPool.getMapHandler().chestInfoEnable, 5000));
		assertEquals(3, ConnPool.getMapHandler().chestInfoItemCount);
		phone.waitMs(300);
		phone.key("soft1");
		// After the first take, the potions are in the bag and no ore is held yet.
		assertTrue(phone.waitUntil(() -> GameServer.requests(0x5810).size() == 1 && BagItems.getInstance().getByCode("hp1") != null
				&& MapJobs.held(id, "ore1") == 0, 5000));
		assertEquals("治疗药水*2", GameServer.last(0x5810).string("taken"));
		// The chest's copper, column 4, comes with the first take.
		assertEquals(copper + Integer.parseInt(chest[4]), MapJobs.copper(id));
		phone.key("fire");
		assertTrue("the emptied chest is gone", phone.waitUntil(() -> elements().getChestCount() == 0
				&& GameController.getInstance().getWorldFlag() == GameController.WORLD_FLAG_NORMAL, 5000));
		// The second take is everything the chest still held.
		assertEquals("铁矿石*3,红宝石*1", GameServer.last(0x5810).string("taken"));
		assertEquals(3, MapJobs.held(id, "ore1"));
		assertNotNull(BagItems.getInstance().getByCode("ore1"));
		assertFalse(MapJobs.chestStands(2, cx, cy));
		// the herbs (0x5804 → 0x5805): a progress bar, then what was gathered
		String[] thing = GameServer.world().rows("map items", "2").get(0);
		// The same tile-to-pixel step, with +8 and +16 inside the herbs' tile.
		walkTo((Integer.parseInt(thing[1]) << 4) + 8, (Integer.parseInt(thing[2]) << 4) + 16);
		MapItem herbs = elements().collionWithMapItem();
		assertNotNull("on the herbs", herbs);
		int before = MapJobs.held(id, "herb1");
		phone.key("soft1");
		assertTrue(phone.waitUntil(() -> GameServer.last(0x5804) != null && herbs.getCanAction() == 0, 8000));
		assertEquals(before + 2, MapJobs.held(id, "herb1"));
		assertEquals(2, BagItems.getInstance().getByCode("herb1").getCount());
		phone.key("fire");
		assertTrue(phone.waitUntil(() -> GameController.getInstance().getWorldFlag() == GameController.WORLD_FLAG_NORMAL, 3000));
	}

	@Test
	public void d_anAnnouncementIsListedAtTheNextEntry() {
		// Posted before the map change, so the list sent on the next entry includes it.
		short id = MapJobs.post("城主公告", "今晚落日城举行烟火大会，欢迎大家参加。");
		// back through the west exit: the list comes with the entry
		RoleHero h = hero();
		walkTo(h.getX(), 120);
		walk("left", () -> EventManager.getInstance().get(EventProxy.TYPE_CHANGE_MAP) != null, "the west exit");
		phone.key("soft1");
		awaitMap(1);
		BbsData bbs = ConnPool.getWelcomeHandler().bbs;
		assertNotNull("0x0027 listed the announcements", bbs);
		// Found by title, since other announcements may be listed with it.
		int index = Arrays.asList(bbs.bbsTitle).indexOf("城主公告");
		assertTrue(index >= 0);
		assertEquals(id, bbs.bbsID[index]);
		assertTrue("the list shows over the paused world", GameController.getInstance().isPause());
		// index presses of down reach it from the top of the list.
		phone.key("down", index);
		phone.key("fire");
		EventProxy list = EventManager.getInstance().get((byte) 0);
		assertTrue("the text (0x0028 → 0x0029) shows", phone.waitUntil(
				() -> (Boolean) activity.system.AccountSteps.field(EventProxy.class, "isBBSTip", list), 5000));
		assertEquals(id, GameServer.last(0x0028).integer("id"));
		phone.key("fire"); // closes the text
		phone.key("soft2"); // closes the list
		assertTrue(phone.waitUntil(() -> ConnPool.getWelcomeHandler().bbs == null && !GameController.getInstance().isPause(), 3000));
		assertNull(EventManager.getInstance().get((byte) 0));
	}

	/** The living monster of that kind nearest the hero, or null. */
	private static MonsterRole nearest(int monsterId) {
		RoleHero h = hero();
		MonsterRole best = null;
		for (int i = RoleContainer.MONSTER_START_INDEX; i <= elements().getMonsterNum(); i++) {
			Object r = RoleContainer.getIns().getByIndex(i);
			if (r instanceof MonsterRole) {
				MonsterRole m = (MonsterRole) r;
				// Manhattan distance to the hero. On a tie, the monster found first stays.
				if (m.getBase() != null && m.getMonsterID() == monsterId && m.isExist() && !m.isDead() && (best == null
						|| Math.abs(h.getX() - m.getX()) + Math.abs(h.getY() - m.getY()) < Math.abs(h.getX() - best.getX())
								+ Math.abs(h.getY() - best.getY()))) {
					best = m;
				}
			}
		}
		return best;
	}

	@Test
	public void e_aMonstersDropIsPickedUp() {
		int id = role().id;
		// Counted first, so the loop ends at the first new kill request.
		int kills = GameServer.requests(0x7300).size();
		// a hare killed (the real-time fight, 0x7300 → 0x7301) leaves its drop on the ground
		for (int i = 0; i < 60 && GameServer.requests(0x7300).size() == kills; i++) {
			MonsterRole hare = nearest(4001);
			assertNotNull("a hare stands", hare);
			// beside it on the side the hero comes from, facing it (direction 1 faces left)
			int side = hero().getX() > hare.getX() ? 14 : -14;
			if (Math.abs(hero().getX() - (hare.getX() + side)) > 5 || Math.abs(hero().getY() - hare.getY()) > 5) {
				walkTo(hare.getX() + side, hare.getY());
			}
			// Direction 1 faces left, which is needed when the hero stands right of the hare. One
			// key press turns the hero.
			if ((hero().getDirectionFace() == 1) != (side > 0)) {
				phone.key(side > 0 ? "left" : "right");
			}
			phone.key("fire");
		}
		assertTrue("a drop lies there", phone.waitUntil(() -> elements().getMonsterDropCount() > 0, 5000));
		MonsterDrop drop = elements().getMonsterDrop(0);
		int before = MapJobs.held(id, "hp1");
		// Tile to pixel (shift by 4), with +4 and +8 inside the drop's tile.
		walkTo((drop.cx << 4) + 4, (drop.cy << 4) + 8);
		assertTrue("on the drop", phone.waitUntil(() -> elements().collionWithMonsterDrop() != null, 3000));
		// its list, everything taken (0x7304 → 0x7305)
		phone.key("soft1");
		// fire takes everything on the drop's list.
		phone.key("fire");
		// Done once 0x7304 is recorded and no drop is left at that tile.
		assertTrue(phone.waitUntil(() -> GameServer.last(0x7304) != null && elements().getMonsterDrop(drop.cx, drop.cy) == null, 5000));
		Request pick = GameServer.last(0x7304);
		assertEquals(drop.cx, pick.integer("x"));
		assertEquals(drop.cy, pick.integer("y"));
		assertEquals("治疗药水*1", pick.string("taken"));
		assertEquals(before + 1, MapJobs.held(id, "hp1"));
	}
}
