/*
 * Handles recharge traffic. Request methods send packets with type codes from 4608 to 4616.
 * `parse` routes replies by type either into the `RechargeInfo` singleton or into public fields,
 * and sets a boolean flag after a card, activity or exchange reply has been processed.
 */
package net.lorrarix;

import data.recharge.RechargeInfo;

import net.ConnPool;
import net.Encoder;
import net.Packet;

public class RechargeHandler extends Handler {
	public RechargeHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}
	
	public boolean cardEnable;

	public String cardDes;
	
	public boolean activityEnable;

	public boolean exchange;

	/** 消息类型 */
	public byte option;

	/** 兑换后的元宝 */
	public int yuanbao;

	/** 兑换后的帐号金券 */
	public int jinquan;

	/** 描述 */
	public String des;

	@Override
	public void parse(Packet p) {
		switch (p.getType() & 0xff) {
			case 1 : {
				// Reply 1 is decoded entirely by `RechargeInfo` and sets no flag here.
				RechargeInfo.getIns().read(p);
			}
				break;
				
			case 3 : {
				cardDes = p.decodeString();
				cardEnable=true;
			}
				break;
				
			case 5 : {
				RechargeInfo.getIns().readActivity(p);
				activityEnable = true;
			}
				break;

			case 7 : {
				resExchange(p.getOption(), p);
			}
				break;
		}
	}

	public void reqNotify() {
		Packet p = new Packet();
		p.setType(4616);
		send(p);
	}

	public void reqExchange(int yuanbao) {
		Packet p = new Packet();
		p.setType(4614);
		p.enter(yuanbao);
		send(p);
	}

	/**
	 * Option 0 carries the new yuanbao and jinquan amounts as two ints, and option 1 carries a
	 * failure text. `exchange` is set for any option, so option must be checked first.
	 */
	public void resExchange(byte option, Packet p) {
		this.option = option;
		if (option == 0) { // 兑换成功
			yuanbao = p.decodeInt();
			jinquan = p.decodeInt();
		} else if (option == 1) { // 兑换失败
			des = p.decodeString();
		}
		exchange = true;
	}

	public void reqVersion(byte version) {
		Packet p = new Packet();
		p.setType(4608);
		byte[] data = new byte[] { version };
		p.setBody(data);
		send(p);
	}

	public void reqCardSend(int pid, short money, String cardID, String password) {
		Packet p = new Packet();
		p.setType(4610);
		byte[] bytes1 = Encoder.getBytes(cardID);
		byte[] bytes2 = Encoder.getBytes(password);
		// Six fixed bytes cover the int pid and the short money; the rest holds the encoded card
		// id and password.
		byte[] body = new byte[6 + bytes1.length + bytes2.length];
		p.setBody(body);
		p.enter(pid);
		p.enter(money);
		p.enter(bytes1);
		p.enter(bytes2);
		send(p);
	}
}
