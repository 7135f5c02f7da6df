package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's quest packets (high byte 0x07, the client's
 * net.lorrarix.QuestHandler): an NPC's quests, accepting and handing in, the quest log (the list
 * pushed as 0x0701, a quest's detail, discarding) and the progress pushes (0x0719 progress,
 * 0x0721 the NPCs' quest marks, 0x0723 an NPC's list, 0x0725 a quest added). Item quests
 * (0x0710, 0x0712) are {@link CharacterJobs#quest}.
 * <p>
 * The quests are world.txt [quests]; what each role holds is {@link Services#quests}, seeded from
 * [role quests]. A goal is "item:CODE:N" (N of an item in the bag: the bag decides, so buying,
 * stealing or storing it moves the quest and a progress notice follows), "kill:MONSTER:N" (kills
 * counted elsewhere) or "talk" (deliver: done once taken; a letter may be handed over on
 * accepting, taken back on handing in). Marks (NpcShow tip): 0 a quest to take, 1 one to hand in,
 * 2 one under way, 3 none (the NPC menu then has no quest row).
 * <p>
 * Options: accept 1 too low a level, 2 already held, 3 already done, 4 not this NPC's (each with
 * a tip); hand in 6 not finished yet (the quest's dialogue), 1 not held, 2 not this NPC's, 3 bag
 * full (a tip); discard 1 not held, 2 a main quest.
 */
final class QuestFamily implements GameServer.Family {

	/** Quest kinds (QuestValue.QT_*): main, side, daily, repeat, guild. */
	static final int KINDS = 5;

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		switch (r.type & 0xff) {
		case 0x10:
		case 0x12:
			CharacterJobs.quest(c, in, r);
			return;
		default:
			break;
		}
		Roles.Role role = Services.role(c);
		if (role == null) {
			return;
		}
		switch (r.type & 0xff) {
		case 0x00:
			r.name = "quest log";
			sendList(c, r, role);
			break;
		case 0x02:
			detail(c, in, r, role);
			break;
		case 0x04:
			npcList(c, in, r, role);
			break;
		case 0x06:
			npcDetail(c, in, r, role);
			break;
		case 0x08:
			accept(c, in, r, role);
			break;
		case 0x14:
			discard(c, in, r, role);
			break;
		case 0x16:
			submit(c, in, r, role);
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------- the quests

	/**
	 * The [quests] row: id|kind|name|level|giver npc|hand-in npc|goal|letter (item given on
	 * accepting, "" none)|exp|money (copper)|item award (code*count, "" none)|tips|content|dialogue
	 * (while under way)|dialogue on handing in|map of the goal (a route link in the log, 0 none).
	 */
	static String[] quest(int id) {
		List<String[]> rows = GameServer.world().rows("quests", Integer.toString(id));
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static byte kind(String[] q) {
		return Byte.parseByte(q[1]);
	}

	private static String[] goal(String[] q) {
		return q[6].split(":");
	}

	/** How many the goal needs (1 for talk). */
	private static short need(String[] q) {
		String[] g = goal(q);
		return g.length > 2 ? Short.parseShort(g[2]) : 1;
	}

	/** The goal's target as the client names it in the progress (an item or a monster). */
	private static String target(String[] q) {
		String[] g = goal(q);
		if (g[0].equals("item")) {
			return Items.of().kind(g[1]).name;
		}
		if (g[0].equals("kill")) {
			for (String[] m : GameServer.world().rows("monsters", g[1])) {
				return m[1];
			}
		}
		return npcName(Integer.parseInt(q[5]));
	}

	static String npcName(int id) {
		String[] n = Services.npc(id);
		return n == null ? "" : n[4];
	}

	/** Where the hand-in NPC stands: "(map name)". */
	private static String npcPlace(int id) {
		String[] n = Services.npc(id);
		return n == null ? "" : "(" + MapFamily.mapName(Integer.parseInt(n[0])) + ")";
	}

	/** S-QUESTVALUE. */
	static void enterValue(Packet p, String[] q) {
		p.enter(Integer.parseInt(q[0]));
		p.enter(q[2]);
		p.enter(q[11]);
		p.enter(Integer.parseInt(q[8]));
		p.enter(awardName(q));
		p.enter(Integer.parseInt(q[9]));
		p.enter(0); // jinquan
		p.enter((byte) 0); // property points
		p.enter((byte) 0); // skill points
		p.enter((short) 0); // guild points
		p.enter((short) 0); // guild honour
		p.enter(q[12]);
	}

	private static String awardName(String[] q) {
		if (q[10].isEmpty()) {
			return "";
		}
		String[] cn = q[10].split("\\*");
		return Items.of().kind(cn[0]).name + "×" + cn[1];
	}

	/** Brings an item goal up to the bag; true when its progress or state changed. */
	static boolean refresh(Roles.Role role, Services.Held h) {
		String[] q = quest(h.id);
		if (q == null || h.state == 3) {
			return false;
		}
		String[] g = goal(q);
		short done = h.done;
		byte state = h.state;
		if (g[0].equals("item")) {
			done = (short) Math.min(Services.count(Services.hold(role), g[1]), need(q));
			state = (byte) (done >= need(q) ? 1 : 0);
		} else if (g[0].equals("talk")) {
			done = 1;
			state = 1;
		} else {
			state = (byte) (done >= need(q) ? 1 : 0);
		}
		boolean changed = done != h.done || state != h.state;
		h.done = done;
		h.state = state;
		return changed;
	}

	/** S-MYQUESTINFO. */
	static void enterInfo(Packet p, Services.Held h) {
		String[] q = quest(h.id);
		p.enter(h.id);
		p.enter(q[2]);
		p.enter(Integer.parseInt(q[3]));
		p.enter(h.state);
		if (h.state == 0) {
			enterStatus(p, q, h);
		}
	}

	/** S-QUESTSTATUS: one target, no time limit. */
	private static void enterStatus(Packet p, String[] q, Services.Held h) {
		p.enter((byte) 1);
		p.enter(h.done);
		p.enter(need(q));
		p.enter(target(q));
		p.enter(npcPlace(Integer.parseInt(q[5])));
		p.enter(0);
	}

	/** True when the role holds the quest unfinished and its goal is that item. */
	static boolean wants(Roles.Role role, int quest, String code) {
		Services.Held h = Services.of().quest(role, quest);
		String[] q = quest(quest);
		if (h == null || q == null) {
			return false;
		}
		refresh(role, h);
		String[] g = goal(q);
		return h.state == 0 && g[0].equals("item") && g[1].equals(code);
	}

	// ---------------------------------------------------------------- pushes

	/** 0x0701 option 0: every kind (0 to 4) with the role's quests of that kind (S-QUESTSTACK). */
	static void sendList(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		List<Services.Held> held = Services.of().quests(role);
		Packet p = c.reply(r, 0x0701, 0);
		p.enter((byte) KINDS);
		int n = 0;
		for (int k = 0; k < KINDS; k++) {
			List<Services.Held> of = new ArrayList<>();
			for (Services.Held h : held) {
				refresh(role, h);
				if (quest(h.id) != null && kind(quest(h.id)) == k) {
					of.add(h);
				}
			}
			p.enter((byte) k);
			p.enter((byte) of.size());
			for (Services.Held h : of) {
				enterInfo(p, h);
			}
			n += of.size();
		}
		c.send(p, "quest log quests=" + n);
	}

	/** What the NPC's mark is for the role (0 to take, 1 to hand in, 2 under way, 3 none). */
	private static byte mark(Roles.Role role, int npc) {
		boolean underWay = false;
		for (Services.Held h : Services.of().quests(role)) {
			String[] q = quest(h.id);
			if (q != null && Integer.parseInt(q[5]) == npc) {
				refresh(role, h);
				if (h.state == 1) {
					return 1;
				}
				underWay = true;
			}
		}
		return (byte) (!offered(role, npc).isEmpty() ? 0 : underWay ? 2 : 3);
	}

	/** The quests the NPC gives that the role may take now. */
	private static List<String[]> offered(Roles.Role role, int npc) {
		List<String[]> out = new ArrayList<>();
		Services s = Services.of();
		for (String[] q : GameServer.world().rows("quests")) {
			int id = Integer.parseInt(q[0]);
			if (Integer.parseInt(q[4]) == npc && s.quest(role, id) == null && !s.handedIn(role).contains(id)
					&& role.level >= Integer.parseInt(q[3])) {
				out.add(q);
			}
		}
		return out;
	}

	/** 0x0721: the quest marks of the NPCs on the role's map (the others go back to none). */
	static void sendMarks(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		List<byte[]> marks = new ArrayList<>();
		for (String[] n : GameServer.world().rows("npcs", Integer.toString(role.map))) {
			byte m = mark(role, Services.id(n));
			if (m != 3) {
				marks.add(new byte[] { Byte.parseByte(n[1]), Byte.parseByte(n[2]), m });
			}
		}
		Packet p = c.reply(r, 0x0721, 0);
		p.enter((byte) marks.size());
		StringBuilder sb = new StringBuilder();
		for (byte[] m : marks) {
			p.enter(m[0]);
			p.enter(m[1]);
			p.enter(m[2]);
			sb.append(' ').append(m[0]).append(',').append(m[1]).append('=').append(m[2]);
		}
		c.send(p, "quest marks" + sb);
	}

	/**
	 * After the role's bag changed: the item goals it moved, as a progress notice (0x0719, shown),
	 * and the NPCs' marks when a quest got finished or unfinished.
	 */
	static void bagChanged(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		List<Services.Held> moved = new ArrayList<>();
		boolean states = false;
		for (Services.Held h : Services.of().quests(role)) {
			byte before = h.state;
			if (refresh(role, h)) {
				moved.add(h);
				states |= before != h.state;
			}
		}
		sendProgress(c, r, role, moved, states);
	}

	/** After the role killed a monster (server.Fights): one more for each unfinished goal of killing it. */
	static void killed(GameServer.Conn c, Request r, Roles.Role role, int monster) throws IOException {
		List<Services.Held> moved = new ArrayList<>();
		boolean states = false;
		for (Services.Held h : Services.of().quests(role)) {
			String[] q = quest(h.id);
			String[] g = q == null ? new String[0] : goal(q);
			if (h.state == 0 && g.length > 2 && g[0].equals("kill") && Integer.parseInt(g[1]) == monster) {
				h.done++;
				refresh(role, h);
				moved.add(h);
				states |= h.state != 0;
			}
		}
		sendProgress(c, r, role, moved, states);
	}

	/** 0x0719: the progress of the quests that moved (shown), then the marks when a state changed. */
	private static void sendProgress(GameServer.Conn c, Request r, Roles.Role role, List<Services.Held> moved,
			boolean states) throws IOException {
		if (moved.isEmpty()) {
			return;
		}
		Packet p = c.reply(r, 0x0719, 0);
		p.enter((byte) 1);
		p.enter((byte) moved.size());
		StringBuilder sb = new StringBuilder();
		for (Services.Held h : moved) {
			String[] q = quest(h.id);
			p.enter(kind(q));
			p.enter(h.id);
			p.enter(q[2]);
			p.enter(h.state);
			if (h.state == 0) {
				p.enter(h.done);
				p.enter(need(q));
				p.enter(target(q));
			}
			sb.append(' ').append(h.id).append(' ').append(h.done).append('/').append(need(q)).append(" state=")
					.append(h.state);
		}
		c.send(p, "quest progress" + sb);
		if (states) {
			sendMarks(c, r, role);
		}
	}

	// ---------------------------------------------------------------- the quest log

	/** 0x0702 → 0x0703: a held quest's detail (S-MYQUESTDETAIL). */
	private static void detail(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "quest detail";
		byte kind = in.decodeByte();
		int id = in.decodeInt();
		r.put("kind", kind).put("quest", id);
		Services.Held h = Services.of().quest(role, id);
		String[] q = quest(id);
		Packet p = c.reply(r, 0x0703, 0);
		if (h == null || q == null) {
			// a quest handed in meanwhile: the submitted state's text
			p.enter((byte) 2);
			p.enter("这个任务已经完成了。");
			p.enter((byte) 0);
			p.enter("");
			c.send(p, "not held " + id);
			return;
		}
		refresh(role, h);
		int submitter = Integer.parseInt(q[5]);
		p.enter(h.state);
		enterValue(p, q);
		p.enter(npcName(submitter));
		p.enter(npcPlace(submitter));
		if (h.state == 0) {
			enterStatus(p, q, h);
		}
		int map = Integer.parseInt(q[15]);
		if (map > 0) {
			// a link to the goal's map: <ID=colour|map|text> (colour with top byte 99: plain RGB)
			p.enter((byte) 1);
			p.enter("<ID=" + ((99 << 24) | 0x00ffff) + "|" + map + "|" + MapFamily.mapName(map) + ">");
		} else {
			p.enter((byte) 0);
			p.enter(npcName(submitter));
		}
		c.send(p, "quest " + id + " " + q[2] + " state=" + h.state + " " + h.done + "/" + need(q));
	}

	/** 0x0714 → 0x0715: drops a held quest (not a main one); a letter it gave goes back. */
	private static void discard(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "discard quest";
		byte kind = in.decodeByte();
		int id = in.decodeInt();
		r.put("kind", kind).put("quest", id);
		Services.Held h = Services.of().quest(role, id);
		String[] q = quest(id);
		int option = h == null || q == null ? 1 : kind(q) == 0 ? 2 : 0;
		Packet p = c.reply(r, 0x0715, option);
		p.enter((byte) 0); // the client drops it from its list by itself
		if (option != 0) {
			c.send(p, "refused");
			return;
		}
		Services.of().quests(role).remove(h);
		c.send(p, "discarded " + id + " " + q[2]);
		if (!q[7].isEmpty()) {
			Services.takeAll(c, r, Services.hold(role), q[7], 1);
		}
		sendMarks(c, r, role);
	}

	// ---------------------------------------------------------------- at an NPC

	/** The NPC on the request's cell; its id, or 0 when none stands there. */
	private static int npcAt(Packet in, Request r, Roles.Role role) {
		byte x = in.decodeByte();
		byte y = in.decodeByte();
		r.put("npc", x + "," + y);
		String[] n = Services.npc(role, x, y);
		return n == null ? 0 : Services.id(n);
	}

	/** The NPC's rows: the quests it offers (state 4), then the held ones handed in to it. */
	private static List<Object[]> npcQuests(Roles.Role role, int npc) {
		List<Object[]> out = new ArrayList<>();
		for (String[] q : offered(role, npc)) {
			out.add(new Object[] { q, (byte) 4 });
		}
		for (Services.Held h : Services.of().quests(role)) {
			String[] q = quest(h.id);
			if (q != null && Integer.parseInt(q[5]) == npc) {
				refresh(role, h);
				out.add(new Object[] { q, h.state });
			}
		}
		return out;
	}

	private static void enterNpcQuests(Packet p, List<Object[]> list) {
		p.enter((byte) list.size());
		for (Object[] e : list) {
			String[] q = (String[]) e[0];
			p.enter(Integer.parseInt(q[0]));
			p.enter(q[2]);
			p.enter(kind(q));
			p.enter((Byte) e[1]);
		}
	}

	/** 0x0704 → 0x0705: the NPC's quests for the role. */
	private static void npcList(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "npc quests";
		int npc = npcAt(in, r, role);
		List<Object[]> list = npcQuests(role, npc);
		Packet p = c.reply(r, 0x0705, 0);
		enterNpcQuests(p, list);
		c.send(p, "npc " + npc + " quests=" + list.size());
	}

	/** 0x0706 → 0x0707: one of the NPC's quests (S-NPCQUESTDETAIL). */
	private static void npcDetail(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "npc quest detail";
		int npc = npcAt(in, r, role);
		int id = in.decodeInt();
		r.put("quest", id);
		String[] q = quest(id);
		Packet p = c.reply(r, 0x0707, q == null ? 1 : 0);
		if (q == null) {
			c.send(p, "no quest " + id);
			return;
		}
		Services.Held h = Services.of().quest(role, id);
		byte state = 4;
		if (h != null) {
			refresh(role, h);
			state = h.state;
		}
		enterValue(p, q);
		p.enter(npcName(npc));
		p.enter(state);
		if (state == 4) {
			p.enter(0); // guild credit needed
			p.enter(""); // item needed
			p.enter(q[7].isEmpty() ? "" : Items.of().kind(q[7]).name); // item handed over
			p.enter((byte) (q[7].isEmpty() ? 0 : 1));
			p.enter(0); // money needed
		} else if (state == 0 || state == 1) {
			p.enter(state == 1 ? q[14] : q[13]);
		}
		c.send(p, "quest " + id + " " + q[2] + " state=" + state);
	}

	/** 0x0708 → 0x0709: takes a quest; then the letter (0x0301), the log (0x0725), the marks and the NPC's list. */
	private static void accept(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "accept quest";
		int npc = npcAt(in, r, role);
		int id = in.decodeInt();
		r.put("quest", id);
		String[] q = quest(id);
		Services s = Services.of();
		Items.Hold bag = Services.hold(role);
		int option = q == null || Integer.parseInt(q[4]) != npc ? 4
				: s.quest(role, id) != null ? 2
				: s.handedIn(role).contains(id) ? 3
				: role.level < Integer.parseInt(q[3]) ? 1
				: !q[7].isEmpty() && bag.free() <= 0 ? 5 : 0;
		Packet p = c.reply(r, 0x0709, option);
		if (option != 0) {
			String[] tips = { "", "你的等级不够，" + (q == null ? "" : q[3]) + "级才能接这个任务。", "你已经接了这个任务。",
					"这个任务你已经完成了。", "我这里没有这个任务。", "你的背包已满，请腾出足够空间。" };
			p.enter(tips[option]);
			c.send(p, tips[option]);
			return;
		}
		Services.Held h = new Services.Held(id);
		s.quests(role).add(h);
		Items.Item letter = q[7].isEmpty() ? null : Services.give(bag, q[7], 1);
		refresh(role, h);
		p.enter(h.state);
		p.enter(0); // no time limit
		p.enter((byte) 1);
		p.enter("接受了任务【" + q[2] + "】：" + q[11]);
		c.send(p, "accepted " + id + " " + q[2] + " state=" + h.state);
		if (letter != null) {
			Services.sendGiven(c, r, List.of(letter));
		}
		Packet log = c.reply(r, 0x0725, 0);
		log.enter((byte) 1);
		log.enter(kind(q));
		enterInfo(log, h);
		c.send(log, "quest log + " + id);
		sendMarks(c, r, role);
		Packet list = c.reply(r, 0x0723, 0);
		List<Object[]> rows = npcQuests(role, npc);
		enterNpcQuests(list, rows);
		c.send(list, "npc " + npc + " quests=" + rows.size());
	}

	/**
	 * 0x0716 → 0x0717: hands a finished quest in: the goal's items (or the letter) are taken, the
	 * rewards given (money 0x0323, the item 0x0301, experience 0x0215 ...), the marks follow.
	 */
	private static void submit(GameServer.Conn c, Packet in, Request r, Roles.Role role) throws IOException {
		r.name = "hand in quest";
		int npc = npcAt(in, r, role);
		int id = in.decodeInt();
		r.put("quest", id);
		String[] q = quest(id);
		Services s = Services.of();
		Services.Held h = s.quest(role, id);
		Items.Hold bag = Services.hold(role);
		if (h != null) {
			refresh(role, h);
		}
		int option = h == null || q == null ? 1 : Integer.parseInt(q[5]) != npc ? 2 : h.state != 1 ? 6
				: !q[10].isEmpty() && bag.free() <= 0 ? 3 : 0;
		Packet p = c.reply(r, 0x0717, option);
		if (option == 6) {
			p.enter(q[2]);
			p.enter(q[13]);
			c.send(p, "not finished " + id);
			return;
		}
		if (option != 0) {
			String[] tips = { "", "你没有这个任务。", "这个任务不是交给我的。", "你的背包已满，请腾出足够空间。" };
			p.enter(tips[option]);
			c.send(p, tips[option]);
			return;
		}
		s.quests(role).remove(h);
		s.handedIn(role).add(id);
		int exp = Integer.parseInt(q[8]);
		int money = Integer.parseInt(q[9]);
		p.enter(q[2]);
		p.enter(q[14]);
		p.enter(exp);
		String[] award = q[10].isEmpty() ? null : q[10].split("\\*");
		p.enter((byte) (award == null ? 0 : 1));
		if (award != null) {
			Items.Kind k = Items.of().kind(award[0]);
			p.enter(k.name + "×" + award[1]);
			p.enter(k.color);
		}
		p.enter(money);
		p.enter(0); // jinquan
		p.enter((byte) 0); // property points
		p.enter((byte) 0); // skill points
		p.enter((short) 0); // guild points
		p.enter((short) 0); // guild honour
		p.enter(0); // no quest follows
		r.put("exp", exp).put("money", money);
		c.send(p, "handed in " + id + " " + q[2] + ": exp " + exp + " money " + money
				+ (award == null ? "" : " item " + q[10]));
		String[] g = goal(q);
		if (g[0].equals("item")) {
			Services.takeAll(c, r, bag, g[1], need(q));
		}
		if (!q[7].isEmpty()) {
			Services.takeAll(c, r, bag, q[7], 1);
		}
		if (award != null) {
			Services.sendGiven(c, r, List.of(Services.give(bag, award[0], Integer.parseInt(award[1]))));
		}
		if (money > 0) {
			Services.addMoney(bag, 0, money);
			Services.sendMoney(c, r, bag);
		}
		if (exp > 0) {
			Sheets.of().gainExp(c, r, role, exp);
		}
		sendMarks(c, r, role);
	}
}
