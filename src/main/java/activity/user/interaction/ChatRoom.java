/*
 * Runs the in-game chat screen as one shared activity: six channel tabs, each with its own capped
 * message list, a popup menu per channel or per link inside a message, and sub-modules for typing,
 * emotes, invites and similar actions. The inherited flag field drives a state machine. keyPressed
 * moves between channel browsing, message browsing, popup menus, tips (103), a waiting control
 * (106) and an active module (111), and paint draws what the current state shows. doing() runs
 * each frame, polling the chat handler's reply flags and the static actionOption code and turning
 * them into tips or module switches. Other code feeds messages in through addMessage, which trims
 * each channel to its cap.
 */
package activity.user.interaction;

import activity.Activity;
import activity.user.WarResult;
import activity.user.sys.MyBlockFriend;
import activity.user.sys.Setting;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.menu.PopupMenu;

import data.ChatChannel;
import data.Message;
import data.Messages;
import data.team.TeamPlayers;

import game.GameController;
import game.InteractiveTip;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.ConvertToGroup;
import module.EquipProp;
import module.ForbidGMList;
import module.ForbidTalk;
import module.InviteModule;
import module.Module;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.UIUtil;

import tool.Util;

public class ChatRoom extends Activity {

    /**
     * Shared instance; getInstance creates it lazily, and the constructor also stores itself here.
     */
    public static ChatRoom instance = null;

    /**
     * Reset to -1 by init(), so a value given through setShortcutKey only counts if set after
     * init; checked when key 22 leaves channel mode.
     */
    private static int shortcutKey;

    /**
     * Tab ids handed to UIUtil.initTab; the array length fixes the number of channels and the size
     * of messageList, so channelIndex runs 0 to 5.
     */
    private static final byte[] CHANNEL_ID = {6, 7, 8, 9, 10, 11};
    /**
     * Popup labels; the menus field holds byte indices into this array, and getMenusDesc turns
     * them into the strings shown.
     */
    private static final String[] MENUS = {
            "喊话", "做动作", "聊天", "查看", "组队", "好友",
            "清空", "黑名单", "好友列表", "历史记录", "查看", "发消息", "提交问题", "求组", "好友",
            "举报", "颜色设置", "战绩查看", "奖励查询", "返利记录", "转为团队",
            "社交", "禁言", "管理员", "分配设置",
            "掷点", "领地信息", "召唤", "邀请公会"
    };
    // MENUS 中的下标
    private static final int MENU_SHOUTING = 0,
            MENU_MOTION = 1,
            MENU_CHAT = 2,
            MENU_VIEW = 3,
            MENU_TEAM = 4,
            MENU_FRIEND = 5,
            MENU_CLEAR = 6,
            MENU_BLACKLIST = 7,
            MENU_HISTORY = 9,
            MENU_VIEW2 = 10,
            MENU_SEND = 11,
            MENU_POST = 12,
            MENU_FRIEND2 = 14,
            MENU_REPORT = 15,
            MENU_COLOR = 16,
            MENU_RECORD = 17,
            MENU_REWARD = 18,
            MENU_MONEY = 19,
            MENU_MAKETEAM = 20,
            MENU_SOCIAL = 21,
            MENU_FORBIDTALK = 22,
            MENU_FORBIDLIST = 23,
            MENU_DISPERSION = 24,
            MENU_MAKEGROUPLOG = 26,
            MENU_MAKEGROUP = 27,
            MENU_DICE = 25,
            MENU_CALLPEOPLE = 28;
    /**
     * Result code of a chat send, read and reset to -1 by doing(); 0 is cleared silently, the
     * other handled codes become a tip.
     */
    public static byte actionOption = -1;
    /**
     * Selected tab and index into messageList; 0 has no channel popup, and channels above 0 map to
     * ChatChannel.CHANNELS_ID[channelIndex - 1].
     */
    private byte channelIndex;
    private ForbidTalk forbidTalk;
    /**
     * Entries of the popup now open, as indices into MENUS; null when no popup is open, and paint
     * draws the popup only when this is set.
     */
    private byte[] menus;
    /**
     * Module drawn and fed keys and ticks while flag is 111.
     */
    private Module currentModule;
    /**
     * When non-null, person-targeted menu actions read their player from this message instead of
     * the selected one; menuSelected clears it afterwards.
     */
    private Message tempMessage;
    /**
     * State values kept in the inherited flag; besides these, the literal states 103 (tip), 106
     * (waiting for the question list) and 111 (module active) are used.
     */
    private byte FLAG_CHANNEL = 0;
    private byte FLAG_MESSAGE = 1;
    private byte FLAG_SET = 2;
    private byte FLAG_CHANNEL_MENU = 3;
    private byte FLAG_MESSAGE_MENU = 4;
    private byte FLAG_DOING_VIEW_DISPLAY = 5;
    private byte FLAG_VIEW_DISPLAY = 6;
    /**
     * State to return to when a module or tip closes; -1 means none, and tip dismissal then falls
     * back to FLAG_CHANNEL.
     */
    private byte lastFlag = -1;
    /**
     * Cap on messages per channel, enforced by addMessage removing one old entry before each add
     * once a list holds this many.
     */
    private byte MaxMessageCount = 30;
    private byte maxCountSelect = 2;
    /**
     * Set from outside through setOfflineMessage; init() then opens on channel 3 and clears it.
     */
    private boolean offlineMessage = false; // 是否有离线消息

