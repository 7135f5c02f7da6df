package server;

import data.Ability;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the friend service (high byte 0x0D, the client's net.lorrarix.FriendHandler):
 * friend list and blacklist, add, delete, clear the blacklist, the recommender and the rebates
 * list. The lists are the hero's in {@link Social}; the people on them are the players the
 * stand-in plays ([people] of world.txt). Layouts follow FriendHandler's table.
 */
final class FriendFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Social s = Social.of(w);
		Social.Mine mine = s.mine(r.id);
		switch (r.type & 0xff) {
		case 0x00: {
			r.name = "friend list";
			Packet p = c.reply(r, 0x0D01, 0);
			p.enter((short) mine.friends.size());
			for (int id : mine.friends) {
				Social.Person o = s.person(id);
				p.enter(o.id);
				p.enter(o.name);
				p.enter((byte) (mine.recommender == id ? 1 : 0));
				p.enter((byte) (o.online ? 1 : 0));
				if (o.online) {
					p.enter(o.map);
					p.enter(o.prof);
					p.enter(o.level);
				}
			}
			c.send(p, "friends=" + mine.friends.size() + " recommender=" + mine.recommender);
			break;
		}
		case 0x02: {
			r.name = "blacklist";
			Packet p = c.reply(r, 0x0D03, 0);
			p.enter((short) mine.blocks.size());
			for (int id : mine.blocks) {
				Social.Person o = s.person(id);
				p.enter(o.id);
				p.enter(o.name);
				p.enter((byte) (o.online ? 1 : 0));
				if (o.online) {
					p.enter(Ability.getProf(o.prof));
					p.enter(o.level);
					p.enter(o.prof);
				}
			}
			c.send(p, "blocked=" + mine.blocks.size());
			break;
		}
		case 0x04:
			r.name = "clear blacklist";
			r.put("removed", mine.blocks.size());
			mine.blocks.clear();
			break;
		case 0x06: {
			r.name = "delete";
			byte list = in.decodeByte();
			int roleId = in.decodeInt();
			r.put("list", list).put("roleId", roleId);
			List<Integer> l = list == 0 ? mine.friends : mine.blocks;
			l.remove((Integer) roleId);
			if (list == 0 && mine.recommender == roleId) {
				mine.recommender = 0;
			}
			c.send(c.reply(r, 0x0D07, 0), (list == 0 ? "friends=" + mine.friends.size() : "blocked=" + mine.blocks.size()));
			break;
		}
		case 0x08: {
			r.name = "add";
			byte list = in.decodeByte();
			int roleId = in.decodeInt();
			String name = in.decodeString();
			r.put("list", list).put("roleId", roleId).put("roleName", name);
			Social.Person o = s.person(roleId);
			if (o == null) {
				o = s.personNamed(name);
			}
			// 0 done, 1 cannot add yourself, 2 cannot block yourself, 3 already a friend,
			// 4 already blocked (AddFriend's tips); the client has no tip for someone unknown, who
			// gets the answer for yourself
			int option;
			if (o == null) {
				option = list == 0 ? 1 : 2;
			} else if (list == 0) {
				option = mine.friends.contains(o.id) ? 3 : 0;
				if (option == 0) {
					mine.blocks.remove((Integer) o.id);
					mine.friends.add(o.id);
				}
			} else {
				option = mine.blocks.contains(o.id) ? 4 : 0;
				if (option == 0) {
					mine.friends.remove((Integer) o.id);
					if (mine.recommender == o.id) {
						mine.recommender = 0;
					}
					mine.blocks.add(o.id);
				}
			}
			c.send(c.reply(r, 0x0D09, option), "friends=" + mine.friends.size() + " blocked=" + mine.blocks.size());
			break;
		}
		case 0x10: {
			r.name = "recommend";
			byte option = in.decodeByte();
			int roleId = in.decodeInt();
			r.put("option", option).put("roleId", roleId);
			Social.Person o = s.person(roleId);
			String tip;
			int result = 0;
			if (o == null || !mine.friends.contains(roleId)) {
				result = 1;
				tip = "只能把好友设为推荐人。";
			} else if (option == 0) {
				mine.recommender = roleId;
				tip = "已将【" + o.name + "】设为你的推荐人，你在商城消费后他将获得返利。";
			} else if (mine.recommender == roleId) {
				mine.recommender = 0;
				tip = "已取消【" + o.name + "】的推荐人资格，目前你没有推荐人。";
			} else {
				result = 1;
				tip = "【" + o.name + "】不是你的推荐人。";
			}
			Packet p = c.reply(r, 0x0D11, result);
			p.enter(tip);
			c.send(p, "recommender=" + mine.recommender);
			break;
		}
		case 0x12: {
			r.name = "rebates";
			// [rebates]: person id|date|amount|currency (0 yuanbao, 1 jinquan), the rebates the
			// players who named the hero as recommender brought
			Packet p = c.reply(r, 0x0D13, 0);
			p.enter((short) s.rebates.size());
			int yuanbao = 0, jinquan = 0;
			for (String[] row : s.rebates) {
				Social.Person o = s.person(Integer.parseInt(row[0]));
				int amount = Integer.parseInt(row[2]);
				byte currency = Byte.parseByte(row[3]);
				p.enter(o.id);
				p.enter(o.name);
				p.enter(row[1]);
				p.enter(amount);
				p.enter(currency);
				if (currency == 0) {
					yuanbao += amount;
				} else {
					jinquan += amount;
				}
			}
			p.enter(yuanbao);
			p.enter(jinquan);
			c.send(p, "rows=" + s.rebates.size() + " yuanbao=" + yuanbao + " jinquan=" + jinquan);
			break;
		}
		}
	}
}
