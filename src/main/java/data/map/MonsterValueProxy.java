/*
 * Runs as a repeatable IDoing task that gives a monster role its template, across several calls.
 * Step 0 looks in the local cache and applies a hit at once, without calling download. On a miss
 * it requests the template from the battle handler. Step 1 waits for the reply flag, step 2 waits
 * for the art downloads, and then reborn runs. isDoingOver turns true only after reborn.
 */
package data.map;

import game.IDoing;
import game.RoleContainer;
import game.role.MonsterRole;

import net.ConnPool;

public class MonsterValueProxy implements IDoing {
	private boolean over = false;
	private int monsterID;
	private MonsterValue monster;
	private byte step;
	private MonsterRole role;
	private short monsterID2;

	public MonsterValueProxy(int monsterID, MonsterRole role, short id2) {
		super();
		this.monsterID = monsterID;
		this.role = role;
		this.monsterID2 = id2;
	}

	@Override
	public void doing() {
		if (step == 0) {
			MonsterValue mv = RoleContainer.getIns().getMonsterValue(monsterID);
			if (mv != null) {
				monster = mv;
				reborn();
				over = true;
			} else {
				// The flag is cleared before the request so that a leftover true from an earlier
				// reply is not taken as this reply.
				ConnPool.getBattleHandler().monsterInfoEnable = false;
				ConnPool.getBattleHandler().reqMonsterInfo(monsterID);
				step++;
			}
		} else if (step == 1) {
			if (ConnPool.getBattleHandler().monsterInfoEnable) {
				monster = ConnPool.getBattleHandler().monsterInfoMonster;
				step++;
			}
		} else if (step == 2) {
			if (monster.download()) {
				reborn();
				over = true;
			}
		}
	}

	/** 怪物出生显示 */
	private void reborn() {
		// The base is set before reborn, because the boss check below reads the type back through
		// role.getBase.
		role.setBase(monster);
		role.reborn(monsterID2);
		if (role.getBase().getType() == MonsterValue.TYPE_BOSS) {
			role.setExist(true);
			role.setShow(true);
		}
	}

	@Override
	public boolean isDoingOver() {
		return over;
	}

	@Override
	public byte getRange() {
		return 0;
	}

	@Override
	public byte getExecuteMode() {
		return 0;
	}
}
