/*
 * Plain record of a race ID and its help texts, which the constructor stores unchanged in public
 * fields.
 */
package activity.system;

/**
 * 帮助记录 
 */
public class Guide {
	/*种族*/
	public byte race;
	/*游戏玩法*/
	public String gameDesc;
	/*种族说明*/
	public String[] raceDesc;
	/*角色信息*/
	public String playerDesc;
	/*职业说明*/
	public String profDesc;
	/*属性相性*/
	public String desc;
	/*游戏介绍*/
	public String guideDesc;
	
	public Guide(byte race, String gameDesc, String[] raceDesc,
			String playerDesc, String profDesc, String desc, String guideDesc) {
		super();
		this.race = race;
		this.gameDesc = gameDesc;
		this.raceDesc = raceDesc;
		this.playerDesc = playerDesc;
		this.profDesc = profDesc;
		this.desc = desc;
		this.guideDesc = guideDesc;
	}
}
