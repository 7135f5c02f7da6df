/*
 * Animates a character drawn from one frame sheet. The current action and facing pick a row of the
 * frame table, and draw paints the current frame of that row. Facing 0 moves each action onto a
 * second set of rows, so direct has to be set before initFrame reads the row. getBattleArea
 * switches action and facing for a while to sample frame rectangles, then switches them back.
 */
package resource.animi;

import data.Rectangle;

import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.DownloadImage;

public class CondottiereAnimi extends BaseAnimi {
	public static final byte ACTION_STAND = 0;
	public static final byte ACTION_MOVE = 1;
	public static final byte ACTION_ATTACK = 2;
	public static final byte ACTION_HURT = 3;
	public static final byte ACTION_BATTLE_STAND = 8;

	private byte lastAction;
	private byte direct = 1;

	public CondottiereAnimi(DownloadAnimi animi, DownloadImage diimage) {
		super(animi, diimage);
	}

	/**
	 * Frames advance only once initAnimiRes returns true; until then this returns false.
	 */
	public boolean doing() {
		if (initAnimiRes()) {
			return changeFrame();
		}
		return false;
	}

	public void draw(Graphics g, int x, int y) {
		int tempAction = getRealAction();
		drawPos(g, (short) tempAction, tempBodyFrame, x, y);
	}
	
	/**
	 * With facing 1 the action is the row. With facing 0, stand 0, move 1, attack 2 and hurt 3
	 * become rows 4 to 7, and battle stand 8 becomes row 9.
	 */
	public int getRealAction() {
		int tempAction = action;
		// direct 0 uses the mirrored action set
		if (direct == 0) {
			if (action == ACTION_BATTLE_STAND) {
				tempAction = action + 1;
			} else {
				tempAction = action + 4;
			}
		}
		return tempAction;
	}

	public boolean changeAction(byte action) {
		return changeAction(action, direct);
	}

	/**
	 * direct is stored before initFrame so the row lookup sees the new facing; -1 selects
	 * ACTION_STAND.
	 */
	public boolean changeAction(byte action, byte direct) {
		lastAction = this.action;
		this.direct = direct;		
		
		if (action == -1) {
			this.action = CondottiereAnimi.ACTION_STAND;
			initFrame();
		} else {
			this.action = action;
			initFrame();
		}
		return true;
	}

	/**
	 * The hit box is the merge of the first move frame in both facings. The attack box uses the
	 * last attack frame facing 0 and is halved when it is wider than the hit box plus 20, so 70
	 * against 40 gives 35. Restoring goes through changeAction, which leaves frame 0 and
	 * lastAction set to ACTION_ATTACK.
	 */
	public BattleArea getBattleArea() {
		BattleArea ba = new BattleArea();
		byte oldaction = action;
		byte olddirect = direct;
		AnimiInfo animi = daAnimi.getAnimi();

		changeAction(ACTION_MOVE, (byte) 0);
		Rectangle mr1 = animi.getRectangle(getRealAction(), 0);

		changeAction(ACTION_MOVE, (byte) 1);
		Rectangle mr2 = animi.getRectangle(getRealAction(), 0);

		Rectangle mr = Rectangle.merge(mr1, mr2);
		ba.setAttackedX((short) mr.x);
		ba.setAttackedY((short) -20);
		ba.setAttackedW((short) mr.w);
		ba.setAttackedH((short) 20);
		ba.setRoleH((short) mr.h);

		changeAction(ACTION_ATTACK, (byte) 0);
		// Uses the last attack frame. bodyFrameLength is already the row length minus 1, so this
		// is the last entry of the row.
		Rectangle ar = animi.getRectangle(getRealAction(), bodyFrameLength);
		Rectangle posrect = animi.getRectangle(getRealAction(), bodyFrameLength);		
		ar = Rectangle.merge(ar, posrect);

		ba.setAttackX((short) 0);
		ba.setAttackY((short) -20);
		if (ar.w > ba.getAttackedW() + 20) {
			ar.w /= 2;
		}
		ba.setAttackW((short) ar.w);
		ba.setAttackH((short) 20);

		changeAction(oldaction, olddirect);
		return ba;
	}

	public byte getDirect() {
		return direct;
	}

	public void setDirect(byte direct) {
		this.direct = direct;
	}

	public byte getLastAction() {
		return lastAction;
	}

	/**
	 * While the animation data is not loaded, the frame fields keep their old values.
	 */
	protected void initFrame() {
		AnimiInfo animi = daAnimi.getAnimi();
		if(animi != null){
			tempBodyFrame = 0;	
			int realaction = getRealAction();
			showBodyFrame = animi.act[realaction][tempBodyFrame];
			bodyFrameLength = (short) (animi.act[realaction].length - 1);
		}
	}
}
