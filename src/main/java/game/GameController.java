/*
 * Runs the in-game part of the client as a state machine over five flags: map loading, the free
 * world, a user screen drawn over the world, round battle, and a staged exit teardown. Each frame
 * the caller drives doing(), paint() and keyPressed(). doing() first drains buffered server
 * notices, then advances the current state. The map loader walks numbered steps that queue
 * downloads on DoingManager before it switches to the world. World drawing collects roles, map
 * modules, drops, chests and items into a y-ordered list built from a reusable item pool, and
 * paints that list in three passes. Server input is read as flags and packets on ConnPool
 * handlers, which this class polls and then clears.
 */
package game;

import activity.Activity;
import activity.npc.QueryMenu;
import activity.npc.QuestList;
import activity.system.PlayerGuide;
import activity.system.Welcome;
import activity.user.BigMap;
import activity.user.HeroDie;
import activity.user.HeroDieInWar;
import activity.user.MainMenu;
import activity.user.MyQuest;
import activity.user.PlayerTouch;
import activity.user.UserBag;
import activity.user.UserEquip;
import activity.user.UserProp;
import activity.user.WarResult;
import activity.user.interaction.ChatRoom;
import activity.user.shop.Shop;
import activity.user.sys.Setting;

import adapter.Adapters;
import adapter.SkillsList;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainController;
import com.morefuntek.MainMidlet;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import control.Controls;
import control.ProgressBar;
import control.ScrollText;
import control.menu.MenuBox;

import data.Ability;
import data.Rectangle;
import data.RoleData;
import data.item.EquipItems;
import data.map.Chest;
import data.map.Elements;
import data.map.ExitMap;
import data.map.LayoutModule;
import data.map.MapDesc;
import data.map.MapItem;
import data.map.MapLayout;
import data.map.MonsterDrop;
import data.map.NpcShow;
import data.mirror.PlayerShow;
import data.team.TeamPlayerInfo;
import data.team.TeamPlayers;

import game.events.EventManager;
import game.events.EventProxy;
import game.load.MonsterValueDownload;
import game.load.SkillDownload;
import game.message.BottomMessage;
import game.message.HeroMessage;
import game.message.PickUpList;
import game.message.RollMessage;
import game.message.TopMessage;
import game.role.AI.AiRoutes;
import game.role.CondottiereRole;
import game.role.MirrorRole;
import game.role.NpcRole;
import game.role.Role;
import game.role.RoleHero;
import game.role.SkillRole;
import game.role.logic.BufferLogic;
import game.roundBattle.Battle;
import game.world.BattleArea;
import game.world.OpenBox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.Packet;
import net.lorrarix.MapHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiInfo;
import resource.animi.BaseAnimi;
import resource.animi.HeroAnimi;

import tool.ArrayList;
import tool.HighGraphics;
import tool.LinkedList;
import tool.Util;

/**
 * 游戏控制
 * 
 */
public class GameController {

	/**
	 * Created on the first getInstance() call; later calls return the same object.
	 */
	private static GameController instance;

	/**
	 * Top-level states stored in currentFlag. doing(), paint() and keyPressed() each switch on
	 * them, and FLAG_EXIT runs the staged teardown driven by the progress bar.
	 */
	public static final byte FLAG_LOADER = 0;

	public static final byte FLAG_WORLD = 1;

	public static final byte FLAG_USER = 2;

	public static final byte FLAG_ROUNDBATTLE = 3;

	public static final byte FLAG_EXIT = 4;

	/**
	 * Kinds of entry in the depth-sorted draw list. sortPaint() uses the type to decide which
	 * container to look the entry's index up in.
	 */
	public static final byte TYPE_NONE = -1;

	public static final byte TYPE_ROLE = 0;

	public static final byte TYPE_MODULE = 1;

	public static final byte TYPE_DROPBOX = 2;

	public static final byte TYPE_CHEST = 3;

	public static final byte TYPE_MAPITEM = 4;

	public static final byte TYPE_SKILL = 5;

	public static final byte TYPE_MIRROR = 6;

	public static final byte TYPE_NPC = 7;

	/**
	 * OPTION_FIRST makes the loader wait for skill-tree, bag, equipment and emotion syncs, and
	 * sends it back to the welcome screen on failure. OPTION_CHANGE_MAP skips those waits and
	 * falls back to the world on failure.
	 */
	public static final byte OPTION_FIRST = 0;

	public static final byte OPTION_CHANGE_MAP = 1;

	private byte currentFlag;

	/**
	 * Clock digits for the status bar, in the order hour tens, hour units, minute tens, minute
	 * units, filled by setTime().
	 */
	private byte[] timeDate = new byte[4];

	private DoingManager dm;

	private RoleContainer rc;

	private TopMessage tm;

	private BottomMessage bm;

	private RollMessage rm;

	private InteractiveTip it;

	private MapLayout mapLayout;

	private EventManager em;

	private RoleHero hero;

	private HeroMessage heroMessage;

	private TeamPlayers players;

	private PickUpList pickupList;

	private Battle bc;

	private UserController uc;

	private OpenBox openBox;

	private MenuBox menuBox;

	/** 世界逻辑flag */
	private byte worldFlag;

	/**
	 * Sub-state of the world. NORMAL routes keys to the hero, menus and shortcuts; OPENBOX hands
	 * keys, updates and painting to openBox.
	 */
	public static final byte WORLD_FLAG_NORMAL = 0;

	public static final byte WORLD_FLAG_OPENBOX = 4;

	/**
	 * While set, the world is not updated (only the event manager runs), the roll message is not
	 * advanced, and neither the roll nor the bottom message is drawn.
	 */
	private boolean pause;

	/**
	 * In FLAG_USER, decides whether the world is painted underneath the user screen.
	 */
	private boolean showWorld;

	/**
	 * Static switch that stops paintWorld() from drawing the menu box while leaving the box in
	 * place.
	 */
	public static boolean needHideMenuBox;

	/**
	 * Latches once guide mode has been seen in the world, so the guide user screen is opened only
	 * once per world entry; initWorld() resets it.
	 */
	private boolean isGuide;

	/**
	 * Passed to Welcome.returnTo() at the last exit stage. Any nonzero value also closes the
	 * connection in the first exit stage; checkConnection() sets it to 2.
	 */
	public int exitOption;

	private boolean initiativeParseMap;

	/**
	 * Gates the draining of buffered quest and wrestle notices in doing().
	 */
	private boolean parseNotice;

	public static final byte ENCRYPT_SKILL = 0;

	public static final byte ENCRYPT_NORMAL_SKILL = 1;

	public static final byte ENCRYPT_DAMAGE = 2;

	public static final byte ENCRYPT_KILL = 3;

	public static final byte ENCRYPT_PET = 4;
	
	public static final byte ENCRYPT_KEY_FIRE = 5;
	
	public static final byte ENCRYPT_KEY_SKILL = 6;

	/**
	 * Latest value passed to setEncrypt(); it starts as a random number from the constructor.
	 */
	private int encrypt;

	/**
	 * Value at the start of the current batch; it is sent together with the newest value when the
	 * batch goes out.
	 */
	private int oldEncrypt;

	/**
	 * Types passed to setEncrypt() in the current batch; the batch is sent when all ten slots are
	 * filled.
	 */
	private byte[] encryptType = new byte[10];

	private int encryptIndex;

	/**
	 * Counts ENCRYPT_KILL entries in the current batch; a fourth one sends the batch early.
	 */
	private int encryptKillCount;

	/**
	 * Gathers the shared singletons and pre-fills the sort item pool with 20 entries. sortVb is
	 * usable here because field initializers run before the constructor body, even though the
	 * field is declared further down.
	 */
	private GameController() {
		dm = DoingManager.getInstance();
		tm = TopMessage.getInstance();
		bm = BottomMessage.getInstance();
		rm = RollMessage.getInstance();
		rc = RoleContainer.getIns();
		mapLayout = MapLayout.getInstance();
		em = EventManager.getInstance();
		heroMessage = HeroMessage.getInstance();
		players = TeamPlayers.getInstance();
		pickupList = PickUpList.getIns();
		it = InteractiveTip.getInstance();
		ImagesUtil.createImgSmallMap();
		for (int i = 0; i < 20; i++) {
			SortItem si = new SortItem();
			sortVb.addElement(si);
		}
		// Seeds the reported value with a random number and starts the first batch from it.
		encrypt = Util.getRnd(5, 555);
		oldEncrypt = encrypt;
	}

	public static final GameController getInstance() {
		if (instance == null)
			instance = new GameController();

		return instance;
	}

	/**
	 * 游戏入口，初始化各需要的类
	 */
	public void init() {
		// Prepares images shared by all states, then resets messages, team, tips, pickups and the
		// doing queue so a new session starts empty. currentFlag is set directly, so none of
		// changeState()'s per-state setup runs here.
		ImagesUtil.createAnimiLineCaption();
		ImagesUtil.createImgPickupTip();
		ImagesUtil.createAnimiCrushblow();

		currentFlag = FLAG_WORLD;

		EquipItems.getInstance().init();
		rm.clean();
		heroMessage.clean();
		players.clean();
		it.clean();
		pickupList.clean();
		BufferLogic.createBuffImages();
		initiativeParseMap = true;
		parseNotice = true;
		dm.clean();
	}