    // 屏幕显示范围
    private int viewX, viewY, viewW, viewH, lineHeight, lineMax;

    /**
     * One message list per channel, indexed by channelIndex and by the channelID argument of
     * addMessage.
     */
    private Messages[] messageList;

    /**
     * Private so instances come only through getInstance.
     */
    private ChatRoom() {
        int count = CHANNEL_ID.length;
        // Layout: a 16-pixel margin each side and 35 at top, with 40 kept free below; e.g. with
        // SCREEN_H 320 and fontHeight 16, viewH is 245 and lineMax is 15 visible rows.
        viewX = 16;
        viewY = 35;
        viewW = Consts.SCREEN_W - viewX * 2;
        viewH = Consts.SCREEN_H - viewY - 40;
        lineHeight = Util.fontHeight;
        lineMax = viewH / lineHeight;
        if (messageList == null) {
            messageList = new Messages[count];
            for (int i = 0; i < count; i++) {
                // Each list gets the message cap and the number of rows that fit, so it can scroll
                // within the view.
                messageList[i] = new Messages(MaxMessageCount, lineMax);
            }
        }
        instance = this;
    }

    /**
     * Empties every channel and drops the offline-message flag and the inherited child, leaving
     * the singleton ready for reuse.
     */
    public void clean() {
        for (int i = 0; i < messageList.length; i++) {
            messageList[i].removeAllElements();
        }
        offlineMessage = false;
        child = null;
    }

    public static ChatRoom getInstance() {
        if (instance == null) {
            instance = new ChatRoom();
        }
        return instance;
    }

    /**
     * Entry point when the screen opens: pauses the game unless the hero is auto-fighting, so play
     * keeps running behind the chat only in that case.
     */
    @Override
    public void init() {
        if (!RoleContainer.getIns().getHero().isAutoFight()) {
            GameController.getInstance().setPause(true);
        }
        shortcutKey = -1;
        if (offlineMessage) {
            // Pending offline messages make the screen open on channel 3, whose popup holds the
            // private send and history entries.
            channelIndex = 3;
            offlineMessage = false;
        }
        initMessageRoom();
        UIUtil.initTab(CHANNEL_ID);
        UIUtil.initPressScroll(Consts.COLOR_STRING_LEFTRIGHT + "选择频道，" + Consts.COLOR_STRING_UPDOWN + "选择对应玩家");
    }

    /**
     * Switches straight to a given channel and tab without pausing the game or resetting
     * shortcutKey.
     */
    public void init(byte index) {
        this.channelIndex = index;
        initMessageRoom();
        UIUtil.setSelectedTab(index);
    }

    /**
     * Puts the screen back in channel mode; if the channel has messages, it gives the list focus
     * and wipes any link focus and highlight left on each message.
     */
    public void initMessageRoom() {
        flag = FLAG_CHANNEL;
        if (messageList[channelIndex].size() > 0) {
            messageList[channelIndex].setFocus(true, false);
            for (int i = 0; i < messageList[channelIndex].size(); i++) {
                Message temp = messageList[channelIndex].elementAt(i);
                temp.getInfo().setDrawFocus(false);
                temp.getInfo().cleanFocus();
            }
            return;
        }
    }

    /**
     * channelID is a 0-based index into messageList, not a value from CHANNEL_ID. For the visible
     * channel the trim also keeps the selection on the same message; other channels are just
     * trimmed and appended.
     */
    public void addMessage(int channelID, Message m) {
        // 超过最大消息条数时删除最早的消息，0号频道保留第一条
        Messages ms = messageList[channelID];
        int sid = ms.getSelectedIndex();
        if (channelID == channelIndex) {
            // Channel 0 trims index 1 so its first message stays; other channels trim index 0.
            // When the selection sits on an entry that would be removed, the next one is taken
            // instead.
            if (ms.size() >= MaxMessageCount) {
                if (channelID == 0) {
                    if (sid == -1) {
                        ms.removeElementAt(1);
                    } else if (sid == 0) {
                        ms.removeElementAt(sid + 1);
                    } else if (sid == 1) {
                        ms.removeElementAt(sid + 1);
                    } else {
                        // Selection past the removed slot shifts down one so it stays on the same
                        // message; e.g. full channel 0 with sid 5 removes index 1 and sets sid to
                        // 4.
                        ms.removeElementAt(1);
                        ms.setSelectedIndex((byte) (sid - 1));
                    }
                } else {
                    if (sid == -1) {
                        ms.removeElementAt(0);
                    } else if (sid == 0) {
                        ms.removeElementAt(sid + 1);
                    } else {
                        ms.removeElementAt(0);
                        ms.setSelectedIndex((byte) (sid - 1));
                    }
                }
            }
            ms.addElement(m);
            // With nothing selected the list just regains focus; otherwise updateSelected
            // refreshes the focus for the kept selection.
            if (sid == -1) {
                ms.setFocus(true, false);
            } else {
                // 更新焦点
                ms.updateSelected();
            }
        } else {
            // Off-screen channels have no selection to protect, so only the oldest removable entry
            // is dropped.
            if (ms.size() >= MaxMessageCount) {
                if (channelID == 0) {
                    ms.removeElementAt(1);
                } else {
                    ms.removeElementAt(0);
                }
            }
            ms.addElement(m);
        }
    }

