package activity.user.interaction;

import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import activity.user.MainMenu;
import control.menu.MenuBox;
import control.line.ListLine;
import data.Message;
import data.Messages;
import data.team.TeamPlayers;
import game.UserController;
import java.util.function.BooleanSupplier;
import phone.PhoneSession;
import tool.MultiText;

/**
 * Reusable steps of the social jobs for tests that run the real start, from a hero in
 * the world (game.WorldSteps.enterWorld): the chat room (channels, its menus, the lines it shows,
 * whispers), My team's rows, and leaving for the world. Every step waits for what it leads to.
 * The people who answer are the stand-in's (world.txt [people]: 2001 小红, 2002 阿强, 2004 小美
 * the GM, 2005 大刘).
 */
public final class SocialSteps {

	/** ChatRoom's states. */
	public static final byte CHANNEL = 0, MESSAGE = 1, CHANNEL_MENU = 3, MESSAGE_MENU = 4, TIP = 103, MODULE = 111;

	private SocialSteps() {
	}

	/**
	 * A quick key press: down for about a frame of the game loop (100 ms), then a frame's pause,
	 * so the loop takes it before the next one.
	 */
	public static void key(PhoneSession phone, String name) {
		// Each press lasts about two loop frames, so consecutive presses are never merged or lost.
		phone.keyDown(name);
		phone.waitMs(100);
		phone.keyUp(name);
		phone.waitMs(100);
	}

	public static void await(PhoneSession phone, BooleanSupplier condition, String what) {
		AccountSteps.await(phone, condition, what);
	}

	/** The current in-game screen is (ends with) that activity. */
	public static boolean on(String activity) {
		// Matching on "> " plus the name keeps, for example, "ChatRoom" from matching a longer
		// name that ends the same way.
		return AccountSteps.screen().endsWith("> " + activity);
	}

	/** From the world: the social menu (right soft key). */
	public static void socialMenu(PhoneSession phone) {
		key(phone, "soft2");
		await(phone, () -> on("MainMenu"), "the social menu");
	}

	/**
	 * From the social menu: entry n (1 mall, 2 chat, 3 query, 4 my team, 5 guild, 6 system), once
	 * its bar has come up.
	 */
	public static void socialEntry(PhoneSession phone, int n, String activity) {
		// Waits until the bar's animation is over, so the number key lands on a settled bar.
		await(phone, () -> bar() != null && bar().isAnimiOver(), "the social menu's bar");
		key(phone, Integer.toString(n));
		await(phone, () -> on(activity), activity);
	}

	/** In the action or social menu: entry n of the bar, once the bar takes keys. */
	public static void barEntry(PhoneSession phone, int n) {
		// The bar must also take a selection, not only be done animating.
		await(phone, () -> on("MainMenu") && bar() != null && bar().isAnimiOver() && bar().isSelect(), "the menu's bar");
		key(phone, Integer.toString(n));
	}

	private static MenuBox bar() {
		return (MenuBox) AccountSteps.field(MainMenu.class, "menus", MainMenu.getInstance());
	}

	/** From the world: Social ▸ Chat. */
	public static void openChat(PhoneSession phone) {
		socialMenu(phone);
		socialEntry(phone, 2, "ChatRoom");
	}

	/** In the chat room: back to the channel tabs, then out to the social menu. */
	public static void chatToMenu(PhoneSession phone) {
		// At most three backs to reach the tabs. The press after that leaves the room.
		for (int i = 0; i < 3 && flag() != CHANNEL; i++) {
			key(phone, "soft2");
		}
		key(phone, "soft2");
		await(phone, () -> on("MainMenu"), "the social menu");
	}

	/** In the chat room: back to the channel tabs, then out to the social menu and the world. */
	public static void chatToWorld(PhoneSession phone) {
		chatToMenu(phone);
		key(phone, "soft2");
		await(phone, () -> AccountSteps.screen().equals("GameController FLAG_WORLD"), "the world");
	}

	public static ChatRoom room() {
		return ChatRoom.getInstance();
	}

	public static byte flag() {
		// flag is declared on Activity, so it is read through that class.
		return (Byte) AccountSteps.field(Activity.class, "flag", room());
	}

	public static int channel() {
		// channelIndex is a byte. It is unboxed and widened to int.
		return (Byte) AccountSteps.field(ChatRoom.class, "channelIndex", room());
	}

	/** On the channel tabs: moves to channel ch (1 world, 3 private, 4 team). */
	public static void toChannel(PhoneSession phone, int ch) {
		assertTrue("on the channel tabs", flag() == CHANNEL);
		// Bounded at six presses. The assertion after the loop fails if the channel was never
		// reached.
		for (int i = 0; i < 6 && channel() != ch; i++) {
			key(phone, channel() < ch ? "right" : "left");
		}
		assertTrue("channel " + ch, channel() == ch);
	}

