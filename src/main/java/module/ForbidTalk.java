/*
 * Builds a native LCDUI form, through HighScreen, for muting a player: target name, duration popup
 * and reason field. commandAction checks the reason, sends reqForbid with the chosen minutes and,
 * on OK or Cancel, hands the display back to the game canvas. keyPressed then reports the result:
 * 1 cancelled, 0 submitted, 2 still open.
 */
package module;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import common.KeyEvent;
import common.Keys;

import control.KeyResult;
import control.MessageBox;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.ConnPool;

import tool.HighScreen;

/**
 * 禁言面板。
 */
public class ForbidTalk extends Module implements CommandListener {

	/**
	 * Durations in minutes, in the same order as the popup entries: 10, 30, 60 (1 h), 480 (8 h),
	 * 1440 (24 h).
	 */
	private final static short[] times = { 10, 30, 60, 480, 1440 };

	private String roleName;
	private int roleID;
	private ChoiceGroup cg;
	private TextField tf;

	private boolean cancel;
	private boolean ok;

	public ForbidTalk(int roleID, String playerName) {
		HighScreen hs = HighScreen.getInstance();
		hs.deleteAll();
		hs.setTitle("禁言");
		roleName = playerName;
		this.roleID = roleID;
		hs.append(new StringItem("禁言对象：", playerName));
		cg = new ChoiceGroup("禁言时间：", ChoiceGroup.POPUP);
		cg.append("10分钟", null);
		cg.append("30分钟", null);
		cg.append("1小时", null);
		cg.append("8小时", null);
		cg.append("24小时", null);
		hs.append(cg);
		// The 50-character maximum gives the upper bound named in the label; the lower bound of 4
		// is checked in commandAction.
		tf = new TextField("禁言原因（4~50个字）：", "", 50, 2048);
		hs.append(tf);
		hs.append("禁言说明：\n为维护好管理员的公平公正性，请谨慎使用此禁言功能，否则将被取消管理员权限！");
		hs.addCommand(hs.getCOK());
		hs.addCommand(hs.getCCancel());
		hs.setCommandListener(this);
		MainMidlet.setDisplayCurrent(hs);
		cancel = false;
		ok = false;
	}

	@Override
	public void commandAction(Command cmd, Displayable displayable) {
		HighScreen hs = HighScreen.getInstance();
		if (cmd == hs.getCOK()) {
			// A too-short reason shows an Alert that returns to the form, and ok stays false, so
			// the form stays up.
			if (tf.getString().length() < 4) {
				MainMidlet.setDisplayCurrent(new Alert("提示：", "禁言原因不能少于4个字，请重新输入！", null,
						AlertType.WARNING), hs);
				return;
			}
			ok = true;
			ConnPool.getChatHandler().reqForbid(roleID, roleName, times[cg.getSelectedIndex()], tf.getString());
			MessageBox.getTip().initTip("禁言请求提交成功！");
		} else if (cmd == hs.getCCancel()) {
			cancel = true;
		}
		// After switching back to the canvas, the current key code is sent to it again, so the set
		// flag can be read through keyPressed.
		if (ok || cancel) {
			hs.deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
			KeyEvent ke = Keys.getCurrent();
			MainCanvas.getInstance().keyPressed(ke.keyCode);
		}
	}

	@Override
	public KeyResult keyPressed(int key) {
		return cancel ? new KeyResult(1) : (ok
				? new KeyResult(0) : new KeyResult(
						2));
	}

	/**
	 * Empty because the form is a native screen; nothing is drawn on the canvas while it is shown.
	 */
	@Override
	public void doing() {
	}

	@Override
	public void draw(Graphics g) {
	}

}
