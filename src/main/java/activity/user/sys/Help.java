/*
 * Shows help as a tree of topics loaded from the server, and shows a chosen topic's text in a
 * message box. init pauses the game, hands the tree view to the role handler, requests the topic
 * list and sets flag 100. doing then polls the handler's enable flags each tick, moving from 100
 * to browsing (101), or from a pending detail request (106) to a shown tip (103). keyPressed acts
 * only in states 101 and 103, and paint overlays a network-waiting indicator in 100 and 106 and
 * the tip in 103.
 */
package activity.user.sys;

import activity.Activity;
import activity.system.HelpScreen;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.tree.INodeDraw;
import control.tree.TreeNode;
import control.tree.TreeView;

import data.ClipImage;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.MenuImages;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

/**
 * 帮助
 */
public class Help extends Activity implements INodeDraw {

    private TreeView treeView;

    public void doing() {
        // While waiting for the topic list, only the enable flag is checked and cleared, because
        // the handler fills the shared helpTree itself.
        if (flag == 100) {
            if (ConnPool.getRoleHandler().helpEnable) {
                ConnPool.getRoleHandler().helpEnable = false;
                flag = 101;
            }
        } else if (flag == 106 && ConnPool.getRoleHandler().helpDetailEnable) {
            ConnPool.getRoleHandler().helpDetailEnable = false;
            // Option 0 shows the topic, and 1 reports that no content exists. Any other value
            // leaves flag at 106, so the waiting indicator stays on screen.
            byte option = ConnPool.getRoleHandler().helpDetailOption;
            StringBuffer sb = new StringBuffer();
            if (option == 0) {
                sb.append(ConnPool.getRoleHandler().helpDetailName);
                sb.append("/m");
                sb.append(ConnPool.getRoleHandler().helpDetailContent);
                MessageBox.getTip().initTip(sb.toString(), (byte) 1);
                flag = 103;
            } else if (option == 1) {
                sb.append("不存在此标题的内容");
                MessageBox.getTip().initTip(sb.toString(), (byte) 1);
                flag = 103;
            }
        }
    }
    
    public void init() {
        GameController.getInstance().setPause(true);
        StringBuffer sb = new StringBuffer();
        sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
        sb.append(Consts.COLOR_STRING_LEFTSOFT).append("或").append(Consts.COLOR_STRING_MIDDLESOFT).append("展开/收回选项;");
        sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
        UIUtil.initPressScroll(sb.toString());
        treeView = new TreeView(Util.fontHeight + 4);
        treeView.setNodeDraw(this);
        // The handler gets this tree so the response can fill it. helpEnable is cleared before the
        // request so that a stale true cannot skip the waiting state.
        ConnPool.getRoleHandler().helpTree = treeView;
        ConnPool.getRoleHandler().helpEnable = false;
        ConnPool.getRoleHandler().reqHelp();
        flag = 100;
    }

    public void keyPressed(int key) {
        if (flag == 101) {
            KeyResult kr = treeView.keyPressed(key);
            if (kr.button == 1) {
                destroy();
            } else if (kr.button == 0) {
                TreeNode node = treeView.getSelectedNode();
                // A node with flag1 0 asks the server for the detail of the id in getFlag, and 2
                // opens HelpScreen. Other nodes do nothing here.
                if (node.getFlag1() == 0) {
                    // Cleared before the request so that doing reacts only to the new answer.
                    ConnPool.getRoleHandler().helpDetailEnable = false;
                    ConnPool.getRoleHandler().reqHelpDetail(node.getFlag());
                    flag = 106;
                } else if (node.getFlag1() == 2) {
                    GameController.needHideMenuBox = true;
                    show(HelpScreen.getIns());
                }
            }
        } else if (flag == 103) {
            KeyResult kr = MessageBox.getTip().keyPressed(key);
            // Button 1 closes the tip and returns to browsing the tree.
            if (kr.button == 1) {
                flag = 101;
            }
        }
    }

    public void paint(Graphics g) {
        UIUtil.drawBack1(g, 0);
        treeView.drawBackground(g);
        ClipImage ci = MenuImages.getInstance().get((byte) 32, true);
        UIUtil.drawCaption(g, ci);
        treeView.draw(g);
        UIUtil.drawPressScroll(g);
        if (flag == 100) {
            UIUtil.drawNetWaiting(g);
        }
        if (flag == 106) {
            UIUtil.drawNetWaiting(g);
        }
        if (flag == 103) {
            MessageBox.getTip().draw(g);
        }
    }

    /**
     * Each node is a dark box 6 pixels wider than its text: a 40-pixel label gives a 46-pixel box,
     * two pixels shorter than a line.
     */
    public void drawNode(Graphics g, int x, int y, boolean selected, TreeNode node) {
        int tx = x;
        int ty = y;
        int tw = Util.getStringLength(node.getText(), g.getFont()) + 6;
        int th = treeView.getLineHeight() - 2;
        HighGraphics.clipScreen(g);
        g.setColor(0x32213d);
        // The two rectangles, each one pixel narrower on one axis, leave the corner pixels empty.
        g.fillRect(tx, ty + 1, tw, th - 2);
        g.fillRect(tx + 1, ty, tw - 2, th);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
        if (selected) {
            ImagesUtil.drawSkillFrame(g, tx - 1, ty - 1, tw + 2, th + 2);
            g.setColor(0xfdc363);
        } else {
            g.setColor(0xFFFFFF);
        }
        HighGraphics.clipScreen(g);
        // Anchor 20 is Graphics.TOP|LEFT, so the text sits 4 pixels in and 1 pixel down.
        g.drawString(node.getText(), x + 4, y + 1, 20);
        g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
    }

}
