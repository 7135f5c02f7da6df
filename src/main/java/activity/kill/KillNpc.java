/*
 * Runs the bounty screen an NPC opens, in one of four modes chosen by bigflag: a paged bounty
 * list, a form that posts a bounty, and two lists fetched by reqPersonList with option 0 or 1.
 * Each mode follows the same loop. init builds its widgets and sends a request through the shared
 * KillHandler, setting flag to 100. doing polls the handler's *Enable fields every tick, loads the
 * reply into a ListLine and moves flag on. keyPressed and paint branch first on bigflag and then
 * on flag, and flag 106 marks any pending details, issue or judge request. The bounty list and the
 * option-0 list act as two tabs that replace each other through parent.show.
 */
package activity.kill;

import activity.Activity;
import activity.TipActivity;

import adapter.Money;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.Consts;
import common.Keys;

import control.AnimiArrow;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.input.NumInput;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.Ability;
import data.ClipImage;
import data.kill.KillDetail;
import data.kill.KillInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.KillHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.HighScreen;
import tool.MultiText;
import tool.Util;

public class KillNpc extends Activity implements ILineDraw, ILineCaption, CommandListener {
	/**
	 * Placeholder shown in the description box. On submit, a description still equal to it, or one
	 * that is empty, is sent as the fixed text "无" instead.
	 */
	public static final String			SIMPLE_DESC	= "简要说明50字以内";
	/**
	 * Values of bigflag, set once by the constructor. A switch in this class that has no case for
	 * a mode does nothing in that mode.
	 */
	public static final byte			BIGFLAG_LIST = 0;
	public static final byte			BIGFLAG_ISSUE = 1;
	public static final byte			BIGFLAG_PERSON_LIST = 2;
	public static final byte			BIGFLAG_REWARD = 3;

	/**
	 * Static, so it is shared by every instance. createAnimi replaces it on each init, and doBack
	 * and the reward close path set it to null. drawLineCaption checks it for null before drawing.
	 */
	public static AnimiModules			animi;

	private ListLine					line;
	private KillHandler					handler;
	/**
	 * Offset of the first row on the page now shown in list mode. It takes requestOff's value only
	 * once that page's reply arrives in doing, so a request that has not returned leaves paging
	 * based on the old page.
	 */
	private int							listlineOff;
	/**
	 * Total row count from viewListAllCount. It drives the total page count and the check for
	 * whether a next page exists.
	 */
	private int							listlineCount;
	/**
	 * Rows per page, read once from the list in init. It is sent as the request size and is the
	 * divisor for page numbers.
	 */
	private byte						listlineMax;
	/**
	 * Offset asked for by the pending list request. It starts at 0, so the first request fetches
	 * the first page.
	 */
	private int							requestOff;
	private CaptionBack					caption;
	private KillInfo					info;
	/**
	 * Field being edited in issue mode, from 0 to 3: target name, money type, amount, description.
	 * It matches the frames that paintMain highlights.
	 */
	private int							focus;
	private String						desc;
	private NumInput					numInput;
	private TextField					descItem;
	private final byte[]				TAB		= { 94, 1 };
	/**
	 * Popup choices in reward mode. The second is offered only for a row whose state is 1.
	 */
	private final String[]				MENUS	= { "详情", "领赏" };
	/**
	 * Popup choices in the option-0 list. Only a row with state 2 gets all three; any other row
	 * gets just the first.
	 */
	private final String[]				MENUSPER	= { "详情", "确认赏金" , "拒付赏金"};
	private ListLine                    personlistline;
	private ListLine                    rewardline;

	public KillNpc(byte bigflag) {
		this.bigflag = bigflag;
	}

