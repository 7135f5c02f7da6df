/*
 * Handles the client side of map traffic. parse dispatches on the packet type, decodes fields in
 * fixed wire order into public fields, and sets a matching *Enable flag that other code can poll.
 * The req* methods build outgoing packets, and most of their type codes sit one below a case that
 * parse handles. Incoming data also goes straight into shared singletons such as GameController,
 * MapLayout, RoleContainer, BagItems, DoingManager and the message queues. Because decoding is
 * strictly sequential, reads within a case must keep the order the packet was written in.
 */
package net.lorrarix;

import data.item.BagItems;
import data.item.ItemValue;
import data.item.MoneyItem;
import data.map.MapLayout;
import data.map.MapProp;
import data.map.MonsterValueProxy;
import data.map.Position;
import data.mirror.MapPlayer;
import data.mirror.PlayerShow;
import data.team.TeamPlayers;

import game.DoingManager;
import game.GameController;
import game.InteractiveTip;
import game.RoleContainer;
import game.events.EventManager;
import game.message.HeroMessage;
import game.message.TopMessage;
import game.role.AI.AiRoutes;
import game.role.MirrorRole;
import game.role.MonsterRole;
import game.role.RoleHero;
import game.world.MirrorPlayerDoing;

import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.Packet;

import resource.animi.HeroAnimi;

import tool.MultiText;
import tool.Util;

/**
 * Results of each reply stay in public fields until the next reply of the same type overwrites
 * them.
 */
public class MapHandler extends Handler {

	/**
	 * Set after every type-1 reply, whether it succeeded or failed; changeMapOption 0 means
	 * success and anything else means changeMapError holds the reason.
	 */
	public boolean changeMapEnable = false;
	public byte changeMapOption = -1;
	public short changeMapID = -1;
	public byte changeMapDirection;
	public String changeMapDescName;
	public String changeMapName;
	public String changeMapError;
	public String changeMapHelp;
	public byte changeMapRace;
	public byte changeMapType;
	public byte changeFBMapType;
	public int changeMapChestRefresh;
	public Image changeMapImgMapName;
	/**
	 * Stays null until the first successful map change.
	 */
	public Position changeMapPosition = null;
	public MoneyItem pickupMoneyItem;

	public MapPlayer[] mapPlayers;
	public short mapPlayersCount;
	public byte mapPlayersOption;
	public String[] mapPlayersFactionName;

	public byte pickupOption;
	public boolean pickupEnable = false;
	public byte chestInfoOption;
	public boolean chestInfoEnable = false;
	public byte chestInfoItemCount;
	public ItemValue[] chestInfoItems;

	public byte openChestOption;
	public boolean openChestEnable = false;
	public int money;
	public byte openChestItemCount;
	public byte[] openChestItemIndex;
	public ItemValue[] openChestItems;
	public String stringtip;

	public boolean mapPlayersEnable = false;
	public boolean playerShowsEnable = false;

	public MapProp mapPropValue;
	public String mapPropError;
	public byte mapPropOption;
	public boolean mapPropEnable = false;
	public byte needcarry;
	
	public String mapDetailDesc;
	public boolean mapDetailEnable;
	
	public byte flushOption;
	public boolean flushEnable;

	public byte changeFBOption = -1;
	public boolean changeFBEnable;

	/**
	 * Holds the raw, undecoded packet; parseWrestleNotice reads its body later.
	 */
	public Packet wrestleNotice;// 混战信息
	
	public short count;
	public String[] names;
	public int[] lowLevs;
	public int[] highLevs;
	public byte[] remains;
	public boolean fbStatusEnable;

	public boolean checkRoadEnable;
	public short e_x;
	public short e_y;
	
	public byte mapManorCount;
	public short mapManorID[];
	public byte mapManorRace[];
	public MultiText mapManorName[];
	
	/**
	 * Parallel to openChestItems, where 1 means the slot at the same index carries an item.
	 */
	public byte[] ishaveitemvalue;

	public MapHandler(int procotolType) {
		super(procotolType);
		// Registers this handler with ConnPool as soon as it is built.
		ConnPool.register(this);
	}

