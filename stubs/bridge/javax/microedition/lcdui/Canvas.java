// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Canvas: paints into a 320x480 off-screen image that an Android View shows.
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public abstract class Canvas extends Displayable {

	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int FIRE = 8;

	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	private static final int WIDTH = 320, HEIGHT = 480;

	private final Image offscreen = Image.createImage(WIDTH, HEIGHT);
	private final Graphics graphics = offscreen.getGraphics();
	private volatile View view;

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	/**
	 * Paints at once on the calling thread into the off-screen image (synchronized on this canvas,
	 * clip reset to the whole canvas; colour and font stay as the last paint left them), then asks the
	 * view to redraw.
	 */
	public final void repaint() {
		synchronized (this) {
			graphics.setClip(0, 0, WIDTH, HEIGHT);
			paint(graphics);
		}
		View v = view;
		if (v != null)
			v.postInvalidate();
	}

	public final void repaint(int x, int y, int width, int height) {
		// The area is ignored: paint gets the whole-canvas clip; MIDP clips to the requested area.
		repaint();
	}

	/** repaint() has already painted. */
	public final void serviceRepaints() {
	}

	public int getWidth() {
		return WIDTH;
	}

	public int getHeight() {
		return HEIGHT;
	}

	/**
	 * Ignored: the size stays 320x480; MIDP may resize the canvas and call sizeChanged.
	 */
	public void setFullScreenMode(boolean mode) {
	}

	public boolean hasPointerEvents() {
		return true;
	}

	public int getGameAction(int keyCode) {
		// Any other code gives 0; MIDP throws IllegalArgumentException for an invalid key code.
		switch (keyCode) {
		case -1: return UP;
		case -2: return DOWN;
		case -3: return LEFT;
		case -4: return RIGHT;
		case -5: return FIRE;
		default: return 0;
		}
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	/** The 320x480 image paint() draws into. */
	public Image getOffscreen() {
		return offscreen;
	}

	/**
	 * Called by J2ABMIDletActivity on the UI thread with a J2ME key code: a first press calls
	 * keyPressed, a repeated press keyRepeated, a release keyReleased.
	 */
	public final void dispatchKey(int keyCode, boolean down, int repeatCount) {
		if (!down)
			keyReleased(keyCode);
		else if (repeatCount > 0)
			keyRepeated(keyCode);
		else
			keyPressed(keyCode);
	}

	/**
	 * The view showing the off-screen image scaled to the view's size; touches on it are scaled
	 * back to canvas coordinates and reach pointerPressed/Dragged/Released on the UI thread.
	 * Made on first use in an activity; call it on the UI thread.
	 */
	@Override
	public View getView() {
		View v = view;
		if (v == null || v.getContext() != Display.activity()) {
			v = new CanvasView();
			view = v;
		}
		return v;
	}

	private final class CanvasView extends View {
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Rect dst = new Rect();

		CanvasView() {
			super(Display.activity());
		}

		@Override
		protected void onDraw(android.graphics.Canvas c) {
			dst.set(0, 0, getWidth(), getHeight());
			synchronized (Canvas.this) {
				c.drawBitmap(offscreen.getBitmap(), null, dst, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int x = getWidth() > 0 ? (int) (e.getX() * WIDTH / getWidth()) : (int) e.getX();
			int y = getHeight() > 0 ? (int) (e.getY() * HEIGHT / getHeight()) : (int) e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				return true;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				return true;
			default:
				return true;
			}
		}
	}
}
