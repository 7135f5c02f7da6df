// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Font: metrics measured with an android.graphics.Paint.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one Font per face, style and size; its Paint measures widths, height and baseline.
 */
public final class Font {

	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	private static final Map<Integer, Font> FONTS = new HashMap<>();

	private final Typeface typeface;
	private final float textSize;
	private final boolean underlined;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int height, baseline;

	private Font(int face, int style, int size) {
		int tfStyle = ((style & STYLE_BOLD) != 0 ? Typeface.BOLD : 0) | ((style & STYLE_ITALIC) != 0 ? Typeface.ITALIC : 0);
		typeface = Typeface.create(face == FACE_MONOSPACE ? Typeface.MONOSPACE : Typeface.DEFAULT, tfStyle);
		// Fixed text sizes in J2ME pixels: small 12, medium 14, large 16.
		textSize = size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 16 : 14;
		underlined = (style & STYLE_UNDERLINED) != 0;
		applyTo(paint);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		height = fm.descent - fm.ascent;
		baseline = -fm.ascent;
	}

	/**
	 * Unlike MIDP, where undefined face, style or size values throw IllegalArgumentException, this
	 * stub accepts any values.
	 */
	public static Font getFont(int face, int style, int size) {
		Integer key = (face << 16) | (style << 8) | size;
		synchronized (FONTS) {
			Font f = FONTS.get(key);
			if (f == null) {
				f = new Font(face, style, size);
				FONTS.put(key, f);
			}
			return f;
		}
	}

	public static Font getDefaultFont() {
		return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
	}

	void applyTo(Paint p) {
		p.setTypeface(typeface);
		p.setTextSize(textSize);
		p.setUnderlineText(underlined);
	}

	public synchronized int stringWidth(String str) {
		return Math.round(paint.measureText(str));
	}

	public synchronized int substringWidth(String str, int offset, int len) {
		return Math.round(paint.measureText(str, offset, offset + len));
	}

	public int charWidth(char ch) {
		return stringWidth(String.valueOf(ch));
	}

	public int getHeight() {
		return height;
	}

	public int getBaselinePosition() {
		return baseline;
	}
}