	/** The lines of a channel. */
	public static Messages lines(int ch) {
		// The array is indexed by channel number itself (1 world, 3 private, 4 team).
		return ((Messages[]) AccountSteps.field(ChatRoom.class, "messageList", room()))[ch];
	}

	public static Message newest(int ch) {
		Messages m = lines(ch);
		// Assumes the channel has at least one line.
		return m.elementAt(m.size() - 1);
	}

	/** A line's text as shown (its links' names included). */
	public static String text(Message m) {
		MultiText mt = m.getInfo();
		int n = (Integer) AccountSteps.field(MultiText.class, "partsCount", mt);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(mt.getPartText(i));
		}
		return sb.toString();
	}

	/** On the channel tabs: the channel menu's entry n (from 1), which opens a form. */
	public static void menuForm(PhoneSession phone, int n) {
		key(phone, "soft1");
		key(phone, Integer.toString(n));
		await(phone, () -> phone.describe().startsWith("form"), "the form");
	}

	/** On the world channel's tabs: says the text (喊话), waits for the lines that come back. */
	public static void say(PhoneSession phone, String text, int linesBack) {
		int before = lines(1).size();
		menuForm(phone, 1);
		phone.text(1, text);
		phone.command("确定");
		// At least, not exactly, since further lines may also arrive.
		await(phone, () -> lines(1).size() >= before + linesBack, "the lines after the hero's");
	}

	/** On the private channel's tabs: whispers (发消息) the text to the name; waits for the line back. */
	public static void whisper(PhoneSession phone, String name, String text) {
		int before = lines(3).size();
		menuForm(phone, 1);
		phone.text(1, text);
		phone.text(2, name);
		phone.command("确定");
		// Waits for the tip state as well, so the fire below closes the tip instead of landing
		// early.
		await(phone, () -> lines(3).size() > before && flag() == MODULE, "the whisper's line");
		// the "message sent" tip
		key(phone, "fire");
		await(phone, () -> flag() == CHANNEL, "the channel tabs");
	}

	/**
	 * Browses the channel's lines (from the tabs or while browsing) to the newest line of the player
	 * and opens its player menu (its first link).
	 */
	public static void playerMenu(PhoneSession phone, int ch, int playerId) {
		Messages m = lines(ch);
		int target = -1;
		// The loop keeps the last match, so the target is the player's newest line.
		for (int i = 0; i < m.size(); i++) {
			if (m.elementAt(i).getPlayerID() == playerId) {
				target = i;
			}
		}
		assertTrue("a line of " + playerId, target >= 0);
		// From the tabs, one down enters browsing.
		if (flag() == CHANNEL) {
			key(phone, "down");
		}
		for (int i = 0; i < 40 && m.getSelectedIndex() != target; i++) {
			// In these lists down lowers the selected index. Capped at 40 presses; the assertion
			// catches a miss.
			key(phone, m.getSelectedIndex() > target ? "down" : "up");
		}
		assertTrue("the line of " + playerId + " selected", m.getSelectedIndex() == target);
		key(phone, "fire");
		await(phone, () -> flag() == MESSAGE_MENU, "the player menu");
	}

	/** The shown screen of that class (the current one or one of its children), or null. */
	public static <T extends Activity> T shown(Class<T> type) {
		Activity a = UserController.getInstance().getCurrent();
		// Walks the child chain and ends at null when no screen of that type is shown.
		while (a != null && !type.isInstance(a)) {
			a = (Activity) AccountSteps.field(Activity.class, "child", a);
		}
		return type.cast(a);
	}

	/** The shown My team screen. */
	public static MyTeam team() {
		return shown(MyTeam.class);
	}

	/** My team's state: 101 the list, 103 a result tip, 105 a row's menu, 107 team operations. */
	public static byte teamFlag() {
		return (Byte) AccountSteps.field(Activity.class, "flag", team());
	}

	/** My team's list. */
	public static ListLine teamList() {
		return (ListLine) AccountSteps.field(MyTeam.class, "listLine", team());
	}

	/** In My team's list: selects the row of the role and opens its menu. */
	public static void teamRowMenu(PhoneSession phone, int roleId) {
		TeamPlayers players = TeamPlayers.getInstance();
		int target = -1;
		for (int i = 0; i < players.getCount(); i++) {
			// The last matching row wins, as with chat lines.
			if (players.get(i).roleId == roleId) {
				target = i;
			}
		}
		assertTrue("row of " + roleId, target >= 0);
		ListLine list = teamList();
		for (int i = 0; i < 10 && list.getSelectedIndex() != target; i++) {
			// Here down raises the index, the opposite of the chat lines.
			key(phone, list.getSelectedIndex() < target ? "down" : "up");
		}
		assertTrue("row " + target + " selected", list.getSelectedIndex() == target);
		key(phone, "fire");
	}
}
