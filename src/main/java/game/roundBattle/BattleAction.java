/*
 * Plays back one round of battle actions as a frame-driven state machine held in a singleton.
 * initActions takes the round's RoundAttackInfo from Battle and enters FLAG_INIT, whose checkInfo
 * groups consecutive actions into a batch in which no role acts twice and no target is an earlier
 * actor of the same batch, then switches to FLAG_PLAY. Each doing() call counts frames and starts
 * the batch's actions one after another, setting the actor's roleAct bits, destination and skill
 * effect position. When every action of a batch reports playType 1, the next batch is built, or
 * FLAG_OVER checks both sides and hands control back to Battle.
 */
package game.roundBattle;

import common.Consts;

import data.mirror.PlayerShow;
import data.roundBattle.RoundAction;
import data.roundBattle.RoundAttackInfo;
import data.skill.SkillAni;
import data.skill.SkillDesc;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.UIUtil;
import resource.animi.DownloadAnimi;
import resource.animi.SkillAnimi;

public class BattleAction {
	private static BattleAction instance;
	public static BattleAction getIns(){
		if(instance==null){
			instance=new BattleAction();
		}
		return instance;
	}
	/**
	 * Drops the instance so the next getIns builds a fresh one with flag 0 and empty vectors.
	 */
	public static void cleanBattleAction(){
		instance=null;
	}
	
	private final static byte FLAG_INIT=0;
	private final static byte FLAG_PLAY=1;
	private final static byte FLAG_OVER=2;
	/**
	 * Current phase; set through changeFlag, which also runs the matching entry step in init.
	 */
	byte flag;
	
	private final static byte SUB_INIT=0;
	private final static byte SUB_PLAY=1;
	/**
	 * Set to SUB_PLAY by doingInit and reset to SUB_INIT when a round or a play phase starts.
	 */
	byte subFlag;
	
	RoundAttackInfo roundAttackInfo;
	/**
	 * startAction and finalAction bound the current batch as the half-open range [startAction,
	 * finalAction) of roundAttackInfo.action.
	 */
	byte actionLength;
	byte startAction;
	byte finalAction;
	
	/**
	 * Scratch actor and target sets used only while checkInfo builds a batch; both are emptied
	 * before play starts.
	 */
	Vector playRoles=new Vector();
	Vector targetRoles=new Vector();
	
	/**
	 * Actions of the current batch; checkPlayerOver removes finished ones from the end.
	 */
	Vector playActions=new Vector();
	
	/**
	 * Called by changeFlag, so entering FLAG_INIT can cascade straight into FLAG_PLAY through
	 * checkInfo.
	 */
	public void init(){
		switch(flag){
		case FLAG_INIT:
			initState();
			break;
		case FLAG_PLAY:
			subFlag=0;
			initPlay();
			break;
		case FLAG_OVER:
			initOver();
			break;
		}
		
	}
	
	public void changeFlag(byte f){
		flag=f;
		init();
	}
	
	/**
	 * Must run once per round before doing(): it resets batch bounds and counters, then enters
	 * FLAG_INIT, which builds and starts the first batch.
	 */
	public void initActions(){
		roundAttackInfo=Battle.getIns().roundAttackInfo;
		actionLength=(byte) roundAttackInfo.action.length;
		startAction=0;
		finalAction=0;
		curPlay=0;
		subFlag=SUB_INIT;
		time=0;
		playRoles.removeAllElements();
		targetRoles.removeAllElements();
		useDesc="";
		changeFlag(FLAG_INIT);
	}

	private void initState(){
		// Clears focus left over from the previous batch before the next one is chosen.
		Battle.getIns().cleanAllFocus();
		
		checkInfo();
		
		time=0;
	}

	
	
	
	
