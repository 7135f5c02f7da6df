/*
 * Shows the interaction menu for the NPC the player is facing and routes each choice to a
 * sub-screen or a server request. init turns the NPC's action bitmask into parallel arrays of
 * icon, action code and sub-option, then hands them to a MenuBoxNpc. keyPressed maps the chosen
 * index back through those arrays, either opening an Activity with show() or sending a request and
 * moving the inherited flag into a waiting state. doing() is polled while waiting: it watches
 * handler flags that the network side sets and, once one is set, pops the Waiting popup, shows a
 * TipActivity and returns flag to 101. The flag values are 101 for the active menu, 100 for an
 * arena, war or battle reply, 104 for the quit-war confirmation and 106 for a tip reply.
 */
package activity.npc;

import activity.Activity;
import activity.TipActivity;
import activity.bank.Convert;
import activity.bank.Deposit;
import activity.bank.Loan;
import activity.faction.FactionNpc;
import activity.faction.FactionOfficer;
import activity.faction.FactionSubMenu;
import activity.faction.FactionTotem;
import activity.kill.KillNpc;
import activity.npc.arena.ArenaTopList;
import activity.npc.consign.ConsignBuy;
import activity.pet.Employ;
import activity.smith.Punch;
import activity.smith.Remoulding;
import activity.smith.Repair;
import activity.user.ActionBbs;

import adapter.Money;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.menu.MenuBoxNpc;

import data.Condottiere.CondottiereList;
import data.map.NpcShow;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.AthlHandler;
import net.lorrarix.NpcHandler;

/**
 * 功能: NPC菜单
 */
public class QueryMenu extends Activity {

    /**
     * Single-bit values are tested against npc.getNpcAction() in init and then stored as the
     * entry's action code, which keyPressed compares by equality.
     */
    private static final int ACTION_TRADE = 0x00000001;
    private static final int ACTION_REPAIR = 0x00000002;
    private static final int ACTION_DEPOT = 0x00000004;
    private static final int ACTION_FACTION = 0x00000008;
    public static final int ACTION_ACTIVITY = 0x00000010;
    private static final int ACTION_SMITH = 0x00001000;
    /**
     * Only used as the action code of the quest entry. It is never masked against the NPC's action
     * bits, so the bits it shares with the consign, tip and kill flags do not trigger it; init
     * adds it when npc.getTip() is not 3.
     */
    private static final int ACTION_QUEST = 0x00000F00;
    private static final int ACTION_CONSIGN_JINQUAN = 0x00000400;//寄售金泉
    private static final int ACTION_CONSIGN_JINBI = 0x00000100;//寄售金币
    private static final int ACTION_STEAL = 0x00000080;//偷窃
    private static final int ACTION_EMPLOY = 0x00000040;//雇佣关系
    private static final int ACTION_TIP = 0x00000200;//NPC提示
    private static final int ACTION_KILL = 0x00000800;//杀手
    private static final int ACTION_ARENA = 0x00002000;//竞技场
    private static final int ACTION_ARENA_TEAM = 0x00004000;//竞技场
    private static final int ACTION_GAMBLE = 0x00008000;//赌博
    private static final int ACTION_WRESTLE = 0x00020000;//摔角
    private static final int ACTION_WAR = 0x00040000;//阵营战
    private static final int ACTION_EXCHANGE = 0x00080000;//兑换
    private static final int ACTION_BATTLE = 0x00100000;//Npc斗法

