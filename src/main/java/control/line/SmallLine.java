/*
 * Draws a shared, paged list popup: a shadowed frame with a decorative top strip and title image,
 * rounded row bars with an optional icon slot, an optional footer strip and a page counter.
 * initLine fixes the layout and hands position, row height and visible count to the base class,
 * which holds scrolling, selection and the row-drawing callback. draw paints the frame, title,
 * footer, arrows, bars and row text in that order, so the text lands on top of the bars.
 */
package control.line;

import common.Consts;

import control.KeyResult;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

public class SmallLine extends BaseLine{
    /**
     * One lazily created instance is shared, so each initLine call overwrites the previous
     * caller's settings.
     */
    private static SmallLine instance = null;
    public static SmallLine getInstance() {
        if(instance == null) {
            instance = new SmallLine();
        }
        return instance;
    }

    public static final byte ASSIGNBOX = 1;

    private  int lineW;
    private ClipImage ci;
    private boolean drawInfo;
    private boolean drawPound;
    private byte type;
    private AnimiModules animi = new AnimiModules();
    private SmallLine(){
        animi.img = ImagesUtil.imgPickbox;
        short[][] modules = { { 16, 1, 250, 32 }, { 1, 35, 250, 26}, { 172, 35, 18, 26 } };
        animi.setModule(modules);
    }

    public void initLine(int count, ClipImage ci, byte max, boolean temp, boolean drawInfo, boolean drawpound, byte type) {
        this.type = type;
        lineW = 256 - 4;
        // Row height is the font height plus 4, but never below 31: a 16-pixel font gives 31, and
        // a 30-pixel font gives 34.
        int lineH = (Util.fontHeight + 4 > 31? Util.fontHeight + 4 : 31);
        this.ci = ci;
        int x = (short)((Consts.SCREEN_W - lineW) / 2);
        // Rows are centred vertically and then lifted 20 pixels to leave room for the title band
        // above lineY; a 4-row list is moved back down by 10.
        int y = (short)((Consts.SCREEN_H - lineH * max) / 2 - 20);
        if (max == 4) {
            y += 10;
        }
        super.initLine(count, x, y, lineH, max, true, true, false);
        this.drawPound = drawpound;
        this.drawInfo = drawInfo;
    }

    public KeyResult keyPressed(int key) {
        // With the pound footer shown and at least one row, key 21 is taken here and returns
        // KeyResult(0, -1) instead of reaching the base.
        if (lineCount > 0 && drawPound && key == 21) {
            return new KeyResult(0, -1);
        }
        return super.keyPressed(key);
    }

