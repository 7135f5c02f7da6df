/*
 * Layer built from placed elements. read parses picture names, modules (rectangles cut from those
 * pictures), frames (lists of modules with offsets and rotations), downloadable animations and
 * element placements. A type-0 element draws its frame's modules from picImages, which initImage
 * must fill by index. Any other type is an animation: it downloads its action data first, then its
 * image, and only after both are present does it animate. draw places only elements whose sort
 * value is 0, scaling each one's x by its move rate.
 */
package data.map;

import common.Consts;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.animi.DownloadAnimi;

import tool.HighGraphics;

public class LayoutModule extends Layout {

	private byte picCount;
	private String[] picName;
	/**
	 * Parallel to picName and filled slot by slot through initImage. A slot stays null until
	 * initImage fills it.
	 */
	private Image[] picImages;

	private short moduleCount;
	/**
	 * Index into picImages for each module, plus that module's source rectangle.
	 */
	private byte[] moduleImage;
	private short[] moduleX;
	private short[] moduleY;
	private short[] moduleWidth;
	private short[] moduleHeight;

	private short frameCount;
	private byte[] frameModuleCount;
	private short[][] frameModuleIndex;
	private short[][] frameX;
	private short[][] frameY;
	private byte[][] frameRotate;

	private byte animiCount;
	private String[] animiNames;
	private String[] animiImgNames;
	private DownloadAnimi[] animiInfos;
	private DownloadImage[] animiImgs;
	/**
	 * Frame counter for each animation, not for each element. Every draw of an element using the
	 * same animation advances the same counter.
	 */
	private short[] animiFrames;

	private short elementCount;
	private byte[] elementType;
	private byte[] elementIndex;
	private byte[] elementActionIndex;
	private short[] elementX;
	private short[] elementY;
	private byte[] elementMoveRate;
	private byte[] elementSort;

	public LayoutModule(String id, String imgName) {
		super(id, imgName, TYPE_MODULE);
	}

	public short getMapX(int mindex) {
		return elementX[mindex];
	}

	public short getMapY(int mindex) {
		// layoutOffY is added as plain pixels, not scaled by a tile size.
		int my = elementY[mindex] + layoutOffY;
		return (short) my;
	}

	public void initImage(int index, Image image) {
		this.picImages[index] = image;
	}

	@Override
	public void read(DataInputStream dis) throws Exception {
		picCount = dis.readByte();
		picName = new String[picCount];
		picImages = new Image[picCount];
		for (int i = 0; i < picCount; i++) {
			picName[i] = dis.readUTF();
		}

		moduleCount = dis.readShort();
		moduleImage = new byte[moduleCount];
		moduleX = new short[moduleCount];
		moduleY = new short[moduleCount];
		moduleWidth = new short[moduleCount];
		moduleHeight = new short[moduleCount];
		for (int i = 0; i < moduleCount; i++) {
			moduleImage[i] = dis.readByte();
			moduleX[i] = dis.readShort();
			moduleY[i] = dis.readShort();
			moduleWidth[i] = dis.readShort();
			moduleHeight[i] = dis.readShort();
		}

		frameCount = dis.readShort();
		frameModuleCount = new byte[frameCount];
		frameModuleIndex = new short[frameCount][];
		frameX = new short[frameCount][];
		frameY = new short[frameCount][];
		frameRotate = new byte[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			frameModuleCount[i] = dis.readByte();
			frameModuleIndex[i] = new short[frameModuleCount[i]];
			frameX[i] = new short[frameModuleCount[i]];
			frameY[i] = new short[frameModuleCount[i]];
			frameRotate[i] = new byte[frameModuleCount[i]];
			for (int j = 0; j < frameModuleCount[i]; j++) {
				frameModuleIndex[i][j] = dis.readShort();
				frameX[i][j] = dis.readShort();
				frameY[i][j] = dis.readShort();
				frameRotate[i][j] = dis.readByte();
			}
		}

		animiCount = dis.readByte();
		animiNames = new String[animiCount];
		animiImgNames = new String[animiCount];
		animiInfos = new DownloadAnimi[animiCount];
		animiImgs = new DownloadImage[animiCount];
		animiFrames = new short[animiCount];
		for (int i = 0; i < animiCount; i++) {
			animiNames[i] = dis.readUTF();
			// FILE_SUFFIX[0] is appended to each animation image name.
			animiImgNames[i] = dis.readUTF()
					.concat(IResCallback.FILE_SUFFIX[0]);
			// Only the download helpers are created here; drawElement starts the downloads when
			// the element is first drawn.
			animiInfos[i] = new DownloadAnimi(false,
					(byte) 8, animiNames[i]);
			animiImgs[i] = new DownloadImage(false,
					(byte) 9, animiImgNames[i]);
		}

		elementCount = dis.readShort();
		elementType = new byte[elementCount];
		elementIndex = new byte[elementCount];
		elementActionIndex = new byte[elementCount];
		elementX = new short[elementCount];
		elementY = new short[elementCount];
		elementMoveRate = new byte[elementCount];
		elementSort = new byte[elementCount];
		for (int i = 0; i < elementCount; i++) {
			elementType[i] = dis.readByte();
			elementIndex[i] = dis.readByte();
			// 动画元素多带一个动作号
			if (elementType[i] == 1) {
				elementActionIndex[i] = dis.readByte();
			}
			elementX[i] = dis.readShort();
			elementY[i] = dis.readShort();
			elementMoveRate[i] = dis.readByte();
			elementSort[i] = dis.readByte();
		}
	}

