/*
 * Shows a server-paged ranking list in three modes (wrestle, arena, consumption points). In the
 * join and war-sign modes it instead sends one request and shows the reply in an NPC message box.
 * In ranking modes flag moves between 100 (waiting), 102 (focus on the tabs), 101 (focus on a
 * row), 105 (row popup menu) and 111 (a chat, equipment or friend module taking the keys). req()
 * sends a page request and pushes a Waiting control, and doing() swaps in a new ArenaTopListLine
 * once the role handler is ready. drawLine, drawLineCaption and drawLineBottom read the page's
 * parallel arrays from the role handler.
 */
package activity.npc.arena;

import activity.Activity;

import common.Consts;

import control.Control;
import control.Controls;
import control.KeyResult;
import control.ScrollText;
import control.Waiting;
import control.line.ILineBottom;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;
import control.npcquest.NpcMessageBox;

import data.Ability;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatInput;
import module.EquipProp;
import module.Module;

import net.ConnPool;
import net.lorrarix.AthlHandler;
import net.lorrarix.RoleHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

public class ArenaTopList extends Activity implements ILineDraw, ILineCaption, ILineBottom {
	public static final byte BIGFLAG_WRESTLE = 0;
	public static final byte BIGFLAG_ARENA = 1;
	public static final byte BIGFLAG_CONSUMPOINT = 2;
	public static final byte BIGFLAG_JOIN = 3;
	public static final byte BIGFLAG_WARSIGN = 4;
	private Control joinControl;// BIGFLAG_JOIN、BIGFLAG_WARSIGN 的提示框
	private AthlHandler athlHandler = ConnPool.getAthlHandler();
	private RoleHandler handler = ConnPool.getRoleHandler();
	/**
	 * Tab ids passed to UIUtil.initTab; the selected tab becomes option, which is sent with each
	 * request.
	 */
	private byte[] TAB = { 12, 13, 14, 15 };
	private ListLine listLine;
	private Module subModule;
	private String[] MENUS;
	private byte option;
	/**
	 * Zero-based rank of the first row on the current page, moved by lineMax when paging and reset
	 * to 0 on a new tab request.
	 */
	private short reqbeginindex;
	private int winlength;
	private int namelength;// 角色名字的显示宽度
	/**
	 * Width of one digit, used to estimate how wide the number column is.
	 */
	private int numWidth = Util.MyFont.charWidth('5');

	/**
	 * Only the wrestle menu has the third, friend entry, so popup index 2 can occur only in that
	 * mode.
	 */
	public ArenaTopList(byte bigflag) {
		this.bigflag = bigflag;
		if (bigflag == BIGFLAG_ARENA || bigflag == BIGFLAG_CONSUMPOINT) {
			String[] menus = { "私聊", "查看" };
			MENUS = menus;
		} else if (bigflag == BIGFLAG_WRESTLE) {
			String[] menus = { "私聊", "查看", "好友" };
			MENUS = menus;
		}
	}

