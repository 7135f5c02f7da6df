/*
 * Decodes team packets from the server and sends team requests to it. parse reads the option byte,
 * then switches on the low byte of the packet type; each case reads its fields in wire order,
 * because every decode call takes the next field. A case then updates the shared TeamPlayers
 * roster, shows text through TopMessage, queues a prompt in InteractiveTip, or stores a reply in
 * public fields paired with an ...Enable flag. In this class, members enter TeamPlayers only
 * through 0x09 and 0x25. Later updates by role id expect that member to be present. Each req
 * method builds one Packet and passes it to send.
 */
package net.lorrarix;

import data.team.TeamPlayerInfo;
import data.team.TeamPlayers;

import game.InteractiveTip;
import game.RoleContainer;
import game.events.EventProxy;
import game.message.TopMessage;

import net.ConnPool;
import net.Packet;

import tool.MultiText;

/**
 * 组队处理器
 */
public class TeamHandler extends Handler {

    /**
     * Holds the reply to a join request (0x41) as the packet's option byte, with joinEnable set
     * once it arrives. parse only sets these flags to true and never clears them.
     */
    public byte joinOption;
    public boolean joinEnable;

    /**
     * Holds the option byte of the appoint-captain reply (0x17), flagged by appointEnable.
     */
    public byte appointOption;
    public boolean appointEnable;

    /**
     * Holds the option byte of the kick reply (0x21), flagged by excludeEnable.
     */
    public byte excludeOption;
    public boolean excludeEnable;

    /**
     * Holds the reply to reqToGroup (0x63): its option, the server text and a ready flag. Option 0
     * also sets TeamPlayers.MAX to 8.
     */
    public byte toGroupOption;
    public String toGroupDesc;
    public boolean toGroupEnable;

    /**
     * Holds the reply to a team call (0x53). When callOption is 1, callDesc is also shown through
     * TopMessage.
     */
    public byte callOption;
    public String callDesc;
    public boolean callEnable;

    /**
     * Item assignment mode, which stays -1 until a full sync (0x25) or an accepted change (0x67)
     * stores the server's byte. Only the 0x67 path sets changeAssignType.
     */
    public byte assignType = -1;
    public boolean changeAssignType;

    /**
     * Role id and map name from the last online or offline notice (0x61). They are kept after that
     * member's record has been updated.
     */
    public int role;
    public String newmapName;
    public boolean memberSyncEnable;

    /**
     * Team bonus text, stored already prefixed with 队伍加成：, and the System.currentTimeMillis()
     * value at which it arrived.
     */
    public String teamEffectDesc = "";   //队伍加成
    public long teamEffectTime;

    /**
     * Registers the handler with ConnPool once the superclass constructor has run.
     */
    public TeamHandler(int procotolType) {
        super(procotolType);
        ConnPool.register(this);
    }

