/*
 * A task that trims MP the same way: it queues an MP Damage for the amount by which current MP
 * exceeds its maximum. It reports done at once.
 */
package game.load;

import data.Damage;

import game.IDoing;
import game.RoleContainer;
import game.role.RoleHero;

public class HeroTrimMp implements IDoing {

	public void doing() {
		RoleHero hero = RoleContainer.getIns().getHero();
		if (hero != null) {
			int mpmax = hero.getData().getMpMax();
			if (hero.getCurMp() > mpmax) {
				int mpchange = hero.getCurMp() - mpmax;
				Damage mpDmg = new Damage(hero);
				mpDmg.setUseID(Damage.USE_MP);
				mpDmg.setDamageValue(mpchange);
				hero.getBufferLogic().add(mpDmg);
			}
			// tempMpMax is reset after the check whether or not any excess was found, and only
			// when a hero exists.
			hero.getData().tempMpMax = 0;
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
