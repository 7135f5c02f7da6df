/*
 * Decodes trade packets from the server and sends trade requests. parse switches on the low byte
 * of the packet type and reads each case's fields in wire order. Invites go to InteractiveTip as
 * prompts. Accepted invites fill the static Trade partner fields, set the GameController state to
 * 2 and show a new Trade screen. Prepare, exit and deal replies only store data in public fields
 * and raise the matching ...Enable flag. Each req method builds one Packet and sends it;
 * reqPrepare sizes its body from the item count.
 */
package net.lorrarix;

import activity.user.Trade;

import data.item.ItemValue;

import game.GameController;
import game.InteractiveTip;
import game.UserController;
import game.events.EventManager;
import game.events.EventProxy;
import game.message.TopMessage;

import net.ConnPool;
import net.Packet;

/**
 * 交易处理器
 */
public class TradeHandler extends Handler {

    /**
     * One ready flag per reply kind; parse only ever sets them to true.
     */
    public boolean prepareEnable;
    public boolean prepareNoticeEnable;
    public boolean exitEnable;
    public boolean exitNoticeEnable;
    public boolean dealEnable;
    public boolean dealNoticeEnable;
    public boolean dealResultEnable;

    /**
     * Server text and option from the prepare reply (0x09).
     */
    public String prepareTip;
    public byte prepareOption;

    /**
     * The other side's offer from 0x11: money, item count and decoded items. The array is replaced
     * on every sync.
     */
    public int prepareNoticeMoney;
    public byte prepareNoticeItemCount;
    public ItemValue[] prepareNoticeItems;

    /**
     * Deal reply (0x17). resTip is only read when the option is above 0; otherwise it keeps its
     * earlier text.
     */
    public String resTip;
    public byte dealOption;

    public byte dealResultOption;

    public short prepareItemKey;

    public TradeHandler(int procotolType) {
        super(procotolType);
        ConnPool.register(this);
    }

