/*
 * A mercenary companion that follows the hero, fights through AI and skills, and manages its own
 * health, mana and potion use. The constructor wires AI routes, AI logic, skill and buffer logic,
 * registers the role with RoleContainer and places it on the hero. setCondottiereAbility then
 * creates download handles keyed by the ability type; once both finish, the animation, battle
 * area, size and initConRole are set up, either there or later from doing(). Each frame doing()
 * runs potion use, AI, the current command's animation, buffs and a death check. Death notifies
 * the server and closes the role, and alive() restores it from the shared RoleData.conData.
 */
package game.role;

import activity.user.sys.Setting;

import adapter.SkillsList;

import com.morefuntek.MainController;

import common.Consts;

import data.Ability;
import data.Condottiere.CondottiereAbility;
import data.RoleData;
import data.item.ItemValue;
import data.item.ItemsArray;
import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.RoleContainer;
import game.message.TopMessage;
import game.role.AI.AiLogic;
import game.role.AI.AiRoutes;
import game.role.logic.BufferLogic;
import game.role.logic.SkillLogic;
import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.CondottiereAnimi;
import resource.animi.DownloadAnimi;

import tool.HighGraphics;
import tool.RmsSetting;
import tool.Util;

public class CondottiereRole extends SpriteRole {
	//佣兵宠物的数据
	private CondottiereAbility ability;
	/**
	 * Animation download handle, created in setCondottiereAbility only while animi is null;
	 * createAnimi needs it fully downloaded.
	 */
	private DownloadAnimi daAnimi;
	/**
	 * Image download handle paired with daAnimi; download() reports ready only when both are done.
	 */
	private DownloadImage diImage;
	/**
	 * Needs the hero to exist in RoleContainer already, since the hero's map and screen
	 * coordinates are copied as the starting position. AiLogic is built after AiRoutes because it
	 * takes the routes object.
	 */
	public CondottiereRole(){
		aiRoutes = new AiRoutes(this);
		aiLogic = new AiLogic(this,this,aiRoutes);
		skillLogic = new SkillLogic(this);
		type = 3;//角色的类型
		
		RoleContainer.getIns().initCondottiere(this);
		
		bufferLogic = new BufferLogic(this);
		RoleHero hero = RoleContainer.getIns().getHero();
		this.setX(hero.mapX);
		this.setY(hero.mapY);
		this.setScreenX(hero.screenX);
		this.setScreenY(hero.screenY);
		this.setAttackTarget((short) -1);
	}
	@Override
	public Ability getAbility(){
		return ability;
	}
	/**
	 * 重置宠物位置和AI方向
	 */
	public void initPetAction() {
		setBornPos();
		cleanFight();
		cleanFightWait();
		this.setContinueFight(false);
		aiLogic.changeToFollow();
	}
	/**
	 * Copies only the position; the AI born point is left unchanged, and setBornPos updates it
	 * separately.
	 */
	public void initConRolePosition() {
		RoleHero hero = RoleContainer.getIns().getHero();
		this.setX(hero.mapX);
		this.setY(hero.mapY);
		this.setScreenX(hero.screenX);
		this.setScreenY(hero.screenY);
	}
	/**
	 * Needs both ability and roleData to be set, because speed and HP/MP are read from them. The
	 * role is shown only when isDead is 0 and getCall() is 1; any other combination hides it.
	 */
	public void initConRole() {
		initConRolePosition();
		this.setAttackTarget((short) -1);
		// The buffers are cleared in the same three steps used by closeCondottiere and delete.
		bufferLogic.clean();
		bufferLogic.cleanAllBuff();
		bufferLogic.cleanAll();
		
		// 只有存活且已召唤时才显示
		if(ability.isDead==0) {
			if(ability.getCall()==1) {
				this.setExist(true);
			}else{
				this.setExist(false);
			}
		}else {
			this.setExist(false);
		}
		
		aiLogic.changeToPatrol();
		speed_move =  roleData.getSpeed_move();//默认的移速
		
		// HP and MP are refilled to the ability maximums in both roleData and the role's own
		// counters, so the two stay equal after init.
		roleData.setCurrentHp(ability.getMaxLife());
		roleData.setCurrentMp(ability.getMaxMana());
		
		this.setCurHp(ability.getMaxLife());
		this.setCurMp(ability.getMaxMana());
		
		if(ability.isDead==0) {
			if(roleData.getCurrentHp()==0) {
				roleData.setCurrentHp(ability.getMaxLife());
				roleData.setCurrentMp(ability.getMaxMana());
			}
		}
	}
	/**
	 * 将佣兵出生点更新为英雄当前位置
	 */
	public void setBornPos() {
		RoleHero hero = RoleContainer.getIns().getHero();
		aiLogic.setBornX(hero.mapX);
		aiLogic.setBornY(hero.mapY);
	}
    @Override
	public void setCommand(byte command) {
    	// The stored command is acted on by doCommand on every doing() frame. Only command 5
    	// changes the animation here, and only when an animation exists.
    	this.command = command;
		if (animi != null) {
			int action = animi.getAction();
			if (command == 5) {
				Role tar = RoleContainer.getIns().getByIndex(this.getAttackTarget()); 
				// If the mercenary is to the right of its target, it plays attack action 2 with
				// direction 1. Otherwise it uses direction 0 and also sets its facing to left. The
				// animation is not restarted if it is already attacking.
				if(this.getX()>tar.getX()){					
					if(action!=2){//改成攻击动画
						((CondottiereAnimi) animi).changeAction((byte) 2, (byte) 1);
					}
				}else{				
					if(action!=2){
						((CondottiereAnimi) animi).changeAction((byte) 2, (byte) 0);
						this.setDirectionFace(DIRECTION_LEFT);
					}
				}
			} 
		}
		
	}

