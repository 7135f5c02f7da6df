/*
 * Provides a single shared number-entry popup. Callers run init with a starting value, limit and
 * input type, pass keys to keyPressed or keyPressed2, and read getInputNum after a KeyResult(0).
 * Typed digits replace the starting value at the first nonzero digit and append after that, always
 * clamped to limitMax. In INPUT_NUM mode codes 2 and 5 step the value, with a 200 ms throttle
 * while the key is held. draw renders a hint panel and a value box whose layout depends on the
 * input type.
 */
package control.input;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import control.Control;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;

/**
 * 数量输入弹框
 * */
public class NumInput extends Control {

	public final static int MAX_JINQUAN = 1000000;

	public final static byte INPUT_NUM = 0;

	public final static byte INPUT_PERCENT = 1;

	public final static byte INPUT_JINQUAN = 2;
	
	public final static byte INPUT_YUANBAO = 3;
	
	public final static byte INPUT_JINBI = 4;
	
	/**
	 * Created lazily and reused, so values from a previous use stay until init is called again.
	 */
	private static NumInput instance;

	private int limitMax;

	private int inputNum;

	/**
	 * True from init until the first nonzero digit is typed; zero digits typed in that state are
	 * ignored.
	 */
	private boolean inputFirst;

	private byte inputType;
	
	//是否是长按状态
	private boolean longPress;

	public static NumInput getInstance() {
		if (instance == null) {
			instance = new NumInput();
		}
		return instance;
	}

	/**
	 * 设置初始值、上限和输入类型
	 * */
	public void init(int value, int max, byte inputType) {
		limitMax = max;
		inputNum = value;
		inputFirst = true;
		this.inputType = inputType;
	}

	public void init(int value, int max) {
		init(value, max, INPUT_NUM);
	}

	public int getInputNum() {
		return inputNum;
	}
	
	@Override
	public KeyResult keyPressed(int key) {
		if (key == -1) {
			return new KeyResult(2);
		} else {
			int keySuper = Keys.getKeySuper();
			if (keySuper == 21 || keySuper == 23) {
				// Confirm returns the current value as is; cancel on code 22 carries no value.
				return new KeyResult(0, inputNum);
			} else if (keySuper == 22) {
				return new KeyResult(1);
			} else if (keySuper == 18) {
				// Code 18 drops the last digit, so 345 becomes 34, and inputFirst stays as it was.
				inputNum = inputNum / 10;
			} else {
				int keycode = Keys.getKeySuper();
				
				// 按住不足200毫秒时不重复响应
				if (keycode == 2 || keycode == 5) {
					if (inputType == INPUT_NUM) {
						KeyEvent ke = Keys.getCurrent();
						if (!longPress) {
							longPress = true;
							ke.handledPress = false;
						} else {
							if (ke.released) {
								ke.handledPress = true;
							} else {
								if (System.currentTimeMillis() - ke.pressTime < 200) {
									ke.handledPress = false;
									return new KeyResult(2);
								} else {
									ke.handledPress = false;
								}
							}
						}
					}
				}
				
				// Stepping down stops at 0 and stepping up stops at limitMax.
				if (keycode == 2 && inputType == INPUT_NUM) {
					if (inputNum > 0) {
						inputNum--;
					}
				} else if (keycode == 5 && inputType == INPUT_NUM) {
					inputNum++;
					if (inputNum > limitMax) {
						inputNum = limitMax;
					}
				} else if (keycode >= 7 && keycode <= 16) {
					// For example with limit 500 and value 45, typing 7 gives 457; another digit
					// gives 4570, which is clamped to 500.
					int num = (keycode - 7);
					inputWrite(num);
					if (inputNum > limitMax) {
						inputNum = limitMax;
					}
				}
			}
			return new KeyResult(2);
		}
	}
	
	/**
	 * Handles digit codes only; it never confirms, cancels or steps, and always returns
	 * KeyResult(2).
	 */
	public KeyResult keyPressed2(int key) {
		if (key == -1) {
			return new KeyResult(2);
		} else {
			int keycode = Keys.getKeySuper();
			if (keycode >= 7 && keycode <= 16) {
				int num = (keycode - 7);
				inputWrite(num);
				if (inputNum > limitMax) {
					inputNum = limitMax;
				}
			}
			return new KeyResult(2);
		}
	}

	/**
	 * After init(1, 99), typing 0 keeps 1 and inputFirst stays true; typing 3 then replaces it
	 * with 3, and typing 5 gives 35.
	 */
	private void inputWrite(int val) {
		if (inputFirst) {
			if (val != 0) {
				inputFirst = false;
				inputNum = val;
			}
		} else {
			inputNum = inputNum * 10 + val;
		}
	}

