/*
 * Drives the character jobs on one session that enters the world in its first test. JUnit runs the
 * tests in name order and each one starts from the world. Several tests rely on earlier ones:
 * auto-fight needs the weapon that the equipment test takes off and puts back on. Screens are
 * found by walking UserController's open screen down its child chain. Their private state comes
 * from reflection: the Activity flag for the screen state, grids, lines and menus. Each action is
 * checked three ways: the client's state, the request the GameServer recorded, and the values the
 * server pushed back.
 */
package activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.system.AccountSteps;
import adapter.SkillsList;
import control.Controls;
import control.grid.BagGrid;
import control.menu.MenuBox;
import data.item.BagItems;
import data.item.CharmItems;
import data.item.EquipItems;
import data.item.ItemValue;
import data.mirror.PlayerDetail;
import data.skill.SkillShow;
import game.RoleContainer;
import game.UserController;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.function.BooleanSupplier;
import module.EquipProp;
import net.ConnPool;
import net.lorrarix.RoleHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;
import tool.RmsController;
import tool.RmsData;
import tool.RmsSetting;
import tool.StreamIO;

/**
 * The character jobs through the real start, one session in order, on the seeded role
 * 剑心 (world.txt [role items], [role money], [role sheets]): view another player, stat
 * points and the auto-potion thresholds, the bag (its experience scroll brings the stat points'
 * level-up), equipment and charms, skills, the status screen, auto-fight. Dying and reviving:
 * {@link HeroDieJobsTest}.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterJobsTest {
	/**
	 * Created in a_viewAnotherPlayer and reused by every later test.
	 */
	private static PhoneSession phone;

	private static RoleHero hero() {
		return RoleContainer.getIns().getHero();
	}

	private static void await(BooleanSupplier condition, String what) {
		AccountSteps.await(phone, condition, what);
	}

	private static String screen() {
		return AccountSteps.screen();
	}

	/** The open screen of that class (the user screens and their children), or null. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Class<T> c) {
		// Starts at UserController's current screen and follows Activity's private child field. It
		// returns the first screen of the wanted class, or null when the chain ends without one.
		// Screens that are opened from a menu are therefore found too.
		Activity a = UserController.getInstance().getCurrent();
		while (a != null) {
			if (c.isInstance(a)) {
				return (T) a;
			}
			a = (Activity) AccountSteps.field(Activity.class, "child", a);
		}
		return null;
	}

	private static int flag(Activity a) {
		return (Byte) AccountSteps.field(Activity.class, "flag", a);
	}

	private static Object field(Class<?> c, String name, Object o) {
		return AccountSteps.field(c, name, o);
	}

	/** Back to the world: the right soft key until the world shows. */
	private static void toWorld() {
		// Presses the right soft key at most eight times, waiting up to 150 ms after each press.
		// The final await then gives the world the full timeout and fails the test if the world
		// still does not show.
		for (int i = 0; i < 8 && !screen().equals("GameController FLAG_WORLD"); i++) {
			phone.key("soft2");
			phone.waitUntil(() -> screen().equals("GameController FLAG_WORLD"), 150);
		}
		await(() -> screen().equals("GameController FLAG_WORLD"), "the world");
	}

	/** Opens the action menu (left soft) or the social menu (right soft) and picks entries by digit. */
	private static void menu(String soft, int... entries) {
		// Each digit waits until the menu box has finished its animation and can take a selection.
		// For example, menu("soft1", 2, 2) opens the action menu, picks entry 2 and then sub-entry
		// 2, which is the bag.
		phone.key(soft);
		await(() -> open(MainMenu.class) != null, "the menu");
		MainMenu m = open(MainMenu.class);
		for (int e : entries) {
			// The box is read again for each digit, so the wait always uses whatever box the field
			// holds after the previous pick.
			MenuBox box = (MenuBox) field(MainMenu.class, "menus", m);
			await(() -> box.isAnimiOver() && box.isSelect(), "the menu to open");
			phone.key(Integer.toString(e));
			phone.waitMs(150);
		}
	}

	// ---------------------------------------------------------------- the bag

	private static int bagIndex(String code) {
		// Returns the first stack with that code, or -1; other stacks of the same item are counted
		// only in bagCount.
		BagItems b = BagItems.getInstance();
		for (int i = 0; i < b.getSize(); i++) {
			if (b.getByIndex(i).itemBase.getCode().equals(code)) {
				return i;
			}
		}
		return -1;
	}

	private static ItemValue bagItem(String code) {
		int i = bagIndex(code);
		return i < 0 ? null : BagItems.getInstance().getByIndex(i);
	}

	/** How many of an item the bag holds, over all its stacks. */
	private static int bagCount(String code) {
		int n = 0;
		BagItems b = BagItems.getInstance();
		for (int i = 0; i < b.getSize(); i++) {
			if (b.getByIndex(i).itemBase.getCode().equals(code)) {
				n += b.getByIndex(i).getCount();
			}
		}
		return n;
	}

	/** From the world: Role ▸ Bag, the grid focused. */
	private static UserBag openBag() {
		menu("soft1", 2, 2);
		// The bag opens in state 102. A fire press moves the focus into the grid, which is state
		// 101.
		await(() -> open(UserBag.class) != null && flag(open(UserBag.class)) == 102, "the bag");
		phone.key("fire");
		await(() -> flag(open(UserBag.class)) == 101, "the bag's grid");
		return open(UserBag.class);
	}

	/** In the bag's grid: selects the item, shows it (fire) and opens its menu (left soft), picks the row. */
	private static void bagAction(UserBag bag, String code, String action) {
		// Steps the grid's selection left or right, with at most 40 presses. Fire shows the item,
		// and the left soft key opens its menu (state 105). The action is chosen by its digit,
		// which is its row plus one. An action in row 2 is picked with "3".
		int index = bagIndex(code);
		assertTrue(code + " in the bag", index >= 0);
		BagGrid grid = (BagGrid) field(UserBag.class, "grid", bag);
		for (int i = 0; i < 40 && grid.getSelectedID() != index; i++) {
			phone.key(grid.getSelectedID() < index ? "right" : "left");
		}
		assertEquals(index, grid.getSelectedID());
		phone.key("fire");
		await(() -> Controls.getInstance().getFocusType() == 1, "the item's description");
		phone.key("soft1");
		await(() -> flag(bag) == 105, "the item's menu");
		String[] rows = (String[]) field(UserBag.class, "menus", bag);
		int row = java.util.Arrays.asList(rows).indexOf(action);
		assertTrue(action + " offered for " + code + ": " + java.util.Arrays.toString(rows), row >= 0);
		phone.key(Integer.toString(row + 1));
	}

	/** Waits for the bag's tip (state 103) and closes it. */
	private static void bagTip(UserBag bag, String what) {
		// The tip is state 103, and closing it returns the bag to its grid, state 101.
		await(() -> flag(bag) == 103, what);
		phone.key("soft2");
		await(() -> flag(bag) == 101, "the tip closed");
	}

	private static int requests(int type) {
		return GameServer.requests(type).size();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void a_viewAnotherPlayer() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		menu("soft2", 3);
		await(() -> open(activity.user.interaction.MirrorPlayer.class) != null
				&& flag(open(activity.user.interaction.MirrorPlayer.class)) == 101, "the players nearby");
		// The nearest player is the first entry of the map handler's list. Fire and "1" open that
		// player's detail.
		data.mirror.MapPlayer first = ConnPool.getMapHandler().mapPlayers[0];
		phone.key("fire");
		phone.key("1");
		EquipProp view = (EquipProp) field(activity.user.interaction.MirrorPlayer.class, "subModule",
				open(activity.user.interaction.MirrorPlayer.class));
		// The detail is ready once the view stops waiting for the network; the 0x0206 request must
		// name that player's role id.
		await(() -> !(Boolean) field(EquipProp.class, "netWaiting", view), "the player's detail");
		Request asked = GameServer.last(0x0206);
		assertEquals(first.roleID, asked.integer("player"));
		PlayerDetail d = view.getPlayerDetail();
		assertEquals(first.playerName, d.playerShow.mapPlayer.playerName);
		// world.txt [role items]: 小红 wears armour and a sword with a ruby set in it
		assertEquals("皮甲", d.equipItems.get((byte) 4).getName());
		ItemValue sword = d.equipItems.get((byte) 2);
		assertEquals("青铜剑", sword.getName());
		assertEquals(1, sword.itemBase.getEquipProp().getEnchaseNum());
		assertTrue(d.maxDmg > d.minDmg && d.att > 0);
		phone.shot("view");
		toWorld();
	}

	@Test
	public void b_pointsAndThresholds() {
		toWorld();
		RoleHero h = hero();
		int str = h.getAbility().str;
		short points = h.getAbility().propPoints;
		menu("soft1", 2, 1);
		await(() -> open(UserProp.class) != null && flag(open(UserProp.class)) == 102, "the properties");
		UserProp prop = open(UserProp.class);
		// Fire moves the focus from the tabs into the page. With no points allotted yet, the left
		// soft key does nothing and the state stays 101.
		phone.key("fire");
		// nothing to add yet: the client asks nothing and sends nothing
		phone.key("soft1");
		assertEquals(101, flag(prop));
		// Two presses of "right" allot two points to strength. The first left soft press asks
		// (state 104), and nothing is sent until the second press confirms.
		phone.key("right");
		phone.key("right");
		phone.key("soft1");
		await(() -> flag(prop) == 104, "the query to add the points");
		assertEquals(0, requests(0x0202));
		phone.key("soft1");
		await(() -> flag(prop) == 103, "the points added");
		Request asked = GameServer.last(0x0202);
		// The request asks for 2 strength and no vitality. The hero's new values come from the
		// server's answer, so strength rises by 2 and the free points drop by 2.
		assertEquals(2, asked.integer("str"));
		assertEquals(0, asked.integer("vit"));
		// the values come back from the stand-in (0x0201)
		assertEquals(str + 2, hero().getAbility().str);
		assertEquals(points - 2, hero().getAbility().propPoints);
		phone.key("soft2");
		await(() -> flag(prop) == 101, "the tip closed");
		// the life threshold: four lines down, one step right, then leave to the tabs (saved)
		int eat = RmsSetting.getInstance().getHeroHpEat();
		// Four lines down is the life threshold. One step right raises it by 10, and leaving to
		// the tabs saves the setting.
		phone.key("down", 4);
		phone.key("right");
		phone.key("soft2");
		await(() -> flag(prop) == 102, "the tabs");
		assertEquals(eat + 10, RmsSetting.getInstance().getHeroHpEat());
		// The first int of the setting record "1" must be the new threshold.
		RmsData saved = RmsController.get(RmsController.ID_SETTING, "1");
		StreamIO io = new StreamIO();
		io.setBody(saved.getData());
		assertEquals(eat + 10, io.decodeInt());
		toWorld();

		toWorld();
	}

	@Test
	public void c_bag() {
		toWorld();
		UserBag bag = openBag();
		// The key is read now, because later steps dismantle the sword and its entry leaves the
		// bag.
		short key = bagItem("sword1").getKey();
		int scrolls = bagCount("id1");
		assertEquals(0, bagItem("sword1").itemBase.getIdentified());
		bagAction(bag, "sword1", "鉴定");
		// Identifying uses one scroll, and the 0x0326 request names the sword's key.
		await(() -> bagItem("sword1").itemBase.getIdentified() == 1 && bagCount("id1") == scrolls - 1, "identified");
		assertEquals(key, GameServer.last(0x0326).integer("key"));
		phone.key("soft2");

		int gems = bagCount("gem1");
		bagAction(bag, "sword1", "镶嵌");
		// Inlaying runs through state 13, the gem list, then 15, the question, and one gem is used
		// up.
		await(() -> flag(bag) == 13, "the gems to choose from");
		phone.key("fire");
		phone.key("soft1");
		await(() -> flag(bag) == 15, "the query to inlay");
		phone.key("soft1");
		bagTip(bag, "inlaid");
		assertEquals(1, bagItem("sword1").itemBase.getEquipProp().getEnchaseNum());
		await(() -> bagCount("gem1") == gems - 1, "the gem used");

		bagAction(bag, "sword1", "移除");
		await(() -> flag(bag) == 104, "the query to remove");
		phone.key("soft1");
		bagTip(bag, "removed");
		await(() -> bagItem("sword1").itemBase.getEquipProp().getEnchaseNum() == 0, "the gems gone");

		bagAction(bag, "sword1", "分解");
		await(() -> flag(bag) == 104, "the query to dismantle");
		phone.key("soft1");
		bagTip(bag, "dismantled");
		// Dismantling removes the sword and leaves two ore. The key read at the start identifies
		// it in the 0x1404 request.
		await(() -> bagItem("sword1") == null && bagCount("ore1") == 2, "the sword dismantled into ore");
		assertEquals(key, GameServer.last(0x1404).integer("key"));

		// open a box, use a potion (the client), a scroll (the server: a level-up), discard
		int money = hero().getJinbi();
		int potions = bagCount("hp1");
		bagAction(bag, "box1", "打开");
		bagTip(bag, "the box opened");
		await(() -> bagItem("box1") == null && hero().getJinbi() == money + 500 && bagCount("hp1") == potions + 2,
				"the box's money and potions");

		// A potion is used on the client, so the count drops without a wait. The report to the
		// server (0x0304) comes after.
		bagAction(bag, "hp1", "使用");
		bagTip(bag, "used");
		assertEquals(potions + 1, bagCount("hp1"));
		await(() -> requests(0x0304) == 1, "the use reported");

		// The experience scroll needs a confirmation. After it, the level rises by one, the
		// level-up animation starts, and the server's values add five stat points.
		int level = hero().getAbility().level;
		short points = hero().getAbility().propPoints;
		bagAction(bag, "exp1", "使用");
		await(() -> flag(bag) == 104, "the query to use it");
		phone.key("soft1");
		await(() -> hero().getAbility().level == level + 1 && flag(bag) == 103, "the level-up");
		// pushed: the experience (0x0215), the level (0x0219) with its animation, the values (0x0201)
		await(() -> (Integer) field(RoleHero.class, "upgradeStep", hero()) > 0, "the level-up animation");
		await(() -> hero().getAbility().propPoints == points + 5, "the new values");
		// The hero's experience must equal what the server stored for this role.
		assertEquals(GameServer.world().roles.get(hero().getId()).exp, hero().getAbility().exp);
		assertNull(bagItem("exp1"));
		phone.shot("levelup");
		phone.key("soft2");
		await(() -> flag(bag) == 101, "the tip closed");

		// The key is read before discarding, because the item is gone afterwards.
		short junk = bagItem("junk1").getKey();
		bagAction(bag, "junk1", "丢弃");
		await(() -> flag(bag) == 104, "the query to discard");
		phone.key("soft1");
		bagTip(bag, "discarded");
		assertNull(bagItem("junk1"));
		assertEquals(junk, GameServer.last(0x0302).integer("key"));

		// two stacks of potions (the box's and the bag's) become one when sorted
		int stacks = 0;
		for (int i = 0; i < BagItems.getInstance().getSize(); i++) {
			stacks += BagItems.getInstance().getByIndex(i).itemBase.getCode().equals("hp1") ? 1 : 0;
		}
		assertEquals(2, stacks);
		phone.key("star");
		bagTip(bag, "sorted");
		assertEquals(potions + 1, bagItem("hp1").getCount());
		assertEquals(potions + 1, bagCount("hp1"));

		// advertise an item, take the quest an item offers
		short armour = bagItem("armor1").getKey();
		// Advertising opens a box (state 7). Fire sends 0xEE12 with the armour's key and the first
		// phrase id from the chat handler.
		bagAction(bag, "armor1", "叫卖");
		await(() -> flag(bag) == 7, "the advertising box");
		phone.key("fire");
		bagTip(bag, "advertised");
		Request ad = GameServer.last(0xEE12);
		assertEquals(armour, ad.integer("key"));
		assertEquals(ConnPool.getChatHandler().infoID[0], ad.integer("phrase"));

		bagAction(bag, "letter1", "任务");
		await(() -> ConnPool.getQuestHandler().itemQuestDetailInfo != null && flag(bag) == 111, "the item's quest");
		assertEquals("村长的信", ConnPool.getQuestHandler().itemQuestDetailInfo.questValue.questName);
		// Presses fire, at most four times with 200 ms pauses, until the accept request 0x0712 is
		// recorded. The letter is then used up and the quest appears in the log.
		for (int i = 0; i < 4 && requests(0x0712) == 0; i++) {
			phone.key("fire");
			phone.waitMs(200);
		}
		await(() -> ConnPool.getQuestHandler().acceptItemQuestDesc != null && bagItem("letter1") == null,
				"the quest accepted");
		assertTrue(ConnPool.getQuestHandler().acceptItemQuestDesc.contains("村长的信"));
		// on the quest log (0x0725), a side quest
		await(() -> data.quest.QuestStack.getInstance().getQuest(1, 605) != null, "the quest on the log");
		phone.shot("quest");
		toWorld();
	}

	@Test
	public void d_equipmentAndCharms() {
		toWorld();
		menu("soft1", 2, 3);
		await(() -> open(UserEquip.class) != null && flag(open(UserEquip.class)) == 102, "the equipment");
		UserEquip equip = open(UserEquip.class);
		EquipProp slots = (EquipProp) field(UserEquip.class, "equipProp", equip);
		phone.key("fire");
		phone.key("down");
		// Selection id 2 is the body, which EquipItems holds at position 4; selection id 4 below
		// is the weapon, at position 2.
		assertEquals(2, slots.getSelectedID()); // the body
		// an empty slot: the bag's armour to choose
		phone.key("fire");
		await(() -> flag(equip) == 107, "the armour to choose");
		phone.key("fire");
		phone.key("soft1");
		await(() -> flag(equip) == 103 && EquipItems.getInstance().get((byte) 4) != null, "the armour on");
		assertEquals("皮甲", EquipItems.getInstance().get((byte) 4).getName());
		assertNull(bagItem("armor1"));
		// the hero redrawn: its body picture (0x0325)
		await(() -> "heropng/BLbaby_004".equals(hero().getItemPicValue().posImage[0]), "the hero's new look");
		phone.key("soft2");
		await(() -> flag(equip) == 101, "the tip closed");

		// take the weapon off
		phone.key("down");
		assertEquals(4, slots.getSelectedID());
		phone.key("fire");
		await(() -> Controls.getInstance().getFocusType() == 1, "the weapon's description");
		phone.key("soft1");
		// Row 2 of the weapon's menu takes it off. The 0x0308 request names position 2, and the
		// hero then has no weapon.
		phone.key("2");
		await(() -> flag(equip) == 103, "the weapon off");
		assertNull(EquipItems.getInstance().get((byte) 2));
		await(() -> bagItem("sword2") != null, "the weapon back in the bag");
		assertEquals(2, GameServer.last(0x0308).integer("loc"));
		assertEquals(0, EquipItems.getInstance().hasWeapon());
		phone.key("soft2");
		await(() -> flag(equip) == 101, "the tip closed");
		// and on again: the empty slot offers the bag's weapons
		phone.key("fire");
		await(() -> flag(equip) == 107, "the weapons to choose");
		phone.key("fire");
		phone.key("soft1");
		await(() -> flag(equip) == 103 && EquipItems.getInstance().hasWeapon() == 1, "the weapon on");
		// The put-on request records option 0, the equipment screen, and position 2.
		assertEquals(0, GameServer.last(0x0306).option); // from the equipment screen
		assertEquals(2, GameServer.last(0x0306).integer("loc"));
		phone.key("soft2");
		await(() -> flag(equip) == 101, "the tip closed");

		// a charm on and off (slot 11)
		phone.key("down");
		// One line down and three steps right reach selection id 11, the charm slot. The charm
		// screens use states 0 (list), 1 (choice) and 4 (tip).
		phone.key("right", 3);
		assertEquals(11, slots.getSelectedID());
		phone.key("fire");
		await(() -> flag(equip) == 0, "the charms");
		phone.key("fire");
		await(() -> flag(equip) == 1, "the charms to choose");
		phone.key("fire");
		phone.key("soft1");
		await(() -> flag(equip) == 4 && CharmItems.getInstance().getSize() == 1, "the charm on");
		assertEquals("幸运护符", CharmItems.getInstance().getByIndex(0).getName());
		assertNull(bagItem("charm1"));
		phone.key("soft2");
		await(() -> flag(equip) == 0, "the charms again");
		control.line.BaseLine charms = (control.line.BaseLine) field(UserEquip.class, "charmLine", equip);
		// The selection is not reset after the tip, so one "up" brings it back to the only charm.
		if (charms.getSelectedIndex() != 0) {
			phone.key("up");
		}
		assertEquals(0, charms.getSelectedIndex());
		phone.key("fire");
		await(() -> Controls.getInstance().getFocusType() == 1, "the charm's description");
		phone.key("soft1");
		// Row 1 of the charm's menu takes it off.
		phone.key("1");
		await(() -> flag(equip) == 4 && CharmItems.getInstance().getSize() == 0, "the charm off");
		await(() -> bagItem("charm1") != null, "the charm back in the bag");
		toWorld();
	}

	@Test
	public void e_learnASkillAndPutItOnTheBar() {
		toWorld();
		// Learning costs one skill point, which is read before the skill screen opens.
		short points = hero().getAbility().skillPoints;
		menu("soft1", 2, 4);
		await(() -> open(UserSkill.class) != null, "the skills");
		UserSkill skills = open(UserSkill.class);
		phone.key("fire");
		phone.key("fire");
		await(() -> flag(skills) == 13, "the skill tree");
		// Moving right selects skill 1002, which is not learned yet (level 0).
		phone.key("right"); // the next skill down the first column: 旋风斩 (world.txt [skills] id 1002)
		SkillShow picked = (SkillShow) field(UserSkill.class, "curSkill", skills);
		assertEquals(1002, picked.id);
		assertEquals(0, picked.level);
		phone.key("fire");
		await(() -> flag(skills) == 14, "the skill's detail");
		// Key "1" learns the skill. The wait holds until the handler disables the next point and
		// the skill shows level 1.
		phone.key("1");
		await(() -> flag(skills) == 14 && !ConnPool.getSkillHandler().plusPointEnable
				&& ((SkillShow) field(UserSkill.class, "curSkill", skills)).level == 1, "the skill learned");
		assertEquals(1002, GameServer.last(0x0406).integer("skill"));
		assertEquals(points - 1, hero().getAbility().skillPoints);
		// Key "2" opens the bar's slots. Pressing "2" again puts the skill in slot 1, because the
		// request counts slots from 0.
		phone.key("2");
		await(() -> flag(skills) == 15, "the skill bar's slots");
		phone.key("2");
		await(() -> flag(skills) == 13, "the skill on the bar");
		assertEquals(1, GameServer.last(0x0404).integer("slot"));
		assertEquals(1002, SkillsList.getInstance().getEquipedSkills(1).skill.id);
		phone.shot("skills");
		toWorld();
	}

	@Test
	public void f_statusAndTheOfflineReward() {
		toWorld();
		RoleHandler rh = ConnPool.getRoleHandler();
		int exp = hero().getAbility().exp;
		menu("soft1", 3);
		await(() -> open(PlayerStatus.class) != null && flag(open(PlayerStatus.class)) == 102, "the status");
		PlayerStatus status = open(PlayerStatus.class);
		// The first assistant row is the offline experience: 3000 points, with action 1 available.
		assertEquals("离线经验", rh.playerStatusAssistantNames[0]);
		assertEquals("3000点", rh.playerStatusAssistantValues[0]);
		assertEquals(1, rh.playerStatusAssistantDos[0]);
		phone.key("fire");
		await(() -> flag(status) == 101, "the rows");
		phone.key("fire");
		await(() -> flag(status) == 104, "the question to collect");
		// The first fire press opens the rows, and the second asks about row 0, which sends 0x0235
		// with type 1 and index 0. The left soft key then collects: one 0x1508 request, the row
		// reads "无", and experience rises by 3000.
		Request detail = GameServer.last(0x0235);
		assertEquals(1, detail.integer("type"));
		assertEquals(0, detail.integer("index"));
		phone.key("soft1");
		await(() -> flag(status) == 103, "the reward collected");
		assertEquals(1, requests(0x1508));
		assertEquals("无", rh.playerStatusAssistantValues[0]);
		assertTrue(ConnPool.getOffLineHandler().receiveDesc.contains("3000"));
		assertEquals(exp + 3000, hero().getAbility().exp);
		phone.shot("status");
		toWorld();
	}

	@Test
	public void g_autoFight() {
		toWorld();
		// Auto-fight needs a weapon; d_equipmentAndCharms left one equipped.
		assertEquals(1, EquipItems.getInstance().hasWeapon());
		menu("soft1", 6);
		await(() -> open(UserAutoFight.class) != null && flag(open(UserAutoFight.class)) == 101, "the auto-fight screen");
		assertEquals(ConnPool.getRoleHandler().hangvalue, GameServer.world().value("status texts", "hang value"));
		// Two left soft presses turn auto-fight on. 0x0224 is sent with option 0 and the skill
		// list.
		phone.key("soft1");
		phone.key("soft1");
		await(() -> hero().isAutoFight(), "auto-fight on");
		Request on = GameServer.last(0x0224);
		assertEquals(0, on.option);
		assertNotNull(on.get("skills"));
		toWorld();
		phone.shot("auto");
		// Opening the same entry from the world again turns auto-fight off. This sends a second
		// 0x0224, with option 1.
		menu("soft1", 6);
		await(() -> !hero().isAutoFight() && requests(0x0224) == 2, "auto-fight off");
		assertEquals(1, GameServer.last(0x0224).option);
		assertFalse(hero().isAutoFight());
		toWorld();
	}
}
