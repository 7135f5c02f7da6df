/*
 * Drives the hero's in-game action menu as one shared singleton: init builds the main list in a
 * MenuBox and hands it to GameController, keyPressed routes keys to whichever sub-list the flag
 * field marks, and each *Selected method either opens a child screen through show or swaps the
 * MenuBox contents to a nested list. Dungeon reset, dungeon mode switch and mercenary
 * recall/summon are sent as requests through ConnPool handlers; isWait then blocks menu input, and
 * doing polls the handler's reply flags each frame and reports the result. isTip and isQuery put a
 * modal tip or yes/no box in front of the menu, and paint and keyPressed give those boxes
 * priority. resume rebinds the MenuBox when a child screen returns and rebuilds the guild list if
 * the player's guild role changed.
 */
package activity.user;

import activity.Activity;
import activity.faction.FactionBbs;
import activity.faction.FactionChildMenu;
import activity.faction.FactionMember;
import activity.faction.FactionNotify;
import activity.faction.FactionNpc;
import activity.pet.PetProp;
import activity.user.interaction.ChatRoom;
import activity.user.interaction.MirrorPlayer;
import activity.user.interaction.MyTeam;
import activity.user.shop.ShopMenu;
import activity.user.sys.MyBlockFriend;
import activity.user.sys.SysMenu;

import adapter.Money;

import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.menu.MenuBox;

import data.Condottiere.CondottiereAbility;

import game.GameController;
import game.RoleContainer;
import game.message.TopMessage;
import game.role.CondottiereRole;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.UIUtil;

import tool.MultiText;

/**
 * 主角行为列表
 *
 */
public class MainMenu extends Activity {
    /**
     * Single shared instance created lazily by getInstance; the menu's flags and selections
     * persist between openings.
     */
    private static MainMenu instance;

    /**
     * Values stored in the inherited flag field to say which list the MenuBox currently shows;
     * keyPressed and doing branch on them.
     */
    private byte FLAG_MAIN = 0;//主行为菜单列表
    private byte FLAG_INTERACTION = 1;//人际交往列表
    private byte FLAG_PERSON = 3;//人物菜单列表
    private byte FLAG_PET = 4;//佣兵菜单
    private byte FLAG_FB = 5;//副本菜单
    private byte FLAG_FACTION = 6;//公会菜单

    //界面菜单
    private MenuBox menus;
    //用户菜单
    private byte[] userMenusID = {0, 1, 90, 77, 4, 88};
    /**
     * Entry positions match the cases of interactionMenuSelected, so reordering this array changes
     * which action each row triggers.
     */
    private byte[] interactionMenusID = {28, 25, 31, 10, 11, 5};
    /**
     * Positions match personMenusSelected; position 5 opens the dungeon sub-list instead of a
     * screen.
     */
    private byte[] personMenusID = {18, 20, 21, 19, 122, 84};
    //佣兵菜单
    private final byte[] PET_MENUS_ID = {18, 80, 82, 83, 79, 19, 123, 21};
    //副本菜单
    private byte[] FBMenusID = {85, 123, 90};
    //公会菜单
    private byte[] factionMenusID = {-11, 25, -9, 6, 103, 34};
    //普通成员公会菜单
    private byte[] factionMenus2ID = {-11, 25, -9, 6, 34};
    /**
     * Set while a MessageBox tip is showing; keyPressed then only feeds the tip until its button 1
     * closes it.
     */
    private boolean isTip;
    /**
     * Set while a yes/no query from the dungeon list is open; querySelect handles the keys.
     */
    private boolean isQuery;
    /**
     * True from sending a server request until doing sees the matching reply; keyPressed ignores
     * menu keys and paint draws the network-wait indicator meanwhile.
     */
    private boolean isWait;
    /**
     * Marks that the pending dungeon request is a mode switch, so doing checks changeFBEnable
     * rather than only the reset reply.
     */
    private boolean isReq;
    public boolean queryExit;
    /**
     * Row restored by init, set from outside through setMenuSelected.
     */
    private byte menuSelected;

