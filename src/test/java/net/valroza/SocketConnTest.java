/*
 * Feeds SocketConn.receivePacket two packets encoded by Encoder.packet2Bytes through a stream that
 * hands over at most 100 bytes a read. It checks that the header fields set here and the body
 * values survive the round trip, and that each read stops exactly at the end of its own packet.
 */
package net.valroza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import net.Encoder;
import net.Packet;

import org.junit.Test;

public class SocketConnTest {

	/** The socket hands over at most 100 bytes a read. */
	private static class Trickle extends ByteArrayInputStream {
		Trickle(byte[] b) {
			super(b);
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			return super.read(b, off, Math.min(len, 100));
		}
	}

	@Test
	public void packetsWrittenByEncoderReadBackWhole() throws Exception {
		// A negative option and negative values, a non-ASCII string and an empty string cover the
		// sign and string cases of the codec.
		Packet out = new Packet(0xFF03);
		out.setId(123456);
		out.setOption((byte) -2);
		out.setCallbackID((byte) 99);
		out.setCustomType((byte) 7);
		out.enter("公会 guild");
		out.enter(-70000);
		out.enter((short) -2);
		out.enter("");
		Packet big = new Packet(0x0311);
		// 3000 bytes is thirty Trickle chunks, so receivePacket has to keep reading until the body
		// is complete.
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		big.enter(body);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(Encoder.packet2Bytes(out));
		wire.write(Encoder.packet2Bytes(big));

		SocketConn conn = new SocketConn();
		// dis is set directly, so the test needs no socket.
		conn.dis = new DataInputStream(new Trickle(wire.toByteArray()));
		Packet in = new Packet();
		conn.receivePacket(in);
		assertEquals(0xFF03, in.getType());
		assertEquals(123456, in.getId());
		assertEquals(-2, in.getOption());
		assertEquals(99, in.getCallbackID());
		assertEquals(7, in.getCustomType());
		assertEquals("公会 guild", in.decodeString());
		assertEquals(-70000, in.decodeInt());
		assertEquals(-2, in.decodeShort());
		assertEquals("", in.decodeString());
		assertEquals(in.getBody().length, in.getPointer());

		// The next packet starts right after the body, and a body longer than one read arrives whole.
		Packet in2 = new Packet();
		conn.receivePacket(in2);
		assertEquals(0x0311, in2.getType());
		assertArrayEquals(body, in2.getBody());
	}
}
