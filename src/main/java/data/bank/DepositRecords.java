/*
 * Decodes a count, that many deposit records, then the deposit and interest totals, and builds
 * display text for one chosen record.
 */
package data.bank;

import net.Packet;

import tool.MultiText;

public class DepositRecords {

	public int itemCount;
	public DepositRecord[] record;
	/** 总存款 */
	public int totalDeposit;
	/** 总利息 */
	public int totalInterest;

	public DepositRecords(Packet in) {
		itemCount = in.decodeInt();
		record = new DepositRecord[itemCount];
		for (int i = 0; i < itemCount; i++) {
			// Arguments evaluate left to right, so the packet order is id, principal, rate, start
			// time, end time, due flag.
			record[i] = new DepositRecord(in.decodeInt(), in.decodeInt(), in.decodeInt(), in.decodeString(), in.decodeString(), in.decodeByte());
		}
		totalDeposit = in.decodeInt();
		totalInterest = in.decodeInt();
	}

	public class DepositRecord {
		public int recordID;
		/** 本金  */
		public int money;
		/** 利率  0.01%为单位*/
		public int rate;
		public String beginTime;
		public String endTime;
		/**是否到期 1到期  */
		public byte canGet;

		public DepositRecord(int recordID, int money, int rate, String beginTime, String endTime,byte canGet) {
			this.recordID = recordID;
			this.money = money;
			this.rate = rate;
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.canGet = canGet;
		}
	}

	public String getRecord(int index) {
		StringBuffer sb = new StringBuffer();
		sb.append("【存款信息】");
		sb.append("/m");
		sb.append("本金：" + MultiText.getJinbiString(record[index].money));
		sb.append("/m");
		// Rate is in 0.01% units, so a stored 350 shows as "3.5%".
		sb.append("利率：" + record[index].rate / 100f + "%");
		sb.append("/m");
		sb.append("存入：" + getTime(record[index].beginTime));
		sb.append("/m");
		sb.append("到期：" + getTime(record[index].endTime));
		sb.append("/m");
		// The status line is colored 0xFFFF00 and reads due only when canGet is exactly 1.
		sb.append(MultiText.getColorString(0xFFFF00, "状态：" + (record[index].canGet == 1 ? "到期" : "未到期")));
		return sb.toString();
	}

	public String getDate(String time) {
		return time.substring(5, 10);
	}

	public String getTime(String time) {
		// Drops the last three characters of the time string; a string shorter than three
		// characters throws StringIndexOutOfBoundsException.
		return time.substring(0, time.length() - 3);
	}
}
