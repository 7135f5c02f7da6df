/*
 * A staged loader for the monsters of the current map layout, driven by repeated doing() calls
 * that each handle at most one stage. Step 0 prepares each monster role. Step 1 requests each
 * missing MonsterValue from the battle handler, one at a time, and waits for the reply flag. Step
 * 2 waits until every stored MonsterValue reports its download finished. Step 3 applies the values
 * to the roles, marks the task over and adds 10 to the progress bar's temporary maximum.
 */
package game.load;

import control.ProgressBar;

import data.map.Elements;
import data.map.MapLayout;
import data.map.MonsterValue;

import game.IDoing;
import game.RoleContainer;
import game.role.MonsterRole;
import game.role.Role;

import net.ConnPool;

public class MonsterValueDownload implements IDoing {

	/**
	 * True while one monster info request is outstanding in step 1.
	 */
	private boolean downloadMonsterValue = false;
	private byte loadMonsterStep = 0;
	private ProgressBar pb;
	private boolean over;

	public MonsterValueDownload(ProgressBar pb) {
		this.pb = pb;
		over = false;
	}

	public void doing() {
		// 下载怪物，创建怪物基本属性对象，并存放在容器中
		Elements element = MapLayout.getInstance().getElements();
		int num = element.getMonsterNum();
		RoleContainer rc = RoleContainer.getIns();
		// Monster
		if (loadMonsterStep == 0) {
			// 加载怪物基本信息。初始化怪物数组
			rc.setMonsterVersion(element.getMonsterID());
			for (int i = 0; i < num; i++) {
				// Monster i maps to role index i + 1 in the container, both here and in step 3.
				Role temprole = rc.getByIndex(i + 1);
				if (temprole == null) {
					MonsterRole role = (MonsterRole)RoleContainer.getIns()
							.getByIndex(i + 1);
					role.initMonsterRole(i);
				} else {
					MonsterRole role = (MonsterRole)temprole;
					role.initMonsterRole(i);
				}
			}
			downloadMonsterValue = false;
			loadMonsterStep++;
			return;
		} else if (loadMonsterStep == 1) {
			// 下载怪物基本信息
			if (!downloadMonsterValue) {
				for (int i = 0; i < num; i++) {
					MonsterValue mv = rc.getMonsterValue(element.getMonsterID()[i]);
					if (mv == null) {
						// The reply flag is cleared before the request, so only a reply that
						// arrives after it is taken in the else branch below. Only the first
						// missing ID is requested per call.
						ConnPool.getBattleHandler().monsterInfoEnable =	false;
						ConnPool.getBattleHandler().reqMonsterInfo(element.getMonsterID()[i]);
						downloadMonsterValue = true;
						return;
					}
				}
				loadMonsterStep++;
				return;
			} else {
				if (ConnPool.getBattleHandler().monsterInfoEnable) {
					ConnPool.getBattleHandler().monsterInfoEnable = false;
					// After a reply is stored, the next call scans the IDs again. Step 1 therefore
					// repeats until no monster ID lacks a value.
					rc.addMonsterValue(ConnPool.getBattleHandler().monsterInfoMonster);
					downloadMonsterValue = false;
				}
				return;
			}
		} else if (loadMonsterStep == 2) {
			// 检测怪物基本信息数据是否下载完毕
			int size = rc.getMonsterValueLength();
			for (int i = 0; i < size; i++) {
				MonsterValue mv = rc.getMonsterValueByIndex(i);
				if(mv != null){
					boolean r = mv.download();
					// Any stored value that has not finished downloading keeps the loader in step
					// 2 for another call.
					if (!r) {
						return;
					}
				}
			}
			loadMonsterStep++;
			return;
		} else if (loadMonsterStep == 3) {
			// 利用怪物基本属性值，初始化怪物角色
			for (int i = 0; i < num; i++) {
				MonsterRole role = (MonsterRole)rc.getByIndex(i + 1);
				MonsterValue mv = rc.getMonsterValue(element.getMonsterID()[i]);
				role.initMonsterValue(mv, i);
			}
			loadMonsterStep++;
			over = true;
			pb.addTempMax(10);
			return;
		}
	}

	public byte getRange() {
		return 1;
	}

	public boolean isDoingOver() {
		return over;
	}

	public byte getExecuteMode() {
		return 0;
	}

}
