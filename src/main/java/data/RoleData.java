package data;

import data.map.MonsterValue;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.animi.DownloadAnimi;

import tool.RandInt;

/**
 * 角色數值
 */
public class RoleData {

	/**
	 * 人物為英雄
	 */
	public static final byte TYPE_HERO = 0;
	/**
	 * The most recent packet read with type 0 goes here. Each such read replaces the previous
	 * object rather than updating it, so anyone who cached the old reference keeps stale values.
	 */
	public static RoleData heroData;
	/**
	 * The most recent packet read with type 3 goes here. It is replaced in the same way as
	 * heroData. Reads with any other type leave both static fields alone.
	 */
	public static RoleData conData;
	/**
	 * 人物為怪物
	 */
	public static final byte TYPE_MONSTER = 1;

	/**
	 * 人物為召喚獸
	 */
	public static final byte TYPE_SKILL = 2;
	/**
	 * 角色類型--英雄or怪物
	 */
	private byte RoleType;

	/**
	 * 怪物類型
	 */
	private byte monsterType;
	/**
	 * This is copied from the monster template's type in createFrom. It is separate from
	 * monsterType, which is taken from the template's life type.
	 */
	private byte monster;

	/**
	 * 攻擊敵人數
	 */
	private byte attackEnemyNum;

	/**
	 * 攻擊速度
	 */
	private byte attackSpeed;

	/**
	 * 基礎移動速度
	 */
	private byte moveBaseSpeed;

	/**
	 * 移動速度增幅%(被施法後可能會被改)
	 */
	private short moveSpeedPer;

	/**
	 * 防禦力增加%(被施法後可能會被改)
	 */
	private short acPer;

	/**
	 * 攻擊力增加%(被施法後可能會被改)
	 */
	private short attPer;

	/**
	 * 冰冷傷害%(被施法後可能會被改)
	 */
	private short cold_per;

	/**
	 * 冰冷時間毫秒(被施法後可能會被改)
	 */
	private int coldLen;

	/**
	 * 火焰傷害%(被施法後可能會被改)
	 */
	private short fire_per;

	/**
	 * 電擊傷害%(被施法後可能會被改)
	 */
	private short lighting_per;

	/**
	 * 魔法傷害%(被施法後可能會被改)
	 */
	private short magic_per;

	/**
	 * 毒性傷害%(被施法後可能會被改)
	 */
	private short poison_per;

	/**
	 * 毒性時間毫秒(被施法後可能會被改)
	 */
	private int poisonLen;

	/**
	 * 移動動畫控制(被施法後可能會被改)
	 */
	private byte moveAnimiControl;

	/**
	 * 未使用任何技時佔存
	 */
	public int tempMpMax;

	/**
	 * 防禦力
	 */
	private int ac;

	/**
	 * 攻擊力
	 */
	private int att;

	/**
	 * 阻擋力
	 */
	private short br;

	/**
	 * 火焰推抗
	 */
	private short[] res_fire = new short[2];
	/**
	 * 冰冷推抗
	 */
	private short[] res_ice = new short[2];

	/**
	 * 電擊推抗
	 */
	private short[] res_lighting = new short[2];

	/**
	 * 毒性推抗
	 */
	private short[] res_poison = new short[2];

	/**
	 * 物法推抗
	 */
	private short[] res_dmg = new short[2];

	/**
	 * 魔法推抗
	 */
	private short[] res_mag = new short[2];

	/**
	 * dr (Damage Reduction)傷害減低%
	 */
	private short dr;

	/**
	 * mdr (Missile Damage Reduction?)魔法傷害減低%
	 */
	private short mdr;

	/**
	 * 攻擊速度%
	 */
	private short ias;

	/**
	 * 施法速度%
	 */
	private short fcr;

	/**
	 * 冰冷最大值
	 */
	private int cold_max;

	/**
	 * 冰冷最小值
	 */
	private int cold_min;

	/**
	 * 主武器攻擊力最小值
	 */
	private int main_weapon_min_damage;
	/**
	 * 主武器攻擊力最大值
	 */
	private int main_weapon_max_damage;
	/**
	 * 主武器攻擊力增加%
	 */
	private short main_weapon_dmg_per;
	/**
	 * 副武器攻擊力最小值
	 */
	private int vice_weapon_min_damage;
	/**
	 * 副武器攻擊力最大值
	 */
	private int vice_weapon_max_damage;
	/**
	 * 副武器攻擊力增加%
	 */
	private short viceweapon_dmg_pre;
	/**
	 * 物理傷害最大值
	 */
	private int damage_max;

	/**
	 * 物理傷害最小值
	 */
	private int damage_min;

	/**
	 * 火焰最大值
	 */
	private int fire_max;

	/**
	 * 火焰最小值
	 */
	private int fire_min;

	/**
	 * 電擊最大值
	 */
	private int lighting_max;

	/**
	 * 電擊最小值
	 */
	private int lighting_min;

	/**
	 * 魔法最大值
	 */
	private int magic_max;

	/**
	 * 魔法最小值
	 */
	private int magic_min;

	/**
	 * Life status(生命數值):0-非活動,1-溫暖,2-生命
	 */
	private byte ll;

	/**
	 * Mana status(法力數值):0-沒有,1-有
	 */
	private byte ml;

	/**
	 * Paralyze(麻痹狀態):0-非麻痹,1-麻痹
	 */
	private byte itd;

	/**
	 * 毒性最大值
	 */
	private int poison_max;

	/**
	 * 毒性最小值
	 */
	private int poison_min;

	/**
	 * 當前生命
	 */
	private RandInt currentHp;

	/**
	 * 生命上限
	 */
	private RandInt hpMax;

	/**
	 * 當前法力
	 */
	private RandInt currentMp;

	/**
	 * 法力上限
	 */
	private RandInt mpMax;

	/**
	 * 每秒生命恢復
	 */
	private short regenHp;

	/**
	 * 每秒法力恢復
	 */
	private short regenMp;

	/**
	 * 生動值
	 */
	private byte ds;

	/**
	 * 吸收全部物理攻擊
	 */
	private byte absorbAllDmg;

	/**
	 * 將物理攻擊轉換成魔力
	 */
	private byte dmgToMana;

	/**
	 * 死靈
	 */
	private short dmgUndead;

	/**
	 * 惡魔
	 */
	private short dmgDemon;

	/**
	 * 幸運
	 */
	private short cb;

	/**
	 * 等級
	 */
	private int lev;

	/**
	 * 守護canvas兌.
	 */
	private byte ow;

	/**
	 * 被昏眩機率
	 */
	private byte stunbreak;

	/**
	 * 被冰凍機率
	 */
	private byte freezeBreak;

	/**
	 * 被催眠機率
	 */
	private byte soporBreak;

	/**
	 * 被魔封機率
	 */
	private byte silenceBreak;

