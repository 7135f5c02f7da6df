/*
 * Stores named binary resources and settings in MIDP record stores, one store per category ID,
 * each store named by the ID's decimal form. Lookups go through RmsKeys, an in-memory index from
 * "ID_key" strings to record IDs. Records written in an earlier run are found only after
 * initRmsKeys has filled that index for their store. add, get and delete by key open their store
 * through the one-entry cache in getRms and close it with closeRms once the store call succeeds.
 * getFromLocal reads bundled files under /down_ directories instead of a store and wraps them in
 * an RmsData.
 */
package tool;

import common.Consts;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import resource.animi.DownloadAnimi;

public class RmsController {
	// 地图数据bin文件
	public static final byte ID_MAP_LAYER = 0;
	
	public static final byte ID_MAP_IMAGE = 1;
	
	// monster文件名.MD5数据.bin
	public static final byte ID_MONSTER_BIN = 2;
	// monster动画文件名.bin
	public static final byte ID_MONSTER_PIC = 3;
	
	// npc动画文件名.bin
	public static final byte ID_NPC = 4;
	
	// 技能动画效果,一个文件,多个动画
	public static final byte ID_SKILL = 5;
	// 技能文件信息
	public static final byte ID_SKILL_BIN = 6;
	// 技能动画文件
	public static final byte ID_SKILL_PIC = 7;
	
	// 地图的所有动画 POS,ANIMIKEY
	public static final byte ID_MAP_ANIMI = 8;
	// 动画名.index
	public static final byte ID_MAP_ANIMI_PIC = 9;
	
	// 物品图标文件名.MD5数据.bin
	public static final byte ID_ITEM_ICON = 10;
	// npc name
	public static final byte ID_NPC_NAME = 11;
	// monster name
	public static final byte ID_MONSTER_NAME = 12;
	// 对话npc动画文件名.MD5数据.bin
	public static final byte ID_NPC_ANIMI = 13;
	// 大地图的bin文件,保存着地图的拓扑结构
	public static final byte ID_BIG_MAP = 14;
	// 地图名
	public static final byte ID_MAP_NAME = 15;
	// 装备buff描述文件
	public static final byte ID_BUFF_BIN = 16;
	// 装备buff图片图片
	public static final byte ID_BUFF_PIC = 17;
	// 冒险
	public static final byte ID_CON_BIN = 18;
	public static final byte ID_CON_PIC = 19;
	public static final byte ID_CON_NAME = 20;
	
	// 地图mapitem
	public static final byte ID_MAP_ITEM = 21;
	
	// 地图宝箱
	public static final byte ID_MAP_CHEST = 22;

	// 设置数据
	public static final byte ID_SETTING = 120;

	// 充值 , 领取等信息
	public static final byte ID_RECHARGE = 121;

	// 增加的返回值
	public static final byte WRITE_RESULT_NORMAL = 0;
	public static final byte WRITE_RESULT_SUCCESS = 1;
	public static final byte WRITE_RESULT_FULL = 2;
	public static final byte WRITE_RESULT_ERROR = 3;

	public static final byte[] RMS_TYPE = { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0,
			1, 0, 0, 1, 0, 0, 0, 0, 0 };
	
	/**
	 * IDs whose stores RmsKeys.init indexes, in the same order as its rmsInit flags; ID_MAP_CHEST
	 * and ID_RECHARGE are not listed, so init does not index their stores.
	 */
	public static final byte[] RMS_IDS = { 
		ID_MAP_LAYER, 
		ID_MAP_IMAGE,
		ID_MONSTER_BIN,
		ID_MONSTER_PIC,
		ID_NPC,
		ID_SKILL,
		ID_SKILL_BIN,
		ID_SKILL_PIC,
		ID_MAP_ANIMI,
		ID_MAP_ANIMI_PIC,
		ID_ITEM_ICON,
		ID_NPC_NAME,
		ID_MONSTER_NAME,
		ID_NPC_ANIMI,
		ID_BIG_MAP,
		ID_MAP_NAME,
		ID_BUFF_BIN,
		ID_BUFF_PIC,
		ID_CON_BIN,
		ID_CON_PIC,
		ID_CON_NAME,
		ID_MAP_ITEM,
		ID_SETTING,
	};

