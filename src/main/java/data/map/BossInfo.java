/*
 * Tracks which boss appears, on which map and where, and counts down its respawn time. Setters
 * fill the fields, and flush is called repeatedly to run the countdown.
 */
package data.map;

import com.morefuntek.MainController;

/**
 * Boss的生存信息。服务端发送
 *
 */
public class BossInfo {

    private int flushTime;
    private short mapID;
    private int monsterID;
    private int posX;
    private int posY;

    /**
     * 刷新时间，毫秒数，为0时表示可以出现了。
     */
    public boolean flush() {
        // Once at zero it reports true on every call. A positive value drops by
        // MainController.intervalTime and is clamped at zero, e.g. 50 with an interval of 80
        // becomes 0 and returns false, and the next call returns true; a negative value never
        // changes and always returns false.
        if (flushTime == 0) {
            return true;
        } else if (flushTime > 0) {
            flushTime -= MainController.intervalTime;
            if (flushTime < 0) {
                flushTime = 0;
            }
        }
        return false;
    }

    public int getFlushTime() {
        return flushTime;
    }

    public void setFlushTime(int flushTime) {
        this.flushTime = flushTime;
    }

    public short getMapID() {
        return mapID;
    }

    public void setMapID(short mapID) {
        this.mapID = mapID;
    }

    public int getMonsterID() {
        return monsterID;
    }

    public void setMonsterID(int monsterID) {
        this.monsterID = monsterID;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }


}