	@Override
	public void parse(Packet in) {
		byte option = in.getOption();
		// Masking keeps only the low eight bits, so type codes are compared as unsigned values
		// from 0 to 255.
		switch (0xFF & in.getType()) {
		case 1: {
			changeMapOption = option;
			// Option 0 carries the full new-map payload; any other value carries only an error
			// string.
			if (option == 0) {
				// change
				if (GameController.getInstance().getCurrentFlag() != 0
						&& GameController.getInstance().getCurrentFlag() != 3
						&& GameController.getInstance().isInitiativeParseMap()) {

					
					// The state switches to 0 with load option 1 in two cases: when a parse was
					// initiated from a flag other than 0 or 3, or when the flag is already 0 with
					// load option 1. Otherwise the state is left unchanged.
					GameController.getInstance().changeState((byte) 0);
					GameController.getInstance().setLoadOption((byte) 1);
				} else if (GameController.getInstance().getCurrentFlag() == 0
						&& GameController.getInstance().getLoadOption() == 1) {
					GameController.getInstance().changeState((byte) 0);
					GameController.getInstance().setLoadOption((byte) 1);
				}
				EventManager.getInstance().clean();
				InteractiveTip.getInstance().remove((byte) 3);
				HeroMessage.setSHOWMODE(true);
				// Wire order is x and y as shorts, then a direction byte, a map id short, three
				// strings, three bytes for race, type and FB type, and an int for chest refresh.
				changeMapPosition = new Position();
				changeMapPosition.x = in.decodeShort();
				changeMapPosition.y = in.decodeShort();
				changeMapDirection = in.decodeByte();
				changeMapID = in.decodeShort();
				changeMapDescName = in.decodeString();
				MapLayout.getInstance().setMapDescName(changeMapDescName);
				changeMapName = in.decodeString();
				changeMapHelp = in.decodeString();
				changeMapRace = in.decodeByte();
				changeMapType = in.decodeByte();
				changeFBMapType = in.decodeByte();
				changeMapChestRefresh = in.decodeInt();
				// The name image is length-prefixed, and a length of zero or less means no image
				// is sent.
				short imglength = in.decodeShort();
				if (imglength > 0) {
					byte[] imgbytes = in.decodeBytes(imglength);
					changeMapImgMapName = Image.createImage(imgbytes, 0, imglength);
				} else {
					changeMapImgMapName = null;
				}
				// change map
				MapLayout.getInstance().getElements().read(in);
				// A pending reborn flag from the battle handler is cleared here, and the hero is
				// revived on arrival.
				if (ConnPool.getBattleHandler().heroRebornEnable) {
					ConnPool.getBattleHandler().heroRebornEnable = false;
					RoleContainer.getIns().getHero().restoreFullHpMp();//补满HP MP
					RoleContainer.getIns().getHero().setDie(false);
					
				}
			} else {// error
				changeMapError = in.decodeString();
			}
			changeMapEnable = true;
			break;
		}

		case 5: {
			pickupOption = option;
			if (option == 0) {
				pickupMoneyItem = MoneyItem.read(in);
				// The item is added to the bag only when the exist flag is 1.
				if (pickupMoneyItem.getItemExist() == 1)
					BagItems.getInstance().put(pickupMoneyItem.getItem());
			}
			pickupEnable = true;
			break;
		}
		// 地图上的刷新
		case 7: {
			byte x = in.decodeByte();
			byte y = in.decodeByte();
			if (option == 0) {
				int monsterID = in.decodeInt();
				short respawnedtime = in.decodeShort();
					// Option 0 is a respawn. If the monster at the cell has the same id, it is
					// reborn at once with the given time. A different id is queued as a
					// MonsterValueProxy, and an empty cell is ignored.
					MonsterRole monster = RoleContainer.getIns()
							.getMonsterRoleAt(x, y);
					if (monster != null) {
						if (monster.getMonsterID() == monsterID) {
							/**
							 * 即时刷怪的情况
							 */
							monster.reborn(respawnedtime);
						} else {
							MonsterValueProxy mvp = new MonsterValueProxy(monsterID,
									monster, respawnedtime);
							DoingManager.getInstance().put(mvp);
						}

					}
				
			} else if (option == 1) {// 更改地图元素
				// Option 1 only changes whether the map element at the cell can be acted on.
				byte canAction = in.decodeByte();
				MapLayout.getInstance().getElements().getMapItem(x, y)
						.setCanAction(canAction);
			} else if (option == 2) {// 死去
				MonsterRole monster = RoleContainer.getIns().getMonsterRoleAt(x,
						y);
				// Option 2 is ignored when no monster is loaded at the cell.
				if (monster != null) {
					// Besides deleting it, the monster is hidden and marked as non-existent.
					monster.delete();
					monster.setShow(false);
					monster.setExist(false);
				}

			}
			break;
		}
		case 9: {
			chestInfoOption = option;
			if (chestInfoOption == 0) {
				chestInfoItemCount = in.decodeByte();
				// The count is a signed byte and sizes the array directly.
				chestInfoItems = new ItemValue[chestInfoItemCount];
				for (int i = 0; i < chestInfoItemCount; i++) {
				chestInfoItems[i] = ItemValue.read(in);
				}
			}
			chestInfoEnable = true;
			break;
		}
		case 17: {
			openChestOption = option;
			if (openChestOption == 0) {
				money = in.decodeInt();
				openChestItemCount = in.decodeByte();
				// All three arrays are indexed alike. An item entry is filled, and added to the
				// bag at once, only when its flag is 1, so the other entries stay null.
				openChestItemIndex = new byte[openChestItemCount];
				ishaveitemvalue = new byte[openChestItemCount];
				openChestItems = new ItemValue[openChestItemCount];
				for (int i = 0; i < openChestItemCount; i++) {
					openChestItemIndex[i] = in.decodeByte();
					ishaveitemvalue[i] = in.decodeByte();
					if (ishaveitemvalue[i] == 1) {
						openChestItems[i] = ItemValue.read(in);
						BagItems.getInstance().put(openChestItems[i]);
					}

				}
			} else {
				// fail
				stringtip = in.decodeString();
			}
			openChestEnable = true;
			break;
		}
		case 19: {
			// A batch refresh of num triples, each holding x, y and canaction for one map element.
			byte num = in.decodeByte();
			for (byte i = 0; i < num; i++) {
				byte itemx = in.decodeByte();
				byte itemy = in.decodeByte();
				byte canaction = in.decodeByte();
				MapLayout.getInstance().getElements().getMapItem(itemx, itemy)
						.refresh(canaction);
			}
			break;
		}
		case 21: {
			resMapPlayers(in.getOption(), in);
			break;
		}
		case 23: {
			resPlayerShows(in.getOption(), in);
			break;
		}
		case 25: {// 地图道具
			mapPropOption = in.getOption();
			if (mapPropOption == 0) {
				// On success, a needcarry byte precedes the MapProp data.
				needcarry = in.decodeByte();
				mapPropValue = new MapProp(in);
			} else {
				mapPropError = in.decodeString();
			}
			mapPropEnable = true;
			break;
		}
		case 33:{
			mapDetailDesc = in.decodeString();
			mapDetailEnable = true;
		}
		break;
		case 35:{				
			// flushEnable is set for every outcome, and only option 0 posts the reset notice.
			flushOption = option;
			flushEnable = true;
			if(option == 0)
				TopMessage.getInstance().add("所有副本已被重置");
		}
		break;
		
		case 37: {
			changeFBOption = in.getOption();
			if (changeFBOption == 0) {// 成功				
				// The FB mode byte is stored on the hero. Non-captain team members see a notice
				// naming the mode, coloured 0xFFFF when it is 0 and 0xD60093 otherwise.
				RoleContainer.getIns().getHero().getAbility().FB = in.decodeByte();
				if(!TeamPlayers.getInstance().isCaptain()) {
					StringBuffer sb = new StringBuffer();
					sb.append("当前副本模式为");
					String tmp = (RoleContainer.getIns().getHero().getAbility().FB == 0)?"普通":"英雄";
					sb.append(MultiText.getColorString(((RoleContainer.getIns().getHero().getAbility().FB == 0)?0xFFFF:0xD60093), tmp));
					TopMessage.getInstance().add(sb.toString());
				}
			}
			changeFBEnable = true;
			break;
		}
		case 39:{
			// Exit-map data is decoded entirely by the map elements.
			MapLayout.getInstance().getElements().readExitMap(in);
		}
		break;
		case 41:{
			// Nothing is decoded here; the packet is kept whole for parseWrestleNotice.
			wrestleNotice = in;
		}
		break;
		case 49:{
			e_x = in.decodeShort();
			e_y = in.decodeShort();
			checkRoadEnable = true;
		}
		break;
		case 51:{
			 // The count is a short and sizes four arrays that share one index per entry.
			 count = in.decodeShort();			
			names = new String[count];
			lowLevs = new int[count];
			highLevs = new int[count];
			remains = new byte[count];			
			for(int i = 0; i < count; i++){
				names[i] = in.decodeString();
				lowLevs[i] = in.decodeInt();
				highLevs[i] = in.decodeInt();				
				remains[i] = in.decodeByte();
			}
			fbStatusEnable = true;
		}
		break;
		case 53:{
			// The manor arrays share one index. Names are parsed into MultiText using Util.MyFont
			// and a width of 1000.
			mapManorCount = in.decodeByte();
			mapManorID = new short[mapManorCount];
			mapManorRace = new byte[mapManorCount];
			mapManorName = new MultiText[mapManorCount];
			
			for(int i=0;i<mapManorCount;i++){
				mapManorID[i] = in.decodeShort();
				mapManorRace[i] = in.decodeByte();
				String manorname = in.decodeString();
				mapManorName[i] = MultiText.parse(manorname, Util.MyFont, 1000);
				
			}
		}
		break;
		default:
			break;
		}

	}
	
