/*
 * Draws a hero as a stack of layers: a body animation and image plus nine layers indexed by the
 * POS constants. Each layer is named by an animation key and an image key, and these are resolved
 * lazily into cached AnimiInfo and Image objects. Layers up to POS_BELT also have mirrored keys
 * ending in "_m", which are used while standing or moving. setBody has to run first, because it
 * sets race, sex, prof and the body animation that initFrame and the default equipment lookup
 * read; setPos then fills the equipment layers. getRealAction turns an action code into a
 * frame-table row for drawing, initFrame and getBattleArea.
 */
package resource.animi;

import com.morefuntek.MainController;

import data.Rectangle;
import data.item.ItemPicValue;

import game.world.BattleArea;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import resource.DownloadImage;
import resource.HeroImages;

import tool.Util;

public class HeroAnimi extends BaseAnimi {
	public static final byte POS_HAIR = 0;
	public static final byte POS_CLOTH = 1;
	public static final byte POS_GLOVE = 2;
	public static final byte POS_BOOTS = 3;
	public static final byte POS_BELT = 4;
	public static final byte POS_SHIELD_UP = 5;
	public static final byte POS_SHIELD_DOWN = 6;
	public static final byte POS_WEAPON_EFFECT = 7;
	public static final byte POS_MAIN_WEAPON = 8;
	public static final byte POS_COUNT = 9;
	
	public static final byte ACTION_STAND = 0;//静止
	public static final byte ACTION_BATTLE_STAND = 1;//战斗静止
	public static final byte ACTION_MOVE = 2;//移动
	public static final byte ACTION_HAND_ATTACK1 = 3;//空手一挥
	private static final byte ACTION_HAND_ATTACK2 = 4;//空手二挥
	private static final byte ACTION_HANDS_ATTACK1 = 5;//挥一次
	private static final byte ACTION_HANDS_ATTACK2 = 6;//又挥一次
	public static final byte ACTION_CAST = 7;//施法
	public static final byte ACTION_SPRINT = 8;//冲刺

	public static final byte ACTION_ATTACKED = 9;
	/**
	 * Offset added to an action code to reach its row for any facing other than 1.
	 */
	public static final byte ACTION_NUM = 10;
	public static final byte ACTION_SHOOT = 25;//射击

	private byte lastAction;
	private byte direct;

	private byte prof;

	private boolean doubleHand = true;
	private boolean rangeWeapon = false;

	private HeroAnimis animis = HeroAnimis.getInstance();
	private HeroImages images = HeroImages.getInstance();

	private AnimiInfo[] posAnimis;
	private String[] posAnimiKey;

	/**
	 * The mirror arrays hold only POS_BELT + 1 entries, so only layers 0 to 4 can be drawn
	 * mirrored.
	 */
	private AnimiInfo[] mirrorAnimis;
	private String[] mirrorAnimisKey;

	private Image[] posImages;
	private String[] posImageKey;

	private Image[] mirrorImages;
	private String[] mirrorImagesKey;
	

	/**
	 * Shared by every hero. It stays false until some drawPos loads an image, and while it is
	 * false draw tries every layer whatever its keys hold.
	 */
	public static boolean loadedRes = false;

	private byte race;
	private byte sex;

	public HeroAnimi() {
		init();
		direct = 1;
	}

	/**
	 * Only null arrays are allocated, so setHead can call this again to rebuild the arrays after
	 * clean.
	 */
	private void init() {
		if (posAnimiKey == null) {
			posAnimiKey = new String[POS_COUNT];
		}
		if (posImageKey == null) {
			posImageKey = new String[POS_COUNT];
		}
		if (posAnimis == null) {
			posAnimis = new AnimiInfo[POS_COUNT];
		}
		if (posImages == null) {
			posImages = new Image[POS_COUNT];
		}
		if (mirrorAnimisKey == null) {
			mirrorAnimisKey = new String[POS_BELT + 1];
		}
		if (mirrorAnimis == null) {
			mirrorAnimis = new AnimiInfo[POS_BELT + 1];
		}
		if (mirrorImagesKey == null) {
			mirrorImagesKey = new String[POS_BELT + 1];
		}
		if (mirrorImages == null) {
			mirrorImages = new Image[POS_BELT + 1];
		}
	}

