/*
 * Drives the hero role each tick and each frame. doing() counts down timers, cools skills, runs
 * auto-fight AI and automatic potion use, follows an auto route, applies the current command,
 * updates buffs and regenerates HP and MP, while draw, drawShadow and drawUpper render the result.
 * keyPressed turns direction, attack, skill and touch input into a command value plus an animation
 * action. keyReleased and stopAt put movement back into waiting. The shared command field selects
 * the state: -1 waits, 0 to 3 move, 5 is a physical attack, ROLE_SPRINT sprints and 101 casts.
 * checkAlive switches the hero to the tombstone state once HP reaches zero.
 */
package game.role;

import activity.user.MainMenu;

import adapter.SkillsList;

import com.morefuntek.MainController;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import data.Ability;
import data.Rectangle;
import data.RoleData;
import data.buff.Buff;
import data.item.BagItems;
import data.item.EquipItems;
import data.item.ItemPicValue;
import data.item.ItemValue;
import data.map.ExitMap;
import data.map.MapLayout;
import data.skill.SkillAni;
import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.GameController;
import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;
import game.message.HeroMessage;
import game.message.TopMessage;
import game.role.AI.AiLogic;
import game.role.AI.AiRoutes;
import game.role.logic.BufferLogic;
import game.role.logic.SkillLogic;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.animi.AnimiInfo;
import resource.animi.HeroAnimi;

import tool.RmsSetting;

/**
 * 主角 -- 只有一个，较复杂，处理较多
 */
public class RoleHero extends SpriteRole {
	public static final byte CLOSE_AUTO = 1;
	public static final byte OPEN_AUTO = 0;
	public static final byte PAT_SIZE = 12;
	public static final byte EYE_SIZE = 12;
	public static final byte SPRINT_SPEED = 10;
	/**
	 * Command value for the sprint state; doingCommand only advances its animation until the last
	 * frame, and keyPressed ignores all input while it is active.
	 */
	public static final byte ROLE_SPRINT = 100;

	/**
	 * Milliseconds stored by setBossPKTime and counted down in doing() by
	 * MainController.intervalTime; canBossPK is true only once it reaches 0.
	 */
	public static final int TIME_PK_WAIT = 3000;
	public static final int TIP_TIME = 60000;

	private int id;
	/**
	 * Set by AutoCheckRoad when aiRoutes accepts a target, and cleared in doing() once
	 * aiRoutes.doing() reports the route finished.
	 */
	private boolean autoCheckRoad = false;
	private Rectangle collisionRect = new Rectangle();// 碰撞区域
	private Ability ability;
	/**
	 * Idle delay: the stand animation advances only while this is 0, and it is set to 80 when the
	 * animation wraps to frame 0, pausing 80 ticks between idle loops.
	 */
	private short standDick;// 站立时
	/**
	 * Tombstone frame counter; each tombstone frame is shown for 3 draw calls (frame =
	 * tombstoneDick / 3).
	 */
	public byte tombstoneDick;
	/**
	 * Time of the last regeneration step in restoreHpMp, in System.currentTimeMillis units.
	 */
	private long lastRestoreTime;
	private boolean die;

	/**
	 * Run-without-holding mode started by a double tap; while set, keyReleased does not stop
	 * movement, and roleMove clears it when a move leaves the position unchanged.
	 */
	private boolean autoRun;

	private ItemPicValue itemPicValue;

	public static final byte DISPLAY_TIME_BASE = 4;

	public static final byte FIGHT_TIME_BASE = 4;

	private int heroflagDick;

	private AnimiInfo animiUpgrade;

	/**
	 * 0 means no upgrade effect, 1 means drawUpper is playing animiUpgrade, 2 means it finished
	 * and the animation is dropped.
	 */
	private int upgradeStep;

	private int upgradeDick;

	private int jinbi;
	private int yuanbao;
	private int jinquan;

	private boolean autoFight;
	/**
	 * Set true at each doing() and consumed by the next draw, which then bumps verifyDrawDick, so
	 * draws count only once per logic tick.
	 */
	public boolean verifyEnable;// 是否可以验证了

	public byte verifyMoveDick, verifyDrawDick, verifyDoingDick;

	private int pkWaitTime;

	/**
	 * Milliseconds until another "potion used up" message may be shown; 0 allows the next one.
	 */
	private int tipTime;

	private int credit;
	private int consumeScore;
	private int factionCredit;// 军团战功
	private int arenascore;// 竞技积分

	/**
	 * @return the credit
	 */
	public int getCredit() {
		return credit;
	}

	/**
	 * @param credit
	 *            the credit to set
	 */
	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getConsumeScore() {
		return consumeScore;
	}

	public void setConsumeScore(int consumeScore) {
		this.consumeScore = consumeScore;
	}

	/**
	 * @return the factionCredit
	 */
	public int getFactionCredit() {
		return factionCredit;
	}

	/**
	 * @param factionCredit
	 *            the factionCredit to set
	 */
	public void setFactionCredit(int factionCredit) {
		this.factionCredit = factionCredit;
	}

	/**
	 * @return the arenascore
	 */
	public int getArenascore() {
		return arenascore;
	}

	/**
	 * @param arenascore
	 *            the arenascore to set
	 */
	public void setArenascore(int arenascore) {
		this.arenascore = arenascore;
	}

