/*
 * Handles the packets exchanged before play: version errors, login, registration, the role list,
 * role creation and deletion, entering the game and notices. parse switches on the low byte of the
 * packet type. Most cases store the option and decoded data in public fields and set the matching
 * ...Enable flag. Entering the game with option 0 also loads Ability and RoleData into
 * RoleContainer's hero. Each req method builds one Packet and sends it, sizing the body from the
 * encoded strings plus the fixed fields. A successful role creation (0x17) increments the count in
 * rolesData, so a role list (0x15) must have arrived first.
 */
package net.lorrarix;

import common.Consts;

import data.Ability;
import data.RoleData;
import data.welcome.BbsData;
import data.welcome.BbsInfoData;
import data.welcome.CreateHero;
import data.welcome.DataRolesList;

import game.RoleContainer;
import game.role.RoleHero;

import net.ConnPool;
import net.Encoder;
import net.Packet;

/**
 * 等待连接用户
 */
public class WelcomeHandler extends Handler {

    //登陆
    public byte loginOption;
    /**
     * loginJobDesc holds the strings sent with login options 0 to 2; for higher options it keeps
     * its previous contents.
     */
    public boolean loginEnable;
    public String[] loginJobDesc;

    //注册
    public byte registerOption;
    public boolean registerEnable;

    // 角色列表
    public boolean rolesEnable;
    /**
     * Rebuilt from each 0x15 packet, and also changed by a successful role creation.
     */
    public DataRolesList rolesData;

    // 创建角色
    public CreateHero createHero;

    // 进入游戏
    public byte joinGameOption;
    /**
     * A joinGameOption of 0 means the hero's data was loaded before the flag was set.
     */
    public boolean joinGameEnable;

    // 删除角色
    public byte deleteRoleOption;
    public boolean deleteRoleEnable;

    // 版本错误
    public boolean versionErrorEnable;


    // 公告信息
    public BbsData bbs;

    // 公告详细信息
    public BbsInfoData bbsInfo;

    public WelcomeHandler(int procotolType) {
        super(procotolType);
        ConnPool.register(this);
    }

    @Override
    public void parse(Packet recvPacket) {
        byte option = recvPacket.getOption();
        // 协议号
        int pst = recvPacket.getType() & 0xff;
        switch (pst) {
            case 0x00:
                // A version error carries nothing but the flag.
                versionErrorEnable = true;
                break;
            case 0x11://登陆
                loginOption = option;
                // Options 0 to 2 carry a count byte followed by that many strings.
                if (option <= 2) {
                    byte count = recvPacket.decodeByte();
                    loginJobDesc = new String[count];
                    for (byte i = 0; i < count; i++) {
                        loginJobDesc[i] = recvPacket.decodeString();
                    }
                }
                loginEnable = true;
                break;
            case 0x13://注册
                registerOption = option;
                registerEnable = true;
                break;
            case 0x15:// 角色信息
                // DataRolesList decodes the rest of the packet itself, given the option.
                rolesData = new DataRolesList(option, recvPacket);
                rolesEnable = true;
                break;
            case 0x17:// 创建角色
                createHero = new CreateHero(option, recvPacket);
                // On success the cached list's rolesCount is incremented, so rolesData must
                // already be set by 0x15. No enable flag is raised; only createHero is replaced.
                if (option == 0) {
                    rolesData.rolesCount++;
                }
                break;

            case 0x19://进入游戏
                if (option == 0) {
                    RoleHero hero = RoleContainer.getIns().getHero();

                    // The read order is fixed: Ability first, because its level and the hero's
                    // type are needed to read RoleData. The talk-ban byte follows, and a value of
                    // 1 sets Consts.FORBIDTALK.
                    Ability abt = Ability.read(recvPacket);
                    RoleData rd = RoleData.read(recvPacket, abt.level, hero.getType());
                    Consts.FORBIDTALK = recvPacket.decodeByte() == 1;

                    // Hp and mp limits are copied from the ability into the role data, and current
                    // hp and mp start full.
                    rd.setHpMax(abt.getMaxLife());
                    rd.setHpBase(abt.baseLife);
                    rd.setHpPer(abt.perLife);
                    rd.setMpMax(abt.getMaxMana());
                    rd.setMpBase(abt.baseMana);
                    rd.setMpPer(abt.perMana);
                    rd.setCurrentHp(abt.getMaxLife());
                    rd.setCurrentMp(abt.getMaxMana());

                    hero.setAbility(abt);
                    hero.setData(rd);
                }
                // Option and flag are set for every result, including ones where nothing was
                // decoded.
                joinGameOption = option;
                joinGameEnable = true;
                break;

            case 0x25://删除角色
                deleteRoleOption = option;
                deleteRoleEnable = true;
                break;
            case 0x27:
                // The notice list and notice detail replace the previous objects and raise no
                // flag.
                bbs = new BbsData(recvPacket);
                break;
            case 0x29:
                bbsInfo = new BbsInfoData(option, recvPacket);
                break;
            default:

        }
    }


