/*
 * Runs the faction territory totem screen in one of two modes chosen by bigflag: offering items at
 * the NPC's map position, or viewing the offering ranking there. Each mode clears the matching
 * handler enable flag, sends a request keyed by the NPC's coordinates, and leaves doing to poll
 * for the reply. flag tracks the state: 100 waiting, 101 list shown, 103 tip, 104 confirm query
 * and 106 offering sent. A reply with a nonzero option carries a description, which is shown as a
 * tip instead of a list.
 */
package activity.faction;

import activity.Activity;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.line.ILineBottom;
import control.line.ILineCaption;
import control.line.ILineDraw;
import control.line.ListLine;
import control.npcquest.NpcQuestList;

import data.ClipImage;
import data.map.NpcShow;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.AthlHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

public class FactionTotem extends Activity implements ILineDraw,ILineCaption,ILineBottom {
	public static final byte BIGFLAG_DEVOTE = 0;//献祭
	public static final byte BIGFLAG_VIEW = 1;//查看
	private NpcQuestList devoteList;
	private AthlHandler handler;
	private ListLine list;
	
	public FactionTotem(byte bigflag){
		this.bigflag = bigflag;
	}

	public void init(){
		handler = ConnPool.getAthlHandler();
		if(bigflag == BIGFLAG_DEVOTE){
			// Clearing the flag before the request keeps an earlier reply from being taken as this
			// one.
			handler.factionDevoteListEnable = false;
			handler.reqFactionDevoteList(npc.getX(), npc.getY()); 
			flag = 100;
		}else if(bigflag == BIGFLAG_VIEW){
			handler.factionMapDevoteEnable = false;
			handler.reqFactionMapDevote(npc.getX(), npc.getY());
			flag = 100;
		}
	}
	
	public void keyPressed(int key) {
		if(bigflag == BIGFLAG_DEVOTE){
			if(flag == 101){
				KeyResult kr = devoteList.keyPressed(key);
				if(kr.button == 0){
					// The confirmation text is built from the selected row's required item count
					// and the offering item name.
					StringBuffer sb = new StringBuffer();
					sb.append("你需要将").append(handler.factionDevoteListItemCount[devoteList.getSelectedIndex()])
						.append("个【").append(handler.factionDevoteListName).append("】献祭给领地图腾，确认继续么？");
					MessageBox.getQuery().initQuery(sb.toString());
					flag = 104;
				}else if(kr.button == 1){
					this.destroy();
				}
			}else if(flag == 104){
				// The query box is not on the Controls stack, so keys go straight to it.
				KeyResult kr = MessageBox.getQuery().keyPressed(key);
				if(kr.button == 0){
					handler.factionDevoteEnable = false;
					handler.reqFactionDevote(npc.getX(), npc.getY(), handler.factionDevoteListItemID[devoteList.getSelectedIndex()]);
					// State 106 waits for the offering reply, which doing turns into a tip.
					flag = 106;
				}else if(kr.button == 1){
					flag = 101;
				}
			}else if(flag == 103){
				KeyResult kr = MessageBox.getTip().keyPressed(key);
				if(kr.button == 1){
					// A tip over a loaded list returns to it; a tip shown because the list request
					// failed closes the screen, since there is no list to go back to.
					if(handler.factionDevoteListOption == 0){
						flag = 101;
					}else{
						this.destroy();
					}
				}
			}
		}else if(bigflag == BIGFLAG_VIEW){
			if(flag == 101){
				KeyResult kr = list.keyPressed(key);
				if(kr.button == 1){
					this.destroy();
				}
			}else if(flag == 103){
				KeyResult kr = MessageBox.getTip().keyPressed(key);
				if(kr.button == 1){
					
					this.destroy();
				}
			}
		}
	}

