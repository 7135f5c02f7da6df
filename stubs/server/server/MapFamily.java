package server;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's map packets (high byte 0x58, the client's
 * net.lorrarix.MapHandler): the map a role stands on (0x5801, from world.txt [maps], [exits],
 * [npcs], [spawns]; its files, description res/0/&lt;description&gt;, layers res/0/&lt;layer&gt;.bin and
 * pictures res/1, are served by {@link ResFamily}) and the client's "map loaded" (0x5826).
 */
final class MapFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x26: {
			r.name = "map loaded";
			Roles.Role role = w.roles.playedBy(c.number);
			if (role != null && r.option == 0) {
				role.inWorld = true;
				r.put("role", role.id).put("map", role.map).put("x", role.x).put("y", role.y);
			}
			MapJobs.loaded(c, r, role);
			Services.mapLoaded(c, r, role);
			SystemJobs.returned(c, r, role);
			break;
		}
		default:
			MapJobs.map(c, in, r);
		}
	}

	/** The [maps] row of a map id, or null. */
	static String[] map(int id) {
		List<String[]> rows = GameServer.world().rows("maps", Integer.toString(id));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A map's name ("" for an unknown id). */
	static String mapName(int id) {
		String[] m = map(id);
		return m == null ? "" : m[2];
	}

	/**
	 * 0x5801 option 0: the role's position and map, then its elements (S-Elements): exits,
	 * NPCs, monsters, map items and chests (server.MapJobs). An unknown map gets option 1 and
	 * the error text.
	 */
	static void sendChangeMap(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		World w = GameServer.world();
		String[] m = map(role.map);
		if (m == null) {
			Packet p = c.reply(r, 0x5801, 1);
			p.enter("地图不存在。");
			c.send(p, "no map " + role.map);
			return;
		}
		String id = m[0];
		MapJobs.beforeEntry(c, r, role);
		Packet p = c.reply(r, 0x5801, 0);
		p.enter((short) role.x);
		p.enter((short) role.y);
		p.enter(role.dir);
		p.enter(Short.parseShort(id));
		p.enter(m[1]); // description file
		p.enter(m[2]); // name
		p.enter(m[3]); // help shown while loading
		p.enter(Byte.parseByte(m[4])); // race
		p.enter(Byte.parseByte(m[5])); // map type
		p.enter(Byte.parseByte(m[6])); // dungeon type
		p.enter(Integer.parseInt(m[7])); // chest refresh
		p.enter((short) 0); // no name picture

		List<String[]> exits = w.rows("exits", id);
		p.enter((byte) exits.size());
		for (String[] e : exits) {
			// S-MapProp of the destination, then the exit's cells
			p.enter(mapName(Integer.parseInt(e[1])));
			p.enter((byte) 0); // portal type
			p.enter((byte) 0); // not a dungeon
			p.enter(Integer.parseInt(e[5])); // lowest level
			p.enter(Integer.parseInt(e[6])); // highest level
			p.enter((byte) 0); // notes
			p.enter((byte) 0); // items needed
			p.enter((byte) 0); // items taken
			p.enter((byte) 0); // no guild manor
			String[] cells = e[4].trim().split("\\s+");
			p.enter((byte) cells.length);
			for (String cell : cells) {
				String[] xy = cell.split(",");
				p.enter(Byte.parseByte(xy[0]));
				p.enter(Byte.parseByte(xy[1]));
			}
		}

		List<String[]> npcs = w.rows("npcs", id);
		p.enter((byte) npcs.size());
		for (String[] n : npcs) {
			p.enter(Byte.parseByte(n[1])); // cell x, y
			p.enter(Byte.parseByte(n[2]));
			p.enter(Integer.parseInt(n[3])); // id
			p.enter(n[4]); // name
			p.enter(n[5]); // title
			p.enter(Byte.parseByte(n[6])); // race
			p.enter((byte) 0);
			p.enter((byte) 0);
			p.enter(Integer.decode(n[7])); // services (the NPC menu's action mask)
			p.enter(n[8]); // dialog
			p.enter((byte) 0); // chat rate
			p.enter((byte) 0); // chat lines
			p.enter((short) 0);
			p.enter((byte) 0); // cure
			p.enter(Short.parseShort(n[9])); // name picture, res/11/<n>.png
			p.enter(Short.parseShort(n[10])); // picture, res/4/<n>.png
			p.enter(Short.parseShort(n[11])); // animation, res/13/<n>_*.bin (0 = none)
			p.enter((byte) 0); // shadow
		}

		List<String[]> spawns = w.rows("spawns", id);
		p.enter((byte) spawns.size());
		for (String[] s : spawns) {
			p.enter(Byte.parseByte(s[1])); // cell x, y
			p.enter(Byte.parseByte(s[2]));
			p.enter(Integer.parseInt(s[3])); // monster ([monsters], 0x7306)
			p.enter(Short.parseShort(s[4])); // look
			p.enter(Byte.parseByte(s[5])); // dead
		}
		MapJobs.enterMapItems(p, role);
		MapJobs.enterChests(p, role);
		c.send(p, "map " + id + " " + m[2] + " at " + role.x + "," + role.y + " exits=" + exits.size()
				+ " npcs=" + npcs.size() + " monsters=" + spawns.size());
	}
}
