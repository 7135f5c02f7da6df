/*
 * Keeps the combat state of one SpriteRole: stacked Buff objects whose effects are applied and
 * timed, a queue of floating damage numbers, and ShowBuff markers drawn as animations and icons.
 * Each frame doing() moves damage numbers upward, starts the next queued number, may break a stun
 * and ticks buffs, dropping expired ones. doingShowBuffer ticks the markers separately. Buffs that
 * share a buffID stack, but only the one flagged first holds an applied effect, and timed removal
 * passes that flag on. The static images and downloads are shared by every instance and built once
 * by createBuffImages.
 */
package game.role.logic;

import common.Consts;

import data.Damage;
import data.RoleData;
import data.buff.Buff;
import data.buff.ShowBuff;
import data.skill.SkillBuff;

import game.role.SpriteRole;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.animi.DownloadAnimi;

import tool.ArrayList;
import tool.Util;

public class BufferLogic {
	/**
	 * Shared icon images, loaded by createBuffImages from the "buff" resources numbered 1 to 32.
	 */
	public static Image[] buffImgs;
	/**
	 * Three shared image downloads, named 6 to 8 plus a file suffix.
	 */
	public static DownloadImage[] diImages;
	public static DownloadAnimi[] daAnimis;
	/**
	 * Buff组，增益类、控制类等
	 */
	private ArrayList buffList = new ArrayList(3, 3);

	/**
	 * 待显示的伤害数字
	 */
	private ArrayList damageVector = new ArrayList(3, 1);

	/**
	 * Status markers keyed by showBuffID; addShowBuff keeps at most one per ID.
	 */
	private ArrayList showBuffList = new ArrayList(3, 1);
	/**
	 * 减益buff图标位置
	 */
	private byte dBuffPos;
	/**
	 * 增益buff图标位置
	 */
	private byte buffPos;

	/**
	 * The role these buffs belong to; it supplies the role type, height, data and special-buff
	 * checks.
	 */
	private SpriteRole tarBuffer;

	public BufferLogic(SpriteRole tarBuffer) {
		this.tarBuffer = tarBuffer;
	}

	/**
	 * Tags the number with the role type and queues it; it stays unstarted until doing() starts
	 * it.
	 */
	public void add(Damage d) {
		d.setRoleType(tarBuffer.getType());
		damageVector.addElement(d);
	}

	public int damageSize() {
		return damageVector.size();
	}

	public Damage getDamageByIndex(int index) {
		return (Damage) damageVector.elementAt(index);
	}

