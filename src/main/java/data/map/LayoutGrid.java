/*
 * Tile-grid layer whose read fills row-by-column tables of 16-pixel tile indices and rotations. An
 * initCamera variant must run first: it sets the camera and, when Consts.SUPPORT_DOUBLE_BUFFER is
 * set, builds a wrap-around cache image holding a window of tiles. After that, moveCamera scrolls
 * the cache by at most one tile per axis and redraws only the newly exposed strip. draw(Graphics)
 * either stitches the cache to the screen or, without double buffering, draws the visible tiles
 * straight from the sheet. Sky layers scale the horizontal position by moveRate/16.
 */
package data.map;

import common.Consts;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tool.HighGraphics;

public class LayoutGrid extends Layout {
	private short clipCount;
	/**
	 * Pixel position of each tile inside the tile sheet, indexed by tile number.
	 */
	private short[] clipOffX;
	private short[] clipOffY;

	private byte rowCount;
	private byte colCount;

	/**
	 * Rows first, then columns. A value of -1 marks an empty cell.
	 */
	private short[][] gridIndex;
	private byte[][] gridRotate;

	/**
	 * Sixteenths of the hero's x used by sky layers: 16 follows at the same speed, 8 at half.
	 */
	private byte moveRate;

	private Image img;

	private Image imgCache;
	private Graphics graphics;

	private int gridSize;

	/**
	 * Map pixel at the cache's logical top-left. It stays a multiple of gridSize, because
	 * initCamera aligns it and moves only add or subtract gridSize.
	 */
	private int cacheMapX;
	private int cacheMapY;
	/**
	 * Physical position inside imgCache where that logical top-left sits. The image wraps at
	 * cacheWidth and cacheHeight.
	 */
	private int cacheX;
	private int cacheY;
	private int cacheWidth;
	private int cacheHeight;

	/**
	 * Map pixel at the screen's top-left, after the layer offset has been subtracted.
	 */
	private int cameraOffX;
	private int cameraOffY;

	public LayoutGrid(byte type, String id, String imgName, byte rowcount,
			byte colcount, byte moverate) {
		super(id, imgName, type);
		this.rowCount = rowcount;
		this.colCount = colcount;
		gridIndex = new short[rowCount][colCount];
		gridRotate = new byte[rowCount][colCount];
		moveRate = moverate;

		this.gridSize = 16;
	}

