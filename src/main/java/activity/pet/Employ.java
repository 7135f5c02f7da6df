/*
 * Runs the mercenary NPC panel in one of four modes picked by the constructor's bigflag: browsing
 * and hiring from the NPC's list, reviving or firing the current mercenary, or depositing and
 * recalling kept mercenaries. init() sends the first request or raises a confirmation, and
 * keyPressed() moves a small state machine held in flag. Each request sets isWait, and while it is
 * set doing() checks the shared CondottiereHandler for a ready response, clears that ready flag
 * and shows the outcome as a tip. Tips and queries are modal: while isTip or isQuery is set, keys
 * reach only that box. List rows are drawn by this class through the PoorLine callbacks.
 */
package activity.pet;

import activity.Activity;

import adapter.Money;

import common.Consts;
import common.Keys;

import control.Controls;
import control.KeyResult;
import control.MessageBox;
import control.PressScroll;
import control.line.ILineDraw;
import control.line.ILineDrawBack;
import control.line.ILineSelect;
import control.line.ILineTip;
import control.line.PoorLine;
import control.menu.PopupMenu;

import data.Condottiere.CondottiereList;
import data.RoleData;
import data.item.BagItems;

import game.RoleContainer;
import game.events.EventManager;
import game.events.EventProxy;
import game.role.CondottiereRole;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.CondottiereHandler;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;
import tool.MultiText;
import tool.Util;

/**
 * Implements all four PoorLine callback interfaces so that one PoorLine can render rows from
 * either the hire list or the kept list, chosen by bigflag.
 */
