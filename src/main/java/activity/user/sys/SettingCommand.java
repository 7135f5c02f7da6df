/*
 * Lets the player edit quick battle-chat commands, each a short title plus a content line, picked
 * from a grid with one cell per title. Control moves through states held in flag: 102 for the tab
 * bar, FLAG_GRID for picking a slot, FLAG_TITLE for choosing between the title and content fields,
 * 106 for waiting on the server and 103 for showing the result tip. Text is typed on the shared
 * HighScreen form, and commandAction writes it back into the local arrays namesaction and
 * contentsaction. Submitting sends reqUserDefinedBattleChat, and doing() then waits for the role
 * handler's reply before copying the edits into the chat handler's stored arrays.
 */
package activity.user.sys;

import activity.Activity;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.Consts;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.Waiting;
import control.grid.Grid;
import control.grid.IGridDraw;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighScreen;
import tool.Util;

public class SettingCommand extends Activity implements IGridDraw, CommandListener {
    private TextField contentdescItem;
    /**
     * Working contents indexed by grid slot; edits land here first and reach handler.emotion only
     * after the server reply is handled in doing().
     */
    private String[] contentsaction;
    private Grid grid;
    private TextField namedescItem;
    private String[] namesaction;
    /**
     * select is 0 when neither field is chosen, 1 for the title field and 2 for the content field;
     * it picks which TextField opens and which frame is highlighted.
     */
    private byte FLAG_GRID = 80, FLAG_TITLE = 90, select = 0;
    private String[] INPUT_TIPS1 = {"【友情提示】", "快捷指令标题长度最多为3个汉字,不能使用英文和各种符号."};
    private String[] INPUT_TIPS2 = {"【友情提示】", "快捷指令内容长度最多为20个字符."};
    private ChatHandler handler = ConnPool.getChatHandler();

    @Override
    public void doing() {
        // doing() acts only in state 106 once userDefinedEnable is true; clearing it at once keeps
        // the same reply from being handled twice.
        if (flag == 106 && ConnPool.getRoleHandler().userDefinedEnable) {
            ConnPool.getRoleHandler().userDefinedEnable = false;
            // Pops the control stack, where a Waiting control was put on submit.
            Controls.getInstance().popup();
            // Only option 0 copies the edited title and content into the chat handler; any other
            // option leaves the stored values and just shows the returned description.
            if (ConnPool.getRoleHandler().userDefinedOption == 0) {
                handler.emotion.nameBattleChat[grid.getSelectedID()]
                        = namesaction[grid.getSelectedID()];
                handler.emotion.contentBattleChat[grid.getSelectedID()]
                        = contentsaction[grid.getSelectedID()];
            }
            MessageBox.getTip().initTip(ConnPool.getRoleHandler().userDefinedDes);
            // State 103 shows the tip until key 22 returns to FLAG_TITLE.
            flag = 103;
        }
    }

    @Override
    public void init() {
        UIUtil.initTab(Setting.TAB);
        UIUtil.setSelectedTab(3);
        grid = new Grid();
        namesaction = handler.emotion.getnameBattleChat();
        contentsaction = handler.emotion.getcontentBattleChat();
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
        // The grid has one cell per stored title; its top sits below the caption, e.g. with
        // fontHeight 12 it starts at y = 12*7/3 + 10 = 38.
        grid.init(32, Util.fontHeight * 7 / 3 + 10, 100, 26, 3, 3, namesaction.length);
        grid.setSelectedID(0);
        grid.setGridDraw(this);
        // Starts in state 102, where keys drive the tab bar.
        flag = 102;
    }

