/*
 * Decodes round-based battle packets and builds battle requests. After ConnPool registration,
 * parse switches on the low byte of the packet type. Invitations and tips go straight to
 * InteractiveTip and TopMessage, and a battle start resets state and switches the game state.
 * Round results, item assignment and PK wager replies are stored in fields with Enable flags for
 * the battle screens. cleanRoundData resets this per-battle state and runs at each battle start,
 * and the static map name and in-round flag are shared by every instance.
 */
package net.lorrarix;

import com.morefuntek.MainCanvas;
import com.morefuntek.MainMidlet;

import data.item.ItemValue;
import data.map.MapLayout;
import data.roundBattle.BattleInfo;
import data.roundBattle.RoundAttackInfo;
import data.roundBattle.RoundData;

import game.GameController;
import game.InteractiveTip;
import game.events.EventProxy;
import game.message.TopMessage;
import game.roundBattle.Battle;
import game.roundBattle.RoundFinal;

import net.ConnPool;
import net.Packet;

import tool.HighScreen;

public class RoundHandler extends Handler
{
	public RoundHandler(int protocolType)
	{
		super(protocolType);
		ConnPool.register(this);
	}

	/**
	 * parse sets these flags true when the matching response arrives; cleanRoundData turns them
	 * back to false.
	 */
	public boolean roundleaveEnable;
	public boolean attackInfoEnable;
	public boolean roundOverEnable;
	public RoundAttackInfo roundAttackInfo;
	public RoundFinal roundFinal;
	private boolean battleNextEnable;
	private RoundData roundData;

	// 分配物品
	public byte assignType = 1; // 对方分配类型
	/**
	 * -1 means no result yet; cleanRoundData resets this field and assignType to -1.
	 */
	public byte assignResult = -1; // 我的分配结果
	public ItemValue[] assignItems;
	public int assignTime; // 剩余分配时间
	public byte[] assignPlayerID; // 可以分配的人
	public String resultText;

	// PK挑战
	public byte PKWagerOption;
	public boolean PKWagerEnable;
	public String tip;

	/**
	 * 地图名称
	 */
	private static String mapName;

	/**
	 * Static, so every handler instance shares one in-round flag. It starts true, and case 23 sets
	 * it true again.
	 */
	private static boolean isInRound = true;

