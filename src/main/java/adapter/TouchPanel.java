/*
 * Draws an on-screen keypad into a 320x240 off-screen image and turns touches on it into key
 * presses. pointPressed hit-tests a touch, stores the touched button in touchNum, passes codes to
 * Keys.press and sets state. drawDirectPanel is called repeatedly and reads state to decide when
 * to redraw and when to clear the highlight. A middle exchange button switches between a direction
 * layout and a number layout. The create methods must run before any drawing, because drawing uses
 * the images and module tables they build.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.morefuntek.MainController;

import common.Consts;
import common.Keys;

import j2ab.android.appsg.J2ABMIDletActivity;
import j2ab.android.appsg.R;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.UIUtil;
import resource.animi.AnimiModules;

/**
 * 
 * 触屏
 */
public class TouchPanel {

	// 面板按钮编号
	public static final byte PANEL_EXCHANGE = 20;

	public static final byte PANEL_YES = 21;

	public static final byte PANEL_NO = 22;

	// 方向面板按键编号
	public static final byte DIRECT_STAR = 11;
	public static final byte DIRECT_POUND = 12;
	public static final byte DIRECT_ONE = 13;
	public static final byte DIRECT_ZERO = 14;
	public static final byte DIRECT_LEFT = 15;
	public static final byte DIRECT_RIGHT = 16;
	public static final byte DIRECT_UP = 17;
	public static final byte DIRECT_DOWN = 18;
	public static final byte DIRECT_OK = 19;

	// 键盘映射
	public static int keysDirect[] = new int[4];
	public static int keysNum[] = new int[12];

	// 记录状态:无、按住、放开、等待放开
	public static final byte STATE_NONE = 0;
	public static final byte STATE_HOLD = 1;
	public static final byte STATE_RELEASED = 2;
	public static final byte STATE_PRESSED = 3;
	public static final byte STATE_WAITING_RELEASED = 4;

	// 记录方向还是数字触屏
	public static final byte TYPE_DIRECT = 0;
	public static final byte TYPE_NUM = 1;
	private static byte typeDerectOrNum;

	// 触屏面板
	public static Image touchImg = Image.createImage(320, 240);
	public static Image imgPanelBack;// 触屏面板背景
	public static boolean needFlush = true;
	// 记录按下位置的码
	public static byte touchNum = -1;
	/**
	 * Starts as STATE_PRESSED so that the first drawDirectPanel call paints the panel.
	 */
	public static byte state = STATE_PRESSED;
	// 持续时间
	private static int timer;
	/**
	 * The number of drawDirectPanel calls spent in STATE_RELEASED before a highlighted button is
	 * cleared.
	 */
	private static final int DURATION = 2;

	// 方向盘动画
	public static AnimiModules animDirectPanel;

	// 按钮
	public static AnimiModules animButton;

	// 按键字符
	public static AnimiModules animiKeyboard;
	public static AnimiModules animiTouchBox;

	static {
		// Entries are animiKeyboard module indices for each key's glyph; unset slots such as
		// keysDirect[0] and keysNum[9] stay 0 and so show module 0.
		keysDirect[1] = 1;
		keysDirect[2] = 3;
		keysDirect[3] = 2;

		keysNum[0] = 3;
		keysNum[1] = 4;
		keysNum[2] = 5;
		keysNum[3] = 6;
		keysNum[4] = 7;
		keysNum[5] = 8;
		keysNum[6] = 9;
		keysNum[7] = 10;
		keysNum[8] = 11;
		keysNum[10] = 2;
		keysNum[11] = 1;
	}

	/**
	 * Loads the background only once; later calls keep the first image.
	 */
	public static void createPanelback() {
		if (imgPanelBack == null)
			imgPanelBack = createImageOfTouch(R.drawable.panelback);
	}

	/**
	 * Decodes an Android drawable through the default activity's resources and wraps the bitmap as
	 * an lcdui Image.
	 */
	private static Image createImageOfTouch(int resourceid) {
		Bitmap bm = BitmapFactory.decodeResource(
				J2ABMIDletActivity.DEFAULT_ACTIVITY.getResources(), resourceid);
		return Image.createImage(bm);
	}

