/*
 * Static access point for the game connection and the per-feature packet handlers. One SocketConn
 * and each handler are created on first request and then reused; each handler is built with the
 * number that parsePacket(Packet) matches against the high byte of an incoming type, so the two
 * must be kept in step. send stamps the hero ID and queues the packet on the write thread. Request
 * and reply are paired through a Hashtable keyed by a byte callback ID: putCallback tags the
 * outgoing packet and stores the callback, and parseCallback finds it from the reply, removes it
 * and runs it once.
 */
package net;

import java.util.Hashtable;

import net.lorrarix.ActivityHandler;
import net.lorrarix.AthlHandler;
import net.lorrarix.BankHandler;
import net.lorrarix.BattleHandler;
import net.lorrarix.ChatHandler;
import net.lorrarix.CondottiereHandler;
import net.lorrarix.ConsignHandler;
import net.lorrarix.FactionHandler;
import net.lorrarix.FriendHandler;
import net.lorrarix.Handler;
import net.lorrarix.ItemHandler;
import net.lorrarix.KillHandler;
import net.lorrarix.LoginHandler;
import net.lorrarix.MapHandler;
import net.lorrarix.NpcHandler;
import net.lorrarix.OffLineHandler;
import net.lorrarix.QuestHandler;
import net.lorrarix.RechargeHandler;
import net.lorrarix.ResHandler;
import net.lorrarix.RoleHandler;
import net.lorrarix.RoundHandler;
import net.lorrarix.ShopHandler;
import net.lorrarix.SkillHandler;
import net.lorrarix.SmithHandler;
import net.lorrarix.TeamHandler;
import net.lorrarix.TradeHandler;
import net.lorrarix.WelcomeHandler;
import net.valroza.SocketConn;
import net.valroza.WriteThread;

public class ConnPool {

    /**
     * Created lazily by getGameConn; stop, setNetTimeout and getSize, and so isIdle, read this
     * field directly, so getGameConn must have run first.
     */
    private static SocketConn gameConn;

    private static ItemHandler itemHandler;
    private static OffLineHandler offLineHandler;
    private static MapHandler mapHandler;
    private static RoleHandler roleHandler;
    private static WelcomeHandler welcomeHandler;
    private static ResHandler resHandler;
    private static SkillHandler skillHandler;
    private static ChatHandler chatHandler;
    private static BattleHandler battleHandler;
    private static NpcHandler npcHandler;
    private static QuestHandler questHandler;
    private static TeamHandler teamHandler;
    private static FriendHandler friendHandler;
    private static TradeHandler tradeHandler;
    private static RoundHandler roundHandler;
    private static LoginHandler loginHandler;
    private static ConsignHandler consignHandler;
    private static CondottiereHandler conHandler;
    private static KillHandler killHandler;
    private static RechargeHandler rechargeHandler;
    private static FactionHandler factionHandler;
    private static SmithHandler smithHandler;
    private static ShopHandler shopHandler;
    private static AthlHandler athlHandler;
    private static ActivityHandler activityHandler;
    private static BankHandler bankHandler;

    /**
     * Pending callbacks keyed by Byte callback ID; an entry is removed when its reply arrives, and
     * close clears them all at once.
     */
    private static Hashtable callbacks = new Hashtable();
    /**
     * Last issued callback ID; putCallback keeps it in the even range 2 to 100, so it stays
     * positive within a byte.
     */
    private static byte callbackID = 0;

    public static SocketConn getGameConn(){
        if(gameConn  == null)
            gameConn = new SocketConn();
        return gameConn;
    }

    public static void checkTimeout(){
        getGameConn().checkTimeout();
    }

    public static void close(){
        // Pending callbacks are dropped first, so replies to requests made before the close find
        // no entry in parseCallback.
        callbacks.clear();
        getGameConn().close();
    }

    public static void stop(){
        gameConn.stopRun();
    }

    public static void parsePacket(){
        getGameConn().parsePacket();
    }

    public static void putCallback(Packet out, IPacketCallback callback){
        // The modulo then increment steps by two and wraps: from 0 the IDs run 2, 4, ... 98, then
        // (98+1)%100+1 = 100, then (100+1)%100+1 = 2. Zero never appears, which parseCallback
        // reads as no callback. After 50 calls an ID repeats, and Hashtable.put replaces any
        // callback still waiting under it.
        callbackID = (byte) ((callbackID + 1) % 100);
        callbackID ++;
        out.setCallbackID(callbackID);
        callbacks.put(new Byte(callbackID), callback);
    }

