/*
 * Static helpers for a Java ME app: random numbers from one shared Random, text measurement with a
 * small system font, reading a resource fully into bytes, digit counting, left-shifting array
 * removal, length-prefixed byte packing and ASCII character checks.
 */
package tool;

import adapter.Adapters;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

import net.Encoder;

public class Util {
	public static Random rnd = new Random();
	public static final Font MyFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = MyFont.getHeight();
	/**
	 * Width of one full-width CJK character, used as a per-character width.
	 */
	public static int fontWidth = MyFont.charWidth('中');

	/**
	 * 删除数组里面的对象
	 * 
	 * @param array
	 */
	public static void deleteArray(Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i] != null) {
					array[i] = null;
				}
			}
		}
	}

	public static int getRnd(int range) {
		if (range == 0)
			return 0;
		else
			return Math.abs(rnd.nextInt() % range);
	}

	public static int getRnd(int min, int max) {
		// Max is exclusive here, while getRndAt includes it: getRndAt(3,5) yields 3, 4 or 5.
		return getRnd(max - min) + min;
	}

	public static int getRndAt(int min, int max) {
		return Math.abs(rnd.nextInt() % (max - min + 1)) + min;
	}

	public static int getStringLength(String str, Font font) {
		return font.stringWidth(str);
	}

	/**
	 * @param1: file: 文件名
	 **/
	public static byte[] readFile(String file) {
		try {
			InputStream is = Adapters.getInstance().getResourceAsStream(file);
			DataInputStream dis = new DataInputStream(is);
			// The buffer is sized by available() and filled by one read; any exception returns
			// null.
			int maxLen = dis.available();
			byte[] data = new byte[maxLen];
			is.read(data);
			dis.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static int getIntLength(int v) {
		int len = 1;
		// Zero and negative values give 1; 345 gives 3.
		while (v / 10 > 0) {
			v /= 10;
			len++;
		}
		return len;
	}

	public static void remove(Object[] datas, int index) {
		// Each later item moves left one slot and the vacated slot is nulled, so [a,b,c] with
		// index 0 becomes [b,c,null].
		for (int i = index; i < datas.length - 1; i++) {
			datas[i] = datas[i + 1];
			datas[i + 1] = null;
		}
		// For the last index the loop does not run, so that slot is cleared here.
		if (index == datas.length - 1) {
			datas[index] = null;
		}
	}

	// Concatenates the arrays, each one preceded by its encoded length
	public static byte[] byteArrayToBytes(byte[][] src) {
		// First pass sizes the output as the data plus each encoded length prefix.
		int length = 0;
		byte[][] lengthBytes = new byte[src.length][];
		for (int i = 0; i < src.length; i++) {
			lengthBytes[i] = Encoder.int2Bytes(src[i].length);
			length += src[i].length + lengthBytes[i].length;
		}
		byte[] ret = new byte[length];
		int writePoint = 0;
		for (int i = 0; i < src.length; i++) {
			for (int j = 0; j < lengthBytes[i].length; j++) {
				ret[writePoint++] = lengthBytes[i][j];
			}
			for (int j = 0; j < src[i].length; j++) ret[writePoint++] = src[i][j];
		}
		return ret;
	}

	public static boolean checkString(String src, boolean isNumber, boolean isENG) {
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			boolean iscanbe = false;
			// An empty string returns true; with both flags false, any non-empty string fails.
			if (isNumber && ch >= '0' & ch <= '9') iscanbe = true;
			if (isENG) {
				if (ch >= 'a' & ch <= 'z') iscanbe = true;
				if (ch >= 'A' & ch <= 'Z') iscanbe = true;
			}
			if (!iscanbe) {
				return false;
			}
		}
		return true;
	}
}
