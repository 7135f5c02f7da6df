/*
 * On option zero reads the new role's id then level; otherwise both stay zero.
 */
package data.welcome;

import net.Packet;
import net.ServerResponse;

public class CreateHero extends ServerResponse{
	public int createHeroRoleID;
	public int createHeroLevel;
	public CreateHero(byte option,Packet in){
		this.option=option;
		if(option==0){
			createHeroRoleID=in.decodeInt();
			createHeroLevel=in.decodeInt();
		}
	}
}
