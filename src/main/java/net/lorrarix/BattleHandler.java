/*
 * Decodes battle replies from the server into public result fields and sends battle requests.
 * parse switches on the unsigned packet type. Each branch stores the option byte as a result code
 * where there is one, decodes the body, and sets the matching Enable flag only after the fields
 * are filled. Kill results also feed the map drop records, the pick-up list and the damage
 * buffers, and pickups go straight into BagItems. Each request method builds a Packet with a type,
 * an option and a body, then calls send.
 */
package net.lorrarix;

import adapter.Money;

import data.Damage;
import data.item.BagItems;
import data.item.ItemValue;
import data.map.Elements;
import data.map.MapLayout;
import data.map.MonsterDrop;
import data.map.MonsterValue;

import game.RoleContainer;
import game.message.PickUpList;
import game.message.PickUpShowItem;
import game.message.TopMessage;
import game.role.RoleHero;

import net.ConnPool;
import net.Packet;

/**
 * Battle包
 *
 */
public class BattleHandler extends Handler {
	/**
	 * 杀怪返回
	 */
	public boolean killMonsterEnable = false;
	/**
	 * 杀怪返回,结果码
	 */
	public byte killMonsterOption = -1;
	/**
	 * Decoded only on a successful kill (option 0); on any other result these keep their previous
	 * values.
	 */
	public byte killMonsterX;
	public byte killMonsterY;
	public int killMonsterExp;
	public int killMonsterConExp;
	/**
	 * 拾取返回
	 */
	public boolean pickupEnable = false;
	/**
	 * 拾取返回,结果码
	 */
	public byte pickupOption;
	/**
	 * 拾取返回,物品数量
	 */
	public byte pickupCount;
	/**
	 * 拾取返回,物品index
	 */
	public byte pickupItemIndex[];
	/**
	 * 拾取返回,物品
	 */
	public ItemValue[] pickupItems;
	/**
	 * 怪物基本信息返回,
	 */
	public boolean monsterInfoEnable = false;
	/**
	 * 怪物基本信息返回,怪物属性
	 */
	public MonsterValue monsterInfoMonster;
	/**
	 * 英雄死亡返回
	 */
	public boolean heroDieEnable;
	/**
	 * 英雄死亡返回
	 */
	public byte ifShooping;
	/**
	 * 英雄复活返回
	 */
	public boolean heroRebornEnable;
	/**
	 * 英雄复活返回,结果码
	 */
	public byte heroRebornOption;

	/**
	 * 构造方法
	 * @param procotolType protocol类型
	 */
	public BattleHandler(int procotolType) {
		// Registering here means every constructed instance is added to ConnPool.
		super(procotolType);
		ConnPool.register(this);
	}

