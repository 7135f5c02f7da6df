/*
 * Reads a login notice from a packet and builds its display text with a yellow title.
 */
package data;

import net.Packet;

import tool.MultiText;

public class LoginNote {
	public byte hasNote;
	public String title;
	public String content;

	/**
	 * Title and content are read only when the flag byte is 1, otherwise both stay null.
	 */
	public LoginNote(Packet in) {
		this.hasNote = in.decodeByte();
		if (hasNote == 1) {
			this.title = in.decodeString();
			this.content = in.decodeString();
		}
	}

	public String getLoginNote() {
		StringBuffer sb = new StringBuffer();
		String colorTitle = MultiText.getColorString(0xFFFF00, title);
		sb.append("/c");
		sb.append(colorTitle);
		sb.append("/m");
		sb.append(MultiText.getSpace("空格"));
		sb.append(content);
		return sb.toString();
	}
}
