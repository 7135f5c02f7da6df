/*
 * Loads a tiled map and keeps a camera over it. doing() is stepped repeatedly as a loading task.
 * It downloads the map description, then each layer file parsed by readLayout, then the images
 * listed by getImageNames, which are handed back through initImage in the same order. It finally
 * builds the block grid and centres the camera on the hero. After loading, moveCamera follows a
 * target with a dead band and a short drift, pushing each offset change to the grid layers. draw
 * paints the layers and elements with the same offsets, all held in one shared instance.
 */
package data.map;

import common.Consts;

import control.ProgressBar;

import game.IDoing;
import game.RoleContainer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import net.lorrarix.IResCallback;

import resource.DownloadBin;
import resource.DownloadImage;
import resource.DownloadMulti;

public class MapLayout implements IDoing {
	
	private static MapLayout instance;
	/**
	 * Created lazily on the first call and then shared by every caller.
	 */
	public static final MapLayout getInstance(){
		if (instance == null){
			instance = new MapLayout();
		}
		return instance;
	}
	
	private MapDesc mapDesc;
	
	private LayoutGrid floor;
	private LayoutGrid skyLayer1;
	private LayoutGrid skyLayer2;
	
	private LayoutModule modules;
	
	/**
	 * Map pixel shown at the top-left of the game area; it is negative when a map smaller than the
	 * view is centred.
	 */
	private int cameraOffX;
	private int cameraOffY;
	
	/**
	 * Last target passed to initCamera or moveCamera; moveCamera measures each step against it.
	 */
	private int cameraCenterX;
	private int cameraCenterY;
	
	/**
	 * With 40, the target can move between 40% and 60% of the view without scrolling.
	 */
	private final int PERCENT = 40;
	
	/**
	 * Drift direction in pixels and the number of calls left to drift; each real scroll restarts
	 * the count at 16.
	 */
	private int autoCameraVX;
	private int autoCameraVY;
	private int autoCameraDick;
	private final int AUTO_CAMERA_DICK = 16;
	
	/**
	 * rowCount is the largest row count of any layer read; colCount comes only from the floor
	 * layer.
	 */
	private byte rowCount;
	private byte colCount;

	private Elements elements = new Elements();
	
	private MapLayout(){
		
	}
	
	public final void doingElements(){
		elements.doing();
	}
	
	/**
	 * Counts must be reset here because readLayout only ever raises rowCount. Camera fields,
	 * elements and download state are kept.
	 */
	public void clean(){
		mapDesc = null;
		floor = null;
		skyLayer1 = null;
		skyLayer2 = null;
		modules = null;
		
		rowCount = 0;
		colCount = 0;
	}

	public void read(byte[] data){
		mapDesc = new MapDesc();
		mapDesc.readMapDesc(data);
	}
	
	public void initCamera(int centerx, int centery){
		cameraCenterX = centerx;
		cameraCenterY = centery;
		
		int mw = getWidth();
		if ( mw <= Consts.RECT_GAME.w ){
			// map narrower than the screen: center it
			cameraOffX = -(Consts.RECT_GAME.w - mw) >> 1;
		} else {
			// Centres the target, then clamps to the map edges: with a 240 px view, a 640 px map
			// and centre 600, the offset 480 is clamped to 400.
			cameraOffX = centerx - (Consts.RECT_GAME.w >> 1);
			if (cameraOffX < 0){
				cameraOffX = 0;
			} else if ((cameraOffX + Consts.RECT_GAME.w) > mw){
				cameraOffX = mw - Consts.RECT_GAME.w;
			}
		}
		
		int mh = getHeight();
		if (mh <= Consts.SCREEN_H){
			cameraOffY = -(Consts.SCREEN_H - mh) >> 1;
		} else {
			cameraOffY = centery - (Consts.SCREEN_H >> 1);
			if (cameraOffY < 0){
				cameraOffY = 0;
			} else if ((cameraOffY + Consts.SCREEN_H) > mh){
				cameraOffY = mh - Consts.SCREEN_H;
			}
		}
		
		if (floor != null){
			floor.initCameraForFloor(cameraOffX, cameraOffY);
		}
		
		if (skyLayer1 != null){
			skyLayer1.initCameraForSky(cameraOffX, cameraOffY);
		}
		
		if (skyLayer2 != null){
			skyLayer2.initCameraForSky(cameraOffX, cameraOffY);
		}
		
	}
	
