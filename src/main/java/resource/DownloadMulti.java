/*
 * Each download() call starts or polls every item and reports completion only when all are done,
 * so callers repeat it until isDownloaded returns true.
 */
package resource;

/**批量下载文件 */
public class DownloadMulti{

	private boolean downloaded = false;
	
	private DownloadBase[] downloadBases;

	/**下载数组中的文件（图片、音乐、动画等）*/
	public DownloadMulti(DownloadBase[] downloadBases) {
		this.downloadBases = downloadBases;
	}
	
	/**开始批量下载*/
	public void download() {
		downloaded = true;
		for (int i = 0; i < downloadBases.length; i++) {
			downloadBases[i].download();
			if (!downloadBases[i].isDownloaded()) {
				downloaded = false;
			}
		}
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