	/**
	 * Accepts role as an actor unless its combatIndex is already an actor or a target of the
	 * batch; false tells checkInfo to close the batch before this action.
	 */
	private boolean addPlayer(BattleRole role){
		if(playRoles.size()==0){
			playRoles.addElement(role);
			return true;
		}else{
			boolean has=false;
			int size=playRoles.size();
			BattleRole temp;
			for(int i=0;i<size;i++){
				temp=(BattleRole) playRoles.elementAt(i);
				if(temp.combatIndex==role.combatIndex){
					has=true;
					break;
				}
			}
			if(has==false){
				size=targetRoles.size();
				for(int i=0;i<size;i++){
					temp=(BattleRole) targetRoles.elementAt(i);
					if(temp.combatIndex==role.combatIndex){
						has=true;
						break;
					}
				}
			}
			if(has){
				return false;
			}else{
				playRoles.addElement(role);
				return true;
			}
		}
	}
	/**
	 * Refuses only a target that is an earlier actor of the batch; the last entry of playRoles is
	 * the current actor, so a role may target itself. A batch's first target and repeated targets
	 * are accepted.
	 */
	private boolean addTarget(BattleRole role){
		if(targetRoles.size()==0){
			targetRoles.addElement(role);
			return true;
		}else{
			boolean has=false;
			if(has==false){
				int size=playRoles.size();
				BattleRole temp;
				for(int i=0;i<size;i++){
					temp=(BattleRole) playRoles.elementAt(i);
					if(temp.combatIndex==role.combatIndex){
						if(i<size-1){
							has=true;
							break;
						}
					}
				}
			}
			if(has){
				return false;
			}else{
				targetRoles.addElement(role);
				return true;
			}
		}
	}
	
	/**
	 * Extends the batch from finalAction while addPlayer and addTarget accept each action's roles;
	 * the first clashing action becomes finalAction and so opens the next batch. Example: actors
	 * A, B, A give a batch of actions 0 and 1, and the next checkInfo restarts at 2.
	 */
	private void checkInfo(){
		startAction=finalAction;
		boolean b=false;
		BattleRole decRole;
		if(roundAttackInfo.descCount!=0){
			byte i=0;
			for(i=finalAction;i<roundAttackInfo.descCount;i++){
				decRole=Battle.getIns().getRoleAt(roundAttackInfo.descPosition[i]);
				// Entries with descType 0 add no roles but still fall inside the range that
				// initPlay copies.
				if(roundAttackInfo.descType[i]!=0){
					if(addPlayer(decRole)==false){
						b=true;
						finalAction=i;
						break;
					}
					// Types 1 and 2 register every target; other types only load the cast action
					// and the scan goes on.
					if(roundAttackInfo.descType[i]==1){
						RoundAction action=roundAttackInfo.action[i];
						for(int j=0;j<action.targetNum;j++){
							BattleRole targetRole=Battle.getIns().getRoleAt(action.targetPosition[j]);
							if(addTarget(targetRole)==false){
								b=true;
								break;
							}
						}
						if(b){
							finalAction=i;
							break;
						}
					}else if(roundAttackInfo.descType[i]==2){
						RoundAction action=roundAttackInfo.action[i];
						for(int j=0;j<action.targetNum;j++){
							BattleRole targetRole=Battle.getIns().getRoleAt(action.targetPosition[j]);
							if(addTarget(targetRole)==false){
								b=true;
								break;
							}
						}
						if(b){
							finalAction=i;
							break;
						}
					}else if(roundAttackInfo.descType[i]==3){
						decRole.setCastAct(roundAttackInfo.action[i]);
						b=true;
					}else{
						decRole.setCastAct(roundAttackInfo.action[i]);
						b=true;
					}
				}
			}
			// The loop reached the end without a clash, so the batch covers every remaining
			// action.
			if(i==roundAttackInfo.descCount){
				startAction=finalAction;
				finalAction=roundAttackInfo.descCount;
				b=true;
			}
		}else{
			// With no described actions the batch is empty, which dointPlay treats as the end of
			// the round.
			b=true;
		}
		if(b){
			// Role sets belong to one batch and must be empty when the next checkInfo starts.
			playRoles.removeAllElements();
			targetRoles.removeAllElements();
			changeFlag(FLAG_PLAY);
		}
	}
	
