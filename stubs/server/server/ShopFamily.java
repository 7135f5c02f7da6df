package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's mall packets (high byte 0x0C, the client's net.lorrarix.ShopHandler;
 * screens activity.user.shop.ShopBbs and Shop): the mall's board and scrolling text (0x0C00 →
 * 0x0C01), the promotions (0x0C02 → 0x0C03), the goods of the four tabs (0x0C04 → 0x0C05, S-ITEMSHOP
 * rows) and buying (0x0C06 → 0x0C07). The goods are world.txt [mall goods], the texts [mall]. A
 * purchase takes the price in the currency chosen (1 jinquan, 3 yuanbao: adapter.Money's codes) from
 * the role's money ({@link Items}), puts the items into its bag (0x0301) and tells the new money
 * (0x0323); a yuanbao purchase also adds the row's consumption points. Too little money, or a full
 * bag, is refused and nothing moves.
 */
final class ShopFamily implements GameServer.Family {

	/** The client's currency codes in 0x0C06 (Shop: 元宝 3, 金券 1). */
	static final byte PAY_JINQUAN = 1, PAY_YUANBAO = 3;

	/** A row of [mall goods]. */
	static final class Goods {
		byte tab;
		byte id;
		String code;
		/** Items in one pack (a stackable item sold by the pack when more than 1). */
		int count;
		short jinquanPrice, jinquanNow, yuanbaoPrice, yuanbaoNow;
		int credits;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "mall board";
			Packet p = c.reply(r, 0x0C01, 0);
			p.enter(w.value("mall", "board"));
			p.enter(w.value("mall", "scroll"));
			c.send(p, "mall board");
			break;
		}
		case 0x02: {
			r.name = "mall promotions";
			Packet p = c.reply(r, 0x0C03, 0);
			p.enter(w.value("mall", "promotion"));
			c.send(p, "promotions");
			break;
		}
		case 0x04: {
			r.name = "mall goods";
			List<Goods> all = goods();
			int tabs = Integer.parseInt(w.value("mall", "tabs"));
			Packet p = c.reply(r, 0x0C05, 0);
			p.enter((byte) tabs);
			StringBuilder counts = new StringBuilder();
			for (int t = 0; t < tabs; t++) {
				List<Goods> tab = new ArrayList<>();
				for (Goods g : all) {
					if (g.tab == t) {
						tab.add(g);
					}
				}
				p.enter((short) tab.size());
				for (Goods g : tab) {
					Items.Item shown = Items.of().make(g.code, g.count, true);
					shown.key = g.id;
					Items.enterItem(p, shown);
					p.enter(g.id);
					p.enter(g.jinquanPrice);
					p.enter(g.jinquanNow);
					p.enter(g.yuanbaoPrice);
					p.enter(g.yuanbaoNow);
					p.enter(g.credits);
				}
				counts.append(t == 0 ? "" : ",").append(tab.size());
			}
			c.send(p, "goods tabs=" + tabs + " [" + counts + "]");
			break;
		}
		case 0x06:
			buy(c, in, r);
			break;
		}
	}

	/** 0x0C06 → 0x0C07: tab, goods id, number of packs, currency. */
	private static void buy(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "mall buy";
		byte tab = in.decodeByte();
		byte id = in.decodeByte();
		byte num = in.decodeByte();
		byte pay = in.decodeByte();
		r.put("tab", tab).put("id", id).put("num", num).put("pay", pay);
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		World w = GameServer.world();
		Goods g = null;
		for (Goods x : goods()) {
			if (x.tab == tab && x.id == id) {
				g = x;
			}
		}
		short unit = g == null ? 0 : pay == PAY_YUANBAO ? g.yuanbaoNow : pay == PAY_JINQUAN ? g.jinquanNow : 0;
		if (g == null || num < 1 || unit <= 0) {
			answer(c, r, w.value("mall", "noGoods"));
			return;
		}
		Items.Hold h = Items.of().of(role.id);
		int money = pay == PAY_YUANBAO ? Items.YUANBAO : Items.JINQUAN;
		String currency = pay == PAY_YUANBAO ? "元宝" : "金券";
		int price = unit * num;
		Items.Kind k = Items.of().kind(g.code);
		if (h.money[money] < price) {
			answer(c, r, w.value("mall", "tooLittle").replace("{currency}", currency).replace("{price}", Integer.toString(price))
					.replace("{have}", Integer.toString(h.money[money])));
			return;
		}
		int items = g.count * num;
		// one stack per max count, each going into a stack of the kind with room or a free cell
		List<Items.Item> given = new ArrayList<>();
		int stacks = (items + k.maxCount - 1) / k.maxCount;
		if (h.free() < stacks && Services.stackFor(h.bag, k, true, items) == null) {
			answer(c, r, w.value("mall", "bagFull"));
			return;
		}
		for (int left = items; left > 0;) {
			int n = Math.min(left, k.maxCount);
			given.add(Services.give(h, g.code, n));
			left -= n;
		}
		h.money[money] -= price;
		if (pay == PAY_YUANBAO) {
			h.money[Items.CONSUME] += g.credits * num;
		}
		r.put("paid", price + currency);
		Services.sendGiven(c, r, given);
		Services.sendMoney(c, r, h);
		answer(c, r, w.value("mall", "bought").replace("{price}", price + currency).replace("{item}", k.name)
				.replace("{count}", Integer.toString(items)));
	}

	private static void answer(GameServer.Conn c, Request r, String text) throws IOException {
		Packet p = c.reply(r, 0x0C07, 0);
		p.enter(text);
		c.send(p, text);
	}

	/** [mall goods]: tab|id|item code|pack count|jinquan price|jinquan now|yuanbao price|yuanbao now|points. */
	static List<Goods> goods() {
		List<Goods> out = new ArrayList<>();
		for (String[] row : GameServer.world().rows("mall goods")) {
			Goods g = new Goods();
			g.tab = Byte.parseByte(row[0]);
			g.id = Byte.parseByte(row[1]);
			g.code = row[2];
			g.count = Integer.parseInt(row[3]);
			g.jinquanPrice = Short.parseShort(row[4]);
			g.jinquanNow = Short.parseShort(row[5]);
			g.yuanbaoPrice = Short.parseShort(row[6]);
			g.yuanbaoNow = Short.parseShort(row[7]);
			g.credits = Integer.parseInt(row[8]);
			out.add(g);
		}
		return out;
	}
}
