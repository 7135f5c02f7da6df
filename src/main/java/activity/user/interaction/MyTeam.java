/*
 * Shows the player's team as a list and runs every team action through a numeric state held in
 * flag: 0 no team, 101 browsing the list, 105 action popup, 107 team-operation submenu, 104 yes/no
 * query, 106 waiting for a server reply, 103 result tip, 111 a sub-module owns keys and drawing.
 * keyPressed moves between these states using results from the Controls stack. doing polls
 * TeamHandler reply flags while in 106 and rebuilds the list whenever the member count changes.
 * The list calls back drawLine and drawLineCaption for rows and header, and the header also draws
 * the team-effect tip that initTeamEffect keeps current.
 */
package activity.user.interaction;

import activity.Activity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.Ability;
import data.ClipImage;
import data.team.TeamPlayerInfo;
import data.team.TeamPlayers;

import game.GameController;
import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatInput;
import module.ConvertToGroup;
import module.EquipProp;
import module.InviteModule;
import module.Module;

import net.ConnPool;
import net.lorrarix.TeamHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class MyTeam extends Activity implements ILineDraw, ILineCaption
{
	/**
	 * State value for having no team; in this state a back key closes the screen, doing skips its
	 * empty-team check and the press-key hint is not drawn.
	 */
	private byte FLAG_NO_TEAM=0;

	private ListLine listLine;
	private TeamPlayers players;

	/**
	 * MENUS index of the action being confirmed or awaited; for submenu actions it is 0 call, 1
	 * appoint or 2 kick, matching the SUBMENUS rows.
	 */
	private int menuSelectedID;
	/**
	 * Maps each row of the current action popup to an index into MENUS; six slots suffice because
	 * another member's row gets at most 0,1,2,4,5,6 and the player's own row at most 7,8,3.
	 */
	private byte[] menusID=new byte[6];
	private int menusCount;
	
	/**
	 * Member targeted by the last chosen action, kept so the reply handling in doing can name it
	 * and remove it from the list.
	 */
	private TeamPlayerInfo tempPlayer;
	private Module subModule;

	private MultiText mtTip;
	/**
	 * teamEffectTime from the handler at the moment mtTip was last built.
	 */
	private long tipTime;
	
	private String[] MENUS={"聊天","查看","队伍操作","退出队伍","交易","好友","战斗","转为团队","分配设置"};
	private String[] SUBMENUS={ "召唤","委任队长","踢出队伍" };
	
	private TeamHandler handler=ConnPool.getTeamHandler();
	
	public void doing()
	{
		// Leaves the screen once the team has emptied, for example after a successful kick has
		// cleaned a team that was left with only the player.
		if(flag!=FLAG_NO_TEAM && players.getCount()==0)
			doBack();
		// Waiting for a server reply: each branch acts only after the handler has set its enable
		// flag, then clears that flag so the reply is handled once.
		if(flag==106)
		{
			if (menuSelectedID == 0) // 召唤
			{
				if (handler.callEnable)
				{
					handler.callEnable = false;
					// Pops the Waiting control that was pushed when the request went out.
					Controls.getInstance().popup();
					// Option 0 shows the handler's description as a tip; option 2 asks whether to
					// buy and use a call scroll; any other option goes straight back to the
					// submenu state.
					if (handler.callOption == 0)
					{
						MessageBox.getTip().initTip(ConnPool.getTeamHandler().callDesc);
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
					}
					//队友不在当前地图
					else if(handler.callOption == 2)
					{
						EventProxy et=EventProxy.createQuery( "你的队友不在当前地图。" + "使用召唤卷轴，即可立即将队友召唤到自己身边。" + "是否购买使用？", (byte) 1);
						EventManager.getInstance().put(et);
						flag = 107;
					}
					else
						flag = 107;
				}
			}
			else if (menuSelectedID == 1) // 委任
			{
				if (handler.appointEnable)
				{
					handler.appointEnable = false;
					StringBuffer sb = new StringBuffer();
					if (handler.appointOption == 0)
					{
						sb.append("委任成功，【");
						sb.append(tempPlayer.name);
						sb.append("】现在是队长。");
					}
					else if (handler.appointOption == 1)
						sb.append("自己没有队伍。");
					else if (handler.appointOption == 2)
						sb.append("自己不是队长。");
					else if (handler.appointOption == 3)
						sb.append("找不到委任对象。");
					else if (handler.appointOption == 4)
						sb.append("你已经是队长了，无须委任。");
					MessageBox.getTip().initTip(sb.toString());
					// Pops the Waiting control before showing the result tip, so that keys reach
					// the tip in state 103.
					Controls.getInstance().popup();
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
			}
			else if (menuSelectedID == 2) // 踢出
			{
				if (handler.excludeEnable)
				{
					handler.excludeEnable = false;
					StringBuffer sb = new StringBuffer();
					if (handler.excludeOption == 0)
					{
						sb.append("已将");
						sb.append(tempPlayer.name);
						sb.append("踢出队伍。");
						// On success the member is removed from the data and the selected row from
						// the list together, so the count check below sees no mismatch.
						players.deleteByRoleID(tempPlayer.roleId);
						if(players.getCount()==1)
							players.clean();
						listLine.deleteSelected();
					}
					else if (handler.excludeOption == 1)
						sb.append("自己没有队伍。");
					else if (handler.excludeOption == 2)
						sb.append("你不是队长，只有队长才能踢人。");
					else if (handler.excludeOption == 3)
						sb.append("找不到这个人，对方可能已下线。");
					else if (handler.excludeOption == 4)
						sb.append("你是队长，不能自己踢自己。如果想离开队伍，请选择退出。");
					//要踢的队友正处于过地图状态
					else if (handler.excludeOption == 5)
						sb.append("对方正在通过地图，请等待对方通过地图后再进行踢出。");
					MessageBox.getTip().initTip(sb.toString());
					Controls.getInstance().popup();
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
			}
		}
		else if(flag==111)
			subModule.doing();
		// Rebuilds the whole screen when team data changed behind the list, such as a member
		// joining or leaving; lastFlag 111 tells init to keep the running sub-module.
		try
		{
			if(players.getCount()!=listLine.getLineCount())
			{
				if(flag==111)
					lastFlag=111;
				Controls.getInstance().clean();
				init();
			}
		}
		catch (Exception e)
		{
		}
		initTeamEffect();
	}

	/**
	 * Clears the Controls stack and drops the references before destroy closes the activity.
	 */
	private void doBack()
	{
		Controls.getInstance().clean();
		
		listLine=null;
		players=null;
		tempPlayer=null;
		destroy();
	}
	
	public void init()
	{
		players=TeamPlayers.getInstance();
		listLine=new ListLine()
		{
			protected int getHeight()
			{
				return 110;
			}
		};
		// One row per member, so a row index is also an index into TeamPlayers in drawLine and in
		// the key handlers.
		listLine.initLine((short)players.getCount(),true);
		if(players.getCount()>0)
		{
			// The game stays paused while the team list is open and is resumed when there is no
			// team.
			GameController.getInstance().setPause(true);

			listLine.setLineCaption(this);
			listLine.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(),11),null);
			listLine.setLineDraw(this);
			Controls.getInstance().put(listLine);
			// After a rebuild during a sub-module the state stays 111 and lastFlag is reset;
			// otherwise browsing starts.
			if(lastFlag != 111)
				flag=101;
			else
				lastFlag = 0;
		}
		else
		{
			GameController.getInstance().setPause(false);
			MessageBox.getTip().initTip("尚未加入任何队伍。");
			Controls.getInstance().put(MessageBox.getTip());
			flag=FLAG_NO_TEAM;
		}
		initTeamEffect();
	}
	
	private void initTeamEffect()
	{
		TeamHandler th=ConnPool.getTeamHandler();
		// Rebuilds the tip only on first use, when the handler's effect time has moved, or when
		// the handler flags an assignment-type change, which is then cleared.
		if(tipTime!=ConnPool.getTeamHandler().teamEffectTime || mtTip==null || th.changeAssignType)
		{
			th.changeAssignType=false;
			byte at=th.assignType;
			String s;
			// Assignment types 0 and 1 each append their own label; any other value appends
			// nothing.
			if(at==0)
				s="队伍分配";
			else if( at==1)
				s="队长分配";
			else
				s="";
			// Wraps the tip to the screen width less 34 pixels.
			mtTip=MultiText.parse(handler.teamEffectDesc+s,Util.MyFont,Consts.SCREEN_W-18-16);
			tipTime=ConnPool.getTeamHandler().teamEffectTime;
		}
	}
	public void keyPressed(int key)
	{
		// Controls is not consulted in state 111, where the sub-module takes the key in the last
		// branch instead.
		KeyResult kr=new KeyResult(2);
		if (flag != 111)
			kr = Controls.getInstance().keyPressed(key);
		// In every state button 1 backs out and button 0 confirms.
		if (flag == FLAG_NO_TEAM)
		{
			if (kr.button == 1)
				doBack();
		}
		else if (flag == 103)
		{
			if (kr.button == 1)
			{
				Controls.getInstance().popup();
				flag = 107;
			}
		}
		else if (flag == 101)
		{
			if (kr.button == 1)
				doBack();
			else if (kr.button == 0)
			{
				// For another member the popup offers chat, view, trade, friend and battle, plus
				// team operations if the player is captain; on the player's own row a captain gets
				// convert (only when TeamPlayers.MAX is 4) and assignment, and every member gets
				// leave.
				menusCount = 0;
				TeamPlayerInfo player = players.get(listLine.getSelectedIndex());
				int meid = RoleContainer.getIns().getHero().getId();
				int captainid = players.getCaption().roleId;
				if (player.roleId != meid)
				{
					menusID[menusCount++] = 0;
					menusID[menusCount++] = 1;
				}
				if (meid == captainid & meid != player.roleId)
					menusID[menusCount++] = 2;//踢出
				if (player.roleId == meid)
				{
					if (meid == captainid && TeamPlayers.MAX == 4)//转为团队
						menusID[menusCount++] = 7;
					if(meid == captainid)//分配设置
						menusID[menusCount++] = 8;
					menusID[menusCount++] = 3;//退出
				}
				if (player.roleId != meid)
				{
					menusID[menusCount++] = 4;//交易
					menusID[menusCount++] = 5;//添加好友
					menusID[menusCount++] = 6;//战斗
				}
				String[] menus = new String[menusCount];
				for (int i = 0; i < menusCount; i++)
					menus[i] = MENUS[menusID[i]];
				PopupMenu.getInstance3().init(menus, Consts.SCREEN_W >> 1, listLine.getCurrentY());
				Controls.getInstance().put(PopupMenu.getInstance3());
				flag = 105;
			}
		}
		else if (flag == 105)
		{
			if (kr.button == 1)
			{
				Controls.getInstance().popup();
				flag = 101;
			}
			else if (kr.button == 0)
			{
				// kr.value is the popup row and menusID turns it into a MENUS index; for a
				// non-captain looking at another member menusID holds 0,1,4,5,6, so row 2 means
				// trade.
				int index = menusID[kr.value];
				menuSelectedID = index;
				TeamPlayerInfo player = players.get(listLine.getSelectedIndex());
				tempPlayer = player;
				if (index == 0)//聊天
				{
					ChatInput.setReceive(player.roleId, player.name);
					ChatInput.setSelectedChannel(3);
					ChatInput.setSendTip((byte) 1);
					ChatInput.getInstance().init();
					subModule = ChatInput.getInstance();
					flag = 111;
				}
				//查看
				else if (index == 1)
				{
					subModule = new EquipProp(player.roleId,(byte)2);
					flag = 111;
				}
				//队伍操作
				else if (index == 2)
				{
					// Replaces the action popup with the submenu; cancelling in state 107 pushes
					// the action popup back.
					Controls.getInstance().popup();
					PopupMenu.getInstance2().init(SUBMENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					Controls.getInstance().put(PopupMenu.getInstance2());
					flag = 107;
				}
				//退出队伍
				else if(index==3)
				{
					MessageBox.getQuery().initQuery("确定要退出队伍吗？");
					Controls.getInstance().put(MessageBox.getQuery());
					// lastFlag records which state a cancelled query returns to.
					lastFlag = 105;
					flag = 104;
				}
				else if(index==4)//交易
				{
					subModule=new InviteModule((byte)3,player.roleId,player.name);
					flag = 111;
				}
				else if(index==5)//好友
				{
					subModule=new AddFriend((byte)0,player.roleId,player.name);
					flag = 111;
				}
				else if(index==6)//邀请战斗
				{
					// The action popup is popped for the battle invite, so backing out of state
					// 111 with menuSelectedID 6 pushes it again.
					Controls.getInstance().popup();
					subModule = new InviteModule((byte)1, player.roleId, player.name,
						Consts.SCREEN_W >> 1,listLine.getCurrentY());
					flag=111;
				}
				else if(index == 7)//转为团队
				{
					subModule = new ConvertToGroup();
					flag = 111;
				}
				else if(index == 8)//分配设置
				{
					subModule = new InviteModule((byte)4,Consts.HALF_SW,listLine.getCurrentY());
					flag = 111;
				}
			}
		}
		else if (flag == 107)
		{
			if (kr.button == 1)
			{
				Controls.getInstance().popup();
				Controls.getInstance().put(PopupMenu.getInstance3());
				flag = 105;
			}
			else if (kr.button == 0)
			{
				TeamPlayerInfo player = players.get(listLine.getSelectedIndex());
				tempPlayer = player;
				// A cancelled query returns to this submenu.
				lastFlag = 107;
				
				//召唤
				if(kr.value == 0)
				{
					menuSelectedID=0;
					StringBuffer sb=new StringBuffer();
					sb.append("你确定要将【").append(player.name).append("】召唤到你身边?");
					MessageBox.getQuery().initQuery(sb.toString());
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
				//委任队长
				else if(kr.value == 1)
				{
					menuSelectedID = 1;
					StringBuffer sb = new StringBuffer();
					sb.append("确定要委任【").append(player.name).append("】为队长吗？");
					MessageBox.getQuery().initQuery(sb.toString());
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
				//踢出队伍
				else if(kr.value == 2)
				{
					menuSelectedID = 2;
					StringBuffer sb = new StringBuffer();
					sb.append("确定要将【").append(player.name).append("】踢出队伍吗？");
					MessageBox.getQuery().initQuery(sb.toString());
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
			}
		}
		else if (flag == 104)
		{
			if (kr.button == 1)
			{
				Controls.getInstance().popup();
				if (lastFlag == 107)
					flag = 107;
				else if (lastFlag == 105)
				{
					flag = 105;
				}
			}
			else if (kr.button == 0)// 进行询问操作，点是时
			{
				Controls.getInstance().popup();
				TeamPlayerInfo player = players.get(listLine.getSelectedIndex());
				TeamHandler handler = ConnPool.getTeamHandler();
				//退出
				if (menuSelectedID == 3)
				{
					// Leaving is not awaited: the local member list is cleared and the screen
					// closed right after the request.
					handler.reqExit();// 请求发出，则清除人员列表以及类中各项数据
					players.clean();
					doBack();
				}
				//召唤
				else if (menuSelectedID == 0)
				{
					Controls.getInstance().put(new Waiting());
					// The enable flag is cleared before the request, so that state 106 reacts only
					// to the reply to this request.
					handler.callEnable = false;
					handler.reqCall(player.roleId);
					flag = 106;
				}
				//委任队长
				else if (menuSelectedID == 1)
				{
					Controls.getInstance().put(new Waiting());
					handler.appointEnable = false;
					handler.reqAppoint(player.roleId);
					flag = 106;
				}
				//踢出队伍
				else if (menuSelectedID == 2)
				{
					tempPlayer = player;
					Controls.getInstance().put(new Waiting());
					handler.excludeEnable = false;
					handler.reqExclude(player.roleId);
					flag = 106;
				}
			}
		}	
		else if(flag==111)
		{
			// Back from the sub-module returns to state 105; apart from the battle invite, the
			// action popup is still on the stack.
			kr=subModule.keyPressed(key);
			if(kr.button==1)
			{
				if(menuSelectedID==6)
					Controls.getInstance().put(PopupMenu.getInstance3());
				flag=105;
			}
		}
	}
	
	public void paint(Graphics g)
	{
		// The sub-module is drawn after the controls so that it overlays them.
		Controls.getInstance().draw(g);
		
		if(flag==111)
			subModule.draw(g);
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney)
	{
		TeamPlayerInfo player = players.get(index);
		HighGraphics.drawString(g, player.name, linex, liney+1, Ability.getProfColor(player.prof));
		// Online members get a white map name and digit style 0; offline members get a grey map
		// name and digit style 5.
		if (player.getIsonline()==1)
		{
			HighGraphics.drawString(g, player.mapName, linex + 120, liney+1,0xffffff);
			UIUtil.drawShuzi(g, 0, player.level,linex + 220,liney+5);
		}
		else
		{
			HighGraphics.drawString(g, player.mapName, linex + 120, liney+1,0x999999);
			UIUtil.drawShuzi(g, 5, player.level,linex + 220,liney+5);
		}
		if(player.isCaptain==1)
			ImagesUtil.drawTeamCaptain(g,linex+242,liney+4);
	}

	@Override
	public void drawLineCaption(Graphics g, int x, int y)
	{
		final AnimiModules animi=ImagesUtil.getAnimiLineCaption();
		animi.drawModule(g, x, y, 0);
		animi.drawModule(g, x+120, y, 9);
		animi.drawModule(g, x+220, y, 2);
		// The tip is drawn only while there are rows; four black copies offset by one pixel
		// diagonally outline the yellow text drawn last.
		if (listLine.getLineCount() > 0)
		{
			int tx=21;
			int ty=Consts.SCREEN_H-Util.fontHeight*4+Util.fontHeight/2;
			HighGraphics.clipScreen(g);
			mtTip.draw(g, tx+1, ty+1, Util.fontHeight,0);
			mtTip.draw(g, tx-1, ty+1, Util.fontHeight,0);
			mtTip.draw(g, tx+1, ty-1, Util.fontHeight,0);
			mtTip.draw(g, tx-1, ty-1, Util.fontHeight,0);
			mtTip.draw(g, tx, ty, Util.fontHeight, 0xfff607);
		}
		if(flag!=FLAG_NO_TEAM)
			UIUtil.drawPressKey(g);
	}
}
