package activity.system;

import static org.junit.Assert.assertTrue;

import activity.Activity;
import control.line.BaseLine;
import data.ServerList;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import phone.PhoneSession;

/**
 * Reusable steps of the account jobs for tests that run the real start: boot to the
 * cover, the notices, the login menu, log in, choose a server, and through the version check to
 * the role list. Every step waits for the screen it leads to and fails the test when it does not
 * come. Tests run with {@code @RunWith(phone.BridgeRunner.class)}.
 * <pre>
 * PhoneSession phone = AccountSteps.boot();
 * AccountSteps.toRoleList(phone, "tester", "123456");   // world.txt's account, server 1
 * </pre>
 */
public final class AccountSteps {

	/** How long a step may take (a network round trip, a screen change). */
	public static final long TIMEOUT = 15000;

	/** MainMenu's main list items (ids in its mainMenus). */
	public static final int MAIN_QUICK = 0, MAIN_LOGIN = 1, MAIN_REGISTER = 2, MAIN_BIND = 3, MAIN_WEBSITE = 4,
			MAIN_AGREEMENT = 5, MAIN_EXIT = 6;
	/** MainMenu's login screen items (ids in its enterMenus). */
	public static final int ENTER_ACCOUNT = 0, ENTER_PASSWORD = 1, ENTER_LAST = 3, ENTER_CHOOSE = 4,
			ENTER_CHANGE_PASSWORD = 5, ENTER_FORGOT = 6, ENTER_REGISTER = 7;
	/** MainMenu flags: main list, login screen, server tree, a tip over the last screen, bind tabs. */
	public static final int MENU_MAIN = 101, MENU_ENTER = 2, MENU_TREE = 10, MENU_TIP = 103, MENU_BIND = 14;

	/**
	 * Only static steps; no instances.
	 */
	private AccountSteps() {
	}

	/** A new session with the stand-in started, waited until the cover shows. */
	public static PhoneSession boot() {
		PhoneSession phone = new PhoneSession();
		phone.boot();
		// Screen names are compared whole, as "<controller> <flag>".
		await(phone, () -> screen().equals("Welcome FLAG_COVER"), "the cover");
		return phone;
	}

	/** From the cover: connect (bind texts, notices), leave the notices, wait for the main list. */
	public static void toLoginMenu(PhoneSession phone) {
		phone.key("fire");
		// Either the notices or the main list may come first; soft2 is pressed only when the
		// notices show.
		await(phone, () -> noticesShown() || menuFlag() == MENU_MAIN, "the notices");
		if (menuFlag() != MENU_MAIN) {
			phone.key("soft2");
		}
		awaitMenu(phone, MENU_MAIN);
	}

	/** True while Welcome shows the notice list (received, no longer waiting). */
	public static boolean noticesShown() {
		// The notice list counts as shown only once Welcome is no longer waiting.
		return screen().equals("Welcome FLAG_BBS") && !(Boolean) field(Welcome.class, "isWait", Welcome.getInstance());
	}

	/** From the main list: the login screen. */
	public static void toLoginScreen(PhoneSession phone) {
		selectMainItem(phone, MAIN_LOGIN);
		phone.key("fire");
		awaitMenu(phone, MENU_ENTER);
	}

	/** On the login screen: types the account and the password into their forms. */
	public static void enterAccount(PhoneSession phone, String account, String password) {
		selectEnterItem(phone, ENTER_ACCOUNT);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the account form");
		phone.text(1, account);
		phone.command("确定");
		// Each form returns to the login screen before the next selection, because selectEnterItem
		// reads the focus of that screen.
		awaitMenu(phone, MENU_ENTER);
		selectEnterItem(phone, ENTER_PASSWORD);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the password form");
		phone.text(1, password);
		phone.command("确定");
		awaitMenu(phone, MENU_ENTER);
	}

	/**
	 * From the main list: logs in with account and password ("choose server", 0x8004) and waits
	 * for the server tree, or for the tip of a refusal.
	 */
	public static void login(PhoneSession phone, String account, String password) {
		toLoginScreen(phone);
		enterAccount(phone, account, password);
		selectEnterItem(phone, ENTER_CHOOSE);
		phone.key("fire");
		// A refusal's tip also ends the wait; callers that need the tree check the flag
		// themselves.
		await(phone, () -> menuFlag() == MENU_TREE || menuFlag() == MENU_TIP, "the server tree after login");
	}

	/**
	 * In the server tree: selects the area tab and the row of the server with that id, confirms
	 * (0x8006) and waits until the menu is left for the version check.
	 */
	public static void chooseServer(PhoneSession phone, int serverId) {
		ServerList list = ConnPool.getLoginHandler().serverList;
		int area = -1, row = -1;
		// The area loop stops at the first area with a match, but the row loop does not, so within
		// that area the last matching row wins.
		for (int a = 0; a < list.areaCount && area < 0; a++) {
			for (int r = 0; r < list.servers[a].length; r++) {
				if (list.servers[a][r].serverID == serverId) {
					area = a;
					row = r;
				}
			}
		}
		// A serverId not in the list fails here, before any key is pressed.
		assertTrue("server " + serverId + " is in the list", area >= 0);
		// back to the area tabs when the list has the focus
		while ((Byte) field(MainMenu.class, "smallFlag", mainMenu()) != 119) {
			phone.key("up");
		}
		// Moves one tab at a time toward the area, re-reading the selected tab after each key.
		while (resource.UIUtil.getSelectedSubTab() != area) {
			phone.key(resource.UIUtil.getSelectedSubTab() < area ? "right" : "left");
		}
		phone.key("down");
		BaseLine line = (BaseLine) field(MainMenu.class, "listLine", mainMenu());
		// Moves only down: a selection already past row stays where it is.
		while (line.getSelectedIndex() < row) {
			phone.key("down");
		}
		phone.key("fire");
		// Only leaving the tree is awaited; what follows is left to the caller.
		await(phone, () -> !screen().startsWith("Welcome FLAG_MAIN_MENU"), "leaving the server tree");
	}

