/*
 * Decodes the server's mercenary (condottiere) replies and builds the request packets for them, on
 * top of Handler, and registers itself with ConnPool when constructed. parse switches on the reply
 * type. Some replies update the shared CondottiereRole held by RoleContainer's singleton directly:
 * ability, HP, bag, loyalty and experience. Other replies only store their option or result text
 * in public fields and raise an ...Enable flag that callers poll and later clear. Most request
 * methods send an even type whose reply parse handles as the next odd type, such as 2 then 3 or 16
 * then 17.
 */
package net.lorrarix;

import adapter.SkillsList;

import data.Condottiere.CondottiereAbility;
import data.Condottiere.CondottiereList;
import data.RoleData;
import data.item.EquipItems;
import data.item.ItemValue;
import data.skill.SkillShow;
import data.skill.SkillValue;

import game.RoleContainer;
import game.role.CondottiereRole;

import net.ConnPool;
import net.Packet;

/*网络*/
public class CondottiereHandler extends Handler {

    /**
     * Registers the new handler with ConnPool once the base constructor has run with the protocol
     * type.
     */
    public CondottiereHandler(int procotolType) {
        super(procotolType);
        ConnPool.register(this);
    }

    @Override
    public void parse(Packet in) {
        // The option byte carries the reply status, and in most branches 0 is the case that
        // carries a payload.
        byte option = in.getOption();
        // Masking keeps only the low 8 bits, so a type byte above 127 still matches its unsigned
        // case value instead of a negative number.
        int pst = in.getType() & 0xFF;
        switch (pst) {
            case 9: {
                // Signed byte count of the skill entries that follow. Each entry is read in order
                // by SkillValue.read, and the whole array is then handed to the skill logic to set
                // the equipped skills.
                byte learnCount = in.decodeByte(); // 技能数量

                CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
                SkillValue[] values = new SkillValue[learnCount];

                for (int i = 0; i < learnCount; i++) {
                    values[i] = SkillValue.read(in);
                }

                conRole.getSkillLogic().initSkillEquip(values);
                break;
            }
            case 1:
                // The list is decoded only on option 0, but the flag is raised either way, so
                // callers also see failed replies.
                condottiereListOption = option;
                if (option == 0) {
                    CondottiereList.getIns().read(in);
                }

                reqEmployListEnable = true;
                break;
            case 3:
                engageOption = option;
                engageEnable = true;
                break;
            case 5:
                resCondottiereAbility(in);
                break;
            case 7: {
                // When no role exists yet, an empty one is created, registered through initPet and
                // given a fresh ability, because the equipment below is stored on that ability.
                CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
                if (conRole == null) {
                    conRole = new CondottiereRole();
                    RoleContainer.getIns().initPet(conRole);
                    CondottiereAbility ability = new CondottiereAbility();
                    conRole.setCondottiereAbility(ability);
                    if (conRole.isExist()) {
                        conRole.getBufferLogic().updateBufferEffect();
                        conRole.getCondottiereAbility().initPropValue();
                    }
                }
                // Equipment is decoded whichever branch ran above. A bow weapon also calls
                // SkillsList.getCondottiereSkillbow before the equipment is stored.
                EquipItems equips = EquipItems.readEquips(in);
                if (equips.isWeaponBow()) {
                    SkillsList.getCondottiereSkillbow();
                }
                conRole.getCondottiereAbility().setEquipItems(equips);
                break;
            }
            case 17:
                fireOption = option;
                if (option == 0) {

                    // A successful dismissal only marks the role as not present; the role object
                    // itself stays in RoleContainer.
                    RoleContainer.getIns().getCondottiere().setExist(false);

                }
                fireEnable = true;
                break;
            case 19:
                deadOption = option;
                if (option == 0) {
                    // The loyalty byte is present only on success and is stored before the death
                    // handling.
                    byte temp = in.decodeByte();
                    CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
                    conRole.getCondottiereAbility().loyalty = temp;
                    // isDead guards the transition, so a repeated death notice does not close the
                    // role a second time. Setting current HP to -1 marks the dead state in the
                    // role data.
                    if (conRole.getCondottiereAbility().isDead == 0) {
                        conRole.closeCondottiere();
                        conRole.getData().setCurrentHp(-1);
                        conRole.getCondottiereAbility().isDead = 1;
                    }
                }
                break;
            case 21:
                aliveOption = option;
                if (option == 0) {
                    // The revive cost is read only on success, but the flag is raised for every
                    // outcome.
                    useMoney = in.decodeInt();
                }

                reqAliveEnable = true;
                break;
            case 23:
                // Current experience and the next-level threshold arrive as two ints in this
                // order.
                int exp = in.decodeInt();
                int nextExp = in.decodeInt();
                CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
                conRole.getCondottiereAbility().exp = exp;
                conRole.getCondottiereAbility().nextExp = nextExp;

                break;
            case 25:
                upgradeDesc = in.decodeString();
                break;
            case 33:
                // Same lazy role creation as type 7, because the bag items below are appended to
                // the role's ability.
                CondottiereRole conRole1 = RoleContainer.getIns().getCondottiere();
                if (conRole1 == null) {
                    conRole1 = new CondottiereRole();
                    RoleContainer.getIns().initPet(conRole1);
                    CondottiereAbility ability = new CondottiereAbility();
                    conRole1.setCondottiereAbility(ability);
                    if (conRole1.isExist()) {
                        conRole1.getBufferLogic().updateBufferEffect();
                        conRole1.getCondottiereAbility().initPropValue();
                    }
                }

                // The first byte is read and discarded, then a signed byte item count follows.
                // Each item is appended to the pet bag, not placed by key as in resBagItemChange.
                in.decodeByte();
                byte itemNum = in.decodeByte();
                ItemValue[] items = new ItemValue[itemNum];

                for (int i = 0; i < itemNum; i++) {
                    items[i] = ItemValue.read(in);
                    conRole1.getCondottiereAbility().getPetBags().append(items[i]);
                }

                break;
            case 35:
                equipItemOption = option;
                if (equipItemOption == 0) {
                    // The body location follows only on success.
                    equipItemBodyLoc = in.decodeByte();
                }

                equipItemEnable = true;
                break;
            case 37:
                dischangeEquipOption = option;
                dischangeEquipEnable = true;
                break;
            case 39:
                putItemOption = option;
                putItemEnable = true;
                break;
            case 41:
                getItemOption = option;
                getItemEnable = true;
                break;
            case 49:
                resBagItemChange(in);
                break;
            case 53:
                useItemOption = option;
                break;
            case 55:
                byte loyalty = in.decodeByte();
                CondottiereRole role = RoleContainer.getIns().getCondottiere();
                role.getCondottiereAbility().loyalty = loyalty;
                break;
            case 57:
                callBackOption = option;
                isCallBackEnable = true;
                break;
            case 67:
                RoleContainer.getIns().getCondottiere().alive();
                break;
            case 69:
                if (option == 0) {
                    CondottiereList.getKeptIns().readKept(in);
                }

                keptPetListEnable = true;
                break;
            case 71:
                // Re-reads the same option from the packet, then reads a result string for every
                // outcome.
                custodyCondOption = in.getOption();
                custodyCondResult = in.decodeString();
                custodyEnable = true;
                break;
            case 73:
                callbackCondOption = in.getOption();
                if (callbackCondOption == 0) {
                    // On success a new, empty CondottiereRole is installed through initCondottiere
                    // before the result text is read.
                    RoleContainer.getIns().initCondottiere(new CondottiereRole());
                }
                callbackCondResult = in.decodeString();
                callbackCondEnable = true;
                break;
            case 81:
                plusSkillOption = option;
                // Option 0 carries a SkillValue followed by a SkillShow, and a positive option
                // carries a message string. A negative option reads nothing.
                if (plusSkillOption == 0) {
                    plusSkillValue = SkillValue.read(in);
                    pluSkillShow = SkillShow.read(in);
                } else if (plusSkillOption > 0) {
                    plusSkillString = in.decodeString();
                }
                plusSkillEnable = true;

                break;
            case 83:
                short skillPoints = in.decodeShort();
                CondottiereRole conRole3 = RoleContainer.getIns().getCondottiere();
                // Unlike the other branches, this one checks for a missing role. Without a role,
                // the skill points are dropped after the short has already been consumed from the
                // packet.
                if (null != conRole3) {
                    CondottiereAbility conAbility = conRole3.getCondottiereAbility();
                    conAbility.skillPoints = skillPoints;
                }

                break;
        }
    }

