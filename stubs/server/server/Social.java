package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the social side of the game server's state: the other players the stand-in plays
 * (they chat back, answer and send invitations, trade), and each hero's friends, blacklist,
 * recommender and private-message history, the teams and the open trades. Seeded from world.txt
 * sections [people], [whisper acts], [questions], [rebates], [gm roles], [offline messages]; the
 * people's bags and money are in {@link Items} under their ids ([role items], [role money]). One
 * instance per {@link World} (a fresh one at every stand-in start).
 */
public final class Social {

	/** The top byte of a player link's first value in a chat line (ChatRoom: 99 player, 98 question). */
	static final int LINK_PLAYER = 99 << 24, LINK_QUESTION = 98 << 24;

	/** Another player, played by the stand-in. */
	static final class Person {
		int id;
		String name;
		byte race, prof, head, sex;
		int level;
		String map;
		boolean online;
		/** Accepts invitations (team, trade, summon) from the hero. */
		boolean accepts;
		/** A game master: listed by 0xEE31; its whisper answer carries a question link. */
		boolean gm;
		/** Copper it puts into a trade. */
		int offer;
		/** Items of its bag ({@link Items}) it puts into a trade: code*count ... */
		String offerItems;
		/** Said on the world channel after the hero speaks there ("" = silent). */
		String says;
		/** Whispered back to the hero. */
		String reply;
		/** Muted by a GM until this time (ms), 0 when not muted. */
		long mutedUntil;

		boolean muted() {
			return mutedUntil > System.currentTimeMillis();
		}
	}

	/** A hero (a role played by the client) as the social replies show it. */
	static final class Hero {
		int id;
		String name;
		byte race, prof, head, sex;
		int level;
		String map;
	}

	/** A team: role ids in joining order (heroes and people). */
	static final class Team {
		int captain;
		final List<Integer> members = new ArrayList<>();
		/** 1 = a group of up to 8. */
		byte mode;
		/** 0 = team loot rule, 1 = the captain assigns. */
		byte loot;
	}

	/** An open trade between a hero and a person. */
	static final class Trade {
		int hero;
		int other;
		int heroMoney;
		short[] heroKeys = new short[0];
		byte[] heroCounts = new byte[0];
		/** The hero has locked its offer. */
		boolean heroReady;
		/** The items the person put in (its bag items, in {@link Items}). */
		final List<Items.Item> offer = new ArrayList<>();
	}

	/** A private message in a hero's history (0xEE07). */
	static final class Line {
		final int senderId;
		final String senderName;
		final String text;

		Line(int senderId, String senderName, String text) {
			this.senderId = senderId;
			this.senderName = senderName;
			this.text = text;
		}
	}

	/** What one hero has: lists, recommender, history, the invitations it was sent. */
	static final class Mine {
		final List<Integer> friends = new ArrayList<>();
		final List<Integer> blocks = new ArrayList<>();
		/** The friend set as my recommender, 0 for none. */
		int recommender;
		final List<Line> history = new ArrayList<>();
		/** By kind (team, trade, duel, summon, join): the person whose invitation waits for an answer. */
		final Map<String, Integer> invitedBy = new HashMap<>();
	}

	/** A report (0xEE24) or a GM mute (0xEE28) the stand-in received. */
	static final class Report {
		final int by, about;
		final byte reason;
		final String contact, text;

		Report(int by, int about, byte reason, String contact, String text) {
			this.by = by;
			this.about = about;
			this.reason = reason;
			this.contact = contact;
			this.text = text;
		}
	}

	private static World owner;
	private static Social current;

	final Map<Integer, Person> people = new LinkedHashMap<>();
	final Map<Integer, Mine> heroes = new HashMap<>();
	final List<Team> teams = new ArrayList<>();
	final List<Trade> trades = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	/** Items shown in chat lines (an advertisement), by the id their link carries. */
	final Map<Integer, Items.Item> shownItems = new HashMap<>();
	int nextShownItem = 1;
	final List<String[]> questions;
	/** [offline messages] not yet delivered. */
	private final List<String[]> offline;
	final List<String[]> whisperActs;
	final List<String[]> rebates;
	/** Names of the roles that are game masters ([gm roles]): they may mute (0xEE28). */
	final List<String[]> gmRoles;

	/** The social state of the stand-in's current World. */
	static synchronized Social of(World w) {
		if (owner != w) {
			owner = w;
			current = new Social(w);
		}
		return current;
	}

