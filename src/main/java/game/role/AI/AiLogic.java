/*
 * Drives a role's per-tick combat and movement AI as a state machine over patrol, follow, attack,
 * homing and move states. doing() runs once per tick: it first applies guards specific to
 * monsters, the hero or a CondottiereRole, which may switch state, and then dispatches on aiType
 * to doPatrol, doFollow, doAttack, doHoming or doMove. The changeTo* methods perform the
 * transitions. They usually clear or refill the shared aiRoutes path queue before calling
 * setAiType. patrolRect and attackRect are in 16-pixel tile units and eyeRect is in pixels, and
 * initAIBaseInfo must run before the rectangle checks, because until then the arrays are null.
 */
package game.role.AI;

import com.morefuntek.MainController;

import data.Condottiere.CondottiereAbility;
import data.Rectangle;
import data.map.MapDesc;
import data.map.MapLayout;
import data.map.MonsterValue;

import game.RoleContainer;
import game.role.CondottiereRole;
import game.role.MonsterRole;
import game.role.Role;
import game.role.RoleHero;
import game.role.SpriteRole;

import net.ConnPool;

import resource.animi.BaseAnimi;
import resource.animi.HeroAnimi;

import tool.Util;

/**
 * Role indices follow a fixed convention: 0 is treated as the hero, 30 as the CondottiereRole, and
 * 1 to 29 as other roles.
 */
public class AiLogic {
	// AI常量
	public static final byte AI_PATROL = 0;

	public static final byte AI_FOLLOW = 1;

	public static final byte AI_ATTACK = 2;

	public static final byte AI_HOMING = 3;

	/**
	 * Only a CondottiereRole enters this state, to walk back toward the hero.
	 */
	public static final byte AI_MOVE = 4;

	// 角色类型
	public static final byte RT_BRAVE = 0;

	/**
	 * In doPatrol, a CondottiereRole of this type never adopts the hero's target and only stays
	 * within three steps of the hero.
	 */
	public static final byte RT_WEAK = 1;

	public static final byte RT_WHIPPING = 2;

	public static final byte RT_PEACE = 3;

	// 角色普通攻击类型
	private static final byte ATTACK_TYPE_NEAR = 0;
	// 远程攻击
	private static final byte ATTACK_TYPE_FAR = 1;
	// 角色
	protected Role role;

	protected SpriteRole spriteRole;

	protected AiRoutes aiRoutes;

	/** 移动速度 */
	private byte moveSpeed;

	/** ai状态 */
	protected byte aiType;

	/**
	 * Holds the state that setAiType overwrote.
	 */
	public byte lastAiType;

	/** 类型 */
	protected byte roleType;

	/**
	 * Home point passed to aiRoutes.checkRoute when the role returns home.
	 */
	protected int bornX, bornY;

	/**
	 * Patrol idle countdown, reduced by MainController.intervalTime, and 0 means a new patrol move
	 * is picked on the next doPatrol.
	 */
	protected int waitTime;

	/** 巡逻区域 */
	public int[] patrolRect;

	/** 发现区域 */
	public int[] eyeRect;

	/** 攻击区域 */
	public int[] attackRect;

	/** 英雄卡死计数 */
	private int kasi;

	/**
	 * Defaults to 0 (ATTACK_TYPE_NEAR), and selects both the hit test in doFollow and the follow
	 * destination in changeToFollow.
	 */
	private byte currentAttackType;

	protected AiLogic() {

	}

	/**
	 * Leaves every rectangle null and moveSpeed at 0 until initAIBaseInfo and setMoveSpeed are
	 * called.
	 */
	public AiLogic(Role role, SpriteRole spriteRole, AiRoutes aiRoutes) {
		this.role = role;
		this.spriteRole = spriteRole;
		this.aiRoutes = aiRoutes;
	}

	/** 获取移动速度 */
	public byte getMoveSpeed() {
		return moveSpeed;
	}

