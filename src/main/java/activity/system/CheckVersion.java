/*
 * Compares the client's stored resource version with the server and brings the local record stores
 * up to date. Then it hands over to the role list, or it stops the client. init loads images and
 * settings and sends the version request. doing() is a per-frame state machine on flag, where the
 * clear, update and delete states do one step per call and advance the ProgressBar. The reply
 * option picks the path: 0 fetches missing map files; 1 either wipes every store or fetches
 * missing maps plus the server's update list and then deletes the listed files; 2 offers a client
 * download; 3 and 4 show a tip and then exit on a key. index is shared by the step states and
 * reset whenever the state changes.
 */
package activity.system;

import activity.Activity;

import com.morefuntek.MainController;
import com.morefuntek.MainMidlet;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.ProgressBar;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.IResCallback;
import net.lorrarix.ResHandler;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.DownloadAnimi;

import tool.HighGraphics;
import tool.RmsController;
import tool.RmsData;
import tool.RmsSetting;
import tool.Util;

/**
 * 版本检测
 */
public class CheckVersion extends Activity {

	/**
	 * Map files that must be present in store type 14, each key formed as name plus the first
	 * FILE_SUFFIX.
	 */
	private static final String[] MAP_NAME={"1000","1001","2001","10011","1002","2002", "1004","10041","2004","20041"};

	/**
	 * Holds the step states 0 to 4 below, plus 100 (waiting for the version reply) and 103 (client
	 * download query).
	 */
	private byte flag;
	private ResHandler handler;

	/* 清除 */
	private byte FLAG_DOING_CLEAR = 0;
	/* 删除 */
	private byte FLAG_DOING_DELETE = 1;
	/* 更新 */
	private byte FLAG_DOING_UPDATE = 2;
	/* 连接服务器超时 */
	private byte FLAG_TIMEOUT = 3;
	/* 无需更新或无法进入，提示后退出 */
	private byte FLAG_NEEDNOT_UPDATE = 4;

	/**
	 * Records to fetch, downloaded in order at position index.
	 */
	private Vector rmsDatas;

	private int index;

	private ProgressBar progress;

	/**
	 * isWaiting covers the time between starting a download and seeing downloadFilesEnable. isOpt0
	 * ends the update state directly in doBack, so the delete state is skipped.
	 */
	private boolean isWaiting, isOpt0;

	private RmsSetting setting;

	/**
	 * These fields drive the animated dots after the update text.
	 */
	private byte waitTime = 0;
	private byte pointCount = 0;
	private short length = 0;
	private int drawX = 0;
	private int drawY = 0;
	private byte pointLength = 0;

