/*
 * Pooled, short-lived combat effects created by a casting SpriteRole, covering melee swings, area
 * spells, dashes and projectiles. The two static factories take a free pooled instance, place it
 * relative to the caster, build its hit box (BattleArea) and register it with RoleContainer in
 * STATE_CREATE. Each tick, doing() first waits for the caster's attack frame to change, then
 * initialises the skill and builds its animation. In STATE_DOING it plays the animation by
 * attackType, moves flying or dashing skills, and gathers targets through
 * RoleContainer.checkAttack into skillData. It calls skillData.attack() whenever isAttack is
 * raised, and finally hides itself; delete() clears skillValue so createSkillRole can hand the
 * instance out again.
 */
package game.role;

import data.buff.Buff;
import data.map.MapLayout;
import data.skill.SkillAni;
import data.skill.SkillData;
import data.skill.SkillValue;

import game.GameController;
import game.RoleContainer;
import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;

import resource.animi.SkillAnimi;

import tool.ArrayList;
import tool.Util;

public class SkillRole extends Role
{
	/**
	 * Lifecycle values kept in the inherited state field. doing() handles CREATE, DOING and
	 * DESTROY_1, and moves DESTROY_1 on to DESTROY_2, which it ignores, so the teardown runs once.
	 */
	public static final byte STATE_CREATE = 0;
	public static final byte STATE_DOING = 1;
	public static final byte STATE_DESTROY_1 = 2;
	public static final byte STATE_DESTROY_2 = 3;

	/**
	 * Target flags, each a distinct power of two.
	 */
	public static  final byte TAR_HERO = 1;
	public static  final byte TAR_MONSTER = 2;
	public static  final byte TAR_PET = 4;
	public static  final byte TAR_EMPLOY = 8;
	public static  final byte TAR_RANKS = 16;
	public static  final byte TAR_PLAYER = 32;

	/**
	 * Ids of the plain melee and plain ranged attacks. setShow and draw only build or draw an
	 * animation for ids above 999 or equal to 998, so the plain melee attack has none.
	 */
	public static final short SKILL_NORMAL = 999;//skillID_Attack_Normal
    public static final short SKILL_BOW = 998;// skillID_Magger_Normal

    /**
     * Number of movement sub-steps flySkillDoingMove takes per tick.
     */
    public static final byte COUNT_FLY = 3;   // fly
	public static final byte COUNT_SPRINT = 3; // sprint


	/**
	 * Largest pixel step per sub-step. With three sub-steps a projectile covers at most 15 pixels
	 * per tick, less when isBlock forces a smaller step.
	 */
	public static final byte SPEED_FLY = 5;    // 飞行速度
	public static final byte SPEED_SPRINT = 5; // sprint 冲刺

	/**
	 * Horizontal draw offset used for a hero caster in draw for attackType 0.
	 */
	public static final byte MAN_X = 27;
	public static final byte MAN_Y = 26;
	public static final byte WOMAN_X = 12;
	public static final byte WOMAN_Y = 23;


	/**
	 * Shared by all skills and only ever grows. An entry counts as free while its skillValue is
	 * null, which holds after delete().
	 */
	private static ArrayList skillPool = new ArrayList(5,2);
	/**
	 * Owned by this instance and reused across pooled lives. It collects targets and applies
	 * damage through attack(), and delete() cleans it.
	 */
	private SkillData skillData = new SkillData();
	/**
	 * Raised during STATE_DOING once targets are recorded. At the end of that branch it triggers
	 * skillData.attack() and is cleared again.
	 */
	private boolean isAttack;
	private SkillValue skillValue;
	/**
	 * Last attack-frame value read from the caster. STATE_CREATE acts only when the value changes,
	 * so each frame value fires once.
	 */
	private byte oldResult;
	private SpriteRole decRole;
	private short treeIndex;

	/**
	 * Pixels flown so far and the pixel limit, where the limit is range<<4 (range times 16). A
	 * dash may shorten the limit once it locks onto a target.
	 */
	private int currentDistance;// 当前距离
	private int moveDistance;
	/**
	 * Starting map point of a dash. moveSkillDoingMove measures the shortened moveDistance from
	 * positionX.
	 */
	private int positionX;
	private int positionY;
	private int decLevel;
	/**
	 * Gates all STATE_DOING processing. It is set when the caster's frame releases the skill and
	 * cleared on destroy and delete.
	 */
	public boolean start;
	/**
	 * For the plain melee attack, gates the single collision check made in STATE_DOING.
	 */
	private boolean isCollides ;

	/**
	 * 从池中取一个空闲的技能角色,没有则新建
	 */
	private static SkillRole createSkillRole()
	{
		// Linear scan for the first pooled instance with no skillValue. A new one is appended only
		// when every entry is busy.
		int size = skillPool.size();
		for( int i = 0 ; i < size ; i++ )
		{
			SkillRole sr = (SkillRole)skillPool.elementAt(i);
			if( sr.getSkillValue() == null )
			{
				return sr;
			}
		}
		SkillRole sr = new SkillRole();
		skillPool.addElement(sr);
		return sr;
	}

	/**
	 * Private so instances come only from the pool through the factories.
	 */
	private SkillRole()
	{
	}

