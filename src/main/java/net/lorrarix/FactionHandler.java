package net.lorrarix;

import activity.faction.FactionPower;

import data.faction.MemberInfo;
import data.faction.MyFactionInfo;

import game.InteractiveTip;
import game.events.EventProxy;
import game.message.TopMessage;

import net.ConnPool;
import net.Packet;

/**
 * 公会处理器. High byte 19 (0x13xx); ConnPool.parsePacket routes it here.
 * <p>
 * Packet types (low byte; send() puts the high byte in front). Each request is even and its reply
 * is the next odd number; the low bytes run 00..08, 10..18, 20..28 and so on. Every request
 * argument goes into the body in the order listed and the request's option byte stays 0. A reply
 * carries its result code in the header option byte ("opt"): 0 success, otherwise the failure the
 * screen names. b = byte, s = short, i = int, str = string as Packet.enter(String) writes it.
 * <pre>
 * request                  body                          reply  opt    body
 * 00 reqInvite             roleId i                      01     -      tip str (top message)
 * 04 reqJudgeInvite        judge b (0 accept, 1 refuse)  05     -      tip str (top message)
 * 08 reqCreate             npcx b, npcy b, name str      09     -      tip str
 * 10 reqDismiss            npcx b, npcy b                11     -      tip str
 * 12 reqEnterRoom          -                             13     0/!=0  tip str (shown when opt != 0)
 * 14 reqCheckDuty          -                             15     -      n b, n x {dutyKey b, name str, members s}
 * 16 reqChangeDuty         dutyKey b, name str           17     0/1    tip str
 * 18 reqContributeList     npcx b, npcy b                19     -      n b, n x name str
 * 20 reqContribute         row b                         21     -      tip str, confirm button str
 * 22 reqViewMembers        begin s, rows b               23     -      total s, online s, n b, n x S-MEMBER
 *                                                                      (MemberInfo: roleId i, name str, prof b,
 *                                                                      level i, dutyKey b, online b)
 * 24 reqConfirmContribute  row b                         25     0/!=0  tip str (0 offers "continue")
 * 26 reqPowerStruct        -                             27     -      FactionPower.parseStruct: n b, n x {powerId b,
 *                                                                      name str, m b, m x {label str, value i, text str}}
 * 28 reqCheckQualify       dutyKey b                     29     -      n b, n x value b (one per power, in powerList order)
 * 30 reqChangeQualify      dutyKey b, n b, n x value b   31     0/1    tip str
 * 32 reqKick               roleId i                      33     0/1    tip str
 * 34 reqNewChairman        roleId i                      35     -      tip str
 * 36 reqAppoint            roleId i, dutyKey b           37     0/1    tip str
 * 38 reqExit               -                             39     0/1    tip str (1: the player stays)
 * 40 reqBenefits           -                             41     -      guildLevel s, n b, n x {needLevel s, title str,
 *                                                                      memo str, obtained b (0 not yet), label str}
 * 42 reqViewDetail         -                             43     -      S-MYFACTION (MyFactionInfo: level s, score i,
 *                                                                      upScore i, manor str, leader str, prof b,
 *                                                                      members s, maxMembers s, bbs str, memo str)
 * 44 reqEditBbs            which b (0 notice, 1 intro),  45     0/1    tip str
 *                          text str
 * 46 reqDepotRecords       type b                        47     -      n b, n x record str (MultiText markup)
 * 48 reqViewOther          listPosi s                    49     0/1    opt 0: score i, desc str; opt 1 (not found): -
 * 50 reqPersonalStatus     -                             51     -      n b, n x {name str, value str, detail str}
 * 58 reqTopList            begin s, rows b               59     -      total s, rank s (0 none), score i, n b,
 *                                                                      n x S-MEMBER (roleId i, name str, prof b,
 *                                                                      level i, score i, online b)
 * </pre>
 * Pushes (no request):
 * <pre>
 * 03 guild invitation      inviterId i, name str, race b, prof b, head b, sex b, level i, guild str
 *                          (shown as an ST_FACTION prompt, answered with reqJudgeInvite)
 * 07 change notice         dutyKey b (-1 no guild, 0 leader, else a duty key), guild str, dutyName str
 *                          (sent at game entry and whenever the player's guild or duty changes:
 *                          create, dismiss, join, exit, kick, appoint, new leader)
 * </pre>
 * Type 01 also serves as a plain tip to a player who did not ask (an inviter learning the answer).
 * The handler is dropped at logout (ConnPool.cleanFactionHandler), so the field values below are
 * the state of a player not yet told of any guild.
 */
