/*
 * Lets the player choose a setting for each faction power of one faction duty, then submit those
 * settings. init requests the power structure and the duty's current settings and shows a waiting
 * control. doing polls the handler's enable flags for replies and moves flag through 100
 * (loading), 101 (editing), 104 (confirm query) and 7 (submitting). showList keeps, for each power
 * row, the index of the chosen option; drawLine renders it, the left and right keys cycle it, and
 * reqChangeQualify sends it. Controls are popped in the reverse order they were put.
 */
package activity.faction;

import activity.Activity;
import activity.TipActivity;

import common.Consts;

import control.AnimiArrow;
import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.Waiting;
import control.line.ILineDraw;
import control.line.PoorLine;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.FactionHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.Util;

public class FactionQulifySet extends Activity implements ILineDraw {
	private CaptionBack captionBack;
	private FactionHandler handler;
	private PoorLine line;
	/**
	 * One option index per power row, parallel to handler.powerList, so the request carries option
	 * indexes, not option values.
	 */
	private byte[] showList;
	/**
	 * Flag value while the change request waits for its reply.
	 */
	private byte FLAG_DOING = 7;
	private byte dutyid;
	private String dutyname;
	
	public FactionQulifySet(byte dutyid, String dutyname){
		this.dutyid = dutyid;
		this.dutyname = dutyname;
	}

	/**
	 * Maps each default value to the index of the option whose second element equals it, so
	 * options valued 5, 10 and 20 with a default of 10 give index 1. A row with no match keeps
	 * index 0, and powerList needs at least as many rows as defaultPowerList.
	 */
	private void initShow(){
		showList = new byte[handler.defaultPowerList.length];
		for(int i=0;i<handler.defaultPowerList.length;i++){
			for(byte j=0;j<handler.powerList[i].options.length;j++){
				Integer value = (Integer)handler.powerList[i].options[j][1];
				if(value.byteValue() == handler.defaultPowerList[i]){
					showList[i] = j;
					break;
				}
			}
		}
	}
	
	public void doing(){
		if(flag == 100){			
			// Both replies must have arrived; only the check flag is cleared here, so
			// powerStructEnable stays set.
			if(handler.checkqualifyEnable && handler.powerStructEnable){				
				handler.checkqualifyEnable = false;
				// Removes the Waiting control pushed in init.
				Controls.getInstance().popup();
				initLine();
				flag = 101;
			}
		}else if(flag == FLAG_DOING){			
			if(handler.changequalifyEnable){
				handler.changequalifyEnable = false;
				// The stack now holds the query box with Waiting on top, so this pop removes
				// Waiting and the next pop removes the query.
				Controls.getInstance().popup();
				if(handler.changequalifyOption == 0){
					Controls.getInstance().popup();
					show(new TipActivity(handler.changequalifyDesc));
					flag = 101;
				}else if(handler.changequalifyOption == 1){
					Controls.getInstance().popup();
					// Option 1 rebuilds showList from defaultPowerList before the tip, so the rows
					// show the handler's values instead of the local edits.
					initShow();
					show(new TipActivity(handler.changequalifyDesc));
					flag = 101;
				}		
			}
		}
	}
	
	private void initLine(){
		initShow();
		line = new PoorLine();
		// Each row is the font height plus 8 pixels of padding.
		int lh = Util.fontHeight + 8;
		line.initLine((short)showList.length, lh, true, false, true);
		line.setLineDraw(this);
		line.setSelectedIndex((short)0);
	}
	
