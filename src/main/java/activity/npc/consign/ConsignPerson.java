/*
 * Shows the player's own consignment listings and lets one be withdrawn, as a state machine on
 * flag: 100 waiting for the list, 102 tab bar, 101 grid, 110 item details, 104 cancel
 * confirmation, 106 awaiting the cancel result and 103 result tip. init sends the request and
 * paints an empty placeholder grid meanwhile, and doing() polls the handler's personEnable and
 * cancelEnable flags. Prices and listing ids come from handler arrays indexed like the grid rows.
 */
package activity.npc.consign;

import activity.Activity;

import adapter.Money;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.grid.ItemsGrid;
import control.line.ILineDraw;

import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.ConsignHandler;

import resource.UIUtil;

public class ConsignPerson extends Activity implements ILineDraw {
    private ItemsGrid grid;

    /**
     * Empty 42-slot grid painted only while the first reply is pending.
     */
    private ItemsGrid gridnull;
    private ItemsArray items;
    private ItemsArray itemsnull;

    private MessageBox mb;

    private ConsignHandler handler;

    @Override
    public void doing() {
        if (flag == 100) {
            if (handler.personEnable) {
                handler.personEnable = false;
                items = handler.personItems;
                // The real grid is built from the received list on arrival.
                grid = new ConsignPersonItemsGrid(items, true);
                grid.setLineDraw(this);
                grid.setFocus(false);

                flag = 102;
            }
        } else if (flag == 106) {
            if (handler.cancelEnable) {
                handler.cancelEnable = false;
                byte option = handler.cancelOption;

                StringBuffer sb = new StringBuffer();
                if (option == 0) {
                    sb.append("寄卖已取消。");
                    // The handler arrays and the grid drop the same row together, so later rows
                    // keep matching their ids and prices.
                    handler.deletePerson(grid.getSelectedID());
                    grid.delete(grid.getSelectedID());
                } else {
                    sb.append(handler.cancelError);
                    // The error text is cleared once copied into the tip.
                    handler.cancelError = null;
                }

                mb = new MessageBox();
                mb.initTip(sb.toString());
                flag = 103;
            }
        }
    }

    /**
     * Releases the listing data and the handler; only called when the tab bar closes the screen.
     */
    private void clean() {
        handler.cleanPerson();

        handler = null;
    }

    @Override
    public void init() {
        itemsnull = new ItemsArray((short) 42);
        gridnull = new ConsignPersonItemsGrid(itemsnull, true);

        handler = ConnPool.getConsignHandler();
        // The ready flag is cleared before requesting so only this reply is taken.
        handler.personEnable = false;
        handler.reqPerson(npc.getX(), npc.getY());

        flag = 100;
    }

    @Override
    public void keyPressed(int key) {
        if (flag == 102) {
            keyPressedTab(key);
        } else if (flag == 101) {
            keyPressedMain(key);
        } else if (flag == 104) {
            keyPressedQuery(key);
        } else if (flag == 110) {
            keyPressedView(key);
        } else if (flag == 103) {
            // Dismissing the tip with either button always returns to the grid.
            if (mb.keyPressed(key).button == 0 || mb.keyPressed(key).button == 1) {
                flag = 101;
            }
        }
    }

    private void keyPressedView(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 0) {
            MessageBox.getQuery().initQuery("确定要取消寄卖吗？");
            flag = 104;
        } else if (kr.button == 1) {
            flag = 101;
        }
    }

    private void keyPressedQuery(int key) {
        KeyResult kr = MessageBox.getQuery().keyPressed(key);
        if (kr.button == 0) {
            handler.cancelEnable = false;
            // The listing id at the selected row identifies what to withdraw; doing() handles the
            // result under state 106.
            handler.reqCancel(npc.getX(), npc.getY(), handler.personItemsID[grid.getSelectedID()]);
            flag = 106;
        } else if (kr.button == 1) {
            flag = 101;
        }
    }

    private void keyPressedMain(int key) {
        KeyResult kr = grid.keyPressed(key);
        // Button 1 or key 22 leaves the grid for the tab bar.
        if (kr.button == 1 || key == 22) {
            grid.setFocus(false);
            flag = 102;
        } else if (kr.button == 0) {
            int sid = grid.getSelectedID();
            ItemValue item = items.getByIndex(sid);

            StringBuffer sb = item.getFullDesc();
            sb.append("/m");
            sb.append("价格:");
            String price = Money.getDesc(handler.personMoneyType[sid], handler.personMoney[sid]);
            sb.append(UIUtil.getColorPrice(price));

            MessageBox.getQuery().initQuery(sb.toString(), (byte) 1);
            lastFlag = flag;
            flag = 110;
        }
    }

    private void keyPressedTab(int key) {
        KeyResult kr = UIUtil.tabKeyPressed(key);
        switch (kr.button) {
            case 0:
                if (kr.value == 'a' || kr.value == 'e') {
                    // The grid only takes focus when there is at least one listing.
                    if (items.getSize() > 0) {
                        flag = 101;
                        grid.setFocus(true);
                    }
                } else if (kr.value == 'b') {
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
        UIUtil.drawTabs(g, flag == 102);

        if (flag == 100) {
            gridnull.draw(g);
            UIUtil.drawPressKey(g);
            UIUtil.drawNetWaiting(g);
        } else if (flag == 102) {
            paintMain(g);
        } else if (flag == 101) {
            paintMain(g);
        } else if (flag == 103) {
            paintMain(g);
            mb.draw(g);
        } else if (flag == 106) {
            paintMain(g);
            UIUtil.drawNetWaiting(g);
        } else if (flag == 104 || flag == 110) {
            paintMain(g);
            MessageBox.getQuery().draw(g);
        }
    }

    public void paintMain(Graphics g) {
        grid.draw(g);
        UIUtil.drawPressKey(g);
    }

    @Override
    public void resume() {
        // Resets the tabs to the buy screen's set with tab 2 selected, but only while a tip is
        // showing.
        if (flag == 103) {
            UIUtil.initTab(ConsignBuy.TABLE);
            UIUtil.setSelectedTab(2);
        }
    }

    public String strConsign = "寄卖价:";

    @Override
    public void drawLine(Graphics g, int index, int linex, int liney) {
        ItemValue item = items.getByIndex(index);
        grid.drawItemTipElse(g, item.getMaxName(), strConsign, handler.personMoneyType[index],
                handler.personMoney[index], linex, liney, item.getColorInt());
    }

    public class ConsignPersonItemsGrid extends ItemsGrid {
        public ConsignPersonItemsGrid(ItemsArray items, boolean tab) {
            super(items, true, 4, 10, 40);
        }

        @Override
        protected void drawFinance(Graphics g) {
            if (Money.moneyType == 1) {
                Money.drawJinquanR(g, Consts.HALF_SW - 15, -28);
            } else {
                Money.drawJinbiR(g);
            }
        }
    }
}
