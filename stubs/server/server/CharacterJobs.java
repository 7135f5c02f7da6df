package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's side of the character jobs whose packets belong to other
 * families (their family classes hand them here): stat points, viewing another player, the status
 * screen, auto-fight and a war map's revive time (RoleHandler 0x02), dying and reviving
 * (BattleHandler 0x73), collecting the offline reward (OffLineHandler 0x1508), advertising an item
 * (ChatHandler 0xEE12, and the phrases 0xEE15 pushed on entry), an item's quest (QuestHandler
 * 0x0710, 0x0712) and the bag's smith rows: dismantle, inlay, remove gems (SmithHandler 0x1404,
 * 0x1406, 0x1436). State: the role's {@link Sheets.Sheet} and {@link Items.Hold}; world.txt
 * [advert phrases], [item quests] (with [quests]), [status texts], [revive points].
 */
final class CharacterJobs {

	/** How long a hero killed in a war map (map type 6) waits before it revives. */
	static final int WAR_REVIVE_SECONDS = 6;

	private CharacterJobs() {
	}

	private static Roles.Role role(GameServer.Conn c) {
		return GameServer.world().roles.playedBy(c.number);
	}

	/** The map type of the role's map ([maps] column 5; 6 = a war map). */
	static int mapType(Roles.Role role) {
		String[] m = MapFamily.map(role.map);
		return m == null ? 0 : Integer.parseInt(m[5]);
	}

	// ---------------------------------------------------------------- RoleHandler (0x02)

	static void role(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Sheets sheets = Sheets.of();
		Sheets.Sheet s = sheets.of(role.id);
		switch (r.type & 0xff) {
		case 0x02: {
			r.name = "add points";
			short[] add = new short[4];
			String[] names = { "str", "dex", "eng", "vit" };
			int sum = 0;
			boolean negative = false;
			for (int i = 0; i < 4; i++) {
				add[i] = in.decodeShort();
				r.put(names[i], add[i]);
				sum += add[i];
				negative |= add[i] < 0;
			}
			int option = negative || sum > s.propPoints ? 1 : 0;
			if (option == 0) {
				for (int i = 0; i < 4; i++) {
					s.added[i] += add[i];
				}
				s.propPoints -= sum;
			}
			c.send(c.reply(r, 0x0203, option), option == 0 ? "points added, left=" + s.propPoints : "not enough points");
			// the screen waits for the values too, success or not
			c.send(sheets.props(c, r, role), "props str=" + sheets.stat(role, 0) + " dex=" + sheets.stat(role, 1)
					+ " eng=" + sheets.stat(role, 2) + " vit=" + sheets.stat(role, 3));
			break;
		}
		case 0x06: {
			r.name = "player detail";
			int id = in.decodeInt();
			r.put("player", id);
			playerDetail(c, r, id);
			break;
		}
		case 0x24: {
			r.name = "auto-fight";
			Packet p;
			if (r.option == 1) {
				s.autoFight = false;
				p = c.reply(r, 0x0225, 0);
				p.enter((byte) 1); // set, no skills
				c.send(p, "auto-fight off");
				break;
			}
			byte n = in.decodeByte();
			byte[] slots = new byte[n];
			short[] ids = new short[n];
			StringBuilder sb = new StringBuilder();
			int option = mapType(role) == 6 ? 3 : 0;
			for (int i = 0; i < n; i++) {
				slots[i] = in.decodeByte();
				ids[i] = in.decodeShort();
				sb.append(sb.length() > 0 ? "," : "").append(slots[i]).append(':').append(ids[i]);
				String[] row = sheets.skill(ids[i]);
				if (option == 0 && (row == null || s.level(ids[i]) == 0)) {
					option = 1;
				} else if (option == 0 && row[2].equals("0")) {
					option = 2;
				}
			}
			r.put("skills", sb.toString());
			p = c.reply(r, 0x0225, option);
			if (option == 0) {
				s.autoFight = true;
				for (int i = 0; i < Sheets.AUTO; i++) {
					s.autoSkills[i] = 0;
				}
				p.enter((byte) 0); // open
				p.enter(n);
				for (int i = 0; i < n; i++) {
					s.autoSkills[slots[i]] = ids[i];
					p.enter(slots[i]);
					sheets.enterSkillValue(p, role, ids[i]);
				}
			}
			c.send(p, option == 0 ? "auto-fight on [" + sb + "]" : "refused");
			break;
		}
		case 0x28: {
			r.name = "status";
			c.send(status(c, r, role), "status");
			break;
		}
		case 0x35: {
			r.name = "status detail";
			byte type = in.decodeByte();
			byte index = in.decodeByte();
			r.put("type", type).put("index", index);
			Packet p = c.reply(r, 0x0236, 0);
			String[][] rows = statusRows(role, type == 1);
			String text = index >= 0 && index < rows.length ? rows[index][3] : "";
			p.enter(text);
			c.send(p, text);
			break;
		}
		case 0x37: {
			r.name = "hang info";
			Packet p = c.reply(r, 0x0238, 0);
			World w = GameServer.world();
			p.enter(w.value("status texts", "hang value"));
			p.enter(w.value("status texts", "hang"));
			c.send(p, "hang info");
			break;
		}
		case 0x42: {
			r.name = "revive time";
			long left = s.reviveAt - System.currentTimeMillis();
			if (s.reviveAt != 0 && left > 0) {
				Packet p = c.reply(r, 0x0241, 0);
				p.enter((int) left);
				c.send(p, "revive in " + left + " ms");
			} else if (s.reviveAt != 0) {
				s.reviveAt = 0;
				s.life = -1;
				s.mana = -1;
				Packet p = c.reply(r, 0x0243, 0);
				p.enter(0);
				c.send(p, "revived");
			}
			break;
		}
		}
	}

