/*
 * Shows an NPC panel: an optional row of menu buttons at the bottom, a word-wrapped dialog box
 * above it, and a name plate with the race icon and name image. init(NpcShow) picks a random
 * dialog line and makes the panel appear fully. paint depends on it, because the inherited init()
 * sets neither text nor npcShow.
 */
package control.menu;

import common.Consts;

import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.ImagesUtil;
import resource.MenuImages;
import resource.UIUtil;
import resource.animi.AnimiInfo;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class MenuBoxNpc extends MenuBox {
    private MultiText text;
    private NpcShow npcShow;
    public MenuBoxNpc(final byte[] menus, final int menucount) {
        super(menus, menucount);
    }
    public void init(final NpcShow npcShow) {
        super.init();
        this.setAnimiNone();
        this.npcShow = npcShow;
        text = MultiText.parse(npcShow.getRandomDialog(), Util.MyFont, Consts.SCREEN_W - 30);
    }
    public void paint(final Graphics g) {
       if(animiFrame != 0 && menusCount > 0) {
           
           int h = 33 + 3;
           int boxX = 4;
           int padLeft = 9;
           int padRight = 6;
           // Each button takes 39 pixels after a 9-pixel left pad, and the frame adds 15 for both
           // pads: 3 buttons give 3 * 39 + 15 = 132.
           int w = 33 + 6;
           int y = Consts.SCREEN_H - h + ANIMI_DY[animiFrame];
           int pad = padLeft + padRight;
           UIUtil.drawShadowFrame(g, boxX, y - 3, menusCount * w + pad, h + 3, 0x604C6B, 0xBF);
           UIUtil.drawBox(g, 4, boxX, y - 3, menusCount * w + pad, h + 3);
           int innerX;
           for(int index = 0; index < menusCount; index++) {
               innerX = boxX + padLeft;
               int x = innerX + w * index;
               ImagesUtil.drawSkillFrame(g, x, y + 8, 37, 20);
               HighGraphics.fillRect(g, x + 2, y + 10, 33, 16, 0x161825);
               MenuImages.getInstance().draw(g, menus[index], isSelect && menuSelect == index, x + 4, y + 11);
               if(isSelect) {
                   ImagesUtil.drawNum(g, (menuSelect == index ? 0 : 1), index + 1, x + 31, y + 19);
               }
           }
       }
       
       if(animiFrame != 0) {
           int h = text.getLineCount() * Util.fontHeight + 10 + 10;
           // The dialog box sits 30 pixels above the bottom to clear the buttons, or drops to the
           // bottom when there are no menus. Unlike the buttons, it ignores the animation offset.
           // Its height is lines times font height plus 20: 3 lines of 16 give 68.
           int by = Consts.SCREEN_H - 30 - h;
           if(menusCount == 0) {
               by += 30;
           }
           HighGraphics.fillRect(g, 1, by + 1, Consts.SCREEN_W - 2, h - 2, 0x604C6B);
           UIUtil.drawBoxFrame(g, 0, by, Consts.SCREEN_W, h);
           text.draw(g, 15, by + 10, 0, text.getLineCount(), Util.fontHeight, 0xFFFFFF);
           
           int by1 = by - 18;
           int h1 = 23;
           int x = 27;
           int w = 74;
           UIUtil.drawShadowFrame(g, x, by1, w, h1, 0x604C6B, 0xFF);
           ImagesUtil.drawSkillFrame(g, x, by1, w, h1);
           AnimiInfo animiBox = ImagesUtil.animiBox;
           h1 = 29;
           animiBox.drawModule(g, x - 17, by1 - 2, h1);
           ImagesUtil.drawRace(g, x - 14, by1 + 1, this.npcShow.getRace());
           // The name image is cut to its top 14 pixels and centred on the plate; a null image
           // leaves only the race icon.
           Image img = this.npcShow.getDiName().getImg();
           if(img != null) {
               HighGraphics.drawImage(g, img, x + w/2 + 2, by1+5, 0, 0, img.getWidth(), 14, Graphics.HCENTER | Graphics.TOP);
           }
        }
    }
}
