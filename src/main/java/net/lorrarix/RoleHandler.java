/*
 * Decodes server responses for the hero's role features (stats, points, experience, level,
 * settings, help, auto-fight, skills, rankings, revival, battle status, guide) and builds the
 * matching request packets. The constructor registers the handler with ConnPool, and parse then
 * receives packets and switches on the low byte of the packet type. Most cases copy decoded values
 * into public fields and then set a paired Enable flag, so the data is complete by the time that
 * flag turns true. Other cases write straight into the hero, team or controller singletons. Each
 * req method builds a Packet with a type, an optional option and a body, and hands it to send.
 */
package net.lorrarix;

import activity.system.Guide;
import activity.user.HeroDieInWar;
import activity.user.sys.Setting;

import com.morefuntek.MainController;

import control.tree.TreeNode;
import control.tree.TreeView;

import data.Ability;
import data.RoleData;
import data.mirror.PlayerDetail;
import data.skill.SkillValue;
import data.team.TeamPlayerInfo;
import data.team.TeamPlayers;
import data.topList.TopListInfos;

import game.GameController;
import game.RoleContainer;
import game.UserController;
import game.role.CondottiereRole;
import game.role.RoleHero;

import net.ConnPool;
import net.Packet;

public class RoleHandler extends Handler
{
	/**
	 * Registration with ConnPool happens right after super, so incoming packets can reach parse as
	 * soon as the handler exists.
	 */
	public RoleHandler(int procotolType)
	{
		super(procotolType);
		ConnPool.register(this);
	}

	// 属性变更
	public Ability propChangeAbility = null;
	/**
	 * Set by case 1 of parse; this same data object is also installed on the hero and in
	 * RoleData.heroData.
	 */
	public RoleData propChangeRoleData = null;
	public boolean propChangeEnable = false;

	// 加点
	public byte plusPointOption;
	public boolean plusPointEnable = false;

	// 退点
	public byte minusPointOption;
	public boolean minusPointEnable = false;

	// 查看其他玩家信息
	public byte playerDetailOption;
	public PlayerDetail playerDetail;
	public boolean playerDetailEnable = false;

	// 帮助列表
	public boolean helpEnable = false;
	/**
	 * totalcount and pagecount are filled by the ranking page response (case 69), not by the help
	 * list; pagecount sizes the wrestle arrays.
	 */
	public short totalcount;
	public byte pagecount;
	/**
	 * Case 33 fills this tree with help nodes; parse only adds to it and never creates it, so if
	 * it is null the top-level nodes are read but attached nowhere.
	 */
	public TreeView helpTree;
	// 帮助详细信息
	public byte helpDetailOption;
	public String helpDetailName, helpDetailContent;
	public boolean helpDetailEnable = false;

	/**
	 * 是否开放自动战斗
	 */
	public boolean isOpen()
	{
		// autoFightSet is a byte that starts at 0, so this returns true until a case 37 response
		// carries a nonzero setting.
		return this.autoFightSet == 0;
	}

	// 自动战斗
	private byte autoFightSet;
	public byte autoFightOption;
	private byte skillCount;
	public boolean isAutoFightEnable;

	public byte topListtype;
	public byte topListCount;
	/**
	 * Holds one entry per ranked row from case 52. It keeps the previous array when a new response
	 * reports zero rows, and clean sets it to null.
	 */
	public TopListInfos[] topListInfos;
	public short topListrank;
	// 等级
	public int topListlevel;
	// 金钱
	public int topListmoney;
	// 摧毁据点
	public short topListkillBund;
	// 击败敌对阵营
	public short topListkillEnemy;
	// 荣誉，头衔
	public String topListtitle;
	public int topListcredit;
	// 名望，门派名
	public String topListname;
	public int topListrepute;
	public boolean topListEnable;

	public String hangvalue;
	public String hangcontent;
	public boolean hangEnable;

	// 用户自定义信息
	public String userDefinedDes;
	public byte userDefinedOption;
	public boolean userDefinedEnable;

	// 剩余复活时间
	public int rebornTime;
	public boolean noticeEnable;
	public int noticeTime;

	// 通用战功排行查询
	public short wrestlerank;
	public int wrestlewin;
	/**
	 * Parallel arrays indexed by row of the current ranking page, all sized by pagecount in case
	 * 69.
	 */
	public int[] wrestleids;
	public String[] wrestlenames;
	public byte[] wrestleprofs;
	public byte[] wrestleraces;
	public int[] wrestlewins;
	public boolean wrestleTopListEnable;

