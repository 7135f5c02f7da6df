package net;

import tool.StreamIO;

/**
 * One message of the game protocol: a 14-byte header and a body. The body, its pointer and the
 * enter/decode methods come from StreamIO (little-endian, strings as a 2-byte length and UTF-8
 * bytes).
 * <p>
 * Header, as Encoder.packet2Bytes writes it and SocketConn.receivePacket reads it: type (2 bytes,
 * unsigned), body length (4), id (4), version (1 byte, at offset 10), custom type (11), option (12),
 * callback id (13). The high byte of the type names the handler, the low byte the message.
 * <p>
 * A new packet has type -1, which means "nothing": ReadThread and ConnPool.parsePacket skip it.
 */
public class Packet extends StreamIO {

	/**
	 * Stays -1 until set.
	 */
	private int type = -1;
	private int id;
	private byte version;
	private byte customType;
	private byte option;
	/**
	 * Encoder.packet2Bytes copies these four bytes as they are, to header offsets 10 to 13 in the
	 * order declared here.
	 */
	private byte callbackID;

	public Packet() {
	}

	public Packet(int type) {
		this.type = type;
	}

	/**
	 * The whole type, 0..65535 for a received packet; -1 when never set.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Handlers set only the low byte; their send() puts the handler's high byte in front.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte getCustomType() {
		return customType;
	}

	public void setCustomType(byte customType) {
		this.customType = customType;
	}

	/**
	 * In a reply, the result code: 0 success, otherwise an error or a special case.
	 */
	public byte getOption() {
		return option;
	}

	public void setOption(byte option) {
		this.option = option;
	}

	public byte getCallbackID() {
		return callbackID;
	}

	public void setCallbackID(byte callbackID) {
		this.callbackID = callbackID;
	}
}
