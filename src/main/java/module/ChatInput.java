/*
 * Builds an input form on the shared HighScreen for one of three sends, chosen by the static
 * selectedChannel and sendTip: a normal chat message, a question to GM, or a player report.
 * setSelectedChannel, setReceive and setSendTip must be called before init, because init reads
 * them to decide which form to build. commandAction checks the input, calls the matching chat
 * handler request and hands the display back to MainCanvas. It then shows a tip, waits for a
 * server reply, or passes a key on to the canvas. While wait is set, doing polls the handler's
 * tipEnable and turns the reply into a tip; draw and keyPressed act only after the form has
 * closed.
 */
package module;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import control.KeyResult;
import control.MessageBox;

import data.team.TeamPlayers;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import net.ConnPool;

import resource.UIUtil;

import tool.HighScreen;

// 发送聊天信息
public class ChatInput extends Module implements CommandListener, ItemStateListener {

	/**
	 * Lazily created by getInstance, so fields such as lastWord and lastChoice keep their values
	 * from one opening of the form to the next.
	 */
	private static ChatInput instance;

	public static ChatInput getInstance() {
		return instance == null ? instance = new ChatInput() : instance;
	}

	/**
	 * The first two entries are titles, and channel names start at index 2, which is why
	 * getIndexByChannel results get 2 added.
	 */
	public static final String[] MENUS = { "聊天室", "开始聊天", "世界频道", "阵营频道", "队伍频道",
			"公会频道", "私人频道" };

	private static final String[] FACE_LIST = { "无表情", "开心", "狡猾", "哭泣", "爱慕", "郁闷",
			"愤怒", "疑惑", "害羞", "悲惨", "呕吐" };

	// 举报类型
	public static final String[] reportReason = { "请选择", "外挂", "骚扰", "诈骗", "管理员", "其它" };
	// 举报类型对应发送给服务器的值
	public static final byte[] reportReasonPosition = { 0, 1, 2, 3, 5, 4 };

	public static short ITEM_HAOJIAO = 4611;

	// 记录上一次输入的内容信息
	public String lastWord = "";
	// 每句聊天的最大字符
	private static int CONTENT_MAX = 40;
	// 选中的频道ID
	private static int selectedChannel = 1;

	/**
	 * Set by setReceive. receiveID goes out with private messages and reports, and is replaced by
	 * -1 when the player edits the receiver name.
	 */
	private static String receiveName = "";
	private static int receiveID;
	/**
	 * 发送类型：1 普通消息，2 发送GM，3 举报
	 */
	private static byte sendTip;
	private TextField talkContent; // 对话内容
	private TextField telephone;
	/**
	 * True after a GM question or report is sent, and cleared by doing once the handler flags a
	 * reply.
	 */
	private boolean wait = false;
	private TextField type;

	/**
	 * Exists only for the normal message form; commandAction checks it for null because the GM and
	 * report forms never create it.
	 */
	public ChoiceGroup setType;
	private ChoiceGroup setType1;
	private ChoiceGroup setType2;
	private TextField receiveItem;// 接收人
	public ChoiceGroup channelList;
	private ChoiceGroup setType3;

	private ChatInput() {
	}

