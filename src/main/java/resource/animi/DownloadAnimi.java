/*
 * Loads one animation's frame data. It looks first in the shared AnimiManager cache, then in
 * record storage, then requests three files over the network. While a request is in flight, a null
 * cache entry marks the key as pending, so other instances with the same key do not request it
 * again. Loading ends in parse, which builds the AnimiInfo, replaces the cache entry and sets
 * downloaded.
 */
package resource.animi;

import common.Consts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.IResCallback;
import net.lorrarix.ResInfo;

import resource.DownloadBase;

import tool.RmsController;
import tool.RmsData;
import tool.Util;

public class DownloadAnimi extends DownloadBase {
	private AnimiInfo animi;

	public DownloadAnimi(String key) {
		downloadName = key;
		downloadKey = key;
		downloaded = false;
		downloading = false;
		animi = AnimiManager.getInstance().getAnimiInfoAt(downloadKey);
		if (animi != null) {
			downloaded = true;
		}
	}
	
	/**
	 * The resource counts as downloaded even when the given info is null.
	 */
	public DownloadAnimi(String key,AnimiInfo animi) {
		downloadName = key;
		downloadKey = key;
		downloaded = false;
		downloading = false;
		this.animi = animi;
		downloaded = true;
	}

	public DownloadAnimi(boolean rmsStore, byte rmsID, String animiName) {
		downloaded = false;
		downloading = false;
		this.rmsStore = rmsStore;
		this.rmsID = rmsID;
		downloadName = animiName;
		downloadKey = RmsController.getKey(rmsID, animiName);
	}

	public void download() {
		download(true);
	}

	/**
	 * Passing checkNet false skips the ConnPool.isIdle check and sends the request at once.
	 */
	public void download(boolean checkNet) {
		if (!downloaded && !downloading) {
			if (!findFromLocal()) {
				if (ConnPool.isIdle() || !checkNet) {
					String[] fileNames = getDownloadNames();
					AnimiManager.getInstance().addAnimiInfo(downloadKey, null);
					ConnPool.getResHandler().reqDownloadFiles(this, (byte) fileNames.length, rmsID, fileNames);
					downloading = true;
				}
			}
		}
	}

	/**
	 * Returns true for a cached key even when its value is the pending null, and in that case
	 * downloaded stays false. In the FULL_RES_VERSION branch the stored data is only read into
	 * rmsData and false is returned, so download goes on to request the files.
	 */
	public boolean findFromLocal() {
		boolean flag = false;
		if (AnimiManager.getInstance().containsKey(downloadKey)) {
			AnimiInfo animitemp = AnimiManager.getInstance().getAnimiInfoAt(downloadKey);
			if (animitemp != null) {
				animi = animitemp;
				downloaded = true;
			}
			flag = true;
		} else {
			if (Consts.FULL_RES_VERSION) {
				rmsData = RmsController.getFromLocal(rmsID, downloadName, true);
			} else if (rmsStore) {
				rmsData = RmsController.get(rmsID, downloadName);
				if (rmsData != null) {
					downloadCallback(null);
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * A null resInfo means rmsData was already filled from storage.
	 */
	public void downloadCallback(ResInfo resInfo) {
		if (resInfo != null) {
			parse(resInfo.getFileContent());
		} else {
			parse(null);
		}
	}
	
	/**
	 * Downloaded contents are flattened into one array and, for stored entries outside the
	 * full-resource build, written to storage. The AnimiInfo is built from rmsData, which is then
	 * dropped.
	 */
	public void parse(byte[][] bytes) {
		if (rmsData == null) {
			rmsData = new RmsData(rmsID);
			rmsData.setKey(downloadName);
		}
		if (bytes != null) {
			byte[] saveData = Util.byteArrayToBytes(bytes);
			rmsData.setData(saveData);
			if (rmsStore && !Consts.FULL_RES_VERSION) {
				RmsController.add(rmsID, rmsData);
			}
		}
		animi = new AnimiInfo();
		animi.initAnimiInfo(rmsData.getData());
		AnimiManager.getInstance().addAnimiInfo(downloadKey, animi);
		rmsData = null;
		downloading = false;
		downloaded = true;
	}

	/**
	 * This can still return null, because the download only starts here and the data arrives later
	 * through downloadCallback.
	 */
	public AnimiInfo getAnimi() {
		if (animi == null) {
			download();
		}
		return animi;
	}

	public final void draw(Graphics g, Image img, int frame, int x, int y) {
		AnimiInfo.drawFrame(g, animi, img, frame, x, y);
	}
	
	public final void draw(Graphics g, Image img, int action, int frame, int x, int y) {
		AnimiInfo.draw(g, animi, img, action, frame, x, y);
	}

	/**
	 * Each of the three names is the name, then '_', then one animation suffix, then the second
	 * file suffix; the count matches getDownloadNum.
	 */
	public static String[] getDownloadNames(String downloadname) {
		String[] fileNames = new String[3];
		for (int j = 0; j < fileNames.length; j++) {
			StringBuffer sb = new StringBuffer();
			sb.append(downloadname);
			sb.append('_');
			sb.append(IResCallback.ANIMI_FILE_SUFFIX[j]);
			sb.append(IResCallback.FILE_SUFFIX[1]);
			fileNames[j] = sb.toString();
		}
		return fileNames;
	}

	public String[] getDownloadNames() {
		return getDownloadNames(downloadName);
	}

	public byte getDownloadNum() {
		return 3;
	}
}
