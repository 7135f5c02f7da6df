/*
 * Places a mirrored player on the map after a short delay. The second doing() call fills the first
 * free slot of ten mirror roles with the PlayerShow's position and look, then rebuilds its AI
 * route. The third call drives the counter to -1, which ends the task.
 */
package game.world;

import data.mirror.PlayerShow;

import game.IDoing;
import game.RoleContainer;
import game.role.AI.AiRoutes;
import game.role.MirrorRole;

import resource.animi.HeroAnimi;

public class MirrorPlayerDoing implements IDoing{

	private PlayerShow ps;
	private byte timeDick;
	public MirrorPlayerDoing(PlayerShow ps) {
		this.ps = ps;
		timeDick = 2;
	}
	@Override
	public void doing() {
		if(timeDick == -1)
			return;
		// Counts 2, 1, 0, so the spawn runs on the second call only.
		if(--timeDick == 0){
			// 找到空余的角色
			RoleContainer rc = RoleContainer.getIns();
			int temp=0;
			for(;temp < 10;temp++){
				if(rc.getMirrorByIndex(temp).isExist() == false)
					break;
			}
			// If all ten slots exist, temp ends at 10 and nothing is placed.
			if(temp < 10){
				MirrorRole role = rc.getMirrorByIndex(temp);
				role.setExist(true);
				role.setShow(true);
				role.setPlayerShow(ps);
				role.setX((short)ps.x);
				role.setY((short)ps.y);
				HeroAnimi ha =(HeroAnimi) role.getAnimi();
				ha.setBody(ps.mapPlayer.race, ps.mapPlayer.prof, ps.mapPlayer.gender, ps.head);
				ha.setPos(ps.itemPicValue);
				// 重新生成路线
				AiRoutes routes = role.getAiRoutes();
				routes.clear();
				int[][] p = routes.checkRoute(ps.x, ps.y);
				if(p != null){
					routes.add(p);
				}
			}
		}
	}

	@Override
	public byte getRange() {
		
		return 0;
	}

	@Override
	public boolean isDoingOver() {
		
		return timeDick==-1;
	}

	@Override
	public byte getExecuteMode() {
		
		return 1;
	}

}
