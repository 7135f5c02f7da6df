/*
 * Keeps the client-side state for activity messages on one protocol. The req methods send subtypes
 * 0, 2, 4 and 6, one below the cases parse decodes (1, 3, 5 and 7). parse stores each decoded body
 * in public fields and then sets that block's Enable flag to true. This class never clears those
 * flags.
 */
package net.lorrarix;

import net.ConnPool;
import net.Packet;

public class ActivityHandler extends Handler {
	
	public String activityDesc;
	public short activityId;
	public boolean activityEnable;
	
	public String[] contents;
	public byte count;
	public short[] ids;
	public String[] titles;

	public byte followCount;
	public short[] followIds;
	public String[] followTitles;
	public String[] followContents;
	
	public boolean allActivityEnable;
	
	public String detail;
	public boolean detailEnable;
	
	public String checkDetail;
	public boolean checkDetailEnable;
	
	public ActivityHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		// The mask keeps only the low byte (0 to 255), so a type whose low byte is 5 reaches case
		// 5 whatever its higher bits are.
		int pst = in.getType() & 0xff;
		switch (pst) {
		case 1:
			activityId = in.decodeShort();
			activityDesc = in.decodeString();
			activityEnable = true;
			break;
		case 3:
			detail = in.decodeString();
			detailEnable = true;
			break;
		case 5: {
			// Two lists arrive back to back, each a signed byte count followed by that many short
			// id, title, content triples. The follow list is read only after the first is fully
			// consumed, so this order must match the body. A count byte above 127 decodes as
			// negative, and the array allocation then throws.
			count = in.decodeByte();
			ids = new short[count];
			titles = new String[count];
			contents = new String[count];
			byte i;
			for (i = 0; i < count; i++) {
				ids[i] = in.decodeShort();
				titles[i] = in.decodeString();
				contents[i] = in.decodeString();
			}
			
			followCount = in.decodeByte();
			followIds = new short[followCount];
			followTitles = new String[followCount];
			followContents = new String[followCount];
			for (i = 0; i < followCount; i++) {
				followIds[i] = in.decodeShort();
				followTitles[i] = in.decodeString();
				followContents[i] = in.decodeString();
			}
			
			allActivityEnable = true;
		}
			break;
		case 7:
			checkDetail = in.decodeString();
			checkDetailEnable = true;
			break;
		default:
			break;
		}
	}
	
	public void reqActivity() {
		Packet out = new Packet(0);
		send(out);
	}
	
	public void reqDetail(short activityId) {
		Packet out = new Packet(2);
		out.enter(activityId);
		send(out);
	}
	
	public void reqAllActivity() {
		Packet out = new Packet(4);
		send(out);
	}

	public void reqCheckDetail(byte type, short id) {
		Packet out = new Packet(6);
		out.enter(type);
		out.enter(id);
		send(out);
	}
}
