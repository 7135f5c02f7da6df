/*
 * Draws a single shared help overlay: a darkened screen with help-font labels at fixed spots,
 * white leader lines with end points, and a close prompt that starts blinking after a delay. With
 * no guide attached, it first paints the skill frame, experience bar, skill buttons and a box
 * module beneath the overlay. With a guide attached, that backdrop is skipped and the key press
 * hands control back to the guide. init must run before paint so the help font images exist, and
 * close frees them again.
 */
package activity.system;

import activity.Activity;

import adapter.SkillsList;

import com.morefuntek.MainController;

import common.Consts;

import data.Ability;

import game.GameController;
import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiInfo;

import tool.HighGraphics;

public class HelpScreen extends Activity {

	private static HelpScreen instance;

	private PlayerGuide guide;

	private boolean show;
	private int time;
	private byte waitTime;

	// each entry: x, y, help font index
	private short[][] drawPosition = {
			{125,4,0},
			{125,18,1},
			{43,35,2},
			{14,56,3},
			{295,85,4},
			{83,173,5},
			{209,46,6},
			{224,73,7},
			{196,165,8},
			{124,142,9},
			
			{107,44,10},
			{107,58,11},
			{107,72,12},
			{107,86,13},
			{107,100,14},
			{107,114,15},
			
			{6,168,16},
			{241,168,17},
			{83,159,18},
			{88,128,19},
			{83,187,19},
			{88,44,20},
			{88,58,21},
			{88,72,22},
			{88,100,23},
			{88,86,24},
			{88,114,25},
			{119,173,26},
			{6,155,27},
			{278,154,28},
			{88,142,29},
	};
	// each entry: point count, point style, then x/y pairs of the polyline
	private short[][] line_pos = { { 2, 0, 18, 21, 18, 53 },
			{ 3, 0, 29, 10, 29, 41, 39, 41 }, { 2, 2, 89, 13, 120, 13 },
			{ 2, 2, 89, 23, 120, 23 }, { 3, 0, 259, 23, 259, 51, 247, 51 },
			{ 3, 0, 283, 46, 283, 78, 274, 78 }, { 2, 0, 306, 59, 306, 76 },
			{ 1, 2, 83, 49 }, { 1, 2, 83, 63 }, { 1, 2, 83, 77 },
			{ 1, 2, 83, 91 }, { 1, 2, 83, 105 }, { 1, 2, 83, 119 },
			{ 1, 2, 83, 133 }, { 1, 2, 83, 147 },
			{2, 1, 7, 226, 7, 181}, {2, 1, 96, 215, 96, 200},
			{2, 1, 212, 230, 212, 180},{2, 1, 313, 232, 313, 181}
			};

	/**
	 * Builds the instance lazily. After close() the next call creates a fresh one, so init() must
	 * be called again before painting.
	 */
	public static HelpScreen getIns() {
		if (instance == null) {
			instance = new HelpScreen();
		}
		return instance;
	}

	public static void close() {
		ImagesUtil.cleanHelpFontImg();
		instance = null;
	}

	public void setGuide(PlayerGuide guide) {
		this.guide = guide;
	}

	@Override
	public void doing() {
		// For 5000 ms after init the prompt stays hidden. After that, every third frame toggles
		// show, so the close prompt blinks.
		if (time > 0) {
			time -= MainController.intervalTime;
			if (time < 0) {
				time = 0;
			}
		} else {
			waitTime++;
			if (waitTime == 3) {
				waitTime = 0;
				show = !show;
			}
		}
	}

	@Override
	public void init() {
		ImagesUtil.createHelpFontImg();
		time = 5000;
		waitTime = 0;
		show = false;
	}

	@Override
	public void keyPressed(int key) {
		// With a guide attached, the key moves the guide on to its profession tip. Otherwise the
		// screen tears itself down and clears needHideMenuBox.
		if (key == 22) {
			if (guide != null) {
				guide.changeFlag(PlayerGuide.FLAG_PROF_DESC);
			} else {
				destroy();
				GameController.needHideMenuBox = false;
			}
		}
	}

	@Override
	public void destroy() {
		close();
		super.destroy();
	}

	@Override
	public void paint(Graphics g) {
		if (guide == null) {
			ImagesUtil.drawSkillFrameImg(g);
			RoleHero hero = RoleContainer.getIns().getHero();
			AnimiInfo box = ImagesUtil.animiBox;
			Ability abt=hero.getAbility();
			int maxexpw = 143;
			int expw;
			// Above 10,000,000 both values are shifted right by 7 so the product with 143 stays
			// small. For example, exp 20,000,000 and nextExp 40,000,000 give 156250*143/312500 =
			// 71 pixels of bar.
			if(abt.exp>10000000){
				expw=((abt.exp>>7)*maxexpw/(abt.nextExp>>7));
			}else{				
				expw=(abt.exp*maxexpw/abt.nextExp);
			}
			HighGraphics.fillRect(g, 49, 310, expw, 1, 0xBAB083);
			HighGraphics.fillRect(g, 49, 311, expw, 3, 0x9A2EEA);
			HighGraphics.fillRect(g, expw + 49, 312, 1, 1, 0x9A2EEA);
			HighGraphics.fillRect(g, 49, 314, expw, 1, 0xBAB083);
			SkillsList.getInstance().drawSkillButtons(g);
			box.drawModule(g, 1, Consts.SCREEN_H - 20, 77);
		}
		UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x00,
				0x99);
		for (int i = 0; i < drawPosition.length; i++) {
			ImagesUtil.drawHelpFont(g, drawPosition[i][2], drawPosition[i][0],
					drawPosition[i][1]);
		}
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xFFFFFF);
		// Each entry draws its end point at the first pair, then count-1 segments.
		// {3,0,29,10,29,41,39,41} gives a point at (29,10) and lines to (29,41) and (39,41), while
		// a count of 1 draws only the point.
		for (int i = 0; i < line_pos.length; i++) {
			short[] temp = line_pos[i];
			int tempX = temp[2];
			int tempY = temp[3];
			ImagesUtil.drawPoint(g, temp[1], tempX, tempY);
			// Restores the full-screen clip before the lines of this entry are drawn.
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			for (int j = 0; j < temp[0] - 1; j++) {
				int nextX = temp[j * 2 + 4];
				int nextY = temp[j * 2 + 4 + 1];
				g.drawLine(tempX, tempY, nextX, nextY);
				tempX = nextX;
				tempY = nextY;
			}
		}
		if (show) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			UIUtil.drawTraceString(g, "关闭", 4, Consts.SCREEN_W - 5,
					Consts.SCREEN_H - 5, 0xC1FFB1, 0x3D82, 40);
		}
	}

}