	@Override
	public void draw(Graphics g) {
		// A 120 by 46 hint panel is drawn first, 32 pixels below screen centre. Then a 136 by 68
		// value box starts 32 pixels above centre and holds the OK and Cancel icons.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int x;
		int y;
		int w;
		int h;
		x = Consts.SCREEN_W / 2 - 60;
		y = Consts.SCREEN_H / 2 + 32;
		w = 120;
		h = 46;
		HighGraphics.fillRect(g, x + 2, y, w - 4, h, 0);
		UIUtil.drawBox(g, 5, x, y, w, h);

		ImagesUtil.getAnimiInputTip().drawModule(g, Consts.SCREEN_W / 2,
				Consts.SCREEN_H / 2 + 43, 0, Graphics.TOP
						| Graphics.HCENTER);
		ImagesUtil.getAnimiInputTip().drawModule(g, Consts.SCREEN_W / 2,
				Consts.SCREEN_H / 2 + 57, 1, Graphics.TOP
						| Graphics.HCENTER);
		ImagesUtil.animiBox.drawModule(g, x - 3, y + h - 17, 28);
		ImagesUtil.animiBox.drawModule(g, x + w - 16, y + h - 17, 85);

		// 按钮框
		w = 136;
		h = 68;
		x = Consts.SCREEN_W / 2 - w / 2;
		y = Consts.SCREEN_H / 2 - 32;
		UIUtil.drawSmallBox(g, x, y, w, h, 0x604c6b);

		drawNum(g, true, x, y);

		ImagesUtil.drawButtonOK(g, x + 9, y + h - 9);
		ImagesUtil.drawButtonCancel(g, x + w - 9, y + h - 9);
	}

	public void drawNum(Graphics g, boolean selected, int x, int y) {
		int color;
		// INPUT_NUM shows a caption, a 35-pixel field and side arrows when selected. INPUT_PERCENT
		// always draws the frame and a percent sign. The three currency types share a 58-pixel
		// field and differ only in the icon module (3, 4 or 0).
		if (inputType == INPUT_NUM) {
			ImagesUtil.getAnimiCaption().drawModule(g, x + 36, y + 21, 42);
			color = 0x281b31;
			if (selected) {
				ImagesUtil.drawSkillFrame(g, x + 82, y + 18, 35, 17, color);
			} else {
				HighGraphics.fillRect(g, x + 82, y + 18, 35, 17, color);
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawShuziRight(g, 0, inputNum, x + 82 + 28, y + 18 + 5);

			if (selected) {
				ImagesUtil.drawArrow(g, 2, x + 82 - 10, y + 18 + 3);// 左
				ImagesUtil.drawArrow(g, 3, x + 82 + 35 + 3, y + 18 + 3);// 右
			}
		} else if (inputType == INPUT_PERCENT) {
			color = 0x281b31;
			ImagesUtil.drawStringImg(g, 14, x + 30, y + 21, Graphics.LEFT
					| Graphics.TOP);
			ImagesUtil.drawSkillFrame(g, x + 77, y + 18, 35, 17, color);
			ImagesUtil.drawPercent(g, 0, x + 77 + 35 + 2, y + 22);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawShuziRight(g, 0, inputNum, x + 77 + 28, y + 18 + 5);
		} else if (inputType == INPUT_JINQUAN) {
			color = 0x281b31;
			if (selected) {
				ImagesUtil.drawSkillFrame(g, x + 57, y + 18, 58, 17, color);
			} else {
				HighGraphics.fillRect(g, x + 57, y + 18, 58, 17, color);
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawShuziRight(g, 0, inputNum, x + 57 + 51, y + 18 + 5);
			ImagesUtil.getAnimiJinbi().drawModule(g, x + 118, y + 21, 3);
		} else if (inputType == INPUT_YUANBAO) {
			color = 0x281b31;
			if (selected) {
				ImagesUtil.drawSkillFrame(g, x + 57, y + 18, 58, 17, color);
			} else {
				HighGraphics.fillRect(g, x + 57, y + 18, 58, 17, color);
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawShuziRight(g, 0, inputNum, x + 57 + 51, y + 18 + 5);
			ImagesUtil.getAnimiJinbi().drawModule(g, x + 118, y + 21, 4);
		} else if (inputType == INPUT_JINBI) {
			color = 0x281b31;
			if (selected) {
				ImagesUtil.drawSkillFrame(g, x + 57, y + 18, 58, 17, color);
			} else {
				HighGraphics.fillRect(g, x + 57, y + 18, 58, 17, color);
			}
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawShuziRight(g, 0, inputNum, x + 57 + 51, y + 18 + 5);
			ImagesUtil.getAnimiJinbi().drawModule(g, x + 118, y + 21, 0);
		}
	}

	@Override
	public byte getType() {
		return 5;
	}
	
	/**
	 * Sets the value directly, with no clamp to limitMax and no change to inputFirst.
	 */
	public void setInputNum(int num) {
		this.inputNum = num;
	}
}