	/**
	 * Linear search over the last manor list, returning -1 when the id is absent.
	 */
	public byte getMapManorRace(short mapid) {
		for(int i=0;i<mapManorCount;i++){
			if(mapManorID[i] == mapid)
				return mapManorRace[i];
		}
		return -1;
	}
	
	/**
	 * For example, if id 12 is present only with race 3, the loop skips it and the method returns
	 * null.
	 */
	public MultiText getMapManorName(short mapid) {
		for(int i=0;i<mapManorCount;i++){
			// race 3 manors have no displayed name
			if(mapManorRace[i] == 3)
				continue;
			if(mapManorID[i] == mapid)
				return mapManorName[i];
		}
		return null;
	}

	/**
	 * No body is sent; the reply fills the arrays in case 51.
	 */
	public void reqFbStatus(){
		Packet out = new Packet();
		out.setType(50);
		send(out);
	}
	
	
	/**
	 * Filled by option 3 of parseWrestleNotice.
	 */
	public byte factionBattleRace;
	public String factionBattleName;
	public boolean factionBattleEnable;
	public short lmnum,blnum;
	
	/**
	 * Options 0 and 1 post a stay/all count to HeroMessage and turn show mode off. For example,
	 * option 0 with 3 and 10 posts a 3/10 monster count. Show mode comes back on when stayNum
	 * reaches 0 for option 0, or when allNum is 0 for option 1.
	 */
	public void parseWrestleNotice(byte option,Packet in) {
		StringBuffer sb = new StringBuffer();
		if (option == 0) {
			short stayNum = in.decodeShort();
			short allNum = in.decodeShort();
			sb.append("剩余怪物:");
			sb.append(stayNum).append("/").append(allNum);
			HeroMessage.getInstance().add(sb.toString());

			HeroMessage.setSHOWMODE(false);
			if(stayNum == 0){
				HeroMessage.setSHOWMODE(true);
			}
			
		} else if (option == 1) {
			short stayNum = in.decodeShort();
			short allNum = in.decodeShort();

			sb.append("玩家:");
			sb.append(stayNum).append("/").append(allNum);
			HeroMessage.getInstance().add(sb.toString());

			HeroMessage.setSHOWMODE(false);
			if(allNum == 0){
				HeroMessage.setSHOWMODE(true);
			}
		}else if(option == 2){
			short stayNum = in.decodeShort();
			short allNum = in.decodeShort();
			
			// Option 2 only stores the two counts and posts no message.
			lmnum = stayNum;
			blnum = allNum;
		}else if(option == 3){
			factionBattleRace = in.decodeByte();
			factionBattleName = in.decodeString();
			if(factionBattleRace == 1 || factionBattleRace == 2)
				factionBattleName = new StringBuilder(String.valueOf('【')).append(factionBattleName).append('】').toString();
			factionBattleEnable = factionBattleRace != 0;
		}

	}
	

