/*
 * Wraps Android logging under one fixed tag and keeps a cycling verbosity level plus four
 * independent stopwatch slots. Each beginN stamps a start time, and the matching endN stores the
 * elapsed milliseconds in its own field. Calling endN without its beginN measures from 0, because
 * the start fields default to 0.
 */
package adapter;

import android.util.Log;

import javax.microedition.lcdui.Graphics;

public class Debug {
	public final static boolean BETA = false;
	
	private static final byte LEVEL_ERROR = 0;
	private static final byte LEVEL_WARN = 1;
	private static final byte LEVEL_INFO = 2;
	private static final byte LEVEL_DEBUG = 3;
	private static final byte LEVEL_VERBOSE = 4;
	private static final String TAG = "ME";

	private static byte level = LEVEL_INFO;

	private static long startTime1, startTime2, startTime3, startTime4;
	private static long elapsedTime1, elapsedTime2, elapsedTime3, elapsedTime4; // 单位毫秒

	private static final char[] LEVELS = { 'E', 'W', 'I', 'D', 'V' };

	public static void nextLevel() {
		// Cycles only through INFO, DEBUG and VERBOSE: 2 becomes 3, 3 becomes 4, and 4 wraps to
		// (4-2+1)%3+2 = 2. Since level starts at INFO, the lower levels are never reached.
		level = (byte) ((level - LEVEL_INFO + 1) % 3 + LEVEL_INFO);
		// LEVELS maps the level byte to its letter, so this logs I, D or V.
		Debug.i("Debug.nextLevel:" + "level = " + LEVELS[level]);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static byte getLevel() {
		return level;
	}

	public static String desc = "";
	public static String desc2 = "";
	public static String desc3 = "";

	public static void begin1() {
		startTime1 = System.currentTimeMillis();
	}

	public static void begin2() {
		startTime2 = System.currentTimeMillis();
	}

	public static void begin3() {
		startTime3 = System.currentTimeMillis();
	}

	public static void begin4() {
		startTime4 = System.currentTimeMillis();
	}

	public static void end1() {
		elapsedTime1 = System.currentTimeMillis() - startTime1;
	}

	public static void end2() {
		elapsedTime2 = System.currentTimeMillis() - startTime2;
	}

	public static void end3() {
		elapsedTime3 = System.currentTimeMillis() - startTime3;
	}

	public static void end4() {
		elapsedTime4 = System.currentTimeMillis() - startTime4;
	}

	public static void draw(Graphics g) {
	}

}
