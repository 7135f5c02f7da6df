/*
 * Adds combat timing, HP and MP, status bits, hurt handling and item use to Role. An attack starts
 * with startPhyWait or startCastWait, which clear the fight flag, stop movement and reset the wait
 * counter and animation accumulator. While the attack plays, animiDoingOfPhyAttack and
 * animiDoingOfCastAttack set the wait length from a speed stat and pace the animation. fightWait
 * is then called repeatedly: it counts up to that length and either picks the next skill through
 * skillLogic.doSelect or sends the AI home through aiLogic.changeToHoming. For heroes, that choice
 * also depends on RoleContainer's self-skill check and on auto-fight. checkKeyCanUse derives which
 * keys work from the same wait flags and from buffs looked up by id.
 */
package game.role;

import data.Ability;
import data.RoleData;
import data.buff.Buff;
import data.item.AttachProp;
import data.item.ItemValue;

import game.RoleContainer;
import game.role.logic.BufferLogic;

import resource.animi.RoleAnimi;

import tool.RandInt;

public abstract class SpriteRole extends Role {

	public static final byte WAIT_TIME_CAST = 3;
	public static final byte WAIT_TIME_PHY = 3;
	/**
	 * Multiplier applied to the wait length each tick when advancing animiSpeed.
	 */
	private static final byte ANIMI_SPEED = 15;
	/**
	 * Animation pacing accumulator, reset to 0 by startPhyWait and startCastWait.
	 */
	private short animiSpeed;
	/** 是否正在战斗中 */
	public boolean fight;
	protected boolean phyWait;
	/**
	 * phyWaitCount counts fightWait ticks up to phyWaitMax, which animiDoingOfPhyAttack sets to a
	 * value from 0 to 3.
	 */
	public byte phyWaitCount;
	public byte phyWaitMax;
	protected boolean isCrushBlow;
	protected boolean castWait;
	protected byte castWaitCount;
	private byte castWaitMax;

	protected RoleData roleData;
	protected BufferLogic bufferLogic;
	protected boolean isContinueFight;
	/**
	 * OR of Role status bits such as STUN or FREEZE.
	 */
	protected int specialBuff;
	protected byte speed_move;
	protected byte manAct;
	protected byte moveWaitTime = 0;
	protected int useItemCooling = 0;
	protected RandInt curHp = new RandInt(0);
	protected RandInt curMp = new RandInt(0);
	protected byte hurtSize = HURT_POSITION;
	protected boolean keyCastCanUse;
	protected boolean keyFireCanUse;
	protected boolean keyDirectionCanUse;
	protected boolean isDead;
	protected boolean isHurt;
	protected byte hurtTime = 0;
	protected byte hurtDirc;
	protected int cbDick;

	public boolean hasSpecialBuff(short state) {
		return (specialBuff & state) != 0;
	}

	public void setSpecialBuff(short state) {
		specialBuff = specialBuff | state;
	}

	/**
	 * Subtracts only when a matching bit is set. Example: specialBuff 6 with FREEZE 4 leaves 2,
	 * and a second call changes nothing.
	 */
	public void cleanSpecialBuff(short buff) {
		if ((specialBuff & buff) != 0) {
			specialBuff -= buff;
		}
	}

	public void setDead(boolean isDead) {
		this.isDead = isDead;
	}

	public boolean isHurt() {
		return isHurt;
	}

	public void setHurt(boolean isHurt) {
		// Only monsters react, and only on a change from not hurt to hurt: hurtTime restarts and
		// the animation switches to action 3 unless action 2 is playing. The flag itself is stored
		// for every type.
		if (type==TYPE_MONSTER) {
			if (!this.isHurt && isHurt) {
				hurtTime = 0;
				if (animi.getAction() != 2) {
					((RoleAnimi) animi).changeAction((byte) 3, directionFace);
				}
			}
		}

		this.isHurt = isHurt;
	}

	public byte getHurtDirc() {
		return hurtDirc;
	}

