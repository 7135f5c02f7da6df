/*
 * Holds one buff on a battle role as read from a packet, with its icon and optional animation.
 * read() decodes the buff and, for state 0, looks up draw settings and starts the downloads.
 * doing() builds the animation once both downloads finish and then steps it. drawAnimi() and
 * drawIcon() render the buff.
 */
package game.roundBattle;

import common.Consts;

import data.skill.SkillBuff;

import game.role.logic.BufferLogic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.animi.BuffAnimi;
import resource.animi.DownloadAnimi;

public class RoundBuff {

	private short buffID;
	private byte buffState;
	private short buffTime;
	/** 渲染buff在人物的哪个位置 0-中 1-头顶 2-脚底*/
	private byte drawPos;
	/** true画动画 false 不画 */
	private boolean showAnimi;
	private Image iconImg;
	private DownloadImage downloadImage;
	private DownloadAnimi downloadAnimi;
	/** 绘制过程中需要的动画 */
	private BuffAnimi animi;
	/** 每4次doing换一帧 */
	private byte changeFrame;

	/**
	 * Fields are read in the order state byte, ID short, time short; only state 0 sets up the icon
	 * and animation.
	 */
	public void read(Packet pk) {
		buffState = pk.decodeByte();
		buffID = pk.decodeShort();
		buffTime = pk.decodeShort();
		if(buffState == 0) {
			drawPos = SkillBuff.getIns().getDrawPosition(buffID);
			showAnimi = SkillBuff.getIns().getUseAnimi(buffID);
			// Buff IDs are 1-based indexes into the shared icon array.
			iconImg = BufferLogic.buffImgs[buffID-1];
			if(showAnimi) {
				if (buffID > 5 && buffID < 9)//6~8号buff使用BufferLogic中预置的图片和动画
				{
					// buffID - 6 maps IDs 6 to 8 onto slots 0 to 2.
					downloadImage  = BufferLogic.diImages[buffID-6];
					downloadAnimi  = BufferLogic.daAnimis[buffID-6];
					if(download())
						createBuffAnimi();
				}
				else
				{
					downloadImage  = new DownloadImage(true,(byte) 17,String.valueOf(buffID)+IResCallback.FILE_SUFFIX[0]);
					downloadAnimi = new DownloadAnimi(true,(byte) 16,String.valueOf(buffID));
					if(download())
						createBuffAnimi();
				}
			}
		}
	}
	
	public boolean download()
	{
		downloadImage.download(false);
		downloadAnimi.download(false);
		// Returns true only when both the image and the animation data are present, since the
		// animation is built from the two together.
		return downloadImage.isDownloaded()&&downloadAnimi.isDownloaded();
	}
	
	private void createBuffAnimi()
	{
		animi = BuffAnimi.createBuffAnimi(downloadAnimi, downloadImage);
		animi.setShow(true);
		changeFrame = 0;
	}
	
	public void doing() {
		if(showAnimi) {
			// If the downloads were still pending at read time, the animation is built on the
			// first tick after both finish.
			if(animi == null)
			{
				if(downloadImage.isDownloaded() && downloadAnimi.isDownloaded())
					createBuffAnimi();
			}
			else
			{
				changeFrame++;
				if(changeFrame == 4)
				{
					animi.doing();
					changeFrame = 0;
				}
			}
		}
	}

	public void drawAnimi(Graphics g,BattleRole br,int x,int y) {
		if(showAnimi && animi != null && animi.isShow()) {
			int role_h = br.roleH;
			// Offsets are measured from the role's foot point y. With roleH 60 the buff draws at
			// y-30 for the centre, y-68 above the head and y-15 near the feet; any other drawPos
			// draws nothing.
			switch (drawPos) {
			case 0:
				animi.drawBuffAnimi(g, x, y - (role_h >> 1));
				break;
			case 1:
				animi.drawBuffAnimi(g, x, y - role_h - 8);
				break;
			case 2:
				animi.drawBuffAnimi(g, x, y - (role_h >> 2));
				break;
			}
		}
	}

	public void drawIcon(Graphics g,int drawX,int drawY,int borderCol) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(borderCol);
		// 10x10 border with the icon inset by one pixel.
		g.drawRect(drawX, drawY, 10, 10);
		// A missing icon is loaded once and stored in the shared array, so other buffs with this
		// ID reuse it.
		if(iconImg==null){
			BufferLogic.buffImgs[buffID-1] = ImagesUtil.createImage("buff",buffID);
			iconImg = BufferLogic.buffImgs[buffID-1];
		}
		g.drawImage(iconImg, drawX+1, drawY+1, Graphics.LEFT|Graphics.TOP);
	}

	public short getBuffID() {
		return buffID;
	}

	public byte getBuffState() {
		return buffState;
	}

	public short getBuffTime() {
		return buffTime;
	}
}
