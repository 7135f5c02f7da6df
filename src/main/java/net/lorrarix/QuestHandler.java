/*
 * Client side of the quest protocol. Request methods build outgoing packets, each with a type code
 * and usually a fixed-size body. `parse` decodes incoming replies by type, stores the result in
 * public fields and sets the matching Enable flag once a reply has been handled. Several replies
 * also update shared singletons: `QuestStack` for the player's own quests, and the `MapLayout`
 * elements for the quest markers shown on NPCs. The NPC quest list is held privately and read
 * through the index and id helpers at the end.
 */
package net.lorrarix;

import data.map.Elements;
import data.map.MapLayout;
import data.map.NpcShow;
import data.quest.AcceptResult;
import data.quest.MyQuestDetail;
import data.quest.MyQuestInfo;
import data.quest.NpcQuestDetail;
import data.quest.NpcQuestInfo;
import data.quest.QuestResult;
import data.quest.QuestStack;

import game.message.HeroMessage;

import net.ConnPool;
import net.Packet;

import tool.ArrayList;

/**
 * 任务请求处理类
 */
public class QuestHandler extends Handler {
	/**
	 * Each xxxOption field keeps the option byte of its reply. `parse` decodes the payload only
	 * when the option is 0, but sets the Enable flag either way, so a reader should check the
	 * option before using the data fields.
	 */
	public byte viewMyListOption;
	public byte viewMyListKindCount;
	public QuestStack viewMyListKinds;
	public boolean viewMyListEnable;

	public byte viewMyDetailOption;
	public MyQuestDetail viewMyDetailQuest;
	public boolean viewMyDetailEnable;

	public byte viewNpcListOption;
	/**
	 * Created by reply 5 and refilled by reply 35. It stays null until a reply 5 with option 0
	 * arrives, and case 35 and the accessors below depend on that having happened.
	 */
	private ArrayList viewNpcListQuests;
	public boolean viewNpcListEnable;

	public byte viewNpcDetailOption;
	public NpcQuestDetail viewNpcDetailQuest;
	public boolean viewNpcDetailEnable;

	public AcceptResult acceptResult;
	public boolean acceptEnable;

	public byte discardOption;
	public byte discardUpdate;
	public boolean discardEnable;

	public byte submitOption;
	public QuestResult submitQuest;
	public boolean submitEnable;

	public Packet questNotice;

	public byte itemQuestDetailOption;
	public byte itemQuestDetailKind;
	public NpcQuestDetail itemQuestDetailInfo;
	public String itemQuestErrorDesc;
	public boolean itemQuestDetailEnable;

	public String acceptItemQuestDesc;
	public AcceptResult acceptItemQuestResult;
	public boolean acceptItemQuestEnable;