    @Override
    public void paint(Graphics g) {
        // Draw order matters: background, tabs (highlighted only in channel mode), the list box
        // and the hint, then the clipped message list, then overlays for the current state.
        UIUtil.drawBack(g, 4);
        UIUtil.setSelectedTab(channelIndex);
        UIUtil.drawTabs(g, flag == FLAG_CHANNEL);
        UIUtil.drawSmallBox(g, (viewX - 8), (viewY - 4), (viewW + 16), (viewH + 8), 0x232d28, 255);
        UIUtil.drawPressScroll(g);
        // Clipping is set only when the list has messages; the clip is reset to full screen before
        // popups so menus can extend past the list box.
        if (messageList[channelIndex].size() > 0)
            g.setClip(viewX, viewY, viewW, viewH);
        messageList[channelIndex].draw(g, viewX, viewY, viewW, lineHeight);

        // 消息查看tip
        if (flag == 103 || flag == FLAG_VIEW_DISPLAY) {
            MessageBox.getTip().draw(g);
        } else if (flag == 111) {
            currentModule.draw(g);
        } else if (flag == FLAG_DOING_VIEW_DISPLAY) {
            // 聊天显示物品sending
            UIUtil.drawNetWaiting(g);
        }

        // 将裁切区域改回来
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        // Channel and message popups share one PopupMenu instance, so only one can be open at a
        // time.
        if (menus != null) {
            if (flag == FLAG_CHANNEL_MENU) {
                g.setColor(0xffffff);
                PopupMenu.getInstance1().draw(g);
            } else if (flag == FLAG_MESSAGE_MENU) {
                g.setColor(0xffffff);
                PopupMenu.getInstance1().draw(g);
            }
        }
        // State 106 shows the control stack, where MENU_POST pushed a Waiting control.
        if (flag == 106) {
            Controls.getInstance().draw(g);
        }
    }

