/*
 * Decodes a variable-length list of attached properties from a packet. The packet holds a signed
 * count byte, then for each entry an ID short, a value-count byte and that many ints. The entries
 * are kept in three parallel arrays that share one index.
 */
package data.item;

import net.Packet;

public class AttachProp {
	private byte propCount;
	private short propID[];
	private byte propNumber[];
	private int propValue[][];
	public static AttachProp read(Packet in) {
		AttachProp ap = null;
		byte propcount = in.decodeByte();
		// A count of zero or below returns null rather than an empty object, so callers must check
		// for null.
		if (propcount > 0) {
			ap = new AttachProp();
			ap.propCount=propcount;
			ap.propID=new short[propcount];
			ap.propNumber=new byte[propcount];
			ap.propValue= new int[propcount][];
			for (int i = 0; i < propcount; i++) {
				ap.propID[i] = in.decodeShort();
				byte t;
				ap.propNumber[i]=t = in.decodeByte();
				ap.propValue[i]=in.decodeInts(t);
			}
		}
		return ap;
	}
	public byte getPropCount() {
		return propCount;
	}
	public short[] getPropID() {
		return propID;
	}
	public int[][] getPropValue() {
		return propValue;
	}
	public byte[] getPropNumber() {
		return propNumber;
	}
}
