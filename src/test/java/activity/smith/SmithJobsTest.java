package activity.smith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.npc.QueryMenu;
import data.item.BagItems;
import data.item.EquipItems;
import data.item.ItemValue;
import data.item.ItemsArray;
import game.role.RoleHero;
import module.SelectItem;
import net.ConnPool;
import net.lorrarix.NpcHandler;
import net.lorrarix.SmithHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.Request;

/**
 * The smith jobs through the real start, one session in order, at the smith of map 1
 * (rows 1 repair, 2 punch, 3 inject, 4 compose, 5 attach magic, 6 enhance): repair what the role
 * wears and then everything, paying the cost; punch a socket into the armour; remould:
 * inject refused without the rune, compose the rune, inject it, attach magic to the sword,
 * enhance it with an assistant, and the next level refused without its materials. The role is
 * 月影, whose worn sword and armour world.txt seeds worn down, with the smith's materials.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmithJobsTest {
	/**
	 * Static because the tests run in name order on one session: a_ opens it, walks to the smith
	 * and leaves its menu up, and c_ shuts it down.
	 */
	private static PhoneSession phone;

	private static SmithHandler smith() {
		return ConnPool.getSmithHandler();
	}

	private static NpcHandler npc() {
		return ConnPool.getNpcHandler();
	}

	private static RoleHero hero() {
		return NpcVisit.hero();
	}

	private static void await(java.util.function.BooleanSupplier c, String what) {
		NpcVisit.await(phone, c, what);
	}

	/** The flag of the screen on top when it is of that class, else -100. */
	private static int flagOf(Class<? extends Activity> c) {
		Activity a = NpcVisit.top();
		// -100 is returned for any other screen, a value none of the flags waited for can take.
		return c.isInstance(a) ? NpcVisit.flag(a) : -100;
	}

	private static int durability(ItemValue i) {
		return i.itemBase.getEquipProp().getCurDurability();
	}

	private static ItemValue bag(String code) {
		return BagItems.getInstance().getByCode(code);
	}

	/** Back from a smith screen to the smith's menu. */
	private static void toMenu() {
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the smith's menu");
	}

	/** In a remould screen's item picker: moves to the item of that code and takes it (and one of a stack). */
	private static void pick(String code) {
		await(() -> flagOf(Remoulding.class) == 107, "the item picker");
		SelectItem select = (SelectItem) NpcVisit.field(Remoulding.class, "selectItem", NpcVisit.top());
		ItemsArray items = select.getItems();
		int index = -1;
		for (int i = 0; i < items.getSize(); i++) {
			if (items.getByIndex(i).itemBase.getCode().equals(code)) {
				// When several items share the code, the last one wins, and the picker is moved
				// right that many times from the first item.
				index = i;
			}
		}
		assertTrue(code + " is offered", index >= 0);
		phone.key("right", index);
		// Up to three presses, stopping once the picker closes, because a stacked item asks how
		// many to take.
		for (int i = 0; i < 3 && flagOf(Remoulding.class) == 107; i++) {
			phone.key("fire");
		}
	}

	private static ItemValue slot(int i) {
		return ((ItemValue[]) NpcVisit.field(Remoulding.class, "items", NpcVisit.top()))[i];
	}

	/** Confirms the remould (key 0, then the query) and waits for the answer's tip. */
	private static Request confirm(int type) {
		phone.key("0");
		await(() -> flagOf(Remoulding.class) == 104, "the remould query");
		// Counted after the query shows and before fire, so only the request of this confirmation
		// is awaited.
		int before = NpcVisit.count(type);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, type, before);
		// The tip (flag 103) is waited for too, so callers can read the handler's result as soon
		// as this returns.
		await(() -> flagOf(Remoulding.class) == 103, "the remould's answer");
		return r;
	}

	@Test
	public void a_repair() {
		phone = new PhoneSession();
		NpcVisit.enter(phone);
		NpcVisit.talkTo(phone, NpcVisit.SMITH);
		int jinbi = hero().getJinbi();
		// Equip slot 2 holds the sword; the armour is not worn but kept in the bag.
		ItemValue sword = EquipItems.getInstance().get((byte) 2);
		ItemValue armour = bag("armor1");
		assertEquals(12, durability(sword));
		assertEquals(10, durability(armour));

		// the equipped items: one worn-down sword, 18 points for 2 copper each, and the smith's fee
		phone.key("1");
		await(() -> flagOf(Repair.class) == 101, "the repair menu");
		phone.key("3");
		await(() -> flagOf(Repair.class) == 0, "the equipped items to repair");
		assertEquals(2, NpcVisit.awaitRequest(phone, 0x0508, 0).option);
		assertEquals(1, npc().repairCostCount);
		// The sword goes from 12 to 30, which is 18 points × 2 = 36, plus a fee of 10, making 46.
		// The hero is then charged only the 36.
		assertEquals(10 + 36, npc().repairCostMoney);
		phone.key("fire");
		int before = NpcVisit.count(0x0510);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0510, before);
		assertEquals(2, r.integer("key"));
		await(() -> flagOf(Repair.class) == 103, "the repair's answer");
		assertEquals(0, npc().repairItemOption);
		assertEquals(30, durability(EquipItems.getInstance().get((byte) 2)));
		assertEquals(jinbi - 36, hero().getJinbi());

		// everything: the armour in the bag is left, 20 points for 3 copper each, and the fee
		phone.key("fire");
		phone.key("soft2");
		await(() -> flagOf(Repair.class) == 101, "the repair menu");
		phone.key("1");
		await(() -> flagOf(Repair.class) == 104, "the repair-all query");
		// The armour goes from 10 to 30, which is 20 points × 3 = 60, plus the fee of 10, making
		// 70, all of it charged.
		assertEquals(10 + 60, npc().repairCostMoney);
		before = NpcVisit.count(0x0512);
		phone.key("fire");
		NpcVisit.awaitRequest(phone, 0x0512, before);
		await(() -> flagOf(Repair.class) == 103, "the repair-all answer");
		assertEquals(0, npc().repairItemsOption);
		assertEquals(30, durability(bag("armor1")));
		assertEquals(jinbi - 36 - 70, hero().getJinbi());
		phone.shot("repaired");
		phone.key("fire");
		toMenu();
	}

	@Test
	public void b_punch() {
		int jinbi = hero().getJinbi();
		// No socket yet; the punch raises the maximum from 0 to 1.
		assertEquals(0, bag("armor1").itemBase.getMaxHole());
		phone.key("2");
		await(() -> flagOf(Punch.class) == 101, "the items to punch");
		// the armour comes first; its detail, then the question, then the punch
		phone.key("fire");
		phone.key("fire");
		int before = NpcVisit.count(0x1400);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x1400, before);
		assertEquals(bag("armor1").getKey(), r.integer("item"));
		await(() -> flagOf(Punch.class) == 103, "the punch's answer");
		assertEquals(0, smith().punchOption);
		assertEquals(1, bag("armor1").itemBase.getMaxHole());
		// its value (300 copper) times the factor of its colour (1)
		assertEquals(jinbi - 300, hero().getJinbi());
		phone.shot("punched");
		phone.key("fire");
		toMenu();
	}

	@Test
	public void c_remould() {
		// inject: the armour's new socket and the rune-word drawing, but no rune in the bag: refused
		phone.key("3");
		await(() -> flagOf(Remoulding.class) == 101, "the inject screen");
		phone.key("soft1");
		pick("armor1");
		phone.key("right");
		phone.key("soft1");
		pick("m101");
		await(() -> flagOf(Remoulding.class) == 101 && slot(2) != null, "the drawing's runes");
		// A key of -1 marks a rune the drawing needs that is not in the bag; that is why the
		// inject is refused (option 2).
		assertEquals(-1, slot(2).getKey());
		confirm(0x1402);
		assertEquals(2, smith().injectOption);
		phone.key("fire");
		toMenu();

		// compose the rune from two iron ingots
		phone.key("4");
		await(() -> flagOf(Remoulding.class) == 101, "the compose screen");
		// confirming before a drawing is chosen: refused, nothing sent, the screen still usable
		int composes = NpcVisit.count(0x1418);
		phone.key("0");
		await(() -> flagOf(Remoulding.class) == 103, "the refusal tip");
		phone.key("fire");
		await(() -> flagOf(Remoulding.class) == 101, "the compose screen after the refusal");
		assertEquals(composes, NpcVisit.count(0x1418));
		phone.key("fire");
		// The screen is captured once so that both lambdas read modules of this same screen, not
		// of whatever is on top.
		Activity remould = NpcVisit.top();
		await(() -> NpcVisit.field(SmithSelectItem.class, "first", NpcVisit.field(Remoulding.class, "compseModule", remould)) != null,
				"the compose menu");
		phone.key("fire");
		await(() -> NpcVisit.field(SmithSelectItem.class, "second", NpcVisit.field(Remoulding.class, "compseModule", remould)) != null,
				"the runes to compose");
		phone.key("fire");
		await(() -> flagOf(Remoulding.class) == 101 && slot(0) != null, "the recipe");
		assertEquals("m102", NpcVisit.awaitRequest(phone, 0x1412, 0).string("code"));
		// The recipe's material, m106, goes into slot 0 from the bag; composing uses it up
		// (asserted null below).
		assertEquals(bag("m106").getKey(), slot(0).getKey());
		confirm(0x1418);
		assertEquals(0, smith().composeOption);
		assertNotNull(bag("m102"));
		assertNull(bag("m106"));
		phone.key("fire");
		toMenu();

		// inject again: the rune is there now
		phone.key("3");
		await(() -> flagOf(Remoulding.class) == 101, "the inject screen");
		phone.key("soft1");
		pick("armor1");
		phone.key("right");
		phone.key("soft1");
		pick("m101");
		await(() -> flagOf(Remoulding.class) == 101 && slot(2) != null, "the drawing's runes");
		// The slot now holds the real key of the composed m102, not -1.
		assertEquals(bag("m102").getKey(), slot(2).getKey());
		Request r = confirm(0x1402);
		assertEquals(bag("armor1").getKey(), r.integer("item"));
		assertEquals(0, smith().injectOption);
		assertEquals(1, bag("armor1").itemBase.getCurrentHole());
		assertTrue(bag("armor1").itemBase.attachMagicDesc.contains("坚韧"));
		assertNull(bag("m102"));
		assertNull(bag("m101"));
		phone.key("fire");
		toMenu();

		// attach magic to the sword in the bag
		phone.key("5");
		await(() -> flagOf(Remoulding.class) == 101, "the attach-magic screen");
		phone.key("fire");
		pick("n102");
		phone.key("right");
		phone.key("fire");
		pick("m103");
		await(() -> flagOf(Remoulding.class) == 101 && slot(2) != null, "the drawing's materials");
		assertEquals(bag("m104").getKey(), slot(2).getKey());
		confirm(0x1424);
		assertEquals(0, smith().attachMagicOption);
		assertTrue(bag("n102").itemBase.attachMagicDesc.startsWith("烈焰"));
		assertNull(bag("m104"));
		phone.key("fire");
		toMenu();

		// enhance the sword, a lucky stone adding 10 %
		phone.key("6");
		await(() -> flagOf(Remoulding.class) == 101, "the enhance screen");
		phone.key("fire");
		pick("n102");
		phone.key("down");
		phone.key("fire");
		await(() -> flagOf(Remoulding.class) == 111 && NpcVisit.field(SmithSelectItem.class, "second",
				NpcVisit.field(Remoulding.class, "enhanceModule", NpcVisit.top())) != null, "the kinds of enhancement");
		phone.key("fire");
		await(() -> flagOf(Remoulding.class) == 101 && slot(1) != null, "the enhancement's materials");
		assertEquals(bag("m108").getKey(), slot(1).getKey());
		phone.key("down");
		phone.key("down");
		phone.key("fire");
		int before = NpcVisit.count(0x1432);
		pick("m105");
		NpcVisit.awaitRequest(phone, 0x1432, before);
		// The assistant is only set once the 0x1432 answer arrives, so both conditions are awaited
		// together.
		await(() -> flagOf(Remoulding.class) == 101 && smith().enhanceAssistant != null, "the rate with the assistant");
		assertEquals(10, smith().enhanceAssistant.addrateInt);
		r = confirm(0x1434);
		assertEquals("E1", r.string("code"));
		assertEquals(0, smith().enhanceOption);
		assertEquals(1, bag("n102").itemBase.getEnhanceProp().level);
		assertNull(bag("m108"));
		assertNull(bag("m105"));
		phone.shot("enhanced");

		// the next level asks for two enhance stones: refused, nothing sent
		phone.key("fire");
		await(() -> flagOf(Remoulding.class) == 101, "the enhance screen");
		// The materials for level 2 are not in the bag, so slot 1 shows -1 and key 0 is refused
		// without a request.
		assertEquals(-1, slot(1).getKey());
		before = NpcVisit.count(0x1434);
		phone.key("0");
		await(() -> flagOf(Remoulding.class) == 103, "the refusal");
		assertEquals(before, NpcVisit.count(0x1434));
		phone.shutdown();
	}
}