    @Override
    public void keyPressed(int key) {
        // In channel mode the shortcut mapped to 4 closes the screen at once, and key 3 is
        // ignored.
        if (flag == FLAG_CHANNEL) {
            if (Setting.getShortcut(key) == 4) { // 关闭聊天室
                destroy();
                return;
            } else if (key == 3) {
                return;
            }
        }

        // 优先处理右键菜单
        if (flag == FLAG_CHANNEL_MENU) {
            // Popup button 0 runs the chosen entry; button 1 closes it and returns to channel
            // mode.
            KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
            if (kr.button == 0) {
                menuSelected(kr.value);
            } else if (kr.button == 1) {
                flag = FLAG_CHANNEL;
                menus = null;
            }
        } else if (flag == FLAG_MESSAGE_MENU) {
            KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
            if (kr.button == 0) {
                menuSelected(kr.value);
            } else if (kr.button == 1) {
                // Closing the message popup returns to message mode and, if tempMessage was set,
                // clears it and marks the list's selected message focused again.
                flag = FLAG_MESSAGE;
                menus = null;
                if (tempMessage != null) {
                    tempMessage = null;
                    // 标记当前消息选中焦点
                    messageList[channelIndex].setFocus(true, true);
                }
            }
        } else if (flag == FLAG_MESSAGE) {
            // Opens the message popup only when a message is selected, it has a focused link, and
            // the link's data is available.
            if (key == 21 || key == 5) {
                int sid = messageList[channelIndex].getSelectedIndex();
                if (sid > -1) {
                    Message temp = messageList[channelIndex].elementAt(sid);
                    if (temp.getInfo().getPartFocusIndex() > -1) {
                        int[] tmp = temp.getInfo().getCurrentFocus();
                        if (tmp != null) {
                            initMessageMenu(tmp);
                            flag = FLAG_MESSAGE_MENU;
                        }
                    }
                }
            } else if (key == 22) { // 返回频道
                // Key 22 leaves message mode: the selected message loses its highlight and link
                // focus and the selection is set to -1.
                flag = FLAG_CHANNEL;
                int size = messageList[channelIndex].size();
                int sid = messageList[channelIndex].getSelectedIndex();
                if (size > 0) {
                    Message temp = messageList[channelIndex].elementAt(sid);
                    temp.getInfo().setDrawFocus(false);
                    temp.getInfo().cleanFocus();
                }
                messageList[channelIndex].setSelectedIndex((byte) -1);
            } else if (key == 3) {
                int size = messageList[channelIndex].size();
                // Key 3 at the top of the list returns to channel mode; otherwise the list handles
                // it.
                if (messageList[channelIndex].isTop()) {
                    flag = FLAG_CHANNEL;
                    messageList[channelIndex].setSelectedIndex((byte) -1);
                    Message temp = messageList[channelIndex].elementAt(size - 1);
                    temp.getInfo().cleanFocus();
                } else {
                    messageList[channelIndex].keyPressed(key);
                }
            } else if (key == 1) {
                messageList[channelIndex].keyPressed(key);
            } else if (key == 0) {
                int sid = messageList[channelIndex].getSelectedIndex();
                Message m = messageList[channelIndex].elementAt(sid);
                // Key 0 first lets the message move its link focus back; only when that fails does
                // it either leave to channel mode from the last message or pass the key to the
                // list.
                if (!m.getInfo().foucsBack()) {
                    int size = messageList[channelIndex].size();
                    if (sid == size - 1) {
                        flag = FLAG_CHANNEL;
                        messageList[channelIndex].setFocus(false, false);
                        Message temp = messageList[channelIndex].elementAt(size - 1);
                        temp.getInfo().cleanFocus();
                    } else {
                        messageList[channelIndex].keyPressed(key);
                    }
                }
            } else if (key == 2) {
                messageList[channelIndex].keyPressed(key);
            }
        } else if (flag == FLAG_VIEW_DISPLAY) {
            // Button 1 on the item tip reopens the message popup, whose menus are still set.
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                flag = FLAG_MESSAGE_MENU;
            }
        } else if (flag == 111) {
            // Module button 1 restores the saved state; button 0 after a ForbidTalk module moves
            // to the tip state with message mode as the return state.
            int b = currentModule.keyPressed(key).button;
            if (b == 1) {
                flag = lastFlag;
                lastFlag = -1;
                forbidTalk = null;
            } else if (b == 0) {
                if (forbidTalk != null) {
                    flag = 103;
                    lastFlag = FLAG_MESSAGE;
                    forbidTalk = null;
                }
            }
        } else {
            // Remaining states are channel mode, tip (103) and the states handled only by doing();
            // key 12 is ignored in all of them.
            if (key == 12) {
                return;
            } else if (key == 21 || key == 5) {
                // Channel 0 has no popup, so keys 21 or 5 open one only for channels above 0.
                if (flag == FLAG_CHANNEL) {
                    if (channelIndex > 0) {
                        initChannelMenu(channelIndex);
                        flag = FLAG_CHANNEL_MENU;
                    }
                } else if (flag == 103) {
                    if (lastFlag > -1) {
                        flag = lastFlag;
                        lastFlag = -1;
                    } else {
                        flag = FLAG_CHANNEL;
                    }
                }
            } else if (key == 22) {
                if (flag == FLAG_CHANNEL) {
                    // doBack already calls destroy; the shortcutKey check runs after it.
                    doBack();
                    if (shortcutKey != -1)
                        destroy();
                } else if (flag == 103) {
                    if (lastFlag > -1) {
                        flag = lastFlag;
                        lastFlag = -1;
                    } else {
                        flag = FLAG_CHANNEL;
                    }
                }
            } else if (key == 1) {
                // Key 1 enters message mode on the newest message (size - 1) and gives it initial
                // link focus.
                if (flag == FLAG_CHANNEL && messageList[channelIndex].size() > 0) {
                    flag = FLAG_MESSAGE;
                    messageList[channelIndex].setSelectedIndex((byte) (messageList[channelIndex].size() - 1));
                    int sid = messageList[channelIndex].getSelectedIndex();
                    Message temp = messageList[channelIndex].elementAt(sid);
                    temp.getInfo().initFocus();
                    messageList[channelIndex].updateSelected();
                }
            } else if (key == 0) {
                // Keys 0 and 2 step through tabs, clamped to 0 and CHANNEL_ID.length - 1, and give
                // the new channel's list focus.
                if (flag == FLAG_CHANNEL && channelIndex > 0) {
                    channelIndex--;
                    // 默认设置聊天频道有消息焦点
                    messageList[channelIndex].setFocus(true, false);
                }
            } else if (key == 2) {
                if (flag == FLAG_CHANNEL && channelIndex < CHANNEL_ID.length - 1) {
                    channelIndex++;
                    // 默认设置聊天频道有消息焦点
                    messageList[channelIndex].setFocus(true, false);
                }
            }
        }
    }

    /**
     * Leaves the screen: resets the selection and focus of the current channel and clears the
     * highlight of every message in every channel before destroy.
     */
    private void doBack() {
        if (parent == null) {
            messageList[channelIndex].setSelectedIndex((byte) -1);
            messageList[channelIndex].setFocus(true, false);
            flag = FLAG_CHANNEL;
        } else {
            messageList[channelIndex].setSelectedIndex((byte) -1);
            messageList[channelIndex].setFocus(true, false);
            flag = FLAG_CHANNEL;
        }

        // 所有消息焦点取消
        for (int i = 0; i < messageList.length; i++) {
            for (int j = 0; j < messageList[i].size(); j++) {
                Message m = messageList[i].elementAt(j);
                m.getInfo().setDrawFocus(false);
            }
        }
        destroy();
    }

    // 消息右键菜单内容初始化
    private void initMessageMenu(int[] focusLink) {
        // The link type sits in the top byte of focusLink[0]; e.g. 0x63000010 masks to 0x63000000
        // and shifts to 99, a player link whose id is focusLink[1].
        int t1 = (focusLink[0] & ~0xffffff) >> 24;
        if (t1 == 99) {
            int playerID = focusLink[1];
            menus = null;
            // Clicking one's own name gives only the motion entry.
            if (playerID == RoleContainer.getIns().getHero().getId()) {
                // 自己的信息不能查看和添加好友、聊天等
                menus = new byte[1];
                menus[0] = MENU_MOTION;
            } else {
                // Array size depends on channel and forbid setting: 7 slots with forbid and report
                // in channels 1 and 2 when Consts.FORBIDTALK is on, 7 in channel 4 for its extra
                // entry, else 6, with report always last.
                if (Consts.FORBIDTALK && (channelIndex == 1 || channelIndex == 2)) {
                    menus = new byte[7];
                    menus[5] = MENU_FORBIDTALK;
                    menus[6] = MENU_REPORT;
                } else if (channelIndex == 4) {
                    menus = new byte[7];
                    menus[6] = MENU_REPORT;
                } else {
                    menus = new byte[6];
                    menus[5] = MENU_REPORT;
                }

                menus[0] = MENU_CHAT;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_VIEW;
                // Channel 4 puts MENU_MAKEGROUP ahead of team and social, pushing them one slot
                // later than elsewhere.
                if (channelIndex == 4) {
                    menus[3] = MENU_MAKEGROUP;
                    menus[4] = MENU_TEAM;
                    menus[5] = MENU_SOCIAL;
                } else {
                    menus[3] = MENU_TEAM;
                    menus[4] = MENU_SOCIAL;
                }
            }
        } else if (t1 == 98) {
            // 提问
            menus = new byte[1];
            menus[0] = MENU_POST;
        } else {
            // 查看展示物品
            menus = new byte[1];
            menus[0] = MENU_VIEW2;
        }

        // Centers a menu five characters wide and starts it at the selected row; if it would pass
        // viewH it moves up to end near that row, e.g. y 180, 6 rows of 20, viewH 200 gives 180 -
        // 130 + 20 = 70.
        int x = (Consts.SCREEN_W - Util.fontWidth * 5) / 2, y = messageList[channelIndex].getSelectedY(viewY, lineHeight);
        int height = menus.length * lineHeight;
        if (y + height + 10 > viewH) {
            y = y - (height + 10) + lineHeight;
        }
        // A result at or above 16 pixels is pushed down to the list's top edge.
        if (y <= 16) {
            y = viewY;
        }
        PopupMenu.getInstance1().init(getMenusDesc(), x, y);
    }

    // 频道右键菜单内容初始化
    private void initChannelMenu(int channelID) {
        // Menus are rebuilt for every channel above 0; keyPressed only calls this with such
        // channels.
        if (channelID > 0) {
            // 需要替换菜单内容
            menus = null;
            if (channelID == 3) {
                menus = new byte[5];
                menus[0] = MENU_SEND;
                menus[1] = MENU_HISTORY;
                menus[2] = MENU_FRIEND2;
                menus[3] = MENU_MONEY;
                menus[4] = MENU_CLEAR;
            } else if (channelID == 1) {
                // Channel 1 also asks the server for the GM list as its menu opens.
                ConnPool.getChatHandler().reqGMList();
                menus = new byte[5];
                menus[3] = MENU_FORBIDLIST;
                menus[4] = MENU_CLEAR;
                menus[0] = MENU_SHOUTING;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_COLOR;
            } else if (channelID == 2) {
                menus = new byte[6];
                menus[0] = MENU_SHOUTING;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_RECORD;
                menus[3] = MENU_COLOR;
                menus[4] = MENU_REWARD;
                menus[5] = MENU_CLEAR;
            } else if (channelID == 5) {
                menus = new byte[6];
                menus[0] = MENU_SHOUTING;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_MAKEGROUPLOG;
                menus[3] = MENU_REWARD;
                menus[4] = MENU_DICE;
                menus[5] = MENU_CLEAR;
            } else if (channelID == 4 && TeamPlayers.getInstance().getCount() > 0
                    && TeamPlayers.getInstance().isCaptain()) {
                if (TeamPlayers.MAX == 4) { //是否开放转为团队功能
                    menus = new byte[6];
                    menus[0] = MENU_SHOUTING;
                    menus[1] = MENU_MOTION;
                    menus[2] = MENU_MAKETEAM;
                    menus[3] = MENU_DISPERSION;
                    menus[4] = MENU_DICE;
                    menus[5] = MENU_CLEAR;
                } else {
                    menus = new byte[5];
                    menus[0] = MENU_SHOUTING;
                    menus[1] = MENU_MOTION;
                    menus[2] = MENU_DISPERSION;
                    menus[3] = MENU_DICE;
                    menus[4] = MENU_CLEAR;
                }
            } else if (channelID == 4) {
                menus = new byte[4];
                menus[0] = MENU_SHOUTING;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_DICE;
                menus[3] = MENU_CLEAR;
            } else {
                menus = new byte[3];
                menus[0] = MENU_SHOUTING;
                menus[1] = MENU_MOTION;
                menus[2] = MENU_CLEAR;
            }
        }

        // Places the popup under the selected tab, one step of three character widths per channel;
        // e.g. fontWidth 12 in channel 3 gives 24 + 6 + 72 + 2 = 104, then clamped to the right
        // edge of the view.
        int x = Util.fontWidth * 2 + Util.fontWidth / 2 + (channelIndex - 1) * 3 * Util.fontWidth + 2, y = lineHeight
                + 3;
        int w = Util.fontWidth * 5;
        if (x + w > viewX + viewW) {
            x = viewX + viewW - w;
        }
        PopupMenu.getInstance1().init(getMenusDesc(), x, y);
    }

    /**
     * Requires menus to be non-null; returns one label per entry in the same order, as PopupMenu
     * expects.
     */
    public String[] getMenusDesc() {
        String[] mds = new String[menus.length];
        for (int i = 0; i < menus.length; i++) {
            mds[i] = MENUS[menus[i]];
        }
        return mds;
    }

    /**
     * 菜单按钮响应
     */
    private void menuSelected(int index) {
        // 可能用到的字段
        int peopleId = -1;
        String focusname = null;
        Message m;

        // First pass: entries aimed at a player read the id and name from the focused link of
        // tempMessage or the selected message before the action switch uses them.
        switch (menus[index]) {
            case MENU_BLACKLIST:
            case MENU_VIEW:
            case MENU_FRIEND:
            case MENU_CHAT:
            case MENU_FORBIDTALK:
            case MENU_POST:
            case MENU_REPORT:
            case MENU_MAKEGROUP:
            case MENU_TEAM:
            case MENU_CALLPEOPLE:
                if (tempMessage == null) {
                    m = messageList[channelIndex].getSelected();
                } else {
                    m = tempMessage;
                }
                peopleId = m.getInfo().getCurrentFocus()[1];
                focusname = m.getInfo().getFocusText();
                break;
        } // end switch

        switch (menus[index]) {
            // Most entries follow one pattern: set currentModule, save the state to return to in
            // lastFlag, and set flag 111 so keys and ticks go to the module.
            case MENU_SHOUTING:
                ChatInput.setSelectedChannel(channelIndex);
                ChatInput.setSendTip((byte) 0);
                ChatInput.getInstance().init();
                currentModule = ChatInput.getInstance();
                lastFlag = FLAG_CHANNEL;
                flag = 111;
                break;
            case MENU_MOTION:
                // The motion target depends on where the menu was opened: the channel popup sends
                // to that channel with player 0, the message popup to the focused player, in
                // channel 0 with channel id 0.
                lastFlag = flag;
                byte channelID = 0;
                int peopleID = 0;
                if (lastFlag == FLAG_CHANNEL_MENU) {
                    channelID = ChatChannel.CHANNELS_ID[channelIndex - 1];
                } else if (lastFlag == FLAG_MESSAGE_MENU) {
                    lastFlag = FLAG_MESSAGE;
                    if (tempMessage == null) {
                        m = messageList[channelIndex].getSelected();
                    } else {
                        m = tempMessage;
                    }
                    peopleID = m.getInfo().getCurrentFocus()[1];
                    if (channelIndex > 0) {
                        channelID = ChatChannel.CHANNELS_ID[channelIndex - 1];
                    }
                }
                currentModule = new ChatAction(peopleID, channelID);
                flag = 111;
                break;
            case MENU_CHAT:
                //不可和自己聊天
                if (RoleContainer.getIns().getHero().getId() != peopleId) {
                    ChatInput.setReceive(peopleId, focusname);
                    ChatInput.setSelectedChannel(3);
                    ChatInput.setSendTip((byte) 0);
                    ChatInput.getInstance().init();
                    currentModule = ChatInput.getInstance();
                    lastFlag = FLAG_MESSAGE;
                    flag = 111;
                } else {
                    lastFlag = flag;
                    MessageBox.getTip().initTip("不可和自己为聊天");
                    flag = 103;
                }
                break;
            case MENU_VIEW:
                if (RoleContainer.getIns().getHero().getId() != peopleId) {
                    currentModule = new EquipProp(peopleId, (byte) 5);
                    lastFlag = FLAG_MESSAGE;
                    flag = 111;
                } else {
                    lastFlag = flag;
                    MessageBox.getTip().initTip("不可以查看自己!");
                    flag = 103;
                }
                break;
            case MENU_TEAM:
                if (RoleContainer.getIns().getHero().getId() != peopleId) {
                    currentModule = new InviteModule((byte) 2, peopleId, focusname);
                    lastFlag = FLAG_MESSAGE;
                    flag = 111;
                } else {
                    MessageBox.getTip().initTip("不可以和自己组队。");
                    flag = 103;
                    lastFlag = flag;
                }
                break;
            case MENU_FRIEND:
                currentModule = new AddFriend((byte) 0, peopleId, focusname);
                lastFlag = FLAG_MESSAGE;
                flag = 111;
                break;

            // Empties only the current channel and returns to channel mode.
            case MENU_CLEAR:
                messageList[channelIndex].removeAllElements();
                flag = FLAG_CHANNEL;
                break;

            case MENU_BLACKLIST:
                currentModule = new AddFriend((byte) 1, peopleId, focusname);
                lastFlag = FLAG_MESSAGE;
                flag = 111;
                break;
            case MENU_FRIEND2:
                // Entries that open a separate activity through show leave flag unchanged.
                show(new MyBlockFriend((byte) 1));
                break;
            case MENU_HISTORY:
                show(new ChatHistory());
                break;
            case MENU_VIEW2:
                // Clears itemEnable before the request so doing() reacts only to the new reply;
                // FLAG_DOING_VIEW_DISPLAY shows the network wait until then.
                Message temp1 = messageList[channelIndex].getSelected();
                int itemid = temp1.getInfo().getCurrentFocus()[1];
                ConnPool.getChatHandler().itemEnable = false;
                ConnPool.getChatHandler().reqItem(temp1.getChannelID(), itemid);
                flag = FLAG_DOING_VIEW_DISPLAY;
                break;
            case MENU_SEND:
                ChatInput.setReceive(-1, null);
                ChatInput.setSelectedChannel(3);
                ChatInput.setSendTip((byte) 1);
                ChatInput.getInstance().init();
                currentModule = ChatInput.getInstance();
                lastFlag = FLAG_CHANNEL;
                flag = 111;
                break;
            case MENU_POST:
                // Unlike other ChatInput entries, this defers init: it requests the question list
                // and waits in state 106 until doing() sees questionlistEnable.
                ChatInput.setReceive(peopleId, focusname);
                ChatInput.setSelectedChannel(3);
                ChatInput.setSendTip((byte) 2);
                ConnPool.getChatHandler().questionlistEnable = false;
                ConnPool.getChatHandler().reqQuestionList();
                Controls.getInstance().put(new Waiting());
                flag = 106;
                break;
            case MENU_REPORT:
                // Pops the top control before opening the report input, which then uses send tip 3
                // and channel 3.
                Controls.getInstance().popup();
                ChatInput.setReceive(peopleId, focusname);
                ChatInput.setSelectedChannel(3);
                ChatInput.setSendTip((byte) 3);
                ChatInput.getInstance().init();
                currentModule = ChatInput.getInstance();
                lastFlag = FLAG_MESSAGE;
                flag = 111;
                break;
            case MENU_DICE:
                // Sends the dice emote on the current channel; flag is not changed here.
                ConnPool.getChatHandler().reqSendEmotion(channelIndex, (byte) 1, (byte) -1, (byte) -1, -1);
                break;
            case MENU_COLOR:
                show(new ColorSet());
                break;
            case MENU_RECORD:
            case MENU_MAKEGROUPLOG:
                show(new WarResult(channelIndex, (byte) 1));
                break;
            case MENU_REWARD:
                show(new WarResult(channelIndex, (byte) 2));
                break;
            case MENU_MONEY:
                show(new ReturnMoney());
                break;
            case MENU_MAKETEAM:
                currentModule = new ConvertToGroup();
                lastFlag = FLAG_CHANNEL;
                flag = 111;
                break;
            case MENU_SOCIAL:
                // Replaces the popup with a sub-menu of friend and blacklist, plus summon in
                // channels 2, 3 and 4; flag stays at the message popup so the next key drives the
                // new entries.
                menus = new byte[2];
                menus[0] = MENU_FRIEND;
                menus[1] = MENU_BLACKLIST;
                if (channelIndex == 3 || channelIndex == 2 || channelIndex == 4) {
                    menus = new byte[3];
                    menus[0] = MENU_FRIEND;
                    menus[1] = MENU_BLACKLIST;
                    menus[2] = MENU_CALLPEOPLE;
                }
                // Same placement rule as initMessageMenu, centered at the selected row and raised
                // when it would pass viewH.
                int x = (Consts.SCREEN_W - Util.fontWidth * 5) / 2, y = messageList[channelIndex]
                        .getSelectedY(viewY, lineHeight);

                int height = menus.length * lineHeight;
                if (y + height + 10 > viewH) {
                    y = y - (height + 10) + lineHeight;
                }
                if (y <= 16) {
                    y = viewY;
                }
                PopupMenu.getInstance1().init(getMenusDesc(), x, y);
                break;

            case MENU_FORBIDTALK:
                forbidTalk = null;
                // Kept in forbidTalk so keyPressed can tell, when the module returns button 0,
                // that it should move to the tip state.
                forbidTalk = new ForbidTalk(peopleId, focusname);
                currentModule = forbidTalk;
                lastFlag = flag;
                flag = 111;
                break;

            case MENU_FORBIDLIST:
                currentModule = new ForbidGMList();
                lastFlag = flag;
                flag = 111;
                break;

            case MENU_MAKEGROUP:
                currentModule = new AddFriend((byte) 2, peopleId, focusname);
                lastFlag = FLAG_MESSAGE;
                flag = 111;
                break;

            case MENU_CALLPEOPLE:
                currentModule = new InviteModule((byte) 0, peopleId, focusname);
                lastFlag = FLAG_MESSAGE;
                flag = 111;
                break;

            case MENU_DISPERSION:
                // Computes the same under-tab position as initChannelMenu and passes it to the
                // module as its coordinates.
                int px = Util.fontWidth * 2 + Util.fontWidth / 2 + (channelIndex - 1) * 3 * Util.fontWidth + 2, py = lineHeight
                        + 3;
                int w = Util.fontWidth * 5;
                if (px + w > viewX + viewW) {
                    px = viewX + viewW - w;
                }

                currentModule = new InviteModule((byte) 4, px, py);
                lastFlag = FLAG_CHANNEL;
                flag = 111;
                break;

        }

        // After any action, a message used in place of the selection is dropped and the list moves
        // to its first entry.
        if (tempMessage != null) {
            tempMessage = null;
            messageList[channelIndex].moveFirst();
        }
    }

    /**
     * Runs each frame whatever the state, so server replies are picked up even while a menu or tip
     * is showing.
     */
    @Override
    public void doing() {
        if (flag == 106) {
            // Reply to MENU_POST: once the list has arrived, pop the Waiting control and open the
            // question input prepared there.
            if (ConnPool.getChatHandler().questionlistEnable) {
                ConnPool.getChatHandler().questionlistEnable = false;
                Controls.getInstance().popup();
                ChatInput.getInstance().init();
                currentModule = ChatInput.getInstance();
                lastFlag = FLAG_MESSAGE;
                flag = 111;
            }
        }
        // Private and team new-message markers are cleared on every tick while this screen runs.
        InteractiveTip.getInstance().setPrivateMessage(false);
        InteractiveTip.getInstance().setTeamMessage(false);
        if (actionOption > -1) {
            String s = null;
            switch (actionOption) {
                // Code 0 is cleared with no tip and ends this tick early, skipping the module and
                // item polling below.
                case 0:
                    actionOption = -1;
                    return;
                case 1:
                    s = "对方此频道已经关闭";
                    break;
                case 2:
                    s = "不能找到要发送消息的玩家";
                    break;
                case 4:
                    s = "你被禁止发言";
                    break;
                case 5:
                    s = "你没有此频道的发言权限";
                    break;
                case 7:
                    s = "你当前没有大喇叭";
                    break;
            }
            // The current state is saved so dismissing the tip returns to it.
            lastFlag = flag;
            if (actionOption != -1) {
                MessageBox.getTip().initTip(s);
                flag = 103;
            }
            actionOption = -1;
        }

        // A module, while active, gets the tick; otherwise a pending item reply is handled.
        if (flag == 111) {
            currentModule.doing();
        } else {
            ChatHandler handler = ConnPool.getChatHandler();
            // itemEnable is cleared first so each reply is shown once; option 0 shows the item's
            // full description and releases it, option 1 shows the missing or expired text, and
            // either way the tip state follows.
            if (handler.itemEnable) {
                handler.itemEnable = false;
                byte option = handler.itemOption;
                StringBuffer sb = new StringBuffer();
                if (option == 0) {
                    sb.append(handler.itemValue.getFullDesc());
                    handler.cleanItem();
                    MessageBox.getTip().initTip(sb.toString(), (byte) 1);
                } else if (option == 1) {
                    sb.append("查看的展示物品不存在或此条消息已超时");
                    MessageBox.getTip().initTip(sb.toString());
                }
                flag = FLAG_VIEW_DISPLAY;
            }
        }
    }

    public int getViewW() {
        return viewW;
    }

    /**
     * Only read by init(), so it takes effect the next time the screen opens.
     */
    public void setOfflineMessage(boolean b) {
        offlineMessage = b;
    }

    /**
     * Has effect only when called after init(), which resets this to -1.
     */
    public static void setShortcutKey(int value) {
        shortcutKey = value;
    }

}
