/*
 * Numbered pop-up list of text items with per-item enable flags, drawn on a StyleLine background.
 * init stores the items, sizes the rows from the longest item, and then centres the menu or keeps
 * a given position. draw clamps that position and paints the rows. keyPressed moves the selection
 * held in the style and returns 0 with an index, 1 to cancel, or 2 otherwise.
 */
package control.menu;

import common.Consts;
import common.Keys;

import control.Control;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.StyleLine;

import tool.HighGraphics;
import tool.Util;

public class PopupMenu extends Control {
    /**
     * Three independent, lazily created menus, each keeping its own items, position and selection
     * between uses.
     */
    private static PopupMenu instance1;
    private static PopupMenu instance2;
    private static PopupMenu instance3;
    private String[] itemArray;
    private boolean[] itemEnable;
    // 画在什么背景之上
    private StyleLine style;
    private int sx, sy;
    private int itemW1 = 0;// 编号的宽
    private int itemTextOffX = 0;
    private int itemTextOffY = 0;

    private boolean isSelect = true;

    {
        focus = true;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(final boolean isSelect) {
        this.isSelect = isSelect;
    }

    private void initPrams() {
        int charmaxcount = 2;
        for (int i = 0; i < itemArray.length; i++) {
            charmaxcount = Math.max(charmaxcount, itemArray[i].length());
        }
        itemW1 = Util.MyFont.stringWidth("#.") + 2;
        itemTextOffX = itemTextOffY = 5;
        style = new StyleLine();
        // Width is both 5-pixel margins plus the number column plus the text, where the text is
        // the longest item's character count (at least 2) times fontWidth. With itemW1 14,
        // fontWidth 12 and a 4-character item, that gives 10 + 14 + 48 = 72.
        style.itemWidth = itemTextOffX * 2 + itemW1 + Util.fontWidth * charmaxcount;
        style.itemHeight = itemTextOffY * 2 + Util.fontHeight;
        style.count = itemArray.length;
    }

    public static PopupMenu getInstance1() {
        if (instance1 == null) {
            instance1 = new PopupMenu();
        }
        return instance1;
    }

    public static PopupMenu getInstance2() {
        if (instance2 == null) {
            instance2 = new PopupMenu();
        }
        return instance2;
    }

    public static PopupMenu getInstance3() {
        if (instance3 == null) {
            instance3 = new PopupMenu();
        }
        return instance3;
    }

    public void init(final String[] items) {
        this.init(items, -1, -1);
    }

    public void init(final String[] items, final int x, final int y) {
        boolean[] enables = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            enables[i] = true;
        }
        this.init(items, enables, x, y, true);
    }

    public void init(final String[] items, final boolean[] enables, int x, int y, final boolean isSelect) {
        itemArray = items;
        initPrams();
        // Passing -1 for both x and y centres the menu; a -1 on only one axis is kept as a
        // coordinate. Each init builds a fresh style, so the previous selection is not carried
        // over.
        if (x == -1 && y == -1) {
            x = (Consts.SCREEN_W - style.itemWidth) >> 1;
            y = (Consts.SCREEN_H - (style.itemHeight * itemArray.length)) >> 1;
        }
        sx = x;
        sy = y;
        // draw and the number keys index enables by row, so it needs at least as many entries as
        // items.
        itemEnable = enables;
        this.isSelect = isSelect;
        // A non-selectable menu starts at -1, and confirming then returns -1; the down key still
        // moves it to row 0.
        if (!isSelect) {
            style.selectedIndex = -1;
        }
    }

    public int getItemWidth() {
        return style.itemWidth;
    }

    public KeyResult keyPressed(final int key) {
        if (key != -1) {
            int keySuper = Keys.getKeySuper();
            if (keySuper == 23 || keySuper == 21) {
                // 当前选择
                return new KeyResult(0, style.selectedIndex);
            } else if (keySuper == 22) {
                // 取消选择
                return new KeyResult(1);
            } else if (keySuper == 1) {
                // Up and down stop at the first and last rows instead of wrapping.
                if (style.selectedIndex > 0) {
                    style.selectedIndex--;
                }
            } else if (keySuper == 6) {
                if (style.selectedIndex + 1 < itemArray.length) {
                    style.selectedIndex++;
                }
            } else if (keySuper >= 8 & keySuper <= 16) {
                // 快速选择
                int index = keySuper - 8;
                // Number keys 8 to 16 choose rows 0 to 8 at once, but only enabled rows.
                if (index < itemArray.length && itemEnable[index]) {
                    return new KeyResult(0, index);
                }
            }
        }
        // 默认为继续
        return new KeyResult(2);
    }

    public void draw(final Graphics g) {
        int x = sx;
        int y = sy;
        int count = style.count;
        // The position is clamped into a 7-pixel screen margin. x is clamped on both sides, but y
        // only at the bottom, so a negative y is drawn as given.
        if (x < 7) {
            x = 7;
        } else if (x + style.itemWidth > Consts.SCREEN_W - 7) {
            x = Consts.SCREEN_W - 7 - style.itemWidth;
        }
        if (y + (style.itemHeight * count) > Consts.SCREEN_H - 7) {
            y = Consts.SCREEN_H - 7 - style.itemHeight * count;
        }
        style.x = x;
        style.y = y;
        style.draw(g);
        HighGraphics.clipScreen(g);
        for (int i = 0; i < count; i++) {
            int itemcolor = style.getColor(i);
            if (!itemEnable[i]) {
                itemcolor = 0x444444;
            }
            g.setColor(itemcolor);
            g.drawString(String.valueOf(i + 1) + ".", x + itemTextOffX, y + style.itemHeight * i
                    + itemTextOffY, Graphics.LEFT | Graphics.TOP);
            g.drawString(itemArray[i], x + itemW1 + itemTextOffX, y + style.itemHeight * i + itemTextOffY,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public void initSelect() {
        style.selectedIndex = 0;
    }

    public byte getType() {
        return 2;
    }

    public int getSelectedIndex() {
        return style.selectedIndex;
    }

}
