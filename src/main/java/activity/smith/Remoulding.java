/*
 * Runs one smith screen in one of four modes, fixed by the constructor argument: rune injection
 * (0), compose (1), attach magic (2) and enhance (3). A byte flag drives it: 101 main view, 103
 * tip box, 104 confirm query, 106 waiting for the network, 107 bag item picker, and 111 a
 * SmithSelectItem sub-picker used by compose and enhance. keyPressed, paint, doing and
 * checkItemValue each dispatch on the mode. Key handlers fill the items slots through a SelectItem
 * filtered by checkItemValue, send requests through the shared SmithHandler and switch to 106.
 * doing polls the handler's boolean Enable flags, clears them, copies results into the slots and
 * moves to 101 or 103.
 */
package activity.smith;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.SmallTip;

import data.item.BagItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;

import game.events.EventManager;
import game.events.EventProxy;

import javax.microedition.lcdui.Graphics;

import module.SelectItem;

import net.ConnPool;
import net.lorrarix.SmithHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

/**
 * Implements ICheckItemValue so that BagItems.filter(this) asks this screen which bag items may go
 * into the slot under the cursor in the current mode.
 */
public class Remoulding extends Activity implements ICheckItemValue {

    /**
     * Slot array sized by init(byte). A null entry is an empty slot. An ItemValue whose key is -1
     * is a required material the bag lacks: it is shaded, its tooltip is prefixed, and it blocks
     * confirmation.
     */
    protected ItemValue[] items;
    /**
     * Number of usable slots. drawItem crosses out any index at or above it. Inject mode shrinks
     * it to the book's material count plus two.
     */
    protected byte maxCount;

    /**
     * Bag picker shown while flag is 107. It is rebuilt each time a slot is activated and again in
     * resume.
     */
    protected SelectItem selectItem;
    /**
     * Cursor into items. Compose mode also uses -1 to mean the type-selection bar above the slots.
     */
    protected byte selectedID;
    /**
     * Shared network handler. Each response arrives as data fields plus a boolean Enable flag,
     * which the doing methods consume and reset.
     */
    protected SmithHandler handler;
    /**
     * Image strips built by loadAnimiCompose. The paint methods draw entries 3, 4, 5 and 8 from
     * it.
     */
    protected AnimiModules animiCompose;

    /**
     * Enhance-type picker. A new one is built from the equipment in slot 0 every time the type bar
     * is activated.
     */
    private SmithSelectItem enhanceModule;

    /**
     * Enhance mode only: true while focus sits on the enhance-type bar rather than on a slot.
     * While true, no slot tooltip is drawn.
     */
    private boolean selectedModule;
    /**
     * Slot positions per index. Only modes 2 and 3 set this. Modes 0 and 1 compute positions
     * inside their paint methods, so those modes must never read it.
     */
    private short[][] ITEMS_XY = null;
    /**
     * Compose-type picker. It is created on first use and afterwards only resumed, so it keeps its
     * state between openings.
     */
    private SmithSelectItem compseModule;
    /**
     * Number of required material slots in the current book. In compose they are slots 0 to
     * itemsCount-1. In enhance they are slots 1 to itemsCount.
     */
    private byte itemsCount;//物品数量

    /**
     * Display text for the chosen compose type. While it is null, confirming a compose fails.
     */
    private String moduleSelectedItemName;//合成物品类型名
    /**
     * Index into handler.compound1menuID. It is used, together with moduleSecondIndex into
     * compound2menuItemCode, for both the compose request and the assistant request.
     */
    private int moduleFirstIndex;
    private int moduleSecondIndex;
    /**
     * Enhance type chosen in enhanceModule. A null selectedCode blocks both confirming and moving
     * down to the assistant row.
     */
    private String selectedName;
    private String selectedCode;
    private int remouldingType;// 0: injectType 1: composeType 2: attachMagicType 3: enhanceType

    /**
     * Stores the mode and picks a layout. Mode 2 places equipment (0) and book (1) on the top row,
     * materials in 2–4 and assistants in 5–7. Mode 3 places equipment in 0, materials in 1–3 and
     * assistants in 4–6. Handler, slots and images are created later in init.
     */
    public Remoulding(int type) {
        remouldingType = type;
        if (remouldingType == 2) {
            short[][] items_xy = {{130, 28},
                {260, 28},
                {180, 63}, {220, 63}, {260, 63},
                {180, 98}, {220, 98}, {260, 98}
            };
            this.ITEMS_XY = items_xy;

        } else if (remouldingType == 3) {
            short[][] items_xy = {{210, 28},
                {180, 84}, {220, 84}, {260, 84},
                {180, 112}, {220, 112}, {260, 112}
            };
            this.ITEMS_XY = items_xy;
        }

    }

    /**
     * Builds nine rows of four shorts over the "compose" UI image. Entries left unset in new
     * short[4] stay zero, so row 0 reads {0, 0, 60, 11} and row 2 reads {0, 11, 72, 11}.
     */
    private void loadAnimiCompose() {
        this.animiCompose = new AnimiModules();

        short[][] modules = new short[9][];
        modules[0] = new short[4];
        modules[0][2] = 60;
        modules[0][3] = 11;

        modules[1] = new short[4];
        modules[1][0] = 61;
        modules[1][2] = 22;
        modules[1][3] = 11;

        modules[2] = new short[4];
        modules[2][1] = 11;
        modules[2][2] = 72;
        modules[2][3] = 11;

        modules[3] = new short[4];
        modules[3][1] = 22;
        modules[3][2] = 154;
        modules[3][3] = 11;

        modules[4] = new short[4];
        modules[4][1] = 33;
        modules[4][2] = 75;
        modules[4][3] = 11;

        modules[5] = new short[]{78, 33, 76, 11};

        modules[6] = new short[]{5, 44, 90, 11};
        modules[7] = new short[]{6, 55, 90, 11};

        modules[8] = new short[4];
        modules[8][1] = 66;
        modules[8][2] = 75;
        modules[8][3] = 11;

        this.animiCompose.module = modules;

        this.animiCompose.img = ImagesUtil.createImageOfUI("compose");
    }

    /**
     * Draws one slot in one of two passes. With tip false it draws the box, the icon with its
     * count and the shadow for a missing material, and crosses out indices at or above maxCount.
     * With tip true it draws only the selection frame and tooltip, and only for selectedID.
     * Callers draw every slot with false first, then the selected one with true, so the tooltip
     * lies above the neighbouring boxes.
     */
    protected void drawItem(Graphics g, int x, int y, int index, boolean tip) {
        if (!tip) {
            ImagesUtil.getAnimiItemsBox().drawModule(g, x, y, 8);
            ItemValue iv = this.items[index];
            if (iv != null) {
                iv.draw(g, x + 13, y + 13, iv.getCount(), true);
                // A key of -1 marks a material the bag does not hold, so the icon is darkened with
                // a translucent frame.
                if (iv.getKey() == -1) {
                    UIUtil.drawShadowFrame(g, x, y, 26, 26, 0x1A201E, 0x66);
                }
            }
        }

        if (index < this.maxCount) {
            if (tip && index == this.selectedID) {
                ItemValue.drawItemSelected(g, x, y);
                ItemValue iv = this.items[index];
                if (iv != null) {
                    // Tooltip text is built as name, then "*count" when more than one, then the
                    // "需要:" prefix for missing items. An item named X needing 3 becomes "需要:X*3".
                    StringBuffer sb = new StringBuffer(iv.getMaxName());
                    if (iv.getCount() > 1) {
                        sb.append('*').append(iv.getCount());
                    }
                    if (iv.getKey() == -1) {
                        sb.insert(0, "需要:");
                    }
                    SmallTip stip = new SmallTip(sb.toString(), x, y + 26, iv.getColorInt(), 0xCC);
                    stip.draw(g);
                    if (iv.getKey() == -1) {
                        // Redraws the prefix in red at the tooltip's origin so that only the "需要:"
                        // part changes colour; the rest keeps the item colour.
                        HighGraphics.drawString(g, "需要:", stip.getRect().x, stip.getRect().y, 0xFF0000);
                    }
                }
            }
        } else if (!tip) {
            drawItemNone(g, x, y);
        }
    }

