/*
 * A task that checks whether the hero's current HP is above its maximum and, if so, queues an HP
 * Damage for the excess in the hero's buffer logic. It reports done after any single call.
 */
package game.load;

import data.Damage;

import game.IDoing;
import game.RoleContainer;
import game.role.RoleHero;

public class HeroTrimHp implements IDoing {

	public void doing() {
		RoleHero hero = RoleContainer.getIns().getHero();
		if (hero != null) {
			int hpmax = hero.getData().getHpMax();
			if (hero.getCurHp() > hpmax) {
				// For example, current HP 120 with a maximum of 100 queues a damage of 20.
				int hpchange = hero.getCurHp() - hpmax;
				Damage hpDmg = new Damage(hero);
				hpDmg.setUseID(Damage.USE_HP);
				hpDmg.setDamageValue(hpchange);
				hero.getBufferLogic().add(hpDmg);
			}
		}
	}

	public boolean isDoingOver() {
		return true;
	}

	public byte getExecuteMode() {
		return 0;
	}

	public byte getRange() {
		return 1;
	}

}
