/*
 * Shows the player's status in three tabbed lists: assistant entries, battle entries and faction
 * personal-status entries, each with a name and a value per row. init sends the role and faction
 * requests and sets flag to 100. doing() polls the handlers' enable flags each frame: it builds
 * the first list once the role reply arrives, and it turns the reply to a selected row into a tip
 * or a yes/no query. The key handlers move between tabs, rows and the query box by changing option
 * and flag. PlayerPoorLine rows call back into drawLine, which picks its data by option.
 */
package activity.user;

import activity.MessageActivity;

import common.Consts;

import control.AnimiArrow;
import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.line.BaseLine;
import control.line.ILineDraw;

import game.GameController;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.FactionHandler;
import net.lorrarix.RoleHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.MultiText;
import tool.Util;

public class PlayerStatus extends MessageActivity implements ILineDraw {
	/**
	 * Role handler; its enable booleans are cleared before each request and polled in doing() to
	 * detect the reply.
	 */
	private RoleHandler handler;
	/**
	 * Active tab, kept in 0..2: 0 uses line2 (assistant data), 1 uses line1 (battle data), 2 uses
	 * line3 (faction personalStatus).
	 */
	private byte option = 0;
	/**
	 * Passed unchanged to UIUtil.initTab in init.
	 */
	private byte[] TAB = { 108, 109, 11 };
	private PlayerPoorLine line1, line2, line3;
	private FactionHandler facHnd;

	@Override
	protected void keyPressedMain(int key) {
		// Key 3 on the top row clears the selection and sets flag 102 without passing the key on
		// to the list.
		if (key == 3) {
			if (option == 0) {
				if (line2.getSelectedIndex() == 0) {
					line2.setSelectedIndex((short) -1);
					flag = 102;
					return;
				}
			} else if (option == 1) {
				if (line1.getSelectedIndex() == 0) {
					line1.setSelectedIndex((short) -1);
					flag = 102;
					return;
				}
			} else if (option == 2) {
				if (line3.getSelectedIndex() == 0) {
					line3.setSelectedIndex((short) -1);
					flag = 102;
					return;
				}
			}
		}
		KeyResult kr = Controls.getInstance().keyPressed(key);
		// Button 1 clears the active list's selection; button 0 asks the server to check the
		// selected row and sets flag 106 so doing() waits for the answer.
		if (kr.button == 1) {
			if (option == 0) {
				line2.setSelectedIndex((short) -1);
				flag = 102;
			} else if (option == 1) {
				line1.setSelectedIndex((short) -1);
				flag = 102;
			} else if (option == 2) {
				line3.setSelectedIndex((short) -1);
				flag = 102;
			}
		} else if (kr.button == 0) {
			if (option == 0) {
				handler.playerStatusCheckEnable = false;
				// The first argument is 1 for the assistant tab and 0 for both the battle and
				// faction tabs.
				handler.reqStatusCheck((byte) 1,
						(byte) line2.getSelectedIndex());
				flag = 106;
			} else if (option == 1) {
				handler.playerStatusCheckEnable = false;
				handler.reqStatusCheck((byte) 0,
						(byte) line1.getSelectedIndex());
				flag = 106;
			} else if (option == 2) {
				handler.playerStatusCheckEnable = false;
				handler.reqStatusCheck((byte) 0,
						(byte) line3.getSelectedIndex());
				flag = 106;
			}
		}
	}

	/**
	 * Confirming the query clears both enable flags and re-requests the offline receive and the
	 * role status. doing() then waits under flag 106 until both replies are in; cancelling returns
	 * to flag 101.
	 */
	protected void keyPressedQuery(int key) {
		KeyResult kr = MessageBox.getQuery().keyPressed(key);
		if (kr.button == 1) {
			flag = 101;
		} else if (kr.button == 0) {
			ConnPool.getOffLineHandler().receiveEnable = false;
			ConnPool.getOffLineHandler().reqReceive((byte) 0);
			handler.reqStatus();
			handler.playerStatusEnable = false;

			flag = 106;
		}
	}

