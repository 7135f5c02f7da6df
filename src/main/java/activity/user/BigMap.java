/*
 * Runs a map browser over a tree of map descriptions while the game is paused. init loads the UI
 * images and starts two downloads: the map description file and a background image. doing() then
 * steps a state machine held in flag: it waits for both downloads, parses the tree, stores the
 * root in MapDesc.topParent and moves to the node chosen by the handler's changeMapID. keyPressed
 * and paint branch on the same flag values, and the map handler's enable flags carry server
 * replies back into doing(). destroy unpauses the game and clears the static images and the shared
 * tree, so init must run before reuse.
 */
package activity.user;

import activity.Activity;
import activity.user.sys.Setting;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.menu.PopupMenu;

import dataX.MapArea;
import dataX.MapDesc;

import game.GameController;
import game.RoleContainer;
import game.UserController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.MapHandler;

import resource.DownloadBin;
import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;

import tool.HighGraphics;

// 打开大地图
public class BigMap extends Activity {
	/**
	 * Flags 0 to 2 sit alongside literal states: 100 is the first download, 101 is browsing, 103
	 * is a tip box, 104 is the teleport query and 105 is the popup menu.
	 */
	private byte FLAG_DOWNLOAD_MAP = 0;
	private byte FLAG_DOING_MAP_PROP = 1;
	private byte FLAG_DOING_DETAIL = 2;
	public static AnimiModules animiText;
	/**
	 * These images are static, so they are shared by every instance; destroy sets them to null.
	 */
	public static Image imgArrow, imgArrow1, imgQianwang, imgWeikaifang,
			imgPressTip, imgNum;
	private DownloadBin downloadMapDesc; // 下载大地图描述
	private MapDesc mapDesc; // 大地图对象

