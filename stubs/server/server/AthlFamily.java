package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.Packet;

/**
 * Stand-in for the contests (high byte 0x16, the client's net.lorrarix.AthlHandler): the arena
 * (join, quit), the wrestle event (join, progress 0x5829 as the hero defeats monsters, the prize),
 * the camp war (sign up, the call to arms 0xEE19, go to the war map, results and rankings 0x1621,
 * pushed as 0x1617 at the end, the reward, the death in the war 0x0243) and the guild war (join and
 * leave at the officer, the totem's offerings and their ranking, the result, the end pushed as
 * 0x1637). It also answers the contest rankings of RoleHandler 0x0244 (boards 0 wrestle and 1
 * arena) through {@link #ranking}.
 * <p>
 * The contests' settings and the other contestants come from world.txt sections [arena],
 * [wrestle], [campwar] and [guildwar]; what the hero does is kept here, per role id, so later
 * replies show it (a sign-up appears in the ranking, an offering leaves the stock and enters the
 * totem's list).
 */
final class AthlFamily implements GameServer.Family {

	/** The instance GameServer.start() registered (other families report kills and deaths here). */
	static AthlFamily current;

	/** Camps: race 1 the alliance, race 2 the tribe. */
	static final int ALLIANCE = 1, TRIBE = 2;

	/** One contestant of a ranking or a war list. */
	static final class Ranked {
		final int id;
		final String name;
		final byte prof;
		final byte race;
		int score;
		int kills, deaths;

		Ranked(int id, String name, byte prof, byte race, int score) {
			this.id = id;
			this.name = name;
			this.prof = prof;
			this.race = race;
			this.score = score;
		}
	}

	/** What one role did in the contests. */
	static final class Contestant {
		boolean arena;
		int arenaScore;
		boolean wrestle;
		int wrestleLeft, wrestleAll, wrestleWins;
		boolean wrestleRewarded;
		boolean warSigned, inWar, warRewarded;
		/** Map, x, y and facing the hero went to war from. */
		int[] warFrom;
		Ranked warStats;
		boolean guildWar, guildRewarded;
		int guildDevoted;
		int guildStock = -1;
	}

