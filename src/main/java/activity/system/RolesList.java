/*
 * Runs the role-selection screen shown after logging in to a game server, as a state machine keyed
 * on the inherited flag. init sends the login request, and doing(), called each frame, polls the
 * shared WelcomeHandler for login, role-list, create, delete and join-game replies. Each reply
 * moves flag to a new state, and paint and keyPressed switch on the same flag. lastFlag holds the
 * state that a dismissed tip (flag 103) returns to, and it also picks the screen drawn beneath
 * tips and waits. Names are typed in a separate TextField form whose OK and Cancel arrive through
 * commandAction. A confirmed delete waits 20 seconds, and can be cancelled, before the request is
 * sent.
 */
package activity.system;

import activity.Activity;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainController;
import com.morefuntek.MainMidlet;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;

import data.Ability;
import data.item.ItemPicValue;
import data.welcome.DataRolesList;

import game.GameController;
import game.RoleContainer;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import net.ConnPool;
import net.Encoder;
import net.lorrarix.WelcomeHandler;
import net.valroza.WriteThread;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.HeroAnimi;

import tool.HighGraphics;
import tool.HighScreen;
import tool.MultiText;
import tool.RmsSetting;
import tool.Util;

public class RolesList extends Activity implements CommandListener{

	/**
	 * Error state: paint draws the main menu under the tip, and keyPressed returns to the main
	 * menu when tip button 1 is pressed.
	 */
	private static final byte FLAG_FAIL = 0;
	public static final byte FLAG_HERO_SELECT = 7;
	private static final byte FLAG_HERO_CREATE = 8;
	private static final byte FLAG_NAME_INPUT = 9;
	private static final byte FLAG_DELETE_QUERY = 10;
	private static final byte FLAG_DOING_DELETE = 11;
	private static final byte FLAG_DOING_JOIN_GAME = 12;
	private static final byte FLAG_WAIT_DELETE = 13;
	public static final byte flag_sex = 2;
	public static final byte flag_model = 3;
	/**
	 * String-image indexes passed to ImagesUtil.drawStringImg for the six rows of the create
	 * screen; the first five are row labels and the sixth is drawn centred.
	 */
	private static final byte[] CREATE_MENUS = new byte[]{0,4,1,9,5,3};
	
	/**
	 * Set when a delete is confirmed; doingWaitDelete measures the 20000 ms countdown from it.
	 */
	private long timeStart;
	/**
	 * Frame counter in drawCreateHero; the arrow bounce advances on every third call.
	 */
	private byte waitTime;	// 动画，等待时
	/**
	 * Zero-based create choices kept in range by modulo in keyPressedHeroCreate: race 0..1,
	 * profession 0..4, sex 0..1, model 0..3. Race and profession are sent to the server plus one.
	 */
	private byte createRace;
	private byte createProfession;
	private byte createSex;
	private byte createModel;//模型
	/**
	 * Absolute index into the role list; a value at or past rolesCount points at an empty slot,
	 * and confirming there starts creation.
	 */
	private byte nowSelect;
	/**
	 * Parallel to spriteRoleID, sized to rolesID.length, with only the first rolesCount entries
	 * filled.
	 */
	private HeroAnimi[] spriteAnimis;
	private int[] spriteRoleID;
	private HeroAnimi spriteAnimi;	// for create hero
	private int[] roleRace;
	/**
	 * Cursor row on the create screen, wrapping 0..5: race, profession, sex, model, name, then the
	 * confirm row.
	 */
	private byte raceSelect = 0;
	/**
	 * First role index of the four-slot window; the visible slots are lineOff..lineOff+3.
	 */
	private byte lineOff = 0;
	
	/**
	 * Called after a successful join; rolesData is null from then on, which is why drawHeroSelect
	 * checks it first.
	 */
	private void clean(){
		if (spriteAnimis!=null) {
			for(int i =0;i<spriteAnimis.length;i++)
			spriteAnimis[i] = null;
		}
		spriteAnimi = null;
		ConnPool.getWelcomeHandler().rolesData = null;
	}
	
