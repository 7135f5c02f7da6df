/*
 * Runs the consignment-house purchase screen as a state machine keyed on flag. init sends the
 * category-menu request, doing() polls the ConsignHandler ready flags (menusEnable, listEnable,
 * buyEnable) and copies results in, keyPressed routes keys by state, and paint draws per state.
 * The category tree fixes a parent and child item type, and the grid shows one page of listings
 * whose price, currency and seller come from handler arrays indexed like the grid rows. Buying
 * runs detail view (110), confirm query (104), buy request (1) and result tip (103); every list
 * request passes through doRequest and the waiting state 106.
 */
package activity.npc.consign;

import activity.Activity;

import adapter.Money;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.line.ILineDraw;
import control.tree.INodeDraw;
import control.tree.TreeNode;

import data.consign.ConsignGrid;
import data.consign.ConsignNode;
import data.consign.ConsignView;
import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import net.ConnPool;
import net.lorrarix.ConsignHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.HighScreen;

/**
 * 交易行-我买入
 * 
 */
public class ConsignBuy extends Activity implements INodeDraw, ILineDraw, CommandListener {
    /**
     * 页签
     */
    public static final byte[] TABLE = { 75, 76, 1 };

    /**
     * State codes stored in flag: 0 means the category tree has focus and 1 means a buy request
     * awaits its answer. Other states use literals: 100 loading, 101 grid focus, 102 tab bar, 103
     * tip box, 104 buy confirmation, 106 awaiting a list page, 110 item details.
     */
    private byte FLAG_TREE = 0;
    private byte FLAG_DOING_BUY = 1;

    /**
     * Menu label sprite sheet, cut by drawNode into 23x11 cells six to a row; released in clean().
     */
    public static Image imgMenu;

    private ConsignView treeView;
    private ItemsArray items;
    private ConsignGrid grid;
    /**
     * Category sent with each list request; the child type is -1 when a top-level node is selected
     * (see updateItemType).
     */
    private byte itemParentType;
    private byte itemChildType;

    /**
     * Listings per page requested and the step used by the page keys; set to 30 in init.
     */
    private byte pageCount;

    /**
     * Total listings reported by the last list reply; it bounds the next-page key and gives the
     * page total.
     */
    private int allCount;

    /**
     * Offset of the page currently shown; it only takes requestOff's value when a list reply
     * arrives.
     */
    private short pageOff;

    /**
     * Offset asked for by the next doRequest.
     */
    private short requestOff;

    private TextField fieldName;
    private String filterName;
    /**
     * Index into QUALITY_NAME and QUALITY_VALUE, cycled from 0 to 7.
     */
    private byte filterQuality;
    /**
     * When true, doRequest sends filterName and the chosen quality value; tree browsing sets it
     * back to false.
     */
    private boolean filter;

    private String[] QUALITY_NAME = { "品质", "普通", "传说", "套装", "稀有", "魔法", "超强", "符语" };
    /**
     * Quality codes sent with a filtered request, parallel to QUALITY_NAME; index 0 sends -1.
     */
    private byte[] QUALITY_VALUE = { -1, 0, 1, 2, 3, 4, 5, 6 };

    private MessageBox mb;

    private ConsignHandler handler;

    /**
     * 0 while waiting for the menu tree, 1 while waiting for the first list page.
     */
    private byte loadStep;

