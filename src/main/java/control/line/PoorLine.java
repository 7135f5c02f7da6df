/*
 * A list placed 20 px below the top of a CaptionBack box that holds (caption.h - 42) / lineHeight
 * rows; the caller chooses selectability and paging. draw paints row backgrounds, either through
 * lineDrawBack or an optional default, then row content and the lineSelect marker. When the list
 * has rows it adds the indicator and lineTip at the selected row; otherwise it shows the empty
 * message. getSelectedX and getSelectedY expose the selected row's position.
 */
package control.line;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

public class PoorLine extends BaseLine {
    private CaptionBack caption;
    /**
     * Only consulted when no lineDrawBack is set.
     */
    private boolean drawBack;

    public PoorLine() {
    }

    /**
     * Example: caption.h 160 and lineHeight 24 give 118 / 24 = 4 rows. drawBack is stored after
     * the base initLine.
     */
    public void initLine(short count, int lineHeight, boolean canselect, boolean ispage, boolean drawBack) {
        caption = new CaptionBack();
        initLine(count, caption.x,
                caption.y + 20,
                lineHeight, (caption.h - 42) / lineHeight,
                canselect, ispage, false);
        this.drawBack = drawBack;
    }

    public void setCaption(String text) {
        caption.setCaption(text);
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        int x = caption.x + 10;
        int w = caption.w - 20;
        int h = lineHeight - 4;
        if (lineDrawBack == null) {
            if (drawBack) {
                for (int j = 0; j < lineMax & (lineOff + j) < lineCount; j++) {
                    int y = lineY + lineHeight * j + 2;
                    g.setColor(0xA899AD);
                    g.fillRect(x + 1, y, w - 2, h);
                    g.fillRect(x, y + 1, w, h - 2);
                    g.setColor(0x000000);
                    g.fillRect(x + 2, y + 1, w - 4, h - 2);
                    g.fillRect(x + 1, y + 2, w - 2, h - 4);
                }
            }
        } else {
            for (int j = 0; j < lineMax & (lineOff + j) < lineCount; j++) {
                int y = lineY + lineHeight * j + 2;
                // Compares the window-relative slot j with the selection's own window-relative
                // position.
                lineDrawBack.drawLineBack(g, x + 5, y + 1, j == selectedIndex - lineOff);
            }
        }
        if (lineCount > 0) {
            for (int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                int y = lineY + (i - lineOff) * lineHeight + 2;
                g.setColor(0xffffff);
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                if (lineDraw != null) {
                    lineDraw.drawLine(g, i, x + 5, y + 1);
                }
                if (lineSelect != null && i == selectedIndex) {
                    lineSelect.drawLineSelect(g, x + 5, y + 1);
                }
            }
        }
        if (lineCount > 0) {
            drawLineTip(g);
            if (lineTip != null) {
                // Drawn after all rows, so the tip overlays them.
                int y = lineY + (selectedIndex - lineOff) * lineHeight + 2;
                lineTip.drawLineTip(g, x + 5, y + 1);
            }
        } else {
            drawNone(g);
        }
    }

    public int getSelectedY() {
        // Same y that draw gives the selected row's box: 2 px below its slot top.
        return lineY + (selectedIndex - lineOff) * lineHeight + 2;
    }

    public int getSelectedX() {
        return caption.x + 10 + 5;
    }

    public int getLineWidth() {
        return caption.w - 20;
    }

    public int getLineW() {
        int x = caption.x + 10;
        x += 5;
        return Consts.SCREEN_W - x * 2;
    }

    public void drawLineTip(Graphics g) {
        int x = Consts.SCREEN_W / 2 - 3;
        // The indicator sits 10 px below the last row slot.
        int y = lineY + lineMax * lineHeight + 10;
        super.drawLineTip(g, x, y);
    }
}
