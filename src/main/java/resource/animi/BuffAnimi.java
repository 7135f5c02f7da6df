/*
 * Plays a buff effect on top of the role animation, with visibility, finish and continuation flags
 * plus a draw position byte. Each doing call advances one frame, and drawBuffAnimi draws only
 * while the show flag is set.
 */
package resource.animi;

import javax.microedition.lcdui.Graphics;

import resource.DownloadImage;

public class BuffAnimi extends RoleAnimi {
	private byte drawPosition;

	private boolean isOver;
	private boolean isShow;
	private boolean isContinue;

	public BuffAnimi(DownloadAnimi daAnimi, DownloadImage diImage) {
		super(daAnimi, diImage);
	}

	public static BuffAnimi createBuffAnimi(DownloadAnimi daAnimi,
			DownloadImage diImage) {
		BuffAnimi buffAnimi = new BuffAnimi(daAnimi, diImage);
		return buffAnimi;
	}

	public byte getDrawPosition() {
		return drawPosition;
	}

	public void setDrawPosition(byte drawPosition) {
		this.drawPosition = drawPosition;
	}

	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}

	public boolean isShow() {
		return isShow;
	}

	public boolean doing() {
		// This local hides the field, so doing never changes what isContinue() returns.
		boolean isContinue;
		// changeFrame wraps the index back to 0 after the last frame, so the false branch runs
		// only when tempBodyFrame was set beyond bodyFrameLength from outside, for example through
		// setFrame.
		if (tempBodyFrame <= bodyFrameLength) {
			changeFrame();
			isContinue = true;
		} else {
			tempBodyFrame = 0;
			isContinue = false;
		}
		return isContinue;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public void drawBuffAnimi(Graphics g, int x, int y) {
		if (isShow) {
			drawPos(g, action, tempBodyFrame, x, y);
		}
	}

	public boolean isContinue() {
		return isContinue;
	}

	public void setContinue(boolean isContinue) {
		this.isContinue = isContinue;
	}

}
