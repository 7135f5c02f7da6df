/*
 * A one-shot task that, once the game controller's current flag equals 1, builds a Message from
 * the stored chat fields and adds it to the bottom message scroller, then reports itself done.
 */
package game.load;

import data.Message;

import game.GameController;
import game.IDoing;
import game.message.BottomMessage;

public class ChatEventDoing implements IDoing {
	private byte channelId;
	private int playerId;
	private String name;
	private String info;
	private String targetName;
	private int width;
	private int color;
	private boolean over;

	public ChatEventDoing(byte channelid, int playerid, String name,
			String info, String targetname, int width, int color, boolean over) {
		this.channelId = channelid;
		this.playerId = playerid;
		this.name = name;
		this.info = info;
		this.targetName = targetname;
		this.width = width;
		this.color = color;
		this.over = over;
	}

	public void doing() {
		// The task waits until the flag reaches 1. over is set before the message is added, so
		// later calls skip this block. If the task was built with over already true, the message
		// is never shown.
		if (GameController.getInstance().getCurrentFlag() == 1
				&& !over) {
			over = true;
			Message m = new Message(channelId, playerId, name, info, targetName, width, color);
			BottomMessage.getInstance()
					.add(m);
		}
	}

	public boolean isDoingOver() {
		return over;
	}

	public byte getRange() {
		return 1;
	}

	public byte getExecuteMode() {
		return 0;
	}

}