	/**
	 * 变更状态，并对相应状态的属性初始化
	 * 
	 * @param flag
	 * @param option
	 *            进入游戏后不教学为0，教学为1
	 */
	public void changeState(byte flag, byte option) {
		// Unlike the one-argument version, the world, battle and exit cases only store the flag.
		// The loader case also clears the previous battle before applying the given load option.
		currentFlag = flag;
		switch (currentFlag) {
		case FLAG_WORLD:
			break;
		case FLAG_LOADER:
			Battle.cleanBattle();
			initLoader();
			setLoadOption(option);
			break;
		case FLAG_USER:
			uc = UserController.getInstance();
			uc.init();
			// OPTION_FIRST opens a fresh guide with the world hidden and paused. Any other option
			// resumes the guide kept in PlayerGuide.instance, with the world visible and running.
			if (option == OPTION_FIRST) {
				showWorld = false;
				setPause(true);
				PlayerGuide pg = new PlayerGuide();
				PlayerGuide.instance = pg;
				uc.show(pg);
			} else {
				showWorld = true;
				setPause(false);
				uc.resume(PlayerGuide.instance);
			}
			break;
		case FLAG_ROUNDBATTLE:
			break;
		case FLAG_EXIT:
			break;
		}
	}

	/**
	 * Switches state without any of changeState()'s initialization. Returning to the world clears
	 * held keys and unpauses, so a key still down from a user screen does not act in the world.
	 */
	public void resumeState(byte flag) {
		currentFlag = flag;
		if (currentFlag == FLAG_WORLD) {
			Keys.cleanAll();
			pause = false;
		}
	}

	/**
	 * 变更状态，并对相应状态的属性初始化
	 * 
	 * @param flag
	 */
	public void changeState(byte flag) {
		currentFlag = flag;
		switch (currentFlag) {
		// Loading pauses the world and resets the loader with OPTION_FIRST.
		case FLAG_LOADER:
			setPause(true);
			initLoader();
			setLoadOption(OPTION_FIRST);
			break;
		// Entering the world resets world fields through initWorld(), and rebuilds the hero's
		// actions when a hero exists.
		case FLAG_WORLD:
			setPause(false);
			initWorld();
			if (RoleContainer.getIns().getHero() != null) {
				RoleContainer.getIns().getHero().initHeroActions();
			}
			break;
		case FLAG_USER:
			setPause(false);
			showWorld = true;
			uc = UserController.getInstance();
			uc.init();
			break;
		case FLAG_ROUNDBATTLE:
			setPause(true);
			bc = Battle.getIns();
			bc.init();
			break;
		// Exit clears pending events and sets up the progress bar with 13. Tick 13 is the odd tick
		// at which doing() runs the last teardown stage (13 / 2 = 6).
		case FLAG_EXIT:
			EventManager.getInstance().cleanAll();
			ProgressBar.getInstance().init(13, Consts.SCREEN_W - 16);
			break;
		}
	}

	/**
	 * 按当前状态做-doing-显示处理
	 */
	public final void doing() {
		// Outside round battle, and only while parseNotice is set, at most one quest notice and
		// one wrestle notice are parsed per frame. Clearing the handler field after parsing keeps
		// a packet from being handled twice.
		if (currentFlag != FLAG_ROUNDBATTLE) {
			if (parseNotice) {
				if (ConnPool.getQuestHandler().questNotice != null) {
					Packet in = ConnPool.getQuestHandler().questNotice;
					ConnPool.getQuestHandler().parseQuestNotice(
							in.getOption(), in);
					ConnPool.getQuestHandler().questNotice = null;
				}
			}
			if (parseNotice) {
				if (ConnPool.getMapHandler().wrestleNotice != null) {
					Packet in = ConnPool.getMapHandler().wrestleNotice;
					ConnPool.getMapHandler().parseWrestleNotice(
							in.getOption(), in);
					ConnPool.getMapHandler().wrestleNotice = null;
				}
			}
		}
	
		// The doing queue runs before the state logic, so downloads queued by the loader advance
		// every frame.
		dm.doing();
		if (menuBox != null) {
			menuBox.doingAnimi();
		}

		switch (currentFlag) {
		case FLAG_LOADER:
			doingLoader();
			break;
		case FLAG_WORLD:
			break;
		case FLAG_USER:
			uc.doing();
			break;
		case FLAG_ROUNDBATTLE:
			bc.doing();
			break;
		case FLAG_EXIT:
			// Each odd tick of the exit bar runs one teardown stage, where stage = tick / 2. Tick
			// 1 closes the network when exitOption is nonzero. Tick 3 clears roles and skills, 5
			// clears map and messages, 7 clears faction flags and the menu box, 11 clears the
			// faction handler and skill list, and 13 returns to the welcome screen. Tick 9 (stage
			// 4) does nothing, and even ticks skip all stages.
			int exitDick =ProgressBar.getInstance().getLoadDick();
			if(exitDick%2 ==1){
				int ed = exitDick/2;
				if(ed == 0){
					if (exitOption != 0) {
						ConnPool.getGameConn().setNetTimeout(false);
						ConnPool.close();
					}
				}else if(ed == 1){
					ConnPool.getRoleHandler().noticeEnable = false;
					dm.clean();
					SkillsList.getInstance().setDownloadOver(false);
					rc.clean(true);
				}else if(ed == 2){
					sortClean();
					MapLayout.getInstance().clean();
					ChatRoom.getInstance().clean();
					tm.clean();
					bm.clean();
					rm.clean();
					heroMessage.clean();
				}else if(ed == 3){
					ConnPool.getAthlHandler().isInFactionBattle = false;
					ConnPool.getMapHandler().factionBattleEnable = false;
				    menuBox = null;
				}else if(ed == 5){
					ConnPool.cleanFactionHandler();
					SkillsList.cleanInstance();
				}else if(ed == 6){
					Welcome.getInstance().returnTo(exitOption);
					MainController.changeMainState((byte) 0);
				}
			}
			ProgressBar.getInstance().doing();
			break;
		}

		// Counts the notice delay down by the frame interval and requests the notice once, when
		// the delay drops below zero. For example, 3000 with an interval of 50 reaches exactly 0
		// after 60 frames and fires on the 61st.
		if (ConnPool.getRoleHandler().noticeEnable) {
			int v = (int) (ConnPool.getRoleHandler().noticeTime - MainController.intervalTime);
			ConnPool.getRoleHandler().noticeTime = v;
			if (v < 0) {
				ConnPool.getRoleHandler().reqNotice();
				ConnPool.getRoleHandler().noticeEnable = false;
			}
		}

		// In the world and user states the world logic runs unless paused; while paused only the
		// event manager advances.
		switch (currentFlag) {
		case FLAG_WORLD:
		case FLAG_USER:
			if (!pause)
				doingWorld();
			else
				em.doing();
			break;
		}

		switch (currentFlag) {
		case FLAG_LOADER:
		case FLAG_EXIT:
			break;
		default:
			// A pending road check from the map handler replaces the message updates for that
			// frame. Auto-fight is switched off and reported first, the open user screen is
			// closed, and then the hero path-finds to e_x, e_y.
			if (ConnPool.getMapHandler().checkRoadEnable) {
				ConnPool.getMapHandler().checkRoadEnable = false;
				if (hero.isAutoFight()) {
					ConnPool.getRoleHandler().isAutoFightEnable = false;
					ConnPool.getRoleHandler().reqAutoFight(
							(byte) 1, (byte) 0,
							null, null);
					hero.setAutoFight(false);
					hero.getAiLogic().changeToPatrol();
					TopMessage.getInstance().add("自动挂机已关闭");
				}
				UserController.getInstance().destroy();
				RoleContainer.getIns().getHero().AutoCheckRoad(
						ConnPool.getMapHandler().e_x,
						ConnPool.getMapHandler().e_y);
			} else {
				if (!pause) {
					rm.doing();
				}
				bm.doing();
			}
			break;
		}

	}

	/**
	 * On a network timeout outside the exit state, shows the canvas again, starts the exit
	 * sequence and sets exitOption to 2. That value makes stage 0 close the connection and is
	 * passed to Welcome. The timeout flag is cleared first, so this runs once per timeout.
	 */
	public void checkConnection() {
		if (currentFlag != FLAG_EXIT) {
			if (ConnPool.isNetTimeout()) {
				ConnPool.setNetTimeout(false);
				MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
				changeState(GameController.FLAG_EXIT);
				exitOption = 2;
				Welcome.getInstance().initTip("网络连接已关闭！");
			}
		}
	}

