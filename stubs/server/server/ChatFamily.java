package server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.Packet;

/**
 * Stand-in for the chat service (high byte 0xEE, the client's net.lorrarix.ChatHandler; the
 * emotions 0xEE01 go out with the world entry, {@link Entry}): messages on the channels and in
 * private, emotes and dice, the private history, chat colours, questions to a GM, reports, GM
 * mutes, the GM list, and items advertised in a line (0xEE16). The people of {@link Social} talk
 * back: on the world channel after the hero, and in private, where a whispered word of [whisper acts] makes
 * them send the hero an invitation (team 0x0903, trade 0x0B03, duel 0x1001, summon 0x0955, join
 * 0x0943). Someone the hero blacklisted is not heard; someone a GM muted says nothing.
 */
final class ChatFamily implements GameServer.Family {

	/** Channels (data.ChatChannel). */
	static final byte WORLD = 1, CAMP = 2, PRIVATE = 3, TEAM = 4, GUILD = 5;

	/** The invitation settings in Settings.values (teamInvite, tradeInvite, pkInvite). */
	private static final int TEAM_INVITE = 10, TRADE_INVITE = 11, PK_INVITE = 12;

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Social s = Social.of(w);
		Social.Mine mine = s.mine(r.id);
		Social.Hero me = s.hero(r.id);
		switch (r.type & 0xff) {
		case 0x12: // advertise an item (the bag, the equipment)
			CharacterJobs.advertise(c, in, r);
			break;
		case 0x02: {
			byte channel = r.option;
			byte face = in.decodeByte();
			String text = in.decodeString();
			r.put("channel", (int) channel).put("face", face).put("text", text);
			if (channel == PRIVATE) {
				r.name = "whisper";
				int toId = in.decodeInt();
				String toName = in.decodeString();
				r.put("toId", toId).put("toName", toName);
				whisper(c, r, s, mine, me, toId, toName, text);
			} else {
				r.name = "say";
				say(c, r, s, mine, me, channel, text);
			}
			break;
		}
		case 0x03: {
			byte channel = r.option;
			r.put("channel", (int) channel);
			byte[] body = in.getBody();
			if (body.length <= 1) {
				r.name = "dice";
				int points = ThreadLocalRandom.current().nextInt(1, 101);
				r.put("points", points);
				line(c, r, channel, me.id, me.name, Social.link(me.id, me.name) + "掷出了" + points + "点。", color(me));
			} else {
				r.name = "emote";
				byte emotion = in.decodeByte();
				byte target = in.decodeByte();
				int toId = in.decodeInt();
				r.put("emotion", emotion).put("target", target).put("toId", toId);
				// the client sends the emotion's index in the 0xEE01 list ([emotions]); what it
				// shows is in [emotion texts]: id|done alone|done to someone
				List<String[]> emotions = w.rows("emotions");
				if (emotion < 0 || emotion >= emotions.size()) {
					break;
				}
				List<String[]> texts = w.rows("emotion texts", emotions.get(emotion)[0]);
				if (texts.isEmpty()) {
					break;
				}
				String[] e = texts.get(0);
				Social.Person o = s.person(toId);
				String act = target == 1 && o != null ? e[2].replace("{to}", Social.link(o.id, o.name))
						: target == 2 ? e[2].replace("{to}", "自己") : e[1];
				line(c, r, channel, me.id, me.name, Social.link(me.id, me.name) + act, color(me));
			}
			break;
		}
		case 0x06: {
			r.name = "history";
			int begin = in.decodeInt();
			byte count = in.decodeByte();
			r.put("begin", begin).put("count", count);
			List<Social.Line> h = mine.history;
			int n = Math.max(0, Math.min(count, h.size() - begin));
			Packet p = c.reply(r, 0xEE07, 0);
			p.enter(h.size());
			p.enter((byte) n);
			// newest first
			for (int i = 0; i < n; i++) {
				Social.Line l = h.get(h.size() - 1 - begin - i);
				p.enter((byte) 0);
				p.enter(l.senderId);
				p.enter(l.senderName);
				p.enter(l.text);
			}
			c.send(p, "total=" + h.size() + " page=" + n);
			break;
		}
		case 0x09:
			r.name = "clear history";
			r.put("removed", mine.history.size());
			mine.history.clear();
			break;
		case 0x16: {
			r.name = "shown item";
			byte channel = in.decodeByte();
			int id = in.decodeInt();
			r.put("channel", channel).put("id", id);
			// 0 the item; 1 no such item (ChatRoom: gone, or the line too old)
			Items.Item i = s.shownItems.get(id);
			Packet p = c.reply(r, 0xEE17, i == null ? 1 : 0);
			if (i != null) {
				Items.enterItem(p, i);
			}
			c.send(p, i == null ? "no item " + id : "item " + i.kind.name);
			break;
		}
		case 0x20: {
			r.name = "ask GM";
			String platform = in.decodeString();
			byte type = in.decodeByte();
			String contact = in.decodeString();
			String text = in.decodeString();
			r.put("platform", platform).put("type", type).put("contact", contact).put("text", text);
			s.reports.add(new Social.Report(me.id, 0, type, contact, text));
			String name = "";
			for (String[] q : s.questions) {
				if (Byte.parseByte(q[0]) == type) {
					name = q[1];
				}
			}
			tip(c, r, 0xEE21, "你的问题（" + name + "）已提交，GM会尽快答复你。");
			break;
		}
		case 0x22: {
			r.name = "question types";
			Packet p = c.reply(r, 0xEE23, 0);
			p.enter((byte) s.questions.size());
			for (String[] q : s.questions) {
				p.enter(Byte.parseByte(q[0]));
				p.enter(q[1]);
			}
			c.send(p, "types=" + s.questions.size());
			break;
		}
		case 0x24: {
			r.name = "report";
			int roleId = in.decodeInt();
			byte reason = in.decodeByte();
			String contact = in.decodeString();
			String text = in.decodeString();
			r.put("roleId", roleId).put("reason", reason).put("contact", contact).put("text", text);
			Social.Person o = s.person(roleId);
			s.reports.add(new Social.Report(me.id, roleId, reason, contact, text));
			tip(c, r, 0xEE25, o == null ? "举报对象不存在。" : "你对【" + o.name + "】的举报已受理，感谢你的反馈。");
			break;
		}
		case 0x26: {
			r.name = "chat colour";
			// the settings' colours: the one in use, then the four custom ones
			int[] colors = Settings.of(me.id).colors;
			Packet p = c.reply(r, 0xEE27, 0);
			if (r.option == 0) {
				int color = in.decodeInt();
				r.put("color", String.format("%06x", color));
				colors[0] = color;
				// an empty tip tells ColorSet the colour is in use
				p.enter("");
			} else {
				byte index = in.decodeByte();
				int color = in.decodeInt();
				r.put("index", index).put("color", String.format("%06x", color));
				colors[index + 1] = color;
				p.enter("自定义颜色" + (index + 1) + "已保存。");
			}
			c.send(p, String.format("color=%06x", colors[0]));
			break;
		}
		case 0x28: {
			r.name = "mute";
			int roleId = in.decodeInt();
			String roleName = in.decodeString();
			short minutes = in.decodeShort();
			String reason = in.decodeString();
			r.put("roleId", roleId).put("roleName", roleName).put("minutes", minutes).put("reason", reason);
			Social.Person o = s.person(roleId);
			String tip;
			if (!s.isGm(me.name)) {
				tip = "你没有禁言的权限。";
			} else if (o == null) {
				tip = "找不到【" + roleName + "】。";
			} else {
				o.mutedUntil = System.currentTimeMillis() + minutes * 60000L;
				s.reports.add(new Social.Report(me.id, roleId, (byte) -1, "", reason));
				tip = "已将【" + o.name + "】禁言" + minutes + "分钟。";
			}
			Packet p = c.reply(r, 0xEE29, 0);
			p.enter(tip);
			c.send(p, tip);
			break;
		}
		case 0x30: {
			r.name = "GM list";
			Packet p = c.reply(r, 0xEE31, 0);
			int n = 0;
			for (Social.Person o : s.people.values()) {
				n += o.gm ? 1 : 0;
			}
			p.enter((short) n);
			for (Social.Person o : s.people.values()) {
				if (o.gm) {
					p.enter(o.name);
					p.enter((byte) (o.online ? 1 : 0));
					p.enter(o.prof);
				}
			}
			c.send(p, "gms=" + n);
			break;
		}
		}
	}

	/** A message on a public channel: the result, the line back to the sender, the people's answers. */
	private static void say(GameServer.Conn c, Request r, Social s, Social.Mine mine, Social.Hero me, byte channel, String text)
			throws IOException {
		// 5: no right to speak on this channel (ChatRoom's tip)
		String refused = channel == TEAM && s.teamOf(me.id) == null ? "你没有队伍，不能在队伍频道发言。"
				: channel == GUILD ? "你还没有加入公会。"
				: channel != WORLD && channel != CAMP && channel != TEAM ? "没有这个频道。" : null;
		result(c, r, refused == null ? 0 : 5, refused == null ? "" : refused);
		if (refused != null) {
			return;
		}
		line(c, r, channel, me.id, me.name, Social.link(me.id, me.name) + "：" + text, color(me));
		if (channel == WORLD) {
			for (Social.Person o : s.people.values()) {
				if (heard(o, mine) && !o.says.isEmpty()) {
					line(c, r, channel, o.id, o.name, Social.link(o.id, o.name) + "：" + o.says, 0xffffff);
				}
			}
		} else if (channel == TEAM) {
			for (int id : s.teamOf(me.id).members) {
				Social.Person o = s.person(id);
				if (o != null && heard(o, mine)) {
					line(c, r, channel, o.id, o.name, Social.link(o.id, o.name) + "：收到。", 0xffffff);
				}
			}
		}
	}

	/** A private message: to one of the people, who answers (or acts on a word it knows). */
	private static void whisper(GameServer.Conn c, Request r, Social s, Social.Mine mine, Social.Hero me, int toId, String toName,
			String text) throws IOException {
		Social.Person o = toId > 0 ? s.person(toId) : null;
		if (o == null) {
			o = s.personNamed(toName);
		}
		if (o == null || o.id == me.id) {
			result(c, r, 2, "不能找到要发送消息的玩家【" + toName + "】。");
			return;
		}
		if (!o.online) {
			result(c, r, 1, "【" + o.name + "】不在线。");
			return;
		}
		result(c, r, 0, "");
		String mineText = "你对" + Social.link(o.id, o.name) + "说：" + text;
		mine.history.add(new Social.Line(me.id, me.name, mineText));
		line(c, r, PRIVATE, me.id, me.name, mineText, color(me));
		if (!heard(o, mine)) {
			return;
		}
		for (String[] act : s.whisperActs) {
			if (text.contains(act[0])) {
				r.put("act", act[1]);
				act(c, r, s, mine, me, o, act[1]);
				return;
			}
		}
		if (!o.reply.isEmpty()) {
			String answer = Social.link(o.id, o.name) + "对你说：" + o.reply.replace("{hero}", me.name)
					+ (o.gm ? Social.questionLink(o.id, o.name) : "");
			mine.history.add(new Social.Line(o.id, o.name, answer));
			line(c, r, PRIVATE, o.id, o.name, answer, 0xffffff);
		}
	}

	/**
	 * A person acts on a whispered word: it sends the hero an invitation of that kind, unless the
	 * hero's settings answer it at once (team: 1 accept, 2 refuse; trade, duel: 1 refuse).
	 */
	private static void act(GameServer.Conn c, Request r, Social s, Social.Mine mine, Social.Hero me, Social.Person o, String act)
			throws IOException {
		Social.Team myTeam = s.teamOf(me.id);
		byte[] settings = Settings.of(me.id).values;
		byte setting = act.equals("team") ? settings[TEAM_INVITE] : act.equals("trade") ? settings[TRADE_INVITE]
				: act.equals("duel") ? settings[PK_INVITE] : 0;
		if (act.equals("team") && setting == 1) {
			r.put("answered", "accepted");
			TeamFamily.join(c, r, s, me.id, o);
			return;
		}
		if (setting != 0) {
			r.put("answered", "refused");
			String said = Social.link(o.id, o.name) + "对你说：看来你现在不方便，下次吧。";
			line(c, r, PRIVATE, o.id, o.name, said, 0xffffff);
			return;
		}
		switch (act) {
		case "team": {
			mine.invitedBy.put("team", o.id);
			Packet p = c.reply(r, 0x0903, 0);
			p.enter(o.id);
			p.enter(o.name);
			p.enter(o.race);
			p.enter(o.prof);
			p.enter(o.head);
			p.enter(o.sex);
			p.enter(o.level);
			p.enter("一起去打怪吧");
			c.send(p, o.name + " invites to a team");
			break;
		}
		case "trade": {
			mine.invitedBy.put("trade", o.id);
			Packet p = c.reply(r, 0x0B03, 0);
			p.enter(o.id);
			p.enter(o.name);
			p.enter(o.race);
			p.enter(o.prof);
			p.enter(o.head);
			p.enter(o.sex);
			p.enter(o.level);
			c.send(p, o.name + " invites to a trade");
			break;
		}
		case "duel": {
			mine.invitedBy.put("duel", o.id);
			// option 1: one against one; no stake
			Packet p = c.reply(r, 0x1001, 1);
			p.enter(o.name);
			p.enter(o.prof);
			p.enter(o.level);
			p.enter((byte) 0);
			p.enter(0);
			c.send(p, o.name + " invites to a duel");
			break;
		}
		case "summon": {
			if (myTeam == null || !myTeam.members.contains(o.id)) {
				String answer = Social.link(o.id, o.name) + "对你说：我们不在一个队伍里，没法召唤你。";
				line(c, r, PRIVATE, o.id, o.name, answer, 0xffffff);
				break;
			}
			mine.invitedBy.put("summon", o.id);
			Packet p = c.reply(r, 0x0955, 0);
			p.enter(o.name);
			p.enter(o.prof);
			p.enter(o.level);
			p.enter(o.map);
			p.enter((byte) 0);
			c.send(p, o.name + " summons");
			break;
		}
		case "join": {
			mine.invitedBy.put("join", o.id);
			Packet p = c.reply(r, 0x0943, 0);
			p.enter(o.level);
			p.enter(o.prof);
			p.enter(o.name);
			c.send(p, o.name + " asks to join");
			break;
		}
		case "guild":
			FactionFamily.inviteHero(c, r, GameServer.world().roles.get(me.id), o);
			break;
		}
	}

	/**
	 * 0xEE11 with the world entry: what the people whispered while the hero was away ([offline
	 * messages]: role id|person id|text), once; they go into the hero's history too.
	 */
	static void sendOffline(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		Social s = Social.of(GameServer.world());
		List<String[]> rows = s.offlineFor(role.id);
		if (rows.isEmpty()) {
			return;
		}
		Packet p = c.reply(r, 0xEE11, 0);
		p.enter((byte) rows.size());
		for (String[] row : rows) {
			Social.Person o = s.person(Integer.parseInt(row[1]));
			String text = Social.link(o.id, o.name) + "对你说：" + row[2];
			s.mine(role.id).history.add(new Social.Line(o.id, o.name, text));
			p.enter(PRIVATE);
			p.enter(o.id);
			p.enter(o.name);
			p.enter(text);
			p.enter(0xffffff);
		}
		c.send(p, "offline messages=" + rows.size());
	}

	/**
	 * An advertisement (0xEE12): the item on the channel as a line with an item link, which a
	 * click in the chat room asks for (0xEE16); prefix and suffix are the chosen phrase's.
	 */
	static void showItem(GameServer.Conn c, Request r, Roles.Role role, Items.Item i, byte channel, String prefix,
			String suffix) throws IOException {
		Social s = Social.of(GameServer.world());
		int id = s.nextShownItem++;
		s.shownItems.put(id, i);
		line(c, r, channel, role.id, role.name, Social.link(role.id, role.name) + "：" + prefix + "<ID=0|" + id + "|【"
				+ i.kind.name + "】>" + suffix, Settings.of(role.id).colors[0]);
	}

	/** The hero's chat colour (its settings). */
	private static int color(Social.Hero me) {
		return Settings.of(me.id).colors[0];
	}

	/** Someone the hero hears: online, not muted, not on the hero's blacklist. */
	private static boolean heard(Social.Person o, Social.Mine mine) {
		return o.online && !o.muted() && !mine.blocks.contains(o.id);
	}

	/** 0xEE04: the send result; the client shows the tip when the option is positive. */
	private static void result(GameServer.Conn c, Request r, int option, String tip) throws IOException {
		Packet p = c.reply(r, 0xEE04, option);
		p.enter(tip);
		c.send(p, option == 0 ? "sent" : tip);
	}

	/** 0xEE05: a chat line on a channel (the client shows only what arrives this way). */
	static void line(GameServer.Conn c, Request r, byte channel, int senderId, String senderName, String text, int color)
			throws IOException {
		Packet p = c.reply(r, 0xEE05, 0);
		p.enter(channel);
		p.enter((byte) 0);
		p.enter(senderId);
		p.enter(senderName);
		p.enter(text);
		p.enter(color);
		c.send(p, String.format("channel=%d colour=%06x from %s: %s", channel, color, senderName, text));
	}

	private static void tip(GameServer.Conn c, Request r, int type, String text) throws IOException {
		Packet p = c.reply(r, type, 0);
		p.enter(text);
		c.send(p, text);
	}
}
