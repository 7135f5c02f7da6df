/*
 * Drives an NPC screen in one of two modes, chosen at construction: a steal request, or a quest
 * list the player browses, reads, accepts from or submits to. Each step clears a handler's ready
 * flag and sends a request through the connection pool, and doing() polls that flag on later
 * frames. The field flag is a state number shared by doing, keyPressed and paint. In quest mode it
 * runs from 100 (waiting for the list) to 101 (list), 106 (waiting for detail) and 110 (detail
 * pages), then to the accept or submit waits and 103 (refusal message). The list widget calls back
 * into drawLine, which draws each row from the handler's cached quest entries.
 */
package activity.npc;

import activity.Activity;
import activity.TipActivity;

import common.Consts;
import common.Keys;

import control.Control;
import control.KeyResult;
import control.line.ILineDraw;
import control.npcquest.NpcMessageBox;
import control.npcquest.NpcQuestList;

import data.map.NpcShow;
import data.quest.AcceptResult;
import data.quest.NpcQuestDetail;
import data.quest.NpcQuestInfo;
import data.quest.QuestStack;
import data.quest.QuestValue;

import game.GameController;
import game.RoleContainer;
import game.UserController;
import game.events.EventManager;
import game.events.EventProxy;
import game.message.HeroMessage;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.NpcHandler;
import net.lorrarix.QuestHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;

/**
 * 显示NPC的可接、可交任务列表
 */
public class QuestList extends Activity implements ILineDraw {
	public static final byte BIGFLAG_QUESTLIST = 0;
	public static final byte BIGFLAG_STEAL = 1; // 偷窃
	private NpcHandler handler;
	private NpcQuestList line;
	private Control control;
	private NpcQuestDetail questDetail;
	private int questID;
	private int viewStep;
	/**
	 * Accept and submit waits use flag values 0 and 1, which no other state here uses, so they can
	 * sit beside the 100 to 110 states.
	 */
	private byte FLAG_DOING_ACCEPT = 0;
	private byte FLAG_DOING_SUBMIT = 1;

	public QuestList(byte bigflag) {
		this.bigflag = bigflag;
	}

