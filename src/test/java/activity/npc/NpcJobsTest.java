package activity.npc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.TipActivity;
import activity.npc.consign.ConsignBuy;
import activity.npc.consign.ConsignPerson;
import activity.npc.consign.ConsignSell;
import activity.smith.NpcVisit;
import data.item.BagItems;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.map.NpcShow;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import net.lorrarix.ConsignHandler;
import net.lorrarix.NpcHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.Request;

/**
 * The NPC service jobs through the real start, one session in order, with the role 剑心
 * on map 1 at the merchant (杂货商, cell 12,11) and the depot keeper (仓库管理员, 15,11): the NPC menu
 * its services build and its hint, the shop, the gamble, the depot, the
 * exchange and the consignment market. The stand-in's goods, depot and listings are
 * world.txt [shops], [gamble], [depots], [exchange], [consign]; money and items reach the client
 * as 0x0323 and 0x0301.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcJobsTest {
	/** The NPCs' cells (world.txt [npcs]). */
	static final int[] MERCHANT = { 12, 11 }, KEEPER = { 15, 11 };
	/** The NPC menu's services (QueryMenu's action values). */
	static final int QUEST = 0xF00, TRADE = 0x1, DEPOT = 0x4, STEAL = 0x80, CONSIGN = 0x100, TIP = 0x200,
			GAMBLE = 0x8000, EXCHANGE = 0x80000;

	private static PhoneSession phone;

	private static NpcHandler npc() {
		return ConnPool.getNpcHandler();
	}

	private static RoleHero hero() {
		return WorldSteps.hero();
	}

	static void await(BooleanSupplier c, String what) {
		NpcVisit.await(phone, c, what);
	}

	/** The screen on top in the given class and its flag, else -1. */
	static int flagOf(Class<? extends Activity> c) {
		Activity a = NpcVisit.top();
		// -1 when the top screen is of another class, so a wait never matches the wrong screen.
		return c.isInstance(a) ? NpcVisit.flag(a) : -1;
	}

	/** The bigflag (mode) of the screen on top. */
	static byte bigflag() {
		return (Byte) NpcVisit.field(Activity.class, "bigflag", NpcVisit.top());
	}

	/** How many items of the code the client's bag holds. */
	static int inBag(String code) {
		return count(BagItems.getInstance(), code);
	}

	/**
	 * Sums the counts of every stack of the code, not just the first one.
	 */
	static int count(ItemsArray items, String code) {
		int n = 0;
		for (int i = 0; i < items.getSize(); i++) {
			if (items.getByIndex(i).itemBase.getCode().equals(code)) {
				n += items.getByIndex(i).getCount();
			}
		}
		return n;
	}

	/** The index in the list of the first item of the code, -1 when none. */
	static int indexOf(ItemsArray items, String code) {
		for (int i = 0; i < items.getSize(); i++) {
			if (items.getByIndex(i).itemBase.getCode().equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * In the NPC menu: picks the row of the service (and sub row) with its number key (rows 1-9)
	 * and returns the row's index.
	 */
	static int choose(PhoneSession phone, int action, int value) {
		Activity menu = NpcVisit.top();
		assertTrue("the NPC menu shows", menu instanceof QueryMenu);
		int[] actions = (int[]) NpcVisit.field(QueryMenu.class, "menusAction", menu);
		byte[] values = (byte[]) NpcVisit.field(QueryMenu.class, "menusValue", menu);
		byte rows = (Byte) NpcVisit.field(QueryMenu.class, "menusCount", menu);
		for (int i = 0; i < rows; i++) {
			// A negative value matches any value, which picks the first row of that service.
			if (actions[i] == action && (values[i] == value || value < 0)) {
				phone.key(Integer.toString(i + 1));
				return i;
			}
		}
		throw new AssertionError(String.format("no row 0x%X/%d in the NPC menu", action, value));
	}

	/** Moves a grid's selection from its first cell to index (right steps through the cells). */
	static void right(PhoneSession phone, int index) {
		// Index 0 is already the first cell, so no key is sent.
		if (index > 0) {
			phone.key("right", index);
		}
	}

	@Test
	public void a_menuAndHint() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		NpcVisit.talkTo(phone, MERCHANT);
		NpcShow merchant = Activity.getNpc();
		// 0x0523 made it answer the fire key and gave it its services; 0x0721 its quest mark (a quest to take)
		assertEquals(1, merchant.getIsShadow());
		// The services are bit flags combined with |. QUEST and CONSIGN are not among them,
		// although the menu below still starts with a quest row.
		assertEquals(TRADE | STEAL | TIP | GAMBLE | EXCHANGE, merchant.getNpcAction());
		assertEquals(0, merchant.getTip());
		Activity menu = NpcVisit.top();
		int[] actions = (int[]) NpcVisit.field(QueryMenu.class, "menusAction", menu);
		assertEquals(7, (byte) (Byte) NpcVisit.field(QueryMenu.class, "menusCount", menu));
		// The expected order of the seven rows. The two TRADE rows are separate sub rows.
		int[] rows = { QUEST, TRADE, TRADE, GAMBLE, STEAL, EXCHANGE, TIP };
		for (int i = 0; i < rows.length; i++) {
			assertEquals("row " + i, rows[i], actions[i]);
		}

		int before = NpcVisit.count(0x0528);
		choose(phone, TIP, -1);
		// The hint request names the NPC by its cell.
		assertEquals("12,11", NpcVisit.awaitRequest(phone, 0x0528, before).string("npc"));
		await(() -> NpcVisit.top() instanceof TipActivity, "the hint");
		assertEquals(0, npc().tipOption);
		assertEquals("剑心，我这里的东西童叟无欺。赌石有风险，出手需谨慎。", npc().tipDesc);
		phone.shot("hint");
		phone.key("fire");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the menu again");
	}

	@Test
	public void b_shopBuySell() {
		int money = hero().getJinbi();
		int herbs = inBag("n101");
		choose(phone, TRADE, 0);
		await(() -> flagOf(BuySell.class) == 102 && npc().salesListOption == 0, "the goods");
		assertEquals(5, npc().salesListItems.getSize());
		assertEquals("n101", npc().salesListItems.getByIndex(0).itemBase.getCode());

		// two herbs (a stack: the quantity input, then the confirmation)
		phone.key("fire");
		phone.key("fire");
		phone.key("fire");
		phone.key("2");
		phone.key("fire");
		int before = NpcVisit.count(0x0502);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0502, before);
		// The goods key is 1-based. The herbs are goods 1, three steps right reach the armour (4),
		// and one step left from there reaches the sword (3).
		assertEquals(1, r.integer("key"));
		assertEquals(2, r.integer("count"));
		// Two herbs for 60 jinbi, that is 30 each.
		await(() -> flagOf(BuySell.class) == 103 && hero().getJinbi() == money - 60, "the herbs bought");
		assertEquals(0, npc().buyOption);
		assertEquals(herbs + 2, inBag("n101"));

		// the cloth armour (goods 4)
		phone.key("fire");
		right(phone, 3);
		phone.key("fire");
		phone.key("fire");
		before = NpcVisit.count(0x0502);
		phone.key("fire");
		assertEquals(4, NpcVisit.awaitRequest(phone, 0x0502, before).integer("key"));
		// The armour costs 1200, after the 60 spent on herbs.
		await(() -> flagOf(BuySell.class) == 103 && inBag("n103") == 1 && hero().getJinbi() == money - 60 - 1200,
				"the armour bought");

		// the iron sword costs 80 silver: refused, nothing moves
		phone.key("fire");
		phone.key("left");
		phone.key("fire");
		phone.key("fire");
		before = NpcVisit.count(0x0502);
		phone.key("fire");
		assertEquals(3, NpcVisit.awaitRequest(phone, 0x0502, before).integer("key"));
		// buyOption 4 is the refusal. jinbi stays at money - 1260 (60 + 1200).
		await(() -> flagOf(BuySell.class) == 103 && npc().buyOption == 4, "the refusal");
		assertEquals(money - 1260, hero().getJinbi());
		assertEquals(0, inBag("n102"));

		// sell the armour (the sell tab; key 1 sells what the cursor is on) for a third of its value
		phone.key("fire");
		phone.key("soft2");
		phone.key("right");
		await(() -> flagOf(BuySell.class) == 102 && bigflag() == BuySell.BIGFLAG_SELL, "the sell tab");
		ItemsArray bag = (ItemsArray) NpcVisit.field(BuySell.class, "items", NpcVisit.top());
		short key = bag.getByIndex(indexOf(bag, "n103")).getKey();
		phone.key("fire");
		right(phone, indexOf(bag, "n103"));
		before = NpcVisit.count(0x0506);
		phone.key("1");
		r = NpcVisit.awaitRequest(phone, 0x0506, before);
		// The sold keys are sent as a bracketed list.
		assertEquals("[" + key + "]", r.string("keys"));
		// A third of the armour's 1200.
		assertEquals(400, r.integer("earned"));
		await(() -> flagOf(BuySell.class) == 103 && hero().getJinbi() == money - 1260 + 400, "the armour sold");
		assertEquals(0, npc().sellResult[0]);
		assertEquals(0, inBag("n103"));
		phone.shot("sold");
		phone.key("fire");
		phone.key("soft2");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the menu again");
	}

	@Test
	public void c_gamble() {
		int money = hero().getJinbi();
		int items = BagItems.getInstance().getSize();
		choose(phone, GAMBLE, -1);
		await(() -> flagOf(BuySell.class) == 102 && npc().gambleOption == 0, "the gamble goods");
		assertEquals(2, npc().gambleCount);
		assertEquals("神秘长剑", npc().gambleItems.getByIndex(0).getName());
		phone.key("fire");
		phone.key("fire");
		int before = NpcVisit.count(0x0532);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0532, before);
		assertEquals(1, r.integer("gamble"));
		// 1000 jinbi is 10 silver, the amount in the result text below.
		assertEquals(1000, r.integer("price"));
		await(() -> flagOf(BuySell.class) == 103 && hero().getJinbi() == money - 1000
				&& BagItems.getInstance().getSize() == items + 1, "the gamble's outcome");
		// what the sword turned out to be is in the bag now
		ItemValue got = BagItems.getInstance().getByIndex(items);
		assertEquals("你花了10银，得到了【" + got.getName() + "】。", npc().gambleResult);
		assertEquals(r.string("got"), got.getName());
		phone.shot("gamble");
		NpcVisit.back(phone);
	}

	@Test
	public void d_depot() {
		NpcVisit.talkTo(phone, KEEPER);
		int money = hero().getJinbi();
		int herbs = inBag("n101");
		choose(phone, DEPOT, 0);
		await(() -> flagOf(DepotMenu.class) == 102 && npc().depotListItems != null, "the depot");
		// world.txt [depots]: 30 silver, five herbs and two gem shards
		assertEquals(3000, npc().depotListMoney);
		assertEquals(5, count(npc().depotListItems, "n101"));

		// take the herbs out (key 1: the whole stack under the cursor)
		phone.key("fire");
		int before = NpcVisit.count(0x0516);
		phone.key("1");
		Request r = NpcVisit.awaitRequest(phone, 0x0516, before);
		// num0 is the whole stack of 5.
		assertEquals(5, r.integer("num0"));
		await(() -> flagOf(DepotMenu.class) == 103, "the herbs taken out");
		assertEquals(0, npc().getResult[0]);
		assertEquals(herbs + 5, inBag("n101"));

		// sort (key *): ItemHandler 0x0310 with the depot's option + 1, the depot's list back
		phone.key("fire");
		before = NpcVisit.count(0x0310);
		phone.key("star");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x0310, before).option);
		await(() -> flagOf(DepotMenu.class) == 90, "the sorted depot");
		// With the herbs taken out, only one stack is left: the two gem shards.
		assertEquals(1, ConnPool.getItemHandler().depotListItems.getSize());
		assertEquals(2, count(ConnPool.getItemHandler().depotListItems, "n106"));

		// take 10 silver out (key #, the silver field)
		phone.key("fire");
		// # opens the money row, right moves to the silver field, and 1 then 0 type 10 silver
		// (1000 jinbi).
		phone.key("pound");
		phone.key("right");
		phone.key("1");
		phone.key("0");
		before = NpcVisit.count(0x0524);
		phone.key("fire");
		assertEquals(1000, NpcVisit.awaitRequest(phone, 0x0524, before).integer("money"));
		// Flag 91 is the money result.
		await(() -> flagOf(DepotMenu.class) == 91 && hero().getJinbi() == money + 1000, "the money taken out");
		assertEquals(1000, npc().depotGetMoneyReal);

		// the put tab: store the herbs, then 5 silver
		phone.key("fire");
		phone.key("soft2");
		phone.key("right");
		await(() -> flagOf(DepotMenu.class) == 102 && bigflag() == DepotMenu.BIGFLAG_DEPOT_PUT,
				"the put tab");
		ItemsArray storable = (ItemsArray) NpcVisit.field(DepotMenu.class, "items", NpcVisit.top());
		phone.key("fire");
		right(phone, indexOf(storable, "n101"));
		before = NpcVisit.count(0x0518);
		phone.key("1");
		// Every herb goes in: the earlier ones plus the 5 taken out.
		assertEquals(herbs + 5, NpcVisit.awaitRequest(phone, 0x0518, before).integer("num0"));
		await(() -> flagOf(DepotMenu.class) == 103, "the herbs stored");
		assertEquals(0, npc().putResult[0]);
		assertEquals(0, inBag("n101"));
		phone.key("fire");
		phone.key("pound");
		phone.key("right");
		phone.key("5");
		before = NpcVisit.count(0x0526);
		phone.key("fire");
		assertEquals(500, NpcVisit.awaitRequest(phone, 0x0526, before).integer("money"));
		await(() -> flagOf(DepotMenu.class) == 91 && hero().getJinbi() == money + 500, "the money stored");
		// 30 silver - 10 taken out + 5 stored = 25.
		assertEquals("存入了5银，仓库里现有25银。", npc().depotPutMoneyTip);
		phone.shot("depot");

		// take everything out (the take-out tab, key 1 per stack) and come back: fire on the tab of the
		// empty list keeps the tabs, so key 1 has no item to take (a focused empty grid crashed on it)
		phone.key("fire");
		phone.key("soft2");
		phone.key("left");
		await(() -> flagOf(DepotMenu.class) == 102 && bigflag() == DepotMenu.BIGFLAG_DEPOT_GET, "the take-out tab");
		phone.key("fire");
		// Counts down so that after each take the list must have exactly n stacks left.
		for (int left = npc().depotListItems.getSize() - 1; left >= 0; left--) {
			int n = left;
			await(() -> flagOf(DepotMenu.class) == 101, "the take-out list");
			before = NpcVisit.count(0x0516);
			phone.key("1");
			NpcVisit.awaitRequest(phone, 0x0516, before);
			await(() -> flagOf(DepotMenu.class) == 103 && npc().depotListItems.getSize() == n, "a stack taken out");
			phone.key("fire");
		}
		// The depot is reopened to get a fresh screen on the now empty list.
		NpcVisit.talkTo(phone, KEEPER);
		choose(phone, DEPOT, 0);
		await(() -> flagOf(DepotMenu.class) == 102 && npc().depotListItems.getSize() == 0, "the empty depot");
		phone.key("fire");
		phone.key("1");
		assertEquals("the empty take-out list keeps the tabs", 102, flagOf(DepotMenu.class));
		NpcVisit.back(phone);
	}

	@Test
	public void e_exchange() {
		NpcVisit.talkTo(phone, MERCHANT);
		int money = hero().getJinbi();
		int rubies = inBag("gem1");
		choose(phone, EXCHANGE, 0);
		await(() -> flagOf(Exchange.class) == 102 && npc().exchangeItems != null, "the exchange goods");
		assertEquals(2, npc().exchangeItems.getSize());
		// the steel sword for 10 silver and a ruby: asked first, then done
		phone.key("fire");
		phone.key("fire");
		phone.key("fire");
		phone.key("fire");
		int before = NpcVisit.count(0x0542);
		phone.key("fire");
		// Option 0 only asks; option 1 below carries the exchange out.
		assertEquals(0, NpcVisit.awaitRequest(phone, 0x0542, before).option);
		await(() -> flagOf(Exchange.class) == 111, "the exchange's question");
		assertEquals("兑换【精钢剑】×1需要10银、红宝石×1，确定兑换吗？", npc().exchangeBuyString);
		before = NpcVisit.count(0x0542);
		phone.key("fire");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x0542, before).option);
		// 1000 jinbi is the 10 silver in the question.
		await(() -> flagOf(Exchange.class) == 103 && inBag("n107") == 1 && hero().getJinbi() == money - 1000,
				"the steel sword for the money");
		assertEquals(0, npc().exchangeBuyOption);
		assertEquals(rubies - 1, inBag("gem1"));
		phone.shot("exchange");
		NpcVisit.back(phone);
	}

	@Test
	public void f_consign() {
		NpcVisit.talkTo(phone, KEEPER);
		ConsignHandler market = ConnPool.getConsignHandler();
		int money = hero().getJinbi();
		choose(phone, CONSIGN, -1);
		await(() -> flagOf(ConsignBuy.class) == 102, "the market");
		// search by a name typed in the form (key 1), in the category chosen in the tree (key 3)
		phone.key("1");
		await(() -> phone.describe().startsWith("form"), "the search form");
		phone.text(1, "甲");
		phone.command("确定");
		phone.key("fire");
		int before = NpcVisit.count(0x0E06);
		phone.key("3");
		assertEquals("甲", NpcVisit.awaitRequest(phone, 0x0E06, before).string("name"));
		// The search result shows with flag 0.
		await(() -> flagOf(ConsignBuy.class) == 0 && market.listCount == 1, "the listings found");
		assertEquals("布甲", market.listItems.getByIndex(0).getName());
		assertEquals("老王", market.listOwner[0]);

		// buy it
		phone.key("right", 2);
		phone.key("fire");
		phone.key("fire");
		before = NpcVisit.count(0x0E04);
		phone.key("fire");
		// The listing is identified by the listing id 3 from [consign], not by its row.
		assertEquals(3, NpcVisit.awaitRequest(phone, 0x0E04, before).integer("listing"));
		// The armour listed for 900 jinbi.
		await(() -> flagOf(ConsignBuy.class) == 103 && inBag("n103") == 1 && hero().getJinbi() == money - 900,
				"the armour bought");

		// list it for 1 gold (the sell tab): the custody fee is 5 %
		phone.key("fire");
		phone.key("up");
		phone.key("right");
		await(() -> flagOf(ConsignSell.class) == 102, "the sell tab");
		ItemsArray bag = (ItemsArray) NpcVisit.field(ConsignSell.class, "items", NpcVisit.top());
		phone.key("fire");
		right(phone, indexOf(bag, "n103"));
		phone.key("fire");
		phone.key("fire");
		// Down moves to the price field, and 1 means 1 gold (10000 jinbi). The fee is 5 % of that:
		// 500.
		phone.key("down");
		phone.key("1");
		before = NpcVisit.count(0x0E02);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0E02, before);
		assertEquals(10000, r.integer("price"));
		assertEquals(500, r.integer("fee"));
		int listing = r.integer("listing");
		await(() -> NpcVisit.top() instanceof TipActivity && inBag("n103") == 0
				&& hero().getJinbi() == money - 900 - 500, "the listing and its fee");
		assertEquals(0, market.sellOption);

		// my listings: withdraw it, back into the bag
		phone.key("fire");
		phone.key("soft2");
		phone.key("right");
		await(() -> flagOf(ConsignPerson.class) == 102 && market.personCount == 1, "my listings");
		// Withdrawal uses the listing id the listing request returned.
		assertEquals(listing, market.personItemsID[0]);
		phone.key("fire");
		phone.key("fire");
		phone.key("fire");
		before = NpcVisit.count(0x0E10);
		phone.key("fire");
		assertEquals(listing, NpcVisit.awaitRequest(phone, 0x0E10, before).integer("listing"));
		await(() -> flagOf(ConsignPerson.class) == 103 && inBag("n103") == 1, "the listing withdrawn");
		assertEquals(0, market.cancelOption);
		// No error text on success.
		assertNull(market.cancelError);
		phone.shot("consign");
		NpcVisit.back(phone);
	}
}