	/**
	 * Dispatches on actionType: 1 skill or attack, 2 item, 3 escape, anything else defend. Escape
	 * and defend keep roleAct 0 and only set the cast action and the label that drawUseDesc shows.
	 */
	private void initRoleAction(byte ac,RoundAction action,BattleRole descRole){
		if(ac==1){// SKILL
			initSkillAction(descRole, action);
			
		}else if(ac==2){ // 使用物品
			initItemAction(descRole, action);
			
		}else if(ac==3){ //逃跑
			descRole.setCastAct(action);
			descRole.roleAct=0;
			descRole.escTime=0;
			useDesc=action.escSuccess==1?"逃跑":"逃跑失败";
		}else{ //防御
			descRole.setCastAct(action);
			descRole.roleAct=0;
			useDesc="防御";
		}
	}
	
	/**
	 * Sets roleAct bits, destination (tarX, tarY) and moveCount from the skill's view type and
	 * loads its animation. IDs above 999, and 998, read their settings from SkillDesc; any other
	 * ID is a normal attack with skillView 0, skillTarget 2 and no penetration.
	 */
	private void initSkillAction(BattleRole descRole,RoundAction action){
		descRole.setCastAct(action);
		descRole.roleAct=0;
		// Bit 0x10 is set for every attack; the skillView switch adds the other bits.
		descRole.roleAct|=0x10;
		//技能出招动画  
		short skillID=action.skillID;
		descRole.castAct.skillID=skillID;

		//普通攻击
		int index=0;
		byte skillTargetSelect=0;
		byte skillView=0;
		byte skillTarget=2;
		byte penetrare=0;
		//技能攻击
		if(skillID>999||skillID==998){
			index=SkillDesc.getInstace().getSkillIndexAt(skillID);
			skillTargetSelect=SkillDesc.getInstace().skillTargetSelect[index];
			skillView=SkillDesc.getInstace().skillView[index];
			skillTarget=SkillDesc.getInstace().skillTarget[index];
			penetrare=SkillDesc.getInstace().penetrate[index];
			useDesc=SkillDesc.getInstace().skillName[index];
			// index now points into the round's skill resources rather than the SkillDesc tables.
			index=roundAttackInfo.getCastSkillIndex(skillID);
			if(index>-1||skillID==998){
				if(skillID==998){
					DownloadAnimi da=new DownloadAnimi(true, (byte)6, "5004");
					DownloadImage di=new DownloadImage(true, (byte)7, ""+5004+IResCallback.FILE_SUFFIX[0]);
					
					da.download(false);
					di.download(false);
					
					descRole.skillAnimi=new SkillAnimi(da, di);
				}else{
					descRole.skillAnimi=new SkillAnimi(roundAttackInfo.getAnimiAt(index),roundAttackInfo.getImageAt(index));
				}
				
				descRole.skillAnimi.setActionNums(SkillAni.getInstace().getSkillActionNums(skillID));
				//setActionIndex必须在setActionNums之后，否则actionNums为0
				descRole.skillAnimi.setActionIndex(SkillAni.getInstace().getSkillEffect(skillID));
				//所以取第一个的时候，要在 actionIndex+actionNums
				index=descRole.skillAnimi.getFirstIndex();
				// Roles above combatIndex 49 play the first block of actionNums actions; the
				// others play the block right after it, offset by nums.
				if(descRole.combatIndex>49){
					descRole.skillAnimi.changeAction(descRole.skillAnimi.getActionAt(index));
				}else{
					int nums=descRole.skillAnimi.getActionNums();
					byte actions=(byte) (descRole.skillAnimi.getActionAt(index)+nums);
					descRole.skillAnimi.changeAction(actions);
				}
				
				descRole.skillAnimi.setType((byte)2);
			}
		}else{
			useDesc="普通攻击";
		}
		switch(skillView){
		// Close attack: the actor runs beside the first target. Example facing left, target xPos
		// 100, roleW 40: tarX = 100 + 20 + 30 = 150.
		case 0:
			descRole.roleAct|=1;
			descRole.roleAct|=2;
			//攻击   skillTarget不用 
			BattleRole tarRole=Battle.getIns().getRoleAt(action.targetPosition[0]);
			//方向
			int face=0;
			//0 向左   1 向右
			if(descRole.combatIndex>49){
				face=0;
			}else{
				face=1;
			}
			if(face==0){
				descRole.tarX=(short) (tarRole.xPos+(tarRole.roleW>>1)+30);
			}else{
				descRole.tarX=(short) (tarRole.xPos-35);
			}
			descRole.tarY=tarRole.yPos;
			descRole.moveCount=8;
			break;
		// Select 4, or a skillTarget other than 2, keeps the actor in place; skillTarget 2 moves
		// it to the fixed point (107 or 235, 145).
		case 1:
			if(skillTargetSelect==4){
				descRole.roleAct|=4;
				descRole.tarX=descRole.xPos;
				descRole.tarY=descRole.yPos;
			}else{
				if(skillTarget==2){
					descRole.roleAct|=1;
					descRole.roleAct|=4;
					if(descRole.combatIndex>49)descRole.tarX=107;
					else descRole.tarX=235;
					descRole.tarY=145;
					descRole.moveCount=8;
				}else{
					descRole.roleAct|=4;
					descRole.tarX=descRole.xPos;
					descRole.tarY=descRole.yPos;
				}
			}
			break;
		// Dash: tarX is a fixed column, sprintSize the distance to cover and finalFlyPos where
		// flight ends; with penetrate it runs to the screen edge. Example facing left, target xPos
		// 60, no penetrate: sprintSize = 235 - 60 = 175.
		case 2:
			//全屏   skillTarget不用
			descRole.roleAct|=1;
			descRole.roleAct|=8;
			//方向
			if(descRole.combatIndex>49){
				face=0;
			}else{
				face=1;
			}
			descRole.sprintSize=0;   //总位移 
			tarRole=Battle.getIns().getRoleAt(action.targetPosition[0]);
			descRole.curSprintSize=0;//当前完成总位移
			descRole.finalFlyPos=0;
			
			if(face==0){
				//right
				descRole.tarX=235;
				if(penetrare==0){
					descRole.sprintSize=(short) (235-tarRole.xPos);
					descRole.finalFlyPos=tarRole.xPos;
				}else{
					descRole.sprintSize=235;
					descRole.finalFlyPos=0;
				}
			}else{
				//left
				descRole.tarX=107;
				if(penetrare==0){
					descRole.sprintSize=(short) (tarRole.xPos-107);
					descRole.finalFlyPos=tarRole.xPos;
				}else{
					descRole.sprintSize=(short) (Consts.SCREEN_W-107);
					descRole.finalFlyPos=Consts.SCREEN_W;
				}
			}
			
			if(skillTargetSelect==2){
				descRole.tarY=145;
			}else{
				BattleRole target=Battle.getIns().getRoleAt(action.targetPosition[0]);
				descRole.tarY=target.yPos;
			}
			
			descRole.moveCount=5;
			
			break;
		// Case 5 adds bit 0x100 for player roles (combatType 0), then falls through into case 3;
		// case 6 does the same into case 4.
		case 5:
			if(descRole.combatType==0){
				descRole.roleAct|=0x100;
			}
			//为resident
		case 3:
			//角色
			descRole.roleAct|=1;
			descRole.roleAct|=4;
			//方向
			if(descRole.combatIndex>49){
				face=0;
			}else{
				face=1;
			}
			
			//几次攻击  攻击之后要位置到哪
			descRole.skillFlySize=0;
			descRole.finalFlyPos=0;
			tarRole=Battle.getIns().getRoleAt(action.targetPosition[0]);
			// Like case 2 but kept in skillFlySize, with a 20-pixel margin when penetrating;
			// facing right, that gives skillFlySize SCREEN_W - 127 ending at SCREEN_W - 20.
			descRole.curFlySize=0;
			if(face==0){
				descRole.tarX=235;
				if(penetrare==0){
					descRole.skillFlySize=235-tarRole.xPos;
					descRole.finalFlyPos=tarRole.xPos;
				}else{
					descRole.skillFlySize=215;
					descRole.finalFlyPos=20;
				}
			}else{
				descRole.tarX=107;
				if(penetrare==0){
					descRole.skillFlySize=tarRole.xPos-107;
					descRole.finalFlyPos=tarRole.xPos;
				}else{
					descRole.skillFlySize=Consts.SCREEN_W-20-107;
					descRole.finalFlyPos=(short) (Consts.SCREEN_W-20);
				}
			}
			
			if(skillTargetSelect==2){
				descRole.tarY=145;
			}else{
				BattleRole target=Battle.getIns().getRoleAt(action.targetPosition[0]);
				descRole.tarY=target.yPos;
			}
			descRole.moveCount=5;
			break;
		case 6:
			if(descRole.combatType==0){
				descRole.roleAct|=0x100;
			}
			//为resident
		case 4:
			//角色
			descRole.roleAct|=4;
			//单体不动
			descRole.tarX=descRole.xPos;
			descRole.tarY=descRole.yPos;
			break;
		}
		//技能特效
		if(skillID>999||skillID==998){
			// Only real skills get an effect position; normal attacks stop after the movement
			// setup.
			BattleRole tarRole=Battle.getIns().getRoleAt(action.targetPosition[0]);
			setSkillPos(descRole, skillView, tarRole, skillID, skillTargetSelect, skillTarget);
		}
	}