	public void doing() {
		// Steal mode stays in state 106 until the handler reports a result, then shows it as a
		// tip; any option other than 0 to 3 gives an empty tip.
		if (bigflag == BIGFLAG_STEAL) {
			if (flag == 106 && handler.stealEnable) {
				handler.stealEnable = false;
				StringBuffer sb = new StringBuffer();
				byte option = handler.stealOption;
				if (option == (byte) 0) {
					sb.append(handler.stealTip);
				} else if (option == (byte) 1) {
					sb.append("这里没有你想偷窃的对象。");
				} else if (option == 2) {
					sb.append("不能进行偷窃。");
				} else if (option == 3) {
					sb.append("你的背包已满，请腾出足够空间。");
				}
				parent.show(new TipActivity(sb.toString()));
			}
		} else {
			if (flag == 100) {
				if (ConnPool.getQuestHandler().viewNpcListEnable) {
					ConnPool.getQuestHandler().viewNpcListEnable = false;
					line = new NpcQuestList(npc, ConnPool.getQuestHandler().getNpcListQuestsCount());
					line.setLineDraw(this);
					flag = 101;
				}
			} else if (flag == 106) {
				// Only a detail requested from the list (lastFlag 101) is taken. Quest states 0
				// and 1 open on the quest dialogue and others on the quest content, and viewStep
				// restarts so the extra pages begin from the first.
				if (lastFlag == 101 && ConnPool.getQuestHandler().viewNpcDetailEnable) {
					ConnPool.getQuestHandler().viewNpcDetailEnable = false;
					questDetail = ConnPool.getQuestHandler().viewNpcDetailQuest;
					viewStep = 0;
					if (questDetail.questState == 1 || questDetail.questState == 0) {
						control = new NpcMessageBox(npc, questDetail.dialogue);
					} else {
						control = new NpcMessageBox(npc, questDetail.questValue.questContent);
					}
					flag = 110;
				}
			} else if (flag == FLAG_DOING_ACCEPT) {
				// Option 0 means accepted: the cached list entry takes the new state, so its row
				// icon and label change.
				QuestHandler handler = ConnPool.getQuestHandler();
				if (handler.acceptEnable) {
					handler.acceptEnable = false;
					AcceptResult ar = handler.acceptResult;
					byte option = ar.acceptOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						NpcQuestInfo qi = ConnPool.getQuestHandler().getNpcListQuestInfoByID(questID);
						if (qi != null) {
							qi.questState = ar.acceptQuestState;
						}
						sb.append("接受任务【").append(questDetail.questValue.questName).append("】");
						HeroMessage.getInstance().add(sb.toString());

						// NPC tip 0 or 1 keeps the list open. Otherwise the whole NPC dialogue
						// closes, an optional tip event is queued, keys are cleared, the hero's
						// command is reset, and the method returns before the row sync below.
						byte npctip = npc.getTip();
						if (npctip == 0 || npctip == 1) {
							flag = 101;
						} else {
							UserController.getInstance().destroy();
							// 如果弹出提示
							if (ar.acceptHasTip == 1) {
								EventProxy et = EventProxy.createTip(ar.acceptTip);
								EventManager.getInstance().put(et);
							}

							Keys.cleanAll();
							RoleContainer.getIns().getHero().setCommand((byte) -1);
							return;
						}
					} else {
						// Refusals show the server text in a box; state 103 goes back to the list
						// on the next confirm or back key.
						sb.append(ar.tip);
						control = new NpcMessageBox(npc, sb.toString());
						flag = 103;
					}
				}
			} else if (flag == FLAG_DOING_SUBMIT) {
				if (ConnPool.getQuestHandler().submitEnable) {
					ConnPool.getQuestHandler().submitEnable = false;
					byte option = ConnPool.getQuestHandler().submitOption;
					StringBuffer sb = new StringBuffer();
					if (option == 0) {
						// On success the quest leaves the quest stack and its selected row leaves
						// the list; the list reopens if rows remain, else the NPC dialogue closes.
						QuestStack.getInstance().remove(questDetail.questValue.questId);
						line.deleteSelected();
						sb.append('【');
						sb.append(questDetail.questValue.questName).append("】已完成");
						HeroMessage.getInstance().add(sb.toString());

						if (line.getLineCount() > 0) {
							flag = 101;
						} else {
							UserController.getInstance().destroy();
						}
					} else {
						// Option 6 shows the quest dialogue instead of the tip.
						if (option == 6) {
							sb.append(ConnPool.getQuestHandler().submitQuest.dialogue);
						} else {
							sb.append(ConnPool.getQuestHandler().submitQuest.tip);
						}
						control = new NpcMessageBox(npc, sb.toString());
						flag = 103;
					}
				}
			}

			// Rows are kept equal to the handler's count by deleting the selected row or appending
			// rows; for example, 3 rows against a count of 2 deletes one. Nothing is synced before
			// the list exists.
			if (flag == 100 || line == null) {
				return;
			}

			while (line.getLineCount() > ConnPool.getQuestHandler().getNpcListQuestsCount()) {
				line.deleteSelected();
			}

			while (line.getLineCount() < ConnPool.getQuestHandler().getNpcListQuestsCount()) {
				line.addLine();
			}
		}
	}

	public void init() {
		if (bigflag == BIGFLAG_STEAL) {
			// Ready flags are cleared before each request so a result left from an earlier request
			// is not read as this one.
			handler = ConnPool.getNpcHandler();
			handler.stealEnable = false;
			NpcShow ns = npc;
			handler.reqSteal(ns.getX(), ns.getY());
			flag = 106;
		} else {
			// 关闭菜单界面
			GameController.getInstance().setMenuBox(null);
			// 取消游戏主界面暂停状态
			GameController.getInstance().setPause(false);

			StringBuffer sb = new StringBuffer();
			sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
			sb.append(Consts.COLOR_STRING_LEFTSOFT).append("或");
			sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("确认;");
			sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
			UIUtil.initPressScroll(sb.toString());

			ConnPool.getQuestHandler().viewNpcListEnable = false;
			ConnPool.getQuestHandler().reqViewNpcList(npc.getX(), npc.getY());
			flag = 100;
		}
	}

	public void keyPressed(int key) {
		if (bigflag == BIGFLAG_QUESTLIST) {
			// Confirm on a row requests that quest's detail by its list index; lastFlag records
			// that the request came from the list.
			if (flag == 101) {
				KeyResult kr = line.keyPressed(key);
				if (kr.button == 1) {
					destroy();
				} else if (kr.button == 0) {
					NpcQuestInfo qi = ConnPool.getQuestHandler().getNpcListQuestInfo(kr.value);

					ConnPool.getQuestHandler().viewNpcDetailEnable = false;
					ConnPool.getQuestHandler().reqViewNpcDetail(npc.getX(), npc.getY(), qi.questid);
					lastFlag = flag;
					flag = 106;
				}
			} else if (flag == 110) {
				KeyResult kr = control.keyPressed(key);

				if (kr.button == 1) {
					flag = 101;
				} else if (kr.button == 0) {
					// For state 4 each confirm advances viewStep: first the goal page, then the
					// award page if the quest has one, and only then the accept request. A quest
					// without an award reaches accept on the second confirm.
					questID = questDetail.questValue.questId;
					if (questDetail.questState == 4) {
						if (viewStep == 0) {
							control = new NpcMessageBox(npc,
									MultiText.getColorString(0xf8f400, "任务目标"),
									questDetail.questValue.questTips, (byte) 0);
							viewStep++;
							return;
						} else if (viewStep == 1 && questDetail.questValue.isAward()) {
							control = new NpcMessageBox(npc,
									MultiText.getColorString(0xf8f400, "你将获得奖励"),
									questDetail.questValue.getAwardByNpc(), (byte) 0);
							viewStep++;
							return;
						}
						ConnPool.getQuestHandler().acceptEnable = false;
						ConnPool.getQuestHandler().reqAccept(npc.getX(), npc.getY(), questID);
						flag = FLAG_DOING_ACCEPT;
					} else if (questDetail.questState == 1) {
						if (viewStep == 0 && questDetail.questValue.isAward()) {
							control = new NpcMessageBox(npc,
									MultiText.getColorString(0xf8f400, "获得奖励"),
									questDetail.questValue.getAwardByNpc(), (byte) 0);
							viewStep++;
							return;
						}
						ConnPool.getQuestHandler().submitEnable = false;
						ConnPool.getQuestHandler().reqSubmit(npc.getX(), npc.getY(), questID);
						flag = FLAG_DOING_SUBMIT;
					} else {
						flag = 101;
					}
				}
			}

			// Any confirm or back on a refusal message returns to the list.
			if (flag == 103) {
				KeyResult kr = control.keyPressed(key);
				if (kr.button == 0 || kr.button == 1) {
					flag = 101;
				}
			}
		}
	}

	public void paint(Graphics g) {
		if (bigflag == BIGFLAG_STEAL) {
			if (flag == 106) {
				UIUtil.drawNetWaiting(g);
			}
		} else {
			if (flag == 100) {
				UIUtil.drawNetWaiting(g);
			} else {
				// Accept and submit waits draw the last message box with the waiting indicator
				// over it; states 101 and 106 fall through to the list.
				if (flag == 110) {
					control.draw(g);
				} else if (flag == FLAG_DOING_ACCEPT || flag == FLAG_DOING_SUBMIT) {
					control.draw(g);
					UIUtil.drawNetWaiting(g);
				} else if (flag == 103) {
					control.draw(g);
				} else {
					paintMain(g);
				}

				UIUtil.drawPressScroll(g);
				ImagesUtil.drawButtons(g);
			}
		}
	}

	private void paintMain(Graphics g) {
		line.draw(g);
	}

	/**
	 * Icon frame 0 marks state 4, frame 2 marks state 1, and frame 4 marks any other state. Text
	 * starts 13 pixels right of the icon origin, with the type name for state 4 and the state name
	 * otherwise, drawn with anchor 20 (top-left).
	 */
	public void drawLine(Graphics g, int index, int linex, int liney) {
		int fi;
		NpcQuestInfo qi = ConnPool.getQuestHandler().getNpcListQuestInfo(index);
		if (qi.questState == 4) {
			fi = 0;
		} else if (qi.questState == 1) {
			fi = 2;
		} else {
			fi = 4;
		}
		NpcShow.getAnimiQuestFlag().drawModule(g, linex, liney, fi);
		HighGraphics.clipScreen(g);
		int i = linex + 13;
		StringBuffer sb = new StringBuffer();
		sb.append(qi.questName);
		if (qi.questState == 4) {
			sb.append("(").append(QuestValue.QUEST_TYPE[qi.questType]).append(")");
		} else {
			sb.append("(").append(QuestValue.QUEST_STATE[qi.questState]).append(")");
		}
		g.drawString(sb.toString(), i, liney, 20);
	}
}