	/**
	 * Builds the plain melee attack, id 999, attackType 0, physical skillType 1, aimed at monsters
	 * with one target. It copies the caster's position, facing hit box and current attack target.
	 * Always returns true.
	 */
	public static boolean createNormalAttack(SpriteRole descRole, int descLevel,
											 int str, byte direct)
	{
		// For casters whose type is not 1, the controller's encrypt value is rewritten with slot
		// 1. For example, 100 becomes 100/2 + 100%999 = 150. A type-3 caster then also rewrites it
		// with slot 4, using the value read after the first update.
		if( descRole.getType() !=1 )
		{
			int tt = GameController.getInstance().getEncrypt();
			tt = tt/2 + tt%999;
			GameController.getInstance().setEncrypt((byte)1, tt);
		}
		if( descRole.getType() == 3 )
		{
			int tt = GameController.getInstance().getEncrypt();
			tt = tt*4+tt/3 +35;
			GameController.getInstance().setEncrypt((byte) 4 ,tt);
		}
		// A fresh SkillValue is created here because a pooled instance arrives with skillValue
		// null.
		SkillRole skill = SkillRole.createSkillRole();
		skill.skillValue = new SkillValue();
		skill.skillValue.id = SKILL_NORMAL;
		skill.skillValue.attackType = 0;
		skill.skillValue. skillType =1;
		skill.setType((byte) 6);
		skill.skillData.setDecRole(descRole);// 设置施技者
		skill.skillData.setSkillData(descRole, skill.skillValue, descLevel);
		skill.skillValue.target = TAR_MONSTER;
		skill.skillData.setTargetNums((byte) 1);
		skill.setDecLevel(descLevel);
		skill.decRole = descRole;
		skill.setDirectionFace(direct);
		
		// The rectangle is laid out as {x, y, w, h}. Y, width and height come from the facing
		// rectangle, while x comes from the caster's initial attack X.
		short[] rectDec = descRole.getBattleArea().getAttackRectangle(descRole.directionFace);
		BattleArea batt = new BattleArea();
		batt.setAttackX(descRole.getBattleArea().getInitAttackX());
		batt.setAttackW(rectDec[2]);
		batt.setAttackH(rectDec[3]);
		batt.setAttackY(rectDec[1]);
		skill.mapX = descRole.mapX;
		skill.mapY = descRole.mapY;
		skill.screenX = descRole.screenX;
		skill.screenY = descRole.screenY;
		skill.setBattleArea(batt);
		skill.setDecLevel(descLevel);
		skill.setExist(true);
		skill.isCollides = true;
		skill.setType((byte)6);
		skill.setAttackTarget(descRole.getAttackTarget());
		short roleIndex = descRole.getRoleIndex();
		skill.setRoleIndex(roleIndex);
		// Once registered the skill is ticked, but it stays in STATE_CREATE until the caster's
		// attack frame releases it.
		RoleContainer.getIns().putSkillRole(skill);
		skill.state = STATE_CREATE;
		
		return true;
	}

	/**
	 * Builds a skill from a table SkillValue and returns false without creating anything while the
	 * caster carries the buff with id 4612. The branch on attackType decides the spawn point and
	 * the hit box, which is relative to the skill's own position.
	 */
	public static boolean createSkillAttack(SkillValue value, SpriteRole descRole, int descLevel, byte direct )
	{
		Buff item = descRole.getBufferLogic().getBuffAt(4612);
		if( item != null)
		{
			return false;
		}
		// Same encrypt update as in createNormalAttack but with another formula and slot: for
		// example, 10 becomes 10*3 + 7 = 37 in slot 0.
		if( descRole.getType() !=1 )
		{
			int tt = GameController.getInstance().getEncrypt();
			tt = tt * 3 + 7;
			GameController.getInstance().setEncrypt((byte)0, tt);
		}
		if( descRole.getType() == 3 )
		{
			int tt = GameController.getInstance().getEncrypt();
			tt = (tt/3 + tt*4)+35;
			GameController.getInstance().setEncrypt((byte) 4 ,tt);
		}
		SkillRole skill = SkillRole.createSkillRole();
		skill.skillValue = value;
		short skillID = value.id;
		skill.skillData.setSkillData(descRole, value, descLevel);
		skill.decRole = descRole;
		skill.setExist(true);
		skill.setDecLevel(descLevel);
		skill.setDirectionFace(direct);
		skill.setType((byte) 6);
		
		BattleArea batt = new BattleArea();
		switch( value.attackType )
		{
		// Melee shape. It uses the caster's facing rectangle, and targetType 3 enlarges it by 16
		// pixels in each dimension. For example, a 20x30 box becomes 36x46, moved 8 pixels left
		// and 16 pixels up.
		case 0:
			short[] rectDec = descRole.getBattleArea().getAttackRectangle(descRole.directionFace);
			batt.setAttackX(descRole.getBattleArea().getInitAttackX());
			batt.setAttackW(rectDec[2]);
			batt.setAttackH(rectDec[3]);
			batt.setAttackY(rectDec[1]);
			if(value.targetType ==3){
				batt.setAttackW((short)(rectDec[2]+16));
				batt.setAttackH((short)(rectDec[3]+16));
				batt.setAttackX((short)(descRole.getBattleArea().getInitAttackX()-8));
				batt.setAttackY((short)(rectDec[1]-16));
			}
			skill.mapX = descRole.mapX;
			skill.mapY = descRole.mapY;
			skill.screenX = descRole.screenX;
			skill.screenY = descRole.screenY;
			break;
		// Area centred on the caster. radius is in 16-pixel units, so radius 3 gives a 48x48 box
		// from (-24,-24); radius 0 falls back to the caster's attack size.
		case 1:
			short width, height;
			if(value.radius>0){
				width =(short)  (value.radius<<4) ;
				height =(short)  (value.radius<<4) ;
			}else{
				width =skill.decRole.getBattleArea().getAttackW();
				height =skill.decRole.getBattleArea().getAttackH();
			}
			batt.setAttackX( (short)(-width/ 2));
			batt.setAttackY( (short) ( -height / 2));
			batt.setAttackW(width);
			batt.setAttackH(height);
			skill.mapX = descRole.mapX;
			skill.mapY = descRole.mapY;
			break;
		// Dash shape. The box starts at x 0 and extends height1 upward from the skill's foot
		// point; non-penetrating dashes use the caster's attack size, penetrating ones a radius<<4
		// square.
		case 2:
			skill.moveDistance = value.range<<4;
			skill.currentDistance = 0;
			skill.mapX = descRole.mapX;
			skill.mapY = descRole.mapY;
			skill.positionX = descRole.mapX;
			skill.positionY = descRole.mapY;
			short width1, height1;
			if(value.penetrate == 0){
				width1 =descRole.getBattleArea().getAttackW();
				height1 =descRole.getBattleArea().getAttackH();
			}else{
				width1 =(short)  (value.radius<<4) ;
				height1 =(short)  (value.radius<<4) ;
			}
			batt.setAttackX( (short)( 0));
			batt.setAttackY( (short) ( -height1));
			batt.setAttackW(width1);
			batt.setAttackH(height1);
			break;
		// Projectile shapes. A hero's plain bow shot, or skill 5004, flies 8 pixels short of
		// range*16.
		case 3:
		case 5:
			skill.moveDistance = value.range<<4;
			if((skill.skillValue.id == SKILL_BOW && descRole.getType() == 0 )||skill.skillValue.id ==5004)
			{
				skill.moveDistance -=8;
			}
			skill.currentDistance = 0;
			skill.mapX = descRole.mapX;
			skill.screenX = descRole.screenX;
			if(descRole.getType() == 0 || descRole.getType() == 3)
			{
				skill.mapY = (short) (descRole.mapY + 1);
				skill.screenY = (short) (descRole.screenY + 1);
			}else
			{
				skill.mapY =(short)(descRole.mapY +1);
				skill.screenY = (short)(descRole.screenY +1);
			}
			// Box width is the animation width, or the caster's attack width when the resource
			// reports 0. Height is two thirds of the animation height plus the caster's attack
			// height: 30 and 40 give 60. roleW and roleH keep the resource size for castSkillInit.
			short resWidth = SkillAni.getInstace().getSkillWidth(skillID);
			short resHeight = SkillAni.getInstace().getSkillHeight(skillID);
			if(resWidth == 0)
			{
				batt.setAttackW(descRole.getBattleArea().getAttackW());
			}else
			{
				batt.setAttackW(resWidth);
			}
			batt.setAttackH(((short)((resHeight*2/3)+(descRole.getBattleArea().getAttackH()))));
			batt.setAttackX((short) (-(batt.getAttackW()/4)));
			batt.setAttackY( (short) ( -batt.getAttackH()));
			skill.roleW = resWidth;
			skill.roleH = resHeight;
			break;
		// The hit box is a radius*16 square, centred horizontally on the placement point and
		// raised by its height less half the caster's height.
		case 4://原地施法
		case 6:
			short width2 =(short)  (value.radius<<4) ;
			short height2 =(short)  (value.radius<<4) ;
			// The skill is placed range*16 pixels ahead of the caster on the facing side.
			if( descRole.getDirectionFace() == DIRECTION_LEFT)
			{
				skill.mapX = (short) ( descRole.mapX - (value.range<<4));
				skill.mapY = descRole.mapY;
				skill.screenX = (short) (descRole.screenX - (value.range<<4));
				skill.screenY = descRole.screenY;
			}else
			{
				skill.mapX = (short) (descRole.mapX + (value.range<<4));
				skill.mapY = descRole.mapY;
				skill.screenX = (short) (descRole.screenX + (value.range<<4));
				skill.screenY = descRole.screenY;
			}
			batt.setAttackY( (short) ( -height2+(descRole.getRoleH()/2)));
			batt.setAttackX( (short) (-width2/ 2));
			batt.setAttackW(width2);
			batt.setAttackH(height2);
			break;
		default:
			break;
		}
		skill.setBattleArea(batt);
		short roleIndex = descRole.getRoleIndex();
		skill.setRoleIndex(roleIndex);
		
		// Registration happens only after position and hit box are final, because RoleContainer
		// may tick the skill right away.
		RoleContainer.getIns().putSkillRole(skill);
		skill.state = STATE_CREATE;
		return true;
	}

