/*
 * Models one pending on-screen prompt, such as a tip, a yes/no query, a sent or received
 * invitation, a join request, a map-change confirmation, an offline-reward dialog or a BBS post
 * list. Static factories set bigflag, which selects the branch taken in keyPressed, paint and
 * doing, and most of them fill a MessageBox with the prompt text. EventManager forwards keys,
 * frames and paints to each event. keyPressed turns MessageBox button results into requests on
 * ConnPool handlers or into GameController and UserController state changes, then sets canDelete
 * and keyConsume for the manager to read. Offline and BBS events step through several states,
 * polling their handler for server replies in paint or doing.
 */
package game.events;

import activity.system.Recharge;
import activity.user.shop.Shop;

import common.Consts;
import common.IFlag;

import control.KeyResult;
import control.MessageBox;
import control.line.ILineDraw;
import control.line.SmallLine;

import data.Ability;
import data.ClipImage;
import data.map.ExitMap;
import data.map.MapLayout;
import data.map.MapProp;

import game.GameController;
import game.UserController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.OffLineHandler;
import net.lorrarix.WelcomeHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.MultiText;

public class EventProxy implements ILineDraw, IFlag {
    /**
     * Each bigflag picks one branch in keyPressed and paint. EventManager compares bigflag with
     * the raw numbers 0, 7, 8 and 9, so those values must match the constants here.
     */
    private static final byte BIGFLAG_BBS = 1;
    private static final byte BIGFLAG_CHANGE_MAP = 2;
    public static final byte BIGFLAG_GAMEQUERY = 8;
    private static final byte BIGFLAG_INVITE = 5;
    private static final byte BIGFLAG_OFFLINE = 4;
    public static final byte BIGFLAG_QUERY = 7;
    private static final byte BIGFLAG_RECEIVE_INVITE = 6;
    private static final byte BIGFLAG_RECEIVE_JOIN = 3;
    public static final byte BIGFLAG_TIP = 0;
    public static final byte BIGFLAG_USERTIP = 9;

    /**
     * The only join type for which createReceiveJoin fills in the prompt text.
     */
    public static final byte JOIN_TEAM = 0;

    /**
     * Small types of invitations; EventManager.clean keeps any event of small type 7
     * (ST_TEAM_CALL).
     */
    public static final byte ST_FACTION = 6;

    public static final byte ST_KILL = 4;
    public static final byte ST_KILL_THEM = 5;

    public static final byte ST_PK = 2;

    public static final byte ST_PK_THEM = 3;
    public static final byte ST_TEAM = 0;
    public static final byte ST_TEAM_CALL = 7;
    public static final byte ST_TRADE = 1;

    /**
     * Values returned by getType, which EventManager's get and remove look up; factories that set
     * no type leave it at 0.
     */
    public static final byte TYPE_BURST = 4;
    public static final byte TYPE_CHANGE_MAP = 1;
    public static final byte TYPE_INVITE = 2;
    public static final byte TYPE_RECEIVE_INVITE = 3;
    private byte bigflag;
    private ExitMap changeMapGate;
    /**
     * Step of an offline or game-query event. Step 101 asks about the reward; 104 shows a yes/no
     * query (the recharge prompt, or the game query itself); 106 waits for the server's reply to
     * the claim; and 103 shows that reply.
     */
    private byte flag;
    private WelcomeHandler handler;
    /**
     * True while the selected post's text box covers the BBS list; its button 1 returns to the
     * list.
     */
    private boolean isBBSTip;
    /**
     * Whether a received invitation's box is shown and takes keys; accepting a trade clears it
     * while keeping the event.
     */
    private boolean isShow;

    /**
     * Used by tips. A value of 0 lets any key except -1 dismiss the box; any other value dismisses
     * it only on MessageBox button 1 with key code 22.
     */
    private byte keypressoption;
    private SmallLine line;
    private MessageBox mb;

    private OffLineHandler offLineHandler;

    private String otherDesc;

    private byte otherHead;

    private int otherID;
    private String otherName;
    private byte otherProf;
    public byte otherRace;

    private byte otherSex;
    protected byte smallType;
    protected byte type;
    /**
     * True from a BBS post request until doing sees the reply, and it blocks list keys in the
     * meantime.
     */
    private boolean waiting;

