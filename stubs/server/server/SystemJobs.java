package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's side of the system screens (activity.user.sys, activity.user.TopList):
 * saving the settings (RoleHandler 0x0208 display and channels, 0x0210 shortcuts, 0x0212 invitations;
 * no reply, the next entry's 0x0217 shows them: {@link Settings}), the help tree and its pages
 * (0x0220 → 0x0221, 0x0222 → 0x0223; world.txt [help]), the rankings (0x0233 → 0x0234: level,
 * wealth, PK, kills, honour and guilds; world.txt [rankings]; the guilds' order is
 * {@link FactionFamily}'s, whose 0x1348 shows a guild row's details), the battle quick-chat
 * phrases (0x0239 → 0x0240; seeded from [battle chat]) and offline hosting (OffLineHandler 0x1500
 * → 0x1501 help, 0x1502 → 0x1503 the hours, 0x1504 → 0x1505 go; on the role's next entry the
 * reward prompt 0x1507; world.txt [offline], [offline hours]).
 */
public final class SystemJobs {

	/** The ranking kinds of 0x0233's option (TopList's tabs). */
	static final int LEVEL = 0, WEALTH = 1, PK = 2, KILLS = 3, HONOUR = 4, GUILDS = 5;

	/** What a role's offline hosting brings: hours and experience. */
	static final class Hosting {
		final int hours, exp;

		Hosting(int hours, int exp) {
			this.hours = hours;
			this.exp = exp;
		}
	}

	private static World owner;
	/** Each role's battle phrases: slot (from 0) to {name, content}. */
	private static final Map<Integer, List<String[]>> phrases = new HashMap<>();
	/** The roles gone offline hosting, until their next entry. */
	private static final Map<Integer, Hosting> hosting = new HashMap<>();

	private SystemJobs() {
	}

	/** Starts afresh with a new World (a new stand-in start). */
	private static void fresh() {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			phrases.clear();
			hosting.clear();
		}
	}

	// ---------------------------------------------------------------- what tests read

	/** A copy of the role's currencies (jinbi, jinquan, yuanbao, arena score, credit, guild credit, consumption). */
	public static int[] money(int roleId) {
		synchronized (GameServer.world()) {
			return Items.of().of(roleId).money.clone();
		}
	}

	/** How many items of the kind ([items] code) the role's bag holds. */
	public static int count(int roleId, String code) {
		synchronized (GameServer.world()) {
			return Services.count(Items.of().of(roleId), code);
		}
	}

	/** A copy of the role's settings bytes (server.Settings.BYTES order). */
	public static byte[] settings(int roleId) {
		synchronized (GameServer.world()) {
			return Settings.of(roleId).values.clone();
		}
	}

	/** The role's battle phrase in slot (from 1): name and content. */
	public static String[] phrase(int roleId, int slot) {
		synchronized (GameServer.world()) {
			return phrases(roleId).get(slot - 1).clone();
		}
	}

	/** The experience waiting for the role from offline hosting. */
	public static int offlineExp(int roleId) {
		synchronized (GameServer.world()) {
			return Sheets.of().of(roleId).offlineExp;
		}
	}

	/** The hours of the role's offline hosting while it is away, else 0. */
	public static int hostingHours(int roleId) {
		synchronized (GameServer.world()) {
			Hosting h = hosting(roleId);
			return h == null ? 0 : h.hours;
		}
	}

	// ---------------------------------------------------------------- RoleHandler (0x02)

	static void role(GameServer.Conn c, Packet in, Request r) throws IOException {
		synchronized (SystemJobs.class) {
			fresh();
		}
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x08:
			saveSettings(in, r, role, "settings display", 0, 10);
			break;
		case 0x10:
			saveSettings(in, r, role, "settings shortcuts", 18, 6);
			break;
		case 0x12:
			saveSettings(in, r, role, "settings invitations", 10, 8);
			break;
		case 0x20:
			r.name = "help tree";
			help(c, r);
			break;
		case 0x22:
			helpPage(c, in, r);
			break;
		case 0x33:
			ranking(c, r, role);
			break;
		case 0x39:
			battlePhrase(c, in, r, role);
			break;
		}
	}

	/** Puts count bytes of the request into the role's settings from index from (Settings.BYTES order). */
	private static void saveSettings(Packet in, Request r, Roles.Role role, String name, int from, int count) {
		r.name = name;
		Settings s = Settings.of(role.id);
		for (int i = 0; i < count; i++) {
			byte b = in.decodeByte();
			s.values[from + i] = b;
			r.put(Settings.BYTES[from + i], b);
		}
	}

	// ---------------------------------------------------------------- help

	/** 0x0221: the [help] tree, depth first; each node: id, name, kind (1 = children follow). */
	private static void help(GameServer.Conn c, Request r) throws IOException {
		Packet p = c.reply(r, 0x0221, 0);
		int n = enterHelp(p, "0");
		c.send(p, "help tree nodes=" + n);
	}

	private static int enterHelp(Packet p, String parent) {
		List<String[]> children = new ArrayList<>();
		for (String[] h : GameServer.world().rows("help")) {
			if (h[1].equals(parent)) {
				children.add(h);
			}
		}
		int n = children.size();
		p.enter((byte) children.size());
		for (String[] h : children) {
			p.enter(Integer.parseInt(h[0]));
			p.enter(h[2]);
			byte kind = Byte.parseByte(h[3]);
			p.enter(kind);
			if (kind == 1) {
				n += enterHelp(p, h[0]);
			}
		}
		return n;
	}

	/** 0x0222 → 0x0223: a page's title and text (option 1: no such page). */
	private static void helpPage(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "help page";
		int id = in.decodeInt();
		r.put("id", id);
		List<String[]> rows = GameServer.world().rows("help", Integer.toString(id));
		if (rows.isEmpty() || !rows.get(0)[3].equals("0")) {
			c.send(c.reply(r, 0x0223, 1), "no help page " + id);
			return;
		}
		Packet p = c.reply(r, 0x0223, 0);
		p.enter(rows.get(0)[2]);
		p.enter(rows.get(0)[4]);
		c.send(p, "help page " + id + " " + rows.get(0)[2]);
	}

	// ---------------------------------------------------------------- rankings

	/** A player in the rankings: a role of any account, or one of the stand-in's people. */
	private static final class Ranked {
		int id;
		String name;
		byte prof;
		int level, exp;
		int gold;
		short pk, kills;
		String title = "";
		int honour;
	}

	private static List<Ranked> players() {
		World w = GameServer.world();
		List<Ranked> out = new ArrayList<>();
		for (String account : w.accounts.keySet()) {
			for (Roles.Role role : w.roles.of(account)) {
				Ranked p = new Ranked();
				p.id = role.id;
				p.name = role.name;
				p.prof = role.prof;
				p.level = role.level;
				p.exp = role.exp;
				out.add(p);
			}
		}
		for (Social.Person person : Social.of(w).people.values()) {
			Ranked p = new Ranked();
			p.id = person.id;
			p.name = person.name;
			p.prof = person.prof;
			p.level = person.level;
			out.add(p);
		}
		for (Ranked p : out) {
			Items.Hold h = Items.of().of(p.id);
			p.gold = h.money[Items.JINBI] / 10000;
			p.honour = h.money[Items.CREDIT];
			// id|PK value|enemies killed|title
			List<String[]> rows = w.rows("rankings", Integer.toString(p.id));
			if (!rows.isEmpty()) {
				p.pk = Short.parseShort(rows.get(0)[1]);
				p.kills = Short.parseShort(rows.get(0)[2]);
				p.title = rows.get(0)[3];
			}
		}
		return out;
	}

	private static long value(Ranked p, int kind) {
		switch (kind) {
		case LEVEL:
			return (long) p.level << 32 | p.exp;
		case WEALTH:
			return p.gold;
		case PK:
			return p.pk;
		case KILLS:
			return p.kills;
		default:
			return p.honour;
		}
	}

	/** 0x0233 (option = kind) → 0x0234: the first rows of the kind's order, the hero's place and value. */
	private static void ranking(GameServer.Conn c, Request r, Roles.Role hero) throws IOException {
		r.name = "ranking";
		int kind = r.option;
		r.put("kind", kind);
		int rows = Integer.parseInt(GameServer.world().value("ranking rules", "rows"));
		Packet p = c.reply(r, 0x0234, 0);
		p.enter((byte) kind);
		if (kind == GUILDS) {
			rankGuilds(c, r, p, hero, rows);
			return;
		}
		if (kind < LEVEL || kind > HONOUR) {
			p.enter((byte) 0);
			c.send(p, "no ranking " + kind);
			return;
		}
		List<Ranked> all = players();
		all.sort(Comparator.comparingLong((Ranked x) -> value(x, kind)).reversed().thenComparingInt(x -> x.id));
		List<Ranked> shown = all.subList(0, Math.min(rows, all.size()));
		p.enter((byte) shown.size());
		short mine = 0;
		Ranked me = null;
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).id == hero.id) {
				me = all.get(i);
				mine = (short) (i < shown.size() ? i + 1 : 0);
			}
		}
		if (shown.isEmpty()) {
			c.send(p, "ranking " + kind + " empty");
			return;
		}
		for (Ranked x : shown) {
			p.enter(x.id);
			p.enter(x.name);
			p.enter(x.prof);
			enterValue(p, x, kind);
		}
		p.enter(mine);
		enterValue(p, me, kind);
		r.put("rank", mine);
		c.send(p, "ranking " + kind + " rows=" + shown.size() + " hero's place=" + mine);
	}

	private static void enterValue(Packet p, Ranked x, int kind) {
		switch (kind) {
		case LEVEL:
			p.enter(x.level);
			break;
		case WEALTH:
			p.enter(x.gold);
			break;
		case PK:
			p.enter(x.pk);
			break;
		case KILLS:
			p.enter(x.kills);
			break;
		default:
			p.enter(x.title);
			p.enter(x.honour);
		}
	}

	/** 0x0234 type 5: the guilds in FactionFamily's ranking; the hero's guild, its place and member count. */
	private static void rankGuilds(GameServer.Conn c, Request r, Packet p, Roles.Role hero, int rows) throws IOException {
		FactionFamily.State s = FactionFamily.of(GameServer.world());
		List<FactionFamily.Guild> ranking = s.ranking();
		List<FactionFamily.Guild> shown = ranking.subList(0, Math.min(rows, ranking.size()));
		p.enter((byte) shown.size());
		if (shown.isEmpty()) {
			c.send(p, "guild ranking empty");
			return;
		}
		for (int i = 0; i < shown.size(); i++) {
			p.enter((short) (i + 1));
			FactionFamily.enterFactionInfo(p, shown.get(i));
		}
		FactionFamily.Guild mine = s.of(hero.id);
		int place = mine == null ? -1 : shown.indexOf(mine);
		p.enter((short) (place + 1));
		p.enter(mine == null ? GameServer.world().value("ranking rules", "noGuild") : mine.name);
		p.enter(mine == null ? 0 : mine.members.size());
		r.put("rank", place + 1);
		c.send(p, "guild ranking rows=" + shown.size() + " hero's guild place=" + (place + 1));
	}

	// ---------------------------------------------------------------- battle phrases

	/** The role's battle phrases (the [battle chat] ones until it changes them). */
	static synchronized List<String[]> phrases(int roleId) {
		fresh();
		return phrases.computeIfAbsent(roleId, k -> {
			List<String[]> l = new ArrayList<>();
			for (String[] row : GameServer.world().rows("battle chat")) {
				l.add(new String[] { row[1], row[2] });
			}
			return l;
		});
	}

	/**
	 * 0x0239 → 0x0240: slot (from 1), title, content. The title is 1 to 3 characters, none of them
	 * Latin letters, digits or symbols; the content 1 to 20 characters (SettingCommand's tips).
	 */
	private static void battlePhrase(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "battle phrase";
		byte slot = in.decodeByte();
		String title = in.decodeString();
		String content = in.decodeString();
		r.put("slot", slot).put("title", title).put("content", content);
		World w = GameServer.world();
		List<String[]> mine = phrases(role.id);
		String error = null;
		if (slot < 1 || slot > mine.size()) {
			error = w.value("phrase texts", "noSlot");
		} else if (title.isEmpty() || title.length() > 3 || !title.codePoints().allMatch(Character::isIdeographic)) {
			error = w.value("phrase texts", "badTitle");
		} else if (content.isEmpty() || content.length() > 20) {
			error = w.value("phrase texts", "badContent");
		}
		Packet p = c.reply(r, 0x0240, error == null ? 0 : 1);
		if (error == null) {
			mine.set(slot - 1, new String[] { title, content });
			p.enter(w.value("phrase texts", "saved"));
		} else {
			p.enter(error);
		}
		c.send(p, error == null ? "phrase " + slot + " = " + title + ": " + content : error);
	}

	// ---------------------------------------------------------------- OffLineHandler (0x15)

	static void offline(GameServer.Conn c, Packet in, Request r) throws IOException {
		synchronized (SystemJobs.class) {
			fresh();
		}
		Roles.Role role = Services.role(c);
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "offline help";
			Packet p = c.reply(r, 0x1501, 0);
			p.enter(w.value("offline", "help"));
			c.send(p, "offline help");
			break;
		}
		case 0x02: {
			r.name = "offline hours";
			if (role == null) {
				return;
			}
			int min = Integer.parseInt(w.value("offline", "minLevel"));
			if (role.level < min) {
				Packet p = c.reply(r, 0x1503, 1);
				p.enter(w.value("offline", "tooLow").replace("{level}", Integer.toString(min)));
				c.send(p, "level " + role.level + " < " + min);
				break;
			}
			List<String[]> hours = w.rows("offline hours");
			Packet p = c.reply(r, 0x1503, 0);
			p.enter(Items.of().of(role.id).money[Items.JINQUAN]);
			p.enter((byte) hours.size());
			for (String[] h : hours) {
				int[] reached = reached(role, Integer.parseInt(h[2]));
				p.enter(Byte.parseByte(h[0]));
				p.enter((byte) reached[0]);
				p.enter((byte) reached[1]);
				p.enter(Integer.parseInt(h[1]));
			}
			c.send(p, "offline hours=" + hours.size());
			break;
		}
		case 0x04: {
			r.name = "offline go";
			byte hour = in.decodeByte();
			r.put("hours", hour);
			if (role == null) {
				return;
			}
			String[] row = null;
			for (String[] h : w.rows("offline hours")) {
				if (Byte.parseByte(h[0]) == hour) {
					row = h;
				}
			}
			Items.Hold h = Items.of().of(role.id);
			int cost = row == null ? 0 : Integer.parseInt(row[1]);
			if (row == null || h.money[Items.JINQUAN] < cost) {
				Packet p = c.reply(r, 0x1505, 1);
				String text = row == null ? w.value("offline", "noHours")
						: w.value("offline", "tooLittle").replace("{cost}", Integer.toString(cost));
				p.enter(text);
				c.send(p, text);
				break;
			}
			h.money[Items.JINQUAN] -= cost;
			synchronized (SystemJobs.class) {
				hosting.put(role.id, new Hosting(hour, Integer.parseInt(row[2])));
			}
			r.put("paid", cost);
			Services.sendMoney(c, r, h);
			Packet p = c.reply(r, 0x1505, 0);
			p.enter(w.value("offline", "started").replace("{hours}", Byte.toString(hour)).replace("{cost}", Integer.toString(cost)));
			c.send(p, "offline " + hour + "h for " + cost + " jinquan");
			break;
		}
		}
	}

	/** The level and percent of the next level the role reaches with exp more experience. */
	private static int[] reached(Roles.Role role, int exp) {
		int level = role.level;
		long have = (long) role.exp + exp;
		while (have >= Roles.nextExp(level)) {
			have -= Roles.nextExp(level);
			level++;
		}
		return new int[] { level, (int) (have * 100 / Roles.nextExp(level)) };
	}

	/** Whether the role is away offline hosting (and how), or null. */
	static synchronized Hosting hosting(int roleId) {
		fresh();
		return hosting.get(roleId);
	}

	/**
	 * On a role's first map after offline hosting (0x5826 option 0): the hosting is over, its
	 * experience waits with the status screen's offline reward ({@link Sheets}), and the reward
	 * prompt 0x1507 (enough jinquan: 0; the text) asks to collect it (0x1508).
	 */
	static void returned(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		if (role == null || r.option != 0) {
			return;
		}
		Hosting done;
		synchronized (SystemJobs.class) {
			fresh();
			done = hosting.remove(role.id);
		}
		if (done == null) {
			return;
		}
		Sheets.Sheet s = Sheets.of().of(role.id);
		s.offlineExp += done.exp;
		Packet p = c.reply(r, 0x1507, 0);
		p.enter((byte) 0);
		p.enter(GameServer.world().value("offline", "back").replace("{hours}", Integer.toString(done.hours))
				.replace("{exp}", Integer.toString(s.offlineExp)));
		c.send(p, "offline reward " + done.hours + "h exp waiting=" + s.offlineExp);
	}
}