	/**
	 * 绘制方向盘面板
	 */
	public static void drawDirectPanel() {
		Graphics g = touchImg.getGraphics();
		// PRESSED redraws once and settles to NONE. WAITING_RELEASED redraws and moves to
		// RELEASED. NONE and HOLD never redraw.
		switch (state) {
		case STATE_NONE:
			needFlush = false;
			break;
		case STATE_HOLD:
			break;
		case STATE_RELEASED:
			needFlush = false;
			// With a button highlighted, RELEASED counts calls. Because DURATION is 2, the second
			// call clears touchNum, redraws without the highlight and returns to NONE.
			if (touchNum != -1) {
				timer++;
				if (timer == DURATION) {
					timer = 0;
					touchNum = -1;
					needFlush = true;
					state = STATE_NONE;
				}
			}
			break;
		case STATE_PRESSED:
			timer = 0;
			needFlush = true;
			state = STATE_NONE;
			break;
		case STATE_WAITING_RELEASED:
			timer = 0;
			needFlush = true;
			state = STATE_RELEASED;
			break;
		}
		// Each redraw also sets MainController.candraw, and needFlush is reset so that one state
		// change gives only one redraw.
		if (needFlush) {
			MainController.candraw = true;
			drawTouchOnce(g);
			needFlush = false;
		}
		if (touchNum == -1) {
			needFlush = false;
		}
	}

	/**
	 * Only the object creation is guarded, so each call reassigns the module table and reloads the
	 * image.
	 */
	public static void createAnimDirectPanel() {
		if (animDirectPanel == null)
			animDirectPanel = new AnimiModules();
		short[][] mod = { 
				{ 42, 16, 205, 157 }, 	//盘
				{ 5, 182, 81, 54 }, 	//按下
				{ 153, 193, 132, 67 },	//上下
				{ 44, 246, 83, 119 }, 	//左右
				{ 164, 285, 113, 73 } };//确定
		animDirectPanel.module = mod;
		animDirectPanel.img = createImageOfTouch(R.drawable.directpanel);
	}

	private static void drawOkCancel(Graphics g) {
		// animiTouchBox module 5 is the highlighted box and module 4 the plain one, so 1 + 4
		// selects the highlight.
		animiTouchBox.drawModule(g, 10, 8, touchNum == PANEL_YES ? 1 + 4 : 4);
		animButton.drawModule(g, 30, 16, 1);
		animiTouchBox.drawModule(g, 230, 8, touchNum == PANEL_NO ? 1 + 4 : 4);
		animButton.drawModule(g, 250, 16, 0);
	}

	public static void createAnimButton() {
		if (animButton == null) {
			animButton = new AnimiModules();
			short[][] mod = { { 43, 0, 41, 32 }, { 0, 0, 45, 32 },
					{ 88, 0, 42, 32 }, };
			animButton.module = mod;
			animButton.img = createImageOfTouch(R.drawable.button);
		}
	}

