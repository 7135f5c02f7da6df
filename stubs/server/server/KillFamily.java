package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's bounty board (high byte 0x11, the client's
 * net.lorrarix.KillHandler): the open bounties (paged), a bounty's detail, issuing one on a player
 * (its money leaves the issuer's bag at once), the bounties a role issued and those it may claim,
 * and the judging: the issuer confirms (the reward becomes the finisher's to claim) or refuses
 * (the money is kept) a bounty that waits for its word; the finisher claims a confirmed one. The
 * bounties are {@link Services#bounties} (seeded from world.txt [bounties]); a bounty lasts
 * [npc rules] bountyHours. Money types follow adapter.Money: 0 copper, 1 jinquan.
 * <p>
 * States: 0 open, 1 done (the finisher may claim), 2 waiting for the issuer, 3 closed, 4 expired.
 * Options: issue 1 no such player, 2 yourself, 3 not enough money, 4 no money given; judge 1 not
 * yours to judge or claim.
 */
final class KillFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x00:
			issue(c, in, r, role);
			break;
		case 0x02:
			personal(c, in, r, role);
			break;
		case 0x04:
			view(c, in, r);
			break;
		case 0x06:
			detail(c, in, r);
			break;
		case 0x08:
			judge(c, in, r, role);
			break;
		default:
			break;
		}
	}

	private static Services.Bounty bounty(int id) {
		for (Services.Bounty b : Services.of().bounties) {
			if (b.id == id) {
				return b;
			}
		}
		return null;
	}

	/** The profession of a player by name (a role, or one of [people]); -1 when no such player. */
	private static int profOf(String name) {
		Roles.Role r = GameServer.world().roles.byName(name);
		if (r != null) {
			return r.prof;
		}
		for (String[] p : GameServer.world().rows("people")) {
			if (p[1].equals(name)) {
				return Integer.parseInt(p[3]);
			}
		}
		return -1;
	}

	/** 0x1104 → 0x1105: the open bounties, a page from an index. */
	private static void view(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "bounty list";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		short from = in.decodeShort();
		byte count = in.decodeByte();
		r.put("npc", x + "," + y).put("from", from).put("count", count);
		List<Services.Bounty> open = new ArrayList<>();
		for (Services.Bounty b : Services.of().bounties) {
			if (b.state == 0) {
				open.add(b);
			}
		}
		List<Services.Bounty> page = open.subList(Math.min(from, open.size()),
				Math.min(from + Math.max(count, 0), open.size()));
		Packet p = c.reply(r, 0x1105, 0);
		p.enter(open.size());
		p.enter((byte) page.size());
		StringBuilder sb = new StringBuilder();
		for (Services.Bounty b : page) {
			p.enter(b.id);
			p.enter(b.target);
			p.enter(b.targetProf);
			p.enter(b.issuerName);
			p.enter(b.issuerProf);
			p.enter(b.moneyType);
			p.enter(b.money);
			sb.append(' ').append(b.id).append(':').append(b.target);
		}
		c.send(p, "bounties " + page.size() + "/" + open.size() + sb);
	}

	/** 0x1106 → 0x1107: a bounty's detail, with the hours and minutes it has left. */
	private static void detail(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "bounty detail";
		int id = in.decodeInt();
		r.put("bounty", id);
		Services.Bounty b = bounty(id);
		Packet p = c.reply(r, 0x1107, b == null ? 1 : 0);
		if (b == null) {
			p.enter("没有这个悬赏。");
			c.send(p, "no bounty " + id);
			return;
		}
		long hours = Long.parseLong(GameServer.world().value("npc rules", "bountyHours"));
		long left = Math.max(0, (b.issuedAt + hours * 3600_000L - System.currentTimeMillis()) / 60_000L);
		p.enter(b.target);
		p.enter(b.targetProf);
		p.enter(b.issuerName);
		p.enter(b.issuerProf);
		p.enter(b.moneyType);
		p.enter(b.money);
		p.enter(b.state);
		p.enter((byte) (left / 60));
		p.enter((byte) (left % 60));
		p.enter(b.explain);
		c.send(p, "bounty " + id + " on " + b.target + " state=" + b.state);
	}

	/** 0x1100 → 0x1101: issues a bounty on a player; the reward leaves the issuer's money now. */
	private static void issue(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "issue bounty";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		String target = in.decodeString().trim();
		byte type = in.decodeByte();
		int money = in.decodeInt();
		String explain = in.decodeString();
		r.put("npc", x + "," + y).put("target", target).put("moneyType", type).put("money", money)
				.put("explain", explain);
		Items.Hold h = Services.hold(role);
		int prof = profOf(target);
		int option = Services.check(role, x, y, Services.KILL) != 0 || prof < 0 ? 1 : target.equals(role.name) ? 2
				: money <= 0 ? 4 : Services.money(h, type) < money ? 3 : 0;
		String[] why = { "", "没有这个玩家：" + target + "。", "不能悬赏你自己。", "你没有这么多" + (type == 1 ? "金券" : "钱") + "。",
				"请输入赏金。" };
		Packet p = c.reply(r, 0x1101, option);
		if (option != 0) {
			p.enter(why[option]);
			c.send(p, why[option]);
			return;
		}
		Services s = Services.of();
		Services.Bounty b = new Services.Bounty();
		b.id = s.nextBounty++;
		b.target = target;
		b.targetProf = (byte) prof;
		b.issuer = role.id;
		b.issuerName = role.name;
		b.issuerProf = role.prof;
		b.moneyType = type;
		b.money = money;
		b.explain = explain;
		b.finishName = "";
		b.issuedAt = System.currentTimeMillis();
		s.bounties.add(b);
		Services.addMoney(h, type, -money);
		r.put("bounty", b.id);
		String text = "悬赏已发布：击败【" + target + "】者可得" + Services.money(type, money) + "。";
		p.enter(text);
		c.send(p, text);
		Services.sendMoney(c, r, h);
	}

	/** 0x1102 → 0x1103: option 0 the bounties the role issued, 1 those it finished (to claim). */
	private static void personal(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = r.option == 0 ? "my bounties" : "my rewards";
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("npc", x + "," + y);
		List<Services.Bounty> mine = new ArrayList<>();
		for (Services.Bounty b : Services.of().bounties) {
			if (r.option == 0 ? b.issuer == role.id : b.finisher == role.id && (b.state == 1 || b.state == 3)) {
				mine.add(b);
			}
		}
		Packet p = c.reply(r, 0x1103, r.option);
		p.enter((byte) mine.size());
		StringBuilder sb = new StringBuilder();
		for (Services.Bounty b : mine) {
			p.enter(b.id);
			p.enter(b.target);
			p.enter(b.targetProf);
			p.enter(b.moneyType);
			p.enter(b.money);
			p.enter(b.state);
			if (b.state == 2) {
				p.enter(b.finishName);
				p.enter(b.finishProf);
			}
			sb.append(' ').append(b.id).append(':').append(b.target).append('=').append(b.state);
		}
		c.send(p, r.name + "=" + mine.size() + sb);
	}

	/**
	 * 0x1108 → 0x1109: option 0 the finisher claims a done bounty (the money is its now); option 1
	 * the issuer confirms a waiting one (it is the finisher's to claim; another player's claim is
	 * paid at once), 2 refuses it (closed, the money is kept).
	 */
	private static void judge(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = r.option == 0 ? "claim bounty" : r.option == 1 ? "confirm bounty" : "refuse bounty";
		int id = in.decodeInt();
		r.put("bounty", id);
		Services.Bounty b = bounty(id);
		Items.Hold h = Services.hold(role);
		boolean ok = b != null && (r.option == 0 ? b.finisher == role.id && b.state == 1
				: b.issuer == role.id && b.state == 2);
		Packet p = c.reply(r, 0x1109, ok ? 0 : 1);
		String text;
		if (!ok) {
			text = "你不能处理这个悬赏。";
		} else if (r.option == 0) {
			b.state = 3;
			Services.addMoney(h, b.moneyType, b.money);
			text = "领取了赏金" + Services.money(b.moneyType, b.money) + "。";
		} else if (r.option == 1) {
			b.state = b.finisher != 0 ? (byte) 1 : 3;
			text = "已确认，赏金" + Services.money(b.moneyType, b.money) + "归【" + b.finishName + "】所有。";
		} else {
			b.state = 3;
			text = "已拒付，赏金由系统收取。";
		}
		p.enter(text);
		c.send(p, text + (b == null ? "" : " state=" + b.state));
		if (ok && r.option == 0) {
			Services.sendMoney(c, r, h);
		}
	}
}
