package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.Packet;

/**
 * Stand-in for the game server's smith (high byte 0x14, the client's net.lorrarix.SmithHandler; the
 * screens activity.smith.Punch, Remoulding and SmithSelectItem behind the NPC menu's repair and
 * smith rows), and the repairs of NpcHandler 0x0508-0x0513 ({@link NpcFamily} hands them here;
 * activity.smith.Repair). Every job changes the role's {@link Items}: durability, sockets, the
 * runes set into them, attached magic, enhancement, the materials used up and the money paid;
 * what the client does not change by itself follows as pushes (bag 0x0301, money 0x0323).
 * <p>
 * The rules come from world.txt: [repair] (fee, price per durability point), [punch] (most
 * sockets, price factors by colour, as activity.smith.Punch shows them), [compose menu] and
 * [recipes], [drawings] (inject and attach magic), [enhance], [assistants] (materials that add to
 * the success rate) and [smith rules] (the seed of the success draws). A book (S-BOOK) lists a
 * job's materials with the key of the bag stack that supplies them, or key -1 when the bag has too
 * few; the client then refuses by itself. The server checks again and refuses what is missing.
 * <p>
 * Options: repair cost 1 no NPC, 2 not a smith; repair one 4 no need, 5 not enough money, 6
 * cannot be repaired; repair all 3 nothing to repair, 4 not enough money. Punch 1 no NPC, 2 not a
 * smith, 3 no such item, 4 cannot be punched, 5 the most sockets, 6 not enough money. Inject,
 * compose, attach magic: 0 done, 1 failed (the draw; the materials are used up), 2 refused
 * (materials, item or drawing missing), 3 no NPC or not a smith. Enhance: 0 done, 1 failed, 3
 * refused.
 */
final class SmithFamily implements GameServer.Family {

	/** The NPC menu's repair and smith bits (activity.npc.QueryMenu). */
	static final int REPAIR = 0x2, SMITH = 0x1000;

	private static World owner;
	private static Random luck;