public class Employ extends Activity implements ILineDraw, ILineDrawBack,
		ILineSelect, ILineTip {

	/** 查看在线雇佣兵列表 */
	public static final byte BIGFLAG_EMPLOY = 0;
	/** 复活雇佣兵 */
	public static final byte BIGFLAG_RELIVE = 1;
	/** 查看托管自己的雇佣兵 */
	public static final byte BIGFLAG_CUSTODY = 2;
	/** 解雇雇佣兵 */
	public static final byte BIGFLAG_FIRE = 3;
	/** 查看托管的雇佣兵列表 */
	private static final byte STATE_CUSTODY_LIST = 11;
	/** 确认托管雇佣兵 */
	private static final byte STATE_CUSTODY = 12;
	/** 确认召回托管的雇佣兵 */
	private static final byte STATE_CALLBACK = 13;
	/** 等待托管结果 */
	private static final byte STATE_CUSTODY_DO = 14;
	/** 等待召回结果 */
	private static final byte STATE_CALLBACK_DO = 15;

	private static final byte STATE_EMPLOY_LIST = 21; // 查看在线雇佣兵列表

	/**
	 * Set while the hire/view popup menu is open. It stays set through the hire confirmation and
	 * the wait for the hire result, which doing() polls through doEmploy.
	 */
	private static final byte STATE_POPUP = 26;
	/**
	 * Last recall result code, kept after its tip is shown so keyTip can decide whether to reload
	 * the kept list; 0 is the success code there.
	 */
	public byte CallbackCondOption;
	/**
	 * Last deposit result code, read the same way by keyTip; on 0 getCustody has already removed
	 * the current mercenary locally.
	 */
	public byte CustodyOption;

	/**
	 * The order matters: popupMenuSelect treats index 0 as hire (fee query) and index 1 as view
	 * (info tip).
	 */
	private static final String[] MENUS = { "雇佣", "查看" };

	/**
	 * Requests go out through this handler and results are read back from its fields once its
	 * matching ready flag is set.
	 */
	private CondottiereHandler conHandler = ConnPool.getCondottiereHandler();

	/**
	 * Head icons for titles 1 to 5, filled lazily in init from UI images named "1" to "5"; a row
	 * with title t uses entry t-1.
	 */
	private Image[] headImages;

	/**
	 * True while a request is outstanding; doing() reads responses only while it is set, and paint
	 * overlays the network waiting indicator.
	 */
	private boolean isWait = false;

	/**
	 * keyPressed routes keys to an open tip first, then to an open query, and only then to the
	 * list or popup.
	 */
	private boolean isTip = false;

	private boolean isQuery = false;

	/**
	 * Created on the first list response and re-initialised with the new row count on each later
	 * response, so one instance serves every reload.
	 */
	private PoorLine line;

	/**
	 * Figure images for titles 1 to 5, created by initDownloadImage; drawLine retries the download
	 * of any figure not yet available.
	 */
	private DownloadImage[] images = new DownloadImage[5];

	/**
	 * Built and drawn only in custody mode.
	 */
	public PressScroll rollingTip;

	public String strKeptCond = "已托管佣兵";

	public String strMenuAsk = "你想雇佣谁";

	public String strCoin = "佣金：";

	/**
	 * Only stores the mode; the first request or confirmation for it is started by init.
	 */
	public Employ(byte bigflag) {
		this.bigflag = bigflag;
	}

	@Override
	public void doing() {
		// Each branch acts only while isWait is set, and each result reader clears isWait and the
		// handler's ready flag once it has consumed a response.
		if (bigflag == BIGFLAG_EMPLOY) {
			// 处理等待
			switch (flag) {
			case STATE_EMPLOY_LIST:
				if (isWait && conHandler.isReqEmployListEnable()) {
					StringBuffer sb = new StringBuffer();
					switch (conHandler.condottiereListOption) {
					case 0: { // 成功
						if (line == null) {
							line = new PoorLine();
						}
						CondottiereList list = CondottiereList.getIns();
						// Sizes the reused list to the current number of mercenaries before it is
						// pushed back onto Controls.
						line.initLine(list.getListLength(), 32, true, true,
								false);
						line.setLineDraw(this);
						line.setLineDrawBack(this);
						line.setLineSelect(this);
						line.setLineTip(this);
						// Calls popup() on Controls before putting the list on it; doBack in
						// employ mode and destroy in custody mode call popup() again when the
						// panel closes.
						Controls.getInstance().popup();
						Controls.getInstance().put(line);
					}
						break;
					case 1: {
						sb.append("该位置没有NPC");
					}
						break;
					case 2: {
						sb.append("该NPC不是雇佣兵管理员");
					}
						break;
					default:
						break;
					}
					// Option 0 builds the list and shows nothing; any positive option shows a tip,
					// with wording only for 1 and 2.
					if (conHandler.condottiereListOption > 0) {
						MessageBox.getTip().initTip(sb.toString());
						isTip = true;
					}
					isWait = false;
					// Clearing the ready flag keeps the same response from being handled again on
					// the next call.
					conHandler.setReqEmployListEnabel(false);
				}
				break;
			case STATE_POPUP:
				// Waits for the hire result after the confirmation in keyQuery; flag is still
				// STATE_POPUP during that wait.
				if (isWait && doEmploy(conHandler)) {
				}
				break;
			default:
				break;
			}
		} else if (bigflag == BIGFLAG_RELIVE) {
			if (isWait && doAlive(conHandler)) {
			}
		} else if (bigflag == BIGFLAG_FIRE) {
			if (isWait && doFire(conHandler)) {
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			// Deposit and recall each move flag to their own waiting state, so only the reader for
			// the pending request runs.
			switch (flag) {
			case STATE_CUSTODY_LIST: {
				if (isWait) {
					CondottiereHandler conHandler = ConnPool
							.getCondottiereHandler();
					if (getKeptConList(conHandler)) {
					}
				}
			}
				break;
			case STATE_CUSTODY_DO: {
				if (isWait) {
					CondottiereHandler conHandler = ConnPool
							.getCondottiereHandler();
					if (getCustody(conHandler)) {
					}
				}
			}
				break;
			case STATE_CALLBACK_DO: {
				if (isWait) {
					CondottiereHandler conHandler = ConnPool
							.getCondottiereHandler();
					if (getCallback(conHandler)) {
					}
				}
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the server's recall text as given and copies the result code into CallbackCondOption
	 * for keyTip to act on after the tip closes.
	 */
	private boolean getCallback(CondottiereHandler handler) {
		boolean doing = false;
		// 招回托管的雇佣兵
		if (handler.isCallbackCondEnable()) {
			StringBuffer sb = new StringBuffer();
			CallbackCondOption = handler.callbackCondOption;
			sb.append(handler.callbackCondResult);
			handler.setCallbackCondEnable(false);
			MessageBox.getTip().initTip(sb.toString());
			isTip = true;
			isWait = false;
			doing = true;
		}
		return doing;
	}

	/**
	 * Reads the deposit result the same way as a recall, keeping its code in CustodyOption.
	 */
	private boolean getCustody(CondottiereHandler handler) {
		boolean doing = false;
		// 托管雇佣兵
		if (handler.custodyEnable) {
			StringBuffer sb = new StringBuffer();
			CustodyOption = handler.custodyCondOption;
			sb.append(handler.custodyCondResult);
			handler.custodyEnable = false;
			MessageBox.getTip().initTip(sb.toString());
			isTip = true;
			isWait = false;
			if (CustodyOption == 0) {
				// On success the current mercenary is removed locally: the role at container slot
				// 30 is deleted and RoleData.conData cleared, as a successful fire does.
				RoleContainer.getIns().deleteRoleAt((short) 30);
				RoleData.conData = null;
			}
			doing = true;
		}
		return doing;
	}

	/**
	 * The kept list from CondottiereList.getKeptIns() is itself the result, so no tip is shown
	 * here.
	 */
	private boolean getKeptConList(CondottiereHandler handler) {
		boolean doing = false;
		// 托管雇佣兵列表
		if (handler.keptPetListEnable) {
			CondottiereList list = CondottiereList.getKeptIns();
			if (line == null) {
				line = new PoorLine();
			}
			line.initLine(list.getListLength(), 32, true, true, false);
			line.setLineDraw(this);
			line.setLineDrawBack(this);
			line.setLineSelect(this);
			line.setLineTip(this);
			Controls.getInstance().popup();
			Controls.getInstance().put(line);
			isWait = false;
			handler.keptPetListEnable = false;
			doing = true;
		}
		return doing;
	}

	/**
	 * Maps the revive result code to a message; only code 0 changes local state, reviving the
	 * current CondottiereRole.
	 */
	private boolean doAlive(CondottiereHandler conHandler) {
		boolean doing = false;
		// 复活雇佣兵
		if (conHandler.isReqAliveEnable()) {
			StringBuffer sb = new StringBuffer();
			switch (conHandler.aliveOption) {
			case 0: {
				sb.append("复活成功");
				CondottiereRole conRole = RoleContainer.getIns()
						.getCondottiere();
				conRole.alive();
			}
				break;
			case 1: {
				sb.append("该位置没有NPC");
			}
				break;
			case 2: {
				sb.append("该NPC不是雇佣兵管理员");
			}
				break;
			case 3: {
				sb.append("你没有雇佣佣兵");
			}
				break;
			case 4: {
				sb.append("你的佣兵没有死亡");
			}
				break;
			case 5: {
				sb.append("你当前的金钱不够复活佣兵");
			}
				break;
			default:
				break;
			}
			conHandler.setReqAliveEnable(false);
			isWait = false;
			MessageBox.getTip().initTip(sb.toString());
			isTip = true;
			doing = true;
		}
		return doing;
	}

	/**
	 * Maps the fire result code to a message; code 0 deletes the mercenary locally.
	 */
	private boolean doFire(CondottiereHandler conHandler) {
		boolean doing = false;
		// 解雇雇佣兵
		if (conHandler.fireEnable) {
			StringBuffer sb = new StringBuffer();
			switch (conHandler.fireOption) {
			case 0: {
				sb.append("解雇成功");
				RoleContainer.getIns().deleteRoleAt((short) 30);
				RoleData.conData = null;
			}
				break;
			case 1: {
				sb.append("该位置没有NPC");
			}
				break;
			case 2: {
				sb.append("该NPC不是雇佣兵管理员");
			}
				break;
			case 3: {
				sb.append("你没有雇佣佣兵");
			}
				break;
			case 4: {
				sb.append("你的佣兵已经死亡，请先复活佣兵");
			}
				break;
			default:
				break;
			}
			conHandler.fireEnable = false;
			isWait = false;
			MessageBox.getTip().initTip(sb.toString());
			isTip = true;
			doing = true;
		}
		return doing;
	}

	/**
	 * Creates each missing figure once, named by its position plus the first file suffix; for
	 * example i = 2 loads file "3" plus suffix, which serves title 3 through images[2].
	 */
	private void initDownloadImage() {
		// 加载形象图片
		for (int i = 0; i < 5; i++) {
			if (images[i] == null) {
				images[i] = new DownloadImage(true, (byte) 20,
						(i + 1) + IResCallback.FILE_SUFFIX[0]);
			}
		}
	}

	/**
	 * Starts all five downloads; drawLine shows each figure once it is ready and calls download
	 * again for the rest.
	 */
	private boolean download() {
		boolean found = false;
		// 下载数据
		int i;
		for (i = 0; i < 5; i++) {
			images[i].download();
		}
		for (i = 0; i < 5; i++) {
			if (images[i].isDownloaded()) {
				found = true;
			} else {
				found = false;
			}
		}
		return found;
	}

	/**
	 * Reads the hire result: code 0 closes the panel through doBack without a tip, and other codes
	 * leave the list open behind a tip.
	 */
	private boolean doEmploy(CondottiereHandler conHandler) {
		boolean doing = false;
		// 雇佣
		if (conHandler.engageEnable) {
			StringBuffer sb = new StringBuffer();
			switch (conHandler.engageOption) {
			case 0: {
				doBack();
			}
				break;
			case 1: {
				sb.append("该位置没有NPC");
			}
				break;
			case 2: {
				sb.append("该NPC不是雇佣兵管理员");
			}
				break;
			case 3: {
				sb.append("没有找到雇佣对象");
			}
				break;
			case 4: {
				sb.append("你的等级不够雇佣该佣兵");
			}
				break;
			case 5: {
				sb.append("你的金钱不够雇佣该佣兵");
			}
				break;
			case 6: {
				sb.append("你已经拥有一名忠于你的佣兵，请先托管！");
			}
				break;
			case 7: // 佣兵达到上限
			{
				// With the item coded "fe23" in the bag only a plain tip is shown; without it a
				// shop-offer query is posted to EventManager and the panel drops back to the list
				// state.
				if (BagItems.getInstance().getByCode("fe23") != null) {
					sb.append("当前佣兵数量已达上限!");
					MessageBox.getTip().initTip(sb.toString());
					isTip = true;
				} else {
					EventProxy et = EventProxy
							.createQuery(
									"当前佣兵数量已达上限,去商城购买【佣兵征集令】扩大你的佣兵阵容吧!",
									(byte) 1);
					EventManager.getInstance().put(et);
					flag = STATE_EMPLOY_LIST;
				}
			}
				break;
			case 8: // 佣兵数量达到上限
			{
				sb.append("当前已达佣兵数量上限,不能雇佣更多佣兵!");
			}
				break;
			default:
				break;
			}
			conHandler.engageEnable = false;
			if (conHandler.engageOption > 0 && conHandler.engageOption != 7) // 7 已在上面自行提示
			{
				MessageBox.getTip().initTip(sb.toString());
				isTip = true;
			}

			isWait = false;
			doing = true;
		}
		return doing;
	}

	@Override
	public void init() {
		// Head icons are loaded for every mode because drawLine uses them for both lists.
		if (headImages == null) {
			headImages = new Image[5];
		}
		for (int i = 1; i <= 5; i++) {
			if (headImages[i - 1] == null) {
				headImages[i - 1] = ImagesUtil.createImageOfUI(i + "");
			}
		}
		if (bigflag != BIGFLAG_CUSTODY) {
			CondottiereRole role = RoleContainer.getIns().getCondottiere();
			switch (bigflag) {
			case BIGFLAG_EMPLOY: {
				// Clearing the ready flag before sending means doing() accepts only a response
				// that arrives after this request.
				ConnPool.getCondottiereHandler().setReqEmployListEnabel(false);
				ConnPool.getCondottiereHandler().reqCondottiereList(
						npc.getX(), npc.getY());
				initDownloadImage();
				download();
				isWait = true;
				flag = STATE_EMPLOY_LIST;
			}
				break;
			case BIGFLAG_RELIVE: {
				// With no mercenary both relive and fire show a tip instead of a query; keyTip
				// then closes the panel.
				if (role == null) {
					MessageBox.getTip().initTip("你还没有雇佣佣兵，别来捣乱.");
					isTip = true;
				} else if (role.getCondottiereAbility().isDead == 0
						&& !RoleContainer.getIns().getCondottiere().isDead()) {
					MessageBox.getTip().initTip("你的佣兵还很健康.");
					isTip = true;
				} else {
					// Revival is offered when either the ability data or the role reports death;
					// the price comes from the ability's aliveMoney, formatted by Money.getDesc.
					int money = RoleContainer.getIns().getCondottiere()
							.getCondottiereAbility().aliveMoney;
					StringBuffer sb = new StringBuffer();
					sb.append("复活佣兵需要花费");
					String temp = Money.getDesc(0, money);
					sb.append(temp);
					sb.append(',');
					sb.append("确定复活吗？");
					MessageBox.getQuery().initQuery(sb.toString());
					isQuery = true;
				}
			}
				break;
			case BIGFLAG_FIRE: {
				if (role == null) {
					MessageBox.getTip().initTip("你还没有雇佣佣兵，别来捣乱.");
					isTip = true;
				} else if (role.getCondottiereAbility().isDead == 1
						|| RoleContainer.getIns().getCondottiere().isDead()) {
					MessageBox.getTip().initTip(
							"你的佣兵已经死亡，请先复活佣兵.");
					isTip = true;
				} else {
					// Confirming in keyQuery sends the fire request; cancelling closes the whole
					// panel.
					isQuery = true;
					MessageBox
							.getQuery()
							.initQuery(
									"解雇佣兵则佣兵的装备和药品都将销毁，确定解雇吗？");
				}
			}
				break;
			default:
				break;
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			// The rolling hint lists the deposit and recall keys, each prefixed by its colour code
			// from Consts.
			rollingTip = new PressScroll();
			StringBuffer sb = new StringBuffer();
			sb.append(Consts.COLOR_STRING_NUM1);
			sb.append("托管,");
			sb.append(Consts.COLOR_STRING_NUM2);
			sb.append("召回");
			rollingTip.init(sb.toString());

			// Same ready-flag reset as in employ mode, here for the kept list.
			ConnPool.getCondottiereHandler().keptPetListEnable = false;
			ConnPool.getCondottiereHandler().reqKeptConList();
			initDownloadImage();
			download();
			isWait = true;
			flag = STATE_CUSTODY_LIST;
		}
	}

	@Override
	public void keyPressed(int key) {
		// 处理消息
		if (isTip) {
			// Only button 1 closes a tip (see keyTip); other keys are passed to it.
			keyTip(key);
		} else if (isQuery) {
			keyQuery(key);
		} else if (bigflag == BIGFLAG_EMPLOY) {
			switch (flag) {
			case STATE_EMPLOY_LIST:
				keyListState(key);
				break;
			case STATE_POPUP:
				keyPopupState(key);
				break;
			default:
				break;
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			switch (flag) {
			case STATE_CUSTODY_LIST: {
				keyList(key);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keys do nothing while a request is pending, so a second deposit or recall cannot be sent
	 * before the first answer.
	 */
	private void keyList(int key) {
		if (!isWait) {
			// Navigation is passed to the list only when it has rows, so an empty kept list still
			// allows closing, depositing and recalling.
			if (line != null && line.getLineCount() > 0) {
				if (Keys.getKeySuper() != 9) {
					line.keyListener(key);
				}
			}
			if (key == 22) {
				// In custody mode destroy also pops the list from Controls.
				destroy();
			} else if (key == 6 && Keys.getKeySuper() == 8) {
				// Depositing needs a current mercenary; recalling needs at least one kept row,
				// whose selection keyQuery reads after confirmation.
				CondottiereRole role = RoleContainer.getIns().getCondottiere();
				if (role == null) {
					MessageBox.getTip().initTip("你还没有佣兵，请先雇佣！");
					isTip = true;
				} else {
					MessageBox.getQuery().initQuery("是否确定要托管当前佣兵？");
					isQuery = true;
					// The query that follows is read by keyQuery with this flag.
					flag = STATE_CUSTODY;
				}
			} else if (key == 3 && Keys.getKeySuper() == 9) {
				if (line.getLineCount() == 0) {
					MessageBox.getTip().initTip("当前没有托管的佣兵!");
					isTip = true;
				} else {
					MessageBox.getQuery().initQuery("是否确定要召回当前选中的佣兵？");
					isQuery = true;
					flag = STATE_CALLBACK;
				}
			}
		}
	}

	/**
	 * Pops the list and ends the panel; used by employ, relive and fire. Custody closes through
	 * destroy, which does its own pop.
	 */
	private void doBack() {
		Controls.getInstance().popup();
		destroy();
	}

	private void keyListState(int key) {
		if (line != null) {
			KeyResult kr = line.keyPressed(key);
			if (kr != null) {
				// Button 0 opens the popup level with the selected row, shifted right by the line
				// width minus 30; a row at x 10 in a 270-wide line puts the menu at x 250.
				if (kr.button == 0) {
					// > 唤出弹出菜单【雇佣，查看】
					int tempY = line.getSelectedY();
					int tempX = line.getSelectedX();
					tempX += line.getLineWidth() - 30;
					PopupMenu.getInstance1().init(MENUS, tempX, tempY);
					flag = STATE_POPUP;
				} else if (kr.button == 1) {
					doBack();
				}
			}
		}
	}

	/**
	 * Button 1 returns to browsing the list and button 0 acts on the highlighted menu entry.
	 */
	private void keyPopupState(int key) {
		KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
		if (kr.button == 1) {
			// > 回到列表状态
			flag = STATE_EMPLOY_LIST;
		} else if (kr.button == 0) {
			popupMenuSelect(kr.value);
		}
	}

	/**
	 * Both entries read the row under the list's current selection; hiring only raises a fee query
	 * here, and the request is sent from keyQuery through reqEmploy.
	 */
	private void popupMenuSelect(int select) {
		switch (select) {
		case 0: {
			// > 询问价格，是否雇佣
			int money = CondottiereList.getIns().getMoneyAt(line.getSelectedIndex());
			StringBuffer sb = new StringBuffer();
			sb.append("佣金为");
			sb.append(Money.getDesc(0, money));
			sb.append("是否雇佣?");
			MessageBox.getQuery().initQuery(sb.toString());
			isQuery = true;
		}
			break;
		case 1: {
			// > 查看个人信息
			StringBuffer sb = new StringBuffer();
			String name = CondottiereList.getIns().getNameAt(line.getSelectedIndex());
			String desc = CondottiereList.getIns().getDescAt(line.getSelectedIndex());
			sb.append(MultiText.getColorString(65535, name));
			sb.append("/m");
			sb.append(desc);
			MessageBox.getTip().initTip(sb.toString());
			isTip = true;
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the mercenary id and name id from the same selected row and clears engageEnable so
	 * doEmploy cannot pick up an older hire result.
	 */
	private void reqEmploy() {
		int select = line.getSelectedIndex();
		short conID = CondottiereList.getIns().getCondottiereIDAt(select);
		byte nameID = CondottiereList.getIns().getNameIDAt(select);
		ConnPool.getCondottiereHandler().engageEnable = false;
		ConnPool.getCondottiereHandler().reqEngageCondottiere(npc.getX(),
				npc.getY(), conID, nameID);
		isWait = true;
	}

	/**
	 * Button 0 confirms and button 1 cancels. Outside custody, confirming sends the mode's
	 * request; cancelling only closes the query in employ mode but closes the whole panel for
	 * relive and fire.
	 */
	private void keyQuery(int key) {
		if (bigflag != BIGFLAG_CUSTODY) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				switch (bigflag) {
				case BIGFLAG_EMPLOY: // 雇佣
					reqEmploy();
					break;
				case BIGFLAG_RELIVE:
					doReliveCondottiere();
					break;
				case BIGFLAG_FIRE:
					doFireCondottiere();
					break;
				default:
					break;
				}
				isQuery = false;
				isWait = true;
			} else if (kr.button == 1) {
				if (bigflag == BIGFLAG_EMPLOY) {
					isQuery = false;
				} else {
					doBack();
				}
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) {
				// flag, set by keyList when the query was raised, tells a deposit confirmation
				// from a recall.
				if (flag == STATE_CUSTODY) {
					ConnPool.getCondottiereHandler().custodyEnable = false;
					ConnPool.getCondottiereHandler().reqCustodyCond();
					flag = STATE_CUSTODY_DO;
					isWait = true;
				} else if (flag == STATE_CALLBACK) {
					int select = line.getSelectedIndex();
					// The selected row is mapped through getIndexAt to the kept-slot index that
					// the recall request carries.
					int index = CondottiereList.getKeptIns().getIndexAt(select);
					ConnPool.getCondottiereHandler().setCallbackCondEnable(
							false);
					ConnPool.getCondottiereHandler().reqCallbackCond(index);
					flag = STATE_CALLBACK_DO;
					isWait = true;
				}
				isQuery = false;
				isWait = true;
			} else if (kr.button == 1) {
				// Cancelling returns to the list without any request.
				isQuery = false;
				flag = STATE_CUSTODY_LIST;
			}
		}
	}

	private void keyTip(int key) {
		if (bigflag != BIGFLAG_CUSTODY) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				// Relive and fire end once their result is read; the employ panel stays open on
				// the list when one was built, and closes otherwise.
				if (bigflag == BIGFLAG_RELIVE || bigflag == BIGFLAG_FIRE
						|| line == null) {
					doBack();
				} else {
					isTip = false;
				}
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				isTip = false;
				// Both result codes outlive their tips, so flag is checked too: a stale 0 left by
				// an earlier deposit does not trigger a reload after a recall tip.
				if (CallbackCondOption == 0 && flag == STATE_CALLBACK_DO) {
					ConnPool.getCondottiereHandler().keptPetListEnable = false;
					ConnPool.getCondottiereHandler().reqKeptConList();
					flag = STATE_CUSTODY_LIST;
					isWait = true;
				}
				if (CustodyOption == 0 && flag == STATE_CUSTODY_DO) {
					ConnPool.getCondottiereHandler().keptPetListEnable = false;
					ConnPool.getCondottiereHandler().reqKeptConList();
					flag = STATE_CUSTODY_LIST;
					isWait = true;
				}
				// When no reload is started the panel simply returns to the list state.
				flag = STATE_CUSTODY_LIST;
			}
		}
	}

	private void doFireCondottiere() {
		ConnPool.getCondottiereHandler()
				.reqFireCondottiere(npc.getX(), npc.getY());
		isWait = true;
	}

	/**
	 * Clears the revive ready flag first so doAlive reads only this request's answer.
	 */
	private void doReliveCondottiere() {
		ConnPool.getCondottiereHandler().setReqAliveEnable(false);
		ConnPool.getCondottiereHandler().reqCondottiereAlive(npc.getX(),
				npc.getY());
		isWait = true;
	}

	/**
	 * Draw order sets layering: the list and caption first, then popup, waiting indicator, tip and
	 * query, each covering what came before.
	 */
	@Override
	public void paint(Graphics g) {
		// 绘制
		if (bigflag != BIGFLAG_CUSTODY) {
			if (flag == STATE_EMPLOY_LIST || flag == STATE_POPUP) {
				UIUtil.drawBack(g, 0);
				Controls.getInstance().draw(g);
				HighGraphics.drawString(g, strMenuAsk, 25, 30,
						65280);
			}
			if (flag == STATE_POPUP) {
				PopupMenu.getInstance1().draw(g);
			}
			if (isWait) {
				UIUtil.drawNetWaiting(g);
			}
			if (isTip) {
				MessageBox.getTip().draw(g);
			}
			if (isQuery) {
				MessageBox.getQuery().draw(g);
			}
		} else if (bigflag == BIGFLAG_CUSTODY) {
			UIUtil.drawBack(g, 0);
			Controls.getInstance().draw(g);
			g.setColor(65280);
			g.drawString(strKeptCond, 25, 30, Graphics.LEFT | Graphics.TOP);
			if (isWait) {
				UIUtil.drawNetWaiting(g);
			}
			if (isTip) {
				MessageBox.getTip().draw(g);
			}
			if (isQuery) {
				MessageBox.getQuery().draw(g);
			}
			// The rolling hint is drawn last, above any dialog.
			rollingTip.draw(g);
		}
	}

	@Override
	public void destroy() {
		// 销毁面板
		if (bigflag == BIGFLAG_CUSTODY) {
			Controls.getInstance().popup();
		}
		super.destroy();
	}

	/**
	 * A row's title, 1 to 5, picks both its head icon and figure; title 3 uses headImages[2] and
	 * images[2].
	 */
	@Override
	public void drawLine(Graphics g, int index, int linex, int liney) {
		CondottiereList list;
		if (bigflag == BIGFLAG_EMPLOY) {
			list = CondottiereList.getIns();
		} else {
			list = CondottiereList.getKeptIns();
		}
		if (list != null) {
			// Clips to the 266x28 row so a long name or wide figure cannot spill into neighbouring
			// rows; drawLineBack resets the clip.
			g.setClip(linex, liney, 266, 28);
			// 绘制头像
			g.drawImage(headImages[list.getTitleAt(index) - 1], linex + 2,
					liney + 2, Graphics.LEFT | Graphics.TOP);
			// 绘制名字
			g.setColor(65535);
			String name = list.getNameAt(index);
			int midY = liney + 14;
			// midY is the centre of the 28-pixel row; subtracting half the font baseline puts the
			// top-anchored name roughly on that centre.
			int StringY = midY - Util.MyFont.getBaselinePosition() / 2 - 2;
			g.drawString(name, linex + 40, StringY,
					Graphics.LEFT | Graphics.TOP);
			// 绘制形象
			if (images[list.getTitleAt(index) - 1].isDownloaded()) {
				g.drawImage(images[list.getTitleAt(index) - 1].getImg(), 142,
						midY, Graphics.LEFT | Graphics.VCENTER);
			} else {
				images[list.getTitleAt(index) - 1].download();
			}
			// 绘制等级 lv
			int level = list.getLevelAt(index);
			int x = 262;
			// drawShuzi draws the level digits from x 262 and returns an x; one pixel past it the
			// small-font entry 18 is drawn.
			ImagesUtil.drawSmallFonts(g, 18,
					UIUtil.drawShuzi(g, 0, level, x, midY - 6 + 2) + 1,
					midY - 6);
		}
	}

	@Override
	public void drawLineBack(Graphics g, int x, int y, boolean isSelect) {
		// Resets the clip that drawLine narrowed, then draws a 28x28 icon box and, 31 pixels to
		// its right, a 235-wide bar whose colour marks the selected row.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		// 绘制小框
		g.setColor(1645849);
		g.fillRect(x, y, 28, 28);
		g.setColor(0);
		g.drawRect(x, y, 27, 27);
		g.setColor(6052956);
		g.drawRect(x + 1, y + 1, 25, 25);
		// 绘制大框
		int i = x + 31;
		if (isSelect) {
			g.setColor(7232632);
		} else {
			g.setColor(1645849);
		}
		g.drawLine(i + 1, y, i + 154 + 80, y);
		g.drawLine(i + 1, y + 27, i + 154 + 80, y + 27);
		g.fillRect(i, y + 1, 235, 27);
	}

	@Override
	public void drawLineSelect(Graphics g, int x, int y) {
		// The frame is drawn one pixel left and two above the row and is 270x32, so it outlines
		// the whole row.
		ImagesUtil.drawSkillFrame(g, x - 1, y - 2, 270, 32);

	}

	@Override
	public void drawLineTip(Graphics g, int x, int y) {
		// The fee tip exists only for the hire list; kept rows have no fee.
		if (bigflag == BIGFLAG_EMPLOY) {
			CondottiereList list = CondottiereList.getIns();
			short select = line.getSelectedIndex();
			int money = list.getMoneyAt(select);
			// The box fits the three-character label, the money text and 16 pixels of padding,
			// right-aligned to the 270-wide row: with fontWidth 12 and a money width of 40, w is
			// 92 and the box starts at x + 177.
			int w = Util.fontWidth * 3 + Money.getLength((byte) 0, money)
					+ 16;
			int tempX = x + 270 - w - 1;
			// Starts at the row's bottom edge, so the tip hangs just below the selected row.
			int tempY = y + 27;
			ImagesUtil.drawSkillFrame(g, tempX, tempY, w, 24, 1645849, 255);
			g.setColor(16777215);
			int midY = tempY + 12;
			g.drawString(strCoin, tempX + 8, midY - Util.MyFont.getBaselinePosition() / 2 - 2, Graphics.LEFT | Graphics.TOP);
			Money.drawMoneyRight(g, money, tempX + w - 10, midY - 4);
		}
	}

}
