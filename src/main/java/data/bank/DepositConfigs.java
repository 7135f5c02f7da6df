/*
 * Decodes a count followed by that many deposit options, each a term in days and a rate.
 */
package data.bank;

import net.Packet;

/**
 * 存款配置信息
 */
public class DepositConfigs {

	public int itemCount;
	public DepositConfig[] configs;

	public DepositConfigs(Packet in) {
		itemCount = in.decodeInt();
		configs = new DepositConfig[itemCount];
		for (int i = 0; i < itemCount; i++) {
			// Java evaluates arguments left to right, so days is read before rate.
			configs[i] = new DepositConfig(in.decodeInt(), in.decodeInt());
		}
	}

	public class DepositConfig {
		/** 存款天数 */
		public int days;
		/** 存款利率 */
		public int rate;

		public DepositConfig(int days, int rate) {
			this.days = days;
			this.rate = rate;
		}
	}
}
