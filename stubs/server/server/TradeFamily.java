package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the trade service (high byte 0x0B, the client's net.lorrarix.TradeHandler): a
 * trade between the hero and one of the people of {@link Social}. The hero invites (the person
 * answers as its row says) or answers the person's invitation (pushed by {@link ChatFamily}); when
 * the hero locks its offer the person shows its own (the copper and items its [people] row
 * offers); when the hero confirms, the person confirms too and money and items change bags on both
 * sides in the item state ({@link Items}); the client gets its bag and money changes (0x0301,
 * 0x0323).
 */
final class TradeFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Social s = Social.of(w);
		Social.Mine social = s.mine(r.id);
		int me = r.id;
		Social.Trade t = s.tradeOf(me);
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "trade invite";
			int otherId = in.decodeInt();
			r.put("roleId", otherId);
			Social.Person o = s.person(otherId);
			String refused = o == null || !o.online ? "对方不在线。" : t != null ? "你正在交易中。" : busy(s, otherId) ? o.name + "正在交易中。" : null;
			if (refused != null) {
				Packet p = c.reply(r, 0x0B01, 0);
				p.enter(refused);
				c.send(p, refused);
				break;
			}
			Packet p = c.reply(r, 0x0B07, o.accepts ? 0 : 1);
			enterPerson(p, o);
			c.send(p, o.name + (o.accepts ? " accepts" : " refuses"));
			if (o.accepts) {
				open(s, me, o.id);
			}
			break;
		}
		case 0x04: {
			r.name = "answer trade invite";
			Integer from = social.invitedBy.remove("trade");
			r.put("answer", r.option == 0 ? "accept" : "refuse");
			Social.Person o = from == null ? null : s.person(from);
			if (o == null) {
				break;
			}
			r.put("from", o.id);
			if (r.option == 0 && t == null && !busy(s, o.id)) {
				open(s, me, o.id);
				Packet p = c.reply(r, 0x0B05, 0);
				p.enter("");
				c.send(p, "trade with " + o.name + " opens");
			} else {
				Packet p = c.reply(r, 0x0B05, 1);
				p.enter(r.option == 0 ? "交易无法开始。" : "你拒绝了【" + o.name + "】的交易请求。");
				c.send(p, "no trade");
			}
			break;
		}
		case 0x08: {
			r.name = "trade offer";
			int money = in.decodeInt();
			byte count = in.decodeByte();
			short[] keys = new short[Math.max(0, count)];
			byte[] counts = new byte[keys.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = in.decodeShort();
				counts[i] = in.decodeByte();
			}
			r.put("money", money).put("items", keysText(keys, counts));
			if (t == null) {
				break;
			}
			// 1: the offer is refused (Trade unlocks it and shows the tip)
			Items.Hold mine = Items.of().of(me);
			String refused = money < 0 || money > mine.money[Items.JINBI] ? "你没有这么多金币。" : null;
			for (int i = 0; i < keys.length && refused == null; i++) {
				Items.Item it = mine.item(keys[i]);
				refused = it == null || it.count < counts[i] ? "背包里没有这些物品。"
						: (it.kind.flags & 2) != 0 ? "已绑定物品不能交易。" : null;
			}
			Packet p = c.reply(r, 0x0B09, refused == null ? 0 : 1);
			p.enter(refused == null ? "" : refused);
			c.send(p, refused == null ? "offer locked" : refused);
			if (refused != null) {
				break;
			}
			t.heroMoney = money;
			t.heroKeys = keys;
			t.heroCounts = counts;
			t.heroReady = true;
			// the other side shows its own offer
			Social.Person o = s.person(t.other);
			Items.Hold theirs = Items.of().of(o.id);
			List<Items.Item> offer = t.offer;
			offer.clear();
			offer.addAll(offered(o, theirs));
			int theirMoney = Math.min(o.offer, theirs.money[Items.JINBI]);
			Packet q = c.reply(r, 0x0B11, 0);
			q.enter(theirMoney);
			q.enter((byte) offer.size());
			for (Items.Item it : offer) {
				Items.enterItem(q, it);
			}
			c.send(q, o.name + " offers money=" + theirMoney + " items=" + Items.names(offer));
			break;
		}
		case 0x12: {
			r.name = "leave trade";
			if (t != null) {
				s.trades.remove(t);
			}
			c.send(c.reply(r, 0x0B13, 0), "trade closed");
			break;
		}
		case 0x16: {
			r.name = "deal";
			if (t == null) {
				break;
			}
			if (!t.heroReady) {
				// 4: back to the locked offer
				Packet p = c.reply(r, 0x0B17, 4);
				p.enter("请先锁定交易物品。");
				c.send(p, "not locked");
				break;
			}
			c.send(c.reply(r, 0x0B17, 0), "hero confirms");
			// the other side confirms at once; 1 my bag is full, 2 the other's bag is full
			Social.Person o = s.person(t.other);
			Items.Hold mine = Items.of().of(me);
			Items.Hold theirs = Items.of().of(o.id);
			List<Items.Item> offer = t.offer;
			int result = mine.free() < offer.size() ? 1 : theirs.free() < t.heroKeys.length ? 2 : 0;
			if (result == 0) {
				exchange(c, r, t, o, mine, theirs, offer);
			}
			s.trades.remove(t);
			c.send(c.reply(r, 0x0B21, result), result == 0 ? "dealt" : "bag full");
			break;
		}
		}
	}

	/** Money and items change sides; the hero's client is told its bag and money changes. */
	private static void exchange(GameServer.Conn c, Request r, Social.Trade t, Social.Person o, Items.Hold mine,
			Items.Hold theirs, List<Items.Item> offer) throws IOException {
		int theirMoney = Math.min(o.offer, theirs.money[Items.JINBI]);
		for (int i = 0; i < t.heroKeys.length; i++) {
			Items.Item it = mine.item(t.heroKeys[i]);
			theirs.put(part(it, t.heroCounts[i]));
			mine.take(it, t.heroCounts[i]);
			c.send(Items.taken(c, r, t.heroKeys[i], t.heroCounts[i]), "bag: gave " + it.kind.name + "*" + t.heroCounts[i]);
		}
		List<Items.Item> got = new ArrayList<>();
		for (Items.Item it : offer) {
			theirs.bag.remove(it);
			got.add(mine.put(it));
		}
		if (!got.isEmpty()) {
			c.send(Items.added(c, r, got), "bag: got " + Items.names(got));
		}
		mine.money[Items.JINBI] += theirMoney - t.heroMoney;
		theirs.money[Items.JINBI] += t.heroMoney - theirMoney;
		c.send(Items.money(c, r, mine), "money jinbi=" + mine.money[Items.JINBI]);
	}

	/** count of a bag item as an item of its own (the whole item when count is all of it). */
	private static Items.Item part(Items.Item it, int count) {
		Items.Item p = new Items.Item(it.kind, count, it.identified);
		p.gems.addAll(it.gems);
		p.gemColors.addAll(it.gemColors);
		p.durability = it.durability;
		return p;
	}

	private static void open(Social s, int me, int other) {
		Social.Trade t = new Social.Trade();
		t.hero = me;
		t.other = other;
		s.trades.add(t);
	}

	private static boolean busy(Social s, int personId) {
		for (Social.Trade t : s.trades) {
			if (t.other == personId) {
				return true;
			}
		}
		return false;
	}

	/** The bag items the person puts into a trade (its [people] row: code*count ...). */
	private static List<Items.Item> offered(Social.Person o, Items.Hold theirs) {
		List<Items.Item> l = new ArrayList<>();
		for (String w : o.offerItems.trim().split("\\s+")) {
			if (w.isEmpty()) {
				continue;
			}
			String[] cc = w.split("\\*");
			Items.Item it = theirs.byCode(cc[0]);
			int count = cc.length > 1 ? Integer.parseInt(cc[1]) : 1;
			if (it != null && !l.contains(it)) {
				if (it.count > count) {
					// the offered part becomes an item of its own
					theirs.take(it, count);
					it = theirs.put(part(it, count));
				}
				l.add(it);
			}
		}
		return l;
	}

	/** 0x0B07's person: roleId, name, race, prof, head, sex. */
	private static void enterPerson(Packet p, Social.Person o) {
		p.enter(o.id);
		p.enter(o.name);
		p.enter(o.race);
		p.enter(o.prof);
		p.enter(o.head);
		p.enter(o.sex);
	}

	private static String keysText(short[] keys, byte[] counts) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < keys.length; i++) {
			sb.append(i > 0 ? " " : "").append(keys[i]).append('x').append(counts[i]);
		}
		return sb.append(']').toString();
	}
}
