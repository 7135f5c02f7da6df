/*
 * Runs one map monster from placement to death and respawn. initMonsterRole reads map Elements for
 * its position and ids. initMonsterValue then loads stats, skills, AI ranges and animation from a
 * MonsterValue, so the calls must come in that order. Each doing call resets the monster while it
 * is off screen. On screen, it runs AI, a command state machine (idle -1, walking 0 to 3, attack
 * 5), the hurt animation and buffers. It then detects death, releases the hero's and condottiere's
 * targeting, and blinks the body before removing it. reborn puts a killed monster back at its
 * birth point with full stats.
 */
package game.role;

import common.Consts;

import data.RoleData;
import data.map.Elements;
import data.map.MapLayout;
import data.map.MonsterValue;
import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.RoleContainer;
import game.role.AI.AiLogic;
import game.role.AI.AiRoutes;
import game.role.logic.BufferLogic;
import game.role.logic.SkillLogic;
import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiInfo;
import resource.animi.RoleAnimi;

public class MonsterRole extends SpriteRole {
	public static final byte DISPLAY_TIME_BASE = 20;
	public static final byte FIGHT_TIME_BASE = 20;
	public static final byte MONSTER_DISPLAY = 101;
	/**
	 * Zero while the monster lives. At death it holds the buffer damage count, and cleanup runs
	 * once that count falls below the stored value.
	 */
	private int damageSize = 0;
	
	/**
	 * Indexed by base.getShadow(), which must be 0, 1 or 2.
	 */
	public static short[] HP_WIDTH = {55, 40, 30};
    private MonsterValue base;//怪物基本数值
    private boolean isPK;
    private boolean isDeadShow;
    private boolean show;
    private byte deadCount;
    private int monsterIndex;//怪物在地图中的下标
    private int monsterID;
    private short monsterID2;//怪物被击杀后复活的ID
    /**
     * Total damage taken, reported by sendKillMonster and reset by initMonsterValue and off-screen
     * frames.
     */
    private int sumDamage;
    
    public MonsterRole() {
		aiRoutes = new AiRoutes(this);
		aiLogic = new AiLogic(this, this, aiRoutes);
		this.skillLogic = new SkillLogic(this);
		this.bufferLogic = new BufferLogic(this);
    }
    
    public void initMonsterRole(int index) {
    	this.monsterIndex = index;
    	this.setType((byte) 1);
    	Elements element = MapLayout.getInstance().getElements();
    	// Element coordinates are shifted left by 4, so 3 becomes map position 48.
    	setX((short) (element.getMonsterX()[index] << 4));
    	setY((short) (element.getMonsterY()[index] << 4));
    	aiLogic.setBornX(this.mapX);
    	aiLogic.setBornY(this.mapY);
    	int id = element.getMonsterID()[index];
    	this.monsterID2 = RoleAnimi.getShortValue(element.getMonsterID2()[index]);
    	this.monsterID = id;
    	// -1 means the monster has no attack target.
    	setAttackTarget((short) -1);
    }
    
