/*
 * Decodes the loan options and lets callers list the distinct loan amounts, and then every option
 * for a chosen amount.
 */
package data.bank;

import net.Packet;

/**
 * 贷款配置信息
 */
public class LoanConfigs {

	private int itemCount;
	private LoanConfig[] configs;

	public LoanConfigs(Packet in) {
		itemCount = in.decodeInt();
		configs = new LoanConfig[itemCount];
		for (int i = 0; i < itemCount; i++) {
			configs[i] = new LoanConfig(in.decodeInt(), in.decodeInt(), in.decodeShort(), in.decodeInt(),in.decodeInt());
		}
	}

	/**
	 * Two passes: the first counts matches so the result array is sized exactly, the second copies
	 * them in packet order; with no match the result is an empty array.
	 */
	public LoanConfig[] getConfigs(int money) {
		int totle1 = 0;
		int totle2 = 0;
		for (int i = 0; i < itemCount; i++) {
			if (configs[i].money == money) {
				totle1++;
			}
		}
		LoanConfig[] lc = new LoanConfig[totle1];
		for (int i = 0; i < itemCount; i++) {
			if (configs[i].money == money) {
				lc[totle2] = configs[i];
				totle2++;
			}
		}
		return lc;
	}

	public int[] getMoneyType() {
		int[] temp = new int[itemCount];
		int totle = 0;
		for (int i = 0; i < itemCount; i++) {
			for (int j = 0; j < itemCount; j++) {
				// Takes the first amount not yet collected; because temp starts zero-filled, an
				// amount of 0 counts as already present and is never listed.
				if (!isIn(configs[j].money, temp)) {
					temp[i] = configs[j].money;
					break;
				}
			}
		}
		for (int i = 0; i < temp.length; i++) {
			if (temp[i] != 0) {
				totle++;
			}
		}
		// Collected amounts form a prefix of temp, so copying the leading nonzero count keeps them
		// in first-seen order, e.g. 500, 1000, 500 gives [500, 1000].
		int[] moneyType = new int[totle];
		for (int i = 0; i < totle; i++) {
			moneyType[i] = temp[i];
		}
		return moneyType;
	}

	public boolean isIn(int money, int[] moneyType) {
		for (int i = 0; i < moneyType.length; i++) {
			if (moneyType[i] == money) {
				return true;
			}
		}
		return false;
	}

	public class LoanConfig {
		public int itemId;
		/**贷款额  */
		public int money;
		/** 贷款期限*/
		public short days;
		/** 返还总额  */
		public int reutrnMoney;
		public int bigbao;

		public LoanConfig(int itemId, int money, short days, int reutrnMoney,int bigbao) {
			this.itemId = itemId;
			this.money = money;
			this.days = days;
			this.reutrnMoney = reutrnMoney;
			this.bigbao = bigbao;
		}
	}
}
