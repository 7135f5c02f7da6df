/*
 * Holds a per-skill animation table decoded from a byte array and answers lookups by skill id.
 * readFile must run before any getter, because it allocates the arrays. Each getter maps the id to
 * a row with a linear search and returns that row's value, or a fallback of -1, null or 0 when the
 * id is absent. One shared instance is reached through getInstace.
 */
package data.skill;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SkillAni {

	private short[] skillIDs;
	private byte[] manAct;
	
	private byte[] actNums;
	private byte[][] effects;
	private byte[] skillWidth;
	private byte[] skillHeight;

	private static SkillAni instance;

	public static final byte EFF_GATHER = 0;// 汇集
	public static final byte EFF_FLY = 1;// 飞行
	public static final byte EFF_ATTACK = 2;// 攻击

	public static final byte ACT_PHY = 3;// 物理动作
	public static final byte ACT_CAST = 9;// 施法
	public static final byte ACT_SPRINT = 10; // 冲刺
	public static final byte ACT_SHOOT = 11;

	public static final byte SKILL_NUM = 101;// 技能数组容量

	public static SkillAni getInstace() {
		if (instance == null) {
			instance = new SkillAni();
		}
		return instance;
	}

	/**
	 * The data starts with a row count; each row then holds id, man action, action count, three
	 * effect bytes, height and width, in that order. The arrays always get SKILL_NUM slots,
	 * whatever the count; a read failure stops parsing and keeps the rows already read.
	 */
	public void readFile(byte[] skillAni) {
		DataInputStream input = new DataInputStream(
				new ByteArrayInputStream(skillAni));
		try {
			short skillNum = input.readShort();
			skillIDs = new short[SKILL_NUM];
			manAct = new byte[SKILL_NUM];
			actNums = new byte[SKILL_NUM];
			effects = new byte[SKILL_NUM][3];
			skillWidth = new byte[SKILL_NUM];
			skillHeight = new byte[SKILL_NUM];
			for (int i = 0; i < skillNum; i++) {
				skillIDs[i] = input.readShort();
				manAct[i] = input.readByte();
				actNums[i] = input.readByte();
				for (int j = 0; j < 3; j++) {
					effects[i][j] = input.readByte();
				}
				skillHeight[i] = input.readByte();
				skillWidth[i] = input.readByte();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scans all SKILL_NUM slots, including those past the rows read, and returns the first index
	 * that matches.
	 */
	private int getIndex(short skillID) {
		for (int i = 0; i < skillIDs.length; i++) {

			if (skillIDs[i] == skillID) {

				return i;
			}
		}
		return -1;
	}

	public byte getSkillActionNums(short skillID) {
		int i = getIndex(skillID);
		if (i != -1) {
			return actNums[i];
		}
		return -1;
	}

	public byte[] getSkillEffect(short skillID) {
		int i = getIndex(skillID);
		if (i != -1) {
			// Returns the table's own row array, so writes to it change later lookups.
			return effects[i];
		}
		return null;
	}

	public byte getSkillWidth(short skillID) {
		int i = getIndex(skillID);
		if (i != -1) {
			return skillWidth[i];
		}
		return 0;
	}

	public byte getSkillHeight(short skillID) {
		int i = getIndex(skillID);
		if (i != -1) {
			return skillHeight[i];
		}
		return 0;
	}

	public byte getManAct(short skillID) {
		int i = getIndex(skillID);
		if (i != -1) {
			return manAct[i];
		}
		return 0;
	}
}