	/**
	 * 被耐久消耗機率
	 */
	private byte duranceBreak;

	/**
	 * 被毒性機率
	 */
	private byte posionTime;

	/**
	 * 無視物理傷害
	 */
	private short pierceDmg;

	/**
	 * 無視魔法傷害
	 */
	private short pierceMagic;

	/**
	 * 無視防禦力%
	 */
	private short pierceAcPer;

	/**
	 * 無視防禦力
	 */
	private short pierceAc;

	/**
	 * 無視火焰
	 */
	private short pierceFire;

	/**
	 * 無視冰冷
	 */
	private short pierceCold;

	/**
	 * 無視電擊
	 */
	private short pierceLighting;

	/**
	 * 無視毒性
	 */
	private short piercePoison;

	/**
	 * 無視全部
	 */
	private short pierceAll;

	/**
	 * 無視攻擊力%.
	 */
	private short pierceAttPer;

	/**
	 * 無視攻擊力
	 */
	private short pierceAtt;

	/**
	 * 無視攻擊速度
	 */
	private short pierceIas;

	/**
	 * 無視施術
	 */
	private short pierceFcr;

	/**
	 * 職業技能倍卡
	 */
	private byte allSkills;

	/**
	 * 數量-加技能書
	 */
	private byte skillTabCount;

	/**
	 * 編號-加技能書
	 */
	private short skillTabId[];

	/**
	 * 階位-加技能書
	 */
	private short skillTabLvl[];

	/**
	 * 數量-追加技能
	 */
	private byte exdSkillCount;

	/**
	 * 編號-追加技能
	 */
	private short exdSkillId[];

	/**
	 * 階位-追加技能
	 */
	private short exdSkillLvl[];

	/**
	 * 基礎移動動畫控制速度(基礎狀態)
	 */
	private byte baseMoveAnimiControl;

	/**
	 * 基礎移動速度(基礎狀態)
	 */
	private byte baseMoveSpeed;

	/**
	 * 攻擊速度(基礎狀態)
	 */
	private short baseIas;

	/**
	 * 施法速度(基礎狀態)
	 */
	private short baseFcr;

	/**
	 * 施法速度 %.
	 */
	private short fcrValue;

	/**
	 * 攻擊速度 %.
	 */
	private short iasValue;

	/**
	 * 施法速度 %.(基礎狀態)
	 */
	private short baseFcrValue;

	/**
	 * 攻擊速度 %.(基礎狀態)
	 */
	private short baseIasValue;

	/**
	 * These defaults apply to every role before a factory fills it in. Hit points and mana start
	 * at zero, one enemy is attacked, the move animation control is 2 and the move speed is 4. A
	 * role from createEmptyRoleData keeps exactly these values.
	 */
	private RoleData() {
		currentHp = new RandInt(0);
		hpMax = new RandInt(0);
		currentMp = new RandInt(0);
		mpMax = new RandInt(0);
		attackEnemyNum = 1;
		moveAnimiControl = 2;
		moveSpeed = 4;
	}

	/**
	 * 依怪物數値,建立角色數値
	 * 
	 * @param m
	 * @return
	 */
	public static RoleData createFrom(MonsterValue m) {
		// A monster has a single value for each damage kind, so the min and max below are both set
		// to it. Slot 0 of each resistance pair is filled. A monster has no resistance cap, so
		// slot 1 of the physical and magic pairs, read as the lower of the two, is set out of reach.
		RoleData rd = new RoleData();
		rd.lev = m.getLevel();
		rd.att = m.getAtt();
		rd.ac = m.getAc();
		rd.br = m.getBr();
		rd.res_fire[0] = m.getRes_fire();
		rd.res_ice[0] = m.getRes_ice();
		rd.res_lighting[0] = m.getRes_lighting();
		rd.res_poison[0] = m.getRes_poison();
		rd.res_dmg[0] = m.getRes_dmg();
		rd.res_mag[0] = m.getRes_mag();
		rd.res_dmg[1] = Short.MAX_VALUE;
		rd.res_mag[1] = Short.MAX_VALUE;

		// The base copies record the unmodified speed. Later changes to ias or fcr can then be
		// reverted to these values.
		rd.ias = m.getIas();
		rd.baseIas = rd.ias;
		rd.fcr = m.getFcr();
		rd.baseFcr = rd.fcr;
		rd.cb = m.getCb();
		rd.ds = m.getDs();
		rd.ow = m.getOw();
		rd.ll = m.getLl();
		rd.ml = m.getMl();
		rd.itd = m.getItd();
		rd.fire_min = m.getFire();
		rd.fire_max = m.getFire();
		rd.cold_min = m.getCold();
		rd.cold_max = m.getCold();
		rd.lighting_min = m.getLighting();
		rd.lighting_max = m.getLighting();
		rd.poison_min = m.getPoison();
		rd.poison_max = m.getPoison();
		rd.damage_min = m.getDamage();
		rd.damage_max = m.getDamage();
		rd.magic_min = m.getMagic();
		rd.magic_max = m.getMagic();
		rd.pierceFire = m.getPierceFire();
		rd.pierceCold = m.getPierceCold();
		rd.pierceLighting = m.getPierceLighting();
		rd.piercePoison = m.getPiercePoison();
		rd.pierceDmg = m.getPierceDmg();
		rd.pierceMagic = m.getPierceMagic();
		rd.pierceAcPer = m.getPierceAcPer();
		rd.pierceAc = m.getPierceAc();
		rd.pierceAttPer = m.getPierceAttPer();
		rd.pierceAtt = m.getPierceAtt();
		rd.pierceIas = m.getPierceIas();
		rd.pierceFcr = m.getPierceFcr();
		// Current and maximum life and mana all start from the same template value, so a new
		// monster is at full health and mana.
		rd.setCurrentHp(m.getLife());
		rd.setCurrentMp(m.getMana());
		rd.setHpMax(m.getLife());
		rd.setHpBase(m.getLife());
		rd.setMpMax(m.getMana());
		rd.setMpBase(m.getMana());
		rd.setRoleType(TYPE_MONSTER);
		rd.setMonsterType(m.getLifeType());
		rd.monster = m.getType();
		// Monster templates carry no cold or poison duration, so a fixed 3000 ms is used for both.
		rd.coldLen = 3000;
		rd.poisonLen = 3000;
		// Move speed and the move animation control come from the template here, replacing the
		// constructor defaults. The base copies are taken after the assignment, so they match the
		// template values.
		rd.moveSpeed = m.getMoveSpeed();
		rd.baseMoveSpeed = rd.moveSpeed;
		rd.moveAnimiControl = m.getMoveCartoonV();
		rd.baseMoveAnimiControl = rd.moveAnimiControl;

		return rd;
	}

