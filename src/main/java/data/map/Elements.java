/*
 * Keeps the elements of the current map: exits, NPCs, monsters stored as parallel arrays, ground
 * items and chests, plus monster drops added during play. read clears the previous state and then
 * decodes exits, NPCs, monsters, items and chests in that fixed order, which must follow the
 * packet layout. Per-frame calls to doing count drops down and report expired ones through the
 * battle handler, and the collionWith methods return the first element of a kind found colliding
 * with the hero, or null.
 */
package data.map;

import common.Consts;

import data.Rectangle;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.Packet;

import tool.ArrayList;

/**
 * 地图元素
 */
public class Elements {
    /**
     * Chest size in pixels, shared with Chest for screen and collision tests.
     */
    public static final int CHEST_H = 28;
    public static final int CHEST_W = 26;
    private ExitMap[] exitMaps;
    /**
     * monsterX, monsterY, monsterID, monsterID2 and monsterDead are reallocated together in read
     * with monsterNum entries, so one index refers to the same monster in each.
     */
    private byte[] monsterX;
    private byte[] monsterY;
    private int monsterID[];//怪的id
    private short monsterID2[];//怪造型
    private byte monsterDead[];// 是否死亡 0：活 1：死

    private byte monsterNum;

    private NpcShow[] npcShows;

    private byte npcNum;


    /**
     * Lists of Chest, MapItem and MonsterDrop objects, emptied by clean and refilled by read or
     * addMonsterDrop.
     */
    private ArrayList chest = new ArrayList(5, 1);
    private ArrayList items = new ArrayList(5, 1);
    private ArrayList monsterDrop = new ArrayList(5, 1);

    public short getChestCount() {
        return (short) chest.size();
    }

    public byte getExitMapsNum() {
        return exitMapsNum;
    }

    public short getMapItemCount() {
        return (short) items.size();
    }

    public MapItem getMapItem(int index) {
        // Returns null for an index at or past the end; the index must not be negative.
        return index < items.size() ? (MapItem) items.elementAt(index) : null;
    }

    public MapItem getMapItem(byte x, byte y) {
        MapItem mi = null;
        for (int i = 0; i < items.size(); i++) {
            mi = getMapItem(i);
            if (mi.getItemX() == x & mi.getItemY() == y) {
                return mi;
            }
        }
        return null;
    }

    public int[] getMonsterID() {
        return monsterID;
    }

    public short[] getMonsterID2() {
        return monsterID2;
    }

    public byte getMonsterNum() {
        return monsterNum;
    }

    public byte[] getMonsterX() {
        return monsterX;
    }

    public byte[] getMonsterY() {
        return monsterY;
    }

    public byte getNpcNum() {
        return npcNum;
    }

    public NpcShow[] getNpcShows() {
        return npcShows;
    }

    public NpcShow getNpcShow(byte npcx, byte npcy) {
        for (int i = 0; i < npcNum; i++) {
            NpcShow ns = npcShows[i];
            if (ns.getX() == npcx & ns.getY() == npcy) {
                return ns;
            }
        }
        return null;
    }

    private byte exitMapsNum;

    /**
     * Resets exits and empties the three lists; NPC and monster arrays are left alone and replaced
     * by read.
     */
    public void clean() {
        exitMapsNum = 0;
        exitMaps = null;
        chest.removeAllElements();
        items.removeAllElements();
        monsterDrop.removeAllElements();
    }