	/**
	 * 每帧调用
	 */
	@Override
	public void doing() {
		// 100 is the loading state and 112 the wait for a create result; both are literals rather
		// than named constants.
		switch (flag) {
		case 100:// 加载
			doingLoad();
			break;
		case FLAG_DOING_JOIN_GAME:
			doingJoinGame();
			break;
		case 112:// 等待创建结果
			doingWait();
			break;
		case FLAG_WAIT_DELETE:
			doingWaitDelete();
			break;
		case FLAG_DOING_DELETE:
			doingDelete();
			break;
		case FLAG_HERO_SELECT:
		case FLAG_HERO_CREATE:
			// Only the highlighted role's animation advances, so the others stay on their current
			// frame; spriteAnimis is built by initRoleAnimi before either state is entered.
			for(int i =0;i<spriteAnimis.length;i++){
				if(spriteAnimis[i]!=null){
					if(i==nowSelect)
					spriteAnimis[i].doing();
				}
			}
			if (flag==FLAG_HERO_CREATE) {
				if (spriteAnimi!=null) {
					spriteAnimi.doing();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/** 等待删除角色 */
	private void doingDelete(){
		// The handler sets deleteRoleEnable when a reply arrives; resetting it first makes each
		// reply handled once.
		WelcomeHandler welcomeHandler = ConnPool.getWelcomeHandler();
		if (welcomeHandler.deleteRoleEnable) {
			welcomeHandler.deleteRoleEnable = false;
			byte result = welcomeHandler.deleteRoleOption;
			if (result == 0) {
				lastFlag = FLAG_HERO_SELECT;
				initTip("操作成功，角色已删除。");
				// The role data is removed first and the animation arrays are then shifted the
				// same way, keeping the two aligned by index.
				welcomeHandler.rolesData.deleteRole(nowSelect);
				deleteRoleAnimi();
				// rolesCount is read after deleteRole; if the cursor is now on or past it, the
				// slot shows as empty, so the hint text is refreshed.
				if (nowSelect>=(welcomeHandler.rolesData.rolesCount)) {
					updateHeroSelect();
				}
			}
			else{
				lastFlag = FLAG_HERO_SELECT;
				initTip("角色删除失败：系统异常。");
			}
		}
	}
	
	/**
	 * created is true only when the cursor is on an existing role; it chooses between the
	 * enter/delete hint and the create hint.
	 */
	private void updateHeroSelect() {
		int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
		boolean created = (rolecount>0)&(nowSelect<rolecount);
		String str = created?Consts.COLOR_STRING_LEFTSOFT+"或"+Consts.COLOR_STRING_MIDDLESOFT+"进入游戏，"+Consts.COLOR_STRING_POUND+"删除角色"
				:Consts.COLOR_STRING_LEFTSOFT+"或"+Consts.COLOR_STRING_MIDDLESOFT+"创建新角色";
		UIUtil.initPressScroll(str);
	}
	
	private void doingWait() {
		// Only acts when lastFlag is FLAG_HERO_CREATE, which keyPressedHeroCreate sets just before
		// entering state 112.
		switch (lastFlag) {
		case FLAG_HERO_CREATE:
			if (ConnPool.getWelcomeHandler().createHero!=null) {
				switch (ConnPool.getWelcomeHandler().createHero.option) {
				case 0:// 创建成功
					// On success the role list must also have been refreshed; returning without
					// clearing createHero makes the next frame check again.
					if (!ConnPool.getWelcomeHandler().rolesEnable) {
						return;
					}
					initRoleAnimi();
					lastFlag = FLAG_HERO_SELECT;
					initTip("角色创建成功，请选择角色进入游戏。");
					// Selects the new role, the last one; lineOff scrolls it into the four-slot
					// window, for example rolesCount 6 gives nowSelect 5 and lineOff 2.
					nowSelect = (byte) (ConnPool.getWelcomeHandler().rolesData.rolesCount-1);
					lineOff = nowSelect>3?(byte) (nowSelect-3):0;
					updateHeroSelect();
					break;
				case 1:// 昵称已存在
					lastFlag = FLAG_HERO_CREATE;
					initTip("这个名字已经被人使用，请重新输入。");
					break;
				case 2:// 昵称敏感词
					lastFlag = FLAG_HERO_CREATE;
					initTip("对不起，你不能使用这个名字，请重新输入。");
					break;
				case 3:// 昵称带有非法字符
					lastFlag = FLAG_HERO_CREATE;
					initTip("请使用2-4个汉字或3-8位字母为你的角色起名。");
					break;
				case 4:// 人物数已满
					lastFlag = FLAG_HERO_CREATE;
					initTip("对不起，你不能再创建更多的角色。");
					break;
				case 5:// 职业错误
					lastFlag = FLAG_HERO_CREATE;
					initTip("创建角色失败：职业编号错误。");
					break;
				case 6:// 服务器异常
					lastFlag = FLAG_HERO_CREATE;
					initTip("创建角色失败：服务器异常。");
					break;
				case 7:// 服务器已锁定
					lastFlag = FLAG_HERO_CREATE;
					initTip("当前服务器已锁定，不能再创建角色");
					break;
				case 8:// 帐号未登录
					lastFlag = FLAG_HERO_CREATE;
					initTip("帐号未登录");
					break;
				case 9:
					lastFlag = FLAG_HERO_CREATE;
					initTip("创建失败");
					break;
				default:
					lastFlag = FLAG_HERO_CREATE;
					initTip("创建失败");
					break;
				}
				// Clearing the reply makes it handled once; the early return above skips this so
				// the success case is retried.
				ConnPool.getWelcomeHandler().createHero = null;
			}
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 等待进入游戏结果
	 */
	private void doingJoinGame() {
		// Consume the reply flag so the result is acted on once.
		if (ConnPool.getWelcomeHandler().joinGameEnable) {
			ConnPool.getWelcomeHandler().joinGameEnable = false;
			if (ConnPool.getWelcomeHandler().joinGameOption == 0) {
				RmsSetting.getInstance().saveAccount();
				Welcome.getInstance().cleanRes();
				// Resources and the account are saved before the main state changes, and clean()
				// runs last to drop the role data.
				MainController.changeMainState((byte)1, (byte)0);
				clean();
			}
			else{
				switch (ConnPool.getWelcomeHandler().joinGameOption) {
				case 1:
					initTip("进入游戏失败：账号中角色与登录角色不符。");
					break;
				case 5:
					initTip("该角色已登录，请稍后再试。");
					break;
				case 6:
					initTip("服务器人数已满，请稍后再试。");
					break;
				case 7:
					initTip("进入游戏失败：未知错误。");
					break;
				default:
					initTip("进入游戏失败：系统异常。");
					break;
				}
				// Quick enter skips the list, so a failure goes to FLAG_FAIL, whose dismissal
				// returns to the main menu; otherwise dismissing the tip returns to lastFlag.
				if (Welcome.getInstance().isQuickEnter()) {//失败返回
					flag = FLAG_FAIL;
				}
			}
		}
	}
	
	/**
	 * Callers set lastFlag before calling, because dismissing the tip restores flag from it.
	 */
	private void initTip( String str){
		MessageBox.getTip().initTip(str);
		flag = 103;
	}
	
	/**
	 * doingLoad
	 */
	private void doingLoad() {
		// Login and role-list replies are polled independently, so both can be handled in the same
		// frame.
		if (ConnPool.getWelcomeHandler().loginEnable) {
			ConnPool.getWelcomeHandler().loginEnable = false;
			switch (ConnPool.getWelcomeHandler().loginOption) {
			case 0:// 登陆成功
				break;
			case 1:// 异地登入
				// lastFlag keeps the loading state so paint in FLAG_DOING_JOIN_GAME draws the
				// brother screen or nothing beneath the wait overlay.
				lastFlag = flag;
				flag = FLAG_DOING_JOIN_GAME;
				break;
			case 2:// 登入过多
				break;
			case 3:// 验证码不正确
				// Options 3 to 6 close the connection and end in FLAG_FAIL; options 0, 2 and
				// unknown values keep waiting for the role list.
				ConnPool.close();
				MessageBox.getTip().initTip("验证码不正确。");
				flag = FLAG_FAIL;
				break;
			case 4:// 登录超时
				ConnPool.close();
				MessageBox.getTip().initTip("登录超时。");
				flag = FLAG_FAIL;
				break;
			case 5:// 服务器繁忙
				ConnPool.close();
				MessageBox.getTip().initTip("服务器忙碌。");
				flag = FLAG_FAIL;
				break;
			case 6:// 充值锁定
				ConnPool.close();
				MessageBox.getTip().initTip("由于充值操作被暂时锁定。");
				flag = FLAG_FAIL;
				break;
			default:
				break;
			}
			
		}
		if (ConnPool.getWelcomeHandler().rolesEnable) {
			ConnPool.getWelcomeHandler().rolesEnable = false;
			// Only option 0 carries a usable role list; any other option is treated as a failed
			// login.
			switch (ConnPool.getWelcomeHandler().rolesData.option) {
			case 0:// 角色 列表数据
				// 如果不是同一账号（用户名和服务器ID匹配） 则设置RMS人物ID为无效值（-1） 保存ROLEID数据
				if (!RmsSetting.getInstance().isSameAccount()||
						!RmsSetting.getInstance().isSameServer()) {
					// A role ID saved for a different account or server cannot apply here, so it
					// is replaced by -1 and the cursor returns to the top.
					RmsSetting.getInstance().setTempRoleID(-1);
					RmsSetting.getInstance().saveAccount();
					nowSelect = 0;
					lineOff = 0;
				}	
				initRoleAnimi();
				changeFlag(FLAG_HERO_SELECT);
				updateHeroSelect();
				break;
			default:
				ConnPool.close();
				MessageBox.getTip().initTip("登录游戏服务器失败，请稍后再试。");
				flag = FLAG_FAIL;
				break;
			}
		}
	}
	
	/** 角色动画 列表加载*/
	private void initRoleAnimi(){
		// Arrays are sized to the capacity rolesID.length, not to rolesCount, so creating a role
		// later has a slot to fill.
		DataRolesList rolesdata = ConnPool.getWelcomeHandler().rolesData;
		int num = ConnPool.getWelcomeHandler().rolesData.rolesID.length;
		spriteAnimis = new HeroAnimi[num];
		spriteRoleID = new int[num];
		for (int i = 0; i < rolesdata.rolesCount; i++) {
			int roleid = rolesdata.rolesID[i];
			if (roleid==spriteRoleID[i]&spriteAnimis[i]!=null) {
			}
			else{
				byte race = rolesdata.rolesRace[i];
				byte prof = rolesdata.rolesProfession[i];
				byte head = rolesdata.rolesHead[i];
				byte sex = rolesdata.rolesSex[i];
				ItemPicValue itempic = rolesdata.itemPicValues[i];
				// Each role's animation is built from its race, profession, sex and head,
				// positioned from its item pictures, and started on action (2, 1).
				spriteAnimis[i] = new HeroAnimi();
				spriteAnimis[i].setBody(race, prof, sex, head);
				spriteAnimis[i].setPos(itempic);
				spriteAnimis[i].changeAction((byte)2,(byte)1);
				spriteRoleID[i] = roleid;
			}
		}
	}
	
	/**
	 * Clears the selected slot, then moves every later entry down one place so the arrays match
	 * the role data after deleteRole. For example, with length 5 and nowSelect 1, entries 2..4
	 * move to 1..3 and slot 4 becomes null/-1.
	 */
	private void deleteRoleAnimi(){
		spriteAnimis[nowSelect] = null;
		spriteRoleID[nowSelect] = (byte) -1;
		for (int i = nowSelect; i < spriteAnimis.length-1; i++) {
			spriteAnimis[i] = spriteAnimis[i+1];
			spriteRoleID[i] = spriteRoleID[i+1];
			spriteAnimis[i+1] = null;
			spriteRoleID[i+1] = (byte) -1;
		}
	}
	
	/**
	 * Role ID 0 is sent unless quick enter is on, in which case the saved role ID is sent and the
	 * hero is prepared before the login reply arrives.
	 */
	@Override
	public void init() {
		ImagesUtil.createStringImg();
		// Cleared before the request so a stale login result is not read by doingLoad.
		ConnPool.getWelcomeHandler().loginEnable = false;
		int roleid = 0;
		if (Welcome.getInstance().isQuickEnter()) {
			roleid = RmsSetting.getInstance().getRoleID();
			prepareJoinGame(roleid);
		}
		RmsSetting.getInstance().setTempRoleID(roleid);
		Welcome.account = ConnPool.getLoginHandler().gameServerLoginID;
		ConnPool.getWelcomeHandler().reqLogin(ConnPool.getLoginHandler().gameServerLoginID,
				ConnPool.getLoginHandler().gameServerVerify, roleid, Consts.MOBILE_ID,Consts.SERIES);
		// The login handler's ID and verify code are read above before this clean call.
		ConnPool.getLoginHandler().clean();

		flag = 100;
		
	}

	@Override
	public void resume() {
		// Returning to this screen always shows the list: quick enter is switched off and a fresh
		// role list is requested, with rolesEnable cleared first so doingLoad waits for the new
		// reply.
		Welcome.getInstance().setQuickEnter(false);
		spriteAnimi = null;
		ConnPool.getWelcomeHandler().rolesEnable = false;
		ConnPool.getWelcomeHandler().reqRoles();
		flag = 100;
	}
	
	/**
	 * The parameter shadows the field, so this.flag is set first and the switch then prepares the
	 * new state.
	 */
	private void changeFlag(byte flag){
		this.flag = flag;
		HighScreen hScreen = HighScreen.getInstance();
		switch (flag) {
		case FLAG_HERO_SELECT:
			// Dropping brother stops paint in the loading and join states from drawing the
			// previous activity.
			brother = null;
			roleRace = null;
			ImagesUtil.setAnimiValue(0, 3, 1, 0);
			roleRace = new int[ConnPool.getWelcomeHandler().rolesData.rolesID.length];
			for (int i = 0; i < ConnPool.getWelcomeHandler().rolesData.rolesCount; i++) {
				// roleRace stores each role's profession minus one.
				int index = ConnPool.getWelcomeHandler().rolesData.rolesProfession[i] - 1;
				roleRace[i] = index;
			}
			ImagesUtil.createNumImg();
			break;
		case FLAG_HERO_CREATE:
			// Creation starts with an empty name, and the preview sprite is built from the current
			// choices.
			nickNameTemp = "";
			spriteAnimi = new HeroAnimi();
			spriteAnimi.setBody((byte)(createRace+1), (byte)(createProfession+1),createSex,createModel);
			spriteAnimi.setPos(null);
			// The description table holds five professions per race, so the index is profession +
			// race * 5; for example race 1 and profession 2 give 7.
			ScrollText.getInstance1().scrollVInit(ConnPool.getWelcomeHandler().loginJobDesc[createProfession + createRace * 5],
					226, 29, 74, 102);
			break;
		case FLAG_NAME_INPUT:
			// The text field is created once and reused; nickNameTemp refills it so a cancelled
			// edit keeps the earlier name.
			if (nicknameFrame == null) {
				nicknameFrame = new TextField("角色名字", "", 8, 2048);
			}
			nicknameFrame.setString(nickNameTemp);
			hScreen.deleteAll();
			hScreen.append(nicknameFrame);
			hScreen.append("（请输入2-4个汉字或3-8位字母、数字）");
			// Registering this as the user routes the form's OK and Cancel commands to
			// commandAction while the canvas is hidden.
			hScreen.setUser(this);
			MainMidlet.setDisplayCurrent(hScreen);
			break;

		default:
			break;
		}
	}
	
	private void keyPressedDeleteQuery(int key) {
		KeyResult kr = MessageBox.getQuery().keyPressed(key);
		// Button 0 confirms and starts the countdown tip, button 1 returns to the list, and any
		// other result leaves the query open.
		if (kr.button == 0) {
			// is yes
			DataRolesList rolesdata = ConnPool.getWelcomeHandler().rolesData;
			int color = Ability.getProfColor(rolesdata.rolesProfession[nowSelect]);
			String name = rolesdata.rolesNickName[nowSelect];
			String profession = Ability.getProf(rolesdata.rolesProfession[nowSelect]);
			int level = rolesdata.rolesLevel[nowSelect];
			StringBuffer sb = new StringBuffer();
			sb.append("/c").append(MultiText.getColorString(0xff0000, "【警告】"));
			sb.append("/m").append("即将删除：");
			sb.append(MultiText.getColorString(color, name)).append("/");
			sb.append(MultiText.getColorString(0x00ff00, level+"级")).append("/");
			sb.append(MultiText.getColorString(0xffffff, profession));
			sb.append("/m").append("本操作将使你永久性失去这个角色并无法恢复,你还有");
			sb.append(MultiText.getColorString(0xff0000, "20"));
			sb.append("秒可以后悔,");
			sb.append(MultiText.getColorString(0xedf346, "右键取消删除。"));
			MessageBox.getTip().initTip(sb.toString());
			timeStart = System.currentTimeMillis();
			flag = FLAG_WAIT_DELETE;
		}
		else if (kr.button == 1) {
			// is no
			flag = FLAG_HERO_SELECT;
		}
	}

	
	/**
	 * 设置角色必须值
	 */
	private void prepareJoinGame(int roleid) {
		RoleContainer.getIns().initHero();
		RoleContainer.getIns().getHero().setId(roleid);
		GameController.getInstance().init();
		WriteThread.setHeroID(roleid);
	}
	
	private void keyPressedHeroSelected(int key){
		// Index of the last role, or -1 when there are none.
		byte heroNum = (byte) (ConnPool.getWelcomeHandler().rolesData.rolesCount-1);
		if (key==21||key==5) {
			// The cursor is on an empty slot; heroNum >= 4 means five roles already exist.
			if (nowSelect>heroNum) {
				if (heroNum>=4) {
					MessageBox.getTip().initTip("对不起，你不能再创建更多的角色。");
					lastFlag = FLAG_HERO_SELECT;
					flag = 103;
				}
				else{
					Random random = new Random();
					// Random start: nextInt(999999)/500000 is 0 or 1, and nextInt(1499999)/300000
					// is 0..4 because the largest value 1499998 divides to 4. createSex keeps its
					// previous value.
					createRace = (byte) (random.nextInt(999999)/500000);
					createProfession = (byte) (random.nextInt(1499999)/300000);
					createModel = 0;
					//创建人物模型
					changeFlag(FLAG_HERO_CREATE);
					roleRace[nowSelect] = 0;
					raceSelect = 0;
				}
			}
			else {
				// 请求进入游戏
				final int roleid = ConnPool.getWelcomeHandler().rolesData.rolesID[nowSelect];
				// The chosen role ID is saved before the request; lastFlag FLAG_HERO_SELECT makes
				// a failure tip return to the list.
				RmsSetting.getInstance().setTempRoleID(roleid);
				RmsSetting.getInstance().saveAccount();
				ConnPool.getWelcomeHandler().joinGameEnable = false;
				prepareJoinGame(roleid);
				ConnPool.getWelcomeHandler().reqJoinGame(roleid);
				flag = FLAG_DOING_JOIN_GAME;
				lastFlag = FLAG_HERO_SELECT;
			}
			
		}
		else if (key==22) {
			Welcome.getInstance().getMainMenu().setBrother(this);
			Welcome.getInstance().returnTo(1);
		}
		else if(key==3){
			//上
			int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
			boolean created = (rolecount>0)&(nowSelect<rolecount);
			if (nowSelect>lineOff) {
				nowSelect--;
				boolean created1 = (rolecount>0)&(nowSelect<rolecount);
				if (created!=created1) {
					updateHeroSelect();
				}
			}
			else if(nowSelect==lineOff){
				if (lineOff>0) {
					lineOff--;
					nowSelect--;
				}
			}
		}
		else if(key==1){
			//下
			int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
			boolean created = (rolecount>0)&(nowSelect<rolecount);
			// Key 1, marked down: the cursor moves while on window rows 0..2. From row 3 the
			// window scrolls when nowSelect is 3 or roles exist beyond it; for example rolesCount
			// 6, lineOff 0, nowSelect 3 gives lineOff 1, nowSelect 4.
			if (nowSelect>=lineOff&&nowSelect<(lineOff+3)) {
				nowSelect++;
				boolean created1 = (rolecount>0)&(nowSelect<rolecount);
				if (created!=created1) {
					updateHeroSelect();
				}
			}
			else if(nowSelect==lineOff+3){
				if(nowSelect==3||nowSelect<(rolecount-1)){
					lineOff++;
					nowSelect++;
				}
			}
		}
		else if(key==0){
			//左
			int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
			boolean created = (rolecount>0)&(nowSelect<rolecount);
			// Window rows 0 and 1 form the left column and rows 2 and 3 the right, so left moves
			// back two from the right column.
			if (nowSelect-lineOff>1) {
				nowSelect-=2;
				boolean created1 = (rolecount>0)&(nowSelect<rolecount);
				if (created!=created1) {
					updateHeroSelect();
				}
			}
		}
		else if(key==2){
			//右
			int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
			boolean created = (rolecount>0)&(nowSelect<rolecount);
			// Right moves forward two from the left column; the hint is refreshed unless both the
			// old and new slots hold roles.
			if (nowSelect-lineOff<2) {
				nowSelect+=2;
				boolean created1 = (rolecount>0)&(nowSelect<rolecount);
				if (created&created1) {
				}
				else{
					updateHeroSelect();
				}
			}
		}
		else if(key==12){
			//角色删除
			int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
			boolean created = (rolecount>0)&(nowSelect<rolecount);
			// Deletion is offered only when the cursor is on an existing role.
			if (created) {
				MessageBox.getQuery().initQuery("你将永久失去这个角色，确定要删除吗？");
				flag = FLAG_DELETE_QUERY;
			}
		}
	}
	
	
	
	@Override
	public void keyPressed(int key) {
		// States 100, 11, 12 and 112 ignore keys while a network reply is awaited.
		switch (flag) {
		case FLAG_FAIL:
			if (MessageBox.getTip().keyPressed(key).button == 1) {
				Welcome.getInstance().returnTo(1);
			}
			break;
		case FLAG_HERO_SELECT:
			keyPressedHeroSelected(key);
			break;
		case FLAG_HERO_CREATE:
			keyPressedHeroCreate(key);
			break;
		case FLAG_DELETE_QUERY:
			keyPressedDeleteQuery(key);
			break;
		case 103:// 提示
			if (MessageBox.getTip().keyPressed(key).button == 1) {
				flag = lastFlag;
			}
			break;
		case FLAG_WAIT_DELETE:
			// Key 22 cancels the countdown; doingWaitDelete only sends the request after 20
			// seconds, so nothing reaches the server.
			if(key==22){
				flag = FLAG_HERO_SELECT;
			}
			break;
		default:
			break;
		}
	}

	private void drawHeroCreate(Graphics g) {
		// Six rows are drawn 32 px apart from y 18 (18, 50, ... 178). Rows 0..3 are selectors with
		// arrows, row 4 is the wider name field and row 5 the centred confirm label; the row
		// matching raceSelect is highlighted.
		int selectIndex = raceSelect;
		ImagesUtil.drawBack(g);
		UIUtil.drawBoxFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H); 
		g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
		int x = 7;
		int y = 18;
		int offsetLeft = 28+12;
		int offsetRight = -32+28;
		//Left元素
		for (int i = 0; i < 6; i++) {
			if (i<5) {
				ImagesUtil.drawSkillFrame(g, x, y, offsetLeft+12, 28,selectIndex==i?0x6e5c78:0x32213d);
				g.setClip(0,0,Consts.SCREEN_W,Consts.SCREEN_H);
				g.setColor(selectIndex==i?0xa899ad:0x32213d);
				if (i<4) {
					g.fillRect(offsetLeft+20, y+2, offsetRight+73, 24);
					HighGraphics.drawRect(g, offsetLeft+20, y+2, offsetRight+73, 24, 0x875ba2);
				}
				else if (i==4) {
					g.fillRect(offsetLeft+20, y+2, 151, 24);
					HighGraphics.drawRect(g, offsetLeft+20, y+2, 151, 24, 0x875ba2);
				}
			}
			else {
				ImagesUtil.drawSkillFrame(g, x+18, y, 254+20, 25,selectIndex==i?0xa899ad:0x32213d);
			}
			if (i<5) {
				byte value = CREATE_MENUS[i];
				ImagesUtil.drawStringImg(g, value, x+14-21+20, y+7, 20);
			}
			else {
				// Centred as if the label were seven glyphs of width STRING2_WH[0].
				ImagesUtil.drawStringImg(g, CREATE_MENUS[i], 
						(Consts.SCREEN_W-ImagesUtil.STRING2_WH[0]*7)/2,y+6, 20);
			}			
			if (i<4) {
				if (i==selectIndex) {	
					// The selected row's arrows shift by ImagesUtil.changeValue so they bounce
					// outward and back.
					ImagesUtil.drawArrow(g, 2, x+offsetLeft+18-ImagesUtil.changeValue, y+7);
					ImagesUtil.drawArrow(g, 3, offsetRight+47+78+ImagesUtil.changeValue, y+7);
				}
				else {
					ImagesUtil.drawArrow(g, 2, x+offsetLeft+18, y+7);
					ImagesUtil.drawArrow(g, 3, offsetRight+47+78, y+7);
				}
			}	
			if (i==0) {
				ImagesUtil.drawRoleRace(g, createRace+1, offsetLeft+44-2, y+7, 20);
			}
			else if (i==1) {
				ImagesUtil.drawRoleProf(g, createProfession+1, offsetLeft+58-2, y+7, 17);
			}
			else if (i==3) {
				ImagesUtil.drawNumImg(g, createModel, offsetLeft+51-2, y+7);
			}
			else if (i==2) {
				ImagesUtil.drawRoleSex(g, createSex, offsetLeft+50-2, y+7,20);
			}
			else if(i==4&&nickNameTemp!=null){
				// The name is centred on x 126 from its font width and vertically within the 24-px
				// field.
				ImagesUtil.drawStringUseStrokes(g, nickNameTemp, x+134-8-(Util.MyFont.stringWidth
						(nickNameTemp)/2), y+15-(Util.fontHeight/2), 
						0x6bf5e6, 0x2566c4, 1);
			}
			y += 32;
		}
		drawCreateHero(g, createProfession, createModel);
	}
	
	/**
	 * @param g
	 * @param prof	0-4
	 * @param model	0-3
	 */
	private void drawCreateHero(Graphics g,int prof,int model){
		// Bounce timing: every third call increments changeTime, and when it reaches changeCount
		// the step direction flips and the count restarts.
		waitTime++;
		if (waitTime%3==0) {
			ImagesUtil.changeTime++;
			if (ImagesUtil.changeTime==ImagesUtil.changeCount) {
				ImagesUtil.changes *= -1;
				ImagesUtil.changeTime = 0;
			}
			ImagesUtil.changeValue += ImagesUtil.changes;
			waitTime = 0;
		}
		UIUtil.drawSmallBox(g, 135, 20, 175, 120, 0x32213d, 0xff);
		ScrollText.getInstance1().drawScroll(g);
		// The preview sprite must exist here; changeFlag(FLAG_HERO_CREATE) creates it before this
		// state is drawn.
		spriteAnimi.draw(g, 176, 100);
		HighGraphics.fillRect(g, 6, 211, 308, 24, 0x32213d);
		HighGraphics.drawString(g, "点击确定即可创新角色", Consts.SCREEN_W/2, (24-Util.fontHeight)/2+211
				, Graphics.HCENTER|Graphics.TOP, 0xfbf6fe);
		ImagesUtil.drawButtons(g);
	}
	
	public void drawHeroSelect(Graphics g) {
		
		// rolesData is null after clean(), so nothing is drawn then.
		if (ConnPool.getWelcomeHandler().rolesData==null) {
			return;
		}
		int rolecount = ConnPool.getWelcomeHandler().rolesData.rolesCount;
		ImagesUtil.drawBack(g);
		HighGraphics.fillRect(g, 7, 6, 306, 29, 0x32213d);
		ImagesUtil.getAnimiCaption().drawModule(g, Consts.SCREEN_W/2, 9,2,Graphics.HCENTER|Graphics.TOP);
		UIUtil.drawBoxFrame(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		UIUtil.drawBoxFrame(g, 0, 0, Consts.SCREEN_W, 34);
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		int x = 11;
		int y = 44;
		int h1 = 46;
		for (int i = 0; i < 4; i++) {
			// Slots 0 and 1 are the left column at y 44 and 90; slots 2 and 3 restart at y 44 in
			// the right column at x 208.
			if (i==2) {
				y=44;
				x = 208;
			}
			HighGraphics.fillRect(g, x, y, 102, 28, nowSelect-lineOff==i?0x6e5c78:0x32213d);
			ImagesUtil.drawSkillFrame(g, x, y, 102, 28);
			
			// Slots past rolesCount show the empty-slot label instead of a name.
			if (rolecount>0&lineOff+i<rolecount) {
				HighGraphics.drawString(g, ConnPool.getWelcomeHandler().rolesData.rolesNickName[lineOff+i]
						, x+54, y+(32-Util.fontHeight)/2, Graphics.HCENTER|Graphics.TOP, 0xfefdfe);
			}
			else {
				ImagesUtil.drawStringUseStrokes(g, "未创建", x+54-Util.fontWidth*3/2,
						y+(32-Util.fontHeight)/2, 0, 0xb1b0b0, 1);
			}
			y += h1;
		}
		if (lineOff>0) {
			y = 38;
			ImagesUtil.drawArrow(g, 0, 60, y-ImagesUtil.changeValue);
		}
		if (lineOff==0||lineOff+4<rolecount) {
			y = 253;
			ImagesUtil.drawArrow(g, 1, y, 120+ImagesUtil.changeValue);
		}
		// Unlike the create screen, the bounce advances on every call here.
		ImagesUtil.changeTime++;
		if (ImagesUtil.changeTime==ImagesUtil.changeCount) {
			ImagesUtil.changes *= -1;
			ImagesUtil.changeTime = 0;
		}
		ImagesUtil.changeValue += ImagesUtil.changes;
		int subx = 24;
		UIUtil.drawBox(g, 1, 145-subx, 38, 77, 91);
		// The selected role's animation is drawn if it exists, otherwise a placeholder image.
		if (rolecount>0&nowSelect<rolecount) {
			HeroAnimi ha = spriteAnimis[nowSelect];
			ha.draw(g, 182-subx, 111);
		}
		else {
			int x3 = 183-subx;
			int y3 = 83;
			ImagesUtil.drawWen(g, x3, y3);
		}
		
		boolean created = (rolecount>0)&(nowSelect<rolecount);
		DataRolesList rolesdata = ConnPool.getWelcomeHandler().rolesData;
		/** 等级、阵营、职业、地图框 */
		UIUtil.drawBox(g, 1, 26, 134, 271, 68);
		int y1 = 140;
		int y2 = 172;
		int x1 = 34;
		int x2 = 131;
		x = HighGraphics.drawStringX(g, "等级:", x1, y1, 0xf8eefe);
		// Level, race, profession and map name show "?" when the cursor is on an empty slot.
		HighGraphics.drawString(g, created?""+rolesdata.rolesLevel[nowSelect]:"?", x, y1, 0xedf346);
		
		x = HighGraphics.drawStringX(g, "阵营:", x2, y1, 0xf8eefe);
		HighGraphics.drawString(g, created?Ability.getRace(rolesdata.rolesRace[nowSelect]):"?", x, y1, 0xedf346);
		
		x = HighGraphics.drawStringX(g, "职业:", x1, y2, 0xf8eefe);
		HighGraphics.drawString(g, created?Ability.getProf(rolesdata.rolesProfession[nowSelect]):"?", x, y2, 0xedf346);
		
		x = HighGraphics.drawStringX(g, "所在地区:", x2, y2, 0xf8eefe);
		HighGraphics.drawString(g, created?rolesdata.rolesMapName[nowSelect]:"?", x, y2, 0xedf346);
		
		UIUtil.drawPressScroll(g);
		ImagesUtil.drawButtons(g);
		ImagesUtil.drawButtons(g);
	}

	/** 删除角色等待 */
	private void doingWaitDelete(){
		// For 20000 ms the tip is rebuilt each frame with the seconds left: time = 20 -
		// elapsed/1000, so 4500 ms elapsed shows 16.
		if (System.currentTimeMillis()-timeStart<20000) {
			DataRolesList rolesdata = ConnPool.getWelcomeHandler().rolesData;
			int color = Ability.getProfColor(rolesdata.rolesProfession[nowSelect]);
			String name = rolesdata.rolesNickName[nowSelect];
			String profession = Ability.getProf(rolesdata.rolesProfession[nowSelect]);
			int level = rolesdata.rolesLevel[nowSelect];
			StringBuffer sb = new StringBuffer();
			sb.append("/c").append(MultiText.getColorString(0xff0000, "【警告】"));
			sb.append("/m").append("即将删除：");
			sb.append(MultiText.getColorString(color, name)).append("/");
			sb.append(MultiText.getColorString(0x00ff00, level+"级")).append("/");
			sb.append(MultiText.getColorString(0xffffff, profession));
			sb.append("/m").append("本操作将使你永久性失去这个角色并无法恢复,你还有");
			int time = 20 - (int) ((System.currentTimeMillis()-timeStart)/1000);
			sb.append(MultiText.getColorString(0xff0000, "" + time));
			sb.append("秒可以后悔,");
			sb.append(MultiText.getColorString(0xedf346, "右键取消删除。"));
			MessageBox.getTip().initTip(sb.toString());
		}
		else{
			// After the countdown the reply flag is cleared before sending, so doingDelete waits
			// for this request's answer.
			ConnPool.getWelcomeHandler().deleteRoleEnable = false;
			ConnPool.getWelcomeHandler().reqDeleteRole(ConnPool.getWelcomeHandler().rolesData.rolesID[nowSelect]);
			flag = FLAG_DOING_DELETE;
		}
	}
	
	// 名字输入
	private TextField nicknameFrame;
	/**
	 * null until creation starts, then "" until a name passes commandAction's checks.
	 */
	private String nickNameTemp;

	/** 角色创建 */
	private void keyPressedHeroCreate(int key){
		switch (key) {
		// Key 2 moves the current selector forward by one, wrapping by modulo; rows 4 and 5 ignore
		// it.
		case 2:
			if (raceSelect<4) {
				switch (raceSelect) {
				case 0:
					createRace = (byte) ((createRace+1)%2);
					updateHeroCreateChange();
					break;
				case 1:
					createProfession = (byte) ((createProfession+1)%5);
					updateHeroCreateChange();
					break;
				case 2:
					createSex = (byte) ((createSex+1)%2);
					updateHeroCreateChange();
					break;
				case 3:
					createModel = (byte) ((createModel+1)%4);
					updateHeroCreateChange();
					break;

				default:
					break;
				}
			}
			break;
		case 0:
			if (raceSelect<4) {
				switch (raceSelect) {
				case 0:
					// Adding count - 1 before the modulo steps back without going negative; for
					// example profession 0 gives (0 + 4) % 5 = 4.
					createRace = (byte) ((createRace+2-1)%2);
					updateHeroCreateChange();
					break;
				case 1:
					createProfession = (byte) ((createProfession+5-1)%5);
					updateHeroCreateChange();
					break;
				case 2:
					createSex = (byte) ((createSex+2-1)%2);
					updateHeroCreateChange();
					break;
				case 3:
					createModel = (byte) ((createModel+4-1)%4);
					updateHeroCreateChange();
					break;
					
				default:
					break;
				}
			}
			break;
		case 21:
		case 5:
			// Confirm on the name row opens the text form; on the last row it checks the name and
			// sends the create request.
			if (raceSelect==4) {
				changeFlag(FLAG_NAME_INPUT);
			}
			else if(raceSelect==5){
				if (nickNameTemp==null) {
					MessageBox.getTip().initTip("请填写角色名字后再选择完成创建。");
					lastFlag = flag;
					flag = 103;
				}
				else if(nickNameTemp.length()==0){
					MessageBox.getTip().initTip("请填写角色名字后再选择完成创建。");
					lastFlag = flag;
					flag = 103;
				}
				else {
					// lastFlag FLAG_HERO_CREATE lets doingWait handle the reply; changeFlag has no
					// case for 112, so it only sets the flag.
					lastFlag = flag;
					changeFlag((byte) 112);
					MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
					//创建角色 请求
					DataRolesList rolesdata = ConnPool.getWelcomeHandler().rolesData;
					// The pending role is written into the next free slot at rolesCount before the
					// request; rolesEnable is cleared so doingWait waits for a fresh list.
					int rid = rolesdata.rolesCount;
					rolesdata.rolesNickName[rid] = nickNameTemp;
					rolesdata.rolesRace[rid] = (byte)(createRace+1);
					rolesdata.rolesProfession[rid] = (byte)(createProfession+1);
					rolesdata.rolesHead[rid] = createModel;
					ConnPool.getWelcomeHandler().rolesEnable = false;
					ConnPool.getWelcomeHandler().reqCreateHero(nickNameTemp,(byte)(createRace+1),(byte)(createProfession+1),
							createSex,createModel);
				}
			}
			break;
		case 22:
			changeFlag(FLAG_HERO_SELECT);
			break;
		case 3:
			// Keys 3 and 1 move the row cursor up and down through 0..5, wrapping at both ends.
			if (raceSelect>0)
			{
				raceSelect--;
			}
			else if(raceSelect==0){
				raceSelect = 5;
			}
			break;
		case 1:
			if (raceSelect<5)
			{
				raceSelect++;
			}
			else if(raceSelect==5){
				raceSelect = 0;
			}
			break;
			
		default:
			break;
		}
	}



	private void updateHeroCreateChange() {
		// Race and profession are converted to the one-based values the sprite takes.
		byte race = (byte) (createRace+1);
		byte prof = (byte) (createProfession+1);
		switch (raceSelect) {
		// Race and profession change both the body and the job description; sex changes the body
		// only.
		case 0:
		case 1:
			if (spriteAnimi==null) {
				spriteAnimi = new HeroAnimi();
			}
			spriteAnimi.setBody(race, prof, createSex, createModel);
			spriteAnimi.setPos(null);
			ScrollText.getInstance1().scrollVInit(ConnPool.getWelcomeHandler().loginJobDesc[createProfession+createRace*5],
					226, 29, 74, 102);
			break;
		case 2:
			if (spriteAnimi==null) {
				spriteAnimi = new HeroAnimi();
			}
			spriteAnimi.setBody(race, prof, createSex, createModel);
			spriteAnimi.setPos(null);
			break;
		case 3:
			// A model change only swaps the head, relying on the sprite that changeFlag built on
			// entry.
			spriteAnimi.setHead(race,createModel, createSex);
			spriteAnimi.setPos(null);
			break;

		default:
			break;
		}
		
	}

	/**
	 * 绘制方法
	 * 
	 * @param g
	 */
	@Override
	public void paint(Graphics g) {
		switch (flag) {
		case FLAG_FAIL:
			Welcome.getInstance().getMainMenu().paint(g);
			MessageBox.getTip().draw(g);
			break;
		case 100:// 加载
			// While loading or joining, the previous activity (brother) is drawn if set, otherwise
			// the list, with the network wait overlay on top.
			if (brother!=null) {
				brother.paint(g);
			}
			else {		
				drawHeroSelect(g);
			}
			UIUtil.drawNetWaiting(g);
			break;
		case FLAG_HERO_SELECT:
			drawHeroSelect(g);
			break;
		case FLAG_HERO_CREATE:
			drawHeroCreate(g);
			break;
		case FLAG_DELETE_QUERY:
			drawHeroSelect(g);
			MessageBox.getQuery().draw(g);
			break;
		case FLAG_WAIT_DELETE:
			drawHeroSelect(g);
			MessageBox.getTip().draw(g);
			break;
		case FLAG_DOING_JOIN_GAME:
			if (brother!=null) {
				brother.paint(g);
			}
			else {		
				if (lastFlag==FLAG_HERO_SELECT) {
					drawHeroSelect(g);
				}
			}
			UIUtil.drawNetWaiting(g);
			break;
		case 103:// 提示
			// Tips are drawn over whichever screen lastFlag names.
			if (lastFlag==FLAG_HERO_SELECT) {
				drawHeroSelect(g);
			}
			else if(lastFlag==FLAG_HERO_CREATE){
				drawHeroCreate(g);
			}
			MessageBox.getTip().draw(g);
			break;
		case FLAG_DOING_DELETE:				
			drawHeroSelect(g);
			UIUtil.drawNetWaiting(g);
			break;
		case 112:// 等待创建结果
			// Entering from the create screen leaves lastFlag at FLAG_HERO_CREATE, so only the
			// wait overlay is drawn.
			if (lastFlag==FLAG_HERO_SELECT) {
				drawHeroSelect(g);
			}
			UIUtil.drawNetWaiting(g);
			break;
		default:
			break;
		}
	}

	/**
	 * 命令键事件
	 */
	@Override
	public void commandAction(Command c, Displayable d) {
		// Commands are handled only while the name form is showing; the Alert returns to the same
		// form after being dismissed.
		if (flag==FLAG_NAME_INPUT) {
			if (c == HighScreen.getInstance().getCOK()) {
				//对输入的游戏名称进行 校验
				String strtemp = nicknameFrame.getString();
				for (int i = 0; i < strtemp.length(); i++) {
					if (strtemp.charAt(i) == ' ') {
						String str = "角色名字不能包含空格。";
						Alert alert = new Alert("提示",str,null,AlertType.WARNING);
						MainMidlet.setDisplayCurrent(alert,HighScreen.getInstance());
						return;
					}
				}
				byte[] bytes = Encoder.getBytes_GBK(strtemp);
				// The name is measured in GBK bytes and must be 3..8 long; a Chinese character
				// takes two bytes in GBK, so 2-4 characters or 3-8 single-byte characters pass.
				if (bytes.length>8 || bytes.length<3) {
					String str = "名字只能由2-4个汉字或3-8位数字组成。";
					Alert alert = new Alert("提示",str,null,AlertType.WARNING);
					MainMidlet.setDisplayCurrent(alert,HighScreen.getInstance());
					return;
				}
				if (strtemp.length() < 1) {
					String str = "请输入角色名字。";
					Alert alert = new Alert("提示",str,null,AlertType.WARNING);
					MainMidlet.setDisplayCurrent(alert,HighScreen.getInstance());
				}
				else {
					// A valid name is stored and the canvas is shown again in the create state.
					nickNameTemp = nicknameFrame.getString();
					flag = FLAG_HERO_CREATE;
					MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
					
				}
			} else if (c == HighScreen.getInstance().getCCancel()) {
				// Cancel leaves nickNameTemp unchanged.
				flag = FLAG_HERO_CREATE;
				MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
			}
		}
	}
}
