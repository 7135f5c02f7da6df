/*
 * Drives the login menu's account jobs on one booted app, through key presses on a shared
 * PhoneSession. JUnit runs the tests in name order, so each test starts on the screen the previous
 * one left. Each step waits for its screen through AccountSteps.await and reads the menu's private
 * fields by reflection. Sent SMS accumulate in Connector.SENT_SMS over the whole run, so the later
 * tests find the earlier messages there. The last test chooses the website and waits for the
 * program to end.
 */
package activity.system;

import static activity.system.AccountSteps.await;
import static activity.system.AccountSteps.awaitMenu;
import static activity.system.AccountSteps.field;
import static activity.system.AccountSteps.mainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import net.ConnPool;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;

/**
 * Account jobs from the login menu, on one booted app: the user agreement, phone
 * binding, unbinding and password recovery by SMS, and visiting the website, which ends the
 * program.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountMenuJobsTest {
	/**
	 * Set only by a_userAgreementPages, so any test run on its own, without the ones before it,
	 * finds it null.
	 */
	private static PhoneSession phone;

	/**
	 * MainMenu keeps flag1 as a byte; the boxed Byte is unboxed and widened to int so it can be
	 * compared with plain numbers such as 88.
	 */
	private static int flag1() {
		return (Byte) field(MainMenu.class, "flag1", mainMenu());
	}

	/**
	 * Gives the newest entry of Connector.SENT_SMS, or null while nothing has been sent. The list
	 * is never cleared here, so after the bind test it is never null again.
	 */
	private static String lastSms() {
		List<String> sent = Connector.SENT_SMS;
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	@Test
	public void a_userAgreementPages() {
		phone = AccountSteps.boot();
		AccountSteps.toLoginMenu(phone);
		AccountSteps.selectMainItem(phone, AccountSteps.MAIN_AGREEMENT);
		phone.key("fire");
		awaitMenu(phone, 110);
		StringBuilder text = new StringBuilder();
		// Builds the expected agreement text: the cells of a row are joined with "|", and rows are
		// separated by "/m". For example, rows [a, b] and [c] give "a|b/mc".
		for (String[] row : GameServer.world().rows("agreement")) {
			text.append(text.length() > 0 ? "/m" : "").append(String.join("|", row));
		}
		assertEquals(text.toString(), ConnPool.getLoginHandler().userProtocol);
		// The agreement opens on page 1, and one press of "right" turns it to page 2.
		assertEquals(1, (byte) (Byte) field(MainMenu.class, "page", mainMenu()));
		phone.key("right");
		assertEquals(2, (byte) (Byte) field(MainMenu.class, "page", mainMenu()));
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_MAIN);
	}

	@Test
	public void b_bindBySms() {
		AccountSteps.selectMainItem(phone, AccountSteps.MAIN_BIND);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_BIND);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the account form");
		phone.text(1, "binder");
		phone.command("确定");
		phone.key("down");
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the password form");
		phone.text(1, "654321");
		phone.command("确定");
		phone.key("down");
		phone.key("fire");
		// The second fire press confirms and sends the bind SMS.
		phone.key("fire");
		await(phone, () -> lastSms() != null, "the bind SMS");
		assertEquals("sms://10690000: BD|binder|654321", lastSms());
		// the tip after the SMS logs in with the account on the next key
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_TREE);
		// The login request recorded as 0x8004 must carry the account that was just bound.
		assertEquals("binder", GameServer.last(0x8004).string("account"));
		assertEquals(1, ConnPool.getLoginHandler().getIsBind());
	}

	@Test
	public void c_unbindBySms() {
		phone.key("soft2");
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_MAIN);
		AccountSteps.selectMainItem(phone, AccountSteps.MAIN_BIND);
		phone.key("fire");
		awaitMenu(phone, AccountSteps.MENU_BIND);
		// Up three times moves to the top of the bind screen. Then right and down reach the unbind
		// tab, which the next wait confirms.
		phone.key("up", 3);
		phone.key("right");
		phone.key("down");
		await(phone, () -> flag1() == 88, "the unbind tab");
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the password form");
		phone.text(1, "654321");
		phone.command("确定");
		phone.key("down");
		phone.key("fire");
		phone.key("fire");
		// The bind SMS is still the last entry when this wait starts, so the check looks for the
		// new message's content instead of for any message.
		await(phone, () -> lastSms().contains("JB"), "the unbind SMS");
		assertEquals("sms://10690000: JB|654321", lastSms());
		phone.key("fire");
	}

	@Test
	public void d_recoverPasswordBySms() {
		phone.key("soft2");
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_MAIN);
		AccountSteps.toLoginScreen(phone);
		AccountSteps.selectEnterItem(phone, AccountSteps.ENTER_FORGOT);
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the new password form");
		phone.text(1, "newpw1");
		phone.text(2, "newpw1");
		phone.command("确定");
		phone.key("fire");
		await(phone, () -> lastSms().contains("ZH"), "the recovery SMS");
		assertEquals("sms://10690000: ZH|newpw1", lastSms());
		// Counts the bind, unbind and recovery messages sent in this run. The assertion holds only
		// when the three SMS tests run together and in order.
		assertEquals(3, Connector.SENT_SMS.size());
		phone.key("fire");
		phone.key("soft2");
		awaitMenu(phone, AccountSteps.MENU_MAIN);
	}

	@Test
	public void e_websiteThenTheProgramEnds() {
		AccountSteps.selectMainItem(phone, AccountSteps.MAIN_WEBSITE);
		phone.key("fire");
		// Choosing the website first raises a quit query; the next fire press answers it, and the
		// program ends.
		assertTrue("website query", (Boolean) field(MainMenu.class, "quitQuery", mainMenu()));
		phone.key("fire");
		await(phone, phone::ended, "the end of the program");
		// The app must have made exactly one platform request, for the world's home URL.
		assertEquals(List.of(GameServer.world().value("urls", "home")), MIDlet.PLATFORM_REQUESTS);
	}
}