    /**
     * Level recorded at the previous ability snapshot, or 0 before the first snapshot.
     * resCondottiereAbility compares against it to detect a level change.
     */
    int lev;

    /**
     * Applies a full ability snapshot. It reads CondottiereAbility, then RoleData at that level,
     * and merges both into the role, creating and registering the role first if it is absent.
     */
    private void resCondottiereAbility(Packet in) {
        CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
        if (conRole == null) {
            conRole = new CondottiereRole(); // only init
            RoleContainer.getIns().initPet(conRole);
        }

        CondottiereAbility ability = CondottiereAbility.readCondottiere(in);
        // For a living mercenary, presence follows the call flag, where 1 means present. A dead
        // one is never present.
        if (ability.isDead == 0) {
            if (ability.getCall() == 1)
                conRole.setExist(true);
            else {
                conRole.setExist(false);
            }

            // For example, with lev at 5 and an incoming level of 6, current HP and MP are set to
            // the new maxima. Because lev starts at 0, the first snapshot at any nonzero level
            // also refills them.
            if (lev != ability.level) {
                // 等级变化时回满血蓝
                conRole.setCurHp(ability.getMaxLife());
                conRole.setCurMp(ability.getMaxMana());
            }

        } else {
            conRole.setExist(false);
        }

        // RoleData must be read right after the ability, because it needs the decoded level and
        // the role's type. A living mercenary reported with 0 HP is shown at full HP and MP.
        RoleData data1 = RoleData.read(in, ability.level, conRole.getType());
        if (ability.isDead == 0 && data1.getCurrentHp() == 0) {
            data1.setCurrentHp(
                    ability.getMaxLife());
            data1.setCurrentMp(
                    ability.getMaxMana());
        }
        // The maxima are always taken from the ability, not from RoleData.
        data1.setHpMax(ability.getMaxLife());
        data1.setMpMax(ability.getMaxMana());
        conRole.setData(data1);

        CondottiereAbility conAbility = conRole.getCondottiereAbility();
        // On first receipt the new snapshot object is installed. Otherwise it is copied into the
        // existing ability object, which stays in place. Either way, lev takes the stored level
        // for the next comparison.
        ability.initPropValue();
        if (conAbility == null) {
            conRole.setCondottiereAbility(ability);
            lev = ability.level;
        } else {
            conAbility.copy(ability);
            lev = conAbility.level;
        }

        // The dead path repeats the handling from type 19: close the role, set HP to -1, set
        // isDead, and mark it absent.
        if (ability.isDead == 1) {
            conRole.closeCondottiere();
            conRole.getData().setCurrentHp(-1);
            conRole.getCondottiereAbility().isDead = 1;

            conRole.setExist(false);
        }

        // Buffer effects and property values are recomputed last, and only for a present role, so
        // they see the final data and ability.
        if (conRole.isExist()) {
            conRole.getBufferLogic().updateBufferEffect();
            conRole.getCondottiereAbility().initPropValue();
        }

    }