    @Override
    public void doing() {
        if (flag == 100) {
            if (loadStep == 0) {
                // Clearing the ready flag here keeps this branch from running again for the same
                // reply.
                if (handler.menusEnable) {
                    handler.menusEnable = false;
                    treeView = handler.menusTree;
                    treeView.setNodeDraw(this);
                    treeView.setFocus(false);
                    updateItemType();

                    items = new ItemsArray((short) 30);
                    grid = new ConsignGrid(items);
                    grid.setFocus(false);
                    grid.setLineDraw(this);

                    // request the first list as if the tree selection had been confirmed
                    flag = 102;
                    // With flag at 102, keyPressedTree stores 102 in lastFlag and doRequest
                    // switches to 106; restoring 100 afterwards lets loadStep 1 take the reply and
                    // then land on the tab bar.
                    keyPressedTree(21);
                    flag = 100;

                    loadStep++;
                }
            } else if (loadStep == 1) {
                if (handler.listEnable) {
                    handler.listEnable = false;
                    allCount = handler.listAllCount;
                    // The page offset only advances once the reply is in.
                    pageOff = requestOff;
                    items = handler.listItems;
                    grid.setItems(items);
                    flag = 102;
                }
            }
        } else if (flag == 106) {
            if (handler.listEnable) {
                handler.listEnable = false;
                allCount = handler.listAllCount;
                pageOff = requestOff;
                items = handler.listItems;
                grid.setItems(items);
                // Returns to whichever state issued the request.
                flag = lastFlag;
            }
        } else if (flag == FLAG_DOING_BUY) {
            if (handler.buyEnable) {
                handler.buyEnable = false;

                // 0 means success; any other value shows the server's error text.
                byte option = handler.buyOption;

                StringBuffer sb = new StringBuffer();
                if (option == 0) {
                    int sid = grid.getSelectedID();
                    // The name is read before the row is removed below.
                    ItemValue item = items.getByIndex(sid);

                    sb.append("购买物品【");
                    sb.append(item.getMaxName());
                    sb.append("】成功。");

                    // The handler's parallel arrays and the grid lose the same row together, so
                    // later rows keep matching their price and owner entries.
                    handler.deleteList(grid.getSelectedID());
                    grid.delete(grid.getSelectedID());
                } else {
                    sb.append(handler.buyError);
                }

                mb = new MessageBox();
                mb.initTip(sb.toString());

                // After the tip is dismissed, control goes back to the grid.
                lastFlag = 101;
                flag = 103;
            }
        }
    }

    /**
     * Derives the category from the tree selection: a top-level node with id 3 gives parent 3 and
     * child -1; a child with id 5 under a node with id 3 gives parent 3 and child 5. Needs a
     * selected node, and resets the request offset to the first page.
     */
    private void updateItemType() {
        ConsignNode cn = treeView.getSelectedConsignNode();
        if (cn.getParent() == null) {
            itemParentType = cn.id;
            itemChildType = -1;
        } else {
            itemParentType = ((ConsignNode) cn.getParent()).id;
            itemChildType = cn.id;
        }

        requestOff = 0;
    }

    /**
     * Releases the list data, the menu sheet and the handler reference; only called when the tab
     * bar's button 1 closes the screen.
     */
    private void clean() {
        handler.cleanList();
        imgMenu = null;

        handler = null;
    }

    @Override
    public void init() {
        imgMenu = ImagesUtil.createImageOfUI("consignmenu");
        handler = ConnPool.getConsignHandler();

        ConsignSell.createAnimiConsign();

        pageOff = 0;
        pageCount = 30;
        // Starting at 1 makes paintMain show page 1 of 1 before any list arrives: (1 + 29) / 30 =
        // 1.
        allCount = 1;
        UIUtil.initTab(TABLE);
        loadStep = 0;

        // Ready flags are cleared before requesting so a flag left set earlier is not mistaken for
        // this reply.
        handler.menusEnable = false;
        handler.listEnable = false;
        handler.reqMenus();

        itemParentType = -1;

        filterName = "";
        // Quality index 0, whose sent value is -1.
        filterQuality = 0;

        flag = 100;
    }

    @Override
    public void commandAction(Command c, Displayable d) {
        // OK only stores the typed name; the search itself runs on super key 10. Cancel keeps the
        // previous name, and both return to the game canvas.
        if (c == HighScreen.getInstance().getCOK()) {
            filterName = fieldName.getString();
            HighScreen.getInstance().deleteAll();
            MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
        } else if (c == HighScreen.getInstance().getCCancel()) {
            HighScreen.getInstance().deleteAll();
            MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
        }
    }

