/*
 * Handles the consignment auction protocol: it builds requests for the category menu, selling,
 * buying, browsing, a player's own listings and cancelling, and parses their replies. parse reads
 * each reply by type and stores the results in public fields, then raises the matching ...Enable
 * flag for callers. Listings are kept as parallel arrays with one slot per item, and deleteList,
 * deletePerson and the clean methods edit or drop those arrays after the UI acts. The menu reply
 * is read into a ConsignView tree by the recursive decodeNode.
 */
package net.lorrarix;

import data.consign.ConsignNode;
import data.consign.ConsignView;
import data.item.ItemValue;
import data.item.ItemsArray;

import net.ConnPool;
import net.Packet;

/**
 * 拍卖网络处理
 */
public class ConsignHandler extends Handler {

    /**
     * Registers the new handler with ConnPool once the base constructor has run with the protocol
     * type.
     */
    public ConsignHandler(int procotolType) {
        super(procotolType);
        ConnPool.register(this);
    }

    @Override
    public void parse(Packet in) {
        byte option = in.getOption();
        // Masking keeps the low 8 bits, so type bytes above 127 match their unsigned case values.
        int pst = in.getType() & 0xFF;
        switch (pst) {
            case 1:
                // A new tree replaces the old one on every menu reply. Each top-level node is
                // decoded with its whole subtree before the next one is read.
                menusTree = new ConsignView();
                // 顶层节点数量,每个节点递归读取
                byte count = in.decodeByte();
                for (int i = 0; i < count; ++i) {
                    decodeNode(in, menusTree, null);
                }
                menusEnable = true;
                break;
            case 3:
                // A positive option carries an error string. Zero or a negative option carries the
                // money amount instead.
                if (option > 0) // sell failed
                    sellError = in.decodeString();
                else
                    sellMoney = in.decodeInt(); // create success
                sellOption = option;
                sellEnable = true;
                break;
            case 5:
                // A successful purchase returns the item, its money type and its price, in that
                // order.
                if (option == 0) {// success
                    buyItem = ItemValue.read(in);
                    buyMoneyType = in.decodeByte();
                    buyPrice = in.decodeInt();
                } else
                    buyError = in.decodeString();// failed
                buyOption = option;
                buyEnable = true;
                break;
            case 7:
                if (option == 0) { // 成功
                    // listAllCount is the total across all pages, and listCount is the size of
                    // this page. Every array is sized to listCount, and index i refers to the same
                    // listing in all of them.
                    listAllCount = in.decodeInt(); // 总数
                    listCount = in.decodeByte(); // 当前页的显示数量
                    listItemsID = new int[listCount];
                    listItems = new ItemsArray(listCount);
                    listMoneyType = new byte[listCount];
                    listMoney = new int[listCount];
                    listOwner = new String[listCount];
                    for (int i = 0; i < listCount; ++i) {
                        listItemsID[i] = in.decodeInt();
                        listItems.append(ItemValue.read(in));
                        listMoneyType[i] = in.decodeByte();
                        listMoney[i] = in.decodeInt();
                        listOwner[i] = in.decodeString();
                    }
                } else
                    // 失败
                    listError = in.decodeString();
                listOption = option;
                listEnable = true;
                break;
            case 9:
                if (option == 0) { // 成功
                    // The player's listings use a short count and four parallel arrays. Unlike the
                    // page list, they carry no owner names.
                    personCount = in.decodeShort();
                    personItemsID = new int[personCount];
                    personItems = new ItemsArray(personCount);
                    personMoneyType = new byte[personCount];
                    personMoney = new int[personCount];

                    for (int i = 0; i < personCount; ++i) {
                        personItemsID[i] = in.decodeInt();
                        personItems.append(ItemValue.read(in));
                        personMoneyType[i] = in.decodeByte();
                        personMoney[i] = in.decodeInt();
                    }
                } else
                    // 失败
                    personError = in.decodeString();
                personOption = option;
                personEnable = true;
                break;
            case 17: // cancel
                // Only a failed cancel carries an error string.
                if (option != 0)
                    cancelError = in.decodeString();// failed
                cancelOption = option;
                cancelEnable = true;
                break;
        }
    }



    /**
     * Reads one node in preorder: its ID, default image index, focus image index and hasChild
     * flag. When hasChild is 1, a child count follows, and each child is read recursively under
     * this node.
     */
    private void decodeNode(Packet in, ConsignView tree, ConsignNode father) {
        // id uniquely identify a Root or SubNode
        byte id = in.decodeByte();
        byte imgDefaultIndex = in.decodeByte();
        byte imgFocusIndex = in.decodeByte();
        byte hasChild = in.decodeByte(); // 1-true 0-false
        // The node is built with an empty name, and the decoded values are then assigned to its
        // fields again.
        ConsignNode node = new ConsignNode("", false, id, hasChild);

        node.id = id;
        node.imgDefaultIndex = imgDefaultIndex;
        node.imgFocusIndex = imgFocusIndex;
        node.hasChild = hasChild;

        // Nodes without a parent attach directly to the tree as top-level entries.
        if (father == null) {
            tree.addChild(node);
        } else {
            father.addChild(node);
        }
        if (hasChild == 1) {
            byte count = in.decodeByte();
            for (int i = 0; i < count; i++) {
                decodeNode(in, tree, node);
            }
        }
    }