	/**
	 * Places the effect (skillX, skillY) by skillView, relative to the actor's destination or the
	 * target. Player casters (combatType 0) use fixed offsets chosen by gender; other casters use
	 * fractions of their own roleW and roleH.
	 */
	private void setSkillPos(BattleRole descRole,byte skillView,BattleRole tarRole,short skillID,byte skillTargetSelect,byte skillTarget){
		//技能特效
		int tempX=0;
		int tempY=0;
		switch(skillView){
		// Effect in front of the actor. Example: monster caster, combatIndex 60, tarX 150, roleW
		// 40, roleH 60 gives skillX 130 and skillY tarY - 20.
		case 0:
			descRole.skillAnimi.setIsContinue((byte)0);
			tempX=descRole.tarX;
			tempY=descRole.tarY;
			
			if(descRole.combatType==0){
				PlayerShow show=descRole.playerShow;
				byte sex=show.mapPlayer.gender;
				if(sex==0){
					tempY-=18;
				}else{
					tempY-=16;
				}
				if(descRole.combatIndex>49){
					if(sex==0){
						tempX-=27;
					}else{
						tempX-=12;
					}
				}else{
					if(sex==0){
						tempX+=27;
					}else{
						tempX+=12;
					}
				}
			}else{
				int a=descRole.roleH;
				tempY-=(a/3);
				a=descRole.roleW;
				if(descRole.combatIndex>49){
					tempX-=(a/2);
				}else{
					tempX+=(a/2);
				}
			}
			
			descRole.skillX=tempX;
			descRole.skillY=tempY;
			break;
		// Select 2 anchors at the actor's destination, otherwise at the target's initial position;
		// the gender offset still comes from the caster.
		case 1:
			descRole.skillAnimi.setIsContinue((byte)0);
			if(skillTargetSelect==2){
				tempX=descRole.tarX;
				tempY=descRole.tarY;
				if(descRole.combatType==0){
					PlayerShow show=descRole.playerShow;
					byte sex=show.mapPlayer.gender;
					if(sex==0){
						tempY-=18;
					}else{
						tempY-=16;
					}
				}
			}else{
				tempX=tarRole.initXPos;
				tempY=tarRole.initYPos;
				if(descRole.combatType==0){
					PlayerShow show=descRole.playerShow;
					byte sex=show.mapPlayer.gender;
					if(sex==0){
						tempY-=18;
					}else{
						tempY-=16;
					}
				}
			}
			
			descRole.skillX=tempX;
			descRole.skillY=tempY;
			break;
		case 2:
			//暂不考虑动画大小问题
			tempX=descRole.tarX;
			tempY=descRole.tarY;
			// Dash effect sits half a role height below the destination and, for combatIndex below
			// 50, half a width to the right.
			tempY+=descRole.roleH/2;
			if(descRole.combatIndex<50){
				tempX+=descRole.roleW/2;
			}
			descRole.skillX=tempX;
			descRole.skillY=tempY;
			break;
		case 3:
		case 5:
			tempX=descRole.tarX;
			// The first height offset uses the target's roleH; caster offsets are added after it.
			tempY=descRole.tarY-(tarRole.roleH/3);
			if(descRole.combatType==0){
				PlayerShow show=descRole.playerShow;
				byte sex=show.mapPlayer.gender;
				if(sex==0){
					tempY-=13;
				}else{
					tempY-=11;
				}
				if(descRole.combatIndex>49){
					//上左
					if(sex==0){
						tempX-=13;
					}else{
						tempX-=6;
					}
				}else{
					//上右
					if(sex==0){
						tempX+=13;
					}else{
						tempX+=6;
					}
				}
			}else{
				//怪物
				if(descRole.combatType==3&&descRole.info.getConType()==5){
					tempY=descRole.tarY-descRole.roleH/2-5;
					if(descRole.combatIndex>49){
						//上左
						tempX=descRole.tarX-(descRole.roleW>>1);
					}else{
						//上右
						tempX=descRole.tarX+(descRole.roleW>>1);
					}
				}else{
					int a=descRole.roleH;
					tempY-=(a/3);
					a=descRole.roleW;
					if(descRole.combatIndex>49){
						tempX-=(a/2);
					}else{
						tempX+=(a/2);
					}
				}
			}
			descRole.skillX=tempX;
			descRole.skillY=tempY;
			break;
		case 6:
		case 4:
			//全屏伤害的
			if(skillTargetSelect==2){
				int attack=descRole.combatIndex;
				//方向
				if(attack>49){
					descRole.skillX=107;
				}else{
					descRole.skillX=235;
				}
				descRole.skillY=145;
				
			}else{
				tempX=tarRole.xPos;
				tempY=tarRole.yPos;
				if(descRole.combatType==0){
					PlayerShow show=descRole.playerShow;
					byte sex=show.mapPlayer.gender;
					if(sex==0){
						tempY-=18;
					}else{
						tempY-=16;
					}
				}else{
					int a=descRole.roleH;
					tempY-=(a/3);
				}
				descRole.skillX=tempX;
				descRole.skillY=tempY;
			}
			break;
		}
	}

	
	/**
	 * Items do not move the actor: its destination is its own position and roleAct is cleared.
	 */
	private void initItemAction(BattleRole descRole,RoundAction action){
		descRole.setCastAct(action);
		descRole.roleAct=0;
		descRole.tarX=descRole.xPos;
		descRole.tarY=descRole.yPos;
		
		useDesc="使用物品";
	}
	
