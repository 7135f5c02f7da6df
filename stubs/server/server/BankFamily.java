package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's bank (high byte 0x18, the client's net.lorrarix.BankHandler; the
 * screens activity.bank.Loan, Deposit and Convert behind the bank NPC's menu): loans against a
 * pledge of yuanbao, paying them back, deposits for a term and their records, withdrawals, and
 * buying yuanbao with jinquan. The offers come from world.txt [loans], [deposit terms] and [bank];
 * each role's loan and deposits are kept here (seeded from [deposits]) and the money moves in the
 * role's {@link Items} purse, pushed to the client as 0x0323 before the result text.
 * <p>
 * Amounts: loans, their pay-back and the deposit the player types are in gold (10000 copper);
 * deposit records carry copper, the records' total deposit gold and the total interest copper (as
 * activity.bank.Deposit draws them). Repay option 0 is done, 1 refused.
 */
final class BankFamily implements GameServer.Family {

	/** A loan a role took: the offer's amounts and when it falls due. */
	static final class Loan {
		int offer;
		int money;
		int payBack;
		int pledge;
		long due;
	}

	/** A deposit: copper, rate (0.01 %), when it was made and when its term ends. */
	static final class Deposit {
		int id;
		int money;
		int rate;
		long begin;
		long end;

		boolean matured() {
			return System.currentTimeMillis() >= end;
		}

		int interest() {
			return (int) ((long) money * rate / 10000);
		}
	}

	private static final long DAY = 24L * 3600 * 1000;

	/** The bank's books: every role's loan and deposits; one per {@link World} ({@link #of()}). */
	static final class Books {
		private static World owner;
		private static Books current;

		private final World world;
		final Map<Integer, Loan> loans = new LinkedHashMap<>();
		private final Map<Integer, List<Deposit>> deposits = new LinkedHashMap<>();
		private int nextDeposit = 1;

		private Books(World w) {
			world = w;
		}

		/** The role's deposits, seeded from [deposits] (role|copper|rate|days|days since it was made). */
		List<Deposit> deposits(Roles.Role role) {
			return deposits.computeIfAbsent(role.id, k -> {
				List<Deposit> l = new ArrayList<>();
				long now = System.currentTimeMillis();
				for (String[] r : world.rows("deposits", Integer.toString(role.id))) {
					Deposit d = new Deposit();
					d.id = nextDeposit++;
					d.money = Integer.parseInt(r[1]);
					d.rate = Integer.parseInt(r[2]);
					d.begin = now - Integer.parseInt(r[4]) * DAY;
					d.end = d.begin + Integer.parseInt(r[3]) * DAY;
					l.add(d);
				}
				return l;
			});
		}
	}