	public void init() {
		isReturn = false;
		HighScreen hs = HighScreen.getInstance();
		hs.deleteAll();
		// The GM and report forms both need channel 3; any other mix of channel and sendTip falls
		// through to the normal message form.
		if (selectedChannel == 3
				&& sendTip == 2) {
			telephone = new TextField("联系方式", "", 15, 128);
			type = new TextField("机型　　", "", 15, 2048);

			// Copies the handler's question type names; the selected index is later used on the
			// parallel nums array when the question is sent.
			String[] names = new String[ConnPool.getChatHandler().size];
			for(int i = 0; i < names.length; i++){
				names[i] = ConnPool.getChatHandler().names[i];
			}
			setType1 = new ChoiceGroup("问题类型:",
					Choice.POPUP,
					names, null);
			hs.append(setType1);
			hs.append(type); 
			hs.append(telephone);

			// 问题详情
			talkContent = new TextField("问题详情", "", CONTENT_MAX,
					2048);
			hs.append(talkContent);
			hs.append("接收人 ：" + receiveName);

		} else if (selectedChannel == 3
				&& sendTip == 3) {// 如果是举报，改变关联内容
			hs.setTitle("举报");
			setType2 = new ChoiceGroup("举报类型:",
					Choice.POPUP,
					reportReason, null);
			hs.append(setType2);
			telephone = new TextField("您的联系方式（QQ,电话）（30个字符以内）：", "",
					30, 2048);
			hs.append(telephone);

			talkContent = new TextField("举报原因（50个字以内）:", "",
					50, 2048);
			hs.append(talkContent);
			setType3 = new ChoiceGroup("举报对象", Choice.EXCLUSIVE);
			setType3.append("名字: " + receiveName, null);
			// Holds a single preselected entry, so it only shows who is being reported.
			setType3.setSelectedIndex(0, true);
			hs.append(setType3);

		} else {
			// Channel 3 maps to index 4, plus 2 gives MENUS[6], the private channel name. The
			// field is prefilled with lastWord, which is non-empty only when the save box was
			// ticked last time.
			talkContent = new TextField("消息内容: "
					+ MENUS[getIndexByChannel(selectedChannel) + 2], lastWord,
					CONTENT_MAX, 2048);
			receiveItem = new TextField("接收人", receiveName, 20,
					2048);
			hs.append(talkContent);
			// The receiver field is always created, because commandAction reads it for every
			// normal send, but it is shown only on the private channel.
			if (selectedChannel == 3) {
				hs.append(receiveItem); // 私聊接收人对象
			}
			setType = new ChoiceGroup("", Choice.MULTIPLE);
			setType.append("保存消息内容", null);
			// Restores the save checkbox to the state it had when the form last closed.
			setType.setSelectedIndex(0, lastChoice);
			hs.append(setType);
		}
		hs.setCommandListener(this);
		hs.setItemStateListener(this);
		MainMidlet.setDisplayCurrent(hs);
	}

	public void doing() {
		// tipEnable is cleared just before each GM or report request, so only a reply that arrives
		// after the send sets it true again.
		if (wait && ConnPool.getChatHandler().tipEnable) {
			ConnPool.getChatHandler().tipEnable = false;
			if(sendTip == 2){
				MessageBox.getTip().initTip(ConnPool.getChatHandler().tipgm);
			}else if(sendTip == 3){
				MessageBox.getTip().initTip(ConnPool.getChatHandler().reportResult);
			}
			wait = false;
		}
	}

	// 频道ID转换为MENUS中频道名称的下标（需再加2）
	private int getIndexByChannel(int channel) {
		// A channel id not listed here keeps 0, which gives the world channel name.
		int i = 0;
		if (channel == 3) {  //私聊
			i = 4;
		} else if (channel == 4) { // 队伍
			i = 2;
		} else if (channel == 5) { // 公会
			i = 3;
		} else if (channel == 2) { // 阵营
			i = 1;
		} else if (channel == 1) { //	世界
			i = 0;
		}
		return i;
	}

	public boolean lastChoice;
	/**
	 * False while the form is on screen, and true once OK or Cancel has handed the display back to
	 * MainCanvas; draw and keyPressed depend on it.
	 */
	private boolean isReturn;

