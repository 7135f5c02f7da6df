/*
 * Pairs a SkillValue with slot and resource keys and a cooldown. initCurrentCooling restarts the
 * cooldown at coolingDick, and each cooling call subtracts MainController.intervalTime, stopping
 * at zero.
 */
package data.skill;

import com.morefuntek.MainController;

public class SkillEquip {

	public SkillValue skill;
	public byte bodyLoc;				//类型
	public String imageKey;
	public String animiKey;
	public int coolingDick;
	public int currentCoolingDick;
	
	public SkillEquip(SkillValue skill){
		this.skill = skill;
	}

	public void cooling(){
		if(currentCoolingDick > 0){
			currentCoolingDick -= MainController.intervalTime;
			if(currentCoolingDick < 0){
				currentCoolingDick = 0;
			}
		}
	}
	
	public void initCurrentCooling(){
		currentCoolingDick = coolingDick;
	}
	
}
