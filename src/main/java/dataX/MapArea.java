/*
 * Describes one node of a layered map read from a data stream: type zero is an area with
 * connecting lines, display attributes, a level range and an optional child map, and type one is
 * an arrow pointing to another area by id. The constructor offsets every coordinate and creates
 * image download handles; download and isDownloaded fetch those images, and the draw methods
 * render according to the owning MapDesc depth.
 */
package dataX;

import activity.user.BigMap;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import net.ConnPool;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.Number;

import tool.HighGraphics;

public class MapArea {
	/**
	 * Added to every focus and line coordinate at load: x gains 40 and y loses 40.
	 */
	public final static int subx=40,suby=-40;
	/**
	 * Indexed by mapType minus one, so an open area drawn at depth three or four needs mapType
	 * from one to four.
	 */
	public static final int[] NODE_COLOR={
		0x95c301,0xffc78e,
		0xcdffcc,0xffc78e
	};
	
	public MapDesc myMapDesc;
	public byte type;
	
	public short id;
	public short parentID;
	public short mapID;
	public byte permission;
	public byte isChild;
	public byte isTrans;
	public short focusX;
	public short focusY;
	public byte lineNum;
	
	public byte[] lineCoordCount;
	
	public short[][] lineCoordX;
	public short[][] lineCoordY;
	public byte[] lineDirection;
	public byte mapType;
	public String mapName;
	public byte isOpen;
	public short captionImg;
	public byte captionMode;
	public short resImg;
	public short selectedMapName;
	public byte rotate90;
	
	public byte boss;
	public String selectedTip;
	public int levelMax,levelMin;
	public int mapLv;
	public short limitCount;
	
	public MapDesc child;
	public byte arrowRotate;
	
	
	public DownloadImage diCaption,diRes,diSelectedMapName;
	public static DownloadImage diLightBack;
	public MapArea(DataInputStream dos,MapDesc myMapDesc) throws Exception{
		this.myMapDesc=myMapDesc;
		type=dos.readByte();
		if(type==0){
			id=dos.readShort();
			parentID=dos.readShort();
			mapID=dos.readShort();
			
			permission=dos.readByte();
			isChild=dos.readByte();
			isTrans=dos.readByte();
			
			focusX=(short)(dos.readShort()+subx);
			focusY=(short)(dos.readShort()+suby);
			lineNum=dos.readByte();
			lineCoordCount=new byte[lineNum];
			lineCoordX=new short[lineNum][];
			lineCoordY=new short[lineNum][];
			lineDirection=new byte[lineNum];
			
			for(int i=0;i<lineNum;i++){
				byte jcount;
				lineCoordCount[i]=jcount=dos.readByte();
				lineCoordX[i]=new short[jcount];
				lineCoordY[i]=new short[jcount];
				for(int j=0;j<jcount;j++){
					lineCoordX[i][j]=(short)(dos.readShort()+subx);
					lineCoordY[i][j]=(short)(dos.readShort()+suby);
					
				}
				lineDirection[i]=dos.readByte();
			}
			
			mapType=dos.readByte();
			mapName=dos.readUTF();
			isOpen=dos.readByte();
			captionImg=dos.readShort();
			captionMode=dos.readByte();
			resImg=dos.readShort();
			selectedMapName=dos.readShort();
			
			rotate90=dos.readByte();
			boss=dos.readByte();
			selectedTip=dos.readUTF();
			levelMax=dos.readInt();
			levelMin=dos.readInt();
			mapLv=dos.readInt();
			limitCount=dos.readShort();
			if( captionImg>0){
			}

			// No resource image is set up at depth two, so downloadRes does nothing there.
			if( resImg>0 && myMapDesc.depth!=2){
				diRes=new DownloadImage("map/"+resImg);
			}

			if(selectedMapName>0){
				diSelectedMapName=new DownloadImage("map/"+selectedMapName);
			}
			
			// The child map follows this area in the same stream and is read recursively one level
			// deeper, then linked back to this node before its selection is set.
			if(isChild==1){
				child=new MapDesc(dos,myMapDesc.depth+1);
				child.parent=myMapDesc;
				child.parentNode=this;
				child.selectedIndex=child.getCityId();
			}
		}else if(type==1){
			focusX=(short)(dos.readShort()+subx);
			focusY=(short)(dos.readShort()+suby);
			id=dos.readShort();
			arrowRotate=dos.readByte();
		}
	}
	
	public void loadDipCaption(){
		if(captionMode==0){
			diCaption=new DownloadImage("map/"+captionImg);
		}else{
			diCaption=new DownloadImage(false,false,(byte)15,captionImg+IResCallback.FILE_SUFFIX[0]);
		}
		
	}
	
