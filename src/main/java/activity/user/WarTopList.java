/*
 * Shows a ranking list of war participants and lets the player chat with the selected row or view
 * that player. init fills a ListLine from the handler's count for the chosen list and installs
 * this class to draw its header and rows. keyPressed works as a state machine on flag: 101 browses
 * the list, 105 shows the main popup, the sub-menu flag shows the chat popup, and 111 hands keys
 * to a sub-module. When the sub-module is dismissed, lastFlag restores the popup it came from.
 * Rows read parallel arrays on the shared AthlHandler, indexed by row.
 */
package activity.user;

import activity.Activity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.Ability;
import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.Module;

import net.ConnPool;
import net.lorrarix.AthlHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

public class WarTopList extends Activity implements ILineDraw,ILineCaption {
    /**
     * These constants are not final, so the switch in init and drawLine uses the literal values 0
     * to 3 as case labels.
     */
    public static byte    BIGFLAG_ALL    = 0;
    public static byte    BIGFLAG_LM     = 1;
    public static byte    BIGFLAG_BL     = 2;
    public static byte    BIGFLAG_END    = 3;
    private byte           channel;
    private ListLine      listline;
    private AthlHandler   handler        = ConnPool.getAthlHandler();
    private Module subModule;
    /**
     * Label order fixes kr.value: in MENUS, 0 opens the chat sub-menu and 1 views the player; in
     * MENUS_CHAT, 0 is private chat and 1 is an action.
     */
    private String[] MENUS={"聊天","查看"};
    private String[] MENUS_CHAT={"私聊","动作"};
    /**
     * Flag value used while the chat sub-menu is open.
     */
    private byte FLAG_MENU_SUB=88;

    public WarTopList(byte channel,byte bigflag) {
        this.channel = channel;
        this.bigflag = bigflag;

    }

    public void init() {
        // Clears the control stack so the list becomes its only control.
        Controls.getInstance().clean();
        
        listline = new ListLine();
        switch (bigflag) {
        case 0:
        case 3:
            // The combined list (0) and the end list (3) share one caption. Their row count comes
            // from countall on channel 2, and otherwise from the faction end or faction result
            // counts.
            ClipImage caption = new ClipImage(ImagesUtil.getAnimiCaption(), 53);
            if(channel == 2)
                listline.initLine(handler.countall, true);
            else{
                if(bigflag == BIGFLAG_END)
                    listline.initLine(handler.factionEndTopCount, true);
                else
                    listline.initLine(handler.factionResultTopCount, true);
            }
            listline.setCaption(caption, null);
            break;
        case 1:
            caption = new ClipImage(ImagesUtil.getAnimiCaption(), 54);
            listline.initLine(handler.countlm, true);
            listline.setCaption(caption, null);
            break;
        case 2:
            caption = new ClipImage(ImagesUtil.getAnimiCaption(), 55);
            listline.initLine(handler.countbl, true);
            listline.setCaption(caption, null);
            break;
        }
        // This class draws the column header and every row; see drawLineCaption and drawLine.
        listline.setLineCaption(this);
        listline.setLineDraw(this);
        Controls.getInstance().put(listline);
        flag = 101;
    }

