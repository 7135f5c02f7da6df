package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the game server's mercenaries (high byte 0x0F, the client's
 * net.lorrarix.CondottiereHandler; the screens activity.pet.Employ behind the employ NPC's menu,
 * activity.pet.PetProp and the mercenary rows of activity.user.MainMenu): hire one, revive it,
 * keep it in custody and take it back, fire it; equip it from the hero's bag and take its things
 * off, put potions into its two slots and take them out, raise its skills, set its battle mode,
 * summon and recall it; and its death (the client reports it). A role has at most one following
 * mercenary and keeps others in custody ([mercenary rules] limit for both).
 * <p>
 * The offers are world.txt [mercenaries] (one row a mercenary of the NPC), a role's custody at the
 * start [kept mercenaries]; their skills are [skills] rows. A mercenary that comes to follow the
 * hero (hired, taken back) is pushed whole, the way the client builds it: 0x0F05 (S-CondottiereAbility,
 * S-RoleData), 0x0F07 its equipment, 0x0F09 its learned skills, 0x0401 option 1 the five skills of
 * its panel (SkillHandler), 0x0F21 its potions. Money and the hero's bag move in the role's
 * {@link Items} (pushes 0x0323, 0x0301).
 * <p>
 * Options (the screens' texts): list 1 no NPC, 2 not the employ NPC; hire 3 no such mercenary, 4
 * level too low, 5 not enough money, 6 one follows already, 8 the most mercenaries; fire 3 none, 4
 * dead; revive 3 none, 4 not dead, 5 not enough money; equip 1 none, 2 no such item, 3 not
 * equipment, 4 unidentified, 5 strength, 6 dexterity, 7 level, 8 wrong place, 9 a kind it cannot
 * use; take off 1 none, 2 nothing there, 3 bag full; potion in 1 none, 2 no such
 * item, 3 not a potion, 4 wrong count, 5 wrong slot, 6 bag full; potion out 1 none, 2 empty slot,
 * 3 bag full; summon/recall 1 none, 2 dead; custody 1 none; take back 1 no such one, 2 one
 * follows already; skill 1 none, 2 no such skill, 3 no skill point, 4 level too low, 5 top level.
 */
final class MercFamily implements GameServer.Family {

	/** The employ bit of an NPC's services (activity.npc.QueryMenu). */
	static final int EMPLOY = 0x40;

	/** A mercenary of a role: what it is ([mercenaries] row) and what became of it. */
	static final class Merc {
		final String[] kind;
		String name;
		int level;
		boolean dead;
		/** 1 summoned (it follows and shows), 0 recalled. */
		byte call = 1;
		byte battleType;
		byte loyalty;
		short skillPoints;
		/** Its skills ([skills] ids, the kind's five) and their levels. */
		final Map<Short, Integer> skills = new LinkedHashMap<>();
		/** What it wears, by body location. */
		final Items.Item[] worn = new Items.Item[Items.SLOTS];
		/** Its two potion slots (keys 0 and 1). */
		final Items.Item[] potions = new Items.Item[2];

		Merc(String[] kind, String name, int level) {
			this.kind = kind;
			this.name = name;
			this.level = level;
			World w = GameServer.world();
			loyalty = Byte.parseByte(w.value("mercenary rules", "loyalty"));
			skillPoints = Short.parseShort(w.value("mercenary rules", "points"));
			String[] ids = kind[14].trim().split("\\s+");
			for (int i = 0; i < ids.length; i++) {
				skills.put(Short.parseShort(ids[i]), i == 0 ? 1 : 0);
			}
		}

		int id() {
			return Integer.parseInt(kind[1]);
		}

		byte type() {
			return Byte.parseByte(kind[4]);
		}

		/** str, dex, eng, vit: the kind's, and one more of each every level above the kind's. */
		int stat(int which) {
			return Integer.parseInt(kind[10 + which]) + level - Integer.parseInt(kind[5]);
		}

		int life() {
			return Integer.parseInt(kind[8]) + (level - Integer.parseInt(kind[5])) * 10;
		}

		int mana() {
			return Integer.parseInt(kind[9]) + (level - Integer.parseInt(kind[5])) * 5;
		}

		int revivePrice() {
			return Integer.parseInt(kind[19]);
		}
	}

	/** Every role's mercenaries: the one that follows and the kept ones; one per {@link World} ({@link #of()}). */
	static final class Troops {
		private static World owner;
		private static Troops current;

		private final World world;
		final Map<Integer, Merc> following = new LinkedHashMap<>();
		private final Map<Integer, List<Merc>> kept = new LinkedHashMap<>();

		private Troops(World w) {
			world = w;
		}

		/** The role's kept mercenaries, seeded from [kept mercenaries] (role|id|name|level|dead). */
		List<Merc> kept(Roles.Role role) {
			return kept.computeIfAbsent(role.id, k -> {
				List<Merc> l = new ArrayList<>();
				for (String[] r : world.rows("kept mercenaries", Integer.toString(role.id))) {
					Merc m = new Merc(kind(r[1]), r[2], Integer.parseInt(r[3]));
					m.dead = r[4].equals("1");
					l.add(m);
				}
				return l;
			});
		}

		/** The [mercenaries] row of a mercenary id, or null. */
		String[] kind(String id) {
			for (String[] k : world.rows("mercenaries")) {
				if (k[1].equals(id)) {
					return k;
				}
			}
			return null;
		}
	}

	/** The mercenaries of the stand-in's current World (a fresh state at every stand-in start). */
	static synchronized Troops of() {
		World w = GameServer.world();
		if (Troops.owner != w) {
			Troops.owner = w;
			Troops.current = new Troops(w);
		}
		return Troops.current;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		Troops t = of();
		Merc m = t.following.get(role.id);
		Items.Hold h = Services.hold(role);
		switch (r.type & 0xff) {
		case 0x00:
			list(c, in, r, role);
			break;
		case 0x02:
			hire(c, in, r, role, t, h);
			break;
		case 0x10: {
			r.name = "fire mercenary";
			byte[] xy = NpcFamily.cell(in, r);
			int option = Services.check(role, xy[0], xy[1], EMPLOY);
			option = option != 0 ? option : m == null ? 3 : m.dead ? 4 : 0;
			if (option == 0) {
				t.following.remove(role.id);
			}
			c.send(c.reply(r, 0x0F11, option), option == 0 ? "fired " + m.name : "refused");
			break;
		}
		case 0x12: {
			r.name = "mercenary dead";
			Packet p = c.reply(r, 0x0F13, m == null ? 1 : 0);
			if (m != null) {
				m.dead = true;
				m.loyalty = (byte) Math.max(0, m.loyalty - Integer.parseInt(GameServer.world().value("mercenary rules", "death")));
				p.enter(m.loyalty);
			}
			c.send(p, m == null ? "no mercenary" : m.name + " died, loyalty " + m.loyalty);
			break;
		}
		case 0x14: {
			r.name = "revive mercenary";
			byte[] xy = NpcFamily.cell(in, r);
			int option = Services.check(role, xy[0], xy[1], EMPLOY);
			option = option != 0 ? option : m == null ? 3 : !m.dead ? 4 : h.money[Items.JINBI] < m.revivePrice() ? 5 : 0;
			Packet p = c.reply(r, 0x0F15, option);
			if (option == 0) {
				m.dead = false;
				h.money[Items.JINBI] -= m.revivePrice();
				Services.sendMoney(c, r, h);
				p.enter(m.revivePrice());
			}
			c.send(p, option == 0 ? "revived " + m.name + " for " + m.revivePrice() : "refused");
			break;
		}
		case 0x22:
			equip(c, in, r, m, h);
			break;
		case 0x24: {
			r.name = "mercenary take off";
			byte loc = in.decodeByte();
			r.put("loc", loc);
			Items.Item i = m == null || loc < 0 || loc >= Items.SLOTS ? null : m.worn[loc];
			int option = m == null ? 1 : i == null ? 2 : h.free() <= 0 ? 3 : 0;
			Packet p = c.reply(r, 0x0F25, option);
			if (option == 0) {
				m.worn[loc] = null;
				Services.sendGiven(c, r, List.of(Services.give(h, i, 1)));
			}
			c.send(p, option == 0 ? "took off " + i.kind.name : "refused");
			break;
		}
		case 0x26:
			potionIn(c, in, r, m, h);
			break;
		case 0x28: {
			r.name = "mercenary potion out";
			short slot = in.decodeShort();
			r.put("slot", slot);
			Items.Item i = m == null || slot < 0 || slot > 1 ? null : m.potions[slot];
			Items.Item given = null;
			int option = m == null ? 1 : i == null ? 2 : 0;
			if (option == 0) {
				given = Services.give(h, i, i.count);
				option = given == null ? 3 : 0;
			}
			Packet p = c.reply(r, 0x0F29, option);
			if (option == 0) {
				m.potions[slot] = null;
				Services.sendGiven(c, r, List.of(given));
			}
			c.send(p, option == 0 ? "took out " + i.kind.name + "*" + i.count : "refused");
			break;
		}
		case 0x38: {
			r.name = r.option == 0 ? "recall mercenary" : "summon mercenary";
			int option = m == null ? 1 : m.dead ? 2 : 0;
			if (option == 0) {
				m.call = r.option == 0 ? (byte) 0 : 1;
			}
			c.send(c.reply(r, 0x0F39, option), option == 0 ? m.name + (m.call == 1 ? " summoned" : " recalled") : "refused");
			break;
		}
		case 0x40:
			r.name = "mercenary battle mode";
			if (m != null) {
				m.battleType = r.option;
			}
			break;
		case 0x44: {
			r.name = "kept mercenaries";
			in.decodeInt();
			List<Merc> kept = t.kept(role);
			Packet p = c.reply(r, 0x0F45, 0);
			p.enter((byte) kept.size());
			StringBuilder names = new StringBuilder();
			for (int j = 0; j < kept.size(); j++) {
				Merc k = kept.get(j);
				p.enter((byte) j);
				p.enter(k.name);
				p.enter(k.type());
				p.enter(k.level);
				names.append(names.length() > 0 ? "," : "").append(k.name).append(k.dead ? "(dead)" : "");
			}
			c.send(p, "kept=" + kept.size() + " [" + names + "]");
			break;
		}
		case 0x46: {
			r.name = "keep mercenary";
			int option = m == null ? 1 : 0;
			Packet p = c.reply(r, 0x0F47, option);
			String text = m == null ? "你还没有佣兵。" : m.name + "已经托管在佣兵队长这里了。";
			if (m != null) {
				t.following.remove(role.id);
				t.kept(role).add(m);
			}
			p.enter(text);
			c.send(p, text);
			break;
		}
		case 0x48: {
			r.name = "take back mercenary";
			int index = in.decodeInt();
			r.put("index", index);
			List<Merc> kept = t.kept(role);
			Merc k = index >= 0 && index < kept.size() ? kept.get(index) : null;
			int option = k == null ? 1 : m != null ? 2 : 0;
			String text = option == 1 ? "没有这名佣兵。" : option == 2 ? "你已经有一名佣兵跟随，请先托管！"
					: k.name + "回到了你的身边" + (k.dead ? "，不过它已经阵亡了，请先复活它。" : "。");
			Packet p = c.reply(r, 0x0F49, option);
			p.enter(text);
			c.send(p, text);
			if (option == 0) {
				kept.remove(k);
				t.following.put(role.id, k);
				sendWhole(c, r, k);
			}
			break;
		}
		case 0x50:
			plusSkill(c, in, r, m);
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------- hiring

	/** 0x0F00 → 0x0F01: the employ NPC's mercenaries (S-CondottiereList read). */
	private static void list(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "mercenaries";
		byte[] xy = NpcFamily.cell(in, r);
		int option = Services.check(role, xy[0], xy[1], EMPLOY);
		Packet p = c.reply(r, 0x0F01, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		List<String[]> rows = Services.rowsOf("mercenaries", Services.npc(role, xy[0], xy[1]));
		p.enter((short) rows.size());
		for (String[] k : rows) {
			p.enter(Short.parseShort(k[1]));
			p.enter(Byte.parseByte(k[2]));
			p.enter(k[3]);
			p.enter(Byte.parseByte(k[4]));
			p.enter(k[20]);
			p.enter(Integer.parseInt(k[5]));
			p.enter(Integer.parseInt(k[6]));
			p.enter(Integer.parseInt(k[7]));
		}
		c.send(p, "mercenaries=" + rows.size());
	}

	/** 0x0F02 → 0x0F03: hired for its price; it follows the hero (pushed whole). */
	private static void hire(GameServer.Conn c, Packet in, Request r, Roles.Role role, Troops t, Items.Hold h) throws IOException {
		r.name = "hire mercenary";
		byte[] xy = NpcFamily.cell(in, r);
		short id = in.decodeShort();
		byte nameId = in.decodeByte();
		r.put("mercenary", id).put("nameId", nameId);
		int option = Services.check(role, xy[0], xy[1], EMPLOY);
		String[] kind = null;
		if (option == 0) {
			for (String[] k : Services.rowsOf("mercenaries", Services.npc(role, xy[0], xy[1]))) {
				if (Short.parseShort(k[1]) == id && Byte.parseByte(k[2]) == nameId) {
					kind = k;
				}
			}
			int limit = GameServer.world().intValue("mercenary rules", "limit");
			option = kind == null ? 3 : role.level < Integer.parseInt(kind[6]) ? 4 : h.money[Items.JINBI] < Integer.parseInt(kind[7]) ? 5
					: t.following.containsKey(role.id) ? 6 : t.kept(role).size() + 1 > limit ? 8 : 0;
		}
		c.send(c.reply(r, 0x0F03, option), option == 0 ? "hired " + kind[3] : "refused");
		if (option == 0) {
			Merc m = new Merc(kind, kind[3], Integer.parseInt(kind[5]));
			t.following.put(role.id, m);
			h.money[Items.JINBI] -= Integer.parseInt(kind[7]);
			r.put("price", Integer.parseInt(kind[7]));
			Services.sendMoney(c, r, h);
			sendWhole(c, r, m);
		}
	}

	// ---------------------------------------------------------------- what the client builds it from

	/** Everything the client builds a following mercenary from, in the order it needs it. */
	static void sendWhole(GameServer.Conn c, Request r, Merc m) throws IOException {
		c.send(ability(c, r, m), "mercenary " + m.name + " level " + m.level + (m.dead ? " dead" : "") + " call " + m.call);
		Packet p = c.reply(r, 0x0F07, 0);
		int n = 0;
		for (Items.Item i : m.worn) {
			n += i != null ? 1 : 0;
		}
		p.enter((byte) n);
		for (int loc = 0; loc < Items.SLOTS; loc++) {
			if (m.worn[loc] != null) {
				p.enter((byte) loc);
				p.enter((byte) 1);
				p.enter((byte) 1);
				Items.enterItem(p, m.worn[loc]);
			}
		}
		p.enter((byte) 0); // colour
		p.enter((short) 0); // grade
		p.enter((byte) 0); // suits
		c.send(p, "mercenary equipment=" + n);
		p = c.reply(r, 0x0F09, 0);
		List<Short> learned = new ArrayList<>();
		for (Map.Entry<Short, Integer> s : m.skills.entrySet()) {
			if (s.getValue() > 0) {
				learned.add(s.getKey());
			}
		}
		p.enter((byte) learned.size());
		for (short id : learned) {
			enterSkillValue(p, m, id);
		}
		c.send(p, "mercenary skills=" + learned.size());
		// SkillHandler 0x0401, option 1: the panel's five skills (the client reads the first five of 20)
		p = c.reply(r, 0x0401, 1);
		p.enter((byte) m.skills.size());
		for (short id : m.skills.keySet()) {
			enterSkillShow(p, m, id);
		}
		c.send(p, "mercenary skill panel=" + m.skills.size());
		p = c.reply(r, 0x0F21, 0);
		p.enter((byte) 0);
		n = 0;
		for (Items.Item i : m.potions) {
			n += i != null ? 1 : 0;
		}
		p.enter((byte) n);
		for (Items.Item i : m.potions) {
			if (i != null) {
				Items.enterItem(p, i);
			}
		}
		c.send(p, "mercenary potions=" + n);
	}

	/** 0x0F05: S-CondottiereAbility, then S-RoleData (data.RoleData.read) of the mercenary. */
	static Packet ability(GameServer.Conn c, Request r, Merc m) {
		String[] k = m.kind;
		Packet p = c.reply(r, 0x0F05, 0);
		p.enter(m.call);
		p.enter(m.battleType);
		p.enter(m.name);
		p.enter(m.type());
		p.enter(m.level);
		p.enter((byte) (m.dead ? 1 : 0));
		p.enter(m.loyalty);
		p.enter((byte) Math.min(m.level, 100)); // quality
		p.enter(0); // exp
		p.enter(Roles.nextExp(m.level));
		p.enter(m.life()); // base life, from equipment, bonus
		p.enter(0);
		p.enter((short) 0);
		p.enter(m.mana());
		p.enter(0);
		p.enter((short) 0);
		for (int i = 0; i < 4; i++) {
			p.enter(m.stat(i));
		}
		p.enter(m.skillPoints);
		p.enter((byte) 0); // attack type
		p.enter((byte) 6); // chase width, height (cells)
		p.enter((byte) 6);
		p.enter((byte) 4); // view width, height
		p.enter((byte) 4);
		p.enter((byte) 3); // patrol width, height
		p.enter((byte) 3);
		p.enter(m.revivePrice());
		p.enter((byte) 30); // life and mana lines (percent) it drinks at
		p.enter((byte) 30);
		for (int list = 15; list <= 18; list++) { // weapons, shields, heads, armours (stypes)
			String[] ids = k[list].trim().isEmpty() ? new String[0] : k[list].trim().split("\\s+");
			p.enter((byte) ids.length);
			for (String id : ids) {
				p.enter(Integer.parseInt(id));
			}
		}
		// S-RoleData: attack and defence from its stats and what it wears, damage from its weapon
		Items.Item weapon = m.worn[1] != null ? m.worn[1] : m.worn[2];
		int low = weapon != null ? weapon.kind.low : 2, high = weapon != null ? weapon.kind.high : 4;
		int ac = m.stat(1) / 2;
		for (int loc = 3; loc < Items.SLOTS; loc++) {
			if (m.worn[loc] != null && m.worn[loc].kind.ptype >= 200 && m.worn[loc].kind.ptype < 300) {
				ac += m.worn[loc].kind.low;
			}
		}
		p.enter(m.stat(0) + m.level * 2); // att
		p.enter((short) 0);
		p.enter(ac);
		p.enter((short) 0);
		p.enter((byte) 0); // br
		p.enter((short) 0); // dr
		p.enter((short) 0); // mdr
		for (int i = 0; i < 12; i++) {
			p.enter((short) 0); // resistances, twice
		}
		for (int i = 0; i < 4; i++) {
			p.enter((short) 0); // regenHp, regenMp, iasValue, fcrValue
		}
		p.enter((byte) 0); // ias
		p.enter((byte) 0); // fcr
		p.enter((byte) 0); // ds
		p.enter((short) 0); // cb
		for (int i = 0; i < 6; i++) {
			p.enter((byte) 0); // ow, ll, ml, itd, absorbAllDmg, dmgToMana
		}
		for (int i = 0; i < 4; i++) {
			p.enter(0); // fire, cold, lightning, poison: min, max, %
			p.enter(0);
			p.enter((short) 0);
		}
		p.enter(low); // damage min, max
		p.enter(high);
		p.enter(0); // magic min, max, %
		p.enter(0);
		p.enter((short) 0);
		p.enter(low); // main weapon min, max, %
		p.enter(high);
		p.enter((short) 0);
		p.enter(0); // vice weapon min, max, %
		p.enter(0);
		p.enter((short) 0);
		for (int i = 0; i < 14; i++) {
			p.enter((short) 0); // undead, demon, pierce ...
		}
		for (int i = 0; i < 7; i++) {
			p.enter((byte) 0); // allSkills, breaks, poison time
		}
		p.enter((byte) 0); // skill tab bonuses
		p.enter((byte) 0); // extra skills
		p.enter(0); // cold length
		p.enter(0); // poison length
		return p;
	}

	/** The [skills] row of an id. */
	private static String[] skill(short id) {
		return GameServer.world().rows("skills", Short.toString(id)).get(0);
	}

	private static int damage(String[] s, int level) {
		return Integer.parseInt(s[8]) * 2 + level * 5;
	}

	private static String levelText(String[] s, int level) {
		return s[11] + "（" + level + "级，伤害" + damage(s, level) + "）";
	}

	/** Whether the mercenary can raise the skill now: a point, the level it needs, its prerequisites. */
	private static boolean canLearn(Merc m, String[] s) {
		int level = m.skills.get(Short.parseShort(s[0]));
		if (m.skillPoints < 1 || level >= Integer.parseInt(s[7]) || m.level < Integer.parseInt(s[6]) + level) {
			return false;
		}
		for (String pre : Sheets.prerequisites(s)) {
			Integer l = m.skills.get(Short.parseShort(pre));
			if (l == null || l == 0) {
				return false;
			}
		}
		return true;
	}

	/** S-SKILLSHOW of one of the mercenary's skills. */
	private static void enterSkillShow(Packet p, Merc m, short id) {
		String[] s = skill(id);
		int level = m.skills.get(id);
		p.enter(id);
		p.enter((byte) 0); // tab
		p.enter(Byte.parseByte(s[2])); // type
		p.enter(Byte.parseByte(s[3])); // column
		p.enter(Byte.parseByte(s[4])); // row
		String[] pre = Sheets.prerequisites(s);
		p.enter((byte) pre.length);
		for (String x : pre) {
			p.enter(Short.parseShort(x));
		}
		p.enter((byte) (canLearn(m, s) ? 1 : 0));
		p.enter(Byte.parseByte(s[6])); // need level
		p.enter(Integer.parseInt(s[7])); // max level
		p.enter((byte) level);
		p.enter((byte) level);
		p.enter(level == 0 ? "" : levelText(s, level));
		p.enter(levelText(s, level + 1));
		p.enter(Integer.parseInt(s[8])); // mp
		p.enter(Integer.parseInt(s[9])); // cool down
		p.enter((byte) 0); // needs equipment
		p.enter(0);
		p.enter((byte) 0); // needs a shield
		p.enter((byte) 1); // target type
		p.enter((byte) 1); // target count
	}

	/** S-SKILLVALUE of one of the mercenary's skills at its level. */
	private static void enterSkillValue(Packet p, Merc m, short id) {
		Sheets.enterSkillValue(p, id, skill(id), Math.max(1, m.skills.get(id)));
	}

	// ---------------------------------------------------------------- its panel

	/** 0x0F22 → 0x0F23: an item of the hero's bag worn by the mercenary (what it wore goes to the bag). */
	private static void equip(GameServer.Conn c, Packet in, Request r, Merc m, Items.Hold h) throws IOException {
		r.name = "mercenary equip";
		short key = in.decodeShort();
		byte loc = in.decodeByte();
		r.put("item", key).put("loc", loc);
		Items.Item i = h.item(key);
		int option;
		if (m == null) {
			option = 1;
		} else if (i == null) {
			option = 2;
		} else if (!i.kind.equipment()) {
			option = 3;
		} else if (!i.identified) {
			option = 4;
		} else if (m.stat(0) < i.kind.strReq) {
			option = 5;
		} else if (m.stat(1) < i.kind.dexReq) {
			option = 6;
		} else if (m.level < i.kind.level) {
			option = 7;
		} else if (loc <= 0 || loc >= Items.SLOTS || loc != i.kind.bodyLoc && !(i.kind.bodyLoc == 9 && loc == 10)) {
			option = 8;
		} else {
			option = allowed(m, i) ? 0 : 9;
		}
		Packet p = c.reply(r, 0x0F23, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		// the client took the item off its bag by itself and puts it on the mercenary
		h.bag.remove(i);
		Items.Item old = m.worn[loc];
		m.worn[loc] = i;
		i.key = loc;
		p.enter(loc);
		c.send(p, m.name + " wears " + i.kind.name);
		if (old != null) {
			Services.sendGiven(c, r, List.of(Services.give(h, old, 1)));
		}
	}

	/** Whether the mercenary's kind can use the item ([mercenaries] weapons, shields, heads, armours). */
	private static boolean allowed(Merc m, Items.Item i) {
		int list = i.kind.ptype == 100 ? 15 : i.kind.bodyLoc == 3 ? 16 : i.kind.bodyLoc == 5 ? 17 : i.kind.bodyLoc == 4 ? 18 : -1;
		if (list < 0) {
			return true;
		}
		for (String s : m.kind[list].trim().split("\\s+")) {
			if (!s.isEmpty() && Integer.parseInt(s) == i.kind.stype) {
				return true;
			}
		}
		return false;
	}

	/** 0x0F26 → 0x0F27: potions from the hero's bag into a slot (0x0301 takes them, 0x0F31 shows the slot). */
	private static void potionIn(GameServer.Conn c, Packet in, Request r, Merc m, Items.Hold h) throws IOException {
		r.name = "mercenary potion in";
		short key = in.decodeShort();
		short slot = in.decodeShort();
		byte num = in.decodeByte();
		r.put("item", key).put("slot", slot).put("num", num);
		Items.Item i = h.item(key);
		Items.Item there = m == null || slot < 0 || slot > 1 ? null : m.potions[slot];
		int option;
		if (m == null) {
			option = 1;
		} else if (i == null) {
			option = 2;
		} else if (i.kind.ptype != 10) {
			option = 3;
		} else if (num < 1 || num > i.count || there != null && there.kind == i.kind && there.count + num > i.kind.maxCount) {
			option = 4;
		} else if (slot < 0 || slot > 1) {
			option = 5;
		} else {
			option = there != null && there.kind != i.kind && h.free() <= 0 ? 6 : 0;
		}
		Packet p = c.reply(r, 0x0F27, option);
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		Items.Item put;
		if (there != null && there.kind == i.kind) {
			there.count += num;
			put = there;
		} else {
			if (there != null) {
				Services.sendGiven(c, r, List.of(Services.give(h, there, there.count)));
			}
			put = Services.copy(i, num);
			put.key = slot;
			m.potions[slot] = put;
		}
		h.take(i, num);
		c.send(Items.taken(c, r, key, num), "bag - " + i.kind.name + "*" + num);
		Packet b = c.reply(r, 0x0F31, 0);
		b.enter((byte) 0);
		b.enter((byte) 1);
		Items.enterItem(b, put);
		c.send(b, "mercenary slot " + slot + " = " + put.kind.name + "*" + put.count);
		c.send(p, "potions in");
	}

	/** 0x0F50 → 0x0F51: a skill point spent on one of its skills (S-SkillValue, S-SkillShow). */
	private static void plusSkill(GameServer.Conn c, Packet in, Request r, Merc m) throws IOException {
		r.name = "mercenary skill";
		short id = in.decodeShort();
		r.put("skill", id);
		String[] s = m == null || !m.skills.containsKey(id) ? null : skill(id);
		int option;
		if (m == null) {
			option = 1;
		} else if (s == null) {
			option = 2;
		} else if (m.skills.get(id) >= Integer.parseInt(s[7])) {
			option = 5;
		} else if (m.skillPoints < 1) {
			option = 3;
		} else if (!canLearn(m, s)) {
			option = 4;
		} else {
			option = 0;
		}
		String[] texts = { "", "你当前没有佣兵。", "佣兵没有这个技能。", "佣兵没有技能点了。", "佣兵的等级不够，或者还没学会前置技能。", "这个技能已经到了最高等级。" };
		Packet p = c.reply(r, 0x0F51, option);
		if (option != 0) {
			p.enter(texts[option]);
			c.send(p, texts[option]);
			return;
		}
		m.skills.put(id, m.skills.get(id) + 1);
		m.skillPoints--;
		enterSkillValue(p, m, id);
		enterSkillShow(p, m, id);
		c.send(p, s[10] + " level " + m.skills.get(id) + " points " + m.skillPoints);
	}
}
