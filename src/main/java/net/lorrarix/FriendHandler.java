package net.lorrarix;

import data.friend.BlockInfo;
import data.friend.FriendInfo;
import data.friend.ReturnInfo;

import net.ConnPool;
import net.Packet;

import tool.ArrayList;

/**
 * 好友处理器: friends, blacklist, recommender and rebates. High byte 13 (0x0Dxx); ConnPool.parsePacket
 * routes it here.
 * <p>
 * Packet types (low byte; send() puts the high byte in front). Each request is even and its reply
 * is the next odd number. Every request argument goes into the body in the order listed and the
 * request's option byte stays 0. A reply carries its result code in the header option byte
 * ("opt"). b = byte, s = short, i = int, str = string as Packet.enter(String) writes it.
 * <pre>
 * request               body                              reply  opt   body
 * 00 reqFriendList      -                                 01     -     n s, n x S-FRIEND (FriendInfo: roleId i, name str,
 *                                                                      recommend b (1 = my recommender), online b,
 *                                                                      [online 1: mapName str, prof b, level i])
 * 02 reqBlockList       -                                 03     -     n s, n x S-BLOCK (BlockInfo: roleId i, name str,
 *                                                                      online b, [online 1: profName str, level i, prof b])
 * 04 reqCleanBlockList  -                                 none (the screen empties its list at once)
 * 06 reqDelete          list b (0 friends, 1 blacklist),  07     -     -
 *                       roleId i
 * 08 reqAdd             list b (0 friends, 1 blacklist),  09     0..4  - (0 done, 1 cannot add yourself, 2 cannot
 *                       roleId i, name str                             block yourself, 3 already a friend,
 *                                                                      4 already blocked)
 * 10 reqRecommend       option b (0 set as my             11     0/1   tip str
 *                       recommender, 1 cancel), roleId i
 * 12 reqReturn          -                                 13     -     n s, n x S-RETURN (ReturnInfo: roleId i, name str,
 *                                                                      date str, amount i, currency b (0 yuanbao,
 *                                                                      else jinquan)), total yuanbao i, total jinquan i
 * </pre>
 * No push.
 */
public class FriendHandler extends Handler {

	/**
	 * Raised only after reply 0x01 has been read in full; clean() lowers it again.
	 */
	public boolean friendListEnable;
	/**
	 * Signed short from the reply. Once the reply is read it equals the number of entries in
	 * friendListInfos.
	 */
	public short friendListCount;
	/** FriendInfo entries; the friend screen removes rows from it itself. */
	public ArrayList friendListInfos = new ArrayList(10, 5);
	/** The friend whose recommend mark is set, or null. */
	public FriendInfo currentRecommend;

	public boolean blockListEnable;
	public short blockListCount;
	/** BlockInfo entries. */
	public ArrayList blockListInfos = new ArrayList(10, 5);

	/**
	 * Set by reply 0x07, which carries no body. Only clean() lowers it here.
	 */
	public boolean deleteEnable;

	public boolean addEnable;
	/**
	 * Result code from the option byte of reply 0x09: 0 added, 1 to 4 the refusals listed in the
	 * table.
	 */
	public byte addOption;

	public boolean recommendEnable;
	/**
	 * 0 or 1 from the option byte of reply 0x11; recommendResult holds the tip text that came with
	 * it.
	 */
	public byte recommendOption;
	public String recommendResult;

	public boolean returnEnable;
	public short returnInfosCount;
	/**
	 * Replaced by a new array on every reply 0x13, whereas the two lists are emptied and refilled
	 * in place.
	 */
	public ReturnInfo[] returnInfos;
	public int returnTotalYuanbao;
	public int returnTotalJinquan;