	@Override
	public void parse(Packet in)
	{
		byte option = in.getOption();
		int pst = in.getType() & 0xff;
		switch (pst)
		{
		case 1: // 收到PK或帮派战斗邀请
			String name = in.decodeString();
			byte prof = in.decodeByte(); // 职业
			int level = in.decodeInt(); // 等级
			byte moneytype = in.decodeByte(); // 金钱类型
			int money = in.decodeInt(); // 金额
			// moneytype 0 shows the money divided by 10000 followed by 金, e.g. 250000 becomes 25金;
			// moneytype 1 shows the raw amount followed by 金券. Any other type leaves the text
			// empty.
			StringBuffer sb = new StringBuffer();
			if (moneytype == 0)
				sb.append(money / 10000 + "金");
			else if (moneytype == 1)
				sb.append(money + "金券");
			// A zero amount selects the invite overload without money text. Option 1 gives invite
			// kind 2, and any other option gives kind 3.
			if (money == 0)
			{
				if (option == 1)
					InteractiveTip
							.getInstance()
							.put(EventProxy.createReceiveInvite(
									(byte) 2, name, prof, level));
				else
					InteractiveTip
							.getInstance()
							.put(EventProxy.createReceiveInvite(
									(byte) 3, name, prof,
									level));
			}
			else
			{
				if (option == 1)
					InteractiveTip.getInstance().put(
							EventProxy.createReceiveInvite((byte) 2,
									name, prof, level, sb.toString()));
				else
					InteractiveTip.getInstance().put(
							EventProxy.createReceiveInvite(
									(byte) 3, name, prof,
									level, sb.toString()));
			}
			break;
		case 5:
			// The tip is always decoded so the packet is consumed, but it is shown only when
			// option is positive. Cases 17, 19 and 21 behave the same.
			String tip = in.decodeString();
			if (option > 0)
				TopMessage.getInstance().add(tip);
			break;
		case 17:
			tip = in.decodeString();
			if (option > 0)
				TopMessage.getInstance().add(tip);
			break;
		case 19:
			tip = in.decodeString();
			if (option > 0)
				TopMessage.getInstance().add(tip);
			break;
		case 21:
			tip = in.decodeString();
			if (option > 0)
				TopMessage.getInstance().add(tip);
			break;
		case 23:
			// Screens are cleared and round and battle data reset before the new BattleInfo is
			// read and installed. The map name is captured from the current layout before the
			// state changes to 3.
			HighScreen.getInstance().deleteAll();
			MainMidlet.setDisplayCurrent(MainCanvas.getInstance());
			cleanRoundData();
			Battle.cleanBattle();
			setMapName(MapLayout.getInstance().getMapDescName());
			RoundHandler.setInRound(true);
			BattleInfo info = BattleInfo.read(in);
			Battle.getIns().setBattleInfo(info);
			GameController.getInstance().changeState((byte) 3);
			break;
		case 25:
			roundAttackInfo = new RoundAttackInfo();
			roundAttackInfo.read(in);
			attackInfoEnable = true; 
			break;
		case 33:
			roundData = RoundData.read(in);
			battleNextEnable = true;
			break;
		case 35:
			roundleaveEnable = true;
			break;
		case 37:
			// 客户端回合战斗信息结束
			roundFinal = RoundFinal.read(in);
			roundOverEnable = true;
			break;
		case 39:
			byte pos = in.decodeByte();
			Battle.getIns().setRoleReady(pos);
			break;
		case 41:
			// 参与PK挑战
			PKWagerOption = option;
			// A message follows only for option 1 or higher.
			if (option >= 1)
			{
				this.tip = in.decodeString();
			}
			PKWagerEnable = true;
			break;
		case 51:
			assignType = option;
			// The item count is read first, then the items, then the remaining time. The list of
			// players who can be assigned follows only when the option, stored as assignType, is
			// 1.
			byte iSize = in.decodeByte(); // 物品数组长度
			assignItems = new ItemValue[iSize];
			for (int i = 0; i < iSize; i++)
			{
				assignItems[i] = ItemValue.read(in);
			}
			assignTime = in.decodeInt();// 分配时间
			if (assignType == 1)
			{
				byte pSize = in.decodeByte();// 可以分配的玩家数组长度
				assignPlayerID = new byte[pSize];
				for (int i = 0; i < pSize; i++)
				{
					assignPlayerID[i] = in.decodeByte();
				}
			}
			break;
		case 53:
			assignResult = option;
			if (option == 1) // 则分配结果是失败
				resultText = in.decodeString();
			break;
		}
	}

	/**
	 * 玩家分配物品
	 * 
	 * @param option
	 *            中断类型
	 * @param itemIndex
	 *            处理物品在分配数组中的下标
	 * @param reqType
	 *            请求类型 双骰|玩家抓阄
	 * @param assignPlayer
	 *            指定谁分配
	 */
	public void reqAssignItem(byte option, short itemIndex, byte reqType,
			byte assignPlayer)
	{
		Packet out = new Packet();
		out.setType(4148);
		out.setOption(option);
		// The item count is fixed at 1. After the item index, option 0 adds the request type,
		// option 1 adds the chosen player, and other options add nothing.
		out.enter((byte) 1); // 数量
		out.enter(itemIndex); // 物品位置
		switch (option)
		{
		case 0: // 0--自动裁决失败
			out.enter(reqType);
			break;
		case 1: // 指定分配
			out.enter(assignPlayer);
			break;
		}
		send(out);
	}

	/**
	 * PK挑战
	 */
	public void reqPKWager(byte option, byte type, int otherid, int money)
	{
		Packet out = new Packet();
		out.setType(4136);
		out.setOption(option);
		out.enter(type);
		out.enter(otherid);
		out.enter(money);
		send(out);
	}

	/**
	 * 请求PK BOSS
	 */
	public void reqPkBoss(byte x, byte y)
	{
		Packet out = new Packet();
		out.setType(4118);
		out.setBody(new byte[2]);
		out.enter(x);
		out.enter(y);
		send(out);
	}

