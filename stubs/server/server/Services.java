package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.Packet;

/**
 * Stand-in for the game server's NPC services state (the jobs of {@link NpcFamily},
 * {@link QuestFamily}, {@link ConsignFamily} and {@link KillFamily}): the depots, the consignment
 * market, the bounty board, the gifts and redeem codes taken, what was stolen, and the quests each
 * role holds. Seeded from world.txt ([depots], [consign], [bounties], [role quests] ...); one
 * instance per {@link World} ({@link #of()}, a fresh one at every stand-in start).
 * <p>
 * It also holds what the NPC jobs share: the NPC a request names (its map cell on the role's map,
 * world.txt [npcs]), putting items into a bag the way the client's bag merges them, and the pushes
 * of a loaded map: every NPC's services (0x0523, which also makes it answer the fire key), the
 * quest list (0x0701) and the NPCs' quest marks (0x0721).
 */
final class Services {

	/** The NPC menu's service bits (activity.npc.QueryMenu). */
	static final int TRADE = 0x1, DEPOT = 0x4, STEAL = 0x80, CONSIGN_JINBI = 0x100, TIP = 0x200,
			CONSIGN_JINQUAN = 0x400, KILL = 0x800, GAMBLE = 0x8000, PRESENT = 0x10000, EXCHANGE = 0x80000;

	/** A depot: its items (keyed by depot keys of its own), its money and its room. */
	static final class Depot {
		short capacity;
		int money;
		final List<Items.Item> items = new ArrayList<>();
		private short nextKey = 1;

		Items.Item item(short key) {
			for (Items.Item i : items) {
				if (i.key == key) {
					return i;
				}
			}
			return null;
		}

		/** Puts count of an item's kind in, merging into a stack with room; false when full. */
		boolean put(Items.Item from, int count) {
			Items.Item stack = stackFor(items, from.kind, from.identified, count);
			if (stack != null) {
				stack.count += count;
				return true;
			}
			if (items.size() >= capacity) {
				return false;
			}
			Items.Item i = copy(from, count);
			i.key = nextKey++;
			items.add(i);
			return true;
		}
	}

	/** A listing of the consignment market. */
	static final class Listing {
		int id;
		/** The seller: a role id, or 0 for one of the other players. */
		int seller;
		String sellerName;
		Items.Item item;
		/** 0 copper, 1 jinquan. */
		byte moneyType;
		int price;
	}

	/** A bounty of the bounty board. */
	static final class Bounty {
		int id;
		String target;
		byte targetProf;
		/** Who issued it: a role id, or 0 for one of the other players. */
		int issuer;
		String issuerName;
		byte issuerProf;
		byte moneyType;
		int money;
		/** 0 open, 1 done, 2 waiting for the issuer's word, 3 closed, 4 expired. */
		byte state;
		/** Who did it (state 1 or 2): a role id, or 0 for another player, and the name. */
		int finisher;
		String finishName;
		byte finishProf;
		String explain;
		long issuedAt;
	}

	/** A quest a role holds. */
	static final class Held {
		final int id;
		/** 0 not finished, 1 finished, 3 failed. */
		byte state;
		/** How far the goal is (kills, items found; for an item goal the bag decides). */
		short done;

		Held(int id) {
			this.id = id;
		}
	}

	private static World owner;
	private static Services current;

	private final World world;
	private final Map<Integer, Depot> ownDepots = new LinkedHashMap<>();
	private final Map<String, Depot> sharedDepots = new LinkedHashMap<>();
	final List<Listing> listings = new ArrayList<>();
	final List<Bounty> bounties = new ArrayList<>();
	/** Gifts taken: "role:gift". */
	final Set<String> giftsTaken = new HashSet<>();
	/** Redeem codes used (upper case). */
	final Set<String> codesUsed = new HashSet<>();
	/** Quests held by role, in the order taken. */
	private final Map<Integer, List<Held>> held = new LinkedHashMap<>();
	/** Quests handed in by role. */
	private final Map<Integer, Set<Integer>> done = new LinkedHashMap<>();
	int nextListing = 1;
	int nextBounty = 1;
	/** The gamble's draws (a fixed seed, so runs repeat). */
	final Random luck;

