/*
 * Runs the start-up and login flow as a state machine: flag picks the current screen, and doing(),
 * paint() and keyPressed() each dispatch on it. changeState switches screens and raises needInit,
 * so the next doing() runs init() once before the new screen's handler. The normal path is logo →
 * cover → (optional connection settings) → bind info → BBS → main menu. The check-version,
 * main-menu and roles-list screens are handled by their own helper objects. The state_connect
 * sub-state coordinates the connecting tip across key handling, frame updates and painting.
 * checkConnection handles timeouts by reconnecting in automatic mode or sending the player back to
 * the settings screen.
 */
package activity.system;

import activity.Activity;

import adapter.Adapters;
import adapter.TouchPanel;

import com.morefuntek.MainMidlet;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;
import control.line.ILineDraw;
import control.line.SmallLine;

import data.ClipImage;

import game.GameController;
import game.InteractiveTip;
import game.RoleContainer;
import game.events.EventManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;

import resource.DownloadImages;
import resource.HeroImages;
import resource.ImagesUtil;
import resource.MenuImages;
import resource.UIUtil;
import resource.animi.AnimiManager;
import resource.animi.AnimiModules;
import resource.animi.HeroAnimis;

import tool.HighGraphics;
import tool.MultiText;
import tool.RmsKeys;
import tool.RmsSetting;
import tool.Util;

/**
 * Singleton screen for everything before gameplay; it hands itself to SmallLine as the ILineDraw,
 * so SmallLine calls drawLine for each BBS title row.
 */
public class Welcome extends Activity implements ILineDraw {

	public static int account;
	public static String userID;

	/**
	 * Set both by getInstance and by the constructor, so a direct new Welcome() also becomes the
	 * shared instance.
	 */
	private static Welcome instance = null;
	public final static byte FLAG_CHECK_VERSION = 1;
	public final static byte FLAG_MAIN_MENU = 2;
	private final static byte FLAG_LOGO = 0;
	private final static byte FLAG_COVER = 8;
	private final static byte FLAG_BBS = 3;

	/**
	 * When true, entering FLAG_BBS opens the connection and requests the BBS; when false,
	 * changeState goes straight on to the main menu.
	 */
	private boolean firstStart = true;
	/**
	 * Static; raised by the constructor and by every changeState. While true, doing() calls init()
	 * instead of the current screen's handler, so each new state gets one init pass before it
	 * runs.
	 */
	private static boolean needInit = true;

	private final static byte FLAG_CONNECTSETTING = 4;
	private final static byte FLAG_BINDINFO = 5;
	private Image imgLogo;
	private boolean isQuery;
	/**
	 * While true, keyPressed sends every key to the shared tip box until it reports button 1, and
	 * paint draws that tip over whatever screen is shown.
	 */
	private boolean isTip;
	/**
	 * Separate from isTip: it marks a BBS article opened in the tip box, so only the BBS screen's
	 * own key handling closes it.
	 */
	private boolean isBBSTip;
	/**
	 * Counts paint calls on the cover screen from 0 to 4; the key prompts are drawn only while it
	 * is below 3, giving three visible frames out of every five.
	 */
	private byte coverTimer;
	/**
	 * Frame counter for the logo screen; doingLogo loads one group of resources at each value from
	 * 2 to 12 and leaves for the cover once the count passes 20.
	 */
	private short timeCount;

	/**
	 * True from sending a bind or BBS request until the login handler reports its reply; while
	 * set, those screens only show the connecting tip.
	 */
	private boolean isWait;
	private CheckVersion checkVersion;
	private MainMenu mainMenu;
	private RolesList rolesList;
	public final static byte FLAG_ROLES_LIST = 7;
	private boolean hasInitConnectSetting;// 是否有联网设置

	/**
	 * Highlighted row on the connection-settings screen, kept in 0..2 to index tips and
	 * stSettingTip: 0 high-speed, 1 normal, 2 automatic.
	 */
	private byte connectType;

	private ScrollText[] stSettingTip;
	private String[] tips = { "高 速", "普 通", "自 动", };
	private MultiText mtSetting3;
	private AnimiModules animi;

	/**
	 * Both quick flags are cleared by returnTo.
	 */
	private boolean quickEnter;// 快速进入游戏
	private boolean quickLogin;// 快速登陆用