	/** The success draws of the stand-in's current World ([smith rules] luck: the same draws every run). */
	private static synchronized boolean draw(int rate) {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			String seed = w.value("smith rules", "luck");
			luck = new Random(seed == null ? 15 : Long.parseLong(seed));
		}
		return luck.nextInt(10000) < rate;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		Items.Hold h = Services.hold(role);
		switch (r.type & 0xff) {
		case 0x04: // the bag's dismantle, inlay and remove gems (activity.user.UserBag)
		case 0x06:
		case 0x36:
			CharacterJobs.smith(c, in, r);
			break;
		case 0x00:
			punch(c, in, r, role, h);
			break;
		case 0x02:
			inject(c, in, r, role, h);
			break;
		case 0x08: {
			r.name = "compose menu";
			byte[] xy = NpcFamily.cell(in, r);
			List<String[]> rows = Services.check(role, xy[0], xy[1], SMITH) == 0 ? GameServer.world().rows("compose menu")
					: List.of();
			Packet p = c.reply(r, 0x1409, 0);
			p.enter((byte) rows.size());
			for (String[] m : rows) {
				p.enter(Byte.parseByte(m[0]));
				p.enter(m[1]);
			}
			c.send(p, "menus=" + rows.size());
			break;
		}
		case 0x10: {
			r.name = "compose items";
			byte menu = in.decodeByte();
			r.put("menu", menu);
			List<String[]> rows = GameServer.world().rows("recipes", Byte.toString(menu));
			Packet p = c.reply(r, 0x1411, 0);
			p.enter((short) rows.size());
			for (String[] x : rows) {
				p.enter(x[1]);
				p.enter(Items.of().kind(x[1]).name);
			}
			c.send(p, "items=" + rows.size());
			break;
		}
		case 0x12: {
			r.name = "compose book";
			byte menu = in.decodeByte();
			String code = in.decodeString();
			r.put("menu", menu).put("code", code);
			String[] x = recipe(menu, code);
			sendBook(c, r, 0x1413, h, x == null ? null : x[2], x == null ? 0 : Integer.parseInt(x[3]), "没有这种配方。");
			break;
		}
		case 0x14: {
			r.name = "check item";
			String code = in.decodeString();
			r.put("code", code);
			Items.Kind k = Items.of().kinds.get(code);
			Packet p = c.reply(r, 0x1415, 0);
			p.enter((byte) (k != null ? 1 : 0));
			if (k != null) {
				Items.Item i = Items.of().make(code, 1, true);
				i.key = 0;
				Items.enterItem(p, i);
			}
			c.send(p, k == null ? "unknown " + code : k.name);
			break;
		}
		case 0x16: {
			r.name = "compose assistants";
			byte menu = in.decodeByte();
			String code = in.decodeString();
			r.put("menu", menu).put("code", code);
			String[] x = recipe(menu, code);
			sendAssistants(c, r, 0x1417, h, in, x == null ? -1 : Integer.parseInt(x[3]));
			break;
		}
		case 0x18:
			compose(c, in, r, role, h);
			break;
		case 0x20: {
			r.name = "magic book";
			short key = in.decodeShort();
			r.put("drawing", key);
			String[] d = drawing(h, key, "magic");
			sendBook(c, r, 0x1421, h, d == null ? null : d[2], d == null ? 0 : Integer.parseInt(d[3]), "这不是附魔图纸。");
			break;
		}
		case 0x22: {
			r.name = "magic assistants";
			short key = in.decodeShort();
			r.put("drawing", key);
			String[] d = drawing(h, key, "magic");
			sendAssistants(c, r, 0x1423, h, in, d == null ? -1 : Integer.parseInt(d[3]));
			break;
		}
		case 0x24:
			attachMagic(c, in, r, role, h);
			break;
		case 0x26: {
			r.name = "enhance menu";
			byte[] xy = NpcFamily.cell(in, r);
			short key = in.decodeShort();
			r.put("item", key);
			Items.Item i = h.item(key);
			List<String[]> kinds = i == null || Services.check(role, xy[0], xy[1], SMITH) != 0 ? List.of() : enhanceKinds(i);
			Packet p = c.reply(r, 0x1427, i == null ? 1 : 0);
			if (i != null) {
				p.enter((byte) kinds.size());
				for (String[] e : kinds) {
					p.enter(e[0]);
					p.enter(e[1]);
				}
			}
			c.send(p, "kinds=" + kinds.size());
			break;
		}
		case 0x28: {
			r.name = "enhance detail";
			short key = in.decodeShort();
			String code = in.decodeString();
			r.put("item", key).put("code", code);
			Items.Item i = h.item(key);
			String[] e = GameServer.world().rows("enhance", code).isEmpty() ? null : GameServer.world().rows("enhance", code).get(0);
			String text = e == null ? "没有这种强化。"
					: "【" + e[1] + "】每一级" + e[6].replace("{n}", "5") + "。/m当前等级：" + (i == null ? 0 : level(i, code))
							+ "/m下一级需要：" + Items.of().kind(e[3]).name + "*" + (i == null ? 1 : level(i, code) + 1);
			Packet p = c.reply(r, 0x1429, 0);
			p.enter(text);
			c.send(p, text);
			break;
		}
		case 0x30: {
			r.name = "enhance book";
			short key = in.decodeShort();
			String code = in.decodeString();
			r.put("item", key).put("code", code);
			sendEnhanceBook(c, r, h, h.item(key), code);
			break;
		}
		case 0x32: {
			r.name = "enhance assistants";
			short key = in.decodeShort();
			String code = in.decodeString();
			r.put("item", key).put("code", code);
			Items.Item i = h.item(key);
			String[] e = enhance(i, code);
			sendAssistants(c, r, 0x1433, h, in, e == null ? -1 : enhanceRate(e, level(i, code)));
			break;
		}
		case 0x34:
			enhance(c, in, r, role, h);
			break;
		case 0x38:
			injectBook(c, in, r, h);
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------- repair (NpcHandler 0x0508-0x0513)

	/** What repairing an item costs: the durability lost, times [repair] point per 100 copper of its value. */
	static int repairPrice(Items.Item i) {
		int point = GameServer.world().intValue("repair", "point");
		return (i.kind.durability - i.durability) * Math.max(1, i.kind.value / 100) * point;
	}

	static boolean worn(Items.Item i) {
		return i.kind.equipment() && i.kind.durability > 0 && i.durability < i.kind.durability;
	}

	/** The bag's worn-down items (keys), in bag order. */
	private static List<Items.Item> wornInBag(Items.Hold h) {
		List<Items.Item> l = new ArrayList<>();
		for (Items.Item i : h.bag) {
			if (worn(i)) {
				l.add(i);
			}
		}
		return l;
	}

	/** The body locations of the worn-down equipment. */
	private static List<Integer> wornOnBody(Items.Hold h) {
		List<Integer> l = new ArrayList<>();
		for (int loc = 0; loc < Items.SLOTS; loc++) {
			if (h.worn[loc] != null && worn(h.worn[loc])) {
				l.add(loc);
			}
		}
		return l;
	}

	/**
	 * 0x0508 → 0x0509 (option: 0 everything, 1 the bag, 2 what the role wears): the smith's fee
	 * and each worn-down item's key (a body location for what is worn) and price; no fee when
	 * nothing needs repairing.
	 */
	static void repairCost(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "repair cost";
		byte[] xy = NpcFamily.cell(in, r);
		int option = Services.check(role, xy[0], xy[1], REPAIR);
		Packet p = c.reply(r, 0x0509, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		Items.Hold h = Services.hold(role);
		List<short[]> priced = new ArrayList<>();
		if (r.option != 2) {
			for (Items.Item i : wornInBag(h)) {
				priced.add(new short[] { i.key });
			}
		}
		List<Integer> locs = r.option != 1 ? wornOnBody(h) : List.of();
		int base = priced.isEmpty() && locs.isEmpty() ? 0 : GameServer.world().intValue("repair", "base");
		p.enter(base);
		p.enter((short) (priced.size() + locs.size()));
		int total = base;
		for (short[] k : priced) {
			int price = repairPrice(h.item(k[0]));
			p.enter(k[0]);
			p.enter(price);
			total += price;
		}
		for (int loc : locs) {
			int price = repairPrice(h.worn[loc]);
			p.enter((short) loc);
			p.enter(price);
			total += price;
		}
		c.send(p, "items=" + (priced.size() + locs.size()) + " total=" + total);
	}

	/** 0x0510 → 0x0511 (option 1 a bag key, 2 a body location): one item repaired for its price. */
	static void repairOne(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "repair item";
		byte[] xy = NpcFamily.cell(in, r);
		short key = in.decodeShort();
		r.put("key", key);
		Items.Hold h = Services.hold(role);
		Items.Item i = r.option == 2 ? (key >= 0 && key < Items.SLOTS ? h.worn[key] : null) : h.item(key);
		int option = Services.check(role, xy[0], xy[1], REPAIR) != 0 || i == null || !i.kind.equipment() ? 6
				: !worn(i) ? 4 : h.money[Items.JINBI] < repairPrice(i) ? 5 : 0;
		Packet p = c.reply(r, 0x0511, option);
		if (option == 0) {
			int price = repairPrice(i);
			h.money[Items.JINBI] -= price;
			i.durability = i.kind.durability;
			r.put("price", price);
			Services.sendMoney(c, r, h);
			p.enter((byte) (r.option == 2 ? 2 : 1));
			p.enter(key);
			c.send(p, "repaired " + i.kind.name + " for " + price);
		} else {
			c.send(p, "refused");
		}
	}

	/** 0x0512 → 0x0513: everything worn down repaired for the fee and the prices. */
	static void repairAll(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "repair all";
		byte[] xy = NpcFamily.cell(in, r);
		Items.Hold h = Services.hold(role);
		List<Items.Item> bag = wornInBag(h);
		List<Integer> locs = wornOnBody(h);
		int total = bag.isEmpty() && locs.isEmpty() ? 0 : GameServer.world().intValue("repair", "base");
		for (Items.Item i : bag) {
			total += repairPrice(i);
		}
		for (int loc : locs) {
			total += repairPrice(h.worn[loc]);
		}
		int option = Services.check(role, xy[0], xy[1], REPAIR) != 0 || total == 0 ? 3 : h.money[Items.JINBI] < total ? 4 : 0;
		Packet p = c.reply(r, 0x0513, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		h.money[Items.JINBI] -= total;
		r.put("price", total);
		Services.sendMoney(c, r, h);
		p.enter((short) bag.size());
		for (Items.Item i : bag) {
			i.durability = i.kind.durability;
			p.enter(i.key);
		}
		p.enter((byte) locs.size());
		for (int loc : locs) {
			h.worn[loc].durability = h.worn[loc].kind.durability;
			p.enter((byte) loc);
		}
		c.send(p, "repaired " + (bag.size() + locs.size()) + " items for " + total);
	}

	// ---------------------------------------------------------------- punch

	/** 0x1400 → 0x1401: one more socket in a bag item, for its value times the factor of its colour. */
	private static void punch(GameServer.Conn c, Packet in, Request r, Roles.Role role, Items.Hold h) throws IOException {
		r.name = "punch";
		byte[] xy = NpcFamily.cell(in, r);
		short key = in.decodeShort();
		r.put("item", key);
		Items.Item i = h.item(key);
		World w = GameServer.world();
		String[] factors = w.value("punch", "factors").trim().split("\\s+");
		int price = i == null || i.kind.color >= factors.length ? 0 : i.kind.value * Integer.parseInt(factors[i.kind.color]);
		int option = Services.check(role, xy[0], xy[1], REPAIR);
		if (option == 0) {
			option = i == null ? 3 : !i.identified || !i.kind.equipment() ? 4 : i.sockets >= w.intValue("punch", "max") ? 5
					: h.money[Items.JINBI] < price ? 6 : 0;
		}
		String[] texts = { "", "这里没有NPC。", "这个NPC不会打孔。", "没有这件物品。", "这件物品不能打孔。", "这件物品的孔已经打满了。", "你的钱不够打孔。" };
		Packet p = c.reply(r, 0x1401, option);
		if (option != 0) {
			p.enter(texts[option]);
			c.send(p, texts[option]);
			return;
		}
		i.sockets++;
		h.money[Items.JINBI] -= price;
		r.put("price", price);
		Services.sendMoney(c, r, h);
		String text = "打孔成功，" + i.kind.name + "现在有" + i.sockets + "个孔。花费" + Services.copper(price) + "。";
		p.enter(text);
		Items.enterItem(p, i);
		c.send(p, text);
	}

	// ---------------------------------------------------------------- books and assistants

	/** The [recipes] row of a product of a compose menu, or null. */
	private static String[] recipe(byte menu, String code) {
		for (String[] x : GameServer.world().rows("recipes", Byte.toString(menu))) {
			if (x[1].equals(code)) {
				return x;
			}
		}
		return null;
	}

	/** The [drawings] row of the bag item with that key, when it is a drawing of that kind, or null. */
	private static String[] drawing(Items.Hold h, short key, String kind) {
		Items.Item i = h.item(key);
		if (i == null) {
			return null;
		}
		List<String[]> rows = GameServer.world().rows("drawings", i.kind.code);
		return rows.isEmpty() || !rows.get(0)[1].equals(kind) ? null : rows.get(0);
	}

	/** code*count ... as pairs. */
	private static List<String[]> materials(String list) {
		List<String[]> l = new ArrayList<>();
		for (String m : list.trim().split("\\s+")) {
			if (!m.isEmpty()) {
				String[] cn = m.split("\\*");
				l.add(new String[] { cn[0], cn.length > 1 ? cn[1] : "1" });
			}
		}
		return l;
	}

	/** The first bag stack of the kind holding at least count, or null. */
	private static Items.Item stack(Items.Hold h, String code, int count) {
		for (Items.Item i : h.bag) {
			if (i.kind.code.equals(code) && i.count >= count) {
				return i;
			}
		}
		return null;
	}

	/** Whether the bag holds every material. */
	private static boolean has(Items.Hold h, String list) {
		for (String[] m : materials(list)) {
			if (Services.count(h, m[0]) < Integer.parseInt(m[1])) {
				return false;
			}
		}
		return true;
	}

	/** Takes every material from the bag (0x0301 mode 1 for each stack touched). */
	private static void take(GameServer.Conn c, Request r, Items.Hold h, String list) throws IOException {
		for (String[] m : materials(list)) {
			Services.takeAll(c, r, h, m[0], Integer.parseInt(m[1]));
		}
	}

	/** Takes count of the bag item with that key (0x0301 mode 1). */
	private static void take(GameServer.Conn c, Request r, Items.Hold h, Items.Item i, int count) throws IOException {
		h.take(i, count);
		c.send(Items.taken(c, r, i.key, count), "bag - " + i.kind.name + "*" + count);
	}

	/**
	 * S-BOOK (data.smith.BookItems): option 0 the success rate, no rate added yet, and each
	 * material with the key of the bag stack that supplies it (-1 when the bag has too few); any
	 * other option the refusal text.
	 */
	private static void sendBook(GameServer.Conn c, Request r, int type, Items.Hold h, String list, int rate, String refusal)
			throws IOException {
		Packet p = c.reply(r, type, list == null ? 1 : 0);
		if (list == null) {
			p.enter(refusal);
			c.send(p, refusal);
			return;
		}
		List<String[]> l = materials(list);
		p.enter((byte) (rate / 100));
		p.enter((byte) (rate % 100));
		p.enter((byte) 0);
		p.enter((byte) 0);
		p.enter((byte) l.size());
		StringBuilder what = new StringBuilder();
		for (String[] m : l) {
			int n = Integer.parseInt(m[1]);
			Items.Item i = Items.of().make(m[0], n, true);
			Items.Item s = stack(h, m[0], n);
			i.key = s == null ? -1 : s.key;
			Items.enterItem(p, i);
			what.append(what.length() > 0 ? "," : "").append(i.kind.name).append('*').append(n).append(s == null ? " missing" : "");
		}
		c.send(p, "rate=" + rate + " materials " + what);
	}

	/** The assistant materials a request names (n b, n × {count b, key s}): bag item and count. */
	private static List<Object[]> assistants(Packet in, Request r, Items.Hold h) {
		byte n = in.decodeByte();
		List<Object[]> l = new ArrayList<>();
		StringBuilder keys = new StringBuilder();
		for (int j = 0; j < n; j++) {
			byte count = in.decodeByte();
			short key = in.decodeShort();
			l.add(new Object[] { h.item(key), (int) count });
			keys.append(keys.length() > 0 ? "," : "").append(key).append('*').append(count);
		}
		r.put("assistants", keys.toString());
		return l;
	}

	/** The success rate the assistants add ([assistants] code|rate per piece), or -1 when one is not an assistant. */
	private static int added(Items.Hold h, List<Object[]> l) {
		int add = 0;
		for (Object[] a : l) {
			Items.Item i = (Items.Item) a[0];
			int count = (Integer) a[1];
			List<String[]> rows = i == null ? List.of() : GameServer.world().rows("assistants", i.kind.code);
			if (rows.isEmpty() || count < 1 || count > i.count) {
				return -1;
			}
			add += Integer.parseInt(rows.get(0)[1]) * count;
		}
		return add;
	}

	/** S-ASSIST (data.smith.AssistantResponse): option 0 the rate and what the assistants add. */
	private static void sendAssistants(GameServer.Conn c, Request r, int type, Items.Hold h, Packet in, int rate) throws IOException {
		int add = added(h, assistants(in, r, h));
		Packet p = c.reply(r, type, rate < 0 || add < 0 ? 1 : 0);
		if (rate < 0 || add < 0) {
			p.enter("这些材料帮不上忙。");
			c.send(p, "refused");
			return;
		}
		p.enter((byte) (rate / 100));
		p.enter((byte) (rate % 100));
		p.enter((byte) (add / 100));
		p.enter((byte) (add % 100));
		c.send(p, "rate=" + rate + " added=" + add);
	}

	/** Takes the assistants used (0x0301 mode 1). */
	private static void takeAssistants(GameServer.Conn c, Request r, Items.Hold h, List<Object[]> l) throws IOException {
		for (Object[] a : l) {
			take(c, r, h, (Items.Item) a[0], (Integer) a[1]);
		}
	}

	// ---------------------------------------------------------------- inject

	/** 0x1438 → 0x1439: the runes an inject drawing asks for. */
	private static void injectBook(GameServer.Conn c, Packet in, Request r, Items.Hold h) throws IOException {
		r.name = "inject book";
		short key = in.decodeShort();
		r.put("drawing", key);
		String[] d = drawing(h, key, "inject");
		sendBook(c, r, 0x1439, h, d == null ? null : d[2], d == null ? 0 : Integer.parseInt(d[3]), "这不是符文之语图纸。");
	}

	/**
	 * 0x1402 → 0x1403: the drawing's runes set into an item with as many empty sockets; the item
	 * gets the rune word; the runes and the drawing are used up.
	 */
	private static void inject(GameServer.Conn c, Packet in, Request r, Roles.Role role, Items.Hold h) throws IOException {
		r.name = "inject";
		byte[] xy = NpcFamily.cell(in, r);
		short key = in.decodeShort();
		short drawingKey = in.decodeShort();
		r.put("item", key).put("drawing", drawingKey);
		Items.Item i = h.item(key);
		String[] d = drawing(h, drawingKey, "inject");
		int runes = 0;
		if (d != null) {
			for (String[] m : materials(d[2])) {
				runes += Integer.parseInt(m[1]);
			}
		}
		String text;
		int option = 2;
		if (Services.check(role, xy[0], xy[1], SMITH) != 0) {
			option = 3;
			text = "这里没有铁匠。";
		} else if (i == null || !i.kind.equipment() || d == null) {
			text = "请放入装备和符文之语图纸。";
		} else if (i.sockets < runes || !i.gems.isEmpty()) {
			text = "这件装备没有" + runes + "个空孔。";
		} else if (!has(h, d[2])) {
			text = "注入失败，缺少符文。";
		} else {
			take(c, r, h, d[2]);
			take(c, r, h, h.item(drawingKey), 1);
			if (draw(Integer.parseInt(d[3]))) {
				for (String[] m : materials(d[2])) {
					for (int n = 0; n < Integer.parseInt(m[1]); n++) {
						i.gems.add(Items.of().kind(m[0]).name);
						i.gemColors.add((byte) 6);
					}
				}
				i.magic = d[4];
				option = 0;
				text = "注入成功，" + i.kind.name + "获得了" + d[4] + "。";
			} else {
				option = 1;
				text = "注入失败，符文碎了。";
			}
		}
		Packet p = c.reply(r, 0x1403, option);
		p.enter(text);
		if (option == 0) {
			Items.enterItem(p, i);
		}
		c.send(p, text);
		if (option <= 1) {
			QuestFamily.bagChanged(c, r, role);
		}
	}

	// ---------------------------------------------------------------- compose

	/** 0x1418 → 0x1419 (after a success the book again, 0x1413): the recipe's product made. */
	private static void compose(GameServer.Conn c, Packet in, Request r, Roles.Role role, Items.Hold h) throws IOException {
		r.name = "compose";
		byte menu = in.decodeByte();
		String code = in.decodeString();
		r.put("menu", menu).put("code", code);
		List<Object[]> helpers = assistants(in, r, h);
		String[] x = recipe(menu, code);
		int add = added(h, helpers);
		int fee = x == null ? 0 : Integer.parseInt(x[4]);
		String text;
		int option = 2;
		if (x == null) {
			text = "没有这种配方。";
		} else if (!has(h, x[2]) || add < 0) {
			text = "合成失败，材料不足。";
		} else if (h.money[Items.JINBI] < fee) {
			text = "合成失败，你的钱不够支付" + Services.copper(fee) + "的费用。";
		} else if (h.free() <= 0) {
			text = "合成失败，你的背包满了。";
		} else {
			take(c, r, h, x[2]);
			takeAssistants(c, r, h, helpers);
			h.money[Items.JINBI] -= fee;
			Services.sendMoney(c, r, h);
			if (draw(Integer.parseInt(x[3]) + add)) {
				Items.Item made = Services.give(h, code, 1);
				Services.sendGiven(c, r, List.of(made));
				option = 0;
				text = "合成成功，你得到了" + made.kind.name + "。";
			} else {
				option = 1;
				text = "合成失败，材料损失了。";
			}
		}
		Packet p = c.reply(r, 0x1419, option);
		p.enter(text);
		c.send(p, text);
		if (option == 0) {
			// the screen refills its slots from the book (with the bag's keys now) after a success only
			sendBook(c, r, 0x1413, h, x[2], Integer.parseInt(x[3]), "");
		}
		if (option <= 1) {
			QuestFamily.bagChanged(c, r, role);
		}
	}

	// ---------------------------------------------------------------- attach magic

	/** 0x1424 → 0x1425: the drawing's magic attached to an item (0x0301 mode 2 shows the item changed). */
	private static void attachMagic(GameServer.Conn c, Packet in, Request r, Roles.Role role, Items.Hold h) throws IOException {
		r.name = "attach magic";
		byte[] xy = NpcFamily.cell(in, r);
		short key = in.decodeShort();
		short drawingKey = in.decodeShort();
		r.put("item", key).put("drawing", drawingKey);
		List<Object[]> helpers = assistants(in, r, h);
		Items.Item i = h.item(key);
		String[] d = drawing(h, drawingKey, "magic");
		int add = added(h, helpers);
		String text;
		int option = 2;
		if (Services.check(role, xy[0], xy[1], SMITH) != 0) {
			option = 3;
			text = "这里没有铁匠。";
		} else if (i == null || !i.identified || !i.kind.equipment() || d == null) {
			text = "请放入装备和附魔图纸。";
		} else if (!has(h, d[2]) || add < 0) {
			text = "附魔失败，材料不足。";
		} else {
			take(c, r, h, d[2]);
			takeAssistants(c, r, h, helpers);
			take(c, r, h, h.item(drawingKey), 1);
			if (draw(Integer.parseInt(d[3]) + add)) {
				i.magic = d[4];
				c.send(Items.changed(c, r, i), "bag ~ " + i.kind.name + " magic " + i.magic);
				option = 0;
				text = "附魔成功，" + i.kind.name + "获得了" + d[4] + "。";
			} else {
				option = 1;
				text = "附魔失败，材料损失了。";
			}
		}
		Packet p = c.reply(r, 0x1425, option);
		p.enter(text);
		c.send(p, text);
	}

	// ---------------------------------------------------------------- enhance

	/** The [enhance] rows that fit the item (weapons, armour). */
	private static List<String[]> enhanceKinds(Items.Item i) {
		List<String[]> l = new ArrayList<>();
		for (String[] e : GameServer.world().rows("enhance")) {
			boolean weapon = i.kind.ptype == 100;
			boolean armour = i.kind.ptype >= 200 && i.kind.ptype <= 400;
			if (i.identified && (e[2].equals("weapon") && weapon || e[2].equals("armour") && armour)) {
				l.add(e);
			}
		}
		return l;
	}

	/** The [enhance] row of the code when it fits the item, or null. */
	private static String[] enhance(Items.Item i, String code) {
		if (i == null) {
			return null;
		}
		for (String[] e : enhanceKinds(i)) {
			if (e[0].equals(code)) {
				return e;
			}
		}
		return null;
	}

	/** The item's level of that enhancement (an item has one kind: another kind starts again at 0). */
	private static int level(Items.Item i, String code) {
		return code.equals(i.enhanceCode) ? i.enhanceLevel : 0;
	}

	/** The success rate of the next level: the rate at level 0, less a step a level. */
	private static int enhanceRate(String[] e, int level) {
		return Math.max(0, Integer.parseInt(e[4]) - level * Integer.parseInt(e[5]));
	}

	/** The material of the next level: one more each level. */
	private static String enhanceMaterials(String[] e, int level) {
		return e[3] + "*" + (level + 1);
	}

	/** 0x1430 → 0x1431: the next level's rate and materials. */
	private static void sendEnhanceBook(GameServer.Conn c, Request r, Items.Hold h, Items.Item i, String code) throws IOException {
		String[] e = enhance(i, code);
		int level = e == null ? 0 : level(i, code);
		sendBook(c, r, 0x1431, h, e == null ? null : enhanceMaterials(e, level), e == null ? 0 : enhanceRate(e, level),
				"这件装备不能这样强化。");
	}

	/**
	 * 0x1434 → (the next level's book 0x1431) 0x1435: the item one level up (0x0301 mode 2 shows
	 * it changed), or the materials lost.
	 */
	private static void enhance(GameServer.Conn c, Packet in, Request r, Roles.Role role, Items.Hold h) throws IOException {
		r.name = "enhance";
		short key = in.decodeShort();
		String code = in.decodeString();
		r.put("item", key).put("code", code);
		List<Object[]> helpers = assistants(in, r, h);
		Items.Item i = h.item(key);
		String[] e = enhance(i, code);
		int level = e == null ? 0 : level(i, code);
		int add = added(h, helpers);
		String text;
		int option = 3;
		if (e == null) {
			text = "这件装备不能这样强化。";
		} else if (!has(h, enhanceMaterials(e, level)) || add < 0) {
			text = "强化失败，材料不足。";
		} else {
			take(c, r, h, enhanceMaterials(e, level));
			takeAssistants(c, r, h, helpers);
			if (draw(enhanceRate(e, level) + add)) {
				i.enhanceCode = code;
				i.enhanceText = e[1];
				i.enhanceLevel = level + 1;
				c.send(Items.changed(c, r, i), "bag ~ " + i.kind.name + " " + e[1] + "+" + i.enhanceLevel);
				option = 0;
				text = "强化成功，" + i.kind.name + "的" + e[1] + "到了" + i.enhanceLevel + "级：" + e[6].replace("{n}", Integer.toString(5 * i.enhanceLevel)) + "。";
			} else {
				option = 1;
				text = "强化失败，材料损失了。";
			}
			sendEnhanceBook(c, r, h, i, code);
		}
		r.put("level", i == null ? 0 : level(i, code));
		Packet p = c.reply(r, 0x1435, option);
		p.enter(text);
		if (option <= 1) {
			Items.enterItem(p, i);
		}
		c.send(p, text);
	}
}
