/*
 * Shows a scrollable list of depot records under a three-tab strip, where focus is either on the
 * tabs or on the record list, and the integer flag picks the active state: 101 browsing, 105 popup
 * menu open, 111 a child module active, 103 a tip shown. initContent wraps the strings into
 * MultiText records, and updateLines works out the visible window from startIndex. keyPressed
 * routes each key to the tab strip, the popup, the record list or the child module. A focused role
 * link in a record opens a popup whose entries start chats, actions, profile views or friend
 * requests through menuSelected.
 */
package activity.faction;

import activity.npc.DepotMenu;

import common.Consts;

import control.Control;
import control.KeyResult;
import control.MessageBox;
import control.menu.PopupMenu;

import data.ClipImage;
import data.Rectangle;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import module.AddFriend;
import module.ChatAction;
import module.ChatInput;
import module.EquipProp;
import module.InviteModule;

import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.MultiText;
import tool.Util;

public class DepotRecords extends Control {

	private ClipImage[] normalTabImages;
	private ClipImage[] selectedTabImages;
	private MultiText[] records;
	protected Rectangle rect;

	/**
	 * showLines is how many text lines fit in the box, and startIndex..endIndex is the visible
	 * slice of records, with lastLines lines of endIndex shown.
	 */
	private byte showLines;
	private byte startOff;
	private byte endIndex;
	private byte lastLines;
	private byte startIndex;

	private byte selectedIndex;

	private boolean subTab;

	private module.Module subModule;

	private DepotMenu owner;
	private byte[] menus;
	private final static String[] MENUS = { "聊天", "做动作", "查看", "组队", "好友",
			"黑名单", "举报" };
	/**
	 * Holds the state to return to when the child module or tip closes, or -1 when none is saved.
	 */
	private byte lastFlag = -1;

	public DepotRecords(DepotMenu menu) {
		owner = menu;
		rect = new Rectangle();
		rect.x = 7;
		rect.y = UIUtil.getSubTabsBottomY() + 4;
		rect.w = Consts.SCREEN_W - rect.x * 2;
		rect.h = Consts.SCREEN_H - rect.y - 35;
		// Eight pixels of the box height are reserved for padding, so with rect.h 200 and
		// fontHeight 12 this gives 16 lines.
		showLines = (byte) ((rect.h - 8) / Util.fontHeight);
		initSubTab();
		initContent(null);
		StringBuffer sb = new StringBuffer();
		sb.append("按");
		sb.append(Consts.COLOR_STRING_LEFTSOFT + "或" + Consts.COLOR_STRING_MIDDLESOFT)
				.append("开始选择;");
		sb.append(Consts.COLOR_STRING_UPDOWN).append("查看记录;");
		sb.append("查看记录时").append(Consts.COLOR_STRING_LEFTRIGHT)
				.append("快速跳过多条记录。");
		UIUtil.initPressScroll(sb.toString());
		flag = 101;
	}

	public void initContent(String[] strs) {
		if (strs == null) {
			records = new MultiText[0];
		} else {
			records = new MultiText[strs.length];
		}
		// With a null array, records is empty and endIndex becomes -1 through updateLines.
		for (int i = 0; i < records.length; i++) {
			records[i] = MultiText.parse(strs[i], Util.MyFont, Consts.SCREEN_W
					- rect.x * 2 - 18);
		}
		startIndex = 0;
		selectedIndex = 0;
		updateLines();
	}

	@Override
	public void setFocus(boolean focus) {
		super.setFocus(focus);
		// Focus always arrives on the tab strip first, not on a record.
		subTab = focus;
	}

	/**
	 * Walks from startIndex, subtracting each record's line count until the page is full; with
	 * showLines 5 and counts [2,2,3], temp goes 3, 1, -2, so endIndex is 2 and lastLines is 3 +
	 * (-2) = 1.
	 */
	private void updateLines() {
		int temp = showLines;
		for (byte i = startIndex; i < records.length; i++) {
			temp -= records[i].getLineCount();
			if (temp <= 0) {
				endIndex = i;
				lastLines = (byte) (records[i].getLineCount() + temp);
				return;
			}
		}
		// When every remaining record fits, the last one is drawn without a cap, since 10 matches
		// paintContent's default per-record line limit.
		endIndex = (byte) (records.length - 1);
		lastLines = 10;
	}