	public Welcome() {
		instance = this;
		needInit = true;
	}

	public static Welcome getInstance() {
		if (instance == null) {
			instance = new Welcome();
		}
		return instance;
	}

	private void createImgLogo() {
		if (imgLogo == null) {
			imgLogo = ImagesUtil.createImage("image", "0");
		}
	}

	/**
	 * Clears the whole screen to black and draws the logo at the top-left corner of a centred
	 * 128-pixel square; on a 240x320 screen that corner is (56, 96). Only black is drawn until
	 * createImgLogo has loaded the image.
	 */
	public void drawLogo(Graphics g) {
		int logoX = 0;
		int logoY = 0;
		logoX = (Consts.SCREEN_W - 128) >> 1;
		logoY = (Consts.SCREEN_H - 128) >> 1;
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0);
		g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		if (imgLogo != null) {
			g.drawImage(imgLogo, logoX, logoY, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Records the old flag in lastFlag, switches flag and raises needInit, then does the entry
	 * work for the new state: it builds or reuses a screen helper, or opens the game connection
	 * and sends the bind or BBS request. Entering FLAG_BBS after the first start recurses into
	 * FLAG_MAIN_MENU, so lastFlag ends up as FLAG_BBS.
	 */
	public void changeState(byte flag) {
		if (Adapters.isIP4) {
			TouchPanel.state = 3;
			TouchPanel.touchNum = -1;
		}
		lastFlag = this.flag;
		this.flag = flag;
		needInit = true;
		if (flag == FLAG_CHECK_VERSION) {
			if (checkVersion == null) {
				checkVersion = new CheckVersion();
			}
			checkVersion.init();
		} else if (flag == FLAG_MAIN_MENU) {
			// The version checker is dropped once the main menu is reached, so a later
			// FLAG_CHECK_VERSION builds a fresh one.
			checkVersion = null;
			if (mainMenu == null) {
				mainMenu = new MainMenu();
			}
			mainMenu.init();
		} else if (flag == FLAG_ROLES_LIST) {
			if (rolesList == null) {
				rolesList = new RolesList();
			}
			rolesList.init();
		} else if (flag == FLAG_BBS) {
			isBBSTip = false;
			if (firstStart) {
				isWait = true;
				ConnPool.getGameConn().open(MainMidlet.getIP(), false);
				// bbsEnable is cleared before the request so doing() waits for the reply to this
				// request rather than a leftover flag.
				ConnPool.getLoginHandler().bbsEnable = false;
				ConnPool.getLoginHandler().reqBbs();
			} else {
				changeState(FLAG_MAIN_MENU);
			}
		} else if (flag == FLAG_BINDINFO) {
			isWait = true;
			ConnPool.getGameConn().open(MainMidlet.getIP(), false);
			// Cleared before the request for the same reason as bbsEnable: doing() must see only
			// the reply to this request.
			ConnPool.getLoginHandler().bindinfoEnable = false;
			ConnPool.getLoginHandler().reqBind();
		} else if (flag == FLAG_COVER) {
			ImagesUtil.createImageWelcome();
		} else if (flag == FLAG_CONNECTSETTING) {
			initConnectSetting();
		}
	}

	/**
	 * Returns to a state without raising needInit, so init() and the entry work in changeState are
	 * skipped and the helpers keep their current contents.
	 */
	public void resumeState(byte flag) {
		lastFlag = this.flag;
		this.flag = flag;
	}

	/**
	 * Sets only the flag; lastFlag is left unchanged.
	 */
	public void resumeState(byte flag, byte lastFlag) {
		this.flag = flag;
	}

	/**
	 * Reloads main-menu resources if the menu exists, then picks where to land: 0 resumes the
	 * roles list, 1 goes back to server selection, 2 re-enters the main menu through changeState.
	 * Index 0 needs rolesList and index 1 needs mainMenu to be built already; any other index only
	 * reloads and clears the quick flags.
	 */
	public void returnTo(int index) {
		if (mainMenu != null) {
			mainMenu.loadResource();
		}
		if (index == 0) {
			flag = FLAG_ROLES_LIST;
			rolesList.resume();
		} else if (index == 1) {
			flag = FLAG_MAIN_MENU;
			mainMenu.returnToServerSelect();
		} else if (index == 2) {
			flag = FLAG_MAIN_MENU;
			changeState(flag);
		}
		quickEnter = false;
		quickLogin = false;
	}

	public void cleanRes() {
		if (mainMenu != null) {
			mainMenu.cleanResource();
		}
		disposeNetSetting();
		ImagesUtil.cleanLogoImg();
	}

	@Override
	public void init() {
		lastFlag = -1;
		switch (flag) {
		case FLAG_LOGO:
			createImgLogo();
			timeCount = 0;
			break;
		case FLAG_MAIN_MENU:
			imgLogo = null;
			ImagesUtil.createCoverImage();
			ImagesUtil.createLogoImg();
			break;
		default:
			break;
		}
		needInit = false;
	}

	/**
	 * Shows a message over any screen; see isTip for how it is dismissed.
	 */
	public void initTip(String str) {
		MessageBox.getTip().initTip(str);
		isTip = true;
		lastFlag = -1;

	}

	@Override
	public void doing() {
		if (needInit) {
			init();
		} else {
			switch (flag) {
			case FLAG_LOGO:
				doingLogo();
				break;
			case FLAG_CHECK_VERSION:
				checkVersion.doing();
				break;
			case FLAG_MAIN_MENU:
				mainMenu.doing();
				break;
			case FLAG_BBS:
				// Polls the login handler each frame. Once the BBS reply is in, it sets up a list
				// with one row per article, drawn by this object; with no articles it enters the
				// main menu directly.
				if (isWait) {
					if (ConnPool.getLoginHandler().bbsEnable) {
						int hCount = ConnPool.getLoginHandler().getBbsSize();
						ImagesUtil.createAnimiCaption();
						if (hCount > 0) {
							ClipImage ci = new ClipImage(
									ImagesUtil.getAnimiCaption(), 30);
							SmallLine.getInstance().initLine(hCount, ci,
									(byte) 4, false, false, false, (byte) 0);
							SmallLine.getInstance().setLineDraw(this);
							// Reset so a later BBS request waits for a fresh reply.
							ConnPool.getLoginHandler().bbsEnable = false;
							isWait = false;
						} else {
							changeState(FLAG_MAIN_MENU);
						}
					}
				}
				break;
			case FLAG_BINDINFO:
				if (isWait) {
					if (ConnPool.getLoginHandler().bindinfoEnable) {
						isWait = false;
						ConnPool.getLoginHandler().bindinfoEnable = false;
						changeState(FLAG_BBS);
					}
				}
				break;
			case FLAG_ROLES_LIST:
				rolesList.doing();
				break;
			case FLAG_CONNECTSETTING:
				// The bind request is sent two doing passes after the player confirms the query,
				// moving through states 1 then 2. paintConnectSetting shows the connecting tip
				// during both passes.
				if (state_connect == state_connect_1) {
					state_connect = state_connect_2;
				} else if (state_connect == state_connect_2) {
					changeState(FLAG_BINDINFO);
				}
				break;
			case FLAG_COVER:
				// Same pattern from the cover: the key press sets state 0, this pass advances it
				// to 1, and on the next pass changeState(FLAG_BINDINFO) opens the connection.
				// paint shows the connecting tip in states 0 and 1.
				if (state_connect == state_connect_0) {
					state_connect = state_connect_1;
				} else if (state_connect_1 == state_connect) {
					changeState(FLAG_BINDINFO);
				}
				break;
			}
		}
	}

	/**
	 * Spreads start-up loading over frames so the logo keeps being painted between steps: each
	 * timeCount from 2 to 12 creates one group of singletons or images, while frames 0, 1 and 13
	 * to 20 load nothing. RmsKeys is initialised on every call, and once it reports ready the
	 * server list and stored resource version are read, also on every call.
	 */
	private void doingLogo() {
		RmsKeys.getInstance().init();
		if (RmsKeys.getInstance().isInit()) {
			MainMidlet.IPS = Consts.getIP();
			RmsSetting.getInstance().readVersionResource();
		}

		if (timeCount == 2) {
			InteractiveTip.getInstance();
			EventManager.getInstance();
			GameController.getInstance();
		} else if (timeCount == 3) {
			RoleContainer.getIns();
			ImagesUtil.createImgAdmin();
			ImagesUtil.createImgGm();
		} else if (timeCount == 4) {
			AnimiManager.getInstance();
			HeroAnimis.getInstance();
			DownloadImages.getInstance();
			HeroImages.getInstance();
		} else if (timeCount == 5) {
			ImagesUtil.createImgPickBox();// 掉落拾取框的图片
			MenuImages.getInstance();// 菜单界面的图片
			ImagesUtil.createRoundPromptImg();// 新的通用提示框的底图
		} else if (timeCount == 6) {
			ImagesUtil.createImgNewBox(); // 新的小介绍板底图
			ImagesUtil.createImgLogin();// 登陆状态时的图片
		} else if (timeCount == 7) {
			ImagesUtil.createImgAlpha();// 半透明图片
			ImagesUtil.createImgNum();// 跑马灯的图标，任务子栏上的向导图标
		} else if (timeCount == 8) {
			ImagesUtil.createImgAttackNum();// 初始化战斗时的各种伤害数字
		} else if (timeCount == 9) {
			ImagesUtil.createAnimiEquipShadow();// 初始化存在动画的装备
			ImagesUtil.setAnimiValue(0, 3, 1, 0);
		} else if (timeCount == 10) {
			ImagesUtil.createImgNumBig();// 各种大数字图片
			ImagesUtil.createImgSmallFont();// 各种大于号和id等小文字
		} else if (timeCount == 11) {
			ImagesUtil.createImgWen();// 打开礼包的时候问号的小动画
		} else if (timeCount == 12) {
			if (!HeroAnimis.getInstance().isInit()) {
				HeroAnimis.getInstance().roleAnimiLoader();// 英雄的部件
			}
		}

		timeCount++;
		// The cover is entered only once RmsKeys is ready; until then timeCount keeps counting
		// past 20 and this check repeats each frame.
		if (timeCount > 20) {
			if (RmsKeys.getInstance().isInit()) {
				changeState(FLAG_COVER);
			}
		}

	}

	@Override
	public void paint(Graphics g) {
		switch (flag) {
		case FLAG_LOGO:
			drawLogo(g);
			break;
		case FLAG_CHECK_VERSION:
			checkVersion.paint(g);
			break;
		case FLAG_MAIN_MENU:
			mainMenu.paint(g);
			break;
		case FLAG_BBS:
			ImagesUtil.drawCover(g, true);// 绘制封面底图

			// While the BBS reply is pending only the connecting tip is shown. After that it draws
			// the title list, any open article, and the two soft-key labels cut from imgWelcome
			// with their frames.
			if (isWait) {
				paintConnectTip(g);
			} else {
				SmallLine.getInstance().draw(g);
				if (isBBSTip) {
					MessageBox.getTip().draw(g);
				}
				HighGraphics.clipGame(g);
				HighGraphics.drawImage(g, ImagesUtil.imgWelcome, 5,
						Consts.SCREEN_H - 16, 50, 143, 49, 13);
				HighGraphics.drawImage(g, ImagesUtil.imgWelcome, Consts.SCREEN_W
						- 49 - 5, Consts.SCREEN_H - 16, 0, 143, 49, 13);
				ImagesUtil.drawSkillFrame(g, 3, Consts.SCREEN_H - 18, 53, 17);
				ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W - 49 - 7,
						Consts.SCREEN_H - 18, 53, 17);

			}
			break;
		case FLAG_BINDINFO:
			paintConnectTip(g);
			break;
		case FLAG_ROLES_LIST:
			rolesList.paint(g);
			break;
		case FLAG_CONNECTSETTING:
			paintConnectSetting(g);
			break;
		case FLAG_COVER:
			ImagesUtil.drawCover(g, false);
			if (coverTimer < 3) {
				UIUtil
						.drawTraceString(g, "右软键设置网络", 4, Consts.SCREEN_W / 2,
								Consts.SCREEN_H - 45, 0xffff00, 0, 17);
				UIUtil.drawTraceString(g, "按左软或中间键进入游戏", 4,
						Consts.SCREEN_W / 2, Consts.SCREEN_H - 65, 0xffff00, 0,
						17);
			}
			coverTimer += 1;
			if (coverTimer == 5) {
				coverTimer = 0;
			}
			HighGraphics.drawImage(g, ImagesUtil.imgWelcome, 5,
					Consts.SCREEN_H - 16, 0, 143, 49, 13);
			HighGraphics.drawImage(g, ImagesUtil.imgWelcome, Consts.SCREEN_W
					- 49 - 5, Consts.SCREEN_H - 16, 99, 143, 49, 13);
			ImagesUtil.drawSkillFrame(g, 3, Consts.SCREEN_H - 18, 53, 17);
			ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W - 49 - 7,
					Consts.SCREEN_H - 18, 53, 17);
			HighGraphics.clipGame(g);
			// The version text is built as V1.<sub-version>.<resource version>; with sub-version 2
			// and resource version 5 it reads V1.2.5.
			UIUtil.drawTraceString(g, "V1." + Consts.VERSION_SUB + "."
					+ RmsSetting.getInstance().versionResource, 4, 5, 8,
					0xffff00, 0);
			UIUtil.drawTraceString(g, "永久免费", 5, Consts.SCREEN_W - 5, 8,
					0xffff00, 0, 24);
			if (state_connect == state_connect_0
					|| state_connect == state_connect_1) {
				paintConnectTip(g);
			}

			break;
		}
		if (isTip) {
			MessageBox.getTip().draw(g);
		}
		if (isQuery) {
			MessageBox.getQuery().draw(g);
		}
		if (Adapters.isIP4) {
			TouchPanel.drawDirectPanel();
		}
	}

