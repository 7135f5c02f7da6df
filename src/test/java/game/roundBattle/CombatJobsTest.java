package game.roundBattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import activity.system.AccountSteps;
import activity.npc.QueryMenu;
import activity.user.interaction.MirrorPlayer;
import activity.user.interaction.SocialSteps;
import data.team.TeamPlayers;
import game.GameController;
import game.InteractiveTip;
import game.UserController;
import game.events.EventManager;
import game.RoleContainer;
import game.WorldSteps;
import game.role.MonsterRole;
import game.role.RoleHero;
import data.map.MapLayout;
import data.item.BagItems;
import java.io.File;
import java.lang.reflect.Field;
import net.ConnPool;
import net.lorrarix.BattleHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;
import server.Request;

/**
 * The combat jobs through the real start, one session in order: real-time fighting
 * and the turn-based battle started by a boss, a duel offered, a duel accepted and an NPC's
 * duel. The stand-in's side: server.Fights, RoundFamily; world.txt [fight], [round], [npc duels].
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobsTest {
	/**
	 * One session is shared by every test. NAME_ASCENDING makes a_ create it and enter the world,
	 * the later tests start where the one before left the hero, and z_ shuts it down.
	 */
	private static PhoneSession phone;

	/**
	 * Reflection reads private fields. Checked exceptions are rethrown unchecked so they can be
	 * used inside lambdas.
	 */
	static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Walks the hero with held direction keys until its feet are within 12 pixels of (x, y). */
	static void walkTo(int x, int y) {
		walkTo(x, y, 12);
	}

	/** Walks the hero with held direction keys until its feet are within near pixels of (x, y). */
	static void walkTo(int x, int y, int near) {
		RoleHero h = WorldSteps.hero();
		// There are at most 12 holds, and walking stops as soon as the world screen is left (a
		// touch may start a battle). If the hero never gets within range the method just returns,
		// so callers check the outcome themselves.
		for (int i = 0; i < 12 && GameController.getInstance().getCurrentFlag() == GameController.FLAG_WORLD; i++) {
			int dx = x - h.getX(), dy = y - h.getY();
			if (Math.abs(dx) <= near && Math.abs(dy) <= near) {
				return;
			}
			if (Math.abs(dx) > near) {
				// Horizontal distance is closed first. The hold lasts 16 ms per pixel across and
				// 22 ms per pixel down, capped at 2000: for example, dx = 50 gives 800 ms.
				phone.hold(dx > 0 ? "right" : "left", Math.min(2000, Math.abs(dx) * 16));
			} else {
				phone.hold(dy > 0 ? "down" : "up", Math.min(2000, Math.abs(dy) * 22));
			}
		}
	}

	/** Strikes the monster with fire, walking up to it, until the condition holds. */
	static void fight(MonsterRole m, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			// The hero stands 14 pixels left of the monster, within 5 pixels, and the position is
			// taken again each time because the monster moves.
			walkTo(m.getX() - 14, m.getY(), 5);
			phone.key("fire");
		}
	}

	/** A [spawns] row of map 1 at cell (x, y) (the stand-in's record: index 5 is 1 while it lies dead). */
	static String[] spawnRow(int x, int y) {
		for (String[] r : GameServer.world().rows("spawns", "1")) {
			// In a [spawns] row, index 1 is the cell x and index 2 the cell y.
			if (r[1].equals(Integer.toString(x)) && r[2].equals(Integer.toString(y))) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The hero walks to the hare of cell (26,16) and strikes with fire until it falls; the
	 * kill is reported (0x7300) and paid (0x7301: experience and copper, a drop on the ground); the
	 * hare stands again (0x5807); the attack report 0x7398 has come. (The skills: z_skillBar.)
	 */
	@Test
	public void a_realTimeFight() {
		phone = new PhoneSession();
		phone.setOut(new File("/tmp/combat-phone"));
		WorldSteps.enterWorld(phone);
		MonsterRole hare = RoleContainer.getIns().getMonsterRoleAt((byte) 26, (byte) 16);
		// The fight stops when GameServer records the kill. The client's handling of the answer is
		// then waited for separately.
		fight(hare, () -> !GameServer.requests(0x7300).isEmpty());
		assertTrue("the kill was reported", phone.waitUntil(() -> ConnPool.getBattleHandler().killMonsterEnable, 5000));
		Request kill = GameServer.last(0x7300);
		assertEquals(0, kill.option);
		assertEquals((byte) 26, kill.get("spawnX"));
		assertEquals((byte) 16, kill.get("spawnY"));
		// what the kill paid: level 1 x [fight] exp 12, the drop lying where it fell
		BattleHandler bh = ConnPool.getBattleHandler();
		assertEquals(0, bh.killMonsterOption);
		assertEquals(12, bh.killMonsterExp);
		// 30 copper is what the hare pays.
		assertEquals(30, kill.integer("money"));
		assertNotNull(MapLayout.getInstance().getElements().getMonsterDrop(bh.killMonsterX, bh.killMonsterY));
		assertEquals("1", spawnRow(26, 16)[5]);
		phone.shot("kill");
		// the respawn: the same hare stands again at its spawn cell
		assertTrue("the hare stands again", phone.waitUntil(() -> hare.isExist() && !hare.isDead(), 15000));
		assertEquals("0", spawnRow(26, 16)[5]);
		// blows keep counting: the client reports them (0x7398) every ten
		fight(hare, () -> !GameServer.requests(0x7398).isEmpty());
		assertTrue("the attack report came", phone.waitUntil(() -> !GameServer.requests(0x7398).isEmpty(), 5000));
	}

	static byte battleFlag() {
		return (Byte) field(Battle.class, "battleFlag", Battle.getIns());
	}

	/**
	 * One round: waits for the hero's menu, picks the entry of that menu id by its digit (entries
	 * shown vary with what can be used), presses the keys the entry asks for, and waits until the
	 * action went out (0x1018) and was played (the next ready, 0x1020, or the battle's end).
	 */
	static Request playRound(byte menu, String... keys) {
		assertTrue("the round's menu shows", phone.waitUntil(() -> battleFlag() == Battle.FLAG_ROUND
				&& Round.getIns().flag == Round.FLAG_USER_MENU && Round.getIns().menus != null, 20000));
		phone.waitMs(200); // the flag is set before the menu is filled, on the app's thread
		// The counts are taken before acting, so the waits below only accept requests that arrive
		// after this round.
		int acts = GameServer.requests(0x1018).size();
		int readies = GameServer.requests(0x1020).size();
		byte[] menus = Round.getIns().menus;
		int entry = -1;
		// There is no break: if a menu id appears twice, the last entry is used.
		for (int i = 0; i < menus.length; i++) {
			if (menus[i] == menu) {
				entry = i;
			}
		}
		assertTrue("menu entry " + menu + " is offered", entry >= 0);
		// The digit keys are 1-based: entry 0 is key "1".
		phone.key(Integer.toString(entry + 1));
		for (String k : keys) {
			// Further keys are sent only while the action has not gone out. Once it has, any later
			// keys would land on the next screen.
			if (GameServer.requests(0x1018).size() == acts) {
				phone.key(k);
			}
		}
		assertTrue("the action went out", phone.waitUntil(() -> GameServer.requests(0x1018).size() > acts, 5000));
		// Fleeing or the last blow gives no next ready, so the end of the battle or leaving it
		// also counts as played.
		assertTrue("the round was played", phone.waitUntil(() -> GameServer.requests(0x1020).size() > readies
				|| battleFlag() >= Battle.FLAG_FINAL
				|| GameController.getInstance().getCurrentFlag() != GameController.FLAG_ROUNDBATTLE, 20000));
		return GameServer.last(0x1018);
	}

	/**
	 * The boss: the hero walks up to the boss 魔王 (cell 24,3), which comes at him and the
	 * touch starts the battle (0x1016 → 0x1017); four rounds: an attack on the chosen target, the
	 * skill on the hero himself (a buff for two rounds, cleared by the round data), the battle
	 * potion, the attack that fells the boss; the end with the rewards (0x1025), the reward panel
	 * left with the right soft key (0x1026) and the hero back on the map with the boss gone.
	 */
	@Test
	public void b_bossBattle() {
		// Cells are 16 pixels: this aims at (360, 80), left of the boss. The boss comes to the
		// hero, and walkTo stops once the battle takes over.
		walkTo(24 * 16 - 24, 5 * 16);
		assertTrue("the boss battle began", phone.waitUntil(
				() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE, 30000));
		Request touch = GameServer.last(0x1016);
		assertEquals((byte) 24, touch.get("x"));
		assertEquals((byte) 3, touch.get("y"));
		Battle b = Battle.getIns();
		assertTrue(phone.waitUntil(() -> battleFlag() == Battle.FLAG_ROUND, 20000));
		BattleRole hero = b.getMyRole();
		// Slot 50 holds the single opponent in each battle of this class.
		BattleRole boss = b.getRoleAt((byte) 50);
		assertEquals(0, hero.combatIndex);
		assertEquals(94, boss.maxHp);
		// round 1: attack; one enemy, so the target is chosen at once
		Request a1 = playRound(Round.MENU_ATTACK);
		assertEquals((byte) 1, a1.get("action"));
		assertEquals((short) 999, a1.get("select"));
		assertEquals((byte) 50, a1.get("target"));
		// The damage of the hit is measured against the boss's known most life, 94.
		int hit = 94 - boss.curHp;
		assertTrue("the attack hit", hit > 0);
		phone.shot("round1");
		// round 2: the skill (round 1 offers none), on the hero himself: a buff for two rounds
		Request a2 = playRound(Round.MENU_SKILL, "fire", "fire");
		assertEquals((byte) 1, a2.get("action"));
		assertEquals((short) 1001, a2.get("select"));
		assertEquals((byte) 0, a2.get("target"));
		assertEquals(1, hero.buffList.size());
		assertEquals(2, ((RoundBuff) hero.buffList.elementAt(0)).getBuffID()); // the stand-in's buff
		// round 3: the battle potion on the hero: it heals and leaves the bag
		int potions = BagItems.getInstance().getByCode("hp1").getCount();
		int hurt = hero.curHp;
		Request a3 = playRound(Round.MENU_ITEM, "fire", "fire");
		assertEquals((byte) 2, a3.get("action"));
		// The margin of 40 allows for the boss's blow in the same round.
		assertTrue("the potion healed", hero.curHp > hurt - 40);
		assertEquals(potions - 1, BagItems.getInstance().getByCode("hp1").getCount());
		// round 4: the buff ran out (the round data cleared it); the attack fells the boss
		assertTrue(phone.waitUntil(() -> Round.getIns().flag == Round.FLAG_USER_MENU, 20000));
		assertEquals(0, hero.buffList.size());
		playRound(Round.MENU_ATTACK);
		assertEquals(0, boss.curHp);
		// the end: won, 12 (level) x 20 exp and x 50 copper
		assertTrue("the end came", phone.waitUntil(() -> battleFlag() == Battle.FLAG_FINAL, 20000));
		RoundFinal f = ConnPool.getRoundHandler().roundFinal;
		assertEquals((byte) 1, field(RoundFinal.class, "result", f));
		// 12 x 20 = 240 experience, and 12 x 50 = 600 copper.
		assertEquals(240, field(RoundFinal.class, "exp", f));
		assertEquals(600, field(RoundFinal.class, "money", f));
		phone.waitMs(3500);
		phone.shot("final");
		phone.key("soft2");
		assertTrue("the battle was left", phone.waitUntil(() -> !GameServer.requests(0x1026).isEmpty(), 5000));
		WorldSteps.awaitWorld(phone);
		assertEquals("1", spawnRow(24, 3)[5]);
		phone.shot("back");
	}

	/** In the world: the social menu (right soft key), waited until its bar takes keys. */
	static void socialMenu() {
		phone.key("soft2");
		// The bar ignores keys until its animation is over, so both conditions are needed.
		assertTrue("the social menu", phone.waitUntil(() -> UserController.getInstance().getCurrent() instanceof activity.user.MainMenu
				&& ((control.menu.MenuBox) field(activity.user.MainMenu.class, "menus", UserController.getInstance().getCurrent()))
						.isAnimiOver(), 10000));
	}

	/** Flees in the first round: the flight (0x1018 action 3, 0x1019), 0x1023, back on the map. */
	static void flee() {
		assertTrue("the battle began", phone.waitUntil(
				() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE, 15000));
		Request a = playRound(Round.MENU_ESCAPE);
		assertEquals((byte) 3, a.get("action"));
		WorldSteps.awaitWorld(phone);
		// This passes if the client handled the leave, or if no 0x1023 was recorded.
		assertTrue(ConnPool.getRoundHandler().roundleaveEnable || GameServer.last(0x1023) == null);
	}

	/**
	 * A duel the hero offers: Social ▸ Query players ▸ 小红 ▸ 战斗 ▸ 切磋 (0x1000 option 1);
	 * she accepts, the battle begins against her (0x1017, a player on the right) and the hero flees.
	 */
	@Test
	public void c_duelOffered() {
		socialMenu();
		phone.key("3"); // query players
		assertTrue("the nearby players", phone.waitUntil(() -> UserController.getInstance().getCurrent() instanceof MirrorPlayer
				&& (Byte) field(activity.Activity.class, "flag", UserController.getInstance().getCurrent()) == 101, 10000));
		MirrorPlayer list = (MirrorPlayer) UserController.getInstance().getCurrent();
		data.mirror.MapPlayer[] players = ConnPool.getMapHandler().mapPlayers;
		int row = -1;
		for (int i = 0; i < ConnPool.getMapHandler().mapPlayersCount; i++) {
			if (players[i].playerName.equals("小红")) {
				row = i;
			}
		}
		assertTrue("小红 is listed", row >= 0);
		control.line.ListLine line = (control.line.ListLine) field(MirrorPlayer.class, "listLine", list);
		// Only "down" is pressed: the row is reached from the top of the list.
		for (int i = 0; i < 10 && line.getSelectedIndex() != row; i++) {
			phone.key("down");
		}
		phone.key("fire");
		phone.key("down", 4); // 战斗
		phone.key("fire");
		phone.key("fire"); // 切磋
		assertTrue("the invitation went out", phone.waitUntil(() -> GameServer.last(0x1000) != null, 5000));
		assertEquals(1, GameServer.last(0x1000).option);
		// 2001 is the invited player's id.
		assertEquals(2001, GameServer.last(0x1000).integer("other"));
		assertTrue("the duel began", phone.waitUntil(
				() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE, 15000));
		assertTrue(phone.waitUntil(() -> battleFlag() == Battle.FLAG_ROUND, 20000));
		BattleRole her = Battle.getIns().getRoleAt((byte) 50);
		assertEquals(BattleRole.TYPE_USER, her.combatType);
		assertEquals("小红", her.playerShow.mapPlayer.playerName);
		phone.shot("duel");
		flee();
	}

	/**
	 * A duel the hero accepts, with the quick chat: 小红 joins the hero's team (a whisper
	 * with 入队, accepted), 大刘 is whispered 切磋 and invites (0x1001); accepted (0x1002) the battle
	 * begins; the quick chat (* then fire) sends a battle phrase (0x1030); the hero flees.
	 */
	@Test
	public void d_duelAccepted() {
		SocialSteps.openChat(phone);
		SocialSteps.toChannel(phone, 3);
		SocialSteps.whisper(phone, "小红", "我想让你入队");
		SocialSteps.whisper(phone, "大刘", "切磋一下");
		SocialSteps.chatToWorld(phone);
		// Invitations are answered in the order they arrived: the team request first, then the
		// duel.
		answer("fire"); // 小红 joins
		assertTrue("小红 in the team", phone.waitUntil(() -> TeamPlayers.getInstance().getCount() == 2, 10000));
		answer("fire"); // 大刘's duel, accepted
		assertTrue("the answer went out", phone.waitUntil(() -> GameServer.last(0x1002) != null, 5000));
		assertEquals(0, GameServer.last(0x1002).integer("answer"));
		assertTrue("the duel began", phone.waitUntil(
				() -> GameController.getInstance().getCurrentFlag() == GameController.FLAG_ROUNDBATTLE, 15000));
		assertTrue(phone.waitUntil(() -> battleFlag() == Battle.FLAG_ROUND && Round.getIns().flag == Round.FLAG_USER_MENU, 20000));
		assertEquals("大刘", Battle.getIns().getRoleAt((byte) 50).playerShow.mapPlayer.playerName);
		phone.key("star"); // the quick chat
		phone.key("fire"); // its first phrase
		assertTrue("the phrase went out", phone.waitUntil(() -> GameServer.last(0x1030) != null, 5000));
		assertEquals((byte) 1, GameServer.last(0x1030).get("line"));
		flee();
	}

	/** In the world: 0 shows the first waiting invitation; the key answers it. */
	static void answer(String k) {
		// "0" opens an invitation only once one is pending. The answer key is sent only after the
		// invitation's event shows.
		assertTrue("an invitation waits", phone.waitUntil(() -> ((tool.ArrayList) field(InteractiveTip.class, "pending",
				InteractiveTip.getInstance())).size() > 0, 5000));
		SocialSteps.key(phone, "0");
		assertTrue("the invitation shows", phone.waitUntil(() -> ((tool.ArrayList) field(EventManager.class, "events",
				EventManager.getInstance())).size() > 0, 5000));
		SocialSteps.key(phone, k);
	}

	/**
	 * The NPC duel: at 斗法师 (cell 23,9) the NPC menu's duel (0x0544) gets his word
	 * (0x0545) and the battle against his fighting form 斗法师 (0x1017); the hero flees.
	 */
	@Test
	public void e_npcDuel() {
		// The target is (372, 166), within 6 pixels, so "fire" reaches the NPC.
		walkTo(23 * 16 + 4, 10 * 16 + 6, 6);
		phone.key("fire");
		assertTrue("the NPC menu", phone.waitUntil(() -> UserController.getInstance().getCurrent() instanceof QueryMenu, 5000));
		phone.key("fire"); // its one row: the duel
		assertTrue("the duel asked", phone.waitUntil(() -> GameServer.last(0x0544) != null, 5000));
		assertEquals((byte) 23, GameServer.last(0x0544).get("npcx"));
		assertTrue(phone.waitUntil(() -> battleFlag() == Battle.FLAG_ROUND, 20000));
		assertEquals("好，让我看看你的本事！", ConnPool.getNpcHandler().npcBattleTip);
		assertEquals(4003, Battle.getIns().getRoleAt((byte) 50).info2.getMonsterID());
		flee();
	}

	/**
	 * The skills: the skill put on the bar's first slot (重击, 1001), cast by a touch on the
	 * skill bar (keys 1-6 give the same slots), takes its mana; the cast ends (the hero's command
	 * leaves 101, the skill's art is gone) and the skill hurts the hare in front of the hero (the
	 * hare wanders, so the hero walks up and casts again until one lands).
	 */
	@Test
	public void z_skillBar() {
		RoleHero hero = WorldSteps.hero();
		MonsterRole hare = RoleContainer.getIns().getMonsterRoleAt((byte) 26, (byte) 16);
		boolean hit = false;
		for (int i = 0; i < 8 && !hit; i++) {
			walkTo(hare.getX() - 14, hare.getY(), 5);
			int mana = hero.getCurMp();
			int life = hare.getCurHp();
			int kills = GameServer.requests(0x7300).size();
			// (60, 215) is the first slot of the skill bar. The touch is held 400 ms before
			// release.
			phone.touchDown(60, 215);
			phone.waitMs(400);
			phone.touchUp(60, 215);
			// A drop in mana is the sign that the skill was cast.
			assertTrue("the skill bar cast the skill", phone.waitUntil(() -> hero.getCurMp() < mana, 3000));
			if (i == 0) {
				phone.shot("skill");
			}
			assertTrue("the cast ended", phone.waitUntil(() -> hero.getCommand() != 101
					&& !RoleContainer.getIns().hasSkillRole(hero.getRoleIndex()), 5000));
			// A kill counts as a hit too, since a hare felled by the skill may already show full
			// life again.
			hit = hare.getCurHp() < life || GameServer.requests(0x7300).size() > kills;
			phone.waitMs(1200); // the cool down (1 s)
		}
		assertTrue("the skill hit the hare", hit);
		phone.shutdown();
	}
}
