package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server-side data: the in-memory state of {@link GameServer}, seeded from
 * the one data file beside it (stubs/server/world.txt). Every handler reads and changes this state,
 * so what one request changes the next one sees. Nothing is written back to the file.
 * <p>
 * File format: a line "[name]" starts a section; every other line is one row of fields separated
 * by "|"; blank lines and lines starting with "#" are skipped. Sections hold either key rows
 * ("key|value...", read with {@link #value}) or table rows (read with {@link #rows}); later parts
 * add their own sections the same way.
 */
public final class World {

	/** An account of the login server. */
	public static final class Account {
		public final String name;
		public String password;
		/** 1 when a phone is bound (the isBind byte of 0x8003/0x8005/0x8007). */
		public byte bound;
		/** The game server last entered, 0 for none. */
		public int lastServer;

		Account(String name, String password, byte bound) {
			this.name = name;
			this.password = password;
			this.bound = bound;
		}
	}

	/** A game server entry of the server list. */
	public static final class ServerEntry {
		public final String area;
		public final int id;
		public final String name;
		/** -1 maintenance, 0 good, 1 busy, 2 full. */
		public byte state;

		ServerEntry(String area, int id, String name, byte state) {
			this.area = area;
			this.id = id;
			this.name = name;
			this.state = state;
		}
	}

	/** A game-server login handed out by 0x8007 (gameServerLoginID and verify). */
	public static final class Login {
		public final int id;
		public final String account;
		public final int serverId;
		public final String verify;

		Login(int id, String account, int serverId, String verify) {
			this.id = id;
			this.account = account;
			this.serverId = serverId;
			this.verify = verify;
		}
	}

	private final Map<String, List<String[]>> sections = new LinkedHashMap<>();

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final List<ServerEntry> servers = new ArrayList<>();
	public final Map<Integer, Login> logins = new LinkedHashMap<>();
	/** The client resource version this server holds (0xFF01). */
	public short resourceVersion;
	/** Every account's roles (world.txt [roles]), changed by create, delete and enter. */
	public Roles roles;
	private int nextLoginId = 1;

	public static World load(Path file) throws IOException {
		World w = new World();
		List<String[]> current = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String t = line.strip();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[") && t.endsWith("]")) {
				current = w.sections.computeIfAbsent(t.substring(1, t.length() - 1), k -> new ArrayList<>());
			} else if (current != null) {
				current.add(t.split("\\|", -1));
			}
		}
		for (String[] r : w.rows("accounts")) {
			w.accounts.put(r[0], new Account(r[0], r[1], Byte.parseByte(r[2])));
		}
		for (String[] r : w.rows("servers")) {
			w.servers.add(new ServerEntry(r[0], Integer.parseInt(r[1]), r[2], Byte.parseByte(r[3])));
		}
		w.resourceVersion = Short.parseShort(w.value("version", "resource"));
		w.roles = new Roles(w);
		return w;
	}

	/** The rows of a section, in file order (empty when the section is absent). */
	public List<String[]> rows(String section) {
		return sections.getOrDefault(section, List.of());
	}

	/** Rows of a section whose first field is key. */
	public List<String[]> rows(String section, String key) {
		List<String[]> out = new ArrayList<>();
		for (String[] r : rows(section)) {
			if (r[0].equals(key)) {
				out.add(r);
			}
		}
		return out;
	}

	/** The second field of the first row of section whose first field is key, or null. */
	public String value(String section, String key) {
		List<String[]> r = rows(section, key);
		return r.isEmpty() || r.get(0).length < 2 ? null : r.get(0)[1];
	}

	public int intValue(String section, String key) {
		return Integer.decode(value(section, key));
	}

	public ServerEntry server(int id) {
		for (ServerEntry s : servers) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	/** Areas in first-seen order of the server rows. */
	public List<String> areas() {
		List<String> out = new ArrayList<>();
		for (ServerEntry s : servers) {
			if (!out.contains(s.area)) {
				out.add(s.area);
			}
		}
		return out;
	}

	Login newLogin(String account, int serverId) {
		int id = nextLoginId++;
		Login l = new Login(id, account, serverId, Integer.toHexString(Math.abs((account + id + System.nanoTime()).hashCode())));
		logins.put(id, l);
		return l;
	}
}
