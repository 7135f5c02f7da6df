/*
 * Keeps the scrolling and selection state for a list shown through a window of lineMax rows, and
 * turns key codes into moves of that window and of the selected row. Subclasses call initLine to
 * set the geometry and modes. They then draw rows through the pluggable ILine* callbacks, reading
 * lineOff, selectedIndex and lineCount. keyPressed forwards to keyListener, which stays null until
 * initLine sets it to this object or setKeyListener replaces it. canSelected chooses between
 * moving a highlighted row and scrolling a static menu, and isPage chooses between jumping a whole
 * page and scrolling one row.
 */
package control.line;

import common.Consts;

import control.AnimiArrow;
import control.Control;
import control.IKeyListener;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.UIUtil;

import tool.Util;

public abstract class BaseLine extends Control implements IKeyListener {
	/**
	 * Message drawNone shows centred when lineCount is zero; it is public and can be replaced per
	 * list.
	 */
	public String strNoinfo = "暂时没有信息";
    protected boolean canSelected;
    protected boolean shortcutPage;
    protected boolean isPage;
    /**
     * Index of the first visible row. In page mode the key handlers move it from 0 in steps of
     * lineMax.
     */
    protected short lineOff; //显示在第几行
    /**
     * Absolute index into the list, not relative to the window; deleteAll sets -1 to mean nothing
     * is selected.
     */
    protected short selectedIndex; //当前选中行
    protected short lineCount; //显示总行数
    protected short lineX, lineY; //显示人物或物品坐标
    protected byte lineHeight; //每行相隔高度
    protected byte lineMax; //每页显示最大行数
    /**
     * Set by initLine to lh * maxRow, the full window height.
     */
    protected short linesHeight; //线显示的整体高度
    protected ILineSelect lineSelect; //列表底条
    protected ILineTip lineTip; //列表选中后提示
    protected ILineDraw lineDraw; //行绘制方法
    protected ILineCaption lineCaption; //选项卡
    protected ILineDrawBack lineDrawBack; //背景
    private AnimiArrow animiArrow;
    private IKeyListener keyListener;

    protected BaseLine() {
        // Default pitch only; initLine overwrites it.
        lineHeight = (byte) Util.fontHeight;
        animiArrow = new AnimiArrow();
    }

    public void deleteAll() {
        this.lineCount = 0;
        this.lineOff = 0;
        // The -1 marker lets addLine detect the empty state and reselect row 0.
        this.selectedIndex = -1;
    }

    /**
     * Only shrinks the count; the caller removes the data itself. When the selection falls past
     * the new end, it steps back one and the window follows. Example: paged, lineMax 4, lineCount
     * 5, selectedIndex 4, lineOff 4 gives lineCount 4, selectedIndex 3, then lineOff 0.
     */
    public void deleteSelected() {
        if (this.lineCount > 0) {
            this.lineCount--;
            if (canSelected) {
                if (this.selectedIndex >= this.lineCount) {
                    this.selectedIndex--;
                    if (selectedIndex < lineOff) {
                        if (isPage) {
                            lineOff -= lineMax;
                        } else if (lineOff > 0) {
                            lineOff--;
                        }
                    }
                }
            } else { //静态菜单
                // Static menu: when the window now starts past the last row, it steps back. The
                // lineCount > 0 test leaves the offset alone once the list is empty.
                if (lineOff >= lineCount & lineCount > 0) {
                    if (isPage) {
                        lineOff -= lineMax;
                    } else {
                        lineOff--;
                    }
                }
            }
        }
    }

    public void addLine() {
        this.lineCount++;
        // On a selectable list, the first line added after deleteAll selects row 0 at the top.
        if (canSelected & selectedIndex == -1) {
            lineOff = 0;
            selectedIndex = 0;
        }
    }