	public void setHurtDirc(byte hurtDirc) {
		this.hurtDirc = hurtDirc;
	}

	public int getCurHp() {
		return curHp.getValue();
	}

	public void setCurHp(int curHp) {
		this.curHp.init(curHp);
	}

	public int getCurMp() {
		return curMp.getValue();
	}

	public void setCurMp(int curMp) {
		this.curMp.init(curMp);

	}

	public boolean isDead() {
		// Recomputed from HP on every call, so zero or negative HP counts as dead and a value
		// given to setDead is replaced.
		isDead = curHp.getValue() <= 0;
		return isDead;
	}

	public void cleanFightWait() {
		phyWait = false;
		phyWaitCount = 0;
		castWait = false;
		castWaitCount = 0;
	}

	/** 攻击计时 */
	public void fightWait() {
		// Counting starts at 0, so with castWaitMax 2 the first two calls raise the count to 2 and
		// the third ends the wait. Each counting call also clears the fight flag.
		if (castWait) {
			if (castWaitCount >= castWaitMax) {
				castWait = false;
				castWaitCount = 0;
				boolean castattack = true;

				cleanFight();
				// A hero follows up a cast only when it has no pending self skill and is in
				// auto-fight.
				if (this instanceof RoleHero) {
					if (RoleContainer.getIns().checkSelfSkillByRoleIndex(
							getRoleIndex())) {

						castattack = false;
					} else {
						castattack = ((RoleHero) this).isAutoFight();
					}
				}
				if (castattack) {
					// The target must be set and still alive, otherwise the AI heads home.
					if (getAttackTarget() > -1
							&& RoleContainer.getIns().checkRoleAlive(
									getAttackTarget())) {
						skillLogic.doSelect();
					} else {
						aiLogic.changeToHoming();
					}
				}
			} else {
				if (castWaitCount < castWaitMax) {
					castWaitCount++;
					cleanFight();
				}
			}
		}
		if (phyWait) {
			if (phyWaitCount >= phyWaitMax) {

				phyWait = false;
				phyWaitCount = 0;

				// Once the wait ends, a hero with a pending self skill does nothing further.
				if (this instanceof RoleHero) {
					if (RoleContainer.getIns().checkSelfSkillByRoleIndex(
							getRoleIndex())) {
					} else {

						boolean autoFight = ((RoleHero) this).isAutoFight();
						if (RoleContainer.getIns().checkRoleAlive(
								getAttackTarget())) {
							if (autoFight) {
								skillLogic.doSelect();
								// Auto-fight drops continue-fight when the AI type is 1.
								if (isContinueFight
										&& aiLogic.getAiType() == 1) {
									isContinueFight = false;
								}
							} else {
								// A manual hero on continue-fight repeats the attack through
								// keyPressed(23), except a bow user while
								// RoleContainer.hasSkillRole(0) holds.
								if (isContinueFight) {
									if (((RoleHero) this).isWeaponBow()) {
										if (RoleContainer.getIns()
												.hasSkillRole(0)) {
										} else {
											keyPressed(23);
										}
									} else {
										keyPressed(23);
									}
								}
							}
						} else {
							if (autoFight) {
								aiLogic.changeToHoming();
							} else {
								// A manual hero whose target died stops continuing and clears the
								// target.
								if (isContinueFight) {
									isContinueFight = false;
									setAttackTarget((short) -1);
								}
							}
						}
					}
				} else {
					if (RoleContainer.getIns().checkRoleAlive(getAttackTarget())) {

						skillLogic.doSelect();
					} else {
						aiLogic.changeToHoming();
					}
				}

			} else {
				if (phyWaitCount < phyWaitMax) {
					phyWaitCount++;
					// CondottiereRole keeps its command cleared on every counting tick.
					if (this instanceof CondottiereRole) {
						setCommand((byte) -1);
					}
				}
			}
		}
	}