	/**
	 * 按下按键按情况教理处理
	 * 
	 * @param ke
	 */
	public final void keyPressed(KeyEvent ke) {
		// On a map of change type 6 a dead hero ignores every key; the held-key state is cleared
		// instead.
		if (ConnPool.getMapHandler().changeMapType == 6
				&& hero.isDie()) {
			Keys.cleanAll();

		} else {

			switch (currentFlag) {
			case FLAG_WORLD:
				// While auto-walking, keySuper 8 cancels the walk, clears its route and reports it
				// with reqMapLoaded(1); every other key is swallowed.
				if (RoleContainer.getIns().getHero().isAutoCheckRoad()) {
					if (ke.keySuper == 8) {
						ke.handledPress = true;
						RoleContainer.getIns().getHero()
								.setAutoCheckRoad(false);
						RoleContainer.getIns().getHero().getAiRoutes().clear();
						ConnPool.getMapHandler().reqMapLoaded((byte) 1);
					} else {
						ke.handledPress = true;
					}
				} else {
					keyPressedWorld(ke);
				}
				break;
			case FLAG_USER:
				// Outside the shop, open events get the key first and keep it from reaching the
				// user screen.
				if (!(uc.getCurrent() instanceof Shop)) {
					if (em.keyPressed(ke.keyCode)) {
						ke.handledPress = true;
						return;
					}
				}
				ke.handledPress = true;
				uc.keyPressed(ke.keyCode);
				break;
			case FLAG_ROUNDBATTLE:
				bc.keyPressed(ke.keyCode);
				ke.handledPress = true;
				break;
			case FLAG_EXIT:
				ke.handledPress = true;
				break;
			default:
				ke.handledPress = true;
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		switch (currentFlag) {
		case FLAG_LOADER:
			// Until the map handler has answered (start is set in doingLoader), only a
			// network-waiting indicator is drawn.
			if (!start) {
				UIUtil.drawNetWaiting(g);
				return;
			}
			HighGraphics.clipScreen(g);
			HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W,
					Consts.SCREEN_H, 0);
			ImagesUtil.drawLogo(g);
			ScrollText.getInstance1().drawScroll(g);
			HighGraphics.clipScreen(g);
			ProgressBar.getInstance().drawLoad(g, 150);
			break;
		case FLAG_WORLD:
			paintWorld(g);
			break;
		case FLAG_USER:
			if (showWorld) {
				paintWorld(g);
			}
			uc.paint(g);
			if (!(uc.getCurrent() instanceof Shop)) {
				em.paint(g, (byte) 7);
			}
			break;
		case FLAG_ROUNDBATTLE:
			bc.paint(g);
			break;
		case FLAG_EXIT:
			g.setColor(0);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			int loady = Consts.SCREEN_H - Consts.SCREEN_H / 4;
			g.setColor(0xFFFFFF);
			g.drawString("退出游戏", Consts.SCREEN_W >> 1, loady - 5, 33);
			ProgressBar.getInstance().drawLoad(g, loady);
			break;
		}
		// Message overlays are drawn in every state except loading and exit; the top message is
		// drawn even while paused.
		switch (currentFlag) {
		case FLAG_LOADER:
		case FLAG_EXIT:
			break;
		default:
			if (!pause) {
				// The bottom message is hidden behind an NPC quest list, the chat room and the NPC
				// query menu; the empty branches exist only to skip it.
				if (Activity.getNpc() != null
						&& UserController.getInstance().getCurrent() instanceof QuestList) {

				} else if (UserController.getInstance().getCurrent() instanceof ChatRoom) {

				} else if (UserController.getInstance().getCurrent() instanceof QueryMenu) {

				} else {
					bm.draw(g);
				}
				rm.draw(g);
			}
			tm.draw(g);
			break;
		}
	}

	public byte getCurrentFlag() {
		return currentFlag;
	}

	/**
	 * Setting the world flag also unpauses, but unlike changeState() it runs no world
	 * initialization. doingLoader uses this to fall back to the world after a failed map change.
	 */
	public void setCurrentFlag(byte currentFlag) {
		this.currentFlag = currentFlag;
		if (this.currentFlag == FLAG_WORLD) {
			setPause(false);
		}
	}

	public MenuBox getMenuBox() {
		return menuBox;
	}

	public void setMenuBox(MenuBox menuBox) {
		this.menuBox = menuBox;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	/**
	 * Closes the user controller only when a user screen is the current state; controls are
	 * cleaned in every state.
	 */
	public void destroy() {
		switch (currentFlag) {
		case FLAG_USER:
			uc.destroy();
			break;
		}

		Controls.getInstance().clean();
	}

	public boolean isInitiativeParseMap() {
		return initiativeParseMap;
	}

	public void setInitiativeParseMap(boolean initiativeParseMap) {
		this.initiativeParseMap = initiativeParseMap;
	}

	public void setParseNotice(boolean parseNotice) {
		this.parseNotice = parseNotice;
	}

	public void setShowWorld(boolean showWorld) {
		this.showWorld = showWorld;
	}

	/**
	 * loadStep counts loader steps from 0 to 9. start is set once the map handler reports a map
	 * change. The two download tasks are kept so step 6 can wait for them.
	 */
	private int loadStep;
	private boolean start;
	private byte loadOption;
	private MonsterValueDownload monsterDownload;
	private SkillDownload skillDownload;

	/**
	 * Advances the map load by polling. Steps 0 through 3 can run in one frame, step 4 runs alone,
	 * steps 5 through 7 can run together, and step 8 waits for the bar. The bar's temporary
	 * maximum starts at 2 and gains 8, 5, 5, 10 and 10 for a total of 40, before step 7 jumps it
	 * to 100.
	 */
	private void doingLoader() {
		// Guide mode forces the first-load path even on a map change, so the full skill and item
		// syncs are awaited.
		if (loadOption == OPTION_CHANGE_MAP) {
			if (UserController.getInstance().isGuide()) {
				loadOption = OPTION_FIRST;
			}
		}
		// The map handler's help text becomes the scrolling tip, and start stays set for the rest
		// of the load.
		if (ConnPool.getMapHandler().changeMapEnable) {
			ScrollText.getInstance1().scrollVInit(
					ConnPool.getMapHandler().changeMapHelp, 15,
					170, Consts.SCREEN_W - 30, 60);
			start = true;
		}

		if (start) {
			ProgressBar pb = ProgressBar.getInstance();
			// From step 1 on, pending buffer damage is applied to the hero every frame and skill
			// roles are dropped. This lets step 8 wait for the damage list to empty.
			if (loadStep > 0) {
				BufferLogic damages = RoleContainer.getIns().getHero()
						.getBufferLogic();
				damages.doingAllDamage();
				RoleContainer.getIns().cleanSkillRoles();
			}
			if (loadStep == 0) {
				if (ConnPool.getMapHandler().changeMapEnable) {
					byte changeoption = ConnPool.getMapHandler().changeMapOption;
					// Option 0 means success. The hero is moved to the new position (facing is
					// taken from the server only on a first load), the role, sort and layout data
					// are cleared, and the monster and map downloads are queued.
					if (changeoption == 0) {
						RoleHero role = RoleContainer.getIns().getHero();
						if (role.getCommand() == 100) {
							role.setCommand((byte) -1);
						}
						short rx = ConnPool.getMapHandler().changeMapPosition.x;
						short ry = ConnPool.getMapHandler().changeMapPosition.y;
						role.setX(rx);
						role.setY(ry);
						if (loadOption == OPTION_FIRST) {
							role
									.setDirectionFace(ConnPool.getMapHandler().changeMapDirection == 1 ? (byte) 1
											: (byte) 0);
						}
						rc.clean(false);
						sortClean();
						MapLayout.getInstance().clean();
						monsterDownload = new MonsterValueDownload(pb);
						DoingManager.getInstance().put(monsterDownload);
						MapLayout.getInstance().setDownloadStep(
								(byte) 0, pb);
						DoingManager.getInstance().put(MapLayout.getInstance());
						loadStep++;
						pb.addTempMax(8);
					} else {
						// On failure, a first load returns to the welcome screen with the error
						// text. A map change instead shows the error as a tip and goes back to the
						// world, with nothing cleared.
						if (loadOption == OPTION_FIRST) {
							MainController.changeMainState((byte) 0);
							Welcome.getInstance().initTip(
									ConnPool.getMapHandler().changeMapError);
						} else {
							EventManager.getInstance().put(
									EventProxy.createTip(ConnPool
											.getMapHandler().changeMapError));
							getInstance().setCurrentFlag(FLAG_WORLD);
						}
					}
					// Cleared in both outcomes so each reply is handled once. On failure loadStep
					// stays 0 and start stays set, so later frames wait for the next reply.
					ConnPool.getMapHandler().changeMapEnable = false;
				}
			}
			if (loadStep == 1) {
				// Resets the hero's animation, command, fight state and verify counters for the
				// new map; the user controller is kept while the guide runs.
				RoleHero hero = RoleContainer.getIns().getHero();
				hero.initAnimi();
				hero.setCommand((byte) -1);
				hero.cleanFight();
				hero.cleanFightWait();
				hero.initVerify();
				if (!UserController.getInstance().isGuide()) {
					UserController.getInstance().clean();
				}
				ConnPool.getMapHandler().factionBattleEnable = false;
				loadStep++;
				pb.addTempMax(5);
			}
			if (loadStep == 2) { // 技能数据下载
				// A first load also starts a fresh encrypt batch and waits for the skill tree
				// flag. A map change starts the skill download at once, with the flag true.
				if (loadOption == OPTION_FIRST) {
					oldEncrypt = encrypt;
					encryptIndex = 0;
					encryptKillCount = 0;
					if (ConnPool.getSkillHandler().skillTreeEnable) {
						ConnPool.getSkillHandler().skillTreeEnable = false;
						SkillsList.getInstance().startDoing(pb);
						DoingManager.getInstance()
								.put(SkillsList.getInstance());
						skillDownload = new SkillDownload(false, pb);
						DoingManager.getInstance().put(skillDownload);
						loadStep++;
					}
				} else {
					SkillsList.getInstance().startDoing(pb);
					DoingManager.getInstance().put(SkillsList.getInstance());
					skillDownload = new SkillDownload(true, pb);
					DoingManager.getInstance().put(skillDownload);
					loadStep++;
				}
			}

			if (loadStep == 3) { // 开始加载动画，创建界面数据
				ImagesUtil.createHitImages();
				ImagesUtil.createImgChest();
				ImagesUtil.createAnimiJinbi();
				ImagesUtil.createAnimiItemsBox();
				ImagesUtil.createHeadImages();
				ImagesUtil.createImgHpmp();
				ImagesUtil.createImgFontBag();
				ImagesUtil.createAnimiInputTip();
				ImagesUtil.createAnimiExit();
				ImagesUtil.createAnimiHeroFlag();

				// Creates one NPC role for each NPC in the downloaded layout, then clears the
				// doing queue with argument 0.
				Elements elements = MapLayout.getInstance().getElements();
				RoleContainer rc = RoleContainer.getIns();
				rc.initNpc(elements.getNpcNum());
				int size = elements.getNpcNum();
				for (int i = 0; i < size; i++) {
					RoleContainer.getIns().initNpc(i,
							elements.getNpcShows()[i]);
				}
				DoingManager.getInstance().clean((byte) 0);
				loadStep++;
				pb.addTempMax(5);
			} else if (loadStep == 4) {
				ImagesUtil.createImgBl();
				ImagesUtil.createImgLm();
				ImagesUtil.createImgZl();
				UserController.getInstance().init();
				loadStep++;
				pb.addTempMax(10);
			} else {
				if (loadStep == 5) {
					// A first load waits until bag, equipment and emotion data have all arrived.
					// It then fills HP and MP and dresses the hero's animation from the ability
					// fields and item pictures.
					if (loadOption == OPTION_FIRST) {
						if (ConnPool.getItemHandler().bagSyncEnable
								&& ConnPool.getItemHandler().equipItemsEnable
								&& ConnPool.getChatHandler().emotionEnable) {
							ConnPool.getItemHandler().bagSyncEnable = false;
							ConnPool.getItemHandler().equipItemsEnable = false;
							ConnPool.getChatHandler().emotionEnable = false;
							RoleHero hero = RoleContainer.getIns().getHero();
							hero.setCurHp(hero.getData().getHpMax());
							hero.setCurMp(hero.getData().getMpMax());
							hero.initHeroActions();
							HeroAnimi ha = (HeroAnimi) hero.getAnimi();
							ha.setBody(hero.getAbility().race,
									hero.getAbility().prof,
									hero.getAbility().gender,
									hero.getAbility().head);
							ha.setPos(ConnPool.getItemHandler()
									.getItemPicValue());
							loadStep++;
							pb.addTempMax(10);
						}
					} else {
						loadStep++;
						pb.addTempMax(10);
					}
				}
				// Step 6 waits for the layout, the skill list and both download tasks.
				// monsterDownload is non-null here because loadStep only passes 0 after creating
				// it; both tasks are released afterwards.
				if (loadStep == 6 && MapLayout.getInstance().isDoingOver()
						&& SkillsList.getInstance().isDoingOver()
						&& monsterDownload.isDoingOver()
						&& skillDownload.isDoingOver()) {
					monsterDownload = null;
					skillDownload = null;

					int hx, hy;
					{
						// The companion is placed on the first free tile to the left of, right of,
						// above or below the hero's tile, otherwise on the hero's own tile, and
						// then centered in it. For a hero at x 100, the tile is 100 >> 4 = 6; if
						// tile 5 is free the companion goes to 5 * 16 + BLOCK_W / 2.
						CondottiereRole cr = rc.getCondottiere();
						if (cr != null) {
							hx = rc.getHero().getX() >> 4;
							hy = (rc.getHero().getY() - AiRoutes.BLOCK_H / 2) >> 4;
							MapDesc md = MapLayout.getInstance().getMapDesc();
							int crx = hx;
							int cry = hy;
							if (!md.isBlock(hx - 1, hy)) {
								crx--;
							} else if (!md.isBlock(hx + 1, hy)) {
								crx++;
							} else if (!md.isBlock(hx, hy - 1)) {
								cry--;
							} else if (!md.isBlock(hx, hy + 1)) {
								cry++;
							}
							cr.setX((short) ((crx << 4)
									+ AiRoutes.BLOCK_W / 2));
							cr.setY((short) ((cry << 4)
									+ AiRoutes.BLOCK_H / 2));
						}
					}
					loadStep++;
				}
				// Builds the draw order, then gives every existing role that has an animation its
				// battle area and size; roles of type 2, 5 and 6 are skipped. The bar is jumped to
				// 100 of 100, and the frame returns without calling pb.doing().
				if (loadStep == 7) { // 建置排序
					sortInit();

					for (int i = 0; i < RoleContainer.MAX_COUNT; i++) {
						Role role = RoleContainer.getIns().getByIndex(i);
						if (role != null && role.isExist()) {
							if (role.getType() != 2
									&& role.getType() != 6
									&& role.getType() != 5) {
								BaseAnimi ra = role.getAnimi();
								if (ra != null) {
									BattleArea ba = ra.getBattleArea();
									role.setBattleArea(ba);
									role.setRoleW(ba.getAttackedW());
									role.setRoleH((short) ra.getDaAnimi()
											.getAnimi().getRectangle(0).h);
								}
							}
						}
					}
					loadStep++;
					pb.setTempMax(100);
					pb.setLoadDick(100);
					return;
				} else if (loadStep == 8) { // 进入游戏
					// Entry waits for the bar to be full and for all pending hero damage to be
					// applied. It then reports the map as loaded, clears keys, stops the hero and
					// enters the world; loadStep 9 matches no step afterwards.
					if (pb.getLoadDick() == pb.getLoadMax()
							&& RoleContainer.getIns().getHero()
									.getBufferLogic().damageSize() == 0) {

						ConnPool.getMapHandler().reqMapLoaded((byte) 0);
						loadStep++;
						Keys.cleanAll();
						RoleContainer.getIns().getHero().stopAt();
						getInstance().setMenuBox(null);
						getInstance().changeState(FLAG_WORLD);
						ImagesUtil.cleanLogoImg();
					}
				}
				pb.doing();
			}
		}
	}

	public void setLoadOption(byte option) {
		this.loadOption = option;
	}

	public byte getLoadOption() {
		return loadOption;
	}

	/**
	 * 初始化各需要的类及变量
	 */
	public void initLoader() {
		// Resets loader fields and the bar. The bar's maximum is 100, while the temporary maximum
		// grows step by step.
		start = false;
		monsterDownload = null;
		skillDownload = null;
		ImagesUtil.createLogoImg();

		loadStep = 0;
		ProgressBar.getInstance().init(100, Consts.SCREEN_W - 16);
		ProgressBar.getInstance().setTempMax(2);
	}

	/**
	 * Returning to the normal world rebuilds the hero's actions after the box panel or another
	 * sub-state.
	 */
	public void changeWorldFlag(byte worldFlag) {
		this.worldFlag = worldFlag;
		if (worldFlag == WORLD_FLAG_NORMAL) {
			hero.initHeroActions();
		}
	}

	/**
	 * 世界数据更新
	 */
	private final void doingWorld() {
		// Server results take priority, at most one per frame: a war result first, then a faction
		// end, then a pending reborn time. Each one leaves the world for a user screen, and
		// ordinary world updates run only when none is pending.
		if (ConnPool.getAthlHandler().warResultEnable) {
			ConnPool.getAthlHandler().warResultEnable = false;
			UserController.getInstance().destroy();
			changeState(FLAG_USER);
			UserController.getInstance().show(
					new WarResult((byte) 2, (byte) 0));
		} else if (ConnPool.getAthlHandler().factionEndEnable) {
			ConnPool.getAthlHandler().factionEndEnable = false;
			UserController.getInstance().destroy();
			changeState(FLAG_USER);
			UserController.getInstance().show(
					new WarResult((byte) 5, (byte) 0));
		} else if (ConnPool.getRoleHandler().rebornTime > 0) {
			hero.setDie(true);
			HeroDieInWar.cancel = false;
			// The companion is closed only when it exists and both of its death checks say it is
			// alive.
			if (RoleContainer.getIns().getCondottiere() != null
					&& !RoleContainer.getIns().getCondottiere().isDead()
					&& RoleContainer.getIns().getCondottiere()
							.getCondottiereAbility().isDead == 0) {
				RoleContainer.getIns().getCondottiere().closeCondottiere();
			}
			changeState(FLAG_USER);
			UserController.getInstance().show(
					new HeroDieInWar(ConnPool.getRoleHandler().rebornTime));
			ConnPool.getRoleHandler().rebornTime = 0;
		} else {
			switch (worldFlag) {
			default:
				// The guide screen is opened on the first frame in which the user controller
				// reports guide mode; isGuide prevents reopening it.
				if (!isGuide && UserController.getInstance().isGuide()) {
					isGuide = true;
					changeState(FLAG_USER, OPTION_CHANGE_MAP);
				}

				byte gameflag = getCurrentFlag();
				if (gameflag != FLAG_LOADER && gameflag != FLAG_EXIT) {
					// Player positions are polled in two steps. A request goes out once more than
					// 3000 ms have passed since the last reply, then the code waits for
					// playerShowsEnable before timing the next request. Because initWorld() sets
					// lastRequestTime to 0, the first request goes out at once.
					if (requestStep == 0) {
						if (System.currentTimeMillis() - lastRequestTime > 3000) {
							ConnPool.getMapHandler().playerShowsEnable = false;
							ConnPool.getMapHandler().reqPlayerShows(
									hero.getX(), hero.getY(),
									hero.getDirectionFace(),
									hero.verifyDoingDick, hero.verifyDrawDick,
									hero.verifyMoveDick);
							requestStep = 1;
						}
					} else if (requestStep == 1
							&& ConnPool.getMapHandler().playerShowsEnable) {
						requestStep = 0;
						lastRequestTime = System.currentTimeMillis();
					}
				}

				rc.doing();
				mapLayout.doingElements();
				em.doing();
				pickupList.doing();
				// Death is checked only when neither HeroDie nor a screen opened from it is
				// current, so death screens are not stacked.
				if (!(UserController.getInstance().getCurrent() instanceof HeroDie)) {
					boolean check = true;
					if (UserController.getInstance().getCurrent() != null
							&& UserController.getInstance().getCurrent()
									.getParent() instanceof HeroDie) {
						check = false;
					}
					if (check && !hero.checkAlive()) {
						if (getCurrentFlag() != FLAG_WORLD) {
							setMenuBox(null);
							resumeState(FLAG_WORLD);
						}
						// On type 6 maps no HeroDie screen is shown; instead buffs are cleared,
						// reqHeroDie() is sent and the world pauses.
						if (ConnPool.getMapHandler().changeMapType != 6) {
							changeState(FLAG_USER);
							UserController.getInstance().show(new HeroDie());
						} else if (ConnPool.getMapHandler().changeMapType == 6) {

							RoleContainer.getIns().getHero().getBufferLogic()
									.cleanAllBuff();
							RoleContainer.getIns().getHero().getBufferLogic()
									.clean();
							ConnPool.getBattleHandler().heroDieEnable = false;
							ConnPool.getBattleHandler().reqHeroDie();
							setPause(true);
						}
					}
				}
				break;
			case WORLD_FLAG_OPENBOX:
				openBox.doing();
				break;
			}
		}
	}

	/**
	 * 初始化世界需要的类和变量
	 */
	protected void initWorld() {
		// Caches the hero used by world input and drawing. The polling fields are reset so player
		// polling restarts, and a bulletin event is queued when the welcome handler holds any
		// bulletins.
		hero = rc.getHero();
		ImagesUtil.createSkillFrameImg();
		isGuide = false;
		rc.cleanMirrorRole(true);

		requestStep = 0;
		lastRequestTime = 0;

		int hCount = 0;
		if (ConnPool.getWelcomeHandler().bbs != null) {
			hCount = ConnPool.getWelcomeHandler().bbs.bbsSize;
		}
		if (hCount > 0) {
			EventProxy bbsEvent = EventProxy.createBbs();
			em.put(bbsEvent);
		}
		worldFlag = WORLD_FLAG_NORMAL;
	}

	/**
	 * 按键事件的按情况分别处理
	 * 
	 * @param ke
	 */
	private final void keyPressedWorld(KeyEvent ke) {
		// Events take the key first. In normal mode, keys with keySuper 1, 2, 5, 6, 8 to 13 or 98
		// stay unmarked after handling; all other keys are marked handled.
		if (em.keyPressed(ke.keyCode)) {
			ke.handledPress = true;
			return;
		}

		switch (worldFlag) {
		case WORLD_FLAG_NORMAL:
			keyPressedWorldNormal(ke);
			if (!((ke.keySuper >= 8 && ke.keySuper <= 13)
					|| ke.keySuper == 1 || ke.keySuper == 6
					|| ke.keySuper == 2 || ke.keySuper == 5
					|| ke.keySuper == 98)) {
				ke.handledPress = true;
			}
			break;
		case WORLD_FLAG_OPENBOX:
			openBox.keyPressed(ke.keyCode);
			ke.handledPress = true;
			break;
		default:
			ke.handledPress = true;
			break;
		}
	}

	private final void keyPressedWorldNormal(KeyEvent ke) {
		int key = ke.keyCode;
		
		// Key availability is refreshed on the hero before canAction() and isKeyFireCanUse() are
		// read below.
		hero.checkKeyCanUse();
		boolean canaction = hero.canAction();
		
		int keysuper = ke.keySuper;
		// During auto-fight, keys with keySuper 1, 2, 5, 6, 8 to 13 and 23 are cleared and go no
		// further.
		if (hero.isAutoFight()) { // 自动挂机
			switch (keysuper) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 23:
				ke.clean();
				return;
			}
		}
		// Key 21 interacts with what the hero stands on, checked in the order monster drop, chest,
		// map item. Each opens the box panel with init mode 1, 0 or 2 respectively, and with
		// nothing there the main menu opens at entry 0. The panel is created once and reused.
		if (key == 21) {
			Keys.cleanAll();
			Elements elements = mapLayout.getElements();
			
			MonsterDrop md = elements.collionWithMonsterDrop();
			if (md != null) {
				if (openBox == null) {
					openBox = new OpenBox(this);
				}
				openBox.setMonsterDrop(md);
				openBox.init((byte) 1);
				worldFlag = WORLD_FLAG_OPENBOX;
			} else {
				Chest chest = elements.collionWithChest();
				if (chest != null) {
					if (openBox == null) {
						openBox = new OpenBox(this);
					}
					openBox.setDropChest(chest);
					openBox.init((byte) 0);
					worldFlag = WORLD_FLAG_OPENBOX;
				} else {
					MapItem mi = elements.collionWithMapItem();
					if (mi != null) {
						if (openBox == null) {
							openBox = new OpenBox(this);
						}
						openBox.setMapItem(mi);
						openBox.init((byte) 2);
						worldFlag = WORLD_FLAG_OPENBOX;
					} else {
						MainMenu.getInstance().setMenuSelected((byte) 0);
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						user.show(MainMenu.getInstance());
					}
				}
			}
		} else if (key == 5
				&& Keys.getKeySuper() != 12) {
			if (canaction && hero.isKeyFireCanUse()) {
				NpcShow npcshow = mapLayout.getElements().collionWithNpc();
				if (npcshow != null) {
					hero.stopAt();
					changeState(FLAG_USER);
					Activity.setNpc(npcshow);
					UserController.getInstance().show(new QueryMenu());
					return;
				}
			}
		} else if (key == 22) {
			// Key 22 opens the main menu on its interaction page and ends handling.
			changeState(FLAG_USER);
			UserController user = UserController.getInstance();
			user.show(MainMenu.getInstance());
			MainMenu.getInstance().initInteraction();
			return;
		} else {
			// keySuper 8 to 13 skip tips and shortcuts and go straight to the hero.
			if (keysuper >= 8 && keysuper <= 13) {
			} else {
				if (it.keyPressed(key)) {
					return;
				}
				// Shortcut slots 0 to 5 open properties, bag, equipment, quests and chat, and slot
				// 5 opens the touched player's menu or else the big map. Any slot of 0 or higher
				// ends handling, including slots with no screen.
				int index = Setting.getShortcut(key);
				if (index >= 0) {
					if (index == 0) {
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						user.show(new UserProp());
						return;
					} else if (index == 1) {
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						user.show(new UserBag());
						return;
					} else if (index == 2) {
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						user.show(new UserEquip());
						return;
					} else if (index == 3) {
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						user.show(new MyQuest());
						return;
					} else if (index == 4) {
						changeState(FLAG_USER);
						UserController user = UserController.getInstance();
						ChatRoom.setShortcutKey(key);
						user.show(ChatRoom.getInstance());
						return;
					} else if (index == 5) {
						Rectangle rect = hero.getCollisionRect();
						PlayerShow ps = rc.mirrorsCollision(rect);
						if (ps != null) {
							PlayerTouch.setPlayerShow(ps);
							changeState(FLAG_USER);
							UserController.getInstance().show(
									new PlayerTouch());
							PlayerTouch.setShortcutKey(key);
							return;
						} else {
							changeState(FLAG_USER);
							UserController user = UserController.getInstance();
							user.show(new BigMap());
							BigMap.setShortcutKey(key);
						}
					}
					return;
				}

			}
		}
		if (canaction) {
			// An event flagged as released is cleaned before it is passed to the hero.
			if (ke.released) {
				ke.clean();
			}
			hero.keyPressed(ke);
		}
	}

	/**
	 * 按键松开时事件处理
	 * 
	 * @param key
	 */
	public void keyReleased(int key) {
		// Releases are forwarded only in the normal world and not during auto-fight, matching the
		// press path that drops those keys.
		switch (currentFlag) {
		case FLAG_WORLD:
			switch (worldFlag) {
			case WORLD_FLAG_NORMAL:
				if (!hero.isAutoFight()) {
					hero.keyReleased(key);
				}
				break;
			case WORLD_FLAG_OPENBOX:
				break;
			}
			break;
		}
	}

	public byte getWorldFlag() {
		return worldFlag;
	}

	/**
	 * Loaded on demand by drawStatus() and drawn over the map name image when both FB flags are 1;
	 * the frame that loads it does not draw it.
	 */
	private static Image herosign;

	// 图片绘制
	/**
	 * 绘制各数据到屏幕上
	 * 
	 * @param g
	 */
	private final void paintWorld(Graphics g) {
		// Layers from back to front: map, sorted objects, status bar, faction or camp info, menu
		// box, tips, team list, pickups, box panel, hero messages, world events and the auto-walk
		// caption. focusSelect is cleared before the sorted pass.
		mapLayout.draw(g, true);
		MirrorRole.focusSelect = false;
		sortPaint(g);

		drawStatus(g);

		// During a faction battle with a race set, race 3 shows a contest label. Any other race
		// shows camp icon race - 1 next to the holder's name.
		if (ConnPool.getMapHandler().factionBattleEnable
				&& ConnPool.getMapHandler().factionBattleRace != 0) {
			byte factionrace = ConnPool.getMapHandler().factionBattleRace;
			int ax = Consts.HALF_SW;
			int ay = 29;
			if (factionrace == 3) {
				HighGraphics.drawString(g, "争夺中", ax, ay,
						17, 0xff0000);
			} else {
				ImagesUtil.drawWarCampIcon(g, ax - 45, (Util.fontHeight - 15)
						/ 2 + ay, (byte) (factionrace - 1));
				HighGraphics.clipScreen(g);
				UIUtil.drawTraceString(g,
						ConnPool.getMapHandler().factionBattleName, 0, ax - 28,
						ay, 0xffff00, 0);
			}
		} else if (ConnPool.getMapHandler().lmnum > 0
				|| ConnPool.getMapHandler().blnum > 0) {
			// Otherwise, when either camp count is positive, two camp icons frame the counts.
			// campX moves left 6 pixels per digit of lmnum, and drawShuziCol returns the x after
			// the digits, where the second icon goes.
			int campX = Consts.HALF_SW - 3
					* Util.getIntLength(ConnPool.getMapHandler().lmnum) - 3
					* Util.getIntLength(ConnPool.getMapHandler().lmnum) - 15;
			ImagesUtil.drawWarCampIcon(g, campX, 29, (byte) 0);
			ImagesUtil.drawWarCampIcon(g, UIUtil.drawShuziCol(g, 0,
					ConnPool.getMapHandler().lmnum,
					ConnPool.getMapHandler().blnum, campX + 15, 32) + 1, 29,
					(byte) 1);
		}

		MenuBox mb = getMenuBox();
		if (mb != null) {
			if (!needHideMenuBox) {
				mb.paint(g);
			}
		}
		it.draw(g);
		// The team list shows at most the first four members when the player is among them. If the
		// player is at index 4 or later, the list runs from index 4 to the end. The player's own
		// row is skipped, and only a captain badge is drawn at y 1 (33 - 28 - 4). For 6 members
		// with the player at index 5, only index 4 is drawn.
		if (players.getCount() > 0) {
			int x = 5;
			int y = 33;
			int h = 28;
			int meid = hero.getId();
			String map = players.getMapName();
			int meindex = 0;
			int i;
			for (i = 0; i < players.getCount(); i++) {
				TeamPlayerInfo player = players.get(i);
				if (meid == player.roleId) {
					meindex = i;
					break;
				}
			}
			int fi = 0;
			int ti = players.getCount();
			if (meindex < 4) {
				if (ti >= 4) {
					ti = 4;
				}
			} else {
				fi = 4;
			}
			for (i = fi; i < ti; i++) {
				TeamPlayerInfo player = players.get(i);
				if (meid != player.roleId) {
					Ability.drawHead(g, player.race, player.sex, player.head,
							x, y, player.isSameMap(map));
					if (player.getIsonline() == 0) {
						ImagesUtil.drawShadowFrame(g, x, y, 27, 26);
					}
					int level = player.level;
					UIUtil.drawShuzi(g, 6, level, 22, y - 4);
					String name = player.name;
					int length = Util.MyFont.stringWidth(name);
					g.setColor(Ability.getProfColor(player.prof));
					// Names wider than three character widths are clipped to two widths and
					// followed by an ellipsis.
					if (length > Util.fontWidth * 3) {
						g.setClip(35, y + 5, Util.fontWidth * 2, Util.fontHeight);
						g.drawString(name, 35, y + 5, 0x14);
						g.setClip(35, y + 5, Util.fontWidth * 3, Util.fontHeight);
						g.drawString("...", 35 + Util.fontWidth * 2, y + 5, 0x14);
					} else {
						g.setClip(35, y + 5, Util.fontWidth * 3, Util.fontHeight);
						g.drawString(name, 35, y + 5, 0x14);
					}
					if (player.isCaptain == 1) {
						ImagesUtil.drawTeamCaptain(g, 3, y - 4);
					}
					y += h;
				} else {
					if (player.isCaptain == 1) {
						ImagesUtil.drawTeamCaptain(g, 3, 33 - h - 4);
					}
				}
			}
		}
		pickupList.draw(g);
		// While the box panel is open it is painted with its own event layer on top.
		if (worldFlag == WORLD_FLAG_OPENBOX) {
			openBox.paint(g);
			em.paint(g, (byte) 7);
		}
		heroMessage.draw(g);
		
		if (getCurrentFlag() == FLAG_WORLD) {
			em.paint(g, (byte) 0);
		}
		if (RoleContainer.getIns().getHero().isAutoCheckRoad()) {
			ImagesUtil.getAnimiCaption().drawModule(g, 115, 192, 43);
		}
	}

	private int requestStep;

	private long lastRequestTime;

	/**
	 * Draws a health bar with the given inner length. drawback draws the frame and drawvalue the
	 * fill, so callers can layer other images in between. The fill is hp * length / hpmax after hp
	 * is clamped to 0..hpmax, so hpmax must be nonzero. Fills under 40% of the length are red and
	 * others green: with length 51 and hpmax 100, hp 20 gives 10 pixels (1000 < 2040, red) and hp
	 * 50 gives 25 (2500, green).
	 */
	public static final void drawHP(Graphics g, int x, int y, int length,
			int hp, int hpmax, boolean drawback, boolean drawvalue) {
		if (hp < 0) {
			hp = 0;
		}
		if (drawback) {
			// The frame is built from end caps (modules 24 and 25) plus top and bottom edges
			// (modules 23 and 26). The edges span the length plus 4 minus both caps, using entry 2
			// of module 24 as the cap width.
			UIUtil.drawShadowFrame(g, x + 2, y, length, 6, 0x20000, 0x7F);
			AnimiInfo box = ImagesUtil.animiBox;
			box.drawModule(g, x, y + 1, 24);
			box.drawFillModule(g, x + box.module[24][2],
					y, length + 4
							- box.module[24][2] * 2, 0,
					23);
			box.drawFillModule(g, x + box.module[24][2],
					y + 6, length + 4
							- box.module[24][2] * 2, 0,
					26);
			box.drawModule(g, x + length + 4
					- box.module[24][2], y + 1,
					25);
		}

		if (drawvalue) {
			if (hp > hpmax) {
				hp = hpmax;
			}
			int hpw = hp * length / hpmax;
			if (hpw * 100 < length * 40) {
				// Red rows are skipped entirely at hp 0.
				if (hp > 0) {
					HighGraphics.fillRect(g, x + 2, y + 2, hpw, 1, 0xF32528);
					HighGraphics
							.fillRect(g, x + 2, y + 3, hpw + 1, 1, 0xFD7676);
					HighGraphics
							.fillRect(g, x + 2, y + 4, hpw + 1, 1, 0xFE0208);
					HighGraphics.fillRect(g, x + 2, y + 5, hpw, 1, 0x9E0606);
				}
			} else {
				HighGraphics.fillRect(g, x + 2, y + 2, hpw, 1, 0x09CD57);
				HighGraphics.fillRect(g, x + 2, y + 3, hpw + 1, 1, 0x15FB2B);
				HighGraphics.fillRect(g, x + 2, y + 4, hpw + 1, 1, 0x09CD57);
				HighGraphics.fillRect(g, x + 2, y + 5, hpw, 1, 0x069051);
			}
		}
	}

	/**
	 * Uses the same frame as drawHP. The fill is length * min(mp, mpmax) / mpmax, drawn in blue;
	 * for example 51 * 30 / 120 gives 12 pixels.
	 */
	public static final void drawMP(Graphics g, int x, int y, int length,
			int mp, int mpmax, boolean drawback, boolean drawvalue) {
		if (drawback) {
			UIUtil.drawShadowFrame(g, x + 2, y, length, 6, 0x20000, 0x7F);
			AnimiInfo box = ImagesUtil.animiBox;
			box.drawModule(g, x, y + 1, 24);
			box.drawFillModule(g, x + box.module[24][2],
					y, length + 4
							- box.module[24][2] * 2, 0,
					23);
			box.drawFillModule(g, x + box.module[24][2],
					y + 6, length + 4
							- box.module[24][2] * 2, 0,
					26);
			box.drawModule(g, x + length + 4
					- box.module[24][2], y + 1,
					25);
		}

		if (drawvalue) {
			int mpw = length * (mp > mpmax ? mpmax : mp) / mpmax;
			HighGraphics.fillRect(g, x + 2, y + 2, mpw, 1, 0x0C50FD);
			HighGraphics.fillRect(g, x + 2, y + 3, mpw, 1, 0x0C8EFD);
			HighGraphics.fillRect(g, x + 2, y + 4, mpw, 1, 0x0C50FD);
			HighGraphics.fillRect(g, x + 2, y + 5, mpw, 1, 0x0303BD);
		}
	}

	/**
	 * Shows a 34 by 14 tile window around the hero at 2 pixels per tile, inside the 68 by 28 inner
	 * area of the minimap frame. The window starts half its size left of and above the hero's tile
	 * and is clamped to the map edges; the constants 34 and 14 equal mw and mh. Dots are yellow
	 * for the hero, green for NPCs, red for monsters and white for exits, followed by quest flags
	 * for NPC tips 0 to 2.
	 */
	private void drawSmallMap(Graphics g) {
		int x = Consts.RECT_GAME.w - 76;
		int y = 4;
		int w = 72;
		int h = 30;
		g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		g.drawImage(ImagesUtil.imgSmallMap, x - 1, y - 2, 0x14);
		x += 2;
		y += 1;
		w -= 4;
		h -= 2;

		int mw = w >> 1;
		int mh = h >> 1;
		int mx = (hero.getX() >> 4) - mw / 2;
		int my = (hero.getY() >> 4) - mh / 2;
		if (mx < 0) {
			mx = 0;
		}
		if (mx + 34 >= mapLayout.getColCount()) {
			mx = mapLayout.getColCount() - mw - 1;
		}
		if (my < 0) {
			my = 0;
		}
		if (my + 14 >= mapLayout.getRowCount()) {
			my = mapLayout.getRowCount() - mh - 1;
		}

		g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		g.setColor(0xFFFF00);
		g.fillRect((((hero.getX() >> 4) - mx) << 1) + x,
				(((hero.getY() >> 4) - my) << 1) + 5, 2, 2);
		int idx = 0, size;
		int ex, ey;
		Elements element = mapLayout.getElements();
		size = element.getNpcNum();
		for (; idx < size; idx++) {
			NpcShow ns = element.getNpcShows()[idx];
			if (Rectangle.isIn(ns.getX(), ns.getY(), mx, my, mw, mh)) {
				g.setColor(0x00FF00);
				g.fillRect(((ns.getX() - mx) << 1) + x,
						((ns.getY() - my) << 1) + 5, 2, 2);
			}
		}
		idx = 0;
		size = element.getMonsterNum();
		for (; idx < size; idx++) {
			// Monsters are read from role slots starting at 1, one slot per monster counted in the
			// layout.
			Role role = rc.getByIndex(1 + idx);
			if (role.isExist()) {
				ex = role.getX() >> 4;
				ey = role.getY() >> 4;
				if (Rectangle.isIn(ex, ey, mx, my, mw, mh)) {
					g.setColor(0xFF0000);
					g.fillRect(((ex - mx) << 1) + x, ((ey - my) << 1) + 5, 2,
							2);
				}
			}
		}
		idx = 0;
		size = element.getExitMapsNum();
		for (; idx < size; idx++) {
			ExitMap exitMap = element.getExitMaps()[idx];
			for (int j = 0; j < exitMap.exitNum; j++) {
				ex = exitMap.exitX[j];
				ey = exitMap.exitY[j];
				if (Rectangle.isIn(ex, ey, mx, my, mw, mh)) {
					g.setColor(0xFFFFFF);
					g.fillRect(((ex - mx) << 1) + x, ((ey - my) << 1) + 5, 2,
							2);
				}
			}
		}
		idx = 0;
		size = element.getNpcNum();
		for (; idx < size; idx++) {
			NpcShow ns = element.getNpcShows()[idx];
			byte tip = ns.getTip();
			if (tip == 0 || tip == 1
					|| tip == 2) {
				ex = ns.getX();
				ey = ns.getY();
				if (Rectangle.isIn(ex, ey, mx, my, mw, mh)) {
					NpcShow.getAnimiSmallQuestFlag().drawModule(g,
							((ex - mx) << 1) + x + 1,
							((ey - my) << 1) + 5 - 1, ns.getTip(),
							0x20 | 0x01);
				}
			}
		}
	}

	/** 状态条绘制 */
	private final void drawStatus(Graphics g) {
		// Draws the minimap when enabled, then the head and level, then HP and MP bars in two
		// passes: frames first, then the bar icons, then the fills on top.
		if (Setting.openMiniMap == 1) {
			drawSmallMap(g);
		}

		RoleData roleData = hero.getData();
		Ability ability = hero.getAbility();
		Image imghpmp = ImagesUtil.imgHpmp;

		// 头像
		Ability.drawHead(g, ability.race, ability.gender, ability.head, 5, 5,
				false);

		int level = ability.level;
		UIUtil.drawShuzi(g, 6, level, 22, 1);

		// 底图
		drawHP(g, 44, 10, 51, roleData.getCurrentHp(), roleData.getHpMax(),
				true, false);
		// The icon image holds both icons stacked. Clipping to 12 by 8 at y 10 shows its first 8
		// rows for HP; drawing it at y 12 with the clip at y 20 shows rows 8 to 15 for MP.
		g.setClip(32, 10, 12, 8);
		g.drawImage(imghpmp, 32, 10, 0x14);
		drawMP(g, 44, 20, 51, roleData.getCurrentMp(), roleData.getMpMax(),
				true, false);
		g.setClip(32, 20, 12, 8);
		g.drawImage(imghpmp, 32, 12, 0x14);

		// 数值盖图
		drawHP(g, 44, 10, 51, roleData.getCurrentHp(), roleData.getHpMax(),
				false, true);
		drawMP(g, 44, 20, 51, roleData.getCurrentMp(), roleData.getMpMax(),
				false, true);

		AnimiInfo box = ImagesUtil.animiBox;

		byte currentFlag = getCurrentFlag();
		// The skill frame, experience bar and skill buttons appear in the world, or on a user
		// screen while the guide runs, and never while an NPC is selected. In the other cases a
		// single corner module is drawn.
		boolean drawstatusspecial = false;
		if (Activity.getNpc() != null) {
			box
					.drawModule(g, Consts.RECT_GAME.w - 18, Consts.SCREEN_H
							- 12, 34);
		} else if (currentFlag == FLAG_USER) {
			if (UserController.getInstance().isGuide()) {
				drawstatusspecial = true;
			} else {
				box.drawModule(g, Consts.RECT_GAME.w - 18, Consts.SCREEN_H - 12,
								34);
			}
		} else {
			drawstatusspecial = true;
		}

		if (drawstatusspecial) {
			// 技能贴图
			ImagesUtil.drawSkillFrameImg(g);

			Ability abt = hero.getAbility();
			int maxexpw = 143;
			if (Adapters.isIP4) {
				maxexpw = 212;
			}
			int expw;
			// Above 10,000,000, both values are shifted right by 7 before the multiply to keep exp
			// * width inside int range. For example, 20,000,000 >> 7 = 156250, and 156250 * 212 =
			// 33,125,000.
			if (abt.exp > 10000000) {
				expw = (abt.exp >> 7) * (maxexpw) / (abt.nextExp >> 7);
			} else {
				expw = abt.exp * (maxexpw) / abt.nextExp;
			}

			int expx = 89;
			if (Adapters.isIP4) {
				expx = 54;
			}
			HighGraphics.fillRect(g, expx, 230, expw, 1, 0xBAB083);
			HighGraphics.fillRect(g, expx, 231, expw, 3, 0x9A2EEA);
			HighGraphics.fillRect(g, expx + expw, 232, 1, 1, 0x9A2EEA);
			HighGraphics.fillRect(g, expx, 234, expw, 1, 0xBAB083);

			// 技能按钮
			SkillsList.getInstance().drawSkillButtons(g);

			if (!Adapters.isIP4) {
				box.drawModule(g, 1, Consts.SCREEN_H - 20,
						77);
				box.drawModule(g, Consts.RECT_GAME.w - 18, Consts.SCREEN_H - 12,
						34);
			}
		}

		// Draws HH:MM from timeDate at 6 pixels per digit, with two 3 by 3 cuts of the number
		// image, 4 pixels apart vertically, as the separator.
		if (Setting.openTime == 1) {
			int i;
			int paintX = Consts.RECT_GAME.w - 35;
			int paintY = 52;

			i = 0;
			ImagesUtil.drawNum(g, 0, timeDate[i++], paintX, paintY);
			paintX += 6;
			ImagesUtil.drawNum(g, 0, timeDate[i++], paintX, paintY);
			paintX += 6;
			HighGraphics.drawImage(g, ImagesUtil.imgNum, paintX, paintY + 2, 0,
					90, 3, 3);
			HighGraphics.drawImage(g, ImagesUtil.imgNum, paintX, paintY + 6, 0,
					90, 3, 3);
			paintX += 4;
			ImagesUtil.drawNum(g, 0, timeDate[i++], paintX, paintY);
			paintX += 6;
			ImagesUtil.drawNum(g, 0, timeDate[i++], paintX, paintY);
		}

		// 显示地图
		MapHandler handler = ConnPool.getMapHandler();

		HighGraphics.clipScreen(g);
		int px = Consts.RECT_GAME.w - 40;
		int py = 35;
		// A map name image is preferred over text. When both FB flags are 1, the image is shifted
		// 35 pixels left and topped with herosign.
		if (handler.changeMapImgMapName != null) {
			if(handler.changeFBMapType == 1 && RoleContainer.getIns().getHero().getAbility().FB == 1){
				int x = px - 35;
				int y = py + 2;
				g.drawImage(handler.changeMapImgMapName, x, y, 0x18);
				if(herosign == null){
					herosign= ImagesUtil.createImageOfUI("hero");
				}else{
					g.drawImage(herosign, x, y, 0x14);
				}
			}else{
				g.drawImage(handler.changeMapImgMapName, px, py + 2, 0x18);
			}
		} else {
			String mapname = handler.changeMapName;
			UIUtil.drawTraceString(g, mapname, 4, px, py, 0x3EF503, 0, 0x18);
		}
		// Coordinates are shown in tiles (pixels >> 4) between pieces cut from the number image;
		// Number.draw returns the x after the digits it wrote.
		py +=2;
		Image img = ImagesUtil.imgNum;
		HighGraphics.drawImage(g, img, px, py, 0, 95, 5, 12);
		px += 5;
		px = resource.Number.draw(g, 2, hero.getX() >> 4, px, py + 2);
		HighGraphics.drawImage(g, img, px, py + 5, 7, 90, 5, 5);
		px += 5;
		px = resource.Number.draw(g, 2, hero.getY() >> 4, px, py + 2);
		HighGraphics.drawImage(g, img, px, py, 7, 95, 5, 12);
	}

	/**
	 * Splits the time into four digits; for example, 9:45 gives 0, 9, 4, 5.
	 */
	public void setTime(byte hour, byte minute) {
		timeDate[0] = (byte) (hour / 10);
		timeDate[1] = (byte) (hour % 10);
		timeDate[2] = (byte) (minute / 10);
		timeDate[3] = (byte) (minute % 10);
	}

	// 以下属性用作技能，怪物，人物，主角排序用。
	// 只要不删除排序实例，则循环使用即可，效率高。

	/** 排序链表结构 */
	private LinkedList sortV = new LinkedList();

	/** SortItem池 */
	private ArrayList sortVb = new ArrayList(40, 5);

	/**
	 * Count of pool items in use: items below it are taken, and those from it upward are free for
	 * sortCreateItem(). sortClean() resets it to 0 without touching the items.
	 */
	private short sortVbSize;

	/**
	 * Keeps the list in ascending y by inserting before the first node with a larger y. Equal y
	 * values go after existing ones, so insertion order breaks ties, and objects lower on the map
	 * are painted over those above them.
	 */
	private void sortInsert(SortItem item) {
		SortItem node = (SortItem) sortV.getFirst();
		while (node != null) {
			if (node.y > item.y) {
				sortV.insertBefore(item, node);
				return;
			}
			node = (SortItem) node.next;
		}
		sortV.addElement(item);
	}

	/**
	 * Rebuilds the draw list from scratch: modules flagged for sorting, every on-screen role, all
	 * skill roles, mirrors in slots 0 to 9, NPCs, and on-screen drops, chests and map items. Roles
	 * are first converted to screen coordinates with the camera offsets, and roles that do not
	 * exist are marked off-screen.
	 */
	public final void sortInit() {
		if (rc == null) {
			rc = RoleContainer.getIns();
		}
		if (sortVbSize > 0) {
			sortClean();
		}
		LayoutModule m = MapLayout.getInstance().getModules();
		if (m != null) {
			short size = m.getModuleCount();
			for (short i = 0; i < size; i++) {
				if (m.getModuleSort()[i] == 1) {
					SortItem item = sortCreateItem();
					item.init(TYPE_MODULE, i, m.getMapX(i), m.getMapY(i));
					sortInsert(item);
				}
			}
		}
		MapLayout ml = MapLayout.getInstance();
		int mx = ml.getCameraOffX();
		int my = ml.getCameraOffY();
		// Every role slot is scanned, the same range that loading step 7 uses when it sets battle
		// areas.
		short size = RoleContainer.MAX_COUNT;
		for (short i = 0; i < size; i++) {
			Role role = rc.getByIndex(i);
			if (role != null) {
				if (role.isExist()) {
					role.xyToScreen(mx, my);
					sortInsertItem(role, i, TYPE_ROLE);
				} else {
					role.setScreen(false);
				}
			}
		}
		int skillCount = rc.getSkillCount();
		// Skill roles are always marked on screen and inserted, keyed by their tree index, which
		// sortPaint() uses to look them up.
		for (int skillIndex = 0; skillIndex < skillCount; skillIndex++) {
			SkillRole sr = rc.getSkillByIndex(skillIndex);
			sr.xyToScreen(mx, my);
			sr.setScreen(true);
			sortInsertItem(sr, sr.getTreeIndex(), TYPE_SKILL);
		}

		size = 10;
		for (short i = 0; i < size; i++) {
			MirrorRole mr = rc.getMirrorByIndex(i);
			if (mr != null) {
				if (mr.isExist()) {
					mr.xyToScreen(mx, my);
					sortInsertItem(mr, i, TYPE_MIRROR);
				} else {
					mr.setScreen(false);
				}
			}
		}

		size = rc.getNpcCount();
		for (short i = 0; i < size; i++) {
			NpcRole nr = rc.getNpcByIndex(i);
			if (nr != null) {
				if (nr.isExist()) {
					nr.xyToScreen(mx, my);
					sortInsertItem(nr, i, TYPE_NPC);
				} else {
					nr.setScreen(false);
				}
			}
		}

		Elements elements = MapLayout.getInstance().getElements();
		size = elements.getMonsterDropCount();
		for (short i = 0; i < size; i++) {
			if (elements.getMonsterDrop(i).isInScreen()) {
				MonsterDrop md = elements.getMonsterDrop(i);
				SortItem item = sortCreateItem();
				// Drops, chests and map items use their tile position times 16 plus a fixed
				// downward offset (14, 28 and 16 pixels) as the sort y.
				item.init(TYPE_DROPBOX, i, (short) (((md.cx) << 4) - 12),
						(short) (((md.cy) << 4) - 13 + 27));
				sortInsert(item);
			}
		}
		size = elements.getChestCount();
		for (short i = 0; i < size; i++) {
			if (elements.isChestInScreen(i)) {
				Chest chest = elements.getChest(i);
				SortItem item = sortCreateItem();
				item.init(TYPE_CHEST, i, (short) (chest.x << 4),
						(short) ((chest.y << 4) + 28));
				sortInsert(item);
			}
		}
		size = elements.getMapItemCount();
		for (short i = 0; i < size; i++) {
			MapItem mi = elements.getMapItem(i);
			if (mi.isInScreen()) {
				SortItem item = sortCreateItem();
				item.init(TYPE_MAPITEM, i, (short) (mi.getItemX() << 4),
						(short) ((mi.getItemY() << 4) + 16));
				sortInsert(item);
			}
		}

	}

	/**
	 * 删除不存在的排序元素
	 */
	public void sortUpdate() {
		// Removes entries whose isExist() is false; the next pointer is read before removal so the
		// walk continues.
		SortItem node = (SortItem) sortV.getFirst();
		while (node != null) {
			if (!node.isExist()) {
				SortItem old = node;
				node = (SortItem) node.next;
				sortV.remove(old);
			} else {
				node = (SortItem) node.next;
			}
		}
	}

	/**
	 * 创建相应类的排序元素插入排序链表
	 * 
	 * @param role
	 * @param i
	 * @param type
	 */
	private void sortInsertItem(Role role, short i, byte type) {
		// Only roles flagged on screen by xyToScreen() get an entry, keyed by their slot index.
		if (role.isScreen()) {
			SortItem item = sortCreateItem();
			item.init(type, i, role.getX(), role.getY());
			sortInsert(item);
		}
	}

	/**
	 * Empties the list and rewinds the pool counter, so the next sortInit() reuses the same items.
	 */
	public void sortClean() {
		sortV.removeAllElements();
		sortVbSize = 0;
	}

	/**
	 * Walks the list three times, so every shadow lies under every body and upper parts go on top
	 * of all bodies. Role and drop shadows are drawn only when shadows are enabled.
	 */
	public final void sortPaint(Graphics g) {
		MapLayout ml = MapLayout.getInstance();
		Elements el = ml.getElements();
		LayoutModule lm = ml.getModules();

		SortItem s;
		s = (SortItem) sortV.getFirst();
		while (s != null) {
			switch (s.type) {
			case TYPE_ROLE: {
				if(Setting.showShadow == 1){
					Role role = rc.getByIndex(s.index);
					if (role != null) {
						role.drawShadow(g);
					}
				}
			}
				break;
			case TYPE_DROPBOX: {
				if(Setting.showShadow == 1){
					MonsterDrop md = el.getMonsterDrop(s.index);
					if (md != null) {
						md.drawShadow(g, s.x, s.y);
					}
				}
			}
				break;
			case TYPE_MIRROR: {
				MirrorRole mr = rc.getMirrorByIndex(s.index);
				if (mr != null) {
					mr.drawShadow(g);
				}
			}
				break;
			case TYPE_NPC: {
				NpcRole npc = rc.getNpcByIndex(s.index);
				if (npc != null) {
					npc.drawShadow(g);
				}
			}
				break;
			}
			s = (SortItem) s.next;
		}
		s = (SortItem) sortV.getFirst();
		while (s != null) {
			switch (s.type) {
			case TYPE_ROLE: {
				Role role = rc.getByIndex(s.index);
				if (role != null) {
					role.draw(g);
				}
			}
				break;
			case TYPE_MODULE: {
				// Modules are stored in map coordinates, so the camera offset is subtracted here.
				lm.drawElement(g, s.index, s.x - ml.getCameraOffX(),
						s.y - ml.getCameraOffY());
			}
				break;
			case TYPE_DROPBOX: {
				MonsterDrop md = el.getMonsterDrop(s.index);
				if (md != null) {
					md.draw(g, s.x, s.y);
				}
			}
				break;
			case TYPE_CHEST: {
				Chest chest = el.getChest(s.index);
				if (chest != null) {
					chest.draw(g, s.x, s.y);
				}
			}
				break;
			case TYPE_MAPITEM: {
				MapItem mi = el.getMapItem(s.index);
				if (mi != null) {
					mi.draw(g, s.x, s.y);
				}
			}
				break;
			case TYPE_SKILL: {
				Role role = rc.getSkillByTreeIndex(s.index);
				if (role != null) {
					role.draw(g);
				}
			}
				break;
			case TYPE_MIRROR: {
				MirrorRole mr = rc.getMirrorByIndex(s.index);
				if (mr != null) {
					mr.draw(g);
				}
			}
				break;
			case TYPE_NPC: {
				NpcRole mr = rc.getNpcByIndex(s.index);
				if (mr != null) {
					mr.draw(g);
				}
			}
				break;
			}
			s = (SortItem) s.next;
		}
		s = (SortItem) sortV.getFirst();
		while (s != null) {
			switch (s.type) {
			case TYPE_ROLE: {
				Role role = rc.getByIndex(s.index);
				if (role != null) {
					role.drawUpper(g);
				}
			}
				break;
			case TYPE_MIRROR: {
				MirrorRole mr = rc.getMirrorByIndex(s.index);
				if (mr != null) {
					mr.drawUpper(g);
				}
			}
				break;
			case TYPE_NPC: {
				NpcRole npc = rc.getNpcByIndex(s.index);
				if (npc != null) {
					npc.drawUpper(g);
				}
			}
				break;
			}
			s = (SortItem) s.next;
		}
	}

	/**
	 * SortItem池取相类对象使用
	 * 
	 * @return
	 */
	private SortItem sortCreateItem() {
		// Hands out pooled items in order. When the pool is used up, a new item is added, so the
		// pool grows to the largest count needed and is reused after that.
		if (sortVbSize < sortVb.size()) {
			SortItem item = (SortItem) sortVb.elementAt(sortVbSize++);
			return item;
		} else {
			SortItem item = new SortItem();
			sortVb.addElement(item);
			sortVbSize++;
			return item;
		}
	}

	public int getEncrypt() {
		return encrypt;
	}
 
	/**
	 * Records each type and the latest value. A batch is sent as packet 152 when ten types are
	 * stored or a fourth kill arrives. The body is 9 + 10 = 19 bytes: a count byte, the ten type
	 * bytes, and two ints (the batch's starting value and the new one). The whole array is sent
	 * whatever encryptIndex is, and the new value starts the next batch.
	 */
	public void setEncrypt(byte encrypttype, int encrypt) {
		encryptType[encryptIndex] = encrypttype;
		this.encrypt = encrypt;
		encryptIndex++;
		if (encrypttype == ENCRYPT_KILL) {
			encryptKillCount++;
		}
		if (encryptIndex >= encryptType.length || encryptKillCount > 3) {
			Packet out = new Packet(152);
			out.setBody(new byte[9 + encryptType.length]);
			out.enter((byte) encryptType.length);
			out.enter(encryptType);
			out.enter(oldEncrypt);
			out.enter(encrypt);
			ConnPool.getBattleHandler().send(out);
			oldEncrypt = encrypt;
			encryptIndex = 0;
			encryptKillCount = 0;
		}

	}
}
