/*
 * Holds fixed touch, game and screen sizes and scales touch coordinates down to game coordinates.
 */
package adapter;

public class Zoom {
	/**
	 * 触屏宽度
	 */
	public static final int TOUCH_W=320;
	/**
	 * 触屏高度
	 */
	public static final int TOUCH_H=240;
	/**
	 * 游戏宽度
	 */
	public static final int GAME_W=320;
	/**
	 * 游戏高度
	 */
	public static final int GAME_H=240;
	/**
	 * 屏幕宽度
	 */
	public static final int SCREEN_W=320;
	/**
	 * 屏幕高度
	 */
	public static final int SCREEN_H=480;
	/**
	 * 以触摸屏界面参照，缩放某个点到游戏中
	 */
	public static int getBeforeZoom(int point){
		// Multiplies before dividing and truncates: 480 becomes 360, and 5 becomes 3.
		int temp=point;
		temp=temp*3/4;
		return temp;
	}
}