	/** The bank's books of the stand-in's current World (a fresh one at every stand-in start). */
	static synchronized Books of() {
		World w = GameServer.world();
		if (Books.owner != w) {
			Books.owner = w;
			Books.current = new Books(w);
		}
		return Books.current;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		Books bank = of();
		Items.Hold h = Services.hold(role);
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x01: {
			r.name = "loan offers";
			List<String[]> offers = w.rows("loans");
			Packet p = c.reply(r, 0x1802, 0);
			p.enter(offers.size());
			for (String[] o : offers) {
				p.enter(Integer.parseInt(o[0]));
				p.enter(Integer.parseInt(o[1]));
				p.enter(Short.parseShort(o[2]));
				p.enter(Integer.parseInt(o[3]));
				p.enter(Integer.parseInt(o[4]));
			}
			c.send(p, "offers=" + offers.size());
			break;
		}
		case 0x03: {
			r.name = "take loan";
			int id = in.decodeInt();
			r.put("offer", id);
			List<String[]> rows = w.rows("loans", Integer.toString(id));
			String tip;
			int option = 1;
			if (rows.isEmpty()) {
				tip = "没有这种贷款。";
			} else if (bank.loans.containsKey(role.id)) {
				tip = "你在本行还有贷款没有归还，不能再贷款。";
			} else if (h.money[Items.YUANBAO] < Integer.parseInt(rows.get(0)[4])) {
				tip = "你的元宝不够抵押。";
			} else {
				String[] o = rows.get(0);
				Loan l = new Loan();
				l.offer = id;
				l.money = Integer.parseInt(o[1]);
				l.payBack = Integer.parseInt(o[3]);
				l.pledge = Integer.parseInt(o[4]);
				l.due = System.currentTimeMillis() + Integer.parseInt(o[2]) * DAY;
				bank.loans.put(role.id, l);
				h.money[Items.JINBI] += l.money * 10000;
				h.money[Items.YUANBAO] -= l.pledge;
				Services.sendMoney(c, r, h);
				tip = "贷款成功，你得到了" + l.money + "金，抵押了" + l.pledge + "元宝。请在" + o[2] + "天内归还" + l.payBack + "金。";
				option = 0;
			}
			Packet p = c.reply(r, 0x1804, option);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		case 0x05: {
			r.name = "loan record";
			Loan l = bank.loans.get(role.id);
			Packet p = c.reply(r, 0x1806, 0);
			p.enter((byte) (l != null ? 1 : 0));
			if (l != null) {
				p.enter(l.money);
				p.enter(l.payBack);
				p.enter(l.pledge);
				p.enter((int) Math.max(0, (l.due - System.currentTimeMillis()) / 1000));
			}
			c.send(p, l == null ? "no loan" : "loan " + l.money + " pay back " + l.payBack);
			break;
		}
		case 0x07: {
			r.name = "repay loan";
			byte how = in.decodeByte();
			r.put("how", how);
			Loan l = bank.loans.get(role.id);
			String tip;
			int option = 1;
			if (l == null || l.due <= System.currentTimeMillis()) {
				tip = "你在本行没有贷款或者贷款已过期，无须还贷。";
			} else if (how == 1 && h.money[Items.JINBI] < l.payBack * 10000) {
				tip = "你的身上没有这么多钱，无法还贷。";
			} else if (how != 1 && how != 2) {
				tip = "没有这种还贷方式。";
			} else {
				bank.loans.remove(role.id);
				if (how == 1) {
					h.money[Items.JINBI] -= l.payBack * 10000;
					h.money[Items.YUANBAO] += l.pledge;
					tip = "还贷成功，付出" + l.payBack + "金，抵押的" + l.pledge + "元宝已经还给你。";
				} else {
					tip = "还贷成功，抵押的" + l.pledge + "元宝抵消了贷款。";
				}
				Services.sendMoney(c, r, h);
				option = 0;
			}
			Packet p = c.reply(r, 0x1808, option);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		case 0x09: {
			r.name = "deposit terms";
			List<String[]> terms = w.rows("deposit terms");
			Packet p = c.reply(r, 0x180A, 0);
			p.enter(terms.size());
			for (String[] t : terms) {
				p.enter(Integer.parseInt(t[0]));
				p.enter(Integer.parseInt(t[1]));
			}
			c.send(p, "terms=" + terms.size());
			break;
		}
		case 0x0B: {
			r.name = "deposit";
			int gold = in.decodeInt();
			short days = in.decodeShort();
			r.put("gold", gold).put("days", days);
			List<String[]> terms = w.rows("deposit terms", Short.toString(days));
			String tip;
			int option = 1;
			if (terms.isEmpty()) {
				tip = "没有这种存款期限。";
			} else if (gold <= 0) {
				tip = "您输入的金币数量有误。";
			} else if (h.money[Items.JINBI] < gold * 10000) {
				tip = "你的身上没有这么多钱。";
			} else {
				List<Deposit> held = bank.deposits(role);
				Deposit d = new Deposit();
				d.id = bank.nextDeposit++;
				d.money = gold * 10000;
				d.rate = Integer.parseInt(terms.get(0)[1]);
				d.begin = System.currentTimeMillis();
				d.end = d.begin + days * DAY;
				held.add(d);
				h.money[Items.JINBI] -= d.money;
				Services.sendMoney(c, r, h);
				tip = "存款成功，你存入了" + gold + "金，期限" + days + "天，到期可得利息" + Services.copper(d.interest()) + "。";
				option = 0;
			}
			Packet p = c.reply(r, 0x180C, option);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		case 0x0D: {
			r.name = "deposit records";
			List<Deposit> l = bank.deposits(role);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Packet p = c.reply(r, 0x180E, 0);
			p.enter(l.size());
			int total = 0, interest = 0;
			for (Deposit d : l) {
				p.enter(d.id);
				p.enter(d.money);
				p.enter(d.rate);
				p.enter(f.format(new Date(d.begin)));
				p.enter(f.format(new Date(d.end)));
				p.enter((byte) (d.matured() ? 1 : 0));
				total += d.money;
				interest += d.interest();
			}
			// the total deposit in gold, the total interest in copper (as activity.bank.Deposit draws them)
			p.enter(total / 10000);
			p.enter(interest);
			c.send(p, "records=" + l.size());
			break;
		}
		case 0x0F: {
			r.name = "withdraw";
			int id = in.decodeInt();
			r.put("record", id);
			Deposit d = null;
			for (Deposit x : bank.deposits(role)) {
				if (x.id == id) {
					d = x;
				}
			}
			String tip;
			int option = 1;
			if (d == null) {
				tip = "没有这笔存款。";
			} else {
				int interest = d.matured() ? d.interest() : 0;
				bank.deposits(role).remove(d);
				h.money[Items.JINBI] += d.money + interest;
				Services.sendMoney(c, r, h);
				tip = "你取出了" + Services.copper(d.money) + (interest > 0 ? "，利息" + Services.copper(interest) : "，存款未到期，没有利息")
						+ "。";
				option = 0;
			}
			Packet p = c.reply(r, 0x1810, option);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		case 0x11: {
			r.name = "exchange rate";
			String[] x = w.rows("bank", "exchange").get(0);
			Packet p = c.reply(r, 0x1812, 0);
			p.enter(Integer.parseInt(x[1]));
			p.enter(Integer.parseInt(x[2]));
			p.enter(Integer.parseInt(x[3]));
			c.send(p, x[1] + " jinquan = " + x[2] + " yuanbao, at most " + x[3]);
			break;
		}
		case 0x13: {
			r.name = "exchange";
			int jinquan = in.decodeInt();
			r.put("jinquan", jinquan);
			String[] x = w.rows("bank", "exchange").get(0);
			int yuanbao = jinquan * Integer.parseInt(x[2]) / Integer.parseInt(x[1]);
			String tip;
			int option = 1;
			if (jinquan <= 0 || jinquan > Integer.parseInt(x[3]) || yuanbao < 1) {
				tip = "兑换的数量不正确。";
			} else if (h.money[Items.JINQUAN] < jinquan) {
				tip = "你没有这么多金券。";
			} else {
				h.money[Items.JINQUAN] -= jinquan;
				h.money[Items.YUANBAO] += yuanbao;
				Services.sendMoney(c, r, h);
				tip = "兑换成功，你用" + jinquan + "金券换到了" + yuanbao + "元宝。";
				option = 0;
			}
			Packet p = c.reply(r, 0x1814, option);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		default:
			break;
		}
	}
}