	public void clean() {
		Util.deleteArray(mirrorImages);
		mirrorImages = null;
		Util.deleteArray(mirrorImagesKey);
		mirrorImagesKey = null;
		Util.deleteArray(posImageKey);
		posImageKey = null;
		Util.deleteArray(posImages);
		posImages = null;
		Util.deleteArray(posImages);
		posImages = null;
		Util.deleteArray(posAnimis);
		posAnimis = null;
		Util.deleteArray(posImageKey);
		posImageKey = null;
		Util.deleteArray(posAnimiKey);
		posAnimiKey = null;
	}

	private void setBody(String animikey, String imgkey) {
		daAnimi = new DownloadAnimi(animikey, animis.getAnimiInfoAt(animikey));
		images.loadImage(imgkey);
		diImage = new DownloadImage(imgkey, images.getByKey(imgkey));
	}
	
	/**
	 * Setting sex replaces the body first. The hair caches are then cleared so the next draw
	 * resolves the new keys. The hair animation is the first entry of the list for that sex; only
	 * the image depends on race and head.
	 */
	public void setHead(byte race, byte head, byte sex) {
		this.race = race;
		setSex(sex);
		init();
		posAnimis[POS_HAIR] = null;
		posImages[POS_HAIR] = null;
		if (sex == 0) {
			posAnimiKey[POS_HAIR] = HeroAnimis.MAN_HAIRS[0];
			posImageKey[POS_HAIR] = getHairKey(race, prof, sex, head);
		} else {
			posAnimiKey[POS_HAIR] = HeroAnimis.GIRL_HAIRS[0];
			posImageKey[POS_HAIR] = getHairKey(race, prof, sex, head);
		}
	}

	private void setSex(byte sex) {
		this.sex = sex;
		if (sex == 0) {
			setBody("/herobin/man", "heropng/man");
		} else {
			setBody("/herobin/girl", "heropng/girl");
		}
	}

	/**
	 * prof is stored before the hair key is built, and initFrame runs last so the frame row comes
	 * from the new body.
	 */
	public void setBody(byte race, byte prof, byte sex, byte head) {
		this.prof = prof;
		setHead(race, head, sex);
		initFrame();
	}

	/**
	 * Entries 0 to 7 of ipc map onto layers 1 to 8, so hair is left alone. A null ipc clears them
	 * and turns double-hand off; stateHand 1 or 3 turns it on.
	 */
	public void setPos(ItemPicValue ipc) {
		for(int i = 0;i < POS_COUNT;i++){
			posAnimis[i] = null;
			posImages[i] = null;
		}
		if(ipc == null){
			setDoubleHand(false);
		}else{
			setDoubleHand(ipc.stateHand == 1 || ipc.stateHand == 3);
		}
		for(int i = 0;i < POS_COUNT - 1;i++){
			posImageKey[i + 1] = ipc == null ? null : ipc.posImage[i];
			posAnimiKey[i + 1] = ipc == null ? null : ipc.posAnimi[i];
			posAnimis[i + 1] = null;
			posImages[i + 1] = null;
			if (i + 1 < POS_BELT + 1) {
				// fall back to default equipment for the base body parts
				if (posAnimiKey[i + 1] == null) {
					// Default offsets are belt 0, glove 2, boots 4 and cloth 6. The animation
					// index is offset + sex and the image index is (race - 1) * 8 + offset + sex,
					// so a glove for race 2, sex 1 gives 3 and 11. A race below 1 would give a
					// negative image index.
					switch (i + 1) {
						case POS_CLOTH : {
							posAnimiKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_BIN[sex + 6];
							posImageKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_IMG[(race - 1) * 8 + 6 + sex];
							break;
						}
						case POS_GLOVE : {
							posAnimiKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_BIN[sex + 2];
							posImageKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_IMG[(race - 1) * 8 + 2 + sex];
							break;
						}
						case POS_BOOTS : {
							posAnimiKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_BIN[sex + 4];
							posImageKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_IMG[(race - 1) * 8 + 4 + sex];
							break;
						}
						case POS_BELT : {
							posAnimiKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_BIN[sex + 0];
							posImageKey[i + 1] = HeroAnimis.DEFAULT_EQUIP_IMG[(race - 1) * 8 + 0 + sex];
							break;
						}
					}
				}
				mirrorAnimisKey[i + 1] = posAnimiKey[i + 1]+ "_m";
				mirrorAnimis[i + 1] = null;
				mirrorImagesKey[i + 1] = posImageKey[i + 1] + "_m";
				mirrorImages[i + 1] = null;
			}
		}
		// This runs after the loop, so these keys replace whatever ipc gave the lower shield
		// layer.
		if (ipc != null && ipc.stateHand == 3 && prof == 5) {// prof == 5  弓箭手
			if (sex == 0) {
				posAnimiKey[POS_SHIELD_DOWN] = "/herobin/jiandai-man";
				posImageKey[POS_SHIELD_DOWN] = "heropng/jiandai-man";
			} else if (sex == 1) {
				posAnimiKey[POS_SHIELD_DOWN] = "/herobin/jiandai-girl";
				posImageKey[POS_SHIELD_DOWN] = "heropng/jiandai-girl";
			}
		}
	}