public class FactionHandler extends Handler {

	// Own guild state, set by the change notice push.
	public byte changenoticeDutyKey = -1;
	/**
	 * Null until the first change notice.
	 */
	public String changenoticeGuild;
	public String changenoticeDutyName;

	/**
	 * parse only ever sets the Enable flags to true; nothing in this class clears them.
	 */
	public boolean enterRoomEnable;
	public byte enterRoomOption;
	public String enterRoomDesc;

	public boolean createEnable;
	public String createDesc;

	public boolean dismissEnable;
	public String dismissDesc;

	public boolean checkdutyEnable;
	public byte checkdutySize;
	public byte[] checkdutyKeys;
	public String[] checkdutyNames;
	public short[] checkdutyCounts;

	public boolean changedutyEnable;
	public byte changedutyOption;
	public String changedutyResult;

	public boolean contributeListEnable;
	/**
	 * count and names hold the contribution list reply (0x19).
	 */
	public byte count;
	public String[] names;

	public boolean contributeTypeEnable;
	public String contributeTip;
	public String linkTip;

	public boolean resultEnable;
	public byte resultOption;
	public String result;

	public boolean viewMemberEnable;
	public MemberInfo[] viewMemberInfos;
	public short viewMemberCount;
	public byte viewMemberPagecount;
	public short viewMemberOnlineCount;

	public boolean toplistEnable;
	public MemberInfo[] toplistInfos;
	public short toplistCount;
	public byte toplistPagecount;
	public short toplistrank;
	public int toplistscore;

	public boolean kickEnable;
	public byte kickOption;
	public String kickDesc;

	public boolean newChairmanEnable;
	public String newChairmanDesc;

	public boolean appointEnable;
	public byte appointOption;
	public String appointDesc;

	public boolean exitEnable;
	public byte exitOption;
	public String exitDesc;

	public boolean benefitsEnable;
	/**
	 * One row per benefit: [0] the guild level it needs (Short), [1] title, [2] memo, [3] obtained
	 * (Byte, 0 = not yet), [4] the list label.
	 */
	public Object[][] benefits;
	/**
	 * The guild level from the benefits reply (0x41).
	 */
	public short level;

	public boolean powerStructEnable;
	public FactionPower[] powerList;

	public boolean checkqualifyEnable;
	public byte[] defaultPowerList;

	public boolean changequalifyEnable;
	public byte changequalifyOption;
	public String changequalifyDesc;

	public boolean viewDetailEnable;
	public MyFactionInfo viewDetailInfo;

	public boolean editBbsEnable;
	public byte editBbsOption;
	public String editBbsDesc;

	public boolean playerStatusEnable;
	/**
	 * Rows of name, value and detail. PlayerStatus reads it without waiting for the reply, so it
	 * starts empty.
	 */
	public String[][] personalStatus = new String[0][];

	public boolean depotRecordsEnable;
	public String[] depotRecords;

	public boolean viewOtherEnable;
	public byte viewOtherOption;
	public int viewOtherScore;
	/** TopList asks for its length, so it is never null. */
	public String viewOtherDesc = "";