	/**
	 * From the cover, the main list or the login screen: logs in, chooses the first server in good
	 * state, and waits through the version check until the role list shows.
	 */
	public static void toRoleList(PhoneSession phone, String account, String password) {
		// From the cover, first go through the notices to the main list.
		if (screen().equals("Welcome FLAG_COVER")) {
			toLoginMenu(phone);
		}
		// Already on the login screen, log in from there; otherwise login() starts from the main
		// list.
		if (menuFlag() == MENU_ENTER) {
			enterAccount(phone, account, password);
			selectEnterItem(phone, ENTER_CHOOSE);
			phone.key("fire");
			// Only the tree is awaited here, so a refusal times out; after login() a refusal's tip
			// fails the next assertion instead.
			await(phone, () -> menuFlag() == MENU_TREE, "the server tree after login");
		} else {
			login(phone, account, password);
		}
		assertTrue("logged in as " + account, menuFlag() == MENU_TREE);
		ServerList list = ConnPool.getLoginHandler().serverList;
		int id = -1;
		// Takes the first server with state 0 in area order, then row order; with none, id stays
		// -1 and chooseServer fails its assertion.
		for (int a = 0; a < list.areaCount && id < 0; a++) {
			for (int r = 0; r < list.servers[a].length && id < 0; r++) {
				if (list.servers[a][r].state == 0) {
					id = list.servers[a][r].serverID;
				}
			}
		}
		chooseServer(phone, id);
		awaitRoleList(phone);
	}

	/** Waits until the version check is over and the role list shows its roles (0x0015 arrived). */
	public static void awaitRoleList(PhoneSession phone) {
		// getRolesList() is checked for null before its flag is read, which && guarantees.
		await(phone, () -> screen().equals("Welcome FLAG_ROLES_LIST") && Welcome.getInstance().getRolesList() != null
				&& (Byte) field(Activity.class, "flag", Welcome.getInstance().getRolesList()) == RolesList.FLAG_HERO_SELECT,
				"the role list");
	}

	// ---------------------------------------------------------------- selection

	/** On the main list: moves the selection to the item with that id. */
	public static void selectMainItem(PhoneSession phone, int id) {
		MainMenu m = mainMenu();
		int[] items = (int[]) field(MainMenu.class, "mainMenus", m);
		int target = indexOf(items, id);
		assertTrue("main list item " + id, target >= 0);
		// At most 10 key presses; a target further away fails with an AssertionError. mainLine is
		// re-read on every turn.
		for (int i = 0; i < 10; i++) {
			BaseLine line = (BaseLine) field(MainMenu.class, "mainLine", m);
			int at = line.getSelectedIndex();
			if (at == target) {
				return;
			}
			phone.key(at < target ? "down" : "up");
		}
		throw new AssertionError("cannot select main list item " + id);
	}

	/** On the login screen: moves the focus to the item with that id. */
	public static void selectEnterItem(PhoneSession phone, int id) {
		MainMenu m = mainMenu();
		for (int i = 0; i < 10; i++) {
			// The items and the focus are re-read after each key press.
			int[] items = (int[]) field(MainMenu.class, "enterMenus", m);
			int target = indexOf(items, id);
			assertTrue("login screen item " + id, target >= 0);
			int at = (Integer) field(MainMenu.class, "enterFocus", m);
			if (at == target) {
				return;
			}
			phone.key(at < target ? "down" : "up");
		}
		throw new AssertionError("cannot select login screen item " + id);
	}

	// ---------------------------------------------------------------- what is shown

	/** Welcome's state or GameController's (PhoneSession.gameScreen()). */
	public static String screen() {
		return PhoneSession.gameScreen();
	}

	public static MainMenu mainMenu() {
		return Welcome.getInstance().getMainMenu();
	}

	/** The login menu's flag while Welcome shows it, else -1. */
	public static int menuFlag() {
		// -1 on any other screen or without a main menu; it matches none of the MENU_ flags.
		if (!screen().startsWith("Welcome FLAG_MAIN_MENU") || mainMenu() == null) {
			return -1;
		}
		// The flag field is a Byte, unboxed and widened to int.
		return (Byte) field(Activity.class, "flag", mainMenu());
	}

	public static void awaitMenu(PhoneSession phone, int flag) {
		await(phone, () -> menuFlag() == flag, "login menu flag " + flag);
	}

	/** Waits for the condition; fails with what is on screen when it does not come. */
	public static void await(PhoneSession phone, BooleanSupplier condition, String what) {
		// The failure message carries phone.describe(), so a timeout shows what was on screen.
		if (!phone.waitUntil(condition, TIMEOUT)) {
			throw new AssertionError("waited in vain for " + what + "; on screen: " + phone.describe());
		}
	}

	/** A private field of the app's screens (tests read what the screens computed). */
	public static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			// setAccessible lets private fields be read; reflection errors are rethrown unchecked,
			// so callers need no throws clause.
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The index of the first match, or -1 when id is absent.
	 */
	private static int indexOf(int[] items, int id) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == id) {
				return i;
			}
		}
		return -1;
	}
}
