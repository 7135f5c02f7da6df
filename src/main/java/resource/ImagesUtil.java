package resource;

import adapter.Adapters;

import common.Consts;

import data.ClipImage;
import data.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.animi.AnimiInfo;
import resource.animi.AnimiModules;

import tool.HighGraphics;
import tool.Util;

/**
 * Shared UI images: loaders, the sheets cut into modules, and the helpers that draw them.
 * Images are class-path assets: createImage(folder, name) reads "/folder/name.png" through
 * Adapters, createImageOfUI(name) reads "/ui/name.png", and the animations (AnimiInfo) read
 * their tables from "/ui_action/name_{mod,act,frame}.bin" with the image "/ui/name.png".
 */
public class ImagesUtil {

	private static final String IMG_SUFFIX = ".png";
	private static final String UI_FOLDER = "ui";
	private static final String ANIMI_FOLDER = "ui_action";

	// ------------------------------------------------------------ 动态效果 (arrow wobble)
	/** Callers add changeValue to arrow positions; changes flips sign every changeCount steps. */
	public static int changeValue = 0;
	public static int changeCount = 3;
	public static int changes = 1;
	public static int changeTime = 0;

	public static void setAnimiValue(int value, int count, int step, int time) {
		changeValue = value;
		changeCount = count;
		changes = step;
		changeTime = time;
	}

	// ------------------------------------------------------------ sizes callers read
	/** Large skill icon clip size; createSkillIconImgB takes it from the icon placeholder. */
	public static int[] SKILL_ICON_B_WH = { 24, 24 };
	/** One glyph of the string image; the widest label is 7 glyphs. */
	public static int[] STRING2_WH = { 12, 12 };
	/** Digit cell of drawShuzi: advance 7 (a 6 px glyph and a 1 px gap), height 9. */
	public static int[] WH_SHUZI = { 7, 9 };

	// ------------------------------------------------------------ images callers read
	public static Image imgAdmin;
	public static Image imgGm;
	public static Image imgPickbox;
	public static Image roundPromptImg;
	public static Image imgLogin;
	public static Image imgNum;
	public static Image imgAttackNum;
	public static Image imgWen;
	public static Image imgWelcome;
	public static Image imgMainMenus;
	public static Image wing;
	public static Image imgNpcSelect;
	public static Image imgSkillNum;
	public static Image imgItemNone;
	public static Image imgSmallMap;
	public static Image imgHead;
	public static Image imgHpmp;
	public static Image imgFontBag;
	public static Image imgRecharge;

	public static AnimiInfo animiBox;
	public static AnimiInfo animiBossFlag;
	public static AnimiInfo animiCrushblow;
	public static AnimiInfo animiExit;
	public static AnimiInfo animiHeroFlag;
	public static AnimiInfo animiTombStone;

	// ------------------------------------------------------------ images only drawn here
	private static Image imgAlpha;
	private static Image imgNumBig;
	private static Image imgSmallFont;
	private static Image imgCover;
	private static Image imgLogo;
	private static Image imgString;
	private static Image imgNumImg;
	private static Image imgMapItemSelect;
	private static Image imgPickupTip;
	private static Image imgHit;
	private static Image imgLm;
	private static Image imgBl;
	private static Image imgZl;
	private static Image imgSkillFrame;
	private static Image imgHelpFont;
	private static Image imgZiTi1;

	private static AnimiModules animiCaption;
	private static AnimiModules animiLineCaption;
	private static AnimiModules animiExpand;
	private static AnimiModules animiEquipShadow;
	private static AnimiModules animiShadow;
	private static AnimiModules animiJinbi;
	private static AnimiModules animiItemsBox;
	private static AnimiModules animiInputTip;
	private static AnimiInfo animiMoneyBag;

	// ------------------------------------------------------------ sheet layouts
	/** imgLogin: arrows, soft-key labels and small buttons; (0, 62, 16, 16) is the empty skill slot. */
	private static final short[][] LOGIN_MODULES = {
		/*0 arrow up*/			{ 0, 0, 10, 6 },
		/*1 arrow down*/		{ 10, 0, 10, 6 },
		/*2 arrow left*/		{ 20, 0, 6, 10 },
		/*3 arrow right*/		{ 26, 0, 6, 10 },
		/*4 round arrow left*/	{ 32, 0, 10, 17 },
		/*5 round arrow right*/	{ 42, 0, 10, 17 },
		/*6 team captain*/		{ 52, 0, 12, 12 },
		/*7 soft key 选择*/		{ 0, 17, 49, 13 },
		/*8 soft key 确定*/		{ 49, 17, 49, 13 },
		/*9 soft key 返回*/		{ 0, 30, 49, 13 },
		/*10 button OK*/		{ 49, 30, 18, 14 },
		/*11 button cancel*/	{ 67, 30, 18, 14 },
		/*12 button back*/		{ 85, 30, 18, 14 },
	};
	private static final byte LOGIN_ARROW = 0;
	private static final byte LOGIN_ROUND_LEFT = 4;
	private static final byte LOGIN_ROUND_RIGHT = 5;
	private static final byte LOGIN_CAPTAIN = 6;
	private static final byte LOGIN_SOFT_SELECT = 7;
	private static final byte LOGIN_SOFT_OK = 8;
	private static final byte LOGIN_SOFT_BACK = 9;
	private static final byte LOGIN_BUTTON_OK = 10;
	private static final byte LOGIN_BUTTON_CANCEL = 11;
	private static final byte LOGIN_BUTTON_BACK = 12;

