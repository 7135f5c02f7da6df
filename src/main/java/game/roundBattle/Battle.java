/*
 * Runs one turn-based battle as a per-frame state machine: a lazily created singleton holds the
 * participants, their screen layout and the current round data, and battleFlag decides what doing,
 * paint and keyPressed do on each frame. changeFlag stores a new state and flagInit runs that
 * state's entry work, so every state change carries its setup with it. sendRoundReady and
 * sendRoundAction send a request and switch to FLAG_WAIT, where doingWait polls the round handler
 * in ConnPool for the reply that callInfo names. Other moves also come from polling that handler:
 * round over leads to the final screen, leaving the battle leads to a fade-out, and assigned items
 * open a choice box. initRoles must have filled roles, sort and the side arrays before any state
 * after FLAG_INIT, because doing and painting walk them.
 */
package game.roundBattle;

import activity.user.interaction.ChatRoom;
import activity.user.sys.Setting;

import adapter.SkillsList;

import common.Consts;
import common.Keys;

import data.Ability;
import data.Condottiere.CondottiereAbility;
import data.Formula;
import data.map.MapLayout;
import data.roundBattle.BattleInfo;
import data.roundBattle.RoundAttackInfo;
import data.roundBattle.RoundData;
import data.skill.SkillShow;
import data.team.TeamPlayers;

import game.ActivityController;
import game.Controller;
import game.GameController;
import game.RoleContainer;
import game.message.BottomMessage;
import game.role.RoleHero;
import game.world.OpenBox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.BattleChatAction;
import module.ChatInput;
import module.Module;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.HeroAnimi;

import tool.HighGraphics;
import tool.Util;

/*
 * 战场主控制器
 */
public class Battle extends Controller {
    /**
     * The single live battle; cleanBattle sets it to null, so the next getIns call builds a fresh
     * instance with empty layout arrays.
     */
    private static Battle instance;

    /**
     * Creates the instance on first use and returns the same one until cleanBattle discards it.
     */
    public static Battle getIns() {
        if (instance == null)
            instance = new Battle();
        return instance;
    }

    /**
     * 清理战场
     */
    public static void cleanBattle() {
        // Nothing to release when no battle exists, so a second call is harmless.
        if (instance == null) return;
        // The round and playback singletons are cleared with the battle, so a later battle does
        // not reuse their data.
        Round.cleanRound();
        BattleAction.cleanBattleAction();
        instance.imgEnemySelect = null;
        instance.battlePlay = null;
        instance.roundFinal = null;
        instance.roundData = null;
        instance.roundAttackInfo = null;
        instance.battleFlag = 0;
        instance.battleInfo = null;
        // Every slot is cleared before the array itself is dropped, so the icon images are no
        // longer referenced from here.
        for (int i = 0, l = instance.userSkillImg.length; i < l; i++) {
            if (instance.userSkillImg[i] != null)
                instance.userSkillImg[i] = null;
        }
        instance.userSkillImg = null;
        for (int i = 0; i < instance.conSkillImg.length; i++) {
            if (instance.conSkillImg[i] != null)
                instance.conSkillImg[i] = null;
        }
        instance.conSkillImg = null;
        instance.menuImage = null;
        // After this, getIns returns a new instance whose fields start from their declared values,
        // for example myRolePos -1 again.
        instance = null;
    }

    // 战场状态变化
    public static final byte FLAG_LOAD = 0;

    public static final byte FLAG_INIT = 1;

    public static final byte FLAG_WAIT = 2;

    public static final byte FLAG_ROUND = 3;

    public static final byte FLAG_PLAY = 4;

    public static final byte FLAG_PLAY_OVER = 5;

    public static final byte FLAG_FINAL = 6;

    public static final byte FLAG_OVER = 7;

    public static final byte FLAG_ESC = 8;

    public static final byte FLAG_QUIT = 9;

    public static final byte FLAG_ASSIGN = 10;

    /**
     * Current state, changed only through changeFlag so that flagInit always runs. A turn goes
     * from FLAG_WAIT to FLAG_ROUND when round data arrives. It goes from FLAG_WAIT to FLAG_PLAY
     * when attack info arrives. FLAG_ROUND, FLAG_WAIT and FLAG_ASSIGN can end in FLAG_FINAL,
     * FLAG_PLAY can end in FLAG_OVER, and FLAG_WAIT can jump to FLAG_ASSIGN.
     */
    private byte battleFlag;

    // 等待玩家回合相关数据
    protected BattleInfo battleInfo;

    /**
     * Set while in FLAG_LOAD; FLAG_INIT releases it and sets it to null, so only the loading state
     * may touch it.
     */
    private BattleLoad load;

    // 开始回合相关数据
    protected RoundData roundData;

    /**
     * Taken from Round.getIns when a round starts. Code that reads it outside FLAG_ROUND checks
     * for null first, because it stays null until the first round data arrives.
     */
    private Round round;

    // 战斗相关数据
    protected RoundAttackInfo roundAttackInfo;

    /**
     * Playback singleton set on entering FLAG_PLAY; doing drives it only in that state.
     */
    private BattleAction battlePlay;

    /**
     * Must be set before changeFlag(FLAG_FINAL), because entering that state calls its init. Each
     * caller here copies it from the round handler first.
     */
    protected RoundFinal roundFinal;

