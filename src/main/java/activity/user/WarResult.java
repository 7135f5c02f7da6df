/*
 * Shows the outcome of a war as a framed panel, either right away from text the handler already
 * holds or after requesting a result or reward and waiting for the reply. init picks the path from
 * bigflag and channel. doing polls the handler's enable flags until a reply lands, then lays out
 * the panel. keyPressed moves the selection or scrolls, and opens WarTopList from the panel. The
 * inherited flag moves from 100 (waiting) to 101 (panel ready), and paint, keyPressed and resume
 * all branch on it.
 */
package activity.user;

import activity.Activity;
import activity.TipActivity;
import activity.user.interaction.ChatRoom;

import common.Consts;

import control.AnimiArrow;
import control.Controls;
import control.FlowLayout;
import control.Waiting;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.AthlHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * 战争结果界面
 * 显示直接结果、战斗结果或奖励结果
 */
public class WarResult extends Activity {
    /**
     * Modes passed as bigflag: STRAIGHT lays out the handler's existing text, while RESULT and
     * REWARD send a request first and wait in doing() for the matching enable flag.
     */
    public static final byte BIGFLAG_STRAIGHT = 0;
    public static final byte BIGFLAG_RESULT   = 1;
    public static final byte BIGFLAG_REWARD   = 2;
    /**
     * 通道
     * 2 ：将军战
     * 5 ：帮派战
     */
    private byte channel;
    /**
     * Only the channel 2 panel uses rect; other channels lay out through flow instead.
     */
    private Rectangle rect;
    /**
     * Pixel heights summed by the channel 2 layout: with lineHeight 15 and 4 text lines, h = 34 +
     * 60 + 3 * 23 + 10 = 173.
     */
    int               titleHeight    = 34;
    int               lineHeight     = Util.fontHeight + 3;
    int               optionHeight   = 23;
    /**
     * Kept in 0..2 with wrap-around and passed to WarTopList as its bigflag, so each option opens
     * a different ranking list.
     */
    private byte selectedIndex;
    private MultiText mt;
    private AthlHandler handler          = ConnPool.getAthlHandler();
    private FlowLayout  flow;
    /**
     * lineOff and lineMax together form the visible window of text lines in the flow layout;
     * lineMax comes from changeToMain.
     */
    int                 lineOff;                                //从0 开始
    /**
     * Top edge of the first of the three stacked option buttons on the channel 2 panel; each
     * further button sits 23 pixels lower.
     */
    int                 y;
    int                 lineMax;

    /**
     * Only stores the arguments; all requests and layout wait until init runs.
     */
    public WarResult(byte channel, byte bigflag) {
        this.channel = channel;
        this.bigflag = bigflag;
    }

    public void init() {
        if (bigflag == BIGFLAG_STRAIGHT) {
            if (channel == 2) {
                mt = MultiText.parse(handler.warResult, Util.MyFont, 248);
                // The panel height must hold the title, every text line, three option rows and a
                // 10-pixel margin.
                int h = titleHeight + lineHeight * mt.getLineCount()
                        + optionHeight * 3 + 10;
                // Three placements: below a 38-pixel top gap when it fits, bottom-aligned when
                // only that gap is lost, or pinned to y = 1 at near full screen height when even
                // that is too tall.
                if (h + 38 > Consts.SCREEN_H) {
                    if (h >= Consts.SCREEN_H - 2) {
                        rect = new Rectangle(23, 1, 278, Consts.SCREEN_H - 1);
                        // In the clipped case the buttons go just under the text, 2 pixels below
                        // the title plus body, and are not measured up from the panel's bottom
                        // edge.
                        y    = rect.y + titleHeight + 2 + lineHeight
                               * mt.getLineCount() + 2;
                        
                    } else {
                        rect = new Rectangle(23, Consts.SCREEN_H - h, 278, h);
                        y = rect.y + rect.h - optionHeight * 3 - 6;
                    }
                } else {
                    rect = new Rectangle(23, 38, 278, h);
                    y = rect.y + rect.h - optionHeight * 3 - 6;
                }
                // 101 marks the panel as ready; keyPressed ignores keys until flag holds this
                // value.
                flag = 101;
            } else {
                // Any channel other than 2 uses the scrolling flow layout built from the faction
                // end text.
                changeToMain(handler.factionEndDesc);
            }

        } else if (bigflag == BIGFLAG_RESULT) {
            if (channel == 2) {
                // The enable flag is cleared before the request, so doing reacts only to the reply
                // to this request.
                handler.warResultEnable=false;
                handler.reqWarResult();
            } else {
                handler.factionResultEnable=false;
                handler.reqFactionResult();
            }
            // The Waiting control shows until doing pops it once the reply is flagged.
            Controls.getInstance().put(new Waiting());
            // 100 means waiting for the result; paint then draws only the controls, and resume
            // closes the activity.
            flag = 100;

        } else if (bigflag == BIGFLAG_REWARD) {
            if(channel == 2){
                handler.rewardEnable=false;
                handler.reqWarReward();
            }else{
                handler.factionRewardEnable=false;
                handler.reqFactionReward();
            }
           
            // Reward mode leaves flag as it is; paint and keyPressed test bigflag first, so the
            // reward path never needs flag.
            Controls.getInstance().put(new Waiting());
        }
    }

