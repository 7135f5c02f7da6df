/*
 * Holds a monster template decoded from the server, along with the download handles for its art.
 * The static read method builds an instance by pulling every field from the packet in a fixed
 * order, so that order is the wire format. It then derives bossPk from the type code and creates
 * three download handles named after the decoded ids. download drives the picture and the
 * animation handles and reports when both have finished. Most of the other members are plain
 * getters and setters. The setters change only their own field and do not rebuild any derived
 * value.
 */
package data.map;

import data.skill.SkillValue;

import javax.microedition.lcdui.Graphics;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.animi.DownloadAnimi;

public class MonsterValue {
	private int id;
	private String name;
	/** 怪物称号（显示在名字上） */
	private String title;
	private int level;
	/** 怪物生命类型 */
	private byte lifeType;
	/** 怪物的属性,0为普通怪，1为队长，2为首领，3为BOSS,4为活动、任务怪 */
	private byte type;
	/** 个人对白概率 */
	private byte dilgRate;
	/** 个人对白数量 */
	private byte dilgCount;
	/** 个人对白 */
	private String[] personalDilg;
	/** 怪物刷新时间 */
	private int flushTime;
	/** 移动方式 */
	private byte moveCartoonV;
	/** 移动速度 */
	private byte moveSpeed;
	/** 主动攻击方式 */
	private byte activeAttack;
	// 攻击方式
	private byte attackType;
	/** 主动追击范围宽,高 */
	private byte chaseWidth, chaseHeight;
	/** 视野范围宽,高 */
	private byte viewWidth, viewHeight;
	/** 巡逻范围宽,高 */
	private byte patrolWidth, patrolHeight;
	/** 技能数量 */
	private byte skillCount;
	/** 技能列表 */
	private SkillValue[] skills;
	/** 图片下载的Id */
	private short picID;
	/** 动画下载的Id */
	private short cartoonID;

	/**
	 * This byte is read right after the two art ids. drawShadow passes it to the shared shadow
	 * animation's drawModule, in the slot where MonsterDrop passes a fixed 2.
	 */
	private byte shadow;
	// 初始属性
	/** 生命 */
	private int life;
	/** 魔法 */
	private int mana;
	/** 攻击力 */
	private int att;
	/** 防御 */
	private int ac;
	/** 格挡率 */
	private byte br;
	/** 火属性抗性 */
	private short res_fire;
	/** 冰属性抗性 */
	private short res_ice;
	/** 雷属性抗性 */
	private short res_lighting;
	/** 毒属性抗性 */
	private short res_poison;
	/** 伤害抗性 */
	private short res_dmg;
	/** 魔法抗性 */
	private short res_mag;
	/** 攻击速度 */
	private byte ias;
	/** 施法速度 */
	private byte fcr;
	private byte ds;
	private short cb;
	private byte ow;
	/** 生命吸取 */
	private byte ll;
	/** 魔法吸取 */
	private byte ml;
	private byte itd;
	// 属性伤害
	/** 火属性攻击力 */
	private int fire;
	/** 冰属性攻击力 */
	private int cold;
	/** 雷属性攻击力 */
	private int lighting;
	/** 毒属性攻击力 */
	private int poison;
	/** 伤害类型伤害 */
	private int damage;
	/** 魔法类型伤害 */
	private int magic;
	// 伤害穿透
	/** 火属性穿透 */
	private short pierceFire;
	/** 冰属性穿透 */
	private short pierceCold;
	/** 电属性穿透 */
	private short pierceLighting;
	/** 毒属性穿透 */
	private short piercePoison;
	/** 法术穿透 */
	private short pierceMagic;
	/** 伤害穿透 */
	private short pierceDmg;
	// 属性穿透
	/** 防御百分比穿透 */
	private short pierceAcPer;
	private short pierceAc;
	/** 攻击百分比穿透 */
	private short pierceAttPer;
	private short pierceAtt;
	/** 攻速穿透 */
	private byte pierceIas;
	/** 施法速度穿透 */
	private byte pierceFcr;

