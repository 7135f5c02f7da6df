/*
 * Empty class with no fields or methods; holds no data.
 */
package data.faction;

public class FactionDutys {
}
