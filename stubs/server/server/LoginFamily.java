package server;

import common.Consts;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the login server (high byte 0x80, the client's net.lorrarix.LoginHandler): notices,
 * bind texts, register, login and server list, choose a game server, change password, user
 * agreement. Replies follow the client's parsers (LoginHandler.parse, data.ServerList,
 * data.LoginNote); option numbers follow the texts activity.system.MainMenu shows for them.
 */
final class LoginFamily implements GameServer.Family {

	private static final String[] BIND_KEYS = { "number", "bindCmd", "bindNote", "bindConfirm", "bindDone",
			"unbindCmd", "unbindNote", "unbindConfirm", "unbindDone", "findCmd", "findNote", "findConfirm",
			"findDone" };

	private static final String NAME = "[A-Za-z0-9]{3,11}";
	private static final String PASSWORD = "[A-Za-z0-9]{6,8}";

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "notices";
			r.put("cocode", GameServer.decodeAs(in, Consts.COCODE));
			List<String[]> notices = w.rows("notices");
			Packet p = c.reply(r, 0x8001, 0);
			p.enter((byte) notices.size());
			for (String[] n : notices) {
				p.enter(n[0]);
				p.enter(n[1]);
			}
			p.enter(w.value("urls", "home"));
			p.enter(w.value("urls", "exit"));
			p.enter(w.value("urls", "update"));
			c.send(p, "notices=" + notices.size());
			break;
		}
		case 0x0A: {
			r.name = "bind texts";
			Packet p = c.reply(r, 0x800B, 0);
			for (String k : BIND_KEYS) {
				p.enter(w.value("bind", k));
			}
			c.send(p, "number=" + w.value("bind", "number"));
			break;
		}
		case 0x02: {
			r.name = "register";
			String account = in.decodeString();
			String password = in.decodeString();
			String password1 = in.decodeString();
			r.put("account", account).put("password", password).put("password1", password1);
			r.put("wapNet", in.decodeByte()).put("cocode", GameServer.decodeAs(in, Consts.COCODE));
			r.put("platform", in.decodeString());
			// 3 bad account, 4 bad password, 5 passwords differ, 6 account taken (MainMenu.REGISTER)
			int option = !account.matches(NAME) ? 3
					: !password.matches(PASSWORD) ? 4
					: !password.equals(password1) ? 5
					: w.accounts.containsKey(account) ? 6 : 0;
			Packet p = c.reply(r, 0x8003, option);
			if (option == 0) {
				World.Account a = new World.Account(account, password, (byte) 0);
				w.accounts.put(account, a);
				c.account = account;
				enterServerList(p, w, a);
			}
			c.send(p, option == 0 ? "registered " + account : "refused");
			break;
		}
		case 0x04: {
			r.name = "login";
			String account = in.decodeString();
			String password = in.decodeString();
			int serverID = in.decodeInt();
			r.put("account", account).put("password", password).put("serverID", serverID);
			r.put("wapNet", in.decodeByte()).put("cocode", GameServer.decodeAs(in, Consts.COCODE));
			World.Account a = w.accounts.get(account);
			World.ServerEntry s = w.server(serverID);
			// 4 unknown account, 5 wrong password; with no server asked: 1 and the server list;
			// a stored server: 0 and an unasked 0x8007, or 2 (maintenance) / 3 (unknown) and the list
			int option = a == null ? 4
					: !a.password.equals(password) ? 5
					: serverID == 0 ? 1
					: s == null ? 3
					: s.state == -1 ? 2 : 0;
			Packet p = c.reply(r, 0x8005, option);
			if (a != null && option != 5) {
				c.account = account;
			}
			if (option >= 1 && option <= 3) {
				enterServerList(p, w, a);
			}
			c.send(p, option == 0 || option == 1 ? "logged in " + account : option <= 3 ? "server list" : "refused");
			if (option == 0) {
				connect(c, r, w, s);
			}
			break;
		}
		case 0x06: {
			r.name = "connect game server";
			int serverID = in.decodeInt();
			r.put("serverID", serverID);
			World.ServerEntry s = w.server(serverID);
			World.Account a = c.account == null ? null : w.accounts.get(c.account);
			// 1 not logged in, 3 no such server, 2 maintenance, 6 full (the last three with the list)
			int option = a == null ? 1 : s == null ? 3 : s.state == -1 ? 2 : s.state == 2 ? 6 : 0;
			if (option == 0) {
				connect(c, r, w, s);
			} else {
				Packet p = c.reply(r, 0x8007, option);
				if (option != 1) {
					p.enter(a.bound);
					enterServers(p, w);
				}
				c.send(p, "refused");
			}
			break;
		}
		case 0x08: {
			r.name = "change password";
			String account = in.decodeString();
			String old = in.decodeString();
			String password = in.decodeString();
			String password1 = in.decodeString();
			r.put("account", account).put("old", old).put("password", password).put("password1", password1);
			World.Account a = w.accounts.get(account);
			String reason = a == null || !a.password.equals(old) ? "账号或旧密码错误。"
					: !password.equals(password1) ? "两次输入的新密码不一致。"
					: !password.matches(PASSWORD) ? "密码只能由6-8位长度的字母或数字组成。" : null;
			Packet p = c.reply(r, 0x8009, reason == null ? 0 : 1);
			if (reason == null) {
				a.password = password;
			} else {
				p.enter(reason);
			}
			c.send(p, reason == null ? "changed " + account : "refused");
			break;
		}
		case 0x12: {
			r.name = "user agreement";
			Packet p = c.reply(r, 0x8013, 0);
			StringBuilder sb = new StringBuilder();
			for (String[] line : w.rows("agreement")) {
				sb.append(sb.length() > 0 ? "/m" : "").append(String.join("|", line));
			}
			p.enter(sb.toString());
			c.send(p, "chars=" + sb.length());
			break;
		}
		}
	}

	/** 0x8007 option 0: the chosen game server, which is this stand-in's own address. */
	private static void connect(GameServer.Conn c, Request r, World w, World.ServerEntry s) throws IOException {
		World.Login l = w.newLogin(c.account, s.id);
		w.accounts.get(c.account).lastServer = s.id;
		Packet p = c.reply(r, 0x8007, 0);
		p.enter(s.id);
		p.enter(GameServer.host());
		p.enter(GameServer.port());
		p.enter((short) w.intValue("login", "redirect"));
		p.enter((byte) w.intValue("login", "reconn"));
		p.enter(l.id);
		p.enter(l.verify);
		c.awaitRedirect = true;
		c.send(p, "server=" + s.id + " " + GameServer.host() + ":" + GameServer.port() + " loginID=" + l.id);
	}

	/** isBind, ServerList, LoginNote (0x8003 option 0, 0x8005 options 1-3). */
	private static void enterServerList(Packet p, World w, World.Account a) {
		p.enter(a.bound);
		enterServers(p, w);
		List<String[]> note = w.rows("login", "note");
		if (note.isEmpty()) {
			p.enter((byte) 0);
		} else {
			p.enter((byte) 1);
			p.enter(note.get(0)[1]);
			p.enter(note.get(0)[2]);
		}
	}

	/** data.ServerList: byte areas; per area string name, byte n, n x (int id, string name, byte state). */
	private static void enterServers(Packet p, World w) {
		List<String> areas = w.areas();
		p.enter((byte) areas.size());
		for (String area : areas) {
			p.enter(area);
			byte n = 0;
			for (World.ServerEntry s : w.servers) {
				n += s.area.equals(area) ? 1 : 0;
			}
			p.enter(n);
			for (World.ServerEntry s : w.servers) {
				if (s.area.equals(area)) {
					p.enter(s.id);
					p.enter(s.name);
					p.enter(s.state);
				}
			}
		}
	}
}
