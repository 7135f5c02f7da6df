/*
 * Tests the faction and friend handlers in both directions. Packets built with TestWire.packet go
 * straight to ConnPool.parsePacket, and the decoded fields are read off the handlers. Requests
 * made through the handlers are read back from TestWire's server socket and checked field by
 * field. The body layouts here mirror what the decoders read and the requests write, so changing a
 * field order there means changing it here too.
 */
package net.lorrarix;

import static net.TestWire.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import data.faction.MemberInfo;
import data.friend.FriendInfo;

import net.ConnPool;
import net.Packet;
import net.TestWire;
import net.valroza.WriteThread;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.BridgeRunner;

@RunWith(BridgeRunner.class)
public class FactionFriendHandlerTest {

	@Test
	public void memberListAndRankingDecodeIntoMembers() {
		ConnPool.cleanFactionHandler();
		FactionHandler h = ConnPool.getFactionHandler();
		// Body: total 12, online 1, pages 2, then one row per member of id, name, prof, level,
		// duty and online flag; two rows follow.
		ConnPool.parsePacket(packet(0x1323, 0, (short) 12, (short) 1, (byte) 2,
				1001, "甲", (byte) 1, 30, (byte) 0, (byte) 1,
				1002, "乙", (byte) 3, 25, (byte) 4, (byte) 0));
		assertTrue(h.viewMemberEnable);
		assertEquals(12, h.viewMemberCount);
		assertEquals(1, h.viewMemberOnlineCount);
		assertEquals(2, h.viewMemberPagecount);
		MemberInfo m = h.viewMemberInfos[1];
		assertEquals(1002, m.id);
		assertEquals("乙", m.name);
		assertEquals(3, m.prof);
		assertEquals(25, m.level);
		assertEquals(4, m.dutyID);
		assertEquals(0, m.onLine);
		assertEquals(1, h.viewMemberInfos[0].onLine);

		// The contribution ranking carries a score where the member list has the duty.
		ConnPool.parsePacket(packet(0x1359, 0, (short) 40, (short) 3, 777, (byte) 1,
				1003, "丙", (byte) 2, 50, 999, (byte) 1));
		// Ranking body: total 40, own rank 3, own score 777, pages 1, then id, name, prof, level,
		// score and online flag per row. No duty is sent, so dutyID stays 0.
		assertTrue(h.toplistEnable);
		assertEquals(40, h.toplistCount);
		assertEquals(3, h.toplistrank);
		assertEquals(777, h.toplistscore);
		assertEquals(1, h.toplistPagecount);
		assertEquals(999, h.toplistInfos[0].score);
		assertEquals(0, h.toplistInfos[0].dutyID);
		assertEquals(1, h.toplistInfos[0].onLine);
	}

	@Test
	public void friendListDecodesAndFindsTheRecommender() {
		FriendHandler h = ConnPool.getFriendHandler();
		// Per friend: id, name, a byte that is 1 for the recommender, then the online flag. An
		// online friend (flag 1) adds map name, prof and level; an offline one ends there.
		ConnPool.parsePacket(packet(0x0D01, 0, (short) 2,
				2001, "在线", (byte) 0, (byte) 1, "主城", (byte) 2, 33,
				2002, "推荐人", (byte) 1, (byte) 0));
		assertTrue(h.friendListEnable);
		assertEquals(2, h.friendListCount);
		FriendInfo online = h.getFriendInfo(0);
		assertEquals("在线", online.roleName);
		assertEquals("主城", online.mapName);
		assertEquals(2, online.prof);
		assertEquals(33, online.level);
		assertEquals(2002, h.getFriendInfo(1).roleId);
		assertEquals(0, h.getFriendInfo(1).hasOnline);
		assertSame(h.getFriendInfo(1), h.currentRecommend);

		// A later list replaces the earlier one, the recommender with it.
		ConnPool.parsePacket(packet(0x0D01, 0, (short) 1, 2003, "新", (byte) 0, (byte) 0));
		// The new list's only entry has a recommender byte of 0, so currentRecommend goes back to
		// null.
		assertEquals(1, h.friendListInfos.size());
		assertEquals(2003, h.getFriendInfo(0).roleId);
		assertNull(h.currentRecommend);
	}

	@Test
	public void requestsSendTheirTypeAndBodyLayout() throws Exception {
		// The create check below expects this hero id in the request's header id. It is set back
		// to 0 in finally for later tests.
		WriteThread.setHeroID(4242);
		try (TestWire wire = new TestWire()) {
			// Both requests are sent before either is read, so the receives below expect them on
			// the socket in this order.
			ConnPool.getFactionHandler().reqCreate((byte) 7, (byte) -3, "公会");
			ConnPool.getFriendHandler().reqAdd((byte) 1, 2004, "对手");

			// The decode calls read the body from its start, in the order the request wrote its
			// fields.
			Packet create = wire.receive();
			assertEquals(0x1308, create.getType());
			assertEquals(4242, create.getId());
			assertEquals(0, create.getOption());
			assertEquals(7, create.decodeByte());
			assertEquals(-3, create.decodeByte());
			assertEquals("公会", create.decodeString());
			// A pointer at the body's end shows no bytes follow the three fields.
			assertEquals(create.getBody().length, create.getPointer());

			Packet add = wire.receive();
			assertEquals(0x0D08, add.getType());
			assertEquals(1, add.decodeByte());
			assertEquals(2004, add.decodeInt());
			assertEquals("对手", add.decodeString());
			assertEquals(add.getBody().length, add.getPointer());
		} finally {
			WriteThread.setHeroID(0);
		}
	}
}
