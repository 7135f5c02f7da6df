/*
 * Holds one chat entry: channel, sender id and name, target name and color. The text is wrapped
 * once by MultiText at construction, using Util.MyFont and the given width.
 */
package data;

import javax.microedition.lcdui.Graphics;

import tool.MultiText;
import tool.Util;

public class Message {
	private int playerID;
	private String name;
	private MultiText info;
	private byte channelID;
	private String targetName;
	private int color;

	/**
	 * The text goes through a StringBuffer, so a null info becomes the text "null" before
	 * wrapping.
	 */
	public Message(byte ID, int playerID, String name, String info,
			String targetName, int width, int color) {
		setChannelID(ID);
		setName(name);
		setPlayerID(playerID);
		setTargetName(targetName);
		StringBuffer sb = new StringBuffer();
		sb.append(info);
		this.info = MultiText.parse(sb.toString(), Util.MyFont, width);
		this.color = color;
	}

	/**
	 * Returns whatever the wrapped text's draw reports, with the line height taken from
	 * Util.fontHeight.
	 */
	public int paint(Graphics g, int x, int y) {
		return info.draw(g, x, y, 0, 10, Util.fontHeight, this.color);
	}

	public byte getChannelID() {
		return channelID;
	}

	public void setChannelID(byte channelID) {
		this.channelID = channelID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MultiText getInfo() {
		return info;
	}

	/**
	 * Replacing the wrapped text leaves the color unchanged.
	 */
	public void setInfo(MultiText info) {
		this.info = info;
	}

	public int getPlayerID() {
		return playerID;
	}

	public void setPlayerID(int playerID) {
		this.playerID = playerID;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void sendMessage() {

	}

	public int getColor() {
		return this.color;
	}

}
