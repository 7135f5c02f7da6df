/*
 * Shows the menu bar together with a name plate that holds the player's head and a
 * "Lv.<level>.<name>" label. init makes the bar appear fully without sliding. setPlayerShow must
 * run before any visible paint, because paint reads its player data.
 */
package control.menu;

import common.Consts;

import data.Ability;
import data.mirror.PlayerShow;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class MenuBoxMirror extends MenuBox {
    private PlayerShow playerShow;

    public MenuBoxMirror(final byte[] menus, final int menucount) {
        super(menus, menucount);
    }

    public void init() {
        super.init();
        this.setAnimiNone();
    }

    public void paint(final Graphics g) {
        if (animiFrame == 0) {
            return;
        }
        super.paint(g);
        StringBuffer sb = new StringBuffer();
        sb.append("Lv.").append(playerShow.mapPlayer.level).append('.');
        sb.append(playerShow.mapPlayer.playerName);
        String playername = sb.toString();
        int namelength = Util.getStringLength(playername, Util.MyFont);
        int by = Consts.SCREEN_H - 58;
        int h = 23;
        int x = 67;
        // The plate width is the label width plus 40, which covers the 25-pixel text indent and
        // padding: a 100-pixel label gives 140.
        int w = 40 + namelength;

        UIUtil.drawShadowFrame(g, x, by, w, h, 0x604C6B, 0xFF);
        ImagesUtil.drawSkillFrame(g, x, by, w, h);
        Ability.drawHead(g, playerShow.mapPlayer.race, playerShow.mapPlayer.gender, playerShow.head, x - 17, by - 2);
        HighGraphics.drawString(g, playername, x + 25, by + (h - Util.fontHeight) / 2 + 1, 20, 0xFFFFFF);
    }

    public void setPlayerShow(final PlayerShow playerShow) {
        this.playerShow = playerShow;
    }

}
