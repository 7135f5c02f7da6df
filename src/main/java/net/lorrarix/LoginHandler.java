/*
 * Builds request packets for the login server and decodes its replies into public fields that
 * other code reads. Each req method fills a Packet with a type and usually a body sized to the
 * bytes it enters, then passes it to send. Replies arrive in parse, which switches on the reply
 * type, copies the payload into fields and then sets a matching Enable flag to show a result is
 * ready. Each reply type handled here is one above a request type sent here, for example 4 for
 * login and 5 for its reply. Some decoded values go into shared static fields of Consts and
 * WriteThread.
 */
package net.lorrarix;

import activity.system.Welcome;

import adapter.Adapters;

import com.morefuntek.MainMidlet;

import common.Consts;

import data.LoginNote;
import data.ServerList;

import net.ConnPool;
import net.Encoder;
import net.Packet;
import net.valroza.WriteThread;

import tool.RmsSetting;

/**
 * 登陆处理
 */
public class LoginHandler extends Handler {
	/**
	 * Number of notice entries; parse reads it and uses it to size bbsTitle and bbsText.
	 */
	public byte bbsSize;

	private String SmsNumber;// 绑手机目标
	private String bindCmd;// 绑定手机指令
	private String bindNote;// 直接发短信
	private String bindConfirm;// 绑定说明
	private String bindCompleteNote;// 绑定成功但不送券

	private String unbindCmd;// 解绑指令
	private String unBindNote;// 解绑说明
	private String unbindConfirm;// 解绑确认
	private String unBindCompleteNote;// 解绑完成提示

	private String findPwdCmd;// 找回密码指令
	private String findPwdNote;// 找回密码说明
	private String findPwdConfirm;// 找回密码确认
	private String findPwdCompleteNote;// 找回密码完成 APP发送短信

	/**
	 * Written by the register, login and connect-game-server replies.
	 */
	private byte isBind;// 是否绑定手机

	/**
	 * These Enable flags are set to true in parse, and nothing in this class sets them back to
	 * false.
	 */
	public boolean bindinfoEnable = false;

	public boolean userProtocolEnable;
	public String userProtocol;

	public boolean bbsEnable;
	public String[] bbsTitle;
	public String[] bbsText;

	public boolean registerEnable;
	public byte registerOption;

	public boolean loginEnable;
	public byte loginOption;

	public boolean connectGameServerEnable;
	public byte connectGameServerOption;
	public String gameServerIP;
	public int gameServerID;
	public byte gameServerReconn;
	public int gameServerLoginID;
	public String gameServerVerify;

	public boolean changePasswordEnable;
	public byte changePasswordOption;
	public String changePasswordDesc;

	public ServerList serverList;
	public LoginNote loginNote;

	/**
	 * The category goes to Handler, and the handler registers itself with ConnPool once it is
	 * built.
	 */
	public LoginHandler(final int category) {
		super(category);
		ConnPool.register(this);

	}

