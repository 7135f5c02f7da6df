/*
 * Lays out and draws a bottom-anchored dialog frame with an NPC name plate and an optional wrapped
 * caption. The constructor computes every rectangle once, from the screen size, line height and
 * caption line count. Callers draw their content inside getDrawRect, using getLineMax rows, and
 * can add scroll arrows just below or above it.
 */
package module;

import common.Consts;

import data.Rectangle;
import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class NpcBackground {
	private NpcShow npcShow;
	private MultiText mtCaption;
	//该Item中最多显示的行数,也就是减去Caption之后的行数。
	private int lineMax;
	private int topHeight;
	private int bottomHeight;
	private Rectangle rect;
	/**
	 * 用于呈现内容的矩形，x=rect.x+30,y=rect.y+topHeight,h=lineHeight*lineMax
	 */
	private Rectangle drawRect;
	
	/**
	 * 
	 * @param npcShow
	 * @param caption 为null时不显示标题
	 * @param lineHeight
	 * @param lineMax
	 */
	public NpcBackground(NpcShow npcShow,String caption,int lineHeight,int lineMax){
		int sw = Consts.SCREEN_W;
		// The content width leaves a 30 pixel left and a 25 pixel right margin, and the caption is
		// wrapped to this width.
		int pw = sw - 30 - 25;
		this.npcShow = npcShow;
		if(caption != null){
			mtCaption = MultiText.parse(caption,Util.MyFont,pw);
		}     
		int captionLines;   
		if(caption==null) captionLines = 0;
		else captionLines =  mtCaption.getLineCount();
		// Caption lines come out of the row budget: with lineMax 6 and a 2-line caption, 4 content
		// rows remain.
		this.lineMax = lineMax - captionLines;
		// With lineHeight 20 and 2 caption lines, topHeight is 77 and the frame height is 77 + 50
		// + 4*20 = 207, set at SCREEN_H - 207.
		topHeight = lineHeight*captionLines+37;
		bottomHeight = 50;
		rect = new Rectangle();
		rect.w = sw;
		rect.h = topHeight+bottomHeight+this.lineMax*lineHeight;
		rect.x = 0;
		rect.y = Consts.SCREEN_H-rect.h;
		drawRect = new Rectangle(rect.x + 15+15,rect.y+topHeight,pw,this.lineMax*lineHeight);
	}
	
	public void draw(Graphics g){
		// The frame starts 15 pixels below rect.y, which leaves room for the name plate drawn at
		// rect.y.
		UIUtil.drawShadowFrame(g, rect.x, rect.y+15, rect.w, rect.h-15, 6311019, 255);
		UIUtil.drawBox(g, 4, rect.x, rect.y+15, rect.w, rect.h-15);
		
		//人物
				if(npcShow!=null){
				int boxY = rect.y;
				int h = 23;
				int x = 15+12;
				int w = 66;
				// Names longer than four characters widen the plate from 66 to 76 pixels.
				if(npcShow.getName().length()>4){
					w = 76;
				}
				UIUtil.drawShadowFrame(g, x, boxY, w, h, 6311019, 255);
				ImagesUtil.drawSkillFrame(g, x, boxY, w, h);
				//角色动画，帧号是固定的
				ImagesUtil.animiBox.drawModule(g, x-17, boxY-2, 29);
				ImagesUtil.drawRace(g, x-14, boxY+1, npcShow.getRace());
				Image img = npcShow.getDiName().getImg();
				if(img != null){
					HighGraphics.drawImage(g, img, x+w/2+2, boxY+5, 0, 0, img.getWidth(), 14, 17);
				}
			}
		
		
		UIUtil.drawSmallBox(g,rect.x + 9, rect.y + 24, rect.w -18, rect.h - 24 - 35, 2305320);
		if(mtCaption != null){
			//标题绘制在drawRect上方，并留出5像素的间距。
			int captiony = drawRect.y - Util.fontHeight*mtCaption.getLineCount() - 5; 
			HighGraphics.clipScreen(g);
			mtCaption.draw(g, drawRect.x, captiony, Util.fontHeight,  0xffffff);
			HighGraphics.fillRect(g, drawRect.x - 3, drawRect.y - 4, drawRect.w + 6, 1, 0x47584e);
		}
	}
	
	public void drawArrowsDown(Graphics g){
		ImagesUtil.drawArrow(g, 1, Consts.HALF_SW - 5, drawRect.y + drawRect.h + 3);
	}
	
	public void drawArrowsUp(Graphics g){
		ImagesUtil.drawArrow(g, 0, Consts.HALF_SW - 5, drawRect.y - 8);
	}

	public Rectangle getDrawRect() {
		return drawRect;
	}
	
	public int getLineMax(){
		return lineMax;
	}
}