	@Override
	public void doing() {
		switch(bigflag){
		case BIGFLAG_LIST:
		// Flag 100 means a list request is pending. Nothing here changes until the handler marks
		// its reply ready, and clearing viewListEnable makes sure each reply is consumed once.
		if (flag == 100) {
			if (handler.viewListEnable) {
				handler.viewListEnable = false;
				// Commit the page offset only now that its rows have arrived.
				listlineOff = requestOff;
				listlineCount = handler.viewListAllCount;
				line.initLine(handler.viewListCount, true);
				// lastFlag 101 means the request came from paging inside the list, so selection
				// stays in the rows. Otherwise nothing is selected, which leaves focus on the tab
				// row.
				if (lastFlag == 101) {
					line.setSelectedIndex((short) 0);
				} else {
					line.setSelectedIndex((short) -1);
				}
				flag = lastFlag;
				// 空列表
				if (listlineCount == 0 && flag == 101) {
					flag = 102;
				}
			}
		}
        // Checked in every state. A detail reply opens a tip holding the full description, or the
        // error text when detailOption is not 0, and returns to the row state.
        if(handler.detailEnable){
        	handler.detailEnable = false;
        	KillDetail kd = handler.detailInfo;
            StringBuffer sb = new StringBuffer();
            if (handler.detailOption == 0) {
                sb.append(kd.getFullDesc());
            } else {
                sb.append(handler.detailError);
            }
            show(new TipActivity(sb.toString(), (byte) 1));
            flag = 101;
        }
		break;
		case BIGFLAG_ISSUE:
		// An issue reply replaces the wait overlay with a message box holding issueDesc.
		// keyPressed then decides in state 103 whether to leave.
		if(flag == 106){
			if(handler.issueEnable){
				handler.issueEnable = false;
				MessageBox.getTip().initTip(handler.issueDesc);
				flag = 103;
			}
		}
		
		break;
		case BIGFLAG_PERSON_LIST:
			if (flag == 100) {
				if (handler.personListEnable) {
					handler.personListEnable = false;
					personlistline.initLine(handler.personListCount,true);
					personlistline.setSelectedIndex((short) -1);
					flag = lastFlag;
					// Same empty-list fallback as list mode: a refresh that leaves zero rows moves
					// focus to the tabs.
					if(handler.personListCount == 0 && flag == 101){
						flag  = 102;
					}
			}
			}
			if(handler.detailEnable){
	        	handler.detailEnable = false;
	        	KillDetail kd = handler.detailInfo;
	            StringBuffer sb = new StringBuffer();
	            if (handler.detailOption == 0) {
	                sb.append(kd.getFullDesc());
	            } else {
	                sb.append(handler.detailError);
	            }
	            show(new TipActivity(sb.toString(), (byte) 1));
	            flag = 101;
	        }
			if(handler.judgeEnable){
				handler.judgeEnable = false;
				// On a successful judge the row is removed both from the handler's array and from
				// the widget, which keeps the two index-aligned. lastFlag records whether any rows
				// remain.
				if(handler.judgeOption == 0){
					handler.deletePersonList(personlistline.getSelectedIndex());
					personlistline.deleteSelected();
				}
				lastFlag = 101;
				if(handler.personListCount == 0){
					lastFlag = 102;
				}
				show(new TipActivity(handler.judgeDesc));
				flag = 101;
			}
			break;
		case BIGFLAG_REWARD:
			if (flag == 100) {
				if (handler.personListEnable) {
					handler.personListEnable = false;
					rewardline.initLine(handler.personListCount,true);
					// The caption is set again here as well as in init, after initLine has run.
					rewardline.setCaption(new ClipImage(animi,3));
					flag = 101;
				
			}
			}
			if(handler.detailEnable){
	        	handler.detailEnable = false;
	        	KillDetail kd = handler.detailInfo;
	            StringBuffer sb = new StringBuffer();
	            if (handler.detailOption == 0) {
	                sb.append(kd.getFullDesc());
	            } else {
	                sb.append(handler.detailError);
	            }
	            show(new TipActivity(sb.toString()));
	            flag = 101;
	        }
			if (handler.judgeEnable) {
				handler.judgeEnable = false;
				// A successful claim marks the row's state as 2. keyPressedMain offers the claim
				// item only while state is 1, so the row cannot be claimed twice.
				if (handler.judgeOption == 0) {
					handler.personListKillInfos[rewardline.getSelectedIndex()].state = 2;
				}
				show(new TipActivity(handler.judgeDesc));
				flag = 101;
			}
			break;
		}
	}

