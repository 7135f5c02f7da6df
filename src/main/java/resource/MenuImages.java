/*
 * Lazily loads and caches menu images by numeric key. Each image holds two frames side by side,
 * each 13 pixels tall: the left one for the selected state and the right one for the normal state.
 */
package resource;

import data.ClipImage;
import data.Rectangle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tool.HighGraphics;
import tool.VectorHash;

public class MenuImages {

	private static final byte IMG_HEIGHT = 13;
	
	private VectorHash vs;
	/**最大可容纳图片数量*/
	private static int MAX_COUNT = 12;
	
	private static MenuImages instance;
	
	private MenuImages() {
		vs = new VectorHash(MAX_COUNT);
	}
	
	public static MenuImages getInstance() {
		if (instance == null) {
			instance = new MenuImages();
		}
		return instance;
	}
	
	public Image get(byte key) {
		Image img;
		// The byte key becomes its decimal string, for example 5 becomes "5". That string serves
		// as both the cache key and the file name.
		String strkey = key + "";
		if (!vs.containsKey(strkey)) {
			img = ImagesUtil.createImage("menu", strkey);
			vs.put(strkey, img);
		} else {
			img = (Image)vs.getByKey(strkey);
		}
		return img;
	}
	
	public ClipImage get(byte key, boolean selected) {
		Image img = get(key);
		// Half the width is one frame; for example, a 60-pixel-wide image gives frames at x 0 and
		// 30.
		int w = img.getWidth() >> 1;
		ClipImage ci = new ClipImage();
		ci.img = img;
		ci.rect = new Rectangle();
		ci.rect.x = (selected?0:w);
		ci.rect.y = 0;
		ci.rect.w = w;
		ci.rect.h = IMG_HEIGHT;
		return ci;
	}
	
	public void draw(Graphics g, byte key, boolean selected, int x, int y) {
		Image img = get(key);
		int w = img.getWidth() >> 1;
		HighGraphics.drawImage(g, img, x, y, selected?0:w, 0, w, IMG_HEIGHT);
	}
	
	public void clean() {
		vs.removeAll();
	}
}