    /**
     * Private so that getInstance is the only way to obtain the menu.
     */
    private MainMenu() {
    }

    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Called every frame; only acts while isWait is set, turning a handler's reply flag into a tip
     * or top message and then clearing both the reply flag and isWait.
     */
    @Override
    public void doing() {
        //接受到刷新新副本请求
        if (isWait && flag == FLAG_FB) {
            // Reset reply: flushEnable is cleared by querySelect before the request, so a true
            // value here belongs to the request just sent.
            if (ConnPool.getMapHandler().flushEnable) {
                byte option = ConnPool.getMapHandler().flushOption;
                StringBuffer sb = new StringBuffer();
                // Option 0 is success and only unpauses the game; options 1 to 3 pick a reason
                // text, and any other value shows a tip with an empty string.
                if (option == 0) {//成功
                    GameController.getInstance().setPause(false);
                } else {
                    switch (option) {
                        case 1: //不能在副本内重置
                            sb.append("你不能在副本内重置副本.");
                            break;
                        case 2: //不是队长
                            sb.append("不是队长,不能重置.");
                            break;
                        case 3: //还有队员在副本内
                            sb.append("还有队员在副本内,不能重置.");
                            break;
                    }
                    MessageBox.getTip().initTip(sb.toString());
                    isTip = true;
                }
                // Clearing the reply flag and isWait re-enables menu keys and stops the wait
                // indicator.
                ConnPool.getMapHandler().flushEnable = false;
                isWait = false;
            }
            //玩家切换副本模式
            else if (isReq && isWait && ConnPool.getMapHandler().changeFBEnable) {
                byte option = ConnPool.getMapHandler().changeFBOption;
                // A positive option is a refusal with a reason; zero or negative counts as
                // accepted and announces the mode now stored in the hero's FB field.
                if (option > 0) {
                    StringBuffer sb = new StringBuffer();
                    switch (option) {
                        case 1:
                            sb.append("你不能在副本内设置副本模式.");
                            break;
                        case 2:
                            sb.append("不是队长,不能设置副本模式.");
                            break;
                        case 3:
                            sb.append("还有队员在副本内,不能设置副本模式.");
                            break;
                    }
                    MessageBox.getTip().initTip(sb.toString());
                    isTip = true;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("当前副本模式为");
                    String tmp = "";
                    if (RoleContainer.getIns().getHero().getAbility().FB == 0) {
                        tmp = "普通";
                    } else {
                        tmp = "英雄";
                    }
                    // FB 0 is shown as normal mode in colour 0xffff, any other value as hero mode
                    // in colour 0xd60093, matching the colours used in fbMenuSelect.
                    sb.append(MultiText.getColorString(RoleContainer.getIns().getHero().getAbility().FB == 0 ? 0xffff : 0xd60093, tmp));
                    TopMessage.getInstance().add(sb.toString());
                }
                ConnPool.getMapHandler().changeFBEnable = false;
                isReq = false;
                isWait = false;
            }
        }
        //接受到佣兵回城
        else if (isWait && ConnPool.getCondottiereHandler().isCallBackEnable) {
            byte option = ConnPool.getCondottiereHandler().callBackOption;
            if (option == 0) {
                CondottiereAbility ability = RoleContainer.getIns().getCondottiere().getCondottiereAbility();
                // callPetOption was set by sendPetCallBack: 0 recalls the mercenary and closes it,
                // 1 summons it and switches its AI to patrol.
                ability.setCall(callPetOption);
                if (callPetOption == 0) {//收回
                    RoleContainer.getIns().getCondottiere().closeCondottiere();
                } else if (callPetOption == 1) {//召唤
                    RoleContainer.getIns().getCondottiere().setExist(true);
                    RoleContainer.getIns().getCondottiere().getAiLogic().changeToPatrol();
                }
                ConnPool.getCondottiereHandler().isCallBackEnable = false;
                // Rebuilt so the recall entry turns into summon (or the reverse) in the list now
                // showing.
                byte[] menu = initPetMenus();
                menus.setMenus(menu);
            } else {
                StringBuffer sb = new StringBuffer();
                switch (option) {
                    case 1:
                        sb.append("你当前还没有佣兵.");
                        break;
                    case 2:
                        sb.append("你的佣兵已经死亡.");
                        break;
                }
                MessageBox.getTip().initTip(sb.toString());
                isTip = true;
            }
            // Runs for success and failure alike: the mercenary's skills and fight state are
            // cleared before the menu is unlocked.
            CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
            RoleContainer.getIns().cleanSkillByIndex(conRole.getRoleIndex());
            conRole.cleanFight();
            conRole.cleanFightWait();
            ConnPool.getCondottiereHandler().isCallBackEnable = false;
            isWait = false;
        }
    }

