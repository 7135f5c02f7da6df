package net;

import java.io.UnsupportedEncodingException;

/**
 * The wire and record encoding, kept in this one place: numbers are little-endian; a string is a
 * 2-byte little-endian length followed by that many UTF-8 bytes (getBytes and string2Bytes give
 * both, readString and Packet/StreamIO.decodeString read them back).
 * <p>
 * A packet is its 14-byte header followed by the body:
 * type (2), body length (4), id (4), version (1), custom type (1), option (1), callback id (1).
 * The body sent is the packet's whole body array: a body preset with setBody is sent at its full
 * preset length even when fewer bytes were entered, and a body that enter had to grow ends at
 * its last entered byte (StreamIO grows to exactly the written size), so the length field and the
 * bytes sent always agree.
 */
public class Encoder {

	/**
	 * 2 + 4 + 4 + 1 + 1 + 1 + 1 = 14.
	 */
	private static final int HEAD_LENGTH = 14;

	private static final String CHARSET = "UTF-8";

	public static byte[] packet2Bytes(Packet p) {
		byte[] body = p.getBody();
		byte[] b = new byte[HEAD_LENGTH + body.length];
		// Only the low 16 bits of the type are written: a received type of 0..65535 goes back out
		// unchanged, and -1 would go out as 0xFFFF.
		writeShort((short) p.getType(), 0, b);
		writeInt(body.length, 2, b);
		writeInt(p.getId(), 6, b);
		b[10] = p.getVersion();
		b[11] = p.getCustomType();
		b[12] = p.getOption();
		b[13] = p.getCallbackID();
		System.arraycopy(body, 0, b, HEAD_LENGTH, body.length);
		return b;
	}

	public static short readShort(int offset, byte[] b) {
		// The & 0xff stops sign extension. Bytes 0x34, 0x12 read as 0x1234, and 0xFF, 0x7F as
		// 0x7FFF rather than a negative value.
		return (short) ((b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8);
	}

	public static int readInt(int offset, byte[] b) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8
				| (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	public static void writeShort(short v, int offset, byte[] b) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
	}

	public static void writeInt(int v, int offset, byte[] b) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
		b[offset + 2] = (byte) (v >> 16);
		b[offset + 3] = (byte) (v >> 24);
	}

	public static byte[] int2Bytes(int v) {
		byte[] b = new byte[4];
		writeInt(v, 0, b);
		return b;
	}

	/**
	 * The string in wire form, its 2-byte length included. A null string is written as an empty
	 * one.
	 */
	public static byte[] getBytes(String s) {
		byte[] text = utf8(s == null ? "" : s);
		byte[] b = new byte[2 + text.length];
		// The length is the UTF-8 byte count, not the character count: a Chinese character takes
		// three bytes.
		writeShort((short) text.length, 0, b);
		System.arraycopy(text, 0, b, 2, text.length);
		return b;
	}

	/**
	 * Same as getBytes.
	 */
	public static byte[] string2Bytes(String s) {
		return getBytes(s);
	}

	/**
	 * The plain GBK bytes of s, without a length (two bytes per Chinese character).
	 */
	public static byte[] getBytes_GBK(String s) {
		try {
			// Falls back to the platform's default charset when GBK is not supported.
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Reads the string that starts at offset, without moving any pointer.
	 */
	public static String readString(int offset, byte[] b) {
		// & 0xffff reads the length unsigned, so 32768..65535 do not turn negative.
		int length = readShort(offset, b) & 0xffff;
		try {
			// Example: 03 00 'a' 'b' 'c' at offset gives "abc"; the caller's next field starts at
			// offset + 5.
			return new String(b, offset + 2, length, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(b, offset + 2, length);
		}
	}

	/**
	 * Reads the address string at offset; the caller skips it itself.
	 */
	public static String readServerIP(int offset, byte[] body) {
		return readString(offset, body);
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
