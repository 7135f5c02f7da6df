/*
 * Keeps the skill lists and up to six equipped skills in one shared instance, and runs a staged
 * resource load as an IDoing task. setSkills stores the lists and rebuilds skillPos, which indexes
 * each group's skills by their coordx column, sorted by coordy. Each doing() call advances
 * downloadStep from 0 to 4: it downloads and parses the description, animation and buff binaries
 * in turn, then waits for the skill handler's equip-list flag before building the equipped icons.
 * startDoing must supply the ProgressBar before the steps run, because every finished step adds 2
 * to it.
 */
package adapter;

import control.ProgressBar;

import data.skill.SkillAni;
import data.skill.SkillBuff;
import data.skill.SkillDesc;
import data.skill.SkillEquip;
import data.skill.SkillShow;
import data.skill.SkillValue;

import game.IDoing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.IResCallback;
import net.lorrarix.ResInfo;

import resource.DownloadBin;
import resource.DownloadImage;
import resource.ImagesUtil;
import resource.animi.DownloadAnimi;

public class SkillsList implements IDoing {
	private static SkillsList instance;

	/** 最多装备的技能数 */
	public static final byte EQUIPED_COUNT = 6;

	/* 技能列表 */
	private SkillShow[][] skillsList;

	/** 技能描述文件名 */
	public static final String KEY_SKILL_DESC = "skill.desc";

	/** 技能buff文件名 */
	public static final String KEY_SKILL_BUFF = "skill.buff";

	/** 技能animi文件名 */
	public static final String KEY_SKILL_ANIMI = "skill.ani";

	/** 可设置的最大技能数 */
	public static final byte MAX_COUNT = 10;

	/** 装备的技能列表 */
	private SkillEquip[] equipedSkills = new SkillEquip[EQUIPED_COUNT];

	/** 技能列表里的位置信息 */
	/* 第一次[2] 第二次[3] 第三次[len] */
	private byte[][][] skillPos = new byte[2][3][];

	/**
	 * Each holder is created lazily by its step in doing() and set to null in downloadCallback
	 * once its data has been parsed.
	 */
	private DownloadBin skillDesc;
	private DownloadBin skillAni;
	private DownloadBin skillBuff;

	/** 当前装备的技能数量 */
	private byte equipedCount;

	/**
	 * Filled in downloadCallback at each equipped skill's bodyLoc position, or directly through
	 * setEquipSkillIconAt.
	 */
	private Image[] equipSkillIcon = new Image[6];

	/** 进度条 */
	private ProgressBar pb;

	/** 士兵普通之箭 */
	public static SkillValue SKILLBOW;

	/** 雇佣兵普通之箭 */
	public static SkillValue CONDOTTIERESKILLBOW;

	/**
	 * Built once on first call. Unlike getSkillbow, it uses range 5 and resource 51 with types 19
	 * and 18, and it starts its own download right away.
	 */
	public static SkillValue getCondottiereSkillbow() {
		if (CONDOTTIERESKILLBOW == null) {
			CONDOTTIERESKILLBOW = new SkillValue();
			CONDOTTIERESKILLBOW.id = 998;
			CONDOTTIERESKILLBOW.name = "普通之箭";
			CONDOTTIERESKILLBOW.needLvl = 1;
			CONDOTTIERESKILLBOW.coldDown = 0;
			CONDOTTIERESKILLBOW.needWeapon = 4;
			CONDOTTIERESKILLBOW.skillType = 6;
			CONDOTTIERESKILLBOW.group = 0;
			CONDOTTIERESKILLBOW.target = 2;
			CONDOTTIERESKILLBOW.attackType = 5;
			CONDOTTIERESKILLBOW.range = 5;
			CONDOTTIERESKILLBOW.targetType = 0;
			CONDOTTIERESKILLBOW.diSkill = new DownloadImage(
					true, (byte) 19, 51
							+ IResCallback.FILE_SUFFIX[0]);
			CONDOTTIERESKILLBOW.daSkill = new DownloadAnimi(
					true, (byte) 18, 51 + "");
			CONDOTTIERESKILLBOW.download();
		}
		return CONDOTTIERESKILLBOW;
	}

