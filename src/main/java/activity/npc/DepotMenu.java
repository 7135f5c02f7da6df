/*
 * Runs the depot screen of an NPC in three modes held in bigflag: putting bag items into the
 * depot, taking items or coins out, and viewing depot records. A byte state in flag drives the
 * whole screen. init sends the first request and sets the state. keyPressed routes each key by
 * state to the grid, the tab bar, a dialog or the money input. doing() polls ready flags on
 * NpcHandler, ItemHandler or FactionHandler, which are cleared before each request, and acts once
 * they read true. Put and get remember the keys and counts they sent, so a reply moves only the
 * entries with result code 0 between the shown list and BagItems.
 */
package activity.npc;

import activity.Activity;
import activity.faction.DepotRecords;

import adapter.Money;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.grid.BagGrid;
import control.input.MoneyInput;
import control.input.NumInput;
import control.menu.MenuBoxNpc;

import data.item.BagItems;
import data.item.ICheckItemValue;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.map.NpcShow;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.NpcHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

/**
 * @describe 仓库
 */
public class DepotMenu extends Activity implements ICheckItemValue{
	
	/**
	 * Record list control, created only by init in record mode and set to null when the tab bar
	 * leaves that mode.
	 */
	private DepotRecords records;
	/**
	 * Items shown in the grid: the depot-eligible subset of the bag in put mode, or the depot
	 * content sent by the server in get mode; put and get replies remove entries from it by key.
	 */
	private ItemsArray items;
	/**
	 * Empty 42-slot list and grid that paint draws while the depot list is still loading (flag
	 * 100), before the real grid exists.
	 */
	private ItemsArray itemsnull;
	private byte[] menusImgID = new byte[] { 1, 74, 11 };
	private MenuBoxNpc menus;
	private BagGrid grid;
	private BagGrid gridnull;
	/**
	 * Result box for put and get replies. paint draws it directly at flag 103 rather than through
	 * Controls, so dismissing it needs no popup.
	 */
	private MessageBox mb;
	/**
	 * Depot variant sent with every request. The value 2 switches to TABLE_ALL tabs, builds the
	 * get grid with its last option false, selects other animation rows, and disables sorting and
	 * the multi-select hint.
	 */
	public static byte depotOption;
	
	
	/**
	 * Values for bigflag. keyPressedTab reassigns bigflag and calls init again, so one instance
	 * switches between modes in place.
	 */
	public static final byte BIGFLAG_DEPOT_PUT=1;
	public static final byte BIGFLAG_DEPOT_GET=2;
	public static final byte BIGFLAG_DEPOT_RECORD=3;

	
	/**
	 * Tab ids handed to UIUtil.initTab when depotOption is not 2; TABLE_ALL adds one more entry
	 * and is used when it is 2.
	 */
	public static final byte[] TABLE = {
		40, 41
	};

	public static final byte[] TABLE_ALL = {
		40, 41, -10
	};
	
	/**
	 * Built anew on each key 12 press from the amount available in the current mode, and dropped
	 * when the mode changes.
	 */
	private MoneyInput moneyInput;
	
	/**
	 * Named states; the code also uses literals: 100 list or records loading, 101 grid or list
	 * focused, 102 tab bar focused, 103 result box shown, 104 confirm dialog open, 106 waiting for
	 * a put or get reply, 107 waiting for records after a sub-tab change, 111 records module
	 * request.
	 */
	private byte FLAG_MONEY_INPUT = 0;
	private byte FLAG_DOING_MONEY = 1;
	private byte FLAG_DOING_CLEARUP = 6;
	private byte FLAG_MESSAGE = 33;
	private byte FLAG_TIP2 = 90;
	private byte FLAG_TIP3 = 91;
	
	/**
	 * True while the item description query from keyPressedMain is on screen; paint draws that
	 * query only through this flag, and it is cleared as soon as the query is answered.
	 */
	private boolean showMessage;

	/**
	 * Shared by all instances and built once by createAnimi; cleanAnimi nulls them on exit so the
	 * next createAnimi rebuilds them for the depotOption current at that time.
	 */
	public static AnimiModules animiNormal;
	public static AnimiModules animiSelected;
	public static AnimiModules animiInvalid;

	/**
	 * Only stores the starting mode; the request, grid and state setup happen in init.
	 */
	public DepotMenu(byte bigflag) {
		this.bigflag = bigflag;
	}

	/**
	 * Re-applies pause, menu box and tab set when the activity comes back to the front; put mode
	 * also reselects tab 1, and record mode is left as it was.
	 */
	@Override
	public void resume() {
		GameController.getInstance().setPause(false);
		GameController.getInstance().setMenuBox(menus);
		if(bigflag==BIGFLAG_DEPOT_PUT){
			if(depotOption==2){
				UIUtil.initTab(TABLE_ALL);
			}else{
				UIUtil.initTab(TABLE);
				
			}
			UIUtil.setSelectedTab(1);
		}else if(bigflag==BIGFLAG_DEPOT_GET){
			if(depotOption==2){
				UIUtil.initTab(TABLE_ALL);
			}else{
				UIUtil.initTab(TABLE);
				
			}
		}
	}

	public static void cleanAnimi() {
		DepotMenu.animiNormal = null;
		DepotMenu.animiSelected = null;
		DepotMenu.animiInvalid = null;
	}

