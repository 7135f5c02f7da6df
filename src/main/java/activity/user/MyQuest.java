/*
 * Shows the player's quest list as a tree, opens a quest's detail text, discards quests and starts
 * automatic path-finding to a map linked from the detail. Control runs through an integer flag:
 * init puts a waiting control and sets 100, doing() polls reply flags on the quest and map
 * handlers and moves to the next state, and keyPressed reacts to control results for the current
 * state. Each request clears its handler's enable flag first, so doing() only acts on the reply
 * that follows. Fields such as id, menux, menuy and popmenu are set in doing() when the detail
 * opens and read later by keyPressed.
 */
package activity.user;

import activity.Activity;
import activity.TipActivity;
import activity.user.sys.Setting;

import common.Consts;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.menu.PopupMenu;
import control.textbox.RichTextBox;
import control.tree.INodeDraw;
import control.tree.TreeNode;
import control.tree.TreeView;

import data.quest.MyQuestDetail;
import data.quest.MyQuestInfo;
import data.quest.QuestStack;

import game.GameController;
import game.RoleContainer;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.MapHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.Util;

public class MyQuest extends Activity implements INodeDraw {

	/**
	 * Map id taken from the second element of the detail's current focus; keyPressed casts it to
	 * short for reqChangeMap and reqMapProp.
	 */
	private int id;
	/**
	 * Screen position for the path-finding popup menu, computed when the detail box opens.
	 */
	private int menux, menuy;
	/**
	 * True only when the detail text had a focused part; gates key 5 and is reset when the detail
	 * is closed.
	 */
	private boolean popmenu;

	private TreeView treeView;

	/**
	 * Indexed in drawNode by how far the quest's required level sits below the hero's level.
	 */
	private int COLORS[] = new int[] { 0xBDBDBD, 0x10E900, 0xFFFF00 };

	/**
	 * The single entry's enabled state comes from the detail's isWay value.
	 */
	private String MENUS[] = {
	"自动寻路", };

	/**
	 * Captured at construction; keyPressed also reads ConnPool.getMapHandler() directly for
	 * changeMapID and reqMapProp.
	 */
	MapHandler handler = ConnPool.getMapHandler();

	@Override
	public void doing() {
		// State 100: the waiting control from init is replaced by the tree built from QuestStack.
		if (flag == 100) {
			Controls.getInstance().popup();
			treeView = new TreeView(Util.fontHeight + 8);
			treeView.setNodeDraw(this);
			QuestStack.getInstance().putIntoTreeView(treeView);
			treeView.setCycle(true);
			Controls.getInstance().put(treeView);

			flag = 101;
		} else if (flag == 101) {
			// Acts only when the focused control type is 7 and the detail reply has arrived.
			if (Controls.getInstance().getFocusType() == 7 && ConnPool.getQuestHandler().viewMyDetailEnable) {
				TreeNode node = treeView.getSelectedNode();
				int kindid = node.getFlag();
				int questid = node.getFlag1();
				MyQuestInfo qi = QuestStack.getInstance().getQuest(kindid,
						questid);

				// Cleared at once so the same reply does not rebuild the detail box on the next
				// frame.
				ConnPool.getQuestHandler().viewMyDetailEnable = false;

				MyQuestDetail qd = ConnPool.getQuestHandler().viewMyDetailQuest;

				Controls.getInstance().popup();
				RichTextBox rich = new RichTextBox(qd.getDesc(qi), qi.questName);
				// Places the menu after the submit label and focus text, e.g. x 10, rx 4, label
				// width 40, focus width 30 gives 84.
				menux = rich.x
						+ rich.rx
						+ Util.getStringLength("【提交】", Util.MyFont)
						+ Util.getStringLength(rich.getMt().getFocusText(),
								Util.MyFont);
				menuy = rich.y + rich.ry + Util.fontHeight;
				// Without a focused part, id keeps its old value and popmenu stays false.
				if (rich.getMt().getPartFocusIndex() > -1
						&& rich.getMt().getCurrentFocus() != null) {
					id = rich.getMt().getCurrentFocus()[1];
					popmenu = true;
				}
				Controls.getInstance().put(rich);

				flag = 110;
			}
		}
		// 放弃任务
		else if (flag == 106) {
			if (ConnPool.getQuestHandler().discardEnable) {
				ConnPool.getQuestHandler().discardEnable = false;
				Controls.getInstance().popup(2);
				byte option = ConnPool.getQuestHandler().discardOption;

				// An update value of 1 rebuilds the whole tree from QuestStack, so the local node
				// edits below are skipped.
				if (ConnPool.getQuestHandler().discardUpdate == 1) {
					QuestStack.getInstance().putIntoTreeView(treeView);
				}

				StringBuffer sb = new StringBuffer();

				if (option == 0) {
					TreeNode node = treeView.getSelectedNode();

					sb.append("任务已放弃。");

					if (ConnPool.getQuestHandler().discardUpdate != 1) {
						QuestStack.getInstance().remove(node.getFlag1());

						// Kind 0 nodes stay in the tree as an empty placeholder with flag1 -1;
						// other kinds are removed.
						if (node.getFlag() == 0) {
							node.setFlag1(-1);
							node.setText("[主]空");
						} else {
							treeView.removeSelected();
						}
					}
				} else if (option == 1) {
					sb.append("你没有这个任务。");
				} else if (option == 2) {
					sb.append("不能放弃主线任务。");
				} else {
					sb.append("option = " + option);
				}

				// Returns to the tree state whatever the option was, before the tip is shown.
				flag = 101;

				show(new TipActivity(sb.toString()));
			}
		} // 地图寻路
		else if (flag == 105) {
			// Reply to reqMapProp: option 0 opens a query built from the map data and the
			// needcarry flag, any other option shows the error text.
			if (handler.mapPropEnable) {
				handler.mapPropEnable = false;

				Controls.getInstance().popup();

				byte option = handler.mapPropOption;

				if (option == 0) {
					MessageBox.getQuery().initQuery(
							handler.mapPropValue.getQueryDesc(handler.needcarry == 1));
					Controls.getInstance().put(MessageBox.getQuery());
				} else {
					MessageBox.getTip().initTip(handler.mapPropError);
					Controls.getInstance().put(MessageBox.getTip());
				}

			}

			if (handler.changeMapEnable) {
				handler.changeMapEnable = false;

				// A zero option shows nothing here.
				if (handler.changeMapOption != 0) {
					Controls.getInstance().popup();
					MessageBox.getTip().initTip(handler.changeMapError);
					Controls.getInstance().put(MessageBox.getTip());
				}
			}
		}
	}

