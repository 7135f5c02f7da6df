/*
 * JUnit runs these tests in name order on one shared phone session made in the first test, and
 * each later test starts on the screen the one before it left, so none can run alone. Each step
 * presses keys, waits for a screen or menu, and then checks three things: the login handler's
 * fields as the replies set them, the requests the GameServer recorded by type, and the accounts
 * and rows of its world. The password registered in d_ is changed in f_, and later logins depend
 * on that change.
 */
package activity.system;

import static activity.system.AccountSteps.await;
import static activity.system.AccountSteps.awaitMenu;
import static activity.system.AccountSteps.field;
import static activity.system.AccountSteps.mainMenu;
import static activity.system.AccountSteps.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.Consts;
import control.line.SmallLine;
import java.util.List;
import net.ConnPool;
import net.lorrarix.LoginHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;
import server.World;
import tool.RmsSetting;

/**
 * Account jobs on one booted app, each following the last: network mode, bind
 * texts and notices, register, log in and choose a server, change password, and
 * the resource version check up to the role list.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
	/**
	 * Assigned only in a_networkModeFromTheCover; a later test run alone would find it null.
	 */
	private static PhoneSession phone;

	/**
	 * Looks the handler up through ConnPool at each call, so checks see the fields the latest
	 * reply set.
	 */
	private static LoginHandler handler() {
		return ConnPool.getLoginHandler();
	}

	private static World world() {
		return GameServer.world();
	}

	@Test
	public void a_networkModeFromTheCover() {
		phone = AccountSteps.boot();
		phone.key("soft2");
		// The network settings open from the cover on the right soft key; the row and confirmation
		// picked next must leave WAP mode stored as 1.
		await(phone, () -> screen().equals("Welcome FLAG_CONNECTSETTING"), "the network settings");
		phone.key("down");
		phone.key("fire");
		phone.key("fire");
		await(phone, AccountSteps::noticesShown, "the notices");
		assertEquals("normal (WAP) mode chosen", 1, RmsSetting.getInstance().getWapNet());
		// The gateway protocol is masked to its low 16 bits to match the type the recorded
		// requests are filed by; the first such request must carry the login server ID.
		assertEquals(Consts.LOGIN_SERVER_ID, GameServer.requests(Consts.GATEWAY_PROTOCOL & 0xffff).get(0).integer("loginServerID"));
	}

	@Test
	public void b_bindTextsAndNotices() {
		LoginHandler h = handler();
		List<String[]> notices = world().rows("notices");
		assertEquals(world().value("bind", "number"), h.getSmsNumber());
		assertEquals(notices.size(), h.bbsSize);
		// Index 1 is compared because the notice opened below is the second row, one down from the
		// first, as SmallLine's selected index 1 confirms.
		assertEquals(notices.get(1)[0], h.bbsTitle[1]);
		assertEquals(world().value("urls", "home"), Consts.urlAddress);
		assertEquals(world().value("urls", "exit"), Consts.urlExitAddress);
		phone.key("down");
		phone.key("fire");
		await(phone, () -> (Boolean) field(Welcome.class, "isBBSTip", Welcome.getInstance()), "the open notice");
		assertEquals(1, SmallLine.getInstance().getSelectedIndex());
		phone.key("fire");
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_MAIN);
	}

	@Test
	public void c_registerRefusesAMismatchedPassword() {
		AccountSteps.selectMainItem(phone, AccountSteps.MAIN_REGISTER);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the register form");
		phone.text(1, "newbie");
		phone.text(2, "abc123");
		// The third field differs from the second by one character, so the form refuses on the
		// phone and no 0x8002 register request is ever recorded.
		phone.text(3, "abc124");
		phone.command("确定");
		assertTrue(phone.describe(), phone.describe().contains("2次输入的密码不一致"));
		assertNull(GameServer.last(0x8002));
		// Dismissing the message leaves the form open, which d_ waits for and reuses.
		phone.command("OK");
	}

	@Test
	public void d_registerReachesTheServerTree() {
		await(phone, () -> phone.describe().startsWith("form"), "the register form again");
		// Only the confirmation is retyped; the account and first password typed in c_ stay, so
		// the two passwords now match.
		phone.text(3, "abc123");
		phone.command("确定");
		awaitMenu(phone, AccountSteps.MENU_TREE);
		Request r = GameServer.last(0x8002);
		assertEquals("newbie", r.string("account"));
		assertEquals(1, r.integer("wapNet"));
		assertEquals(0, handler().registerOption);
		assertEquals("abc123", world().accounts.get("newbie").password);
		assertEquals(world().areas().size(), handler().serverList.areaCount);
		// Registering leaves a bind query on the main menu; the two right soft keys close it and
		// the server tree to reach the enter menu.
		assertTrue("bind query", (Boolean) field(MainMenu.class, "isQuery", mainMenu()));
		phone.key("soft2");
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_ENTER);
	}

	@Test
	public void e_loginWithAWrongPasswordIsRefused() {
		AccountSteps.enterAccount(phone, "newbie", "abc999");
		AccountSteps.selectEnterItem(phone, AccountSteps.ENTER_CHOOSE);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_TIP);
		assertEquals("abc999", GameServer.last(0x8004).string("password"));
		// The handler keeps option 5 from the refused login, against 1 after the good login in g_
		// and 0 for the last-server login in i_.
		assertEquals(5, handler().loginOption);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_ENTER);
	}

	@Test
	public void f_changePassword() {
		AccountSteps.selectEnterItem(phone, AccountSteps.ENTER_CHANGE_PASSWORD);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the change password form");
		phone.text(1, "newbie");
		phone.text(2, "abc123");
		phone.text(3, "xyz789");
		phone.text(4, "xyz789");
		phone.command("确定");
		awaitMenu(phone, AccountSteps.MENU_TIP);
		assertEquals(0, handler().changePasswordOption);
		// The world now holds the new password, which is why g_ logs in with xyz789.
		assertEquals("xyz789", world().accounts.get("newbie").password);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_ENTER);
	}

	@Test
	public void g_loginWithTheNewPasswordAndChooseAServer() {
		AccountSteps.enterAccount(phone, "newbie", "xyz789");
		AccountSteps.selectEnterItem(phone, AccountSteps.ENTER_CHOOSE);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_TREE);
		assertEquals(1, handler().loginOption);
		AccountSteps.chooseServer(phone, 5);
		assertEquals(5, GameServer.last(0x8006).integer("serverID"));
		assertEquals(5, handler().gameServerID);
		// The reply must point the client at this test server's own host and port.
		assertEquals(GameServer.host() + ":" + GameServer.port(), handler().gameServerIP);
	}

	@Test
	public void h_versionCheckDownloadsAndReachesTheRoleList() {
		AccountSteps.awaitRoleList(phone);
		assertEquals(6, GameServer.last(0xFF00).integer("resource"));
		// Starts from where g_ stopped: the version check asks for resource 6 and sends ten 0xFF02
		// requests before the stored version equals the world's.
		assertEquals(10, GameServer.requests(0xFF02).size());
		assertEquals(world().resourceVersion, RmsSetting.getInstance().getVersionResource());
		// The world records server 5 as the last one, which the enter-last row in i_ relies on.
		assertEquals(5, world().accounts.get("newbie").lastServer);
	}

	@Test
	public void i_enterTheLastServer() {
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_TREE);
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_ENTER);
		AccountSteps.selectEnterItem(phone, AccountSteps.ENTER_LAST);
		phone.key("fire");
		AccountSteps.awaitRoleList(phone);
		assertEquals(5, GameServer.last(0x8004).integer("serverID"));
		assertEquals(0, handler().loginOption);
		// Still one 0x8006 request, the one from g_, which proves entering the last server skips
		// choosing one.
		assertEquals("no server chosen this time", 1, GameServer.requests(0x8006).size());
		assertEquals(5, handler().gameServerID);
		assertTrue(Welcome.getInstance().isQuickLogin());
	}
}