	public void doing() {
		if (flag == 100) {
			// A net timeout takes priority over a pending reply and leads to the timeout tip.
			if(ConnPool.isNetTimeout()){
				backToServerlist();
			} else {
				if (handler.checkVersionEnable) {
					handler.checkVersionEnable = false;
					byte option = handler.checkVersionOption;
					if (option == 0) {
						// 载入Load
						rmsDatas = new Vector(10, 3);
						RmsData rmsData = null;
						boolean isComlete = true;
						// Only missing map files are queued. If none are missing, the role list is
						// entered without downloading.
						for(int i = 0 ; i < MAP_NAME.length ; i++){
							rmsData = RmsController.get((byte) 14,
									MAP_NAME[i] + IResCallback.FILE_SUFFIX[0]);
							if(rmsData == null){
								RmsData rmsdata = new RmsData((byte) 14);
								rmsdata.setKey(MAP_NAME[i] + IResCallback.FILE_SUFFIX[0]);
								rmsDatas.addElement(rmsdata);
								isComlete = false;
							}
						}
						if(!isComlete){
							progress = ProgressBar.getInstance();
							int loadMax = rmsDatas.size() +handler.checkVersionDeleteCount;
							progress.init(loadMax, Consts.SCREEN_W - 50);
							progress.setTempMax(0);
							index = 0;
							brother = null;
							isOpt0 = true;
							flag = FLAG_DOING_UPDATE;
						} else {
							doBack();
						}
					} else if (option == 1) {
						// 清除rms 重新下载
						isOpt0 = false;
						if (handler.checkVersionClear == 1) {
							isOpt0 = true;
							// 清除全部rms
							rmsDatas = new Vector(10, 3);
							for(int i = 0 ; i < MAP_NAME.length ; i++){
								RmsData rmsdata = new RmsData((byte) 14);
								rmsdata.setKey(MAP_NAME[i] + IResCallback.FILE_SUFFIX[0]);
								rmsDatas.addElement(rmsdata);
							}
							progress = ProgressBar.getInstance();
							// The bar counts one step per store type plus one per map file. For
							// example, 15 store types and 10 maps give 25 steps.
							progress.init(RmsController.RMS_TYPE.length
									+ rmsDatas.size(), Consts.SCREEN_W - 50);
							progress.setTempMax(0);
							index = 0;
							brother = null;
							flag = FLAG_DOING_CLEAR;
						} else {
							rmsDatas = new Vector(10, 3);
							for (int i = 0; i < MAP_NAME.length; i++) {
								RmsData rmsData = RmsController.get((byte) 14,
										MAP_NAME[i] + IResCallback.FILE_SUFFIX[0]);

								if (rmsData == null) {
									RmsData rmsdata = new RmsData((byte) 14);
									rmsdata.setKey(MAP_NAME[i] + IResCallback.FILE_SUFFIX[0]);
									rmsDatas.addElement(rmsdata);
								}
							}
							
							// Every file of every update item is appended, keyed by the item's own
							// store ID.
							for (int i = 0; i < handler.checkVersionUpdateCount; i++) {
								ResHandler.UpdateItem ui = handler.checkVersionUpdateList[i];
								for (int j = 0; j < ui.count; j++) {
									RmsData rmsdata = new RmsData(ui.rmsID);
									rmsdata.setKey(ui.fileNames[j]);
									rmsDatas.addElement(rmsdata);
								}
							}
							
							progress = ProgressBar.getInstance();
							int loadMax = rmsDatas.size() + handler.checkVersionDeleteCount;
							progress.init(loadMax, Consts.SCREEN_W - 50);
							progress.setTempMax(0);
							index = 0;
							brother = null;
							flag = FLAG_DOING_UPDATE;
						}
					} else if (option == 2) {
						// 弹出确认框
						MessageBox.getQuery().initQuery(
								"当前客户端版本已过期，只有更新客户端后才可进入游戏。是否转入下载界面?");
						flag = 103;
					} else if (option == 3) {
						// 无法连接世界服务器
						MessageBox.getTip().initTip("世界服务器无法连接");
						flag = FLAG_NEEDNOT_UPDATE;
					} else if (option == 4) {
						MessageBox.getTip().initTip("您的客户端版本已经最新，请等待服务器更新后登录。");
						flag = FLAG_NEEDNOT_UPDATE;
					}
				}
			}
		} else if (flag == FLAG_DOING_CLEAR) {
			// 清除全部rms
			if (index < RmsController.RMS_TYPE.length) {
				RmsController.delete((byte) index);
				progress.setTempMax(progress.getTempMax() + 1);
			}
			index++;
			if (index > RmsController.RMS_TYPE.length) {
				saveVersion();
				index = 0;
				flag = FLAG_DOING_UPDATE;
			}
			progress.doing();
		} else if (flag == FLAG_DOING_UPDATE) {
			// 更新
			if (isWaiting) {
				// index moves forward only after the download reply, so only one download is in
				// flight at a time.
				if (handler.downloadFilesEnable) {
					handler.downloadFilesEnable = false;
					progress.setTempMax(progress.getTempMax() + 1);
					index++;
					isWaiting = false;
				}
			} else {
				if (index < rmsDatas.size()) {
					handler.downloadFilesEnable = false;
					RmsData rmsdata = (RmsData) rmsDatas.elementAt(index);
					// Store types marked 1 are fetched as animation data through DownloadAnimi,
					// and the others are fetched through the record itself.
					if (RmsController.RMS_TYPE[rmsdata.getId()] == 1) {
						DownloadAnimi da = new DownloadAnimi(true, rmsdata
								.getId(), rmsdata.getKey());
						da.download();
					} else {
						rmsdata.download();
					}
					isWaiting = true;
				} else {
					index = 0;
					if (isOpt0) {
						doBack();
					} else {
						flag = FLAG_DOING_DELETE;
					}
				}
			}
			progress.doing();
		} else if (flag == FLAG_DOING_DELETE) {
			// 删除 依旧的rms
			byte deletecount = handler.checkVersionDeleteCount;
			// Each call removes every file of one delete-list entry. As in the clear state, one
			// extra call past the end saves the version and leaves.
			if (index < deletecount) {
				for (int i = 0; i < handler.checkVersionDeleteList[index].count; i++) {
					RmsController.delete(
							handler.checkVersionDeleteList[index].rmsID,
							handler.checkVersionDeleteList[index].fileNames[i]);
				}
				progress.setTempMax(progress.getTempMax() + 1);
			}

			index++;
			if (index > deletecount) {
				saveVersion();
				doBack();
			}
			progress.doing();
		}
	}

