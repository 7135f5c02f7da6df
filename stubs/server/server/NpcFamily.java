package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.Packet;

/**
 * Stand-in for the game server's NPC packets (high byte 0x05, the client's
 * net.lorrarix.NpcHandler): an NPC's hint, its shop (buy and sell), its gamble goods, the depots
 * (items and money, and their sort through ItemHandler 0x0310), stealing, the gift diary, the
 * redeem code and the exchange; the repairs (0x0508-0x0513) go to {@link SmithFamily}. Each request
 * names the NPC by its map cell; the NPC must stand there on the role's map and offer the service
 * (world.txt [npcs], its action mask). The goods
 * and rules come from world.txt [shops], [gamble], [exchange], [presents], [codes], [steal],
 * [npc tips] and [depots]; the state they change is the role's {@link Items} and the
 * {@link Services}, and what the client does not change by itself follows as pushes: bag
 * changes 0x0301 and money 0x0323 (then the quest progress an item goal shows,
 * {@link QuestFamily#bagChanged}).
 * <p>
 * Options (the texts the screens show for them): shop list 1 no NPC, 2 not a merchant; buy 3 no
 * such goods, 4 not enough money, 5 bag full; depot put result 1 no such item, 2 depot full, 3 not
 * for a depot, 4 bound (the shared depot); depot get result 1 no such item, 2 bag full, 3 not that
 * many; steal 1 nothing to steal, 2 cannot steal here, 3 bag full.
 */
