package server;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game server's role records: every account's roles (world.txt [roles]), the
 * level-1 values of the professions ([professions]), where a new role of each race starts
 * ([races]), and which connection plays a role. One instance per {@link World}
 * ({@code GameServer.world().roles}), changed by create, delete, enter and exit.
 */
public final class Roles {

	/** The most roles one account holds (the role list's five slots). */
	public static final int MAX_PER_ACCOUNT = 5;

	/** A role: what the role list, 0x0019 and the world entry show of it. */
	public static final class Role {
		public final int id;
		public final String account;
		public final String name;
		/** 1 or 2. */
		public final byte race;
		/** 1 to 5. */
		public final byte prof;
		/** The model (0 to 3). */
		public final byte head;
		/** 0 male, 1 female. */
		public final byte sex;
		public int level;
		public int exp;
		/** Where it stands: map id, pixel position of the feet, facing (1 right, 0 left). */
		public int map;
		public int x, y;
		public byte dir;
		/** False until the new-player guide was seen: the next entry pushes 0x0231 first. */
		public boolean guided;
		/** The connection that plays it (0 = none). */
		public int conn;
		/** The map has been loaded (0x5826) since the last entry or map change. */
		public boolean inWorld;

		Role(int id, String account, String name, byte race, byte prof, byte head, byte sex) {
			this.id = id;
			this.account = account;
			this.name = name;
			this.race = race;
			this.prof = prof;
			this.head = head;
			this.sex = sex;
		}

		@Override
		public String toString() {
			return id + " " + name;
		}
	}

	private final World world;
	private final List<Role> all = new ArrayList<>();
	private int nextId = 1;

	Roles(World w) {
		world = w;
		for (String[] r : w.rows("roles")) {
			Role role = new Role(Integer.parseInt(r[0]), r[1], r[2], Byte.parseByte(r[3]), Byte.parseByte(r[4]),
					Byte.parseByte(r[5]), Byte.parseByte(r[6]));
			role.level = Integer.parseInt(r[7]);
			role.exp = Integer.parseInt(r[8]);
			role.map = Integer.parseInt(r[9]);
			role.x = Integer.parseInt(r[10]);
			role.y = Integer.parseInt(r[11]);
			role.dir = Byte.parseByte(r[12]);
			role.guided = r[13].equals("1");
			all.add(role);
			nextId = Math.max(nextId, role.id + 1);
		}
	}

	/** The role with that id, or null. */
	public Role get(int id) {
		for (Role r : all) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	/** The role with that name, or null. */
	public Role byName(String name) {
		for (Role r : all) {
			if (r.name.equals(name)) {
				return r;
			}
		}
		return null;
	}

	/** The roles of an account, in creation order. */
	public List<Role> of(String account) {
		List<Role> out = new ArrayList<>();
		for (Role r : all) {
			if (r.account.equals(account)) {
				out.add(r);
			}
		}
		return out;
	}

	/** The role the connection plays, or null. */
	public Role playedBy(int conn) {
		for (Role r : all) {
			if (r.conn == conn) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Creates a role, or refuses it with 0x0017's option: 1 the name is taken, 3 the name is not
	 * 3 to 8 GBK bytes without spaces, 4 the account holds five roles, 5 no such race or
	 * profession. Returns the option; a created role is the account's last.
	 */
	int create(String account, String name, byte race, byte prof, byte head, byte sex) {
		int gbk = name.getBytes(Charset.forName("GBK")).length;
		if (gbk < 3 || gbk > 8 || name.indexOf(' ') >= 0) {
			return 3;
		}
		if (race < 1 || race > 2 || prof < 1 || prof > 5 || head < 0 || head > 3 || sex < 0 || sex > 1) {
			return 5;
		}
		if (byName(name) != null) {
			return 1;
		}
		if (of(account).size() >= MAX_PER_ACCOUNT) {
			return 4;
		}
		Role role = new Role(nextId++, account, name, race, prof, head, sex);
		String[] start = world.rows("races", Byte.toString(race)).get(0);
		role.level = 1;
		role.map = Integer.parseInt(start[1]);
		role.x = Integer.parseInt(start[2]);
		role.y = Integer.parseInt(start[3]);
		role.dir = Byte.parseByte(start[4]);
		all.add(role);
		return 0;
	}

	/** Deletes one of the account's roles; false when the account holds no such role. */
	boolean delete(String account, int id) {
		Role r = get(id);
		if (r == null || !r.account.equals(account)) {
			return false;
		}
		all.remove(r);
		return true;
	}

	/** A value of the role's profession at its level ([professions]: level-1 value + per-level growth). */
	int stat(Role r, String name) {
		String[] head = { "prof", "life", "mana", "str", "dex", "eng", "vit", "att", "ac", "damage", "lifeUp", "manaUp" };
		String[] row = world.rows("professions", Byte.toString(r.prof)).get(0);
		int v = 0;
		for (int i = 0; i < head.length; i++) {
			if (head[i].equals(name)) {
				v = Integer.parseInt(row[i]);
			}
		}
		if (name.equals("life") || name.equals("mana")) {
			v += (r.level - 1) * stat(r, name + "Up");
		}
		return v;
	}

	/** Experience needed for the next level. */
	static int nextExp(int level) {
		return level * level * 100;
	}
}
