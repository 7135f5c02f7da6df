package common;

import adapter.Adapters;

import data.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import tool.MultiText;

/**
 * Build settings and shared constants of the client.
 */
public class Consts {

	// 游戏区域: the game draws in 320 x 240; the touch panel lies below it on the canvas.
	public static final int SCREEN_W = 320;
	public static final int SCREEN_H = 240;
	/**
	 * 160 and 120, the centre of the game area.
	 */
	public static final int HALF_SW = SCREEN_W / 2;
	public static final int HALF_SH = SCREEN_H / 2;
	/**
	 * RECT_GAME.h is also the y at which the canvas draws the touch panel.
	 */
	public static final Rectangle RECT_GAME = new Rectangle(0, 0, SCREEN_W,
			SCREEN_H);
	/**
	 * Same values as RECT_GAME but a separate object, so changing the fields of one leaves the
	 * other as it is.
	 */
	public static final Rectangle RECT_SCREEN = new Rectangle(0, 0, SCREEN_W,
			SCREEN_H);

	// Key names in the hint texts, in the colour of HeroDie's key hints.
	private static final int COLOR_KEY = 0xffff00;
	public static final String COLOR_STRING_LEFTSOFT = MultiText
			.getColorString(COLOR_KEY, "左软键");
	public static final String COLOR_STRING_RIGHTSOFT = MultiText
			.getColorString(COLOR_KEY, "右软键");
	public static final String COLOR_STRING_MIDDLESOFT = MultiText
			.getColorString(COLOR_KEY, "中键");
	public static final String COLOR_STRING_LEFTRIGHT = MultiText
			.getColorString(COLOR_KEY, "左右键");
	public static final String COLOR_STRING_UPDOWN = MultiText
			.getColorString(COLOR_KEY, "上下键");
	public static final String COLOR_STRING_DIRECT = MultiText
			.getColorString(COLOR_KEY, "方向键");
	public static final String COLOR_STRING_LEFT = MultiText
			.getColorString(COLOR_KEY, "左键");
	public static final String COLOR_STRING_NUM1 = MultiText
			.getColorString(COLOR_KEY, "1键");
	public static final String COLOR_STRING_NUM2 = MultiText
			.getColorString(COLOR_KEY, "2键");
	public static final String COLOR_STRING_NUM3 = MultiText
			.getColorString(COLOR_KEY, "3键");
	public static final String COLOR_STRING_STAR = MultiText
			.getColorString(COLOR_KEY, "*键");
	public static final String COLOR_STRING_POUND = MultiText
			.getColorString(COLOR_KEY, "#键");

	/**
	 * 开放完整资源: when true, downloadable resources are read from the bundled /down_* assets.
	 */
	public static final boolean FULL_RES_VERSION = false;
	/**
	 * Map layers are drawn through an off-screen cache.
	 */
	public static final boolean SUPPORT_DOUBLE_BUFFER = true;
	/**
	 * Every record store may be written.
	 */
	public static final boolean SUPPORT_RMS = true;

	// Sent to the login and game servers.
	public static final short COCODE = 42;
	public static final byte MOBILE_ID = 1;
	public static final byte SERIES = 1;
	public static final byte VERSION_MAIN = 1;
	public static final byte VERSION_SUB = 0;
	/**
	 * Type of the first packet on a connection to the gateway; its body is LOGIN_SERVER_ID.
	 */
	public static final short GATEWAY_PROTOCOL = 0x510;
	public static final short LOGIN_SERVER_ID = 1;

	public static final String JAR_NAME = "client.jar";

	// Web addresses, set from the login server's notice reply.
	public static String urlAddress = "";
	public static String urlExitAddress = "";
	public static String urlUpdate = "";

	/**
	 * Whether this player may mute others (from the join-game reply).
	 */
	public static boolean FORBIDTALK = false;

	/**
	 * The login server addresses, "host:port" each: [0] direct, [1] WAP. They are read from the
	 * asset /server.ini, one address per line, lines ending in CRLF.
	 */
	public static String[] getIP() {
		String temp = null;
		try {
			InputStream in = Adapters.getInstance().getResourceAsStream(
					"/server.ini");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[200];
			int n;
			// Appends until read returns -1 at the end of the stream (or 0).
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoded with the platform's default charset.
			temp = new String(out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A read failure leaves temp null and the next line throws, as for /conn.ini.
		Vector lines = new Vector(2);
		int from = 0;
		// Splits on CRLF: "a:1\r\nb:2" gives {"a:1", "b:2"}. A last line without CRLF is kept and
		// blank lines are dropped. from = end + 2 steps past the separator.
		while (from < temp.length()) {
			// Only CRLF ends a line; with bare LF line ends the whole file stays one entry, since
			// trim only strips its ends.
			int end = temp.indexOf("\r\n", from);
			if (end < 0) {
				end = temp.length();
			}
			String line = temp.substring(from, end).trim();
			if (line.length() > 0) {
				lines.addElement(line);
			}
			from = end + 2;
		}
		// Only non-empty lines count, so an address's index is its place among them.
		String[] ips = new String[lines.size()];
		lines.copyInto(ips);
		return ips;
	}
}