	public QuestHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	/**
	 * @param in
	 */
	@Override
	public void parse(Packet in) {
		byte option = in.getOption();

		// Only the low 8 bits of the type select the case.
		switch (in.getType() & 0xff) {
			case 1 : { // 查看我的任务列表
				viewMyListOption = option;
				if (option == 0) { // 消息类型
					new QuestStack(in);
				}
				viewMyListEnable = true;
				break;
			}

			case 3 : { // 查看我的任务详情
				viewMyDetailOption = option;
				if (option == 0) { // 消息类型
					viewMyDetailQuest = new MyQuestDetail(in);
				}
				viewMyDetailEnable = true;
				break;
			}

			case 5 : { // 查看NPC任务列表
				viewNpcListOption = option;
				if (option == 0) { // 消息类型
					byte icount = in.decodeByte();
					// A new list replaces any previous one. The count byte gives how many
					// NpcQuestInfo records follow, and a count of 0 or less leaves the list empty.
					viewNpcListQuests = new ArrayList(5, 1);
					for (int i = 0; i < icount; i++) {
						viewNpcListQuests.addElement(new NpcQuestInfo(in));
					}
				}
				viewNpcListEnable = true;
				break;
			}

			case 7 : { // 查看NPC任务详情
				viewNpcDetailOption = option;
				if (option == 0) { // 消息类型
					viewNpcDetailQuest = new NpcQuestDetail(in);
				}
				viewNpcDetailEnable = true;
				break;
			}

			case 9 : { // 接受任务
				acceptResult = new AcceptResult(in);
				acceptEnable = true;
				break;
			}

			case 21 : { // 放弃任务
				discardOption = option;
				// 是否返回最新任务信息，1表示返回，0表示不返回
				discardUpdate = in.decodeByte();
				// Only when the server signals that updated info follows is a kind byte and one
				// quest record read.
				if (discardUpdate == 1) {
					byte kind = in.decodeByte();
					// 删除已有任务信息
					if (kind == 0) {
						QuestStack.getInstance().getKind(kind).removeAll();
					}
					// For kind 0 the list was just emptied, so it ends up holding only this
					// record. For any other kind the record is appended to what is already stored.
					QuestStack.getInstance().getKind(kind).addQuest(
							new MyQuestInfo(in, kind));
				}
				discardEnable = true;
				break;
			}

			case 23 : { // 提交任务
				submitOption = option;
				submitQuest = new QuestResult(in);
				submitEnable = true;
				break;
			}

			case 25 : { // 任务提示
				// The packet is stored as it is; none of its contents are read in `parse`.
				questNotice = in;
				break;
			}

			case 33 : { // 刷新NPC任务状态
				Elements elements = MapLayout.getInstance().getElements();
				// Every NPC on the current map is first reset to tip 3, so an NPC not listed in
				// this reply keeps that value. Each listed position then gets the tip sent by the
				// server.
				for (int i = 0; i < elements.getNpcNum(); i++) {
					elements.getNpcShows()[i].setTip((byte) 3);
				}
				byte npcnum = in.decodeByte(); // NPC个数
				for (int i = 0; i < npcnum; i++) {
					byte npcx = in.decodeByte(); // 获取所在地图的位置
					byte npcy = in.decodeByte();
					byte tip = in.decodeByte(); // 任务提示
					NpcShow ns = elements.getNpcShow(npcx, npcy);
					// Positions with no NPC are skipped, but their three bytes have already been
					// read, so the following entries stay aligned.
					if (ns != null) {
						ns.setTip(tip);
					}
				}
				break;
			}

			case 35 : { // 任务列表能够接的任务刷新
				// Relies on an earlier reply 5 having created the list.
				viewNpcListQuests.removeAllElements();
				byte addcount = in.decodeByte();
				for (int i = 0; i < addcount; i++) {
					NpcQuestInfo nqi = new NpcQuestInfo(in);
					viewNpcListQuests.addElement(nqi);
				}
				break;
			}
			case 37 : { // 任务列表信息更新
				byte addCount = in.decodeByte();
				// Each entry carries its own kind byte, so one reply can update several kinds. A
				// kind-0 entry clears that kind first, so with two kind-0 entries A then B, only B
				// remains.
				for (byte i = 0; i < addCount; i++) {
					byte kind = in.decodeByte();
					// 删除已有任务信息
					if (kind == 0) {
						QuestStack.getInstance().getKind(kind).removeAll();
					}
					QuestStack.getInstance().getKind(kind).addQuest(
							new MyQuestInfo(in, kind));
				}
				break;
			}
			case 17 : { // 查看物品任务详情
				itemQuestDetailOption = in.getOption();
				// Option 0 carries a kind byte and the detail. A positive option carries an error
				// text, and a negative option has no payload. The flag is set in all three cases.
				if (itemQuestDetailOption == 0) {
					itemQuestDetailKind = in.decodeByte();
					itemQuestDetailInfo = new NpcQuestDetail(in);
				} else if (itemQuestDetailOption > 0) {
					itemQuestErrorDesc = in.decodeString();
				}
				itemQuestDetailEnable = true;
				break;
			}
			case 19 : { // 接受物品任务
				// The description string comes before the accept result on the wire.
				acceptItemQuestDesc = in.decodeString();
				acceptItemQuestResult = new AcceptResult(in);
				acceptItemQuestEnable = true;
				break;
			}
		}
	}

	/**
	 * 请求接受物品任务
	 * 
	 * @param itemkey
	 *            物品key
	 */
	public void reqAcceptItemQuest(short itemkey) {
		Packet out = new Packet();
		out.setType(18);
		out.enter(itemkey);
		send(out);
	}

	/**
	 * 请求查看物品任务详情
	 * 
	 * @param itemkey
	 *            物品key
	 */
	public void reqItemQuestDetail(short itemkey) {
		Packet out = new Packet();
		out.setType(16);
		out.enter(itemkey);
		send(out);
	}

	/**
	 * 解析任务消息提示
	 * 
	 * @param option
	 * @param in
	 */
	public void parseQuestNotice(byte option, Packet in) {
		byte showMessage = in.decodeByte();
		byte questNum = in.decodeByte();
		// A negative count gives an empty array, and the loop does not run.
		String[] msgs = new String[questNum < 0 ? 0 : questNum];
		for (int i = 0; i < questNum; i++) {
			byte kindId = in.decodeByte();
			int questId = in.decodeInt();
			String questName = in.decodeString();
			byte questState = in.decodeByte();
			// 如果有数据
			if (QuestStack.getInstance().getQuest(kindId, questId) != null) {
				// 更新任务信息
				QuestStack.getInstance().getQuest(kindId, questId)
						.upDate(questState);

				StringBuffer sb;
				// State 0 carries progress (current count, needed count and a name), which is
				// stored on the quest's status. For example, quest X at 3 of 10 yields the line
				// 【X】3/10.
				if (questState == 0) {

					short curNum = in.decodeShort();
					short needNum = in.decodeShort();
					String name = in.decodeString();

					QuestStack.getInstance().getQuest(kindId, questId).questStatus
							.upDate(curNum, needNum, name);

					sb = new StringBuffer();
					sb.append("【").append(questName).append("】");
					sb.append(curNum).append("/").append(needNum);
					msgs[i] = sb.toString();

				} else if (questState == 3) {

					sb = new StringBuffer();
					sb.append("【").append(questName).append("】");
					sb.append("失败了");
					msgs[i] = sb.toString();

				} else if (questState == 1) {

					sb = new StringBuffer();
					sb.append("【").append(questName).append("】");
					sb.append("(完成)");
					msgs[i] = sb.toString();

				}
			}
		}
		// The array, null slots included, goes to `HeroMessage` only when the leading flag byte is
		// non-zero. The `QuestStack` updates above happen regardless.
		if (showMessage != 0) {
			HeroMessage.getInstance().add(msgs);
		}
	}