    public void read(Packet p) {
        // clean runs first because items and chests are appended to their lists, so entries from
        // the previous map would otherwise remain.
        clean();
        readExitMap(p);

        npcNum = p.decodeByte();
        npcShows = new NpcShow[npcNum];
        for (int i = 0; i < npcNum; i++) {
            npcShows[i] = NpcShow.read(p);
        }
        monsterNum = p.decodeByte();
        monsterX = new byte[monsterNum];
        monsterY = new byte[monsterNum];
        monsterID = new int[monsterNum];//数组
        monsterID2 = new short[monsterNum];
        monsterDead = new byte[monsterNum];

        for (int i = 0; i < monsterNum; i++) {
            monsterX[i] = p.decodeByte();
            monsterY[i] = p.decodeByte();
            monsterID[i] = p.decodeInt();
            monsterID2[i] = p.decodeShort();
            monsterDead[i] = p.decodeByte();

        }
        // Item and chest counts are single bytes read after the monster block.
        byte itemNum = p.decodeByte();
        for (int i = 0; i < itemNum; i++) {
            MapItem mi = MapItem.read(p);
            items.addElement(mi);
        }
        byte chestnum = p.decodeByte();
        for (int i = 0; i < chestnum; i++) {
            Chest cst = Chest.read(p);
            chest.addElement(cst);
        }
    }

    public void readExitMap(Packet p) {
        // Also called from read; it replaces the exit array without touching other elements.
        exitMapsNum = p.decodeByte();
        exitMaps = new ExitMap[exitMapsNum];
        for (int i = 0; i < exitMapsNum; i++) {
            exitMaps[i] = new ExitMap(p);
        }
    }

    public void draw(Graphics g, int x, int y) {
        // The shared animation counter steps once per draw and wraps through 0 to 15.
        ExitMap.exitDick = (ExitMap.exitDick + 1) % 16;
        for (int i = 0; i < exitMapsNum; i++) {
            exitMaps[i].draw(g, x, y);
        }
    }

    public int[] getMonsterPoint(int monsterindex) {
        // Returns grid coordinates, not pixels.
        int[] pos = {monsterX[monsterindex], monsterY[monsterindex]};
        return pos;
    }