    /**
     * Draws a red X inside a 26-pixel box, inset by one pixel, from (x+1, y+1) to (x+25, y+25).
     * clipScreen first resets the clip so the lines are not cut off by an earlier clip.
     */
    protected void drawItemNone(Graphics g, int x, int y) {
        x += 1;
        y += 1;
        HighGraphics.clipScreen(g);
        g.setColor(0xFF0000);
        g.drawLine(x, y, x + 24, y + 24);
        g.drawLine(x + 24, y, x, y + 24);
    }

    /**
     * Counts non-null entries across the whole array, not only up to maxCount. Missing-material
     * placeholders count as filled.
     */
    protected byte getItemCount() {
        byte count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the keys of the non-null slots in slot order, with gaps closed. Slots {A, null, B}
     * give {A.key, B.key}, and a placeholder contributes -1.
     */
    protected short[] getItemKeys() {
        byte count = getItemCount();
        short[] keys = new short[count];
        count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                keys[count] = items[i].getKey();
                count++;
            }
        }

        return keys;
    }

    /**
     * A raw key of -1 is dropped before any mode sees it.
     */
    protected void keyPressedMain(int key) {
        if (key == -1) {
            return;
        }
        switch (remouldingType) {
            case 0:
                this.injectKeyPressMain(key);
                break;
            case 1:
                this.composeKeyPressedMain(key);
                break;
            case 2:
                this.attchMagicKeyPressedMain(key);
                break;
            case 3:
                this.enhanceKeyPressedMain(key);
                break;
            default:
                break;
        }

    }

    /**
     * Handles the bag picker. Button 1 cancels back to the main view. Button 0 stores the picked
     * item in the slot under the cursor, then does the mode's follow-up: fetching a book,
     * recomputing rates with assistants, or resetting slots that depend on the equipment.
     */
    protected void keyPressedSelect(int key) {
        KeyResult kr = this.selectItem.keyPressed(key);
        if (kr.button == 1) {
            this.flag = 101;
        } else if (kr.button == 0) {
            switch (remouldingType) {
                case 0:
                    this.items[this.selectedID] = this.selectItem.getSelected();
                    if (this.selectedID == 0) {
                        this.flag = 101;
                    } else if (this.selectedID == 1) {
                        // The Enable flag is cleared before the request so that only the new
                        // response triggers the book branch in injectDoing.
                        this.handler.injectBookEnable = false;
                        this.handler.reqInjectBook(this.selectItem.getSelected().getKey());
                        this.flag = 106;
                    }
                    break;
                case 1:
                    this.items[this.selectedID] = this.selectItem.getSelected();
                    this.reqAssistant();
                    break;
                case 2:
                    this.items[this.selectedID] = this.selectItem.getSelected();
                    if (this.selectedID == 1) {
                        this.handler.attachMagicBookEnable = false;
                        this.handler.reqAttachMagicBook(this.items[this.selectedID].getKey());
                        this.flag = 106;
                    } else if (this.selectedID >= 5) {
                        this.reqAssistant();
                    } else {
                        this.flag = 101;
                    }
                    break;
                case 3:
                    this.items[this.selectedID] = this.selectItem.getSelected();
                    // New equipment invalidates the chosen enhance type. The code clears the type
                    // fields, slots 1–6 and the handler's book and assistant, so the rate reads
                    // zero until a type is picked again.
                    if (this.selectedID == 0) {
                        this.selectedCode = null;
                        this.selectedName = null;
                        for (int i = 0; i < 3; i++) {
                            this.items[i + 1] = null;
                            this.items[i + 4] = null;
                        }
                        this.handler.enhanceBook = null;
                        this.handler.enhanceAssistant = null;
                        this.flag = 101;
                    } else if (this.selectedID >= 4) {
                        this.reqAssistant();//请求附加
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the confirm query. Button 1 returns to main. Button 0 sends the mode's final request
     * and waits in 106 for doing to see the matching Enable flag.
     */
    protected void keyPressedQuery(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 1) {
            this.flag = 101;
        } else if (kr.button == 0) {
            switch (remouldingType) {
                case 0:
                    this.getItemCount();
                    // Slots 0 and 1 are known to be filled before this query opens, and
                    // getItemKeys keeps slot order, so keys[0] is the equipment and keys[1] is the
                    // book.
                    short[] keys = this.getItemKeys();
                    this.handler.injectEnable = false;
                    this.handler.reqInject(this.npc.getX(), this.npc.getY(), keys[0], keys[1]);

                    break;
                case 1:
                    this.handler.composeEnable = false;
                    // Translates the two indices picked in the compose module into the menu id and
                    // item code the server expects.
                    byte menukey = this.handler.compound1menuID[this.moduleFirstIndex];
                    String ic = this.handler.compound2menuItemCode[this.moduleSecondIndex];
                    this.handler.reqCompose(menukey, ic, this.items);
                    break;
                case 2:
                    this.handler.attachMagicEnable = false;
                    this.handler.reqAttachMagic(this.npc.getX(), this.npc.getY(), this.items);
                    break;
                case 3:
                    this.handler.enhanceEnable = false;
                    this.handler.reqEnhance(this.items[0].getKey(), this.selectedCode, this.items);
                    break;
                default:
                    break;
            }
            this.flag = 106;
        }
    }

    protected void paintMain(Graphics g) {
        switch (remouldingType) {
            case 0:
                this.injectPaintMain(g);
                break;
            case 1:
                this.composePaintMain(g);
                break;
            case 2:
                this.attchMagicPaintMain(g);
                break;
            case 3:
                this.enhancePaintMain(g);
                break;
            default:
                break;
        }
    }

    /**
     * Called every frame. Each mode's doing method polls handler results and advances the flag.
     */
    @Override
    public void doing() {
        switch (remouldingType) {
            case 0:
                this.injectDoing();
                break;
            case 1:
                this.composeDoing();
                break;
            case 2:
                this.attchMagicDoing();
                break;
            case 3:
                this.enhanceDoing();
                break;
            default:
                break;
        }

    }

    /**
     * Sets the slot count that matches each layout: 8, 6, 8 and 7. For compose, attach magic and
     * enhance it also drops the handler's previous book so the rate area starts at zero. Compose
     * starts with the cursor on the type bar (-1).
     */
    @Override
    public void init() {
        switch (remouldingType) {
            case 0:
                this.init((byte) 8);
                break;
            case 1:
                this.init((byte) 6);
                this.selectedID = -1;
                handler.composeBook = null;
                this.flag = 101;
                break;
            case 2:
                this.init((byte) 8);
                handler.attachMagicBook = null;
                break;
            case 3:
                this.init((byte) 7);
                handler.enhanceBook = null;
                break;
            default:
                break;
        }

    }

    /**
     * Fetches the shared handler, loads images, allocates the slots and opens the main view. Every
     * other method reads handler, items and animiCompose, so this must run first.
     */
    protected void init(byte maxCount) {
        this.handler = ConnPool.getSmithHandler();
        this.loadAnimiCompose();
        this.items = new ItemValue[maxCount];
        this.maxCount = maxCount;
        this.selectedID = 0;
        this.flag = 101;
    }

    /**
     * While a compose or enhance sub-picker is open (flag 111), every key goes to it. Either
     * button closes it back to 101, and composeDoing or enhanceDoing have already read the choice
     * by then. Otherwise the keys dispatch on flag. Flag 106 falls to default, so input is ignored
     * while a request is pending.
     */
    @Override
    public void keyPressed(int key) {
        if ((this.remouldingType == 1 || this.remouldingType == 3)
                && this.flag == 111) {
            KeyResult kr = null;
            if (this.remouldingType == 1) {
                kr = this.compseModule.keyPressed(key);
            } else if (this.remouldingType == 3) {
                kr = this.enhanceModule.keyPressed(key);
            }
            if (kr != null) {
                if (kr.button == 0) {
                    this.flag = 101;
                } else if (kr.button == 1) {
                    this.flag = 101;
                }
            }
            return;
        }
        switch (this.flag) {
            case 101:
                this.keyPressedMain(key);
                break;
            case 103:
                // The tip box is dismissed only by its button 1; other keys leave it open.
                KeyResult kr = MessageBox.getTip().keyPressed(key);
                if (kr.button == 1) {
                    this.flag = 101;
                }
                break;
            case 104:
                this.keyPressedQuery(key);
                break;
            case 107:
                this.keyPressedSelect(key);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the frame, then the view for the current flag, overlaying tip, query or the network
     * spinner on the main view. The picker (107) replaces the main view entirely.
     */
    @Override
    public void paint(Graphics g) {
        UIUtil.drawBack1(g, 0);
        UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        switch (this.flag) {
            case 101:
                this.paintMain(g);
                break;
            case 103:
                this.paintMain(g);
                MessageBox.getTip().draw(g);
                break;
            case 104:
                this.paintMain(g);
                MessageBox.getQuery().draw(g);
                break;
            case 106:
                this.paintMain(g);
                UIUtil.drawNetWaiting(g);
                break;
            case 107:
                this.selectItem.draw(g);
                break;
            default:
                break;
        }

        // Flag 111 is painted here because the switch above draws nothing for it: the main view,
        // then the open sub-picker above it.
        if ((this.remouldingType == 1 || this.remouldingType == 3) && this.flag == 111) {
            this.paintMain(g);
            if (remouldingType == 3) {
                this.enhanceModule.draw(g);
            } else if (remouldingType == 1) {
                this.compseModule.draw(g);
            }
        }
    }

    /**
     * Filter used by BagItems.filter, judged by mode and cursor. Compose accepts stype 809
     * whatever the cursor, because the picker only opens on its assistant slots there. Enhance
     * accepts identified ptype 100 or 200–400 for slot 0 and stype 809 for slots 4 and up. All
     * other cases return false.
     */
    @Override
    public boolean checkItemValue(ItemValue iv) {
        switch (remouldingType) {
            case 0:
                return this.injectCheckItem(iv);
            case 1:
                if (iv.getStype() == 809) {
                    return true;
                }
                break;
            case 2:
                return this.attchMagicCheckItem(iv);
            case 3:
                if (this.selectedID == 0) {
                    if (iv.itemBase.getIdentified() == 1) {
                        int ptype = iv.itemBase.getPtype();
                        if (ptype == 100) {
                            return true;
                        } else if (ptype >= 200 && ptype <= 400) {
                            return true;
                        }
                    }
                } else if (this.selectedID >= 4 && iv.getStype() == 809) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Attach-magic main view. A raw key of 21 or 5 opens the picker. Every other branch tests the
     * mapped code from Keys.getKeySuper(), and only the first matching branch runs. The picker
     * opens only on equipment, book and assistant slots; the material slots 2–4 come from the
     * book.
     */
    private void attchMagicKeyPressedMain(int key) {
        int keysuper = Keys.getKeySuper();

        if (key == 21 || key == 5) {
            if (this.selectedID < 2) {
                // Removes one of each item already placed, so the same bag entry is not offered
                // again for the other top slot.
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.items.length; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), 1);
                    }
                }

                this.selectItem = new SelectItem(ia, false);
                this.flag = 107;
            } else if (this.selectedID >= 5) {
                // Assistant slots remove each placed stack by its full count, so a stack already
                // used as an assistant is not offered again.
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.maxCount; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), this.items[i].getCount());
                    }
                }

                this.selectItem = new SelectItem(ia, true);
                // When nothing fits, a query event is queued offering the shop. The picker still
                // opens, empty.
                if (this.selectItem.getItems().getSize() == 0) {
                    EventProxy et = EventProxy.createQuery("当前背包没有你需要的材料，是否立即去商城购买？", (byte) 1);
                    EventManager.getInstance().put(et);
                    this.flag = 107;
                } else {
                    this.flag = 107;
                }

            }


        } else if (keysuper == 22) {
            this.destroy();
        } else if (keysuper == 7) {
            // Confirmation needs both the equipment and the book slots filled, and none of the
            // material slots 2–4 may be a missing placeholder. Assistant slots are optional.
            boolean success = true;
            for (int i = 0; i < 2; i++) {
                if (this.items[i] == null) {
                    success = false;
                    break;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (this.items[i + 2] != null && this.items[i + 2].getKey() == -1) {
                    success = false;
                    break;
                }
            }

            if (success) {
                MessageBox.getQuery().initQuery("是否确定附魔？");
                this.flag = 104;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("选择失败!");
                sb.append("/m");
                sb.append("材料不足!");
                MessageBox.getTip().initTip(sb.toString());
                this.flag = 103;
            }
        } else if (keysuper == 5) {
            // Moving right on the top row advances only from a filled slot, so 0 goes to 1 only
            // once equipment is set. In the lower rows, (id-2)%3<2 allows 2→3→4 and 5→6→7,
            // stopping at each row end.
            if (this.selectedID < 2) {
                if (this.items[selectedID] != null) {
                    this.selectedID++;
                }
            } else if ((this.selectedID - 2) % 3 < 2) {
                    this.selectedID++;
            }
        } else if (keysuper == 2) {
            if (this.selectedID == 1) {
                this.selectedID = 0;
            } else if (this.selectedID > 1) {
                this.selectedID--;
            }
        } else if (keysuper == 1) {
            // Moving up from the material row always lands on slot 0. From the assistant row it
            // goes straight up three slots, for example 6→3.
            if (this.selectedID > 1 && this.selectedID < 5) {
                this.selectedID = 0;
            } else if (this.selectedID >= 5) {
                this.selectedID -= 3;
            }
        } else if (keysuper == 6) {
            // Moving down needs both equipment and book. From the top row it lands on slot 2, and
            // from the material row it adds three, for example 3→6.
            if (this.selectedID < 2) {
                if (this.items[0] != null && this.items[1] != null) {
                    this.selectedID = 2;
                }
            } else if (this.selectedID < 5) {
                if (this.items[0] != null && this.items[1] != null) {
                    this.selectedID += 3;
                }
            }
        } else if (keysuper == 18) {
            // Slot 0 clears only the equipment. Slot 1 clears the book and every slot after it,
            // since the materials and assistants depend on it. An assistant slot is cleared and
            // the rate re-requested. Material slots cannot be cleared by hand.
            if (this.selectedID == 0) {
                this.items[this.selectedID] = null;
            } else if (this.selectedID == 1) {
                for (int i = this.selectedID; i < this.maxCount; i++) {
                    this.items[i] = null;
                }
            } else if (this.selectedID >= 5) {
                if (this.items[this.selectedID] != null) {
                    this.items[this.selectedID] = null;
                    this.reqAssistant();
                }
            }
        }
    }

    /**
     * Sends the current slots with their assistants and waits in 106. The handler then fills a
     * per-mode assistant object, whose rate the paint methods show in place of the book's. The
     * matching Enable flag in doing returns the screen to 101.
     */
    private void reqAssistant() {
        switch (remouldingType) {
            case 1:
                byte menukey = this.handler.compound1menuID[this.moduleFirstIndex];
                String ic = this.handler.compound2menuItemCode[this.moduleSecondIndex];
                this.handler.composeAssistantEnable = false;
                this.handler.reqComposeAssistant(menukey, ic, this.maxCount, this.items);
                this.flag = 106;
                break;
            case 2:
                this.handler.attachMagicAssistantEnable = false;
                // Uses the book's key from slot 1. The assistant slots can only be reached after
                // moving down, which requires slot 1 to be filled.
                this.handler.reqAttachMagicAssistant(this.items[1].getKey(), this.maxCount, this.items);
                this.flag = 106;
                break;
            case 3:
                this.handler.enhanceAssistantEnable = false;
                this.handler.reqEnhanceAssistant(this.items[0].getKey(), this.selectedCode, this.maxCount, this.items);
                this.flag = 106;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the attach-magic panel: labelled frames, a rate readout, then every slot followed by
     * the selected slot's tooltip.
     */
    private void attchMagicPaintMain(Graphics g) {
        // 绘制背景
        UIUtil.drawBoxFrame(g, 9, 9, 303, 195);
        UIUtil.drawSmallBox(g, 14, 18, 293, 134, 0x171C17);
        UIUtil.drawSmallBox(g, 14, 156, 293, 35, 0x171C17);

        this.animiCompose.drawModule(g, Consts.HALF_SW, 169, 3, 17);
        UIUtil.drawPressKey(g);

        ImagesUtil.drawSkillFrame(g, 20, 30, 100, 24, 0x6E5C78);
        // Vertical offset that centres text in a 24-pixel frame. A font height of 16 gives a gap
        // of 4.
        int gap = (24 - Util.fontHeight) >> 1;
        HighGraphics.drawString(g, "待附魔装备", 20 + 50, 30 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, 160, 30, 90, 24, 0x6E5C78);
        HighGraphics.drawString(g, "图纸", 160 + 45, 30 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, 20, 65, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "附魔材料", 20 + 70, 65 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, 20, 100, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "辅助材料", 20 + 70, 100 + gap, 0x11, 0xFFFFFF);

        this.animiCompose.drawModule(g, 90, 130, 8);

        int rate1 = 0;
        int rate2 = 0;
        int addrate1 = 0;
        int addrate2 = 0;
        // The rate comes from the assistant result when one exists, otherwise from the book. With
        // no book it stays zero.
        if (this.handler.attachMagicBook != null) {
            if (this.handler.attachMagicAssistant == null) {
                rate1 = this.handler.attachMagicBook.rateInt;
                rate2 = this.handler.attachMagicBook.rateDecimal;
                addrate1 = this.handler.attachMagicBook.addrateInt;
                addrate2 = this.handler.attachMagicBook.addrateDecimal;
            } else {
                rate1 = this.handler.attachMagicAssistant.rateInt;
                rate2 = this.handler.attachMagicAssistant.rateDecimal;
                addrate1 = this.handler.attachMagicAssistant.addrateInt;
                addrate2 = this.handler.attachMagicAssistant.addrateDecimal;
            }
        }

        // With no added rate, a single number is drawn 14 pixels further right than the two-part
        // form.
        if (addrate1 == 0 && addrate2 == 0) {
            UIUtil.drawShuziPoint(g, 0, rate1, rate2, 170 + 14, 132, 0xFFFFFF);
        } else {
            UIUtil.drawShuziDoublePoint(g, 0, 2, rate1, rate2, addrate1, addrate2, 170, 132, 0xFFFFFF, 0xFFFF);
        }

        for (int i = 0; i < 8; i++) {
            this.drawItem(g, this.ITEMS_XY[i][0], this.ITEMS_XY[i][1], i, false);
        }

        this.drawItem(g, this.ITEMS_XY[this.selectedID][0], this.ITEMS_XY[this.selectedID][1], this.selectedID, true);

    }

    /**
     * Checks three handler results independently each frame, without testing flag. When a book
     * arrives, slots 2–7 and the old assistant rate are dropped, then the book's materials fill
     * slot 2 onward. This reads attachMagicBook, so the handler must have set it before raising
     * the flag.
     */
    private void attchMagicDoing() {
        if (this.handler.attachMagicBookEnable) {
            this.handler.attachMagicBookEnable = false;

            for (int i = 0; i < 3; i++) {
                this.items[i + 2] = null;
                this.items[i + 5] = null;
            }
            this.handler.attachMagicAssistant = null;

            for (int i = 0; i < this.handler.attachMagicBook.itemsCount; i++) {
                this.items[i + 2] = this.handler.attachMagicBook.items[i];
            }

            this.flag = 101;
        }
        if (this.handler.attachMagicEnable) {
            this.handler.attachMagicEnable = false;

            // Option 0 empties every slot and forgets the book and assistant. Any other option
            // keeps the slots. Every option shows the server's description in a tip.
            byte option = this.handler.attachMagicOption;
            if (option == 0) {
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i] = null;
                }
                this.handler.attachMagicBook = null;
                this.handler.attachMagicAssistant = null;
            }

            MessageBox.getTip().initTip(this.handler.attachMagicDesc);
            this.flag = 103;
        }

        if (this.handler.attachMagicAssistantEnable) {
            this.handler.attachMagicAssistantEnable = false;

            this.flag = 101;
        }
    }

    /**
     * Attach-magic filter. Slot 0 takes identified equipment with ptype 100 or 200–300. Slot 1
     * takes itemBase stype 805. Slots 5 and up take stype 809. Slots 2–4 accept nothing, since the
     * book fills them.
     */
    private boolean attchMagicCheckItem(ItemValue iv) {
        if (this.selectedID == 0) {
            if (iv.itemBase.getIdentified() == 1) {
                int ptype = iv.itemBase.getPtype();
                if (ptype == 100) {
                    return true;
                } else if (ptype >= 200 && ptype <= 300) {
                    return true;
                }
            }
        } else if (this.selectedID == 1) {
            if (iv.itemBase.getStype() == 805) {
                return true;
            }
        } else if (this.selectedID >= 5 && iv.getStype() == 809) {
            return true;
        }
        return false;
    }

    /**
     * Compose main view. The cursor moves over the type bar (-1), required slots 0–2 and assistant
     * slots 3–5. Activating the bar opens the compose-type picker, created once and resumed
     * afterwards. Activating an assistant slot opens the bag picker. Required slots come only from
     * the chosen book.
     */
    private void composeKeyPressedMain(int key) {
        int keysuper = Keys.getKeySuper();
        if (key == 21 || key == 5) {
            if (this.selectedID == -1) {
                if (this.compseModule == null) {
                    this.compseModule = new SmithSelectItem(this.npc, this.animiCompose, (byte) 1);
                } else {
                    this.compseModule.resume();
                }
                this.flag = 111;
            } else if (this.selectedID >= 3) {
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.maxCount; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), this.items[i].getCount());
                    }
                }

                this.selectItem = new SelectItem(ia, true);
                if (this.selectItem.getItems().getSize() == 0) {
                    EventProxy et = EventProxy.createQuery("当前背包没有你需要的材料，是否立即去商城购买？", (byte) 1);
                    EventManager.getInstance().put(et);
                    this.flag = 107;
                } else {
                    this.flag = 107;
                }
            }
        } else if (keysuper == 22) {
            this.destroy();
        } else if (keysuper == 7) {
            // Confirmation needs a chosen type, and no required slot among the first itemsCount
            // may be a missing placeholder.
            boolean success = this.moduleSelectedItemName != null;
            for (int i = 0; i < this.itemsCount; i++) {
                if (this.items[i].getKey() == -1) {
                    success = false;
                    break;
                }
            }
            if (success) {
                MessageBox.getQuery().initQuery("是否确定合成？");
                this.flag = 104;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("选择失败!");
                sb.append("/m");
                sb.append("材料数量不足!");
                MessageBox.getTip().initTip(sb.toString());
                this.flag = 103;
            }
        } else if (keysuper == 6) {
            // Moving down goes from the bar to slot 0, and from the required row to the slot three
            // below it.
            if (this.selectedID == -1) {
                this.selectedID = 0;
            } else if (this.selectedID < 3) {
                this.selectedID += 3;
            }
        } else if (keysuper == 1) {
            // Moving up goes from an assistant slot to the one above it, and from any required
            // slot back to the bar.
            if (this.selectedID >= 3) {
                this.selectedID -= 3;
            } else {
                this.selectedID = -1;
            }
        } else if (keysuper == 2) {
            // id%3 keeps left and right moves inside a row: 4→3 is allowed, but 3 stays put. The
            // bar (-1) ignores both keys.
            if (this.selectedID > -1 && this.selectedID % 3 > 0) {
                this.selectedID--;
            }
        } else if (keysuper == 5) {
            if (this.selectedID > -1 && this.selectedID % 3 < 2) {
                this.selectedID++;
            }
        } else if (keysuper == 18) {
            if (this.selectedID >= 3 && this.items[this.selectedID] != null) {
                this.items[this.selectedID] = null;
                this.reqAssistant();
            }
        }
        // Pulls the cursor back when it rests on a required slot the book does not use. With
        // itemsCount 2 and cursor 2 it becomes 1. With itemsCount 0 and cursor 0 it becomes -1,
        // the bar.
        if (this.selectedID < 3 && this.selectedID >= this.itemsCount) {
            this.selectedID = (byte) (this.itemsCount - 1);
        }
    }

    /**
     * Draws the compose panel. The type bar is highlighted only in the main view with the cursor
     * on it. Its text is white while the picker is open and yellow otherwise. The rate is hidden
     * while the picker is open.
     */
    private void composePaintMain(Graphics g) {
        // 绘制背景
        UIUtil.drawBoxFrame(g, 9, 9, 303, 195);
        UIUtil.drawSmallBox(g, 14, 18, 293, 134, 0x171C17);
        UIUtil.drawSmallBox(g, 14, 156, 293, 35, 0x171C17);

        this.animiCompose.drawModule(g, Consts.HALF_SW, 169, 3, 17);
        UIUtil.drawPressKey(g);

        HighGraphics.fillRect(g, 60, 35, 200, 24, 0x6E5C78);

        //绘制焦点
        if (this.flag == 101 && this.selectedID == -1) {
            ImagesUtil.drawSelectedRect(g, 60, 35, 200, 24);

        }

        String cs;
        if (this.moduleSelectedItemName == null) {
            cs = "合成物品类型选择";
        } else {
            cs = this.moduleSelectedItemName;
        }
        int color;
        if (this.flag == 111) {
            color = 0xFFFFFF;
        } else {
            color = 0xFFFF00;
        }
        int gap = (24 - Util.fontHeight) / 2;
        HighGraphics.drawString(g, cs, Consts.HALF_SW, 35 + gap, 0x11, color);

        ImagesUtil.drawSkillFrame(g, 23, 70, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "放入合成物品", 23 + 70, 70 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, 23, 100, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "辅助材料", 23 + 70, 100 + gap, 0x11, 0xFFFFFF);

        this.animiCompose.drawModule(g, 80, 130, 4);

        int rate1 = 0;
        int rate2 = 0;
        int addrate1 = 0;
        int addrate2 = 0;

        if (this.flag != 111 && this.handler.composeBook != null) {
            if (this.handler.composeAssistant == null) {
                rate1 = this.handler.composeBook.rateInt;
                rate2 = this.handler.composeBook.rateDecimal;
                addrate1 = this.handler.composeBook.addrateInt;
                addrate2 = this.handler.composeBook.addrateDecimal;
            } else {
                rate1 = this.handler.composeAssistant.rateInt;
                rate2 = this.handler.composeAssistant.rateDecimal;
                addrate1 = this.handler.composeAssistant.addrateInt;
                addrate2 = this.handler.composeAssistant.addrateDecimal;
            }
        }

        if (addrate1 == 0 && addrate2 == 0) {
            UIUtil.drawShuziPoint(g, 0, rate1, rate2, 170 + 14, 132, 0xFFFFFF);
        } else {
            UIUtil.drawShuziDoublePoint(g, 0, 2, rate1, rate2, addrate1, addrate2, 170, 132, 0xFFFFFF, 0xFFFF);
        }

        // Two passes over a 3×2 grid: t=0 draws every slot, t=1 draws only the selected slot's
        // tooltip on top. Slot index is j*3+i at x=175+42i, y=68+30j, so slot 4 sits at (217, 98).
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 3; i++) {
                int x = 175 + i * 42;
                for (int j = 0; j < 2; j++) {
                    int y = 68 + j * 30;
                    int index = j * 3 + i;
                    if (t == 0) {
                        this.drawItem(g, x, y, index, false);
                        // Required slots the book does not use are crossed out, except while the
                        // type picker is open.
                        if (index < 3 && index >= this.itemsCount && this.flag != 111) {
                            this.drawItemNone(g, x, y);
                        }
                    } else {
                        if (index == this.selectedID) {
                            this.drawItem(g, x, y, index, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * In flag 111 it drives the compose-type picker each frame. A secondIndex other than -1 means
     * a type was chosen. The indices, name and handler.composeBook's material list are then copied
     * in, after clearing all slots. composeBook must already be filled by then.
     */
    private void composeDoing() {
        if (this.flag == 111) {
            this.compseModule.doing();

            if (this.compseModule.secondIndex != -1) {
                this.moduleFirstIndex = this.compseModule.firstIndex;
                this.moduleSecondIndex = this.compseModule.secondIndex;
                this.moduleSelectedItemName = this.compseModule.selectedItemName;
                this.itemsCount = this.handler.composeBook.itemsCount;
                for (int i = 0; i < this.maxCount; i++) {
                    this.items[i] = null;
                }
                for (int i = 0; i < this.itemsCount; i++) {
                    this.items[i] = this.handler.composeBook.items[i];
                }
                this.flag = 101;
                return;
            }
        } else if (this.flag == 106) {
            // Option 0 waits until a refreshed book has also arrived, returning early with
            // composeEnable still set so the check repeats next frame. It then reloads the
            // required materials. Other options go straight to the tip.
            if (this.handler.composeEnable) {
                byte option = this.handler.composeOption;
                if (option == 0) {
                    if (!this.handler.composeBookEnable) {
                        return;
                    }
                    this.handler.composeBookEnable = false;

                    for (int i = 0; i < 6; i++) {
                        this.items[i] = null;
                    }

                    for (int i = 0; i < this.itemsCount; i++) {
                        this.items[i] = this.handler.composeBook.items[i];
                    }
                }
                this.handler.composeEnable = false;
                MessageBox.getTip().initTip(this.handler.composeDesc);
                this.handler.composeAssistant = null;
                this.flag = 103;
            }


            if (this.handler.composeAssistantEnable) {
                this.handler.composeAssistantEnable = false;
                this.flag = 101;
            }
        }
    }

    /**
     * Enhance main view. Focus is either the type bar (selectedModule) or a slot: equipment 0,
     * materials 1–3, assistants 4–6. Activating the bar builds a new type picker for the current
     * equipment. Slot 0 and the assistant slots open the bag picker; material slots come only from
     * the enhance book.
     */
    private void enhanceKeyPressedMain(int key) {
        int keysuper = Keys.getKeySuper();
        if (key == 21 || key == 5) {
            if (this.selectedModule) {
                this.enhanceModule = new SmithSelectItem(this.npc, this.items[0], this.animiCompose, (byte) 2);
                this.flag = 111;
            } else if (this.selectedID == 0) {
                ItemsArray ia = BagItems.getInstance().filter(this);
                this.selectItem = new SelectItem(ia, false);
                this.flag = 107;
            } else if (this.selectedID >= 4) {
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.maxCount; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), this.items[i].getCount());
                    }
                }

                this.selectItem = new SelectItem(ia, true);
                if (this.selectItem.getItems().getSize() == 0) {
                    EventProxy et = EventProxy.createQuery("当前背包没有你需要的材料，是否立即去商城购买？", (byte) 1);
                    EventManager.getInstance().put(et);
                    this.flag = 107;
                } else {
                    this.flag = 107;
                }
            }


        } else if (keysuper == 7) {
            // Confirmation needs equipment and a chosen type, and none of the slots 1 to
            // itemsCount may be a missing placeholder. Otherwise nothing happens.
            if (this.items[0] != null && this.selectedCode != null) {
                boolean success = false;
                if (this.selectedCode != null) {
                    success = true;
                }
                for (int i = 0; i < this.itemsCount; i++) {
                    if (this.items[i + 1].getKey() == -1) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    MessageBox.getQuery().initQuery("是否确定强化？");
                    this.flag = 104;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("选择失败!");
                    sb.append("/m");
                    sb.append("材料不足!");
                    MessageBox.getTip().initTip(sb.toString());
                    this.flag = 103;
                }
            }

        } else if (keysuper == 22) {
            this.destroy();

        } else if (keysuper == 6) {
            // Moving down goes from the bar to slot 1, from slot 0 to the bar (only with equipment
            // set), and from a material slot to the assistant three below it (only once a type is
            // chosen).
            if (this.selectedModule) {
                this.selectedModule = false;
                this.selectedID = 1;
            } else if (this.selectedID == 0) {
                if (this.items[0] != null) {
                    this.selectedModule = true;
                }
            } else if (this.selectedID < 4) {
                if (this.items[0] != null && this.selectedCode != null) {
                    this.selectedID += 3;
                }
            }

        } else if (keysuper == 1) {
            // Moving up goes from the bar to slot 0, from a material slot to the bar, and from an
            // assistant slot to the material above it.
            if (this.selectedModule) {
                this.selectedModule = false;
                this.selectedID = 0;
            } else if (this.selectedID > 0 && this.selectedID < 4) {
                this.selectedModule = true;
            } else if (this.selectedID >= 4) {
                this.selectedID -= 3;
            }

        } else if (keysuper == 2) {
            if (!this.selectedModule) {
                // (id-1)%3 bounds left and right moves inside rows 1–3 and 4–6. For slot 0, Java
                // gives -1 for (0-1)%3, so left does nothing and right moves to slot 1.
                if ((this.selectedID - 1) % 3 > 0) {
                    this.selectedID--;
                }
            }
        } else if (keysuper == 5) {
            if (!this.selectedModule) {
                if ((this.selectedID - 1) % 3 < 2) {
                    this.selectedID++;
                }
            }
        } else if (keysuper == 18) {
            if (this.selectedID >= 4 && this.items[this.selectedID] != null) {
                this.items[this.selectedID] = null;
                this.reqAssistant();
            }
        }
        // Pulls the cursor back onto the last used material slot. With itemsCount 2 and cursor 3
        // it becomes 2. With itemsCount 0 and cursor 1 it becomes 0.
        if (this.selectedID < 4 && this.selectedID > 0 && this.selectedID >= this.itemsCount) {
            this.selectedID = this.itemsCount;
        }
    }

    /**
     * Draws the enhance panel: equipment label, type bar with the chosen name or the default text,
     * material and assistant labels, rate readout and the seven slots. Unused material slots are
     * crossed out unless the picker is open.
     */
    private void enhancePaintMain(Graphics g) {
        // 绘制背景
        UIUtil.drawBoxFrame(g, 9, 9, 303, 195);
        UIUtil.drawSmallBox(g, 14, 18, 293, 145, 0x171C17);
        UIUtil.drawSmallBox(g, 14, 163, 293, 35, 0x171C17);

        this.animiCompose.drawModule(g, Consts.HALF_SW, 175, 3, 17);
        UIUtil.drawPressKey(g);

        //待强化装备
        int gap = (24 - Util.fontHeight) >> 1;
        ImagesUtil.drawSkillFrame(g, 82, 30, 120, 24, 0x6E5C78);
        HighGraphics.drawString(g, "待强化装备", 82 + 60, 30 + gap, 0x11, 0xFFFFFF);

        //强化类型
        HighGraphics.fillRect(g, 95, 58, 130, 24, 0x6E5C78);
        String et;
        et = "强化类型选择";
        if (this.selectedName != null) {
            et = this.selectedName;
        }
        HighGraphics.drawString(g, et, 160, 58 + gap, 0x11, 0xFFFFFF);

        //绘制焦点
        if (this.flag == 101 && this.selectedModule) {
            ImagesUtil.drawSelectedRect(g, 95, 58, 130, 24);
        }

        //放入材料
        ImagesUtil.drawSkillFrame(g, 30, 86, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "放入强化材料", 30 + 70, 86 + gap, 0x11, 0xFFFFFF);

        //辅助材料
        ImagesUtil.drawSkillFrame(g, 30, 114, 140, 24, 0x6E5C78);
        HighGraphics.drawString(g, "辅助材料", 30 + 70, 114 + gap, 0x11, 0xFFFFFF);

        // 绘制animi_compose
        this.animiCompose.drawModule(g, 70, 142, 5);

        int rate1 = 0;
        int rate2 = 0;
        int addrate1 = 0;
        int addrate2 = 0;

        if (this.handler.enhanceBook != null) {
            if (this.handler.enhanceAssistant == null) {
                rate1 = this.handler.enhanceBook.rateInt;
                rate2 = this.handler.enhanceBook.rateDecimal;
                addrate1 = this.handler.enhanceBook.addrateInt;
                addrate2 = this.handler.enhanceBook.addrateDecimal;
            } else {
                rate1 = this.handler.enhanceAssistant.rateInt;
                rate2 = this.handler.enhanceAssistant.rateDecimal;
                addrate1 = this.handler.enhanceAssistant.addrateInt;
                addrate2 = this.handler.enhanceAssistant.addrateDecimal;
            }
        }

        if (addrate1 == 0 && addrate2 == 0) {
            UIUtil.drawShuziPoint(g, 0, rate1, rate2, 160 + 14, 144, 0xFFFFFF);
        } else {
            UIUtil.drawShuziDoublePoint(g, 0, 2, rate1, rate2, addrate1, addrate2, 160, 144, 0xFFFFFF, 0xFFFF);
        }

        for (int i = 0; i < 7; i++) {
            this.drawItem(g, this.ITEMS_XY[i][0], this.ITEMS_XY[i][1], i, false);
            if (i > 0 && i < 4 && i - 1 >= this.itemsCount && this.flag != 111) {
                this.drawItemNone(g, this.ITEMS_XY[i][0], this.ITEMS_XY[i][1]);
            }
        }

        // No slot tooltip is drawn while focus is on the type bar.
        if (!this.selectedModule) {
            this.drawItem(g, this.ITEMS_XY[this.selectedID][0], this.ITEMS_XY[this.selectedID][1], this.selectedID, true);
        }
    }

    /**
     * In flag 111 it drives the type picker. A non-null selectedCode means a type was chosen. The
     * code copies the type, reloads slots 1–3 from handler.enhanceBook, clears the assistants and
     * drops the old assistant rate. The result checks below run every frame, whatever the flag.
     */
    private void enhanceDoing() {
        if (this.flag == 111) {
            this.enhanceModule.doing();

            if (this.enhanceModule.selectedCode != null) {
                this.selectedCode = this.enhanceModule.selectedCode;
                this.selectedName = this.enhanceModule.selectedName;

                for (int i = 0; i < 3; i++) {
                    this.items[i + 1] = null;
                }

                for (int i = 0; i < this.handler.enhanceBook.itemsCount; i++) {
                    this.items[i + 1] = this.handler.enhanceBook.items[i];
                }

                for (int i = 0; i < 3; i++) {
                    this.items[i + 4] = null;
                }
                this.itemsCount = this.handler.enhanceBook.itemsCount;
                this.handler.enhanceAssistant = null;

                this.flag = 101;
            }
        }

        if (this.handler.enhanceEnable) {
            this.handler.enhanceEnable = false;

            byte option = this.handler.enhanceOption;
            // Options 0–2 empty all slots and put the handler's returned item back as the
            // equipment. If a refreshed book came too, the chosen type stays and its materials are
            // reloaded. Otherwise the type is cleared.
            if (option == 0 || option == 1 || option == 2) {
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i] = null;

                }
                if (this.handler.enhanceBookEnable) {
                    this.handler.enhanceBookEnable = false;

                    this.enhanceModule = null;
                    this.selectedID = 0;
                    this.selectedModule = false;
                    this.itemsCount = 0;

                    this.items[0] = this.handler.itemok;
                    //设置物品
                    for (int i = 0; i < this.handler.enhanceBook.itemsCount; i++) {
                        this.items[i + 1] = this.handler.enhanceBook.items[i];
                    }
                    //设置附加材料
                    for (int i = 0; i < 3; i++) {
                        this.items[i + 4] = null;
                    }

                    this.itemsCount = this.handler.enhanceBook.itemsCount;
                    this.handler.enhanceBookEnable = false;
                    this.handler.enhanceAssistant = null;
                } else {
                    this.selectedName = null;
                    this.selectedCode = null;
                    this.handler.enhanceBook = null;
                    this.enhanceModule = null;
                    this.selectedID = 0;
                    this.selectedModule = false;
                    this.itemsCount = 0;
                    this.items[0] = this.handler.itemok;
                }
            } else if (option == 3) {
                // Option 3 clears everything, including the equipment slot. Every option ends in a
                // tip with the server's description.
                for (int i = 0; i < this.items.length; i++) {
                    this.items[i] = null;
                }
                this.selectedName = null;
                this.selectedCode = null;
                this.handler.enhanceBook = null;
                this.enhanceModule = null;
                this.selectedID = 0;
                this.selectedModule = false;
                this.itemsCount = 0;
            }

            MessageBox.getTip().initTip(this.handler.enhanceDesc);
            this.handler.enhanceAssistant = null;

            this.flag = 103;
        }

        if (this.handler.enhanceAssistantEnable) {
            this.handler.enhanceAssistantEnable = false;
            this.flag = 101;
        }
    }

    /**
     * Runs only while waiting. An inject result with option 0 empties the slots, restores the full
     * slot count and writes the returned item into the bag under its key. A book result sets
     * maxCount to its material count plus two (3 runes give 5, so slots 5–7 are crossed out) and
     * copies the runes into slot 2 onward.
     */
    private void injectDoing() {
        if (this.flag == 106) {
            if (this.handler.injectEnable) {
                this.handler.injectEnable = false;

                byte option = this.handler.injectOption;
                if (option == 0) {

                    for (int i = 0; i < this.items.length; i++) {
                        this.items[i] = null;
                    }
                    this.maxCount = (byte) this.items.length;
                    this.selectedID = 0;

                    ItemValue iv = this.handler.injectItem;
                    BagItems.getInstance().setByKey(iv.getKey(), iv);
                }

                MessageBox.getTip().initTip(this.handler.injectDesc);
                this.flag = 103;
            }
            if (this.handler.injectBookEnable) {
                this.handler.injectBookEnable = false;

                this.maxCount = (byte) (this.handler.injectBook.itemsCount + 2);
                for (int i = 2; i < 8; i++) {
                    this.items[i] = null;
                }

                for (int i = 2; i < this.maxCount; i++) {
                    this.items[i] = this.handler.injectBook.items[i - 2];
                }

                this.flag = 101;
            }
        }
    }

    /**
     * Inject main view. It activates on mapped code 21 or 23 and opens the picker only for the
     * equipment and book slots; the rune slots come from the book.
     */
    private void injectKeyPressMain(int key) {
        int keysuper = Keys.getKeySuper();
        if (keysuper == 22) {
            this.destroy();
        } else if (keysuper == 21 || keysuper == 23) {
            if (this.selectedID < 2) {
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.items.length; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), 1);
                    }
                }

                this.selectItem = new SelectItem(ia, false);
                this.flag = 107;
            }
        } else if (keysuper == 2) {
            if (this.selectedID > 0) {
                //左
                this.selectedID--;
            }
        } else if (keysuper == 5) {
            // Moving right on the top row advances only from a filled slot. Among the runes it
            // stops at maxCount-1.
            if (this.selectedID < 2) {
                if (this.items[this.selectedID] != null) {
                    this.selectedID++;
                }
            } else if (this.selectedID + 1 < this.maxCount) {
                this.selectedID++;

            }
        } else if (keysuper == 1) {
            if (this.selectedID > 1) {
                this.selectedID = 0;
            }
            //上

        } else if (keysuper == 6) {
            if (this.selectedID < 2 && this.items[1] != null) {
                this.selectedID = 2;
            }

        } else if (keysuper == 18) {
            if (this.selectedID < 2) {
                // Clearing slot 0 empties every slot and restores the full count. Clearing slot 1
                // empties the book and runes but keeps slot 0.
                for (int i = this.selectedID; i < this.items.length; i++) {
                    this.items[i] = null;
                }

                if (this.selectedID == 0) {
                    this.maxCount = (byte) this.items.length;
                }
            }
        } else if (keysuper == 7) {
            if (this.items[0] != null && this.items[1] != null) {
                byte count = this.getItemCount();
                // Needs equipment, a book, at least three filled slots, and every slot below
                // maxCount filled. A book with 2 runes gives maxCount 4, so all four slots must be
                // non-null.
                if (count >= 3 && count == this.maxCount) {
                    MessageBox.getQuery().initQuery("是否确定注入？");
                    this.flag = 104;
                }
            }
        }
    }

    /**
     * Draws the inject panel: equipment and book slots, then the rune row in two passes, boxes
     * first and then crosses and tooltip.
     */
    private void injectPaintMain(Graphics g) {
        // 绘制背景
        UIUtil.drawBoxFrame(g, 9, 9, 303, 195);
        UIUtil.drawSmallBox(g, 14, 18, 293, 134, 0x171C17);
        UIUtil.drawSmallBox(g, 14, 156, 293, 35, 0x171C17);

        this.animiCompose.drawModule(g, Consts.HALF_SW, 169, 3, 17);

        ImagesUtil.drawSkillFrame(g, 50, 27, 100, 24, 0x6E5C78);
        int gap = (24 - Util.fontHeight) / 2;
        HighGraphics.drawString(g, "待注入装备", 50 + 50, 27 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W - 60 - 90, 27, 90, 24, 0x6E5C78);
        HighGraphics.drawString(g, "图纸", 215, 27 + gap, 0x11, 0xFFFFFF);

        ImagesUtil.drawSkillFrame(g, 86, 87, 148, 24, 0x6E5C78);

        // 符文之语
        HighGraphics.drawString(g, "注入符文之语", 86 + 74, 87 + gap, 0x11, 0xFFFFFF);

        this.drawItem(g, 88, 55, 0, false);
        this.drawItem(g, 88 + 119, 55, 1, false);
        this.drawItem(g, 88, 55, 0, true);
        this.drawItem(g, 88 + 119, 55, 1, true);

        // Rune slot i+2+j*3 is drawn at x=(j*3+i)*43+41, making one row of six starting at slot 2.
        // On the second pass, slots beyond the equipment's maximum hole count plus one are
        // crossed: with maxHole 3, slots 5–7.
        for (int m = 0; m < 2; m++) {
            for (int i = 2; i >= 0; i--) {
                for (int j = 1; j >= 0; j--) {
                    // 注入符文
                    if (this.items[0] != null) {
                        if (i + 2 + j * 3 > this.items[0].itemBase.getMaxHole() + 1
                                && m == 1) {// 符文注入
                            HighGraphics.clipScreen(g);
                            g.setColor(0xFF0000);
                            g.drawLine((j * 3 + i) * 43 + 42, 116, (j * 3 + i) * 43 + 42 + 24, 116 + 24);
                            g.drawLine((j * 3 + i) * 43 + 42 + 24, 116, (j * 3 + i) * 43 + 42, 116 + 24);
                        }
                    }

                    this.drawItem(g, (j * 3 + i) * 43 + 41, 116, i + 2 + j * 3, m == 1);
                }
            }
        }

        UIUtil.drawPressKey(g);
    }

    /**
     * Inject filter. Slot 0 takes identified equipment with ptype 100 or 200–300 that has holes
     * and none filled. Slot 1 takes stype 804. Any other slot takes ptype 700.
     */
    private boolean injectCheckItem(ItemValue iv) {
        switch (this.selectedID) {
            case 0:
                if (iv.itemBase.getIdentified() == 1) {
                    int ptype = iv.itemBase.getPtype();
                    if (ptype == 100 || (ptype >= 200 && ptype <= 300)) {
                        if (iv.itemBase.getCurrentHole() == 0
                                && iv.itemBase.getMaxHole() > 0) {
                            return true;
                        }
                    }
                }
                break;
            case 1:
                if (iv.itemBase.getStype() == 804) {
                    return true;
                }
                break;
            default:
                if (iv.itemBase.getPtype() == 700) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Rebuilds the assistant picker from the bag, for example after the player returns from the
     * shop. For each missing-material slot it looks the item up in the bag by code and count. If
     * found, the slot takes that bag key and no longer counts as missing. Inject mode does nothing
     * here.
     */
    @Override
    public void resume() {
        switch (this.remouldingType) {
            case 0:
                break;
            case 1:
            case 2:
            case 3:
                ItemsArray ia = BagItems.getInstance().filter(this);
                for (int i = 0; i < this.maxCount; i++) {
                    if (this.items[i] != null) {
                        ia.removeByKey(this.items[i].getKey(), this.items[i].getCount());
                    }
                }

                this.selectItem = new SelectItem(ia, true);
                for (int i = 0; i < this.maxCount; i++) {
                    if (this.items[i] != null && this.items[i].getKey() == -1) {
                        ItemValue iv = BagItems.getInstance().getByCode(this.items[i].itemBase.getCode(), this.items[i].getCount());
                        if (iv != null) {
                            this.items[i].setKey(iv.getKey());
                        }
                    }
                }

                break;
            default:
                break;
        }

    }
}