    /**
     * Sends type 48 with no body.
     */
    public void reqStop() {
        Packet sPacket = new Packet();
        sPacket.setType(48);
        this.send(sPacket);
    }

    /**
     * 查看公告
     */
    public void reqBbsInfo(short bbsid) {
        Packet sPacket = new Packet();
        sPacket.setType(40);
        // The 2-byte body holds the short notice id.
        sPacket.setBody(new byte[2]);
        sPacket.enter(bbsid);
        this.send(sPacket);
    }

    /**
     * 删除角色
     */
    public void reqDeleteRole(int roleid) {
        Packet sPacket = new Packet();
        sPacket.setType(36);
        sPacket.setBody(new byte[4]);
        sPacket.enter(roleid);
        this.send(sPacket);
    }


    /**
     * 用户登陆
     */
    public void reqLogin(int loginid, String verify, int roleid,
                         byte mobile, byte series) {
        Packet sPacket = new Packet();
        // 设置协议号
        sPacket.setType(0x10);
        // In this class only the login packet sets a version byte, here 2.
        sPacket.setVersion((byte) 2);

        byte[] b1 = Encoder.getBytes(verify);
        // The 13 fixed bytes cover the fields entered around the verify bytes: two ints, three
        // single bytes and Consts.COCODE. The body size must match everything entered.
        short blength = (short) (b1.length + 13);

        sPacket.setBody(new byte[blength]);
        sPacket.enter(loginid);

        sPacket.enter(b1);
        sPacket.enter(roleid);
        sPacket.enter(mobile);
        sPacket.enter(series);
        sPacket.enter(Consts.COCODE);
        sPacket.enter((byte) 0);
        this.send(sPacket);
    }

    /**
     * 注册账号
     */
    public void reqRegister(String account, String password, String password1) {
        byte[] bytes1 = Encoder.getBytes(account);
        byte[] bytes2 = Encoder.getBytes(password);
        byte[] bytes3 = Encoder.getBytes(password1);

        Packet sPacket = new Packet();
        // 设置协议号
        sPacket.setType(0x12);
        // 设置体长度
        sPacket.setBody(new byte[bytes1.length + bytes2.length
                + bytes3.length]);
        // The body is the three encoded strings back to back, so any framing Encoder.getBytes adds
        // is counted in the array lengths.
        sPacket.enter(bytes1);
        sPacket.enter(bytes2);
        sPacket.enter(bytes3);
        this.send(sPacket);

    }

    /**
     * 进入游戏
     */
    public void reqJoinGame(int roleid) {
        Packet sPacket = new Packet();
        // 设置协议号
        sPacket.setType(0x18);
        // The role id travels in the packet's id field, not in the body.
        sPacket.setId(roleid);
        this.send(sPacket);
    }

    /**
     * 解析IP地址
     */
    public String decodeIP(Packet recvPacket) {
        // The address is read at the current pointer, and the length byte is then read at that
        // same position, so this relies on readServerIP leaving the pointer in place.
        String result = Encoder.readServerIP(recvPacket.getPointer(),
                recvPacket.getBody());
        int length = recvPacket.getBody()[recvPacket.getPointer()];
        // Java bytes are signed, so adding 256 maps the length to 0 to 255; for example, -56
        // becomes 200. The pointer then moves past length + 2 bytes.
        if (length < 0) {
            length += 256;
        }
        recvPacket.skip(length + 2);
        return result;
    }

    /**
     * 获取角色列表
     */
    public void reqRoles() {
        Packet sPacket = new Packet();
        // 设置协议号
        sPacket.setType(0x14);
        this.send(sPacket);

    }

    /**
     * apply Create Role
     */
    public void reqCreateHero(String heroName, byte race, byte pro, byte sex,
                              byte head) {
        Packet sPacket = new Packet();
        // 设置协议号
        sPacket.setType(0x16);
        byte[] b2 = Encoder.getBytes(heroName);

        // Six single bytes follow the name: race, profession, head, sex, then Consts.MOBILE_ID and
        // Consts.SERIES. Head is entered before sex, the reverse of the parameter order.
        sPacket.setBody(new byte[b2.length + 6]);
        sPacket.enter(b2);
        sPacket.enter(race);
        sPacket.enter(pro);
        sPacket.enter(head);
        sPacket.enter(sex);
        sPacket.enter(Consts.MOBILE_ID);
        sPacket.enter(Consts.SERIES);
        this.send(sPacket);
    }


    public void reqExitGame(boolean closeconn, short x, short y, byte direct) {
        Packet sPacket = new Packet();
        sPacket.setType(32);
        // Option 0 asks to close the connection and 1 keeps it open. The 5-byte body holds the
        // short x and y and the byte direction.
        sPacket.setOption((byte) (closeconn ? 0 : 1));
        sPacket.setBody(new byte[5]);

        sPacket.enter(x);
        sPacket.enter(y);
        sPacket.enter(direct);

        this.send(sPacket);
    }
}
