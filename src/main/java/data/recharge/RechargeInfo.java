/*
 * Holds the SMS and card recharge options and the market-activity texts, shared through one lazily
 * created instance. The server packet is decoded by read, which compares its version byte with the
 * one kept in record store "121". A changed version is adopted and saved with the two protocol
 * strings and the two view flags, while an unchanged one reloads those stored values. The flag
 * setters save at once, and reqSMS sends a text message through the Wireless Messaging API and
 * reports the outcome in SMS_RESULT.
 */
package data.recharge;

import activity.system.Welcome;

import common.Consts;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.ConnPool;
import net.Packet;

import tool.StreamIO;

//市场活动 
public class RechargeInfo {
	private static RechargeInfo instance;
	//充值是否成功（0：未充值|1：充值成功|2：充值失败）
	public static int SMS_RESULT = 0;
	// 版本号
	private byte version = -1;
	// 短信支付
	private byte smsView;
	private String smsProtocol;
	private SMSInfo[] smsInfo;
	// 卡费支付
	private byte cardView;
	private String cardProtocol;
	private CardInfo[] cardInfo;
	private String activityCaption = "";
	private String activityIntroduction = "";
	
	private String activityDesc = "";
	
	/**
	 * Creates the instance on first call and loads the stored flags, protocols and version into
	 * it; after clean, the next call builds and loads a fresh one.
	 */
	public static RechargeInfo getIns() {
		if(instance == null) {
			instance = new RechargeInfo();
			instance.readUser();
		}
		return instance;
	}
	
	public static void clean() {
		instance = null;
	}
	
