/*
 * Shows an action menu for another player picked on the map and sends each choice to a chat,
 * equipment, invitation or friend module. The player comes from the static playerShow, which
 * callers set through setPlayerShow before init runs. init reads that player's mapPlayer and
 * installs the top menu as the game's menu box. Key handling is a state machine held in flag: 101
 * for the top menu, FLAG_SUB for a second-level menu built from one of the byte arrays, and 111
 * while a module owns input, updates and drawing. lastFlag records which menu level a module
 * returns to when it reports button 1.
 */
package activity.user;

import activity.Activity;
import activity.user.sys.Setting;

import control.Controls;
import control.KeyResult;
import control.menu.MenuBoxMirror;

import data.mirror.MapPlayer;
import data.mirror.PlayerShow;
import data.mirror.PlayersContainer;
import data.team.TeamPlayers;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.InviteModule;
import module.Module;

import net.ConnPool;

public class PlayerTouch extends Activity {

    /**
     * Static, so it can be set before the activity starts and read later through getPlayerShow.
     * doBack sets it to null, so init must not run again until setPlayerShow supplies a player, or
     * playerShow.mapPlayer throws NullPointerException.
     */
    private static PlayerShow playerShow;

    /**
     * Read when key code 22 leaves the top menu: any value other than -1 makes keyPressedMain call
     * destroy again after doBack.
     */
    private static int shortcutKey;
    /**
     * Cached from playerShow in init; its roleID, playerName and race feed the module constructors
     * and the submenu choices.
     */
    private MapPlayer mapPlayer;
    private MenuBoxMirror menus;
    private MenuBoxMirror menusSub;
    private Module subModule;
    /**
     * Position matters, not the id value. keyPressedMain branches on the selected index: 0 opens
     * EquipProp, 1 the chat submenu, 2 an InviteModule, 3 AddFriend, 4 the round submenu and 5 the
     * social submenu.
     */
    private byte[] MENUS = {55, 25, 56, 30, 60, 59};
    private byte[] MENUS_CHAT = {9, 57};
    /**
     * The four round arrays are alternatives for top-menu index 4. keyPressedSub turns the picked
     * position back into an invite option by item id: 61 gives 1, 62 gives 3, 63 gives 2 and 64
     * gives 4. The arrays and that mapping must change together.
     */
    private byte[] MENUS_ROUND_CAPTAIN = {61, 62, 63, 64};
    private byte[] MENUS_ROUND = {61, 62};
    private byte[] MENUS_ROUND_CAPTAIN2 = {62, 64};
    private byte[] MENUS_ROUND2 = {62};
    /**
     * Positions 0 to 3 are handled in keyPressedSub under bigindex 5: two InviteModule types, then
     * AddFriend, then ChatInput.
     */
    private byte[] MENUS_SOCIAL = {26, 106, 58, -1};
    private byte FLAG_SUB = 0;

    @Override
    public void doing() {
        if (flag == 111) {
            subModule.doing();
        }
    }

    private void doBack() {
        playerShow = null;
        destroy();
    }

    /**
     * Also used by the next-player shortcut. It rebuilds the top menu for whichever PlayerShow is
     * now static and resets the state to 101, discarding any open submenu.
     */
    @Override
    public void init() {
        mapPlayer = playerShow.mapPlayer;
        menus = new MenuBoxMirror(MENUS, MENUS.length);
        menus.setAnimiNone();
        menus.setSelect(true);
        menus.setPlayerShow(playerShow);
        GameController.getInstance().setMenuBox(menus);
        flag = 101;
    }

    @Override
    public void keyPressed(int key) {
        if (flag == 101) {
            keyPressedMain(key);
        } else if (flag == FLAG_SUB) {
            keyPressedSub(key);
        } else if (flag == 111) {
            KeyResult kr = subModule.keyPressed(key);
            // Button 1 means the module is finished. If lastFlag is 101, the controls are
            // restored, the game is unpaused and the top menu returns. Otherwise the submenu
            // returns, and its menu box is still installed.
            if (kr.button == 1) {
                if (lastFlag == 101) {
                    Controls.getInstance().setVisible(true);
                    GameController.getInstance().setPause(false);
                    flag = 101;
                } else {
                    flag = FLAG_SUB;
                }
            }

        }
    }

