package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the turn-based battle and the duels (high byte 0x10, the client's
 * net.lorrarix.RoundHandler): a duel the hero offers (0x1000) or accepts (0x1002), a boss touched
 * on the map (0x1016), an NPC's duel ({@link #npcDuel}, NpcHandler 0x0544), then the rounds:
 * 0x1017 starts the battle, each 0x1020 (ready) gets the next round's data 0x1021 and the enemies'
 * ready marks 0x1027; each 0x1018 (the hero's action) gets 0x1019 with what everybody did, then
 * once a side has fallen the end 0x1025 (the client waits for it instead of sending ready; a
 * team's loot, MapJobs.shareLoot, comes first), or after a successful flight 0x1023 and the map
 * (0x5801); 0x1026 leaves the battle for the map (0x5801). 0x1030 (a battle phrase) is recorded.
 * <p>
 * Rules (world.txt [round]): a hit takes attack / 2 + damage - defence / 2 from the target's life
 * (at least 1); a skill on an enemy adds power x its level; a skill on the own side strengthens
 * for buffRounds rounds (a buff, cleared in the round data when it runs out) and adds power x its
 * level to every hit meanwhile; a skill cools down for its cool-down time / cool rounds; a battle
 * item of the bag (ptype 10) gives back what it heals and cools down for itemCool rounds; every
 * enemy strikes the hero after the hero's action. Winning against a monster or an NPC gives exp
 * and copper per level and the monster's drops.
 */
final class RoundFamily implements GameServer.Family {

	/** The instance GameServer.start() registered. */
	static RoundFamily current;

	/** Combat types of S-BATTLEINFO. */
	static final byte PLAYER = 0, MONSTER = 1;
	/** Actions of 0x1018. */
	static final byte ACT_SKILL = 1, ACT_ITEM = 2, ACT_ESCAPE = 3, ACT_WAIT = 4;
	/** The plain attack's skill id. */
	static final short NORMAL = 999;
	/** The buff a skill on the own side gives (its icon is the client's buff picture of that id). */
	static final short BUFF = 2;

	/** One side's fighter. */
	static final class Fighter {
		byte pos;
		byte type;
		int id;
		String name;
		byte race, prof, sex, head;
		int level;
		int hp, maxHp, mp, maxMp;
		int att, ac, damage;
		/** Its [monsters] row (monsters). */
		String[] monster;
		boolean dead, left;
		/** Buff id to rounds left. */
		final Map<Short, Integer> buffs = new LinkedHashMap<>();
		/** Added to its hits while its buff lasts. */
		int boost;

		boolean standing() {
			return !dead && !left;
		}
	}

	/** A battle of one hero. */
	static final class Battle {
		final String kind;
		final int heroId;
		final List<Fighter> fighters = new ArrayList<>();
		short round;
		/** Skill id to rounds left, item stype to rounds left. */
		final Map<Short, Integer> skillCool = new LinkedHashMap<>();
		final Map<Short, Integer> itemCool = new LinkedHashMap<>();
		/** Buffs run out at the start of the round: fighter pos to the buff ids cleared. */
		final Map<Byte, List<Short>> cleared = new LinkedHashMap<>();
		/** The monster's [spawns] row of a boss fight. */
		String[] spawn;
		/** The hero's part of the drops its team shared (server.MapJobs), null when not shared. */
		List<Items.Item> shared;
		boolean over, fled, won;

		Battle(String kind, int heroId) {
			this.kind = kind;
			this.heroId = heroId;
		}

		Fighter hero() {
			return fighters.get(0);
		}

		List<Fighter> side(boolean left) {
			List<Fighter> out = new ArrayList<>();
			for (Fighter f : fighters) {
				if ((f.pos < 50) == left) {
					out.add(f);
				}
			}
			return out;
		}

		Fighter at(int pos) {
			for (Fighter f : fighters) {
				if (f.pos == pos) {
					return f;
				}
			}
			return null;
		}

		boolean fallen(boolean left) {
			for (Fighter f : side(left)) {
				if (f.standing()) {
					return false;
				}
			}
			return true;
		}
	}

	/** The battles going on, by hero role id. */
	final Map<Integer, Battle> battles = new HashMap<>();

	RoundFamily() {
		current = this;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Roles.Role hero = w.roles.get(r.id);
		if (hero == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "duel invite";
			int other = in.decodeInt();
			r.put("other", other);
			Social.Person o = Social.of(w).person(other);
			if (o == null || !o.online) {
				tip(c, r, 0x1005, "对方不在线。");
			} else if (r.option <= 2 && !o.accepts) {
				tip(c, r, 0x1005, o.name + "拒绝了你的邀请。");
			} else {
				// a spar (1, 2) the other accepts; an attack (3, 4) it cannot refuse
				start(c, r, duel(hero, o, r.option <= 2 ? "spar" : "attack"));
			}
			break;
		}
		case 0x02: {
			r.name = "duel answer";
			byte answer = in.decodeByte();
			r.put("answer", answer);
			Integer by = Social.of(w).mine(hero.id).invitedBy.remove("duel");
			Social.Person o = by == null ? null : Social.of(w).person(by);
			if (o == null) {
				tip(c, r, 0x1005, "邀请已经失效。");
			} else if (answer == 0) {
				start(c, r, duel(hero, o, "spar"));
			} else {
				r.put("refused", o.name);
			}
			break;
		}
		case 0x16: {
			r.name = "boss";
			byte x = in.decodeByte(), y = in.decodeByte();
			r.put("x", x).put("y", y);
			String[] s = Fights.spawn(hero.map, x, y);
			String[] m = s == null ? null : Fights.monster(Integer.parseInt(s[3]));
			if (m == null || !s[5].equals("0") || !m[5].equals("3") || battles.containsKey(hero.id)) {
				tip(c, r, 0x1005, "首领不在这里。");
				break;
			}
			Battle b = new Battle("boss", hero.id);
			b.spawn = s;
			b.fighters.add(heroFighter(hero));
			MapJobs.joinTeam(b, hero);
			b.fighters.add(monsterFighter(m, (byte) 50));
			start(c, r, b);
			break;
		}
		case 0x20: {
			r.name = "round ready";
			Battle b = battles.get(hero.id);
			if (b == null) {
				break;
			}
			if (b.over) {
				if (!MapJobs.shareLoot(c, r, hero, b)) {
					end(c, r, hero, b);
				}
			} else {
				nextRound(c, r, b);
			}
			break;
		}
		case 0x18: {
			r.name = "round action";
			byte ua = in.decodeByte();
			short us = -1;
			byte ut = -1;
			if (ua == ACT_SKILL || ua == ACT_ITEM) {
				us = in.decodeShort();
				ut = in.decodeByte();
			}
			byte ca = in.decodeByte();
			r.put("action", ua).put("select", us).put("target", ut).put("partner", ca);
			Battle b = battles.get(hero.id);
			if (b != null && !b.over) {
				act(c, r, hero, b, ua, us, ut);
			}
			break;
		}
		case 0x26: {
			r.name = "leave battle";
			Battle b = battles.remove(hero.id);
			r.put("battle", b == null ? "none" : b.kind);
			hero.inWorld = false;
			MapFamily.sendChangeMap(c, r, hero);
			break;
		}
		case 0x34:
			MapJobs.assign(c, in, r);
			break;
		case 0x30: {
			r.name = "battle phrase";
			r.put("line", in.decodeByte());
			break;
		}
		default:
			break;
		}
	}

	// ------------------------------------------------------------------ fighters

	/** The hero at position 0: its sheet's life, mana, attack, defence and damage. */
	static Fighter heroFighter(Roles.Role role) {
		Sheets sh = Sheets.of();
		Fighter f = new Fighter();
		f.pos = 0;
		f.type = PLAYER;
		f.id = role.id;
		f.name = role.name;
		f.race = role.race;
		f.prof = role.prof;
		f.sex = role.sex;
		f.head = role.head;
		f.level = role.level;
		f.maxHp = f.hp = sh.life(role);
		f.maxMp = f.mp = Math.max(1, sh.mana(role));
		f.att = sh.att(role);
		f.ac = sh.ac(role);
		int[] d = sh.damage(role);
		f.damage = (d[0] + d[1]) / 2;
		return f;
	}

	/** A monster ([monsters] row) at a position of the right side. */
	static Fighter monsterFighter(String[] m, byte pos) {
		Fighter f = new Fighter();
		f.pos = pos;
		f.type = MONSTER;
		f.monster = m;
		f.id = Integer.parseInt(m[0]);
		f.name = m[1];
		f.level = Integer.parseInt(m[4]);
		f.maxHp = f.hp = Integer.parseInt(m[8]);
		f.maxMp = f.mp = Math.max(1, Integer.parseInt(m[9]));
		f.att = Integer.parseInt(m[10]);
		f.ac = Integer.parseInt(m[11]);
		f.damage = Integer.parseInt(m[12]);
		return f;
	}

	/** Another player the stand-in plays, as a fighter of its profession and level. */
	static Fighter personFighter(Social.Person o, byte pos) {
		World w = GameServer.world();
		String[] p = w.rows("professions", Byte.toString(o.prof)).get(0);
		Fighter f = new Fighter();
		f.pos = pos;
		f.type = PLAYER;
		f.id = o.id;
		f.name = o.name;
		f.race = o.race;
		f.prof = o.prof;
		f.sex = o.sex;
		f.head = o.head;
		f.level = o.level;
		f.maxHp = f.hp = Integer.parseInt(p[1]) + (o.level - 1) * Integer.parseInt(p[10]);
		f.maxMp = f.mp = Integer.parseInt(p[2]) + (o.level - 1) * Integer.parseInt(p[11]);
		f.att = Integer.parseInt(p[7]) + o.level * 2;
		f.ac = Integer.parseInt(p[8]) + o.level;
		f.damage = Integer.parseInt(p[9]) + o.level;
		return f;
	}

	private static Battle duel(Roles.Role hero, Social.Person o, String kind) {
		Battle b = new Battle(kind, hero.id);
		b.fighters.add(heroFighter(hero));
		b.fighters.add(personFighter(o, (byte) 50));
		return b;
	}

	/**
	 * NpcHandler 0x0544 (the NPC's map cell): 0x0545 with the NPC's word, then the battle against
	 * its fighting form ([npc duels]); an NPC without one only answers.
	 */
	void npcDuel(GameServer.Conn c, Request r, byte npcx, byte npcy) throws IOException {
		World w = GameServer.world();
		Roles.Role hero = w.roles.get(r.id);
		String[] npc = null;
		for (String[] n : w.rows("npcs", Integer.toString(hero.map))) {
			if (Byte.parseByte(n[1]) == npcx && Byte.parseByte(n[2]) == npcy) {
				npc = n;
			}
		}
		List<String[]> duel = npc == null ? List.of() : w.rows("npc duels", npc[3]);
		Packet p = c.reply(r, 0x0545, 0);
		if (duel.isEmpty() || battles.containsKey(hero.id)) {
			p.enter("我现在没空和你斗法。");
			c.send(p, "no duel");
			return;
		}
		p.enter(duel.get(0)[2]);
		c.send(p, npc[4] + " duels");
		Battle b = new Battle("npc", hero.id);
		b.fighters.add(heroFighter(hero));
		b.fighters.add(monsterFighter(Fights.monster(Integer.parseInt(duel.get(0)[1])), (byte) 50));
		start(c, r, b);
	}

	// ------------------------------------------------------------------ the battle

	/** 0x1017: S-BATTLEINFO, every fighter with its look and life. */
	private void start(GameServer.Conn c, Request r, Battle b) throws IOException {
		battles.put(b.heroId, b);
		Packet p = c.reply(r, 0x1017, 0);
		p.enter("");
		p.enter((byte) b.fighters.size());
		StringBuilder names = new StringBuilder();
		for (Fighter f : b.fighters) {
			p.enter(f.pos);
			p.enter(f.type);
			if (f.type == PLAYER) {
				p.enter(f.id);
				p.enter(f.name);
				p.enter((byte) 0); // not a red name
				p.enter(f.race);
				p.enter(f.prof);
				p.enter(f.sex);
				p.enter(f.level);
				p.enter(f.head);
				if (f.id == b.heroId) {
					Items.enterLook(p, Items.of().of(f.id));
				} else {
					Items.enterLook(p, Items.of().of(f.id)); // a person's look (its bag, nothing worn)
				}
			} else {
				String[] m = f.monster;
				p.enter(f.id);
				p.enter(f.name);
				p.enter(Integer.parseInt(m[2])); // name picture
				p.enter(f.level);
				p.enter((byte) 0); // shadow
				p.enter(Short.parseShort(m[6])); // picture
				p.enter(Short.parseShort(m[7])); // animation
			}
			p.enter(f.hp);
			p.enter(f.mp);
			names.append(names.length() > 0 ? " vs " : "").append(f.name).append(' ').append(f.hp);
		}
		c.send(p, b.kind + " battle " + names);
	}

	/** The next round: buffs run out, 0x1021 with everybody's life and the hero's cool-downs, the enemies' ready marks. */
	private void nextRound(GameServer.Conn c, Request r, Battle b) throws IOException {
		b.round++;
		b.cleared.clear();
		for (Fighter f : b.fighters) {
			for (Short id : new ArrayList<>(f.buffs.keySet())) {
				int left = f.buffs.get(id) - 1;
				if (left <= 0) {
					f.buffs.remove(id);
					f.boost = 0;
					b.cleared.computeIfAbsent(f.pos, k -> new ArrayList<>()).add(id);
				} else {
					f.buffs.put(id, left);
				}
			}
		}
		Packet p = c.reply(r, 0x1021, 0);
		p.enter(b.round);
		List<Fighter> in = new ArrayList<>();
		for (Fighter f : b.fighters) {
			if (!f.left) {
				in.add(f);
			}
		}
		p.enter((byte) in.size());
		for (Fighter f : in) {
			p.enter(f.pos);
			p.enter(f.hp);
			p.enter(f.mp);
		}
		p.enter((byte) 0); // no damage over time
		p.enter((byte) 0); // nobody left
		p.enter((byte) b.cleared.size());
		for (Map.Entry<Byte, List<Short>> e : b.cleared.entrySet()) {
			p.enter(e.getKey());
			p.enter((short) e.getValue().size());
			for (Short id : e.getValue()) {
				p.enter(id);
			}
			p.enter((byte) 0); // no damage shown
		}
		// the hero: cool-downs of skills and items, nothing forbidden
		p.enter((byte) 1);
		p.enter((short) b.skillCool.size());
		for (Map.Entry<Short, Integer> e : b.skillCool.entrySet()) {
			p.enter(e.getKey());
			p.enter((byte) (int) e.getValue());
		}
		p.enter((byte) b.itemCool.size());
		for (Map.Entry<Short, Integer> e : b.itemCool.entrySet()) {
			p.enter(e.getKey());
			p.enter((byte) (int) e.getValue());
		}
		p.enter((byte) 0);
		p.enter((byte) 0); // no partner
		c.send(p, "round " + b.round + " " + lives(b) + (b.cleared.isEmpty() ? "" : " buffs out " + b.cleared));
		for (Fighter f : b.side(false)) {
			if (f.standing()) {
				Packet ready = c.reply(r, 0x1027, 0);
				ready.enter(f.pos);
				c.send(ready, f.name + " ready");
			}
		}
	}

	private static String lives(Battle b) {
		StringBuilder sb = new StringBuilder();
		for (Fighter f : b.fighters) {
			sb.append(sb.length() > 0 ? " " : "").append(f.name).append('=').append(f.hp).append('/').append(f.maxHp);
		}
		return sb.toString();
	}

	/** One action of S-ATTACK: its fighter, type and body; built first, written in order. */
	private static final class Deed {
		Fighter by;
		byte type;
		Packet body = new Packet();
	}

	/**
	 * 0x1018: the hero's action, then every standing enemy strikes the hero; 0x1019 with the deeds
	 * in that order (S-ATTACK), and 0x1023 after a flight.
	 */
	private void act(GameServer.Conn c, Request r, Roles.Role role, Battle b, byte action, short select, byte target)
			throws IOException {
		World w = GameServer.world();
		Fighter hero = b.hero();
		List<Deed> deeds = new ArrayList<>();
		List<Short> cast = new ArrayList<>();
		// cool-downs count down with every round played
		countDown(b.skillCool);
		countDown(b.itemCool);
		String what;
		if (action == ACT_SKILL) {
			Fighter t = b.at(target);
			if (t == null || !t.standing()) {
				t = firstStanding(b.side(false));
			}
			int level = select == NORMAL ? 0 : Math.max(1, Sheets.of().of(role.id).level(select));
			if (select != NORMAL) {
				cast.add(select);
				String[] s = Sheets.of().skill(select);
				int rounds = s == null ? 0 : Integer.parseInt(s[9]) / w.intValue("round", "cool");
				if (rounds > 0) {
					b.skillCool.put(select, rounds);
				}
			}
			if (select != NORMAL && t.pos < 50) {
				// a skill on the own side: it strengthens for a few rounds
				int rounds = w.intValue("round", "buffRounds");
				t.buffs.put(BUFF, rounds);
				t.boost = w.intValue("round", "power") * level;
				deeds.add(skill(hero, select, t, 0, BUFF, rounds));
				what = "skill " + select + " on " + t.name + " +" + t.boost + " for " + rounds + " rounds";
			} else {
				int hit = hit(hero, t) + (select == NORMAL ? 0 : w.intValue("round", "power") * level);
				deeds.add(skill(hero, select, t, hit, (short) 0, 0));
				what = (select == NORMAL ? "attack " : "skill " + select + " ") + t.name + " -" + hit;
			}
		} else if (action == ACT_ITEM) {
			Items.Hold h = Items.of().of(role.id);
			Items.Item item = h.item(select);
			Fighter t = b.at(target);
			if (t == null || !t.standing()) {
				t = hero;
			}
			if (item == null || item.kind.ptype != 10) {
				deeds.add(nothing(hero));
				what = "no such item";
			} else {
				String heal = item.kind.effect("heal");
				int amount = Math.min(heal == null ? 0 : Integer.parseInt(heal), t.maxHp - t.hp);
				t.hp += amount;
				h.take(item, 1);
				b.itemCool.put((short) item.kind.stype, w.intValue("round", "itemCool"));
				Deed d = new Deed();
				d.by = hero;
				d.type = ACT_ITEM;
				d.body.enter(item.kind.name);
				d.body.enter((byte) 1);
				d.body.enter(t.pos);
				d.body.enter((byte) 1);
				damage(d.body, 0, -amount);
				d.body.enter((byte) 0); // nobody leaves
				deeds.add(d);
				c.send(Items.taken(c, r, item.key, 1), "bag - " + item.kind.name);
				what = item.kind.name + " on " + t.name + " +" + amount;
			}
		} else if (action == ACT_ESCAPE) {
			boolean away = w.intValue("round", "flee") == 1;
			Deed d = new Deed();
			d.by = hero;
			d.type = ACT_ESCAPE;
			d.body.enter((byte) (away ? 1 : 0));
			if (away) {
				hero.left = true;
				d.body.enter((byte) 1);
				d.body.enter(hero.pos);
			} else {
				d.body.enter((byte) 0);
			}
			deeds.add(d);
			what = away ? "fled" : "could not flee";
		} else {
			deeds.add(nothing(hero));
			what = "waits";
		}
		// the enemies strike back
		for (Fighter e : b.side(false)) {
			if (e.standing() && hero.standing()) {
				deeds.add(skill(e, NORMAL, hero, hit(e, hero), (short) 0, 0));
			}
		}
		Packet p = c.reply(r, 0x1019, 0);
		p.enter((byte) cast.size());
		for (Short id : cast) {
			p.enter(id);
		}
		p.enter((byte) deeds.size());
		for (Deed d : deeds) {
			p.enter(d.by.pos);
			p.enter(d.type);
			p.enter(d.body.getTrimBody());
		}
		b.over = b.fallen(true) || b.fallen(false);
		b.fled = hero.left;
		b.won = b.fallen(false);
		c.send(p, "round " + b.round + " " + what + "; " + lives(b) + (b.over ? " over" : ""));
		if (b.fled) {
			battles.remove(b.heroId);
			c.send(c.reply(r, 0x1023, 0), "left the battle");
			role.inWorld = false;
			MapFamily.sendChangeMap(c, r, role);
		} else if (b.over && !MapJobs.shareLoot(c, r, role, b)) {
			// a side has fallen: the client plays the round and waits for the end (no ready)
			end(c, r, role, b);
		}
	}

	private static void countDown(Map<Short, Integer> cool) {
		for (Short k : new ArrayList<>(cool.keySet())) {
			int left = cool.get(k) - 1;
			if (left <= 0) {
				cool.remove(k);
			} else {
				cool.put(k, left);
			}
		}
	}

	private static Fighter firstStanding(List<Fighter> side) {
		for (Fighter f : side) {
			if (f.standing()) {
				return f;
			}
		}
		return side.get(0);
	}

	/** attack / 2 + damage (+ the buff's strength) - defence / 2, at least 1. */
	static int hit(Fighter by, Fighter to) {
		return Math.max(1, by.att / 2 + by.damage + by.boost - to.ac / 2);
	}

	/** S-DAMAGE: type, no critical hit, value. */
	private static void damage(Packet p, int type, int value) {
		p.enter((byte) type);
		p.enter((byte) 0);
		p.enter(value);
	}

	/**
	 * A skill deed (S-ROUNDACTION skill action + an empty leave list): the hit taken from the
	 * target (0 = none), a buff given (0 = none) for its rounds.
	 */
	private static Deed skill(Fighter by, short skill, Fighter t, int hit, short buff, int rounds) {
		if (hit > 0) {
			t.hp = Math.max(0, t.hp - hit);
			t.dead = t.hp == 0;
		}
		Deed d = new Deed();
		d.by = by;
		d.type = ACT_SKILL;
		d.body.enter(skill);
		damage(d.body, 1, 0); // mana used
		d.body.enter((byte) 1);
		d.body.enter(t.pos);
		d.body.enter((byte) (hit > 0 ? 1 : 0));
		if (hit > 0) {
			damage(d.body, 0, hit);
		}
		d.body.enter((byte) (buff > 0 ? 1 : 0));
		if (buff > 0) {
			d.body.enter((byte) 0); // state 0: put on
			d.body.enter(buff);
			d.body.enter((short) rounds);
		}
		d.body.enter((byte) (t.dead ? 1 : 0));
		damage(d.body, 0, 0); // the caster's life
		damage(d.body, 1, 0); // the caster's mana
		d.body.enter((byte) 0); // no buff on the caster
		damage(d.body, 0, 0); // life stolen
		damage(d.body, 1, 0); // mana stolen
		d.body.enter((byte) (by.dead ? 1 : 0));
		d.body.enter((byte) 0); // nobody leaves
		return d;
	}

	/** A fighter who does nothing (type 0: only the leave list). */
	private static Deed nothing(Fighter by) {
		Deed d = new Deed();
		d.by = by;
		d.type = 0;
		d.body.enter((byte) 0);
		return d;
	}

	/** 0x1025: S-ROUNDFINAL; a win against a monster or an NPC pays exp, copper and the drops. */
	void end(GameServer.Conn c, Request r, Roles.Role role, Battle b) throws IOException {
		World w = GameServer.world();
		Packet p = c.reply(r, 0x1025, 0);
		Fighter foe = b.side(false).get(0);
		int exp = 0, money = 0;
		List<Items.Item> won = new ArrayList<>();
		if (b.won && foe.type == MONSTER) {
			for (Fighter f : b.side(false)) {
				exp += f.level * w.intValue("round", "exp");
				money += f.level * w.intValue("round", "money");
				for (String[] d : w.rows("drops", Integer.toString(f.id))) {
					if (Items.of().kinds.containsKey(d[1])) {
						won.add(Items.of().make(d[1], Integer.parseInt(d[2]), true));
					}
				}
			}
		}
		if (b.shared != null) {
			// the team shared the drops: the hero gets its part
			won.clear();
			won.addAll(b.shared);
		}
		p.enter((byte) (b.won ? 1 : 0));
		p.enter(foe.name);
		p.enter(0); // no arena score
		if (b.won) {
			p.enter((byte) 0);
			p.enter((byte) 0);
			p.enter(exp);
			p.enter(0);
			p.enter(money);
			p.enter(0); // credit
			p.enter((byte) 0); // no wager
			p.enter(0);
			p.enter((byte) won.size());
			for (Items.Item i : won) {
				p.enter(i.kind.name);
				p.enter(i.count);
				p.enter(i.kind.color);
			}
		} else {
			p.enter(0); // no exp lost
			p.enter((byte) 0);
			p.enter(0);
			p.enter((byte) 0); // no items lost
			p.enter((byte) 0); // no equipment lost
		}
		c.send(p, (b.won ? "won" : "lost") + " against " + foe.name + " exp=" + exp + " money=" + money + " items="
				+ Items.names(won));
		if (b.won && b.spawn != null) {
			b.spawn[5] = "1"; // the boss lies dead on its map
		}
		if (money > 0) {
			Items.Hold h = Items.of().of(role.id);
			h.money[Items.JINBI] += money;
			c.send(Items.money(c, r, h), "money " + h.money[Items.JINBI]);
		}
		if (!won.isEmpty()) {
			Items.Hold h = Items.of().of(role.id);
			for (Items.Item i : won) {
				h.put(i);
			}
			c.send(Items.added(c, r, won), "bag + " + Items.names(won));
		}
		if (exp > 0) {
			Sheets.of().gainExp(c, r, role, exp);
		}
	}

	/** A tip (0x1005 and its like): shown on top when the option is above 0. */
	private static void tip(GameServer.Conn c, Request r, int type, String text) throws IOException {
		Packet p = c.reply(r, type, 1);
		p.enter(text);
		c.send(p, text);
	}
}