	/**
	 * Same fields as the mercenary arrow except range 4 and resource 5004 with types 7 and 6; no
	 * download is started here.
	 */
	public static SkillValue getSkillbow() {
		if (SKILLBOW == null) {
			SKILLBOW = new SkillValue();
			SKILLBOW.id = 998;
			SKILLBOW.name = "普通之箭";
			SKILLBOW.needLvl = 1;
			SKILLBOW.coldDown = 0;
			SKILLBOW.needWeapon = 4;
			SKILLBOW.skillType = 6;
			SKILLBOW.group = 0;
			SKILLBOW.target = 2;
			SKILLBOW.attackType = 5;
			SKILLBOW.range = 4;
			SKILLBOW.targetType = 0;
			SKILLBOW.diSkill = new DownloadImage(true,
					(byte) 7, 5004 + IResCallback.FILE_SUFFIX[0]);
			SKILLBOW.daSkill = new DownloadAnimi(true,
					(byte) 6, 5004 + "");
		}
		return SKILLBOW;
	}

	/**
	 * Lazily created; after cleanInstance the next call builds a fresh instance with empty equip
	 * slots and downloadStep 0.
	 */
	public static SkillsList getInstance() {
		if (instance == null) {
			instance = new SkillsList();
		}
		return instance;
	}

	public static void cleanInstance() {
		instance = null;
	}

	/**
	 * Unlike setSkillsList, this also rebuilds skillPos, so use it whenever the column layout must
	 * stay in step.
	 */
	public void setSkills(SkillShow[][] skills) {
		skillsList = skills;
		setPosition();
	}

	public SkillShow[] getSkills(int index) {
		// Only indices 0 to 2 are checked; anything outside returns null instead of throwing.
		return index > 2 ? null : index < 0 ? null : skillsList[index];
	}

	public SkillShow getSkills(int index, int subIndex) {
		return skillsList[index][subIndex];
	}

	public void setSkills(int index, int subIndex, SkillShow skills) {
		skillsList[index][subIndex] = skills;
	}


	public SkillShow getSkillAt(int index, int perID) {
		for(int i = 0; i<skillsList[index].length; i++){
			if(skillsList[index][i].id ==perID){
				return skillsList[index][i];
			}
		}
		return null;
	}
	/**
	 * Counting sort into skillPos[group][column]. The counter slot is group*3 + coordx, so coordx
	 * must be 0 to 2 and there can be at most two groups. Pass one counts, pass two allocates and
	 * resets the counters, pass three writes the skill indices, and pass four orders each column.
	 */
	private void setPosition() {
		int[] len = new int[6];
		int temp = 0;
		for (int i = 0; i < skillsList.length; i++) {
			for (int j = 0; j < skillsList[i].length; j++) {
				temp = skillsList[i][j].coordx;
				// Example: a skill in group 1 with coordx 2 counts into len[5].
				len[temp + i * 2 + i]++;
			}
		}
		for (int i = 0; i < skillPos.length; i++) {
			for (int j = 0; j < skillPos[i].length; j++) {
				skillPos[i][j] = new byte[len[j + i * 2 + i]];
				// Reset so the same counters act as write cursors in the next pass.
				len[j + i * 2 + i] = 0;
			}
		}
		for (int i = 0; i < skillsList.length; i++) {
			for (int j = 0; j < skillsList[i].length; j++) {
				temp = skillsList[i][j].coordx;
				skillPos[i][temp][len[temp + i * 2 + i]] = (byte) j;
				len[temp + i * 2 + i]++;
			}
		}
		for (int i = 0; i < skillPos.length; i++) {
			for (int j = 0; j < skillPos[i].length; j++) {
				for (int j2 = 0; j2 < skillPos[i][j].length; j2++) {
					// Bubble sort by ascending coordy; only strictly greater values swap, so
					// skills with equal coordy keep their list order.
					for (int k = 0; k < skillPos[i][j].length - j2 - 1; k++) {
						int coordy = skillsList[i][skillPos[i][j][k]].coordy;
						int coordyNext = skillsList[i][skillPos[i][j][k + 1]].coordy;
						if (coordy > coordyNext) {
							byte temp1 = skillPos[i][j][k];
							skillPos[i][j][k] = skillPos[i][j][k + 1];
							skillPos[i][j][k + 1] = temp1;
						}
					}
				}
			}
		}
	}

	public SkillEquip getEquipedSkills(int index) {
		return equipedSkills[index];
	}

	/**
	 * The slot must already hold a SkillEquip. Only its skill value is replaced, and equipedCount
	 * is left as it is.
	 */
	public void setEquipedSkills(int index, SkillValue value) {
		equipedSkills[index].skill = value;
	}

