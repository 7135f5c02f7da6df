/*
 * Shows online activity information that comes from the shared activity handler, across a waiting
 * screen, an info box with two buttons, a paged detail view and a two-tab activity list. init
 * pauses the game and sends the first request. doing polls the handler's enable flags, builds text
 * or list controls when a reply arrives, and sets flag to the matching screen. keyPressed and
 * paint branch on flag, and inside the list screen also on smallflag and on option, which picks
 * the tab. The inner list class lays out rows from a CaptionBack and calls back into drawLine and
 * drawLineCaption, and the selected row and the page arrows share ImagesUtil's animation counters,
 * which advance as frames are painted.
 */
package activity.user;

import activity.Activity;

import common.Consts;

import control.AnimiArrow;
import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.line.BaseLine;
import control.line.ILineCaption;
import control.line.ILineDraw;

import data.Rectangle;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.ActivityHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 在线活动信息
 */
public class ActionBbs extends Activity implements ILineDraw, ILineCaption {
    /**
     * Wrapped text, 247 pixels wide, of the current activity description or of the no-activity
     * message, drawn inside the info box.
     */
    private MultiText activityInfo;
    /**
     * Wrapped detail reply, shown count lines at a time starting at line off.
     */
    private MultiText activityDetail;
    /**
     * Info box frame; it is set in doing before flag becomes 110, because paint at 110 reads it.
     */
    private Rectangle rect;
    /**
     * Info box button in focus: 0 is the upper button, which requests the detail, and 1 is the
     * lower one, which requests the activity list.
     */
    private byte selectedIndex;
    /**
     * Detail lines per page, derived from the free height between y 31 and SCREEN_H - 56.
     */
    private byte count;
    /**
     * First detail line shown; it is always kept at (page - 1) * count.
     */
    private byte off;
    private byte pageSize;
    /**
     * Current detail page, starting at 1; paint shows pageSize + 1 as the total.
     */
    private byte page;
    /**
     * Request methods on the handler send a query, and the reply later sets one of its enable
     * flags, which doing polls.
     */
    ActivityHandler handler = ConnPool.getActivityHandler();

    public void init() {
        GameController.getInstance().setPause(true);
        // Clearing the flag before the request means only a fresh reply moves the screen out of
        // the waiting state.
        handler.activityEnable = false;
        handler.reqActivity();
        flag = 106;
    }