    public void keyPressed(int keyCode) {
        // While a sub-module is open, it gets every key; button 1 returns to the state saved in
        // lastFlag.
        if(flag==111){
            KeyResult kr = subModule.keyPressed(keyCode);
            if(kr.button == 1){
                // The popup was removed when the sub-module opened, so the matching one is pushed
                // back before restoring the state.
                if(lastFlag==105)
                    Controls.getInstance().put(PopupMenu.getInstance3());
                else if(lastFlag==FLAG_MENU_SUB)
                    Controls.getInstance().put(PopupMenu.getInstance2());
                flag=lastFlag;
            }
        }else{
            KeyResult kr = Controls.getInstance().keyPressed(keyCode);
            if (flag == 101) {
                // Back from the plain list clears the controls and closes this activity.
                if (kr.button == 1) {
                    Controls.getInstance().clean();
                    destroy();
                } else if (kr.button == 0) {
                    // Only channel 2 opens the row menu, placed at the selected row's y.
                    if(channel==2){
                        PopupMenu.getInstance3().init(MENUS, Consts.SCREEN_W>>1,
                                listline.getCurrentY());
                        Controls.getInstance().put(PopupMenu.getInstance3());
                        flag=105;    
                    }
                }
            }else if(flag==105){
                if (kr.button == 1){
                    // Back from the main menu returns to browsing.
                    Controls.getInstance().popup();
                    flag=101;
                }else if(kr.button == 0){
                    int index=kr.value;
                    if(index==0){
                        Controls.getInstance().popup();
                        PopupMenu.getInstance2().init(MENUS_CHAT, Consts.SCREEN_W>>1,
                                listline.getCurrentY());
                        Controls.getInstance().put(PopupMenu.getInstance2());
                        flag=FLAG_MENU_SUB;
                    }else if(index==1){
                        Controls.getInstance().popup();
                        // The player id comes from the array of the current list, and the
                        // EquipProp view becomes the active sub-module.
                        if (bigflag == BIGFLAG_ALL)
                            subModule = new EquipProp(
                                    handler.idall[listline.getSelectedIndex()],
                                    (byte) 5);
                        else if (bigflag == BIGFLAG_LM)
                            subModule = new EquipProp(
                                    handler.idlm[listline.getSelectedIndex()],
                                    (byte) 5);
                        else if (bigflag == BIGFLAG_BL)
                            subModule = new EquipProp(
                                    handler.idbl[listline.getSelectedIndex()],
                                    (byte) 5);
                        // Saves 105 so dismissing the view pushes the main menu back.
                        lastFlag=flag;
                        flag=111;
                    }
                }
            }else if(flag==FLAG_MENU_SUB){
                if(kr.button == 1){
                    // Back from the chat sub-menu restores the main menu.
                    Controls.getInstance().popup();
                    Controls.getInstance().put(PopupMenu.getInstance3());
                    flag=105;
                }else if(kr.button == 0){
                    if(kr.value==0){
                        Controls.getInstance().popup();
                        //初始化赋值
                        if (bigflag == BIGFLAG_ALL)
                            ChatInput.setReceive(
                                    handler.idall[listline.getSelectedIndex()],
                                    handler.nameall[listline.getSelectedIndex()]);
                        else if (bigflag == BIGFLAG_LM)
                            ChatInput.setReceive(
                                    handler.idlm[listline.getSelectedIndex()],
                                    handler.namelm[listline.getSelectedIndex()]);
                        else if (bigflag == BIGFLAG_BL)
                            ChatInput.setReceive(
                                    handler.idbl[listline.getSelectedIndex()],
                                    handler.namebl[listline.getSelectedIndex()]);
                        ChatInput.setSelectedChannel(3);
                        ChatInput.setSendTip((byte) 1);
                        ChatInput.getInstance().init();
                        subModule = ChatInput.getInstance();
                        lastFlag=flag;
                        flag=111;
                    }else if(kr.value==1){
                        Controls.getInstance().popup();
                        // Opens a chat action aimed at the selected player, who is looked up the
                        // same way as for private chat.
                        if (bigflag == BIGFLAG_ALL)
                            subModule = new ChatAction(handler.idall[listline.getSelectedIndex()],(byte) 3);
                        else if (bigflag == BIGFLAG_LM)
                            subModule = new ChatAction(handler.idlm[listline.getSelectedIndex()],(byte) 3);
                        else if (bigflag == BIGFLAG_BL)
                            subModule = new ChatAction(handler.idbl[listline.getSelectedIndex()],(byte) 3);
                        lastFlag=flag;
                        flag=111;
                    }
                }
            }
        }
    }