	/**
	 * This returns a role that holds only the constructor defaults. Its resistance pairs are all
	 * zero, and its skill arrays are null until a setter assigns them.
	 */
	public static RoleData createEmptyRoleData() {
		RoleData rd = new RoleData();

		return rd;
	}

	/**
	 * 讀取角色數據
	 * 
	 * @param p
	 *            網絡封包
	 * @param level
	 *            人物等級
	 */
	public static RoleData read(Packet p, int level, byte type) {

		// Every decode below consumes the packet in sequence. The order and the width of each
		// field (int, short or byte) must match the sender exactly. Moving, adding or dropping one
		// read shifts every field after it.
		int i = 0;
		RoleData rd = new RoleData();

		// 等級
		rd.lev = level;

		// 攻擊力
		rd.att = p.decodeInt();
		// 攻擊力增加 %
		rd.attPer = p.decodeShort();

		// 防禦率
		rd.ac = p.decodeInt();
		// 防禦率增加 %
		rd.acPer = p.decodeShort();

		// Br
		rd.br = p.decodeByte();
		// dr (Damage Reduction)傷害減低%
		rd.dr = p.decodeShort();
		// mdr (Missile Damage Reduction?)魔法傷害減低%
		rd.mdr = p.decodeShort();
		// 火焰推抗
		rd.res_fire[0] = p.decodeShort();
		// 冰冷推抗
		rd.res_ice[0] = p.decodeShort();
		// 電擊推抗
		rd.res_lighting[0] = p.decodeShort();
		// 毒性推抗
		rd.res_poison[0] = p.decodeShort();
		// 物法推抗
		rd.res_dmg[0] = p.decodeShort();
		// 魔法推抗
		rd.res_mag[0] = p.decodeShort();

		// This second block fills slot 1 of each resistance pair, in the same fire, ice, lighting,
		// poison, physical, magic order as slot 0. getResdmg and getResmag return the smaller of
		// the two slots.
		rd.res_fire[1] = p.decodeShort();
		rd.res_ice[1] = p.decodeShort();
		rd.res_lighting[1] = p.decodeShort();
		rd.res_poison[1] = p.decodeShort();
		rd.res_dmg[1] = p.decodeShort();
		rd.res_mag[1] = p.decodeShort();

		// 每秒生命恢復
		rd.regenHp = p.decodeShort();
		// 每秒法力恢復
		rd.regenMp = p.decodeShort();
		// 攻擊速度
		rd.iasValue = p.decodeShort();
		// 施法速度
		rd.fcrValue = p.decodeShort();
		// The base copies are taken right after decoding, so they always equal the packet values
		// at read time.
		rd.baseIasValue = rd.iasValue;
		rd.baseFcrValue = rd.fcrValue;

		// 攻擊或施法速度count
		rd.ias = p.decodeByte();
		// ias and fcr arrive as single bytes here even though the fields are shorts. They are kept
		// apart from iasValue and fcrValue, which are decoded as shorts above.
		rd.baseIas = rd.ias;
		rd.fcr = p.decodeByte();
		rd.baseFcr = rd.fcr;

		// 生動值
		rd.ds = p.decodeByte();
		// 幸運
		rd.cb = p.decodeShort();
		// 守護canvas兌
		rd.ow = p.decodeByte();
		// When ow is positive, the matching animation and image are requested before decoding
		// continues. This happens during the read, not when the effect is first shown.
		if (rd.ow > 0) {
			DownloadAnimi downloadAnimi = new DownloadAnimi(true,
					(byte) 16, "6");
			DownloadImage downloadImage = new DownloadImage(true,
					(byte) 17, "6" + IResCallback.FILE_SUFFIX[0]);
			downloadAnimi.download();
			downloadImage.download();
		}

		// Life status(生命數值):0-非活動,1-溫暖,2-生命
		rd.ll = p.decodeByte();
		// Mana status(法力數值):0-沒有,1-有
		rd.ml = p.decodeByte();
		// Paralyze(麻痹狀態):0-非麻痹,1-麻痹
		rd.itd = p.decodeByte();

		// 吸收全部物理攻擊
		rd.absorbAllDmg = p.decodeByte();
		// 將物理攻擊轉換成魔力
		rd.dmgToMana = p.decodeByte();

		// FIRE最小值
		rd.fire_min = p.decodeInt();
		// FIRE最大值
		rd.fire_max = p.decodeInt();
		// FIRE追加傷害 %
		rd.fire_per = p.decodeShort();

		// cold最小值
		rd.cold_min = p.decodeInt();
		// cold最大值
		rd.cold_max = p.decodeInt();
		// cold追加傷害 %
		rd.cold_per = p.decodeShort();

		// lighting最小值
		rd.lighting_min = p.decodeInt();
		// lighting最大值
		rd.lighting_max = p.decodeInt();
		// lighting追加傷害 %
		rd.lighting_per = p.decodeShort();

		// poison最小值
		rd.poison_min = p.decodeInt();
		// poison最大值
		rd.poison_max = p.decodeInt();
		// poison追加傷害 %
		rd.poison_per = p.decodeShort();

		// 有冰冷或毒性攻擊時下載對應的動畫及圖片
		if (rd.cold_min > 0) {
			// The check uses only cold_min. A role whose minimum is 0 but whose maximum is
			// positive does not trigger the download.
			DownloadAnimi downloadAnimi = new DownloadAnimi(true,
					(byte) 16, "8");
			DownloadImage downloadImage = new DownloadImage(true,
					(byte) 17, "8" + IResCallback.FILE_SUFFIX[0]);
			downloadAnimi.download();
			downloadImage.download();
		}
		// Like the cold check, this looks only at poison_min.
		if (rd.poison_min > 0) {
			DownloadAnimi downloadAnimi = new DownloadAnimi(true,
					(byte) 16, "7");
			DownloadImage downloadImage = new DownloadImage(true,
					(byte) 17, "7" + IResCallback.FILE_SUFFIX[0]);
			downloadAnimi.download();
			downloadImage.download();
		}

		// 物理最小值
		rd.damage_min = p.decodeInt();
		// 物理最大值
		rd.damage_max = p.decodeInt();

		// 魔法最小值
		rd.magic_min = p.decodeInt();
		// 魔法最大值
		rd.magic_max = p.decodeInt();
		// 魔法追加傷害 %
		rd.magic_per = p.decodeShort();

		// 主武器攻擊力最小值
		rd.main_weapon_min_damage = p.decodeInt();
		// 主武器攻擊力最大值
		rd.main_weapon_max_damage = p.decodeInt();
		// 主武器攻擊力追加傷害 %
		rd.main_weapon_dmg_per = p.decodeShort();

		// 副武器攻擊力
		rd.vice_weapon_min_damage = p.decodeInt();
		// 副武器攻擊力最大值
		rd.vice_weapon_max_damage = p.decodeInt();
		// 副武器攻擊力追加傷害 %
		rd.viceweapon_dmg_pre = p.decodeShort();

		// 死靈 %
		rd.dmgUndead = p.decodeShort();
		// 惡魔 %
		rd.dmgDemon = p.decodeShort();
		// 無視火焰, %.
		rd.pierceFire = p.decodeShort();
		// 無視冰冷
		rd.pierceCold = p.decodeShort();
		// 無視電擊
		rd.pierceLighting = p.decodeShort();
		// 無視毒性
		rd.piercePoison = p.decodeShort();
		// 無視物理
		rd.pierceDmg = p.decodeShort();
		// 無視魔法
		rd.pierceMagic = p.decodeShort();
		// 無視防禦力%
		rd.pierceAcPer = p.decodeShort();
		// 無視防禦力
		rd.pierceAc = p.decodeShort();
		// 無視攻擊力%
		rd.pierceAttPer = p.decodeShort();
		// 無視攻擊力
		rd.pierceAtt = p.decodeShort();
		// 無視攻擊速度
		rd.pierceIas = p.decodeShort();
		// 無視施法
		rd.pierceFcr = p.decodeShort();

		// 所有技能加成
		rd.allSkills = p.decodeByte();

		// 被昏眩機率
		rd.stunbreak = p.decodeByte();

		// 被冰凍機率
		rd.freezeBreak = p.decodeByte();

		// 被催眠機率
		rd.soporBreak = p.decodeByte();

		// 被魔封機率
		rd.silenceBreak = p.decodeByte();

		// 被耐久消耗機率
		rd.duranceBreak = p.decodeByte();

		// 被毒件機率
		rd.posionTime = p.decodeByte();

		// The count is a signed byte, so at most 127 entries are read. A negative count makes the
		// array allocation throw before the loop runs. Each entry is an id short followed by a
		// level short.
		rd.skillTabCount = p.decodeByte();
		rd.skillTabId = new short[rd.skillTabCount];
		rd.skillTabLvl = new short[rd.skillTabCount];
		for (i = 0; i < rd.skillTabCount; i++) {

			rd.skillTabId[i] = p.decodeShort();
			rd.skillTabLvl[i] = p.decodeShort();
		}

		// This is the same layout and the same signed byte limit as the skill tab list above.
		rd.exdSkillCount = p.decodeByte();
		rd.exdSkillId = new short[rd.exdSkillCount];
		rd.exdSkillLvl = new short[rd.exdSkillCount];
		for (i = 0; i < rd.exdSkillCount; i++) {

			rd.exdSkillId[i] = p.decodeShort();
			rd.exdSkillLvl[i] = p.decodeShort();
		}

		// 冰冷及毒性時間
		rd.coldLen = p.decodeInt();
		// This is the last field read from the packet. Nothing after this point consumes data.
		rd.poisonLen = p.decodeInt();

		// The packet carries no move speed, so heroes always get 4 here. The animation control is
		// not read either, so its base copy takes the constructor default of 2.
		rd.moveSpeed = 4;
		rd.baseMoveSpeed = rd.moveSpeed;

		rd.baseMoveAnimiControl = rd.moveAnimiControl;

		// Roles built from packets are always marked as heroes, whichever type value was passed
		// in.
		rd.setRoleType(TYPE_HERO);
		// 將人物數值存入靜態欄位
		if (type == 0) {
			// 自身
			heroData = rd;
		} else if (type == 3) {
			// 副人物
			conData = rd;
		}
		return rd;
	}

