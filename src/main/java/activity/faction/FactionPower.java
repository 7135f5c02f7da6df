/*
 * Decodes a byte-counted list of entries from a packet, each with an id, a name and byte-counted
 * option rows of three values: string, Integer, string.
 */
package activity.faction;

import net.Packet;

public class FactionPower {

	public static FactionPower[] parseStruct(Packet packet) {
		byte size = packet.decodeByte();
		FactionPower[] result = new FactionPower[size];
		for (int i = 0; i < size; i++) {
			result[i] = new FactionPower();
			result[i].id = packet.decodeByte();
			result[i].name = packet.decodeString();
			result[i].options = new Object[packet.decodeByte()][3];
			for (int j = 0; j < result[i].options.length; j++) {
				result[i].options[j][0] = packet.decodeString();
				// The decoded int becomes an Integer of the same value by way of its string form.
				result[i].options[j][1] = Integer.valueOf(String.valueOf(packet.decodeInt()));
				result[i].options[j][2] = packet.decodeString();
			}
		}
		return result;
	}

	public byte id;
	public String name;
	public Object[][] options;
}
