/*
 * A selectable, row-scrolled list of four 32-pixel rows at (38, 54), drawn in a framed panel.
 * Every slot gets an icon cell and a bar that brightens when its row is selected; row content
 * comes from lineDraw. Below the rows it draws scroll arrows and a counter read from CharmItems.
 */
package control.line;

import common.Consts;

import data.item.CharmItems;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiInfo;

import tool.HighGraphics;

public class CharmLine extends BaseLine {

    public CharmLine() {
    }

    public void initLine(int count) {
        // Fixed geometry: x 38, y 54, pitch 32, 4 rows, selectable, one-row scrolling, no shortcut
        // paging.
        initLine(count, 38, 54, 32, 4, true, false, false);
    }

    public void draw(Graphics g) {
        AnimiInfo info = ImagesUtil.animiBox;
        info.drawModuleInRectangle(g, 14, 33, 292, 156, 8, 20); //蓝边框
        info.drawModuleInRectangle(g, 14, 33, 292, 156, 9, 24); //蓝边框
        info.drawModuleInRectangle(g, 14, 33, 292, 156, 10, 36); //蓝边框
        info.drawModuleInRectangle(g, 14, 33, 292, 156, 11, 40); //蓝边框
        UIUtil.drawBoxFrame(g, 9, 26, 303, 169);
        // Slot backgrounds are drawn for all lineMax slots, even past the end of the list; content
        // is drawn only for existing rows.
        for (int i = 0; i < lineMax; i++) {
            int y = lineY + lineHeight * i;
            HighGraphics.fillRect(g, lineX, y, 28, 28, 0x030403);
            ImagesUtil.getAnimiItemsBox().drawModule(g, lineX + 1, y + 1, 8); //左
            int color = 0x32213D;
            // The highlight only applies while the list is non-empty, so slot 0 is not lit when
            // selectedIndex is 0 on an empty list.
            if (lineCount > 0 && selectedIndex == lineOff + i) {
                color = 0x6E5C78;
            }
            HighGraphics.fillRect(g, lineX + 31 + 1, y, 198, 28, color); //书页
            HighGraphics.fillRect(g, lineX + 31, y + 1, 200, 26, color); //书页
            if (lineCount > 0 && selectedIndex == lineOff + i) {
                int x = lineX - 1;
                y -= 1;
                // The bar ends at lineX + 31 + 200 = lineX + 231, so x - 1 with width 233 frames
                // the whole row with 1 px to spare on each side.
                int w = 233;
                int h = 30;
                ImagesUtil.drawSkillFrame(g, x, y, w, h);
            }
        }
        // Runs every frame, before getSpace is read for the counter below, whether or not the list
        // has rows.
        CharmItems.getInstance().calcSpace();
        if (lineCount > 0) {
            for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                g.setColor(0xffffff);
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                if (lineDraw != null) {
                    // Passes the row top plus 14, the middle of the 28-pixel cell.
                    lineDraw.drawLine(g, i, lineX, lineY + (i - lineOff) * lineHeight + 14);
                }
            }
            if (canDrawUp()) {
                ImagesUtil.drawArrow(g, 0, Consts.HALF_SW, lineY - 8);
            }
            if (canDrawDown()) {
                // Placed 2 px under the last slot: with the fixed geometry, 54 + 32 * 4 + 2 = 184.
                ImagesUtil.drawArrow(g, 1, Consts.HALF_SW, lineY + lineHeight * lineMax + 2);
            }
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            UIUtil.drawShuziSplash(g, 0,
                    CharmItems.getInstance().getSpace(),
                    CharmItems.getInstance().getMaxCount(),
                    Consts.HALF_SW - 6, lineY + lineMax * lineHeight + 14);
        }
    }
}
