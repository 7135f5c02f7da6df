/*
 * Animates wrapped text inside a clipped rectangle, one step per drawScroll call. It either slides
 * the lines end to end leftwards along one row or rolls them upward. An init method must run
 * first; until then drawScroll draws nothing. The close flag reports that the text has finished a
 * pass or needs no scrolling.
 */
package control;

import data.Rectangle;

import javax.microedition.lcdui.Graphics;

import tool.MultiText;
import tool.Util;

public class ScrollText {
	private static ScrollText instance1;

	public static ScrollText getInstance1() {
		if (instance1 == null) {
			instance1 = new ScrollText();
		}
		return instance1;
	}

	private MultiText mt;

	private Rectangle scrollArea;

	private int scrollDick;

	private byte scrollType = 0;// 0 水平 1竖直

	private int mColor;

	private boolean close;

	private boolean init = false;

	private boolean stopScroll;

	private void scrollInit(String content, int x, int y, int w, int h,
			byte scrolltype, int color, boolean enterScroll) {
		mt = MultiText.parse(content, Util.MyFont, w);
		scrollArea = new Rectangle(x, y, w, h);
		this.scrollType = scrolltype;
		this.close = false;
		this.stopScroll = false;
		if (scrollType == 0) {
			if (enterScroll) {
				// Entering text starts a third of the way in from the left.
				scrollDick = w / 3;
			} else {
				scrollDick = x + 1;
				stopScroll = true;
			}
		} else {
			// Vertical text that fits stays still: with h 40 and fontHeight 12, (12 + 40 - 1) / 12
			// = 4, so up to 3 lines close at once and sit 3 pixels below the top.
			if ((mt.getLineCount() < (Util.fontHeight + h - 1)
					/ Util.fontHeight)
					&& !enterScroll) {
				close = true;
				scrollDick = 3;
			} else {
				// Otherwise the text starts two thirds of the way down and rises.
				scrollDick = h * 2 / 3;
			}
		}
		mColor = color;
		init = true;
	}

	public void scrollVInit(String content, int x, int y, int w, int h) {
		this.scrollInit(content, x, y, w, h, (byte) 1, 0xffffff, true);
	}

	public void scrollVInit(String content, int x, int y, int w, int h,
			int color) {
		this.scrollInit(content, x, y, w, h, (byte) 1, color, true);
	}

	public void scrollVInit(String content, int x, int y, int w, int h,
			boolean enterScroll) {
		this.scrollInit(content, x, y, w, h, (byte) 1, 0xffffff, enterScroll);
	}

	public void scrollHInit(String content, int x, int y, int w, int h) {
		this.scrollInit(content, x, y, w, h, (byte) 0, 0xffffff, true);
	}

	public void scrollHInit(String content, int x, int y, int w, int h,
			boolean enterScorll) {
		this.scrollInit(content, x, y, w, h, (byte) 0, 0xffffff, enterScorll);
	}

	public void drawScroll(Graphics g) {
		if (!init) {
			return;
		}
		g.setClip(scrollArea.x, scrollArea.y, scrollArea.w, scrollArea.h);
		g.setColor(mColor);
		if (scrollType == 0) {
			int linecount = mt.getLineCount();
			int x = scrollArea.x + scrollDick;
			int y = scrollArea.y + ((scrollArea.h - Util.fontHeight) >> 1);
			int x1 = -1;
			int x2 = -1;
			boolean scroll = true;
			int templength = mt.getLinesLength();
			// Text shorter than the area is centred and never moves.
			if (templength < scrollArea.w) {
				x = scrollArea.x + ((scrollArea.w - templength) / 2);
				scroll = false;
			}
			for (int i = 0; i < linecount; i++) {
				mt.drawLine(g, i, x, y, mColor);
				if (i == 0) {
					x1 = x;
				}
				x += mt.getLineLength(i);
				x2 = x;
				// Once even the last line has passed the left edge, the text restarts from the
				// right edge and close is set.
				if (x < scrollArea.x) {
					if (i == linecount - 1) {
						scrollDick = scrollArea.w;
						close = true;
						break;
					}
				} else {
					if (x > scrollArea.x + scrollArea.w) {
						break;
					}
				}
			}
			int dx1, dx2;
			if (scroll && !stopScroll) {
				dx1 = x1 - (scrollArea.x + 2);
				dx2 = (scrollArea.x + scrollArea.w - 2) - x2;
				// Movement stops, with close set, when both margins to the edges (less 2 pixels)
				// are positive and the left one is smaller; otherwise the text moves 2 pixels
				// left.
				if (dx1 > 0 & dx2 > 0 & dx1 < dx2) {
					scroll = false;
					close = true;
				}
				if (scroll) {
					scrollDick -= 2;
				} else {
					return;
				}
			}
		} else {
			int linecount = mt.getLineCount();
			int x = scrollArea.x;
			int y = scrollArea.y + scrollDick;
			int lh = Util.fontHeight;
			// In vertical mode the top 4 pixels are clipped off.
			g.setClip(scrollArea.x, scrollArea.y + 4, scrollArea.w,
					scrollArea.h - 4);
			for (int i = 0; i < linecount; i++) {
				mt.drawLine(g, i, x, y, mColor);
				y += lh;
			}
			boolean scroll = true;
			// When the bottom line has risen half a line above the area, the text restarts from
			// the bottom edge; while close is set it never moves.
			if ((y + lh / 2) < scrollArea.y) {
				scroll = false;
			}
			if (!close) {
				if (scroll) {
					scrollDick--;
					return;
				} else {
					scrollDick = scrollArea.h;
				}

			}
		}
	}

	public void setScrollDick(int scrollDick) {
		this.scrollDick = scrollDick;
	}

	public boolean isClose() {
		return close;
	}

	public int getMColor() {
		return mColor;
	}

	public void setMColor(int color) {
		this.mColor = color;
	}

	public void setStopScorll(boolean stop) {
		this.stopScroll = stop;
	}
}