	/**
	 * This halves the speed and then subtracts one when the half is above 1. For example, 6 gives
	 * 3 and then 2, 3 gives 1 and stays 1, and 2 also gives 1. Integer division truncates toward
	 * zero, and the result is narrowed to a byte.
	 */
	public static byte changeSpeed(int speed) {
		int value = speed / 2;

		if (value > 1) {
			value -= 1;
		}
		return (byte) value;
	}

	/**
	 * 取得防禦力
	 * 
	 * @return
	 */
	public int getAc() {
		return ac;
	}

	/**
	 * 取得攻擊力
	 * 
	 * @return
	 */
	public int getAtt() {
		return att;
	}

	/**
	 * 基礎阻擋
	 * 
	 * @return
	 */
	public short getBr() {
		return br;
	}

	/**
	 * 魔法傷害減低%
	 * 
	 * @return
	 */
	public short getMdr() {
		return mdr;
	}

	/**
	 * 物法推抗
	 * 
	 * @return
	 */
	public short[] getRes_dmg() {
		// This returns the live array, so writes through it change this role.
		return this.res_dmg;
	}

	/**
	 * 物法推抗
	 * 
	 * @return
	 */
	public short getResdmg() {
		// This returns the smaller of slot 0 and slot 1. With {40, 25} it returns 25.
		return res_dmg[0] <= res_dmg[1] ? res_dmg[0] : res_dmg[1];
	}

	/**
	 * 火焰推抗
	 * 
	 * @return
	 */
	public short[] getRes_fire() {
		return this.res_fire;
	}

	/**
	 * 冰冷推抗
	 * 
	 * @return
	 */
	public short[] getRes_ice() {
		return this.res_ice;
	}

	public short[] getRes_lighting() {
		return this.res_lighting;
	}

	/**
	 * 魔法推抗
	 * 
	 * @return
	 */
	public short[] getRes_mag() {
		return this.res_mag;
	}

	/**
	 * 魔法推抗
	 * 
	 * @return
	 */
	public short getResmag() {
		// This returns the smaller of the two slots, just like getResdmg.
		return res_mag[0] <= res_mag[1] ? res_mag[0] : res_mag[1];
	}

	public short[] getRes_poison() {
		return this.res_poison;
	}

	/**
	 * 取得dr (Damage Reduction)傷害減低%
	 * 
	 * @return
	 */
	public short getDr() {
		return dr;
	}

	/**
	 * 取得移動速度
	 * 
	 * @return
	 */
	public byte getSpeed_move() {

		// This always returns 5. It does not read moveSpeed or moveBaseSpeed.
		return 5;
	}

	/**
	 * 取得攻擊速度
	 * 
	 * @return
	 */
	public short getIas() {
		return ias;
	}

	/**
	 * 取得施動速度
	 * 
	 * @return
	 */
	public short getFcr() {
		return fcr;
	}

	/**
	 * 取得cold_max
	 * 
	 * @return the cold_max
	 */
	public int getCold_max() {
		return cold_max;
	}

	/**
	 * 設置cold_max
	 * 
	 * @param cold_max
	 *            the cold_max to set
	 */
	public void setCold_max(int cold_max) {
		this.cold_max = cold_max;
	}

	/**
	 * 取得cold_min
	 * 
	 * @return the cold_min
	 */
	public int getCold_min() {
		return cold_min;
	}

	/**
	 * 設置cold_min
	 * 
	 * @param cold_min
	 *            the cold_min to set
	 */
	public void setCold_min(int cold_min) {
		this.cold_min = cold_min;
	}