	/**
	 * AiRoutes is built first because AiLogic takes it as an argument.
	 */
	public RoleHero() {
		aiRoutes = new AiRoutes(this);
		aiLogic = new AiLogic(this, this, aiRoutes);
		skillLogic = new SkillLogic(this);
		die = false;
		autoRun = false;
		bufferLogic = new BufferLogic(this);
	}

	/** 是否已经启动了寻路指令 */
	public boolean isAutoCheckRoad() {
		return autoCheckRoad;
	}

	public void setAutoCheckRoad(boolean npccheckroad) {
		autoCheckRoad = npccheckroad;
	}

	/**
	 * Turns on route following only when aiRoutes accepts the map target; otherwise the flag stays
	 * as it was.
	 */
	public void AutoCheckRoad(int x, int y) {
		if (aiRoutes.checkAutoRoute(x, y)) {
			autoCheckRoad = true;
		}
	}

	/**
	 * Resets fight state so the hero starts without a pending attack or combo.
	 */
	public void initHeroActions() {
		cleanFight();
		cleanFightWait();
		setContinueFight(false);
	}

	/**
	 * Builds the HeroAnimi only when none exists, from the ability's race, profession, gender and
	 * head, in action 2 facing directionFace; die is reset even when an animation already exists.
	 * getAbility() must be set first.
	 */
	public void initAnimi() {
		die = false;
		if (animi == null) {
			byte race = getAbility().race;
			byte prof = getAbility().prof;
			byte head = getAbility().head;
			byte sex = getAbility().gender;
			HeroAnimi spAnimi = new HeroAnimi();
			spAnimi.setBody(race, prof, sex, head);
			spAnimi.changeAction((byte) 2, directionFace);
			animi = spAnimi;
			setShow(true);
		}
	}

	/**
	 * True once the tombstone counter is on its last frame; with 4 frames in act[0] that is
	 * tombstoneDick 11, since 11 + 1 >= 12.
	 */
	public boolean isDieLastFrame() {
		return tombstoneDick + 1 >= ImagesUtil.animiTombStone.act[0].length
				* 3;
	}

	@Override
	public final void draw(Graphics g) {
		if (die) {
			AnimiInfo.draw(g, ImagesUtil.animiTombStone, 0, tombstoneDick
					/ 3, screenX, screenY);
			// Stops incrementing at the last frame so the tombstone stays on it instead of running
			// past the frame table.
			if (tombstoneDick + 1 < ImagesUtil.animiTombStone.act[0].length
					* 3) {
				tombstoneDick++;
			}
			// The verify handshake is consumed in both branches, so dead frames still count as
			// draws.
			if (verifyEnable) {
				verifyEnable = false;
				verifyDrawDick++;
			}
		} else {
			if (verifyEnable) {
				verifyEnable = false;
				verifyDrawDick++;
			}
			HeroAnimi spAnimi = (HeroAnimi) animi;
			if (spAnimi != null) {
				// Sprinting adds an extra shadow module under the hero; both facing cases then
				// draw the body the same way.
				if (command == ROLE_SPRINT) {
					ImagesUtil.getAnimiShadow().drawModule(g, screenX, screenY, 1, 3);
					switch (directionFace) {
					case 0:
						spAnimi.draw(g, screenX, screenY);
						break;
					case 1:
						spAnimi.draw(g, screenX, screenY);
						break;
					}
				} else {
					spAnimi.draw(g, screenX, screenY);
				}
			}
			// Restores the full-screen clip after drawing the hero.
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		}
	}

	@Override
	public final void drawShadow(Graphics g) {
		if (!die)
			ImagesUtil.getAnimiShadow().drawModule(g, screenX, screenY+2, 1, 3);
	}

	@Override
	public final void drawUpper(Graphics g) {
		if (!die) {
			// Cycles 0 to 15, so module heroflagDick / 4 steps through 0 to 3 with each held for 4
			// frames.
			heroflagDick = (heroflagDick + 1) % 16;
			ImagesUtil.animiHeroFlag.drawModule(g, screenX, screenY - 60,
					heroflagDick / 4, 17);
			if (bufferLogic.damageSize() > 0)
				bufferLogic.draw(g, screenX, screenY - 40);
			if (this.bufferLogic.showBufferSize() > 0) {
				bufferLogic.drawShowBuffer(g, screenX, screenY);
				bufferLogic.drawIcon(g, 100, 10);
			}
			// Each upgrade frame is held for 2 calls; after the last frame the step becomes 2, and
			// the next call releases the animation.
			if (upgradeStep == 1) {
				AnimiInfo.draw(g, animiUpgrade, 0,
						upgradeDick / 2, screenX, screenY);
				upgradeDick++;
				if (upgradeDick / 2 >= animiUpgrade.act[0].length) {
					upgradeStep = 2;
				}
			} else if (upgradeStep == 2) {
				animiUpgrade = null;
			}
		}
	}

