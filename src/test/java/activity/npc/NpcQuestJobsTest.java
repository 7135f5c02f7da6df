package activity.npc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.TipActivity;
import activity.faction.FactionNpc;
import activity.kill.KillNpc;
import activity.smith.NpcVisit;
import activity.user.MyQuest;
import control.menu.MenuBox;
import control.tree.TreeView;
import data.map.NpcShow;
import data.quest.MyQuestInfo;
import data.quest.QuestStack;
import game.GameController;
import game.WorldSteps;
import game.role.RoleHero;
import java.util.function.BooleanSupplier;
import net.ConnPool;
import net.lorrarix.KillHandler;
import net.lorrarix.NpcHandler;
import net.lorrarix.QuestHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.Request;

/**
 * The gift, bounty and quest jobs through the real start, one session in order, with the
 * role 剑心 on map 1: the gift diary and a redeem code at the depot keeper, the bounty board at
 * the bounty hunter (赏金猎人, cell 18,11), taking the merchant's quest and handing it in at the
 * depot keeper, stealing the ledger a held quest wants, and the quest log with its
 * progress notices. The stand-in's side is world.txt [presents], [codes], [bounties],
 * [quests], [role quests], [steal].
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcQuestJobsTest {
	static final int[] HUNTER = { 18, 11 };
	static final int PRESENT = 0x10000, PRESENT_CODE = 0x10001, KILL = 0x800;

	/**
	 * Set only in a_giftDiaryAndCode; the later tests reuse this session and the hero's state, so
	 * they depend on the NAME_ASCENDING order of the method names.
	 */
	private static PhoneSession phone;

	private static NpcHandler npc() {
		return ConnPool.getNpcHandler();
	}

	private static QuestHandler quests() {
		return ConnPool.getQuestHandler();
	}

	private static KillHandler bounties() {
		return ConnPool.getKillHandler();
	}

	private static RoleHero hero() {
		return WorldSteps.hero();
	}

	private static void await(BooleanSupplier c, String what) {
		NpcVisit.await(phone, c, what);
	}

	private static int flagOf(Class<? extends Activity> c) {
		return NpcJobsTest.flagOf(c);
	}

	/** The quest of the client's quest log (kind, id), or null. */
	private static MyQuestInfo held(int kind, int id) {
		return QuestStack.getInstance().getQuest(kind, id);
	}

	@Test
	public void a_giftDiaryAndCode() {
		phone = new PhoneSession();
		WorldSteps.enterWorld(phone);
		NpcVisit.talkTo(phone, NpcJobsTest.KEEPER);
		int potions = NpcJobsTest.inBag("hp1");
		NpcJobsTest.choose(phone, PRESENT, -1);
		await(() -> flagOf(FactionNpc.class) == 101 && npc().presentOption == 0, "the gift diary");
		// world.txt [presents]: the three gifts of the keeper
		assertEquals(3, npc().presentCount);
		assertEquals("新手礼包", npc().presentNames[0]);
		phone.key("fire");
		await(() -> flagOf(FactionNpc.class) == 110, "the gift's text");
		assertTrue(npc().presentTip.contains("治疗药水×5"));
		// The count is taken before the key press, so awaitRequest waits for a request sent after
		// it rather than matching one sent earlier in the session.
		int before = NpcVisit.count(0x0538);
		phone.key("fire");
		// The request carries the id of the first gift in the diary, the one whose text was just
		// shown.
		assertEquals(npc().presentIds[0], NpcVisit.awaitRequest(phone, 0x0538, before).integer("gift"));
		// Five potions more, matching the "×5" in the gift's text.
		await(() -> flagOf(FactionNpc.class) == 103 && NpcJobsTest.inBag("hp1") == potions + 5, "the gift taken");
		assertEquals(0, npc().presentGetOption);
		assertEquals("治疗药水×5", npc().presentItemName);
		phone.key("fire");

		// the redeem code, typed in the form (letters in any case)
		NpcVisit.talkTo(phone, NpcJobsTest.KEEPER);
		int shards = NpcJobsTest.inBag("n106");
		NpcJobsTest.choose(phone, PRESENT_CODE, -1);
		await(() -> phone.describe().startsWith("form"), "the code form");
		// Typed in lower case on purpose; the request below must carry it upper-cased.
		phone.text(1, "abcde12345fghij");
		before = NpcVisit.count(0x0548);
		phone.command("确定");
		assertEquals("ABCDE12345FGHIJ", NpcVisit.awaitRequest(phone, 0x0548, before).string("code"));
		// The count of shards must rise by the same five that the exchange tip names.
		await(() -> flagOf(FactionNpc.class) == 103 && NpcJobsTest.inBag("n106") == shards + 5, "the code's gift");
		assertEquals("兑换成功，获得【宝石碎片】×5。", npc().exchangeTip);
		phone.shot("code");
		phone.key("fire");
	}

	@Test
	public void b_bountyBoard() {
		NpcVisit.talkTo(phone, HUNTER);
		// The purse is read before anything is issued or claimed. The sums below are in the same
		// unit: 1 silver is 100 and 30 silver is 3000.
		int money = hero().getJinbi();
		// the open bounties (world.txt [bounties] 1, 2) and one's detail
		NpcJobsTest.choose(phone, KILL, 0);
		await(() -> flagOf(KillNpc.class) == 102 && bounties().viewListKillInfos != null, "the bounty list");
		assertEquals(2, bounties().viewListAllCount);
		phone.key("down");
		int before = NpcVisit.count(0x1106);
		phone.key("fire");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x1106, before).integer("bounty"));
		await(() -> NpcVisit.top() instanceof TipActivity && bounties().detailOption == 0, "the bounty's detail");
		assertEquals("阿强", bounties().detailInfo.targetName);
		assertEquals(50000, bounties().detailInfo.moneyValue);

		// my bounties (the second tab): the one 小红 did waits for my word; confirm it
		phone.key("fire");
		phone.key("up");
		phone.key("right");
		await(() -> flagOf(KillNpc.class) == 102 && bounties().personListCount == 1, "my bounties");
		assertEquals(2, bounties().personListKillInfos[0].state);
		assertEquals("小红", bounties().personListKillInfos[0].finishName);
		phone.key("down");
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		before = NpcVisit.count(0x1108);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x1108, before);
		// The same request type 0x1108 is used again below: option 1 here confirms a bounty that
		// someone else did, and option 0 there claims one's own reward.
		assertEquals(1, r.option);
		assertEquals(3, r.integer("bounty"));
		await(() -> NpcVisit.top() instanceof TipActivity && bounties().judgeOption == 0, "the judgement");
		assertEquals("已确认，赏金2金归【小红】所有。", bounties().judgeDesc);
		phone.key("fire");
		phone.key("soft2");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the menu again");

		// issue a bounty of 1 silver on 阿强, his name typed in the form
		NpcJobsTest.choose(phone, KILL, 1);
		await(() -> flagOf(KillNpc.class) == 101, "the issue form");
		phone.key("fire");
		await(() -> phone.describe().startsWith("form"), "the target form");
		phone.text(1, "阿强");
		phone.command("确定");
		// Two rows down reach the money field. The keys 1, 0, 0 type 100, which is the 1 silver
		// sent below.
		phone.key("down");
		phone.key("down");
		phone.key("1");
		phone.key("0");
		phone.key("0");
		before = NpcVisit.count(0x1100);
		phone.key("soft1");
		r = NpcVisit.awaitRequest(phone, 0x1100, before);
		assertEquals("阿强", r.string("target"));
		assertEquals(100, r.integer("money"));
		await(() -> flagOf(KillNpc.class) == 103 && hero().getJinbi() == money - 100, "the bounty issued");
		assertEquals(0, bounties().issueOption);
		phone.key("fire");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the menu again");

		// the reward I earned (world.txt bounty 4): claim it
		NpcJobsTest.choose(phone, KILL, 2);
		await(() -> flagOf(KillNpc.class) == 101 && bounties().personListCount == 1, "my rewards");
		assertEquals(1, bounties().personListKillInfos[0].state);
		phone.key("down");
		phone.key("fire");
		phone.key("down");
		phone.key("fire");
		before = NpcVisit.count(0x1108);
		phone.key("fire");
		r = NpcVisit.awaitRequest(phone, 0x1108, before);
		assertEquals(0, r.option);
		assertEquals(4, r.integer("bounty"));
		// Worked sum: the starting purse, minus the 100 issued, plus 3000 for the "30银" claimed.
		await(() -> NpcVisit.top() instanceof TipActivity && hero().getJinbi() == money - 100 + 3000, "the reward");
		assertEquals("领取了赏金30银。", bounties().judgeDesc);
		phone.shot("reward");
		NpcVisit.back(phone);
	}

	@Test
	public void c_acceptAndHandIn() {
		NpcVisit.talkTo(phone, NpcJobsTest.MERCHANT);
		int money = hero().getJinbi();
		int herbs = NpcJobsTest.inBag("n101");
		NpcJobsTest.choose(phone, NpcJobsTest.QUEST, -1);
		await(() -> flagOf(QuestList.class) == 101 && quests().getNpcListQuestsCount() == 1, "the merchant's quests");
		assertEquals(604, quests().getNpcListQuestInfo(0).questid);
		assertEquals(4, quests().getNpcListQuestInfo(0).questState);
		// its content, its goal, its reward, then taken
		phone.key("fire");
		await(() -> flagOf(QuestList.class) == 110, "the quest's content");
		assertEquals("送信", quests().viewNpcDetailQuest.questValue.questName);
		phone.key("fire");
		phone.key("fire");
		int before = NpcVisit.count(0x0708);
		phone.key("fire");
		assertEquals(604, NpcVisit.awaitRequest(phone, 0x0708, before).integer("quest"));
		// 0x0709, the letter (0x0301), the log (0x0725), the marks (0x0721), the merchant's list (0x0723)
		await(() -> NpcJobsTest.inBag("n105") == 1 && held(1, 604) != null && quests().getNpcListQuestsCount() == 0,
				"the quest taken");
		assertEquals(0, quests().acceptResult.acceptOption);
		assertEquals(1, held(1, 604).questState);
		NpcVisit.back(phone);

		// the depot keeper now shows the quest to hand in (mark 1)
		NpcVisit.talkTo(phone, NpcJobsTest.KEEPER);
		assertEquals(1, ((NpcShow) Activity.getNpc()).getTip());
		NpcJobsTest.choose(phone, NpcJobsTest.QUEST, -1);
		await(() -> flagOf(QuestList.class) == 101 && quests().getNpcListQuestsCount() == 1, "the keeper's quests");
		assertEquals(1, quests().getNpcListQuestInfo(0).questState);
		phone.key("fire");
		await(() -> flagOf(QuestList.class) == 110, "the quest's dialogue");
		phone.key("fire");
		before = NpcVisit.count(0x0716);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0716, before);
		assertEquals(400, r.integer("exp"));
		// rewards: 15 silver, five herbs; the letter goes back
		await(() -> hero().getJinbi() == money + 1500 && NpcJobsTest.inBag("n101") == herbs + 5
				&& NpcJobsTest.inBag("n105") == 0, "the rewards");
		assertEquals(0, quests().submitOption);
		assertEquals(400, quests().submitQuest.awardExp);
		assertEquals("止血草×5", quests().submitQuest.awardTcName[0]);
		// A quest that has been handed in leaves the client's log, so held returns null.
		assertNull(held(1, 604));
		// After the hand-in the screens close down to the world view.
		assertEquals(GameController.FLAG_WORLD, GameController.getInstance().getCurrentFlag());
		phone.shot("handed-in");
	}

	@Test
	public void d_stealQuest() {
		NpcVisit.talkTo(phone, NpcJobsTest.MERCHANT);
		// the ledger that the held quest 偷回账本 (602) wants
		assertEquals(0, held(1, 602).questState);
		int before = NpcVisit.count(0x0520);
		NpcJobsTest.choose(phone, NpcJobsTest.STEAL, -1);
		assertEquals("12,11", NpcVisit.awaitRequest(phone, 0x0520, before).string("npc"));
		await(() -> NpcVisit.top() instanceof TipActivity && npc().stealOption == 0, "the theft");
		assertEquals("你趁杂货商不注意，偷到了【账本】。", npc().stealTip);
		// the progress notice (0x0719) finishes the quest in the log
		await(() -> NpcJobsTest.inBag("n104") == 1 && held(1, 602).questState == 1, "the quest's progress");
		phone.shot("stolen");
		NpcVisit.back(phone);
	}

	@Test
	public void e_questLog() {
		// the action menu's first row
		phone.key("soft1");
		// Fire is pressed only after the menu box's animation has ended and its first row is
		// selected; the assert below checks that this row is the one chosen.
		await(() -> NpcVisit.top() instanceof activity.user.MainMenu
				&& ((MenuBox) NpcVisit.field(activity.user.MainMenu.class, "menus", NpcVisit.top())).isAnimiOver(),
				"the action menu");
		assertEquals(0, ((MenuBox) NpcVisit.field(activity.user.MainMenu.class, "menus", NpcVisit.top())).getMenuSelect());
		phone.key("fire");
		await(() -> flagOf(MyQuest.class) == 101, "the quest log");
		TreeView tree = (TreeView) NpcVisit.field(MyQuest.class, "treeView", NpcVisit.top());
		assertNotNull(tree);
		// the main quest's detail: its progress
		int before = NpcVisit.count(0x0702);
		phone.key("fire");
		Request r = NpcVisit.awaitRequest(phone, 0x0702, before);
		assertEquals(601, r.integer("quest"));
		await(() -> flagOf(MyQuest.class) == 110, "the main quest's detail");
		// Worked progress: 1 of 3 for the first goal.
		assertEquals(1, quests().viewMyDetailQuest.questStatus.curNum[0]);
		assertEquals(3, quests().viewMyDetailQuest.questStatus.num[0]);

		// discard the daily patrol (603): its row, its detail, left soft, confirm
		phone.key("soft2");
		await(() -> flagOf(MyQuest.class) == 101, "the quest log again");
		// Scans at most 8 rows down for quest 603. If it is not found, the await after the fire
		// fails on the quest id rather than here.
		for (int i = 0; i < 8 && tree.getSelectedNode().getFlag1() != 603; i++) {
			// The row is captured so that each wait lasts until the selection has really moved, up
			// to 1000 ms, before the next key.
			Object row = tree.getSelectedNode();
			phone.key("down");
			phone.waitUntil(() -> tree.getSelectedNode() != row, 1000);
		}
		phone.key("fire");
		await(() -> flagOf(MyQuest.class) == 110 && quests().viewMyDetailQuest.questValue.questId == 603,
				"the patrol's detail");
		phone.key("soft1");
		before = NpcVisit.count(0x0714);
		phone.key("fire");
		r = NpcVisit.awaitRequest(phone, 0x0714, before);
		// The daily patrol is held under kind 2, unlike the kind 1 quests above, and held(2, 603)
		// is checked with the same pair.
		assertEquals(2, r.integer("kind"));
		assertEquals(603, r.integer("quest"));
		await(() -> NpcVisit.top() instanceof TipActivity && held(2, 603) == null, "the quest discarded");
		assertEquals(0, quests().discardOption);
		phone.shot("discarded");
		NpcVisit.back(phone);
	}
}