	public void initImage(Image image) {
		this.img = image;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {
		clipCount = dis.readShort();// clip的块数
		clipOffX = new short[clipCount];
		clipOffY = new short[clipCount];
		byte clipw = dis.readByte();// clip图片每行的块数
		for (short i = 0; i < clipCount; i++) {
			// Tiles fill the sheet row by row. With clipw 8, tile 10 sits at (32, 16).
			clipOffX[i] = (short) ((i % clipw) * 16);
			clipOffY[i] = (short) (i / clipw * 16);
		}
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				byte t = dis.readByte();
				// -1 表示空格子, 其余按无符号读取
				if (t == -1) {
					gridIndex[i][j] = -1;
				} else {
					// Masking reads the other bytes as unsigned, so indexes 0..254 are possible.
					gridIndex[i][j] = (short) (t & 0xff);
				}
				gridRotate[i][j] = dis.readByte();
			}
		}
	}

	/**
	 * 绘制
	 * 
	 * @param g
	 */
	public void draw(Graphics g) {
		// Screen position of the cache's top-left. It is zero or negative while the camera is
		// inside the cached area.
		int x = cacheMapX - cameraOffX;
		int y = cacheMapY - cameraOffY;

		if (Consts.SUPPORT_DOUBLE_BUFFER) {
			draw(g, x, y);
		} else {
			// 计算相机所在的左上角所处的列和行
			int bx = cameraOffX - cameraOffX % 16;
			int by = cameraOffY - cameraOffY % 16;
			int cx = bx >> 4;
			int cy = by >> 4;

			// 计算这块在屏幕中的坐标
			int drawx = cacheMapX - cameraOffX % 16;
			int drawy = cacheMapY - cameraOffY % 16;

			for (int i = cx; i < colCount; i++) {
				int tx = (i - cx) * 16 + drawx;
				if (tx >= Consts.RECT_GAME.w) {
					break;
				}

				for (int j = cy; j < rowCount; j++) {
					int ty = (j - cy) * 16 + drawy;
					if (ty >= Consts.SCREEN_H) {
						break;
					}

					// A negative camera offset can make cx or cy negative, for example -20 gives
					// -1. Those cells are skipped.
					if (j >= 0 && i >= 0) {
						short index = gridIndex[j][i];
						drawClip(g, tx, ty, index, gridRotate[j][i]);
					}
				}
			}
		}
	}

	@Override
	public void draw(Graphics g, int x, int y) {
		// 缓冲图片是循环使用的, 分四块拼接到屏幕上
		HighGraphics.drawImageRotate(g, imgCache, x, y, cacheWidth - cacheX,
				cacheHeight - cacheY, cacheX, cacheY, 0);

		HighGraphics.drawImageRotate(g, imgCache, cacheWidth + x - cacheX,
				cacheHeight + y - cacheY, cacheX, cacheY, 0, 0,
				0);

		HighGraphics.drawImageRotate(g, imgCache, cacheWidth + x - cacheX, y,
				cacheX, cacheHeight - cacheY, 0, cacheY, 0);

		HighGraphics.drawImageRotate(g, imgCache, x, cacheHeight + y - cacheY,
				cacheWidth - cacheX, cacheY, cacheX, 0, 0);
	}

	private void drawClip(Graphics g, int x, int y, short index, byte rotate) {
		// Empty cells draw nothing.
		if (index < 0) {
			return;
		}
		int mx = clipOffX[index];
		int my = clipOffY[index];
		int mw = 16;
		int mh = 16;
		HighGraphics.drawImageRotate(g, img, x, y, mw, mh, mx, my, rotate);
	}

	public byte getRowCount() {
		return rowCount;
	}

	public byte getColCount() {
		return colCount;
	}

	/**
	 * 移动天空层的相机
	 * 
	 * @param heroMapX
	 * @param heroMapY
	 */
	public void moveCameraForSky(int heroMapX, int heroMapY) {
		// Only x is scaled. With moveRate 8, a hero at 320 puts the sky camera at 160.
		heroMapX = heroMapX * moveRate >> 4;

		moveCamera(heroMapX, heroMapY);
	}

	/**
	 * 移动地板的相机
	 * 
	 * @param heroMapX
	 * @param heroMapY
	 */
	public void moveCameraForFloor(int heroMapX, int heroMapY) {
		moveCamera(heroMapX, heroMapY);
	}

	/**
	 * 移动相机
	 * 
	 * @param heroMapX
	 * @param heroMapY
	 */
	private void moveCamera(int heroMapX, int heroMapY) {
		heroMapX = heroMapX - (layoutOffX * this.gridSize);
		heroMapY = heroMapY - (layoutOffY * this.gridSize);
		// The deltas are taken before the camera is overwritten, because their signs choose the
		// scroll direction.
		int dx = heroMapX - cameraOffX;
		int dy = heroMapY - cameraOffY;
		cameraOffX = heroMapX;
		cameraOffY = heroMapY;

		if (!Consts.SUPPORT_DOUBLE_BUFFER) {
			// 在单缓冲的时候， 不用缓存
			return;
		}

		int i, j;
		if (dx < 0) {
			// 往左走
			if (cacheMapX - cameraOffX > 0) {
				cacheMapX -= this.gridSize;
				cacheX = (cacheX + cacheWidth - this.gridSize) % cacheWidth;
				i = (cacheX) % cacheWidth;
				for (j = 0; j < cacheHeight; j += this.gridSize) {
					drawCacheGrid(graphics, i, j);
				}
			}
		} else if (dx > 0) {
			// 往右走
			if (cacheWidth + cacheMapX - cameraOffX < Consts.RECT_GAME.w) {
				cacheMapX += this.gridSize;
				cacheX = (cacheX + this.gridSize) % cacheWidth;
				// This is the physical column that held the old leftmost tile; it is refilled as
				// the new rightmost column.
				i = (cacheX - this.gridSize + cacheWidth) % cacheWidth;
				for (j = 0; j < cacheHeight; j += this.gridSize) {
					drawCacheGrid(graphics, i, j);
				}
			}
		}

		// A cache shorter than the screen only happens when initCamera clamped it to the map
		// height. In that case vertical scrolling is skipped.
		if (dy != 0 && cacheHeight < Consts.SCREEN_H) {
			return;
		}

		if (dy < 0) {
			// 往上走
			if (cacheMapY - cameraOffY > 0 && cacheMapY >= this.gridSize) {
				cacheMapY -= this.gridSize;
				cacheY = (cacheY + cacheHeight - this.gridSize) % cacheHeight;
				j = (cacheY) % cacheHeight;
				for (i = 0; i < cacheWidth; i += this.gridSize) {
					drawCacheGrid(graphics, i, j);
				}
			}
		} else if (dy > 0) {
			// 往下走
			if (cacheHeight + cacheMapY - cameraOffY < Consts.SCREEN_H) {
				cacheMapY += this.gridSize;
				cacheY = (cacheY + this.gridSize) % cacheHeight;
				j = (cacheY - this.gridSize + cacheHeight) % cacheHeight;
				for (i = 0; i < cacheWidth; i += this.gridSize) {
					drawCacheGrid(graphics, i, j);
				}
			}
		}
	}

	/**
	 * Turns a physical cache pixel into a map tile. It unwraps the pixel relative to cacheX and
	 * cacheY, then adds cacheMapX and cacheMapY. Example: width 208, cacheX 32, x 16 gives x1 192;
	 * with cacheMapX 160 that is column 22.
	 */
	private void drawCacheGrid(Graphics g, int x, int y) {
		// 计算x,y在缓冲图片的左上角的逻辑坐标
		int x1 = ((x < cacheX ? (cacheWidth + x - cacheX) : x - cacheX))
				% cacheWidth;
		int y1 = ((y < cacheY ? (cacheHeight + y - cacheY) : y - cacheY))
				% cacheHeight;
		// 计算列
		int i = (cacheMapX + x1) / this.gridSize;
		// 计算行
		int j = (cacheMapY + y1) / this.gridSize;

		// Pixels that fall outside the grid are not drawn over.
		if (j >= 0 && j < rowCount && i >= 0 && i < colCount) {
			short index = gridIndex[j][i];
			drawClip(g, x, y, index, gridRotate[j][i]);
		}
	}

	public void initCameraForSky(int heroMapX, int heroMapY) {
		heroMapX = heroMapX * moveRate >> 4;
		initCamera(heroMapX, heroMapY);
	}

	public void initCameraForFloor(int heroMapX, int heroMapY) {
		initCamera(heroMapX, heroMapY);
	}

	private void initCamera(int heroMapX, int heroMapY) {
		this.cameraOffX = heroMapX - (layoutOffX * this.gridSize);
		this.cameraOffY = heroMapY - (layoutOffY * this.gridSize);

		if (Consts.SUPPORT_DOUBLE_BUFFER) {
			// 在双缓冲的情况下, 初始化缓冲图片

			this.cacheMapX = cameraOffX < 0 ? 0 : cameraOffX;
			this.cacheMapY = cameraOffY < 0 ? 0 : cameraOffY;

			// 让缓冲点必须在格子的左上角
			this.cacheMapX -= cacheMapX % this.gridSize;
			this.cacheMapY -= cacheMapY % this.gridSize;

			// 让缓冲点在图片的左上角，也就是x,y==0
			this.cacheX = 0;
			this.cacheY = 0;

			// Screen size plus two and a half tiles, rounded down to whole tiles. A game width of
			// 176 gives 216/16 = 13 tiles, so 208 pixels.
			this.cacheWidth = ((Consts.RECT_GAME.w + (this.gridSize * 2) + (this.gridSize / 2)) / this.gridSize)
					* this.gridSize;
			this.cacheHeight = ((Consts.SCREEN_H + (this.gridSize * 2) + (this.gridSize / 2)) / this.gridSize)
					* this.gridSize;

			// On a map narrower than the cache, the cache shrinks to the whole map and starts at
			// column 0.
			if (cacheWidth > (colCount * this.gridSize)) {
				cacheWidth = (colCount * this.gridSize);
				this.cacheMapX = 0;
			}
			if (cacheHeight > (rowCount * this.gridSize)) {
				cacheHeight = (rowCount * this.gridSize);
				this.cacheMapY = 0;
			}

			this.imgCache = Image.createImage(cacheWidth, cacheHeight);
			this.graphics = imgCache.getGraphics();

			// Fills every tile once, so the first draw shows a complete cache.
			for (int i = 0; i < cacheWidth; i += this.gridSize) {
				for (int j = 0; j < cacheHeight; j += this.gridSize) {
					drawCacheGrid(graphics, i, j);
				}
			}
		}
	}

}