	/**
	 * Copies [startAction, finalAction) into playActions; the first action starts once time
	 * reaches 6 in dointPlay.
	 */
	private void initPlay(){
		playActions.removeAllElements();
		for(int i=startAction;i<finalAction;i++){
			playActions.addElement(roundAttackInfo.action[i]);
		}
		time=0;
		curPlay=0;
	}
	
	/**
	 * Index in playActions of the next action to start.
	 */
	byte curPlay;
	/**
	 * Frame counter shared by doingInit and dointPlay.
	 */
	private byte time=0;
	/**
	 * While actions remain unfinished, every sixth frame moves focus from the previous actor to
	 * the next action and starts it if its playType is -1, marking it 0. When all are finished it
	 * ends the round or returns to FLAG_INIT.
	 */
	private void dointPlay(){
		if(checkPlayerOver()){
			if(roundAttackInfo.descCount==0){
				if(playActions.size()==0){
					changeFlag(FLAG_OVER);
				}
			}else{
				// Example with 5 actions and descCount 5: a finished batch [4,5) ends the round,
				// while [2,5) first runs an empty batch from 5, and only then does startAction
				// reach 4.
				if(startAction>=roundAttackInfo.action.length-1){
					changeFlag(FLAG_OVER);
				}else{
					playActions.removeAllElements();
					changeFlag(FLAG_INIT);
				}
			}
		}else{
			time++;
			if(playActions.size()>0){
				if(time==6){
					if(curPlay<playActions.size()){
						RoundAction action=(RoundAction) playActions.elementAt(curPlay);
						if(curPlay>0){
							RoundAction temp=(RoundAction) playActions.elementAt(curPlay-1);
							BattleRole tempRole=Battle.getIns().getRoleAt(temp.descPos);
							tempRole.isFocus=false;
						}
						if(action.playType==-1){
							BattleRole descRole=Battle.getIns().getRoleAt(action.descPos);
							descRole.isFocus=true;
							descRole.actionState=-1;
							initRoleAction(action.actionType,action,descRole);
							action.playType=0;
							curPlay++;
						}
						time=0;
					}
				}
			}
		}
	}
	
