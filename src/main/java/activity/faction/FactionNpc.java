/*
 * Runs one NPC dialog for a single faction or NPC action, chosen by the bigflag given to the
 * constructor: creating or dismissing a guild, viewing and renaming duties, contributing, claiming
 * gifts, joining an arena match or claiming its reward, entering the room, or redeeming a code.
 * init builds the first screen or sends the first request. Each call of doing checks the current
 * numeric flag state and an enable flag on one of the handlers from ConnPool, and clears that flag
 * so a reply is handled once. keyPressed moves between flag states, and paint draws whatever the
 * current state needs. Text entry uses the shared HighScreen form, whose OK and Cancel commands
 * come back to commandAction.
 */
package activity.faction;

import activity.Activity;
import activity.TipActivity;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.Consts;

import control.Control;
import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;
import control.npcquest.NpcMessageBox;
import control.npcquest.NpcQuestList;

import data.ClipImage;
import data.item.ItemValue;
import data.map.NpcShow;
import data.quest.NpcQuestInfo;

import game.GameController;
import game.UserController;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.AthlHandler;
import net.lorrarix.FactionHandler;
import net.lorrarix.NpcHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.ArrayList;
import tool.HighGraphics;
import tool.HighScreen;
import tool.MultiText;
import tool.Util;

/**
 * 创建公会
 * 解散公会
 */
public class FactionNpc extends Activity implements ILineDraw, ILineCaption, CommandListener {

    //创建公会
    public static final byte BIGFLAG_SETUP = 2;
    //解散公会
    public static final byte BIGFLAG_DISMISS = 0;
    //职务查看
    public static final byte BIGFLAG_DUTY = 4;
    //听取任务
    public static final byte BIGFLAG_TASK = 3;
    //公会贡献
    public static final byte BIGFLAG_CONTRIBUTE = 5;
    //礼品领取
    public static final byte BIGFLAG_PRESENT = 6;
    //参加竞技
    public static final byte BIGFLAG_JOIN = 7;
    //领取奖励
    public static final byte BIGFLAG_REWARD = 8;
    //进入门派房
    public static final byte BIGFLAG_ROOM = 9;
    //兑换码
    public static final byte BIGFLAG_CODE = 11;
    /**
     * Appended in this order below the text field, in both the guild-name form and the duty-name
     * form.
     */
    private static final String[] INPUT_TIPS = {"\u3010\u53cb\u60c5\u63d0\u793a\u3011", "\u516c\u4f1a\u540d\u5b57\u957f\u5ea6\u6700\u591a\u4e3a4\u4e2a\u6c49\u5b57,2个英文字母或数字相当于1个汉字,不能使用各种符号."};
    /**
     * keyPressedMenu declares a local variable with the same name, so it never reads or writes
     * this field.
     */
    public static byte index;
    /**
     * Static, so it is shared by every instance, and each constructor call replaces it. The
     * three-entry menu is built only for BIGFLAG_DUTY, which is the only branch that opens the
     * popup menu.
     */
    private static String[] MENUS;

    /**
     * Duty list built in doing once the duty reply arrives; its selected index is used to index
     * handler.checkdutyNames and handler.checkdutyKeys.
     */
    private ListLine listLine;
    /**
     * Input field reused by the guild-name form and the duty-rename form; it is read after OK in
     * commandAction and again when the rename reply arrives.
     */
    private TextField descItem;
    /**
     * Redeem-code field, capped at 15 characters, which is also the exact length commandAction
     * requires.
     */
    private TextField code;
    /**
     * Static text shown in the setup name box; it holds a prompt until commandAction copies the
     * typed name into it.
     */
    private static String desc;
    /**
     * desc wrapped by updateDesc; paint draws only this, so it must be rebuilt whenever desc
     * changes.
     */
    private MultiText mtDesc;

    /**
     * List of contribution types or gifts. It is set to null when the gift reply reports failure,
     * and keyPressed then treats keys 21, 5 and 22 as leaving.
     */
    NpcQuestList contributeline;
    /**
     * One row per name for contributeline; each NpcQuestInfo carries only the name, and drawLine
     * reads it by row index.
     */
    private ArrayList viewQuests; //NpcQuestInfo

    /**
     * Current NpcMessageBox for the contribute, present, join and reward flows; paint draws it in
     * states 101, 110, 111 and 103.
     */
    private Control control;
    private MessageBox codeTip;
    private CaptionBack caption;