	/**
	 * Moves along x only: direction 0 goes right, 1 goes left, and any other facing leaves the
	 * position unchanged.
	 */
	private void roleMove(byte speed_move)
	{
		switch(directionFace)
		{
		case 0://右
			mapX += speed_move;
			break;
		case 1://左
			mapX -= speed_move;
			break;
		default:break;
		}
	}

	/**
	 * Builds the animation lazily on the first show, and only for ids with art (above 999 or equal
	 * to 998). It then shows whatever animation exists.
	 */
	@Override
	public void setShow(boolean isShow)
	{
		super.setShow(isShow);
		
		if( isShow )
		{
			if(animi == null)
			{
				
				short skillID = skillValue.id;
				SkillAnimi ani = null;
				if( skillID > SKILL_NORMAL || skillID == SKILL_BOW)
				{
					ani = new SkillAnimi(skillValue.daSkill, skillValue.diSkill);
					ani.setActionNums( SkillAni.getInstace().getSkillActionNums(skillID));
					ani.setActionIndex(SkillAni.getInstace().getSkillEffect(skillID));
					
					// Facing left uses the action stored at the first index. Facing right adds the
					// action count to it, so with 3 actions action 0 becomes action 3, a second
					// set of actions after the left-facing ones.
					int index = ani.getFirstIndex();
					if( directionFace == 1 )//左
					{
						byte action = ani.getActionAt(index);
						ani.changeAction( action );
					}else//右
					{
						int nums =  ani.getActionNums();
						byte action = (byte)( nums + ani.getActionAt(index));
						ani.changeAction( action );
					}
					ani.setType((byte) 2);
					setAnimi(ani);
				}
			}
		}
		if( animi != null )
		{
			SkillAnimi ani = (SkillAnimi)animi;
			ani.setShow(true);
		}
	}
	