	// 战斗中其它玩家状态查询
	public String playerStatusCheckString;
	public boolean playerStatusCheckEnable;

	public boolean playerStatusEnable;
	public byte playerStatusBattleCount;
	/**
	 * Parallel arrays for the first list of case 41; the Assistant arrays below use the same
	 * record layout for the second list.
	 */
	public byte[] playerStatusBattleNums;
	public String[] playerStatusBattleNames;
	public String[] playerStatusBattleValues;
	public byte[] playerStatusBattleDos;

	public byte playerStatusAssistantCount;
	public byte[] playerStatusAssistantNums;
	public String[] playerStatusAssistantNames;
	public String[] playerStatusAssistantValues;
	public byte[] playerStatusAssistantDos;

	/**
	 * Built from a case 49 response and read back through getGuide.
	 */
	private Guide guide;

	@Override
	public void parse(Packet in)
	{
		byte option = in.getOption();
		// Only the low 8 bits of the type select the case, e.g. a type of 0x0119 dispatches to
		// case 25.
		int pst = in.getType() & 0xff;
		switch (pst)
		{
		case 1:
			RoleHero hero = RoleContainer.getIns().getHero();
			propChangeAbility = Ability.read(in);
			propChangeRoleData = RoleData.read(in, propChangeAbility.level, hero
					.getType());

			// Current HP and MP are carried over from the hero's existing data so a stat refresh
			// leaves them as they were, while the maxima, base and per values come from the new
			// Ability.
			propChangeRoleData.setCurrentHp(hero.getData().getCurrentHp());
			propChangeRoleData.setCurrentMp(hero.getData().getCurrentMp());
			propChangeRoleData.setHpMax(propChangeAbility.getMaxLife());
			propChangeRoleData.setHpBase(propChangeAbility.baseLife);
			propChangeRoleData.setHpPer(propChangeAbility.perLife);
			propChangeRoleData.setMpMax(propChangeAbility.getMaxMana());
			propChangeRoleData.setMpBase(propChangeAbility.baseMana);
			propChangeRoleData.setMpPer(propChangeAbility.perMana);
			// The ability and data are installed on the hero and published in RoleData.heroData
			// before trimHpMp and the buffer update, so both of those run against the new values.
			hero.setAbility(propChangeAbility);
			RoleData.heroData = propChangeRoleData;
			hero.setData(propChangeRoleData);
			hero.trimHpMp();
			hero.getBufferLogic().updateBufferEffect();
			propChangeEnable = true;

			break;
		case 3:
			// Only the result option is stored; this response has no body to read.
			plusPointOption = option;
			plusPointEnable = true;
			break;
		case 5:
			minusPointOption = option;
			minusPointEnable = true;
			break;
		case 7:
			playerDetailOption = option;
			// The body is read only on option 0; for other options playerDetail keeps its previous
			// object.
			if (option == 0)
			{
				playerDetail = new PlayerDetail();
				playerDetail.read(in);
			}
			playerDetailEnable = true;
			break;
		// 经验变化
		case 21:
		{
			// Both values are absolute totals that replace the stored experience. The second goes
			// to the condottiere only when one exists; otherwise it is read and discarded.
			int exp = in.decodeInt();
			int conExp = in.decodeInt();
			Ability abt = RoleContainer.getIns().getHero().getAbility();
			abt.exp = exp;
			CondottiereRole conRole = RoleContainer.getIns().getCondottiere();
			if (conRole != null)
			{
				RoleContainer.getIns().getCondottiere().getCondottiereAbility().exp = conExp;
			}
			break;
		}
		// 设置
		case 23:
			Setting.read(in);
			break;
		// 升级
		case 25:
		{
			// The team record is updated first when the hero is in a team; the two shorts after
			// the level are read either way, so the stream stays aligned.
			int newlevel = in.decodeInt();
			TeamPlayerInfo tp = TeamPlayers.getInstance().getMe();
			if (tp != null)
			{
				tp.level = newlevel;
			}
			short proppoints = in.decodeShort();
			short skillpoints = in.decodeShort();
			hero = RoleContainer.getIns().getHero();
			int oldlevel = hero.getAbility().level;
			hero.getAbility().level = newlevel;
			hero.getAbility().propPoints = proppoints;
			hero.getAbility().skillPoints = skillpoints;
			// HP and MP are refilled on every level response, while setUpgrade runs only when the
			// level actually changed, e.g. old 9 and new 10.
			hero.restoreFullHpMp();
			if (oldlevel != newlevel)
			{
				hero.setUpgrade();
			}
			break;
		}
		case 33:
			// resHelp reads the whole nested help tree from this packet in one recursive pass.
			resHelp(in, helpTree, null);
			helpEnable = true;
			break;
		case 35:
			helpDetailOption = option;
			if (option == 0)
			{
				helpDetailName = in.decodeString();
				helpDetailContent = in.decodeString();
			}
			helpDetailEnable = true;
			break;
		// 自动战斗
		case 37:
			this.autoFightOption = option;
			// On option 0 a setting byte follows. When it is 0, the hero's skillPos and skills
			// arrays are replaced by freshly read ones; otherwise the previous arrays stay.
			if (option == 0)
			{
				RoleHero roleHero = RoleContainer.getIns().getHero();
				autoFightSet = in.decodeByte();
				if (autoFightSet == 0)
				{
					skillCount = in.decodeByte();
					// skillPos[i] and sv[i] pair up by index and are read alternately for each
					// entry.
					byte[] skillPos = new byte[skillCount]; // 技能位置
					SkillValue[] sv = new SkillValue[skillCount];
					for (int i = 0; i < skillCount; i++)
					{
						skillPos[i] = in.decodeByte();
						sv[i] = SkillValue.read(in);
					}
					roleHero.getAbility().skillPos = skillPos;
					roleHero.getAbility().skills = sv;
				}
			}
			this.isAutoFightEnable = true;
			break;

		case 39:
			hero = RoleContainer.getIns().getHero();
			// Clearing the skill set first means any slot not named in this packet ends up empty.
			// The local skillCount below shadows the field of the same name.
			hero.getAbility().cleanSkillSet();
			byte skillCount = in.decodeByte();
			if (skillCount > 0)
			{
				for (int i = 0; i < skillCount; i++)
				{
					byte pos = in.decodeByte();
					short skillID = in.decodeShort();
					hero.getAbility().setSkillAt(pos, skillID);
				}
			}
			break;
		// 排行榜
		case 52:
			topListtype = in.decodeByte();
			topListCount = in.decodeByte();
			// With zero rows nothing more is read, so the rank and the type-specific fields keep
			// their earlier values.
			if (topListCount > 0)
			{
				topListInfos = new TopListInfos[topListCount];
				for (int i = 0; i < topListCount; i++)
				{
					topListInfos[i] = new TopListInfos(topListtype, in);
				}

				topListrank = in.decodeShort();
				// The value after the rank depends on the ranking type: an int for 0 and 1, a
				// short for 2 and 3, and a string plus an int for 4 and 5. Other types read
				// nothing more.
				if (topListtype == 0)
				{ // 等级
					topListlevel = in.decodeInt();
				}
				else if (topListtype == 1)
				{ // 金钱
					topListmoney = in.decodeInt();
				}
				else if (topListtype == 2)
				{// 摧毁据点
					topListkillBund = in.decodeShort();
				}
				else if (topListtype == 3)
				{// 击败敌对阵营
					topListkillEnemy = in.decodeShort();
				}
				else if (topListtype == 4)
				{// 荣誉，头衔
					topListtitle = in.decodeString();
					topListcredit = in.decodeInt();
				}
				else if (topListtype == 5)
				{// 门派，名望
					topListname = in.decodeString();
					topListrepute = in.decodeInt();
				}
			}
			topListEnable = true;
			break;
		// 战斗中其它玩家状态查询结果
		case 54:
			playerStatusCheckString = in.decodeString();
			playerStatusCheckEnable = true;
			break;
		case 56:
			hangvalue = in.decodeString();
			hangcontent = in.decodeString();
			hangEnable = true;
			break;
		// 用户自定义信息
		case 64:
			userDefinedOption = option;
			userDefinedDes = in.decodeString();
			userDefinedEnable = true;
			break;
		// 查询定时通知
		case 65:
			noticeTime = in.decodeInt();
			noticeEnable = true;
			break;
		// 确认复活
		case 67:
			rebornTime = in.decodeInt();
			// A remaining time of 0 means the hero revives now: HP and MP are refilled, the death
			// state and the UserController timer fields are reset, and HeroDieInWar.cancel is set.
			// Any other value is only stored.
			if (rebornTime == 0)
			{
				// 自己复活
				RoleHero roleHero = RoleContainer.getIns().getHero();
				roleHero.restoreFullHpMp();
				roleHero.setDie(false);
				UserController.getInstance().timeCount = 0;
				UserController.getInstance().st = 0;
				UserController.getInstance().max = 0;
				UserController.getInstance().setNotetime(false);
				HeroDieInWar.cancel = true;
			}
			break;
		// 通用战功排行查询
		case 69:
			wrestlerank = in.decodeShort();
			wrestlewin = in.decodeInt();
			totalcount = in.decodeShort();
			pagecount = in.decodeByte();
			// All five arrays are reallocated for each page, so the rows of the previous page are
			// dropped.
			wrestleids = new int[pagecount];
			wrestlenames = new String[pagecount];
			wrestleprofs = new byte[pagecount];
			wrestleraces = new byte[pagecount];
			wrestlewins = new int[pagecount];
			for (int i = 0; i < pagecount; i++)
			{
				wrestleids[i] = in.decodeInt();
				wrestlenames[i] = in.decodeString();
				wrestleprofs[i] = in.decodeByte();
				wrestleraces[i] = in.decodeByte();
				wrestlewins[i] = in.decodeInt();
			}
			wrestleTopListEnable = true;
			break;
		// 战斗中其它玩家状态查询
		case 41:
			playerStatusBattleCount = in.decodeByte();
			playerStatusBattleNums = new byte[playerStatusBattleCount];
			playerStatusBattleNames = new String[playerStatusBattleCount];
			playerStatusBattleValues = new String[playerStatusBattleCount];
			playerStatusBattleDos = new byte[playerStatusBattleCount];
			// i is declared here in the switch scope and reused by the loops below, including the
			// one in case 49.
			int i = 0;
			for (i = 0; i < playerStatusBattleCount; i++)
			{
				playerStatusBattleNums[i] = in.decodeByte();
				playerStatusBattleNames[i] = in.decodeString();
				playerStatusBattleValues[i] = in.decodeString();
				playerStatusBattleDos[i] = in.decodeByte();
			}
			playerStatusAssistantCount = in.decodeByte();
			playerStatusAssistantNums = new byte[playerStatusAssistantCount];
			playerStatusAssistantNames = new String[playerStatusAssistantCount];
			playerStatusAssistantValues = new String[playerStatusAssistantCount];
			playerStatusAssistantDos = new byte[playerStatusAssistantCount];
			for (i = 0; i < playerStatusAssistantCount; i++)
			{
				playerStatusAssistantNums[i] = in.decodeByte();
				playerStatusAssistantNames[i] = in.decodeString();
				playerStatusAssistantValues[i] = in.decodeString();
				playerStatusAssistantDos[i] = in.decodeByte();
			}
			playerStatusEnable = true;
			break;
		case 49:
			// The fields are read in a fixed order: the race, a game text, exactly two race texts,
			// then four more texts. The Guide is built from them before the main and game states
			// are switched.
			byte race = in.decodeByte();
			String gameDesc = in.decodeString();
			String[] raceDesc = new String[2];
			for (i = 0; i < 2; i++)
			{
				raceDesc[i] = in.decodeString();
			}
			String playerDesc = in.decodeString();
			String profDesc = in.decodeString();
			String desc = in.decodeString();
			String guideDesc = in.decodeString();
			guide = new Guide(race, gameDesc, raceDesc, playerDesc, profDesc,
					desc, guideDesc);
			race = 0;
			MainController.changeMainState((byte) 1, race);
			GameController.getInstance().changeState((byte) 2, (byte) 0);
			break;
		}
	}

