package activity.user.interaction;

import static activity.user.interaction.SocialSteps.await;
import static activity.user.interaction.SocialSteps.flag;
import static activity.user.interaction.SocialSteps.key;
import static activity.user.interaction.SocialSteps.lines;
import static activity.user.interaction.SocialSteps.newest;
import static activity.user.interaction.SocialSteps.on;
import static activity.user.interaction.SocialSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activity.user.sys.Setting;
import common.Consts;
import data.Message;
import data.team.TeamPlayers;
import game.WorldSteps;
import java.util.List;
import net.ConnPool;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Social;

/**
 * The team job (47) through the real start: a hero (剑心) in the world invites from the world
 * channel the stand-in's people (2005 大刘 and 2001 小红 accept, 2002 阿强 refuses), then in My
 * team sets the loot rule, turns the team into a group, summons, kicks, hands the captaincy over
 * and leaves.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamJobsTest {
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
		SocialSteps.say(phone, "组队打怪", 4);
		for (int id : new int[] { 2005, 2002, 2001 }) {
			GameServer.clearRequests();
			SocialSteps.playerMenu(phone, 1, id);
			key(phone, "4");
			await(phone, () -> GameServer.last(0x0900) != null && flag() == SocialSteps.MODULE, "the invite");
			assertEquals(id, GameServer.last(0x0900).integer("roleId"));
			key(phone, "fire");
		}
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
		await(phone, () -> TeamPlayers.MAX == 8 && !ConnPool.getTeamHandler().toGroupEnable, "a group");
		assertArrayEquals(new byte[] { 1, 1 }, social.teamRules(me));
		assertEquals(8, TeamPlayers.MAX);
		key(phone, "fire");
		key(phone, "soft2");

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

		SocialSteps.teamRowMenu(phone, me);
		key(phone, "1");
		key(phone, "fire");
		await(phone, () -> on("MainMenu") && social.team(me).isEmpty(), "the team left");
		assertEquals(0, TeamPlayers.getInstance().getCount());
		assertTrue(social.team(2005).isEmpty());
	}
}
