/*
 * Checks that replies read from the game socket reach the handler chosen by the high byte of their
 * type. Friend, guild and version-check packets go out through TestWire, and ConnPool.parsePacket
 * is polled until the last one is handled.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.lorrarix.FriendHandler;
import net.lorrarix.ResHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.BridgeRunner;

@RunWith(BridgeRunner.class)
public class ConnPoolTest {

	@Test
	public void incomingRepliesGoToTheHandlerOfTheirHighByte() throws Exception {
		ConnPool.cleanFactionHandler();
		FriendHandler friend = ConnPool.getFriendHandler();
		ResHandler res = ConnPool.getResHandler();
		// Cleared so that its turning true shows the version reply was handled; the loop below
		// waits on this flag.
		res.checkVersionEnable = false;
		try (TestWire wire = new TestWire()) {
			// The same low byte 0x11 means another message in each category.
			wire.send(TestWire.packet(0x0D11, 1, "to friends"));
			wire.send(TestWire.packet(0x1311, 0, "to the guild"));
			// High bytes above 127 too (the version check reply, option 2: no update data).
			wire.send(TestWire.packet(0xFF01, 2));
			// Waits up to 10 s. The version reply was sent last, so once it is handled the two
			// packets before it are taken as handled too.
			long end = System.currentTimeMillis() + 10000;
			while (!res.checkVersionEnable && System.currentTimeMillis() < end) {
				ConnPool.parsePacket();
				Thread.sleep(5);
			}
		}
		assertTrue(res.checkVersionEnable);
		assertEquals("to friends", friend.recommendResult);
		assertEquals(1, friend.recommendOption);
		assertEquals("to the guild", ConnPool.getFactionHandler().dismissDesc);
		assertEquals(2, res.checkVersionOption);
	}
}
