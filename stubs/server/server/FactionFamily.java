package server;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for the guild service (high byte 0x13, the client's net.lorrarix.FactionHandler; the
 * layouts follow the table in its class comment): create and dismiss a guild at the guild NPC,
 * its board (notice and introduction), members and duties (appoint, kick, hand over the lead,
 * leave), the duties' names and powers, contributions, benefits, the guild room, invitations both
 * ways, the guild depot's records, the hero's guild rows of the status screen and a guild of the
 * guild ranking.
 * <p>
 * State (one {@link State} per {@link World}, fresh at every stand-in start): the guilds and their
 * members, seeded from world.txt [guilds], [guild members] and [guild records]; the rules from
 * [guild] (what creating takes, the duties with their default powers, the powers, contributions,
 * benefits, the room). Members are roles ({@link Roles}) or the players the stand-in plays
 * ({@link Social}); a person invited by the hero joins when it accepts invitations. Whispering the
 * word of the "guild" row of [whisper acts] to a person in a guild makes it invite the hero (0x1303).
 * The hero's own standing goes out as the change notice 0x1307 at world entry and at every change.
 */
public final class FactionFamily implements GameServer.Family {

	/** The duty key of a guild's leader. */
	static final byte LEADER = 0;
	/** Powers ([guild] power rows) the stand-in itself checks. */
	static final byte POWER_INVITE = 1, POWER_KICK = 2;
	/** Depot record kinds ([guild records]): 1 put in, 2 taken out (0x1346 type 0 asks for both). */
	static final byte RECORD_PUT = 1, RECORD_TAKE = 2;

	/** A member: a role or a person of {@link Social}. */
	static final class Member {
		int id;
		byte duty;
		/** Contribution (the guild's ranking of its members, 0x1359). */
		int score;

		Member(int id, byte duty, int score) {
			this.id = id;
			this.duty = duty;
			this.score = score;
		}
	}

	/** A guild. */
	static final class Guild {
		int id;
		String name;
		short level;
		/** Prosperity: contributions raise it; level × [guild] upScore takes it to the next level. */
		int score;
		String manor;
		String notice;
		String intro;
		/** In joining order. */
		final List<Member> members = new ArrayList<>();
		/** Duty names by key (0 leader ... 5), renamed by 0x1316. */
		final String[] duties;
		/** Per duty key, the value of each power in [guild] power order. */
		final byte[][] powers;
		/** The depot's records: kind (RECORD_PUT, RECORD_TAKE) and text. */
		final List<Object[]> records = new ArrayList<>();

		Guild(String[] dutyNames, byte[][] defaults) {
			duties = dutyNames.clone();
			powers = new byte[defaults.length][];
			for (int i = 0; i < defaults.length; i++) {
				powers[i] = defaults[i].clone();
			}
		}

		Member member(int id) {
			for (Member m : members) {
				if (m.id == id) {
					return m;
				}
			}
			return null;
		}

		Member leader() {
			for (Member m : members) {
				if (m.duty == LEADER) {
					return m;
				}
			}
			return null;
		}

		int count(byte duty) {
			int n = 0;
			for (Member m : members) {
				if (m.duty == duty) {
					n++;
				}
			}
			return n;
		}
	}

	/** A power ([guild] power row): id, name and its option rows (label, value, text). */
	static final class Power {
		byte id;
		String name;
		final List<Object[]> options = new ArrayList<>();
	}

	/** The guild state of one World. */
	static final class State {
		final List<Guild> guilds = new ArrayList<>();
		final List<Power> powers = new ArrayList<>();
		/** Duty names and limits by key (limit 0: any number). */
		final String[] dutyNames;
		final int[] dutyLimits;
		final byte[][] defaults;
		/** The guild whose invitation waits for each hero's answer, and who sent it. */
		final Map<Integer, int[]> invitations = new HashMap<>();
		int nextId = 1;

