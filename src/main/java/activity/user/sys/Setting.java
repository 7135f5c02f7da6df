/*
 * Holds the game's user settings as static bytes and provides the three-tab screen for editing
 * them. read() fills every setting from a server packet. init() and initLine() copy one tab's
 * values into the row arrays, keyPressed() edits those copies, and save() writes them back and
 * asks the role handler to send that tab. Other code queries shortcut keys and channel visibility
 * through the static getters.
 */
package activity.user.sys;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.AnimiArrow;
import control.Controls;
import control.line.ILineDraw;
import control.line.PoorLine;

import game.GameController;
import game.RoleContainer;
import game.message.BottomMessage;
import game.message.HeroMessage;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.Packet;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

/**
 * 系统设置
 */
public class Setting extends Activity implements ILineDraw {

	/**
	 * Filled by read() with colorCount ints taken from the packet; a negative count byte would
	 * make the array allocation throw.
	 */
	public static int[] colorValues;

	public static byte colorCount;

	/**
	 * Shortcut action codes stored in the shortcut fields; they follow the same order as the tab-1
	 * suffix labels, so a row's selected index is its action code.
	 */
	public static final byte SHORTCUT_PROP = 0;

	public static final byte SHORTCUT_BAG = 1;

	public static final byte SHORTCUT_EQUIP = 2;

	public static final byte SHORTCUT_MYQUEST = 3;

	public static final byte SHORTCUT_CHAT_ROOM = 4;

	public static final byte SHORTCUT_PLAYER_TOUCH = 5;

	/**
	 * 页签
	 */
	protected static final byte[] TAB = { 66, 67, 68, 121 };

	/** 玩家数量 0：0个，1：5个，2：10个 */
	private static byte playerCount;

	/** 显示玩家名字 0：隐藏，1：显示 */
	public static byte showPlayerName;

	/** 显示佣兵名字 0：隐藏，1：显示 */
	public static byte showCondottiereName;

	/** 世界频道 0：显示，1：屏蔽，2：隐藏 */
	private static byte openWorld;

	/** 谣言信息 0：显示，1：屏蔽 */
	private static byte openFamily;

	/** 公会频道 0：显示，1：屏蔽，2：隐藏 */
	private static byte openGuild;

	/** 阵营频道 0：显示，1：屏蔽，2：隐藏 */
	private static byte openContry;

	/** 队伍频道 0：显示，1：屏蔽，2：隐藏 */
	private static byte openTem;

	/** 个人频道 0：显示，1：屏蔽，2：隐藏 */
	private static byte openPersonal;

	/** 返利通知 0：显示，1：屏蔽，2：隐藏 */
	private static byte openReturnMoney;

	/** 七、八、九、星、零、井 0：属性 1：背包 2：装备 3：任务 4:聊天 5:地图/玩家交互 */
	private static byte shortcutNum7;

	/**
	 * Same encoding as shortcutNum7, for the 8, 9, *, 0 and # keys in that order.
	 */
	private static byte shortcutNum8;

	private static byte shortcutNum9;

	private static byte shortcutStar;

	private static byte shortcutNum0;

	private static byte shortcutPound;

	/** 组队邀请 0 手动处理 1自动接受 2自动拒绝 */
	private static byte teamInvite;

	/** 交易邀请 0 手动处理 1自动拒绝 */
	private static byte tradeInvite;

	/** 切磋邀请 0 手动处理 1自动拒绝 */
	private static byte pkInvite;

	/** 显示迷你地图 0：否 1：是 */
	public static byte openMiniMap;

	/** 是否开启阴影 */
	public static byte showShadow;

	/** 时间开关 */
	public static byte openTime;

	/** 操作提示 */
	public static byte openActionTip;

	/** 组队PK */
	private static byte openPvpCombat;

	/** 为100时，初始化时选中第三个页签 */
	protected static byte i;

	/** 选中行 */
	private byte[] linesSelected;

	/** 行前缀 */
	private String[] linesPrefix;

	/** 行后缀 */
	private String[][] linesSuffix;

	/** 线 */
	private PoorLine line;

