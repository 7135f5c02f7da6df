package activity.smith;

import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.npc.QueryMenu;
import activity.system.AccountSteps;
import common.Keys;
import data.map.NpcShow;
import game.GameController;
import game.UserController;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.function.BooleanSupplier;
import phone.PhoneSession;
import server.GameServer;
import server.Request;

/**
 * Steps of the mercenary, smith and bank jobs for tests that run the real start: the
 * role they play (月影, whose things world.txt seeds for these jobs), walking to an NPC of map 1
 * and opening its menu (the fire key), the screen on top, and waiting for a reply the stand-in sent.
 */
public final class NpcVisit {

	/** The role these jobs play (world.txt [roles] 1002; its [role items], [role money]). */
	public static final String ROLE = "月影";

	/** The NPCs' cells on map 1 (world.txt [npcs]): the employ NPC, the smith, the bank. */
	public static final int[] EMPLOY = { 9, 13 }, SMITH = { 13, 13 }, BANK = { 17, 13 };

	/**
	 * In milliseconds: every await gives up after 15 seconds.
	 */
	public static final long TIMEOUT = 15000;

	private NpcVisit() {
	}

	/** Boots and enters the world with the role of these jobs. */
	public static void enter(PhoneSession phone) {
		WorldSteps.enterWorld(phone, WorldSteps.ACCOUNT, WorldSteps.PASSWORD, ROLE);
	}

	public static RoleHero hero() {
		return WorldSteps.hero();
	}

	/**
	 * From the world: walks the hero (held direction keys) until its collision box (RoleHero,
	 * 24 x 16 above the feet) overlaps the NPC's cell, presses 5 and waits for the NPC's menu.
	 */
	public static void talkTo(PhoneSession phone, int[] cell) {
		back(phone);
		// This is the pixel the hero's feet should reach: mid-cell across (+8) and near the bottom
		// of the 16-pixel cell (+14). For EMPLOY (9, 13) that is 152, 222.
		int tx = cell[0] * 16 + 8, ty = cell[1] * 16 + 14;
		walk(phone, true, tx);
		walk(phone, false, ty);
		// x is walked again because walking vertically can leave the hero off the target x.
		walk(phone, true, tx);
		phone.key("fire");
		await(phone, () -> top() instanceof QueryMenu && Activity.getNpc() != null
				&& ((NpcShow) Activity.getNpc()).getX() == cell[0] && ((NpcShow) Activity.getNpc()).getY() == cell[1],
				"the menu of the NPC on " + cell[0] + "," + cell[1]);
	}

	/** Holds left/right (or up/down) until the hero's feet are within 3 pixels of the target. */
	private static void walk(PhoneSession phone, boolean horizontal, int target) {
		// At most four holds per axis; if the target is still not reached, walk returns quietly
		// and the await in talkTo reports the failure.
		for (int i = 0; i < 4; i++) {
			int d = (horizontal ? hero().getX() : hero().getY()) - target;
			if (Math.abs(d) <= 3) {
				return;
			}
			String key = horizontal ? (d < 0 ? "right" : "left") : (d < 0 ? "down" : "up");
			phone.keyDown(key);
			phone.waitUntil(() -> {
				int e = (horizontal ? hero().getX() : hero().getY()) - target;
				// Stopping depends on the direction, so overshooting the target also ends the
				// hold; there is a 2-pixel margin before it.
				return d < 0 ? e >= -2 : e <= 2;
			}, 4000);
			phone.keyUp(key);
			phone.waitMs(200);
		}
	}

	/** Closes in-game screens (right soft key) until the world shows. */
	public static void back(PhoneSession phone) {
		for (int i = 0; i < 6 && GameController.getInstance().getCurrentFlag() != GameController.FLAG_WORLD; i++) {
			phone.key("soft2");
			phone.waitMs(300);
		}
		assertTrue("the world shows", GameController.getInstance().getCurrentFlag() == GameController.FLAG_WORLD);
		Keys.cleanAll();
	}

	/** The screen on top of the in-game screens (the deepest child), or null. */
	public static Activity top() {
		Activity a = UserController.getInstance().getCurrent();
		while (a != null && a.getChild() != null) {
			a = a.getChild();
		}
		// Null whenever the game is not on its user screens, even if a user screen is still kept.
		return GameController.getInstance().getCurrentFlag() == GameController.FLAG_USER ? a : null;
	}

	/** Waits until the stand-in has answered a request of that type (one more than before). */
	public static Request awaitRequest(PhoneSession phone, int type, int before) {
		// Before must be the count taken before the action; last(type) is then the request that
		// action caused.
		await(phone, () -> GameServer.requests(type).size() > before, String.format("request 0x%04X", type));
		return GameServer.last(type);
	}

	public static int count(int type) {
		return GameServer.requests(type).size();
	}

	public static void await(PhoneSession phone, BooleanSupplier condition, String what) {
		if (!phone.waitUntil(condition, TIMEOUT)) {
			throw new AssertionError("waited in vain for " + what + "; on screen: " + phone.describe());
		}
	}

	/** A private field of a screen (tests read what the screens computed). */
	public static Object field(Class<?> c, String name, Object o) {
		return AccountSteps.field(c, name, o);
	}

	public static byte flag(Activity a) {
		return (Byte) field(Activity.class, "flag", a);
	}
}
