/*
 * Lets the player pick their chat color from a 4x4 grid of presets or from four custom slots, and
 * edit a slot's red, green and blue bytes. Setting.colorValues holds the color in use at index 0
 * and the custom slots at 1 to 4. flag selects the state: 101 grid, 107 custom slot row, 108 RGB
 * editor, 110 number entry, and 106 or 111 while waiting for the server's reply to a use or set
 * request. doing polls handler.colorsetEnable; an empty colorsetTip on a use reply commits the
 * color and closes the screen, and any other tip is shown before going back to lastFlag. doing
 * also repeats a held key after 200 ms while adjusting a byte.
 */
package activity.user.interaction;

import activity.Activity;
import activity.TipActivity;
import activity.user.sys.Setting;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.Waiting;
import control.grid.Grid;
import control.grid.IGridDraw;
import control.input.NumInput;

import data.ClipImage;

import javax.microedition.lcdui.Graphics;

import module.CaptionBack;

import net.ConnPool;
import net.lorrarix.ChatHandler;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

public class ColorSet extends Activity implements IGridDraw {
	private Grid grid;
	/**
	 * One preset per grid cell; the grid's selected id indexes this array directly.
	 */
	private int[] colors = new int[16];
	private CaptionBack caption;
	/**
	 * index is the custom slot, 1 to 4, in Setting.colorValues; inputindex is the editor row, 0
	 * red, 1 green, 2 blue.
	 */
	private byte index=1,inputindex=0;
	/**
	 * Per slot bytes stored low byte first: [0] blue, [1] green, [2] red, so row inputindex maps
	 * to element 2-inputindex.
	 */
	private int[][] inputvalues=new int[4][3];
	/**
	 * Set by an up/down byte change; enables the held-key repeat in doing and is cleared on key
	 * release.
	 */
	private boolean isReleased;
	private String hintString="方向键移动光标调整颜色值,中间键输入数值(0~255)";
	private MultiText hintText=MultiText.parse(hintString, Util.MyFont, 280);
	public ColorSet() {
		colors[0] = 16776960;
		colors[1] = 16679734;
		colors[2] = 8404995;
		colors[3] = 16711680;
		colors[4] = 10040268;
		colors[5] = 16738047;
		colors[6] = 16515709;
		colors[7] = 10027008;

		colors[8] = 8421375;
		colors[9] = 65280;
		colors[10] = 686336;
		colors[11] = 253;
		colors[12] = 8191999;
		colors[13] = 8355336;
		colors[15] = 16777215;		
	}

	public void init() {
		caption = new CaptionBack();
		caption.setCaption(new ClipImage(ImagesUtil.getAnimiCaption(),45),null);
		grid = new Grid();
		grid.init(21,70, 70, 15, 4, 4, (byte) 16);
		grid.setSelectedID(0);
		grid.setGridDraw(this);
		StringBuffer sb = new StringBuffer();
		sb.append(Consts.COLOR_STRING_DIRECT).append("选择颜色;");
		sb.append(Consts.COLOR_STRING_MIDDLESOFT).append("自定义;");
		sb.append(Consts.COLOR_STRING_LEFTSOFT).append("确认;");
		sb.append(Consts.COLOR_STRING_RIGHTSOFT).append("退出");
		UIUtil.initPressScroll(sb.toString());
		ImagesUtil.setAnimiValue(0, 3, 1, 0);
		flag = 101;

	}

	/**
	 * Fetched once when the object is built and used for every request and reply.
	 */
	ChatHandler handler = ConnPool.getChatHandler();

