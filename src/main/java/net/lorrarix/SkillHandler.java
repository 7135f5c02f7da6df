/*
 * Decodes skill replies (the skill tree, the equipped skills, and plus-point and equip results)
 * and sends plus-point and equip requests. Tree and equipped-skill data go straight into
 * SkillsList or the condottiere's ability. Plus-point and equip results stay in fields, together
 * with an option byte and an Enable flag that is set even when the option is nonzero.
 */
package net.lorrarix;

import adapter.SkillsList;

import data.Condottiere.CondottiereAbility;
import data.skill.SkillDesc;
import data.skill.SkillEquip;
import data.skill.SkillShow;
import data.skill.SkillValue;

import game.RoleContainer;
import game.role.CondottiereRole;

import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.Packet;

import resource.ImagesUtil;

public class SkillHandler extends Handler {

	public SkillHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	public boolean skillTreeEnable = false;// 技能树
	public boolean skillEquipListEnable = false;// 已装备技能列表

	public byte equipOption;
	public boolean equipEnable = false;
	public SkillValue equipSkill = null;
	private byte equipSkillCount;
	private byte equipPos[];
	private short skillID[];

	public byte plusPointOption;
	public boolean plusPointEnable = false;
	public SkillValue plusPointSkill;
	public SkillShow plusPointSkillShow;
	public byte plusPointSkillCanLearn[] = new byte[20];

	public byte minusPointOption;
	public boolean minusPointEnable = false;

	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		int pst = in.getType() & 0xFF;
		switch (pst) {
		case 1: {
			try {
				byte size = in.decodeByte();
				SkillShow ss[][] = new SkillShow[2][10];
				for (int i=0;i<size;i++) {
					// Fills the 2x10 grid row by row, so index 13 lands in ss[1][3]. A size above
					// 20 throws, the catch prints the error, and skillTreeEnable stays unchanged.
					ss[i/10][i%10] = SkillShow.read(in);
				}
				if (option == 0) {
					
					SkillsList.getInstance().setSkills(ss);
					skillTreeEnable = true;
				} else {
					// For a nonzero option, only the first five entries of row 0 go to the
					// condottiere's ability.
					CondottiereRole role = RoleContainer.getIns().getCondottiere();
					CondottiereAbility ability = role.getCondottiereAbility();
					SkillShow skills[] = new SkillShow[5];
					for (int i =0;i<5;i++) {
						skills[i] = ss[0][i]; 
					}
					ability.setSkillShow(skills);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			break;
			
		case 3:
			try {
				SkillsList list = SkillsList.getInstance();
				// The list is cleared first so slots from an earlier list do not survive. A
				// failure partway through the loop leaves the list partly filled and the flag
				// unset.
				list.cleanEqupedSkills();
				StringBuffer sb;
				byte size = in.decodeByte();
				list.setEquipedCount(size);
				for (int i = 0; i < size; i++) {
					byte loc = in.decodeByte();
					SkillValue sv = SkillValue.read(in);
					SkillEquip se = new SkillEquip(sv);
					// The animation key and the image key have the same form, "skill_" plus the
					// skill id, so id 12 gives "skill_12".
					sb = new StringBuffer();
					sb.append("skill_");
					sb.append(sv.id);
					se.animiKey = sb.toString();
					sb = new StringBuffer();
					sb.append("skill_");
					sb.append(sv.id);
					se.imageKey = sb.toString();
					se.bodyLoc = loc;
					list.setEquipedSkills(loc, se);
					SkillValue value = se.skill;
					int iconID = SkillDesc.getInstace().getSmallIconID(value.id);
					Image img = ImagesUtil.createImage("skill/small",iconID);
					SkillsList.getInstance().setEquipSkillIconAt(se.bodyLoc, img);
				}
				skillEquipListEnable = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case 7:
			plusPointOption = option;
			if (option == 0) {
				plusPointSkill = SkillValue.read(in);
				plusPointSkillShow = SkillShow.read(in);
				for (int i = 0; i < 20; i++) {
					plusPointSkillCanLearn[i] = in.decodeByte();
				}
			}
			plusPointEnable = true;
			break;
		case 5:
			equipOption = option;
			// On a nonzero option, equipSkill, equipPos and skillID keep their previous values.
			if (option == 0) {
				equipSkill = SkillValue.read(in);
				equipSkillCount = in.decodeByte();
				equipPos = new byte[equipSkillCount];
				skillID = new short[equipSkillCount];
				for (int i = 0; i < equipSkillCount; i++) {
					equipPos[i] = in.decodeByte();
					skillID[i] = in.decodeShort();
				}
			}
			equipEnable = true;
			break;
		}
	}

	/**
	 * 技能加点
	 */
	public void reqPlusPoint(short skillid) {
		Packet p = new Packet();
		p.setType(6);// id
		// The body is sized for the single short skill ID.
		p.setBody(new byte[2]);
		p.enter(skillid);// 加点技能ID
		send(p);
	}

	/**
	 * 技能装备
	 */
	public void reqEquip(byte bodyloc, short skillid) {
		Packet p = new Packet();
		p.setType(4);// id
		// Three bytes: one for the body location and two for the skill ID.
		p.setBody(new byte[3]);
		p.enter(bodyloc);// 位置
		p.enter(skillid);// 技能ID
		send(p);
	}
	
	/**
	 * Returns the internal array rather than a copy, so callers see, and can change, the handler's
	 * state.
	 */
	public byte[] getEquipPos() {
		return equipPos;
	}

	public short[] getSkillID() {
		return skillID;
	}
}