    private void keyPressedSub(int key) {
        // Key code 22 backs out to the top menu by reinstalling it as the menu box; the submenu
        // object is simply left behind.
        if (key == 22) {
            GameController.getInstance().setMenuBox(menus);
            flag = 101;
        } else {
            if (key == -1) {
                return;
            }
            byte index = menusSub.keyPressed(key);
            // A non-negative index means an item was chosen. The game is paused and lastFlag is
            // set to 111, so closing the module comes back to this submenu rather than to the top
            // menu.
            if (index >= 0) {
                GameController.getInstance().setPause(true);
                lastFlag = 111;
                // The top-menu selection tells which submenu is showing: 1 for chat, 4 for round,
                // 5 for social.
                byte bigindex = menus.getMenuSelect();
                if (bigindex == 1) {
                    if (index == 0) {
                        ChatInput.setReceive(mapPlayer.roleID, mapPlayer.playerName);
                        ChatInput.setSelectedChannel(3);
                        ChatInput.setSendTip((byte) 1);
                        ChatInput.getInstance().init();
                        subModule = ChatInput.getInstance();
                        flag = 111;
                    } else if (index == 1) {
                        subModule = new ChatAction(mapPlayer.roleID, (byte) 3);
                        flag = 111;
                    }
                } else if (bigindex == 4) {
                    // Worked example: a captain looking at a same-race player who is not on the
                    // team sees {61, 62, 63, 64}; picking index 2 (id 63) yields option 2. option
                    // stays 0 only if the index matches no branch.
                    byte option = 0;
                    // These tests must match the ones that chose the array in keyPressedMain, or
                    // an index maps to the wrong option. On map type 6 the array is MENUS_ROUND2,
                    // so only index 0 (id 62) exists.
                    if (ConnPool.getMapHandler().changeMapType == 6) {
                        if (index == 0) {
                            option = 3;
                        }
                    } else {
                        if (RoleContainer.getIns().getHero().getAbility().race == mapPlayer.race) {
                            if (index == 0) {
                                option = 1;
                            } else if (index == 1) {
                                option = 3;
                            } else if (index == 2) {
                                option = 2;
                            } else if (index == 3) {
                                option = 4;
                            }
                        } else {
                            if (index == 0) {
                                option = 3;
                            } else if (index == 1) {
                                option = 4;
                            }
                        }
                    }
                    subModule = new InviteModule((byte) 1, mapPlayer.roleID, mapPlayer.playerName, option);
                    flag = 111;
                } else if (bigindex == 5) {
                    if (index == 0) {
                        Controls.getInstance().popup();
                        subModule = new InviteModule((byte) 3, mapPlayer.roleID, mapPlayer.playerName);
                        flag = 111;
                    } else if (index == 1) {
                        Controls.getInstance().popup();
                        subModule = new InviteModule((byte) 0, mapPlayer.roleID, mapPlayer.playerName);
                        flag = 111;
                    } else if (index == 2) {
                        Controls.getInstance().popup();
                        subModule = new AddFriend((byte) 1, mapPlayer.roleID, mapPlayer.playerName);
                        flag = 111;
                    } else if (index == 3) {
                        ChatInput.setReceive(mapPlayer.roleID, mapPlayer.playerName);
                        ChatInput.setSelectedChannel(3);
                        ChatInput.setSendTip((byte) 3);
                        ChatInput.getInstance().init();
                        subModule = ChatInput.getInstance();
                        flag = 111;
                    }
                }
            }
        }
    }

    /**
     * Cycles through PlayersContainer by roleID. It finds the current player's position and
     * returns the next one, wrapping to 0: with 3 players and the current one at index 2, (2 + 1)
     * % 3 gives 0. If the current player is not in the container, the first entry is returned.
     * With one player or none, the result is null.
     */
    private PlayerShow getNext() {
        PlayerShow temp = null;
        PlayersContainer pc = PlayersContainer.getInstance();
        if (pc.getCount() > 1) {
            int index = -1;
            for (int i = 0; i < pc.getCount(); i++) {
                if (mapPlayer.roleID == pc.get(i).mapPlayer.roleID) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                int newindex = 0;
                temp = pc.get(newindex);
                return temp;
            } else {
                int newindex = (index + 1) % pc.getCount();
                temp = pc.get(newindex);
                return temp;
            }
        }
        return temp;
    }

