/*
 * Holds every role on the current map in fixed slots and drives their per-frame update. A lazily
 * created singleton puts the hero in slot 0, preallocated monster roles in slots 1 to 29 and the
 * pet in slot 30, plus ten mirror roles for other players. NPCs live in a separately sized array,
 * and skill effects live in a growable list keyed by a wrapping tree index. doing() updates the
 * hero first so the camera follows it, then monsters, NPCs, pet, skills and mirrors, between the
 * game controller's sortInit and sortUpdate. checkAttack scans the slots by target category to
 * collect hit roles, and clean empties them, optionally keeping the hero and pet.
 */
package game;

import com.morefuntek.MainController;

import data.Rectangle;
import data.map.MapLayout;
import data.map.MonsterValue;
import data.map.NpcShow;
import data.mirror.PlayerShow;
import data.mirror.PlayersContainer;
import data.skill.SkillValue;

import game.message.TopMessage;
import game.role.AI.AiRoutes;
import game.role.CondottiereRole;
import game.role.MirrorRole;
import game.role.MonsterRole;
import game.role.NpcRole;
import game.role.Role;
import game.role.RoleHero;
import game.role.SkillRole;
import game.role.SpriteRole;

import net.ConnPool;

import resource.animi.HeroAnimi;

import tool.ArrayList;

public class RoleContainer {
	public static final short HERO_INDEX = 0;
	public static final short MONSTER_START_INDEX = 1;
	public static final int MAX_COUNT = 31;
	public static final int MIRROR_MAX_COUNT = 10;
	/**
	 * Equals 30, the last slot, so monsters use slots 1 to 29, 29 roles in all.
	 */
	public static final short PET_START_INDEX = MAX_COUNT-1;

	/**
	 * Eight cached monster definitions with a parallel flag array: a flag of 1 marks the entry
	 * current, and 0 lets addMonsterValue overwrite it.
	 */
	private MonsterValue[] monsterValues = new MonsterValue[8];
	private byte[] monsterVersion = new byte[8];



	private SpriteRole[] roles = new SpriteRole[MAX_COUNT];
	private MirrorRole[] mirrorRoles = new MirrorRole[MIRROR_MAX_COUNT];


	/**
	 * Skill effects currently in play; every removal loop walks it backwards so removeElementAt
	 * does not shift an element that has not been visited yet.
	 */
	private ArrayList skillRoles = new ArrayList(10, 3);


	private short npcCount;
	private NpcRole[] npcRoles;

	private MapLayout ml;
	private RoleHero hero;
	private CondottiereRole pet;
	private static RoleContainer instance;
	/**
	 * Last tree index handed out; it runs 1 to 9999, then wraps to 0 and continues.
	 */
	private short skillTreeIndex;

	// 攻击目标的复用缓冲
	private static ArrayList tarBuffs = new ArrayList(3, 1);

	
	public static final RoleContainer getIns() {
		if (instance == null) {
			instance = new RoleContainer();
		}
		return instance;
	}

	/**
	 * Each monster role gets its own slot number as role index; the pet slot stays empty until
	 * initPet or initCondottiere fills it.
	 */
	private RoleContainer() {
		ml = MapLayout.getInstance();
		roles[HERO_INDEX] = hero = new RoleHero();
		for (short i = MONSTER_START_INDEX; i < PET_START_INDEX; i++) {
			roles[i] = new MonsterRole();
			roles[i].setRoleIndex(i);
		}
		
		for (byte i = 0; i < MIRROR_MAX_COUNT; i++) {
			mirrorRoles[i] = new MirrorRole();
			mirrorRoles[i].setRoleIndex(i);
		}

	}

	public int getSkillCount() {
		return skillRoles.size();
	}

	/**
	 * The tree index is set before the skill is listed, so getSkillByTreeIndex can find it as soon
	 * as it is added.
	 */
	public void putSkillRole(SkillRole skillRole) {
		skillRole.setTreeIndex(getNextSkillTreeIndex());
		skillRoles.addElement(skillRole);
	}

