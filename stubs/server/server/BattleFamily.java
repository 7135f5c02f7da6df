package server;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's real-time battle packets (high byte 0x73, the client's
 * net.lorrarix.BattleHandler). So far: a monster's values (0x7306 → 0x7307, S-MonsterValue from
 * world.txt [monsters]; its picture res/3/&lt;picture&gt;.png, animation res/2/&lt;animation&gt;_*.bin and
 * name picture res/12/&lt;name picture&gt;.png) and the client's action report (0x7398, recorded).
 */
final class BattleFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		switch (r.type & 0xff) {
		case 0x00:
			Fights.kill(c, in, r);
			break;
		case 0x10: // the hero died, revive
		case 0x12:
			CharacterJobs.battle(c, in, r);
			break;
		case 0x04:
			MapJobs.pickup(c, in, r);
			break;
		case 0x08:
			MapJobs.dropGone(in, r);
			break;
		case 0x06: {
			r.name = "monster info";
			int id = in.decodeInt();
			r.put("monster", id);
			List<String[]> rows = GameServer.world().rows("monsters", Integer.toString(id));
			if (rows.isEmpty()) {
				r.put("error", "no monster " + id);
				break;
			}
			String[] m = rows.get(0);
			Packet p = c.reply(r, 0x7307, 0);
			enterMonster(p, m);
			c.send(p, "monster " + id + " " + m[1]);
			break;
		}
		case 0x98: {
			r.name = "action report";
			byte n = in.decodeByte();
			in.skip(n);
			r.put("old", in.decodeInt()).put("new", in.decodeInt());
			break;
		}
		}
	}

	/** S-MonsterValue (data.map.MonsterValue.read) of a [monsters] row; what the row leaves out is 0. */
	static void enterMonster(Packet p, String[] m) {
		p.enter(Integer.parseInt(m[0])); // id
		p.enter(m[1]); // name
		p.enter(Integer.parseInt(m[2])); // name picture
		p.enter(m[3]); // title
		p.enter(Integer.parseInt(m[4])); // level
		p.enter((byte) 0); // life type
		p.enter(Byte.parseByte(m[5])); // 0 normal, 1 captain, 2 master, 3 boss
		p.enter((byte) 0); // chat rate
		p.enter((byte) 0); // chat lines
		p.enter(30000); // respawn time
		p.enter((byte) 2); // frames a move step
		p.enter(Byte.parseByte(m[14])); // move speed
		p.enter(Byte.parseByte(m[13])); // attacks on sight
		p.enter((byte) 0); // attack type
		p.enter((byte) 6); // chase width, height (cells)
		p.enter((byte) 6);
		p.enter((byte) 4); // view width, height
		p.enter((byte) 4);
		p.enter((byte) 3); // patrol width, height
		p.enter((byte) 3);
		p.enter((byte) 0); // skills
		p.enter(Short.parseShort(m[6])); // picture
		p.enter(Short.parseShort(m[7])); // animation
		p.enter((byte) 0); // shadow
		p.enter(Integer.parseInt(m[8])); // life
		p.enter(Integer.parseInt(m[9])); // mana
		p.enter(Integer.parseInt(m[10])); // att
		p.enter(Integer.parseInt(m[11])); // ac
		p.enter((byte) 0); // br
		for (int i = 0; i < 6; i++) {
			p.enter((short) 0); // resistances
		}
		p.enter((byte) 0); // ias
		p.enter((byte) 0); // fcr
		p.enter((byte) 0); // ds
		p.enter((short) 0); // cb
		for (int i = 0; i < 4; i++) {
			p.enter((byte) 0); // ow, ll, ml, itd
		}
		p.enter(0); // fire, cold, lightning, poison
		p.enter(0);
		p.enter(0);
		p.enter(0);
		p.enter(Integer.parseInt(m[12])); // damage
		p.enter(0); // magic
		for (int i = 0; i < 10; i++) {
			p.enter((short) 0); // pierce fire ... pierce att
		}
		p.enter((byte) 0); // pierce ias
		p.enter((byte) 0); // pierce fcr
	}
}
