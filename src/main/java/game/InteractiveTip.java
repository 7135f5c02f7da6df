/*
 * Singleton that draws a blinking notice icon for pending events and for unread team or private
 * chat, and acts on them when key 10 is pressed. Pending events take priority: the key sends the
 * oldest one to EventManager. Otherwise it opens ChatRoom for team chat (mode 4), then private
 * chat (mode 3), and clears that flag. draw picks frame 0 for events, 2 for burst events or chat,
 * and 1 for PK invites.
 */
package game;

import activity.user.interaction.ChatRoom;

import common.Consts;

import game.events.EventManager;
import game.events.EventProxy;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.animi.AnimiModules;

import tool.ArrayList;

public class InteractiveTip {

	private static InteractiveTip instance;

	/** icon:0上有小图,1右下有小图,2聊天 */
	private AnimiModules animiNotice;
	private byte dick;

	private ArrayList pending;
	private boolean privateMessage;
	private boolean teamMessage;

	public static final InteractiveTip getInstance() {
		if (instance == null) {
			instance = new InteractiveTip();
		}

		return instance;
	}

	private InteractiveTip() {
		pending = new ArrayList(4, 1);
		createAnimiNotice();
	}

	/**
	 * Each of the three rows holds four values for one frame. Their first and third entries run
	 * 0/15, 15/19 and 34/20, so each frame starts where the previous one ends.
	 */
	private void createAnimiNotice() {
		if (animiNotice == null) {
			animiNotice = new AnimiModules();
			animiNotice.img = ImagesUtil.createImageOfUI("notice");
			short[][] AnimiXY_Actions = new short[3][];
			AnimiXY_Actions[0] = new short[4];
			AnimiXY_Actions[0][2] = 15;
			AnimiXY_Actions[0][3] = 21;
			AnimiXY_Actions[1] = new short[4];
			AnimiXY_Actions[1][0] = 15;
			AnimiXY_Actions[1][2] = 19;
			AnimiXY_Actions[1][3] = 21;
			AnimiXY_Actions[2] = new short[4];
			AnimiXY_Actions[2][0] = 34;
			AnimiXY_Actions[2][2] = 20;
			AnimiXY_Actions[2][3] = 21;
			animiNotice.setModule(AnimiXY_Actions);
		}
	}

	/**
	 * Clears both chat flags and every pending event.
	 */
	public void clean() {
		privateMessage = false;
		teamMessage = false;
		pending.removeAllElements();
	}

	public void setPrivateMessage(boolean privateMessage) {
		this.privateMessage = privateMessage;
	}

	public boolean keyPressed(int key) {
		if (key == 10) {
			if (pending.size() > 0) {
				EventProxy eb = get(0);
				pending.removeElementAt(0);
				EventManager.getInstance().put(eb);

				return true;
			} else if (teamMessage) {
				GameController.getInstance()
						.changeState((byte) 2);
				UserController user = UserController.getInstance();
				ChatRoom chatroom = ChatRoom.getInstance();
				chatroom.init((byte) 4);
				ChatRoom.setShortcutKey(key);
				user.show(chatroom);
				teamMessage = false;

				return true;
			} else if (privateMessage) {
				GameController.getInstance()
						.changeState((byte) 2);
				UserController user = UserController.getInstance();
				ChatRoom chatroom = ChatRoom.getInstance();
				chatroom.init((byte) 3);
				ChatRoom.setShortcutKey(key);
				user.show(chatroom);
				privateMessage = false;

				return true;
			}
		}

		return false;
	}

	private EventProxy get(int index) {
		return (EventProxy) pending.elementAt(index);
	}

	public void put(EventProxy eb) {
		pending.addElement(eb);
	}

	public final void draw(Graphics g) {
		byte id = -1;

		// 优先绘制待处理事件
		if (pending.size() > 0) {
			id = 0;

			EventProxy eb = get(0);
			if (eb.getType() == EventProxy.TYPE_BURST) {
				id = 2;
			}
			if (eb.getType() == EventProxy.TYPE_RECEIVE_INVITE
					&& (eb.getSmallType() == EventProxy.ST_PK_THEM || eb.getSmallType() == EventProxy.ST_PK)) {
				id = 1;
			}
		} else if (teamMessage) {
			id = 2;
		} else if (privateMessage) {
			id = 2;
		}

		if (id != -1) {
			// dick cycles through 0 to 5, and values 0 and 1 skip drawing, so the icon shows in 4
			// of every 6 frames.
			dick++;
			if (dick >= 6) {
				dick = 0;
			}
			if (dick / 2 == 0) {
				return;
			}

			// The icon is centred 24 px from the right edge at y 68.
			int x = Consts.SCREEN_W - (3 + 18 + 3);
			int y = 68;
			animiNotice.drawModule(g, x, y, id, Graphics.HCENTER
					| Graphics.TOP);
		}
	}
	
	/**
	 * Removes only the first pending event of this type, skipping and keeping any whose small type
	 * is 7.
	 */
	public void remove(byte eventType) {
		for (int i = 0; i < pending.size(); i++) {
			EventProxy eb = get(i);
			if (eb.getType() == eventType) {
				if(eb.getSmallType() == 7) {
					continue;
				}
				pending.removeElementAt(i);
				break;
			}
		}
	}

	public void setTeamMessage(boolean teamMessage) {
		this.teamMessage = teamMessage;
	}
}