	/**
	 * Builds the three module tables once, guarded by animiNormal being null, all cut from the
	 * single "depot" UI image.
	 */
	public static void createAnimi() {
		if (null == DepotMenu.animiNormal) {
			DepotMenu.animiNormal = new AnimiModules();
			DepotMenu.animiSelected = new AnimiModules();
			DepotMenu.animiInvalid = new AnimiModules();
			AnimiModules m0 = DepotMenu.animiNormal;
			AnimiModules m1 = DepotMenu.animiSelected;
			AnimiModules m2 = DepotMenu.animiInvalid;
			Image img = ImagesUtil.createImageOfUI("depot");
			m2.img = img;
			m1.img = img;
			m0.img = img;

			// Only the first four entries of each table differ between the two branches; entries 4
			// and up are identical.
			if(depotOption==2){
				// Normal holds 12 entries while selected and invalid hold 8; entries 8 to 11 exist
				// only in the normal set, and paint draws entries 10 and 11 from it.
				short[][] normal = new short[12][];
				normal[0] = new short[] { 0, 126, 29, 11 };
				normal[1] = new short[] { 29, 126, 29, 11 };
				normal[2] = new short[] { 58, 126, 29, 11 };
				normal[3] = new short[] { 87, 126, 29, 11 };
				normal[4] = new short[] { 0, 44, 29, 11 };
				normal[5] = new short[] { 29, 44, 29, 11 };
				normal[6] = new short[] { 58, 44, 29, 11 };
				normal[7] = new short[] { 87, 44, 29, 11 };
				normal[8] = new short[] { 0, 0, 0, 0 };
				normal[9] = new short[] { 0, 66, 83, 12 };
				normal[10] = new short[] { 0, 78, 43, 13 };
				normal[11] = new short[] { 43, 78, 43, 13 };
				DepotMenu.animiNormal.module = normal;
				short[][] selected = new short[8][];
				selected[0] = new short[] { 0, 115, 29, 11 };
				selected[1] = new short[] { 29, 115, 29, 11 };
				selected[2] = new short[] { 58, 115, 29, 11 };
				selected[3] = new short[] { 87, 115, 29, 11 };
				selected[4] = new short[] { 0, 33, 29, 11 };
				selected[5] = new short[] { 29, 33, 29, 11 };
				selected[6] = new short[] { 58, 33, 29, 11 };
				selected[7] = new short[] { 87, 33, 29, 11 };
				DepotMenu.animiSelected.module = selected;
				short[][] invalid = new short[8][];
				invalid[0] = new short[] { 0, 0, 0, 0 };
				invalid[1] = new short[] { 29, 137, 29, 11 };
				invalid[2] = new short[] { 58, 137, 29, 11 };
				invalid[3] = new short[] { 87, 137, 29, 11 };
				invalid[4] = new short[] { 0, 0, 0, 0 };
				invalid[5] = new short[] { 0, 55, 29, 11 };
				invalid[6] = new short[] { 29, 55, 29, 11 };
				invalid[7] = new short[] { 58, 55, 29, 11 };
				DepotMenu.animiInvalid.module = invalid;
			}else{

				short[][] normal = new short[12][];
				normal[0] = new short[] { 0, 11, 29, 11 };
				normal[1] = new short[] { 29, 11, 29, 11 };
				normal[2] = new short[] { 58, 11, 29, 11 };
				normal[3] = new short[] { 87, 11, 29, 11 };
				normal[4] = new short[] { 0, 44, 29, 11 };
				normal[5] = new short[] { 29, 44, 29, 11 };
				normal[6] = new short[] { 58, 44, 29, 11 };
				normal[7] = new short[] { 87, 44, 29, 11 };
				normal[8] = new short[] { 0, 0, 0, 0 };
				normal[9] = new short[] { 0, 66, 83, 12 };
				normal[10] = new short[] { 0, 78, 43, 13 };
				normal[11] = new short[] { 43, 78, 43, 13 };
				DepotMenu.animiNormal.module = normal;
				short[][] selected = new short[8][];
				selected[0] = new short[] { 0, 0, 29, 11 };
				selected[1] = new short[] { 29, 0, 29, 11 };
				selected[2] = new short[] { 58, 0, 29, 11 };
				selected[3] = new short[] { 87, 0, 29, 11 };
				selected[4] = new short[] { 0, 33, 29, 11 };
				selected[5] = new short[] { 29, 33, 29, 11 };
				selected[6] = new short[] { 58, 33, 29, 11 };
				selected[7] = new short[] { 87, 33, 29, 11 };
				DepotMenu.animiSelected.module = selected;
				short[][] invalid = new short[8][];
				invalid[0] = new short[] { 0, 0, 0, 0 };
				invalid[1] = new short[] { 0, 22, 29, 11 };
				invalid[2] = new short[] { 29, 22, 29, 11 };
				invalid[3] = new short[] { 58, 22, 29, 11 };
				invalid[4] = new short[] { 0, 0, 0, 0 };
				invalid[5] = new short[] { 0, 55, 29, 11 };
				invalid[6] = new short[] { 29, 55, 29, 11 };
				invalid[7] = new short[] { 58, 55, 29, 11 };
				DepotMenu.animiInvalid.module = invalid;
			}
		}
	}

	/**
	 * Releases the shared animations just before the activity is destroyed from the tab bar.
	 */
	private void clean() {
		DepotMenu.cleanAnimi();
	}
	
	/**
	 * Asks the server to sort the depot. The request is skipped entirely when depotOption is 2, so
	 * key 11 does nothing there.
	 */
	private void doClearup(){
		if(2 != DepotMenu.depotOption){
			Controls.getInstance().put(new Waiting());
			// Cleared before sending so that doing() in get mode reacts only to the reply of this
			// request.
			ConnPool.getItemHandler().bagSyncEnable = false;
			// The request byte is depotOption plus one; depotOption 0 sends 1 and depotOption 1
			// sends 2.
			ConnPool.getItemHandler().reqBagSync(	
					(byte)(DepotMenu.depotOption + 1));
			
			
			flag = FLAG_DOING_CLEARUP;
		}
	}
	
	/**
	 * Number of multi-selected items in the current get request; above 1 it selects the aggregated
	 * reply message in doing().
	 */
	private short getCount;

	/**
	 * Keys sent with the pending get request, kept until the reply so that successful entries can
	 * be removed from the list; getNums holds the count sent for the same index.
	 */
	private short[] getKeys;

	private byte[] getNums;

	/**
	 * Sends a take-out request for the selected grid item. For a foldable item, num 0 first opens
	 * NumInput, with the stack size as both values, and returns; the confirmed amount comes back
	 * through keyPressedQuery as a second call. A non-foldable item is always sent with count 1.
	 */
	private void doGet(byte num) {
		
		ItemValue item = items.getByIndex(grid.getSelectedID());
		if (item.canFold()) {
			if (num == 0) {
				NumInput.getInstance().init(item.getCount(),item.getCount());
				Controls.getInstance().put(NumInput.getInstance());
				return;
			}
		} else {
			num = 1;
		}

		Controls.getInstance().put(new Waiting());
		ConnPool.getNpcHandler().depotGetEnable = false;
		// Single-entry arrays, so the request carries count 1 and the reply loop in doing()
		// touches only index 0.
		this.getKeys = new short[] { item.getKey() };
		this.getNums = new byte[] { num };
		ConnPool.getNpcHandler().reqDepotGet(DepotMenu.depotOption, this.npc.getX(),this.npc.getY(), (short) 1, this.getKeys, this.getNums);

		// State 106 makes doing() wait for depotGetEnable and paint show the network waiting
		// indicator.
		flag = 106;
		
	}
	
