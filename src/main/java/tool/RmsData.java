/*
 * Pairs a resource key with its bytes and a store ID, and converts between that pair and the
 * record layout RmsController stores: encoded key, then data, then one zero byte. download fills
 * in missing content, either from bundled files or through the network resource handler. That
 * handler reports back through downloadCallback, which saves the result to the store.
 */
package tool;

import common.Consts;

import net.ConnPool;
import net.Encoder;
import net.lorrarix.IResCallback;
import net.lorrarix.ResInfo;

public class RmsData implements IResCallback{

	/**
	 * Shared by readRmsData and readKey, so calls to them must not overlap.
	 */
	private static StreamIO io = new StreamIO();

	private byte[] data;
	
	private String key;
	
	private byte id;
	
	public RmsData(byte id) {
		this.id = id;
	}
	
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getDataLength() {
		return data.length;
	}

	public boolean equalsKey(String tempKey) {

		return key.equals(tempKey);
	}

	/**
	 * Returns null when the key cannot be encoded, and RmsController.add then skips the write. A
	 * null data array counts as zero length, so the record holds only the key and the trailing
	 * zero byte.
	 */
	public byte[] getBytes() {

		byte[] StringBytes = Encoder.string2Bytes(key);

		if (StringBytes != null) {

			int length = 0;

			if (data != null) {
				length = data.length;
			}

			byte[] returnValue = new byte[StringBytes.length + 1 + length];

			int index = 0;
			for (int i = 0; i < StringBytes.length; i++) {
				returnValue[index++] =  StringBytes[i];
			}
			
			for (int i = 0; i < length; i++) {
				returnValue[index++] = data[i];
			}

			return returnValue;
		}

		return null;
	}

	public static RmsData readRmsData(byte rmsID, byte[] data) {

		RmsData rmsData = new RmsData(rmsID);

		io.init();
		io.setBody(data);

		rmsData.key = io.decodeString();

		// getBytes stores one spare zero byte after the data; it is not part of the data.
		int len = data.length - io.getPointer() - 1;
		rmsData.data = io.decodeBytes(len);

		return rmsData;
	}

	/**
	 * Decodes only the key at the start of a record, which is what initRmsKeys needs for indexing.
	 */
	public static String readKey(byte[] data) {

		io.init();
		io.setBody(data);

		String key = io.decodeString();

		return key;
	}

	/***
	 * 向服务器端请求更新资源文件
	 */
	public void download(){
		// 开放完整资源，从本地取
		if(Consts.FULL_RES_VERSION){
			// Full builds read the bundled file at once and set the handler's download flag, with
			// no network request.
			RmsData rmsData = RmsController.getFromLocal(this.id, key,false);
			setData(rmsData.data);
			ConnPool.getResHandler().downloadFilesEnable = true;
			return;
		}
		ConnPool.getResHandler().reqDownloadFile(this, this.id, key);
	}
	
	// 服务器返回回调
	@Override
	public void downloadCallback(ResInfo resInfo) {
		if(resInfo!=null){
			// Only the first returned file is kept; outside full builds it is also written to the
			// store under this object's ID and key.
			setData(resInfo.getFileContent()[0]);
			if(!Consts.FULL_RES_VERSION)
				RmsController.add(this.id, this);
		}
	}

	public byte getId() {
		return id;
	}

}
