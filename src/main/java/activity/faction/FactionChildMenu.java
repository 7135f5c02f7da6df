/*
 * Runs one of three faction screens, chosen by the constructor's type. Type 1 appoints a duty to a
 * member from a five-row list. Type 2 is a two-entry menu that pauses the game and opens
 * FactionNpc or FactionMember. Type 3 leaves the faction after a confirmation. init sets the
 * starting state in the inherited flag, keyPressed moves it forward through the Controls stack,
 * and doing() polls FactionHandler fields that network replies set.
 */
package activity.faction;

import activity.Activity;
import activity.TipActivity;
import activity.system.MainMenu;

import common.Consts;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.BaseLine;
import control.menu.MenuBox;

import data.faction.MemberInfo;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.FactionHandler;

import resource.ImagesUtil;

import tool.HighGraphics;

public class FactionChildMenu extends Activity {

	/**
	 * Row i of this list maps to entry i + 1 of handler.checkdutyKeys and checkdutyNames, so entry
	 * 0 is never offered.
	 */
	private FactionDutyLine listLine;
	private MenuBox menu;
	private FactionHandler handler = ConnPool.getFactionHandler();
	/**
	 * Ids for the type-2 MenuBox; keyPressed acts only on menu results 0 and 1.
	 */
	private byte[] MENUS = { 104, 105 };
	/**
	 * Type-3 state after the exit reply's tip; confirming it closes this screen and opens
	 * MainMenu.
	 */
	private byte FLAG_TIP2 = 7;
	private byte factionMenuType;
	private MemberInfo info;
	/**
	 * Index into handler.viewMemberInfos whose dutyID is overwritten when an appointment succeeds.
	 */
	private short selectindex;

	/**
	 * For types 2 and 3; type 1 reads info.name and info.id, so it needs the other constructor.
	 */
	public FactionChildMenu(byte type) {
		factionMenuType = type;
	}

	public FactionChildMenu(MemberInfo info, short index, byte type) {
		this.info = info;
		factionMenuType = type;
		this.selectindex = index;
	}

	/**
	 * Undoes the setPause(true) made before opening FactionNpc or FactionMember from the type-2
	 * menu.
	 */
	public void resume() {
		if (factionMenuType == 2) {
			GameController.getInstance().setPause(false);
		}
	}

