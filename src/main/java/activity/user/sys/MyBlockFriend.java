/*
 * Shows one of three server-backed lists in a single screen, chosen by the constructor's bigflag:
 * the blacklist, the friend list, or per-dungeon remaining entry counts. init sends the request
 * and parks on flag 100 behind a Waiting control; doing() polls until the handler reports the
 * reply, then builds a ListLine that calls back into drawLine and drawLineCaption. After that,
 * keyPressed routes each key by the current flag value to Controls, a PopupMenu, a confirmation
 * box or an active sub-module, and paint draws whichever of these the flag selects. Deletions edit
 * the FriendHandler's own vectors and counts, so the handler data and the ListLine rows must stay
 * in step.
 */
package activity.user.sys;

import activity.Activity;
import activity.TipActivity;

import common.Consts;
import common.Keys;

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
import data.friend.BlockInfo;
import data.friend.FriendInfo;

import game.GameController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.IModuleCallback;
import module.InviteModule;
import module.Module;
import module.RecommendModule;

import net.ConnPool;
import net.lorrarix.FriendHandler;
import net.lorrarix.MapHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

/**
 * 该模块关于三个模块，参见bigflag的类型，主要内容有，显示黑名单，清除黑名单，清除好友.以及显示剩余次数
 */
public class MyBlockFriend extends Activity implements ILineDraw,
		IModuleCallback, ILineCaption {
	/**
	 * bigflag values; every method branches on them, and any value other than BLOCK or FRIEND
	 * falls through to the dungeon-count branch.
	 */
	public static final byte BIGFLAG_BLOCK = 0;
	public static final byte BIGFLAG_FRIEND = 1;
	public static final byte BIGFLAG_FB = 2;
	/**
	 * Set only in the BLOCK and FRIEND branches of init, so the dungeon branch uses mapHandler
	 * alone.
	 */
	private FriendHandler handler;
	private MapHandler mapHandler;
	private ListLine listLine;
	/**
	 * Indexed through menus, not by the popup position: the popup shows MENUSBLOCK[menus[i]] and a
	 * choice kr.value maps back through menus[kr.value].
	 */
	private String[] MENUSBLOCK = { "查看", "好友", "移除" };
	/**
	 * FLAG_DOING_DELETE has its own value, distinct from FLAG_SUB_MENU (0). In the friend branch of
	 * keyPressed, flag == 0 is read as the "other" sub-menu, while doing() reads FLAG_DOING_DELETE
	 * as a pending delete.
	 */
	private byte FLAG_DOING_DELETE = 106;
	/**
	 * Set when the list came back empty; paint then hides the hints and the only key handled is
	 * button 1, which leaves the screen.
	 */
	private byte FLAG_NONE = 1;
	private final byte FLAG_SUB_MENU = 0;
	/**
	 * Maps each row of the popup currently open to an action number, so popup positions and action
	 * numbers can differ per row.
	 */
	private byte[] menus;
	/**
	 * Action numbers 0 to 8 taken by doMenu; setMenu picks which of them a given friend sees.
	 */
	private String[] MENUSFRIEND = { "聊天", "查看", "组队", "删除", "拉黑", "邀请公会",
			"设为推荐", "取消推荐", "其他" };
	private String[] SUBMENUSFRIEND = { "私聊", "动作" };
	/**
	 * Active while flag is 111: doing() and paint forward to it, and its keyPressed returning
	 * button 1 closes it and returns to the list at flag 101.
	 */
	private Module subModule;
	private Image imgReturnMoney; // 推荐好友标志

	/**
	 * bigflag有三种取值，BIGFLAG_FRIEND,BIGFLAG_BLOCK.BIGFLAG_FB
	 */
	public MyBlockFriend(byte bigflag) {
		this.bigflag = bigflag;
	}

	/**
	 * 设置快捷菜单。 推荐项放在靠后位置。
	 */
	private void setMenu() {
		// Online friend, not recommended: menus {0,1,2,6,8}, i.e. chat, view, team, set-recommend,
		// other. Offline and recommended: {0,3,4,5} has its last slot replaced, giving {0,3,4,7},
		// i.e. chat, delete, block, cancel-recommend.
		FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
		if (info.hasOnline == 1) {
			menus = new byte[] { 0, 1, 2, (byte) (info.recommend ? 7 : 6), 8 };
		} else {
			menus = new byte[] { 0, 3, 4, 5 };
			menus[menus.length - 1] = (byte) (info.recommend ? 7 : 6);
		}
	}

	/**
	 * Invoked by the AddFriend sub-modules created with setCallback(this); it removes whatever row
	 * is selected, so the selection must still be on the person the sub-module acted on.
	 */
	public void moduleCallback() {
		// 好友或黑名单变化后，从当前列表中移除。
		delete();
	}

	/**
	 * Called repeatedly; each wait state only acts once the handler's enable flag is true, and it
	 * clears that flag first so the same reply is not handled twice.
	 */
	public void doing() {
		if (bigflag == BIGFLAG_BLOCK) {
			if (flag == 100) {
				if (handler.blockListEnable) {
					handler.blockListEnable = false;
					// Removes the Waiting control pushed by init before the list or the empty-list
					// tip is put.
					Controls.getInstance().popup();
					if (handler.blockListCount > 0) {
						GameController.getInstance().setPause(true);
						listLine = new ListLine();
						// Row count comes from the handler, and drawLine later reads the handler's
						// entries by row index, so the two must match.
						listLine.initLine(handler.blockListCount, true);
						listLine.setCaption(new ClipImage(ImagesUtil
								.getAnimiCaption(), 14), null);
						listLine.setLineDraw(this);
						listLine.setLineCaption(this);
						Controls.getInstance().put(listLine);
						// 101 is the browsing state that keyPressed expects once the list is on
						// screen.
						flag = 101;
					} else {
						MessageBox.getTip().initTip("你的黑名单为空.");
						Controls.getInstance().put(MessageBox.getTip());
						flag = FLAG_NONE;
					}
				}
			} else if (flag == 111) {
				subModule.doing();
			} else if (flag == FLAG_DOING_DELETE) {
				if (handler.deleteEnable) {
					handler.deleteEnable = false;
					// Read before delete() below, because delete() removes this entry from the
					// handler's vector.
					BlockInfo info = handler.getBlockInfo(listLine
							.getSelectedIndex());
					StringBuffer sb = new StringBuffer();
					sb.append(info.roleName);
					sb.append("成功删除！");
					// Takes the Waiting control off before the row is removed and the tip shown.
					Controls.getInstance().popup();
					delete();
					Activity tip = new TipActivity(sb.toString());
					show(tip);
					flag = 101;
				}
			}
		} else if (bigflag == BIGFLAG_FRIEND) {
			if (flag == 100) {
				if (handler.friendListEnable) {
					handler.friendListEnable = false;
					Controls.getInstance().popup();
					if (handler.friendListCount > 0) {
						GameController.getInstance().setPause(true);

						listLine = new ListLine();
						listLine.initLine(handler.friendListCount, true);
						listLine.setLineCaption(this);
						listLine.setCaption(new ClipImage(ImagesUtil
								.getAnimiCaption(), 13), null);
						listLine.setLineDraw(this);
						Controls.getInstance().put(listLine);
						flag = 101;

					} else {
						MessageBox.getTip().initTip("你没有加任何好友.");
						Controls.getInstance().put(MessageBox.getTip());
						flag = FLAG_NONE;
					}
				}
			} else if (flag == 111) {
				subModule.doing();
			} else if (flag == FLAG_DOING_DELETE) {
				if (handler.deleteEnable) {
					handler.deleteEnable = false;
					StringBuffer sb = new StringBuffer();
					sb.append("成功删除！");
					MessageBox.getTip().initTip(sb.toString());
					Controls.getInstance().popup();
					Controls.getInstance().put(MessageBox.getTip());
					delete();
					// 103 keeps the success tip focused; in keyPressed button 1 on it pops the tip
					// and goes back to 101.
					flag = 103;
				}
			}
		} else {
			if (flag == 100) {
				if (mapHandler.fbStatusEnable) {
					mapHandler.fbStatusEnable = false;
					// Unlike the other two branches there is no empty check, so a zero count still
					// builds an empty list and paint then omits the press-key hint.
					Controls.getInstance().popup();
					listLine = new ListLine();
					listLine.initLine(mapHandler.count, true);
					listLine.setLineCaption(this);
					listLine.setCaption(new ClipImage(ImagesUtil
							.getAnimiCaption(), 52), null);
					listLine.setLineDraw(this);
					Controls.getInstance().put(listLine);
					flag = 101;
				}
			}
		}
	}

	/**
	 * 从列表中删除当前选中的人。
	 */
	private void delete() {
		// Decrements the count and removes the handler entry at the selected index before
		// listLine.deleteSelected runs, so both removals hit the same row whatever the list does
		// with its selection afterwards.
		if (bigflag == BIGFLAG_BLOCK) {
			handler.blockListCount--;
			handler.blockListInfos.removeElementAt(listLine.getSelectedIndex());
			listLine.deleteSelected();
		} else {
			handler.friendListCount--;
			handler.friendListInfos.removeElementAt(listLine.getSelectedIndex());
			listLine.deleteSelected();
		}
	}

	public void init() {
		// Each branch clears the reply flag before sending the request so doing() cannot act on a
		// stale reply, and puts a Waiting control that doing() later pops.
		if (bigflag == BIGFLAG_BLOCK) {
			// Sets the hint text that paint draws through drawPressScroll once the blacklist is
			// shown.
			UIUtil.initPressScroll(Consts.COLOR_STRING_STAR + "清除黑名单");
			handler = ConnPool.getFriendHandler();
			handler.blockListEnable = false;
			handler.reqBlockList();
			Controls.getInstance().put(new Waiting());
			flag = 100;
		} else if (bigflag == BIGFLAG_FRIEND) {
			// Icon drawn by drawLine in front of recommended friends.
			imgReturnMoney = ImagesUtil.createImageOfUI("returnmoney");
			handler = ConnPool.getFriendHandler();
			handler.friendListEnable = false;
			handler.reqFriendList();
			Controls.getInstance().put(new Waiting());
			flag = 100;
		} else if (bigflag == BIGFLAG_FB) {
			mapHandler = ConnPool.getMapHandler();
			mapHandler.fbStatusEnable = false;
			mapHandler.reqFbStatus();
			Controls.getInstance().put(new Waiting());
			flag = 100;
		}
	}

	public void keyPressed(int key) {
		if (bigflag == BIGFLAG_BLOCK) {
			if (flag == 111) {
				// Keys go only to the sub-module while it is open; Controls stay hidden until it
				// answers button 1.
				if (subModule.keyPressed(key).button == 1) {
					Controls.getInstance().setVisible(true);
					flag = 101;
				}
			} else {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (flag == 101) {
					// Focus type 1 is reached here only after key 11 put the clear-all query, so
					// its button 0 confirms clearing and button 1 only dismisses.
					if (Controls.getInstance().getFocusType() == 1) {
						if (kr.button == 0) {
							Controls.getInstance().popup();
							// The local list is emptied straight after the request is sent,
							// without waiting for a server reply.
							handler.reqCleanBlockList();
							handler.blockListCount = 0;
							handler.blockListInfos.removeAllElements();
							listLine.deleteAll();
							Activity tip = new TipActivity("黑名单清除成功！");
							show(tip);
							flag = 101;
						} else if (kr.button == 1) {
							Controls.getInstance().popup();
						}
					} else {
						if (kr.button == 1) {
							doBack();
						} else if (kr.button == 0) {
							BlockInfo info = handler.getBlockInfo(listLine
									.getSelectedIndex());
							// Offline blocked players lose the view entry: online gives {0,1,2},
							// offline {1,2}, so choosing the first row offline maps to action 1
							// (add as friend).
							menus = info.hasOnline == 1 ? new byte[] { 0,
									1, 2 } : new byte[] { 1, 2 };
							String[] ms = new String[menus.length];
							for (int i = 0; i < menus.length; i++) {
								ms[i] = MENUSBLOCK[menus[i]];
							}
							PopupMenu.getInstance3().init(ms,
									Consts.SCREEN_W >> 1,
									listLine.getCurrentY());
							Controls.getInstance().put(
									PopupMenu.getInstance3());
							flag = 105;
						} else if (key == 11) {
							MessageBox.getQuery().initQuery("确定要清除黑名单吗？");
							Controls.getInstance().put(MessageBox.getQuery());
						}
					}
				} else if (flag == 105) {
					if (kr.button == 1) {
						Controls.getInstance().popup();
						flag = 101;
					} else if (kr.button == 0) {
						// Translates the popup row into the action number, e.g. offline row 1
						// gives menus[1] = 2, the remove confirmation.
						int index = menus[kr.value];
						if (index == 0) {
							Controls.getInstance().popup();
							BlockInfo info = handler.getBlockInfo(listLine
									.getSelectedIndex());
							subModule = new EquipProp(info.roleId, (byte) 1);
							flag = 111;
						} else if (index == 1) {
							Controls.getInstance().popup();
							BlockInfo info = handler.getBlockInfo(listLine
									.getSelectedIndex());
							subModule = new AddFriend((byte) 0,
									info.roleId, info.roleName);
							subModule.setCallback(this);
							flag = 111;
						} else if (index == 2) {
							Controls.getInstance().popup();
							StringBuffer sb = new StringBuffer();
							sb.append("确定要将此人从黑名单列表中删除吗？");
							MessageBox.getQuery().initQuery(sb.toString());
							Controls.getInstance().put(MessageBox.getQuery());
							flag = 104;
						}
					}
				} else if (flag == 104) {
					if (kr.button == 0) {
						BlockInfo info = handler.getBlockInfo(listLine
								.getSelectedIndex());
						handler.deleteEnable = false;
						handler.reqDelete((byte) 1, info.roleId);
						Controls.getInstance().popup();
						Controls.getInstance().put(new Waiting());
						// From here doing() waits for deleteEnable and then removes the row and
						// shows the tip.
						flag = FLAG_DOING_DELETE;
					} else if (kr.button == 1) {
						Controls.getInstance().popup();
						flag = 101;
					}
				} else if (flag == FLAG_NONE) {
					if (kr.button == 1) {
						doBack();
					}
				}
			}
		} else if (bigflag == BIGFLAG_FRIEND) {
			// Unlike the blacklist, the friend popup is not put into Controls; keys go straight to
			// PopupMenu.getInstance3() at flag 105 and paint draws it itself.
			if (flag == 101) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 1) {
					doBack();
				} else if (kr.button == 0) {
					setMenu();
					String[] menusname = new String[menus.length];
					for (int i = 0; i < menus.length; i++) {
						menusname[i] = MENUSFRIEND[menus[i]];
					}
					PopupMenu.getInstance3().init(menusname,
							Consts.SCREEN_W >> 1, listLine.getCurrentY());
					flag = 105;
					return;
				}
			} else if (flag == 105) {
				KeyResult kr = PopupMenu.getInstance3().keyPressed(key);
				if (kr.button == 1) {
					flag = 101;
				} else if (kr.button == 0) {
					int index = kr.value;
					// Maps the popup row through menus into MENUSFRIEND numbering before acting.
					index = menus[index];
					doMenu(index);
				}
			} else if (flag == 0) {
				// Flag 0 is the "other" sub-menu; its rows 0, 1 and 2 map to actions 3 (delete), 4
				// (block) and 5 (invite to guild), and the third row only exists for online
				// friends.
				KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
				if (kr.button == 1) {
					// Backing out of the sub-menu returns to the main popup, not to the list.
					flag = 105;
				} else if (kr.button == 0) {
					int index = kr.value;
					if (index == 0) {
						doMenu(3);
					} else if (index == 1) {
						doMenu(4);
					} else if (index == 2) {
						doMenu(5);
					}
				}
			} else if (flag == 107) {
				KeyResult kr = PopupMenu.getInstance2().keyPressed(key);
				if (kr.button == 1) {
					flag = 105;
				} else if (kr.button == 0) {
					FriendInfo info = handler.getFriendInfo(listLine
							.getSelectedIndex());
					// Row 0 opens private chat on channel 3 with this friend as receiver; row 1
					// opens the action module.
					if (kr.value == 0) {
						// 私聊
						ChatInput.setReceive(info.roleId, info.roleName);
						ChatInput
								.setSelectedChannel(3);
						ChatInput.setSendTip((byte) 1);
						ChatInput.getInstance().init();
						subModule = ChatInput.getInstance();
						flag = 111;
					} else if (kr.value == 1) {
						subModule = new ChatAction(info.roleId,
								(byte) 3);
						flag = 111;
					}
					lastFlag = 107;
				}
			} else if (flag == 103) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 1) {

					Controls.getInstance().popup();
					flag = 101;
				}
			} else if (flag == 111) {
				// Any sub-module closing with button 1 returns to the list at 101, whichever menu
				// opened it.
				if (subModule.keyPressed(key).button == 1) {
					Controls.getInstance().setVisible(true);
					flag = 101;
				}
			} else if (flag == 104) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 0) {
					FriendInfo info = handler.getFriendInfo(listLine
							.getSelectedIndex());
					handler.deleteEnable = false;
					// The first reqDelete argument is 0 for friends and 1 in the blacklist branch.
					handler.reqDelete((byte) 0, info.roleId);
					Controls.getInstance().popup();
					Controls.getInstance().put(new Waiting());
					flag = FLAG_DOING_DELETE;
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					// Cancelling the delete returns to the main popup at 105, unlike the blacklist
					// branch, which returns to the list.
					flag = 105;
				}
			} else if (flag == FLAG_NONE) {
				if (Controls.getInstance().keyPressed(key).button == 1) {

					doBack();
				}
			}
		} else {
			if (flag == 101) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				if (kr.button == 1) {
					doBack();
				}
			}
		}
	}

	/**
	 * 好友管理界面下的主菜单选择，此方法也被"其他"子菜单使用。
	 */
	private void doMenu(int index) {
		// Action numbers match MENUSFRIEND positions; callers pass either menus[row] from the main
		// popup or a fixed number from the "other" sub-menu.
		if (index == 0) {
			// 私聊
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			// Online friends get a second popup to choose private chat or action; offline friends
			// go straight into private chat.
			if (info.hasOnline == 1) {
				PopupMenu.getInstance2().init(SUBMENUSFRIEND,
						Consts.SCREEN_W >> 1, listLine.getCurrentY());
				flag = 107;
			} else {
				ChatInput.setReceive(info.roleId, info.roleName);
				ChatInput.setSelectedChannel(3);
				ChatInput.setSendTip((byte) 1);
				ChatInput.getInstance().init();
				subModule = ChatInput.getInstance();
				lastFlag = 105;
				flag = 111;
			}
		} else if (index == 1) {
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new EquipProp(info.roleId, (byte) 1);
			lastFlag = 105;
			flag = 111;
		} else if (index == 2) {
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new InviteModule((byte) 2,
					info.roleId, info.roleName);
			lastFlag = 105;
			flag = 111;
		} else if (index == 3) {
			StringBuffer sb = new StringBuffer();
			sb.append("确定要将此人从好友列表中删除吗？");
			MessageBox.getQuery().initQuery(sb.toString());
			Controls.getInstance().put(MessageBox.getQuery());
			flag = 104;
		} else if (index == 4) {
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new AddFriend((byte) 1,
					info.roleId, info.roleName);
			// Blocking a friend through AddFriend calls moduleCallback, which drops the friend
			// from this list.
			subModule.setCallback(this);
			lastFlag = 105;
			flag = 111;
		} else if (index == 5) {

			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new InviteModule((byte) 0,
					info.roleId, info.roleName);
			lastFlag = 105;
			flag = 111;
		} else if (index == 6) {
			// 设置推荐好友，
			lastFlag = 101;
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new RecommendModule(info.roleId, info.roleName,
					(byte) 0);
			flag = 111;
		} else if (index == 7) {
			// 取消推荐好友
			lastFlag = 101;
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			subModule = new RecommendModule(info.roleId, info.roleName,
					(byte) 1);
			flag = 111;
		} else if (index == 8) {
			// 点击其他
			FriendInfo info = handler.getFriendInfo(listLine.getSelectedIndex());
			// Online friends get three entries, offline ones two, which matches the row mapping in
			// the flag 0 branch of keyPressed.
			PopupMenu.getInstance1().init(
					info.hasOnline == 1 ? new String[] { "删除", "拉黑", "邀请公会" }
							: new String[] { "删除", "拉黑" }, Consts.SCREEN_W >> 1,
					listLine.getCurrentY());
			// This is FLAG_SUB_MENU (0). It differs from FLAG_DOING_DELETE, so doing() does not
			// check deleteEnable while this sub-menu is open.
			flag = FLAG_SUB_MENU;
		}
	}

	/**
	 * 点击左软键在"清除黑名单"和"清除好友"以及剩余次数界面中退出。 退出后这两个界面对应的人名列表即没有了。
	 */
	private void doBack() {
		if (bigflag == BIGFLAG_FRIEND) {
			// The friend branch cleans the handler fetched again from ConnPool, while the
			// blacklist branch cleans its field and then nulls the references it held.
			ConnPool.getFriendHandler().clean();
			Keys.cleanAll();
			Controls.getInstance().clean();
			destroy();
		} else if (bigflag == BIGFLAG_BLOCK) {
			handler.clean();
			Keys.cleanAll();
			subModule = null;
			handler = null;
			listLine = null;
			Controls.getInstance().clean();
			destroy();
		} else {
			Controls.getInstance().clean();
			destroy();
		}
	}

	public void paint(Graphics g) {
		if (bigflag == BIGFLAG_BLOCK) {
			Controls.getInstance().draw(g);
			// Hints and buttons appear only once a non-empty list is shown, not while waiting at
			// 100 or after the empty tip.
			if (flag != 100 && flag != FLAG_NONE) {
				UIUtil.drawPressScroll(g);
				ImagesUtil.drawButtons(g);
			}
			if (flag == 111) {
				subModule.draw(g);
			}
		} else if (bigflag == BIGFLAG_FRIEND) {
			Controls.getInstance().draw(g);
			if (flag != 100 && flag != FLAG_NONE) {
				UIUtil.drawPressKey(g);
				ImagesUtil.drawButtons(g);
			}
			// The friend popups are drawn here because they are not put into Controls.
			if (flag == 105) {
				PopupMenu.getInstance3().draw(g);
			} else if (flag == 0) {
				PopupMenu.getInstance1().draw(g);
			}
			if (flag == 107) {
				PopupMenu.getInstance2().draw(g);
			}
			// Drawn last so the sub-module sits on top of the list and popups.
			if (flag == 111) {
				subModule.draw(g);
			}
		} else {
			Controls.getInstance().draw(g);
			if (flag != 100) {
				// The press-key hint is skipped when the dungeon list is empty, since it then has
				// no rows to act on.
				if(mapHandler.count>0){
					UIUtil.drawPressKey(g);
				}
				ImagesUtil.drawButtons(g);
			}

		}
	}

	public void drawLine(Graphics g, int index, int linex, int liney) {
		if (bigflag == BIGFLAG_BLOCK) {
			BlockInfo info = handler.getBlockInfo(index);
			// Online names use the profession colour and details use 16777215; offline rows use
			// 10066329 for both.
			int color = info.hasOnline == 1 ? Ability.getProfColor(info.prof)
					: 10066329;
			int alphColor = info.hasOnline == 1 ? 16777215
					: 10066329;
			HighGraphics.drawString(g, info.roleName, linex, liney + 1, 20,
					color);
			HighGraphics.clipScreen(g);
			if (info.profName != null) {
				HighGraphics.drawString(g, info.profName, linex + 90,
						liney + 1, 20, alphColor);
			}
			if (info.hasOnline == 1) {
				// Level digits are centred on the line: with a font height of 16 they start at
				// liney + 16 / 2 - 4 = liney + 4.
				UIUtil.drawShuzi(g, 0, info.level, linex + 200, liney
						+ Util.fontHeight / 2 - 4);
			} else {
				// Offline players show a fixed text in the level column.
				HighGraphics.drawString(g, "未知", linex + 200, liney + 1,
						alphColor);
			}
		} else if (bigflag == BIGFLAG_FRIEND) {
			FriendInfo info = handler.getFriendInfo(index);
			int color = info.hasOnline == 1 ? Ability.getProfColor(info.prof)
					: 10066329;
			int alphColor = info.hasOnline == 1 ? 16777215
					: 10066329;
			int dx = 0;
			// The 13 by 13 icon sits at the row start and the name shifts right by 15 to clear it.
			if (info.recommend) {
				HighGraphics.drawImage(g, imgReturnMoney, linex, liney
						+ Util.fontHeight / 2 - 7, 50, 0, 13, 13);
				dx = 15;
			}
			HighGraphics.drawString(g, info.roleName, linex + dx, liney + 1,
					20, color);

			// The map name is only shown for online friends; offline rows show fixed text in that
			// column.
			HighGraphics.drawString(g, info.hasOnline == 1 ? info.mapName : "离线",
					linex + 90, liney + 1, 20, alphColor);
			if (info.hasOnline == 1) {
				UIUtil.drawShuzi(g, 0, info.level, linex + 210, liney + 5);
			} else {
				HighGraphics.drawString(g, "未知", linex + 210, liney + 1,
						alphColor);
			}
		} else {
			HighGraphics.drawString(g, mapHandler.names[index], linex, liney+1,
					20, 0x0000ffff);

			// Draws the low to high level range; with a font height of 16 the y offset is (16 + 4
			// - 9) / 2 = 5.
			UIUtil.drawShuziNeg(g, 0, mapHandler.lowLevs[index],
					mapHandler.highLevs[index], linex + 110, liney
							+ (Util.fontHeight + 4 - 9) / 2);

			// The remaining count is cast to int before being joined into the text.
			HighGraphics.drawString(g, "剩余" + (int) mapHandler.remains[index] + "次",
					linex + 200, liney + 1, 20, 0x00ffffff);
		}
	}

	public void drawLineCaption(Graphics g, int x, int y) {
		// Caption module x offsets 0, 90 and 200 line up with the column offsets used by drawLine
		// for the blacklist rows.
		if (bigflag == BIGFLAG_BLOCK) {
			AnimiModules animi = ImagesUtil.getAnimiLineCaption();
			animi.drawModule(g, x, y, 0);
			animi.drawModule(g, x + 90, y, 1);
			animi.drawModule(g, x + 200, y, 2);
		} else if (bigflag == BIGFLAG_FRIEND) {
			AnimiModules animi = ImagesUtil.getAnimiLineCaption();
			animi.drawModule(g, x, y, 0);
			animi.drawModule(g, x + 90, y, 9);
			animi.drawModule(g, x + 210, y, 2);
		} else {
			// The dungeon caption uses 0, 110 and 200, matching the name, level range and
			// remaining count columns.
			AnimiModules animi = ImagesUtil.getAnimiLineCaption();
			animi.drawModule(g, x, y, 30);
			animi.drawModule(g, x + 110, y, 31);
			animi.drawModule(g, x + 200, y, 32);
		}
	}
}
