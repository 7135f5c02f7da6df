/*
 * A module that loads the quest attached to an item, shows it as a one-entry list, walks through
 * its details, and sends an accept request. A flag moves through load, main, view, accepting and
 * tip states. doing() polls the QuestHandler's enable flags, which the constructor and accept step
 * clear before each request. draw and keyPressed branch on the same flag, and drawLine renders the
 * list entry from the handler's detail info.
 */
package module;

import common.Consts;

import control.Control;
import control.KeyResult;
import control.MessageBox;
import control.PressScroll;
import control.line.ILineDraw;
import control.npcquest.NpcMessageBox;
import control.npcquest.NpcQuestList;

import data.map.NpcShow;
import data.quest.NpcQuestDetail;
import data.quest.QuestValue;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.QuestHandler;

import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;

public class ItemQuest extends Module implements ILineDraw{

	private Control control;
	private NpcQuestList line;
	
	private short itemKey;
	private QuestHandler handler;
	
	/**
	 * State machine: LOAD waits for details, MAIN shows the list, VIEW pages through details,
	 * DOING_ACCEPT waits for the accept reply, and TIP shows a final message.
	 */
	private byte flag;
	private final byte FLAG_LOAD = 0;
	private final byte FLAG_MAIN = 1;
	private final byte FLAG_VIEW = 2;
	private final byte FLAG_DOING_ACCEPT = 3;
	private final byte FLAG_TIP = 4;
	private PressScroll pressScroll;
	
	//主要用于控制查看任务区域描述的内容
	private byte viewStep;
	
	public ItemQuest(short itemKey){
		this.itemKey = itemKey;
		pressScroll = new PressScroll();
		StringBuffer sb = new StringBuffer();
		sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
		sb.append(Consts.COLOR_STRING_LEFTSOFT).append("或");
		sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("确认;");
		sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
		pressScroll.init(sb.toString());
		handler = ConnPool.getQuestHandler();
		// The flag is cleared before the request so doing() cannot act on a reply left over from
		// an earlier load.
		handler.itemQuestDetailEnable = false;
		handler.reqItemQuestDetail(itemKey);
		this.flag = FLAG_LOAD;
	}
	
	public void doing() {
		if(flag==FLAG_LOAD){
			if(handler.itemQuestDetailEnable){
				handler.itemQuestDetailEnable = false;
				// Option 0 means the details arrived; any other value shows itemQuestErrorDesc in
				// the shared tip box.
				if(handler.itemQuestDetailOption==0){
					line = new NpcQuestList(null,1);
					line.setLineDraw(this);
					flag = FLAG_MAIN;
				}else{
					MessageBox.getTip().initTip(handler.itemQuestErrorDesc);
					control = MessageBox.getTip();
					handler.itemQuestErrorDesc = null;
					flag = FLAG_TIP;
				}
			}
		}else if(flag==FLAG_DOING_ACCEPT){
			doingAccept();
		}
	}
	
	/**
	 * Polled every frame while accepting; the reply text replaces the detail box and the module
	 * moves to TIP.
	 */
	private void doingAccept(){
		QuestHandler handler = ConnPool.getQuestHandler();
		if(handler.acceptItemQuestEnable){
			handler.acceptItemQuestEnable = false;
			StringBuffer sb = new StringBuffer();
			sb.append(handler.acceptItemQuestDesc);
			control = new NpcMessageBox(null,sb.toString());
			flag = FLAG_TIP;
		}
	}
	
	public void draw(Graphics g) {
		if(flag==FLAG_LOAD){
			UIUtil.drawNetWaiting(g);
		}else if(flag==FLAG_MAIN){
			line.draw(g);
			pressScroll.draw(g);
		}else if(flag==FLAG_VIEW){
			control.draw(g);
			pressScroll.draw(g);
		}else if(flag==FLAG_DOING_ACCEPT){
			control.draw(g);
			pressScroll.draw(g);
			UIUtil.drawNetWaiting(g);
		}else if(flag==FLAG_TIP){
			if(control!=null){
				control.draw(g);
			}
			pressScroll.draw(g);
		}
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if(flag==FLAG_MAIN){
			KeyResult kr1 = line.keyPressed(key);
			// Button 1 leaves the module and drops the handler and list references; button 0 opens
			// the quest content.
			if(kr1.button==1){
				handler = null;
				line = null;
				kr = new KeyResult(1);
				return kr;
			}else if(kr1.button==0){
				NpcQuestDetail qd = handler.itemQuestDetailInfo;
				this.viewStep = 0;
				control = new NpcMessageBox(null,qd.questValue.questContent);
				flag = FLAG_VIEW;
			}
		}else if(flag==FLAG_VIEW){
			KeyResult kr1 = control.keyPressed(key);
			if(kr1.button==1){
				flag = FLAG_MAIN;
			}else if(kr1.button==0){
				NpcQuestDetail qd = handler.itemQuestDetailInfo;
				// Each confirm steps forward: content, then objectives, then rewards only if the
				// quest has any, then the accept request. With no award, step 1 goes straight to
				// accepting.
				if(viewStep==0){
					control = new NpcMessageBox(null,MultiText.getColorString(0xf8f400, "任务目标"),qd.questValue.questTips,(byte)0);
					viewStep++;
					kr = new KeyResult(2);
					return kr;
				}else if(viewStep==1 && qd.questValue.isAward()){
					control = new NpcMessageBox(null,MultiText.getColorString(0xf8f400,"你将获得奖励"),qd.questValue.getAwardByNpc(),(byte)0);
					viewStep++;
					kr = new KeyResult(2);
					return kr;
				}else{
					handler.acceptItemQuestEnable = false;
					handler.reqAcceptItemQuest(itemKey);
					this.flag = FLAG_DOING_ACCEPT;
				}
			}
		}else if(flag==FLAG_TIP){
			// In TIP either button ends the module and the key result is passed back to the
			// caller.
			kr = control.keyPressed(key);
			if(kr.button==0 || kr.button==1){
				handler = null;
				line = null;
				return kr;
			}
		}
		// Keys not handled above return KeyResult(2).
		kr = new KeyResult(2);
		return kr;
	}

	/**
	 * The index is not read; the single row always shows the loaded detail, drawn as frame 0 of
	 * the quest-flag animation with the name offset 13 pixels.
	 */
	public void drawLine(Graphics g, int index, int x, int y) {
		NpcQuestDetail qd = handler.itemQuestDetailInfo;
		int i = 0;
		NpcShow.getAnimiQuestFlag().drawModule(g, x, y, i);
		HighGraphics.clipScreen(g);
		StringBuffer sb = new StringBuffer();
		sb.append(qd.questValue.questName);
		sb.append("(").append(QuestValue.QUEST_TYPE[handler.itemQuestDetailKind]).append(")");
		g.drawString(sb.toString(), x+13, y, 20);
	}

}