	public void doing() {		
		if(bigflag == BIGFLAG_DEVOTE){
			if(handler.factionDevoteListEnable){
				handler.factionDevoteListEnable = false;
				if(handler.factionDevoteListOption == 0){
					// The row count comes from the reply, and drawLine reads the item names by row
					// index.
					devoteList = new NpcQuestList(npc,handler.factionDevoteListCount);
					devoteList.setLineDraw(this);
					flag = 101;
				}else{
					MessageBox.getTip().initTip(handler.factionDevoteListDesc);
					flag = 103;
				}
			}	
			if(handler.factionDevoteEnable){
				handler.factionDevoteEnable = false;	
				MessageBox.getTip().initTip(handler.factionDevoteDesc);
				flag = 103;
			}
		}else if(bigflag == BIGFLAG_VIEW){
			if(handler.factionMapDevoteEnable){
				handler.factionMapDevoteEnable = false;
				if(handler.factionMapDevoteOption == 0){
					list = new ListLine();
					// The list takes its row count from the reply; the caption and bottom
					// callbacks add the column headings and the player's own rank.
					list.initLine(handler.factionMapDevoteCount, true, true, 1, true);
					list.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(),56));
					list.setLineDraw(this);
					list.setLineCaption(this);
					list.setLineBottom(this);
					flag = 101;
				}else{
					MessageBox.getTip().initTip(handler.factionMapDevoteDesc);
					flag = 103;
				}		
			}
		}
	}

	public void paint(Graphics g) {
		if(bigflag == BIGFLAG_DEVOTE){
			if(flag == 100){
				UIUtil.drawNetWaiting(g);
			}else{
				// devoteList exists only when the list reply succeeded, so it is drawn only for
				// option 0; the query, the waiting sign or the tip is drawn on top.
				if(handler.factionDevoteListOption == 0){
					devoteList.draw(g);
					UIUtil.drawPressKey(g);
				}
				if(flag == 104){
					MessageBox.getQuery().draw(g);
				}else if(flag == 106){
					UIUtil.drawNetWaiting(g);
				}else if(flag == 103){
					MessageBox.getTip().draw(g);
				}
			}
		}else if(bigflag == BIGFLAG_VIEW){
			if(flag == 100){
				UIUtil.drawNetWaiting(g);
			}else if(flag == 103){
				MessageBox.getTip().draw(g);
			}else{
				UIUtil.drawShadowFrame(g,0, 0, Consts.SCREEN_W, Consts.SCREEN_H,0x604C6B, 0xBF);
				UIUtil.drawBox(g,4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);	
				list.draw(g);
				UIUtil.drawPressKey(g);
			}
		}
	}

	public void drawLine(Graphics g, int index, int linex, int liney) {
		if(bigflag == BIGFLAG_DEVOTE){
			// Shifts the quest flag down by half the gap between the font height and 16 to centre
			// it in the row.
			NpcShow.getAnimiQuestFlag().drawModule(g, linex, liney + (Util.fontHeight - 16) / 2, 2);
			HighGraphics.clipScreen(g);
			HighGraphics.drawString(g, handler.factionDevoteListItemName[index], linex + 13, liney, 0xFFFFFF);
		}else if(bigflag == BIGFLAG_VIEW){
			// Rank is the row index plus 1.
			HighGraphics.drawString(g,(index + 1) +"", linex, liney, 0xFFD700);
			// The race value is reduced by 1 to give the camp icon index, so race 1 selects icon
			// 0; the icon sits 16 pixels left of the name column.
			ImagesUtil.drawWarCampIcon(g, linex+ 60-16, liney + (Util.fontHeight - 15) / 2, (byte)(handler.factionMapDevoteItemRace[index] - 1));
			HighGraphics.drawString(g, handler.factionMapDevoteItemName[index], linex + 60, liney,0xFFD700);
			HighGraphics.drawString(g, handler.factionMapDevoteItemCount[index]+"", linex + 200, liney, 0xFFD700);
		}
	}

	public void drawLineCaption(Graphics g, int x, int y) {
		AnimiModules am = ImagesUtil.getAnimiLineCaption();
		// The heading modules sit at the same x offsets, 0, 60 and 200, as the rank, name and
		// count columns in drawLine.
		am.drawModule(g, x, y, 16);
		am.drawModule(g, x + 60, y, 11);
		am.drawModule(g, x + 200, y, 36);
	}

	public void drawLineBottom(Graphics g, int x, int y) {
		// The player's own row is drawn only for a positive rank; a rank of 0 or less draws
		// nothing.
		if(handler.factionMapDevoteMeRank > 0){
			HighGraphics.drawString(g, handler.factionMapDevoteMeRank +"", x, y, 0xFFD700);
			HighGraphics.drawString(g, handler.factionMapDevoteMeName, x + 60, y,0xFFD700);
			HighGraphics.drawString(g, handler.factionMapDevoteMeCount +"", x + 200, y, 0xFFD700);
		}
	}
}
