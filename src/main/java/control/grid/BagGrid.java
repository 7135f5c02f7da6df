/*
 * Splits an item grid into pages of 42 cells and puts a row of four sub-tabs over it, which pick
 * the page in view when maxCount needs more than one page. Focus moves between the sub-tab row
 * (subTab true) and the inner BagItemsGrid. keyPressed sends each key to UIUtil's sub-tab handling
 * or to the grid. The grid returns a button-2 result rather than moving the cursor past a page
 * edge. The selected sub-tab lives in UIUtil and is read by both classes to get the page start,
 * tab × 42.
 */
package control.grid;

import activity.npc.DepotMenu;

import adapter.Money;

import common.Consts;
import common.Keys;

import control.Control;
import control.KeyResult;
import control.line.ILineDraw;

import data.ClipImage;
import data.item.ItemsArray;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

public class BagGrid extends Control {

	public final static byte GRID_TYPE_BAG = 0;
	public final static byte GRID_TYPE_DEPOT = 1;
	public final static byte GRID_TYPE_CONSIGN = 2;

	/**
	 * Inner BagItemsGrid; its page logic reads this class's bagCount, maxCount, gridType and
	 * subTab directly.
	 */
	private ItemsGrid grid;
	private short maxCount;
	private ClipImage[] cis1;
	private ClipImage[] cis2;
	private byte bagCount;
	private boolean subTab;
	/**
	 * When true, key 8 with Keys.getKeySuper() == 10 marks the cursor cell in the grid's
	 * multiSelected array.
	 */
	private boolean canMultiSelect;
	private byte gridType;

	public ItemsGrid getGrid() {
		return grid;
	}

	public boolean getsubTab() {
		return subTab;
	}

	public BagGrid(ItemsArray items, boolean showFinance, short maxCount, byte gridType,
			boolean canMultiSelect) {
		this.maxCount = maxCount;
		grid = new BagItemsGrid(items, true);
		grid.setShowFinance(showFinance);
		this.canMultiSelect = canMultiSelect;
		// createAnimi is called before initSubTab, which builds its clip images from
		// DepotMenu.animiNormal, animiInvalid and animiSelected.
		DepotMenu.createAnimi();
		// each bag page holds 42 cells
		bagCount = (byte) ((maxCount + 42 - 1) / 42);
		this.gridType = gridType;
		initSubTab();
		// With several pages, focus starts on the sub-tab row and the grid is left unfocused.
		subTab = (bagCount > 1);
		grid.setFocus(!subTab);
	}

	public void update(ItemsArray items, short maxCount) {
		this.maxCount = maxCount;
		bagCount = (byte) ((maxCount + 42 - 1) / 42);
		grid.items = items;
		// The selected sub-tab is saved and restored around initSubTab, so rebuilding the tabs
		// keeps the same page selected; subTab itself is left as it was.
		byte oldsub = UIUtil.getSelectedSubTab();
		initSubTab();
		UIUtil.setSelectedSubTab(oldsub);
		grid.setFocus(true);
	}

	/**
	 * Four tabs are always built: each tab below bagCount gets the normal frame, each later tab
	 * the invalid one, and every tab also gets a selected frame in cis2. Bag and consign grids use
	 * frames 4 to 7, depot grids frames 0 to 3, with index 0 left at the array default 0. Only
	 * these three gridType values give SUB_TAB an array.
	 */
	private void initSubTab() {
		cis1 = new ClipImage[4];
		cis2 = new ClipImage[4];
		int[] SUB_TAB = null;
		if ((gridType == GRID_TYPE_BAG) || (gridType == GRID_TYPE_CONSIGN)) {
			SUB_TAB = new int[] { 4, 5, 6, 7 };
			} else if (gridType == GRID_TYPE_DEPOT) {
				SUB_TAB = new int[4];
				SUB_TAB[1] = 1;
				SUB_TAB[2] = 2;
				SUB_TAB[3] = 3;
			}
			for (int i = 0; i < 4; i++) {
				cis1[i] = new ClipImage(
						i < bagCount ? DepotMenu.animiNormal
								: DepotMenu.animiInvalid, SUB_TAB[i]);
				cis2[i] = new ClipImage(DepotMenu.animiSelected, SUB_TAB[i]);
			}
			UIUtil.initSubTab(SUB_TAB.length);
	}

	public void draw(Graphics g) {
		grid.draw(g);
		// Tabs are drawn as active only while the tab row holds focus, there is more than one page
		// and this control is focused.
		UIUtil.drawSubTabs(g, cis1, cis2, false, subTab && bagCount > 1
				&& focus);
	}