    private static final int ACTION_BANK = 0x00200000;//钱庄动作
    private static final int ACTION_PRESENT = 0x00010000;//Npc赠送日记
    /**
     * Only stored as an entry code next to ACTION_PRESENT. It is never tested against the action
     * mask, so it cannot be matched on its own bits.
     */
    private static final int ACTION_PRESENT_CODE = 0x00010001;//Npc赠送日记兌換碼
    /**帮派NPC相关指令*/
    public static final int ACTION_FACTION_OFFICER = 0x00400000;
    /**帮派图腾*/
    public static final int ACTION_FACTION_TOTEM = 0x00800000;
    /** 选择菜单 */
    private MenuBoxNpc menus;
    /**
     * Number of valid entries in the three arrays below. init resets it to 0 and bumps it after
     * each entry, so after init it is the menu length passed to MenuBoxNpc.
     */
    private byte menusCount;
    /**
     * The three arrays are parallel, indexed by menu position: icon id for MenuBoxNpc, action
     * code, and sub-option. Their size of 9 bounds the entries an NPC's bits may produce; for
     * example bank (5) plus quest (1) plus trade (2) is 8.
     */
    private byte[] menuImgID = new byte[9];
    private int[] menusAction = new int[9];
    /**
     * Entries that do not write a sub-option (quest, gamble, present, steal, consign, tip) keep
     * whatever value the slot held before, and their branches in keyPressed never read it.
     */
    private byte[] menusValue = new byte[9];
    /**
     * Kept so keyPressed can send arena quit and quit-war requests and doing() can poll their
     * reply flags.
     */
    private AthlHandler athlHandler;
    /**缓存NPC logic 对应的NPC menuSelect*/
    private byte lastSelected;

    /**
     * 构造
     */
    public QueryMenu() {
        // Cached once; the menu does not fetch the handler again for arena requests.
        athlHandler = ConnPool.getAthlHandler();
    }


    /**
     * Polled repeatedly. It only acts in the two waiting states and only after the handler's
     * enable flag is true, so repeated calls before a reply do nothing.
     */
    public void doing() {
        if (flag == 106) {//Tip
            NpcHandler handler = ConnPool.getNpcHandler();
            // tipEnable was cleared before the request in keyPressed, so true here means a fresh
            // reply. It is cleared again at once so the tip is shown only once.
            if (handler.tipEnable) {
                handler.tipEnable = false;
                // Removes the Waiting popup pushed when the tip was requested.
                Controls.getInstance().popup();
                StringBuffer sb = new StringBuffer();
                // A tipOption of 0 shows the description text; any other value shows the error
                // text.
                if (handler.tipOption == 0) {
                    sb.append(handler.tipDesc);
                } else {
                    sb.append(handler.tipError);
                }
                // Back to the menu state, so keys reach the menu again once the tip closes.
                flag = 101;
                show(new TipActivity(sb.toString(), (byte) 1));
            }
        } else if (flag == 100) {//竞技场和npc斗法
            // Arena quit, quit-war and NPC battle share state 100. Each reply flag is checked
            // separately and handled the same way: clear it, pop Waiting, show its text.
            if (athlHandler.quitEnable) {
                athlHandler.quitEnable = false;
                Controls.getInstance().popup();
                flag = 101;
                show(new TipActivity(athlHandler.quitdes));
            }
            if (athlHandler.quitWarEnable) {
                athlHandler.quitWarEnable = false;
                Controls.getInstance().popup();
                flag = 101;
                show(new TipActivity(athlHandler.quitWarTip));
            }
            // Handles the reply to the NPC battle request sent from keyPressed.
            if (ConnPool.getNpcHandler().npcBattleEnable) {
                ConnPool.getNpcHandler().npcBattleEnable = false;
                Controls.getInstance().popup();
                flag = 101;
                show(new TipActivity(ConnPool.getNpcHandler().npcBattleTip));
            }
        }
    }

    //功能: 唤醒数据
    public void resume() {
        // Called when a sub-screen opened by show() returns.
        NpcShow npcShow = npc;
        int action = npcShow.getNpcAction();
        // For faction NPCs the menu is rebuilt, because init reads faction state, and the cursor
        // is put back where it was. For example, if entry 4 was picked, lastSelected is 4 and the
        // new menu starts on entry 4.
        if ((action & ACTION_FACTION) != 0) {
            lastSelected = menus.getMenuSelect();
            init();
            menus.setMenuSelect(lastSelected);
        } else {
            // keyPressed paused the game before opening the sub-screen; this undoes that and puts
            // the existing menu back.
            GameController.getInstance().setPause(false);
            GameController.getInstance().setMenuBox(menus);
        }
    }


