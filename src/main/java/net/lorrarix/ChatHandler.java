/*
 * Decodes chat replies into public fields and sends chat, emotion, history, report, GM and color
 * requests. Incoming messages are routed by parse and its private helpers to ChatRoom, TopMessage,
 * BottomMessage, DoingManager or EventManager. Several branches set an Enable flag after filling
 * their fields, but types 21 and 49 fill arrays without setting any flag. tipEnable is shared by
 * two reply types. The clean methods reset some of the stored results.
 */
package net.lorrarix;

import activity.user.interaction.ChatRoom;
import activity.user.sys.Setting;

import data.ChatChannel;
import data.Message;
import data.chat.Emotion;
import data.item.ItemValue;

import game.DoingManager;
import game.InteractiveTip;
import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;
import game.load.ChatEventDoing;
import game.message.BottomMessage;
import game.message.TopMessage;

import net.ConnPool;
import net.Encoder;
import net.Packet;

/**
 * 聊天包
 * 
 *
 */
public class ChatHandler extends Handler {
	/**
	 * 表情返回
	 */
	public boolean emotionEnable;
	/**
	 * 表情返回,表情的配置
	 */
	public Emotion emotion;

	/**
	 * 聊天返回
	 */
	public boolean sendMessageEnable = false;
	/**
	 * 聊天返回,成功或失败
	 */
	public byte sendMessageOption;

	/**
	 * 举报返回,提示
	 */
	public String reportResult;

	public boolean infoEnable;
	/**
	 * 信息数量
	 */
	public byte infoCount;
	/**
	 * Parallel arrays of length infoCount, filled from type 21.
	 */
	public byte[] infoID;
	public String[] infoPrefix;
	public String[] infoPostfix;

	/**
	 * itemValue is replaced only on option 0 and cleared by cleanItem.
	 */
	public boolean itemEnable;
	public byte itemOption;
	public ItemValue itemValue;

	/**
	 * tipEnable is also raised by type 37, which fills reportResult instead, so whoever checks the
	 * flag must know which string changed.
	 */
	public String tipgm;
	public boolean tipEnable;

	public byte size;
	public byte[] nums;
	/**
	 * 问题名称
	 */
	public String[] names;
	public boolean questionlistEnable;
	/**
	 * 管理员列表
	 */
	public String[] GMList;
	/**
	 * Parallel to GMList and filled by type 49, which sets no flag.
	 */
	public byte[] GMOnline;
	public byte[] GMPro;

	public String displayTip;
	public boolean displayEnable;
	public byte displayOption;

	public boolean historyEnable;
	public int historyTotalCount;
	public byte historyPageCount;
	public int[] historySendID;
	public String[] historySendName;
	public String[] historyMessages;

	public boolean colorsetEnable;
	public byte colorsetOption;
	public String colorsetTip;