	// 只保留可存入仓库的物品
	@Override
	public boolean checkItemValue(ItemValue iv) {
		// init passes this object to BagItems.filter in put mode, which is where this test is
		// applied.
		return iv.itemBase.isDepot();
	}
	
	/**
	 * Multi-select counterparts for put: putCount marked items, with putKeys and putNums as
	 * parallel arrays kept until the reply.
	 */
	private short putCount;

	private short[] putKeys;

	private byte[] putNums;
	
	/**
	 * Same flow as doGet but for storing: foldable items with num 0 open NumInput, others go as
	 * count 1, and state 106 then waits for depotPutEnable.
	 */
	private void doPut(byte num) {

		ItemValue item = items.getByIndex(grid.getSelectedID());
		if (item.canFold()) {
			if (num == 0) {
				NumInput.getInstance().init(item.getCount(),item.getCount());
				Controls.getInstance().put(NumInput.getInstance());
				return;
			}
		} else {
			num = 1;
		}
		
		
		Controls.getInstance().put(new Waiting());
		
		ConnPool.getNpcHandler().depotPutEnable = false;
		this.putKeys = new short[] { item.getKey() };
		this.putNums = new byte[] { num };
		ConnPool.getNpcHandler().reqDepotPut(DepotMenu.depotOption, this.npc.getX(), this.npc.getY(),(short) 1, this.putKeys, this.putNums);

		flag = 106;
	}
	
	
	/**
	 * Called every tick; each branch acts only once its handler ready flag reads true, clears it,
	 * and moves to the next state, so replies are handled exactly once.
	 */
	@Override
	public void doing() {
		switch(bigflag){
		case BIGFLAG_DEPOT_PUT: //DepotMenu.BIGFLAG_DEPOT_PUT
		{
			if(flag==106)
			{
				NpcHandler handler = ConnPool.getNpcHandler();
				if(handler.depotPutEnable)
				{
					handler.depotPutEnable = false;
					byte option = handler.depotPutOption;
					StringBuffer sb = new StringBuffer();
					// Option 0 means the request was processed and per-item codes are in
					// putResult; options 1 to 4 are request-level failures with a single message.
					if(option==0)
					{
						// For several items the text starts with the stored notice if any code is
						// 0; danTipStyle 1 then turns the following reason into a bracketed note,
						// otherwise the reason stands alone.
						if(this.putCount > 1)
						{	
							byte danTipStyle = 0;
							boolean doDou = true;
							
							for(int i = 0; i < handler.putResult.length;i++){
								if(handler.putResult[i] == 0){
									sb.append("物品已存入。");
									danTipStyle = 1;
									break;
								}
							}
							
							// Counts code 0 entries; the loop stops at the first code 2, which
							// also ends the reason search because the full-depot reason takes
							// priority.
							int realCount = 0;
							
							for(int i = 0; i < handler.putResult.length;i++){
								if(handler.putResult[i] == 2){
									if(danTipStyle == 1){
										sb.append("（注：仓库已满,无法全部存入）");
									}else if(danTipStyle == 0){
										sb.append("仓库已满,无法存入");
										
									}
									doDou = false;
									break;
								}
								
								if(handler.putResult[i] == 0){
									realCount++;
								}
							}
							
							// All items stored means no reason is needed; for example codes {0,0}
							// give realCount 2 equal to the length.
							if(realCount == handler.putResult.length){
								doDou = false;
							}
							
							// Remaining reasons are checked in priority order 4, 3, then 1, and
							// only the first one found is appended; codes {0,4,3} give the stored
							// notice plus the bound-item note.
							if(doDou){
								for(int i = 0; i < handler.putResult.length;i++){
									if(handler.putResult[i] == 4){
										if(danTipStyle == 1){
											sb.append("（注：已绑定物品无法存入公共仓库）");
										}else if(danTipStyle == 0){
											sb.append("已绑定物品无法存入公共仓库");
										}
										doDou = false;
										break;
									}
								}
							}
							
							if(doDou){
								for(int i = 0; i < handler.putResult.length;i++){
									if(handler.putResult[i] == 3){
										if(danTipStyle == 1){
											sb.append("（注：某些物品不能存放仓库。）");
										}else if(danTipStyle == 0){
											sb.append("物品不能存放仓库。");
										}
										doDou = false;
										break;
									}
								}
							}
							
							if(doDou){
								for(int i = 0; i < handler.putResult.length;i++){
									if(handler.putResult[i] == 1){
										if(danTipStyle == 1){
											sb.append("（注：某些位置物品没有找到。）");
										}else if(danTipStyle == 0){
											sb.append("物品没有找到。");
										}
										break;
									}
								}
							}
							
						}
						else
						{
							//数量为1
							if(handler.putResult[0]==0)
							{
								
								// Single-item reply: each code from 0 to 4 has its own message,
								// and any other code leaves the text empty.
								sb.append("物品已存入。");
							}
							else if(handler.putResult[0] == 1)
							{
								sb.append("没有找到该位置物品。");
							}
							else if(handler.putResult[0] == 2)
							{
								sb.append("仓库已满。");
							}
							else if(handler.putResult[0] == 3)
							{
								sb.append("该物品不能存放仓库。");
							}
							
							else if(handler.putResult[0] == 4)
							{
								sb.append("此物品为绑定的物品，不能存入。");
							}
						}
						
						
						//去掉存入的道具
						if(this.putKeys!=null)
						{
							// Walks the count the handler reports, removing each successfully
							// stored entry from both the shown list and BagItems by the key and
							// count remembered at send time, then drops the arrays.
							for(int i = 0; i < handler.putCount; i++)
							{
								if(handler.putResult[i] == 0)
								{
									this.items.removeByKey(this.putKeys[i],this.putNums[i]);
									
									BagItems.getInstance().removeByKey(this.putKeys[i],this.putNums[i]);
								}
								grid.resize(items.getSize());
							}
							this.putKeys=null;
							this.putNums=null;
						}
						
						// Multi-select marks are cleared in place so the next key 6 press starts
						// with no selection.
						for(int i = 0; i < grid.getMultiSelected().length;i++){
							grid.getMultiSelected()[i] = 0;
						}
						grid.resize(items.getSize());
						
						flag = 101;
					}
					else if(option==1)
					{
						sb.append("该位置没有NPC");
					}
					else if(option==2)
					{
						sb.append("该NPC不是仓库");
					}
					else if(option==3)
					{
						sb.append("未加入工会");
					}
					else if(option==4)
					{
						sb.append("无此权限");
					}
					
					// The popup removes the Waiting control pushed when the request was sent;
					// state 103 then shows this box until a key dismisses it.
					this.mb = new MessageBox();
					this.mb.initTip(sb.toString());
					Controls.getInstance().popup();
					flag = 103;
				}
				
			}
			else if(flag==FLAG_DOING_MONEY)
			{
				// Money deposit reply: the server tip text is shown as a Controls tip, and state
				// FLAG_TIP3 makes the next key pop it.
				NpcHandler handler = ConnPool.getNpcHandler();
				if(handler.depotPutMoneyEnable)
				{
					handler.depotPutMoneyEnable = false;
					
					MessageBox.getTip().initTip(handler.depotPutMoneyTip);
					Controls.getInstance().put(MessageBox.getTip());
					
					flag = FLAG_TIP3;
				}
			}
			break;
		}
		case BIGFLAG_DEPOT_GET: //DepotMenu.BIGFLAG_DEPOT_GET
		{
			// Waits for the depot list requested in init, then replaces the placeholder grid with
			// the real one.
			if (flag == 100)
			{
				if(ConnPool.getNpcHandler().depotListEnable)
				{
					if(depotOption==2){
						UIUtil.initTab(TABLE_ALL);
					}else{
						UIUtil.initTab(TABLE);
						
					}
					// The shown list is the handler's list object itself, so later removals change
					// that object.
					this.items = ConnPool.getNpcHandler().depotListItems;
					short maxcount = ConnPool.getNpcHandler().depotListMaxCount;
					// The grid's last constructor option is false only for depotOption 2.
					if (depotOption == 2) {
						this.grid = new BagGrid(this.items, false, maxcount,(byte) 1, false);
					} else {
						this.grid = new BagGrid(this.items, false, maxcount,(byte) 1, true);
					}
					
					this.grid.setFocus(false);
					Controls.getInstance().put(this.grid);
					// Focus starts on the tab bar; the user enters the grid from there.
					flag = 102;
				}
				
			}
			else if(flag==106)
			{
				NpcHandler handler = ConnPool.getNpcHandler();
				if(handler.depotGetEnable)
				{
					handler.depotGetEnable = false;
					// In get mode the Waiting control is popped before the message is built,
					// unlike put mode.
					Controls.getInstance().popup();
					byte option = handler.depotGetOption;
					StringBuffer sb = new StringBuffer();
					if(option==0)
					{
						// Multi-item result: the taken-out notice is written once if any code is
						// 0, with a bracketed bag-full note if any code is 2.
						if(this.getCount > 1)
						{
							for(int i = 0; i < handler.getResult.length;i++){
								if(handler.getResult[i]==0){
									sb.append("物品已取出，请到背包查看。");
									for(int j = 0; j < handler.getResult.length;j++){
										if(handler.getResult[j]==2){
											sb.append("（注：背包已满，无法全部取出。）");
											break;
										}
									}
									break;
								}
							}
							// 没有取出任何物品
							if(sb.length() == 0){
								// Nothing came out, so the bag-full text is used whatever the
								// individual codes were.
								sb.append("背包已满，无法取出。");
							}
						}
						else
						{
//							数量为1
							if(handler.getResult[0]==0){
								sb.append("物品已取出，请到背包查看。");
							}else if(handler.getResult[0]==1){
								sb.append("该位置没有物品。");
							}else if(handler.getResult[0]==2){
								sb.append("背包已满，无法取出。");
							}else if(handler.getResult[0]==3){
								sb.append("目前该组物品数量不足。");
							}	
							
						}
						
						//去掉取出的道具
						if(this.getKeys!=null)
						{
							// Removal uses the keys the server returns in getitemIndex, not the
							// sent keys, and the item values the server returns are added to
							// BagItems.
							for(int i = 0; i < handler.getitemIndex.length; i++)
							{
								if(handler.getResult[i]==0){
									this.items.removeByKey(handler.getitemIndex[i],this.getNums[i]);
									BagItems.getInstance().put(handler.getitemValues[i]);
								}
								grid.resize(items.getSize());
							}
							this.getKeys = null;
							this.getNums = null;
							getCount = 0;
						}
						
						for(int i = 0; i < grid.getMultiSelected().length;i++){
							grid.getMultiSelected()[i] = 0;
						}
						grid.resize(items.getSize());
						
						
						flag = 101;
					}
					else if(option==1)
					{
						sb.append("该位置没有NPC");
					}
					else if(option==2)
					{
						sb.append("该NPC不是仓库");
					}
					else if(option==3)
					{
						sb.append("未加入公会");
					}
					else if(option==4)
					{
						sb.append("公会仓库不能多选");
					}
					else if(option==5)
					{
						sb.append("无此权限或超出限制次数");
					}
					
					this.mb = new MessageBox();
					this.mb.initTip(sb.toString());
					flag = 103;
				}
				
			}
			else if(flag==FLAG_DOING_MONEY)
			{
				NpcHandler handler = ConnPool.getNpcHandler();
				if(handler.depotGetMoneyEnable)
				{
					handler.depotGetMoneyEnable = false;
					// On success the cached depot coin amount is reduced by the amount actually
					// taken, so paint shows the new balance without another list request.
					if (handler.depotGetMoneyOption == 0) {
						handler.depotListMoney -= handler.depotGetMoneyReal;
						MessageBox.getTip().initTip("取出了"+Money.getJinbiDesc(handler.depotGetMoneyReal));
					}else{
						MessageBox.getTip().initTip(handler.depotGetMoneyError);
					}
					
					Controls.getInstance().put(MessageBox.getTip());
					flag = FLAG_TIP3;
				}
			}
			else if (flag == FLAG_DOING_CLEARUP)
			{
				// Sort reply from ItemHandler: the grid is rebuilt from the sorted list and a
				// completion tip is shown in state FLAG_TIP2.
				if (ConnPool.getItemHandler().bagSyncEnable) {
					ConnPool.getItemHandler().bagSyncEnable = false;
					
					// Two controls are popped before the rebuilt grid is pushed in their place.
					Controls.getInstance().popup(2);
					
					//设置物品栏新的信息
					items = ConnPool.getItemHandler().depotListItems;
					short maxcount = ConnPool.getItemHandler().depotListMaxCount;
					// The last option is always true here because sorting never runs for
					// depotOption 2.
					this.grid = new BagGrid(items, false, maxcount,(byte) 1, true);
					this.grid.setFocus(false);
					
					Controls.getInstance().put(this.grid);
					
					StringBuffer sb = new StringBuffer();
					// depotOption 0 gets one completion text and any other value gets the other.
					if(DepotMenu.depotOption==0){
						sb.append("个人仓库整理完成。");
					}else{
						sb.append("公共仓库整理完成。");
					}
					
					MessageBox.getTip().initTip(sb.toString());
					
					Controls.getInstance().put(MessageBox.getTip());
					
					flag = FLAG_TIP2;
				}
			}
			break;
		}
		case BIGFLAG_DEPOT_RECORD: //DepotMenu.BIGFLAG_DEPOT_RECORD
		{
			// State 100 is the first load, which leaves focus on the tab bar (102); state 107
			// follows a sub-tab change, which puts focus on the list (101).
			if (flag == 100 || flag == 107){
				if (ConnPool.getFactionHandler().depotRecordsEnable) {
					records.initContent(ConnPool.getFactionHandler().depotRecords);
					
					if(flag==100){
						flag = 102;
						records.setFocus(false);
					}else if(flag==107){
						flag = 101;
						records.setFocus(true);
					}
				}
			}
			else if(flag==111)
			{
				// Called on every tick while the state stays 111.
				records.reqNetModule();
			}
			break;
		}
		}
	}

