/*
 * Singleton cache of hero images keyed by path under heropng/. The constructor preloads the two
 * base figures, plus both columns of the first three table rows with an _m suffix. It then records
 * that entry count through setDevelopmentIndex. When the cache is full, trim removes the entry at
 * getDevelopmentIndex.
 */
package resource;

import javax.microedition.lcdui.Image;

import tool.VectorHash;

public class HeroImages {

	/**最大可容纳图片数量*/
	public static int MAX_COUNT = 100;
	
	public static final String MAN = "heropng/man";
	public static final String GIRL = "heropng/girl";
	
	public static final String HERO_DIR = "heropng/";
	
	private static final String[][] GLOVE_BOOTS_BELT = {
		{"tgl", "tglf"},
		{"tbt", "tbtf"},
		{"tbl", "tblf"},
		{"chn", "chnf"},
		{"lgl", "lglf"},
		{"lbt", "lbtf"},
		{"lbl", "lblf"},
		{"qui", "quif"},
		{"hgl", "hglf"},
		{"hbt", "hbtf"},
		{"hbl", "hblf"},
		{"rng", "rngf"},
		{"mgl", "mglf"},
		{"mbt", "mbtf"},
		{"mbl", "mblf"},
		{"scl", "sclf"},
		{"vgl", "vglf"},
		{"vbt", "vbtf"},
		{"vbl", "vblf"},
		{"hla", "hlaf"},
		{"stu", "stuf"},
		{"lea", "leaf"},
	};
	
	private static HeroImages instance;
	
	public static HeroImages getInstance() {
		if (instance == null) {
			instance = new HeroImages();
		}
		return instance;
	}
	
	private HeroImages() {
		vs = new VectorHash(MAX_COUNT);
		loadImage(MAN);
		loadImage(GIRL);
		StringBuffer sb;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 2; j++) {
				sb = new StringBuffer();
				sb.append(HERO_DIR).append(GLOVE_BOOTS_BELT[i][j]);
				sb.append("_m");
				loadImage(sb.toString());
			}
		}
		vs.setDevelopmentIndex(vs.size());
	}
	
	/**所有Image集合*/
	private VectorHash vs;
	
	public boolean containsKey(String key) {
		return vs.containsKey(key);
	}
	
	public void put(String key, Image img) {
		if (vs.containsKey(key)) {
			vs.remove(key);
		}
		if (vs.size() >= MAX_COUNT) {
			trim();
		}
		vs.put(key, img);
	}
	
	private void trim() {
		vs.remove(vs.getDevelopmentIndex());
	}

	/**
	 * 加载图片
	 * @param key
	 */
	public void loadImage(String key) {
		if (key != null && !containsKey(key)) {
			put(key, ImagesUtil.createImage(null, key));
		}
	}
	
	public Image getByKey(String key) {
		return (Image) vs.getByKey(key);
	}
	
	public static String getKey(byte equipId, byte sex){
		StringBuffer sb = new StringBuffer();
		// equipId is offset by 2 to pick the row and sex picks the column, so equipId must lie in
		// 2..23 and sex in 0..1. For example, equipId 3 and sex 1 give heropng/tbtf.
		sb.append(HERO_DIR).append(GLOVE_BOOTS_BELT[equipId - 2][sex]);
		return sb.toString();
	}
}