    /**
     * Read by EventManager.keyPressed after each forwarded key; once it is true, the event is
     * dropped from the list.
     */
    protected boolean canDelete = false;

    /**
     * Returned by EventManager.keyPressed when this event handles a key; nothing in this class
     * sets it back to false.
     */
    protected boolean keyConsume = false;

    public byte getBigflag() {
        return this.bigflag;
    }

    public static EventProxy createReceiveInvite(byte inviteType,
                                                 String othername, byte otherprof, int otherlevel) {
        return createReceiveInvite(inviteType, othername, otherprof,
                otherlevel, null);
    }

    /**
     * Fills the prompt only for ST_PK, ST_PK_THEM and ST_TEAM_CALL, each starting with the
     * sender's name in their profession colour and their level. A non-null faction name switches
     * the PK wordings to the staked form and names the summon target for a team call. Any other
     * invite type leaves the MessageBox without text.
     */
    public static EventProxy createReceiveInvite(byte inviteType,
                                                 String othername, byte otherprof, int otherlevel, String factionname) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_RECEIVE_INVITE;
        ep.isShow = true;
        ep.type = TYPE_RECEIVE_INVITE;
        ep.smallType = inviteType;
        ep.otherName = othername;
        ep.otherProf = otherprof;
        ep.mb = new MessageBox();
        if (inviteType == ST_PK) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            if (factionname == null) {
                sb.append("想和你切磋。");
            } else {
                sb.append("以").append(factionname).append("为赌注,邀请你进行切磋");
            }
            sb.append("/m");
            sb.append("/c");
            sb.append("你是否接受？");
            ep.mb.initQuery(sb.toString());
        } else if (inviteType == ST_PK_THEM) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            if (factionname == null) {
                sb.append("组了队伍要和你群殴。");
            } else {
                sb.append("以").append(factionname).append("为赌注,组了队伍要和你群殴。");
            }
            sb.append("/m");
            sb.append("/c");
            sb.append("你是否接受？");
            ep.mb.initQuery(sb.toString());
        } else if (inviteType == ST_TEAM_CALL) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            sb.append("想将你召唤到").append(factionname);
            sb.append("/m");
            sb.append("/c");
            sb.append("是否接受？");
            ep.mb.initQuery(sb.toString());
        }
        return ep;
    }

    /**
     * Handles ST_TEAM, ST_TRADE and ST_FACTION, and also stores the sender's id, race, sex and
     * head for the getters. otherdesc must not be null for ST_TEAM, whose branch calls length() on
     * it. For ST_FACTION it is printed inside the parentheses after the invitation.
     */
    public static EventProxy createReceiveInvite(byte inviteType,
                                                 int otherid, String othername, byte otherrace, byte otherprof,
                                                 byte othersex, byte otherhead, int otherlevel, String otherdesc) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_RECEIVE_INVITE;
        ep.isShow = true;
        ep.type = TYPE_RECEIVE_INVITE;
        ep.smallType = inviteType;
        ep.otherID = otherid;
        ep.otherRace = otherrace;
        ep.otherProf = otherprof;
        ep.otherSex = othersex;
        ep.otherHead = otherhead;
        ep.otherName = othername;
        ep.otherDesc = otherdesc;
        ep.mb = new MessageBox();
        if (inviteType == EventProxy.ST_TEAM) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            sb.append("邀请你加入他的队伍。");
            sb.append("/m");
            sb.append("/c");
            sb.append("是否接受？");
            // The details section is appended only for a non-empty description, so a blank one
            // adds nothing after the question.
            if (ep.otherDesc.length() > 0) {
                sb.append("/m");
                sb.append("目的详情:【");
                sb.append(ep.otherDesc);
                sb.append("】");
            }
            ep.mb.initQuery(sb.toString());
        } else if (inviteType == EventProxy.ST_TRADE) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            sb.append("想和你进行交易。");
            sb.append("/m");
            sb.append("/c");
            sb.append("是否接受？");
            ep.mb.initQuery(sb.toString());
        } else if (inviteType == EventProxy.ST_FACTION) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            sb.append("邀请你加入公会(").append(otherdesc).append(")。");
            sb.append("/m");
            sb.append("/c");
            sb.append("你是否接受？");
            ep.mb.initQuery(sb.toString());
        }
        return ep;
    }

    /**
     * Records an invitation this player sent. No MessageBox is made, and keyPressed and paint both
     * return false, so the event never takes a key or draws and serves only as a lookup entry of
     * type TYPE_INVITE.
     */
    public static EventProxy createInvite(byte inviteType, int otherid,
                                          String othername) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_INVITE;
        ep.type = TYPE_INVITE;
        ep.smallType = inviteType;
        ep.otherID = otherid;
        ep.otherName = othername;
        return ep;
    }

    /**
     * Starts at step 101 with the offline handler's rewardDesc as the question; rewardEnable is
     * cleared on the shared handler as the event is built.
     */
    public static EventProxy createOffline() {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_OFFLINE;
        ep.offLineHandler = ConnPool.getOffLineHandler();
        ep.offLineHandler.rewardEnable = false;
        ep.mb = new MessageBox();
        ep.mb.initQuery(ep.offLineHandler.rewardDesc);
        ep.flag = 101;
        return ep;
    }

    /**
     * Begins at step 104. On confirm, small type 1 opens the shop and small type 2 sends the war
     * request. Bigflag 8 lets EventManager.clean keep it.
     */
    public static EventProxy createGameQuery(String strtip, byte smalltype) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_GAMEQUERY;
        ep.smallType = smalltype;
        ep.mb = new MessageBox();
        ep.mb.initQuery(strtip);
        ep.flag = 104;
        return ep;
    }

    /**
     * Type stays 0, and any joinType other than JOIN_TEAM gets a MessageBox with no text.
     */
    public static EventProxy createReceiveJoin(byte joinType,
                                               String othername, byte otherprof, int otherlevel) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_RECEIVE_JOIN;
        ep.smallType = joinType;
        ep.mb = new MessageBox();
        if (joinType == JOIN_TEAM) {
            StringBuffer sb = new StringBuffer();
            sb.append(MultiText.getColorString(
                    Ability.getProfColor(otherprof), othername));
            sb.append("(").append(otherlevel).append("级)");
            sb.append("申请加入队伍，你是否同意？");
            ep.mb.initQuery(sb.toString());
        }
        return ep;
    }

    /**
     * The prompt text comes from the gate's map properties; keyPressed later reads the gate's exit
     * coordinates at its currentIndex.
     */
    public static EventProxy createChangeMap(ExitMap gate) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_CHANGE_MAP;
        ep.mb = new MessageBox();
        ep.type = TYPE_CHANGE_MAP;
        ep.changeMapGate = gate;
        MapProp mp = ep.changeMapGate.mapProp;
        ep.mb.initQuery(mp.getQueryDesc(false));
        return ep;
    }

    public static EventProxy createTip(String strtip) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_TIP;
        ep.mb = new MessageBox();
        ep.mb.initTip(strtip);
        return ep;
    }

    /**
     * Same as createTip except for bigflag 9. That puts it in the layer EventManager serves keys
     * to while current flag is 2 and paints when wherepaint is 7.
     */
    public static EventProxy createUserTip(String strtip) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_USERTIP;
        ep.mb = new MessageBox();
        ep.mb.initTip(strtip);
        return ep;
    }

    /**
     * A plain tip with type 4, so EventManager.get and remove can find it by TYPE_BURST.
     */
    public static EventProxy createBurstTip(String strtip) {
        EventProxy ep = createTip(strtip);
        ep.type = TYPE_BURST;
        return ep;
    }

    /**
     * A bigflag 7 query; confirming with small type 1 opens the shop.
     */
    public static EventProxy createQuery(String strtip, byte smalltype) {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_QUERY;
        ep.smallType = smalltype;
        ep.mb = new MessageBox();
        ep.mb.initQuery(strtip);
        return ep;
    }

    /**
     * Pauses the game until the list is closed. The list has one row per entry in the welcome
     * handler's bbs data and draws each row through drawLine on this event. The handler's bbs must
     * already be loaded, since its bbsSize is read here.
     */
    public static EventProxy createBbs() {
        EventProxy ep = new EventProxy();
        ep.bigflag = BIGFLAG_BBS;
        ep.line = SmallLine.getInstance();
        ClipImage ci = new ClipImage(ImagesUtil.getAnimiCaption(), 30);
        ep.handler = ConnPool.getWelcomeHandler();
        int hCount = ep.handler.bbs.bbsSize;
        ep.line.initLine(hCount, ci, (byte) 4, false,
                false, false, (byte) 0);
        ep.line.setLineDraw(ep);
        ep.isBBSTip = false;
        ep.waiting = false;
        GameController.getInstance().setPause(true);
        return ep;
    }

    /**
     * Resets the clip to the full screen and draws the row's title in white, 5 px right of the row
     * origin; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    @Override
    public void drawLine(Graphics g, int index, int linex, int liney) {
        String title = this.handler.bbs.bbsTitle[index];
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0xff << 16 | 0xff << 8 | 0xff << 0);
        g.drawString(title, linex + 5, liney, 20);
    }

    public void setKeypress(byte keypressoption) {
        this.keypressoption = keypressoption;
    }

    /**
     * Returns true when this event claims the key, which makes EventManager stop and return
     * keyConsume. It returns false only for sent invitations and for received invitations with no
     * button chosen.
     */
    public boolean keyPressed(int key) {
        switch (this.bigflag) {
            case BIGFLAG_TIP:
            case BIGFLAG_USERTIP: {
                // Tips always consume keys, even when they stay open.
                this.keyConsume = true;
                if (keypressoption == 0) {
                    if (key != -1) {
                        this.canDelete = true;
                        this.keyConsume = true;
                    }
                } else {
                    KeyResult kr = this.mb.keyPressed(key);
                    if (kr.button == 1 && key == 22) {
                        this.canDelete = true;
                        this.keyConsume = true;
                    }
                }
            }
            break;
            case BIGFLAG_BBS:
                // Three states take the key in turn: a post's text shown, waiting for a post, or
                // the list itself.
                if (this.isBBSTip) {
                    KeyResult kr = this.mb.keyPressed(key);
                    if (kr.button == 1) {
                        this.isBBSTip = false;
                    }
                    this.keyConsume = true;
                    return true;
                } else if (this.waiting) {
                    this.keyConsume = true;
                    return true;
                } else {
                    KeyResult kr = this.line.keyPressed(key);
                    if (kr.button == 1) {
                        // Button 1 closes the list: the bbs data is dropped, the event is removed
                        // and the game is unpaused.
                        this.handler.bbs = null;
                        this.canDelete = true;
                        this.keyConsume = true;
                        GameController.getInstance().setPause(false);
                    } else if (kr.button == 0) {
                        // bbsInfo is cleared before the request so that doing only reacts to the
                        // reply for this post.
                        this.handler.bbsInfo = null;
                        this.handler
                                .reqBbsInfo(this.handler.bbs.bbsID[this.line
                                        .getSelectedIndex()]);
                        this.waiting = true;
                        this.keyConsume = true;
                    }
                }
                break;
            case BIGFLAG_CHANGE_MAP: {
                // Key 21 requests the map change at the gate's current exit and switches the game
                // to state 0 with load option 1; key 22 just closes the prompt.
                if (key == 21) {
                    ConnPool.getMapHandler().changeMapEnable = false;
                    ConnPool.getMapHandler().reqChangeMap(
                            this.changeMapGate.exitX[this.changeMapGate.currentIndex],
                            this.changeMapGate.exitY[this.changeMapGate.currentIndex]);
                    GameController.getInstance().changeState((byte) 0);
                    GameController.getInstance().setLoadOption((byte) 1);
                    this.canDelete = true;
                    this.keyConsume = true;
                } else if (key == 22) {
                    this.canDelete = true;
                    this.keyConsume = true;
                } else {
                    // Other keys leave keyConsume false for this event, so they still reach the
                    // game. The prompt closes by itself once the player no longer touches an exit.
                    if (MapLayout.getInstance().getElements().collionWithExit() == null) {
                        this.canDelete = true;
                    }
                }
            }
            break;
            case BIGFLAG_RECEIVE_JOIN: {
                KeyResult kr = this.mb.keyPressed(key);
                // Button 0 answers 0 and button 1 answers 1 to the join request; other results
                // keep the box open without marking the key consumed.
                if (kr.button == 0) {
                    ConnPool.getTeamHandler().reqJudgeJoin((byte) 0);
                    this.keyConsume = true;
                    this.canDelete = true;
                } else if (kr.button == 1) {
                    ConnPool.getTeamHandler().reqJudgeJoin((byte) 1);
                    this.keyConsume = true;
                    this.canDelete = true;
                }
            }
            break;
            case BIGFLAG_OFFLINE:
                this.keyConsume = true;
                // At 101, button 0 with rewardLackCash 1 moves to the recharge query at 104.
                // Otherwise the claim is sent and step 106 waits until paint sees receiveEnable
                // and shows the result at 103. Button 1 at 101 closes the dialog without claiming.
                if (this.flag == 101) {
                    KeyResult kr = mb.keyPressed(key);
                    if (kr.button == 0) {
                        if (offLineHandler.rewardLackCash == 1) {
                            mb.initQuery("对不起，你没有这么多金券，是否进入充值界面？");
                            flag = 104;
                        } else {
                            offLineHandler.receiveEnable = false;
                            offLineHandler.reqReceive((byte) 0);
                            flag = 106;
                        }
                    } else if (kr.button == 1) {
                        offLineHandler.receiveEnable = false;
                        canDelete = true;
                    }
                } else if (this.flag == 104) {
                    KeyResult kr = this.mb.keyPressed(key);
                    if (kr.button == 0) {
                        GameController.getInstance().changeState((byte) 2);
                        UserController.getInstance().show(new Recharge());
                        canDelete = true;
                    } else if (kr.button == 1) {
                        canDelete = true;
                    }
                } else if (this.flag == 103) {
                    KeyResult kr = this.mb.keyPressed(key);
                    if (kr.button == 1) {
                        this.canDelete = true;
                    }
                }
                break;
            case BIGFLAG_INVITE:
                return false;
            case BIGFLAG_RECEIVE_INVITE:
                // Keys reach the box only while it is shown; a hidden invitation returns false, so
                // the key goes on to other events.
                if (this.isShow) {
                    KeyResult kr = mb.keyPressed(key);
                    byte judge = -1;
                    if (kr.button == 0) {
                        judge = 0;
                        this.keyConsume = true;
                        this.canDelete = true;
                    } else if (kr.button == 1) {
                        judge = 1;
                        this.keyConsume = true;
                        canDelete = true;
                    }
                    if (judge != -1) {
                        if (this.smallType == ST_TEAM) {
                            ConnPool.getTeamHandler().reqJudgeInvite(judge);
                        } else if (this.smallType == ST_TEAM_CALL) {
                            ConnPool.getTeamHandler().reqJudgeCall(judge);
                        } else if (this.smallType == EventProxy.ST_TRADE) {
                            // For trades, only a refusal removes the event; an acceptance hides
                            // the box and keeps the event in the list.
                            this.canDelete = judge == 1;
                            this.isShow = false;
                            ConnPool.getTradeHandler().reqJudgeInvite(judge);
                        } else if (this.smallType == EventProxy.ST_PK) {
                            // The first argument is 1 for ST_PK and 2 for ST_PK_THEM.
                            ConnPool.getRoundHandler().reqJudgePkInvite(
                                    (byte) 1, judge);
                        } else if (this.smallType == EventProxy.ST_PK_THEM) {
                            ConnPool.getRoundHandler().reqJudgePkInvite(
                                    (byte) 2, judge);
                        } else if (this.smallType == EventProxy.ST_FACTION) {
                            ConnPool.getFactionHandler().reqJudgeInvite(judge);
                        }
                        return this.keyConsume;
                    }
                }
                return false;
            case BIGFLAG_QUERY: {
                this.keyConsume = true;
                // Key 22 cancels, keys 21 and 5 confirm, and any other key is consumed with no
                // effect.
                if (key == 22) {
                    this.canDelete = true;
                    this.keyConsume = true;
                } else if (key == 21 || key == 5) {
                    // Small type 1 opens the shop, either over the current user view when current
                    // flag is 2, or after switching to state 2 when world flag is 4. In other
                    // cases the query just closes.
                    if (getSmallType() == 1) {
                        if (GameController.getInstance().getCurrentFlag() == 2) {
                            UserController.getInstance().getCurrent().show(
                                    new Shop());
                        } else if (GameController.getInstance().getWorldFlag() == 4) {
                            GameController.getInstance().changeState((byte) 2);
                            UserController.getInstance().show(new Shop());
                        }
                    }
                    canDelete = true;
                    keyConsume = true;
                }
            }
            break;
            case BIGFLAG_GAMEQUERY:{
                this.keyConsume = true;
                // Keys act only at step 104, the step set by createGameQuery.
                if (this.flag == 104) {
                    KeyResult kr = this.mb.keyPressed(key);
                    if (kr.button == 0) {
                        if (getSmallType() == 1) {
                            GameController.getInstance().changeState((byte) 2);
                            UserController.getInstance().show(new Shop());
                        } else if (getSmallType() == 2) {
                            ConnPool.getAthlHandler().reqGotoWar();
                        }
                        this.canDelete = true;
                    } else if (kr.button == 1) {
                        this.canDelete = true;
                    }
                }
            }
            break;
        }
        return true;
    }

    /**
     * Returns true when this event drew its prompt, which stops EventManager's paint loop for that
     * layer. Sent invitations never draw, and received ones draw only while shown.
     */
    public boolean paint(Graphics g) {
        switch (this.bigflag) {
            case BIGFLAG_TIP:
            case BIGFLAG_USERTIP:
            case BIGFLAG_QUERY:
            case BIGFLAG_GAMEQUERY:
            case BIGFLAG_RECEIVE_JOIN:
            case BIGFLAG_CHANGE_MAP:
                this.mb.draw(g);
                break;
            case BIGFLAG_RECEIVE_INVITE:
                if (this.isShow) {
                    this.mb.draw(g);
                }
                return this.isShow;
            case BIGFLAG_BBS:
                this.line.draw(g);
                if (this.isBBSTip) {
                    this.mb.draw(g);
                }
                if (this.waiting) {
                    UIUtil.drawNetWaiting(g);
                }
                break;
            case BIGFLAG_OFFLINE:
                // The move from waiting (106) to the result tip (103) happens here, once the
                // offline handler sets receiveEnable. The flag is cleared first, so the tip is
                // built only once.
                if (this.flag == 106 && this.offLineHandler.receiveEnable) {
                    this.offLineHandler.receiveEnable = false;
                    this.mb.initTip(this.offLineHandler.receiveDesc);
                    this.flag = 103;
                }
                if (this.flag == 101 || this.flag == 104 || this.flag == 103) {
                    this.mb.draw(g);
                } else if (this.flag == 106) {
                    this.mb.draw(g);
                    // While waiting, the earlier query stays on screen beneath the network-waiting
                    // indicator.
                    UIUtil.drawNetWaiting(g);
                }
                break;
            case BIGFLAG_INVITE:
                return false;
        }
        return true;
    }

    public void doing() {
        switch (this.bigflag) {
            case BIGFLAG_BBS:
                // When the reply to a post request arrives, a new MessageBox shows its text, and
                // bbsInfo is cleared so the same reply is not shown again.
                if (this.waiting && this.handler.bbsInfo != null) {
                    this.waiting = false;
                    this.mb = new MessageBox();
                    this.mb.initTip(this.handler.bbsInfo.bbsInfoText);
                    this.handler.bbsInfo = null;
                    this.isBBSTip = true;
                }
                break;
        }
    }

    /**
     * Set only by createInvite and the nine-argument createReceiveInvite; 0 otherwise.
     */
    public int getOtherID() {
        return this.otherID;
    }

    public String getOtherName() {
        return this.otherName;
    }

    public byte getOtherProf() {
        return this.otherProf;
    }

    /**
     * Set only by the nine-argument createReceiveInvite.
     */
    public byte getOtherHead() {
        return this.otherHead;
    }

    public byte getOtherSex() {
        return this.otherSex;
    }

    public byte getType() {
        return this.type;
    }

    public byte getSmallType() {
        return this.smallType;
    }

}
