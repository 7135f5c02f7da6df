/*
 * Holds one index entry: the record ID in store rmsID that holds recordKey, plus the composite
 * "rmsID_recordKey" string that RmsKeys uses as its table key.
 */
package tool;

/**
 * 字符编码key类，通常作为更新资源文件使用
 */
public class RmsKey {

	private byte rmsID;
	private int recordID;
	private String recordKey;
	private String rmsKey;
	
	public RmsKey(byte rmsID,int recordID,String recordKey){
		this.rmsID = rmsID;
		this.recordID = recordID;
		this.recordKey = recordKey;
		rmsKey = RmsController.getKey(rmsID, recordKey);
	}
	
	public int getRecordID() {
		return recordID;
	}

	public String getRecordKey() {
		return recordKey;
	}

	public byte getRmsID() {
		return rmsID;
	}

	public String getRmsKey() {
		return rmsKey;
	}
	
}
