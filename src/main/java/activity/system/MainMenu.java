/*
 * Runs the game client's login front end as a state machine keyed on the inherited flag field. Its
 * screens are a main menu, an account and password screen, registration, password change and
 * recovery, SMS account binding, a user-agreement reader and the server list. Key presses and form
 * commands send requests through the shared LoginHandler and move flag into a waiting state.
 * doing() polls the handler's *Enable flags, clears each one it finds set, and turns the answer
 * into the next state or a tip box. lastFlag and lastState record where a tip or an SMS send
 * returns to, and paint draws the screen that flag names, or the one saved for it during waits and
 * tips. Account data moves between RmsSetting's temp and stored values, and text entry happens on
 * the shared HighScreen form, whose commands come back through commandAction.
 */
package activity.system;

import activity.Activity;

import adapter.Adapters;
import adapter.TouchPanel;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainController;
import com.morefuntek.MainMidlet;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.PressScroll;
import control.ScrollText;
import control.line.BaseLine;
import control.line.ILineDraw;
import control.line.MenuLine;
import control.tree.TreeView;

import data.ClipImage;
import data.ServerList;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.LoginHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.HighScreen;
import tool.MultiText;
import tool.RmsSetting;
import tool.Util;

/**
 * Also acts as the command listener for every text form it opens and as the row painter of the
 * server list. Focus is held at several levels: flag picks the screen, flag1 picks the focus
 * inside the bind screen, and smallFlag picks tabs or rows on the server screen. The isTip,
 * isQuery, isQuery2 and quitQuery booleans mark a modal box that takes keys before the screen
 * under it does.
 */
public class MainMenu extends Activity implements CommandListener, ILineDraw {
    /**
     * flag1 values for the bind screen. flag1_bind and flag1_unbind mean focus is in that tab's
     * fields. The input_* values mean a HighScreen form is open, and commandAction returns to the
     * owning tab value on both OK and Cancel. flag1 value 102 means focus is on the tab bar.
     */
    private static final byte flag1_bind = 8;
    private static final byte flag1_bind_input_acc = 9;
    private static final byte flag1_bind_input_pw = 10;
    private static final byte flag1_unbind = 88;
    private static final byte flag1_unbind_input_pw = 89;
    /**
     * smallFlag values on the server screen: flag_qu sends keys to the area sub-tabs, flag_fu
     * sends them to the server rows in listLine.
     */
    private static final byte flag_qu = 119;
    private static final byte flag_fu = 120;
    /**
     * Only appears in the text of the rate-limit tip; the window actually enforced is duration.
     */
    private static final byte waitMinute = 1;
    /**
     * Written by reqSMS and read by initSMSTip straight afterwards. It is static, so it is shared
     * across instances.
     */
    private static int SMS_RESULT = 0;
    /**
     * Area tab images are built once by createAnimi and then kept across instances, because
     * createAnimi only builds them while animiNormal is null.
     */
    public static AnimiModules animiNormal;
    public static AnimiModules animiSelected;
    /**
     * 60000 ms. A second SMS of the same type sent within this window after startTime is refused
     * by initFlag.
     */
    private static final long duration = 1000 * 60 * 1;
    /**
     * Replaced on every TreeList.initLine call. drawLine and TreeList.draw take the list box
     * position and width from it, so the list must be initialised before it is drawn.
     */
    public CaptionBack caption;
    /**
     * Agreement checkbox on the register form; registration is sent only while its first entry is
     * selected.
     */
    public ChoiceGroup setType;
    //访问官网
    private String quitUrl;
    /**
     * Time of the last SMS that passed the rate check in initFlag.
     */
    private long startTime;
    /**
     * Set once the server list UI is built, so coming back to the server screen keeps the chosen
     * tab and row. Each new login, successful registration and returnToServerSelect clears it, so
     * the next entry rebuilds from the current serverList.
     */
    boolean lockOfTree;
    private AnimiModules animi;
    /**
     * Main-menu label strip: 14 cells of 61 by 16 px, which init lays out in two columns of seven.
     */
    private AnimiModules animiMainMenus;
    /**
     * Module index for each main-menu id while that entry is highlighted, taken from the first
     * column of animiMainMenus; MAIN_NOT_SELECTED holds the second column. For id 2, the
     * highlighted cell is module 2 at x 0, y 32, and the plain cell is module 9 at x 61, y 32.
     */
    private byte[] MAIN_SELECTED = new byte[]{
            0, 1, 2, 3, 4, 5, 6
    };
    private byte[] MAIN_NOT_SELECTED = new byte[]{
            7, 8, 9, 10, 11, 12, 13
    };
    /**
     * Maps an enter-menu id (0 to 7) to a row of ANIMI_MODULES. Id 2 maps to -1 because paintEnter
     * draws that entry as a text line and never looks it up.
     */
    private byte[] ENTER_MENUS = new byte[]{
            0, 1, -1, 14, 2, 7, 8, 26
    };
    /**
     * Values stored in the inherited flag field, on which paint, keyPressed and doing branch. The
     * DOING_* values are waiting states that doing() leaves once the LoginHandler answer has
     * arrived.
     */
    private byte FLAG_ENTER = 2;
    private byte FLAG_DOING_LOGIN = 3;
    private byte FLAG_REGISTER = 4;
    private byte FLAG_DOING_REGISTER = 5;
    private byte FLAG_INPUT_ACCOUNT = 7;
    private byte FLAG_INPUT_PASSWORD = 8;
    private byte FLAG_SERVER_TREE = 10;
    private byte FLAG_DOING_CONNECT_GAMESERVER = 11;
    private byte FLAG_CHANGE_PASSWORD = 12;
    private byte FLAG_DOING_CHANGE_PASSWORD = 13;
    private byte FLAG_BIND = 14;
    private byte FLAG_INPUT_FORGET = 15;
    private byte FLAG_DOING_SEND_MESSAGE1 = 16;
    private byte FLAG_DOING_SEND_MESSAGE2 = 17;
    /**
     * Type of the last SMS attempted. It is set before sending, so a failed send still counts
     * toward the same-type time limit.
     */
    private byte lastSendType = -1;
    /**
     * New password from the forget-password form. It is held until the confirm query sends it by
     * SMS, and cleared if that query is cancelled.
     */
    private String strForgetPwNew;
    private byte wantedSendType; //将要发送
    private byte lastState; //存放上一个状态
    /**
     * First main-menu row drawn by paintMain; length is the number of rows drawn. With seven
     * entries only six are drawn, so startIndex is 0 (entries 0 to 5) or 1 (entries 1 to 6).
     */
    private int startIndex;
    private int length;
    /**
     * Main-menu id that opened the website/exit query. Id 6 makes even a cancel stop the program.
     */
    private int tempIndex;

    //屏幕级
    private MenuLine mainLine;
    /**
     * Main-menu ids in display order. Id 0 (quick login) is present only when a stored role and
     * password exist.
     */
    private int[] mainMenus;
    private MenuLine enterLine;
    private int[] enterMenus;
    /**
     * Index into enterMenus of the focused entry. Position 2 holds the last-login text line, which
     * cannot be selected, so focus movement steps over it.
     */
    private int enterFocus;

    //子级

    private TreeView treeView;
    /**
     * Rows for the selected area tab; each row is painted through drawLine.
     */
    private TreeList listLine;

    private ClipImage[] clipNormal;
    private ClipImage[] clipSelected;
    private ServerList serverList;

    /**
     * Bind status line under the server list, rebuilt every time the server screen is entered.
     */
    private MultiText mtAccState;


    /**
     * Form fields are recreated for each form. commandAction reads whichever ones the form for the
     * current flag appended.
     */
    private TextField fieldAccount;
    private TextField fieldPassword;
    private TextField fieldPassword1;
    private TextField fieldPassword2;

    /**
     * Account and password shown and used by the enter and bind screens. initFlag and initBind
     * load them from RmsSetting, and form input replaces them.
     */
    private String strAccount;
    private String strPassword;
    /**
     * Current focus of the server screen, either flag_qu or flag_fu; isSubTab reports it to the
     * sub-tab painter.
     */
    private byte smallFlag;
    private String strBindTitle;

    private MultiText userProtocol; //用户协议
    /**
     * Computed in doing() as the free screen height divided by the font height.
     */
    private byte count; //行数
    private byte page; //当前页
    /**
     * Number of full pages after the first one; the page counter shows pageSize + 1 pages.
     */
    private byte pageSize;
    /**
     * First agreement line drawn on screen, always (page - 1) * count.
     */
    private byte off;

    /**
     * Cells of the welcome image as x, y, width, height; each row's x advances by the previous
     * row's width. Rows are referenced through ENTER_MENUS and by fixed indices in paintBind.
     */
    private short[][] ANIMI_MODULES = new short[][]{
            new short[]{0, 0, 25, 13},
            new short[]{25, 0, 25, 13},
            new short[]{50, 0, 25, 13},
            new short[]{0, 13, 37, 13},
            new short[]{37, 13, 37, 13},
            new short[]{74, 13, 37, 13},
            new short[]{111, 13, 37, 13},
            new short[]{0, 26, 49, 13},
            new short[]{49, 26, 49, 13},
            new short[]{98, 26, 49, 13},
            new short[]{0, 39, 49, 13},
            new short[]{49, 39, 49, 13},
            new short[]{98, 39, 49, 13},
            new short[]{0, 52, 49, 13},
            new short[]{49, 52, 49, 13},
            new short[]{98, 52, 49, 13},
            new short[]{0, 65, 49, 13},
            new short[]{49, 65, 49, 13},
            new short[]{98, 65, 49, 13},
            new short[]{0, 78, 49, 13},
            new short[]{49, 78, 49, 13},
            new short[]{98, 78, 49, 13},
            new short[]{0, 91, 49, 13},
            new short[]{49, 91, 49, 13},
            new short[]{98, 91, 49, 13},
            new short[]{0, 104, 49, 13},
            new short[]{49, 104, 49, 13},
            new short[]{0, 117, 61, 13},
            new short[]{61, 117, 61, 13},
            new short[]{0, 130, 49, 13},
            new short[]{49, 130, 49, 13},
    };

    /**
     * Register result texts indexed by LoginHandler.registerOption. Entry 0 is the success text,
     * which opens the bind offer.
     */
    private String[] REGISTER = new String[]{
            "恭喜注册成功！发送1条短信即可将账号与您的手机号码绑定，便于以后找回密码，是否立即绑定？",
            "服务器维护中，请稍后再试。",
            "对不起，目前尚未开放注册。",
            "账号只能由3-11位长度的字母或数字组成。",
            "密码只能由6-8位长度的字母或数字组成。",
            "两次输入的密码不一致，请重新输入。",
            "这个帐号已经被使用，请重新输入。",
            "注册失败：服务器忙碌，请稍后再试。"
    };

    /**
     * Hint lines appended under the text fields. Entry 0 is the heading, and entries 1 to 3 state
     * the account, password and agreement rules.
     */
    private String[] INPUT_TIPS = new String[]{
            "【友情提示】",
            "账号：3-11位长度的字母或数字",
            "密码：6-8位长度的字母或数字",
            "用户协议：请先仔细阅读并同意后选勾"
    };

    /**
     * A query box is up. On the enter screen it is the forget-password confirm, on the bind screen
     * the bind or unbind confirm, and on the server screen the bind offer made after registering.
     */
    private boolean isQuery;
    /**
     * A tip box is up and takes keys until its close button is pressed.
     */
    private boolean isTip;
    /**
     * Tip shown after a successful bind SMS; the next key press logs in with the bound account.
     */
    private boolean isQuery2;
    /**
     * The main menu's website/exit query is up, with quitUrl holding its target.
     */
    private boolean quitQuery;

