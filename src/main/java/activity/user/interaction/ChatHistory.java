/*
 * Shows the chat history one page at a time, fetched from the chat handler, and lets the user act
 * on the sender of a message. init builds a hidden list, sends the first page request and sets
 * flag to 100; doing then polls handler.historyEnable and, once a reply is in, wraps each message
 * and shows the list (flag 101). In 101, keys 0 and 2 request the previous or next page, and
 * button 0 opens the full message as a tip (110). From the tip, key 21 or 5 opens a sender menu
 * (105), whose choice builds a sub-module that takes keys and drawing (111). Leaving clears the
 * history locally and on the server.
 */
package activity.user.interaction;

import activity.Activity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.ClipImage;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.InviteModule;
import module.Module;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.ImagesUtil;

import tool.MultiText;
import tool.Util;

public class ChatHistory extends Activity implements ILineDraw{
	/**
	 * Total message count reported by the server; bounds the next-page check and the total page
	 * count.
	 */
	private int totalCount;
	private int beginIndex;//0~
	private MultiText[] messages;
	private ListLine line;
	/**
	 * Pixel width of each message's first wrapped line, where drawLine places the ellipsis.
	 */
	private int[] messagesFirstLineLength;
	private PopupMenu menu;
	private byte pageCount;
	/**
	 * Start index of the pending request; beginIndex takes it only when the reply arrives.
	 */
	private int reqBeginIndex;
	private Module subModule;
	
