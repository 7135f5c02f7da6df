/*
 * Decodes the per-role part of a battle participant, choosing the fields by the role type passed
 * in. Partners get a class and a level. Monsters get an ID, name, image ID, level, shadow type and
 * two drawing IDs. Players get an optional cooldown block. Fields not read for the chosen type
 * keep their defaults, so callers should only use the getters that match it.
 */
package data.roundBattle;

import net.Packet;

public class BattleRoleInfo {
	
	/**
	 * These codes are the values BattleInfo passes to read; the partner code 2 differs from the
	 * combat type 3 that BattleInfo uses for partners.
	 */
	protected static final byte DATA_ROLE_PLAYER = 0;// 主角
	protected static final byte DATA_ROLE_MOSTER = 1;// 怪
	protected static final byte DATA_ROLE_CONDOTTIERE = 2;// 伙伴
	private byte dataRoleType;
	/** 技能数 */
	private short skillCoolingCount;
	/** 技能ID */
	private short[] coolingSkillID;
	/** 技能使用次数*/
	private byte[] coolingSkillNum;
	/** 消耗性物品数*/
	private byte itemCoolingCount;
	/** 消耗性物品*/
	private short[] coolingItemType;
	/** 物品使用次数*/
	private byte[] coolingItemNum;
	/** 主角协战状态（为1时读取冷却数据）*/
	private byte state;
	
	/** 角色等级 */
	private int level;
	/** 角色职业 */
	private byte conType;
	
	/** 怪的ID*/
	private int monsterID;
	/** 怪名称 */
	private String monsterName;
	/** 怪头像 */
	public int monsterImgNameID;
	/** 怪动作*/
	private short picID;
	/** 怪体形*/
	private short animiID;
	/** 怪的阴影类型*/
	private byte shadowType;
	private byte roleState;
	
	
	
	public BattleRoleInfo(byte roleType){
		this.dataRoleType = roleType;
	}
	
	/**
	 * The order of reads in each case mirrors the packet layout for that type. A type outside the
	 * three codes reads nothing and returns an info with only the type set.
	 */
	public static BattleRoleInfo read(Packet in,byte roleType){
		BattleRoleInfo info = new BattleRoleInfo(roleType);
		switch(roleType){
			case DATA_ROLE_CONDOTTIERE:// 伙伴
				info.conType = in.decodeByte();
				info.level = in.decodeInt();
				break;
			case DATA_ROLE_MOSTER:// 怪
				info.monsterID = in.decodeInt();
				info.monsterName = in.decodeString();
				info.monsterImgNameID = in.decodeInt();
				info.level = in.decodeInt();
				info.shadowType = in.decodeByte();
				info.picID = in.decodeShort();
				info.animiID = in.decodeShort();
				break;
			case DATA_ROLE_PLAYER:// 主角
				info.state = in.decodeByte();
				// The cooldown block is present only when state is 1; otherwise the cooldown
				// arrays stay null, the counts stay 0 and roleState stays 0.
				if(info.state == 1){
					// Skills use a short count and items a byte count, and each entry is a short
					// ID followed by a byte use count. A negative count makes the array allocation
					// throw.
					short sc = in.decodeShort();
					info.skillCoolingCount = sc;
					info.coolingSkillID = new short[sc];
					info.coolingSkillNum = new byte[sc];
					for(int i = 0 ; i < sc ; i ++){
						info.coolingSkillID[i] = in.decodeShort();
						info.coolingSkillNum[i] = in.decodeByte();
					}
					byte ic = in.decodeByte();
					info.itemCoolingCount = ic;
					info.coolingItemType = new short[ic];
					info.coolingItemNum = new byte[ic];
					for(int i = 0 ; i < ic ; i ++){
						info.coolingItemType[i] = in.decodeShort();
						info.coolingItemNum[i] = in.decodeByte();
					}
					info.roleState = in.decodeByte();
				}
				break;
		}
		return info;
	}

	/**
	 * @return the coolingItemNum
	 */
	public byte[] getCoolingItemNum() {
		return coolingItemNum;
	}

	/**
	 * @return the coolingItemType
	 */
	public short[] getCoolingItemType() {
		return coolingItemType;
	}

	/**
	 * @return the coolingSkillID
	 */
	public short[] getCoolingSkillID() {
		return coolingSkillID;
	}

	/**
	 * @return the coolingSkillNum
	 */
	public byte[] getCoolingSkillNum() {
		return coolingSkillNum;
	}

	/**
	 * @return the itemCoolingCount
	 */
	public short getItemCoolingCount() {
		// The stored byte count widens to short here.
		return itemCoolingCount;
	}

	/**
	 * @return the roleState
	 */
	public byte getRoleState() {
		return roleState;
	}

	/**
	 * @return the skillCoolingCount
	 */
	public short getSkillCoolingCount() {
		return skillCoolingCount;
	}

	/**
	 * @return the conType
	 */
	public byte getConType() {
		return conType;
	}

	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @return the animiID
	 */
	public short getAnimiID() {
		return animiID;
	}

	/**
	 * @return the monsterID
	 */
	public int getMonsterID() {
		return monsterID;
	}

	/**
	 * @return the monsterName
	 */
	public String getMonsterName() {
		return monsterName;
	}

	/**
	 * @return the picID
	 */
	public short getPicID() {
		return picID;
	}

	/**
	 * @return the shadowType
	 */
	public byte getShadowType() {
		return shadowType;
	}
}
