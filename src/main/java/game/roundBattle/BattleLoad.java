/*
 * Runs the loading screen shown before a round battle. init() resets the map layout, progress bar
 * and slide positions and builds the VS images. doing() is then called each tick to advance
 * loading and animation, and paint() draws the current state. Once progress reaches 15, the two VS
 * halves slide in from opposite edges until they meet, and the screen then flashes red for one
 * tick. Past 45 a full-screen shade fades in, and doing() reports completion when the shade is
 * opaque and progress is 50.
 */
package game.roundBattle;

import common.Consts;

import control.ProgressBar;

import data.Ability;
import data.map.MapLayout;
import data.mirror.PlayerShow;
import data.roundBattle.BattleInfo;

import game.RoleContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorrarix.RoundHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.RoleAnimi;

import tool.Util;

public class BattleLoad {

	/** 战斗信息 */
	BattleInfo info;

	/** 背景图 */
	Image backLImg;
	/** 背景图 */
	Image backRImg;
	/** VS图 */
	Image vsImg;

	/**
	 * Left edge of the left VS half and left edge of the right half; both start off-screen and
	 * move 15 pixels toward each other per tick.
	 */
	int lx;
	int rx;
	/**
	 * Opacity of the closing fade, from 0 to 255; doing() signals completion only at exactly 255.
	 */
	int alpha;

	boolean drawVS;
	boolean drawWind;
	byte currentIndex;

	public void setInfo(BattleInfo info) {
		this.info = info;
	}

	private void createImage() {
		backLImg = ImagesUtil.createImageOfUI("beijing");
		vsImg = ImagesUtil.createImageOfUI("VS");
		// Transform 2 is the MIDP mirror transform, so the right background is the left one
		// flipped horizontally.
		backRImg = Image.createImage(backLImg, 0, 0, backLImg.getWidth(), backLImg.getHeight(), 2);
	}

	/**
	 * Clip widths of the left and right VS slices: the left slice shows the first 48 columns of
	 * the VS image and the right slice the next 32.
	 */
	byte[] width = { 48, 32 };

	/** 红色闪屏 */
	boolean shine = false;

	/**
	 * Releases the images; init() must run again before paint() uses them.
	 */
	void clean() {
		this.backLImg = null;
		this.vsImg = null;
		this.backRImg = null;
	}

	/**
	 * Requires setInfo() to have been called first, because the battle roles come from info.
	 */
	void init() {
		MapLayout.getInstance().setMapDescName(RoundHandler.getMapName());
		MapLayout.getInstance().clean();
		MapLayout.getInstance().getElements().clean();
		// 小地图处理
		MapLayout.getInstance().setDownloadStep((byte) 0, null);
		RoleContainer.getIns().getHero();
		// 透明
		alpha = 0;
		// 定义显示VS
		drawVS = false;
		// 导航Wind动态
		drawWind = true;
		// 闪屏
		shine = false;

		// Start fully off-screen: the left half's right edge is at lx + 48 = -60, and rx is 60
		// pixels past the right edge.
		lx = -60 - width[0];
		rx = Consts.SCREEN_W + 60;

		// 初始化进度条
		ProgressBar.getInstance().init(50, Consts.SCREEN_W - 220);
		// The bar's temporary limit starts at 2 and is raised in doing() as the map download step
		// advances.
		ProgressBar.getInstance().setTempMax(2);

		// 生成图片
		createImage();

		// 初始化战斗人物
		Battle.getIns().initRoles(info.getRoles());
	}

	boolean doing() {
		ProgressBar pb = ProgressBar.getInstance();
		pb.doing();
		MapLayout.getInstance().doing();
		// Map download steps 1 to 7 raise the bar's temporary limit from 15 up to 50; any other
		// step leaves it unchanged.
		byte downloadstep = MapLayout.getInstance().getDownloadStep();
		// 进度到15时开始显示VS
		if (pb.getLoadDick() == 15) {
			drawVS = true;
		}
		// 先设定好临时进度条
		if (downloadstep == 1) {
			pb.setTempMax(15);
		} else if (downloadstep == 2) {
			pb.setTempMax(25);
		} else if (downloadstep == 3) {
			pb.setTempMax(30);
		} else if (downloadstep == 4) {
			pb.setTempMax(35);
		} else if (downloadstep == 5) {
			pb.setTempMax(40);
		} else if (downloadstep == 6) {
			pb.setTempMax(45);
		} else if (downloadstep == 7) {
			pb.setTempMax(50);
		}
		// 45以后开始全屏渐变
		if (pb.getLoadDick() > 45) {
			// alpha climbs by 7 per tick: 36 ticks give 252 and the next gives 259. The tick after
			// that clamps it to 255, which the completion test needs exactly.
			if (alpha < 255)
				alpha += 7;
			else if (alpha > 255)
				alpha = 255;
		}
		// 全部完成
		if (alpha == 255 && pb.getLoadDick() == 50) {
			return true;
		}
		if (drawVS) {

			// 导航Wind动态
			if (shine) {
				// The red flash set when the halves meet is cleared on the following tick, so it
				// shows for a single frame.
				shine = false;
			}
			if (drawWind) {
				// The gap closes by 30 pixels per tick until the left half's right edge (lx + 48)
				// reaches rx; meanwhile currentIndex cycles from 0 to 3.
				if (lx + width[0] < rx) {
					lx += 15;
					rx -= 15;
					currentIndex++;
					if (currentIndex == 4) {
						currentIndex = 0;
					}
				} else {
					drawWind = false;
					shine = true;
				}
			}
		}
		return false;
	}