	/**
	 * Recounts every non-null slot after the store. Example: with slots 0 and 3 filled,
	 * equipedCount becomes 2.
	 */
	public void setEquipedSkills(int index, SkillEquip equipedSkill) {
		equipedSkills[index] = equipedSkill;
		byte count = 0;
		for (int i = 0; i < equipedSkills.length; i++) {
			if (equipedSkills[i] != null)
				count++;
		}
		equipedCount = count;
	}

	/**
	 * Clears each slot whose id is 0 and leaves the rest untouched; skillID needs at least six
	 * entries, and equipedCount is not recounted.
	 */
	public void setEquipedSkills(short[] skillID) {
		for (int i = 0; i < equipedSkills.length; i++) {
			if (skillID[i] == 0)
				equipedSkills[i] = null;
		}
	}

	public byte[][][] getSkillPos() {
		return skillPos;
	}

	public byte getEquipedCount() {
		return equipedCount;
	}

	public void setEquipedCount(byte equipedCount) {
		this.equipedCount = equipedCount;
	}

	/**
	 * 清空装备技能状态
	 */
	public void cleanEqupedSkills() {
		equipedCount = 0;
		for (int i = 0; i < EQUIPED_COUNT; i++) {
			equipedSkills[i] = null;
		}
	}

	private byte downloadStep = 0; // 0,技能desc 1,技能animi 2,技能buff 3,4 装备技能图标

	/**
	 * Steps 0 to 2 retry their download on every call and hand off to downloadCallback once the
	 * data is there; steps 3 and 4 go straight to the callback.
	 */
	@Override
	public void doing() {
		switch (downloadStep) {
		case 0:
			if (skillDesc == null) {
				skillDesc = new DownloadBin(true,
						(byte) 5, KEY_SKILL_DESC);
			}
			skillDesc.download();
			if (skillDesc.isDownloaded()) {
				downloadCallback(null);
			}
			break;
		case 1:
			if (skillAni == null) {
				skillAni = new DownloadBin(true,
						(byte) 5, KEY_SKILL_ANIMI);
			}
			skillAni.download();
			if (skillAni.isDownloaded()) {
				downloadCallback(null);
			}
			break;
		case 2:
			if (skillBuff == null) {
				skillBuff = new DownloadBin(true,
						(byte) 5, KEY_SKILL_BUFF);
			}
			skillBuff.download();
			if (skillBuff.isDownloaded()) {
				downloadCallback(null);
			}
			break;
		case 3:
			downloadCallback(null);
			break;

		case 4:
			downloadCallback(null);
			break;
		}
	}

	/**
	 * Each branch advances the step and calls doing() again, so later steps can finish within the
	 * same tick. pb must already be set by startDoing, or addTempMax throws.
	 */
	public void downloadCallback(ResInfo resInfo) {
		if (downloadStep == 0) {
			SkillDesc.getInstace().readSkillDesc(skillDesc.getRmsData().getData());
			skillDesc = null;
			downloadStep++;
			doing();
			// Runs after the nested doing(), so progress for later steps is added before this
			// step's 2.
			pb.addTempMax(2);
		} else if (downloadStep == 1) {
			SkillAni.getInstace().readFile(skillAni.getRmsData().getData());
			skillAni = null;
			downloadStep++;
			doing();
			pb.addTempMax(2);
		} else if (downloadStep == 2) {
			SkillBuff.getIns().read(skillBuff.getRmsData().getData());
			skillBuff = null;
			downloadStep++;
			doing();
			pb.addTempMax(2);
		} else if (downloadStep == 3) {
			downloadStep++;
			doing();
			pb.addTempMax(2);
		}else if(downloadStep == 4){
			// Step 4 stays pending until the handler raises this flag. It is cleared here so the
			// icons are built only once, and then downloadOver ends the task.
			if(ConnPool.getSkillHandler().skillEquipListEnable){
				ConnPool.getSkillHandler().skillEquipListEnable = false;
				for(int i =0;i<6;i++){
					SkillEquip skill = getEquipedSkills(i);
					if(skill!=null){
						int id = skill.skill.id;
						int iconid = SkillDesc.getInstace()
						.getSmallIconID((short) id);
						equipSkillIcon[skill.bodyLoc] = ImagesUtil.createImage(
								"skill/small", iconid);
					}
				}
				downloadOver = true;
				pb.addTempMax(2);
			}
		}
	}

