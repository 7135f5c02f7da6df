/*
 * Keeps one shared, ordered list of pending EventProxy prompts and passes the game loop's key,
 * update and paint calls to them. Which events take part depends on each event's bigflag and on
 * GameController's current and world flags. Bigflag 7 and 9 form one layer and every other value
 * forms another. Key and paint dispatch stop at the first event that handles the call, so list
 * order sets priority.
 */
package game.events;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import tool.ArrayList;

public class EventManager {
    private static EventManager instance;

    // Key presses less than 50 ms apart are counted; ten in a row stop the welcome handler once.
    private int verifyDick;
    /**
     * Once set, this stays true, so the timing check in keyPressed stops running and reqStop is
     * sent at most once. verifyTime holds the previous press in milliseconds; because it starts at
     * zero, the first press always counts as slow.
     */
    private boolean verifySuccess;
    private long verifyTime;


    public static final EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    private ArrayList events = new ArrayList(5, 1);

    public void cleanAll() {
        this.events.removeAllElements();
    }

    /**
     * Walks from the end so that removing an entry does not shift the ones still to be visited. It
     * keeps tips (bigflag 0), game queries (bigflag 8) and any event of small type 7. For example,
     * a received team call (bigflag 6, small type 7) stays, while a received trade invite (bigflag
     * 6, small type 1) goes.
     */
    public void clean() {
        for (int i = this.events.size() - 1; i >= 0; i--) {
            if ((this.get(i).getBigflag() != 8)
                    && (this.get(i).getBigflag() != 0)
                    && (this.get(i).getSmallType() != 7)) {
                this.events.removeElementAt(i);
            }
        }
    }

    public void put(EventProxy eb) {
        this.events.addElement(eb);
    }

    /**
     * Returns the first event with this type, or null. Events whose factory never sets a type keep
     * 0, so a lookup for 0 matches those too.
     */
    public EventProxy get(byte type) {
        EventProxy eb;
        for (int i = 0; i < this.events.size(); i++) {
            eb = get(i);
            if (eb.getType() == type) {
                return eb;
            }
        }
        eb = null;
        return eb;
    }

    public EventProxy get(byte type, byte smalltype) {
        EventProxy eb;
        for (int i = 0; i < this.events.size(); i++) {
            eb = get(i);
            if (eb.getType() == type && eb.getSmallType() == smalltype) {
                return eb;
            }
        }
        eb = null;
        return eb;
    }

    private EventProxy get(int index) {
        return (EventProxy) this.events.elementAt(index);
    }

    public final boolean keyPressed(int key) {
        if (!this.verifySuccess) {
            long currenttime = System.currentTimeMillis();
            // A slow press lowers the count by one rather than clearing it. Presses at 0, 30 and
            // 60 ms raise it to 2, and a later press at 200 ms drops it back to 1.
            if (currenttime - this.verifyTime < 50) {
                this.verifyDick++;
                if (this.verifyDick >= 10) {
                    this.verifySuccess = true;
                    ConnPool.getWelcomeHandler().reqStop();
                }
            } else if (this.verifyDick > 0) {
                this.verifyDick--;
            }
            this.verifyTime = currenttime;
        }
        if (this.events.size() > 0) {
            for (int i = 0; i < this.events.size(); i++) {
                EventProxy eb = get(i);
                // Current flag 2 hands keys only to bigflag 7 and 9 events. Current flag 1 hands
                // them to every other bigflag when world flag is 0, and only to bigflag 7
                // otherwise. Any other current flag forwards nothing.
                if (GameController.getInstance().getCurrentFlag() == 2) {
                    if (eb.getBigflag() == 7 || eb.getBigflag() == 9) {
                        boolean kr = eb.keyPressed(key);
                        // Removal is checked even when the event did not handle the key, and i
                        // steps back so the next entry is not skipped.
                        if (eb.canDelete) {
                            this.events.removeElementAt(i);
                            i--;
                        }
                        // The first event that handles the key ends the loop, and its keyConsume,
                        // not kr, becomes the result.
                        if (kr) {
                            return eb.keyConsume;
                        }
                    }
                } else if (GameController.getInstance().getCurrentFlag() == 1) {
                    if (GameController.getInstance().getWorldFlag() == 0) {
                        if (eb.getBigflag() != 7 && eb.getBigflag() != 9) {
                            boolean kr = eb.keyPressed(key);
                            if (eb.canDelete) {
                                this.events.removeElementAt(i);
                                i--;
                            }
                            if (kr) {
                                return eb.keyConsume;
                            }
                        }
                    } else if (eb.getBigflag() == 7) {
                        boolean kr = eb.keyPressed(key);
                        if (eb.canDelete) {
                            this.events.removeElementAt(i);
                            i--;
                        }
                        if (kr) {
                            return eb.keyConsume;
                        }
                    }
                }
            }

        }
        return false;
    }

    public final void doing() {
        if (this.events.size() > 0) {
            for (int i = 0; i < this.events.size(); i++) {
                EventProxy eb = get(i);
                eb.doing();
            }
        } else {
            return;
        }
    }

    /**
     * A wherepaint of 7 draws the bigflag 7 and 9 layer; any other value draws the remaining
     * events, and only while world flag is 0. Drawing stops at the first event whose paint returns
     * true, so each layer shows one box at a time. Sent invitations and hidden received
     * invitations return false and are passed over.
     */
    public final void paint(Graphics g, byte wherepaint) {
        if (this.events.size() > 0) {
            for (int i = 0; i < this.events.size(); i++) {
                EventProxy eb = get(i);
                if (wherepaint == 7) {
                    if ((eb.getBigflag() == 7 || eb.getBigflag() == 9)
                            && eb.paint(g)) {
                        return;
                    }
                } else if (eb.getBigflag() != 7 && eb.getBigflag() != 9
                        && GameController.getInstance().getWorldFlag() == 0
                        && eb.paint(g)) {
                    return;
                }
            }
        }
    }

    public void remove(EventProxy eb) {
        this.events.remove(eb);
    }

    /**
     * Removes only the first event of this type, then stops.
     */
    public void remove(byte eventType) {
        for (int i = 0; i < this.events.size(); i++) {
            EventProxy eb = get(i);
            if (eb.getType() == eventType) {
                this.events.removeElementAt(i);
                break;
            }
        }
    }

    public void remove(byte eventType, byte smalltype) {
        for (int i = 0; i < this.events.size(); i++) {
            EventProxy eb = get(i);
            if (eb.getType() == eventType && eb.getSmallType() == smalltype) {
                this.events.removeElementAt(i);
                break;
            }
        }
    }

}