	/**
	 * Keeps the horizontal offset between 0 and map width minus view width.
	 */
	private void trimCameraOffX(){
		int mw = getWidth();
		if (cameraOffX < 0){
			cameraOffX = 0;
		} else if ((cameraOffX + Consts.RECT_GAME.w) > mw){
			cameraOffX = mw - Consts.RECT_GAME.w;
		}
	}
	
	private void trimCameraOffY(){
		int mh = getHeight();
		if (cameraOffY < 0){
			cameraOffY = 0;
		} else if ((cameraOffY + Consts.SCREEN_H) > mh) {
			cameraOffY = mh - Consts.SCREEN_H;
		}
	}
	
	/**
	 * Targets outside the map are ignored. On an axis where the map is larger than the view, the
	 * camera moves by the target's step when the target is in the outer 40% of the view and moving
	 * toward that edge. With a 240 px view, a target at screen x 150 moving +2 scrolls by 2; a
	 * target at 120 does not.
	 */
	public final void moveCamera(int centerx, int centery, byte direct){
		if (centerx < 0 || centerx > getWidth()){
			return;
		}
		if (centery < 0 || centery > getHeight()){
			return;
		}
		
		boolean move = false;
		int mw = getWidth();
		if (mw > Consts.RECT_GAME.w){
			int dx = centerx - cameraCenterX;
			if (dx != 0){
				cameraCenterX = centerx;
				int sx = cameraCenterX - cameraOffX;
				// follow only when the target leaves the middle band of the screen
				if ( ( sx < (Consts.RECT_GAME.w * PERCENT/100) && dx < 0 )
					|| ( sx > (Consts.RECT_GAME.w * (100-PERCENT)/100) && dx > 0 ) ){
					cameraOffX += dx;
					trimCameraOffX();
					
					autoCameraVX = dx;
					autoCameraVY = 0;
					autoCameraDick = AUTO_CAMERA_DICK;
					
					move = true;
				}
			}
		}
		
		int mh = getHeight();
		if (mh > Consts.SCREEN_H){
			int dy = centery - cameraCenterY;
			if (dy != 0){
				cameraCenterY = centery;
				int sy = cameraCenterY - cameraOffY;
				// The vertical axis is handled after the horizontal one, so when both scroll the
				// drift ends up vertical.
				if ( ( sy < (Consts.SCREEN_H * PERCENT/100) && dy < 0 )
					|| ( sy > (Consts.SCREEN_H * (100-PERCENT)/100) && dy > 0 ) ){
					cameraOffY += dy;
					trimCameraOffY();
					
					autoCameraVX = 0;
					autoCameraVY = dy;
					autoCameraDick = AUTO_CAMERA_DICK;
					
					move = true;
				}
			}
		}
		
		// Layers are updated here only after a scroll; otherwise the drift may still move the
		// camera by itself.
		if (move){
			moveCameraDirect();
		} else {
			moveCameraAuto(centerx, centery, direct);
		}
	}
	
	/**
	 * A direct of 1 while drifting right, or 0 while drifting left, reverses the drift and
	 * restarts its count.
	 */
	private void moveCameraAuto(int centerx, int centery, byte direct){
		// facing direction changed: reverse the drift
		if ((direct == 1 && autoCameraVX > 0) || (direct == 0 && autoCameraVX < 0)){
			autoCameraVX = -autoCameraVX;
			autoCameraDick = AUTO_CAMERA_DICK;
		}
		
		// Each call uses one unit of the count and moves 2 px only when the target's screen
		// position is inside a band. The band is 30%–60% for left drift and 40%–70% for right
		// drift, which is 72–144 and 96–168 on a 240 px view. Vertical drift applies only when
		// there is no horizontal one.
		if (autoCameraDick > 0){
			autoCameraDick--;
			
			if (autoCameraVX != 0){
				int dx = centerx - cameraOffX;
				
				if (autoCameraVX < 0){
					if ( (dx > (Consts.RECT_GAME.w * 30/100))
							& (dx < (Consts.RECT_GAME.w * (100-PERCENT)/100)) ){
						cameraOffX -= 2;
						trimCameraOffX();
						moveCameraDirect();						
					}
				} else if (autoCameraVX > 0){
					if ( (dx < (Consts.RECT_GAME.w * (100-30)/100))
							& (dx > (Consts.RECT_GAME.w * PERCENT/100)) ){
						cameraOffX += 2;
						trimCameraOffX();
						moveCameraDirect();						
					}
				}
				
			} else if (autoCameraVY != 0){
				int dy = centery - cameraOffY;
				
				if (autoCameraVY < 0){
					if ( (dy > (Consts.SCREEN_H * 30/100))
						& (dy < (Consts.SCREEN_H * (100-PERCENT)/100)) ){
						cameraOffY -= 2;
						trimCameraOffY();
						moveCameraDirect();
					}
				} else if (autoCameraVY > 0){
					if ( (dy < (Consts.SCREEN_H * (100-30)/100))
						& (dy > (Consts.SCREEN_H * PERCENT/100)) ){
						cameraOffY += 2;
						trimCameraOffY();
						moveCameraDirect();						
					}
				}
			}

		}
		
	}
	