    @Override
    public void keyPressed(int key) {
        if (flag == 102) {
            KeyResult kr = UIUtil.tabKeyPressed(key);
            // Result 98 goes back to Setting with Setting.i set to 100 first; 101 or 97 moves
            // focus into the grid.
            if (kr.value == 98) {
                Controls.getInstance().clean();
                Setting.i = 100;
                switchTo(new Setting());
            } else if (kr.value == 101 || kr.value == 97) {
                // Clearing held keys keeps the press that changed state from also acting in
                // FLAG_GRID.
                Keys.cleanAll();
                initScroll();
                flag = FLAG_GRID;
            } else if (key == 22) {
                destroy();
            }
        } else if (flag == FLAG_GRID) {
            if (key == 22) {
                flag = 102;
            } else if (key == 5 || key == 21) {
                select = 1;
                flag = FLAG_TITLE;
            } else if (key == 3 && grid.getSelectedID() == 0) {
                grid.setSelectedID(0);
                flag = 102;
            } else if (key != -1) {
                // Any other key moves the grid cursor, and the scroll text is rebuilt so the
                // content line follows the newly selected slot.
                grid.keyPressed(key);
                initScroll();
            }
        } else if (flag == FLAG_TITLE) {
            // Keys 1 and 3 switch the highlight between the content field (2) and the title field
            // (1).
            if (key == 1) {
                select = 2;
            } else if (key == 3) {
                select = 1;
            } else if (key == 21) {
                // Cleared before sending, so doing() reacts only to the reply to this request.
                ConnPool.getRoleHandler().userDefinedEnable = false;
                // Both title and content must be non-empty to submit; the slot is sent 1-based, so
                // grid cell 0 goes as 1.
                if (namesaction[grid.getSelectedID()].length() != 0
                        && contentsaction[grid.getSelectedID()].length() != 0) {
                    ConnPool.getRoleHandler().reqUserDefinedBattleChat(
                            (byte) (grid.getSelectedID() + 1),
                            namesaction[grid.getSelectedID()],
                            contentsaction[grid.getSelectedID()]);
                    Controls.getInstance().put(new Waiting());
                    flag = 106;
                } else {
                    Keys.cleanAll();
                }
            } else if (key == 22) {
                // Key 22 drops unsent edits for this slot by copying the chat handler's stored
                // title and content back into the local arrays.
                select = 0;
                namesaction[grid.getSelectedID()]
                        = handler.emotion.nameBattleChat[grid.getSelectedID()];
                contentsaction[grid.getSelectedID()]
                        = handler.emotion.contentBattleChat[grid.getSelectedID()];
                flag = FLAG_GRID;
            } else if (key == 5 && select == 1) {
                // Title input allows at most 3 characters; the form is cleared first because
                // HighScreen is a single shared form, and setting this as listener routes OK and
                // Cancel to commandAction.
                namedescItem = new TextField("指令标题" 
                        + "                                                  ",
                        namesaction[grid.getSelectedID()], 3, TextField.SENSITIVE);
                HighScreen hs = HighScreen.getInstance();
                hs.deleteAll();
                hs.append(namedescItem);
                hs.append(INPUT_TIPS1[0]);
                hs.append(INPUT_TIPS1[1]);
                hs.setCommandListener(this);
                MainMidlet.setDisplayCurrent(HighScreen.getInstance());
            } else if (key == 5 && select == 2) {
                // Content input allows at most 20 characters, matching INPUT_TIPS2.
                contentdescItem = new TextField("指令内容",
                        contentsaction[grid.getSelectedID()], 20, TextField.SENSITIVE);
                HighScreen hs = HighScreen.getInstance();
                hs.deleteAll();
                hs.append(contentdescItem);
                hs.append(INPUT_TIPS2[0]);
                hs.append(INPUT_TIPS2[1]);
                hs.setCommandListener(this);
                MainMidlet.setDisplayCurrent(HighScreen.getInstance());
            }
        } else if (flag == 103) {
            if (key == 22) {
                flag = FLAG_TITLE;
            }
        }
    }

    /**
     * Scrolls the content text inside the content frame. The x offset centres a three-character
     * title in the four-character title frame: with fontWidth 12, (51 - 36) / 2 = 7, giving x = 69
     * and a width of 230 - 15 = 215.
     */
    private void initScroll() {
        ScrollText.getInstance1().scrollHInit(
                contentsaction[grid.getSelectedID()],
                (Util.fontWidth * 4 + 3 - Util.fontWidth * 3) / 2 + 62,
                grid.getHeight() + Util.fontHeight * 7 / 3 + 24 + Util.fontHeight * 4 / 3 + 2,
                230 - (Util.fontWidth * 4 + 3 - Util.fontWidth * 3),
                Util.fontHeight);
    }