	@Override
	public void init() {
		// The game is paused while this screen is open.
		GameController.getInstance().setPause(true);

		StringBuffer sb = new StringBuffer();

		// Soft-key hints for left, middle and right, separated by semicolons.
		sb.append(Consts.COLOR_STRING_LEFTSOFT).append("放弃任务;");
		sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("自动寻路;");
		sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
		UIUtil.initPressScroll(sb.toString());

		Controls.getInstance().put(new Waiting());
		flag = 100;
	}

	@Override
	public void keyPressed(int key) {
		KeyResult kr = Controls.getInstance().keyPressed(key);

		// The selected node is read on every key before any state check; only state 101 checks qi
		// for null before use.
		TreeNode node = treeView.getSelectedNode();
		int kindid = node.getFlag();
		int questid = node.getFlag1();
		MyQuestInfo qi = QuestStack.getInstance().getQuest(kindid, questid);

		// Shortcut 3 closes the screen from any state.
		if (Setting.getShortcut(key) == 3) {
			Controls.getInstance().clean();
			destroy();
		}// 树结构主条
		else if (flag == 101) {
			if (kr.button == 1) {
				Controls.getInstance().clean();
				destroy();
			} else if (kr.button == 0 && qi != null) {
				ConnPool.getQuestHandler().viewMyDetailEnable = false;
				ConnPool.getQuestHandler().reqViewMyDetail(qi.kindID,
						qi.questID);

				Controls.getInstance().put(new Waiting());
			}
		}
		// 任务详情
		else if (flag == 110) {
			if (kr.button == 0) {
				// 放弃任务
				if (key == 21) {
					// Quests in state 2 cannot be discarded; both branches below differ only in
					// the message for a kind 0 node.
					if (qi.questState != 2) {
						if (node.getFlag() == 0) {
							MessageBox.getQuery().initQuery("确定要放弃主线任务？");
							Controls.getInstance().put(MessageBox.getQuery());

							flag = 104;
						} else {
							MessageBox.getQuery().initQuery("确定要放弃任务？");
							Controls.getInstance().put(MessageBox.getQuery());

							flag = 104;
						}
					}
				}
				// 自动寻路
				else if (key == 5) {
					if (popmenu) {
						// The entry is enabled when isWay is 1.
						PopupMenu
								.getInstance1()
								.init(MENUS,
										new boolean[] { ConnPool
												.getQuestHandler().viewMyDetailQuest.isWay == 1 },
										menux,
										menuy,
										ConnPool.getQuestHandler().viewMyDetailQuest.isWay == 1);
						Controls.getInstance().put(PopupMenu.getInstance1());

						flag = 105;
					}
				}
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				popmenu = false;
				flag = 101;
			}
		}
		// 放弃任务
		else if (flag == 104) {
			if (kr.button == 0) {
				Controls.getInstance().popup();

				ConnPool.getQuestHandler().discardEnable = false;
				// doing() handles the reply in state 106 through discardEnable.
				ConnPool.getQuestHandler().reqDiscard(qi.kindID, qi.questID);

				Controls.getInstance().put(new Waiting());

				flag = 106;
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 110;
			}
		}
		// 地图寻路
		else if (flag == 105) {
			// With focus type 0 the right button only closes the top control; with type 1 the left
			// button confirms and sends the change-map request.
			if (Controls.getInstance().getFocusType() == 0) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
				}
			} else if (Controls.getInstance().getFocusType() == 1) {
				if (kr.button == 1) {
					Controls.getInstance().popup();
				} else if (kr.button == 0) {
					Controls.getInstance().popup();

					handler.checkRoadEnable = false;
					handler.changeMapEnable = false;
					handler.reqChangeMap((short) id, qi.questID);

					Controls.getInstance().put(new Waiting());
				}
			}
			// 取消或确定
			else if (kr.button == 0 && kr.value > -1) {
				// If the map handler's changeMapID already equals id, the change is sent at once;
				// otherwise map properties are requested and doing() shows them as a query.
				if (ConnPool.getMapHandler().changeMapID == id) {
					handler.checkRoadEnable = false;
					handler.reqChangeMap((short) id, qi.questID);

					Controls.getInstance().put(new Waiting());
				} else {
					ConnPool.getMapHandler().mapPropEnable = false;
					ConnPool.getMapHandler().reqMapProp((short) id, (byte) 1);

					Controls.getInstance().put(new Waiting());
				}
			} else if (kr.button == 1) {
				Controls.getInstance().popup();
				flag = 110;
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		UIUtil.drawBack1(g, 0);

		// treeView is still null in state 100, so its background is skipped.
		if (flag != 100)
			treeView.drawBackground(g);

		UIUtil.drawCaption(g, ImagesUtil.getAnimiCaption(), 10);

		Controls.getInstance().draw(g);

		if (flag != 100) {
			// The detail state shows scroll hints; other states show key hints.
			if (flag == 110)
				UIUtil.drawPressScroll(g);
			else
				UIUtil.drawPressKey(g);
		}
	}