	public void doing() {
		if (bigflag == BIGFLAG_CONSUMPOINT || bigflag == BIGFLAG_WRESTLE || bigflag == BIGFLAG_ARENA) {
			if (flag == 100) {
				if (handler.wrestleTopListEnable) {
					handler.wrestleTopListEnable = false;

					// Pops the Waiting control that req pushed before the new list goes onto the
					// stack.
					Controls.getInstance().popup();
					listLine = new ArenaTopListLine();
					if (option == 0 && bigflag == BIGFLAG_WRESTLE) {
						listLine.initLine(handler.pagecount, true);
					} else {
						listLine.initLine(handler.pagecount, true, true, handler.pagecount > 0 ? 1 : 0,
								handler.pagecount > 0);
					}

					listLine.setLineCaption(this);
					listLine.setLineDraw(this);
					listLine.setLineBottom(this);
					// -1 leaves no row selected while focus is on the tabs.
					listLine.setSelectedIndex((short) -1);
					Controls.getInstance().put(listLine);

					StringBuffer sb = new StringBuffer();
					// The status line shows the hero's name, the rank ("unknown" when 0) and the
					// mode's score. It scrolls below the list at y = 66 + (fontHeight + 8) *
					// (lineMax + 1), so a 12-pixel font with 6 rows gives 66 + 20 * 7 = 206.
					sb.append(RoleContainer.getIns().getHero().getAbility().name).append("    名次:")
							.append(handler.wrestlerank == 0 ? "未知" : String.valueOf(handler.wrestlerank))
							.append(bigflag == BIGFLAG_WRESTLE ? "    获胜次数:"
									: bigflag == ArenaTopList.BIGFLAG_ARENA ? "    竞技积分:" : "    消费积分:")
							.append(handler.wrestlewin);
					ScrollText.getInstance1().scrollHInit(sb.toString(), 20,
							66 + (Util.fontHeight + 8) * (listLine.getLineMax() + 1), 280, Util.fontHeight);
					// A page turned from the list keeps focus on its first row; requests made from
					// the tabs return focus to the tabs.
					if (lastFlag == 101) {
						listLine.setSelectedIndex((short) 0);
						flag = 101;
					} else {
						flag = 102;
					}
				}
			} else if (flag == 111) {
				subModule.doing();
			}
		} else if (bigflag == BIGFLAG_JOIN) {
			// Join and war-sign modes go straight from waiting to showing the server text.
			if (athlHandler.joinEnable) {
				athlHandler.joinEnable = false;
				joinControl = new NpcMessageBox(npc, athlHandler.joindes);
				flag = 101;
			}
		} else if (bigflag == BIGFLAG_WARSIGN) {
			if (athlHandler.joinWarEnable) {
				athlHandler.joinWarEnable = false;
				joinControl = new NpcMessageBox(npc, athlHandler.joinWarTip);
				flag = 101;
			}
		}
	}

	public void init() {
		if (bigflag == BIGFLAG_CONSUMPOINT || bigflag == BIGFLAG_WRESTLE || bigflag == BIGFLAG_ARENA) {
			UIUtil.initTab(TAB);
			option = UIUtil.getSelectedTab();
			reqbeginindex = 0;
			req();
		} else if (bigflag == BIGFLAG_JOIN) {
			athlHandler.joinEnable = false;
			athlHandler.reqJoin(npc.getX(), npc.getY());
			flag = 100;
		} else if (bigflag == BIGFLAG_WARSIGN) {
			athlHandler.joinWarEnable = false;
			athlHandler.reqJoinWar(npc.getX(), npc.getY());
			flag = 100;
		}
	}

	private void req() {
		handler.wrestleTopListEnable = false;

		// Rows per page fit 140 pixels at fontHeight + 8 each, less one row for the wrestle first
		// tab and two otherwise. A 12-pixel font gives 140 / 20 = 7, so 6 or 5 rows.
		handler.reqOtherTopList(
				bigflag,
				option,
				reqbeginindex,
				(byte) (option == 0 && bigflag == BIGFLAG_WRESTLE ? 140 / (Util.fontHeight + 8) - 1
						: 140 / (Util.fontHeight + 8) - 2));
		Controls.getInstance().put(new Waiting());
		flag = 100;
	}

