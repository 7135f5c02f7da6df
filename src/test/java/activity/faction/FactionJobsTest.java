package activity.faction;

import static activity.smith.NpcVisit.await;
import static activity.smith.NpcVisit.field;
import static activity.smith.NpcVisit.flag;
import static activity.smith.NpcVisit.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.TipActivity;
import activity.npc.QueryMenu;
import activity.smith.NpcVisit;
import activity.user.MainMenu;
import activity.user.interaction.MirrorPlayer;
import activity.user.interaction.SocialSteps;
import activity.user.sys.SystemSteps;
import control.line.ListLine;
import data.faction.MemberInfo;
import data.mirror.MapPlayer;
import game.WorldSteps;
import java.util.List;
import net.ConnPool;
import net.lorrarix.FactionHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.FactionFamily;
import server.GameServer;
import server.Social;

/**
 * The guild jobs of a leader (create and dismiss, contribute, rename a duty; the board and
 * notice; invite; members, appoint, kick, powers, hand over the lead) through the real
 * start, one after another on one app: 剑心 (5000 jinbi) creates guilds at the guild NPC (world.txt
 * [npcs] 3107 on 11,9), invites the stand-in's people 2001 小红 and 2005 大刘 (they accept) and
 * 2002 阿强 (already in 晨曦之盾).
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FactionJobsTest {

	/** The guild NPC's cell on map 1 and its menu rows (QueryMenu: action 0x8, values 0 commands, 1 room, 2 contribute). */
	static final int[] GUILD_NPC = { 11, 9 };
	/**
	 * The QueryMenu action value of the guild rows. npcRow matches it together with a row value.
	 */
	static final int NPC_GUILD = 0x8;

	/**
	 * Shared across the tests, which run in name order. a_ opens the session and sets me.
	 */
	private static PhoneSession phone;
	private static int me;

	static FactionHandler handler() {
		return ConnPool.getFactionHandler();
	}

	/** The state of the screen on top, -1 while none shows. */
	static int topFlag() {
		Activity a = top();
		return a == null ? -1 : flag(a);
	}

	/** True while the screen on top is of that class. */
	static boolean on(Class<?> screen) {
		return screen.isInstance(top());
	}

	static void awaitOn(PhoneSession phone, Class<?> screen) {
		await(phone, () -> on(screen), screen.getSimpleName());
	}

	/** In the NPC menu: picks the row of the action and value (by its number key). */
	static void npcRow(PhoneSession phone, int action, int value) {
		QueryMenu q = (QueryMenu) top();
		// QueryMenu's rows are read from its fields, and row i is picked with number key i + 1.
		int[] actions = (int[]) field(QueryMenu.class, "menusAction", q);
		byte[] values = (byte[]) field(QueryMenu.class, "menusValue", q);
		int n = (Byte) field(QueryMenu.class, "menusCount", q);
		for (int i = 0; i < n; i++) {
			if (actions[i] == action && values[i] == value) {
				phone.key(Integer.toString(i + 1));
				return;
			}
		}
		// A missing row fails at once instead of pressing a key that would open some other
		// service.
		throw new AssertionError("no row " + action + "/" + value + " in the NPC menu");
	}

	/** From the world: Social ▸ Guild (the board opens over the guild menu), then closes the board. */
	static void guildMenu(PhoneSession phone) {
		SocialSteps.socialMenu(phone);
		SocialSteps.socialEntry(phone, 5, "FactionBbs");
		// The board opens on top of the guild menu, so fire closes it and MainMenu is left on top.
		await(phone, () -> topFlag() == 101, "the guild board");
		phone.key("fire");
		awaitOn(phone, MainMenu.class);
	}

	/** A list line's selection moved to row (down/up keys). */
	static void select(PhoneSession phone, ListLine line, int row) {
		// At most 12 key presses. An unreachable row ends in the assertion below instead of an
		// endless loop.
		for (int i = 0; i < 12 && line.getSelectedIndex() != row; i++) {
			phone.key(line.getSelectedIndex() < row ? "down" : "up");
		}
		assertEquals("row selected", row, line.getSelectedIndex());
	}

	/** The guild-setup screen: types the name in the form and confirms (left soft key); waits for the tip. */
	private static void create(String name) {
		await(phone, () -> on(FactionNpc.class) && topFlag() == 101, "the guild setup");
		phone.key("fire");
		await(phone, () -> phone.describe().startsWith("form"), "the name form");
		phone.text(1, name);
		phone.command("确定");
		await(phone, () -> on(FactionNpc.class), "the guild setup");
		// Counted just before soft1, so the wait is for this attempt's 0x1308.
		int before = NpcVisit.count(0x1308);
		phone.key("soft1");
		NpcVisit.awaitRequest(phone, 0x1308, before);
		awaitOn(phone, TipActivity.class);
	}

	@Test
	public void a_createAndDismiss() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		me = WorldSteps.hero().getId();
		// -1 means the role is in no guild.
		assertEquals("no guild at entry (0x1307)", -1, handler().changenoticeDutyKey);
		NpcVisit.talkTo(phone, GUILD_NPC);
		npcRow(phone, NPC_GUILD, 0);
		awaitOn(phone, FactionSubMenu.class);
		phone.key("1");
		// confirming before a name is typed sends nothing (the tip asks for a name)
		await(phone, () -> on(FactionNpc.class) && topFlag() == 101, "the guild setup");
		// The count stays the same through the tip, which proves the empty name sent no request.
		int sent = NpcVisit.count(0x1308);
		phone.key("soft1");
		awaitOn(phone, TipActivity.class);
		assertEquals("no 0x1308 before a name is typed", sent, NpcVisit.count(0x1308));
		phone.key("fire");
		// a taken name is refused
		create("晨曦之盾");
		// createDesc is also the message, so a failure shows the server's text.
		assertTrue(handler().createDesc, handler().createDesc.contains("已经被使用"));
		assertEquals(-1, handler().changenoticeDutyKey);
		phone.key("fire");
		create("晨星");
		// The creator of a guild holds duty 0.
		assertEquals(0, handler().changenoticeDutyKey);
		assertEquals("晨星", handler().changenoticeGuild);
		assertEquals("晨星", FactionFamily.guildOf(me));
		// The 10 jinbi fee is charged only for the accepted name. The refused attempt leaves the
		// 5000 untouched.
		assertEquals(5000 - 10, Social.current().money(me));
		// dismiss it: the guild commands' second row, confirmed with the left soft key
		phone.key("fire");
		phone.key("soft2");
		awaitOn(phone, FactionSubMenu.class);
		phone.key("2");
		await(phone, () -> on(FactionNpc.class) && topFlag() == 104, "the dismiss query");
		phone.key("soft1");
		awaitOn(phone, TipActivity.class);
		// The dismiss request names the guild being dismissed.
		assertEquals("晨星", GameServer.last(0x1310).string("guild"));
		assertNull(FactionFamily.guildOf(me));
		assertEquals(-1, handler().changenoticeDutyKey);
		// and the guild the later jobs use
		phone.key("fire");
		phone.key("soft2");
		awaitOn(phone, QueryMenu.class);
		npcRow(phone, NPC_GUILD, 0);
		awaitOn(phone, FactionSubMenu.class);
		phone.key("1");
		// 星火 is the guild that every later test in this class works on.
		create("星火");
		assertEquals("星火", FactionFamily.guildOf(me));
		assertEquals(0, FactionFamily.dutyOf(me));
	}

	@Test
	public void b_contributeAndRenameDuty() {
		// the NPC's contribution row: 1000 jinbi for 10 prosperity and 10 contribution
		phone.key("fire");
		phone.key("soft2");
		phone.key("soft2");
		awaitOn(phone, QueryMenu.class);
		npcRow(phone, NPC_GUILD, 2);
		await(phone, () -> on(FactionNpc.class) && topFlag() == 101, "the contribution list");
		assertArrayEquals(new String[] { "捐献1000金币", "捐献10金券" }, handler().names);
		int money = Social.current().money(me);
		phone.key("fire");
		await(phone, () -> topFlag() == 110, "the confirmation");
		phone.key("fire");
		await(phone, () -> topFlag() == 103, "the result");
		assertEquals(0, handler().resultOption);
		// 1000 jinbi paid, giving 10 prosperity and 10 contribution.
		assertEquals(money - 1000, Social.current().money(me));
		assertEquals(10, FactionFamily.prosperity("星火"));
		assertEquals(10, FactionFamily.contribution(me));
		NpcVisit.back(phone);

		// Guild ▸ to-do ▸ duties: rename the third duty
		guildMenu(phone);
		phone.key("5");
		awaitOn(phone, FactionChildMenu.class);
		phone.key("fire");
		await(phone, () -> on(FactionNpc.class) && topFlag() == 101, "the duty list");
		// Six duties, so index 2 below is the third.
		assertEquals(6, handler().checkdutySize);
		select(phone, (ListLine) field(FactionNpc.class, "listLine", top()), 2);
		phone.key("soft1");
		phone.key("1");
		await(phone, () -> phone.describe().startsWith("form"), "the duty name form");
		phone.text(1, "护法");
		phone.command("确定");
		awaitOn(phone, TipActivity.class);
		assertEquals(0, handler().changedutyOption);
		assertEquals("护法", handler().checkdutyNames[2]);
		assertEquals("护法", FactionFamily.dutyName("星火", 2));
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void c_boardAndNotice() {
		SocialSteps.socialMenu(phone);
		SocialSteps.socialEntry(phone, 5, "FactionBbs");
		await(phone, () -> topFlag() == 101, "the guild board");
		assertEquals("欢迎加入本公会！", handler().viewDetailInfo.bbs);
		phone.key("fire");
		awaitOn(phone, MainMenu.class);
		// Guild ▸ notice: the leader edits the notice in the form
		phone.key("4");
		await(phone, () -> on(FactionNotify.class) && topFlag() == 101, "the guild notice");
		assertEquals("剑心", handler().viewDetailInfo.leader);
		phone.key("soft1");
		phone.key("2");
		await(phone, () -> phone.describe().startsWith("form"), "the notice form");
		phone.text(1, "今晚八点在新手村集合，一起打魔王。");
		phone.command("确定");
		awaitOn(phone, TipActivity.class);
		assertEquals(0, handler().editBbsOption);
		// Board 0 is the notice.
		assertEquals(0, GameServer.last(0x1344).integer("which"));
		assertEquals("今晚八点在新手村集合，一起打魔王。", FactionFamily.board("星火", 0));
		phone.key("fire");
		await(phone, () -> on(FactionNotify.class), "the guild notice");
		// Read back from the screen as well, so the notice is checked on screen and not only on
		// the server.
		assertEquals("今晚八点在新手村集合，一起打魔王。", ((data.faction.MyFactionInfo) field(FactionNotify.class, "info", top())).bbs);
		SystemSteps.backToWorld(phone);
	}

	/** In Social ▸ Query players: invites the player (row menu ▸ 社交 ▸ 邀请公会); the stand-in's answer. */
	private static String invite(int roleId) {
		MirrorPlayer mirror = (MirrorPlayer) top();
		MapPlayer[] players = (MapPlayer[]) field(MirrorPlayer.class, "mapPlayers", mirror);
		int row = -1;
		// No break: if the same id were listed twice, the last row would be used.
		for (int i = 0; i < players.length; i++) {
			if (players[i].roleID == roleId) {
				row = i;
			}
		}
		assertTrue("player " + roleId + " listed", row >= 0);
		select(phone, (ListLine) field(MirrorPlayer.class, "listLine", mirror), row);
		phone.key("fire");
		// Key 6 opens 社交 and key 2 picks 邀请公会.
		phone.key("6");
		int before = NpcVisit.count(0x1300);
		phone.key("2");
		NpcVisit.awaitRequest(phone, 0x1300, before);
		assertEquals(roleId, GameServer.last(0x1300).integer("roleId"));
		phone.key("fire");
		phone.key("soft2");
		phone.key("soft2");
		// Waits on the captured list screen, because the menus above it close one by one.
		await(phone, () -> flag(mirror) == 101, "the player list");
		return GameServer.last(0x1300).string("tip");
	}

	@Test
	public void d_invite() {
		SocialSteps.socialMenu(phone);
		SocialSteps.socialEntry(phone, 3, "MirrorPlayer");
		await(phone, () -> topFlag() == 101, "the players around");
		assertTrue(invite(2001).contains("加入了公会【星火】"));
		// 2002 is already in 晨曦之盾, so the invitation is refused and the tip names that guild.
		assertTrue(invite(2002).contains("晨曦之盾"));
		assertTrue(invite(2005).contains("加入了公会【星火】"));
		// Leader first, then the accepted members in the order they joined. 2002 is absent.
		assertEquals(List.of(me, 2001, 2005), FactionFamily.members("星火"));
		assertEquals("晨曦之盾", FactionFamily.guildOf(2002));
		SystemSteps.backToWorld(phone);
	}

	/** The guild member screen's list. */
	private static ListLine memberList() {
		return (ListLine) field(FactionMember.class, "listLine", top());
	}

	@Test
	public void e_membersAppointAndKick() {
		guildMenu(phone);
		phone.key("1");
		await(phone, () -> on(FactionMember.class) && topFlag() == 101, "the members");
		assertEquals(3, handler().viewMemberCount);
		MemberInfo[] page = handler().viewMemberInfos;
		assertEquals("剑心", page[0].name);
		// Duty 0 is the leader and duty 5 is a new member.
		assertEquals(0, page[0].dutyID);
		assertEquals(2001, page[1].id);
		assertEquals(5, page[1].dutyID);
		// appoint 小红 副会长 (the duty list's first row)
		phone.key("fire");
		select(phone, memberList(), 1);
		phone.key("fire");
		phone.key("6");
		awaitOn(phone, FactionChildMenu.class);
		await(phone, () -> topFlag() == 101, "the duties");
		// The first row of the duty list is duty 1 (副会长).
		phone.key("fire");
		phone.key("fire");
		awaitOn(phone, TipActivity.class);
		assertEquals(0, handler().appointOption);
		assertEquals(1, FactionFamily.dutyOf(2001));
		// The client's member page changes too, not only the server.
		assertEquals(1, handler().viewMemberInfos[1].dutyID);
		phone.key("fire");
		phone.key("soft2");
		awaitOn(phone, FactionMember.class);
		phone.key("soft2");
		await(phone, () -> topFlag() == 101, "the members");
		// kick 大刘
		select(phone, memberList(), 2);
		phone.key("fire");
		phone.key("7");
		int before = NpcVisit.count(0x1332);
		phone.key("fire");
		NpcVisit.awaitRequest(phone, 0x1332, before);
		await(phone, () -> topFlag() == 103, "the kick's tip");
		assertEquals(0, handler().kickOption);
		// From three members down to two.
		assertEquals(2, handler().viewMemberPagecount);
		assertEquals(List.of(me, 2001), FactionFamily.members("星火"));
		assertNull(FactionFamily.guildOf(2005));
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void f_powers() {
		// Guild ▸ to-do ▸ duties ▸ 副会长 ▸ powers: the first power (invite) from 允许 to 禁止
		guildMenu(phone);
		phone.key("5");
		awaitOn(phone, FactionChildMenu.class);
		phone.key("fire");
		await(phone, () -> on(FactionNpc.class) && topFlag() == 101, "the duty list");
		// Row 1 is duty 1, the duty checked by FactionFamily.powers("星火", 1).
		select(phone, (ListLine) field(FactionNpc.class, "listLine", top()), 1);
		phone.key("soft1");
		phone.key("2");
		await(phone, () -> on(FactionQulifySet.class) && topFlag() == 101, "the powers");
		assertArrayEquals(new byte[] { 1, 1, 2 }, handler().defaultPowerList);
		// Left on the first power turns its 1 (允许) into 0 (禁止), giving {0, 1, 2}.
		phone.key("left");
		phone.key("soft1");
		int before = NpcVisit.count(0x1330);
		phone.key("fire");
		NpcVisit.awaitRequest(phone, 0x1330, before);
		awaitOn(phone, TipActivity.class);
		assertEquals(0, handler().changequalifyOption);
		assertArrayEquals(new byte[] { 0, 1, 2 }, FactionFamily.powers("星火", 1));
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void g_handOverLead() {
		// Guild ▸ to-do ▸ pass the lead to 小红
		guildMenu(phone);
		phone.key("5");
		awaitOn(phone, FactionChildMenu.class);
		phone.key("2");
		await(phone, () -> on(FactionMember.class) && topFlag() == 101, "the members to lead");
		phone.key("fire");
		select(phone, memberList(), 1);
		phone.key("fire");
		phone.key("fire");
		await(phone, () -> topFlag() == 104, "the query");
		phone.key("soft1");
		awaitOn(phone, TipActivity.class);
		assertEquals(2001, GameServer.last(0x1334).integer("roleId"));
		// The lead changes hands both ways: 2001 becomes duty 0 and the old leader becomes duty 1
		// (副会长), as the change notice tells the client.
		assertEquals(0, FactionFamily.dutyOf(2001));
		assertEquals(1, FactionFamily.dutyOf(me));
		assertEquals(1, handler().changenoticeDutyKey);
		assertEquals("副会长", handler().changenoticeDutyName);
		SystemSteps.backToWorld(phone);
	}
}