    /**
     * Raised when the employable list reply arrives, and cleared through the setter.
     */
    private boolean reqEmployListEnable;

    /**
     * 请求雇佣兵死亡
     */
    public void reqCondottiereDead() {
        // Sends type 18 with neither a body nor an option.
        Packet out = new Packet();
        out.setType(18);
        send(out);
    }

    /**
     * 雇佣雇佣兵
     */
    public void reqEngageCondottiere(byte x, byte y, short condottiereID, byte nameID) {

        Packet out = new Packet();
        out.setType(2);

        // The 5-byte body fits two bytes for the position, two for the short ID and one for
        // nameID, entered in that order.
        byte[] body = new byte[5];
        out.setBody(body);
        out.enter(x);
        out.enter(y);
        out.enter(condottiereID);
        out.enter(nameID);
        send(out);

    }

    /**
     * 向NPC发送请求,包体为NPC坐标
     */
    private void reqNpcDoing(short ID, byte x, byte y) {

        // Shared by NPC-addressed requests: the type selects the action, and the two-byte body
        // holds the NPC's x and y.
        Packet out = new Packet();
        out.setType(ID);
        byte[] position = {x, y};
        out.setBody(position);
        send(out);
    }

    public void setReqEmployListEnabel(boolean temp) {
        reqEmployListEnable = temp;
    }