    public void keyPressed(int key) {
        // Info box: key 22 unpauses the game and closes, keys 3 and 1 move between the two
        // buttons, and keys 21 or 5 confirm.
        if (flag == 110) {
            if (key == 22) {
                GameController.getInstance().setPause(false);
                destroy();
            } else if (key == 3) {
                if (selectedIndex != 0) {
                    selectedIndex = 0;
                }
            } else if (key == 1) {
                if (selectedIndex != 1) {
                    selectedIndex = 1;
                }
            }
            // 确定
            else if (key == 21 || key == 5) {
                if (selectedIndex == 0) {
                    // activityId -1 is the no-activity case, as doing shows, so confirming the
                    // detail button does nothing then.
                    if (handler.activityId != -1) {
                        handler.detailEnable = false;
                        handler.reqDetail(handler.activityId);
                        flag = 106;
                    }
                } else if (selectedIndex == 1) {
                    handler.allActivityEnable = false;
                    // Tabs are set up before the list request so they are ready when the reply
                    // builds the list.
                    UIUtil.initTab(TAB);
                    handler.reqAllActivity();
                    flag = 106;
                }
            }
        } else if (flag == 113) {
            // Paging through the detail, for example with count 9 and pageSize 2: key 2 moves from
            // page 1 to 2 and sets off to 9, then to page 3 with off 18, and stops there because 3
            // - 1 is no longer below 2.
            if (key == 0) {
                if (page > 1) {
                    --page;
                    off = (byte) ((page - 1) * count);
                }
            } else if (key == 2) {
                if (page - 1 < pageSize) {
                    ++page;
                    off = (byte) ((page - 1) * count);
                }
            } else if (key == 21 || key == 5
                    || key == 22) {
                flag = 110;
            }
        } else if (flag == 111) {
            // In the list screen, smallflag 102 gives focus to the tabs, 101 to the list rows, 106
            // waits for a row's detail and 103 shows it in a tip.
            if (smallflag == 102) {
                KeyResult kr = UIUtil.tabKeyPressed(key);
                if (kr.button == 1) {
                    Controls.getInstance().clean();
                    flag = 110;
                } else if (kr.button == 0) {
                    // Entering the list selects its first visible row, not row 0.
                    if (kr.value == 'e' || kr.value == 'a') {
                        if (option == 0) {
                            lineToday.setSelectedIndex(lineToday.getLineOff());
                            smallflag = 101;
                        } else if (option == 1) {
                            lineFollow.setSelectedIndex(lineFollow.getLineOff());
                            smallflag = 101;
                        }
                    } else if (kr.value == 'b') {
                        // Switching tabs rebuilds the list with that tab's row count and clears
                        // Controls first, so only one list is registered; selection -1 leaves no
                        // row highlighted while the tabs keep focus.
                        if (option != 0) {
                            option = 0;
                            Controls.getInstance().clean();
                            lineToday = new ActivityPoorLine();
                            lineToday.initLine((short) handler.count, Util.fontHeight + 4, true, false, false);
                            lineToday.setLineCaption(this);
                            lineToday.setLineDraw(this);
                            lineToday.setSelectedIndex((short) -1);
                            Controls.getInstance().put(lineToday);
                            smallflag = 102;
                        }
                    } else if (kr.value == 'c') {
                        if (option != 1) {
                            option = 1;
                            Controls.getInstance().clean();
                            lineFollow = new ActivityPoorLine();
                            lineFollow.initLine((short) handler.followCount, Util.fontHeight + 4, true, false, false);
                            lineFollow.setLineCaption(this);
                            lineFollow.setLineDraw(this);
                            lineFollow.setSelectedIndex((short) -1);
                            Controls.getInstance().put(lineFollow);
                            smallflag = 102;
                        }
                    }
                }
            } else if (smallflag == 101) {
                // Key 3 on the top row hands focus back to the tabs; the early return keeps the
                // list from also handling that key.
                if (key == 3) {
                    if (option == 0) {
                        if (lineToday.getSelectedIndex() == 0) {
                            lineToday.setSelectedIndex((short) -1);
                            smallflag = 102;
                            return;
                        }
                    } else if (lineFollow.getSelectedIndex() == 0) {
                        lineFollow.setSelectedIndex((short) -1);
                        smallflag = 102;
                        return;
                    }
                }
                // Button 1 from the list returns focus to the tabs and button 0 requests the
                // selected row's detail; button 2, which ActivityPoorLine returns for keys it
                // swallows, is ignored here.
                KeyResult kr = Controls.getInstance().keyPressed(key);
                if (kr.button == 1) {
                    if (option == 0) {
                        lineToday.setSelectedIndex((short) -1);
                        smallflag = 102;
                    } else {
                        lineFollow.setSelectedIndex((short) -1);
                        smallflag = 102;
                    }
                } else if (kr.button == 0) {
                    if (option == 0) {
                        handler.checkDetailEnable = false;
                        // The tab number 0 or 1 is sent with the row's id, narrowed to a byte.
                        handler.reqCheckDetail((byte) 0, (byte) handler.ids[lineToday.getSelectedIndex()]);
                        smallflag = 106;
                    } else {
                        handler.checkDetailEnable = false;
                        handler.reqCheckDetail((byte) 1, (byte) handler.followIds[lineFollow.getSelectedIndex()]);
                        smallflag = 106;
                    }
                }
            } else if (smallflag == 103) {
                // Either button closing the tip returns focus to the list rows.
                if (MessageBox.getTip().keyPressed(key).button == 1
                        || MessageBox.getTip().keyPressed(key).button == 0) {
                    smallflag = 101;
                }
            }
        }
    }