	/**
	 * 从数据包读取设置信息
	 * 
	 * @param in
	 */
	public static void read(Packet in) {
		// 界面使用
		playerCount = in.decodeByte();
		// Read order is tab 0 fields, then tab 2 fields, then tab 1 shortcuts, which differs from
		// the tab order used by write(); the sender must match this sequence byte for byte.
		showPlayerName = in.decodeByte();
		showCondottiereName = in.decodeByte();
		openWorld = in.decodeByte();
		openFamily = in.decodeByte();
		openGuild = in.decodeByte();
		openContry = in.decodeByte();
		openTem = in.decodeByte();
		openPersonal = in.decodeByte();
		openReturnMoney = in.decodeByte();
		teamInvite = in.decodeByte();
		tradeInvite = in.decodeByte();
		pkInvite = in.decodeByte();
		openPvpCombat = in.decodeByte();
		openMiniMap = in.decodeByte();
		showShadow = in.decodeByte();
		openTime = in.decodeByte();
		openActionTip = in.decodeByte();
		shortcutNum7 = in.decodeByte();
		shortcutNum8 = in.decodeByte();
		shortcutNum9 = in.decodeByte();
		shortcutStar = in.decodeByte();
		shortcutNum0 = in.decodeByte();
		shortcutPound = in.decodeByte();

		// The colour list is length-prefixed: one count byte followed by that many ints.
		colorCount = in.decodeByte();
		colorValues = new int[colorCount];
		for (byte i = 0; i < colorCount; i++) {
			colorValues[i] = in.decodeInt();
		}

		// The last byte of the settings block is stored into FB on the current hero's ability
		// object.
		RoleContainer.getIns().getHero().getAbility().FB = in.decodeByte();
	}

	/**
	 * 保存至数据包
	 * 
	 * @param out
	 * @param tabIndex
	 */
	public static void write(Packet out, int tabIndex) {
		// 界面使用
		if (tabIndex == 0) {
			// Only the fields of the given tab are written, in the same order initLine() lists
			// them; any tabIndex other than 0, 1 or 2 writes nothing.
			out.enter(playerCount);
			out.enter(showPlayerName);
			out.enter(showCondottiereName);
			out.enter(openWorld);
			out.enter(openFamily);
			out.enter(openGuild);
			out.enter(openContry);
			out.enter(openTem);
			out.enter(openPersonal);
			out.enter(openReturnMoney);
		} else if (tabIndex == 1) {
			out.enter(shortcutNum7);
			out.enter(shortcutNum8);
			out.enter(shortcutNum9);
			out.enter(shortcutStar);
			out.enter(shortcutNum0);
			out.enter(shortcutPound);
		} else if (tabIndex == 2) {
			out.enter(teamInvite);
			out.enter(tradeInvite);
			out.enter(pkInvite);
			out.enter(openPvpCombat);
			out.enter(openMiniMap);
			out.enter(showShadow);
			out.enter(openTime);
			out.enter(openActionTip);
		}
	}

	/**
	 * No per-call work; every change happens in keyPressed().
	 */
	@Override
	public void doing() {
	}

	@Override
	public void init() {
		// The game controller is paused while this screen is open.
		GameController.getInstance().setPause(true);
		// 提示栏
		StringBuffer sb = new StringBuffer();
		// Builds the bottom hint bar by putting the colour marker for each key group before its
		// label.
		sb.append(Consts.COLOR_STRING_UPDOWN)
				.append("\u79fb\u52a8\u5149\u6807;")
				.append(Consts.COLOR_STRING_LEFTRIGHT)
				.append("\u4fee\u6539\u8bbe\u7f6e;")
				.append(Consts.COLOR_STRING_LEFTSOFT)
				.append("\u786e\u8ba4")
				.append(Consts.COLOR_STRING_RIGHTSOFT)
				.append("\u8fd4\u56de");

		UIUtil.initPressScroll(sb.toString());
		// 页签
		UIUtil.initTab(TAB);
		// A value of 100 forces the screen to open on the third tab; it is reset to 0 so later
		// openings keep the tab UIUtil already has selected.
		if (i == 100) {
			UIUtil.setSelectedTab(2);
			initLine(UIUtil.getSelectedTab());
			i = 0;
		} else {
			initLine(UIUtil.getSelectedTab());
		}
		// 102 means browsing tabs and 101 means editing a row; keyPressed() and paint() both
		// branch on this.
		flag = 102;
	}

