/*
 * A paged, selectable popup whose visible row count is count clamped to the range lineMin to
 * lineMax. It is laid out by a StyleLine with two extra slots, for the press tip and the page
 * counter. keyPressed copies the window-relative selection into the style so its highlight follows
 * the keys. draw has the style paint the frame, then draws rows through lineDraw, which has to be
 * set before the first draw.
 */
package control.line;

import common.Consts;

import control.AnimiArrow;
import control.KeyResult;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import resource.StyleLine;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class PopupLine extends BaseLine {
    private StyleLine style;
    private ClipImage pressTip;

    /**
     * Example: count 12, lineMin 3, lineMax 5 gives 5 rows and style.count 7; count 1 gives 3.
     * lineMin is applied last, so it wins if it exceeds lineMax.
     */
    protected PopupLine(int count, int lineMin, int lineMax, int y, ClipImage pressTip) {
        this.pressTip = pressTip;
        int lm = count;
        if (lm > lineMax) {
            lm = lineMax;
        }
        if (lm < lineMin) {
            lm = lineMin;
        }

        style = new StyleLine();
        style.count = lm + 2;
        style.x = 105;
        style.y = y;
        style.itemWidth = 110;
        style.itemHeight = Util.fontHeight + 8;
        initLine(count, style.x, style.y,
                style.itemHeight, lm, true, true, true);
    }
    
    /**
     * Leaves pressTip null, so no tip is drawn; position and width come from the caller.
     */
    public PopupLine(int count, int lineMin, int lineMax, int x, int y, int w) {
        int lm = count;
        if (lm > lineMax) {
            lm = lineMax;
        }
        if (lm < lineMin) {
            lm = lineMin;
        }

        style = new StyleLine();
        style.count = lm + 2;
        style.x = x;
        style.y = y;
        style.itemWidth = w;
        style.itemHeight = Util.fontHeight + 8;
        initLine(count, style.x, style.y,
                style.itemHeight, lm, true, true, true);
    }

    public KeyResult keyPressed(int keyCode) {
        KeyResult kr = super.keyPressed(keyCode);
        // Example: selectedIndex 6 with lineOff 5 gives style slot 1.
        style.selectedIndex = getSelectedIndex() - getLineOff();
        return kr;
    }

    public void draw(Graphics g) {
        style.draw(g);
        HighGraphics.clipScreen(g);
        int y = style.y + 4;
        // y advances for every slot, even empty ones, so the tip and counter stay in fixed places.
        for (int i = 0; i < lineMax; i++) {
            if (lineOff + i < lineCount) {
                g.setColor(style.getColor(i));
                lineDraw.drawLine(g, lineOff + i, Consts.HALF_SW, y);
            }
            y += style.itemHeight;
        }
        if (pressTip != null) {
            // The tip is centred in the first extra slot.
            pressTip.draw(g, Consts.HALF_SW, y - 6 + style.itemHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        y += style.itemHeight;
        // The counter and arrows go in the second extra slot.
        UIUtil.drawShuziSplashCenter(g, 0, getCurrentPage(), getTotalPage(), Consts.HALF_SW - 5, y + 5);
        AnimiArrow.getInstance().drawArrows(g, Consts.HALF_SW - 5 - 15, y + 9, Consts.HALF_SW + 15);
    }

    public StyleLine getStyleLine() {
        return style;
    }
}