	/**
	 * Sets up the current mode. Put builds the grid at once from bag data; get and record send a
	 * request and wait in state 100 for doing() to finish the setup.
	 */
	@Override
	public void init() {
		switch(bigflag){
		case BIGFLAG_DEPOT_PUT:
		{
			if(depotOption==2){
				UIUtil.initTab(TABLE_ALL);
			}else{
				UIUtil.initTab(TABLE);
			}
			UIUtil.setSelectedTab(1);
			StringBuffer sbput = new StringBuffer();
			sbput.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
			sbput.append("或").append(Consts.COLOR_STRING_MIDDLESOFT);
			sbput.append("开始选择");
			sbput.append(";按").append(Consts.COLOR_STRING_NUM1).append("快速存入");
			sbput.append(",按").append(Consts.COLOR_STRING_NUM3).append("选中");
			UIUtil.initPressScroll(sbput.toString());

			// Only items whose base reports isDepot are offered for storing.
			this.items = BagItems.getInstance().filter(this);
			this.grid = new BagGrid(this.items,false,BagItems.getInstance().getMaxCount(),(byte) 0,true);
			this.grid.setFocus(false);
			Controls.getInstance().put(this.grid);
			// Starts with the tab bar focused, so the grid is entered through keyPressedTab.
			flag = 102;
		
			break;
		}
		case BIGFLAG_DEPOT_GET:
		{
			if(depotOption==2){
				UIUtil.initTab(TABLE_ALL);
			}else{
				UIUtil.initTab(TABLE);
				
			}
			// Placeholder shown by paint until the real depot list arrives.
			itemsnull = new ItemsArray((short) 42);
			gridnull = new BagGrid(itemsnull, false, (short) 42,(byte) 0, false);
			// Builds the shared animations here because paint in get mode draws animiNormal even
			// while loading.
			createAnimi();
			
			// Cleared before the request so that doing() waits for this list reply.
			ConnPool.getNpcHandler().depotListEnable = false;
			ConnPool.getNpcHandler().reqDepotList(DepotMenu.depotOption, this.npc.getX(),this.npc.getY());
			
			StringBuffer sb = new StringBuffer();
			sb.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
			sb.append("或").append(Consts.COLOR_STRING_MIDDLESOFT);
			sb.append("开始选择");
			sb.append(";按").append(Consts.COLOR_STRING_NUM1).append("快速取出");
			// The select and sort hints are shown only where multi-select and sorting apply, that
			// is when depotOption is not 2.
			if(2 != DepotMenu.depotOption){
				sb.append(";按").append(Consts.COLOR_STRING_NUM3).append("选中");
				sb.append(";按").append(Consts.COLOR_STRING_STAR).append("整理仓库");
			}
			
			UIUtil.initPressScroll(sb.toString());
			
			flag = 100;
			break;
		}
		case BIGFLAG_DEPOT_RECORD:
		{
			if(depotOption==2){
				UIUtil.initTab(TABLE_ALL);
			}else{
				UIUtil.initTab(TABLE);
				
			}
			// Selects the records tab and requests record type 0, the same type that sub tab 0
			// maps to in changeRecordsType.
			UIUtil.setSelectedTab(2);
			
			ConnPool.getFactionHandler().depotRecordsEnable = false;
			ConnPool.getFactionHandler().reqDepotRecords((byte) 0);
			
			StringBuffer info = new StringBuffer(); 
			info.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
			info.append("或").append(Consts.COLOR_STRING_MIDDLESOFT);
			info.append("开始选择");
			info.append(";按").append(Consts.COLOR_STRING_NUM1).append("快速存入");
			info.append(",按").append(Consts.COLOR_STRING_NUM3).append("选中");
			
			records = new DepotRecords(this);
			records.setFocus(false);
			Controls.getInstance().put(records);
			
			flag = 100;
			break;
		}
		}
	}
	
