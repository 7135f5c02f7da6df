package resource;

/**批量下载文件 */
public class DownloadMulti{

	private boolean downloaded = false;
	
	private DownloadBase[] dbsa;

	/**下载数组中的文件（图片、音乐、动画等）*/
	public DownloadMulti(DownloadBase[] downloadBases) {
		this.dbsa = downloadBases;
	}
	
	/**开始批量下载*/
	public void download() {
		// Starts true and is cleared by any item not yet finished, so calling this again rechecks
		// every item.
		downloaded = true;
		for (int i = 0; i < dbsa.length; i++) {
			dbsa[i].download();
			if (!dbsa[i].isDownloaded()) {
				downloaded = false;
			}
		}
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