	@Override
	public final void doing() {
		// Countdown of the potion-message rate limit, clamped at 0 so the check tipTime == 0 can
		// succeed.
		if (tipTime > 0) {
			tipTime -= MainController.intervalTime;
			if (tipTime < 0)
				tipTime = 0;
		}

		SkillsList.getInstance().skillEquipCooling();

		verifyDoingDick++;
		verifyEnable = true;
		// Auto-fight runs before potion use and command handling so the AI can set this tick's
		// command first.
		if (autoFight) {
			doingAutoFight();
		}

		doingUseItem();
		fightWait();

		if (verifyMoveDick < 2) {
			verifyMoveDick = 0;
		}

		// When the route completes, it reports map loaded with argument 1 to the server and
		// returns the hero to the wait command.
		if (autoCheckRoad) { // 是否启动自动寻路
			boolean r = aiRoutes.doing();
			if (r) {
				autoCheckRoad = false;
				ConnPool.getMapHandler().reqMapLoaded((byte) 1);
				setCommand((byte) -1);
			}
		}
		// Runs after the AI and route steps so the command they chose is applied in the same tick.
		doingCommand();
		bufferLogic.doingShowBuffer();
		bufferLogic.doing();

		restoreHpMp();
		
		if(pkWaitTime>0){
			pkWaitTime-=MainController.intervalTime;
			if(pkWaitTime<0)pkWaitTime=0;
		}
	}

	/**
	 * Runs only when the item cooldown is 0 and the hero is alive; otherwise the cooldown counts
	 * down by intervalTime and is clamped at 0. Thresholds come from settings as percentages and
	 * only values 1 to 100 are acted on.
	 */
	private void doingUseItem() {
		if (useItemCooling == 0) {
			if (!die) {
				int itemIndex;
				int hpEat = RmsSetting.getInstance().getHeroHpEat();
				if (hpEat > 0 && hpEat <= 100) {
					// Example: hpMax 500 and hpEat 30 give temp 150, so HP 149 uses a potion and
					// HP 150 does not.
					int temp = roleData.getHpMax() * hpEat / 100;
					if (getCurHp() < temp) {
						int front = 0;
						// Looks up the (10, 11) item first and falls back to the (10, 13) lookup,
						// which the MP branch also uses.
						itemIndex = BagItems.getInstance().getItemIndex(
								10, 11, front);
						if (itemIndex == -1) {
							itemIndex = BagItems.getInstance().getItemIndex(
									10, 13, front);
						}
						if (itemIndex > -1) {
							ItemValue itemValue = BagItems.getInstance()
									.getByIndex(itemIndex);
							use(itemValue);
						} else {
							// With no potion found, the warning is shown at most once per 60000 ms
							// through tipTime.
							if (tipTime == 0) {
								HeroMessage.getInstance().add("治疗药剂已用完");
								tipTime = 60000;
							}
						}
					}
				}
				int mpEat = RmsSetting.getInstance().getHeroMpEat();
				if (mpEat > 0 && mpEat <= 100) {
					int temp = roleData.getMpMax() * mpEat / 100;
					if (this.getCurMp() < temp) {
						int front = 0;
						itemIndex = BagItems.getInstance().getItemIndex(
								10, 12, front);
						if (itemIndex == -1) {
							itemIndex = BagItems.getInstance().getItemIndex(
									10, 13, front);
						}
						if (itemIndex > -1) {
							ItemValue itemValue = BagItems.getInstance()
									.getByIndex(itemIndex);
							use(itemValue);
						} else {
							if (tipTime == 0) {
								HeroMessage.getInstance().add("法力药剂已用完");
								tipTime = 60000;
							}
						}
					}
				}
			}
		} else {
			useItemCooling -= MainController.intervalTime;
			if (useItemCooling < 0)
				useItemCooling = 0;
		}
	}

	/**
	 * 执行自动打怪逻辑
	 */
	private void doingAutoFight() {
		// While a cast (action 7) or a physical attack action (3 to 8, see isFight) is still short
		// of its frame count and the command is not already driving it, the animation is advanced
		// here and the AI is skipped for this tick.
		skillLogic.skillCooling();
		int action = getAnimi().getAction();
		if (action == 7 && command != 101) {
			int frameSize = animi.getActionFramesSize();
			int frame = animi.getFrame();
			if (frame < frameSize) {
				animiDoingOfCastAttack(roleData.getFcr());
				return;
			}
		} else if (command != 5 && command != 101
				&& isFight(action)) {
			int frameSize = animi.getActionFramesSize();
			int frame = animi.getFrame();
			if (frame < frameSize) {
				animiDoingOfPhyAttack(roleData.getIas());
				return;
			}
		}
		// The AI chooses targets, movement and skills; the weapon check follows it on every tick.
		aiLogic.doing();

		// Without a usable weapon, auto-fight is switched off on the server and locally, the AI
		// falls back to patrol, and only movement commands are reset to waiting.
		if (EquipItems.getInstance().hasWeapon() != 1) {
			ConnPool.getRoleHandler().isAutoFightEnable = false;
			ConnPool.getRoleHandler().reqAutoFight((byte) 1, (byte) 0, null,
					null);
			setAutoFight(false);
			aiLogic.setAiType(AiLogic.AI_PATROL, 0);
			switch (getCommand()) {
			case 0:
			case 1:
			case 2:
			case 3:
				setCommand((byte) -1);
			}
			TopMessage.getInstance().add("武器失效，自动挂机已关闭");
		}
	}

