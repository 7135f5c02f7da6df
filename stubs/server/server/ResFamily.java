package server;

import common.Consts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the resource server (high byte 0xFF, the client's net.lorrarix.ResHandler): the
 * version check and the file downloads, served from stubs/server/res/&lt;store id&gt;/&lt;file name&gt;.
 */
final class ResFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "check version";
			byte main = in.decodeByte();
			byte sub = in.decodeByte();
			short resource = in.decodeShort();
			r.put("main", main).put("sub", sub).put("resource", resource);
			int client = main * 256 + sub;
			int server = Consts.VERSION_MAIN * 256 + Consts.VERSION_SUB;
			// 0 up to date, 1 update to this server's resource version, 2 client too old, 4 client newer
			int option = client < server ? 2 : client > server ? 4 : resource == w.resourceVersion ? 0 : 1;
			Packet p = c.reply(r, 0xFF01, option);
			if (option == 1) {
				p.enter(Consts.VERSION_MAIN);
				p.enter(Consts.VERSION_SUB);
				p.enter(w.resourceVersion);
				byte clear = (byte) w.intValue("version", "clear");
				p.enter(clear);
				if (clear == 0) {
					enterItems(p, w.rows("version", "update"));
					enterItems(p, w.rows("version", "delete"));
				}
			}
			c.send(p, "resource=" + w.resourceVersion);
			break;
		}
		case 0x02: {
			r.name = "download";
			byte group = in.decodeByte();
			byte n = in.decodeByte();
			r.put("group", group);
			byte[] stores = new byte[n];
			String[] names = new String[n];
			StringBuilder files = new StringBuilder();
			for (int i = 0; i < n; i++) {
				stores[i] = in.decodeByte();
				names[i] = in.decodeString();
				files.append(i > 0 ? "," : "").append(stores[i]).append('/').append(names[i]);
			}
			r.put("files", files.toString());
			// net.lorrarix.ResInfo: byte n; per file int size (0 = missing) and its bytes
			Packet p = c.reply(r, 0xFF03, r.option);
			p.enter(n);
			int missing = 0;
			for (int i = 0; i < n; i++) {
				Path f = GameServer.dir().resolve("res").resolve(Integer.toString(stores[i])).resolve(names[i]);
				byte[] data = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
				missing += data.length == 0 ? 1 : 0;
				p.enter(data.length);
				p.enter(data);
			}
			c.send(p, "files=" + files + (missing > 0 ? " missing=" + missing : ""));
			break;
		}
		}
	}

	/** byte count, then per row "update|store|file file ...": byte store, short n, n strings. */
	private static void enterItems(Packet p, List<String[]> rows) {
		p.enter((byte) rows.size());
		for (String[] row : rows) {
			String[] names = row[2].strip().split("\\s+");
			p.enter(Byte.parseByte(row[1]));
			p.enter((short) names.length);
			for (String name : names) {
				p.enter(name);
			}
		}
	}
}
