/*
 * Predicate that EquipItems.filter uses to choose which equipped items to copy.
 */
package data.item;

public interface ICheckItemValue {
	public abstract boolean checkItemValue(ItemValue iv);
}