	/**
	 * Requests records for the selected sub tab and waits in state 107. Sub tab 0 sends 0, and any
	 * other tab sends 3 minus its index, so tab 1 sends 2 and tab 2 sends 1.
	 */
	public void changeRecordsType(){
		ConnPool.getFactionHandler().depotRecordsEnable = false;
		byte recType=0;
		recType = UIUtil.getSelectedSubTab();
		if(recType !=0)
		recType=(byte) (3-recType);		
		ConnPool.getFactionHandler().reqDepotRecords(recType);
		flag=107;
	}
	
	/**
	 * Public setter for the state; for example 111 makes doing() call records.reqNetModule each
	 * tick.
	 */
	public void changeFlag(byte value){
		flag=value;
	}

	/**
	 * Dispatches each key by mode and then by state; only one state branch handles a given key.
	 */
	@Override
	public void keyPressed(int key) {
		switch(bigflag){
		//显示物品列表
		case BIGFLAG_DEPOT_PUT:{
			// Key 12 opens the money input from grid or tab focus unless the focused control has
			// type 1; put mode starts it from the hero's coins, get mode from the cached depot
			// coins.
			if (key == 12 && (flag == 101 || flag == 102)&& Controls.getInstance().getFocusType() != 1) {
				moneyInput = new MoneyInput(RoleContainer.getIns().getHero().getJinbi());
				flag = FLAG_MONEY_INPUT;
				break;
			}
			
			if (flag == 101)
			{
				KeyResult kr = Controls.getInstance().keyPressed(key);
				keyPressedMain(key, kr);
			}
			else if (flag == 104)
			{
				KeyResult kr = Controls.getInstance().keyPressed(key);
				keyPressedQuery(kr);
			}else if (flag == 103 || flag == FLAG_TIP3) 
			{
				// Any key other than -1 dismisses the result; FLAG_TIP3 tips were pushed into
				// Controls and need a popup, while the 103 box was not.
				if (key != -1) {
					if (flag == FLAG_TIP3) {
						Controls.getInstance().popup();
					}
					// Focus returns to the grid only if it had focus and still has items; an
					// emptied grid sends focus back to the tab bar.
					if (grid.isFocus() && items.getSize() > 0)
						flag = 101;
					else {
						grid.setFocus(false);
						flag = 102;
					}
				}
			}
			else if (flag == 102)
			{
				this.keyPressedTab(key);
			}
			else if (flag == FLAG_MONEY_INPUT) {
				// Button 0 sends the entered amount and waits in FLAG_DOING_MONEY; button 1
				// cancels back to whichever of grid or tab bar has focus.
				KeyResult kr = moneyInput.keyPressed(key);
				if (kr.button == 0) {
					ConnPool.getNpcHandler().depotPutMoneyEnable = false;
					ConnPool.getNpcHandler().reqDepotPutMoney(depotOption, npc.getX(),npc.getY(), kr.value);
					flag = FLAG_DOING_MONEY;
				} else if (kr.button == 1) {
					if (grid.isFocus()) {
						flag = 101;
					} else {
						flag = 102;
					}
				}
			} else if (flag == FLAG_MESSAGE) {
				// Answering the description query with button 0 replaces it with a confirm dialog
				// pushed into Controls (state 104); button 1 returns to the grid.
				KeyResult kr = MessageBox.getQuery().keyPressed(key);
				if (kr.button == 0) {
					MessageBox.getQuery().initQuery("确定要存入吗？");
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
					showMessage = false;
				} else if (kr.button == 1) {
					grid.setFocus(true);
					flag = 101;
					showMessage = false;
				}
			}
						
			break;
		}
		case BIGFLAG_DEPOT_GET:{
			if (key == 12 && (flag == 101 || flag == 102)&& Controls.getInstance().getFocusType() != 1) {
				moneyInput = new MoneyInput(ConnPool.getNpcHandler().depotListMoney);
				flag = FLAG_MONEY_INPUT;
				break;
			}
			
			if (flag == 101)
			{
				KeyResult kr = Controls.getInstance().keyPressed(key);
				keyPressedMain(key, kr);
			}
			else if (flag == 104)
			{
				KeyResult kr = Controls.getInstance().keyPressed(key);
				keyPressedQuery(kr);
			}
			else if (flag == 103 || flag == FLAG_TIP3) {
				if (key != -1) {
					if (flag == FLAG_TIP3) {
						Controls.getInstance().popup();
					}
					if (grid.isFocus() && items.getSize() > 0)
						flag = 101;
					else {
						grid.setFocus(false);
						flag = 102;
					}
				}
			}
			else if(flag == FLAG_TIP2){
				// The sort-complete tip reacts only to keys 22, 21 and 5 and ignores the rest.
				if (key != 22 && key != 21 && key != 5) {
					break;
				}
				Controls.getInstance().popup();
				if (items.getSize() > 0) {
					grid.setFocus(true);
					flag = 101;
				} else {
					flag = 102;
				}
				break;
			}
			else if (flag == 102)
			{
				this.keyPressedTab(key);
			}
			else if (flag == FLAG_MONEY_INPUT) {
				KeyResult kr = moneyInput.keyPressed(key);
				if (kr.button == 0) {
					ConnPool.getNpcHandler().depotGetMoneyEnable = false;
					ConnPool.getNpcHandler().reqDepotGetMoney(depotOption, npc.getX(),npc.getY(), kr.value);
					flag = FLAG_DOING_MONEY;
				} else if (kr.button == 1) {
					if (grid.isFocus()) {
						flag = 101;
					} else {
						flag = 102;
					}
				}
			}else if (flag == FLAG_MESSAGE) {
				KeyResult kr = MessageBox.getQuery().keyPressed(key);
				if (kr.button == 0) {
					MessageBox.getQuery().initQuery("确定要取出吗？");
					Controls.getInstance().put(MessageBox.getQuery());
					flag = 104;
					showMessage = false;
				} else if (kr.button == 1) {
					grid.setFocus(true);
					showMessage = false;
					flag = 101;
				}
			}
			
			break;
		}
		case BIGFLAG_DEPOT_RECORD:{
			// Record mode forwards keys to Controls in states 101 and 111 and to the tab bar in
			// 102.
			if (flag == 101 || flag == 111) {
				KeyResult kr = Controls.getInstance().keyPressed(key);
				keyPressedMain(key, kr);
			} else if (flag == 102) {
				this.keyPressedTab(key);
			}
			break;
		}
		}
	}