    @Override
    public void parse(Packet recvPacket) {
        byte option = recvPacket.getOption();
        // 协议号
        int pst = recvPacket.getType() & 0xff;
        switch (pst) {
            case 0x01: {// 提示信息
                String tip = recvPacket.decodeString();
                TopMessage.getInstance().add(tip);
            }
            break;

            case 0x03: {// 收到别人交易邀请
                // Same fields as a team invite without the description. createReceiveInvite gets 1
                // as its first argument and null for the description.
                int roleid = recvPacket.decodeInt();
                String name = recvPacket.decodeString();
                byte race = recvPacket.decodeByte();
                byte prof = recvPacket.decodeByte();
                byte head = recvPacket.decodeByte();
                byte sex = recvPacket.decodeByte();
                int level = recvPacket.decodeInt();
                InteractiveTip.getInstance().put(EventProxy.createReceiveInvite((byte) 1, roleid, name, race, prof, sex, head, level, null));
            }
            break;

            case 0x05: {//回复交易
                // The text is decoded before branching and is shown only when the option is not 0.
                String tip2 = recvPacket.decodeString();
                if (option == 0) {
                    // On acceptance, the pending event from EventManager.get(3, 1) supplies the
                    // partner's name, race, profession, head and sex. If there is no such event,
                    // nothing is opened.
                    EventProxy eb = EventManager.getInstance().get((byte) 3, (byte) 1);
                    if (eb != null) {
                        EventManager.getInstance().remove(eb);
                        EventProxy receiveinvite = eb;
                        Trade.setOtherName(receiveinvite.getOtherName());
                        Trade.otherRace = receiveinvite.otherRace;
                        Trade.setOtherProf(receiveinvite.getOtherProf());
                        Trade.setOtherHead(receiveinvite.getOtherHead());
                        Trade.setOtherSex(receiveinvite.getOtherSex());
                        // The state changes before the Trade screen is shown. Unlike 0x07, this
                        // path does not call destroy().
                        GameController.getInstance().changeState((byte) 2);
                        UserController.getInstance().show(new Trade());
                    }
                } else {
                    TopMessage.getInstance().add(tip2);
                }
            }
            break;

            case 0x07: {//交易邀请回复
                StringBuffer sb = new StringBuffer();
                // The leading int is decoded and dropped only to move past it to the name.
                recvPacket.decodeInt();
                String name = recvPacket.decodeString();
                byte race = recvPacket.decodeByte();
                byte prof = recvPacket.decodeByte();
                byte head = recvPacket.decodeByte();
                byte sex = recvPacket.decodeByte();
                // The pending event (2, 1) is removed whatever the answer.
                EventManager.getInstance().remove((byte) 2, (byte) 1);
                if (option == 0) {    //对方接受交易
                    Trade.setOtherName(name);
                    Trade.otherRace = race;
                    Trade.setOtherProf(prof);
                    Trade.setOtherHead(head);
                    Trade.setOtherSex(sex);
                    GameController.getInstance().destroy();
                    GameController.getInstance().changeState((byte) 2);
                    UserController.getInstance().show(new Trade());
                    // Leaves the switch here, so acceptance adds no TopMessage.
                    break;
                } else if (option == 1) {
                    sb.append(name).append("拒绝了你的交易请求。");
                }
                TopMessage.getInstance().add(sb.toString());
            }
            break;

            case 0x09: {//等待对方准备
                prepareTip = recvPacket.decodeString();
                prepareOption = option;
                prepareEnable = true;
            }
            break;

            case 0x11: {//同步对方交易准备
                prepareNoticeMoney = recvPacket.decodeInt();
                // A count byte comes before the items. Each ItemValue.read takes one item, so the
                // array length matches the count.
                prepareNoticeItemCount = recvPacket.decodeByte();
                prepareNoticeItems = new ItemValue[prepareNoticeItemCount];
                for (int i = 0; i < prepareNoticeItemCount; i++) {
                    prepareNoticeItems[i] = ItemValue.read(recvPacket);
                }
                prepareNoticeEnable = true;
            }
            break;

            case 0x13: {//退出交易
                // Exit, exit notice, deal notice and deal result carry no body; only option and
                // flag are stored.
                exitEnable = true;
            }
            break;

            case 0x15: {//对方退出交易
                exitNoticeEnable = true;
            }
            break;

            case 0x17: {//确认交易
                dealOption = option;
                if (option > 0) {
                    resTip = recvPacket.decodeString();
                }
                dealEnable = true;
            }
            break;

            case 0x19: {//同步确认交易
                dealNoticeEnable = true;
            }
            break;

            case 0x21: {//交易确认结果
                dealResultOption = option;
                dealResultEnable = true;
            }
            break;
        }
    }


    /**
     * Confirms the deal, with no body.
     */
    public void reqDeal() {
        Packet sPacket = new Packet();
        sPacket.setType(0x0B16);
        this.send(sPacket);
    }


    public void reqExit() {
        Packet sPacket = new Packet();
        sPacket.setType(0x0B12);
        this.send(sPacket);
    }


    /**
     * The body is 5 bytes for the int money and the byte count, plus 3 per item for a short key
     * and a byte amount. For example, 2 items give 2*3+5 = 11 bytes. itemskey and itemsCount must
     * each hold at least itemCount entries, paired by index.
     */
    public void reqPrepare(int money, byte itemCount, short[] itemskey, byte[] itemsCount) {
        Packet sPacket = new Packet();

        sPacket.setType(0x0B08);
        sPacket.setBody(new byte[itemCount * 3 + 5]);
        sPacket.enter(money);
        sPacket.enter(itemCount);
        for (int i = 0; i < itemCount; i++) {
            sPacket.enter(itemskey[i]);
            sPacket.enter(itemsCount[i]);
        }
        this.send(sPacket);
    }


    public void reqJudgeInvite(byte judge) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0B04);
        sPacket.setOption(judge);
        this.send(sPacket);
    }


    /**
     * Sends option 0 with a 4-byte body holding the partner's role id.
     */
    public void reqInvite(int otherid) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0B00);
        sPacket.setOption((byte) 0);
        sPacket.setBody(new byte[4]);
        sPacket.enter(otherid);
        this.send(sPacket);
    }
}
