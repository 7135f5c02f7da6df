/*
 * Shows the players near the hero and lets the user act on one of them through popup menus. init
 * pauses the game, sends a request built from the hero's position and facing, and shows a waiting
 * control. doing polls the map handler until the reply arrives, then replaces the waiting control
 * with a list that draws each row through drawLine and its header through drawLineCaption. The
 * flag inherited from Activity drives everything: keyPressed moves between the list (101), the
 * main menu (105), a submenu (FLAG_MENU_SUB) and a running sub module (111), and paint and doing
 * read the same flag.
 */
package activity.user.interaction;

import activity.Activity;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.Waiting;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.menu.PopupMenu;

import data.Ability;
import data.ClipImage;
import data.mirror.MapPlayer;
import data.team.TeamPlayers;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.InviteModule;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

/**
 * Acts as its own row and header painter, so the list control calls back into drawLine and
 * drawLineCaption for every row it shows.
 */
public class MirrorPlayer
    extends Activity
    implements ILineDraw,
               ILineCaption {

  private ListLine listLine;
  /**
   * Holds the handler's array as read in doing; a selected row index from listLine indexes it
   * directly.
   */
  private MapPlayer[] mapPlayers;
  private short mapPlayersCount;
  /**
   * Records which submenu is open (0 chat, 5 social, 10 combat), so keyPressed can tell what a
   * submenu choice means.
   */
  private int bigIndex;
  private static final int LIST_HEIGHT = 160;
  /**
   * The screen opened from a menu choice; it gets keys, updates and drawing only while flag is
   * 111.
   */
  private module.Module subModule;

  /**
   * The position of each entry is the index matched in keyPressed under flag 105, so reordering
   * the array means changing those branches too.
   */
  private String[] MENUS = {
       "查看", "聊天", "组队", "好友", "战斗", "社交"};
  private String[] MENUS_CHAT = {"私聊", "动作"};
  private String[] MENUS_SOCIAL = {"交易", "邀请公会", "黑名", "举报"};
  /**
   * In the bigIndex 10 branch each label gets the same option code by position: 切磋 1, 杀戮 3, 群殴 2,
   * 群杀 4.
   */
  private String[] MENUS_ROUND_CAPTAIN =
    {"切磋", "杀戮", "群殴", "群杀"};
  private String[] MENUS_ROUND =
    {"切磋", "杀戮"};
  private String[] MENUS_ROUND_CAPTAIN2 =
    {"杀戮", "群杀"};
  private String[] MENUS_ROUND2 =
    {"杀戮"};

  /**
   * Flag value meaning a submenu is open; it shares the numeric range of flag, so it must differ
   * from 100, 101, 103, 105 and 111.
   */
  private byte FLAG_MENU_SUB = 0;

  public void doing() {
    if (flag == 100) {
      // Clearing mapPlayersEnable before building the list means the list is built once per reply.
      if (ConnPool.getMapHandler().mapPlayersEnable) {
        ConnPool.getMapHandler().mapPlayersEnable = false;
        // Removes the Waiting control that init put on the stack.
        Controls.getInstance().popup();
        mapPlayersCount = ConnPool.getMapHandler().mapPlayersCount;
        mapPlayers = ConnPool.getMapHandler().mapPlayers;
        listLine = new PlayerListLine();
        ClipImage caption = new ClipImage(ImagesUtil.
                                          getAnimiCaption(),
                                          9);
        // The row count comes from the reply, so the list never asks drawLine for a row past the
        // received players.
        listLine.initLine(mapPlayersCount, true, true);
        listLine.setLineCaption(this);
        listLine.setCaption(caption, null);
        listLine.setLineDraw(this);
        Controls.getInstance().put(listLine);
        flag = 101;
      }
    }
    else if (flag == 111) {
      // While a sub module is open, it gets the update instead of the list.
      subModule.doing();
    }
  }

  public void init() {
    GameController.getInstance().setPause(true);
    Controls.getInstance().clean();
    // Cleared before sending the request, so doing waits for this reply rather than acting on a
    // flag left set earlier.
    ConnPool.getMapHandler().mapPlayersEnable = false;
    RoleHero hero = RoleContainer.getIns().getHero();
    // Shifting right by 4 divides the pixel position by 16, e.g. an x of 200 is sent as 12.
    ConnPool.getMapHandler().reqMapPlayers( (byte) (hero.getX() >> 4),
                                           (byte) (hero.getY() >> 4),
                                           hero.getDirectionFace());
    Controls.getInstance().put(new Waiting());
    flag = 100;
  }

  public void keyPressed(int key) {
    if (flag == 111) {
      KeyResult kr = subModule.keyPressed(key);
      // Button 1 closes the sub module. A value of -1 returns to the main menu; any other value
      // reopens whichever menu lastFlag recorded when the module was opened.
      if (kr.button == 1) {
        if (kr.value == -1) {
          Controls.getInstance().put(PopupMenu.getInstance1());
          flag = 105;
        }
        else {
          if (lastFlag == 105) {
            Controls.getInstance().put(PopupMenu.getInstance1());
          }
          else if (lastFlag == FLAG_MENU_SUB) {
            Controls.getInstance().put(PopupMenu.getInstance2());
          }
          flag = lastFlag;
        }
      }
    }
    else {
      KeyResult kr = Controls.getInstance().keyPressed(key);
      if (flag == 101) {
        // Button 1 on the list closes the whole screen; button 0 opens the main menu next to the
        // selected row.
        if (kr.button == 1) {
          Controls.getInstance().clean();
          destroy();
        }
        else if (kr.button == 0) {
          PopupMenu.getInstance1().init(MENUS, Consts.SCREEN_W >> 1,
                                        listLine.getCurrentY());
          Controls.getInstance().put(PopupMenu.getInstance1());
          flag = 105;
        }
      }
      else if (flag == 105) {
        if (kr.button == 1) {
          Controls.getInstance().popup();
          flag = 101;
        }else if (kr.button == 0) {
          // The index is the position in MENUS: 0 view, 1 chat submenu, 2 team invite, 3 add
          // friend, 4 combat submenu, 5 social submenu.
          int index = kr.value;
          if (index == 1) {
            Controls.getInstance().popup();
            PopupMenu.getInstance2().init(MENUS_CHAT,
                                          Consts.SCREEN_W >> 1,
                                          listLine.getCurrentY());
            Controls.getInstance().put(PopupMenu.getInstance2());
            bigIndex = 0;
            flag = FLAG_MENU_SUB;
          }
          else if (index == 0) {
            Controls.getInstance().popup();
            // The list keeps the order of mapPlayers, so the selected row maps straight to the
            // player it shows.
            MapPlayer mp = mapPlayers[listLine
                          .getSelectedIndex()];
            subModule = new EquipProp(mp.roleID, (byte) 0);
            // lastFlag stores 105 so that closing the module reopens the main menu.
            lastFlag = flag;
            flag = 111;
          }
          else if (index == 2) {
            Controls.getInstance().popup();
            MapPlayer mp = mapPlayers[listLine
                          .getSelectedIndex()];
            subModule = new InviteModule((byte) 2,
                                         mp.roleID, mp.playerName);
            lastFlag = flag;
            flag = 111;
          }
          else if (index == 3) {
            Controls.getInstance().popup();
            MapPlayer mp = mapPlayers[listLine
                          .getSelectedIndex()];
            subModule = new AddFriend((byte) 0,
                                      mp.roleID, mp.playerName);
            lastFlag = flag;
            flag = 111;
          }
          else if (index == 4) {
            Controls.getInstance().popup();
            MapPlayer mp = mapPlayers[listLine
                          .getSelectedIndex()];
            // Map type 6 offers only 杀戮. For the same race, the four-entry menu goes to a captain
            // whose team lacks this player, and everyone else gets 切磋 and 杀戮. For another race, a
            // captain gets 杀戮 and 群杀, and everyone else gets 杀戮 only.
            if(ConnPool.getMapHandler().changeMapType==6){
                PopupMenu.getInstance2().init(MENUS_ROUND2,
                    Consts.SCREEN_H >> 1, listLine.getCurrentY());
            } else if (RoleContainer.getIns().getHero().getAbility().race ==
                mp.race) {
              if (TeamPlayers.getInstance().isCaptain() &&
                  TeamPlayers.getInstance().getByRoleID(mp.roleID) == null)
                PopupMenu.getInstance2().init(MENUS_ROUND_CAPTAIN,
                                              Consts.SCREEN_W >> 1,
                                              listLine.getCurrentY());
              else
                PopupMenu.getInstance2().init(MENUS_ROUND,
                                              Consts.SCREEN_W >> 1,
                                              listLine.getCurrentY());
            } else {
              if (TeamPlayers.getInstance().isCaptain())
                PopupMenu.getInstance2().init(MENUS_ROUND_CAPTAIN2,
                                              Consts.SCREEN_W >> 1,
                                              listLine.getCurrentY());
              else
                PopupMenu.getInstance2().init(MENUS_ROUND2,
                                              Consts.SCREEN_W >> 1,
                                              listLine.getCurrentY());
            }
            Controls.getInstance().put(PopupMenu.getInstance2());
            bigIndex = 10;
            flag = FLAG_MENU_SUB;
          }
          //social
          else if (index == 5) {
            Controls.getInstance().popup();
            PopupMenu.getInstance2().init(MENUS_SOCIAL,
                Consts.SCREEN_W >> 1, listLine.getCurrentY());
            Controls.getInstance().put(PopupMenu.getInstance2());
            bigIndex = 5;
            flag = FLAG_MENU_SUB;
          }
        }
      }
      else if (flag == FLAG_MENU_SUB) {
        // Back on a submenu returns to the main menu instead of the list.
        if (kr.button == 1) {
          Controls.getInstance().popup();
          Controls.getInstance().put(PopupMenu.getInstance1());
          flag = 105;
        }
        else if (kr.button == 0) {
          int index = kr.value;
          // Negative values are ignored, which leaves the submenu open.
          if (index >= 0) {
            if (bigIndex == 0) {
              if (index == 0) { //私聊
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                ChatInput.setReceive(mp.roleID, mp.playerName);
                // Channel 3 with send tip 1 sets ChatInput up as a private message to this player;
                // the report branch below uses send tip 3 with the same channel.
                ChatInput.setSelectedChannel(3);
                ChatInput.setSendTip((byte) 1);
                ChatInput.getInstance().init();
                subModule = ChatInput.getInstance();
                lastFlag = flag;
                flag = 111;
              }
              else if (index == 1) { //动作
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                subModule = new ChatAction(mp.roleID,
                                           (byte) 3);
                lastFlag = flag;
                flag = 111;
              }
            }
            else if (bigIndex == 5) {
              //交易
              if (index == 0) {
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                subModule = new InviteModule((byte) 3,
                                             mp.roleID,
                                             mp.playerName);
                lastFlag = flag;
                flag = 111;
              }
              else if (index == 1) { //邀请公会
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                subModule = new InviteModule((byte) 0,
                                             mp.roleID,
                                             mp.playerName);
                lastFlag = flag;
                flag = 111;
              }
              else if (index == 2) { //黑名
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                subModule = new AddFriend((byte) 1,
                                          mp.roleID, mp.playerName);
                lastFlag = flag;
                flag = 111;
              }
              else if (index == 3) { //举报
                Controls.getInstance().popup();
                MapPlayer mp = mapPlayers[listLine
                    .getSelectedIndex()];
                ChatInput.setReceive(mp.roleID, mp.playerName);
                ChatInput.setSelectedChannel(3);
                ChatInput.setSendTip((byte) 3);
                ChatInput.getInstance().init();
                subModule = ChatInput.getInstance();
                lastFlag = flag;
                flag = 111;
              }
            }
            else if (bigIndex == 10) {
              // Turns the position in whichever round menu was shown into an option code. Example:
              // same race with the captain menu, index 2 (群殴), gives option 2; a different race
              // with index 1 (群杀) gives 4. An index with no match leaves option 0.
              byte option = 0;
              MapPlayer mp = mapPlayers[listLine
                             .getSelectedIndex()];
              if(ConnPool.getMapHandler().changeMapType==6){
                if (index == 0){
                  option = 3;
                }
              } else if (RoleContainer.getIns().getHero().getAbility().race ==
                  mp.race) {
                //我方
                if (index == 0)
                  option = 1;
                else if (index == 1)
                  option = 3;
                else if (index == 2)
                  option = 2;
                else if (index == 3)
                  option = 4;
              }
              else {
                //敌对阵营
                if (index == 0)
                   option = 3;
                 else if (index == 1)
                   option = 4;
              }
              // InviteModule type 1 carries the chosen option for the fight request.
              subModule = new InviteModule((byte) 1,
                  mp.roleID, mp.playerName, option);
              lastFlag = flag;
              flag = 111;
            }
          }
        }
      }
      else if (flag == 103) {
        if (kr.button == 1) {
          Controls.getInstance().popup();
          flag = 101;
        }
      }
    }
  }

  public void paint(Graphics g) {
    Controls.getInstance().draw(g);
    // Buttons stay hidden while waiting for the reply; the sub module is drawn last so it covers
    // the list and menus.
    if (flag != 100) {
      ImagesUtil.drawButtons(g);
    }
    if (flag == 111) {
      subModule.draw(g);
    }
  }

  public void drawLine(Graphics g, int i, int x,
                       int y) {
    // i is a row index from the list, bounded by mapPlayersCount set in doing.
    MapPlayer mp = mapPlayers[i];
    int rx = 0;
    // A nonzero option puts a camp icon before the name, picked by race minus 1, and moves the
    // name 16 pixels to the right.
    if(ConnPool.getMapHandler().mapPlayersOption!=0){
      // (fontHeight - 15) / 2 centres a 15-pixel icon in the row; for example, a font height of 25
      // gives an offset of 5.
      ImagesUtil.drawWarCampIcon(g,x,y+(Util.fontHeight-15)/2,(byte)(mp.race-1));
      HighGraphics.clipScreen(g);
      rx = 16;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(mp.playerName);
    // A kill value of 1 appends "(*)" to the name.
    if(mp.kill==1){//是mk
      sb.append("(*)");
    }
    // A red name overrides the profession colour.
    if(mp.redName==1){
      g.setColor(0xff0000);
      g.drawString(sb.toString(),x+rx,y,Graphics.TOP|Graphics.LEFT);
    }else{
      HighGraphics.drawString(g,sb.toString(),x + rx,
                  y,
                  Ability.getProfColor(mp.prof));
    }
    // The third column is either a race icon at x+120 or a faction name at x+100, matching the
    // header that drawLineCaption picks with the same test.
    if (ConnPool.getMapHandler().mapPlayersOption == 0)
    	ImagesUtil.drawRoleRace(g, mp.race, x + 120, y + (Util.fontHeight - 14) / 2,
				Graphics.LEFT | Graphics.TOP);
    else
      HighGraphics.drawString(g,
                              ConnPool.getMapHandler()
                              .mapPlayersFactionName[i],
                              x + 100, y,
                              0xffffff);
    // The level is drawn as digits at x+175, under header module 2.
    UIUtil.drawShuzi(g, 0, mp.level, x + 175,
                     y + (Util.fontHeight - 9) / 2);

    // State icons start at module 5 of the caption animation, so state 0 draws module 5 and state
    // 2 draws module 7.
    ImagesUtil.getAnimiCaption().drawModule(g, x + 225,
                                            y +
                                            (Util.fontHeight -
                                             11) / 2,
                                            mp.state + 5);
  }

  /**
   * Header column offsets must stay equal to the ones in drawLine, or the titles drift away from
   * their columns.
   */
  public void drawLineCaption(Graphics g, int x, int y) {
    AnimiModules animi = ImagesUtil.getAnimiLineCaption();
    animi.drawModule(g, x, y, 0);
    if(ConnPool.getMapHandler().mapPlayersOption==0){
      animi.drawModule(g,x +120,y,23);
    }else{
      animi.drawModule(g, x + 100, y, 11);
    }

    animi.drawModule(g, x + 175, y, 2);
    animi.drawModule(g, x + 225, y, 3);
    UIUtil.drawPressKey(g);
  }

  /**
   * Overrides getHeight so the list takes LIST_HEIGHT, 160 pixels.
   */
  private class PlayerListLine
      extends ListLine {
    protected int getHeight() {
      return LIST_HEIGHT;
    }
  }
}