	private void initSubTab() {
		// Each tab image is a 24x12 region of the shared DepotMenu atlas, with normal tabs in the
		// row at y 91 and selected tabs in the row at y 103.
		final byte TYPE_NUM = 3;
		AnimiModules subTitleDef = new AnimiModules();
		AnimiModules subTitleSel = new AnimiModules();
		subTitleDef.img = subTitleSel.img = DepotMenu.animiNormal.img;
		short[][] modDef = new short[TYPE_NUM][];
		modDef[0] = new short[] { 0, 91, 24, 12 };
		modDef[1] = new short[] { 24, 91, 24, 12 };
		modDef[2] = new short[] { 48, 91, 24, 12 };
		short[][] modSel = new short[TYPE_NUM][];
		modSel[0] = new short[] { 0, 103, 24, 12 };
		modSel[1] = new short[] { 24, 103, 24, 12 };
		modSel[2] = new short[] { 48, 103, 24, 12 };
		subTitleDef.module = modDef;
		subTitleSel.module = modSel;
		normalTabImages = new ClipImage[TYPE_NUM];
		selectedTabImages = new ClipImage[TYPE_NUM];
		for (int i = 0; i < TYPE_NUM; i++) {
			normalTabImages[i] = new ClipImage(subTitleDef, i);
			selectedTabImages[i] = new ClipImage(subTitleSel, i);
		}
		UIUtil.initSubTab(TYPE_NUM);
	}

	private void initMessageMenu(int[] tag) {
		// A focus tag whose top byte is 99 marks a role link, and tag[1] holds that role's id;
		// menus holds indexes into MENUS.
		if (((tag[0] & 0xFF000000) >> 24) == 99) {
			int id = tag[1];
			menus = null;
			if (id == RoleContainer.getIns().getHero().getId()) {
				menus = new byte[1];
				menus[0] = 1;// 做动作
			} else {
				menus = new byte[4];
				menus[0] = 0;// 聊天
				menus[1] = 1;// 做动作
				menus[2] = 2;// 查看
				menus[3] = 4;// 好友
			}
		}
		if (menus == null) {
			return;
		}
		// The popup is centred for a width of five characters and opens below the selected record.
		// If it would run past rect.h with a 10-pixel margin, it is moved up so it ends on the
		// record's last line, and if that leaves it at or above 16 it is placed at rect.h instead.
		int x = (Consts.SCREEN_W - (Util.fontWidth * 5)) / 2;
		int y = getSelectedY();
		int lineHeight = Util.fontHeight;
		int height = menus.length * lineHeight;
		if (y + height + 10 > rect.h) {
			y = y - (height + 10) + lineHeight;
		}
		if (y <= 16) {
			y = rect.h;
		}
		PopupMenu.getInstance1().init(getMenusDesc(), x, y);
	}

	/**
	 * The loop includes selectedIndex, so the result is the bottom edge of the selected record;
	 * with rect.y 40, fontHeight 12 and counts [2,3] from startIndex 0 to selectedIndex 1, it
	 * returns 40 + 60 = 100.
	 */
	public int getSelectedY() {
		int lineHeight = Util.fontHeight;
		int y = rect.y + startOff * lineHeight;
		for (int i = startIndex; i <= selectedIndex; i++) {
			y += records[i].getLineCount() * lineHeight;
		}
		return y;
	}

	public String[] getMenusDesc() {
		String[] mds = new String[menus.length];
		for (int i = 0; i < menus.length; i++) {
			mds[i] = MENUS[menus[i]];
		}
		return mds;
	}

