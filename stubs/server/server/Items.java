package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's item state: every role's bag, worn equipment, charms and money,
 * seeded from world.txt [items] (the kinds of item), [role items] and [role money]; one instance
 * per {@link World} ({@link #of()}, a fresh one at every stand-in start). It writes the item
 * records the client reads: S-ItemValue (data.item.ItemBase.read), S-EquipItems
 * (data.item.EquipItems.read) and S-ItemPicValue (data.item.ItemPicValue.read).
 * <p>
 * Bag keys are handed out from a counter per role and never reused, so a key the client still
 * holds never names another item. Worn items are keyed by their body location, as the client's
 * EquipItems keys them.
 */
final class Items {

	/** The 7 currencies in the order of 0x0323 option -1 (ItemHandler case 35). */
	static final int JINBI = 0, JINQUAN = 1, YUANBAO = 2, ARENA = 3, CREDIT = 4, FACTION_CREDIT = 5, CONSUME = 6;

	/** Body locations (EquipItems): 1 both hands, 2 right hand, 3 left hand (shield), 4 body ... 13 charm. */
	static final int SLOTS = 14;

	/** The [items] row of a kind of item. */
	static final class Kind {
		String code;
		String name;
		int ptype;
		int stype;
		/** 0 not usable, 1 the client applies it (potions), 2 the server applies it. */
		byte use;
		int flags;
		byte maxCount;
		int level;
		byte color;
		int value;
		String icon;
		/** Where it is worn (0 = not equipment; 9 and 10 are both ring fingers). */
		byte bodyLoc;
		/** Sockets (attach property 2051 {max, 0, used}); 0 = none. */
		int sockets;
		int strReq;
		int dexReq;
		int durability;
		/** Weapon: damage from and to; armour: defence and block rate. */
		int low;
		int high;
		/** What using it does: heal:N, exp:N, box:MONEY:CODE*N ..., identify, quest:ID, break:CODE*N ... */
		String effect;
		String desc;
		/** Its S-ItemPicValue picture when worn: image/animation ("" = none). */
		String look;
		/** Charm-bag space it takes (non-equipment items). */
		byte space;

		boolean equipment() {
			return ptype == 100 || ptype >= 200 && ptype < 300;
		}

		/** The value after "name:" in the effect, or null. */
		String effect(String name) {
			for (String e : effect.split(";")) {
				if (e.startsWith(name + ":")) {
					return e.substring(name.length() + 1);
				}
				if (e.equals(name)) {
					return "";
				}
			}
			return null;
		}
	}

	/** One item a role holds. */
	static final class Item {
		short key;
		final Kind kind;
		byte count;
		boolean identified;
		/** Gems set into its sockets: names and colours. */
		final List<String> gems = new ArrayList<>();
		final List<Byte> gemColors = new ArrayList<>();
		int durability;
		/** Its sockets (a smith punches more); the kind's at first. */
		int sockets;
		/** The magic attached to it by a smith (its text), or null. */
		String magic;
		/** Its enhancement by a smith: the kind's code, text and level (0 = none). */
		String enhanceCode, enhanceText;
		int enhanceLevel;

		Item(Kind kind, int count, boolean identified) {
			this.kind = kind;
			this.count = (byte) count;
			this.identified = identified;
			this.durability = kind.durability;
			this.sockets = kind.sockets;
		}
	}

	/** What one role holds. */
	static final class Hold {
		short capacity;
		final List<Item> bag = new ArrayList<>();
		final Item[] worn = new Item[SLOTS];
		short charmCapacity;
		final List<Item> charms = new ArrayList<>();
		final int[] money = new int[7];
		private short nextKey = 1;

		short newKey() {
			return nextKey++;
		}

		Item item(short key) {
			for (Item i : bag) {
				if (i.key == key) {
					return i;
				}
			}
			return null;
		}

		Item charm(short key) {
			for (Item i : charms) {
				if (i.key == key) {
					return i;
				}
			}
			return null;
		}

		/** The first bag item with that code, or null. */
		Item byCode(String code) {
			for (Item i : bag) {
				if (i.kind.code.equals(code)) {
					return i;
				}
			}
			return null;
		}

		int free() {
			return capacity - bag.size();
		}

		int charmSpace() {
			int s = 0;
			for (Item i : charms) {
				s += i.kind.space;
			}
			return s;
		}

		/** Takes count from a bag item; the item goes when none is left. */
		void take(Item i, int count) {
			i.count -= count;
			if (i.count <= 0) {
				bag.remove(i);
			}
		}

		/** Puts an item into the bag under a new key. */
		Item put(Item i) {
			i.key = newKey();
			bag.add(i);
			return i;
		}
	}

	private static World owner;
	private static Items current;

	final Map<String, Kind> kinds = new LinkedHashMap<>();
	private final Map<Integer, Hold> holds = new LinkedHashMap<>();
	private final World world;

	/** The item state of the stand-in's current World. */
	static synchronized Items of() {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			current = new Items(w);
		}
		return current;
	}

	private Items(World w) {
		world = w;
		for (String[] r : w.rows("items")) {
			Kind k = new Kind();
			k.code = r[0];
			k.name = r[1];
			k.ptype = Integer.parseInt(r[2]);
			k.stype = Integer.parseInt(r[3]);
			k.use = Byte.parseByte(r[4]);
			k.flags = Integer.parseInt(r[5]);
			k.maxCount = Byte.parseByte(r[6]);
			k.level = Integer.parseInt(r[7]);
			k.color = Byte.parseByte(r[8]);
			k.value = Integer.parseInt(r[9]);
			k.icon = r[10];
			k.bodyLoc = Byte.parseByte(r[11]);
			k.sockets = Integer.parseInt(r[12]);
			k.strReq = Integer.parseInt(r[13]);
			k.dexReq = Integer.parseInt(r[14]);
			k.durability = Integer.parseInt(r[15]);
			k.low = Integer.parseInt(r[16]);
			k.high = Integer.parseInt(r[17]);
			k.space = Byte.parseByte(r[18]);
			k.look = r[19];
			k.effect = r[20];
			k.desc = r[21];
			kinds.put(k.code, k);
		}
	}

	Kind kind(String code) {
		Kind k = kinds.get(code);
		if (k == null) {
			throw new IllegalArgumentException("no item kind " + code);
		}
		return k;
	}

	/** A new item of a kind (not yet in any bag). */
	Item make(String code, int count, boolean identified) {
		return new Item(kind(code), count, identified);
	}

	/** What the role holds, seeded from [role items] and [role money] on first use. */
	synchronized Hold of(int roleId) {
		Hold h = holds.get(roleId);
		if (h == null) {
			h = new Hold();
			String bag = world.value("game", "bag");
			h.capacity = Short.parseShort(bag == null ? "30" : bag);
			String charms = world.value("game", "charms");
			h.charmCapacity = Short.parseShort(charms == null ? "3" : charms);
			// role|where (bag, worn at a body location, charm)|code|count|identified (1/0)|gems (name:colour ...)
			for (String[] r : world.rows("role items", Integer.toString(roleId))) {
				Item i = make(r[2], Integer.parseInt(r[3]), r[4].equals("1"));
				if (r.length > 5 && !r[5].isBlank()) {
					for (String g : r[5].trim().split("\\s+")) {
						String[] nc = g.split(":");
						i.gems.add(nc[0]);
						i.gemColors.add(Byte.parseByte(nc[1]));
					}
				}
				if (r.length > 6 && !r[6].isBlank()) {
					i.durability = Integer.parseInt(r[6]);
				}
				if (r[1].equals("bag")) {
					h.put(i);
				} else if (r[1].equals("charm")) {
					i.key = h.newKey();
					h.charms.add(i);
				} else {
					byte loc = Byte.parseByte(r[1]);
					i.key = loc;
					h.worn[loc] = i;
				}
			}
			List<String[]> money = world.rows("role money", Integer.toString(roleId));
			if (!money.isEmpty()) {
				for (int j = 0; j < 7; j++) {
					h.money[j] = Integer.parseInt(money.get(0)[j + 1]);
				}
			}
			holds.put(roleId, h);
		}
		return h;
	}

	// ---------------------------------------------------------------- records the client reads

	/** S-ItemValue (ItemBase.read): the common part, then the identified part. */
	static void enterItem(Packet p, Item i) {
		Kind k = i.kind;
		p.enter(i.key);
		p.enter(k.name);
		p.enter(""); // extra name
		p.enter(k.code);
		p.enter(k.value);
		p.enter(k.flags);
		p.enter(i.count);
		p.enter(k.maxCount);
		p.enter(k.use);
		p.enter(k.level); // quality level
		p.enter(k.level); // level required
		p.enter(k.color);
		p.enter(k.ptype);
		p.enter(k.stype);
		p.enter(k.icon);
		p.enter((byte) 0);
		p.enter(""); // suit name
		p.enter((byte) (i.identified ? 1 : 0));
		if (!i.identified) {
			return;
		}
		// S-AttachProp: the sockets (2051 {max, 0, used}) and what using it heals (2052 {ms, amount})
		String heal = k.effect("heal");
		int props = (i.sockets > 0 ? 1 : 0) + (heal != null ? 1 : 0);
		p.enter((byte) props);
		if (i.sockets > 0) {
			p.enter((short) 2051);
			p.enter((byte) 3);
			p.enter(i.sockets);
			p.enter(0);
			p.enter(i.gems.size());
		}
		if (heal != null) {
			p.enter((short) 2052);
			p.enter((byte) 2);
			p.enter(0);
			p.enter(Integer.parseInt(heal));
		}
		p.enter((byte) (i.magic != null ? 1 : 0)); // magic attached
		if (i.magic != null) {
			p.enter(i.magic);
		}
		p.enter((byte) (i.enhanceLevel > 0 ? 1 : 0)); // enhanced (S-EnhanceProp)
		if (i.enhanceLevel > 0) {
			p.enter(i.enhanceText);
			p.enter(i.enhanceLevel);
			p.enter(i.enhanceCode);
		}
		p.enter(k.bodyLoc);
		if (k.equipment()) {
			p.enter((byte) i.gems.size());
			for (int g = 0; g < i.gems.size(); g++) {
				p.enter(i.gems.get(g));
				p.enter(i.gemColors.get(g));
			}
			p.enter(k.strReq);
			p.enter(k.dexReq);
			p.enter((byte) 0); // profession required
			p.enter(i.durability);
			p.enter(k.durability);
			if (k.ptype == 100) {
				p.enter(k.low);
				p.enter(k.high);
				p.enter((short) 10); // speed
				p.enter((byte) 1); // range
				p.enter((byte) (k.bodyLoc == 1 ? 1 : 0)); // two-handed
			} else {
				p.enter(k.low); // defence
				p.enter((byte) k.high); // block rate
			}
		} else {
			p.enter(k.desc);
			p.enter(k.space);
			if (k.ptype == 1000) {
				p.enter("");
				String quest = k.effect("quest");
				p.enter((byte) (quest != null ? 1 : 0)); // offers a quest (the bag's "quest" row)
			}
		}
	}

	/** S-EquipItems: every worn item, then colour, grade and no suits. */
	static void enterWorn(Packet p, Hold h) {
		int n = 0;
		for (Item i : h.worn) {
			n += i != null ? 1 : 0;
		}
		p.enter((byte) n);
		for (int loc = 0; loc < SLOTS; loc++) {
			Item i = h.worn[loc];
			if (i != null) {
				p.enter((byte) loc);
				p.enter((byte) 1); // available
				p.enter((byte) 1); // has an item
				enterItem(p, i);
			}
		}
		p.enter((byte) 0); // colour
		p.enter((short) 0); // grade
		p.enter((byte) 0); // suits
	}

	/**
	 * S-ItemPicValue: the hand state (0 one hand, 1 both hands, 3 a bow), then the 8 pictures
	 * the hero draws (HeroAnimi positions 1-8: body, gloves, boots, belt, shield, quiver, weapon
	 * effect, weapon) from the looks of the worn items.
	 */
	static void enterLook(Packet p, Hold h) {
		Item both = h.worn[1];
		p.enter((byte) (both == null ? 0 : both.kind.stype == 170 ? 3 : 1));
		int[] slotOf = { 4, 7, 8, 6, 3, -1, -1, 2 };
		for (int s = 0; s < 8; s++) {
			Item i = slotOf[s] < 0 ? null : h.worn[slotOf[s]];
			if (s == 7 && i == null) {
				i = both;
			}
			if (i == null || i.kind.look.isEmpty()) {
				p.enter((byte) 0);
			} else {
				String[] look = i.kind.look.split("/");
				p.enter((byte) 1);
				p.enter(look[0]);
				p.enter(look[1]);
			}
		}
	}

	/** 0x0311 option 0: capacity and the whole bag. */
	static Packet bag(GameServer.Conn c, Request r, Hold h) {
		Packet p = c.reply(r, 0x0311, 0);
		p.enter(h.capacity);
		p.enter((short) h.bag.size());
		for (Item i : h.bag) {
			enterItem(p, i);
		}
		return p;
	}

	/** 0x0313: the worn equipment, replacing what the client shows. */
	static Packet worn(GameServer.Conn c, Request r, Hold h) {
		Packet p = c.reply(r, 0x0313, 0);
		p.enter((byte) 1);
		enterWorn(p, h);
		return p;
	}

	/** 0x0325: the hero's look. */
	static Packet look(GameServer.Conn c, Request r, Hold h) {
		Packet p = c.reply(r, 0x0325, 0);
		enterLook(p, h);
		return p;
	}

	/** 0x0317: the charm bag. */
	static Packet charms(GameServer.Conn c, Request r, Hold h) {
		Packet p = c.reply(r, 0x0317, 0);
		p.enter(h.charmCapacity);
		p.enter((byte) h.charms.size());
		for (Item i : h.charms) {
			enterItem(p, i);
		}
		return p;
	}

	/** 0x0323 option -1: all seven currencies. */
	static Packet money(GameServer.Conn c, Request r, Hold h) {
		Packet p = c.reply(r, 0x0323, -1);
		for (int m : h.money) {
			p.enter(m);
		}
		return p;
	}

	/** 0x0301 mode 0: items put into the bag. */
	static Packet added(GameServer.Conn c, Request r, List<Item> items) {
		Packet p = c.reply(r, 0x0301, 0);
		p.enter((byte) 0);
		p.enter((byte) items.size());
		for (Item i : items) {
			enterItem(p, i);
		}
		return p;
	}

	/** 0x0301 mode 1: count taken from the bag item with that key. */
	static Packet taken(GameServer.Conn c, Request r, short key, int count) {
		Packet p = c.reply(r, 0x0301, 0);
		p.enter((byte) 1);
		p.enter((byte) 1);
		p.enter(key);
		p.enter((byte) count);
		return p;
	}

	/** 0x0301 mode 2: a bag item changed. */
	static Packet changed(GameServer.Conn c, Request r, Item i) {
		Packet p = c.reply(r, 0x0301, 0);
		p.enter((byte) 2);
		p.enter((byte) 1);
		enterItem(p, i);
		return p;
	}

	/** Names for log lines: "name*count" of each item. */
	static String names(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item i : items) {
			sb.append(sb.length() > 0 ? "," : "").append(i.kind.name).append('*').append(i.count);
		}
		return sb.toString();
	}
}
