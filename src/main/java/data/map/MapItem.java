/*
 * Holds one pickable map object received from the server and draws it over the map. read decodes
 * it from a Packet. draw and isInScreen place it using the camera offsets of MapLayout. delete,
 * setCanAction and refresh switch whether it is shown and whether it can be acted on.
 */
package data.map;

import activity.user.sys.Setting;

import adapter.Adapters;

import common.Consts;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.Packet;

import resource.DownloadImage;
import resource.ImagesUtil;

import tool.HighGraphics;

public class MapItem {
	
	public static final int WIDTH = 16;
	public static final int HEIGHT = 16;
	
	private byte itemX;
	private byte itemY;
	private String itemName;
	private String itemDesc;
	private String itemAction;
	private boolean exist;
	private byte canAction;
	private byte canDisappear;
	private String imgFile;
	private Image imgName;
	private DownloadImage downloadImage;
	
	/** Vertical bounce offsets of the selection marker, one per frame */
	public static byte[] SELECT_DICK = {0, 0, 0, 2, 2, 2, 4, 4, 4, };
	private byte selectDick;
	
	/**
	 * Fields are decoded in a fixed wire order, so this order must match the sender exactly; any
	 * nonzero exist byte makes the item visible.
	 */
	public static MapItem read(Packet packet){
		MapItem mi = new MapItem();
		
		mi.itemX = packet.decodeByte();
		mi.itemY = packet.decodeByte();
		mi.itemName = packet.decodeString();
		mi.itemDesc = packet.decodeString();
		mi.itemAction = packet.decodeString();
		byte temp = packet.decodeByte();
		mi.exist = (temp != 0);
		mi.canAction = packet.decodeByte();
		mi.canDisappear = packet.decodeByte();

		mi.imgFile = packet.decodeString();
		// The name image bytes are consumed even when the length is zero, which keeps the packet
		// position aligned for later fields; only a nonzero length produces an image.
		short imgnamelength = packet.decodeShort();
		byte[] imgBytes = packet.decodeBytes(imgnamelength);
		if(imgnamelength != 0){
			mi.imgName = Image.createImage(imgBytes, 0, imgnamelength);
		} else {
			mi.imgName = null;
		}
		
		mi.downloadImage = new DownloadImage(false, (byte) 21, mi.imgFile);
		
		return mi;
	}
	
	/**
	 * Acting on the item always disables further actions, but the item is hidden only when
	 * canDisappear is 1.
	 */
	public void delete(){
		canAction = 0;
		if (canDisappear == 1){
			exist = false;
		}
	}
	
	private MapItem(){}
	
	public String getItemAction() {
		return itemAction;
	}
	public String getItemDesc() {
		return itemDesc;
	}
	public String getItemName() {
		return itemName;
	}
	public byte getItemX() {
		return itemX;
	}
	public byte getItemY() {
		return itemY;
	}

	public void drawShadow(Graphics g, int oldXby4, int oldYby4){
	}
	
	/**
	 * oldXby4 and oldYby4 are map pixels. The image is anchored bottom-centre, 8 px to the right
	 * of them, after the camera offset is subtracted to get screen space.
	 */
	public void draw(Graphics g, int oldXby4, int oldYby4){
		if (exist){
			int drawX = oldXby4;
			int drawY = oldYby4;
			
			drawX += 8;
			drawX -= MapLayout.getInstance().getCameraOffX();
			drawY -= MapLayout.getInstance().getCameraOffY();
			downloadImage.draw(g, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
			
			if (canAction == 1) {
				// show name, selection marker and tip while the hero touches the item
				if( RoleContainer.getIns().getHero().getCollisionRect().collision(itemX << 4, itemY << 4, WIDTH, HEIGHT) ){
					
					// Lifts the anchor one tile so the name, marker and tip sit above the item.
					drawY -= HEIGHT;
					
					// Resets the clip to the whole game area so the name, marker and tip are not
					// cut by a clip left from earlier drawing.
					g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
					
					if (imgName != null) {
						g.drawImage(imgName, drawX, drawY - 1, Graphics.BOTTOM | Graphics.HCENTER );
					}
					
					// Advances one entry per draw call and wraps after the ninth, so each offset
					// of 0, 2 and 4 px lasts three frames.
					selectDick = (byte) ((selectDick + 1) % SELECT_DICK.length);
					
					// The marker sits 6 px left of the anchor and 36 px above the lifted drawY,
					// plus the bounce offset.
					HighGraphics.drawImage(g, ImagesUtil.getImgMapItemSelect(), 
							(drawX - 6), SELECT_DICK[selectDick] + (drawY - 18 - 18), 0, 0, 13, 12);
					
					if(Setting.openActionTip == 1){
						if(Adapters.isN5300){
							ImagesUtil.drawPickUpTip(g, drawX, drawY - 36);
						}else{
							HighGraphics.drawImage(g, ImagesUtil.getImgPickupTip(), drawX, drawY - 36, 0, 0, 78, 14, 17);
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Converts the item's 16x16 tile rectangle to screen coordinates and tests it against the game
	 * area; a hidden item is never reported on screen.
	 */
	public boolean isInScreen(){
		if (exist){
			int drawX = ( (int)itemX<<4 ) - MapLayout.getInstance().getCameraOffX();
			int drawY = ( (int)itemY<<4 ) - MapLayout.getInstance().getCameraOffY();
			
			if (Consts.RECT_GAME.collision(drawX, drawY, WIDTH, HEIGHT)){
				return true;
			}
		}
		return false;
	}
	
	public byte getCanAction() {
		return canAction;
	}

	/**
	 * Only the value 1 makes a hidden item reappear; other values leave visibility as it is.
	 */
	public void setCanAction(byte canAction) {
		this.canAction = canAction;
		if (this.canAction == 1){
			exist = true;
		}
	}	

	/**
	 * Unlike setCanAction, this always makes the item visible, whatever the value.
	 */
	public void refresh(byte canaction){
		this.canAction = canaction;
		exist = true;
	}
	
}
