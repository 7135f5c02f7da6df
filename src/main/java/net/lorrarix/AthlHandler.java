/*
 * Tracks wrestling, war and faction-battle messages on one protocol. Each req method builds a
 * packet, usually carrying an NPC's x then y as two bytes, and sends it. parse reads the packet's
 * option byte and low type byte, decodes the matching body into public fields, and then sets that
 * block's Enable flag. Most parse cases sit one above a request's subtype, as with
 * reqJoinFaction's 0x22 and case 0x23. isInFactionBattle is the one field that two cases change: a
 * faction join with option 0 raises it, and an exit with option 0 lowers it.
 */
package net.lorrarix;

import net.ConnPool;
import net.Packet;

public class AthlHandler extends Handler {

	public String joinWrestleDes;
	public boolean joinWrestleEnable;
	public byte joinWrestleOption;

	public String winWrestleName;
	public byte color;
	public String failWrestleDes;
	public boolean rewardWrestleEnable;
	public byte rewardWrestleOption;

	public String rewardDes;
	public boolean rewardEnable;

	public String joindes;
	public byte joinOption;
	public boolean joinEnable;

	public String quitdes;
	public byte quitOption;
	public boolean quitEnable;

	public String quitWarTip;
	public boolean quitWarEnable;

	public String joinWarTip;
	public boolean joinWarEnable;

	public String warResultTip;
	public String warResult;
	public byte countall;
	public int[] idall;
	public String[] nameall;
	public byte[] profall;
	public byte[] raceall;
	public short[] killall;
	public short[] dieall;
	public short[] honorall;

	public byte countlm;
	public int[] idlm;
	public String[] namelm;
	public byte[] proflm;
	public byte[] racelm;
	public short[] killlm;
	public short[] dielm;
	public short[] honorlm;

	public byte countbl;
	public int[] idbl;
	public String[] namebl;
	public byte[] profbl;
	public byte[] racebl;
	public short[] killbl;
	public short[] diebl;
	public short[] honorbl;

	public byte warResultOption;
	public boolean warResultEnable;

	public String factionRewardDesc;
	public boolean factionRewardEnable;

	public String factionEndDesc;
	public boolean factionEndEnable;
	public byte factionEndTopCount;
	public String[] factionEndTopItemName;
	public byte[] factionEndTopItemRace;
	public byte[] factionEndTopItemNum;

	public boolean joinFactionEnable;
	public byte joinFactionOption;
	public String joinFactionDesc;

	public boolean exitFactionEnable;
	public byte exitFactionOption;
	public String exitFactionDesc;

	public boolean isInFactionBattle;

	public boolean factionDevoteListEnable;
	public byte factionDevoteListOption;
	public byte factionDevoteListCount;
	public byte[] factionDevoteListItemID;
	public String[] factionDevoteListItemName;
	public byte[] factionDevoteListItemCount;
	public String factionDevoteListName;
	public String factionDevoteListDesc;

	public boolean factionDevoteEnable;
	public byte factionDevoteOption;
	public String factionDevoteDesc;

	public boolean factionMapDevoteEnable;
	public byte factionMapDevoteOption;
	public String factionMapDevoteDesc;
	public byte factionMapDevoteCount;
	public String[] factionMapDevoteItemName;
	public byte[] factionMapDevoteItemRace;
	public int[] factionMapDevoteItemCount;
	public byte factionMapDevoteMeRank;
	public String factionMapDevoteMeName;
	public int factionMapDevoteMeCount;

	public String factionResultDesc;
	public boolean factionResultEnable;
	public byte factionResultOption;
	public byte factionResultTopCount;
	public String[] factionResultTopItemName;
	public byte[] factionResultTopItemRace;
	public byte[] factionResultTopItemCount;

