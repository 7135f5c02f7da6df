package server;

import common.Consts;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's login and role packets (high byte 0x00, the client's
 * net.lorrarix.WelcomeHandler): the game-server login with the verify code 0x8007 handed out,
 * the role list, create, delete, enter the game and leave it. Replies follow WelcomeHandler.parse,
 * data.welcome.DataRolesList and CreateHero; the options are the ones activity.system.RolesList
 * shows texts for.
 */
final class WelcomeFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x10: {
			r.name = "game login";
			int loginId = in.decodeInt();
			String verify = in.decodeString();
			int roleId = in.decodeInt();
			r.put("loginID", loginId).put("verify", verify).put("roleID", roleId);
			r.put("mobile", in.decodeByte()).put("series", in.decodeByte());
			r.put("cocode", GameServer.decodeAs(in, Consts.COCODE));
			World.Login login = w.logins.get(loginId);
			if (login == null || !login.verify.equals(verify)) {
				c.send(c.reply(r, 0x0011, 3), "wrong verify code");
				break;
			}
			c.login = login;
			c.account = login.account;
			// quick enter names the role to join: option 1, then the join reply follows
			Roles.Role quick = roleId == 0 ? null : w.roles.get(roleId);
			boolean join = quick != null && quick.account.equals(c.account);
			Packet p = c.reply(r, 0x0011, join ? 1 : 0);
			List<String[]> jobs = w.rows("jobs");
			p.enter((byte) jobs.size());
			for (String[] j : jobs) {
				p.enter(j[2]);
			}
			c.send(p, "account=" + c.account + (join ? " joins " + quick : ""));
			if (join) {
				join(c, r, quick);
			} else {
				Entry.sendRoles(c, r, c.account);
			}
			break;
		}
		case 0x14:
			r.name = "roles";
			// a game-server request: the login server leaves it unanswered (MainMenu sends it on
			// the login connection before the redirect head; an answer there would cancel a quick
			// enter's wait for 0x0019)
			if (c.login != null) {
				Entry.sendRoles(c, r, c.account);
			}
			break;
		case 0x16: {
			r.name = "create role";
			String name = in.decodeString();
			byte race = in.decodeByte();
			byte prof = in.decodeByte();
			byte head = in.decodeByte();
			byte sex = in.decodeByte();
			r.put("name", name).put("race", race).put("prof", prof).put("head", head).put("sex", sex);
			int option = c.account == null ? 8 : w.roles.create(c.account, name, race, prof, head, sex);
			Packet p = c.reply(r, 0x0017, option);
			if (option == 0) {
				Roles.Role role = w.roles.byName(name);
				p.enter(role.id);
				p.enter(role.level);
				c.send(p, "created " + role);
				Entry.sendRoles(c, r, c.account);
			} else {
				c.send(p, option == 1 ? "name taken" : "refused");
			}
			break;
		}
		case 0x18: {
			r.name = "join game";
			r.put("roleID", r.id);
			Roles.Role role = w.roles.get(r.id);
			if (role == null || c.account == null || !role.account.equals(c.account)) {
				c.send(c.reply(r, 0x0019, 1), "not this account's role");
				break;
			}
			join(c, r, role);
			break;
		}
		case 0x20: {
			r.name = "exit game";
			short x = in.decodeShort();
			short y = in.decodeShort();
			byte dir = in.decodeByte();
			r.put("x", x).put("y", y).put("dir", dir);
			Roles.Role role = w.roles.playedBy(c.number);
			if (role != null) {
				role.x = x;
				role.y = y;
				role.dir = dir;
				role.conn = 0;
				role.inWorld = false;
			}
			break;
		}
		case 0x24: {
			r.name = "delete role";
			int roleId = in.decodeInt();
			r.put("roleID", roleId);
			boolean done = c.account != null && w.roles.delete(c.account, roleId);
			c.send(c.reply(r, 0x0025, done ? 0 : 1), done ? "deleted " + roleId : "refused");
			break;
		}
		case 0x28:
			MapJobs.bulletin(c, in, r);
			break;
		case 0x30:
			r.name = "stop (speed report)";
			break;
		}
	}

	/**
	 * 0x0019 option 0 (S-ABILITY, S-ROLEDATA, GM or not); then the new-player guide for a role
	 * that has not seen it (the world follows its 0x0232), or everything the loader waits for.
	 */
	static void join(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		role.conn = c.number;
		Packet p = c.reply(r, 0x0019, 0);
		Entry.enterAbility(p, role);
		Entry.enterRoleData(p, role);
		// 1: a game master, who may mute players (Consts.FORBIDTALK; world.txt [gm roles])
		p.enter((byte) (Social.of(GameServer.world()).isGm(role.name) ? 1 : 0));
		c.send(p, "joined " + role);
		if (!role.guided) {
			Entry.sendGuide(c, r, role);
		} else {
			Entry.enter(c, r, role);
		}
	}
}
