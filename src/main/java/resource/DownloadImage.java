/*
 * Wraps one image that can come preloaded, from the shared DownloadImages cache, from RMS or
 * bundled data, or from the network. download(checkNet) checks findFromLocal first; otherwise it
 * requests the file and puts null under the cache key so other instances see the download as
 * pending. The handler's callback routes the bytes to parse, which decodes the image, caches it
 * and clears rmsData. Drawing registers the object once with DoingManager, whose doing() calls
 * retry the download until isDoingOver reports it done.
 */
package resource;

import adapter.Debug;

import common.Consts;

import game.DoingManager;
import game.IDoing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.ResInfo;

import tool.RmsController;
import tool.RmsData;

/**下载图片资源文件*/
public class DownloadImage extends DownloadBase implements IDoing{

	private Image img;
	
	private boolean hasput = false;
	
	public DownloadImage(String key){
		this.downloadName = key;
		this.downloadKey = key;
		downloaded = false;
		downloading = false;
		// Loads through the shared cache so repeated keys reuse one Image. The object counts as
		// downloaded even if the lookup gives null.
		DownloadImages.getInstance().loadImage(key);
		img = DownloadImages.getInstance().getByKey(key);
		downloaded = true;
	}
	
	public DownloadImage(String key, Image img){
		this.downloadName = key;
		this.downloadKey = key;
		downloaded = false;
		downloading = false;
		this.img = img;
		downloaded = true;
	}
	
	/**下载使用图片*/
	public DownloadImage(boolean rmsStore, boolean isCache, byte rmsID, String imgName, Image defaultImg) {
		this.rmsStore = rmsStore;
		this.isCache = isCache;
		this.rmsID = rmsID;
		this.downloadName = imgName;
		this.downloadKey = RmsController.getKey(rmsID, imgName);
		this.rmsData = null;
		downloaded = false;
		downloading = false;
		this.img = defaultImg;
	}
	/**下载使用图片 默认使用缓存*/
	public DownloadImage(boolean rmsStore, byte rmsID, String imgName, Image defaultImg) {
		this(rmsStore, true, rmsID, imgName, defaultImg);
	}

	/**下载使用图片*/
	public DownloadImage(boolean rmsStore, boolean isCache, byte rmsID, String imgName) {
		this(rmsStore, isCache, rmsID, imgName, null);
	}
	/**下载使用图片 默认使用缓存*/
	public DownloadImage(boolean rmsStore, byte rmsID, String imgName) {
		this(rmsStore, true, rmsID, imgName, null);
	}
	
	
	
	/**先查本地，没有时开启网络下载
	 * @param checkNet 为true时只在网络空闲时下载*/
	public void download(boolean checkNet) {
		// A request starts only when the connection is idle, checkNet is false, or this is the
		// full-resource build. For example, download(true) while ConnPool is busy does nothing,
		// and a later doing() call retries.
		if (!downloaded && !downloading && (ConnPool.isIdle() || !checkNet || Consts.FULL_RES_VERSION)) {
			if(!findFromLocal()) {
				if(isCache)DownloadImages.getInstance().put(downloadKey, null);
				ConnPool.getResHandler().reqDownloadFile(this, rmsID, downloadName);
				downloading = true;
			}
		}
	}
	
	/**开启从RMS（本地）获得数据
	 * @return true表示成功获得本地数据并进行处理
	 * false表示没有本地数据存在*/
	public boolean findFromLocal(){
		if (rmsData != null) {
			return true;
		}
		if(isCache){
			// A present key with a null value is a download pending in another instance. Returning
			// true means no second request is sent, and img keeps its default.
			if (DownloadImages.getInstance().containsKey(downloadKey)) {
				Image imgtemp = DownloadImages.getInstance().getByKey(downloadKey);
				if (imgtemp != null) {
					img = imgtemp;
					downloaded = true;
				}
				return true;
			}
		}
		if (Consts.FULL_RES_VERSION) {
			rmsData = RmsController.getFromLocal(rmsID, downloadName, false);
		} else if (rmsStore) {						
			rmsData = RmsController.get(rmsID, downloadName);
			if(rmsData!=null){
				downloadCallback(null);
				return true;
			}
		}
		return false;
	}
	
	public void download(){
		download(true);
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
			rmsData.setData(content[0]);
			if (rmsStore && rmsData.getData() != null) {
				if (!Consts.FULL_RES_VERSION) {
					RmsController.add(rmsID, rmsData);
				}
			}
		}
		try {
			byte[] imageData = rmsData.getData();
			// A null or undecodable payload lands in the catch and leaves img unchanged. The entry
			// is still cached and marked downloaded.
			img = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception ex) {
			Debug.e("DownloadImage.parse:" + downloadKey + "下载错误");
		}
		
		if(isCache)DownloadImages.getInstance().put(downloadKey, img);
		// Dropping rmsData after decoding means a later findFromLocal goes to the cache, not to
		// this record.
		rmsData = null;
		downloading = false;
		downloaded = true;		
	}

	public final int draw(Graphics g, int x, int y, int anchor, boolean isDo) {
		int imgHeight = 0;
		if (img != null) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.drawImage(img, x, y, anchor);
			imgHeight = img.getHeight();
		}
		
		// Registration happens once per object, and only when isDo is true.
		if(isDo && !hasput){
			hasput = true;
			DoingManager.getInstance().put(this);
		}
		
		return imgHeight;
	}

	public void doing() {
		if (!downloaded && !downloading){
			download();
		}
	}

	public byte getExecuteMode() {
		return 0;
	}

	public byte getRange() {
		return 1;
	}

	public boolean isDoingOver() {
		return downloaded;
	}
	
	public final int draw(Graphics g, int x, int y, int anchor) {
		int imgHeight = 0;
		if (img != null) {
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.drawImage(img, x, y, anchor);
			imgHeight = img.getHeight();
		}
		
		if(!hasput){
			hasput = true;
			DoingManager.getInstance().put(this);
		}
		
		return imgHeight;
	}

	public Image getImg() {
		if(img==null){
			download();
		}
		return img;
	}
	
	

}