	public void keyPressed(int key){
		if(flag==101){
			if(key==1){
				// Key 1 on a cell 12 to 15, the grid's last row, moves focus to the custom slots
				// instead of the grid.
				if(grid.getSelectedID()>11){
					grid.setFocus(false);
					flag=107;
					return;
				}
			}else if(key==21){
				// The reply flag is cleared before the request so doing waits for this reply;
				// lastFlag records whether the grid or a slot supplied the color.
				handler.colorsetEnable = false;
				handler.reqColorUse(colors[grid.getSelectedID()]);
				Controls.getInstance().put(new Waiting());
				lastFlag = flag;
				flag = 106;
				return;
			}
			KeyResult kr=grid.keyPressed(key);
			if(kr.button==1){
				destroy();
			}
		}else if(flag==107){
			if(key==3){
				grid.setFocus(true);
				flag=101;
			}else if(key==22){
				destroy();
			}else if(key==0){
				// Slot index wraps within 1 to 4.
				index--;
				if(index<1)
					index=4;
			}else if(key==2){
				index++;
				if(index>4)
					index=1;
			}else if(key==5){
				for(byte i=0;i<3;i++){
					// Splits the slot color into bytes, e.g. 0x123456 gives [0]=0x56, [1]=0x34,
					// [2]=0x12.
					inputvalues[index-1][i]=Setting.colorValues[index]>>(i*8)&255;
				}
				flag=108;
				return;
			}
			else if(key==21){
				handler.colorsetEnable = false;
				handler.reqColorUse(Setting.colorValues[index]);
				Controls.getInstance().put(new Waiting());
				lastFlag = flag;
				flag=106;
			}
		}else if(flag==108){
			if(key==22){
				flag=107;
			}else if(key==1){
				inputindex++;
				// Row index wraps within 0 to 2.
				if(inputindex>2)
					inputindex=0;
			}else if(key==3){
				inputindex--;
				if(inputindex<0)
					inputindex=2;
			}else if(key==0){
				isReleased=true;
				// Byte values are clamped to 0..255 on each step.
				inputvalues[index-1][2-inputindex]--;
				if(inputvalues[index-1][2-inputindex]<0)
					inputvalues[index-1][2-inputindex]=0;
			}else if(key==2){
				isReleased=true;
				inputvalues[index-1][2-inputindex]++;
				if(inputvalues[index-1][2-inputindex]>255)
					inputvalues[index-1][2-inputindex]=255;
			}else if(key==5){
				NumInput.getInstance().init(inputvalues[index-1][2-inputindex], 255, (byte)0);
				Controls.getInstance().put(NumInput.getInstance());
				flag=110;
			}else if(key==21){
				// Option reset to -1 so doing stores the slot only when the reply sets it to 0.
				handler.colorsetOption = -1;
				handler.colorsetEnable = false;
				int color=0;
				// Rebuilds the color as red<<16 + green<<8 + blue, e.g. bytes [0x56,0x34,0x12]
				// give 0x123456.
				color+=inputvalues[index-1][2]<<16&0xff0000;
				color+=inputvalues[index-1][1]<<8&0xff00;
				color+=inputvalues[index-1][0];
				handler.reqColorSet((byte)(index-1), color);
				Controls.getInstance().put(new Waiting());
				lastFlag = flag;
				flag = 111;
			}
		}else if(flag==110){
			KeyResult kr=Controls.getInstance().keyPressed(key);
			if(kr.button==1){
				Controls.getInstance().popup();
				flag=108;
			}else if(kr.button==0){
				Controls.getInstance().popup();
				// The number input was started with a maximum of 255, so the entered value fits
				// one byte.
				inputvalues[index-1][2-inputindex]=kr.value;
				flag=108;
			}
		}
	}

	public void doing() {
		KeyEvent ke=Keys.getCurrent();
		// A key held over 200 ms after a byte change is fed to keyPressed again every frame.
		if(!ke.released&&System.currentTimeMillis()-ke.pressTime>200&&isReleased){
			keyPressed(ke.keyCode);
		}else if(ke.released){
			isReleased=false;
		}
		if(flag==106){
			if(handler.colorsetEnable){
				handler.colorsetEnable=false;
				if(handler.colorsetTip.length()==0){
					if (lastFlag == 101) {
						// Success: the chosen grid or slot color becomes the color in use.
						Setting.colorValues[0] = colors[grid.getSelectedID()];
					}else if(lastFlag ==107){
						Setting.colorValues[0] = Setting.colorValues[index];
					}
					Controls.getInstance().popup();
					destroy();
				}else{
					Controls.getInstance().popup();
					show(new TipActivity(handler.colorsetTip));
					flag=lastFlag;
				}
			}
		}else if(flag==111){
			if(handler.colorsetEnable){
				handler.colorsetEnable=false;
				// The slot keeps its old value unless the reply reports option 0.
				if(handler.colorsetOption==0){
					int color=0;
					color+=inputvalues[index-1][2]<<16&0xff0000;
					color+=inputvalues[index-1][1]<<8&0xff00;
					color+=inputvalues[index-1][0];
					Setting.colorValues[index]=color;
				}
				Controls.getInstance().popup();
				show(new TipActivity(handler.colorsetTip));
				flag=lastFlag;
			}
		}
	}

	public void drawGrid(Graphics g, boolean selected, int index, int x, int y) {

	}

	public void drawGridSelected(Graphics g, int index, int x, int y) {
		if (grid.isFocus())
			ImagesUtil.drawSelectedRect(g, x, y, 69, 14);
	}

