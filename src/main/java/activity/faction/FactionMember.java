/*
 * Shows a faction screen with five views chosen by bigflag: the member list, the faction's
 * contribution ranking, benefits, the permission table, and a member list for passing on the
 * chairman post. Each view sends a request through the shared FactionHandler in doRequest, puts up
 * a Waiting control and sets flag 100. doing() is then polled; once the handler raises the
 * matching Enable flag, it copies the handler's data into a FactionLine and moves to flag 101. Key
 * presses go to the tab bar while isTab is set, to a sub-module when flag is 111, and otherwise to
 * a per-view handler that moves flag through popup menu, submenu, confirmation, pending-request
 * and tip states. Rows, caption and footer are drawn back through the ILineDraw, ILineCaption and
 * ILineBottom callbacks, which read the handler's arrays directly.
 */
package activity.faction;

import activity.Activity;
import activity.TipActivity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.Waiting;
import control.line.ILineBottom;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.Ability;
import data.faction.MemberInfo;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.InviteModule;

import net.ConnPool;
import net.lorrarix.FactionHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 公会 -> 成员列表
 * 
 * 公会 -> 成员列表 -> 查看
 */
public class FactionMember extends Activity implements ILineDraw, ILineCaption, ILineBottom {
	/**
	 * The list control for the current view, recreated on each reply; its selected index is the
	 * key into infos, the handler arrays and benefits.
	 */
	private FactionLine listLine;
	/**
	 * Set from ConnPool in doRequest; doing() and the draw callbacks read it, so they rely on
	 * doRequest having run first.
	 */
	private FactionHandler handler;
	/**
	 * Popup entries whose positions are the kr.value cases in keyPressedMenu (0 chat through 6
	 * kick); changeMenu swaps in a two-entry list on the pass view.
	 */
	private String[] MENUS = { "聊天", "查看", "组队", "好友", "社交", "任免", "踢出" };
	private String[] MENUS_SOCIAL = { "交易", "黑名" };
	private String[] MENUS_CHAT = { "私聊", "动作" };
	/**
	 * Flag value while the chat or social submenu is open.
	 */
	private byte FLAG_MENU_SUB = 0;
	/**
	 * Module that owns input and drawing while flag is 111; it is created from a menu choice, and
	 * lastFlag records where to return when it reports button 1.
	 */
	private module.Module subModule;
	// tab
	public static final byte BIGFLAG_MEMBER = 0;
	public static final byte BIGFLAG_TOPLIST = 1;
	public static final byte BIGFLAG_BENEFITS = 2;
	public static final byte BIGFLAG_PERMISSION = 3;
	public static final byte BIGFLAG_PASS = 4;
	/**
	 * State while a kick request is pending; doing() waits on handler.kickEnable.
	 */
	private byte FLAG_DOING_KICK = 9;
	/**
	 * beginIndex is the offset of the page on screen, and reqBeginIndex is the offset asked for.
	 * The requested offset is copied into beginIndex only when the reply arrives, so paging bounds
	 * follow the loaded page.
	 */
	private short beginIndex;
	private short reqBeginIndex;
	/**
	 * Rows of the last member or ranking reply, indexed by the list's selected index.
	 */
	private MemberInfo[] infos;
	/**
	 * Scratch reference to one member; drawLine overwrites it for every painted row, so key
	 * handlers reload it from the selected index before use.
	 */
	private MemberInfo info;
	/**
	 * Footer text with the online count, drawn under the member list.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * State while a chairman-transfer request is pending.
	 */
	private byte FLAG_PASS = 10;
	/**
	 * TABLE1 feeds the four-tab bar of the normal views; TABLE2 has one entry for the pass view,
	 * which only ever shows tab 0.
	 */
	private final byte[] TABLE1 = new byte[] { 0x35, 0x1d, -0x0C, -0x12 };
	private final byte[] TABLE2 = new byte[] { 0x69 };
	/**
	 * True while focus is on the tab bar rather than the list; it starts true.
	 */
	private boolean isTab;
	/**
	 * Record count used for page bounds and getTotalPage; it is lowered by one locally after a
	 * successful kick.
	 */
	private short totalCount;
	/**
	 * Records which submenu is open: 0 for chat and 5 for social, matching the popup positions
	 * that open them.
	 */
	private int bigIndex;
	/**
	 * For each permission row, the index of the option currently in force; built by initShow.
	 */
	private byte[] showList;

	/**
	 * Starts on the tab given by bigflag, with focus on the tab bar; init sends the first request.
	 */
	public FactionMember(byte bigflag) {
		this.bigflag = bigflag;
		isTab = true;
	}

	/**
	 * Picks the popup entries for the view: transfer and view on the pass view, the seven member
	 * actions otherwise. It runs at the end of every doRequest, so the menu follows tab switches.
	 */
	private void changeMenu() {
		switch (bigflag) {
		case BIGFLAG_PASS:
			MENUS = new String[] { "传位", "查看" };
			break;
		default:
			MENUS = new String[] { "聊天", "查看", "组队", "好友", "社交", "任免", "踢出" };
			break;
		}

	}

