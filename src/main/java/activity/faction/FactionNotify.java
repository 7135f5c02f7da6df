/*
 * Shows a faction's details fetched from the server and lets a member with duty key 0 edit the
 * faction memo or bulletin. init requests the details; doing() waits for them (state 100), builds
 * the wrapped texts and a scroll list, and enters browsing (state 101). The list calls drawLine
 * for each visible row. Key 21 opens a popup (state 105); picking an entry switches the display to
 * a text form. On OK, commandAction sends the edit (state FLAG_DOING), and doing() applies the
 * reply, restores the game canvas and shows a tip.
 */
package activity.faction;

import activity.Activity;
import activity.TipActivity;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.line.ILineDraw;
import control.line.PoorLine;
import control.menu.PopupMenu;

import data.ClipImage;
import data.faction.MyFactionInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.FactionHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.HighScreen;
import tool.MultiText;
import tool.Util;

public class FactionNotify extends Activity implements CommandListener, ILineDraw {

	/**
	 * Memo and manor text wrapped to 264 px; mtDesc1 holds the bulletin wrapped to the same width.
	 */
	private MultiText mtDesc;
	private MultiText mtDesc1;
	private MyFactionInfo info;
	private FactionPoorline line;
	private FactionHandler handler;

	private TextField descItem;
	/**
	 * Passed to reqEditBbs and checked in doing() to pick which text the server reply replaces.
	 */
	private byte option;

	/**
	 * Tip lines appended under the text field; their limits match the TextField sizes 20 and 50.
	 */
	private String[] INPUT_TIPS1 = { "【友情提示】", "请输入20字以内的公会简介" };

	private String[] INPUT_TIPS2 = { "【友情提示】", "请输入50字以内的公告" };

	private String[] MENUS = { "编辑简介", "编辑公告" };

	private byte FLAG_DOING = 7;

	private CaptionBack caption;

	public void doing() {
		if (flag == 100) {
			if (handler.viewDetailEnable) {
				handler.viewDetailEnable = false;
				this.info = handler.viewDetailInfo;
				StringBuffer mm = new StringBuffer();
				// An empty memo is skipped with its "/m" separator; the manor text is always
				// appended.
				if (!info.memo.equals("")) {
					mm.append("    " + info.memo);
					mm.append("/m");
				}
				mm.append(info.manor);
				mtDesc = MultiText.parse(mm.toString(), Util.MyFont, 264);
				mtDesc1 = MultiText.parse("    " + info.bbs, Util.MyFont, 264);

				int descLines = mtDesc.getLineCount();
				int bbsLines = mtDesc1.getLineCount();

				line = new FactionPoorline();
				// Rows 0 to 4 are fixed fields, then the memo lines, one heading row and the
				// bulletin lines; e.g. 3 memo and 2 bulletin lines give 3 + 6 + 2 = 11 rows.
				line.initLine((short) (descLines + 6 + bbsLines), Util.fontHeight, false, false, false);
				line.setLineDraw(this);
				Controls.getInstance().put(line);

				StringBuffer sb = new StringBuffer();
				sb.append(Consts.COLOR_STRING_LEFTSOFT).append("编辑公告；");
				sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
				StringBuffer sb1 = new StringBuffer();
				sb1.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
				// Only duty key 0 gets the edit soft-key hint, matching the check on key 21 in
				// keyPressedMain.
				if (handler.changenoticeDutyKey == 0) {
					UIUtil.initPressScroll(sb.toString());
				}
				else {
					UIUtil.initPressScroll(sb1.toString());
				}

				flag = 101;
			}
		}
		else if (flag == FLAG_DOING) {
			if (handler.editBbsEnable) {
				handler.editBbsEnable = false;
				// Edit option 0 means accepted: the local text is replaced and re-wrapped, and the
				// list is rebuilt with the new row count. Either outcome returns to the game
				// canvas and shows the server's message.
				if (handler.editBbsOption == 0) {
					if (option == 0) {
						info.bbs = descItem.getString();
						mtDesc1 = MultiText.parse("    " + info.bbs, Util.MyFont, 264);
					}
					else if (option == 1) {
						info.memo = descItem.getString();
						mtDesc = MultiText.parse("    " + info.memo, Util.MyFont, 264);
					}
					int descLines = mtDesc.getLineCount();
					int bbsLines = mtDesc1.getLineCount();

					line.initLine((short) (descLines + 6 + bbsLines), Util.fontHeight, false, false, false);
					HighScreen.getInstance().deleteAll();
					MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
					this.show(new TipActivity(handler.editBbsDesc));
					flag = 101;
				}
				else if (handler.editBbsOption == 1) {
					HighScreen.getInstance().deleteAll();
					MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
					this.show(new TipActivity(handler.editBbsDesc));
					flag = 101;
				}
			}
		}
	}

