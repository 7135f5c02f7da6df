package data.recharge;

import net.Packet;

public class SMSInfo {
	private String pn;
	private byte kind;
	private String[] smsNum;
	private String[] smsCode;
	private byte[] money;
	private short[] gameMoney;
	private short[] present;
	private String area;
	private String notice;
	private String service;
	/**
	 * @return the area
	 */
	public String getArea() {
		return area;
	}
	/**
	 * @return the gameMoney
	 */
	public short[] getGameMoney() {
		return gameMoney;
	}
	/**
	 * @return the kind
	 */
	public byte getKindCount() {
		return kind;
	}
	/**
	 * @return the money
	 */
	public byte[] getMoney() {
		return money;
	}
	/**
	 * @return the notice
	 */
	public String getNotice() {
		return notice;
	}
	/**
	 * @return the pn
	 */
	public String getPn() {
		return pn;
	}
	/**
	 * @return the present
	 */
	public short[] getPresent() {
		return present;
	}
	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}
	/**
	 * @return the smsCode
	 */
	public String[] getSmsCode() {
		return smsCode;
	}
	/**
	 * @return the smsNum
	 */
	public String[] getSmsNum() {
		return smsNum;
	}
	
	/**
	 * Reads name, entry count, then per entry number, code, money byte and two shorts, then area,
	 * notice and service. Order must match the server.
	 */
	public void read(Packet in) {
		pn = in.decodeString();
		// Signed byte count; values above 127 become negative and make allocation throw.
		kind = in.decodeByte();
		smsNum = new String[kind];
		smsCode = new String[kind];
		money = new byte[kind];
		gameMoney = new short[kind];
		present = new short[kind];
		for (int i = 0; i < kind; i++) {
			smsNum[i] = in.decodeString();
			smsCode[i] = in.decodeString();
			money[i] = in.decodeByte();
			gameMoney[i] = in.decodeShort();
			present[i] = in.decodeShort();
		}
		area = in.decodeString();
		notice = in.decodeString();
		service = in.decodeString();
	}
}