	@Override
	public void drawNode(Graphics g, int x, int y, boolean selected,
			TreeNode node) {
		int tx = treeView.getDrawX() - 3, ty = y, tw = treeView.getLineWidth()
				+ 10, th = treeView.getLineHeight() - 4;

		// main is the first root node; other root nodes get a fixed width, e.g. fontWidth 12 gives
		// 68.
		boolean main = node.getPreBrother() == null && node.getParent() == null;
		if (!main & node.getParent() == null)
			tw = (Util.fontWidth << 2) + 20;

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

		// Child nodes get the darker fill; root nodes use the other color.
		if (!main && node.getParent() != null)
			g.setColor(0x191D19);
		else
			g.setColor(0x32213D);

		// Two overlapping rectangles give a box with one-pixel notched corners.
		g.fillRect(tx, ty + 1, tw, th - 2);
		g.fillRect(tx + 1, ty, tw - 2, th);

		if (selected) {
			g.setColor(0xFDC363);
		} else {
			MyQuestInfo qi = QuestStack.getInstance().getQuest(node.getFlag(),
					node.getFlag1());

			if (qi == null)
				g.setColor(0xFFFFFF);
			else {
				int color = 0;
				// A quest needing level 10 for a level 15 hero gives -5, color 0; a level 11 hero
				// gives -1, color 2.
				int needlevel = qi.needLevel - RoleContainer.getIns().getHero().getAbility().level;
				if (needlevel <= -4)
					color = 0;
				else if (needlevel <= -2)
					color = 1;
				else
					color = 2;

				g.setColor(COLORS[color]);
			}
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawString(node.getText(), tx + 4, y + 1, 20);

		if (selected) {
			ImagesUtil.drawSkillFrame(g, tx - 1, ty - 1, tw + 2, th + 2);
		}

		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

	}

}
