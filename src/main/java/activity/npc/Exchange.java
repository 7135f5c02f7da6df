/*
 * Runs an NPC item-exchange screen driven by an integer `flag` state machine that `keyPressed`,
 * `doing` and `resume` read and change. Picking a main tab and an optional sub-tab builds an
 * option code, sends it through the NPC handler, and shows an empty grid plus a waiting control.
 * `doing` polls the handler's ready flags: `resume` then rebuilds the grid from the returned
 * items, or the buy result is shown as a tip or a follow-up query. Confirming a purchase sends the
 * selected item id, count and option back to the server. The inner grid subclass draws the hero's
 * balances and a tooltip listing each cost of the focused item.
 */
package activity.npc;

import activity.Activity;

import adapter.Money;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.SmallTip;
import control.Waiting;
import control.grid.ItemsGrid;
import control.input.NumInput;

import data.ClipImage;
import data.exchange.ItemValueExchange;
import data.item.ItemValue;
import data.item.ItemsArray;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.NpcHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class Exchange extends Activity {
	private ItemsArray itemsnull;				// 物品数据
	private ClipImage[][] cis1;					// 子标签图片漫游
	private ClipImage[][] cis2;					// 子标签被选择图片漫游
	private boolean subTab;						// 子标签被操作（true）
	/**
	 * Shared across instances and built once by `createAnimi`; the exit key nulls both sets so the
	 * next screen rebuilds them.
	 */
	public static AnimiModules animi;  				//{0,0} {23,0} {46,0} {69,0}  {46,33} {47,55} {71,55} {95,55} {119,55} {23,55} {69,33} {92,33} {115,33} {0,55} {92,0} {69,44} {92,44} {115,44} {139,0} {139,11}
	/**
	 * Each rectangle here has the same x, width and height as the matching rectangle in `animi`,
	 * with y larger by 66.
	 */
	public static AnimiModules animiSelected;	//{0,66} {23,66} {46,66} {69,66} {46,99} {47,121} {71,121} {95,121} {119,121} {23,121} {69,99} {92,99} {115,99} {0,121} {92,66} {69,110} {92,110} {115,110} {139,66} {139,77}
	private ItemsExchange grid; 					// 物品视图
	/**
	 * Placeholder grid over an empty 42-slot array, shown while a list request is pending.
	 */
	private ItemsExchange gridnull;              //  要求显示的物品属性

	/**
	 * Six main tabs; `cis1` and `cis2` are built with six rows so that `paint` can index them by
	 * the selected tab.
	 */
	private byte[] TABLE = { 21, -4, -3, -20, -17, -16 };// 标签索引
	private NpcHandler handler = ConnPool.getNpcHandler();
	private byte option = (byte) 0; 				// 当前请求的属性
	private byte select = (byte) 0; 				// 当前请求的标签
	private byte num = (byte) 1; 				// 当前请求的数量
	private MessageBox mb;

	/**
	 * Creates the frames only when `animi` is null, so repeated calls reuse the loaded image and
	 * rectangles.
	 */
	public static void createAnimi() {
		if (animi == null) {
			// 创建漫游View
			animi = new AnimiModules();
			animiSelected = new AnimiModules();
			animiSelected.img = animi.img = ImagesUtil.createImageOfUI("consignmenu");
			// Twenty four-value rectangles on one shared UI image; `ClipImage` instances select
			// them by index 0 to 19.
			animi.module = new short[][] { { 0, 0, 23, 11 }, { 23, 0, 23, 11 },
					{ 46, 0, 23, 11 }, { 69, 0, 23, 11 }, { 46, 33, 23, 11 },
					{ 47, 55, 24, 11 }, { 71, 55, 24, 11 }, { 95, 55, 24, 11 },
					{ 119, 55, 24, 11 }, { 23, 55, 23, 11 }, { 69, 33, 23, 11 },
					{ 92, 33, 23, 11 }, { 115, 33, 23, 11 }, { 0, 55, 23, 11 },
					{ 92, 0, 23, 11 }, { 69, 44, 23, 11 }, { 92, 44, 23, 11 },
					{ 115, 44, 23, 11 }, { 139, 0, 23, 11 },{ 139, 11, 23, 11 } };
			animiSelected.module = new short[][] { { 0, 66, 23, 11 },
					{ 23, 66, 23, 11 }, { 46, 66, 23, 11 }, { 69, 66, 23, 11 },
					{ 46, 99, 23, 11 }, { 47, 121, 24, 11 },
					{ 71, 121, 24, 11 }, { 95, 121, 24, 11 },
					{ 119, 121, 24, 11 }, { 23, 121, 23, 11 },
					{ 69, 99, 23, 11 }, { 92, 99, 23, 11 }, { 115, 99, 23, 11 },
					{ 0, 121, 23, 11 }, { 92, 66, 23, 11 }, { 69, 110, 23, 11 },
					{ 92, 110, 23, 11 }, { 115, 110, 23, 11 },
					{ 139, 66, 23, 11 }, { 139, 77, 23, 11 } };
		}
	}

	@Override
	public void init() {


		GameController.getInstance().setPause(true); // 设置游戏暂停
		// 42 matches the slot count that `ItemsExchange` passes to its `ItemsGrid` parent.
		itemsnull = new ItemsArray((short) 42);
		gridnull = new ItemsExchange(itemsnull, true);
		UIUtil.initTab(TABLE); // 初始化tab组建
		select = UIUtil.getSelectedTab(); // 初始获取当前选中的tab
		createAnimi(); // 创建动画组件
		// --------------------------------------------------------
		// 为子tab组件创建相应的剪切部分动画
		cis1 = new ClipImage[6][];
		cis2 = new ClipImage[6][];
		// Row sizes must match the sub-tab counts in `keyPressed`: tabs 0 to 2 have five, tab 3
		// has three, and tabs 4 and 5 have two.
		for (int i = 0; i < 3; i++) {
			// 组装齿轮系列非选中，选中
			cis1[i] = new ClipImage[5];
			cis2[i] = new ClipImage[5];			
		}
		for (int i = 3; i < 4; i++) {
			// 升仙系列非选中，选中
			cis1[i] = new ClipImage[3];
			cis2[i] = new ClipImage[3];
		}
		for (int i = 4; i < 5; i++) {
			// 正品超优非选中，选中
			cis1[i] = new ClipImage[2];
			cis2[i] = new ClipImage[2];
		}
		for (int i = 5; i < 6; i++) {
			// 数量超优非选中，选中
			cis1[i] = new ClipImage[2];
			cis2[i] = new ClipImage[2];
		}
		int[] SUB_TAB = { 0/*精品*/, 1/*正品*/, 2/*数量*/, 3/*武器*/, 4/*衣服*/, 5/*护腕*/, 6/*帽子*/, 7/*耳环*/, 8/*项链*/, 9/*腰带*/,
                          10/*鞋子*/, 11/*石1*/, 12/*石2*/, 13/*石3*/, 14/*石4*/, 15/*祝福符*/, 16/*破功符*/, 17/*保护符*/, 18/*强化符*/, 19/*升级符*/ };

		// 创建动画资源
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				// Tab 3 takes frames 15 to 17, because `i * 5` is 15; the three slots are
				// rewritten on each of the five `j` passes.
				if (i == 3) {
					cis1[i][0] = new ClipImage(animi, SUB_TAB[i * 5 + 0]);
					cis2[i][0] = new ClipImage(animiSelected, SUB_TAB[i * 5 + 0]);
					cis1[i][1] = new ClipImage(animi, SUB_TAB[i * 5 + 1]);
					cis2[i][1] = new ClipImage(animiSelected, SUB_TAB[i * 5 + 1]);
					cis1[i][2] = new ClipImage(animi, SUB_TAB[i * 5 + 2]);
					cis2[i][2] = new ClipImage(animiSelected, SUB_TAB[i * 5 + 2]);
				} else if(i == 4){
					// Tabs 4 and 5 use fixed frame indices instead of `i * 5 + j`, because `i * 5`
					// would be 20 or 25, past the twenty frames.
					cis1[i][0] = new ClipImage(animi, SUB_TAB[18]);
					cis2[i][0] = new ClipImage(animiSelected,SUB_TAB[18]);
					cis1[i][1] = new ClipImage(animi, SUB_TAB[19]);
					cis2[i][1] = new ClipImage(animiSelected,SUB_TAB[19]);
				}
				else if(i == 5){
					cis1[i][0] = new ClipImage(animi,SUB_TAB[18]); 
					cis2[i][0] = new ClipImage(animiSelected,SUB_TAB[18]);
					cis1[i][1] = new ClipImage(animi, SUB_TAB[17]);
					cis2[i][1] = new ClipImage(animiSelected,SUB_TAB[17]);
				}
				else {
					// Tabs 0 to 2 map slot j to frame `i * 5 + j`; for example, tab 2 slot 3 uses
					// frame 13.
					cis1[i][j] = new ClipImage(animi, SUB_TAB[i * 5 + j]);
					cis2[i][j] = new ClipImage(animiSelected, SUB_TAB[i * 5 + j]);
				}
			}
		}
		UIUtil.initSubTab(5); // 设置显示子标签组建
		UIUtil.setSelectedSubTab((byte) -1);
		// Set before the request so that `lastFlag` records 102 and `resume` returns to main-tab
		// key handling once the list arrives.
		flag = 102;
		requestExchangeList(); // 发送请求物品兑换
	}

	/*
	 * 向服务器发送请求商品兑换消息
	 */
	private void requestExchangeList() {
		// Clears all controls so the empty grid and the waiting control are the only ones showing
		// until the reply comes.
		Controls.getInstance().clean();
		Controls.getInstance().put(gridnull);// 显示空的界面
		Controls.getInstance().put(new Waiting());  // 添加等待界面
		// Remembers the mode to return to; `resume` restores it after the reply, so the user goes
		// back to tab or sub-tab handling.
		lastFlag = flag;
		// Option code is tab * 5 + sub-tab, or tab * 5 with no sub-tab; for example, tab 2 with
		// sub-tab 3 gives 13, and tab 2 alone gives 10.
		if (UIUtil.getSelectedSubTab() < 0)
			option = (byte) (select * 5);
		else {
			option = (byte) (select * 5 + UIUtil.getSelectedSubTab());
		}
		// Cleared before sending so that `doing` reacts only to the reply to this request, not to
		// an earlier one.
		handler.exchangeEnable = false;
		handler.reqExchange(npc.getX(), npc.getY(), option); // 请求相应的商品属性
		// Flag 100 blocks every key branch until `doing` sees the reply.
		flag = 100;
	}

	@Override
	public void doing() {
		// Polled each frame; the handler sets `exchangeEnable` when the list reply arrives.
		if (flag == 100 && handler.exchangeEnable) {
			handler.exchangeEnable = false;
			this.resume();
		}
		if (flag == 106 && handler.exchangeBuyEnable) {
			handler.exchangeBuyEnable = false;
			Controls.getInstance().popup(); // 删除等待界面
			// Result option 0 is a plain tip; it is kept in the field `mb` and drawn by `paint`,
			// not pushed into Controls.
			if (handler.exchangeBuyOption == 0) {
				mb = new MessageBox();
				mb.initTip(handler.exchangeBuyString);
				flag = 103;
			} else if (handler.exchangeBuyOption == 1) {
				MessageBox mb = MessageBox.getQuery();
				mb.initQuery(handler.exchangeBuyString);
				Controls.getInstance().put(mb);
				flag = 111;
			}
		}
	}

	/*
	 * 兑换的具体实现（可重叠物品且 innum 为 0 时先弹出数量输入）
	 */
	private void doExchange(byte innum) {
		// Looks up the focused grid index in the handler's current list; this holds only while
		// `grid` was built from that same list.
		ItemValueExchange item = (ItemValueExchange) handler.exchangeItems
				.getByIndex(grid.getSelectedID());
		if (item.canFold()) {
			// Stackable entries with a count above 1 are always bought one at a time.
			if (item.getCount() > 1) {
				num = (byte) (1);
			} else {
				// With a count of 1 and no amount given, opens a number input from 1 to the base
				// item's max count; its result comes back through the `flag == 101` branch with
				// focus type 5.
				if (innum == 0) {
					NumInput.getInstance().init(1, item.itemBase.getMaxCount());
					Controls.getInstance().put(NumInput.getInstance());
					return;
				}
			}
		} else {
			// Items that cannot stack are always bought one at a time.
			num = (byte) (1);
		}
		MessageBox mb = MessageBox.getQuery();
		mb.initQuery("确定兑换这件物品吗？");
		Controls.getInstance().put(mb); // 提示是否兑换物品
		// State 104 waits for the yes/no answer before the buy request is sent.
		flag = 104;
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 102) { // 重绘页面按键切换
			KeyResult kr = UIUtil.tabKeyPressed(key);
			select = UIUtil.getSelectedTab(); // 标签选中
			// Button 0 with a value other than 101 or 97 is handled as a main-tab change; 101 or
			// 97 enters sub-tab mode instead.
			if (kr.button == 0) {
				if (kr.value != 101 && kr.value != 97) { // 主标签切换时重新初始化子标签并请求列表
					// Sub-tab counts here must match the row sizes of `cis1` and `cis2` made in
					// `init`.
					if (UIUtil.getSelectedTab() == 3) { // 根据主tab的种类选择不同的子tab模块
						UIUtil.initSubTab(3);
					}else if(UIUtil.getSelectedTab() == 4 || UIUtil.getSelectedTab() == 5){
						UIUtil.initSubTab(2);
						
					}else {
						UIUtil.initSubTab(5);
					}
					// -1 means no sub-tab, so the next request uses option tab * 5.
					UIUtil.setSelectedSubTab((byte) -1);
					requestExchangeList();
				} else { // 进入子标签操作
					if (UIUtil.getSelectedSubTab() < 0) {
						UIUtil.setSelectedSubTab((byte) 0);
					} else {
						UIUtil.setSelectedSubTab(UIUtil.getSelectedSubTab());
					}
					subTab = true;
					flag = 107;
				}
			} else if (key == 22) {
				// 当退出时
				animi = null;
				animiSelected = null;
				Controls.getInstance().clean();
				this.destroy();
			}
		} else if (flag == 107) { // 子方式
			KeyResult kr = UIUtil.subTabKeyPressed(key);
			if (kr.button == 0) { // 子标签被操作
				// Moves focus into the grid only when the list has items, so an empty list keeps
				// the user on the sub-tabs.
				if (kr.value == 97 || kr.value == 101) { // 切换到物品列表
					if (handler.exchangeItems.getSize() > 0) {
						subTab = false;
						grid.setFocus(true);
						// Starts the selection at the grid's current offset.
						grid.setSelectedID(grid.getOff());
						flag = 101;
					}
				} else if (kr.value == 98 || kr.value == 99) { // 子标签切换时重新请求
					// Values 98 and 99 change the sub-tab, so the list is fetched again with the
					// new option code.
					requestExchangeList();
				}
			} else if (kr.button == 1 || key == 3) { // 返回
				subTab = false;
				flag = 102;

			}
		} else if (flag == 101) { // 需要兑换的物品属性显示
			KeyResult kr = Controls.getInstance().keyPressed(key);
			// Focus type 5 is the number input pushed by `doExchange`; its value becomes `num`,
			// and `doExchange` is called again with it.
			if (Controls.getInstance().getFocusType() == 5) {
				if (kr.button == 0) { // 输入数量的对话框
					Controls.getInstance().popup();
					// The input may return any value from 1 to the max count, and the cast keeps
					// only its low byte.
					num = (byte) (kr.value);
					doExchange((byte) kr.value);// 实现兑换
				} else if (kr.button == 1) {
					Controls.getInstance().popup();
					flag = 101;
				}
			} else if (Controls.getInstance().getFocusType() == 1) {
				// 确认是否兑换物品的对话框
				if (kr.button == 0) { // 兑换
					Controls.getInstance().popup();
					doExchange((byte) 0);
				} else if (kr.button == 1) { // 不兑换
					Controls.getInstance().popup();
				}
			} else {
				// Pressing on a grid cell pushes a query dialog showing the item's full
				// description, with `appendDesc` output added when `ap` is set.
				if (kr.button == 0) {
					ItemValueExchange item = (ItemValueExchange) handler.exchangeItems
							.getByIndex(grid.getSelectedID());
					if (item.ap!=null){
						MessageBox mb = MessageBox.getQuery();
						mb.initQuery(item.itemBase.getFullDesc(null, (byte)-1, true).append(item.appendDesc()).toString(), (byte) 1);
						Controls.getInstance().put(mb);
					}else{
						MessageBox mb = MessageBox.getQuery();
						mb.initQuery(
								item.itemBase.getFullDesc(null, (byte) -1, true)
										.toString(), (byte) 1);
						Controls.getInstance().put(mb);
					}
					
				} else if (kr.button == 1) {
					grid.setFocus(false);
					subTab = true;
					flag = 107;
				}
			}
		} else if (flag == 104) {
			KeyResult kr = Controls.getInstance().keyPressed(key);
			// On confirm, sends the item id and the `num` set by `doExchange` or the number input;
			// the final argument 0 marks a first request.
			if (kr.button == 0) {
				Controls.getInstance().popup();
				ItemValueExchange item = (ItemValueExchange) handler.exchangeItems
						.getByIndex(grid.getSelectedID());
				handler.exchangeBuyEnable = false;
				handler.reqExchangeBuy(npc.getX(), npc.getY(), option, item.itemId, num, (byte) 0);
				Controls.getInstance().put(new Waiting()); // 发出等待界面
				// State 106 makes `doing` wait for `exchangeBuyEnable` and then pop this waiting
				// control.
				flag = 106;
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			}
		} else if (flag == 111) {
			KeyResult kr = Controls.getInstance().keyPressed(key);
			if (kr.button == 0) {
				Controls.getInstance().popup();
				ItemValueExchange item = (ItemValueExchange) handler.exchangeItems
						.getByIndex(grid.getSelectedID());
				handler.exchangeBuyEnable = false;
				handler.reqExchangeBuy(npc.getX(), npc.getY(), option, item.itemId, num, (byte) 1);
				Controls.getInstance().put(new Waiting()); // 发出等待界面
				flag = 106;

			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 101;
			}
		} else if (flag == 103) {
			// Either button on the result tip returns to the item grid; `keyPressed` is called on
			// the tip once or twice per key.
			if (mb.keyPressed(key).button == 0 || mb.keyPressed(key).button == 1) {
				// 重新进行物品列表选择
				flag = 101;
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		// Tabs are drawn highlighted only while in main-tab mode (102).
		UIUtil.drawTabs(g, flag == 102);
		// The sub-tab frame row is picked by the selected main tab; `subTab` tells the row whether
		// it has focus.
		UIUtil.drawSubTabs(g, cis1[UIUtil.getSelectedTab()],
				cis2[UIUtil.getSelectedTab()], false, subTab);
		UIUtil.drawPressKey(g);
		Controls.getInstance().draw(g);
		// The result tip is not in Controls, so it is drawn here over everything else while state
		// 103 lasts.
		if (flag == 103 && mb != null) {
			mb.draw(g);
		}
	}

	/**
	 * 刷新物品列表视图
	 */
	@Override
	public void resume() {
		// State 100 means a list reply has arrived: the grid is rebuilt from the handler's items,
		// and the state saved before the request is restored.
		if (flag == 100) {
			grid = null;
			// The old grid is dropped because its item array differs from the newly received list.
			grid = new ItemsExchange(handler.exchangeItems, true);
			// Starts unfocused; focus is given only on entering grid mode from the sub-tabs.
			grid.setFocus(false);
			flag = lastFlag;
			Controls.getInstance().clean();
			Controls.getInstance().put(grid); // 显示数据到Controls[]中
		} else {
			// Any other resume rebuilds the tab control and its selection, then shows the existing
			// grid again.
			UIUtil.initTab(TABLE); // 重新初始化标签
			UIUtil.setSelectedTab(select);// 设置已经选中的标签
			Controls.getInstance().clean();
			Controls.getInstance().put(grid); // 重新添加部分物品
		}
	}

	private class ItemsExchange extends ItemsGrid {
		private String str = "需要:";
		/**
		 * Width of the requirement prefix, added to each required item's name width when sizing
		 * the tooltip.
		 */
		private int len = Util.MyFont.stringWidth(str); // 求字符串的长度
		public ItemsExchange(ItemsArray items, boolean tab) {
			super(items, tab, (short) 42);
			// Shifts the grid 6 pixels up from the position the parent grid sets.
			y -= 6;
		}
		@Override
		protected void drawBackground(Graphics g) {
			// 画背景资源
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.setColor(0x000000);
			g.fillRect(18, 45, 285, 158);
			UIUtil.drawBoxFrame(g, 8, 42, 304, 166);
		}

		@Override
		protected void drawFinance(Graphics g) {
			 Money.drawJinbiR(g, 0, -18);//金币
			 // Draws the hero's balances in fixed boxes; the last argument picks which icon style
			 // `Money` uses.
			 Money.drawWithBackground(g, RoleContainer.getIns().getHero().getConsumeScore(), 86, Consts.SCREEN_H - 59, 60, 7);//点券
			 Money.drawWithBackground(g, RoleContainer.getIns().getHero().getCredit(), 86, Consts.SCREEN_H - 80, 60, 5);
			 Money.drawWithBackground(g, RoleContainer.getIns().getHero().getFactionCredit(), 233, Consts.SCREEN_H - 80, 60, 8);
			 Money.drawWithBackground(g, RoleContainer.getIns().getHero().getArenascore(), 167, Consts.SCREEN_H - 80, 60, 6);// 竞技积分
		}

		/**
		 * Wrapped text for the required-items line, set only when the tooltip is too wide; it is
		 * reset on every call.
		 */
		private MultiText mt = null;

		@Override
		public void drawGridSelected(Graphics g, int index, int x, int y) {	
			mt = null;
			// Draws a tooltip only for a focused grid on an index inside the item list.
			if (index < items.getSize()&focus) {
				// 画焦点组建
				int nx = x + cellW / 2;
				int ny = y + cellH;
				ItemValueExchange ive = (ItemValueExchange) items
						.getByIndex(index);
				String exdname = ive.getMaxName();
				String name = ive.getName();
				int w; // 布局属性
				int linecount; // 布局行数				
				// Both branches measure the wider of the two names; only the line count differs, 2
				// with an extended name and 1 without.
				if (ive.itemBase.isHaveExdName()) {
					w = Math.max(Util.MyFont.stringWidth(name), Util.MyFont
							.stringWidth(exdname));
					linecount = 2;
				} else {
					w = Math.max(Util.MyFont.stringWidth(name), Util.MyFont
							.stringWidth(exdname));
					linecount = 1;
				}
				int needlevel = ive.needLevel;
				int needgold = ive.needGold;
				int needcredit = ive.needCredit;
				int needarenascore  = ive.needArenaScore;
				int needConsumer = ive.consumerCredits;
				int needGuild = ive.guildCredits;
				// Level and gold share one line; the width used depends on which of the two are
				// positive.
				if (needlevel > 0 || needgold > 0) {
					linecount++; // 如果包涵有金钱或等级
					if (needlevel > 0 && needgold <= 0) { // 要求财富等级
						w = Math.max(w, Util.MyFont.stringWidth(str + needlevel)
								+ Util.fontWidth);
					} else if (needlevel <= 0 && needgold > 0) { // 要求的金币
						w = Math.max(w, Money.getLength((byte) 0, needgold));
					} else if (needlevel > 0 && needgold > 0) {
						w = Math.max(w, Util.MyFont.stringWidth(str
								+ needlevel)
								+ Util.fontWidth
								+ Money.getLength((byte) 0, needgold));
					}
				}
				// Each positive score type adds one line whose width is the prefix plus the number
				// plus a fixed icon margin.
				if (needcredit > 0) {
					linecount++;
					w = Math.max(w, Util.MyFont.stringWidth(str + needcredit)
							+ 13);
				}
				if(needarenascore>0){
					linecount++;
					w = Math.max(w, Util.MyFont.stringWidth(str + needarenascore)
							+ 15);
				}
				if(needConsumer>0){
					linecount++;
					w = Math.max(w, Util.MyFont.stringWidth(str + needConsumer)
							+ 15);
				}
				if(needGuild>0){
					linecount++;
					w = Math.max(w, Util.MyFont.stringWidth(str + needGuild)
							+ 15);
				}
				// Each required item adds one line, with "*count" added to its width only when
				// more than one is needed.
				if (ive.needItemCount > 0) {
					for (int i = 0; i < ive.needItemCount; i++) {
						linecount++;
						if (ive.itemCounts[i] > 1) {
							w = Math.max(w, Util.MyFont
									.stringWidth(ive.itemNames[i])
									+ len
									+ Util.MyFont.stringWidth("*"
											+ ive.itemCounts[i]));
						} else {
							w = Math.max(w,Util.MyFont.stringWidth(ive.itemNames[i])+len);
						}
					}
				}
				// When the widest line is over the limit, the width is clamped and all required
				// items are joined into one wrapped text; for example, three item lines that wrap
				// into two make the count fall by one.
				if (w > Consts.SCREEN_W - 25) {
					w = Consts.SCREEN_W - 25;
					if (ive.needItemCount > 0) {
						StringBuffer sb = new StringBuffer();
						sb.append(str);
						for (int i = 0; i < ive.needItemCount; i++) {
							if (ive.itemCounts[i] > 1) {
								sb.append(
										MultiText.getColorString(
												ItemValue.COLOR_ITEM[ive.itemColors[i]],
												ive.itemNames[i] + "*"
														+ ive.itemCounts[i]))
										.append(';');
							} else {
								sb.append(MultiText.getColorString(
										ItemValue.COLOR_ITEM[ive.itemColors[i]],
										ive.itemNames[i])).append(';');
							}
						}
						mt = MultiText.parse(sb.toString(), Util.MyFont, w);
						linecount = linecount - ive.needItemCount
								+ mt.getLineCount();
					}
				}
				SmallTip stip = new SmallTip(linecount, nx, ny, w, 204);// 格子面板
				// If the tooltip would run past the bottom edge, it is moved up to end 5 pixels
				// above it.
				if (ny > Consts.SCREEN_H - stip.getRect().h) {
					stip.getRect().y = Consts.SCREEN_H - stip.getRect().h - 5;
				}
				stip.draw(g);
				if (ive.itemBase.isHaveExdName()) {
					stip.drawLine(g, exdname, ive.getColorInt(), 0);
					stip.drawLine(g, name, ive.getColorInt(), 1);
				} else {
					stip.drawLine(g, name, ive.getColorInt(), 0);
				}
				int px = stip.getRect().x;
				// Body lines start below one or two title lines, matching the names drawn just
				// above.
				int py = ive.itemBase.isHaveExdName() ? stip.getRect().y
						+ stip.getLineHeight() * 2
						: stip.getRect().y + stip.getLineHeight();
				if (needlevel > 0 || needgold > 0) { // 如果有这类属性
					if (needlevel > 0 && needgold > 0) {
						// 画等级需要金币
						HighGraphics.clipScreen(g);
						// Level and gold together: gold is drawn right after the level text,
						// lowered by half of (font height minus 19).
						HighGraphics.drawString(g, str + needlevel + "级;", px,py, 0xFFFFFF);
						Money.drawJinbi(g, needgold, px
								+ Util.MyFont.stringWidth(str + needlevel
												+ "级;"), py
								+ (Util.fontHeight - 19) / 2);
						py += stip.getLineHeight();
					}
					// This `if` runs apart from the line above; since both conditions need
					// `needgold` not above zero, it does not draw a second line.
					if (needlevel > 0 && needgold <= 0) {
						HighGraphics.clipScreen(g);
						HighGraphics.drawString(g, str + needlevel + "级;", px,py, 0xFFFFFF);
						py += stip.getLineHeight();
					} else if (needlevel <= 0 && needgold > 0) {
						HighGraphics.clipScreen(g);
						HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
						Money.drawJinbi(g, needgold, px
								+ Util.MyFont.stringWidth(str),
								py + (Util.fontHeight - 19) / 2);
						py += stip.getLineHeight();
					}
				}
				// Score lines follow the same order as the width steps above, so each uses the
				// line that `linecount` set aside for it.
				if (needcredit > 0) {
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
					Money.drawScore(g, needcredit, px+ Util.MyFont.stringWidth(str),
							py + (Util.fontHeight - 19) / 2,5);
					py += stip.getLineHeight();
				}
				if(needarenascore>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
					Money.drawScore(g, needarenascore, px+ Util.MyFont.stringWidth(str),
							py + (Util.fontHeight - 19) / 2,6);//竞技积分
					py += stip.getLineHeight();
				}
				if(needConsumer>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
					Money.drawScore(g, needConsumer, px+ Util.MyFont.stringWidth(str),
							py + (Util.fontHeight - 19) / 2,7);//点券
					py += stip.getLineHeight();
				}
				if(needGuild>0){
					HighGraphics.clipScreen(g);
					HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
					Money.drawScore(g, needGuild, px+ Util.MyFont.stringWidth(str),
							py + (Util.fontHeight - 19) / 2,8);//仙盟贡献
					py += stip.getLineHeight();
				}
				if (ive.needItemCount > 0) {
					// Wrapped text advances `py` by its own line count; otherwise each required
					// item gets its own line, coloured by its item colour index.
					if (mt != null) {
						HighGraphics.clipScreen(g);
						mt.draw(g, px, py, Util.fontHeight, 0xFFFFFF);
						py += mt.getLineCount() * stip.getLineHeight();
					} else {
						// Drawn once, so only the first required-item line shows the prefix; later
						// lines are indented by its width.
						HighGraphics.drawString(g, str, px, py, 0xFFFFFF);
						for (int i = 0; i < ive.needItemCount; i++) {
							HighGraphics.clipScreen(g);
							if (ive.itemCounts[i] > 1) {
								HighGraphics
										.drawString(
												g,
												MultiText
														.removeEscapeChar(ive.itemNames[i])
														+ "*" + ive.itemCounts[i],
												px
														+ Util.MyFont
																.stringWidth(str),
												py,
												ItemValue.COLOR_ITEM[ive.itemColors[i]]);
							} else {
								HighGraphics
										.drawString(
												g,
												MultiText
														.removeEscapeChar(ive.itemNames[i]),
												px
														+ Util.MyFont
																.stringWidth(str),
												py,
												ItemValue.COLOR_ITEM[ive.itemColors[i]]);
							}
							py += stip.getLineHeight();
						}
					}
				}
			}
		}
	}
}