	public void initMonsterValue(MonsterValue monsterValue, int index) {
		this.base = monsterValue;
		this.isPK = this.base.isBossPk();
		if (base.getType() == MonsterValue.TYPE_BOSS) {
			//BOSS不放技能
			skillLogic.initSkillEquip(null);
		} else {
			skillLogic.initSkillEquip(base.getSkills());
		}
		this.aiLogic.initAIBaseInfo(base.getPatrolWidth(), base.getPatrolHeight(), 
				base.getViewWidth(), base.getChaseWidth(), base.getChaseHeight());
		// Monsters with activeAttack 0 get AI role type 1; all others get type 0.
		if (base.getActiveAttack() == 0) {
			this.aiLogic.setRoleType((byte)1);
		} else {
			this.aiLogic.setRoleType((byte)0);
		}
		this.setAttackTarget((short) -1);
		
		RoleData data = RoleData.createFrom(monsterValue);
		
		this.roleData = data;
		this.aiLogic.changeToPatrol();
		this.speed_move = data.getSpeed_move();
		this.setCurHp(monsterValue.getLife());
		this.setSumDamage(0);
		this.setCurMp(monsterValue.getMana());
		RoleAnimi spriteAnimi = RoleAnimi.createRoleAnimi(
				monsterValue.getDaMonster(), monsterValue.getDiMonster());
		this.setAnimi(spriteAnimi);
		this.battleArea = spriteAnimi.getBattleArea();
		this.setRoleW(battleArea.getAttackedW());
		AnimiInfo bodyanimi = monsterValue.getDaMonster().getAnimi();
		this.setRoleH((short) bodyanimi.getRectangle(0).h);
		Elements element = MapLayout.getInstance().getElements();
		// A dead flag of 1 stored for this index keeps the monster hidden and not existing, which
		// is how reborn revives it once the flag is cleared.
		if (element.getMonsterDead()[index] == 1) {
			this.setExist(false);
			this.setShow(false);
		} else {
			this.setExist(true);
			this.setShow(true);
		}
	}
	
