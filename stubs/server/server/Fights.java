package server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.Packet;

/**
 * Stand-in for the game server's side of real-time fighting (BattleHandler 0x7300, answered for
 * {@link BattleFamily}): a monster the hero killed is marked dead on its map ([spawns]), the hero
 * gets its experience and copper, its drop lies on the ground ({@link MapJobs#drop}) and after the
 * respawn time of world.txt [fight] the monster stands again (0x5807 pushed). A kill also counts
 * for the contests ({@link AthlFamily}).
 */
final class Fights {

	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "respawn-timer");
		t.setDaemon(true);
		return t;
	});

	private Fights() {
	}

	/** The [spawns] row of a map's monster by its spawn cell, or null. */
	static String[] spawn(int map, int x, int y) {
		for (String[] s : GameServer.world().rows("spawns", Integer.toString(map))) {
			if (Integer.parseInt(s[1]) == x && Integer.parseInt(s[2]) == y) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The value the client reports for a monster's number on the map (its kill report carries the
	 * number turned by RoleAnimi.getShortValue, not the number itself).
	 */
	static short lookCheck(short v) {
		int n = v / 4 + v * 4 + (v & 0x11);
		if (n > 50) {
			n -= 10;
		}
		if (n < 20) {
			n += 7;
		}
		return (short) n;
	}

	/** The [monsters] row of a monster id, or null. */
	static String[] monster(int id) {
		List<String[]> rows = GameServer.world().rows("monsters", Integer.toString(id));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * 0x7300: option 0 killed, 1 ran away; spawn cell, cell it fell on, its number on the map, its
	 * life and the hero's damage. 0x7301 option 0 carries the cell, copper, experience, no
	 * companion experience and the drop; option 1 refuses a kill of a monster not standing there.
	 */
	static void kill(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		byte sx = in.decodeByte(), sy = in.decodeByte(), x = in.decodeByte(), y = in.decodeByte();
		short look = in.decodeShort();
		int life = in.decodeInt(), damage = in.decodeInt();
		r.name = "kill monster";
		r.put("spawnX", sx).put("spawnY", sy).put("x", x).put("y", y).put("look", look).put("life", life)
				.put("damage", damage);
		Roles.Role hero = w.roles.get(r.id);
		String[] s = hero == null ? null : spawn(hero.map, sx, sy);
		if (s == null || !s[5].equals("0") || lookCheck(Short.parseShort(s[4])) != look) {
			c.send(c.reply(r, 0x7301, 1), "no such monster standing");
			return;
		}
		s[5] = "1";
		int map = hero.map;
		schedule(c, r.id, s, map);
		if (r.option != 0) {
			// it ran away: it comes back, nothing is won
			c.send(c.reply(r, 0x7301, 1), "ran away");
			return;
		}
		String[] m = monster(Integer.parseInt(s[3]));
		int level = Integer.parseInt(m[4]);
		int exp = level * w.intValue("fight", "exp");
		int money = level * w.intValue("fight", "money");
		Items.Hold hold = Items.of().of(hero.id);
		hold.money[Items.JINBI] += money;
		StringBuilder codes = new StringBuilder();
		for (String[] d : w.rows("drops", m[0])) {
			if (Items.of().kinds.containsKey(d[1])) {
				codes.append(' ').append(d[1]).append('*').append(d[2]);
			}
		}
		r.put("exp", exp).put("money", money);
		Packet p = c.reply(r, 0x7301, 0);
		p.enter(x);
		p.enter(y);
		p.enter(money);
		p.enter(exp);
		p.enter(0);
		MapJobs.Drop drop = null;
		if (codes.length() == 0) {
			p.enter((byte) 0);
		} else {
			drop = MapJobs.drop(map, x, y, codes.toString());
			p.enter((byte) 1);
			p.enter(x);
			p.enter(y);
			MapJobs.enterDrop(p, drop);
		}
		c.send(p, m[1] + " killed exp=" + exp + " money=" + money + " drop=" + (drop == null ? "none" : codes.toString().trim()));
		c.send(Items.money(c, r, hold), "money " + hold.money[Items.JINBI]);
		Sheets.of().gainExp(c, r, hero, exp);
		QuestFamily.killed(c, r, hero, Integer.parseInt(m[0]));
		if (AthlFamily.current != null) {
			AthlFamily.current.monsterKilled(c, r.id);
			AthlFamily.current.warKill(r.id);
		}
	}

	/** After the respawn time the monster stands again: [spawns] alive, 0x5807 option 0 to the hero. */
	private static void schedule(GameServer.Conn c, int roleId, String[] s, int map) {
		World w = GameServer.world();
		int seconds = w.intValue("fight", "respawn");
		timer.schedule(() -> {
			synchronized (w) {
				if (GameServer.world() != w) {
					return;
				}
				s[5] = "0";
				Roles.Role hero = w.roles.get(roleId);
				if (hero == null || hero.map != map) {
					return;
				}
				Packet p = new Packet(0x5807);
				p.setId(roleId);
				p.setOption((byte) 0);
				p.enter(Byte.parseByte(s[1]));
				p.enter(Byte.parseByte(s[2]));
				p.enter(Integer.parseInt(s[3]));
				p.enter(Short.parseShort(s[4]));
				try {
					c.send(p, "respawn " + s[3] + " at " + s[1] + "," + s[2]);
				} catch (IOException e) {
					// the client has gone
				}
			}
		}, seconds, TimeUnit.SECONDS);
	}
}