    /**
     * Key 22 returns KeyResult(1, 0) even on an empty list. Keys 21 and 5 return KeyResult(0,
     * selectedIndex). Keys 3, 1, 0 and 2 move up, down, page left and page right. Every move and
     * every other key returns KeyResult(2).
     */
    public KeyResult keyListener(int keyCode) {
        if (keyCode == 22) {
            return new KeyResult(1, 0);
        } else if (lineCount > 0) {
            if (keyCode == 21 || keyCode == 5) {
                //选中
                return new KeyResult(0, selectedIndex);
            }
            if (keyCode == 3) {
                //上
                if (lineOff > 0) {
                    if (canSelected) {
                        // Selection inside the window moves up without scrolling.
                        if (selectedIndex > lineOff) {
                            selectedIndex--;
                        } else if (selectedIndex == lineOff) {
                            if (lineOff > 0) {
                                if (isPage) {
                                    // Paged: the window goes back a page and the selection lands
                                    // on that page's last row. Example: lineMax 4, lineOff 4,
                                    // selectedIndex 4 gives lineOff 0, selectedIndex 3.
                                    lineOff -= lineMax;
                                    selectedIndex--;
                                } else {
                                    // Row mode scrolls by one and keeps the selection on the top
                                    // visible row.
                                    lineOff--;
                                    selectedIndex = lineOff;
                                }
                            }
                        }
                    } else {
                        if (lineOff > 0) {
                            if (isPage) {
                                lineOff -= lineMax;
                            } else {
                                lineOff--;
                            }
                        }
                    }
                } else if (lineOff == 0) {
                    if (canSelected) {
                        if (selectedIndex > lineOff) {
                            selectedIndex--;
                        } else if (selectedIndex == 0) {
                            // wrap around to the last line
                            selectedIndex = (short) (lineCount - 1);
                            if (isPage) {
                                // Show the page that holds the last row. Example: lineCount 10,
                                // lineMax 4 gives selectedIndex 9 and lineOff 9 - 1 = 8.
                                lineOff = (short) (selectedIndex - selectedIndex % lineMax);
                            } else {
                                // Show the last lineMax rows (10 rows, 4 visible gives lineOff 6),
                                // clamped to 0 when the list is shorter than the window.
                                lineOff = (short) (selectedIndex - lineMax + 1);
                                if (lineOff < 0) {
                                    lineOff = 0;
                                }
                            }
                        }
                    } else {
                        // A static menu at the top wraps its window to the page holding the last
                        // row; selectedIndex is moved along too.
                        selectedIndex = (short) (lineCount - 1);
                        lineOff = (short) (selectedIndex - selectedIndex % lineMax);
                    }
                }
            } else if (keyCode == 1) {
                //下
                if (canSelected) {
                    // Step down while staying inside both the window and the list.
                    if (selectedIndex < lineOff + lineMax - 1 && selectedIndex < lineCount - 1) {
                        selectedIndex++;
                    } else if (selectedIndex == lineCount - 1) {
                        // From the last row, wrap to the top of the list.
                        selectedIndex = 0;
                        lineOff = 0;
                    } else if (selectedIndex == lineOff + lineMax - 1) {
                        // At the window's bottom with rows still below: paged mode advances a
                        // whole page so the selection becomes the new first row, and row mode
                        // scrolls by one.
                        if (lineOff + lineMax < lineCount) {
                            if (isPage) {
                                lineOff += lineMax;
                                selectedIndex++;
                            } else {
                                lineOff++;
                                selectedIndex++;
                            }
                        } else {
                            lineOff = 0;
                            selectedIndex = 0;
                        }
                    }
                } else {
                    // A static menu only scrolls when it has more rows than one window; once the
                    // end is visible, down wraps to offset 0.
                    if (lineMax < lineCount) {
                        //不可选中
                        if (isPage) {
                            if (lineOff + lineMax >= lineCount) {
                                lineOff = 0;
                            } else {
                                lineOff += lineMax;
                            }
                        } else {
                            if (lineOff + lineMax >= lineCount) {
                                lineOff = 0;
                            } else {
                                lineOff++;
                            }
                        }
                    }
                }
            } else if (keyCode == 0) {
                //向左一页
                if (canSelected && lineCount > lineMax && lineOff > 0) {
                    lineOff -= lineMax;
                    if (lineOff < 0) {
                        lineOff = 0;
                    }
                    selectedIndex = lineOff;
                }
            } else if (keyCode == 2 && canSelected && lineCount > lineMax && lineOff + lineMax < lineCount) {
                //向右一页
                lineOff += lineMax;
                selectedIndex = lineOff;
            }
        }
        return new KeyResult(2);
    }