	private void paintConnectTip(Graphics g) {
		MessageBox.getTip().draw(g);
	}

	/**
	 * Draws the three connection options 55 pixels apart from y 36 (rows at 36, 91 and 146), each
	 * with its label box, scrolling description and a divider 45 pixels below the row top. The
	 * selected row gets a frame, the row matching the stored network setting is marked current,
	 * and row 0 is always marked recommended. The overlay depends on state_connect: the query in
	 * state 0, the connecting tip in states 1 and 2.
	 */
	private void paintConnectSetting(Graphics g) {
		HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H,
				0x070200);
		int h = 55;
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int color1 = 0x31203c;
		int color3 = 0xff6699;
		int color4 = 0x999999;
		int x = 16;
		int y = 36;
		// The label box fits the three-character labels in tips plus padding.
		int frameW = 3 * Util.fontWidth + 3;
		int frameH = Util.fontHeight + 2;
		UIUtil.drawCaption(g, animi, 9);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int advH = 0;
		for (int i = 0; i < 3; i++) {
			HighGraphics.clipScreen(g);
			g.setColor(color4);
			g.drawLine(x + 2, y + 45 + advH, x + 2 + 270, y + 45 + advH);
			HighGraphics.fillRect(g, x, y + advH, frameW, frameH, color1);
			HighGraphics.drawString(g, tips[i], x + 4, y + advH + 1, 0xffff);
			stSettingTip[i].drawScroll(g);
			if (i == connectType) {
				ImagesUtil.drawSkillFrame(g, x, y + advH, frameW, frameH);
			}
			if (i == RmsSetting.getInstance().getWapNet()) {
				HighGraphics.drawString(g, "当前", x + 220, y + advH + 1, color3);
			}
			if (i == 0) {
				HighGraphics.drawString(g, "推荐", 3 * Util.fontWidth + 20, y + advH + 1,
						0xffff00);
			}
			advH += h;
		}
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		mtSetting3.draw(g, 60, 190, 20, 0xffffff);
		animi.drawModule(g, 12, Consts.SCREEN_H - 9 - 13, 31);
		animi.drawModule(g, Consts.SCREEN_W - 12 - 25, Consts.SCREEN_H - 9 - 13,
				32);
		ImagesUtil.drawSkillFrame(g, 10, Consts.SCREEN_H - 9 - 13 - 2, 29, 17);
		ImagesUtil.drawSkillFrame(g, Consts.SCREEN_W - 12 - 25 - 2,
				Consts.SCREEN_H - 9 - 13 - 2, 29, 17);
		if (state_connect == state_connect_0) {
			MessageBox.getQuery().draw(g);
		} else if (state_connect == state_connect_1
				|| state_connect == state_connect_2) {
			paintConnectTip(g);
		}
	}

	@Override
	public void keyPressed(int key) {
		if (isTip) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				isTip = false;
			}
		} else {
			switch (flag) {
			case FLAG_CHECK_VERSION:
				checkVersion.keyPressed(key);
				break;
			case FLAG_MAIN_MENU:
				mainMenu.keyPressed(key);
				break;
			case FLAG_BBS:
				if (!isWait) {
					// An open article takes the keys until button 1 closes it; the break stops the
					// same key from also moving the list.
					if (isBBSTip) {
						KeyResult kr = MessageBox.getTip().keyPressed(key);
						if (kr.button == 1) {
							isBBSTip = false;
						}
						break;
					}
					KeyResult kr = SmallLine.getInstance().keyPressed(key);
					if (kr.button == 0) {
						int index = SmallLine.getInstance().getSelectedIndex();
						if (!isBBSTip) {
							MessageBox.getTip().initTip(
									ConnPool.getLoginHandler().bbsText[index]);
							isBBSTip = true;
						}
					} else if (kr.button == 1) {
						// Clears the login handler's BBS data before leaving for the main menu.
						ConnPool.getLoginHandler().clean();
						RmsSetting.getInstance().saveWapNet(); // 看完bbs即可存储网络设置了
						changeState(FLAG_MAIN_MENU);
					}
				}
				break;
			case FLAG_ROLES_LIST:
				rolesList.keyPressed(key);
				break;
			case FLAG_CONNECTSETTING:
				// While the confirmation query is open, keys go only to it: button 0 shows the
				// connecting tip and starts the two-step advance in doing(), and button 1 drops
				// back to choosing.
				if (state_connect == state_connect_0) {
					KeyResult kr = MessageBox.getQuery().keyPressed(key);
					if (kr.button == 0) {
						MessageBox.getTip().initAdv("网络连接中，请稍候...");
						state_connect = state_connect_1;
					} else if (kr.button == 1) {
						state_connect = state_connect_n1;
					}
					break;
				}
				if (key != -1) {
					switch (key) {
					case 1:
						// 选择下一种联网方式
						connectType++;
						// Clamped rather than wrapped: pressing past the last option stays on row
						// 2, and the previous key on row 0 stays on row 0. Only the selected row's
						// description scrolls, and all three restart from offset 0.
						if (connectType == 3) {
							connectType = 2;
						}
						for (int i = 0; i < 3; i++) {
							if (connectType == i) {
								stSettingTip[i].setStopScorll(false);
							} else {
								stSettingTip[i].setStopScorll(true);
							}
							stSettingTip[i].setScrollDick(0);
						}
						break;
					case 3:
						// 选择上一种联网方式
						connectType--;
						if (connectType < 0) {
							connectType = 0;
						}
						for (int i = 0; i < 3; i++) {
							if (connectType == i) {
								stSettingTip[i].setStopScorll(false);
							} else {
								stSettingTip[i].setStopScorll(true);
							}
							stSettingTip[i].setScrollDick(0);
						}
						break;
					case 5:
					case 21:
						// Confirm stores the mode and builds the explanation shown in the query.
						// Automatic mode stores the same setting as high-speed (0) and differs
						// only by allowAuto, which lets checkConnection retry on a timeout.
						StringBuffer sb = new StringBuffer();
						if (connectType == 0) {
							allowAuto = false;
							RmsSetting.getInstance().setWapNet((byte) 0);
							sb
									.append("[高速]模式,需将系统的连接方式设定为[");
							sb
									.append(MultiText.getColorString(0xffff00,
											"GPRS"));
							sb.append("连接互联网");
							sb
									.append(MultiText.getColorString(0xffff00,
											"CMNET"));
							sb.append("].");
						} else if (connectType == 1) {
							allowAuto = false;
							RmsSetting.getInstance().setWapNet((byte) 1);
							sb.append("[普通]模式,只建议移动");
							sb
									.append(MultiText.getColorString(0xffff00,
											"WAP无限流量卡"));
							sb.append("用户使用.");
						} else if (connectType == 2) {
							RmsSetting.getInstance().setWapNet((byte) 0);
							allowAuto = true;
							sb
									.append("[自动]模式,系统将为你自动选择网络.如长时间连不上服务器,请重新设置你的手机联网方式,比如");
							sb.append(MultiText.getColorString(0xffff00,
									"CMNET"));
							sb.append(".");
						}
						MessageBox.getQuery().initQuery(sb.toString());
						state_connect = state_connect_0;
						break;
					case 22:
						// Leaves the settings without saving a choice and goes back to the cover.
						changeState(FLAG_COVER);
						break;
					}
				}
				break;
			case FLAG_COVER:
				// Key 22 opens the connection settings, matching the cover prompt for the right
				// soft key; 5 or 21 start connecting with the current setting.
				if (key == 22) {
					changeState(FLAG_CONNECTSETTING);
				} else if (key == 5 || key == 21) {
					state_connect = state_connect_0;
					MessageBox.getTip().initAdv("网络连接中，请稍候...");
				}

				break;
			case FLAG_LOGO:
				break;
			}
		}
	}

	/**
	 * Builds the settings screen. It creates the animation module set once, binds its image,
	 * resets state_connect to idle and starts the selection at the stored network mode. It then
	 * lays out the prompt and one scrolling description per option, 55 pixels apart (y 58, 113,
	 * 168). Only row 0's description starts scrolling, even when connectType starts elsewhere.
	 */
	private void initConnectSetting() {
		if (animi == null) {
			animi = new AnimiModules();
			animi.setModule(ANIMI_MODULES);
		}
		loadResource();

		state_connect = -1;

		connectType = RmsSetting.getInstance().getWapNet();
		StringBuffer sb = new StringBuffer();
		sb.append("按");
		sb.append(MultiText.getColorString(0xcc33, "上下键"));
		sb.append("选择联网方式");
		mtSetting3 = MultiText.parse(sb.toString(), Util.MyFont, 280);
		stSettingTip = new ScrollText[3];
		int h = 55;

		// cmnet
		sb = new StringBuffer();
		sb.append("适合");
		sb.append(MultiText.getColorString(0xcc33, "cmnet,联通,电信,wifi"));
		sb.append("用户及其他用户使用");
		stSettingTip[0] = new ScrollText();
		stSettingTip[0].scrollHInit(sb.toString(), 16, 58, 280, 22, false);

		// cmwap用户
		sb = new StringBuffer();
		sb.append("适合");
		sb.append(MultiText.getColorString(0xcc33, "cmwap"));
		sb.append("用户使用.(");
		sb.append(MultiText.getColorString(0xcc33, "cmwap"));
		sb.append("无限流量卡专用）");
		stSettingTip[1] = new ScrollText();
		stSettingTip[1].scrollHInit(sb.toString(), 16, 58 + h, 280, 22, false);

		sb = new StringBuffer();
		sb.append("自动选择网络");
		stSettingTip[2] = new ScrollText();
		// The third description is moved left by half the space its six characters leave in the
		// 280-pixel width; with 12-pixel characters that gives 16 - 104 = -88.
		stSettingTip[2].scrollHInit(sb.toString(), 16 - (280 - 6 * Util.fontWidth) / 2, 58 + h * 2, 280, 22,
				false);

		for (int i = 0; i < 3; i++) {
			stSettingTip[i].setScrollDick(0);
		}
		stSettingTip[0].setStopScorll(false);
		hasInitConnectSetting = true;
	}

	/**
	 * Expects animi to exist, which initConnectSetting ensures by creating it first; the welcome
	 * image is loaded only when none is bound yet.
	 */
	public void loadResource() {
		if (animi.img == null) {
			ImagesUtil.createImageWelcome();
			animi.img = ImagesUtil.imgWelcome;
		}
	}

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public boolean isQuickEnter() {
		return quickEnter;
	}

	public void setQuickEnter(boolean quickEnter) {
		this.quickEnter = quickEnter;
	}

	public boolean isQuickLogin() {
		return quickLogin;
	}

	public void setQuickLogin(boolean quickLogin) {
		this.quickLogin = quickLogin;
	}

	public RolesList getRolesList() {
		return rolesList;
	}

	/**
	 * Releases the settings screen's texts and animation so initConnectSetting rebuilds them next
	 * time; the stSettingTip array itself is kept, with null entries.
	 */
	public void disposeNetSetting() {
		hasInitConnectSetting = false;
		if (stSettingTip != null) {
			for (int i = 0; i < stSettingTip.length; i++) {
				stSettingTip[i] = null;
			}
		}
		mtSetting3 = null;
		if (animi != null) {
			animi.module = null;
			animi.img = null;
			animi = null;
		}
	}

	/**
	 * Module table handed to the settings animation; paintConnectSetting draws entries 31 and 32
	 * at the bottom corners, inside 29-pixel-wide frames that start 2 pixels further out.
	 */
	private final static short[][] ANIMI_MODULES = { { 0, 0, 25, 13 },
			{ 25, 0, 25, 13 }, { 50, 0, 25, 13 }, { 0, 13, 37, 13 },
			{ 37, 13, 37, 13 }, { 74, 13, 37, 13 }, { 111, 13, 37, 13 },
			{ 0, 26, 49, 13 }, { 49, 26, 49, 13 }, { 98, 26, 49, 13 },
			{ 0, 39, 49, 13 }, { 49, 39, 49, 13 }, { 98, 39, 49, 13 },
			{ 0, 52, 49, 13 }, { 49, 52, 49, 13 }, { 98, 52, 49, 13 },
			{ 0, 65, 49, 13 }, { 49, 65, 49, 13 }, { 98, 65, 49, 13 },
			{ 0, 78, 49, 13 }, { 49, 78, 49, 13 }, { 98, 78, 49, 13 },
			{ 0, 91, 49, 13 }, { 49, 91, 49, 13 }, { 98, 91, 49, 13 },
			{ 0, 104, 49, 13 }, { 49, 104, 49, 13 }, { 0, 117, 61, 13 },
			{ 61, 117, 61, 13 }, { 0, 130, 49, 13 }, { 49, 130, 49, 13 },
			{ 98, 104, 25, 13 }, { 123, 104, 25, 13 }, };

	/**
	 * Handles a reported network timeout once, clearing the flag first so the same timeout isn't
	 * handled twice. In automatic mode a successful openAgain resends the bind request. Otherwise
	 * the player gets a failure tip and the settings screen, with state_connect idle so neither
	 * the query nor the connecting tip is drawn.
	 */
	public void checkConnection() {
		if (ConnPool.isNetTimeout()) {
			ConnPool.setNetTimeout(false);
			if (allowAuto && ConnPool.getGameConn().openAgain()) {
				changeState(FLAG_BINDINFO);
				state_connect = state_connect_n1;
			} else { // 无法重连时提示并返回联网设置
				StringBuffer sb = new StringBuffer();
				sb
						.append("连接失败！由于网络原因连接不成功，请尝试用其它联网方式进入游戏。");
				initTip(sb.toString());
				changeState(FLAG_CONNECTSETTING);
				state_connect = state_connect_n1;
			}
		}
	}

	/**
	 * Connection sub-state shared by doing, paint and keyPressed: -1 idle; 0 query open, or
	 * connect just requested from the cover; 1 and 2 the connecting steps before
	 * changeState(FLAG_BINDINFO).
	 */
	private final byte state_connect_0 = 0;
	private final byte state_connect_1 = 1;
	private final byte state_connect_2 = 2;
	private byte state_connect = state_connect_n1;
	private final static byte state_connect_n1 = -1;

	/**
	 * Draws one BBS title cut to fit about 150 pixels. Character widths are added until the total
	 * exceeds 150 at index i, then the first i-1 characters are kept and three dots added. With
	 * 10-pixel characters the limit is passed at i = 15, so 14 characters plus dots are drawn.
	 */
	public void drawLine(Graphics g, int index, int linex, int liney) {
		String title = ConnPool.getLoginHandler().bbsTitle[index];
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0xffffff);
		int strWidth = 0;
		int i = 0;
		for (i = 0; i < title.length(); i++) {
			char ch = title.charAt(i);
			strWidth = strWidth + Util.MyFont.charWidth(ch);
			if (strWidth > 150) {
				break;
			}
		}
		String temp;
		if (i < title.length()) {
			temp = title.substring(0, i - 1);
			temp = temp + '.';
			temp = temp + '.';
			temp = temp + '.';
		} else {
			temp = title;
		}
		g.drawString(temp, linex + 5, liney, Graphics.LEFT | Graphics.TOP);
	}

	public CheckVersion getCheckVersion() {
		return checkVersion;
	}

	public void setRolesList(RolesList rolesList) {
		this.rolesList = rolesList;
	}

	public void setHasInitConnectSetting(boolean hasInitConnectSetting) {
		this.hasInitConnectSetting = hasInitConnectSetting;
	}

	public boolean isHasInitConnectSetting() {
		return hasInitConnectSetting;
	}

	/**
	 * Set only by the automatic option on the settings screen and cleared by the other two
	 * options.
	 */
	public static boolean allowAuto = false;
}