	/**
	 * Three passes over damage, then stun break, then buff ticks. A started (isOver) number's
	 * speed depends on its frame count after the increment: frame 1 moves 6, frames 2–3 move 4,
	 * frames 4–7 move 1, later frames 0, so by frame 7 it has risen 6+4+4+1+1+1+1=18 px.
	 */
	public void doing() {
		int tempY, i, size;
		if (damageSize() > 0) {
			for (i = 0, size = damageSize(); i < size; i++) {
				Damage damage = (Damage) damageVector.elementAt(i);
				if (damage.isOver()) {
					tempY = damage.getDrawDamageTime();
					tempY++;
					if (tempY >= 0 && tempY < 2) {
						damage.setDamageMoveSpeed((byte) 6);
					} else if (tempY > 1 && tempY < 4) {
						damage.setDamageMoveSpeed((byte) 4);
					} else if (tempY > 3 && tempY < 8) {
						damage.setDamageMoveSpeed((byte) 1);
						if (damage.isDs()) {
							damage.setDs(false);
						}
					} else {
						damage.setDamageMoveSpeed((byte) 0);
					}
					damage.setDrawDamageTime((byte) tempY);
					tempY = damage.getDamagePaintY();
					tempY -= damage.getDamageMoveSpeed();
					damage.setDamagePaintY(tempY);
				}
			}
			// Walks backwards so removals don't shift unvisited entries; a number is dropped once
			// its frame count reaches 10.
			for (i = damageSize() - 1; i >= 0; i--) {
				Damage damage = getDamageByIndex(i);
				if (damage.isOver() && damage.getDrawDamageTime() == 10) {
					damageVector.removeElementAt(i);
				}
			}
		}
		if (damageSize() > 0) {
			for (i = 0, size = damageSize(); i < size; i++) {
				Damage damage = getDamageByIndex(i);
				if (!damage.isOver()) {
					// The first unstarted number starts at once; each later one waits until the
					// entry before it has reached frame 4, so numbers appear staggered instead of
					// stacked.
					if (i == 0) {
						// A started number begins half the role height above the anchor, since
						// negative y is upward.
						damage.setDamagePaintY(-tarBuffer.getRoleH() / 2);
						damage.setDrawDamageTime((byte) 0);
						damage.doing();
					} else {
						Damage temp = getDamageByIndex(i - 1);
						if (temp.getDrawDamageTime() > 3) {
							damage.setDamagePaintY(-tarBuffer.getRoleH() / 2);
							damage.setDrawDamageTime((byte) 0);
							damage.doing();
						}
					}
				}
			}
		}
		// 眩晕状态下按几率挣脱
		if (tarBuffer.hasSpecialBuff((short) 2)) {
			RoleData data = tarBuffer.getData();
			byte temp = data.getStunbreak();
			int ran = Util.getRnd(100);
			// The role's stunbreak is the chance: with stunbreak 30, a roll of 30 or less removes
			// the matching buffs and show marker 2.
			if (ran <= temp) {
				for (i = buffList.size() - 1; i >= 0; i--) {
					Buff buff = getBuffByIndex(i);
					int buffID = buff.buffID;
					if ((buffID == 4613 || buffID == 4609
							|| buffID == 4610 || buffID == 4611 || buffID == 4612)
							&& buff.reserve == 2306) {
						removeBuff(i, false);
					}
				}
				tarBuffer.getBufferLogic().delShowBuff((byte) 2);
			}
		}
		// Only the first-flagged buff of an ID acts: it applies its first effect once if it is not
		// continuous, and otherwise runs doEffect whenever doing() returns true. Other copies only
		// run doing().
		for (i = 0, size = buffList.size(); i < size; i++) {
			Buff temp = getBuffByIndex(i);
			if (temp.first) {
				if (!temp.firstUse && !temp.isContinue) {
					temp.doFirstEffect();
				} else {
					if (temp.doing()) {
						temp.doEffect();
					}
				}
			} else {
				temp.doing();
			}
			if (temp.time <= 0) {
				// Passing true hands the first flag to the next copy; i and size step back because
				// the list shrank.
				removeBuff(i, true);
				i--;
				size--;
			}
		}
	}

	/**
	 * Drops every marker whose doing() returns true, walking backwards so removals are safe.
	 */
	public void doingShowBuffer() {
		for (int i = showBuffList.size() - 1; i >= 0; i--) {
			ShowBuff temp = getShowBuffAt(i);
			if (temp.doing()) {
				showBuffList.removeElementAt(i);
			}
		}
	}

	public void draw(Graphics g, int x, int y) {
		for (int i = 0, size = damageSize(); i < size; i++) {
			Damage damage = (Damage) damageVector.elementAt(i);
			if (damage.isOver()) {
				// Paint offset is relative to y, so numbers follow the role as it moves.
				damage.draw(g, x, damage.getDamagePaintY() + y, y);
			}
		}
	}

	public void drawShowBuffer(Graphics g, int x, int y) {
		for (int i = 0, size = showBuffList.size(); i < size; i++) {
			ShowBuff temp = getShowBuffAt(i);
			temp.drawAnimi(g, x, y);
		}
	}

	public void clean() {
		damageVector.removeAllElements();
	}

	/**
	 * Runs doing() on every unstarted number, then empties the queue, started numbers included.
	 */
	public void doingAllDamage() {
		for (int i = damageSize() - 1; i >= 0; i--) {
			Damage damage = getDamageByIndex(i);
			if (!damage.isOver()) {
				damage.doing();
				damageVector.removeElementAt(i);
			}
		}
		damageVector.removeAllElements();
	}

	private Buff getBuffByIndex(int index) {
		return (Buff) buffList.elementAt(index);
	}

	/**
	 * 添加buff 存在buffID相同 但效果值更好的buff，则buffList中buff升级
	 * 
	 * @param buff
	 * @param group
	 */
	public void addBuff(Buff buff, byte group) {
		int i = 0;
		Buff temp;
		boolean exit = false;
		for (int size = buffList.size(); i < size; i++) {
			temp = getBuffByIndex(i);
			if (temp.buffID == buff.buffID) {
				exit = true;
				if (temp.buffValue < buff.buffValue) {
					if (temp.first) {
						temp.cleanEffect();
						temp.first = false;
						buff.first = true;
						if (!buff.isContinue) {
							buff.doFirstEffect();
						}
					}
					buffList.insertAt(i, buff);
					return;
				}
			}
		}
		// With no same-ID buff the new one is flagged first and gets its first effect on the next
		// doing().
		buff.first = !exit;
		buffList.addElement(buff);
	}