	/**
	 * Drawing order matters: black background, both side lists, VS halves and red flash, progress
	 * bar, then the fade shade on top of everything.
	 */
	void paint(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0);
		g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// 左人名
		drawLeftRoleName(g);
		// 右人名
		drawRightRoleName(g);
		// 画VS图
		if (drawVS) {
			drawLeft(g);
			drawRight(g);
			// 画闪屏
			if (shine) {
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.setColor(0xff0000);
				g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			}
		}
		// 画进度条
		int y = Consts.SCREEN_H - 66;
		ProgressBar.getInstance().drawLoad(g, y);
		// 当场景准备好时开始VS全屏渐变
		if (alpha > 0)
			UIUtil.drawShadowFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0, alpha);
	}

	/**
	 * 己方人物昵称
	 */
	void drawLeftRoleName(Graphics g) {
		// Rows stack upward from just above mid-screen, each tempH + 2 high, where tempH is the
		// font height but at least 25.
		int y = Consts.HALF_SH - 10 - Util.fontHeight;
		int tempH;
		if (Util.fontHeight > 25) {
			tempH = Util.fontHeight;
		} else {
			tempH = 25;
		}
		int max = 0;
		for (int i = Battle.getIns().leftPos.length - 1; i >= 0; i--) {
			BattleRole opp = info.getRoles()[Battle.getIns().leftPos[i]];
			if (opp.combatType == 0)
				max++;
		}
		// With more than four players the first row moves down so the list also extends below; six
		// players at tempH 25 shift it by 50.
		if (max > 4) {
			y = y + (max - 4) * tempH;
		}
		for (int i = Battle.getIns().leftPos.length - 1; i >= 0; i--) {
			BattleRole role = info.getRoles()[Battle.getIns().leftPos[i]];
			if (role.combatType == 0) {
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				PlayerShow opp = role.playerShow;
				String name = opp.mapPlayer.playerName;
				int inCol = Ability.getProfColor(opp.mapPlayer.prof);
				UIUtil.drawTraceString(g, name, 4, 35, y, inCol, 6311019);

				// The 20-pixel head is centred vertically on the text row.
				Ability.drawHead(g, opp.mapPlayer.race, opp.mapPlayer.gender, opp.head, 5, y + (Util.fontHeight - 20 >> 1));

				y -= tempH + 2;
			}
		}
	}

	/**
	 * 对方人物昵称
	 */
	void drawRightRoleName(Graphics g) {
		// More than four right-side roles whose first entry is a monster are shown grouped by
		// monster type instead of one row each.
		if (Battle.getIns().rightPos.length > 4 && info.getRoles()[Battle.getIns().rightPos[0]].combatType == 1) {
			// 怪人
			paintTeamBoss(g);
		} else {
			int y = Consts.HALF_SH + 20;
			int tempH;
			if (Util.fontHeight > 25) {
				tempH = Util.fontHeight;
			} else {
				tempH = 25;
			}
			for (int i = Battle.getIns().rightPos.length - 1; i >= 0; i--) {
				BattleRole role = info.getRoles()[Battle.getIns().rightPos[i]];
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				if (role.combatType == 0) {
					PlayerShow opp = role.playerShow;
					String name = opp.mapPlayer.playerName;
					int inCol = Ability.getProfColor(opp.mapPlayer.prof);
					UIUtil.drawTraceString(g, name, 4, Consts.SCREEN_W - 35, y, inCol, 6311019,
							Graphics.RIGHT | Graphics.TOP);
					Ability.drawHead(g, opp.mapPlayer.race, opp.mapPlayer.gender, opp.head, Consts.SCREEN_W - 31, y);
					y -= tempH + 3;
				} else if (role.combatType == 1) {
					// 怪物名称
					BattleRole monster = role;
					// A name or animation still downloading is requested again on each frame and
					// drawn once ready; the monster's row keeps its 30 pixels either way.
					if (monster.monsterName.isDownloaded()) {
						g.drawImage(monster.monsterName.getImg(), Consts.SCREEN_W - 73, y + 20 - 40, Graphics.RIGHT | Graphics.TOP);
					} else {
						monster.download();
					}
					// 怪物
					if (monster.animi != null) {
						RoleAnimi opp = (RoleAnimi) monster.animi;
						
						opp.drawRole(g, (byte) 1, (short) 0, Consts.SCREEN_W - 50, y + 20);
						y -= 30;
					} else {
						monster.download();
						y -= 30;
					}
				}

			}
		}
	}

	private void drawLeft(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int tempX = lx + width[0];
		// The left background ends at lx + 48, so it moves with the left VS slice, which is
		// clipped to a 48x40 window.
		g.drawImage(backLImg, tempX - backLImg.getWidth(), 120, Graphics.VCENTER | Graphics.LEFT);
		g.setClip(lx, 100, width[0], 40);
		g.drawImage(vsImg, lx, 120, Graphics.VCENTER | Graphics.LEFT);
	}

	private void drawRight(Graphics g) {
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.drawImage(backRImg, rx, 120, Graphics.VCENTER | Graphics.LEFT);
		g.setClip(rx, 100, width[1], 40);
		// Drawing the VS image 48 pixels left of rx and clipping to a 32-wide window shows only
		// its right part, so the two halves join when they meet.
		g.drawImage(vsImg, rx - width[0], 120, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * Grouping of the right side by monster ID, filled on the first paintTeamBoss() call: the
	 * distinct IDs, one position to draw per ID, and how many monsters share that ID.
	 */
	private int[] bossFirstPos;
	private int[] bossCounts;
	private boolean repeat;

	int boss;
	private int[] monsterIds = new int[8];
	private int index;

	/**
	 * 组队boss,客户端显示怪物样子
	 */
	private void paintTeamBoss(Graphics g) {
		if (boss == 0) {
			for (int i = 0; i < Battle.getIns().rightPos.length; i++) {
				for (int j = i + 1; j < Battle.getIns().rightPos.length; j++) {
					// An ID is recorded only at its last occurrence, because a later match skips
					// it. index ends as the number of distinct IDs, bounded by the 8-slot array.
					if (info.getRoles()[Battle.getIns().rightPos[i]].info2.getMonsterID() == info.getRoles()[Battle.getIns().rightPos[j]].info2
							.getMonsterID()) {
						repeat = true;
						break;
					}
				}
				if (!repeat) {
					monsterIds[index++] = info.getRoles()[Battle.getIns().rightPos[i]].info2.getMonsterID();
				}
				repeat = false;
			}
			bossFirstPos = new int[index];
			// 每种怪有多少只
			bossCounts = new int[index];
			for (int i = 0; i < index; i++) {
				for (int j = 0; j < Battle.getIns().rightPos.length; j++) {
					if (monsterIds[i] == info.getRoles()[Battle.getIns().rightPos[j]].info2.getMonsterID()) {
						// The inner loop visits every position, so bossFirstPos ends at the last
						// position holding the ID. For example, IDs 7, 7, 9 give positions 1 and 2
						// with counts 2 and 1.
						bossFirstPos[i] = j;
						bossCounts[i] = bossCounts[i] + 1;
					}
				}
			}
			boss = 1;
		}
		int y = Consts.SCREEN_H / 2 + 10;
		for (int i = 0; i < index; i++) {
			// 每种怪只画一个角色
			BattleRole role = info.getRoles()[Battle.getIns().rightPos[bossFirstPos[i]]];
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			BattleRole monster = role;
			// 怪物名称
			if (monster.monsterName.isDownloaded()) {
				g.drawImage(monster.monsterName.getImg(), Consts.SCREEN_W - 73, y - 25, Graphics.RIGHT | Graphics.TOP);
			} else {
				monster.download();
			}
			// 怪物
			if (monster.animi != null) {
				RoleAnimi opp = (RoleAnimi) monster.animi;
			
				opp.drawRole(g, (byte) 1, (short) 0, Consts.SCREEN_W - 50, y);
				// A type with several monsters gets a "*n" count beside its portrait; each type
				// takes a 60-pixel row.
				if (bossCounts[i] > 1) {
					g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
					g.setColor(0xffffff);
					g.drawString("*" + bossCounts[i], Consts.SCREEN_W - 20, y - 28, Graphics.TOP | Graphics.LEFT);
				}
				y = y + 60;
			} else {
				monster.download();
				y = y + 60;
			}
		}
	}
}