	/**
	 * The field order here must match the write order in saveUser; an exception returns with
	 * whatever fields were read so far.
	 */
	public void readUser() {
		try {
			RecordStore rs = RecordStore.openRecordStore("121", true);
			if (rs.getNumRecords() != 0) {
				
				// Only record 1 is used, the one saveUser adds to an empty store or overwrites
				// later.
				byte[] rmsData = rs.getRecord(1);
				StreamIO io = new StreamIO();
				io.setBody(rmsData);
				if (rmsData != null && rmsData.length > 0) {
					smsView = io.decodeByte();
					smsProtocol = io.decodeString();
					cardView = io.decodeByte();
					cardProtocol = io.decodeString();
					version = io.decodeByte();
				}
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * 发送充值请求
	 * @param pid
	 * @param money
	 * @param cardID
	 * @param password
	 */
	public void reqCardSend(int pid, short money, String cardID, String password) {
		ConnPool.getRechargeHandler().reqCardSend(pid, money, cardID, password);
	}
	
	public void reqSMS(String num, String value) {
		MessageConnection mc = null;
		// Reset before sending so a caller polling SMS_RESULT sees 0 until this send succeeds (1)
		// or any exception occurs (2).
		SMS_RESULT = 0;
	    try { 
		      mc = (MessageConnection) Connector.open("sms://" + num); 
		      TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE); 
		      tm.setAddress("sms://" + num); 
		      tm.setPayloadText(value); 
		      mc.send(tm); 
		      SMS_RESULT = 1;
	    } catch (Exception e) { 
	    	SMS_RESULT = 2;
	    }finally{
	    	if(mc != null) {
				 try {
					 mc.close();
				 } catch (IOException e1) {
					 e1.printStackTrace();
				 }
			}
	    }
	}
	
	private void saveUser() {
		StreamIO si = new StreamIO();
		// 短信支付
		si.enter(smsView);
		si.enter(smsProtocol);
		// 卡费支付
		si.enter(cardView);
		si.enter(cardProtocol);
		si.enter(version);
		byte[] data = si.getTrimBody();
		try {
			RecordStore rs = RecordStore.openRecordStore("121", true);
			// The first record added to an empty store gets ID 1, which readUser and later saves
			// then use.
			if(rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}
			else {
				rs.setRecord(1,data,0,data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Decoding order follows the packet: version, SMS entry count and entries, SMS protocol, card
	 * entry count and entries, card protocol.
	 */
	public void read(Packet in) {
		byte tempVersion = in.decodeByte();
		
		byte smsSize = in.decodeByte();
		smsInfo = new SMSInfo[smsSize];
		for (int i = 0; i < smsSize; i++) {
			smsInfo[i] = new SMSInfo();
			smsInfo[i].read(in);
		}
		smsProtocol = in.decodeString();
		
		byte cardSize = in.decodeByte();
		cardInfo = new CardInfo[cardSize];
		for(int i = 0 ; i < cardSize ; i++) {
			cardInfo[i] = new CardInfo();
			cardInfo[i].read(in);
		}
		cardProtocol = in.decodeString();
		// A new version stores the just-decoded protocols. The same version calls readUser, which
		// replaces the decoded protocols and the view flags with the stored ones. Because version
		// starts at -1 and is only loaded from a stored record, with no record any version other
		// than -1 counts as new.
		if(tempVersion != version) {
			version = tempVersion;
			saveUser();
		} else {
			readUser();
		}
	}
	
	/**
	 * @return the version
	 */
	public byte getVersion() {
		return version;
	}
	
	/**
	 * @return the cardView
	 */
	public byte getCardView() {
		return cardView;
	}
	/**
	 * @param cardView the cardView to set
	 */
	public void setCardView(byte cardView) {
		this.cardView = cardView;
		saveUser();
	}
	/**
	 * @return the smsView
	 */
	public byte getSmsView() {
		return smsView;
	}
	/**
	 * @param smsView the smsView to set
	 */
	public void setSmsView(byte smsView) {
		this.smsView = smsView;
		saveUser();
	}
	/**
	 * @return the cardProtocol
	 */
	public String getCardProtocol() {
		return cardProtocol;
	}
	/**
	 * @return the smsProtocol
	 */
	public String getSmsProtocol() {
		return smsProtocol;
	}
	
	/**
	 * The entry arrays stay null until read has run, so these accessors and the size getters need
	 * read first.
	 */
	public SMSInfo getSMSInfoAt(int index){
		return smsInfo[index];
	}
	
	public CardInfo getCardInfoAt(int index){
		return cardInfo[index];
	}
	
	/**
	 * @return the smsInfo
	 */
	public int getSMSSize() {
		return smsInfo.length;
	}
	
	/**
	 * @return the cardInfo
	 */
	public int getCardSize() {
		return cardInfo.length;
	}

	public String getActivityCaption() {
		return activityCaption;
	}

	public String getActivityDesc() {
		return activityDesc;
	}
	
	public String getActivityIntroduction() {
		return activityIntroduction;
	}

	/**
	 * Reads three strings in this order: caption, introduction, description.
	 */
	public void readActivity(Packet in) {
		activityCaption = in.decodeString();
		activityIntroduction = in.decodeString();
		activityDesc = in.decodeString();
	}
	
	/**
	 * @param areaId : 区ID
	 */
	public static String getEif(String areaId) {
		// Builds a five-digit zero-padded channel from the absolute COCODE, then appends "04", the
		// area ID, the first character of Welcome.userID and Welcome.account. For example, COCODE
		// 37 and area "12" give "00037" + "04" + "12" + that character + account. Welcome.userID
		// must be non-empty.
		StringBuffer sb = new StringBuffer();
		String channel = "";
		short code = Consts.COCODE;
        if(code < 0){ code = (short)(0 - code); }
		if(code < 10){
			channel = "0000" + code;
		} else if(code < 100) {
			channel = "000" + code;
		} else if(code < 1000) {
			channel = "00" + code;
		} else if(code < 10000) {
			channel = "0" + code;
		} else if(code > 99999) {
			channel = "00000";
		}
		sb.append(channel);
		sb.append("04");
		sb.append(areaId);
		char c = Welcome.userID.charAt(0);
		sb.append(c);
		sb.append(Welcome.account);
		return sb.toString();
	}
	
}