	/** 0x0207: a player's look, values, equipment and guild (option 1: nobody of that id). */
	private static void playerDetail(GameServer.Conn c, Request r, int id) throws IOException {
		World w = GameServer.world();
		Roles.Role other = w.roles.get(id);
		Social.Person person = other == null ? Social.of(w).person(id) : null;
		if (other == null && person == null) {
			c.send(c.reply(r, 0x0207, 1), "nobody " + id);
			return;
		}
		Packet p = c.reply(r, 0x0207, 0);
		Items.Hold h = Items.of().of(id);
		String name = other != null ? other.name : person.name;
		p.enter(id);
		p.enter(name);
		p.enter((byte) 0); // not a red name
		p.enter(other != null ? other.race : person.race);
		p.enter(other != null ? other.prof : person.prof);
		p.enter(other != null ? other.sex : person.sex);
		p.enter(other != null ? other.level : person.level);
		p.enter(other != null ? other.head : person.head);
		Items.enterLook(p, h);
		if (other != null) {
			// the same values the role's own S-ROLEDATA carries
			Sheets sheets = Sheets.of();
			int[] damage = sheets.damage(other);
			p.enter(damage[0]);
			p.enter(damage[1]);
			p.enter(sheets.att(other));
			p.enter(sheets.ac(other));
		} else {
			int level = person.level;
			p.enter(level + 5);
			p.enter(level * 3 / 2 + 8);
			p.enter(level * 3 + 10);
			p.enter(level * 2 + 5);
		}
		p.enter((byte) 5); // block rate
		for (int i = 0; i < 4; i++) {
			p.enter((short) 0); // fire, ice, lightning, poison resistance
		}
		Items.enterWorn(p, h);
		p.enter(""); // no guild
		c.send(p, "detail of " + id + " " + name);
	}

	/**
	 * The status rows: battle (level, experience, credit, arena score, state) or assistant (the
	 * offline reward: a row the player acts on while something waits). Each row: number, name,
	 * value, detail text, action (1 = its detail asks to collect).
	 */
	private static String[][] statusRows(Roles.Role role, boolean assistant) {
		Sheets.Sheet s = Sheets.of().of(role.id);
		Items.Hold h = Items.of().of(role.id);
		World w = GameServer.world();
		if (assistant) {
			boolean waiting = s.offlineExp > 0;
			return new String[][] {
					{ "1", "离线经验", waiting ? s.offlineExp + "点" : "无",
							waiting ? "你有" + s.offlineExp + "点离线经验可以领取，现在领取吗？" : w.value("status texts", "offline"),
							waiting ? "1" : "0" },
					{ "2", "自动挂机", s.autoFight ? "开启" : "关闭", w.value("status texts", "auto"), "0" } };
		}
		return new String[][] {
				{ "1", "等级", Integer.toString(role.level), "当前等级" + role.level + "级。", "0" },
				{ "2", "经验", role.exp + "/" + Roles.nextExp(role.level),
						"还需要" + (Roles.nextExp(role.level) - role.exp) + "点经验升级。", "0" },
				{ "3", "荣誉", Integer.toString(h.money[Items.CREDIT]), w.value("status texts", "credit"), "0" },
				{ "4", "竞技积分", Integer.toString(h.money[Items.ARENA]), w.value("status texts", "arena"), "0" },
				{ "5", "状态", s.reviveAt != 0 || s.life == 0 ? "死亡" : "正常", w.value("status texts", "state"), "0" } };
	}