	@Override
	public void parse(final Packet data) {
		final byte option = data.getOption();
		// Masking with 0xff reads the type as unsigned, so a type byte of -1 becomes 255.
		final int type = data.getType() & 0xff;
		switch (type) {
		// Notice reply: a count, then title and text pairs, then three URLs written to shared
		// static Consts fields.
		case 0x01:
			// 公告说明
			bbsSize = data.decodeByte();
			bbsTitle = new String[bbsSize];
			bbsText = new String[bbsSize];
			for (int i = 0; i < bbsSize; i++) {
				bbsTitle[i] = data.decodeString();
				bbsText[i] = data.decodeString();
			}
			Consts.urlAddress = data.decodeString();
			Consts.urlExitAddress = data.decodeString();
			Consts.urlUpdate = data.decodeString();
			bbsEnable = true;
			break;
		case 0x03:
			// 注册选项 0=成功 2=账号重复 3=账号不合法 4=密码太短 5=密码不合法 其他=失败
			registerOption = option;
			// Only success carries the bind byte, server list and login note; on failure these
			// fields keep their earlier values.
			if (option == 0) {
				this.setIsBind(data.decodeByte());
				serverList = new ServerList(data);
				loginNote = new LoginNote(data);
			}
			registerEnable = true;
			break;
		case 0x05:
			// 登录选项
			loginOption = option;
			// Option 0 carries no payload. Options 1 to 3 share one decode through fall-through,
			// so option 1 runs the case 0x03 body. Any other nonzero option decodes nothing.
			if (option != 0) {
				switch (option) {
				case 0x01:
					// 该帐号已开通VIP，为您直接登录游戏
				case 0x02:
					// 绑定手机登录，直接进入游戏并获得相应奖励
				case 0x03:
					// 该手机已绑定其他账号请输入绑定账号密码
					this.setIsBind(data.decodeByte());
					serverList = new ServerList(data);
					loginNote = new LoginNote(data);
					break;
				}
			}
			loginEnable = true;
			break;
		case 0x07:
			// 连接游戏服 00成功 01无此游戏角色
			connectGameServerOption = option;
			// Option 0 decodes the game server address. Options 2, 3, 4 and 6 decode the bind byte
			// and the server list but no login note. Any other option decodes nothing.
			if (option == 0x00) {
				decodeGameServer(data);
			} else if (option == 0x02 || option == 0x03 || option == 0x04
					|| option == 0x06) {
				// 02: 无绑定数据 03:选择后直接登录 04:绑定数据有误请重新申请激活码绑定 06:请输入密码进行校验后绑定
				this.setIsBind(data.decodeByte());
				serverList = new ServerList(data);
			}
			connectGameServerEnable = true;
			break;
		case 0x09:
			// 修改密码选项 00成功 XX失败，byte,失败原因字符串 1 255
			changePasswordOption = option;
			// The option is a signed byte, so raw values 0x80 to 0xFF are negative here and no
			// description string is read for them.
			if (option > 0) {
				changePasswordDesc = data.decodeString();
			}
			changePasswordEnable = true;
			break;
		case 0x0b:
			// 绑定信息
			setSmsNumber(data.decodeString());

			// These reads must follow the payload order exactly; swapping two calls would put
			// every later string into the wrong field.
			setBindCmd(data.decodeString());
			setBindNote(data.decodeString());
			setBindConfirm(data.decodeString());
			setBindCompleteNote(data.decodeString());

			setUnbindCmd(data.decodeString()); // 解绑指令
			setUnBindNote(data.decodeString());// 解绑说明
			setUnbindConfirm(data.decodeString()); // 解绑确认
			setUnBindCompleteNote(data.decodeString());// 解绑完成

			setFindPwdCmd(data.decodeString()); // 找回密码指令
			setFindPwdNote(data.decodeString()); // 找回密码说明
			setFindPwdConfirm(data.decodeString()); // 找回密码确认
			setFindPwdCompleteNote(data.decodeString()); // 找回密码完成
			bindinfoEnable = true;
			break;
		// The decimal 19 is 0x13, the reply to request type 18.
		case 19:
			userProtocol = data.decodeString();
			userProtocolEnable = true;
			break;
		}
	}

	public void reqUserProtocol() {
		// The game connection is opened to MainMidlet.getIP() before the request is sent.
		ConnPool.getGameConn().open(MainMidlet.getIP(), false);
		final Packet p = new Packet();
		p.setType(18);
		this.send(p);
	}

	/**
	 * Clears only these large strings and arrays; the Enable flags and all other fields keep their
	 * values.
	 */
	public void clean() {
		changePasswordDesc = null;
		gameServerVerify = null;
		bbsTitle = null;
		bbsText = null;
	}

	public void reqChangePassword(final String account,
			final String password, final String password1,
			final String password2) {
		final byte[] bytes = Encoder.getBytes(account);
		final byte[] bytes1 = Encoder.getBytes(password);
		final byte[] bytes2 = Encoder.getBytes(password1);
		final byte[] bytes3 = Encoder.getBytes(password2);
		final Packet p = new Packet();
		p.setType(8);
		// The body is sized to exactly the four encoded strings, which are entered in the order
		// account, old password, then the two new ones.
		p.setBody(new byte[bytes.length + bytes1.length + bytes2.length
				+ bytes3.length]);
		p.enter(bytes);
		p.enter(bytes1);
		p.enter(bytes2);
		p.enter(bytes3);
		this.send(p);
	}

	public void reqConnectGameServer(final int id) {
		final Packet p = new Packet();
		p.setType(6);
		// Four bytes hold the single int id.
		p.setBody(new byte[4]);
		p.enter(id);
		this.send(p);
	}

	/**
	 * 连接游戏服
	 * 
	 * @param data
	 */
	private void decodeGameServer(final Packet data) {
		// 游戏服服务器ID
		gameServerID = data.decodeInt();
		final String ip = data.decodeString();
		final int port = data.decodeInt();
		// For example, host "a.b.c.d" with port 9000 gives "a.b.c.d:9000".
		gameServerIP = ip + ":" + port;
		// This writes a static field, so it affects every WriteThread user and not only this
		// handler.
		WriteThread.REDIRECT_PROTOCOL = data.decodeShort();
		gameServerReconn = data.decodeByte();
		gameServerLoginID = data.decodeInt();
		gameServerVerify = data.decodeString();
	}

	public void reqLogin(final String username, final String password,
			final int serverID) {
		// The username is stored in Welcome.userID before the packet is sent, even if the login
		// then fails.
		Welcome.userID = username;
		final byte[] bytes = Encoder.getBytes(username);
		final byte[] bytes1 = Encoder.getBytes(password);
		final Packet p = new Packet();
		p.setType(4);
		// The extra 7 bytes hold a 4-byte server id plus the wap setting and COCODE, which
		// together take the remaining 3 bytes.
		p.setBody(new byte[bytes.length + bytes1.length + 7]);
		p.enter(bytes);
		p.enter(bytes1);
		p.enter(serverID);
		p.enter(RmsSetting.getInstance().getWapNet());
		p.enter(Consts.COCODE);
		this.send(p);
	}