	public byte getType() {
		return 0;
	}

	public KeyResult keyPressed(int key) {
		KeyResult kr;
		// With a single page there is no tab row: keys go straight to the grid, and a button-1
		// result only drops the grid's focus.
		if (bagCount == 1) {
			kr = grid.keyPressed(key);
			if (kr.button == 1) {
				grid.setFocus(false);
			} else {
				if ((canMultiSelect) && (key == 8)) {
					if (Keys.getKeySuper() == 10) {
						grid.setMultiSelected(grid.getSelectedID());
					}
				}
			}
		} else {
			if (subTab) {
				// Key 2 on the last page's tab is consumed here and never reaches UIUtil, so the
				// tab selection cannot move past the last page.
				if ((key == 2)
						&& (UIUtil.getSelectedSubTab() == bagCount - 1)) {
					kr = new KeyResult(2);
					return kr;
				}
				kr = UIUtil.subTabKeyPressed(key);
				if (kr.button == 0) {

					// Value 97 moves focus into the grid at its first visible cell, off.
					if (kr.value == 97) {
						subTab = false;
						grid.setFocus(true);
						grid.setSelectedID(grid.off);
					} else if (kr.value == 101) {
						// For value 101 the grid is entered only if items reach into the selected
						// page, e.g. tab 1 needs count above 42.
						if (grid.count > UIUtil.getSelectedSubTab()
								* 42) {
							subTab = false;
							grid.setFocus(true);
							grid.setSelectedID(grid.off);
						}
					} else if (kr.value == 98
							|| kr.value == 99) {
						// For values 98 and 99 the view jumps to the selected page's start, e.g.
						// tab 2 gives off 84.
						grid.off = UIUtil.getSelectedSubTab()
								* 42;
					}
				} else if (kr.button == 1) {
					setFocus(false);
					return kr;
				} else {
					// Key 3 on the tab row leaves the whole control and reports button 1 to the
					// caller.
					if (key == 3) {
						setFocus(false);
						kr = new KeyResult(1);
						return kr;
					}
				}
			} else {
				if (key == 3) {
					// Row of the cursor inside its page: with 6 columns and 7 rows, selectedID 45
					// gives 45 % 42 / 6 = 0, the top row, so all multi-select marks are cleared
					// before the grid handles the key.
					if (getSelectedID() % (grid.colCount * grid.rowCount)
							/ grid.colCount <= 0) {
						for (int i = 0; i < grid.getMultiSelected().length; i++) {
							grid.getMultiSelected()[i] = 0;
						}
					}
				}
				kr = grid.keyPressed(key);
				if (kr.button == 0) {
					return kr;
				} else if (kr.button == 1) {
					// A button-1 result from the grid hands focus back to the tab row and clears
					// every multi-select mark.
					grid.setFocus(false);
					for (int i = 0; i < grid.getMultiSelected().length; i++) {
						grid.getMultiSelected()[i] = 0;
					}
					subTab = true;
				} else {
					if (canMultiSelect && (key == 8)) {
						if (Keys.getKeySuper() == 10) {
							grid.setMultiSelected(grid.getSelectedID());
						}
					}
				}
			}
			// Every key in multi-page mode that does not return earlier ends with a button-2
			// result.
			kr = new KeyResult(2);
		}
		return kr;
	}

	public int getSelectedID() {
		return grid.getSelectedID();
	}

	public int[] getMultiSelected() {
		return grid.multiSelected;
	}

	/**
	 * A size past the selected page's start goes to Grid.resize, which changes count by at most
	 * one per call. A smaller size sets count directly, e.g. size 40 on tab 1 (start 42) leaves
	 * that page empty, so a focused grid gives focus back to the tab row.
	 */
	public void resize(int size) {
		if (size > UIUtil.getSelectedSubTab() * 42) {
			grid.resize(size);
		} else {
			grid.count = size;
			if (grid.isFocus() && !subTab) {
				subTab = true;
				grid.setFocus(false);
			}
		}
	}

	public void setLineDraw(ILineDraw draw) {
		grid.setLineDraw(draw);
	}

	public void setSelectedID(int selectedID) {
		grid.setSelectedID(selectedID);
	}
	/**
	 * The inner grid mirrors this control's focus only with a single page; with several pages its
	 * focus follows the subTab switches.
	 */
	public void setFocus(boolean focus){
		super.setFocus(focus);
		if(bagCount==1){
			grid.setFocus(focus);
		}
	}

	
     private class BagItemsGrid extends ItemsGrid{
     
