package activity.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.npc.QueryMenu;
import activity.smith.NpcVisit;
import activity.user.MainMenu;
import data.Condottiere.CondottiereAbility;
import data.Condottiere.CondottiereList;
import data.item.BagItems;
import data.item.ItemsArray;
import game.RoleContainer;
import game.role.CondottiereRole;
import game.role.RoleHero;
import module.SelectItem;
import net.ConnPool;
import net.lorrarix.CondottiereHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.Request;

/**
 * The mercenary jobs through the real start, one session in order, at the employ NPC of
 * map 1 (rows 1 hire, 2 revive, 3 custody, 4 fire): hire one, keep it in custody, take back the
 * dead one kept since before (world.txt [kept mercenaries]), revive it, fire it, take the first
 * one back, and it follows the hero; its panel: potions in and out, a weapon on and off, a
 * skill raised, the battle mode; recall and summon it from the action menu.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MercenaryJobsTest {
	/**
	 * Static because the tests run in name order on one session: g_ opens it and i_ shuts it down,
	 * so h_ and i_ only work after g_.
	 */
	private static PhoneSession phone;

	private static CondottiereHandler handler() {
		return ConnPool.getCondottiereHandler();
	}

	private static CondottiereRole merc() {
		return RoleContainer.getIns().getCondottiere();
	}

	private static CondottiereAbility ability() {
		return merc().getCondottiereAbility();
	}

	private static RoleHero hero() {
		return NpcVisit.hero();
	}

	private static void await(java.util.function.BooleanSupplier c, String what) {
		NpcVisit.await(phone, c, what);
	}

	/** The Employ screen on top, waiting for nothing and showing no tip or query. */
	private static boolean employReady() {
		Activity a = NpcVisit.top();
		return a instanceof Employ && !(Boolean) NpcVisit.field(Employ.class, "isWait", a)
				&& !(Boolean) NpcVisit.field(Employ.class, "isTip", a) && !(Boolean) NpcVisit.field(Employ.class, "isQuery", a);
	}

	private static boolean employShows(String box) {
		Activity a = NpcVisit.top();
		return a instanceof Employ && (Boolean) NpcVisit.field(Employ.class, box, a);
	}

	/** Answers the Employ screen's query with yes and waits for the request it sends. */
	private static Request confirm(String what, int type) {
		await(() -> employShows("isQuery"), what);
		// The count is taken before the key press so that awaitRequest waits for the new request
		// and not an earlier one of the same type.
		int before = NpcVisit.count(type);
		phone.key("fire");
		return NpcVisit.awaitRequest(phone, type, before);
	}

	private static int petFlag() {
		Activity a = NpcVisit.top();
		// -100 is returned when no PetProp is on top, a value none of the flags waited for can
		// take.
		return a instanceof PetProp ? NpcVisit.flag(a) : -100;
	}

	/** In the panel's item picker: moves to the item of that code and takes it (a whole stack). */
	private static void pick(String code) {
		await(() -> petFlag() == 107, "the item picker");
		SelectItem select = (SelectItem) NpcVisit.field(PetProp.class, "module_2", NpcVisit.top());
		ItemsArray items = select.getItems();
		int index = -1;
		// When several items share the code, the last one wins, and the picker is then moved right
		// that many times from the first item.
		for (int i = 0; i < items.getSize(); i++) {
			if (items.getByIndex(i).itemBase.getCode().equals(code)) {
				index = i;
			}
		}
		assertTrue(code + " is offered", index >= 0);
		phone.key("right", index);
		// Up to three presses, stopping as soon as the picker leaves flag 107, since taking a
		// whole stack can take more than one confirmation.
		for (int i = 0; i < 3 && petFlag() == 107; i++) {
			phone.key("fire");
		}
	}

	/** From the world: the action menu, its mercenary row (4), and the row of that number. */
	private static void mercenaryMenu() {
		NpcVisit.back(phone);
		phone.key("soft1");
		await(() -> NpcVisit.top() instanceof MainMenu, "the action menu");
		// the menu bar answers keys once it has slid in; MainMenu's FLAG_PET is 4
		for (int i = 0; i < 10 && NpcVisit.flag(NpcVisit.top()) != 4; i++) {
			phone.key("4");
			phone.waitUntil(() -> NpcVisit.flag(NpcVisit.top()) == 4, 500);
		}
		await(() -> NpcVisit.top() instanceof MainMenu && NpcVisit.flag(NpcVisit.top()) == 4, "the mercenary menu");
	}

	@Test
	public void g_hireKeepReviveFire() {
		phone = new PhoneSession();
		NpcVisit.enter(phone);
		NpcVisit.talkTo(phone, NpcVisit.EMPLOY);
		// The copper is read before hiring, so the checks below subtract 5000 and then 5000 + 3000
		// from this one value.
		int jinbi = hero().getJinbi();

		// hire the first of the list: 阿力, 5000 copper
		phone.key("1");
		await(() -> employReady() && NpcVisit.flag(NpcVisit.top()) == 21, "the mercenaries for hire");
		assertEquals(3, CondottiereList.getIns().getListLength());
		assertEquals("阿力", CondottiereList.getIns().getNameAt(0));
		phone.key("fire");
		await(() -> NpcVisit.flag(NpcVisit.top()) == 26, "the hire/view popup");
		phone.key("fire");
		Request r = confirm("the price", 0x0F02);
		assertEquals(1, r.integer("mercenary"));
		await(() -> NpcVisit.top() instanceof QueryMenu && merc() != null && ability() != null, "the mercenary");
		assertEquals(0, handler().engageOption);
		assertEquals("阿力", ability().name);
		assertEquals(5, ability().level);
		assertEquals(jinbi - 5000, hero().getJinbi());

		// custody: 阿力 goes to the employ NPC, who keeps 青鸟 (dead) since before
		phone.key("3");
		await(() -> employReady() && CondottiereList.getKeptIns().getListLength() == 1, "the kept mercenaries");
		assertEquals("青鸟", CondottiereList.getKeptIns().getNameAt(0));
		phone.key("1");
		confirm("the custody query", 0x0F46);
		await(() -> employShows("isTip"), "the custody's answer");
		assertEquals(0, handler().custodyCondOption);
		assertNull(merc());
		phone.key("fire");
		// 阿力 joins 青鸟, so the kept list grows from 1 to 2.
		await(() -> employReady() && CondottiereList.getKeptIns().getListLength() == 2, "the kept mercenaries");

		// take back 青鸟: it comes dead
		phone.key("2");
		// 青鸟 was kept first, so it is index 0 even with 阿力 now kept after it.
		assertEquals(0, confirm("the take-back query", 0x0F48).integer("index"));
		await(() -> employShows("isTip") && merc() != null && ability() != null, "青鸟");
		assertEquals("青鸟", ability().name);
		assertEquals(1, ability().isDead);
		phone.key("fire");
		// The taken-back mercenary leaves the kept list, so it is back to one entry (阿力).
		await(() -> employReady() && CondottiereList.getKeptIns().getListLength() == 1, "the kept mercenaries");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the employ NPC's menu");

		// revive it: 3000 copper
		phone.key("2");
		confirm("the revive price", 0x0F14);
		await(() -> employShows("isTip"), "the revival");
		assertEquals(0, handler().aliveOption);
		assertEquals(0, ability().isDead);
		assertEquals(jinbi - 5000 - 3000, hero().getJinbi());
		phone.key("fire");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the employ NPC's menu");

		// fire it
		phone.key("4");
		confirm("the fire query", 0x0F10);
		await(() -> employShows("isTip"), "the dismissal");
		assertEquals(0, handler().fireOption);
		assertNull(merc());
		phone.key("fire");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the employ NPC's menu");

		// take back 阿力, who follows the hero again
		phone.key("3");
		await(() -> employReady() && CondottiereList.getKeptIns().getListLength() == 1, "the kept mercenaries");
		phone.key("2");
		confirm("the take-back query", 0x0F48);
		await(() -> employShows("isTip") && merc() != null && ability() != null, "阿力");
		assertEquals("阿力", ability().name);
		phone.key("fire");
		NpcVisit.back(phone);
		await(() -> merc() != null && merc().isExist() && merc().getAnimi() != null, "阿力 in the world");
		// The hero is moved so that following can be seen; within 80 pixels on each axis counts as
		// near.
		phone.hold("right", 1200);
		await(() -> Math.abs(merc().getX() - hero().getX()) < 80 && Math.abs(merc().getY() - hero().getY()) < 80,
				"阿力 near the hero");
		phone.shot("follows");
	}

	@Test
	public void h_panel() {
		mercenaryMenu();
		phone.key("1");
		await(() -> petFlag() == 102, "the mercenary's properties");

		// five potions into its first slot, and out again
		phone.key("fire");
		phone.key("fire");
		pick("hp1");
		// A before of 0 waits for the first request of this type in the session; later requests of
		// the same type need a count taken beforehand.
		Request r = NpcVisit.awaitRequest(phone, 0x0F26, 0);
		assertEquals(0, r.integer("slot"));
		assertEquals(5, r.integer("num"));
		await(() -> petFlag() == 101 && ability().getPetBags().getByKey((short) 0) != null, "the potions in its slot");
		assertEquals(5, ability().getPetBags().getByKey((short) 0).getCount());
		// The whole stack of five went into the slot, so the bag holds no hp1 at all.
		assertNull(BagItems.getInstance().getByCode("hp1"));
		phone.key("fire");
		phone.key("2");
		NpcVisit.awaitRequest(phone, 0x0F28, 0);
		await(() -> petFlag() == 101 && ability().getPetBags().getByKey((short) 0) == null
				&& BagItems.getInstance().getByCode("hp1") != null, "the potions back in the bag");
		assertEquals(5, BagItems.getInstance().getByCode("hp1").getCount());

		// a sword on, and off again
		phone.key("soft2");
		phone.key("right");
		phone.key("fire");
		phone.key("down");
		phone.key("down");
		phone.key("fire");
		pick("sword2");
		r = NpcVisit.awaitRequest(phone, 0x0F22, 0);
		assertEquals(2, r.integer("loc"));
		await(() -> petFlag() == 101 && ability().getEquipItems().get((byte) 2) != null, "the sword on it");
		assertEquals(0, handler().equipItemOption);
		assertNull(BagItems.getInstance().getByCode("sword2"));
		phone.key("fire");
		phone.key("fire");
		phone.key("2");
		NpcVisit.awaitRequest(phone, 0x0F24, 0);
		await(() -> petFlag() == 101 && ability().getEquipItems().get((byte) 2) == null
				&& BagItems.getInstance().getByCode("sword2") != null, "the sword back in the bag");

		// its first skill one level up, for its first of two points
		phone.key("soft2");
		phone.key("right");
		phone.key("fire");
		phone.key("fire");
		await(() -> (Boolean) NpcVisit.field(PetProp.class, "isTip", NpcVisit.top()), "the skill's detail");
		phone.key("1");
		// 1001 is the skill code of the mercenary's first skill as the request carries it; its
		// level goes from 1 to 2.
		assertEquals(1001, NpcVisit.awaitRequest(phone, 0x0F50, 0).integer("skill"));
		await(() -> ability().getSkillShowAt((byte) 0).level == 2, "the skill raised");
		assertEquals(0, handler().plusSkillOption);
		// Two points minus the one just spent.
		assertEquals(1, ability().skillPoints);
		phone.shot("skill");
		phone.key("fire");
		phone.key("soft2");
		phone.key("soft2");

		// the battle mode: passive
		await(() -> NpcVisit.top() instanceof MainMenu, "the mercenary menu");
		phone.key("4");
		await(() -> petFlag() == 101, "the battle modes");
		int before = NpcVisit.count(0x0F40);
		// One row down from the first mode is option 1, passive, which the request and
		// getBattleType both report.
		phone.key("down");
		phone.key("fire");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x0F40, before).option);
		assertEquals(1, ability().getBattleType());
	}

	@Test
	public void i_recallSummon() {
		mercenaryMenu();
		// The count is taken once: the recall adds one request, so the summon waits for before +
		// 1.
		int before = NpcVisit.count(0x0F38);
		phone.key("5");
		assertEquals(0, NpcVisit.awaitRequest(phone, 0x0F38, before).option);
		// getCall() is 0 while recalled and 1 while summoned; isExist follows it.
		await(() -> ability().getCall() == 0 && !merc().isExist(), "阿力 recalled");
		phone.shot("recalled");
		phone.key("5");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x0F38, before + 1).option);
		await(() -> ability().getCall() == 1 && merc().isExist(), "阿力 summoned");
		assertNotNull(merc().getAnimi());
		phone.shutdown();
	}
}