	/**
	 * 新手教程完成
	 */
	public void reqPlayerGuideOver()
	{
		Packet p = new Packet();
		p.setType(50);
		send(p);
	}

	/**
	 * 角色自动战斗设置
	 */
	public void reqAutoFight(byte option, byte skillCount, byte[] position,
			short[] skillID)
	{
		Packet p = new Packet();
		p.setOption(option);
		p.setType(36);
		if (option == 0)
		{
			// The body holds one count byte, plus one byte per position and two per skill id, e.g.
			// 3 skills give 1 + 3 + 6 = 10 bytes. The loop runs skillCount times and indexes both
			// arrays, so each must have at least that many entries.
			int length = 1;
			if (position != null)
				length += position.length;
			if (skillID != null)
				length += skillID.length * 2;
			byte[] data = new byte[length];
			p.setBody(data);
			p.enter(skillCount);
			for (int i = 0; i < skillCount; i++)
			{
				p.enter(position[i]);
				p.enter(skillID[i]);
			}
		}
		send(p);
	}

	/**
	 * 帮助列表
	 */
	public void reqHelp()
	{
		Packet out = new Packet();
		out.setType(32);
		send(out);
	}

	/**
	 * 请求加点
	 */
	public void reqPlusPoint(short str, short dex, short eng, short vit)
	{
		Packet out = new Packet();
		out.setType(2);
		// Eight bytes fit the four shorts written next, in parameter order.
		out.setBody(new byte[8]);
		out.enter(str);
		out.enter(dex);
		out.enter(eng);
		out.enter(vit);
		send(out);
	}

