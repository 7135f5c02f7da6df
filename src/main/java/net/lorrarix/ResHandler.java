/*
 * Requests resource version checks and file downloads, and decodes the server's replies. Each
 * download request gets a rolling key, sent as the packet option and stored in `vs` together with
 * its callback, RMS ids and file names. The reply carrying the same option looks up and removes
 * that record, logs files reported with a size of zero or less, and hands the `ResInfo` to the
 * callback or, without one, to `downloadResInfo`. The version reply fills the checkVersion fields,
 * including update and delete lists of `UpdateItem`.
 */
package net.lorrarix;

import adapter.Debug;

import common.Consts;

import net.ConnPool;
import net.Encoder;
import net.Packet;

import tool.VectorHash;

/**
 * 资源下载请求处理类
 *
 */
public class ResHandler extends Handler {

	public byte checkVersionOption;
	public short checkVersionResource;
	public byte checkVersionClear;
	public boolean checkVersionEnable;
	public byte checkVersionUpdateCount;
	public UpdateItem[] checkVersionUpdateList;
	public byte checkVersionDeleteCount;
	public UpdateItem[] checkVersionDeleteList;
	public ResInfo downloadResInfo;
	/**
	 * Set after every download reply, including those delivered to a callback.
	 */
	public boolean downloadFilesEnable = false;

	public boolean download = false;

	public void reqDownloadFile(IResCallback callback, byte rmsID, String fileName) {
		reqDownloadFiles(callback, (byte) 1, new byte[] { rmsID },
				new String[] { fileName });
	}

	public void reqDownloadFiles(IResCallback callback, byte filenum, byte rmsID,
			String[] fileNames) {
		// Every requested file gets the same RMS id. fileNames needs at least filenum entries.
		byte[] rmsids = new byte[filenum];
		for (int i = 0; i < filenum; i++) {
			rmsids[i] = rmsID;
		}
		reqDownloadFiles(callback, filenum, rmsids, fileNames);
	}

	/**
	 * Pending-request record kept in `vs` until the reply with the matching key arrives.
	 */
	public class ResCallback {
		public IResCallback callback;
		public byte[] rmsIDs;
		public String[] fileNames;
	}

	// 回调信息
	private VectorHash vs;
	{
		vs = new VectorHash(100);
	}

	public void clean() {
		// Drops every pending record. A later reply for a dropped key is then handled as if it had
		// no callback.
		vs.removeAll();
	}

	public int getSize() {
		return vs.size();
	}

	public void reqDownloadFiles(IResCallback callback, byte filenum, byte[] rmsID,
			String[] fileNames) {
		Packet out = new Packet();
		out.setType(2);
		// 回调编号在1到125之间循环
		resCallbackKey = (byte) ((resCallbackKey + 1) % 125);
		out.setOption(++resCallbackKey);
		// 记录
		String key = "" + resCallbackKey;
		ResCallback rc = new ResCallback();
		rc.rmsIDs = rmsID;
		rc.fileNames = fileNames;
		rc.callback = callback;
		vs.put(key, rc);

		byte[] bytes;
		// Two bytes for the group byte and the file count, plus for each file one RMS id byte and
		// its encoded name. For example, one file with a 5-byte encoded name gives 2+1+5 = 8.
		short length = 2;
		for (byte i = 0; i < filenum; i++) {
			length++;
			length += (bytes = Encoder.getBytes(fileNames[i])).length;
		}
		out.setBody(new byte[length]);
		out.enter((byte)0);	//没有资源分组
		out.enter(filenum);	//需要下载的文件个数
		
		for (byte i = 0; i < filenum; i++) {
			out.enter(rmsID[i]);
			bytes = Encoder.getBytes(fileNames[i]);
			out.enter(bytes);
		}
		send(out);
	}

	public void reqDownloadFiles(byte filenum, byte[] rmsID, String[] fileNames) {
		// Without a callback, the reply's result is stored in `downloadResInfo`.
		reqDownloadFiles(null, filenum, rmsID, fileNames);
	}
	
	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	/**
	 * @param in
	 */
	@Override
	public void parse(Packet in) {
		byte option = in.getOption();

		switch (in.getType() & 0xff) {
			case 1 : {
				checkVersionOption = option;
				// Only option 1 carries version data. The two version bytes are read to move past
				// them and are not kept.
				if (option == 1) {
					byte mainVersion = in.decodeByte();
					byte subVersion = in.decodeByte();
					checkVersionResource = in.decodeShort();
					checkVersionClear = in.decodeByte();
					// The update and delete lists are present only when the clear byte is 0.
					// Otherwise these fields keep their values from an earlier reply.
					if (checkVersionClear == 0) {
						byte count = in.decodeByte();
						checkVersionUpdateCount = count;
						checkVersionUpdateList = new UpdateItem[count < 0 ? 0 : count];
						for (int i = 0; i < count; i++) {
							checkVersionUpdateList[i] = new UpdateItem(in);
						}
						count = in.decodeByte();
						checkVersionDeleteCount = count;
						checkVersionDeleteList = new UpdateItem[count < 0 ? 0 : count];
						for (int i = 0; i < count; i++) {
							checkVersionDeleteList[i] = new UpdateItem(in);
						}
					}
				}
				checkVersionEnable = true;
			}
				break;

			case 3 : { // 下载文件列表
				ResInfo resInfo = ResInfo.read(in);
				String key = "" + option;
				// The reply option is the key sent with the request. This pairs the reply with its
				// record and removes the record, so the key can be issued again.
				Object obj = vs.getByKey(key);
				vs.remove(key);
				ResCallback rc = (ResCallback) obj;
				if (rc != null) {
					// Stops at the shortest of the three lengths, so a reply listing more files
					// than were requested cannot index past the stored arrays.
					for (int i = 0; i < resInfo.getFilesNum()
							&& i < rc.rmsIDs.length && i < rc.fileNames.length; i++) {
						if (resInfo.getFilesSize()[i] <= 0) {
							Debug.e("ResHandler.resDownloadFiles: Error rmsID = "
									+ rc.rmsIDs[i] + ",name = " + rc.fileNames[i]);
						}
					}
				}
				if (rc != null && rc.callback != null) {
					rc.callback.downloadCallback(resInfo);
				} else {
					downloadResInfo = resInfo;
				}
				downloadFilesEnable = true;
				break;
			}
		}
	}

	public ResHandler(int procotolType) {
		super(procotolType);
		ConnPool.register(this);
	}

	/**
	 * 检查版本
	 */
	public void reqCheckVersion(short resourceVersion) {
		Packet out = new Packet();
		out.setType(0);
		out.setBody(new byte[20]);
		out.enter(Consts.VERSION_MAIN);
		out.enter(Consts.VERSION_SUB);
		out.enter(resourceVersion);
		send(out);
	}

	public class UpdateItem {
		public byte rmsID;
		public short count;
		public String[] fileNames;

		/**
		 * Reads the RMS id, then a short count, then that many strings.
		 */
		public UpdateItem(Packet in) {
			rmsID = in.decodeByte();
			count = in.decodeShort();
			fileNames = in.decodeStrings(count);
		}
	}
	
	/**
	 * Starts at 0, so the first download request uses key 2.
	 */
	private byte resCallbackKey;
}
