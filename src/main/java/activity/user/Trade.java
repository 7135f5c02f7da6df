/*
 * Runs a two-player trade screen: the player fills four item slots and gold, silver and copper
 * fields, locks the offer, then confirms the deal, while the other side's locked offer is shown
 * above. Input and drawing branch on the inherited flag: 101 is the main grid, 103 a shared tip
 * over it, 111 the bag item picker, FLAG_RESULT a final message and FLAG_DOING_EXIT a wait for the
 * server. Server replies arrive as Enable flags and fields on the trade handler, which doing()
 * polls, clears and turns into state changes. The other player's look and name come in through the
 * static setters.
 */
package activity.user;

import activity.Activity;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.MessageBox;
import control.SmallTip;

import data.Ability;
import data.item.BagItems;
import data.item.ItemValue;
import data.item.ItemsArray;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import module.SelectItem;

import net.ConnPool;
import net.lorrarix.TradeHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class Trade extends Activity {
	/**
	 * Other player's look, drawn in the top panel; set statically so they can be filled before
	 * this screen is built.
	 */
	public static byte otherRace;
	private static byte otherHead;
	private static byte otherSex;
	private static byte otherProf;
	private static String otherName;

	/**
	 * Both values sit beside the numeric states 101, 103 and 111 that also live in flag.
	 */
	private byte FLAG_RESULT = 0;
	private byte FLAG_DOING_EXIT = 1;

	private TradeHandler handler;

	private SelectItem module;
	private ItemsArray items;
	private MessageBox mb;

	private int myMoneyGold;
	private int myMoneySilver;
	private int myMoneyCopper;
	/**
	 * My four offered slots; an item moved here is taken out of items and goes back to it when
	 * cleared or replaced.
	 */
	private ItemValue[] myItems;

	/**
	 * Grid cursor: row 0 is the other player's items, row 1 is mine, row 2 is my gold, silver and
	 * copper fields.
	 */
	private int selectedX;
	private int selectedY;

	private boolean mePrepare;
	private boolean meDeal;

	@Override
	public void doing() {
		// The picker must be advanced each frame while it is open.
		if (flag == 111) {
			module.doing();
		}

		// Each handler flag is cleared as soon as it is read so a reply is acted on once.
		if (handler.exitEnable) {
			handler.exitEnable = false;
			mb = new MessageBox();
			mb.initTip("你退出了交易。");
			flag = FLAG_RESULT;
		} else if (handler.exitNoticeEnable) {
			handler.exitNoticeEnable = false;
			mb = new MessageBox();
			mb.initTip("对方退出了交易。");
			flag = FLAG_RESULT;
		}

		if (handler.prepareEnable) {
			handler.prepareEnable = false;
			// A positive option means the lock was refused: both of my stages reset so the offer
			// can be edited and sent again.
			if (handler.prepareOption > 0) {
				mePrepare = false;
				meDeal = false;
				MessageBox.getTip().initTip(handler.prepareTip);
				handler.prepareTip = null;
				flag = 103;
			}
		}

		if (handler.dealEnable) {
			handler.dealEnable = false;
			// Only option 4 is handled: my confirmation is undone and the reason shown, but my
			// offer stays locked.
			if (handler.dealOption == 4) {
				meDeal = false;
				MessageBox.getTip().initTip(handler.resTip);
				handler.resTip = null;
				flag = 103;
			}
		}

		if (handler.dealResultEnable) {
			handler.dealResultEnable = false;
			byte option = handler.dealResultOption;
			StringBuffer sb = new StringBuffer();
			// Options other than 0, 1 and 2 leave the message empty.
			if (option == 0) {
				sb.append("交易成功。");
			} else if (option == 1) {
				sb.append("交易失败，你的背包已满。");
			} else if (option == 2) {
				sb.append("交易失败，对方背包已满。");
			}
			mb = new MessageBox();
			mb.initTip(sb.toString());
			flag = FLAG_RESULT;
		}
	}

	private void doBack() {
		otherName = null;
		destroy();
	}

	@Override
	public void init() {
		// The game is paused for as long as the trade screen is open.
		GameController.getInstance().setPause(true);

		handler = ConnPool.getTradeHandler();
		// Notices left from an earlier trade are cleared so the other panel starts empty and
		// unshaded.
		handler.exitEnable = false;
		handler.exitNoticeEnable = false;
		handler.prepareNoticeEnable = false;
		handler.prepareNoticeMoney = 0;
		handler.prepareNoticeItemCount = 0;
		handler.prepareNoticeItems = null;
		selectedX = 0;
		// The cursor starts on my first item slot.
		selectedY = 1;
		myMoneyGold = 0;
		myMoneySilver = 0;
		myMoneyCopper = 0;
		mePrepare = false;
		meDeal = false;
		myItems = new ItemValue[4];
		items = null;
		module = null;

		StringBuffer sb = new StringBuffer();
		sb.append("按").append(Consts.COLOR_STRING_LEFTSOFT);
		sb.append("或").append(Consts.COLOR_STRING_MIDDLESOFT);
		sb.append("进行操作");
		UIUtil.initPressScroll(sb.toString());

		flag = 101;
	}

	@Override
	public void keyPressed(int key) {
		if (flag == 103) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			// Button 1 closes the tip and returns to the main grid.
			if (kr.button == 1) {
				flag = 101;
			}
		} else if (flag == FLAG_RESULT) {
			if (mb.keyPressed(key).button == 1) {
				doBack();
			}
		} else if (flag == 101) {
			keyPressedMain(key);
		} else if (flag == 111) {
			KeyResult kr = module.keyPressed(key);
			if (kr.button == 0) {
				ItemValue iv = module.getSelected();
				// The picked stack leaves the bag list, and whatever the slot held goes back into
				// it before the slot is overwritten.
				items.removeByKey(iv.getKey(), iv.getCount());
				items.put(myItems[selectedX]);
				myItems[selectedX] = iv;
				flag = 101;
			} else if (kr.button == 1) {
				flag = 101;
			}
		}
	}

	private void trimSelected() {
		// Rows 0 and 1 have four slots (0 to 3); row 2 has three money fields (0 to 2).
		if (selectedY == 0 || selectedY == 1) {
			if (selectedX > 3) {
				selectedX = 3;
			}
		} else if (selectedY == 2) {
			if (selectedX > 2) {
				selectedX = 2;
			}
		}
	}

	private void keyPressedMain(int key) {
		// Value -1 is ignored; otherwise the raw code is dropped and the mapped key from
		// Keys.getKeySuper() is used.
		if (key == -1) {
			return;
		}

		key = Keys.getKeySuper();
		if (key == 1) {
			if (selectedY > 0) {
				selectedY--;
				trimSelected();
			}
			return;
		}

		if (key == 6) {
			if (selectedY < 2) {
				selectedY++;
				trimSelected();
			}
			return;
		}

		if (key == 2) {
			if (selectedX > 0) {
				selectedX--;
			}
			return;
		}

		if (key == 5) {
			// No bound check here; trimSelected clamps the column to the current row.
			selectedX++;
			trimSelected();
			return;
		}

		if (key == 22) {
			handler.reqExit();
			if (meDeal) {
				flag = FLAG_DOING_EXIT;
			} else {
				doBack();
			}
			return;
		}

		if (key == 21 || key == 23) {
			if (selectedY == 0) {
				// Only filled slots of the other's offer open a description.
				if (selectedX < handler.prepareNoticeItemCount) {
					ItemValue iv = handler.prepareNoticeItems[selectedX];
					MessageBox.getTip().initTip(iv.getFullDesc().toString(), (byte) 1);
					flag = 103;
				}
			} else if (selectedY == 1 && !mePrepare) {
				if (items == null) {
					// The bag list is filtered once and kept, so items moved into slots stay out
					// of it for the rest of the trade.
					items = BagItems.getInstance().filter(null);
				}
				module = new TradeSelectItem(items);
				flag = 111;
			}
			return;
		}

		if (key == 18) {
			if (!mePrepare) {
				keyPressedCorrect();
			}
			return;
		}

		if (key == 17) {
			if (!mePrepare) {
				keyPressedPrepare();
			}
			return;
		}

		// Key 7 confirms only after locking; before locking it falls through to digit entry as 0.
		if (key == 7 && mePrepare && !meDeal) {
			meDeal = true;
			// Cleared before the request so only the reply to this request can set it again.
			handler.dealEnable = false;
			handler.reqDeal();
			return;
		}

		// digit keys: 7..16 map to 0..9
		if (key >= 7 && key <= 16 && !mePrepare) {
			if (selectedY == 2) {
				if (selectedX == 0) {
					int max = RoleContainer.getIns().getHero().getJinbi();
					// Gold typed in is capped at the hero's jinbi and never above 100000.
					if (max > 100000) {
						max = 100000;
					}
					myMoneyGold = keyPressedMoneyInput(key, myMoneyGold, max);
				} else if (selectedX == 1) {
					myMoneySilver = keyPressedMoneyInput(key, myMoneySilver, 99);
				} else if (selectedX == 2) {
					myMoneyCopper = keyPressedMoneyInput(key, myMoneyCopper, 99);
				}
				int jinbi = RoleContainer.getIns().getHero().getJinbi();
				// If the total passes what the hero owns, all three fields are reset to the hero's
				// full amount, e.g. jinbi 12345 gives 1 gold, 23 silver and 45 copper.
				if (myMoneyGold * 10000 + myMoneySilver * 100 + myMoneyCopper > jinbi) {
					myMoneyGold = jinbi / 10000;
					myMoneySilver = jinbi / 100 % 100;
					myMoneyCopper = jinbi % 100;
				}
			}
			return;
		}
	}

	private void keyPressedCorrect() {
		// Clears the slot or money field under the cursor; a cleared item goes back to the bag
		// list.
		if (selectedY == 1) {
			if (myItems[selectedX] != null) {
				items.put(myItems[selectedX]);
				myItems[selectedX] = null;
			}
		} else if (selectedY == 2) {
			if (selectedX == 0) {
				myMoneyGold = 0;
			} else if (selectedX == 1) {
				myMoneySilver = 0;
			} else if (selectedX == 2) {
				myMoneyCopper = 0;
			}
		}
	}

	private void keyPressedPrepare() {
		mePrepare = true;

		// The first pass counts filled slots so the arrays sized by it hold no gaps; the second
		// fills them in slot order.
		byte itemcount = 0;
		int i;
		for (i = 0; i < 4; i++) {
			if (myItems[i] != null) {
				itemcount++;
			}
		}
		short[] itemskey = new short[itemcount];
		byte[] itemsnum = new byte[itemcount];
		itemcount = 0;
		for (i = 0; i < 4; i++) {
			if (myItems[i] != null) {
				itemskey[itemcount] = myItems[i].getKey();
				itemsnum[itemcount] = myItems[i].getCount();
				itemcount++;
			}
		}

		handler.prepareEnable = false;
		handler.reqPrepare(getMyMoney(), itemcount, itemskey, itemsnum);
	}

	/**
	 * Appends the typed digit to the field: 12 with key 10 (digit 3) becomes 123, then is capped
	 * at max.
	 */
	private int keyPressedMoneyInput(int key, int num, int max) {
		int newnum = key - 7;
		int i = num * 10 + newnum;
		if (i > max) {
			i = max;
		}
		return i;
	}

	@Override
	public void paint(Graphics g) {
		if (flag == 101) {
			paintMain(g);
		} else if (flag == 103) {
			paintMain(g);
			MessageBox.getTip().draw(g);
		} else if (flag == FLAG_RESULT) {
			mb.draw(g);
		} else if (flag == FLAG_DOING_EXIT) {
			paintMain(g);
			UIUtil.drawNetWaiting(g);
		} else if (flag == 111) {
			// The picker is drawn on a plain framed background without the trade panels.
			UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x604c6b, 0xbf);
			UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			module.draw(g);
		}
	}

	private void paintMain(Graphics g) {
		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x604c6b, 0xbf);
		UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		UIUtil.drawBoxFrame(g, 8, 8, 304, 203);

		// Top panel is the other player's offer, middle panel is mine, bottom strip holds key
		// captions.
		drawBox(g, 17, 17, 286, 76);
		drawPlayer(g, 17, 17, 286, 76, false);
		drawBox(g, 17, 95, 286, 76);
		drawPlayer(g, 17, 95, 286, 76, true);
		drawBox(g, 17, 173, 286, 29);
		drawKeyTip(g, 17, 173, 286, 29);

		UIUtil.drawPressScroll(g);
		ImagesUtil.drawButtons(g);
	}

	private void drawPlayer(Graphics g, int x, int y, int w, int h, boolean isme) {
		RoleHero hero = RoleContainer.getIns().getHero();

		if (isme) {
			Ability.drawHead(g, hero.getAbility().race, hero.getAbility().gender,
					hero.getAbility().head, x + 8, y + 9);
		} else {
			Ability.drawHead(g, otherRace, otherSex, otherHead, x + 8, y + 9);
		}

		ImagesUtil.drawSkillFrame(g, x + 8, y + 43, 104, 22, 0x6e5c78);
		String s;
		if (isme) {
			s = hero.getAbility().name;
		} else {
			s = otherName;
		}
		// The name is centred in the 104-wide frame that starts at x + 8.
		HighGraphics.drawString(g, s, x + 61, y + 43 + (22 - Util.fontHeight) / 2,
				Graphics.HCENTER | Graphics.TOP, 0xffffff);

		int i;
		for (i = 0; i < 4; i++) {
			drawItem(g, i, x + 85 + i * 56, y + 9, isme);
		}

		// money
		int money;

		if (isme) {
			money = getMyMoney();
		} else {
			money = handler.prepareNoticeMoney;
		}

		// Splits copper units into fields: 12345 gives m3 = 45, m2 = 23 and m1 = 1.
		int m3 = money % 100;
		money = (money - m3) / 100;
		int m2 = money % 100;
		money = (money - m2) / 100;
		int m1 = money;
		boolean selected = false;
		if (isme && selectedY == 2) {
			selected = true;
		}
		drawMoney(g, m1, x + 36 + 86, y + 48, 61, 17, selected && selectedX == 0);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 99 + 86, y + 53, 0);
		drawMoney(g, m2, x + 109 + 86, y + 48, 26, 17, selected && selectedX == 1);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 137 + 86, y + 53, 1);
		drawMoney(g, m3, x + 147 + 86, y + 48, 22, 17, selected && selectedX == 2);
		ImagesUtil.getAnimiJinbi().drawModule(g, x + 171 + 86, y + 53, 2);

		// selected
		if (selectedY == 0 && !isme) {
			HighGraphics.drawRect(g, x + 85 + selectedX * 56, y + 9, 26, 26, 0x00ff00);
			if (selectedX < handler.prepareNoticeItemCount) {
				drawItemTip(g, handler.prepareNoticeItems[selectedX], x + 85 + selectedX * 56, y + 9);
				ItemValue.drawItemSelected(g, x + 85 + selectedX * 56, y + 9);
			}
		} else if (selectedY == 1 && isme) {
			HighGraphics.drawRect(g, x + 85 + selectedX * 56, y + 9, 26, 26, 0x00ff00);
			ItemValue iv = myItems[selectedX];
			if (iv != null) {
				drawItemTip(g, iv, x + 85 + selectedX * 56, y + 9);
				ItemValue.drawItemSelected(g, x + 85 + selectedX * 56, y + 9);
			}
		}

		boolean masked = false;
		// A panel is shaded once its offer is locked: mine after sending, the other's once its
		// lock notice has arrived.
		if (isme) {
			if (mePrepare) {
				masked = true;
			}
		} else {
			if (handler.prepareNoticeEnable) {
				masked = true;
			}
		}
		if (masked) {
			UIUtil.drawShadowFrame(g, x, y, w, h, 0x47584e, 0x66);
		}
	}

	private void drawItemTip(Graphics g, ItemValue iv, int x, int y) {
		SmallTip stip = new SmallTip(iv.getMaxName(), x + 13, y + 27, iv.getColorInt(), 0xcc);
		stip.draw(g);
	}

	private void drawItem(Graphics g, int i, int x, int y, boolean isme) {
		ImagesUtil.getAnimiItemsBox().drawModule(g, x, y, 8);
		if (isme) {
			ItemValue iv = myItems[i];
			if (iv != null) {
				// My slots show their stack counts; the other's items are drawn without one.
				iv.draw(g, x + 13, y + 13, iv.getCount(), true);
			}
		} else {
			if (i < handler.prepareNoticeItemCount) {
				ItemValue iv = handler.prepareNoticeItems[i];
				iv.draw(g, x + 13, y + 13, true);
			}
		}
	}

	private void drawMoney(Graphics g, int num, int x, int y, int w, int h, boolean selected) {
		// Border colour marks selection; the two inner fills overlap so the frame's corners stay
		// visible, and the number is right-aligned.
		HighGraphics.fillRect(g, x, y, w, h, selected ? 0x00ff00 : 0xc0b8ac);
		HighGraphics.fillRect(g, x + 2, y + 1, w - 4, h - 2, 0x32213d);
		HighGraphics.fillRect(g, x + 1, y + 2, w - 2, h - 4, 0x32213d);
		UIUtil.drawShuziRight(g, 0, num, x + w - 8, y + 4);
	}

	private void drawKeyTip(Graphics g, int x, int y, int w, int h) {
		ImagesUtil.getAnimiCaption().drawModule(g, x + 58, y + 9, 24);
		ImagesUtil.getAnimiCaption().drawModule(g, x + 99, y + 9, 25);
		ImagesUtil.getAnimiCaption().drawModule(g, x + 140, y + 9, 26);
		ImagesUtil.getAnimiCaption().drawModule(g, x + 182, y + 9, 23);
	}

	private void drawBox(Graphics g, int x, int y, int w, int h) {
		ImagesUtil.drawSkillFrame(g, x, y, w, h, 0);
	}

	public static void setOtherHead(byte otherHead) {
		Trade.otherHead = otherHead;
	}

	public static void setOtherSex(byte otherSex) {
		Trade.otherSex = otherSex;
	}

	public static void setOtherProf(byte otherProf) {
		Trade.otherProf = otherProf;
	}

	public static void setOtherName(String otherName) {
		Trade.otherName = otherName;
	}

	private int getMyMoney() {
		// Total in copper: 100 copper per silver, 10000 per gold.
		return myMoneyGold * 10000 + myMoneySilver * 100 + myMoneyCopper;
	}

	public class TradeSelectItem extends SelectItem {
		/**
		 * True while the shared tip about a bound item is shown over the picker.
		 */
		private boolean istip = false;

		public TradeSelectItem(ItemsArray items) {
			super(items);
		}

		public KeyResult keyPressed(int k) {
			KeyResult result;
			// While the tip is open, keys go to it and result 2 keeps Trade from treating the key
			// as pick or cancel.
			if (istip) {
				KeyResult kr = MessageBox.getTip().keyPressed(k);
				if (kr.button == 1) {
					istip = false;
				}
				result = new KeyResult(2);
			} else {
				// When a query is confirmed with button 0, a bound item under the grid cursor is
				// refused with a tip and super.keyPressed does not run.
				if (isQuery && mb.keyPressed(k).button == 0) {
					ItemValue iv = items.getByIndex(grid.getSelectedID());
					if (iv.itemBase.isBind()) {
						isQuery = false;
						MessageBox.getTip().initTip("已绑定物品不能交易");
						istip = true;
						return new KeyResult(2);
					}
				}
				result = super.keyPressed(k);
			}
			return result;
		}

		public void draw(Graphics g) {
			super.draw(g);
			if (istip) {
				MessageBox.getTip().draw(g);
			}
		}
	}
}
