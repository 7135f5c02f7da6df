/*
 * Runs the hero's death sequence outside war and then handles rebirth. init halts auto-pathing or
 * clears AI routes, builds the death prompt, clears buffs, sends the death request and enters the
 * animation state. doing() waits for the last death frame, then for the server's death reply,
 * which may queue a soul stone purchase query, and then opens state 0. In state 0 a soft key
 * chooses in-place or nearest-point rebirth and sends the request. doing() then applies or rejects
 * the result.
 */
package activity.user;

import activity.Activity;

import control.KeyResult;
import control.MessageBox;

import data.item.BagItems;

import game.GameController;
import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.BattleHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.MultiText;

// 主角死，进入守尸状态
public class HeroDie extends Activity {
	/**
	 * The flag runs 1, then 3, then 0, then 2, and a failed rebirth goes back to 0.
	 */
	public static final byte FLAG_HERO_DIE = 0; // 死亡框等待按键
	public static final byte FLAG_HERO_DIE_ANIMI = 1; // 死亡动画中，等待状态
	public static final byte FLAG_HERO_REBORN = 2; // 复活中
	public static final byte FLAG_HERO_WAITING = 3; // 守尸中
	private byte rebornType;

	public void doing() {
		if (flag == FLAG_HERO_DIE_ANIMI) {
			if (RoleContainer.getIns().getHero().isDieLastFrame()) {// 死亡动画播完了
				flag = FLAG_HERO_WAITING;
			}
		} else if (flag == FLAG_HERO_WAITING) {
			if (ConnPool.getBattleHandler().heroDieEnable) {
				// heroDieEnable is cleared only in the shop branch, but flag leaves the waiting
				// state either way, so the reply is handled once.
				if (ConnPool.getBattleHandler().ifShooping == 1) {// 是否商城购买
					// 死亡回复消息框，询问玩家
					ConnPool.getBattleHandler().heroDieEnable = false;
					EventProxy query = EventProxy.createQuery("你不小心挂了！使用灵魂石可原地满状态复活，且不丢失经验和金钱。立即购买使用？",(byte) 1);
					EventManager.getInstance().put(query);
				}
				flag = FLAG_HERO_DIE;
			}
		} else if (flag == FLAG_HERO_REBORN) { // 复活中
			BattleHandler handler = ConnPool.getBattleHandler();
			if (handler.heroRebornEnable) { // 成功得到复活操作反馈
				handler.heroRebornEnable = false;
				// Any other option returns to the death box so the player can choose again.
				if (handler.heroRebornOption == 0) { // 复活成功，continue
					// 1,隐藏复活等界面
					GameController.getInstance().setInitiativeParseMap(true);
					destroy();
					// 2,恢复HP/MP
					RoleHero hero = RoleContainer.getIns().getHero();
					hero.restoreFullHpMp();
					hero.setDie(false);
					// 5,原地复活，如果处于自动练级，继续寻怪
					// 6,找点复活
					if (rebornType == 0) {
						RoleContainer.getIns().getHero().setAutoCheckRoad(true);
					} else {
						RoleContainer.getIns().getHero().getAiRoutes().clear();
						GameController.getInstance().changeState((byte) 0);
						GameController.getInstance().setLoadOption((byte) 1);
					}
				} else {
					// Any other option unpauses the game and reopens the death box so the player
					// can choose again.
					GameController.getInstance().setInitiativeParseMap(true);
					GameController.getInstance().setPause(false);
					flag = FLAG_HERO_DIE;
				}
			}
		}

	}

	public void init() {
		// Auto pathing is switched off if it is on; otherwise any queued AI routes are cleared.
		if (RoleContainer.getIns().getHero().isAutoCheckRoad()) {
			RoleContainer.getIns().getHero().setAutoCheckRoad(false);
		}else {
			RoleContainer.getIns().getHero().getAiRoutes().clear();
		} 
		EventManager.getInstance().remove((byte) 1);
		StringBuffer sb = new StringBuffer();
		sb.append("/c");
		sb.append("你挂了...");
		sb.append("/m");
		// The soul stone offer appears only when the bag holds an item with code "sss"; otherwise
		// the prompt asks for either soft key.
		if (BagItems.getInstance().getByCode("sss")!=null) {
			sb.append("是否使用");
			sb.append(MultiText.getColorString(0xffff00, "灵魂石"));
			sb.append("原地复活");
		} else {
			sb.append("按");
			sb.append(MultiText.getColorString(0xffff00, "左软键"));
			sb.append("或");
			sb.append(MultiText.getColorString(0xffff00, "右软键"));
			sb.append("在就近复活点复活");
		}
		// 初始化复活框，等待复活请求反馈
		 ImagesUtil.createAnimiTombStone();
		 
		 MessageBox.getQuery().initQuery(sb.toString());
		// 清除所有状态效果
		RoleContainer.getIns().getHero().getBufferLogic().cleanAllBuff();
		RoleContainer.getIns().getHero().getBufferLogic().clean();
		ConnPool.getBattleHandler().heroDieEnable = false;
		ConnPool.getBattleHandler().reqHeroDie(); // 向服务器请求hero死亡
		flag = FLAG_HERO_DIE_ANIMI;// 死亡动画播放
	}

	/**
	 * Keys count only in state 0, and pressing key 5 is ignored even if the box reports a button.
	 */
	public void keyPressed(int key) {
		if (flag == FLAG_HERO_DIE) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0
					|| kr.button == 1) {
				// 屏蔽5键
				if(key == 5){
					return;
				}
				boolean lhs = false;
				// In-place rebirth (type 0) needs both the item and button 0. For example, with no
				// item, button 0 still gives type 1, the nearest rebirth point.
				if(BagItems.getInstance().getByCode("sss")!=null){
					if (kr.button == 0) {
						lhs = true;
					}
				}
				// Map parsing is stopped and the game paused until doing() handles the rebirth
				// reply.
				GameController.getInstance().setInitiativeParseMap(false);
				GameController.getInstance().setPause(true);
				rebornType = (byte)(lhs?0 : 1);
				ConnPool.getBattleHandler().heroRebornEnable = false;
				ConnPool.getBattleHandler().reqHeroReborn(rebornType);
				flag = FLAG_HERO_REBORN; // 进入复活中状态
			}
		}
	}

	public void paint(Graphics g) {
		// During the death animation, state 1, this class draws nothing.
		if (flag == FLAG_HERO_DIE || flag == FLAG_HERO_WAITING) { // 死亡框
			MessageBox.getQuery().draw(g);
		} else if (flag == FLAG_HERO_REBORN) { // 复活中...
			MessageBox.getQuery().draw(g);
			UIUtil.drawNetWaiting(g);
		}
	}
	
	/**
	 * Rebuilds the same prompt so the soul stone choice matches the bag again, for example after
	 * an item was bought while this screen was covered.
	 */
	public void resume(){
		StringBuffer sb = new StringBuffer();
		sb.append("/c");
		sb.append("你挂了...");
		sb.append("/m");
		if (BagItems.getInstance().getByCode("sss")!=null) {
			sb.append("是否使用");
			sb.append(MultiText.getColorString(0xffff00, "灵魂石"));
			sb.append("原地复活");
		} else {
			sb.append("按");
			sb.append(MultiText.getColorString(0xffff00, "左软键"));
			sb.append("或");
			sb.append(MultiText.getColorString(0xffff00, "右软键"));
			sb.append("在就近复活点复活");
		}
		MessageBox.getQuery().initQuery(sb.toString());
	}
}