	// 下载
	private byte downloadStep; // 下载步骤
	/**
	 * This handle is created in read from picID plus the first file suffix, and download polls it.
	 */
	private DownloadImage diMonster; // 怪物图片
	/**
	 * This handle is built from imgnameid. download does not poll it; it is reached only through
	 * getDiName.
	 */
	private DownloadImage diName; // 怪物名字
	/**
	 * This handle is named by the decimal text of cartoonID, which is the same text getAnimiName
	 * returns.
	 */
	private DownloadAnimi daMonster; // 怪物动画
	/**
	 * read sets this from type. setType does not update it, so the two can differ after a setter
	 * call.
	 */
	private boolean bossPk;

	public byte getAttackType() {
		return attackType;
	}

	/**
	 * Reads follow the packet layout, not the order the fields are declared. For example,
	 * pierceDmg is read before pierceMagic, and imgnameid is read between name and title. Any
	 * reordering or width change here shifts every field decoded after it.
	 */
	public static MonsterValue read(Packet packet) {
		MonsterValue monster = new MonsterValue();
		monster.id = packet.decodeInt();
		monster.name = packet.decodeString();
		monster.imgnameid = packet.decodeInt();
		monster.title = packet.decodeString();
		monster.level = packet.decodeInt();
		monster.lifeType = packet.decodeByte();
		monster.type = packet.decodeByte();
		monster.dilgRate = packet.decodeByte();
		monster.dilgCount = packet.decodeByte();
		// The number of dialogue strings comes from the dilgCount byte read just before.
		monster.personalDilg = packet.decodeStrings(monster.dilgCount);
		monster.flushTime = packet.decodeInt();
		monster.moveCartoonV = packet.decodeByte();
		monster.moveSpeed = packet.decodeByte();
		monster.activeAttack = packet.decodeByte();
		monster.attackType = packet.decodeByte();
		monster.chaseWidth = packet.decodeByte();
		monster.chaseHeight = packet.decodeByte();
		monster.viewWidth = packet.decodeByte();
		monster.viewHeight = packet.decodeByte();
		monster.patrolWidth = packet.decodeByte();
		monster.patrolHeight = packet.decodeByte();
		monster.skillCount = packet.decodeByte();
		// Each SkillValue.read consumes its own bytes in sequence, so the skill entries must be
		// fully read before picID. A skillCount of 0 leaves an empty array.
		monster.skills = new SkillValue[monster.skillCount];
		for (int i = 0; i < monster.skillCount; i++) {
			monster.skills[i] = SkillValue.read(packet);
		}
		monster.picID = packet.decodeShort();
		monster.cartoonID = packet.decodeShort();
		monster.shadow = packet.decodeByte();


		// The combat block mixes int, byte and short reads, and each width must match the sender.
		monster.life = packet.decodeInt();
		monster.mana = packet.decodeInt();
		monster.att = packet.decodeInt();
		monster.ac = packet.decodeInt();
		monster.br = packet.decodeByte();
		monster.res_fire = packet.decodeShort();
		monster.res_ice = packet.decodeShort();
		monster.res_lighting = packet.decodeShort();
		monster.res_poison = packet.decodeShort();
		monster.res_dmg = packet.decodeShort();
		monster.res_mag = packet.decodeShort();
		monster.ias = packet.decodeByte();
		monster.fcr = packet.decodeByte();
		monster.ds = packet.decodeByte();
		monster.cb = packet.decodeShort();
		monster.ow = packet.decodeByte();
		monster.ll = packet.decodeByte();
		monster.ml = packet.decodeByte();
		monster.itd = packet.decodeByte();
		monster.fire = packet.decodeInt();
		monster.cold = packet.decodeInt();
		monster.lighting = packet.decodeInt();
		monster.poison = packet.decodeInt();
		monster.damage = packet.decodeInt();
		monster.magic = packet.decodeInt();
		monster.pierceFire = packet.decodeShort();
		monster.pierceCold = packet.decodeShort();
		monster.pierceLighting = packet.decodeShort();
		monster.piercePoison = packet.decodeShort();
		monster.pierceDmg = packet.decodeShort();
		monster.pierceMagic = packet.decodeShort();
		monster.pierceAcPer = packet.decodeShort();
		monster.pierceAc = packet.decodeShort();
		monster.pierceAttPer = packet.decodeShort();
		monster.pierceAtt = packet.decodeShort();
		monster.pierceIas = packet.decodeByte();
		monster.pierceFcr = packet.decodeByte();

		// The handles are built last, once all the ids are decoded. For example, picID 105 names
		// the picture "105" followed by FILE_SUFFIX[0]. diName also receives an extra null
		// argument that the other two handles do not get.
		monster.bossPk = monster.type == TYPE_BOSS;
		monster.diName = new DownloadImage(true, (byte) 12, monster.imgnameid
				+ IResCallback.FILE_SUFFIX[0], null);
		monster.diMonster = new DownloadImage(true, (byte) 3, monster.picID
				+ IResCallback.FILE_SUFFIX[0]);
		monster.daMonster = new DownloadAnimi(true, (byte) 2,
				String.valueOf(monster.cartoonID));

		return monster;
	}

