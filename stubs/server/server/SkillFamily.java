package server;

import java.io.IOException;

import net.Packet;

/**
 * Stand-in for the game server's skill packets (high byte 0x04, the client's
 * net.lorrarix.SkillHandler) from activity.user.UserSkill: learn a skill or raise it a level
 * (0x0406 → 0x0407, then 0x0201 with the skill points left, which the screen waits for too) and
 * put a learned skill on the skill bar (0x0404 → 0x0405). The skill tree itself (0x0401) and the
 * bar (0x0403) are pushed on entering the world ({@link Entry}, from {@link Sheets}).
 * <p>
 * Learn options: 1 no skill point, 2 the role's level is too low, 3 a prerequisite is not learned,
 * 4 the top level is reached, 5 no such skill. Bar options: 1 not learned (or passive), 2 no such
 * slot.
 */
final class SkillFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		World w = GameServer.world();
		Roles.Role role = w.roles.playedBy(c.number);
		if (role == null) {
			return;
		}
		Sheets sheets = Sheets.of();
		Sheets.Sheet s = sheets.of(role.id);
		switch (r.type & 0xff) {
		case 0x06: {
			r.name = "learn skill";
			short id = in.decodeShort();
			r.put("skill", id);
			String[] row = sheets.skill(id);
			int option = 0;
			if (row == null) {
				option = 5;
			} else if (s.level(id) >= Integer.parseInt(row[7])) {
				option = 4;
			} else if (s.skillPoints < 1) {
				option = 1;
			} else if (role.level < Integer.parseInt(row[6]) + s.level(id)) {
				option = 2;
			} else if (!sheets.canLearn(role, row)) {
				option = 3;
			}
			Packet p = c.reply(r, 0x0407, option);
			if (option == 0) {
				s.skills.put(id, s.level(id) + 1);
				s.skillPoints--;
				sheets.enterSkillValue(p, role, id);
				sheets.enterSkillShow(p, role, row);
				for (String[] t : sheets.tree()) {
					p.enter((byte) (sheets.canLearn(role, t) ? 1 : 0));
				}
			}
			c.send(p, option == 0 ? row[10] + " level " + s.level(id) + " skill points=" + s.skillPoints : "refused");
			if (option == 0) {
				c.send(sheets.props(c, r, role), "props skill points=" + s.skillPoints);
			}
			break;
		}
		case 0x04: {
			r.name = "skill bar";
			byte slot = in.decodeByte();
			short id = in.decodeShort();
			r.put("slot", slot).put("skill", id);
			String[] row = sheets.skill(id);
			int option = slot < 0 || slot >= Sheets.BAR ? 2 : row == null || s.level(id) == 0 || row[2].equals("0") ? 1 : 0;
			Packet p = c.reply(r, 0x0405, option);
			if (option == 0) {
				for (int i = 0; i < Sheets.BAR; i++) {
					if (s.bar[i] == id) {
						s.bar[i] = 0;
					}
				}
				s.bar[slot] = id;
				sheets.enterSkillValue(p, role, id);
				p.enter((byte) Sheets.BAR);
				for (int i = 0; i < Sheets.BAR; i++) {
					p.enter((byte) i);
					p.enter(s.bar[i]);
				}
			}
			c.send(p, option == 0 ? row[10] + " on slot " + slot : "refused");
			break;
		}
		}
	}
}