	public void doing(){
		switch(flag){
		case FLAG_INIT:
			doingInit();
			break;
		case FLAG_PLAY:
			dointPlay();
			break;
		}
	}
	
	/**
	 * Walks playActions from the end, releasing the actor of each playType 1 action and removing
	 * it, and stops at the first unfinished one. True when nothing unfinished remains, including
	 * an empty list.
	 */
	private boolean checkPlayerOver(){
		boolean over=true;
		RoundAction action;
		BattleRole descRole;
		for(int i=playActions.size()-1;i>=0;i--){
			action=(RoundAction) playActions.elementAt(i);
			if(action!=null){
				if(action.playType==1){
					descRole=Battle.getIns().getRoleAt(action.descPos);
					if(descRole!=null){
						descRole.actionState=-1;
						descRole.setCastAct(null);
					}
					playActions.removeElementAt(i);
				}else{
					over=false;
					break;
				}
			}
		}
		return over;
	}
	
	/**
	 * Switches subFlag to SUB_PLAY on the first frame spent in FLAG_INIT.
	 */
	private void doingInit(){
		time++;
		if(time==1){
			time=0;
			subFlag=SUB_PLAY;
		}
	}
	
	/**
	 * A role counts as up while roleState is below 1 and roleAct is neither 64 nor 128. If every
	 * left or every right role is down, Battle gets callInfo 4133, otherwise sendRoundReady; both
	 * then enter FLAG_WAIT.
	 */
	private void initOver(){
		boolean death=true;
		int i;
		if(death){
			for(i=0;i<Battle.getIns().leftPos.length;i++){
				BattleRole role=Battle.getIns().roles[Battle.getIns().leftPos[i]];
				if(role.roleState<1&&role.roleAct!=64&&role.roleAct!=128){
					death=false;
					break;
				}
			}
		}
		if(death==false){
			// Reached only when a left role is up; death is reset to true after each down right
			// role, so it ends true only if all are down.
			for(i=0;i<Battle.getIns().rightPos.length;i++){
				BattleRole role=Battle.getIns().roles[Battle.getIns().rightPos[i]];
				if(role.roleState<1&&role.roleAct!=64&&role.roleAct!=128){
					death=false;
					break;
				}
				death=true;
			}
		}
		if(death){
			Battle.getIns().callInfo=4133;
			Battle.getIns().changeFlag(Battle.FLAG_WAIT);
		}else{
			Battle.getIns().sendRoundReady();
			Battle.getIns().changeFlag(Battle.FLAG_WAIT);
		}
	}
	
	/**
	 * Label of the latest started action; initActions resets it to empty.
	 */
	String useDesc="";
	/**
	 * Draws the label centred near the top at y 55; an empty label draws nothing.
	 */
	public void drawUseDesc(Graphics g){
		if(!useDesc.equals("")){
			UIUtil.drawTraceString(g, useDesc, 4, Consts.SCREEN_W/2, 55, 0xC1FFB1, 0x00003d82, Graphics.TOP|Graphics.HCENTER);
		}
	}
}
