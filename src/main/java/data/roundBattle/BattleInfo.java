/*
 * Decodes a battle setup packet into a resource file name and one battle role per participant. For
 * each participant it reads a position index and a type, then a block that depends on the type.
 * Players carry a PlayerShow, while monsters and partners carry a BattleRoleInfo. In each of the
 * three handled types, the block ends with an HP int followed by an MP int.
 */
package data.roundBattle;

import data.mirror.PlayerShow;

import game.roundBattle.BattleRole;

import net.Packet;

public class BattleInfo {
	private String binFile;
	private BattleRole[] roles;
	private byte[] combatIndex;
	private byte[] combatType;
	
	public static BattleInfo read(Packet in){
		BattleRole player;
		BattleRole condottiere;
		BattleRoleInfo condottiereInfo;
		BattleRole monster;
		BattleRoleInfo monsterInfo;
		BattleInfo bi = new BattleInfo();
		bi.binFile = in.decodeString();
		// The count is a signed byte, so the arrays hold at most 127 roles, and a negative value
		// makes the allocation throw.
		int c = in.decodeByte();
		bi.roles = new BattleRole[c];
		bi.combatIndex = new byte[c];
		bi.combatType = new byte[c];
		for(int i = 0 ; i < c ; i++){
			bi.combatIndex[i] = in.decodeByte();
			bi.combatType[i] = in.decodeByte();
			// Type 3 is decoded as partner data, using BattleRoleInfo code 2. Any type other than
			// 0, 1 and 3 leaves its slot in roles null.
			switch(bi.combatType[i]){
			case 0:// 主角
				player = new BattleRole();
				player.setCombatIndex(bi.combatIndex[i]);
				player.setCombatType(bi.combatType[i]);
				PlayerShow show = new PlayerShow();
				show.read(in);
				player.initHP(in.decodeInt());
				
				player.initMp(in.decodeInt());
				player.setPlayerShow(show);
				bi.roles[i] = player;
				break;
			case 1:// 怪
				monster = new BattleRole();
				monsterInfo = BattleRoleInfo.read(in, BattleRoleInfo.DATA_ROLE_MOSTER);
				monster.setCombatIndex(bi.combatIndex[i]);
				monster.setCombatType(bi.combatType[i]);
				monster.initHP(in.decodeInt());
				
				monster.initMp(in.decodeInt());
				monster.setInfo(monsterInfo);
				bi.roles[i] = monster;
				// Only monster roles call download, and only after their info is set.
				monster.download();
				break;
			case 3:// 伙伴
				condottiere = new BattleRole();
				condottiereInfo = BattleRoleInfo.read(in, BattleRoleInfo.DATA_ROLE_CONDOTTIERE);
				condottiere.setCombatIndex(bi.combatIndex[i]);
				condottiere.setCombatType(bi.combatType[i]);
				condottiere.initHP(in.decodeInt());
				
				condottiere.initMp(in.decodeInt());
				condottiere.setInfo(condottiereInfo);
				bi.roles[i] = condottiere;
				break;
			}
		}
		return bi;
	}

	/**
	 * @return the binFile
	 */
	public String getBinFile() {
		return binFile;
	}

	/**
	 * @return the roles
	 */
	public BattleRole[] getRoles() {
		return roles;
	}
}