	/**
	 * 取得dmg_max
	 * 
	 * @return the dmg_max
	 */
	public int getDamage_max() {
		return damage_max;
	}

	/**
	 * 設置dmg_max
	 * 
	 * @param damage_max
	 *            the damage_max to set
	 */
	public void setDamage_max(int damage_max) {
		this.damage_max = damage_max;
	}

	/**
	 * 取得dmg_min
	 * 
	 * @return the dmg_min
	 */
	public int getDamage_min() {
		return damage_min;
	}

	/**
	 * 設置dmg_min
	 * 
	 * @param damage_min
	 *            the damage_min to set
	 */
	public void setDamage_min(int damage_min) {
		this.damage_min = damage_min;
	}

	/**
	 * 取得fire_max
	 * 
	 * @return the fire_max
	 */
	public int getFire_max() {
		return fire_max;
	}

	/**
	 * 設置fire_max
	 * 
	 * @param fire_max
	 *            the fire_max to set
	 */
	public void setFire_max(int fire_max) {
		this.fire_max = fire_max;
	}

	/**
	 * 取得fire_min
	 * 
	 * @return the fire_min
	 */
	public int getFire_min() {
		return fire_min;
	}

	/**
	 * 設置fire_min
	 * 
	 * @param fire_min
	 *            the fire_min to set
	 */
	public void setFire_min(int fire_min) {
		this.fire_min = fire_min;
	}

	/**
	 * 取得lighting_max
	 * 
	 * @return the lighting_max
	 */
	public int getLighting_max() {
		return lighting_max;
	}

	/**
	 * 設置lighting_max
	 * 
	 * @param lighting_max
	 *            the lighting_max to set
	 */
	public void setLighting_max(int lighting_max) {
		this.lighting_max = lighting_max;
	}

	/**
	 * 取得lighting_min
	 * 
	 * @return the lighting_min
	 */
	public int getLighting_min() {
		return lighting_min;
	}

	/**
	 * 設置lighting_min
	 * 
	 * @param lighting_min
	 *            the lighting_min to set
	 */
	public void setLighting_min(int lighting_min) {
		this.lighting_min = lighting_min;
	}

	/**
	 * 取得magic_max
	 * 
	 * @return the magic_max
	 */
	public int getMagic_max() {
		return magic_max;
	}

	/**
	 * 設置magic_max
	 * 
	 * @param magic_max
	 *            the magic_max to set
	 */
	public void setMagic_max(int magic_max) {
		this.magic_max = magic_max;
	}

	/**
	 * 取得magic_min
	 * 
	 * @return the magic_min
	 */
	public int getMagic_min() {
		return magic_min;
	}

	/**
	 * 設置magic_min
	 * 
	 * @param magic_min
	 *            the magic_min to set
	 */
	public void setMagic_min(int magic_min) {
		this.magic_min = magic_min;
	}

	/**
	 * 取得poison_max
	 * 
	 * @return the poison_max
	 */
	public int getPoison_max() {
		return poison_max;
	}

	/**
	 * 設置poison_max
	 * 
	 * @param poison_max
	 *            the poison_max to set
	 */
	public void setPoison_max(int poison_max) {
		this.poison_max = poison_max;
	}

	/**
	 * 取得poison_min
	 * 
	 * @return the poison_min
	 */
	public int getPoison_min() {
		return poison_min;
	}

	/**
	 * 設置poison_min
	 * 
	 * @param poison_min
	 *            the poison_min to set
	 */
	public void setPoison_min(int poison_min) {
		this.poison_min = poison_min;
	}

	/**
	 * 取得currentHp
	 * 
	 * @return the currentHp
	 */
	public int getCurrentHp() {
		// HP and MP are held in RandInt wrappers, and the int-based setters below go through init
		// rather than assigning a raw int.
		return currentHp.getValue();
	}

	/**
	 * 設置currentHp
	 * 
	 * @param currentHp
	 *            the currentHp to set
	 */
	public void setCurrentHp(int currentHp) {
		this.currentHp.init(currentHp);
	}

	/**
	 * 取得currentMp
	 * 
	 * @return the currentMp
	 */
	public int getCurrentMp() {
		return currentMp.getValue();
	}

	/**
	 * 設置currentMp
	 * 
	 * @param currentMp
	 *            the currentMp to set
	 */
	public void setCurrentMp(int currentMp) {
		this.currentMp.init(currentMp);
	}

	/**
	 * 取得hpMax
	 * 
	 * @return the hpMax
	 */
	public int getHpMax() {
		return hpMax.getValue();
	}

	/**
	 * 設置hpMax
	 * 
	 * @param hpMax
	 *            the hpMax to set
	 */
	public void setHpMax(int hpMax) {
		this.hpMax.init(hpMax);
	}

	/**
	 * 取得mpMax
	 * 
	 * @return the mpMax
	 */
	public int getMpMax() {
		return mpMax.getValue();
	}

	/**
	 * 設置mpMax
	 * 
	 * @param mpMax
	 *            the mpMax to set
	 */
	public void setMpMax(int mpMax) {
		this.mpMax.init(mpMax);
	}

	/**
	 * 取得itd
	 * 
	 * @return the itd
	 */
	public byte getItd() {
		return itd;
	}

	/**
	 * @return the lv
	 */
	public int getLev() {
		return lev;
	}

	/**
	 * @return the cb
	 */
	public short getCb() {
		return cb;
	}

	/**
	 * @return the ow
	 */
	public byte getOw() {
		return ow;
	}

	/**
	 * @return the dmgUndead
	 */
	public short getDmgUndead() {
		return dmgUndead;
	}

	/**
	 * @return the stunbreak
	 */
	public byte getStunbreak() {
		return stunbreak;
	}

	/**
	 * @return the freezeBreak
	 */
	public byte getFreezeBreak() {
		return freezeBreak;
	}

	/**
	 * @return the soporBreak
	 */
	public byte getSoporBreak() {
		return soporBreak;
	}

	/**
	 * @return the silenceBreak
	 */
	public byte getSilenceBreak() {
		return silenceBreak;
	}

	/**
	 * @return the ll
	 */
	public byte getLl() {
		return ll;
	}

	/**
	 * @return the ml
	 */
	public byte getMl() {
		return ml;
	}

	/**
	 * @return the dmgDemon
	 */
	public short getDmgDemon() {
		return dmgDemon;
	}

	public byte getAbsorbAllDmg() {
		return absorbAllDmg;
	}

	public byte getDmgToMana() {
		return dmgToMana;
	}

	/**
	 * @return the ds
	 */
	public byte getDs() {
		return ds;
	}

	/**
	 * @return the pierceFire
	 */
	public short getPierceFire() {
		return pierceFire;
	}

	/**
	 * @return the pierceCold
	 */
	public short getPierceCold() {
		return pierceCold;
	}