    //功能: 初始化数据
    public void init() {
        // Clears the top popup before the menu is built.
        Controls.getInstance().popup();
        NpcShow npcShow = npc;
        int action = npcShow.getNpcAction();
        // Rebuilding starts from zero. Old array contents past the new count are left in place but
        // are never read, because only menusCount entries go to MenuBoxNpc.
        menusCount = 0;
        //显示任务记录
        if (npcShow.getTip() != 3) {
            // Entries are appended in a fixed order, so the quest entry, when present, is always
            // at index 0.
            menuImgID[menusCount] = 0;
            menusAction[menusCount++] = ACTION_QUEST;
        }
        // Many actions add several entries that share one action code and differ by menusValue.
        // For example, trade plus repair with the quest entry gives: 0 quest, 1 trade/0, 2
        // trade/1, 3 repair/0, 4 repair/1, so menusCount is 5.
        if ((action & ACTION_TRADE) != 0) {
            menuImgID[menusCount] = 49;
            menusAction[menusCount] = ACTION_TRADE;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 50;
            menusAction[menusCount] = ACTION_TRADE;
            menusValue[menusCount++] = 1;
        }
        if ((action & ACTION_ACTIVITY) != 0) {
            menuImgID[menusCount] = 124;
            menusAction[menusCount] = ACTION_ACTIVITY;
            menusValue[menusCount++] = 0;
        }
        if ((action & ACTION_GAMBLE) != 0) {
            menuImgID[menusCount] = 49;
            menusAction[menusCount++] = ACTION_GAMBLE;
        }
        //日记赠送
        if ((action & ACTION_PRESENT) != 0) {
            menuImgID[menusCount] = 127;
            menusAction[menusCount++] = ACTION_PRESENT;
            // The second present entry has its own action code rather than a sub-option, and
            // keyPressed routes it separately.
            menuImgID[menusCount] = -2;
            menusAction[menusCount++] = ACTION_PRESENT_CODE;
        }
        if ((action & ACTION_REPAIR) != 0) {
            menuImgID[menusCount] = 45;
            menusAction[menusCount] = ACTION_REPAIR;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 87;
            menusAction[menusCount] = ACTION_REPAIR;
            menusValue[menusCount++] = 1;
        }
        if ((action & ACTION_DEPOT) != 0) {
            menuImgID[menusCount] = 1;
            menusAction[menusCount] = ACTION_DEPOT;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 74;
            menusAction[menusCount] = ACTION_DEPOT;
            menusValue[menusCount++] = 1;
            // The third depot entry only appears when the faction handler's changenoticeDutyKey is
            // not -1; otherwise depot adds two entries.
            if (ConnPool.getFactionHandler().changenoticeDutyKey != -1) {
                menuImgID[menusCount] = 11;
                menusAction[menusCount] = ACTION_DEPOT;
                menusValue[menusCount++] = 2;
            }
        }
        if ((action & ACTION_STEAL) != 0) {//偷窃
            menuImgID[menusCount] = 43;
            menusAction[menusCount++] = ACTION_STEAL;
        }
        if ((action & ACTION_CONSIGN_JINBI) != 0) {
            menuImgID[menusCount] = 76;
            menusAction[menusCount++] = ACTION_CONSIGN_JINBI;
        }
        if ((action & ACTION_CONSIGN_JINQUAN) != 0) {
            menuImgID[menusCount] = 76;
            menusAction[menusCount++] = ACTION_CONSIGN_JINQUAN;

        }

        if ((action & ACTION_EMPLOY) != 0) {//雇佣关系活动
            menuImgID[menusCount] = 78;
            menusAction[menusCount] = ACTION_EMPLOY;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 80;
            menusAction[menusCount] = ACTION_EMPLOY;
            menusValue[menusCount++] = 1;

            menuImgID[menusCount] = 118;
            menusAction[menusCount] = ACTION_EMPLOY;
            menusValue[menusCount++] = 2;

            menuImgID[menusCount] = 79;
            // Same as the other entries, in a different statement order: value and action are set
            // before menusCount is incremented.
            menusValue[menusCount] = 3;
            menusAction[menusCount++] = ACTION_EMPLOY;
        }

        if ((action & ACTION_KILL) != 0) {//杀手
            menuImgID[menusCount] = 55;
            menusAction[menusCount] = ACTION_KILL;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 92;
            menusAction[menusCount] = ACTION_KILL;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = 93;
            menusAction[menusCount] = ACTION_KILL;
            menusValue[menusCount++] = 2;
        }

        if ((action & ACTION_SMITH) != 0) {//铁匠铺
            menuImgID[menusCount] = 89;
            menusAction[menusCount] = ACTION_SMITH;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 95;
            menusAction[menusCount] = ACTION_SMITH;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = 96;
            menusAction[menusCount] = ACTION_SMITH;
            menusValue[menusCount++] = 2;
            menuImgID[menusCount] = 97;
            menusAction[menusCount] = ACTION_SMITH;
            menusValue[menusCount++] = 3;
        }

        if ((action & ACTION_FACTION) != 0) {//帮派
            menuImgID[menusCount] = 11;
            menusAction[menusCount] = ACTION_FACTION;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = -9;
            menusAction[menusCount] = ACTION_FACTION;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = 102;
            menusAction[menusCount] = ACTION_FACTION;
            menusValue[menusCount++] = 2;
        }

        // Either arena bit gives the same three entries, all stored as ACTION_ARENA, so the team
        // bit never appears as an entry code.
        if (((action & ACTION_ARENA) != 0) || ((action & ACTION_ARENA_TEAM) != 0)) { //竞技场
            menuImgID[menusCount] = 119;
            menusAction[menusCount] = ACTION_ARENA;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 29;
            menusAction[menusCount] = ACTION_ARENA;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = 34;
            menusAction[menusCount] = ACTION_ARENA;
            menusValue[menusCount++] = 2;
        }

        if ((action & ACTION_WRESTLE) != 0) { //摔角
            menuImgID[menusCount] = 117;
            menusAction[menusCount] = ACTION_WRESTLE;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 29;
            menusAction[menusCount] = ACTION_WRESTLE;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = 120;
            menusAction[menusCount] = ACTION_WRESTLE;
            menusValue[menusCount++] = 2;
        }


        if ((action & ACTION_WAR) != 0) { //阵营战
            menuImgID[menusCount] = 117;
            menusAction[menusCount] = ACTION_WAR;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 34;
            menusAction[menusCount] = ACTION_WAR;
            menusValue[menusCount++] = 1;
        }
        // The bank adds five entries with sub-options 0 to 4. keyPressed maps 0 to 2 to Loan modes
        // and 3 and 4 to Deposit and Convert.
        if ((action & ACTION_BANK) != 0) { //钱庄行为
            menuImgID[menusCount] = -5;
            menusAction[menusCount] = ACTION_BANK;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = -6;
            menusAction[menusCount] = ACTION_BANK;
            menusValue[menusCount++] = 1;
            menuImgID[menusCount] = -7;
            menusAction[menusCount] = ACTION_BANK;
            menusValue[menusCount++] = 2;
            menuImgID[menusCount] = -8;
            menusAction[menusCount] = ACTION_BANK;
            menusValue[menusCount++] = 3;
            menuImgID[menusCount] = -2;
            menusAction[menusCount] = ACTION_BANK;
            menusValue[menusCount++] = 4;
        }

        if ((action & ACTION_EXCHANGE) != 0) { //兑换
            menuImgID[menusCount] = 16;
            menusAction[menusCount] = ACTION_EXCHANGE;
            menusValue[menusCount++] = 0;
        }
        if ((action & ACTION_BATTLE) != 0) { //Npc斗法
            menuImgID[menusCount] = 60;
            menusAction[menusCount] = ACTION_BATTLE;
            menusValue[menusCount++] = 0;
        }
        /** 帮派官员*/
        if ((action & ACTION_FACTION_OFFICER) != 0) { //帮派官员
            menuImgID[menusCount] = 117;
            menusAction[menusCount] = ACTION_FACTION_OFFICER;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 34;
            menusAction[menusCount] = ACTION_FACTION_OFFICER;
            menusValue[menusCount++] = 1;
        }
        /** 帮派图腾*/
        if ((action & ACTION_FACTION_TOTEM) != 0) {
            menuImgID[menusCount] = -22;
            menusAction[menusCount] = ACTION_FACTION_TOTEM;
            menusValue[menusCount++] = 0;
            menuImgID[menusCount] = 55;
            menusAction[menusCount] = ACTION_FACTION_TOTEM;
            menusValue[menusCount++] = 1;
        }
        // The tip entry is added last, so when present it is the final menu item.
        if ((action & ACTION_TIP) != 0) {
            menuImgID[menusCount] = 32;
            menusAction[menusCount++] = ACTION_TIP;
        }

        // The menu box gets only the icon array and count. The action and sub-option arrays stay
        // here and are looked up by the index the box returns.
        menus = new MenuBoxNpc(menuImgID, menusCount);
        menus.init(npcShow);

        // Registering the box with GameController is what makes it visible; resume repeats this
        // step for non-faction NPCs.
        GameController.getInstance().setMenuBox(menus);
        //显示动画
        menus.setAnimiUp();
        // Menu state. keyPressed ignores keys until the opening animation has finished.
        flag = 101;

        // Stops the hero's pending command and auto-run so the hero stays put while the menu is
        // open.
        RoleContainer.getIns().getHero().setCommand((byte) -1);
        RoleContainer.getIns().getHero().setAutoRun(false);
    }


