/*
 * Runs a small panel that either adds a player as a friend or to the blacklist (option 0 and 1) or
 * summons them (option 2). The constructor either opens a confirmation box or sends the request at
 * once and waits. doing() polls the friend handler's addEnable flag and the team handler's
 * callEnable flag; a true flag counts as a reply, so the panel clears it and turns the result into
 * a tip. The query, netWaiting and tip states decide what draw() and keyPressed() do.
 */
package module;

import activity.user.interaction.ChatRoom;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.UIUtil;

import tool.MultiText;

/**
 * 申请加入好友面板
 */
public class AddFriend extends Module {
	private byte option;
	/**
	 * 好友ID
	 */
	private int roleID;
	private MessageBox mb;
	private boolean query, netWaiting;
	/**
	 * 名称
	 */
	private String name;

	public AddFriend(byte option, int roleid, String name) {
		this.option = option;
		this.name = name;
		this.roleID = roleid;
		// Blacklisting the player who is the current recommender, or any summon, needs a
		// confirmation first; every other case sends straight away.
		if (option == 1
				&& ConnPool.getFriendHandler().currentRecommend != null
				&& ConnPool.getFriendHandler().currentRecommend.roleId == roleid) {
			mb = new MessageBox();
			mb.initQuery("此人为你的推荐人，拉黑将取消对他的返利，确定拉入黑名单？");
			this.query = true;
		} else if (option == 2) {
			StringBuffer sb = new StringBuffer();
			sb.append("你确定要将【").append(name).append("】召唤到你身边?");
			mb = new MessageBox();
			mb.initQuery(sb.toString());
			query = true;
		} else {
			// The flag is cleared before the request so that a leftover true value is not read as
			// this reply.
			ConnPool.getFriendHandler().addEnable = false;
			ConnPool.getFriendHandler().reqAdd(option, roleid, name);
			netWaiting = true;
		}
	}

	public void doing() {
		if (ConnPool.getFriendHandler().addEnable) {
			this.netWaiting = false;
			ConnPool.getFriendHandler().addEnable = false;
			byte opt = ConnPool.getFriendHandler().addOption;
			StringBuffer sb = new StringBuffer();
			if (opt == 0) {
				sb.append("已将");
				sb.append(MultiText.getColorString(0xf8f400, name));
				sb.append(
						this.option == 0 ? "加为好友。" : "加入黑名单。");
				if (option == 1
						&& ConnPool.getFriendHandler().currentRecommend != null
						&& ConnPool.getFriendHandler().currentRecommend.roleId == roleID) {
					ConnPool.getFriendHandler().currentRecommend = null;
					sb.append("已取消【").append(name).append("】的推荐人资格，目前您没有推荐人。");
				}
				if (callback != null) {
					callback.moduleCallback();
				}
			} else if (opt == 1) {
				sb.append("不能加自己为好友。");
			} else if (opt == 2) {
				sb.append("不能把自己加入黑名单。");
			} else if (opt == 3) {
				sb.append(MultiText.getColorString(0xf8f400, name));
				sb.append("已经是你的好友，无须重复操作。");
			} else if (opt == 4) {
				sb.append(MultiText.getColorString(0xf8f400, name));
				sb.append("已经在你的黑名单中，无须重复操作。");
			}
			// A reply replaces the box with a tip; an addOption outside 0 to 4 leaves the tip
			// empty.
			mb = new MessageBox();
			mb.initTip(sb.toString());
		}
		// This branch runs whatever the option, whenever the team handler raises callEnable.
		if (ConnPool.getTeamHandler().callEnable) {
			this.netWaiting = false;
			ConnPool.getTeamHandler().callEnable = false;
			if (ConnPool.getTeamHandler().callOption == 0) {
				mb = new MessageBox();
				mb.initTip(ConnPool.getTeamHandler().callDesc);
			} else if (ConnPool.getTeamHandler().callOption == 1) {
				ChatRoom.getInstance().keyPressed(22);
			}
		}
	}

	public void draw(Graphics g) {
		if (query) {
			mb.draw(g);
		} else if (netWaiting) { // 网络处理中提示
			UIUtil.drawNetWaiting(g);
		} else {
			mb.draw(g);
		}
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if (query) {
			kr = mb.keyPressed(key);
			// A result with a non-zero button is returned unchanged and leaves query set; button 0
			// sends the pending request.
			if (kr.button != 0)
				return kr;
			if(option==2) {
				ConnPool.getTeamHandler().callEnable = false;
				ConnPool.getTeamHandler().reqCall(roleID);
			}else{
				ConnPool.getFriendHandler().addEnable = false;
				ConnPool.getFriendHandler().reqAdd(option, roleID, name);
			}
			query = false;
			netWaiting = true;
		} else if (netWaiting) {
			// While the panel waits, every key is swallowed with result 2.
			kr = new KeyResult(2);
			return kr;
		}
		// Right after a confirmation this still reaches the old query box with the same key.
		kr = mb.keyPressed(key);
		return kr;
	}
}
