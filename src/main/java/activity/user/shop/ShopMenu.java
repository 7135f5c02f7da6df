/*
 * A three-entry menu registered with the GameController. Key 22 closes it, and entries 0, 1 and 2
 * open ShopBbs, Recharge, or Recharge in exchange mode. resume unpauses the game, which ShopBbs
 * and Shop pause in their init. destroy also releases the pooled shop handler.
 */
package activity.user.shop;

import activity.Activity;
import activity.system.Recharge;

import control.KeyResult;
import control.MessageBox;
import control.menu.MenuBox;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.UIUtil;

public class ShopMenu extends Activity{
	private MenuBox menu;
	/**
	 * The entry ids are handed to MenuBox together with their count.
	 */
	private byte[] MENUS={
			28,
			27,
			-2
	};
	@Override
	public void doing() {
		
	}
	@Override
	public void resume() {
		GameController.getInstance().setPause(false);
	}
	@Override
	public void init() {
		menu=new MenuBox(MENUS,MENUS.length);
		GameController.getInstance().setMenuBox(menu);
		menu.setAnimiNone();
		menu.setSelect(true);
		flag=101;
	}
	private void doBack(){
		menu=null;
		destroy();
	}
	@Override
	public void keyPressed(int key) {
		if(flag==101){
			if(key==22){
				doBack();
			}else{
				byte kr=menu.keyPressed(key);
				if (kr == 0) {// 优惠活动
					show(new ShopBbs());
				} else if (kr == 1) {// 充值
					show(new Recharge());
				} else if (kr == 2) {// 兑换
					Recharge recharge=new Recharge();
					recharge.setExchange(true);
					show(recharge);
				}
			}
		}else if(flag==103){
			KeyResult kr=MessageBox.getTip().keyPressed(key);
			if(kr.button==1){
				flag=101;
			}
		}
	}
	@Override
	public void paint(Graphics g) {
		// Only states 103 and 106 draw here; the menu itself is handed to the GameController in
		// init.
		if(flag==103){
			MessageBox.getTip().draw(g);
		}else if(flag==106){
			UIUtil.drawNetWaiting(g);
		}
	}
	@Override
	public void destroy() {
		super.destroy();
		// The handler is released after super.destroy, so child screens that call
		// ConnPool.getShopHandler share it until then.
		ConnPool.cleanShopHandler();
	}
}
