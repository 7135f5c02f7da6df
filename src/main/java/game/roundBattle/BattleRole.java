/*
 * Models one combatant in a round-based battle. It draws the role with its HP/MP bars, name, buff
 * icons and damage numbers, and it advances a per-frame state machine that plays the RoundAction
 * passed to setCastAct. doing() is the per-frame entry point: monsters and condottieres first poll
 * their downloads until downloadOver builds their animation, while users get theirs in
 * setPlayerShow. An action moves through the move, optional bow, cast, hurt, damage and homing
 * stages in actionState, and it signals completion by setting castAct.playType to 1. While the
 * action runs, the role reaches other roles through Battle's singleton and adds damage entries,
 * buffs, hurt flags and death flags to its targets.
 */
package game.roundBattle;

import common.Consts;

import data.Ability;
import data.mirror.MapPlayer;
import data.mirror.PlayerShow;
import data.roundBattle.BattleRoleInfo;
import data.roundBattle.DamageInfo;
import data.roundBattle.DamageList;
import data.roundBattle.RoundAction;
import data.skill.SkillBuff;
import data.skill.SkillDesc;

import game.world.BattleArea;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiInfo;
import resource.animi.BaseAnimi;
import resource.animi.CondottiereAnimi;
import resource.animi.DownloadAnimi;
import resource.animi.HeroAnimi;
import resource.animi.RoleAnimi;
import resource.animi.SkillAnimi;

