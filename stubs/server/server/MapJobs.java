package server;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's side of the world jobs: walking and the other players around
 * (0x5816 → 0x5817, 0x5814 → 0x5815), changing maps through an exit, a teleport or a quest route
 * (0x5802 → 0x5801 or 0x5831, 0x5826), the world map (0x5818 → 0x5819, 0x5820 → 0x5821), chests,
 * map objects and monster drops (0x5808/0x5810/0x5804, 0x7304), the team loot (0x1033, 0x1034 →
 * 0x1035), the dungeons (0x5822, 0x5824, 0x5832) and the announcements (0x0027, 0x0028 → 0x0029).
 * The family classes of the high bytes hand these packets here.
 * <p>
 * State (one {@link State} per {@link World}, fresh at every stand-in start, made at the first
 * world entry), seeded from world.txt: [people places] where the other players stand,
 * [teleports] the arrival points and the teleport scroll, [map details], [chests], [map items],
 * [dungeons], [bulletins], [quest places], [team loot]. What a role takes goes into its bag
 * (server.Items), so later replies show it; the hero mode of the dungeons is server.Settings'.
 */
public final class MapJobs {

	/** A chest on a map ([chests]): its money and the items still in it, by slot. */
	static final class Chest {
		int map;
		byte x, y;
		String picture;
		int money;
		/** What is still in it, by slot (the items' keys are their slots until taken). */
		final Map<Byte, Items.Item> slots = new LinkedHashMap<>();
		int refreshSeconds;
		/** When an emptied chest is filled again (ms), 0 while it is not empty. */
		long refillAt;
		String[] row;
	}

	/** An object on a map ([map items]) that a role can use. */
	static final class Thing {
		int map;
		byte x, y;
		String name, desc, action, picture;
		int money;
		/** The item code it gives ("" = none) and how many. */
		String code;
		int count;
		boolean disappears;
		int backSeconds;
		/** When a used object can be used again (ms), 0 while it can. */
		long backAt;
	}

	/** A monster's drop lying on a map cell (0x7301 puts it there, 0x7304 picks it up). */
	static final class Drop {
		int map;
		byte cx, cy;
		final Map<Byte, Items.Item> slots = new LinkedHashMap<>();
	}

	/** A dungeon ([dungeons]). */
	static final class Dungeon {
		String name;
		int low, high, entries;
	}

	/** An announcement ([bulletins]). */
	static final class Bulletin {
		short id;
		String title, text;
		/** When it is posted (ms since the epoch). */
		long postedAt;
	}

	/** What the world jobs keep of one role. */
	static final class Mine {
		/** Entries used today, per dungeon (index of [dungeons]). */
		int[] used;
		/** The bulletins already listed to it. */
		final List<Short> listed = new ArrayList<>();
		/** A quest route's target on the map it is being sent to (pixels), or null. */
		int[] route;
		int routeQuest;
	}

	/** The world jobs' state of one World. */
	static final class State {
		final List<Chest> chests = new ArrayList<>();
		final List<Thing> things = new ArrayList<>();
		final List<Drop> drops = new ArrayList<>();
		final List<Dungeon> dungeons = new ArrayList<>();
		final List<Bulletin> bulletins = new ArrayList<>();
		final Map<Integer, Mine> roles = new HashMap<>();
		/** The team loot being shared, by hero id. */
		final Map<Integer, Share> shares = new HashMap<>();
		final World world;
		/** When the state was made (the first world entry): [bulletins] post from here. */
		final long started = System.currentTimeMillis();

		State(World w) {
			world = w;
			for (String[] r : w.rows("chests")) {
				Chest c = new Chest();
				c.row = r;
				c.map = Integer.parseInt(r[0]);
				c.x = Byte.parseByte(r[1]);
				c.y = Byte.parseByte(r[2]);
				c.picture = r[3];
				c.refreshSeconds = Integer.parseInt(r[6]);
				fill(c);
				chests.add(c);
			}
			for (String[] r : w.rows("map items")) {
				Thing t = new Thing();
				t.map = Integer.parseInt(r[0]);
				t.x = Byte.parseByte(r[1]);
				t.y = Byte.parseByte(r[2]);
				t.name = r[3];
				t.desc = r[4];
				t.action = r[5];
				t.picture = r[6];
				t.money = Integer.parseInt(r[7]);
				t.code = r[8];
				t.count = Integer.parseInt(r[9]);
				t.disappears = r[10].equals("1");
				t.backSeconds = Integer.parseInt(r[11]);
				things.add(t);
			}
			for (String[] r : w.rows("dungeons")) {
				Dungeon d = new Dungeon();
				d.name = r[1];
				d.low = Integer.parseInt(r[2]);
				d.high = Integer.parseInt(r[3]);
				d.entries = Integer.parseInt(r[4]);
				dungeons.add(d);
			}
			for (String[] r : w.rows("bulletins")) {
				Bulletin b = new Bulletin();
				b.id = Short.parseShort(r[0]);
				b.title = r[1];
				b.text = r[2];
				b.postedAt = started + Long.parseLong(r[3]) * 1000;
				bulletins.add(b);
			}
		}

