/*
 * Represents a map role tied to a PlayerShow: it walks along AiRoutes, animates with a HeroAnimi,
 * and draws its name, its relation icon and a focus prompt above itself. The static fields
 * focusSelect and focusPlayer are shared by every instance. When focusSelect is false, the first
 * instance whose drawShadow finds it qualifies sets it to true and takes focus. Later calls on any
 * instance then skip selection until focusSelect is set back to false. drawShadow sets presstip
 * and isSelect, which drawUpper reads, so drawShadow should run first in a frame. setPlayerShow
 * must be called before drawing.
 */
package game.role;

import activity.user.PlayerTouch;
import activity.user.sys.Setting;

import data.Rectangle;
import data.mirror.PlayerShow;

import game.GameController;
import game.RoleContainer;
import game.role.AI.AiLogic;
import game.role.AI.AiRoutes;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;
import resource.animi.HeroAnimi;

import tool.HighGraphics;
import tool.Util;

public class MirrorRole extends Role {
	private static AnimiModules animiMirrorFocus = new AnimiModules();
	private static AnimiModules animiRelation;
	//高亮显示
	private byte selectDick;
	private boolean presstip;
	private boolean isSelect;
	public static boolean focusSelect;

	/**
	 * Countdown of idle frames; while it is positive, the idle animation does not advance.
	 */
	private short standDick;
	
	private PlayerShow playerShow;
	public static PlayerShow focusPlayer;
	
	public void setPlayerShow(PlayerShow playerShow) {
        this.playerShow = playerShow;
    }
	
	static{
		// drawUpper uses modules 0 to 5 directly as the shortcut key value, so the key must be in
		// range; it draws modules 6, 8 and 7 around the key module.
		animiMirrorFocus.setModule(new short[][]{{0,13,7,10},{8,13,7,10},{16,13,7,10},{39,13,7,10},{24,13,7,10},{31,13,8,10}
				,{0,0,7,13},{7,0,7,13},{14,0,37,13}});
		animiMirrorFocus.img = ImagesUtil.createImageOfUI("mirrorfocus");
		
		animiRelation = new AnimiModules();
		// Module 0 is drawn for relation 1 and module 1 for any larger relation.
		animiRelation.setModule(new short[][]{{15,0,13,13},{0,0,15,16}});
		animiRelation.img = ImagesUtil.createImageOfUI("relation");
	}
	
	public MirrorRole() {
		setType((byte) 5);
		aiRoutes = new AiRoutes(this);
		aiLogic = new AiLogic(this, null, aiRoutes);
		this.animi = new HeroAnimi();
	}

	public void drawShadow(Graphics g) {
		if (Setting.showShadow == 1) {
			ImagesUtil.getAnimiShadow().drawModule(g, screenX, screenY, 1, 3);
		}
		
		// Reset on every call, so the prompt only shows in frames where this instance takes focus.
		presstip = false;
		if (!focusSelect) {
			isSelect = false;
			if (GameController.getInstance().getCurrentFlag() == 1) {
				Rectangle rect = RoleContainer.getIns().getHero().getCollisionRect();
				// The test box is 24 wide and 32 tall, centred on x and rising from y. Focus also
				// needs shortcut key 5 to be assigned.
				if (rect.collision(this.getX() - 12, this.getY() - 32, 24, 32) && Setting.getShortcutKey(5) != -1) {
					focusSelect = true;
				}
			} else {
				if (PlayerTouch.getPlayerShow() != null 
						&& PlayerTouch.getPlayerShow().mapPlayer.roleID == playerShow.mapPlayer.roleID) {
					focusSelect = true;
				}
			}
			if (focusSelect) {
				presstip = true;
				focusPlayer = playerShow;
				// For example, 14 wraps to 0 and gives frame 0, while 5 becomes 6 and gives frame
				// 2.
				selectDick = (byte) ((selectDick + 1) % 15);
				int imgindex = selectDick / 3;
				ImagesUtil.drawAnimiSelect(g, ImagesUtil.imgNpcSelect, imgindex,
						screenX, screenY - 3);
				isSelect = true;
			}
		}
	}

	public void draw(Graphics g) {
		((HeroAnimi) animi).draw(g, screenX, screenY);
	}

	public void doing() {
		// When the route step returns true, the role switches to the idle command -1.
		if (this.aiRoutes.doing()) {
			this.setCommand((byte) -1);
		}
		doCommand();
	}
	
