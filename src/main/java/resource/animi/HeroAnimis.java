/*
 * Keeps one shared table of hero animation records, keyed by file path. getInstance creates the
 * instance and its VectorHash on the first call. roleAnimiLoader then registers the built-in hero
 * parts, each under HERO_DIR plus its short name. It passes the final entry count to
 * setDevelopmentIndex and sets the flag that isInit reports. The static arrays name hero and
 * default equipment files.
 */
package resource.animi;

import tool.VectorHash;

public class HeroAnimis {
	
	/**
	 * Set only at the end of roleAnimiLoader, after every entry is in the table.
	 */
	private boolean roleInit;
	/*
	 * 图片文件声明
	 */
	
	/** 动画表的初始容量 */
	private static final byte MAX_COUNT = 42;
	
	private static HeroAnimis instance;
	public static final byte HALF_LENGTH_EQUIP_IMG  = 8;
	public static final byte pos_belt = 0;
	public static final byte pos_glove = 1;
	public static final byte pos_boot = 2;
	public static final byte pos_cloth = 3;
	public static final String HERO_DIR = "/herobin/";
	public static final String MAN = HERO_DIR + "man";
	public static final String GIRL = HERO_DIR + "girl";
	public static final String[] MAN_HAIRS = { HERO_DIR + "Lman-hair" };
	public static final String[] GIRL_HAIRS = { HERO_DIR + "Lgirl-hair" };
	/**
	 * Holds four pairs in order, each name followed by the same name with "f" appended; every
	 * value matches a key that roleAnimiLoader registers.
	 */
	public static final String[] DEFAULT_EQUIP_BIN = { 
		HERO_DIR + "blt", HERO_DIR + "bltf", HERO_DIR + "glv", HERO_DIR + "glvf",
		HERO_DIR + "bot", HERO_DIR + "botf", HERO_DIR + "amo", HERO_DIR + "amof"
	};
	
	public static final String HERO_DIR_IMG = "heropng/";
	
	// [男/女, 零件顺序排号]
	public static final String[] DEFAULT_EQUIP_IMG;
	
	static {
		
		// Sixteen slots: indices 0 to 7 form the first half and 8 to 15 the second,
		// HALF_LENGTH_EQUIP_IMG apart. Where both are set, an even slot holds a base name and the
		// next odd slot holds that name plus "_g".
		DEFAULT_EQUIP_IMG = new String[2 * HALF_LENGTH_EQUIP_IMG];
		
		DEFAULT_EQUIP_IMG[0] = HERO_DIR_IMG + "LMbaby_001";
		DEFAULT_EQUIP_IMG[1] = DEFAULT_EQUIP_IMG[0] + "_g";
		
		DEFAULT_EQUIP_IMG[4] = HERO_DIR_IMG + "LMbaby_003";
		DEFAULT_EQUIP_IMG[5] = DEFAULT_EQUIP_IMG[4] + "_g";
		
		DEFAULT_EQUIP_IMG[6] = HERO_DIR_IMG + "LMbaby_004";
		DEFAULT_EQUIP_IMG[7] = DEFAULT_EQUIP_IMG[6] + "_g";
		
		DEFAULT_EQUIP_IMG[8] = HERO_DIR_IMG + "BLbaby_001";
		DEFAULT_EQUIP_IMG[9] = DEFAULT_EQUIP_IMG[8] + "_g";
		
		DEFAULT_EQUIP_IMG[10] = HERO_DIR_IMG + "BLbaby_002";
		DEFAULT_EQUIP_IMG[11] = DEFAULT_EQUIP_IMG[10] + "_g";

		DEFAULT_EQUIP_IMG[13] = HERO_DIR_IMG + "BLbaby_003" + "_g";

		DEFAULT_EQUIP_IMG[14] = HERO_DIR_IMG + "BLbaby_004";
		DEFAULT_EQUIP_IMG[15] = DEFAULT_EQUIP_IMG[14] + "_g";
	}
	
	
	/*
	 * 文件声明区
	 */
	private VectorHash table;
	
	/**
	 * Creates the table in the same step as the instance, so every caller sees a non-null table.
	 */
	public static HeroAnimis getInstance() {
		
		if (instance == null) {
			instance = new HeroAnimis();
			instance.table = new VectorHash(MAX_COUNT);
		}
		
		return instance;
	}
	
	/**
	 * 添加一个动画信息到hash表中
	 * @param key 动画的ID
	 * @param animi 动画的信息
	 */
	public void addAnimiInfo( String key, AnimiInfo animi ){ 
		table.put(key, animi );
	}
	
	/**
	 * Stores the full path as the key, so lookups must pass it too: "man" is registered as
	 * "/herobin/man", which equals MAN.
	 */
	private void addHeroAnimi(String key) {
		key = HERO_DIR + key;
		addAnimiInfo(key, new AnimiInfo(null, key));
	}

	/**
	 * 返回该位置的动画信息
	 * @param key 动画的ID
	 * @return AnimiInfo
	 */
	public AnimiInfo getAnimiInfoAt( String key ){ 
		// Casts whatever the table holds under the key; entries come from addAnimiInfo, so they
		// are AnimiInfo.
		return (AnimiInfo)(table.getByKey( key ));
	}
	/**
	 * 判断是否包含这个ID的动画信息
	 * @param key 动画的ID
	 * @return true 存在; false 不存在 
	 */
	public boolean containsKey( String key ){
		return table.containsKey( key );
	}
	/**
	 * 把这个ID的动画信息删除
	 * @param key 动画的ID
	 */
	public void removeAnimiInfoAt( String key ){
		table.remove( key );
	}
	/**
	 * 加载角色动画信息
	 */
	public void roleAnimiLoader(){
		addHeroAnimi("Lman-hair");
		addHeroAnimi("man");
		addHeroAnimi("girl");
		addHeroAnimi("Lgirl-hair");

		addHeroAnimi("buc");
		addHeroAnimi("buc-d");
		addHeroAnimi("bucf");
		addHeroAnimi("bucf-d");

		addHeroAnimi("1h");
		addHeroAnimi("1hf");
		addHeroAnimi("1h-sm");
		addHeroAnimi("1h-sf");
		addHeroAnimi("2h");
		addHeroAnimi("2hf");
		addHeroAnimi("2h-sm");
		addHeroAnimi("2h-sf");
		addHeroAnimi("ob");
		addHeroAnimi("obf");

		addHeroAnimi("amo");
		addHeroAnimi("amof");
		addHeroAnimi("amo_m");
		addHeroAnimi("amof_m");

		addHeroAnimi("blt");
		addHeroAnimi("bltf");
		addHeroAnimi("bot");
		addHeroAnimi("botf");
		addHeroAnimi("glv");
		addHeroAnimi("glvf");
		addHeroAnimi("blt_m");
		addHeroAnimi("bltf_m");
		addHeroAnimi("bot_m");
		addHeroAnimi("botf_m");
		addHeroAnimi("glv_m");
		addHeroAnimi("glvf_m");

		addHeroAnimi("2b");
		addHeroAnimi("2bf");
		addHeroAnimi("jiandai-girl");
		addHeroAnimi("jiandai-man");
		
		// Passes the number of entries present once loading ends.
		table.setDevelopmentIndex(table.size());
		roleInit = true;
	}
	
	public boolean isInit()
	{
		return roleInit;
	}
}
