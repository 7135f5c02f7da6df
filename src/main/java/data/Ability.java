package data;

import data.skill.SkillValue;

import javax.microedition.lcdui.Graphics;

import net.Packet;

import resource.ImagesUtil;
import resource.animi.AnimiInfo;

import tool.HighGraphics;

/**
 * 角色属性值 
 */
public class Ability {

	public String name;// 名字
	public byte head;// 头像
	public byte race;// 种族
	public static final byte RACE_LM = 1;//攻方
	public static final byte RACE_BL = 2;//守方
	
	public byte prof;// 职业
	/**
	 * 1圣骑士、2法师、3狂战士、4巫师、5猎人
	 */
	public static final byte PROF_SQ = 1;//圣骑
	public static final byte PROF_FS = 2;//法师
	public static final byte PROF_KZ = 3;//狂战
	public static final byte PROF_WS = 4;//巫师
	public static final byte PROF_SLZ = 5;//游侠
	
	public byte gender;	//0为男，1为女
	
	public int roleId; // 角色编号
	public int exp; // 当前经验值
	public int nextExp; // 升级所需经验值
	public int level; // 等级
	public int str; // 力量
	public int dex; // 敏捷
	public int eng; // 智力
	public int vit; // 体力
	public byte FB; //免费加点剩余数
	
	public int curLife; //当前生命值
	public int baseLife; //基本生命值
	public int exdLife; //装备加成生命值
	/**
	 * Used as the percentage argument to Formula.getPerValue in getMaxLife.
	 */
	public short perLife; //生命加成百分比值     注意：此值用万分之一做单位。 比如10点加成百分之十，那么此值便为1000；
	
	public int curMana; //当前法力值
	public int baseMana; //基本法力值
	public int exdMana; //装备加成法力值
	public short perMana; //法力加成百分比值
	
	
	public short propPoints; // 可分配属性点
	public short skillPoints; // 可分配技能点

	/**
	 * MF 额外发现率 (Magic Find) EE 全部抗性增加率 (Elemental Enhancement) EG 额外金币发现率
	 * (Extra Gold)
	 */
	public short MF, EE, EG; // 额外发现,全部抗性增加率,额外金币发现率

	/**
	 * Holds six skill IDs, but cleanSkillSet only zeroes the first three.
	 */
	public short[] skillSet = new short[6]; // 技能ID集合
	public byte[] skillPos;
	public SkillValue[] skills; // 技能

	/**
	 * Fields are read in a fixed wire order; each decode must match the sender's order exactly or
	 * every following field shifts.
	 */
	public static Ability read(Packet packet) {
		Ability ab = new Ability();
		ab.roleId = packet.decodeInt(); // 角色ID
		ab.name = packet.decodeString(); // 角色名字
		ab.race = packet.decodeByte(); // 种族
		ab.prof = packet.decodeByte(); // 职业
		ab.head = packet.decodeByte(); //头像
		ab.gender = packet.decodeByte(); //性别
		ab.level = packet.decodeInt(); // 当前等级
		ab.exp = packet.decodeInt(); // 当前经验
		ab.nextExp = packet.decodeInt(); // 下一级经验
		
		ab.curLife = packet.decodeInt(); //当前生命值
		ab.baseLife = packet.decodeInt(); //基本生命值
		ab.exdLife = packet.decodeInt(); //装备加成生命值
		ab.perLife = packet.decodeShort(); //生命加成百分比值 
		
		ab.curMana = packet.decodeInt(); //当前法力值
		ab.baseMana = packet.decodeInt(); //基本法力值
		ab.exdMana = packet.decodeInt(); //装备加成法力值
		ab.perMana = packet.decodeShort(); //法力加成百分比值
		
		
		ab.str = packet.decodeInt(); // 力量
		ab.dex = packet.decodeInt(); // 敏捷
		ab.eng = packet.decodeInt(); // 意志
		ab.vit = packet.decodeInt();
		ab.propPoints = packet.decodeShort(); // 可分配属性点
		ab.skillPoints = packet.decodeShort(); // 可分配技能点
		ab.MF = packet.decodeShort(); // 额外发现率
		ab.EE = packet.decodeShort(); // 全部抗性增加率
		ab.EG = packet.decodeShort(); // 金币
		return ab;
	}

