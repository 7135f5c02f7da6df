/*
 * Represents one buff shown on a role: it owns a countdown, an optional looping animation whose
 * image and animation resources are fetched on demand, and an icon. createShowBuff() builds one
 * and hands it to the target's buff logic, and for continuing buffs it also queues a damage entry.
 * The owner then calls doing() each frame until it reports the buff ended, and calls drawAnimi()
 * and drawIcon() to render it.
 */
package data.buff;

import com.morefuntek.MainController;

import data.Damage;

import game.role.SpriteRole;
import game.role.logic.BufferLogic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.animi.BuffAnimi;
import resource.animi.DownloadAnimi;

public class ShowBuff {
	//buff分组
	public static final byte NORMAL_GROUP = 0, STATE_DURANCE = 1, STATE_DIZZY = 2, STATE_FREEZE = 3, STATE_SLEEP = 4, STATE_SILIENCE = 5, STATE_BLEED = 6, STATE_POISE = 7, STATE_ICE = 8, STATE_FRENZY = 9, STATE_FIRE = 10, STATE_LIGHTING = 11, STATE_MAGIC = 12;
	//增益组
	/**兴奋分组*/
	public static final byte STATE_ZEAL = 14;
	/**神圣护盾组*/
	public static final byte STATE_HOLYSHIELD = 13;
	/**额外附加组*/
	public static final byte STATE_EXTRA_MAG = 15;
	/**穿透属性*/
	public static final byte STATE_PIERCE_RES_ALL = 16;
	/**属性抗性*/
	public static final byte STATE_RES_ALL = 17;
	/**生命延期*/
	public static final byte STATE_LIFE_EXTEND = 18;
	/**英文：IGNITE 火焰**/
	public static final byte STATE_FIRE_ATTACH = 19;
	/**英文：ELEMENTAL OVERLOAD元素***/
	public static final byte STATE_ELEM_ATTACH = 20;
	/**英文：INVENOMATE 毒素***/
	public static final byte STATE_POIS_ATTACH = 21;
	/**英文：CHILLING ARMOR 冰甲***/
	public static final byte STATE_CHILLING_ARMOR = 22;
	/**英文：ENERGY ARMOR 能量甲***/
	public static final byte STATE_ENERGY_ARMOR = 23;
	/**英文：BONE ARMOR 骨甲***/
	public static final byte STATE_BONE_ARMOR = 24;
	/**英文：PIERCE AC 忽略对方防御***/
	public static final byte STATE_PIERCE_AC = 25;
	/**英文：PIERCE ATTACK 忽略对方所有属性***/
	public static final byte STATE_PIERCE_ATT = 26;
	/**英文：MORE DAMAGE 增加伤害***/
	public static final byte STATE_MORE_DAMAGE = 27;
	/**反伤**/
	public static final byte STATE_BACKFIRE = 28;

	private SpriteRole tarBuffer;//加buff目标
	public short showBuffID;
	public int time;
	/** buff类型 */
	public byte showBuffType;
	/** 组号 */
	public byte group;
	/**是否显示动画*/
	private boolean showAnimi;
	/**动画绘制换帧*/
	private byte changeFrame;

	private DownloadImage di;
	private DownloadAnimi da;
	private BuffAnimi buffAnimi;
	/**动画绘制位置 0角色中部 1角色头顶 2角色下部*/
	private byte drawPos;

	private Image iconImg;

	/**
	 * Instances come only from createShowBuff().
	 */
	private ShowBuff() {

	}

	private void createBuffAnimi() {
		buffAnimi = BuffAnimi.createBuffAnimi(da, di);
		buffAnimi.setShow(true);
	}

	/**
	 *
	 * @return 这个buff是否已结束
	 */
	public boolean doing() {
		// Resources are requested on the first tick; the animation is built once both downloads
		// report complete, on this tick or a later one.
		initBuffRes();
		if (showAnimi) {//是否显示动画
			if (buffAnimi == null) {
				if (di.isDownloaded() && da.isDownloaded()) {//加载资源
					createBuffAnimi();
				}
			} else {
				// The animation advances on every fourth tick only, so it runs slower than the
				// frame rate.
				changeFrame++;
				if (changeFrame % 4 == 0) {
					buffAnimi.doing();
					changeFrame = 0;
				}
			}
		}
		//由倒计时控制buff结束
		boolean b = false;
		// Counts down in the same units as MainController.intervalTime, and the end is reported on
		// the tick after time drops to zero or below, e.g. 100 with an interval of 60 goes 40,
		// -20, then true.
		if (time > 0) {
			time = (int) (time - MainController.intervalTime);
		} else {
			b = true;
		}
		return b;
	}