    /**
     * An ID of zero or below means the reply carries no callback. The entry is removed before the
     * call, so each registered callback runs at most once, and an unknown ID is ignored.
     */
    public static void parseCallback(Packet in){
        if(in.getCallbackID() > 0){
            Byte key = new Byte(in.getCallbackID());
            Object obj = callbacks.get(key);
            callbacks.remove(key);
            if(obj != null) {
                IPacketCallback callback = (IPacketCallback)obj;
                callback.responseCallback(in);
            }
        }
    }

    public static boolean isNetTimeout(){
        return getGameConn().isNetTimeout();
    }

    public static void setNetTimeout(boolean timeout){
        gameConn.setNetTimeout(timeout);
    }

    /**
     * Each handler getter builds its handler on the first call and returns the same instance
     * afterwards; the constructor argument, here 3, is the packet group number matched in
     * parsePacket(Packet).
     */
    public static ItemHandler getItemHandler() {
        if(itemHandler == null)
            itemHandler = new ItemHandler(3);
        return itemHandler;
    }

    public static OffLineHandler getOffLineHandler() {
        if(offLineHandler == null)
            offLineHandler = new OffLineHandler(21);
        return offLineHandler;
    }

    public static MapHandler getMapHandler() {
        if(mapHandler == null)
            mapHandler = new MapHandler(88);
        return mapHandler;
    }

    public static RoleHandler getRoleHandler() {
        if(roleHandler == null)
            roleHandler = new RoleHandler(2);
        return roleHandler;
    }

    public static WelcomeHandler getWelcomeHandler() {
        if(welcomeHandler == null)
            welcomeHandler = new WelcomeHandler(0);
        return welcomeHandler;
    }

    /**
     * Group 255 is reached in parsePacket(Packet) by shifting the int type right by 8, so for
     * example a type of 0xFF01 gives 255.
     */
    public static ResHandler getResHandler() {
        if(resHandler == null)
            resHandler = new ResHandler(255);
        return resHandler;
    }

    public static SkillHandler getSkillHandler() {
        if(skillHandler == null)
            skillHandler = new SkillHandler(4);
        return skillHandler;
    }
    public static ChatHandler getChatHandler() {
        if(chatHandler == null)
            chatHandler = new ChatHandler(238);
        return chatHandler;
    }


    public static BattleHandler getBattleHandler(){
        if(battleHandler == null)
            battleHandler = new BattleHandler(115);
        return battleHandler;
    }

    public static NpcHandler getNpcHandler(){
        if(npcHandler == null)
            npcHandler = new NpcHandler(5);
        return npcHandler;
    }

    public static QuestHandler getQuestHandler(){
        if(questHandler == null)
            questHandler = new QuestHandler(7);
        return questHandler;
    }

    public static TeamHandler getTeamHandler(){
        if(teamHandler == null)
            teamHandler = new TeamHandler(9);
        return teamHandler;
    }

    public static FriendHandler getFriendHandler(){
        if(friendHandler == null)
            friendHandler = new FriendHandler(13);
        return friendHandler;
    }

    public static TradeHandler getTradeHandler(){
        if(tradeHandler == null)
            tradeHandler = new TradeHandler(11);
        return tradeHandler;
    }

    public static RoundHandler getRoundHandler(){
        if(roundHandler == null)
            roundHandler = new RoundHandler(16);
        return roundHandler;
    }

    public static LoginHandler getLoginHandler(){
        if(loginHandler == null)
            loginHandler = new LoginHandler(128);
        return loginHandler;
    }

    public static ConsignHandler getConsignHandler(){
        if(consignHandler == null)
            consignHandler = new ConsignHandler(14);
        return consignHandler;
    }

    public static CondottiereHandler getCondottiereHandler(){
        if(conHandler == null)
            conHandler = new CondottiereHandler(15);
        return conHandler;
    }

    public static KillHandler getKillHandler(){
        if(killHandler == null)
            killHandler = new KillHandler(17);
        return killHandler;
    }

    public static RechargeHandler getRechargeHandler(){
        if(rechargeHandler == null)
            rechargeHandler = new RechargeHandler(18);
        return rechargeHandler;
    }