	protected void keyPressedTab(int key) {
		// Button 1 leaves the activity. Values 101 and 97 select the first visible row (lineOff)
		// of the active list. Values 98 and 99 step option down or up.
		KeyResult kr = UIUtil.tabKeyPressed(key);
		if (kr.button == 1) {
			Controls.getInstance().clean();
			destroy();
		} else if (kr.button == 0) {
			if (kr.value == 101
					|| kr.value == 97) {
				if (option == 0) {
					line2.setSelectedIndex(line2.getLineOff());
					flag = 101;
				} else if (option == 1) {
					line1.setSelectedIndex(line1.getLineOff());
					flag = 101;
				} else if (option == 2) {
					line3.setSelectedIndex(line3.getLineOff());
					flag = 101;
				}
			} else if (kr.value == 98) {
				// Because option must be non-zero before the decrement, the new tab is 0 or 1, so
				// only line2 or line1 is rebuilt here.
				if (option != 0) {
					option--;

					// Clearing Controls first makes sure only the freshly built list receives keys
					// and draws.
					Controls.getInstance().clean();
					if (option == 0) {
						line2 = new PlayerPoorLine();
						line2.initLine(
								(short) handler.playerStatusAssistantCount,
								Util.fontHeight + 4, true, false, false);
						line2.setLineDraw(this);
						line2.setSelectedIndex((short) -1);
						Controls.getInstance().put(line2);
					} else if (1 == option) {
						line1 = new PlayerPoorLine();
						line1.initLine((short) handler.playerStatusBattleCount,
								Util.fontHeight + 4, true, false, false);
						line1.setLineDraw(this);
						line1.setSelectedIndex((short) -1);
						Controls.getInstance().put(line1);
					}
					flag = 102;
				}
			} else if (kr.value == 99) {
				// Stepping up from 0 or 1 gives 1 or 2. The row count for tab 2 comes from
				// facHnd.personalStatus.length rather than a count field.
				if (option != 2) {
					option++;
					Controls.getInstance().clean();
					if (1 == option) {
						line1 = new PlayerPoorLine();
						line1.initLine((short) handler.playerStatusBattleCount,
								Util.fontHeight + 4, true, false, false);
						line1.setLineDraw(this);
						line1.setSelectedIndex((short) -1);
						Controls.getInstance().put(line1);
					} else if (2 == option) {
						line3 = new PlayerPoorLine();
						line3.initLine(
								(short) facHnd.personalStatus.length,
								Util.fontHeight + 4, true, false, false);
						line3.setLineDraw(this);
						line3.setSelectedIndex((short) -1);
						Controls.getInstance().put(line3);
					}
					flag = 102;
				}
			}

		}
	}

	protected void paintMain(Graphics g) {
		// The tabs are drawn in their flag-102 state whenever a list has just been built or
		// deselected.
		UIUtil.drawTabs(g, flag == 102);
		UIUtil.drawSmallBox(g, 8, 31, 304, 174,
				0x604C6B, 0xFF);
		Controls.getInstance().draw(g);
		UIUtil.drawPressScroll(g);
	}

