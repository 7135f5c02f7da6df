/*
 * A paged, selectable list inside a CaptionBack box. Its row count fits a 140-pixel area, less one
 * font line per bottom line and less one row when a caption row is requested. draw paints bordered
 * row backgrounds, an optional header from lineCaption and an optional bottom area from
 * lineBottom. It then adds the selection frame, row content from lineDraw, and finally the page
 * indicator or the empty message. The setCaption overloads that take icons switch from a plain box
 * frame to the CaptionBack's own drawing.
 */
package control.line;

import common.Consts;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class ListLine extends BaseLine {
    protected CaptionBack caption;
    private ILineBottom lineBottom;
    /**
     * Number of font-height text lines reserved under the rows; getHeight subtracts them.
     */
    private int bottomCount;
    private boolean bottomBackground;
    /**
     * Only the icon overloads of setCaption set this, and every initLine resets it, so those calls
     * must come after initLine.
     */
    protected boolean showCaption;

    public ListLine() {
    }

    public void initLine(short count, boolean showLineCaption) {
        initLine(count, showLineCaption, false, 0, false);
    }

    public void initLine(short count, boolean showLineCaption, int lineY) {
        // Passes the current shortcutPage field, so it keeps whatever an earlier initLine set,
        // which is false on a new object.
        initLine(count, showLineCaption, shortcutPage, 0, false, lineY);
    }

    public void initLine(short count, boolean showLineCaption, boolean shortcutPage) {
        initLine(count, showLineCaption, shortcutPage, 0, false);
    }

    /**
     * bottomCount is stored before getHeight reads it. Example with font height 16: pitch 24 and
     * height 140 give 5 rows; with showLineCaption, lineY 70 and 116 / 24 = 4 rows.
     */
    public void initLine(short count, boolean showLineCaption, boolean shortcutPage, int bottomCount, boolean bottomBg) {
        showCaption = false;
        bottomBackground = bottomBg;
        this.bottomCount = bottomCount;
        caption = new CaptionBack();
        byte lineHeight = (byte) (Util.fontHeight + 8);
        this.lineHeight = lineHeight;
        int lineY = 46;
        int lineMax = getHeight();
        if (showLineCaption) {
            lineY += lineHeight;
            lineMax -= lineHeight;
        }
        initLine(count, caption.x, lineY, lineHeight,
                lineMax / lineHeight, true, true, shortcutPage);
    }

    /**
     * Same as the version above, but with a caller-given top y instead of 46.
     */
    public void initLine(short count, boolean showLineCaption, boolean shortcutPage, int bottomCount, boolean bottomBg, int y) {
        showCaption = false;
        bottomBackground = bottomBg;
        this.bottomCount = bottomCount;
        caption = new CaptionBack();
        byte lineHeight = (byte) (Util.fontHeight + 8);
        this.lineHeight = lineHeight;
        int lineY = y;
        int lineMax = getHeight();
        if (showLineCaption) {
            lineY += lineHeight;
            lineMax -= lineHeight;
        }
        initLine(count, caption.x, lineY, lineHeight,
                lineMax / lineHeight, true, true, shortcutPage);
    }

    protected int getHeight() {
        // Example: font height 16 with 2 bottom lines gives 140 - 32 = 108 pixels for rows.
        return 140 - Util.fontHeight * bottomCount;
    }

    public void setCaption(ClipImage icon, ClipImage icon2) {
        caption.setCaption(icon, icon2);
        showCaption = true;
    }

    public void setCaption(ClipImage icon) {
        setCaption(icon, null);
    }

    public void setCaption(String text) {
        // Leaves showCaption unchanged.
        caption.setCaption(text);
    }

    public void draw(Graphics g) {
        if (showCaption) {
            caption.draw(g, bottomCount == 0);
        } else {
            // Without a caption, the frame starts 8 px above the caption box and is 8 px taller.
            UIUtil.drawBoxFrame(g, caption.x, caption.y - 8, caption.w, caption.h + 8);
        }
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        int x = caption.x + 10;
        int w = caption.w - 20;
        // Boxes are 4 px shorter than the pitch, so a gap shows between rows.
        int h = lineHeight - 4;
        if (lineCount > 0) {
            // Each box is two overlapping rectangles in the light colour, then two inset ones in
            // the dark colour, giving a 1-pixel border with notched corners.
            for (int j = 0; j < lineMax & (lineOff + j) < lineCount; j++) {
                int y = lineY + lineHeight * j + 2;
                g.setColor(0xA899AD);
                g.fillRect(x + 1, y, w - 2, h);
                g.fillRect(x, y + 1, w, h - 2);
                g.setColor(0x32213D);
                g.fillRect(x + 2, y + 1, w - 4, h - 2);
                g.fillRect(x + 1, y + 2, w - 2, h - 4);
            }
        }
        if (lineCaption != null && lineCount > 0) {
            // The header sits in the row slot above lineY that the showLineCaption flag reserved.
            // Its content is centred in the box for a 13-pixel height.
            int y = lineY - lineHeight + 2;
            g.setColor(0x291F2C);
            g.fillRect(x + 1, y, w - 2, h);
            g.fillRect(x, y + 1, w, h - 2);
            g.setColor(0x423246);
            g.fillRect(x + 2, y + 1, w - 4, h - 2);
            g.fillRect(x + 1, y + 2, w - 2, h - 4);
            lineCaption.drawLineCaption(g, x + 5, (h - 13) / 2 + y);
        }
        if (lineBottom != null && bottomCount > 0) {
            // The bottom area starts 18 px below the last row slot. Its background grows by one
            // font line for each bottom line beyond the first.
            int y = lineY + lineHeight * lineMax + 18;
            if (bottomBackground) {
                HighGraphics.clipScreen(g);
                g.setColor(0x423246);
                g.fillRect(x + 1, y + 1, w - 2, h - 2 + Util.fontHeight * (bottomCount - 1));
            }
            lineBottom.drawLineBottom(g, x + 5, y + 2);
        }
        if (lineCount > 0) {
            for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                int y = lineY + (i - lineOff) * lineHeight + 2;
                if (i == selectedIndex) { //选择的行加框
                    // The frame is drawn before the row content, so the text stays on top.
                    ImagesUtil.drawSkillFrame(g, x, y, w, h, 0x6E5C78);
                }
                g.setColor(0xffffff);
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                if (lineDraw != null) {
                    lineDraw.drawLine(g, i, x + 5, y + 2);
                }
            }
        }
        if (lineCount > 0) {
            drawLineTip(g);
        } else {
            drawNone(g);
        }
    }

    public int getLineW() {
        int x = caption.x + 10;
        x += 5;
        // Screen width minus the content inset (caption.x + 15) on both sides.
        return Consts.SCREEN_W - x * 2;
    }

    public void drawLineTip(Graphics g) {
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        int x = Consts.SCREEN_W / 2 - 3;
        // The indicator sits 7 px below the last row slot, centred just left of the screen middle.
        super.drawLineTip(g, x, lineY + lineMax * lineHeight + 9 - 2);
    }

    public void setLineBottom(ILineBottom line) {
        lineBottom = line;
    }
}