    @Override
    public void parse(Packet recvPacket) {
        // The option byte is read once, up front; many cases branch on it after decoding their
        // body.
        byte option = recvPacket.getOption();
        // 协议号
        int pst = recvPacket.getType() & 0xff;
        // Only the low byte of the type picks the case, so 0x0925 and 0x0125 both reach case 0x25.
        // Unmatched values read nothing.
        switch (pst) {
            case 0x01: {// 提示信息
                String tip = recvPacket.decodeString();
                TopMessage.getInstance().add(tip);
            }
            break;

            case 0x03: {// 收到别人组队邀请
                int roleid = recvPacket.decodeInt();
                String name = recvPacket.decodeString();
                byte race = recvPacket.decodeByte();
                byte prof = recvPacket.decodeByte();
                byte head = recvPacket.decodeByte();
                byte sex = recvPacket.decodeByte();
                int level = recvPacket.decodeInt();
                String desc = recvPacket.decodeString();
                // Head is decoded before sex but passed after it. The prompt is built with first
                // argument 0 and carries the inviter's description.
                InteractiveTip.getInstance().put(EventProxy.createReceiveInvite((byte) 0, roleid, name, race, prof, sex, head, level, desc));
            }
            break;

            case 0x05: {// 邀请回复提示信息
                String judgetip = recvPacket.decodeString();
                TopMessage.getInstance().add(judgetip);
            }
            break;

            case 0x07: {//被邀请回复
                StringBuffer sb = new StringBuffer();
                String captionname = recvPacket.decodeString();
                // Option 0 builds the accepted text and 1 the refused text. The name is decoded
                // before branching because it comes first in the body either way.
                if (option == 0) {
                    sb.append(captionname).append("接受了你的组队邀请。");
                } else if (option == 1) {
                    sb.append(captionname).append("拒绝了你的组队邀请。");
                }
                TopMessage.getInstance().add(sb.toString());

            }
            break;

            case 0x09: {// 同步加入（或者有新人加入）
                // TeamPlayerInfo.read takes one member record. The member goes into the roster
                // before the joined message is built from its name.
                TeamPlayerInfo player = TeamPlayerInfo.read(recvPacket);
                TeamPlayers.getInstance().put(player);
                StringBuffer sb = new StringBuffer();
                sb.append(player.name).append("加入了队伍！");
                TopMessage.getInstance().add(sb.toString());
            }
            break;
            case 0x11: {//刷新所在地图
                // Changes only mapName on the member's existing roster record, found by role id.
                int posiroleid = recvPacket.decodeInt();
                String mapname = recvPacket.decodeString();
                TeamPlayerInfo posiplayer = TeamPlayers.getInstance().getByRoleID(posiroleid);
                posiplayer.mapName = mapname;
            }
            break;
            case 0x13: {//队员升级刷新等级
                // Changes only the level on the member's existing roster record.
                int playerroleid = recvPacket.decodeInt();
                int playerlevel = recvPacket.decodeInt();
                TeamPlayerInfo membplayer = TeamPlayers.getInstance().getByRoleID(playerroleid);
                membplayer.level = playerlevel;
            }
            break;

            case 0x15: {//队员退出
                // The member is looked up before anything is removed, so its name is still there
                // for the message.
                int quitroleid = recvPacket.decodeInt();
                TeamPlayerInfo quitplayer = TeamPlayers.getInstance().getByRoleID(quitroleid);
                // Option 2 empties the whole roster. Only options 0 and 1 append text below.
                if (option == 2) {
                    TeamPlayers.getInstance().clean();
                }
                if (quitplayer != null) {
                    StringBuffer sb = new StringBuffer();
                    // Option 0 removes just that member. Option 1 means the team broke up, so the
                    // roster is cleared instead.
                    if (option == 0) {
                        TeamPlayers.getInstance().deleteByRoleID(quitroleid);
                        sb.append(quitplayer.name).append("离开了队伍。");
                    } else if (option == 1) { //队员退出的时候队伍解散
                        TeamPlayers.getInstance().clean();
                        sb.append(quitplayer.name).append("离开了队伍，队伍解散。");
                    }
                    TopMessage.getInstance().add(sb.toString());
                }
            }
            break;

            case 0x17: {//任命队长返回
                // Only stores the reply; no body is decoded.
                appointOption = option;
                appointEnable = true;
            }
            break;

            case 0x19: {//任命队长
                // Reads the new captain's id, then clears isCaptain on the current captain's
                // record and sets it on the new one. Both records are taken from the roster.
                int captionroleid = recvPacket.decodeInt();
                TeamPlayerInfo oldp = TeamPlayers.getInstance().getCaption();
                TeamPlayerInfo newp = TeamPlayers.getInstance().getByRoleID(captionroleid);
                oldp.isCaptain = 0;
                newp.isCaptain = 1;
                // A name whose id matches the local hero is replaced by 你. Example: with option 0,
                // old captain A and new captain you, the text is A将队长委任给了你. Any other option gives
                // 你现在是队长。 for the same case.
                int meid = RoleContainer.getIns().getHero().getId();
                StringBuffer sb = new StringBuffer();
                if (option == 0) {
                    sb.append(oldp.roleId == meid ? "你" : oldp.name).append("将队长委任给了").append(newp.roleId == meid ? "你" : newp.name);
                } else {
                    sb.append(newp.roleId == meid ? "你" : newp.name).append("现在是队长。");
                }
                TopMessage.getInstance().add(sb.toString());
            }
            break;

            case 0x21: {//踢出返回
                excludeOption = option;
                excludeEnable = true;
            }
            break;

            case 0x23: {//踢出队员或被踢出
                // Option 0 means another member was kicked, and only that member is removed.
                // Option 1 means the kick also dissolved the team. Any other option means the
                // local player was kicked. The last two clear the roster. Nothing happens when the
                // id is not in the roster.
                int kickroleid = recvPacket.decodeInt();
                TeamPlayerInfo kicknewp = TeamPlayers.getInstance().getByRoleID(kickroleid);
                if (kicknewp != null) {
                    StringBuffer sb = new StringBuffer();
                    if (option == 0) {
                        sb.append(kicknewp.name).append("被踢出了队伍。");
                        TeamPlayers.getInstance().deleteByRoleID(kicknewp.roleId);
                    } else if (option == 1) { //队员被踢的情况下队伍解散
                        sb.append(kicknewp.name).append("被踢出了队伍，队伍解散。");
                        TeamPlayers.getInstance().clean();
                    } else { //自己被踢的情况
                        TeamPlayers.getInstance().clean();
                        sb.append("你被踢出了队伍。");
                    }
                    TopMessage.getInstance().add(sb.toString());
                }
            }
            break;

            case 0x25: {//同步队伍
                // A full sync replaces the roster: it is cleared first, then each decoded member
                // is put back in.
                TeamPlayers.getInstance().clean();
                byte teammodule = recvPacket.decodeByte();
                // Module value 1 sets the static TeamPlayers.MAX to 8; any other value leaves MAX
                // as it was.
                if (teammodule == 1) {
                    TeamPlayers.MAX = 8;
                }
                // The assignment mode and member count come before the member records, so both
                // bytes must be read before the loop.
                assignType = recvPacket.decodeByte();
                byte count = recvPacket.decodeByte();
                for (int i = 0; i < count; i++) {
                    TeamPlayerInfo teamplayer = TeamPlayerInfo.read(recvPacket);
                    TeamPlayers.getInstance().put(teamplayer);
                }
            }
            break;
            case 0x41: {
                // Join request reply: stores the option and raises the flag, with no body read.
                joinOption = option;
                joinEnable = true;
            }
            break;

            case 0x43: {//收到加入请求
                // The request fields arrive as level, profession, name, but createReceiveJoin
                // takes them as name, profession, level.
                int recelevel = recvPacket.decodeInt();
                byte receprof = recvPacket.decodeByte();
                String recename = recvPacket.decodeString();
                EventProxy eb = EventProxy.createReceiveJoin((byte) 0, recename, receprof, recelevel);
                InteractiveTip.getInstance().put(eb);
            }
            break;

            case 0x45: {//加入请求提示信息
                String jointip = recvPacket.decodeString();
                TopMessage.getInstance().add(jointip);
            }
            break;

            case 0x47: {//加入请求回复
                StringBuffer sb = new StringBuffer();
                String joinresname = recvPacket.decodeString();
                // The options are 0 accepted, 1 refused, 2 target team full and 3 recruiting
                // ended. Only 0 and 1 use the decoded name.
                if (option == 0) {
                    sb.append(joinresname).append("接受了你的加入请求。");
                } else if (option == 1) {
                    sb.append(joinresname).append("拒绝了你的加入请求。");
                } else if (option == 2) {
                    sb.append("对方队伍已满。");
                } else if (option == 3) {
                    sb.append("对方已招募结束。");
                }
                TopMessage.getInstance().add(sb.toString());
            }
            break;

            case 0x51: {
                // Each packet replaces the earlier bonus text and restamps the time, so
                // teamEffectTime marks the latest update.
                String incdesc = recvPacket.decodeString();
                StringBuffer sb = new StringBuffer();
                sb.append("队伍加成：");
                sb.append(incdesc);
                teamEffectDesc = sb.toString();
                teamEffectTime = System.currentTimeMillis();
            }
            break;

            case 0x53: {//响应组队呼叫
                callOption = option;
                // callDesc is always decoded here but shown only when the option is 1.
                callDesc = recvPacket.decodeString();
                if (option == 1) {//如果可以则显示一条信息
                    TopMessage.getInstance().add(callDesc);
                }
                callEnable = true;
            }
            break;

            case 0x55: {//组队被呼叫
                // Reads caller name, profession, level, map name and a mode byte. The description
                // shows the map in one colour and, when the mode byte is 1, adds [英雄模式] in a
                // second colour.
                String reqcallname = recvPacket.decodeString();
                byte reqcallprof = recvPacket.decodeByte();
                int reqcalllevel = recvPacket.decodeInt();
                String mapName = recvPacket.decodeString();
                byte fbtype = recvPacket.decodeByte();

                StringBuffer sbdes = new StringBuffer();
                sbdes.append(MultiText.getColorString(0xffff00, mapName));
                if (fbtype == 1)
                    sbdes.append(MultiText.getColorString(0xffff, "[英雄模式]"));
                // Uses the createReceiveInvite overload without role id, race, sex or head,
                // passing 7 as its first argument.
                InteractiveTip.getInstance().put(EventProxy.createReceiveInvite((byte) 7, reqcallname, reqcallprof, reqcalllevel, sbdes.toString()));
            }
            break;

            case 0x57: {//响应呼叫地点
                // Only options 1 and above carry a string, so option 0 decodes nothing.
                if (option >= 1) {
                    String resjudgedesc = recvPacket.decodeString();
                    TopMessage.getInstance().add(resjudgedesc);
                }
            }
            break;

            case 0x59: {//呼叫结果提示信息
                String callresultdesc = recvPacket.decodeString();
                TopMessage.getInstance().add(callresultdesc);
            }
            break;

            case 0x61: {
                // The role id and map name are always read and kept. Option 1 marks that member
                // online at the new map. Any other option marks them offline and replaces the map
                // name with 离线.
                role = recvPacket.decodeInt();
                newmapName = recvPacket.decodeString();
                if (option == 1) {   //1表示上线返回0表示下线
                    TeamPlayers.getInstance().getByRoleID(role).setIsonline((byte) 1);
                    TeamPlayers.getInstance().getByRoleID(role).setMapName(newmapName);
                } else {
                    TeamPlayers.getInstance().getByRoleID(role).setIsonline((byte) 0);
                    TeamPlayers.getInstance().getByRoleID(role).setMapName("离线");
                }
            }
            break;

            case 0x63: {
                // Reads the option again from the packet, so toGroupOption equals option.
                toGroupOption = recvPacket.getOption();
                if (toGroupOption == 0) {
                    TeamPlayers.MAX = 8;
                }

                toGroupDesc = recvPacket.decodeString();
                toGroupEnable = true;
            }
            break;

            case 0x65: {//解散队伍
                // Dissolving resets TeamPlayers.MAX to 8 and shows the server text; the roster is
                // not cleared here.
                TeamPlayers.MAX = 8;
                TopMessage.getInstance().add(recvPacket.decodeString());
            }
            break;

            case 0x67: {
                // Option 0 means the change went through and carries the new mode byte. Option 1
                // carries a message. Other options decode nothing.
                byte result = option;
                switch (result) {
                    case 0:
                        assignType = recvPacket.decodeByte();
                        changeAssignType = true;
                        break;
                    case 1:
                        TopMessage.getInstance().add(recvPacket.decodeString());
                        break;
                }
            }
            break;
        }
    }

