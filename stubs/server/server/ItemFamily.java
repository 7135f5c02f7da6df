package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's item packets (high byte 0x03, the client's
 * net.lorrarix.ItemHandler): discard, use (by the client or by the server), equip and take off,
 * charms on and off, identify, open a box, sort the bag. Each changes the role's {@link Items}
 * state and replies with the option the screens (activity.user.UserBag, UserEquip) show a text
 * for; what the client does not change by itself follows as pushes: bag changes 0x0301, money
 * 0x0323, the worn equipment 0x0313, the hero's look 0x0325 and its values 0x0201.
 * <p>
 * Options: equip 0x0307 1 no such item, 2 not identified, 3 not wearable there, 4 level too low,
 * 5 stats too low, 6 bag full (each with its text); take off 0x0309 1 nothing worn, 2 bag full;
 * charm on 0x0319 3 level too low, 4 charm bag full, 5 not identified, 6 only one of a kind, 7 not
 * a charm; charm off 0x0315 1 no such charm, 2 bag full; identify 0x0327 1 no such item, 2 already
 * identified, 3 no identify scroll; discard 0x0303 1 no such item or not discardable.
 */
final class ItemFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Roles.Role role = w.roles.playedBy(c.number);
		if (role == null) {
			return;
		}
		Items items = Items.of();
		Items.Hold h = items.of(role.id);
		Sheets sheets = Sheets.of();
		switch (r.type & 0xff) {
		case 0x02: {
			r.name = "discard";
			short key = in.decodeShort();
			byte count = in.decodeByte();
			r.put("key", key).put("count", count);
			Items.Item i = h.item(key);
			boolean ok = i != null && (i.kind.flags & 1) != 0 && count > 0 && count <= i.count;
			if (ok) {
				h.take(i, count);
			}
			// the client takes the item off its bag by itself
			c.send(c.reply(r, 0x0303, ok ? 0 : 1), ok ? "discarded " + i.kind.name + "*" + count : "refused");
			break;
		}
		case 0x04: {
			r.name = "use";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			boolean ok = i != null && i.kind.use == 1;
			if (ok) {
				// the client applied it and took one off its bag
				h.take(i, 1);
				String heal = i.kind.effect("heal");
				if (heal != null) {
					Sheets.Sheet s = sheets.of(role.id);
					s.life = Math.min(sheets.maxLife(role), sheets.life(role) + Integer.parseInt(heal));
				}
			}
			c.send(c.reply(r, 0x0305, ok ? 0 : 1), ok ? "used " + i.kind.name + " left=" + i.count : "refused");
			break;
		}
		case 0x06: {
			r.name = "equip";
			short key = in.decodeShort();
			byte loc = in.decodeByte();
			r.put("key", key).put("loc", loc);
			equip(c, r, role, h, key, loc);
			break;
		}
		case 0x08: {
			r.name = "take off";
			byte loc = in.decodeByte();
			r.put("loc", loc);
			Items.Item i = loc > 0 && loc < Items.SLOTS ? h.worn[loc] : null;
			int option = i == null ? 1 : h.free() < 1 ? 2 : 0;
			c.send(c.reply(r, 0x0309, option), option == 0 ? "took off " + i.kind.name : "refused");
			if (option == 0) {
				h.worn[loc] = null;
				h.put(i);
				sendWornChange(c, r, role, h, List.of(i));
			}
			break;
		}
		case 0x10: {
			if (r.option != 0) {
				NpcFamily.sortDepot(c, r, role); // a depot's sort (the NPC depot)
				break;
			}
			r.name = "sort bag";
			sort(h);
			c.send(Items.bag(c, r, h), "bag sorted items=" + h.bag.size());
			break;
		}
		case 0x14: {
			r.name = "charm off";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.charm(key);
			int option = i == null ? 1 : h.free() < 1 ? 2 : 0;
			c.send(c.reply(r, 0x0315, option), option == 0 ? "charm off " + i.kind.name : "refused");
			if (option == 0) {
				h.charms.remove(i);
				h.put(i);
				c.send(Items.added(c, r, List.of(i)), "bag + " + i.kind.name + " key=" + i.key);
			}
			break;
		}
		case 0x18: {
			r.name = "charm on";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			int option = i == null || i.kind.ptype != 400 ? 7
					: !i.identified ? 5
					: role.level < i.kind.level ? 3
					: h.charmSpace() + i.kind.space > h.charmCapacity ? 4
					: (i.kind.flags & 16) != 0 && hasCharm(h, i.kind.code) ? 6 : 0;
			Packet p = c.reply(r, 0x0319, option);
			if (option == 0) {
				h.bag.remove(i);
				short old = i.key;
				i.key = h.newKey();
				h.charms.add(i);
				p.enter(old);
				p.enter(i.key);
			}
			c.send(p, option == 0 ? "charm on " + i.kind.name + " key=" + i.key : "refused");
			break;
		}
		case 0x26: {
			r.name = "identify";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			Items.Item scroll = null;
			for (Items.Item b : h.bag) {
				if (b.kind.effect("identify") != null) {
					scroll = b;
				}
			}
			int option = i == null ? 1 : i.identified ? 2 : scroll == null ? 3 : 0;
			Packet p = c.reply(r, 0x0327, option);
			if (option == 0) {
				i.identified = true;
				h.take(scroll, 1);
				Items.enterItem(p, i);
			}
			c.send(p, option == 0 ? "identified " + i.kind.name : "refused");
			if (option == 0) {
				c.send(Items.taken(c, r, scroll.key, 1), "bag - " + scroll.kind.name);
			}
			break;
		}
		case 0x30: {
			r.name = "open box";
			short key = in.decodeShort();
			r.put("key", key);
			openBox(c, r, h, key);
			break;
		}
		case 0x32: {
			r.name = "server use";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			String exp = i == null || i.kind.use < 2 ? null : i.kind.effect("exp");
			Packet p = c.reply(r, 0x0333, 0);
			if (exp == null) {
				p.enter("这件物品现在不能使用。");
				c.send(p, "refused");
				break;
			}
			h.take(i, 1);
			p.enter("使用了【" + i.kind.name + "】，获得" + exp + "点经验。");
			c.send(p, "used " + i.kind.name);
			c.send(Items.taken(c, r, i.key, 1), "bag - " + i.kind.name);
			sheets.gainExp(c, r, role, Integer.parseInt(exp));
			break;
		}
		}
	}

	private static boolean hasCharm(Items.Hold h, String code) {
		for (Items.Item i : h.charms) {
			if (i.kind.code.equals(code)) {
				return true;
			}
		}
		return false;
	}

	/** Puts a bag item on at a body location; what was worn there goes to the bag. */
	private static void equip(GameServer.Conn c, Request r, Roles.Role role, Items.Hold h, short key, byte loc)
			throws IOException {
		Sheets sheets = Sheets.of();
		Items.Item i = h.item(key);
		byte fits = i == null ? 0 : i.kind.bodyLoc;
		if (fits == 9 || fits == 10) {
			fits = loc == 9 || loc == 10 ? loc : fits; // either ring finger
		}
		List<Items.Item> off = new ArrayList<>();
		if (i != null && fits == loc && loc > 0) {
			int[] clash = loc == 1 ? new int[] { 1, 2, 3 } : loc == 2 || loc == 3 ? new int[] { loc, 1 } : new int[] { loc };
			for (int l : clash) {
				if (h.worn[l] != null) {
					off.add(h.worn[l]);
				}
			}
		}
		int option;
		String error;
		if (i == null) {
			option = 1;
			error = "物品不存在。";
		} else if (!i.identified) {
			option = 2;
			error = "无法装备未鉴定的物品。";
		} else if (fits != loc || loc <= 0) {
			option = 3;
			error = "这件物品不能装备在这里。";
		} else if (role.level < i.kind.level) {
			option = 4;
			error = "你没有到达这件物品所需等级。";
		} else if (sheets.stat(role, 0) < i.kind.strReq || sheets.stat(role, 1) < i.kind.dexReq) {
			option = 5;
			error = "你的力量或敏捷不足。";
		} else if (h.free() + 1 < off.size()) {
			option = 6;
			error = "背包已满。";
		} else {
			option = 0;
			error = null;
		}
		Packet p = c.reply(r, 0x0307, option);
		if (error != null) {
			p.enter(error);
			c.send(p, "refused: " + error);
			return;
		}
		h.bag.remove(i);
		for (Items.Item o : off) {
			for (int l = 0; l < Items.SLOTS; l++) {
				if (h.worn[l] == o) {
					h.worn[l] = null;
				}
			}
			h.put(o);
		}
		i.key = loc;
		h.worn[loc] = i;
		p.enter(loc);
		c.send(p, "equipped " + i.kind.name + " at " + loc + (off.isEmpty() ? "" : " off " + Items.names(off)));
		sendWornChange(c, r, role, h, off);
	}

	/** After the worn equipment changed: the items back in the bag, the equipment, the look, the values. */
	private static void sendWornChange(GameServer.Conn c, Request r, Roles.Role role, Items.Hold h, List<Items.Item> toBag)
			throws IOException {
		if (!toBag.isEmpty()) {
			c.send(Items.added(c, r, toBag), "bag + " + Items.names(toBag));
		}
		c.send(Items.worn(c, r, h), "equipment");
		c.send(Items.look(c, r, h), "look");
		c.send(Sheets.of().props(c, r, role), "props");
	}

	/** Opens a box (effect box:MONEY:CODE*N ...): its money and items go to the role. */
	private static void openBox(GameServer.Conn c, Request r, Items.Hold h, short key) throws IOException {
		Items items = Items.of();
		Items.Item box = h.item(key);
		String effect = box == null || box.kind.ptype != 900 ? null : box.kind.effect("box");
		if (effect == null) {
			Packet p = c.reply(r, 0x0331, 1);
			p.enter("这不是宝箱。");
			c.send(p, "refused");
			return;
		}
		String[] parts = effect.split(":");
		int money = Integer.parseInt(parts[0]);
		List<Items.Item> got = new ArrayList<>();
		if (parts.length > 1) {
			for (String cn : parts[1].trim().split("\\s+")) {
				String[] x = cn.split("\\*");
				got.add(items.make(x[0], Integer.parseInt(x[1]), true));
			}
		}
		if (h.free() + 1 < got.size()) {
			Packet p = c.reply(r, 0x0331, 2);
			p.enter("背包空间不足，无法打开宝箱。");
			c.send(p, "bag full");
			return;
		}
		h.take(box, 1);
		h.money[Items.JINBI] += money;
		Packet p = c.reply(r, 0x0331, 0);
		p.enter(money);
		p.enter((byte) got.size());
		for (Items.Item i : got) {
			h.put(i);
			p.enter(i.kind.name);
			p.enter(i.kind.color);
			p.enter((short) i.count);
		}
		c.send(p, "opened " + box.kind.name + " money=" + money + " items=" + Items.names(got));
		c.send(Items.taken(c, r, box.key, 1), "bag - " + box.kind.name);
		if (!got.isEmpty()) {
			c.send(Items.added(c, r, got), "bag + " + Items.names(got));
		}
		c.send(Items.money(c, r, h), "money jinbi=" + h.money[Items.JINBI]);
	}

	/** Sorts the bag by kind (type, then code) and fills up stacks of the same kind. */
	static void sort(Items.Hold h) {
		List<Items.Item> sorted = new ArrayList<>(h.bag);
		sorted.sort(Comparator.comparingInt((Items.Item i) -> i.kind.ptype).thenComparing(i -> i.kind.code));
		List<Items.Item> out = new ArrayList<>();
		for (Items.Item i : sorted) {
			Items.Item last = out.isEmpty() ? null : out.get(out.size() - 1);
			if (last != null && (i.kind.flags & 8) != 0 && last.kind == i.kind && last.identified == i.identified
					&& last.count < i.kind.maxCount) {
				int move = Math.min(i.count, i.kind.maxCount - last.count);
				last.count += move;
				i.count -= move;
			}
			if (i.count > 0) {
				out.add(i);
			}
		}
		h.bag.clear();
		h.bag.addAll(out);
	}
}