    private void keyPressedMain(int key) {
        // When getNext returns null, there is nobody to switch to and the activity closes instead.
        if (Setting.getShortcut(key) == 5) {
            //快捷键轮询到下一个玩家
            PlayerShow next = getNext();
            if (next != null) {
                playerShow = next;
                init();
            } else {
                destroy();
            }
        } else if (key == 22) {
            doBack();
            if (shortcutKey != -1) {
                destroy();
            }
        } else {
            if (key == -1) {
                return;
            }
            byte index = menus.keyPressed(key);
            // Submenu branches build a fresh MenuBoxMirror, install it as the menu box and move to
            // FLAG_SUB without pausing. Direct branches pause the game, pop the controls and open
            // a module with lastFlag set to 101.
            if (index == 1) {
                menusSub = new MenuBoxMirror(MENUS_CHAT, MENUS_CHAT.length);
                menusSub.setAnimiNone();
                menusSub.setSelect(true);
                menusSub.setPlayerShow(playerShow);
                GameController.getInstance().setMenuBox(menusSub);
                flag = FLAG_SUB;
            } else if (index == 0) {
                GameController.getInstance().setPause(true);
                Controls.getInstance().popup();
                subModule = new EquipProp(mapPlayer.roleID, (byte) 0);
                lastFlag = 101;
                flag = 111;
            } else if (index == 2) {
                GameController.getInstance().setPause(true);
                Controls.getInstance().popup();
                subModule = new InviteModule((byte) 2, mapPlayer.roleID, mapPlayer.playerName);
                lastFlag = 101;
                flag = 111;
            } else if (index == 3) {
                GameController.getInstance().setPause(true);
                Controls.getInstance().popup();
                subModule = new AddFriend((byte) 0, mapPlayer.roleID, mapPlayer.playerName);
                lastFlag = 101;
                flag = 111;
            } else if (index == 4) {
                byte[] ms;
                if (ConnPool.getMapHandler().changeMapType == 6) {
                    ms = MENUS_ROUND2;
                } else {
                    if (RoleContainer.getIns().getHero().getAbility().race == mapPlayer.race) {
                        // Captains get the full list only for a same-race player not already on
                        // their team. For other-race players the list holds at most ids 62 and 64.
                        if (TeamPlayers.getInstance().isCaptain()
                                && TeamPlayers.getInstance().getByRoleID(mapPlayer.roleID) == null) {
                            ms = MENUS_ROUND_CAPTAIN;
                        } else {
                            ms = MENUS_ROUND;
                        }
                    } else {
                        if (TeamPlayers.getInstance().isCaptain()) {
                            ms = MENUS_ROUND_CAPTAIN2;
                        } else {
                            ms = MENUS_ROUND2;
                        }
                    }
                }
                menusSub = new MenuBoxMirror(ms, ms.length);
                menusSub.setAnimiNone();
                menusSub.setSelect(true);
                menusSub.setPlayerShow(playerShow);
                GameController.getInstance().setMenuBox(menusSub);
                flag = FLAG_SUB;
            } else if (index == 5) {
                menusSub = new MenuBoxMirror(MENUS_SOCIAL, MENUS_SOCIAL.length);
                menusSub.setAnimiNone();
                menusSub.setSelect(true);
                menusSub.setPlayerShow(playerShow);
                GameController.getInstance().setMenuBox(menusSub);
                flag = FLAG_SUB;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        if (flag == 111) {
            subModule.draw(g);
        }
    }

    /**
     * Must be called before the activity's init, which reads this player.
     */
    public static void setPlayerShow(PlayerShow playerShow) {
        PlayerTouch.playerShow = playerShow;
    }

    public static void setShortcutKey(int shortcutKey) {
        PlayerTouch.shortcutKey = shortcutKey;
    }

    public static PlayerShow getPlayerShow() {
        return playerShow;
    }
    
}