	/**
	 * Handles a key already passed to the focused control: button 0 opens the item description,
	 * button 1 returns to the tab bar, and key 6 sends a quick transfer.
	 */
	private void keyPressedMain(int key, KeyResult kr) {
		switch(bigflag){
		case BIGFLAG_DEPOT_PUT:{
			if (kr.button == 0)
			{
				ItemValue item = this.items.getByIndex(this.grid.getSelectedID());
				MessageBox.getQuery().initQuery(item.getFullDesc().toString(),(byte) 1);
				this.showMessage = true;
				flag = FLAG_MESSAGE;
			}
			else if (kr.button == 1)
			{
				this.grid.setFocus(false);
				flag = 102;
			}
			else if (key == 6 && !this.grid.getsubTab())
			{
				// Counts grid slots whose multi-select mark is 1.
				this.putCount = 0;
				for(int i=0;i<grid.getMultiSelected().length;i++){
					if(grid.getMultiSelected()[i]==1){
						putCount++;
					}
				}
				// With nothing marked, the selected item is sent with its full count; a nonzero
				// num skips NumInput, so a whole stack moves at once.
				if(putCount==0){
					ItemValue item = this.items.getByIndex(this.grid.getSelectedID());
					this.doPut(item.getCount());
					return;
				}
				putKeys=new short[putCount];
				putNums=new byte[putCount];
				// Each marked index fills the first array slot whose count is still 0; marks
				// {1,0,1} give putCount 2, with slot 0 from index 0 and slot 1 from index 2.
				for(int i=0;i<grid.getMultiSelected().length;i++){
					if(grid.getMultiSelected()[i]==1){
						for (int j = 0; j < putKeys.length; j++) {
							if(putNums[j]==0){
								putKeys[j]=this.items.getByIndex(i).getKey();
								putNums[j]=this.items.getByIndex(i).getCount();
								break;
							}
						}
					}
				}
				Controls.getInstance().put(new Waiting());
				ConnPool.getNpcHandler().depotPutEnable = false;
				NpcShow ns = this.npc;
				// The count sent is putCount, matching the length of both arrays.
				ConnPool.getNpcHandler().reqDepotPut(DepotMenu.depotOption,ns.getX(), ns.getY(), this.putCount, this.putKeys, this.putNums);
				
				flag = 106;
			}

			break;
		}
		
		case BIGFLAG_DEPOT_GET:{
			if (kr.button == 0)
			{
				ItemValue item = this.items.getByIndex(this.grid.getSelectedID());
				MessageBox.getQuery().initQuery(item.getFullDesc().toString(),
						(byte) 1);
				this.showMessage = true;
				flag = FLAG_MESSAGE;
			}
			else if (kr.button == 1)
			{
				this.grid.setFocus(false);
				flag = 102;
			}
			else if (key == 6 && !this.grid.getsubTab())
			{
				getCount = 0;
				for(int i=0;i<grid.getMultiSelected().length;i++){
					if(grid.getMultiSelected()[i]==1){
						getCount++;
					}
				}
				if(getCount==0){
					ItemValue item = this.items.getByIndex(this.grid.getSelectedID());
					this.doGet(item.getCount());
					return;
				}
				
				getKeys=new short[getCount];
				getNums=new byte[getCount];
				
				for(int i=0;i<grid.getMultiSelected().length;i++){
					if(grid.getMultiSelected()[i]==1){
						for (int j = 0; j < getKeys.length; j++) {
							if(getNums[j]==0){
								getKeys[j]=this.items.getByIndex(i).getKey();
								getNums[j]=this.items.getByIndex(i).getCount();
								break;
							}
						}
						
					}
				}
				Controls.getInstance().put(new Waiting());
				ConnPool.getNpcHandler().depotGetEnable = false;
				NpcShow ns = this.npc;
				ConnPool.getNpcHandler().reqDepotGet(DepotMenu.depotOption,	ns.getX(), ns.getY(),this.getCount, this.getKeys, this.getNums);
				flag = 106;
			}else
			if(key==11){
				doClearup();
			}
			
			break;
		}
		
		case BIGFLAG_DEPOT_RECORD:{
			if (kr.button == 1)
			{
				records.setFocus(false);
				flag = 102;
			}
			break;
		}
		}
	}

