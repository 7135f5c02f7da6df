/*
 * Shows a war death countdown and revives the hero when the static cancel flag is set. The
 * constructor sets UserController's timer fields in milliseconds, and paint turns them into whole
 * seconds left. doing() resets the timer once timeCount reaches max. While cancel is true it
 * destroys this screen, revives the hero, resets the timer, may restore the mercenary and then
 * clears cancel.
 */
package activity.user;

import activity.Activity;
import activity.user.interaction.ChatRoom;

import common.Consts;
import common.Keys;

import game.RoleContainer;
import game.UserController;
import game.events.EventManager;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

// 主角死，进入守尸状态
public class HeroDieInWar extends Activity {
	public static final byte FLAG_HERO_DIE = 0; // 死亡框等待按键
	public static boolean cancel = false;

	/**
	 * For reviveTime 10, st is 10999 and max is 10000. The extra 999 makes the division in paint
	 * round up, so the display reads 10 at timeCount 0, reads 1 at 9500, and drops to 0 only when
	 * the timer ends.
	 */
	public HeroDieInWar(int reviveTime) {
		UserController.getInstance().setNotetime(true);
		UserController.getInstance().timeCount = reviveTime;
		UserController.getInstance().st = reviveTime*1000+999;
		UserController.getInstance().max = reviveTime*1000;
	}

	public void init() {
		EventManager.getInstance().remove((byte) 1);
		ImagesUtil.createAnimiTombStone();
		// tombstoneDick is set to three times the frame count of the tombstone's first action.
		RoleContainer.getIns().getHero().tombstoneDick = (byte) (ImagesUtil.animiTombStone.act[0].length * 3);
		flag = FLAG_HERO_DIE;
	}

	public void keyPressed(int key) {
		// Keys are ignored while a revival is pending.
		if (cancel) {
			return;
		}
		if (flag != FLAG_HERO_DIE) {
			return;
		}
		if (Keys.getKeySuper() == 7) {
			show(ChatRoom.getInstance());
		}
	}

	public void doing() {
		if (UserController.getInstance().isNotetime()) {
			if (UserController.getInstance().timeCount >= UserController
					.getInstance().max) {
				UserController.getInstance().timeCount = 0;
				UserController.getInstance().st = 0;
				UserController.getInstance().max = 0;
				UserController.getInstance().setNotetime(false);
			}
		}
		if (cancel) {
			destroy();
			RoleHero hero = RoleContainer.getIns().getHero();
			hero.restoreFullHpMp();
			hero.setDie(false);
			UserController.getInstance().timeCount = 0;
			UserController.getInstance().st = 0;
			UserController.getInstance().max = 0;
			UserController.getInstance().setNotetime(false);
			// The mercenary is shown again and set to patrol only when it exists, its call value
			// is 1, its ability's isDead is 0 and isDead() is false.
			if(RoleContainer.getIns().getCondottiere()!=null){
				if(RoleContainer.getIns().getCondottiere().getCondottiereAbility().getCall()==1){
					if(RoleContainer.getIns().getCondottiere().getCondottiereAbility().isDead==0){
					if(!RoleContainer.getIns().getCondottiere().isDead()){
						RoleContainer.getIns().getCondottiere().setExist(true);
						RoleContainer.getIns().getCondottiere()
								.getAiLogic().changeToPatrol();
					}
					}
				}
			}
			// cancel is cleared last, so the revival block runs once per request.
			cancel = false;
		}
	}

	public void paint(Graphics g) {
		if (flag != FLAG_HERO_DIE) {
			return;
		}
		int x = Consts.HALF_SW - 101;
		int y = 70;
		UIUtil.drawShadowFrame(g, x, y, 202, 140, 0x32213D, 0xBF);
		y += 45;
		Image img = ImagesUtil.imgPickbox;
		// The pickbox image is drawn in two clipped slices, 171 px wide at x 70 and 9 px wide at x
		// 241, each shifted up 35 px. Together they form a 180 px bar, the same width as the fill
		// below.
		g.setClip(70, y, 171, 26);
		g.drawImage(img, 70, y - 35, 0);
		g.setClip(241, y, 9, 26);
		g.drawImage(img, 241, y - 35, 0);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x32213D);
		g.fillRect(70, y + 5, 180, Util.fontHeight);
		g.setColor(0xFFFFFF);
		int time = (UserController.getInstance().st - UserController
				.getInstance().timeCount) / 1000;
		StringBuffer sb = new StringBuffer();
		sb.append("等待复活时间").append(String.valueOf(time)).append("秒");
		g.drawString(sb.toString(), Consts.HALF_SW, y + 6, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("按0键进入聊天界面", Consts.HALF_SW, 160, Graphics.TOP
				| Graphics.HCENTER);
	}
}
