/*
 * Static drawing helpers for MIDP Graphics; every drawing call sets its own clip first, so no
 * earlier clip carries over. Image parts are drawn by clipping to the target rectangle and drawing
 * the whole image shifted so the wanted region lands inside it. Anchor bits follow the Graphics
 * constants (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM), and 0x14 is TOP|LEFT.
 */
package tool;

import common.Consts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class HighGraphics {
	public static Graphics hg;
	
	public static void clipScreen(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	
	public static void clipGame( Graphics g )
	{
		g.setClip( 0, 0, Consts.RECT_GAME.w, Consts.RECT_GAME.h );
	}
	
	public static void drawImage(Graphics g, Image img, int x, int y,
			int clipx, int clipy, int clipw, int cliph) {
		g.setClip(x, y, clipw, cliph);
		// Example: x 10 and clipx 32 draw the image at -22, so image column 32 appears at screen
		// column 10.
		g.drawImage(img, x - clipx, y - clipy, 0x14);
	}
	
	public static void drawImage(Graphics g, Image img, int x, int y,
			int clipx, int clipy, int clipw, int cliph, int anchor) {
		
		// Anchors are turned into a top-left corner before clipping. BOTTOM moves up by the full
		// height and VCENTER by half; RIGHT and HCENTER do the same horizontally.
		if ((anchor & 32) == 32) {
			y -= cliph;
		} else if ((anchor & 2) == 2) {
			y -= (cliph / 2);
		}
		
		if ((anchor & 8) == 8) {
			x -= clipw;
		} else if ((anchor & 1) == 1) {
			x -= clipw / 2;
		}

		g.setClip(x, y, clipw, cliph);
		g.drawImage(img, x - clipx, y - clipy, 0x14);
	}
	
	public static final void drawImageRotate(Graphics g, Image img, int desX, int desY, int w, int h, int posX, int posY, int type) {
		switch(type) {
		// Untransformed images use the clip-and-shift method, while other types go through
		// drawRegion. Type values not listed draw nothing.
		case Sprite.TRANS_NONE:
			g.setClip(desX,desY,w,h);
			g.drawImage(img, desX - posX, desY - posY, 0x14);
			break;
			
		// 由于w,h在此实际数值为目标矩形数值,此处不需交换
		case Sprite.TRANS_MIRROR_ROT180:
		case Sprite.TRANS_MIRROR:
		case Sprite.TRANS_ROT180:
			g.setClip(desX,desY,w,h);
			g.drawRegion(img, posX, posY, w, h, type, desX, desY, 0x14);
			break;
		// 旋转90度的变换需交换宽高
		case Sprite.TRANS_MIRROR_ROT270:
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
		case Sprite.TRANS_MIRROR_ROT90:
			// A quarter turn makes the drawn region h wide and w high, so the clip swaps them.
			g.setClip(desX,desY,h,w);
			g.drawRegion(img, posX, posY, w, h, type, desX, desY, 0x14);
			break;
		}
	}
	
	public static void drawRect(Graphics g, int x, int y, int w, int h, int color) { 
		// Graphics.drawRect covers w+1 by h+1 pixels, so the clip is widened by one.
		g.setClip(x, y, w+1, h+1);
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}
	
	public static void drawImageInRectangle(Graphics g, Image img, int rectX, int rectY, int rectW, int rectH, int clipX, int clipY, int clipW, int clipH, int anchor) {
		int x = rectX;
		// LEFT and TOP take priority over centring and over right or bottom alignment. Example:
		// rectW 100, clipW 40 and HCENTER give x = rectX + 30.
		if ((anchor & 4) != 4) {
			if ((anchor & 1) == 1) {
				x += (rectW - clipW) / 2; 
			} else if ((anchor & 8) == 8) {
				x += rectW - clipW;
			}
		}
		int y = rectY;
		if ((anchor & 16) != 16) {
			if ((anchor & 2) == 2) {
				y += (rectH - clipH) / 2;
			} else if ((anchor & 32) == 32) {
				y += rectH - clipH;
			}
		}
		drawImage(g, img, x, y, clipX, clipY, clipW, clipH);
	}
	
	public static void drawFillImage(Graphics g, Image img, int rectX, int rectY, int rectW, int rectH, int clipX, int clipY, int clipW, int clipH) {
		// A non-positive size means one tile.
		if (rectW <= 0) {
			rectW = clipW;
		}
		if (rectH <= 0) {
			rectH = clipH;
		}
		// Tiles row by row and trims the last tile in each direction: rectW 100 with clipW 40
		// gives tiles at 0, 40 and 80 with widths 40, 40 and 20. clipW and clipH must be positive
		// for the loops to advance.
		for(int i=0;i<rectW;i += clipW) {
			int cw;
			if (i+clipW > rectW) {
				cw = rectW - i;
			} else {
				cw = clipW;
			}
			
			for(int j=0;j<rectH;j+=clipH) {
				drawImage(g, img, rectX + i, rectY + j, clipX, clipY, cw, (j+clipH > rectH) ? rectH-j:clipH);
			}
		}
	}
	
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	public static void drawString(Graphics g, String str, int x, int y, int anchor, int color) {
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}
	
	public static void drawString(Graphics g, String str, int x, int y, int color) {
		drawString(g, str, x, y, 0x14, color);
	}
	
	public static int drawStringX(Graphics g, String str, int x, int y,int color) {
		drawString( g, str, x, y, 0x14, color );
		// Returns the x just past the text, using the width that Util.MyFont reports.
		return Util.MyFont.stringWidth( str ) + x;
	}
	
	public static void drawRect(Graphics g, int x, int y, int w, int h, int sw, int sh, int color) {
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		g.setColor(color);
		// Four fills form a frame, sw thick on the left and right and sh thick on the top and
		// bottom.
		g.fillRect(x, y, sw, h);
		g.fillRect(x + w - sw, y, sw, h);
		g.fillRect(x, y, w, sh);
		g.fillRect(x, y + h - sh, w, sh);
	}
	public static void clipTouch(Graphics g) {
		// Clips to a band that starts just below the game area.
		g.setClip(0, Consts.RECT_GAME.h, Consts.SCREEN_W, Consts.RECT_GAME.h);
	}
}