    	public BagItemsGrid(ItemsArray items, boolean tab) {
			super(items, tab, 42);
		}
    	
    	/**
    	 * These checks apply only when there are more than 42 items. Each returns button 2 without
    	 * moving the cursor, so the cursor never leaves its page.
    	 */
    	public KeyResult keyPressed(int key) {
    		// keep the cursor inside the current bag page
    		if (count > 42) {
    			if (key == 3) {
    				// Moving up from the top row of a page after the first hands focus to the tab
    				// row, e.g. tab 1 with 6 columns: 45 - 6 = 39 is below 42. On tab 0 the key
    				// falls through to Grid.
    				if (UIUtil.getSelectedSubTab() > 0){
    					int oi = UIUtil.getSelectedSubTab()
    					* 42;
    					if (selectedID - colCount < oi) {
    						grid.setFocus(false);
    						subTab = true;
    						return new KeyResult(2);
    					}
    				}
    			} else if (key == 1) {
    				// Moving down is refused when a later page exists and the step would reach its
    				// start.
    				if (UIUtil.getSelectedSubTab() + 1 < bagCount) {
    					int oi = UIUtil.getSelectedSubTab() * 42
    					+ 42;
    					if (selectedID + colCount >= oi) {
    						return new KeyResult(2);
    					}
    				}
    			} else if (key == 0) {
    				// Moving left is refused on the first cell of any page after the first.
    				if (UIUtil.getSelectedSubTab() > 0) {
    					int oi = UIUtil.getSelectedSubTab() * 42;
    					if (selectedID == oi) {
    						return new KeyResult(2);
    					}
    				}
    			} else if (key == 2) {
    				// Moving right is refused on the last cell of any page except the last.
    				if (UIUtil.getSelectedSubTab() + 1 < bagCount) {
    					int oi = (UIUtil.getSelectedSubTab() + 1)
    					* 42;
    					if (selectedID + 1 == oi) {
    						return new KeyResult(2);
    					}
    				}
    			} 
    		}
    		return super.keyPressed(key);
    	}
    	/**
    	 * True when off is not at its page's start, e.g. off 48 gives 48 % 42 = 6.
    	 */
    	public boolean canDrawDown() {
    		boolean z = false;
    		if (count > 0) {
    			int oi = off % 42;
    			z = (oi > 0);
    		}
    		return z;
    	}

    	public boolean canDrawUp() {
    		boolean z = false;
    		if (count > 0) {
    			int oi = off % 42;
    			// True while the visible window ends before the page's 42nd cell, e.g. off 48 with
    			// 5 rows of 6 columns gives 6 + 30 = 36 < 42.
    			z = (oi + rowCount * colCount < 42);
    		}
    		return z;
    	}
    	public void drawGridBackground(Graphics g, boolean selected, int index,
				int x, int y) {
			// Cells at or beyond maxCount draw module 14 instead of 8.
			ImagesUtil.getAnimiItemsBox().drawModule(g, x, y,
					index < maxCount ? 8 : 14);
		}
    	public void drawGridSelected(Graphics g) {
    		if (count > 0) {
    			// Each index whose multiSelected flag is 1 gets a 26 × 26 shadow frame, placed
    			// relative to off like the item cells.
    			for (int i = 0; i < multiSelected.length; i++) {
    				if (multiSelected[i] == 1) {
    					int row = (i - off) / colCount;
    					int col = (i - off) % colCount;
    					int dx = x + cellW * col;
    					int dy = y + cellH * row;

    					UIUtil.drawShadowFrame(g, dx, dy, 26, 26, 0x0099ff, 0x7f);
    				}
    			}
    			if (selectedID < count) {
    				int row = (selectedID - off) / colCount;
    				int col = (selectedID - off) % colCount;
    				int dx = x + cellW * col;
    				int dy = y + cellH * row;

    				gridDraw.drawGridSelected(g, selectedID, dx, dy);
    			}
    		}
    	}
		
    	protected void drawFinance(Graphics g) {
    		// Consign grids draw their own finance line, choosing drawJinquanR or drawJinbiR by
    		// Money.moneyType; other grid types keep the inherited drawing.
    		if (gridType == GRID_TYPE_CONSIGN) {
    			if (Money.moneyType == 1) {
    				Money.drawJinquanR(g, Consts.HALF_SW - 15, -28);
    			} else {
    				Money.drawJinbiR(g);
    			}
    		} else {
    			super.drawFinance(g);
    		}
    	}
    }
}