	/**
	 * 请求提交任务
	 * 
	 * @param npcx
	 *            任务所在NPC的位置X
	 * @param npcy
	 *            任务所在NPC的位置Y
	 * @param questid
	 *            任务ID
	 */
	public void reqSubmit(byte npcx, byte npcy, int questid) {
		Packet out = new Packet();
		out.setType(22);
		// Six bytes: one each for the two NPC coordinates plus four for the int quest id.
		out.setBody(new byte[6]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(questid);
		send(out);
	}

	/**
	 * 请求放弃任务
	 * 
	 * @param kindid
	 *            任务所属类型
	 * @param questid
	 */
	public void reqDiscard(byte kindid, int questid) {
		Packet out = new Packet();
		out.setType(20);
		out.setBody(new byte[6]);
		out.enter(kindid);
		out.enter(questid);
		send(out);
	}

	/**
	 * 请求接收任务
	 * 
	 * @param npcx
	 *            任务所在NPC的位置X
	 * @param npcy
	 *            任务所在NPC的位置Y
	 * @param questid
	 */
	public void reqAccept(byte npcx, byte npcy, int questid) {
		Packet out = new Packet();
		out.setType(8);
		out.setBody(new byte[6]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(questid);
		send(out);
	}

	/**
	 * 请求查看NPC任务的详情
	 * 
	 * @param npcx
	 *            NPC的X
	 * @param npcy
	 *            NPC的Y
	 * @param questid
	 *            任务的ID
	 */
	public void reqViewNpcDetail(byte npcx, byte npcy, int questid) {
		Packet out = new Packet();
		out.setType(6);
		out.setBody(new byte[6]);
		out.enter(npcx);
		out.enter(npcy);
		out.enter(questid);
		send(out);
	}

	/**
	 * 请求查看NPC任务的列表
	 * 
	 * @param npcx
	 *            NPC的X
	 * @param npcy
	 *            NPC的Y
	 */
	public void reqViewNpcList(byte npcx, byte npcy) {
		Packet out = new Packet();
		out.setType(4);
		out.setBody(new byte[5]);
		out.enter(npcx);
		out.enter(npcy);
		send(out);
	}

	/**
	 * 请求查看我的任务详情
	 * 
	 * @param kind
	 *            任务分类
	 * @param questid
	 *            任务的ID
	 */
	public void reqViewMyDetail(byte kind, int questid) {
		Packet out = new Packet();
		out.setType(2);
		// Five bytes: one for the kind and four for the int quest id.
		out.setBody(new byte[5]);
		out.enter(kind);
		out.enter(questid);
		send(out);
	}

	/**
	 * 请求查看我的任务列表
	 */
	public void reqViewMyList() {
		Packet out = new Packet();
		// No body is set, so the request carries only its type.
		out.setType(0);
		send(out);
	}

	public int getNpcListQuestsCount() {
		return viewNpcListQuests.size();
	}

	public NpcQuestInfo getNpcListQuestInfo(int index) {
		return (NpcQuestInfo) viewNpcListQuests.elementAt(index);
	}

	/**
	 * Linear search that returns the first entry with the id, or null when none matches.
	 */
	public NpcQuestInfo getNpcListQuestInfoByID(int questid) {
		for (int i = 0; i < viewNpcListQuests.size(); i++) {
			NpcQuestInfo nqi = getNpcListQuestInfo(i);
			if (nqi.questid == questid) {
				return nqi;
			}
		}
		return null;
	}

	/**
	 * Removes only the first matching entry. The break ends the loop right after the removal
	 * shifts the later indices down.
	 */
	public void deleteNpcListQuest(int questid) {
		for (int i = 0; i < viewNpcListQuests.size(); i++) {
			NpcQuestInfo nqi = getNpcListQuestInfo(i);
			if (nqi.questid == questid) {
				viewNpcListQuests.removeElementAt(i);
				break;
			}
		}
	}
}