	private void doingCommand() {
		switch (command) {
		/**** 等待的时候 ****/
		case -1: {
			// Idle handling is skipped while RoleContainer still holds a self skill for this role.
			if (!RoleContainer.getIns().checkSelfSkillByRoleIndex(getRoleIndex())) {
				cleanFight();
				HeroAnimi spAnimi = (HeroAnimi) animi;
				// The first waiting tick switches to action 0; later ticks run the idle animation
				// gated by standDick.
				if (spAnimi.getAction() != 0) {
					spAnimi.changeAction((byte) 0);
				} else {
					if (standDick > 0) {
						standDick--;
					}
					if (standDick == 0) {
						animi.doing();
						if (animi.getFrame() == 0) {
							standDick = 80;
						}
					}
				}
			}
			break;
		}
		/*** 移动的时候 ****/
		case 0:
		case 1:
		case 2:
		case 3: {
			cleanFight();
			// While a buff with id 4609 is present, movement commands neither move nor animate the
			// hero.
			Buff item = bufferLogic.getBuffAt(4609);
			if (item == null) {
				byte speed = roleData.getSpeed_move();
				// Commands 1 and 3 move one unit slower than 0 and 2; a move speed of 4 becomes 3.
				if (command == 3 || command == 1) {
					speed--;
				}
				if (verifyMoveDick < 2) {
					verifyMoveDick++;
				}
				roleMove(speed);
				HeroAnimi spAnimi = (HeroAnimi) animi;
				spAnimi.doing();
				int action = animi.getAction();
				// For 1 and 3 the walk action is only restarted when not walking; for 0 and 2 it
				// is also restarted when the facing differs from the animation's direction.
				if (command == 3 || command == 1) {
					if (action != 2) {
						spAnimi.changeAction((byte) 2, directionFace);
					}
				} else if (command == 0
						|| command == 2) {
					if (spAnimi.getAction() != 2) {
						spAnimi.changeAction((byte) 2, directionFace);
					} else {
						if (directionFace != spAnimi.getDirect()) {
							spAnimi.changeAction((byte) 2, directionFace);
						}
					}
				}
			}
			break;
		}

		// The attack keeps playing while RoleContainer holds this role's skill; once it is gone
		// the hero stops the combo and returns to waiting.
		case 5: {
			if (RoleContainer.getIns().hasSkillRole(getRoleIndex())) {
				animiDoingOfPhyAttack(roleData.getIas());
			} else {
				cleanFight();
				isContinueFight = false;
				setCommand((byte) -1);
			}

			break;
		}
		/*** 闪现 ***/
		case ROLE_SPRINT: {
			HeroAnimi spAnimi = (HeroAnimi) animi;
			if (!spAnimi.isLastFrame()) {
				spAnimi.doing();
			}
			break;
		}
		/*** 施法 ***/
		case 101: {
			if (RoleContainer.getIns().hasSkillRole(getRoleIndex())) {
				animiDoingOfCastAttack(roleData.getFcr());
			}
			break;
		}
		}
	}

	/**
	 * 每5秒回血，回蓝一次
	 */
	public void restoreHpMp() {
		if (curHp.getValue() > 0
				&& System.currentTimeMillis() - lastRestoreTime > 5000) {
			// The timestamp advances even when nothing is restored, so the 5 s period is measured
			// from the last check.
			lastRestoreTime = System.currentTimeMillis();
			int hpmax = getData().getHpMax();
			if (curHp.getValue() < hpmax && getData().getRegenHp() > 0) {
				// 回血机制为每5秒调用一次
				int value = getData().getRegenHp() / 10;
				if (value < 1) {
					value = 1;
				}
				curHp.add(value);
				if (curHp.getValue() > hpmax) {
					curHp.init(hpmax);
				}
				roleData.setCurrentHp(curHp.getValue());
			}
			int mpmax = getData().getMpMax();
			if (curMp.getValue() < mpmax) {
				int addmp = (mpmax + getData().getRegenMp() * mpmax / 100) / 50;
				curMp.add(addmp);
				if (curMp.getValue() > mpmax) {
					curMp.init(mpmax);
				}
				roleData.setCurrentMp(curMp.getValue());
			}

		}
	}

	/**
	 * 马上恢复血量和法力
	 */
	public void restoreFullHpMp() {
		curHp.init(getData().getHpMax());
		roleData.setCurrentHp(curHp.getValue());
		curMp.init(getData().getMpMax());
		roleData.setCurrentMp(curMp.getValue());
	}

	/**
	 * 判断血量为0
	 */
	@Override
	public boolean checkAlive() {
		if (getCurHp() <= 0) {
			if (isAutoFight()) {
				ConnPool.getRoleHandler().isAutoFightEnable = false;
				ConnPool.getRoleHandler().reqAutoFight((byte) 1, (byte) 0,
						null, null);
				setAutoFight(false);
				TopMessage.getInstance().add("自动挂机已关闭");
				MainMenu.getInstance().setUesrMenuID(5, (byte) 88);
			}
			RoleContainer.getIns().cleanSkillByIndex(getRoleIndex());
			ImagesUtil.createAnimiTombStone();
			cleanBufferLogic();
			cleanFightWait();
			cleanFight();
			roleData = RoleData.heroData;
			die = true;
			tombstoneDick = 0;
			CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
			if (conRole != null) {
				if (conRole.getCondottiereAbility().getCall() == 1) {
					conRole.getData().setCurrentHp(-1);
				}
			}
			// Walks RoleContainer indices 1 to 29; each existing one loses its skills and its AI
			// switches to homing.
			for (int i = 1; i < 30; i++) {
				MonsterRole monster = (MonsterRole) RoleContainer.getIns()
						.getByIndex(i);
				if (monster != null && monster.isExist()) {
					RoleContainer.getIns().cleanSkillByIndex(monster.getRoleIndex());
					monster.getAiLogic().changeToHoming();
				}
			}

			return false;
		}
		return true;
	}

