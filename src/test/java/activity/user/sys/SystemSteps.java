package activity.user.sys;

import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import control.menu.MenuBox;
import game.UserController;
import phone.PhoneSession;

/**
 * Steps of the mall and system-screen jobs for tests that run the real start: the
 * screen on top, the social and system menus, back to the world. Every step waits for the screen
 * it leads to and fails the test when it does not come.
 */
public final class SystemSteps {

	/** The social menu's entries (activity.user.MainMenu interactionMenusID): mall and system. */
	public static final int SOCIAL_MALL = 0, SOCIAL_SYSTEM = 5;
	/** The system menu's entries (SysMenu.MENUS). */
	public static final int SYS_ACTIVITIES = 0, SYS_RANKINGS = 1, SYS_HELP = 2, SYS_SETTINGS = 3, SYS_EXIT = 5;

	private SystemSteps() {
	}

	/** The in-game screen on top (the last child of the user controller's screen), or null. */
	public static Activity top() {
		Activity a = UserController.getInstance().getCurrent();
		// Follows child links down to the innermost screen. The screen with no child is the one on
		// top.
		while (a != null && AccountSteps.field(Activity.class, "child", a) != null) {
			a = (Activity) AccountSteps.field(Activity.class, "child", a);
		}
		return a;
	}

	/** True while the screen on top is of that class. */
	public static boolean on(Class<?> screen) {
		// Matches the simple class name at the end of the screen's description, after "> ".
		return AccountSteps.screen().endsWith("> " + screen.getSimpleName());
	}

	public static byte flag(Activity a) {
		// Reads flag as a Byte. If the field is null, unboxing throws here.
		return (Byte) AccountSteps.field(Activity.class, "flag", a);
	}

	/** The flag of the screen on top. */
	public static int flag() {
		Activity a = top();
		// -1 when no screen is on top, so waits on a given flag keep waiting.
		return a == null ? -1 : flag(a);
	}

	public static void await(PhoneSession phone, java.util.function.BooleanSupplier condition, String what) {
		AccountSteps.await(phone, condition, what);
	}

	/** Waits until the screen on top is of that class. */
	public static void awaitOn(PhoneSession phone, Class<?> screen) {
		await(phone, () -> on(screen), screen.getSimpleName());
	}

	/** In a menu bar: moves to entry index (its items may take a moment to answer keys) and picks it. */
	public static void choose(PhoneSession phone, MenuBox menu, int index) {
		// At most 20 right presses. An item that does not yet answer a key just costs another
		// press.
		for (int i = 0; i < 20 && menu.getMenuSelect() != index; i++) {
			phone.key("right");
		}
		assertTrue("menu entry " + index + " selected", menu.getMenuSelect() == index);
		phone.key("fire");
	}

	/** From the world: the social menu and its entry. */
	public static void social(PhoneSession phone, int entry) {
		phone.key("soft2");
		awaitOn(phone, activity.user.MainMenu.class);
		MenuBox menu = (MenuBox) AccountSteps.field(activity.user.MainMenu.class, "menus", top());
		// Waits for the menu's animation to finish before choosing.
		await(phone, menu::isAnimiOver, "the social menu shown");
		choose(phone, menu, entry);
	}

	/** From the world: the system menu and its entry. */
	public static void system(PhoneSession phone, int entry) {
		social(phone, SOCIAL_SYSTEM);
		awaitOn(phone, SysMenu.class);
		choose(phone, (MenuBox) AccountSteps.field(SysMenu.class, "menu", top()), entry);
	}

	/**
	 * In the world: closes the announcements the stand-in lists on an entry after it posted them
	 * (world.txt [bulletins]; the client opens the list and the newest one's text over the world).
	 */
	public static void closeBulletins(PhoneSession phone) {
		net.lorrarix.WelcomeHandler h = net.ConnPool.getWelcomeHandler();
		// No list on this entry, so there is nothing to close.
		if (h.bbs == null) {
			return;
		}
		await(phone, () -> h.bbsInfo != null, "the newest announcement");
		phone.waitMs(300);
		// fire closes the newest announcement's text, and soft2 closes the list.
		phone.key("fire");
		phone.key("soft2");
		await(phone, () -> h.bbs == null, "the announcements closed");
	}

	/** Right soft key until the world shows again. */
	public static void backToWorld(PhoneSession phone) {
		// At most 10 presses, each waiting up to 600 ms for the world. The await after the loop
		// fails the test if the world never shows.
		for (int i = 0; i < 10 && !AccountSteps.screen().equals("GameController FLAG_WORLD"); i++) {
			phone.key("soft2");
			phone.waitUntil(() -> AccountSteps.screen().equals("GameController FLAG_WORLD"), 600);
		}
		await(phone, () -> AccountSteps.screen().equals("GameController FLAG_WORLD"), "the world");
	}
}
