package server;

import java.io.IOException;

import net.Packet;

/**
 * Stand-in for the game server's role packets (high byte 0x02, the client's
 * net.lorrarix.RoleHandler). So far: the end of the new-player guide (0x0232), after which the
 * role enters the world ({@link Entry#enter}); settings, help, rankings and battle phrases
 * ({@link SystemJobs}).
 */
final class RoleFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x02: // stat points, another player, auto-fight, status, hang, war revive time
		case 0x06:
		case 0x24:
		case 0x28:
		case 0x35:
		case 0x37:
		case 0x42:
			CharacterJobs.role(c, in, r);
			break;
		case 0x08: // settings, help, rankings, battle phrases
		case 0x10:
		case 0x12:
		case 0x20:
		case 0x22:
		case 0x33:
		case 0x39:
			SystemJobs.role(c, in, r);
			break;
		case 0x32: {
			r.name = "guide over";
			Roles.Role role = w.roles.playedBy(c.number);
			if (role != null) {
				role.guided = true;
				Entry.enter(c, r, role);
			}
			break;
		}
		case 0x44: {
			// the contest rankings (ArenaTopList): option = board, then tab, first row, rows
			r.name = "contest ranking";
			byte tab = in.decodeByte();
			short begin = in.decodeShort();
			byte count = in.decodeByte();
			r.put("board", (int) r.option).put("tab", tab).put("begin", begin).put("count", count);
			Packet p = AthlFamily.current.ranking(c, r, r.option, tab, begin, count);
			if (p != null) {
				c.send(p, "ranking board=" + r.option + " tab=" + tab);
			}
			break;
		}
		}
	}
}
