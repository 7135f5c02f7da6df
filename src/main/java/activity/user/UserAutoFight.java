/*
 * Shows a dialog where the player fills five skill slots and then starts automatic fighting, and
 * sends the choice to the server. init pauses the game, loads slot names from the hero's saved
 * skill set, asks the server for hang information and sets flag to 100. doing polls shared flags
 * on ConnPool.getRoleHandler() to move from 100 to the main menu (101) and to apply the server's
 * answer after a start request. keyPressed and paint both branch on the same flag: 101 is the slot
 * menu, 103 shows the hang-content tip, 106 returns to 101, and 107 is the skill picker. The
 * isQuery, isTip and isWait overlays sit on top of the menu.
 */
package activity.user;

import activity.Activity;

import adapter.SkillsList;

import common.Consts;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.Waiting;

import data.Rectangle;
import data.item.EquipItems;
import data.item.ItemValue;
import data.skill.SkillDesc;
import data.skill.SkillShow;
import data.skill.SkillValue;

import game.GameController;
import game.RoleContainer;
import game.UserController;
import game.message.TopMessage;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.IResCallback;
import net.lorrarix.ResInfo;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.ArrayList;
import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 自动挂机设置主界面
 */
public class UserAutoFight extends Activity implements IResCallback {

    /**
     * Width of the area that holds a bracketed slot name: four font-width characters, two '【'
     * widths and 6 pixels of padding; drawMain centres each name inside it.
     */
    private int backLength;

    private Image fontImage;

    /**
     * Pixel width of the '【' glyph in Util.MyFont, used to put the brackets on either side of a
     * name.
     */
    private byte frameWidth;

    private RoleHero hero;

    /**
     * True while the start-confirmation query is open; keyPressed then sends keys to
     * MessageBox.getQuery().
     */
    private boolean isQuery;

    /**
     * True while a tip box is open; the next key that returns button 1 closes it.
     */
    private boolean isTip;

    /**
     * True after the start request is sent until doing() sees the server reply; while set, menu
     * keys are ignored and paint draws the network-waiting overlay.
     */
    private boolean isWait;

    /**
     * Selected menu row: 0 to 4 are the five skill slots and 5 is the hang-information row.
     */
    private byte itemSelect;

    private Rectangle rect;

    /**
     * True while the detail box for a skill in the picker is open (flag 107).
     */
    private boolean showSkill;

    /**
     * Display names of the five slots, kept in step with skillIDs by initSkillNames and by the
     * picker's confirm key.
     */
    private String[] skillNames = new String[5];

    /**
     * Skill ID per slot; 0 means the slot has no skill and is sent neither to the server nor to
     * setSkillAt as a real skill.
     */
    private short[] skillIDs = new short[5];

    /**
     * Builds the SkillValue array for the hero's skill logic after the server accepts auto fight.
     * For each slot it prefers the learned skill whose skillPos entry matches the slot index, and
     * otherwise uses the equip-skill value from SkillsList.
     */
    private void initSkill() {
        SkillsList slist = SkillsList.getInstance();
        SkillValue[] temps = hero.getAbility().skills;

        byte[] skillPos = hero.getAbility().skillPos;

        // Six entries because slot i is stored at i + 1, so index 0 stays null; slots whose value
        // is not found also stay null.
        SkillValue[] values = new SkillValue[6];
        for (int i = 0; i < skillIDs.length; i++) {
            if (skillIDs[i] <= 0) {
                continue;
            }
            // 判断 i 是否在位置数组中
            SkillValue sv1 = null;
            // skillPos[j] names the slot that the learned skill temps[j] sits in. With skillPos
            // {2, 0}, slot 0 takes temps[1].
            for (int j = 0; j < skillPos.length; j++) {
                if (i == skillPos[j]) {
                    sv1 = temps[j];
                    break;
                }
            }
            // 表示技能没有学习的情况
            if (sv1 == null) {
                sv1 = slist.getEquipSkillValueAt(skillIDs[i]);
            }
            if (sv1 != null) {
                values[i + 1] = sv1;
            }
        }
        // This local hides the field and is fetched again from RoleContainer; it is the same
        // source init used.
        RoleHero hero = RoleContainer.getIns().getHero();
        hero.getSkillLogic().initSkillEquip(values);

    }

    /**
     * Writes all five slot IDs, including zeros, back into the hero's ability so the chosen layout
     * persists.
     */
    private void setheroSkillSet() {
        for (int i = 0; i < skillIDs.length; ++i)
            hero.getAbility().setSkillAt(i, skillIDs[i]);
    }

