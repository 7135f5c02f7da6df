/*
 * Keeps the current team as one shared, insertion-ordered list of TeamPlayerInfo reached through
 * getInstance. Lookups scan linearly and return the first match or null; hero-based queries read
 * the hero's role id from RoleContainer at call time. clean empties the list and resets the static
 * MAX to the team size.
 */
package data.team;

import game.RoleContainer;

import java.util.Vector;

public class TeamPlayers{
	private static TeamPlayers instance;
	public static final byte GROUP_MAX=8;
	public static final byte TEAM_MAX=4;
	public static byte MAX=TEAM_MAX;
	private Vector v=new Vector(2,1);
	public static final TeamPlayers getInstance(){
		if(instance==null){
			instance=new TeamPlayers();
		}
		return instance;
	}
	
	public int getCount() {
		return v.size();
	}
	
	public void clean(){
		MAX=TEAM_MAX;
		v.removeAllElements();
	}
	public void put(TeamPlayerInfo player){
		v.addElement(player);
	}
	public TeamPlayerInfo get(int i){
		return (TeamPlayerInfo)v.elementAt(i);
	}
	
	/**
	 * Removes only the first entry with this id, then stops, since removal shifts later indices.
	 */
	public void deleteByRoleID(int roleid){
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.roleId==roleid){
				v.removeElementAt(i);
				break;
			}
		}
	}	
	
	
	public TeamPlayerInfo getByRoleID(int roleid){
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.roleId==roleid){
				return player;
			}
		}
		return null;
	}

	public TeamPlayerInfo getMe(){
		int roleid=RoleContainer.getIns().getHero().getId();
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.roleId==roleid){
				return player;
			}
		}
		return null;
	}
	public TeamPlayerInfo getCaption(){
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.isCaptain==1){
				return player;
			}
		}
		return null;
	}
	/**
	 * Only the first entry flagged captain decides: true if it is the hero, otherwise false, and
	 * false when none is flagged.
	 */
	public boolean isCaptain(){
		int heroid=RoleContainer.getIns().getHero().getId();
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.isCaptain==1){
				if(player.roleId==heroid){
					return true;
				}
				else{
					return false;
				}
			}			
		}
		return false;
	}
	public String getMapName(){
		int heroid=RoleContainer.getIns().getHero().getId();
		for(int i=0;i<v.size();i++){
			TeamPlayerInfo player=get(i);
			if(player.roleId==heroid){
				return player.mapName;
			}
		}
		return null;
	}
}