    /**
     * 功能: 清除NPC资源
     */
    private void cleanNpcRes() {
        // Clears the static CondottiereList when the menu is closed with key 22.
        CondottiereList.clean();
    }

    /**
     * Dispatches on flag: 101 drives the menu and 104 answers the quit-war query. Keys in the
     * waiting states 100 and 106 are ignored until doing() returns flag to 101.
     */
    public void keyPressed(int key) {
        if (flag == 101) {
            // Keys pressed during the opening animation are dropped.
            if (menus.isAnimiOver()) {
                // Key code 22 closes the menu without pausing or opening anything.
                if (key == 22) {
                    cleanNpcRes();
                    destroy();
                } else {
                    // The box returns the picked position, or a negative value when the key only
                    // moved the cursor or did nothing.
                    int index = menus.keyPressed(key);
                    if (index >= 0) {
                        // The game is paused before the chosen action runs; resume unpauses it
                        // when a sub-screen returns.
                        GameController.getInstance().setPause(true);
                        // The action code chooses the branch and menusValue picks the variant. For
                        // example, index 2 in the trade-plus-repair menu gives ACTION_TRADE with
                        // value 1, which opens BuySell with 1.
                        int action = menusAction[index];
                        if (action == ACTION_TRADE) {
                            if (menusValue[index] == 0) {
                                show(new BuySell((byte) 0));
                            } else if (menusValue[index] == 1) {
                                show(new BuySell((byte) 1));
                            }
                        } else if (action == ACTION_ACTIVITY) {
                            // 活动
                            show(new ActionBbs());


                        } else if (action == ACTION_GAMBLE) {//赌博
                            show(new BuySell((byte) 2));

                        } else if (action == ACTION_PRESENT) {//互动
                            show(new FactionNpc((byte) 6));
                        } else if (action == ACTION_PRESENT_CODE) {//兌換碼
                            show(new FactionNpc((byte) 11));
                        } else if (action == ACTION_REPAIR) {//装备维护
                            if (menusValue[index] == 0) {
                                show(new Repair());
                            } else if (menusValue[index] == 1) {
                                show(new Punch());
                            }
                        } else if (action == ACTION_DEPOT) {//仓库
                            // The depot option is passed through a static field on DepotMenu
                            // before it is constructed, so the assignment must come first.
                            DepotMenu.depotOption = menusValue[index];
                            show(new DepotMenu((byte) 2));
                        } else if (action == ACTION_QUEST) {//任务
                            show(new QuestList((byte) 0));
                        } else if (action == ACTION_STEAL) {//偷盗任务
                            show(new QuestList((byte) 1));
                        } else if (action == ACTION_CONSIGN_JINBI) {
                            //金币
                            Money.moneyType = 0;
                            // The static Money.moneyType set just above chooses which currency
                            // ConsignBuy works with, 0 for one consign entry and 1 for the other.
                            show(new ConsignBuy());
                        } else if (action == ACTION_CONSIGN_JINQUAN) {
                            //金泉
                            Money.moneyType = 1;
                            show(new ConsignBuy());
                        } else if (action == ACTION_EMPLOY) {//雇佣关系活动
                            if (menusValue[index] == 0) {
                                show(new Employ((byte) 0));
                            } else if (menusValue[index] == 1) {
                                show(new Employ((byte) 1));
                            } else if (menusValue[index] == 2) {
                                show(new Employ((byte) 2));
                            } else if (menusValue[index] == 3) {
                                show(new Employ((byte) 3));
                            }
                        } else if (action == ACTION_TIP) {//NPC提示
                            // Clearing tipEnable before sending ensures that doing() reacts to
                            // this request's reply and not an older one.
                            ConnPool.getNpcHandler().tipEnable = false;
                            ConnPool.getNpcHandler().reqTip(npc.getX(), npc.getY());
                            Controls.getInstance().put(new Waiting());
                            // State 106 makes doing() wait for the tip reply and makes keyPressed
                            // ignore keys.
                            flag = 106;
                        } else if (action == ACTION_KILL) {//杀手
                            if (menusValue[index] == 0) {
                                show(new KillNpc((byte) 0));
                            } else if (menusValue[index] == 1) {
                                show(new KillNpc((byte) 1));
                            } else if (menusValue[index] == 2) {
                                // The third kill entry passes 3, not 2, to KillNpc.
                                show(new KillNpc((byte) 3));
                            }
                        } else if (action == ACTION_SMITH) {//铁匠铺
                            if (menusValue[index] == 0) {
                                show(new Remoulding(0));
                            } else if (menusValue[index] == 1) {
                                show(new Remoulding(1));
                            } else if (menusValue[index] == 2) {
                                show(new Remoulding(2));
                            } else if (menusValue[index] == 3) {
                                show(new Remoulding(3));
                            }
                        } else if (action == ACTION_WRESTLE) {//摔角
                            if (menusValue[index] == 0) {
                                show(new FactionNpc((byte) 7));
                            } else if (menusValue[index] == 1) {
                                show(new ArenaTopList((byte) 0));
                            } else if (menusValue[index] == 2) {
                                show(new FactionNpc((byte) 8));
                            }
                        } else if (action == ACTION_FACTION) {//帮会命令
                            if (menusValue[index] == 0) {
                                show(new FactionSubMenu());
                            } else if (menusValue[index] == 1) {
                                show(new FactionNpc((byte) 9));
                            } else if (menusValue[index] == 2) {
                                show(new FactionNpc((byte) 5));
                            }
                        } else if ((action == ACTION_ARENA) || (action == ACTION_ARENA_TEAM)) {//竞技场
                            // Values 0 and 1 open arena ranking views; value 2 asks the server to
                            // leave the arena and waits in state 100.
                            if (menusValue[index] == 0) {
                                show(new ArenaTopList((byte) 3));
                            } else if (menusValue[index] == 1) {
                                show(new ArenaTopList((byte) 1));
                            } else if (menusValue[index] == 2) {
                                // The quit flag is cleared before the request so doing() only sees
                                // the reply to this request.
                                athlHandler.quitEnable = false;
                                athlHandler.reqQuit(npc.getX(), npc.getY());
                                Controls.getInstance().put(new Waiting());
                                flag = 100;
                            }
                        } else if (action == ACTION_EXCHANGE) {//兑换功能
                            show(new Exchange());
                        } else if (action == ACTION_WAR) {//阵营战
                            if (menusValue[index] == 0) {
                                show(new ArenaTopList((byte) 4));
                            } else if (menusValue[index] == 1) {
                                // Leaving the camp war needs a confirmation. The query box is
                                // pushed on Controls and state 104 sends the next keys to it.
                                MessageBox.getQuery().initQuery("你确定要退出阵营战?");
                                Controls.getInstance().put(MessageBox.getQuery());
                                flag = 104;
                            }
                        } else if (action == ACTION_BANK) {
                            // Sub-options 0 to 2 create Loan with the same number as its mode, via
                            // setFlag before show.
                            if (menusValue[index] == 0) {
                                Loan l = new Loan();
                                l.setFlag((byte) 0);
                                show(l);
                            }
                            if (menusValue[index] == 1) {
                                Loan l = new Loan();
                                l.setFlag((byte) 1);
                                show(l);
                            }
                            if (menusValue[index] == 2) {
                                Loan l = new Loan();
                                l.setFlag((byte) 2);
                                show(l);
                            }
                            if (menusValue[index] == 3) {
                                show(new Deposit());
                            }
                            if (menusValue[index] == 4) {
                                show(new Convert());
                            }
                        } else if (action == ACTION_BATTLE) {
                            // Same pattern as the tip: clear the reply flag, send the request with
                            // the NPC's coordinates, push Waiting, then let doing() wait in state
                            // 100.
                            ConnPool.getNpcHandler().npcBattleEnable = false;
                            ConnPool.getNpcHandler().reqNpcBattle(npc.getX(), npc.getY());
                            Controls.getInstance().put(new Waiting());
                            flag = 100;
                        } else if (action == ACTION_FACTION_OFFICER) {
                            if (menusValue[index] == 0) {
                                show(new FactionOfficer((byte) 0));
                            } else if (menusValue[index] == 1) {
                                show(new FactionOfficer((byte) 1));
                            }
                        } else if (action == ACTION_FACTION_TOTEM) {
                            if (menusValue[index] == 0) {
                                show(new FactionTotem((byte) 0));
                            } else if (menusValue[index] == 1) {
                                show(new FactionTotem((byte) 1));
                            }
                        }
                    }
                }
            }
        } else if (flag == 104) {//退出阵营战
            // In state 104 keys go to the top control, the query box, which reports the pressed
            // button.
            KeyResult kr = Controls.getInstance().keyPressed(key);
            // Button 0 confirms. The query box is popped, Waiting is pushed and the quit-war
            // request is sent; doing() shows the reply from state 100.
            if (kr.button == 0) {
                athlHandler.quitWarEnable = false;
                athlHandler.reqQuitWar(npc.getX(), npc.getY());
                Controls.getInstance().popup();
                Controls.getInstance().put(new Waiting());
                flag = 100;
            } else if ((kr.button == 1)) {
                Controls.getInstance().popup();
                flag = 101;
            }
        }
    }

    /**
     * Only the Controls stack is drawn here: popups, the query box and Waiting. The menu box is
     * drawn through GameController.
     */
    public void paint(Graphics g) {
        Controls.getInstance().draw(g);
    }


}