		/** A chest full again: its money and its items (code*count ...) in slots 0, 1, ... */
		void fill(Chest c) {
			c.money = Integer.parseInt(c.row[4]);
			c.slots.clear();
			byte slot = 0;
			for (String each : c.row[5].trim().split("\\s+")) {
				String[] cc = each.split("\\*");
				Items.Item i = Items.of().make(cc[0], cc.length > 1 ? Integer.parseInt(cc[1]) : 1, true);
				i.key = slot;
				c.slots.put(slot++, i);
			}
			c.refillAt = 0;
		}

		Mine mine(Roles.Role role) {
			Mine m = roles.get(role.id);
			if (m == null) {
				m = new Mine();
				m.used = new int[dungeons.size()];
				List<String[]> rows = world.rows("dungeons");
				for (int i = 0; i < rows.size(); i++) {
					m.used[i] = Integer.parseInt(rows.get(i)[5]);
				}
				roles.put(role.id, m);
			}
			return m;
		}
	}

	private static World stateWorld;
	private static State state;

	private MapJobs() {
	}

	/** The world jobs' state of w (made at its first use). */
	static synchronized State of(World w) {
		if (w != stateWorld) {
			state = new State(w);
			stateWorld = w;
		}
		return state;
	}

	// ---------------------------------------------------------------- the map family (0x58)

	/** The 0x58 packets of these jobs; false for a type they do not know. */
	static boolean map(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		State s = of(w);
		Roles.Role role = w.roles.playedBy(c.number);
		switch (r.type & 0xff) {
		case 0x02:
			changeMap(c, in, r, s, role);
			return true;
		case 0x04:
			useThing(c, in, r, s, role);
			return true;
		case 0x08:
			chestInfo(c, in, r, s, role);
			return true;
		case 0x10:
			openChest(c, in, r, s, role);
			return true;
		case 0x14:
			nearby(c, in, r, s, role);
			return true;
		case 0x16:
			playerShows(c, in, r, s, role);
			return true;
		case 0x18:
			mapProp(c, in, r, role);
			return true;
		case 0x20:
			mapDetail(c, in, r);
			return true;
		case 0x22:
			flushDungeons(c, r, s, role);
			return true;
		case 0x24:
			changeMode(c, r, s, role);
			return true;
		case 0x32:
			dungeonStatus(c, r, s, role);
			return true;
		}
		return false;
	}

	/**
	 * 0x5826, the map is loaded (option 0; a quest route waiting for this map starts now, 0x5831)
	 * or a route ended or was cancelled (option 1).
	 */
	static void loaded(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		if (role == null) {
			return;
		}
		Mine m = of(GameServer.world()).mine(role);
		if (r.option == 0 && m.route != null) {
			r.put("quest", m.routeQuest);
			sendRoute(c, r, m.route[0], m.route[1]);
		} else if (r.option == 1) {
			r.put("route", "ended");
		}
		m.route = null;
	}

	/**
	 * 0x5802: option 0 through the exit on the cell (x, y) of the role's map, option 1 a teleport
	 * to a map (takes a teleport scroll from the bag), option 2 the route to a quest's place
	 * ([quest places]: 0x5831 on this map; else a teleport to that map, taking a scroll, and the
	 * route starts once it is loaded).
	 */
	private static void changeMap(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role)
			throws IOException {
		World w = s.world;
		if (r.option == 0) {
			r.name = "change map (exit)";
			byte x = in.decodeByte();
			byte y = in.decodeByte();
			r.put("x", x).put("y", y);
			String[] exit = null;
			for (String[] e : w.rows("exits", Integer.toString(role.map))) {
				for (String cell : e[4].trim().split("\\s+")) {
					if (cell.equals(x + "," + y)) {
						exit = e;
					}
				}
			}
			if (exit == null) {
				refuse(c, r, "这里没有出口。");
			} else if (role.level < Integer.parseInt(exit[5]) || role.level > Integer.parseInt(exit[6])) {
				refuse(c, r, "你的等级不能进入" + MapFamily.mapName(Integer.parseInt(exit[1])) + "。");
			} else {
				moveTo(c, r, role, Integer.parseInt(exit[1]), Integer.parseInt(exit[2]), Integer.parseInt(exit[3]));
			}
		} else if (r.option == 1) {
			r.name = "change map (teleport)";
			short map = in.decodeShort();
			r.put("map", map);
			String[] to = teleport(map);
			Items.Hold bag = bagOf(role);
			Items.Item scroll = bag.byCode(w.value("teleports", "scroll"));
			if (to == null) {
				refuse(c, r, "无法传送到这个地图。");
			} else if (role.level < Integer.parseInt(to[3]) || role.level > Integer.parseInt(to[4])) {
				refuse(c, r, "你的等级不能进入" + MapFamily.mapName(map) + "。");
			} else if (scroll == null) {
				refuse(c, r, "你没有传送卷轴。");
			} else {
				bag.take(scroll, 1);
				c.send(Items.taken(c, r, scroll.key, 1), "bag -1 " + scroll.kind.name);
				moveTo(c, r, role, map, Integer.parseInt(to[1]), Integer.parseInt(to[2]));
			}
		} else {
			r.name = "change map (quest route)";
			short map = in.decodeShort();
			int quest = in.decodeInt();
			r.put("map", map).put("quest", quest);
			String[] place = null;
			for (String[] q : w.rows("quest places", Integer.toString(quest))) {
				if (Integer.parseInt(q[1]) == map) {
					place = q;
				}
			}
			String[] to = teleport(map);
			Items.Hold bag = bagOf(role);
			Items.Item scroll = bag.byCode(w.value("teleports", "scroll"));
			if (place == null) {
				refuse(c, r, "找不到任务地点。");
			} else if (role.map == map) {
				sendRoute(c, r, Integer.parseInt(place[2]), Integer.parseInt(place[3]));
			} else if (to == null) {
				refuse(c, r, "无法到达任务地点。");
			} else if (scroll == null) {
				refuse(c, r, "你没有传送卷轴。");
			} else {
				// another map: a teleport there (it takes a scroll), the route once it is loaded
				bag.take(scroll, 1);
				c.send(Items.taken(c, r, scroll.key, 1), "bag -1 " + scroll.kind.name);
				Mine m = s.mine(role);
				m.route = new int[] { Integer.parseInt(place[2]), Integer.parseInt(place[3]) };
				m.routeQuest = quest;
				moveTo(c, r, role, map, Integer.parseInt(to[1]), Integer.parseInt(to[2]));
			}
		}
	}