	/** imgString: labels 0..14 (label 3 is 7 glyphs wide), then race 0..2, profession 1..5, sex 0..1. */
	private static final short[][] STRING_MODULES = {
		{ 0, 0, 24, 12 }, { 0, 12, 24, 12 }, { 0, 24, 24, 12 }, { 0, 36, 84, 12 },
		{ 0, 48, 24, 12 }, { 0, 60, 24, 12 }, { 0, 72, 24, 12 }, { 0, 84, 24, 12 },
		{ 0, 96, 24, 12 }, { 0, 108, 24, 12 }, { 0, 120, 24, 12 }, { 0, 132, 24, 12 },
		{ 0, 144, 24, 12 }, { 0, 156, 24, 12 }, { 0, 168, 24, 12 },
		/*15 race*/	{ 84, 0, 24, 12 }, { 84, 12, 24, 12 }, { 84, 24, 24, 12 },
		/*18 prof*/	{ 84, 36, 36, 12 }, { 84, 48, 36, 12 }, { 84, 60, 36, 12 }, { 84, 72, 36, 12 }, { 84, 84, 36, 12 },
		/*23 sex*/	{ 84, 96, 12, 12 }, { 84, 108, 12, 12 },
	};
	/**
	 * These are base indices into STRING_MODULES. drawRoleProf subtracts 1 because prof starts at
	 * 1: prof 1 gives 18 and prof 5 gives 22.
	 */
	private static final byte STRING_RACE = 15;
	private static final byte STRING_PROF = 18;
	private static final byte STRING_SEX = 23;