	/**
	 * 退点
	 */
	public void reqMinusPoint()
	{
		Packet out = new Packet();
		out.setType(4);
		send(out);
	}

	/**
	 * 查看玩家信息
	 */
	public void reqPlayerDetail(int playerid, byte option)
	{
		Packet out = new Packet();
		out.setType(6);
		out.setOption(option);
		// Four bytes hold the player id int; the option travels in the packet header.
		out.setBody(new byte[4]);
		out.enter(playerid);
		send(out);
	}

	/**
	 * 设置设置
	 */
	public void reqSetSetting(int step)
	{
		Packet out = new Packet();
		// step chooses the packet type (0 gives 8, 1 gives 16, 2 gives 18), and Setting.write then
		// fills the 20-byte body for that same step.
		if (step == 0)
		{
			out.setType(8);
		}
		else if (step == 1)
		{
			out.setType(16);
		}
		else if (step == 2)
		{
			out.setType(18);
		}
		out.setBody(new byte[20]);
		Setting.write(out, step);
		send(out);
	}

	/**
	 * 状态
	 */
	public void reqStatus()
	{
		Packet out = new Packet();
		out.setType(40);
		send(out);

	}

	/**
	 * 请求帮助详细信息
	 */
	public void reqHelpDetail(int helpid)
	{
		Packet out = new Packet();
		out.setType(546);
		out.setBody(new byte[4]);
		out.enter(helpid);
		send(out);
	}

