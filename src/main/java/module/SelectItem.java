/*
 * Lets the player pick one item from an ItemsArray shown in an ItemsGrid, confirm it, and for
 * foldable items choose how many. keyPressed runs a modal flow held in isQuery and isInput: first
 * the grid, then a MessageBox with the item's full description, then an optional NumInput count.
 * selected is set to a copy of the item only when a choice completes, and the dialog's own
 * KeyResult is returned then; cancelling in the grid returns the grid's result. draw always paints
 * the grid and overlays whichever dialog is active.
 */
package module;

import control.KeyResult;
import control.MessageBox;
import control.grid.ItemsGrid;
import control.input.NumInput;

import data.item.ItemValue;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

public class SelectItem extends Module {

    /**
     * True while the count entry is open; draw and keyPressed only consult it when isQuery is
     * false.
     */
    private boolean isInput;
    private boolean isShowItemMaxNum;

    protected MessageBox mb;
    private ItemValue selected;
    protected ItemsArray items;
    protected ItemsGrid grid;
    protected boolean isQuery;
    /**
     * When false, a foldable item is taken with count 1 and no count entry is shown.
     */
    private boolean chooseNum;

    public SelectItem(
            ItemsArray items,
            boolean chooseNum){
        this.items = items;
        grid = new ItemsGrid(items, false);
        grid.setFocus(true);
        isQuery = false;
        this.chooseNum = chooseNum;
    }

    public ItemsArray getItems(){
        return items;
    }

    public SelectItem(ItemsArray items){
        this(items, true);
    }
    public void setShowFinance(boolean temp){
         grid.setShowFinance(false);
    }
    public void setShowItemMaxNum(boolean temp){this.isShowItemMaxNum = temp;}
    public void doing(){}

    public void draw(Graphics g){
        grid.draw(g);
        if(isQuery)
            mb.draw(g);
        else if(isInput)
            NumInput.getInstance().draw(g);
    }

    public ItemValue getSelected(){
        return selected;
    }

    public KeyResult keyPressed(int key) {

        KeyResult kr;
        if(isQuery) {

            kr = mb.keyPressed(key);
            if (kr.button == 0) {
                ItemValue item = items.getByIndex(grid.getSelectedID());

                // Items that cannot fold are copied with their own count, and no number is asked.
                if(!item.canFold()) {
                    selected = items.getByIndex(grid.getSelectedID()).getCopy();
                    return kr;
                } else if(!chooseNum) {
                    selected = items.getByIndex(grid.getSelectedID()).getCopy();
                    selected.setCount(1);
                    return kr;
                } else {
                    // With isShowItemMaxNum the item's whole count is passed as the first init
                    // argument instead of 1; the second argument is always the item's count.
                    if(isShowItemMaxNum){
                     NumInput.getInstance().init(item.getCount(),item.getCount());
                    }else {
                     NumInput.getInstance().init(1, item.getCount());
                    }
                    isQuery = false;
                    isInput = true;
                }
            }
            else if (kr.button == 1)
                isQuery = false;
        } else if(isInput) {
            kr = NumInput.getInstance().keyPressed(key);
            if(kr.button == 0) {
                int inputnum = NumInput.getInstance().getInputNum();
                // Zero or less keeps the input open and falls through to the button-2 result.
                if(inputnum > 0) {
                    selected = items.getByIndex(grid.getSelectedID()).getCopy();
                    selected.setCount(inputnum);
                    return kr;
                }
            } else if(kr.button == 1) {
                isInput = false;
            }
        } else {
            kr = grid.keyPressed(key);
            if(kr.button == 0) {
                ItemValue item = items.getByIndex(grid.getSelectedID());

                mb = new MessageBox();
                mb.initQuery(item.getFullDesc().toString(), (byte) 1);
                isQuery = true;
            }
            else if(kr.button == 1)
                return kr;
        }
        // Reached when nothing was selected and the grid did not cancel, including after the query
        // or number input is closed, so callers get button 2 rather than 0 or 1.
        kr = new KeyResult(2);
        return kr;
    }
}