	private final Map<Integer, Contestant> contestants = new HashMap<>();
	/** The camp war of this server: over once its time ran out after the first fighter went in. */
	private boolean warStarted, warOver;
	private int warWinner;
	/** The guild war: over once its time ran out after the first member joined. */
	private boolean guildWarStarted, guildWarOver;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "contest-timer");
		t.setDaemon(true);
		return t;
	});

	AthlFamily() {
		current = this;
	}

	Contestant contestant(int roleId) {
		return contestants.computeIfAbsent(roleId, k -> new Contestant());
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Contestant me = contestant(r.id);
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "join wrestle";
			npc(in, r);
			int option;
			String desc;
			if (me.wrestle) {
				option = 1;
				desc = "你已经报名参加了摔角大赛，还需击败" + me.wrestleLeft + "只怪物。";
			} else {
				me.wrestle = true;
				me.wrestleAll = w.intValue("wrestle", "monsters");
				me.wrestleLeft = me.wrestleAll;
				option = 0;
				desc = "报名成功！击败地图上的" + me.wrestleAll + "只怪物即可获胜。";
			}
			Packet p = c.reply(r, 0x1601, option);
			p.enter(desc);
			c.send(p, "wrestle left=" + me.wrestleLeft + "/" + me.wrestleAll);
			if (option == 0) {
				sendWrestleProgress(c, r.id, me);
			}
			break;
		}
		case 0x02: {
			r.name = "wrestle reward";
			npc(in, r);
			Packet p;
			if (me.wrestle && me.wrestleLeft == 0 && !me.wrestleRewarded) {
				me.wrestleRewarded = true;
				String[] prize = w.rows("wrestle", "prize").get(0);
				p = c.reply(r, 0x1603, 0);
				p.enter(prize[1]);
				p.enter(Byte.parseByte(prize[2]));
				c.send(p, "prize " + prize[1]);
			} else {
				String why = !me.wrestle ? "你还没有报名参加摔角大赛。"
						: me.wrestleRewarded ? "你已经领取过奖品了。"
						: "你还需要击败" + me.wrestleLeft + "只怪物才能领奖。";
				p = c.reply(r, 0x1603, 1);
				p.enter(why);
				c.send(p, "no prize");
			}
			break;
		}
		case 0x06: {
			r.name = "join arena";
			npc(in, r);
			Roles.Role hero = hero(r.id);
			int option;
			String desc;
			int minLevel = w.intValue("arena", "minLevel");
			if (me.arena) {
				option = 1;
				desc = "你已经报名参加竞技场了。";
			} else if (hero.level < minLevel) {
				option = 2;
				desc = "等级达到" + minLevel + "级才能参加竞技场。";
			} else {
				me.arena = true;
				if (me.arenaScore == 0) {
					me.arenaScore = w.intValue("arena", "start");
				}
				option = 0;
				desc = "报名成功！你的竞技积分为" + me.arenaScore + "。";
			}
			Packet p = c.reply(r, 0x1607, option);
			p.enter(desc);
			c.send(p, "arena " + (me.arena ? "in" : "out"));
			break;
		}
		case 0x08: {
			r.name = "quit arena";
			npc(in, r);
			int option = me.arena ? 0 : 1;
			me.arena = false;
			Packet p = c.reply(r, 0x1609, option);
			p.enter(option == 0 ? "你已退出竞技场。" : "你没有报名参加竞技场。");
			c.send(p, option == 0 ? "quit" : "not in");
			break;
		}
		case 0x12: {
			r.name = "sign up camp war";
			npc(in, r);
			Roles.Role hero = hero(r.id);
			String tip;
			boolean call = false;
			if (warOver) {
				tip = "本次阵营战已经结束。";
			} else if (me.warSigned) {
				tip = "你已经报名参加阵营战了。";
			} else {
				me.warSigned = true;
				me.warStats = new Ranked(r.id, hero.name, hero.prof, hero.race, 0);
				tip = "报名成功！你将为" + (hero.race == ALLIANCE ? "联盟" : "部落") + "而战。";
				call = true;
			}
			Packet p = c.reply(r, 0x1613, 0);
			p.enter(tip);
			c.send(p, "signed=" + me.warSigned);
			if (call) {
				// the call to arms: ChatHandler's event tip as a game query of small type 2,
				// which the client answers with 0x1616
				Packet q = new Packet(0xEE19);
				q.setId(r.id);
				q.enter("阵营战已经开始，是否立即进入战场？");
				q.enter((byte) 1); // roll mode: a dialog
				q.enter((byte) 0); // key press option
				q.enter((byte) 2); // confirm mode 2: go to the war
				q.enter((byte) 0); // show mode 0: a game query
				q.enter((byte) 1);
				c.send(q, "call to arms");
			}
			break;
		}
		case 0x14: {
			r.name = "quit camp war";
			npc(in, r);
			String tip;
			boolean back = me.inWar;
			if (me.inWar) {
				me.inWar = false;
				me.warSigned = false;
				tip = "你离开了战场。";
			} else if (me.warSigned) {
				me.warSigned = false;
				tip = "你已取消阵营战报名。";
			} else {
				tip = "你没有报名参加阵营战。";
			}
			Packet p = c.reply(r, 0x1615, 0);
			p.enter(tip);
			c.send(p, tip);
			if (back) {
				// back to where the hero went to war from
				Roles.Role hero = hero(r.id);
				hero.map = me.warFrom[0];
				hero.x = me.warFrom[1];
				hero.y = me.warFrom[2];
				hero.dir = (byte) me.warFrom[3];
				MapFamily.sendChangeMap(c, r, hero);
			}
			break;
		}
		case 0x16: {
			r.name = "go to war";
			if (!me.warSigned || me.inWar || warOver) {
				break;
			}
			me.inWar = true;
			Roles.Role hero = hero(r.id);
			me.warFrom = new int[] { hero.map, hero.x, hero.y, hero.dir };
			String[] at = w.rows("campwar", "map").get(0);
			hero.map = Integer.parseInt(at[1]);
			hero.x = Integer.parseInt(at[2]);
			hero.y = Integer.parseInt(at[3]);
			MapFamily.sendChangeMap(c, r, hero);
			if (!warStarted) {
				warStarted = true;
				int seconds = w.intValue("campwar", "duration");
				timer.schedule(() -> endWar(c, r.id), seconds, TimeUnit.SECONDS);
			}
			sendCampCounts(c, r.id);
			break;
		}
		case 0x20: {
			r.name = "war result";
			sendWarResult(c, r, me);
			break;
		}
		case 0x18: {
			r.name = "war reward";
			Packet p = c.reply(r, 0x1619, 0);
			String des;
			if (!warOver || me.warStats == null) {
				des = me.warStats == null ? "你没有参加阵营战，没有奖励可以领取。" : "阵营战还没有结束，结束后才能领取奖励。";
			} else if (me.warRewarded) {
				des = "你已经领取过本次阵营战的奖励了。";
			} else {
				me.warRewarded = true;
				int honour = me.warStats.score + (me.warStats.race == warWinner ? w.intValue("campwar", "winBonus") : 0);
				des = "领取成功！获得荣誉" + honour + "点。";
			}
			p.enter(des);
			c.send(p, des);
			break;
		}
		case 0x22: {
			r.name = "join guild war";
			npc(in, r);
			Roles.Role hero = hero(r.id);
			int option;
			String desc;
			if (guild(hero) == null) {
				option = 1;
				desc = "你还没有加入公会，不能参加公会领地战。";
			} else if (me.guildWar) {
				option = 2;
				desc = "你已经在公会领地战中了。";
			} else if (guildWarOver) {
				option = 3;
				desc = "本次公会领地战已经结束。";
			} else {
				me.guildWar = true;
				if (me.guildStock < 0) {
					me.guildStock = w.intValue("guildwar", "stock");
				}
				option = 0;
				desc = "你代表【" + guild(hero) + "】加入了公会领地战。向领地图腾献祭" + w.value("guildwar", "item") + "可为公会赢得领地。";
			}
			Packet p = c.reply(r, 0x1623, option);
			p.enter(desc);
			c.send(p, "guild war " + me.guildWar);
			if (option == 0) {
				sendGuildWarBanner(c, r.id, hero.race, guild(hero));
				if (!guildWarStarted) {
					guildWarStarted = true;
					int seconds = w.intValue("guildwar", "duration");
					timer.schedule(() -> endGuildWar(c, r.id), seconds, TimeUnit.SECONDS);
				}
			}
			break;
		}
		case 0x24: {
			r.name = "leave guild war";
			npc(in, r);
			int option = me.guildWar ? 0 : 1;
			if (me.guildWar) {
				me.guildWar = false;
				// what the client's question says: the offering items held and offered are gone
				me.guildStock = 0;
				me.guildDevoted = 0;
			}
			Packet p = c.reply(r, 0x1625, option);
			p.enter(option == 0 ? "你退出了公会领地战。" : "你没有参加公会领地战。");
			c.send(p, option == 0 ? "left" : "not in");
			if (option == 0) {
				sendGuildWarBanner(c, r.id, (byte) 0, "");
			}
			break;
		}
		case 0x26: {
			r.name = "totem offers";
			npc(in, r);
			if (!me.guildWar) {
				Packet p = c.reply(r, 0x1627, 1);
				p.enter("只有参加公会领地战的成员才能向图腾献祭。");
				c.send(p, "not in the guild war");
				break;
			}
			List<String[]> offers = w.rows("guildwar", "offer");
			Packet p = c.reply(r, 0x1627, 0);
			p.enter((byte) offers.size());
			for (String[] o : offers) {
				p.enter(Byte.parseByte(o[1]));
				p.enter(o[2]);
				p.enter(Byte.parseByte(o[3]));
			}
			p.enter(w.value("guildwar", "item"));
			c.send(p, "offers=" + offers.size() + " stock=" + me.guildStock);
			break;
		}
		case 0x28: {
			r.name = "offer to the totem";
			npc(in, r);
			byte id = in.decodeByte();
			r.put("offer", id);
			String[] offer = null;
			for (String[] o : w.rows("guildwar", "offer")) {
				if (Byte.parseByte(o[1]) == id) {
					offer = o;
				}
			}
			String item = w.value("guildwar", "item");
			int option;
			String desc;
			if (!me.guildWar || offer == null) {
				option = 1;
				desc = "现在不能献祭。";
			} else if (me.guildStock < Integer.parseInt(offer[3])) {
				option = 2;
				desc = "你的【" + item + "】只有" + me.guildStock + "个，不够献祭。";
			} else {
				int n = Integer.parseInt(offer[3]);
				me.guildStock -= n;
				me.guildDevoted += n;
				option = 0;
				desc = "你向领地图腾献祭了" + n + "个【" + item + "】，累计献祭" + me.guildDevoted + "个。";
			}
			Packet p = c.reply(r, 0x1629, option);
			p.enter(desc);
			c.send(p, "devoted=" + me.guildDevoted + " stock=" + me.guildStock);
			break;
		}
		case 0x30: {
			r.name = "totem ranking";
			npc(in, r);
			Roles.Role hero = hero(r.id);
			List<Ranked> list = devoteList(r.id, hero);
			Packet p = c.reply(r, 0x1631, 0);
			p.enter((byte) list.size());
			int myRank = 0;
			for (int i = 0; i < list.size(); i++) {
				Ranked e = list.get(i);
				p.enter(e.name);
				p.enter(e.race);
				p.enter(e.score);
				if (e.id == r.id) {
					myRank = i + 1;
				}
			}
			p.enter((byte) myRank);
			if (myRank > 0) {
				p.enter(hero.name);
				p.enter(me.guildDevoted);
			}
			c.send(p, "rows=" + list.size() + " myRank=" + myRank);
			break;
		}
		case 0x32: {
			r.name = "guild war result";
			Roles.Role hero = hero(r.id);
			Packet p = c.reply(r, 0x1633, guildWarOver ? 1 : 0);
			enterGuildWar(p, r.id, hero, guildWarOver ? "公会领地战已经结束。" : "公会领地战正在进行中。");
			c.send(p, "over=" + guildWarOver);
			break;
		}
		case 0x34: {
			r.name = "guild war reward";
			Packet p = c.reply(r, 0x1635, 0);
			String desc;
			if (!guildWarOver || me.guildDevoted == 0) {
				desc = me.guildDevoted == 0 ? "你没有向领地图腾献祭，没有奖励可以领取。" : "公会领地战还没有结束。";
			} else if (me.guildRewarded) {
				desc = "你已经领取过奖励了。";
			} else {
				me.guildRewarded = true;
				desc = "领取成功！获得公会贡献" + me.guildDevoted * w.intValue("guildwar", "rewardPer") + "点。";
			}
			p.enter(desc);
			c.send(p, desc);
			break;
		}
		default:
			break;
		}
	}

	/** The role a request's header names (ConnPool stamps the hero's id on every request). */
	static Roles.Role hero(int roleId) {
		return GameServer.world().roles.get(roleId);
	}

	/** The name of the guild the role belongs to, or null. */
	static String guild(Roles.Role role) {
		for (String[] row : GameServer.world().rows("guildwar", "guild")) {
			if (Integer.parseInt(row[1]) == role.id) {
				return row[2];
			}
		}
		return null;
	}

	/** npcx, npcy: the tile of the NPC the hero is talking to. */
	private static void npc(Packet in, Request r) {
		r.put("npcx", in.decodeByte()).put("npcy", in.decodeByte());
	}

	// ------------------------------------------------------------------ the wrestle event

	/** The hero killed a monster (BattleHandler 0x7300): one less to defeat in the wrestle event. */
	void monsterKilled(GameServer.Conn c, int roleId) throws IOException {
		Contestant me = contestants.get(roleId);
		if (me == null || !me.wrestle || me.wrestleLeft == 0) {
			return;
		}
		me.wrestleLeft--;
		if (me.wrestleLeft == 0) {
			me.wrestleWins++;
		}
		sendWrestleProgress(c, roleId, me);
	}

	/** 0x5829 option 3: the guild war banner over the hero; race 0 takes it down. */
	private static void sendGuildWarBanner(GameServer.Conn c, int roleId, byte race, String guild) throws IOException {
		Packet p = new Packet(0x5829);
		p.setId(roleId);
		p.setOption((byte) 3);
		p.enter(race);
		p.enter(guild);
		c.send(p, race == 0 ? "guild war banner off" : "guild war banner");
	}

	private static void sendWrestleProgress(GameServer.Conn c, int roleId, Contestant me) throws IOException {
		Packet p = new Packet(0x5829);
		p.setId(roleId);
		p.setOption((byte) 0);
		p.enter((short) me.wrestleLeft);
		p.enter((short) me.wrestleAll);
		c.send(p, "wrestle progress " + me.wrestleLeft + "/" + me.wrestleAll);
	}

	// ------------------------------------------------------------------ rankings (0x0244)

	/**
	 * RoleHandler 0x0244 for boards 0 (wrestle wins) and 1 (arena scores): the contestants of the
	 * data file's rank rows of that tab, the hero among them on tab 0 once he takes part, best
	 * first; the page asked for. Returns null for another board.
	 */
	Packet ranking(GameServer.Conn c, Request r, int board, int tab, int begin, int count) {
		String section = board == 0 ? "wrestle" : board == 1 ? "arena" : null;
		if (section == null) {
			return null;
		}
		World w = GameServer.world();
		List<Ranked> list = new ArrayList<>();
		for (String[] row : w.rows(section, "rank")) {
			if (Integer.parseInt(row[1]) == tab) {
				list.add(new Ranked(Integer.parseInt(row[2]), row[3], Byte.parseByte(row[4]), Byte.parseByte(row[5]),
						Integer.parseInt(row[6])));
			}
		}
		Contestant me = contestants.get(r.id);
		int myScore = 0;
		if (me != null) {
			boolean in = board == 0 ? me.wrestle : me.arena || me.arenaScore > 0;
			myScore = board == 0 ? me.wrestleWins : me.arenaScore;
			if (in && tab == 0) {
				Roles.Role hero = hero(r.id);
				list.add(new Ranked(r.id, hero.name, hero.prof, hero.race, myScore));
			}
		}
		list.sort(Comparator.comparingInt((Ranked e) -> -e.score));
		int myRank = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == r.id) {
				myRank = i + 1;
			}
		}
		int from = Math.max(0, Math.min(begin, list.size()));
		int to = Math.min(list.size(), from + Math.max(0, count));
		Packet p = c.reply(r, 0x0245, 0);
		p.enter((short) myRank);
		p.enter(myScore);
		p.enter((short) list.size());
		p.enter((byte) (to - from));
		for (Ranked e : list.subList(from, to)) {
			p.enter(e.id);
			p.enter(e.name);
			p.enter(e.prof);
			p.enter(e.race);
			p.enter(e.score);
		}
		return p;
	}

	// ------------------------------------------------------------------ the camp war

	/** The fighters of the camp war: the data file's, the hero's own line among them. */
	private List<Ranked> fighters() {
		List<Ranked> out = new ArrayList<>();
		for (String[] row : GameServer.world().rows("campwar", "fighter")) {
			Ranked e = new Ranked(Integer.parseInt(row[1]), row[2], Byte.parseByte(row[3]), Byte.parseByte(row[4]),
					Integer.parseInt(row[7]));
			e.kills = Integer.parseInt(row[5]);
			e.deaths = Integer.parseInt(row[6]);
			out.add(e);
		}
		for (Contestant k : contestants.values()) {
			if (k.warStats != null) {
				out.add(k.warStats);
			}
		}
		out.sort(Comparator.comparingInt((Ranked e) -> -e.score));
		return out;
	}

	private int campHonour(int race) {
		int sum = 0;
		for (Ranked e : fighters()) {
			if (e.race == race) {
				sum += e.score;
			}
		}
		return sum;
	}

	/** 0x5829 option 2: the alliance's and the tribe's fighters. */
	private void sendCampCounts(GameServer.Conn c, int roleId) throws IOException {
		int lm = 0, bl = 0;
		for (Ranked e : fighters()) {
			if (e.race == ALLIANCE) {
				lm++;
			} else if (e.race == TRIBE) {
				bl++;
			}
		}
		Packet p = new Packet(0x5829);
		p.setId(roleId);
		p.setOption((byte) 2);
		p.enter((short) lm);
		p.enter((short) bl);
		c.send(p, "camps " + lm + ":" + bl);
	}

	/**
	 * 0x1621 (asked) or 0x1617 (pushed at the end): option 4 a tip for one who did not take part;
	 * otherwise the headline (0 a draw, 1 the alliance won, 2 the tribe won, 3 the war goes on), a
	 * text and the lists all, alliance, tribe.
	 */
	private void sendWarResult(GameServer.Conn c, Request r, Contestant me) throws IOException {
		Packet p = r == null ? new Packet(0x1617) : c.reply(r, 0x1621, 0);
		if (me.warStats == null) {
			p.setOption((byte) 4);
			p.enter("你没有参加阵营战。");
			c.send(p, "not in the war");
			return;
		}
		int lm = campHonour(ALLIANCE), bl = campHonour(TRIBE);
		p.setOption((byte) (warOver ? warWinner : 3));
		p.enter("联盟荣誉：" + lm + "/m部落荣誉：" + bl + "/m你的荣誉：" + me.warStats.score + "，击杀"
				+ me.warStats.kills + "，死亡" + me.warStats.deaths);
		List<Ranked> all = fighters();
		enterFighters(p, all, 0);
		enterFighters(p, all, ALLIANCE);
		enterFighters(p, all, TRIBE);
		c.send(p, "war result option=" + p.getOption() + " " + lm + ":" + bl);
	}

	private static void enterFighters(Packet p, List<Ranked> all, int race) {
		List<Ranked> list = new ArrayList<>();
		for (Ranked e : all) {
			if (race == 0 || e.race == race) {
				list.add(e);
			}
		}
		p.enter((byte) list.size());
		for (Ranked e : list) {
			p.enter(e.id);
			p.enter(e.name);
			p.enter(e.prof);
			p.enter(e.race);
			p.enter((short) e.kills);
			p.enter((short) e.deaths);
			p.enter((short) e.score);
		}
	}

	/** The camp war's time ran out: the camp with more honour wins; the result goes to the hero. */
	private void endWar(GameServer.Conn c, int roleId) {
		synchronized (GameServer.world()) {
			int lm = campHonour(ALLIANCE), bl = campHonour(TRIBE);
			warWinner = lm > bl ? ALLIANCE : bl > lm ? TRIBE : 0;
			warOver = true;
			Contestant me = contestants.get(roleId);
			try {
				sendWarResult(c, null, me);
			} catch (IOException e) {
				// the client has gone
			}
		}
	}

	/** The hero died in the war (BattleHandler 0x7310 on the war map): a death counted, a revive countdown. */
	boolean heroDiedInWar(GameServer.Conn c, int roleId) throws IOException {
		Contestant me = contestants.get(roleId);
		if (me == null || !me.inWar) {
			return false;
		}
		me.warStats.deaths++;
		int seconds = GameServer.world().intValue("campwar", "revive");
		Packet p = new Packet(0x0243);
		p.setId(roleId);
		p.enter(seconds);
		c.send(p, "revive in " + seconds + " s");
		timer.schedule(() -> {
			synchronized (GameServer.world()) {
				Packet q = new Packet(0x0243);
				q.setId(roleId);
				q.enter(0);
				try {
					c.send(q, "revived");
				} catch (IOException e) {
					// the client has gone
				}
			}
		}, seconds, TimeUnit.SECONDS);
		return true;
	}

	/** A monster or a player of the other camp fell to the hero on the war map: honour. */
	void warKill(int roleId) {
		Contestant me = contestants.get(roleId);
		if (me != null && me.inWar && !warOver) {
			me.warStats.kills++;
			me.warStats.score += GameServer.world().intValue("campwar", "honour");
		}
	}

	// ------------------------------------------------------------------ the guild war

	/** The offerings at the totem: the data file's, the hero's own among them once he offered. */
	private List<Ranked> devoteList(int roleId, Roles.Role hero) {
		List<Ranked> out = new ArrayList<>();
		for (String[] row : GameServer.world().rows("guildwar", "devote")) {
			out.add(new Ranked(0, row[1], (byte) 0, Byte.parseByte(row[2]), Integer.parseInt(row[3])));
		}
		Contestant me = contestants.get(roleId);
		if (me != null && me.guildDevoted > 0) {
			out.add(new Ranked(roleId, hero.name, hero.prof, hero.race, me.guildDevoted));
		}
		out.sort(Comparator.comparingInt((Ranked e) -> -e.score));
		return out;
	}

	/** desc, then the guilds by offerings: count, count x {guild, race, offered}. */
	private void enterGuildWar(Packet p, int roleId, Roles.Role hero, String desc) {
		Map<String, Ranked> guilds = new LinkedHashMap<>();
		for (String[] row : GameServer.world().rows("guildwar", "guilds")) {
			guilds.put(row[1], new Ranked(0, row[1], (byte) 0, Byte.parseByte(row[2]), Integer.parseInt(row[3])));
		}
		Contestant me = contestants.get(roleId);
		if (guild(hero) != null && me != null && me.guildDevoted > 0) {
			guilds.computeIfAbsent(guild(hero), g -> new Ranked(0, g, (byte) 0, hero.race, 0)).score += me.guildDevoted;
		}
		List<Ranked> list = new ArrayList<>(guilds.values());
		list.sort(Comparator.comparingInt((Ranked e) -> -e.score));
		StringBuilder sb = new StringBuilder(desc);
		if (!list.isEmpty()) {
			sb.append("/m领地归属：【").append(list.get(0).name).append("】");
		}
		p.enter(sb.toString());
		p.enter((byte) list.size());
		for (Ranked e : list) {
			p.enter(e.name);
			p.enter(e.race);
			p.enter((byte) Math.min(127, e.score));
		}
	}

	/** The guild war's time ran out: 0x1637 with the guilds by offerings. */
	private void endGuildWar(GameServer.Conn c, int roleId) {
		synchronized (GameServer.world()) {
			guildWarOver = true;
			try {
				Roles.Role hero = hero(roleId);
				Packet p = new Packet(0x1637);
				p.setId(roleId);
				enterGuildWar(p, roleId, hero, "公会领地战结束了！");
				c.send(p, "guild war over");
			} catch (IOException e) {
				// the client has gone
			}
		}
	}
}
