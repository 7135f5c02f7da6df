/*
 * Shows a character sheet: twelve equipment slots around the hero's animated figure, plus damage,
 * attack, armour, a percentage stat and four resistances. The three-argument constructor takes the
 * local player's data directly. The other constructor asks the server for another player and
 * leaves netWaiting set until doing() sees the role handler's ready flag and fills equipItems,
 * mapPlayer, playerDetail and animi. While that flag is set, draw shows only a waiting indicator
 * and keyPressed ignores keys. Direction keys move the selection over DRAW_ITEMS, and the confirm
 * keys open a MessageBox with the selected item's full description.
 */
package module;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.SmallTip;

import data.Ability;
import data.item.EquipItems;
import data.item.ItemValue;
import data.mirror.MapPlayer;
import data.mirror.PlayerDetail;

import game.RoleContainer;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import net.ConnPool;
import net.IPacketCallback;
import net.Packet;

import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;
import resource.animi.HeroAnimi;

import tool.HighGraphics;
import tool.Util;

/**
 * 角色属性界面。
 */
public class EquipProp extends Module implements IPacketCallback {

	/**
	 * Tooltip labels indexed by slot id (0–11); two entries share the ring label because slots 8
	 * and 9 both hold rings.
	 */
	public static final String[] EQUIP_TIP = new String[] { "头部", "颈部", "盔甲", "腰带", "武器", "靴子", "手套", "宝物", "戒指", "戒指", "盾牌", "护符" };

	private MessageBox mb;
	/**
	 * Slot ids laid out as [row][column]; -1 marks the four middle cells of rows 1 and 2, where
	 * the hero figure box is drawn instead.
	 */
	private final byte[][] DRAW_ITEMS = new byte[][] { new byte[] { 0, 1, 7, 6 }, { 2, -1, -1, 3 }, { 4, -1, -1, 10 },
			{ 5, 8, 9, 11 } };
	/**
	 * Top-left pixel of each cell, in the same [row][column] layout as DRAW_ITEMS; the -1 cells
	 * are never read, because drawing and navigation skip them.
	 */
	private final short[][] DRAW_X = new short[][] { { 29, 65, 101, 137 }, { 28, -1, -1, 138 }, { 28, -1, -1, 138 },
			{ 28, 65, 101, 137 } };
	private final short[][] DRAW_Y = new short[][] { { 62, 62, 62, 62 }, { 99, -1, -1, 99 }, { 135, -1, -1, 135 },
			{ 171, 172, 172, 172 } };

	public int playerNamePosX = 70;
	public int playerNamePosY = 36;
	public int playerRacePosX = 120;
	public int playerRacePosY = 30;

	/**
	 * True only when built from local data; it picks the shorter header layout.
	 */
	private boolean myself = false;
	/**
	 * Set by the request constructor and cleared by doing() once the reply has been handled,
	 * whether found or not.
	 */
	private boolean netWaiting;
	/**
	 * While true, mb is drawn on top and takes every key.
	 */
	private boolean isTip;
	/**
	 * When false, the selection frame and the tooltip are hidden.
	 */
	private boolean focus;
	private boolean drawBack;
	private EquipItems equipItems;
	private MapPlayer mapPlayer;
	private PlayerDetail playerDetail;
	private HeroAnimi animi;
	/**
	 * Always equals DRAW_ITEMS[selectedY][selectedX]; the three fields are updated together.
	 */
	private int selectedID;
	private int selectedX;
	private int selectedY;

	/**
	 * Clears the ready flag before the request so a flag left over from an earlier reply is not
	 * taken as this one. It also detaches the appearance callback, because responseCallback would
	 * repaint the figure with the local hero's look.
	 */
	public EquipProp(int roleid, byte option) {
		ConnPool.getRoleHandler().playerDetailEnable = false;
		ConnPool.getRoleHandler().reqPlayerDetail(roleid, option);
		netWaiting = true;
		isTip = false;
		focus = true;
		drawBack = true;
		ConnPool.getItemHandler().itemPicValuePacketCallback = null;
	}

	public EquipProp(EquipItems equipItems, MapPlayer mapPlayer, PlayerDetail playerDetail) {
		this.equipItems = equipItems;
		this.mapPlayer = mapPlayer;
		this.playerDetail = playerDetail;
		myself = true;
		netWaiting = false;
		isTip = false;
		focus = true;
		drawBack = false;
		animi = new HeroAnimi();
		RoleHero hero = RoleContainer.getIns().getHero();
		animi.setBody(hero.getAbility().race, hero.getAbility().prof, hero.getAbility().gender, hero.getAbility().head);
		animi.setPos(hero.getItemPicValue());
		// Registered so responseCallback refreshes the figure when the local hero's appearance
		// data arrives.
		ConnPool.getItemHandler().itemPicValuePacketCallback = this;
		selectedID = DRAW_ITEMS[0][0];
		selectedX = 0;
		selectedY = 0;
	}