	/**
	 * Handles keys while the tab bar has focus. Button 0 with value 97 or 101 moves focus into the
	 * grid or record list; any other value switches mode by re-running init. Button 1 closes the
	 * activity.
	 */
	private void keyPressedTab(int key) {
		KeyResult kr = UIUtil.tabKeyPressed(key);
		switch(bigflag){
		case BIGFLAG_DEPOT_PUT:{
			switch (kr.button) {
			case 0:
				if(kr.value!=97&&kr.value!=101){
					Controls.getInstance().clean();
					this.grid = null;
					this.items = null;
					this.moneyInput = null;
					
					// From put, value 99 goes to records and any other switching value goes to
					// get; get and record both switch only to put.
					if(99==kr.value){
						bigflag=BIGFLAG_DEPOT_RECORD;
					}else{
						bigflag=BIGFLAG_DEPOT_GET;
					}
					
					this.init();
				}else{
					// The grid takes focus only when it has items, otherwise focus stays on the
					// tab bar.
					if(items.getSize()>0){
						flag = 101;
						grid.setFocus(true);
					}
				}
				break;
			case 1:
				// Controls are cleared and the shared animations released before destroy.
				Controls.getInstance().clean();
				this.clean();
				this.destroy();
				break;
			}
			break;
		}
		case BIGFLAG_DEPOT_GET:{
			// Key 11 also triggers sorting from the tab bar in get mode, before the tab logic
			// runs.
			if(key==11){
				doClearup();
			}
			switch (kr.button) {
			case 0:
				if(kr.value!=97&&kr.value!=101){
					this.grid = null;
					this.items = null;
					this.moneyInput = null;
					bigflag=BIGFLAG_DEPOT_PUT;
					this.init();
				}else{
					if(items.getSize()>0){
						flag = 101;
						grid.setFocus(true);
					}
				}
				break;
			case 1:
				Controls.getInstance().clean();
				this.clean();
				this.destroy();
				break;
			}
			
			break;
		}
		case BIGFLAG_DEPOT_RECORD:{
			switch (kr.button) {
			case 0:
				if(kr.value!=97&&kr.value!=101){
					Controls.getInstance().clean();
					this.records = null;
					this.items = null;
					this.moneyInput = null;
					bigflag=BIGFLAG_DEPOT_PUT;
					this.init();
				}else{
					flag = 101;
					records.setFocus(true);
				}
				
				break;
			case 1:
				Controls.getInstance().clean();
				this.clean();
				this.destroy();
				break;
			}
			break;
		}
		}
	}