	public void commandAction(Command c, Displayable d) {
		String receivename = "";
		HighScreen hs = HighScreen.getInstance();
		// The GM and report forms have no receiver field, so receivename stays empty for them.
		if (sendTip != 2 && sendTip != 3) {
			receivename = receiveItem.getString();
		}
		if (c == HighScreen.getInstance().getCOK()) {
			String msg = talkContent.getString();
			if (sendTip == 2 || sendTip == 3) {
				// Index 0 of reportReason is the placeholder entry, so a report needs a real type
				// chosen first.
				if (sendTip == 3 && setType2.getSelectedIndex() == 0) {
					Alert at = new Alert("提示", "请选择举报类型", null,
							AlertType.ALARM);
					MainMidlet.setDisplayCurrent(at, hs);
					return;
				} else if (msg.length() == 0) {
					if (sendTip == 2) {
						Alert at = new Alert("提示", "请输入问题详情。", null,
								AlertType.ALARM);
						MainMidlet.setDisplayCurrent(at, hs);
						return;
					} else {
						Alert at = new Alert("提示", "请输入举报原因。", null,
								AlertType.ALARM);
						MainMidlet.setDisplayCurrent(at, hs);
						return;
					}
				}
			}

			if (msg.length() == 0) {
				Alert at = new Alert("提示", "请输入你想说的话。", null, AlertType.ALARM);
				MainMidlet.setDisplayCurrent(at, hs);
				return;
			} else if (setType != null && msg.length() != 0
					&& setType.isSelected(0)) {
				lastWord = msg;
			}
			// 如果私聊频道也没有输入接收人
			if (receivename.length() == 0 & selectedChannel == 3 
					& sendTip != 2 & sendTip != 3)
			{
				Alert at = new Alert("提示", "私人频道需要输入接收人", null, AlertType.ALARM);
				MainMidlet.setDisplayCurrent(at, hs);
				return;
			} 
			
			if (sendTip == 2) {         // 发送GM
				ConnPool.getChatHandler().tipEnable = false;
				ConnPool.getChatHandler().reqSendGM(type.getString(), ConnPool.getChatHandler().nums[setType1.getSelectedIndex()], 
						telephone.getString(), msg);
				ConnPool.getChatHandler().cleanQuestionlist();
			}else if (sendTip == 3){
				ConnPool.getChatHandler().tipEnable = false;
				// The report type is translated through reportReasonPosition, e.g. index 4 sends 5
				// and index 5 sends 4.
				ConnPool.getChatHandler().reqReport(receiveID, reportReasonPosition[setType2.getSelectedIndex()],
						telephone.getString(), msg);
			}else {
				// The face byte is always sent as 0.
				byte i = 0; // 表情
				if (selectedChannel == 3) { // 发送私人信息
					// If the player typed a different receiver, the stored ID no longer matches,
					// so -1 is sent together with the typed name.
					if (!receiveName.equals(receivename)) {// 接收人和传入的不一样
						receiveID = -1;
					}
					ConnPool.getChatHandler().reqSendPrivate(i, msg, receiveID,
							receivename);
				} else {// 非私人信息
					ConnPool.getChatHandler().reqSendMessage(
							(byte) selectedChannel, i, msg);
				}

			}
		} else if (c == HighScreen.getInstance().getCCancel()) {
			// Cancel resets sendTip, so the return path below passes a key to MainCanvas instead
			// of showing a tip.
			sendTip = 0;
		}

		// Failed checks above return early and leave the form open; only a send or a Cancel
		// reaches this point.
		if (c == HighScreen.getInstance().getCOK()
				|| c == HighScreen.getInstance().getCCancel()) {
			if(setType != null) {
				lastChoice = setType.isSelected(0);
				if (!lastChoice) {
					lastWord = "";
				}
				// setType is cleared and set to null so that the next init builds a fresh
				// checkbox.
				setType.setSelectedIndex(0, false);
				setType = null;
			}
			hs.deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
			isReturn = true;
			// 队伍 无人时返回
			if (selectedChannel == 4) {
				if (TeamPlayers.getInstance().getCount() == 0) {
					sendTip = 0;
				}
				// 公会时 无条件返回
			} else if (selectedChannel == 5) {
				sendTip = 0;
			}
			if (sendTip == 1) {
				MessageBox.getTip().initTip("消息已发送。");
			} else if (sendTip == 2) {
				wait = true;
			}else if(sendTip == 3){
				wait = true;
			} else {
				int key;
				if (c == HighScreen.getInstance().getCOK()) {
					// OK passes -21 and Cancel passes -22 to MainCanvas.keyPressed.
					key = -21;
				} else {
					key = -22;
				}
				MainCanvas.getInstance().keyPressed(key);
			}

		}
	}

	public void itemStateChanged(final Item item) {

	}

	public static void setSelectedChannel(int channelId) {
		selectedChannel = channelId;
	}

	/**
	 * A null name is stored as an empty string, so length and equals checks in commandAction stay
	 * valid.
	 */
	public static void setReceive(int receiveIds, String na) {
		ChatInput.receiveID = receiveIds;
		ChatInput.receiveName = na == null ? "" : na;
	}

	/**
	 * Draws nothing while the form is open. After it closes with sendTip above 0, it shows the
	 * waiting indicator while wait is set and the tip otherwise.
	 */
	public void draw(Graphics g) {
		if(isReturn){
			if(sendTip > 0) {
				if(!wait) {
					if(MessageBox.getTip() != null){
						MessageBox.getTip().draw(g);
					}
				} else {
					UIUtil.drawNetWaiting(g);
				}
			}
		}
	}

	/**
	 * Returns KeyResult(2) while the form is open. After it closes, keys go to the tip when
	 * sendTip is above 0, and KeyResult(1) is returned otherwise.
	 */
	public KeyResult keyPressed(int key) {
		if(isReturn) {
			if(sendTip > 0) {
				return MessageBox.getTip().keyPressed(key);
			}
		} else {
			return new KeyResult(2);
		}
		return new KeyResult(1);
	}

	public static void setSendTip(byte tip){
		sendTip = tip;
	}

}
