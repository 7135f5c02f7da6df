/*
 * Holds the hand state and, for each of eight fixed slots, whether gear is shown and the image and
 * animation paths read from a packet; equals compares two such records slot by slot.
 */
package data.item;

import net.Packet;

public class ItemPicValue {
	public static final byte STATE_HAND_ONE = 0;
	public static final byte STATE_HAND_TWO = 1;
	public static final byte STATE_RANGE_WEAPON=3;
	
	public byte[] posExist;
	public String[] posImage;
	public String[] posAnimi;
	public byte stateHand;

	public void init() {
		if (posExist != null) {
			for (int i = 0; i < posExist.length; i++) {
				posExist[i] = 0;
				posImage[i] = null;
				posAnimi[i] = null;
			}
		}
	}

	/**
	 * Allocates new arrays of 8 on each call; paths are read and prefixed only for slots whose
	 * flag is 1.
	 */
	public void read(Packet in) {
		stateHand = in.decodeByte();

		int posCount = 8;
		posExist = new byte[posCount];
		posImage = new String[posCount];
		posAnimi = new String[posCount];

		for (int i = 0; i < posCount; i++) {
			posExist[i] = in.decodeByte();
			if (posExist[i] == 1) {
				posImage[i] = "heropng/" + in.decodeString();
				posAnimi[i] = "/herobin/" + in.decodeString();
			}
		}
	}

	/**
	 * Overloads equals rather than overriding Object.equals; both objects must have been read so
	 * their arrays exist, and paths are compared only for slots flagged 1.
	 */
	public boolean equals(ItemPicValue ipc) {
		if (this.stateHand != ipc.stateHand)
			return false;
		int size = this.posExist.length;
		for (int i = 0; i < size; i++) {
			if (this.posExist[i] != ipc.posExist[i])
				return false;
			if (this.posExist[i] == 1) {
				if (!this.posImage[i].equals(ipc.posImage[i])) {
					return false;
				}
				if (!this.posAnimi[i].equals(ipc.posAnimi[i])) {
					return false;
				}
			}
		}
		return true;
	}
}
