/*
 * Decodes an optional loan and counts its remaining time down from the moment of decoding.
 */
package data.bank;

import net.Packet;

/**
 * 银行贷款记录
 */
public class LoanRecord {

	public byte hasRecord;
	public int money;
	public int returnMoney;
	public int bigbao;
	/**距到期剩余秒数*/
	public int seconds;
	public int lastSeconds;
	public long lastTime;
	public int day;
	public int hour;
	public int minute;
	public int second;

	public boolean isTimeOut;

	public LoanRecord(Packet in) {
		hasRecord = in.decodeByte();
		if (hasRecord == 1) {
			money = in.decodeInt();
			returnMoney = in.decodeInt();
			bigbao = in.decodeInt();
			seconds = in.decodeInt();
			lastSeconds = seconds;
			lastTime = System.currentTimeMillis();
		}
	}

	public void getTime() {
		if (!isTimeOut) {
			// Recomputes from the decoded seconds and the elapsed wall time, then splits the
			// result, e.g. 90061 gives 1 day, 1 hour, 1 minute, 1 second; once it reaches zero the
			// fields stop updating.
			seconds = lastSeconds - (int) ((System.currentTimeMillis() - lastTime) / 1000);
			day = seconds / (24 * 3600);
			hour = seconds / 3600 % 24;
			minute = seconds / 60 % 60;
			second = seconds % 60;
			if (seconds <= 0) {
				isTimeOut = true;
			}
		}
	}
}