	public boolean hasSkillRole(int roleindex) {
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			if (sr.getRoleIndex() == roleindex) {
				return true;
			}
		}
		return false;
	}

	public SkillRole getSkillByTreeIndex(int skilltreeindex) {
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			if (sr.getTreeIndex() == skilltreeindex) {
				return sr;
			}
		}
		return null;
	}

	/**
	 * Deletes and unlists every skill whose role index matches; the backward walk keeps the
	 * remaining indexes valid while removing.
	 */
	public void cleanSkillByIndex(int roleindex) {
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			if (sr.getRoleIndex() == roleindex) {
				sr.delete();
				skillRoles.removeElementAt(i);
			}
		}
	}

	public boolean checkSelfSkillByRoleIndex(int roleindex) {
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			if (sr.getRoleIndex() == roleindex) {
				// A skill of this role in STATE_CREATE counts as self skill regardless of its target
				// value.
				if (sr.getState() == SkillRole.STATE_CREATE) {
					return true;
				}
				// Otherwise only target values 3 and 4 make it a self skill; any other value moves
				// on to the next skill of the list.
				SkillValue skillValue = sr.getSkillValue();
				if (skillValue.target == 4 || skillValue.target == 3) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An index outside the list returns null instead of throwing.
	 */
	public SkillRole getSkillByIndex(int index) {
		return (index >= 0 && index < skillRoles.size()) ? (SkillRole) skillRoles.elementAt(index) : null;
	}

	/**
	 * After clean(true) the hero field is null while slot 0 still holds the old object, so the
	 * slot is re-read and the hero reused rather than recreated.
	 */
	public void initHero() {
		if (roles[HERO_INDEX] == null) {
			roles[HERO_INDEX] = hero = new RoleHero();
		} else {
			hero = (RoleHero) roles[HERO_INDEX];
		}
		hero.setExist(true);
		hero.setType((byte) 0);
		hero.setState((byte) 0);
		hero.setRoleIndex(HERO_INDEX);
	}

	/**
	 * Unlike initCondottiere, this leaves the pet field unchanged, so doing() and getCondottiere()
	 * do not see this role.
	 */
	public void initPet(CondottiereRole role) {
		roles[PET_START_INDEX] = role;
		role.setRoleIndex(PET_START_INDEX);
	}

	/**
	 * Entries start null and are filled one by one through initNpc(index, nps); doing() skips null
	 * entries.
	 */
	public void initNpc(short npcCount) {
		this.npcCount = npcCount;
		npcRoles = new NpcRole[npcCount];
	}

	public void initNpc(int index, NpcShow nps) {
		NpcRole nr = new NpcRole();
		nr.setRoleW((short) 32);
		nr.setRoleH((short) 32);
		nr.setNpcShow(nps);
		nr.setType((byte) 2);
		// Converts the NPC's tile position to pixels with 16-pixel tiles, offset by half a tile in
		// x and a full tile in y; tile (3,5) gives (56,96).
		nr.setX((short) ((nps.getX() << 4) + 8));
		nr.setY((short) ((nps.getY() << 4) + 16));
		nr.setExist(true);
		nr.setShow(true);
		npcRoles[index] = nr;
	}

	public void initCondottiere(CondottiereRole role) {
		roles[PET_START_INDEX] = pet = role;
		role.setRoleIndex(PET_START_INDEX);
	}

	public final SpriteRole getByIndex(int index) {
		return (index >= 0 && index < MAX_COUNT) ? roles[index] : null;
	}
	
	public MirrorRole getMirrorByIndex(int index) {
		return (index >= 0 && index < MIRROR_MAX_COUNT) ? mirrorRoles[index] : null;
	}

	public NpcRole getNpcByIndex(int index) {
		return (index >= 0 && index < npcCount) ? npcRoles[index] : null;
	}

	public RoleHero getHero() {
		return hero;
	}

	public CondottiereRole getCondottiere() {
		return pet;
	}

	/**
	 * Matches on the birth tile (born pixel position shifted right by 4), not the current
	 * position; a monster born at (56,96) is found at tile (3,6).
	 */
	public MonsterRole getMonsterRoleAt(byte x, byte y) {
		for (int i = MONSTER_START_INDEX; i < PET_START_INDEX; i++) {
			MonsterRole monster = (MonsterRole) roles[i];
			if (monster != null) {
				int col = (monster).getAiLogic().getBornX() >> 4;
				int row = (monster).getAiLogic().getBornY() >> 4;
				if (col == x && row == y) {
					return monster;
				}
			}
		}
		return null;
	}

	/**
	 * 所有角色动作
	 */
	public final void doing() {
		hero.doing();
		// The camera uses the hero's position after its own update for this frame.
		ml.moveCamera(hero.getX(), hero.getY(), hero.getDirectionFace());
		GameController.getInstance().sortInit();
		// Only the first getMonsterNum monster slots are updated; with 5 monsters that is slots 1
		// to 5.
		for (int i = MONSTER_START_INDEX, size = ml.getElements().getMonsterNum() + 1; i < size; i++) {
			SpriteRole role = roles[i];
			if (role != null) {
				if (role.isExist()) {
					if (role.isScreen()) {
						role.doing();
					} else {
						// A live monster that is off screen is not updated but reset: buffs
						// cleared, HP back to its base life and accumulated damage zeroed.
						MonsterRole monster = (MonsterRole) role;
						monster.getBufferLogic().cleanAll();
						monster.setCurHp(monster.getBase().getLife());
						monster.setSumDamage(0);
					}
				} else {
					// A monster that no longer exists keeps its skills and state when its AI type
					// is 3; any other type loses its skills and turns to homing.
					if (role.getAiLogic().getAiType() == 3) {
						// nothing
					} else {
						MonsterRole monster = (MonsterRole) role;
						cleanSkillByIndex(monster.getRoleIndex());
						monster.getAiLogic().changeToHoming();
					}
				}
			}
		}
		for (int i = 0, size = npcCount; i < size; i++) {
			NpcRole npc = npcRoles[i];
			if (npc == null) {
				continue;
			}
			if (npc.isScreen()) {
				npc.doing();
			}
		}
		if (pet != null) {
			if (pet.isScreen()) {
				pet.doing();
			} else {
				// Once off screen the pet's birth position is reset; if neither its ability flag
				// nor its role marks it dead, its position, skills and fight state are also reset.
				pet.setBornPos();
				if (pet.getCondottiereAbility().isDead == 0 && !pet.isDead()) {
					pet.initConRolePosition();
					cleanSkillByIndex(pet.getRoleIndex());
					pet.cleanFight();
					pet.cleanFightWait();
					pet.getAiLogic().changeToHoming();
				}
			}
		}

		// A skill whose dec role has stopped existing is not updated this frame but moved to state
		// 2; only state DESTROY_2 removes it from the list.
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			if (sr.getState() == SkillRole.STATE_DESTROY_2) {
				sr.delete();
				skillRoles.removeElementAt(i);
			} else if (sr.getDecRole().isExist()) {
				sr.doing();
			} else {
				sr.setState((byte) 2);
			}
		}

		for(int i = 0; i <  MIRROR_MAX_COUNT; i++){
			if(mirrorRoles[i] != null && mirrorRoles[i].isExist()){
				mirrorRoles[i].doing();
			}
		}
		// The welcome handler's stop request is sent at most once per container, on the first
		// frame whose interval time is below 60; nothing here resets the flag.
		if (MainController.intervalTime < 60 && verifySuccess == false) {
			verifySuccess = true;
			ConnPool.getWelcomeHandler().reqStop();
		}

		GameController.getInstance().sortUpdate();
	}
	private boolean verifySuccess;
	
	/**
	 * Hides every mirror; with all set it also drops each mirror's PlayerShow.
	 */
	public void cleanMirrorRole(boolean all){
		for(int i = 0; i <  MIRROR_MAX_COUNT; i++){
			if(mirrorRoles[i] != null){
				MirrorRole role = mirrorRoles[i];
				role.setExist(false);
				role.setShow(false);
				
				if(all){
					role.setPlayerShow(null);
				}
			}
		}
	}
	
	/**
	 * Player i fills mirror slot i, so players past the tenth are ignored, and slots above the
	 * player count are left as they were.
	 */
	public void initMirrorRoles(){
		PlayersContainer pc = PlayersContainer.getInstance();
		
		for(int i = 0; i < pc.getCount(); i++){
			int j = i;
			if(j < MIRROR_MAX_COUNT){
				PlayerShow ps = pc.get(i);
				MirrorRole role = mirrorRoles[j];
				
				role.setX((short)ps.x);
				role.setY((short)ps.y);
				
				role.setType((byte) 5);
				role.setExist(true);
				role.setShow(true);
				role.setPlayerShow(ps);
				HeroAnimi ha = (HeroAnimi) role.getAnimi();
				ha.setPos(ps.itemPicValue);
				ha.setBody(ps.mapPlayer.race, ps.mapPlayer.prof, ps.mapPlayer.gender, ps.head);
				
				AiRoutes routes = role.getAiRoutes();
				routes.clear();
				// The route is rebuilt from the player's position and added only when checkRoute
				// finds one.
				int[][] p = routes.checkRoute(ps.x, ps.y);
				if (p != null) {
					routes.add(p);
				}
			}
		}
	}
	
	/**
	 * The rectangle is not used: the result is the focused player while focus selection is on,
	 * otherwise null.
	 */
	public PlayerShow mirrorsCollision(Rectangle rect){
	    PlayerShow p = null;
	    if (MirrorRole.focusSelect) {
	    	p = MirrorRole.focusPlayer;
		}
		return p;
	}


	/**
	 * 清空角色
	 */
	public void clean(boolean cleanhero) {
		// With cleanhero, every occupied slot is deleted and the hero and pet fields set to null,
		// though the objects stay in the array; without it only monster slots are deleted, the
		// pet's action and target are reset, and hero auto-fight is switched off.
		for (int i = 0; i < MAX_COUNT; i++) {
			Role role = getByIndex(i);
			if (role != null) {
				if (cleanhero) {
					roles[i].delete();
					if (i == PET_START_INDEX) {
						pet = null;
					} else if (i == HERO_INDEX) {
						hero = null;
					}
				} else {
					if (i != HERO_INDEX && i != PET_START_INDEX) {
						roles[i].delete();
					} else {
						if (i == PET_START_INDEX) {
							if (pet != null) {
								pet.initPetAction();
								pet.setAttackTarget((short) -1);
							}
						} else if (i == HERO_INDEX) {
							if (hero.isAutoFight()) {
								ConnPool.getRoleHandler().isAutoFightEnable = false;
								hero.setAutoFight(false);
								hero.getAiLogic().changeToPatrol();
								TopMessage.getInstance().add("自动挂机已关闭");
							}
						}
					}
				}
			}
		}
		// Skills, mirrors with their player data, the NPC array and the sort state are cleared in
		// both cases.
		cleanSkillRoles();
		cleanMirrorRole(true);
		npcRoles = null;
		GameController.getInstance().sortClean();
	}

	public void cleanSkillRoles() {
		for (int i = skillRoles.size() - 1; i >= 0; i--) {
			SkillRole sr = getSkillByIndex(i);
			sr.delete();
			skillRoles.removeElementAt(i);
		}
	}



	/**
	 * Fills the first slot that is empty or flagged 0, then flags it current; when all eight are
	 * current the value is dropped. After setMonsterVersion({7}) only id 7 stays flagged, so the
	 * next add overwrites the first other entry.
	 */
	public void addMonsterValue(MonsterValue mv) {
		for (int i = 0; i < monsterValues.length; i++) {
			boolean insert = false;
			if (monsterValues[i] == null) {
				insert = true;
			} else if (monsterVersion[i] == 0) {
				insert = true;
			}
			if (insert) {
				monsterValues[i] = mv;
				monsterVersion[i] = 1;
				break;
			}
		}
	}

	public MonsterValue getMonsterValue(int monsterid) {
		for (int i = 0; i < monsterValues.length; i++) {
			if (monsterValues[i] != null && monsterValues[i].getId() == monsterid) {
				return monsterValues[i];
			}
		}
		return null;
	}

	public int getMonsterCount() {
		return monsterValues.length;
	}

	/**
	 * The index must lie within 0 to 7.
	 */
	public MonsterValue getMonsterValueByIndex(int index) {
		return monsterValues[index] != null ? monsterValues[index] : null;
	}

	public int getMonsterValueLength() {
		return monsterValues.length;
	}

	public boolean isMonsterNewVersion(int index) {
		return monsterValues[index] != null && monsterVersion[index] == 1;
	}

	/**
	 * 设置newVersion
	 */
	public void setMonsterVersion(int[] monsterid) {
		for (int i = 0; i < monsterValues.length; i++) {
			if (monsterValues[i] != null) {
				monsterVersion[i] = 0;
			}
		}
		for (int i = 0; i < monsterid.length; i++) {
			for (int j = 0; j < monsterValues.length; j++) {
				if (monsterValues[j] != null && monsterValues[j].getId() == monsterid[i]) {
					monsterVersion[j] = 1;
				}
			}
		}
	}

	/**
	 * Each rect is {x offset, y offset, width, height} relative to its role's origin;
	 * {-8,-16,16,16} at (100,50) becomes a 16 by 16 box at (92,34).
	 */
	public static boolean checkRect(short[] rect1, short[] rect2, int x1, int y1, int x2, int y2) {
		int xa = rect1[0] + x1;
		int xb = rect2[0] + x2;

		int ya = rect1[1] + y1;
		int yb = rect2[1] + y2;

		return Rectangle.collision(xa, ya, rect1[2], rect1[3],
				xb, yb, rect2[2], rect2[3]);

	}

	/**
	 * 攻击点获取
	 */
	public static SpriteRole[] checkAttack(Role desc, int screenx, int screeny, short[] rect, int decType,
			int skillType,
			int tarNum, int skillID) {
		tarBuffs.removeAllElements();
		int position = 0;

		// 攻击目标类型
		short attacktype = 0;
		// Builds a target mask from the attacker and skill type: bit 1 picks the hero slot, 2 the
		// monster slots, 8 the pet slot. decType 0 with skillType 1 gives 11 (hero, monsters,
		// pet); a combination with no case leaves 0, so nothing is hit.
		switch (decType) {
			case 0:
				switch (skillType) {
					case 1:
						attacktype |= 1;
						attacktype |= 2;
						attacktype |= 8;
						break;
					case 2:
						attacktype |= 2;
						break;
					case 3:
						attacktype |= 1 << decType;
						break;
				}
				break;
			case 1:
				switch (skillType) {
					case 2:
						attacktype |= 1;
						attacktype |= 8;
						attacktype |= 0x10;
						break;
				}
				break;
			case 3:
				switch (skillType) {
					case 2:
						attacktype |= 2;
						break;
					case 3:
						attacktype |= 8;
						break;
				}
				break;
			case 4:
				switch (skillType) {
					case 2:
						attacktype |= 2;
						break;
				}
				break;
		}

		MapLayout ml = MapLayout.getInstance();

		int imin = 0, imax = 0;
		// Passes run hero, then monsters, then pet, and stop once tarNum targets are found, so
		// with tarNum 1 a hero hit is returned ahead of any monster.
		for (int t = 0; t < 3 && position < tarNum; t++) {
			if (t == 0) {
				if ((attacktype & 1) != 0) {
					imin = HERO_INDEX;
					imax = imin + 1;
				} else
					continue;
			} else if (t == 1) {
				if ((attacktype & 2) != 0) {
					imin = MONSTER_START_INDEX;
					imax = imin + ml.getElements().getMonsterNum();
				} else
					continue;
			} else if (t == 2) {
				if ((attacktype & 8) != 0) {
					imin = PET_START_INDEX;
					imax = imin + 1;
				} else
					continue;
			}

			for (int i = imin; i < imax && position < tarNum; i++) {

				// Reads the static instance directly, so getIns must have created it before any
				// call.
				SpriteRole temp = instance.roles[i];
				if (temp == null || !temp.isExist() || !temp.isScreen() || temp.isDead()) {
					continue;
				}
				if (temp.getType() == 1) {
					MonsterRole monsterRole = (MonsterRole) temp;
					MonsterValue value = monsterRole.getBase();
					// Boss monsters and monsters of AI type 3 can never be hit.
					if (value.getType() == MonsterValue.TYPE_BOSS) {
						continue;
					}
					if (monsterRole.getAiLogic().getAiType() == 3) {
						continue;
					}
				}
				// The target's hit box depends on the direction it faces.
				short[] rectTar = temp.getBattleArea().getAttackedRectangle(temp.getDirectionFace());
				if (checkRect(rect, rectTar, screenx, screeny, temp.getScreenX(), temp.getScreenY())) {
					position++;
					tarBuffs.addElement(temp);
					if (position == tarNum) {
						break;
					}
				}
			}
		}

		// Copies hits into an array sized exactly to the hit count; no hit, or tarNum of 0 or
		// less, returns null.
		if (position != 0) {
			SpriteRole[] returnValue = new SpriteRole[position];
			for (int i = 0; i < position; i++) {
				returnValue[i] = (SpriteRole) tarBuffs.elementAt(i);
			}
			return returnValue;
		} else {
			return null;
		}
	}

	/**
	 * 删除某个角色
	 */
	public void deleteRoleAt(short index) {
		// Slot 0, the hero, is excluded; the deleted object stays in its slot, and deleting slot
		// 30 also clears the pet field.
		if (index > 0 && index < MAX_COUNT) {
			SpriteRole sr = roles[index];
			sr.setExist(false);
			sr.delete();
			if (index == PET_START_INDEX) {
				pet = null;
			}
		}
	}
	
	/**
	 * The index must lie within 0 to 9.
	 */
	public void deleteMirrorRoleAt(short index){
		MirrorRole mr = mirrorRoles[index];
		mr.setExist(false);
		mr.setShow(false);
		mr.delete();
	}

	/**
	 * 判断角色是否存在
	 */
	public boolean checkRoleAlive(int index) {
		// -1 returns false directly; any other index outside 0 to 30 also ends in false through
		// getByIndex returning null.
		if (index == -1) {
			return false;
		}
		SpriteRole role = getByIndex(index);
		return role != null && role.isExist() && !role.isDead() && role.isScreen();
	}

	public short getNpcCount() {
		return npcCount;
	}

	private short getNextSkillTreeIndex() {
		skillTreeIndex = (short) ((skillTreeIndex + 1) % 10000);
		return skillTreeIndex;
	}

	/**
	 * Distance in whole tiles, the larger of the column and row gaps; pixels (40,20) and (100,30)
	 * are tiles (2,1) and (6,1), giving 4.
	 */
	public static int getShortestSize(Role role1, Role role2) {
		int col1 = role1.getX() >> 4;
		int row1 = role1.getY() >> 4;
		int col2 = role2.getX() >> 4;
		int row2 = role2.getY() >> 4;
		int colLength = (Math.abs(col1 - col2));
		int rowLength = (Math.abs(row1 - row2));
		return colLength > rowLength ? colLength : rowLength;
	}

	public static boolean checkRoleInEyeArea(Role role, Role tarRole) {
		if (tarRole != null) {

			int tarCol = tarRole.getX();
			int tarRow = tarRole.getY();

			// With no eye rectangle yet, a type-3 role has initConRole called before the test;
			// other roles reach Rectangle.isIn with the null rectangle.
			if (role.getAiLogic().eyeRect == null) {
				if (role.getType() == 3) {
					CondottiereRole conRole = (CondottiereRole) role;
					conRole.initConRole();
				}
			}
			if (Rectangle.isIn(tarCol, tarRow, role.getAiLogic().eyeRect)) {
				return true;
			}

		}
		return false;
	}
}