	public void keyPressed(int key) {
		if (bigflag == BIGFLAG_CONSUMPOINT || bigflag == BIGFLAG_WRESTLE || bigflag == BIGFLAG_ARENA) {
			if (flag == 102) {
				KeyResult kr = UIUtil.tabKeyPressed(key);
				option = UIUtil.getSelectedTab();
				// Back clears every control and closes the screen.
				if (kr.button == 1) {
					Controls.getInstance().clean();
					destroy();
				} else if (kr.button == 0) {
					if (kr.value == 101 || kr.value == 97) {
						// Focus moves into the list only when the page has rows.
						if (option < 4 && handler.pagecount > 0) {
							listLine.setSelectedIndex((short) 0);
							flag = 101;
						}
					} else if (kr.value == 98) {
						// Both clear the old list and restart from the first row with the current
						// tab.
						Controls.getInstance().clean();
						reqbeginindex = 0;
						lastFlag = 102;
						req();
					} else if (kr.value == 99) {
						Controls.getInstance().clean();
						reqbeginindex = 0;
						lastFlag = 102;
						req();
					}
				}
			} else if (flag == 101) {
				// 第一行时回到标签栏
				if (key == 3 && listLine.getSelectedIndex() == 0) {
					listLine.setSelectedIndex((short) -1);
					flag = 102;
				} else {
					Controls.getInstance().keyPressed(key);
					switch (key) {
					// Paging drops the current list before requesting. With 6 rows and a total of
					// 14, the start goes 0, 6, 12; since 12 + 6 is not below 14, no further page
					// is asked for.
					case 0:
						if (reqbeginindex > 0) {
							reqbeginindex -= listLine.getLineMax();
							Controls.getInstance().popup();
							lastFlag = 101;
							req();
						}
						break;
					case 2:
						if (reqbeginindex + listLine.getLineMax() < handler.totalcount) {
							reqbeginindex += listLine.getLineMax();
							Controls.getInstance().popup();
							lastFlag = 101;
							req();
						}
						break;
					case 22:
						listLine.setSelectedIndex((short) -1);
						flag = 102;
						break;
					case 5:
					case 21:
						// The menu opens only on a row whose id is positive.
						if (listLine.getLineCount() > 0 && handler.wrestleids[listLine.getSelectedIndex()] > 0) {
							PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
							flag = 105;
						}
						break;
					}
				}
			} else if (flag == 105) {
				KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
				if (kr.button == 1) {
					flag = 101;
				} else if (kr.button == 0) {
					// The selected row's id and name go to the chosen module: chat on channel 3,
					// the equipment viewer, or a friend request.
					int index = kr.value;
					if (index == 0) {
						ChatInput.setReceive(handler.wrestleids[listLine.getSelectedIndex()],
								handler.wrestlenames[listLine.getSelectedIndex()]);
						ChatInput.setSelectedChannel(3);
						ChatInput.setSendTip((byte) 1);
						ChatInput.getInstance().init();
						subModule = ChatInput.getInstance();
						flag = 111;
					} else if (index == 1) {
						subModule = new EquipProp(handler.wrestleids[listLine.getSelectedIndex()], (byte) 5);
						flag = 111;
					} else if (index == 2) {
						subModule = new AddFriend((byte) 0, handler.wrestleids[listLine.getSelectedIndex()],
								handler.wrestlenames[listLine.getSelectedIndex()]);
						flag = 111;
					}
				}
			} else if (flag == 111) {
				// Back from the sub module returns focus to the list.
				if (subModule.keyPressed(key).button == 1) {
					flag = 101;
				}
			}
		} else if (bigflag == BIGFLAG_JOIN || bigflag == BIGFLAG_WARSIGN) {
			if (flag == 101) {
				if (key == 22 || key == 5 || key == 21) {
					destroy();
				}
			}
		}
	}

	public void drawLineBottom(Graphics g, int x, int y) {
		// The status scroller and key hint are hidden while a page is loading.
		if (flag != 100) {
			ScrollText.getInstance1().drawScroll(g);
			UIUtil.drawPressKey(g);
		}
	}

