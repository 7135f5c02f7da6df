/*
 * Drives the mall, recharge, currency exchange, activity board and rankings by simulated key
 * presses on one phone session. It checks each result twice: in the client's handler fields, and
 * in the server-side records read through GameServer and SystemJobs. JUnit runs the tests in name
 * order, and they share the static phone and hero id. Only a_ creates the session and enters the
 * world, and each later test starts where the previous one stopped: b_ on the shop menu, c_ and d_
 * in the world. Every step presses keys, then waits for a screen flag or a recorded request before
 * asserting.
 */
package activity.user.shop;

import static activity.user.sys.SystemSteps.await;
import static activity.user.sys.SystemSteps.awaitOn;
import static activity.user.sys.SystemSteps.flag;
import static activity.user.sys.SystemSteps.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.system.Recharge;
import activity.user.ActionBbs;
import activity.user.TopList;
import activity.user.sys.SystemSteps;
import control.menu.MenuBox;
import data.recharge.RechargeInfo;
import data.shop.ItemValueShop;
import game.WorldSteps;
import javax.microedition.io.Connector;
import net.ConnPool;
import net.lorrarix.ActivityHandler;
import net.lorrarix.RechargeHandler;
import net.lorrarix.RoleHandler;
import net.lorrarix.ShopHandler;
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
 * The mall, recharge, the activity board and the rankings through the real
 * start, one after the other on one hero (剑心: 5000 copper, 100 jinquan, 10 yuanbao; world.txt
 * [role money], [mall goods], [recharge], [activities], [rankings]).
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallJobsTest {
	/**
	 * Indexes into the array returned by SystemJobs.money; a_ asserts that a yuanbao purchase
	 * raises the CONSUME slot by the amount paid.
	 */
	private static final int JINQUAN = 1, YUANBAO = 2, CONSUME = 6;
	/**
	 * Created only in a_ and reused by every later test, so b_ to d_ cannot run without a_ before
	 * them.
	 */
	private static PhoneSession phone;
	/**
	 * The hero's id, the key for every SystemJobs lookup of server-side money, items and settings.
	 */
	private static int me;

	/**
	 * Looked up from ConnPool on each call rather than cached in a field.
	 */
	private static RoleHandler roles() {
		return ConnPool.getRoleHandler();
	}

	private static ShopHandler shop() {
		return ConnPool.getShopHandler();
	}

	/** In the shop's grid: the goods at index, bought with the popup's row (0 yuanbao when both, else the only one). */
	private static Request buy(int index, int popupRow) {
		// The top screen must already be the Shop; otherwise the cast throws.
		Shop s = (Shop) top();
		control.grid.ItemsGrid grid = (control.grid.ItemsGrid) AccountSteps.field(Shop.class, "grid", s);
		// Steps the selection one key at a time toward index, at most ten presses; from 0 to index
		// 2 that is right, right. The assert after the loop catches an index that was never
		// reached.
		for (int i = 0; i < 10 && grid.getSelectedID() != index; i++) {
			phone.key(grid.getSelectedID() < index ? "right" : "left");
		}
		assertEquals(index, grid.getSelectedID());
		// Cleared so that GameServer.last(0x0C06) below can only return this purchase, not one
		// from an earlier call.
		GameServer.clearRequests();
		phone.key("fire");
		await(phone, () -> flag() == 104, "the goods' description");
		// The first fire opened the description; this second one opens the currency popup.
		phone.key("fire");
		await(phone, () -> flag() == 105, "the currency menu");
		for (int i = 0; i < popupRow; i++) {
			phone.key("down");
		}
		phone.key("fire");
		// Any flag other than the popup's means the popup is gone; 108 is the count prompt handled
		// just below.
		await(phone, () -> flag() != 105, "the purchase sent or its count asked");
		if (flag() == 108) {
			// a stackable item sold singly: the count (1)
			phone.key("soft1");
		}
		// Waits for both the answer screen and the recorded request, so the returned request
		// belongs to the answer now shown.
		await(phone, () -> flag() == 103 && GameServer.last(0x0C06) != null, "the purchase's answer");
		Request r = GameServer.last(0x0C06);
		// Dismisses the answer and waits for the grid, so the next call starts from the grid.
		phone.key("fire");
		await(phone, () -> flag() == 101, "the grid again");
		return r;
	}

	@Test
	public void a_mallPromotionsAndPurchases() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		SystemSteps.closeBulletins(phone);
		me = WorldSteps.hero().getId();
		// Snapshot taken before anything is bought; the assertions below measure each purchase
		// against it.
		Before before = new Before();
		SystemSteps.social(phone, SystemSteps.SOCIAL_MALL);
		awaitOn(phone, ShopMenu.class);
		phone.key("fire");
		await(phone, () -> SystemSteps.on(ShopBbs.class) && flag() == 101, "the mall's board");
		// the promotions
		phone.key("down");
		phone.key("fire");
		await(phone, () -> flag() == ShopBbs.FLAG_ACTIVITY, "the promotions");
		assertEquals(GameServer.world().value("mall", "promotion"), shop().promotionDesc);
		// soft2 leaves the promotions; up moves back to the first board entry, and fire opens the
		// goods.
		phone.key("soft2");
		phone.key("up");
		phone.key("fire");
		await(phone, () -> SystemSteps.on(Shop.class) && flag() == 102, "the goods");
		// the four tabs' goods as [mall goods] lists them
		assertArrayEquals(new short[] { 3, 2, 1, 1 }, shop().listAllCount);
		// The first goods of the first tab: a pack of five whose jinquan price is 15.
		ItemValueShop pack = (ItemValueShop) shop().listAllItems[0].getByIndex(0);
		assertEquals(5, pack.getCount());
		assertEquals(15, pack.jinquanDiscount);
		phone.key("fire");
		await(phone, () -> flag() == 101, "the grid");

		// five healing potions for 15 jinquan
		Request r = buy(0, 1);
		assertEquals(1, r.integer("pay"));
		// The deduction is checked on the server record and on the client's hero, so both sides
		// must agree.
		assertEquals(before.money[JINQUAN] - 15, SystemJobs.money(me)[JINQUAN]);
		assertEquals(before.hp + 5, SystemJobs.count(me, "hp1"));
		assertEquals(before.money[JINQUAN] - 15, WorldSteps.hero().getJinquan());
		assertTrue(shop().buyDesc.contains("15金券"));

		// an experience scroll for 6 yuanbao, with 6 consumption points
		r = buy(1, 0);
		assertEquals(3, r.integer("pay"));
		assertEquals(before.money[YUANBAO] - 6, SystemJobs.money(me)[YUANBAO]);
		assertEquals(before.money[CONSUME] + 6, SystemJobs.money(me)[CONSUME]);
		assertEquals(before.exp + 1, SystemJobs.count(me, "exp1"));
		assertEquals(before.money[YUANBAO] - 6, WorldSteps.hero().getYuanbao());

		// a ruby for 20 yuanbao: too little money, nothing moves
		int[] money = SystemJobs.money(me);
		r = buy(2, 0);
		assertArrayEquals(money, SystemJobs.money(me));
		assertEquals(before.gem, SystemJobs.count(me, "gem1"));
		assertTrue(shop().buyDesc.contains("元宝不足"));
		// Two right soft keys leave the shop for the shop menu, where b_ starts.
		phone.key("soft2");
		phone.key("soft2");
		awaitOn(phone, ShopMenu.class);
	}

	@Test
	public void b_rechargeCardSmsAndExchange() {
		// The card and SMS charges below must leave this balance untouched; the exchange is
		// measured from it too.
		int[] money = SystemJobs.money(me);
		RechargeHandler handler = ConnPool.getRechargeHandler();
		MenuBox menu = (MenuBox) AccountSteps.field(ShopMenu.class, "menu", top());
		// Entry 1 of the shop menu opens the recharge screen.
		SystemSteps.choose(phone, menu, 1);
		await(phone, () -> SystemSteps.on(Recharge.class) && flag() == Recharge.FLAG_FIRST, "the recharge screen");
		// the menus: notice, SMS (5), card (2); a frame draws the selection before it counts
		assertArrayEquals(new byte[] { 0, 5, 2 }, (byte[]) AccountSteps.field(Recharge.class, "menus", top()));
		phone.key("up");
		// Lets a frame draw the moved selection before fire is pressed, as noted above.
		phone.waitMs(300);
		phone.key("fire");
		await(phone, () -> flag() == Recharge.FLAG_AGREE, "the card agreement");
		// the agreement is read once, then the card screen
		for (int i = 0; i < 4 && flag() != Recharge.FLAG_CARD; i++) {
			phone.key("soft1");
			phone.waitMs(300);
		}
		assertEquals(Recharge.FLAG_CARD, flag());
		phone.key("soft1");
		await(phone, () -> flag() == Recharge.FLAG_CARD_INPUT, "the card input");
		// Types "1" three times for the card number and, after moving down, "8" twice for the
		// password; the asserts below read back "111" and "88".
		phone.key("1", 3);
		phone.key("down");
		phone.key("8", 2);
		phone.key("soft1");
		phone.key("soft1");
		// Waits for the handler's text, the recorded request and the tip flag together, so the
		// assertions read a settled answer.
		await(phone, () -> handler.cardDes != null && GameServer.last(0x1202) != null
				&& (Boolean) AccountSteps.field(Recharge.class, "isTip", top()), "the card's answer");
		Request card = GameServer.last(0x1202);
		assertEquals("111", card.string("card"));
		assertEquals("88", card.string("password"));
		assertEquals(1, card.integer("pid"));
		assertEquals(10, card.integer("money"));
		// billing: unpaid, nothing credited
		assertTrue(handler.cardDes.contains("没有到账"));
		assertArrayEquals(money, SystemJobs.money(me));
		phone.key("fire");
		await(phone, () -> flag() == Recharge.FLAG_CARD, "back to the cards");

		// the SMS charge goes to the phone's SMS stand-in
		int sent = Connector.SENT_SMS.size();
		phone.key("soft2");
		await(phone, () -> flag() == Recharge.FLAG_FIRST, "the first screen");
		phone.key("up");
		phone.waitMs(300);
		phone.key("fire");
		await(phone, () -> flag() == Recharge.FLAG_AGREE, "the SMS agreement");
		for (int i = 0; i < 4 && flag() != Recharge.FLAG_FEE_MO_PAY; i++) {
			phone.key("soft1");
			phone.waitMs(300);
		}
		assertEquals(Recharge.FLAG_FEE_MO_PAY, flag());
		phone.key("soft1");
		phone.key("soft1");
		await(phone, () -> Connector.SENT_SMS.size() > sent, "the charge SMS");
		// The message itself is passed as the failure text, so a wrong prefix shows what was
		// actually sent.
		assertTrue(Connector.SENT_SMS.get(sent), Connector.SENT_SMS.get(sent).startsWith("sms://10669000: CZ1#"));
		assertEquals(1, RechargeInfo.SMS_RESULT);
		assertArrayEquals(money, SystemJobs.money(me));
		phone.key("soft1");
		await(phone, () -> flag() == Recharge.FLAG_FEE_MO_PAY, "the charge points");
		// Two right soft keys return to the shop menu for the exchange.
		phone.key("soft2");
		phone.key("soft2");
		awaitOn(phone, ShopMenu.class);

		// exchange 3 yuanbao for 30 jinquan, then leave (0x1208)
		menu = (MenuBox) AccountSteps.field(ShopMenu.class, "menu", top());
		SystemSteps.choose(phone, menu, 2);
		await(phone, () -> SystemSteps.on(Recharge.class) && flag() == Recharge.FLAG_EXCHANGE, "the exchange");
		// Three yuanbao; the asserts show the exchange turning 3 into 30 jinquan.
		phone.key("3");
		phone.key("soft1");
		phone.key("soft1");
		// Waits for the request and for the screen's flagoption to reach 10, so both handler
		// values are filled in.
		await(phone, () -> flag() == Recharge.FLAG_EXCHANGE && GameServer.last(0x1206) != null
				&& (Byte) AccountSteps.field(Recharge.class, "flagoption", top()) == 10, "the exchange's answer");
		assertEquals(3, handler.yuanbao);
		assertEquals(30, handler.jinquan);
		assertEquals(money[YUANBAO] - 3, SystemJobs.money(me)[YUANBAO]);
		assertEquals(money[JINQUAN] + 30, SystemJobs.money(me)[JINQUAN]);
		assertEquals(money[JINQUAN] + 30, WorldSteps.hero().getJinquan());
		// Leaving the exchange sends 0x1208 and returns to the world, where c_ starts.
		phone.key("soft2");
		await(phone, () -> GameServer.last(0x1208) != null && AccountSteps.screen().equals("GameController FLAG_WORLD"),
				"the world after exchanging");
	}

	@Test
	public void c_activityBoard() {
		ActivityHandler h = ConnPool.getActivityHandler();
		SystemSteps.system(phone, SystemSteps.SYS_ACTIVITIES);
		// The board opens on the activity running now; its id is 1.
		await(phone, () -> SystemSteps.on(ActionBbs.class) && flag() == 110, "the activity running now");
		assertEquals(1, h.activityId);
		phone.key("fire");
		await(phone, () -> flag() == 113, "its details");
		assertTrue(h.detail.startsWith("双倍经验活动"));
		// Fire closes the details; down and fire open today's board.
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		await(phone, () -> flag() == 111, "today's board");
		assertEquals(2, h.count);
		assertEquals("世界首领", h.titles[1]);
		assertEquals(2, h.followCount);
		// today's first entry, then the second of those that follow
		phone.key("fire");
		phone.key("fire");
		// Waits until the detail is no longer pending, the 0x1706 request is recorded and the
		// screen's smallflag is 103.
		await(phone, () -> h.checkDetailEnable == false && GameServer.last(0x1706) != null
				&& (Byte) AccountSteps.field(ActionBbs.class, "smallflag", top()) == 103, "today's entry");
		assertEquals(0, GameServer.last(0x1706).integer("type"));
		assertEquals(1, GameServer.last(0x1706).integer("id"));
		// The entry's text equals the details shown earlier, so both belong to the same activity.
		assertEquals(h.detail, h.checkDetail);
		phone.key("fire");
		phone.key("up");
		phone.key("right");
		phone.key("fire");
		phone.key("down");
		// Cleared so the awaited 0x1706 is the later entry's request, not the one still recorded
		// from the first entry.
		GameServer.clearRequests();
		phone.key("fire");
		await(phone, () -> GameServer.last(0x1706) != null
				&& (Byte) AccountSteps.field(ActionBbs.class, "smallflag", top()) == 103, "a later entry");
		assertEquals(1, GameServer.last(0x1706).integer("type"));
		assertEquals(4, GameServer.last(0x1706).integer("id"));
		assertTrue(h.checkDetail.startsWith("竞技大赛"));
		phone.key("fire");
		// Back in the world so d_ can open the system menu.
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void d_rankings() {
		SystemSteps.system(phone, SystemSteps.SYS_RANKINGS);
		await(phone, () -> flag() == 110, "the rankings menu");
		phone.key("fire");
		await(phone, () -> SystemSteps.on(TopList.class) && flag() == 102, "the level ranking");
		assertEquals(0, roles().topListtype);
		assertEquals("小美", roles().topListInfos[0].roleName);
		assertEquals(WorldSteps.hero().getAbility().level, roles().topListlevel);
		// The rank the client shows matches the rank recorded in the last 0x0233 request.
		assertEquals(GameServer.last(0x0233).integer("rank"), roles().topListrank);
		// Each right press moves to the next ranking, tabs 1 to 5; t is a final copy so the lambda
		// can use it.
		for (int tab = 1; tab <= 5; tab++) {
			int t = tab;
			// Cleared so last(0x0233) refers to this tab's request, and its option must equal t.
			GameServer.clearRequests();
			phone.key("right");
			await(phone, () -> GameServer.last(0x0233) != null && GameServer.last(0x0233).option == t && flag() == 102
					&& roles().topListtype == t, "ranking " + t);
			if (t == 4) {
				// honour: the hero's credit leads, with its title
				assertEquals(1, roles().topListrank);
				assertEquals("见习骑士", roles().topListtitle);
				assertEquals(SystemJobs.money(me)[4], roles().topListcredit);
			}
		}
		// the guilds, and the first one's details (FactionHandler 0x1348)
		assertEquals(2, roles().topListCount);
		assertEquals("晨曦之盾", roles().topListInfos[0].listInfo.name);
		phone.key("fire");
		await(phone, () -> flag() == 101, "the guild rows");
		// Two presses from the guild rows open the first guild's details.
		phone.key("fire");
		phone.key("fire");
		await(phone, () -> flag() == 103, "the guild's details");
		assertEquals(1, GameServer.last(0x1348).integer("listPosi"));
		assertEquals(2400, ConnPool.getFactionHandler().viewOtherScore);
		phone.key("fire");
		SystemSteps.backToWorld(phone);
	}

	/** What the hero holds before shopping. */
	private static final class Before {
		final int[] money = SystemJobs.money(me);
		final int hp = SystemJobs.count(me, "hp1"), exp = SystemJobs.count(me, "exp1"), gem = SystemJobs.count(me, "gem1");
	}
}