	/** imgSmallFont: the small words by index; 14..17 are not drawn by anyone. */
	private static final short[][] SMALLFONT_MODULES = {
		{ 0, 0, 24, 11 }, { 24, 0, 24, 11 }, { 48, 0, 24, 11 },
		{ 0, 11, 24, 11 }, { 24, 11, 24, 11 }, { 48, 11, 24, 11 },
		{ 0, 22, 24, 11 }, { 24, 22, 24, 11 }, { 48, 22, 24, 11 },
		{ 0, 33, 24, 11 }, { 24, 33, 24, 11 }, { 48, 33, 24, 11 },
		{ 0, 44, 24, 11 }, { 24, 44, 24, 11 },
		{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
		/*18 级*/	{ 72, 0, 12, 11 }, { 72, 11, 24, 11 }, { 72, 22, 24, 11 }, { 72, 33, 24, 11 },
	};
	/** "Lv" label in imgSmallFont. */
	private static final short[] SMALLFONT_LV = { 72, 44, 8, 9 };
	/** Equipment grade badges in imgSmallFont, one per item colour from x 0. */
	private static final int GRADE_Y = 88, GRADE_W = 20, GRADE_H = 20;

	/**
	 * The empty rows hold the later entries at indices 8, 13 and 14, where callers look for them.
	 */
	private static final short[][] ITEMSBOX_MODULES = {
		/*0 set*/		{ 0, 0, 26, 26 },
		/*1 unique*/	{ 26, 0, 26, 26 },
		/*2 rare*/		{ 52, 0, 26, 26 },
		/*3 magic*/		{ 78, 0, 26, 26 },
		{ 0, 0, 0, 0 },
		/*5 frame corner*/	{ 0, 26, 34, 34 },
		/*6 frame edge*/	{ 34, 26, 36, 8 },
		{ 0, 0, 0, 0 },
		/*8 slot*/		{ 104, 0, 26, 26 },
		{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
		/*13 pet bag slot*/	{ 70, 26, 34, 36 },
		/*14 locked slot*/	{ 104, 26, 26, 26 },
	};

	/** Ground shadows by size. */
	private static final short[][] SHADOW_MODULES = {
		{ 0, 0, 16, 6 }, { 16, 0, 24, 8 }, { 40, 0, 14, 5 }, { 0, 8, 36, 12 },
	};

	/** Tree node icons: 0 expanded, 1 collapsed. */
	private static final short[][] EXPAND_MODULES = { { 0, 0, 9, 9 }, { 9, 0, 9, 9 } };

	/** NumInput hint lines. */
	private static final short[][] INPUTTIP_MODULES = { { 0, 0, 120, 12 }, { 0, 12, 120, 12 } };

	/** Digit strips: imgNumBig one row per drawShuzi type, then "-", "/", "%", ":" and "+". */
	private static final int SHUZI_W = 6;
	private static final int NEG_X = 60, SPLASH_X = 66, SPLASH_W = 3, PERCENT_X = 69, COLON_X = 75,
			COLON_W = 1, PLUS_X = 76;
	/** imgNum: drawNum digits, one row per style. */
	private static final int NUM_W = 6, NUM_H = 9;
	/** imgNumImg: role-creation digits. */
	private static final int NUMIMG_W = 8, NUMIMG_H = 12;
	/** imgAttackNum: rows of a sign cell then the digits 1..9, 0 (11 x 14), as Number draws row 104. */
	private static final int ATTACK_W = 11, ATTACK_H = 14, ATTACK_SIGN_H = 15, ATTACK_ROW_H = 17;
	private static final int ATTACK_ROW_MONSTER = 0, ATTACK_ROW_SELF = 1, ATTACK_ROW_PLAYER = 2,
			ATTACK_ROW_CRITICAL = 3, ATTACK_ROW_HEAL = 4, ATTACK_ROW_MP = 5;
	private static final short[] ATTACK_HIT = { 0, 121, 40, 17 };
	private static final short[] ATTACK_BR = { 40, 121, 40, 17 };
	/** imgHit: three hurt-flash frames. */
	private static final int HIT_W = 24, HIT_H = 24;
	/** imgFontBag: word w at (variant * W, w * H); variant 0 selected, 1 normal. */
	private static final int FONTBAG_W = 40, FONTBAG_H = 12, FONTBAG_NORMAL = 1;
	private static final short[] FONTBAG_ROUND_OVER = { 80, 0, 80, 16 };
	/** imgHead: portrait cells; rows 0..3 race and sex, row 4 NPC races. */
	private static final int HEAD_W = 21, HEAD_H = 20, HEAD_NPC_ROW = 4;
	/** imgHelpFont: 30 labels in rows of 5, then the point markers. */
	private static final int HELP_W = 24, HELP_H = 12, HELP_COLS = 5, POINT_Y = 72, POINT_WH = 5;
	/** imgZiTi1: assignment words in rows of 4, then the icons. */
	private static final int ASSIGN_W = 24, ASSIGN_H = 12, ASSIGN_COLS = 4, ASSIGN_ICON_Y = 24,
			ASSIGN_ICON_WH = 12;
	/** Selection marker strips (imgNpcSelect and the enemy one) hold 5 frames side by side. */
	private static final int SELECT_FRAMES = 5;
	/** Cell of imgAlpha tiled by drawShadowFrame. */
	private static final int ALPHA_WH = 16;
	/**
	 * Top edge of the logo, which drawLogo centres horizontally on the screen.
	 */
	private static final int LOGO_Y = 20;

	// ------------------------------------------------------------ loaders

	/**
	 * Reads "/folder/name.png" ("/name.png" for a null folder); returns null when the file is
	 * missing or not an image.
	 */
	public static Image createImage(String folder, String name) {
		// Folder "ui" with name "box" gives "/ui/box.png"; a null folder gives "/box.png".
		StringBuffer sb = new StringBuffer();
		if (folder != null) {
			sb.append('/').append(folder);
		}
		sb.append('/').append(name).append(IMG_SUFFIX);
		// Any exception while reading or decoding gives null, so every caller has to allow a null
		// image.
		try {
			InputStream is = Adapters.getInstance().getResourceAsStream(sb.toString());
			// The whole file is read into memory first because Image.createImage(byte[], int, int)
			// decodes from a complete array.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[512];
			for (int n; (n = is.read(buf)) != -1;) {
				bos.write(buf, 0, n);
			}
			is.close();
			byte[] data = bos.toByteArray();
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The id becomes the file name: id -1 in "skill/large" reads "/skill/large/-1.png".
	 */
	public static Image createImage(String folder, int id) {
		return createImage(folder, String.valueOf(id));
	}

	public static Image createImageOfUI(String name) {
		return createImage(UI_FOLDER, name);
	}

	/** An animation whose tables are in /ui_action and whose image has the same name in /ui. */
	private static AnimiInfo createAnimiInfo(String name) {
		// The tables come from /ui_action and the image of the same name from /ui.
		AnimiInfo animi = new AnimiInfo(ANIMI_FOLDER, name);
		animi.img = createImageOfUI(name);
		return animi;
	}

	private static AnimiModules createAnimiModules(String name, short[][] module) {
		AnimiModules animi = new AnimiModules();
		animi.img = createImageOfUI(name);
		animi.setModule(module);
		return animi;
	}

	/** count modules of w x h, cols to a row, from the top left of the image. */
	private static short[][] gridModules(int count, int cols, int w, int h) {
		short[][] module = new short[count][];
		for (int i = 0; i < count; i++) {
			module[i] = new short[] { (short) (i % cols * w), (short) (i / cols * h), (short) w, (short) h };
		}
		return module;
	}

	/**
	 * Like every create method here, this loads only while the field is null. If loading fails the
	 * field stays null and the next call tries again.
	 */
	public static void createImgAdmin() {
		if (imgAdmin == null) {
			imgAdmin = createImageOfUI("admin");
		}
	}

	public static void createImgGm() {
		if (imgGm == null) {
			imgGm = createImageOfUI("gm");
		}
	}

	public static void createImgPickBox() {
		if (imgPickbox == null) {
			imgPickbox = createImageOfUI("pickbox");
		}
	}

	public static void createRoundPromptImg() {
		if (roundPromptImg == null) {
			roundPromptImg = createImageOfUI("roundprompt");
		}
	}

	/** The box sheet: frames, tabs, bars and the head frame that UIUtil and the HUD draw. */
	public static void createImgNewBox() {
		if (animiBox == null) {
			animiBox = createAnimiInfo("box");
		}
	}

	public static void createImgLogin() {
		if (imgLogin == null) {
			imgLogin = createImageOfUI("login");
		}
	}

	/** The translucent cell that drawShadowFrame tiles. */
	public static void createImgAlpha() {
		if (imgAlpha == null) {
			imgAlpha = createImageOfUI("alpha");
		}
	}

	public static void createImgNum() {
		if (imgNum == null) {
			imgNum = createImageOfUI("num");
		}
	}

	public static void createImgAttackNum() {
		if (imgAttackNum == null) {
			imgAttackNum = createImageOfUI("attacknum");
		}
	}

	public static void createAnimiEquipShadow() {
		if (animiEquipShadow == null) {
			// 12 cells of 20 x 20, four to a row, so three rows.
			animiEquipShadow = createAnimiModules("equipshadow", gridModules(12, 4, 20, 20));
		}
	}

	/**
	 * The get methods load on demand; the plain Image getters below do not.
	 */
	public static AnimiModules getAnimiEquipShadow() {
		createAnimiEquipShadow();
		return animiEquipShadow;
	}

	public static void createImgNumBig() {
		if (imgNumBig == null) {
			imgNumBig = createImageOfUI("numbig");
		}
	}

	public static void createImgSmallFont() {
		if (imgSmallFont == null) {
			imgSmallFont = createImageOfUI("smallfont");
		}
	}

	public static void createImgWen() {
		if (imgWen == null) {
			imgWen = createImageOfUI("wen");
		}
	}

	/** The cover soft-key labels live in the same sheet as the login menu modules. */
	public static void createImageWelcome() {
		if (imgWelcome == null) {
			imgWelcome = createImageOfUI("welcome");
		}
	}

	public static void createCoverImage() {
		if (imgCover == null) {
			imgCover = createImageOfUI("cover");
		}
	}

	/**
	 * The next drawCover call reloads the image.
	 */
	public static void cleanCoverImage() {
		imgCover = null;
	}

	/**
	 * drawLogo uses imgLogo directly, so this must have run first. Only drawCover with withLogo
	 * calls it.
	 */
	public static void createLogoImg() {
		if (imgLogo == null) {
			imgLogo = createImageOfUI("logo");
		}
	}

	public static void cleanLogoImg() {
		imgLogo = null;
	}

	public static void createAnimiCaption() {
		if (animiCaption == null) {
			animiCaption = createAnimiModules("caption", gridModules(57, 3, 40, 12));
		}
	}

	public static AnimiModules getAnimiCaption() {
		createAnimiCaption();
		return animiCaption;
	}

	public static void createAnimiExpand() {
		if (animiExpand == null) {
			animiExpand = createAnimiModules("expand", EXPAND_MODULES);
		}
	}

	public static AnimiModules getAnimiExpand() {
		createAnimiExpand();
		return animiExpand;
	}

	/** 14 labels of 61 x 16 in two columns (MainMenu cuts them) and the caption below them. */
	public static void createImageMainMenus() {
		if (imgMainMenus == null) {
			imgMainMenus = createImageOfUI("mainmenus");
		}
	}

	public static void createImageWing() {
		if (wing == null) {
			wing = createImageOfUI("wing");
		}
	}

	public static void createImgMapItemSelect() {
		if (imgMapItemSelect == null) {
			imgMapItemSelect = createImageOfUI("mapitemselect");
		}
	}

	/**
	 * Returns null until createImgMapItemSelect has run.
	 */
	public static Image getImgMapItemSelect() {
		return imgMapItemSelect;
	}

	public static void createImgNpcSelect() {
		if (imgNpcSelect == null) {
			imgNpcSelect = createImageOfUI("npcselect");
		}
	}

	public static void createImgSkillNum() {
		if (imgSkillNum == null) {
			imgSkillNum = createImageOfUI("skillnum");
		}
	}

	public static void createImgItemNone() {
		if (imgItemNone == null) {
			imgItemNone = createImageOfUI("itemnone");
		}
	}

	public static void createAnimiShadow() {
		if (animiShadow == null) {
			animiShadow = createAnimiModules("shadow", SHADOW_MODULES);
		}
	}

	public static AnimiModules getAnimiShadow() {
		createAnimiShadow();
		return animiShadow;
	}

	public static void createStringImg() {
		if (imgString == null) {
			imgString = createImageOfUI("string");
		}
	}

	public static void createNumImg() {
		if (imgNumImg == null) {
			imgNumImg = createImageOfUI("numimg");
		}
	}

	public static void createImgSmallMap() {
		if (imgSmallMap == null) {
			imgSmallMap = createImageOfUI("smallmap");
		}
	}

	public static void createAnimiLineCaption() {
		if (animiLineCaption == null) {
			animiLineCaption = createAnimiModules("linecaption", gridModules(40, 4, 40, 12));
		}
	}

	public static AnimiModules getAnimiLineCaption() {
		createAnimiLineCaption();
		return animiLineCaption;
	}

	public static void createImgPickupTip() {
		if (imgPickupTip == null) {
			imgPickupTip = createImageOfUI("pickuptip");
		}
	}

	public static Image getImgPickupTip() {
		return imgPickupTip;
	}

	public static void createAnimiCrushblow() {
		if (animiCrushblow == null) {
			animiCrushblow = createAnimiInfo("crushblow");
		}
	}

	/** The hurt flash frames drawn by drawHurt. */
	public static void createHitImages() {
		if (imgHit == null) {
			imgHit = createImageOfUI("hit");
		}
	}

	/** The boss marker shown on the big map and over red-named players. */
	public static void createImgChest() {
		if (animiBossFlag == null) {
			animiBossFlag = createAnimiInfo("bossflag");
		}
	}

	public static void createAnimiJinbi() {
		if (animiJinbi == null) {
			// Nine 12 x 12 icons in a single row; icon i is at x i * 12.
			animiJinbi = createAnimiModules("jinbi", gridModules(9, 9, 12, 12));
		}
	}

	/** Currency icons: 0 gold, 1 silver, 2 copper, 3 jinquan, 4 yuanbao, 5 credit, 6 arena score, 7 consumer, 8 guild. */
	public static AnimiModules getAnimiJinbi() {
		createAnimiJinbi();
		return animiJinbi;
	}

	public static void createAnimiItemsBox() {
		if (animiItemsBox == null) {
			animiItemsBox = createAnimiModules("itemsbox", ITEMSBOX_MODULES);
		}
	}

	public static AnimiModules getAnimiItemsBox() {
		createAnimiItemsBox();
		return animiItemsBox;
	}

	public static void createHeadImages() {
		if (imgHead == null) {
			imgHead = createImageOfUI("head");
		}
	}

	public static void createImgHpmp() {
		if (imgHpmp == null) {
			imgHpmp = createImageOfUI("hpmp");
		}
	}

	public static void createImgFontBag() {
		if (imgFontBag == null) {
			imgFontBag = createImageOfUI("fontbag");
		}
	}

	public static void createAnimiInputTip() {
		if (animiInputTip == null) {
			animiInputTip = createAnimiModules("inputtip", INPUTTIP_MODULES);
		}
	}

	public static AnimiModules getAnimiInputTip() {
		createAnimiInputTip();
		return animiInputTip;
	}

	public static void createAnimiExit() {
		if (animiExit == null) {
			animiExit = createAnimiInfo("exit");
		}
	}

	public static void createAnimiHeroFlag() {
		if (animiHeroFlag == null) {
			animiHeroFlag = createAnimiInfo("heroflag");
		}
	}

	public static void createImgLm() {
		if (imgLm == null) {
			imgLm = createImageOfUI("lm");
		}
	}

	public static void createImgBl() {
		if (imgBl == null) {
			imgBl = createImageOfUI("bl");
		}
	}

	public static void createImgZl() {
		if (imgZl == null) {
			imgZl = createImageOfUI("zl");
		}
	}

	public static void createSkillFrameImg() {
		if (imgSkillFrame == null) {
			imgSkillFrame = createImageOfUI("skillframe");
		}
	}

	public static void createAnimiTombStone() {
		if (animiTombStone == null) {
			animiTombStone = createAnimiInfo("tombstone");
		}
	}

	public static void createAnimiMoneyBag() {
		if (animiMoneyBag == null) {
			animiMoneyBag = createAnimiInfo("moneybag");
		}
	}

	public static AnimiInfo getAnimiMoneyBag() {
		createAnimiMoneyBag();
		return animiMoneyBag;
	}

	/** The recharge buttons are cut from the same sheet as the recharge screens. */
	public static void createImgrecharge() {
		if (imgRecharge == null) {
			imgRecharge = createImageOfUI("recharge");
		}
	}

	public static void createHelpFontImg() {
		if (imgHelpFont == null) {
			imgHelpFont = createImageOfUI("helpfont");
		}
	}

	public static void cleanHelpFontImg() {
		imgHelpFont = null;
	}

	/** The loot-assignment words and icons of OpenBox and the assign box of SmallLine. */
	public static void createImageZiTi1() {
		if (imgZiTi1 == null) {
			imgZiTi1 = createImageOfUI("ziti1");
		}
	}

	/** Takes the large skill icon size from the icon of an unknown skill, when there is one. */
	public static void createSkillIconImgB() {
		// If the placeholder is missing, SKILL_ICON_B_WH keeps its current value.
		Image img = createImage("skill/large", -1);
		if (img != null) {
			SKILL_ICON_B_WH = new int[] { img.getWidth(), img.getHeight() };
		}
	}

	// ------------------------------------------------------------ drawing helpers

	private static void drawModule(Graphics g, Image img, short[] m, int x, int y) {
		HighGraphics.drawImage(g, img, x, y, m[0], m[1], m[2], m[3]);
	}

	private static void drawModule(Graphics g, Image img, short[] m, int x, int y, int anchor) {
		HighGraphics.drawImage(g, img, x, y, m[0], m[1], m[2], m[3], anchor);
	}

	/** Draws a region inside the clip the caller set, then gives that clip back. */
	private static void drawInClip(Graphics g, Image img, int x, int y, int clipX, int clipY,
			int clipW, int clipH) {
		// The caller's clip is saved, intersected with the target box, and restored even when
		// nothing is drawn.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int x1 = Math.max(x, cx);
		int y1 = Math.max(y, cy);
		int x2 = Math.min(x + clipW, cx + cw);
		int y2 = Math.min(y + clipH, cy + ch);
		if (x2 > x1 && y2 > y1) {
			g.setClip(x1, y1, x2 - x1, y2 - y1);
			// The image is shifted so that its point (clipX, clipY) lands on (x, y). For x 100 and
			// clipX 22, the image is drawn at 78.
			g.drawImage(img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Full-screen background of the login and role screens. */
	public static void drawBack(Graphics g) {
		HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, UIUtil.COLOR_BACK_2);
	}

	/**
	 * 封面底图. The cover is loaded on first use, since the cover screen comes before the main
	 * menu creates it; withLogo adds the logo at the top (main menu and board).
	 */
	public static void drawCover(Graphics g, boolean withLogo) {
		createCoverImage();
		// A clip left narrow by an earlier draw, such as drawShadowFrame, would otherwise cut the
		// cover.
		HighGraphics.clipScreen(g);
		g.drawImage(imgCover, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (withLogo) {
			createLogoImg();
			drawLogo(g);
		}
	}

	public static void drawLogo(Graphics g) {
		HighGraphics.drawImage(g, imgLogo, Consts.HALF_SW, LOGO_Y, 0, 0, imgLogo.getWidth(),
				imgLogo.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	/** Bordered frame: a light outer line and a dark inner line, inside left untouched. */
	public static void drawSkillFrame(Graphics g, int x, int y, int w, int h) {
		HighGraphics.drawRect(g, x, y, w - 1, h - 1, 0xC0B8AC);
		// The inner line sits 1 px inside the outer one. The fill variants start at x + 2 so they
		// cover neither line.
		HighGraphics.drawRect(g, x + 1, y + 1, w - 3, h - 3, 0x35243E);
	}

	public static void drawSkillFrame(Graphics g, int x, int y, int w, int h, int fillColor) {
		// The fill goes first so that the frame lines stay on top of it.
		HighGraphics.fillRect(g, x + 2, y + 2, w - 4, h - 4, fillColor);
		drawSkillFrame(g, x, y, w, h);
	}

	public static void drawSkillFrame(Graphics g, int x, int y, int w, int h, int fillColor, int alpha) {
		UIUtil.drawShadowFrame(g, x + 2, y + 2, w - 4, h - 4, fillColor, alpha);
		drawSkillFrame(g, x, y, w, h);
	}

	/** HUD bar behind the skill buttons and the experience bar. */
	public static void drawSkillFrameImg(Graphics g) {
		HighGraphics.drawImage(g, imgSkillFrame, 0, Consts.SCREEN_H, 0, 0, imgSkillFrame.getWidth(),
				imgSkillFrame.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
	}

	public static void drawSelectedRect(Graphics g, int x, int y, int w, int h) {
		HighGraphics.drawRect(g, x, y, w - 1, h - 1, UIUtil.COLOR_SELECT);
		HighGraphics.drawRect(g, x + 1, y + 1, w - 3, h - 3, UIUtil.COLOR_SELECT);
	}

	/** Dark translucent box: imgAlpha tiled over the area. */
	public static void drawShadowFrame(Graphics g, int x, int y, int w, int h) {
		// The clip is left on this area afterwards. Tiles are 16 px apart, so a width of 40 places
		// tiles at 0, 16 and 32, and the last is cut at 40.
		g.setClip(x, y, w, h);
		for (int i = 0; i < w; i += ALPHA_WH) {
			for (int j = 0; j < h; j += ALPHA_WH) {
				g.drawImage(imgAlpha, x + i, y + j, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** dir 0 up, 1 down, 2 left, 3 right; x, y is the top left. */
	public static void drawArrow(Graphics g, int dir, int x, int y) {
		// dir must be 0..3, because LOGIN_MODULES[4] is the round arrow.
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_ARROW + dir], x, y);
	}

	/** The left arrow ends at leftX, the right one starts at rightX. */
	public static void drawRoundArrows(Graphics g, int leftX, int y, int rightX) {
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_ROUND_LEFT], leftX, y, Graphics.TOP | Graphics.RIGHT);
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_ROUND_RIGHT], rightX, y);
	}

	public static void drawTeamCaptain(Graphics g, int x, int y) {
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_CAPTAIN], x, y);
	}

	/** Soft-key labels in frames at the bottom corners, as on the cover: 选择 and 返回. */
	public static void drawButtons(Graphics g) {
		drawSoftKeys(g, LOGIN_SOFT_SELECT);
	}

	/** As drawButtons with 确定 on the left key. */
	public static void drawButtonsOK(Graphics g) {
		drawSoftKeys(g, LOGIN_SOFT_OK);
	}

	private static void drawSoftKeys(Graphics g, byte left) {
		// Each 49 x 13 label sits 2 px inside its 53 x 17 frame. Both frames are drawn without a
		// fill, so the labels stay visible.
		drawModule(g, imgLogin, LOGIN_MODULES[left], 5, Consts.SCREEN_H - 16);
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_SOFT_BACK], Consts.SCREEN_W - 49 - 5, Consts.SCREEN_H - 16);
		drawSkillFrame(g, 3, Consts.SCREEN_H - 18, 53, 17);
		drawSkillFrame(g, Consts.SCREEN_W - 49 - 7, Consts.SCREEN_H - 18, 53, 17);
	}

	/** The small buttons sit centred on a corner point of a box. */
	public static void drawButtonOK(Graphics g, int x, int y) {
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_BUTTON_OK], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawButtonCancel(Graphics g, int x, int y) {
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_BUTTON_CANCEL], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawButtonBack(Graphics g, int x, int y) {
		drawModule(g, imgLogin, LOGIN_MODULES[LOGIN_BUTTON_BACK], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	// --- skill tree links (lines; the tree is drawn turned, rows run left to right)
	private static final int[] LINK_COLOR = { 0xFDC363, 0x6D6875 };

	/** Link of length len to the right of x, y; state 0 learned, 1 not. */
	public static void drawArrowDown(Graphics g, int state, int x, int y, int len) {
		drawLink(g, state, x, y, len, 0);
	}

	/** Diagonal link going up and right by len. */
	public static void drawArrowRightDown(Graphics g, int state, int x, int y, int len) {
		drawLink(g, state, x, y, len, -1);
	}

	/** Diagonal link going down and right by len. */
	public static void drawArrowLeftDown(Graphics g, int state, int x, int y, int len) {
		drawLink(g, state, x, y, len, 1);
	}

	private static void drawLink(Graphics g, int state, int x, int y, int len, int dy) {
		HighGraphics.clipScreen(g);
		g.setColor(LINK_COLOR[state]);
		int ex = x + len;
		// dy 0 draws a horizontal link, -1 rises and 1 falls by len. The second line one pixel
		// lower makes the link 2 px thick.
		int ey = y + len * dy;
		g.drawLine(x, y, ex, ey);
		g.drawLine(x, y + 1, ex, ey + 1);
		// Arrow head at the far end.
		g.drawLine(ex, ey, ex - 3, ey - 3);
		g.drawLine(ex, ey + 1, ex - 3, ey + 4);
	}

	// --- digits

	/** One digit 0..9 of type (0 加大金字, 1 加大黑字, 2 金字, 3 黑字, 4, 5). */
	public static void drawShuzi(Graphics g, int type, int digit, int x, int y) {
		// digit must be 0..9, since x 60 onward holds the signs.
		HighGraphics.drawImage(g, imgNumBig, x, y, digit * SHUZI_W, type * WH_SHUZI[1], SHUZI_W, WH_SHUZI[1]);
	}

	/** Returns the x after the sign cell. */
	public static int drawNeg(Graphics g, int type, int x, int y) {
		HighGraphics.drawImage(g, imgNumBig, x, y, NEG_X, type * WH_SHUZI[1], SHUZI_W, WH_SHUZI[1]);
		return x + WH_SHUZI[0];
	}

	/** Returns the x after the slash and its gap. */
	public static int drawSplash(Graphics g, int type, int x, int y) {
		HighGraphics.drawImage(g, imgNumBig, x, y, SPLASH_X, type * WH_SHUZI[1], SPLASH_W, WH_SHUZI[1]);
		// A 3 px slash plus a 1 px gap advances by 4, not 7.
		return x + SPLASH_W + 1;
	}

	public static void drawPercent(Graphics g, int type, int x, int y) {
		HighGraphics.drawImage(g, imgNumBig, x, y, PERCENT_X, type * WH_SHUZI[1], SHUZI_W, WH_SHUZI[1]);
	}

	public static void drawColon(Graphics g, int type, int x, int y) {
		HighGraphics.drawImage(g, imgNumBig, x, y, COLON_X, type * WH_SHUZI[1], COLON_W, WH_SHUZI[1]);
	}

	/** "+" in the first digit style; returns the x after it. */
	public static int drawPlus(Graphics g, int x, int y) {
		HighGraphics.drawImage(g, imgNumBig, x, y, PLUS_X, 0, SHUZI_W, WH_SHUZI[1]);
		return x + WH_SHUZI[0];
	}

	/** Small number from x rightwards, 6 px a digit; style 0 or 1 picks the colour. */
	public static void drawNum(Graphics g, int style, int n, int x, int y) {
		int len = Util.getIntLength(n);
		for (int i = len - 1; i >= 0; i--) {
			// Cells are filled from the right, lowest digit first. If 305 gets three cells, 5
			// lands at x + 12, 0 at x + 6 and 3 at x.
			HighGraphics.drawImage(g, imgNum, x + i * NUM_W, y, n % 10 * NUM_W, style * NUM_H, NUM_W, NUM_H);
			n /= 10;
		}
	}

	/** Role-creation digits from x rightwards. */
	public static void drawNumImg(Graphics g, int n, int x, int y) {
		int len = Util.getIntLength(n);
		for (int i = len - 1; i >= 0; i--) {
			HighGraphics.drawImage(g, imgNumImg, x + i * NUMIMG_W, y, n % 10 * NUMIMG_W, 0, NUMIMG_W, NUMIMG_H);
			n /= 10;
		}
	}

	/** Coin amount ending at rightX in drawShuzi type style; returns the left edge of the digits. */
	public static int drawRewardMoney(Graphics g, int value, int rightX, int y, int style) {
		return UIUtil.drawShuziRight(g, style, value, rightX, y) + WH_SHUZI[0];
	}

	/**
	 * Battle reward ending at x with its sign in front: types 2 (lost exp) and 5 (lost score) are
	 * losses, the others (0 exp, 3 credit, 4 arena score) gains.
	 */
	public static void drawRoundRewardNum(Graphics g, int type, int value, int x, int y) {
		int left = UIUtil.drawShuziRight(g, 0, value, x, y);
		if (type == 2 || type == 5) {
			drawNeg(g, 0, left, y);
		} else {
			drawPlus(g, left, y);
		}
	}

	/**
	 * Floating combat number centred on x: a sign cell and the digits of the row picked by what
	 * was hit (roleType 0 monster, 1 self, 2 other player), a heal (value below 0), a special hit
	 * or MP (kind 1). It keeps inside the clip the caller set.
	 */
	public static void drawAttackNum(Graphics g, int roleType, int kind, int value, boolean isDs, int x, int y) {
		int row;
		// MP takes priority, then a heal, then a special hit, and only then whoever was hit.
		if (kind == 1) {
			row = ATTACK_ROW_MP;
		} else if (value < 0) {
			row = ATTACK_ROW_HEAL;
		} else if (isDs) {
			row = ATTACK_ROW_CRITICAL;
		} else if (roleType == 1) {
			row = ATTACK_ROW_SELF;
		} else if (roleType == 2) {
			row = ATTACK_ROW_PLAYER;
		} else {
			row = ATTACK_ROW_MONSTER;
		}
		int rowY = row * ATTACK_ROW_H;
		// The digits are drawn from the magnitude; only the row shows that the value was a heal.
		int n = value < 0 ? -value : value;
		int len = Util.getIntLength(n);
		// The width covers the sign cell plus len digits. For len 3 that is 4 * 11 = 44, so left
		// is x - 22.
		int left = x - (len + 1) * ATTACK_W / 2;
		drawInClip(g, imgAttackNum, left, y, 0, rowY, ATTACK_W, ATTACK_SIGN_H);
		for (int i = len; i >= 1; i--) {
			// The strip holds 1..9 then 0 from x 11.
			int index = (n % 10 + 9) % 10;
			drawInClip(g, imgAttackNum, left + i * ATTACK_W, y, index * ATTACK_W + ATTACK_W, rowY, ATTACK_W, ATTACK_H);
			n /= 10;
		}
	}

	/** Label for missOrDs 1, centred on x; the same whoever was hit. */
	public static void drawHit(Graphics g, int roleType, int x, int y) {
		drawInClip(g, imgAttackNum, x - ATTACK_HIT[2] / 2, y, ATTACK_HIT[0], ATTACK_HIT[1], ATTACK_HIT[2], ATTACK_HIT[3]);
	}

	/** Label for missOrDs 2, centred on x. */
	public static void drawBR(Graphics g, int roleType, int x, int y) {
		drawInClip(g, imgAttackNum, x - ATTACK_BR[2] / 2, y, ATTACK_BR[0], ATTACK_BR[1], ATTACK_BR[2], ATTACK_BR[3]);
	}

	/** Hurt flash frame hurtTime (0..2) centred on x, y. */
	public static void drawHurt(Graphics g, int hurtTime, int x, int y) {
		HighGraphics.drawImage(g, imgHit, x, y, hurtTime * HIT_W, 0, HIT_W, HIT_H, Graphics.HCENTER | Graphics.VCENTER);
	}

	// --- small words and labels

	public static void drawSmallFonts(Graphics g, int index, int x, int y) {
		drawModule(g, imgSmallFont, SMALLFONT_MODULES[index], x, y);
	}

	public static void drawSmallFonts(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		HighGraphics.drawImage(g, imgSmallFont, x, y, clipX, clipY, clipW, clipH);
	}

	public static void drawLv(Graphics g, int x, int y) {
		drawModule(g, imgSmallFont, SMALLFONT_LV, x, y);
	}

	/** Badge in the item colour with the grade number in it. */
	public static void drawEquipGradeImage(Graphics g, int grade, int color, int x, int y) {
		HighGraphics.drawImage(g, imgSmallFont, x, y, color * GRADE_W, GRADE_Y, GRADE_W, GRADE_H);
		int len = Util.getIntLength(grade);
		// The number is centred in the 20 px badge. Grade 12 is two 7 px cells, so it starts at x
		// + 3; vertically it starts at y + 5.
		UIUtil.drawShuzi(g, 0, grade, x + (GRADE_W - len * WH_SHUZI[0]) / 2, y + (GRADE_H - WH_SHUZI[1]) / 2);
	}

	public static void drawStringImg(Graphics g, int index, int x, int y, int anchor) {
		drawModule(g, imgString, STRING_MODULES[index], x, y, anchor);
	}

	/** race 0 中立, 1 联盟, 2 部落. */
	public static void drawRoleRace(Graphics g, int race, int x, int y, int anchor) {
		drawModule(g, imgString, STRING_MODULES[STRING_RACE + race], x, y, anchor);
	}

	/** prof 1..5 as in Ability.PROF_*. */
	public static void drawRoleProf(Graphics g, int prof, int x, int y, int anchor) {
		drawModule(g, imgString, STRING_MODULES[STRING_PROF + prof - 1], x, y, anchor);
	}

	public static void drawRoleSex(Graphics g, int sex, int x, int y, int anchor) {
		drawModule(g, imgString, STRING_MODULES[STRING_SEX + sex], x, y, anchor);
	}

	/** NPC race icon, a portrait cell of the row after the player heads. */
	public static void drawRace(Graphics g, int x, int y, int race) {
		// x is race * 21 on the NPC row at y 80.
		HighGraphics.drawImage(g, imgHead, x, y, race * HEAD_W, HEAD_NPC_ROW * HEAD_H, HEAD_W, HEAD_H);
	}

	/** camp = race - 1: 0 联盟, 1 部落, -1 中立. */
	public static void drawWarCampIcon(Graphics g, int x, int y, int camp) {
		// Any camp other than 0 or 1 draws the neutral icon. All three images must already be
		// loaded.
		Image img;
		if (camp == 0) {
			img = imgLm;
		} else if (camp == 1) {
			img = imgBl;
		} else {
			img = imgZl;
		}
		HighGraphics.drawImage(g, img, x, y, 0, 0, img.getWidth(), img.getHeight());
	}

	public static void drawStringUseStrokes(Graphics g, String s, int x, int y, int color, int strokeColor, int stroke) {
		HighGraphics.clipScreen(g);
		g.setColor(strokeColor);
		// Stroke s draws (2s + 1)^2 - 1 offset copies, 8 for s = 1. They go first so the main text
		// ends up on top.
		for (int dx = -stroke; dx <= stroke; dx++) {
			for (int dy = -stroke; dy <= stroke; dy++) {
				if (dx != 0 || dy != 0) {
					g.drawString(s, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawWen(Graphics g, int x, int y) {
		HighGraphics.drawImage(g, imgWen, x, y, 0, 0, imgWen.getWidth(), imgWen.getHeight(),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Word of imgFontBag in its normal look. */
	public static void drawFontBag(Graphics g, int word, int x, int y, int anchor) {
		HighGraphics.drawImage(g, imgFontBag, x, y, FONTBAG_NORMAL * FONTBAG_W, word * FONTBAG_H, FONTBAG_W,
				FONTBAG_H, anchor);
	}

	/** One clip per word; variant 1 normal, 0 selected. */
	public static ClipImage[] getClipImagesOfFontBag(int[] words, int variant) {
		ClipImage[] cis = new ClipImage[words.length];
		for (int i = 0; i < words.length; i++) {
			ClipImage ci = new ClipImage();
			ci.img = imgFontBag;
			// Variant 0 (selected) reads from x 0, variant 1 (normal) from x 40.
			ci.rect = new Rectangle(variant * FONTBAG_W, words[i] * FONTBAG_H, FONTBAG_W, FONTBAG_H);
			cis[i] = ci;
		}
		return cis;
	}

	/** Battle-over banner centred on the screen. */
	public static void drawRoundOver(Graphics g, int y) {
		drawModule(g, imgFontBag, FONTBAG_ROUND_OVER, Consts.HALF_SW, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawRoundPromptImg(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		HighGraphics.drawImage(g, roundPromptImg, x, y, clipX, clipY, clipW, clipH);
	}

	/** Pick-up prompt centred on x (the path used where the clipped draw is avoided). */
	public static void drawPickUpTip(Graphics g, int x, int y) {
		HighGraphics.drawImage(g, imgPickupTip, x, y, 0, 0, imgPickupTip.getWidth(), imgPickupTip.getHeight(),
				Graphics.TOP | Graphics.HCENTER);
	}

	/** Frame of a 5-frame selection strip, centred on x, y. */
	public static void drawAnimiSelect(Graphics g, Image img, int frame, int x, int y) {
		// Frame width is the image width / 5. For a 100 px strip, frame 3 is read from x 60.
		int w = img.getWidth() / SELECT_FRAMES;
		HighGraphics.drawImage(g, img, x, y, frame * w, 0, w, img.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawHelpFont(Graphics g, int index, int x, int y) {
		// Index 7 is read from (48, 12), the third cell of the second row.
		HighGraphics.drawImage(g, imgHelpFont, x, y, index % HELP_COLS * HELP_W, index / HELP_COLS * HELP_H, HELP_W,
				HELP_H);
	}

	/** Point marker index centred on x, y. */
	public static void drawPoint(Graphics g, int index, int x, int y) {
		// Marker 2 is read from x 10, y 72.
		HighGraphics.drawImage(g, imgHelpFont, x, y, index * POINT_WH, POINT_Y, POINT_WH, POINT_WH,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/** which: 0 需求, 1 随意, 2 放弃, 3 放弃投票, 4 发送, 5 放弃, 6 and 7 the assign box words. */
	public static void drawAssignFont(Graphics g, int x, int y, int which) {
		createImageZiTi1(); // the battle's loot box can come before any world box loaded it
		// Word 5 is read from (24, 12).
		HighGraphics.drawImage(g, imgZiTi1, x, y, which % ASSIGN_COLS * ASSIGN_W, which / ASSIGN_COLS * ASSIGN_H,
				ASSIGN_W, ASSIGN_H);
	}

	public static void drawAssignIcon(Graphics g, int x, int y, int which) {
		createImageZiTi1();
		// Icon i is read from x i * 12 on the row below the words.
		HighGraphics.drawImage(g, imgZiTi1, x, y, which * ASSIGN_ICON_WH, ASSIGN_ICON_Y, ASSIGN_ICON_WH,
				ASSIGN_ICON_WH);
	}
}