    /**
     * Key hint bar of the bind screen, built once by initBind.
     */
    PressScroll psBind = null;

    /**
     * Separator between fields in the SMS texts built by SendMessage.
     */
    private final String departChar = "|";

    private byte flag1;

    /**
     * Focused row. In the bind tab: 0 account, 1 password, 2 confirm. In the unbind tab: 0
     * password, 1 confirm.
     */
    private byte bind_focus;

    public MainMenu() {
    }

    /**
     * Per-tick step that turns LoginHandler answers into states. Each waiting state checks its
     * *Enable flag, which the request side cleared before sending, and clears it again so each
     * answer is handled only once. Failures set lastFlag to the screen to fall back on and flag to
     * 103; keyPressed then waits for the tip to close and restores lastFlag.
     */
    public void doing() {
        if (flag == FLAG_DOING_LOGIN) {
            // Login answers arrive here from quick login, the enter screen, the bind screen and
            // returnToServerSelect.
            if (ConnPool.getLoginHandler().loginEnable) {
                ConnPool.getLoginHandler().loginEnable = false;
                if (Welcome.getInstance().getRolesList() != null) {
                    Welcome.getInstance().getRolesList().resume();
                }
                byte option = ConnPool.getLoginHandler().loginOption;
                // Options 0 to 3 count as accepted credentials. If the account differs from the
                // saved one, the saved role, area and server are cleared.
                if (option == 0 || option == 1 || option == 2 || option == 3) {
                    if (!RmsSetting.getInstance().isSameAccount()) {
                        RmsSetting.getInstance().setTempRoleID(-1);
                        RmsSetting.getInstance().setTempAreaName("");
                        RmsSetting.getInstance().setTempServerName("");
                        RmsSetting.getInstance().saveAccount();
                    }
                }
                // A login started from the bind screen that neither enters directly nor opens the
                // server list would otherwise fall back to the bind screen; this sends it to the
                // enter screen instead.
                if (lastFlag == FLAG_BIND && option != 0
                        && option != 1) {
                    initFlag(FLAG_ENTER);
                    lastFlag = FLAG_ENTER;
                }
                // Any option other than 0 drops the brother activity that paint draws behind the
                // waiting indicator.
                if (option != 0) {
                    brother = null;
                }
                // When the server list is about to open and a login note is flagged, the note is
                // shown first, with the list as the return screen. This return skips the switch,
                // so options 2 and 3 show the note instead of their own text.
                if ((option == 1
                        || option == 2
                        || option == 3)
                        && ConnPool.getLoginHandler().loginNote.hasNote == 1) {
                    initFlag(FLAG_SERVER_TREE);
                    lastFlag = flag;
                    MessageBox.getTip().initTip(ConnPool.getLoginHandler().loginNote.getLoginNote());
                    flag = 103;
                    return;
                }
                switch (option) {
                    // Option 0 means direct entry: the state stays waiting for the game-server
                    // answer, with quick enter marked on Welcome.
                    case 0:
                        Welcome.getInstance().setQuickEnter(true);
                        flag = FLAG_DOING_CONNECT_GAMESERVER;
                        break;
                    case 1:
                        initFlag(FLAG_SERVER_TREE);
                        break;
                    // Options 2 and 3 build the server list behind the tip so closing it lands
                    // there. Options 4 and above keep the lastFlag that was set when the request
                    // was made.
                    case 2:
                        initFlag(FLAG_SERVER_TREE);
                        lastFlag = flag;
                        MessageBox.getTip().initTip("游戏服务器维护中，请稍后再试。");
                        flag = 103;
                        break;
                    case 3:
                        initFlag(FLAG_SERVER_TREE);
                        lastFlag = flag;
                        MessageBox.getTip().initTip("未知的游戏服务器。");
                        flag = 103;
                        break;
                    case 4:
                        MessageBox.getTip().initTip("账号或密码错误。");
                        flag = 103;
                        break;
                    case 5:
                        MessageBox.getTip().initTip("账号或密码错误。");
                        flag = 103;
                        break;
                    case 6:
                        MessageBox.getTip().initTip("账号或密码错误。");
                        flag = 103;
                        break;
                    case 7:
                        MessageBox.getTip().initTip("账号已冻结。");
                        flag = 103;
                        break;
                    case 8:
                        MessageBox.getTip().initTip("连接游戏服务器失败，请稍后再试。");
                        flag = 103;
                        break;
                    case 9:
                        MessageBox.getTip().initTip("由于充值操作被暂时锁定。");
                        flag = 103;
                        break;
                    default:
                        MessageBox.getTip().initTip("登录失败。");
                        flag = 103;
                        break;
                }
            }
        } else if (flag == FLAG_DOING_REGISTER) {
            if (ConnPool.getLoginHandler().registerEnable) {
                ConnPool.getLoginHandler().registerEnable = false;

                // registerOption indexes REGISTER directly, so it must lie between 0 and 7.
                byte option = ConnPool.getLoginHandler().registerOption;

                StringBuffer sb = new StringBuffer();
                sb.append(REGISTER[option]);

                if (option == 0) {
                    // Builds enterMenus first, so that backing out of the server list (lastFlag
                    // FLAG_ENTER) finds the enter screen ready. The new credentials are then read
                    // from the register form and saved with no server or role.
                    initFlag(FLAG_ENTER);

                    strAccount = fieldAccount.getString();
                    strPassword = fieldPassword.getString();

                    RmsSetting.getInstance().setTempAccount(strAccount);
                    RmsSetting.getInstance().setTempPassword(strPassword);
                    RmsSetting.getInstance().setTempServerID(-1);
                    RmsSetting.getInstance().setTempRoleID(-1);
                    RmsSetting.getInstance().setTempAreaName("");
                    RmsSetting.getInstance().setTempServerName("");
                    RmsSetting.getInstance().saveAccount();
                    // Cleared so the server screen is rebuilt for the new account.
                    lockOfTree = false;
                    initFlag(FLAG_SERVER_TREE);
                    lastFlag = FLAG_ENTER;
                    // Offers binding straight away; keyPressedServerTree handles the answer to
                    // this query.
                    MessageBox.getQuery().initQuery(sb.toString());

                    isQuery = true;
                } else {
                    MessageBox.getTip().initTip(sb.toString());
                    flag = 103;
                }
            }
        } else if (flag == FLAG_DOING_CONNECT_GAMESERVER) {
            // Answer to reqConnectGameServer, sent either from the server list or after a
            // direct-entry login.
            LoginHandler handler = ConnPool.getLoginHandler();
            if (handler.connectGameServerEnable) {
                handler.connectGameServerEnable = false;

                byte option = handler.connectGameServerOption;
                if (option != 0) {
                    brother = null;
                }
                // On success the next state depends on how the login started: quick enter goes to
                // the main menu state, quick login to the enter screen, and anything else to the
                // server list. Welcome.changeState(1) below then moves on from this activity.
                if (option == 0) {
                    if (Welcome.getInstance().isQuickEnter()) {
                        flag = 101;
                    } else {
                        if (Welcome.getInstance().isQuickLogin()) {
                            flag = FLAG_ENTER;
                        } else {
                            flag = FLAG_SERVER_TREE;
                        }
                    }
                    //登录成功，可以和服务器收发数据包！
                    String reconnip;
                    reconnip = handler.gameServerIP;

                    boolean reconn;

                    // Decides whether the game server needs a new socket. When getWapNet() is 0, a
                    // new socket is opened only if the game server IP differs from the login IP;
                    // otherwise the server's gameServerReconn value decides. Without a reconnect,
                    // the open connection is reused through openForWap.
                    if (RmsSetting.getInstance().getWapNet() == 0) {
                        if (handler.gameServerIP.equals(MainMidlet.getIP())) {
                            reconn = false;
                        } else {
                            reconn = true;
                        }
                    } else {
                        if (handler.gameServerReconn == 1) {
                            reconn = true;
                        } else {
                            reconn = false;
                        }
                    }
                    if (!reconn) {
                        ConnPool.getGameConn().openForWap(reconnip, true);
                    } else {
                        // Reconnect path: close the connection, open it to the game server, then
                        // send the head packet on the new link.
                        ConnPool.getGameConn().close();
                        ConnPool.getGameConn().open(reconnip, true);
                        ConnPool.getGameConn().writeThread.sendHead(true);
                    }
                    Welcome.getInstance().changeState((byte) 1);
                    return;
                } else if (option == 1) {
                    MessageBox.getTip().initTip("系统异常，未登录帐号。");
                } else if (option == 2) {
                    MessageBox.getTip().initTip("服务器维护中，请稍后再试。");
                } else if (option == 3) {
                    MessageBox.getTip().initTip("系统异常，连接游戏服务器失败。");
                } else if (option == 4) {
                    MessageBox.getTip().initTip("登录超时，请重试。");
                } else if (option == 5) {
                    MessageBox.getTip().initTip("登录服务器时被其他玩家踢下线。");
                } else if (option == 6) {
                    MessageBox.getTip().initTip("游戏服务器人数已满，请稍后再试。");
                }
                // Every failure returns to the server list behind the tip.
                initFlag(FLAG_SERVER_TREE);
                lastFlag = FLAG_SERVER_TREE;
                flag = 103;
            }
        } else if (flag == FLAG_DOING_CHANGE_PASSWORD) {
            // Whatever the result, handler.clean() runs before the tip appears, and closing the
            // tip returns to the enter screen.
            LoginHandler handler = ConnPool.getLoginHandler();
            if (handler.changePasswordEnable) {
                handler.changePasswordEnable = false;

                StringBuffer sb = new StringBuffer();

                if (handler.changePasswordOption == 0) {
                    sb.append("密码修改成功。");
                } else {
                    sb.append(handler.changePasswordDesc);
                }

                handler.clean();

                MessageBox.getTip().initTip(sb.toString());
                lastFlag = FLAG_ENTER;
                flag = 103;
            }
        }

        // Sending takes two ticks. The first only moves MESSAGE1 to MESSAGE2, so paint can show
        // the please-wait tip set by initFlag before the send runs inside the next tick.
        if (flag == FLAG_DOING_SEND_MESSAGE1) {
            flag = FLAG_DOING_SEND_MESSAGE2;
        } else if (flag == FLAG_DOING_SEND_MESSAGE2) {
            // After sending, initSMSTip raises the result box, and flag returns to the screen that
            // started the send (FLAG_ENTER or FLAG_BIND).
            lastSendType = wantedSendType;
            SendMessage(wantedSendType); //进行发送操作

            initSMSTip(wantedSendType);

            flag = lastState;
        } else if (flag == 106) {
            // Once the agreement text arrives, it is split into lines for a box 60 px narrower
            // than the screen, and paging is set up.
            if (ConnPool.getLoginHandler().userProtocolEnable) {
                ConnPool.getLoginHandler().userProtocolEnable = false;
                userProtocol = MultiText.parse(ConnPool.getLoginHandler().userProtocol, Util.MyFont, Consts.SCREEN_W
                        - 60);

                // Lines per page fit between y 31 and SCREEN_H - 56. With SCREEN_H 320 and a font
                // height of 16: (264 - 31) / 16 = 14 lines. A 30-line text then gives pageSize 2,
                // so pages run from 1 to 3.
                int y = 31;
                int endY = Consts.SCREEN_H - 55 - 1;
                count = (byte) ((endY - y) / Util.fontHeight);
                off = 0;

                pageSize = (byte) (userProtocol.getLineCount() / count);
                page = 1;

                StringBuffer sb = new StringBuffer();
                sb.append(Consts.COLOR_STRING_LEFTRIGHT);
                sb.append("翻页,");
                sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("关闭");
                UIUtil.initPressScroll(sb.toString());
                flag = 110;
            }
        }
    }

