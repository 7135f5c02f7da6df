package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One packet the game server stand-in received: its header, a short name, and the body fields the
 * stand-in decoded (in wire order). {@link GameServer#requests()} lists them for tests.
 */
public final class Request {
	/** Connection number, from 1 in accept order. */
	public final int conn;
	/** Full 16-bit type. */
	public final int type;
	public final int id;
	public final byte version;
	public final byte option;
	public final byte callbackID;
	/** Short name ("gateway head", "login", "download", ...); "?" for a type the stand-in does not know. */
	public String name = "?";
	public final Map<String, Object> fields = new LinkedHashMap<>();

	Request(int conn, int type, int id, byte version, byte option, byte callbackID) {
		this.conn = conn;
		this.type = type;
		this.id = id;
		this.version = version;
		this.option = option;
		this.callbackID = callbackID;
	}

	Request put(String key, Object value) {
		fields.put(key, value);
		return this;
	}

	public Object get(String key) {
		return fields.get(key);
	}

	public String string(String key) {
		return (String) fields.get(key);
	}

	public int integer(String key) {
		return ((Number) fields.get(key)).intValue();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("0x%04X %s opt=%d", type, name, option));
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
