package net.lorrarix;

import net.ConnPool;
import net.Packet;

/**
 * Base of the protocol handlers. Each handler owns one category: the high byte of the packet types
 * it sends and of the replies ConnPool.parsePacket routes to it.
 */
public abstract class Handler {

	private final int protocolType;

	protected Handler(int protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * Decodes a packet of this handler's category; the low byte of its type names the message.
	 */
	public abstract void parse(Packet in);

	/**
	 * Puts the category in the high byte of the type (callers set the low byte, or the whole type
	 * with the same high byte) and queues the packet through ConnPool.
	 */
	public void send(Packet out) {
		// With protocolType 13 and type 0x08 this gives 0x0D08. The mask drops any high byte the
		// caller had set.
		out.setType((protocolType << 8) | (out.getType() & 0xff));
		ConnPool.send(out);
	}
}
