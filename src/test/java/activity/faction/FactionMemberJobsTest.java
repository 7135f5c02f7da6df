package activity.faction;

import static activity.faction.FactionJobsTest.awaitOn;
import static activity.faction.FactionJobsTest.handler;
import static activity.faction.FactionJobsTest.npcRow;
import static activity.faction.FactionJobsTest.on;
import static activity.faction.FactionJobsTest.topFlag;
import static activity.smith.NpcVisit.await;
import static activity.smith.NpcVisit.field;
import static activity.smith.NpcVisit.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.npc.DepotMenu;
import activity.smith.NpcVisit;
import activity.user.MainMenu;
import activity.user.PlayerStatus;
import activity.user.TopList;
import activity.user.interaction.SocialSteps;
import activity.user.sys.SystemSteps;
import game.InteractiveTip;
import game.WorldSteps;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.FactionFamily;
import server.GameServer;

/**
 * The guild jobs of a member through the real start, one after another on one app: 剑心 whispers
 * 公会 to 2002 阿强, whose guild 晨曦之盾 (world.txt [guilds] 1) then invites it, and as a
 * member of it sees its guild rows of the status screen, the guild depot's records at the depot
 * NPC (3202 on 15,11) and the guild row of the rankings, enters the guild room (map 4) and
 * leaves the guild.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FactionMemberJobsTest {

	private static final int[] DEPOT_NPC = { 15, 11 };
	/**
	 * Action 0x4 is the depot service, and menu value 2 is the guild depot among its rows.
	 */
	private static final int NPC_DEPOT = 0x4, GUILD_DEPOT = 2;

	private static PhoneSession phone;
	private static int me;

	@Test
	public void a_answerInvitation() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		me = WorldSteps.hero().getId();
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, 3);
		SocialSteps.whisper(phone, "阿强", "能邀请我加入公会吗");
		SocialSteps.chatToWorld(phone);
		tool.ArrayList pending = (tool.ArrayList) field(InteractiveTip.class, "pending", InteractiveTip.getInstance());
		// The invitation arrives as a pending interactive tip, which is watched through its field.
		await(phone, () -> pending.size() > 0, "the guild invitation");
		// 0 opens the invitation; fire accepts it
		phone.key("0");
		// A fixed pause, because nothing in the client state can be awaited between opening the
		// invitation and accepting it.
		phone.waitMs(300);
		phone.key("fire");
		// Duty 5 is 新人, the duty of a new member.
		await(phone, () -> handler().changenoticeDutyKey == 5, "the change notice");
		assertEquals(0, GameServer.last(0x1304).integer("judge"));
		assertEquals("晨曦之盾", handler().changenoticeGuild);
		assertEquals("新人", handler().changenoticeDutyName);
		// The existing members come first, and the newcomer joins at the end.
		assertEquals(List.of(2003, 2002, me), FactionFamily.members("晨曦之盾"));
	}

	@Test
	public void b_statusTab() {
		// Action menu ▸ Status, its third tab: the guild rows
		phone.key("soft1");
		awaitOn(phone, MainMenu.class);
		phone.waitMs(500);
		phone.key("3");
		awaitOn(phone, PlayerStatus.class);
		// Four rows: [0][1] holds the guild name and [1][1] the duty name.
		await(phone, () -> handler().personalStatus.length == 4, "the guild rows");
		phone.waitMs(500);
		// Two steps right from the first tab reach option 2, the third tab.
		phone.key("right");
		phone.key("right");
		await(phone, () -> (Byte) field(PlayerStatus.class, "option", top()) == 2, "the guild tab");
		assertEquals("晨曦之盾", handler().personalStatus[0][1]);
		assertEquals("新人", handler().personalStatus[1][1]);
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void c_depotRecords() {
		// the depot NPC's guild depot, its records tab (the third)
		NpcVisit.talkTo(phone, DEPOT_NPC);
		int before = NpcVisit.count(0x0514);
		npcRow(phone, NPC_DEPOT, GUILD_DEPOT);
		NpcVisit.awaitRequest(phone, 0x0514, before);
		awaitOn(phone, DepotMenu.class);
		phone.waitMs(500);
		phone.key("right");
		await(phone, () -> bigflag(top()) == DepotMenu.BIGFLAG_DEPOT_PUT, "the put tab");
		phone.waitMs(500);
		before = NpcVisit.count(0x1346);
		// Only this second step (to the records tab) sends 0x1346, so the count is taken right
		// before it.
		phone.key("right");
		NpcVisit.awaitRequest(phone, 0x1346, before);
		await(phone, () -> bigflag(top()) == DepotMenu.BIGFLAG_DEPOT_RECORD && handler().depotRecordsEnable, "the records");
		assertEquals(0, GameServer.last(0x1346).integer("kind"));
		String[] records = handler().depotRecords;
		assertEquals(3, records.length);
		assertTrue(records[0], records[0].contains("阿强") && records[0].contains("取出了【铁矿石】x10"));
		assertTrue(records[2], records[2].contains("老王") && records[2].contains("存入了"));
		SystemSteps.backToWorld(phone);
	}

	private static byte bigflag(Activity a) {
		// bigflag is declared on Activity, so it is read through Activity.class. The result is -1
		// while no screen shows.
		return a == null ? -1 : (Byte) field(Activity.class, "bigflag", a);
	}

	@Test
	public void d_rankingRow() {
		// System ▸ Rankings ▸ Ranking, the guild tab (the sixth), the first row's details
		SystemSteps.system(phone, SystemSteps.SYS_RANKINGS);
		phone.waitMs(500);
		phone.key("fire");
		awaitOn(phone, TopList.class);
		// Five steps right from tab 0 reach tab 5, the guild tab. Each step waits for the ranking
		// to load first (102).
		for (int tab = 1; tab <= 5; tab++) {
			await(phone, () -> topFlag() == 102, "the ranking");
			phone.key("right");
			// The lambda needs an effectively final copy of the loop variable.
			int t = tab;
			await(phone, () -> (Byte) field(TopList.class, "option", top()) == t, "tab " + t);
		}
		await(phone, () -> topFlag() == 102, "the guild ranking");
		phone.key("fire");
		await(phone, () -> topFlag() == 101, "the first row");
		phone.key("fire");
		int before = NpcVisit.count(0x1348);
		phone.key("fire");
		NpcVisit.awaitRequest(phone, 0x1348, before);
		await(phone, () -> topFlag() == 103, "the guild's details");
		// listPosi 1 is the first row.
		assertEquals(1, GameServer.last(0x1348).integer("listPosi"));
		assertEquals(0, handler().viewOtherOption);
		assertEquals(2400, handler().viewOtherScore);
		assertEquals("守护晨曦，团结互助", handler().viewOtherDesc);
		SystemSteps.backToWorld(phone);
	}

	@Test
	public void e_room() {
		// Guild ▸ NPC (the member's guild menu, third entry): the guild room, map 4
		FactionJobsTest.guildMenu(phone);
		int before = NpcVisit.count(0x1312);
		phone.key("3");
		NpcVisit.awaitRequest(phone, 0x1312, before);
		// Waits for the map change first, then for the world to be shown again before checking.
		await(phone, () -> WorldSteps.role().map == 4, "the room");
		WorldSteps.awaitWorld(phone);
		assertEquals(4, WorldSteps.role().map);
		assertEquals(0, handler().enterRoomOption);
	}

	@Test
	public void f_leave() {
		// Guild ▸ leave (the member's fifth entry), confirmed
		FactionJobsTest.guildMenu(phone);
		phone.key("5");
		await(phone, () -> on(FactionChildMenu.class) && topFlag() == 104, "the leave query");
		int before = NpcVisit.count(0x1338);
		phone.key("fire");
		NpcVisit.awaitRequest(phone, 0x1338, before);
		// -1 again: the role has left the guild.
		await(phone, () -> handler().changenoticeDutyKey == -1, "the change notice");
		assertEquals(0, handler().exitOption);
		assertNull(FactionFamily.guildOf(me));
		// The other members keep their order.
		assertEquals(List.of(2003, 2002), FactionFamily.members("晨曦之盾"));
		SystemSteps.backToWorld(phone);
	}
}