	/** The services state of the stand-in's current World. */
	static synchronized Services of() {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			current = new Services(w);
		}
		return current;
	}

	private Services(World w) {
		world = w;
		String seed = w.value("npc rules", "luck");
		luck = new Random(seed == null ? 11 : Long.parseLong(seed));
		// id|seller name|item code|count|money type|price
		for (String[] r : w.rows("consign")) {
			Listing l = new Listing();
			l.id = Integer.parseInt(r[0]);
			l.sellerName = r[1];
			l.item = Items.of().make(r[2], Integer.parseInt(r[3]), true);
			l.moneyType = Byte.parseByte(r[4]);
			l.price = Integer.parseInt(r[5]);
			listings.add(l);
			nextListing = Math.max(nextListing, l.id + 1);
		}
		// id|target|target profession|issuer (role id, 0 another player)|issuer name|issuer profession
		// |money type|money|state|finisher name|finisher profession|explain
		for (String[] r : w.rows("bounties")) {
			Bounty b = new Bounty();
			b.id = Integer.parseInt(r[0]);
			b.target = r[1];
			b.targetProf = Byte.parseByte(r[2]);
			b.issuer = Integer.parseInt(r[3]);
			b.issuerName = r[4];
			b.issuerProf = Byte.parseByte(r[5]);
			b.moneyType = Byte.parseByte(r[6]);
			b.money = Integer.parseInt(r[7]);
			b.state = Byte.parseByte(r[8]);
			b.finishName = r[9];
			b.finishProf = r[10].isEmpty() ? 0 : Byte.parseByte(r[10]);
			Roles.Role f = r[9].isEmpty() ? null : w.roles.byName(r[9]);
			b.finisher = f == null ? 0 : f.id;
			b.explain = r[11];
			b.issuedAt = System.currentTimeMillis();
			bounties.add(b);
			nextBounty = Math.max(nextBounty, b.id + 1);
		}
	}

	// ---------------------------------------------------------------- roles and NPCs

	/** The role the connection plays, or null. */
	static Roles.Role role(GameServer.Conn c) {
		return GameServer.world().roles.playedBy(c.number);
	}

	/** The [npcs] row of the NPC on that cell of the role's map, or null. */
	static String[] npc(Roles.Role role, byte x, byte y) {
		for (String[] n : GameServer.world().rows("npcs", Integer.toString(role.map))) {
			if (Byte.parseByte(n[1]) == x && Byte.parseByte(n[2]) == y) {
				return n;
			}
		}
		return null;
	}

	/** The [npcs] row of an NPC id, or null. */
	static String[] npc(int id) {
		for (String[] n : GameServer.world().rows("npcs")) {
			if (Integer.parseInt(n[3]) == id) {
				return n;
			}
		}
		return null;
	}

	static int id(String[] npc) {
		return Integer.parseInt(npc[3]);
	}

	/** The NPC's services (the action mask of its [npcs] row). */
	static int services(String[] npc) {
		return Integer.decode(npc[7]);
	}

	/**
	 * 0 when the NPC on (x, y) offers the service, 1 when no NPC stands there, 2 when it does not
	 * offer it (the options the NPC screens show "no NPC here" and "not a ..." for).
	 */
	static int check(Roles.Role role, byte x, byte y, int service) {
		String[] n = npc(role, x, y);
		return n == null ? 1 : (services(n) & service) == 0 ? 2 : 0;
	}

	/** The rows of a section whose first field is the NPC's id. */
	static List<String[]> rowsOf(String section, String[] npc) {
		return GameServer.world().rows(section, npc[3]);
	}

	static Items.Hold hold(Roles.Role role) {
		return Items.of().of(role.id);
	}

	// ---------------------------------------------------------------- bags

	/** A stack of the kind in the list with room for count more, or null. */
	static Items.Item stackFor(List<Items.Item> list, Items.Kind k, boolean identified, int count) {
		if ((k.flags & 8) == 0) {
			return null;
		}
		for (Items.Item i : list) {
			if (i.kind == k && i.identified == identified && i.count + count <= k.maxCount) {
				return i;
			}
		}
		return null;
	}

	/** A new item like from with another count (no key yet). */
	static Items.Item copy(Items.Item from, int count) {
		Items.Item i = new Items.Item(from.kind, count, from.identified);
		i.durability = from.durability;
		i.gems.addAll(from.gems);
		i.gemColors.addAll(from.gemColors);
		i.sockets = from.sockets;
		i.magic = from.magic;
		i.enhanceCode = from.enhanceCode;
		i.enhanceText = from.enhanceText;
		i.enhanceLevel = from.enhanceLevel;
		return i;
	}

	/**
	 * Puts count of an item into the bag the way the client's bag takes it (data.item.ItemsArray.put
	 * merges a stackable item into the stack with the same key): into a stack of the kind with room,
	 * or as a new item under a new key. Returns what to tell the client (the key it goes to and
	 * the count added), or null when the bag is full.
	 */
	static Items.Item give(Items.Hold h, Items.Item from, int count) {
		Items.Item stack = stackFor(h.bag, from.kind, from.identified, count);
		if (stack != null) {
			stack.count += count;
			Items.Item told = copy(from, count);
			told.key = stack.key;
			return told;
		}
		if (h.free() <= 0) {
			return null;
		}
		Items.Item i = copy(from, count);
		h.put(i);
		Items.Item told = copy(i, count);
		told.key = i.key;
		return told;
	}

	/** give() of a new item of a kind. */
	static Items.Item give(Items.Hold h, String code, int count) {
		return give(h, Items.of().make(code, count, true), count);
	}

	/** How many items of the kind the bag holds. */
	static int count(Items.Hold h, String code) {
		int n = 0;
		for (Items.Item i : h.bag) {
			if (i.kind.code.equals(code)) {
				n += i.count;
			}
		}
		return n;
	}

	/** Takes count items of the kind from the bag (0x0301 mode 1 for each stack touched). */
	static void takeAll(GameServer.Conn c, Request r, Items.Hold h, String code, int count) throws IOException {
		for (Items.Item i : new ArrayList<>(h.bag)) {
			if (count > 0 && i.kind.code.equals(code)) {
				int n = Math.min(count, i.count);
				h.take(i, n);
				count -= n;
				c.send(Items.taken(c, r, i.key, n), "bag - " + i.kind.name + "*" + n);
			}
		}
	}

	/** 0x0301 mode 0 for items given (give()'s results). */
	static void sendGiven(GameServer.Conn c, Request r, List<Items.Item> given) throws IOException {
		if (!given.isEmpty()) {
			c.send(Items.added(c, r, given), "bag + " + Items.names(given));
		}
	}

	/** 0x0323 option -1: every currency of the role. */
	static void sendMoney(GameServer.Conn c, Request r, Items.Hold h) throws IOException {
		c.send(Items.money(c, r, h), "money " + h.money[Items.JINBI] + " jinquan " + h.money[Items.JINQUAN]);
	}

	/** The money of a type: 0 copper, 1 jinquan (adapter.Money's types). */
	static int money(Items.Hold h, int type) {
		return h.money[type == 1 ? Items.JINQUAN : Items.JINBI];
	}

	static void addMoney(Items.Hold h, int type, int amount) {
		h.money[type == 1 ? Items.JINQUAN : Items.JINBI] += amount;
	}

	/** Copper as the client writes it: 1 gold = 100 silver = 10000 copper. */
	static String copper(int money) {
		StringBuilder sb = new StringBuilder();
		if (money >= 10000) {
			sb.append(money / 10000).append("金");
		}
		if (money / 100 % 100 > 0) {
			sb.append(money / 100 % 100).append("银");
		}
		if (money % 100 > 0 || sb.length() == 0) {
			sb.append(money % 100).append("铜");
		}
		return sb.toString();
	}

	static String money(int type, int amount) {
		return type == 1 ? amount + "金券" : copper(amount);
	}

	// ---------------------------------------------------------------- depots

	/**
	 * A depot of the role: option 0 its own, 1 the one shared by the account's roles, 2 its guild's
	 * (null without a guild, server.FactionFamily). Seeded from [depots] (role, account or "guild
	 * ID"|capacity|money|item codes*count ...).
	 */
	Depot depot(Roles.Role role, int option) {
		if (option == 0) {
			return ownDepots.computeIfAbsent(role.id, k -> seedDepot(Integer.toString(role.id)));
		}
		if (option == 1) {
			return sharedDepots.computeIfAbsent(role.account, k -> seedDepot(role.account));
		}
		FactionFamily.Guild g = option == 2 ? FactionFamily.of(world).of(role.id) : null;
		if (g == null) {
			return null;
		}
		return sharedDepots.computeIfAbsent("guild " + g.id, k -> seedDepot("guild " + g.id));
	}

	private Depot seedDepot(String owner) {
		Depot d = new Depot();
		List<String[]> rows = world.rows("depots", owner);
		String[] r = rows.isEmpty() ? new String[] { owner, "24", "0", "" } : rows.get(0);
		d.capacity = Short.parseShort(r[1]);
		d.money = Integer.parseInt(r[2]);
		for (String code : r[3].trim().split("\\s+")) {
			if (!code.isEmpty()) {
				String[] cn = code.split("\\*");
				int n = cn.length > 1 ? Integer.parseInt(cn[1]) : 1;
				Items.Item i = Items.of().make(cn[0], n, true);
				d.put(i, n);
			}
		}
		return d;
	}

	// ---------------------------------------------------------------- quests

	/** The quests the role holds, seeded from [role quests] (role|quest|state|done). */
	List<Held> quests(Roles.Role role) {
		return held.computeIfAbsent(role.id, k -> {
			List<Held> l = new ArrayList<>();
			for (String[] r : world.rows("role quests", Integer.toString(role.id))) {
				Held q = new Held(Integer.parseInt(r[1]));
				q.state = Byte.parseByte(r[2]);
				q.done = Short.parseShort(r[3]);
				l.add(q);
			}
			return l;
		});
	}

	Held quest(Roles.Role role, int id) {
		for (Held q : quests(role)) {
			if (q.id == id) {
				return q;
			}
		}
		return null;
	}

	/** Quests the role handed in. */
	Set<Integer> handedIn(Roles.Role role) {
		return done.computeIfAbsent(role.id, k -> new HashSet<>());
	}

	// ---------------------------------------------------------------- a loaded map

	/**
	 * 0x5826 (the map is loaded): the services of every NPC on the map (0x0523: cell, answers the
	 * fire key, action mask; NpcHandler case 0x23), then the quest list (0x0701) and the NPCs'
	 * quest marks (0x0721).
	 */
	static void mapLoaded(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		if (role == null || r.option != 0) {
			return;
		}
		List<String[]> npcs = GameServer.world().rows("npcs", Integer.toString(role.map));
		Packet p = c.reply(r, 0x0523, 0);
		p.enter((byte) npcs.size());
		for (String[] n : npcs) {
			p.enter(Byte.parseByte(n[1]));
			p.enter(Byte.parseByte(n[2]));
			p.enter((byte) 1);
			p.enter(services(n));
		}
		c.send(p, "npc services=" + npcs.size());
		QuestFamily.sendList(c, r, role);
		QuestFamily.sendMarks(c, r, role);
	}
}