    /**
     * Called each frame; each reply is used once because its enable flag is cleared first, and at
     * most one reply is handled per call, checked in the order activity, detail, list.
     */
    public void doing() {
        if (flag == 106) {
            if (handler.activityEnable) {
                handler.activityEnable = false;
                StringBuffer strbBuffer = new StringBuffer();
                if (handler.activityId == -1) {
                    // The two full-width spaces indent the first line of the paragraph.
                    strbBuffer.append("　　现在没有在线活动");
                } else {
                    strbBuffer.append("　　" + handler.activityDesc);
                }
                activityInfo = MultiText.parse(strbBuffer.toString(),
                        Util.MyFont, 247);
                selectedIndex = 0;
                // The box width 278 matches the 278-pixel-wide header slice drawn in paint.
                rect = new Rectangle(23, 38, 278, 162);
                flag = 110;
            } else if (handler.detailEnable) {
                handler.detailEnable = false;
                activityDetail = MultiText.parse(handler.detail, Util.MyFont,
                        Consts.SCREEN_W - 60);
                int y = 31;
                int endY = Consts.SCREEN_H - 56;
                // For example, with a screen height of 240 and a font height of 16, endY is 184
                // and count is (184 - 31) / 16 = 9 lines.
                count = (byte) ((endY - y) / Util.fontHeight);
                off = 0;
                // For example, 25 wrapped lines with count 9 give pageSize 2, so pages 1 to 3 are
                // shown.
                pageSize = (byte) (activityDetail.getLineCount() / count);
                page = 1;
                StringBuffer sb = new StringBuffer();
                sb.append(Consts.COLOR_STRING_LEFTRIGHT);
                sb.append("翻页,");
                sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("关闭");
                UIUtil.initPressScroll(sb.toString());
                flag = 113;
            } else if (handler.allActivityEnable) {
                handler.allActivityEnable = false;
                StringBuffer sb = new StringBuffer();
                sb
                        .append(Consts.COLOR_STRING_DIRECT).append("选择,");
                sb.append(Consts.COLOR_STRING_LEFTSOFT + "或"
                        + Consts.COLOR_STRING_MIDDLESOFT + "查看详情");
                UIUtil.initPressScroll(sb.toString());
                // The list opens on the first tab with no row selected and the tabs in focus.
                lineToday = new ActivityPoorLine();
                lineToday.initLine((short) handler.count, Util.fontHeight + 4, true, false, false);
                lineToday.setLineCaption(this);
                lineToday.setLineDraw(this);
                lineToday.setSelectedIndex((short) -1);
                Controls.getInstance().put(lineToday);
                option = 0;
                smallflag = 102;
                flag = 111;
            }
        } else if (smallflag == 106) {
            if (handler.checkDetailEnable) {
                handler.checkDetailEnable = false;
                MessageBox.getTip().initTip(handler.checkDetail);
                smallflag = 103;
            }
        }
    }