	@Override
	public KeyResult keyPressed(int key) {
		KeyResult result;

		if(subTab){
			// Key 2 on the third tab returns without reaching the tab handler.
			if(key==2&& UIUtil.getSelectedSubTab()==2){
				result=new KeyResult(2);
				return result;
			}
			result= UIUtil.subTabKeyPressed(key);
			if(result.button==0){
				// Values 97 and 101 move focus into the record list, but only when there is at
				// least one record.
				if(result.value==97){
					if(records.length>0){
						records[selectedIndex].initFocus();
						subTab=false;
					}
				}
				else if(result.value==101){
					if(records.length>0){
						records[selectedIndex].initFocus();
						subTab=false;
					}
				}
				else if(result.value==98 ||result.value==99){
					// Values 98 and 99 ask the owner to switch to a different kind of record.
					owner.changeRecordsType();
				}
				
			}
			else if(result.button==1){
				setFocus(false);
				return result;
			}
			else if(key==3){
				setFocus(false);
				result=new KeyResult(1);
				return result;
			}
		}
		else if (flag == 105) {
			KeyResult r = PopupMenu.getInstance1().keyPressed(key);
			if (r.button == 0) {
				menuSelected(r.value);
			} else if (r.button == 1) {
				flag = 101;
				menus = null;
			}
		} else if (flag == 101) {
			// The record's focus is cleared before moving and set again afterwards, so only the
			// current record keeps a focused part, unless control went back to the tabs.
			records[selectedIndex].cleanFocus();
			if (key == 22) {
				selectedIndex = startIndex;
				subTab = true;
			} else if (key == 1) {
				selectDown();
			} else if (key == 3) {
				selectUp();
			} else if (key == 0) {
				selectLeft();
			} else if (key == 2) {
				selectRight();
			} else if (key == 21 || key == 5) {
				records[selectedIndex].initFocus();
				// Opens the popup only when the record has a focused part and initMessageMenu
				// built a menu for it.
				if (selectedIndex > -1
						&& records[selectedIndex].getPartFocusIndex() > -1) {
					int[] tmp = records[selectedIndex].getCurrentFocus();
					if (tmp != null) {
						initMessageMenu(tmp);
						if (menus != null) {
							flag = 105;
						}
					}
				}
			}
			if(!subTab){
				records[selectedIndex].initFocus();
			}
		} else if (flag == 111) {
			result = subModule.keyPressed(key);
			// When the child module reports button 1, the state saved in lastFlag is restored.
			if (result.button == 1) {
				flag = lastFlag;
				lastFlag = -1;
			}
		}
		result = new KeyResult(2);
		return result;
	}

	private void menuSelected(int index) {
		// The role id comes from the focus tag and the name from the focused text, so the focus
		// must still be on the link chosen in initMessageMenu.
		int x = records[selectedIndex].getCurrentFocus()[1];
		String n = records[selectedIndex].getFocusText();
		switch (menus[index]) {
		case 0: // 聊天
			// Acting on oneself shows a tip in state 103 and keeps the previous state in lastFlag.
			if (RoleContainer.getIns().getHero().getId() == x) {
				MessageBox.getTip().initTip("不可以和自己聊天");
				lastFlag = flag;
				flag = 103;
			} else {
				ChatInput.setReceive(x, n);
				ChatInput.setSelectedChannel(3);
				ChatInput.setSendTip((byte) 0);
				ChatInput.getInstance().init();
				subModule = ChatInput.getInstance();
				lastFlag = 101;
				flag = 111;
			}
			break;
		case 1: // 动作
			subModule = new ChatAction(x, (byte) 3);
			lastFlag = 101;
			flag = 111;
			break;
		case 2: // 查看
			if (RoleContainer.getIns().getHero().getId()!=x) {
				subModule = new EquipProp(x, (byte) 5);
				lastFlag = 101;
				flag = 111;
				// The owner is told about the state change here and for the friend entry only.
				owner.changeFlag(flag);
			} else {
				lastFlag = flag;
				MessageBox.getTip().initTip("不可以查看自己!");
				flag = 103;
			}
			break;
		case 3: // 组队
			if (RoleContainer.getIns().getHero().getId()!=x) {
				subModule = new InviteModule((byte) 2, x, n);
				lastFlag = 101;
				flag = 111;
			} else {
				MessageBox.getTip().initTip("不可以和自己组队。");
				lastFlag = flag;
				flag = 103;
			}
			break;
		case 4: // 好友
			subModule = new AddFriend((byte) 0, x, n);
			lastFlag = 101;
			flag = 111;
			owner.changeFlag(flag);
			break;
		case 5: // 黑名单
			subModule = new AddFriend((byte) 1, x, n);
			lastFlag = 101;
			flag = 111;
			break;
		case 6: // 举报
			ChatInput.setReceive(x, n);
			ChatInput.setSelectedChannel(3);
			ChatInput.setSendTip((byte) 3);
			ChatInput.getInstance().init();
			subModule = ChatInput.getInstance();
			lastFlag = 101;
			flag = 111;
			break;
		}
	}