	@Override
	public void draw(Graphics g) {
		if (drawBack) {
			UIUtil.drawBack1(g, 0);
			UIUtil.drawBox(g, 4, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		}
		if (netWaiting) {
			UIUtil.drawNetWaiting(g);
		} else {
			// playerDetail stays null when the server reported the player missing; then only the
			// message box is drawn.
			if (playerDetail != null) {
				if (myself) {
					HighGraphics.fillRect(g, 7, 23, 306, 22, 0x19201D);
					UIUtil.drawBoxFrame(g, 7, 41, 306, 170);
					UIUtil.drawPressKey(g);
					HighGraphics.drawString(g, mapPlayer.playerName, 60, 31 - Util.fontHeight / 2, 17, Ability.getProfColor(mapPlayer.prof));

					ImagesUtil.drawRoleRace(g, mapPlayer.race, 139, 25, 20);
					ImagesUtil.drawRoleProf(g, mapPlayer.prof, 207, 25, 20);

					// drawShuzi's return value, plus 1, becomes the x of the label drawn after the
					// level digits.
					ImagesUtil.drawSmallFonts(g, 18, UIUtil.drawShuzi(g, 0, mapPlayer.level, 255, 27) + 1, 26);
				} else {
					// The other-player header starts higher (y 8 rather than 23) to leave room for
					// the faction name.
					HighGraphics.fillRect(g, 7, 8, 306, 37, 0x19201D);
					UIUtil.drawBoxFrame(g, 7, 41, 306, 170);
					UIUtil.drawPressKey(g);
					// With no faction the name is centred (anchor 17, HCENTER|TOP). Otherwise the
					// name is right-anchored (24) and the bracketed faction left-anchored (20) at
					// the same x, so the two sit side by side.
					if (playerDetail.factionName.length() == 0) {
						HighGraphics.drawString(g, mapPlayer.playerName, 80, 27 - Util.fontHeight / 2, 17, Ability.getProfColor(mapPlayer.prof));
					} else {
						HighGraphics.drawString(g, mapPlayer.playerName, 80, 27 - Util.fontHeight / 2, 24, Ability.getProfColor(mapPlayer.prof));
						StringBuffer sb = new StringBuffer();
						sb.append("[" + playerDetail.factionName + "]");
						HighGraphics.drawString(g, sb.toString(), 80, 27 - Util.fontHeight / 2, 20, 0x3366FF);
					}

					ImagesUtil.drawRoleRace(g, mapPlayer.race, 179, 21, 20);
					ImagesUtil.drawRoleProf(g, mapPlayer.prof, 207, 21, 20);

					ImagesUtil.drawSmallFonts(g, 18, UIUtil.drawShuzi(g, 0, mapPlayer.level, 255, 23) + 1, 22);
				}

				int boxColor = 0x191D19;
				HighGraphics.fillRect(g, 61, 92, 68, 68, boxColor);
				HighGraphics.drawRect(g, 61, 92, 68, 68, 0x777777);
				animi.draw(g, 96, 149);

				HighGraphics.fillRect(g, 174, 55, 123, 145, 0x191D19);
				HighGraphics.drawRect(g, 174, 55, 123, 145, 0x777777);

				// Stat rows: labels at x 187, values at x 231, about 18 px apart.
				ImagesUtil.drawSmallFonts(g, 12, 187, 60);
				UIUtil.drawShuziNeg(g, 0, playerDetail.minDmg, playerDetail.maxDmg, 231, 62);
				ImagesUtil.drawSmallFonts(g, 8, 187, 78);
				UIUtil.drawShuzi(g, 0, playerDetail.att, 231, 80);
				ImagesUtil.drawSmallFonts(g, 13, 187, 95);
				UIUtil.drawShuzi(g, 0, playerDetail.ac, 231, 98);
				ImagesUtil.drawSmallFonts(g, 9, 187, 113);
				// The x returned after the digits places the percent sign right behind them.
				int percentEndX = UIUtil.drawShuzi(g, 0, playerDetail.br, 231, 116);
				ImagesUtil.drawPercent(g, 0, percentEndX, 116);
				ImagesUtil.drawSmallFonts(g, 5, 187, 131);
				UIUtil.drawShuziRight(g, 0, playerDetail.res_fire, 231, 134);
				ImagesUtil.drawSmallFonts(g, 3, 187, 149);
				UIUtil.drawShuziRight(g, 0, playerDetail.res_ice, 231, 152);
				ImagesUtil.drawSmallFonts(g, 2, 187, 167);
				UIUtil.drawShuziRight(g, 0, playerDetail.res_lighting, 231, 170);
				ImagesUtil.drawSmallFonts(g, 4, 187, 185);
				UIUtil.drawShuziRight(g, 0, playerDetail.res_poison, 231, 188);

				ImagesUtil
						.drawEquipGradeImage(g, myself ? equipItems.grade : playerDetail.equipItems.grade, myself ? equipItems.color
								: playerDetail.equipItems.color, 295, 175);

				// Module 5 is drawn once per corner, mirrored or rotated to fit; module 6 fills
				// the edges between the corners.
				AnimiModules am = ImagesUtil.getAnimiItemsBox();
				am.drawModule(g, 23, 56, 5);
				am.drawModuleRotate(g, 133, 56, 5, Sprite.TRANS_MIRROR);
				am.drawModuleRotate(g, 133, 166, 5, Sprite.TRANS_ROT180);
				am.drawModuleRotate(g, 23, 166, 5, Sprite.TRANS_MIRROR_ROT180);

				am.drawModule(g, 57, 56, 6);
				am.drawModule(g, 93, 56, 6);
				am.drawModule(g, 57, 166, 6);
				am.drawModule(g, 93, 166, 6);
				am.drawModuleRotate(g, 23, 90, 6, Sprite.TRANS_ROT90);
				am.drawModuleRotate(g, 23, 126, 6, Sprite.TRANS_ROT90);
				am.drawModuleRotate(g, 133, 90, 6, Sprite.TRANS_ROT90);
				am.drawModuleRotate(g, 133, 126, 6, Sprite.TRANS_ROT90);

				// The outer loop runs over columns i and the inner over rows j, so the tables are
				// read as [j][i].
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 4; j++) {
						if (DRAW_ITEMS[j][i] != -1) {
							int itemX = DRAW_X[j][i];
							int y = DRAW_Y[j][i];
							// The slot silhouette goes down first, and any equipped item is drawn
							// over it, so empty slots still show their outline.
							drawShadow(g, i, j, itemX, y);
							int id = DRAW_ITEMS[j][i];
							ItemValue iv = getByIndex(id);
							if (iv != null) {
								iv.draw(g, itemX + 12, y + 12, true);
							}
							if (focus && selectedID == id) {
								ItemValue.drawItemSelected(g, itemX - 1, y - 1);
							}
						}
					}
				}
				if (focus) {
					int itemX = DRAW_X[selectedY][selectedX] - 4;
					int y = DRAW_Y[selectedY][selectedX] - 4;

					ItemValue iv = getByIndex(selectedID);
					// Slot 11 always shows its fixed label, and empty slots show theirs, in white;
					// other filled slots show the item name in the item's colour.
					if (iv != null & selectedID != 11) {
						SmallTip stip = new SmallTip(iv.getMaxName(), itemX + 17, y + 36, iv.getColorInt(), 204);
						stip.draw(g);
					} else {
						SmallTip stip = new SmallTip(EQUIP_TIP[selectedID], itemX + 17, y + 36, 0xFFFFFF, 204);
						stip.draw(g);
					}
				}
			}

			if (isTip) {
				mb.draw(g);
			}
		}

	}

	/**
	 * The slot id doubles as the shadow module index.
	 */
	private void drawShadow(Graphics g, int i, int j, int x, int y) {
		int index = DRAW_ITEMS[j][i];
		if (index != -1) {
			ImagesUtil.getAnimiEquipShadow().drawModule(g, x + 12, y + 12, index, Sprite.TRANS_ROT180);
		}
	}

	public EquipItems getEquipItems() {
		return equipItems;
	}

	public void setEquipItems(EquipItems equipItems) {
		this.equipItems = equipItems;
	}

	public MapPlayer getMapPlayer() {
		return mapPlayer;
	}

	public PlayerDetail getPlayerDetail() {
		return playerDetail;
	}

	/**
	 * Maps a grid slot id to the key EquipItems.get uses. For example, id 0 (the first cell, head)
	 * reads key 5. Slot 4 falls back from key 1 to key 2. The result is null for an empty slot or
	 * an id outside 0–11. equipItems must already be set.
	 */
	public ItemValue getByIndex(int index) {
		ItemValue iv = null;
		EquipItems ei = equipItems;
		switch (index) {
		case 0:
			iv = ei.get((byte) 5);
			break;
		case 1:
			iv = ei.get((byte) 11);
			break;
		case 2:
			iv = ei.get((byte) 4);
			break;
		case 3:
			iv = ei.get((byte) 6);
			break;
		case 4:
			iv = ei.get((byte) 1);
			if (iv == null) {
				iv = ei.get((byte) 2);
			}
			break;
		case 5:
			iv = ei.get((byte) 8);
			break;
		case 6:
			iv = ei.get((byte) 7);
			break;
		case 7:
			iv = ei.get((byte) 12);
			break;
		case 8:
			iv = ei.get((byte) 9);
			break;
		case 9:
			iv = ei.get((byte) 10);
			break;
		case 10:
			iv = ei.get((byte) 3);
			break;
		case 11:
			iv = ei.get((byte) 13);
			break;
		}
		return iv;
	}

	public int getSelectedID() {
		return selectedID;
	}

	@Override
	public void doing() {
		// The reply is consumed once: the flag is cleared before reading the option, where 0 means
		// the player was found.
		if (netWaiting && ConnPool.getRoleHandler().playerDetailEnable) {
			ConnPool.getRoleHandler().playerDetailEnable = false;
			byte option = ConnPool.getRoleHandler().playerDetailOption;
			if (option == 0) {
				playerDetail = ConnPool.getRoleHandler().playerDetail;
				equipItems = playerDetail.equipItems;
				mapPlayer = playerDetail.playerShow.mapPlayer;
				animi = new HeroAnimi();
				animi.setBody(mapPlayer.race, mapPlayer.prof, mapPlayer.gender, playerDetail.playerShow.head);
				animi.setPos(playerDetail.playerShow.itemPicValue);
				selectedID = DRAW_ITEMS[0][0];
				selectedX = 0;
				selectedY = 0;
			} else {
				// On any other option, playerDetail stays null and only this message box is shown.
				StringBuffer sb = new StringBuffer();
				sb.append("这里没有这个人，可能已经离开或下线");
				mb = new MessageBox();
				mb.initTip(sb.toString());
				isTip = true;

			}
			// Cleared in both branches so draw and keyPressed leave the waiting state.
			netWaiting = false;
		}
		// animi is null when the player was not found, so nothing is animated then.
		if (!netWaiting && animi != null) {
			animi.doing();
		}
	}

	/**
	 * Returns 1 to close and 2 to stay open.
	 */
	@Override
	public KeyResult keyPressed(int key) {
		KeyResult kr;
		if (!netWaiting) {
			if (isTip) {
				kr = mb.keyPressed(key);
				if (kr.button == 1) {
					isTip = false;
					// With no player data there is nothing left to show, so the box's own result
					// goes back to the caller instead of 2.
					if (playerDetail == null) {
						return kr;
					}
				}
			} else if (key == 22) {
				return new KeyResult(1);
			} else if (key == 21 || key == 5) {
				if (getSelectedID() != 11) {
					ItemValue iv = getByIndex(getSelectedID());
					if (iv != null) {
						StringBuffer sb = iv.itemBase.getFullDesc(getEquipItems().getSuitItemProps(), getBodyLoc(iv.getBodyLoc()), false);
						mb = new MessageBox();
						mb.initTip(sb.toString(), (byte) 1);
						isTip = true;
					}
				}
			} else {
				keyPressedDirection(key);
			}
		}
		kr = new KeyResult(2);
		return kr;
	}

	/**
	 * Overrides the item's own body location with the key getByIndex reads for the selected slot.
	 * Ring slots 8 and 9 become 9 and 10, and slot 10 becomes 3 unless the item reports 1; an item
	 * reporting 2 in slot 10 therefore yields 3.
	 */
	public byte getBodyLoc(byte body) {
		if (getSelectedID() == 8) {
			body = 9;
		} else if (getSelectedID() == 9) {
			body = 10;
		}
		if (getSelectedID() == 10 && body != 1) {
			body = 3;
		}
		return body;
	}

	/**
	 * Key 0 moves left, 2 right, 3 up and 1 down, stopping at the edges without wrapping. Landing
	 * on a hollow cell jumps to the far edge. For example, from row 1, column 0, moving right
	 * reaches the -1 at column 1 and snaps to column 3.
	 */
	public void keyPressedDirection(int key) {
		if (key == 0) {
			if (selectedX > 0) {
				selectedX--;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedX = 0;
				}
				selectedID = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 2) {
			if (selectedX < 3) {
				selectedX++;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedX = 3;
				}
				selectedID = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 3) {
			if (selectedY > 0) {
				selectedY--;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedY = 0;
				}
				selectedID = DRAW_ITEMS[selectedY][selectedX];
			}
		} else if (key == 1) {
			if (selectedY < 3) {
				selectedY++;
				if (DRAW_ITEMS[selectedY][selectedX] == -1) {
					selectedY = 3;
				}
				selectedID = DRAW_ITEMS[selectedY][selectedX];
			}
		}
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	/**
	 * Only the local-data constructor registers this callback, so the figure is always rebuilt
	 * from the local hero.
	 */
	@Override
	public void responseCallback(Packet packet) {
		RoleHero hero = RoleContainer.getIns().getHero();
		animi.setBody(hero.getAbility().race, hero.getAbility().prof, hero.getAbility().gender, hero.getAbility().head);
		animi.setPos(ConnPool.getItemHandler().getItemPicValue());
	}
}
