/*
 * Bank deposit screen that lists the player's deposit records and withdraws a selected one. init
 * requests the records. doing polls the bank handler and fills a DepositList, which calls back
 * into drawLineCaption and drawLine for each row. Selecting a row opens a detail box, then a
 * confirmation, then a withdrawal request. After the result tip the list is requested again, or
 * the screen closes if that was the last record.
 */
package activity.bank;

import activity.Activity;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;

import data.bank.DepositRecords;

import game.GameController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.BankHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class Deposit extends Activity implements ILineCaption, ILineDraw {


    private BankHandler handler;
    private DepositList listLine;
    private Image image;
    private DepositRecords records;
    private MessageBox record;
    /**
     * This class declares its own flag, which hides the inherited one; every state check here uses
     * this field.
     */
    private byte flag;
    private int listWidth;
    /**
     * Set when the server returns no records. The screen then draws only the tip, and any key
     * closes it.
     */
    private boolean isNull;
    private boolean isFirst;
    /**
     * Record count held by the handler when a withdrawal result arrives. A value of 1 means the
     * list would now be empty.
     */
    private int lastCount;
    /**
     * Width of the principal label plus 20, used as the x offset for the numbers after both
     * labels.
     */
    private static int w1 = Util.MyFont.stringWidth("本金:") + 20;

    public void init() {

        GameController.getInstance().setPause(true);
        this.handler = ConnPool.getBankHandler();
        if (image == null)
            image = ImagesUtil.createImageOfUI("recharge");
        this.listLine = new DepositList();
        this.record = new MessageBox();
        StringBuffer s = new StringBuffer();
        s.append(Consts.COLOR_STRING_LEFTSOFT).append("或").append(
                Consts.COLOR_STRING_MIDDLESOFT).append("开始选择");
        UIUtil.initPressScroll(s.toString());
        // The reply is picked up in doing while flag 100 marks the waiting state.
        handler.reqDepositRecord();
        flag = 100;
        isFirst = true;
    }

    public void doing() {

        if (flag == 100) {
            // Each enable flag is cleared when consumed, so every reply is handled once.
            if (handler.depositRecordsEnable) {
                handler.depositRecordsEnable = false;
                records = handler.depositRecords;
                if (records.itemCount == 0) {
                    isNull = true;
                    MessageBox.getTip().initTip("你在本行暂无存款记录，无法查看。");
                }
                // initLine also sets listWidth, which the row and caption callbacks depend on.
                this.listLine.initLine((short) records.itemCount, true, true);
                this.listLine.setLineCaption(this);
                this.listLine.setLineDraw(this);
                flag = 101;
            } else if (handler.depositGetEnable) {
                handler.depositGetEnable = false;
                lastCount = handler.depositRecords.itemCount;
                MessageBox.getTip().initTip(handler.depositGetTip);
                flag = 103;
            }
        }
    }


    public void keyPressed(int key) {

        // 基本界面
        if (flag == 101) {
            if (isNull) {
                destroy();
            } else {
                KeyResult kr = listLine.keyPressed(key);
                if (kr.button == 1) {
                    destroy();
                } else if (kr.button == 0) {
                    // The detail box shows the selected record's text; flag 111 is the detail
                    // state.
                    record.initQuery(records.getRecord(listLine
                            .getSelectedIndex()));
                    flag = 111;
                }
            }
        } else if (flag == 111) {
            KeyResult kr = record.keyPressed(key);
            if (kr.button == 1) {
                flag = 101;
            } else if (kr.button == 0) {
                // canGet 0 marks a record that has not matured, so the confirmation warns about
                // lost interest.
                if (records.record[listLine.getSelectedIndex()].canGet == 0) {
                    MessageBox.getQuery().initQuery("这笔贷款尚未到期，现在取出将损失利息，确认取出吗？");
                } else {
                    MessageBox.getQuery().initQuery("确认取出这笔存款吗？");
                }
                flag = 104;
            }
        }
        // 询问框
        else if (flag == 104) {
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            // 点击了取消
            if (kr.button == 1) {
                // Cancelling the confirmation returns to the detail box, not the list.
                flag = 111;
            } else if (kr.button == 0) {
                // The request carries the record's recordID. isFirst false keeps the list drawn
                // under the spinner.
                handler.reqDepositGet(records.record[listLine
                        .getSelectedIndex()].recordID);
                flag = 100;
                isFirst = false;
            }
        }// 提示框
        else if (flag == 103) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            if (kr != null) {
                // If the withdrawn record was the only one, the screen closes instead of reloading
                // an empty list.
                if (lastCount == 1) {
                    destroy();
                } else {
                    handler.reqDepositRecord();
                    flag = 100;
                    isFirst = false;
                }
            }
        }

    }


    public void paint(Graphics g) {
        // An empty result skips the list entirely and shows only the tip.
        if (isNull) {
            MessageBox.getTip().draw(g);
        } else if (flag == 100) {
            if (isFirst) {
                UIUtil.drawNetWaiting(g);
            } else {
                drawMain(g);
                UIUtil.drawNetWaiting(g);
            }
        } else {
            drawMain(g);
            // Dialogs are drawn over the list according to the current state.
            if (flag == 111) {
                record.draw(g);
            } else if (flag == 104) {
                MessageBox.getQuery().draw(g);
            } else if (flag == 103) {
                MessageBox.getTip().draw(g);
            }
        }
    }


    /**
     * Column x positions must match drawLine: x, x + listWidth / 2 - fontWidth - 10, and x +
     * listWidth - 2 * fontWidth - 30.
     */
    public void drawLineCaption(Graphics g, int x, int y) {
        UIUtil.drawTraceString(g, "存入", 0, x, y - 2, 0xFFFFFF, 0);
        UIUtil.drawTraceString(g, "到期", 0, (listWidth / 2) + x - Util.fontWidth
                - 10, y - 2, 0xFFFFFF, 0);
        UIUtil.drawTraceString(g, "金额", 0, listWidth + x - Util.fontWidth * 2
                - 30, y - 2, 0xFFFFFF, 0);
    }

    public void drawLine(Graphics g, int index, int x, int y) {
        HighGraphics.drawString(g, records.getDate(records.record[index].beginTime),
                x, y, 0xFFFFFF);
        // Shows 是 once canGet is 1, otherwise the maturity date.
        HighGraphics.drawString(g, records.record[index].canGet == 1 ? "是" : records.getDate(
                records.record[index].endTime), (listWidth / 2) + x - Util.fontWidth
                - 10, y, 0xFFFFFF);
        // Money is shown in units of 10000, so 1234567 prints as 123.
        HighGraphics.drawString(g, records.record[index].money / 10000 + "", listWidth
                + x - Util.fontWidth * 2 - 30, y, 0xFFFFFF);
    }

    public void drawMain(Graphics g) {
        int x = 0;
        int y = 0;
        // 底框
        UIUtil.drawShadowFrame(g, x, y, Consts.SCREEN_W, Consts.SCREEN_H,
                0x1A201E, 0xBF);
        // 绘制列表
        listLine.draw(g);
        // 左下解释
        UIUtil.drawPressScroll(g);
        // 标题
        x = (Consts.SCREEN_W - 48) / 2;
        y = 18;
        HighGraphics.drawImage(g, image, x, y, 0, 140, 48, 12);
        // 绘制本/利息

        x = 21;
        y = Consts.SCREEN_H - 50 - 15;

        HighGraphics.drawString(g, "本金:", x, y, 0xFFFF00);
        // The principal is drawn from totalDeposit without splitting it.
        int depositGold = records.totalDeposit;
        int depositSilver = (records.totalDeposit / 100) % 100;
        int depositCopper = records.totalDeposit % 100;

        UIUtil.drawShuziRight(g, 0, depositGold, w1 + x + 20, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, w1 + x + 24, Util.fontHeight / 2 + y - 5, 0);
        x = Consts.SCREEN_W / 2 + 10;
        // Interest is drawn as gold and silver parts: 123456 gives gold 12 and silver 34.
        int interestGold = records.totalInterest / 10000;
        int interestSilver = (records.totalInterest / 100) % 100;
        int interestCopper = records.totalInterest % 100;

        HighGraphics.drawString(g, "利息:", x, y, 0xFFFF00);
        UIUtil.drawShuziRight(g, 0, interestGold, w1 + x + 10, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, w1 + x + 14, Util.fontHeight / 2 + y - 5, 0);
        UIUtil.drawShuziRight(g, 0, interestSilver, w1 + x + 40, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, w1 + x + 44, Util.fontHeight / 2 + y - 5, 1);
    }

    public class DepositList extends ListLine {


        /**
         * Builds the list geometry from the font height and writes listWidth into the outer
         * screen. showCaption is set to true whatever haveCaption says.
         */
        public void initLine(short listCount, boolean haveCaption,
                             boolean shortcutPage) {

            this.showCaption = true;
            this.caption = new CaptionBack();
            listWidth = caption.w - 20;
            int topy = 36 + 10;
            int height = Consts.SCREEN_H - 125;
            byte lh = 0;
            // Rows get 6 px of padding above font height 18 and 8 px otherwise. A font height of
            // 16 gives rows of 24 px.
            if (Util.fontHeight > 18) {
                lh = (byte) (Util.fontHeight + 6);
                this.lineHeight = lh;
            } else {
                lh = (byte) (Util.fontHeight + 8);
                this.lineHeight = lh;
            }
            // The caption takes one row off the top, so with 24 px rows topy becomes 70.
            if (haveCaption) {
                topy += lh;
                height -= lh;
            }
            // The visible row count is height / lh, rounded down.
            super.initLine(listCount, caption.x, topy, lh, height / lh, true,
                    true, shortcutPage);
        }
    }

}