    /**
     * Called when the menu opens: drops any child screen, stops the hero, and puts 91 or 88 in the
     * last main entry depending on whether auto-fight is on, so that row reads as a toggle.
     */
    @Override
    public void init() {
        child = null;
        RoleContainer.getIns().getHero().stopAt();
        if (RoleContainer.getIns().getHero().isAutoFight()) {
            userMenusID[5] = 91;
        } else {
            userMenusID[5] = 88;
        }
        // The MenuBox is rebuilt from userMenusID each time, so changes made through setUesrMenuID
        // or the auto-fight toggle show on the next opening.
        menus = new MenuBox(userMenusID, userMenusID.length);
        menus.init();
        menus.setMenuSelect(menuSelected);
        menus.setAnimiUp();
        GameController.getInstance().setMenuBox(menus);
        flag = FLAG_MAIN;
        queryExit = false;
    }

    /**
     * Priority is tip, then query, then menu; menu keys are accepted only after the open animation
     * finishes and while no server reply is pending.
     */
    @Override
    public void keyPressed(int key) {
        //操作提示框
        if (isTip) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr.button == 1) {
                GameController.getInstance().setPause(false);
                isTip = false;
            }
            Keys.cleanAll();
        }
        //查询选择框操作
        else if (isQuery) {
            querySelect(key);
            Keys.cleanAll();
        }
        //动画结束，接受按键
        else if (menus.isAnimiOver() && !isWait) {
            if (flag == FLAG_MAIN) {//主行为菜单列表
                //弹出主菜单
                if (menus.isSelect()) {
                    //回退
                    if (key == 22) {
                        menus.setSelect(false);
                        destroy();
                        menus.setAnimiDown();
                    }
                    //响应按键选择
                    else {
                        int index = menus.keyPressed(key);
                        if (index != -1) {
                            Keys.clean();
                            userMenuSelected(index);
                        }
                    }
                }
            }
            //人际交往菜单列表
            else if (flag == FLAG_INTERACTION) {
                // Back from the interaction list destroys the menu; the key is still passed to
                // menus.keyPressed afterwards.
                if (key == 22) {
                    destroy();
                }
                int index = menus.keyPressed(key);
                if (index != -1) {
                    interactionMenuSelected(index);
                }
            } else if (flag == FLAG_FACTION) {
                // Back from the guild list restores the interaction list at the row saved in
                // lastSelected.
                if (key == 22) {
                    menus.setMenus(interactionMenusID);
                    menus.setMenuSelect(lastSelected);
                    flag = FLAG_INTERACTION;
                }
                int index = menus.keyPressed(key);
                if (index != -1) {
                    // A changenoticeDutyKey of 0 selects the full guild list handler; any other
                    // value uses the member list, whose rows are laid out differently.
                    if (ConnPool.getFactionHandler().changenoticeDutyKey == 0) {
                        factionMenusSelected(index);
                    } else {
                        factionMenus2Selected(index);
                    }
                }
            }
            //人物菜单列表
            else if (flag == FLAG_PERSON) {
                if (key == 22) {
                    menus.setMenus(userMenusID);
                    menus.setMenuSelect(lastSelected);
                    flag = FLAG_MAIN;
                }
                int index = menus.keyPressed(key);
                if (index != -1) {
                    personMenusSelected(index);
                }
            }
            //佣兵菜单列表
            else if (flag == FLAG_PET) {
                if (key == 22) {
                    menus.setMenus(userMenusID);
                    menus.setMenuSelect(lastSelected);
                    flag = FLAG_MAIN;
                }
                int index = menus.keyPressed(key);
                if (index != -1) {
                    petMenuSelect(index);
                }
            }
            //副本菜单列表
            else if (flag == FLAG_FB) {
                // The dungeon list returns to the person list, not the main list, at the row kept
                // in tempLastSelect.
                if (key == 22) {
                    menus.setMenus(personMenusID);
                    menus.setMenuSelect(tempLastSelect);
                    flag = FLAG_PERSON;
                }
                int index = menus.keyPressed(key);
                if (index != -1) {
                    fbMenuSelect(index);
                }
            }
        }
    }

    /**
     * The tip and query are exclusive, but the wait indicator is drawn on top of either whenever a
     * reply is pending.
     */
    @Override
    public void paint(Graphics g) {
        if (isTip) {
            MessageBox.getTip().draw(g);
        }
        //绘制查询框
        else if (isQuery) {
            MessageBox.getQuery().draw(g);
        }
        if (isWait) {
            UIUtil.drawNetWaiting(g);
        }
    }

    /**
     * Converts the pet menu value to the request option: 82 gives 0 (recall) and 83 gives 1
     * (summon); the isWait check keeps a second request from going out before the first reply.
     */
    private void sendPetCallBack(int index) {
        if (!isWait) {//佣兵召回开关
            Keys.clean();
            byte option = (byte) (index - 82);//召回参数
            callPetOption = option;
            ConnPool.getCondottiereHandler().reqCallBack(option);
            isWait = true;
        }
    }

    /**
     * Stores the row that init will select the next time the menu opens.
     */
    public void setMenuSelected(byte i) {
        menuSelected = i;
    }

    /**
     * 公会列表操作
     */
    private void factionMenusSelected(int index) {
        switch (index) {
            case 0://公会成员
                GameController.getInstance().setPause(true);
                show(new FactionMember((byte) 0));
                break;
            case 1://公会聊天
                GameController.getInstance().setPause(true);
                show(ChatRoom.getInstance());
                ChatRoom.getInstance().init((byte) 5);
                break;
            case 2://圣女点NPC
                show(new FactionNpc((byte) 9));
                break;
            case 3://公会通知
                GameController.getInstance().setPause(true);
                show(new FactionNotify());
                break;
            case 4://公会待办
                show(new FactionChildMenu((byte) 2));
                break;
            case 5://公会留言布告
                show(new FactionChildMenu((byte) 3));
                break;
            default:
                break;
        }
    }

    /**
     * Member guild list with five entries; a key of -1 means the player was removed from the
     * guild, so every entry except the NPC one shows a tip instead of opening its screen.
     */
    private void factionMenus2Selected(int index) {
        switch (index) {
            case 0://公会成员
                if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
                    MessageBox.getTip().initTip("你已被踢出公会");
                    isTip = true;
                    break;
                }
                GameController.getInstance().setPause(true);
                show(new FactionMember((byte) 0));
                break;
            case 1://公会聊天
                if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
                    MessageBox.getTip().initTip("你已被踢出公会");
                    isTip = true;
                    break;
                }
                GameController.getInstance().setPause(true);
                show(ChatRoom.getInstance());
                ChatRoom.getInstance().init((byte) 5);
                break;
            case 2://圣女点NPC
                show(new FactionNpc((byte) 9));
                break;
            case 3://公会通知
                if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
                    MessageBox.getTip().initTip("你已被踢出公会");
                    isTip = true;
                    break;
                }
                GameController.getInstance().setPause(true);
                show(new FactionNotify());
                break;
            case 4://公会布告
                if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
                    MessageBox.getTip().initTip("你已被踢出公会");
                    isTip = true;
                    break;
                }
                show(new FactionChildMenu((byte) 3));
                break;
            default:
                break;
        }
    }

    /**
     * Every entry except position 5 opens a screen, so only those pause the game; position 5 stays
     * inside this menu.
     */
    private void personMenusSelected(int index) {
        if (index != 5) {
            GameController.getInstance().setPause(true);
        }
        switch (index) {
            case 0://能力
                show(new UserProp());
                break;
            case 1://背包
                show(new UserBag());
                break;
            case 2://装备
                show(new UserEquip());
                break;
            case 3://技能
                show(new UserSkill((byte) 0));
                break;
            case 4://印记
                show(new UserSkill((byte) 1));
                break;
            case 5://副本
                // Saves the person-list row so back from the dungeon list returns to it.
                tempLastSelect = menus.getMenuSelect();
                menus.setMenus(FBMenusID);
                menus.setMenuSelect((byte) 0);
                // Cleared before any dungeon action so a stale switch reply cannot be taken for a
                // new one.
                ConnPool.getMapHandler().changeFBEnable = false;
                flag = FLAG_FB;
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the entry's value, not its position, because initPetMenus builds the list from
     * the mercenary's state; with a dead mercenary the list is {18, 21, 19}, so position 1 yields
     * value 21.
     */
    private void petMenuSelect(int index) {
        GameController.getInstance().setPause(false);
        int temp = menus.getMenusValue(index);
        switch (temp) {
            case 18://PetProp
                // Values 18, 19 and 21 refuse to open the property screen while isDead is 1; value
                // 123 opens mode 3 without that check.
                if (RoleContainer.getIns().getCondottiere().getCondottiereAbility().isDead == 1) {
                    MessageBox.getTip().initTip("你的佣兵已经死亡.请去佣兵队长处复活");
                    isTip = true;
                } else {
                    show(new PetProp((byte) 0));
                }
                break;
            case 82://收回
                sendPetCallBack(temp);
                break;
            case 83://召唤
                sendPetCallBack(temp);
                break;
            case 79://解雇佣兵
                MessageBox.getQuery().initQuery("解雇佣兵则佣兵的装备和药品都将销毁，确定解雇吗？");
                break;
            case 80://复活佣兵
                int money = RoleContainer.getIns().getCondottiere().getCondottiereAbility().aliveMoney;
                StringBuffer sb = new StringBuffer();
                sb.append("复活佣兵需要花费");
                String tmp = Money.getDesc(0, money);
                sb.append(tmp);
                sb.append(',');
                sb.append("确定复活吗？");
                MessageBox.getQuery().initQuery(sb.toString());
                break;
            case 19:
                if (RoleContainer.getIns().getCondottiere().getCondottiereAbility().isDead == 1) {
                    MessageBox.getTip().initTip("你的佣兵已经死亡.请去佣兵队长处复活");
                    isTip = true;
                } else {
                    show(new PetProp((byte) 2));
                }
                break;
            case 21:
                if (RoleContainer.getIns().getCondottiere().getCondottiereAbility().isDead == 1) {
                    MessageBox.getTip().initTip("你的佣兵已经死亡.请去佣兵队长处复活");
                    isTip = true;
                } else {
                    show(new PetProp((byte) 1));
                }
                break;
            case 123:
                show(new PetProp((byte) 3));
                break;
            default:
                break;
        }
    }

    /**
     * fbSelect remembers which dungeon entry opened the query so querySelect knows which request
     * to send on confirm.
     */
    private byte fbSelect;
    /**
     * Request option kept until doing applies it to the mercenary's call state.
     */
    private byte callPetOption;
    /**
     * Row of the person list before the dungeon list replaced it.
     */
    private byte tempLastSelect;//人物菜单列表的上一人物菜单
    /**
     * Row of the main or interaction list before a sub-list replaced it, used by the back keys.
     */
    private byte lastSelected;

    /**
     * Entries 0 and 1 open a yes/no query and record fbSelect; entry 2 opens a screen directly.
     */
    private void fbMenuSelect(int index) {
        GameController.getInstance().setPause(false);
        fbSelect = (byte) index;
        switch (index) {
            case 0://刷新副本提示
                MessageBox.getQuery().initQuery("是否重置所有副本？");
                isQuery = true;
                break;
            case 1://切换副本
                byte fb = RoleContainer.getIns().getHero().getAbility().FB;
                StringBuffer sb = new StringBuffer();
                sb.append("你当前的副本模式为");
                // The current mode and the target mode are coloured with the opposite colour
                // pairs: with FB 0, normal appears in 0xffff and hero as the target in 0xd60093.
                sb.append(MultiText.getColorString(fb == 0 ? 0xffff : 0xd60093, fb == 0 ? "普通" : "英雄"));
                sb.append(',');
                sb.append("是否将模式设为");
                sb.append(MultiText.getColorString(fb == 0 ? 0xd60093 : 0xffff, fb == 0 ? "英雄" : "普通"));
                sb.append('?');
                sb.append("/m").append(MultiText.getColorString(0xff0000, "(本操作将重置所有副本进度)"));
                MessageBox.getQuery().initQuery(sb.toString());
                isQuery = true;
                break;
            case 2:
                show(new MyBlockFriend((byte) 2));
                break;
            default:
                break;
        }
    }

    /**
     * Button 0 confirms and button 1 cancels; confirming clears the relevant reply flag, sends the
     * request and sets isWait so doing picks up the reply.
     */
    private void querySelect(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 0) {
            switch (fbSelect) {
                case 0://副本刷新
                    ConnPool.getMapHandler().flushEnable = false;
                    ConnPool.getMapHandler().reqFlushFB();
                    break;
                case 1://副本切换（普通，英雄）
                    byte fb = RoleContainer.getIns().getHero().getAbility().FB;
                    // Target mode is the other one: FB 0 sends 1 and any non-zero FB sends 0.
                    byte temp = (byte) (fb == 0 ? 1 : 0);
                    ConnPool.getMapHandler().changeFBEnable = false;
                    ConnPool.getMapHandler().reqChangeFB(temp);
                    isReq = true;
                    break;
                default:
                    break;
            }
            isWait = true;
            isQuery = false;
        }
        //取消
        else if (kr.button == 1) {
            GameController.getInstance().setPause(false);
            isQuery = false;
        }
    }

    /**
     * Shows the interaction list at its first row without reopening the menu; resume uses it after
     * the player leaves the guild.
     */
    public void initInteraction() {
        child = null;
        menus.setMenus(interactionMenusID);
        menus.setMenuSelect((byte) 0);
        flag = FLAG_INTERACTION;
    }

    /**
     * Positions follow userMenusID; entries 1 and 3 swap in a sub-list and save the main row in
     * lastSelected, the rest open screens or toggle auto-fight.
     */
    private void userMenuSelected(int index) {
        switch (index) {
            case 0://任务
                show(new MyQuest());
                break;
            case 1://角色
                lastSelected = menus.getMenuSelect();
                menus.setMenus(personMenusID);
                menus.setMenuSelect((byte) 0);
                flag = FLAG_PERSON;
                break;
            case 2://状态
                show(new PlayerStatus());
                break;
            case 3://佣兵
                // The mercenary list is only built when a mercenary exists; otherwise a tip
                // explains why nothing opens.
                if (RoleContainer.getIns().getCondottiere() == null) {
                    MessageBox.getTip().initTip("你目前没有佣兵跟随！");
                    isTip = true;
                } else {
                    lastSelected = menus.getMenuSelect();
                    byte[] menu = initPetMenus();
                    menus.setMenus(menu);
                    menus.setMenuSelect((byte) 0);
                    flag = FLAG_PET;
                }
                break;
            case 4://地图
                show(new BigMap());
                break;
            case 5://挂机
                RoleHero hero = RoleContainer.getIns().getHero();
                if (!hero.isDead()) {
                    // Switching auto-fight off: the request is sent, the target is cleared, the AI
                    // type is reset to 0 unless it is 2, commands 0 to 3 are cancelled and the
                    // toggle entry goes back to 88.
                    if (hero.isAutoFight()) {//当前挂机状态，关闭挂机
                        ConnPool.getRoleHandler().isAutoFightEnable = false;
                        ConnPool.getRoleHandler().reqAutoFight((byte) 1, (byte) 0, null, null);
                        hero.setAutoFight(false);
                        hero.setAttackTarget((short) -1);
                        if (hero.getAiLogic().getAiType() != 2) {
                            hero.getAiLogic().setAiType((byte) 0, 0);
                        }
                        switch (hero.getCommand()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                hero.setCommand((byte) -1);
                                break;
                        }
                        TopMessage.getInstance().add("自动挂机已关闭");
                        userMenusID[5] = 88;
                    } else {
                        //初始化界面
                        show(new UserAutoFight());
                    }
                } else {
                    TopMessage.getInstance().add("你已经死亡，不能使用自动挂机功能");
                }
                break;
            default:
                break;
        }
        // Records the list that is current after the selection, which may be a newly entered
        // sub-list.
        lastFlag = flag;
    }

    /**
     * Builds the mercenary entries from its state: 18 and 21 always, 19 when a mercenary exists,
     * and, if it is alive, 123 plus 83 (summon) when recalled or 82 (recall) when out; an alive
     * mercenary that is out gives {18, 21, 19, 123, 82}.
     */
    private byte[] initPetMenus() {
        int count = 0;
        byte[] can = new byte[5];
        count++;
        can[count - 1] = PET_MENUS_ID[0];
        count++;
        can[count - 1] = PET_MENUS_ID[7];
        CondottiereRole role = RoleContainer.getIns().getCondottiere();
        if (role != null) {
            count++;
            can[count - 1] = PET_MENUS_ID[5];
            CondottiereAbility ability = role.getCondottiereAbility();
            if (ability.isDead != 1) {//未死亡
                count++;
                can[count - 1] = PET_MENUS_ID[6];
                if (ability.getCall() == 0) {//已收回
                    count++;
                    can[count - 1] = PET_MENUS_ID[3];
                } else {//已召唤
                    count++;
                    can[count - 1] = PET_MENUS_ID[2];
                }
            }
        }
        // Every stored value is positive and unused slots stay 0, so the copy keeps exactly the
        // count filled entries in their order.
        byte[] returnValue = new byte[count];
        byte length = 0;
        for (int i = 0; i < can.length; i++) {
            if (can[i] > 0) {
                returnValue[length] = can[i];
                length++;
            }
        }
        return returnValue;
    }

    /**
     * 角色界面人际交往选择法
     */
    private void interactionMenuSelected(int index) {
        switch (index) {
            case 0://商城
                show(new ShopMenu());
                break;
            case 1://聊天
                show(ChatRoom.getInstance());
                break;
            case 2://查询
                GameController.getInstance().setPause(true);
                show(new MirrorPlayer());
                break;
            case 3://我的队伍
                show(new MyTeam());
                break;
            case 4://公会
                // A changenoticeDutyKey of -1 means no guild, so only a tip is shown; otherwise
                // the duty check is requested and the list is chosen from the key's current value,
                // 0 giving the full list.
                if (ConnPool.getFactionHandler().changenoticeDutyKey == -1) {
                    MessageBox.getTip().initTip("未加入公会");
                    isTip = true;
                } else {
                    lastSelected = menus.getMenuSelect();
                    ConnPool.getFactionHandler().reqCheckDuty();
                    if (ConnPool.getFactionHandler().changenoticeDutyKey == 0) {
                        menus.setMenus(factionMenusID);
                        menus.setMenuSelect((byte) 0);
                    } else {
                        menus.setMenus(factionMenus2ID);
                        menus.setMenuSelect((byte) 0);
                    }
                    flag = FLAG_FACTION;
                    show(new FactionBbs());
                }
                break;
            case 5://系统
                show(new SysMenu());
                break;
            default:
                break;
        }
        lastFlag = flag;
    }

    /**
     * Runs when a child screen closes; with no child left the menu box is handed back to
     * GameController.
     */
    @Override
    public void resume() {
        GameController.getInstance().setPause(false);
        if (child == null) {
            GameController.getInstance().setMenuBox(menus);
            GameController.getInstance().setPause(false);
        }
        // While the guild list is showing, a guild exit returns to the interaction list, and a key
        // other than 0 rebuilds the guild list while keeping the current row.
        if (flag == FLAG_FACTION) {
            if (ConnPool.getFactionHandler().exitEnable) {
                ConnPool.getFactionHandler().exitEnable = false;
                initInteraction();
            } else if (ConnPool.getFactionHandler().changenoticeDutyKey != 0) {
                byte savedSelect = menus.getMenuSelect();
                initFaction();
                menus.setMenuSelect(savedSelect);
            }
        }
    }

    /**
     * Chooses the full guild list for a key of 0 and the member list otherwise, starting at the
     * first row.
     */
    public void initFaction() {
        child = null;
        if (ConnPool.getFactionHandler().changenoticeDutyKey == 0) {
            menus.setMenus(factionMenusID);
        } else {
            menus.setMenus(factionMenus2ID);
        }
        menus.setMenuSelect((byte) 0);
        flag = FLAG_FACTION;
    }

    /**
     * Changes one main-list entry in place; init reads the array when it next builds the MenuBox.
     */
    public void setUesrMenuID(int index, byte ID) {
        this.userMenusID[index] = ID;
    }
}