	/**
	 * 获得最大生命值
	 * @return int
	 */
	public int getMaxLife(){
		// Max life is base plus the percentage bonus computed on base only, plus equipment life;
		// the equipment part gets no percentage.
		int maxLife = baseLife + Formula.getPerValue(baseLife, perLife) + exdLife;
		return maxLife;
	}
	
	
	public short getPerLife() {
		return perLife;
	}
	
	public void setPerLife(short perLife) {
		 this.perLife = perLife;  
	}
	
	//获得最大法力值
	public int getMaxMana(){
		int maxMana = baseMana + Formula.getPerValue(baseMana, perMana) + exdMana;
		return maxMana;
	}
	
	
	
	//角色职业定义
	public static final byte[] ROLE_LIFE_VIT = {4, 2, 4, 3};//各职业生命值与力量的转换率
	public static final byte[] ROLE_MANA_ENG = {3, 4, 2, 4};//各职业蓝耗与智力的转换率
	public static final String[] PROF = { "圣骑士", "法师", "狂战士", "巫师", "猎人" }; 
	public static final String[] RACE = {"中立","联盟","部落"}; 
	public static String getProf(byte prof){
		// prof runs from 1 to 5, so it is shifted to a zero-based index; 0 or a value over 5
		// throws.
		return  PROF[prof - 1];
	}
	
	//性别
	public static final byte SEX_MAN = 0; //男性
	public static final byte SEX_WOMAN = 1; //女性
	public static final String[] GENDER = {"男", "女"};
	
	public static String getRace(byte race){
		// Indexed directly: 0 neutral, 1 and 2 the two sides; other values throw.
		return  RACE[race];
	}
	
	
	
	
	public static String getGender(byte gender){ //获得性别
		return GENDER[gender];
	}
	
	
	
	/**
	 * 绘制角色头像
	 * @param race 阵营
	 * @param sex 性别
	 * @param head 头像
	 * @param x 绘制位置x
	 * @param y 绘制位置y
	 */
	public static void drawHead(Graphics g,byte race,byte sex,int head,int x,int y){
		drawHead(g, race, sex, head, x, y, false);
	}
	
	/** 
	 * 绘制角色头像
	 * @param sameMap 为true时使用另一种头像框
	 */
	public static void drawHead(Graphics g,byte race,byte sex,int head,int x,int y,boolean sameMap){
		AnimiInfo box = ImagesUtil.animiBox;
		if(sameMap) HighGraphics.drawImage(g, box.img , x, y, 100, 80, 50, 50);
		else box.drawModule(g, x, y, 29); //绘制头像框
		int headmi = 0; //头像点阵头像
		// Head sheet rows are ordered by race then gender: race 1 male is row 0, race 2 male row
		// 1, race 1 female row 2, race 2 female row 3.
		int row = race - 1 + sex * 2;
		int headanchor = ImagesUtil.animiBox.getModule()[headmi][1] > 26 ? Graphics.HCENTER | Graphics.TOP : Graphics.HCENTER | Graphics.VCENTER; 
		// head selects the column, with each cell 21 by 20 pixels, drawn into the 27 by 26 frame
		// area.
		HighGraphics.drawImageInRectangle(g, ImagesUtil.imgHead, x, y, 27, 26, head * 21, row * 20, 21, 20, headanchor);
	}
	
	/**
	 * 获得职业颜色
	 */
	public static int getProfColor(byte prof){
		// An unknown profession returns 0, which draws as black.
		int color = 0;
		switch (prof) {
			case Ability.PROF_SQ:
				color = 0xfffc00;
				break;
			case Ability.PROF_FS:
				color = 0x6ef2a8;
				break;
			case Ability.PROF_KZ:
				color = 0xff7f4c;
				break;
			case Ability.PROF_WS:
				color = 0x8ba8f5;
				break;
			case Ability.PROF_SLZ:
				color = 0x8eb360;
				break;
		}
		return color;
	}

	public void cleanSkillSet() {
		for (int i = 0; i < 3; i++)
			skillSet[i] = 0;// 技能ID数组
	}

	public void setSkillAt(int pos, short skillID) {
		// pos must be within 0..5 or the array throws.
		this.skillSet[pos] = skillID;
	}
	 

}
