/*
 * Byte constants naming life categories, whose values jump from 3 to 9.
 */
package data;

public class LifeType {
	public static final byte MAN = 0;
	public static final byte ANIMAL = 1;
	public static final byte NODIE = 2;
	public static final byte DAIMON = 3;
	public static final byte ELSE = 9;
}
