package data;

/**
 * An axis-aligned box: (x, y) is the top-left corner, w and h the size. A point at x + w or y + h
 * is outside, so two boxes that only touch along an edge do not collide.
 */
public class Rectangle {

	public int x;
	public int y;
	public int w;
	public int h;

	public Rectangle() {
	}

	public Rectangle(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * Whether this box overlaps the box (x, y, w, h).
	 */
	public boolean collision(int x, int y, int w, int h) {
		return collision(this.x, this.y, this.w, this.h, x, y, w, h);
	}

	public static boolean collision(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Example: (0, 0, 10, 10) and (10, 0, 5, 5) share only the edge x = 10. 10 < 10 is false,
		// so they do not collide.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Whether the point (px, py) lies inside the box (x, y, w, h).
	 */
	public static boolean isIn(int px, int py, int x, int y, int w, int h) {
		// Example: in the box (0, 0, 10, 10), x 9 is inside and x 10 is not.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * Same as isIn with the box given as {x, y, w, h}.
	 */
	public static boolean isIn(int px, int py, int[] rect) {
		return isIn(px, py, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * The smallest box holding both; when one of them is null the other is returned.
	 */
	public static Rectangle merge(Rectangle a, Rectangle b) {
		if (a == null) {
			// The box itself is returned, not a copy; two nulls give null.
			return b;
		}
		if (b == null) {
			return a;
		}
		int left = Math.min(a.x, b.x);
		int top = Math.min(a.y, b.y);
		int right = Math.max(a.x + a.w, b.x + b.w);
		int bottom = Math.max(a.y + a.h, b.y + b.h);
		// Example: (0, 0, 10, 10) and (5, 5, 10, 10) merge to (0, 0, 15, 15).
		return new Rectangle(left, top, right - left, bottom - top);
	}
}