	public void drawGridBackground(Graphics g, boolean selected, int index,
			int x, int y) {
		HighGraphics.fillRect(g, x, y, 69, 14, colors[index]);
	}

	public void paint(Graphics g) {
		caption.draw(g);
		UIUtil.drawSmallBox(g, 13, 40,
				294, 162, 2305320, 255);
		ImagesUtil.getAnimiCaption().drawModule(g, 25, 50, 47, 20);
		grid.draw(g);
		HighGraphics.drawRect(g, 18, 67, grid.getWidth() + 5, 130, 2, 2,
				16777215);
		if (flag == 101 || flag == 106) {
			HighGraphics.drawRect(g, 25, 132, Util.fontWidth * 5,
					Util.fontHeight, colors[grid.getSelectedID()]);
			HighGraphics.drawString(g, "颜色预览", Util.fontWidth / 2 + 25,132, colors[grid.getSelectedID()]);
		}else if(flag==107||flag==106){
			HighGraphics.drawRect(g, 25, 132, Util.fontWidth * 5,
					Util.fontHeight, Setting.colorValues[index]);
			HighGraphics.drawString(g, "颜色预览", Util.fontWidth / 2 + 25,132, Setting.colorValues[index]);
		}
		ImagesUtil.getAnimiCaption().drawModule(g, 176, 135, 46, 20);
		HighGraphics.fillRect(g, 231, 135, 69, 15,Setting.colorValues[0]);
		HighGraphics.fillRect(g, 21, 132+Util.fontHeight+2, grid.getWidth(), 2,0);
		ImagesUtil.getAnimiCaption().drawModule(g, 25, 132+Util.fontHeight+5, 48, 20);
		for(byte i=0;i<4;i++){
			HighGraphics.fillRect(g, 25+i*60, 132+Util.fontHeight+20, 59, 15,Setting.colorValues[i+1]);
		}
		if(flag==107){
			ImagesUtil.drawSelectedRect(g, 25+(index-1)*60, 132+Util.fontHeight+20, 59, 15);
		}
		UIUtil.drawPressScroll(g);
		if(flag==108||flag==110||flag==111){
			UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W,Consts.SCREEN_H, 1712158, 191);
			HighGraphics.fillRect(g, 15, 43, 290, 160, 0);
			HighGraphics.drawRect(g, 12, 40, 295, 185, 2, 2, 16777215);
			UIUtil.drawShadowFrame(g, 55, 57, 230, 6, 0xff0000, 255);
			UIUtil.drawShadowFrame(g, 55, 92, 230, 6, 0xff00, 255);
			UIUtil.drawShadowFrame(g, 55, 127, 230, 6, 0xff, 255);
			for(byte i=0;i<3;i++){
				ImagesUtil.getAnimiCaption().drawModule(g, 25, i*35+55, i+49);
				// Marker on a 230 pixel bar at value*230/256, e.g. 255 gives 229 and 128 gives
				// 115.
				HighGraphics.fillRect(g, 55+inputvalues[index-1][2-i]*230/256, i*35+55+2-3, 2, 13,16371082);
				if(i==inputindex){
					ImagesUtil.drawArrow(g, 2, 45-ImagesUtil.changeValue, i*35+55);
					ImagesUtil.drawArrow(g, 3, 289+ImagesUtil.changeValue, i*35+55);
					// The arrows move by changes each frame and reverse every changeCount frames.
					ImagesUtil.changeTime++;
					if(ImagesUtil.changeTime==ImagesUtil.changeCount){
						ImagesUtil.changes*=-1;
						ImagesUtil.changeTime = 0;
					}
					ImagesUtil.changeValue += ImagesUtil.changes;
				}
			}
			// Preview of the color being edited, built the same way as in the set request.
			int color=0;
			color+=inputvalues[index-1][2]<<16&0xff0000;
			color+=inputvalues[index-1][1]<<8&0xff00;
			color+=inputvalues[index-1][0];
			HighGraphics.fillRect(g, 55, 145, 70, 15,color);
			HighGraphics.fillRect(g, 14, 170, 291, 2, 16777215);
			HighGraphics.clipScreen(g);
			hintText.draw(g, 20, 175, Util.fontHeight+3, 16777215);
			ImagesUtil.drawButtonOK(g, 15, 280);
			ImagesUtil.drawButtonBack(g, 222, 280);
		}
		// Drawn last so Waiting, number input and tip controls appear over the screen.
		Controls.getInstance().draw(g);
	}

}