	public void reqRegister(final String account, final String password,
			final String password1) {
		final byte[] bytes = Encoder.getBytes(account);
		final byte[] bytes1 = Encoder.getBytes(password);
		final byte[] bytes2 = Encoder.getBytes(password1);
		Packet p = new Packet();
		p.setType(2);
		// The version is set to 5 only in this request.
		p.setVersion((byte) 5);
		byte[] handsetpro = Encoder.getBytes(Adapters.getInstance().getPlatform());
		// The 3 extra bytes carry the wap setting and COCODE, as in reqLogin, and the platform
		// string bytes follow them.
		p.setBody(new byte[bytes.length + bytes1.length + bytes2.length + 3
				+ handsetpro.length]);
		p.enter(bytes);
		p.enter(bytes1);
		p.enter(bytes2);
		p.enter(RmsSetting.getInstance().getWapNet());
		p.enter(Consts.COCODE);
		p.enter(handsetpro);
		this.send(p);
	}

	public void reqBbs() {
		final Packet p = new Packet();
		// COCODE is sent twice: cast to a byte as the option, and again in the 2-byte body.
		p.setOption((byte) Consts.COCODE);
		p.setType(0);
		p.setBody(new byte[2]);
		p.enter(Consts.COCODE);
		this.send(p);
	}

	public void reqBind() {
		// No body is set; the id and option are set to zero.
		Packet p = new Packet();
		p.setId(0);
		p.setOption((byte) 0);
		p.setType(0x0a);
		this.send(p);
	}

	public byte getBbsSize() {
		return bbsSize;
	}

	public void setBbsSize(final byte bbsSize) {
		this.bbsSize = bbsSize;
	}

	public void setSmsNumber(final String smsNumber) {
		SmsNumber = smsNumber;
	}

	/**
	 * Stays null until a 0x0b reply has been parsed.
	 */
	public String getSmsNumber() {
		return SmsNumber;
	}

	public void setIsBind(final byte isBind) {
		this.isBind = isBind;
	}

	/**
	 * Returns the byte from the most recent register, login or connect reply that carried one.
	 */
	public byte getIsBind() {
		return isBind;
	}

	public void setFindPwdCmd(final String findPwdCmd) {
		this.findPwdCmd = findPwdCmd;
	}

	public String getFindPwdCmd() {
		return findPwdCmd;
	}

	public void setUnbindCmd(final String unbindCmd) {
		this.unbindCmd = unbindCmd;
	}

	public String getUnbindCmd() {
		return unbindCmd;
	}

	public void setBindCmd(final String bindCmd) {
		this.bindCmd = bindCmd;
	}

	public String getBindCmd() {
		return bindCmd;
	}

	public void setBindCompleteNote(final String bindCompleteNote) {
		this.bindCompleteNote = bindCompleteNote;
	}

	public String getBindCompleteNote() {
		return bindCompleteNote;
	}

	public void setBindNote(final String bindNote) {
		this.bindNote = bindNote;
	}

	public String getBindNote() {
		return bindNote;
	}

	public void setUnBindNote(final String unBindNote) {
		this.unBindNote = unBindNote;
	}

	public String getUnBindNote() {
		return unBindNote;
	}

	public void setUnBindCompleteNote(final String unBindCompleteNote) {
		this.unBindCompleteNote = unBindCompleteNote;
	}

	public String getUnBindCompleteNote() {
		return unBindCompleteNote;
	}

	public void setFindPwdNote(final String findPwdNote) {
		this.findPwdNote = findPwdNote;
	}

	public String getFindPwdNote() {
		return findPwdNote;
	}

	public void setFindPwdCompleteNote(final String findPwdCompleteNote) {
		this.findPwdCompleteNote = findPwdCompleteNote;
	}

	public String getFindPwdCompleteNote() {
		return findPwdCompleteNote;
	}

	public void setFindPwdConfirm(final String findPwdConfirm) {
		this.findPwdConfirm = findPwdConfirm;
	}

	public String getFindPwdConfirm() {
		return findPwdConfirm;
	}

	public void setUnbindConfirm(final String unbindConfirm) {
		this.unbindConfirm = unbindConfirm;
	}

	public String getUnbindConfirm() {
		return unbindConfirm;
	}

	public void setBindConfirm(final String bindConfirm) {
		this.bindConfirm = bindConfirm;
	}

	/**
	 * Like the other bind, unbind and find-password texts, this is filled only by the 0x0b reply.
	 */
	public String getBindConfirm() {
		return bindConfirm;
	}

}