	/**
	 * While moving, an intervalTime above 100 advances one extra frame; the result of the second
	 * call is returned.
	 */
	public boolean doing() {
		if (action == ACTION_MOVE) {
			if (MainController.intervalTime > 100) {
				changeFrame();
			}
		}
		return changeFrame();
	}

	/**
	 * Layers are painted back to front: lower shield, body, boots, cloth, glove, belt, hair, upper
	 * shield and main weapon, with the weapon effect only outside stand and move. Boots, cloth,
	 * glove and belt use mirrored keys while standing or moving. The key checks only save a call,
	 * because drawPos itself skips null keys.
	 */
	public void draw(Graphics g, int x, int y) {
		int tempAction = getRealAction();
		boolean mirror = (action == ACTION_STAND || action == ACTION_MOVE) ? true : false;
		if (!loadedRes || posImageKey[POS_SHIELD_DOWN] != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_SHIELD_DOWN, false, x, y);
		}
		drawPos(g, (short) tempAction, tempBodyFrame, x, y);
		if (!loadedRes || (mirror ? mirrorImagesKey[POS_BOOTS] : posImageKey[POS_BOOTS]) != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_BOOTS, mirror, x, y);
		}
		if (!mirror || !loadedRes || (mirror ? mirrorImagesKey[POS_CLOTH] : posImageKey[POS_CLOTH]) != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_CLOTH, mirror, x, y);
		}
		if (!loadedRes || (mirror ? mirrorImagesKey[POS_GLOVE] : posImageKey[POS_GLOVE]) != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_GLOVE, mirror, x, y);
		}
		if (!loadedRes || (mirror ? mirrorImagesKey[POS_BELT] : posImageKey[POS_BELT]) != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_BELT, mirror, x, y);
		}
		if (!loadedRes || posImageKey[POS_HAIR] != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_HAIR, false, x, y);
		}
		if (!loadedRes || posImageKey[POS_SHIELD_UP] != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_SHIELD_UP, false, x, y);
		}
		if (!loadedRes || posImageKey[POS_MAIN_WEAPON] != null) {
			drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_MAIN_WEAPON, false, x, y);
		}
		if (action != ACTION_STAND && action != ACTION_MOVE) {
			if (!loadedRes || posImageKey[POS_WEAPON_EFFECT] != null) {
				drawPos(g, tempAction, tempBodyFrame, HeroAnimi.POS_WEAPON_EFFECT, false, x, y);
			}
		}
	}
	public void setRangeWeapon(boolean hasweapon){
		rangeWeapon = hasweapon;
	}

	/**
	 * With facing 1 the action code is the row. Any other facing adds ACTION_NUM, so move 2
	 * becomes 12, while codes of 24 and up add 2, so shoot 25 becomes 27. Battle stand with a
	 * range weapon and prof 5 uses row 24 or 26 instead.
	 */
	public int getRealAction() {
		int tempAction;
		if(action == ACTION_BATTLE_STAND && rangeWeapon && prof == 5){
			tempAction = direct == 1 ? 24 : 26;
		}else{
			tempAction = action + (direct == 1 ? 0 : ACTION_NUM);
			if(action >= 24){
				tempAction = action + (direct == 1 ? 0 : 2);
			}
		}
		return tempAction;
	}
	public static boolean isAttacking(byte action){
		return action == HeroAnimi.ACTION_HAND_ATTACK1 || action == HeroAnimi.ACTION_HAND_ATTACK2 || action == HeroAnimi.ACTION_HANDS_ATTACK1|| action == HeroAnimi.ACTION_HANDS_ATTACK2;
	}
	public static boolean isAttackingOnce(byte action){
		return action == HeroAnimi.ACTION_HAND_ATTACK1 || action == HeroAnimi.ACTION_HANDS_ATTACK1;
	}
	public boolean changeAction(byte action) {
		return action == HeroAnimi.ACTION_HAND_ATTACK1 ? isDoubleHand() ? changeAction(HeroAnimi.ACTION_HANDS_ATTACK1, direct) : changeAction(action, direct) : action == HeroAnimi.ACTION_BATTLE_STAND ? changeAction(action, direct) : changeAction(action, direct);
	}

	/**
	 * -1 means stand. With doubleHand, HAND_ATTACK1 becomes HANDS_ATTACK1; without it,
	 * HANDS_ATTACK1 becomes HANDS_ATTACK2.
	 */
	public boolean changeAction(byte action, byte direct) {
		this.lastAction = this.action;
		this.direct = direct;
		if (action == -1) {
			this.action = HeroAnimi.ACTION_STAND;
			initFrame();
		} else {
			if (doubleHand) {
				if (action == HeroAnimi.ACTION_HAND_ATTACK1) {
					action = HeroAnimi.ACTION_HANDS_ATTACK1;
				}
			} else {
				if (action == HeroAnimi.ACTION_HANDS_ATTACK1) {
					action = HeroAnimi.ACTION_HANDS_ATTACK2;
				}
			}
			this.action = action;
			initFrame();
		}
		return true;
	}

	/**
	 * A missing animation or image is fetched from the shared HeroAnimis or HeroImages cache and
	 * kept per layer. An image not yet in HeroImages is loaded first, which sets loadedRes. If
	 * either is still null the layer is skipped, and the null cached entry makes the next draw
	 * look it up again.
	 */
	private void drawPos(Graphics g, int tempAction, int tempFrame, byte posIndex, boolean mirror, int tempX, int tempY) {
		if (posAnimiKey == null) {
			return;
		}
		String animiKey = mirror ? mirrorAnimisKey[posIndex] : posAnimiKey[posIndex];
		String imgKey = mirror ? mirrorImagesKey[posIndex] : posImageKey[posIndex];
		if (animiKey == null || imgKey == null) {
			return;
		}
		AnimiInfo tempAnimi = mirror ? mirrorAnimis[posIndex] : posAnimis[posIndex];
		if (tempAnimi == null) {
			tempAnimi = animis.getAnimiInfoAt(animiKey);
			if (mirror) {
				mirrorAnimis[posIndex] = tempAnimi;
			} else {
				posAnimis[posIndex] = tempAnimi;
			}
		}
		Image tempImg = mirror ? mirrorImages[posIndex] : posImages[posIndex];
		if (tempImg == null) {
			if (!images.containsKey(imgKey)) {
				loadedRes = true;
				images.loadImage(imgKey);
			}
			tempImg = images.getByKey(imgKey);
			if (mirror) {
				mirrorImages[posIndex] = tempImg;
			} else {
				posImages[posIndex] = tempImg;
			}
		}
		if (tempAnimi != null && tempImg != null) {			
			AnimiInfo.draw(g, tempAnimi, tempImg, tempAction, tempFrame, tempX, tempY);
		}
	}

	/**
	 * The attack rectangle merges the body's last swing frame with the frame of the same index in
	 * every keyed layer. The swing passes through changeAction, so with doubleHand the two-hand
	 * swing is measured. The attack box runs from -8 to the merged right edge: x 5 and w 30 give
	 * width 43. Restoring leaves frame 0 and lastAction set to the swing.
	 */
	public BattleArea getBattleArea() {
		BattleArea ba = new BattleArea();
		byte oldaction = action;
		byte olddirect = direct;

		changeAction(ACTION_MOVE, (byte) 0);
		Rectangle mr1 = daAnimi.getAnimi().getRectangle(getRealAction(), 0);

		changeAction(ACTION_MOVE, (byte) 1);
		Rectangle mr2 = daAnimi.getAnimi().getRectangle(getRealAction(), 0);

		Rectangle mr = Rectangle.merge(mr1, mr2);
		ba.setAttackedX((short) mr.x);
		ba.setAttackedY((short) -20);
		ba.setAttackedW((short) mr.w);
		ba.setAttackedH((short) 20);
		ba.setRoleH((short) mr.h);

		changeAction(ACTION_HAND_ATTACK1, (byte) 0);
		Rectangle ar = daAnimi.getAnimi().getRectangle(getRealAction(), bodyFrameLength);
		Rectangle posrect;
		AnimiInfo posanimi;
		// Merges every layer key from hair to the main weapon.
		for (int i = 0; i < POS_COUNT; i++) {
			if (posAnimiKey[i] != null) {
				posanimi = animis.getAnimiInfoAt(posAnimiKey[i]);
				if (posanimi != null) {
					posrect = posanimi.getRectangle(getRealAction(), bodyFrameLength);
					ar = Rectangle.merge(ar, posrect);
				}
			}
		}
		ba.setAttackX((short) -8);
		ba.setAttackY((short) -20);
		ba.setAttackW((short) (ar.w + ar.x + 8));
		ba.setAttackH((short) 20);

		changeAction(oldaction, olddirect);
		return ba;
	}
	/**
	 * @return Returns the direct.
	 */
	public byte getDirect() {
		return direct;
	}
	/**
	 * @param direct The direct to set.
	 */
	public void setDirect(byte direct) {
		this.direct = direct;
	}

	public byte getLastAction() {
		return lastAction;
	}

	/**
	 * The head number follows "-00" and counts from 1: race 1, sex 0, head 2 gives
	 * heropng/Lmanhair-003, and head 9 gives -0010. Any race other than 1 or 2 yields only the
	 * prefix.
	 */
	private static String getHairKey(byte race, byte prof, byte sex, int index) {
		int i = index + 1;
		StringBuffer sb = new StringBuffer();
		sb.append("heropng/");
		if (race == 1) {
			if (sex == 0) {
				sb.append("Lmanhair-00");
			} else {
				sb.append("Lgirlhair-00");
			}
			sb.append(i);
		}else if(race == 2){
			if(sex == 0){
				sb.append("Bmanhair-00");
			}else{
				sb.append("Bgirlhair-00");
			}
			sb.append(i);
		}
		return sb.toString();
	}
	
	/**
	 * This reads daAnimi, which setBody assigns. bodyFrameLength ends up as the index of the row's
	 * last frame.
	 */
	protected void initFrame() {
		AnimiInfo animi = daAnimi.getAnimi();
		if(animi != null){
			tempBodyFrame = 0;	
			int realaction = getRealAction();
			showBodyFrame = animi.act[realaction][tempBodyFrame];
			bodyFrameLength = (short) (animi.act[realaction].length - 1);
		}
	}

	public void setDoubleHand(boolean doubleHand) {
		this.doubleHand = doubleHand;
	}

	public boolean isDoubleHand() {
		return doubleHand;
	}
}
