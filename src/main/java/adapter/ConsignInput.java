/*
 * Shows a centred dialog with two numeric fields, a count and a price, and sends key presses to
 * whichever field has focus. The constructor picks the price editor once from inputType: a
 * NumInput for TYPE_JINQUAN, otherwise a MoneyInput, leaving the other one null. Every later
 * access branches on inputType the same way. selectedY holds focus: 0 for the count row, 1 for the
 * price row. getNum and getMoney read the entered values.
 */
package adapter;

import activity.npc.consign.ConsignSell;

import common.Consts;
import common.Keys;

import control.Control;
import control.KeyResult;
import control.input.MoneyInput;
import control.input.NumInput;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

/**
 * 上架点数、价格
 */

public class ConsignInput extends Control {
	public static final byte TYPE_JINQUAN = 0;
	public static final byte TYPE_MONEY = 1;

	private NumInput numInput;
	private NumInput jinquanInput;
	private MoneyInput moneyInput;
	private byte inputType;
	private byte selectedY;

	public ConsignInput(byte inputType, int num, int maxNum) {
		this.inputType = inputType;
		numInput = new NumInput();
		numInput.init(num, maxNum, (byte) 0);

		if (inputType == TYPE_JINQUAN) {
			jinquanInput = new NumInput();
			// The arguments follow the count field's order: the price starts at 0 with a limit of
			// 1000000.
			jinquanInput.init(0, 1000000, (byte) 2);
		} else {
			moneyInput = new MoneyInput();
		}
	}

	@Override
	public void draw(Graphics g) {
		int w = 168;
		int h = 145;
		int x = Consts.HALF_SW - w / 2;
		int y = Consts.HALF_SH - h / 2;
		UIUtil.drawSmallBox(g, x, y, w, h, 0x3B2049, 0xff);

		ConsignSell.animiConsign.drawModule(g, x + 18, y + 10, 2);
		// The boolean tells each editor whether its row currently has focus.
		numInput.drawNum(g, selectedY == 0, x, y + 12);

		ConsignSell.animiConsign.drawModule(g, x + 18, y + 58, 3);

		if (inputType == TYPE_JINQUAN) {
			jinquanInput.drawNum(g, selectedY == 1, x, y + 60);
		} else {
			moneyInput.drawMoney(g, selectedY == 1, x, y + 50);
		}
		
		ConsignSell.animiConsign.drawModule(g, x + 18, y + 105, 4);
		ImagesUtil.drawButtonOK(g, x + 9, y + h - 9);
		ImagesUtil.drawButtonCancel(g, x + w - 9, y + h - 9);
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	public KeyResult keyPressed(int keyState) {
		// A keyState of -1 returns KeyResult(2) before any key code is read, leaving both fields
		// untouched.
		if (keyState == -1) {
			return new KeyResult(2);
		}
		// On the count row only code 6 is handled here, moving focus down. On the price row codes
		// 1, 22 and 18 are handled. Any other code goes to the focused editor, and its KeyResult
		// is returned unchanged.
		int key = Keys.getKeySuper();
		if (selectedY == 0) {
			if (key == 6) {
				selectedY = 1;
			} else {
				return numInput.keyPressed(keyState);
			}
		} else {
			if (key == 1) {
				selectedY = 0;
			} else if (key == 22) {
				return new KeyResult(1);
			} else if (key == 18) {
				if(inputType == TYPE_JINQUAN){
					jinquanInput.setInputNum(0);
				} else {
					// Code 18 resets only the price field; the count keeps its value.
					moneyInput.zero();
				}
			} else {
				if (inputType == TYPE_JINQUAN) {
					return jinquanInput.keyPressed(keyState);
				} else {
					return moneyInput.keyPressed(keyState);
				}
			}
		}

		return new KeyResult(2);
	}

	public int getNum() {
		return numInput.getInputNum();
	}

	public int getMoney() {
		return inputType == TYPE_JINQUAN ? jinquanInput.getInputNum()
				: moneyInput.getMoney();
	}
}
