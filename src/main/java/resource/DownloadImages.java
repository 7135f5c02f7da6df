/*
 * Shared image cache bounded both by entry count and by total weight, where weight is the pixel
 * area divided by 256 with a floor of 4. put first removes any existing entry for the key. It then
 * evicts through trim until the count is under MAX_COUNT and the total weight stays below
 * MAX_WEIGHT.
 */
package resource;

import javax.microedition.lcdui.Image;

import tool.VectorHash;

/**下载过程中用到的所有Image集合*/
public class DownloadImages {
	/**最大可容纳图片数量*/
	public static int MAX_COUNT = 100;
	public static short MAX_WEIGHT = 1300;
	
	private static DownloadImages instance;
	
	public static DownloadImages getInstance() {
		if (instance == null) {
			instance = new DownloadImages();
		}
		return instance;
	}
	
	private DownloadImages() {
		vs = new VectorHash(MAX_COUNT);
	}
	
	private int weight;
	/**所有Image集合*/
	private VectorHash vs;
	
	public void put(String key, Image img) {
		if (vs.containsKey(key)) {
			weight -=getWeight(getByKey(key));
			vs.remove(key);
		}
		if (vs.size() >= MAX_COUNT) {
			trim();
		}
		int tempweight = getWeight(img);
		while (weight + tempweight >= MAX_WEIGHT) {
			trim();
		}
		vs.put(key, img);
		weight+=tempweight;
	}

	
	
	private void trim() {
		weight-= getWeight((Image) vs.getByIndex(vs.getDevelopmentIndex()));
		vs.remove(vs.getDevelopmentIndex());
	}
	
	public static int getWeight(Image image) {
		if(image==null)return 0;
		// For example, a 40x30 image gives 1200>>8 = 4, and a 16x16 image gives 1, raised to 4.
		// Null images weigh 0, so pending markers never force evictions.
		int wgh = (image.getWidth()*image.getHeight())>>8;
		return wgh<4?4:wgh;
	}

	public Image getByKey(String key) {
		return (Image) vs.getByKey(key);
	}
	
	public boolean containsKey(String key) {
		return vs.containsKey(key);
	}

	/**
	 * 加载图片
	 * @param key
	 */
	public void loadImage(String key) {
		if (key != null && !containsKey(key)) {
			put(key, ImagesUtil.createImage(null, key));
		}
	}
	
	public int getSize() {
		return vs.size();
	}
	
	public int getWeights() {
		return weight;
	}
}
