package activity.user.interaction;

import static activity.user.interaction.SocialSteps.await;
import static activity.user.interaction.SocialSteps.flag;
import static activity.user.interaction.SocialSteps.key;
import static activity.user.interaction.SocialSteps.lines;
import static activity.user.interaction.SocialSteps.on;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.user.sys.MyBlockFriend;
import control.Controls;
import control.menu.PopupMenu;
import data.team.TeamPlayers;
import game.WorldSteps;
import java.util.List;
import module.AddFriend;
import net.ConnPool;
import net.lorrarix.FriendHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Social;

/**
 * The team, friends and rebates jobs through the real start, one after the other
 * on one hero (剑心) in the world. From the world channel it invites the stand-in's people (2005
 * 大刘 and 2001 小红 accept, 2002 阿强 refuses), then in My team sets the loot rule, turns the team
 * into a group, summons, kicks, hands the captaincy over and leaves; makes friends and blacklists
 * from the same lines, sets a recommender, deletes a friend, clears the blacklist; reads the
 * rebates.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamFriendJobsTest {
	/**
	 * Static because the methods run in name order (a_, b_, c_), and each starts on the screen the
	 * previous one left.
	 */
	private static PhoneSession phone;
	private static int me;

	@Test
	public void a_team() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		me = WorldSteps.hero().getId();
		Social social = Social.current();
		// invite from the world channel: 大刘 accepts, 阿强 refuses, 小红 accepts
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, 1);
		// Waits for at least four lines, so each invitee has a world line to open.
		SocialSteps.say(phone, "组队打怪", 4);
		for (int id : new int[] { 2005, 2002, 2001 }) {
			// Cleared each round, so the checks below read this invite's request.
			GameServer.clearRequests();
			SocialSteps.playerMenu(phone, 1, id);
			key(phone, "4");
			await(phone, () -> GameServer.last(0x0900) != null && flag() == SocialSteps.MODULE, "the invite");
			assertEquals(id, GameServer.last(0x0900).integer("roleId"));
			key(phone, "fire");
		}
		// Three: the hero and the two who accept.
		await(phone, () -> TeamPlayers.getInstance().getCount() == 3, "the team of three");
		assertEquals(List.of(me, 2005, 2001), social.team(me));
		assertTrue(TeamPlayers.getInstance().isCaptain());

		// My team: the loot rule, a group, summon 大刘, kick 小红, 大刘 captain, leave
		key(phone, "soft2");
		key(phone, "soft2");
		await(phone, () -> on("MainMenu"), "the social menu");
		SocialSteps.socialEntry(phone, 4, "MyTeam");
		SocialSteps.teamRowMenu(phone, me);
		key(phone, "2");
		key(phone, "2");
		key(phone, "fire");
		await(phone, () -> ConnPool.getTeamHandler().assignType == 1, "the captain assigns");
		key(phone, "soft2");
		SocialSteps.teamRowMenu(phone, me);
		key(phone, "1");
		key(phone, "fire");
		// TeamPlayers.MAX is static, so the 8 set by the group stays for the rest of the run.
		await(phone, () -> TeamPlayers.MAX == 8 && !ConnPool.getTeamHandler().toGroupEnable, "a group");
		assertArrayEquals(new byte[] { 1, 1 }, social.teamRules(me));
		assertEquals(8, TeamPlayers.MAX);
		key(phone, "fire");
		key(phone, "soft2");

		// Cleared so the next check reads this summon's request.
		GameServer.clearRequests();
		SocialSteps.teamRowMenu(phone, 2005);
		key(phone, "3");
		key(phone, "1");
		key(phone, "fire");
		await(phone, () -> SocialSteps.teamFlag() == 103, "the summon's answer");
		assertEquals(2005, GameServer.last(0x0952).integer("roleId"));
		key(phone, "fire");
		key(phone, "soft2");
		key(phone, "soft2");

		SocialSteps.teamRowMenu(phone, 2001);
		key(phone, "3");
		key(phone, "3");
		key(phone, "fire");
		await(phone, () -> SocialSteps.teamFlag() == 103, "小红 kicked");
		assertEquals(2, TeamPlayers.getInstance().getCount());
		assertEquals(List.of(me, 2005), social.team(me));
		key(phone, "fire");
		key(phone, "soft2");
		key(phone, "soft2");

		SocialSteps.teamRowMenu(phone, 2005);
		key(phone, "3");
		key(phone, "2");
		key(phone, "fire");
		await(phone, () -> SocialSteps.teamFlag() == 103 && TeamPlayers.getInstance().getCaption().roleId == 2005,
				"大刘 the captain");
		assertEquals(2005, social.captain(me));
		key(phone, "fire");
		key(phone, "soft2");
		key(phone, "soft2");

		// quit, cancel the query, Back: the row menu closes, My team stays
		SocialSteps.teamRowMenu(phone, me);
		key(phone, "1");
		await(phone, () -> SocialSteps.teamFlag() == 104, "the quit query");
		key(phone, "soft2");
		await(phone, () -> SocialSteps.teamFlag() != 104, "the query cancelled");
		key(phone, "soft2");
		await(phone, () -> !teamMenuShown(), "the row menu closed");
		assertTrue("My team still shows", on("MyTeam"));
		assertEquals(101, SocialSteps.teamFlag());

		SocialSteps.teamRowMenu(phone, me);
		key(phone, "1");
		key(phone, "fire");
		// Leaving drops to the social menu. With two members, the team ends for 2005 too.
		await(phone, () -> on("MainMenu") && social.team(me).isEmpty(), "the team left");
		assertEquals(0, TeamPlayers.getInstance().getCount());
		assertTrue(social.team(2005).isEmpty());
	}

	@Test
	public void b_friends() {
		Social social = Social.current();
		FriendHandler h = ConnPool.getFriendHandler();
		// Starts on the social menu where a_team ended.
		SocialSteps.socialEntry(phone, 2, "ChatRoom");
		SocialSteps.toChannel(phone, 1);
		// from the players' menus (社交): 大刘 and 小红 friends, 阿强 on the blacklist
		add(2005, "1");
		add(2002, "2");
		add(2001, "1");
		assertEquals(List.of(2005, 2001), social.friends(me));
		assertEquals(List.of(2002), social.blacklist(me));

		// the friend list (the private channel's menu, 好友列表): 小红 my recommender, 大刘 deleted
		key(phone, "soft2");
		SocialSteps.toChannel(phone, 3);
		key(phone, "soft1");
		key(phone, "3");
		await(phone, () -> on("MyBlockFriend") && listFlag() == 101, "the friend list");
		assertEquals(2, h.friendListCount);
		assertEquals(2005, h.getFriendInfo(0).roleId);
		// Rows follow the order of adding: 2005 at 0, 2001 at 1.
		assertEquals("新手村", h.getFriendInfo(1).mapName);
		// down selects 2001. Entry 4 sets that row as recommender.
		key(phone, "down");
		key(phone, "fire");
		key(phone, "4");
		key(phone, "fire");
		await(phone, () -> h.currentRecommend != null, "the recommender");
		assertEquals(2001, h.currentRecommend.roleId);
		assertEquals(2001, social.recommender(me));
		key(phone, "fire");
		// Back up to 2005. Entry 5 then 1 deletes it.
		key(phone, "up");
		key(phone, "fire");
		key(phone, "5");
		key(phone, "1");
		key(phone, "fire");
		await(phone, () -> h.friendListCount == 1 && listFlag() == 103, "大刘 deleted");
		assertEquals(List.of(2001), social.friends(me));
		key(phone, "fire");

		// the blacklist (System ▸ Social ▸ 黑名单), cleared with *
		key(phone, "soft2");
		await(phone, () -> on("ChatRoom"), "the chat room");
		SocialSteps.chatToMenu(phone);
		SocialSteps.socialEntry(phone, 6, "SysMenu");
		key(phone, "5");
		key(phone, "2");
		await(phone, () -> on("MyBlockFriend") && listFlag() == 101, "the blacklist");
		assertEquals(1, h.blockListCount);
		assertEquals("阿强", h.getBlockInfo(0).roleName);
		// The star key clears the whole blacklist at once.
		key(phone, "star");
		key(phone, "fire");
		await(phone, () -> on("TipActivity"), "the blacklist cleared");
		assertEquals(0, h.blockListCount);
		assertTrue(social.blacklist(me).isEmpty());
		key(phone, "fire");
		key(phone, "soft2");
		await(phone, () -> on("SysMenu"), "the system menu");
	}

	@Test
	public void c_rebates() {
		FriendHandler h = ConnPool.getFriendHandler();
		// System ▸ Social ▸ 返利
		key(phone, "3");
		await(phone, () -> on("ReturnMoney") && h.returnInfos != null, "the rebates");
		assertEquals(2, h.returnInfosCount);
		assertEquals("阿强", h.returnInfos[0].name);
		assertEquals(120, h.returnTotalYuanbao);
		assertEquals(35, h.returnTotalJinquan);
	}

	/** From the world channel: the player's menu ▸ 社交 ▸ 好友 (1) or 黑名单 (2), and the answer. */
	private static void add(int id, String list) {
		// Counted rather than cleared, so only a new add request ends the wait.
		int sent = GameServer.requests(0x0D08).size();
		SocialSteps.playerMenu(phone, 1, id);
		key(phone, "5");
		key(phone, list);
		await(phone, () -> GameServer.requests(0x0D08).size() > sent && flag() == SocialSteps.MODULE
				&& !(Boolean) AccountSteps.field(AddFriend.class, "netWaiting", module()), "the answer to adding " + id);
		key(phone, "fire");
	}

	/** My team's row menu is on the control stack. */
	private static boolean teamMenuShown() {
		Controls c = Controls.getInstance();
		for (int i = 0; i < c.size(); i++) {
			// Compared by identity with the row menu's shared instance.
			if (c.getByIndex(i) == PopupMenu.getInstance3()) {
				return true;
			}
		}
		return false;
	}

	private static Object module() {
		return AccountSteps.field(ChatRoom.class, "currentModule", SocialSteps.room());
	}

	/** The shown friend list's or blacklist's state. */
	private static byte listFlag() {
		return (Byte) AccountSteps.field(activity.Activity.class, "flag", SocialSteps.shown(MyBlockFriend.class));
	}
}
