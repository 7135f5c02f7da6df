/*
 * A tabbed shop screen. init asks the shared shop handler for the bulletin and for every tab's
 * item list. doing() then polls the handler's enable flags each tick, builds an ItemsShop grid
 * from the selected tab's list, and shows a tip when a purchase reply comes in. The single flag
 * value chooses both the key handling and the painting: tab bar, grid focus, description query,
 * currency popup, count input, or waiting (106). A purchase is sent through reqBuy with the tab
 * index, item id, count and currency code. Handler fields are shared state, cleared before each
 * request and nulled in destroy.
 */
package activity.user.shop;

import activity.MessageActivity;

import adapter.Money;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.PressScroll;
import control.SmallTip;
import control.grid.ItemsGrid;
import control.input.NumInput;
import control.menu.PopupMenu;

import data.item.ItemsArray;
import data.shop.ItemValueShop;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.ShopHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class Shop extends MessageActivity{
	private ShopHandler handler;
	/**
	 * Set to 0 just before the description query opens; keyPressedQuery only reacts while it is 0.
	 */
	private byte queryFlag;
	private PressScroll scroll;
	private ItemsArray items;
	private ItemsGrid grid;
	/**商店标签*/
	private final byte[] TABS={107,108,60,110};
	/**选择购买货币的菜单*/
	private byte[] menus;
	/**
	 * Currency code picked from the popup, kept so a later count entry in keyPressedInput can send
	 * it with reqBuy.
	 */
	private byte moneyType;
	@Override /** 按键 标签处理 */
	protected void keyPressedTab(int key) {
		// The left button with value 97 or 101 moves focus into the grid. Values 98 and 99 both
		// rebuild the grid from lists already received, for whatever tab is now selected. The
		// right button leaves the shop.
		KeyResult kr=UIUtil.tabKeyPressed(key);
		if(kr.button==0){//左按钮
			if(kr.value==97 || kr.value==101){
				grid.setFocus(true);
				flag=101;
			}else if(kr.value==99){
				doRequest(false);
			}else if(kr.value==98){
				doRequest(false);
			}
		}else if(kr.button==1){//右按钮
			destroy();
		}
	}
	@Override
	public void destroy() {
		// Drops the lists from the shared handler, so a later visit does not start from this
		// visit's data.
		handler.listAllCount=null;
		handler.listAllItems=null;
		super.destroy();
	}
	/**
	 * With tab true it asks the server for the bulletin and the lists, then waits in 106 until
	 * doing() sees the list reply. With false it rebuilds the grid locally from the selected tab's
	 * downloaded list.
	 */
	private void doRequest(boolean tab){
		if(tab){
			// Each enable flag is cleared before its request, so doing() only reacts to the new
			// reply.
			handler.bbsEnable=false;
			handler.reqBbs();
			handler.listEnable=false;
			handler.reqList();
			flag=106;
		}else{
			handler.listEnable=false;
			// Needs the list reply to have arrived; the selected tab index picks one ItemsArray
			// out of listAllItems.
			items=handler.listAllItems[UIUtil.getSelectedTab()];
			grid=new ItemsShop(items, true);
			grid.setFocus(false);
			flag=102;
		}
	}
	@Override
	protected void keyPressedMain(int key) {
		// Button 0 opens a query with the selected item's description. Button 1 or key 22 gives
		// focus back to the tab bar (state 102).
		KeyResult kr=grid.keyPressed(key);
		if(kr.button==0){
			//确认，打开消息窗口
			ItemValueShop ivp=(ItemValueShop)items.getByIndex(grid.getSelectedID());
			MessageBox.getQuery().initQuery(ivp.getDesc());
			queryFlag=0;
			flag=104;
		}else if(kr.button==1 || key==22){
			grid.setFocus(false);
			flag=102;
		}
	}
	@Override
	protected void keyPressedQuery(int key) {
		KeyResult kr=MessageBox.getQuery().keyPressed(key);
		if(queryFlag==0){
			if(kr.button==0){
				//选中，打开选择货币菜单
				ItemValueShop ivp=(ItemValueShop)items.getByIndex(grid.getSelectedID());
				String[] strmenus=null;
				// Only currencies with a positive price are offered, and menus keeps currency
				// codes in the same order as the labels. For example, with both prices set, menus
				// is {3,1}, so choosing the second entry gives code 1, the code the tooltip uses
				// for the jinquan price.
				if(ivp.yuanbaoDiscount>0 && ivp.jinquanDiscount>0){
					menus=new byte[]{3,1};
					strmenus=new String[]{"元宝购买","金券购买"}; 
				}else if(ivp.yuanbaoDiscount>0){
					menus=new byte[]{3};
					strmenus=new String[]{"元宝购买"};
				}else if(ivp.jinquanDiscount>0){
					menus=new byte[]{1};
					strmenus=new String[]{"金券购买"};
				}
				PopupMenu.getInstance1().init(strmenus);
				flag=105;
			}else if(kr.button==1){
				//取消、返回
				flag=101;
			}
		}
	}
	@Override
	public void keyPressed(int key) {
		// The popup and count-input states are handled here; every other state goes to
		// MessageActivity's dispatcher.
		if(flag==105){
			KeyResult kr=PopupMenu.getInstance1().keyPressed(key);
			if(kr.button==0){
				moneyType=menus[kr.value];
				ItemValueShop ivp=(ItemValueShop)items.getByIndex(grid.getSelectedID());
				// Cleared before any buy request so doing() only shows a tip for this purchase's
				// reply.
				handler.buyEnable=false;
				// A foldable item whose count is above 1 is requested straight away with count 1.
				// A foldable item with count 1 first asks for a quantity between 1 and
				// itemBase.getMaxCount(). A non-foldable item is always bought one at a time.
				if (ivp.canFold()) {
					if(ivp.getCount()>1){
						handler.reqBuy(UIUtil.getSelectedTab(),ivp.getId(),(byte)1,moneyType);
						flag=106;
					}else{
						NumInput.getInstance().init(1,ivp.itemBase.getMaxCount());
						flag=108;
					}
				}else{
					handler.reqBuy(UIUtil.getSelectedTab(),ivp.getId(),(byte)1,moneyType);
					flag=106;
				}
			}else if(kr.button==1){
				flag=104;
			}
		}else if(flag==108){
			keyPressedInput(key);
		}else{
			super.keyPressed(key);
		}
	}
	private void keyPressedInput(int key) {
		KeyResult kr=NumInput.getInstance().keyPressed(key);
		if(kr.button==0){
			ItemValueShop ivp=(ItemValueShop)items.getByIndex(grid.getSelectedID());
			// Sends the entered count together with the currency remembered in moneyType.
			handler.reqBuy(UIUtil.getSelectedTab(),ivp.getId(),(byte)kr.value,moneyType);
			flag=106;
		}else if(kr.button==1){
			flag=101;
		}
	}
	@Override
	public void paint(Graphics g) {
		// The popup and the count input are drawn over the main screen; the popup also keeps the
		// description query visible beneath it.
		if(flag==105){
			paintMain(g);
			MessageBox.getQuery().draw(g);
			PopupMenu.getInstance1().draw(g);
		}else if(flag==108){
			paintMain(g);
			NumInput.getInstance().draw(g);
		}else{
			super.paint(g);
		}
	}
	@Override
	protected void paintMain(Graphics g) {
		// The tabs are highlighted only in state 102, when the tab bar has focus.
		UIUtil.drawTabs(g, flag==102);
		if(UIUtil.getSelectedTab()==0){
			// The bulletin scroll shows only on the first tab, and only after doing() has built
			// it.
			if(scroll!=null)scroll.draw(g);
		}
		UIUtil.drawPressKey(g);
		grid.draw(g);
	}
	/**
	 * Grid with fixed layout arguments 4, 10 and 40. It overrides the paging arrows, the tooltip
	 * for the selected item, and the currency totals line.
	 */
	private class ItemsShop extends ItemsGrid{
		public ItemsShop(ItemsArray items,boolean isPage) {
			super(items,isPage,4,10,40);
		}
		@Override
		protected void drawArrows(Graphics g) {
			if(canDrawUp()){
				getUpArrow().drawArrowUp(g, Consts.HALF_SW, y-16);
			}
			if(canDrawDown()){
				getDownArrow().drawArrowDown(g, Consts.HALF_SW, y+this.getHeight());
			}
		}
		@Override
		public void drawGridSelected(Graphics g, int index, int cx, int cy) {
			// The tooltip is drawn only for a real item index while the grid has focus.
			if(index<items.getSize() & focus){
				int nx=cx+cellW/2;//中点
				int ny=cellH+cy-15;//下一个单元格位置
				ItemValueShop iv=(ItemValueShop)items.getByIndex(index);
				String name=iv.getMaxName();
				String stryuanbao="元宝价:";
				int yuanbao=iv.yuanbaoDiscount;
				String strjinquan="金券价:";
				int jinquan=iv.jinquanDiscount;
				String strConsumer="元宝购买送积分";
				int consumer=iv.consumerCredits;
				int w=Util.MyFont.stringWidth(name);
				// linecount starts at 1 for the name and adds one per shown line, so both prices
				// plus credits give 4. w becomes the widest of those lines.
				int linecount=1;
				if(yuanbao>0){
					linecount++;
					w=Math.max(w, Util.MyFont.stringWidth(stryuanbao)
							+Money.getLength((byte)3, yuanbao));
				}
				if(jinquan>0){
					linecount++;
					w=Math.max(w, Util.MyFont.stringWidth(strjinquan)
							+Money.getLength((byte)1, jinquan));
				}
				if(consumer>0){
					linecount++;
					// The extra 12 pixels leave room for the coin icon drawn after the number.
					w=Math.max(w, Util.MyFont.stringWidth(strConsumer+consumer)+12);
				}
				SmallTip stip=new SmallTip(linecount, nx, ny, w, 204);
				stip.draw(g);
				stip.drawLine(g, name, iv.getColorInt(),0);
				int px=stip.getRect().x;
				// The price lines start one row below the name row.
				int py=stip.getRect().y+stip.getLineHeight();
				if(yuanbao>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, stryuanbao, px, py, 0xffffff);
					Money.drawYuanbao(g, yuanbao,Util.MyFont.stringWidth(stryuanbao)+px, py);
					py+=stip.getLineHeight();
				}
				if(jinquan>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, strjinquan, px, py, 0xffffff);
					Money.drawJinquan(g, jinquan,Util.MyFont.stringWidth(strjinquan)+px, py);
					py+=stip.getLineHeight();
				}
				if(consumer>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, strConsumer, px, py, 0xffff00);
					// The x returned after the digits is where the coin icon is placed, 2 pixels
					// further on.
					int mx=UIUtil.drawShuzi(g, 4, consumer, px+Util.MyFont.stringWidth(strConsumer),
							py+(stip.getLineHeight()-8)/2);
					ImagesUtil.getAnimiJinbi().drawModule(g, mx+2, py+(stip.getLineHeight()-12)/2, 7);
					py+=stip.getLineHeight();
				}
			}
		}
		@Override
		protected void drawFinance(Graphics g) {
			Money.drawJinquanR(g, 105, -22);
			Money.drawYuanbaoR(g, 65);
		}
	}
	@Override
	public void doing() {
		// List and buy replies are only consumed in waiting state 106, and the list reply is
		// checked first.
		if(flag==106){
			if(handler.listEnable){//添加数据
				handler.listEnable=false;
				items=handler.listAllItems[UIUtil.getSelectedTab()];
				grid=new ItemsShop(items, true);
				grid.setFocus(false);
				flag=102;
			}else if(handler.buyEnable){//购买
				handler.buyEnable=false;
				MessageBox.getTip().initTip(handler.buyDesc);
				flag=103;
			}
		}
		// The bulletin reply is taken in any state and replaces the scroll text.
		if(handler.bbsEnable){
			handler.bbsEnable=false;
			scroll=new PressScroll(25);
			scroll.init(handler.bbsScroll);
		}
	}
	@Override
	public void init() {
		GameController.getInstance().setPause(true);
		handler=ConnPool.getShopHandler();
		UIUtil.initTab(TABS);
		// An initial grid is built so paint and key handling have a non-null grid before the list
		// reply replaces it.
		items=new ItemsArray((short)1);
		grid=new ItemsShop(items,true);
		doRequest(true);
	}
}