	/**
	 * The 3-byte body holds a short map id followed by the fb byte.
	 */
	public void reqMapDetail(short mapid,byte fb) {
		Packet out = new Packet();
		out.setType(32);
		out.setBody(new byte[3]);
		out.enter(mapid);
		out.enter(fb);
		send(out);
	}

	/**
	 * The option travels in the header, and the 2-byte body holds the map id.
	 */
	public void reqMapProp(short mapid, byte option) {
		Packet out = new Packet();
		out.setOption(option);
		out.setType(24);
		out.setBody(new byte[2]);
		out.enter(mapid);
		send(out);
	}

	private void resPlayerShows(byte option, Packet in) {
		// Pending mirror-player jobs and the current mirror roles are cleared before the list is
		// rebuilt. The hero's verifyDoingDick is copied into verifyDrawDick, and the server time
		// is read first.
		DoingManager.getInstance().removeMirrorPlayerDoing();
		RoleContainer rc = RoleContainer.getIns();
		rc.cleanMirrorRole(false);
		RoleHero hero = rc.getHero();
		hero.verifyDrawDick = hero.verifyDoingDick;
		byte hour = in.decodeByte();
		byte minute = in.decodeByte();
		GameController.getInstance().setTime(hour, minute);
		short num = in.decodeShort();
		byte notfoundcount = 0;
		for (int i = 0; i < num; i++) {
			PlayerShow ps = new PlayerShow();
			ps.state = in.decodeByte();
			ps.x = in.decodeShort();
			ps.y = in.decodeShort();
			ps.towards = in.decodeByte();
			// The relation byte comes before the PlayerShow data but is stored into ps.mapPlayer
			// only after read.
			byte relation = in.decodeByte();

			ps.read(in);
			ps.mapPlayer.relation = relation;
			int j = 0;
			boolean found = false;
			// Scans mirror slots 0 to 9 for the same roleID, leaving j at the matching slot.
			for (; j < 10; j++) {
				MirrorRole role = rc.getMirrorByIndex(j);
				if (role != null && role.getPlayerShow() != null
						&& role.getPlayerShow().mapPlayer.roleID == ps.mapPlayer.roleID) {
					found = true;
					break;
				}

			}
			if (found) {
				MirrorRole role = rc.getMirrorByIndex(j);
				role.setExist(true);
				role.setShow(true);

				PlayerShow roleps = role.getPlayerShow();
				roleps.update(ps);
				// The animation body and equipment positions are rebuilt only when the picture
				// values differ.
				if (!roleps.itemPicValue.equals(ps.itemPicValue)) {
					HeroAnimi ha = (HeroAnimi) role.getAnimi();
					ha.setBody(ps.mapPlayer.race, ps.mapPlayer.prof,
							ps.mapPlayer.gender, ps.head);
					ha.setPos(ps.itemPicValue);
				}

				AiRoutes routes = role.getAiRoutes();
				// The old route is dropped and replaced with a path to the new x and y. If
				// checkRoute returns null, the role is left with no route.
				routes.clear();
				int[][] p = routes.checkRoute(ps.x, ps.y);
				if (p != null) {
					routes.add(p);
				}

			} else {
				
				
				// At most three unknown players per packet are queued. For example, five newcomers
				// give three MirrorPlayerDoing jobs, and the other two are ignored.
				if(notfoundcount < 3){
					MirrorPlayerDoing mpd = new MirrorPlayerDoing(ps);
					DoingManager.getInstance().put(mpd);
					notfoundcount++;
				}
				
			}
		}
		// Slots whose role neither exists nor shows after this update are deleted.
		for (short j = 0; j < 10; j++) {
			MirrorRole role = rc.getMirrorByIndex(j);

			if (role != null && !role.isExist() && !role.isShow())
				rc.deleteMirrorRoleAt(j);
		}

		playerShowsEnable = true;
	}