	/** 设置移动速度 */
	public void setMoveSpeed(byte moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	public int getBornX() {
		return bornX;
	}

	public int getBornY() {
		return bornY;
	}

	public void setBornX(int bornX) {
		this.bornX = bornX;
	}

	public void setBornY(int bornY) {
		this.bornY = bornY;
	}

	public void initAIBaseInfo(byte patrolWidth, byte patrolHeight, byte eyeWidth, byte chastWidth, byte chastHeigth) {

		// Pixels are converted to tiles by dividing by 16, so a role at x=320, y=160 is at col 20,
		// row 10.
		int col = role.getX() >> 4;
		int row = role.getY() >> 4; // 初始化巡逻区域
		patrolRect = new int[4];
		// The patrol rectangle is centred on the current tile, e.g. col 20 with patrolWidth 6
		// starts at col 17.
		patrolRect[0] = col - (patrolWidth >> 1);
		patrolRect[1] = row - (patrolHeight >> 1);
		patrolRect[2] = patrolWidth;
		patrolRect[3] = patrolHeight; // 初始化发现区域
		eyeRect = new int[4];
		// eyeWidth is a tile radius converted to a pixel diameter, e.g. eyeWidth 3 gives 3*16*2 =
		// 96 pixels, centred 48 pixels left of the role.
		eyeRect[2] = eyeWidth << 4 << 1;
		eyeRect[3] = eyeWidth << 4 << 1;
		eyeRect[0] = role.getX() - (eyeRect[2] >> 1);
		eyeRect[1] = role.getY() - (eyeRect[3] >> 1);
		// Only the eye rectangle is clamped to the map, and the patrol and attack rectangles may
		// extend past the edges.
		trimArea(eyeRect); // 初始化攻击区域
		attackRect = new int[4];
		attackRect[0] = col - (chastWidth >> 1);
		attackRect[1] = row - (chastHeigth >> 1);
		attackRect[2] = chastWidth;
		attackRect[3] = chastHeigth;
	}

	/**
	 * Clamps a pixel rectangle in place: the origin is first raised to at least 0, then shifted
	 * back so the far edge stays within the map. A rectangle wider than the map therefore ends
	 * with a negative origin.
	 */
	public void trimArea(int[] rect) {
		if (rect[0] < 0) {
			rect[0] = 0;
		}

		if (rect[1] < 0) {
			rect[1] = 0;
		}
		// The limit is one tile short of the full map, e.g. 40 columns give mapW = 39*16 = 624.
		int mapW = ((MapLayout.getInstance().getColCount() - 1) << 4);
		int mapH = ((MapLayout.getInstance().getRowCount() - 1) << 4);

		if (rect[0] + rect[2] > mapW) {
			rect[0] = mapW - rect[2];
		}

		if (rect[1] + rect[3] > mapH) {
			rect[1] = mapH - rect[3];
		}
	}

	protected void checkOutPatrolRect() {
		int col = role.getX() >> 4;
		int row = role.getY() >> 4;
		// Both bounds are inclusive, so a tile equal to origin+width still counts as inside, which
		// makes the area one tile wider than the stored width.
		if (!(col < patrolRect[0] || col > patrolRect[0] + patrolRect[2] || row < patrolRect[1] || row > patrolRect[1]
				+ patrolRect[3])) {
			return;
		}
		changeToHoming();
	}

	protected void checkOutAttackRect() {
		int col = role.getX() >> 4;
		int row = role.getY() >> 4;
		// The same inclusive test as for the patrol area, applied to the chase area around the
		// spawn point.
		if (!(col < attackRect[0] || col > attackRect[0] + attackRect[2] || row < attackRect[1] || row > attackRect[1]
				+ attackRect[3])) {
			return;
		}
		changeToHoming();
	}

	/**
	 * 获取AI类型
	 */
	public byte getAiType() {
		return aiType;
	}

	/** 设置AI类型 */
	public void setAiType(byte aiType, int debugcode) {

		// Entering AI_PATROL is the only transition with a side effect: it clears the role's
		// command.
		lastAiType = this.aiType;
		this.aiType = aiType;

		switch (this.aiType) {
		case AI_PATROL:
			role.setCommand((byte) -1);
			break;
		}
	}

	/**
	 * 处理跟随
	 * 
	 * @param target
	 *            目标
	 */
	protected void doFollow(SpriteRole target) {

		// 判断BOSS怪是否处于PK模式 并且在攻击范围内
		if (role instanceof MonsterRole) {
			// For a boss, a hit triggers a server PK request and no local attack. The box is the
			// role's attack rectangle, widened by 30 pixels and centred on its old position.
			MonsterRole monster = (MonsterRole) role;
			MonsterValue base = monster.getBase();
			// A boss monster never attacks here; when PK is off it only follows, and on contact it
			// requests a boss PK from the server instead.
			if (base.getType() == MonsterValue.TYPE_BOSS) {
				if (!monster.isPK()
						|| RoleContainer.getIns().getHero().canBossPK() == false) {
					if (aiRoutes.doing()) {
						changeToFollow();
					}
					return;
				}
				// 获取攻击方攻击判定框
				// 模拟判定框的数据结构
				short[] rectDec = null;
				// 根据目标的位置来获取判定的方向
				rectDec = role.getBattleArea().getAttackRectangle(
						target.getX() > role.getX() ? (byte) 0 : (byte) 1);

				// 获取被攻击方的被攻击判定框
				short[] rectTar = null;
				// 根据攻击方的方向获取被攻击方的被攻击判定框
				rectTar = target.getBattleArea().getAttackedRectangle(
						target.getDirectionFace());

				// 真实横坐标
				int x1 = rectDec[0] + role.getScreenX();
				int y1 = rectDec[1] + role.getScreenY();

				// 真实横坐标
				int x2 = rectTar[0] + target.getScreenX();
				int y2 = rectTar[1] + target.getScreenY();
				int w1 = 30, h1 = 30;

				// For example, a rectangle 40 wide at screen x 100 becomes 70 wide starting at x
				// 85.
				x1 -= w1 / 2;
				y1 -= h1 / 2;

				w1 += rectDec[2];
				h1 += rectDec[3];

				boolean pk = Rectangle.collision(x1, y1, w1, h1, x2, y2,
						rectTar[2], rectTar[3]);
				if (pk) {
					// The boss's spawn tile comes from the map layout and is sent as two bytes.
					int[] p = MapLayout.getInstance().getElements()
							.getMonsterPoint(monster.getMonsterIndex());

					ConnPool.getRoundHandler().reqPkBoss((byte) p[0],
							(byte) p[1]);
					RoleContainer.getIns().getHero().setBossPKTime();
					return;
				}

				if (aiRoutes.doing()) {
					changeToFollow();
				}
				return;
			}

		} else if (role instanceof RoleHero) {
			spriteRole.cleanFight();
		}

		// The near probe is a box as wide as the attack rectangle, starting at the role and
		// reaching toward the target side, raised 15 pixels.
		if (currentAttackType == ATTACK_TYPE_NEAR) { // 普通攻击类型
			// 获取攻击方攻击判定框
			// 模拟判定框的数据结构
			short[] rectDec = null;
			// 根据目标的位置来获取判定的方向
			rectDec = role.getBattleArea().getAttackRectangle(
					target.getX() > role.getX() ? (byte) 0 : (byte) 1);

			// 机动
			short[] tempDec = new short[4];
			// When the target is to the right, the offset is 0. Otherwise the box extends leftward
			// by its full width.
			tempDec[0] = (short) (target.getX() > role.getX() ? 0
					: -rectDec[2]);

			tempDec[1] = -15;
			tempDec[2] = rectDec[2];
			tempDec[3] = rectDec[3];

			// 获取被攻击方的被攻击判定框
			short[] rectTar = null;
			// 根据攻击方的方向获取被攻击方的被攻击判定框
			rectTar = target.getBattleArea().getAttackedRectangle(
					target.getDirectionFace());

			spriteRole.checkKeyCanUse();
			// A cast action of 0 means the normal attack, gated by the fire key. Any other value
			// is gated by the cast key.
			int fire = role.getSkillLogic().getCastAction();
			if (fire == 0) {
				if (spriteRole.isKeyFireCanUse()) {
					if (role.getSkillLogic().isAttackTarget(tempDec, rectTar,
							target)) {
						changeToAttack();
						return;
					}
				}
			} else {
				if (spriteRole.isKeyCastCanUse()) {
					if (role.getSkillLogic().isAttackTarget(tempDec, rectTar,
							target)) {
						changeToAttack();
						return;
					}
				}
			}

			// aiRoutes.doing() reports that the route has finished. On arrival, the role attacks
			// without a hit test if the needed key is ready, and otherwise it stays in follow.
			boolean temp = aiRoutes.doing();
			if (temp) {
				if (role.getSkillLogic().getCastAction() == 0) {
					if (spriteRole.isKeyFireCanUse()) {
						changeToAttack();
					}
				} else {
					if (spriteRole.isKeyCastCanUse()) {
						changeToAttack();
					}
				}
			}
		} else if (currentAttackType == ATTACK_TYPE_FAR) { // 远程攻击
			// Here the cast action is read before checkKeyCanUse, and both are refreshed after the
			// route step.
			int fire = role.getSkillLogic().getCastAction();
			spriteRole.checkKeyCanUse();
			if (fire == 0) {
				if (spriteRole.isKeyFireCanUse()) {
					if (role.getSkillLogic().farawaySkillCollides(target)) {
						changeToAttack();
						return;
					}
				}
			} else {
				if (spriteRole.isKeyCastCanUse()) {
					if (role.getSkillLogic().farawaySkillCollides(target)) {
						changeToAttack();
						return;
					}
				}
			}

			boolean temp = aiRoutes.doing();
			if (temp) {
				fire = role.getSkillLogic().getCastAction();
				spriteRole.checkKeyCanUse();
				if (fire == 0) {
					if (spriteRole.isKeyFireCanUse()) {
						changeToAttack();
					}
				} else {
					if (spriteRole.isKeyCastCanUse()) {
						changeToAttack();
					}
				}
			}
		}
	}

	/** 变为AI_HOMING状态*/
	public void changeToHoming() {

		// Does nothing when spriteRole is null. Monsters get their buffs cleared and HP and MP
		// restored from the base values. A non-hero CondottiereRole has its skills cleared and is
		// placed at its born position before routing home.
		if (spriteRole != null) {

			if (role instanceof MonsterRole) {

				MonsterRole monsterRole = (MonsterRole) role;

				monsterRole.getBufferLogic().clean();
				monsterRole.getBufferLogic().cleanAllBuff();
				monsterRole.getBufferLogic().cleanAll();

				if (monsterRole.getBase() != null) {

					monsterRole.setCurHp(monsterRole.getBase().getLife());
					monsterRole.setSumDamage(0);
					monsterRole.setCurMp(monsterRole.getBase().getMana());
					monsterRole.getData().setCurrentHp(monsterRole.getCurHp());
				}

			}

			else if (!(role instanceof RoleHero) && role instanceof CondottiereRole) {

				CondottiereRole condottiereRole = (CondottiereRole) role;

				RoleContainer.getIns().cleanSkillByIndex(
						condottiereRole.getRoleIndex());

				condottiereRole.setBornPos();

			}

			spriteRole.setAttackTarget((short) -1);
			spriteRole.cleanFightWait();
			spriteRole.cleanFight();
			spriteRole.setCommand((byte) -1);

			// The state changes before the route is planned, so if no route is found, the role
			// stays in homing with an empty queue.
			setAiType(AI_HOMING, 8);

			aiRoutes.clear();
			int[][] ps = aiRoutes.checkRoute(getBornX(), getBornY());

			if (ps != null) {
				aiRoutes.add(ps);
			}

		}
	}

	/** 变为AI_PATROL状态 */
	public void changeToPatrol() {
		// Resetting waitTime makes the next doPatrol pick a fresh patrol move at once. A
		// CondottiereRole also recentres all three rectangles on its current position.
		aiRoutes.clear();
		setAiType(AI_PATROL, 10);
		waitTime = 0;

		if (role instanceof CondottiereRole) {

			CondottiereRole condottiereRole = (CondottiereRole) role;

			CondottiereAbility ca = condottiereRole.getCondottiereAbility();

			initAIBaseInfo(ca.patrolWidth, ca.patrolHeight, ca.viewWidth,
					ca.chaseWidth, ca.chaseHeight);
		}
	}

	/** 变为AI_ATTACK状态 */
	public void changeToAttack() {

		if (role instanceof CondottiereRole) {
			// A CondottiereRole never attacks index 0, the hero slot, and goes home instead.
			if (role.getAttackTarget() == 0) {
				aiRoutes.clear();
				changeToHoming();
				return;
			}
		}

		aiRoutes.clear();

		if (role.getAttackTarget() == -1) {
			changeToHoming();
			return;
		}
		// 继续释放技能
		if (role.getSkillLogic().skillSelect == 3) {
			role.keyPressed(99);

			return;
		}

		// 攻击对象不存在
		if (!RoleContainer.getIns().checkRoleAlive(role.getAttackTarget())) {
			changeToHoming();
			return;
		}

		setAiType(AI_ATTACK, 6);

		SpriteRole tr = RoleContainer.getIns().getByIndex(role.getAttackTarget());

		// Direction 0 faces right and 1 faces left, chosen by the target's x.
		role.setDirectionFace(tr.getX() > role.getX() ? (byte) 0 : (byte) 1);
		// A role of type 0 is assumed to have a HeroAnimi.
		if (role.getType() == 0) {
			((HeroAnimi) role.getAnimi()).setDirect(tr.getX() > role.getX() ? (byte) 0 : (byte) 1);
		}
		// 普通攻击
		if (role.getSkillLogic().skillSelect == 0) {
			if (role instanceof RoleHero) {
				// A hero with a bow presses 23 when role index 0 has no active skill, and again
				// when its command is neither 5 nor -1, so one call can press the key twice.
				if (((RoleHero) role).isWeaponBow()) {
					if (RoleContainer.getIns().hasSkillRole(0) == false) {
						role.keyPressed(23);
					}
					// 自动攻击设置
					if (role.getCommand() != 5 && role.getCommand() != -1)
						role.keyPressed(23);
				} else {
					role.keyPressed(23);
				}
			} else {
				role.keyPressed(23);
			}

		} else {
			// Any other skill selection presses key 99.
			role.keyPressed(99);
		}

	}

	/** 变为AI_MOVE状态 */
	public void changeToMove() {
		// Has an effect only for a CondottiereRole, and if no route to the hero exists, the state
		// stays unchanged.
		if (role instanceof CondottiereRole) {

			RoleHero hero = RoleContainer.getIns().getHero();

			int[][] ps = aiRoutes.checkRoute(hero);

			if (ps != null) {
				aiRoutes.clear();
				aiRoutes.add(ps);
				setAiType(AI_MOVE, 9);
			}
		}

	}

	/** 变为AI_FOLLOW状态 */
	public boolean changeToFollow() {

		// Returns true only when a route to the target was queued. Every failure sends the role
		// home.
		if (role.getAttackTarget() == -1) {
			changeToHoming();
			return false;
		}
		SpriteRole target = RoleContainer.getIns().getByIndex(
				role.getAttackTarget());

		if (target == null || !target.isExist() || target.isDead()) {
			changeToHoming();
			return false;
		}

		int[][] ps = aiRoutes.checkRoute(target);

		// A ranged role aims 80 pixels short of the target on its own side, e.g. a role at x 500
		// and a target at x 300 give a goal of x 380. The first route result is discarded.
		if (currentAttackType == ATTACK_TYPE_FAR) {
			ps = aiRoutes.checkRoute(
					(role.getX() > target.getX()) ? target.getX() + 80
							: target.getX() - 80, target.getY());
		}

		if (ps != null) {
			aiRoutes.clear();
			aiRoutes.add(ps);
			// Any roleType outside the four constants still gets the route queued and returns
			// true, but aiType stays unchanged.
			switch (roleType) {

			case RT_BRAVE:
			case RT_WEAK:
			case RT_WHIPPING:
			case RT_PEACE:
				setAiType(AI_FOLLOW, 7);
				break;

			default:
				break;
			}
			return true;
		}

		changeToHoming();

		return false;
	}

	public byte getTargetDirect() {
		// Expects getByIndex to return a role for the current attack target. Returns 1 when the
		// role is right of the target, otherwise 0.
		Role tar = RoleContainer.getIns().getByIndex(role.getAttackTarget());

		return role.getX() > tar.getX() ? (byte) 1 : (byte) 0;
	}

	/**
	 * 设置角色类型
	 * 
	 * @param roleType
	 *            角色类型
	 */
	public void setRoleType(byte roleType) {
		this.roleType = roleType;
	}

	/** 更新发现区域 */
	public void updateEyeRect() {
		// The eye area follows the role only while patrolling, so during a chase it stays where
		// patrol left it.
		if (getAiType() == AI_PATROL) {
			if (eyeRect != null) {
				eyeRect[0] = role.getX() - eyeRect[2] / 2;
				eyeRect[1] = role.getY() - eyeRect[3] / 2;
				// 检边
				trimArea(eyeRect);
			}
		}
	}

	public void doing() {

		// For the hero, kasi counts consecutive ticks with its own skill active. On the 51st, the
		// skill is cleared, the fight reset, animation action 2 set, and the hero patrols.
		if (role instanceof RoleHero) {

			if (RoleContainer.getIns().checkSelfSkillByRoleIndex(
					role.getRoleIndex())) {
				kasi++;
			} else {
				kasi = 0;
			}

			if (kasi > 50) {

				RoleContainer.getIns()
						.cleanSkillByIndex(role.getRoleIndex());
				spriteRole.cleanFightWait();
				spriteRole.cleanFight();

				HeroAnimi spAnimi = (HeroAnimi) role.getAnimi();
				spAnimi.changeAction((byte) 2);
				changeToPatrol();
			}

		}

		// These guards run before the dispatch below. The ones that do not return let the dispatch
		// run in the state they just set.
		if (role instanceof MonsterRole) {

			if (aiType == AI_FOLLOW || aiType == AI_ATTACK) {

				short target = role.getAttackTarget();

				if (RoleContainer.getIns().getHero().isDie()) {
					changeToHoming();
					return;
				}

				// Index 30 is the CondottiereRole, so its death also ends the chase.
				if (target == 30) {
					CondottiereRole conRole = RoleContainer.getIns()
							.getCondottiere();
					if (conRole.isDead() || !conRole.isExist()) {
						changeToHoming();
						return;
					}
				} else if (target == -1) {
					changeToHoming();
					return;
				}
				checkOutAttackRect();

			}

		} else if (role instanceof RoleHero) {

			if (aiType == AI_ATTACK || aiType == AI_FOLLOW) {
				if (!spriteRole.isPhyWait() && !spriteRole.isCastWait()) {
					if (!RoleContainer.getIns().checkSelfSkillByRoleIndex(
							role.getRoleIndex())) {
						// Checked only when the hero is idle with no skill running, and either
						// following or with its attack command finished.
						if (aiType != AI_ATTACK
								|| role.getCommand() == -1) {

							// 当前AI攻击的目标不存在
							if (role.getAttackTarget() <= -1) {
								spriteRole
										.setAttackTarget((short) -1);
								spriteRole.cleanFight();
								spriteRole.cleanFightWait();

								changeToHoming();
								return;
							} else if (role.getCommand() != 100) {

								SpriteRole target = RoleContainer
										.getIns()
										.getByIndex(role.getAttackTarget());
								// 当前目标不存在，或者不存活。设置攻击目标不存在
								if (target == null || !target.isExist()
										|| target.isDead()) {
									role.setAttackTarget((short) -1);
									spriteRole.cleanFight();
									spriteRole.cleanFightWait();

									// The hero resumes patrol at its current spot instead of
									// walking home.
									changeToPatrol();
									return;
								}
							}
						}
					}
				}
			}

		} else if (role instanceof CondottiereRole) {

			CondottiereRole condottiereRole = (CondottiereRole) role;

			// Checked in every state. It does not return, so the follow/attack checks below still
			// run this tick.
			if (role.getAttackTarget() > -1) {
				SpriteRole tr = RoleContainer.getIns().getByIndex(
						role.getAttackTarget());
				if (tr != null) {
					// 如果攻击目标死亡
					if (!tr.isExist() || tr.isDead()) {
						RoleContainer.getIns().cleanSkillByIndex(
								condottiereRole.getRoleIndex());
						condottiereRole.cleanFight();
						condottiereRole.cleanFightWait();

						changeToHoming();
					}
				}
			}

			if (aiType == AI_FOLLOW || aiType == AI_ATTACK) {

				short targetindex = role.getAttackTarget();

				// 如果攻击目标无效
				if (targetindex == -1) {

					RoleContainer.getIns().cleanSkillByIndex(
							condottiereRole.getRoleIndex());
					condottiereRole.cleanFight();
					condottiereRole.cleanFightWait();

					changeToHoming();
				} else {

					SpriteRole tr = RoleContainer.getIns().getByIndex(
							targetindex);

					// Too great a distance from the hero sends the CondottiereRole home.
					// Otherwise, leaving the patrol area also triggers homing.
					if (tr != null && getLengthWithHero()) {
						RoleContainer.getIns().cleanSkillByIndex(
								condottiereRole.getRoleIndex());
						condottiereRole.cleanFight();
						condottiereRole.cleanFightWait();
						changeToHoming();
						return;
					}
					checkOutPatrolRect();
				}

			}

		}

		switch (aiType) {

		case AI_PATROL:
			doPatrol();
			break;

		case AI_FOLLOW: {
			short targetIndex = role.getAttackTarget();

			// A missing, dead or removed target does nothing this tick, and the guards above
			// handle it.
			if (targetIndex > -1) {
				RoleContainer rc = RoleContainer.getIns();
				SpriteRole target = rc.getByIndex(targetIndex);
				if (target != null) {
					if (!target.isExist() || target.isDead()) {
						break;
					}
					doFollow(target);
				}
			}
		}
			break;

		case AI_ATTACK:
			doAttack();
			break;

		case AI_HOMING:
			doHoming();
			break;

		case AI_MOVE:
			doMove();
			break;
		}

	}

	protected void doMove() {
		if (role instanceof CondottiereRole) {
			// Once the route ends, a CondottiereRole more than 3 steps from the hero reroutes,
			// otherwise it patrols.
			boolean success = aiRoutes.doing();
			if (success) {
				RoleHero hero = RoleContainer.getIns().getHero();
				if (RoleContainer.getShortestSize(role, hero) > 3) {
					changeToMove();
				} else {
					changeToPatrol();
				}
			}
		}
	}

	/** 处理攻击 */
	protected void doAttack() {

		// While attack action 2 still has frames, a monster advances the physical attack animation
		// at its attack speed. Afterwards, or in any other action, it presses 23 again.
		if (role instanceof MonsterRole) {
			// 普通攻击播放结束,执行普通攻击
			if (role.getCommand() != 5 && !spriteRole.isPhyWait()) {
				BaseAnimi ba = role.getAnimi();
				if (ba.getAction() == 2) {
					int frameSize = ba.getActionFramesSize();
					int frame = ba.getFrame();
					if (frame < frameSize) {
						spriteRole.animiDoingOfPhyAttack(spriteRole.getData()
								.getIas());
					} else {
						role.keyPressed(23);
					}
				} else {
					role.keyPressed(23);
				}
			}

		} else if (role instanceof RoleHero) {
			// The hero leaves attack only when its command is finished, it has no physical or cast
			// wait, and its own skill is done.
			if (role.getCommand() == -1 && !spriteRole.isPhyWait()
					&& !spriteRole.isCastWait()
					&& !RoleContainer.getIns().checkSelfSkillByRoleIndex(
							role.getRoleIndex())) {
				changeToPatrol();
			}
		} else if (role instanceof CondottiereRole) {
			if (role.getCommand() == -1 && !spriteRole.isPhyWait()) {
				role.keyPressed(23);
			}
		}
	}

	/** 处理回原位 */
	private void doHoming() {
		// 检查是否到达指定位置
		if (aiRoutes.doing()) {
			changeToPatrol();
		} else if (aiRoutes.size() > 0) {
			if (role.getCommand() == -1) {
				changeToPatrol();
			}
		}
	}

	/** 处理巡逻 */
	protected void doPatrol() {
		boolean doselect = true;
		RoleContainer rc = RoleContainer.getIns();

		// A monster in PK mode considers only the hero. doselect becomes false, so the random
		// target search below is skipped.
		if (role instanceof MonsterRole) {
			if (((MonsterRole) role).isPK()) {
				doselect = false;
				RoleHero hero = rc.getHero();
				if (RoleContainer.checkRoleInEyeArea(role, hero)) {
					if (!hero.isDead() && hero.isExist()) {
						role.setAttackTarget((short) 0);
						int[][] ps = aiRoutes.checkRoute(hero);

						if (ps != null) {
							aiRoutes.clear();
							aiRoutes.add(ps);
							setAiType(AI_FOLLOW, 11);
							return;
						}
					}
				}
			}
		} else if (role instanceof CondottiereRole) {

			short attackTarget = rc.getHero().getAttackTarget();
			// The CondottiereRole adopts the hero's target only if it is above 0, is not index 30
			// and is alive, and only when its own type is not RT_WEAK.
			if (attackTarget > 0
					&& roleType != RT_WEAK && attackTarget != 30
					&& rc.checkRoleAlive(attackTarget)) {
				// 将攻击目标转化为我的攻击目标
				role.setAttackTarget(attackTarget);
				role.getSkillLogic().doSelect();
				return;

			} else if (roleType == RT_WEAK) {
				// RT_WEAK keeps target 0 and follows the hero only when more than 3 steps away. It
				// never wanders on patrol.
				role.setAttackTarget((short) 0);
				RoleHero hero = rc.getHero();
				int temp = RoleContainer.getShortestSize(role, hero);
				if (temp > 3) {// 距离主角大于三步
					changeToMove();
				}
				return;
			}
		}

		if (doselect) {
			// 按一定概率搜索目标
			if (roleType == RT_BRAVE) {
				// Searches for a target only when Util.getRnd(10) is below 3.
				if (Util.getRnd(10) < 3) {
					int select = getNearestTarget();
					if (select > -1) {
						role.setAttackTarget((short) select);
						role.getSkillLogic().doSelect();
						return;
					}
				}
			} else if (roleType == RT_PEACE) {
				// A peaceful role only resumes a target that is already set and still alive.
				if (role.getAttackTarget() > -1
						&& rc.checkRoleAlive(role.getAttackTarget())) {
					role.getSkillLogic().doSelect();
					return;
				}
			}
		}

		// When the countdown is zero and the roll exceeds 2, the role tries up to 10 random patrol
		// points. The route is queued as its current tile, an intermediate point and the
		// destination, and if all attempts fail, the role just stops.
		if (waitTime == 0) {
			int ran = Util.getRnd(10);
			if (ran > 2) {
				int[] temp = null;
				int[] patrolPoint = null;
				int col = role.getX() >> 4;
				// The row is taken half a block above the role's y.
				int row = ((role.getY() - AiRoutes.BLOCK_H / 2) >> 4);
				int[] first = { col, row };
				int tempIndex = 0;
				while ((patrolPoint == null || temp == null) && tempIndex < 10) {
					patrolPoint = getRandomPatrolPoint();
					if (patrolPoint != null) {
						temp = aiRoutes.checkRoute(first[0], first[1],
								patrolPoint[0], patrolPoint[1]);
					}
					tempIndex++;
				}
				aiRoutes.clear();
				if (temp == null) {
					role.setCommand((byte) -1);
				} else {
					int[][] points = { first, temp, patrolPoint };
					aiRoutes.add(points);
				}
			} else {
				aiRoutes.clear();
				role.setCommand((byte) -1);
			}

			// Set after every pick, including idle picks. The countdown only runs while the queue
			// is empty.
			waitTime = 5000;
		} else if (aiRoutes.size() == 0) {
			waitTime -= MainController.intervalTime;
			if (waitTime < 0) {
				waitTime = 0;
			}
			// A roll of Util.getRnd(100) above 95 ends the wait early.
			if (Util.getRnd(100) > 95) {
				waitTime = 0;
			}
		} else {
			boolean over = aiRoutes.doing();
			if (over) {
				aiRoutes.clear();
			}
		}
	}

	public void setCurrentAttackType(byte currentAttackType) {
		this.currentAttackType = currentAttackType;
	}

	private int getNearestTarget() {
		RoleContainer rc = RoleContainer.getIns();
		int select = -1;

		// 如果当前对战的主动怪物
		if (role.getType() == 1) {
			int max = 0;
			RoleHero hero = rc.getHero();
			if (RoleContainer.checkRoleInEyeArea(role, hero)) {
				if (!hero.isDead()) {
					max = RoleContainer.getShortestSize(role, hero);
					select = 0;
				}
			}
			CondottiereRole conRole = rc.getCondottiere();
			if (conRole != null) {
				if (RoleContainer.checkRoleInEyeArea(role, conRole)) {
					if (conRole.isExist() == false || conRole.isDead()) {
						return select;
					}
					int temp = RoleContainer.getShortestSize(role, conRole);
					if (temp < max || select == -1) {
						select = 30;
					}
				}
			}

		} else if (role.getType() == 0
				|| role.getType() == 3) {

			// Types 0 and 3 take the lowest alive index from 1 to 29, regardless of distance.
			for (int i = 1; i < 30; i++) {
				if (rc.checkRoleAlive(i)) {
					if (select == -1) {
						select = i;
					}
				}
			}
		}

		return select;
	}

	private int[] getRandomPatrolPoint() {
		// patrolRect is in tiles, so the point is a tile. null means the tile is blocked and the
		// caller retries.
		int[] rect = patrolRect;
		int x = 0;
		int y = 0;
		x = Util.getRnd(rect[2]) + rect[0];
		y = Util.getRnd(rect[3]) + rect[1];
		MapDesc md = MapLayout.getInstance().getMapDesc();
		if (md.isBlock(x, y)) {
			return null;
		} else {
			return new int[] { x, y };
		}
	}

	private boolean getLengthWithHero() {
		// Uses tile Manhattan distance to the hero. The limit is 6 without a target and 10 with
		// one, e.g. 4 columns plus 3 rows = 7 exceeds the limit only when there is no target.
		int col = role.getX() >> 4; // 角色的 X Y
		int row = role.getY() >> 4;

		Role hero = RoleContainer.getIns().getHero();

		int tarCol = hero.getX() >> 4; // 主角的X Y
		int tarRow = hero.getY() >> 4;

		// 角色与主角的距离
		int tempCols = Math.abs(col - tarCol);
		int tempRows = Math.abs(row - tarRow);

		if (role.getAttackTarget() == -1) {

			if (tempCols + tempRows >= 6) {
				return true;
			}
		} else {
			if (tempCols + tempRows >= 10) {
				return true;
			}
		}

		return false;
	}

}