	/**
	 * Reads count nodes, each as an id, a name and a child flag. A node whose flag is 1 has its
	 * subtree read immediately after it, depth first, before its next sibling. Top-level nodes go
	 * to the view and nested ones to their parent node.
	 */
	private void resHelp(Packet in, TreeView treeView, TreeNode treeNode)
	{
		byte count = in.decodeByte();
		for (int i = 0; i < count; i++)
		{
			int id = in.decodeInt();
			String name = in.decodeString();
			byte childs = in.decodeByte();
			TreeNode node = new TreeNode(name, false, id, childs);
			if (treeView != null)
				treeView.addChild(node);
			else if (treeNode != null)
				treeNode.addChild(node);
			if (childs == 1)
				resHelp(in, null, node);
		}
	}

	/**
	 * 请求排行榜
	 */
	public void reqTopList(byte option)
	{
		Packet out = new Packet();
		out.setOption(option);
		out.setType(51);
		send(out);
	}

	/**
	 * 请求其它玩家排行榜
	 */
	public void reqOtherTopList(byte selected, byte option, short beginindex,
			byte pagecount)
	{
		Packet out = new Packet();
		// The selected value travels as the header option, followed in the body by option, start
		// index and page count.
		out.setOption(selected);
		out.enter(option);
		out.enter(beginindex);
		out.enter(pagecount);
		out.setType(68);
		send(out);
	}

	public void reqNotice()
	{
		send(new Packet(66));
	}

	/**
	 * 获取排行榜条目
	 */
	public TopListInfos getToplistInfo(int index)
	{
		// Indexes topListInfos directly, so it relies on a ranking having been received and not
		// yet cleared by clean.
		return topListInfos[index];
	}

	public void clean()
	{
		topListInfos = null;
	}

	/**
	 * 自定义战斗信息
	 */
	public void reqUserDefinedBattleChat(byte id, String titile, String content)
	{
		Packet out = new Packet();
		// The body is the id byte followed by the title and content strings.
		out.setType(569);
		out.enter(id);
		out.enter(titile);
		out.enter(content);
		send(out);
	}

	/**
	 * 查询挂机玩家摆摊信息
	 */
	public void reqHang()
	{
		Packet out = new Packet();
		out.setType(55);
		send(out);
	}

	/**
	 * 战斗中其它玩家状态查询
	 * 
	 * @param type
	 *            查询类型
	 * @param id
	 *            执行查询意义编码
	 */
	public void reqStatusCheck(byte type, byte id)
	{
		Packet out = new Packet();
		out.setType(53);
		out.enter(type);
		out.enter(id);
		send(out);
	}

	/**
	 * 获得新手指导
	 */
	public Guide getGuide()
	{
		return guide;
	}

	/**
	 * Replaces the guide that case 49 of parse creates.
	 */
	public void setGuide(Guide guide)
	{
		this.guide = guide;
	}
}