	/**
	 * 绘制一次触屏面板
	 * 
	 */
	private static void drawTouchOnce(Graphics g) {
		g.setClip(0, 0, 320, 240);
		// i takes the values 0 and 160 while j takes only 0, so the background is drawn twice,
		// side by side, across the 320 width.
		for (int i = 0; i < 320; i += 160) {
			for (int j = 0; j < 240; j += 240) {
				g.drawImage(imgPanelBack, i, j, Graphics.TOP | Graphics.LEFT);
			}
		}
		UIUtil.drawBox(g, 4, 0, 0, 320, 240);
		g.setClip(0, 0, 320, 240);

		drawOkCancel(g);

		// 中间切换键
		animiTouchBox.drawModule(g, 120, 8,
				touchNum == PANEL_EXCHANGE ? 1 + 4 : 4);
		// animiKeyboard module 12 is the label on the middle exchange button.
		animiKeyboard.drawModule(g, 133, 26, 12);

		if (getTypeDerectOrNum() == TYPE_DIRECT) {

			animDirectPanel.drawModule(g, 57, 48, 0, 0);

			switch (touchNum) {

			case DIRECT_LEFT:
				animDirectPanel.drawModule(g, 55, 67, 3, 0);
				break;

			// Right and down have no modules of their own; they reuse the left module (3) and the
			// up module (2) through drawModuleRotate.
			case DIRECT_RIGHT:
				animDirectPanel.drawModuleRotate(g, 57 + 123, 48 + 19, 3,
						2);
				break;

			case DIRECT_UP:
				animDirectPanel.drawModule(g, 57 + 34, 48 + 2, 2, 0);
				break;

			case DIRECT_DOWN:
				animDirectPanel.drawModuleRotate(g, 57 + 34, 48 + 87, 2,
						3);
				break;
			case DIRECT_OK:
				animDirectPanel.drawModule(g, 57 + 43, 48 + 43, 4, 0);
				break;
			}

			int x = 0;
			int y = 188;
			// Draws the four bottom keys, DIRECT_STAR to DIRECT_ZERO. x advances by module 4's
			// width of 80, giving x = 0, 80, 160 and 240.
			for (int i = 0; i < 4; i++) {
				animiTouchBox.drawModule(g, x, y,
						touchNum == (DIRECT_STAR + i) ? 0x01 + 4 : 0x04);
				// 这里为什么要做移动 因为绘制字符 它是从字符的左上角开始的 要做一个特殊的处理
				animiKeyboard.drawModule(g, x + 40, y + 24, keysDirect[i], 3);
				x += animiTouchBox.module[4][2];
			}
		} else if (getTypeDerectOrNum() == TYPE_NUM) {
			g.setClip(0, 0, 320, 240);
			UIUtil.drawSmallBox(g, 14, 54, 292, 180, 0, 0X0099);
			int temp = 0;
			int y = 65;
			// temp runs from 0 to 11 over 4 rows of 3 cells, the same numbering that pointPressed
			// stores in touchNum. The pressed cell uses animDirectPanel module 1, shifted 2 pixels
			// up and left.
			for (int i = 0, j; i < 4; i++) {
				int x = 24;
				for (j = 0; j < 3; j++, temp++) {

					if (temp == touchNum) {
						animDirectPanel.drawModule(g, x - 2, y - 2, 1);// 放下
					} else {
						animiTouchBox.drawModule(g, x, y, 0x05);
					}
					animiKeyboard.drawModule(g, x + 40, y + 24, keysNum[temp], 3);
					x += 97;
				}
				y += 40;
			}
		}
	}

	public static void createAnimiTouchBox() {
		if (animiTouchBox == null) {
			animiTouchBox = new AnimiModules();
			short[][] mod = { { 20, 20, 10, 10 }, { 20, 20, 10, 10 },
					{ 20, 20, 10, 10 }, { 20, 20, 10, 10 }, { 0, 0, 80, 47 },
					{ 80, 0, 80, 47 }, };
			animiTouchBox.module = mod;
			animiTouchBox.img = createImageOfTouch(R.drawable.box);
		}
	}

	public static void createAnimKeyboard() {
		if (animiKeyboard == null) {
			animiKeyboard = new AnimiModules();
			short[][] mod = { { 0, 18, 11, 16 }, { 12, 18, 11, 16 },
					{ 93, 0, 10, 17 }, { 0, 0, 9, 17 }, { 9, 0, 9, 17 },
					{ 19, 0, 9, 17 }, { 29, 0, 10, 17 }, { 40, 0, 9, 17 },
					{ 50, 0, 10, 17 }, { 61, 0, 9, 17 }, { 71, 0, 10, 17 },
					{ 82, 0, 10, 17 }, { 23, 21, 56, 13 }, };
			animiKeyboard.module = mod;
			animiKeyboard.img = createImageOfTouch(R.drawable.keys);
		}
	}

	/**
	 * Switching the mode also sets STATE_PRESSED, so the next drawDirectPanel call repaints the
	 * panel in the new layout.
	 */
	public static void setTypeDerectOrNum(byte typeDerectOrNum) {
		TouchPanel.typeDerectOrNum = typeDerectOrNum;
		TouchPanel.state = TouchPanel.STATE_PRESSED;// 重绘
	}

	public static byte getTypeDerectOrNum() {
		return typeDerectOrNum;
	}