	@Override
	public void init() {
		switch(bigflag){
		case BIGFLAG_LIST:
			createAnimi();
			UIUtil.initTab(TAB);
			line = new KillLine();
			line.initLine((short) 0, true);
			line.setLineCaption(this);
			line.setLineDraw(this);
			handler = ConnPool.getKillHandler();
			handler.detailEnable = false;
			listlineMax = line.getLineMax();
			// The first load in this mode leaves focus on the tab row, even when rows exist.
			lastFlag = 102;
			requestList();
			break;
		case BIGFLAG_ISSUE:
			numInput = new NumInput();
			// Bounty amount input is limited to 0 through 1000000.
			numInput.init(0, 1000000);
			createAnimi();
			caption = new CaptionBack();
			caption.setCaption(new ClipImage(animi, 0));
			desc = SIMPLE_DESC;
			updateDesc();
			info = new KillInfo();
			info.targetName = "";
			info.explain = "";
			handler = ConnPool.getKillHandler();
		    StringBuffer sb = new StringBuffer();
            sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("退出");
            UIUtil.initPressScroll(sb.toString());
			// The form needs no server data before it opens, so it starts editable in state 101.
			flag = 101;
			break;
		case BIGFLAG_PERSON_LIST:
			createAnimi();
			personlistline = new ListLine();
			personlistline.initLine((short) 0, true);
			personlistline.setLineCaption(this);
			personlistline.setLineDraw(this);
			handler = ConnPool.getKillHandler();
			lastFlag = 102;
			requestList();
			break;
		case BIGFLAG_REWARD:
			createAnimi();
			rewardline = new ListLine();
			rewardline.initLine((short) 0, true);
			rewardline.setLineCaption(this);
			rewardline.setLineDraw(this);
			rewardline.setCaption(new ClipImage(animi, 3));
			handler = ConnPool.getKillHandler();
			requestList();
			break;

		}
	}

	private void requestList() {
		switch(bigflag){
		case BIGFLAG_LIST:
			//viewList
			handler.viewListEnable = false;
			// Sends the NPC's position along with the page offset and size. Example: with 10 rows
			// a page and requestOff 20, this asks for rows 20 to 29.
			handler.reqViewList(npc.getX(), npc.getY(), (short) requestOff, listlineMax);
			flag = 100;
			break;
		case BIGFLAG_PERSON_LIST:
			//personList
			handler.personListEnable = false;
			handler.reqPersonList(npc.getX(), npc.getY(), (byte) 0);
			flag = 100;
			break;
		case BIGFLAG_REWARD:
			//rewardlist
			handler.personListEnable = false;
			handler.reqPersonList(npc.getX(), npc.getY(), (byte) 1);
			flag = 100;
			break;
		}
	}

	/**
	 * Releases what the mode built. Only issue mode destroys itself here; the tab modes call
	 * destroy or parent.show themselves after this.
	 */
	private void doBack() {
		switch(bigflag){
		case BIGFLAG_LIST:
			animi = null;
			break;
		case BIGFLAG_ISSUE:
			caption = null;
			animi = null;
			destroy();
			break;
		case BIGFLAG_PERSON_LIST:
			animi = null;
			break;
		}
	}