	public void download(){
		if(type==0){
			if(diSelectedMapName!=null){
				diSelectedMapName.download(false);
			}
		}else if(type==1){
			// The target is searched in the parent map first, then the top-level map, and its
			// resource image download starts if found.
			MapArea dest=myMapDesc.parent.findMapAreaByID(id);
			if(dest==null){
				dest=MapDesc.topParent.findMapAreaByID(id);
			}
			if(dest!=null){
				dest.downloadRes();
			}
		}
	}
	public boolean isDownloaded(){
		if(type==0){
			if(diSelectedMapName!=null && !diSelectedMapName.isDownloaded()){
				return false;
			}
		}else if(type==1){
			MapArea dest=myMapDesc.parent.findMapAreaByID(id);
			if(dest==null){
				dest=MapDesc.topParent.findMapAreaByID(id);
			}
			return dest.isDownloaded1();
		}
		return true;
	}
	
	public void downloadRes(){
		if(diRes!=null){
			diRes.download(false);
		}
	}
	public boolean isDownloaded1(){
		return true;
	}
	
	private int flagDick;
	public void draw(Graphics g){
		// Depths one and two draw only the name image, 20 pixels lower at depth one; depths three
		// and four draw type-zero areas as 27 by 15 boxes, grey when closed, with camp, boss and
		// hero markers.
		if(myMapDesc.depth==1 || myMapDesc.depth==2){
			int x,y;
			
			x=focusX;
			y=(myMapDesc.depth==1?(focusY+20):focusY);
			diSelectedMapName.draw(g,x, y,20);
		}else if((myMapDesc.depth==3||myMapDesc.depth==4)&&type==0){
			int i=(isOpen==1?NODE_COLOR[mapType-1]:0xc0c0c0);
			HighGraphics.fillRect(g,focusX,focusY,27,15,i);
			HighGraphics.drawRect(g, focusX, focusY, 27, 15,0x35243e);
			byte manorrace=ConnPool.getMapHandler().getMapManorRace(mapID);
			if(manorrace!=-1){
				ImagesUtil.drawWarCampIcon(g,focusX+6,focusY,(byte)(manorrace-1));
			}
			if(boss==1)
				ImagesUtil.animiBossFlag.drawModule(g,focusX+13,focusY+7,0,3);
			if(mapID==ConnPool.getMapHandler().changeMapID){
				// The counter cycles 0 to 15 and is divided by four, so each of four frames shows
				// for four draws; counter 9 shows frame 2.
				flagDick=(flagDick+1)%16;
				ImagesUtil.animiHeroFlag.drawModule(g,focusX+14,focusY+2,flagDick/4,17);
			}
		}
	}
	
	public void drawSelected(Graphics g){
		if(type==0){
			// Two rectangles one pixel apart form a two-pixel border around the 27 by 15 box.
			HighGraphics.drawRect(g,focusX-1,focusY-1,29,17,0xffff);
			HighGraphics.drawRect(g,focusX,focusY,27,15,0xffff);
		}else if(type==1){
			int t=this.getRotate(arrowRotate);
			HighGraphics.drawImageRotate(g,BigMap.imgArrow1,focusX-5,focusY-5,11,11,0,0,t);
		}
	}
	
	public boolean hasTip(){
		return (levelMax>0||mapType==3);
	}
	public void drawTip(Graphics g,int x,int y){
		// Type three shows the map level, then either a single marker when the limit is one or the
		// limit number with its label; otherwise a positive level cap shows the minimum and
		// maximum levels.
		if(mapType==3){
			x=Number.draw(g,1,mapLv,x,y+2);
			BigMap.animiText.drawModule(g,x,y,4);
			x+=12;
			if(limitCount==1){
				BigMap.animiText.drawModule(g,x-2,y,1);
			}else{
				x=Number.draw(g,1,limitCount,x,y+2);
				BigMap.animiText.drawModule(g,x,y,5);
			}
		}else if(levelMax>0){
			BigMap.animiText.drawModule(g,x,y,0);
			x=Number.draw(g,1,levelMin,x+48,y+2);
			BigMap.animiText.drawModule(g,x,y,3);
			Number.draw(g,1,levelMax,x+6,y+2);
		}
	}
	
	public void drawLines(Graphics g){
		g.setColor(0xf8f400);
		for(int i=0;i<lineNum;i++){
			HighGraphics.clipScreen(g);
			for(int j=1;j<lineCoordCount[i];j++){
				g.drawLine(lineCoordX[i][j-1],lineCoordY[i][j-1],lineCoordX[i][j],lineCoordY[i][j]);
			}
			byte direct=lineDirection[i];
			// A positive direction puts a rotated arrow centred on the line's last point.
			if(direct>0){
				int t=this.getRotate(direct);
				
				int x=lineCoordX[i][lineCoordCount[i]-1];
				int y=lineCoordY[i][lineCoordCount[i]-1];
				HighGraphics.drawImageRotate(g,BigMap.imgArrow,x-4,y-4,9,9,0,0,t);
			}
		}


	}
	/**
	 * Maps direction codes one to four to rotation codes 0, 3, 6 and 5; any other code gives 0.
	 */
	private int getRotate(int direct){
		int t=0;
		if(direct==1){
			t=0;
		}else if(direct==2){
			t=3;
		}else if(direct==3){
			t=6;
		}else if(direct==4){
			t=5;
		}
		return t;
	}

}