	/**
	 * One tick of the skill. STATE_CREATE syncs release with the caster's attack frames,
	 * STATE_DOING runs behaviour by attackType and applies any hits, and STATE_DESTROY_1 hides it
	 * once.
	 */
	@Override
	public void doing()
	{
		switch( state )
		{
		case STATE_CREATE:
			// manAct picks how a hero caster's frames drive release. The plain melee attack is
			// forced to mode 3 whatever SkillAni returns.
			byte manAct = SkillAni.getInstace().getManAct(this.skillValue.id);
		    if(this.skillValue.id==999){
		    	manAct=3;
		    }
			byte showResult;
			boolean createAnimi = false;
			{
				// A hero caster (type 0) releases according to manAct. Any other caster releases
				// on frame 1 and starts acting on frame 2.
				if( decRole.type == 0 )
				{
					switch( manAct )
					{
					case 3://物理普通攻击
						showResult = decRole.getAttackFrame();
						if( oldResult != showResult )
						{
							oldResult = showResult;
							switch( showResult )
							{
							case 1://技能产生
								if(this.skillValue.id>999)
								{
									createAnimi = true;
								}
								phySkillInit();
								break;
							case 2://技能消失
								state = STATE_DOING;
								decRole.startPhyWait();
								start = true;
								break;
							}
						}
						break;
					case 9://物理技能攻击
						showResult = decRole.getAttackFrame();
						if( oldResult != showResult )
						{
							oldResult = showResult;
							switch( showResult )
							{
							case 1://技能产生
								createAnimi = true;
								castSkillInit();
								break;
							case 3://技能持续攻击
								state = STATE_DOING;
								decRole.startCastWait();
								start = true;
								break;
							}
						}
						break;
					// Mode 10 needs no caster frame: the animation is created and the skill acts
					// on this same tick.
					case 10://法术远程攻击
						createAnimi = true;
						state = STATE_DOING;
						start = true;
						break;
					// Mode 11 waits for caster frame 4, then initialises and starts the skill in
					// one step.
					case 11:

						showResult = decRole.getAttackFrame();

						if( oldResult != showResult )
						{
							oldResult = showResult;

							switch( showResult )
							{
							case 4:
								createAnimi = true;
								castSkillInit();
								start = true;
								state = STATE_DOING;
								decRole.startPhyWait();
								break;


							}
						}


						break;


					}

				}else
				{
					showResult = decRole.getAttackFrame();
					if( oldResult != showResult )
					{
						oldResult = showResult;
						if( showResult == 1 )//技能产生
						{
							if(this.skillValue.id>SKILL_NORMAL||this.skillValue.id==SKILL_BOW)
							{
								createAnimi = true;
							}
							if( skillValue.skillType == 1 )//物理技能
							{
								phySkillInit();
							}else//魔法技能
							{
								castSkillInit();
							}
						}else if( showResult == 2 )//技能消失,只在第二帧作用
						{
							state = STATE_DOING;
							decRole.cleanFight();
							decRole.startPhyWait();
							start = true;
						}
					}
				}
			}
			// The animation is built after the init call has placed the skill, so setShow starts
			// it at the final position.
			if( createAnimi )
			{
				setShow( true );
			}
			// While still waiting for release, the animation keeps playing in step with the
			// caster's wind-up.
			if( state == STATE_CREATE  )
			{
				if(isShow && animi != null)
				{
					animi.doing();
				}
			}
			break;
		case STATE_DOING:
			if( start )
			{
				short skillID = skillValue.id;
				// The plain melee attack checks collision once. It records every target found, and
				// a hero caster keeps fighting the first one. Either way setState(2), the value of
				// STATE_DESTROY_1, ends the skill after the pending attack below.
				if( skillID == SKILL_NORMAL )
				{
					if(isCollides)
					{
						SpriteRole[]  tarBuff = checkAttackAreaWithRoles();
						if( tarBuff != null && tarBuff.length > 0 )
						{
							isAttack = true;
							for( int j = 0 ; j < tarBuff.length ; j++ )
							{
								skillData.addTarget(tarBuff[j]);
							}
							if( decRole.getType() == 0 )
							{
								decRole.setContinueFight(true);
								decRole.setAttackTarget(tarBuff[0].getRoleIndex());
							}
							setState((byte)2);
						}else
						{
							decRole.setContinueFight(false);
							setState((byte)2);
						}
						decRole.cleanFight();
					}
				}else
				{
					byte skillAttack = skillValue.attackType;
					// Melee skill animation. Action indices 0 and 1 advance to the next action
					// when their animation ends. In index 2 the hit test runs on the
					// second-to-last frame and the skill ends when the frame equals the frame
					// count; with 5 frames it hits at 4 and ends at 5.
					if( skillAttack == 0 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							byte temp = 0;
							ani.setContinue(temp);
							boolean animiShow = ani.doing();
							int index = ani.getActionIndex();
							switch( index )
							{
							case 0://前摇
							case 1://后摇
								if( !animiShow )
								{
									byte act = ani.getAction();
									act++;
									ani.changeAction(act);
								}
								break;
							case 2://动作
								{
									if( !isCollides )
									{
										isCollides = true;
									}
									int frameSize = ani.getActionFramesSize();
									int frame = ani.getFrame();
									if( frame == frameSize-1 )
									{
										SpriteRole[] tarBuff = checkAttackAreaWithRoles();
										if( tarBuff != null && tarBuff.length > 0 )
										{
											for( int j = 0 ; j < tarBuff.length ; j++ )
											{
												skillData.addTarget(tarBuff[j]);
											}
											isAttack = true;
										}
									}
									if( frame == frameSize )
									{
										setState((byte)2);
									}
								}
								break;
							}
						}
					}else if( skillAttack == 1 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							ani.setContinue((byte) 0);
							boolean animiShow = ani.doing();
							int index = ani.getActionIndex();
							switch( index )
							{
							case 0://前摇
							case 1://后摇
								if( !animiShow )
								{
									byte act = ani.getAction();
									act++;
									ani.changeAction(act);
								}
								break;
							case 2://动作
								{
									int frameSize = ani.getActionFramesSize();
									int frame = ani.getFrame();
									if( frame == frameSize-1 )
									{
										if( skillValue.target == 3 )//自身
										{
											isAttack = true;
											skillData.addTarget(decRole);
										}else if(skillValue.target == 4)
										{
											isAttack = true;
											skillData.addTarget(decRole);
											if( decRole instanceof RoleHero )
											{
												CondottiereRole pr = RoleContainer.getIns().getCondottiere();
												if( pr != null && pr.exist)
												{
													skillData.addTarget(pr);
												}
											}
										}else if( skillValue.targetType == 4)
										{
											isAttack = true;
											
										}
										else//AOE攻击
										{
											isCollides = true;
											skillData.setTargetNums((byte)6);
											short[] temp = new short[4];
											int rangle = skillValue.radius<<4;
											temp[0] = (short)(-rangle/2);
											temp[1] = (short)(-rangle/2);
											temp[2] = (short)rangle;
											temp[3] = (short)rangle;
											SpriteRole[] tarBuff = checkAttackAreaWithRoles(temp);
											if( tarBuff != null && tarBuff.length > 0 )
											{
												isAttack = true;
												for( int j = 0 ; j < tarBuff.length ; j++ )
												{
													skillData.addTarget(tarBuff[j]);
												}
											}
										}
									}
									if( frame == frameSize )
									{
										setState((byte)2);
									}
								}
								break;
							}
						}
					}else if( skillAttack == 2 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							boolean result = ani.doing();
							int index = ani.getActionIndex();							
							switch( index )
							{
							case 0://前摇
							case 1://后摇
								byte temp = 0;
								ani.setContinue(temp);
								if( !result )
								{
									byte act = ani.getAction();
									act++;
									ani.changeAction(act);
								}								
								break;
							case 2://进行移动
								{
									temp = 1;
									ani.setContinue(temp);
									byte moveResult = moveSkillDoingMove();
									switch( moveResult )
									{
									case 0:			
										decRole.setCommand((byte)100);
										if(skillData.getTarRoleSize()>skillData.getTargetAttackSize())
										{
											isAttack = true;
										}
										break;										
									case 1:
										decRole.setCommand((byte)-1);
										decRole.cleanFight();
										setState((byte)2);
										break;
									}
								}
								break;
							}
						}
					}else if( skillAttack == 5 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							boolean result = ani.doing();
							int index = ani.getActionIndex();
							switch( index )
							{
							case 1://进行移动
								{
									byte temp = 1;
									ani.setContinue(temp);
									byte skillRoleMove = flySkillDoingMove();
									switch( skillRoleMove )
									{
									case 0:					
										//还没有飞到目的地
										if( skillValue.penetrate == 1)
										{
											if(skillData.getTarRoleSize()>skillData.getTargetAttackSize())
											{
												isAttack = true;
											}
										}
										break;
									case 1://飞到了最大距离
									case 2://碰到了墙
									case 3://碰到了人
										byte act = ani.getAction();
										int actionsize = ani.getActionNums();
										
										// Advances only while another action remains within the
										// two direction sets: with 3 actions the action can rise
										// to 5 at most. Animations with a single action cannot
										// advance, so hitting a wall or the range limit ends them
										// directly.
										if(act<actionsize*2-1&&actionsize>1){
											act++;
											ani.changeAction(act);
										}
										if(skillRoleMove == 2&&actionsize==1){
											this.setState((byte)2);
										}
										if(skillRoleMove == 1&&actionsize==1){
											this.setState((byte)2);
										}
										// Only a non-penetrating hit on a role (result 3) attacks
										// here. A hero's plain bow shot also lets the caster wait
										// and keep firing.
										if( skillRoleMove == 3  && skillValue.targetType == 0)
										{
											if(decRole.getType() == 0 && skillID == SKILL_BOW)
											{
												decRole.startPhyWait();
												decRole.setContinueFight(true);
											}
											
											isAttack = true;
										}
										break;
									case 4://飞出去屏幕,不见了
										setState((byte)2);
										break;
									}
								}
								break;
							case 2:
								{
									byte temp = 0;
									ani.setContinue(temp);
									if( result )
									{
										int frameNum = ani.getActionFramesSize();
										int frame = ani.getFrame();
										if( frame == frameNum-1 )
										{
											if( skillValue.radius > 0 )
											{
												if( skillValue.targetType == 3 )
												{
													skillData.setTargetNums((byte)skillValue.getPropValue(2314));
												}else
												{
													skillData.setTargetNums((byte)6);
												}
												short width = (short)(skillValue.radius<<4) ;
												short height = (short)(skillValue.radius<<4);
												short x = (short) ( -width / 2);
												short y = (short) ( -height / 2);
												short[] temp1 = new short[4];
												temp1[0] = x;
												temp1[1] = y;
												temp1[2] = width;
												temp1[3] = height;
												SpriteRole[] tarBuff = checkAttackAreaWithRoles(temp1);
												if( tarBuff != null && tarBuff.length > 0 )
												{
													isAttack = true;
													for( int i = 0 ; i < tarBuff.length ; i++ )
													{
														skillData.addTarget(tarBuff[i]);
													}
												}
											}
										}
									}else	
									{
										setState((byte)2);
									}
								}
								break;
							}
						}
					}else if( skillAttack == 3 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							boolean result = ani.doing();
							int index = ani.getActionIndex();
							switch( index )
							{
							case 0://前摇
								{
									byte temp = 0;
									ani.setContinue(temp);
									if( !result )
									{
										byte act = ani.getAction();
										act++;
										ani.changeAction(act);
									}
								}								
								break;
							case 1://进行移动
								{
									byte temp = 1;
									ani.setContinue(temp);
									byte skillRoleMove = flySkillDoingMove();
									switch( skillRoleMove )
									{
									case 0:			
										//还没有飞到目的地
										if( skillValue.penetrate == 1)
										{											
											if(skillData.getTarRoleSize()>skillData.getTargetAttackSize())
											{
												isAttack = true;
											}
										}
										break;
									case 1://飞到了最大距离
									case 2://碰到了墙
									case 3://碰到了人
										byte act = ani.getAction();
										act++;
										ani.changeAction(act);
										if( skillRoleMove == 3  && skillValue.targetType == 0)
											{
												isAttack = true;
											}
										break;
									case 4://飞出去屏幕
										setState((byte)2);
										break;
									}
								}
								break;
							case 2:
								{
									byte temp = 0;
									ani.setContinue(temp);
									if( result )
									{
										int frameNum = ani.getActionFramesSize();
										int frame = ani.getFrame();
										if( frame == frameNum-1 )
										{
											if( skillValue.radius > 0 )
											{
												skillData.setTargetNums((byte)6);
												short width = (short)(skillValue.radius<<4) ;
												short height = (short)(skillValue.radius<<4);
												short x = (short) ( -width / 2);
												short y = (short) ( -height / 2);
												short[] temp1 = new short[4];
												temp1[0] = x;
												temp1[1] = y;
												temp1[2] = width;
												temp1[3] = height;
												SpriteRole[] tarBuff = checkAttackAreaWithRoles(temp1);
												if( tarBuff != null && tarBuff.length > 0 )
												{
													isAttack = true;
													for( int i = 0 ; i < tarBuff.length ; i++ )
													{
														skillData.addTarget(tarBuff[i]);
													}
												}
											}
										}
									}else	
									{
										
										setState((byte)2);
									}
								}
								break;
							}
						}
					}else if( skillAttack == 4 || skillAttack == 6 )
					{
						SkillAnimi ani = (SkillAnimi)animi;
						if( isShow )
						{
							byte temp = 0;
							ani.setContinue(temp);
							boolean result = ani.doing();
							int index = ani.getActionIndex();
							switch( index )
							{
							case 0://前摇
							case 1://后摇
								if( !result )
								{
									byte act = ani.getAction();														
									int actionsize =  ani.getActionNums();
									if(act<actionsize*2-1&&actionsize>1){
										act++;
										ani.changeAction(act);
									}
								}
								break;
							case 2://动作
								{
									int frameNum = ani.getActionFramesSize();
									int frame = ani.getFrame();
									if( frame == frameNum-1 )
									{
										if( skillValue.targetType == 2)
										{
											skillData.setTargetNums((byte)6);
										}else
										{
											skillData.setTargetNums((byte)1);
										}
										SpriteRole[] tarBuff = this.checkAttackAreaWithRoles();
										if( tarBuff != null && tarBuff.length > 0 )
										{
											
											isAttack = true;
											for( int i = 0 ; i < tarBuff.length ; i++ )
											{
												skillData.addTarget(tarBuff[i]);
											}
										}
									}
									if( !result )
									{
										setState((byte)2);
									}
								}
								break;
							}
						}
					}
				}
				// Applies every hit gathered this tick. The plain melee and plain bow attacks end
				// after their first applied hit; other skills may hit again on later ticks.
				if( isAttack )
				{		
					if( skillValue.skillType == 1||skillValue.skillType == 6 )//物理技能
					{
						skillData.attack();
						if(this.skillValue.id == SKILL_NORMAL||this.skillValue.id==SKILL_BOW){
							this.setState((byte)2);
						}
					}else
					{	skillData.attack();
					}
					isAttack = false;
				}
			}

			break;
		// Runs once: it hides the skill and marks it as not existing. The instance only returns to
		// the pool when delete() clears skillValue.
		case STATE_DESTROY_1:
			setShow(false);
			start = false;
			exist = false;
			state = STATE_DESTROY_1+1;
			
			break;
		}
	}
	
	/**
	 * Anchors a physical skill two pixels below the caster on screen, then converts to map space
	 * by adding the camera offset. For example, screen x 100 with camera offset 400 gives map x
	 * 500.
	 */
	private void phySkillInit()
	{
		positionX = decRole.screenX;
		positionY = decRole.screenY + 2;
		screenX = (short)positionX;
		screenY = (short)positionY;
		MapLayout ml = MapLayout.getInstance();
		int mx = ml.getCameraOffX();
		int my = ml.getCameraOffY();
		mapX = (short) ( screenX + mx);
		mapY =(short) (screenY + my);
		
		setShow(true);
		setExist(true);
	}
	
	/**
	 * Final placement at release. Projectiles move forward by half their resource width. Point
	 * casts move a further range*8 beyond the range*16 set at creation, so range 2 ends 48 pixels
	 * ahead. targetType 4 area skills jump onto one random target.
	 */
	private void castSkillInit()
	{
		start = true;
		setExist(true);
		
		if(skillValue.attackType == 3 || skillValue.attackType == 5){
			if( directionFace == 1 )
			{
				this.setX((short) ( mapX-(roleW/2)));
				screenX -= (roleW/2);
			}
			else{
				this.setX((short) ( mapX+(roleW/2)));
				screenX += (roleW/2);
			}
		}else if(skillValue.attackType == 4 || skillValue.attackType == 6){
			if( directionFace == 1 )
			{
				mapX -= skillValue.range * 16/2;	// 释放距离
				screenX -=skillValue.range * 16/2;
			}else{
				mapX += skillValue.range * 16/2;	// 释放距离
				
				screenX +=skillValue.range * 16/2;
			}
		}else if( skillValue.attackType == 1)
		{
			if( skillValue.targetType == 4)
			{
				if( skillValue.radius > 0 )
				{
					skillData.setTargetNums((byte)10);
					// The search box is radius*32 wide and centred on the caster. The skill then
					// moves to the chosen target, so the later draw and hit happen there.
					BattleArea batt = new BattleArea();
					batt.setAttackW( (short)(skillValue.radius*16*2));//膨胀
					batt.setAttackH( (short)(skillValue.radius*16*2));
					this.screenX = this.decRole.screenX;
					screenY = this.decRole.screenY ;
					mapX = this.decRole.mapX;
					mapY = this.decRole.mapY ;

					batt.setAttackX( (short) ( -batt.getAttackW() / 2));
					batt.setAttackY( (short) ( -batt.getAttackH() / 2));
					setBattleArea(batt);
					SpriteRole[] tarBuff = checkAttackAreaWithRoles();
					if( tarBuff != null && tarBuff.length > 0 )
					{
						int ran = Util.getRnd(tarBuff.length);
						skillData.addTarget(tarBuff[ran]);
						Role tarRole = tarBuff[ran];
						screenX = tarRole.screenX;
						screenY = tarRole.screenY;
						mapX = tarRole.mapX;
						mapY = tarRole.mapY;
					}
				
					
				}
			}
			
		}
	}

	
	/**
	 * Dash step, up to three sub-steps per tick, moving the skill and the caster together. It
	 * returns 0 while the dash continues and 1 once the distance is used up or movement is
	 * blocked.
	 */
	private byte moveSkillDoingMove()
	{
		if( currentDistance < moveDistance )
		{
			{
			for( int bb = 0; bb < 3; bb++) {
				byte speed = SPEED_SPRINT;
				// A non-penetrating dash locks onto the first role it meets and shortens its run
				// to stop a third of that role's width short. Facing right, a target at x 200 with
				// width 30 and a start at 100 leaves 90 pixels.
				if(skillValue.penetrate == 0)
				{
					if(skillData.getTarRoleSize() == 0)
					{
						SpriteRole[] tarBuff = checkAttackAreaWithRoles();
							if( tarBuff != null && tarBuff.length > 0 )
							{
								skillData.addTarget(tarBuff[0]);
								Role tarRole = tarBuff[0];
								if( this.getDirectionFace() == DIRECTION_LEFT )
								{
									this.moveDistance = Math.abs( tarRole.mapX + (tarRole.getRoleW()/3) - positionX );
								}else
								{
									this.moveDistance = Math.abs( tarRole.mapX - (tarRole.getRoleW()/3) - positionX );
								}
							}						
					}
				}else{
					SpriteRole[] tarBuff = checkAttackAreaWithRoles();
					if( tarBuff != null && tarBuff.length > 0 )
					{
						for( int j = 0 ; j < tarBuff.length ; j++ )
						{
							skillData.addTarget(tarBuff[j]);
						}
					}		
				}

				// Lowers the step until isBlock allows it. A step below 2 counts as blocked,
				// finishes the dash and still adds a full step to the distance.
				while( isBlock( speed ) )
				{
					if( speed <= 0 )
					{
						break;
					}
					speed--;
				}
				if( speed >= 0 && speed < 2 )
				{
					currentDistance += SPEED_SPRINT;
					return 1;
				}
				
				currentDistance += speed;
				this.roleMove(speed);
				decRole.roleMove(speed);	}
			}
			return 0;
		}else
		{
			return 1;
		}
	}
	
	/**
	 * Projectile step. It returns 4 off screen, 1 at maximum distance, 3 on hitting a role without
	 * penetrating, 2 when blocked and 0 while still flying. Penetrating shots record every role
	 * they pass.
	 */
	private byte flySkillDoingMove()
	{
		if( isScreen() )
		{
			if( currentDistance < moveDistance )
			{
					for( int bb = 0; bb < COUNT_FLY; bb++) {
					byte speed = SPEED_FLY;
					
					short tempX = battleArea.getAttackX(directionFace);
					short tempY = battleArea.getAttackY();
					short tempW = battleArea.getAttackW();
					short tempH = battleArea.getAttackH();
					short[] decRect = {tempX,tempY,tempW,tempH};
					SpriteRole[] tarBuff = checkAttackAreaWithRoles(decRect);
					if( tarBuff != null && tarBuff.length > 0 )
					{
						if( skillValue.penetrate == 0)
						{
							// Only a single overlapping role is recorded and snapped to. The
							// projectile is placed two thirds of its box width back from that
							// role, so a 30-wide box stops 20 pixels short. Several overlaps still
							// return 3, but without recording a target.
							if( tarBuff.length == 1)
							{
								skillData.addTarget(tarBuff[0]);
								if( directionFace == 1 )
								{							
								mapX = (short) (tarBuff[0].mapX + (decRect[2]*2/3));
								}else
								{
								mapX = (short) (tarBuff[0].mapX - (decRect[2]*2/3));
								}
								mapY = (short) (tarBuff[0].mapY + 1);
								screenY = (short) (tarBuff[0].screenY + 1);
							}
							return 3;
						}else
						{
							for( int j = 0 ; j < tarBuff.length ; j++ )
							{
								skillData.addTarget(tarBuff[j]);
							}
						}
					}
					while( isBlock( speed ) )
					{
						if( speed <= 0 )
						{
							break;
						}
						speed--;
					}
					this.roleMove(speed);
					currentDistance += speed;
					if( speed >= 0 && speed < 2 )
					{
						return 2;
					}
					}
				return 0;
			}
			return 1;
		}
		return 4;
	}

	/**
	 * Draws only skills with art, offsetting the animation from screenX and screenY by attackType.
	 * Hero casters use fixed offsets that depend on gender; other casters use fractions of their
	 * own height and width.
	 */
	@Override
	public void draw( Graphics g )
	{
		if( skillValue.id > SKILL_NORMAL || skillValue.id == SKILL_BOW)
		{
			if( animi != null && exist )
			{
				SkillAnimi ani = (SkillAnimi)animi;
				int index = skillValue.attackType;
				int w = this.getBattleArea().getAttackedW();
				int h = this.getBattleArea().getAttackedH();
				int tempx = this.screenX;
				int tempy = this.screenY;
				switch( index )
				{
				case 0:
					if(this.decRole.getType() == 0){
						RoleHero temprole=((RoleHero)decRole);
						byte sex=temprole.getAbility().gender;
						if(sex == 0)
							tempy = tempy -18;
						else
							tempy = tempy -16;
						if( directionFace  == 1 )
						{
							tempx -= MAN_X;
						}
						else
						tempx += MAN_X;
					}else{
						int roleH=this.decRole.getRoleH();
						tempy = tempy - (roleH/3);
						int roleW = this.decRole.getRoleW();
						if( directionFace  == 1 )
						{
							tempx -= (roleW/2);
						}
						else
						tempx += (roleW/2);
					}
			ani.drawSkillAnimi( g, tempx, tempy);
					break;
				case 1:
					{
						int sid = this.skillValue.id;
						if(sid != 1010)
						{
							if(this.decRole.getType() == 0){
								RoleHero temprole=((RoleHero)decRole);
								byte sex=temprole.getAbility().gender;
								if(sex == 0)
									tempy = tempy -18;
								else
									tempy = tempy -16;
							}else{
								int roleH=this.decRole.getRoleH();
								tempy = tempy - (roleH/3);
							}
						}
						if( this.getSkillValue().id == 3008 ){
							tempx -= 4;
							tempy += 13;
						}
					   ani.drawSkillAnimi(g,tempx,tempy);
					}
					
					break;
				// A dash is drawn at the caster's position, because the caster moves along with
				// it.
				case 2:
						if( directionFace == 1 )
						{
							tempx = this.decRole.screenX ;
							tempy = this.decRole.screenY + (h/2);
						}else
						{
							tempx = this.decRole.screenX + (w/2);
							tempy = this.decRole.screenY + (h/2);
						}
						ani.drawSkillAnimi( g, tempx, tempy);
					break;
				case 3:
					{
						tempx = this.screenX;
						tempy = this.screenY - (decRole.roleH/3);
						byte st = this.state;
						Role r = this.decRole;
						if( st == STATE_CREATE  || st == STATE_DOING || st == STATE_DESTROY_1  )
						{
							if( r.getType() == 0 )
							{
								RoleHero temprole=((RoleHero)r);
								byte sex=temprole.getAbility().gender;
								if(sex == 0)
									tempy = tempy -13;
								else
									tempy = tempy -11;
								if( directionFace  == 1 )
								{
									if(sex == 0){
										tempx -= 13;
									}
									else{
										tempx -= 6;
									}
								}
								else{
									if(sex == 0){
										tempx += 13;
									}
									else{
										tempx += 6;
									}
								}
							}else
							{
								int roleH=this.decRole.getRoleH();
								tempy = tempy - (roleH/3);
								int roleW = this.decRole.getRoleW();
								if( directionFace  == 1 )
								{
									tempx -= (roleW/2);
								}
								else
								tempx += (roleW/2);
							}
						}
						ani.drawSkillAnimi(g, tempx, tempy);
					}
					break;
				case 4:				
				case 6:
					{
						Role role = this.decRole;
						if(role.getType() == 0){
							RoleHero temprole=((RoleHero)role);
							byte sex=temprole.getAbility().gender;
							if(sex == 0)
								tempy = tempy -18;
							else
								tempy = tempy -16;
						}else{
							int roleH=role.getRoleH();
							tempy = tempy - (roleH/3);
						}
						ani.drawSkillAnimi( g, tempx, tempy);
					}
					break;
				// Hero bow shots and skill 5004 sit 36 pixels ahead of the caster, and a type-3
				// caster's bow shot uses its own fixed offset. A hero's shot is raised a further 3
				// or 5 pixels by gender.
				case 5:
					{
						
						tempx = this.screenX;
						tempy = this.screenY -  (decRole.roleH/3);
						byte st = this.state;
						Role r = this.decRole;
						if( st == STATE_CREATE  || st == STATE_DOING || st == STATE_DESTROY_1  )
						{
							if( r.getType() == 0 )
							{
								RoleHero temprole=((RoleHero)r);
								byte sex=temprole.getAbility().gender;
								if(sex == 0)
									tempy = tempy -13;
								else
									tempy = tempy -11;
								if( directionFace  == 1 )
								{
									if(sex == 0){
										if(skillValue.id == 998 || skillValue.id == 5004)
										tempx -= 36;
										else
										tempx -= 13;
									}
									else{
										if(skillValue.id == 998 || skillValue.id == 5004)
										tempx -= 36;
										else
										tempx -= 6;
									}
								}
								else{
									if(sex == 0){
										if(skillValue.id == 998 || skillValue.id == 5004)
										tempx += 36;
										else
										tempx += 13;
									}
									else{
										if(skillValue.id == 998 || skillValue.id == 5004)
										tempx += 36;
										else
										tempx += 6;
									}
								}
							}else 
							if(r.getType() == 3 )
							{
								if(skillValue.id == SKILL_BOW){
									tempy -=(9+5);
									if( directionFace  == 1 )
									{
										tempx -= 23;
									}
									else
									tempx += 23;
								}else{
									int roleH=this.decRole.getRoleH();
									tempy = tempy - (roleH/3);
									int roleW = this.decRole.getRoleW();
									if( directionFace  == 1 )
									{
										tempx -= (roleW/2);
									}
									else
									tempx += (roleW/2);
								}						    
							}
							else
							{
								int roleH=this.decRole.getRoleH();
								tempy = tempy - (roleH/3);
								int roleW = this.decRole.getRoleW();
								if( directionFace  == 1 )
								{
									tempx -= (roleW);
								}
								else
								tempx += (roleW);
							}
									
						}
						if(decRole.type == 0){
							
							RoleHero temprole=((RoleHero)r);
							int givetempy = tempy ;
							int givetempx = tempx ;
							if(temprole.getAbility().gender == 0)
							{
								givetempy -= 3;
								ani.drawSkillAnimi(g, givetempx, givetempy);
							}else 
							{								
								givetempy -= 5;
								ani.drawSkillAnimi(g, givetempx, givetempy);
							}							
						}else
						{
							ani.drawSkillAnimi(g, tempx, tempy);
						}
					}break;									

				default:break;
				}
			}
		}

	}
	public Role getDecRole()
	{
		return decRole;
	}
	
	/**
	 * Tests the hit box for the current facing against other roles.
	 */
	private SpriteRole[] checkAttackAreaWithRoles()
	{
		short[] decRect = battleArea.getAttackRectangle(directionFace);
		
		return checkAttackAreaWithRoles(decRect);
	}
	
	/**
	 * RoleContainer picks the roles hit by this rectangle around the skill's screen position,
	 * filtered by caster type, skill target and target limit. It may return null or an empty
	 * array, so callers check both.
	 */
	private SpriteRole[] checkAttackAreaWithRoles(short[] decRect)
	{

		SpriteRole[] temp = RoleContainer.checkAttack(this, screenX, screenY, decRect, decRole.getType(),
				skillValue.target, skillData.getTargetNums(),skillValue.id);
		return temp;
	}
	public short getTreeIndex()
	{
		return this.treeIndex;
	}
	public void setTreeIndex(short i)
	{
		this.treeIndex = i;
	}
	/**
	 * Returns the instance to the pool. Clearing skillValue is what createSkillRole looks for, and
	 * the animation is dropped so the next use builds a new one.
	 */
	@Override
	public void delete()
	{
		skillData.clean();
		skillValue = null;
		setShow(false);
		setAnimi(null);
		start = false;
	}
	public SkillValue getSkillValue()
	{
		return this.skillValue;
	}
	
	/**
	 * Skills draw no upper layer and no shadow.
	 */
	@Override
	public void drawUpper(Graphics g)
	{
	}
	
	@Override
	public void drawShadow(Graphics g)
	{
	}
	public void setDecLevel(int decLevel) {
		this.decLevel = decLevel;
	}
	public int getDecLevel() {
		return decLevel;
	}
}