    public void keyPressed(int keyCode) {
        // Reward mode takes no keys: the reply is shown in a TipActivity, and resume closes this
        // activity afterwards.
        if(bigflag == BIGFLAG_REWARD){
            return ;
        }
        if (flag == 101) {
            if (keyCode == 22) {
                destroy();
            } else if (keyCode == 3) {
                if (channel == 2) {
                    // selectedIndex is a byte, so going up from 0 gives -1, which wraps to 2; the
                    // down branch wraps 3 back to 0.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 2;
                    }
                } else {
                    // Other channels have no option selection, so up and down scroll the text
                    // window instead.
                    if (lineOff > 0) {
                        lineOff--;
                    }
                }
            } else if (keyCode == 1) {
                if (channel == 2) {
                    selectedIndex++;
                    if (selectedIndex > 2) {
                        selectedIndex = 0;
                    }
                } else {
                    // Scrolling stops once the last visible line is the last text line: with 10
                    // lines and lineMax 6, lineOff can reach 4.
                    if (lineOff + lineMax < mt.getLineCount()) {
                        lineOff++;
                    }
                }
            } else if (keyCode == 21
                    || keyCode == 5) {
                // The faction end view always opens the end ranking. Any other case passes
                // selectedIndex (0, 1 or 2), which stays 0 outside channel 2.
                if (channel == 5 && bigflag == BIGFLAG_STRAIGHT) {
                    show(new WarTopList(channel, WarTopList.BIGFLAG_END));
                } else {
                    show(new WarTopList(channel, selectedIndex));
                }
            }
        }
    }
    public void resume() {
        // Reward mode always closes on resume, and result mode closes only while flag is still
        // 100, which is the case where a tip was shown and no panel was built.
        if(bigflag == BIGFLAG_REWARD){
            destroy();
        }else if(bigflag == BIGFLAG_RESULT){
            if(flag == 100){
                destroy();
            }
        }
    }

    public void doing() {
        // Polls the enable flags that init cleared before its request and handles each one once,
        // clearing it again.
        if (bigflag == BIGFLAG_REWARD) {
            // 奖励
            if (handler.rewardEnable) {
                handler.rewardEnable = false;
                // Pops the Waiting control pushed by init before showing the reward tip.
                Controls.getInstance().popup();
                show(new TipActivity(handler.rewardDes,(byte)1));
            }
            if (handler.factionRewardEnable) {    // 帮派战
                handler.factionRewardEnable = false;
                Controls.getInstance().popup();
                show(new TipActivity(handler.factionRewardDesc,(byte)1));
            }

        } else if (bigflag == BIGFLAG_RESULT) {
            if (flag == 100) {
                // 将军战
                if (handler.warResultEnable) {
                    handler.warResultEnable = false;
                    Controls.getInstance().popup();
                    // Option 4 only shows a tip. flag stays at 100, so resume closes this activity
                    // once the tip is dismissed.
                    if (handler.warResultOption == 4) {
                        show(new TipActivity(handler.warResultTip));
                    } else {
                        // Same layout arithmetic as the straight channel 2 path in init.
                        mt = MultiText
                                .parse(handler.warResult, Util.MyFont, 248);
                        int h = titleHeight + lineHeight * mt.getLineCount()
                                + optionHeight * 3 + 10;
                        if (h + 38 > Consts.SCREEN_H) {
                            if (h >= Consts.SCREEN_H - 2) {
                                rect = new Rectangle(23, 1, 278,
                                        Consts.SCREEN_H - 1);
                                y    = rect.y + titleHeight + 2 + lineHeight
                                        * mt.getLineCount() + 2;
                            } else {
                                rect = new Rectangle(23, Consts.SCREEN_H - h,
                                        278, h);
                                y = rect.y + rect.h - optionHeight * 3 - 6;
                            }
                        } else {
                            rect = new Rectangle(23, 38, 278, h);
                            y = rect.y + rect.h - optionHeight * 3 - 6;
                        }
                        flag = 101;
                    }
                }
                // The faction result reuses the flow layout from changeToMain and sets flag to 101
                // through it.
                if (handler.factionResultEnable) {
                    handler.factionResultEnable = false;
                    Controls.getInstance().popup();
                    changeToMain(handler.factionResultDesc);
                }
            }
        }
    }
    
    private void changeToMain(String desc){
        // Text is wrapped 30 pixels narrower than the flow width set below, leaving room for the
        // 12-pixel indent used in drawItem.
        mt = MultiText.parse(desc, Util.MyFont, Consts.SCREEN_W - 42 - 30);
        flow = new WarFlowLayout() ;
        // Item order matters: drawItem handles index 0 as the title, 1 as the body text and 2 as
        // the button.
        flow.addItem(titleHeight);
        flow.addItem(lineHeight,mt.getLineCount(),2);
        flow.addItem(optionHeight+25);
        flow.setMaxHeight(Consts.SCREEN_H-40);
        // Line capacity of item 1 after the height cap; it bounds scrolling and the drawn text
        // window.
        lineMax=flow.getLineCount(1);
        flow.setWidth(Consts.SCREEN_W-42);
        flag = 101;
    }

    public void paint(Graphics g) {
        // A ChatRoom parent is painted first so this panel appears over it.
        if(parent != null && parent instanceof ChatRoom){
            parent.paint(g);
        }
        // While a request is pending, only the control stack is drawn, which includes the Waiting
        // control.
        if(bigflag ==BIGFLAG_REWARD){
            Controls.getInstance().draw(g);
        }else if(flag == 100){
            Controls.getInstance().draw(g);
        }else if (channel == 2) {
            UIUtil.drawShadowFrame(g, rect.x, rect.y, rect.w, rect.h,
                    0x604c6b, 0xff);
            // The title strip is the top titleHeight rows of imgPickbox, drawn at the panel's
            // top-left corner.
            HighGraphics.drawImage(g, ImagesUtil.imgPickbox, rect.x, rect.y, 0,
                    0, rect.w, titleHeight);
            UIUtil.drawBoxFrame(g, rect.x, rect.y, rect.w, rect.h);
            // The heading depends on warResultOption 0 to 3; any other value draws no heading.
            if (ConnPool.getAthlHandler().warResultOption == 0)
                UIUtil.drawTraceString(g, "战争结束!", 0,
                        Consts.HALF_SW, rect.y + 17 - Util.fontHeight / 2,
                        0xffff00, 0, 17);
            else if (ConnPool.getAthlHandler().warResultOption == 1)
                UIUtil.drawTraceString(g, "联盟获胜!", 0,
                        Consts.HALF_SW, rect.y + 17 - Util.fontHeight / 2,
                        0xffff00, 0, 17);
            else if (ConnPool.getAthlHandler().warResultOption == 2)
                UIUtil.drawTraceString(g, "部落获胜!", 0,
                        Consts.HALF_SW, rect.y + 17 - Util.fontHeight / 2,
                        0xffff00, 0, 17);
            else if (handler.warResultOption == 3)
                UIUtil.drawTraceString(g, "当前战绩", 0,
                        Consts.HALF_SW, rect.y + 17 - Util.fontHeight / 2,
                        0xffff00, 0, 17);

            // The 248-pixel-wide text is centered in the 278-pixel panel: (278 - 168 - 80) / 2 =
            // 15.
            mt.draw(g, rect.x + (rect.w - 168 - 80) / 2, rect.y + titleHeight
                    + 2, Util.fontHeight + 3, 0xffffff);

            
            // The button sprite sheet is created lazily on first paint.
            if(ImagesUtil.imgRecharge==null)
                ImagesUtil.createImgrecharge();
            int rw=Util.fontWidth*4+8;
            // Subtraction binds tighter than the shift, so this centers the button: (SCREEN_W -
            // rw) / 2.
            int rx=Consts.SCREEN_W-rw>>1;
            int rh=19;
            for (byte i = 0; i < 3; i++) {
                ImagesUtil.drawSkillFrame(g, rx, y + i * 23, rw, rh,
                        selectedIndex == i ? 0x6e5c78 : 0x31203c);
                // The clip exposes a 48x11 window inside each button where its label is drawn.
                g.setClip(Consts.HALF_SW - 24, y + i * 23 + 4, 48, 11);
                // Each option shifts the sheet 48 pixels further left, so a different 48-pixel
                // slice falls in the clip; anchor 20 is TOP|LEFT.
                g.drawImage(ImagesUtil.imgRecharge, (rw - 47) / 2 + rx - i * 48,
                        y + i * 23 + 4 - 116, 20);
            }
        }else{
            flow.draw(g);
        }
    }
    /**
     * Draws the same shadowed, titled frame as the channel 2 panel, but at the size chosen by the
     * flow layout.
     */
    private class WarFlowLayout extends FlowLayout{
        protected void drawBackground(Graphics g,int x,int y,int w, int h){
            UIUtil.drawShadowFrame(g, x, y, w, h,0x604c6b, 0xff);
            HighGraphics.drawImage(g, ImagesUtil.imgPickbox, x, y, 0,0, w, titleHeight);
            UIUtil.drawBoxFrame(g, x, y, w, h);
        }
        
        protected void drawItem(Graphics g, int index, int x, int y, int w,
                int h, int lineHeight) {
            switch(index){
            case 0:
                // The heading text depends on factionResultOption and channel.
                UIUtil.drawTraceString(g, (handler.factionResultOption == 0 && channel == 2)?"当前战绩":"领地信息", 0,
                        x+w/2, y + 1 + h / 2 - Util.fontHeight / 2,
                        0xffff00, 0, 17);
                break;
            case 1:
                //第二个
                mt.draw(g,x+12, y+8, lineOff,lineMax,lineHeight,0xffffff);
                if(lineOff+lineMax<mt.getLineCount()){
                    AnimiArrow.getInstance().drawArrowDown(g, Consts.HALF_SW - 3, lineMax*lineHeight+ y + 8);
                }
                break;
            case 2:
                if (ImagesUtil.imgRecharge == null)
                    ImagesUtil.createImgrecharge();
                int rw = Util.fontWidth * 4 + 8;
                int rh = 19;
                int rx = Consts.SCREEN_W - rw >> 1;
                // A single button 20 pixels into the item, always highlighted, showing the first
                // 48-pixel slice of the sheet.
                int ry = y+20;
                ImagesUtil.drawSkillFrame(g, rx, ry, rw, rh, 0x6e5c78);
                g.setClip(Consts.HALF_SW - 24, ry + 4, 48, 11);
                g.drawImage(ImagesUtil.imgRecharge, (rw - 47) / 2 + rx, ry + 4 - 116, 20);
                break;
            }
           
        }
    }
}