    // 聊天框
    protected boolean showFastCall;

    /**
     * Helper-call input overlay flag. It is never true at the same time as showFastCall, because
     * opening one clears the other.
     */
    public boolean showCall;

    /**
     * Chat overlay; while it is non-null it gets every key in the battle states, and entering
     * FLAG_FINAL drops it.
     */
    public ActivityController activityController;

    private Module activeModule;// 当前呼唤Module

    // 回合数
    protected short curRound;

    /**
     * Enemy selection image, loaded in init and dropped in cleanBattle.
     */
    protected Image imgEnemySelect;

    public static final byte ROUND_READY = 1;

    // 战斗中使用的四个位置
    public static final short[] POS_X = {37, 90, 283, 230};

    /**
     * Row n-1 serves a side with n players and holds 2n y values. The first half are player slots
     * indexed by combatIndex % 50. The second half are helper slots.
     */
    public static final short[][] POS_Y = {{145, 158}, {93, 197, 106, 210}, {93, 145, 197, 106, 158, 210},
            {129, 178, 227, 80, 142, 191, 240, 93}};

    /**
     * Each group maps slot k to k, so the slot order in initRolePostion is simply assignment
     * order.
     */
    public static final byte[][] POS = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};

    // 所有参战人员
    protected BattleRole[] roles;

    // 自己的战斗位置
    protected byte myRolePos = -1;

    // 技能图像
    protected Image[] userSkillImg = new Image[20];

    /**
     * Only filled by createConSkillImg, which writes one entry per helper skill, so the helper has
     * at most five skills.
     */
    protected Image[] conSkillImg = new Image[5];

    /**
     * Helper skills shown in battle; stays null when this player has no helper on the field.
     */
    private SkillShow[] conSkillShow;

    // 参战人员的具体位置 各项中的位置依次是卡维尔方的英雄 卡维尔方的助战 敌人方的英雄 敌人方的助战
    protected byte[][] rolePos = new byte[4][];

    // 等待服务器回应的请求
    protected int callInfo;

    /**
     * Fade level for FLAG_OVER, raised by 15 each frame from 0; reaching 255 takes 17 frames.
     */
    private short alpha = 0;

    // 菜单帧
    protected Image menuImage;

    private static String skillLargePath = "skill/large";


    // 动画排序用
    private byte[] sort;

    /**
     * Item assignment box, built on entering FLAG_ASSIGN and cleared on load and on the final
     * screen.
     */
    private OpenBox assignItemBox;

    /**
     * leftPos and rightPos hold indexes into roles (not combat indexes), split by side in roles
     * order.
     */
    protected byte[] leftPos;

    protected byte[] rightPos;

    /**
     * Takes ownership of the participant array and builds every derived layout structure from
     * combatIndex. Below 50 is the left side and 50 or more is the right side. Within a side,
     * combatIndex % 50 below 4 is a player and 4 or more is a helper. Finally it loads skill icons
     * and the menu frame.
     */
    public void initRoles(BattleRole[] bas) {
        roles = bas;

        // Drawing order starts as roles order and is re-sorted by y on every draw.
        int rolesAmount = bas.length;
        sort = new byte[rolesAmount];
        for (byte i = 0; i < rolesAmount; i++) {
            sort[i] = i;
        }

        int leftUserAmount = 0;
        int leftConAmount = 0;
        int rightUserAmount = 0;
        int rightConAmount = 0;

        for (int i = 0; i < rolesAmount; i++) {


            byte cindex = bas[i].combatIndex;

            // Example: 2 is a left player, 5 a left helper, 52 a right player and 56 a right
            // helper.
            if (cindex < 50) {
                if (cindex < 4)
                    // 左侧玩家
                    leftUserAmount++;
                else
                    // 左侧助战
                    leftConAmount++;
            } else {
                if (cindex < 54)
                    // 右侧玩家
                    rightUserAmount++;
                else
                    // 右侧助战
                    rightConAmount++;
            }
        }

        // Sized from the counts just taken, so the fill loop below writes every slot exactly once.
        leftPos = new byte[leftUserAmount + leftConAmount];
        rightPos = new byte[rightUserAmount + rightConAmount];

        int leftIndex = 0;
        int rightIndex = 0;

        for (int i = 0; i < rolesAmount; i++) {
            byte cindex = bas[i].combatIndex;

            if (cindex < 50)
                leftPos[leftIndex++] = (byte) i;
            else
                rightPos[rightIndex++] = (byte) i;

            // Records the combat index, not the array index, of the first hero-type role whose map
            // player id equals the local hero's id. If none match it stays -1 and no own HP or MP
            // bars are drawn.
            if (myRolePos < 0 && bas[i].combatType == 0) {
                if (bas[i].playerShow.mapPlayer.roleID == RoleContainer.getIns().getHero().getId()) {
                    myRolePos = bas[i].combatIndex;
                }
            }

        }

        // Slots must be assigned before the coordinate loops, which read gamePos[0] to tell
        // in-field roles from helpers.
        initRolePostion(leftUserAmount, leftConAmount, rightUserAmount, rightConAmount);

        // 实时更改人物所在坐标
        int temp = leftUserAmount - 1;
        // temp picks the POS_Y row for the number of left players. A side that has helpers but no
        // players would index row -1.
        for (int i = 0; i < leftIndex; i++) {
            BattleRole role = roles[leftPos[i]];
            if (role.combatType < 3) {
                if (role.gamePos[0] == 0) { // 是左侧在场

                    role.initXPos = POS_X[0];
                    // Example with two left players: combatIndex 1 gets POS_Y[1][1] = 197.
                    role.initYPos = POS_Y[temp][role.combatIndex % 50];

                } else {
                    // 是左侧助战玩家
                    role.initXPos = POS_X[1];
                    // Helper slots start halfway along the row. With two left players, combatIndex
                    // 5 maps to POS_Y[1][5 - 4 + 2] = POS_Y[1][3] = 210. That is 13 pixels below
                    // its player at index 1.
                    role.initYPos = POS_Y[temp][role.combatIndex % 50 - 4 + POS_Y[temp].length / 2];
                }
                // Only heroes carry a HeroAnimi; left heroes face direction 0 and right heroes
                // below face direction 1.
                if (role.combatType == 0) {
                    HeroAnimi animi = (HeroAnimi) role.animi;
                    animi.setDirect((byte) 0);
                }
            } else {
                // 助战
                role.initXPos = POS_X[1];
                // Roles of combatType 3 or more always take the helper column and the helper y
                // slot, whatever their gamePos.
                role.initYPos = POS_Y[temp][role.combatIndex % 50 - 4 + POS_Y[temp].length / 2];
            }
            role.xPos = role.initXPos;
            role.yPos = role.initYPos;
        }

        // Same layout as the left side, but mirrored onto the right columns POS_X[2] and POS_X[3].
        temp = rightUserAmount - 1;
        for (int i = 0; i < rightIndex; i++) {
            BattleRole role = roles[rightPos[i]];
            if (role.combatType < 3) {
                if (role.gamePos[0] == 2) {
                    // 是右侧在场
                    role.initXPos = POS_X[2];
                    role.initYPos = POS_Y[temp][role.combatIndex % 50];
                } else {
                    // 是右侧助战
                    role.initXPos = POS_X[3];
                    role.initYPos = POS_Y[temp][role.combatIndex % 50 - 4 + POS_Y[temp].length / 2];
                }

                if (role.combatType == 0) {
                    HeroAnimi animi = (HeroAnimi) role.animi;
                    animi.setDirect((byte) 1);
                }
            } else {
                // 助战
                role.initXPos = POS_X[3];
                role.initYPos = POS_Y[temp][role.combatIndex % 50 - 4 + POS_Y[temp].length / 2];
            }
            role.xPos = role.initXPos;
            role.yPos = role.initYPos;
        }
        // Helper icons are skipped when TeamPlayers.MAX is 8, the same value for which
        // getMyConRole reports no helper.
        createUserSkillImg();
        if (TeamPlayers.MAX != 8) {
            createConSkillImg();
        }
        menuImage = ImagesUtil.createImageOfUI("BattleMenu");

    }

    /**
     * 创建战斗界面的个人技能图标到内存
     */
    private void createUserSkillImg() {

        // Loads 20 icons from the first two rows of ten skills. Skill (i, j) goes to slot i * 10 +
        // j, so row 1 column 3 lands in slot 13.
        SkillShow[][] skillsShow = SkillsList.getInstance().getSkillsList();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                int index = i * 10 + j;
                userSkillImg[index] = ImagesUtil.createImage(skillLargePath, skillsShow[i][j].getIconID());
            }

        }
    }

    /**
     * 创建战斗界面的助战技能图标到内存
     */
    private void createConSkillImg() {
        // A player's helper has the player's combat index plus 4; for example 51 pairs with 55.
        // Icons are loaded only if that helper is on the field.
        int tempIndex = myRolePos + 4;
        boolean have = false;
        for (int i = 0, l = roles.length; i < l; i++) {
            if (roles[i].combatIndex == tempIndex) {
                have = true;
                break;
            }
        }
        if (have) {
            CondottiereAbility conAbility = RoleContainer.getIns().getCondottiere().getCondottiereAbility();
            conSkillShow = conAbility.getSkillShow();
            for (int j = 0, l = conSkillShow.length; j < l; j++) {
                conSkillImg[j] = ImagesUtil.createImage(skillLargePath, conSkillShow[j].getIconID());
            }
        }
    }

    /**
     * Fills gamePos for each role with its group (0 left players, 1 left helpers, 2 right players,
     * 3 right helpers) and its slot in that group. Then it builds rolePos as group and slot mapped
     * to combatIndex.
     */
    private void initRolePostion(int leftUserAmount, int leftConAmount, int rightUserAmount, int rightConAmount) {

        byte tempL = 0;
        byte tempLCon = 0;
        byte tempR = 0;
        byte tempRCon = 0;
        for (int i = 0, l = roles.length; i < l; i++) {
            BattleRole br = roles[i];
            if (br.combatIndex < 50) {
                // 在left
                if (br.combatIndex < 4) {
                    // 是左侧玩家
                    if (leftUserAmount < 4) {
                        br.gamePos[0] = 0;
                        // With fewer than four in a group, slots follow roles order, not combat
                        // index. Roles 2 then 0 get slots 0 and 1.
                        br.gamePos[1] = POS[0][tempL++];
                    } else {
                        // A full group of four is placed by index: combat indexes 0, 1 and 2 take
                        // slots 1, 2 and 3 as they come, and index 3 takes slot 0. The same rule
                        // applies to helpers (7), right players (53) and right helpers (57).
                        if (br.combatIndex < 3) {
                            br.gamePos[0] = 0;
                            br.gamePos[1] = POS[0][tempL + 1];
                            tempL++;
                        } else {
                            br.gamePos[0] = 0;
                            br.gamePos[1] = POS[0][0];
                        }
                    }
                } else {
                    // 是左侧助战
                    if (leftConAmount < 4) {
                        br.gamePos[0] = 1;
                        br.gamePos[1] = POS[1][tempLCon++];
                    } else {
                        if (br.combatIndex < 7) {
                            br.gamePos[0] = 1;
                            br.gamePos[1] = POS[1][tempLCon + 1];
                            tempLCon++;
                        } else {
                            br.gamePos[0] = 1;
                            br.gamePos[1] = POS[1][0];
                        }
                    }
                }
            } else {
                // 在right
                if (br.combatIndex < 54) {
                    // 是右侧玩家
                    if (rightUserAmount < 4) {
                        br.gamePos[0] = 2;
                        br.gamePos[1] = POS[2][tempR++];
                    } else {
                        if (br.combatIndex < 53) {
                            br.gamePos[0] = 2;
                            br.gamePos[1] = POS[2][tempR + 1];
                            tempR++;
                        } else {
                            br.gamePos[0] = 2;
                            br.gamePos[1] = POS[2][0];
                        }
                    }
                } else {
                    // 是右侧助战
                    if (rightConAmount < 4) {
                        br.gamePos[0] = 3;
                        br.gamePos[1] = POS[3][tempRCon++];
                    } else {
                        if (br.combatIndex < 57) {
                            br.gamePos[0] = 3;
                            br.gamePos[1] = POS[3][tempRCon + 1];
                            tempRCon++;
                        } else {
                            br.gamePos[0] = 3;
                            br.gamePos[1] = POS[3][0];
                        }
                    }
                }
            }
        }
        // Helper groups with no members get no new array, so rolePos[1] and rolePos[3] can be
        // null.
        rolePos[0] = new byte[leftUserAmount];
        if (leftConAmount > 0)
            rolePos[1] = new byte[leftConAmount];
        rolePos[2] = new byte[rightUserAmount];
        if (rightConAmount > 0)
            rolePos[3] = new byte[rightConAmount];
        for (int i = 0; i < roles.length; i++) {
            BattleRole br = roles[i];
            // Each slot receives the combat index assigned above; slots must be unique within a
            // group or one role overwrites another.
            rolePos[br.gamePos[0]][br.gamePos[1]] = br.combatIndex;
        }
    }

    /**
     * 向服务器发送战斗准备完毕指令
     */
    void sendRoundReady() {
        // callInfo 4128 tells doingWait to look for the next round's data or a round-over packet.
        ConnPool.getRoundHandler().reqRoundReady();
        callInfo = 4128;
        changeFlag(FLAG_WAIT);
    }

    void sendRoundAction(byte attackAct, short itemId, byte attackTarget, byte skillAct, short skillId,
                         byte skillTarget) {
        // After the action is sent, doingWait with callInfo 4120 waits for the attack result that
        // starts playback.
        ConnPool.getRoundHandler()
                .reqRoundAction(attackAct, itemId, attackTarget, skillAct, skillId, skillTarget);
        callInfo = 4120;
        changeFlag(FLAG_WAIT);
    }

    /**
     * 根据当前状态初始化
     */
    void flagInit() {

        // Entry work for the state just set. Some entries call changeFlag again; for example
        // FLAG_INIT ends in FLAG_WAIT through sendRoundReady, so FLAG_INIT is left within the same
        // call.
        switch (battleFlag) {

            // Uses the battleInfo stored by setBattleInfo, so that call has to come before init.
            case FLAG_LOAD:
                assignItemBox = null;
                load = new BattleLoad();
                load.setInfo(battleInfo);
                load.init();
                break;

            case FLAG_INIT:
                battleInfo = null;
                ImagesUtil.createAnimiTombStone();
                load.clean();// 释放战场动态 资源
                load = null;
                // The tombstone animation is created before the ready request, and FLAG_OVER
                // releases it.
                sendRoundReady();
                break;

            // Pending keys are dropped so input from the previous phase cannot act on the new
            // round. The round then starts from its buff phase.
            case FLAG_ROUND:
                Keys.cleanAll();
                round = Round.getIns();
                curRound = roundData.roundCount;
                round.setRoundData(roundData);
                round.changeFlag(Round.FLAG_BUFF);
                break;

            // Ready markers from the input phase are cleared before the actions replay.
            case FLAG_PLAY:
                for (int i = 0; i < roles.length; i++)
                    roles[i].showReady = false;
                battlePlay = BattleAction.getIns();
                battlePlay.initActions();
                break;

            // All chat and call overlays and any open item box are closed before the result screen
            // starts.
            case FLAG_FINAL:
                showFastCall = false;
                activityController = null;
                showCall = false;
                assignItemBox = null;
                roundFinal.init();
                break;

            case FLAG_OVER:
                alpha = 0;
                ImagesUtil.animiTombStone = null;
                break;

            // The box lists the handler's assigned items, with names built from assignPlayerID.
            case FLAG_ASSIGN:
                assignItemBox = new OpenBox((byte) 3, ConnPool.getRoundHandler().assignItems, getNamesList());
                break;

            default:
                break;
        }
    }

    /**
     * Set the flag before calling flagInit, because flagInit switches on the stored value.
     */
    void changeFlag(byte flag) {
        battleFlag = flag;
        flagInit();
    }

    /**
     * Polls the reply expected by callInfo. Each handled packet is consumed by resetting its
     * enable flag before the state changes, so it is not seen twice.
     */
    void doingWait() {
        switch (callInfo) {

            case 4120: {
                // Both the handler flag and the packet's own isEnable are reset, then playback
                // starts.
                if (ConnPool.getRoundHandler().attackInfoEnable) {
                    roundAttackInfo = ConnPool.getRoundHandler().roundAttackInfo;
                    ConnPool.getRoundHandler().attackInfoEnable = false;//前端逻辑收包标志复原
                    roundAttackInfo.isEnable = false;//协议包的标志复原
                    changeFlag(FLAG_PLAY);
                }

                break;
            }

            // Both checks run in one call. If round data and round over arrive together, the state
            // passes through FLAG_ROUND and ends in FLAG_FINAL.
            case 4128: {
                if (ConnPool.getRoundHandler().isBattleNextEnable()) {
                    roundData = ConnPool.getRoundHandler().getRoundData();
                    ConnPool.getRoundHandler().setBattleNextEnable(false);
                    ConnPool.getRoundHandler().cleanBattleNext();
                    changeFlag(FLAG_ROUND);
                }
                if (ConnPool.getRoundHandler().roundOverEnable) {
                    roundFinal = ConnPool.getRoundHandler().roundFinal;
                    changeFlag(FLAG_FINAL);
                }
            }
            break;

            // Ending the round takes priority over leaving; FLAG_OVER is chosen only when no
            // round-over packet is pending.
            case 4133:
                if (ConnPool.getRoundHandler().roundOverEnable) {
                    roundFinal = ConnPool.getRoundHandler().roundFinal;
                    changeFlag(FLAG_FINAL);
                } else if (ConnPool.getRoundHandler().roundleaveEnable)
                    changeFlag(FLAG_OVER);
                break;
            default:
                break;

        }
    }

    /**
     * Clears the whole screen to black, draws the map without its extra layer, then shades the
     * game area.
     */
    void drawBack(Graphics g) {

        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0);
        g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);


        MapLayout.getInstance().draw(g, false);

        ImagesUtil.drawShadowFrame(g, 0, 0, Consts.RECT_GAME.w, Consts.RECT_GAME.h);


    }


    /**
     * Bubble sort of the draw order by yPos, smallest first, so lower roles are drawn later and
     * overlap the ones above. The strict comparison keeps roles with equal y in their previous
     * order.
     */
    private void sort() {
        for (int i = 0; i < sort.length; i++) {
            for (int j = sort.length - 1; j > i; j--) {
                BattleRole br = roles[sort[j]];
                BattleRole br1 = roles[sort[j - 1]];
                if (br.yPos < br1.yPos) {
                    byte s = sort[j];
                    sort[j] = sort[j - 1];
                    sort[j - 1] = s;
                }
            }
        }
    }

    /**
     * Skill effects are drawn after all bodies, and only during playback, so they are never hidden
     * behind a later-drawn role.
     */
    void drawRoles(Graphics g) {
        sort();
        for (int i = 0; i < sort.length; i++) {
            BattleRole br = roles[sort[i]];
            br.drawRole(g);
        }
        if (battleFlag == FLAG_PLAY) {
            for (int i = 0; i < sort.length; i++) {
                BattleRole br = roles[sort[i]];
                br.drawSkillAnimi(g);
            }
        }
    }

    @Override
    public void init() {
        // The image is loaded before entering FLAG_LOAD, whose entry work starts the loader.
        imgEnemySelect = ImagesUtil.createImageOfUI("enemyselect");
        changeFlag(FLAG_LOAD);
    }


    /**
     * Overlays get keys only in FLAG_ASSIGN and in the states between FLAG_WAIT and
     * FLAG_PLAY_OVER. Keys not consumed there go to the assign box, the round or the final screen,
     * depending on the state; other states ignore keys.
     */
    @Override
    public void keyPressed(int key) {

        boolean lookItemUI = false;
        // The player's and the mercenary's item choice both count as the item screen being open.
        // While it is open, the call-helper key 18 is ignored.
        if (round != null && (round.flag == Round.FLAG_USER_ITEM || round.flag == Round.FLAG_CON_ITEM)) {
            lookItemUI = true;
        }
        if (battleFlag == FLAG_ASSIGN || (battleFlag > FLAG_INIT && battleFlag < FLAG_FINAL)) {
            // 战斗快捷键
            int keySuper = Keys.getKeySuper();

            // 如果聊天面板出现 则直接返回
            if (activityController != null) {
                // An open chat takes every key and nothing below runs.
                activityController.keyPressed(key);
                return;
            } else {
                // 聊天快捷键
                if (keySuper == 7) {
                    // Opening chat does not return, so the same key still reaches the overlay
                    // checks and the state switch below.
                    activityController = new RoundActivityController();
                    ChatRoom.setShortcutKey(Setting.getShortcutKey(4));
                    activityController.show(ChatRoom.getInstance());
                } else if (keySuper == 17) { // 快速呼唤助战
                    // The fast-call key toggles; pressing it while the panel is open closes it.
                    if (showFastCall) {
                        showFastCall = false;
                        activeModule = null;
                        Keys.cleanAll();
                        return;
                    }
                    // With no team members the fast call stays closed and the key falls through.
                    if (TeamPlayers.getInstance().getCount() > 0) {
                        showFastCall = true;
                        showCall = false;
                        activeModule = new BattleChatAction();
                        Keys.cleanAll();
                        return;
                    }

                } else if (keySuper == 18 && !lookItemUI) { // 呼唤助战

                    // The full call input uses chat channel 4, resets its tip, and becomes the
                    // active module.
                    if (TeamPlayers.getInstance().getCount() > 0) {
                        showCall = true;
                        showFastCall = false;
                        ChatInput.setSelectedChannel(4);
                        ChatInput.setSendTip((byte) 0);
                        ChatInput.getInstance().init();
                        activeModule = ChatInput.getInstance();
                        Keys.cleanAll();
                        return;
                    }
                }
                // While an overlay is open it takes the key. A result with button 1 closes it.
                // Pending keys are cleared either way, and the method returns.
                if (showFastCall) {

                    if (activeModule == null) {
                        showFastCall = false;
                        Keys.cleanAll();
                        return;
                    }
                    if (activeModule.keyPressed(key).button == 1) {
                        showFastCall = false;
                        activeModule = null;
                        Keys.cleanAll();
                        return;
                    }
                    Keys.cleanAll();
                    return;
                }

                if (showCall) {

                    if (activeModule == null) {
                        showCall = false;
                        Keys.cleanAll();
                        return;
                    }

                    if (activeModule.keyPressed(key).button == 1) {
                        showCall = false;
                        activeModule = null;
                        Keys.cleanAll();
                        return;
                    }
                    Keys.cleanAll();
                    return;
                }


            }

        }
        // A FLAG_FINAL key skips the overlay block above, because that state is outside its range.
        switch (battleFlag) {
            case FLAG_ASSIGN:
                assignItemBox.keyPressed(key);
                break;
            case FLAG_ROUND:
                if (round != null)
                    round.keyPressed(key);
                break;
            case FLAG_FINAL:
                roundFinal.keyPressed(key);
                break;

        }

    }

    @Override
    public void paint(Graphics g) {

        // Each state draws its own layers. Team messages and at most one overlay are then drawn on
        // top, in the priority order fast call, call, chat.
        switch (battleFlag) {
            case FLAG_LOAD:
                load.paint(g);
                break;

            case FLAG_INIT:
                drawBack(g);
                drawRoles(g);
                drawRoundPromt(g);
                break;

            case FLAG_WAIT:
                drawBack(g);
                drawRoles(g);
                drawRoundPromt(g);
                break;

            case FLAG_ROUND:
                drawBack(g);

                drawRoles(g);

                round.paint(g);

                drawRoundPromt(g);

                if (round != null) {
                    // The key hint shows only in the first round's user menu and only when the
                    // player has a team.
                    if (round.flag == Round.FLAG_USER_MENU && getIns().curRound == 1 && TeamPlayers.getInstance().getCount() > 0) {
                        UIUtil.drawTraceString(g, "*键喊话;#键输入;0键聊天", 0, Consts.HALF_SW, Consts.RECT_GAME.h - Util.fontHeight * 3 - 4, 0xfff607,
                                0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;

            case FLAG_PLAY:
                drawBack(g);
                drawRoles(g);
                drawRoundPromt(g);
                BattleAction.getIns().drawUseDesc(g);
                break;

            case FLAG_ASSIGN:
                drawBack(g);
                drawRoles(g);
                drawAssign(g);
                break;

            case FLAG_FINAL:
                roundFinal.paintFinal(g);
                break;

            case FLAG_OVER:
                UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0, alpha);
                break;
        }
        BottomMessage.getInstance().drawTeam(g);

        if (showFastCall && activeModule != null)
            activeModule.draw(g);
        else if (showCall && activeModule != null) {
            activeModule.draw(g);
        } else if (activityController != null)
            activityController.paint(g);

    }

    @Override
    public void doing() {

        if (activityController != null) {
            activityController.doing();
        }
        // Roles are updated only after loading, when initRoles has filled the roles array.
        if (battleFlag > FLAG_INIT) {
            // 所有未加载完成前 进行状态更新都是一件无聊的事
            for (int i = 0; i < roles.length; i++) {
                roles[i].doing();
            }
        }
        switch (battleFlag) {
            case FLAG_LOAD:
                // load.doing returns true when loading ends, which leads through FLAG_INIT
                // straight to FLAG_WAIT.
                if (load.doing())
                    changeFlag(FLAG_INIT);
                break;
            case FLAG_WAIT:
                doingWait();
                // This check runs after doingWait, so a pending assignment wins over a move made
                // by doingWait in the same frame.
                if (ConnPool.getRoundHandler().assignItems != null)
                    changeFlag(FLAG_ASSIGN);
                // Keeps the round clock running while waiting for the server.
                if (round != null)
                    round.clocking(false);
                break;

            case FLAG_ROUND:
                round.doing();
                // A round-over packet is acted on only after the round has left FLAG_BUFF.
                if (round.flag != Round.FLAG_BUFF) {
                    if (ConnPool.getRoundHandler().roundOverEnable) {
                        roundFinal = ConnPool.getRoundHandler().roundFinal;
                        changeFlag(FLAG_FINAL);
                    }
                }
                break;

            case FLAG_PLAY:
                battlePlay.doing();
                // Reads getIns rather than this, which is the same object while the battle lives.
                if (ConnPool.getRoundHandler().roundleaveEnable)
                    getIns().changeFlag(FLAG_OVER);

                break;

            case FLAG_ASSIGN:
                // A round-over packet closes the item box unfinished; otherwise the box keeps
                // running.
                if (ConnPool.getRoundHandler().roundOverEnable) {
                    roundFinal = ConnPool.getRoundHandler().roundFinal;
                    changeFlag(FLAG_FINAL);
                } else
                    assignItemBox.doing();
                break;

            case FLAG_FINAL:
                roundFinal.doing();
                break;

            case FLAG_OVER:
                doingOver();
                break;

        }
    }

    /**
     * Fades the screen over 17 frames, then waits for the map handler's change-map flag. It then
     * resets the round packet flags so the next battle does not start from stale packets. It
     * restores the hero to full HP and MP and returns the game controller to state (0, 1).
     */
    private void doingOver() {
        if (alpha < 255) {
            alpha += 0x0f;
        } else {
            if (ConnPool.getMapHandler().changeMapEnable) {
                ConnPool.getRoundHandler().roundOverEnable = false;
                ConnPool.getRoundHandler().roundleaveEnable = false;
                ConnPool.getRoundHandler().attackInfoEnable = false;
                ConnPool.getRoundHandler().setBattleNextEnable(false);
                RoleHero hero = RoleContainer.getIns().getHero();
                Ability abi = hero.getAbility();
                hero.setBossPKTime();
                RoleContainer.getIns().cleanSkillByIndex(hero.getRoleIndex());
                hero.cleanBufferLogic();
                // Maxima are recomputed from the base, per-level and extra values. Current and max
                // are set to the same value, so the hero leaves at full HP and MP.
                int hpmax = Formula.getHPMPMax(abi.baseLife, abi.perLife, abi.exdLife);
                int mpmax = Formula.getHPMPMax(abi.baseMana, abi.perMana, abi.exdMana);

                int dataHp = hpmax;
                hero.setCurHp(dataHp);
                hero.getData().setHpMax(dataHp);
                int dataMp = mpmax;
                hero.setCurMp(dataMp);
                hero.getData().setMpMax(dataMp);
                GameController.getInstance().changeState((byte) 0, (byte) 1);
            }
        }
    }

    /**
     * Must be called before init, because the FLAG_LOAD entry passes this value to the loader.
     */
    public void setBattleInfo(BattleInfo battleInfo) {
        this.battleInfo = battleInfo;
    }

    /**
     * 根据战斗位置获取某个人物
     */

    public BattleRole getRoleAt(byte combatIndex) {
        // Searches only the side the index belongs to, by linear scan. It returns null when no
        // role has that combat index.
        if (combatIndex < 50) {
            // left
            for (int i = 0; i < leftPos.length; i++) {
                if (roles[leftPos[i]].combatIndex == combatIndex) {
                    return roles[leftPos[i]];
                }
            }
        } else {
            for (int i = 0; i < rightPos.length; i++) {
                if (roles[rightPos[i]].combatIndex == combatIndex) {
                    return roles[rightPos[i]];
                }
            }
        }

        return null;
    }

    /**
     * 选人面板的 所有人物名字
     */
    private String[] getNamesList() {
        // Each name is the profession colour, then "|", then the player name; for example colour 5
        // and name A give "5|A". Every id must belong to a role here, because getRoleAt returns
        // null otherwise. The list is null when no assignment ids are pending.
        byte[] dex = ConnPool.getRoundHandler().assignPlayerID;
        if (dex != null) {
            int len = dex.length;
            String[] names = new String[len];
            for (int i = 0; i < len; i++) {
                BattleRole br = getRoleAt(dex[i]);
                int color = Ability.getProfColor(br.playerShow.mapPlayer.prof);
                names[i] = color + "|" + br.playerShow.mapPlayer.playerName;
            }
            return names;
        }
        return null;
    }

    /**
     * get my role
     */
    public BattleRole getMyRole() {
        // myRolePos is a combat index, so this is a side lookup. It returns null while it is -1.
        return getRoleAt(myRolePos);
    }

    /**
     * get my con
     */
    public BattleRole getMyConRole() {
        BattleRole br = null;
        // A team size of 8 means battles have no helpers.
        if (TeamPlayers.MAX == 8) {
            return br;// 没有助战 直接返回空
        }
        // The helper's index is the player's plus 4, searched on that side: 2 gives 6 on the left,
        // and 53 gives 57 on the right.
        int tempIndex = myRolePos + 4;
        BattleRole temp = null;
        if (tempIndex < 50) {
            for (int i = 0; i < leftPos.length; i++) {
                temp = roles[leftPos[i]];
                if (temp.combatIndex == tempIndex) {
                    br = temp;
                    break;
                }
            }
        } else {
            for (int i = 0; i < rightPos.length; i++) {
                temp = roles[rightPos[i]];
                if (temp.combatIndex == tempIndex) {
                    br = temp;
                    break;
                }
            }
        }
        return br;
    }

    /**
     * 所有人都不在准心范围和攻击范围内
     */
    public void cleanAllFocus() {
        for (int i = 0; i < roles.length; i++) {
            roles[i].isFocus = false;
        }
    }

    /**
     * 参战人员是否已经播放完毕受击动画
     */
    public boolean rolesHurtOver() {
        // Bit 0x20 of roleAct marks a hurt animation in progress. The first role with it set gives
        // false; an empty array gives true.
        boolean over = true;
        for (int i = 0; i < roles.length; i++) {
            if ((roles[i].roleAct & 0x20) != 0) {
                over = false;
                break;
            }
        }
        return over;
    }

    /**
     * 设置玩家已经准备好出招
     */
    public void setRoleReady(byte combatIndex) {
        // The index must exist in this battle; getRoleAt returns null otherwise.
        getRoleAt(combatIndex).showReady = true;
    }

    /**
     * 描画回合提示
     */
    private void drawRoundPromt(Graphics g) {
        // The header strip and own bars are drawn only when Round.drawAllHeadUI is set. The
        // round's own prompt is drawn whenever a round exists.
        if (round != null) {
            if (Round.drawAllHeadUI) {
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, 34, 0x3d2f4d, 127);
                g.setColor(0);
                g.drawLine(0, 0, Consts.SCREEN_W, 0);
                g.setColor(0xd4d4d4);
                g.drawLine(0, 1, Consts.SCREEN_W, 1);
                g.setColor(0);
                g.fillRect(0, 31, Consts.SCREEN_W, 3);
                g.setColor(0x8f8867);
                g.drawLine(0, 32, Consts.SCREEN_W, 32);
                // 绘制自己的血条
                if (myRolePos > -1) {
                    // Bars span 51 pixels at x 14, with HP at y 6 and MP at y 19. Each is paired
                    // with its icon cut from imgHpmp and a current/max number.
                    BattleRole role = getIns().getMyRole();
                    // 血条和magic
                    drawHP(g, 14, 6, 51, 4, role.curHp, role.maxHp);
                    HighGraphics.drawImage(g, ImagesUtil.imgHpmp, 2, 6, 0, 0, 12, 8);
                    UIUtil.drawShuziSplash(g, 0, role.curHp, role.maxHp, 74, 6);
                    drawMP(g, 14, 19, 51, 4, role.curMp, role.maxMp);
                    HighGraphics.drawImage(g, ImagesUtil.imgHpmp, 2, 19, 0, 8, 12, 8);
                    UIUtil.drawShuziSplash(g, 0, role.curMp, role.maxMp, 74, 19);
                }
            }
            round.drawRoundPrompt(g);
        }
    }

    /**
     * 绘制HP血槽
     */
    private void drawHP(Graphics g, int x, int y, int w, int h, int cur, int max) {
        // Clamps cur into 0..max, then scales it to the bar width. max must be above zero or the
        // division fails. The bar is drawn as an edge line, two half-height bands one pixel wider,
        // and a bottom line.
        if (cur < 0)
            cur = 0;
        if (cur > max)
            cur = max;
        int len = cur * w / max;
        // Switches to red below 40 percent of the width after integer scaling. With w 51 and max
        // 100, cur 41 gives len 20 and stays red, while cur 42 gives len 21 and turns green. An
        // empty bar draws nothing.
        if (len * 100 < w * 40) { // 低血量时的血槽
            if (cur > 0) {
                HighGraphics.fillRect(g, x + 2, y + 2, len, 1, 0xf32528);
                HighGraphics.fillRect(g, x + 2, y + 3, len + 1, h / 2, 0xfd7676);
                HighGraphics.fillRect(g, x + 2, y + 2 + h / 2, len + 1, h / 2, 0xfe0208);
                HighGraphics.fillRect(g, x + 2, y + 2 + h, len, 1, 0x9e0606);
            }
        } else {
            HighGraphics.fillRect(g, x + 2, y + 2, len, 1, 0x09CD57);
            HighGraphics.fillRect(g, x + 2, y + 3, len + 1, h / 2, 0x15FB2B);
            HighGraphics.fillRect(g, x + 2, y + 2 + h / 2, len + 1, h / 2, 0x09CD57);
            HighGraphics.fillRect(g, x + 2, y + 2 + h, len, 1, 0x069051);
        }

    }

    /**
     * 绘制mp
     */
    private void drawMP(Graphics g, int x, int y, int w, int h, int cur, int max) {
        // Unlike drawHP, only the upper limit is clamped and there is no low colour. max must
        // still be above zero.
        if (cur > max)
            cur = max;
        int len = cur * w / max;
        HighGraphics.fillRect(g, x + 2, y + 2, len, 1, 0x0C50FD);
        HighGraphics.fillRect(g, x + 2, y + 3, len + 1, h / 2, 0x0C8EFD);
        HighGraphics.fillRect(g, x + 2, y + 2 + h / 2, len + 1, h / 2, 0x0C50FD);
        HighGraphics.fillRect(g, x + 2, y + 2 + h, len, 1, 0x0303BD);
    }

    /**
     * Only reached in FLAG_ASSIGN, whose entry built the box.
     */
    private void drawAssign(Graphics g) {
        assignItemBox.paint(g);
    }

}