    /**
     * Builds the two module tables once, loads their images and opens on the main menu state
     * (101).
     */
    public void init() {
        //加载图片
        ImagesUtil.createAnimiExpand();
        if (animi == null) {
            animi = new AnimiModules();
            animi.setModule(ANIMI_MODULES);
        }
        if (animiMainMenus == null) {
            animiMainMenus = new AnimiModules();

            // Cell i sits in column i / 7 and row i % 7, in cells of 61 by 16 px; for i = 9, x =
            // 61 and y = 32.
            short[][] module = new short[14][4];
            for (int i = 0; i < module.length; i++) {
                short x = (short) (i / 7 * 61);
                short y = (short) (i % 7 * 16);
                module[i] = new short[]{x, y, 61, 16};
            }
            animiMainMenus.setModule(module);
        }
        loadResource();

        initFlag((byte) 101);
    }

    /**
     * Loads only the images that are null, so it can be called again after cleanResource.
     */
    public void loadResource() {
        if (animi.img == null) {
            animi.img = ImagesUtil.createImageOfUI("welcome");
        }
        if (animiMainMenus.img == null) {
            ImagesUtil.createImageMainMenus();
            animiMainMenus.img = ImagesUtil.imgMainMenus;
        }
        ImagesUtil.createImageWing();
    }

    /**
     * Drops the welcome image; loadResource restores it on its next call.
     */
    public void cleanResource() {
        animi.img = null;
        ImagesUtil.imgWelcome = null;
    } //清理图片空间