	public void animiDoingOfPhyAttack(short baseIas) {
		// While buff 4610 exists, neither phyWaitMax nor the animation changes.
		Buff buff = getBufferLogic().getBuffAt(4610);
		if (buff == null) {
			// ias 4 or more gives 3, 3 gives 2, 2 gives 1, and anything lower gives 0. Example:
			// baseIas 7 gives ias 3 and phyWaitMax 2.
			int ias = baseIas - 4;
			if (ias >= 4) {
				phyWaitMax = 3;
			} else if (ias == 3) {
				phyWaitMax = 2;
			} else if (ias > 1) {
				phyWaitMax = 1;
			} else {
				phyWaitMax = 0;
			}
			// The first call after a reset only bumps animiSpeed to 1. After that, each call adds
			// max times 15, and when the sum passes 100 it drops by 100 and that call skips the
			// frame advance. With a max of 3 the values run 46, 91, then 136 becomes 36 and no
			// frame is advanced.
			if (animiSpeed == 0 && animi.getFrame() == 0) {
				animiSpeed++;
			} else {
				animiSpeed += (phyWaitMax > 3 ? (byte) 3
						: phyWaitMax)
						* ANIMI_SPEED;
				if (animiSpeed > 100) {
					animiSpeed -= 100;
				} else {
					if (animi.getFrame() < animi.getActionFramesSize()) {
						animi.doing();
					}
				}
			}
		}
	}

	public void animiDoingOfCastAttack(short baseFcr) {
		// Mirrors the physical version, with buff 4612 and an offset of 5. Example: baseFcr 9
		// gives fcr 4 and castWaitMax 3.
		Buff buff = getBufferLogic().getBuffAt(4612);
		if (buff == null) {
			int fcr = baseFcr - 5;

			if (fcr >= 4) {
				castWaitMax = 3;
			} else if (fcr == 3) {
				castWaitMax = 2;
			} else if (fcr > 1) {
				castWaitMax = 1;
			} else {
				castWaitMax = 0;
			}
			if (animiSpeed == 0 && animi.getFrame() == 0) {
				animiSpeed++;
			} else {
				animiSpeed += castWaitMax * ANIMI_SPEED;
				if (animiSpeed > 100) {
					animiSpeed -= 100;
				} else {
					if (animi.getFrame() < animi.getActionFramesSize()) {
						animi.doing();
					}
				}
			}
		}
	}

	/**
	 * Checks run in order, so the first match wins. Example with 6 frames: index 4 gives 1, index
	 * 5 gives 2, and index 2 gives 4. Returns 3 when isLastFrame holds on another index, and 0
	 * otherwise.
	 */
	public byte getAttackFrame() {
		int length = animi.getActionFramesSize();
		int index = animi.getFrame();
		byte ac = 0;
		if (index == (length - 2)) {
			ac = 1;
		} else if (index == (length - 1)) {
			ac = 2;
		} else if (animi.isLastFrame()) {
			ac = 3;
		} else if (index == (length - 4)) {
			ac = 4;
		}
		return ac;
	}

	public void checkKeyCanUse() {
		keyDirectionCanUse = true;
		keyCastCanUse = true;
		keyFireCanUse = true;
		// During an attack every key is off. Otherwise the fire key is off during a physical wait
		// or under buff 4610, and the cast key is off during a cast wait or under buff 4612.
		if (fight) {
			keyDirectionCanUse = false;
			keyCastCanUse = false;
			keyFireCanUse = false;
		} else {
			keyDirectionCanUse = true;
			keyCastCanUse = true;
			keyFireCanUse = true;
			if (phyWait) {
				keyFireCanUse = false;
			} else {
				Buff buff = getBufferLogic().getBuffAt(4610);
				if (buff != null) {
					keyFireCanUse = false;
				}
			}
			if (castWait) {
				keyCastCanUse = false;
			} else {
				Buff buff = getBufferLogic().getBuffAt(4612);
				if (buff != null) {
					keyCastCanUse = false;
				}
			}
			// Buff 4609 disables the direction keys and cancels any movement command from 0 to 3.
			Buff buff = getBufferLogic().getBuffAt(4609);
			if (buff != null) {
				keyDirectionCanUse = false;
				// stop any movement command
				switch (getCommand()) {
				case 0:
				case 1:
				case 2:
				case 3:
					setCommand((byte) -1);
					break;
				}
			}

		}
	}