	// get set
	/** 怪物属性 普通怪   */
	public static final byte TYPE_NORMAL = 0;
	/** 怪物属性 队长 */
	public static final byte TYPE_CAPTAIN = 1;
	/** 怪物属性 首领 */
	public static final byte TYPE_MASTER = 2;
	/** 怪物属性 boss */
	public static final byte TYPE_BOSS = 3;
	/** 任务、活动怪 */
	public static final byte TYPE_ATTEND = 4;

	public int getAtt() {
		return att;
	}

	public int getAc() {
		return ac;
	}

	public byte getBr() {
		return br;
	}

	public byte getFcr() {
		return fcr;
	}

	public byte getIas() {
		return ias;
	}

	public short getRes_dmg() {
		return res_dmg;
	}

	public short getRes_fire() {
		return res_fire;
	}

	public short getRes_ice() {
		return res_ice;
	}

	public short getRes_lighting() {
		return res_lighting;
	}

	public short getRes_mag() {
		return res_mag;
	}

	public short getRes_poison() {
		return res_poison;
	}

	public int getLife() {
		return life;
	}

	public int getMana() {
		return mana;
	}

	public short getCartoonID() {
		return cartoonID;
	}

	public int getId() {
		return id;
	}

	/**
	 * Changing the id, or picID or cartoonID through their setters, does not rebuild the download
	 * handles created in read.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * downloadStep changes only through setDownloadStep, so this flag stays false until a caller
	 * sets the step to 1 or higher.
	 */
	public boolean isDownloadOver() {
		return downloadStep >= 1;
	}

	public byte getLifeType() {
		return lifeType;
	}

	public byte getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(byte viewHeight) {
		this.viewHeight = viewHeight;
	}

	public byte getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(byte viewWidth) {
		this.viewWidth = viewWidth;
	}

	public byte getPatrolHeight() {
		return patrolHeight;
	}

	public void setPatrolHeight(byte patrolHeight) {
		this.patrolHeight = patrolHeight;
	}

	public byte getPatrolWidth() {
		return patrolWidth;
	}

	public void setPatrolWidth(byte patrolWidth) {
		this.patrolWidth = patrolWidth;
	}

	public byte getMoveCartoonV() {
		return moveCartoonV;
	}

	public void setMoveCartoonV(byte moveCartoonV) {
		this.moveCartoonV = moveCartoonV;
	}

	public byte getActiveAttack() {
		return activeAttack;
	}

	public void setActiveAttack(byte activeAttack) {
		this.activeAttack = activeAttack;
	}

	public short getCb() {
		return cb;
	}

	public void setCb(short cb) {
		this.cb = cb;
	}

	public byte getChaseHeight() {
		return chaseHeight;
	}