	public void reqPlayerShows(short x, short y, byte direct, byte doingdick,
			byte drawdick, byte movedick) {
		Packet out = new Packet();
		out.setType(22);
		// 8 bytes hold two shorts plus four single bytes.
		out.setBody(new byte[8]);
		out.enter(x);
		out.enter(y);
		out.enter(direct);
		out.enter(doingdick);
		out.enter(drawdick);
		out.enter(movedick);
		send(out);

	}

	/**
	 * With option 1, each player's record is followed by a faction name string.
	 */
	public void resMapPlayers(byte option, Packet in) {
		mapPlayersOption = option;
		mapPlayersCount = in.decodeShort();
		mapPlayers = new MapPlayer[mapPlayersCount];
		mapPlayersFactionName = new String[mapPlayersCount];
		for (int i = 0; i < mapPlayersCount; i++) {
			MapPlayer mp = new MapPlayer();

			mp.state = in.decodeByte();
			mp.kill = in.decodeByte();

			mp.read(in);

			mapPlayers[i] = mp;
			if (mapPlayersOption == 1) {
				mapPlayersFactionName[i] = in.decodeString();
			}
		}
		mapPlayersEnable = true;

	}

	public void reqMapPlayers(byte x, byte y, byte direct) {
		Packet out = new Packet();
		out.setType(20);
		// Three single bytes hold x, y and direction.
		out.setBody(new byte[3]);
		out.enter(x);
		out.enter(y);
		out.enter(direct);
		send(out);
	}