	/**
	 * The floor must already be loaded; the sky layers are optional.
	 */
	private void moveCameraDirect(){
		floor.moveCameraForFloor(cameraOffX, cameraOffY);
		if (skyLayer1 != null){
			skyLayer1.moveCameraForSky(cameraOffX, cameraOffY);
		}
		if (skyLayer2 != null){
			skyLayer2.moveCameraForSky(cameraOffX, cameraOffY);
		}
	}

	
	/**
	 * Layer format: a type byte, an image name (absent for modules), an id, rows, columns, a move
	 * rate, x and y offsets, and then the body read by the layer itself.
	 */
	public void readLayout(byte[] data){
		DataInputStream reader = null;
		try {
			reader = new DataInputStream(new ByteArrayInputStream(data));
			
			// layer type: 0 sky, 1 floor, 2 module
			byte ltype = reader.readByte();
			
			String imgname = null;
			if (ltype != 2){
				imgname = reader.readUTF();
			}
			
			String layid = reader.readUTF();
			
			byte rowcount = reader.readByte();
			byte colcount = reader.readByte();
			byte moverate = reader.readByte();
			byte layx = reader.readByte();
			byte layy = reader.readByte();
			
			Layout layout = null;
			
			if (rowcount > rowCount){
				rowCount = rowcount;
			}
			
			// Only the floor defines the map width.
			if (ltype == 1){
				colCount = colcount;
			}
			
			if (ltype == 1){
				layout = new LayoutGrid(ltype, layid, imgname, rowcount, colcount, moverate);
				layout.read(reader);
				floor = (LayoutGrid) layout;
				
			} else if (ltype == 0){
				layout = new LayoutGrid(ltype, layid, imgname, rowcount, colcount, moverate);
				layout.read(reader);
				// The first sky layer goes to skyLayer1; any later one replaces skyLayer2.
				if (skyLayer1 == null){
					skyLayer1 = (LayoutGrid) layout;
				} else {
					skyLayer2 = (LayoutGrid) layout;
				}
				
			} else if (ltype == 2){
				// The module layer is stored before its body is read, while grid layers are stored
				// only after a successful read.
				layout = modules = new LayoutModule(layid, imgname);
				modules.read(reader);
				
			}
			
			layout.setLayoutOffX(layx);
			layout.setLayoutOffY(layy);
			
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {}
			}
		}
	}

	/**
	 * Counts first to size the array, then fills it in a fixed order: floor, sky1, sky2, then each
	 * module picture with the first file suffix appended. initImage depends on this same order.
	 */
	public String[] getImageNames(){
		int count = 0;
		if (floor != null){
			count++;
		}
		if (skyLayer1 != null){
			count++;
		}
		if (skyLayer2 != null){
			count++;
		}
		if (modules != null){
			count += modules.getPicCount();
		}
		String[] names = new String[count];
		count = 0;
		if (floor != null){
			names[count] = floor.getImgName();
			count++;
		}
		if (skyLayer1 != null){
			names[count] = skyLayer1.getImgName();
			count++;
		}
		if (skyLayer2 != null){
			names[count] = skyLayer2.getImgName();
			count++;
		}
		if (modules != null){
			for (int i=0; i<modules.getPicCount(); i++){
				names[count] = modules.getPicName()[i] + IResCallback.FILE_SUFFIX[0];
				count++;
			}
		}
		return names;
	}
	
	/**
	 * Hands the downloaded images to the layers, in the order of {@link #getImageNames()}.
	 */
	public void initImage(DownloadImage[] dis){
		// dis needs at least as many entries as getImageNames returned, because entries are
		// consumed by a running index.
		int count = 0;
		if (floor != null){
			floor.initImage(dis[count].getImg());
			count++;
		}
		if (skyLayer1 != null){
			skyLayer1.initImage(dis[count].getImg());
			count++;
		}
		if (skyLayer2 != null){
			skyLayer2.initImage(dis[count].getImg());
			count++;
		}
		if (modules != null){
			for (int i=0; i<modules.getPicCount(); i++){
				modules.initImage(i, dis[count].getImg());
				count++;
			}
		}
	}

	public final void draw(Graphics g, boolean drawElements){
		// Clears the game area to black first, so parts not covered by the map, as with a narrow
		// centred map, stay black.
		g.setClip(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		
		g.setColor(0);
		g.fillRect(0, 0, Consts.RECT_GAME.w, Consts.SCREEN_H);
		
		// Modules and elements receive the map origin in screen coordinates instead of reading the
		// camera themselves.
		int x = -cameraOffX;
		int y = -cameraOffY;
		
		if (floor != null){
			g.setColor(0x111111);
			floor.draw(g);
		}
		if (skyLayer1 != null){
			g.setColor(0x222222);
			skyLayer1.draw(g);
		}
		if (skyLayer2 != null){
			g.setColor(0x333333);
			skyLayer2.draw(g);
		}
		if (modules != null){
			modules.draw(g, x, y);
		}
		if(drawElements){
			elements.draw(g, x, y);
		}
	}

	/**
	 * Tiles are 16 px, so 20 columns give 320 px.
	 */
	public int getWidth(){
		return colCount << 4;
	}
	
	public int getHeight(){
		return rowCount << 4;
	}
	
	public Elements getElements(){
		return elements;
	}
	
	/**
	 * Builds the block map: sky cells are marked 2, blocks from the map description 1.
	 */
	public void initBlock(){
		// The grid is sized from the counts set by readLayout, so every layer must be read before
		// this runs.
		byte[][] bytes = new byte[rowCount][colCount];
		mapDesc.setBlockArray(bytes);
		
		for (int i=0; i<2; i++){
			LayoutGrid sky = null;
			if (i == 0){
				sky = skyLayer1;
			}else{
				sky = skyLayer2;
			}
			if (sky != null){
				// Marks every cell within the sky layer's size with 2.
				for (int row=0; row<sky.getRowCount(); row++){
					for (int col=0; col<sky.getColCount(); col++){
						mapDesc.setBlock((byte) 2, col, row);
					}
				}
			}
		}
		
		// Listed blocks are written after the sky marks, so 1 overrides 2 on shared cells.
		int blockcount = mapDesc.getBlockCount();
		byte[] blockx = mapDesc.getBlockX();
		byte[] blocky = mapDesc.getBlockY();
		for (int i=0; i<blockcount; i++){
			int cx = blockx[i];
			int cy = blocky[i];
			mapDesc.setBlock((byte) 1, cx, cy);
		}
	}

	public MapDesc getMapDesc() {
		return mapDesc;
	}

	public int getCameraOffX() {
		return cameraOffX;
	}
	public int getCameraOffY() {
		return cameraOffY;
	}
	public byte getColCount() {
		return colCount;
	}
	public byte getRowCount() {
		return rowCount;
	}
	
	public LayoutModule getModules() {
		return modules;
	}
	
	/**
	 * Loading state advanced by doing().
	 */
	private byte downloadStep;
	private ProgressBar progressBar;
	
	private String mapDescName;
	private boolean over;
	
	private DownloadBin dbMapDesc;
	private DownloadBin[] dbMapLayer;
	private DownloadImage[] diImages;
	private DownloadMulti downloadMulti;
	
	public String getMapDescName() {
		return mapDescName;
	}
	public void setMapDescName(String mapDescName) {
		this.mapDescName = mapDescName;
	}

	
	public byte getDownloadStep() {
		return downloadStep;
	}

	/** 
	 * Advances the map loading one step: description, layers, images, then blocks and camera.
	 */
	@Override
	public void doing() {
		// Each call runs at most one step; steps 1, 3 and 6 poll and stay put until their download
		// completes.
		if (downloadStep==0) {
			if (progressBar != null) {
				progressBar.addTempMax(2);
			}
			dbMapDesc = new DownloadBin(false, (byte) 0, mapDescName);
			downloadStep++;

		} else if(downloadStep==1){
			dbMapDesc.download();
			if (dbMapDesc.isDownloaded()) {
				byte[] mapDescData = dbMapDesc.getRmsData().getData();
				dbMapDesc = null;
				MapLayout.getInstance().read(mapDescData);
				downloadStep++;
				if (progressBar != null) {
					progressBar.addTempMax(2);
				}
			}
			
		} else if (downloadStep == 2) {
			// Creates one layer download per layout id in the description.
			String[] fileNames = MapLayout.getInstance().getMapDesc().getLayoutID();
			byte filenum = (byte) fileNames.length;
			dbMapLayer = new DownloadBin[filenum];
			for(int i=0;i<filenum;i++){
				dbMapLayer[i] = new DownloadBin(true, (byte) 0, fileNames[i]);
			}
			downloadMulti = new DownloadMulti(dbMapLayer);
			downloadStep++;
			if (progressBar != null) {
				progressBar.addTempMax(2);
			}
			
		} else if (downloadStep==3) {
			downloadMulti.download();
			if (downloadMulti.isDownloaded()) {
				downloadMulti = null;
				downloadStep++;
				if (progressBar != null) {
					progressBar.addTempMax(2);
				}
			}
			
		} else if (downloadStep==4) {
			// Layers are parsed in layout id order. Clearing diImages makes step 5 begin with
			// allocation.
			for (int i=0;i<dbMapLayer.length;i++) {
				byte[] layoutbytes = dbMapLayer[i].getRmsData().getData();
				MapLayout.getInstance().readLayout(layoutbytes);
			}
			dbMapLayer = null;
			diImages = null;
			downloadStep++;
			if (progressBar != null) {
				progressBar.addTempMax(2);
			}
			
		} else if (downloadStep == 5) {
			// Image names are known only once every layer has been parsed in step 4.
			String[] fileNames = MapLayout.getInstance().getImageNames();
			byte filenum = (byte) fileNames.length;
			// first pass allocates the array, the next one starts the downloads
			if(diImages == null){
				diImages = new DownloadImage[filenum];
			}else{
				for(int i=0; i<filenum; i++){
					diImages[i] = new DownloadImage(true, (byte) 1, fileNames[i]);
				}
				downloadMulti = new DownloadMulti(diImages);
				if (progressBar != null) {
					progressBar.addTempMax(15);
				}
				downloadStep++;
				return;
			}
			
		} else if (downloadStep == 6) {
			downloadMulti.download();
			if (downloadMulti.isDownloaded()) {
				// Installs images, builds the block grid and centres the camera on the hero, all
				// from the final layer sizes.
				MapLayout.getInstance().initImage(diImages);
				diImages = null;
				downloadMulti = null;
				
				getInstance().initBlock();
				
				int hx = RoleContainer.getIns().getHero().getX();
				int hy = RoleContainer.getIns().getHero().getY();
				MapLayout.getInstance().initCamera(hx, hy);
				downloadStep++;
				if (progressBar != null) {
					progressBar.addTempMax(5);
				}
				// Step 7 matches no branch, so later calls do nothing until setDownloadStep resets
				// the step.
				over = true;
			}
			
		}
	
	}

	/**
	 * Step 0 starts a full load and clears over; any other step keeps the current over flag. The
	 * progress bar may be null.
	 */
	public void setDownloadStep(byte downloadStep, ProgressBar progressBar) {
		this.downloadStep = downloadStep;
		this.progressBar = progressBar;
		if(downloadStep == 0){
			over = false;
		}
	}

	@Override
	public byte getRange() {
		return 1;
	} 

	@Override
	public boolean isDoingOver() {
		return over;
	}
	
	@Override
	public byte getExecuteMode() {
		return 0;
	}

}