	private void initLine(int tabIndex) {
		// Rebuilds the row list for one tab, so the three arrays below always describe only the
		// current tab.
		line = new PoorLine();
		String[] linesuffix;
		short lh = (short) (Util.fontHeight + 8);
		short lcount;
		if (tabIndex == 0) {
			// 屏幕显示
			linesPrefix = new String[] { "\u73a9\u5bb6\u6570\u76ee", "\u73a9\u5bb6\u540d\u5b57",
					"\u4f63\u5175\u540d\u5b57", "\u4e16\u754c\u9891\u9053", "\u8c23\u8a00\u4fe1\u606f",
					"\u516c\u4f1a\u9891\u9053", "\u9635\u8425\u9891\u9053", "\u961f\u4f0d\u9891\u9053",
					"\u4e2a\u4eba\u9891\u9053", "\u8fd4\u5229\u901a\u77e5" };
			linesSuffix = new String[][] {
					{ "0", "5", "10" },
					{ "\u9690\u85cf", "\u663e\u793a" },
					{ "\u9690\u85cf", "\u663e\u793a" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" },
					{ "\u663e\u793a", "\u5c4f\u853d" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" },
					{ "\u663e\u793a", "\u5c4f\u853d", "\u9690\u85cf" } };
			// The current static values are copied here, so edits stay local until save() writes
			// them back.
			linesSelected = new byte[] { playerCount, showPlayerName,
					showCondottiereName, openWorld, openFamily, openGuild,
					openContry, openTem, openPersonal, openReturnMoney };
		} else if (tabIndex == 1) {
			linesPrefix = new String[] { "7\u952e", "8\u952e", "9\u952e",
					"*\u952e", "0\u952e", "#\u952e" };
			linesuffix = new String[] { "\u5c5e\u6027", "\u80cc\u5305",
					"\u88c5\u5907", "\u4efb\u52a1", "\u804a\u5929",
					"\u5730\u56fe/\u73a9\u5bb6\u4ea4\u4e92" };
			// All six key rows share one suffix array, since every key can take any of the six
			// actions.
			linesSuffix = new String[][] { linesuffix, linesuffix, linesuffix,
					linesuffix, linesuffix, linesuffix };
			linesSelected = new byte[] { shortcutNum7, shortcutNum8,
					shortcutNum9, shortcutStar, shortcutNum0, shortcutPound, };
		} else if (tabIndex == 2) {
			linesPrefix = new String[] { "\u7ec4\u961f\u9080\u8bf7", "\u4ea4\u6613\u9080\u8bf7",
					"\u5207\u78cb\u9080\u8bf7", "\u7ec4\u961fPK", "\u8ff7\u4f60\u5730\u56fe",
					"\u663e\u793a\u9634\u5f71", "\u65f6\u95f4\u5f00\u5173", "\u64cd\u4f5c\u63d0\u793a" };
			linesSuffix = new String[][] {
					{ "\u624b\u52a8\u5904\u7406", "\u81ea\u52a8\u63a5\u53d7", "\u81ea\u52a8\u62d2\u7edd" },
					{ "\u624b\u52a8\u5904\u7406", "\u81ea\u52a8\u62d2\u7edd" },
					{ "\u624b\u52a8\u5904\u7406", "\u81ea\u52a8\u62d2\u7edd" },
					{ "\u5426", "\u662f" },
					{ "\u5426", "\u662f" },
					{ "\u5426", "\u662f" },
					{ "\u5426", "\u662f" },
					{ "\u5426", "\u662f" }, };
			linesSelected = new byte[] { teamInvite, tradeInvite, pkInvite,
					openPvpCombat, openMiniMap, showShadow, openTime,
					openActionTip };
		}
		// Row count comes from the prefix array, so the prefix, suffix and selected arrays must
		// all have the same length.
		lcount = (short) linesPrefix.length;
		line.initLine(lcount, lh, true, true, true);
		line.setLineDraw(this);
		// -1 means no row is highlighted while browsing tabs.
		line.setSelectedIndex((short) -1);
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 102) {
			// Key 22 is the right soft key, per the inline note.
			if (key == 22) {// 右软键
				doBack();
			} else if (key == 21 || key == 5 || key == 1) {
				// Entering edit mode highlights the row at the list's current offset.
				line.setSelectedIndex(line.getLineOff());
				flag = 101;
			} else if (key == 0) {
				// Left key moves to the previous tab only when the current tab is not the first
				// one.
				int tabindex = UIUtil.getSelectedTab();
				if (tabindex > 0) {
					UIUtil.tabKeyPressed(key);
					initLine(UIUtil.getSelectedTab());
				}
			} else if (key == 2) {
				// The index is read before the tab changes, so from tab 2 the right key opens
				// SettingCommand instead of a fourth tab.
				int tabindex = UIUtil.getSelectedTab();
				if (tabindex + 1 < 3) {
					UIUtil.tabKeyPressed(key);
					initLine(UIUtil.getSelectedTab());
				}
				if (tabindex == 2) {
					Controls.getInstance().clean();
					switchTo(new SettingCommand());
				}
			}
		} else if (flag == 101) {
			// 处理个数选择
			if (key == 3 & line.getSelectedIndex() == 0) {
				// 返回
				line.setSelectedIndex((short) -1);
				// Leaving edit this way saves the tab first, then returns to tab browsing.
				save();
				flag = 102;
				return;
			} else if (key == 0) {// 左移光标
				// Cycles backwards with wrap-around: selected 0 with count 3 gives (0+3-1)%3 = 2.
				int selected = linesSelected[line.getSelectedIndex()];
				int count = linesSuffix[line.getSelectedIndex()].length;
				int ns = (selected + count - 1) % count;
				linesSelected[line.getSelectedIndex()] = (byte) ns;
			} else if (key == 2) {// 右移光标
				// Cycles forwards with wrap-around: selected 2 with count 3 gives 3%3 = 0.
				int selected = linesSelected[line.getSelectedIndex()];
				int count = linesSuffix[line.getSelectedIndex()].length;
				int ns = (selected + 1) % count;
				linesSelected[line.getSelectedIndex()] = (byte) ns;
			} else if (key == 11) {// 恢复初始设置
				// Defaults exist only for the key tab, where each key row gets the action with the
				// same index, 7 key → 0 through # key → 5.
				int tabindex = UIUtil.getSelectedTab();
				if (tabindex == 1) {
					linesSelected[0] = 0;
					linesSelected[1] = 1;
					linesSelected[2] = 2;
					linesSelected[3] = 3;
					linesSelected[4] = 4;
					linesSelected[5] = 5;
				}
			} else if (key == 21) {// 确定
				// Confirm saves the current tab, shows a message, clears pending key state and
				// closes the screen.
				save();
				HeroMessage.getInstance().add("设置已经修改");
				Keys.cleanAll();
				doBack();
			} else if (key == 22) {// 返回
				line.setSelectedIndex((short) -1);
				save();
				flag = 102;
			} else {
				// Any other key goes to the line control.
				line.keyPressed(key);
			}
		}
	}

	/**
	 * 保存设置到变量
	 */
	private void save() {
		// Only the visible tab's values are copied back, so this must run before the tab changes
		// or the row arrays are rebuilt.
		int tabindex = UIUtil.getSelectedTab();
		if (tabindex == 0) {
			playerCount = linesSelected[0];
			showPlayerName = linesSelected[1];
			showCondottiereName = linesSelected[2];
			openWorld = linesSelected[3];
			openFamily = linesSelected[4];
			openGuild = linesSelected[5];
			openContry = linesSelected[6];
			openTem = linesSelected[7];
			openPersonal = linesSelected[8];
			openReturnMoney = linesSelected[9];
		} else if (tabindex == 1) {
			shortcutNum7 = linesSelected[0];
			shortcutNum8 = linesSelected[1];
			shortcutNum9 = linesSelected[2];
			shortcutStar = linesSelected[3];
			shortcutNum0 = linesSelected[4];
			shortcutPound = linesSelected[5];
		} else if (tabindex == 2) {
			teamInvite = linesSelected[0];
			tradeInvite = linesSelected[1];
			pkInvite = linesSelected[2];
			openPvpCombat = linesSelected[3];
			openMiniMap = linesSelected[4];
			showShadow = linesSelected[5];
			openTime = linesSelected[6];
			openActionTip = linesSelected[7];
		}
		// 保存到服务器
		ConnPool.getRoleHandler().reqSetSetting(tabindex);
		// 底部消息
		BottomMessage bm = BottomMessage.getInstance();
		// For every channel set to a non-zero value, bottom messages of the matching type are
		// removed; except for openFamily, the types match those used in getChannelSetting().
		if (tabindex == 0) {
			if (openWorld != 0) {
				bm.remove((byte) 1);
			}
			if (openFamily != 0) {
				bm.remove((byte) 2);
			}
			if (openGuild != 0) {
				bm.remove((byte) 5);
			}
			if (openContry != 0) {
				bm.remove((byte) 2);
			}
			if (openTem != 0) {
				bm.remove((byte) 4);
			}
			if (openPersonal != 0) {
				bm.remove((byte) 3);
			}
		}
	}

	private void doBack() {
		destroy();
	}

	@Override
	public void paint(Graphics g) {
		// Tabs are drawn as active only while browsing, not while a row is being edited.
		UIUtil.drawTabs(g, flag == 102);
		line.draw(g);
		UIUtil.drawPressScroll(g);
		// The key-hint image is drawn only on the shortcut tab.
		if (UIUtil.getSelectedTab() == 1) {
			// 提示按键
			ImagesUtil.getAnimiCaption().drawModule(g, 20, 270, 27);
		}
	}

	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		// With SCREEN_W = 240: x = 120, so the prefix is right-aligned at 90 and the suffix is
		// centred at 120 - 10 + 60 = 170.
		int x = Consts.SCREEN_W >> 1;
		g.drawString(linesPrefix[index], x - 30, liney, Graphics.RIGHT
				| Graphics.TOP);
		// Each stored value is used directly as an index, so it must lie within its row's suffix
		// array; values from read() are not range-checked.
		String suffix = linesSuffix[index][linesSelected[index]];
		int suffixlength = Util.getStringLength(suffix, Util.MyFont);
		int centerx = x - 10 + Consts.SCREEN_W / 2 / 2;
		g.drawString(suffix, centerx, liney, Graphics.HCENTER | Graphics.TOP);
		if (index == line.getSelectedIndex()) {
			// Arrows sit 3 pixels beyond each side of the centred suffix text, only on the row
			// being edited.
			AnimiArrow.getInstance().drawArrows(g,
					centerx - suffixlength / 2 - 3, liney + 8,
					centerx + suffixlength / 2 + 3);
		}
	}

