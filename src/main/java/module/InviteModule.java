/*
 * A popup or tip module that sends invitations for team, faction, trade and combat rounds, and
 * lets a player set the team's loot-assign mode. The bigflag chosen by the constructor drives both
 * draw and keyPressed, which switch on it. Team, faction and trade constructors send their request
 * at once and only show a tip. The assign flow and the round menu flow move from a PopupMenu to a
 * MessageBox once a choice is made. Requests go out through the handlers held by ConnPool.
 */
package module;

import control.KeyResult;
import control.MessageBox;
import control.menu.PopupMenu;

import data.team.TeamPlayers;

import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

public class InviteModule extends Module {

	/**
	 * These values select which constructor path is in use and which branch draw and keyPressed
	 * take.
	 */
	public static final byte BIGFLAG_FACTION = 0;//公会邀请
	public static final byte BIGFLAG_ROUND = 1;//回合战斗
	public static final byte BIGFLAG_TEAM = 2;//队友加入
	public static final byte BIGFLAG_TRADE = 3;//邀请交易
	public static final byte BIGFLAG_ASSIGN = 4;//分配方式的设置
	
	/**
	 * Menu index picked in the assign menu, kept until the confirm query is answered so the same
	 * value is sent.
	 */
	private int selectAssignType;
	/**
	 * Indexed by menusID entries and by getByOption, so the order of these four labels must stay
	 * fixed.
	 */
	private String[]  MENUS = {"切磋","杀戮","群殴","群杀"};
	private byte bigflag;
	private PopupMenu menu;
	private byte assignState;//分配方式的菜单、再确认的提示。@see BIGFLAG_ASSIGN
	private MessageBox messageBox;
	private int roleID;
	private String otherName;
	private byte option;
	/**
	 * Maps each visible round-menu row to an index in MENUS, because a non-captain sees only the
	 * first two rows.
	 */
	private int[] menusID;
	
	public InviteModule(byte bigflg, int menuX,int menuY){
		bigflag = bigflg;
		menu = new PopupMenu();
		// The current assign type gets a trailing "*" on its row: with assignType 1, only the
		// second entry is marked.
		byte assignType = ConnPool.getTeamHandler().assignType;
		menu.init(new String[]{"队伍分配"+(assignType==0 ? "*":""),"队长分配"+(assignType==1 ? "*":"")}, menuX, menuY);
		assignState = 0;
	}
	/**
	 * Sends the request right away and shows a tip. Only BIGFLAG_FACTION, BIGFLAG_TEAM and
	 * BIGFLAG_TRADE are handled. Any other flag leaves messageBox null, so draw and keyPressed
	 * would fail for it.
	 */
	public InviteModule(byte bigflag, int roleid, String othername){
		this.bigflag = bigflag;
		switch (bigflag) {
		case BIGFLAG_TEAM:
			// The captain and full-team checks only run when a team exists; with no team the
			// invite is sent straight away.
			if(TeamPlayers.getInstance().getCount()>0){
				if(!TeamPlayers.getInstance().isCaptain()){
					messageBox = new MessageBox();
					StringBuffer sb = new StringBuffer();
					sb.append("你不是队长，只有队长才有权邀请别人组队。");
					messageBox.initTip(sb.toString());
					break;
				}else if(TeamPlayers.getInstance().getCount()==TeamPlayers.MAX){
					messageBox = new MessageBox();
					StringBuffer sb = new StringBuffer();
					sb.append("队伍已满，无法邀请。");
					messageBox.initTip(sb.toString());
					break;
				}
			}
			ConnPool.getTeamHandler().reqInvite(roleid);
			messageBox = new MessageBox();
			StringBuffer sb = new StringBuffer();
			sb.append("你邀请").append(othername);
			sb.append("加入你的队伍。");
			sb.append("/m");
			sb.append("请等待对方的回应。");
			messageBox.initTip(sb.toString());
			break;
		case BIGFLAG_FACTION:
			// A duty key of -1 is treated as having no faction, and no request is sent.
			if(ConnPool.getFactionHandler().changenoticeDutyKey==-1){
				messageBox = new MessageBox();
				sb = new StringBuffer();
				sb.append("没有公会，无法邀请。");
				messageBox.initTip(sb.toString());
				break;
			}
			ConnPool.getFactionHandler().reqInvite(roleid);
			messageBox = new MessageBox();
			sb = new StringBuffer();
			sb.append("你邀请").append(othername);
			sb.append("加入你的公会。");
			sb.append("/m");
			sb.append("请等待对方的回应。");
			messageBox.initTip(sb.toString());
			break;
		case BIGFLAG_TRADE:
			// While the hero auto-fights, only a tip is built and no trade request or event is
			// sent.
			if(RoleContainer.getIns().getHero().isAutoFight()){
				StringBuffer tip = new StringBuffer();
				tip.append("您正在挂机，无法交易！");
				MessageBox tipMessageBox = new MessageBox();
				tipMessageBox.initTip(tip.toString());
				messageBox = tipMessageBox;
			}else{
				//清除交易被邀请提示
				EventManager.getInstance().remove((byte)2);
				//添加等待应答提示
				EventManager.getInstance().put(EventProxy.createInvite((byte)1, roleid, othername));
				
				ConnPool.getTradeHandler().reqInvite(roleid);
				StringBuffer tip = new StringBuffer();
				tip.append("交易请求已发送，请等待").append(othername).append("的回应。");
				MessageBox tipMessageBox = new MessageBox();
				tipMessageBox.initTip(tip.toString());
				messageBox = tipMessageBox;
			}
			break;
		default:
			break;
		}
	}

