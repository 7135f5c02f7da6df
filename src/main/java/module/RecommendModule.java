/*
 * A confirm dialog for setting, replacing or cancelling a recommender, which then sends the
 * request and shows the server's answer. A flag holds three states: query (104), waiting (106) and
 * result (103). doing() polls FriendHandler.recommendEnable while waiting. On success it rebuilds
 * each friend's recommend mark from the handler's friend list.
 */
package module;

import common.IFlag;

import control.KeyResult;
import control.MessageBox;

import data.friend.FriendInfo;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.FriendHandler;

import resource.UIUtil;

public class RecommendModule extends Module implements IFlag {
	
	private int newID;
	private String newName;
	private byte option;
	
	private FriendHandler handler;
	private MessageBox messageBox;
	private byte flag;
	
	public RecommendModule(int newID, String newName, byte option){
		this.newID = newID;
		this.newName = newName;
		this.option = option;
		handler = ConnPool.getFriendHandler();
		FriendInfo current = handler.currentRecommend;
		StringBuffer sb = new StringBuffer();
		// Option 0 sets a recommender, and the wording depends on whether one is already set; any
		// other option cancels.
		if(option==0){
			if(current==null){//未设置过推荐人
				sb.append("确定要将【").append(newName).append("】设置为推荐人吗？");
				sb.append("您在商城消费后【").append(newName).append("】将获得系统返利。");
			}else{
				sb.append("您已经设定了【").append(current.roleName).append("】为推荐人，");
				sb.append("确定要替换为【").append(newName).append("】吗？");
				sb.append("您在商城消费后【").append(newName).append("】将获得系统返利。");
			}
		}else{
			sb.append("确定要取消【").append(newName).append("】的推荐人资格吗？");
		}
		messageBox = new MessageBox();
		messageBox.initQuery(sb.toString());
		flag = 104;
	}
	
	public void doing() {
		if(flag==106 && handler.recommendEnable){
			handler.recommendEnable = false;
			messageBox.initTip(handler.recommendResult);
			// Only a result with option 0 updates local state: every friend is unmarked, and only
			// for a set does the friend matching newID become the current recommender.
			if(handler.recommendOption==0){
				handler.currentRecommend = null;
				FriendInfo friendInfo;
				for(int i=0;i<handler.friendListCount;i++){
					friendInfo = handler.getFriendInfo(i);
					friendInfo.recommend = false;
					if(option==0 && friendInfo.roleId==newID){
						friendInfo.recommend = true;
						handler.currentRecommend = friendInfo;
					}
				}
			}
			flag = 103;
		}
	}

	public void draw(Graphics g) {
		if(flag==104 || flag==103){
			messageBox.draw(g);
		}else if(flag==106){
			UIUtil.drawNetWaiting(g);
		}
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if(flag==104){
			kr = messageBox.keyPressed(key);
			if(kr.button==0){
				// The flag is cleared before sending so doing() waits for this reply, not an old
				// one.
				handler.recommendEnable = false;
				handler.reqRecommend(option,newID);
				flag = 106;
			}else if(kr.button==1){
				return kr;
			}
		}else if(flag==103){
			kr = messageBox.keyPressed(key);
			return kr;
		}
		// Confirming, and keys that give no button, return KeyResult(2); in the result state the
		// box's own result is returned.
		kr = new KeyResult(2);
		return kr;
	}
	
	
}
