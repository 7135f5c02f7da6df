/*
 * Loads one binary resource into an RmsData record. download() first tries findFromLocal, which
 * reads the bundled copy in the full-resource build, or the RMS store when rmsStore is set.
 * Otherwise it asks the resource handler to fetch the file, and the handler's callback hands the
 * bytes to parse.
 */
package resource;

import common.Consts;

import net.ConnPool;
import net.lorrarix.ResInfo;

import tool.RmsController;
import tool.RmsData;

/**下载bin资源文件*/
public class DownloadBin extends DownloadBase{
	
	public DownloadBin(boolean rmsStore, byte rmsID, String downloadName) {
		this.rmsStore = rmsStore;
		this.rmsID = rmsID;
		this.downloadName = downloadName;
		this.downloadKey = RmsController.getKey(rmsID, downloadName);
		rmsData = null;
		downloaded = false;
		downloading = false;
	}
	
	public void download() {
		if (!downloaded && !downloading) {
			if (!findFromLocal()) {
				ConnPool.getResHandler().reqDownloadFile(this, rmsID, downloadName);
				downloading = true;
			}
		}
		
	}

	public boolean findFromLocal() {
		if (rmsData != null) {
			return true;
		}
		if (Consts.FULL_RES_VERSION) {
			rmsData = RmsController.getFromLocal(rmsID, downloadName, false);
		} else if (rmsStore) {						
			rmsData = RmsController.get(rmsID, downloadName);
			if(rmsData!=null){
				// An RMS hit is finished through the same callback with null, so parse only marks
				// the item downloaded and does not rewrite the store.
				downloadCallback(null);
				return true;
			}
		}
		return false;
	}

	public void downloadCallback(ResInfo response) {
		if (response != null) {
			parse(response.getFileContent());
		}else{
			parse(null);
		}
	}

	public void parse(byte[][] content) {
		if(rmsData == null){
			rmsData = new RmsData(rmsID);
			rmsData.setKey(downloadName);
		}
		if (content != null) {
			// Only the first file of the response is kept.
			rmsData.setData(content[0]);
			if (rmsStore) {
				if (!Consts.FULL_RES_VERSION) {
					RmsController.add(rmsID, rmsData);
				}
			}
		}
		downloading = false;
		downloaded = true;
		
	}	
	
	public RmsData getRmsData() {
		return rmsData;
	}
	
	
	
}
