/*
 * Bag grid taking its capacity from BagItems' maximum count and passing fixed options to BagGrid;
 * draw simply defers to the superclass.
 */
package activity.npc.consign;

import control.grid.BagGrid;

import data.item.BagItems;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

/**
 * 交易行-卖
 * 
 */
public class ConsignItemsGrid extends BagGrid {

    public ConsignItemsGrid(ItemsArray items, boolean tab) {
        super(items, true, BagItems.getInstance().getMaxCount(), (byte) 2, false);
    }

    @Override
    public void draw(Graphics g) {
        super.draw(g);
    }
}
