/*
 * Common state and contract for one downloadable resource. Subclasses set downloadName,
 * downloadKey and rmsID. Callers poll the downloaded and downloading flags to follow progress. The
 * base class treats each resource as a single file, so the name array and the file count each hold
 * one entry.
 */
package resource;

import net.lorrarix.IResCallback;

import tool.RmsData;

public abstract class DownloadBase implements IResCallback{

	public abstract void parse(byte[][] content);
	
	public abstract void download();
	
	protected boolean isCache;
	/**是否存入Rms */
	protected boolean rmsStore;
	protected boolean downloaded;
	protected boolean downloading;
	/** rms索引id*/
	protected byte rmsID;
	
	/**下载名称*/
	protected String downloadName;
	/**下载key， */
	protected String downloadKey;
	
	protected RmsData rmsData;

	public abstract boolean findFromLocal();
	
	public String getDownloadKey(){
		return downloadKey;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}

	public boolean isDownloading() {
		return downloading;
	}
	
	public String getDownloadName() {
		return downloadName;
	}

	public String[] getDownloadNames() {
		String[] str = {downloadName};
		return str;
	}
	
	/** 下载文件的数量*/
	public byte getDownloadNum(){
		return 1;
	}

}