		State(World w) {
			List<String[]> duties = w.rows("guild", "duty");
			dutyNames = new String[duties.size()];
			dutyLimits = new int[duties.size()];
			defaults = new byte[duties.size()][];
			for (String[] d : duties) {
				int key = Integer.parseInt(d[1]);
				dutyNames[key] = d[2];
				dutyLimits[key] = Integer.parseInt(d[3]);
				String[] v = d[4].trim().split("\\s+");
				defaults[key] = new byte[v.length];
				for (int i = 0; i < v.length; i++) {
					defaults[key][i] = Byte.parseByte(v[i]);
				}
			}
			for (String[] row : w.rows("guild", "power")) {
				Power p = new Power();
				p.id = Byte.parseByte(row[1]);
				p.name = row[2];
				for (String o : row[3].split(";")) {
					String[] lvt = o.split(":");
					p.options.add(new Object[] { lvt[0], Integer.valueOf(lvt[1]), lvt[2] });
				}
				powers.add(p);
			}
			for (String[] row : w.rows("guilds")) {
				Guild g = new Guild(dutyNames, defaults);
				g.id = Integer.parseInt(row[0]);
				g.name = row[1];
				g.level = Short.parseShort(row[2]);
				g.score = Integer.parseInt(row[3]);
				g.manor = row[4];
				g.notice = row[5];
				g.intro = row[6];
				guilds.add(g);
				nextId = Math.max(nextId, g.id + 1);
			}
			for (String[] row : w.rows("guild members")) {
				guild(Integer.parseInt(row[0])).members.add(new Member(Integer.parseInt(row[1]), Byte.parseByte(row[2]),
						Integer.parseInt(row[3])));
			}
			for (String[] row : w.rows("guild records")) {
				int id = Integer.parseInt(row[2]);
				guild(Integer.parseInt(row[0])).records.add(record(Byte.parseByte(row[1]), id, row[3]));
			}
		}

		Guild guild(int id) {
			for (Guild g : guilds) {
				if (g.id == id) {
					return g;
				}
			}
			return null;
		}

		Guild named(String name) {
			for (Guild g : guilds) {
				if (g.name.equals(name)) {
					return g;
				}
			}
			return null;
		}

		/** The guild a role or person belongs to, or null. */
		Guild of(int roleId) {
			for (Guild g : guilds) {
				if (g.member(roleId) != null) {
					return g;
				}
			}
			return null;
		}

		/** The guild ranking: level, then prosperity, highest first. */
		List<Guild> ranking() {
			List<Guild> l = new ArrayList<>(guilds);
			l.sort((a, b) -> a.level != b.level ? b.level - a.level : Integer.compare(b.score, a.score));
			return l;
		}

		/** The value of a power for a duty of the guild (the leader may do everything). */
		boolean may(Guild g, byte duty, byte power) {
			if (duty == LEADER) {
				return true;
			}
			for (int i = 0; i < powers.size(); i++) {
				if (powers.get(i).id == power) {
					return g.powers[duty][i] != 0;
				}
			}
			return false;
		}
	}

	private static World stateWorld;
	private static State state;

