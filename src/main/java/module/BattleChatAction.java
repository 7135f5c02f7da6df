/*
 * Shows the battle quick-chat phrases from the chat handler in a centred 3 by 3 grid and sends the
 * chosen one through the round handler as a 1-based number. Keys either confirm the grid
 * selection, send one of nine fixed numbers directly, close the panel, or move the selection. The
 * Grid draws each cell by calling back drawGrid, which paints the number and phrase as outlined
 * text.
 */
package module;

import common.Consts;
import common.Keys;

import control.KeyResult;
import control.grid.Grid;
import control.grid.IGridDraw;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

/**
 * 战斗中聊天动作
 */
public class BattleChatAction extends Module implements IGridDraw {
	/**
	 * 聊天动作
	 */
	private Grid grid;

	private String[] actions;

	public BattleChatAction() {
		this.grid = new Grid();

		actions = ConnPool.getChatHandler().emotion.nameBattleChat;
		// The grid is centred on three cells, each four font widths wide. With fontWidth 12 each
		// cell is 48 wide, so x = HALF_SW - 72; cells are two font heights tall.
		grid.init(Consts.HALF_SW - Util.fontWidth * 3 * 4 / 2,
				Consts.HALF_SH - Util.fontHeight * 3 * 2 / 2, Util.fontWidth
						* 4, Util.fontHeight * 2, 3, 3, actions.length);
		grid.setGridDraw(this);
	}

	public void doing() {
	}

	public void draw(Graphics g) {
		// 框
		int boxX = grid.getX() - Util.fontWidth;
		int boxY = grid.getY() - Util.fontHeight;
		int width = grid.getWidth();
		int boxWidth = Util.fontWidth * 2 + width;
		int height = grid.getHeight();
		int boxHeight = Util.fontHeight * 7 / 2 + height;
		UIUtil.drawSmallBox(g, boxX, boxY, boxWidth, boxHeight, 0);
		grid.draw(g);
		// 说明
		g.setColor(0xffffff);
		// Each help line is centred in the box width, measured from boxX.
		g.drawString("数字键1-9发送快捷指令",
				grid.getX()
						- Util.fontWidth
						+ (grid.getWidth()+Util.fontWidth*2 - Util.getStringLength("数字键1-9发送快捷指令", Util.MyFont)) / 2,
				grid.getY() + grid.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawString("系统设置里可自定义快捷指令",
				grid.getX()
						- Util.fontWidth
						+ (grid.getWidth()+Util.fontWidth*2 - Util.getStringLength("系统设置里可自定义快捷指令", Util.MyFont)) / 2,
				grid.getY() + grid.getHeight() + Util.fontHeight,
				Graphics.TOP | Graphics.LEFT);

		// 上下箭头
		if (grid.canDrawUp()) {
			ImagesUtil.drawArrow(g, 0, grid.getX()
					+ grid.getWidth() / 2, grid.getY() - 8);
		}
		if (grid.canDrawDown()) {
			ImagesUtil.drawArrow(g, 1, grid.getX()
					+ grid.getWidth() / 2,
					grid.getY() + grid.getHeight() + 2);
		}
	}

	public KeyResult keyPressed(int key) {
		KeyResult result;
		// && binds tighter than ||, so key 21 always confirms, but key 5 confirms only when
		// getKeySuper() is not 12. In that case it reaches the keySuper 12 branch and sends 5.
		if (key == 21 || key == 5
				&& Keys.getKeySuper() != 12) {// 在菜单上回车即为选择
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) (grid.getSelectedID() + 1));
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 8) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 1);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 9) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 2);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 10) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 3);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 11) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 4);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 12) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 5);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 13) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 6);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 14) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 7);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 15) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 8);
			result = new KeyResult(1);
		} else if (Keys.getKeySuper() == 16) {
			ConnPool.getRoundHandler().reqBattleChat((byte) 0,
					(byte) 9);
			result = new KeyResult(1);
		} else if (key == 22) {
			result = new KeyResult(1);
		} else {
			// Every other key goes to the grid to move the selection, and result 2 keeps the panel
			// open.
			grid.keyPressed(key);
			result = new KeyResult(2);
		}
		return result;
	}

	public void drawGridBackground(Graphics g, boolean selected, int index,
			int x, int y) {
	}

	public void drawGridSelected(Graphics g, int index, int x, int y) {
	}

	/**
	 * Draws the text four times at one-pixel offsets to make an outline, then draws it again on
	 * top. A selected cell gets a white outline and red text; any other cell gets a black outline
	 * and white text. Index 0 with phrase "X" shows as "1X".
	 */
	public void drawGrid(Graphics g, boolean selected, int index, int x, int y) {
		//底色
		if (selected) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x000000);
		}
		g.drawString((index + 1) + actions[index], x - 1 + Util.fontWidth / 2,
				y, Graphics.TOP | Graphics.LEFT);
		g.drawString((index + 1) + actions[index], x + 1 + Util.fontWidth / 2,
				y, Graphics.TOP | Graphics.LEFT);
		g.drawString((index + 1) + actions[index], x + Util.fontWidth / 2,
				y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString((index + 1) + actions[index], x + Util.fontWidth / 2,
				y + 1, Graphics.TOP | Graphics.LEFT);
		//文字
		if (selected) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffffff);
		}
		g.drawString((index + 1) + actions[index], x + Util.fontWidth / 2, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
