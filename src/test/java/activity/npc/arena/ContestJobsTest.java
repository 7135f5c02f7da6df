package activity.npc.arena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.TipActivity;
import activity.faction.FactionNpc;
import activity.faction.FactionOfficer;
import activity.faction.FactionTotem;
import activity.npc.QueryMenu;
import activity.smith.NpcVisit;
import activity.user.WarResult;
import activity.user.WarTopList;
import activity.user.interaction.SocialSteps;
import game.GameController;
import game.RoleContainer;
import game.WorldSteps;
import game.message.HeroMessage;
import game.role.MonsterRole;
import java.io.File;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import net.lorrarix.AthlHandler;
import net.lorrarix.RoleHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;

/**
 * The contest jobs through the real start, one session in order: the arena, the
 * wrestle event, the camp war and the guild war, each at its NPC of map 1
 * (world.txt [npcs] 3101-3108) and the results through the chat room. The stand-in's side:
 * server.AthlFamily; world.txt [arena], [wrestle], [campwar], [guildwar].
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestJobsTest {
	private static PhoneSession phone;

	/** The contest NPCs' cells (world.txt [npcs]). */
	static final int[] OFFICER = { 3, 9 }, TOTEM = { 6, 9 }, ARENA = { 14, 9 }, WRESTLE = { 17, 9 }, CAMP = { 20, 9 },
			WAR_ENVOY = { 10, 7 };

	static AthlHandler athl() {
		return ConnPool.getAthlHandler();
	}

	static void await(BooleanSupplier condition, String what) {
		NpcVisit.await(phone, condition, what);
	}

	/** The screen on top is of that class (and in that state, unless -1). */
	static boolean top(Class<?> c, int flag) {
		Activity a = NpcVisit.top();
		return c.isInstance(a) && (flag < 0 || NpcVisit.flag(a) == flag);
	}

	static Request request(int type, int before) {
		return NpcVisit.awaitRequest(phone, type, before);
	}

	/** What the hero's message line shows last (the progress of 0x5829 goes there). */
	static String heroMessage() {
		String[] m = (String[]) NpcVisit.field(HeroMessage.class, "msg", HeroMessage.getInstance());
		return m == null ? "" : String.join(" ", m);
	}

	/** Kills the hare of cell (26,16) once more (fire, walking up to it); its respawn is waited for first. */
	static void killHare() {
		MonsterRole hare = RoleContainer.getIns().getMonsterRoleAt((byte) 26, (byte) 16);
		await(() -> hare.isExist() && !hare.isDead(), "the hare standing");
		int kills = GameServer.requests(0x7300).size();
		for (int i = 0; i < 40 && GameServer.requests(0x7300).size() == kills; i++) {
			walkTo(hare.getX() - 14, hare.getY());
			phone.key("fire");
		}
		await(() -> GameServer.requests(0x7300).size() > kills, "the kill");
	}

	static void walkTo(int x, int y) {
		for (int i = 0; i < 12; i++) {
			int dx = x - WorldSteps.hero().getX(), dy = y - WorldSteps.hero().getY();
			if (Math.abs(dx) <= 5 && Math.abs(dy) <= 5) {
				return;
			}
			if (Math.abs(dx) > 5) {
				phone.hold(dx > 0 ? "right" : "left", Math.min(2000, Math.abs(dx) * 16));
			} else {
				phone.hold(dy > 0 ? "down" : "up", Math.min(2000, Math.abs(dy) * 22));
			}
		}
	}

	/** In the chat room on that channel: the channel menu's entry n (from 1). */
	static void channelMenu(int channel, int n) {
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, channel);
		SocialSteps.key(phone, "soft1");
		SocialSteps.key(phone, Integer.toString(n));
	}

	/**
	 * At the arena NPC, join (0x1606: the hero's score), the ranking (0x0244 board 1 →
	 * 0x0245: the hero among the others by score) and quit (0x1608).
	 */
	@Test
	public void a_arena() {
		phone = new PhoneSession();
		phone.setOut(new File("/tmp/contest-phone"));
		WorldSteps.enterWorld(phone);
		NpcVisit.talkTo(phone, ARENA);
		int before = NpcVisit.count(0x1606);
		phone.key("1"); // join
		request(0x1606, before);
		await(() -> top(ArenaTopList.class, 101), "the arena's answer");
		assertEquals(0, athl().joinOption);
		assertEquals("报名成功！你的竞技积分为1000。", athl().joindes);
		phone.key("fire");
		await(() -> top(QueryMenu.class, -1), "the arena NPC's menu");
		before = NpcVisit.count(0x0244);
		phone.key("2"); // the ranking
		Request rank = request(0x0244, before);
		assertEquals(1, rank.option);
		await(() -> top(ArenaTopList.class, 102), "the arena ranking");
		RoleHandler rh = ConnPool.getRoleHandler();
		// 1320, 1180, then the hero's 1000, then 960
		assertEquals(3, rh.wrestlerank);
		assertEquals(1000, rh.wrestlewin);
		assertEquals(4, rh.totalcount);
		assertEquals("剑心", rh.wrestlenames[2]);
		phone.shot("arena-ranking");
		phone.key("soft2");
		await(() -> top(QueryMenu.class, -1), "the arena NPC's menu");
		before = NpcVisit.count(0x1608);
		phone.key("3"); // quit
		request(0x1608, before);
		await(() -> top(TipActivity.class, -1), "the quit's answer");
		assertEquals(0, athl().quitOption);
		phone.key("fire");
		NpcVisit.back(phone);
	}

	/**
	 * At the wrestle NPC, join (0x1600, then the progress 0x5829: two monsters to defeat);
	 * the prize asked too early is refused (0x1602 option 1); two hares killed count down the
	 * progress; the prize (option 0); the wrestle ranking (0x0244 board 0) shows the win.
	 */
	@Test
	public void b_wrestle() {
		NpcVisit.talkTo(phone, WRESTLE);
		int before = NpcVisit.count(0x1600);
		phone.key("1"); // join
		request(0x1600, before);
		await(() -> top(FactionNpc.class, 101), "the wrestle's answer");
		assertEquals(0, athl().joinWrestleOption);
		phone.key("fire");
		NpcVisit.back(phone);
		await(() -> heroMessage().equals("剩余怪物:2/2"), "the progress on the map");
		NpcVisit.talkTo(phone, WRESTLE);
		before = NpcVisit.count(0x1602);
		phone.key("3"); // the prize, too early
		request(0x1602, before);
		await(() -> top(FactionNpc.class, 101), "the refusal");
		assertEquals(1, athl().rewardWrestleOption);
		assertEquals("你还需要击败2只怪物才能领奖。", athl().failWrestleDes);
		phone.key("fire");
		NpcVisit.back(phone);
		killHare();
		await(() -> heroMessage().equals("剩余怪物:1/2"), "one left");
		killHare();
		await(() -> heroMessage().equals("剩余怪物:0/2"), "none left");
		NpcVisit.talkTo(phone, WRESTLE);
		before = NpcVisit.count(0x1602);
		phone.key("3"); // the prize
		request(0x1602, before);
		await(() -> top(FactionNpc.class, 101), "the prize");
		assertEquals(0, athl().rewardWrestleOption);
		assertEquals("摔角冠军礼包", athl().winWrestleName);
		phone.shot("prize");
		phone.key("fire");
		await(() -> top(QueryMenu.class, -1), "the wrestle NPC's menu");
		before = NpcVisit.count(0x0244);
		phone.key("2"); // the ranking
		assertEquals(0, request(0x0244, before).option);
		await(() -> top(ArenaTopList.class, 102), "the wrestle ranking");
		// wins: 5, 3, then the hero's 1
		assertEquals(3, ConnPool.getRoleHandler().wrestlerank);
		assertEquals(1, ConnPool.getRoleHandler().wrestlewin);
		NpcVisit.back(phone);
	}

	/**
	 * At the camp war NPC, sign up (0x1612); the call to arms (0xEE19, a game query)
	 * answered goes to the war map (0x1616 → 0x5801, map 3); the current results (chat room,
	 * camp channel, record: 0x1620 → 0x1621 option 3) and their ranking; the war's end pushed
	 * (0x1617: the tribe won) opens the result; the reward (0x1618 → 0x1619); quitting at the war
	 * map's envoy (0x1614) goes back to map 1.
	 */
	@Test
	public void c_campWar() {
		NpcVisit.talkTo(phone, CAMP);
		int before = NpcVisit.count(0x1612);
		phone.key("1"); // sign up
		request(0x1612, before);
		await(() -> top(ArenaTopList.class, 101), "the sign-up's answer");
		assertEquals("报名成功！你将为联盟而战。", athl().joinWarTip);
		phone.key("fire");
		NpcVisit.back(phone);
		// the call to arms: its query answered with fire
		before = NpcVisit.count(0x1616);
		SocialSteps.key(phone, "fire");
		request(0x1616, before);
		await(() -> ConnPool.getMapHandler().changeMapID == 3 && WorldSteps.inWorld(), "the war map");
		assertEquals(6, ConnPool.getMapHandler().changeMapType);
		// the camps' fighters (0x5829 option 2): the alliance's 圣光 and the hero, the tribe's two
		await(() -> ConnPool.getMapHandler().lmnum == 2 && ConnPool.getMapHandler().blnum == 2, "the camps");
		// the current results: camp channel ▸ record
		before = NpcVisit.count(0x1620);
		channelMenu(2, 3);
		request(0x1620, before);
		await(() -> top(WarResult.class, 101), "the current results");
		assertEquals(3, athl().warResultOption);
		assertEquals(4, athl().countall);
		assertEquals(2, athl().countlm);
		assertEquals(2, athl().countbl);
		phone.key("fire"); // the ranking of all
		await(() -> top(WarTopList.class, 101), "the war ranking");
		phone.shot("camp-ranking");
		NpcVisit.back(phone);
		// the war's end, pushed: the result opens in the world; the tribe has more honour
		phone.waitUntil(() -> top(WarResult.class, 101), 30000);
		await(() -> top(WarResult.class, 101) && athl().warResultOption != 3, "the war's end");
		assertEquals(2, athl().warResultOption);
		phone.shot("camp-end");
		NpcVisit.back(phone);
		before = NpcVisit.count(0x1618);
		channelMenu(2, 5); // the reward
		request(0x1618, before);
		await(() -> top(TipActivity.class, -1), "the reward");
		assertEquals("领取成功！获得荣誉0点。", athl().rewardDes);
		phone.key("fire");
		NpcVisit.back(phone);
		// quit at the envoy: back to map 1
		NpcVisit.talkTo(phone, WAR_ENVOY);
		phone.key("2");
		before = NpcVisit.count(0x1614);
		phone.key("fire"); // yes
		request(0x1614, before);
		await(() -> ConnPool.getMapHandler().changeMapID == 1 && WorldSteps.inWorld(), "map 1");
		assertEquals("你离开了战场。", athl().quitWarTip);
	}

	/**
	 * At the guild officer, join the guild war (0x1622: the banner 0x5829 of the hero's
	 * guild); at the totem offer one (0x1626 list, 0x1628) and see the offerings (0x1630, the hero
	 * third); the result (chat room, guild channel: 0x1632 → 0x1633); the end pushed (0x1637) opens
	 * the result; the reward (0x1634 → 0x1635); leave at the officer (0x1624).
	 */
	@Test
	public void d_guildWar() {
		NpcVisit.talkTo(phone, OFFICER);
		int before = NpcVisit.count(0x1622);
		phone.key("1"); // join
		request(0x1622, before);
		await(() -> top(FactionOfficer.class, 103), "the officer's answer");
		assertEquals(0, athl().joinFactionOption);
		assertTrue(athl().isInFactionBattle);
		await(() -> ConnPool.getMapHandler().factionBattleEnable, "the guild banner");
		assertEquals("【晨曦之盾】", ConnPool.getMapHandler().factionBattleName);
		phone.key("fire");
		NpcVisit.back(phone);
		// the totem: offer one
		NpcVisit.talkTo(phone, TOTEM);
		before = NpcVisit.count(0x1626);
		phone.key("1");
		request(0x1626, before);
		await(() -> top(FactionTotem.class, 101), "the totem's offers");
		assertEquals(2, athl().factionDevoteListCount);
		assertEquals("无辜者之血", athl().factionDevoteListName);
		phone.key("fire"); // the first offer
		await(() -> top(FactionTotem.class, 104), "the offering's question");
		before = NpcVisit.count(0x1628);
		phone.key("fire");
		assertEquals((byte) 1, request(0x1628, before).get("offer"));
		await(() -> top(FactionTotem.class, 103), "the offering");
		assertEquals(0, athl().factionDevoteOption);
		phone.key("fire");
		phone.key("soft2");
		await(() -> top(QueryMenu.class, -1), "the totem's menu");
		before = NpcVisit.count(0x1630);
		phone.key("2"); // the offerings
		request(0x1630, before);
		await(() -> top(FactionTotem.class, 101), "the offerings");
		assertEquals(3, athl().factionMapDevoteCount);
		assertEquals(3, athl().factionMapDevoteMeRank);
		assertEquals(1, athl().factionMapDevoteMeCount);
		phone.shot("totem");
		NpcVisit.back(phone);
		// the result so far: guild channel ▸ group log
		before = NpcVisit.count(0x1632);
		channelMenu(5, 3);
		request(0x1632, before);
		await(() -> top(WarResult.class, 101), "the guild war's result");
		assertEquals(0, athl().factionResultOption);
		assertEquals(3, athl().factionResultTopCount);
		NpcVisit.back(phone);
		// the end, pushed: the result opens in the world
		phone.waitUntil(() -> top(WarResult.class, 101), 45000);
		await(() -> top(WarResult.class, 101) && athl().factionEndTopCount == 3, "the guild war's end");
		assertArrayEquals(new String[] { "烈焰战团", "星辰", "晨曦之盾" }, athl().factionEndTopItemName);
		phone.shot("guild-end");
		NpcVisit.back(phone);
		before = NpcVisit.count(0x1634);
		channelMenu(5, 4); // the reward
		request(0x1634, before);
		await(() -> top(TipActivity.class, -1), "the reward");
		assertEquals("领取成功！获得公会贡献10点。", athl().factionRewardDesc);
		phone.key("fire");
		NpcVisit.back(phone);
		// leave at the officer
		NpcVisit.talkTo(phone, OFFICER);
		phone.key("2");
		await(() -> top(FactionOfficer.class, 104), "the leaving question");
		before = NpcVisit.count(0x1624);
		phone.key("fire");
		request(0x1624, before);
		await(() -> top(FactionOfficer.class, 103), "the officer's answer");
		assertEquals(0, athl().exitFactionOption);
		assertFalse(athl().isInFactionBattle);
		await(() -> !ConnPool.getMapHandler().factionBattleEnable, "the guild banner gone");
		phone.shutdown();
	}
}