	public final void doing() {
		// Off screen, buffers are dropped and HP and damage are restored, so a monster left
		// unattended comes back whole.
		if (!this.screen) {
			this.bufferLogic.cleanAll();
			this.bufferLogic.clean();
			this.bufferLogic.cleanAllBuff();
			this.setCurHp(this.base.getLife());
			this.setSumDamage(0);
		} else {
			if (!isDead() && isShow()) {
				this.skillLogic.skillCooling();
				this.aiLogic.doing();
				if (!isHurt()) {
					switch (this.command) {
					case -1:
						if (animi.getAction() != 0) {
						    ((RoleAnimi)animi).changeAction((byte) 0, directionFace);
						}
						// Idle frames advance every (control − 8) calls; a control of 12 advances
						// every 4th call. The result must not be zero, because it is used as a
						// modulus.
						int moveControl = roleData.getMoveAnimiControl();
						moveControl -= 8;
						moveWaitTime++;
						if (moveWaitTime % moveControl == 0) {
							animi.doing();
						}
						break;
					case 0:
					case 1:
					case 2:
					case 3:
						this.checkKeyCanUse();
						// Walking only proceeds when checkKeyCanUse allows direction keys.
						if (this.keyDirectionCanUse) {
							moveWaitTime++;
							moveControl = roleData.getMoveAnimiControl();
							moveControl -= 8;
							this.aiLogic.setMoveSpeed(this.roleData.getMoveSpeed());
							if (command == 0) {//转向
								setDirectionFace(DIRECTION_LEFT);	
							} else if (command == 2) {
								setDirectionFace(DIRECTION_RIGHT);
							}
							// Unlike idle, walking resets the counter, so each step and animation
							// frame fall exactly every (control − 8) calls.
							if (moveWaitTime % moveControl == 0) {
								this.roleMove(this.aiLogic.getMoveSpeed());
								this.animi.doing();
								moveWaitTime = 0;
							}
							int action = animi.getAction();
							// Vertical commands only ensure action 1. Horizontal ones also reapply
							// it when the facing differs from the animation's direction.
							if (command == 3 || command == 1) {//垂直
	                            if (action != 1) {
	                                ((RoleAnimi)animi).changeAction((byte) 1, directionFace);
	                            }
	                        } else if (command == 0 || command == 2) {//水平
								if (animi.getAction() != 1) {
								    ((RoleAnimi)animi).changeAction((byte) 1, directionFace);
								} else {
		                            if (directionFace != ((RoleAnimi)animi).getDirect()) {
		                                ((RoleAnimi)animi).changeAction((byte) 1, directionFace);
		                            }
								}
							}
						}
						break;
					case 5:
						int oldframe = animi.getFrame();
						this.animiDoingOfPhyAttack(roleData.getIas());
						// The attack ends when the frame wraps from nonzero back to 0. The monster
						// then returns to action 1 and the idle command.
						if (oldframe != 0 && animi.getFrame() == 0) {
							animi.changeAction((byte) 1);
							setCommand((byte) -1);
						}
					}
				}
				this.fightWait();
				this.bufferLogic.doingShowBuffer();
				if (this.isHurt) {
					animi.doing();
					int length = animi.getActionFramesSize();
					int frame = animi.getFrame();
					// The hurt animation stops when the frame reaches the action's frame count,
					// and reverts to action 0 unless an attack (action 2) is running.
					if (frame == length) {
						isHurt = false;
						if (animi.getAction() != 2) {
						    ((RoleAnimi) animi).changeAction((byte) 0, directionFace);
						}
					}
				}
			}
			this.bufferLogic.doing();
			// On the first frame with HP at or below 0, the monster is marked dead, HP is clamped
			// to 0 and the buffer damage count is saved. With a saved count of 3, cleanup runs on
			// the first frame the count is 2 or less.
			if (this.damageSize == 0) {
				if (curHp.getValue() <= 0) {
					this.setDead(true);
					curHp.init(0);
					this.damageSize = this.bufferLogic.damageSize();
				}
			} else {
				int tempSize = this.bufferLogic.damageSize();
				if (tempSize < this.damageSize) {
					this.damageSize = 0;
					this.bufferLogic.clean();
					this.bufferLogic.cleanAllBuff();
					this.bufferLogic.cleanAll();
					CondottiereRole cr = RoleContainer.getIns().getCondottiere();
					int index = this.getRoleIndex();
					if (cr != null) {
						if (cr.getAttackTarget() == index) {
							cr.getAiLogic().changeToHoming();
						}
					}
					RoleHero hero = RoleContainer.getIns().getHero();
					// The hero returns home only when auto-fighting this monster and with no own
					// skill pending for its index.
					if (hero.isAutoFight() && hero.getAttackTarget() == index) {
						if (!RoleContainer.getIns().checkSelfSkillByRoleIndex(hero.getRoleIndex())) {
							hero.getAiLogic().changeToHoming();
						}
					}
					RoleContainer.getIns().cleanSkillByIndex(this
							.getRoleIndex());
				}
			}
			if (this.isDeadShow) {
				deadCount++;
				// The monster is toggled visible every 3 ticks. setDeadShow starts it hidden, so
				// it shows at 3, hides at 6, shows at 9, and at 12 it is hidden and no longer
				// exists.
				if (deadCount % 3 == 0) {
					this.show = !this.show;
				}
				if (deadCount == 12) {
					this.show = false;
					this.setExist(false);
					this.deadCount = 0;
					this.isDeadShow = false;
				}
			}
		}
	}
	
	//玩家击杀怪物时，请求发送消息给服务器
	public void sendKillMonster(byte option) {
		int[] point = MapLayout.getInstance().getElements().getMonsterPoint(
				this.monsterIndex);
		// Map positions are shifted right by 4 back to element units; the byte casts keep only the
		// low 8 bits.
		ConnPool.getBattleHandler().reqKillMonster(option, (byte) point[0], (byte) point[1],
				(byte) (mapX >> 4), (byte) (mapY >> 4), monsterID2, base.getLife(), sumDamage);
	}
    
	public void setCommand(byte command) {
		// Attack is accepted only when not already attacking and the current action is not 2. The
		// monster turns toward the target, which must resolve from getByIndex: face 1 if the
		// target is at a smaller x, otherwise 0.
		if (command == 5) {
			if (this.command != 5) {
				int action = animi.getAction();
				if (action != 2) {
					this.command = command;
					Role tar = RoleContainer.getIns().getByIndex(getAttackTarget());
					setDirectionFace(getX() > tar.getX() ? (byte) 1 : (byte) 0);
					((RoleAnimi) animi).changeAction((byte) 2, directionFace);
					aiLogic.setAiType(AiLogic.AI_ATTACK, 0);
				}
			}
		} else {
			this.command = command;
		}
	}
	
