package net;

import common.Consts;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test support: packets as the other end writes them, and a server socket of the test that the
 * client's game socket (ConnPool.getGameConn) joins, on the host of the server setting and a free
 * port.
 */
public final class TestWire implements Closeable {

	/**
	 * A packet whose body holds the fields (Byte, Short, Integer, String) in order, its pointer at
	 * 0, as ConnPool receives it.
	 */
	public static Packet packet(int type, int option, Object... fields) {
		Packet p = new Packet(type);
		p.setOption((byte) option);
		for (Object f : fields) {
			if (f instanceof Byte)
				p.enter(((Byte) f).byteValue());
			else if (f instanceof Short)
				p.enter(((Short) f).shortValue());
			else if (f instanceof Integer)
				p.enter(((Integer) f).intValue());
			else
				p.enter((String) f);
		}
		// Writing the fields moved the pointer; setting the body again gives the packet decoded
		// from pointer 0, as a received one is.
		p.setBody(p.getBody());
		return p;
	}

	private final ServerSocket server;
	private final Socket peer;
	private final DataInputStream in;

	/** Opens the game socket to this end and takes the gateway head packet the client sends first. */
	public TestWire() throws IOException {
		// Any earlier game connection is closed first, so the client socket accepted below is the
		// one opened here.
		ConnPool.close();
		String ip = Consts.getIP()[0];
		String host = ip.substring(0, ip.lastIndexOf(':'));
		// Port 0 picks a free port, and a backlog of 1 is enough since only the client's game
		// socket joins.
		server = new ServerSocket(0, 1, InetAddress.getByName(host));
		// Ten-second timeouts turn a client that never connects or writes into a failure, not a
		// hang.
		server.setSoTimeout(10000);
		ConnPool.getGameConn().openForWap(host + ":" + server.getLocalPort(), false);
		peer = server.accept();
		peer.setSoTimeout(10000);
		in = new DataInputStream(peer.getInputStream());
		if (receive().getType() != Consts.GATEWAY_PROTOCOL)
			throw new IOException("no gateway head first");
	}

	/** The next packet the client sent, its body pointer at 0. */
	public Packet receive() throws IOException {
		// A 14-byte head: type as a short at 0, body length as an int at 2, id as an int at 6,
		// option byte at 12.
		byte[] head = new byte[14];
		in.readFully(head);
		// Masking keeps types above 0x7FFF, such as 0xFF01, positive.
		Packet p = new Packet(Encoder.readShort(0, head) & 0xffff);
		p.setId(Encoder.readInt(6, head));
		p.setOption(head[12]);
		byte[] body = new byte[Encoder.readInt(2, head)];
		in.readFully(body);
		p.setBody(body);
		return p;
	}

	public void send(Packet p) throws IOException {
		peer.getOutputStream().write(Encoder.packet2Bytes(p));
	}

	public void close() throws IOException {
		ConnPool.close();
		peer.close();
		server.close();
	}
}