	/**
	 * @return the pierceLighting
	 */
	public short getPierceLighting() {
		return pierceLighting;
	}

	/**
	 * @return the piercePoison
	 */
	public short getPiercePoison() {
		return piercePoison;
	}

	/**
	 * @return the pierceAll
	 */
	public short getPierceAll() {
		return pierceAll;
	}

	/**
	 * @return the pierceDmg
	 */
	public short getPierceDmg() {
		return pierceDmg;
	}

	/**
	 * @return the pierceMagic
	 */
	public short getPierceMagic() {
		return pierceMagic;
	}

	/**
	 * @return the pierceAcPer
	 */
	public short getPierceAcPer() {
		return pierceAcPer;
	}

	/**
	 * @return the pierceAc
	 */
	public short getPierceAc() {
		return pierceAc;
	}

	/**
	 * @return the pierceAttPer
	 */
	public short getPierceAttPer() {
		return pierceAttPer;
	}

	/**
	 * @return the pierceAtt
	 */
	public short getPierceAtt() {
		return pierceAtt;
	}

	/**
	 * @return the pierceIas
	 */
	public short getPierceIas() {
		return pierceIas;
	}

	/**
	 * @return the pierceFcr
	 */
	public short getPierceFcr() {
		return pierceFcr;
	}

	public byte getAllSkills() {
		return allSkills;
	}

	public byte getExdSkillCount() {
		return exdSkillCount;
	}

	public void setExdSkillCount(byte exdSkillCount) {
		this.exdSkillCount = exdSkillCount;
	}

	/**
	 * This returns the internal array itself, not a copy. Nothing keeps exdSkillCount in step with
	 * the length of an array set here.
	 */
	public short[] getExdSkillId() {
		return exdSkillId;
	}

	public void setExdSkillId(short[] exdSkillId) {
		this.exdSkillId = exdSkillId;
	}

	public short[] getExdSkillLvl() {
		return exdSkillLvl;
	}

	public void setExdSkillLvl(short[] exdSkillLvl) {
		this.exdSkillLvl = exdSkillLvl;
	}

	public short getRegenHp() {
		return regenHp;
	}

	public void setRegenHp(short regenHp) {
		this.regenHp = regenHp;
	}

	public short getRegenMp() {
		return regenMp;
	}

	public void setRegenMp(short regenMp) {
		this.regenMp = regenMp;
	}

	public byte getSkillTabCount() {
		return skillTabCount;
	}

	public void setSkillTabCount(byte skillTabCount) {
		this.skillTabCount = skillTabCount;
	}

	/**
	 * This also returns the internal array. skillTabCount is stored separately and is not updated
	 * by setSkillTabId.
	 */
	public short[] getSkillTabId() {
		return skillTabId;
	}

	public void setSkillTabId(short[] skillTabId) {
		this.skillTabId = skillTabId;
	}

	public short[] getSkillTabLvl() {
		return skillTabLvl;
	}

	public void setSkillTabLvl(short[] skillTabLvl) {
		this.skillTabLvl = skillTabLvl;
	}

	public void setAbsorbAllDmg(byte absorbAllDmg) {
		this.absorbAllDmg = absorbAllDmg;
	}

	public void setAc(int ac) {
		this.ac = ac;
	}

	public void setAllSkills(byte allSkills) {
		this.allSkills = allSkills;
	}

	public void setAtt(int att) {
		this.att = att;
	}

	public void setBr(short br) {
		this.br = br;
	}

	public void setCb(short cb) {
		this.cb = cb;
	}

	public void setDmgDemon(short dmgDemon) {
		this.dmgDemon = dmgDemon;
	}

	public void setDmgToMana(byte dmgToMana) {
		this.dmgToMana = dmgToMana;
	}

	public void setDmgUndead(short dmgUndead) {
		this.dmgUndead = dmgUndead;
	}

	public void setDr(short dr) {
		this.dr = dr;
	}

	public void setDs(byte ds) {
		this.ds = ds;
	}

	public void setFcr(short fcr) {
		this.fcr = fcr;
	}

	public void setFreezeBreak(byte freezeBreak) {
		this.freezeBreak = freezeBreak;
	}

	public void setIas(short ias) {
		this.ias = ias;
	}

	public void setItd(byte itd) {
		this.itd = itd;
	}

	public void setLev(int lev) {
		this.lev = lev;
	}

	public void setLl(byte ll) {
		this.ll = ll;
	}

	public void setMdr(short mdr) {
		this.mdr = mdr;
	}

	public void setMl(byte ml) {
		this.ml = ml;
	}

	public void setOw(byte ow) {
		this.ow = ow;
	}

	public void setPierceAc(short pierceAc) {
		this.pierceAc = pierceAc;
	}

	public void setPierceAcPer(short pierceAcPer) {
		this.pierceAcPer = pierceAcPer;
	}

	public void setPierceAll(short pierceAll) {
		this.pierceAll = pierceAll;
	}

	public void setPierceAtt(short pierceAtt) {
		this.pierceAtt = pierceAtt;
	}

	public void setPierceAttPer(short pierceAttPer) {
		this.pierceAttPer = pierceAttPer;
	}

	public void setPierceCold(short pierceCold) {
		this.pierceCold = pierceCold;
	}

	public void setPierceDmg(short pierceDmg) {
		this.pierceDmg = pierceDmg;
	}

	public void setPierceFcr(short pierceFcr) {
		this.pierceFcr = pierceFcr;
	}

	public void setPierceFire(short pierceFire) {
		this.pierceFire = pierceFire;
	}

	public void setPierceIas(short pierceIas) {
		this.pierceIas = pierceIas;
	}

	public void setPierceLighting(short pierceLighting) {
		this.pierceLighting = pierceLighting;
	}

	public void setPierceMagic(short pierceMagic) {
		this.pierceMagic = pierceMagic;
	}

	public void setPiercePoison(short piercePoison) {
		this.piercePoison = piercePoison;
	}

	/**
	 * This replaces the whole pair. The single-value setters below write only slot 0 of whatever
	 * array is current, so they need an array of at least length 1.
	 */
	public void setRes_dmg(short[] res_dmg) {
		this.res_dmg = res_dmg;
	}

	/**
	 * Only slot 0 changes here. Slot 1 keeps its value, and getResdmg still returns the smaller of
	 * the two.
	 */
	public void setResDmg(short resDmg) {
		res_dmg[0] = resDmg;
	}

	public void setRes_fire(short[] res_fire) {
		this.res_fire = res_fire;
	}

	public void setResFire(short resDmg) {
		res_fire[0] = resDmg;
	}

	/**
	 * @param res_ice
	 *            the res_ice to set
	 */
	public void setRes_ice(short[] res_ice) {
		this.res_ice = res_ice;
	}

	public void setResIce(short resDmg) {
		res_ice[0] = resDmg;
	}