	public FactionHandler(int protocolType) {
		super(protocolType);
		// Registers itself on construction, so ConnPool can route 0x13xx packets here.
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		// The option comes from the header, before any body field is read.
		byte option = in.getOption();
		// Only the low byte counts here: 0x1323 gives 0x23. The case labels and the table's
		// numbers are the same hex digits, so reqDismiss "10" is 0x10 and its reply "11" is 0x11.
		int pst = in.getType() & 0xff;
		// Each case reads the fields in the order of the table above and raises its Enable flag
		// last, so a screen polling the flag sees complete data.
		switch (pst) {
		case 0x01: // 提示信息
		case 0x05: // 回复邀请的提示
			// Both only show their tip; no flag is raised.
			TopMessage.getInstance().add(in.decodeString());
			break;
		case 0x03: { // 收到公会邀请
			int roleid = in.decodeInt();
			String name = in.decodeString();
			byte race = in.decodeByte();
			byte prof = in.decodeByte();
			byte head = in.decodeByte();
			byte sex = in.decodeByte();
			int lev = in.decodeInt();
			String guild = in.decodeString();
			// createReceiveInvite takes sex before head, the reverse of the wire order read above.
			InteractiveTip.getInstance().put(EventProxy.createReceiveInvite(EventProxy.ST_FACTION, roleid, name, race, prof, sex, head, lev, guild));
		}
			break;
		case 0x07: // 公会身份变更
			// A push with no flag: screens read these fields directly.
			changenoticeDutyKey = in.decodeByte();
			changenoticeGuild = in.decodeString();
			changenoticeDutyName = in.decodeString();
			break;
		case 0x09:
			createDesc = in.decodeString();
			createEnable = true;
			break;
		case 0x11:
			dismissDesc = in.decodeString();
			dismissEnable = true;
			break;
		case 0x13:
			enterRoomOption = option;
			enterRoomDesc = in.decodeString();
			enterRoomEnable = true;
			break;
		case 0x15: {
			// The count is a signed byte, so a list holds at most 127 rows; the same goes for
			// every "n b" in the table.
			byte size = in.decodeByte();
			byte[] keys = new byte[size];
			String[] dutyNames = new String[size];
			short[] counts = new short[size];
			for (int i = 0; i < size; i++) {
				keys[i] = in.decodeByte();
				dutyNames[i] = in.decodeString();
				counts[i] = in.decodeShort();
			}
			// Stored from locals after the loop, so the three arrays always come from the same
			// reply.
			checkdutyKeys = keys;
			checkdutyNames = dutyNames;
			checkdutyCounts = counts;
			checkdutySize = size;
			checkdutyEnable = true;
		}
			break;
		case 0x17:
			changedutyOption = option;
			changedutyResult = in.decodeString();
			changedutyEnable = true;
			break;
		case 0x19:
			count = in.decodeByte();
			names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = in.decodeString();
			}
			contributeListEnable = true;
			break;
		case 0x21:
			contributeTip = in.decodeString();
			linkTip = in.decodeString();
			contributeTypeEnable = true;
			break;
		case 0x23:
			// MemberInfo reads the duty key because this packet's type is 0x1323.
			viewMemberCount = in.decodeShort();
			viewMemberOnlineCount = in.decodeShort();
			viewMemberPagecount = in.decodeByte();
			// The array is exactly the page size; deleteMemberList lowers the count but keeps the
			// array.
			viewMemberInfos = new MemberInfo[viewMemberPagecount];
			for (int i = 0; i < viewMemberPagecount; i++) {
				viewMemberInfos[i] = new MemberInfo(in);
			}
			viewMemberEnable = true;
			break;
		case 0x25:
			resultOption = option;
			result = in.decodeString();
			resultEnable = true;
			break;
		case 0x27:
			// parseStruct fixes the power order that the 0x29 values and reqChangeQualify follow.
			powerList = FactionPower.parseStruct(in);
			powerStructEnable = true;
			break;
		case 0x29: {
			byte n = in.decodeByte();
			// One value per power, in powerList order: the same kind of value reqChangeQualify
			// sends back.
			byte[] values = new byte[n];
			for (int i = 0; i < n; i++) {
				values[i] = in.decodeByte();
			}
			defaultPowerList = values;
			checkqualifyEnable = true;
		}
			break;
		case 0x31:
			changequalifyOption = option;
			changequalifyDesc = in.decodeString();
			changequalifyEnable = true;
			break;
		case 0x33:
			kickOption = option;
			kickDesc = in.decodeString();
			kickEnable = true;
			break;
		case 0x35:
			newChairmanDesc = in.decodeString();
			newChairmanEnable = true;
			break;
		case 0x37:
			appointOption = option;
			appointDesc = in.decodeString();
			appointEnable = true;
			break;
		case 0x39:
			exitOption = option;
			exitDesc = in.decodeString();
			exitEnable = true;
			break;
		case 0x41: {
			level = in.decodeShort();
			byte n = in.decodeByte();
			Object[][] rows = new Object[n][5];
			for (int i = 0; i < n; i++) {
				// Boxed because a row mixes numbers and strings; readers take [0] as a Short and
				// [3] as a Byte.
				rows[i][0] = new Short(in.decodeShort());
				rows[i][1] = in.decodeString();
				rows[i][2] = in.decodeString();
				rows[i][3] = new Byte(in.decodeByte());
				rows[i][4] = in.decodeString();
			}
			benefits = rows;
			benefitsEnable = true;
		}
			break;
		case 0x43:
			viewDetailInfo = new MyFactionInfo(in);
			viewDetailEnable = true;
			break;
		case 0x45:
			editBbsOption = option;
			editBbsDesc = in.decodeString();
			editBbsEnable = true;
			break;
		case 0x47: {
			byte n = in.decodeByte();
			String[] records = new String[n];
			for (int i = 0; i < n; i++) {
				records[i] = in.decodeString();
			}
			depotRecords = records;
			depotRecordsEnable = true;
		}
			break;
		case 0x49:
			// Only a found guild carries its score and description.
			viewOtherOption = option;
			// On a non-zero option the body is empty, and score and description keep the values of
			// an earlier reply.
			if (option == 0) {
				viewOtherScore = in.decodeInt();
				viewOtherDesc = in.decodeString();
			}
			viewOtherEnable = true;
			break;
		case 0x51: {
			byte n = in.decodeByte();
			// Each row is name, value, detail.
			String[][] rows = new String[n][3];
			for (int i = 0; i < n; i++) {
				rows[i][0] = in.decodeString();
				rows[i][1] = in.decodeString();
				rows[i][2] = in.decodeString();
			}
			personalStatus = rows;
			playerStatusEnable = true;
		}
			break;
		case 0x59:
			// MemberInfo reads the contribution score because this packet's type is 0x1359.
			toplistCount = in.decodeShort();
			toplistrank = in.decodeShort();
			toplistscore = in.decodeInt();
			toplistPagecount = in.decodeByte();
			toplistInfos = new MemberInfo[toplistPagecount];
			for (int i = 0; i < toplistPagecount; i++) {
				toplistInfos[i] = new MemberInfo(in);
			}
			toplistEnable = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Removes a kicked member from the page on screen; the rows behind it move up one place, as
	 * the list line drops its selected row.
	 */
	public void deleteMemberList(int index) {
		// Example: on a page of 3, removing index 0 moves the old rows 1 and 2 to 0 and 1, leaves
		// a count of 2 and puts null at 2. index must be below the count before the call.
		--viewMemberPagecount;
		for (int i = index; i < viewMemberPagecount; ++i) {
			viewMemberInfos[i] = viewMemberInfos[i + 1];
		}
		viewMemberInfos[viewMemberPagecount] = null;
	}

	/**
	 * Same as deleteMemberList, for the top list page.
	 */
	public void deleteTopList(int index) {
		--toplistPagecount;
		for (int i = index; i < toplistPagecount; ++i) {
			toplistInfos[i] = toplistInfos[i + 1];
		}
		toplistInfos[toplistPagecount] = null;
	}

	public void reqInvite(int roleId) {
		Packet out = new Packet();
		// Only the low byte; send() puts 0x13 in front, giving 0x1300.
		out.setType(0x00);
		// roleId goes as a 4-byte int, as the table lists.
		out.enter(roleId);
		send(out);
	}

	public void reqJudgeInvite(byte judge) {
		Packet out = new Packet();
		out.setType(0x04);
		out.enter(judge);
		send(out);
	}

	public void reqCreate(byte npcx, byte npcy, String name) {
		Packet out = new Packet();
		out.setType(0x08);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(name);
		send(out);
	}

	public void reqDismiss(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x10);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqEnterRoom() {
		Packet out = new Packet();
		out.setType(0x12);
		send(out);
	}

	public void reqCheckDuty() {
		Packet out = new Packet();
		out.setType(0x14);
		send(out);
	}

	public void reqChangeDuty(byte dutyKey, String name) {
		Packet out = new Packet();
		out.setType(0x16);
		out.enter(dutyKey);
		out.enter(name);
		send(out);
	}

	public void reqContributeList(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(0x18);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/**
	 * The row of the contribution list is the contribution type.
	 */
	public void reqContribute(byte type) {
		Packet out = new Packet();
		out.setType(0x20);
		out.enter(type);
		send(out);
	}

	public void reqViewMembers(short beginIndex, byte rows) {
		Packet out = new Packet();
		out.setType(0x22);
		out.enter(beginIndex);
		out.enter(rows);
		send(out);
	}

	public void reqConfirmContribute(byte type) {
		Packet out = new Packet();
		out.setType(0x24);
		out.enter(type);
		send(out);
	}

	public void reqPowerStruct() {
		Packet out = new Packet();
		out.setType(0x26);
		send(out);
	}

	public void reqCheckQualify(byte dutyKey) {
		Packet out = new Packet();
		out.setType(0x28);
		out.enter(dutyKey);
		send(out);
	}

	/**
	 * The screen keeps, per power, the index of the chosen option row; the value of that row is
	 * sent, the same kind of value reqCheckQualify's reply holds.
	 */
	public void reqChangeQualify(byte dutyKey, byte[] choice) {
		Packet out = new Packet();
		out.setType(0x30);
		out.enter(dutyKey);
		// choice needs one entry per power, in powerList's order; its length goes out as a byte.
		out.enter((byte) choice.length);
		for (int i = 0; i < choice.length; i++) {
			// powerList must already hold the 0x27 reply. Column 1 of an option row is an Integer,
			// and its low byte is sent.
			out.enter(((Integer) powerList[i].options[choice[i]][1]).byteValue());
		}
		send(out);
	}

	public void reqKick(int roleId) {
		Packet out = new Packet();
		out.setType(0x32);
		out.enter(roleId);
		send(out);
	}

	public void reqNewChairman(int roleId) {
		Packet out = new Packet();
		out.setType(0x34);
		out.enter(roleId);
		send(out);
	}

	public void reqAppoint(int roleId, byte dutyKey) {
		Packet out = new Packet();
		out.setType(0x36);
		out.enter(roleId);
		out.enter(dutyKey);
		send(out);
	}

	public void reqExit() {
		Packet out = new Packet();
		out.setType(0x38);
		send(out);
	}

	public void reqBenefits() {
		Packet out = new Packet();
		out.setType(0x40);
		send(out);
	}

	public void reqViewDetail() {
		Packet out = new Packet();
		out.setType(0x42);
		send(out);
	}

	/**
	 * which: 0 the notice, 1 the introduction.
	 */
	public void reqEditBbs(byte which, String text) {
		Packet out = new Packet();
		out.setType(0x44);
		out.enter(which);
		// Written as Packet.enter(String) writes it: a 2-byte length, then UTF-8 bytes.
		out.enter(text);
		send(out);
	}

	public void reqDepotRecords(byte type) {
		Packet out = new Packet();
		out.setType(0x46);
		out.enter(type);
		send(out);
	}

	public void reqViewOther(short listPosi) {
		Packet out = new Packet();
		out.setType(0x48);
		out.enter(listPosi);
		send(out);
	}

	public void reqPersonalStatus() {
		Packet out = new Packet();
		out.setType(0x50);
		send(out);
	}

	public void reqTopList(short beginIndex, byte rows) {
		Packet out = new Packet();
		out.setType(0x58);
		// beginIndex is a short, so a page can start at most at 32767.
		out.enter(beginIndex);
		out.enter(rows);
		send(out);
	}
}