import tool.Util;

  public class BattleRole {

	/**
	 * Values of combatType; drawRole, doing and the cast logic branch on them, and TYPE_NPC has no
	 * branch in the code shown.
	 */
	public static final byte TYPE_USER = 0;
	public static final byte TYPE_MONSTER = 1;
	public static final byte TYPE_NPC = 2;
	public static final byte TYPE_CON = 3;
	/**
	 * Outer width of the bar frame drawn by drawHpFrame; its inner fill area is 18 px, matching
	 * the *18 scale used for hpWidth and mpWidth.
	 */
	public static final int hpFrameWidth = 20;
	/**
	 * Focus animation counter, cycled 0..14 by drawFocus.
	 */
	private byte selectDick;
	public static final byte HPMP_WIDTH = 24;
	public static final byte AREA_LEFT = 0;
	public static final byte AREA_RIGHT = 1;
	/**
	 * Reference x positions of the two groups, used by doingBow to measure projectile flight
	 * distances.
	 */
	public static final int GROUP_LEFT_X = 107;
	public static final int GROUP_RIGHT_X = 235;
	public static final int GROUP_Y = 145;

	/**
	 * Stages of actionState, stepped by doingAction while castAct.playType is 0.
	 */
	public static final byte STATE_ACT_NOR = -1;
	public static final byte STATE_ACT_INIT = 0;
	public static final byte STATE_ACT_MOVE = 1;
	public static final byte STATE_ACT_CAST = 2;
	public static final byte STATE_ACT_HURT = 3;
	public static final byte STATE_ACT_DAMAGE = 4;
	public static final byte STATE_ACT_HOMING = 5;
	public static final byte STATE_ACT_BOW = 6;

	/**
	 * Values of roleState: alive roles are drawn and updated normally, dead users show a
	 * tombstone, and escaped roles are hidden.
	 */
	public static final byte STATE_ALIVE = 0;
	public static final byte STATE_DEAD = 1;
	public static final byte STATE_ESC = 2;

	/**
	 * Bit flags combined in roleAct; ACT_HURT is OR'd in and subtracted out, while ACT_DIE and
	 * ACT_LEAVE are assigned and replace every other flag.
	 */
	public static final short ACT_NORMAL = 0;
	public static final short ACT_MOVE = 1;
	public static final short ACT_FIRE = 2;
	public static final short ACT_CAST = 4;
	public static final short ACT_SPRINT = 8;
	public static final short ACT_INIT = 16;
	public static final short ACT_HURT = 32;
	public static final short ACT_DIE = 64;
	public static final short ACT_LEAVE = 128;
	public static final short ACT_BOW = 0x100;

	public byte combatType;
	/**
	 * Battle slot; values below 50 are on one side and 50 and above on the other, which decides
	 * facing, escape direction and focus image.
	 */
	byte combatIndex;
	public int maxHp;
	public int curHp;
	byte roleState;

	/**
	 * info is read for condottieres and info2 for monsters, as assigned in setInfo.
	 */
	BattleRoleInfo info, info2;
	PlayerShow playerShow;
	public DownloadImage diImage;
	public DownloadAnimi daAnimi;

	BaseAnimi animi;
	short xPos;
	short yPos;
	boolean isHurt;
	byte face;
	private static final String strOk = "ok";
	public int roleW = 20;
	public int roleH;
	short roleAct;
	public int hpWidth, mpWidth;
	public DownloadImage monsterName;
	public int maxMp, curMp;
	/**
	 * Destination of doingMove, reached in moveCount steps.
	 */
	short tarX, tarY;
	RoundAction castAct;
	/**
	 * Position captured at the moment of death so the tombstone stays where the role fell.
	 */
	private int tombStoneX, tombStoneY;
	/**
	 * Frame counter shared by the death blink in roleDoing and the escape in doEsc.
	 */
	byte escTime;
	boolean isValid;
	short sprintSize;
	short curSprintSize;
	/**
	 * Landing x for a flying skill effect or a sprint, set in doingBow.
	 */
	short finalFlyPos;
	byte hurtCount;
	byte moveCount;
	byte actionState;
	/**
	 * Home position that homing and failed escapes return to.
	 */
	short initXPos;
	short initYPos;
	boolean showRole = true;
	DamageList dmgList = new DamageList();
	Vector buffList = new Vector(5, 3);
	byte[] gamePos = new byte[2];
	boolean isFocus;
	boolean showReady = false;


	public BattleRole() {
		// Links the damage list back to its owner.
		dmgList.setBattleRole(this);

	}

	/**
	 * Users are drawn whether alive or dead, with a tombstone when dead. Monsters and condottieres
	 * are drawn only while alive, and condottieres also need showRole for their bars and buffs.
	 */
	public void drawRole(Graphics g) {
		switch (combatType) {
		case TYPE_USER:
			if (roleState == STATE_ALIVE) {
				if (showRole) {
					ImagesUtil.getAnimiShadow().drawModule(g, xPos, yPos, (byte) 1,
							3);
					if (isFocus) {
						drawFocus(g);
					}
					if (animi != null) {
						((HeroAnimi) animi).draw(g, xPos, yPos);
					}
				}
				drawRoleInfo(g);
				drawBuffList(g, 14);
				dmgList.draw(g, xPos, yPos, combatType);
			} else if (roleState == STATE_DEAD) {
				ImagesUtil.getAnimiShadow().drawModule(g, xPos, yPos, (byte) 1,
						3);
				// Shows the last frame of the tombstone animation, so it appears already settled.
				AnimiInfo
						.draw(g, ImagesUtil.animiTombStone, 0,
								ImagesUtil.animiTombStone.act[0].length - 1,
								tombStoneX, tombStoneY);

			}
			break;
		case TYPE_CON:
			if (roleState == STATE_ALIVE && showRole) {
				if (animi != null) {
					ImagesUtil.getAnimiShadow().drawModule(g, xPos, yPos, (byte) 1,
							3);
					if (isFocus) {
						drawFocus(g);
					}
					CondottiereAnimi conAnimi = (CondottiereAnimi) animi;
					conAnimi.draw(g, xPos, yPos);

				}
				drawRoleInfo(g);
				drawBuffList(g, 14);
				dmgList.draw(g, xPos, yPos, combatType);
			}
			break;
		case TYPE_MONSTER:
			if (roleState == STATE_ALIVE) {
				if (showRole) {
					if (animi != null) {
						ImagesUtil.getAnimiShadow().drawModule(g, xPos, yPos,
								info2.getShadowType(), 3);
						if (isFocus) {
							drawFocus(g);
						}
						// Monsters are drawn with their current action and body frame, not through
						// a type-specific draw method.
						animi.drawPos(g, (short) animi.getAction(),
								animi.getTempBodyFrame(), xPos, yPos);
					}
				}
				drawRoleInfo(g);
				drawBuffList(g, 14);
				dmgList.draw(g, xPos, yPos, combatType);
			}
			break;
		}

	}

	/**
	 * Stacks the bars upward from yPos - roleH: each drawHPMP returns a y 6 px higher. The level
	 * number goes 19 px left of xPos, and the name or name image sits above the bars.
	 */
	protected void drawRoleInfo(Graphics g) {
		switch (combatType) {
		case BattleRole.TYPE_USER:
			int tempY = (yPos - roleH);
			int tempX = xPos;
			// These percentage expressions divide by maxMp and maxHp, so both must be non-zero for
			// users; the drawn bar lengths come from mpWidth and hpWidth.
			tempY = drawHPMP(g, 1, ((curMp * 24) / maxMp), tempX, tempY);
			tempY = drawHPMP(g, 0, ((curHp * 24) / maxHp), tempX, tempY);
			tempX = tempX - 9;
			MapPlayer mapP = playerShow.mapPlayer;
			UIUtil.drawShuzi(g, 7, mapP.level, tempX - 10, tempY);
			tempY-=1;
			// 重置剪切区域
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			int color = Ability.getProfColor(mapP.prof);
			// Anchor 33 is HCENTER|BOTTOM. The local player's name gets a black outline through
			// drawTraceString, and other names are drawn plainly.
			if(combatIndex==Battle.getIns().myRolePos)
			UIUtil.drawTraceString(g, mapP.playerName,1,xPos,tempY,
					color, 0x0, 33);
			else{
				g.setColor(color);
				g.drawString(mapP.playerName, xPos, tempY, 33);
			}
			if (showReady) {
				int nameHalfLen = Util.MyFont.stringWidth(mapP.playerName) >> 1;
				// The "ok" marker goes to the right of the name (LEFT|BOTTOM, 36) for the
				// low-index side and to its left (RIGHT|BOTTOM, 40) for the other side, 3 px clear
				// of the name's half-width.
				if (combatIndex < 50) {
					g.drawString(strOk, xPos + nameHalfLen + 3,
							tempY + 3, 36);
				} else {
					g.drawString(strOk, xPos - nameHalfLen - 3,
							tempY + 3, 40);
				}
			}
			break;
		case BattleRole.TYPE_MONSTER:
			tempY = (yPos - roleH);
			tempX = xPos;
			// Monsters show only an HP bar, raised 2 px, with the name image centred above it.
			tempY -= 2;
			tempY = drawHPMP(g, 0, ((curHp * 24) / maxHp), tempX, tempY);
			tempX = tempX - 9;
			UIUtil.drawShuzi(g, 7, info2.getLevel(), tempX - 10, tempY);
			tempY-=2;
			// 重置剪切区域
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.drawImage(monsterName.getImg(), xPos, tempY,
					33);
			break;
		case BattleRole.TYPE_CON:
			tempY = (yPos - roleH);
			tempX = xPos;
			// The condottiere MP expression guards against maxMp being 0.
			tempY = drawHPMP(g, 1, (maxMp > 0 ? ((curMp * 24) / maxMp) : 0), tempX, tempY);
			tempY = drawHPMP(g, 0, ((curHp * 24) / maxHp), tempX, tempY);
			tempX = tempX - 9;
			UIUtil.drawShuzi(g, 7, info.getLevel(), tempX - 10, tempY);
			
					break;
		}
	}

	/**
	 * Advances the animation of every buff on the role.
	 */
	private void buffListDoing() {
		if (buffList.size() > 0) {
			int size = buffList.size();
			for (int i = 0; i < size; i++) {
				RoundBuff buff = (RoundBuff) buffList.elementAt(i);
				buff.doing();
			}
		}
	}

	/**
	 * Per-frame update order: buffs, body animation, action state machine, hurt shake, escape,
	 * damage numbers, skill effect, and then checks for homing completion and death.
	 */
	private void roleDoing() {
		buffListDoing();
		animi.doing();
		doingAction();
		doingHurt();
		// Monsters never run the escape step.
		if (combatType != TYPE_MONSTER) {
			doEsc();
		}
		dmgList.doing();
		// A true result means the skill effect has finished. The effect is released, the body
		// returns to its idle action (8 for condottieres, 0 for monsters, 1 for users), and the
		// damage is handed out to targets.
		if (skillDoing()) {
			skillAnimi = null;
			if (combatType == BattleRole.TYPE_CON) {
				animi.changeAction((byte) 8);
			} else if (combatType == BattleRole.TYPE_MONSTER) {
				animi.changeAction((byte) 0);
			} else {
				animi.changeAction((byte) 1);
			}
			actionState = STATE_ACT_HURT;
			initHurt();
		}

		// Homing ends the action once moveCount reaches 0; monsters also wait until their skill
		// effect has been released.
		if (actionState == STATE_ACT_HOMING) {
			if (combatType != TYPE_MONSTER) {
				if (moveCount == 0) {
					castAct.playType = 1;
				}
			} else {
				if (skillAnimi == null && moveCount == 0) {
					castAct.playType = 1;
				}
			}
		}

		// Death blinks the role by flipping showRole on every even escTime. At 10 the role becomes
		// STATE_DEAD and records the tombstone spot.
		if (roleAct == BattleRole.ACT_DIE) {
			escTime++;
			if (escTime % 2 == 0) {
				showRole = !showRole;
			}
			if (escTime >= 10) {
				roleAct = 0;
				roleState = STATE_DEAD;
				tombStoneX = xPos;
				tombStoneY = yPos;
				return;
			}
		}

	}

	/**
	 * Users already hold an animation from setPlayerShow. The other types keep polling download()
	 * until downloadOver assigns animi, because roleDoing calls animi without a null check.
	 */
	public void doing() {
		switch (combatType) {
		case TYPE_USER:
			roleDoing();
			break;
		case TYPE_MONSTER:
			if (animi == null) {
				download();
			} else {
				roleDoing();
			}
			break;
		case TYPE_CON:
			if (animi == null) {
				download();
			} else {
				roleDoing();
			}
			break;

		}
	}

	private void doingAction() {
		if (castAct == null) {
			return;
		}
		// actionType 0 finishes at once. Otherwise the stages run only while playType is 0;
		// actionType 1 is a skill, 2 an item and 3 an escape.
		if (castAct.actionType == 0) {
			castAct.playType = 1;
		} else if (castAct.playType == 0) {
			switch (actionState) {
			// Without ACT_INIT, initEsc gets a chance to turn an escape action into ACT_LEAVE
			// before moving.
			case STATE_ACT_NOR:
				if ((roleAct & BattleRole.ACT_INIT) != 0) {
					actionState = STATE_ACT_MOVE;
				} else {
					initEsc();
					actionState = STATE_ACT_MOVE;

				}
				break;
			case STATE_ACT_MOVE:
				if (doingMove()) {
					if (combatType == TYPE_USER) {
						isHurt = false;
					}
					// A bow action switches to the bowing animation (25 for users, 2 otherwise)
					// and positions the projectile in doingBow before casting.
					if ((roleAct & BattleRole.ACT_BOW) != 0) {
						if (combatType == TYPE_USER) {
							animi.changeAction((byte) 25);
						} else if (combatType == TYPE_CON) {
							animi.changeAction((byte) 2);
						} else if (combatType == TYPE_MONSTER) {
							animi.changeAction((byte) 2);
						}
						actionState = STATE_ACT_BOW;
						return;
					}
					actionState = STATE_ACT_CAST;

				}

				break;
			case STATE_ACT_BOW:
				if (doingBow()) {
					actionState = STATE_ACT_CAST;
				}

				break;
			case STATE_ACT_CAST:
				doingCast();
				break;
			case STATE_ACT_HURT:
				// isHurt is set by initHurt, and every role must have finished its knockback
				// before damage numbers are waited on.
				if (isHurt && Battle.getIns().rolesHurtOver()) {
					actionState = STATE_ACT_DAMAGE;
					if (combatType != TYPE_MONSTER) {
						isHurt = false;
					}
				}
				break;
			case STATE_ACT_DAMAGE:
				// Once every damage number has played, departures and deaths are applied. The role
				// then walks home in 5 steps and the homing stage ends the action.
				if (damageOver()) {
					doLeave();
					if (combatType == TYPE_MONSTER) {
						initDead();
					} else if (castAct.actionType == 1) {
						initDead();
					}
					tarX = initXPos;
					tarY = initYPos;
					moveCount = 5;
					actionState = STATE_ACT_HOMING;
				}

				break;
			case STATE_ACT_HOMING:
				doingMove();
				break;
			}

		}

	}

	/**
	 * Returns true once fewer than 5 bow frames remain, after computing where the skill effect
	 * starts and how far it flies, based on the first target. For example, with skillView 3 from
	 * the high-index side without penetration and a target at x 120, the effect flies 235 - 120 =
	 * 115 px and starts roleW left of the caster.
	 */
	private boolean doingBow() {
		boolean result;
		if (animi.getActionFramesSize() - animi.getFrame() < 5) {
			BattleRole tarRole = Battle.getIns().getRoleAt(
					castAct.targetPosition[0]);
			short skillID = castAct.skillID;
			int index = SkillDesc.getInstace().getSkillIndexAt(skillID);
			byte penetrate = SkillDesc.getInstace().penetrate[index];
			curFlySize = 0;
			finalFlyPos = tarRole.xPos;
			// Slots above 49 fire toward lower x (face 0), and the others toward higher x.
			int face = (combatIndex > 49) ? 0 : 1;
			byte skillView = SkillDesc.getInstace().skillView[index];
			switch (skillView) {

			case 3:
			case 5:
				if (face == 0) {
					if (penetrate == 0) {
						// Penetrating shots fly a fixed distance to x 20 on one side or to
						// SCREEN_W - 20 on the other, instead of stopping at the target.
						skillFlySize = GROUP_RIGHT_X - tarRole.xPos;
						skillX = xPos - roleW;
					} else {
						skillFlySize = 215;
						finalFlyPos = 20;
					}
				} else {
					if (penetrate == 0) {
						skillFlySize = tarRole.xPos - GROUP_LEFT_X;
						skillX = xPos + roleW;
					} else {
						skillFlySize = Consts.SCREEN_W - 20 - GROUP_LEFT_X;
						finalFlyPos = (short) (Consts.SCREEN_W - 20);
					}
				}
				break;
			case 4:
			case 6:
				// Area views land on the opposing group's reference x when skillTargetSelect is 2,
				// and on the target's x otherwise.
				if (SkillDesc.getInstace().skillTargetSelect[index] == 2) {
					if (face == 0) {
						skillX = GROUP_LEFT_X;
					} else {
						skillX = GROUP_RIGHT_X;
					}
				} else {
					skillX = tarRole.xPos;
				}
				break;
			}
			result = true;
		}else{
			result = false;
		}
		return result;

	}

	/**
	 * Plays the attack, cast or sprint body animation chosen by roleAct. The skill effect appears
	 * two frames before the body animation ends. At the end the body returns to idle and moves to
	 * the hurt stage, and damage is handed out immediately only when there is no skill effect;
	 * otherwise skillDoing triggers it.
	 */
	private void doingCast() {
		switch (combatType) {
		case TYPE_USER:
			// If the current user action is not an attack, action 3 starts first and the frame
			// check runs from the next tick.
			if ((roleAct & BattleRole.ACT_FIRE) != 0) {
				byte action = animi.getAction();
				if (!HeroAnimi.isAttacking(action)) {
					animi.changeAction((byte) 3);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					}
				} else {
					animi.changeAction((byte) 1);
					actionState = STATE_ACT_HURT;
					if (skillAnimi == null) {
						initHurt();
					}

				}
			} else if ((roleAct & BattleRole.ACT_CAST) != 0) {
				showRole = true;
				byte action = animi.getAction();
				// Action 25 is the bow animation set in doingAction, so a cast that followed a bow
				// continues without restarting.
				if (action != 7 && action != 25) {
					animi.changeAction((byte) 7);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					}
				} else {
					actionState = STATE_ACT_HURT;
					animi.changeAction((byte) 1);
					if (skillAnimi == null) {
						initHurt();
					}
				}

			} else if ((roleAct & BattleRole.ACT_SPRINT) != 0) {

				// A sprint needs skillAnimi to be set, because it is shown here without a null
				// check. The body then holds its last frame while skillDoing moves the role.
				byte action = animi.getAction();
				if (action != 8) {
					animi.changeAction((byte) 8);
					skillY = yPos;
					skillAnimi.setShow(true);
					skillAnimi.setContinue((byte) 1);
				} else {
					int frame = animi.getFrame();
					int size = animi.getActionFramesSize();
					if (frame == size) {
						animi.setFrame(8, size - 1);
					}
				}

			} else {
				// With none of the three flags set, the damage is handed out straight away.
				initHurt();

			}
			break;
		// Monsters use action 2 for both attack and cast and action 0 as idle.
		case TYPE_MONSTER:
			if ((roleAct & BattleRole.ACT_FIRE) != 0) {
				byte action = animi.getAction();
				if (action != 2) {
					animi.changeAction((byte) 2);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					}
				} else {
					animi.changeAction((byte) 0);
					actionState = STATE_ACT_HURT;
					if (skillAnimi == null) {
						initHurt();
					}

				}
			} else if ((roleAct & BattleRole.ACT_CAST) != 0) {
				byte action = animi.getAction();
				if (action != 2) {
					animi.changeAction((byte) 2);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					}
				} else {
					animi.changeAction((byte) 0);
					actionState = STATE_ACT_HURT;
					if (skillAnimi == null) {
						initHurt();
					}
				}
			} else if ((roleAct & BattleRole.ACT_SPRINT) != 0) {
				byte action = animi.getAction();
				if (action != 8) {
					animi.changeAction((byte) 8);
					skillY = yPos;
					skillAnimi.setShow(true);
					skillAnimi.setContinue((byte) 1);
				} else {
					int frame = animi.getFrame();
					int size = animi.getActionFramesSize();
					if (frame == size) {
						animi.setFrame(8, size - 1);
					}
				}

			} else {
				initHurt();

			}
			break;
		// Condottieres also use action 2 to act, but action 8 as idle.
		case TYPE_CON:
			if ((roleAct & BattleRole.ACT_FIRE) != 0) {
				byte action = animi.getAction();
				if (action != 2) {
					animi.changeAction((byte) 2);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					}
				} else {
					animi.changeAction((byte) 8);
					actionState = STATE_ACT_HURT;
					if (skillAnimi == null) {
						initHurt();
					}

				}
			} else if ((roleAct & BattleRole.ACT_CAST) != 0) {
				byte action = animi.getAction();
				if (action != 2) {
					animi.changeAction((byte) 2);
					return;
				}
				int frame = animi.getFrame();
				int size = animi.getActionFramesSize();
				if (frame < size) {
					if (frame == size - 2 && skillAnimi != null) {
						skillAnimi.setShow(true);
					} 
				} else {
					animi.changeAction((byte) 8);
					actionState = STATE_ACT_HURT;
					if (skillAnimi == null) {
						initHurt();
					}
				}
			} else if ((roleAct & BattleRole.ACT_SPRINT) != 0) {
				byte action = animi.getAction();
				if (action != 8) {
					animi.changeAction((byte) 8);
					skillY = yPos;
					skillAnimi.setShow(true);
					skillAnimi.setContinue((byte) 1);
				} else {
					int frame = animi.getFrame();
					int size = animi.getActionFramesSize();
					if (frame == size) {
						animi.setFrame(8, size - 1);
					}
				}

			} else {
				initHurt();

			}
			break;
		}
	}

	public void setCombatIndex(byte combatIndex) {
		this.combatIndex = combatIndex;
	}

	public byte getCombatIndex() {
		return combatIndex;
	}

	public void setCombatType(byte combatType) {
		this.combatType = combatType;
	}

	/**
	 * Sets both the maximum and current value, so the role starts at full HP; initMp does the same
	 * for MP.
	 */
	public void initHP(int hp) {
		maxHp = hp;
		curHp = hp;
	}

	public void initMp(int mp) {
		maxMp = mp;
		curMp = mp;
	}

	/**
	 * Draws a 20 px frame centred on x, 6 px above y, with its corners left open, a shaded 18×3
	 * interior, and a fill of inWidth px. It returns the frame's top y so the next bar stacks
	 * above it.
	 */
	private int drawHpFrame(Graphics g, int x, int y, int color, int inWidth) {
		int tempX1,tempX2;
		// Negative widths are clamped to 0 so fillRect gets a valid size.
		int barWidth = inWidth < 0 ? 0 : inWidth;
		int barY = y - 6;
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		tempX1 = x - 10;
		tempX2 = tempX1 + hpFrameWidth - 1;
		g.setColor(0x0);
		g.drawLine(tempX1 + 1, barY, tempX2 - 1, barY);
		g.drawLine(tempX1, barY + 1, tempX1, barY + 3);
		g.drawLine(tempX2, barY + 1, tempX2, barY + 3);
		g.drawLine(tempX1 + 1, barY + 4, tempX2 - 1, barY + 4);
		UIUtil.drawShadowFrame(g, tempX1 + 1, barY + 1, hpFrameWidth - 2, 3,
				1725345, 153);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(color);
		g.fillRect(tempX1 + 1, barY + 1, barWidth, 3);
		return barY;
	}

	/**
	 * Type 0 draws the HP bar from hpWidth; any other type draws the MP bar from mpWidth.
	 */
	private int drawHPMP(Graphics g, int type, int value, int x, int y) {
		return type == 0 ? drawHpFrame(g, x, y, 642391, hpWidth) : drawHpFrame(
				g, x, y, 807165, mpWidth);
	}

	/**
	 * Buffs (type 1) and debuffs are drawn as two icon columns 11 px apart, starting at xPos +
	 * roleW/2. A first pass counts each kind so that a column with more than two icons starts 11
	 * px higher. For example, three buffs are drawn at iconY - 11, iconY and iconY + 11.
	 */
	private void drawBuffList(Graphics g, int tempH) {
		// 画buff图标,增益与减益分两列
		byte buffSize = 0, dBuffSize = 0;
		int iconX = xPos + (roleW >> 1);
		int iconY = yPos - roleH - tempH;
		int size = buffList.size();
		for (int i = 0; i < size; i++) {
			RoundBuff buff = (RoundBuff) buffList.elementAt(i);
			short buffID = buff.getBuffID();
			byte buffType = SkillBuff.getIns().getBuffType(buffID);
			if (buffType == 1) {
				buffSize++;
			} else {
				dBuffSize++;
			}
		}
		int buffIconY = buffSize > 2 ? iconY - 11 : iconY;
		int debuffIconY = dBuffSize > 2 ? iconY - 11 : iconY;
		int buffDrawIndex = 0, debuffDrawIndex = 0;
		for (int i = 0; i < size; i++) {
			RoundBuff buff = (RoundBuff) buffList.elementAt(i);
			short buffID = buff.getBuffID();
			// Buff 8 gets no on-body animation, only its icon.
			if (buffID != 8) {
				buff.drawAnimi(g, this, xPos, yPos);
			}

			byte buffType = SkillBuff.getIns().getBuffType(buffID);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

			if (buffType == 1) {
				buffDrawIndex++;
				// 画图标
				buff.drawIcon(g, iconX, (buffDrawIndex - 1) * 11 + buffIconY,
						0x00ff00);
			} else {
				debuffDrawIndex++;
				// The debuff column moves right only when a buff column exists beside it.
				buff.drawIcon(g, buffSize > 0 ? iconX + 11 : iconX,
						(debuffDrawIndex - 1) * 11 + debuffIconY, 0xff0000);
			}
		}
	}

	/**
	 * Removes only the first buff with this ID. The break also avoids reading past the shrunken
	 * list, since size was cached before the loop.
	 */
	public void delBuff(short buffID) {
		int size = buffList.size();
		for (int i = 0; i < size; i++) {
			RoundBuff buff = (RoundBuff) buffList.elementAt(i);
			if (buff.getBuffID() == buffID) {
				buffList.removeElementAt(i);
				break;
			}
		}
	}

	private void drawFocus(Graphics g) {
		// Each of the 5 select frames shows for 3 draws, because the counter wraps at 15 and is
		// divided by 3.
		selectDick = (byte) ((selectDick + 1) % 15);
		int imgindex = selectDick / 3;
		Image img;
		// Roles on the same side as the local player get the friendly select image, and all others
		// get the enemy image.
		if ((Battle.getIns().myRolePos < 50 && combatIndex < 50)||(Battle.getIns().myRolePos >= 50 && combatIndex >= 50)) {
			img = ImagesUtil.imgNpcSelect;
		} else {
			img = Battle.getIns().imgEnemySelect;
		}
		ImagesUtil.drawAnimiSelect(g, img, imgindex, xPos, yPos);

	}

	/**
	 * Returns true when no steps remain. Each step divides the remaining distance by the remaining
	 * steps, so truncation never overshoots and the last step lands exactly. For example, from x
	 * 100 to 112 in 5 steps the positions are 102, 104, 106, 109, 112.
	 */
	private boolean doingMove() {
		boolean result;
		if (moveCount > 0) {
			int mvx = (tarX - xPos) / moveCount;
			int mvy = (tarY - yPos) / moveCount;
			xPos += mvx;
			yPos += mvy;
			moveCount--;
			result = moveCount == 0;
		}else{
			result=true;
		}
		return result;
	}

	/**
	 * Hands out the action's results. For a skill, each target gets its damage entries, a hurt
	 * flag for positive damage whose type is not 2 or 3, and its buff changes. The caster then
	 * gets its own cost, HP/MP change and buff entries. For an item, targets only get damage
	 * entries and the stage jumps straight to DAMAGE.
	 */
	private void initHurt() {
		RoundAction useMp;
		DamageInfo useMpTemp;
		DamageInfo myHp;
		DamageInfo myMp;
		DamageInfo hpLossInfo;
		DamageInfo mpLossInfo;
		isHurt = true;

		if (castAct != null) {
			if (castAct.actionType == 1) {
				RoundAction skillAct = castAct;
				for (int i = 0; i < skillAct.targetNum; i++) {
					BattleRole tarRole = Battle.getIns().getRoleAt(
							skillAct.targetPosition[i]);
					for (int j = 0; j < skillAct.damageNum[i]; j++) {
						DamageInfo damage = skillAct.damages[i][j];
						damage.isOver = false;
						tarRole.dmgList.addDamage(damage);
						// Damage types 2 and 3 do not trigger the hurt knockback.
						if (damage.damageValue > 0) {
							if (damage.damageType != 2
									&& damage.damageType != 3) {
								if ((tarRole.roleAct & BattleRole.ACT_HURT) == 0) {
									tarRole.roleAct |= BattleRole.ACT_HURT;
								}
							}

						}
					}
					for (int j = 0; j < skillAct.targetBuffNum[i]; j++) {
						// Buff state 0 adds the buff unless one with the same ID is already
						// present, and it queues a display entry of type buffID + 4; any other
						// state removes the buff.
						if (skillAct.targetBuff[i][j].getBuffState() == 0) {
							boolean found = false;
							for (int k = 0; k < tarRole.buffList.size(); k++) {
								RoundBuff buff = (RoundBuff) tarRole.buffList
										.elementAt(k);
								if (buff.getBuffID() == skillAct.targetBuff[i][j]
										.getBuffID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								DamageInfo damage = new DamageInfo();
								damage.damageType = (byte) (skillAct.targetBuff[i][j]
										.getBuffID() + 4);
								tarRole.dmgList.addDamage(damage);
								tarRole.buffList.addElement(skillAct.targetBuff[i][j]);
							}
						} else {
							tarRole.delBuff(skillAct.targetBuff[i][j]
									.getBuffID());
						}
					}
				}

				// The caster's own entries are marked isOver while target entries were reset to
				// not over. The MP cost entry is also marked not to show.
				useMp = skillAct;
				useMpTemp = useMp.useMp;
				useMpTemp.isShow = false;
				useMpTemp.isOver = true;
				myHp = skillAct.descHpDamage;
				myHp.isShow = true;
				myHp.isOver = true;
				myMp = skillAct.descMpDamage;
				myMp.isShow = true;
				myMp.isOver = true;
				hpLossInfo = skillAct.ll;
				hpLossInfo.isShow = true;
				hpLossInfo.isOver = true;
				mpLossInfo = skillAct.ml;
				mpLossInfo.isShow = true;
				mpLossInfo.isOver = true;

				// The MP cost is queued only when positive, and the other self entries only when
				// non-zero.
				if (useMpTemp.damageValue > 0) {
					dmgList.addDamage(useMpTemp);
				}
				if (myHp.damageValue != 0) {
					dmgList.addDamage(myHp);
				}
				if (myMp.damageValue != 0) {
					dmgList.addDamage(myMp);
				}
				if (hpLossInfo.damageValue != 0) {
					dmgList.addDamage(hpLossInfo);
				}
				if (mpLossInfo.damageValue != 0) {
					dmgList.addDamage(mpLossInfo);
				}

				for (int i = 0; i < skillAct.descBuffNum; i++) {
					if (skillAct.descBuff[i].getBuffState() == 0) {
						boolean found = false;
						for (int k = 0; k < buffList.size(); k++) {
							RoundBuff buff = (RoundBuff) buffList.elementAt(k);
							if (buff.getBuffID() == skillAct.descBuff[i]
									.getBuffID()) {
								found = true;
								break;
							}
						}
						if (!found) {
							DamageInfo damage = new DamageInfo();
							damage.damageType = (byte) (skillAct.descBuff[i]
									.getBuffID() + 4);
							dmgList.addDamage(damage);
							buffList.addElement(skillAct.descBuff[i]);
						}
					} else {
						delBuff(skillAct.descBuff[i].getBuffID());
					}
				}

			} else if (castAct.actionType == 2) {

				RoundAction itemAct = castAct;
				for (int i = 0; i < itemAct.targetNum; i++) {
					BattleRole tarRole = Battle.getIns().getRoleAt(
							itemAct.targetPosition[i]);
					for (int j = 0; j < itemAct.damageNum[i]; j++) {
						itemAct.damages[i][j].isOver = false;
						tarRole.dmgList.addDamage(itemAct.damages[i][j]);
					}
				}
				// Items skip the hurt stage, so isHurt is cleared and damageOver decides when the
				// action finishes.
				actionState = STATE_ACT_DAMAGE;
				isHurt = false;

			}
			hurtCount = 0;
		}
	}

	/**
	 * Only escape actions (type 3) switch the role into leaving; this replaces any other flags in
	 * roleAct.
	 */
	private void initEsc() {
		if (castAct.actionType == 3) {
			roleAct = BattleRole.ACT_LEAVE;
		}
	}

	/**
	 * A three-frame knockback: frame 1 shifts 5 px, frame 3 shifts back and clears ACT_HURT, so
	 * the role ends where it started.
	 */
	private void doingHurt() {
		if ((roleAct & BattleRole.ACT_HURT) != 0) {
			hurtCount++;
			int face = (combatIndex > 50) ? 1 : 0;
			if (hurtCount == 1) {
				if (face == 0) {
					xPos += 5;
				} else {
					xPos -= 5;
				}
			} else if (hurtCount == 3) {
				if (face == 0) {
					xPos -= 5;
				} else {
					xPos += 5;
				}
				hurtCount = 0;
				// Subtracting the flag is valid only because the enclosing check guarantees the
				// bit is set.
				roleAct -= BattleRole.ACT_HURT;
			}
		}
	}

	/**
	 * A skill is over when every target's damage list and the caster's own list are empty. An item
	 * checks only the targets. Escapes and other types count as over at once.
	 */
	private boolean damageOver() {
		boolean over = true;
		if (castAct.actionType == 1) {

			RoundAction skillAct = castAct;
			for (int i = 0; i < skillAct.targetNum; i++) {
				BattleRole tarRole = Battle.getIns().getRoleAt(
						skillAct.targetPosition[i]);
				if (tarRole.dmgList.getSize() > 0) {
					over = false;
					break;
				}
			}
			if (over) {
				if (dmgList.getSize() > 0) {
					over = false;
				}
			}
			return over;

		} else if (castAct.actionType == 2) {

			RoundAction itemAct = castAct;
			for (int i = 0; i < itemAct.targetNum; i++) {
				BattleRole tarRole = Battle.getIns().getRoleAt(
						itemAct.targetPosition[i]);
				if (tarRole.dmgList.getSize() > 0) {

					return false;
				}
			}
			return over;

		} else if (castAct.actionType == 3) {
			over = true;
		}
		return over;
	}

	/**
	 * Marks each target flagged dead, and the caster if descDead is 1, with ACT_DIE; this starts
	 * the blink-out in roleDoing.
	 */
	private void initDead() {
		RoundAction skillAct = castAct;
		for (int i = 0; i < skillAct.targetNum; i++) {
			BattleRole tarRole = Battle.getIns().getRoleAt(
					skillAct.targetPosition[i]);
			if (skillAct.targetDead[i] == 1) {
				tarRole.roleAct = BattleRole.ACT_DIE;
			}
		}
		if (skillAct.descDead == 1) {
			roleAct = BattleRole.ACT_DIE;
		}
	}

	/**
	 * Moves a flying effect (views 3 and 5) 15 px per frame away from the caster's side and
	 * returns true on arrival. When 15 px or less remain, it snaps to finalFlyPos; for example, a
	 * 115 px flight takes 7 steps to 105 and then lands.
	 */
	private boolean skillMove() {
		if (skillAnimi != null && skillAnimi.isShow()) {
			RoundAction skillAct = castAct;
			int index = SkillDesc.getInstace().getSkillIndexAt(
					skillAct.skillID);
			byte skillView = SkillDesc.getInstace().skillView[index];
			if (skillView == 3
					|| skillView == 5) {
				int temp = 15;
				if (combatIndex > 49) {
					if (curFlySize + temp >= skillFlySize) {
						skillX = finalFlyPos;
						curFlySize = (short) skillFlySize;
						return true;
					}
					skillX -= temp;
					curFlySize += temp;
				} else {
					if (curFlySize + temp >= skillFlySize) {
						skillX = finalFlyPos;
						curFlySize = (short) skillFlySize;
						return true;
					} else {
						skillX += temp;
						curFlySize += temp;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves the role itself 15 px per frame across sprintSize and snaps to finalFlyPos on the last
	 * step. The skill effect's x follows the role.
	 */
	private boolean doSprint() {
		int temp = 15;
		if (combatIndex > 49) {
			if (curSprintSize + temp >= sprintSize) {
				xPos = finalFlyPos;
				curSprintSize = sprintSize;
				skillX = xPos;
				return true;
			} else {
				xPos -= temp;
				curSprintSize += temp;
				skillX = xPos;
			}
		} else {
			if (curSprintSize + temp >= sprintSize) {
				xPos = finalFlyPos;
				curSprintSize = sprintSize;
				skillX = xPos;
				return true;
			}
			xPos += temp;
			curSprintSize += temp;
			skillX = xPos;

		}
		return false;
	}

	/**
	 * Skill effect state: drawing position, total and travelled flight distance, and the effect
	 * animation, which skillDoing releases once it reports completion.
	 */
	int skillX;
	int skillY;
	int skillFlySize;
	short curFlySize;
	SkillAnimi skillAnimi;

	/**
	 * Steps the skill effect through its actions: 0 plays once and advances, 1 flies or plays and
	 * advances, and 2 ends the effect. Returns true when the effect is finished, so roleDoing can
	 * release it and hand out the damage.
	 */
	private boolean skillDoing() {
		if (skillAnimi != null && skillAnimi.isShow()) {
			boolean animiShow = skillAnimi.doing();
			int index = skillAnimi.getActionIndex();
			switch (index) {
			// In the opening action the effect plays once, and it advances to the next action when
			// doing() reports it has stopped showing.
			case 0:
				skillAnimi.setIsContinue((byte) 0);
				if (!animiShow) {
					byte action = skillAnimi.getAction();
					action++;
					skillAnimi.changeAction(action);
				}

				break;
			case 1:
				RoundAction skillAct = castAct;
				int temp = SkillDesc.getInstace().getSkillIndexAt(
						skillAct.skillID);
				byte skillView = SkillDesc.getInstace().skillView[temp];
				// Flying views keep action 1 looping until skillMove arrives, then advance; if
				// there is no further action, the effect ends here.
				if (skillView == 3
						|| skillView == 5) {
					skillAnimi.setIsContinue((byte) 1);

					if (skillMove()) {

						byte action = skillAnimi.getAction();
						action++;
						if (action < skillAnimi.getDaAnimi().getAnimi().actNum) {

							skillAnimi.changeAction(action);
						} else {
							return true;
						}
					}

				} else {
					skillAnimi.setIsContinue((byte) 0);
					if (!animiShow) {
						byte action = skillAnimi.getAction();
						action++;
						skillAnimi.changeAction(action);
					}
				}
				break;
			// In the closing action a sprint (view 2) keeps looping while the role runs; other
			// views end when the animation stops showing.
			case 2:
				if(castAct==null){
					return true;
				}
				RoundAction action = castAct;
				temp = SkillDesc.getInstace().getSkillIndexAt(action.skillID);
				if (SkillDesc.getInstace().skillView[temp] == 2) {
					skillAnimi.setIsContinue((byte) 1);
					if (doSprint()) {
						if (combatType == TYPE_USER) {
							animi.changeAction((byte) 1);
						} else if (combatType == TYPE_MONSTER) {
							animi.changeAction((byte) 0);
						} else if (combatType == TYPE_CON) {
							animi.changeAction((byte) 8);
						}
						// After a sprint the role snaps straight back to its home position, with
						// no homing walk.
						xPos = initXPos;
						yPos = initYPos;

						return true;
					}
				} else {
					skillAnimi.setIsContinue((byte) 0);
					if (!animiShow) {
						return true;
					}
				}

				break;
			}
		}

		return false;
	}

	private void doEsc() {
		if ((roleAct & BattleRole.ACT_LEAVE) != 0) {
			escTime++;
			// An escape steps 2 px away on ticks 1 and 2, toward lower x for slots below 50. On
			// tick 5 it resolves: success hides the role as escaped, failure puts it back home.
			// Either way the action ends.
			if (escTime < 3) {
				if (combatIndex < 50) {
					xPos -= 2;
				} else {
					xPos += 2;
				}
			} else if (escTime == 5) {
				roleAct = 0;
				if (castAct.escSuccess == 1) {
					showRole = false;
					isFocus=false;
					roleState = BattleRole.STATE_ESC;
					doLeave();
				} else {
					xPos = initXPos;
					yPos = initYPos;
				}
				escTime = 0;
				castAct.playType = 1;
			}
		}
	}

	/**
	 * Marks every role listed in the action's leave positions as escaped and hides it.
	 */
	private void doLeave() {
		if (castAct != null) {
			for (int i = 0; i < castAct.leaveCount; i++) {
				BattleRole role = Battle.getIns().getRoleAt(castAct.leavePos[i]);
				role.roleState = STATE_ESC;
				role.showRole = false;
			}
		}

	}

	/**
	 * Kept separate from drawRole so the caller can draw skill effects in their own layer.
	 */
	public void drawSkillAnimi(Graphics g) {
		if (skillAnimi != null && skillAnimi.isShow()) {
			skillAnimi.drawSkillAnimi(g, skillX, skillY);
		}
	}

	/**
	 * The state machine starts on this action while its playType is 0.
	 */
	public void setCastAct(RoundAction roundAction) {
		castAct = roundAction;
	}

	/**
	 * Builds the user's hero animation from its appearance data and computes the bar widths on an
	 * 18 px scale. combatIndex, initHP and initMp must have been called first, and maxHp and maxMp
	 * must be non-zero.
	 */
	public void setPlayerShow(PlayerShow playerShow) {
		this.playerShow = playerShow;

		HeroAnimi spAnimi = new HeroAnimi();
		// A hand state of 3 marks a ranged weapon on the animation.
		if (playerShow.itemPicValue.stateHand == 3) {
			spAnimi.setRangeWeapon(true);
		}
		spAnimi.setBody(playerShow.mapPlayer.race, playerShow.mapPlayer.prof,
					playerShow.mapPlayer.gender, playerShow.head);
		spAnimi.setPos(playerShow.itemPicValue);
		BattleArea area = spAnimi.getBattleArea();
		roleH = area.getRoleH();
		// Heroes on the low-index side use face 1, which is the opposite of the mapping
		// downloadOver uses for monsters and condottieres.
		face = (byte) ((combatIndex < 50)?1:0);
		if (face==0) {
			spAnimi.setDirect((byte) 0);
		} else {
			spAnimi.setDirect((byte) 1);
		}

		// For example, curHp 50 of maxHp 200 gives 50 * 18 / 200 = 4 px of fill.
		hpWidth = (curHp * 18) / maxHp;
		mpWidth = curMp * 18 / maxMp;

		spAnimi.changeAction((byte) 1);
		animi = spAnimi;
	}

	/**
	 * Depends on combatType already being set. Monsters keep the data in info2 and queue their
	 * animation, sprite image and name image, while condottieres keep it in info and queue an
	 * image and animation keyed by their type; other types are ignored.
	 */
	public void setInfo(BattleRoleInfo info) {
		switch (combatType) {
		case TYPE_MONSTER:

			info2 = info;
			daAnimi = new DownloadAnimi(
					true,
					(byte) 2,
					String.valueOf(info
							.getAnimiID()));
			diImage = new DownloadImage(true, (byte) 3, info.getPicID() + IResCallback.FILE_SUFFIX[0]);
			monsterName = new DownloadImage(true, (byte) 12, info.monsterImgNameID + IResCallback.FILE_SUFFIX[0]);

			break;
		case TYPE_CON:
			this.info = info;
			diImage = new DownloadImage(true, (byte) 19, info.getConType()
					+ IResCallback.FILE_SUFFIX[0]);
			daAnimi = new DownloadAnimi(true, (byte) 18,
					String.valueOf(info.getConType()));
			break;
		}
	}

	/**
	 * Polled from doing() each frame until every resource reports downloaded, then builds the
	 * animation once through downloadOver.
	 */
	public void download() {
		switch (combatType) {
		case TYPE_MONSTER:
			daAnimi.download(false);
			diImage.download(false);
			monsterName.download(false);
			if (daAnimi.isDownloaded() && diImage.isDownloaded()
					&& monsterName.isDownloaded()) {
				downloadOver();
			}
			break;
		case TYPE_CON:
			diImage.download(false);
			daAnimi.download(false);
			if (diImage.isDownloaded() && daAnimi.isDownloaded()) {
				downloadOver();
			}
			break;
		}

	}

	/**
	 * Builds the animation from the downloaded data and takes the bar height from its battle area.
	 * Facing and bar widths are set the same way for both types, and MP width is computed only
	 * when maxMp is positive.
	 */
	public void downloadOver() {
		switch (combatType) {
		case TYPE_MONSTER:
			RoleAnimi spriteAnimi = RoleAnimi.createRoleAnimi(daAnimi, diImage);
			animi = spriteAnimi;

			BattleArea area = animi.getBattleArea();
			roleH = area.getRoleH();
			face = (byte) ((combatIndex < 50)?0:1);
			if (face==0 ) {
				spriteAnimi.setDirect((byte) 0);
			} else {
				spriteAnimi.setDirect((byte) 1);
			}
			hpWidth = (curHp * 18) / maxHp;
			if (maxMp > 0) {
				mpWidth = curMp * 18 / maxMp;
			}
			break;
		case TYPE_CON:
			CondottiereAnimi conAnimi = new CondottiereAnimi(daAnimi, diImage);
			animi = conAnimi;
			BattleArea conArea = animi.getBattleArea();
			roleH = conArea.getRoleH();
			face = (byte) ((combatIndex < 50)?0:1);
			if (face==0 ) {
				conAnimi.setDirect((byte) 0);
			} else {
				conAnimi.setDirect((byte) 1);
			}
			// Condottieres start in action 8, which this class also uses as their idle action.
			conAnimi.changeAction((byte) 8);
			hpWidth = (curHp * 18) / maxHp;
			if (maxMp > 0) {
				mpWidth = curMp * 18 / maxMp;
			}
			break;
		}
	}
}
