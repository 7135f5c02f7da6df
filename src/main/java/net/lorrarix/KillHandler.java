/*
 * Decodes kill-record replies (issuing a record, the player's own list, a paged public list, one
 * record's detail and a judge result) into public fields, and builds the matching requests. parse
 * picks a case from the low byte of the type, fills that case's fields and sets its ...Enable flag
 * for callers to poll. Each clean... method drops the reference result of one reply. The issue and
 * both list requests start with the npcx and npcy bytes.
 */
package net.lorrarix;

import data.kill.KillDetail;
import data.kill.KillInfo;

import net.ConnPool;
import net.Packet;

public class KillHandler extends Handler {

	public KillHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	public boolean		issueEnable	= false;
	public byte			issueOption;
	public String		issueDesc;

	public boolean		personListEnable	= false;
	public byte			personListCount;
	public KillInfo[]	personListKillInfos;

	public boolean		viewListEnable	= false;
	public byte			viewListCount;
	public KillInfo[]	viewListKillInfos;
	public int			viewListAllCount;

	public boolean		detailEnable	= false;
	public byte			detailOption;
	public String		detailError;
	public KillDetail	detailInfo;

	public boolean		judgeEnable;
	public byte			judgeOption;
	public String		judgeDesc;

	@Override
	public void parse(Packet in) {
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 1:
			issueOption = in.getOption();
			issueDesc = in.decodeString();
			issueEnable = true;
			break;
		case 3:
			personListCount = in.decodeByte();
			// A negative count is clamped to 0 so the array size is never negative; e.g. byte 0xC8
			// reads as -56 and gives an empty list.
			if (personListCount < 0) {
				personListCount = 0;
			}
			personListKillInfos = new KillInfo[personListCount];
			for (byte i = 0; i < personListCount; i++) {
				KillInfo ki = new KillInfo();
				personListKillInfos[i] = ki;
				ki.id = in.decodeInt();
				ki.targetName = in.decodeString();
				ki.targetProf = in.decodeByte();
				ki.moneyType = in.decodeByte();
				ki.moneyValue = in.decodeInt();
				ki.state = in.decodeByte();
				// Only state 2 entries carry a finisher name and profession, so entries differ in
				// length.
				if (ki.state == 2) {
					ki.finishName = in.decodeString();
					ki.finishProf = in.decodeByte();
				}
			}
			personListEnable = true;
			break;
		case 5:
			// The total across all pages comes first, then the size of this page.
			viewListAllCount = in.decodeInt();
			viewListCount = in.decodeByte();
			if (viewListCount < 0) {
				viewListCount = 0;
			}
			viewListKillInfos = new KillInfo[viewListCount];
			for (byte i = 0; i < viewListCount; i++) {
				KillInfo ki = viewListKillInfos[i] = new KillInfo();
				ki.id = in.decodeInt();
				ki.targetName = in.decodeString();
				ki.targetProf = in.decodeByte();
				ki.issueName = in.decodeString();
				ki.issueProf = in.decodeByte();
				ki.moneyType = in.decodeByte();
				ki.moneyValue = in.decodeInt();
			}
			viewListEnable = true;
			break;
		case 7:
			detailOption = in.getOption();
			// Option 0 carries a full detail record; any other option carries only an error
			// string.
			if (detailOption == 0) {
				detailInfo = new KillDetail();
				detailInfo.targetName = in.decodeString();
				detailInfo.targetProf = in.decodeByte();
				detailInfo.issueName = in.decodeString();
				detailInfo.issueProf = in.decodeByte();
				detailInfo.moneyType = in.decodeByte();
				detailInfo.moneyValue = in.decodeInt();
				detailInfo.state = in.decodeByte();
				detailInfo.hour = in.decodeByte();
				detailInfo.min = in.decodeByte();
				detailInfo.explain = in.decodeString();
			} else {
				detailError = in.decodeString();
			}
			detailEnable = true;
			break;
		case 9:
			judgeOption = in.getOption();
			judgeDesc = in.decodeString();
			judgeEnable = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears only the text; judgeEnable and judgeOption stay as they are.
	 */
	public void cleanJudge() {
		judgeDesc = null;
	}

	public void reqJudge(int killid, byte option) {
		Packet out = new Packet();
		out.setType(4360);
		out.setOption(option);
		out.setBody(new byte[4]);
		// The record id fills the 4-byte body, and the option in the header carries the judgment.
		out.enter(killid);
		send(out);
	}

	public void cleanDetail() {
		detailInfo = null;
		detailError = null;
	}

	public void reqDetail(int detailid) {
		Packet out = new Packet();
		out.setType(4358);
		out.setBody(new byte[4]);
		out.enter(detailid);
		send(out);
	}

	public void cleanViewList() {
		viewListKillInfos = null;
	}

	public void reqViewList(byte npcx, byte npcy, short index, byte count) {
		Packet out = new Packet();
		out.setType(4356);
		// Five bytes hold two coordinate bytes, the short page index and the count.
		out.setBody(new byte[5]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(index);
		out.enter(count);
		send(out);
	}

	public void cleanPersonList() {
		personListKillInfos = null;
	}

	public void reqPersonList(byte npcx, byte npcy, byte option) {
		Packet out = new Packet();
		out.setType(4354);
		out.setOption(option);
		out.setBody(new byte[2]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void cleanIssue() {
		issueDesc = null;
	}

	public void reqIssue(byte npcx, byte npcy, KillInfo info) {
		Packet out = new Packet();
		out.setType(4352);
		// The body is sized at 200 bytes to hold the trimmed target name, money type and value,
		// and the explanation.
		out.setBody(new byte[200]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(info.targetName.trim());
		out.enter(info.moneyType);
		out.enter(info.moneyValue);
		out.enter(info.explain);
		send(out);
	}

	/**
	 * Shifts every entry after index one place left and lowers personListCount. For example,
	 * [a,b,c] with index 0 becomes [b,c,null] with count 2. The array length does not change, so
	 * callers must rely on personListCount.
	 */
	public void deletePersonList(int index) {
		personListCount--;
		for (int i = index; i < personListCount; i++) {
			personListKillInfos[i] = personListKillInfos[i + 1];
			personListKillInfos[i + 1] = null;
		}
	}
}