    public void draw(Graphics g) {
        int boxHeight;
        // The frame starts 37 above lineY and adds footer space: with linesHeight 124 it is 124 +
        // 85 = 209 with the pound footer, or 124 + 68 = 192 without it, and an ASSIGNBOX adds 20.
        if (drawPound) {
            boxHeight = linesHeight + 37 + 48;
        } else {
            boxHeight = linesHeight + 48 + 20;
        }

        if (type == ASSIGNBOX) {
            boxHeight += 20;
        }

        UIUtil.drawShadowFrame(g, lineX, lineY - 37, lineW, boxHeight, 0x604C6B, 0xD8);

        // 画装饰条
        animi.drawModule(g, lineX + 1, lineY - 37 + 1, 0);

        // 标题
        int tx = lineX + lineW / 2 - 30;
        int ty = lineY - 37 + 9;
        int tw = 61;
        int th = 16;
        HighGraphics.fillRect(g, tx, ty, tw, th, 0x32213D);
        HighGraphics.drawImage(g, ci.img, tx + tw / 2, ty + 2, ci.rect.x, ci.rect.y, ci.rect.w, ci.rect.h, 17);

        // 买卖时特殊的一条(叉号和确定)
        if (type == ASSIGNBOX) {
            // This footer replaces the pound footer. The clip is narrowed to the box for the two
            // labels and reset to the full screen below, before the frame is drawn.
            HighGraphics.fillRect(g, lineX + 1, lineY + linesHeight + 8 + 5 + 20, lineW - 2, 17, 0x32213D);
            g.setClip(lineX, lineY, lineW, boxHeight);
            ImagesUtil.drawAssignFont(g, lineX + 30 + 30, lineY + linesHeight + 30 + 5, (byte) 6);
            ImagesUtil.drawAssignFont(g, lineX + 30 + 94 + 30, lineY + linesHeight + 30 + 5, (byte) 7);
        } else if (lineCount > 0 && drawPound) {
            animi.drawModule(g, lineX + 1, lineY + linesHeight + 8 + 1, 1);
            HighGraphics.fillRect(g, lineX + 1, lineY + linesHeight + 8 + 5, lineW - 2, 17, 0x32213D);
            ImagesUtil.getAnimiCaption().drawModule(g, lineX + lineW / 2, lineY + linesHeight + 8 + 5 + 8, 29, 3);
        }

        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        UIUtil.drawBoxFrame(g, lineX, lineY - 37, lineW, boxHeight);
        int ly;
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        if (canDrawUp()) {
            ImagesUtil.drawArrow(g, 0, lineX + lineW / 2, lineY - 8);
        }
        if (canDrawDown()) {
            ImagesUtil.drawArrow(g, 1, lineX + lineW / 2, lineY + lineHeight * lineMax + 2);
        }
        // Bars are drawn for every slot up to lineMax, empty ones included; only the slot at
        // selectedIndex - lineOff gets the lighter colour and the skill frame.
        for (int i = 0; i < lineMax; i++) {
            ly = lineY + lineHeight * i;
            if (drawInfo) {
                HighGraphics.fillRect(g, lineX + 4 * 3, ly, 28, 28, 0x030403);
                ImagesUtil.getAnimiItemsBox().drawModule(g, lineX + 13, ly + 1, 8);
            }
            // 外框矩形
            int color = 0x32213D;
            if (lineCount > 0 && selectedIndex == lineOff + i) {
                color = 0x6E5C78;
            }
            tx = lineX + 4*3;
            ty = ly-1;
            tw = 57 * 4;
            th = 30;
            int w = tw;
            int x = tx;
            // With drawInfo the bar shrinks by 34 and starts 32 further right, leaving the
            // 28-pixel icon square at lineX + 12 uncovered.
            if (drawInfo) {
                w -= 34;
                x += 32;
            }
            // Two overlapping fills, one 2 pixels narrower and one 2 pixels shorter, leave each
            // corner pixel unpainted, which rounds the corners.
            HighGraphics.fillRect(g, x + 1, ly, w - 2, 28, color);
            HighGraphics.fillRect(g, x, ly + 1, w, 26, color);
            if (lineCount > 0 && selectedIndex == lineOff + i) {
                ImagesUtil.drawSkillFrame(g, tx, ty, tw, th);
            }
        }
        int x, y;
        if (lineCount > 0) {
            for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                x = lineX;
                y = lineY + (i - lineOff) * lineHeight;
                // Centres text in the row: a 31-pixel row with a 16-pixel font starts the text 7
                // pixels down.
                y += (lineHeight - Util.fontHeight) / 2;
                lineDraw.drawLine(g, i, x + 12, y);
            }
        }
        if (lineCount > 0) {
            this.drawLineTip(g);
        }
    }

    private void drawLineTip(Graphics g){
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        int x = lineX + lineW / 2 - 5;
        int y;
        // The page counter follows the footer. It sits 17 below the rows, plus 18 with the pound
        // footer and plus 20 for an ASSIGNBOX, matching the extra frame height in draw.
        if (drawPound) {
            y = lineY + linesHeight + 18 + 17;
        } else {
            y = lineY + linesHeight + 17;
        }
        if (type == ASSIGNBOX) {
            y += 20;
        }
        this.drawLineTip(g, x, y);
    }
    protected void drawLineTip(final Graphics g, final int x, final int y){
        if (lineCount > 0) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            UIUtil.drawShuziSplash(g, 0, getCurrentPage(), getTotalPage(), x, y);
        }
    }
}