	/**
	 * Answers the confirm dialog of state 104. Focus type 5 means NumInput is on top, so its value
	 * is the count to send; otherwise doPut or doGet gets 0, which opens NumInput for foldable
	 * items and sends 1 for the rest.
	 */
	private void keyPressedQuery(KeyResult kr) {
		switch(bigflag){
		case BIGFLAG_DEPOT_PUT:{
			if (Controls.getInstance().getFocusType() == 5)
			{
				if (kr.button == 0)
				{
					Controls.getInstance().popup();
					this.doPut((byte) kr.value);
				}
				else if (kr.button == 1)
				{
					Controls.getInstance().popup();
					flag = 101;
				}
			}
			else
			{
				if (kr.button == 0)
				{
					Controls.getInstance().popup();
					this.doPut((byte) 0);
				}
				else if (kr.button == 1)
				{
					Controls.getInstance().popup();
					flag = 101;
				}
			}

			break;
		}
		case BIGFLAG_DEPOT_GET:{
			if (Controls.getInstance().getFocusType() == 5)
			{
				if (kr.button == 0)
				{
					Controls.getInstance().popup();
					this.doGet((byte) kr.value);
				}
				else if (kr.button == 1)
				{
					Controls.getInstance().popup();
					flag = 101;
				}
			}
			else
			{
				if (kr.button == 0)
				{
					Controls.getInstance().popup();
					this.doGet((byte) 0);
				}
				else if (kr.button == 1)
				{
					Controls.getInstance().popup();
					flag = 101;
				}
			}

			break;
		}
		}
	}

	/**
	 * Draws by mode, with the order setting layering: tabs and hints first, then Controls, then
	 * money, query, money input, confirm and result overlays.
	 */
	@Override
	public void paint(Graphics g) {	
		if(bigflag==BIGFLAG_DEPOT_GET){
			// While the list loads, the placeholder grid and cached depot coins are drawn under
			// the network waiting indicator.
			if (flag == 100) {
				
				UIUtil.drawTabs(g, false);
				UIUtil.drawPressKey(g);
				gridnull.draw(g);
				
				animiNormal.drawModule(g, 100, 174, 11);
				Money.drawJinbiR(g, ConnPool.getNpcHandler().depotListMoney, 0, -28);
				
				UIUtil.drawNetWaiting(g);
				
			} else {
				this.paintMain(g);
			}
			Controls.getInstance().draw(g);

			if(flag == FLAG_TIP2){
				MessageBox.getTip().draw(g);
			}else if (flag == 106) {
				UIUtil.drawNetWaiting(g);
			}
			
			// After loading, the coin frame and amount are drawn after Controls, which keeps them
			// above the grid.
			if(flag != 100){
				animiNormal.drawModule(g, 100, 174, 11);
				Money.drawJinbiR(g, ConnPool.getNpcHandler().depotListMoney, 0, -28);
			}
			
			if (showMessage) {
				MessageBox.getQuery().draw(g);
			}
			if (flag == FLAG_MONEY_INPUT)
			{
				this.moneyInput.draw(g);
			}else if (flag == FLAG_DOING_MONEY)
			{
				UIUtil.drawNetWaiting(g);
			}
			// The confirm query is drawn first and the number input over it when it has focus.
			if (flag == 104) {
				MessageBox.getQuery().draw(g);
				if (Controls.getInstance().getFocusType() == 5)
					NumInput.getInstance().draw(g);
			}
			if (flag == 103) {
				if (this.mb != null)
					this.mb.draw(g);
			}
		}
		else if(bigflag==DepotMenu.BIGFLAG_DEPOT_PUT){
			this.paintMain(g);
			if(flag==106){
				UIUtil.drawNetWaiting(g);
			}
			Controls.getInstance().draw(g);
			//画金币
			animiNormal.drawModule(g, 100, 174, 10);
			Money.drawJinbiR(g);
			
			if (showMessage) {
				MessageBox.getQuery().draw(g);
			}
			if (flag == FLAG_MONEY_INPUT) {
				moneyInput.draw(g);
			} else if (flag == FLAG_DOING_MONEY) {
				UIUtil.drawNetWaiting(g);
			}
			if (flag == 104) {
				MessageBox.getQuery().draw(g);
				if (Controls.getInstance().getFocusType() == 5)
					NumInput.getInstance().draw(g);
			}
			if (flag == 103) {
				if (this.mb != null)
					this.mb.draw(g);
			}
		}else if(bigflag==BIGFLAG_DEPOT_RECORD){
			this.paintMain(g);
			Controls.getInstance().draw(g);

			if (flag == 100 || flag == 107) {
				UIUtil.drawNetWaiting(g);
			}
		}
	}

	/**
	 * Draws the tab strip highlighted only when the tab bar has focus (state 102); the scrolling
	 * key hint is shown in put and get modes but not in record mode.
	 */
	private void paintMain(Graphics g) {
		if(bigflag==BIGFLAG_DEPOT_GET){
			UIUtil.drawTabs(g, flag == 102);
			UIUtil.drawPressScroll(g);
		}else if(bigflag==BIGFLAG_DEPOT_PUT){
			UIUtil.drawTabs(g, flag == 102);
			UIUtil.drawPressScroll(g);
		}else if(bigflag==BIGFLAG_DEPOT_RECORD){
			UIUtil.drawTabs(g, flag == 102);
		}
	}

	
}