final class NpcFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x00:
			salesList(c, in, r, role);
			break;
		case 0x02:
			buy(c, in, r, role);
			break;
		case 0x06:
			sell(c, in, r, role);
			break;
		case 0x08:
			SmithFamily.repairCost(c, in, r, role);
			break;
		case 0x10:
			SmithFamily.repairOne(c, in, r, role);
			break;
		case 0x12:
			SmithFamily.repairAll(c, in, r, role);
			break;
		case 0x14:
			depotList(c, in, r, role);
			break;
		case 0x16:
			depotGet(c, in, r, role);
			break;
		case 0x18:
			depotPut(c, in, r, role);
			break;
		case 0x20:
			steal(c, in, r, role);
			break;
		case 0x24:
		case 0x26:
			depotMoney(c, in, r, role);
			break;
		case 0x28:
			tip(c, in, r, role);
			break;
		case 0x30:
			gambleList(c, in, r, role);
			break;
		case 0x32:
			gambleBuy(c, in, r, role);
			break;
		case 0x34:
			presents(c, in, r, role);
			break;
		case 0x36:
			presentTip(c, in, r, role);
			break;
		case 0x38:
			presentGet(c, in, r, role);
			break;
		case 0x40:
			exchangeList(c, in, r, role);
			break;
		case 0x42:
			exchangeBuy(c, in, r, role);
			break;
		case 0x48:
			redeem(c, in, r, role);
			break;
		case 0x44: {
			// the NPC duel: the NPC answers, then fights (RoundFamily)
			r.name = "npc duel";
			byte x = in.decodeByte(), y = in.decodeByte();
			r.put("npcx", x).put("npcy", y);
			RoundFamily.current.npcDuel(c, r, x, y);
			break;
		}
		default:
			break;
		}
	}

	/** Reads the NPC's cell (two bytes) into the request. */
	static byte[] cell(Packet in, Request r) {
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("npc", x + "," + y);
		return new byte[] { x, y };
	}

	// ---------------------------------------------------------------- hint

	/** 0x0528 → 0x0529: the NPC's hint ([npc tips] npc|text; {name} the role's name). */
	private static void tip(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "npc tip";
		byte[] xy = cell(in, r);
		String[] npc = Services.npc(role, xy[0], xy[1]);
		List<String[]> tips = npc == null ? List.of() : Services.rowsOf("npc tips", npc);
		int option = Services.check(role, xy[0], xy[1], Services.TIP);
		option = option == 0 && tips.isEmpty() ? 2 : option;
		Packet p = c.reply(r, 0x0529, option);
		String text = option == 1 ? "这里没有NPC。" : option == 2 ? "我没有什么可以告诉你的。"
				: tips.get(0)[1].replace("{name}", role.name);
		p.enter(text);
		c.send(p, text);
	}

	// ---------------------------------------------------------------- shop

	/** The goods an NPC sells ([shops] npc|discount (percent)|item codes), or null. */
	private static String[] shop(Roles.Role role, byte[] xy) {
		String[] npc = Services.npc(role, xy[0], xy[1]);
		List<String[]> rows = npc == null ? List.of() : Services.rowsOf("shops", npc);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** 0x0500 → 0x0501: the discount and the goods (keys 1, 2, ... in the shop's order). */
	private static void salesList(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "shop list";
		byte[] xy = cell(in, r);
		int option = Services.check(role, xy[0], xy[1], Services.TRADE);
		String[] shop = shop(role, xy);
		option = option == 0 && shop == null ? 2 : option;
		Packet p = c.reply(r, 0x0501, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		String[] codes = shop[2].trim().split("\\s+");
		p.enter(Byte.parseByte(shop[1]));
		p.enter((byte) codes.length);
		for (int k = 0; k < codes.length; k++) {
			Items.Item i = Items.of().make(codes[k], 1, true);
			i.key = (short) (k + 1);
			Items.enterItem(p, i);
		}
		c.send(p, "discount=" + shop[1] + " goods=" + codes.length);
	}

	/** 0x0502 → 0x0503: the price (value x discount x count) leaves the bag's money, the item goes in. */
	private static void buy(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "buy";
		byte[] xy = cell(in, r);
		short key = in.decodeShort();
		byte count = in.decodeByte();
		r.put("key", key).put("count", count);
		int option = Services.check(role, xy[0], xy[1], Services.TRADE);
		String[] shop = shop(role, xy);
		option = option == 0 && shop == null ? 2 : option;
		String[] codes = shop == null ? new String[0] : shop[2].trim().split("\\s+");
		Items.Hold h = Services.hold(role);
		Items.Kind k = null;
		int price = 0;
		if (option == 0) {
			if (key < 1 || key > codes.length || count < 1) {
				option = 3;
			} else {
				k = Items.of().kind(codes[key - 1]);
				count = (k.flags & 8) == 0 ? 1 : (byte) Math.min(count, k.maxCount);
				price = k.value * Integer.parseInt(shop[1]) / 100 * count;
				option = Services.money(h, 0) < price ? 4 : 0;
			}
		}
		Items.Item told = null;
		if (option == 0) {
			told = Services.give(h, Items.of().make(k.code, count, true), count);
			option = told == null ? 5 : 0;
		}
		Packet p = c.reply(r, 0x0503, option);
		if (option != 0) {
			c.send(p, option == 4 ? "refused: price " + price + " > money " + Services.money(h, 0) : "refused");
			return;
		}
		Services.addMoney(h, 0, -price);
		r.put("price", price);
		Items.enterItem(p, told);
		c.send(p, "bought " + k.name + "*" + count + " for " + price);
		Services.sendMoney(c, r, h);
		QuestFamily.bagChanged(c, r, role);
	}

	/** 0x0506 → 0x0507: each item sold for its sell value (a third of its value, a quarter of that unidentified). */
	private static void sell(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "sell";
		byte[] xy = cell(in, r);
		short n = in.decodeShort();
		short[] keys = new short[Math.max(n, 0)];
		byte[] nums = new byte[keys.length];
		for (int j = 0; j < keys.length; j++) {
			keys[j] = in.decodeShort();
			nums[j] = in.decodeByte();
		}
		r.put("count", n).put("keys", java.util.Arrays.toString(keys)).put("nums", java.util.Arrays.toString(nums));
		int option = Services.check(role, xy[0], xy[1], Services.TRADE);
		option = option == 0 && shop(role, xy) == null ? 2 : option;
		Packet p = c.reply(r, 0x0507, option);
		if (option != 0) {
			p.enter((short) 0);
			c.send(p, "refused");
			return;
		}
		Items.Hold h = Services.hold(role);
		int earned = 0;
		StringBuilder what = new StringBuilder();
		p.enter((short) keys.length);
		for (int j = 0; j < keys.length; j++) {
			Items.Item i = h.item(keys[j]);
			int result;
			if (i == null || nums[j] < 1 || nums[j] > i.count) {
				result = 1;
			} else if ((i.kind.flags & 4) == 0) {
				result = 3;
			} else {
				int unit = i.kind.value / 3 / (i.identified ? 1 : 4);
				if (unit <= 0) {
					result = 2;
				} else {
					result = 0;
					earned += unit * nums[j];
					h.take(i, nums[j]);
					what.append(what.length() > 0 ? "," : "").append(i.kind.name).append('*').append(nums[j]);
				}
			}
			p.enter(keys[j]);
			p.enter((byte) result);
		}
		Services.addMoney(h, 0, earned);
		r.put("earned", earned);
		// the client takes the sold items off its bag by itself
		c.send(p, "sold " + what + " for " + earned);
		if (earned > 0) {
			Services.sendMoney(c, r, h);
			QuestFamily.bagChanged(c, r, role);
		}
	}

	// ---------------------------------------------------------------- depots

	/** 0x0514 → 0x0515: a depot's money, room and items. */
	private static void depotList(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "depot list";
		byte option = in.decodeByte();
		r.put("depot", option);
		byte[] xy = cell(in, r);
		Services.Depot d = Services.of().depot(role, option);
		int refused = Services.check(role, xy[0], xy[1], Services.DEPOT);
		// the depot screen reads the list whatever the option: a refusal shows an empty depot
		Packet p = c.reply(r, 0x0515, 0);
		if (refused != 0 || d == null) {
			p.enter(0);
			p.enter((short) 0);
			p.enter((short) 0);
			c.send(p, "no depot");
			return;
		}
		p.enter(d.money);
		p.enter(d.capacity);
		p.enter((short) d.items.size());
		for (Items.Item i : d.items) {
			Items.enterItem(p, i);
		}
		c.send(p, "depot " + option + " money=" + d.money + " items=" + Items.names(d.items));
	}

	/** The option of a depot request that cannot go on: 1 no NPC, 2 not a depot, 3 no guild. */
	private static int depotRefusal(Roles.Role role, byte[] xy, Services.Depot d) {
		int option = Services.check(role, xy[0], xy[1], Services.DEPOT);
		return option != 0 ? option : d == null ? 3 : 0;
	}

	/** 0x0516 → 0x0517: items out of a depot into the bag (each entry: depot key, result, the bag's item). */
	private static void depotGet(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "depot get";
		r.put("depot", r.option);
		byte[] xy = cell(in, r);
		short n = in.decodeShort();
		Services.Depot d = Services.of().depot(role, r.option);
		int option = depotRefusal(role, xy, d);
		option = option == 0 && r.option == 2 && n > 1 ? 4 : option;
		Packet p = c.reply(r, 0x0517, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		Items.Hold h = Services.hold(role);
		List<Items.Item> got = new ArrayList<>();
		p.enter(n);
		for (int j = 0; j < n; j++) {
			short key = in.decodeShort();
			byte num = in.decodeByte();
			r.put("key" + j, key).put("num" + j, num);
			Items.Item i = d.item(key);
			Items.Item told = null;
			int result = i == null ? 1 : num < 1 || num > i.count ? 3 : 0;
			if (result == 0) {
				told = Services.give(h, i, num);
				result = told == null ? 2 : 0;
			}
			p.enter(key);
			p.enter((byte) result);
			if (result == 0) {
				i.count -= num;
				if (i.count <= 0) {
					d.items.remove(i);
				}
				Items.enterItem(p, told);
				got.add(told);
				if (r.option == 2) {
					FactionFamily.depotRecord(role.id, FactionFamily.RECORD_TAKE, "【" + told.kind.name + "】x" + num);
				}
			}
		}
		c.send(p, "taken out " + Items.names(got));
		if (!got.isEmpty()) {
			QuestFamily.bagChanged(c, r, role);
		}
	}

	/** 0x0518 → 0x0519: bag items into a depot (each entry: bag key, result). */
	private static void depotPut(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "depot put";
		r.put("depot", r.option);
		byte[] xy = cell(in, r);
		short n = in.decodeShort();
		Services.Depot d = Services.of().depot(role, r.option);
		int option = depotRefusal(role, xy, d);
		Packet p = c.reply(r, 0x0519, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		Items.Hold h = Services.hold(role);
		StringBuilder what = new StringBuilder();
		p.enter(n);
		for (int j = 0; j < n; j++) {
			short key = in.decodeShort();
			byte num = in.decodeByte();
			r.put("key" + j, key).put("num" + j, num);
			Items.Item i = h.item(key);
			int result = i == null || num < 1 || num > i.count ? 1
					: (i.kind.flags & 32) == 0 ? 3
					: r.option == 1 && (i.kind.flags & 2) != 0 ? 4
					: !d.put(i, num) ? 2 : 0;
			if (result == 0) {
				h.take(i, num);
				if (r.option == 2) {
					FactionFamily.depotRecord(role.id, FactionFamily.RECORD_PUT, "【" + i.kind.name + "】x" + num);
				}
				what.append(what.length() > 0 ? "," : "").append(i.kind.name).append('*').append(num);
			}
			p.enter(key);
			p.enter((byte) result);
		}
		// the client takes the stored items off its bag by itself
		c.send(p, "stored " + what);
		if (what.length() > 0) {
			QuestFamily.bagChanged(c, r, role);
		}
	}

	/** 0x0524 → 0x0525 (take money out: the amount taken) and 0x0526 → 0x0527 (put money in: a text). */
	private static void depotMoney(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		boolean get = (r.type & 0xff) == 0x24;
		r.name = get ? "depot money out" : "depot money in";
		r.put("depot", r.option);
		byte[] xy = cell(in, r);
		int money = in.decodeInt();
		r.put("money", money);
		Services.Depot d = Services.of().depot(role, r.option);
		Items.Hold h = Services.hold(role);
		int refused = depotRefusal(role, xy, d);
		String error = refused == 1 ? "该位置没有NPC。" : refused == 2 ? "该NPC不是仓库。" : refused == 3 ? "你没有加入公会。"
				: money <= 0 ? "请输入金额。"
				: get && d.money <= 0 ? "仓库里没有钱。"
				: !get && Services.money(h, 0) < money ? "你没有这么多钱。" : null;
		Packet p = c.reply(r, get ? 0x0525 : 0x0527, error == null ? 0 : 1);
		if (error != null) {
			p.enter(error);
			c.send(p, error);
			return;
		}
		int moved = get ? Math.min(money, d.money) : money;
		d.money += get ? -moved : moved;
		if (r.option == 2) {
			FactionFamily.depotRecord(role.id, get ? FactionFamily.RECORD_TAKE : FactionFamily.RECORD_PUT,
					Services.copper(moved));
		}
		Services.addMoney(h, 0, get ? moved : -moved);
		if (get) {
			p.enter(moved);
		} else {
			p.enter("存入了" + Services.copper(moved) + "，仓库里现有" + Services.copper(d.money) + "。");
		}
		c.send(p, (get ? "out " : "in ") + moved + ", depot money=" + d.money);
		Services.sendMoney(c, r, h);
	}

	/**
	 * ItemHandler 0x0310 with option depot + 1 → 0x0311 option 2 (the depot list's layout: a
	 * depot list is any option but 0, the bag, and 1, the bag's room): the depot sorted like the
	 * bag (by kind, stacks merged).
	 */
	static void sortDepot(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		r.name = "sort depot";
		int option = r.option - 1;
		r.put("depot", option);
		Services.Depot d = Services.of().depot(role, option);
		if (d == null) {
			return;
		}
		Items.Hold sorted = new Items.Hold();
		sorted.bag.addAll(d.items);
		ItemFamily.sort(sorted);
		d.items.clear();
		d.items.addAll(sorted.bag);
		Packet p = c.reply(r, 0x0311, 2);
		p.enter(d.capacity);
		p.enter((short) d.items.size());
		for (Items.Item i : d.items) {
			Items.enterItem(p, i);
		}
		c.send(p, "depot " + option + " sorted: " + Items.names(d.items));
	}

	// ---------------------------------------------------------------- steal

	/**
	 * 0x0520 → 0x0521: what can be stolen from the NPC ([steal] npc|item code|count|quest the role
	 * must hold unfinished (0 any)|text): a quest's item only while the quest still wants it.
	 */
	private static void steal(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "steal";
		byte[] xy = cell(in, r);
		int option = Services.check(role, xy[0], xy[1], Services.STEAL);
		Items.Hold h = Services.hold(role);
		String[] loot = null;
		if (option == 0) {
			String[] npc = Services.npc(role, xy[0], xy[1]);
			for (String[] s : Services.rowsOf("steal", npc)) {
				int quest = Integer.parseInt(s[3]);
				if (quest == 0 || QuestFamily.wants(role, quest, s[1])) {
					loot = s;
					break;
				}
			}
			option = loot == null ? 1 : 0;
		}
		Items.Item told = null;
		if (option == 0) {
			told = Services.give(h, loot[1], Integer.parseInt(loot[2]));
			option = told == null ? 3 : 0;
		}
		Packet p = c.reply(r, 0x0521, option);
		if (option != 0) {
			c.send(p, "nothing stolen");
			return;
		}
		String text = loot[4].replace("{item}", told.kind.name);
		p.enter(text);
		c.send(p, text);
		Services.sendGiven(c, r, List.of(told));
		QuestFamily.bagChanged(c, r, role);
	}

	// ---------------------------------------------------------------- gamble

	/** The NPC's gamble goods ([gamble] npc|gamble id|item shown|price type (0 copper, 1 jinquan)|price|what it may be). */
	private static List<String[]> gambles(Roles.Role role, byte[] xy) {
		String[] npc = Services.npc(role, xy[0], xy[1]);
		return npc == null ? List.of() : Services.rowsOf("gamble", npc);
	}

	/** 0x0530 → 0x0531: the gamble goods, unidentified (option > 0: a text instead). */
	private static void gambleList(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "gamble list";
		byte[] xy = cell(in, r);
		int option = Services.check(role, xy[0], xy[1], Services.GAMBLE);
		List<String[]> goods = gambles(role, xy);
		option = option == 0 && goods.isEmpty() ? 2 : option;
		Packet p = c.reply(r, 0x0531, option);
		if (option != 0) {
			p.enter(option == 1 ? "该位置没有NPC。" : "我这里没有可以赌的东西。");
			c.send(p, "refused");
			return;
		}
		p.enter((short) goods.size());
		for (int k = 0; k < goods.size(); k++) {
			String[] g = goods.get(k);
			p.enter(Short.parseShort(g[1]));
			Items.Item i = Items.of().make(g[2], 1, false);
			i.key = (short) (k + 1);
			Items.enterItem(p, i);
			p.enter(Byte.parseByte(g[3]));
			p.enter(Integer.parseInt(g[4]));
		}
		c.send(p, "gamble goods=" + goods.size());
	}

	/**
	 * 0x0532 → 0x0533: pays count x price and draws, for each, one of the kinds the goods may be
	 * (the stand-in's own luck, a fixed seed); the items go to the bag.
	 */
	private static void gambleBuy(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "gamble";
		byte[] xy = cell(in, r);
		short id = in.decodeShort();
		short key = in.decodeShort();
		byte count = in.decodeByte();
		r.put("gamble", id).put("key", key).put("count", count);
		String[] g = null;
		for (String[] row : gambles(role, xy)) {
			if (Short.parseShort(row[1]) == id) {
				g = row;
			}
		}
		Items.Hold h = Services.hold(role);
		String text;
		int option = 1;
		List<Items.Item> given = new ArrayList<>();
		if (Services.check(role, xy[0], xy[1], Services.GAMBLE) != 0 || g == null || count < 1) {
			text = "没有这件物品。";
		} else {
			byte type = Byte.parseByte(g[3]);
			int price = Integer.parseInt(g[4]) * count;
			if (Services.money(h, type) < price) {
				text = "你没有这么多" + (type == 1 ? "金券" : "钱") + "。";
			} else if (h.free() < count) {
				text = "你的背包已满，请腾出足够空间。";
			} else {
				String[] may = g[5].trim().split("\\s+");
				Services.addMoney(h, type, -price);
				StringBuilder got = new StringBuilder();
				for (int j = 0; j < count; j++) {
					Items.Item i = Services.give(h, may[Services.of().luck.nextInt(may.length)], 1);
					given.add(i);
					got.append(got.length() > 0 ? "、" : "").append(i.kind.name);
				}
				option = 0;
				r.put("price", price).put("got", got.toString());
				text = "你花了" + Services.money(type, price) + "，得到了【" + got + "】。";
			}
		}
		Packet p = c.reply(r, 0x0533, option);
		p.enter(text);
		c.send(p, text);
		if (option == 0) {
			Services.sendGiven(c, r, given);
			Services.sendMoney(c, r, h);
			QuestFamily.bagChanged(c, r, role);
		}
	}

	// ---------------------------------------------------------------- gift diary and redeem code

	/** The gifts of the NPC the role may take ([presents] id|npc|name|level|item code|count|text). */
	private static List<String[]> presents(Roles.Role role, String[] npc) {
		List<String[]> out = new ArrayList<>();
		for (String[] g : GameServer.world().rows("presents")) {
			if (npc != null && g[1].equals(npc[3]) && !Services.of().giftsTaken.contains(role.id + ":" + g[0])) {
				out.add(g);
			}
		}
		return out;
	}

	private static String[] present(int id) {
		for (String[] g : GameServer.world().rows("presents")) {
			if (Integer.parseInt(g[0]) == id) {
				return g;
			}
		}
		return null;
	}

	/** 0x0534 → 0x0535: the gifts waiting (option 1: a text when there is none). */
	private static void presents(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "gift list";
		byte[] xy = cell(in, r);
		int option = Services.check(role, xy[0], xy[1], Services.PRESENT);
		List<String[]> gifts = option == 0 ? presents(role, Services.npc(role, xy[0], xy[1])) : List.of();
		option = option == 0 && gifts.isEmpty() ? 2 : option;
		Packet p = c.reply(r, 0x0535, option);
		if (option != 0) {
			p.enter(option == 1 ? "这里没有NPC。" : "你的礼品日记里已经没有可以领取的礼品了。");
			c.send(p, "no gifts");
			return;
		}
		p.enter((byte) gifts.size());
		for (String[] g : gifts) {
			p.enter(Integer.parseInt(g[0]));
			p.enter(g[2]);
		}
		c.send(p, "gifts=" + gifts.size());
	}

	/** 0x0536 → 0x0537: what a gift holds and what it needs. */
	private static void presentTip(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "gift tip";
		int id = in.decodeInt();
		r.put("gift", id);
		String[] g = present(id);
		Packet p = c.reply(r, 0x0537, g == null ? 1 : 0);
		String text = g == null ? "没有这个礼品。"
				: g[6] + "/m内含：" + Items.of().kind(g[4]).name + "×" + g[5] + "/m领取等级：" + g[3] + "级";
		p.enter(text);
		c.send(p, g == null ? "no gift" : "gift " + g[2]);
	}

	/** 0x0538 → 0x0539: takes a gift (its item goes to the bag; option 1 with a text when it cannot). */
	private static void presentGet(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "gift take";
		byte[] xy = cell(in, r);
		int id = in.decodeInt();
		r.put("gift", id);
		String[] g = present(id);
		Items.Hold h = Services.hold(role);
		String refusal = g == null || Services.check(role, xy[0], xy[1], Services.PRESENT) != 0 ? "没有这个礼品。"
				: Services.of().giftsTaken.contains(role.id + ":" + id) ? "这个礼品你已经领取过了。"
				: role.level < Integer.parseInt(g[3]) ? "你的等级不够，" + g[3] + "级才能领取。" : null;
		Items.Item told = null;
		if (refusal == null) {
			told = Services.give(h, g[4], Integer.parseInt(g[5]));
			refusal = told == null ? "你的背包已满，请腾出足够空间。" : null;
		}
		Packet p = c.reply(r, 0x0539, refusal == null ? 0 : 1);
		if (refusal != null) {
			p.enter(refusal);
			c.send(p, refusal);
			return;
		}
		Services.of().giftsTaken.add(role.id + ":" + id);
		p.enter(told.kind.name + "×" + told.count);
		p.enter(told.kind.color);
		c.send(p, "gift " + g[2] + ": " + told.kind.name + "*" + told.count);
		Services.sendGiven(c, r, List.of(told));
		QuestFamily.bagChanged(c, r, role);
	}

	/** 0x0548 → 0x0549: a redeem code ([codes] code|item code|count; letters in any case, each used once). */
	private static void redeem(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "redeem code";
		byte[] xy = cell(in, r);
		String code = in.decodeString().trim().toUpperCase(Locale.ROOT);
		r.put("code", code);
		String[] row = null;
		for (String[] k : GameServer.world().rows("codes")) {
			if (k[0].toUpperCase(Locale.ROOT).equals(code)) {
				row = k;
			}
		}
		Items.Hold h = Services.hold(role);
		String text;
		int option = 1;
		if (Services.check(role, xy[0], xy[1], Services.PRESENT) != 0) {
			text = "这里不能兑换。";
		} else if (row == null) {
			text = "兑换码无效，请检查后重新输入。";
		} else if (Services.of().codesUsed.contains(code)) {
			text = "这个兑换码已经使用过了。";
		} else {
			Items.Item told = Services.give(h, row[1], Integer.parseInt(row[2]));
			if (told == null) {
				text = "你的背包已满，请腾出足够空间。";
			} else {
				Services.of().codesUsed.add(code);
				option = 0;
				text = "兑换成功，获得【" + told.kind.name + "】×" + told.count + "。";
				Packet p = c.reply(r, 0x0549, 0);
				p.enter(text);
				c.send(p, text);
				Services.sendGiven(c, r, List.of(told));
				QuestFamily.bagChanged(c, r, role);
				return;
			}
		}
		Packet p = c.reply(r, 0x0549, option);
		p.enter(text);
		c.send(p, text);
	}

	// ---------------------------------------------------------------- exchange

	/**
	 * The exchange goods of the NPC on a list (tab x 5 + sub tab): [exchange] npc|list|item id|item
	 * code|count|level|copper|credit|arena score|consumer credit|guild credit|items taken (code*count ...).
	 */
	private static List<String[]> exchanges(Roles.Role role, byte[] xy, int list) {
		String[] npc = Services.npc(role, xy[0], xy[1]);
		List<String[]> out = new ArrayList<>();
		for (String[] e : npc == null ? List.<String[]>of() : Services.rowsOf("exchange", npc)) {
			if (Integer.parseInt(e[1]) == list) {
				out.add(e);
			}
		}
		return out;
	}

	/** 0x0540 → 0x0541: the goods of a list and what each costs (option 0 always; a list may be empty). */
	private static void exchangeList(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "exchange list";
		byte[] xy = cell(in, r);
		byte list = in.decodeByte();
		r.put("list", list);
		List<String[]> goods = Services.check(role, xy[0], xy[1], Services.EXCHANGE) == 0 ? exchanges(role, xy, list)
				: List.of();
		Packet p = c.reply(r, 0x0541, 0);
		p.enter((short) goods.size());
		for (int k = 0; k < goods.size(); k++) {
			String[] e = goods.get(k);
			Items.Item i = Items.of().make(e[3], Integer.parseInt(e[4]), true);
			i.key = (short) (k + 1);
			Items.enterItem(p, i);
			p.enter((byte) 0); // no set bonuses
			p.enter(Short.parseShort(e[2]));
			for (int f = 5; f <= 10; f++) {
				p.enter(Integer.parseInt(e[f]));
			}
			String[] need = e[11].trim().isEmpty() ? new String[0] : e[11].trim().split("\\s+");
			p.enter((byte) need.length);
			for (String cn : need) {
				String[] x = cn.split("\\*");
				Items.Kind k2 = Items.of().kind(x[0]);
				p.enter(k2.name);
				p.enter(k2.color);
				p.enter(Short.parseShort(x[1]));
			}
		}
		c.send(p, "exchange list " + list + " goods=" + goods.size());
	}

	/**
	 * 0x0542 → 0x0543 (result in the body): option 0 asks first (result 1, a question with the
	 * costs) when the role can pay, or tells why not (result 0); option 1 (the player agreed)
	 * takes the costs and gives the goods (result 0).
	 */
	private static void exchangeBuy(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = r.option == 0 ? "exchange ask" : "exchange";
		byte[] xy = cell(in, r);
		byte list = in.decodeByte();
		short id = in.decodeShort();
		byte num = in.decodeByte();
		r.put("list", list).put("id", id).put("num", num);
		String[] e = null;
		for (String[] row : exchanges(role, xy, list)) {
			if (Short.parseShort(row[2]) == id) {
				e = row;
			}
		}
		Items.Hold h = Services.hold(role);
		num = (byte) Math.max(num, 1);
		String why = null;
		StringBuilder costs = new StringBuilder();
		String[] need = new String[0];
		int[] costOf = new int[6];
		if (e == null) {
			why = "没有这件物品。";
		} else {
			need = e[11].trim().isEmpty() ? new String[0] : e[11].trim().split("\\s+");
			int[] currency = { -1, Items.JINBI, Items.CREDIT, Items.ARENA, Items.CONSUME, Items.FACTION_CREDIT };
			String[] names = { "", "金钱", "点券", "竞技场积分", "商会积分", "公会积分" };
			if (role.level < Integer.parseInt(e[5])) {
				why = "需要等级" + e[5] + "。";
			}
			for (int f = 1; f < 6 && why == null; f++) {
				costOf[f] = Integer.parseInt(e[5 + f]) * num;
				if (costOf[f] > 0) {
					costs.append(costs.length() > 0 ? "、" : "")
							.append(f == 1 ? Services.copper(costOf[f]) : costOf[f] + names[f]);
					if (h.money[currency[f]] < costOf[f]) {
						why = "你的" + names[f] + "不够。";
					}
				}
			}
			for (String cn : need) {
				String[] x = cn.split("\\*");
				int n = Integer.parseInt(x[1]) * num;
				costs.append(costs.length() > 0 ? "、" : "").append(Items.of().kind(x[0]).name).append("×").append(n);
				if (why == null && Services.count(h, x[0]) < n) {
					why = "你的" + Items.of().kind(x[0]).name + "不够。";
				}
			}
			if (why == null && h.free() <= 0) {
				why = "你的背包已满，请腾出足够空间。";
			}
		}
		Packet p = c.reply(r, 0x0543, 0);
		if (why != null) {
			p.enter((byte) 0);
			p.enter(why);
			c.send(p, why);
			return;
		}
		Items.Kind k = Items.of().kind(e[3]);
		int count = Integer.parseInt(e[4]) * num;
		if (r.option == 0) {
			String q = "兑换【" + k.name + "】×" + count + "需要" + costs + "，确定兑换吗？";
			p.enter((byte) 1);
			p.enter(q);
			c.send(p, q);
			return;
		}
		int[] currency = { -1, Items.JINBI, Items.CREDIT, Items.ARENA, Items.CONSUME, Items.FACTION_CREDIT };
		for (int f = 1; f < 6; f++) {
			h.money[currency[f]] -= costOf[f];
		}
		for (String cn : need) {
			String[] x = cn.split("\\*");
			Services.takeAll(c, r, h, x[0], Integer.parseInt(x[1]) * num);
		}
		Items.Item told = Services.give(h, e[3], count);
		String text = "兑换成功，获得【" + k.name + "】×" + count + "。";
		p.enter((byte) 0);
		p.enter(text);
		c.send(p, text);
		Services.sendGiven(c, r, List.of(told));
		Services.sendMoney(c, r, h);
		QuestFamily.bagChanged(c, r, role);
	}
}