    /**
     * Handlers are looked up once per instance; the ROOM, DUTY and SETUP paths reassign handler
     * from ConnPool before they use it.
     */
    private NpcHandler npcHandler = ConnPool.getNpcHandler();         //Npc相关协议处理handler
    private AthlHandler athlHandler = ConnPool.getAthlHandler();    //竞技相关
    private FactionHandler handler = ConnPool.getFactionHandler();    //公会相关协议处理handler

    /**
     * Only stores the action and picks the popup menu; no request is sent until init.
     */
    public FactionNpc(byte bigflag) {
        this.bigflag = bigflag;

        if (bigflag == BIGFLAG_DUTY) {
            MENUS = new String[]{"\u4fee\u6539", "\u6743\u9650", "\u67e5\u770b"};
        } else {
            MENUS = new String[]{"\u67e5\u770b"};
        }
    }

    /**
     * Each branch reacts only in a specific flag state. In that state it waits for the matching
     * handler flag and clears it before acting, so a later call does not handle the same reply
     * again.
     */
    public void doing() {
        switch (bigflag) {
            case BIGFLAG_ROOM:
                // State 106 is set by init after reqEnterRoom. A nonzero option shows the reply
                // text in a TipActivity on the parent. Either way the state moves to 100.
                if (flag == 106) {
                    if (ConnPool.getFactionHandler().enterRoomEnable) {
                        ConnPool.getFactionHandler().enterRoomEnable = false;
                        if (ConnPool.getFactionHandler().enterRoomOption != 0) {
                            Controls.getInstance().popup(2);
                            parent.show(new TipActivity(ConnPool.getFactionHandler().enterRoomDesc));
                        }
                        flag = 100;
                    }
                }
                break;
            case BIGFLAG_DISMISS: //解散公会
                // State 100 comes from init: the query box naming the current guild is put on
                // Controls, and state 104 makes keyPressed wait for the answer.
                if (flag == 100) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("解散公会将使得:1.公会仓库注销,包括所有物品和金钱;/m2.注销所有公会信息,包括等级/人员列表等./m你确定解散" + ConnPool.getFactionHandler().changenoticeGuild + "公会?");
                    MessageBox.getQuery().initQuery(stringBuffer.toString());
                    Controls.getInstance().put(MessageBox.getQuery());
                    flag = 104;
                } else if (flag == 106) {
                    if (ConnPool.getFactionHandler().dismissEnable) {
                        ConnPool.getFactionHandler().dismissEnable = false;
                        Controls.getInstance().popup(2);
                        parent.show(new TipActivity(ConnPool.getFactionHandler().dismissDesc));
                    }

                }
                break;
            case BIGFLAG_CODE:
                // State 100 is set by commandAction after reqExchangeCode. The reply text goes
                // into a fresh codeTip, and state 103 lets keyPressed close the activity.
                if (flag == 100) {
                    if (npcHandler.exchangeCodeEnable) {
                        npcHandler.exchangeCodeEnable = false;
                        codeTip = new MessageBox();
                        codeTip.initTip(npcHandler.exchangeTip);
                        flag = 103;
                    }
                }
                break;
            case BIGFLAG_SETUP: //创建公会
                // Runs once after init: it sets up the key-hint bar and the prompt, then state 101
                // waits for keys.
                if (flag == 100) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("输入;");
                    sb.append(Consts.COLOR_STRING_LEFTSOFT).append("确认创建;");
                    sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
                    UIUtil.initPressScroll(sb.toString());
                    // The box starts with a prompt string, so mtDesc is never empty before input;
                    // confirm checks desc against the typed text instead.
                    desc = "按中间键输入名称";
                    updateDesc();
                    flag = 101;
                } else if (flag == 106) {
                    if (handler.createEnable) {
                        handler.createEnable = false;
                        Controls.getInstance().popup();
                        show(new TipActivity(handler.createDesc));
                        flag = 101;
                    }
                }
                break;
            case BIGFLAG_DUTY: //职务查看
                // init already reassigned handler from ConnPool, so the flag checked here and the
                // one cleared on the next line belong to the same object. The list gets one row
                // per duty, a fixed height of 151, and this activity as caption and row painter.
                if (flag == 100) {
                    if (ConnPool.getFactionHandler().checkdutyEnable) {
                        handler.checkdutyEnable = false;
                        Controls.getInstance().popup();
                        listLine = new ListLine() {
                            protected int getHeight() {
                                return 151;
                            }
                        };
                        listLine.initLine(handler.checkdutySize, true);
                        listLine.setLineCaption(this);
                        listLine.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 35), null);
                        listLine.setLineDraw(this);
                        Controls.getInstance().put(listLine);
                        flag = 101;
                    }
                } else if (flag == 106) {
                    if (handler.changedutyEnable) {
                        handler.changedutyEnable = false;
                        Controls.getInstance().popup();
                        if (handler.changedutyOption == 0) {
                            // descItem still holds the submitted text here, because it is only
                            // replaced when a form is opened again.
                            handler.checkdutyNames[listLine.getSelectedIndex()] = descItem.getString();
                            show(new TipActivity(handler.changedutyResult));
                            flag = 101;
                        } else if (handler.changedutyOption == 1) {
                            show(new TipActivity(handler.changedutyResult));
                            flag = 101;
                        }

                    }
                }

                break;
            case BIGFLAG_CONTRIBUTE: //公会贡献
                // Builds one row per handler.count name and a list of the same size; state 101
                // lets the player pick a row.
                if (flag == 100) {
                    if (handler.contributeListEnable) {
                        handler.contributeListEnable = false;
                        viewQuests = new ArrayList(5, 1);
                        for (int i = 0; i < handler.count; i++) {
                            viewQuests.addElement(new NpcQuestInfo(0, handler.names[i], (byte) 0, (byte) 0));
                        }
                        contributeline = new NpcQuestList(npc, handler.count);
                        contributeline.setLineDraw(this);
                        flag = 101;
                    }
                } else if (flag == 106) {
                    if (handler.contributeTypeEnable) {//进入确认页面
                        handler.contributeTypeEnable = false;
                        control = new NpcMessageBox(npc, handler.contributeTip, handler.linkTip, (byte) 1);
                        flag = 110;
                    }
                } else if (flag == 111) {
                    if (handler.resultEnable) {
                        handler.resultEnable = false;
                        if (handler.resultOption == 0) {
                            control = new NpcMessageBox(npc, handler.result, "\u7ee7\u7eed\u8d21\u732e", (byte) 2);
                        } else {
                            control = new NpcMessageBox(npc, handler.result);
                        }
                        flag = 103;
                    }
                }
                break;
            case BIGFLAG_PRESENT:
                // Option 0 builds the gift list from presentNames. A positive option drops the
                // list and shows falseTip in state 101, where keyPressed then treats keys 21, 5
                // and 22 as closing.
                if (flag == 100) {
                    if (npcHandler.presentEnable) {
                        npcHandler.presentEnable = false;
                        if (npcHandler.presentOption == 0) {
                            viewQuests = new ArrayList(5, 1);
                            for (int i = 0; i < npcHandler.presentCount; i++) {
                                viewQuests.addElement(new NpcQuestInfo(0, npcHandler.presentNames[i], (byte) 0, (byte) 0));
                            }
                            contributeline = null;
                            contributeline = new NpcQuestList(npc, npcHandler.presentCount);
                            contributeline.setLineDraw(this);
                            flag = 101;
                        } else if (npcHandler.presentOption > 0) {
                            contributeline = null;
                            control = new NpcMessageBox(npc, npcHandler.falseTip);
                            flag = 101;
                        }
                    }
                } else if (flag == 106) {
                    if (npcHandler.presentTipEnable) {
                        npcHandler.presentTipEnable = false;
                        if (npcHandler.presentTipOption == 0) {
                            control = new NpcMessageBox(npc, npcHandler.presentTip, "\u786e\u8ba4\u9886\u53d6", (byte) 1);
                        } else if (npcHandler.presentTipOption > 0) {
                            control = new NpcMessageBox(npc, npcHandler.presentTip);
                        }
                        flag = 110;
                    }
                } else if (flag == 111) {
                    if (npcHandler.presentGetEnable) {
                        npcHandler.presentGetEnable = false;
                        if (npcHandler.presentGetOption > 0) {
                            control = new NpcMessageBox(npc, npcHandler.presentresult);
                        } else if (npcHandler.presentGetOption == 0) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("物　品： " + MultiText.getColorString(ItemValue.COLOR_ITEM[npcHandler.presentItemColor], npcHandler.presentItemName));
                            sb.append("/m");
                            control = new NpcMessageBox(npc, MultiText.getColorString(0xf8f400, "获得奖励"), sb.toString(), (byte) 0);
                        }
                        flag = 103;
                    }
                }
                break;
            // No state check: the reply is shown as soon as its flag is set. init cleared the flag
            // before sending, so a flag left over from an earlier reply is not taken for this one.
            case BIGFLAG_JOIN: // 参加竞技
                if (athlHandler.joinWrestleEnable) {
                    athlHandler.joinWrestleEnable = false;
                    control = new NpcMessageBox(npc, athlHandler.joinWrestleDes);
                    flag = 101;
                }
                break;
            // A positive option shows failWrestleDes. Option 0 shows a fixed congratulation plus
            // the prize name coloured by COLOR_ITEM[athlHandler.color]. Both cases end in state
            // 101, where any of keys 22, 5 or 21 closes the activity.
            case BIGFLAG_REWARD: // 领取奖励
                if (athlHandler.rewardWrestleEnable) {
                    athlHandler.rewardWrestleEnable = false;
                    if(athlHandler.rewardWrestleOption > 0) {
                        control = new NpcMessageBox(npc, athlHandler.failWrestleDes);
                    } else if(athlHandler.rewardWrestleOption == 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("(\u83b7\u5f97" + MultiText.getColorString(ItemValue.COLOR_ITEM[athlHandler.color], athlHandler.winWrestleName)).append(")");
                        sb.append("/m");
                        control = new NpcMessageBox(npc, "恭喜你赢得了胜利！这是给你的奖品。", sb.toString(), (byte) 0);
                    }
                    flag = 101;
                }
                break;
            default:
        }
    }

    /**
     * Wraps desc into lines at most 184 pixels wide in Util.MyFont.
     */
    private void updateDesc() {
        mtDesc = MultiText.parse(desc, Util.MyFont, 184);
    }

    /**
     * Picks the first step for the action. Each path that sends a request first clears the
     * matching enable flag, so doing only reacts to the reply to this request.
     */
    public void init() {
        switch (bigflag) {
            case BIGFLAG_ROOM:
                // Pauses the game while waiting for the room reply; the Waiting box put here is
                // popped in doing.
                GameController.getInstance().setPause(true);
                handler = ConnPool.getFactionHandler();
                handler.reqEnterRoom();
                Controls.getInstance().put(new Waiting());
                flag = 106;
                break;
            case BIGFLAG_CODE:
                // BIGFLAG_CODE leaves flag unchanged; commandAction sets the state after OK, and
                // Cancel ends the activity.
                code = new TextField("请输入兑换码:", "", 15, 2048);
                HighScreen hs = HighScreen.getInstance();
                hs.deleteAll();
                hs.append(code);
                hs.append("提示：兑换码不分大小写。");
                hs.setCommandListener(this);
                // Switches the display from the game canvas to the form; commandAction switches it
                // back for both OK and Cancel.
                MainMidlet.setDisplayCurrent(HighScreen.getInstance());
                break;
            case BIGFLAG_DISMISS: //解散公会
                flag = 100;
                break;
            case BIGFLAG_SETUP: //创建公会
                // Only the caption and state are set here; the hint bar and the name prompt are
                // built by doing while in state 100.
                caption = new CaptionBack();
                caption.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 32), null);
                flag = 100;
                break;
            case BIGFLAG_DUTY: //职务查看
                // The Waiting box put here is popped by doing when the duty list arrives.
                handler = ConnPool.getFactionHandler();
                handler.checkdutyEnable = false;
                handler.reqCheckDuty();
                Controls.getInstance().put(new Waiting());
                flag = 100;
                break;
            case BIGFLAG_CONTRIBUTE:    //公会贡献
            case BIGFLAG_PRESENT:       //派别礼包
                // Clears the menu box and unpauses the game before building the key-hint bar
                // shared by both flows.
                GameController.getInstance().setMenuBox(null);
                GameController.getInstance().setPause(false);
                StringBuffer sb = new StringBuffer();
                sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
                sb.append(Consts.COLOR_STRING_LEFTSOFT).append("或");
                sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("确认;");
                sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
                UIUtil.initPressScroll(sb.toString());


                if (bigflag == BIGFLAG_CONTRIBUTE) {
                    handler.contributeListEnable = false;
                    // Each request sends the NPC's map position along with it.
                    handler.reqContributeList(npc.getX(), npc.getY());
                } else if (bigflag == BIGFLAG_PRESENT) {
                    npcHandler.presentEnable = false;
                    npcHandler.reqPresent(npc.getX(), npc.getY());
                }
                flag = 100;
                break;
            case BIGFLAG_JOIN: // 参加竞技
                // JOIN and REWARD only clear their flag and send the request; doing shows the
                // result.
                athlHandler.joinWrestleEnable = false;
                athlHandler.reqJoinWrestle(npc.getX(), npc.getY());
                flag = 100;
                break;
            case BIGFLAG_REWARD: // 领取奖励
                athlHandler.rewardWrestleEnable = false;
                athlHandler.reqRewardWrestle(npc.getX(), npc.getY());
                flag = 100;
                break;
            default:
                break;
        }
    }

    /**
     * Keys are handled only in the states listed per branch; in any other state a key has no
     * effect.
     */
    public void keyPressed(int key) {
        switch (bigflag) {
            case BIGFLAG_CODE:
                // Only the tip in state 103 reacts; button 0 or 1 closes the whole activity,
                // whether the tip came from the reply or from a wrong length.
                if (flag == 103) {
                    KeyResult kr = codeTip.keyPressed(key);
                    if (kr.button == 0 || kr.button == 1) {
                        destroy();
                    }
                }
                break;
            case BIGFLAG_SETUP: //创建公会
                if (flag == 101) {
                    // Key 5 opens the name form with an 8-character field; OK goes to the last
                    // branch of commandAction.
                    if (key == 5) {
                        descItem = new TextField("公会名称", "", 8, 2048);
                        HighScreen hs = HighScreen.getInstance();
                        hs.deleteAll();
                        hs.append(descItem);
                        hs.append(INPUT_TIPS[0]);
                        hs.append(INPUT_TIPS[1]);
                        hs.setCommandListener(this);
                        MainMidlet.setDisplayCurrent(HighScreen.getInstance());
                    } else if (key == 22) {
                        Controls.getInstance().clean();
                        destroy();
                    } else if (key == 21) {
                        // Sends desc only once it holds a name typed into the input form.
                        if (descItem != null && desc.length() > 0 && desc.equals(descItem.getString())) {
                            // Sends the name with the NPC position and shows Waiting; doing picks
                            // up the reply in state 106.
                            handler = ConnPool.getFactionHandler();
                            handler.createEnable = false;
                            handler.reqCreate(npc.getX(), npc.getY(), desc);
                            Controls.getInstance().put(new Waiting());
                            flag = 106;
                        } else {
                            show(new TipActivity("请输入要创建的公会名称"));
                            flag = 101;
                        }
                    }

                }
                break;
            case BIGFLAG_DISMISS: //解散公会
                {
                    // Every key goes to Controls first, so the query box sees it. In state 104,
                    // key 21 sends the dismiss request without checking kr, and button 1 pops the
                    // query and closes the activity.
                    KeyResult kr = Controls.getInstance().keyPressed(key);
                    if (flag == 104) {
                        if (key == 21) {
                            ConnPool.getFactionHandler().reqDismiss(npc.getX(), npc.getY());
                            Controls.getInstance().put(new Waiting());
                            flag = 106;
                        } else if (kr.button == 1) {
                            Controls.getInstance().popup();
                            destroy();
                        }
                    }
                    break;
                }
            case BIGFLAG_DUTY: //职务查看
                // Keys reach the list first so the selection can move. Key 22 leaves, and key 21
                // or 5 opens MENUS centred horizontally at y 90, in state 105.
                if (flag == 101) {
                    Controls.getInstance().keyPressed(key);
                    if (key == 22) {
                        Controls.getInstance().clean();
                        destroy();
                    } else if (key == 21 || key == 5) {
                        PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, 90);
                        flag = 105;
                    }
                } else if (flag == 105) {
                    KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
                    keyPressedMenu(kr);
                }
                break;
            case BIGFLAG_CONTRIBUTE: //公会贡献
            case BIGFLAG_PRESENT: //派别礼包
                // With a list, button 1 leaves and button 0 sends the request for the chosen row.
                // Contribute sends kr.value as a byte, so the row must fit in a byte. Present maps
                // the row to presentIds.
                if (flag == 101) {
                    if (contributeline != null) {
                        KeyResult kr = contributeline.keyPressed(key);
                        if (kr.button == 1) {
                            destroy();
                        } else if (kr.button == 0) {
                            if (bigflag == BIGFLAG_CONTRIBUTE) {
                                handler.contributeTypeEnable = false;
                                handler.reqContribute((byte) kr.value);
                                flag = 106;
                            } else if (bigflag == BIGFLAG_PRESENT) {
                                npcHandler.presentTipEnable = false;
                                npcHandler.reqPresentTip(npcHandler.presentIds[kr.value]);
                                flag = 106;
                            }
                        }
                    } else {
                        if (key == 21 || key == 5 || key == 22) {
                            destroy();
                        }
                    }
                } else if (flag == 110) {
                    if (key == 22) {
                        control = null;
                        flag = 101;
                    } else if (key == 5 || key == 21) {
                        if (bigflag == BIGFLAG_CONTRIBUTE) {
                            handler.resultEnable = false;
                            handler.reqConfirmContribute((byte) contributeline.getSelectedIndex());
                            flag = 111;
                        } else if (bigflag == BIGFLAG_PRESENT) {
                            if (npcHandler.presentTipOption == 0) {
                                npcHandler.presentGetEnable = false;
                                npcHandler.presentGet(npc.getX(), npc.getY(), npcHandler.presentIds[contributeline.getSelectedIndex()]);
                                flag = 111;
                            } else if (npcHandler.presentTipOption > 0) {
                                control = null;
                                flag = 101;
                            }
                        }

                    }
                } else if (flag == 103) {
                    KeyResult kr = control.keyPressed(key);
                    if (bigflag == BIGFLAG_CONTRIBUTE) {
                        if (kr.button == 0 || kr.button == 1) {
                            control = null;
                            flag = 101;
                        }
                    } else if (bigflag == BIGFLAG_PRESENT) {
                        if (kr.button == 0 || kr.button == 1) {
                            UserController.getInstance().destroy();
                        }
                    }
                }


                break;
            case BIGFLAG_JOIN: //参加竞技
                if (flag == 101) {
                    if (key == 22 || key == 5 || key == 21) {
                        destroy();
                    }
                }
                break;
            case BIGFLAG_REWARD: //领取奖励
                if (flag == 101){
                    if(key == 22 || key == 5 || key == 21) {
                        destroy();
                    }
                }
                break;
            default:
        }
    }

    //处理菜单操作
    private void keyPressedMenu(KeyResult kr) {
        // Button 1 closes the menu back to state 101. Button 0 acts on the menu row: 0 opens the
        // rename form, which commandAction handles, 1 opens FactionQulifySet, and 2 shows a
        // description.
        if (kr.button == 1) {
            flag = 101;
        } else if (kr.button == 0) {
            int index = kr.value;
            if (index == 0) { //修改
                descItem = new TextField("请在下面方框中输入职务名称:", "", 8, 2048);
                HighScreen hs = HighScreen.getInstance();
                hs.deleteAll();
                hs.append(descItem);
                hs.append(INPUT_TIPS[0]);
                hs.append(INPUT_TIPS[1]);
                hs.setCommandListener(this);
                MainMidlet.setDisplayCurrent(HighScreen.getInstance());
            } else if (index == 1) { //权限
                // The duty key and the duty name are both taken from the same selected row.
                show(new FactionQulifySet(handler.checkdutyKeys[listLine.getSelectedIndex()], handler.checkdutyNames[listLine.getSelectedIndex()]));
            } else if (index == 2) { //查看
                StringBuffer stringBuffer = new StringBuffer();
                // Fixed descriptions exist for rows 0 to 5, each prefixed with that row's current
                // duty name; any other row leaves the buffer empty, so an empty tip is shown.
                switch (listLine.getSelectedIndex()) {
                    case 0: //第一个
                        stringBuffer.append(handler.checkdutyNames[0]).append("——公会老大,公会内");
                        stringBuffer.append("的灵魂人物,领导着所有成员共同努力将公会发扬光大,公会中大小事务都是此人说了算.");
                        break;
                    case 1:
                        stringBuffer.append(handler.checkdutyNames[1]).append("——这位是公会里排行");
                        stringBuffer.append("老二的人,会长不在的时候,公会里大大小小的事情就靠他打理了.");
                        break;
                    case 2:
                        stringBuffer.append(handler.checkdutyNames[2]).append("——这位可是公会内");
                        stringBuffer.append("响当当的人物,给公会里做了不少贡献,深受会长器重.");
                        break;
                    case 3:
                        stringBuffer.append(handler.checkdutyNames[3]).append("——这些都是公会");
                        stringBuffer.append("里的精英,为公会扬名四海出了不少力啊!");
                        break;
                    case 4:
                        stringBuffer.append(handler.checkdutyNames[4]).append("——公会内的民众,");
                        stringBuffer.append("人数多力量大,为光大公会做出的贡献不容忽视!");
                        break;
                    case 5:
                        stringBuffer.append(handler.checkdutyNames[5]).append("——公会新人,热情");
                        stringBuffer.append("似火朝气蓬勃.");
                        break;
                }
                show(new TipActivity(stringBuffer.toString()));
                flag = 101;
            }
        }
    }

    /**
     * Draws the screen for the current bigflag and state; a network-waiting overlay is added while
     * a request is pending.
     */
    public void paint(Graphics g) {
        switch (bigflag) {
            case BIGFLAG_CODE:
                if (flag == 100) {
                    UIUtil.drawNetWaiting(g);
                }
                if (flag == 103) {
                    codeTip.draw(g);
                }
                break;
            case BIGFLAG_SETUP: //创建公会
                // Lines are stacked by fontHeight from 64 + fontHeight. With a fontHeight of 16
                // the level line is at 80, the fee line at 96, the name heading at 117 (including
                // 5 extra pixels), and the input frame at 133.
                caption.draw(g);
                UIUtil.drawSmallBox(g, 13, 42, 294, 160, 0x232d28, 255);
                HighGraphics.drawString(g, "\u8bf7\u786e\u8ba4\u6ee1\u8db3\u4ee5\u4e0b\u6761\u4ef6: ", 24, 59, 0xc957);
                int selY = 64 + Util.fontHeight;
                HighGraphics.drawString(g, "\u7b49\u7ea7\u8981\u6c42: 15\u7ea7", 24, selY, 0xffffff);
                AnimiModules animi = ImagesUtil.getAnimiJinbi();
                selY += Util.fontHeight;
                HighGraphics.drawString(g, "\u9700\u4ed8\u91d1\u5e01: 10", 24, selY, 0xffffff);
                // The coin icon is drawn 6 character widths right of the fee text, 3 pixels lower.
                animi.drawModule(g, 24 + Util.fontWidth * 6, selY + 3, 0);
                selY += Util.fontHeight + 5;
                HighGraphics.drawString(g, "\u8bf7\u7ed9\u4f60\u7684\u516c\u4f1a\u8d77\u540d", 24, selY, 0xc957);
                selY += Util.fontHeight;

                UIUtil.drawPressScroll(g);
                ImagesUtil.drawSkillFrame(g, 24, selY, 180, 30, 0x604c6b);

                // Clips to the input frame area so a long name does not draw outside it.
                g.setClip(24, selY, 200, 40);
                // Centres the text in the 30-pixel frame: subtraction binds tighter than the
                // shift, so a fontHeight of 16 gives (30 - 16) >> 1 = 7.
                mtDesc.draw(g, 32, selY + (30 - Util.fontHeight >> 1), 0, mtDesc.getLineCount(), Util.fontHeight, 0xffff00);
                ImagesUtil.drawButtons(g);

                // Controls holds the Waiting box only while the create request is pending.
                if (flag == 106) {
                    Controls.getInstance().draw(g);
                }
                break;
            case BIGFLAG_DISMISS: //解散公会
                Controls.getInstance().draw(g);
                break;
            case BIGFLAG_DUTY: //职务查询
                // Controls draws the duty list and any Waiting box; key hints appear only while
                // the list or the menu is active.
                Controls.getInstance().draw(g);
                if (flag == 101) {
                    UIUtil.drawPressKey(g);
                    ImagesUtil.drawButtons(g);
                }
                if (flag == 105) {
                    PopupMenu.getInstance1().draw(g);
                    UIUtil.drawPressKey(g);
                    ImagesUtil.drawButtons(g);
                }
                break;
            case BIGFLAG_CONTRIBUTE:
            case BIGFLAG_PRESENT:
                // States: 100 waits for the list, 101 shows the list and/or a tip box, 110 shows
                // the confirm box, 111 waits on it, and 103 shows the result. The list is never
                // null in 106, because that state is only reached by picking a list row.
                if (flag == 100) {
                    if (control != null) {
                        control.draw(g);
                    }
                    if (contributeline != null) {
                        contributeline.draw(g);
                    }
                    UIUtil.drawNetWaiting(g);
                } else if (flag == 101) {
                    if (contributeline != null) {
                        contributeline.draw(g);
                    }
                    if (control != null) {
                        control.draw(g);
                    }
                } else if (flag == 110) {
                    control.draw(g);  //第二层确认
                } else if (flag == 111) {
                    control.draw(g);
                    UIUtil.drawNetWaiting(g);
                } else if (flag == 103) {
                    control.draw(g);  //最后面的弹出框
                } else if (flag == 106) {
                    contributeline.draw(g);
                    UIUtil.drawNetWaiting(g);
                }
                UIUtil.drawPressScroll(g);
                ImagesUtil.drawButtons(g);
                break;
            case BIGFLAG_JOIN: //参加竞技
                if(flag == 100) {
                    UIUtil.drawNetWaiting(g);
                } else if(flag == 101) {
                    // State 101 is only entered after doing assigns control, so control is set
                    // here.
                    control.draw(g);
                    UIUtil.drawPressKey(g);
                    ImagesUtil.drawButtons(g);
                }
                break;
            case BIGFLAG_REWARD: //领取奖励
                if(flag == 100) {
                    UIUtil.drawNetWaiting(g);
                } else if(flag == 101) {
                    control.draw(g);
                    UIUtil.drawPressKey(g);
                    ImagesUtil.drawButtons(g);
                }
                break;
            default:
        }
    }


 /**
  * Row callback for ListLine and NpcQuestList. For duties, the count is drawn 120 pixels right of
  * the name, matching the column offsets in drawLineCaption.
  */
 public void drawLine(Graphics g, int index, int x, int y) {
        switch (bigflag) {
            case BIGFLAG_DUTY:
		HighGraphics.drawString(g, handler.checkdutyNames[index],  x, y + 1, 0xffffff);
		HighGraphics.drawString(g, "(" + (int)handler.checkdutyCounts[index] + ")", x + 120, y+1, 0xffffff);
                break;
            case BIGFLAG_CONTRIBUTE:
            case BIGFLAG_PRESENT:
                NpcQuestInfo qi = (NpcQuestInfo) viewQuests.elementAt(index);
                // clipScreen resets the clip after the icon. Anchor 20 is Graphics.TOP | LEFT, and
                // the name starts 13 pixels right of the icon.
                NpcShow.getAnimiQuestFlag().drawModule(g, x, y, 2);
                HighGraphics.clipScreen(g);
                StringBuffer sb = new StringBuffer();
                sb.append(qi.questName);
                g.drawString(sb.toString(), x + 13, y, 20);
                break;
            default:
        }


    }

    /**
     * For duties, draws two text headings at offsets 0 and 120. Other lists get four caption image
     * modules spaced 50 pixels apart.
     */
    public void drawLineCaption(Graphics g, int xDraw, int yDraw) {
        if (bigflag == BIGFLAG_DUTY) {
	    HighGraphics.drawString(g, "职务" , xDraw, yDraw, 0xffffff);
	    HighGraphics.drawString(g, "人数" , xDraw + 120, yDraw, 0xffffff);
        } else {
            AnimiModules animi = ImagesUtil.getAnimiLineCaption();
            animi.drawModule(g, xDraw, yDraw, 0);
            animi.drawModule(g, xDraw + 50, yDraw, 2);
            animi.drawModule(g, xDraw + 100, yDraw, 14);
            animi.drawModule(g, xDraw + 150, yDraw, 5);
        }
    }


    /**
     * Handles OK and Cancel from the shared form. Each branch clears the form and returns the
     * display to the main canvas before showing anything.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == HighScreen.getInstance().getCOK()) {
            if (bigflag == BIGFLAG_DUTY) {
                // An empty duty name returns to the list with a tip. Otherwise the selected duty
                // key and the typed name are sent, and doing handles the reply in state 106.
                if(descItem.getString().length() == 0) {
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    show(new TipActivity("请输入职务名称"));
                    flag = 101;
                } else {
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    ConnPool.getFactionHandler().reqChangeDuty(handler.checkdutyKeys[listLine.getSelectedIndex()], descItem.getString());
                    Controls.getInstance().put(new Waiting());
                    flag = 106;
                }
            } else if (bigflag == BIGFLAG_CODE) {
                // Only an exact length of 15 is sent; the field caps input at 15, so this rejects
                // shorter codes. The error tip goes to state 103, where any close ends the
                // activity.
                if(code.getString().length() != 15) {
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    codeTip = new MessageBox();
                    codeTip.initTip("兑换码长度不正确");
                    flag = 103;
                } else {
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    npcHandler.reqExchangeCode(npc.getX(), npc.getY(), code.getString());
                    flag = 100;
                }
            } else {
                // desc is copied before the length check. On success updateDesc shows the name,
                // and desc then equals descItem's text, which keyPressed requires before sending
                // the create request.
                desc = descItem.getString();
                if (descItem.getString().length() > 8) {
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                    show(new TipActivity("公会名字长度不正确"));
                    flag = 101;
                } else {
                    updateDesc();
                    HighScreen.getInstance().deleteAll();
                    MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
                }
            }


        } else if (c == HighScreen.getInstance().getCCancel()) {
            HighScreen.getInstance().deleteAll();
            MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
            // Only the code flow ends on Cancel; other flows stay in their current state on the
            // canvas.
            if(bigflag == BIGFLAG_CODE) {
                destroy();
            }
        }
    }

}