	/**
	 * Directory for each ID in getLocalFileName, indexed directly by the ID value, so only IDs 0
	 * to 21 have an entry; e.g. ID_ITEM_ICON (10) maps to "item/icon".
	 */
	private static final String[] LOCAL_DIR_NAME = {
		"map/bin","map/pic",
		"monster/bin","monster/pic",
		"npc/pic","skill",
		"skill/act_bin","skill/act_img",
		"map/animi","map/animiimg",
		"item/icon","npc/name",
		"monster/name","npc/bin",
		"map/world","map/name",
		"buff/buff_bin","buff/buff_img",
		"condot/bin","condot/pic",
		"condot/title","item/questicon"
		};

	/**
	 * One-entry cache of the open store; currentRmsID is -1 whenever nothing is cached.
	 */
	private static RecordStore currentRms;
	private static byte currentRmsID = -1;

	/**
	 * Returns the cached store when rmsid matches; otherwise it opens the store named by the ID,
	 * creating it if absent, and caches it. On failure it prints the error and returns null with
	 * the cache empty, so callers then hit a NullPointerException inside their own try blocks.
	 */
	private static RecordStore getRms(byte rmsid) {
		RecordStore rms = null;
		if (currentRmsID == rmsid) {
			rms = currentRms;
		} else {
			if (currentRms != null) {
				currentRms = null;
				currentRmsID = -1;
			}
			try {
				currentRms = RecordStore.openRecordStore(getRmsName(rmsid), true);
				currentRmsID = rmsid;
				rms = currentRms;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rms;
	}

	/**
	 * Closes the cached store and empties the cache, so the next getRms opens the store again; it
	 * does nothing when no store is cached.
	 */
	private static void closeRms() {
		if(RmsController.currentRmsID == -1)
			return;
		
        if(currentRms == null)
        	return;
        
        try {
        	currentRms.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        	e.printStackTrace();
        } catch (RecordStoreException e) {
        	e.printStackTrace();
        }
        
        currentRms = null;
        currentRmsID = -1;
	}
	
	/**
	 * Writes the record for data's key into store rmsID, replacing the record the index already
	 * maps to that key. Returns 0 (WRITE_RESULT_NORMAL) without writing when data, its key or its
	 * encoded bytes are null or the key is empty. Returns SUCCESS after a write, FULL when the
	 * store has no room, and ERROR for any other failure, including a store that could not be
	 * opened.
	 */
	public static byte add(byte rmsID, RmsData data) {
		// Without RMS support only the listed categories are persisted; every other ID returns 0
		// and nothing is written.
		if (!Consts.SUPPORT_RMS) {
			switch (rmsID) {
			case ID_SKILL:
			case ID_SKILL_BIN:
			case ID_SKILL_PIC:
			case ID_BIG_MAP:
			case ID_BUFF_BIN:
			case ID_BUFF_PIC:
			case ID_CON_BIN:
			case ID_CON_PIC:
			case ID_CON_NAME:
			case ID_SETTING:
				break;
			default:
				return 0;
			}
		}
		if (data == null)
			return 0;
		if (data.getKey() == null)
			return 0;
		if (data.getKey().length() == 0)
			return 0;
		byte[] addData = data.getBytes();
		if (addData == null)
			return 0;

		RecordStore rs = null;
		try {
			rs = getRms(rmsID);

			byte[] tempbytes = new byte[1];
			
			// The index key has the form "rmsID_key", e.g. "4_guard.bin" for ID_NPC.
			RmsKey rk = RmsKeys.getInstance().get(getKey(rmsID, data.getKey()));
			
			int rid = 0;
			if(rk!=null){
				rid = rk.getRecordID();
				try {
					rs.setRecord(rid, addData, 0, addData.length);
				} catch (InvalidRecordIDException e) {
					// An index entry whose record no longer exists is treated as absent, so a
					// fresh record is added below.
					rk = null;
				}
			}
			if(rk==null){
				// A one-byte placeholder is added first only to obtain a record ID; the real bytes
				// replace it on the next line.
				rid = rs.addRecord(tempbytes, 0, tempbytes.length);
				rs.setRecord(rid, addData, 0, addData.length);
				// Registering the new record lets later get and delete calls find it without
				// rescanning the store.
				RmsKey rmskey = new RmsKey(rmsID,rid,data.getKey());
				RmsKeys.getInstance().put(rmskey);
			}
			closeRms();
			
			return WRITE_RESULT_SUCCESS;
		} catch (RecordStoreFullException e) {
			return WRITE_RESULT_FULL;
		} catch (Exception e) {
			return WRITE_RESULT_ERROR;
		}
	}

	/**
	 * Rebuilds the index entries for one store by opening it without creating it and reading the
	 * key prefix of every record. A missing store or any read error ends the scan silently,
	 * keeping the entries already put.
	 */
	public static void initRmsKeys(byte rmsID
			){
		try{
			RecordStore rs = RecordStore.openRecordStore(RmsController
						.getRmsName(rmsID), false);

			RecordEnumeration enums = rs.enumerateRecords(null, null, false);

			// 遍历
			while (enums.hasNextElement()) {
				// 数据索引
				int rid = enums.nextRecordId();
				
				byte[] saveData = rs.getRecord(rid);

				String tempkey = RmsData.readKey(saveData);

				RmsKey rmskey = new RmsKey(rmsID,rid,tempkey);
				RmsKeys.getInstance().put(rmskey);
			}

			rs.closeRecordStore();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Deletes the whole store for rmsID, then drops its index entries. If deleteRecordStore
	 * throws, for example because the store is still open, the index is left unchanged.
	 */
	public static void delete(byte rmsID) {

		try {
			RecordStore.deleteRecordStore(RmsController.getRmsName(rmsID));
			RmsKeys.getInstance().delete(rmsID);
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the record the index maps to key. The result reports only whether the index held the
	 * key: a failed deletion is ignored and true is still returned.
	 */
	public static boolean delete(byte rmsID, String key) {
		int recordid = RmsKeys.getInstance().getRecordID(rmsID, key);
		if(recordid!=-1){
			try {
				RecordStore rs = getRms(rmsID);
				rs.deleteRecord(recordid);
				closeRms();
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Finds the record ID through the index, reads the record and decodes its key and data;
	 * returns null if the key is not indexed or the read fails.
	 */
	public static RmsData get(byte rmsID, String key) {
		RmsData rms = null;
		
		int recordid = RmsKeys.getInstance().getRecordID(rmsID, key);
		if(recordid!=-1){
			try {
				RecordStore rs = getRms(rmsID);
				byte[] data = rs.getRecord(recordid);
				closeRms();
				if (data != null) {
					rms = RmsData.readRmsData(rmsID, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return rms;
	}

	/**
	 * Builds an RmsData from bundled files. With animi true the key expands through
	 * DownloadAnimi.getDownloadNames into several file names, and Util.byteArrayToBytes joins
	 * their contents into one array; otherwise the single file's bytes are used as they are.
	 */
	public static RmsData getFromLocal(byte rmsID, String key, boolean animi) {
		String[] keys;
		if(animi)
			keys = DownloadAnimi.getDownloadNames(key);
		else
			keys = new String[] { key };
		byte[][] filebytes = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			String filename = RmsController.getLocalFileName(rmsID, keys[i]);
			filebytes[i] = Util.readFile(filename);
		}
		byte[] saveData;
		if (animi) {
			saveData = Util.byteArrayToBytes(filebytes);
		} else {
			saveData = filebytes[0];
		}
		RmsData rmsData = new RmsData(rmsID);
		rmsData.setKey(key);
		rmsData.setData(saveData);
		
		return rmsData;
	}

	/**
	 * Example: ID_MONSTER_BIN (2) with "a.bin" gives "/down_monster/bin/a.bin".
	 */
	private static String getLocalFileName(byte rmsID, String name) {

		StringBuffer sb = new StringBuffer();
		sb.append('/');
		sb.append("down_");
		sb.append(LOCAL_DIR_NAME[rmsID]);
		sb.append('/');
		sb.append(name);
		return sb.toString();
	}

	/**
	 * The store name is the decimal ID, e.g. "14" for ID_BIG_MAP.
	 */
	private static String getRmsName(byte rmsID) {
		StringBuilder sb = new StringBuilder(String.valueOf(rmsID));
		return sb.toString();
	}
	
	/**
	 * Builds the composite index key. The byte is appended as a number, so ID 3 with "x.png" gives
	 * "3_x.png".
	 */
	public static String getKey(byte rmsID,String filename)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(rmsID);
		sb.append("_");
		sb.append(filename);
		if(filename.endsWith(".png")){
			
		}
		return sb.toString();
	}
}