	/**
	 * 给buff对象添加 buff
	 * @param tarBuffer
	 * @param buffID
	 * @param time
	 * @param isContinue 是否持续性的
	 * @param value
	 * @param group 组号
	 * @param showBuffType buff类型
	 */
	public static void createShowBuff(SpriteRole tarBuffer, short buffID, int time, boolean isContinue, int value, byte group, byte showBuffType) {
		ShowBuff showBuff = new ShowBuff();
		showBuff.tarBuffer = tarBuffer;
		showBuff.showBuffID = buffID;
		showBuff.time = time;
		showBuff.showBuffType = showBuffType;
		// Buff 8 never shows an animation; every other buff asks the skill buff table.
		if (buffID == 8) {
			showBuff.showAnimi = false;
		} else {
			showBuff.showAnimi = data.skill.SkillBuff.getIns().getUseAnimi(buffID);
		}
		showBuff.group = group;
		// Icon slots are indexed by buffID - 1, so buffID must be at least 1.
		showBuff.iconImg = BufferLogic.buffImgs[buffID - 1];
		boolean temp = tarBuffer.getBufferLogic().addShowBuff(showBuff);
		if (isContinue && temp) {
			//根据buffID 找伤害类型ID
			//创建持续buff 伤害
			byte DamageID = (byte) (showBuff.showBuffID + 3);
			Damage damage = new Damage(tarBuffer, DamageID, false, value);
			tarBuffer.getBufferLogic().add(damage);
		}
		
	}

	/**
	 * 初始化buff资源
	 */
	public void initBuffRes() {
		// di stays null while showAnimi is false, so this check repeats each tick without doing
		// anything.
		if (di == null) {
			String key = new StringBuilder().append(showBuffID).toString();
			if (showAnimi) {
				drawPos = data.skill.SkillBuff.getIns().getDrawPosition(showBuffID);
				// IDs 6 to 8 map to the preloaded slots 0 to 2 in BufferLogic.
				if (showBuffID > 5 && showBuffID < 9) {//下列buff不需要单独加载持续性动画，直接拿加载好的
					di = BufferLogic.diImages[showBuffID - 6];
					da = BufferLogic.daAnimis[showBuffID - 6];
					createBuffAnimi();
				} else {
					di = new DownloadImage(true, (byte) 17, new StringBuilder().append(key).append(IResCallback.FILE_SUFFIX[0]).toString());
					da = new DownloadAnimi(true, (byte) 16, key);
					if (download()) {
						createBuffAnimi();
					}
				}
			}
		}
	}

	/** 加载资源*/
	public boolean download() {
		di.download();
		da.download();
		return di.isDownloaded() && da.isDownloaded();
	}

	/** 画buff动画*/
	public void drawAnimi(Graphics g, int x, int y) {
		if (showAnimi && buffAnimi != null && buffAnimi.isShow()) {
			int roleH = tarBuffer.getRoleH();//根据tarBuffer高度，确定画的y位置
			// The offset from y comes from roleH: half the height for the middle, the full height
			// plus 8 pixels for above the head, and a quarter for the lower part; any other value
			// draws nothing.
			switch (drawPos) {
				case 0:
					buffAnimi.drawBuffAnimi(g, x, y - roleH / 2);
					break;
				case 1:
					buffAnimi.drawBuffAnimi(g, x, y - roleH - 8);
					break;
				case 2:
					buffAnimi.drawBuffAnimi(g, x, y - roleH / 4);
					break;
			}
		}
	}

	/**
	 * 画buff图标
	 * @param g
	 * @param x
	 * @param y
	 * @param color
	 */
	public void drawIcon(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawRect(x, y, 10, 10);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the image inside the 10 by 10
		// frame drawn just above.
		g.drawImage(iconImg, x + 1, y + 1, 20);
	}
}
