package resource;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.BridgeRunner;
import resource.animi.AnimiInfo;

@RunWith(BridgeRunner.class)
public class ImagesUtilTest {

	/**
	 * A new mutable image starts all white, so WHITE marks pixels nothing was drawn on.
	 */
	private static final int WHITE = 0xFFFFFFFF;

	private final Image screen = Image.createImage(120, 60);
	private final Graphics g = screen.getGraphics();

	private int at(int x, int y) {
		return screen.getBitmap().getPixel(x, y);
	}

	/** A pixel of the shipped sheet. */
	private static int sheet(String name, int x, int y) {
		return ImagesUtil.createImageOfUI(name).getBitmap().getPixel(x, y);
	}

	@Test
	public void imageAndAnimationDrawWhereTheAnchorPutsThem() {
		// Hurt flash frame 1 (24 x 24), centred on the point.
		ImagesUtil.createHitImages();
		// Frames are 24 px wide, so frame 1 starts at x 24 of the sheet; centred on 30,30 it
		// covers 18..41 both ways.
		ImagesUtil.drawHurt(g, 1, 30, 30);
		int flash = sheet("hit", 24, 0);
		assertEquals(flash, at(18, 18));
		assertEquals(flash, at(41, 41));
		assertEquals(WHITE, at(17, 30));
		assertEquals(WHITE, at(42, 30));
		assertEquals(WHITE, at(30, 17));
		assertEquals(WHITE, at(30, 42));

		// The tombstone (20 x 24) stands centred on the point; a frame past the end shows the last.
		ImagesUtil.createAnimiTombStone();
		// Frame 99 shows the last frame, at x 40; 20 px centred on x 90 covers 80..99, and 24 px
		// standing on y 50 covers 26..49.
		AnimiInfo.draw(g, ImagesUtil.animiTombStone, 0, 99, 90, 50);
		int stone = sheet("tombstone", 40, 0);
		assertEquals(stone, at(80, 26));
		assertEquals(stone, at(99, 49));
		assertEquals(WHITE, at(79, 40));
		assertEquals(WHITE, at(100, 40));
		assertEquals(WHITE, at(90, 25));
		assertEquals(WHITE, at(90, 50));
	}

	@Test
	public void digitsLandWhereUIUtilCountsThem() {
		ImagesUtil.createImgNumBig();
		// Sign then digits, 7 px apart (a 6 px glyph and a 1 px gap); returns the next x.
		assertEquals(38, UIUtil.drawShuzi(g, 2, -307, 10, 5));
		assertEquals(sheet("numbig", 60, 18), at(10, 5));
		assertEquals(sheet("numbig", 18, 18), at(17, 5));
		assertEquals(sheet("numbig", 0, 26), at(24, 13));
		assertEquals(sheet("numbig", 42, 18), at(36, 5));
		assertEquals(WHITE, at(16, 5));
		assertEquals(WHITE, at(37, 5));

		// Right-aligned: the last digit ends just before x; returns one cell left of the first.
		assertEquals(80, UIUtil.drawShuziRight(g, 0, 42, 100, 20));
		assertEquals(sheet("numbig", 12, 0), at(99, 20));
		assertEquals(sheet("numbig", 24, 0), at(87, 20));
		assertEquals(WHITE, at(100, 20));
		assertEquals(WHITE, at(93, 20));

		// The slash of a centred fraction fills x..x+2; the second number starts at x+4.
		UIUtil.drawShuziSplashCenter(g, 3, 5, 8, 60, 35);
		assertEquals(sheet("numbig", 30, 27), at(59, 35));
		assertEquals(sheet("numbig", 66, 27), at(60, 35));
		assertEquals(sheet("numbig", 66, 27), at(62, 35));
		assertEquals(WHITE, at(63, 35));
		assertEquals(sheet("numbig", 48, 27), at(64, 35));

		// drawNum: 6 px digits side by side, in the row of the style.
		ImagesUtil.createImgNum();
		// Here digits have no gap: the 4 at 10..15, the 2 at 16..21, nothing at 22.
		ImagesUtil.drawNum(g, 1, 42, 10, 48);
		assertEquals(sheet("num", 24, 9), at(10, 48));
		assertEquals(sheet("num", 12, 9), at(16, 48));
		assertEquals(WHITE, at(22, 48));
	}
}