	/**
	 * 触摸屏判断
	 */
	public static void pointPressed(int x, int y) {
		// The point is recorded first, even for touches that return early.
		Keys.setPoint(x, y);
		// Touches above y 200 are ignored, and touches between 200 and Consts.RECT_GAME.h send
		// code 98; in both cases state is left unchanged. Only touches lower than that reach the
		// keypad.
		if (y < 200) {
			return;
		}
		if (y < Consts.RECT_GAME.h) {
			Keys.press(98, 98);
			return;
		}
		boolean touchBlank = true;

		// Hit rectangles use screen coordinates with the panel starting 240 pixels down, so the
		// top row drawn at y 8 in touchImg is tested at 240 + 8.
		if (Keys.isTouchArea(8, 240 + 0x08, 85, 47)) {
			touchBlank = false;
			touchNum = TouchPanel.PANEL_YES;
			Keys.press(PANEL_YES, PANEL_YES);
		} else if (Keys.isTouchArea(227, 240 + 0x08, 85, 47)) {
			touchBlank = false;
			touchNum = TouchPanel.PANEL_NO;
			Keys.press(PANEL_NO, PANEL_NO);
		} else if (Keys.isTouchArea(117, 240 + 0x08, 85, 47)) {
			touchBlank = false;
			touchNum = PANEL_EXCHANGE;
			// The exchange button only toggles the mode and sends no key press.
			setTypeDerectOrNum((byte) (getTypeDerectOrNum() == 0 ? TYPE_NUM
					: TYPE_DIRECT));
		} else if (getTypeDerectOrNum() == TYPE_DIRECT) {
			if (Keys.isTouchArea(120, 342, 83, 52)) { // ok
				touchBlank = false;
				touchNum = DIRECT_OK;
				Keys.press(5, 23);
			} else if (Keys.isTouchArea(67, 336, 51, 65)) { // 左
				touchBlank = false;
				touchNum = DIRECT_LEFT;
				Keys.press(0, 2);
			} else if (Keys.isTouchArea(205, 336, 51, 65)) { // 右
				touchBlank = false;
				touchNum = DIRECT_RIGHT;
				Keys.press(2, 5);
			} else if (Keys.isTouchArea(120, 296, 84, 45)) { // 上
				touchBlank = false;
				touchNum = DIRECT_UP;
				Keys.press(3, 1);
			} else if (Keys.isTouchArea(120, 392, 84, 45)) { // 下
				touchBlank = false;
				touchNum = DIRECT_DOWN;
				Keys.press(1, 6);
			} else if (Keys.isTouchArea(6, 436, 69, 35)) {
				touchBlank = false;
				touchNum = DIRECT_STAR;
				Keys.press(11, 17);
			} else if (Keys.isTouchArea(86, 436, 69, 35)) {
				touchBlank = false;
				touchNum = DIRECT_POUND;
				Keys.press(12, 18);
			} else if (Keys.isTouchArea(166, 436, 69, 35)) {
				touchBlank = false;
				touchNum = DIRECT_ONE;
				Keys.press(6, 8);
			} else if (Keys.isTouchArea(246, 436, 69, 35)) {
				touchBlank = false;
				touchNum = DIRECT_ZERO;
				Keys.press(10, 7);
			}
		} else if (getTypeDerectOrNum() == TYPE_NUM) {
			int temp = 0;
			int y1 = 312;
			for (int i = 0; i < 4; i++) {
				int x1 = 32;
				for (int j = 0; j < 3; temp++, j++) {
					// The loop does not stop at a match. Rows step by 41 while rectangles are 47
					// tall, so where two rectangles overlap, the later cell wins.
					if (Keys.isTouchArea(x1 - 5, y1 - 5, 76, 47)) {
						touchBlank = false;
						touchNum = (byte) temp;
						Keys.press(Keys.touchNumsCode[temp],
								Keys.touchNumsSuper[temp]);
					}
					x1 += 97;
				}
				y1 += 41;
			}
		}
		// A touch that hits no button sets STATE_RELEASED, so an earlier highlight is cleared
		// after DURATION calls. A hit sets STATE_PRESSED for an immediate redraw.
		if (touchBlank == true) {
			state = STATE_RELEASED;
		} else {
			state = STATE_PRESSED;
		}
	}

	/**
	 * 加载集页面加载
	 */
	public static Image createImageJY() {
		// Decodes the jyui drawable again on every call; nothing caches the result.
		return createImageOfTouch(R.drawable.jyui);
	}
}
