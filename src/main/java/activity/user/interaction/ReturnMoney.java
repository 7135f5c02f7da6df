/*
 * Shows the player's rebate records. init sends a request and enters state 100; doing waits for
 * FriendHandler's returnEnable, then builds the per-row amount texts, the total text and the list
 * before switching to 101. paint shows a waiting sign over the parent screen in state 100, and the
 * list with the accumulated total in state 101. Only state 101 takes keys, and back closes the
 * activity.
 */
package activity.user.interaction;

import activity.Activity;

import common.Consts;

import control.KeyResult;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;

import data.ClipImage;
import data.Rectangle;
import data.friend.ReturnInfo;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.FriendHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class ReturnMoney extends Activity implements ILineDraw,ILineCaption
{
	private FriendHandler handler;
	private ReturnMoneyList list;
	private int listWidth;

	private MultiText[] mts;
	private MultiText mtTotal;
	
	public void init()
	{
		UIUtil.initPressScroll("返利将在下次结算后发放");
		handler=ConnPool.getFriendHandler();
		// Cleared before the request so that doing reacts only to the reply to this one.
		handler.returnEnable=false;
		handler.reqReturn();
		flag=100;
	}

	public void keyPressed(int key)
	{
		if(flag==101)
		{
			KeyResult kr=list.keyPressed(key);
			if(kr.button==1)
				destroy();
		}
	}
	
	public void doing()
	{
		if(flag==100 && handler.returnEnable)
		{
			handler.returnEnable=false;
			mts=new MultiText[handler.returnInfosCount];
			for(int i=0;i<handler.returnInfosCount;++i)
			{
				ReturnInfo info=handler.returnInfos[i];
				// Each amount is followed by one of two currency strings, chosen by returnType 0
				// or any other value; drawLine draws only the first line of each text.
				mts[i]=MultiText.parse(info.returnMoney+(info.returnType==0?MultiText.getYuanbaoString():MultiText.getJinquanString()),Util.MyFont,999);
			}
			StringBuffer sb=new StringBuffer();
			sb.append(handler.returnTotalYuanbao).append(MultiText.getYuanbaoString());
			sb.append(handler.returnTotalJinquan).append(MultiText.getJinquanString());
			// The total puts both currencies on one line, each amount followed by its own currency
			// string.
			mtTotal=MultiText.parse(sb.toString(),Util.MyFont,999);
			
			list=new ReturnMoneyList();
			list.initLine(handler.returnInfosCount);
			ClipImage ci=new ClipImage();
			ci.img=ImagesUtil.createImageOfUI("returnmoney");
			ci.rect=new Rectangle(0,0,49,13);
			list.setCaption(ci,null);
			list.setLineDraw(this);
			list.setLineCaption(this);
			flag=101;
		}
	}
	
	public void paint(Graphics g)
	{
		if(flag==100)
		{
			// While waiting, the parent screen is drawn underneath the waiting sign.
			if(parent!=null)
				parent.paint(g);
			UIUtil.drawNetWaiting(g);
		}
		else if(flag==101)
		{
			list.draw(g);
			UIUtil.drawPressScroll(g);
			int x=31;
			int y=Consts.SCREEN_H-50-15;
			String fanli="累计返利";
			HighGraphics.drawString(g,fanli, x, y,0xffff00);
			int tx=Util.MyFont.stringWidth(fanli)+x+10;
			// A black box one pixel larger on each side than the total's first line is filled
			// behind the total before it is drawn.
			HighGraphics.fillRect(g, tx-1, y-1, mtTotal.getLineLength(0)+2, Util.fontHeight+2,0);
			HighGraphics.drawString(g,fanli, x, y,0xffff00);
			mtTotal.drawLine(g, 0, tx, y, 0xffffff);
		}
	}

	public void drawLineCaption(Graphics g, int x, int y)
	{
		AnimiModules animi=ImagesUtil.getAnimiLineCaption();
		animi.drawModule(g, x, y, 0);
		animi.drawModule(g, x+100, y, 25);
		animi.drawModule(g, x+200, y, 35);
	}
	
	public void drawLine(Graphics g, int index, int linex, int liney)
	{
		HighGraphics.drawString(g,handler.returnInfos[index].name, linex, liney,0xffffff);
		HighGraphics.drawString(g,handler.returnInfos[index].date, linex+100, liney,0xffffff);
		// The clip is reset before the amount text is drawn in the third column.
		HighGraphics.clipScreen(g);
		mts[index].drawLine(g, 0, linex+200, liney, 0xffffff);
	}
	
	public class ReturnMoneyList extends ListLine
	{
		public void initLine(short count)
		{
			showCaption=true;
			caption = new CaptionBack();
			// Stores the caption width less 20 in the outer activity's listWidth.
			ReturnMoney.this.listWidth = caption.w-20;
			byte lh;
			// With a 16-pixel font the rows are 24 pixels high, the first row starts at 46+24=70,
			// and (SCREEN_H-150)/24 rows are visible at once.
			if(Util.fontHeight>18)
			{
				lh = (byte)(Util.fontHeight+6);
				lineHeight = lh;
			}
			else
			{
				lh = (byte)(Util.fontHeight+8);
				lineHeight = lh;
			}
			int topy=46;
			int height=Consts.SCREEN_H-150;
			topy+=lh;
			initLine(count,caption.x,topy,lh,height/lh,true,true,shortcutPage);
		}
	}
}
