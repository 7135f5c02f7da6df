// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Image: wraps an android.graphics.Bitmap.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {

	private final Bitmap bitmap;
	private final boolean mutable;

	private Image(Bitmap bitmap, boolean mutable) {
		this.bitmap = bitmap;
		this.mutable = mutable;
	}

	/** Mutable image, initially opaque white. */
	public static Image createImage(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("size " + width + "x" + height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		return new Image(b, true);
	}

	/** Decodes PNG (or any format Android decodes); IllegalArgumentException if the data is not an image. */
	public static Image createImage(byte[] data, int offset, int length) {
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
		if (b == null)
			throw new IllegalArgumentException("undecodable image data");
		return new Image(b, false);
	}

	public static Image createImage(InputStream in) throws IOException {
		if (in == null)
			throw new NullPointerException();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		byte[] data = out.toByteArray();
		try {
			return createImage(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Class-path resource under /assets, as adapter.Adapters reads them: "/x.png" is /assets/x.png. */
	public static Image createImage(String name) throws IOException {
		InputStream in = Image.class.getResourceAsStream("/assets" + (name.startsWith("/") ? "" : "/") + name);
		if (in == null)
			throw new IOException("no resource " + name);
		try {
			return createImage(in);
		} finally {
			in.close();
		}
	}

	/** Immutable copy of a region of image, turned by a Sprite transform. */
	public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
		// Region bounds are not checked: pixels outside image stay transparent, where MIDP throws
		// IllegalArgumentException.
		boolean swap = transform >= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
		Bitmap b = Bitmap.createBitmap(swap ? height : width, swap ? width : height, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas c = new android.graphics.Canvas(b);
		c.setDensity(Bitmap.DENSITY_NONE);
		c.drawBitmap(image.bitmap, Graphics.transformMatrix(x, y, width, height, transform, 0, 0), null);
		return new Image(b, false);
	}

	/** Non-standard (used by adapter.TouchPanel): an immutable image over a decoded bitmap, unscaled. */
	public static Image createImage(Bitmap bitmap) {
		return new Image(bitmap, false);
	}

	/** A new Graphics each call, clip on the whole image; only for mutable images. */
	public Graphics getGraphics() {
		if (!mutable)
			throw new IllegalStateException("immutable image");
		return new Graphics(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public boolean isMutable() {
		return mutable;
	}

	/** The bitmap behind this image (the bridge's canvas view draws it; a driver may save it). */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
