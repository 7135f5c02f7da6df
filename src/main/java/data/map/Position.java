package data.map;

/**
 * 位置信息
 *
 */
public class Position {
	/**
	 * Map position of a point and the direction it faces.
	 */
	public short x;		//坐标x
	public short y; 	//坐标y
	public byte direction;  //方向
}