	public void paint(Graphics g) {
		if (bigflag == BIGFLAG_CONSUMPOINT || bigflag == BIGFLAG_WRESTLE || bigflag == BIGFLAG_ARENA) {
			// Tabs are highlighted only while they have focus; the popup and sub module draw over
			// the list.
			UIUtil.drawTabs(g, flag == 102);
			Controls.getInstance().draw(g);
			if (flag == 105) {
				PopupMenu.getInstance1().draw(g);
			}
			if (flag == 111) {
				subModule.draw(g);
			}
		} else if (bigflag == BIGFLAG_JOIN || bigflag == BIGFLAG_WARSIGN) {
			if (flag == 100) {
				UIUtil.drawNetWaiting(g);
			} else if (flag == 101) {
				joinControl.draw(g);
				UIUtil.drawPressKey(g);
				ImagesUtil.drawButtons(g);
			}
		}
	}

	public void drawLine(Graphics g, int index, int linex, int liney) {
		// Rank is reqbeginindex + index + 1, so row 0 of a page starting at 12 shows 13. On the
		// first tab a negative id gives a row with rank and name only. Other rows add a camp icon
		// centred by (fontHeight - 15) / 2, a name coloured by profession, and the number column.
		if (option == 0 && handler.wrestleids[index] < 0) {
			HighGraphics.drawString(g, (reqbeginindex + index + 1) + "", linex, liney, 0xffd700);
			HighGraphics.drawString(g, handler.wrestlenames[index], linex + 30, liney, 0xffffff);
		} else {
			HighGraphics.drawString(g, (reqbeginindex + index + 1) + "", linex, liney, 0xffd700);
			ImagesUtil.drawWarCampIcon(g, linex + 30, (Util.fontHeight - 15) / 2 + liney,
					(byte) (handler.wrestleraces[index] - 1));
			HighGraphics.drawString(g, handler.wrestlenames[index], linex + 45, liney,
					Ability.getProfColor(handler.wrestleprofs[index]));
			// Widths are estimates: digits times numWidth and characters times fontWidth. With
			// linex 20 and four 6-pixel digits, 20 + 225 + 24 = 269 keeps the column. With linex
			// 60, 60 + 225 + 24 = 309 moves it, using anchor 24 (top-right) at 300 or drawing just
			// after the name.
			winlength = Integer.toString(handler.wrestlewins[index]).length() * numWidth;
			namelength = handler.wrestlenames[index].length() * Util.fontWidth;
			// 数值列超出300时改变绘制位置
			if (linex + 225 + winlength > 300) {
				// 名字加数值也超出时紧跟名字绘制，否则右对齐到300
				if (linex + 45 + namelength + winlength > 300) {
					HighGraphics.drawString(g, handler.wrestlewins[index] + "", linex + 47 + namelength, liney, 0xffffff);
				} else {
					HighGraphics.drawString(g, handler.wrestlewins[index] + "", 300, liney, 24, 0xffffff);
				}
			} else {
				HighGraphics.drawString(g, handler.wrestlewins[index] + "", linex + 225, liney, 0xffffff);
			}
		}
	}

	public void drawLineCaption(Graphics g, int x, int y) {
		AnimiModules animi = ImagesUtil.getAnimiLineCaption();
		// Caption modules sit at the row columns' offsets (0, 30, 225); the first and last are
		// picked by mode and tab.
		animi.drawModule(g, x, y, option == 0 && bigflag == BIGFLAG_WRESTLE ? 28 : 16);
		animi.drawModule(g, x + 30, y, 0);
		animi.drawModule(g, x + 225, y, bigflag == BIGFLAG_WRESTLE ? 29 : bigflag == ArenaTopList.BIGFLAG_ARENA ? 39
				: 38);
	}

	/**
	 * Page numbers come from the server total: 14 rows at 6 per page give (14 + 5) / 6 = 3 pages,
	 * and a start of 12 is page 12 / 6 + 1 = 3.
	 */
	private class ArenaTopListLine extends ListLine {
		public int getTotalPage() {
			return (handler.totalcount + lineMax - 1) / lineMax;
		}

		public int getCurrentPage() {
			return reqbeginindex / lineMax + 1;
		}
	}
}
