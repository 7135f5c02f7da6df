package server;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the team service (high byte 0x09, the client's net.lorrarix.TeamHandler): invite
 * (the invited person answers as its [people] row says), answers to the invitations the people
 * send (team, summon, join; pushed from {@link ChatFamily}), leave, appoint a captain, kick,
 * summon, turn the team into a group, the loot rule. Teams live in {@link Social}; every change
 * goes to the hero as the reply its handler parses (0x0925 is the whole team).
 */
final class TeamFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Social s = Social.of(w);
		int me = r.id;
		Social.Team t = s.teamOf(me);
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "team invite";
			int otherId = in.decodeInt();
			r.put("roleId", otherId);
			Social.Person o = s.person(otherId);
			String refused = o == null || !o.online ? "对方不在线。"
					: t != null && t.captain != me ? "你不是队长，只有队长才有权邀请别人组队。"
					: t != null && t.members.size() >= max(t) ? "队伍已满，无法邀请。"
					: s.teamOf(otherId) != null ? o.name + "已经有队伍了。" : null;
			if (refused != null) {
				tip(c, r, 0x0901, refused);
				break;
			}
			Packet p = c.reply(r, 0x0907, o.accepts ? 0 : 1);
			p.enter(o.name);
			c.send(p, o.name + (o.accepts ? " accepts" : " refuses"));
			if (o.accepts) {
				if (t == null) {
					t = newTeam(s, me);
				}
				t.members.add(o.id);
				sync(c, r, s, t);
			}
			break;
		}
		case 0x04: {
			r.name = "answer team invite";
			Social.Person o = answered(s, me, "team", r);
			if (o != null && r.option == 0) {
				join(c, r, s, me, o);
			}
			break;
		}
		case 0x14: {
			r.name = "leave team";
			if (t == null) {
				break;
			}
			t.members.remove((Integer) me);
			// the team breaks up when one member is left; a leaving captain hands over to the
			// longest member
			boolean disband = t.members.size() <= 1;
			if (disband) {
				s.teams.remove(t);
			} else if (t.captain == me) {
				t.captain = t.members.get(0);
			}
			Packet p = c.reply(r, 0x0915, disband ? 1 : 0);
			p.enter(me);
			c.send(p, disband ? "team disbanded" : "members=" + t.members.size());
			break;
		}
		case 0x16: {
			r.name = "appoint captain";
			int otherId = in.decodeInt();
			r.put("roleId", otherId);
			// 1 no team, 2 not the captain, 3 not in the team, 4 already the captain (MyTeam's tips)
			int option = t == null ? 1 : t.captain != me ? 2 : !t.members.contains(otherId) ? 3 : otherId == me ? 4 : 0;
			c.send(c.reply(r, 0x0917, option), option == 0 ? "captain=" + otherId : "refused");
			if (option == 0) {
				t.captain = otherId;
				Packet p = c.reply(r, 0x0919, 0);
				p.enter(otherId);
				c.send(p, "new captain " + otherId);
			}
			break;
		}
		case 0x20: {
			r.name = "kick";
			int otherId = in.decodeInt();
			r.put("roleId", otherId);
			// 1 no team, 2 not the captain, 3 not in the team, 4 kicking yourself
			int option = t == null ? 1 : t.captain != me ? 2 : !t.members.contains(otherId) ? 3 : otherId == me ? 4 : 0;
			if (option == 0) {
				t.members.remove((Integer) otherId);
				if (t.members.size() <= 1) {
					s.teams.remove(t);
				}
			}
			c.send(c.reply(r, 0x0921, option), option == 0 ? "members=" + t.members.size() : "refused");
			break;
		}
		case 0x44: {
			r.name = "answer join request";
			Social.Person o = answered(s, me, "join", r);
			if (o != null && r.option == 0) {
				if (t != null && t.captain != me) {
					tip(c, r, 0x0945, "你不是队长，不能同意入队申请。");
				} else if (t != null && t.members.size() >= max(t)) {
					tip(c, r, 0x0945, "队伍已满。");
				} else if (s.teamOf(o.id) != null) {
					tip(c, r, 0x0945, o.name + "已经加入了别的队伍。");
				} else if (t == null) {
					t = newTeam(s, me);
					t.members.add(o.id);
					sync(c, r, s, t);
				} else {
					t.members.add(o.id);
					Packet p = c.reply(r, 0x0909, 0);
					enterMember(p, s, t, o.id);
					c.send(p, o.name + " joined");
				}
			}
			break;
		}
		case 0x52: {
			r.name = "summon";
			int otherId = in.decodeInt();
			r.put("roleId", otherId);
			Social.Person o = s.person(otherId);
			boolean mate = t != null && t.members.contains(otherId) && o != null && o.online;
			Packet p = c.reply(r, 0x0953, mate ? 0 : 3);
			p.enter(mate ? "已向【" + o.name + "】发出召唤，请等待对方回应。" : "只能召唤在线的队友。");
			c.send(p, mate ? "summoning " + o.name : "refused");
			if (mate) {
				// the teammate answers as its row says and, accepting, comes to the hero's map
				Social.Hero h = s.hero(me);
				if (o.accepts) {
					o.map = h.map;
				}
				tip(c, r, 0x0959, o.name + (o.accepts ? "接受了你的召唤，已来到你的身边。" : "拒绝了你的召唤。"));
			}
			break;
		}
		case 0x56: {
			r.name = "answer summon";
			Social.Person o = answered(s, me, "summon", r);
			if (o != null) {
				Packet p = c.reply(r, 0x0957, r.option == 0 ? 1 : 0);
				if (r.option == 0) {
					p.enter("你接受了【" + o.name + "】的召唤，来到了" + o.map + "。");
				}
				c.send(p, r.option == 0 ? "accepted" : "refused");
				List<String[]> place = GameServer.world().rows("people places", Integer.toString(o.id));
				if (r.option == 0 && !place.isEmpty()) {
					// the hero comes to the summoner's map, where the summoner stands
					for (String[] m : GameServer.world().rows("maps")) {
						if (m[2].equals(o.map)) {
							MapJobs.moveTo(c, r, GameServer.world().roles.get(me), Integer.parseInt(m[0]),
									Integer.parseInt(place.get(0)[1]), Integer.parseInt(place.get(0)[2]));
							break;
						}
					}
				}
			}
			break;
		}
		case 0x62: {
			r.name = "to group";
			String refused = t == null ? "你没有队伍。" : t.captain != me ? "只有队长才能转为团队。" : t.mode == 1 ? "已经是团队了。" : null;
			Packet p = c.reply(r, 0x0963, refused == null ? 0 : 1);
			if (refused == null) {
				t.mode = 1;
			}
			p.enter(refused == null ? "队伍已转为团队，最多可容纳8人。" : refused);
			c.send(p, refused == null ? "group" : "refused");
			break;
		}
		case 0x66: {
			r.name = "loot rule";
			r.put("rule", (int) r.option);
			if (t == null || t.captain != me) {
				tip(c, r, 0x0967, 1, "只有队长才能设置分配方式。");
			} else {
				t.loot = r.option;
				Packet p = c.reply(r, 0x0967, 0);
				p.enter(t.loot);
				c.send(p, "loot=" + t.loot);
			}
			break;
		}
		}
	}

	/** The hero joins the person's team (a new one with the person as captain), or a tip why not. */
	static void join(GameServer.Conn c, Request r, Social s, int me, Social.Person o) throws IOException {
		Social.Team ot = s.teamOf(o.id);
		if (s.teamOf(me) != null) {
			tip(c, r, 0x0905, "你已经有队伍了。");
		} else if (ot != null && ot.members.size() >= max(ot)) {
			tip(c, r, 0x0905, o.name + "的队伍已满。");
		} else {
			if (ot == null) {
				ot = newTeam(s, o.id);
			}
			ot.members.add(me);
			sync(c, r, s, ot);
		}
	}

	private static int max(Social.Team t) {
		return t.mode == 1 ? 8 : 4;
	}

	private static Social.Team newTeam(Social s, int captain) {
		Social.Team t = new Social.Team();
		t.captain = captain;
		t.members.add(captain);
		s.teams.add(t);
		return t;
	}

	/** The person whose invitation of that kind the hero answers now (and forgets it), or null. */
	private static Social.Person answered(Social s, int me, String kind, Request r) {
		Integer id = s.mine(me).invitedBy.remove(kind);
		r.put("answer", r.option == 0 ? "accept" : "refuse");
		if (id == null) {
			return null;
		}
		r.put("from", id);
		return s.person(id);
	}

	private static void tip(GameServer.Conn c, Request r, int type, String text) throws IOException {
		tip(c, r, type, 0, text);
	}

	private static void tip(GameServer.Conn c, Request r, int type, int option, String text) throws IOException {
		Packet p = c.reply(r, type, option);
		p.enter(text);
		c.send(p, text);
	}

	/** 0x0925: the whole team (mode, loot rule, members as S-TEAMPLAYER). */
	static void sync(GameServer.Conn c, Request r, Social s, Social.Team t) throws IOException {
		Packet p = c.reply(r, 0x0925, 0);
		p.enter(t.mode);
		p.enter(t.loot);
		p.enter((byte) t.members.size());
		for (int id : t.members) {
			enterMember(p, s, t, id);
		}
		c.send(p, "team members=" + t.members + " captain=" + t.captain);
	}

	/** S-TEAMPLAYER: roleId, name, level, race, prof, head, sex, online, map name, captain. */
	static void enterMember(Packet p, Social s, Social.Team t, int id) {
		Social.Person o = s.person(id);
		if (o != null) {
			p.enter(o.id);
			p.enter(o.name);
			p.enter(o.level);
			p.enter(o.race);
			p.enter(o.prof);
			p.enter(o.head);
			p.enter(o.sex);
			p.enter((byte) (o.online ? 1 : 0));
			p.enter(o.online ? o.map : "");
		} else {
			Social.Hero h = s.hero(id);
			p.enter(h.id);
			p.enter(h.name);
			p.enter(h.level);
			p.enter(h.race);
			p.enter(h.prof);
			p.enter(h.head);
			p.enter(h.sex);
			p.enter((byte) 1);
			p.enter(h.map);
		}
		p.enter((byte) (t.captain == id ? 1 : 0));
	}
}
