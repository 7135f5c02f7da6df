/*
 * A task that waits until every skill in the six equipped slots of the skill list reports its
 * download finished. It then adds 10 to the progress bar's temporary maximum.
 */
package game.load;

import adapter.SkillsList;

import control.ProgressBar;

import data.skill.SkillEquip;
import data.skill.SkillValue;

import game.IDoing;

public class SkillDownload implements IDoing {
	private boolean over;
	private ProgressBar pb;

	public SkillDownload(boolean over, ProgressBar pb) {
		this.over = over;
		// When the task is created already over, the bar is raised at once and pb is not stored,
		// because doing() then never reaches the code that uses it.
		if (over) {
			pb.addTempMax(10);
		} else {
			this.pb = pb;
		}
	}

	public void doing() {
		if (!over) {
			over = true;
			SkillsList list = SkillsList.getInstance();
			for (int i = 0; i < 6; i++) {
				SkillEquip equip = list.getEquipedSkills(i);
				if (equip != null) {
					SkillValue value = equip.skill;
					boolean r = value.download();
					if (!r) {
						// One unfinished skill leaves over false, so the whole check runs again on
						// the next call.
						over = false;
					}
				}
			}
			if (over) {
				pb.addTempMax(10);
			}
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