	/**
	 * Polls the handler for the reply the current view is waiting on. Each Enable flag is cleared
	 * as soon as it is seen, so a reply is consumed only once.
	 */
	public void doing() {
		switch (bigflag) {
		// 成员列表
		case BIGFLAG_PERMISSION:
		case BIGFLAG_PASS:
		case BIGFLAG_MEMBER:
			if (bigflag == BIGFLAG_PERMISSION) {
				// The permission view needs three replies: checkduty resolves the player's own
				// duty name from the duty key, and the list is built only once both the qualify
				// and power-structure replies are in.
				if (flag == 100) {
					if (handler.checkdutyEnable) {
						handler.checkdutyEnable = false;
						
						for (int i = 0;i < handler.checkdutySize;i ++) {
							// Linear search with no break, so if keys repeat, the last matching
							// name wins.
							if (handler.changenoticeDutyKey == handler.checkdutyKeys[i]) {
								handler.changenoticeDutyName = handler.checkdutyNames[i];
							}
						}
						
					}
					if (handler.checkqualifyEnable && handler.powerStructEnable) {
						handler.checkqualifyEnable = false;
						// showList must be filled before the list is sized from its length.
						initShow();
						Controls.getInstance().clean();
						listLine = new FactionLine();
						totalCount = (short) showList.length;
						listLine.initLine((short) showList.length, true, 0x24);
						listLine.setLineCaption(this);
						listLine.setLineDraw(this);
						// -1 leaves no row selected until focus moves from the tab bar into the
						// list.
						listLine.setSelectedIndex((short) -1);
						Controls.getInstance().put(listLine);
						flag = 101;
					}
					
				}
			}
			// Handles replies for both the member and pass views; the row count passed to initLine
			// is the page count from the reply, not totalCount.
			if (flag == 100) {
				// 回应request请求
				if (handler.viewMemberEnable) {
					handler.viewMemberEnable = false;
					Controls.getInstance().clean();
					listLine = new FactionLine();
					infos = handler.viewMemberInfos;
					totalCount = handler.viewMemberCount;
					// Committing the requested offset only now keeps the paging keys working from
					// the page actually on screen.
					beginIndex = reqBeginIndex;
					listLine.initLine(handler.viewMemberPagecount, true);
					listLine.setLineCaption(this);
					listLine.setLineDraw(this);
					listLine.setSelectedIndex((short) -1);
					Controls.getInstance().put(listLine);
					if (bigflag == BIGFLAG_MEMBER) {
						sb.delete(0, sb.length());
						// For example, 12 online members gives "(当前12人在线)".
						sb.append("(当前" + handler.viewMemberOnlineCount + "人在线)");
					}
					flag = 101;
				}
			} else if (flag == 111) {
				// While a sub-module is open, it is ticked here instead of polling the handler.
				subModule.doing();
			} else if (flag == FLAG_PASS && bigflag != BIGFLAG_MEMBER) {
				if (handler.newChairmanEnable) {
					handler.newChairmanEnable = false;
					// popup removes the Waiting control pushed when the transfer was sent; the
					// handler's outcome text is then shown as a tip.
					Controls.getInstance().popup();
					show(new TipActivity(handler.newChairmanDesc));
					flag = 105;
				}
			} else if (flag == FLAG_DOING_KICK && bigflag == BIGFLAG_MEMBER) {
				// request 回应
				if (handler.kickEnable) {
					handler.kickEnable = false;
					if (ConnPool.getFactionHandler().kickOption == 0) {
						// Reads the member before the row is deleted, so the name and online state
						// below refer to the removed member.
						info = infos[listLine.getSelectedIndex()];
						MessageBox.getTip().initTip("已将" + info.name + "踢出公会");
						handler.deleteMemberList(listLine.getSelectedIndex());
						listLine.deleteSelected();
						Controls.getInstance().put(MessageBox.getTip());
						// Only an online member lowers the online count, and the footer is
						// rebuilt, e.g. 12 becomes "(当前11人在线)".
						if (info.onLine == 1) {
							handler.viewMemberOnlineCount -= 1;
							sb.delete(0, sb.length());
							sb.append("(当前" + handler.viewMemberOnlineCount + "人在线)");
						}
						totalCount--;
						flag = 103;
					} else if (ConnPool.getFactionHandler().kickOption == 1) {
						MessageBox.getTip().initTip(handler.kickDesc);
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
					}
				}
			}
			break;
		// 本公会排行
		case BIGFLAG_TOPLIST:
			if (flag == 100) {
				if (handler.toplistEnable) {
					handler.toplistEnable = false;
					Controls.getInstance().clean();

					totalCount = handler.toplistCount;

					infos = handler.toplistInfos;
					listLine = new FactionLine();
					beginIndex = reqBeginIndex;
					// This list gets a bottom area, which drawLineBottom fills with the scrolling
					// summary built below.
					listLine.initLine(handler.toplistPagecount, true, true,
					(handler.toplistPagecount > 0 ? 1 : 0), handler.toplistPagecount > 0 ? true : false);
					listLine.setLineCaption(this);
					listLine.setLineDraw(this);
					listLine.setSelectedIndex((short) -1);
					listLine.setLineBottom(this);
					Controls.getInstance().put(listLine);
					// This local buffer hides the field, so the member footer text stays
					// unchanged.
					StringBuffer sb = new StringBuffer();
					// 账号 贡献 名次
					if (handler.toplistrank == 0) {
						sb.append(RoleContainer.getIns().getHero().getAbility().name + "       " + "贡献:" + handler.toplistscore + "     名次:未知");
					} else {
						sb.append(RoleContainer.getIns().getHero().getAbility().name + "       " + "贡献:" + handler.toplistscore + "     名次:"
								+ handler.toplistrank);
					}
					// The summary sits one row below the list: with Util.fontHeight 12 and lineMax
					// 6, y is 20 * 7 + 66 = 206, at width 280.
					ScrollText.getInstance1().scrollHInit(sb.toString(), 20, (Util.fontHeight + 8) * (listLine.getLineMax() + 1) + 66, 280, Util.fontHeight);
					flag = 101;
				}
			} else if (flag == 111) {
				subModule.doing();
			} else if (flag == FLAG_DOING_KICK) {
				// request 回应
				if (handler.kickEnable) {
					handler.kickEnable = false;
					if (ConnPool.getFactionHandler().kickOption == 0) {
						// Same success and refusal handling as the member view, but the row is
						// removed from the ranking and the online count is left alone.
						info = infos[listLine.getSelectedIndex()];
						MessageBox.getTip().initTip("已将" + info.name + "踢出公会");
						handler.deleteTopList(listLine.getSelectedIndex());
						listLine.deleteSelected();
						Controls.getInstance().put(MessageBox.getTip());
						totalCount--;
						flag = 103;
					} else if (ConnPool.getFactionHandler().kickOption == 1) {
						MessageBox.getTip().initTip(handler.kickDesc);
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
					}
				}
			}
			break;
		// 公会福利
		case BIGFLAG_BENEFITS:
			if (flag == 100) {
				if (handler.benefitsEnable) {
					handler.benefitsEnable = false;
					Controls.getInstance().clean();
					listLine = new FactionLine();
					// Benefits come in one reply, so the list holds all of them and getCurrentPage
					// uses lineOff instead of beginIndex.
					totalCount = (short) handler.benefits.length;
					listLine.initLine((short) handler.benefits.length, true, 0x24);
					listLine.setLineCaption(this);
					listLine.setLineDraw(this);
					listLine.setSelectedIndex((short) -1);
					Controls.getInstance().put(listLine);
					sb.delete(0, sb.length());
					sb.append("(当前" + handler.viewMemberOnlineCount + "人在线)");
					flag = 101;
				}
			}
			break;
		}
	}