	private Social(World w) {
		for (String[] r : w.rows("people")) {
			Person p = new Person();
			p.id = Integer.parseInt(r[0]);
			p.name = r[1];
			p.race = Byte.parseByte(r[2]);
			p.prof = Byte.parseByte(r[3]);
			p.head = Byte.parseByte(r[4]);
			p.sex = Byte.parseByte(r[5]);
			p.level = Integer.parseInt(r[6]);
			p.map = r[7];
			p.online = "1".equals(r[8]);
			p.accepts = "1".equals(r[9]);
			p.gm = "1".equals(r[10]);
			p.offer = Integer.parseInt(r[11]);
			p.offerItems = r[12];
			p.says = r[13];
			p.reply = r[14];
			people.put(p.id, p);
		}
		questions = w.rows("questions");
		offline = new ArrayList<>(w.rows("offline messages"));
		whisperActs = w.rows("whisper acts");
		rebates = w.rows("rebates");
		gmRoles = w.rows("gm roles");
	}

	/** The role's [offline messages] (role id|person id|text), taken: they are delivered once. */
	List<String[]> offlineFor(int roleId) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : offline) {
			if (Integer.parseInt(r[0]) == roleId) {
				out.add(r);
			}
		}
		offline.removeAll(out);
		return out;
	}

	Mine mine(int heroId) {
		return heroes.computeIfAbsent(heroId, k -> new Mine());
	}

	/** The role with that id as the stand-in's role records ({@link Roles}) hold it. */
	Hero hero(int id) {
		Roles.Role role = GameServer.world().roles.get(id);
		Hero h = new Hero();
		h.id = id;
		h.name = role.name;
		h.race = role.race;
		h.prof = role.prof;
		h.head = role.head;
		h.sex = role.sex;
		h.level = role.level;
		h.map = MapFamily.mapName(role.map);
		return h;
	}

	boolean isGm(String roleName) {
		for (String[] r : gmRoles) {
			if (r[0].equals(roleName)) {
				return true;
			}
		}
		return false;
	}

	Person person(int id) {
		return people.get(id);
	}

	Person personNamed(String name) {
		for (Person p : people.values()) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	Team teamOf(int roleId) {
		for (Team t : teams) {
			if (t.members.contains(roleId)) {
				return t;
			}
		}
		return null;
	}

	Trade tradeOf(int heroId) {
		for (Trade t : trades) {
			if (t.hero == heroId) {
				return t;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- what tests read

	/** The social state of the running stand-in. */
	public static Social current() {
		return of(GameServer.world());
	}

	/** A GM has muted the person and the time has not run out. */
	public boolean muted(int personId) {
		return person(personId).muted();
	}

	/** Reports (0xEE24) and GM questions (0xEE20, about 0) the hero sent, as "about:reason". */
	public List<String> reports(int heroId) {
		List<String> out = new ArrayList<>();
		for (Report r : reports) {
			if (r.by == heroId && r.reason >= 0) {
				out.add(r.about + ":" + r.reason);
			}
		}
		return out;
	}

	public List<Integer> friends(int heroId) {
		return new ArrayList<>(mine(heroId).friends);
	}

	public List<Integer> blacklist(int heroId) {
		return new ArrayList<>(mine(heroId).blocks);
	}

	/** The hero's recommender, 0 for none. */
	public int recommender(int heroId) {
		return mine(heroId).recommender;
	}

	/** The private messages the stand-in keeps for the hero's history. */
	public int historySize(int heroId) {
		return mine(heroId).history.size();
	}

	/** The members of the role's team in joining order (empty without a team). */
	public List<Integer> team(int roleId) {
		Team t = teamOf(roleId);
		return t == null ? new ArrayList<>() : new ArrayList<>(t.members);
	}

	/** The captain of the role's team, 0 without a team. */
	public int captain(int roleId) {
		Team t = teamOf(roleId);
		return t == null ? 0 : t.captain;
	}

	/** The team's mode (1 a group) and loot rule (1 the captain assigns), or null without a team. */
	public byte[] teamRules(int roleId) {
		Team t = teamOf(roleId);
		return t == null ? null : new byte[] { t.mode, t.loot };
	}

	/** An open trade of the hero. */
	public boolean trading(int heroId) {
		return tradeOf(heroId) != null;
	}

	/** The copper a role (hero or person) holds in the item state. */
	public int money(int roleId) {
		return Items.of().of(roleId).money[Items.JINBI];
	}

	/** How many of the kind of item a role (hero or person) holds in its bag. */
	public int count(int roleId, String code) {
		int n = 0;
		for (Items.Item i : Items.of().of(roleId).bag) {
			n += i.kind.code.equals(code) ? i.count : 0;
		}
		return n;
	}

	/** The chat colour in use of the role's settings. */
	public int chatColour(int roleId) {
		return Settings.of(roleId).colors[0];
	}

	/** A player link as MultiText parses it: the name, selectable in the chat room. */
	static String link(int roleId, String name) {
		return "<ID=" + LINK_PLAYER + "|" + roleId + "|" + name + ">";
	}

	/** A question link (ChatRoom: the "ask a GM" menu) naming the GM. */
	static String questionLink(int gmId, String text) {
		return "<ID=" + LINK_QUESTION + "|" + gmId + "|" + text + ">";
	}
}
