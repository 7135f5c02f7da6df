/*
 * Displays six ranking boards as tabs, fetched from the role handler one board at a time, and lets
 * the user act on a listed player or guild. State lives in flag: 100 waits for a board, 102 gives
 * the tabs focus and 101 the list. 105 and FLAG_MENU1 show a popup for a player or guild row, 106
 * waits for guild details, 103 shows a tip, and 111 hands input and drawing to a module. doing
 * polls handler flags to leave the waiting states, keyPressed moves between states, and paint
 * draws the overlay for the current state. The list calls back into this class for its caption,
 * its rows and its footer.
 */
package activity.user;

import activity.Activity;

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
import data.faction.FactionInfo;
import data.topList.TopListInfos;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatInput;
import module.EquipProp;
import module.Module;

import net.ConnPool;
import net.lorrarix.RoleHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class TopList extends Activity implements ILineDraw, ILineCaption, ILineBottom {

    /**
     * Set by req on each request. Board rows, counts and footer values are read from it once
     * topListEnable is raised.
     */
    private RoleHandler handler;
    /**
     * Holds the selected row's guild entry when its details arrive; its fields fill the tip text.
     */
    private FactionInfo info;
    private ListLine listLine;
    private Module subModule;
    private byte option; //0等级排行榜 1财富排行榜 2PK值排行榜 3击杀值排行榜 4荣誉值排行榜 5公会排行榜
    /**
     * State value for the guild popup; it must differ from every other flag value used here.
     */
    private byte FLAG_MENU1 = 14;
    /**
     * Row popup for player boards; the flag 105 branch acts on positions 0, 1 and 2 in this order.
     */
    private String[] MENUS = {"聊天", "查看", "好友"};
    /**
     * Guild board popup with a single view entry at position 0.
     */
    private String[] MENUS1 = {"查看"};
    /**
     * One tab per board. The selected tab position is copied into option, so the order must follow
     * the option numbering used by req, the footer and the drawing code.
     */
    private byte[] TAB = {
        17,
        111,
        112,
        113,
        114,
        11
    };

    @Override
    public void doing() {
        //1 等待,列表构造
        if (flag == 100) {
            // Runs once per reply: clearing topListEnable stops the list from being rebuilt every
            // frame, and Controls.clean removes the Waiting control.
            if (handler.topListEnable) {
                handler.topListEnable = false;
                Controls.getInstance().clean();

                listLine = new ListLine();
                // The row count comes straight from topListCount; the last two arguments differ
                // only when the board is empty.
                listLine.initLine(handler.topListCount,
                        true, true, handler.topListCount > 0 ? 1 : 0, handler.topListCount > 0 ? true : false);
                listLine.setLineCaption(this);
                listLine.setLineDraw(this);
                listLine.setLineBottom(this);
                // No row is selected while the tabs hold focus.
                listLine.setSelectedIndex((short) -1);
                Controls.getInstance().put(listLine);
                StringBuffer sb = new StringBuffer();

                // Footer text: hero name, the value this board ranks and the rank, where a rank of
                // 0 is shown as unknown. The guild case also shows topListname and, under the
                // member label, topListrepute.
                switch (option) {
                    case 0:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      等级:" + handler.topListlevel + "     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      等级:" + handler.topListlevel + "     名次:" + handler.topListrank);
                        }
                        break;
                    case 1:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      财富:" + handler.topListmoney + "金     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      财富:" + handler.topListmoney + "金     名次:" + handler.topListrank);
                        }
                        break;
                    case 2:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      PK值:" + handler.topListkillBund + "     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      PK值:" + handler.topListkillBund + "     名次:" + handler.topListrank);
                        }
                        break;
                    case 3:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      击杀值:" + handler.topListkillEnemy + "     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "      击杀值:" + handler.topListkillEnemy + "     名次:" + handler.topListrank);
                        }
                        break;
                    case 4:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "     荣誉值:" + handler.topListcredit + "     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "     荣誉值:" + handler.topListcredit + "     名次:" + handler.topListrank);
                        }
                        break;
                    case 5:
                        if (handler.topListrank == 0) {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "     公会:" + handler.topListname + "     人数:" + handler.topListrepute + "     名次:未知");
                        } else {
                            sb.append(RoleContainer.getIns().getHero().getAbility().name + "     公会:" + handler.topListname + "     人数:" + handler.topListrepute + "     名次:" + handler.topListrank);
                        }
                }

                int w = 20;
                // The footer is placed below the visible rows. With a font height of 16 and a line
                // max of 6, h is (16 + 8) * (6 + 1) + 66 = 234.
                int h = ((Util.fontHeight + 8) * (listLine.getLineMax() + 1)) + 66;
                int tw = 280;
                ScrollText.getInstance1().scrollHInit(sb.toString(), w, h, tw, Util.fontHeight);
                flag = 102;
            }
        } else if (flag == 111) {
            subModule.doing();
        } else if (flag == 106) {
            // Waits for the faction handler's reply to reqViewOther. viewOtherOption 1 shows a
            // not-found tip; 0 carries the details. Any other value keeps waiting.
            if (ConnPool.getFactionHandler().viewOtherEnable) {
                ConnPool.getFactionHandler().viewOtherEnable = false;
                if (ConnPool.getFactionHandler().viewOtherOption == 1) {
                    Controls.getInstance().popup();
                    MessageBox.getTip().initTip("未找到公会");
                    Controls.getInstance().put(MessageBox.getTip());
                    flag = 103;
                } else if (ConnPool.getFactionHandler().viewOtherOption == 0) {
                    Controls.getInstance().popup();
                    // The entry is looked up again by the current selection, which cannot change
                    // while waiting in state 106.
                    info = handler.getToplistInfo(listLine.getSelectedIndex()).listInfo;
                    StringBuffer sb = new StringBuffer();

                    // Fields are joined with /m markers. The score comes from the faction reply;
                    // name, level, members and leader come from the list entry.
                    sb.append("【" + info.name + "】/m等级: " + info.level + "/m人数: " + info.member + "/" + info.maxMember
                            + "/m会长: " + info.leader + "/m积分: " + ConnPool.getFactionHandler().viewOtherScore + "/m");

                    // The description part is added only when the reply carries non-empty text.
                    if (ConnPool.getFactionHandler().viewOtherDesc.length() != 0) {
                        sb.append("公会描述:/m");
                        sb.append(MultiText.getColorString(51543,
                                ConnPool.getFactionHandler().viewOtherDesc));
                    }
                    MessageBox.getTip().initTip(sb.toString());
                    flag = 103;
                }
            }
        }
    }

    @Override
    public void init() {
        // Pauses the game for this screen, then requests the board for the current option, which
        // is 0 on first open.
        GameController.getInstance().setPause(true);
        req();
        UIUtil.initTab(TAB);
    }

    /**
     * Shows a Waiting control, asks for the board numbered by option and enters state 100 until
     * doing sees the reply. When reloading, callers clean Controls before this.
     */
    private void req() {
        handler = ConnPool.getRoleHandler();
        Controls.getInstance().put(new Waiting());
        handler.reqTopList(option);
        flag = 100;
    }

    @Override
    public void keyPressed(int key) {
        //Tab索引列
        if (flag == 102) {
            // option follows the tab selection on every key, so a tab change is picked up by the
            // next req.
            KeyResult kr = UIUtil.tabKeyPressed(key);
            option = UIUtil.getSelectedTab();
            if (kr.button == 1) {
                Controls.getInstance().clean();
                destroy();
            } else if (kr.button == 0) {
                // Values 101 and 97 move focus into the list and select the first visible row, but
                // only when the board has rows.
                if (kr.value == 101
                        || kr.value == 97) {
                    if (option < 6 && handler.topListCount > 0) {
                        listLine.setSelectedIndex(listLine.getLineOff());
                        flag = 101;
                    }

                } else if (kr.value == 98) {
                    // Values 98 and 99 both clear the screen and reload the board for the tab now
                    // selected.
                    Controls.getInstance().clean();
                    req();

                } else if (kr.value == 99) {
                    Controls.getInstance().clean();
                    if (option < 6) {
                        req();
                    }
                }
            }
        } else if (flag == 101) {
            // Key code 3 on the first row gives focus back to the tabs, as button 1 from the list
            // does.
            if (key == 3 && listLine.getSelectedIndex() == 0) {
                listLine.setSelectedIndex((short) -1);
                flag = 102;
            } else {
                KeyResult kr = Controls.getInstance().keyPressed(key);
                if (kr.button == 1) {
                    listLine.setSelectedIndex((short) -1);
                    flag = 102;
                } else if (kr.button == 0) {
                    // The popup opens at half the screen width, at the selected row's y. The guild
                    // board gets only the view entry and its own state, so the two popups' indexes
                    // never mix.
                    if (option == 5) {
                        PopupMenu.getInstance1().init(MENUS1, Consts.SCREEN_W >> 1, listLine.getCurrentY());
                        flag = FLAG_MENU1;
                    } else {
                        PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1, listLine.getCurrentY());
                        flag = 105;
                    }
                }
            }


        } else if (flag == 105) {
            KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
            if (kr.button == 1) {
                flag = 101;
            } else if (kr.button == 0) {
                int index = kr.value;
                // Chat, view and add friend all target the role of the selected row.
                TopListInfos info = handler.getToplistInfo(listLine.getSelectedIndex());
                if (index == 0) {
                    //聊天
                    ChatInput.setReceive(info.roleId, info.roleName);
                    // Same channel and send tip as the single-player chat choice in PlayerTouch.
                    ChatInput.setSelectedChannel(3);
                    ChatInput.setSendTip((byte) 1);
                    ChatInput.getInstance().init();
                    subModule = ChatInput.getInstance();
                    flag = 111;
                } else if (index == 1) {
                    //查看
                    subModule = new EquipProp(info.roleId, (byte) 5);
                    flag = 111;
                } else if (index == 2) {
                    subModule = new AddFriend((byte) 0, info.roleId, info.roleName);
                    flag = 111;
                }
            }
        } else if (flag == FLAG_MENU1) {
            KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
            if (kr.button == 1) {
                flag = 101;
            } else if (kr.button == 0) {
                int index = kr.value;
                TopListInfos info = handler.getToplistInfo(listLine.getSelectedIndex());
                // Guild details are requested by the row's listPosi; doing finishes this in state
                // 106.
                if (index == 0) {
                    //查看
                    ConnPool.getFactionHandler().reqViewOther(info.listPosi);
                    Controls.getInstance().put(new Waiting());
                    flag = 106;
                }

            }
        } else if (flag == 111) {
            KeyResult kr = subModule.keyPressed(key);
            // Closing a module returns to the list with the controls visible again; the game stays
            // paused.
            if (kr.button == 1) {
                Controls.getInstance().setVisible(true);
                flag = 101;
            }
        } else if (flag == 103) {
            KeyResult result = MessageBox.getTip().keyPressed(key);
            // Dismissing the tip returns to the list.
            if (result.button == 1) {
                flag = 101;
            }
        }
    }

    /**
     * Footer callback from the list; nothing is drawn while a board is loading in state 100.
     */
    @Override
    public void drawLineBottom(Graphics g, int x, int y) {
        if (flag != 100) {
            ScrollText.getInstance1().drawScroll(g);
        }
    }

    @Override
    public void paint(Graphics g) {

        // Tabs are drawn highlighted only while they hold focus. Overlays for the current state
        // are drawn after Controls, so they sit above the list.
        UIUtil.drawTabs(g, flag == 102);
        Controls.getInstance().draw(g);
        if (flag != 100) {
            UIUtil.drawPressKey(g);
        }
        if (flag == 105) {
            PopupMenu.getInstance1().draw(g);
        }
        if (flag == FLAG_MENU1) {
            PopupMenu.getInstance1().draw(g);
        }
        if (flag == 103) {
            MessageBox.getTip().draw(g);
        }
        if (flag == 111) {
            subModule.draw(g);
        }
    }

    /**
     * Column headers must use the same x offsets as drawLine. Player boards put rank at x + 10,
     * name at x + 80 and value at x + 200. The guild board uses x, x + 60, x + 150 and x + 230.
     */
    @Override
    public void drawLineCaption(Graphics g, int x, int y) {
        //绘制列表标题
        AnimiModules animi = ImagesUtil.getAnimiLineCaption();
        int linex = x + 10;
        int linex2 = x + 80;
        int linex3;
        // On player boards only the third header module changes between boards.
        if (option == 0) {
            linex3 = x + 200;
            animi.drawModule(g, linex, y, 16);
            animi.drawModule(g, linex2, y, 0);
            animi.drawModule(g, linex3, y, 2);

        } else if (option == 1) {
            linex3 = x + 200;
            animi.drawModule(g, linex, y, 16);
            animi.drawModule(g, linex2, y, 0);
            animi.drawModule(g, linex3, y, 21);

        } else if (option == 2) {
            linex3 = x + 200;
            animi.drawModule(g, linex, y, 16);
            animi.drawModule(g, linex2, y, 0);
            animi.drawModule(g, linex3, y, 17);

        } else if (option == 3) {
            linex3 = x + 200;
            animi.drawModule(g, linex, y, 16);
            animi.drawModule(g, linex2, y, 0);
            animi.drawModule(g, linex3, y, 18);

        } else if (option == 4) {
            linex3 = x + 200;
            animi.drawModule(g, linex, y, 16);
            animi.drawModule(g, linex2, y, 0);
            animi.drawModule(g, linex3, y, 19);

        } else if (option == 5) {
            // 60 * 2 + 30 is 150 and 80 * 2 + 70 is 230, the same offsets drawLine uses for guild
            // level and member count.
            animi.drawModule(g, x, y, 16);
            animi.drawModule(g, x + 60, y, 0);
            animi.drawModule(g, x + 60 * 2 + 30, y, 2);
            animi.drawModule(g, x + 80 * 2 + 70, y, 5);
        }
    }

    /**
     * Row index is zero-based, so the printed rank is index + 1. Player names take their color
     * from Ability.getProfColor for the row's profession, and rows are read from topListInfos by
     * index.
     */
    @Override
    public void drawLine(Graphics g, int index, int linex, int liney) {
        int linex1 = linex + 10;
        int linex2 = linex + 80;
        int linex3;
        if (option == 0) {

            linex3 = linex + 200;
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex1, liney, 16766720);
            HighGraphics.drawString(g, i.roleName, linex2, liney, Ability.getProfColor(i.roleProf));
            HighGraphics.drawString(g, i.level + "", linex3, liney, 16766720);

        } else if (option == 1) {

            linex3 = linex + 200;
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex1, liney, 16766720);
            HighGraphics.drawString(g, i.roleName, linex2, liney, Ability.getProfColor(i.roleProf));
            // Money is shown as one to six asterisks chosen by Util.getIntLength. A result of 3
            // draws "***"; any result outside 1 to 6 leaves the column blank.
            switch (Util.getIntLength(i.money)) {
                case 1:
                    HighGraphics.drawString(g, "*", linex3, liney, 16766720);
                    break;
                case 2:
                    HighGraphics.drawString(g, "**", linex3, liney, 16766720);
                    break;
                case 3:
                    HighGraphics.drawString(g, "***", linex3, liney, 16766720);
                    break;
                case 4:
                    HighGraphics.drawString(g, "****", linex3, liney, 16766720);
                    break;
                case 5:
                    HighGraphics.drawString(g, "*****", linex3, liney, 16766720);
                    break;
                case 6:
                    HighGraphics.drawString(g, "******", linex3, liney, 16766720);
                    break;
                default:
                    break;
            }

        } else if (option == 2) {
            linex3 = linex + 200;
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex1, liney, 16766720);
            HighGraphics.drawString(g, i.roleName, linex2, liney, Ability.getProfColor(i.roleProf));
            HighGraphics.drawString(g, i.killBund + "", linex3, liney, 16766720);

        } else if (option == 3) {
            linex3 = linex + 200;
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex1, liney, 16766720);
            HighGraphics.drawString(g, i.roleName, linex2, liney, Ability.getProfColor(i.roleProf));
            HighGraphics.drawString(g, i.killEnemy + "", linex3, liney, 16766720);

        } else if (option == 4) {
            linex3 = linex + 200;
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex1, liney, 16766720);
            HighGraphics.drawString(g, i.roleName, linex2, liney, Ability.getProfColor(i.roleProf));
            HighGraphics.drawString(g, i.credit + "", linex3, liney, 16766720);

        } else if (option == 5) {
            // Guild rows read name, level and member count from listInfo rather than the role
            // fields, starting at linex with no 10-pixel indent.
            TopListInfos i = handler.topListInfos[index];
            HighGraphics.drawString(g, (index + 1) + "", linex, liney, 16766720);
            HighGraphics.drawString(g, i.listInfo.name, linex + 60, liney, 16766720);
            HighGraphics.drawString(g, i.listInfo.level + "", linex + 60 * 2 + 30, liney, 16766720);
            HighGraphics.drawString(g, i.listInfo.member + "", linex + 80 * 2 + 70, liney, 16766720);

        }
    }
}