	/**
	 * 请求对某人接受PK邀请
	 */
	public void reqJudgePkInvite(byte option, byte accept)
	{
		Packet out = new Packet();
		out.setOption(option);
		out.setType(4098);
		out.setBody(new byte[1]);
		out.enter(accept);
		send(out);
	}

	/**
	 * 请求对某人发起PK或者帮派战斗邀请
	 */
	public void reqInvite(byte option, int otherid)
	{
		Packet out = new Packet();
		out.setType(4096);
		out.setOption(option);
		out.setBody(new byte[4]);
		out.enter(otherid);
		send(out);

	}

	/**
	 * 当前回合行为
	 * 
	 * @param userAction
	 *            用户行为
	 * @param userSelect
	 *            用户选择
	 * @param userTarget
	 *            用户技能目标
	 * @param conAct
	 *            代理人行为
	 * @param conSelect
	 *            代理人选择
	 * @param conTarget
	 *            代理人技能目标
	 */
	public void reqRoundAction(byte userAction, short userSelect,
			byte userTarget, byte conAct, short conSelect, byte conTarget)
	{
		Packet out = new Packet();
		out.setType(4120);
		// Two bytes cover both action codes, and actions 1 and 2 each add 3 bytes for a short
		// selection and a byte target. For example, userAction 1 with conAct 0 gives 2 + 3 = 5
		// bytes.
		int length = 2;
		if (userAction == 1
				|| userAction == 2)
		{
			length += 3;
		}
		if (conAct == 1
				|| conAct == 2)
		{
			length += 3;
		}
		byte[] body = new byte[length];
		out.setBody(body);
		out.enter(userAction);
		if (userAction == 1
				|| userAction == 2)
		{
			out.enter(userSelect);
			out.enter(userTarget);
		}
		out.enter(conAct);
		if (conAct == 1
				|| conAct == 2)
		{
			out.enter(conSelect);
			out.enter(conTarget);
		}
		send(out);
	}

	/**
	 * 通知服务器端准备好
	 * */
	public void reqRoundReady()
	{
		Packet out = new Packet();
		out.setType(4128);
		send(out);
	}

	/**
	 * 清除角色所做的动作
	 */
	public void cleanBattleNext()
	{
		// Drops only the round data; battleNextEnable keeps its value.
		roundData = null;
	}

	/**
	 * 是否回合数据重置
	 */
	public boolean isBattleNextEnable()
	{
		return battleNextEnable;
	}

	/**
	 * 设置回合数据重置
	 */
	public void setBattleNextEnable(boolean battleNextEnable)
	{
		this.battleNextEnable = battleNextEnable;
	}

	/**
	 * 清除所有回合信息
	 */
	public void cleanRoundData()
	{
		roundAttackInfo = null;
		roundFinal = null;
		roundOverEnable = false;
		attackInfoEnable = false;
		roundleaveEnable = false;
		battleNextEnable = false;
		roundData = null;
		// assignType is reset to -1 here, although its field starts at 1.
		assignType = -1;
		assignItems = null;
		assignPlayerID = null;
		assignResult = -1;
		resultText = null;
		PKWagerEnable = false;
		PKWagerOption = -1;
		tip = null;
	}

	/**
	 * 获取回合动作数据
	 */
	public RoundData getRoundData()
	{
		return roundData;
	}

	/**
	 * 离开回合
	 */
	public void reqLeaveRound()
	{
		Packet p = new Packet();
		p.setType(4134);
		send(p);
	}

	/**
	 * 回合战斗中发送战斗聊天
	 */
	public void reqBattleChat(byte option, byte id)
	{
		Packet out = new Packet();
		out.setOption(option);
		out.setType(4144);
		out.enter(id);
		send(out);
	}

	/**
	 * 获取地图名称
	 */
	public static String getMapName()
	{
		return mapName;
	}

	/**
	 * Case 23 of parse sets this from the current map layout when a battle starts.
	 */
	public static void setMapName(String name)
	{
		mapName = name;
	}

	public static boolean isInRound()
	{
		return isInRound;
	}

	public static void setInRound(boolean isInRound)
	{
		RoundHandler.isInRound = isInRound;
	}
}