	private void selectUp() {
		if (selectedIndex > 0) {
			selectedIndex--;
			if (selectedIndex < startIndex) {
				startIndex--;
				updateLines();
			}
		}else{
			// Moving up from the first record returns focus to the tab strip.
			subTab=true;
		}
	}

	private void selectDown() {
		if (selectedIndex < records.length - 1) {
			selectedIndex++;
			if (selectedIndex > endIndex) {
				startIndex++;
				updateLines();
			}
		}
	}

	/**
	 * The first press jumps to the top of the page, and the next press pages backwards by filling
	 * showLines from startIndex downwards; if the start is reached first, both indexes reset to 0.
	 */
	private void selectLeft() {
		if (selectedIndex != startIndex) {
			selectedIndex = startIndex;
		} else {
			if (startIndex > 0) {
				int temp = showLines;
				for (byte i = startIndex; i >= 0; i--) {
					temp -= records[i].getLineCount();
					if (temp <= 0) {
						startIndex = i;
						updateLines();
						return;
					}
				}
				startIndex = 0;
				selectedIndex = startIndex;
				updateLines();
				return;
			}
		}
	}

	/**
	 * The first press jumps to the page's last record, and the next press starts a new page at
	 * that record, which may be only partly shown.
	 */
	private void selectRight() {
		if (selectedIndex != endIndex) {
			selectedIndex = endIndex;
		} else {
			if (selectedIndex < records.length - 1) {

				startIndex = endIndex;
				updateLines();
			}
		}
	}

	@Override
	public void draw(Graphics g) {
		UIUtil.drawSubTabs(g, normalTabImages, selectedTabImages, false, subTab);
		UIUtil.drawSmallBox(g, rect.x, rect.y, rect.w, rect.h,
				0x232d28, 0xff);
		UIUtil.drawPressScroll(g);
		paintContent(g);
		if (flag == 105) {
			g.setColor(0xffffff);
			PopupMenu.getInstance1().draw(g);
		} else if (flag == 111) {
			subModule.draw(g);
		} else if (flag == 103) {
			MessageBox.getTip().draw(g);
		}
	}

	private void paintContent(Graphics g) {
		int color = 0xf9cd8a;
		int lineHeight = Util.fontHeight;
		int y = rect.y + 4 + startOff * lineHeight;
		for (int i = startIndex; i <= endIndex; i++) {
			int linemax = 10;
			if (i == endIndex) {
				linemax = lastLines;
			}
			// The highlight is drawn only while the list has focus, and its height is capped at
			// the lines actually drawn for that record.
			if (!subTab&&focus && i == selectedIndex) {
				g.setColor(0x47584E);// 选中记录的背景颜色
				int height = Math.min(linemax, records[i].getLineCount())
						* lineHeight;
				g.fillRect(rect.x + 8, y, rect.w - 16, height);
			}
			// draw returns the y below the record, which becomes the top of the next one.
			y = records[i].draw(g, rect.x + 9, y, 0, linemax, Util.fontHeight,
					color);
		}
	}

	/**
	 * subModule is assigned only by menuSelected, so this is meaningful only after a menu entry
	 * has created a child module.
	 */
	public void reqNetModule() {
		subModule.doing();
	}

	@Override
	public byte getType() {
		return 0;
	}

}
