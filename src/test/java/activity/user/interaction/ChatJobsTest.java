package activity.user.interaction;

import static activity.user.interaction.SocialSteps.await;
import static activity.user.interaction.SocialSteps.flag;
import static activity.user.interaction.SocialSteps.key;
import static activity.user.interaction.SocialSteps.lines;
import static activity.user.interaction.SocialSteps.newest;
import static activity.user.interaction.SocialSteps.on;
import static activity.user.interaction.SocialSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.user.UserBag;
import activity.user.sys.Setting;
import common.Consts;
import data.Message;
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
 * The chat job through the real start on a hero (剑心, a GM) in the world: an offline
 * whisper, an empty message, the world channel, a GM mute, an emote, the chat colour, a whisper
 * and its answer, a report, a question to a GM, the history. The others are the stand-in's
 * people: 2001 小红, 2002 阿强, 2003 老王 (offline), 2004 小美 (a GM), 2005 大刘.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {
	/**
	 * Static so later steps share the one session and hero that this method sets up.
	 */
	private static PhoneSession phone;
	private static int me;

	@Test
	public void a_chat() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		me = WorldSteps.hero().getId();
		Social social = Social.current();
		SocialSteps.openChat(phone);
		// what 老王 whispered while the hero was away (0xEE11): the room opens on the private channel
		assertEquals(3, SocialSteps.channel());
		assertEquals(2003, lines(3).elementAt(0).getPlayerID());
		SocialSteps.toChannel(phone, 1);
		// an empty message: the client refuses it itself
		GameServer.clearRequests();
		SocialSteps.menuForm(phone, 1);
		phone.command("确定");
		await(phone, () -> phone.describe().contains("请输入你想说的话"), "the empty message alert");
		phone.command("OK");
		await(phone, () -> phone.describe().startsWith("form"), "the form again");
		// Nothing was sent: the client stops the empty message before any request goes out.
		assertTrue(GameServer.requests(0xEE02).isEmpty());
		// Taken before sending. The count must be exact (the hero's line plus three more), so a
		// missing or extra line fails the wait.
		int before = lines(1).size();
		phone.text(1, "大家好");
		phone.command("确定");
		await(phone, () -> lines(1).size() == before + 4, "the world lines");
		// The hero's own line is the first one appended, at index before.
		Message mine = lines(1).elementAt(before);
		assertEquals(me, mine.getPlayerID());
		assertEquals("剑心：大家好", text(mine));

		// mute 阿强: the hero is a GM
		assertTrue(Consts.FORBIDTALK);
		SocialSteps.playerMenu(phone, 1, 2002);
		key(phone, "6");
		await(phone, () -> phone.describe().startsWith("form \"禁言\""), "the mute form");
		phone.choose(1, 1);
		phone.text(1, "恶意刷屏");
		phone.command("确定");
		await(phone, () -> social.muted(2002), "阿强 muted");
		assertEquals(30, GameServer.last(0xEE28).integer("minutes"));
		key(phone, "fire");
		key(phone, "soft2");

		// an emote, then a colour
		int emoteAt = lines(1).size();
		key(phone, "soft1");
		key(phone, "2");
		key(phone, "fire");
		await(phone, () -> lines(1).size() > emoteAt, "the emote's line");
		assertEquals("剑心微笑着向大家点头。", text(newest(1)));
		key(phone, "fire");
		await(phone, () -> flag() == SocialSteps.CHANNEL_MENU, "the channel menu");
		key(phone, "3");
		await(phone, () -> on("ColorSet"), "the colours");
		key(phone, "right");
		key(phone, "soft1");
		await(phone, () -> on("ChatRoom"), "back in the chat room");
		// The colour is kept in two places: client side in slot 0 and on the server for the hero.
		assertEquals(0xFE8336, Setting.colorValues[0]);
		assertEquals(0xFE8336, social.chatColour(me));
		// speaking again: the new colour; the muted 阿强 says nothing
		int again = lines(1).size();
		key(phone, "1");
		await(phone, () -> phone.describe().startsWith("form"), "the form");
		phone.text(1, "我换了颜色");
		phone.command("确定");
		// One line fewer than the first time (4 then, 3 now): 2002 no longer answers.
		await(phone, () -> lines(1).size() == again + 3, "the world lines");
		assertEquals(0xFE8336, lines(1).elementAt(again).getColor());
		for (int i = again; i < lines(1).size(); i++) {
			assertFalse(lines(1).elementAt(i).getPlayerID() == 2002);
		}

		// a whisper, answered; report the one who answered
		SocialSteps.toChannel(phone, 3);
		SocialSteps.whisper(phone, "小红", "你好");
		// The whisper's request names the receiver by name, not by id.
		assertEquals("小红", GameServer.last(0xEE02).string("toName"));
		await(phone, () -> newest(3).getPlayerID() == 2001, "小红's answer");
		SocialSteps.playerMenu(phone, 3, 2001);
		key(phone, "6");
		await(phone, () -> phone.describe().startsWith("form \"举报\""), "the report form");
		phone.choose(1, 1);
		phone.text(1, "13800000000");
		phone.text(2, "骂人");
		phone.command("确定");
		await(phone, () -> ConnPool.getChatHandler().reportResult != null, "the report's answer");
		// One report stored for the hero, against 2001.
		assertEquals(List.of("2001:1"), social.reports(me));
		key(phone, "fire");
		key(phone, "soft2");

		// ask the GM 小美 through the question link of her answer
		SocialSteps.whisper(phone, "小美", "请问怎么提问");
		await(phone, () -> newest(3).getPlayerID() == 2004, "小美's answer");
		SocialSteps.playerMenu(phone, 3, 2004);
		key(phone, "soft2");
		await(phone, () -> flag() == SocialSteps.MESSAGE, "browsing");
		key(phone, "right");
		key(phone, "fire");
		key(phone, "1");
		// Three text fields tell the question form apart from the two-field whisper form.
		await(phone, () -> phone.describe().startsWith("form") && phone.describe().contains("3 text"), "the question form");
		// A null target reads receiveName as a static field.
		assertEquals("the form names the GM", "小美", AccountSteps.field(module.ChatInput.class, "receiveName", null));
		phone.choose(1, 2);
		phone.text(1, "测试机");
		phone.text(2, "13800000000");
		phone.text(3, "无法进入副本");
		phone.command("确定");
		await(phone, () -> ConnPool.getChatHandler().tipgm != null, "the GM's answer");
		assertEquals(3, GameServer.last(0xEE20).integer("type"));
		assertEquals("无法进入副本", GameServer.last(0xEE20).string("text"));
		key(phone, "fire");

		// the history: the five private lines (老王's too), newest first; leaving clears it
		key(phone, "soft2");
		key(phone, "soft1");
		key(phone, "2");
		await(phone, () -> on("ChatHistory") && ConnPool.getChatHandler().historyMessages != null, "the history");
		// Five lines: 2003's offline whisper, plus the hero's whisper and the answer for each of
		// 2001 and 2004 (1 + 2 + 2). With newest first, 2004 comes first.
		assertEquals(5, ConnPool.getChatHandler().historyTotalCount);
		assertEquals(2004, ConnPool.getChatHandler().historySendID[0]);
		key(phone, "soft2");
		// Waits for the clearing request before the server's history size is checked.
		await(phone, () -> GameServer.last(0xEE09) != null, "the history cleared");
		assertEquals(0, social.historySize(me));

		// an item advertised from the bag (叫卖) shows in a world line; its link asks for it (0xEE16)
		SocialSteps.chatToWorld(phone);
		key(phone, "soft1");
		SocialSteps.barEntry(phone, 2);
		SocialSteps.barEntry(phone, 2);
		await(phone, () -> on("UserBag") && bagFlag() == 102, "the bag");
		key(phone, "fire");
		await(phone, () -> bagFlag() == 101, "the bag's grid");
		key(phone, "fire");
		key(phone, "soft1");
		await(phone, () -> bagFlag() == 105, "the item's menu");
		// The 叫卖 entry is found by its place in the menu; keys start at 1, hence the +1.
		key(phone, Integer.toString(java.util.Arrays.asList((String[]) AccountSteps.field(UserBag.class, "menus",
				SocialSteps.shown(UserBag.class))).indexOf("叫卖") + 1));
		await(phone, () -> bagFlag() == 7, "the advertising box");
		key(phone, "fire");
		await(phone, () -> bagFlag() == 103, "advertised");
		// At most six backs, so a screen that never leaves fails at the next step instead of
		// looping forever.
		for (int i = 0; i < 6 && !AccountSteps.screen().equals("GameController FLAG_WORLD"); i++) {
			key(phone, "soft2");
		}
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, 1);
		assertEquals(me, newest(1).getPlayerID());
		assertEquals("剑心：出售【治疗药水】，价格好商量！", text(newest(1)));
		key(phone, "down");
		key(phone, "right");
		key(phone, "fire");
		key(phone, "1");
		await(phone, () -> flag() == 6, "the item's description");
		// The item id the link asks for is the second value of the line's focus.
		assertEquals(newest(1).getInfo().getCurrentFocus()[1], GameServer.last(0xEE16).integer("id"));
	}

	/** The shown bag's state: 102 opening, 101 the grid, 105 an item's menu, 7 advertising, 103 a tip. */
	private static byte bagFlag() {
		return (Byte) AccountSteps.field(activity.Activity.class, "flag", SocialSteps.shown(UserBag.class));
	}
}