	public void doing() {
		switch (factionMenuType) {
		case 1:
			if (flag == 100) {
				listLine = new FactionDutyLine();
				// Five rows of height 20, all five visible, selectable, without paging.
				listLine.initLine((short) 5, 0, 0, 20, (short) 5, true, false, false);
				listLine.setKeyListener(listLine);
				listLine.setSelectedIndex((short) 0);
				Controls.getInstance().put(listLine);
				flag = 101;
			}
			else if (flag == 106) {
				// Cleared at once so the reply is handled a single time; the popup removes the
				// Waiting control pushed with the request.
				if (handler.appointEnable) {
					handler.appointEnable = false;
					Controls.getInstance().popup();
					if (ConnPool.getFactionHandler().appointOption == 0) {
						// On success the local member copy gets the new duty key, so the list
						// shows the change without another request.
						ConnPool.getFactionHandler().viewMemberInfos[selectindex].dutyID = handler.checkdutyKeys[listLine
								.getSelectedIndex() + 1];
						this.show(new TipActivity("设置成功"));
						flag = 101;
					}
					else if (ConnPool.getFactionHandler().appointOption == 1) {
						this.show(new TipActivity(handler.appointDesc));
						flag = 101;
					}
				}
			}
			break;
		case 3:
			if (flag == 100) {
				// A duty key of 0 is treated as the leader, who gets a tip (state 103, which only
				// closes) instead of the exit query.
				if (handler.changenoticeDutyKey == 0) {
					MessageBox.getTip().initTip("会长不能退出公会!");
					Controls.getInstance().put(MessageBox.getTip());
					flag = 103;
				}
				else {
					MessageBox.getQuery().initQuery("确定要退出公会吗?这么做后你的公会贡献与公会荣誉将被清除。");
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
			}
			else if (flag == 106) {
				if (handler.exitEnable) {
					Controls.getInstance().popup();
					MessageBox.getTip().initTip(handler.exitDesc);
					Controls.getInstance().put(MessageBox.getTip());
					flag = FLAG_TIP2;
					// With exit option 1 the first tip is replaced by the same text in state 103,
					// so acknowledging it just closes; any other option keeps FLAG_TIP2 and leads
					// to MainMenu.
					if (handler.exitOption == 1) {
						Controls.getInstance().popup();
						MessageBox.getTip().initTip(handler.exitDesc);
						Controls.getInstance().put(MessageBox.getTip());
						flag = 103;
					}
				}
			}
			break;
		}
	}

	public void init() {
		switch (factionMenuType) {
		case 1:
			flag = 100;// 任命
			break;
		case 2:
			menu = new MenuBox(MENUS, MENUS.length);
			// The menu is registered with GameController and state 101 is entered at once, since
			// no network reply is awaited.
			GameController.getInstance().setMenuBox(menu);
			menu.setAnimiNone();
			menu.setSelect(true);
			flag = 101;
			break;
		case 3:
			flag = 100;// 退出公会
			break;
		}
	}

	public void keyPressed(int key) {
		// The top control gets the key first; button 0 is treated as confirm and button 1 as back.
		KeyResult kr = Controls.getInstance().keyPressed(key);
		switch (factionMenuType) {
		case 1:
			if (flag == 101) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					this.destroy();
					flag = 101;
				}
				else if (kr.button == 0) {
					// The duty shown uses the same +1 offset as the list, e.g. selected row 0
					// names checdutyNames[1].
					MessageBox.getQuery().initQuery("确认将" + info.name + "的职务设置为【"
							+ handler.checkdutyNames[listLine.getSelectedIndex() + 1] + "】");
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
				}
			}
			else if (flag == 104) {
				if (kr.button == 0) {
					Controls.getInstance().popup();
					ConnPool.getFactionHandler().reqAppoint(info.id,
							handler.checkdutyKeys[listLine.getSelectedIndex() + 1]);
					// State 106 shows a Waiting control until doing() sees appointEnable.
					Controls.getInstance().put(new Waiting());
					flag = 106;
				}
				else if (kr.button == 1) {
					Controls.getInstance().popup();
					flag = 101;
				}
			}
			else if (flag == 106) {
				// Back while waiting pops the Waiting control and returns to the list.
				if (Controls.getInstance().keyPressed(key).button == 1) {
					Controls.getInstance().popup();
					flag = 101;
				}
			}
			break;
		case 2:
			if (flag == 101) {
				// Key code 22 closes the menu, and -1 returns before reaching the menu.
				if (key == 22) {
					menu = null;
					this.destroy();
					return;
				}
				if (key == -1) {
					return;
				}
				byte menuResult = menu.keyPressed(key);
				if (menuResult == 0) {
					GameController.getInstance().setPause(true);
					show(new FactionNpc((byte) 4));
				}
				else if (menuResult == 1) {
					GameController.getInstance().setPause(true);
					show(new FactionMember((byte) 4));
				}
			}
			break;
		case 3:
			if (flag == 103) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					// Keys and controls are cleared before destroy so no leftover dialog or key
					// state reaches the next screen.
					Keys.cleanAll();
					Controls.getInstance().clean();
					destroy();
					flag = 101;
				}
			}
			else if (flag == 104) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					Keys.cleanAll();
					Controls.getInstance().clean();
					destroy();
				}
				else if (kr.button == 0) {
					Controls.getInstance().popup();
					Keys.cleanAll();
					Controls.getInstance().clean();
					// Cleared before the request so only the new reply sets it again for doing().
					handler.exitEnable = false;
					handler.reqExit();
					Controls.getInstance().put(new Waiting());
					flag = 106;
				}
			}
			else if (flag == FLAG_TIP2) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
					destroy();
					show(new MainMenu());
				}
			}
			break;
		}
	}

	public void paint(Graphics g) {
		switch (factionMenuType) {
		case 1:
			Controls.getInstance().draw(g);
			ImagesUtil.drawButtons(g);
			break;
		case 3:
			Controls.getInstance().draw(g);
			// The tip and query are drawn here as well as through the Controls stack, depending on
			// state.
			if (flag == 103) {
				MessageBox.getTip().draw(g);
			}
			if (flag == 104) {
				MessageBox.getQuery().draw(g);
			}
			break;
		}
	}

	/**
	 * A fixed five-row list of duty names, drawn inside a frame with a title.
	 */
	public class FactionDutyLine extends BaseLine {

		public void initLine(short count, int x, int y, int lineheight, short linemax, boolean canSelected,
				boolean isPage, boolean shortcutPage) {
			lineX = (short) x;
			lineY = (short) y;
			lineHeight = (byte) lineheight;
			lineOff = 0;
			selectedIndex = 0;
			lineCount = count;
			lineMax = (byte) linemax;
			// Total visible height is row height times visible rows, e.g. 20 * 5 = 100.
			linesHeight = (short) (lineheight * linemax);
			this.canSelected = canSelected;
			this.isPage = isPage;
			this.shortcutPage = shortcutPage;
		}

		public void draw(Graphics g) {
			ImagesUtil.drawSkillFrame(g, 24, 18, 273, 180, 0, 178);
			HighGraphics.drawString(g, "请选择职务", Consts.HALF_SW, 30, 17, 0xffffff);
			// Rows sit 25 px apart from y = 60, so row 4 is at 160; only the selected row uses the
			// lighter fill.
			for (int i = 0; i < 5; i++) {
				if (i == this.selectedIndex) {
					ImagesUtil.drawSkillFrame(g, 84, i * 25 + 60, 144, 22, 0x604c6b);
				}
				else {
					ImagesUtil.drawSkillFrame(g, 84, i * 25 + 60, 144, 22, 0x423246);
				}
				StringBuffer sb = new StringBuffer();
				sb.append("【" + FactionChildMenu.this.handler.checkdutyNames[i + 1] + "】");
				HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, i * 25 + 62, 17, 0xffffff);

			}
		}
	}
}