    /**
     * Sends the requested assignment mode in the option byte, with no body; 2406 is 0x0966 written
     * in decimal.
     */
    public void reqChangeAssignType(byte type) {
        Packet sPacket = new Packet();
        sPacket.setType(2406);
        sPacket.setOption(type);
        this.send(sPacket);
    }


    /**
     * Answers a received join request, with the judge byte as the option.
     */
    public void reqJudgeJoin(byte judge) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0944);
        sPacket.setOption(judge);
        this.send(sPacket);
    }


    public void reqJoin(int recruitid) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0940);
        // Requests that carry a single int id size the body to exactly 4 bytes before entering it.
        sPacket.setBody(new byte[4]);
        sPacket.enter(recruitid);
        this.send(sPacket);
    }


    public void reqExclude(int otherid) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0920);
        sPacket.setBody(new byte[4]);
        sPacket.enter(otherid);
        this.send(sPacket);
    }


    public void reqAppoint(int otherid) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0916);
        sPacket.setBody(new byte[4]);
        sPacket.enter(otherid);
        this.send(sPacket);
    }


    /**
     * Leaving the team needs only the packet type.
     */
    public void reqExit() {
        Packet sPacket = new Packet();
        sPacket.setType(0x0914);
        this.send(sPacket);
    }


    /**
     * Answers a team invite; the judge byte goes in the option.
     */
    public void reqJudgeInvite(byte judge) {
        Packet sPacket = new Packet();
        sPacket.setType(0x0904);
        sPacket.setOption(judge);
        this.send(sPacket);
    }


    /**
     * 2304 is 0x0900 in decimal. The option is set to 0 explicitly, and the 4-byte body holds the
     * target's id.
     */
    public void reqInvite(int otherid) {
        Packet sPacket = new Packet();
        sPacket.setType(2304);
        sPacket.setOption((byte) 0);
        sPacket.setBody(new byte[4]);
        sPacket.enter(otherid);
        this.send(sPacket);
    }


    /**
     * Built with the Packet(int) constructor and sent without a body.
     */
    public void reqToGroup() {//自由组队
        Packet sPacket = new Packet(98);
        this.send(sPacket);
    }

    public void reqCall(int otherid) {//召唤组员传送
        Packet sPacket = new Packet();
        sPacket.setType(0x0952);
        sPacket.enter(otherid);
        this.send(sPacket);
    }

    /**
     * Sends a member's answer to a call, carried in the option byte.
     */
    public void reqJudgeCall(byte judge) {//队员回复传送召唤
        Packet sPacket = new Packet();
        sPacket.setType(0x0956);
        sPacket.setOption(judge);
        this.send(sPacket);
    }
}