	@Override
	public void keyPressed(int keyCode) {
		checkKeyCanUse();
		if (keyFireCanUse) {
			if (keyCode == 23) {
				byte direct = aiLogic.getTargetDirect();
				if(this.ability.getEquipItems().isWeaponBow()){
					// download() must report the bow skill as ready, so presses made before it
					// finishes do nothing.
					if(SkillsList.getCondottiereSkillbow().download()){
						if (SkillRole.createSkillAttack(SkillsList
								.getCondottiereSkillbow(), this, ability.level, direct)) {
							this.setCommand((byte) 5);
							this.startFight();
						}
					}
				}else{
					if (SkillRole.createNormalAttack(this, ability.level, ability.str, direct)) {
						this.setCommand((byte) 5);
						this.startFight();
					}
				}
			} else if (keyCode == 99) {
				SkillEquip skill = skillLogic.getSelectedSkill();
				SkillValue value = skill.skill;
				int mp = this.getCurMp();
				if (mp >= skill.skill.requireMana) {
					byte direct = aiLogic.getTargetDirect();
					if (SkillRole.createSkillAttack(
							value, this, ability.level, direct)) {
						// The cooldown value is loaded from the skill's coldDown only when it is
						// 0, and then initCurrentCooling restarts the countdown.
						if (skill.coolingDick == 0) {
							skill.coolingDick = value.coldDown;
						}
						// Mana is spent only after the attack was created. For example, with mp 50
						// and requireMana 20, the value 30 is written to both the role and
						// roleData.
						this.setCurMp(mp - skill.skill.requireMana);
						roleData.setCurrentMp(this.getCurMp());
						skill.initCurrentCooling();
						this.setCommand((byte) 5);
						this.startFight();
					}
				}else{
					byte direct = aiLogic.getTargetDirect();
					if(this.ability.getEquipItems().isWeaponBow()){
						if(SkillsList.getCondottiereSkillbow().download()){
							if (SkillRole.createSkillAttack(SkillsList
									.getCondottiereSkillbow(), this, ability.level, direct)) {
								this.setCommand((byte) 5);
								this.startFight();
							}
						}
					}else{
						if (SkillRole.createNormalAttack(this, ability.level, ability.str, direct)) {
							this.setCommand((byte) 5);
							this.startFight();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the stored command into animation and movement: -1 is idle, 0 to 3 are movement, 5 is
	 * attack, and any other value does nothing.
	 */
	private void doCommand() {
		switch (command) {
		case -1:
			if (animi.getAction() != 0) {
				animi.changeAction((byte) 0);
			}
			int moveControl = roleData.getMoveAnimiControl();
			// While idle, the animation advances every (moveAnimiControl - 8) ticks. For example,
			// a control value of 10 advances it every 2 ticks.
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
			checkKeyCanUse();
			if (keyDirectionCanUse) {
				if (animi.getAction() != 1) {
					animi.changeAction((byte) 1);
				}
				this.moveWaitTime ++;
				moveControl =  roleData.getMoveAnimiControl();
				// The step speed starts at 5. AI type 3 raises it to 6. AI type 0 lowers it to 3
				// and steps every 2 ticks. AI type 4 steps every tick with speed 5. Other types
				// use roleData's move control as the interval.
				byte speed = 5;
                if(aiLogic.getAiType()==3){
                	speed++;
                }else if(aiLogic.getAiType()==0){
                	moveControl = 2;
                	speed-=2;
                }else if(aiLogic.getAiType()==4){
                	moveControl = 1;
                }
                aiLogic.setMoveSpeed(speed);
				// Only commands 0 and 2 change facing, to left and right; 1 and 3 keep the current
				// facing.
				if(command == 0){
					this.setDirectionFace(DIRECTION_LEFT);
					((CondottiereAnimi)animi).setDirect(this.getDirectionFace());
				}else if(command == 2){
					this.setDirectionFace(DIRECTION_RIGHT);
					((CondottiereAnimi)animi).setDirect(this.getDirectionFace());
				}
				if (moveWaitTime % moveControl == 0) {
					((CondottiereAnimi)animi).setDirect(this.getDirectionFace());
					if (animi.getAction() != 1) {
						animi.changeAction((byte) 1);
					}
					aiRoutes.roleMove(speed);
					animi.doing();
					// The counter is reset after each step, so the modulo test counts ticks since
					// the last move.
					moveWaitTime = 0;
				}
			}
			break;
		case 5:
			if (!phyWait) {
				// Ability types 3 and above, except 5, pace the attack animation with
				// roleData.getFcr(); all other types use getIas(). Nothing advances while phyWait
				// is set.
				if(ability.type>=3&&ability.type!=5){
					this.animiDoingOfPhyAttack(roleData.getFcr());
				}else{
					this.animiDoingOfPhyAttack(roleData.getIas());
				}
			}
			break;
		}
	}
	private void createAnimi() {
		animi = new CondottiereAnimi(daAnimi, diImage);
		
	}
	@Override
	public void setBattleArea(BattleArea battleArea) {
		this.battleArea = battleArea;
	}
	@Override
	public void doing() {
		if(!ability.isCall()){
			this.setExist(false);
		}else{//正常战斗
			if(animi==null){
				boolean temp = download();//创建动画之前必须先下载动画所需图片
				if(temp){
					createAnimi();
					setBattleArea(this.animi.getBattleArea());
					// 战盾的宽
					this.setRoleW(this.getBattleArea().getAttackedW());
					// 战盾的高
					this.setRoleH((short) daAnimi.getAnimi().getRectangle(0).h);
					initConRole();
				}
				return;
			}
			if(ability.isDead==1){//佣兵已死亡
				return;
			}
			
			if(!isDead()){
				autoEatItem();
			}
			//攻击动画播放中时切换为攻击AI
			if(aiLogic.getAiType()!=2){
				int action = this.getAnimi().getAction();
				if(action==2){
					int frameSize = animi.getActionFramesSize();
					int frame = animi.getFrame();
					if(frame<frameSize){
						aiLogic.setAiType(AiLogic.AI_ATTACK,0);
					}
				}
			}
			// Order matters: cooldowns tick first, the AI then picks the command, doCommand plays
			// it, and fight wait and buffs update afterwards.
			skillLogic.skillCooling();
			
			aiLogic.doing();
			doCommand();
			fightWait();
			
			bufferLogic.doing();
			bufferLogic.doingShowBuffer();
			
			
			//佣兵判断有木有死
			if(this.checkAlive()) {
				TopMessage.getInstance().add("\u4f60\u7684\u4f63\u5175\u5df2\u7ecf\u6b7b\u4ea1,\u4f60\u53ef\u4ee5\u53bb\u4f63\u5175\u7ba1\u7406\u5458\u90a3\u91cc\u53bb\u590d\u6d3b\u4f63\u5175");
			}
		}
	}
	
	
	@Override
	public void draw(Graphics g) {//画佣兵自己
		 if(animi!=null){
			 ((CondottiereAnimi) this.animi).draw(g, screenX, screenY);
		 }
		}

	@Override
	public void drawShadow(Graphics g) {
		// The shadow uses a fixed module index of 3 at the role's screen position.
		int imgIndex = 3;
	 	ImagesUtil.getAnimiShadow().drawModule(g, screenX, screenY, 1,imgIndex);
	}
	
	/**
	 * Clears this role's skills and buffs, hides it and sends its AI home. It then scans container
	 * indexes 1 to 29, which must hold MonsterRole or null. Monsters whose attack target is 30
	 * also get their skills cleared and are sent home.
	 */
	public void closeCondottiere() {
		RoleContainer rc = RoleContainer.getIns();
        rc.cleanSkillByIndex(this.getRoleIndex());
        bufferLogic.clean();
      	bufferLogic.cleanAllBuff();
        bufferLogic.cleanAll();
        exist = false;
        aiLogic.changeToHoming();
        for(int i=1;i<30;i++){
      		MonsterRole role = (MonsterRole) rc.getByIndex(i);
      		if(role!=null){
      		 if(role.getAttackTarget()==30){
      			 rc.cleanSkillByIndex(role.getRoleIndex());
      			 role.getAiLogic().changeToHoming();
      		 }
      		}
      	}
	}
	/**
	 * 判断宠物物是否死亡
	 */
	@Override
	public boolean checkAlive() {
		boolean dead_a = false;
		if(roleData.getCurrentHp() <=0  && ability.isDead==0 ) {
			ConnPool.getCondottiereHandler().reqCondottiereDead();
			this.closeCondottiere();
			ability.isDead=1;
			dead_a=true;
		}
		return dead_a;
	}
	public CondottiereAbility getCondottiereAbility() {
		return ability;
	}
	public void setData(RoleData data) {
		this.roleData = data;
	}
	/**
	 * The maximums come from getData(), and the initialised counters are copied back into
	 * roleData.
	 */
	public void restoreFullHpMp() {
		curHp.init(this.getData().getHpMax());
		roleData.setCurrentHp(curHp.getValue());
		
		curMp.init(this.getData().getMpMax());
		roleData.setCurrentMp(curMp.getValue());
	}

	/**
	 * Runs only when useItemCooling is 0; otherwise the frame interval is subtracted and the
	 * result is clamped at 0. The thresholds are percentages from 1 to 100 of the maximum. For
	 * example, with HpMax 400 and a setting of 30, a potion is used below 120 HP.
	 */
	private void autoEatItem() {
		if (useItemCooling == 0) {
			int hpEat = RmsSetting.getInstance().getPetHpEat();
			if (hpEat > 0 && hpEat <= 100) {
				int temp = ( roleData.getHpMax() * hpEat) / 100;
				if (this.getCurHp() < temp) {
					// 使用回复药水：
					short index = -1;
					ItemsArray petBag = this.ability.getPetBags();
					// Only bag keys 0 and 1 are searched, and the first match wins. For HP, ptype
					// 10 with stype 11 or 13 matches; the MP search below accepts stype 12 or 13.
					for (short i = 0; i < 2; i++) {
						ItemValue iv = petBag.getByKey(i);
						if (iv != null
								&& iv.getPtype() == 10
								&& (iv.getStype() == 11 || iv
										.getStype() == 13)) {
							index = i;
							break;
						}
					}
					if (index > -1) {
						use(petBag.getByKey(index));
					}
				}
			}
			// The HP branch does not return, so one call can use both an HP and an MP potion.
			int mpEat = RmsSetting.getInstance().getPetMpEat();
			if (mpEat > 0 && mpEat <= 100) {
				int temp = (roleData.getMpMax() * mpEat) / 100;
				if (this.getCurMp() < temp) {
					// 使用回复药水：
					short index = -1;
					ItemsArray petBag = this.ability.getPetBags();
					for (short i = 0; i < 2; i++) {
						ItemValue iv = petBag.getByKey(i);
						if (iv != null
								&& iv.getPtype() == 10
								&& (iv.getStype() == 12 || iv
										.getStype() == 13)) {
							index = i;
							break;
						}
					}
					if (index > -1) {
						use(petBag.getByKey(index));
					}
					return;
				}
			}
		} else {
			useItemCooling -= (int) MainController.intervalTime;
			if (useItemCooling < 0) {
				useItemCooling = 0;
			}
		}
	}
	/**
	 * The resource key is the ability type as a decimal string; for example, type 7 gives the
	 * image "7" plus the file suffix and animation "7". When an animation already exists, only the
	 * data is swapped and the old model stays.
	 */
	public void setCondottiereAbility(CondottiereAbility condottiereAbility) {
		this.ability = condottiereAbility;
		// 模型
		String key=new StringBuilder().append(this.ability.type).toString();
		if(this.animi==null){
			diImage = new DownloadImage(true, (byte) 19, key+IResCallback.FILE_SUFFIX[0]);
			daAnimi = new DownloadAnimi(true, (byte) 18, key);
			boolean temp = download();//创建动画之前必须先下载动画所需图片
			if(temp){
				createAnimi();
				setBattleArea(this.animi.getBattleArea());
				// 战盾的宽
				this.setRoleW(this.getBattleArea().getAttackedW());
				// 战盾的高
				this.setRoleH((short) daAnimi.getAnimi().getRectangle(0).h);
				initConRole();
			}
		}
		               
	}
	
	/**
	 * 复活宠物
	 */
	public void alive() {
		ability.isDead=0;
		this.setAttackTarget((short) -1);
		this.setDead(false);
		this.setExist(true);
		// The hero's position is copied and then becomes the born point, so the patrol AI restarts
		// around the hero.
		this.mapX = RoleContainer.getIns().getHero().mapX;
		this.mapY = RoleContainer.getIns().getHero().mapY;
		this.screenX = RoleContainer.getIns().getHero().screenX;
		this.screenY = RoleContainer.getIns().getHero().screenY;
		this.setBornPos();
		aiLogic.setAiType(AiLogic.AI_PATROL, 0);
		// Reviving resets the shared RoleData.conData to the maximums from the ability and rebinds
		// roleData to it. This happens before the role's current HP and MP are copied from roleData.
		RoleData.conData.setCurrentHp(ability.getMaxLife());
		RoleData.conData.setCurrentMp(ability.getMaxMana());
		
		RoleData.conData.setHpMax(ability.getMaxLife());
		RoleData.conData.setMpMax(ability.getMaxMana());
		
		roleData = RoleData.conData;
		
		this.setCurHp(roleData.getCurrentHp());
		this.setCurMp(roleData.getCurrentMp());
	}
	/**
	 * Both downloads are started on every call so they progress together; the result is true only
	 * when both have completed.
	 */
	public boolean download() {
		 diImage.download();
		 
		 daAnimi.download();
		 return diImage.isDownloaded()&&daAnimi.isDownloaded();
	}

	
	/**
	 * Draw Hp
	 */
	private void drawHp(Graphics g, int x, int y, int w, int h) {
		HighGraphics.clipScreen(g);
		int tempHp = RoleContainer.getIns().getCondottiere().getCurHp();
		if (tempHp > ability.getMaxLife() / 2) {
			g.setColor(0x00ff00);
		} else if (tempHp < ability.getMaxLife() / 3) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffff00);
		}
		int width = (w - 2) * tempHp / ability.getMaxLife();
		g.fillRect(x + 1, y, width, h);
		g.setColor(0x002101);
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x, y + 1, x, y + 3);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 3);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
	}

	private void drawMp(Graphics g, int x, int y, int w, int h) {
		HighGraphics.clipScreen(g);
		int tempMp = RoleContainer.getIns().getCondottiere().getCurMp();
		g.setColor(0x000c50fd);
		// MP is clamped to the maximum so the filled width never exceeds w - 2.
		if (tempMp > ability.getMaxMana()) {
			tempMp = ability.getMaxMana();
		}
		int width = (w - 2) * tempMp / ability.getMaxMana();
		g.fillRect(x + 1, y, width, h);
		g.setColor(0x002101);
		g.drawLine(x + 1, y, x + w - 1, y);
		g.drawLine(x, y + 1, x, y + 3);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + 3);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
	}
	@Override
	public void drawUpper(Graphics g) {//画在上面佣兵玩家的信息
		if (this.exist&&Setting.showCondottiereName == 1) {
			if(this.getBattleArea()==null){
				if(animi!=null){//特殊处理
					BattleArea ba = this.animi.getBattleArea();
					this.setBattleArea(ba);
					this.setRoleW(this.getBattleArea().getAttackedW());
					this.setRoleH(this.getBattleArea().getAttackedH());
				}
				return;
			}
			int sy = screenY - 55 - 3;
			int hpw = MonsterRole.HP_WIDTH[1];
			drawHp(g, screenX - hpw / 2, sy, hpw, 4);
			drawMp(g, screenX - hpw / 2, sy + 4, hpw, 4);
			UIUtil.drawShuzi(g, 6, ability.level, screenX + hpw / 2 + 3, sy - 2);
			
			// The name goes one font height above the bars, and the clip is widened to the whole
			// game area so text near the edges still shows.
			sy -= Util.fontHeight;
			g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
			int length = Util.MyFont.stringWidth(ability.name);
			if (Setting.showCondottiereName == 1) {
				UIUtil.drawTraceString(g, ability.name, 4, screenX - length / 2,
						sy, 0x660066, 0xFF99FF);
			}
			
		
			if (bufferLogic.damageSize() > 0) {
				bufferLogic.draw(g, screenX, screenY - 32);
			}
			if (bufferLogic.showBufferSize() > 0) {
				bufferLogic.drawShowBuffer(g, screenX, screenY);
				bufferLogic.drawIcon(g, screenX + hpw / 2 + 5, sy - 2);
			}
		}
	}
	public DownloadImage getDiImage() {
		return diImage;
	}
	@Override
	public void delete() {
		// Fight state and buffers are cleared while the data is still present.
		this.cleanFight();
		this.cleanFightWait();
		bufferLogic.clean();
		bufferLogic.cleanAllBuff();
		bufferLogic.cleanAll();
		// After delete, ability and roleData are null. Methods that read them must not run until new
		// data is set.
		ability = null;
		roleData = null;
		exist = false;
	}
	
	public DownloadAnimi getDaAnimi() {
		return daAnimi;
	}
	
	
	/**
	 * 佣兵使用道具并通知服务器
	 */
	@Override
	public void use(ItemValue item) {
		super.use(item);
		ConnPool.getCondottiereHandler().reqUseItem(item.getKey());
		ability.getPetBags().removeByKey(item.getKey(), 1);
	}
	@Override
	public void roleMove(byte speedMove) {
		aiRoutes.roleMove(speedMove);
	}
}
