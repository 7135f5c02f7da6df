package server;

import java.io.IOException;
import java.util.List;

import net.Packet;

/**
 * Stand-in for the game server's side of entering the world with a role: the role records the
 * client reads (S-ABILITY, S-ROLEDATA, S-ITEMPIC, the role list 0x0015), the new-player guide
 * (0x0231), and the pushes the client's loader (game.GameController.doingLoader) waits for after
 * 0x0019: the map (0x5801, {@link MapFamily}), the skill tree (0x0401, world.txt [skills]), the
 * equipped skills (0x0403), the hero's look (0x0325), the bag (0x0311), the equipment (0x0313)
 * and the emotions (0xEE01, [emotions], [battle chat]). The loader then asks for the monsters
 * (0x7306, {@link BattleFamily}) and the files (0xFF02) and ends with 0x5826.
 */
final class Entry {

	/** The skill tree's slots (SkillHandler 0x0401 reads two rows of ten; the screens read all 20). */
	static final int SKILL_SLOTS = 20;

	private Entry() {
	}

	/** 0x0015: the account's roles (S-ROLESLIST, option 0). */
	static void sendRoles(GameServer.Conn c, Request r, String account) throws IOException {
		World w = GameServer.world();
		List<Roles.Role> roles = w.roles.of(account);
		Packet p = c.reply(r, 0x0015, 0);
		p.enter((byte) roles.size());
		StringBuilder names = new StringBuilder();
		for (Roles.Role role : roles) {
			p.enter(role.id);
			p.enter(role.race);
			p.enter(role.prof);
			p.enter(role.head);
			p.enter(role.sex);
			p.enter(role.level);
			p.enter(role.name);
			p.enter(MapFamily.mapName(role.map));
			enterLook(p, role);
			names.append(names.length() > 0 ? "," : "").append(role.name);
		}
		c.send(p, "roles=" + roles.size() + " [" + names + "]");
	}

	/** S-ITEMPIC: hand state, then the 8 equipment pictures of what the role wears ({@link Items}). */
	static void enterLook(Packet p, Roles.Role role) {
		Items.enterLook(p, Items.of().of(role.id));
	}

	/** S-ABILITY (data.Ability.read), with the role's points and current life ({@link Sheets}). */
	static void enterAbility(Packet p, Roles.Role role) {
		Sheets.of().enterAbility(p, role);
	}

	/** S-ROLEDATA (data.RoleData.read): attack, defence and damage ({@link Sheets}). */
	static void enterRoleData(Packet p, Roles.Role role) {
		Sheets.of().enterRoleData(p, role);
	}

	/** 0x0231: the new-player guide (RoleHandler case 49), texts from [guide]. */
	static void sendGuide(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		World w = GameServer.world();
		Packet p = c.reply(r, 0x0231, 0);
		p.enter(role.race);
		for (String key : new String[] { "game", "race1", "race2", "player", "profession", "attributes", "guide" }) {
			p.enter(w.value("guide", key).replace("{name}", role.name));
		}
		c.send(p, "guide race=" + role.race);
	}

	/**
	 * Everything the loader waits for on a first entry, in the order the client parses it (one
	 * packet a frame): the map first, the look before the bag, equipment and emotions.
	 */
	static void enter(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		role.inWorld = false;
		MapFamily.sendChangeMap(c, r, role);
		sendSkillTree(c, r, role);
		// the skill bar, look, bag, equipment, charms and money of the role ({@link Sheets}, {@link Items})
		Items.Hold h = Items.of().of(role.id);
		c.send(Sheets.of().bar(c, r, role), "equipped skills");
		c.send(Items.look(c, r, h), "look");
		c.send(Items.bag(c, r, h), "bag items=" + h.bag.size());
		c.send(Items.worn(c, r, h), "equipment");
		c.send(Items.charms(c, r, h), "charms=" + h.charms.size());
		c.send(Items.money(c, r, h), "money jinbi=" + h.money[Items.JINBI]);
		c.send(CharacterJobs.advertPhrases(c, r), "advert phrases");
		FactionFamily.sendStatus(c, r, role);
		sendEmotions(c, r);
		Settings.send(c, r, role);
		ChatFamily.sendOffline(c, r, role);
	}

	/**
	 * 0x0401 option 0: the 20 slots of the skill tree from [skills] (row i is slot i: tab i/10;
	 * none learned yet, learnable once the role has the needed level).
	 */
	static void sendSkillTree(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		List<String[]> rows = GameServer.world().rows("skills");
		Packet p = c.reply(r, 0x0401, 0);
		p.enter((byte) SKILL_SLOTS);
		for (int i = 0; i < SKILL_SLOTS; i++) {
			// the role's level of each skill and whether it can learn it now ({@link Sheets})
			Sheets.of().enterSkillShow(p, role, rows.get(i));
		}
		c.send(p, "skill tree=" + SKILL_SLOTS);
	}

	/** 0xEE01 option 0: the emotions ([emotions]) and battle phrases ([battle chat]). */
	static void sendEmotions(GameServer.Conn c, Request r) throws IOException {
		World w = GameServer.world();
		List<String[]> emotions = w.rows("emotions");
		List<String[]> phrases = w.rows("battle chat");
		Packet p = c.reply(r, 0xEE01, 0);
		p.enter((byte) emotions.size());
		for (String[] e : emotions) {
			p.enter(Integer.parseInt(e[0]));
			p.enter(e[1]);
			p.enter(Short.decode(e[2]));
		}
		p.enter((byte) phrases.size());
		// the role's own phrases once it changed them (0x0239, {@link SystemJobs})
		Roles.Role role = w.roles.playedBy(c.number);
		List<String[]> own = role == null ? null : SystemJobs.phrases(role.id);
		for (int i = 0; i < phrases.size(); i++) {
			String[] e = phrases.get(i);
			p.enter(Byte.parseByte(e[0]));
			p.enter(own == null ? e[1] : own.get(i)[0]);
			p.enter(own == null ? e[2] : own.get(i)[1]);
		}
		c.send(p, "emotions=" + emotions.size() + " phrases=" + phrases.size());
	}
}