	/**
	 * Cleans the effect only if the removed buff held it. With b true, the next buff with the same
	 * ID, searched from index onward, takes the flag and its first effect. Calls with false leave
	 * remaining copies unflagged.
	 */
	private void removeBuff(int index,boolean b) {
		Buff temp = getBuffByIndex(index);
		removeBuffByIndex(index);
		if (temp.first) {
			temp.cleanEffect();
			if (b) {
				int tempType = temp.buffID;
				int tempI = buffList.size();
				for (int j = index; j < tempI; j++) {
					Buff bt = getBuffByIndex(j);
					if (bt.buffID == tempType) {
						bt.first = true;
						if (!bt.isContinue) {
							bt.doFirstEffect();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 清除沉睡状态
	 */
	public void removeSleepBuff() {
		// Needs special buff 8; removes the listed IDs carrying reserve 2308, then show marker 4.
		if (tarBuffer.hasSpecialBuff((short) 8)) {
			for (int i = buffList.size() - 1; i >= 0; i--) {
				Buff buff = getBuffByIndex(i);
				int buffID = buff.buffID;
				if ((buffID == 4609 || buffID == 4610 || buffID == 4611
						|| buffID == 4612) && buff.reserve == 2308) {
					removeBuff(i, false);
				}
			}
			tarBuffer.getBufferLogic().delShowBuff((byte) 4);
		}
	}

	/**
	 * 清除指定值的buff
	 * 
	 * @param reserve
	 */
	public void removeBuffAt(short reserve) {
		// Matches on reserve, not buffID; iterates backwards because entries are removed.
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.reserve == reserve) {
				removeBuff(i, false);
			}
		}
	}

	public boolean hasBuffAt(int buffID) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.buffID == buffID) {
				return true;
			}
		}
		return false;
	}
	public Buff getBuffAt(int buffID) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.buffID == buffID) {
				return buff;
			}
		}
		return null;
	}

	/**
	 * 清除同组的buff
	 * 
	 * @param group
	 */
	public void cleanSampleGroup(byte group) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff tempBuff = getBuffByIndex(i);
			if (tempBuff.group == group) {
				removeBuff(i, false);
			}
		}
	}

	/**
	 * 清除所有指定buffID的Buff
	 * 
	 * @param propID
	 */
	public void cleanBuffAtID(int propID) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.buffID == propID) {
				removeBuff(i, false);
			}
		}
	}

	/**
	 * 清除指定状态的Buff
	 * 
	 * @param propID
	 */
	public void cleanStateBuff(int propID) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.reserve == propID) {
				removeBuff(i, false);
			}
		}
	}

	public void cleanSkillBuff(short propID) {
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff buff = getBuffByIndex(i);
			if (buff.reserve == propID) {
				removeBuff(i, false);
			}
		}
	}

	/**
	 * 清除所有buff
	 */
	public void cleanAllBuff() {
		// Every entry goes, so no flag handover is needed; only flagged buffs have an effect to
		// clean.
		for (int i = buffList.size() - 1; i >= 0; i--) {
			Buff temp = getBuffByIndex(i);
			if (temp.first) {
				temp.cleanEffect();
			}
			removeBuffByIndex(i);
		}
	}

	/**
	 * 清除指定类型的buff
	 * 
	 * @param choice
	 */
	public void cleanChoiceBuff(byte choice) {
		// Removes by buffType and bypasses removeBuff, so no copy is reflagged.
		for (byte i = (byte) (buffList.size() - 1); i >= 0; i--) {
			Buff temp = getBuffByIndex(i);
			if (temp != null && temp.buffType == choice) {
				if (temp.first)
					temp.cleanEffect();
				removeBuffByIndex(i);
			}
		}
	}

	/**
	 * True if any buff carries this reserve value.
	 */
	public boolean hasState(int propID) {
		int i = 0;
		int size = buffList.size();
		Buff tempBuff;
		for (; i < size; i++) {
			tempBuff = getBuffByIndex(i);
			if (tempBuff.reserve == propID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears only show markers; buffs and damage numbers stay.
	 */
	public void cleanAll() {
		if (showBuffList.size() > 0)
			showBuffList.removeAllElements();
	}

	public void cleanChoiceAll(byte choice) {
		for (int i = showBuffList.size() - 1; i >= 0; i--) {
			ShowBuff temp = getShowBuffAt(i);
			if (temp != null && temp.showBuffType == choice) {
				showBuffList.removeElementAt(i);
			}
		}
	}

	/**
	 * Runs once, guarded by buffImgs being null. It loads 32 icons and starts three image and
	 * three animation downloads named 6 to 8.
	 */
	public static void createBuffImages() {
		if (buffImgs == null) {
			buffImgs = new Image[32];
			int i;
			for (i = 0; i < buffImgs.length; i++) {
				buffImgs[i] = ImagesUtil.createImage("buff", i + 1);
			}
			diImages = new DownloadImage[3];
			daAnimis = new DownloadAnimi[3];
			for (i = 0; i < 3; i++) {
				diImages[i] = new DownloadImage(true, (byte) 17,
						new StringBuilder(String.valueOf(i + 6)).append(IResCallback.FILE_SUFFIX[0]).toString());
				daAnimis[i] = new DownloadAnimi(true, (byte) 16, new StringBuilder(String.valueOf(i + 6)).toString());
				diImages[i].download();
				daAnimis[i].download();
			}
		}
	}

	/**
	 * Returns true when added; for a duplicate ID it copies the new time into the existing marker
	 * and discards the argument.
	 */
	public boolean addShowBuff(ShowBuff buff) {
		boolean notExit = true;
		ShowBuff temp = null;
		for (int i = 0, size = showBuffList.size(); i < size; i++) {
			temp = getShowBuffAt(i);
			if (temp.showBuffID == buff.showBuffID) {
				notExit = false;
				break;
			}
		}
		if (notExit) {
			showBuffList.addElement(buff);
		} else {
			temp.time = buff.time;
		}
		return notExit;
	}

	public void delShowBuff(byte showBuffID) {
		for (int i = showBuffList.size() - 1; i >= 0; i--) {
			ShowBuff temp = getShowBuffAt(i);
			if (temp.showBuffID == showBuffID) {
				showBuffList.removeElementAt(i);
			}
		}
	}

	public ShowBuff getShowBuffAt(byte showBuffID) {
		for (int i = showBuffList.size() - 1; i >= 0; i--) {
			ShowBuff temp = getShowBuffAt(i);
			if (temp.showBuffID == showBuffID) {
				return temp;
			}
		}
		return null;
	}

	public ShowBuff getShowBuffAt(int index) {
		// An index past the end yields null instead of failing.
		return index > showBuffList.size() - 1 ? null : (ShowBuff) showBuffList.elementAt(index);
	}

	public int showBufferSize() {
		return showBuffList.size();
	}

	/**
	 * Markers whose type is 1 in SkillBuff form one green row, 10 px apart. The rest go in a red
	 * grid of 3 per row starting 11 px lower, so the fifth (dBuffPos 4) sits at x+10, y+21.
	 */
	public void drawIcon(Graphics g, int x, int y) {
		g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		buffPos = dBuffPos = 0;
		int size = showBuffList.size();
		for (int i = 0; i < size; i++) {
			ShowBuff temp = getShowBuffAt(i);
			short buffID = temp.showBuffID;
			if (SkillBuff.getIns().getBuffType(buffID) == 1) {
				temp.drawIcon(g, (buffPos * 10) + x, y, 0xff00);
				buffPos++;
			} else {
				// 减益图标每行3个，画在增益图标下方
				int tempY = y + 11;
				temp.drawIcon(g, ((dBuffPos % 3) * 10) + x,
						((dBuffPos / 3) * 10) + tempY, 0xff0000);
				dBuffPos++;
			}
		}
	}

	public void removeSampleGroup(byte group) {
		for (int i = showBuffList.size() - 1; i >= 0; i--) {
			ShowBuff temp = getShowBuffAt(i);
			if (temp.group == group) {
				showBuffList.removeElementAt(i);
			}
		}
	}

	/**
	 * Reapplies the first effect of every buff whose firstUse is set.
	 */
	public void updateBufferEffect() {
		for (int j = 0; j < buffList.size(); j++) {
			Buff bt = getBuffByIndex(j);
			if (bt.firstUse) {
				bt.updateFirstEffect();
			}
		}
	}

	/**
	 * Plain removal with no effect cleanup; callers clean first when needed.
	 */
	private void removeBuffByIndex(int index) {
		buffList.removeElementAt(index);
	}
}