	/** 0x0229: the battle rows, then the assistant rows. */
	static Packet status(GameServer.Conn c, Request r, Roles.Role role) {
		Packet p = c.reply(r, 0x0229, 0);
		for (boolean assistant : new boolean[] { false, true }) {
			String[][] rows = statusRows(role, assistant);
			p.enter((byte) rows.length);
			for (String[] row : rows) {
				p.enter(Byte.parseByte(row[0]));
				p.enter(row[1]);
				p.enter(row[2]);
				p.enter(Byte.parseByte(row[4]));
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- OffLineHandler (0x15)

	/** 0x1508 → 0x1509: the waiting offline experience goes to the role. */
	static void collectOffline(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "collect offline reward";
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Sheets.Sheet s = Sheets.of().of(role.id);
		int exp = s.offlineExp;
		s.offlineExp = 0;
		Packet p = c.reply(r, 0x1509, 0);
		p.enter(exp > 0 ? "领取了" + exp + "点离线经验。" : "没有可以领取的离线经验。");
		c.send(p, "offline exp " + exp);
		if (exp > 0) {
			Sheets.of().gainExp(c, r, role, exp);
		}
	}

	// ---------------------------------------------------------------- BattleHandler (0x73)

	static void battle(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Sheets.Sheet s = Sheets.of().of(role.id);
		Items.Hold h = Items.of().of(role.id);
		switch (r.type & 0xff) {
		case 0x10: {
			r.name = "hero died";
			s.life = 0;
			boolean war = mapType(role) == 6;
			r.put("war", war);
			// a fighter of the camp war: the war counts the death and revives it (0x0243 pushed there)
			boolean camp = war && AthlFamily.current != null && AthlFamily.current.heroDiedInWar(c, role.id);
			Packet p = c.reply(r, 0x7311, 0);
			p.enter((byte) 0); // no soul stone offered from the mall (its purchase is the mall's)
			c.send(p, war ? "died in a war map" : "died");
			if (camp) {
				s.life = -1; // the war revives it when its time is up
			}
			if (war) {
				if (!camp) {
					s.reviveAt = System.currentTimeMillis() + WAR_REVIVE_SECONDS * 1000L;
					p = c.reply(r, 0x0243, 0);
					p.enter(WAR_REVIVE_SECONDS);
					c.send(p, "revive in " + WAR_REVIVE_SECONDS + " s");
					p = c.reply(r, 0x0241, 0);
					p.enter(WAR_REVIVE_SECONDS * 1000);
					c.send(p, "ask again in " + WAR_REVIVE_SECONDS + " s");
				}
				// the dead of a war map wait at its revive point, at no loss: 0x7313 makes the
				// client refill life and mana with the map change (MapHandler 0x5801), and the map
				// change resumes its world (paused at the death), which then counts the time down
				p = c.reply(r, 0x7313, 0);
				p.enter(0);
				p.enter(0);
				c.send(p, "to the revive point");
				toRevivePoint(role);
				MapFamily.sendChangeMap(c, r, role);
			}
			break;
		}
		case 0x12: {
			r.name = "revive";
			r.put("where", r.option == 0 ? "here" : "revive point");
			Items.Item stone = h.byCode("sss");
			if (r.option == 0 && stone == null) {
				Packet no = c.reply(r, 0x7313, 1);
				no.enter(0); // expLost and moneyLost, read always (protocol-1.md 0x7313)
				no.enter(0);
				c.send(no, "no soul stone");
				break;
			}
			int expLost = 0;
			int moneyLost = 0;
			if (r.option == 0) {
				h.take(stone, 1);
			} else {
				expLost = role.exp / 10;
				moneyLost = h.money[Items.JINBI] / 100;
				role.exp -= expLost;
				h.money[Items.JINBI] -= moneyLost;
				toRevivePoint(role);
			}
			s.life = -1;
			s.mana = -1;
			Packet p = c.reply(r, 0x7313, 0);
			p.enter(expLost);
			p.enter(moneyLost);
			c.send(p, "revived lost exp=" + expLost + " money=" + moneyLost);
			if (r.option == 0) {
				c.send(Items.taken(c, r, stone.key, 1), "bag - " + stone.kind.name);
			} else {
				c.send(Items.money(c, r, h), "money jinbi=" + h.money[Items.JINBI]);
				MapFamily.sendChangeMap(c, r, role);
			}
			break;
		}
		}
	}

	/** Puts the role at its map's revive point ([revive points]), or where its race starts ([races]). */
	static void toRevivePoint(Roles.Role role) {
		World w = GameServer.world();
		List<String[]> points = w.rows("revive points", Integer.toString(role.map));
		String[] at = points.isEmpty() ? w.rows("races", Byte.toString(role.race)).get(0) : points.get(0);
		role.map = Integer.parseInt(at[1]);
		role.x = Integer.parseInt(at[2]);
		role.y = Integer.parseInt(at[3]);
		role.dir = points.isEmpty() ? Byte.parseByte(at[4]) : 1;
		role.inWorld = false;
	}

	// ---------------------------------------------------------------- ChatHandler (0xEE)

	/** 0xEE15: the advertising phrases (DisplayItem's "phrase" choices), pushed on entry. */
	static Packet advertPhrases(GameServer.Conn c, Request r) {
		List<String[]> rows = GameServer.world().rows("advert phrases");
		Packet p = c.reply(r, 0xEE15, 0);
		p.enter((byte) rows.size());
		for (String[] row : rows) {
			p.enter(Byte.parseByte(row[0]));
			p.enter(row[1]);
			p.enter(row[2]);
		}
		return p;
	}

	/** 0xEE12 (option 0 a bag item, 1 a worn one; key, channel, phrase) → 0xEE13 with the tip. */
	static void advertise(GameServer.Conn c, Packet in, Request r) throws IOException {
		r.name = "advertise item";
		short key = in.decodeShort();
		byte channel = in.decodeByte();
		byte phrase = in.decodeByte();
		r.put("key", key).put("channel", channel).put("phrase", phrase);
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Items.Hold h = Items.of().of(role.id);
		Items.Item i = r.option == 1 ? key > 0 && key < Items.SLOTS ? h.worn[key] : null : h.item(key);
		String[] words = null;
		for (String[] row : GameServer.world().rows("advert phrases")) {
			if (Byte.parseByte(row[0]) == phrase) {
				words = row;
			}
		}
		Packet p = c.reply(r, 0xEE13, i == null || words == null ? 1 : 0);
		String tip = i == null ? "物品不存在。" : words == null ? "请选择叫卖用语。"
				: "已叫卖：" + words[1] + "【" + i.kind.name + "】" + words[2];
		p.enter(tip);
		c.send(p, tip);
		if (i != null && words != null) {
			// the line on the channel, with the item's link (ChatFamily answers a click, 0xEE16)
			ChatFamily.showItem(c, r, role, i, channel, words[1], words[2]);
		}
	}

	// ---------------------------------------------------------------- QuestHandler (0x07)

	/** The quest an item kind offers ([item quests]: item code|quest id of [quests]), or null. */
	private static String[] itemQuest(String code) {
		List<String[]> rows = GameServer.world().rows("item quests", code);
		return rows.isEmpty() ? null : QuestFamily.quest(Integer.parseInt(rows.get(0)[1]));
	}

	/**
	 * 0x0710 (bag key) → 0x0711 (kind, S-NPCQUESTDETAIL of the quest the item offers), and 0x0712
	 * (bag key) → 0x0713 (text, S-ACCEPT): accepting takes the item and puts the quest on the role's
	 * quest log ({@link Services#quests}, pushed as 0x0725). Options: 1 the item offers no quest, 2
	 * the quest is held or done already.
	 */
	static void quest(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Items.Hold h = Items.of().of(role.id);
		Services services = Services.of();
		short key = in.decodeShort();
		r.put("key", key);
		Items.Item i = h.item(key);
		// [quests] id|kind|name|level|giver npc|hand-in npc|goal|letter|exp|money|item award|tips|content|...
		String[] q = i == null ? null : itemQuest(i.kind.code);
		int id = q == null ? 0 : Integer.parseInt(q[0]);
		boolean taken = q != null && (services.quest(role, id) != null || services.handedIn(role).contains(id));
		int option = q == null ? 1 : taken ? 2 : 0;
		String refusal = q == null ? "这件物品没有任务。" : "你已经接过这个任务了。";
		if ((r.type & 0xff) == 0x10) {
			r.name = "item quest";
			Packet p = c.reply(r, 0x0711, option);
			if (option != 0) {
				p.enter(refusal);
				c.send(p, refusal);
				return;
			}
			p.enter(Byte.parseByte(q[1])); // kind
			QuestFamily.enterValue(p, q);
			p.enter(QuestFamily.npcName(Integer.parseInt(q[5]))); // who it goes to
			p.enter((byte) 4); // not accepted: nothing needed to accept it
			p.enter(0); // credit
			p.enter(""); // item needed
			p.enter(""); // item given
			p.enter((byte) 0);
			p.enter(0); // money
			c.send(p, "quest " + id + " " + q[2]);
		} else {
			r.name = "accept item quest";
			Packet p = c.reply(r, 0x0713, option);
			if (option != 0) {
				p.enter(refusal);
				c.send(p, refusal);
				return;
			}
			Services.Held held = new Services.Held(id);
			services.quests(role).add(held);
			h.take(i, 1);
			QuestFamily.refresh(role, held);
			p.enter("接受了任务【" + q[2] + "】：" + q[11]);
			p.enter(held.state);
			p.enter(0); // no time limit
			p.enter((byte) 0); // no tip
			c.send(p, "accepted quest " + id + " " + q[2]);
			c.send(Items.taken(c, r, i.key, 1), "bag - " + i.kind.name);
			Packet log = c.reply(r, 0x0725, 0);
			log.enter((byte) 1);
			log.enter(Byte.parseByte(q[1]));
			QuestFamily.enterInfo(log, held);
			c.send(log, "quest log + " + id);
			QuestFamily.sendMarks(c, r, role);
		}
	}

	// ---------------------------------------------------------------- SmithHandler (0x14)

	/** Dismantle (0x1404 → 0x1405), inlay (0x1406 → 0x1407), remove gems (0x1436 → 0x1437). */
	static void smith(GameServer.Conn c, Packet in, Request r) throws IOException {
		Roles.Role role = role(c);
		if (role == null) {
			return;
		}
		Items items = Items.of();
		Items.Hold h = items.of(role.id);
		switch (r.type & 0xff) {
		case 0x04: {
			r.name = "dismantle";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			String parts = i == null ? null : i.kind.effect("break");
			Packet p = c.reply(r, 0x1405, parts == null ? 1 : 0);
			if (parts == null) {
				p.enter("这件物品不能分解。");
				c.send(p, "refused");
				break;
			}
			List<Items.Item> got = new ArrayList<>();
			for (String cn : parts.trim().split("\\s+")) {
				String[] x = cn.split("\\*");
				got.add(items.make(x[0], Integer.parseInt(x[1]), true));
			}
			int count = i.count;
			h.take(i, count);
			for (Items.Item g : got) {
				h.put(g);
			}
			p.enter("【" + i.kind.name + "】分解成功，获得" + Items.names(got) + "。");
			c.send(p, "dismantled " + i.kind.name + " into " + Items.names(got));
			c.send(Items.taken(c, r, i.key, count), "bag - " + i.kind.name);
			c.send(Items.added(c, r, got), "bag + " + Items.names(got));
			break;
		}
		case 0x06: {
			r.name = "inlay";
			short key = in.decodeShort();
			short gemKey = in.decodeShort();
			r.put("key", key).put("gem", gemKey);
			Items.Item i = h.item(key);
			Items.Item gem = h.item(gemKey);
			String error = i == null || gem == null ? "物品不存在。"
					: i.gems.size() >= i.sockets ? "这件物品没有空的镶嵌孔。"
					: gem.kind.ptype < 500 || gem.kind.ptype > 700 ? "只能镶嵌珠宝、宝石和符文。" : null;
			Packet p = c.reply(r, 0x1407, error == null ? 0 : 1);
			if (error != null) {
				p.enter(error);
				c.send(p, "refused: " + error);
				break;
			}
			h.take(gem, 1);
			i.gems.add(gem.kind.name);
			i.gemColors.add(gem.kind.color);
			p.enter("镶嵌成功，【" + i.kind.name + "】镶上了【" + gem.kind.name + "】。");
			Items.enterItem(p, i);
			c.send(p, "inlaid " + gem.kind.name + " into " + i.kind.name + " gems=" + i.gems.size());
			c.send(Items.taken(c, r, gem.key, 1), "bag - " + gem.kind.name);
			break;
		}
		case 0x36: {
			r.name = "remove gems";
			short key = in.decodeShort();
			r.put("key", key);
			Items.Item i = h.item(key);
			Packet p = c.reply(r, 0x1437, i == null || i.gems.isEmpty() ? 1 : 0);
			if (i == null || i.gems.isEmpty()) {
				p.enter("这件物品没有镶嵌任何东西。");
				c.send(p, "refused");
				break;
			}
			int n = i.gems.size();
			i.gems.clear();
			i.gemColors.clear();
			p.enter("移除了【" + i.kind.name + "】上的" + n + "颗宝石，宝石已被摧毁。");
			c.send(p, "removed " + n + " gems from " + i.kind.name);
			c.send(Items.changed(c, r, i), "bag ~ " + i.kind.name);
			break;
		}
		}
	}
}