	private void doCommand() {
		switch (command) {
		case -1:
			HeroAnimi spAnimi = (HeroAnimi) animi;
			// The first idle call only switches to action 0. Later calls count standDick down. At
			// zero, each call has a 1 in 2 chance to advance a frame, and a wrap to frame 0 starts
			// another 80-call pause.
			if (spAnimi.getAction() != 0) {
				spAnimi.changeAction((byte) 0);
			} else {
				if(standDick>0){
					standDick--;
				}	
				if (standDick==0) {
					int ran = Util.getRnd(2);
					if (ran == 0) {
						animi.doing();
						if (animi.getFrame() == 0) {
							standDick = 80;
						}
					}
				}
			}
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			spAnimi = (HeroAnimi) animi;
			int action = animi.getAction();
			// Walking forces action 2. Commands 0 and 2 also reapply it when the animation's
			// direction is not 1 or 0 respectively.
			if (action != 2) {
				spAnimi.changeAction((byte) 2, directionFace);
			}
			if (command == 0) {//转向
				if (spAnimi.getDirect() != 1) {
					spAnimi.changeAction((byte) 2, directionFace);
				}
			} else if (command == 2) {
				if (spAnimi.getDirect() != 0) {
					spAnimi.changeAction((byte) 2, directionFace);
				}
			}
			// Mirrors move at the hero's move speed, not at their own.
			byte moveSpeed = RoleContainer.getIns().getHero().getData().getSpeed_move();
			roleMove(moveSpeed);
			spAnimi.doing();
			break;
		default:
			break;
		}
	}

	//绘制名称
	public void drawUpper(Graphics g) {
		// Each label is stacked upward from 48 above the feet: 20 more for the name, then the
		// relation module's height, then the font height minus one for the prompt.
		int sy = screenY - 48;
		if (Setting.showPlayerName == 1) {
			sy -= 20;
			HighGraphics.clipScreen(g);
			if (playerShow != null && playerShow.mapPlayer != null && playerShow.mapPlayer.playerName != null) {
				boolean redname = playerShow.mapPlayer.redName == 1 ? true : false;
				
				if (redname) {
					UIUtil.drawTraceString(g, playerShow.mapPlayer.playerName, isSelect ? 1 : 0, screenX, sy, 0xff0000,
							0x511817, 17);
					// The boss flag is placed just left of the centred name, half the name width
					// from screenX.
					ImagesUtil.animiBossFlag.drawModule(
									g,
									screenX - Util.getStringLength(playerShow.mapPlayer.playerName, Util.MyFont) / 2 - 1,
									sy + 1, 0, 24);
				} else {
					UIUtil.drawTraceString(g, playerShow.mapPlayer.playerName, isSelect ? 1 : 0, screenX, sy, 0xccff99,
							0x99, 17);
				}
			}
		}
		
		if (playerShow != null && playerShow.mapPlayer != null) {
			byte relation = playerShow.mapPlayer.relation;// 关系
			if (relation > 0) {
				int tx = screenX;
				int i = (relation == 1) ? 0 : 1;
				// For relation 2, module 1 is used, so sy rises by its height of 16.
				sy -= animiRelation.getModule()[i][3];
				animiRelation.drawModule(g, tx, sy, i, 17);
			}
		}
		if (presstip && Setting.openActionTip == 1 && Setting.getShortcutKey(5) != -1) {
			int tx = screenX - 30;
			sy -= (Util.fontHeight - 1);
			animiMirrorFocus.drawModule(g, tx, sy, 6);
			tx += 8;
			int keyIndex = Setting.getShortcutKey(5);
			animiMirrorFocus.drawModule(g, tx, sy, keyIndex);
			// Moves past the key glyph by its own width plus one; key 5, which is 8 wide, advances
			// 9.
			tx += animiMirrorFocus.getModule()[keyIndex][2] + 1;
			animiMirrorFocus.drawModule(g, tx, sy, 8);
			tx += 37;
			animiMirrorFocus.drawModule(g, tx, sy, 7);
		}
	}
	
	protected void calcPhyFightWait(int ias) {
	}

	/**
	 * Releases the animation and detaches playerShow. drawUpper checks for null, so the name and
	 * relation icon stop drawing afterwards.
	 */
	public void delete() {
		HeroAnimi heroAnimi = (HeroAnimi) animi;
		heroAnimi.clean();
		playerShow = null;
	}
	
	public PlayerShow getPlayerShow() {
		return playerShow;
	}

	public void roleMove(byte speedMove) {
		this.aiRoutes.roleMove(speedMove);
	}
}
