/*
 * Decodes a money amount with an optional item from a packet and turns them into a display string.
 * read takes an int amount, then a flag byte, and reads an ItemValue only when the flag is 1, so
 * item stays null otherwise.
 */
package data.item;

import adapter.Money;

import net.Packet;

import tool.MultiText;

public class MoneyItem {

    private ItemValue item;
    private byte itemExist;
    private int money;

    public static MoneyItem read(Packet p) {
        MoneyItem mi = new MoneyItem();
        mi.money = p.decodeInt();
        mi.itemExist = p.decodeByte();
        if (mi.itemExist == 1) {
            mi.item = ItemValue.read(p);
        }
        return mi;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public ItemValue getItem() {
        return item;
    }

    public byte getItemExist() {
        return itemExist;
    }

    public String getDesc() {
        StringBuffer sb = new StringBuffer();
        // Money appears only when positive and the item only when the flag is 1, each prefixed
        // with "/m".
        if (money > 0) {
            sb.append("/m").append(Money.getJinbiDesc(money));
        }
        if (itemExist == 1) {
            sb.append("/m").append(MultiText.getColorString(item.getColorInt(), item.getName()));
        }
        return sb.toString();
    }

    public boolean isNothing() {
        return itemExist == 0 & money == 0;
    }

}
