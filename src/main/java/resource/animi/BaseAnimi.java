/*
 * Tracks playback of one animation: the current action, the index within that action and the frame
 * number shown. Animation data comes from a DownloadAnimi and the image from a DownloadImage.
 * Frame updates do nothing until the animation is available, and drawing waits until both
 * downloads are done. Subclasses define how actions change and what one doing step does.
 */
package resource.animi;

import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.DownloadImage;

public abstract class BaseAnimi {
	protected short showBodyFrame;// 当前展示的帧
	// 当前动作的最后帧序号
	protected short bodyFrameLength;
	protected byte action;// 当前动作编号
	protected short tempBodyFrame;// 当前动作内的帧序号

	// ------------------------------
	protected DownloadAnimi daAnimi;
	protected DownloadImage diImage;

	public BaseAnimi(DownloadAnimi daAnimi, DownloadImage diImage) {
		this.daAnimi = daAnimi;
		this.diImage = diImage;
		initAnimiRes();
	}

	protected BaseAnimi() {
	};

	public boolean initAnimiRes() {
		return daAnimi.isDownloaded() && diImage.isDownloaded();
	}

	/** 重置为当前动作的第一帧 */
	protected void initFrame() {
		// The action field must already hold a valid row of act, or the lookup throws.
		AnimiInfo animi = daAnimi.getAnimi();
		if (animi != null) {
			tempBodyFrame = 0;
			showBodyFrame = animi.act[action][tempBodyFrame];
			bodyFrameLength = (short) (animi.act[action].length - 1);
		}
	}

	public abstract boolean changeAction(byte action);

	public abstract boolean doing();

	/**
	 * The action is set before initFrame, so showBodyFrame and bodyFrameLength come from the new
	 * action's row.
	 */
	public void setFrame(int action, int frame) {
		// ------------------
		// 逻辑层
		this.action = (byte) action;
		// ------------------
		// 影像层
		initFrame();
		// showBodyFrame is not updated here. It still names the action's first frame until
		// changeFrame or setTempBodyFrame runs.
		tempBodyFrame = (short) frame;
	}

	private boolean checkAnimi() {
		return daAnimi.isDownloaded() && diImage.isDownloaded();
	}

	public void drawPos(Graphics g, short tempAction, short tempFrame,
			int tempX, int tempY) {
		if (checkAnimi()) {
			final AnimiInfo animi = daAnimi.getAnimi();
			// The frame index is clamped at the action's end inside AnimiInfo.draw.
			AnimiInfo.draw(g, animi, diImage.getImg(), tempAction, tempFrame,
					tempX, tempY);
		}
	}

	public boolean changeFrame() {
		AnimiInfo animi = daAnimi.getAnimi();
		if (animi != null) {

			// Wraps around: with bodyFrameLength 2 the index runs 0, 1, 2, 0. The method returns
			// false on every path.
			if (tempBodyFrame < bodyFrameLength) {
				tempBodyFrame++;
			} else {
				tempBodyFrame = 0;
			}
			if (tempBodyFrame < animi.act[action].length) {
				showBodyFrame = animi.act[action][tempBodyFrame];
			}
		}
		return false;
	}

	public byte getAction() {
		return action;
	}

	public int getActionFramesSize() {
		return bodyFrameLength;
	}

	public int getFrame() {
		return tempBodyFrame;
	}

	public boolean isLastFrame() {
		return tempBodyFrame == bodyFrameLength;
	}

	public DownloadImage getDiImage() {
		return diImage;
	}

	public DownloadAnimi getDaAnimi() {
		return daAnimi;
	}
	public void setTempBodyFrame(short tempBodyFrame){
		this.tempBodyFrame=tempBodyFrame;
		AnimiInfo animi = daAnimi.getAnimi();
		// Before the download only tempBodyFrame is kept. An index out of range still throws.
		if (animi != null) {
			showBodyFrame = animi.act[action][tempBodyFrame];
		}
	}
	public short getTempBodyFrame(){
		return tempBodyFrame;
	}

	public abstract BattleArea getBattleArea();

}