	/**
	 * Called every frame. It acts only on flag 100 (waiting for the first status reply) and flag
	 * 106 (waiting for a check or receive reply).
	 */
	public void doing() {
		if (flag == 100) {
			// The flag is cleared at once so the list is built only once per reply.
			if (handler.playerStatusEnable) {
				handler.playerStatusEnable = false;
				Controls.getInstance().popup();
				StringBuffer sb = new StringBuffer();
				sb.append(Consts.COLOR_STRING_DIRECT).append("选择,");
				sb
						.append(new StringBuilder(String.valueOf(
								Consts.COLOR_STRING_LEFTSOFT)).append("或")
								.append(Consts.COLOR_STRING_MIDDLESOFT).append(
										"查看详情").toString());
				UIUtil.initPressScroll(sb.toString());

				line2 = new PlayerPoorLine();
				line2.initLine((short) handler.playerStatusAssistantCount,
						Util.fontHeight + 4, true, false, false);
				line2.setLineDraw(this);
				line2.setSelectedIndex((short) -1);
				Controls.getInstance().put(line2);
				flag = 102;
			}
		} else if (flag == 106) {
			// Faction rows need no server answer here: the tip text is column 2 of the selected
			// personalStatus row.
			if (option == 2) {
				flag = 103;
				MessageBox.getTip().initTip(
						facHnd.personalStatus[line3.getSelectedIndex()][2]);
			} else {
				if (handler.playerStatusCheckEnable) {
					handler.playerStatusCheckEnable = false;

					if (option == 0) {
						// An assistant entry whose playerStatusAssistantDos value is 1 gets a
						// yes/no query (flag 104). Every other checked entry gets a plain tip
						// (flag 103).
						if (handler.playerStatusAssistantDos[line2
								.getSelectedIndex()] == 1) {
							MessageBox.getQuery().initQuery(
									handler.playerStatusCheckString);
							flag = 104;
						} else {
							MessageBox.getTip().initTip(
									handler.playerStatusCheckString);
							flag = 103;
						}
					} else {
						MessageBox.getTip().initTip(
								handler.playerStatusCheckString);
						flag = 103;
					}
				}
				// This branch fires only after a query was confirmed, because both enable flags
				// must be set again by their replies. It shows the offline receive description.
				if (ConnPool.getOffLineHandler().receiveEnable
						&& handler.playerStatusEnable) {

					handler.playerStatusEnable = false;
					ConnPool.getOffLineHandler().receiveEnable = false;
					MessageBox.getTip().initTip(
							ConnPool.getOffLineHandler().receiveDesc);
					flag = 103;
				}
			}
		}
	}

	/**
	 * Pauses the game and clears both handlers' enable flags before requesting, so doing() reacts
	 * only to the new replies. It also sets up the tabs and enters the waiting state 100.
	 */
	public void init() {
		GameController.getInstance().setPause(true);
		handler = ConnPool.getRoleHandler();
		handler.playerStatusEnable = false;
		handler.reqStatus();
		facHnd = ConnPool.getFactionHandler();
		facHnd.playerStatusEnable = false;
		facHnd.reqPersonalStatus();
		UIUtil.initTab(TAB);
		flag = 100;
	}

	/**
	 * List control laid out inside a CaptionBack frame that draws its rows through the ILineDraw
	 * callback.
	 */
	private class PlayerPoorLine extends BaseLine {
		private CaptionBack caption;
		private boolean drawBack;
		private AnimiArrow animiArrow = new AnimiArrow();

		public void initLine(short count, int lh, boolean canSelected,
				boolean isPage, boolean drawBack) {
			this.caption = new CaptionBack();
			// Rows start 20 pixels below the caption top. The visible row count is (caption.h -
			// 42) / lh; for example, a height of 162 with lh 20 gives 6 rows. The base class
			// always receives false as its last argument, and drawBack is kept only for draw().
			initLine(count, caption.x, caption.y + 20, lh,
					(caption.h - 42) / lh, canSelected, isPage, false);
			this.drawBack = drawBack;
		}

		public KeyResult keyPressed(int key) {
			// On a non-empty list, key 1 on the last selected row and keys 0 and 2 return
			// KeyResult(2) instead of reaching the base list. This keeps the selection from moving
			// past the end.
			if (lineCount > 0) {
				if (key == 1) {
					if (canSelected && selectedIndex == lineCount - 1) {
						return new KeyResult(2);
					}
				} else if (key == 0
						|| key == 2)
					return new KeyResult(2);
			}
			return super.keyPressed(key);
		}

		public void draw(Graphics g) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			int tx = caption.x + 10, ty, tw = caption.w - 20, th = lineHeight - 4;
			// Without a lineDrawBack, row boxes are drawn only when drawBack is set. They are
			// two-tone rectangles with cut corners, one per visible row.
			if (lineDrawBack == null) {
				if (drawBack) {
					for (int i = 0; i < lineMax & lineOff + i < lineCount; i++) {
						ty = lineY + lineHeight * i + 2;
						g.setColor(0xA899AD);
						g.fillRect(tx + 1, ty, tw - 2, th);
						g.fillRect(tx, ty + 1, tw, th - 2);
						g.setColor(0);
						g.fillRect(tx + 2, ty + 1, tw - 4, th - 2);
						g.fillRect(tx + 1, ty + 2, tw - 2, th - 4);
					}
				}
			} else {
				for (int i = 0; i < lineMax & lineOff + i < lineCount; i++) {
					ty = lineY + lineHeight * i + 2;
					lineDrawBack.drawLineBack(g, tx + 5, ty + 1,
							i == selectedIndex - lineOff);
				}
			}