    @Override
    public void keyPressed(int key) {
        // Search, quality and page keys work only in the tab, tree and grid states; other keys
        // fall through to the per-state handlers below.
        if (flag == 102 || flag == FLAG_TREE || flag == 101) {
            int keysuper = Keys.getKeySuper();
            if (key != -1 && keysuper == 8) {
                // MIDP TextField holding the current name and at most 5 characters; its OK and
                // Cancel commands arrive in commandAction.
                fieldName = new TextField("搜索关键字", filterName, 5, 2048);
                HighScreen hs = HighScreen.getInstance();
                hs.deleteAll();
                hs.append(fieldName);
                hs.setCommandListener(this);
                MainMidlet.setDisplayCurrent(HighScreen.getInstance());
                return;
            } else if (key != -1 && keysuper == 9) {
                // Cycles the quality index, so 7 + 1 wraps to 0.
                filterQuality = (byte) ((filterQuality + 1) % QUALITY_NAME.length);
                return;
            } else if (key != -1 && keysuper == 10) {
                // From the tab bar no category is focused, so a tip is shown and dismissing it
                // returns to 102.
                if (flag == 102) {
                    mb = new MessageBox();
                    mb.initTip("请选择搜索物品的类型");
                    lastFlag = flag;
                    flag = 103;
                    return;
                }

                // A filtered search uses the tree's current selection and starts from the first
                // page.
                updateItemType();
                requestOff = 0;
                lastFlag = flag;
                filter = true;
                doRequest();
                return;
            } else if (key == 11) {
                lastFlag = flag;
                // Previous page only if one exists: pageOff 30 asks for offset 0, while pageOff 0
                // sends nothing.
                if (pageOff - pageCount >= 0) {
                    requestOff = (short) (pageOff - pageCount);
                    lastFlag = flag;
                    doRequest();
                }

                return;
            } else if (key == 12) {
                lastFlag = flag;
                // Next page only if listings remain: pageOff 30 with allCount 61 gives 60 < 61, so
                // offset 60 is requested; with allCount 60 nothing is sent.
                if (pageOff + pageCount < allCount) {
                    requestOff = (short) (pageOff + pageCount);
                    lastFlag = flag;
                    doRequest();
                }

                return;
            } else if (key == 22 && flag == 102) {
                // Key 22 on the tab bar closes the screen directly.
                destroy();
                return;
            }
        }

        if (flag == 102) {
            keyPressedTab(key);
        } else if (flag == FLAG_TREE) {
            keyPressedTree(key);
        } else if (flag == 101) {
            keyPressedMain(key);
        } else if (flag == 110) {
            keyPressedView(key);
        } else if (flag == 104) {
            keyPressedQuery(key);
        } else if (flag == 103) {
            // Button 1 dismisses the tip and restores the state saved in lastFlag.
            if (mb.keyPressed(key).button == 1) {
                flag = lastFlag;
            }
        }
    }

