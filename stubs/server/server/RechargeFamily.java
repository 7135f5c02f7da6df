package server;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's recharge packets (high byte 0x12, the client's
 * net.lorrarix.RechargeHandler; screen activity.system.Recharge): the price lists and agreements
 * (0x1200 → 0x1201, S-RECHARGE, then the recharge notice 0x1205, which ends the screen's wait),
 * a recharge card (0x1202 → 0x1203), the exchange of yuanbao for jinquan (0x1206 → 0x1207, and the
 * new money 0x0323) and the notice after exchanging (0x1208, no reply). Data: world.txt [recharge],
 * [recharge sms], [recharge cards].
 * <p>
 * Recharging is billing: the stand-in answers every card "not paid" and credits nothing (the SMS
 * channels are sent by the phone itself, to the SMS device stand-in, and never reach this server).
 * Exchanging moves the role's own yuanbao into jinquan at [recharge] rate.
 */
final class RechargeFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "recharge lists";
			byte version = in.decodeByte();
			r.put("version", version);
			sendLists(c, r);
			Packet p = c.reply(r, 0x1205, 0);
			p.enter(w.value("recharge", "caption"));
			p.enter(w.value("recharge", "introduction"));
			p.enter(w.value("recharge", "notice"));
			c.send(p, "recharge notice");
			break;
		}
		case 0x02: {
			r.name = "recharge card";
			int pid = in.decodeInt();
			short money = in.decodeShort();
			String card = in.decodeString();
			String password = in.decodeString();
			r.put("pid", pid).put("money", money).put("card", card).put("password", password);
			// billing: never paid, nothing credited
			Packet p = c.reply(r, 0x1203, 0);
			String text = w.value("recharge", "unpaid").replace("{money}", Short.toString(money));
			p.enter(text);
			c.send(p, "card unpaid: " + text);
			break;
		}
		case 0x06: {
			r.name = "exchange";
			int yuanbao = in.decodeInt();
			r.put("yuanbao", yuanbao);
			Roles.Role role = Services.role(c);
			if (role == null) {
				return;
			}
			Items.Hold h = Items.of().of(role.id);
			if (yuanbao <= 0 || yuanbao > h.money[Items.YUANBAO]) {
				Packet p = c.reply(r, 0x1207, 1);
				String text = w.value("recharge", "tooLittle").replace("{have}", Integer.toString(h.money[Items.YUANBAO]));
				p.enter(text);
				c.send(p, text);
				break;
			}
			int jinquan = yuanbao * Integer.parseInt(w.value("recharge", "rate"));
			h.money[Items.YUANBAO] -= yuanbao;
			h.money[Items.JINQUAN] += jinquan;
			Services.sendMoney(c, r, h);
			Packet p = c.reply(r, 0x1207, 0);
			p.enter(yuanbao);
			p.enter(jinquan);
			c.send(p, "exchanged " + yuanbao + " yuanbao for " + jinquan + " jinquan");
			break;
		}
		case 0x08:
			r.name = "exchange done";
			break;
		}
	}

	/** 0x1201: S-RECHARGE (data.recharge.RechargeInfo.read): the SMS channels, the cards, the agreements. */
	private static void sendLists(GameServer.Conn c, Request r) throws IOException {
		World w = GameServer.world();
		Packet p = c.reply(r, 0x1201, 0);
		p.enter(Byte.parseByte(w.value("recharge", "version")));
		// [recharge sms]: name|area|notice|service|number:code:yuan:yuanbao:bonus ...
		List<String[]> sms = w.rows("recharge sms");
		p.enter((byte) sms.size());
		for (String[] s : sms) {
			p.enter(s[0]);
			String[] kinds = s[4].trim().split("\\s+");
			p.enter((byte) kinds.length);
			for (String k : kinds) {
				String[] v = k.split(":");
				p.enter(v[0]);
				p.enter(v[1]);
				p.enter(Byte.parseByte(v[2]));
				p.enter(Short.parseShort(v[3]));
				p.enter(Short.parseShort(v[4]));
			}
			p.enter(s[1]);
			p.enter(s[2]);
			p.enter(s[3]);
		}
		p.enter(w.value("recharge", "smsAgreement"));
		// [recharge cards]: pid|name|yuan:yuanbao:bonus ...
		List<String[]> cards = w.rows("recharge cards");
		p.enter((byte) cards.size());
		for (String[] card : cards) {
			p.enter(Integer.parseInt(card[0]));
			p.enter(card[1]);
			String[] amounts = card[2].trim().split("\\s+");
			p.enter((byte) amounts.length);
			for (String a : amounts) {
				String[] v = a.split(":");
				p.enter(Short.parseShort(v[0]));
				p.enter(Short.parseShort(v[1]));
				p.enter(Short.parseShort(v[2]));
			}
		}
		p.enter(w.value("recharge", "cardAgreement"));
		c.send(p, "recharge lists sms=" + sms.size() + " cards=" + cards.size());
	}
}