	/** The guild state of w (made at its first use). */
	static synchronized State of(World w) {
		if (w != stateWorld) {
			state = new State(w);
			stateWorld = w;
		}
		return state;
	}

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		State s = of(w);
		Roles.Role hero = w.roles.get(r.id);
		if (hero == null) {
			hero = w.roles.playedBy(c.number);
		}
		if (hero == null) {
			return;
		}
		Guild g = s.of(hero.id);
		Member me = g == null ? null : g.member(hero.id);
		switch (r.type & 0xff) {
		case 0x00:
			invite(c, in, r, s, hero, g, me);
			break;
		case 0x04:
			judgeInvite(c, in, r, s, hero, g);
			break;
		case 0x08:
			create(c, in, r, s, hero, g);
			break;
		case 0x10: {
			r.name = "dismiss";
			r.put("npcx", in.decodeByte()).put("npcy", in.decodeByte());
			String tip;
			if (g == null) {
				tip = "你还没有加入公会。";
			} else if (me.duty != LEADER) {
				tip = "只有会长才能解散公会。";
			} else {
				s.guilds.remove(g);
				r.put("guild", g.name);
				sendStatus(c, r, hero);
				tip = "公会【" + g.name + "】已经解散。";
			}
			tip(c, r, 0x1311, 0, tip);
			break;
		}
		case 0x12: {
			r.name = "enter room";
			if (g == null) {
				tip(c, r, 0x1313, 1, "你还没有加入公会，不能进入公会房间。");
				break;
			}
			String[] room = w.rows("guild", "room").get(0);
			tip(c, r, 0x1313, 0, "");
			hero.map = Integer.parseInt(room[1]);
			hero.x = Integer.parseInt(room[2]);
			hero.y = Integer.parseInt(room[3]);
			hero.inWorld = false;
			r.put("to", hero.map);
			MapFamily.sendChangeMap(c, r, hero);
			break;
		}
		case 0x14: {
			r.name = "duties";
			Packet p = c.reply(r, 0x1315, 0);
			String[] names = g == null ? s.dutyNames : g.duties;
			p.enter((byte) names.length);
			for (byte k = 0; k < names.length; k++) {
				p.enter(k);
				p.enter(names[k]);
				p.enter((short) (g == null ? 0 : g.count(k)));
			}
			c.send(p, "duties=" + String.join(",", names));
			break;
		}
		case 0x16: {
			r.name = "rename duty";
			byte key = in.decodeByte();
			String name = in.decodeString();
			r.put("duty", key).put("name", name);
			int option = 1;
			String tip;
			int gbk = name.getBytes(Charset.forName("GBK")).length;
			if (g == null || me.duty != LEADER) {
				tip = "只有会长才能修改职务名称。";
			} else if (key < 0 || key >= g.duties.length) {
				tip = "没有这个职务。";
			} else if (gbk == 0 || gbk > 8 || name.indexOf(' ') >= 0) {
				tip = "职务名称最多为4个汉字，不能含有空格。";
			} else if (dutyNamed(g, name) >= 0 && dutyNamed(g, name) != key) {
				tip = "已经有叫【" + name + "】的职务了。";
			} else {
				tip = "职务【" + g.duties[key] + "】改名为【" + name + "】。";
				g.duties[key] = name;
				option = 0;
				if (me.duty == key) {
					sendStatus(c, r, hero);
				}
			}
			tip(c, r, 0x1317, option, tip);
			break;
		}
		case 0x18: {
			r.name = "contributions";
			r.put("npcx", in.decodeByte()).put("npcy", in.decodeByte());
			List<String[]> rows = w.rows("guild", "contribute");
			Packet p = c.reply(r, 0x1319, 0);
			p.enter((byte) rows.size());
			for (String[] row : rows) {
				p.enter(row[1]);
			}
			c.send(p, "contributions=" + rows.size());
			break;
		}
		case 0x20: {
			r.name = "contribution";
			byte row = in.decodeByte();
			r.put("row", row);
			String[] k = contribution(w, row);
			Packet p = c.reply(r, 0x1321, 0);
			if (k == null) {
				p.enter("没有这种捐献。");
				p.enter("返回");
			} else {
				p.enter("捐献" + k[3] + currency(Integer.parseInt(k[2])) + "，公会繁荣度增加" + k[4] + "点，你的公会贡献增加" + k[5]
						+ "点。/m确定要捐献吗？");
				p.enter("确认捐献");
			}
			c.send(p, k == null ? "no such contribution" : k[1]);
			break;
		}
		case 0x24:
			confirmContribute(c, in, r, w, hero, g, me);
			break;
		case 0x22: {
			r.name = "members";
			short begin = in.decodeShort();
			byte rows = in.decodeByte();
			r.put("begin", begin).put("rows", rows);
			Packet p = c.reply(r, 0x1323, 0);
			if (g == null) {
				p.enter((short) 0);
				p.enter((short) 0);
				p.enter((byte) 0);
				c.send(p, "no guild");
				break;
			}
			List<Member> all = byDuty(g);
			int online = 0;
			for (Member m : all) {
				online += online(m.id) ? 1 : 0;
			}
			List<Member> page = page(all, begin, rows);
			p.enter((short) all.size());
			p.enter((short) online);
			p.enter((byte) page.size());
			StringBuilder names = new StringBuilder();
			for (Member m : page) {
				enterMember(p, m);
				p.enter(m.duty);
				p.enter((byte) (online(m.id) ? 1 : 0));
				names.append(names.length() > 0 ? "," : "").append(name(m.id));
			}
			c.send(p, "members=" + all.size() + " online=" + online + " page [" + names + "]");
			break;
		}
		case 0x58: {
			r.name = "contribution ranking";
			short begin = in.decodeShort();
			byte rows = in.decodeByte();
			r.put("begin", begin).put("rows", rows);
			Packet p = c.reply(r, 0x1359, 0);
			List<Member> all = g == null ? new ArrayList<>() : new ArrayList<>(g.members);
			all.sort((a, b) -> Integer.compare(b.score, a.score));
			p.enter((short) all.size());
			p.enter((short) (me == null ? 0 : all.indexOf(me) + 1));
			p.enter(me == null ? 0 : me.score);
			List<Member> page = page(all, begin, rows);
			p.enter((byte) page.size());
			for (Member m : page) {
				enterMember(p, m);
				p.enter(m.score);
				p.enter((byte) (online(m.id) ? 1 : 0));
			}
			c.send(p, "ranked=" + all.size() + " mine=" + (me == null ? 0 : me.score));
			break;
		}
		case 0x26: {
			r.name = "powers";
			Packet p = c.reply(r, 0x1327, 0);
			p.enter((byte) s.powers.size());
			for (Power pw : s.powers) {
				p.enter(pw.id);
				p.enter(pw.name);
				p.enter((byte) pw.options.size());
				for (Object[] o : pw.options) {
					p.enter((String) o[0]);
					p.enter(((Integer) o[1]).intValue());
					p.enter((String) o[2]);
				}
			}
			c.send(p, "powers=" + s.powers.size());
			break;
		}
		case 0x28: {
			r.name = "duty powers";
			byte key = in.decodeByte();
			r.put("duty", key);
			byte[] values = key >= 0 && key < s.defaults.length ? (g == null ? s.defaults : g.powers)[key] : new byte[0];
			Packet p = c.reply(r, 0x1329, 0);
			p.enter((byte) values.length);
			for (byte v : values) {
				p.enter(v);
			}
			c.send(p, "duty " + key + " powers=" + java.util.Arrays.toString(values));
			break;
		}
		case 0x30: {
			r.name = "set duty powers";
			byte key = in.decodeByte();
			byte n = in.decodeByte();
			byte[] values = new byte[n];
			for (int i = 0; i < n; i++) {
				values[i] = in.decodeByte();
			}
			r.put("duty", key).put("values", java.util.Arrays.toString(values));
			int option = 1;
			String tip;
			if (g == null || me.duty != LEADER) {
				tip = "只有会长才能设置权限。";
			} else if (key == LEADER) {
				tip = "会长的权限不能修改。";
			} else if (key < 0 || key >= g.powers.length || n != s.powers.size()) {
				tip = "没有这个职务。";
			} else {
				g.powers[key] = values;
				option = 0;
				tip = "【" + g.duties[key] + "】的权限已经修改。";
			}
			tip(c, r, 0x1331, option, tip);
			break;
		}
		case 0x32: {
			r.name = "kick";
			int id = in.decodeInt();
			r.put("roleId", id);
			Member m = g == null ? null : g.member(id);
			int option = 1;
			String tip;
			if (g == null) {
				tip = "你还没有加入公会。";
			} else if (!s.may(g, me.duty, POWER_KICK)) {
				tip = "你没有踢出成员的权限。";
			} else if (m == null) {
				tip = "对方不是本公会的成员。";
			} else if (m == me) {
				tip = "不能把自己踢出公会。";
			} else if (m.duty == LEADER || m.duty <= me.duty && me.duty != LEADER) {
				tip = "不能踢出职务比你高的成员。";
			} else {
				g.members.remove(m);
				option = 0;
				tip = "已将" + name(id) + "踢出公会。";
			}
			tip(c, r, 0x1333, option, tip);
			break;
		}
		case 0x34: {
			r.name = "new leader";
			int id = in.decodeInt();
			r.put("roleId", id);
			Member m = g == null ? null : g.member(id);
			String tip;
			if (g == null || me.duty != LEADER) {
				tip = "只有会长才能传位。";
			} else if (m == null) {
				tip = "对方不是本公会的成员。";
			} else if (m == me) {
				tip = "你已经是会长了。";
			} else {
				me.duty = m.duty;
				m.duty = LEADER;
				r.put("heroDuty", me.duty);
				sendStatus(c, r, hero);
				tip = "你已将会长之位传给了" + name(id) + "，你现在是【" + g.duties[me.duty] + "】。";
			}
			tip(c, r, 0x1335, 0, tip);
			break;
		}
		case 0x36: {
			r.name = "appoint";
			int id = in.decodeInt();
			byte key = in.decodeByte();
			r.put("roleId", id).put("duty", key);
			Member m = g == null ? null : g.member(id);
			int option = 1;
			String tip;
			if (g == null || me.duty != LEADER) {
				tip = "只有会长才能任免职务。";
			} else if (m == null) {
				tip = "对方不是本公会的成员。";
			} else if (key <= LEADER || key >= g.duties.length) {
				tip = "不能任命为这个职务，会长请用传位。";
			} else if (m == me) {
				tip = "你不能任免自己。";
			} else if (s.dutyLimits[key] > 0 && m.duty != key && g.count(key) >= s.dutyLimits[key]) {
				tip = "【" + g.duties[key] + "】最多" + s.dutyLimits[key] + "人，已经满了。";
			} else {
				m.duty = key;
				option = 0;
				tip = name(id) + "被任命为【" + g.duties[key] + "】。";
			}
			tip(c, r, 0x1337, option, tip);
			break;
		}
		case 0x38: {
			r.name = "leave";
			if (g == null) {
				tip(c, r, 0x1339, 1, "你还没有加入公会。");
			} else if (me.duty == LEADER) {
				tip(c, r, 0x1339, 1, "会长不能退出公会，请先传位或者解散公会。");
			} else {
				g.members.remove(me);
				r.put("guild", g.name);
				sendStatus(c, r, hero);
				tip(c, r, 0x1339, 0, "你退出了公会【" + g.name + "】。");
			}
			break;
		}
		case 0x40: {
			r.name = "benefits";
			List<String[]> rows = w.rows("guild", "benefit");
			short level = g == null ? 0 : g.level;
			Packet p = c.reply(r, 0x1341, 0);
			p.enter(level);
			p.enter((byte) rows.size());
			for (String[] row : rows) {
				short need = Short.parseShort(row[1]);
				p.enter(need);
				p.enter(row[2]);
				p.enter(row[3]);
				p.enter((byte) (level >= need ? 1 : 0));
				p.enter(row[4]);
			}
			c.send(p, "level=" + level + " benefits=" + rows.size());
			break;
		}
		case 0x42: {
			r.name = "guild detail";
			if (g == null) {
				// the screens only ask from inside a guild; an empty guild keeps them drawing
				g = new Guild(s.dutyNames, s.defaults);
				g.name = "";
				g.manor = "";
				g.notice = "";
				g.intro = "";
			}
			Packet p = c.reply(r, 0x1343, 0);
			Member leader = g.leader();
			p.enter(g.level);
			p.enter(g.score);
			p.enter(upScore(w, g));
			p.enter(g.manor);
			p.enter(leader == null ? "" : name(leader.id));
			p.enter(leader == null ? (byte) 0 : prof(leader.id));
			p.enter((short) g.members.size());
			p.enter((short) maxMembers(w, g));
			p.enter(g.notice);
			p.enter(g.intro);
			c.send(p, "guild " + g.name + " level=" + g.level + " notice=" + g.notice);
			break;
		}
		case 0x44: {
			r.name = "edit board";
			byte which = in.decodeByte();
			String text = in.decodeString();
			r.put("which", which).put("text", text);
			int option = 1;
			String tip;
			int most = which == 0 ? 50 : 20;
			if (g == null || me.duty != LEADER) {
				tip = "只有会长才能编辑公告和简介。";
			} else if (text.isEmpty() || text.length() > most) {
				tip = (which == 0 ? "公告" : "简介") + "最多" + most + "个字。";
			} else {
				if (which == 0) {
					g.notice = text;
				} else {
					g.intro = text;
				}
				option = 0;
				tip = which == 0 ? "公会公告已经更新。" : "公会简介已经更新。";
			}
			tip(c, r, 0x1345, option, tip);
			break;
		}
		case 0x46: {
			r.name = "depot records";
			byte type = in.decodeByte();
			r.put("kind", type);
			List<String> texts = new ArrayList<>();
			if (g != null) {
				for (int i = g.records.size() - 1; i >= 0; i--) {
					Object[] rec = g.records.get(i);
					if (type == 0 || ((Byte) rec[0]).byteValue() == type) {
						texts.add((String) rec[1]);
					}
				}
			}
			Packet p = c.reply(r, 0x1347, 0);
			p.enter((byte) texts.size());
			for (String t : texts) {
				p.enter(t);
			}
			c.send(p, "records kind=" + type + " n=" + texts.size());
			break;
		}
		case 0x48: {
			r.name = "guild of the ranking";
			short posi = in.decodeShort();
			r.put("listPosi", posi);
			List<Guild> ranking = s.ranking();
			if (posi < 1 || posi > ranking.size()) {
				c.send(c.reply(r, 0x1349, 1), "no guild at " + posi);
				break;
			}
			Guild o = ranking.get(posi - 1);
			Packet p = c.reply(r, 0x1349, 0);
			p.enter(o.score);
			p.enter(o.intro);
			c.send(p, o.name + " score=" + o.score);
			break;
		}
		case 0x50: {
			r.name = "guild status";
			List<String[]> rows = new ArrayList<>();
			if (g == null) {
				rows.add(new String[] { "所属公会", "未加入", "还没有加入公会。在公会管理员处可以创建公会，也可以接受别人的邀请加入公会。" });
			} else {
				int credit = Items.of().of(hero.id).money[Items.FACTION_CREDIT];
				rows.add(new String[] { "所属公会", g.name, "你是公会【" + g.name + "】的成员，公会等级" + g.level + "级。" });
				rows.add(new String[] { "公会职务", g.duties[me.duty], "职务由会长任免，不同的职务有不同的权限。" });
				rows.add(new String[] { "公会贡献", Integer.toString(me.score), "在公会管理员处捐献可以增加公会贡献。" });
				rows.add(new String[] { "公会荣誉", Integer.toString(credit), "参加公会领地战可以获得公会荣誉。" });
			}
			Packet p = c.reply(r, 0x1351, 0);
			p.enter((byte) rows.size());
			for (String[] row : rows) {
				p.enter(row[0]);
				p.enter(row[1]);
				p.enter(row[2]);
			}
			c.send(p, "status rows=" + rows.size() + (g == null ? " no guild" : " " + g.name));
			break;
		}
		}
	}

	/** 0x1300 → 0x1301: the hero invites someone; a person that accepts invitations joins at once. */
	private static void invite(GameServer.Conn c, Packet in, Request r, State s, Roles.Role hero, Guild g, Member me) throws IOException {
		r.name = "invite";
		int id = in.decodeInt();
		r.put("roleId", id);
		Social.Person o = Social.of(GameServer.world()).person(id);
		String tip;
		if (g == null) {
			tip = "你还没有加入公会，无法邀请。";
		} else if (!s.may(g, me.duty, POWER_INVITE)) {
			tip = "你没有邀请成员的权限。";
		} else if (o == null) {
			tip = "找不到这个玩家。";
		} else if (s.of(id) != null) {
			tip = o.name + "已经加入了公会【" + s.of(id).name + "】。";
		} else if (!o.online) {
			tip = o.name + "不在线。";
		} else if (g.members.size() >= maxMembers(GameServer.world(), g)) {
			tip = "公会人数已满。";
		} else if (!o.accepts) {
			tip = o.name + "拒绝了你的公会邀请。";
		} else {
			g.members.add(new Member(id, (byte) (s.dutyNames.length - 1), 0));
			r.put("joined", g.name);
			tip = o.name + "接受了你的邀请，加入了公会【" + g.name + "】。";
		}
		tip(c, r, 0x1301, 0, tip);
	}

	/** 0x1304 → 0x1305: the hero answers the invitation a person sent (0 accept, 1 refuse). */
	private static void judgeInvite(GameServer.Conn c, Packet in, Request r, State s, Roles.Role hero, Guild mine) throws IOException {
		r.name = "answer invitation";
		byte judge = in.decodeByte();
		r.put("judge", judge);
		int[] inv = s.invitations.remove(hero.id);
		Guild g = inv == null ? null : s.guild(inv[0]);
		String from = inv == null ? "" : name(inv[1]);
		String tip;
		if (g == null) {
			tip = "邀请已经失效。";
		} else if (judge != 0) {
			tip = "你拒绝了" + from + "的公会邀请。";
		} else if (mine != null) {
			tip = "你已经加入了公会【" + mine.name + "】。";
		} else if (g.members.size() >= maxMembers(GameServer.world(), g)) {
			tip = "公会【" + g.name + "】人数已满。";
		} else {
			g.members.add(new Member(hero.id, (byte) (s.dutyNames.length - 1), 0));
			r.put("joined", g.name);
			sendStatus(c, r, hero);
			tip = "你接受了" + from + "的邀请，加入了公会【" + g.name + "】。";
		}
		tip(c, r, 0x1305, 0, tip);
	}

	/** 0x1308 → 0x1309: a new guild with the hero as its leader, or why not. */
	private static void create(GameServer.Conn c, Packet in, Request r, State s, Roles.Role hero, Guild mine) throws IOException {
		r.name = "create";
		World w = GameServer.world();
		r.put("npcx", in.decodeByte()).put("npcy", in.decodeByte());
		String name = in.decodeString();
		r.put("guild", name);
		int gbk = name.getBytes(Charset.forName("GBK")).length;
		int level = w.intValue("guild", "createLevel");
		int cost = w.intValue("guild", "createCost");
		Items.Hold h = Items.of().of(hero.id);
		String tip;
		if (mine != null) {
			tip = "你已经是公会【" + mine.name + "】的成员了，不能再创建公会。";
		} else if (hero.level < level) {
			tip = "等级达到" + level + "级才能创建公会。";
		} else if (gbk == 0 || gbk > 8 || !name.matches("[\\p{IsHan}A-Za-z0-9]+")) {
			tip = "公会名字长度不正确，最多为4个汉字，不能使用各种符号。";
		} else if (s.named(name) != null) {
			tip = "公会名字【" + name + "】已经被使用了，请换一个名字。";
		} else if (h.money[Items.JINBI] < cost) {
			tip = "金币不足，创建公会需要" + cost + "金币。";
		} else {
			h.money[Items.JINBI] -= cost;
			Guild g = new Guild(s.dutyNames, s.defaults);
			g.id = s.nextId++;
			g.name = name;
			g.level = 1;
			g.manor = w.value("guild", "manor");
			g.notice = w.value("guild", "notice");
			g.intro = "";
			g.members.add(new Member(hero.id, LEADER, 0));
			s.guilds.add(g);
			r.put("created", g.id);
			c.send(Items.money(c, r, h), "money jinbi=" + h.money[Items.JINBI]);
			sendStatus(c, r, hero);
			tip = "恭喜你创建了公会【" + name + "】，你是公会的会长。";
		}
		tip(c, r, 0x1309, 0, tip);
	}

	/** 0x1324 → 0x1325: the hero pays a contribution ([guild] contribute row). */
	private static void confirmContribute(GameServer.Conn c, Packet in, Request r, World w, Roles.Role hero, Guild g, Member me)
			throws IOException {
		r.name = "contribute";
		byte row = in.decodeByte();
		r.put("row", row);
		String[] k = contribution(w, row);
		Items.Hold h = Items.of().of(hero.id);
		if (g == null) {
			tip(c, r, 0x1325, 1, "你还没有加入公会，不能捐献。");
			return;
		}
		if (k == null) {
			tip(c, r, 0x1325, 1, "没有这种捐献。");
			return;
		}
		int money = Integer.parseInt(k[2]);
		int amount = Integer.parseInt(k[3]);
		if (h.money[money] < amount) {
			tip(c, r, 0x1325, 1, currency(money) + "不足，捐献需要" + amount + currency(money) + "。");
			return;
		}
		h.money[money] -= amount;
		g.score += Integer.parseInt(k[4]);
		me.score += Integer.parseInt(k[5]);
		while (g.score >= upScore(w, g)) {
			g.score -= upScore(w, g);
			g.level++;
		}
		r.put("guildScore", g.score).put("myScore", me.score);
		c.send(Items.money(c, r, h), "money " + currency(money) + "=" + h.money[money]);
		tip(c, r, 0x1325, 0, "你捐献了" + amount + currency(money) + "，公会繁荣度" + g.score + "/" + upScore(w, g) + "，你的公会贡献" + me.score
				+ "。");
	}

	/**
	 * A person the hero whispered to invites the hero into its guild (0x1303), when it has one
	 * and may invite; otherwise it says why not.
	 */
	static void inviteHero(GameServer.Conn c, Request r, Roles.Role hero, Social.Person o) throws IOException {
		State s = of(GameServer.world());
		Guild g = s.of(o.id);
		String answer = null;
		if (g == null) {
			answer = "我还没有加入公会呢。";
		} else if (!s.may(g, g.member(o.id).duty, POWER_INVITE)) {
			answer = "我没有邀请别人入会的权限。";
		} else if (s.of(hero.id) == g) {
			answer = "我们已经是同一个公会的了。";
		}
		if (answer != null) {
			ChatFamily.line(c, r, ChatFamily.PRIVATE, o.id, o.name, Social.link(o.id, o.name) + "对你说：" + answer, 0xffffff);
			return;
		}
		s.invitations.put(hero.id, new int[] { g.id, o.id });
		Packet p = c.reply(r, 0x1303, 0);
		p.enter(o.id);
		p.enter(o.name);
		p.enter(o.race);
		p.enter(o.prof);
		p.enter(o.head);
		p.enter(o.sex);
		p.enter(o.level);
		p.enter(g.name);
		c.send(p, o.name + " invites to the guild " + g.name);
	}

	/** 0x1307: the role's guild, duty key and duty name (-1 and "" without a guild). */
	static void sendStatus(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		State s = of(GameServer.world());
		Guild g = s.of(role.id);
		Packet p = c.reply(r, 0x1307, 0);
		if (g == null) {
			p.enter((byte) -1);
			p.enter("");
			p.enter("");
			c.send(p, "guild none");
			return;
		}
		Member m = g.member(role.id);
		p.enter(m.duty);
		p.enter(g.name);
		p.enter(g.duties[m.duty]);
		c.send(p, "guild " + g.name + " duty=" + m.duty + " " + g.duties[m.duty]);
	}

	/**
	 * A record of the guild depot: who put in or took out what (kind RECORD_PUT or RECORD_TAKE);
	 * nothing when the role has no guild.
	 */
	static void depotRecord(int roleId, byte kind, String what) {
		Guild g = of(GameServer.world()).of(roleId);
		if (g != null) {
			g.records.add(record(kind, roleId, what));
		}
	}

	/** A depot record: its kind and its text, the member's name a player link. */
	private static Object[] record(byte kind, int roleId, String what) {
		return new Object[] { Byte.valueOf(kind), Social.link(roleId, name(roleId)) + (kind == RECORD_PUT ? "存入了" : "取出了") + what };
	}

	/** The guild's entry in the guild ranking (S-FACTIONINFO of 0x0234 type 5, after its position). */
	static void enterFactionInfo(Packet p, Guild g) {
		Member leader = g.leader();
		p.enter(g.id);
		p.enter(g.name);
		p.enter(g.level);
		p.enter(leader == null ? "" : name(leader.id));
		p.enter(leader == null ? (byte) 0 : prof(leader.id));
		p.enter((short) g.members.size());
		p.enter((short) maxMembers(GameServer.world(), g));
	}

	// ---------------------------------------------------------------- what tests read

	/** The name of the guild of a role or person, or null. */
	public static String guildOf(int roleId) {
		Guild g = of(GameServer.world()).of(roleId);
		return g == null ? null : g.name;
	}

	/** The duty key of a role or person in its guild, -1 without a guild. */
	public static int dutyOf(int roleId) {
		Guild g = of(GameServer.world()).of(roleId);
		return g == null ? -1 : g.member(roleId).duty;
	}

	/** The member ids of the guild in joining order (empty for no such guild). */
	public static List<Integer> members(String guild) {
		List<Integer> out = new ArrayList<>();
		Guild g = of(GameServer.world()).named(guild);
		if (g != null) {
			for (Member m : g.members) {
				out.add(m.id);
			}
		}
		return out;
	}

	/** The guild's notice (0) or introduction (1). */
	public static String board(String guild, int which) {
		Guild g = of(GameServer.world()).named(guild);
		return which == 0 ? g.notice : g.intro;
	}

	public static String dutyName(String guild, int key) {
		return of(GameServer.world()).named(guild).duties[key];
	}

	/** The values of a duty's powers, in [guild] power order. */
	public static byte[] powers(String guild, int key) {
		return of(GameServer.world()).named(guild).powers[key].clone();
	}

	/** The guild's prosperity. */
	public static int prosperity(String guild) {
		return of(GameServer.world()).named(guild).score;
	}

	/** A member's contribution, 0 without a guild. */
	public static int contribution(int roleId) {
		Guild g = of(GameServer.world()).of(roleId);
		return g == null ? 0 : g.member(roleId).score;
	}

	// ---------------------------------------------------------------- helpers

	/** A reply of a tip string; the request records it as "tip". */
	private static void tip(GameServer.Conn c, Request r, int type, int option, String tip) throws IOException {
		r.put("tip", tip);
		Packet p = c.reply(r, type, option);
		p.enter(tip);
		c.send(p, tip);
	}

	/** S-MEMBER's common part: role id, name, profession, level. */
	private static void enterMember(Packet p, Member m) {
		p.enter(m.id);
		p.enter(name(m.id));
		p.enter(prof(m.id));
		p.enter(level(m.id));
	}

	/** Members by duty (leader first), then in joining order. */
	private static List<Member> byDuty(Guild g) {
		List<Member> l = new ArrayList<>(g.members);
		l.sort((a, b) -> a.duty - b.duty);
		return l;
	}

	private static List<Member> page(List<Member> all, int begin, int rows) {
		List<Member> out = new ArrayList<>();
		for (int i = Math.max(0, begin); i < all.size() && out.size() < rows; i++) {
			out.add(all.get(i));
		}
		return out;
	}

	private static int dutyNamed(Guild g, String name) {
		for (int i = 0; i < g.duties.length; i++) {
			if (g.duties[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The [guild] contribute row of a list row: name|currency (Items index)|amount|prosperity|contribution. */
	private static String[] contribution(World w, int row) {
		List<String[]> rows = w.rows("guild", "contribute");
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	private static String currency(int money) {
		return money == Items.JINQUAN ? "金券" : money == Items.YUANBAO ? "元宝" : "金币";
	}

	static int upScore(World w, Guild g) {
		return g.level * w.intValue("guild", "upScore");
	}

	static int maxMembers(World w, Guild g) {
		return w.intValue("guild", "members") + (g.level - 1) * w.intValue("guild", "membersPerLevel");
	}

	static String name(int id) {
		Roles.Role role = GameServer.world().roles.get(id);
		if (role != null) {
			return role.name;
		}
		Social.Person p = Social.of(GameServer.world()).person(id);
		return p == null ? "" : p.name;
	}

	private static byte prof(int id) {
		Roles.Role role = GameServer.world().roles.get(id);
		if (role != null) {
			return role.prof;
		}
		Social.Person p = Social.of(GameServer.world()).person(id);
		return p == null ? 0 : p.prof;
	}

	private static int level(int id) {
		Roles.Role role = GameServer.world().roles.get(id);
		if (role != null) {
			return role.level;
		}
		Social.Person p = Social.of(GameServer.world()).person(id);
		return p == null ? 0 : p.level;
	}

	private static boolean online(int id) {
		Roles.Role role = GameServer.world().roles.get(id);
		if (role != null) {
			return role.conn != 0;
		}
		Social.Person p = Social.of(GameServer.world()).person(id);
		return p != null && p.online;
	}
}
