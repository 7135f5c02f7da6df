package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.Packet;

/**
 * Stand-in for a role's system settings as the game server keeps them (activity.user.sys.Setting):
 * the display and channel switches, the invitation handling, the six number-key shortcuts and the
 * chat colours (the one in use and four custom ones). Every role starts with world.txt
 * [settings]; the chat colours change with 0xEE26 ({@link ChatFamily}). Pushed with the world
 * entry as 0x0217 (RoleHandler case 23, S-SETTING).
 */
final class Settings {

	/** The byte values of S-SETTING before the colours, in packet order ([settings] names them). */
	static final String[] BYTES = { "playerCount", "showPlayerName", "showCondottiereName", "openWorld", "openFamily",
			"openGuild", "openContry", "openTem", "openPersonal", "openReturnMoney", "teamInvite", "tradeInvite",
			"pkInvite", "openPvpCombat", "openMiniMap", "showShadow", "openTime", "openActionTip", "shortcut7",
			"shortcut8", "shortcut9", "shortcutStar", "shortcut0", "shortcutPound" };

	private static World owner;
	private static final Map<Integer, Settings> all = new HashMap<>();

	final byte[] values = new byte[BYTES.length];
	/** The chat colour in use, then the four custom colours (RGB). */
	final int[] colors = new int[5];
	/** Hero mode in dungeons (the last byte; the hero's Ability.FB). */
	byte heroMode;

	/** The settings of a role (the [settings] values until changed). */
	static synchronized Settings of(int roleId) {
		World w = GameServer.world();
		if (owner != w) {
			owner = w;
			all.clear();
		}
		return all.computeIfAbsent(roleId, k -> new Settings(w));
	}

	private Settings(World w) {
		for (int i = 0; i < BYTES.length; i++) {
			values[i] = Byte.parseByte(w.value("settings", BYTES[i]));
		}
		String[] c = w.value("settings", "colors").trim().split("\\s+");
		for (int i = 0; i < colors.length; i++) {
			colors[i] = Integer.decode(c[i]);
		}
		heroMode = Byte.parseByte(w.value("settings", "heroMode"));
	}

	/** 0x0217: S-SETTING (activity.user.sys.Setting.read). */
	static void send(GameServer.Conn c, Request r, Roles.Role role) throws IOException {
		Settings s = of(role.id);
		Packet p = c.reply(r, 0x0217, 0);
		for (byte b : s.values) {
			p.enter(b);
		}
		p.enter((byte) s.colors.length);
		for (int color : s.colors) {
			p.enter(color);
		}
		p.enter(s.heroMode);
		c.send(p, String.format("settings colour=%06x", s.colors[0]));
	}
}
