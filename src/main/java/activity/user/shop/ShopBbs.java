/*
 * A promotions screen. init requests the bulletin text and waits in state 100. doing() wraps the
 * reply and shows two buttons: one opens Shop, the other requests promotion details. The promotion
 * reply is split into pages of whole lines and shown in FLAG_ACTIVITY, where left and right turn
 * pages and confirm or key 22 return to the main view. The flag value chooses both key dispatch
 * and painting, and each handler reply is consumed once in doing().
 */
package activity.user.shop;

import activity.MessageActivity;

import common.Consts;

import control.KeyResult;
import control.MessageBox;

import data.Rectangle;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.ShopHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class ShopBbs extends MessageActivity{
	/**
	 * Its own state for the paged promotion view, distinct from the other flag values this class
	 * uses.
	 */
	public static final byte FLAG_ACTIVITY=6;
	private ShopHandler handler;
	private MultiText mt;
	private byte selectedIndex;
	private Rectangle rect=new Rectangle(23, 38, 278, 162);
	@Override
	public void doing() {
		if(handler.bbsEnable){
			handler.bbsEnable=false;
			StringBuffer sb=new StringBuffer();
			// Four leading spaces indent the first line; 247 is the wrap width handed to
			// MultiText.
			sb.append("    "+handler.bbsDesc);
			mt=MultiText.parse(sb.toString(), Util.MyFont,247);
			selectedIndex=0;
			flag=101;
		}else if(handler.promotionEnable){
			handler.promotionEnable=false;
			activityDesc =MultiText.parse(handler.promotionDesc,Util.MyFont
					,Consts.SCREEN_W-60);
			int y=31;
			int endY=Consts.SCREEN_H-56;
			// Lines per page fit between y 31 and SCREEN_H-56. For example, a 320-high screen with
			// a 16-pixel font gives (264-31)/16 = 14 lines.
			lineCount = (byte) ((endY-y)/Util.fontHeight);
			lineOff = 0;
			// pageSize counts pages beyond the first, by integer division. For example, 30 lines
			// at 14 per page gives 2, so pages run 1 to 3, and paint shows pageSize+1 as the
			// total.
			pageSize=(byte) (activityDesc.getLineCount()/lineCount);
			page=1;
			StringBuffer sb=new StringBuffer();
			sb.append(Consts.COLOR_STRING_LEFTRIGHT);
			sb.append("翻页,");
			sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("关闭");
			UIUtil.initPressScroll(sb.toString());
			flag=FLAG_ACTIVITY;
		}
	}
	@Override
	public void keyPressed(int key) {
		if(flag==102){
			keyPressedTab(key);
		}else if(flag==101){
			keyPressedMain(key);
		}else if(flag==104){
			keyPressedQuery(key);
		}else if(flag==103){
			KeyResult kr=MessageBox.getTip().keyPressed(key);
			if(kr.button==1){
				flag=101;
			}
		}else if(flag==FLAG_ACTIVITY){
			// keyPage returns 0 on confirm, 1 on key 22 and -1 otherwise; any non-negative result
			// goes back to the main view.
			if(keyPage(key)>-1){
				flag=101;
			}
		}
	}
	private byte page;
	private byte pageSize;
	private byte lineCount;
	private byte lineOff;
	private MultiText activityDesc;
	private byte keyPage(int key){
		if(key==0){//左
			if(page>1){
				page--;
				lineOff=(byte) ((page-1)*lineCount);
			}
		}else if(key==2){//右
			if((page-1)<pageSize){
				page++;
				lineOff=(byte) ((page-1)*lineCount);
			}
		}else if(key==21 || key==5){
			return 0;
		}else if(key==22){
			return 1;
		}
		return -1;
	}
	@Override
	public void init() {
		handler=ConnPool.getShopHandler();
		GameController.getInstance().setPause(true);
		// Cleared before the request so doing() waits for this reply while state 100 shows the
		// network wait.
		handler.bbsEnable=false;
		handler.reqBbs();
		flag=100;
	}
	@Override /** 按键处理 主界面 */
	protected void keyPressedMain(int key){
		if(key==21 || key==5){//确定
			if(selectedIndex==0){
				// Opens the shop as a new activity through the parent.
				parent.show(new Shop());
			}else if(selectedIndex==1){
				// Cleared first, so doing() switches to the paged view only on this reply; 106
				// paints a wait over the main view.
				handler.promotionEnable=false;
				handler.reqPromotion();
				flag=106;
			}
		}else if(key==22){
			destroy();
		}else if(key==3){
			selectedIndex=0;
		}else if(key==1){
			selectedIndex=1;
		}
	}
	@Override
	protected void keyPressedQuery(int key) {}
	
	@Override
	protected void keyPressedTab(int key) {}
	@Override
	public void paint(Graphics g) {
		if(flag==100){
			UIUtil.drawNetWaiting(g);
		}else if(flag==101 || flag==102){
			paintMain(g);
		}else if(flag==104){
			paintMain(g);
			MessageBox.getQuery().draw(g);
		}else if(flag==106){
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		}else if(flag==103){
			paintMain(g);
			MessageBox.getTip().draw(g);
		}else if(flag==FLAG_ACTIVITY){
			UIUtil.drawBack1(g,0);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawSmallBox(g,13,29, Consts.SCREEN_W-26,Consts.SCREEN_H-69,0x1A201E);
			g.setColor(0xffffff);
			// Draws lineCount lines starting at lineOff, the current page's slice.
			activityDesc.draw(g, 31, 35, lineOff, lineCount,Util.fontHeight,0xffffff);
			int y=Consts.SCREEN_H-56;
			int x=Consts.SCREEN_W/2-2;
			ImagesUtil.drawSplash(g, 0, x, y);
			int tempX=x-3*3;
			ImagesUtil.drawNum(g, 0, page, tempX, y);
			tempX=x+3*2-1;
			ImagesUtil.drawNum(g, 1, pageSize+1, tempX, y);
			if(page>1){
				ImagesUtil.drawArrow(g, 2, Consts.SCREEN_W/2-20-ImagesUtil.changeValue, y);
			}
			if(page<pageSize+1){
				ImagesUtil.drawArrow(g, 3, Consts.SCREEN_W/2+17+ImagesUtil.changeValue, y);
			}
			// Drives the shared arrow bounce: changeValue shifts by changes every frame, and
			// changes flips sign every changeCount frames.
			ImagesUtil.changeTime++;
			if(ImagesUtil.changeTime==ImagesUtil.changeCount){
				ImagesUtil.changes*=-1;
				ImagesUtil.changeTime=0;
			}
			ImagesUtil.changeValue+=ImagesUtil.changes;
			UIUtil.drawPressScroll(g);
			ImagesUtil.drawButtons(g);
		}
	}
	@Override /** 绘制 主界面 */
	protected void paintMain(Graphics g) {
		UIUtil.drawShadowFrame(g,rect.x,rect.y,rect.w,rect.h,0x604C6B,204);
		HighGraphics.drawImage(g,ImagesUtil.imgPickbox,rect.x,rect.y,0,0,278,34);
		UIUtil.drawBoxFrame(g, rect.x, rect.y, rect.w, rect.h);
		UIUtil.drawTraceString(g, "优惠活动", 0, Consts.HALF_SW, rect.y+17-Util.fontHeight/2,
				0xffff00,0, 17);
		mt.draw(g, rect.x+15, rect.y+36, Util.fontHeight+3, 0xffffff);
		int rw=Util.fontWidth*4+8;
		// Centres a button four characters wide plus 8 pixels of padding.
		int rx=(Consts.SCREEN_W-rw)>>1;
		int rh=18;
		int suby=60;
		ImagesUtil.drawSkillFrame(g,rx,200-suby,rw,rh,selectedIndex==0?0x6E5C78:0x31203C);
		// The button image is created lazily on first paint.
		if(ImagesUtil.imgRecharge==null)ImagesUtil.createImgrecharge();
		// Each clip shows a 47x11 slice of imgRecharge. The first draws the image at y 62 under a
		// clip at y 143, which is image rows 81 to 91 and columns 0 to 46. The second shifts the
		// image 48 pixels left, so the same rows show columns 48 to 94.
		g.setClip(Consts.HALF_SW-24,203-suby,47,11);
		g.drawImage(ImagesUtil.imgRecharge, Consts.HALF_SW-24-0, 122-suby, 20);
		ImagesUtil.drawSkillFrame(g,rx,232-suby,rw,rh,selectedIndex==1?0x6E5C78:0x31203C);
		g.setClip(Consts.HALF_SW-24,235-suby,47,11);
		g.drawImage(ImagesUtil.imgRecharge, Consts.HALF_SW-24-48, 154-suby, 20);
	}
}