    /**
     * Unpauses the game that init paused, after the base teardown.
     */
    @Override
    public void destroy() {

        super.destroy();
        GameController.getInstance().setPause(false);

    }

    /**
     * Called each frame; moves the screen between states when flags set by network replies change.
     */
    @Override
    public void doing() {
        // The hang query reply has arrived: the Waiting control pushed in init is popped and the
        // menu becomes active.
        if (flag == 100 && ConnPool.getRoleHandler().hangEnable) {
            ConnPool.getRoleHandler().hangEnable = false;
            Controls.getInstance().popup();
            flag = 101;
        }
        // State 106 is set when the hang-content tip is closed; it is turned back into the menu
        // here, one frame later.
        if (flag == 106) {
            flag = 101;
        }
        // Reacts only to a reply that arrives after the confirm key cleared isAutoFightEnable and
        // set isWait.
        if (flag == 101 && isWait
                && ConnPool.getRoleHandler().isAutoFightEnable) {
            isWait = false;
            ConnPool.getRoleHandler().isAutoFightEnable = false;

            byte option = ConnPool.getRoleHandler().autoFightOption; // 0:成功
                                                                     // 1:有技能未学习
                                                                     // 2:状态技能设置异常
                                                                     // 3:当前地图禁止挂机
            if (option == 0) {
                // 成功直接退出
                hero.setAutoFight(true);
                TopMessage.getInstance().add("自动挂机已开启");
                // The controller is destroyed before the skill setup is applied; initSkill reads
                // the hero again from RoleContainer.
                UserController.getInstance().destroy();
                initSkill();
                setheroSkillSet();

            } else {
                // 有问题 提示是什么
                StringBuffer sb = new StringBuffer();
                // Codes 1 to 3 get a message; any other non-zero code gives an empty tip text.
                switch (option) {
                    case 1:
                        sb.append("设置的技能未学习");
                        break;
                    case 2:
                        sb.append("状态技能设置错误");
                        break;
                    case 3:
                        sb.append("当前地图禁止挂机。");
                        break;
                }
                MessageBox.getTip().initTip(sb.toString());
                isTip = true;
            }

        }

    }

    /**
     * Holds the tip box used for the skill detail text in the picker.
     */
    private MessageBox skillDesc;

    /**
     * Top-left corner and row size of the picker list, derived from rect in init: 6 pixels inside
     * the frame, each row fontHeight + 4 tall.
     */
    int skillDrawX;

    int skillDrawY;

    int skillHeight;

    /**
     * Index in skills of the first visible picker row.
     */
    byte skillOff;

    /**
     * Index in skills of the highlighted picker row; drawn highlighted when it equals skillOff +
     * i.
     */
    byte skillSelect;

    int skillWidth;

    /**
     * Picker candidates built by skillFilter: entry 0 is the "no skill" choice, and the others are
     * grid indices i*10+j into the 2×10 skill list.
     */
    private byte[] skills;

    /**
     * Small icons for the 20 skill grid cells, indexed the same way as skills entries.
     */
    private Image[] smallIcon;

    /**
     * Number of picker rows per page; set only while still 0, so it keeps its value when init runs
     * again on the same instance.
     */
    byte pageLength;