    public void doing() {
        // The sub-module runs and draws only in state 111, drawn over the list and its controls.
        if(flag==111){
            subModule.doing();
        }
    }

    public void paint(Graphics g) {
        Controls.getInstance().draw(g);
        if(flag==111){
            subModule.draw(g);
        }
    }
    /**
     * On channel 2 the header columns at x + 140, 185 and 230 line up with the numbers drawLine
     * puts at the same offsets; other channels get two headers.
     */
    public void drawLineCaption(Graphics g, int x, int y){
        AnimiModules animi = ImagesUtil.getAnimiLineCaption();
        if(channel == 2){
            animi.drawModule(g, x, y, 0);
            animi.drawModule(g, x + 140, y, 33);
            animi.drawModule(g, x + 185, y, 34);
            animi.drawModule(g, x + 230, y, 19);
        }else{
            animi.drawModule(g, x + 10, y, 11);
            animi.drawModule(g, x + 230, y, 37);
        }
        UIUtil.drawPressKey(g);
    }
    public void drawLine(Graphics g, int index, int x, int y){
        // Channel 5 rows show a race icon, name and number from the faction end or faction result
        // arrays, picked by bigflag.
        if(channel == 5){
            if(bigflag == BIGFLAG_END){
                // (fontHeight - 15) / 2 centers a 15-pixel icon on the text line: for fontHeight
                // 17 the offset is 1. The stored race is reduced by 1 before it is used as the
                // icon index.
                ImagesUtil.drawWarCampIcon(g, x + 10, (Util.fontHeight-15)/2 + y,(byte)(handler.factionEndTopItemRace[index]-1));
                HighGraphics.drawString(g, handler.factionEndTopItemName[index], x + 26, y, 0xffffff);
                HighGraphics.drawString(g, handler.factionEndTopItemNum[index] + "", x + 230, y, 0xffffff);
            }else{
                ImagesUtil.drawWarCampIcon(g, x + 10, (Util.fontHeight-15)/2 + y,(byte)(handler.factionResultTopItemRace[index]-1));
                HighGraphics.drawString(g, handler.factionResultTopItemName[index], x + 26, y, 0xffffff);
                HighGraphics.drawString(g, handler.factionResultTopItemCount[index] + "", x + 230, y, 0xffffff);
            }
        }else{
            // Channel 2 rows: only the combined list (0) shows a race icon, so in lists 1 and 2
            // the name starts at x.
            switch(bigflag){
            case 0:
                ImagesUtil.drawWarCampIcon(g, x, (Util.fontHeight-15)/2 + y,(byte)(handler.raceall[index]-1));
                HighGraphics.drawString(g, handler.nameall[index], x + 16, y, Ability.getProfColor(handler.profall[index]));
                // (fontHeight - 9) / 2 centers the 9-pixel digits: for fontHeight 17 they sit 4
                // pixels down.
                UIUtil.drawShuzi(g, 0, handler.killall[index], x + 140, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.dieall[index], x + 185, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.honorall[index], x + 230, (Util.fontHeight-9)/2 + y);
                break;
            case 1:
                HighGraphics.drawString(g, handler.namelm[index], x, y, Ability.getProfColor(handler.proflm[index]));
                UIUtil.drawShuzi(g, 0, handler.killlm[index], x + 140, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.dielm[index], x + 185, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.honorlm[index], x + 230, (Util.fontHeight-9)/2 + y);
                break;
            case 2:
                HighGraphics.drawString(g, handler.namebl[index], x, y, Ability.getProfColor(handler.profbl[index]));
                UIUtil.drawShuzi(g, 0, handler.killbl[index], x + 140, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.diebl[index], x + 185, (Util.fontHeight-9)/2 + y);
                UIUtil.drawShuzi(g, 0, handler.honorbl[index], x + 230, (Util.fontHeight-9)/2 + y);
                break;
            }
        }
    }
}
