/*
 * A singleton activity controller that stops the hero's auto run when created and runs an optional
 * timer. While notetime is set, doing() adds each frame's interval to timeCount until it reaches
 * max, then zeroes st, max and timeCount and clears the flag. destroy clears the current activity,
 * NPC, items, controls and menu images, unpauses the game controller and resets the same timer.
 */
package game;

import activity.Activity;
import activity.system.PlayerGuide;

import com.morefuntek.MainController;

import control.Controls;

import net.ConnPool;

import resource.MenuImages;

public class UserController extends ActivityController {
	private static UserController instance;
	public int st, max, timeCount;
	public boolean notetime;
	
	public boolean isNotetime() {
		return notetime;
	}

	public void setNotetime(boolean notetime) {
		this.notetime = notetime;
	}

	public static UserController getInstance() {
		if (instance == null) {
			instance = new UserController();
		}
		return instance;
	}

	private UserController() {
		init();
	}
	
  public void doing() {
  	super.doing();
  	// The frame that reaches max only resets, adding no time: with max 100 and 40 per frame,
  	// counts go 40, 80, 120, and the fourth call resets.
  	if(isNotetime()){
  		if(timeCount >= max){
  			getInstance().timeCount = 0;
  			getInstance().st = 0;
  			getInstance().max = 0;
  			getInstance().setNotetime(false);
  		}else {
  		timeCount += MainController.intervalTime;
  		}
  	}
  }

	public void init() {
		if (RoleContainer.getIns().getHero().isAutoRun()) {
			RoleContainer.getIns().getHero().stopAt();
		}
	}

	public void destroy() {
		clean();
		GameController.getInstance().setPause(false);
		GameController.getInstance().resumeState((byte) 1);
		// 清空左右键图像资源
		MenuImages.getInstance().clean();
		getInstance().timeCount = 0;
		getInstance().st = 0;
		getInstance().max = 0;
		getInstance().setNotetime(false);
	}

	public void clean() {
		Activity.setNpc(null);
		current = null;
		ConnPool.getItemHandler().clean();
        Controls.getInstance().clean();
		GameController.getInstance().setMenuBox(null);

	}
	 public boolean isGuide() {
	    	// False when there is no current activity; otherwise true only for a PlayerGuide.
	    	return current == null ? false : current instanceof PlayerGuide;
	    }
}
