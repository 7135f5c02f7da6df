/*
 * Keeps one in-memory table, shared by all stores, from composite "rmsID_key" strings to RmsKey
 * entries, so lookups never open a record store. init fills the table one store per call, in
 * RMS_IDS order. RmsController adds entries when it writes a new record and removes a store's
 * entries when that store is deleted.
 */
package tool;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 用于管理RMS资源key的固定类
 */
public class RmsKeys {
	
	private static RmsKeys instance;
	
	private Hashtable ht = new Hashtable();
	
	private boolean init = false;
	
	private byte[] rmsInit = new byte[RmsController.RMS_IDS.length];
	
	private RmsKeys(){
		
	}

	public static RmsKeys getInstance() {
		if(instance == null){
			instance = new RmsKeys();
		}
		return instance;
	}

	/**
	 * An entry with the same composite key as an existing one replaces it.
	 */
	public void put(RmsKey rmsKey){
		ht.put(rmsKey.getRmsKey(), rmsKey);
	}
	
	public void delete(byte rmsID, String recordKey){
		String rmskey = RmsController.getKey(rmsID, recordKey);
		if(this.ht.containsKey(rmskey)){
			ht.remove(rmskey);
		}
	}

	public RmsKey get(String rmskey){
		RmsKey rmsKey = (RmsKey) ht.get(rmskey);
		return rmsKey;
	}
	
	public int getRecordID(byte rmsID,String key){
		String fullkey = RmsController.getKey(rmsID, key);
		RmsKey rmskey = get(fullkey);
		
		return rmskey!=null?rmskey.getRecordID():-1;
	}

	public void delete(byte rmsID) {
		Enumeration keys =ht.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			RmsKey rmskey = get(key);
			if(rmskey.getRmsID()==rmsID){
				ht.remove(key);
			}
		}
	}

	/**
	 * Indexes only the next unindexed store and returns at once; init becomes true on the call
	 * after the last store, so with 23 IDs it takes 24 calls.
	 */
	public void init(){
		for (int i = 0; i < this.rmsInit.length; i++) {
			if(rmsInit[i]==0){
				RmsController.initRmsKeys(RmsController.RMS_IDS[i]);
				rmsInit[i] = 1;
				return;
			}
		}
		init = true;
	}
	
	public boolean isInit() {
		return init;
	}

}
