/*
 * Draws a centred, framed list of text rows with a fixed 150-pixel body, ruled guide lines and
 * scroll arrows. initLine works out the position and row count and passes them to the base class,
 * which holds the scroll offset, the selection and the row-drawing callback. draw paints the
 * frame, the rules, the visible rows and then the arrows; keyPressed stops two keys at the list
 * ends before the base handling.
 */
package control.line;

import common.Consts;

import control.AnimiArrow;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.Util;

public class RichLine extends BaseLine{
    private int width;
    private AnimiArrow animiArrow = new AnimiArrow();
    protected int getHeight(){
        return 150;
    }
    public void initLine(final int count, final int width, 
            final boolean canselected, final boolean ispage) {
        this.width = width;
        int lh = Util.fontHeight;
        int x  = (Consts.SCREEN_W - width) / 2;
        int y  = 30;
        int height = this.getHeight();
        // Row slots that fit the fixed body: with a 16-pixel font, 150 / 16 = 9, and the spare 6
        // pixels are dropped.
        int lmax   = height / lh;
        super.initLine(count, x, y, lh, lmax, canselected, ispage, false);
    }
    public void draw(final Graphics g) {
        UIUtil.drawSmallBox(g, lineX - 4, lineY - 15, width + 8, getHeight() + 30, 0, 200);
        int ly;
        for(int i = 0; i < lineMax; i++){
            ly = lineY + lineHeight * i + 3;
            g.setColor(0x324239);
            g.drawLine(lineX, ly, lineX + width, ly);
            g.drawLine(lineX, ly + lineHeight, lineX + width, ly + lineHeight);
        }
        if(lineCount > 0) {
            for(int i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                if(i == selectedIndex & canSelected) {
                    g.setColor(0x357E63);
                    g.fillRect(lineX + 1, lineY + (i - lineOff) * lineHeight + 3, width - 3, lineHeight);
                }
                g.setColor(0xffffff);
                if(lineDraw != null) {
                    lineDraw.drawLine(g, i, lineX + 2, lineY + (i - lineOff) * lineHeight + 3);
                }
            }
            if(lineCount > 0) {
                this.drawLineTip(g);
            }
        }
    }
    public KeyResult keyPressed(final int key){
        // Key 1 is consumed at the list end: with lineCount 5, lineOff 0 and lineMax 9, 5 - 0 < 9,
        // so KeyResult(2) returns and the base never sees the key; key 3 stops the same way at
        // offset 0.
        if(key == 1){
            if(lineCount - lineOff < lineMax){
                return new KeyResult(2);
            }
        }else if(key == 3){
            if(lineOff == 0){
                return new KeyResult(2);
            }
        }
        return super.keyPressed(key);
    }
    public void drawLineTip(final Graphics g){
        int tx = Consts.SCREEN_W / 2 - 3;
		int ty = lineY + lineMax * lineHeight;
		this.drawLineTip(g, tx, ty);
    }
    public void drawLineTip(final Graphics g, final int x, final int y){
        if(lineCount > 0) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            g.setColor(0x191D19);
            // The down arrow shows only when items lie past the last visible slot. The up arrow is
            // raised lineMax rows from y, which puts it just above the first row when y comes from
            // drawLineTip(g).
            if(lineMax + lineOff < lineCount) {
                animiArrow.drawArrowDown(g, x-5, y + 8);
            }
            if(lineOff > 0) {
                animiArrow.drawArrowUp(g, x-5, y-lineMax*lineHeight - 8);
            }
        }
    }
}
