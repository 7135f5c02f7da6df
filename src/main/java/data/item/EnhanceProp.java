/*
 * Reads a description, a level and a code from a packet in that order, and joins the description
 * and level, so "Attack" with level 5 gives "Attack+5".
 */
package data.item;

import net.Packet;

public class EnhanceProp {
	public String desc;
	public int    level;
	public String code;
	
	public EnhanceProp(Packet r) {
		desc = r.decodeString();
		level= r.decodeInt();
		code = r.decodeString();
	}
	
	public String getFullDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append(desc).append('+').append(level);
		return sb.toString();
	}
}
