/*
 * Builds reply packets by hand and runs them through ConnPool.parsePacket, then checks what the
 * client's handlers and models made of them: the bag list, the bank's deposit records and a
 * mercenary's experience. Each test gives TestWire.packet a type, an option and the body fields in
 * wire order, then reads the handler's flags or the singletons the parse filled.
 */
package net.lorrarix;

import static net.TestWire.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.Condottiere.CondottiereAbility;
import data.bank.DepositRecords;
import data.item.BagItems;
import data.item.ItemValue;

import game.RoleContainer;
import game.role.CondottiereRole;

import net.ConnPool;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.BridgeRunner;

@RunWith(BridgeRunner.class)
public class HandlerRepliesTest {

	/** An unidentified item as ItemBase.read takes it; flags 8 = foldable. */
	private static Object[] item(int key, String name, int flags, int count) {
		// Fields in the order ItemBase.read reads them; the key goes as a short, the count as the
		// seventh field, a byte.
		return new Object[] { (short) key, name, "", "c" + key, 10, flags, (byte) count, (byte) 20,
				(byte) 0, 1, 5, (byte) 0, 3, 0, "img" + key, (byte) 0, "", (byte) 0 };
	}

	/**
	 * Joins the arrays in order into one flat body, so a header and several items make one packet.
	 */
	private static Object[] concat(Object[]... parts) {
		java.util.ArrayList<Object> all = new java.util.ArrayList<>();
		for (Object[] p : parts)
			all.addAll(java.util.Arrays.asList(p));
		return all.toArray();
	}

	@Test
	public void bagListBecomesTheBag() {
		ItemHandler h = ConnPool.getItemHandler();
		// The header is the bag's maximum (84) and the number of items listed (3).
		ConnPool.parsePacket(packet(0x0311, 0, concat(new Object[] { (short) 84, (short) 3 },
				item(5, "药水", 8, 3), item(6, "长剑", 0, 1), item(5, "药水", 8, 2))));
		assertTrue(h.bagSyncEnable);
		assertEquals(3, h.bagSyncNum);
		BagItems bag = BagItems.getInstance();
		// Three entries, two of them key 5 and foldable: they share one stack of 3 + 2 = 5, so the
		// bag holds two stacks.
		assertEquals(2, bag.getBagCount());
		assertEquals(84, bag.getMaxCount());
		// A foldable item joins the stack of the same key.
		assertEquals(2, bag.getSize());
		ItemValue potion = bag.getByIndex(0);
		assertEquals(5, potion.getKey());
		assertEquals(5, potion.getCount());
		assertEquals("长剑", bag.getByIndex(1).itemBase.getName());
		assertEquals("c6", bag.getByIndex(1).itemBase.getCode());
	}

	@Test
	public void depositRecordsBecomeRecords() {
		BankHandler h = ConnPool.getBankHandler();
		// A count of 2, then two records of six fields each, then the total deposit and the total
		// interest.
		ConnPool.parsePacket(packet(0x180E, 0, 2,
				71, 5000, 350, "2024-01-02 10:00:00", "2024-02-01 10:00:00", (byte) 1,
				72, 800, 120, "2024-03-04 11:00:00", "2024-04-03 11:00:00", (byte) 0,
				5800, 190));
		assertTrue(h.depositRecordsEnable);
		DepositRecords r = h.depositRecords;
		assertEquals(2, r.itemCount);
		assertEquals(72, r.record[1].recordID);
		assertEquals(800, r.record[1].money);
		assertEquals(120, r.record[1].rate);
		assertEquals("2024-04-03 11:00:00", r.record[1].endTime);
		assertEquals(1, r.record[0].canGet);
		assertEquals(5800, r.totalDeposit);
		assertEquals(190, r.totalInterest);
	}

	@Test
	public void mercenaryExperienceKeepsItsNextLevel() throws Exception {
		CondottiereRole role = new CondottiereRole();
		RoleContainer.getIns().initCondottiere(role);
		// set without setCondottiereAbility, which would download the model
		java.lang.reflect.Field ability = CondottiereRole.class.getDeclaredField("ability");
		ability.setAccessible(true);
		ability.set(role, new CondottiereAbility());
		ConnPool.getCondottiereHandler();
		ConnPool.parsePacket(packet(0x0F17, 0, 120, 500));
		assertEquals(120, role.getCondottiereAbility().exp);
		assertEquals(500, role.getCondottiereAbility().nextExp);
	}
}