	public FriendHandler(int protocolType) {
		super(protocolType);
		// Registering each instance is what lets ConnPool.parsePacket hand this category's replies
		// to parse().
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// Only the low byte names the message. The high byte is this handler's category.
		int pst = in.getType() & 0xff;
		// Each case reads the fields in the order of the table above and raises its Enable flag
		// last, so a screen polling the flag sees complete data.
		switch (pst) {
		case 0x01:
			// A new list replaces the old one; the recommender is found again while reading it.
			friendListInfos.removeAllElements();
			currentRecommend = null;
			friendListCount = in.decodeShort();
			for (int i = 0; i < friendListCount; i++) {
				FriendInfo info = new FriendInfo(in);
				// If the server marks several entries, the last one read becomes currentRecommend.
				if (info.recommend) {
					currentRecommend = info;
				}
				friendListInfos.addElement(info);
			}
			friendListEnable = true;
			break;
		case 0x03:
			blockListInfos.removeAllElements();
			blockListCount = in.decodeShort();
			for (int i = 0; i < blockListCount; i++) {
				blockListInfos.addElement(new BlockInfo(in));
			}
			blockListEnable = true;
			break;
		case 0x07:
			deleteEnable = true;
			break;
		case 0x09:
			addOption = option;
			addEnable = true;
			break;
		// Table numbers are hex, so this is the odd reply to request 0x10.
		case 0x11:
			recommendOption = option;
			recommendResult = in.decodeString();
			recommendEnable = true;
			break;
		case 0x13:
			returnInfosCount = in.decodeShort();
			returnInfos = new ReturnInfo[returnInfosCount];
			for (int i = 0; i < returnInfosCount; i++) {
				returnInfos[i] = new ReturnInfo(in);
			}
			// The totals come after all entries, so every ReturnInfo must be read first to reach
			// them.
			returnTotalYuanbao = in.decodeInt();
			returnTotalJinquan = in.decodeInt();
			returnEnable = true;
			break;
		default:
			break;
		}
	}

	/**
	 * index must be below the current list size; the list is empty after clean().
	 */
	public FriendInfo getFriendInfo(int index) {
		return (FriendInfo) friendListInfos.elementAt(index);
	}

	public BlockInfo getBlockInfo(int index) {
		return (BlockInfo) blockListInfos.elementAt(index);
	}

	/**
	 * Drops the cached lists when the friend or blacklist screen closes; the recommender stays
	 * known for the add-friend and recommend prompts.
	 */
	public void clean() {
		// The add, recommend and return flags and their data are left untouched, as is
		// currentRecommend.
		friendListInfos.removeAllElements();
		blockListInfos.removeAllElements();
		friendListCount = 0;
		blockListCount = 0;
		friendListEnable = false;
		blockListEnable = false;
		deleteEnable = false;
	}

	public void reqFriendList() {
		Packet out = new Packet();
		// Only the low byte is set here; send() puts the category in front of it.
		out.setType(0x00);
		send(out);
	}

	public void reqBlockList() {
		Packet out = new Packet();
		out.setType(0x02);
		send(out);
	}

	public void reqCleanBlockList() {
		Packet out = new Packet();
		out.setType(0x04);
		send(out);
	}

	/**
	 * list: 0 the friend list, 1 the blacklist.
	 */
	public void reqDelete(byte list, int roleId) {
		Packet out = new Packet();
		out.setType(0x06);
		// Field order must match the table, because the server reads the body in sequence.
		out.enter(list);
		out.enter(roleId);
		send(out);
	}

	/**
	 * option: 0 add as a friend, 1 add to the blacklist.
	 */
	public void reqAdd(byte option, int roleId, String name) {
		Packet out = new Packet();
		out.setType(0x08);
		out.enter(option);
		out.enter(roleId);
		out.enter(name);
		send(out);
	}

	/**
	 * option: 0 set this friend as my recommender, 1 cancel it.
	 */
	public void reqRecommend(byte option, int roleId) {
		Packet out = new Packet();
		out.setType(0x10);
		out.enter(option);
		out.enter(roleId);
		send(out);
	}

	public void reqReturn() {
		Packet out = new Packet();
		out.setType(0x12);
		send(out);
	}
}