	@Override
	public void keyPressed(int key) {
		switch(bigflag){
		case BIGFLAG_LIST:
		// State 102 is the tab row, which paintMain draws as focused. From it, one key closes the
		// screen, two keys move down into the rows when there are any, and one key swaps to the
		// other tab.
		if (flag == 102) {
			if (key == 22) {
				doBack();
				destroy();
			} else if (key == 1 || key == 21) {
				if (listlineCount > 0) {
					line.setSelectedIndex((short) 0);
					flag = 101;
				}
			} else if (key == 2) {
				UIUtil.tabKeyPressed(key);
				doBack();
				parent.show(new KillNpc(BIGFLAG_PERSON_LIST));
			}
		} else if (flag == 101) {
			keyPressedMain(key);
		}
		break;
		case BIGFLAG_ISSUE:
		if (flag == 101) {
			keyPressedMain(key);
		} else if (flag == 103) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			// Button 1 dismisses the tip. A success (issueOption 0) closes the form; otherwise the
			// form stays open for corrections.
			if (kr.button == 1) {
				if (handler.issueOption == 0) {
					doBack();
				} else {
					flag = 101;
				}
			}
		}
		break;
		case BIGFLAG_PERSON_LIST:
		if (flag == 102) {
			if (key == 22) {
				doBack();
				destroy();
			} else if (key == 1 || key == 21) {
				if (handler.personListCount > 0) {
					personlistline.setSelectedIndex((short) 0);
					flag = 101;
				}
			} else if (key == 0) {
				UIUtil.tabKeyPressed(key);
				doBack();
				parent.show(new KillNpc(BIGFLAG_LIST));
			}
		} else if (flag == 101) {
			keyPressedMain(key);
		} else if(flag ==105){
			keyPressedMenu(key);
		}else if(flag == 104){
			keyPressedQuery(key);
		}
		break;
		case BIGFLAG_REWARD:
		if(flag == 101){
			keyPressedMain(key);
		}else if(flag == 105){
			keyPressedMenu(key);
		}else if(flag == 104){
			keyPressedQuery(key);
		}
			break;
		}
	}

	private void keyPressedMain(int key) {
		switch(bigflag){
		case BIGFLAG_LIST:
		// Moving up from the first row hands focus back to the tab row instead of letting the list
		// wrap.
		if (key == 3 && line.getSelectedIndex() == 0) {
			line.setSelectedIndex((short) -1);
			flag = 102;
			return;
		}
		KeyResult kr = line.keyListener(key);
		if (kr.button == 0) {
			if (line.getLineCount() > 0) {
				handler.detailEnable = false;
				// The selected index maps straight into viewListKillInfos, because drawLine reads
				// the same array by that index.
				KillInfo info = handler.viewListKillInfos[line.getSelectedIndex()];
				handler.reqDetail(info.id);
				flag = 106;
			}
			return;
		} else if (kr.button == 1) {
			line.setSelectedIndex((short) -1);
			flag = 102;
			return;
		}

		// 左右翻页
		if (key == 0) {
			if (listlineOff > 0) {
				requestOff = listlineOff - line.getLineMax();
				lastFlag = 101;
				requestList();
			}
		} else if (key == 2) {
			if (listlineOff + line.getLineMax() < listlineCount) {
				requestOff = listlineOff + line.getLineMax();
				lastFlag = 101;
				requestList();
			}
		}
		break;
		case BIGFLAG_ISSUE:
		if (key == 21) {
			// A submit is sent only when a target name is entered and the amount is above zero;
			// otherwise the key is ignored.
			if (info.targetName.length() > 0 && info.moneyValue > 0) {
				if (desc.equals(SIMPLE_DESC)) {
					info.explain = "无";
				} else if (desc.length() == 0) {
					info.explain = "无";
				} else {
					info.explain = desc;
				}
				handler.issueEnable = false;
				handler.reqIssue(npc.getX(), npc.getY(),info);
				// Resets both the input and info.moneyValue to 0 once the request is sent.
				numInput.setInputNum(0);
				getMoney();
				flag = 106;
			}
		} else if (key == 22) {
			doBack();
			return;
		} else if (focus == 2) {
			if (key == 3 && Keys.getKeySuper() != 9) {
				focus--;
			} else if (key == 1 && Keys.getKeySuper() != 15) {
				focus++;
			} else if (key == 0 && Keys.getKeySuper() != 11) {
				numInput.setInputNum(numInput.getInputNum() / 10);
			} else if (key == 12) {
				numInput.setInputNum(0);
			} else {
				numInput.keyPressed2(key);
			}
			getMoney();
			return;
		} else if (key == 3) {
			// Focus is clamped to the range 0 to 3, so it neither wraps nor runs off the fields.
			if (focus > 0) {
				focus--;
			}
		} else if (key == 1) {
			if (focus < 3) {
				focus++;
			}
		} else if (key == 0) {
			if (focus == 1) {
				// Left and right step moneyType between 0 and 1 on the money-type field.
				if (info.moneyType > 0) {
					info.moneyType--;
				}
			}
		} else if (key == 2) {
			if (focus == 1) {
				if (info.moneyType < 1) {
					info.moneyType++;
				}
			}
		} else if (key == 5) {
			// Text entry leaves the canvas for a native TextField: 8 characters for the target
			// name, or up to 50 for the description, which starts empty. commandAction returns
			// control to the canvas.
			if (focus == 0) {
				descItem = new TextField("请输入", info.targetName, 8, 2048);
				HighScreen hs = HighScreen.getInstance();
				hs.deleteAll();
				hs.append(descItem);
				hs.setCommandListener(this);
				MainMidlet.setDisplayCurrent(HighScreen.getInstance());
			} else if (focus == 3) {
				descItem = new TextField("请输入", "", 50, 2048);
				HighScreen hs = HighScreen.getInstance();
				hs.deleteAll();
				hs.append(descItem);
				hs.setCommandListener(this);
				MainMidlet.setDisplayCurrent(HighScreen.getInstance());
			}
		} else if (key != -1) {
			// Any other key clears the field under focus when getKeySuper reports 12.
			if (Keys.getKeySuper() == 12) {
				if (focus == 0) {
					info.targetName = "";
				} else if (focus == 3) {
					desc = "";
				}
			}
		}
		break;
		case BIGFLAG_PERSON_LIST:
		if (key == 3 && personlistline.getSelectedIndex() == 0) {
			personlistline.setSelectedIndex((short) -1);
			flag = 102;
			return;
		}
		KeyResult krpersonlist = personlistline.keyListener(key);
		if (krpersonlist.button == 0) {
			if (personlistline.getLineCount() > 0 && personlistline!= null) {
				KillInfo info = handler.personListKillInfos[personlistline.getSelectedIndex()];
				// Builds the popup from the row's state. Only rows in state 2 get the confirm and
				// refuse items.
				String[] menuItems = info.state == 2 ? MENUSPER : new String[]{MENUSPER[0]} ;
				PopupMenu.getInstance1().init(menuItems, Consts.HALF_SW, personlistline.getCurrentY());
				flag = 105;
			}
		}else if (krpersonlist.button == 1) {
			personlistline.setSelectedIndex((short) -1);
			flag = 102;
		}
		break;
		case BIGFLAG_REWARD:
		KeyResult krreward = rewardline.keyListener(key);
		if (krreward.button == 0) {
			if (rewardline.getLineCount() > 0) {
				KillInfo info = handler.personListKillInfos[rewardline.getSelectedIndex()];
				String[] menus = info.state == 1 ? MENUS : new String[]{MENUS[0]};
				PopupMenu.getInstance1().init(menus, Consts.HALF_SW, rewardline.getCurrentY());
				flag = 105;
			}
		} else if (krreward.button == 1) {
			// Reward mode has no tab row, so the back button closes the screen at once.
			animi = null;
			destroy();
		}
		
		break;
		}
		
	}

	public void commandAction(Command c, Displayable d) {
		// OK writes the entered text into the field chosen by focus. Both OK and Cancel clear the
		// form and go back to the canvas. A description is laid out for scrolling only when it is
		// non-empty.
		if (c == HighScreen.getInstance().getCOK()) {
			if (focus == 0) {
				info.targetName = descItem.getString();
			} else if (focus == 3) {
				desc = descItem.getString();
				if (desc.length() > 0) {
					updateDesc();
				}
			}
			HighScreen.getInstance().deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
		} else if (c == HighScreen.getInstance().getCCancel()) {
			HighScreen.getInstance().deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
		}
	}

	@Override
	public void paint(Graphics g) {
		switch(bigflag){
		case  BIGFLAG_LIST:
		// States 100 and 106 draw the normal screen under a network-waiting overlay.
		if (flag == 102 || flag == 101) {
			paintMain(g);
		} else if (flag == 100 || flag == 106) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		}
		break;
		case BIGFLAG_ISSUE:
		if (flag == 101) {
			paintMain(g);
		} else if (flag == 108) {
			paintMain(g);
			NumInput.getInstance().draw(g);
		} else if (flag == 106) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == 103) {
			// When the issue failed, the form stays visible behind the message box.
			if (handler.issueOption > 0) {
				paintMain(g);
			}
			MessageBox.getTip().draw(g);
		}
		break;
		case BIGFLAG_PERSON_LIST:
		if (flag == 102 || flag == 101) {
			paintMain(g);
		} else if(flag == 105){
			paintMain(g);
			PopupMenu.getInstance1().draw(g);
		}else if(flag == 104){
			paintMain(g);
			MessageBox.getQuery().draw(g);
		}else if (flag == 100 || flag == 106) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		}
		break;
		case BIGFLAG_REWARD:
			if(flag == 101){
				paintMain(g);
		}else if(flag == 105){
			paintMain(g);
			PopupMenu.getInstance1().draw(g);
		}else if(flag == 104){
			paintMain(g);
			MessageBox.getQuery().draw(g);
		}else if (flag == 106) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		}
			break;
		}
	}

	private void paintMain(Graphics g) {
		switch(bigflag){
		case BIGFLAG_LIST:
		// The tab row is drawn focused only in state 102.
		UIUtil.drawTabs(g, flag == 102);
		line.draw(g);
		UIUtil.drawPressKey(g);
		ImagesUtil.drawButtons(g);
		break;
		case BIGFLAG_ISSUE:
		caption.draw(g);

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int ty;
		int fontHeight = Util.fontHeight;
		UIUtil.drawSmallBox(g, 18, 41, 284, 164, 0x191d19, 0xff);

		// 目标
		ty = 50;
		animi.drawModule(g, 70, ty + 3, 11);
		ImagesUtil.drawSkillFrame(g, 127, ty, 143, 23, focus == 0 ? 0x604c6b : 0x32213d);
		// Clipping to the frame keeps a long target name from spilling past it.
		g.setClip(127, ty, 143, 23);
		HighGraphics.drawString(g, info.targetName, 130, ty + 2, 0xffffff);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// 报酬类型
		ty += 28;
		animi.drawModule(g, 70, ty, 14);
		// 赏金
		ty += 18;
		animi.drawModule(g, 70, ty + 3, 12);
		ImagesUtil.drawSkillFrame(g, 140, ty, 70, 23, focus == 1 ? 0x604c6b : 0x32213d);
		if (focus == 1) {
			AnimiArrow.getInstance().drawArrows(g, 141, ty + 10, 0xd3);
		}
		if (info.moneyType == 0) {
			HighGraphics.drawString(g, "金币", 153, ty + 2, 0xffffff);
			Money.drawJinbiIcon(g, 113+Util.fontWidth*2+1+40, ty+4);
		} else if (info.moneyType == 1) {
			HighGraphics.drawString(g, "金券", 153, ty + 2, 0xffffff);
			Money.drawJinquanIcon(g, 113+Util.fontWidth*2+1+40, ty+4);
		} else if (info.moneyType == 2) {
			HighGraphics.drawString(g, "荣誉", 153, ty + 2, 0xffffff);
			Money.drawCreditIcon(g, 113+Util.fontWidth*2+1+40, ty+4);
		} 
		// 多少赏金
		ty += 28;
		animi.drawModule(g, 70, ty + 3, 13);
		ImagesUtil.drawSkillFrame(g, 140, ty, 61, 23, focus == 2 ? 0x604c6b : 0x32213d);
		// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the amount is right-aligned at x 195.
		HighGraphics.drawString(g, "" + info.moneyValue, 195, ty + 2, 24, 0xffffff);
		// 简单说明
		ty += 26;
		g.setColor(0x999999);
		g.drawLine(30, ty, Consts.SCREEN_W - 30, ty);
		ty += 5;
		UIUtil.drawShadowFrame(g, 31, ty + 1, Consts.SCREEN_W - 60 - 2, Consts.SCREEN_H - ty - 40 - 2, focus == 3 ? 0x604c6b : 0x191d19, 0xff);
		ScrollText.getInstance1().drawScroll(g);

		// 右侧功能框
		UIUtil.drawPressScroll(g);
		ImagesUtil.drawButtons(g);
		break;
		case BIGFLAG_PERSON_LIST:
		UIUtil.drawTabs(g, flag == 102);
		personlistline.draw(g);
		UIUtil.drawPressKey(g);
		ImagesUtil.drawButtons(g);
		break;
		case BIGFLAG_REWARD:
		 rewardline.draw(g);
		 UIUtil.drawPressKey(g);
		 ImagesUtil.drawButtons(g);
		break;
		}
	}

	/** 刷新draw 标题 */
	public void drawLineCaption(Graphics g, int x, int y) {
		// Draws three column headers at x, x+100 and x+200, matching the column offsets drawLine
		// uses. The header modules differ for the list and issue modes and for the two
		// reqPersonList modes.
		if (animi != null) {
			switch(bigflag){
			case BIGFLAG_LIST:
				animi.drawModule(g, x, y, 1);
				animi.drawModule(g, x + 100, y, 2);
				animi.drawModule(g, x + 200, y, 4);
				break;
			case BIGFLAG_ISSUE:
				animi.drawModule(g, x, y, 1);
				animi.drawModule(g, x + 100, y, 2);
				animi.drawModule(g, x + 200, y, 4);
				break;
			case BIGFLAG_PERSON_LIST:case BIGFLAG_REWARD:
				animi.drawModule(g, x, y, 1);
				animi.drawModule(g, x + 100, y, 4);
				animi.drawModule(g, x + 200, y, 5);
				break;
				
			}
		}
	}

	/** 刷新draw 内容行 */
	public void drawLine(Graphics g, int index, int linex, int liney) {
		// Called by ListLine with the row index, which is read straight from the handler array of
		// the current mode. The index must therefore stay below the count passed to initLine.
		switch(bigflag){
		case BIGFLAG_LIST:
		KillInfo info = handler.viewListKillInfos[index];
		HighGraphics.drawString(g, info.targetName, linex, liney, Ability.getProfColor(info.targetProf));
		HighGraphics.drawString(g, info.issueName, linex + 100, liney, Ability.getProfColor(info.issueProf));
		Money.draw(g, info.moneyType, info.moneyValue, linex + 200, liney);
		break;
		case BIGFLAG_PERSON_LIST:
		KillInfo infopersonlist = handler.personListKillInfos[index];
		HighGraphics.drawString(g, infopersonlist.targetName, linex, liney, Ability.getProfColor(infopersonlist.targetProf));
		Money.draw(g, infopersonlist.moneyType, infopersonlist.moneyValue, linex+100, liney);
		HighGraphics.drawString(g, infopersonlist.getStateString(), linex + 200, liney, 0xffffff);
		break;
		case BIGFLAG_REWARD:
		KillInfo inforeward = handler.personListKillInfos[index];
		HighGraphics.drawString(g, inforeward.targetName, linex, liney,Ability.getProfColor(inforeward.targetProf));
		Money.draw(g, inforeward.moneyType, inforeward.moneyValue, linex + 100, liney);
		HighGraphics.drawString(g, inforeward.getStateString(), linex + 200, liney, 0xffffff);
		break;
		}
		
	}

	/**
	 * Loads the "kill" UI image and registers 15 modules, each given as four numbers. The numbers
	 * passed to drawModule throughout this class select from these rows.
	 */
	public static void createAnimi() {
		animi = new AnimiModules();
		animi.img = ImagesUtil.createImageOfUI("kill");
		animi.setModule(new short[][] {
		/*0*/		{0,0,85,13},
		/*1*/		{85,0,49,13},
		/*2*/		{134,0,37,13},
		/*3*/		{0,13,72,13},
		/*4*/		{72,13,26,13},
		/*5*/		{98,13,25,13},
		/*6*/		{123,13,36,13},
		/*7*/		{0,26,37,13},
		/*8*/		{37,26,36,13},
		/*9*/		{73,26,37,13},
		/*10*/		{110,26,36,13},
		/*11*/		{0,39,47,11},
		/*12*/		{47,39,47,11},
		/*13*/		{94,39,45,11},
		/*14*/		{0,50,107,11},
		});
	}

	private void updateDesc() {
		// Lays out desc as vertically scrolling text, two lines high, inside the description
		// frame.
		ScrollText.getInstance1().scrollVInit(desc, 35, 155, Consts.SCREEN_W - 70, Util.fontHeight * 2, false);
	}

	private class KillLine extends ListLine {
		@Override
		public int getCurrentPage() {
			// One-based page number. Example: offset 20 with 10 rows a page gives 20 / 10 + 1 = 3.
			return listlineOff / listlineMax + 1;
		}

		@Override
		public int getTotalPage() {
			// Ceiling division. Example: 25 rows at 10 a page gives (25 + 9) / 10 = 3, and 0 rows
			// gives 0.
			return (listlineCount + listlineMax - 1) / listlineMax;
		}
	}
	
	private void keyPressedMenu(int key) {
		if(bigflag == BIGFLAG_REWARD){
			KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
			// Item 0 asks for details and waits in 106; item 1 opens a yes/no query in 104. The
			// popup's other button returns to the rows.
			if (kr.button == 0) {
				KillInfo info = handler.personListKillInfos[rewardline.getSelectedIndex()];
				switch (kr.value) {
				case 0: {// 详情
					handler.detailEnable = false;
					handler.reqDetail(info.id);
					flag = 106;
				}
					break;
				case 1: {//进入确认状态
					StringBuffer sb = new StringBuffer();
					sb.append("确认要领取赏金吗？");
					MessageBox.getQuery().initQuery(sb.toString());
					flag = 104;
				}
					break;
				default:
					break;
				}
			} else if (kr.button == 1) {
				flag = 101;
			}
		}else if(bigflag == BIGFLAG_PERSON_LIST){
			KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
			if (kr.button == 0) {
				KillInfo info = handler.personListKillInfos[personlistline.getSelectedIndex()];
				switch (kr.value) {
				case 0: {// 详情
					handler.detailEnable = false;
					handler.reqDetail(info.id);
					flag = 106;
				}
					break;
				case 1: {//进入确认状态
					// Remembers which action the query is confirming, so keyPressedQuery sends 1
					// to confirm payment or 2 to refuse it.
					judgeOption = 1;
					StringBuffer sb = new StringBuffer();
					sb.append("你确认要将赏金给予");
					sb.append(MultiText.getColorString(Ability.getProfColor(info.finishProf), info.finishName));
					sb.append("?");	
					MessageBox.getQuery().initQuery(sb.toString());
					flag = 104;
				}
					break;
				case 2:{
					judgeOption = 2;
					StringBuffer sb = new StringBuffer();
					sb.append("你确认拒绝将赏金给予");
					sb.append(MultiText.getColorString(Ability.getProfColor(info.finishProf), info.finishName));
					sb.append("?这些赏金将由系统收取，无法退回。");	
					MessageBox.getQuery().initQuery(sb.toString());
					flag = 104;
				}
				
				default:
					break;
				}
			} else if (kr.button == 1) {
				flag = 101;
			}
		}
	}
	
	private void keyPressedQuery(int key) {
		switch(bigflag){
		case BIGFLAG_REWARD:
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				handler.judgeEnable = false;
				KillInfo info = handler.personListKillInfos[rewardline.getSelectedIndex()];
				// Reward mode always sends option 0. The reply arrives in doing through
				// judgeEnable, and the second query button cancels back to the rows.
				handler.reqJudge(info.id,(byte)0);
				flag = 106;
			}else if (kr.button == 1) {
				flag = 101;
			}
		break;
		case BIGFLAG_PERSON_LIST:
			KeyResult krper = MessageBox.getQuery().keyPressed(key);
			if (krper.button == 0) {
				handler.judgeEnable = false;
				KillInfo info = handler.personListKillInfos[personlistline.getSelectedIndex()];
				handler.reqJudge(info.id,judgeOption);
				flag = 106;
			}else if (krper.button == 1) {
				flag = 101;
			}
			break;
		}
		
	}

	
	// 确认或拒付赏金时发送的选项
	private byte judgeOption;
	
 /**
  * 将输入的钱数写入info
  */
	public void getMoney() {
		// Copies the current input into info so that paint and the submit check see the latest
		// amount.
		info.moneyValue = numInput.getInputNum();
	}
}
