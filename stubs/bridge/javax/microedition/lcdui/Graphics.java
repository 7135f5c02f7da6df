// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Graphics: draws on an android.graphics.Canvas.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import javax.microedition.lcdui.game.Sprite;

public class Graphics {

	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private final android.graphics.Canvas canvas;
	private final int surfaceW, surfaceH;
	private final int baseSave;
	/** Shapes and bitmaps: no anti-aliasing, no filtering, so pixels stay exact. */
	private final Paint shapePaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = 0xFF000000;
	private Font font = Font.getDefaultFont();
	private int clipX, clipY, clipW, clipH;

	Graphics(Bitmap target) {
		canvas = new android.graphics.Canvas(target);
		// No density scaling: one image pixel is one J2ME pixel whatever density a bitmap carries.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		surfaceW = target.getWidth();
		surfaceH = target.getHeight();
		baseSave = canvas.getSaveCount();
		shapePaint.setAntiAlias(false);
		shapePaint.setFilterBitmap(false);
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setColor(color);
		textPaint.setColor(color);
		font.applyTo(textPaint);
		setClip(0, 0, surfaceW, surfaceH);
	}

	public void setColor(int rgb) {
		color = 0xFF000000 | rgb;
		shapePaint.setColor(color);
		textPaint.setColor(color);
	}

	public void setFont(Font f) {
		font = f == null ? Font.getDefaultFont() : f;
		font.applyTo(textPaint);
	}

	public Font getFont() {
		return font;
	}

	/** Replaces the clip (no intersection), kept inside the surface as the MIDP reference does. */
	public void setClip(int x, int y, int w, int h) {
		int x1 = Math.max(x, 0), y1 = Math.max(y, 0);
		int x2 = Math.min(x + w, surfaceW), y2 = Math.min(y + h, surfaceH);
		clipX = x1;
		clipY = y1;
		clipW = Math.max(0, x2 - x1);
		clipH = Math.max(0, y2 - y1);
		canvas.restoreToCount(baseSave);
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w > 0 && h > 0)
			canvas.drawRect(x, y, x + w, y + h, shapePaint);
	}

	/** Outline covering (w+1) x (h+1) pixels. */
	public void drawRect(int x, int y, int w, int h) {
		if (w < 0 || h < 0)
			return;
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	/** Both end points included (Bresenham; one pixel per step of the longer axis). */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int n = Math.max(dx, dy) + 1;
		float[] pts = new float[2 * n];
		int err = dx - dy, x = x1, y = y1;
		for (int i = 0; i < n; i++) {
			pts[2 * i] = x + 0.5f;
			pts[2 * i + 1] = y + 0.5f;
			int e2 = 2 * err;
			if (e2 > -dy) {
				err -= dy;
				x += sx;
			}
			if (e2 < dx) {
				err += dx;
				y += sy;
			}
		}
		shapePaint.setStyle(Paint.Style.STROKE);
		shapePaint.setStrokeWidth(0);
		canvas.drawPoints(pts, shapePaint);
		shapePaint.setStyle(Paint.Style.FILL);
	}

	public void drawString(String str, int x, int y, int anchor) {
		// Anchors are not checked: VCENTER is honoured here, while MIDP throws
		// IllegalArgumentException for VCENTER or any invalid combination.
		if ((anchor & HCENTER) != 0)
			x -= font.stringWidth(str) / 2;
		else if ((anchor & RIGHT) != 0)
			x -= font.stringWidth(str);
		int base;
		if ((anchor & BOTTOM) != 0)
			base = y - font.getHeight() + font.getBaselinePosition();
		else if ((anchor & BASELINE) != 0)
			base = y;
		else if ((anchor & VCENTER) != 0)
			base = y - font.getHeight() / 2 + font.getBaselinePosition();
		else
			base = y + font.getBaselinePosition();
		canvas.drawText(str, x, base, textPaint);
	}

	public void drawChar(char c, int x, int y, int anchor) {
		drawString(String.valueOf(c), x, y, anchor);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap b = img.getBitmap();
		// BASELINE and invalid anchors fall back to top or left here; MIDP throws
		// IllegalArgumentException for them.
		canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor), anchorY(y, b.getHeight(), anchor), shapePaint);
	}

	/**
	 * Draws the source region transformed by one of the eight Sprite transforms; the anchor applies to
	 * the transformed box. Parts of the region outside the image stay empty.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest,
			int yDest, int anchor) {
		// A region outside src, or src being this Graphics' own image, is not rejected; MIDP
		// throws IllegalArgumentException in both cases.
		boolean swap = transform >= Sprite.TRANS_MIRROR_ROT270;
		int tw = swap ? height : width, th = swap ? width : height;
		int dx = anchorX(xDest, tw, anchor), dy = anchorY(yDest, th, anchor);
		canvas.save();
		canvas.clipRect(dx, dy, dx + tw, dy + th);
		canvas.drawBitmap(src.getBitmap(), transformMatrix(xSrc, ySrc, width, height, transform, dx, dy),
				shapePaint);
		canvas.restore();
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		if (width <= 0 || height <= 0)
			return;
		int[] px = new int[width * height];
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++) {
				int p = rgbData[offset + j * scanlength + i];
				px[j * width + i] = processAlpha ? p : p | 0xFF000000;
			}
		Bitmap b = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
		canvas.drawBitmap(b, x, y, shapePaint);
		b.recycle();
	}

	static int anchorX(int x, int w, int anchor) {
		if ((anchor & HCENTER) != 0)
			return x - w / 2;
		if ((anchor & RIGHT) != 0)
			return x - w;
		return x;
	}

	static int anchorY(int y, int h, int anchor) {
		if ((anchor & VCENTER) != 0)
			return y - h / 2;
		if ((anchor & BOTTOM) != 0)
			return y - h;
		return y;
	}

	/**
	 * Matrix taking source pixels of region (sx,sy,w,h) to the transformed box at (dx,dy), following
	 * the MIDP definitions of the Sprite transforms (ROT90 turns clockwise, MIRROR_* mirror first).
	 */
	static Matrix transformMatrix(int sx, int sy, int w, int h, int transform, int dx, int dy) {
		// X = a*u + b*v + c, Y = d*u + e*v + f, with (u,v) relative to the region's top-left.
		float a, b, c, d, e, f;
		switch (transform) {
		case Sprite.TRANS_ROT90:          a = 0;  b = -1; c = h; d = 1;  e = 0;  f = 0; break;
		case Sprite.TRANS_ROT180:         a = -1; b = 0;  c = w; d = 0;  e = -1; f = h; break;
		case Sprite.TRANS_ROT270:         a = 0;  b = 1;  c = 0; d = -1; e = 0;  f = w; break;
		case Sprite.TRANS_MIRROR:         a = -1; b = 0;  c = w; d = 0;  e = 1;  f = 0; break;
		case Sprite.TRANS_MIRROR_ROT90:   a = 0;  b = -1; c = h; d = -1; e = 0;  f = w; break;
		case Sprite.TRANS_MIRROR_ROT180:  a = 1;  b = 0;  c = 0; d = 0;  e = -1; f = h; break;
		case Sprite.TRANS_MIRROR_ROT270:  a = 0;  b = 1;  c = 0; d = 1;  e = 0;  f = 0; break;
		default:                          a = 1;  b = 0;  c = 0; d = 0;  e = 1;  f = 0; break;
		}
		Matrix m = new Matrix();
		m.setValues(new float[] { a, b, c - a * sx - b * sy + dx, d, e, f - d * sx - e * sy + dy, 0, 0, 1 });
		return m;
	}
}
