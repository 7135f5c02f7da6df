/*
 * Exchange screen that turns an entered jinJuan amount into yuanBao at a server-supplied rate.
 * init requests the rate and sets flag 100. doing polls the bank handler until the config or an
 * exchange result arrives. keyPressed edits the amount, checks it against the hero's jinquan and
 * asks for confirmation before sending the request. The flag selects what paint overlays on
 * paintMain.
 */
package activity.bank;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.input.NumInput;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.BankHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class Convert extends Activity {
    /**
     * Values for choice; paintMain only uses choice to pick the input frame colour.
     */
    public static final byte FLAG_JINJUAN = 0;
    public static final byte FLAG_YUANBAO = 1;

    private BankHandler handler;

    private NumInput numInput;
    private CaptionBack caption;
    private Image image;

    private byte choice;//FLAG_JINJUAN或FLAG_YUANBAO


    /**
     * Rate pair from the config reply: exchangeDiamond jinJuan are worth exchangeBigbao yuanBao,
     * applied in getExchange.
     */
    private int exchangeBigbao;
    private int exchangeDiamond;

    /**
     * Current input and the yuanBao it yields, refreshed together by getExchange after every input
     * change.
     */
    private int jinJuan;
    private int yuanBao;
    /**
     * True until the first exchange is sent; while true, the waiting state draws only the spinner
     * because the form has no data yet.
     */
    private boolean isFirst;

    public void init() {
        GameController.getInstance().setPause(true);
        this.handler = ConnPool.getBankHandler();
        this.caption = new CaptionBack();
        numInput = new NumInput();

        StringBuffer s = new StringBuffer();
        s.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
        s.append(Consts.COLOR_STRING_POUND).append("更正;");
        s.append(Consts.COLOR_STRING_LEFT).append("退格;");
        s.append(Consts.COLOR_STRING_RIGHTSOFT).append("退出");
        UIUtil.initPressScroll(s.toString());
        // The image is loaded only once, so running init again reuses it.
        if (image == null)
            this.image = ImagesUtil.createImageOfUI("recharge");
        // The reply is picked up in doing while flag 100 marks the waiting state.
        handler.reqExchangeConfig();
        flag = 100;
        isFirst = true;
    }

    public void doing() {
        // Each enable flag is cleared when consumed, so every reply is handled once. The config
        // check runs before the exchange-result check.
        if (flag == 100) {
            if (handler.exchangeConfigEnable) {
                handler.exchangeConfigEnable = false;
                this.exchangeBigbao = handler.exchangeBigbao;
                this.exchangeDiamond = handler.exchangeDiamond;
                // 滚动初始化
                StringBuffer desc = new StringBuffer();
                desc.append(MultiText.getColorString(0xFF9900, exchangeDiamond
                        + "金券="));
                desc.append(MultiText.getColorString(0xFF9900, exchangeBigbao
                        + "元宝"));
                desc.append("/m");
                desc.append("元宝:用来购买商城里的收费道具./m");
                desc
                        .append("金券:用元宝兑换得到,可以购买部分收费道具.");
                // The scroll area starts 5 px below the divider that paintMain draws at y = 5 *
                // fontHeight + 60.
                ScrollText.getInstance1().scrollVInit(desc.toString(), 32,
                        Util.fontHeight * 5 + 65, Consts.SCREEN_W - 62,
                        Consts.SCREEN_H - (Util.fontHeight * 5 + 65) - 50);

                // Limits the input to the range 0..exchangeMax from the config.
                numInput.init(0, handler.exchangeMax);
                flag = 101;
            } else if (handler.exchangeEnable) {
                handler.exchangeEnable = false;
                //显示兑换结果提示
                MessageBox.getTip().initTip(handler.exchangeTip);
                flag = 103;
            }
        }
    }


    public void keyPressed(int key) {
        // 基本界面
        if (flag == 101) {
            // Key 22 closes the screen and key 21 confirms.
            if (key == 22) {
                destroy();
            }
            // 兑换
            else if (key == 21) {
                // An amount above the hero's jinquan is rejected and the input is zeroed. A
                // confirm that yields less than one yuanBao does nothing.
                if (jinJuan > RoleContainer.getIns().getHero().getJinquan()) {
                    MessageBox.getTip().initTip("你没有这么多金券。");
                    numInput.setInputNum(0);
                    getExchange();
                    flag = 103;
                } else if (yuanBao >= 1) {
                    StringBuffer desc = new StringBuffer();
                    desc.append("确认将").append(jinJuan).append(
                            MultiText.getJinquanString());
                    desc.append("兑换为").append(yuanBao).append(
                            MultiText.getYuanbaoString()).append("？");
                    MessageBox.getQuery().initQuery(desc.toString());
                    flag = 104;
                }
            } else if (key == 12) {
                numInput.setInputNum(0);
                getExchange();
            } else if (key == 0 && Keys.getKeySuper() != 11) {
                numInput.setInputNum(numInput.getInputNum() / 10);
                getExchange();
            } else {
                numInput.keyPressed2(key);
                getExchange();
            }

        }
        // 提示框
        else if (flag == 103) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            // Any result from the tip returns to the form.
            if (kr != null) {
                flag = 101;
            }
        }
        // 询问框
        else if (flag == 104) {
            KeyResult kr = MessageBox.getQuery().keyPressed(key);
            // 点击了取消
            if (kr.button == 1) {
                flag = 101;
                numInput.setInputNum(0);
                getExchange();
            }
            // 点击了确认
            else if (kr.button == 0) {
                // Sends the amount, zeroes the input and waits. The reply arrives as
                // exchangeEnable in doing, and isFirst false keeps the form drawn under the
                // spinner.
                handler.reqExchangeGet(jinJuan);

                numInput.setInputNum(0);
                getExchange();

                flag = 100;
                isFirst = false;
            }
        }
    }


    public void paint(Graphics g) {
        // 提示框
        if (flag == 103) {
            paintMain(g);
            MessageBox.getTip().draw(g);
        }// 询问框
        else if (flag == 104) {
            paintMain(g);
            MessageBox.getQuery().draw(g);
        }
        // 网络等待
        else if (flag == 100) {
            if (isFirst) {
                UIUtil.drawNetWaiting(g);
            } else {
                this.paintMain(g);
                UIUtil.drawNetWaiting(g);
            }
        } else if (flag == 101) {
            paintMain(g);
        }
    }

    /**
     * Draws the form top-down, moving y by fontHeight + 2 per row. After five rows y is 5 *
     * fontHeight + 60, where the divider goes.
     */
    public void paintMain(Graphics g) {
        int x = 0;
        int y = 0;
        // 绘制标题
        caption.draw(g);
        x = (Consts.SCREEN_W - 48) / 2;
        y = 18;
        HighGraphics.drawImage(g, image, x, y, 0, 153, 48, 12);

        UIUtil.drawSmallBox(g, 13, 42, Consts.SCREEN_W - 26, Consts.SCREEN_H - 80, 0x232D28,0xFF);
        x = 13 + 18;
        y = 9 + 41;
        HighGraphics.drawString(g, "请输入要兑换的金券数量:", x, y, 0xFFFFFF);
        y = y + Util.fontHeight + 2;
        if (choice == FLAG_JINJUAN) {
            ImagesUtil.drawSkillFrame(g, x, y, 50, Util.fontHeight, 0x604C6B);
        } else {
            ImagesUtil.drawSkillFrame(g, x, y, 50, Util.fontHeight, 0x32213D);
        }
        UIUtil.drawShuziRight(g, 0, jinJuan, x + 45, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, x + 55, Util.fontHeight / 2 + y - 5, 3);

        y = y + Util.fontHeight + 2;

        HighGraphics.drawString(g, "可兑换:", x, y, 0xFF9900);
        y = y + Util.fontHeight + 2;
        // drawShuzi returns the x just past the number, so the coin icon follows it whatever its
        // width.
        int tempX1 = UIUtil.drawShuzi(g, 0, yuanBao, x, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tempX1 + 6, Util.fontHeight / 2 + y - 4, 4);

        y = y + Util.fontHeight + 2;

        HighGraphics.drawString(g, "目前持有:", x, y, 0x66CCFF);
        // 绘制金钱
        int yuanbao = RoleContainer.getIns().getHero().getYuanbao();
        int tempX2 = UIUtil.drawShuzi(g, 0, yuanbao, x + 5 * Util.fontWidth,
                Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tempX2 + 6, Util.fontHeight / 2 + y - 4, 4);

        int jinjuan = RoleContainer.getIns().getHero().getJinquan();
        int tempX3 = UIUtil.drawShuzi(g, 0, jinjuan, tempX2 + 20, Util.fontHeight / 2 + y - 4);
        ImagesUtil.getAnimiJinbi().drawModule(g, tempX3 + 6, Util.fontHeight / 2 + y - 4, 3);

        y = y + Util.fontHeight + 2;
        // The clip is reset to the whole screen before the divider and scroll text are drawn.
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0x999999);
        g.fillRect(x, y, Consts.RECT_GAME.w - 62, 1);

        ScrollText.getInstance1().drawScroll(g);
        UIUtil.drawPressScroll(g);
    }

    /**
     * Integer division rounds down. With exchangeDiamond 10 and exchangeBigbao 1, 25 jinJuan give
     * 2 yuanBao and 9 give 0, which the confirm key then ignores.
     */
    public void getExchange() {
        jinJuan = numInput.getInputNum();
        yuanBao = jinJuan * exchangeBigbao / exchangeDiamond;
    }
}
