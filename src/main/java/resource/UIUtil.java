/*
 * Static drawing helpers for a MIDP Graphics screen: translucent backgrounds, framed boxes built
 * from modules of ImagesUtil.animiBox, numbers drawn digit by digit from image glyphs, outlined
 * text, a top tab bar and a sub-tab row with key handling, a waiting box and scrolling prompts.
 * Tab state (selectedTab, tabMenus) and sub-tab state (selectedSubTab, subTabCount) are static, so
 * initTab must run before drawTabs or tabKeyPressed, and initSubTab before the sub-tab methods.
 * All number drawing shares the static shuzi buffer, so those calls must not interleave. Most
 * methods end by resetting the clip to the full screen.
 */
package resource;

import common.Consts;

import control.KeyResult;
import control.PressScroll;
import control.ScrollText;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.animi.AnimiInfo;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class UIUtil{
	
	
	public final static int COLOR_SMALLBOX_BACK_0 = 0x500308;
	public final static int COLOR_SMALLBOX_BACK_1 = 0x200004;
	public final static int COLOR_SMALLBOX_FREAM = 0xffeb77;
	
	public final static int COLOR_BACK = 0x604c6b;//背景色
	public final static int COLOR_BACK_2 = 0x1a201e;//浮层背景色
	public final static int COLOR_LINE = 0x413722;//分割线
	public final static int COLOR_FONT_NORMAL = 0xffffff;
	public final static int COLOR_FONT_SELECT = 0xFDC363;
	public final static int COLOR_BLACK=0x000000;
	// 大框 
	public final static int COLOR_FRAME_NOR = 0x9D4C0F; 	
	public final static int COLOR_FRAME_NOR_SIDE = 0xDE8C4E; 
	
	public final static int COLOR_CROSS = 0x200004;
	
	public final static int COLOR_FRAME_SEL = 0x0A5A68; 	
	public final static int COLOR_FRAME_SEL_SIDE_1 = 0x348593;
	public final static int COLOR_FRAME_SEL_SIDE_2 = 0x08424C;
	
	public final static int COLOR_BUTTON_FRAME = 0xffeb72;
	public final static int COLOR_BUTTON_BACK = 0x500308;
	
	public final static int COLOR_MESSAGEROOM_BACK = 0x232d28;//信息框背景色
	
	public final static int COLOR_NUMINPUT_BACK = 0x96918D;
	//标记绘制代表颜色
	public final static int COLOR_SELECT = 0x96D300;
	
	
	/**
	 * Alpha levels on a 0..255 scale; drawShadowFrame shifts them into the top byte of an ARGB
	 * pixel, e.g. ALPHA_50 = 127 is about half of 255.
	 */
	public final static short ALPHA_0 = 0;
	public final static short ALPHA_50 = 127;
	public final static short ALPHA_100 = 255;	
	public final static short ALPHA_75 = 191;
	public final static short ALPHA_85 = 216;
	public final static short ALPHA_80 = 204;
	public final static short ALPHA_70= 178;
	public final static short ALPHA_60 = 153;
	public final static short ALPHA_40 = 102;
	
	/**
	 * Selects the branch taken in drawBox.
	 */
	public final static byte BOX_TYPE_1 = 1;//斜切阴影框
	public final static byte BOX_TYPE_2 = 2;//普通框
	public final static byte BOX_TYPE_3 = 3;//凹框
	public final static byte BOX_TYPE_4 = 4;//凸框
	public final static byte BOX_TYPE_5 = 5;
	
	/**
	 * Digit buffer filled least significant digit first by drawShuzi and drawShuziRight; ten slots
	 * hold every digit of an int magnitude.
	 */
	private static int[] shuzi = new int[10];
	/**
	 * Stays -1 until initTab sets it to 0.
	 */
	private static byte selectedTab = -1;
	private static byte[] tabMenus = null;
	
	/**
	 * Cycles 0..3, advanced once per frame while a clicked sub tab is drawn; 0 and 1 draw the full
	 * frame, 2 and 3 the one-pixel inset frame, so the border shakes every two frames.
	 */
	private static byte subTabDick;
	private static int subTabCount;
	private static byte selectedSubTab = -1;
	
	
	/**
	 * Wraps at 32; drawNetWaiting turns it into a dot count that changes every four calls.
	 */
	private static int netwaitdick =0;//等待框中的显示计数器 
	private static PressScroll pressScroll=new PressScroll();
	
	/**
	 * 绘制背景
	 * @param g
	 * @param type 背景类型
	 */
	public static void drawBack(Graphics g,int type){
		// Background first, then the convex frame on top, so the frame is not tinted by the
		// translucent fill.
		drawBack1(g,type);
		drawBack2(g);
	}
	
	public static void drawBack1(Graphics g,int type){
		// type 2 picks COLOR_BACK_2, type 0 COLOR_BACK, any other value COLOR_MESSAGEROOM_BACK;
		// ALPHA_75 lets earlier content show through.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);		
		int color = 0;
		if(type==2){
			color = UIUtil.COLOR_BACK_2;
		}else if(type == 0){
			color = UIUtil.COLOR_BACK;
		}else{
			color = UIUtil.COLOR_MESSAGEROOM_BACK;
		}
		drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, color, UIUtil.ALPHA_75);
	}
	
	public static void drawBack2(Graphics g){
		// The frame starts at y = 15, leaving a strip at the top where drawTabs and drawCaptionTab
		// draw tab heads.
		UIUtil.drawBox(g, UIUtil.BOX_TYPE_4, 0, 15, Consts.SCREEN_W, Consts.SCREEN_H-15);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}	
	
	/**
	 * Draws an outline by stamping the text in outColor one pixel left, right, up and down (plus
	 * the four diagonals when flashDick is non-zero), then the text in inColor last so it sits on
	 * top.
	 */
	public static void drawTraceString(Graphics g,String s,int flashDick,int x,int y,int inColor,int outColor,int anchor){
		g.setColor(outColor);
		g.drawString(s, x-1, y, anchor);
		g.drawString(s, x+1, y, anchor);
		g.drawString(s, x, y-1, anchor);
		g.drawString(s, x, y+1, anchor);
		if(flashDick!=0){
			g.drawString(s, x-1, y-1, anchor);
			g.drawString(s, x+1, y+1, anchor);
			g.drawString(s, x+1, y-1, anchor);
			g.drawString(s, x-1, y+1, anchor);
		}
		g.setColor(inColor);
		g.drawString(s, x, y, anchor);
	}
	public static void drawTraceString(Graphics g,String s,int flashDick,int x,int y,int inColor,int outColor){
		// Anchor 20 equals Graphics.TOP | Graphics.LEFT (16 | 4).
		drawTraceString(g,s,flashDick,x,y,inColor,outColor,20);
	}
	
	
	
	/**
	 * 绘制数字
	 * @param g
	 * @param type 数字类型:0 加大金字 1 加大黑字  2:金字  3:黑字 
	 * @param number
	 * @param x
	 * @param y
	 */
	public static int drawShuzi(Graphics g,int type,int number,int x,int y){
			// Negative glyph types are clamped to type 0.
			if(type<0){
				type = 0;
			}
			int count = 0;
			int n = number;
			if(number<0){
				n = -number;
			}
			// Splits the magnitude into digits until n < 10; e.g. 305 fills shuzi with 5, 0, 3 and
			// count = 3, then the loop below draws k = 2, 1, 0 giving 3, 0, 5. Zero yields the
			// single digit 0.
			while(true){
				shuzi[count] = n%10;
				count++;			
				if(n<10){
					// The minus glyph goes first and x advances one glyph width before the digits.
					if(number<0){
						ImagesUtil.drawNeg(g,type, x, y);
						x += ImagesUtil.WH_SHUZI[0];
					}
					
					//从左开始
					for(int k=(count-1);k>=0;k--){
						// Types 6 and 7 cut a 5x7 cell at column digit*5 from imgSkillNum; type 7
						// advances only 4 pixels, so neighbouring digits overlap by one pixel. The
						// returned x is just past the last glyph so callers can chain.
						if(type == 6){//技能拼合数字
							HighGraphics.drawImage(g, ImagesUtil.imgSkillNum, x, y, shuzi[k]*5, 0, 5, 7);
							x+=5;
						} else if(type == 7){//技能增益拼合数字
							HighGraphics.drawImage(g, ImagesUtil.imgSkillNum, x, y, shuzi[k]*5, 0, 5, 7);
							x+=4;
						} else{							
							ImagesUtil.drawShuzi(g, type, shuzi[k], x, y);	
							x += ImagesUtil.WH_SHUZI[0];
						}
					}
					return x;
				}else{
					n/=10;
				}
			}
	}
	
	/**
	 * 绘制数字,从右开始,x为右边坐标
	 * @param g
	 * @param type 数字类型:0 加大金字 1 加大黑字  2:金字  3:黑字 
	 * @param number
	 * @param x
	 * @param y
	 */
	public static int drawShuziRight(Graphics g,int type,int number,int x,int y){
		// x is the right edge: drawing starts at x - 6 with the least significant digit and moves
		// left, e.g. 305 puts 5 at x-6, 0 one glyph width further left, then 3; the minus glyph,
		// if any, goes left of the digits. The returned x is one step left of the last glyph
		// drawn.
		int count = 0;
		int n = Math.abs(number);
		while(true){
			shuzi[count] = n%10;
			count++;			
			if(n<10){
					//--从右开始
					x = x-6;				
					for(int k=0;k<count;k++){
						if(type == 6){//技能拼合数字
							HighGraphics.drawImage(g, ImagesUtil.imgSkillNum, x, y, shuzi[k]*5, 0, 5, 7);
							x-=5;
						} else if(type == 7){//技能拼合数字
							HighGraphics.drawImage(g, ImagesUtil.imgSkillNum, x, y, shuzi[k]*5, 0, 5, 7);
							x-=4;
						} else{
							ImagesUtil.drawShuzi(g, type, shuzi[k], x, y);	
							x -= ImagesUtil.WH_SHUZI[0];
						}
					}
					if(number<0){					
						ImagesUtil.drawNeg(g,type, x, y);
						x -= ImagesUtil.WH_SHUZI[0];
					}
					return x;
			}else{
				n/=10;
			}
		}
	}
	/**
	 * 绘制数字
	 * @param g
	 * @param type 数字类型:0 加大金字 1 加大黑字  2:金字  3:黑字 
	 * @param number1
	 * @param number2
	 * @param x
	 * @param y
	 */
	public static int drawShuziNeg(Graphics g, int type, int number1, int number2, int x, int y) {
		// Lays out number1, the drawNeg glyph right after it, then number2 one glyph width later,
		// as in a range "3-5"; returns the end of number2.
		int temp = drawShuzi(g, type, number1, x, y);
		ImagesUtil.drawNeg(g, type, temp, y);
		return UIUtil.drawShuzi(g, type, number2, temp + ImagesUtil.WH_SHUZI[0], y);
	}		
	
	public static int drawShuziSplash(Graphics g, int type, int number1, int number2, int x, int y) {
		// Leaves one pixel after number1, draws the slash glyph there and starts number2 four
		// pixels later.
		int temp = UIUtil.drawShuzi(g, type, number1, x, y)+1;
		ImagesUtil.drawSplash(g, type, temp, y);
		return drawShuzi(g, type, number2, temp + 4, y);
	}	
	public static void drawShuziSplashCenter(Graphics g, int type, int number1, int number2, int x, int y) {
		// The slash sits exactly at x: number1 is right-aligned to end at x and number2 starts at
		// x + 4.
		UIUtil.drawShuziRight(g, type, number1, x, y);
		ImagesUtil.drawSplash(g, type, x, y);
		drawShuzi(g, type, number2, x + 4, y);
	}	
	public static void drawShuziSplashRight(Graphics g, int type, int number1, int number2, int x, int y) {
		// number2 is drawn first, right-aligned at x, because its width decides where the slash
		// and number1 go; number1 then ends at the position it returned.
		int temp = UIUtil.drawShuziRight(g, type, number2, x, y);
		ImagesUtil.drawSplash(g, type, temp+1, y);
		drawShuziRight(g, type, number1, temp, y);
	}	
	public static int drawShuziPoint(Graphics g, int colorOfShuzi,
			int integral, int decimal, int x, int y, int colorOfPoint) {
		// 将数字画出来
		x = drawShuzi(g, colorOfShuzi, integral, x, y) + 1;
		// The point is a "." string lifted by the font baseline plus a 1x1 pixel in colorOfPoint.
		g.drawString(".", x, y - Util.MyFont.getBaselinePosition(),
				Graphics.TOP | Graphics.LEFT);
		HighGraphics.fillRect(g, x + 1, y + 6, 1, 1, colorOfPoint);
		x += 4;
		// Decimals below 10 get a leading zero: the inner call draws 0 and returns the x where the
		// decimal starts, so 12 and 5 render as 12.05 followed by the percent glyph.
		x = decimal < 10 ? drawShuzi(g, colorOfShuzi, decimal, drawShuzi(g,
				colorOfShuzi, 0, x, y), y) : drawShuzi(g, colorOfShuzi,
				decimal, x, y);
		x++;
		ImagesUtil.drawPercent(g, colorOfShuzi, x, y);
		x += ImagesUtil.WH_SHUZI[0];
		return x;
    }
	
	/**
	 * 绘制形如100.00%(+30.00%)的数字
	 * @param g
	 * @param colorOfShuzi1
	 * @param colorOfShuzi2
	 * @param integral1
	 * @param decimal1
	 * @param integral2
	 * @param decimal2
	 * @param x
	 * @param y
	 * @param pointColorOfShuzi
	 * @param colorOfKuoHu
	 */
	public static int drawShuziDoublePoint(Graphics g, int colorOfShuzi1,
			int colorOfShuzi2, int integral1, int decimal1, int integral2, 
			int decimal2, int x, int y, int pointColorOfShuzi, int colorOfKuoHu){
		// Chains the layout "value(+value)": each step starts from the x returned by the previous
		// one; the brackets are text strings raised 7 pixels and each takes 4 pixels. The second
		// value's point pixel uses colorOfKuoHu.
		x = drawShuziPoint(g, colorOfShuzi1, integral1, decimal1, x, y, pointColorOfShuzi);
		x++;
		HighGraphics.drawString(g, "(", x, y - 7, colorOfKuoHu);
		x += 4;
		x++;
		x = ImagesUtil.drawPlus(g, x, y);
		x = drawShuziPoint(g, colorOfShuzi2, integral2, decimal2, x, y, colorOfKuoHu);
		x++;
		HighGraphics.drawString(g, ")", x, y - 7, colorOfKuoHu);
		x += 4;
		return x;
	}
	
	/**
	 * 绘制12:34
	 * @param g
	 * @param colorOfShuzi 数字类型
	 * @param integral 时
	 * @param decimal 分
	 * @param x
	 * @param y
	 */
	public static int drawShuziCol(Graphics g, int colorOfShuzi,
			int integral, int decimal, int x, int y) {
		// 将数字画出来
		x = drawShuzi(g, colorOfShuzi, integral, x, y) + 1;
		// Colon glyph then the minutes two pixels later, without zero padding, so 12 and 5 render
		// as 12:5.
		ImagesUtil.drawColon(g, colorOfShuzi, x, y);
		return drawShuzi(g, colorOfShuzi, decimal, x + 2, y);
    }
	/**
	 * 绘制12：34
	 * @param g
	 * @param colorOfShuzi	数字类型
	 * @param integral		时
	 * @param decimal		分
	 * @param x
	 * @param y
	 */
	public static int drawShuziColon(Graphics g, int colorOfShuzi,
			int integral, int decimal, int x, int y) {
		// 将数字画出来
		x = drawShuzi(g, colorOfShuzi, integral, x, y) + 1;
		// Unlike drawShuziCol, the colon is a red text string and the minutes are padded to two
		// digits; the return value is one extra glyph width past the last digit.
		g.setColor(0xff0000);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.drawString(":", x, y-5, Graphics.TOP | Graphics.LEFT);
		x += 4;
		x = decimal < 10 ? drawShuzi(g, colorOfShuzi, decimal, drawShuzi(g,
				colorOfShuzi, 0, x, y), y) : drawShuzi(g, colorOfShuzi,
				decimal, x, y);
		x += ImagesUtil.WH_SHUZI[0];
		return x;
    }
	/**
	 * 绘制带负号的数字
	 * @param graphics
	 * @param colorOfShuzi
	 * @param number
	 * @param x
	 * @param y
	 */
	public static int drawShuziNeg(Graphics graphics , int colorOfShuzi , int number ,int x,int y){
		// The minus glyph is drawn unconditionally, one pixel before the number.
		x = ImagesUtil.drawNeg(graphics, colorOfShuzi, x, y) + 1;
		return drawShuzi(graphics, colorOfShuzi, number, x, y);
		
	}
	
	//绘制带加号的数字
	public static int drawShuziPlus(Graphics graphics , int colorOfShuzi , int number ,int x,int y){
		// The plus glyph starts one pixel right of x and returns where the digits begin.
		x = ImagesUtil.drawPlus(graphics, x + 1, y) ;
		return drawShuzi(graphics, colorOfShuzi, number, x, y);
		
	}
	

	public static void drawSmallBox(Graphics g, int x, int y, int w, int h, int colorType) {
		drawSmallBox(g, x, y, w, h, colorType ,UIUtil.ALPHA_80);
	}
	
	public static void drawSmallBox(Graphics g, int x, int y, int w, int h, int colorType,int alpha) {
		// The translucent fill is inset by one pixel on each side so the frame drawn next covers
		// the edge.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(colorType);
		drawShadowFrame(g,x+1,y+1,w-2,h-2,colorType,alpha);
		drawBoxFrame(g,x,y,w,h);
	}
	public static void drawBoxFrame(Graphics g,int x,int y,int w,int h){
		// Module 0's width and height serve as the corner size; the four edge strips (modules 1
		// top, 6 bottom, 3 left, 4 right) fill the span between corners and are drawn before the
		// corner modules 0, 2, 5 and 7 so the corners cover their ends.
		AnimiInfo animi = ImagesUtil.animiBox;
		int bw = animi.module[0][2];
		int bh = animi.module[0][3];
		//填充边线
		animi.drawFillModule(g, x+bw, y+1, w-bw*2, animi.module[1][3], 1);
		animi.drawFillModule(g, x+bw, y+h-animi.module[6][3]-1, w-bw*2, animi.module[6][3], 6);
		animi.drawFillModule(g, x+1, y+bh, animi.module[3][2], h-bh*2, 3);
		animi.drawFillModule(g, x+w-animi.module[4][2]-1, y+bh, animi.module[4][2], h-bh*2, 4);
		
		int length = 20;
		// 20, 24, 36 and 40 equal the Graphics anchor sums TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
		// BOTTOM|RIGHT.
		animi.drawModuleInRectangle(g, x, y, w, h, 0, length);
		animi.drawModuleInRectangle(g, x, y, w, h, 2, 24);
		animi.drawModuleInRectangle(g, x, y, w, h, 5, 36);
		animi.drawModuleInRectangle(g, x, y, w, h, 7, 40);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	
	public static void drawTabs(Graphics g, boolean showSelected) {
		drawBack1(g,0);
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		AnimiInfo animi = ImagesUtil.animiBox;
		// Each tab head takes 39 pixels from x = 4, e.g. tab 2 starts at 82; the first tab gets
		// left cap module 30, inner tabs separator 31 and the last tab end cap 33.
		for (int i=0; i<tabMenus.length; ++i) {
			HighGraphics.fillRect(g, 4+3+i*39, 0, 31, 16, 0);//防止有色交叉
			if(i==0){
				animi.drawModule(g, 4+i*39, 0, 30);
			}
			if (i+1 < tabMenus.length) {
				animi.drawModule(g, 4+33+i*39, 0, 31);
			}else{
				animi.drawModule(g, 4+32+i*39, 0, 33);
			}
			HighGraphics.fillRect(g, 4+3+i*39, 0, 30, 1, 0);//防止有色交叉
			// Paints over the black line above with a light one-pixel top edge, 31 wide.
			HighGraphics.fillRect(g, 4+3+i*39, 0, 31, 1, 0xdcd9d9);
		}
		// The content frame is drawn after the heads but before the highlight and icons, so those
		// stay visible above it.
		drawBack2(g);
		for (int i=0; i<tabMenus.length; ++i) {
			if (selectedTab == i) {
				// Module 52 highlight is shifted 4 pixels left of the selected head.
				animi.drawModule(g, 4+i*39-4, 0, 52);
			}			
			
			MenuImages.getInstance().draw(g, tabMenus[i],
					(selectedTab == i) && showSelected, 4+5+i*39, 1);
		}
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
	}

	
	/**
	 * Keeps the caller's array and resets the selection to the first tab.
	 */
	public static void initTab(byte[] menus) {
		selectedTab = 0;
		tabMenus = menus;
	}

	public static KeyResult tabKeyPressed(int keyCode) {
		// Code 0 moves back and 2 moves forward, staying within 0..length-1; a move returns
		// KeyResult(0, 98) or (0, 99), a blocked move KeyResult(2). Codes 21 and 5 give (0, 97),
		// 22 gives (1), 1 gives (0, 101), anything else (2).
		switch (keyCode) {
		case 0:
			if (selectedTab > 0) {
				--selectedTab;
				return new KeyResult(0, 98);
			}
			return new KeyResult(2);
		case 2:
			if (selectedTab+1 < tabMenus.length) {
				++selectedTab;
				return new KeyResult(0, 99);
			}
			return new KeyResult(2);
		case 21:
		case 5:
			return new KeyResult(0, 97);
		case 22:
			return new KeyResult(1);
		case 1:
			return new KeyResult(0, 101);
		}
		return new KeyResult(2);
	}
	
	//绘制阴影-----
	private static int[] shadowRGB = null;
	public static void drawShadowFrame(Graphics g, int x, int y, int width, int height,int col,int alpha) {	
		// Fully opaque requests take a plain fillRect; the clip is left set to the rectangle, so
		// callers reset it.
		if(alpha == 0xff){
			g.setClip(x, y, width, height);
			g.setColor(col);
			g.fillRect(x, y, width, height);
		}else{
			// Otherwise a cached 16x16 ARGB tile is stamped across the area with drawRGB and alpha
			// processing; the clip trims the partial tiles at the right and bottom edges.
			int cellWidth = 16;
			int cellHeight = 16;
			int length = width;
			if(shadowRGB == null){
				shadowRGB = new int[cellWidth*cellHeight];
			}
			// The tile is refilled only when its first pixel differs from the requested colour,
			// e.g. alpha 191 and 0x604c6b give 0xBF604C6B. col must fit in 24 bits or its high
			// bits merge with the alpha.
			if(shadowRGB[0] !=( alpha<<24 | col)){
				for(int i=0;i<shadowRGB.length;i++){
					shadowRGB[i] = alpha<<24 | col;
				}
			}
			g.setClip(x, y, width, height);
			for(int i=0;i<length;i+=cellWidth){
				for(int j=0;j<height;j+=cellHeight){
					g.drawRGB(shadowRGB, 0, cellWidth, 
							x+i, y+j, cellWidth, cellHeight, true);
				}
			}
		}
	}
	
	
	//-------------------- sub tab
	public static void drawSubTabs(Graphics g, ClipImage[] iconList,
			ClipImage[] selectList, boolean idx, boolean click) {
		drawSubTabs(g,iconList,selectList,idx,click,0,0);
	}
	//绘制子Tab
	public static void drawSubTabs(Graphics g, ClipImage[] iconList,
			ClipImage[] selectList, boolean idx, boolean click,int offX,int offY) {
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		// Sub tabs are 45-pixel cells from offX+6 at offY+23; with tw = 43 an icon is centred at
		// tx+21 and the 1-based index digit sits 13 pixels right of that.
		int x = offX+6, y = offY+23, w = 45;
		drawSubTabsBack(g, subTabCount, click,offX,offY);
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		for (int i=0; i<subTabCount; ++i) {
			int tx = x+i*w, ty = y, tw = w-2;
			if (selectedSubTab == i) {
				// The selected cell uses selectList and the others iconList; null entries are
				// skipped, but both arrays need at least subTabCount slots.
				if (selectList[i] != null) {
					selectList[i].draw(g, (int) (tx+tw/2), ty+3, Graphics.TOP|Graphics.HCENTER);
				}
				if (idx) {
					ImagesUtil.drawNum(g,0, i+1, tx + tw / 2 + 13, ty + 4);
				}
			} else {
				if (iconList[i] != null) {
					iconList[i].draw(g, (int) (tx+tw/2), ty+3, Graphics.TOP|Graphics.HCENTER);
				}
				if (idx) {
					ImagesUtil.drawNum(g,1, i+1, tx + tw / 2 + 13, ty + 4);
				}
			}
		}
	}
	private static void drawSubTabsBack(Graphics g, int num, boolean click,int offX,int offY) {
		AnimiInfo animi = ImagesUtil.animiBox;
		for (int i=0; i<num; ++i) {
			if (selectedSubTab == i&&click) {
				// A clicked selected cell is blacked out and gets the shaking corner frame; the
				// others get a dark fill, edge modules 40 at the left and 42 forty pixels right,
				// and a light outline.
				HighGraphics.fillRect(g, offX+6 + i * 45, offY+23, 44, 19, 0x0);
				//绘制边框抖动UI更新
				subTabDick=(byte) ((subTabDick+1)%4);
				if(subTabDick/2==0){
					drawBoxOfSubTab(g, offX+6+i*45, offY+23, 44, 19);
				}else{
					drawBoxOfSubTab(g, offX+6+i*45+1, offY+23+1, 42, 17);
				}
			} else {
				HighGraphics.fillRect(g, offX+6 + i * 45, offY+23, 44, 19, 0x222c27);
				animi.drawModule(g, offX+6+ i * 45, offY+23, 40);
				animi.drawModule(g, offX+46 + i * 45, offY+23, 42);
				HighGraphics.drawRect(g, offX+6 + i * 45, offY+23, 42, 19,0xc0b8ac);
			}
		}
	}
	public static void drawBoxOfSubTab(Graphics g, int x, int y, int width,int height){
		AnimiInfo animi = ImagesUtil.animiBox;
		animi.drawModule(g, x, y, 38);
		animi.drawModule(g, x + width -5, y, 39);
	}
	
	public static int getSubTabsBottomY() {
		// 23 is the sub-tab row top; offX and offY are not applied.
		return 23+20;
	}

	public static void initSubTab(int subTabCount) {
		selectedSubTab = 0;
		UIUtil.subTabCount = subTabCount;
	}

	public static KeyResult subTabKeyPressed(int keyCode) {
		switch (keyCode) {
		case 0:
			if (selectedSubTab > 0) {
				--selectedSubTab;
				return new KeyResult(0, 98);
			}
			return new KeyResult(2);
		case 2:
			if (selectedSubTab+1 < subTabCount) {
				++selectedSubTab;
				return new KeyResult(0, 99);
			}
			return new KeyResult(2);
		case 21:
		case 5:
			return new KeyResult(0, 97);
		case 22:
			return new KeyResult(1);
		case 1:
			return new KeyResult(0, 101);
		}
		return new KeyResult(2);
	}

	public static byte getSelectedTab() {
		return selectedTab;
	}

	public static void setSelectedTab(int selectedTab) {
		// Values outside the byte range wrap when cast.
		UIUtil.selectedTab = (byte) selectedTab;
	}

	public static byte getSelectedSubTab() {
		return selectedSubTab;
	}

	public static void setSelectedSubTab(byte selectedSubTab) {
		UIUtil.selectedSubTab = selectedSubTab;
	}
	
	
	public static void drawNetWaiting(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// The box is seven font widths wide starting 3.5 widths left of centre, e.g. fontWidth 12
		// puts it at centre-42 with w = 84, so it is centred.
		int x = Consts.SCREEN_W/2-Util.fontWidth*3-(Util.fontWidth>>1);
		int frameY = Consts.RECT_GAME.h / 2 - 24;
		int h = Util.fontHeight+14;
		int w = Util.fontWidth*7;
		int y = frameY+h/2-Util.fontHeight/2;
		ImagesUtil.drawSkillFrame(g, x, frameY, w, h, 0x3d3346, 0xff);
		g.setColor(0xffffff);
		// Two light and two dark lines alternate at the top and bottom inner edges of the box.
		int top = frameY+3;
		int bottom = frameY+h-3;
		g.setColor(0xbdacd3);
		g.drawLine(x+2, top, x + w -3, top);
		g.drawLine(x+2, top+2, x + w -3, top+2);
		g.drawLine(x+2, bottom-1, x + w -3, bottom-1);
		g.drawLine(x+2, bottom-3, x + w -3, bottom-3);
		g.setColor(0x533e73);
		g.drawLine(x+2, top+1, x + w -3, top+1);
		g.drawLine(x+2, top+3, x + w -3, top+3);
		g.drawLine(x+2, bottom-2, x + w -3, bottom-2);
		g.drawLine(x+2, bottom-4, x + w -3, bottom-4);
		StringBuffer s = new StringBuffer();
		s.append("请稍候");		
		// Counter values 0..3 give no dots, 4..7 one, 8..11 two, 12..15 three, and 16 starts over.
		byte dickCount=(byte) ((netwaitdick>>2)%4);
		netwaitdick++;
		netwaitdick=netwaitdick%32;
		for(byte i=0;i<dickCount;i++){
			s.append(".");
		}		
		// The text is centred on the width of a fixed three-character string, so appended dots
		// extend to the right without shifting it.
		drawTraceString(g,s.toString(), 4, Consts.SCREEN_W/2-Util.MyFont.stringWidth("请等待")/2, y, 0xc1ffb1, 0x3d82);
		
	}
	
	public static void drawPressKey(Graphics g) {
		int h = Util.fontHeight;
		// Built once on first call; the cached ScrollText keeps its scroll position between
		// frames. It is centred vertically on y = 220, inset 7 pixels each side.
		if(scrollPressKey  == null){
			StringBuffer sb = new StringBuffer();
			sb.append("按");
			sb.append(Consts.COLOR_STRING_LEFTSOFT);
			sb.append("或");
			sb.append(Consts.COLOR_STRING_MIDDLESOFT);
			sb.append("开始选择");
			scrollPressKey = new ScrollText();
			scrollPressKey.scrollHInit(sb.toString(), 7, 220-h/2, Consts.RECT_GAME.w - 14, h);
		}
		HighGraphics.fillRect(g, 7, 220-h/2, Consts.RECT_GAME.w - 14, h, 0x191d19);
		scrollPressKey.drawScroll(g);
		ImagesUtil.drawButtons(g);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	private static ScrollText scrollPressKey;
	
	public static void initPressScroll(String str){
		pressScroll.init(str);
	}
	public static void drawPressScroll(Graphics g){
		pressScroll.draw(g);
		ImagesUtil.drawButtons(g);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	
	public static void drawCaption(Graphics g, ClipImage ci) {
		drawCaption(g,ci.img,ci.rect.x,ci.rect.y,ci.rect.w,ci.rect.h);
	}
	public static void drawCaption(Graphics g, Image img,int x,int y,int w,int h) {
		// Full-screen convex frame, an opaque caption strip from y = 7 to 34, and the image region
		// centred at (SCREEN_W/2, 20), about the strip's middle.
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		drawBox(g, BOX_TYPE_4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		drawSmallBox(g, 3, 7, Consts.SCREEN_W-6, 27, 0x32213d, UIUtil.ALPHA_100);
		HighGraphics.drawImage(g,img,Consts.SCREEN_W>>1,20,x,y,w,h,Graphics.VCENTER|Graphics.HCENTER);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	public static void drawCaption(Graphics g, AnimiModules animi, int moduleId) {
		// A module row holds x, y, width and height of the region within animi.img.
		short[] rect = animi.module[moduleId];
		drawCaption(g,animi.img,rect[0],rect[1],rect[2],rect[3]);
	}
	public static void drawCaptionTab(Graphics g, AnimiModules animi, int moduleId) {
		// Single-tab version of drawTabs: one head with left cap 30 and end cap 33, the highlight
		// at x = 0 and the caption module centred at x = 21.
		drawBack1(g,0);
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		AnimiInfo boxAnimi = ImagesUtil.animiBox;
		HighGraphics.fillRect(g, 7, 2, 31, 16, 0);
		boxAnimi.drawModule(g, 4, 1, 30);
		boxAnimi.drawModule(g, 36, 1, 33);
		HighGraphics.fillRect(g, 7, 0, 30, 1, 0);
		HighGraphics.fillRect(g, 7, 1, 31, 1, 0xdcd9d9);
		drawBack2(g);
		boxAnimi.drawModule(g, 0, 0, 52);
		animi.drawModule(g, 21, 2, moduleId, Graphics.TOP|Graphics.HCENTER);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	public static void drawBox(Graphics g,int type,int x,int y,int width,int height){
		// Type 1 is a filled, outlined rectangle with corner modules 8..11 placed two pixels
		// outside it; type 3 uses the same corners on the rectangle itself, without fill.
		if(type == BOX_TYPE_1){
			HighGraphics.fillRect(g, x, y, width, height, 0x32213d);
			HighGraphics.drawRect(g, x, y, width, height, 0xA899AD);
			//绘制四角
			AnimiInfo box = ImagesUtil.animiBox;
			box.drawModuleInRectangle(g, x-2, y-2, width+4, height+4, 8, 20);
			box.drawModuleInRectangle(g, x-2, y-2, width+4, height+4, 9, 24);
			box.drawModuleInRectangle(g, x-2, y-2, width+4, height+4, 10, 36);
			box.drawModuleInRectangle(g, x-2, y-2, width+4, height+4, 11, 40);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		}else if(type == BOX_TYPE_2){
			int lineWidth = 2;
			HighGraphics.fillRect(g, x+1, y+1, width-lineWidth, height-lineWidth, 0x191d19);
			HighGraphics.drawRect(g, x+1, y, width-2, height, 0x5c5c5c);
			HighGraphics.drawRect(g, x, y+1, width, height-2, 0x5c5c5c);
		}else if(type == BOX_TYPE_3){
			AnimiInfo box = ImagesUtil.animiBox;
			box.drawModuleInRectangle(g, x, y, width, height, 8, 20);
			box.drawModuleInRectangle(g, x, y, width+1, height, 9, 24);
			box.drawModuleInRectangle(g, x, y, width, height, 10, 36);
			box.drawModuleInRectangle(g, x, y, width, height, 11, 40);
		}else if(type == BOX_TYPE_4){
			AnimiInfo box = ImagesUtil.animiBox;
			//四角
			box.drawModuleInRectangle(g, x, y, width, height, 44, 20);
			box.drawModuleInRectangle(g, x, y, width, height, 46, 24);
			box.drawModuleInRectangle(g, x, y, width, height, 49, 36);
			box.drawModuleInRectangle(g, x, y, width, height, 51, 40);
			//边框
			int edgeHorizontal = 17;
			box.drawFillModule(g, x, y+9, 0, height-edgeHorizontal, 47);
			box.drawFillModule(g, x+width-7, y+9, 0, height-edgeHorizontal, 48);
			int edgeUpDown = 7;
			box.drawFillModule(g, x+edgeUpDown+1, y, width-(edgeUpDown+1)*2, 0, 45);
			box.drawFillModule(g, x+edgeUpDown+1, y+height-edgeUpDown, width-(edgeUpDown+1)*2, 0, 50);
		}else if(type == BOX_TYPE_5){
			AnimiInfo box = ImagesUtil.animiBox;
			//边框
			box.drawFillModule(g, x, y, width, box.module[1][3], 1);
			box.drawFillModule(g, x, y+height-box.module[6][3], width, box.module[6][3], 6);
			box.drawFillModule(g, x+1, y, box.module[3][2], height, 3);
			box.drawFillModule(g, x+width-box.module[4][2]-1, y, box.module[4][2], height, 4);
		}
	}
	
	public static String getColorPrice(String price) {
		// Wraps the price in MultiText colour markup using 0xFFF607.
		return MultiText.getColorString(0xFFF607, price);
	}

}