	public void init(){
		StringBuffer sb = new StringBuffer();
		sb.append(Consts.COLOR_STRING_UPDOWN).append("移动光标;");
		sb.append(Consts.COLOR_STRING_LEFTRIGHT).append("修改设置;");
		sb.append(Consts.COLOR_STRING_LEFTSOFT).append("确认");
		sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("返回");
		UIUtil.initPressScroll(sb.toString());
		
		captionBack = new CaptionBack();
		captionBack.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(), 36), null);
		
		handler = ConnPool.getFactionHandler();
		
		// Both requests go out together, and doing waits until both replies are flagged.
		handler.reqPowerStruct();
		handler.reqCheckQualify(dutyid);
		Controls.getInstance().put(new Waiting());
		flag = 100;
	}

	public void keyPressed(int key){
		if(flag == 101){
			this.keyPressedMain(key);
		}else if(flag == 104){
			// The query box was put on the Controls stack, so keys pass through Controls; button 0
			// sends the change and button 1 cancels it.
			KeyResult kr = Controls.getInstance().keyPressed(key);
			if(kr.button == 1){
				Controls.getInstance().popup();
				flag = 101;
			}else if(kr.button == 0){
				handler.reqChangeQualify(dutyid,showList);
				Controls.getInstance().put(new Waiting());
				flag = FLAG_DOING;
			}
		}
	}
	
	private void keyPressedMain(int key){
		if(key == 22){ // exit
			this.destroy();
			flag = 101;
		}else if(key == 0){ // previous option
			int selected = showList[line.getSelectedIndex()];
			int count = handler.powerList[line.getSelectedIndex()].options.length;
			// Adding count before subtracting keeps the result non-negative, so with 3 options
			// index 0 wraps to 2.
			int ns = (selected + count -1) % count;
			showList[line.getSelectedIndex()] = (byte)ns;
		}else if(key == 2){ // next option
			int selected = showList[line.getSelectedIndex()];
			int count = handler.powerList[line.getSelectedIndex()].options.length;
			// With 3 options index 2 wraps back to 0.
			int ns = (selected + 1) % count;
			showList[line.getSelectedIndex()] = (byte)ns;
		} else if (key == 21) { // confirm
			MessageBox.getQuery().initQuery("确认给所有【"+dutyname+"】这些权限?");
			Controls.getInstance().put(MessageBox.getQuery());
			flag = 104;
		}else{
			// Other keys, such as up and down, move the row cursor.
			line.keyPressed(key);
		}
	}
	
	public void paint(Graphics g){
		captionBack.draw(g);
		
		UIUtil.drawSmallBox(g,8, 40, 304, 174,  0x232D28, 0xFF);
		
		StringBuffer sb = new StringBuffer();
		sb.append("当前设置【" + dutyname + "】的权限");
		HighGraphics.drawString(g, sb.toString(), Consts.HALF_SW, 187 , 17, 0xFFFF00);
		// While loading, the Controls stack, which holds the Waiting control, is drawn instead of
		// the list.
		if(this.flag == 100){
			Controls.getInstance().draw(g);
		}
		if(flag == FLAG_DOING){
			line.draw(g);
			UIUtil.drawNetWaiting(g);			
		}
		
		if(flag == 101){
			line.draw(g);
		}
		
		if(flag == 104){
			line.draw(g);
			MessageBox.getQuery().draw(g);
		}
		
		UIUtil.drawPressScroll(g);
		ImagesUtil.drawButtons(g);
	}	
	
	public void drawLine(Graphics g, int index, int linex, int liney) {
		g.drawString(handler.powerList[index].name, Consts.HALF_SW - 90, liney, Graphics.LEFT | Graphics.TOP);
		String suffix = handler.powerList[index].options[showList[index]][0].toString();
		int suffixlength = Util.getStringLength(suffix, Util.MyFont);
		// The option label is centred at HALF_SW - 10 + HALF_SW / 2, and anchor 17 is HCENTER|TOP;
		// with a HALF_SW of 160 the label centres on x 230.
		int centerx = Consts.HALF_SW - 10 + Consts.HALF_SW / 2;
		g.drawString(suffix, centerx, liney,17);
		if(index == line.getSelectedIndex()){
			// The arrows sit 3 pixels outside each end of the label's measured width and 8 pixels
			// below the row top.
			AnimiArrow.getInstance().drawArrows(g, centerx - suffixlength/2 - 3, liney + 8, centerx + suffixlength/2 + 3);
		}
	}
}