    //地图刷出怪的下标
    public int getMonsterIndex(int x, int y) {
        for (int i = 0; i < monsterNum; i++) {
            // Returns -1 when no monster sits on the given grid cell.
            if (monsterX[i] == x & monsterY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    public void addMonsterDrop(MonsterDrop md) {
        // A drop already at the same cell only has its timer reset, so this method keeps at most
        // one drop per cell.
        MonsterDrop omd = getMonsterDrop(md.cx, md.cy);
        if (omd != null) {
            omd.timeDick = MonsterDrop.MONSTER_DROP_TIMEOUT;
        } else {
            md.timeDick = MonsterDrop.MONSTER_DROP_TIMEOUT;
            monsterDrop.addElement(md);
        }
    }

    public MonsterDrop getMonsterDrop(int index) {
        return index < monsterDrop.size() ? (MonsterDrop) monsterDrop.elementAt(index) : null;
    }

    public Chest getChest(int index) {
        return index < chest.size() ? (Chest) chest.elementAt(index) : null;
    }

    public short getMonsterDropCount() {
        return (short) monsterDrop.size();
    }

    public void removeMonsterDrop(byte cx, byte cy) {
        MonsterDrop md = null;
        for (int i = 0; i < monsterDrop.size(); i++) {
            md = getMonsterDrop(i);
            if (md.cx == cx && md.cy == cy) {
                monsterDrop.removeElementAt(i);
            }
        }
    }

    public MonsterDrop getMonsterDrop(byte cx, byte cy) {
        MonsterDrop md = null;
        for (int i = 0; i < monsterDrop.size(); i++) {
            md = getMonsterDrop(i);
            if (md.cx == cx & md.cy == cy) {
                return md;
            }
        }
        return null;
    }

    public void removeChest(Chest c) {
        Chest chest1 = null;
        for (int i = 0; i < chest.size(); i++) {
            chest1 = getChest(i);
            if (chest1.x == c.x && chest1.y == c.y) {
                chest.removeElementAt(i);
            }
        }
    }

    public void removeMapItem(MapItem mi) {
        items.remove(mi);
    }

    public void doing() {
        // Iterates backwards so removing an element does not shift ones still to be visited. A
        // drop starting at MONSTER_DROP_TIMEOUT goes below zero after that many plus one calls, is
        // removed, and reqDropDisappear is sent for its cell.
        for (int i = monsterDrop.size() - 1; i >= 0; i--) {
            MonsterDrop md = getMonsterDrop(i);
            md.timeDick--;
            if (md.timeDick < 0) {
                monsterDrop.removeElementAt(i);
                ConnPool.getBattleHandler().reqDropDisappear(md.cx, md.cy);
            }
        }
    }

    /**
     * 取得和主角碰撞的掉落怪物
     */
    public MonsterDrop collionWithMonsterDrop() {
        Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
        int size = getMonsterDropCount();
        for (int i = 0; i < size; i++) {
            MonsterDrop md = getMonsterDrop(i);
            // Drop cells are scaled by 16 and moved 12 left and 13 up before the box test.
            if (rect.collision((md.cx << 4) - 12, (md.cy << 4) - 13, MonsterDrop.DROPBOX_W, MonsterDrop.DROPBOX_H)) {
                return md;
            }
        }
        return null;
    }

    /**
     * 取得和主角碰撞的NPC，不在范围返回Null
     */
    public NpcShow collionWithNpc() {
        Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
        int size = getNpcNum();
        for (int i = 0; i < size; i++) {
            NpcShow p = npcShows[i];
            // Only NPCs whose isShadow flag is 1 can be touched.
            if (npcShows[i].getIsShadow() == 1) {
                if (rect.collision(p.getX() << 4, p.getY() << 4, NpcShow.NPC_W, NpcShow.NPC_H)) {
                    return npcShows[i];
                }
            }
        }
        return null;
    }

    /**
     * 取得和主角碰撞的切换地图点，不在范围返回Null
     */
    public ExitMap collionWithExit() {
        int size = exitMapsNum;
        for (int i = 0; i < size; i++) {
            // Each exit reports the index of the touched point or -1; the index is stored as
            // currentIndex before the exit is returned.
            int index = exitMaps[i].collionWithExit();
            if (index != -1) {
                exitMaps[i].currentIndex = index;
                return exitMaps[i];
            }
        }
        return null;
    }

    /**
     * 取得和主角碰撞的物品，不在范围返回Null
     */
    public MapItem collionWithMapItem() {
        Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
        int size = getMapItemCount();
        for (int i = 0; i < size; i++) {
            MapItem mi = getMapItem(i);
            // Items whose canAction flag is not 1 are skipped.
            if (mi.getCanAction() == 1) {
                if (rect.collision(mi.getItemX() << 4, mi.getItemY() << 4, MapItem.WIDTH, MapItem.HEIGHT)) {
                    return mi;
                }
            }

        }
        return null;
    }

    /**
     * 取得和主角碰撞的宝箱，不在范围返回Null
     */
    public Chest collionWithChest() {
        Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
        int size = getChestCount();
        for (int i = 0; i < size; i++) {
            Chest p = getChest(i);
            if (rect.collision(p.x << 4, p.y << 4, CHEST_W, CHEST_H)) {
                return p;
            }
        }
        return null;
    }

    /**
     * 宝箱是否在屏幕里
     */
    public boolean isChestInScreen(int index) {
        // Same test as Chest.isInScreen; index must be below the chest count.
        Chest p = getChest(index);
        int px = (p.x << 4) - MapLayout.getInstance().getCameraOffX();
        int py = (p.y << 4) - MapLayout.getInstance().getCameraOffY();
        return Consts.RECT_GAME.collision(px, py, CHEST_W, CHEST_H);
    }

    /**
     * 按坐标获得npc  更新npc动作 是否阻挡
     */
    public void updateNpcAction(byte npcx, byte npcy, int npcaction, int isshadow) {
        for (int i = 0; i < npcNum; i++) {
            NpcShow ns = npcShows[i];
            // Only the first NPC on the cell is updated.
            if (ns.getX() == npcx & ns.getY() == npcy) {
                ns.setNpcAction(npcaction);
                ns.setIsShadow(isshadow);
                break;
            }
        }

    }

    public ExitMap[] getExitMaps() {
        return exitMaps;
    }

    public byte[] getMonsterDead() {
        return monsterDead;
    }

    public void setMonsterDead(int index, byte dead) {
        // index must be below the monster count from the last read.
        monsterDead[index] = dead;
    }
}
