/*
 * Boots the app on a simulated phone and checks the first two screens: the cover, then the notices
 * after the first connection. b_ reuses the session a_ booted, relying on JUnit's name order.
 */
package com.morefuntek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import net.ConnPool;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.GameServer;

/** The start and the first account job: the app boots through J2ABMIDletActivity and connects. */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	private static PhoneSession phone;

	@Test
	public void a_bootReachesTheCover() {
		phone = new PhoneSession();
		phone.boot();
		// waitUntil returns false after 15 seconds, so a cover that never shows fails here.
		assertTrue(phone.waitUntil(() -> PhoneSession.gameScreen().equals("Welcome FLAG_COVER"), 15000));
	}

	@Test
	public void b_fireConnectsAndShowsNotices() {
		phone.key("fire");
		assertTrue(phone.waitUntil(() -> ConnPool.getLoginHandler().bbsTitle != null, 15000));
		assertEquals("Welcome FLAG_BBS", PhoneSession.gameScreen());
		// One notice per row of the world's notices section.
		assertEquals(GameServer.world().rows("notices").size(), ConnPool.getLoginHandler().bbsSize);
	}
}