    /**
     * 获取拍卖分项
     */
    public void reqMenus() {

        // Type 0 with no body. The reply is parsed as type 1 into menusTree.
        Packet out = new Packet();
        out.setType(0);
        send(out);
    }

    /**
     * 请求寄售物品
     */
    public void reqSell(byte npcx, byte npcy, short itemkey, byte itemnum, byte moneytype, int price) {

        // The NPC position comes first, then the bag key, quantity, money type and int price,
        // entered in that order.
        Packet out = new Packet();
        out.setType(2);
        out.setBody(new byte[20]);
        out.enter(npcx);
        out.enter(npcy);
        out.enter(itemkey);
        out.enter(itemnum);
        out.enter(moneytype);
        out.enter(price);
        send(out);
    }

    /**
     * 请求购买
     */
    public void reqBuy(byte npcx, byte npcy, int itemid) {

        Packet out = new Packet();
        out.setType(4);
        out.setBody(new byte[20]);
        out.enter(npcx);
        out.enter(npcy);
        out.enter(itemid);
        send(out);
    }

    /**
     * 列排当前节点物品
     */
    public void reqList(byte npcx, byte npcy, byte itemtype, byte itemchildtype, String filtername, byte filterquality, short from, byte count) {

        // The NPC position comes first, then the category and subcategory, the name filter, the
        // quality filter, the short start value and the byte count. The reply is parsed as type 7.
        Packet out = new Packet();
        out.setType(6);
        out.setBody(new byte[30]);
        out.enter(npcx);
        out.enter(npcy);
        out.enter(itemtype);
        out.enter(itemchildtype);
        out.enter(filtername);
        out.enter(filterquality); // byte
        out.enter(from);
        out.enter(count);
        send(out);
    }

    /**
     * 我的已拍卖物品
     */
    public void reqPerson(byte npcx, byte npcy) {

        Packet out = new Packet();
        out.setType(8);
        out.setBody(new byte[2]);
        out.enter(npcx);
        out.enter(npcy);
        send(out);
    }

    /**
     * 取消投拍卖
     */
    public void reqCancel(byte npcx, byte npcy, int itemkey) {

        Packet out = new Packet();
        out.setType(16);
        out.setBody(new byte[6]);
        out.enter(npcx);
        out.enter(npcy);
        out.enter(itemkey);
        send(out);
    }

    /**
     * Drops the listing arrays, but personCount and personError keep their values.
     */
    public void cleanPerson() {
        personItemsID = null;
        personItems = null;
        personMoneyType = null;
        personMoney = null;
    }

    /**
     * Removes one listing by shifting later slots left. For example, with a count of 3 and index
     * 0, the count becomes 2, and slots 1 and 2 move to 0 and 1. The old last slot is left as is,
     * outside the count.
     */
    public void deletePerson(int index) {
        --personCount;
        personItems.removeByIndex(index);
        for (int i = index; i < personCount; ++i) {
            personItemsID[i] = personItemsID[i + 1];
            personMoneyType[i] = personMoneyType[i + 1];
            personMoney[i] = personMoney[i + 1];
        }
    }

    /**
     * Same left shift for the browse page, including owner names. The loop is bounded by the item
     * collection's size after removal, keeping the arrays aligned with listItems.
     */
    public void deleteList(int index) {
        --listCount;
        listItems.removeByIndex(index);
        for (int i = index; i < listItems.getSize(); ++i) {
            listItemsID[i] = listItemsID[i + 1];
            listMoneyType[i] = listMoneyType[i + 1];
            listMoney[i] = listMoney[i + 1];
            listOwner[i] = listOwner[i + 1];
        }
    }

    /**
     * Drops the page arrays and the error text, but listCount and listAllCount keep their values.
     */
    public void cleanList() {
        listError = null;
        listItemsID = null;
        listItems = null;
        listMoneyType = null;
        listMoney = null;
        listOwner = null;
    }

    /**
     * Clears only the sell error. sellOption and sellEnable are left untouched.
     */
    public void cleanSell() {
        sellError = null;
    }

    /**
     * Raised by parse when the matching reply arrives. Callers reset them.
     */
    public boolean sellEnable, buyEnable, listEnable, personEnable, menusEnable, cancelEnable;
    public ConsignView menusTree;
    public byte sellOption, buyOption, listOption, personOption;
    public String sellError, buyError, listError, personError; //failed
    public String cancelError; //failed
    public int sellMoney; // 卖的钱
    public ItemValue buyItem;
    public byte buyMoneyType;
    public int buyPrice;
    public int listAllCount;
    /**
     * Number of listings on the current page. deleteList lowers it, while listAllCount keeps the
     * server's total.
     */
    public byte listCount;
    public int[] listItemsID;
    public ItemsArray listItems;
    public byte[] listMoneyType;
    public int[] listMoney;
    public String[] listOwner;
    public short personCount;
    public int[] personItemsID;
    public ItemsArray personItems;
    public byte[] personMoneyType;
    public int[] personMoney;
    public byte cancelOption;
}
