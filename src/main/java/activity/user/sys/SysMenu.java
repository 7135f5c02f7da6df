/*
 * Runs the in-game system menu: one MenuBox with six top-level entries, some of which open other
 * activities through show. Two entries swap the same MenuBox to a ranking list (state 110) or a
 * social list (state 105), saving the top-level selection in lastSelected so key 22 can restore
 * it. The exit entry opens ExitLine (state 107), a four-row dialog; row 0 opens Offline and the
 * other rows send an exit request carrying the hero's position and facing. paint draws only the
 * overlay for the current state.
 */
package activity.user.sys;

import activity.Activity;
import activity.npc.arena.ArenaTopList;
import activity.user.ActionBbs;
import activity.user.TopList;
import activity.user.interaction.ReturnMoney;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.line.BaseLine;
import control.menu.MenuBox;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

public class SysMenu extends Activity {

    private Image img;
    private byte lastSelected;
    private ExitLine line;
    private MenuBox menu;
    /**
     * Entries are handled by position in keyPressed: 0 opens ActionBbs, 1 the ranking list, 2
     * Help, 3 Setting, 4 the social list, 5 the exit dialog.
     */
    private byte[] MENUS = {
        (byte) 124, (byte) 29, (byte) 32, (byte) 33,
        (byte) 59, (byte) 34
    };
    private byte[] SOCIALMENUS = {
        (byte) 30, (byte) 58, (byte) 235
    };
    private byte[] TOPLISTMENUS = {
        (byte) 243, (byte) 241, (byte) 242,
        (byte) 23
    };

    /**
     * Four-row dialog whose rows each show one 11-pixel band of the quit image, selected through a
     * clip.
     */
    private class ExitLine extends BaseLine {

        public ExitLine() {
            // Loads into the outer img field, which draw reads.
            img = ImagesUtil.createImageOfUI("quit");
            initLine(4, 0, 0, 25,
                    4, true, false, false);
        }

        @Override
        public void draw(Graphics g) {
            g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
            int tx = 98,
                    ty = 52;
            UIUtil.drawSmallBox(g, tx, ty, 124, 130, 5325914);
            tx += 13;
            ty += 13;
            for (int index = 0; index < lineCount; index++) {
                int color = 3285309;
                if (index == selectedIndex) {
                    color = 7232632;
                }
                ImagesUtil.drawSkillFrame(g, tx, ty, 98, 21, color);
                g.setClip((Consts.SCREEN_W - img.getWidth()) / 2, ty + 5, 83, 11);
                // Anchor 17 is HCENTER|TOP; shifting up by index*11 puts the index-th band in the
                // clip, e.g. row 2 draws at ty + 5 - 22.
                g.drawImage(img, Consts.SCREEN_W / 2, ty + 5 - index * 11,
                        17);
                ty += lineHeight;
            }
        }
    }

    public void doing() {
    }

    public void resume() {
        // Unpauses the game when this activity becomes current again.
        GameController.getInstance().setPause(false);
    }

    public void init() {
        menu = new MenuBox(MENUS, MENUS.length);
        // Hands the menu to GameController; paint here does not draw the menu box itself.
        GameController.getInstance().setMenuBox(menu);
        menu.setAnimiNone();
        menu.setSelect(true);
        flag = 101;
    }

    private void doBack() {
        menu = null;
        destroy();
    }

    public void keyPressed(int key) {
        if (flag == 101) {
            if (key == 22) {
                doBack();
            } else if (key != -1) {
                byte kr = menu.keyPressed(key);
                if (kr == 0) {
                    show(new ActionBbs());
                } else if (kr == 1) {
                    // Saves the top-level selection before swapping items, so returning can
                    // restore it.
                    lastSelected = menu.getMenuSelect();
                    menu.setMenus(TOPLISTMENUS);
                    menu.setMenuSelect((byte) 0);
                    flag = 110;
                } else if (kr == 2) {
                    show(new Help());
                } else if (kr == 3) {
                    show(new Setting());
                } else if (kr == 4) {
                    lastSelected = menu.getMenuSelect();
                    menu.setMenus(SOCIALMENUS);
                    menu.setMenuSelect((byte) 0);
                    flag = 105;
                } else if (kr == 5) {
                    line = new ExitLine();
                    flag = 107;
                }
            }
        } else if (flag == 107) {
            KeyResult kr = line.keyPressed(key);
            if (kr.button == 0) {
                byte exitoption = (byte) line.getSelectedIndex();
                // Row 0 opens Offline; row 1 sends false as the first request argument and rows 2
                // and 3 send true.
                if (exitoption == 0) {
                    show(new Offline());
                } else {
                    destroy();
                    RoleHero hero = RoleContainer.getIns().getHero();
                    ConnPool.getWelcomeHandler().reqExitGame(
                            (exitoption == 1) ? false : true,
                            hero.getX(),
                            hero.getY(),
                            hero.getDirectionFace());
                    GameController.getInstance().changeState((byte) 4);
                    // Stored shifted down by one, so rows 1, 2 and 3 become 0, 1 and 2.
                    GameController.getInstance().exitOption = (exitoption - 1);
                }
            } else if (kr.button == 1) {
                flag = 101;
            }
        } else if (flag == 105) {
            // Key 22 restores the top-level items and the saved selection.
            if (key == 22) {
                menu.setMenus(MENUS);
                menu.setMenuSelect(lastSelected);
                flag = 101;
            }
            int index = menu.keyPressed(key);
            if (index != -1) {
                if (index == 0) {
                    show(new MyBlockFriend((byte) 1));
                } else if (index == 1) {
                    show(new MyBlockFriend((byte) 0));
                } else if (index == 2) {
                    show(new ReturnMoney());
                }
            }
        } else if (flag == 110) {
            if (key == 22) {
                menu.setMenus(MENUS);
                menu.setMenuSelect(lastSelected);
                flag = 101;
            }
            int index = menu.keyPressed(key);
            if (index != -1) {
                if (index == 0) {
                    show(new TopList());
                } else if (index == 1) {
                    show(new ArenaTopList((byte) 2));
                } else if (index == 2) {
                    show(new ArenaTopList((byte) 1));
                } else if (index == 3) {
                    show(new ArenaTopList((byte) 0));
                }
            }
        } else if (flag == 103) {
            // Button 1 on the tip returns to the top-level menu.
            if (MessageBox.getTip().keyPressed(key).button == 1) {
                flag = 101;
            }
        }
    }

    public void paint(Graphics g) {
        if (flag == 107) {
            line.draw(g);
        } else if (flag == 103) {
            MessageBox.getTip().draw(g);
        } else if (flag == 106) {
            UIUtil.drawNetWaiting(g);
        }
    }
}