	public void init() {
		caption = new CaptionBack();
		caption.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 34), null);
		handler = ConnPool.getFactionHandler();
		// The reply is picked up by doing() through viewDetailEnable while the state is 100.
		handler.reqViewDetail();
		flag = 100;// 等待获得公会信息
	}

	public void keyPressed(int key) {
		if (flag == 101) {
			// 在此界面中对控制层的逻辑和现实层的逻辑做分离
			keyPressedMain(key);
		}
		else if (flag == 105) {
			// Button 1 closes the popup; button 0 carries the chosen entry index in kr.value.
			KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
			keyPressedMenu(kr);
		}
	}

	/**
	 * 编辑公告和简介的按钮事件
	 * 
	 * @param kr
	 */
	private void keyPressedMenu(KeyResult kr) {
		if (kr.button == 1) {
			flag = 101;
		}
		else if (kr.button == 0) {
			int index = kr.value;
			if (index == 0) {
				// 编辑简介
				option = 1;// 0为公告栏编辑 1为编辑简介
				// The current memo is the initial text, with a limit of 20 characters.
				descItem = new TextField("请输入公会简介内容:", handler.viewDetailInfo.memo, 20, 2048);
				HighScreen hs = HighScreen.getInstance();
				hs.deleteAll();
				hs.append(descItem);
				hs.append(INPUT_TIPS1[0]);
				hs.append(INPUT_TIPS1[1]);
				hs.setCommandListener(this);
				// The display moves from the game canvas to the form, and this object receives its
				// OK and Cancel commands.
				MainMidlet.setDisplayCurrent(HighScreen.getInstance());
			}
			else if (index == 1) {
				// 编辑公告
				option = 0;// 0为公告栏编辑 1为编辑简介
				descItem = new TextField("请输入公告内容:", handler.viewDetailInfo.bbs, 50, 2048);
				HighScreen hs = HighScreen.getInstance();
				hs.deleteAll();
				hs.append(descItem);
				hs.append(INPUT_TIPS2[0]);
				hs.append(INPUT_TIPS2[1]);
				hs.setCommandListener(this);
				MainMidlet.setDisplayCurrent(HighScreen.getInstance());
			}
		}
	}

	/**
	 * 文字滚动的页面的按钮事件
	 * 
	 * @param key
	 */
	private void keyPressedMain(int key) {
		KeyResult kr = Controls.getInstance().keyPressed(key);

		// Back clears every control and closes the screen; key 21 opens the edit popup only for
		// duty key 0.
		if (kr.button == 1) {
			Controls.getInstance().clean();
			destroy();
		}
		else if (key == 21) {
			if (ConnPool.getFactionHandler().changenoticeDutyKey == 0) {
				// The popup is placed 90 px above the bottom of the screen.
				PopupMenu.getInstance1().init(MENUS, 0, Consts.SCREEN_H - 90);
				flag = 105;
			}
		}
	}

	public void paint(Graphics g) {
		// Nothing is drawn until the detail reply has filled info.
		if (info != null) {
			caption.draw(g);
			UIUtil.drawSmallBox(g, 13, 42, 294, 160, 0x232d28, 0xff);
			Controls.getInstance().draw(g);
			if (flag == 105) {
				PopupMenu.getInstance1().draw(g);
			}
			UIUtil.drawPressScroll(g);
			ImagesUtil.drawButtons(g);
		}
	}

	/**
	 * The index picks what to draw: 0 to 4 are fixed fields, then the memo lines, the bulletin
	 * heading at memo count + 5, and the bulletin lines after it. Each value is drawn at 24 plus
	 * fontWidth times the label's character count.
	 */
	public void drawLine(Graphics g, int index, int linex, int liney) {
		if (info != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("[" + handler.changenoticeGuild + "]");

			StringBuffer sb1 = new StringBuffer();
			sb1.append(info.member + "/" + info.maxMember);
			if (index == 0) {
				HighGraphics.drawString(g, sb.toString(), 24, liney, 0xffffff);
			}

			if (index == 1) {
				HighGraphics.drawString(g, "等级: ", 24, liney, 0xc957);
				HighGraphics.drawString(g, info.level + "", 24 + Util.fontWidth * 3, liney, 0xffffff);

				HighGraphics.drawString(g, "人数: ", Consts.HALF_SW, liney, 0xc957);
				HighGraphics.drawString(g, sb1.toString(), Consts.HALF_SW + Util.fontWidth * 3, liney, 0xffffff);
			}

			if (index == 2) {
				HighGraphics.drawString(g, "会长: ", 24, liney, 0xc957);
				HighGraphics.drawString(g, info.leader, 24 + Util.fontWidth * 3, liney, 0xffd700);

			}

			if (index == 3) {
				HighGraphics.drawString(g, "当前积分: ", 24, liney, 0xc957);
				HighGraphics.drawString(g, info.score + "", 24 + Util.fontWidth * 5, liney, 0xffffff);

			}

			if (index == 4) {
				HighGraphics.drawString(g, "升级所需积分: ", 24, liney, 0xc957);
				HighGraphics.drawString(g, info.upScore + "", 24 + Util.fontWidth * 7, liney, 0xffffff);
			}

			int lineCount1 = mtDesc.getLineCount();
			for (int i = 0; i < lineCount1; i++) {
				if (index == i + 5)
					mtDesc.drawLine(g, i, 24, liney, 0xffffff);
			}
			if (index == lineCount1 + 5) {
				HighGraphics.drawString(g, "公会公告: ", 24, liney, 0xc957);
			}
			for (int i = 0; i < mtDesc1.getLineCount(); i++) {
				if (index == lineCount1 + 6 + i)
					mtDesc1.drawLine(g, i, 24, liney, 0xffffff);
			}

		}
	}

	public void commandAction(Command command, Displayable arg1) {
		if (command == HighScreen.getInstance().getCOK()) {
			// Empty input sends nothing: the canvas is restored, a tip is shown and the state
			// returns to browsing.
			if (descItem.getString().length() == 0) {
				HighScreen.getInstance().deleteAll();
				MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
				show(new TipActivity("请输入简介/公告内容"));
				flag = 101;
				return;
			}
			else {
				// The form stays displayed until doing() handles the reply and restores the
				// canvas.
				ConnPool.getFactionHandler().reqEditBbs(option, descItem.getString());
				flag = FLAG_DOING;
			}
		}
		else if (command == HighScreen.getInstance().getCCancel()) {
			// The state is left at 105, so the popup menu is visible again on the canvas.
			HighScreen.getInstance().deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
		}
	}

	/**
	 * When the list has rows, it answers key codes 0 and 2 at any position, 3 at the top and 1 at
	 * the bottom with button 2 instead of passing them to PoorLine.
	 */
	private class FactionPoorline extends PoorLine {
		public KeyResult keyPressed(int key) {
			if (lineCount > 0) {
				if (key == 3 && lineOff == 0) {
					return new KeyResult(2);
				}
				// The bottom is reached when the offset plus visible rows equals the row count,
				// e.g. offset 5 with 6 visible of 11 rows.
				if (key == 1 && lineOff + lineMax == lineCount) {
					return new KeyResult(2);
				}
				if (key == 0 || key == 2) {
					return new KeyResult(2);
				}
			}
			return super.keyPressed(key);
		}
	}
}