	/**
	 * The timeout tip is closed by key 5 in keyPressed, which returns Welcome to state 2.
	 */
	private void backToServerlist() {
		flag = FLAG_TIMEOUT;
		MessageBox.getTip().initTip("连接超时，请返回重试！");
	}
	
	// 本地保存
	private void saveVersion() {
		setting.setVersionResource(handler.checkVersionResource);
		setting.saveVersionResource();
	}

	/**
	 * Drops the handler and switches Welcome to state 7, giving the role list this activity as its
	 * brother.
	 */
	private void doBack() {
		brother = null;
		handler = null;
		Welcome.getInstance().changeState((byte) 7);
		Welcome.getInstance().getRolesList().setBrother(this);
	}

	public void init() {
		ImagesUtil.cleanCoverImage();
		ImagesUtil.createLogoImg();
		ImagesUtil.createImgMapItemSelect();
		ImagesUtil.createImgNpcSelect();
		ImagesUtil.createImgSkillNum();
		ImagesUtil.createImgItemNone();
		ImagesUtil.createAnimiShadow();
		setting = RmsSetting.getInstance();
		setting.readHeroEat();
		setting.readPetEat();
		changeToLoad();

		waitTime = 0;
		pointCount = 0;
		String tmpstr = "正在更新资源，请稍候";
		// The text width and dot width are measured once, so paint can centre the text and append
		// the dots right after it.
		length = (short) Util.MyFont.stringWidth(tmpstr);
		pointLength = (byte) Util.MyFont.charWidth('.');
		drawX = (Consts.SCREEN_W - length) / 2;
		drawY = Consts.SCREEN_H - 70 - Util.fontHeight - 4;
	}

	private void changeToLoad() {
		handler = ConnPool.getResHandler();
		handler.checkVersionEnable = false;
		// The stored version is sent, and flag 100 then waits for checkVersionEnable.
		handler.reqCheckVersion(setting.getVersionResource());
		flag = 100;
	}

	public void keyPressed(int key) {
		if (flag == 103) {
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			// platformRequest returns true when the MIDlet must exit before the URL is handled. On
			// false the pool is closed and the main loop is stopped here instead.
			if (kr.button == 0) {
				// 转到客户端下载地址
				try {
					StringBuffer sb = new StringBuffer(Consts.urlUpdate);
					sb.append('?');
					sb.append("jar=").append(Consts.JAR_NAME);
					if (!MainMidlet.getInstance().platformRequest(
							sb.toString())) {
						ConnPool.close();
						MainController.beRun = false;
					}
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			} else if (kr.button == 1) {
				ConnPool.close();
				MainController.beRun = false;
			}
		} else if (flag == FLAG_NEEDNOT_UPDATE) {
			KeyResult commandResult = MessageBox.getTip().keyPressed(key);
			if (commandResult.button == 1) {
				ConnPool.close();
				MainController.beRun = false;
			}
		} else if(flag == FLAG_TIMEOUT){
			if (key == 5) {
				brother = null;
				handler = null;
				Welcome.getInstance().changeState((byte) 2);
			}
		}
	}

	public void drawBack(Graphics g) {
		HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0);
		ImagesUtil.drawLogo(g);
	}

	public void paint(Graphics g) {
		drawBack(g);
		if (flag == 100) {
			if (brother != null) {
				brother.paint(g);
			}
			UIUtil.drawNetWaiting(g);
		} else if (flag == 103) {
			MessageBox.getQuery().draw(g);
		} else if (flag == FLAG_DOING_CLEAR || flag == FLAG_DOING_DELETE || flag == FLAG_DOING_UPDATE) {
			// pointCount goes up every third frame and wraps from 4 to 0, so 0 to 3 dots follow
			// the text.
			waitTime++;
			if(waitTime % 3 == 0){
				waitTime = 0;
				pointCount++;
			}
			if(pointCount == 4){
				pointCount = 0;
			}
			g.setColor(0x18c20a);
			String tmpstr = "正在更新资源，请稍候";
			g.drawString(tmpstr, drawX, drawY, 20);
			int tempX = drawX + length;
			for(int i = 0 ; i < pointCount ; i++){
				g.drawChar('.', tempX, drawY, 20);
				tempX += pointLength;
			}
			progress.drawLoad(g, 173);
		} else if (flag == FLAG_TIMEOUT || flag == FLAG_NEEDNOT_UPDATE) {
			MessageBox.getTip().draw(g);
		}
		// Resets the clip to the full screen so that drawing done later is not cut off by a clip
		// left by the tip or the progress bar.
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
}
