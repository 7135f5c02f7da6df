/*
 * Holds a chest's grid position, its downloaded image and the items inside, and draws it with a
 * bobbing marker when the hero's collision rectangle overlaps it. read decodes the position and
 * image name and starts the image download; the items arrive separately through init, and
 * deleteChest takes them out one at a time by key.
 */
package data.map;

import activity.user.sys.Setting;

import adapter.Adapters;

import common.Consts;

import data.item.ItemValue;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.DownloadImage;
import resource.ImagesUtil;

import tool.HighGraphics;

public class Chest {
    public byte x;
    public byte y;
    public String imgFile;
    /**
     * 物品
     */
    public ItemValue[] chestValue;
    public byte chestCount;

    public static Chest read(Packet p) {
        Chest chest = new Chest();
        chest.x = p.decodeByte();
        chest.y = p.decodeByte();
        chest.imgFile = p.decodeString();
        chest.di = new DownloadImage(false, (byte) 22, chest.imgFile);
        return chest;
    }

    public boolean isInScreen() {
        // Grid coordinates are multiplied by 16 and shifted by the camera offset before testing
        // against the game area, e.g. x 3 with a camera offset of 20 gives 28.
        int px = (x << 4) - MapLayout.getInstance().getCameraOffX();
        int py = (y << 4) - MapLayout.getInstance().getCameraOffY();
        return Consts.RECT_GAME.collision(px, py, Elements.CHEST_W, Elements.CHEST_H);
    }

    private DownloadImage di;

    public void draw(Graphics g, short screenX, short screenY) {
        // Unlike isInScreen, the drawing position comes from the caller's coordinates, moved 13
        // pixels right and anchored at the image's bottom centre.
        int px = screenX + 13 - MapLayout.getInstance().getCameraOffX();
        int py = screenY - MapLayout.getInstance().getCameraOffY();
        di.draw(g, px, py, Graphics.HCENTER | Graphics.BOTTOM);
        // 选取图标
        if (RoleContainer.getIns().getHero().getCollisionRect().collision(x << 4, y << 4, Elements.CHEST_W, Elements.CHEST_H)) {
            py -= 16;
            g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
            // Advances once per draw, cycling through the nine SELECT_DICK entries so the marker
            // is offset by 0, 2 or 4 pixels.
            selectDick = (byte) ((selectDick + 1) % SELECT_DICK.length);
            HighGraphics.drawImage(g, ImagesUtil.getImgMapItemSelect(), px - 6, py - 18 + SELECT_DICK[selectDick], 0, 0, 13, 12);
            // 提示图标
            if (Setting.openActionTip == 1) {
                if (Adapters.isN5300) {
                    ImagesUtil.drawPickUpTip(g, px, py - 36);
                } else {
                    HighGraphics.drawImage(g, ImagesUtil.getImgPickupTip(), px, py - 36, 0, 0, 78, 14, 17);
                }
            }
        }
    }

    public void init(ItemValue[] items) {
        chestValue = items;
        // The count follows the array length, so items must not be null.
        chestCount = (byte) items.length;
    }

    private byte selectDick;

    public static byte[] SELECT_DICK = new byte[9];

    public byte getChestIndex(int index) {
        return (byte) chestValue[index].getKey();
    }

    /**
     * Removes the entry whose key equals index and shifts later entries down. If no key matches,
     * nothing is changed.
     */
    public void deleteChest(int index) {
        int pos = -1;
        for (int i = 0; i < chestCount; i++) {
            if (chestValue[i].getKey() == index) {
                pos = i;
                break;
            }
        }
        if (pos == -1) return;
        chestCount--;
        // 如果删除后，index小于size，则要挪动数组的位置
        for (int i = pos; i < chestCount; i++) {
            chestValue[i] = chestValue[i + 1];
            chestValue[i + 1] = null;
        }
    }

    static {
        // Entries 0 to 2 keep the default 0, so each offset holds for three consecutive draws.
        SELECT_DICK[3] = SELECT_DICK[4] = SELECT_DICK[5] = 2;
        SELECT_DICK[6] = SELECT_DICK[7] = SELECT_DICK[8] = 4;
    }
}