    /**
     * Routes a key to the handler for the current state. States without a branch, such as the
     * DOING_* waits, the form-input states and 106, ignore keys.
     */
    public void keyPressed(int key) {
        if (flag == 101) {
            keyPressedMain(key);
        } else if (flag == FLAG_ENTER) {
            // Modal boxes on the enter screen get the key first: a tip, then the forget-password
            // query, whose confirm button sends SMS type 2 from this screen.
            if (isTip) {
                KeyResult kr = MessageBox.getTip().keyPressed(key);
                if (kr.button == 1) {
                    isTip = false;
                }
            } else if (isQuery) {
                KeyResult kr = MessageBox.getQuery().keyPressed(key);
                if (kr.button == 1) {
                    strForgetPwNew = null;
                    isQuery = false;
                } else if (kr.button == 0) {
                    isQuery = false;

                    //发送短信
                    lastState = flag;
                    wantedSendType = 2;

                    initFlag(FLAG_DOING_SEND_MESSAGE1);
                }
            } else {
                // On the account and password rows, a key whose getKeySuper value is 7 to 16 is
                // treated as confirm code 21, so it opens the form directly.
                if ((enterFocus == 0 || enterFocus == 1) && key != -1) {
                    final int keysuper = Keys.getKeySuper();
                    if (keysuper >= 7 && keysuper <= 16) {
                        key = 21;
                    }
                }

                if (key == 5 || key == 21) {
                    // Enter-menu ids: 0 account form, 1 password form, 3 log in to the saved
                    // server, 4 log in with server id 0, 5 change-password form, 6 forget-password
                    // form, 7 register.
                    int sid = enterMenus[enterFocus];
                    if (sid == 0) {
                        lastFlag = flag;

                        HighScreen hs = HighScreen.getInstance();
                        hs.deleteAll();

                        // Form prefilled with the current account and limited to 11 characters,
                        // the account maximum.
                        fieldAccount = new TextField("输入帐号", strAccount, 11, 2048);

                        hs.append(fieldAccount);
                        hs.append(INPUT_TIPS[0]);
                        hs.append(INPUT_TIPS[1]);
                        hs.setCommandListener(this);
                        MainMidlet.setDisplayCurrent(hs);

                        flag = FLAG_INPUT_ACCOUNT;
                    } else if (sid == 1) {
                        lastFlag = flag;

                        HighScreen hs = HighScreen.getInstance();
                        hs.deleteAll();

                        fieldPassword = new TextField("输入密码", strPassword, 8, 2048);
                        hs.append(fieldPassword);
                        hs.append(INPUT_TIPS[0]);
                        hs.append(INPUT_TIPS[2]);
                        hs.setCommandListener(this);
                        MainMidlet.setDisplayCurrent(hs);

                        flag = FLAG_INPUT_PASSWORD;
                    } else if (sid == 3) {
                        //进入
                        lockOfTree = false;
                        // Proceeds only when a server is saved and the account and password on
                        // screen equal the stored ones; otherwise the key does nothing.
                        if (RmsSetting.getInstance().getServerID() > -1 && strAccount.equals(RmsSetting.getInstance()
                                .getAccount()) && strPassword.equals(RmsSetting.getInstance().getPassword())) {
                            lastFlag = flag;

                            // Marks on Welcome that this login comes from the enter screen with a
                            // saved server rather than from the main menu.
                            Welcome.getInstance().setQuickEnter(false);
                            Welcome.getInstance().setQuickLogin(true);

                            //提示登录中
                            ConnPool.getGameConn().open(MainMidlet.getIP(), false);
                            ConnPool.getLoginHandler().loginEnable = false;

                            // Copies the saved server, area and name into the temp values the
                            // login flow works on, then requests a login straight to that server
                            // id.
                            RmsSetting rs = RmsSetting.getInstance();
                            rs.setTempServerID(rs.getServerID());
                            rs.setTempAreaName(rs.getAreaName());
                            rs.setTempServerName(rs.getServerName());
                            rs.setTempAccount(strAccount);
                            rs.setTempPassword(strPassword);
                            RmsSetting.getInstance().setTempRoleID(-1);
                            RmsSetting.getInstance().saveAccount();
                            ConnPool.getLoginHandler().reqLogin(strAccount, strPassword, rs.getServerID());

                            flag = FLAG_DOING_LOGIN;
                        }
                    } else if (sid == 4) {
                        lockOfTree = false;
                        // Requires both fields, and passes server id 0 instead of the saved server
                        // id.
                        if (strAccount.length() > 0 && strPassword.length() > 0) {
                            lastFlag = flag;
                            //提示登录中
                            ConnPool.getGameConn().open(MainMidlet.getIP(), false);
                            ConnPool.getLoginHandler().loginEnable = false;

                            RmsSetting.getInstance().setTempPassword(strPassword);

                            // A different account or password clears the temp server, area and
                            // role before saving, so the saved server is not reused with other
                            // credentials.
                            if (!strAccount.equals(RmsSetting.getInstance().getAccount()) || !strPassword
                                    .equals(RmsSetting.getInstance().getPassword())) {
                                RmsSetting.getInstance().setTempServerID(-1);
                                RmsSetting.getInstance().setTempAreaName("");
                                RmsSetting.getInstance().setTempServerName("");
                                RmsSetting.getInstance().setTempRoleID(-1);
                                RmsSetting.getInstance().saveAccount();
                            }
                            RmsSetting.getInstance().setTempAccount(strAccount);
                            RmsSetting.getInstance().setTempPassword(strPassword);
                            ConnPool.getLoginHandler().reqLogin(strAccount, strPassword, 0);

                            flag = FLAG_DOING_LOGIN;
                        }
                    } else if (sid == 5) {
                        HighScreen hs = HighScreen.getInstance();
                        hs.deleteAll();

                        fieldAccount = new TextField("输入帐号", "", 11, 2048);
                        fieldPassword = new TextField("输入原密码", "", 8, 2048);
                        fieldPassword1 = new TextField("输入新密码", "", 8, 2048);
                        fieldPassword2 = new TextField("确认新密码", "", 8, 2048);

                        hs.append(fieldAccount);
                        hs.append(fieldPassword);
                        hs.append(fieldPassword1);
                        hs.append(fieldPassword2);
                        hs.append(INPUT_TIPS[0]);
                        hs.append(INPUT_TIPS[1]);
                        hs.append(INPUT_TIPS[2]);
                        hs.setCommandListener(this);
                        MainMidlet.setDisplayCurrent(hs);

                        flag = FLAG_CHANGE_PASSWORD;
                    } else if (sid == 6) {
                        HighScreen hs = HighScreen.getInstance();
                        hs.deleteAll();

                        fieldPassword1 = new TextField("设置新密码", "", 8, 2048);
                        fieldPassword2 = new TextField("确认新密码", "", 8, 2048);

                        hs.append(fieldPassword1);
                        hs.append(fieldPassword2);
                        hs.append(INPUT_TIPS[0]);
                        hs.append(INPUT_TIPS[2]);
                        // Appends the recovery note supplied by the server below the hints.
                        hs.append(ConnPool.getLoginHandler().getFindPwdNote());
                        hs.setCommandListener(this);
                        MainMidlet.setDisplayCurrent(hs);

                        flag = FLAG_INPUT_FORGET;

                    } else if (sid == 7) { //注册
                        initRegister();
                    }
                } else if (key == 22) {
                    // Key 22 backs out to the main menu, which initFlag rebuilds.
                    initFlag((byte) 101);
                } else if (key == 3) {
                    // Moves focus back one entry, skips position 2 and stops at 0.
                    enterFocus--;
                    if (enterFocus == 2) {
                        enterFocus--;
                    }
                    if (enterFocus < 0) {
                        enterFocus = 0;
                    }
                } else if (key == 1) {
                    // Moves focus forward one entry, skips position 2 and stops at the last entry.
                    enterFocus++;
                    if (enterFocus == 2) {
                        enterFocus++;
                    }
                    if (enterFocus >= enterMenus.length) {
                        enterFocus = enterMenus.length - 1;
                    }
                } else if (key == 0) {
                    // With seven entries, the buttons form two columns: positions 3 and 4 on the
                    // left and 5 and 6 on the right (see paintEnter). These keys jump by 2 between
                    // the columns; for example, key 2 from position 3 goes to 5, the button beside
                    // it.
                    if (enterMenus.length == 7) {
                        if (enterFocus == 6 || enterFocus == 5) {
                            enterFocus -= 2;
                        }
                    }
                } else if (key == 2) {
                    if (enterMenus.length == 7) {
                        if (enterFocus == 3 || enterFocus == 4) {
                            enterFocus += 2;
                        }
                    }
                }
            }
        } else if (flag == FLAG_SERVER_TREE) {
            keyPressedServerTree(key);
        } else if (flag == 110) {
            // Agreement reader: keys 0 and 2 page back and forward, and the confirm or back keys
            // return to the main menu state.
            if (key == 0) {
                if (page > 1) {
                    page--;
                    off = (byte) ((page - 1) * count);
                }
            } else if (key == 2) {
                if ((page - 1) < pageSize) {
                    page++;
                    off = (byte) ((page - 1) * count);
                }
            } else if (key == 21 || key == 5 || key == 22) {
                flag = 101;
            }
        } else if (flag == 103) {
            // Tip state: closing the tip restores the screen saved in lastFlag.
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                flag = lastFlag;
            }
        } else if (flag == FLAG_BIND) {
            keyPressedBind(key);
        }
    }

    /**
     * Bind screen keys. Modal boxes come first (the confirm query, the post-bind tip, a plain
     * tip); after them comes the focus level named by flag1: the tab bar (102), the bind fields or
     * the unbind fields.
     */
    private void keyPressedBind(int key) {
        if (isQuery) {
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            // Confirming the query starts an SMS of type 0 for bind or type 1 for unbind, and
            // lastState brings the flow back to this screen afterwards.
            if (kr.button == 0) {
                //左软键
                if (flag1 == flag1_bind) {
                    //绑定
                    //短信的发送操作
                    lastState = flag;
                    wantedSendType = 0;

                    initFlag(FLAG_DOING_SEND_MESSAGE1);
                } else {
                    //解绑
                    lastState = flag;
                    wantedSendType = 1;

                    initFlag(FLAG_DOING_SEND_MESSAGE1);
                }
                isQuery = false;
            } else if (kr.button == 1) {
                isQuery = false;
            }
        } else if (isQuery2) {
            // After a successful bind, any real key (not -1) logs in with the bound credentials if
            // both are filled; the tip closes either way.
            if (key != -1) {
                lastFlag = flag;

                lockOfTree = false;

                if (strAccount.length() > 0 && strPassword.length() > 0) {
                    lastFlag = flag;
                    //提示登录中
                    ConnPool.getGameConn().open(MainMidlet.getIP(), false);
                    ConnPool.getLoginHandler().loginEnable = false;

                    RmsSetting.getInstance().setTempAccount(strAccount);
                    RmsSetting.getInstance().setTempPassword(strPassword);

                    ConnPool.getLoginHandler().reqLogin(strAccount, strPassword, 0);

                    flag = FLAG_DOING_LOGIN;
                }
                isQuery2 = false;
            }
        } else if (isTip) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                isTip = false;
            }
        } else if (flag1 == 102) {
            // Key 22 on the tab bar leaves the screen for lastFlag. If that is the server list and
            // a login note is flagged, the note is shown first.
            if (key == 22) {
                flag = lastFlag;

                if (flag == FLAG_SERVER_TREE && (ConnPool.getLoginHandler().loginNote.hasNote == 1)) {
                    lastFlag = flag;

                    MessageBox.getTip().initTip(ConnPool.getLoginHandler().loginNote.getLoginNote());
                    flag = 103;
                }
                return;
            }
            KeyResult kr = UIUtil.tabKeyPressed(key);
            // Tab result values handled here: 101 moves focus into the fields of the selected tab,
            // while 98 and 99 reload the bind or unbind note and credentials and keep focus on the
            // tab bar.
            if (kr.button == 0) {
                if (kr.value == 101) {
                    byte selected = UIUtil.getSelectedTab();

                    if (selected == 0) {
                        flag1 = flag1_bind;
                    } else if (selected == 1) {
                        flag1 = flag1_unbind;
                    }
                    bind_focus = 0;
                } else if (kr.value == 98) {
                    initBind(true);

                    flag1 = 102;
                } else if (kr.value == 99) {
                    initBind(false);

                    flag1 = 102;
                }
            }
        } else if (flag1 == flag1_bind) {
            if (key == 22) {
                bind_focus = 0;
                flag1 = 102;
                return;
            } else if (key == 1) {
                // Going forward, focus stops at 2; going back past 0 returns focus to the tab bar.
                bind_focus++;
                if (bind_focus >= 2) {
                    bind_focus = 2;
                }
            } else if (key == 3) {
                bind_focus--;
                if (bind_focus < 0) {
                    bind_focus = 0;
                    flag1 = 102;
                }
            }
            if (key == 5 || key == 21) {
                if (bind_focus == 0) {
                    HighScreen hs = HighScreen.getInstance();
                    hs.deleteAll();

                    fieldAccount = new TextField("输入帐号", strAccount, 11, 2048);

                    hs.append(fieldAccount);
                    hs.append(INPUT_TIPS[0]);
                    hs.append(INPUT_TIPS[1]);
                    hs.setCommandListener(this);
                    MainMidlet.setDisplayCurrent(hs);
                    flag1 = flag1_bind_input_acc;
                } else if (bind_focus == 1) {
                    HighScreen hs = HighScreen.getInstance();
                    hs.deleteAll();

                    fieldPassword = new TextField("输入密码", strPassword, 8, 2048);
                    hs.append(fieldPassword);
                    hs.append(INPUT_TIPS[0]);
                    hs.append(INPUT_TIPS[2]);
                    hs.setCommandListener(this);
                    MainMidlet.setDisplayCurrent(hs);
                    flag1 = flag1_bind_input_pw;
                } else if (bind_focus == 2) {
                    // Confirm needs both an account and a password, and the query text is the bind
                    // confirm note supplied by the server.
                    if (strPassword.length() == 0 || strAccount.length() == 0) {
                        MessageBox.getTip().initTip("请输入完整信息！");
                        isTip = true;
                    } else {
                        MessageBox.getQuery().initQuery(ConnPool.getLoginHandler().getBindConfirm());
                        isQuery = true;
                    }
                }
            }
        } else if (flag1 == flag1_unbind) {
            if (key == 22) {
                bind_focus = 0;
                flag1 = 102;
                return;
            } else if (key == 1) {
                bind_focus++;
                // Unbind has only the password row and the confirm button, so focus stops at 1.
                if (bind_focus >= 1) {
                    bind_focus = 1;
                }
            } else if (key == 3) {
                bind_focus--;
                if (bind_focus < 0) {
                    bind_focus = 0;
                    flag1 = 102;
                }
            }
            if (key == 5 || key == 21) {
                if (bind_focus == 0) {
                    HighScreen hs = HighScreen.getInstance();
                    hs.deleteAll();

                    fieldPassword = new TextField("输入密码", strPassword, 8, 2048);

                    hs.append(fieldPassword);
                    hs.append(INPUT_TIPS[0]);
                    hs.append(INPUT_TIPS[2]);
                    hs.setCommandListener(this);
                    MainMidlet.setDisplayCurrent(hs);

                    flag1 = flag1_unbind_input_pw;
                } else if (bind_focus == 1) {
                    if (strPassword.length() == 0) {
                        MessageBox.getTip().initTip("请输入完整信息！");
                        isTip = true;
                    } else {
                        MessageBox.getQuery().initQuery(ConnPool.getLoginHandler().getUnbindConfirm());

                        isQuery = true;
                    }
                }
            }
        }
    }

    /**
     * Server screen keys: the bind offer made after registering comes first, then either the area
     * tabs (flag_qu) or the server rows (flag_fu).
     */
    private void keyPressedServerTree(int key) {
        if (isQuery) {
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            // The bind screen opens only for confirm code 21 on the confirm button, with the
            // server list saved as the screen to return to.
            if (kr.button == 0 && key == 21) {
                lastFlag = flag;
                initFlag(FLAG_BIND);
                isQuery = false;
            } else if (kr.button == 1) {
                isQuery = false;
                if ((ConnPool.getLoginHandler().loginNote.hasNote == 1)) {
                    lastFlag = flag;

                    MessageBox.getTip().initTip(ConnPool.getLoginHandler().loginNote.getLoginNote());
                    flag = 103;
                }
            }
        } else {
            if (smallFlag == flag_qu) {
                KeyResult kr = UIUtil.subTabKeyPressed(key);
                if (kr.button == 1) {
                    initFlag(FLAG_ENTER);
                    return;
                } else if (kr.button == 0) {
                    // Result values 101 and 97 move focus into the rows. Values 98 and 99 switch
                    // the area tab, so the list is resized to the new tab's server count.
                    if (kr.value == 101 || kr.value == 97) {
                        smallFlag = flag_fu;
                        upDateList();
                        return;
                    } else if (kr.value == 98 || kr.value == 99) {
                        upDateList();
                        return;
                    }
                }
            } else if (smallFlag == flag_fu) {
                // Key 3 on the first row returns focus to the tabs before the list sees the key.
                if (key == 3) {
                    if (listLine.getSelectedIndex() == 0) {
                        smallFlag = flag_qu;
                        upDateList();
                        return;
                    }
                }
                KeyResult kr = listLine.keyPressed(key);
                if (kr.button == 1) {
                    smallFlag = flag_qu;
                    upDateList();
                } else if (kr.button == 0) {
                    // Choosing a row stores its server id, area and name as temp values, then asks
                    // the login server to connect to that server.
                    int serverid = serverList.servers[UIUtil.getSelectedSubTab()][listLine.getSelectedIndex()].serverID;
                    lastFlag = flag;
                    RmsSetting.getInstance().setTempServerID(serverid);
                    RmsSetting.getInstance().setTempAreaName(serverList.areaName[UIUtil.getSelectedSubTab()]);
                    String temp = serverList.servers[UIUtil.getSelectedSubTab()][listLine.getSelectedIndex()].serverName;
                    // Keeps the part of the name before a '<' and also drops the character just
                    // before it: in "S1 <x>", '<' is at index 3, which leaves "S1".
                    int index = temp.indexOf('<');
                    if (index != -1) {
                        temp = temp.substring(0, index - 1);
                    }

                    RmsSetting.getInstance().setTempServerName(temp);
                    ConnPool.getLoginHandler().connectGameServerEnable = false;

                    ConnPool.getLoginHandler().reqConnectGameServer(serverid);

                    flag = FLAG_DOING_CONNECT_GAMESERVER;
                }
            }
        }
    }

    /**
     * Main menu keys: the website/exit query comes first, then a tip, then the menu itself.
     */
    private void keyPressedMain(int key) {
        if (quitQuery) {
            KeyResult kr = MessageBox.getQuery().keyPressed(key);

            if (kr.button == 0) {
                //确认操作
                try {
                    // platformRequest hands quitUrl to the device; a false return stops the main
                    // loop, while a true one leaves it running. On ConnectionNotFoundException the
                    // query stays open.
                    if (!MainMidlet.getInstance().platformRequest(quitUrl)) {
                        MainController.beRun = false;
                    }
                    quitQuery = false;
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (kr.button == 1) {
                // Cancel after the exit entry (id 6) still exits; cancel after the website entry
                // only closes the box.
                if (tempIndex == 6) {
                    MainController.beRun = false;
                }
                quitQuery = false;
            }
        } else if (isTip) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                isTip = false;
            }
        } else {
            // Moves the six-row window using the selected row from before the move. Leaving row 5
            // forward shows rows 1 to 6, leaving row 6 forward shows 0 to 5, leaving row 0
            // backward shows 1 to 6, and leaving row 1 backward shows 0 to 5.
            if (mainLine.getLineCount() == 7) {
                if (key == 1) {
                    if (mainLine.getSelectedIndex() == 6) {
                        startIndex = 0;
                    } else if (mainLine.getSelectedIndex() == 5) {
                        startIndex = 1;
                    }
                } else if (key == 3) {
                    if (mainLine.getSelectedIndex() == 0) {
                        startIndex = 1;
                    } else if (mainLine.getSelectedIndex() == 1) {
                        startIndex = 0;
                    }
                }
            }
            KeyResult kr = mainLine.keyPressed(key);
            if (kr.button == 0) {
                // kr.value is the row position, which mainMenus maps to a menu id because id 0 may
                // be missing.
                int index = mainMenus[kr.value];
                // Quick login: re-reads the stored account and logs straight into the stored
                // server; it needs a stored role and password.
                if (index == 0) {
                    //快速登录
                    lockOfTree = false;
                    RmsSetting rs = RmsSetting.getInstance();
                    rs.readAccount();
                    if (rs.getRoleID() > -1 && rs.getPassword().length() > 0) {
                        lastFlag = flag;

                        // lastFlag was captured before initFlag(FLAG_ENTER) changes flag, and flag
                        // is set to FLAG_DOING_LOGIN below in any case.
                        if (enterMenus == null) {
                            initFlag(FLAG_ENTER);
                        }
                        Welcome.getInstance().setQuickEnter(true);
                        Welcome.getInstance().setQuickLogin(false);
                        //提示登录中
                        ConnPool.getGameConn().open(MainMidlet.getIP(), false);
                        ConnPool.getLoginHandler().loginEnable = false;

                        rs.setTempServerID(rs.getServerID());
                        rs.setTempAreaName(rs.getAreaName());
                        rs.setTempServerName(rs.getServerName());
                        rs.setTempAccount(rs.getAccount());
                        rs.setTempPassword(rs.getPassword());
                        ConnPool.getLoginHandler().reqLogin(RmsSetting.getInstance().getAccount(), RmsSetting.getInstance()
                                .getPassword(), RmsSetting.getInstance().getServerID());

                        flag = FLAG_DOING_LOGIN;
                    }
                } else if (index == 1) {
                    RmsSetting.getInstance().readAccount();
                    initFlag(FLAG_ENTER);
                } else if (index == 2) {
                    //注册
                    initRegister();
                } else if (index == 3) {
                    //绑定
                    lastFlag = flag;
                    initFlag(FLAG_BIND);
                } else if (index == 4) { // 访问官网
                    quitQuery = true;
                    quitUrl = Consts.urlAddress;
                    tempIndex = index;
                    MessageBox.getQuery().initQuery("是否访问《上古Ⅱ》官网?精彩新闻、最新攻略尽在其中!");
                } else if (index == 5) {
                    //用户协议
                    ConnPool.getLoginHandler().reqUserProtocol();
                    // The flag is cleared after the request call. State 106 waits in doing() for
                    // the flag to be set, while paint shows the menu under a waiting indicator.
                    ConnPool.getLoginHandler().userProtocolEnable = false;
                    flag = 106;
                } else if (index == 6) {
                    // Without an exit address the program stops at once; otherwise the same query
                    // as the website entry appears, aimed at the exit address.
                    if (Consts.urlExitAddress == null || Consts.urlExitAddress.equals("")) {
                        MainController.beRun = false;
                    } else {

                        tempIndex = index;
                        quitQuery = true;
                        quitUrl = Consts.urlExitAddress;
                        MessageBox.getQuery().initQuery("是否访问《上古Ⅱ》官网?精彩新闻、最新攻略尽在其中!");
                    }
                }
            }
        }

    }

    /**
     * Shows the register form with account, password and confirm fields and a preselected
     * agreement box; lastFlag keeps the calling screen so Cancel can return to it.
     */
    private void initRegister() {
        lastFlag = flag;

        HighScreen hs = HighScreen.getInstance();
        hs.deleteAll();

        fieldAccount = new TextField("输入帐号", "", 11, 2048);
        fieldPassword = new TextField("输入密码", "", 8, 2048);
        fieldPassword1 = new TextField("确认密码", "", 8, 2048);
        hs.append(fieldAccount);
        hs.append(fieldPassword);
        hs.append(fieldPassword1);

        setType = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        setType.append("同意用户协议", null);
        setType.setSelectedIndex(0, true);

        hs.append(setType);
        hs.append(INPUT_TIPS[0]);
        hs.append(INPUT_TIPS[1]);
        hs.append(INPUT_TIPS[2]);
        hs.append(INPUT_TIPS[3]);
        hs.setCommandListener(this);
        MainMidlet.setDisplayCurrent(hs);

        flag = FLAG_REGISTER;
    }

    /**
     * Clears the screen and draws the screen for flag, then draws any modal box on top in a fixed
     * order: the quit query, the tip (also used for isQuery2), then the query. Waiting states draw
     * the screen they came from, taken from brother or lastFlag, under the waiting indicator.
     */
    public void paint(Graphics g) {
        HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x070200);
        if (flag == 101 || flag == 106) {
            paintMain(g);
            if (flag == 106) {
                UIUtil.drawNetWaiting(g);
            }
        } else if (flag == FLAG_ENTER) {
            paintEnter(g);
        } else if (flag == FLAG_DOING_LOGIN) {
            if (brother != null) {
                brother.paint(g);
            } else {
                if (lastFlag == 101) {
                    paintMain(g);
                } else if (lastFlag == FLAG_ENTER) {
                    paintEnter(g);
                }
            }
            UIUtil.drawNetWaiting(g);
        } else if (flag == FLAG_SERVER_TREE) {
            paintServerTree(g);
        } else if (flag == FLAG_DOING_CONNECT_GAMESERVER) {
            if (brother != null) {
                brother.paint(g);
            } else {
                if (lastFlag == 101) {
                    paintMain(g);
                } else if (lastFlag == FLAG_ENTER) {
                    paintEnter(g);
                } else {
                    paintServerTree(g);
                }
            }
            UIUtil.drawNetWaiting(g);
        } else if (flag == 103) {
            if (lastFlag == 101) {
                paintMain(g);
            } else if (lastFlag == FLAG_ENTER) {
                paintEnter(g);
            } else if (lastFlag == FLAG_SERVER_TREE) {
                paintServerTree(g);
            } else if (lastFlag == FLAG_BIND) {
                paintBind(g);
            }
            MessageBox.getTip().draw(g);
        } else if (flag == FLAG_DOING_REGISTER) {
            paintMain(g);
            UIUtil.drawNetWaiting(g);
        } else if (flag == FLAG_DOING_CHANGE_PASSWORD) {
            paintEnter(g);
            UIUtil.drawNetWaiting(g);
        } else if (flag == FLAG_BIND) {
            paintBind(g);
        } else if (flag == FLAG_DOING_SEND_MESSAGE1 || flag == FLAG_DOING_SEND_MESSAGE2) {
            if (lastState == FLAG_ENTER) {
                paintEnter(g);
            } else if (lastState == FLAG_BIND) {
                paintBind(g);
            }

            MessageBox.getTip().draw(g);
        } else if (flag == 110) {
            //Paint user protocol
            UIUtil.drawBack1(g, 0);
            UIUtil.drawCaption(g, animiMainMenus.img, 0, 112, 90, 12);

            UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69, 0x1A201E);

            g.setColor(0xffffff);

            userProtocol.draw(g, 31, 35, off, count, Util.fontHeight, 0xffffff);

            int y = Consts.SCREEN_H - 56;
            int x = Consts.SCREEN_W / 2 - 2;

            // Page counter reads "page / pageSize + 1", with a back or forward arrow only where a
            // previous or next page exists.
            ImagesUtil.drawSplash(g, 0, x, y);
            int tempX = x - 9;
            ImagesUtil.drawNum(g, 0, page, tempX, y);
            tempX = x + 5;
            ImagesUtil.drawNum(g, 1, pageSize + 1, tempX, y);
            if (page > 1) {
                ImagesUtil.drawArrow(g, 2, Consts.SCREEN_W / 2 - 20 - ImagesUtil.changeValue, y);
            }
            if (page < pageSize + 1) {
                ImagesUtil.drawArrow(g, 3, Consts.SCREEN_W / 2 + 17 + ImagesUtil.changeValue, y);
            }
            // Arrow bob: changeValue moves by changes each frame, and changes flips sign every
            // changeCount frames, so the arrows swing back and forth. paintMain uses the same
            // counters.
            ImagesUtil.changeTime++;
            if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
                ImagesUtil.changes *= -1;
                ImagesUtil.changeTime = 0;
            }
            ImagesUtil.changeValue += ImagesUtil.changes;

            UIUtil.drawPressScroll(g);
        }
        //提示退出
        if (quitQuery) {
            MessageBox.getQuery().draw(g);
        }

        if (isTip || isQuery2) {
            MessageBox.getTip().draw(g);
        }

        if (isQuery) {
            MessageBox.getQuery().draw(g);
        }
    }

    /**
     * Draws the bind screen: the tab bar (highlighted while flag1 is 102), the title, a rule line,
     * the scrolling note, and the rows of the selected tab, spaced 30 px apart from y 51.
     */
    private void paintBind(Graphics g) {
        UIUtil.drawTabs(g, flag1 == 102);

        byte selectedTab = UIUtil.getSelectedTab();

        HighGraphics.drawString(g, strBindTitle, Consts.HALF_SW, 25, Graphics.HCENTER | Graphics.TOP, 0xffffff);

        HighGraphics.fillRect(g, 18, 142, 282, 1, 0xffffff);
        int stepY = 30;
        HighGraphics.clipScreen(g);

        UIUtil.drawTraceString(g, "[友情提示]：", 0, 18, 145, 0xFFFFFF, 0);

        ScrollText.getInstance1().drawScroll(g);

        if (selectedTab == 0) {
            int cx = Consts.SCREEN_W >> 1;
            int lh = 29;
            int startY;
            {
                startY = 51;
            }
            for (int i = 0; i < 3; i++) {
                boolean selected = false;
                // A row is highlighted only while focus is in this tab's fields, not while it is
                // on the tab bar.
                if ((i == bind_focus && (flag1 == flag1_bind))) {
                    selected = true;
                }
                int backcolor;
                if (selected) {
                    backcolor = 0x6E5C78;
                } else {
                    backcolor = 0x32213D;
                }
                if (i == 0) {
                    if (selected) {
                        int strw = 174;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + startY - 12, strw / 2 + cx);
                    }
                    ImagesUtil.drawSkillFrame(g, 80, startY, 57, 21, backcolor);
                    animi.drawModuleInRectangle(g, 80, startY, 57, 21, 0, 3);

                    HighGraphics.fillRect(g, 148, startY, 94, 21, selected ? 0xA899AD : backcolor);

                    HighGraphics.drawString(g, strAccount, 151, startY + (21 - Util.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, 0xffff00);
                } else if (i == 1) {
                    if (selected) {
                        int strw = 174;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + startY - 12, strw / 2 + cx);
                    }
                    ImagesUtil.drawSkillFrame(g, 80, startY, 57, 21, backcolor);
                    animi.drawModuleInRectangle(g, 80, startY, 57, 21, 1, 3);

                    HighGraphics.fillRect(g, 148, startY, 94, 21, selected ? 0xA899AD : backcolor);
                    StringBuffer sb = new StringBuffer();
                    // The password is shown as one '*' per character.
                    for (int t = 0; t < strPassword.length(); t++) {
                        sb.append('*');
                    }
                    HighGraphics.drawString(g, sb.toString(), 151, startY + (21 - Util.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, 0xffff00);
                } else if (i == 2) {
                    if (selected) {
                        int strw = 104;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + startY - 12, strw / 2 + cx);
                    }
                    ImagesUtil.drawSkillFrame(g, 119, startY, 87, 26, backcolor);
                    // Module 29 is the bind button image; the unbind tab uses module 30.
                    animi.drawModuleInRectangle(g, 119, startY, 87, 26, 29, 3);
                }
                startY += stepY;
            }
        } else if (selectedTab == 1) {
            int cx = Consts.SCREEN_W >> 1;
            int lh = 29;
            int startY;
            {
                startY = 51;
            }
            for (int i = 0; i < 2; i++) {
                boolean selected = false;
                if (i == bind_focus && flag1 == flag1_unbind) {
                    selected = true;
                }
                int backcolor;
                if (selected) {
                    backcolor = 0x6E5C78;
                } else {
                    backcolor = 0x32213D;
                }

                if (i == 0) {
                    if (selected) {
                        int strw = 174;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + startY - 12, strw / 2 + cx);
                    }
                    ImagesUtil.drawSkillFrame(g, 80, startY, 57, 21, backcolor);
                    animi.drawModuleInRectangle(g, 80, startY, 57, 21, 1, 3);

                    HighGraphics.fillRect(g, 148, startY, 94, 21, selected ? 0xA899AD : backcolor);
                    StringBuffer sb = new StringBuffer();
                    for (int t = 0; t < strPassword.length(); t++) {
                        sb.append('*');
                    }
                    HighGraphics.drawString(g, sb.toString(), 151, startY + (21 - Util.fontHeight) / 2, Graphics.LEFT | Graphics.TOP, 0xffff00);
                } else if (i == 1) {
                    if (selected) {
                        int strw = 104;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + startY - 12, strw / 2 + cx);
                    }
                    ImagesUtil.drawSkillFrame(g, 119, startY, 87, 26, backcolor);
                    animi.drawModuleInRectangle(g, 119, startY, 87, 26, 30, 3);
                }
                startY += stepY;
            }
        }
        psBind.draw(g);
        ImagesUtil.drawButtons(g);
    }

    /**
     * Passes isSubTab() to the sub-tab painter so it knows whether focus is on the tabs.
     */
    private void paintServerTree(Graphics g) {
        UIUtil.drawCaption(g, animi, 28);

        UIUtil.drawSubTabs(g, clipNormal, clipSelected, false, isSubTab(), 8, 13);

        listLine.draw(g);

        mtAccState.draw(g, (Consts.SCREEN_W - mtAccState.getLength()) / 2, Consts.SCREEN_H - 30, 18, 0xFFFFFF);

        ImagesUtil.drawButtons(g);
    }

    /**
     * ILineDraw callback from TreeList.draw for row index of the selected area tab. The server
     * name wraps at two thirds of the screen width. The state text is placed caption.w - 20 - 3 *
     * fontWidth to the right of the row start, which leaves room for about three characters before
     * the box edge.
     */
    public void drawLine(Graphics g, int index, int linex, int liney) {
        MultiText.parse(serverList.servers[UIUtil.getSelectedSubTab()][index].serverName, Util.MyFont, Consts.SCREEN_W * 2 / 3).draw(g, linex, liney, 30, 0xffffff);
        HighGraphics.drawString(g, ServerList.getStateDesc(serverList.servers[UIUtil.getSelectedSubTab()][index].state), caption.w + linex - 20
                - Util.fontWidth * 3, liney, ServerList.getStateColor(serverList.servers[UIUtil.getSelectedSubTab()][index].state));
    }

    /**
     * Draws the enter screen entry by entry: ids 0 and 1 as labelled value boxes, id 2 as the
     * last-login text, and the remaining ids as buttons in two columns.
     */
    private void paintEnter(Graphics g) {
        ImagesUtil.drawBack(g);
        UIUtil.drawCaption(g, animi, 15);
        int cx = Consts.SCREEN_W >> 1;
        int ty = 147;
        int lh = 29;
        for (int i = 0; i < enterMenus.length; i++) {
            boolean selected = false;
            if (i == enterFocus) {
                selected = true;
            }
            int backcolor;
            if (selected) {
                backcolor = 0x6E5C78;
            } else {
                backcolor = 0x32213D;
            }
            int j = enterMenus[i];

            int animiindex = ENTER_MENUS[j];

            HighGraphics.clipScreen(g);

            if (j == 0) {

                if (selected) {
                    int strw = 174;
                    ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + 52 - 12, strw / 2 + cx);
                }
                ImagesUtil.drawSkillFrame(g, 80, 54, 57, 21, backcolor);
                animi.drawModuleInRectangle(g, 80, 54, 57, 21, animiindex, 3);

                HighGraphics.fillRect(g, 148, 53, 94, 21, selected ? 0xA899AD : backcolor);
                HighGraphics.drawRect(g, 148, 53, 94, 21, 0x875BA2);
                HighGraphics.drawString(g, strAccount, 151, (21 - Util.fontHeight) / 2 + 53, Graphics.LEFT | Graphics.TOP, 0xffff00);
            } else if (j == 1) {
                if (selected) {
                    int strw = 174;
                    ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4, lh / 2 + 86 - 12, strw / 2 + cx);
                }
                ImagesUtil.drawSkillFrame(g, 80, 89, 57, 21, backcolor);
                animi.drawModuleInRectangle(g, 80, 89, 57, 21, animiindex, 3);
                HighGraphics.fillRect(g, 148, 88, 94, 21, selected ? 0xA899AD : backcolor);
                HighGraphics.drawRect(g, 148, 88, 94, 21, 0x875BA2);

                StringBuffer sb = new StringBuffer();
                for (int t = 0; t < strPassword.length(); t++) {
                    sb.append('*');
                }
                HighGraphics.drawString(g, sb.toString(), 151, (21 - Util.fontHeight) / 2 + 88, Graphics.LEFT | Graphics.TOP, 0xffff00);
            } else if (j == 2) {
                String str;
                // Uses the stored area and server names, not the temp ones.
                if (RmsSetting.getInstance().getAreaName().length() > 0) {
                    str = "上次登录:" + RmsSetting.getInstance().getAreaName() + " "
                            + RmsSetting.getInstance().getServerName();
                } else {
                    str = "上次登录:无";
                }

                HighGraphics.drawString(g, str, cx, (21 - Util.fontHeight) / 2 + 124, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
            } else if (enterMenus.length == 7) {
                int offsetX = 70;
                if ((j != 5) && (j != 4)) {
                    if (i == 5) {
                        ty = 147;
                    }
                    if (i == 7) {
                        offsetX -= 70;
                    }
                    ImagesUtil.drawSkillFrame(g, 105 + offsetX, ty, 109, 26, backcolor);
                    if (selected) {
                        int strw = 110;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4 + offsetX, lh / 2 + ty - 12, strw / 2 + cx + offsetX);
                    }
                    animi.drawModuleInRectangle(g, 130 + offsetX, ty, 57, 26, animiindex, 3);

                    ty = ty + lh;
                } else {
                    ImagesUtil.drawSkillFrame(g, 105 - offsetX, ty, 109, 26, backcolor);
                    if (selected) {
                        int strw = 110;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4 - offsetX, lh / 2 + ty - 12, strw / 2 + cx
                                - offsetX);
                    }
                    animi.drawModuleInRectangle(g, 130 - offsetX, ty, 57, 26, animiindex, 3);

                    ty = ty + lh;
                }
            } else if (enterMenus.length == 8) {
                int offsetX = 70;
                if ((j != 3) && (j != 4)) {
                    if (i == 5) {
                        ty = 147;
                    }
                    if (i == 7) {
                        offsetX -= 70;
                    }
                    ImagesUtil.drawSkillFrame(g, 105 + offsetX, ty, 109, 26, backcolor);
                    if (selected) {
                        int strw = 110;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4 + offsetX, lh / 2 + ty - 12, strw / 2 + cx + offsetX);
                    }
                    animi.drawModuleInRectangle(g, 130 + offsetX, ty, 57, 26, animiindex, 3);

                    ty = ty + lh;
                } else {
                    ImagesUtil.drawSkillFrame(g, 105 - offsetX, ty, 109, 26, backcolor);
                    if (selected) {
                        int strw = 110;
                        ImagesUtil.drawRoundArrows(g, cx - strw / 2 - 4 - offsetX, lh / 2 + ty - 12, strw / 2 + cx
                                - offsetX);
                    }
                    animi.drawModuleInRectangle(g, 130 - offsetX, ty, 57, 26, animiindex, 3);

                    ty = ty + lh;
                }
            }
        }

        ImagesUtil.drawButtons(g);

        if (isTip) {

            MessageBox.getTip().draw(g);
        }
    }

    /**
     * Draws length menu rows from startIndex, 20 px apart starting at y 117, with the wing image
     * 18 px above the selected row. It then draws arrows for hidden rows and advances the arrow
     * bob.
     */
    public void paintMain(Graphics g) {
        ImagesUtil.drawCover(g, true);

        int cx = Consts.SCREEN_W >> 1;
        int ty = 77;
        int lh = 20;
        int i = lh * 2;
        {
            ty += 40;
        }
        for (int menuIndex = startIndex; menuIndex < length + startIndex; menuIndex++) {
            boolean selected = false;
            if (menuIndex == mainLine.getSelectedIndex()) {
                selected = true;
            }
            int j = mainMenus[menuIndex];
            if (selected) {
                HighGraphics.clipGame(g);
                g.drawImage(ImagesUtil.wing, cx, ty - 18, Graphics.HCENTER | Graphics.TOP);
            }
            animiMainMenus.drawModule(g, cx, ty, (selected ? MAIN_SELECTED[j] : MAIN_NOT_SELECTED[j]),
                    Graphics.HCENTER | Graphics.TOP);
            ty += lh;
        }

        // With seven entries and the window at 0, row 6 is hidden, so an arrow at y 232 points to
        // it. With the window at 1, row 0 is hidden, and the other arrow is drawn at y 108.
        if (startIndex == 0 && mainLine.getLineCount() == 7) {
            //上面会出现向下的箭头
            ImagesUtil.drawArrow(g, 1, (Consts.SCREEN_W >> 1) - 5, 232 - ImagesUtil.changeValue);
        }
        if (startIndex == 1) {
            //上面会出现向上的箭头
            ImagesUtil.drawArrow(g, 0, (Consts.SCREEN_W >> 1) - 5, 108 - ImagesUtil.changeValue);
        }

        ImagesUtil.changeTime++;
        if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
            ImagesUtil.changes *= -1;
            ImagesUtil.changeTime = 0;
        }
        ImagesUtil.changeValue += ImagesUtil.changes;
    }

    //文本输入到这儿了
    public void commandAction(Command command, Displayable displayable) {
        // Handles OK and Cancel from the HighScreen form for the state that opened it. Invalid
        // input shows an Alert that returns to the same form; valid input or Cancel puts the
        // canvas back and moves on to the next state.
        if (flag == FLAG_INPUT_ACCOUNT) {
            if (command == HighScreen.getInstance().getCOK()) {

                String account = fieldAccount.getString();
                StringBuffer sb = new StringBuffer();
                if (account.length() == 0) {
                    sb.append("请输入你想登录的帐号。");
                }

                if (sb.length() > 0) {
                    Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                    MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                } else {
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());

                    strAccount = account;
                    // A new account clears the saved server, area and role before saving, so the
                    // enter screen does not offer the old server. initFlag then reloads strAccount
                    // and strPassword from RmsSetting.
                    if (!strAccount.equals(RmsSetting.getInstance().getAccount())) {
                        RmsSetting.getInstance().setTempAccount(strAccount);
                        RmsSetting.getInstance().setTempPassword(strPassword);
                        RmsSetting.getInstance().setTempServerID(-1);
                        RmsSetting.getInstance().setTempAreaName("");
                        RmsSetting.getInstance().setTempServerName("");
                        RmsSetting.getInstance().setTempRoleID(-1);
                        RmsSetting.getInstance().saveAccount();
                    }
                    initFlag(FLAG_ENTER);
                }
            } else if (command == HighScreen.getInstance().getCCancel()) {
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                flag = FLAG_ENTER;
            }
        } else if (flag == FLAG_INPUT_PASSWORD) {
            if (command == HighScreen.getInstance().getCOK()) {
                String password = fieldPassword.getString();
                StringBuffer sb = new StringBuffer();
                if (password.length() == 0) {
                    sb.append("请输入密码。");
                }

                if (sb.length() > 0) {
                    Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                    MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                } else {
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    // Only strPassword changes here; nothing is written to RmsSetting.
                    strPassword = password;
                    flag = FLAG_ENTER;
                }
            } else if (command == HighScreen.getInstance().getCCancel()) {
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());

                flag = FLAG_ENTER;
            }
        } else if (flag == FLAG_REGISTER) {
            if (command == HighScreen.getInstance().getCOK()) {
                String account = fieldAccount.getString();
                String password = fieldPassword.getString();
                String password1 = fieldPassword1.getString();

                StringBuffer sb = new StringBuffer();
                // Checks run in order, and only the first failure is reported.
                if (account.length() == 0) {
                    sb.append("请输入你想注册的帐号。");
                } else if (!Util.checkString(account, true, true)) {
                    sb.append("帐号只能由3-11位长度的字母或数字组成。");
                } else if (password.length() == 0) {
                    sb.append("请输入密码。");
                } else if (password1.length() == 0) {
                    sb.append("请输入确认密码。");
                } else if (!password.equals(password1)) {
                    sb.append("2次输入的密码不一致，请重新输入。");
                } else if ((setType != null) && (!setType.isSelected(0))) {
                    sb.append("您未勾选[同意用户协议]，无法注册帐号。您可在游戏封面菜单中阅读[用户协议]明细。");
                }

                if (sb.length() > 0) {
                    Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                    MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                } else {
                    //提示注册中
                    ConnPool.getGameConn().open(MainMidlet.getIP(), true);
                    // Opens the login connection, clears the answer flag, sends the request, then
                    // waits in FLAG_DOING_REGISTER.
                    ConnPool.getLoginHandler().registerEnable = false;
                    ConnPool.getLoginHandler().reqRegister(account, password, password1);

                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    flag = FLAG_DOING_REGISTER;
                }

            } else if (command == HighScreen.getInstance().getCCancel()) {
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                // Cancel returns to whichever screen opened the form.
                flag = lastFlag;
            }
        } else if (flag == FLAG_CHANGE_PASSWORD) {
            if (command == HighScreen.getInstance().getCOK()) {
                String account = fieldAccount.getString();
                String password = fieldPassword.getString();
                String password1 = fieldPassword1.getString();
                String password2 = fieldPassword2.getString();

                StringBuffer sb = new StringBuffer();
                if (account.length() == 0) {
                    sb.append("请输入帐号。");
                } else if (!Util.checkString(account, true, true)) {
                    sb.append("帐号只能由3-11位长度的字母或数字组成。");
                } else if (password.length() == 0) {
                    sb.append("请输入密码。");
                } else if (password1.length() == 0) {
                    sb.append("请输入新密码。");
                } else if (password2.length() == 0) {
                    sb.append("请输入确认新密码。");
                } else if (!password2
                        .equals(password1)) {
                    sb.append("2次输入的密码不一致，请重新输入。");
                }

                if (sb.length() > 0) {
                    Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                    MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                } else {
                    ConnPool.getGameConn().open(MainMidlet.getIP(), true);
                    ConnPool.getLoginHandler().changePasswordEnable = false;

                    ConnPool.getLoginHandler().reqChangePassword(account, password, password1, password2);

                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    flag = FLAG_DOING_CHANGE_PASSWORD;
                }
            } else if (command == HighScreen.getInstance().getCCancel()) {
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                flag = FLAG_ENTER;
            }
        } else if (flag == FLAG_INPUT_FORGET) {
            if (command == HighScreen.getInstance().getCOK()) {
                String password1 = fieldPassword1.getString();
                String password2 = fieldPassword2.getString();
                StringBuffer sb = new StringBuffer();
                // Checks run in order (both filled, then equal, then 6 to 8 characters), and the
                // first failure is the one reported.
                if (password1.length() == 0) {
                    sb.append("请输入新密码。");
                } else if (password2.length() == 0) {
                    sb.append("请输入确认新密码。");
                } else if (!password2
                        .equals(password1)) {
                    sb.append("2次输入的密码不一致，请重新输入。");
                } else if (password2.length() < 6 || password2.length() > 8 || password1
                        .length() < 6 || password1.length() > 8) {
                    sb.append("密码长度只能为6-8位字母和数字");
                }
                if (sb.length() > 0) {
                    Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                    MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                } else {
                    // The password is kept for the SMS, and the enter screen's query then asks
                    // whether to send it.
                    strForgetPwNew = password1;

                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    MessageBox.getQuery().initQuery(ConnPool.getLoginHandler().getFindPwdConfirm());

                    isQuery = true;
                    flag = FLAG_ENTER;
                }
            } else if (command == HighScreen.getInstance().getCCancel()) {
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                flag = FLAG_ENTER;
            }
        } else if (flag == FLAG_BIND) {
            // Bind-screen forms return to the tab state that opened them on both OK and Cancel.
            if (flag1 == flag1_unbind_input_pw) {
                if (command == HighScreen.getInstance().getCOK()) {
                    String password = fieldPassword.getString();
                    StringBuffer sb = new StringBuffer();

                    if (password.length() == 0) {
                        sb.append("请输入新密码。");
                    } else if (password.length() < 6 || password.length() > 8) {
                        sb.append("密码长度只能为6-8位字母和数字");
                    }

                    if (sb.length() > 0) {
                        Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                        MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                    } else {
                        MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                        strPassword = password;
                        flag1 = flag1_unbind;
                    }
                } else if (command == HighScreen.getInstance().getCCancel()) {
                    //返回
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    flag1 = flag1_unbind;
                }
            } else if (flag1 == flag1_bind_input_pw) {
                if (command == HighScreen.getInstance().getCOK()) {
                    String password = fieldPassword.getString();
                    StringBuffer sb = new StringBuffer();

                    if (password.length() == 0) {
                        sb.append("请输入新密码。");
                    } else if (password.length() < 6 || password.length() > 8) {
                        sb.append("密码长度只能为6-8位字母和数字");
                    }

                    if (sb.length() > 0) {
                        Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                        MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                    } else {
                        MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                        strPassword = password;
                        flag1 = flag1_bind;
                    }
                } else if (command == HighScreen.getInstance().getCCancel()) {
                    //返回
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    flag1 = flag1_bind;
                }
            } else if (flag1 == flag1_bind_input_acc) {
                if (command == HighScreen.getInstance().getCOK()) {
                    String account = fieldAccount.getString();
                    StringBuffer sb = new StringBuffer();
                    // The 3 to 11 length check runs before Util.checkString.
                    if (account.length() == 0) {
                        sb.append("请输入账号");
                    } else if (account.length() > 11 || account
                            .length() < 3) {
                        sb.append("账号只能由3-11位字母和数字组成!");
                    } else if (!Util.checkString(account, true, true)) {
                        sb.append("账号只能由3-11位字母和数字组成!");
                    }

                    if (sb.length() > 0) {
                        Alert alert = new Alert("提示", sb.toString(), null, AlertType.WARNING);
                        MainMidlet.setDisplayCurrent(alert, HighScreen.getInstance());
                    } else {
                        MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                        strAccount = account;
                        flag1 = flag1_bind;
                    }
                } else if (command == HighScreen.getInstance().getCCancel()) {
                    //返回
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    flag1 = flag1_bind;
                }
            }
        }
    }

    /**
     * Shows the SMS outcome for send type option (0 bind, 1 unbind, 2 password recovery). reqSMS
     * always leaves SMS_RESULT at 1 or 2, so one of the two branches runs. On IP4 adapters the
     * touch panel state is reset first.
     */
    private void initSMSTip(int option) {
        if (Adapters.isIP4) {
            TouchPanel.state = 3;
            TouchPanel.touchNum = -1;
        }

        if (SMS_RESULT == 1) {
            String temp = null;
            if (option == 0) {
                temp = ConnPool.getLoginHandler().getBindCompleteNote();
            } else if (option == 1) {
                temp = ConnPool.getLoginHandler().getUnBindCompleteNote();
            } else if (option == 2) {
                temp = ConnPool.getLoginHandler().getFindPwdCompleteNote();
            }

            // A successful bind uses isQuery2, so the next key logs in through keyPressedBind. A
            // different account is also stored, with its server and role cleared.
            if (option == 0) { //绑定
                MessageBox.getTip().initTip(temp);
                isQuery2 = true;

                if (!strAccount.equals(RmsSetting.getInstance().getAccount())) {
                    RmsSetting.getInstance().setTempAccount(strAccount);
                    RmsSetting.getInstance().setTempPassword(strPassword);
                    RmsSetting.getInstance().setTempServerID(-1);
                    RmsSetting.getInstance().setTempRoleID(-1);
                    RmsSetting.getInstance().setTempAreaName("");
                    RmsSetting.getInstance().setTempServerName("");
                    RmsSetting.getInstance().saveAccount();
                }
            } else {
                MessageBox.getTip().initTip(temp);
                isTip = true;
            }
        } else if (SMS_RESULT == 2) {
            MessageBox.getTip().initTip("短信发送失败");
            isTip = true;
        }
    }

    /**
     * Builds the SMS text from a server-supplied command and the fields, joined by '|': type 0
     * gives cmd|account|password, type 1 gives cmd|password, and type 2 gives cmd|newPassword. The
     * number also comes from LoginHandler, and any other type sends nothing.
     */
    public void SendMessage(int wantedSendType) {
        String num = ConnPool.getLoginHandler().getSmsNumber();

        if (wantedSendType == 2) {
            StringBuffer text = new StringBuffer();
            text.append(ConnPool.getLoginHandler().getFindPwdCmd());
            text.append(departChar);
            text.append(strForgetPwNew);

            reqSMS(num, text.toString());
        } else if (wantedSendType == 0) {
            StringBuffer text = new StringBuffer();
            text.append(ConnPool.getLoginHandler().getBindCmd());
            text.append(departChar);
            text.append(strAccount);
            text.append(departChar);
            text.append(strPassword);
            reqSMS(num, text.toString());
        } else if (wantedSendType == 1) {
            StringBuffer text = new StringBuffer();
            text.append(ConnPool.getLoginHandler().getUnbindCmd());
            text.append(departChar);
            text.append(strPassword);
            reqSMS(num, text.toString());
        }
    }

    /**
     * Sends value as one text message to num through the Wireless Messaging API. Any exception
     * between opening and sending sets SMS_RESULT to 2, and the connection is closed in finally
     * whenever it was opened.
     */
    public void reqSMS(String num, String value) {
        MessageConnection mc = null;
        SMS_RESULT = 0;//0:未知(发送中) 1:成功 2:失败
        try {
            mc = (MessageConnection) Connector.open("sms://" + num);
            TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            tm.setAddress("sms://" + num);
            tm.setPayloadText(value);
            mc.send(tm);
            SMS_RESULT = 1;
        } catch (Exception e) {
            SMS_RESULT = 2;
        } finally {
            if (mc != null) {
                try {
                    mc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes all connections, then logs in again from the enter screen with the stored account,
     * the stored password and server id 0. lockOfTree is cleared so the server list is rebuilt
     * when the answer opens it.
     */
    public void returnToServerSelect() {
        ConnPool.close();
        initFlag(FLAG_ENTER);
        lockOfTree = false;
        lastFlag = FLAG_ENTER;

        //提示登录中
        ConnPool.getGameConn().open(MainMidlet.getIP(), false);
        ConnPool.getLoginHandler().loginEnable = false;

        ConnPool.getLoginHandler().reqLogin(RmsSetting.getInstance().getAccount(), RmsSetting.getInstance().getPassword(), 0);

        flag = FLAG_DOING_LOGIN;
    }


    /**
     * Sets flag and prepares the data for that state. FLAG_DOING_SEND_MESSAGE1 may refuse and
     * restore lastState, so callers set lastState first.
     */
    private void initFlag(byte flag) {
        this.flag = flag;

        if (flag == 101) {
            RmsSetting rs = RmsSetting.getInstance();
            rs.readAccount();
            // Id 0 (quick login) is offered only when a stored role and password exist.
            if (rs.getRoleID() > -1 && rs.getPassword().length() > 0) {
                mainMenus = new int[]{
                        0, 1, 2, 3, 4, 5, 6
                };
            } else {
                mainMenus = new int[]{
                        1, 2, 3, 4, 5, 6
                };
            }
            mainLine = new MenuLine();
            mainLine.initLine(mainMenus.length, (byte) 10);
            //init
            startIndex = 0;
            // With seven entries six are shown at a time; with fewer, all are shown.
            length = mainMenus.length == 7 ? 6 : mainMenus.length;

            ImagesUtil.setAnimiValue(0, 3, 1, 0);
        } else if (flag == FLAG_ENTER) {
            enterLine = new MenuLine();
            // With a saved server and password, id 3 (log in to the saved server) is added and
            // focused at position 3; otherwise focus starts on the account row.
            if (RmsSetting.getInstance().getServerID() > -1 && RmsSetting.getInstance().getPassword().length() > 0) {
                enterMenus = new int[]{
                        0, 1, 2, 3, 4, 7, 5, 6
                };
                enterLine.initLine(enterMenus.length, (byte) 8);
                enterFocus = 3;
            } else {
                enterMenus = new int[]{
                        0, 1, 2, 4, 5, 7, 6
                };
                enterLine.initLine(enterMenus.length, (byte) 8);
                enterFocus = 0;
            }

            //账号密码
            strAccount = RmsSetting.getInstance().getAccount();
            strPassword = RmsSetting.getInstance().getPassword();
        } else if (flag == FLAG_SERVER_TREE) {
            // Builds the tab images, sub-tabs and list only once per lockOfTree reset,
            // preselecting the tab of the saved area.
            if (!lockOfTree) {

                lockOfTree = true;
                smallFlag = flag_qu;
                //----进行服务器列表的初始化----
                serverList = ConnPool.getLoginHandler().serverList;

                createAnimi();
                clipNormal = new ClipImage[serverList.areaCount];
                clipSelected = new ClipImage[serverList.areaCount];
                for (int i = 0; i < serverList.areaCount; i++) {
                    clipNormal[i] = new ClipImage(animiNormal, i);
                    clipSelected[i] = new ClipImage(animiSelected, i);
                }
                UIUtil.initSubTab(serverList.areaCount);

                if (RmsSetting.getInstance().getAreaName().length() > 0) {
                    UIUtil.setSelectedSubTab((byte) serverList.getAreaId(RmsSetting.getInstance().getAreaName()));
                }

                listLine = new TreeList();
                listLine.initLine((short) serverList.servers[UIUtil.getSelectedSubTab()].length, false, false);
                listLine.setLineDraw(this);
                upDateList();

            }

            // When getIsBind() returns 1 the bound text is shown in green; otherwise the unbound
            // text is shown in red.
            mtAccState = MultiText.parse("账号状态:" + (ConnPool.getLoginHandler().getIsBind() == 1 ? MultiText.getColorString(0x00FF00, "已绑定") : MultiText.getColorString(0xFF0000, "未绑定")), Util.MyFont, 278);
        } else if (flag == FLAG_BIND) {
            // Two tabs are set up (bind and unbind), and initBind(true) then moves focus into the
            // bind fields.
            UIUtil.initTab(new byte[]{115, 116});
            flag1 = 102;
            initBind(true);
        } else if (flag == FLAG_DOING_SEND_MESSAGE1) {
            // Refuses a send of the same type within duration of startTime: it shows the wait tip
            // and returns to lastState without touching startTime. For example, a bind at 0 s and
            // another bind at 30 s is refused, while one at 61 s passes and restarts the window. A
            // send of a different type always passes.
            if ((System.currentTimeMillis() - startTime) < duration && lastSendType == wantedSendType) {
                MessageBox.getTip().initTip("两次发送短信必须间隔" + waitMinute + "分钟");
                isTip = true;
                this.flag = lastState;
                return;
            } else {
                startTime = System.currentTimeMillis();
                MessageBox.getTip().initTip("短信发送中,请稍候...");
            }
        }
    }

    /**
     * Loads the bind or unbind note into the scroll area and fills in the credentials: temp values
     * first, falling back to the stored ones when both are empty. It also picks the starting
     * focus. Unbind always clears the password so it has to be typed again, and a bind with any
     * prefilled value starts on the confirm row.
     */
    private void initBind(boolean isBind) {
        LoginHandler loginHandler = ConnPool.getLoginHandler();
        String bind;
        if (isBind) {
            bind = loginHandler.getBindNote();
        } else {
            bind = loginHandler.getUnBindNote();
        }
        ScrollText.getInstance1().scrollVInit(bind, 22, 165, 276, 40);

        strBindTitle = isBind ? "请输入账号和密码" : "请输入待解绑的账号密码";

        strAccount = RmsSetting.getInstance().getTempAccount();
        strPassword = RmsSetting.getInstance().getTempPassword();

        if (strAccount.length() == 0 && strPassword.length() == 0) {
            strAccount = RmsSetting.getInstance().getAccount();
            strPassword = RmsSetting.getInstance().getPassword();
        }

        strPassword = isBind ? strPassword : "";

        if (isBind) {
            flag1 = flag1_bind;
        } else {
            flag1 = flag1_unbind;
        }

        bind_focus = 0;

        if (isBind && ((strPassword != null && strPassword.length() != 0) || (strAccount != null && strAccount
                .length() != 0))) {
            flag1 = flag1_bind;
            bind_focus = 2;
        }

        final StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_DIRECT);
        sb.append("移动光标,");
        sb.append(Consts.COLOR_STRING_LEFTSOFT);
        sb.append("确定,");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT);
        sb.append("返回");

        // The hint bar is created on the first call only; later calls keep it unchanged.
        if (psBind == null) {
            psBind = new PressScroll();
            psBind.init(sb.toString());
        }
    }

    /**
     * Resizes listLine to the server count of the selected tab. While focus is on the tabs, no row
     * is selected (-1).
     */
    public void upDateList() {
        listLine.initLine((short) serverList.servers[UIUtil.getSelectedSubTab()].length, false, false);
        if (smallFlag == flag_qu) {
            listLine.setSelectedIndex((short) -1);
        }
    }

    /**
     * Both tables share one image: normal cells lie along y 0 and selected cells along y 12, each
     * 24 by 12 px, ten to a row.
     */
    public void createAnimi() {
        if (animiNormal == null) {
            animiNormal = new AnimiModules();
            animiSelected = new AnimiModules();

            animiNormal.img = animiSelected.img = ImagesUtil.createImageOfUI("area");

            animiNormal.module = new short[][]{
                    new short[]{0, 0, 24, 12},
                    new short[]{24, 0, 24, 12},
                    new short[]{48, 0, 24, 12},
                    new short[]{72, 0, 24, 12},
                    new short[]{96, 0, 24, 12},
                    new short[]{120, 0, 24, 12},
                    new short[]{144, 0, 24, 12},
                    new short[]{168, 0, 24, 12},
                    new short[]{192, 0, 24, 12},
                    new short[]{216, 0, 24, 12},};
            animiSelected.module = new short[][]{
                    new short[]{0, 12, 24, 12},
                    new short[]{24, 12, 24, 12},
                    new short[]{48, 12, 24, 12},
                    new short[]{72, 12, 24, 12},
                    new short[]{96, 12, 24, 12},
                    new short[]{120, 12, 24, 12},
                    new short[]{144, 12, 24, 12},
                    new short[]{168, 12, 24, 12},
                    new short[]{192, 12, 24, 12},
                    new short[]{216, 12, 24, 12},};
        }
    }

    /**
     * True while the server screen has focus on the area tabs.
     */
    public boolean isSubTab() {
        return smallFlag == flag_qu;
    }

    /**
     * BaseLine for the server list, drawn inside the caption box; the outer MainMenu paints each
     * row through drawLine.
     */
    public class TreeList extends BaseLine {
        /**
         * Rows are the font height plus 6 px tall when the font is taller than 18 px, and plus 8
         * px otherwise. The list starts at y 65 and shows (SCREEN_H - 123) / row height rows; for
         * example, font height 16 and SCREEN_H 320 give 24 px rows and 197 / 24 = 8 rows. A
         * caption row takes one row off the top.
         */
        public void initLine(short count, boolean showLineCaption, boolean shortcutPage) {
            MainMenu.this.caption = new CaptionBack();

            byte lh;
            if (Util.fontHeight > 18) {
                lh = (byte) (Util.fontHeight + 6);
                lineHeight = lh;
            } else {
                lh = (byte) (Util.fontHeight + 8);
                lineHeight = lh;
            }
            int topy = 65;
            int height = Consts.SCREEN_H - topy - 58;

            if (showLineCaption) {
                topy += lh;
                height -= lh;
            }
            initLine(count, 20, topy, lh, height / lh, true, false, false);
        }

        /**
         * Draws the box, a background for each visible row, an optional caption row above lineY,
         * then for each visible line the selection frame and the row content. Each background is
         * two rectangles offset by one pixel, which cuts off the corners.
         */
        public void draw(Graphics g) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

            final int tx = MainMenu.this.caption.x + 10;
            final int tw = MainMenu.this.caption.w - 20;
            final int th = lineHeight - 4;

            UIUtil.drawSmallBox(g, MainMenu.this.caption.x, MainMenu.this.caption.y + 25, MainMenu.this.caption.w,
                    MainMenu.this.caption.h - 30, 3);
            int i;
            int ty;

            if (lineCount > 0) {
                for (i = 0; (i < lineMax) & (lineOff + i < lineCount); i++) {
                    ty = lineY + lineHeight * i + 2;
                    g.setColor(0x32213D);
                    g.fillRect(tx + 2, ty + 1, tw - 4, th - 2);
                    g.fillRect(tx + 1, ty + 2, tw - 2, th - 4);
                }

            }
            if (lineCaption != null && lineCount > 0) {

                ty = lineY - lineHeight + 2;
                g.setColor(0x291F2C);
                g.fillRect(tx + 1, ty, tw - 2, th);
                g.fillRect(tx, ty + 1, tw, th - 2);
                g.setColor(0x423246);
                g.fillRect(tx + 2, ty + 1, tw - 4, th - 2);
                g.fillRect(tx + 1, ty + 2, tw - 2, th - 4);

                lineCaption.drawLineCaption(g, tx + 5, (th - 13) / 2 + ty - 2);
            }
            if ((lineCount > 0)) {
                for (i = lineOff; (i < lineOff + lineMax) && (i < lineCount); i++) {
                    ty = (lineY + (i - lineOff) * lineHeight) + 2;
                    if (i == selectedIndex) {
                        ImagesUtil.drawSkillFrame(g, tx, ty, tw, th, 0x6E5C78);
                    }

                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                    if (lineDraw != null) {
                        lineDraw.drawLine(g, i, tx + 5, ty + 2);
                    }
                }
            }
            drawLineTip(g);
        }

        /**
         * Places the line tip horizontally centred, 55 px above the bottom of the screen.
         */
        public void drawLineTip(Graphics g) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            int tx;
            int ty;
            tx = (Consts.SCREEN_W / 2) - 3;
            ty = Consts.SCREEN_H - 55;
            drawLineTip(g, tx, ty);
        }
    }
}