	/**
	 * Every entry starts from offset 0. The pass view shows a one-tab bar fixed on tab 0; the
	 * others select the tab equal to bigflag.
	 */
	public void init() {
		beginIndex = 0;
		reqBeginIndex = 0;
		doRequest();
		if (bigflag == BIGFLAG_PASS) {
			UIUtil.initTab(TABLE2);
			UIUtil.setSelectedTab(0);
		} else {
			UIUtil.initTab(TABLE1);
			UIUtil.setSelectedTab(bigflag);
		}
	}

	/**
	 * Sends the request for the current view and enters waiting state 100. Each Enable flag is
	 * cleared before its request, so an earlier reply is not taken for the new one.
	 */
	private void doRequest() {
		// A duty key of -1 clears the controls and destroys the activity.
		if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
			Controls.getInstance().clean();
			destroy();
		}
		switch (bigflag) {
		// 成员列表
		case BIGFLAG_MEMBER:
			handler = ConnPool.getFactionHandler();
			handler.viewMemberEnable = false;
			// A throwaway list with no rows is built only to read getLineMax. Member pages hold
			// one row fewer than that, e.g. lineMax 8 asks for 7 members.
			listLine = new FactionLine();
			listLine.initLine((short) 0, true);
			handler.reqViewMembers(reqBeginIndex, (byte) (listLine.getLineMax() - 1));
			Controls.getInstance().put(new Waiting());
			flag = 100;
			break;
		// 本公会排行
		case BIGFLAG_TOPLIST:
			handler = ConnPool.getFactionHandler();
			handler.toplistEnable = false;
			// The ranking asks for 6 rows per request.
			handler.reqTopList(reqBeginIndex, (byte) 6);
			Controls.getInstance().put(new Waiting());
			flag = 100;
			break;
		// 公会福利
		case BIGFLAG_BENEFITS:
			handler = ConnPool.getFactionHandler();
			handler.benefitsEnable = false;
			handler.reqBenefits();
			Controls.getInstance().put(new Waiting());
			flag = 100;
			break;

		case BIGFLAG_PERMISSION:
			handler = ConnPool.getFactionHandler();

			// Power structure, duty names and the qualification for the player's own duty key are
			// requested together; doing() waits for all three.
			handler.reqPowerStruct();

			handler.checkdutyEnable = false;
			handler.checkqualifyEnable = false;
			handler.reqCheckDuty();
			handler.reqCheckQualify(handler.changenoticeDutyKey);
			Controls.getInstance().put(new Waiting());
			flag = 100;
			break;
			// 传位
		case BIGFLAG_PASS:
			handler = ConnPool.getFactionHandler();
			handler.viewMemberEnable = false;
			// The pass view asks for a fixed 7 members, the page size its paging keys and
			// getTotalPage use.
			handler.reqViewMembers(reqBeginIndex, (byte) (7));
			Controls.getInstance().put(new Waiting());
			flag = 100;
			break;

		default:
			break;
		}
		// On the other views, an existing list is emptied so no old rows show while waiting.
		if (bigflag != BIGFLAG_MEMBER) {
			if (listLine != null) {
				listLine.initLine((short) 0, true);
			}
		}
		changeMenu();
	}

	/**
	 * A tab-bar value of 101 or 97 moves focus into the list at its first visible row. Any other
	 * result switches view only when the selected tab has changed, and then requests its data.
	 */
	private void keyPressedTab(int key) {
		KeyResult kr = UIUtil.tabKeyPressed(key);
		switch (kr.button) {
		// tab选定
		case 0:
			if (kr.value == 101 || kr.value == 97) {
				listLine.setSelectedIndex(listLine.getLineOff());// 指定选中
				isTab = false;
			} else {
				if (bigflag != UIUtil.getSelectedTab()) {
					bigflag = UIUtil.getSelectedTab();
					doRequest();
				}
			}
			break;
		}
	}

	/**
	 * Routes a key by focus: tab bar first, then an open sub-module, then the handler for the
	 * view. Key 22 on the tab bar closes the activity.
	 */
	public void keyPressed(int key) {
		// 按钮位置
		if (isTab) {
			switch (key) {
			case 22:
				Controls.getInstance().clean();
				destroy();
				break;
			default:
				keyPressedTab(key);
			}
		}
		// 各个处理
		else if (flag == 111) {
			KeyResult kr = subModule.keyPressed(key);
			// Button 1 means the sub-module has finished. Member and ranking views return to the
			// menu recorded in lastFlag; the pass view makes the control stack visible again and
			// reopens its menu.
			if (kr.button == 1) {
				if (bigflag == BIGFLAG_MEMBER || bigflag == BIGFLAG_TOPLIST) {
					if (lastFlag == 105)
						flag = 105;
					else if (lastFlag == FLAG_MENU_SUB) {
						flag = FLAG_MENU_SUB;
					}
				} else if (bigflag == BIGFLAG_PASS) {
					Controls.getInstance().setVisible(true);
					flag = 105;
				}
			}
		} else {
			switch (bigflag) {
			case BIGFLAG_MEMBER: // 成员列表
			case BIGFLAG_TOPLIST: // 本公会排行
				memberKeyPressed(key);
				break;
			case BIGFLAG_BENEFITS:// 公会福利
				benefitsKeyPressed(key);
				break;
			case BIGFLAG_PERMISSION:// 权限
				permissionKeyPressed(key);
				break;
			case BIGFLAG_PASS:// 传位
				passKeyPressed(key);
				break;

			}
		}

	}

	/**
	 * The permission table can only be scrolled: key 3 on the first row and key 22 both return
	 * focus to the tabs, and other keys go to the list.
	 */
	private void permissionKeyPressed(int key) {
		if (3 == key) {
			if (listLine.getSelectedIndex() == 0) {
				listLine.setSelectedIndex((short) -1);
				isTab = true;
				return;
			}
		} else if (22 == key) {
			keyCancelMain();
			return;
		}
		Controls.getInstance().keyPressed(key);
	}

	/**
	 * Key 3 on the first row hands focus back to the tab bar; in state 105, keys go to the shared
	 * popup.
	 */
	private void benefitsKeyPressed(int key) {
		if (flag == 101) {
			if (3 == key && listLine.getSelectedIndex() == 0) {
				listLine.setSelectedIndex((short) -1);
				isTab = true;
			} else {
				Controls.getInstance().keyPressed(key);
				keyPressedMain(key);
			}
		} else if (flag == 105) {
			KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
			keyPressedMenu(kr);
		}
	}

	private void memberKeyPressed(int key) {
		KeyResult kr;
		// Answer to the kick query: yes sends the kick for the selected member and waits in
		// FLAG_DOING_KICK; no returns to the menu.
		if (flag == 104) {
			kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {// yes
				info = infos[listLine.getSelectedIndex()];
				handler.kickEnable = false;
				ConnPool.getFactionHandler().reqKick(info.id);
				flag = FLAG_DOING_KICK;
			} else if (kr.button == 1) {// no
				flag = 105;
			}
		}
		if (flag == 101) {
			if (3 == key && listLine.getSelectedIndex() == 0) {
				listLine.setSelectedIndex((short) -1);
				isTab = true;
			} else {
				Controls.getInstance().keyPressed(key);
				keyPressedMain(key);
			}
		} else if (flag == 105) {
			kr = PopupMenu.getInstance1().keyPressed(key);
			keyPressedMenu(kr);
		} else if (flag == FLAG_MENU_SUB) {
			kr = PopupMenu.getInstance2().keyPressed(key);
			keyPressedMenuSub(kr);
		} else if (flag == 103) {
			if (MessageBox.getTip().keyPressed(key).button == 1) {
				Controls.getInstance().popup();
				if (listLine.getLineCount() > 0)
					flag = 105;
				else
					flag = 101;
			}
		}
	}

	/**
	 * In this view the query and the popup are pushed onto the control stack, so keys reach them
	 * through Controls rather than through the singletons directly.
	 */
	private void passKeyPressed(int key) {
		KeyResult kr;
		if (flag == 104) {
			kr = Controls.getInstance().keyPressed(key);
			// Key 21 alone confirms: the member is taken from viewMemberInfos, the transfer is
			// sent, and a Waiting control replaces the query.
			if (key == 21) {// yes
				Controls.getInstance().popup();
				info = handler.viewMemberInfos[listLine.getSelectedIndex()];
				ConnPool.getFactionHandler().reqNewChairman(info.id);
				Controls.getInstance().put(new Waiting());
				flag = FLAG_PASS;
			} else if (kr.button == 1) {// no
				Controls.getInstance().popup();
				flag = 105;
			}
		}
		if (flag == 101) {
			if (3 == key && listLine.getSelectedIndex() == 0) {
				listLine.setSelectedIndex((short) -1);
				isTab = true;
			} else {
				Controls.getInstance().keyPressed(key);
				keyPressedMain(key);
			}
		} else if (flag == 105) {
			kr = Controls.getInstance().keyPressed(key);
			keyPressedMenu(kr);
		}
	}

	/**
	 * Acts on a choice from the main popup; kr.button 1 closes it, and 0 carries the entry index
	 * in kr.value.
	 */
	private void keyPressedMenu(KeyResult kr) {
		if (bigflag == BIGFLAG_MEMBER || bigflag == BIGFLAG_TOPLIST) {
			if (kr.button == 1) {
				flag = 101;
			} else if (kr.button == 0) {
				switch (kr.value) {

				// 聊天
				case 0:
					// The submenu opens at the horizontal middle of the screen, at the selected
					// row's height; bigIndex remembers which submenu it is.
					PopupMenu.getInstance2().init(MENUS_CHAT, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					bigIndex = 0;
					flag = FLAG_MENU_SUB;
					break;
				// 查看
				case 1:
					info = infos[listLine.getSelectedIndex()];
					subModule = new EquipProp(info.id, (byte) 3);
					// lastFlag keeps 105, so closing the sub-module returns to this menu.
					lastFlag = flag;
					flag = 111;
					break;
				// 组队
				case 2:
					info = infos[listLine.getSelectedIndex()];
					subModule = new InviteModule((byte) 2, info.id, info.name);
					lastFlag = flag;
					flag = 111;
					break;

				// 好友
				case 3:
					info = infos[listLine.getSelectedIndex()];
					subModule = new AddFriend((byte) 0, info.id, info.name);
					lastFlag = flag;
					flag = 111;
					break;

				// 社交
				case 4:
					PopupMenu.getInstance2().init(MENUS_SOCIAL, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					bigIndex = 5;
					flag = FLAG_MENU_SUB;
					break;

				case 5:
					info = infos[listLine.getSelectedIndex()];
					// 判断自身权限
					if (handler.changenoticeDutyKey != 0) {
						MessageBox.getTip().initTip("你不是会长,没有权利这么做");
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
						break;
					}
					// 不能任免自己
					if (info.dutyID == 0 && info.id == RoleContainer.getIns().getHero().getId()) {
						MessageBox.getTip().initTip("你不能任免自己");
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
						break;
					}
					if (handler.changenoticeDutyKey == 0) // 会长
					{
						show(new FactionChildMenu(info, listLine.getSelectedIndex(), (byte) 1));
						flag = 105;
					}
					break;

				// 踢出
				case 6:
					info = infos[listLine.getSelectedIndex()];
					// This query is drawn by paint rather than pushed onto the control stack; its
					// answer is read in state 104.
					MessageBox.getQuery().initQuery("确认将" + info.name + "踢出公会？这么做后他的公会贡献与公会荣誉也将被清除。");
					flag = 104;
					break;
				}
			}
		} else if (bigflag == BIGFLAG_PASS) {// 传位
			if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			} else if (kr.button == 0) {
				int index = kr.value;
				if (index == 0) {
					info = infos[listLine.getSelectedIndex()];
					// Duty 0 marks the current chairman, who cannot transfer the post to
					// themselves.
					if (info.dutyID == 0) { // 已经是会长
						show(new TipActivity("你已经是会长，不需要传位给自己"));
						flag = 105;
					} else {
						MessageBox.getQuery().initQuery("确认将会长职务传给" + info.name);
						// Unlike the kick query, this one is pushed onto the control stack, so
						// passKeyPressed reaches it through Controls.
						Controls.getInstance().put(MessageBox.getQuery());
						flag = 104;
					}
				} else if (index == 1) { // 查看
					info = infos[listLine.getSelectedIndex()];
					subModule = new EquipProp(info.id, (byte) 3);
					lastFlag = flag;
					flag = 111;
				}
			}

		}
	}

	/**
	 * Acts on a submenu choice; button 1 returns to the main popup, and a negative index is
	 * ignored.
	 */
	private void keyPressedMenuSub(KeyResult kr) {
		if (kr.button == 1) {
			flag = 105;
		} else if (kr.button == 0) {
			int index = kr.value;
			if (index < 0)
				return;
			// 聊天
			if (bigIndex == 0) {
				if (index == 0) { // 私聊
					info = infos[listLine.getSelectedIndex()];
					ChatInput.setReceive(info.id, info.name);
					// Private chat uses channel 3, with the selected member as the receiver.
					ChatInput.setSelectedChannel(3);
					ChatInput.setSendTip((byte) 1);
					ChatInput.getInstance().init();
					subModule = ChatInput.getInstance();
					flag = 111;
				} else if (index == 1) { // 动作
					ChatAction action = null;
					// This local hides the field, so the info field keeps its earlier value.
					MemberInfo info = infos[listLine.getSelectedIndex()];
					action = new ChatAction(info.id, (byte) 3);
					subModule = action;
					lastFlag = flag;
					flag = 111;
				}
			}

			// 社交
			else if (bigIndex == 5) {
				if (index == 0) { // 交易
					info = infos[listLine.getSelectedIndex()];
					subModule = new InviteModule((byte) 3, info.id, info.name);
					lastFlag = flag;
					flag = 111;
				} else if (index == 1) {// 黑名
					info = infos[listLine.getSelectedIndex()];
					subModule = new AddFriend((byte) 1, info.id, info.name);
					lastFlag = flag;
					flag = 111;
				}

			}
		}

	}

	/**
	 * Clears the selection and hands focus back to the tab bar.
	 */
	private void keyCancelMain() {
		listLine.setSelectedIndex((short) -1);
		isTab = true;
	}

	/**
	 * Handles list keys per view: 0 and 2 page back and forward, 5 and 21 open the action popup or
	 * the benefit detail, and 22 leaves the list.
	 */
	private void keyPressedMain(int key) {
		if (bigflag == BIGFLAG_MEMBER) {
			switch (key) {
			case 0:
				if (beginIndex > 0) {
					// Member pages hold lineMax - 1 rows: with lineMax 8 and beginIndex 14, key 0
					// asks from 7, and key 2 asks from 21 only if 21 < totalCount.
					reqBeginIndex = (short) (beginIndex - (listLine.getLineMax() - 1));
					doRequest();
				}
				break;
			case 2:
				if (beginIndex + listLine.getLineMax() - 1 < totalCount) {
					reqBeginIndex = (short) (beginIndex + listLine.getLineMax() - 1);
					doRequest();
				}
				break;
			case 5:
			case 21:
				if (listLine.getLineCount() > 0) {
					PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					flag = 105;
				}
				break;
			case 22:
				keyCancelMain();
				break;
			}
		} else if (bigflag == BIGFLAG_TOPLIST) {
			switch (key) {
			case 0:
				if (beginIndex > 0) {
					// The toplist tab pages by the full lineMax; the pass tab pages by the 7 rows it requests.
					reqBeginIndex = (short) (beginIndex - listLine.getLineMax());
					doRequest();
				}
				break;
			case 2:
				if (beginIndex + listLine.getLineMax() < totalCount) {
					reqBeginIndex = (short) (beginIndex + listLine.getLineMax());
					doRequest();
				}
				break;
			case 5:
			case 21:
				if (listLine.getLineCount() > 0) {
					PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					flag = 105;
				}
				if (bigflag == BIGFLAG_PASS) {// 传位
					Controls.getInstance().put(PopupMenu.getInstance1());
					flag = 105;
				}
				break;
			case 22:
				// On the ranking view, key 22 closes the whole activity rather than returning to
				// the tabs.
				Controls.getInstance().clean();
				destroy();
				break;
			}
		} else if (bigflag == BIGFLAG_BENEFITS) {
			switch (key) {
			case 5:
			case 21:
				if (listLine.getLineCount() > 0) {
					StringBuffer sb = new StringBuffer();
					// Each benefit row is an array: index 1 is the title shown in green, 2 the
					// description, 3 a Byte flag where 0 means not obtained, and 0 the faction
					// level required. The parts are joined with /m markers.
					sb.append(MultiText.getColorString(0xff00, handler.benefits[listLine.getSelectedIndex()][1].toString()));
					sb.append("/m");
					String memo = handler.benefits[listLine.getSelectedIndex()][2].toString();
					sb.append(memo);
					Byte valid = (Byte) handler.benefits[listLine.getSelectedIndex()][3];
					if (valid.byteValue() == 0) {
						sb.append("/m");
						sb.append("/m");
						sb.append(MultiText.getColorString(0xff0000, "未获得"));
						sb.append("/m");
						sb.append("需要公会等级:" + handler.benefits[listLine.getSelectedIndex()][0].toString());
					} else {
						sb.append("/m");
						sb.append("/m");
						sb.append(MultiText.getColorString(0xff00, "已获得"));
					}
					show(new TipActivity(sb.toString(), (byte) 1));
				}
				break;
			case 22:
				keyCancelMain();
				break;
			}
		} else if (bigflag == BIGFLAG_PASS) {
			switch (key) {
			case 0:
				if (beginIndex > 0) {
					// For example, beginIndex 14 goes back to 7, and going forward needs 21 <
					// totalCount.
					reqBeginIndex = (short) (beginIndex - 7);
					doRequest();
				}
				break;
			case 2:
				if (beginIndex + 7 < totalCount) {
					reqBeginIndex = (short) (beginIndex + 7);
					doRequest();
				}
				break;
			case 5:
			case 21:
				if (listLine.getLineCount() > 0) {
					PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
					flag = 105;
				}
				if (bigflag == BIGFLAG_PASS) {// 传位
					// The popup is pushed onto the control stack so passKeyPressed can route keys
					// through Controls.
					Controls.getInstance().put(PopupMenu.getInstance1());
					flag = 105;
				}
				break;
			case 22:
				Controls.getInstance().clean();
				destroy();
				break;
			}
		}
	}

	/**
	 * Draws the tabs, then the waiting indicator in state 100 or the control stack otherwise. An
	 * open sub-module draws on top; if none is open, member and ranking overlays are drawn here,
	 * and buttons appear once data has loaded.
	 */
	public void paint(Graphics g) {
		UIUtil.drawTabs(g, isTab);

		if (flag != 100)
			Controls.getInstance().draw(g);
		else {
			UIUtil.drawNetWaiting(g);
		}
		if (flag == 111) {
			subModule.draw(g);
		} else {
			if (bigflag == BIGFLAG_MEMBER) {
				if (flag == 101) {
					// The online footer is anchored to the bottom of the list area: with lineY 60,
					// lineMax 8 and lineHeight 24, it sits at y 252.
					HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, listLine.getLineY() + listLine.getLineMax() * listLine.getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
				}
				if (flag == 105) {
					HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, listLine.getLineY() + listLine.getLineMax() * listLine.getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
					PopupMenu.getInstance1().draw(g);
				}
				if (flag == FLAG_MENU_SUB) {
					HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, listLine.getLineY() + listLine.getLineMax() * listLine.getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
					PopupMenu.getInstance2().draw(g);
				}
				if (flag == 104) {
					HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, listLine.getLineY() + listLine.getLineMax() * listLine.getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
					MessageBox.getQuery().draw(g);
				}
			} else if (bigflag == BIGFLAG_TOPLIST) {
				if (flag == 105) {
					PopupMenu.getInstance1().draw(g);
				}
				if (flag == FLAG_MENU_SUB) {
					PopupMenu.getInstance2().draw(g);
				}
				if (flag == 104) {
					MessageBox.getQuery().draw(g);
				}
			}
			if (flag != 100)
				ImagesUtil.drawButtons(g);
		}
	}

	/**
	 * Fills the bottom area only on the ranking view, where setLineBottom was called; nothing is
	 * drawn while waiting.
	 */
	public void drawLineBottom(Graphics g, int x, int y) {
		if (flag != 100)
			ScrollText.getInstance1().drawScroll(g);

	}

	/**
	 * Draws one row in three columns at x, x + 110 and x + 200, which line up with the caption
	 * headers; index is the row within the loaded data.
	 */
	public void drawLine(Graphics g, int index, int x, int y) {
		if (bigflag == BIGFLAG_MEMBER || bigflag == BIGFLAG_PASS) {
			if (handler.viewMemberInfos != null) {
				info = handler.viewMemberInfos[index];
				if (bigflag == BIGFLAG_MEMBER)
					HighGraphics.drawString(g, info.name, x, y, Ability.getProfColor(info.prof));
				else if (bigflag == BIGFLAG_PASS)
					HighGraphics.drawString(g, info.name, x, y, 0xffffff);
				HighGraphics.drawString(g, "" + info.level, x + 110, y, 0xffffff);
				String s = null;
				// Resolves the duty name from the keys fetched by reqCheckDuty; s stays null when
				// no key matches.
				for (int i = 0; i < handler.checkdutySize; ++i) {
					if (info.dutyID == handler.checkdutyKeys[i]) {
						s = handler.checkdutyNames[i];
					}
				}
				// Online members are drawn white, offline members grey.
				HighGraphics.drawString(g, s, x + 200, y, info.onLine == 1 ? 0xffffff : 0x999999);
			}
		} else if (bigflag == BIGFLAG_TOPLIST) {
			if (handler.toplistInfos != null) {
				info = handler.toplistInfos[index];
				HighGraphics.drawString(g, info.name, x, y, Ability.getProfColor(info.prof));
				HighGraphics.drawString(g, "" + info.level, x + 110, y, 0xffffff);
				HighGraphics.drawString(g, "" + info.score, x + 200, y, info.onLine == 1 ? 0xffffff : 0x999999);
			}
		} else if (bigflag == BIGFLAG_BENEFITS) {
			if (handler.benefits != null) {
				Byte valid = (Byte) handler.benefits[index][3];
				// Benefits not yet obtained are drawn grey.
				HighGraphics.drawString(g, handler.benefits[index][4].toString(), x, y, valid.byteValue() == 0 ? 0x808080 : 0xffffff);
			}
		} else if (bigflag == BIGFLAG_PERMISSION) {
			g.drawString(handler.powerList[index].name, (Consts.SCREEN_W >> 1) - 90, y, Graphics.TOP | Graphics.LEFT);
			// The option label comes from showList. The row name sits 90 pixels left of centre and
			// the label is centred a quarter screen to the right, e.g. at x 70 and 230 on a
			// 320-wide screen.
			g.drawString(handler.powerList[index].options[showList[index]][0].toString(), (Consts.SCREEN_W >> 1) - 10 + (Consts.SCREEN_W / 2 / 2), y, Graphics.TOP | Graphics.HCENTER);
		}

	}

	/**
	 * Benefits and permission show a centred text caption. The other views draw column header
	 * images at the same three x offsets as drawLine, with a different third header for the member
	 * and pass duty column than for the ranking score column.
	 */
	public void drawLineCaption(Graphics g, int x, int y) {
		if (bigflag == BIGFLAG_BENEFITS) {
			g.setColor(0xffffff);
			// Centred by subtracting the string width from the screen width and halving the
			// result.
			g.drawString("当前等级:" + handler.level, (Consts.SCREEN_W - Util.getStringLength("当前等级:" + handler.level, Util.MyFont)) / 2, y, Graphics.TOP | Graphics.LEFT);
			UIUtil.drawPressKey(g);
		} else if (bigflag == BIGFLAG_PERMISSION) {
			g.setColor(0xffffff);
			g.drawString("职位:"+ConnPool.getFactionHandler().changenoticeDutyName, (Consts.SCREEN_W - Util.getStringLength("职位:"+ConnPool.getFactionHandler().changenoticeDutyName, Util.MyFont)) / 2, y, Graphics.TOP | Graphics.LEFT);
		} else {
			AnimiModules animi = ImagesUtil.getAnimiLineCaption();
			animi.drawModule(g, x, y, 0);
			animi.drawModule(g, x + 110, y, 2);
			if (bigflag == BIGFLAG_MEMBER || bigflag == BIGFLAG_PASS) {
				animi.drawModule(g, x + 200, y, 13);
			} else if (bigflag == BIGFLAG_TOPLIST) {
				animi.drawModule(g, x + 200, y, 27);
			}
			UIUtil.drawPressKey(g);
		}
	}

	/**
	 * List whose page numbers are worked out from this activity's paging state.
	 */
	public class FactionLine extends ListLine {
		/**
		 * Paged views derive the page from beginIndex and their page size, e.g. the member view
		 * with lineMax 8 and beginIndex 14 gives 14 / 7 + 1 = 3. Benefits and permission hold all
		 * rows at once and use lineOff instead.
		 */
		public int getCurrentPage() {
			return bigflag == BIGFLAG_MEMBER ? beginIndex / (lineMax - 1) + 1 
											: bigflag == BIGFLAG_PASS ? beginIndex / 7 + 1 : bigflag == BIGFLAG_TOPLIST ? 
													beginIndex/lineMax+1 : (bigflag == BIGFLAG_BENEFITS || bigflag == BIGFLAG_PERMISSION) ? lineOff/lineMax+1 :0;
		}

		/**
		 * For the pass view, (totalCount + 6) / 7 rounds up, so 15 records give 3 pages.
		 */
		public int getTotalPage() {
			// The pass tab divides by its 7-row page; the others by lineMax, for example 15 records
			// with lineMax 8 give 2 pages, even though member pages hold lineMax - 1 rows.
			return bigflag == BIGFLAG_MEMBER ? ((totalCount / lineMax) + ((totalCount % lineMax) != 0 ? 1 : 0)) : bigflag == BIGFLAG_PASS ? (totalCount + 6) / 7 : ((totalCount / lineMax) + ((totalCount % lineMax) != 0 ? 1
					: 0));
		}
	}

	/**
	 * For each permission entry, finds the option whose value, compared as a byte, equals the
	 * default power; if none matches, the entry stays at option 0.
	 */
	private void initShow() {
		showList = new byte[handler.defaultPowerList.length];
		for (int i = 0; i < handler.defaultPowerList.length; ++i) {
			for (byte j = 0; j < handler.powerList[i].options.length; ++j) {
				Integer value = (Integer) handler.powerList[i].options[j][1];
				if (value.byteValue() == handler.defaultPowerList[i]) {
					showList[i] = j;
					break;
				}
			}
		}
	}
}