	/**
	 * 绘制
	 * 
	 * @param g
	 */
	@Override
	public void draw(Graphics g, int offX, int offY) {
		offY += layoutOffY;

		for (int index = 0; index < elementCount; index++) {
			if (elementSort[index] == 0) {
				// 层的位移率
				int tx = ((elementMoveRate[index] * offX) >> 4) + elementX[index];
				int ty = offY + elementY[index];
				drawElement(g, index, tx, ty);
			}
		}
	}

	/**
	 * 绘制
	 * 
	 * @param g
	 * @param offX
	 * @param offY
	 */
	public void drawElement(Graphics g, int index, int offX, int offY) {
		// For a type-0 element this indexes a frame; for other types it indexes an animation.
		byte eindex = elementIndex[index];
		if (elementType[index] == 0) {
			for (byte j = 0; j < frameModuleCount[eindex]; j++) {
				int mi = frameModuleIndex[eindex][j];

				int mx = offX + frameX[eindex][j];
				int my = offY + frameY[eindex][j];
				int mw = moduleWidth[mi];
				int mh = moduleHeight[mi];

				// Modules outside the screen rectangle are skipped.
				if (Consts.RECT_SCREEN.collision(mx, my, mw, mh)) {
					byte rotate = frameRotate[eindex][j];
					int imgIndex = moduleImage[mi];
					int offx = moduleX[mi];
					int offy = moduleY[mi];

					HighGraphics.drawImageRotate(g, picImages[imgIndex], mx, my, mw, mh,
							offx, offy, rotate);
				}
			}
		} else {
			int action = elementActionIndex[index];
			DownloadAnimi da = animiInfos[eindex];
			DownloadImage di = animiImgs[eindex];
			// Each call moves at most one step further: download the actions, then the image, then
			// draw. Nothing is drawn until both are ready.
			if (!da.isDownloaded()) {
				da.download();
			} else if (!di.isDownloaded()) {
				// 只有在action文件下载完成之后，才下载图片文件
				di.download();
			} else {
				int frame = getFrame(eindex, action);
				da.draw(g, di.getImg(), action, frame, offX, offY);
			}
		}
	}

	/**
	 * The counter rises once per call and the frame index is counter/2, so each frame lasts two
	 * calls. For a 3-frame action the frames run 0,1,1,2,2,0.
	 */
	private int getFrame(int index, int action) {
		animiFrames[index]++;
		if (animiFrames[index] / 2 >= animiInfos[index].getAnimi()
				.act[action].length) {
			animiFrames[index] = 0;
		}
		return animiFrames[index] / 2;
	}

	public byte getPicCount() {
		return picCount;
	}

	public String[] getPicName() {
		return picName;
	}

	/**
	 * Returns the number of placed elements, elementCount.
	 */
	public short getModuleCount() {
		return elementCount;
	}

	public byte[] getModuleSort() {
		return elementSort;
	}
}
