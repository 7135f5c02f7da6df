package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's consignment market (high byte 0x0E, the client's
 * net.lorrarix.ConsignHandler): its category tree (world.txt [consign menu]), the listings of a
 * category, searched by name and quality and paged, buying one, listing a bag item with a price,
 * and a role's own listings, withdrawn back into the bag. The listings are {@link Services#listings}
 * (seeded from [consign]); an NPC with the copper service lists copper prices, one with the
 * jinquan service jinquan prices. Listing an item costs a custody fee ([npc rules] fee, percent
 * of the price, at least feeMin copper). What the client does not change by itself follows as
 * pushes: the bag 0x0301, money 0x0323.
 * <p>
 * Options: sell 1 cannot be consigned, 2 not enough money for the fee, 3 no such item or count;
 * buy 1 sold already, 2 your own, 3 not enough money, 4 bag full; withdraw 1 not yours, 2 bag full.
 */
final class ConsignFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x00:
			menus(c, r);
			break;
		case 0x02:
			sell(c, in, r, role);
			break;
		case 0x04:
			buy(c, in, r, role);
			break;
		case 0x06:
			list(c, in, r, role);
			break;
		case 0x08:
			mine(c, in, r, role);
			break;
		case 0x10:
			withdraw(c, in, r, role);
			break;
		default:
			break;
		}
	}

	/** The money type of the NPC's market: 1 jinquan when it offers only that, else 0 copper (-1 no market). */
	private static int moneyType(Roles.Role role, byte x, byte y) {
		String[] n = Services.npc(role, x, y);
		if (n == null) {
			return -1;
		}
		int s = Services.services(n);
		return (s & Services.CONSIGN_JINBI) != 0 ? 0 : (s & Services.CONSIGN_JINQUAN) != 0 ? 1 : -1;
	}

	/**
	 * [consign menu]: id|parent (0 top)|picture|picture selected|item main types (ptype) it holds;
	 * a top category holds what its children hold.
	 */
	private static List<String[]> children(int parent) {
		List<String[]> out = new ArrayList<>();
		for (String[] m : GameServer.world().rows("consign menu")) {
			if (Integer.parseInt(m[1]) == parent) {
				out.add(m);
			}
		}
		return out;
	}

	private static void enterNode(Packet p, String[] m) {
		List<String[]> kids = children(Integer.parseInt(m[0]));
		p.enter(Byte.parseByte(m[0]));
		p.enter(Byte.parseByte(m[2]));
		p.enter(Byte.parseByte(m[3]));
		p.enter((byte) (kids.isEmpty() ? 0 : 1));
		if (!kids.isEmpty()) {
			p.enter((byte) kids.size());
			for (String[] k : kids) {
				enterNode(p, k);
			}
		}
	}

	/** 0x0E00 → 0x0E01: the category tree, depth first. */
	private static void menus(GameServer.Conn c, Request r) throws IOException {
		r.name = "consign menu";
		List<String[]> top = children(0);
		Packet p = c.reply(r, 0x0E01, 0);
		p.enter((byte) top.size());
		for (String[] m : top) {
			enterNode(p, m);
		}
		c.send(p, "categories=" + top.size());
	}

	/** True when the item's main type belongs to the category (type, child; child -1 all of the type). */
	private static boolean inCategory(Items.Item i, int type, int child) {
		for (String[] m : GameServer.world().rows("consign menu")) {
			int id = Integer.parseInt(m[0]);
			int parent = Integer.parseInt(m[1]);
			boolean mine = child >= 0 ? id == child && parent == type : id == type || parent == type;
			if (mine && m.length > 4) {
				for (String t : m[4].trim().split("\\s+")) {
					if (!t.isEmpty() && Integer.parseInt(t) == i.kind.ptype) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void enterListing(Packet p, Services.Listing l) {
		p.enter(l.id);
		Items.Item i = Services.copy(l.item, l.item.count);
		i.key = (short) l.id;
		Items.enterItem(p, i);
		p.enter(l.moneyType);
		p.enter(l.price);
	}

	/**
	 * 0x0E06 → 0x0E07: the listings of a category in the NPC's money, whose item name holds the
	 * filter and whose colour is the quality (-1 any), a page from an index.
	 */
	private static void list(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "consign list";
		byte[] xy = NpcFamily.cell(in, r);
		byte type = in.decodeByte();
		byte child = in.decodeByte();
		String name = in.decodeString();
		byte quality = in.decodeByte();
		short from = in.decodeShort();
		byte count = in.decodeByte();
		r.put("type", type).put("child", child).put("name", name).put("quality", quality).put("from", from)
				.put("count", count);
		int money = moneyType(role, xy[0], xy[1]);
		Packet p = c.reply(r, 0x0E07, money < 0 ? 1 : 0);
		if (money < 0) {
			p.enter("这里没有寄卖行。");
			c.send(p, "no market");
			return;
		}
		List<Services.Listing> found = new ArrayList<>();
		for (Services.Listing l : Services.of().listings) {
			if (l.moneyType == money && inCategory(l.item, type, child)
					&& (name.isEmpty() || l.item.kind.name.contains(name))
					&& (quality < 0 || l.item.kind.color == quality)) {
				found.add(l);
			}
		}
		List<Services.Listing> page = found.subList(Math.min(from, found.size()),
				Math.min(from + Math.max(count, 0), found.size()));
		p.enter(found.size());
		p.enter((byte) page.size());
		StringBuilder sb = new StringBuilder();
		for (Services.Listing l : page) {
			enterListing(p, l);
			p.enter(l.sellerName);
			sb.append(' ').append(l.id).append(':').append(l.item.kind.name);
		}
		c.send(p, "listings " + page.size() + "/" + found.size() + sb);
	}

	/** 0x0E04 → 0x0E05: buys a listing; the price goes from the buyer to the seller, the item to the bag. */
	private static void buy(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "consign buy";
		NpcFamily.cell(in, r);
		int id = in.decodeInt();
		r.put("listing", id);
		Services s = Services.of();
		Services.Listing l = null;
		for (Services.Listing x : s.listings) {
			if (x.id == id) {
				l = x;
			}
		}
		Items.Hold h = Services.hold(role);
		int option = l == null ? 1 : l.seller == role.id ? 2 : Services.money(h, l.moneyType) < l.price ? 3
				: h.free() <= 0 && Services.stackFor(h.bag, l.item.kind, l.item.identified, l.item.count) == null ? 4 : 0;
		Packet p = c.reply(r, 0x0E05, option);
		if (option != 0) {
			String[] why = { "", "这件物品已经卖出了。", "不能购买自己寄卖的物品。", "你没有这么多钱。", "你的背包已满，请腾出足够空间。" };
			p.enter(why[option]);
			c.send(p, why[option]);
			return;
		}
		s.listings.remove(l);
		Services.addMoney(h, l.moneyType, -l.price);
		if (l.seller != 0) {
			Services.addMoney(Items.of().of(l.seller), l.moneyType, l.price);
		}
		Items.Item told = Services.give(h, l.item, l.item.count);
		Items.enterItem(p, told);
		p.enter(l.moneyType);
		p.enter(l.price);
		r.put("price", l.price);
		c.send(p, "bought " + l.item.kind.name + "*" + l.item.count + " from " + l.sellerName + " for "
				+ Services.money(l.moneyType, l.price));
		Services.sendGiven(c, r, List.of(told));
		Services.sendMoney(c, r, h);
		QuestFamily.bagChanged(c, r, role);
	}

	/** 0x0E02 → 0x0E03: lists a bag item at a price; the custody fee is paid now (option 0: the fee). */
	private static void sell(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "consign sell";
		byte[] xy = NpcFamily.cell(in, r);
		short key = in.decodeShort();
		byte num = in.decodeByte();
		byte type = in.decodeByte();
		int price = in.decodeInt();
		r.put("key", key).put("num", num).put("moneyType", type).put("price", price);
		World w = GameServer.world();
		Items.Hold h = Services.hold(role);
		Items.Item i = h.item(key);
		int percent = Integer.parseInt(w.value("npc rules", "fee"));
		int fee = Math.max(Integer.parseInt(w.value("npc rules", "feeMin")), (int) ((long) price * percent / 100));
		int flag = type == 1 ? 128 : 64;
		String why = moneyType(role, xy[0], xy[1]) != type ? "这里不能用这种货币寄卖。"
				: i == null || num < 1 || num > i.count || price <= 0 ? "没有这件物品。"
				: (i.kind.flags & flag) == 0 || (i.kind.flags & 2) != 0 ? "这件物品不能寄卖。"
				: Services.money(h, 0) < fee ? "你的钱不够支付托管费" + Services.copper(fee) + "。" : null;
		int option = why == null ? 0 : why.startsWith("你的钱") ? 2 : why.startsWith("没有") ? 3 : 1;
		Packet p = c.reply(r, 0x0E03, option);
		if (why != null) {
			p.enter(why);
			c.send(p, why);
			return;
		}
		Services s = Services.of();
		Services.Listing l = new Services.Listing();
		l.id = s.nextListing++;
		l.seller = role.id;
		l.sellerName = role.name;
		l.item = Services.copy(i, num);
		l.moneyType = type;
		l.price = price;
		s.listings.add(l);
		h.take(i, num);
		Services.addMoney(h, 0, -fee);
		p.enter(fee);
		r.put("listing", l.id).put("fee", fee);
		c.send(p, "listed " + l.id + " " + i.kind.name + "*" + num + " at " + Services.money(type, price) + ", fee " + fee);
		// the consign screen takes the item off its own copy of the bag only
		c.send(Items.taken(c, r, key, num), "bag - " + i.kind.name + "*" + num);
		Services.sendMoney(c, r, h);
		QuestFamily.bagChanged(c, r, role);
	}

	/** 0x0E08 → 0x0E09: the role's own listings. */
	private static void mine(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "my listings";
		NpcFamily.cell(in, r);
		List<Services.Listing> own = new ArrayList<>();
		for (Services.Listing l : Services.of().listings) {
			if (l.seller == role.id) {
				own.add(l);
			}
		}
		Packet p = c.reply(r, 0x0E09, 0);
		p.enter((short) own.size());
		for (Services.Listing l : own) {
			enterListing(p, l);
		}
		c.send(p, "my listings=" + own.size());
	}

	/** 0x0E10 → 0x0E11: withdraws one of the role's listings; the item goes back to the bag. */
	private static void withdraw(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "consign withdraw";
		NpcFamily.cell(in, r);
		int id = in.decodeInt();
		r.put("listing", id);
		Services s = Services.of();
		Services.Listing l = null;
		for (Services.Listing x : s.listings) {
			if (x.id == id && x.seller == role.id) {
				l = x;
			}
		}
		Items.Hold h = Services.hold(role);
		Items.Item told = l == null ? null : Services.give(h, l.item, l.item.count);
		int option = l == null ? 1 : told == null ? 2 : 0;
		Packet p = c.reply(r, 0x0E11, option);
		if (option != 0) {
			p.enter(option == 1 ? "没有这件寄卖物品。" : "你的背包已满，请腾出足够空间。");
			c.send(p, "refused");
			return;
		}
		s.listings.remove(l);
		c.send(p, "withdrawn " + id + " " + l.item.kind.name);
		Services.sendGiven(c, r, List.of(told));
		QuestFamily.bagChanged(c, r, role);
	}
}
