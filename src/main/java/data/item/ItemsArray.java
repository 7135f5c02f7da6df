/*
 * Fixed-capacity list of ItemValue entries kept packed at the front of an array, with size
 * counting the filled slots. put merges foldable items by key before taking a slot, while append
 * and setByKey take a slot directly. Removals lower counts and close gaps by shifting later
 * entries down, so positions change after a removal. Lookups go by index, key or item code, and
 * filter builds a new list from getCopy results.
 */
package data.item;

public class ItemsArray {

    protected short size;
    protected short maxCount;
    protected ItemValue[] items;

    public ItemsArray(short maxcount) {
        this.maxCount = maxcount;
        items = new ItemValue[maxCount];
    }

    protected ItemsArray() {
    }

    public void repair() {
        for (int i = 0; i < size; i++) {
            items[i].repair();
        }
    }

    public void init() {
        // Clears only the filled slots, then resets size so the array refills from slot 0.
        for (byte i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    /**
     * Foldable items are merged into the first entry with the same key whose count stays within a
     * byte, and take no new slot; otherwise a slot is taken. Returns false for null, or when the
     * list is full and nothing merged.
     */
    public boolean put(ItemValue iv) {
        if (iv != null) {
            if (iv.isFold()) {// 能合并
                for (int i = 0; i < size; i++) {
                    // Only the incoming item's isFold decides merging; e.g. an existing count of
                    // 100 plus an incoming 27 gives 127 and merges, while an incoming 28 gives 128
                    // and falls through to a new slot.
                    if (items[i].getKey() == iv.getKey() && items[i].getCount() + iv.getCount() <= Byte.MAX_VALUE) {// 合并到相同的key上
                        items[i].setCount(items[i].getCount() + iv.getCount());
                        return true;
                    }
                }
            }
            if (size < maxCount) {// 直接PUT
                items[size] = iv;
                size++;
                return true;
            }
        }
        return false;
    }

    public void append(ItemValue iv) {
        if (size < maxCount) {
            items[size] = iv;
            size++;
        }
    }

    public ItemValue getByIndex(int index) {
        return index >= 0 && index < size ? items[index] : null;
    }

    public ItemValue getByKey(short key) {
        for (int i = 0; i < size; i++) {
            if (items[i] != null && items[i].getKey() == key) {
                return items[i];
            }
        }
        return null;
    }

    public ItemValue getByCode(String code) {
        return getByCode(code, (byte) 1);
    }

    /**
     * A num of 1 or less matches the first entry with the code whatever its count; otherwise that
     * entry's own count must reach num.
     */
    public ItemValue getByCode(String code, byte num) {
        for (int i = 0; i < size; i++) {
            if (items[i].itemBase.getCode().equals(code) && (num <= 1 || items[i].getCount() >= num)) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Sums counts over entries with the code and stops once the total reaches num, e.g. counts 3
     * and 4 with num 6 give 3, then 7, and true; with no matching entry the result is false even
     * for num 0.
     */
    public boolean getAllByCode(String code, byte num) {
        int all = 0;
        for (int i = 0; i < size; i++) {
            if (items[i].itemBase.getCode().equals(code)) {
                all += items[i].getCount();
                if (all >= num) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the first entry with the key in place, otherwise appends, which does nothing when
     * the list is full.
     */
    public void setByKey(short key, ItemValue item) {
        for (int i = 0; i < size; i++) {
            if (items[i] != null && items[i].getKey() == key) {
                items[i] = item;
                return;
            }
        }
        append(item);
    }

    public void setByIndex(int index, ItemValue item) {
        items[index] = item;
    }

    public boolean removeByKey(short key, int num) {
        for (int i = 0; i < size; i++) {
            if (items[i].getKey() == key) {
                return removeByIndex(i, num);
            }
        }
        return false;
    }

    public boolean removeByKey(short key) {
        return removeByKey(key, 99);
    }

    public boolean removeByIndex(int index, int num) {
        if (index >= 0 && index < size) {
            // The count drops by num and is clamped at 0; e.g. count 5 with num 2 leaves 3 and
            // keeps the entry, while num 99 empties and removes it. True is returned for any valid
            // index, even if the entry stays.
            int count = items[index].getCount() - num;
            items[index].setCount(count >= 0 ? count : 0);
            if (items[index].getCount() <= 0) {
                items[index] = null;
                size--;
                // 如果删除后，index小于size，则要挪动数组的位置
                for (int j = index; j < size; j++) {
                    items[j] = items[j + 1];
                    items[j + 1] = null;
                }
            }
            return true;
        }
        return false;
    }

    public boolean removeByIndex(int index) {
        return removeByIndex(index, 99);
    }

    public ItemValue[] getItems() {
        return items;
    }

    public short getSize() {
        return size;
    }

    /**
     * Each entry passes through getCopy before put, and put may merge foldable copies sharing a
     * key, so the result can hold fewer entries than were accepted. A null check accepts every
     * entry.
     */
    public ItemsArray filter(ICheckItemValue check, short maxCount) {
        ItemsArray items = new ItemsArray(maxCount);
        for (int i = 0; i < size; i++) {
            ItemValue iv = getByIndex(i).getCopy();
            if (check != null) {
                if (check.checkItemValue(iv)) {
                    items.put(iv);
                }
            } else {
                items.put(iv);
            }
        }
        return items;
    }

    public ItemsArray filter(ICheckItemValue check) {
        return filter(check, size);
    }

    /**
     * 从某一点开始，获取装备主类型相同的第一个的下标。
     *
     * @param type  装备主类型
     * @param front 开始检索的位置
     * @return 下标
     */
    public int getItemIndex(int type, int front) {
        // Scans up to maxCount rather than size, skipping null slots. Returns -2 when front
        // already equals maxCount and -1 when nothing matched from an earlier start.
        for (int i = front; i < maxCount; i++) {
            if (items[i] != null && items[i].getPtype() == type) {
                return i;
            }
        }

        return front == maxCount ? -2 : -1;
    }

    /**
     * 从某一点开始，获取装备主、子类型相同的第一个的下标。
     *
     * @param pType 装备主类型
     * @param sType 装备子类型
     * @param front 开始检索的位置
     * @return 下标
     */
    public int getItemIndex(int pType, int sType, int front) {
        for (int i = front; i < maxCount; i++) {
            if (items[i] != null && items[i].getPtype() == pType && items[i].getStype() == sType) {
                return i;
            }
        }

        return front == maxCount ? -2 : -1;
    }

    public short getMaxCount() {
        return maxCount;
    }

}
