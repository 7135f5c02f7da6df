/*
 * Builds a tree of map-selection screens from a stream and drives drawing and navigation for one
 * level of it. Each level reads a count of MapArea records, and any area may own a child MapDesc,
 * so lookups recurse through areas of type 0. draw lays out a header, a background image and area
 * labels differently for depths 1 to 4. keyPressed moves the selection to the nearest area in the
 * pressed direction. The static topParent and beginTime are shared by every level, and topParent
 * serves as the fallback root when resolving type 1 areas by id.
 */
package dataX;

import common.Consts;

import control.ScrollText;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;

import resource.DownloadImage;
import resource.UIUtil;

import tool.HighGraphics;

public class MapDesc {

	// 地图描述所对应的子地图描述的父节点
	public MapArea parentNode;
	// 子地图描述的父描述
	public MapDesc parent;
	// 地图描述的父地图描述
	public static MapDesc topParent;

	/**
	 * Read as a signed byte and used to size areas, so a stream value above 127 becomes negative
	 * and array creation throws.
	 */
	public byte count;
	// 地图描述的深度<br>从根到子代深度依次递增<br>该成员变量需要自维护<br>1:初始状态选择右边栏
	// 2:右边栏目展开后,选择左边的区域<br>3:进入地图区域内的不一定有小地图
	// 4:进入地图区域内的有小地图
	public int depth;
	// 该区域包含多个子区域
	public MapArea[] areas;
	// 选择的地图区域在数组中的位置
	public int selectedIndex;

	// 某个区域的子分群的偏移量
	public final static int worldMapSubY = -20;

	/**
	 * Time of the last selection change or init; it is shared across all levels because it is
	 * static.
	 */
	public static long beginTime;

	/**
	 * Reads the count byte, then exactly that many MapArea records in order from the same stream,
	 * passing this level as their owner. depth comes from the caller, and parent and parentNode
	 * are left null here.
	 */
	public MapDesc(DataInputStream dos, int depth) throws Exception {
		this.depth = depth;
		count = dos.readByte();
		areas = new MapArea[count];
		for (int i = 0; i < count; i++) {
			areas[i] = new MapArea(dos, this);
		}
	}

	/**
	 * At depth 3 the node resource is taken from the parent description's node, matching the image
	 * draw uses at that depth; other depths use this level's own node.
	 */
	public void download() {
		for (int i = 0; i < count; i++) {
			areas[i].download();
		}
		if (depth == 3) {
			if (parent != null && parent.parentNode != null) {
				parent.parentNode.downloadRes();
			}
		} else {
			if (parentNode != null) {
				parentNode.downloadRes();
			}
		}
	}

	/**
	 * True only when every area reports downloaded and this level has no node or its node resource
	 * is loaded.
	 */
	public boolean isDownloaded() {
		for (int i = 0; i < count; i++) {
			if (!areas[i].isDownloaded()) {
				return false;
			}
		}
		return parentNode == null || parentNode.isDownloaded1();
	}