    /**
     * Buy confirmation: button 0 sends the listing id stored at the selected row with the NPC
     * position and waits in state 1 for doing() to report the result; button 1 returns to the
     * grid.
     */
    private void keyPressedQuery(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 0) {
            int sid = grid.getSelectedID();
            handler.buyEnable = false;
            handler.reqBuy(npc.getX(), npc.getY(), handler.listItemsID[sid]);

            flag = FLAG_DOING_BUY;
        } else if (kr.button == 1) {
            flag = 101;
        }
    }

    /**
     * Item details box: button 0 swaps it for a buy confirmation with the price, and items whose
     * ptype is 100, 200, 300 or 400 get the character-binding warning instead of the name.
     */
    private void keyPressedView(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 0) {
            int sid = grid.getSelectedID();
            ItemValue item = items.getByIndex(sid);

            StringBuffer sb = new StringBuffer();
            if (item.getPtype() == 100 || item.getPtype() == 200
                    || item.getPtype() == 300 || item.getPtype() == 400) {
                sb.append("购买后这件物品将变成角色绑定，确定要购买吗？");
            } else {
                sb.append("确定要购买【");
                sb.append(item.getMaxName());
                sb.append("】吗？");
            }

            sb.append("/m");
            sb.append("价格:");
            String price = Money.getDesc(handler.listMoneyType[sid], handler.listMoney[sid]);
            sb.append(UIUtil.getColorPrice(price));

            MessageBox.getQuery().initQuery(sb.toString());
            flag = 104;
        } else if (kr.button == 1) {
            flag = 101;
        }
    }

    /**
     * Sends one list request and enters 106; doing() then copies the reply, takes requestOff as
     * pageOff and returns to lastFlag, so callers set lastFlag, requestOff and filter first.
     * Unfiltered requests send an empty name and quality -1.
     */
    private void doRequest() {
        // Cleared first so only the reply to this request raises it.
        handler.listEnable = false;
        handler.reqList(npc.getX(), npc.getY(), itemParentType, itemChildType,
                filter ? filterName : "", filter ? QUALITY_VALUE[filterQuality] : (byte) -1, requestOff,
                pageCount);

        flag = 106;
    }

    /**
     * Grid keys: a confirm (button 0) opens the details box with description, price and seller;
     * when the grid returns no result, 3 moves to the tab bar and 0 to the tree.
     */
    private void keyPressedMain(int key) {
        KeyResult kr = grid.keyPressed(key);
        if (kr != null) {
            if (kr.button == 0) {
                int sid = grid.getSelectedID();
                ItemValue item = items.getByIndex(sid);

                StringBuffer sb = item.itemBase.getFullDesc(null, (byte) -1, true);
                sb.append("/m");
                sb.append("价格:");
                String price = Money.getDesc(handler.listMoneyType[sid], handler.listMoney[sid]);
                sb.append(UIUtil.getColorPrice(price));

                sb.append("/m");
                sb.append("出售者:");
                sb.append(handler.listOwner[sid]);

                MessageBox.getQuery().initQuery(sb.toString(), (byte) 1);
                flag = 110;
            }
        } else if (key == 3) {
            grid.setFocus(false);
            flag = 102;
        } else if (key == 0) {
            grid.setFocus(false);
            treeView.setFocus(true);
            flag = FLAG_TREE;
        }

        // Key 22 returns to the tree whether or not the grid used it.
        if (key == 22) {
            grid.setFocus(false);
            treeView.setFocus(true);
            flag = FLAG_TREE;
        }
    }

    /**
     * Tree keys: 22 leaves to the tab bar, 5 or 21 loads the selected category unfiltered from
     * page one, and other keys go to the tree, with 3 and 2 moving focus when the tree does not
     * use them.
     */
    private void keyPressedTree(int key) {
        if (key == 22) {
            treeView.setFocus(false);
            flag = 102;
        } else if ((key == 5 || key == 21) && treeView.getSelectedConsignNode() != null) {
            updateItemType();
            requestOff = 0;
            lastFlag = flag;
            filter = false;
            doRequest();
        } else {
            KeyResult kr = treeView.keyPressed(key);
            if (kr == null) {
                if (key == 3) {
                    treeView.setFocus(false);
                    flag = 102;
                } else if (key == 2 && grid.getCount() > 0) {
                    treeView.setFocus(false);
                    grid.setFocus(true);
                    flag = 101;
                }
            }
        }
    }

    /**
     * Tab bar: button 0 on tab 'a' or 'e' focuses the tree and 'c' opens the sell screen; button 1
     * releases data and closes.
     */
    private void keyPressedTab(int key) {
        KeyResult kr = UIUtil.tabKeyPressed(key);
        switch (kr.button) {
            case 0:
                if (kr.value == 'a' || kr.value == 'e') {
                    treeView.setFocus(true);
                    flag = FLAG_TREE;
                } else if (kr.value == 'c') {
                    parent.show(new ConsignSell());
                }

                break;
            case 1:
                clean();
                destroy();
                break;
        }
    }

    @Override
    public void paint(Graphics g) {
        // The tab bar is highlighted only while it has focus.
        UIUtil.drawTabs(g, flag == 102);

        if (flag == 100) {
            UIUtil.drawNetWaiting(g);
        } else if (flag == 102 || flag == FLAG_TREE || flag == 101) {
            paintMain(g);
        } else if (flag == 106 || flag == FLAG_DOING_BUY) {
            paintMain(g);
            UIUtil.drawNetWaiting(g);
        } else if (flag == 110 || flag == 104) {
            paintMain(g);
            MessageBox.getQuery().draw(g);
        } else if (flag == 103) {
            paintMain(g);
            mb.draw(g);
        }
    }

    private void paintMain(Graphics g) {
        UIUtil.drawSmallBox(g, 8, 24, 304, 182, 6709100);
        treeView.drawBackground(g);
        treeView.draw(g);

        if (Money.moneyType == 1) {
            Money.drawJinquanR(g, Consts.HALF_SW - 10, -18);
        } else {
            Money.drawJinbiR(g, 0, -18);
        }

        ConsignSell.animiConsign.drawModule(g, 98, 167, 0);
        ConsignSell.animiConsign.drawModule(g, 254, 167, 1);
        // Page counter from the offset: pageOff 30 with pageCount 30 gives page 2, and allCount 61
        // gives (61 + 29) / 30 = 3 pages.
        if (pageCount > 0 && allCount > 0) {
            int x = 194, y = 170;
            int cp = pageOff / pageCount + 1;
            int tp = (allCount + pageCount - 1) / pageCount;

            UIUtil.drawShuziSplashCenter(g, 0, cp, tp, x, y);
        }

        UIUtil.drawPressKey(g);

        grid.draw(g);

        paintFilter(g);
    }

    /**
     * Filter bar: typed name in the left box, then the quality icon, which is module 8 plus the
     * quality index.
     */
    private void paintFilter(Graphics g) {
        ConsignSell.animiConsign.drawModule(g, 25, 36, 5);
        HighGraphics.fillRect(g, 60, 31, 94, 21, 3219516);
        HighGraphics.drawString(g, filterName, 63, 33, 16777215);

        ConsignSell.animiConsign.drawModule(g, 187, 36, 6);
        HighGraphics.fillRect(g, 197, 31, 35, 21, 3219516);
        ConsignSell.animiConsign.drawModule(g, 203, 36, 8 + filterQuality);

        ConsignSell.animiConsign.drawModule(g, 265, 36, 7);
    }

    public String strConsign = "寄卖价:";

    @Override
    public void drawNode(Graphics g, int x, int y, boolean selected, TreeNode node) {
        ConsignNode cnode = (ConsignNode) node;
        boolean haschild = node.getFirstChild() != null ? true : false;

        int w, h;
        if (haschild) {
            w = 62;
            h = 18;
        } else {
            x -= 10;
            x += 11;
            w = 51;
            h = 18;
        }

        if (selected && treeView.isFocus()) {
            HighGraphics.fillRect(g, x, y, w, h, 1251604);
            UIUtil.drawBoxOfSubTab(g, x, y - 1, w - 1, h);
        } else {
            HighGraphics.fillRect(g, x, y, w, h, 9406567);
            HighGraphics.fillRect(g, x + 1, y + 2, w - 2, h - 4, 1251604);
            HighGraphics.fillRect(g, x + 2, y + 1, w - 4, h - 2, 1251604);
        }

        // Node image indexes start at 1. Index 8 gives cell 7, column 7 % 6 = 1 and row 7 / 6 = 1,
        // so the source rectangle starts at (23, 11).
        int imgindex = (selected ? cnode.imgFocusIndex : cnode.imgDefaultIndex) - 1;

        int imgx, imgy;
        if (haschild) {
            ImagesUtil.getAnimiExpand().drawModule(g, x + 2, y + 4, node.isExpand() ? 0 : 1);
            imgx = x + 18;
            imgy = y + 3;
        } else {
            imgx = x + 14;
            imgy = y + 3;
        }

        HighGraphics.drawImage(g, imgMenu, imgx, imgy, imgindex % 6 * 23, imgindex / 6 * 11, 23, 11);
    }

    @Override
    public void drawLine(Graphics g, int index, int linex, int liney) {
        ItemValue item = items.getByIndex(index);
        grid.drawItemTipElse(g, item.getMaxName(), strConsign, handler.listMoneyType[index],
                handler.listMoney[index], linex, liney, item.getColorInt());
    }

    /**
     * Restores the tab set when the screen comes back to the front.
     */
    @Override
    public void resume() {
        UIUtil.initTab(TABLE);
    }
}