    public void paint(Graphics g) {
        // Branches on flag in the same way as keyPressed, so each screen is drawn by the state
        // that handles its keys.
        if (flag == 110) {
            UIUtil.drawShadowFrame(g, rect.x, rect.y, rect.w, rect.h,
                    0x604c6b, 0xcc);
            HighGraphics.drawImage(g, ImagesUtil.imgPickbox, rect.x, rect.y, 0,
                    0, 278, 34);
            UIUtil.drawBoxFrame(g, rect.x, rect.y, rect.w, rect.h);
            UIUtil.drawTraceString(g, "活动信息", 0, Consts.HALF_SW, rect.y
                    + (34 - Util.fontHeight) / 2, 0xffff00, 0,
                    Graphics.TOP | Graphics.HCENTER);
            activityInfo.draw(g, rect.x + 15, rect.y + 36, Util.fontHeight + 3,
                    0xffffff);

            // Both buttons are four characters plus 8 pixels wide and centred horizontally; the
            // focused one is drawn in the lighter colour.
            int rw = Util.fontWidth * 4 + 8;
            int rx = (Consts.SCREEN_W - rw) >> 1;
            int rh = 18;
            int suby = 10;
            ImagesUtil.drawSkillFrame(g, rx, 160 - suby, rw, rh,
                    selectedIndex == 0 ? 0x6e5c78 : 0x31203c);
            // The image is created on the first paint that needs it.
            if (ImagesUtil.imgRecharge == null) {
                ImagesUtil.createImgrecharge();
            }
            // The clip shows only a 47 by 11 window, and the image is drawn shifted 48 pixels left
            // and at a different y for each button, so each button shows its own slice of the same
            // image.
            g.setClip(Consts.HALF_SW - 24, 163 - suby, 47, 11);
            g.drawImage(ImagesUtil.imgRecharge, Consts.HALF_SW - 24 - 48,
                    82 - suby, Graphics.TOP | Graphics.LEFT);

            ImagesUtil.drawSkillFrame(g, rx, 185 - suby, rw, rh,
                    selectedIndex == 1 ? 0x6e5c78 : 0x31203c);
            g.setClip(Consts.HALF_SW - 24, 188 - suby, 47, 11);
            g.drawImage(ImagesUtil.imgRecharge, Consts.HALF_SW - 24 - 48,
                    96 - suby, Graphics.TOP | Graphics.LEFT);
        } else if (flag == 113) {
            UIUtil.drawBack1(g, 0);
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            UIUtil.drawSmallBox(g, 13, 29, Consts.SCREEN_W - 26, Consts.SCREEN_H - 69,
                    0x1a201e);
            g.setColor(0xffffff);
            // Draws count lines starting at line off.
            activityDetail.draw(g, 31, 35, off, count, Util.fontHeight,
                    0xffffff);
            int y = Consts.SCREEN_H - 56;
            int x = Consts.SCREEN_W / 2 - 2;
            ImagesUtil.drawSplash(g, 0, x, y);
            int tempX = x - 9;
            // Current page to the left of the separator and the total, pageSize + 1, to its right;
            // the arrows appear only where a further page exists.
            ImagesUtil.drawNum(g, 0, page, tempX, y);
            tempX = x + 5;
            ImagesUtil.drawNum(g, 1, pageSize + 1, tempX, y);
            if (page > 1) {
                ImagesUtil.drawArrow(g, 2, Consts.SCREEN_W / 2
                        - 20 - ImagesUtil.changeValue, y);
            }
            if (page < pageSize + 1) {
                ImagesUtil.drawArrow(g, 3, Consts.SCREEN_W / 2 + 17
                        + ImagesUtil.changeValue, y);
            }
            // changeValue moves by changes every frame and changes flips sign every changeCount
            // frames, so the arrows swing out and back; drawLine advances the same counters for
            // the selected row.
            ImagesUtil.changeTime++;
            if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
                ImagesUtil.changes *= -1;
                ImagesUtil.changeTime = 0;
            }
            ImagesUtil.changeValue += ImagesUtil.changes;
            UIUtil.drawPressScroll(g);
            ImagesUtil.drawButtons(g);
        } else if (flag == 111 || smallflag == 104) {
            // Tabs are drawn as focused while smallflag is 102; the tip and the waiting sign are
            // drawn over the list.
            UIUtil.drawTabs(g, smallflag == 102);
            UIUtil.drawSmallBox(g, 8, 24, 304, 184, 0x604c6b, 0xff);
            Controls.getInstance().draw(g);
            UIUtil.drawPressScroll(g);
            if (smallflag == 103) {
                MessageBox.getTip().draw(g);
            }
            if (smallflag == 106) {
                UIUtil.drawNetWaiting(g);
            }
        } else if (flag == 106) {
            UIUtil.drawNetWaiting(g);
        }
    }

    /**
     * Draws caption modules 25 and 26, the second 120 pixels to the right, which lines up with the
     * content column start in drawLine.
     */
    public void drawLineCaption(Graphics g, int x, int y) {
        AnimiModules animi = ImagesUtil.getAnimiLineCaption();
        animi
                .drawModule(g, x + Util.MyFont.charWidth((char) 12304), y, 25);

        animi.drawModule(g, x + Util.MyFont.charWidth((char) 12304) + 120, y,
                26);

    }

    /**
     * Called by ActivityPoorLine.draw for each visible row; option picks which of the handler's
     * arrays supplies the title and content.
     */
    public void drawLine(Graphics g, int index, int linex, int liney) {
        // Content column offset from the title, matching the caption spacing.
        int start = 120;

        if (option == 1) {
            if (lineFollow.getSelectedIndex() == index) {
                int tempLength = Util.MyFont.stringWidth(handler.followTitles[index]);
                // The selected row's title sits between two brackets that move apart and back by
                // changeValue on each side.
                g
                        .drawChar('【', linex - ImagesUtil.changeValue, liney,
                                Graphics.TOP | Graphics.LEFT);
                g.drawString(handler.followTitles[index], linex
                        + Util.MyFont.charWidth((char) 12304), liney, Graphics.TOP | Graphics.LEFT);
                g.drawChar('】', linex + ImagesUtil.changeValue
                        + Util.MyFont.charWidth((char) 12304) + tempLength, liney,
                        Graphics.TOP | Graphics.LEFT);
                ImagesUtil.changeTime++;
                if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
                    ImagesUtil.changes *= -1;
                    ImagesUtil.changeTime = 0;
                }
                ImagesUtil.changeValue += ImagesUtil.changes;
            } else {
                g.drawString(handler.followTitles[index], linex
                        + Util.MyFont.charWidth((char) 12304), liney, Graphics.TOP | Graphics.LEFT);
            }

            for (int i = 0; i < handler.followCount; i++) {
                if (linex + Util.MyFont.charWidth((char) 12304) + 90 + Util.fontWidth
                        * handler.followTitles[i].length() > 570) {
                    break;
                }
            }
            // Content text is converted on every draw, at start pixels right of the title.
            MultiText.stringToMultiText(handler.followContents[index]).draw(g,
                    linex
                            + Util.MyFont.charWidth((char) 12304) + start,
                    liney, Util.fontHeight, 0xffffff);
            return;
        }

        if (option == 0) {
            // Same layout as the second tab, using the first tab's titles and contents.
            if (lineToday.getSelectedIndex() == index) {
                int tempLength = Util.MyFont.stringWidth(handler.titles[index]);
                g
                        .drawChar('【', linex - ImagesUtil.changeValue, liney,
                                Graphics.TOP | Graphics.LEFT);
                g.drawString(handler.titles[index], linex
                        + Util.MyFont.charWidth((char) 12304), liney, Graphics.TOP | Graphics.LEFT);
                g.drawChar('】', linex + ImagesUtil.changeValue
                        + Util.MyFont.charWidth((char) 12304) + tempLength, liney,
                        Graphics.TOP | Graphics.LEFT);
                ImagesUtil.changeTime++;
                if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
                    ImagesUtil.changes *= -1;
                    ImagesUtil.changeTime = 0;
                }
                ImagesUtil.changeValue += ImagesUtil.changes;
            } else {
                g.drawString(handler.titles[index], linex
                        + Util.MyFont.charWidth((char) 12304), liney, Graphics.TOP | Graphics.LEFT);
            }
            MultiText.stringToMultiText(handler.contents[index]).draw(g,
                    linex
                            + Util.MyFont.charWidth((char) 12304) + start,
                    liney, Util.fontHeight, 0xffffff);
        }
    }

    /**
     * A list control whose geometry comes from a CaptionBack; it swallows some keys so the
     * enclosing screen can handle focus, draws optional row backgrounds and a highlight on the
     * selected row, hands each row's content to the ILineDraw callback, and adds a separator with
     * page numbers or scroll arrows below the rows.
     */
    private class ActivityPoorLine extends BaseLine {
        private CaptionBack caption;
        private boolean drawBack;
        private AnimiArrow animiArrow = new AnimiArrow();

        /**
         * Rows start 20 pixels below the caption top and lineMax is (caption.h - 42) / lh; for
         * example, a caption height of 200 with lh 20 gives 158 / 20 = 7 visible rows.
         */
        public void initLine(short count, int lh, boolean canSelected,
                             boolean isPage, boolean drawBack) {
            caption = new CaptionBack();
            initLine(count, caption.x, caption.y + 20, lh, (caption.h - 42) / lh,
                    canSelected, isPage, false);
            this.drawBack = drawBack;
        }

        /**
         * Returns KeyResult(2), which ActionBbs ignores, for keys 0 and 2 and for key 1 on the
         * last row, so while rows exist those keys neither move nor close the list; every other
         * key goes to the base class.
         */
        public KeyResult keyPressed(int key) {
            if (lineCount > 0) {
                if (key == 1) {
                    if (canSelected) {
                        if (selectedIndex == lineCount - 1) {
                            return new KeyResult(2);
                        }
                    }
                }
                if (key == 0 || key == 2) {
                    return new KeyResult(2);
                }
            }
            return super.keyPressed(key);
        }

        public void draw(Graphics g) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            int tx = caption.x - 10;
            // 10 - 10left, 10 - 10right
            int tw = caption.w - 20;
            int th = lineHeight - 4;
            if (lineCaption != null) {
                if (lineCount > 0) {
                    // The caption sits one row height above the first row.
                    int ty = lineY - lineHeight + 2;
                    lineCaption.drawLineCaption(g, tx + 40, ty + (th - 13) / 2);
                }
            }
            int i, ty;
            if (lineDrawBack == null) {
                if (drawBack) {
                    // Plain backgrounds are drawn only when no lineDrawBack is set and drawBack
                    // was requested.
                    for (i = 0; i < lineMax & lineOff + i < lineCount; i++) {
                        ty = lineY + lineHeight * i + 2;
                        g.setColor(0xa899ad);
                        g.fillRect(tx + 1, ty, tw - 2, th);
                        g.fillRect(tx, ty + 1, tw, th - 2);
                        g.setColor(0);
                        g.fillRect(tx + 2, ty + 1, tw - 4, th - 2);
                        g.fillRect(tx + 1, ty + 2, tw - 2, th - 4);
                    }
                }
            } else {
                for (i = 0; i < lineMax & lineOff + i < lineCount; i++) {
                    ty = lineY + lineHeight * i + 2;
                    lineDrawBack.drawLineBack(g, tx + 5, ty + 1,
                            i == selectedIndex - lineOff);
                }
            }
            if (lineCount > 0) {
                // Only the window of lineMax rows starting at lineOff is drawn, and never past
                // lineCount.
                for (i = lineOff; i < lineOff + lineMax && i < lineCount; i++) {
                    ty = lineY + (i - lineOff) * lineHeight + 2;
                    if (i == selectedIndex) {
                        UIUtil.drawShadowFrame(g, caption.x + 4, ty - 2, tw
                                + 12, lineHeight, 0, 0xbf);
                    }
                    g.setColor(0xffffff);
                    g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                    if (lineDraw != null) {
                        lineDraw.drawLine(g, i, tx + 30, ty + 1);
                    }
                }
                if (lineTip != null) {
                    ty = lineY + (selectedIndex - lineOff) * lineHeight + 2;
                    lineTip.drawLineTip(g, tx + 5, ty + 1);
                }
            }
            if (lineCount > 0)
                drawLineTip(g);
        }

        public void drawLineTip(Graphics g) {
            int tx = Consts.SCREEN_W / 2 - 3;
            // The tip sits 10 pixels below the last visible row slot, so its position does not
            // depend on how many rows are filled.
            int ty = lineY + lineMax * lineHeight + 10;
            drawLineTip(g, tx, ty);
        }

        public void drawLineTip(Graphics g, int x, int y) {
            if (lineCount > 0) {
                g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
                g.setColor(0x191d19);
                g.fillRect(28, y - 6, Consts.SCREEN_W - 56, 1);
                if (isPage) {
                    UIUtil.drawShuziSplashCenter(g, 0, getCurrentPage(),
                            getTotalPage(), x, y);
                    animiArrow.drawArrows(g, x - 5 - 10, y + 4, x + 20);
                } else {
                    // The down arrow shows while rows remain below the window and the selection is
                    // not on the last row.
                    if (lineMax + lineOff < lineCount
                            && selectedIndex + 1 < lineCount) {
                        animiArrow.drawArrowDown(g, x - 5, y + 4);
                    } else if (selectedIndex + 1 < lineCount
                            && lineOff + lineMax < lineCount) {
                        animiArrow.drawArrowDown(g, x - 5, y + 4);
                    }
                    // The up arrow shows when the list has scrolled or when selectedIndex +
                    // lineOff reaches lineMax.
                    if (selectedIndex + lineOff >= lineMax) {
                        animiArrow.drawArrowUp(g, x - 5, y - lineMax
                                * lineHeight - 32);

                    } else if (lineOff > 0) {
                        animiArrow.drawArrowUp(g, x - 5, y - lineMax
                                * lineHeight - 32);

                    }
                }
            }
        }
    }

    /**
     * Focus sub-state inside the list screen, and 106 while a row's detail is awaited; see
     * keyPressed for the values.
     */
    private byte smallflag;
    private ActivityPoorLine lineToday;
    private ActivityPoorLine lineFollow;
    /**
     * Tab in use: 0 reads lineToday and the handler's titles, contents and ids; 1 reads lineFollow
     * and the follow arrays.
     */
    private byte option = 0;
    private byte[] TAB = new byte[]{
            0x7d, 0x7e// 今日档期,我的关注
    };
}