	/**
	 * Depths 1 to 4 need a non-null parentNode, and depth 3 also needs parent and its node. Any
	 * other depth draws nothing.
	 */
	public void draw(Graphics g) {
		if (depth >= 1 && depth <= 4) {
			// 计算偏移量
			int bx = 40;
			// The background starts at (40, -2), and depth 1 moves it down to y 14.
			int by = -2;
			if (depth == 1) {
				by += 16;
			}

			if (depth == 3) {
				parent.parentNode.diRes.draw(g, bx, by, Graphics.LEFT
						| Graphics.TOP);
				// 绘制边框
				UIUtil.drawShadowFrame(g, bx, by, 240, 240, 0x524654, 216);
			} else {
				if (parentNode.diRes != null) {
					parentNode.diRes.draw(g, bx, by, Graphics.LEFT | Graphics.TOP);
				}
			}

			// 绘制顶部标题
			HighGraphics.fillRect(g, 0, 0, Consts.SCREEN_W, 30, 0x32213D);
			// 加载多帧标题图
			if (parentNode.diCaption == null)
				parentNode.loadDipCaption();

			if (parentNode.diCaption != null) {
				if (depth == 1 || depth == 2) {
					parentNode.diCaption.draw(g, Consts.SCREEN_W >> 1,
							7, Graphics.HCENTER | Graphics.TOP);
				} else {
					parentNode.diCaption.draw(g, 50, 7,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
		}

		// Depths 1 and 2 draw only the selected area; depth 1 adds the tip frame at (0,162,319,69)
		// and the scroll text set by updateTips. Depths 3 and 4 draw every area plus a title row.
		if (depth == 1 || depth == 2) {
			if (depth == 1) {
				areas[selectedIndex].draw(g);
				UIUtil.drawShadowFrame(g, 0, 162, 319, 69, 0x32213D, 204);
				ScrollText.getInstance1().drawScroll(g);
			} else {
				areas[selectedIndex].draw(g);
			}

		} else if (depth == 3 || depth == 4) {
			parentNode.drawLines(g);

			for (int i = 0; i < count; i++) {
				areas[i].draw(g);
			}

			areas[selectedIndex].drawSelected(g);

			// A type 0 area supplies its own open flag. Other areas are resolved by id under
			// parent first and then under topParent, and the open flag is taken from the match.
			MapArea area = areas[selectedIndex];
			byte isOpen;
			DownloadImage image;
			isOpen = area.isOpen;
			if (area.type == 0) {
				image = area.diCaption;
			} else {
				MapArea mapArea = parent.findMapAreaByID(area.id);
				if (mapArea == null) {
					mapArea = topParent.findMapAreaByID(area.id);
				}
				if (mapArea != null) {
					image = mapArea.diCaption;
					isOpen = mapArea.isOpen;
				}
			}

			// Resets the clip to the full screen so the title text is not cut off by a clip left
			// from earlier drawing.
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);

			// Each title string is vertically centred on y 15 by subtracting half the font height.
			int y = 15;
			// For type 1, "前往" is right-aligned to end 10 px left of centre. When the target is
			// open, topParent must find the id or a NullPointerException follows. The name colour
			// is cyan for mapType 3, green for permission 0 and yellow otherwise.
			if (area.type == 1) {
				g.setColor(0xff6515);
				g.drawString("前往", Consts.SCREEN_W / 2 - 10 - g.getFont().
						stringWidth("前往"), y - g.getFont().getHeight() / 2,
						Graphics.LEFT | Graphics.TOP);
				if (isOpen == 1) {
					if (3 == topParent.findMapAreaByID(area.id).mapType) {
						g.setColor(0x00ffff);
					} else if (topParent.findMapAreaByID(area.id).permission == 0) {
						g.setColor(0x1bff46);
					} else {
						g.setColor(0xffeb07);
					}
					g.drawString(topParent.findMapAreaByID(area.id).mapName,
							Consts.SCREEN_W / 2 - 6, y - g.getFont().getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0xc1ffb1);
					g.drawString("未开放地图", Consts.SCREEN_W / 2 - 6 - g.getFont().
							stringWidth("未开放地图"), y - g.getFont().getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// Type 0 and closed: the label ends 14 px right of centre and the map name starts
				// at centre plus 16.
				if (isOpen == 0) {
					g.setColor(0xc1ffb1);
					g.drawString("未开放地图", Consts.SCREEN_W / 2 + 14 - g.getFont().
							stringWidth("未开放地图"), y - g.getFont().getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);
					if (3 == area.mapType) {
						g.setColor(0x00ffff);
					} else if (area.permission == 0) {
						g.setColor(0x1bff46);
					} else {
						g.setColor(0xffeb07);
					}
					g.drawString(area.mapName, Consts.SCREEN_W / 2 + 16, y - g.getFont().getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);

				} else {
					int w = 0;

					if (3 == area.mapType) {
						g.setColor(0x00ffff);
					} else if (area.permission == 0) {
						g.setColor(0x1bff46);
					} else {
						g.setColor(0xffeb07);
					}
					// The name is centred on SCREEN_W/2 - 10. With w 60 it spans centre-40 to
					// centre+20, and the tip is drawn at centre+26, y 9.
					w = g.getFont().stringWidth(area.mapName);
					g.drawString(area.mapName, Consts.SCREEN_W / 2 - 10 - w / 2,
							y - g.getFont().getHeight() / 2,
							Graphics.LEFT | Graphics.TOP);

					if (area.hasTip()) {
						area.drawTip(g, Consts.SCREEN_W / 2 - 10 + w / 2 + 6, 9);
					}
				}

			}
		}
	}

	/**
	 * Only type 0 areas load their tip, into the shared ScrollText box (8,168,305,57), which sits
	 * inside the depth 1 frame.
	 */
	public void updateTips() {
		MapArea area = areas[selectedIndex];
		if (area.type == 0) {
			ScrollText.getInstance1().scrollVInit(area.selectedTip, 8, 168, 305, 57);
		}
	}

	/**
	 * 根据地图ID,查找所对应的地图描述
	 * 
	 * @param mapID
	 *            本节点以及子节点查找时查找该地图ID
	 * @return 查找到的地图ID所对应的地图描述
	 */
	public MapDesc findMapDescByMapID(short mapID) {
		for (int i = 0; i < count; i++) {
			if (areas[i].type == 0) {
				if (areas[i].mapID == mapID) {
					selectedIndex = i;
					return areas[i].myMapDesc;
				} else if (areas[i].child != null) {
					MapDesc mapDesc = areas[i].child.findMapDescByMapID(mapID);
					if (mapDesc != null) {
						selectedIndex = i;
						return mapDesc;
					}
				}
			}
		}
		// Reached only when nothing matched. It returns the first area description with no parent,
		// or null. Recursive calls fall back the same way, so a subtree can return this fallback.
		for (int i = 0; i < count; i++) {
			if (areas[i].myMapDesc.parent == null) {
				return areas[i].myMapDesc;
			}
		}
		return null;
	}

	/**
	 * Depth-first search by area id through type 0 areas, setting selectedIndex at every level on
	 * the path to the match. It returns null on a miss, with no fallback.
	 */
	public MapDesc findMapDescByID(short id) {
		for (int i = 0; i < count; i++) {
			if (areas[i].type == 0) {
				if (areas[i].id == id) {
					selectedIndex = i;
					return areas[i].myMapDesc;
				} else if (areas[i].child != null) {
					MapDesc mapDesc = areas[i].child.findMapDescByID(id);
					if (mapDesc != null) {
						selectedIndex = i;
						return mapDesc;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same search as findMapDescByID but leaves selectedIndex unchanged. Type 1 areas are never
	 * matched or descended into.
	 */
	public MapArea findMapAreaByID(short id) {
		for (int i = 0; i < count; i++) {
			if (areas[i].type == 0) {
				if (areas[i].id == id) {
					return areas[i];
				} else if (areas[i].child != null) {
					MapArea area = areas[i].child.findMapAreaByID(id);
					if (area != null) {
						return area;
					}
				}
			}
		}
		return null;
	}

	public void keyPressed(int keyCode) {
		// 方向键: 0左 1下 2右 3上
		if (keyCode != 0 && keyCode != 1
				&& keyCode != 2 && keyCode != 3) {
			return;
		}
		int nearsetIndex = -1;
		int tempCount = 0;
		int[] ids = new int[count];
		int[] weights = new int[count];
		MapArea as = areas[selectedIndex];
		int sx = as.focusX;
		int sy = as.focusY;
		// Outside depths 3 and 4 the origin moves from the image centre to its bottom edge for
		// down or its right edge for right.
		if (depth != 3 && depth != 4) {
			// 从中心坐标调整到选中图片的边缘
			if (keyCode == 1) {
				sy += as.diSelectedMapName.getImg().getHeight() / 2;
			}
			if (keyCode == 2) {
				sx += as.diSelectedMapName.getImg().getWidth() / 2;
			}
		}
		for (int i = 0; i < count; i++) {
			if (i == selectedIndex) {
				continue;
			}
			MapArea ac = areas[i];
			// 取得x坐标之差与y坐标之差的绝对值
			int dx = Math.abs(sx - ac.focusX);
			int dy = Math.abs(sy - ac.focusY);
			// 交错权值，该值的大小对用户的操作体验有很大关系
			switch (keyCode) {
			case 0:
				if (ac.focusX < sx) {
					ids[tempCount] = i;
					weights[tempCount] = dx + (dy * 2);
					tempCount++;
				}
				break;
			case 1:
				if (ac.focusY > sy) {
					ids[tempCount] = i;
					weights[tempCount] = dy + (dx * 2);
					tempCount++;
				}
				break;
			case 2:
				if (ac.focusX > sx) {
					ids[tempCount] = i;
					weights[tempCount] = dx + (dy * 2);
					tempCount++;
				}
				break;
			case 3:
				if (ac.focusY < sy) {
					ids[tempCount] = i;
					weights[tempCount] = dy + (dx * 2);
					tempCount++;
				}
				break;
			default:
				break;
			}
		}
		// Strict less-than keeps the lowest index on equal weights. With no candidate the
		// selection and timer stay unchanged.
		if (tempCount > 0) {
			int j = 0;
			int tempWeight = weights[j];
			for (int k = 1; k < tempCount; k++) {
				if (weights[k] < tempWeight) {
					j = k;
					tempWeight = weights[j];
				}
			}
			nearsetIndex = ids[j];
		}
		if (nearsetIndex != -1) {
			beginTime = System.currentTimeMillis();
			selectedIndex = nearsetIndex;
			updateTips();
		}
	}

	/**
	 * Restarts the shared timer; only depth 1 shows the tip text.
	 */
	public void init() {
		beginTime = System.currentTimeMillis();
		if (depth == 1) {
			updateTips();
		}
	}

	/**
	 * Checks only this level's areas, without recursing, against the pending target map id in the
	 * map handler.
	 */
	public boolean canGo() {
		short mapId = ConnPool.getMapHandler().changeMapID;
		for (int i = 0; i < count; i++) {
			if (areas[i].mapID == mapId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of the first area with mapType 2. A miss also returns 0, which cannot be
	 * told apart from a match at index 0.
	 */
	public byte getCityId() {
		for (int i = 0; i < areas.length; i++) {
			if (areas[i].mapType == 2) {
				return (byte) i;
			}
		}
		return 0;
	}
}
