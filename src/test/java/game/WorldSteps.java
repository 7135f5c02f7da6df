package game;

import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import activity.system.RolesList;
import activity.system.Welcome;
import activity.user.sys.SysMenu;
import control.line.BaseLine;
import control.menu.MenuBox;
import game.role.RoleHero;
import net.ConnPool;
import phone.PhoneSession;
import server.GameServer;
import server.Roles;

/**
 * Reusable steps of the role and world-entry jobs for tests that run the real start:
 * from boot to a hero standing on the map, picking a role in the role list, entering the game,
 * and leaving the world for the role list. Every step waits for the screen it leads to and fails
 * the test when it does not come. Tests run with {@code @RunWith(phone.BridgeRunner.class)}.
 * <pre>
 * PhoneSession phone = new PhoneSession();
 * WorldSteps.enterWorld(phone);   // tester/123456, role 剑心 (world.txt [roles]) on map 1
 * </pre>
 * The stand-in's side: {@code GameServer.world().roles} (server.Roles) holds the roles, the map
 * and position each stands on; world.txt [maps], [exits], [npcs], [spawns] the map's content.
 */
public final class WorldSteps {

	/** The seeded account and its first role (world.txt [accounts], [roles]). */
	public static final String ACCOUNT = "tester", PASSWORD = "123456", ROLE = "剑心";

	/** How long loading a map may take (the first entry downloads its files). */
	public static final long LOAD_TIMEOUT = 30000;

	private WorldSteps() {
	}

	/** From boot (or the cover) to the seeded account's first role standing on its map. */
	public static void enterWorld(PhoneSession phone) {
		enterWorld(phone, ACCOUNT, PASSWORD, ROLE);
	}

	/** From boot (or the cover) to the named role of the account standing on its map. */
	public static void enterWorld(PhoneSession phone, String account, String password, String role) {
		// A null activity means the phone has not booted yet: only then boot and wait for the
		// cover. Otherwise the current screen is kept, and AccountSteps.toRoleList goes on from
		// there.
		if (phone.activity() == null) {
			phone.boot();
			AccountSteps.await(phone, () -> AccountSteps.screen().equals("Welcome FLAG_COVER"), "the cover");
		}
		AccountSteps.toRoleList(phone, account, password);
		awaitRoles(phone);
		selectRole(phone, role);
		enterSelected(phone);
	}

	/** Waits until the role list shows its roles (the 0x0015 list has arrived). */
	public static void awaitRoles(PhoneSession phone) {
		// The list's flag can show before the roles reach the welcome handler. selectRole reads
		// rolesData, so the wait also needs the roles to have arrived.
		AccountSteps.await(phone, () -> rolesList() != null && flag(rolesList()) == RolesList.FLAG_HERO_SELECT
				&& ConnPool.getWelcomeHandler().rolesData != null, "the roles of the role list");
	}

	/** In the role list: moves the selection to the role with that name. */
	public static void selectRole(PhoneSession phone, String name) {
		// The loop runs to rolesCount, not names.length, so array slots past the counted roles are
		// never compared.
		String[] names = ConnPool.getWelcomeHandler().rolesData.rolesNickName;
		int target = -1;
		for (int i = 0; i < ConnPool.getWelcomeHandler().rolesData.rolesCount; i++) {
			// There is no break, so with duplicate names the last match wins. An absent name
			// leaves -1 and fails the assertion below.
			if (name.equals(names[i])) {
				target = i;
			}
		}
		assertTrue("role " + name + " is in the list", target >= 0);
		selectSlot(phone, target);
	}

	/** In the role list: moves the selection to slot index (an empty slot creates a role). */
	public static void selectSlot(PhoneSession phone, int index) {
		// The direction is chosen again after each key, and there are at most 10 presses. If the
		// selection stops moving, the assertion below reports it rather than looping forever.
		for (int i = 0; i < 10 && selected() != index; i++) {
			phone.key(selected() < index ? "down" : "up");
		}
		assertTrue("slot " + index + " selected", selected() == index);
	}

	/** The role list's selected slot. */
	public static int selected() {
		// nowSelect is a byte field read by reflection. It is unboxed and widened to int for
		// comparing with slot indexes.
		return (Byte) AccountSteps.field(RolesList.class, "nowSelect", rolesList());
	}

