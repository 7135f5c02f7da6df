/*
 * Handles loan, deposit and diamond-exchange messages on one protocol. Each req method sets an odd
 * full type from 1 to 19, adds any arguments, and sends the packet. parse handles the even
 * low-byte cases 2 to 20, each one above a request. Config and record bodies are given whole to
 * the LoanConfigs, LoanRecord, DepositConfigs and DepositRecords constructors, while action
 * replies are kept as tip strings. Every case ends by setting its Enable flag, which this class
 * never clears.
 */
package net.lorrarix;

import data.bank.DepositConfigs;
import data.bank.DepositRecords;
import data.bank.LoanConfigs;
import data.bank.LoanRecord;

import net.ConnPool;
import net.Packet;

public class BankHandler extends Handler {

	public boolean loanConfigEnable;
	public LoanConfigs loanConfigs;
	
	public boolean loanGetEnable;
	public byte loanGetOption;
	public String loanGetTip;
	
	public boolean loanRecordEnable;
	public LoanRecord loanRecord;
	
	public boolean loanRepayEnable;
	public byte loanRepayOption;
	public String loanRepayTip;
	
	public boolean depositConfigsEnable;
	public DepositConfigs depositConfigs;
	
	public boolean depositPutEnable;
	public byte depositPutOption;
	public String depositPutTip;
	
	public boolean depositRecordsEnable;
	public DepositRecords depositRecords;
	
	public boolean depositGetEnable;
	public byte depositGetOption;
	public String depositGetTip;
	
	public boolean exchangeConfigEnable;
	public int exchangeDiamond, exchangeBigbao, exchangeMax;
	
	public boolean exchangeEnable;
	public byte exchangeOption;
	public String exchangeTip;
	
	public BankHandler(int protocolType) {
		super(protocolType);
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// Only the low byte selects the case, so types 0x0102 and 0x02 both land in case 2.
		int pst = in.getType() & 0xff;
		switch (pst) {
		case 2:
			// The whole packet goes to the LoanConfigs constructor, and this case decodes nothing
			// itself.
			loanConfigs = new LoanConfigs(in);
			loanConfigEnable = true;
			break;
		case 4:
			// Among the action replies, only case 8 stores the option byte; the others keep just
			// the tip string.
			loanGetTip = in.decodeString();
			loanGetEnable = true;
			break;
		case 6:
			loanRecord = new LoanRecord(in);
			loanRecordEnable = true;
			break;
		case 8:
			loanRepayOption = option;
			loanRepayTip = in.decodeString();
			loanRepayEnable = true;
			break;
		case 10:
			depositConfigs = new DepositConfigs(in);
			depositConfigsEnable = true;
			break;
		case 12:
			depositPutTip = in.decodeString();
			depositPutEnable = true;
			break;
		case 14:
			depositRecords = new DepositRecords(in);
			depositRecordsEnable = true;
			break;
		case 16:
			depositGetTip = in.decodeString();
			depositGetEnable = true;
			break;
		case 18: 
			// The three ints are read in a fixed order (diamond, bigbao, then max); reading them
			// in another order would swap the values.
			exchangeDiamond = in.decodeInt();
			exchangeBigbao = in.decodeInt();
			exchangeMax = in.decodeInt();
			exchangeConfigEnable = true;
			
			break;
		case 20:
			exchangeTip = in.decodeString();
			exchangeEnable = true;
			break;
		default:
			break;
		}
	}
	
	public void reqLoanConfig() {
		Packet out = new Packet();
		out.setType(1);
		send(out);
	}
	
	public void reqLoanGet(int itemID) {
		Packet out = new Packet();
		out.setType(3);
		out.enter(itemID);
		send(out);
	}
	
	public void reqLoanRecord() {
		Packet out = new Packet();
		out.setType(5);
		send(out);
	}
	
	public void reqLoanRepay(byte type) {
		Packet out = new Packet();
		out.setType(7);
		out.enter(type);
		send(out);
	}

	public void reqDepositConfig() {
		Packet out = new Packet();
		out.setType(9);
		send(out);
	}
	
	public void reqDepositPut(int money, short days) {
		Packet out = new Packet();
		out.setType(11);
		// The int amount precedes the short day count, and this order is the body layout.
		out.enter(money);
		out.enter(days);
		send(out);
	}
	
	public void reqDepositRecord() {
		Packet out = new Packet();
		out.setType(13);
		send(out);
	}
	
	public void reqDepositGet(int recordID) {
		Packet out = new Packet();
		out.setType(15);
		out.enter(recordID);
		send(out);
	}
	
	public void reqExchangeConfig() {
		Packet out = new Packet();
		out.setType(17);
		send(out);
	}
	
	public void reqExchangeGet(int diamond) {
		Packet out = new Packet();
		out.setType(19);
		out.enter(diamond);
		send(out);
	}
}
