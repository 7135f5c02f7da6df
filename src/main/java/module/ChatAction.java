/*
 * Lets the player pick a chat action for a channel from a grid and send it through the chat
 * handler, aimed at player otherid when that ID is positive. The grid size comes from the game
 * area. After a send, isTip may switch both drawing and key handling to the shared MessageBox tip.
 */
package module;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.grid.Grid;
import control.grid.IGridDraw;

import data.team.TeamPlayers;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

/**
 * 聊天动作
 */
public class ChatAction extends Module implements IGridDraw {
	/**
	 * 选中的玩家ID, 大于0代表点选某玩家
	 */
	private int otherid;

	private byte channel;
	/**
	 * 聊天动作
	 */
	private Grid grid;

	private String[] actions;

	private short[][] actionsClicks;

	private boolean isTip;

	public ChatAction(int otherid, byte channel) {
		this.otherid = otherid;
		this.channel = channel;
		this.grid = new Grid();

		this.actions = ConnPool.getChatHandler().emotion.getName(channel);
		this.actionsClicks = ConnPool.getChatHandler().emotion.getActionClicks(channel);
		// 宽, 正常是因为放在边框是不能画满的.所以要第一次宽的时候不能加.
		int colcount = (Consts.RECT_GAME.w - 80 + Util.fontWidth * 4 - 1)
				/ (Util.fontWidth * 4);
		int rowCount = (Consts.RECT_GAME.h - 110 + Util.fontHeight - 1)
				/ Util.fontHeight;
		// 每格两个空格, 每文字4个空格, 如果能写满,再减去一格
		if (Util.fontWidth * 4 * colcount + 20 > Consts.SCREEN_W)
			colcount--;

		grid.init(24, 45, Util.fontWidth * 4, Util.fontHeight, rowCount,
				colcount, actions.length);
		grid.setGridDraw(this);
		
		this.isTip = false;
	}

	public void doing() {
	}

	public void draw(Graphics g) {
		if (isTip) {
			MessageBox.getTip().draw(g);
		} else {
			UIUtil.drawSmallBox(g, grid.getX() - 6, grid.getY() - 18, grid.getWidth()
					+ 6, grid.getHeight() + 34, 0);
			grid.draw(g);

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
	}

	public void drawGridBackground(Graphics g, boolean selected, int index,
			int x, int y) {
	}

	public void drawGridSelected(Graphics g, int index, int x, int y) {
	}

	public void drawGrid(Graphics g, boolean selected, int index, int x, int y) {
		if (selected) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x000000);
		}
		g.drawString(actions[index], x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(actions[index], x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(actions[index], x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(actions[index], x, y + 1, Graphics.TOP | Graphics.LEFT);

		if (selected) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffffff);
		}
		g.drawString(actions[index], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public KeyResult keyPressed(int key) {
		KeyResult result;
		// While the tip is showing, keys go to it and its result is returned.
		if (this.isTip) {
			result = MessageBox.getTip().keyPressed(key);
		} else {
			// An empty action list cannot send, because the selected index would have no entry.
			if ((key == 21 || key == 5) && actions.length > 0) {// 在菜单上回车即为选择
				byte selectid = 0;
				// selectid is 0 with no target, 1 when the target is another player, and 2 when
				// the target is the hero itself.
				if (this.otherid > 0) {
					if (RoleContainer.getIns().getHero().getId()
							!= this.otherid)
						selectid = 1;
					else
						selectid = 2;
				}
				// The first value of the selected action's click row is the emotion ID that is
				// sent.
				byte emotion = (byte) actionsClicks[grid.getSelectedID()][0];
				ConnPool.getChatHandler().reqSendEmotion(this.channel, (byte) 0,
						emotion, selectid, this.otherid);
				this.isTip = true;
				// No tip is shown for channel 5, or for channel 4 when the team is empty; in those
				// cases the method returns 1 at once.
				if(this.channel == 4) {
					if(TeamPlayers.getInstance().getCount() == 0) {
						this.isTip = false;
					}
				} else if(this.channel == 5) {
					this.isTip = false;
				}
				if(!this.isTip)
					return new KeyResult(1);
				MessageBox.getTip().initTip("动作已发送。");
				result = new KeyResult(2);
			} else if (key == 22) {
				return new KeyResult(1);
			} else {
				grid.keyPressed(key);
				result = new KeyResult(2);
			}
		}
		return result;
	}

}