	public void setChaseHeight(byte chaseHeight) {
		this.chaseHeight = chaseHeight;
	}

	public byte getChaseWidth() {
		return chaseWidth;
	}

	public void setChaseWidth(byte chaseWidth) {
		this.chaseWidth = chaseWidth;
	}

	public int getCold() {
		return cold;
	}

	public void setCold(int cold) {
		this.cold = cold;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	public byte getDilgCount() {
		return dilgCount;
	}

	/**
	 * The count and the dialogue array are set independently, so callers must keep them in step.
	 */
	public void setDilgCount(byte dilgCount) {
		this.dilgCount = dilgCount;
	}

	public byte getDilgRate() {
		return dilgRate;
	}

	public void setDilgRate(byte dilgRate) {
		this.dilgRate = dilgRate;
	}

	public byte getDownloadStep() {
		return downloadStep;
	}

	public void setDownloadStep(byte downloadStep) {
		this.downloadStep = downloadStep;
	}

	public byte getDs() {
		return ds;
	}

	public void setDs(byte ds) {
		this.ds = ds;
	}

	public int getFire() {
		return fire;
	}

	public void setFire(int fire) {
		this.fire = fire;
	}

	public byte getItd() {
		return itd;
	}

	public void setItd(byte itd) {
		this.itd = itd;
	}

	public int getLighting() {
		return lighting;
	}

	public void setLighting(int lighting) {
		this.lighting = lighting;
	}

	public byte getLl() {
		return ll;
	}

	public void setLl(byte ll) {
		this.ll = ll;
	}

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public byte getMl() {
		return ml;
	}

	public void setMl(byte ml) {
		this.ml = ml;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getOw() {
		return ow;
	}

	public void setOw(byte ow) {
		this.ow = ow;
	}

	public String[] getPersonalDilg() {
		return personalDilg;
	}

	public void setPersonalDilg(String[] personalDilg) {
		this.personalDilg = personalDilg;
	}

	public short getPierceAc() {
		return pierceAc;
	}

	public void setPierceAc(short pierceAc) {
		this.pierceAc = pierceAc;
	}

	public short getPierceAcPer() {
		return pierceAcPer;
	}

	public void setPierceAcPer(short pierceAcPer) {
		this.pierceAcPer = pierceAcPer;
	}

	public short getPierceAtt() {
		return pierceAtt;
	}

	public void setPierceAtt(short pierceAtt) {
		this.pierceAtt = pierceAtt;
	}

	public short getPierceAttPer() {
		return pierceAttPer;
	}

	public void setPierceAttPer(short pierceAttPer) {
		this.pierceAttPer = pierceAttPer;
	}

	public short getPierceCold() {
		return pierceCold;
	}

	public void setPierceCold(short pierceCold) {
		this.pierceCold = pierceCold;
	}

	public short getPierceDmg() {
		return pierceDmg;
	}

	public void setPierceDmg(short pierceDmg) {
		this.pierceDmg = pierceDmg;
	}

	public short getPierceFcr() {
		return pierceFcr;
	}

	public void setPierceFcr(byte pierceFcr) {
		this.pierceFcr = pierceFcr;
	}

	public short getPierceFire() {
		return pierceFire;
	}

	public void setPierceFire(short pierceFire) {
		this.pierceFire = pierceFire;
	}

	public short getPierceIas() {
		return pierceIas;
	}

	public void setPierceIas(byte pierceIas) {
		this.pierceIas = pierceIas;
	}

	public short getPierceLighting() {
		return pierceLighting;
	}

	public void setPierceLighting(short pierceLighting) {
		this.pierceLighting = pierceLighting;
	}

	public short getPierceMagic() {
		return pierceMagic;
	}

	public void setPierceMagic(short pierceMagic) {
		this.pierceMagic = pierceMagic;
	}

	public short getPiercePoison() {
		return piercePoison;
	}

	public void setPiercePoison(short piercePoison) {
		this.piercePoison = piercePoison;
	}

	public int getPoison() {
		return poison;
	}

	public void setPoison(int poison) {
		this.poison = poison;
	}

	public byte getSkillCount() {
		return skillCount;
	}

	/**
	 * getSkillsAt trusts skillCount. Setting the count higher than the array length makes that
	 * method index past the end.
	 */
	public void setSkillCount(byte skillCount) {
		this.skillCount = skillCount;
	}

	public SkillValue[] getSkills() {
		return skills;
	}

	public SkillValue getSkillsAt(int index) {
		// It returns null for any index at or above skillCount. A negative index still reaches the
		// array.
		return index >= skillCount ? null : skills[index];
	}

	public void setSkills(SkillValue[] skills) {
		this.skills = skills;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public byte getType() {
		return type;
	}

	/**
	 * Only type changes here. bossPk keeps the value it got in read.
	 */
	public void setType(byte type) {
		this.type = type;
	}

	public void setAc(int ac) {
		this.ac = ac;
	}

	public void setAtt(int att) {
		this.att = att;
	}

	public void setBr(byte br) {
		this.br = br;
	}

	public void setCartoonID(short cartoonID) {
		this.cartoonID = cartoonID;
	}

	public void setFcr(byte fcr) {
		this.fcr = fcr;
	}

	public void setIas(byte ias) {
		this.ias = ias;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLife(int life) {
		this.life = life;
	}

	public void setLifeType(byte lifeType) {
		this.lifeType = lifeType;
	}

	public void setMana(int mana) {
		this.mana = mana;
	}

	/**
	 * getImgKey reflects the new picID right away, but the existing diMonster handle keeps the old
	 * file name.
	 */
	public void setPicID(short picID) {
		this.picID = picID;
	}

	public void setRes_dmg(short res_dmg) {
		this.res_dmg = res_dmg;
	}

	public void setRes_fire(short res_fire) {
		this.res_fire = res_fire;
	}

	public void setRes_ice(short res_ice) {
		this.res_ice = res_ice;
	}

	public void setRes_lighting(short res_lighting) {
		this.res_lighting = res_lighting;
	}

	public void setRes_mag(short res_mag) {
		this.res_mag = res_mag;
	}

	public void setRes_poison(short res_poison) {
		this.res_poison = res_poison;
	}

	public boolean download() {
		// Both downloads are triggered on every call, even after one of them has finished. The
		// method returns true only when both report done, and the name image does not take part.
		diMonster.download();
		daMonster.download();
		return diMonster.isDownloaded() && daMonster.isDownloaded();
	}

	public String getImgKey() {
		// Appending the short gives its decimal text, so picID 105 yields "105", the same base
		// name diMonster uses.
		StringBuffer sb1 = new StringBuffer();
		sb1.append(picID);
		return sb1.toString();
	}

	public String getAnimiName() {
		// This uses the same decimal text that read gives daMonster through String.valueOf.
		StringBuffer sb2 = new StringBuffer();
		sb2.append(getCartoonID());
		return sb2.toString();
	}

	public boolean isBossPk() {
		return bossPk;
	}

	public void setBossPk(boolean bossPk) {
		this.bossPk = bossPk;
	}

	public void drawShadow(Graphics g, int cx, int cy) {
		ImagesUtil.getAnimiShadow().drawModule(g, cx, cy, shadow, 3);
	}

	public byte getMoveSpeed() {
		return moveSpeed;
	}

	public void setMoveSpeed(byte moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	/**
	 * Decoded in read right after name, this id names the file behind diName.
	 */
	private int imgnameid;

	public DownloadImage getDiName() {
		return diName;
	}

	public byte getShadow() {
		return shadow;
	}

	public DownloadAnimi getDaMonster() {
		return daMonster;
	}

	public DownloadImage getDiMonster() {
		return diMonster;
	}

	/**
	 * Decoded in read. No shown code sets or uses it otherwise.
	 */
	public int getFlushTime() {
		return flushTime;
	}

}