	public InviteModule(byte bigflag, int roleid, String otherName, byte option) {
		// The bigflag argument is not read; this constructor always runs in round mode and sends
		// the invite immediately.
		this.bigflag = BIGFLAG_ROUND;
		this.roleID = roleid;
		this.otherName = otherName;
		this.option = option;
		doInvite();
	}
	
	public InviteModule(byte bigflag, int roleid, String otherName, int menuX,int menuY) {
		this.bigflag = BIGFLAG_ROUND;
		this.roleID = roleid;
		this.otherName = otherName;
		// option -1 marks menu mode: draw and keyPressed show the menu until a row is picked.
		option = -1;
		int count;
		// Only a captain targeting a role outside his own team gets all four rows; everyone else
		// gets the first two.
		if(TeamPlayers.getInstance().isCaptain() && TeamPlayers.getInstance().getByRoleID(roleID)==null){
			menusID = new int[]{0,1,2,3};
			count = 4;
		}else{
			menusID = new int[]{0,1};
			count = 2;
		}
		String[] menus = new String[count];
		for (int i = 0; i < count; i++) {
			menus[i] = MENUS[menusID[i]];
		}
		menu = new PopupMenu();
		menu.init(menus, menuX,menuY);
	}
	
	public void doing() {}

	public void draw(Graphics g) {
		switch (bigflag) {
		case BIGFLAG_ASSIGN:
			switch (assignState) {
			case 0:
				menu.draw(g);
				break;
			case 1:
				messageBox.draw(g);
				break;
			default:
				break;
			}
			break;
		case BIGFLAG_FACTION:
		case BIGFLAG_TEAM:
		case BIGFLAG_TRADE:
			messageBox.draw(g);
			break;
		case BIGFLAG_ROUND:
			if(option==-1){
				menu.draw(g);
			}else{
				messageBox.draw(g);
			}
			break;
		default:
			break;
		}
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		switch (bigflag) {
		case BIGFLAG_ASSIGN:
			switch (assignState) {
			case 0:
				kr = menu.keyPressed(key);
				// Button 0 is a pick; it builds the confirm query and moves to assignState 1. Any
				// other button is returned unchanged.
				int btn = kr.button;
				if(btn==0){
					selectAssignType = kr.value;
					String ts = "";
					String intr = "";
					switch (selectAssignType) {
					case 0:
						ts = "队伍";
						intr = "以队伍形式分配特殊财宝，所有参加战斗的队员参与分配。";
						break;
					case 1:
						ts = "队长";
						intr = "队长全权分配回合战斗中获得的特殊财宝。";
						break;
					default:
						break;
					}
					StringBuffer buff = new StringBuffer();
					buff.append("确认将分配模式设为").append(ts).append("分配么?");
					buff.append(intr);
					messageBox = new MessageBox();
					messageBox.initQuery(buff.toString());
					assignState = 1;
				}
				return kr;
			case 1:
				kr = messageBox.keyPressed(key);
				// On confirm the change request is sent and the button is rewritten to 1, so the
				// caller sees 1 instead of 0.
				if(kr.button==0){
					ConnPool.getTeamHandler().reqChangeAssignType((byte)selectAssignType);
					kr.button = 1;
				}
				return kr;
			default:
				break;
			}
			return null;
		case BIGFLAG_FACTION:
		case BIGFLAG_TEAM:
		case BIGFLAG_TRADE:
			kr = messageBox.keyPressed(key);
			return kr;
		case BIGFLAG_ROUND:
			if(option==-1){
				kr = menu.keyPressed(key);
				if(kr.button==0){
					// Menu rows map to server options out of order: row 0 becomes option 1, row 1
					// becomes 3, row 2 becomes 2 and row 3 becomes 4.
					int index = menusID[kr.value];
					if(index==0){
						option = 1;
					}else if(index==1){
						option = 3;
					}else if(index==2){
						option = 2;
					}else if(index==3){
						option = 4;
					}
					doInvite();
				}else if(kr.button==1){
					// Cancelling the menu returns value -1 together with button 1.
					kr.value = -1;
					return kr;
				}
				// After a pick, and for any other key, a fresh KeyResult(2) is returned.
				kr = new KeyResult(2);
				return kr;
			}else{
				kr = messageBox.keyPressed(key);
				return kr;
			}
		default:
			break;
		}
		return null;
	}

	/**
	 * 获得操作描述。
	 * 切磋、杀戮、群殴、群杀
	 */
	private String getByOption(){
		// This is the inverse of the row-to-option mapping in keyPressed: option 2 gives order[1]
		// = 2, which is the "群殴" label.
		int[] order = new int[]{0,2,1,3};
		int i = order[option-1];
		return MENUS[i];
	}

	private void doInvite(){
		ConnPool.getRoundHandler().reqInvite(option,roleID);
		StringBuffer sb = new StringBuffer();
		// Options 3 and 4 get attack wording, so getByOption is only reached for options 1 and 2.
		if(option == 3){
			sb.append("你向").append(otherName);
			sb.append("发起了攻击，请等待服务器回应。");
		}else if(option == 4){
			sb.append("你向").append(otherName);
			sb.append("的队伍发起了攻击，请等待服务器回应。");
		}else{
			sb.append(getByOption());
			sb.append("请求已发送，请等待对方回应。");
		}
		messageBox = new MessageBox();
		messageBox.initTip(sb.toString());
	}

}
