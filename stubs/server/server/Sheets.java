package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's character sheets: what each role has made of itself beyond its
 * level and experience ({@link Roles.Role}): the points it put into strength, dexterity, energy
 * and vitality, the property and skill points still free, its current life and mana, the skills it
 * learned, its skill bar, its auto-fight skills, a pending offline reward and a revive time in a
 * war map. Seeded from world.txt [role sheets]; one instance per {@link World} ({@link #of()}).
 * <p>
 * It writes the records the client reads of a role: S-ABILITY (data.Ability.read), S-ROLEDATA
 * (data.RoleData.read), S-SKILLSHOW and S-SKILLVALUE (data.skill.SkillShow/SkillValue.read, from
 * world.txt [skills]), and the pushes of experience and level-up (0x0215, 0x0219, 0x0201).
 * <p>
 * Rules of this stand-in: a point of vitality gives 3 life, of energy 2 mana; strength adds a
 * point of damage for every 2; dexterity adds 2 attack; the worn weapon adds its damage and the
 * worn armour its defence. A level up gives 5 property points and 1 skill point and full life and
 * mana; experience counts towards the next level (Roles.nextExp) and starts again from what is
 * left over.
 */
final class Sheets {

	static final int LIFE_PER_VIT = 3, MANA_PER_ENG = 2;
	static final int POINTS_PER_LEVEL = 5, SKILL_POINTS_PER_LEVEL = 1;
	/** The skill bar's slots (keys 1-6). */
	static final int BAR = 6;
	/** The auto-fight screen's skill slots. */
	static final int AUTO = 5;

	/** One role's sheet. */
	static final class Sheet {
		/** Points put into str, dex, eng, vit. */
		final int[] added = new int[4];
		short propPoints;
		short skillPoints;
		/** Current life and mana; -1 = full. */
		int life = -1;
		int mana = -1;
		/** Learned skills: id to level. */
		final Map<Short, Integer> skills = new LinkedHashMap<>();
		/** The skill bar: slot to skill id (0 = empty). */
		final short[] bar = new short[BAR];
		/** Auto-fight: on, and its skills by slot (0 = a normal attack). */
		boolean autoFight;
		final short[] autoSkills = new short[AUTO];
		/** Experience waiting from offline hosting (the status screen's assistant row collects it). */
		int offlineExp;
		/** Dead in a war map: when it revives (ms), 0 = not waiting. */
		long reviveAt;

		int level(short skill) {
			Integer l = skills.get(skill);
			return l == null ? 0 : l;
		}
	}

	private static World owner;
	private static Sheets current;

	private final World world;
	private final Map<Integer, Sheet> sheets = new LinkedHashMap<>();

	/** The sheets of the stand-in's current World. */
	static synchronized Sheets of() {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			current = new Sheets(w);
		}
		return current;
	}

	private Sheets(World w) {
		world = w;
	}

	/** The role's sheet, seeded from its [role sheets] row on first use. */
	synchronized Sheet of(int roleId) {
		Sheet s = sheets.get(roleId);
		if (s == null) {
			s = new Sheet();
			// role|property points|skill points|life (-1 full)|mana|learned (id:level ...)|bar (slot:id ...)|offline exp
			List<String[]> rows = world.rows("role sheets", Integer.toString(roleId));
			if (!rows.isEmpty()) {
				String[] r = rows.get(0);
				s.propPoints = Short.parseShort(r[1]);
				s.skillPoints = Short.parseShort(r[2]);
				s.life = Integer.parseInt(r[3]);
				s.mana = Integer.parseInt(r[4]);
				for (String[] kv : pairs(r[5])) {
					s.skills.put(Short.parseShort(kv[0]), Integer.parseInt(kv[1]));
				}
				for (String[] kv : pairs(r[6])) {
					s.bar[Integer.parseInt(kv[0])] = Short.parseShort(kv[1]);
				}
				s.offlineExp = Integer.parseInt(r[7]);
			}
			sheets.put(roleId, s);
		}
		return s;
	}

	private static List<String[]> pairs(String field) {
		List<String[]> out = new ArrayList<>();
		if (!field.isBlank()) {
			for (String kv : field.trim().split("\\s+")) {
				out.add(kv.split(":"));
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- values

	/** A stat with the points put into it: str, dex, eng, vit. */
	int stat(Roles.Role role, int which) {
		String[] names = { "str", "dex", "eng", "vit" };
		return world.roles.stat(role, names[which]) + of(role.id).added[which];
	}

	int maxLife(Roles.Role role) {
		return world.roles.stat(role, "life") + of(role.id).added[3] * LIFE_PER_VIT;
	}

	int maxMana(Roles.Role role) {
		return world.roles.stat(role, "mana") + of(role.id).added[2] * MANA_PER_ENG;
	}

	int life(Roles.Role role) {
		Sheet s = of(role.id);
		return s.life < 0 ? maxLife(role) : Math.min(s.life, maxLife(role));
	}

	int mana(Roles.Role role) {
		Sheet s = of(role.id);
		return s.mana < 0 ? maxMana(role) : Math.min(s.mana, maxMana(role));
	}

	/** Damage from and to: the profession, the level, strength and the worn weapon. */
	int[] damage(Roles.Role role) {
		Items.Hold h = Items.of().of(role.id);
		int low = world.roles.stat(role, "damage") + role.level + stat(role, 0) / 2;
		int high = low * 3 / 2;
		Items.Item weapon = h.worn[1] != null ? h.worn[1] : h.worn[2];
		if (weapon != null) {
			low += weapon.kind.low;
			high += weapon.kind.high;
		}
		return new int[] { low, high };
	}

	/** Attack: the profession, the level and dexterity. */
	int att(Roles.Role role) {
		return world.roles.stat(role, "att") + role.level * 2 + of(role.id).added[1] * 2;
	}

	/** Defence: the profession, the level and the worn armour. */
	int ac(Roles.Role role) {
		Items.Hold h = Items.of().of(role.id);
		int ac = world.roles.stat(role, "ac") + role.level;
		for (int loc = 3; loc < Items.SLOTS; loc++) {
			Items.Item i = h.worn[loc];
			if (i != null && i.kind.ptype >= 200 && i.kind.ptype < 300) {
				ac += i.kind.low;
			}
		}
		return ac;
	}

	// ---------------------------------------------------------------- records the client reads

	/** S-ABILITY (data.Ability.read). */
	void enterAbility(Packet p, Roles.Role role) {
		Sheet s = of(role.id);
		p.enter(role.id);
		p.enter(role.name);
		p.enter(role.race);
		p.enter(role.prof);
		p.enter(role.head);
		p.enter(role.sex);
		p.enter(role.level);
		p.enter(role.exp);
		p.enter(Roles.nextExp(role.level));
		p.enter(life(role)); // current life
		p.enter(maxLife(role)); // base life
		p.enter(0); // life from equipment
		p.enter((short) 0); // life bonus (1/10000)
		p.enter(mana(role));
		p.enter(maxMana(role));
		p.enter(0);
		p.enter((short) 0);
		for (int i = 0; i < 4; i++) {
			p.enter(stat(role, i)); // str, dex, eng, vit
		}
		p.enter(s.propPoints);
		p.enter(s.skillPoints);
		p.enter((short) 0); // MF
		p.enter((short) 0); // EE
		p.enter((short) 0); // EG
	}

	/**
	 * S-ROLEDATA (data.RoleData.read): attack, defence and damage from the profession, the level,
	 * the stats and the worn weapon and armour; the rest 0.
	 */
	void enterRoleData(Packet p, Roles.Role role) {
		int[] damage = damage(role);
		int low = damage[0];
		int high = damage[1];
		p.enter(att(role)); // att
		p.enter((short) 0); // att %
		p.enter(ac(role));
		p.enter((short) 0); // ac %
		p.enter((byte) 0); // br
		p.enter((short) 0); // dr
		p.enter((short) 0); // mdr
		for (int i = 0; i < 12; i++) {
			p.enter((short) 0); // resistances: fire, ice, lightning, poison, damage, magic; twice
		}
		for (int i = 0; i < 4; i++) {
			p.enter((short) 0); // regenHp, regenMp, iasValue, fcrValue
		}
		p.enter((byte) 0); // ias
		p.enter((byte) 0); // fcr
		p.enter((byte) 0); // ds
		p.enter((short) 0); // cb
		for (int i = 0; i < 6; i++) {
			p.enter((byte) 0); // ow (0: no download), ll, ml, itd, absorbAllDmg, dmgToMana
		}
		for (int i = 0; i < 4; i++) {
			p.enter(0); // fire, cold (0: no download), lightning, poison: min, max, %
			p.enter(0);
			p.enter((short) 0);
		}
		p.enter(low); // damage min
		p.enter(high); // damage max
		p.enter(0); // magic min
		p.enter(0); // magic max
		p.enter((short) 0); // magic %
		p.enter(low); // main weapon min, max, %
		p.enter(high);
		p.enter((short) 0);
		p.enter(0); // vice weapon min, max, %
		p.enter(0);
		p.enter((short) 0);
		for (int i = 0; i < 14; i++) {
			p.enter((short) 0); // undead, demon, pierce fire ... pierce fcr
		}
		for (int i = 0; i < 7; i++) {
			p.enter((byte) 0); // allSkills, stun, freeze, sopor, silence, durance breaks, poison time
		}
		p.enter((byte) 0); // skill tab bonuses
		p.enter((byte) 0); // extra skills
		p.enter(0); // cold length
		p.enter(0); // poison length
	}

	/** 0x0201: the role's ability and data (pushed whenever they change). */
	Packet props(GameServer.Conn c, Request r, Roles.Role role) {
		Packet p = c.reply(r, 0x0201, 0);
		enterAbility(p, role);
		enterRoleData(p, role);
		return p;
	}

	/** The [skills] rows: slot i of the tree is row i. */
	List<String[]> tree() {
		return world.rows("skills");
	}

	/** The [skills] row of a skill id, or null. */
	String[] skill(short id) {
		for (String[] s : tree()) {
			if (Short.parseShort(s[0]) == id) {
				return s;
			}
		}
		return null;
	}

	static String[] prerequisites(String[] s) {
		return s[5].isBlank() ? new String[0] : s[5].trim().split("\\s+");
	}

	/** The skill can be raised a level now (its level, prerequisites and the role's level allow it). */
	boolean canLearn(Roles.Role role, String[] s) {
		Sheet sheet = of(role.id);
		short id = Short.parseShort(s[0]);
		int level = sheet.level(id);
		if (level >= Integer.parseInt(s[7]) || role.level < Integer.parseInt(s[6]) + level) {
			return false;
		}
		for (String pre : prerequisites(s)) {
			if (sheet.level(Short.parseShort(pre)) == 0) {
				return false;
			}
		}
		return true;
	}

	/** S-SKILLSHOW of a [skills] row for the role. */
	void enterSkillShow(Packet p, Roles.Role role, String[] s) {
		int level = of(role.id).level(Short.parseShort(s[0]));
		p.enter(Short.parseShort(s[0])); // id
		p.enter(Byte.parseByte(s[1])); // tab
		p.enter(Byte.parseByte(s[2])); // type
		p.enter(Byte.parseByte(s[3])); // column
		p.enter(Byte.parseByte(s[4])); // row
		String[] pre = prerequisites(s);
		p.enter((byte) pre.length);
		for (String id : pre) {
			p.enter(Short.parseShort(id));
		}
		p.enter((byte) (canLearn(role, s) ? 1 : 0));
		p.enter(Byte.parseByte(s[6])); // need level
		p.enter(Integer.parseInt(s[7])); // max level
		p.enter((byte) level);
		p.enter((byte) level); // available level
		p.enter(level == 0 ? "" : levelText(s, level)); // this level's text
		p.enter(levelText(s, level + 1)); // the next level's text
		p.enter(Integer.parseInt(s[8])); // mp
		p.enter(Integer.parseInt(s[9])); // cool down
		p.enter((byte) 0); // needs equipment
		p.enter(0); // equipment type
		p.enter((byte) 0); // needs a shield
		p.enter((byte) 1); // target type
		p.enter((byte) 1); // target count
	}

	private static String levelText(String[] s, int level) {
		return s[11] + "（" + level + "级，伤害" + damage(s, level) + "）";
	}

	private static int damage(String[] s, int level) {
		return Integer.parseInt(s[8]) * 2 + level * 5;
	}

	/** S-SKILLVALUE of a skill at the role's level of it. */
	void enterSkillValue(Packet p, Roles.Role role, short id) {
		enterSkillValue(p, id, skill(id), Math.max(1, of(role.id).level(id)));
	}

	/** S-SKILLVALUE of the [skills] row s at that level (the mercenary's skills too). */
	static void enterSkillValue(Packet p, short id, String[] s, int level) {
		byte type = Byte.parseByte(s[2]);
		p.enter(id);
		p.enter(s[10]); // name
		p.enter((byte) 0);
		p.enter(0);
		p.enter(Integer.parseInt(s[6])); // need level
		p.enter(0);
		p.enter(Integer.parseInt(s[7])); // max level
		p.enter(Integer.parseInt(s[9])); // cool down
		p.enter((byte) 0); // needs a weapon
		p.enter(0); // equipment type
		p.enter((byte) 0); // needs a shield
		p.enter(type);
		p.enter((byte) 0); // group
		p.enter((byte) 2); // target: the monsters (SkillRole.TAR_MONSTER; 1 is TAR_HERO, which takes the caster first)
		p.enter((byte) 0); // attack type
		p.enter(64); // range
		p.enter(0); // radius
		p.enter((byte) 1); // target type
		p.enter(damage(s, level)); // base damage
		p.enter(0); // base attack
		p.enter((byte) 1); // one damage
		p.enter((byte) (type == 2 ? 1 : 0)); // physical, or fire for magic
		p.enter(damage(s, level));
		p.enter(damage(s, level) * 3 / 2);
		p.enter(Integer.parseInt(s[8])); // mana
		p.enter((byte) 0); // no properties
		p.enter((byte) 0); // buff shown
		p.enter((byte) 0); // buff type
		if (type == 1 || type == 2 || type == 6) {
			p.enter((byte) 0); // penetrate
		}
	}

	/** 0x0403: the skill bar (slot, S-SKILLVALUE). */
	Packet bar(GameServer.Conn c, Request r, Roles.Role role) {
		Sheet s = of(role.id);
		Packet p = c.reply(r, 0x0403, 0);
		int n = 0;
		for (short id : s.bar) {
			n += id > 0 ? 1 : 0;
		}
		p.enter((byte) n);
		for (int slot = 0; slot < BAR; slot++) {
			if (s.bar[slot] > 0) {
				p.enter((byte) slot);
				enterSkillValue(p, role, s.bar[slot]);
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- changes

	/**
	 * Gives the role experience: 0x0215, and for each level reached 0x0219; then 0x0201 with the
	 * new ability. Returns the levels gained.
	 */
	int gainExp(GameServer.Conn c, Request r, Roles.Role role, int exp) throws IOException {
		Sheet s = of(role.id);
		role.exp += exp;
		int levels = 0;
		while (role.exp >= Roles.nextExp(role.level)) {
			role.exp -= Roles.nextExp(role.level);
			role.level++;
			levels++;
			s.propPoints += POINTS_PER_LEVEL;
			s.skillPoints += SKILL_POINTS_PER_LEVEL;
			s.life = -1;
			s.mana = -1;
		}
		Packet p = c.reply(r, 0x0215, 0);
		p.enter(role.exp);
		p.enter(0); // no mercenary
		c.send(p, "exp +" + exp + " = " + role.exp + "/" + Roles.nextExp(role.level));
		if (levels > 0) {
			p = c.reply(r, 0x0219, 0);
			p.enter(role.level);
			p.enter(s.propPoints);
			p.enter(s.skillPoints);
			c.send(p, "level up " + role.level + " points=" + s.propPoints + " skill points=" + s.skillPoints);
		}
		c.send(props(c, r, role), "props level=" + role.level);
		return levels;
	}
}