	/** The [teleports] row of a map, or null. */
	private static String[] teleport(int map) {
		List<String[]> rows = GameServer.world().rows("teleports", Integer.toString(map));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The role now stands on that map at (x, y): 0x5801 with its elements; it loads the map again. */
	static void moveTo(GameServer.Conn c, Request r, Roles.Role role, int map, int x, int y) throws IOException {
		role.map = map;
		role.x = x;
		role.y = y;
		role.inWorld = false;
		r.put("to", map + " " + x + "," + y);
		MapFamily.sendChangeMap(c, r, role);
	}

	/** 0x5801 with an error: the client stays where it is and shows the text. */
	private static void refuse(GameServer.Conn c, Request r, String why) throws IOException {
		Packet p = c.reply(r, 0x5801, 1);
		p.enter(why);
		c.send(p, why);
	}

	/** 0x5831: walk to (x, y) on this map. */
	private static void sendRoute(GameServer.Conn c, Request r, int x, int y) throws IOException {
		Packet p = c.reply(r, 0x5831, 0);
		p.enter((short) x);
		p.enter((short) y);
		c.send(p, "route to " + x + "," + y);
	}

	/**
	 * 0x5818 (option 0 from the world map, 1 from the quest log) → 0x5819: what the way to a map
	 * asks (S-MapProp), or why there is none.
	 */
	private static void mapProp(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "map prop";
		short map = in.decodeShort();
		r.put("map", map);
		String[] to = teleport(map);
		if (to == null) {
			Packet p = c.reply(r, 0x5819, 1);
			p.enter("无法传送到这个地图。");
			c.send(p, "no teleport to " + map);
			return;
		}
		Packet p = c.reply(r, 0x5819, 0);
		p.enter((byte) (r.option == 1 ? 1 : 0)); // the quest log names the scroll it takes
		p.enter(MapFamily.mapName(map));
		p.enter((byte) 0); // portal type
		p.enter((byte) 0); // not a dungeon
		p.enter(Integer.parseInt(to[3])); // lowest level
		p.enter(Integer.parseInt(to[4])); // highest level
		p.enter((byte) 0); // terrain notes
		p.enter((byte) 0); // items needed
		p.enter((byte) 0); // items taken (the client itself names the teleport scroll)
		p.enter((byte) 0); // no guild manor
		c.send(p, "to " + MapFamily.mapName(map));
	}

	/** 0x5820 (map, detail flag) → 0x5821: the map's description ([map details]). */
	private static void mapDetail(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "map detail";
		short map = in.decodeShort();
		byte flag = in.decodeByte();
		r.put("map", map).put("flag", flag);
		String text = GameServer.world().value("map details", Integer.toString(map));
		Packet p = c.reply(r, 0x5821, 0);
		p.enter(text == null ? "这里还没有人探索过。" : text);
		c.send(p, "detail of " + map);
	}

	// ---------------------------------------------------------------- other players

	/** A player on the role's map other than the role: a person the stand-in plays (server.Social [people]). */
	private static final class Other {
		int id, level;
		String name;
		byte race, prof, sex, head, dir;
		int x, y;
	}

	/** The other players on the role's map, in a stable order. */
	private static List<Other> others(Roles.Role role) {
		World w = GameServer.world();
		List<Other> out = new ArrayList<>();
		String mapName = MapFamily.mapName(role.map);
		for (Social.Person p : Social.of(w).people.values()) {
			List<String[]> place = w.rows("people places", Integer.toString(p.id));
			if (p.online && mapName.equals(p.map) && !place.isEmpty()) {
				Other o = new Other();
				o.id = p.id;
				o.name = p.name;
				o.race = p.race;
				o.prof = p.prof;
				o.sex = p.sex;
				o.head = p.head;
				o.level = p.level;
				o.x = Integer.parseInt(place.get(0)[1]);
				o.y = Integer.parseInt(place.get(0)[2]);
				o.dir = Byte.parseByte(place.get(0)[3]);
				out.add(o);
			}
		}
		return out;
	}

	/** S-MapPlayer. */
	private static void enterMapPlayer(Packet p, Other o) {
		p.enter(o.id);
		p.enter(o.name);
		p.enter((byte) 0); // no red name
		p.enter(o.race);
		p.enter(o.prof);
		p.enter(o.sex);
		p.enter(o.level);
	}

	/**
	 * 0x5816 (the hero's place, facing and check counters) → 0x5817: the game clock and the other
	 * players on the map (S-PlayerShow). The role now stands where the client says.
	 */
	private static void playerShows(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role) throws IOException {
		r.name = "player shows";
		short x = in.decodeShort();
		short y = in.decodeShort();
		byte dir = in.decodeByte();
		r.put("x", x).put("y", y).put("dir", dir);
		r.put("checks", in.decodeByte() + "," + in.decodeByte() + "," + in.decodeByte());
		if (role == null) {
			return;
		}
		role.x = x;
		role.y = y;
		role.dir = dir;
		List<Other> others = others(role);
		LocalTime now = LocalTime.now();
		Packet p = c.reply(r, 0x5817, 0);
		p.enter((byte) now.getHour());
		p.enter((byte) now.getMinute());
		p.enter((short) others.size());
		StringBuilder names = new StringBuilder();
		for (Other o : others) {
			p.enter((byte) 0); // state
			p.enter((short) o.x);
			p.enter((short) o.y);
			p.enter(o.dir);
			p.enter((byte) 0); // relation
			enterMapPlayer(p, o);
			p.enter(o.head);
			p.enter((byte) 0); // S-ITEMPIC: one hand, nothing worn
			for (int i = 0; i < 8; i++) {
				p.enter((byte) 0);
			}
			names.append(names.length() > 0 ? "," : "").append(o.name);
		}
		c.send(p, "players=" + others.size() + " [" + names + "]");
	}

	/** How far (cells) around the asking hero the nearby list reaches: about a screen. */
	private static final int NEAR_X = 20, NEAR_Y = 15;

	/** 0x5814 (the hero's cell and facing) → 0x5815: the players about a screen around it, nearest first. */
	private static void nearby(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role) throws IOException {
		r.name = "map players";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		byte dir = in.decodeByte();
		r.put("x", x).put("y", y).put("dir", dir);
		List<Other> near = new ArrayList<>();
		if (role != null) {
			for (Other o : others(role)) {
				if (Math.abs((o.x >> 4) - x) <= NEAR_X && Math.abs((o.y >> 4) - y) <= NEAR_Y) {
					near.add(o);
				}
			}
		}
		near.sort((a, b) -> Integer.compare(distance(a, x, y), distance(b, x, y)));
		Packet p = c.reply(r, 0x5815, 0);
		p.enter((short) near.size());
		StringBuilder names = new StringBuilder();
		for (Other o : near) {
			p.enter((byte) 0); // state
			p.enter((byte) 0); // not a killer
			enterMapPlayer(p, o);
			names.append(names.length() > 0 ? "," : "").append(o.name);
		}
		c.send(p, "near=" + near.size() + " [" + names + "]");
	}

	private static int distance(Other o, int x, int y) {
		int dx = (o.x >> 4) - x, dy = (o.y >> 4) - y;
		return dx * dx + dy * dy;
	}

	// ---------------------------------------------------------------- things to take

	/** The bag of a role (server.Items). */
	static Items.Hold bagOf(Roles.Role role) {
		return Items.of().of(role.id);
	}

	/** How many items of that code the bag of a role (or of a person the stand-in plays) holds. */
	public static int held(int roleId, String code) {
		int n = 0;
		for (Items.Item i : Items.of().of(roleId).bag) {
			n += i.kind.code.equals(code) ? i.count : 0;
		}
		return n;
	}

	/** The role's copper. */
	public static int copper(int roleId) {
		return Items.of().of(roleId).money[Items.JINBI];
	}

	/** Whether the chest on that cell of a map is there (not emptied, or full again). */
	public static boolean chestStands(int map, int x, int y) {
		State s = of(GameServer.world());
		for (Chest ch : s.chests) {
			if (ch.map == map && ch.x == x && ch.y == y) {
				return !ch.slots.isEmpty() || ch.refillAt != 0 && System.currentTimeMillis() >= ch.refillAt;
			}
		}
		return false;
	}

	/** The chest on that cell of the role's map, refilled when its time has come, or null. */
	private static Chest chest(State s, Roles.Role role, byte x, byte y) {
		for (Chest ch : s.chests) {
			if (ch.map == role.map && ch.x == x && ch.y == y) {
				if (ch.refillAt != 0 && System.currentTimeMillis() >= ch.refillAt) {
					s.fill(ch);
				}
				return ch;
			}
		}
		return null;
	}

	/** 0x5808 (the chest's cell) → 0x5809: what is in it, each under its slot. */
	private static void chestInfo(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role) throws IOException {
		r.name = "chest info";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("x", x).put("y", y);
		Chest ch = role == null ? null : chest(s, role, x, y);
		if (ch == null) {
			c.send(c.reply(r, 0x5809, 1), "no chest at " + x + "," + y);
			return;
		}
		Packet p = c.reply(r, 0x5809, 0);
		p.enter((byte) ch.slots.size());
		for (Items.Item i : ch.slots.values()) {
			Items.enterItem(p, i);
		}
		c.send(p, "chest " + x + "," + y + " [" + Items.names(new ArrayList<>(ch.slots.values())) + "]");
	}

	/**
	 * 0x5810 (the chest's cell, the slots chosen) → 0x5811: the money (taken with the first
	 * opening) and the chosen items, now in the role's bag under their bag keys; an emptied chest
	 * is gone until its refresh time.
	 */
	private static void openChest(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role) throws IOException {
		r.name = "open chest";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		byte n = in.decodeByte();
		byte[] slots = in.decodeBytes(n);
		r.put("x", x).put("y", y).put("slots", java.util.Arrays.toString(slots));
		Chest ch = role == null ? null : chest(s, role, x, y);
		if (ch == null || ch.slots.isEmpty()) {
			Packet p = c.reply(r, 0x5811, 1);
			p.enter("宝箱已经空了。");
			c.send(p, "empty");
			return;
		}
		Items.Hold bag = bagOf(role);
		if (bag.free() < n) {
			Packet p = c.reply(r, 0x5811, 1);
			p.enter("背包已满。");
			c.send(p, "bag full");
			return;
		}
		Packet p = c.reply(r, 0x5811, 0);
		p.enter(ch.money);
		r.put("money", ch.money);
		bag.money[Items.JINBI] += ch.money;
		ch.money = 0;
		p.enter(n);
		List<Items.Item> taken = new ArrayList<>();
		for (byte slot : slots) {
			p.enter(slot);
			Items.Item i = ch.slots.remove(slot);
			if (i == null) {
				p.enter((byte) 0);
				continue;
			}
			bag.put(i);
			taken.add(i);
			p.enter((byte) 1);
			Items.enterItem(p, i);
		}
		r.put("taken", Items.names(taken));
		if (ch.slots.isEmpty()) {
			ch.refillAt = System.currentTimeMillis() + ch.refreshSeconds * 1000L;
		}
		c.send(p, "took [" + Items.names(taken) + "] left=" + ch.slots.size());
	}

	/**
	 * 0x5804 (the object's cell) → 0x5805: what using it gives (S-MoneyItem, the item now in the
	 * bag); option 1 nothing there, 2 not now (used, not back yet), 3 the bag is full.
	 */
	private static void useThing(GameServer.Conn c, Packet in, Request r, State s, Roles.Role role) throws IOException {
		r.name = "use map item";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("x", x).put("y", y);
		Thing t = null;
		for (Thing each : s.things) {
			if (role != null && each.map == role.map && each.x == x && each.y == y) {
				t = each;
			}
		}
		if (t == null) {
			c.send(c.reply(r, 0x5805, 1), "nothing at " + x + "," + y);
			return;
		}
		if (t.backAt != 0 && System.currentTimeMillis() < t.backAt) {
			c.send(c.reply(r, 0x5805, 2), t.name + " not now");
			return;
		}
		Items.Hold bag = bagOf(role);
		if (!t.code.isEmpty() && bag.free() < 1) {
			c.send(c.reply(r, 0x5805, 3), "bag full");
			return;
		}
		Packet p = c.reply(r, 0x5805, 0);
		p.enter(t.money);
		bag.money[Items.JINBI] += t.money;
		if (t.code.isEmpty()) {
			p.enter((byte) 0);
		} else {
			Items.Item i = bag.put(Items.of().make(t.code, t.count, true));
			p.enter((byte) 1);
			Items.enterItem(p, i);
			r.put("taken", i.kind.name);
		}
		t.backAt = System.currentTimeMillis() + t.backSeconds * 1000L;
		c.send(p, t.action + " " + t.name);
	}

	/**
	 * A monster's drop on a cell of a map (the kill reply 0x7301 shows it with S-MonsterDrop):
	 * the items (code*count ...) under slots 0, 1, ... Returns the drop to enter.
	 */
	static Drop drop(int map, byte cx, byte cy, String codes) {
		State s = of(GameServer.world());
		Drop d = new Drop();
		d.map = map;
		d.cx = cx;
		d.cy = cy;
		byte slot = 0;
		for (String each : codes.trim().split("\\s+")) {
			String[] cc = each.split("\\*");
			Items.Item i = Items.of().make(cc[0], cc.length > 1 ? Integer.parseInt(cc[1]) : 1, true);
			i.key = slot;
			d.slots.put(slot++, i);
		}
		synchronized (s.drops) {
			s.drops.add(d);
		}
		return d;
	}

	/** S-MonsterDrop: the drop's items under their slots. */
	static void enterDrop(Packet p, Drop d) {
		p.enter((byte) d.slots.size());
		for (Items.Item i : d.slots.values()) {
			Items.enterItem(p, i);
		}
	}

	/**
	 * 0x7304 (the drop's cell, the slots chosen) → 0x7305: the chosen items, now in the bag; option
	 * 1 when nothing lies there (any more), 2 when the bag is full.
	 */
	static void pickup(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "pick up";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		byte n = in.decodeByte();
		byte[] slots = in.decodeBytes(n);
		r.put("x", x).put("y", y).put("slots", java.util.Arrays.toString(slots));
		World w = GameServer.world();
		State s = of(w);
		Roles.Role role = w.roles.playedBy(c.number);
		Drop d = null;
		synchronized (s.drops) {
			for (Drop each : s.drops) {
				if (role != null && each.map == role.map && each.cx == x && each.cy == y) {
					d = each;
				}
			}
		}
		if (d == null) {
			c.send(c.reply(r, 0x7305, 1), "no drop at " + x + "," + y);
			return;
		}
		Items.Hold bag = bagOf(role);
		if (bag.free() < n) {
			c.send(c.reply(r, 0x7305, 2), "bag full");
			return;
		}
		List<Items.Item> taken = new ArrayList<>();
		List<Byte> at = new ArrayList<>();
		for (byte slot : slots) {
			Items.Item i = d.slots.remove(slot);
			if (i != null) {
				bag.put(i);
				taken.add(i);
				at.add(slot);
			}
		}
		if (d.slots.isEmpty()) {
			synchronized (s.drops) {
				s.drops.remove(d);
			}
		}
		Packet p = c.reply(r, 0x7305, 0);
		p.enter((byte) taken.size());
		for (int k = 0; k < taken.size(); k++) {
			p.enter(at.get(k));
			Items.enterItem(p, taken.get(k));
		}
		r.put("taken", Items.names(taken));
		c.send(p, "took [" + Items.names(taken) + "] left=" + d.slots.size());
	}

	/** 0x7308 (the drop's cell): a drop nobody picked up in time is gone (no reply). */
	static void dropGone(Packet in, Request r) {
		r.name = "drop gone";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("x", x).put("y", y);
		World w = GameServer.world();
		State s = of(w);
		Roles.Role role = w.roles.get(r.id);
		synchronized (s.drops) {
			s.drops.removeIf(d -> role != null && d.map == role.map && d.cx == x && d.cy == y);
		}
	}

	/** The map items of a map for 0x5801 (S-MapItem; one used and not back yet shows as not usable). */
	static void enterMapItems(Packet p, Roles.Role role) {
		State s = of(GameServer.world());
		List<Thing> here = new ArrayList<>();
		for (Thing t : s.things) {
			if (t.map == role.map) {
				here.add(t);
			}
		}
		p.enter((byte) here.size());
		long now = System.currentTimeMillis();
		for (Thing t : here) {
			boolean ready = t.backAt == 0 || now >= t.backAt;
			p.enter(t.x);
			p.enter(t.y);
			p.enter(t.name);
			p.enter(t.desc);
			p.enter(t.action);
			p.enter((byte) (ready || !t.disappears ? 1 : 0)); // exists
			p.enter((byte) (ready ? 1 : 0)); // can be used
			p.enter((byte) (t.disappears ? 1 : 0));
			p.enter(t.picture); // res/21
			p.enter((short) 0); // no name picture
		}
	}

	/** The chests of a map for 0x5801 (S-Chest): the ones not emptied, or refilled by now. */
	static void enterChests(Packet p, Roles.Role role) {
		State s = of(GameServer.world());
		List<Chest> here = new ArrayList<>();
		for (Chest ch : s.chests) {
			if (ch.map == role.map && chest(s, role, ch.x, ch.y) != null && !ch.slots.isEmpty()) {
				here.add(ch);
			}
		}
		p.enter((byte) here.size());
		for (Chest ch : here) {
			p.enter(ch.x);
			p.enter(ch.y);
			p.enter(ch.picture); // res/22
		}
	}

	// ---------------------------------------------------------------- team loot

	/** Decisions of 0x1034 option 0. */
	static final byte NEED = 0, GREED = 1, PASS = 2;

	/** The loot of a battle a team won, being shared out. */
	static final class Share {
		GameServer.Conn c;
		/** The request the battle's end answers (the hero's ready, 0x1020). */
		Request ready;
		Roles.Role hero;
		RoundFamily.Battle battle;
		/** 0 the team rolls (need, greed, pass), 1 the captain assigns, 2 only looking on. */
		byte mode;
		/** What is left to share, by slot. */
		final Map<Byte, Items.Item> items = new LinkedHashMap<>();
		/** The members in the battle: fighter position to role id. */
		final Map<Byte, Integer> members = new LinkedHashMap<>();
		/** What the hero won, handed to the battle's end. */
		final List<Items.Item> won = new ArrayList<>();
		boolean settled;
	}

	private static final java.util.Random dice = new java.util.Random();

	private static final java.util.concurrent.ScheduledExecutorService timer = java.util.concurrent.Executors
			.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "team-loot-timer");
				t.setDaemon(true);
				return t;
			});

	/**
	 * A monster battle of a hero in a team: the members online on its map fight beside it
	 * (positions 1, 2, ... of the hero's side).
	 */
	static void joinTeam(RoundFamily.Battle b, Roles.Role hero) {
		World w = GameServer.world();
		Social s = Social.of(w);
		Social.Team t = s.teamOf(hero.id);
		if (t == null) {
			return;
		}
		byte pos = 1;
		for (int id : t.members) {
			Social.Person o = s.person(id);
			if (o != null && o.online && o.map.equals(MapFamily.mapName(hero.map))) {
				b.fighters.add(RoundFamily.personFighter(o, pos++));
			}
		}
	}

	/**
	 * The hero is ready after a battle its team won against monsters with drops: 0x1033 offers
	 * the drops to share (the team's loot rule: the team rolls, or the captain assigns) and the
	 * battle ends (0x1025) once every item is decided or the time is up. False when there is
	 * nothing to share (the battle ends as usual); true while a share is going on.
	 */
	static boolean shareLoot(GameServer.Conn c, Request r, Roles.Role hero, RoundFamily.Battle b) throws IOException {
		World w = GameServer.world();
		Map<Integer, Share> shares = of(w).shares;
		synchronized (shares) {
			Share old = shares.get(hero.id);
			if (old != null && old.battle == b) {
				return true;
			}
		}
		Social.Team t = Social.of(w).teamOf(hero.id);
		if (!b.won || t == null || b.side(true).size() < 2) {
			return false;
		}
		Share sh = new Share();
		sh.c = c;
		sh.ready = r;
		sh.hero = hero;
		sh.battle = b;
		byte slot = 0;
		for (RoundFamily.Fighter f : b.side(false)) {
			if (f.type == RoundFamily.MONSTER) {
				for (String[] d : w.rows("drops", Integer.toString(f.id))) {
					if (Items.of().kinds.containsKey(d[1])) {
						Items.Item i = Items.of().make(d[1], Integer.parseInt(d[2]), true);
						i.key = slot;
						sh.items.put(slot++, i);
					}
				}
			}
		}
		if (sh.items.isEmpty()) {
			return false;
		}
		for (RoundFamily.Fighter f : b.side(true)) {
			sh.members.put(f.pos, f.id);
		}
		sh.mode = t.captain == hero.id ? t.loot : (byte) (t.loot == 1 ? 2 : 0);
		int seconds = w.intValue("team loot", "time");
		synchronized (shares) {
			shares.put(hero.id, sh);
		}
		Packet p = c.reply(r, 0x1033, sh.mode);
		p.enter((byte) sh.items.size());
		for (Items.Item i : sh.items.values()) {
			Items.enterItem(p, i);
		}
		p.enter(seconds);
		if (sh.mode == 1) {
			p.enter((byte) sh.members.size());
			for (byte pos : sh.members.keySet()) {
				p.enter(pos);
			}
		}
		c.send(p, "share [" + Items.names(new ArrayList<>(sh.items.values())) + "] mode=" + sh.mode + " members="
				+ sh.members.values());
		timer.schedule(() -> {
			synchronized (w) {
				if (GameServer.world() == w && !sh.settled) {
					try {
						settle(sh, "time up");
					} catch (IOException e) {
						// the client has gone
					}
				}
			}
		}, seconds, java.util.concurrent.TimeUnit.SECONDS);
		return true;
	}

	/**
	 * 0x1034: one item decided. Option 0 the hero's roll (need, greed, pass; the other members
	 * take greed): need beats greed, the highest roll wins; option 1 the captain assigns it to the
	 * member at a battle position (0x1035 option 0), or discards it (position -1).
	 */
	static void assign(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "share item";
		byte n = in.decodeByte();
		short key = in.decodeShort();
		byte choice = in.decodeByte();
		r.put("count", n).put("item", key).put(r.option == 0 ? "roll" : "to", choice);
		Share sh;
		Map<Integer, Share> shares = of(GameServer.world()).shares;
		synchronized (shares) {
			sh = shares.get(r.id);
		}
		Items.Item item = sh == null || sh.settled ? null : sh.items.get((byte) key);
		if (item == null) {
			if (r.option == 1 && choice >= 0) {
				Packet p = c.reply(r, 0x1035, 1);
				p.enter("这件物品已经分配过了。");
				c.send(p, "not to share");
			}
			return;
		}
		if (r.option == 0) {
			if (sh.mode != 0) {
				return;
			}
			int best = -1, bestRoll = -1;
			byte bestChoice = PASS;
			StringBuilder rolls = new StringBuilder();
			for (int id : sh.members.values()) {
				byte wants = id == sh.hero.id ? choice : GREED;
				if (wants == PASS) {
					continue;
				}
				int roll = dice.nextInt(100) + 1;
				rolls.append(rolls.length() > 0 ? " " : "").append(id).append(wants == NEED ? " need " : " greed ")
						.append(roll);
				if (wants < bestChoice || wants == bestChoice && roll > bestRoll) {
					best = id;
					bestRoll = roll;
					bestChoice = wants;
				}
			}
			sh.items.remove((byte) key);
			r.put("rolls", rolls.toString());
			give(sh, best, item);
			r.put("winner", best);
		} else {
			if (sh.mode != 1) {
				return;
			}
			Integer to = choice < 0 ? null : sh.members.get(choice);
			if (choice >= 0 && to == null) {
				Packet p = c.reply(r, 0x1035, 1);
				p.enter("对方不在这场战斗中。");
				c.send(p, "no member at " + choice);
				return;
			}
			sh.items.remove((byte) key);
			if (to != null) {
				give(sh, to, item);
				r.put("winner", to);
				c.send(c.reply(r, 0x1035, 0), item.kind.name + " to " + to);
			} else {
				r.put("winner", "discarded");
			}
		}
		if (sh.items.isEmpty()) {
			settle(sh, "all shared");
		}
	}

	/** An item to a member: the hero's goes with the battle's end, a person's into its bag. */
	private static void give(Share sh, int id, Items.Item item) {
		if (id == sh.hero.id) {
			sh.won.add(item);
		} else if (id > 0) {
			Items.of().of(id).put(item);
		}
	}

	/** The share is over (left items are not taken by anyone): the battle ends with the hero's part. */
	private static void settle(Share sh, String why) throws IOException {
		sh.settled = true;
		sh.items.clear();
		sh.battle.shared = sh.won;
		sh.ready.put("share", why + " hero won " + Items.names(sh.won));
		RoundFamily.current.end(sh.c, sh.ready, sh.hero, sh.battle);
	}

	// ---------------------------------------------------------------- dungeons

	/** 0x5822 → 0x5823: every dungeon's entries back (option 0); 2 when the role is in a team it does not lead. */
	private static void flushDungeons(GameServer.Conn c, Request r, State s, Roles.Role role) throws IOException {
		r.name = "reset dungeons";
		int option = refusal(role);
		if (option == 0) {
			java.util.Arrays.fill(s.mine(role).used, 0);
		}
		c.send(c.reply(r, 0x5823, option), option == 0 ? "all reset" : "refused " + option);
	}

	/**
	 * 0x5824 (option: the mode wanted) → 0x5825 option 0 and the mode now set (the role's hero
	 * mode, server.Settings, which 0x0217 carries too); setting it resets the dungeons too.
	 */
	private static void changeMode(GameServer.Conn c, Request r, State s, Roles.Role role) throws IOException {
		r.name = "dungeon mode";
		r.put("mode", r.option);
		int option = refusal(role);
		if (option != 0) {
			c.send(c.reply(r, 0x5825, option), "refused " + option);
			return;
		}
		Settings settings = Settings.of(role.id);
		settings.heroMode = r.option == 1 ? (byte) 1 : (byte) 0;
		java.util.Arrays.fill(s.mine(role).used, 0);
		Packet p = c.reply(r, 0x5825, 0);
		p.enter(settings.heroMode);
		c.send(p, settings.heroMode == 0 ? "normal" : "hero");
	}

	/** Why a role may not reset or set the dungeons: 0 it may, 2 a team member who is not its captain. */
	private static int refusal(Roles.Role role) {
		if (role == null) {
			return 2;
		}
		Social.Team team = Social.of(GameServer.world()).teamOf(role.id);
		return team != null && team.captain != role.id ? 2 : 0;
	}

	/** 0x5832 → 0x5833: every dungeon, its levels and the entries left today. */
	private static void dungeonStatus(GameServer.Conn c, Request r, State s, Roles.Role role) throws IOException {
		r.name = "dungeon status";
		Packet p = c.reply(r, 0x5833, 0);
		p.enter((short) s.dungeons.size());
		StringBuilder left = new StringBuilder();
		for (int i = 0; i < s.dungeons.size(); i++) {
			Dungeon d = s.dungeons.get(i);
			int remaining = role == null ? d.entries : Math.max(0, d.entries - s.mine(role).used[i]);
			p.enter(d.name);
			p.enter(d.low);
			p.enter(d.high);
			p.enter((byte) remaining);
			left.append(left.length() > 0 ? "," : "").append(d.name).append('=').append(remaining);
		}
		c.send(p, left.toString());
	}

	/** The dungeon entries a role has left, in [dungeons] order. */
	public static int[] entriesLeft(int roleId) {
		World w = GameServer.world();
		State s = of(w);
		Roles.Role role = w.roles.get(roleId);
		int[] out = new int[s.dungeons.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = s.dungeons.get(i).entries - s.mine(role).used[i];
		}
		return out;
	}

	// ---------------------------------------------------------------- announcements

	/**
	 * Before a role enters the world (the first entry or a new map): when announcements were
	 * posted that it has not been shown, 0x0027 lists every posted one (the client opens the list
	 * when the world shows) and the new ones scroll once on the top bar and go into the chat.
	 */
	static void beforeEntry(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		State s = of(GameServer.world());
		Mine m = s.mine(role);
		long now = System.currentTimeMillis();
		List<Bulletin> posted = new ArrayList<>();
		List<Bulletin> fresh = new ArrayList<>();
		synchronized (s.bulletins) {
			for (Bulletin b : s.bulletins) {
				if (b.postedAt <= now) {
					posted.add(b);
					if (!m.listed.contains(b.id)) {
						fresh.add(b);
					}
				}
			}
		}
		if (fresh.isEmpty()) {
			return;
		}
		Packet p = c.reply(r, 0x0027, 0);
		p.enter((byte) posted.size());
		for (Bulletin b : posted) {
			p.enter(b.id);
			p.enter(b.title);
		}
		p.enter((byte) fresh.size());
		for (Bulletin b : fresh) {
			p.enter((byte) 1); // scrolls once
			p.enter("新公告：" + b.title);
			p.enter((byte) 1); // kept in the chat
			p.enter((byte) 0); // on the top bar
			p.enter(0xffff00);
			m.listed.add(b.id);
		}
		c.send(p, "bulletins=" + posted.size() + " new=" + fresh.size());
	}

	/** 0x0028 (a bulletin's id) → 0x0029: its text (option 1: no such bulletin). */
	static void bulletin(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "bulletin";
		short id = in.decodeShort();
		r.put("id", id);
		State s = of(GameServer.world());
		synchronized (s.bulletins) {
			for (Bulletin b : s.bulletins) {
				if (b.id == id && b.postedAt <= System.currentTimeMillis()) {
					Packet p = c.reply(r, 0x0029, 0);
					p.enter(b.text);
					c.send(p, b.title);
					return;
				}
			}
		}
		c.send(c.reply(r, 0x0029, 1), "no bulletin " + id);
	}

	/** Posts an announcement now (as a game master would); roles see it when they next enter the world. Returns its id. */
	public static short post(String title, String text) {
		State s = of(GameServer.world());
		synchronized (s.bulletins) {
			Bulletin b = new Bulletin();
			for (Bulletin each : s.bulletins) {
				b.id = (short) Math.max(b.id, each.id);
			}
			b.id++;
			b.title = title;
			b.text = text;
			b.postedAt = System.currentTimeMillis();
			s.bulletins.add(b);
			return b.id;
		}
	}
}
