/*
 * Drives help, the settings tabs, a battle phrase, offline hosting with the reward on the next
 * entry, and the exit paths, all by simulated keys on one phone session. The tests start at c_ and
 * run in name order, sharing the static phone and hero id that c_ sets. f_ re-enters the world and
 * checks that the shortcut and phrase saved in d_ and e_ come back with the new entry. g_ then
 * needs the hero back in the world, where f_ leaves it. Each step waits for a flag, screen or
 * recorded request before asserting against the client's handlers and the server records.
 */
package activity.user.sys;

import static activity.user.sys.SystemSteps.await;
import static activity.user.sys.SystemSteps.awaitOn;
import static activity.user.sys.SystemSteps.flag;
import static activity.user.sys.SystemSteps.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.user.UserBag;
import control.line.BaseLine;
import control.tree.TreeView;
import game.WorldSteps;
import game.events.EventManager;
import java.util.List;
import net.ConnPool;
import net.lorrarix.OffLineHandler;
import net.lorrarix.RoleHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;
import server.SystemJobs;

/**
 * The system screens' jobs through the real start, one after the other on one hero (剑心): help,
 * the settings, the battle phrases, offline hosting and the reward on the next
 * entry, and the exits. Data: world.txt [help], [settings], [battle chat], [offline hours].
 * (The activity board and the rankings run in activity.user.shop.MallJobsTest.)
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {
	/**
	 * Index of jinquan in the array returned by SystemJobs.money.
	 */
	private static final int JINQUAN = 1;
	private static PhoneSession phone;
	/**
	 * Set in c_ and used by every later test as the key for server-side lookups.
	 */
	private static int me;

	private static RoleHandler roles() {
		return ConnPool.getRoleHandler();
	}

	@Test
	public void c_help() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		SystemSteps.closeBulletins(phone);
		me = WorldSteps.hero().getId();
		SystemSteps.system(phone, SystemSteps.SYS_HELP);
		await(phone, () -> SystemSteps.on(Help.class) && flag() == 101, "the help tree");
		// The tree is read from the Help screen so the loop below can follow its selected node.
		TreeView tree = (TreeView) AccountSteps.field(Help.class, "treeView", top());
		assertEquals("新手入门", tree.getSelectedNode().getText());
		phone.key("fire");
		// Moves down while the selected node's flag is below 11 and up while it is above, at most
		// six presses with 200 ms between them.
		for (int i = 0; i < 6 && tree.getSelectedNode().getFlag() != 11; i++) {
			phone.key(tree.getSelectedNode().getFlag() < 11 ? "down" : "up");
			phone.waitMs(200);
		}
		assertEquals(11, tree.getSelectedNode().getFlag());
		phone.key("fire");
		await(phone, () -> flag() == 103, "the page");
		// The page request carries the chosen node's flag, 11, as its id.
		assertEquals(11, GameServer.last(0x0222).integer("id"));
		assertEquals("移动与对话", roles().helpDetailName);
		assertTrue(roles().helpDetailContent.startsWith("用方向键移动人物"));
		phone.key("fire");
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void d_settingsAndAShortcut() {
		SystemSteps.system(phone, SystemSteps.SYS_SETTINGS);
		await(phone, () -> SystemSteps.on(Setting.class) && flag() == 102, "the settings");
		// display: players shown 10 -> 0 (up on the first row saves the tab, 0x0208)
		phone.key("fire");
		phone.key("right");
		phone.key("up");
		await(phone, () -> GameServer.last(0x0208) != null, "the display settings saved");
		// shortcuts: the 7 key opens the bag instead of the properties (0x0210)
		phone.key("right");
		phone.key("fire");
		phone.key("right");
		phone.key("up");
		await(phone, () -> GameServer.last(0x0210) != null, "the shortcuts saved");
		// invitations: teams accepted at once, confirmed with the left soft key (0x0212)
		phone.key("right");
		phone.key("fire");
		phone.key("right");
		phone.key("soft1");
		await(phone, () -> GameServer.last(0x0212) != null && SystemSteps.on(SysMenu.class), "the invitations saved");
		// The server's stored settings, read once after all three tabs were saved.
		byte[] saved = SystemJobs.settings(me);
		assertEquals(0, saved[0]);
		assertEquals(1, saved[18]);
		assertEquals(1, saved[10]);
		assertEquals(1, GameServer.last(0x0210).integer("shortcut7"));
		SystemSteps.backToWorld(phone);
		// The 7 key pressed in the world proves the saved shortcut works in the client as well.
		phone.key("7");
		await(phone, () -> SystemSteps.on(UserBag.class), "the bag by the 7 key");
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void e_battlePhrase() {
		SystemSteps.system(phone, SystemSteps.SYS_SETTINGS);
		awaitOn(phone, Setting.class);
		// Moves right at most four times until the battle-phrase screen is on top.
		for (int i = 0; i < 4 && !SystemSteps.on(SettingCommand.class); i++) {
			phone.key("right");
			phone.waitMs(200);
		}
		await(phone, () -> SystemSteps.on(SettingCommand.class) && flag() == 102, "the battle phrases");
		phone.key("fire");
		phone.key("fire");
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the title form");
		// Field 1 of the form receives the phrase's title.
		phone.text(1, "集合");
		phone.command("确定");
		awaitOn(phone, SettingCommand.class);
		phone.key("down");
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the content form");
		phone.text(1, "大家到我这里集合");
		phone.command("确定");
		awaitOn(phone, SettingCommand.class);
		// The left soft key sends the phrase; flag 103 shows its answer.
		phone.key("soft1");
		await(phone, () -> flag() == 103, "the phrase's answer");
		Request r = GameServer.last(0x0239);
		// The request's slot 1 is stored server-side as phrase 1, and the client keeps it at index
		// 0 of its arrays.
		assertEquals(1, r.integer("slot"));
		assertEquals(0, roles().userDefinedOption);
		assertArrayEquals(new String[] { "集合", "大家到我这里集合" }, SystemJobs.phrase(me, 1));
		assertEquals("集合", ConnPool.getChatHandler().emotion.nameBattleChat[0]);
		assertEquals("大家到我这里集合", ConnPool.getChatHandler().emotion.contentBattleChat[0]);
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void f_offlineHostingAndItsReward() {
		OffLineHandler h = ConnPool.getOffLineHandler();
		// Taken before hosting so the jinquan cost and the experience already waiting can be
		// checked afterwards.
		int[] money = SystemJobs.money(me);
		int waiting = SystemJobs.offlineExp(me);
		exitRow(0);
		await(phone, () -> SystemSteps.on(Offline.class) && flag() == 101, "the hours");
		assertArrayEquals(new byte[] { 2, 4, 8 }, h.selectHour);
		assertArrayEquals(new int[] { 10, 18, 30 }, h.selectNeedCash);
		assertEquals(money[JINQUAN], h.selectJinquan);
		// Right selects the second option; the asserts show it is 4 hours for 18 jinquan.
		phone.key("right");
		phone.key("fire");
		phone.key("fire");
		await(phone, () -> flag() == 103 && h.offlineDesc != null, "offline hosting on");
		assertEquals(0, h.offlineOption);
		assertEquals(4, SystemJobs.hostingHours(me));
		assertEquals(money[JINQUAN] - 18, SystemJobs.money(me)[JINQUAN]);
		phone.key("fire");
		// Hosting ends the session at the main menu and records an exit request with option 0.
		await(phone, () -> AccountSteps.menuFlag() == AccountSteps.MENU_MAIN, "the main menu");
		assertEquals(0, GameServer.last(0x0020).option);

		// log in again: the reward prompt (0x1507), collected (0x1508 -> 0x1509)
		GameServer.clearRequests();
		WorldSteps.enterWorld(phone);
		await(phone, () -> GameServer.requests(0x5826).size() > 0 && h.rewardDesc != null, "the reward prompt");
		SystemSteps.closeBulletins(phone);
		// The hosted hours are cleared once the reward is offered.
		assertEquals(0, SystemJobs.hostingHours(me));
		// the entry's emotions (0xEE01) carry the battle phrase changed before
		assertEquals("集合", ConnPool.getChatHandler().emotion.nameBattleChat[0]);
		// and its settings (0x0217) the shortcut saved before: the 7 key opens the bag
		assertEquals(0, Setting.getShortcutKey(Setting.SHORTCUT_BAG));
		// The reward is the experience already waiting plus 4500 for the 4 hours; with nothing
		// waiting the text must show 4500.
		int exp = waiting + 4500;
		assertTrue(h.rewardDesc, h.rewardDesc.contains(exp + "点经验"));
		// The await checks the gain on the server record and on the client's hero, so both must
		// rise by exp.
		int had = WorldSteps.role().exp;
		phone.key("fire");
		await(phone, () -> h.receiveDesc != null && !h.receiveEnable && WorldSteps.role().exp == had + exp
				&& WorldSteps.hero().getAbility().exp == had + exp, "the reward collected");
		assertTrue(h.receiveDesc.contains(Integer.toString(exp)));
		assertEquals(0, SystemJobs.offlineExp(me));
		phone.key("fire");
		// Waits until the event list is empty, so no tip remains over the world for g_.
		await(phone, () -> ((tool.ArrayList) AccountSteps.field(EventManager.class, "events", EventManager.getInstance()))
				.size() == 0, "the reward's tip closed");
	}

	@Test
	public void g_exits() {
		// to the role list, keeping the connection
		WorldSteps.exitToRoleList(phone);
		// Option 1 in the exit request marks leaving to the role list.
		assertEquals(1, GameServer.last(0x0020).option);
		WorldSteps.selectRole(phone, WorldSteps.ROLE);
		WorldSteps.enterSelected(phone);
		SystemSteps.closeBulletins(phone);
		// to the server list: a new login on a new connection
		int conn = GameServer.last(0x5826).conn;
		// Cleared so the exit count below covers only the server-list and main-menu exits.
		GameServer.clearRequests();
		exitRow(2);
		await(phone, () -> AccountSteps.menuFlag() == AccountSteps.MENU_TREE, "the server list");
		assertEquals(0, GameServer.last(0x0020).option);
		assertTrue(GameServer.last(0x8004).conn != conn);
		AccountSteps.chooseServer(phone, 1);
		AccountSteps.awaitRoleList(phone);
		WorldSteps.awaitRoles(phone);
		WorldSteps.selectRole(phone, WorldSteps.ROLE);
		WorldSteps.enterSelected(phone);
		SystemSteps.closeBulletins(phone);
		// to the main menu
		exitRow(3);
		await(phone, () -> AccountSteps.menuFlag() == AccountSteps.MENU_MAIN, "the main menu");
		assertEquals(0, GameServer.last(0x0020).option);
		// Exactly two exits since the clear: to the server list and to the main menu.
		List<Request> exits = GameServer.requests(0x0020);
		assertEquals(2, exits.size());
		// After leaving, the server role is either gone or holds connection 0.
		assertEquals(0, WorldSteps.role() == null ? 0 : WorldSteps.role().conn);
	}

	/** From the world: System, Exit, and the exit list's row (0 offline hosting, 1 role list, 2 server list, 3 main menu). */
	private static void exitRow(int row) {
		// Opens the exit list, then moves at most five steps, down when the selection is above row
		// and up when below.
		SystemSteps.system(phone, SystemSteps.SYS_EXIT);
		await(phone, () -> AccountSteps.field(SysMenu.class, "line", top()) != null, "the exit list");
		BaseLine exits = (BaseLine) AccountSteps.field(SysMenu.class, "line", top());
		for (int i = 0; i < 5 && exits.getSelectedIndex() != row; i++) {
			phone.key(exits.getSelectedIndex() < row ? "down" : "up");
		}
		assertEquals(row, exits.getSelectedIndex());
		phone.key("fire");
	}
}