    @Override
    public void paint(Graphics g) {
        // Tabs are drawn as focused only in state 102.
        UIUtil.drawTabs(g, flag == 102);
        UIUtil.drawSmallBox(g, 10, 25, 300, 180, 0);
        grid.draw(g);
        g.setColor(0xffffff);
        ImagesUtil.getAnimiCaption().drawModule(g, (220 - Util.fontWidth * 9) / 2 + 10, 38, (byte) 44, (byte) 20);
        g.setColor(0x999999);
        // One-pixel separator between the grid and the title/content area.
        g.fillRect(30, grid.getHeight() + 10 + Util.fontHeight * 7 / 3 + 2, 258, 1);
        AnimiModules animi = ImagesUtil.getAnimiCaption();
        animi.drawModule(g, 30, grid.getHeight() + 3 + Util.fontHeight * 7 / 3 + 24, (byte) 40);
        animi.drawModule(g, 30, grid.getHeight() + 8 + Util.fontHeight * 7 / 3 + 48, (byte) 41);

        // The frame of the chosen field gets 7232632 and the other gets 3219516; with select 0
        // both get 3219516.
        int color1 = 0, color2 = 0;
        if (select == 1) {
            color1 = 7232632;
            color2 = 3219516;
        }
        if (select == 2) {
            color1 = 3219516;
            color2 = 7232632;
        }
        if (select == 0) {
            color1 = 3219516;
            color2 = 3219516;
        }
        ImagesUtil.drawSkillFrame(g, 62, grid.getHeight() + Util.fontHeight * 7 / 3 + 24 - 5, Util.fontWidth * 4 + 3, Util.fontHeight + 4, color1);
        ImagesUtil.drawSkillFrame(g, 62, grid.getHeight() + Util.fontHeight * 7 / 3 + 24 + Util.fontHeight * 4 / 3, 230, Util.fontHeight + 4, color2);
        // Resets the clip, since earlier drawing may have narrowed it, before the text is drawn.
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        g.setColor(0xffffff);
        // The title and content of the selected slot are shown only after focus has left the tab
        // bar.
        if (flag == FLAG_GRID || flag == FLAG_TITLE || flag == 103 || flag == 106) {
            g.drawString(namesaction[grid.getSelectedID()],
                    (Util.fontWidth * 4 + 3 - Util.fontWidth * 3) / 2 + 62,
                    grid.getHeight() + Util.fontHeight * 7 / 3 + 24 - 5 + 2, 20);
            ScrollText.getInstance1().drawScroll(g);
        }
        UIUtil.drawPressScroll(g);
        Controls.getInstance().draw(g);
        // The tip is drawn last so it sits above the other controls.
        if (flag == 103) {
            MessageBox.getTip().draw(g);
        }
    }

    @Override
    public void drawGrid(Graphics g, boolean selected, int index, int x, int y) {
        if (selected && flag == FLAG_GRID) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        // Labels are 1-based, e.g. index 2 draws "3" followed by that slot's title.
        g.drawString((index + 1) + namesaction[index], x - 1, y, 20);
        g.drawString((index + 1) + namesaction[index], x + 1, y, 20);
        g.drawString((index + 1) + namesaction[index], x, y - 1, 20);
        g.drawString((index + 1) + namesaction[index], x, y + 1, 20);
        if (selected && flag == FLAG_GRID) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0xffffff);
        }
        g.drawString((index + 1) + namesaction[index], x, y, 20);
    }

    /**
     * Left empty; cells draw only their text.
     */
    @Override
    public void drawGridBackground(Graphics g, boolean selected, int index, int x, int y) {
    }

    @Override
    public void drawGridSelected(Graphics g, int index, int x, int y) {
    }

    @Override
    public void commandAction(Command command, Displayable arg1) {
        // select says which field the form was editing; only OK copies the typed text, and both
        // commands clear the form and return to MainCanvas.
        if (select == 1) {
            if (command == HighScreen.getInstance().getCOK()) {
                namesaction[grid.getSelectedID()] = namedescItem.getString();
                HighScreen.getInstance().deleteAll();
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
            } else if (command == HighScreen.getInstance().getCCancel()) {
                HighScreen.getInstance().deleteAll();
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
            }
        } else if (select == 2) {
            if (command == HighScreen.getInstance().getCOK()) {
                contentsaction[grid.getSelectedID()] = contentdescItem.getString();
                // Rebuilt because the scroll text still holds the old content.
                initScroll();
                HighScreen.getInstance().deleteAll();
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
            } else if (command == HighScreen.getInstance().getCCancel()) {
                HighScreen.getInstance().deleteAll();
                MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
            }
        }
    }
}
