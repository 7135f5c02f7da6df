/*
 * Draws and drives a bottom menu bar of six slots that slides in and out over a few animation
 * frames. doingAnimi, called each frame, steps animiFrame toward the last frame (shown) or toward
 * 0 (hidden, where paint draws nothing). keyPressed acts only while isSelect is set and menus
 * exist, and returns the chosen index or -1.
 */
package control.menu;

import common.Consts;
import common.Keys;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.MenuImages;
import resource.animi.AnimiInfo;

import tool.HighGraphics;

/**
 * 下方的menubox
 */
public class MenuBox {
    private static AnimiInfo animibox;
    /**
     * Added to the resting y per animation frame: frame 4 adds 0, so the bar sits fully up, while
     * frames 1 and 2 push it 41 pixels lower. Frame 0 is never painted.
     */
    protected static final int[] ANIMI_DY = { 27 + 14, 27 + 14, 26, 6, 0 };
    protected int animiFrame;
    private int animiV;
    protected byte menuSelect;
    protected boolean isSelect = false;
    protected byte[] menus;
    protected int menusCount;

    public MenuBox(final byte[] menus, final int menucount) {
        if (animibox == null) {
            animibox = new AnimiInfo("ui_action", "jiaoyikuang");
        }
        this.menus = menus;
        menusCount = menucount;
        this.setMenuSelect((byte) 0);
    }

    public void init() {
        animiV = 0;
        animiFrame = 0;
        isSelect = true;
    }

    public void doingAnimi() {
        // 当前场景标志为1时，菜单条收回
        if (GameController.getInstance().getCurrentFlag() == 1 && animiFrame > 0) {
            animiV = 1;
        }
        // animiV -1 raises the bar one frame per call up to the last index, and +1 lowers it to
        // frame 0; reaching either end sets animiV to 0, which isAnimiOver reports.
        if (animiV < 0) {
            if (animiFrame + 1 < ANIMI_DY.length) {
                animiFrame++;
            } else {
                animiV = 0;
            }
        } else if (animiV > 0) {
            if (animiFrame > 0) {
                animiFrame--;
            } else {
                animiV = 0;
            }
        }
    }

    public byte keyPressed(final int key) {
        if (isSelect && menusCount > 0) {
            if (key != -1) {
                int keySuper = Keys.getKeySuper();
                Keys.cleanAll();
                byte index;
                if (keySuper == 23 || keySuper == 21) {
                    index = menuSelect;
                    return index;
                } else if (keySuper >= 8 & keySuper <= 16) {
                    index = (byte)(keySuper - 8);
                    if (index < menusCount) {
                        menuSelect = index;
                        return index;
                    }
                } else if (key == 0) {
                    // Keys 0 and 2 wrap around: with 5 menus, 0 goes back to (0 + 5 - 1) % 5 = 4.
                    // Moving returns -1, and only a confirm key or number key returns an index.
                    menuSelect = (byte) ((menuSelect + menusCount - 1) % menusCount);
                } else if (key == 2) {
                    menuSelect = (byte) ((menuSelect + 1) % menusCount);
                }
            }
        }
        return -1;
    }

    public byte getMenuSelect() {
        return menuSelect;
    }

    public void setMenuSelect(final byte menuSelect) {
        this.menuSelect = menuSelect;
    }

    public void paint(final Graphics g) {
        if (animiFrame == 0) {
            return;
        }
        AnimiInfo box = ImagesUtil.animiBox;
        int x, y;
        y = Consts.SCREEN_H - 33 + ANIMI_DY[animiFrame];
        // Six slots are always framed, 39 pixels apart from x = 45, so the last starts at 240;
        // only the first menusCount get an icon and, while selectable, a number.
        for (int i = 0; i < 6; i++) {
            x = i * 39 + 45;
            box.drawModule(g, x, y, 16);
            box.drawModule(g, x + 33, y, 18);
            HighGraphics.fillRect(g, x + 4, y + 2, 29, 17, 0x161825);
            box.drawFillModule(g, x + 4, y, 29, 0, 17);
            box.drawModule(g, 40, y + 7, 28);
            box.drawModule(g, 261, y - 6, 37);
            if (i + 1 < 6) {
                box.drawModule(g, x + 36, y + 10, 35);
            }

            if (i < menusCount) {
                MenuImages.getInstance().draw(g, menus[i], isSelect && menuSelect == i, x + 4, y + 4);
                if (isSelect) {
                    ImagesUtil.drawNum(g, (menuSelect == i ? 0 : 1), i + 1, x + 31, y + 14);
                }
            }
        }
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(final boolean isSelect) {
        this.isSelect = isSelect;
    }

    public void setAnimiUp() {
        animiV = -1;
    }

    public void setAnimiNone() {
        animiV = 0;
        animiFrame = ANIMI_DY.length - 1;
    }

    public void setAnimiDown() {
        animiV = 1;
    }

    public boolean isAnimiOver() {
        return animiV == 0;
    }

    public void setMenus(final byte[] menus) {
        this.menus = menus;
        menusCount = menus.length;
    }

    public byte getMenusValue(final int index) {
        return menus[index];
    }

}