	public AthlHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	public void reqJoinFaction(byte npcx, byte npcy) {
		Packet out = new Packet(0x22);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqExitFaction(byte npcx, byte npcy) {
		Packet out = new Packet(0x24);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	@Override
	public void parse(Packet in) {
		// The option is read once up front for the early cases. Cases from 0x23 onward call
		// getOption again instead of using this local.
		byte option = in.getOption();
		int pst = in.getType() & 0xff;
		switch (pst) {
		case 1:
			joinWrestleOption = option;
			joinWrestleDes = in.decodeString();
			joinWrestleEnable = true;
			break;
		case 3:
			rewardWrestleOption = option;
			// Option 0 carries the winner's name and a color byte, and a positive option carries a
			// failure text. A negative option decodes no body, yet the flag is still set and the
			// earlier strings remain.
			if (option == 0) {
				winWrestleName = in.decodeString();
				color = in.decodeByte();
			} else if (option > 0) {
				failWrestleDes = in.decodeString();
			}
			rewardWrestleEnable = true;
			break;
		case 7:
			joinOption = option;
			joindes = in.decodeString();
			joinEnable = true;
			break;
		case 9:
			quitOption = option;
			quitdes = in.decodeString();
			quitEnable = true;
			break;
		case 19:
			joinWarTip = in.decodeString();
			joinWarEnable = true;
			break;
		case 21:
			quitWarTip = in.decodeString();
			quitWarEnable = true;
			break;
		case 23:
		case 0x21:
			// 23 (0x17) is pushed at the war's end, 0x21 answers reqWarResult.
			warResultOption = option;
			// Option 4 carries only a tip string. Any other option carries a result string and
			// then three rosters. Each roster is a signed byte count followed per entry by an int
			// id, a name string, two bytes (prof, race) and three shorts (kill, die, honor).
			if (warResultOption != 4) {
				warResult = in.decodeString();
				countall = in.decodeByte();
				nameall = new String[countall];
				idall = new int[countall];
				profall = new byte[countall];
				raceall = new byte[countall];
				killall = new short[countall];
				dieall = new short[countall];
				honorall = new short[countall];
				byte i;
				for (i = 0; i < countall; i++) {
					idall[i] = in.decodeInt();
					nameall[i] = in.decodeString();
					profall[i] = in.decodeByte();
					raceall[i] = in.decodeByte();
					killall[i] = in.decodeShort();
					dieall[i] = in.decodeShort();
					honorall[i] = in.decodeShort();
				}
				// The second roster is read only after the first is fully consumed. It has the
				// same seven-field layout and fills the lm arrays.
				countlm = in.decodeByte();
				namelm = new String[countlm];
				idlm = new int[countlm];
				proflm = new byte[countlm];
				racelm = new byte[countlm];
				killlm = new short[countlm];
				dielm = new short[countlm];
				honorlm = new short[countlm];
				for (i = 0; i < countlm; i++) {
					idlm[i] = in.decodeInt();
					namelm[i] = in.decodeString();
					proflm[i] = in.decodeByte();
					racelm[i] = in.decodeByte();
					killlm[i] = in.decodeShort();
					dielm[i] = in.decodeShort();
					honorlm[i] = in.decodeShort();
				}
				// The third roster fills the bl arrays. With counts 2, 0 and 1, the body holds 3
				// entries after the result string, spread across three count bytes.
				countbl = in.decodeByte();
				namebl = new String[countbl];
				idbl = new int[countbl];
				profbl = new byte[countbl];
				racebl = new byte[countbl];
				killbl = new short[countbl];
				diebl = new short[countbl];
				honorbl = new short[countbl];
				for (i = 0; i < countbl; i++) {
					idbl[i] = in.decodeInt();
					namebl[i] = in.decodeString();
					profbl[i] = in.decodeByte();
					racebl[i] = in.decodeByte();
					killbl[i] = in.decodeShort();
					diebl[i] = in.decodeShort();
					honorbl[i] = in.decodeShort();
				}
			} else {
				// The roster arrays are left untouched on this path, so they keep whatever an
				// earlier result stored.
				warResultTip = in.decodeString();
			}
			warResultEnable = true;
			break;
		case 0x19:
			rewardDes = in.decodeString();
			rewardEnable = true;
			break;
		case 0x23:
			joinFactionOption = in.getOption();
			// Only option 0 changes isInFactionBattle. A non-zero option still decodes the
			// description and sets the flag, but leaves the battle state as it was.
			if (joinFactionOption == 0) {
				isInFactionBattle = true;
			}
			joinFactionDesc = in.decodeString();
			joinFactionEnable = true;
			break;
		case 0x25:
			exitFactionOption = in.getOption();
			// This mirrors the join case: option 0 clears isInFactionBattle, and any other option
			// leaves it unchanged.
			if (exitFactionOption == 0) {
				isInFactionBattle = false;
			}
			exitFactionDesc = in.decodeString();
			exitFactionEnable = true;
			break;
		case 0x27:
			factionDevoteListOption = in.getOption();
			// A zero or negative option means a list follows: a count, then per item a byte id, a
			// name and a byte amount, then one trailing name. A positive option carries only a
			// description string.
			if (factionDevoteListOption <= 0) {
				factionDevoteListCount = in.decodeByte();
				factionDevoteListItemID = new byte[factionDevoteListCount];
				factionDevoteListItemName = new String[factionDevoteListCount];
				factionDevoteListItemCount = new byte[factionDevoteListCount];
				for (int i = 0; i < factionDevoteListCount; i++) {
					factionDevoteListItemID[i] = in.decodeByte();
					factionDevoteListItemName[i] = in.decodeString();
					factionDevoteListItemCount[i] = in.decodeByte();
				}
				factionDevoteListName = in.decodeString();
			} else {
				factionDevoteListDesc = in.decodeString();
			}
			factionDevoteListEnable = true;
			break;
		case 0x29:
			factionDevoteOption = in.getOption();
			factionDevoteDesc = in.decodeString();
			factionDevoteEnable = true;
			break;
		case 0x31:
			factionMapDevoteOption = in.getOption();
			// Option 0 brings a ranking of names, race bytes and int counts, followed by the
			// player's own rank. Any other option brings just a description.
			if (factionMapDevoteOption == 0) {
				factionMapDevoteCount = in.decodeByte();
				factionMapDevoteItemName = new String[factionMapDevoteCount];
				factionMapDevoteItemRace = new byte[factionMapDevoteCount];
				factionMapDevoteItemCount = new int[factionMapDevoteCount];
				for (int i = 0; i < factionMapDevoteCount; i++) {
					factionMapDevoteItemName[i] = in.decodeString();
					factionMapDevoteItemRace[i] = in.decodeByte();
					factionMapDevoteItemCount[i] = in.decodeInt();
				}
				factionMapDevoteMeRank = in.decodeByte();
				// The player's name and count follow only when the rank byte is positive. At 0 or
				// below they are absent, and the two fields keep their previous values.
				if (factionMapDevoteMeRank > 0) {
					factionMapDevoteMeName = in.decodeString();
					factionMapDevoteMeCount = in.decodeInt();
				}
				factionMapDevoteEnable = true;
			} else {
				factionMapDevoteDesc = in.decodeString();
			}
			factionMapDevoteEnable = true;
			break;
		case 0x33:
			// Unlike 0x27 and 0x31, this body is read the same way for every option: a
			// description, a count, then a name, a race byte and a count byte per entry.
			factionResultOption = in.getOption();
			factionResultDesc = in.decodeString();
			factionResultTopCount = in.decodeByte();
			factionResultTopItemName = new String[factionResultTopCount];
			factionResultTopItemRace = new byte[factionResultTopCount];
			factionResultTopItemCount = new byte[factionResultTopCount];
			for (int i = 0; i < factionResultTopCount; i++) {
				factionResultTopItemName[i] = in.decodeString();
				factionResultTopItemRace[i] = in.decodeByte();
				factionResultTopItemCount[i] = in.decodeByte();
			}
			factionResultEnable = true;
			break;
		case 0x35:
			factionRewardDesc = in.decodeString();
			factionRewardEnable = true;
			break;
		case 0x37:
			// This uses the same entry layout as case 0x33, but stores no option, and no request
			// in this class sends 0x36.
			factionEndDesc = in.decodeString();
			factionEndTopCount = in.decodeByte();
			factionEndTopItemName = new String[factionEndTopCount];
			factionEndTopItemRace = new byte[factionEndTopCount];
			factionEndTopItemNum = new byte[factionEndTopCount];
			for (int i = 0; i < factionEndTopCount; i++) {
				factionEndTopItemName[i] = in.decodeString();
				factionEndTopItemRace[i] = in.decodeByte();
				factionEndTopItemNum[i] = in.decodeByte();
			}
			factionEndEnable = true;
			break;
		}
	}
	
	public void reqFactionReward() {
		Packet out = new Packet(0x34);
		send(out);
	}
	
	public void reqFactionResult() {
		Packet out = new Packet(0x32);
		send(out);
	}
	
	public void reqFactionMapDevote(byte npcx, byte npcy) {
		Packet out = new Packet(0x30);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqFactionDevote(byte npcx, byte npcy, byte id) {
		Packet out = new Packet(0x28);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(id);
		send(out);
	}

	public void reqFactionDevoteList(byte npcx, byte npcy) {
		Packet out = new Packet(0x26);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqWarReward() {
		// The full type is set directly rather than through the subtype constructor. 5656 has low
		// byte 0x18, one below case 0x19, which stores rewardDes.
		Packet out = new Packet();
		out.setType(5656);
		send(out);
	}

	public void reqWarResult() {
		Packet out = new Packet();
		// 5664 has low byte 0x20, one below case 0x21, which shares the war-result decoding with
		// case 23.
		out.setType(5664);
		send(out);
	}

	public void reqGotoWar() {
		Packet out = new Packet();
		// 5654 has low byte 0x16 and sends no body.
		out.setType(5654);
		send(out);
	}

	public void reqQuitWar(byte npcx, byte npcy) {
		Packet out = new Packet();
		// 5652 has low byte 0x14, one below case 21, which stores quitWarTip. The NPC x and y
		// bytes follow.
		out.setType(5652);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqJoinWar(byte npcx, byte npcy) {
		Packet out = new Packet();
		// 5650 has low byte 0x12, one below case 19, which stores joinWarTip. The body is x then
		// y, as in the other NPC requests here.
		out.setType(5650);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqJoinWrestle(byte npcx, byte npcy) {
		Packet out = new Packet(0);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqRewardWrestle(byte npcx, byte npcy) {
		Packet out = new Packet(2);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqJoin(byte npcx, byte npcy) {
		Packet out = new Packet(6);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	public void reqQuit(byte npcx, byte npcy) {
		Packet out = new Packet(8);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}
}