	public void reqOpenChest(byte chestx, byte chesty, byte itemcount,
			byte[] itemindex) {
		Packet out = new Packet();
		out.setType(16);
		// The body is itemcount + 3 bytes: chest x and y, the count, then one index byte per item.
		// For example, 2 items give 5 bytes.
		out.setBody(new byte[itemcount + 3]);
		out.enter(chestx);
		out.enter(chesty);
		out.enter(itemcount);
		out.enter(itemindex);
		send(out);

	}

	public void reqChestInfo(byte x, byte y) {
		Packet out = new Packet();
		out.setType(8);
		out.setOption((byte) 0);
		// The reply is decoded in case 9.
		out.setBody(new byte[2]);
		out.enter(x);
		out.enter(y);
		send(out);

	}

	public void reqPickup(byte x, byte y) {
		Packet out = new Packet();
		// The reply is decoded in case 5.
		out.setType(4);
		out.setBody(new byte[2]);
		out.enter(x);
		out.enter(y);
		send(out);

	}

	public void reqChangeMap(short mapId, int questId) {

		Packet out = new Packet();
		out.setType(2);
		// Option 2 requests a change by map and quest; a short and an int are entered without a
		// setBody call.
		out.setOption((byte) 2);
		out.enter(mapId);
		out.enter(questId);
		send(out);

	}

	public void reqChangeMap(byte x, byte y) {
		Packet out = new Packet();
		out.setType(2);
		// Option 0 requests a change through the cell at x and y.
		out.setOption((byte) 0);
		out.setBody(new byte[2]);
		out.enter(x);
		out.enter(y);
		send(out);

	}

	public void reqChangeMap(short mapid) {
		Packet out = new Packet();
		out.setType(2);
		// Option 1 requests a change by map id alone.
		out.setOption((byte) 1);
		out.setBody(new byte[2]);
		out.enter(mapid);
		send(out);
	}

	/**
	 * index counts only non-null entries. For example, with [A, null, B], index 1 returns B, and
	 * an index past the end returns null.
	 */
	public ItemValue getChestInfo(int index) {
		int j = 0;
		for (int i = 0; i < chestInfoItemCount; i++) {
			if (chestInfoItems[i] == null)
				continue;
			if (j == index)
				return chestInfoItems[i];
			j++;
		}
		return null;
	}
	
	public void reqFlushFB(){
		// The reply sets flushOption in case 35.
		Packet p = new Packet(34);
		send(p);
	}
	
	public void reqChangeFB(byte option){
		Packet p = new Packet();
		p.setType(36);
		// The option goes in the header and no body is sent; the reply is handled in case 37.
		p.setOption(option);
		send(p);
	}
	
	/**
	 * The option goes in the header with no body; parse has no case for type 39 replies to this
	 * request beyond exit-map data.
	 */
	public void reqMapLoaded(byte option) {
		Packet p = new Packet();
		p.setOption(option);
		p.setType(38);
		send(p);
	}

}