	/**
	 * 包解析
	 * @param in 输入数据包
	 */
	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// Masking keeps the switch value in 0–255, so a type byte above 127 does not come out
		// negative.
		int pst = in.getType() & 0xFF;
		switch (pst) {
		// 杀怪返回
		case 1:
			// The code is stored before any decoding, so a failed kill (non-zero option) still
			// reports its code and reads no body.
			killMonsterOption = option;
			if (option == 0) {
				// 杀怪成功
				killMonsterX = in.decodeByte();
				killMonsterY = in.decodeByte();
				int money = in.decodeInt();
				killMonsterExp = in.decodeInt();
				killMonsterConExp = in.decodeInt();
				// 物品掉落方式
				byte droptype = in.decodeByte();
				// Only drop type 1 carries a drop record; any other value leaves nothing more to
				// read.
				if (droptype == 1) {
					Elements elements = MapLayout.getInstance().getElements();
					// 根据掉落坐标找到elements中的掉落集合类
					byte cx = in.decodeByte();
					byte cy = in.decodeByte();
					// An existing drop at cell (cx, cy) gets the new records appended by read;
					// otherwise a fresh one is registered first and then filled.
					MonsterDrop md = elements.getMonsterDrop(cx, cy);
					if (md == null) {
						// 如果本地找不到,自己新建,否则在原有的中添加记录
						md = new MonsterDrop();
						md.cx = cx;
						md.cy = cy;
						elements.addMonsterDrop(md);
					}
					md.read(in);
				}
				// The amount is turned into display text by Money.getJinbiDesc and listed in white
				// (0xffffff).
				if (money > 0) {
					// 出现钱
					String moneyName = Money.getJinbiDesc(money);
					PickUpShowItem item = new PickUpShowItem(0xffffff,
							moneyName);
					PickUpList.getIns().addItem(item);
				}
				if (killMonsterExp > 0) {
					// 英雄出现经验
					RoleHero hero = RoleContainer.getIns().getHero();
					Damage dmg = new Damage(hero);
					dmg.setShow(true);
					// Exp is shown through the hero's damage buffer with use ID 2, the same
					// settings the companion branch uses below.
					dmg.setUseID((byte) 2);
					dmg.setDamageValue(killMonsterExp);
					hero.getBufferLogic().add(dmg);
				}
				if (killMonsterConExp > 0) {
					// 佣兵出现经验
					Damage dmg = new Damage(RoleContainer.getIns()
							.getCondottiere());
					dmg.setShow(true);
					dmg.setUseID((byte) 2);
					dmg.setDamageValue(killMonsterConExp);
					RoleContainer.getIns().getCondottiere().getBufferLogic()
							.add(dmg);
				}
			}
			// Set for every kill result, successful or not.
			killMonsterEnable = true;
			break;
		case 5:
			pickupOption = option;
			if (option == 0) {
				// 拾取成功
				pickupCount = in.decodeByte();
				// Both arrays are sized from the count byte; a negative count throws
				// NegativeArraySizeException.
				pickupItemIndex = new byte[pickupCount];
				pickupItems = new ItemValue[pickupCount];
				for (int i = 0; i < pickupCount; i++) {
					// 物品index和物品数据
					pickupItemIndex[i] = in.decodeByte();
					pickupItems[i] = ItemValue.read(in);
					// Each item is kept in pickupItems and also put into the bag at once.
					BagItems.getInstance().put(pickupItems[i]);
				}
			}
			pickupEnable = true;
			break;
		case 7:
			// 怪物基本属性返回
			monsterInfoMonster = MonsterValue.read(in);
			monsterInfoEnable = true;
			break;
		case 17:
			ifShooping = in.decodeByte();
			heroDieEnable = true;
			break;
		case 19:
			heroRebornOption = option;
			// 英雄复活返回
			// 提示死亡失去的经验和金钱
			int exp = in.decodeInt();
			int money = in.decodeInt();
			if (exp > 0 || money > 0) {
				StringBuffer sb = new StringBuffer();
				if (exp > 0) {
					sb.append("死亡失去经验");
					sb.append(exp);
					if (money > 0) {
						sb.append(",金钱");
						sb.append(Money.getJinbiDesc(money));
					}
				} else {
					sb.append("死亡失去金钱");
					sb.append(Money.getJinbiDesc(money));
				}
				TopMessage.getInstance().add(sb.toString());
			}
			heroRebornEnable = true;
			break;
		}
	}

	/**
	 * 发送英雄复活请求
	 * @param option 复活方式
	 */
	public void reqHeroReborn(byte option) {
		// The option byte carries the reborn mode; the packet has no body.
		Packet out = new Packet();
		out.setType(18);
		out.setOption(option);
		send(out);
	}

	/**
	 * 发送英雄死亡请求
	 */
	public void reqHeroDie() {
		// Only the type is set, with no option and no body.
		Packet out = new Packet();
		out.setType(16);
		send(out);
	}

	/**
	 * 发送拾取请求,数量为数组的长度
	 * @param x x坐标
	 * @param y y坐标
	 * @param num 拾取物品数量
	 * @param itemindex 物品index集合
	 */
	public void reqPickup(byte x, byte y, byte num, byte itemindex[]) {
		// The body is sized 3 + num for x, y, num and the index bytes, so num must equal
		// itemindex.length.
		Packet out = new Packet(4);
		out.setBody(new byte[3 + num]);
		// 拾取地图x,y,物品数量,物品index数组
		out.enter(x);
		out.enter(y);
		out.enter(num);
		out.enter(itemindex);
		send(out);
	}

	/**
	 * 主动删除指定点物品
	 * @param x 待删除物品x坐标
	 * @param y 待删除物品y坐标
	 */
	public void reqDropDisappear(byte x, byte y) {
		Packet out = new Packet(8);
		out.setOption((byte) 0);
		// Two bytes, one each for x and y.
		out.setBody(new byte[2]);
		out.enter(x);
		out.enter(y);
		send(out);
	}

	/**
	 * 发送怪物基本信息请求
	 * @param monsterid 怪物id
	 */
	public void reqMonsterInfo(int monsterid) {
		Packet out = new Packet();
		out.setType(6);
		out.setOption((byte) 0);
		// Four bytes for the int monster id.
		out.setBody(new byte[4]);
		out.enter(monsterid);
		send(out);
	}

	/**
	 * 发送杀怪请求
	 * @param option 选项
	 * @param rebornx 重生点x坐标
	 * @param reborny 重生点y坐标
	 * @param x x坐标
	 * @param y y坐标
	 * @param id 怪物id
	 * @param maxHP 怪物最大血量
	 * @param sumDamage 总伤害
	 */
	public void reqKillMonster(byte option, byte rebornx, byte reborny,
			byte x, byte y, short id, int maxHP, int sumDamage) {
		// The body order is rebornx, reborny, x, y (bytes), then id (short), then maxHP and
		// sumDamage (ints). No body is preallocated here, unlike the sized requests above.
		Packet out = new Packet();
		out.setType(0);
		out.setOption(option);
		out.enter(rebornx);
		out.enter(reborny);
		out.enter(x);
		out.enter(y);
		out.enter(id);
		out.enter(maxHP);
		out.enter(sumDamage);
		send(out);
	}
}