	/**
	 * 构造方法
	 * @param procotolType protrocol类型
	 */
	public ChatHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	/**
	 * 包解析
	 * @param in 输入数据包
	 */
	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 1:
			// 请求表情
			emotion = new Emotion(option, in);
			emotionEnable = true;
			break;
		case 4:
			sendMessageOption = option;
			sendMessageEnable = true;
			// The tip is always read; only a positive option shows it in TopMessage.
			String tip = in.decodeString();
			if (option > 0) {
				TopMessage.getInstance().add(tip);
			}
			break;
		case 5:
			resReceiveMessage(option, in);
			break;
		case 17:
			resReceiveOfflineMessage(in.getOption(), in);
			break;
		case 21:
			// The count is a signed byte; a negative value makes the array allocation throw.
			infoCount = in.decodeByte();
			infoID = new byte[infoCount];
			infoPrefix = new String[infoCount];
			infoPostfix = new String[infoCount];
			for (int i = 0; i < infoCount; i++) {
				infoID[i] = in.decodeByte();
				infoPrefix[i] = in.decodeString();
				infoPostfix[i] = in.decodeString();
			}
			break;
		case 19:
			displayOption = option;
			displayTip = in.decodeString();
			displayEnable = true;
			break;
		case 23:
			itemOption = option;
			if (option == 0) {
				// The item record is present only when option is 0.
				itemValue = ItemValue.read(in);
			}
			itemEnable = true;
			break;
		case 7:
			// historyTotalCount is the overall total; historyPageCount sizes the three arrays for
			// this page only.
			historyTotalCount = in.decodeInt();
			historyPageCount = in.decodeByte();
			historySendID = new int[historyPageCount];
			historySendName = new String[historyPageCount];
			historyMessages = new String[historyPageCount];
			for (byte i = 0; i < historyPageCount; i++) {
				// This byte is read and dropped only to keep the stream aligned with the fields
				// that follow.
				@SuppressWarnings("unused")
				byte sort = in.decodeByte();
				historySendID[i] = in.decodeInt();
				historySendName[i] = in.decodeString();
				String msg = in.decodeString();
				historyMessages[i] = msg;
			}
			historyEnable = true;
			break;
		case 33:
			tipgm = in.decodeString();
			tipEnable = true;
			break;
		case 35:
			// This assigns the field size, which cleanQuestionlist later resets to 0.
			size = in.decodeByte();
			nums = new byte[size];
			names = new String[size];
			for (short i = 0; i < size; i++) {
				nums[i] = in.decodeByte();
				names[i] = in.decodeString();
			}
			questionlistEnable = true;
			break;
		case 37:
			reportResult = in.decodeString();
			tipEnable = true;
			break;
		case 49:
			// This local short shadows the field size from here to the end of the switch, and the
			// GM count is read as a short, unlike the other counts.
			short size = in.decodeShort();
			GMList = new String[size];
			GMOnline = new byte[size];
			GMPro = new byte[size];
			for (int i = 0; i < size; i++) {
				GMList[i] = in.decodeString();
				GMOnline[i] = in.decodeByte();
				GMPro[i] = in.decodeByte();
			}
			break;
		case 39:
			colorsetOption = option;
			colorsetTip = in.decodeString();
			colorsetEnable = true;
			break;
		case 41:
			String tips = in.decodeString();
			TopMessage.getInstance().add(tips);
			break;
		case 25:
			// in.getOption() returns the same byte already held in option.
			resEventTip(in.getOption(), in);
			break;
		}
	}

	/**
	 * 禁言请求
	 * @param time
	 * @param roleName
	 * @param roleID
	 * @param reason
	 */
	public void reqForbid(int roleID, String roleName, short time, String reason) {
		// Wire order is roleID, roleName, time, reason, which differs from the javadoc order.
		Packet out = new Packet();
		out.setOption((byte) 0);
		out.setType(40);
		out.enter(roleID);
		out.enter(roleName);
		out.enter(time);
		out.enter(reason);
		send(out);
	}

	/**
	 * No body; the option is fixed at 0.
	 */
	public void reqGMList() {
		Packet out = new Packet();
		out.setOption((byte) 0);
		out.setType(48);
		send(out);
	}

	/**
	 * 发送聊天颜色请求
	 * @param color 颜色
	 */
	public void reqColorUse(int color) {
		Packet out = new Packet();
		out.setOption((byte) 0);
		// Type 38 with option 0 applies a color, while reqColorSet uses option 1 with an index and
		// a color.
		out.setType(38);
		out.enter(color);
		send(out);
	}

	/**
	 * 设置聊天颜色请求
	 * @param index 颜色序号
	 * @param colorset 颜色
	 */
	public void reqColorSet(byte index, int colorset) {
		Packet out = new Packet();
		out.setOption((byte) 1);
		out.setType(38);
		out.enter(index);
		out.enter(colorset);
		send(out);
	}

	/**
	 * 接收聊天事件回馈
	 * @param option
	 * @param in
	 */
	private void resEventTip(byte option, Packet in) {
		// All six fields are read before branching, so the packet is fully consumed whichever
		// branch runs.
		String tip = in.decodeString();
		byte rollmode = in.decodeByte();
		byte keypressoption = in.decodeByte();

		byte confirmmode = in.decodeByte();
		byte showmode = in.decodeByte();

		byte times = in.decodeByte();
		// rollmode 2 adds a scrolling entry as wide as the chat view. rollmode 0 repeats the tip
		// in TopMessage times times, and none if times is 0 or less. Any other rollmode goes to
		// events: confirmmode 0 makes a plain tip with the keypress option, and a positive
		// confirmmode makes a query. Example: rollmode 1, confirmmode 0, showmode 1 gives
		// createUserTip. A showmode other than 0 or 1 adds nothing.
		if (rollmode == 2) {
			ChatEventDoing ced = new ChatEventDoing((byte) 1, -1, "", tip, "",
					ChatRoom.getInstance().getViewW(), 0xffffff, false);
			DoingManager.getInstance().put(ced);
		} else if (rollmode == 0){
			for (int i = 0; i < times; i++) {
				TopMessage.getInstance().add(tip);
			}
		} else if (confirmmode == 0) {
			if (showmode == 0) {
				EventProxy et = EventProxy.createTip(tip);
				et.setKeypress(keypressoption);
				EventManager.getInstance().put(et);
			} else if (showmode == 1) {
				EventProxy et = EventProxy.createUserTip(tip);
				et.setKeypress(keypressoption);
				EventManager.getInstance().put(et);
			}
		} else if (confirmmode > 0) {
			if (showmode == 0) {
				EventProxy et = EventProxy.createGameQuery(tip,
						confirmmode);
				EventManager.getInstance().put(et);
			} else if (showmode == 1) {
				EventProxy et = EventProxy.createQuery(tip, confirmmode);
				EventManager.getInstance().put(et);
			}
		}
	}

	/**
	 * 发送物品传递请求
	 * @param chatchannel 频道代码
	 * @param itemid 物品id
	 */
	public void reqItem(byte chatchannel, int itemid) {
		Packet out = new Packet();
		out.setType(22);
		// Five bytes: one for the channel and four for the int item id.
		out.setBody(new byte[5]);
		out.enter(chatchannel);
		out.enter(itemid);
		send(out);
	}

	/**
	 * 发送展示请求
	 * @param option 展示类型
	 * @param itemid 物品id
	 * @param chatchannel 聊天频道
	 * @param infoindex
	 */
	public void reqDisplay(byte option, short itemid, byte chatchannel,
			byte infoindex) {
		Packet out = new Packet();
		out.setType(18);
		out.setOption(option);
		// Four bytes: two for the short item id, plus one for the channel and one for infoindex.
		out.setBody(new byte[4]);
		out.enter(itemid);
		out.enter(chatchannel);
		out.enter(infoindex);
		send(out);
	}

	/**
	 * 接收并处理离线信息请求
	 * @param option
	 * @param in
	 */
	private void resReceiveOfflineMessage(byte option, Packet in) {
		byte count = in.decodeByte();
		for (int i = 0; i < count; i++) {
			// The decoded channel is consumed, but every offline message is filed under channel 3.
			byte channel = in.decodeByte();

			int sendid = in.decodeInt();
			String sendname = in.decodeString();
			String content = in.decodeString();
			int color = in.decodeInt();

			StringBuffer sb = new StringBuffer();
			sb.append(content);
			Message message = new Message((byte) 3, sendid,
					sendname, sb.toString(), "", ChatRoom.getInstance().getViewW(),
					color);
			ChatRoom.getInstance().addMessage(3,
					message);

			StringBuffer sb1 = new StringBuffer();
			// The bottom-bar copy is prefixed with channel 3's name in 『』 and wrapped to the
			// BottomMessage width rather than the chat view width.
			sb1.append("『").append(ChatChannel.getName((byte) 3))
					.append("』");
			sb1.append(content);
			String strtemp = sb1.toString();
			Message message1 = new Message((byte) 3, sendid,
					sendname, strtemp, "", BottomMessage.getInstance().getW(),
					color);
			BottomMessage.getInstance().add(message1);
		}
		// The offline marker is raised only when at least one message arrived.
		if (count > 0) {
			ChatRoom.getInstance().setOfflineMessage(true);
		}
	}

	/**
	 * 请求清除历史信息
	 */
	public void reqCleanHistory() {
		Packet out = new Packet();
		out.setType(9);
		send(out);
	}

	/**
	 * 请求获得历史信息
	 * @param beginIndex
	 * @param pageCount
	 */
	public void reqHistory(int beginIndex, byte pageCount) {
		Packet out = new Packet();
		out.setType(6);
		// Five bytes: an int start index and a byte page count.
		out.setBody(new byte[5]);
		out.enter(beginIndex);
		out.enter(pageCount);
		send(out);
	}

	/**
	 * 接收并处理信息请求
	 * @param option
	 * @param in
	 */
	private void resReceiveMessage(byte option, Packet in) {
		byte receiveMessageChannel = in.decodeByte();
		// One byte is skipped to keep the stream aligned.
		in.decodeByte();
		int playerid = in.decodeInt();
		String name = in.decodeString();
		String receiveMessageText = in.decodeString();
		int color = in.decodeInt();

		Message m = new Message(receiveMessageChannel, playerid, name,
				receiveMessageText, "", ChatRoom.getInstance().getViewW(), color);
		// Every message goes into ChatRoom under its own channel; channel 0 is also shown in
		// TopMessage.
		ChatRoom.getInstance().addMessage(receiveMessageChannel, m);
		// 显示系统信息
		if (receiveMessageChannel == 0) {
			TopMessage.getInstance().add(
					receiveMessageText);
		} else {
			// check decides whether a bottom-bar copy is shown. With option 0 it needs the channel
			// setting to be 0, and with option 1 it needs getOpenReturnMoney to be 0. Any other
			// option never shows a copy.
			boolean check = false;
			if (option == 0) {
				if (Setting.getChannelSetting(receiveMessageChannel) == 0) {
					check = true;
				} else {
					check = false;
				}
			} else if (option == 1) {
				if (Setting.getOpenReturnMoney() == 0) {
					check = true;
				}else {
					check = false;
				}
			}
			if (check) {
				StringBuffer sb = new StringBuffer();
				sb.append("『")
						.append(ChatChannel.getName(receiveMessageChannel))
						.append("』");
				sb.append(receiveMessageText);
				Message m1 = new Message(receiveMessageChannel, playerid, name,
						sb.toString(), "", BottomMessage.getInstance().getW(),
						color);
				BottomMessage.getInstance().add(m1);
			}
		}
		
		// With option 0, a channel 3 or 4 message from someone other than the hero lights the
		// private or team indicator. With option 1, the private indicator lights when
		// getOpenReturnMoney is 0.
		if (option == 0) {
			if ((receiveMessageChannel == 3 || receiveMessageChannel == 4)
					&& playerid != RoleContainer.getIns().getHero().getId()) {
				if (receiveMessageChannel == 3) {
					InteractiveTip.getInstance().setPrivateMessage(true);
				} else {
					InteractiveTip.getInstance().setTeamMessage(true);
				}
			}
		} else if (option == 1) {
			if (Setting.getOpenReturnMoney() == 0) {
				InteractiveTip.getInstance().setPrivateMessage(true);
			}
		}
	}

	/**
	 * 发送信息
	 * @param option 频道
	 * @param face 表情
	 * @param message 信息
	 */
	public void reqSendMessage(byte option, byte face, String message) {
		byte[] bytes = Encoder.string2Bytes(message);
		Packet out = new Packet();
		out.setType(2);
		out.setOption(option);
		// The body is one face byte plus the encoded message bytes.
		out.setBody(new byte[1 + bytes.length]);
		out.enter(face);
		out.enter(bytes);
		send(out);
	}

	/**
	 * 发送私聊请求
	 * @param face 表情代码
	 * @param message 消息内容
	 * @param receiveid 目标id
	 * @param name 目标名称
	 */
	public void reqSendPrivate(byte face, String message, int receiveid,
			String name) {
		byte[] bytes = Encoder.string2Bytes(message);

		byte[] nbytes = Encoder.string2Bytes(name);
		Packet out = new Packet();
		out.setType(2);
		out.setOption((byte) 3);
		// Example: a 10-byte message and a 6-byte name give a 21-byte body: face, message, a
		// 4-byte receiver id, name.
		out.setBody(new byte[1 + bytes.length + 4 + nbytes.length]);
		out.enter(face);
		out.enter(bytes);
		out.enter(receiveid);
		out.enter(nbytes);
		send(out);
	}

	/**
	 * 发送表情请求
	 * @param channel 聊天信道
	 * @param type 表情类型
	 * @param emotion 表情代码
	 * @param selectedid 选中id
	 * @param receiveid 目标id
	 */
	public void reqSendEmotion(byte channel, byte type, byte emotion,
			byte selectedid, int receiveid) {
		Packet out = new Packet();
		out.setType(3);
		out.setOption(channel);
		out.enter(type);
		// Type 1 sends only the type byte; any other type adds emotion, selectedid and the int
		// receiveid.
		if (type != 1) {
			out.setBody(new byte[6]);
			out.enter(emotion);
			out.enter(selectedid);
			out.enter(receiveid);
		}
		send(out);
	}

	/**
	 * 发送GM问题
	 * @param platform 平台
	 * @param qtype 问题类型
	 * @param contact 联系方式
	 * @param content 问题内容
	 */
	public void reqSendGM(String platform, byte qtype, String contact,
			String content) {
		Packet out = new Packet();
		out.setType(32);
		// The strings are entered in this order with no preallocated body.
		out.enter(platform);
		out.enter(qtype);
		out.enter(contact);
		out.enter(content);
		send(out);
	}

	/**
	 * 发送问题清单请求
	 */
	public void reqQuestionList() {
		Packet out = new Packet();
		out.setType(34);
		send(out);
	}

	/**
	 * 清除历史聊天
	 */
	public void cleanHistory() {
		// Only the message texts are dropped; the sender IDs, names and counts keep their values.
		historyMessages = null;
	}
	
	/**
	 * 清除问题列表
	 */
	public void cleanQuestionlist() {
		// Resets the field size together with both arrays, so the list reads as empty.
		size = 0;
		nums = null;
		names = null;
	}

	/**
	 * 清除item
	 */
	public void cleanItem() {
		itemValue = null;
	}

	/**
	 * 发送举报
	 * @param roleid 
	 * @param type 类型
	 * @param phone 电话号码
	 * @param content 内容
	 */
	public void reqReport(int roleid, byte type, String phone, String content) {
		Packet out = new Packet();
		out.setType(36);
		// Wire order: role id, type, phone, content.
		out.enter(roleid);
		out.enter(type);
		out.enter(phone);
		out.enter(content);
		send(out);
	}
}