    public KeyResult keyPressed(int keyCode) {
        // Subclasses such as PopupLine wrap this call to sync their own state after the move.
        return keyListener.keyListener(keyCode);
    }

    /**
     * Resets offset and selection to 0, even for a count of 0. Values are narrowed to short and
     * byte, so lh or maxRow above 127 wrap. linesHeight is computed from the unnarrowed ints.
     */
    protected void initLine(int count, int x, int y, int lh, int maxRow,
            boolean canselect, boolean ispage, boolean shortcutpage) {
        this.lineX = (short) x;
        this.lineY = (short) y;
        lineHeight = (byte) lh;
        this.lineOff = 0;
        this.selectedIndex = 0;
        this.lineCount = (short) count;
        this.lineMax = (byte) maxRow;
        linesHeight = (short) (lh * maxRow);
        canSelected = canselect; //是否可选，可选为真（背包等）菜单选择行为下
        isPage = ispage; //真时换页（背包），假按一行（任务）
        shortcutPage = shortcutpage;
        // Default handler is this object's own keyListener; setKeyListener can replace it
        // afterwards.
        keyListener = this;
    }

    public short getLineCount() {
        return lineCount;
    }

    public short getLinesHeight() {
        return linesHeight;
    }

    public byte getLineHeight() {
        return lineHeight;
    }

    public short getLineY() {
        return lineY;
    }

    public short getLineX() {
        return lineX;
    }

    public short getSelectedIndex() {
        return selectedIndex;
    }

    public short getLineOff() {
        return lineOff;
    }

    public byte getLineMax() {
        return lineMax;
    }

    public byte getType() {
        return 6;
    }

    public void setLineDraw(ILineDraw ld) {
        lineDraw = ld;
    }

    public void setLineDrawBack(ILineDrawBack ld) {
        lineDrawBack = ld;
    }

    public int getCurrentY() {
        // Screen y of the selected row's top. Example: lineY 54, selectedIndex 5, lineOff 4,
        // lineHeight 32 gives 86.
        return lineY + (selectedIndex - lineOff) * lineHeight;
    }

    public void setSelectedIndex(short selected) {
        selectedIndex = selected;
    }

    public void setKeyListener(IKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public int getCurrentPage() {
        // One-based page. Example: lineOff 8, lineMax 4 gives 3.
        return lineOff / lineMax + 1;
    }

    public int getTotalPage() {
        // Ceiling division. Example: 10 rows, 4 per page gives (10 + 3) / 4 = 3; an empty list
        // gives 0.
        return (lineCount + lineMax - 1) / lineMax;
    }

    protected boolean canDrawUp() {
        return lineCount > 0 && lineOff > 0;
    }

    protected boolean canDrawDown() {
        return lineCount > 0 && lineOff + lineMax < lineCount;
    }

    /**
     * Resets the clip to the full screen and draws a one-pixel rule 28 px in from each side, 6 px
     * above y. Paged lists then get a current/total counter with arrows; row lists get only a down
     * arrow while rows remain below the window.
     */
    protected void drawLineTip(Graphics g, int x, int y) {
        if (lineCount > 0) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            g.setColor(0x191D19);
            g.fillRect(28, y - 6, Consts.SCREEN_W - 56, 1);
            if (isPage) {
                UIUtil.drawShuziSplashCenter(g, 0, getCurrentPage(), getTotalPage(), x, y);
                animiArrow.drawArrows(g, x - 5 - 10, y + 4, x + 20);
            } else {
                if (lineOff + lineMax < lineCount) {
                    animiArrow.drawArrowDown(g, x - 5, y + 4);
                }
            }
        }
    }

    protected void drawNone(Graphics g) {
        if (lineCount == 0) {
            UIUtil.drawTraceString(g, strNoinfo, 0, Consts.HALF_SW, Consts.HALF_SH - 10,
                    0xFFE600, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void setLineSelect(ILineSelect ls) {
        lineSelect = ls;
    }

    public void setLineTip(ILineTip tip) {
        this.lineTip = tip;
    }

    public void setLineCaption(ILineCaption caption) {
        lineCaption = caption;
    }

    /**
     * Subclasses lay out rows from lineY, lineHeight, lineOff and lineMax.
     */
    public abstract void draw(Graphics g);
}
