package activity.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.Activity;
import activity.npc.QueryMenu;
import activity.smith.NpcVisit;
import data.bank.DepositRecords;
import data.bank.LoanRecord;
import game.role.RoleHero;
import net.ConnPool;
import net.lorrarix.BankHandler;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import phone.BridgeRunner;
import phone.PhoneSession;
import server.Request;

/**
 * The bank jobs through the real start, one session in order, at the bank NPC of map 1
 * (rows 1 loan, 2 repay, 3 deposit, 4 records, 5 convert): take a loan and pay it back, deposit;
 * the deposit records and the withdrawal of a matured deposit; jinquan for yuanbao.
 * The money moves in the stand-in's purse of the role and reaches the hero as 0x0323.
 */
@RunWith(BridgeRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BankJobsTest {
	/**
	 * One session shared by the tests, which run in name order: a_ opens it, c_ shuts it down, and
	 * b_ and c_ start from the bank menu the previous test left on top.
	 */
	private static PhoneSession phone;

	private static BankHandler bank() {
		return ConnPool.getBankHandler();
	}

	private static RoleHero hero() {
		return NpcVisit.hero();
	}

	/** The Loan screen on top in its own state (100 waiting, 101 page, 103 tip, 104 query), else -1. */
	private static int loanFlag() {
		Activity a = NpcVisit.top();
		// -1 while another screen is on top, so waiting for a Loan state never matches a different
		// screen. The flag field is a byte, hence the Byte cast.
		return a instanceof Loan ? (Byte) NpcVisit.field(Loan.class, "flag", a) : -1;
	}

	private static int depositFlag() {
		Activity a = NpcVisit.top();
		return a instanceof Deposit ? (Byte) NpcVisit.field(Deposit.class, "flag", a) : -1;
	}

	private static void await(java.util.function.BooleanSupplier c, String what) {
		NpcVisit.await(phone, c, what);
	}

	@Test
	public void a_loanRepayDeposit() {
		phone = new PhoneSession();
		NpcVisit.enter(phone);
		NpcVisit.talkTo(phone, NpcVisit.BANK);
		// Snapshots taken before any job, so every later check is a difference from these.
		int jinbi = hero().getJinbi(), yuanbao = hero().getYuanbao();

		// loan: the first offer, 10 gold for 7 days against 5 yuanbao, 11 gold to pay back
		phone.key("1");
		await(() -> loanFlag() == 101, "the loan offers");
		// The request count is taken before the key press, so awaitRequest waits for a new 0x1803
		// and not an older one.
		int before = NpcVisit.count(0x1803);
		phone.key("soft1");
		Request r = NpcVisit.awaitRequest(phone, 0x1803, before);
		assertEquals(1, r.integer("offer"));
		await(() -> loanFlag() == 103, "the loan's answer");
		// One gold is 10000 jinbi here: the 10 gold loan adds 100000.
		assertEquals(jinbi + 10 * 10000, hero().getJinbi());
		assertEquals(yuanbao - 5, hero().getYuanbao());
		phone.key("fire");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the bank's menu");

		// repay in gold: the loan record shows what is owed
		phone.key("2");
		await(() -> loanFlag() == 101, "the loan record");
		LoanRecord record = (LoanRecord) NpcVisit.field(Loan.class, "loanRecord", NpcVisit.top());
		assertEquals(1, record.hasRecord);
		assertEquals(10, record.money);
		assertEquals(11, record.returnMoney);
		assertEquals(5, record.bigbao);
		phone.key("soft1");
		await(() -> loanFlag() == 104, "the repay query");
		before = NpcVisit.count(0x1807);
		phone.key("fire");
		assertEquals(1, NpcVisit.awaitRequest(phone, 0x1807, before).integer("how"));
		// The 5 yuanbao pledged for the loan come back once it is repaid.
		await(() -> bank().loanRepayOption == 0 && hero().getYuanbao() == yuanbao, "the loan paid back");
		// +10 gold lent and -11 gold repaid: jinbi ends 10000 below the start.
		assertEquals(jinbi + 10 * 10000 - 11 * 10000, hero().getJinbi());
		phone.key("fire");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the bank's menu");

		// deposit 5 gold for the second term (30 days)
		phone.key("3");
		await(() -> loanFlag() == 101, "the deposit terms");
		// Types 5 into the amount, then moves down to the term row and right to the second term.
		phone.key("5");
		phone.key("down");
		phone.key("right");
		before = NpcVisit.count(0x180B);
		phone.key("soft1");
		r = NpcVisit.awaitRequest(phone, 0x180B, before);
		assertEquals(5, r.integer("gold"));
		assertEquals(30, r.integer("days"));
		await(() -> loanFlag() == 103, "the deposit's answer");
		// -10000 left by the loan, then -50000 for the 5 gold deposited.
		assertEquals(jinbi - 10000 - 5 * 10000, hero().getJinbi());
		phone.shot("deposit");
		phone.key("fire");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the bank's menu");
	}

	@Test
	public void b_depositRecordsWithdraw() {
		// Depends on a_ having made the 30-day deposit, which shows as record[1].
		int jinbi = hero().getJinbi();
		phone.key("4");
		await(() -> depositFlag() == 101, "the deposit records");
		DepositRecords records = bank().depositRecords;
		// the deposit the role made 10 days ago for 7 days (world.txt [deposits]), then the new one
		assertEquals(2, records.itemCount);
		assertEquals(1, records.record[0].canGet);
		assertEquals(100000, records.record[0].money);
		assertEquals(0, records.record[1].canGet);
		assertEquals(5 * 10000, records.record[1].money);
		// totalDeposit counts in gold (10 + 5), while the records' money is in jinbi.
		assertEquals(15, records.totalDeposit);
		phone.key("fire");
		await(() -> depositFlag() == 111, "the record's detail");
		phone.key("fire");
		await(() -> depositFlag() == 104, "the withdrawal query");
		int before = NpcVisit.count(0x180F);
		phone.key("fire");
		assertEquals(records.record[0].recordID, NpcVisit.awaitRequest(phone, 0x180F, before).integer("record"));
		await(() -> depositFlag() == 103, "the withdrawal's answer");
		// the money and 2 % interest
		assertEquals(jinbi + 100000 + 2000, hero().getJinbi());
		phone.key("fire");
		// Only the 30-day deposit from a_ is left after the reload, and it has not matured.
		await(() -> depositFlag() == 101 && bank().depositRecords.itemCount == 1, "the records reloaded");
		assertEquals(0, bank().depositRecords.record[0].canGet);
		phone.shot("records");
		phone.key("soft2");
		await(() -> NpcVisit.top() instanceof QueryMenu, "the bank's menu");
	}

	@Test
	public void c_convert() {
		int jinquan = hero().getJinquan(), yuanbao = hero().getYuanbao();
		phone.key("5");
		await(() -> NpcVisit.top() instanceof Convert && NpcVisit.flag(NpcVisit.top()) == 101, "the exchange rate");
		// 10 jinquan buy 1 yuanbao, so the 30 typed next give 3.
		assertEquals(10, bank().exchangeDiamond);
		assertEquals(1, bank().exchangeBigbao);
		phone.key("3");
		phone.key("0");
		phone.key("soft1");
		await(() -> NpcVisit.flag(NpcVisit.top()) == 104, "the exchange query");
		int before = NpcVisit.count(0x1813);
		phone.key("fire");
		assertEquals(30, NpcVisit.awaitRequest(phone, 0x1813, before).integer("jinquan"));
		await(() -> NpcVisit.flag(NpcVisit.top()) == 103, "the exchange's answer");
		assertEquals(jinquan - 30, hero().getJinquan());
		assertEquals(yuanbao + 3, hero().getYuanbao());
		assertTrue(bank().exchangeTip.contains("3元宝"));
		phone.shot("convert");
		// c_ is last in name order, so the shared session ends here.
		phone.shutdown();
	}
}