	/**
	 * @param res_lighting
	 *            the res_lighting to set
	 */
	public void setRes_lighting(short[] res_lighting) {
		this.res_lighting = res_lighting;
	}

	public void setResLighting(short resDmg) {
		res_lighting[0] = resDmg;
	}

	public void setRes_mag(short[] res_mag) {
		this.res_mag = res_mag;
	}

	public void setResMag(short resDmg) {
		res_mag[0] = resDmg;
	}

	public void setRes_poison(short[] res_poison) {
		this.res_poison = res_poison;
	}

	public void setResPoison(short resDmg) {

		res_poison[0] = resDmg;
	}

	/**
	 * @param silenceBreak
	 *            the silenceBreak to set
	 */
	public void setSilenceBreak(byte silenceBreak) {
		this.silenceBreak = silenceBreak;
	}

	/**
	 * @param soporBreak
	 *            the soporBreak to set
	 */
	public void setSoporBreak(byte soporBreak) {
		this.soporBreak = soporBreak;
	}

	/**
	 * @param stunbreak
	 *            the stunbreak to set
	 */
	public void setStunbreak(byte stunbreak) {
		this.stunbreak = stunbreak;
	}

	/**
	 * 取得weapon_max_damage
	 * 
	 * @return the weapon_max_damage
	 */
	public int getWeapon_max_damage() {
		// The unprefixed weapon accessors all refer to the main weapon fields.
		return main_weapon_max_damage;
	}

	/**
	 * 設置weapon_max_damage
	 * 
	 * @param weapon_max_damage
	 *            the weapon_max_damage to set
	 */
	public void setWeapon_max_damage(int weapon_max_damage) {
		this.main_weapon_max_damage = weapon_max_damage;
	}

	/**
	 * 取得weapon_min_damage
	 * 
	 * @return the weapon_min_damage
	 */
	public int getWeapon_min_damage() {
		return this.getMainWeaponMinDamage();
	}

	public int getViceWeaponMinDamage() {
		return this.vice_weapon_min_damage;
	}

	public int getViceWeaponMaxDamage() {
		return this.vice_weapon_max_damage;
	}

	/**
	 * This widens the short field to an int. The value itself is unchanged.
	 */
	public int getViceWeaponDmgPre() {
		return this.viceweapon_dmg_pre;
	}

	/**
	 * 設置weapon_min_damage
	 * 
	 * @param weapon_min_damage
	 *            the weapon_min_damage to set
	 */
	public void setWeapon_min_damage(int weapon_min_damage) {
		this.setMainWeaponMinDamage(weapon_min_damage);
	}

	public byte getRoleType() {
		return RoleType;
	}

	public void setRoleType(byte roleType) {
		RoleType = roleType;
	}

	/**
	 * @return the monsterType
	 */
	public byte getMonsterType() {
		return monsterType;
	}

	/**
	 * @param monsterType
	 *            the monsterType to set
	 */
	public void setMonsterType(byte monsterType) {
		this.monsterType = monsterType;
	}

	/**
	 * @return the monster
	 */
	public byte getMonster() {
		return monster;
	}

	/**
	 * @param monster
	 *            the monster to set
	 */
	public void setMonster(byte monster) {
		this.monster = monster;
	}

	/**
	 * @return the attackEnemyNum
	 */
	public byte getAttackEnemyNum() {
		return attackEnemyNum;
	}

	/**
	 * @param attackEnemyNum
	 *            the attackEnemyNum to set
	 */
	public void setAttackEnemyNum(byte attackEnemyNum) {
		this.attackEnemyNum = attackEnemyNum;
	}

	/**
	 * @return the attackSpeed
	 */
	public byte getAttackSpeed() {
		return attackSpeed;
	}

	/**
	 * @param attackSpeed
	 *            the attackSpeed to set
	 */
	public void setAttackSpeed(byte attackSpeed) {
		this.attackSpeed = attackSpeed;
	}

	/**
	 * @return the moveBaseSpeed
	 */
	public byte getMoveBaseSpeed() {
		return moveBaseSpeed;
	}

	/**
	 * @param moveBaseSpeed
	 *            the moveBaseSpeed to set
	 */
	public void setMoveBaseSpeed(byte moveBaseSpeed) {
		this.moveBaseSpeed = moveBaseSpeed;
	}

	/**
	 * @return the moveSpeedPer
	 */
	public short getMoveSpeedPer() {
		return moveSpeedPer;
	}

	/**
	 * @param moveSpeedPer
	 *            the moveSpeedPer to set
	 */
	public void setMoveSpeedPer(short moveSpeedPer) {
		this.moveSpeedPer = moveSpeedPer;
	}

	/**
	 * 取得acPer
	 * 
	 * @return the acPer
	 */
	public short getAcPer() {
		return acPer;
	}

	/**
	 * 設置acPer
	 * 
	 * @param acPer
	 *            the acPer to set
	 */
	public void setAcPer(short acPer) {
		this.acPer = acPer;
	}

	/**
	 * 取得attPer
	 * 
	 * @return the attPer
	 */
	public short getAttPer() {
		return attPer;
	}

	/**
	 * 設置attPer
	 * 
	 * @param attPer
	 *            the attPer to set
	 */
	public void setAttPer(short attPer) {
		this.attPer = attPer;
	}

	/**
	 * 取得cold_per
	 * 
	 * @return the cold_per
	 */
	public short getCold_per() {
		return cold_per;
	}

	/**
	 * 設置cold_per
	 * 
	 * @param cold_per
	 *            the cold_per to set
	 */
	public void setCold_per(short cold_per) {
		this.cold_per = cold_per;
	}

	/**
	 * 取得coldLen
	 * 
	 * @return the coldLen
	 */
	public int getColdLen() {
		return coldLen;
	}

	/**
	 * 設置coldLen
	 * 
	 * @param coldLen
	 *            the coldLen to set
	 */
	public void setColdLen(int coldLen) {
		this.coldLen = coldLen;
	}

	/**
	 * 取得fire_per
	 * 
	 * @return the fire_per
	 */
	public short getFire_per() {
		return fire_per;
	}

	/**
	 * 設置fire_per
	 * 
	 * @param fire_per
	 *            the fire_per to set
	 */
	public void setFire_per(short fire_per) {
		this.fire_per = fire_per;
	}

	/**
	 * 取得lighting_per
	 * 
	 * @return the lighting_per
	 */
	public short getLighting_per() {
		return lighting_per;
	}

	/**
	 * 設置lighting_per
	 * 
	 * @param lighting_per
	 *            the lighting_per to set
	 */
	public void setLighting_per(short lighting_per) {
		this.lighting_per = lighting_per;
	}

	/**
	 * 取得magic_per
	 * 
	 * @return the magic_per
	 */
	public short getMagic_per() {
		return magic_per;
	}