	@Override
	public byte getRange() {
		return 1;
	}

	private boolean downloadOver;

	@Override
	public boolean isDoingOver() {
		return downloadOver;
	}

	/**
	 * When the load has already finished, all five steps' progress (5 × 2 = 10) is added at once;
	 * otherwise pb is kept for the callbacks.
	 */
	public void startDoing(ProgressBar pb) {
		if(downloadOver){
			pb.addTempMax(10);
		} else {
			this.pb = pb;
		}
	}

	@Override
	public byte getExecuteMode() {
		return 0;
	}

	/**
	 * Also resets downloadStep to 0, so setting false makes the next run start again from the
	 * description file.
	 */
	public void setDownloadOver(boolean downloadOver) {
		this.downloadOver = downloadOver;
		this.downloadStep = 0;
	}

	public SkillShow[][] getSkillsList() {
		return skillsList;
	}

	public void setSkillsList(SkillShow[][] skillsList) {
		this.skillsList = skillsList;
	}

	public void setEquipSkillIconAt(int index, Image img) {
		equipSkillIcon[index] = img;
	}

	public Image getEquipSkillIconAt(int index) {
		// Valid slots are 0 to 5; anything else returns null.
		return index < 0 || index > 5 ? null : equipSkillIcon[index];
	}

	/**
	 * 技能冷却
	 */
	public void skillEquipCooling() {
		for (int i = 0; i < equipedSkills.length; i++) {
			if (equipedSkills[i] != null) {
				equipedSkills[i].cooling();
			}
		}
	}

	/**
	 * The byte packs group*10 + row, the same form getSkillIndexAt returns. Example: 13 gives
	 * group 1, row 3.
	 */
	public SkillShow getSkillAt(byte index) {
		int col = index/10;
		int row = index%10;
		return skillsList[col][row];
	}

	/**
	 * Scans a fixed two groups of ten entries each, so both rows need at least ten non-null
	 * skills.
	 */
	public SkillShow getSkillAt(short skillID) {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				if (skillsList[i][j].id ==skillID) {
					return skillsList[i][j];
				}
			}
		}
		return null;
	}

	/**
	 * Returns group*10 + position, for example 14 for group 1 entry 4, or -1 if no entry matches.
	 */
	public int getSkillIndexAt(short skillID) {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				if (skillsList[i][j].id ==skillID) {
					return i*10+j;
				}
			}
		}
		return -1;
	}

	public SkillValue getEquipSkillValueAt(short skillID) {
		for (int i = 0; i < equipedSkills.length; i++) {
			if (equipedSkills[i] != null) {
				if (equipedSkills[i].skill.id ==skillID) {
					return equipedSkills[i].skill;
				}
			}
		}
		return null;
	}

	public SkillEquip getEquipedSkillAt(short skillID) {
		for (int i = 0; i < equipedSkills.length; i++) {
			if (equipedSkills[i] != null) {
				if (equipedSkills[i].skill.id ==skillID) {
					return equipedSkills[i];
				}
			}
		}
		return null;
	}
	
	 /** 绘制技能按钮 */
    public final void drawSkillButtons(Graphics g) {
        // Six buttons 40 px apart starting at x 53; each icon is clipped to 16×16.
        int skillx = 53, skilly = 209;
        for (int i = 0; i < 6; i++) {
            SkillEquip skillEquip = getEquipedSkills(i);
            if (skillEquip != null) {
                g.setClip(skillx, skilly, 16, 16);
                if (getEquipSkillIconAt(i) != null) {
                    g.drawImage(getEquipSkillIconAt(i), skillx, skilly, Graphics.TOP | Graphics.LEFT);
                    int currentcd = skillEquip.currentCoolingDick;
                    int cd = skillEquip.coolingDick;
                    if (currentcd > 0 && cd > 0) {
                        // Scales the remaining cooldown onto 16 px with integer division:
                        // currentcd 30 and cd 60 give 30*1600/60/100 = 8 px.
                        int w = currentcd * 1600 / cd / 100;
                        ImagesUtil.drawShadowFrame(g, skillx, skilly, w, 17);
                    }
                }
            }
            // The slot number 1 to 6 is drawn for every slot, whether or not a skill is equipped.
            ImagesUtil.drawNum(g, 0, i + 1, skillx + 14, skilly + 12);
            skillx += 40;
        }
    }
}