	@Override
	public Ability getAbility() {
		return ability;
	}

	/**
	 * Wraps the raw key in a KeyEvent marked released, so skill keys sent this way are always
	 * flagged handled.
	 */
	@Override
	public void keyPressed(int keySuper) {
		{
			KeyEvent ke = new KeyEvent(keySuper, keySuper);
			ke.released = true;
			keyPressed(ke);
		}

	}

	/**
	 * Key 98 is a touch: six 40x40 boxes start at x 45 and step 40 apart at y 200, and a hit in
	 * box i becomes key i + 8, so a touch at x 90 lands in box 1 and becomes key 9. All input is
	 * ignored during the sprint, cast and physical attack commands.
	 */
	public final void keyPressed(KeyEvent ke) {

		int keySuper = ke.keySuper;
		// 触屏时按位置映射到技能键
		if (keySuper == 98) {
			int skillx = 50;
			int skilly = 200;
			int gapX = 40;
			for (int i = 0; i < 6; i++) {
				if (Keys.isTouchArea(i * gapX + skillx - 5, skilly, 40, 40)) {
					keySuper = i + 8;
					break;
				}
			}
		}
		if (command != ROLE_SPRINT && command != 101
				&& command != 5) {
			checkKeyCanUse();
			HeroAnimi spAnimi = (HeroAnimi) animi;
			if (!RoleContainer.getIns().checkSelfSkillByRoleIndex(getRoleIndex())) {
				if (keyDirectionCanUse) {
					// Direction keys 1, 2, 5 and 6 map to commands 3, 0, 2 and 1, and each clears
					// any pending fight wait.
					switch (keySuper) {
					case 1:
						cleanFightWait();
						setCommand((byte) 3);
						ke.handledPress = true;
						break;
					case 2:
						cleanFightWait();
						setCommand((byte) 0);
						ke.handledPress = true;
						break;
					case 5:
						cleanFightWait();
						setCommand((byte) 2);
						ke.handledPress = true;
						break;
					case 6:
						cleanFightWait();
						setCommand((byte) 1);
						ke.handledPress = true;
						break;
					}
				}
			}

			// 物理攻击
			if (keySuper == 23) {

				if (keyFireCanUse) {
					int tt = GameController.getInstance().getEncrypt();
					tt = (tt - 33) * (tt / 7) - tt;
					GameController.getInstance().setEncrypt((byte) 5, tt);
					phyWaitCount = 0;
					autoRun = false;
					byte direct = getDirectionFace();
					if (isWeaponBow()) {
						if (SkillsList.getSkillbow().download()) {
							boolean attack = SkillRole.createSkillAttack(
									SkillsList.getSkillbow(), this, ability.level,
									direct);
							if (attack) {
								setCommand((byte) 5);
								startFight();
								manAct = 3;
								spAnimi.changeAction((byte) 25);
							}
						}
					} else {
						boolean attack = SkillRole.createNormalAttack(this,
								ability.level, 0, direct);
						if (attack) {
							setCommand((byte) 5);
							startFight();
							manAct = 3;
							if (isContinueFight) {
								byte lastAction = spAnimi.getLastAction();
								if (HeroAnimi.isAttackingOnce(lastAction)) {
									spAnimi.changeAction((byte) (lastAction + 1),
											direct);
								} else {
									spAnimi.changeAction((byte) 3);
								}
							} else {
								spAnimi.changeAction((byte) 3);
							}
						}
					}
				}
			}
			// 技能自由释放
			else if (keySuper >= 8
					&& keySuper <= 13) {
				// Keys 8 to 13 select equipped skill slots 0 to 5.
				int skillSelect = keySuper - 8;
				SkillsList list = SkillsList.getInstance();
				SkillEquip skill = list.getEquipedSkills(skillSelect);
				if (skill != null && skill.skill.download()) {
					int tt = GameController.getInstance().getEncrypt();
					tt = tt / 3 + tt % 7 + tt * 2;
					GameController.getInstance().setEncrypt((byte) 6, tt);
					boolean canCast = false;

					SkillValue value = skill.skill;

					byte act = SkillAni.getInstace().getManAct(value.id);
					// Acts 3, 10 and 11 use the physical-attack gate, keyFireCanUse, or the combo
					// window where phyWaitCount is one short of phyWaitMax and no attack is
					// running. Any other act needs keyCastCanUse.
					if (act == 3
							|| act == 10
							|| act == 11) {
						if (keyFireCanUse) {
							canCast = true;
						} else if (isContinueFight
								&& phyWaitCount == phyWaitMax - 1
								&& command != 5) {
							canCast = true;
						}
					} else if (keyCastCanUse) {
						canCast = true;
					}

					if (canCast) {
						int time = skill.currentCoolingDick;
						// Checks run in this order: cooldown, weapon, shield, equipment limit,
						// mana. Each failure posts a message and clears fight state.
						if (time == 0) {// 技能冷却时间
							// 满足需求部件

							if (isWeapon(value.needWeapon)) {
								if (isShield(value)) {
									if (isLimit(value)) {
										int mp = getCurMp();
										if (mp >= skill.skill.requireMana) {
											byte direct = getDirectionFace();
											if (SkillRole.createSkillAttack(value,
													this, ability.level,
													direct)) {
												// The base cooldown is set from coldDown only when
												// still 0, then the current cooldown is restarted.
												if (skill.coolingDick == 0) {
													skill.coolingDick = value.coldDown;
												}
												setCurMp(mp
														- skill.skill.requireMana);
												roleData.setCurrentMp(getCurMp());
												skill.initCurrentCooling();

												// Act 10 becomes the sprint command with action 8,
												// act 3 becomes command 5 with action 3, act 11
												// becomes command 5 with action 25, and anything
												// else casts with command 101 and action 7.
												manAct = act;
												if (manAct == 3
														|| manAct == 10
														|| manAct == 11) {
													if (manAct == 10) {
														setCommand(ROLE_SPRINT);// 闪现
														startFight();
														spAnimi
																.changeAction((byte) 8);
													} else if (manAct == 3) {
														setCommand((byte) 5);
														startFight();
														spAnimi
																.changeAction((byte) 3);
													} else if (manAct == 11) {
														setCommand((byte) 5);
														startFight();
														spAnimi.changeAction(
																(byte) 25, getDirectionFace());
													}

												} else {
													setCommand((byte) 101);
													startFight();
													spAnimi
															.changeAction((byte) 7);
												}
												// Skills with skillType 1 and attackType 2 call
												// startFight a second time.
												if (value.skillType == 1
														&& value.attackType == 2) {
													startFight();
												}
											}

										} else {
											HeroMessage.getInstance().add(
													"法力不足");
											cleanFight();
										}

									} else {
										HeroMessage.getInstance().add(
												"\u9700\u8981\u5408\u9002\u7684\u88c5\u5907");
										cleanFight();
									}
								} else {
									HeroMessage.getInstance()
											.add("没有装备盾牌");
									cleanFight();
								}
							} else {
								HeroMessage.getInstance().add("没有装备武器");
								cleanFight();
							}

						} else {
							HeroMessage.getInstance().add("技能冷却中");
							cleanFight();
						}
					}
				} else {
					HeroMessage.getInstance().add("未设置快捷技能");
					cleanFight();
				}
				// Only released events mark the skill key handled.
				if (ke.released) {
					ke.handledPress = true;
				}
			}
			// 技能自动释放
			else if (keySuper == 99) {
				// The AI's selected skill is fired toward the AI target and its cooldown is copied
				// onto the matching equipped skill so both cool together. With too little mana or
				// the skill not downloaded, the selection is cleared and a normal or bow attack is
				// made toward the target instead.
				SkillEquip skill = skillLogic.getSelectedSkill();
				SkillValue value = skill.skill;
				int mp = this.getCurMp();
				if (mp >= skill.skill.requireMana && skill.skill.download()) {
					byte direct = aiLogic.getTargetDirect();
					setDirectionFace(direct);
					if (SkillRole.createSkillAttack(value, this, ability.level,
							direct)) {

						byte act = SkillAni.getInstace().getManAct(value.id);
						SkillEquip temp = SkillsList.getInstance()
								.getEquipedSkillAt(skill.skill.id);

						if (skill.coolingDick == 0) {
							skill.coolingDick = value.coldDown;
							if (temp != null)// 同步做出冷却
								temp.coolingDick = value.coldDown;
						}
						skill.initCurrentCooling();
						if (temp != null)
							temp.initCurrentCooling();
						setCurMp((short) (mp - skill.skill.requireMana));
						roleData.setCurrentMp(getCurMp());
						manAct = act;
						if (manAct == 3
								|| manAct == 10
								|| manAct == 11) {
							startFight();
							if (manAct == 10) {
								setCommand(ROLE_SPRINT);// 闪现
								spAnimi.changeAction((byte) 8,
										getDirectionFace());
							} else if (manAct == 3) {
								setCommand((byte) 5);
								spAnimi.changeAction((byte) 3);
							} else if (manAct == 11) {
								setCommand((byte) 5);
								spAnimi.changeAction((byte) 25,
										getDirectionFace());
							}

						} else {
							// A spell cast also switches the AI to attack mode and drops any
							// route.
							aiLogic.setAiType(AiLogic.AI_ATTACK, 0);
							aiRoutes.clear();
							setCommand((byte) 101);
							startFight();
							spAnimi.changeAction((byte) 7,
									getDirectionFace());
						}
						if (value.skillType == 1
								&& value.attackType == 2) {
							startFight();
						}
					}
				} else {
					skillLogic.setSkillSelect((byte) -1);
					byte direct = aiLogic.getTargetDirect();
					setDirectionFace(direct);
					if (this.isWeaponBow()) {
						if (SkillsList.getSkillbow().download()) {
							boolean attack = SkillRole.createSkillAttack(
									SkillsList.getSkillbow(), this, ability.level,
									direct);
							if (attack) {
								setCommand((byte) 5);
								startFight();
								manAct = 3;
								spAnimi.changeAction((byte) 25);
							}
						}
					} else {
						boolean attack = SkillRole.createNormalAttack(this,
								ability.level, 0, direct);
						if (attack) {
							setCommand((byte) 5);
							startFight();
							manAct = 3;
							if (isContinueFight) {
								byte lastAction = spAnimi.getLastAction();
								if (HeroAnimi.isAttackingOnce(lastAction)) {
									spAnimi.changeAction((byte) (lastAction + 1),
											direct);
								} else {
									spAnimi.changeAction((byte) 3);
								}
							} else {
								spAnimi.changeAction((byte) 3);
							}
						}
					}

				}
				// All key state is cleared after an auto-cast so it does not repeat.
				Keys.cleanAll();
			}

			// Any direction key ends the combo. With autoRun off, pressing the same key again
			// within 400 ms of the previous press starts autoRun: presses at 1000 and 1300 ms
			// differ by 300. With autoRun on, the same key pressed more than 200 ms after the
			// previous press stops it.
			switch (keySuper) {
			case 1:
			case 2:
			case 5:
			case 6: {
				int lastkey = ke.prev.keySuper;
				if (isContinueFight) {
					isContinueFight = false;
				}
				if (autoRun) {
					if (lastkey == keySuper && ke.pressTime - ke.prev.pressTime > 200) {
						autoRun = false;
					}
				} else {
					long now = System.currentTimeMillis();
					long val = now - ke.prev.pressTime;
					if (lastkey == keySuper && val < 400) {
						autoRun = true;
						Keys.clean();
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Releasing a key stops movement commands only when not in autoRun mode.
	 */
	public void keyReleased(int key) {
		// 先判断是否自动跑动中
		if (!autoRun) {
			switch (command) {
			case 0:
			case 1:
			case 2:
			case 3:
				setCommand((byte) -1);
			}
		}
	}

	/**
	 * 判断目前是否持有弓箭
	 */
	public boolean isWeaponBow() {
		return EquipItems.getInstance().isWeaponBow();
	}

	/**
	 * If needWeapon is 1, the first equipped item among the right-hand, left-hand and both-hands
	 * slots is used. With none of them equipped the check fails. With no requirement, item stays
	 * null and the check passes. Otherwise the chosen slot must be marked available.
	 */
	public boolean isWeapon(byte needWeapon) {
		ItemValue item = null;
		byte bodyloc = 0;
		if (needWeapon == 1) {
			bodyloc = EquipItems.POS_RIGHT_HAND;
			item = EquipItems.getInstance().get(bodyloc);
			if (item == null) {
				bodyloc = EquipItems.POS_LEFT_HAND;
				item = EquipItems.getInstance().get(
						EquipItems.POS_LEFT_HAND);
				if (item == null) {
					bodyloc = EquipItems.POS_BOTH_HAND;
					item = EquipItems.getInstance().get(
							EquipItems.POS_BOTH_HAND);
					if (item == null) {
						return false;
					}
				}
			}
		}
		// With no weapon required, item is null and the check passes without reading the slot
		// table.
		return item == null
				|| EquipItems.getInstance().getItemsAvailable()[bodyloc] != 0;
	}

	/**
	 * Skills whose needShield is not 1 always pass.
	 */
	public boolean isShield(SkillValue value) {
		boolean result;
		if (value.needShield == 1) {
			ItemValue item = EquipItems.getInstance().get(
					EquipItems.POS_LEFT_HAND);
			// A shield counts only when the item in the left-hand slot has ptype 200.
			result = item != null ? item.getPtype() == 200
					: false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * An equipType of 0 or less means no equipment requirement; otherwise EquipItems decides.
	 */
	public boolean isLimit(SkillValue value) {
		boolean f = true;
		int itemLimit = value.equipType;
		if (itemLimit > 0) {
			f = EquipItems.getInstance().getItem(itemLimit);
		}
		return f;
	}

	public int getJinbi() {
		return jinbi;
	}

	public void setJinbi(int money) {
		this.jinbi = money;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * 移动效果具体实现
	 */
	@Override
	public void roleMove(byte speed_move) {
		if (EventManager.getInstance().get((byte) 1) != null) {
			if (MapLayout.getInstance().getElements().collionWithExit() == null) {
				EventManager.getInstance().remove((byte) 1);
			}
		}
		ExitMap exitMap = null;
		int eventFlag = EventManager.getInstance().get(
				(byte) 1) != null ? 1 : 0;
		if (eventFlag == 0) {
			exitMap = MapLayout.getInstance().getElements().collionWithExit();

		}

		int oldmx = mapX;
		int oldmy = mapY;
		aiRoutes.roleMove(speed_move);
		// No position change means the move was blocked, so autoRun stops.
		if (oldmx == mapX && oldmy == mapY) {
			autoRun = false;
		}
		if (canAction() && eventFlag == 0 && exitMap == null) {
			exitMap = MapLayout.getInstance().getElements().collionWithExit();
			if (exitMap != null) {
				EventManager.getInstance().put(
						EventProxy.createChangeMap(exitMap));
			}

		}
	}


	/**
	 * Returns a reused 24x16 box ending at the feet, shifted by facing: mapX 100 and mapY 200 give
	 * x 84 when facing 1, otherwise x 92, with y 184. The next call overwrites it.
	 */
	public Rectangle getCollisionRect() {
		collisionRect.x = mapX - (directionFace == 1 ? 16 : 8);
		collisionRect.y = mapY - 16;
		collisionRect.w = 24;
		collisionRect.h = 16;
		return collisionRect;
	}

	/**
	 * FB, skills, skillPos and skillSet are carried over from the previous ability, so they
	 * survive ability updates; the first call stores the new ability as given.
	 */
	public void setAbility(Ability ability) {
		if (this.ability != null) {
			ability.FB = this.ability.FB;
			ability.skills = this.ability.skills;
			ability.skillPos = this.ability.skillPos;
			ability.skillSet = this.ability.skillSet;
		}
		this.ability = ability;
	}

	public void setData(RoleData data) {
		this.roleData = data;
	}

	/**
	 * Clamps current HP and MP to the ability maxima; roleData is not updated here.
	 */
	public void trimHpMp() {
		if (curHp.getValue() > ability.getMaxLife()) {
			curHp.init(ability.getMaxLife());
		}
		if (curMp.getValue() > ability.getMaxMana()) {
			curMp.init(ability.getMaxMana());
		}
	}

	/**
	 * Starts the level-up effect that drawUpper plays frame by frame.
	 */
	public void setUpgrade() {
		animiUpgrade = new AnimiInfo("ui_action", "upgrade");
		animiUpgrade.img = ImagesUtil.createImageOfUI("upgrade");
		upgradeStep = 1;
		upgradeDick = 0;
	}

	/**
	 * Ends autoRun and turns only movement commands into waiting; attack and cast commands are
	 * kept.
	 */
	public void stopAt() {
		autoRun = false;
		switch (command) {
		case 0:
		case 1:
		case 2:
		case 3:
			setCommand((byte) -1);
		}
	}

	public ItemPicValue getItemPicValue() {
		return itemPicValue;
	}

	public void setItemPicValue(ItemPicValue itemPicValue) {
		this.itemPicValue = itemPicValue;
	}

	public int getJinquan() {
		return jinquan;
	}

	public void setJinquan(int jinquan) {
		this.jinquan = jinquan;
	}

	/**
	 * Clears all buff state and drops roleData, ability and animi; these must be set again before
	 * drawing or ticking.
	 */
	@Override
	public void delete() {
		bufferLogic.clean();
		bufferLogic.cleanAllBuff();
		bufferLogic.cleanAll();
		roleData = null;
		ability = null;
		animi = null;
	}

	public void setDie(boolean die) {
		this.die = die;
	}

	public boolean isDie() {
		return die;
	}

	public boolean isAutoFight() {
		return autoFight;
	}

	/**
	 * Manual actions, such as triggering exits in roleMove, are allowed only while auto-fight is
	 * off.
	 */
	public boolean canAction() {
		return !isAutoFight();
	}

	/**
	 * Enabling anchors the AI home at the current map position, passes 12 for each AI base value
	 * and starts in homing mode; disabling only clears the flag.
	 */
	public void setAutoFight(boolean autoFight) {
		this.autoFight = autoFight;
		if (this.autoFight) {
			aiLogic.setBornX(mapX);
			aiLogic.setBornY(mapY);
			aiLogic.initAIBaseInfo((byte) 12, (byte) 12, (byte) 12, (byte) 12, (byte) 12);
			aiLogic.changeToHoming();
		}
	}

	/**
	 * Actions 3 to 8 count as fighting.
	 */
	boolean isFight(int action) {
		return action > 2 && action < 9;
	}

	/**
	 * Applies the item locally, reports its key to the server and removes one unit from the bag.
	 */
	@Override
	public
	void use(ItemValue item) {
		super.use(item);
		ConnPool.getItemHandler().reqClientUse(item.getKey());
		BagItems.getInstance().removeByKey(item.getKey(), 1);
	}

	public boolean canBossPK() {
		return this.pkWaitTime == 0;
	}

	public void setBossPKTime() {
		this.pkWaitTime = TIME_PK_WAIT;
	}

	/**
	 * @param autoRun the autoRun to set
	 */
	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	/**
	 * @return the autoRun
	 */
	public boolean isAutoRun() {
		return autoRun;
	}

	/**
	 * @return the yuanbao
	 */
	public int getYuanbao() {
		return yuanbao;
	}

	/**
	 * @param yuanbao the yuanbao to set
	 */
	public void setYuanbao(int yuanbao) {
		this.yuanbao = yuanbao;
	}

	/**
	 * Sets the draw counter one past the tick counter's old value and advances the tick counter
	 * too, so both end equal. It also clears the move counter and any pending draw handshake.
	 */
	public void initVerify() {
		verifyDrawDick = verifyDoingDick;
		verifyDrawDick++;
		verifyDoingDick++;
		verifyMoveDick = 0;
		verifyEnable = false;
	}
}