	/**
	 * 外部根据按键获得对应的快捷键（属性、背包、装备、任务、聊天、地图/玩家交互）
	 * 
	 * @param key
	 * @return 返回对应快捷键，无对应时返回-1
	 */
	public static byte getShortcut(int key) {
		// Apart from the -1 check, the result depends on Keys.getKeySuper() rather than on key
		// itself.
		if (key == -1)
			return -1;
		// 返回对应的快捷方式
		int keysuper = Keys.getKeySuper();
		// Key codes not handled in the switch fall through to -1.
		byte b = -1;
		switch (keysuper) {
		case 14:
			b = shortcutNum7;
			break;
		case 15:
			b = shortcutNum8;
			break;
		case 16:
			b = shortcutNum9;
			break;
		case 17:
			b = shortcutStar;
			break;
		case 7:
			b = shortcutNum0;
			break;
		case 18:
			b = shortcutPound;
			break;
		}
		return b;
	}

	/**
	 * 根据快捷方式获得对应按键的序号（0：7键，1：8键，2：9键，3：*键，4：0键，5：#键）
	 * 
	 * @param index
	 * @return 对应按键的序号，无对应时返回-1
	 */
	public static int getShortcutKey(int index) {
		// Keys are checked in the order 7, 8, 9, *, 0, #, so if two keys share an action, the
		// first one in that order is returned.
		if (shortcutNum7 == index) {
			return 0;
		}
		if (shortcutNum8 == index) {
			return 1;
		}
		if (shortcutNum9 == index) {
			return 2;
		}
		if (shortcutStar == index) {
			return 3;
		}
		if (shortcutNum0 == index) {
			return 4;
		}
		if (shortcutPound == index) {
			return 5;
		}
		return -1;
	}

	/**
	 * 根据不同的频道，获取对应的频道设置
	 */
	public static byte getChannelSetting(byte type) {
		// Only types 1 to 5 are mapped; any other type returns -1.
		byte setting = -1;
		switch (type) {
		case 1:
			setting = openWorld;
			break;
		case 2:
			setting = openContry;
			break;
		case 3:
			setting = openPersonal;
			break;
		case 4:
			setting = openTem;
			break;
		case 5:
			setting = openGuild;
			break;
		}
		return setting;
	}

	public static byte getOpenReturnMoney() {
		return openReturnMoney;
	}

}