			if (lineCount > 0) {
				// Iterates only the visible window from lineOff. The selected row gets a shadow
				// frame before its text is drawn through lineDraw, which is this activity.
				for (int i = lineOff; i < lineOff + lineMax
						&& i < lineCount; i++) {
					ty = lineY + (i - lineOff) * lineHeight + 2;
					if (i == selectedIndex) {
						UIUtil.drawShadowFrame(g, caption.x + 4, ty - 2,
								tw + 12, lineHeight, 0, 0xBF);
					}
					g.setColor(0xFFFFFF);
					g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
					if (lineDraw != null) {
						lineDraw.drawLine(g, i, tx + 5, ty + 1);
					}
				}
				if (lineTip != null) {
					ty = lineY + (selectedIndex - lineOff) * lineHeight + 2;
					lineTip.drawLineTip(g, tx + 5, ty + 1);
				}
			}
			if (lineCount > 0) {
				drawLineTip(g);
			}
		}

		public void drawLineTip(Graphics g) {
			int tx = Consts.SCREEN_W / 2 - 3;
			// The tip sits 10 pixels below the last visible row and is centred horizontally.
			int ty = lineY + lineMax * lineHeight + 10;
			drawLineTip(g, tx, ty);
		}

		/**
		 * 合适自己定位
		 */
		public void drawLineTip(Graphics g, int x, int y) {
			if (lineCount > 0) {
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.setColor(0x191D19);
				// A one-pixel separator is drawn just above the tip, inset 28 pixels from each
				// screen edge.
				g.fillRect(28, y - 6, Consts.SCREEN_W - 56, 1);
				if (isPage) {
					UIUtil.drawShuziSplashCenter(g, 0, getCurrentPage(),
							getTotalPage(), x, y);
					animiArrow.drawArrows(g, x - 5 - 10, y + 4, x + 20);
				} else {
					// The down arrow appears only while rows remain below the window and the
					// selection is not on the last row.
					if (lineMax + lineOff < lineCount && selectedIndex + 1 < lineCount) {
						animiArrow.drawArrowDown(g, x - 5, y + 4);
					} else if (selectedIndex + 1 < lineCount &&
							lineOff + lineMax < lineCount) {
						animiArrow.drawArrowDown(g, x - 5, y + 4);
					}
					// The up arrow is placed above the list by subtracting the window height and
					// 22 pixels from the tip position.
					if (selectedIndex + lineOff >= lineMax) {
						animiArrow.drawArrowUp(g, x - 5, y - lineMax
								* lineHeight - 22);
					} else if (lineOff > 0) {
						animiArrow.drawArrowUp(g, x - 5, y - lineMax * lineHeight
								- 22);
					}
				}
			}
		}
	}

	public void drawLine(Graphics g, int index, int x, int y) {
		// Names start 40 pixels right of the row origin, after the opening bracket's width. The
		// value column starts at an offset of 110.
		x += 40;
		byte start = 110;
		if (option == 1) {
			if (line1.getSelectedIndex() == index) {
				int tempLength = Util.MyFont
						.stringWidth(handler.playerStatusBattleNames[index]);
				// The brackets around the selected name are pulsed through the shared ImagesUtil
				// fields. Each draw advances changeTime, and at changeCount the step sign flips
				// and changeValue moves by that step, so the brackets swing in and out.
				g.drawChar('【', x - ImagesUtil.changeValue, y, 20);
				g.drawString(handler.playerStatusBattleNames[index], x
						+ Util.MyFont.charWidth('【'), y, 20);
				g.drawChar('】', x + ImagesUtil.changeValue
						+ Util.MyFont.charWidth('【') + tempLength, y, 20);
				ImagesUtil.changeTime++;
				if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
					ImagesUtil.changes *= -1;
					ImagesUtil.changeTime = 0;
				}
				ImagesUtil.changeValue += ImagesUtil.changes;
			} else {
				g.drawString(handler.playerStatusBattleNames[index], x
						+ Util.MyFont.charWidth('【'), y, 20);
			}
			// If any value in the list would pass x 240, estimated as fontWidth times its length,
			// the value column moves left to 90 for every row. For example, with x 60, a bracket
			// 12 wide and fontWidth 12, a 5-character value gives 60+12+110+60 = 242, so start
			// becomes 90.
			for (int i = 0; i < handler.playerStatusBattleCount; i++) {
				if (x + Util.MyFont.charWidth('【') + start + Util.fontWidth
						* handler.playerStatusBattleValues[i].length() > 240) {
					start = 90;
					break;
				}
			}
			MultiText mt = MultiText.parse(
					handler.playerStatusBattleValues[index], Util.MyFont, 200);
			mt.draw(g, x + Util.MyFont.charWidth('【') + start, y, Util.fontHeight, 0xFFFFFF);
			return;
		} else if (option == 0) {
			if (line2.getSelectedIndex() == index) {
				int tempLength = Util.MyFont
						.stringWidth(handler.playerStatusAssistantNames[index]);
				g.drawChar('【', x - ImagesUtil.changeValue, y, 20);
				g.drawString(handler.playerStatusAssistantNames[index], x
						+ Util.MyFont.charWidth('【'), y, 20);
				g.drawChar('】', x + ImagesUtil.changeValue
						+ Util.MyFont.charWidth('【') + tempLength, y, 20);
				ImagesUtil.changeTime++;
				if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
					ImagesUtil.changes *= -1;
					ImagesUtil.changeTime = 0;
				}
				ImagesUtil.changeValue += ImagesUtil.changes;
			} else {
				g.drawString(handler.playerStatusAssistantNames[index], x
						+ Util.MyFont.charWidth('【'), y, 20);
			}
			for (int i = 0; i < handler.playerStatusAssistantCount; i++) {
				if (x + Util.MyFont.charWidth('【') + start + Util.fontWidth
						* handler.playerStatusAssistantValues[i].length() > 240) {
					start = 90;
					break;
				}
			}
			MultiText mt = MultiText
					.parse(handler.playerStatusAssistantValues[index],
							Util.MyFont, 200);
			mt.draw(g, x + Util.MyFont.charWidth('【') + start, y, Util.fontHeight, 0xFFFFFF);
			return;
		} else if (option == 2) {
			// For faction rows, column 0 is the name and column 1 the value.
			if (line3.getSelectedIndex() == index) {
				int tempLength = Util.MyFont
						.stringWidth(facHnd.personalStatus[index][0]);
				g.drawChar('【', x - ImagesUtil.changeValue, y, 20);
				g.drawString(facHnd.personalStatus[index][0], x
						+ Util.MyFont.charWidth('【'), y, 20);
				g.drawChar('】', x + ImagesUtil.changeValue
						+ Util.MyFont.charWidth('【') + tempLength, y, 20);
				ImagesUtil.changeTime++;
				if (ImagesUtil.changeTime == ImagesUtil.changeCount) {
					ImagesUtil.changes *= -1;
					ImagesUtil.changeTime = 0;
				}
				ImagesUtil.changeValue += ImagesUtil.changes;
			} else {
				g
						.drawString(facHnd.personalStatus[index][0], x
								+ Util.MyFont.charWidth('【'), y, 20);
			}
			for (int i = 0; i < facHnd.personalStatus.length; i++) {
				if (x + Util.MyFont.charWidth('【') + start + Util.fontWidth
						* facHnd.personalStatus[i][1].length() > 240) {
					start = 90;
					break;
				}
			}
			MultiText mt = MultiText.parse(facHnd.personalStatus[index][1], Util.MyFont, 200);
			mt.draw(g, x + Util.MyFont.charWidth('【') + start, y, Util.fontHeight, 0xFFFFFF);
			return;
		}
	}
}