	public void doing() {
		if(flag==100){
			ChatHandler handler=ConnPool.getChatHandler();
			
			if(handler.historyEnable){
				Controls.getInstance().popup();
				handler.historyEnable=false;
				
				this.totalCount=handler.historyTotalCount;
				this.beginIndex=reqBeginIndex;
				this.pageCount=handler.historyPageCount;
				// Sized from the reply, so the last page can hold fewer rows than the list
				// maximum.
				messages=new MultiText[pageCount];
				messagesFirstLineLength=new int[pageCount];
				for (int i = 0; i < pageCount; i++) {
					String msg=handler.historyMessages[i];
					// Wraps three font widths narrower than the row, leaving room for the "..."
					// drawn after the first line.
					messages[i]=MultiText.parse(msg,Util.MyFont , line.getLineW()-Util.fontWidth*3);
					messagesFirstLineLength[i]=messages[i].getLineLength(0);
				}
				
				this.line.initLine(pageCount, false);
				line.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(),7));
				line.setVisible(true);
				flag=101;
			}
		}else if(flag==111){
			subModule.doing();
		}
	}

	public void init() {
		line=new HistoryLine();
		// A single placeholder row, kept hidden until the first page arrives.
		line.initLine((short)1, false);
		line.setLineDraw(this);
		line.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(),7));
		line.setVisible(false);
		Controls.getInstance().put(line);
		
		this.beginIndex=0;
		this.reqBeginIndex=0;		
		doRequest();
	}
	private void doRequest(){
		// Asks for one page of getLineMax() messages from reqBeginIndex, e.g. start 10 with max 5
		// asks for 10 to 14.
		ConnPool.getChatHandler().reqHistory(reqBeginIndex, line.getLineMax());
		Controls.getInstance().put(new Waiting());
		flag=100;
	}

	public void keyPressed(int key) {
		if(flag==101){
			KeyResult kr=Controls.getInstance().keyPressed(key);
			if(kr.button==0){
				StringBuffer sb=new StringBuffer();
				// historyMessages is indexed by list row, matching the current page.
				sb.append(ConnPool.getChatHandler().historyMessages[line.getSelectedIndex()]);
				MessageBox.getTip().initTip(sb.toString());
				Controls.getInstance().put(MessageBox.getTip());
				flag=110;
			}else if(kr.button==1){
				clean();
				destroy();
			}else{
				if(key==0){
					if(beginIndex>0){
						// Previous page: with beginIndex 10 and max 5 this requests from 5;
						// nothing happens on the first page.
						this.reqBeginIndex=beginIndex-line.getLineMax();
						doRequest();
					}
				}else if(key==2){
					// Next page only if more remain: beginIndex 10, max 5, total 15 gives 15<15,
					// so no request.
					if(beginIndex+line.getLineMax()<totalCount){
						this.reqBeginIndex=beginIndex+line.getLineMax();
						doRequest();
					}
				}
			}
		}else if(flag==110){
			KeyResult kr=Controls.getInstance().keyPressed(key);
			if(key==21 || key==5){
				int roleid=ConnPool.getChatHandler().historySendID[line.getSelectedIndex()];
				// No menu for the hero's own messages or for negative sender ids.
				if(roleid!=RoleContainer.getIns().getHero().getId() && roleid>-1){
					menu=PopupMenu.getInstance2();
					menu.init(MENUS, 0, Consts.SCREEN_H);
					Controls.getInstance().put(menu);
					flag=105;
				}		
			}else if(kr.button==1){
				Controls.getInstance().popup();
				flag=101;
			}
		}else if(flag==105){
			KeyResult kr=Controls.getInstance().keyPressed(key);
			if(kr.button==0){
				int roleid=ConnPool.getChatHandler().historySendID[line.getSelectedIndex()];
				String rolename=ConnPool.getChatHandler().historySendName[line.getSelectedIndex()];
				
				Controls.getInstance().popup(2);
				// The value is the position in MENUS; each entry builds a different sub-module
				// from the sender's id and name.
				int index=kr.value;
				if(index==0){
					ChatInput.setReceive(roleid, rolename);
					ChatInput.setSelectedChannel(3);
					ChatInput.setSendTip((byte)1);
					ChatInput.getInstance().init();
					subModule=ChatInput.getInstance();
					flag=111;
				}else if(index==1){
					subModule=new ChatAction(roleid,(byte)3);
					flag=111;
				}else if(index==2){
					subModule=new EquipProp(roleid,(byte)1);
					flag=111;
				}else if(index==3){
					subModule=new InviteModule((byte)2,roleid,rolename);
					flag=111;
				}else if(index==4){
					subModule=new AddFriend((byte)0,roleid,rolename);
					flag=111;
				}else if(index==5){
					subModule=new AddFriend((byte)1,roleid,rolename);
					flag=111;
				}
			}else if(kr.button==1){
				Controls.getInstance().popup();
				flag=110;
			}
		}else if(flag==111){
			KeyResult kr=subModule.keyPressed(key);
			// When the sub-module reports button 1, the controls are shown again and the list
			// takes keys.
			if(kr.button==1){
				Controls.getInstance().setVisible(true);
				flag=101;
			}
		}
	}
	private String[] MENUS = { "回复", "做动作", "查看", "组队", "好友", "黑名单" };
	/**
	 * Clears the cached history and asks the server to clear it, then drops the controls and
	 * references.
	 */
	private void clean(){
		ConnPool.getChatHandler().cleanHistory();
		ConnPool.getChatHandler().reqCleanHistory();
		
		Controls.getInstance().clean();
		line=null;
		messages=null;
		menu=null;
	}

	public void paint(Graphics g) {
		Controls.getInstance().draw(g);
		if(flag!=100){
			ImagesUtil.drawButtons(g);
		}
		if(flag==111){
			subModule.draw(g);
		}
	}
	public void drawLine(Graphics g, int index, int linex, int liney) {
		// Only the first wrapped line is drawn in the list row.
		messages[index].drawLine(g, 0, linex, liney, 0xffffff);
		if(messages[index].getLineCount()>1){ //如果超出了一行，则后面加行点
			g.drawString("...", 
				messagesFirstLineLength[index]+linex, 
				liney, 
				Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
	public class HistoryLine extends ListLine{
		public int getCurrentPage() {
			// One-based page number, e.g. beginIndex 10 with lineMax 5 gives page 3.
			return beginIndex/lineMax+1;
		}
		public int getTotalPage() {
			// Ceiling division, e.g. 11 messages with lineMax 5 give 3 pages.
			return (totalCount+lineMax-1)/lineMax;
		}
	}

}