	/**
	 * Called each tick, it advances only the state named by flag; the network states poll a
	 * handler flag and change nothing until the reply arrives.
	 */
	public void doing() {
		if (flag == 100) {
			downloadMapDesc.download();
			MapArea.diLightBack.download();
			// download() is called on both objects on every tick until each reports done, and
			// parsing waits for both.
			if (downloadMapDesc.isDownloaded()
					&& MapArea.diLightBack.isDownloaded()) {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(downloadMapDesc.getRmsData().getData()));
				try {
					// A parse failure is swallowed and leaves mapDesc null, so the map is closed
					// after the finally block.
					mapDesc = new MapDesc(dis, 0);
					MapDesc.topParent = mapDesc;
				} catch (Exception e) {
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (Exception e) {
						}
					}
				}
				// The finished download is dropped, so a later init builds a new one and the
				// description file is fetched again.
				downloadMapDesc = null;
				if (mapDesc == null) {
					destroy();
					return;
				}

				// The map handler's changeMapID is passed in, so the browser opens on that node
				// and not at the root.
				mapDesc = mapDesc.findMapDescByMapID(ConnPool.getMapHandler().changeMapID);
				flag = FLAG_DOWNLOAD_MAP;
			}
		} else if (flag == FLAG_DOWNLOAD_MAP) { // 下载地图描述中
			mapDesc.download();
			if (mapDesc.isDownloaded()) { // 下载完成
				// A node with no parent is the root, so the browser moves on to its first area's
				// child and stays in this state to download that node on the next tick, e.g. root
				// then areas[0].child then 101.
				if (mapDesc.parent == null) {
					mapDesc = mapDesc.areas[0].child;
				} else {
					mapDesc.init();
					flag = 101;
				}
			}
		} else if (flag == FLAG_DOING_MAP_PROP) {
			MapHandler handler = ConnPool.getMapHandler();
			if (handler.mapPropEnable) { // 初始化完成
				handler.mapPropEnable = false;
				byte option = handler.mapPropOption;
				// Option 0 opens the teleport query in state 104; any other option shows the
				// handler's error text in a tip.
				if (option == 0) {// 请求地图属性成功
					MessageBox.getQuery().initQuery(
							handler.mapPropValue.getQueryDesc(true)); // 地图属性查询框

					flag = 104;
				} else { // 请求地图属性失败
					MessageBox.getTip().initTip(handler.mapPropError); // TIP地图属性查询失败
					flag = 103;
				}
			}
		} else if (flag == FLAG_DOING_DETAIL) {
			MapHandler handler = ConnPool.getMapHandler();
			// The detail text is shown as a plain tip, and closing it returns to browsing.
			if (handler.mapDetailEnable) {// 初始化完成
				handler.mapDetailEnable = false;
				MessageBox.getTip().initTip(handler.mapDetailDesc);
				flag = 103;
			}
		}
	}

	/**
	 * MapArea.diLightBack is nulled here so that init builds a new download; the game is unpaused
	 * before the base destroy.
	 */
	public void destroy() {
		GameController.getInstance().setPause(false);
		mapDesc = null;// 释放大地图对象
		MapDesc.topParent = null;
		imgArrow = null;// 释放图片
		imgArrow1 = null;
		imgQianwang = null;
		imgWeikaifang = null;
		imgPressTip = null;
		imgNum = null;
		animiText = null;
		MapArea.diLightBack = null;
		System.gc();
		super.destroy();
	}

	public void init() {
		shortcutKey = -1;
		// The game stays paused until destroy.
		GameController.getInstance().setPause(true);
		shortcutKey = -1;
		imgArrow = ImagesUtil.createImageOfUI("bigmaparrow");
		imgArrow1 = ImagesUtil.createImageOfUI("bigmaparrow1");
		imgQianwang = ImagesUtil.createImageOfUI("qianwang");
		imgWeikaifang = ImagesUtil.createImageOfUI("weikaifang");
		imgPressTip = ImagesUtil.createImageOfUI("bigmapTip");
		imgNum = ImagesUtil.createImageOfUI("bigmapnum");
		animiText = new AnimiModules();
		animiText.img = imgNum;
		animiText.setModule(new short[][] { { 0, 0, 47, 11 },
				{ 0, 11, 47, 11 }, { 0, 22, 47, 11 }, { 50, 33, 6, 8 },
				{ 36, 0, 11, 11 }, { 12, 22, 35, 11 } });

		if (downloadMapDesc == null) {
			downloadMapDesc = new DownloadBin(true, (byte) 14,
					"map.desc");
		}
		if (MapArea.diLightBack == null) {
			MapArea.diLightBack = new DownloadImage("map/999");
		}

		flag = 100;
	}

	private static int shortcutKey;

	/**
	 * Each state accepts only the keys for its own overlay; keys in states 0, 1, 2 and 100 are
	 * ignored.
	 */
	public void keyPressed(int key) {
		if (flag == 101) { // 初始化完成
			keyPressedMain(key);
		} else if (flag == 104) {// 传送属性查询
			KeyResult kr = MessageBox.getQuery().keyPressed(key);
			if (kr.button == 0) { // 传送
				// The map ID is read before destroy, because destroy sets mapDesc to null.
				MapArea area = mapDesc.areas[mapDesc.selectedIndex];
				short mapid = area.mapID;
				destroy();
				UserController.getInstance().clean();
				// changeMapEnable is cleared before the request, then the game switches to state 0
				// with load option 1 to load the new map.
				ConnPool.getMapHandler().changeMapEnable = false;
				ConnPool.getMapHandler().reqChangeMap(mapid);
				GameController.getInstance().changeState((byte) 0);
				GameController.getInstance().setLoadOption((byte) 1);
			} else if (kr.button == 1) { // 回到大地图
				flag = 101;
			}
		} else if (flag == 105) {// 传送还是属性选择
			KeyResult kr = PopupMenu.getInstance1().keyPressed(key);
			// kr.value is the index of the chosen popup item. Its meaning depends on the menu that
			// keyPressedMain built for the area.
			if (kr.button == 0) {
				MapArea area = mapDesc.areas[mapDesc.selectedIndex];
				// Areas with mapType 3 only get a detail request, with a second argument of 1 and
				// not 0.
				if (area.mapType == 3) { // 该类地图只请求详情
					if (kr.value == 0) {
						ConnPool.getMapHandler().mapDetailEnable = false;
						ConnPool.getMapHandler().reqMapDetail(area.mapID, (byte) 1);
						flag = FLAG_DOING_DETAIL;
					}
				} else {
					if (area.isTrans == 1) {
						// 可传送地图
						if (kr.value == 0) { // 传送
							// Entry is allowed when permission is 0 or equals the hero's race;
							// otherwise a tip is shown and no request is sent.
							if ((area.permission == 0)
									|| (area.permission == RoleContainer
											.getIns().getHero()
											.getAbility().race)) { // 同阵营
								// Each request first clears its enable flag, so doing() waits for
								// the new reply and not an old one.
								ConnPool.getMapHandler().mapPropEnable = false;
								ConnPool.getMapHandler().reqMapProp(area.mapID, (byte) 0);
								flag = FLAG_DOING_MAP_PROP;
							} else {
								MessageBox
										.getTip()
										.initTip(
												"你只能在本阵营区域内进行传送。");
								flag = 103;
							}
						} else if (kr.value == 1) {
							ConnPool.getMapHandler().mapDetailEnable = false;
							ConnPool.getMapHandler().reqMapDetail(area.mapID, (byte) 0);
							flag = FLAG_DOING_DETAIL;
						}
					} else if (area.isTrans == 0) {
						// 不可传送地图
						ConnPool.getMapHandler().mapDetailEnable = false;
						ConnPool.getMapHandler().reqMapDetail(area.mapID, (byte) 0);
						flag = FLAG_DOING_DETAIL;
					}
				}

			} else if (kr.button == 1) {
				flag = 101;
			}
		} else if (flag == 103) {
			KeyResult kr = MessageBox.getTip().keyPressed(key);
			if (kr.button == 1) {
				flag = 101;
			}
		}
	}

	/**
	 * The confirm keys are 21 and 5, key 11 goes up a level, key 22 or the shortcut mapped to 5
	 * closes the map, and any other key goes to the current node.
	 */
	private void keyPressedMain(int key) {
		if (Setting.getShortcut(key) == 5) {
			destroy();// 取消
		} else if (key == 21 || key == 5) {
			MapArea area = mapDesc.areas[mapDesc.selectedIndex];
			// Type 0 is an ordinary area and type 1 is a shortcut that jumps elsewhere in the
			// tree.
			if (area.type == 0) {
				if (area.isChild == 1) {
					// 有关联地图
					if (area.isOpen == 1) {// 已开放
						if (area.mapType == 3) {
							// A mapType 3 child is entered only when canGo() allows it; otherwise
							// a one-item detail popup is opened.
							if(area.child.canGo()){
								mapDesc = area.child;
								if (!mapDesc.isDownloaded()) {
									flag = FLAG_DOWNLOAD_MAP;
								}
							}else if (area.mapType == 3) { // 地图禁止进入，但可以查看详情
								PopupMenu
										.getInstance1()
										.init(
												new String[] { "详情" },
												area.focusX + 7,
												area.focusY + 7);
								flag = 105;
							}
						} else {
							// Other children are entered only when permission is 0 or matches the
							// hero's race; otherwise the key does nothing.
							if ((area.permission == 0)
									|| (area.permission == RoleContainer
											.getIns().getHero()
											.getAbility().race)) { // 同阵营
								mapDesc = area.child;
								// Entering a child that is not yet downloaded switches to the
								// download state; otherwise browsing goes on at once.
								if (!mapDesc.isDownloaded()) {
									flag = FLAG_DOWNLOAD_MAP;
								}
							}
						}
					} else { // 未开放
						MessageBox.getTip().initTip("未开放区域");
						flag = 103;
					}
				} else {
					// A leaf area gets a popup near its focus point, with enter and detail when
					// isTrans is 1 and detail alone otherwise. An unopened leaf does nothing.
					if (area.isOpen == 1) {// 已开放
						if (area.isTrans == 1) {
							PopupMenu
									.getInstance1()
									.init(
											new String[] { "进入", "详情" },
											area.focusX + 7, area.focusY + 7);
							flag = 105;
						} else {
							PopupMenu.getInstance1().init(
									new String[] { "详情" }, area.focusX + 7,
									area.focusY + 7);

							flag = 105;
						}
					}
				}
			} else if (area.type == 1) { // 快捷方式
				// The shortcut ID is looked up in the parent first and then across the whole tree.
				// Access is checked on the parentNode of the found area's own node before jumping
				// to the node with that ID.
				MapArea dest = mapDesc.parent.findMapAreaByID(area.id);
				if (dest == null) {
					dest = MapDesc.topParent.findMapAreaByID(area.id);
				}
				dest = dest.myMapDesc.parentNode;
				if ((dest.isOpen == 1)
						&& ((dest.permission == 0) || (dest.permission == RoleContainer
								.getIns().getHero().getAbility().race))) { // 同阵营
					mapDesc = mapDesc.parent.findMapDescByID(area.id);
					if (mapDesc == null) {
						mapDesc = MapDesc.topParent.findMapDescByID(area.id);
					}
					if (!mapDesc.isDownloaded()) {
						flag = FLAG_DOWNLOAD_MAP;
					}
				}
			}
		} else if (key == 11) {
			// A node whose parent has no parent is first level, so this step never climbs to the
			// root.
			if (mapDesc.parent.parent != null) {// 不是一级区域
				// Before leaving, the selection in this node is set to getCityId and then replaced
				// by the last area whose mapID equals changeMapID.
				mapDesc.selectedIndex = mapDesc.getCityId();
				for (int i = 0; i < mapDesc.areas.length; i++) {
					if (mapDesc.areas[i].mapID == ConnPool.getMapHandler().changeMapID) {
						mapDesc.selectedIndex = i;
					}
				}
				mapDesc = mapDesc.parent;
				if (!mapDesc.isDownloaded()) {
					flag = FLAG_DOWNLOAD_MAP;
				} else if (mapDesc.depth == 1) {
					mapDesc.updateTips();
				}
			}
		} else if (key == 22) {
			destroy();// 取消
		} else {
			mapDesc.keyPressed(key);
		}
	}

	/**
	 * State 100 draws nothing because mapDesc is not parsed yet; the waiting indicator shows only
	 * while a property request is pending.
	 */
	public void paint(Graphics g) {
		if (flag == 100) {
		} else if (flag == FLAG_DOWNLOAD_MAP || flag == FLAG_DOING_MAP_PROP
				|| flag == FLAG_DOING_DETAIL) {
			paintMain(g);
			if (flag == FLAG_DOING_MAP_PROP) { // 传送中
				UIUtil.drawNetWaiting(g);
			}
		} else if (flag == 101) { // 地图已下载
			paintMain(g);
		} else if (flag == 104) {
			paintMain(g);
			MessageBox.getQuery().draw(g);
		} else if (flag == 105) {
			paintMain(g);
			PopupMenu.getInstance1().draw(g);
		} else if (flag == 103) { // 提示框
			paintMain(g);
			MessageBox.getTip().draw(g);
		}
	}

	private void paintMain(Graphics g) {
		// The fill clears the whole screen before the node draws itself; the clip is then reset so
		// the tip image and buttons are not cut off.
		HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0x4e4056);
		mapDesc.draw(g);
		HighGraphics.clipScreen(g);
		g.drawImage(imgPressTip, 299, 66, 0);
		ImagesUtil.drawButtons(g);
	}

	public static void setShortcutKey(int shortcutKey) {
		BigMap.shortcutKey = shortcutKey;
	}
}
