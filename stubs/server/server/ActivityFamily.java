package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's online-activity board (high byte 0x17, the client's
 * net.lorrarix.ActivityHandler; screen activity.user.ActionBbs): the activity running now
 * (0x1700 → 0x1701, id -1 when none), its details (0x1702 → 0x1703), today's activities and the
 * ones that follow (0x1704 → 0x1705) and the details of one of them (0x1706 → 0x1707). Data:
 * world.txt [activities].
 */
final class ActivityFamily implements GameServer.Family {

	/** [activities] list names: today's board and the ones that follow. */
	static final String TODAY = "today", LATER = "later";

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "activity now";
			String[] now = now();
			Packet p = c.reply(r, 0x1701, 0);
			p.enter(now == null ? (short) -1 : Short.parseShort(now[1]));
			p.enter(now == null ? "" : now[4]);
			c.send(p, now == null ? "no activity" : "activity " + now[1] + " " + now[2]);
			break;
		}
		case 0x02: {
			r.name = "activity details";
			short id = in.decodeShort();
			r.put("id", id);
			String[] a = find(TODAY, id);
			Packet p = c.reply(r, 0x1703, 0);
			p.enter(a == null ? w.value("activity texts", "none") : a[5]);
			c.send(p, "details of " + id);
			break;
		}
		case 0x04: {
			r.name = "activity board";
			List<String[]> today = list(TODAY), later = list(LATER);
			Packet p = c.reply(r, 0x1705, 0);
			for (List<String[]> l : List.of(today, later)) {
				p.enter((byte) l.size());
				for (String[] a : l) {
					p.enter(Short.parseShort(a[1]));
					p.enter(a[2]);
					p.enter(a[3]);
				}
			}
			c.send(p, "board today=" + today.size() + " later=" + later.size());
			break;
		}
		case 0x06: {
			r.name = "activity entry";
			byte type = in.decodeByte();
			short id = in.decodeShort();
			r.put("type", type).put("id", id);
			String[] a = find(type == 0 ? TODAY : LATER, id);
			Packet p = c.reply(r, 0x1707, 0);
			p.enter(a == null ? w.value("activity texts", "none") : a[5]);
			c.send(p, "entry " + type + "/" + id);
			break;
		}
		}
	}

	/** The rows of one list: list|id|title|time|summary|details|now (1 = running now). */
	private static List<String[]> list(String name) {
		List<String[]> out = new ArrayList<>();
		for (String[] a : GameServer.world().rows("activities")) {
			if (a[0].equals(name)) {
				out.add(a);
			}
		}
		return out;
	}

	private static String[] find(String name, short id) {
		for (String[] a : list(name)) {
			if (Short.parseShort(a[1]) == id) {
				return a;
			}
		}
		return null;
	}

	/** Today's activity marked as running now, or null. */
	private static String[] now() {
		for (String[] a : list(TODAY)) {
			if (a[6].equals("1")) {
				return a;
			}
		}
		return null;
	}
}