	public final void drawShadow(Graphics g) {
		base.drawShadow(g, screenX, screenY);
	}

	public final void draw(Graphics g) {
		if (animi != null && this.isExist()) {
			if (this.isDeadShow) {
				if (this.show) {
					RoleAnimi roleAnimi = (RoleAnimi) animi;
					roleAnimi.drawRole(g, screenX, screenY);
				}
			} else {
				RoleAnimi roleAnimi = (RoleAnimi) animi;
				roleAnimi.drawRole(g, screenX, screenY);
			}
		}
		// The hurt overlay is drawn for hurtTime 0 to 2 only.
		if (isHurt && hurtTime < 3) {
			ImagesUtil.drawHurt(g, hurtTime, screenX, screenY - this.roleH / 2);
			hurtTime++;
		}
		if (isCrushBlow) {
			AnimiInfo.draw(g, ImagesUtil.animiCrushblow, 0, cbDick, screenX, screenY);
			cbDick++;
			// The crush-blow effect advances one frame per draw and stops after its last frame.
			if (ImagesUtil.animiCrushblow.isLastFrame(cbDick, 0)) {
				isCrushBlow = false;
			}
		}
	}
    
	public final void drawUpper(Graphics g) {
		int sy = screenY - getRoleH() - 11;
		int hpw = HP_WIDTH[base.getShadow()];
		int x = screenX - hpw / 2;
		int y = sy;
		int w = hpw;
		int h = 4;
		g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		// The bar is green above half of max life, red below a third, and yellow between; for life
		// 900, HP 450 is yellow and 299 is red.
		if(curHp.getValue()>base.getLife()/2){
			g.setColor(0x00ff00);
		}else if(curHp.getValue()<base.getLife()/3){
			g.setColor(0xff0000);
		}else{
			g.setColor(0xffff00);
		}
		// The fill spans the inner w − 2 pixels in proportion to HP: w 55 and half HP give 26.
		int width = (int)(((long)((w - 2) * curHp.getValue())) / base.getLife());
		g.fillRect(x + 1, y, width, h);
		g.setColor(0x2101);
		// The four outline lines leave the corners open.
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x, y + 1, x, y + 3);
		g.drawLine(x + w, y + 1, x + w, y + 3);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
		UIUtil.drawShuzi(g, 6, base.getLevel(), screenX + hpw / 2 + 3, sy - 2);
		// 绘制怪物名字
		sy -= 3;
		base.getDiName().draw(g, screenX, sy,  33);
		// 绘制buff状态
		if (this.bufferLogic.damageSize() > 0) {
			this.bufferLogic.draw(g, screenX, screenY - 32);
		}
		if (this.bufferLogic.showBufferSize() > 0) {
			this.bufferLogic.drawShowBuffer(g, screenX, screenY);
			this.bufferLogic.drawIcon(g, screenX + hpw / 2 + 5, sy - 2);
		}
	}

	public final void keyPressed(int keyCode) {
		this.checkKeyCanUse();
		if (this.keyFireCanUse) {
			// Key 23 starts a normal attack; key 99 casts the selected skill unless action 2 is
			// running.
			if (keyCode == 23) {
				if (command != 5) {
					byte direct = this.getDirectionFace();
					boolean attack = SkillRole.createNormalAttack(this,
							base.getLevel(), 0, direct);
					if (attack) {
						setCommand((byte) 5);
						startFight();
					}
				}
			} else if (keyCode == 99) {
				if (animi.getAction() == 2) {
					return;
				}
				SkillEquip skill = skillLogic.getSelectedSkill();
				if (skill != null) {
					SkillValue value = skill.skill;
					byte direct = this.getDirectionFace();
					if (SkillRole.createSkillAttack(value, this,
							base.getLevel(), direct)) {
						// The cooldown counter is only loaded with coldDown when it is zero, then
						// initCurrentCooling runs for the cast.
						if (skill.coolingDick == 0) {
							skill.coolingDick = value.coldDown;
						}
						skill.initCurrentCooling();
						setCommand((byte) 5);
						startFight();
					}
				}
			}
		}
	}
    
    public int getMonsterID() {
        return monsterID;
    }
    
    public MonsterRole getMonById(int id) {
    	int num = MapLayout.getInstance().getElements().getMonsterNum();
    	for (int i = 1; i < num; i++) {
    		MonsterRole byIndex = (MonsterRole) RoleContainer.getIns().getByIndex(i);
    	}
    	return null;
    }
    
    public void reborn(short id) {
    	this.isCrushBlow = false;
        this.mapX = (short) aiLogic.getBornX();
        this.mapY = (short) aiLogic.getBornY();
        this.monsterID2 = RoleAnimi.getShortValue(id);
    	// The map dead flag must be cleared before initMonsterValue, because that method reads it
    	// and would otherwise hide the monster again.
    	MapLayout.getInstance().getElements().setMonsterDead(monsterIndex, (byte)0);
    	this.initMonsterValue(base, monsterIndex);
    	// A reborn boss is flagged for PK and takes its battle area from its new animation.
    	if (base.getType() == MonsterValue.TYPE_BOSS) {
    		base.setBossPk(true);
    		BattleArea ba = this.animi.getBattleArea();
    		this.setBattleArea(ba);
    	}
    	this.setAttackTarget((short) -1);
    	// Clears the hero's target if it still points at this index, so the hero stops attacking
    	// the revived monster.
    	if (RoleContainer.getIns().getHero().getAttackTarget() == this
				.getRoleIndex()) {
			RoleContainer.getIns().getHero().setAttackTarget((short) -1);
		}
    	this.aiLogic.changeToPatrol();
    	this.setDead(false);
    	this.cleanFight();
    	this.cleanFightWait();
    }
    
	public MonsterValue getBase() {
		return base;
	}

	public int getMonsterIndex() {
		return monsterIndex;
	}
	
	/**
	 * base and roleData become null, so doing and drawing must not run on this role afterwards.
	 */
	public void delete() {
		this.exist = false;
		this.isShow = false;
		this.show = false;
		this.isDeadShow = false;
		this.isPK = false;
		this.isDead = false;
		this.isHurt = false;
		this.cleanFight();
		this.cleanFightWait();
		this.bufferLogic.clean();
		this.bufferLogic.cleanAllBuff();
		this.bufferLogic.cleanAll();
		base = null;
		roleData = null;
	}

	public boolean isDeadShow() {
		return isDeadShow;
	}

	public void setDeadShow(boolean isDeadShow) {
		this.isDeadShow = isDeadShow;
		// Starting the blink resets the counter and hides the body, so the first toggle at tick 3
		// shows it.
		if (this.isDeadShow) {
			deadCount = 0;
			this.show = false;
		}
	}

	public void setBase(MonsterValue base) {
		this.base = base;
		// Also replaces monsterID with the id of the new base.
		this.monsterID = base.getId();
	}

	public boolean isPK() {
		return isPK;
	}

	public void setPK(boolean isPK) {
		this.isPK = isPK;
	}

	public void roleMove(byte speedMove) {
		byte speed = 1;
		// In AI type 0 the monster always moves at speed 1, whatever speed is passed.
		if (aiLogic.getAiType() == 0) {
			speed = 1;
		} else {
			speed = speedMove;
		}
		this.aiRoutes.roleMove(speed);
	}

	public void setSumDamage(int sumDamage) {
		this.sumDamage = sumDamage;
	}
	
	public void addSumDamage(int addDamage) {
		this.sumDamage += addDamage;
	}
}