    /**
     * Sets up layout, icons and names, then starts the hang query and waits. The request, Waiting
     * control and flag 100 must come last, because doing() leaves state 100 only when hangEnable
     * is set by that reply.
     */
    @Override
    public void init() {
        GameController.getInstance().setPause(true); // 挂机设置

        hero = RoleContainer.getIns().getHero();

        int length = 0;
        short[] skillSet = hero.getAbility().skillSet;
        for (int i = 0; i < skillSet.length; i++) {
            if (skillSet[i] <= 0) {
                continue;
            }
            length++;
        }

        fontImage = ImagesUtil.createImageOfUI("autoFight");
        initSkillNames();

        rect = new Rectangle();
        // Height fits seven text rows plus 90 pixels; with a 16-pixel font h = 16*7 + 90 = 202,
        // centred vertically with a 25-pixel margin left and right.
        rect.h = Util.fontHeight * 7 + 90;
        rect.x = 25;
        rect.y = (Consts.SCREEN_H - rect.h) / 2;
        rect.w = Consts.SCREEN_W - rect.x * 2;

        // 技能的初始化数据
        skillSelect = 0;
        skillDrawX = rect.x + 6;
        skillDrawY = rect.y + 6;
        skillWidth = rect.w - 12;
        skillHeight = Util.fontHeight + 4;

        // 技能的翻页
        if (pageLength == 0) {
            // With a 16-pixel font skillHeight is 20, so 146 / 20 gives 7 rows per page.
            pageLength = (byte) (146 / skillHeight);
        }

        frameWidth = (byte) Util.MyFont.charWidth('【');
        backLength = Util.fontWidth * 4 + frameWidth * 2 + 6;
        // 动态效果
        ImagesUtil.setAnimiValue(0, 5, 1, 0);

        // 不是第一次打开挂机界面不需要重新设置
        if (smallIcon == null) {
            // 技能的小图标
            smallIcon = new Image[20];
            SkillShow[][] skillsList = SkillsList.getInstance()
                    .getSkillsList();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 10; j++) {
                    // Row i and column j map to 0–19; for example i = 1, j = 3 gives 13.
                    int index = i * 10 + j;
                    smallIcon[index] = ImagesUtil.createImage("skill/small",
                            skillsList[i][j].getIconID());
                }
            }
        }

        initScroll();

        // 查询挂机信息
        ConnPool.getRoleHandler().reqHang();
        Controls.getInstance().put(new Waiting());
        flag = 100;
    }

    private void initScroll() {
        StringBuffer sb = new StringBuffer();
        sb.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
        sb.append("开始自动挂机");
        // Places the hint on the line under the hang-information row inside the frame.
        ScrollText.getInstance1().scrollHInit(sb.toString(), rect.x + 6,
                rect.y + 68 + Util.fontHeight * 6, rect.w - 12,
                Util.fontHeight);
    }

    /**
     * Copies the hero's saved skill set into the five slots. Empty entries get ID 0 and the
     * normal-attack label in slots 0 and 1, or "无" in the others. skillSet must hold at least five
     * entries.
     */
    public void initSkillNames() {
        short[] skillSet = hero.getAbility().skillSet;
        for (int i = 0; i < skillIDs.length; i++) {
            if (skillSet[i] <= 0) {
                skillIDs[i] = 0;
                if (i < 2) {
                    skillNames[i] = "普通攻击";
                } else {
                    skillNames[i] = "无";
                }
                continue;
            }
            skillIDs[i] = skillSet[i];
            // Looks the name up through SkillDesc's index for the ID, the same lookup used
            // everywhere in the dialog.
            int index = SkillDesc.getInstace().getSkillIndexAt(skillSet[i]);
            skillNames[i] = SkillDesc.getInstace().skillName[index];
        }

    }

    /**
     * Returns false only when the skill needs equipment and equip slots 2, 3 and 1 are all empty;
     * it checks them in that order and stops at the first item found.
     */
    private boolean isWeapon(SkillShow skillShow) {
        if (skillShow.needEquipment == 1) {
            ItemValue item = EquipItems.getInstance().get((byte) 2);
            if (item == null) {
                item = EquipItems.getInstance().get((byte) 3);
            }
            if (item == null) {
                item = EquipItems.getInstance().get((byte) 1);
            }

            if (item == null) {
                return false;
            }

            return true;
        }
        return true;

    }

    /**
     * Returns false only when the skill needs a shield and equip slot 3 is empty.
     */
    private boolean isShield(SkillShow skillShow) {
        if (skillShow.needShield == 1) {
            ItemValue shield = EquipItems.getInstance().get((byte) 3);
            if (shield == null) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * When equipType is positive, the result comes from EquipItems.getItem for that type;
     * otherwise the skill passes.
     */
    private boolean isLimit(SkillShow skillShow) {
        int itemLimit = skillShow.equipType;
        if (itemLimit > 0) {
            return EquipItems.getInstance().getItem(itemLimit);
        }
        return true;
    }

    /**
     * Decides whether a learned skill may go into slot choose (0 to 4). Slots 0 and 1 test the
     * target type and penetrate flag from SkillDesc, while slots 2 to 4 test skillShow.targetType.
     * Any case without a match falls through to false.
     */
    private boolean filter(SkillShow skillShow, int choose) {
        int index = SkillDesc.getInstace().getSkillIndexAt(skillShow.id);
        byte targetType = SkillDesc.getInstace().skillTargetSelect[index];
        byte penete = SkillDesc.getInstace().penetrate[index];

        switch (choose + 1) {
            case 1:
                // Slot 0 rejects penetrating skills and accepts skill types 1, 2 or 6 with desc
                // target 0 or 4, or skill 3003 only at available level 1.
                if (penete == 1) {
                    return false;
                }
                if (skillShow.skillType == 1 || skillShow.skillType == 2
                        || skillShow.skillType == 6) {
                    if (targetType == 0 || targetType == 4) {
                        return true;
                    } else if (targetType == 3) {
                        if (skillShow.id == 3003) {
                            if (skillShow.availLevel == 1) {
                                return true;
                            }
                        }
                    }
                }
                break;
            // Slot 1 accepts every penetrating skill. It also accepts types 1, 2 or 6 with desc
            // target 2, or desc target 3, where skill 3003 counts only above level 1.
            case 2:
                if (penete == 1) {
                    return true;
                }
                if (skillShow.skillType == 1 || skillShow.skillType == 2
                        || skillShow.skillType == 6) {
                    if (targetType == 2) {
                        return true;
                    } else if (targetType == 3) {
                        if (skillShow.id == 3003) {
                            if (skillShow.availLevel > 1) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }
                break;
            // Slot 2 takes type 3 skills whose own targetType is 4 or 3.
            case 3:
                if (skillShow.skillType == 3) {
                    if (skillShow.targetType == 4) {
                        return true;
                    } else if (skillShow.targetType == 3) {
                        return true;
                    }
                }
                break;
            case 4:
                if (skillShow.skillType == 5) {
                    if (skillShow.targetType == 4) {
                        return true;
                    }
                }
                break;
            // Slot 4 takes type 3 with targetType 2, or type 5 with any targetType except 4, so
            // type 5 skills split between slots 3 and 4.
            case 5:
                if (skillShow.skillType == 3) {
                    if (skillShow.targetType == 2) {
                        return true;
                    }
                } else if (skillShow.skillType == 5) {
                    if (skillShow.targetType != 4) {
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Rebuilds the picker list for one slot and resets the cursor to the top. A skill is listed
     * only if it is learned, passes filter and meets the weapon, shield and equipType checks.
     */
    private void skillFilter(byte choose) {
        skillSelect = 0;
        skillOff = 0;

        SkillsList slist = SkillsList.getInstance();
        ArrayList items = new ArrayList();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                SkillShow skillShow = slist.getSkills(i, j);
                // 技能要学习
                if (skillShow.level <= 0) {
                    continue;
                }
                boolean canDisplay = filter(skillShow, choose);
                if (canDisplay) {
                    // 技能是否需要武器?
                    canDisplay = canDisplay && isWeapon(skillShow);
                    // 技能是否需要护盾?
                    canDisplay = canDisplay && isShield(skillShow);
                    // 各自技能要求
                    canDisplay = canDisplay && isLimit(skillShow);
                }
                // 符合条件的技能
                if (canDisplay) {
                    // The grid position is stored, not the skill ID, so the picker can index both
                    // smallIcon and SkillsList.getSkillAt.
                    items.addElement(new Byte((byte) (i * 10 + j)));
                }
            }
        }

        // 技能从下标1开始，-1表示不设置技能
        skills = new byte[items.size() + 1];
        // With three matching skills the array is {-1, a, b, c}, length 4.
        skills[0] = -1;
        for (int i = 1; i < skills.length; i++) {
            Byte temp = (Byte) items.elementAt(i - 1);
            skills[i] = temp.byteValue();
        }

        if (skills.length > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
            sb.append("查看技能详情");
            // Puts the hint in the dark band that drawItemSkillBack fills just above the bottom
            // edge of the frame.
            ScrollText.getInstance1().scrollHInit(sb.toString(), rect.x,
                    rect.y + rect.h - 13 - Util.fontHeight, rect.w,
                    Util.fontHeight);
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("没有可供选择的技能");
            ScrollText.getInstance1().scrollHInit(sb.toString(), rect.x,
                    rect.y + rect.h - 13 - Util.fontHeight, rect.w,
                    Util.fontHeight);
        }
    }

    /**
     * 道具或者技能显示的背景
     * 
     * @param g
     */
    private void drawItemSkillBack(Graphics g) {
        // Draws the shaded frame for the picker, then the bottom band: one line at 12 pixels above
        // the bottom edge, a filled strip one font height tall above it, and another line above
        // the strip.
        int x = rect.x;
        int y = rect.y;
        int w = rect.w;
        int h = rect.h;
        UIUtil.drawShadowFrame(g, x, y, w, h, 0x32213D, 0xBF);
        UIUtil.drawBoxFrame(g, x, y, w, h);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

        g.setColor(0x32213D);
        g.drawLine(x + 4, y + h - 12, x + w - 8, y + h - 12);
        g.fillRect(x + 4, y + h - 12 - 1 - Util.fontHeight, w - 8,
                Util.fontHeight);
        g.drawLine(x + 4, y + h - 12 - 3 - Util.fontHeight, x + w - 8, y + h
                - 12 - 3 - Util.fontHeight);
    }

    /**
     * Draws one page of the picker, starting at skillOff, with the highlighted row enlarged by one
     * pixel on each side.
     */
    private void drawSelectSkill(Graphics g) {
        drawItemSkillBack(g);

        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

        int skillDrawX = this.skillDrawX;
        int skillDrawY = this.skillDrawY;
        int skillWidth = this.skillWidth;
        int skillHeight = this.skillHeight;
        // The loop stops at the page size or the list length, whichever is smaller, and reads
        // skills[skillOff + i].
        for (int i = 0; i < skills.length && i < pageLength; i++) {

            SkillShow skillShow = null;
            String name;
            Image img = null;
            // A -1 entry has no icon. Its label depends on the slot: normal attack for slots 0 and
            // 1, "设置为空" for the others.
            if (skills[skillOff + i] > -1) {
                skillShow = SkillsList.getInstance().getSkillAt(
                        skills[skillOff + i]);
                int index = SkillDesc.getInstace().getSkillIndexAt(
                        skillShow.id);
                name = SkillDesc.getInstace().skillName[index];

                img = smallIcon[skills[skillOff + i]];
            } else {
                if (itemSelect < 2) {
                    name = "普通攻击";
                } else {
                    name = "设置为空";
                }
            }

            // 技能名描述绘制
            int drawX;
            int drawY;
            int drawW;
            int drawH;

            // 技能具体信息
            drawX = skillDrawX;
            // Rows are spaced skillHeight + 2 apart so their 1-pixel outlines do not overlap.
            drawY = skillDrawY + (skillHeight + 2) * i;
            drawW = skillWidth;
            drawH = skillHeight;

            if (i == skillSelect - skillOff) {
                g.setColor(0x6E5C78);
                drawX--;
                drawY--;
                drawW += 2;
                drawH += 2;
            } else {
                g.setColor(0x191D19);
            }
            g.fillRect(drawX, drawY, drawW, drawH);
            g.setColor(0x977897);
            g.drawRect(drawX, drawY, drawW, drawH);

            if (img != null) {
                // Draws an 18×18 frame with the icon centred vertically in the row and the
                // available level printed at its right.
                ImagesUtil.drawSkillFrame(g, drawX + 2, drawH / 2 + drawY - 9,
                        18, 18, 0);
                g.drawImage(img, drawX + 3, drawH / 2 + drawY, Graphics.VCENTER
                        | Graphics.LEFT);
                UIUtil.drawShuziRight(g, 7, skillShow.availLevel, drawX + 19,
                        drawH / 2 + drawY + 1);
            }

            // 绘制技能名字
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            g.setColor(0xFFFFFF);
            // The name starts 35 pixels in, past the icon, and is raised by half the font baseline
            // to centre it in the row.
            g.drawString(name, drawX + 35, drawH / 2 + drawY
                    - Util.MyFont.getBaselinePosition() / 2, Graphics.LEFT
                    | Graphics.TOP);
        }

        if (skills.length > 0) {
            ScrollText.getInstance1().drawScroll(g);
        }
    }

    @Override
    public void keyPressed(int key) {
        // Keys go to whichever state flag names. Key 5 confirms, key 21 is the start or detail key
        // named in the scroll hints, key 22 backs out, and keys 3 and 1 move up and down.
        if (flag == 103) {
            // Closing the hang-content tip pops its control and leaves the return to the menu to
            // doing().
            if (key == 22) {
                Controls.getInstance().popup();
                flag = 106;
            }
        } else if (flag == 101) {
            // Menu navigation works only when no query, tip or pending request is active.
            if (!isQuery && !isTip && !isWait) {
                if (key == 5) {
                    // Rows 0 to 4 open the picker filtered for that slot.
                    if (itemSelect < 5) {
                        skillFilter(itemSelect);
                        flag = 107;
                    } else if (itemSelect == 5) {
                        MessageBox.getTip().initTip(
                                ConnPool.getRoleHandler().hangcontent);
                        Controls.getInstance().put(MessageBox.getTip());
                        flag = 103;
                    }
                } else if (key == 21) {
                    // The confirmation appears only when hasWeapon() returns 1; any other value
                    // shows the weapon tip instead.
                    if (EquipItems.getInstance().hasWeapon() == 1) {
                        MessageBox.getQuery().initQuery("确定按照该设置开启自动挂机吗?");
                        isQuery = true;
                    } else {
                        MessageBox.getTip().initTip("必须装备有效的武器，才可以开启自动挂机。");
                        isTip = true;
                    }
                } else if (key == 22) {
                    // Backing out from the menu closes the dialog directly, with no server
                    // request.
                    destroy();
                } else if (key == 3) {
                    if (itemSelect > 0) {
                        itemSelect--;
                    }
                } else if (key == 1) {
                    if (itemSelect < 5) {
                        itemSelect++;
                    }
                }
            } else if (isQuery) {
                // Button 1 closes the query without sending anything; button 0 sends the start
                // request.
                KeyResult kr = MessageBox.getQuery().keyPressed(key);

                if (kr.button == 1) {
                    isQuery = false;
                } else if (kr.button == 0) {
                    // Packs the filled slots into parallel arrays. skillIDs {101, 0, 205, 0, 0}
                    // gives position {0, 2}, skillID {101, 205} and length 2.
                    int length = 0;
                    for (int i = 0; i < 5; i++) {
                        if (skillIDs[i] > 0) {
                            length++;
                        }
                    }

                    byte[] position = new byte[length];
                    short[] skillID = new short[length];
                    length = 0;
                    for (int i = 0; i < 5; i++) {
                        if (skillIDs[i] > 0) {
                            position[length] = (byte) i;
                            skillID[length] = skillIDs[i];
                            length++;
                        }
                    }
                    // The reply flag is cleared before the request, so doing() reacts only to the
                    // new answer.
                    ConnPool.getRoleHandler().isAutoFightEnable = false;
                    ConnPool.getRoleHandler().reqAutoFight((byte) 0,
                            (byte) length, position, skillID);
                    isQuery = false;
                    isWait = true;
                }

            } else if (isTip) {
                // A tip in the menu closes on button 1; other buttons keep it open.
                KeyResult kr = MessageBox.getTip().keyPressed(key);

                if (kr.button == 1) {
                    isTip = false;
                }
            }
        } else if (flag == 107) {
            // While the skill detail box is open it takes every key, until button 1 closes it.
            if (showSkill) {
                KeyResult kr = MessageBox.getTip().keyPressed(key);
                if (kr.button == 1) {
                    showSkill = false;
                }
            } else if (key == 5) {
                // 选中的技能
                if (skills[skillSelect] > -1) {
                    // A real skill stores its ID and name in the slot being edited; the -1 entry
                    // clears the slot to ID 0.
                    SkillShow skillShow = SkillsList.getInstance().getSkillAt(
                            skills[skillSelect]);
                    skillIDs[itemSelect] = skillShow.id;

                    int index = SkillDesc.getInstace().getSkillIndexAt(
                            skillIDs[itemSelect]);
                    skillNames[itemSelect] = SkillDesc.getInstace().skillName[index];
                } else {
                    if (itemSelect < 2) {
                        skillNames[itemSelect] = "普通攻击";
                    } else {
                        // The cleared label here is "未设置", while initSkillNames uses "无" for the
                        // same empty state.
                        skillNames[itemSelect] = "未设置";
                    }
                    skillIDs[itemSelect] = 0;
                }
                // Returns to the menu and restores the menu's start hint, which skillFilter had
                // replaced.
                flag = 101;
                initScroll();
            } else if (key == 21) {
                // Opens a detail box with the name in colour 1622538, the description, the current
                // level text when availLevel > 0, then the next-level text, with "/m" between
                // parts.
                if (skills.length > 0) {
                    if (skills[skillSelect] > -1) {
                        showSkill = true;
                        StringBuffer sb = new StringBuffer();
                        SkillShow skillShow = SkillsList.getInstance()
                                .getSkillAt(skills[skillSelect]);
                        short skillID = skillShow.id;
                        int index = SkillDesc.getInstace().getSkillIndexAt(
                                skillID);
                        sb.append(MultiText.getColorString(1622538,
                                SkillDesc.getInstace().skillName[index]));
                        sb.append("/m");
                        sb.append(SkillDesc.getInstace().desc[index]);
                        sb.append("/m");

                        if (skillShow.availLevel > 0) {
                            sb.append("当前等级:");
                            sb.append(skillShow.availLevel);
                            sb.append('级');
                            sb.append("/m");
                            sb.append(skillShow.curDesc);
                            sb.append("/m");
                        }

                        sb.append("下一等级");
                        sb.append("/m");
                        sb.append(skillShow.nextDesc);

                        skillDesc = MessageBox.getTip();
                        int color = 16777215;
                        if (skillShow.level == 0) {
                            color = 16777215;
                        }
                        skillDesc.init(sb.toString(), (byte) 0, color, (byte) 0);
                    } else {
                        // The -1 entry has a short description only in slots 0 and 1; in other
                        // slots the key does nothing.
                        if (itemSelect < 2) {
                            showSkill = true;
                            skillDesc = MessageBox.getTip();
                            StringBuffer sb = new StringBuffer();
                            sb.append(MultiText.getColorString(1622538,
                                    "普通攻击"));
                            sb.append("/m");
                            sb.append("最基本的攻击");
                            sb.append("/m");

                            skillDesc.init(sb.toString(), (byte) 0,
                                    16777215, (byte) 0);
                        }
                    }
                } else {
                    flag = 101;
                    initScroll();
                }
            } else if (key == 22) {
                flag = 101;
                initScroll();
            } else if (key == 3) {
                // Moves up and scrolls once the cursor reaches the top visible row. Moving up from
                // row 0 wraps to the last entry: with 8 entries and 5 rows, skillSelect becomes 7
                // and skillOff becomes 7 - 5 + 1 = 3.
                skillSelect--;
                if (skillOff > 0) {
                    if (skillSelect < skillOff + 1) {
                        skillOff--;
                    }
                } else if (skillSelect < skillOff) {
                    skillSelect = (byte) (skills.length - 1);
                    if (skillOff + pageLength < skills.length) {
                        skillOff = (byte) (skillSelect - pageLength + 1);
                    } else {
                        skillOff = 0;
                    }

                }
            } else if (key == 1) {
                // Moves down and scrolls once the cursor passes the second-last visible row while
                // more entries follow. With 8 entries and 5 rows, skillOff becomes 1 when the
                // cursor reaches 4. Past the last entry the cursor wraps to 0 and the page resets.
                skillSelect++;
                if (skillOff + pageLength < skills.length) {
                    if (skillSelect > skillOff + pageLength - 2) {
                        skillOff++;
                    }
                } else {
                    if (skillSelect == skills.length) {
                        skillSelect = 0;
                        skillOff = 0;
                    } else if (skillSelect == skillOff + pageLength) {
                        skillSelect = 0;
                        skillOff = 0;
                    }
                }
            }
        }
        // Clears all key state after each key press, so a held key is not handled twice.
        Keys.cleanAll();
    }

    /**
     * Draws the menu: the title and section labels come from regions of the autoFight sheet image,
     * each slot name is centred in brackets, and the hang value and scroll hint sit below a
     * divider.
     */
    private void drawMain(Graphics g) {

        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        UIUtil.drawSmallBox(g, rect.x, rect.y, rect.w, rect.h, 0x604C6B, 0xFF);
        UIUtil.drawSmallBox(g, rect.x, rect.y, rect.w, 34, 0x19201D, 0xFF);

        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

        // The sheet's top 13 rows hold the title, clipped and centred horizontally.
        int y = rect.y + 9;
        int x = (Consts.SCREEN_W - fontImage.getWidth()) / 2;
        g.setClip(x, y, fontImage.getWidth(), 13);
        g.drawImage(fontImage, x, y, 20);

        y = rect.y + 37;
        x = rect.x + 7;
        // The next band of the sheet, 13 pixels down, is shown 75×11 as a section heading.
        g.setClip(x + 20, y, 75, 11);
        g.drawImage(fontImage, x + 20, y - 13, 20);

        y += 19;
        x = rect.x + 14;
        for (int i = 0; i < skillNames.length; i++) {
            // The selected row is highlighted only when no query or tip covers the menu.
            if (itemSelect == i && !isQuery && !isTip) {
                // The name's centre is rect.w - backLength/2 from the left. Both brackets move
                // outward by changeValue, so they pulse while the name stays still.
                int tempX = rect.w - backLength;
                int tempY = y;
                g.setClip(rect.x + 6, tempY, rect.w, Util.fontHeight);
                g.setColor(0x19201D);
                g.fillRect(rect.x + 6, tempY, rect.w - 12, Util.MyFont.getHeight());
                g.setColor(0xFFFFFF);
                tempX += backLength / 2;
                int tempLength = Util.MyFont.stringWidth(skillNames[i]);
                tempX -= tempLength / 2;
                tempX -= ImagesUtil.changeValue + frameWidth;
                g.drawChar('【', tempX, tempY, Graphics.TOP | Graphics.LEFT);
                tempX += ImagesUtil.changeValue + frameWidth;
                g.drawString(skillNames[i], tempX, tempY, Graphics.TOP
                        | Graphics.LEFT);
                tempX += ImagesUtil.changeValue + tempLength;
                g.drawChar('】', tempX, tempY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Unselected rows use the same centring with no pulse offset.
                int tempY = y;

                int tempX = rect.w - backLength;
                g.setClip(tempX, tempY, 200, Util.MyFont.getHeight());
                g.setColor(0xFFFFFF);
                tempX += backLength / 2;
                int tempLength = Util.MyFont.stringWidth(skillNames[i]);
                tempX -= tempLength / 2;
                tempX -= frameWidth;

                g.drawChar('【', tempX, tempY, Graphics.TOP | Graphics.LEFT);
                tempX += frameWidth;
                g.drawString(skillNames[i], tempX, tempY, Graphics.TOP
                        | Graphics.LEFT);
                tempX += tempLength;
                g.drawChar('】', tempX, tempY, Graphics.TOP | Graphics.LEFT);
            }

            // Each slot label is a 48×11 cell of the sheet. Rows 0 and 1 are the left and right
            // cells at 24 pixels down, rows 2 and 3 at 35, and row 4 the left cell at 46.
            int imgy = Util.fontHeight / 2 + y - 6;
            if (i == 0) {
                g.setClip(x + 20, imgy, 48, 11);
                g.drawImage(fontImage, x + 20, imgy - 24, 20);
            } else if (i == 1) {
                g.setClip(x + 20, imgy, 48, 11);
                g.drawImage(fontImage, x + 20 - 48, imgy - 24, 20);
            } else if (i == 2) {
                g.setClip(x + 20, imgy, 48, 11);
                g.drawImage(fontImage, x + 20, imgy - 35, 20);
            } else if (i == 3) {
                g.setClip(x + 20, imgy, 48, 11);
                g.drawImage(fontImage, x + 20 - 48, imgy - 35, 20);
            } else if (i == 4) {
                g.setClip(x + 20, imgy, 48, 11);
                g.drawImage(fontImage, x + 20, imgy - 46, 20);
            }
            y += Util.fontHeight;
        }
        y += 3;
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0x232D28);
        g.drawLine(rect.x + 6, y, rect.x + rect.w - 6, y);
        y += 6;

        if (itemSelect == 5 && !isQuery && !isTip) {
            g.setColor(0x19201D);
            g.fillRect(rect.x + 6, y, rect.w - 12, Util.MyFont.getHeight());
        }
        // The hang-information label is the right cell at 46 pixels down in the sheet.
        g.setClip(x + 20, Util.fontHeight / 2 + y - 6, 48, 11);
        g.drawImage(fontImage, x + 20 - 48, Util.fontHeight / 2 + y - 6 - 46,
                20);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

        // 绘制挂机信息
        g.setColor(0xFFFFFF);
        int tempY = y;

        HighGraphics.clipGame(g);

        // The server's hang value is centred at a fixed x of 230 under the game clip.
        g.drawString(ConnPool.getRoleHandler().hangvalue, 230, tempY,
                Graphics.HCENTER | Graphics.TOP);

        // 文字闪动
        if (!isQuery && !isTip) {
            // Advances the shared pulse each frame; the direction flips every changeCount frames,
            // so changeValue swings back and forth. It stops while a dialog is open.
            ImagesUtil.changeTime++;
            if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
                ImagesUtil.changes *= -1;
                ImagesUtil.changeTime = 0;
            }
            ImagesUtil.changeValue += ImagesUtil.changes;
        }
        y += Util.fontHeight + 3;
        g.setClip(rect.x + 6, y, rect.w - 12, Util.fontHeight);
        g.setColor(0x232D28);
        g.fillRect(rect.x + 6, y, rect.w - 12, Util.fontHeight);
        ScrollText.getInstance1().drawScroll(g);

    }

    /**
     * Draws by state, then draws any open query, tip or waiting overlay on top, in that order.
     */
    @Override
    public void paint(Graphics g) {
        if (flag == 101) {
            drawMain(g);
            ImagesUtil.drawButtonsOK(g);
        }

        if (flag == 107) {
            drawSelectSkill(g);

            if (showSkill) {
                MessageBox.getTip().draw(g);
            }
        }
        // While waiting for the hang query, only the Waiting control pushed in init is drawn.
        if (flag == 100) {
            Controls.getInstance().draw(g);
        }
        // The hang-content tip is drawn through Controls over the menu.
        if (flag == 103) {
            drawMain(g);
            Controls.getInstance().draw(g);
        }

        if (isQuery) {
            MessageBox.getQuery().draw(g);
        }
        if (isTip) {
            MessageBox.getTip().draw(g);
        }
        if (isWait) {
            UIUtil.drawNetWaiting(g);
        }

    }

    /**
     * Resource download notifications are ignored; the callback body is empty.
     */
    @Override
    public void downloadCallback(ResInfo resInfo) {

    }

}