    public boolean isReqEmployListEnable() {
        return reqEmployListEnable;
    }

    /**
     * 请求雇佣兵名录
     */
    public void reqCondottiereList(byte x, byte y) {
        // The reply is parsed as type 1, which fills CondottiereList on success.
        reqNpcDoing((short) 0, x, y);
    }

    /**
     * 请求解雇雇佣兵
     */
    public void reqFireCondottiere(byte x, byte y) {
        reqNpcDoing((short) 16, x, y);
    }

    /**
     * 请求雇佣兵复活
     */
    public void reqCondottiereAlive(byte x, byte y) {
        reqNpcDoing((short) 20, x, y);
    }

    /**
     * Raised by the type 21 reply, and cleared through the setter.
     */
    private boolean reqAliveEnable;

    public void setReqAliveEnable(boolean temp) {
        reqAliveEnable = temp;
    }

    public boolean isReqAliveEnable() {
        return reqAliveEnable;
    }

    /**
     * 请求装备道具
     */
    public void reqEquipItem(byte option, short id, byte loc) {
        // The caller's option is passed through unchanged. The 3-byte body holds the short item ID
        // followed by the byte slot.
        Packet out = new Packet();
        out.setType(34);
        out.setOption(option);
        byte[] pack = new byte[3];
        out.setBody(pack);
        out.enter(id);
        out.enter(loc);
        send(out);
    }

    /**
     * 请求卸载装备
     */
    public void reqDischargeEquip(byte loc) {

        Packet out = new Packet();
        out.setType(36);
        // A one-byte body holding the equipment slot.
        out.setBody(new byte[1]);
        out.enter(loc);
        send(out);
    }

    /**
     * 请求放入道具
     */
    public void reqPutItem(short heroBagID, short conBagID, byte num) {

        Packet out = new Packet();
        out.setType(38);
        // The 5-byte body holds two short bag keys, hero side then mercenary side, followed by the
        // byte quantity.
        byte[] body = new byte[5];
        out.setBody(body);
        out.enter(heroBagID);
        out.enter(conBagID);
        out.enter(num);
        send(out);
    }

    /**
     * 请求从雇佣兵身上取出道具
     */
    public void reqGetItem(short loc) {

        Packet out = new Packet();
        out.setType(40);
        // A 2-byte body holding the short bag key.
        byte[] body = new byte[2];
        out.setBody(body);
        out.enter(loc);
        send(out);
    }

    /**
     * 雇佣兵背包道具变化
     */
    private void resBagItemChange(Packet in) {
        // The notice kind comes first, then a signed byte entry count. Kinds other than 0 and 1
        // read nothing further.
        byte noticeType = in.decodeByte();
        byte num = in.decodeByte();
        if (noticeType == 0) { // 补充或更新
            if (num > 0) {

                // Kind 0: each entry is a full item written into the bag under its own key,
                // replacing any item already stored there.
                CondottiereRole role = RoleContainer.getIns().getCondottiere();
                ItemValue[] items = new ItemValue[num];

                for (int i = 0; i < num; i++) {
                    items[i] = ItemValue.read(in);
                    short index = items[i].getKey();
                    role.getCondottiereAbility().getPetBags().setByKey(index, items[i]);

                }

            }
        } else if (noticeType == 1) { // 减少或删除
            if (num > 0) {
                CondottiereRole role = RoleContainer.getIns().getCondottiere();
                // Kind 1: each entry is a short bag key followed by a byte amount to subtract from
                // that item.
                short[] itemIndex = new short[num];
                byte[] itemNum = new byte[num];
                for (int i = 0; i < num; i++) {
                    itemIndex[i] = in.decodeShort();
                    itemNum[i] = in.decodeByte();
                    short bag_index = itemIndex[i];
                    ItemValue item = role.getCondottiereAbility().getPetBags().getByKey(bag_index);

                    // For example, a stack of 5 minus 2 keeps 3. A stack of 5 minus 5, or minus
                    // more, leaves 0 or less, so the key is removed from the bag.
                    short set_count = (short) (item.getCount() - itemNum[i]);
                    if (set_count > 0) {
                        item.setCount(set_count);
                    } else {
                        role.getCondottiereAbility().getPetBags().removeByKey(bag_index);
                    }

                }
            }
        }

    }

