package activity.user;

import static activity.user.interaction.SocialSteps.await;
import static activity.user.interaction.SocialSteps.key;
import static activity.user.interaction.SocialSteps.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.user.interaction.SocialSteps;
import data.item.BagItems;
import data.item.ItemValue;
import data.team.TeamPlayers;
import game.InteractiveTip;
import game.WorldSteps;
import game.events.EventManager;
import java.util.List;
import net.ConnPool;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;
import server.Social;

/**
 * The trade and invitation jobs through the real start, one after the other on one hero
 * (剑心) in the world. The others are the stand-in's people: 2001 小红 (accepts, trades 12345
 * copper and two 治疗药水), 2005 大刘.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeJobsTest {
	/**
	 * Both tests share the session. b_ runs in the world a_ left and relies on it.
	 */
	private static PhoneSession phone;
	private static int me;

	@Test
	public void a_trade() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		me = WorldSteps.hero().getId();
		Social social = Social.current();
		// Balances are taken first; the checks below compare differences, not absolute amounts.
		int money = social.money(me), theirs = social.money(2001);
		int potions = social.count(me, "hp1"), theirPotions = social.count(2001, "hp1");
		// Social ▸ Query: 小红 (the nearest) ▸ 社交 ▸ 交易; she accepts
		SocialSteps.socialMenu(phone);
		SocialSteps.socialEntry(phone, 3, "MirrorPlayer");
		// The selection keys below are sent only once the list's flag reaches 101.
		await(phone, () -> (Byte) AccountSteps.field(activity.Activity.class, "flag",
				SocialSteps.shown(activity.user.interaction.MirrorPlayer.class)) == 101, "the nearby players");
		key(phone, "fire");
		key(phone, "6");
		key(phone, "1");
		await(phone, () -> on("Trade"), "the trade");
		assertEquals(2001, GameServer.last(0x0B00).integer("roleId"));
		// one 治疗药水 (the bag's first item: the item, its description, the count), 20 silver
		key(phone, "fire");
		key(phone, "fire");
		key(phone, "fire");
		key(phone, "fire");
		key(phone, "down");
		key(phone, "right");
		key(phone, "2");
		// The offer is typed as 20 silver and sent as 2000 copper, so one silver counts 100
		// copper.
		key(phone, "0");
		// lock: she shows her offer; confirm: the bags change
		key(phone, "star");
		await(phone, () -> ConnPool.getTradeHandler().prepareNoticeEnable, "her offer");
		Request offer = GameServer.last(0x0B08);
		assertEquals(2000, offer.integer("money"));
		assertEquals(12345, ConnPool.getTradeHandler().prepareNoticeMoney);
		assertEquals(1, ConnPool.getTradeHandler().prepareNoticeItemCount);
		key(phone, "0");
		// Waits for both the server's reply and the client's coins, since the client updates after
		// the reply.
		await(phone, () -> GameServer.last(0x0B16) != null && WorldSteps.hero().getJinbi() == money - 2000 + 12345,
				"the deal");
		assertEquals(money - 2000 + 12345, social.money(me));
		assertEquals(theirs + 2000 - 12345, social.money(2001));
		// One potion given and two received: 5 held before leaves 5 - 1 + 2 = 6.
		assertEquals(potions - 1 + 2, social.count(me, "hp1"));
		assertEquals(theirPotions + 1 - 2, social.count(2001, "hp1"));
		// The client's bag catches up on its own schedule, so it is awaited, not asserted.
		await(phone, () -> clientCount("hp1") == potions - 1 + 2, "the bag");
		await(phone, () -> (Byte) AccountSteps.field(activity.Activity.class, "flag", SocialSteps.shown(Trade.class)) == 0,
				"the result");
		key(phone, "fire");
		await(phone, () -> AccountSteps.screen().equals("GameController FLAG_WORLD"), "the world");
	}

	@Test
	public void b_invitations() {
		Social social = Social.current();
		// whispered words make 小红 ask to join, 大刘 invite to a team, 小红 to a trade, 大刘 to a duel
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, 3);
		SocialSteps.whisper(phone, "小红", "我想让你入队");
		SocialSteps.whisper(phone, "大刘", "一起组队吗");
		SocialSteps.whisper(phone, "小红", "交易一下");
		SocialSteps.whisper(phone, "大刘", "切磋一下");
		SocialSteps.chatToWorld(phone);
		// Cleared so that every last() below sees only the answers to these invitations.
		GameServer.clearRequests();
		// 0 opens the first waiting one: the join request, accepted
		answer("fire");
		// The count of 2 is the hero plus 小红.
		await(phone, () -> TeamPlayers.getInstance().getCount() == 2, "小红 in the team");
		assertEquals(List.of(me, 2001), social.team(me));
		// the team invitation, refused
		answer("soft2");
		await(phone, () -> GameServer.last(0x0904) != null, "the refusal");
		assertEquals(1, GameServer.last(0x0904).option);
		assertEquals(List.of(me, 2001), social.team(me));
		// the trade, accepted: the trade opens; leave it
		answer("fire");
		await(phone, () -> on("Trade"), "the trade");
		assertTrue(social.trading(me));
		// The right soft key leaves the open trade without dealing.
		key(phone, "soft2");
		await(phone, () -> AccountSteps.screen().equals("GameController FLAG_WORLD") && !social.trading(me), "the world");
		// the duel, refused
		answer("soft2");
		await(phone, () -> GameServer.last(0x1002) != null, "the duel refused");
		assertEquals(1, GameServer.last(0x1002).integer("answer"));
		// a summon from 小红, now in the hero's team, accepted
		SocialSteps.openChat(phone);
		SocialSteps.whisper(phone, "小红", "召唤我过去");
		SocialSteps.chatToWorld(phone);
		answer("fire");
		await(phone, () -> GameServer.last(0x0956) != null, "the summon accepted");
		assertEquals(0, GameServer.last(0x0956).option);
		assertEquals(2001, GameServer.last(0x0956).integer("from"));
		String[] place = GameServer.world().rows("people places", "2001").get(0);
		await(phone, () -> game.RoleContainer.getIns().getHero().getX() == Integer.parseInt(place[1])
				&& game.RoleContainer.getIns().getHero().getY() == Integer.parseInt(place[2]), "the hero by 小红");
		// The summon was the last waiting invitation.
		assertFalse(hasPending());
	}

	/** In the world: 0 shows the first waiting invitation; the key answers it. */
	private static void answer(String k) {
		// Fails early if nothing waits, instead of pressing keys into the world.
		assertTrue("an invitation waits", hasPending());
		key(phone, "0");
		// A shown invitation is in the event list; the answering key must wait for it.
		await(phone, () -> ((tool.ArrayList) AccountSteps.field(EventManager.class, "events", EventManager.getInstance())).size() > 0,
				"the invitation");
		key(phone, k);
	}

	private static boolean hasPending() {
		return ((tool.ArrayList) AccountSteps.field(InteractiveTip.class, "pending", InteractiveTip.getInstance())).size() > 0;
	}

	/** How many of the item the client's bag shows. */
	private static int clientCount(String code) {
		int n = 0;
		for (ItemValue iv : BagItems.getInstance().getItems()) {
			if (iv != null && iv.itemBase.getCode().equals(code)) {
				n += iv.getCount();
			}
		}
		return n;
	}
}