	/**
	 * 設置magic_per
	 * 
	 * @param magic_per
	 *            the magic_per to set
	 */
	public void setMagic_per(short magic_per) {
		this.magic_per = magic_per;
	}

	/**
	 * 取得poison_per
	 * 
	 * @return the poison_per
	 */
	public short getPoison_per() {
		return poison_per;
	}

	/**
	 * 設置poison_per
	 * 
	 * @param poison_per
	 *            the poison_per to set
	 */
	public void setPoison_per(short poison_per) {
		this.poison_per = poison_per;
	}

	/**
	 * 取得poisonLen
	 * 
	 * @return the poisonLen
	 */
	public int getPoisonLen() {
		return poisonLen;
	}

	/**
	 * 設置poisonLen
	 * 
	 * @param poisonLen
	 *            the poisonLen to set
	 */
	public void setPoisonLen(int poisonLen) {
		this.poisonLen = poisonLen;
	}

	/**
	 * 取得moveAnimiControl
	 * 
	 * @return the moveAnimiControl
	 */
	public byte getMoveAnimiControl() {
		return moveAnimiControl;
	}

	/**
	 * 設置moveAnimiControl
	 * 
	 * @param moveAnimiControl
	 *            the moveAnimiControl to set
	 */
	public void setMoveAnimiControl(byte moveAnimiControl) {
		// A value of 0 is stored as 1, so this setter never leaves the control at 0. Callers that
		// need 0 must assign it some other way.
		this.moveAnimiControl = (moveAnimiControl == 0) ? 1 : moveAnimiControl;
	}

	public byte getMoveSpeed() {
		return moveSpeed;
	}

	/**
	 * @param moveSpeed
	 *            the moveSpeed to set
	 */
	public void setMoveSpeed(byte moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	/**
	 * This is declared here but set in the constructor, so every role starts with 4 until a
	 * factory or setter changes it.
	 */
	private byte moveSpeed;

	/**
	 * 取得hpPer
	 * 
	 * @return the hpPer
	 */

	public int getHpPer() {
		return hpPer;
	}

	/**
	 * 設置hpPer
	 * 
	 * @param hpPer
	 *            the hpPer to set
	 */
	public void setHpPer(int hpPer) {
		this.hpPer = hpPer;
	}

	/**
	 * 取得mpPer
	 * 
	 * @return the mpPer
	 */
	public int getMpPer() {
		return mpPer;
	}

	/**
	 * 設置mpPer
	 * 
	 * @param mpPer
	 *            the mpPer to set
	 */
	public void setMpPer(int mpPer) {
		this.mpPer = mpPer;
	}

	/**
	 * The packet and the monster template never set these, so they stay 0 until their setters are
	 * called.
	 */
	private int hpPer;

	private int mpPer;

	/**
	 * 取得mpBase
	 * 
	 * @return the mpBase
	 */

	public int getMpBase() {
		return mpBase;
	}

	/**
	 * 設置mpBase
	 * 
	 * @param mpBase
	 *            the mpBase to set
	 */
	public void setMpBase(int mpBase) {
		this.mpBase = mpBase;
	}

	/**
	 * 取得hpBase
	 * 
	 * @return the hpBase
	 */

	public int getHpBase() {
		return hpBase;
	}

	/**
	 * 設置hpBase
	 * 
	 * @param hpBase
	 *            the hpBase to set
	 */
	public void setHpBase(int hpBase) {
		this.hpBase = hpBase;
	}

	/**
	 * Only createFrom sets the bases, to the template's mana and life. Roles read from packets
	 * keep 0 here.
	 */
	private int mpBase;

	private int hpBase;

	/**
	 * 取得baseFcr
	 * 
	 * @return the baseFcr
	 */

	public short getBaseFcr() {
		return baseFcr;
	}

	/**
	 * 設置baseFcr
	 * 
	 * @param baseFcr
	 *            the baseFcr to set
	 */
	public void setBaseFcr(short baseFcr) {
		this.baseFcr = baseFcr;
	}

	/**
	 * 取得baseIas
	 * 
	 * @return the baseIas
	 */

	public short getBaseIas() {
		return baseIas;
	}

	/**
	 * 設置baseIas
	 * 
	 * @param baseIas
	 *            the baseIas to set
	 */
	public void setBaseIas(short baseIas) {
		this.baseIas = baseIas;
	}

	/**
	 * 取得baseMoveAnimiControl
	 * 
	 * @return the baseMoveAnimiControl
	 */

	public byte getBaseMoveAnimiControl() {
		return baseMoveAnimiControl;
	}

	/**
	 * 設置baseMoveAnimiControl
	 * 
	 * @param baseMoveAnimiControl
	 *            the baseMoveAnimiControl to set
	 */
	public void setBaseMoveAnimiControl(byte baseMoveAnimiControl) {
		this.baseMoveAnimiControl = baseMoveAnimiControl;
	}

	/**
	 * 取得baseMoveSpeed
	 * 
	 * @return the baseMoveSpeed
	 */

	public byte getBaseMoveSpeed() {
		return baseMoveSpeed;
	}

	/**
	 * 設置baseMoveSpeed
	 * 
	 * @param baseMoveSpeed
	 *            the baseMoveSpeed to set
	 */
	public void setBaseMoveSpeed(byte baseMoveSpeed) {
		this.baseMoveSpeed = baseMoveSpeed;
	}

	/**
	 * 取得posionTime
	 * 
	 * @return the posionTime
	 */
	public byte getPosionTime() {
		return posionTime;
	}

	public short getFcrValue() {
		return fcrValue;
	}

	public void setFcrValue(short fcrValue) {
		this.fcrValue = fcrValue;
	}

	public short getIasValue() {
		return iasValue;
	}

	public void setIasValue(short iasValue) {
		this.iasValue = iasValue;
	}

	public short getBaseFcrValue() {
		return baseFcrValue;
	}

	public short getBaseIasValue() {
		return baseIasValue;
	}

	public void setMainWeaponMinDamage(int main_weapon_min_damage) {
		this.main_weapon_min_damage = main_weapon_min_damage;
	}

	public int getMainWeaponMinDamage() {
		return main_weapon_min_damage;
	}

	public int getMainWeaponMaxDamage() {
		return main_weapon_max_damage;
	}

	public int getMainWeaponDmgPre() {
		return main_weapon_dmg_per;
	}

	/**
	 * This writes the main weapon percentage, the same field returned by getMainWeaponDmgPre.
	 * There is no separate general damage percentage field.
	 */
	public void setDamage_per(short damage_per) {
		this.main_weapon_dmg_per = damage_per;
	}

	public short getDamage_per() {
		return main_weapon_dmg_per;
	}

	public byte getDuranceBreak() {
		return duranceBreak;
	}

	public void setDuranceBreak(byte duranceBreak) {
		this.duranceBreak = duranceBreak;
	}


}