    public static FactionHandler getFactionHandler(){
        if(factionHandler == null)
            factionHandler = new FactionHandler(19);
        return factionHandler;
    }

    public static AthlHandler getAthlHandler(){
        if(athlHandler == null)
            athlHandler = new AthlHandler(22);
        return athlHandler;
    }

    public static SmithHandler getSmithHandler(){
        if(smithHandler == null)
            smithHandler = new SmithHandler(20);
        return smithHandler;
    }

    public static ShopHandler getShopHandler(){
        if(shopHandler == null)
            shopHandler = new ShopHandler(12);
        return shopHandler;
    }

    public static ActivityHandler getActivityHandler(){
        if(activityHandler == null)
            activityHandler = new ActivityHandler(23);
        return activityHandler;
    }

    public static BankHandler getBankHandler(){
        if(bankHandler == null)
            bankHandler = new BankHandler(24);
        return bankHandler;
    }

    public static void register(Handler handler){
    }

    /**
     * Idle means fewer than two packets are waiting in the write queue; with no write thread
     * getSize reports 999, so this returns false.
     */
    public static boolean isIdle(){
        return getSize() < 2;
    }

    public static int getSize(){
        int size;
        // A missing write thread is reported as 999 rather than 0, so callers never read it as an
        // empty queue.
        WriteThread write = gameConn.writeThread;
        if(write != null) {
            size = write.getQueueSize();
        } else {
            size = 999;
        }
        return size;
    }

    public static void cleanFactionHandler(){
        // The faction handler is only dropped here; the next getFactionHandler call builds a fresh
        // one.
        factionHandler = null;
    }

    public static void cleanShopHandler(){
        // Unlike cleanFactionHandler, this creates a new shop handler straight away.
        shopHandler = null;
        getShopHandler();
    }

    public static void send(Packet out){
        // Every outgoing packet is stamped with the hero ID from WriteThread before it is queued,
        // and the connection's write thread must already exist.
        out.setId(WriteThread.getHeroID());
        getGameConn().writeThread.handleClientRequest(out);
    }

    public static void parsePacket(Packet in)
    {
        // A type of -1 is skipped without reaching any handler.
        if(in.getType() == -1)
            return;
        int t = in.getType();
        // the high byte of the packet type selects the handler
        int bt = t >> 8;
        // For example, type 0x0305 gives 3 and goes to the item handler, and 0xEE01 gives 238 and
        // goes to chat; the whole packet, low byte included, is passed on.
        switch(bt) {
        case 2:
            getRoleHandler().parse(in);
            break;

        case 3:
            getItemHandler().parse(in);
            break;

        case 88:
            getMapHandler().parse(in);
            break;

        case 0:
            getWelcomeHandler().parse(in);
            break;

        case 9:
            getTeamHandler().parse(in);
            break;

        case 5:
            getNpcHandler().parse(in);
            break;

        case 7:
            getQuestHandler().parse(in);
            break;

        case 4:
            getSkillHandler().parse(in);
            break;

        case 238:
            getChatHandler().parse(in);
            break;

        case 13:
            getFriendHandler().parse(in);
            break;

        case 11:
            getTradeHandler().parse(in);
            break;

        case 16:
            getRoundHandler().parse(in);
            break;

        case 128:
            getLoginHandler().parse(in);
            break;

        case 14:
            getConsignHandler().parse(in);
            break;

        case 15:
            getCondottiereHandler().parse(in);
            break;

        case 17:
            getKillHandler().parse(in);
            break;

        case 18:
            getRechargeHandler().parse(in);
            break;
            
        case 19:
            getFactionHandler().parse(in);
            break;

        case 20:
            getSmithHandler().parse(in);
            break;

        case 21:
            getOffLineHandler().parse(in);
            break;

        case 22:
            getAthlHandler().parse(in);
            break;

        case 23:
            getActivityHandler().parse(in);
            break;
            
        case 24:
            getBankHandler().parse(in);
            break;

        case 12:
            getShopHandler().parse(in);
            break;

        case 115:
            getBattleHandler().parse(in);
            break;

        case 255:
            getResHandler().parse(in);
            break;
        // Groups with no case here, such as 1, 6, 8 or 10, are dropped without notice.
        default:
            break;
        }

    }
}