    /**
     * 请求吃补品
     */
    public void reqEatSet(byte hpSet, byte mpSet) {

        // A two-byte body: the HP setting first, then the MP setting.
        Packet out = new Packet();
        out.setType(50);
        byte[] body = new byte[2];
        out.setBody(body);
        out.enter(hpSet);
        out.enter(mpSet);
        send(out);
    }

    /**
     * 请求使用道具
     */
    public void reqUseItem(short id) {

        Packet out = new Packet();
        out.setType(52);
        // A 2-byte body holding the short item ID.
        byte[] body = new byte[2];
        out.setBody(body);
        out.enter(id);
        send(out);
    }

    /**
     * 请求召回
     */
    public void reqCallBack(byte option) {

        // Only the option and the type are sent, with no body. The reply arrives as type 57.
        Packet out = new Packet();
        out.setOption(option);
        out.setType(56);
        send(out);

    }

    /**
     * Reply results that parse stores for callers. They are meaningful once the matching ...Enable
     * flag is raised.
     */
    public byte useItemOption;
    public byte condottiereListOption;
    public byte engageOption;
    public boolean engageEnable;
    public byte callBackOption;

    public byte aliveOption;
    public boolean battleTypeEnable;
    public byte fireOption;
    public byte deadOption;
    public byte equipItemOption;
    public byte putItemOption;
    public byte getItemOption;
    public byte dischangeEquipOption;
    public byte equipItemBodyLoc;
    public boolean isCallBackEnable;
    public boolean keptPetListEnable;
    public boolean custodyEnable;
    public String custodyCondResult;
    public byte custodyCondOption;
    private boolean callbackCondEnable;
    public byte callbackCondOption;
    public String callbackCondResult;
    public boolean plusSkillEnable;
    public byte plusSkillOption;
    public SkillValue plusSkillValue;
    public SkillShow pluSkillShow;
    public String plusSkillString;
    public String upgradeDesc;
    public int useMoney;

    /**
     * 设置战斗状态
     */
    public void reqBattleType(byte option) {

        // The battle mode travels in the option byte alone, with no body.
        Packet out = new Packet();
        out.setOption(option);
        out.setType(64);
        send(out);
    }

    public boolean fireEnable;

    public boolean equipItemEnable;
    public boolean putItemEnable;
    public boolean getItemEnable;
    public boolean dischangeEquipEnable;

    public void reqKeptConList() {

        Packet out = new Packet();
        // Writes the int 0 as the request content.
        int option = 0;
        out.setType(68);
        out.enter(option);
        send(out);
    }

    public void reqCustodyCond() {

        Packet out = new Packet();
        out.setType(70);
        send(out);
    }

    public void reqCallbackCond(int index) {

        Packet out = new Packet();
        out.setType(72);
        // Writes the int index of the kept mercenary to call back. The reply arrives as type 73.
        out.enter(index);
        send(out);
    }

    /**
     * Cleared by callers after they have consumed the type 73 reply.
     */
    public void setCallbackCondEnable(boolean callbackCondEnable) {
        this.callbackCondEnable = callbackCondEnable;

    }

    public boolean isCallbackCondEnable() {
        return callbackCondEnable;
    }

    public void reqPlusSkill(short skillId) {

        // Writes the short skill ID. The reply arrives as type 81 and carries either the new skill
        // data or a message.
        Packet out = new Packet();
        out.setType(80);
        out.enter(skillId);
        send(out);
    }
}