	/**
	 * In the role list, a role selected: enters the game (0x0018) and waits until the hero stands
	 * on the map (the loader has sent 0x5826 and the world shows).
	 */
	public static void enterSelected(PhoneSession phone) {
		phone.key("fire");
		awaitWorld(phone);
	}

	/** Waits until the world shows with the hero on a loaded map. */
	public static void awaitWorld(PhoneSession phone) {
		// This uses the long LOAD_TIMEOUT, not the usual wait, because the first entry also
		// downloads the map's files.
		if (!phone.waitUntil(WorldSteps::inWorld, LOAD_TIMEOUT)) {
			throw new AssertionError("waited in vain for the world; on screen: " + phone.describe());
		}
	}

	/** The world shows and the stand-in has recorded the hero's "map loaded" (0x5826). */
	public static boolean inWorld() {
		Roles.Role r = role();
		// The world screen alone can show before the map is loaded. This also needs GameServer's
		// record of the role to say it is in the world, and a 0x5826 to have been received.
		return AccountSteps.screen().equals("GameController FLAG_WORLD") && r != null && r.inWorld
				&& GameServer.last(0x5826) != null;
	}

	/**
	 * From the world: the social menu, System, Exit, "role list" (0x0020), and waits for the role
	 * list's roles (0x0014 → 0x0015 on the same connection).
	 */
	public static void exitToRoleList(PhoneSession phone) {
		phone.key("soft2");
		AccountSteps.await(phone, () -> AccountSteps.screen().endsWith("> MainMenu"), "the social menu");
		Activity social = UserController.getInstance().getCurrent();
		// Entry 5 of the social bar is System.
		choose(phone, (MenuBox) AccountSteps.field(activity.user.MainMenu.class, "menus", social), 5);
		AccountSteps.await(phone, () -> AccountSteps.screen().endsWith("> SysMenu"), "the system menu");
		// The system menu is the social activity's child, not UserController's current activity.
		Activity system = (Activity) AccountSteps.field(Activity.class, "child", social);
		choose(phone, (MenuBox) AccountSteps.field(SysMenu.class, "menu", system), 5);
		// SysMenu's "line" stays null until the exit list opens, so the wait is on that field.
		AccountSteps.await(phone, () -> AccountSteps.field(SysMenu.class, "line", system) != null, "the exit list");
		BaseLine exits = (BaseLine) AccountSteps.field(SysMenu.class, "line", system);
		// Index 1 of the exit list is "role list". At most 5 presses are made.
		for (int i = 0; i < 5 && exits.getSelectedIndex() != 1; i++) {
			phone.key(exits.getSelectedIndex() < 1 ? "down" : "up");
		}
		phone.key("fire");
		AccountSteps.await(phone, () -> AccountSteps.screen().equals("Welcome FLAG_ROLES_LIST"), "the role list");
		awaitRoles(phone);
	}

	/** In an in-game menu bar: moves to entry index (its items may take a moment to answer keys) and picks it. */
	private static void choose(PhoneSession phone, MenuBox menu, int index) {
		// Only "right" is pressed, so the entry is reached by moving forward. Up to 20 presses are
		// allowed because items may ignore keys for a while.
		for (int i = 0; i < 20 && menu.getMenuSelect() != index; i++) {
			phone.key("right");
		}
		assertTrue("menu entry " + index + " selected", menu.getMenuSelect() == index);
		phone.key("fire");
	}

	/** The role list screen (Welcome's), or null. */
	public static RolesList rolesList() {
		// The role list field may be null before Welcome creates it.
		return (RolesList) AccountSteps.field(Welcome.class, "rolesList", Welcome.getInstance());
	}

	/** The hero the client plays. */
	public static RoleHero hero() {
		return RoleContainer.getIns().getHero();
	}

	/** The stand-in's record of the role the client plays (by the hero's id), or null. */
	public static Roles.Role role() {
		RoleHero h = hero();
		// Null until a hero exists, that is, before a role has entered the world.
		return h == null ? null : GameServer.world().roles.get(h.getId());
	}

	private static byte flag(Activity a) {
		return (Byte) AccountSteps.field(Activity.class, "flag", a);
	}
}