	public void startFight() {
		fight = true;
	}

	public void cleanFight() {
		fight = false;
	}

	public void roleMove(byte speed_move) {
		aiRoutes.roleMove(speed_move);

	}

	public Ability getAbility() {
		return null;
	}

	public RoleData getData() {
		return roleData;
	}

	protected boolean checkAlive() {
		return false;
	}

	public BufferLogic getBufferLogic() {
		return bufferLogic;
	}

	public void startPhyWait() {
		// Clearing the command stops movement, and zeroing animiSpeed lets the next
		// animiDoingOfPhyAttack take its first-frame branch.
		cleanFight();
		phyWait = true;
		phyWaitCount = 0;
		animiSpeed = 0;
		setCommand((byte) -1);

	}

	public void startCastWait() {
		cleanFight();
		castWait = true;
		castWaitCount = 0;
		animiSpeed = 0;
		setCommand((byte) -1);
	}

	public boolean isKeyCastCanUse() {
		return keyCastCanUse;
	}

	public boolean isKeyFireCanUse() {
		return keyFireCanUse;
	}

	public void setContinueFight(boolean isContinueFight) {
		this.isContinueFight = isContinueFight;
	}

	public void use(ItemValue item) {
		AttachProp ap = item.itemBase.getAttachProp();
		if (ap != null) {
			for (int i = 0; i < ap.getPropCount(); i++) {
				short propId = ap.getPropID()[i];
				byte propNumber = ap.getPropNumber()[i];
				int[] values = ap.getPropValue()[i];
				int secondNumber = 0;
				int firstNumber = values[0];
				// Without a second value, secondNumber stays 0, so result is 0. A negative
				// duration also leaves result at 0.
				if (propNumber > 1) {
					secondNumber = values[1];
				}
				int result = 0;
				if (firstNumber > 0) {
					// firstNumber is treated as milliseconds; under one second counts as one
					// second. Example: 5000 and 100 give 100/5 = 20.
					result = secondNumber / Math.max(1, firstNumber / 1000);
				} else if (firstNumber == 0) {
					result = secondNumber;
				}
				// Id 2061 creates both the 2054 and 2055 buffs, and the other listed ids create a
				// buff of the same id. Unlisted ids create none but still set the cooldown.
				switch (propId) {
				case 2052:
					Buff.createBuff(this, (short) 2052, firstNumber,
							result, (byte) 0);
					break;
				case 2053:
					Buff.createBuff(this, (short) 2053, firstNumber,
							result, (byte) 0);
					break;
				case 2054:
					Buff.createBuff(this, (short) 2054, firstNumber,
							result, (byte) 0);
					break;
				case 2055:
					Buff.createBuff(this, (short) 2055, firstNumber,
							result, (byte) 0);
					break;
				case 2061:
					Buff.createBuff(this, (short) 2054, firstNumber,
							result, (byte) 0);
					Buff.createBuff(this, (short) 2055, firstNumber,
							result, (byte) 0);
					break;
				}
				// A duration of 0 gives a 5000 cooldown. When an item has several props, the last
				// one sets the value.
				useItemCooling = firstNumber == 0 ? 5000 : firstNumber;
			}
		}
	}

	public void cleanBufferLogic() {
		if (bufferLogic != null) {
			bufferLogic.clean();
			bufferLogic.cleanAllBuff();
		}
		if (bufferLogic != null) {
			bufferLogic.cleanAll();
		}
		// The command is cleared even when there is no buffer logic.
		setCommand((byte) -1);
	}

	public boolean isPhyWait() {
		return phyWait;
	}

	public boolean isCastWait() {
		return castWait;
	}

	public void setCrushBlow(boolean isCrushBlow) {
		this.isCrushBlow = isCrushBlow;
	}

}
