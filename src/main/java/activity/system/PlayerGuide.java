/*
 * Runs the new-player introduction as a stage machine: flag picks the stage and subFlag the step
 * within it. changeFlag sets flag and runs init for that stage, doing advances the step each
 * frame, and paint draws it. The intro stages show the game map and text, the race images and
 * texts, then the player's own race, each built from alpha fades, short image blinks and scroll
 * texts the player closes. The last intro stage sends the end-of-guide request and waits. The
 * help, profession tip and closing tips follow through resume and key presses, and key 22 during
 * the intro fades to black and jumps to the request.
 */
package activity.system;

import activity.Activity;

import common.Consts;

import control.KeyResult;
import control.MessageBox;
import control.ScrollText;

import game.GameController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.ConnPool;
import net.lorrarix.IResCallback;

import resource.UIUtil;

import tool.RmsController;
import tool.RmsData;
import tool.Util;

public class PlayerGuide extends Activity{
	private String gameDesc;
	private String[] raceDesc;
	private String playerDesc;
	private String profDesc;
	private String desc;
	private String guideDesc;
	/**
	 * raceDesc is indexed with playRace-1, and a value of 1 selects the first image set while any
	 * other value selects the second.
	 */
	private byte playRace;
	
	public static PlayerGuide instance;
	
	/**
	 * Stage values below FLAG_WAIT are the intro stages that draw the skip bar and can be skipped.
	 */
	private static final byte FLAG_GAME_DESC 	= 0;
	private static final byte FLAG_RACE_DESC 	= 1;
	public static final byte FLAG_PROF_DESC 	= 2;
	private static final byte FLAG_GAME_DRAW_DESC = 3;
	private static final byte FLAG_WAIT 		= 4;
	private static final byte FLAG_PLAYER_DESC 	= 5;
	private static final byte FLAG_HELP 		= 6;
	private static final byte FLAG_FINAL		= 7;
	private static final byte FLAG_BEFOREFINAL	= 8;

	
	private Image gameMap;
	private Image raceMap;
	private Image captionImage;
	private Image raceEnemyImage;
	private Image raceBronImage;
	private boolean sendMessage;
	
	private ScrollText scrollText;
	/**
	 * Strength of the shadow drawn over the map: starting at 255 and falling to 0 uncovers it.
	 * doingAlpha moves it by 2 per frame.
	 */
	private short alpha;
	private boolean useAlpha;
	/**
	 * 0 fades alpha down to 0, and 1 fades it up to alphaMax.
	 */
	private byte alphaChange;
	private short alphaMax;
	private byte subFlag;
	private boolean drawImage;
	private short waitTime;

	private HelpScreen screen;
	
	/**
	 * Rows 0 and 1 place the two race images of the race stage, swapped by race. Rows 2 and 3
	 * place the race image of the player stage for race 1 and for any other race.
	 */
	private short[][] imagePosition = {
		{96,80}, {203,83}, {100,89}, {201,139}
	};
	private short bronImgX;
	private short bronImgY;
	private short enemyImgX;
	private short enemyImgY;
	
	public void setPlayerGuide(
			    byte playRace,
				String gameDesc,
				String[] raceDesc,
				String playerDesc,
				String profDesc,
				String desc,
				String guidDesc
				){
		this.playRace=playRace;
		this.gameDesc=gameDesc;
		this.raceDesc=raceDesc;
		this.playerDesc=playerDesc;
		this.profDesc=profDesc;
		this.desc=desc;
		this.guideDesc=guidDesc;
		this.flag=FLAG_GAME_DESC;
	}
	
	public void doing(){
		switch(flag){
		case FLAG_GAME_DESC:
			doingGameDesc();
			break;
		case FLAG_RACE_DESC:
			doingRaceDesc();
			break;
		case FLAG_PROF_DESC://doing在其他地方
			break;
		case FLAG_PLAYER_DESC:
			doingPlayerDesc();
			break;
		case FLAG_GAME_DRAW_DESC:
			doingScrollText();
			break;
		case FLAG_WAIT:
			break;
		case FLAG_FINAL://doing在其他地方
			break;
		case FLAG_HELP:
			screen.doing();
			break;
		}
		
		// While skipping, once the fade up to 255 ends, the request goes out and the wait stage
		// starts, whose init drops all images and texts.
		if(sendMessage){
			if(!	doingAlpha()){
				sendMessage();
				this.sendMessage=false;
				
				changeFlag(FLAG_WAIT);
			}
		}
	}
	
	private void initGameDesc(){
		// Takes the guide data from the role handler and clears it there, so it is read only once.
		Guide g=ConnPool.getRoleHandler().getGuide();
		
		this.setPlayerGuide(
				g.race       ,
				g.gameDesc   ,
				g.raceDesc   ,
				g.playerDesc ,
				g.profDesc   ,
				g.desc       ,
				g.guideDesc   
		);
		ConnPool.getRoleHandler().setGuide(null);
		
		RmsData data = RmsController.get( (byte) 14, "1000.png" );
		if ( data != null ) {
			gameMap = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		
		data= RmsController.get( (byte) 14, "10011.png" );
		if ( data != null ) {
			captionImage = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		String name;
		String tempName;
		// Race 1 uses set 1002 as its own image and 2002 as the enemy image, placed at rows 0 and
		// 1. Any other race swaps both the names and the rows.
		if(playRace==1){
			name="1002";
			tempName="2002";
			
			bronImgX=imagePosition[0][0];
			bronImgY=imagePosition[0][1];
			enemyImgX=imagePosition[1][0];
			enemyImgY=imagePosition[1][1];
			
		}else{
			name="2002";
			tempName="1002";
			
			bronImgX=imagePosition[1][0];
			bronImgY=imagePosition[1][1];
			enemyImgX=imagePosition[0][0];
			enemyImgY=imagePosition[0][1];
		}
		data= RmsController.get((byte)14,name+IResCallback.FILE_SUFFIX[0]);
		if(data!=null){
			raceBronImage = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		
		data= RmsController.get((byte)14,tempName+IResCallback.FILE_SUFFIX[0]);
		if(data!=null){
			raceEnemyImage = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		
		// Starts fully covered, so the map is uncovered over 128 frames (255 down by 2, clamped at
		// 0).
		alpha=255;
		waitTime=0;
		useAlpha=true;
		alphaChange=0;
		
		scrollText=ScrollText.getInstance1();
		scrollText.scrollVInit(gameDesc, 8, 148, Consts.SCREEN_W-16, 80);
		subFlag=0;
	}
	
	private void initRaceDesc(){
		this.useAlpha=true;
		alpha=153;
		alphaChange=0;
		gameDesc=null;
		// Reuses the scroll text built in initGameDesc, now with the own race text.
		this.scrollText.scrollVInit(raceDesc[playRace-1], 8, 148, Consts.SCREEN_W-16,80);
		subFlag=0;
	}
	
	private void doingGameDesc(){
		// Step 0 uncovers the map. Step 1 dims it back up to 153 (77 frames from 0), and only then
		// does the scroll text stage begin.
		if(subFlag==0){
			if(!this.doingAlpha()){
				subFlag=1;
				alphaMax=153;
				alphaChange=1;
				useAlpha=true;
			}
		}else if(subFlag==1){
			if(!this.doingAlpha()){
				this.changeFlag(FLAG_GAME_DRAW_DESC);
			}
		}
	}
	
	private void doingScrollText(){
		boolean close=this.scrollText.isClose();
		if(close){
			this.changeFlag(FLAG_RACE_DESC);
		}
	}
	
	/**
	 * Steps: 0 uncovers, 1 blinks the own race image, 2 dims, 3 shows its text until closed, 4
	 * uncovers again and loads the other race text, 5 to 7 repeat blink, dim and text for the
	 * enemy image, and 8 fades to 255 before the player stage.
	 */
	private void doingRaceDesc(){
		if(subFlag==0){
			if(!this.doingAlpha()){
				subFlag=1;
				drawImage=true;
			}
		}else if(subFlag==1){
			waitTime++;
			// Toggles at counts 3, 6, 9, 12 and 15, and at 15 the image is forced visible.
			if(waitTime%3==0){
				drawImage=!drawImage;
				
			}
			if(waitTime==15){
				
				drawImage=true;
				subFlag=2;
				
				alphaMax=153;
				alphaChange=1;
				useAlpha=true;
			}
		}else if(subFlag==2){
			if(!this.doingAlpha()){
				
				drawImage=true;
				waitTime=0;
				subFlag=3;
			}
		}else if(subFlag==3){
			boolean close=this.scrollText.isClose();
			if(close){
				subFlag=4;
				useAlpha=true;
				alphaChange=0;
			}
		}else if(subFlag==4){
			if(!this.doingAlpha()){
				subFlag=5;
				drawImage=true;
				// playRace==1?1:0 picks the other race entry, shown in a taller box of 130.
				this.scrollText.scrollVInit(raceDesc[playRace==1?1:0], 8, 148, Consts.SCREEN_W-16,130);
			}
		}else if(subFlag==5){
			waitTime++;
			if(waitTime%3==0){
				drawImage=!drawImage;
			}
			if(waitTime==15){
				
				drawImage=true;
				subFlag=6;
				
				alphaMax=153;
				alphaChange=1;
				useAlpha=true;
			}
		}else if(subFlag==6){
			if(!this.doingAlpha()){
				
				drawImage=true;
				waitTime=0;
				subFlag=7;
			}
		}else if(subFlag==7){
			boolean close=this.scrollText.isClose();
			if(close){
				subFlag=8;
				alphaChange=1;
				alphaMax=255;
			}
		}else if(subFlag==8){
			if(!this.doingAlpha()){
				drawImage=false;
				this.changeFlag(FLAG_PLAYER_DESC);
			}
		}
	}
	
	private void initPlayerDesc(){
		gameMap=null;
		raceEnemyImage=null;
		raceDesc=null;
		// The own race image of the race stage becomes this stage's caption before raceBronImage
		// is reloaded.
		captionImage=raceBronImage;
		String name;
		String tempName;
		if(playRace==1){
			name="1001";
			tempName="1004";
			bronImgX=imagePosition[2][0];
			bronImgY=imagePosition[2][1];
		}else{
			name="2001";
			tempName="2004";
			bronImgX=imagePosition[3][0];
			bronImgY=imagePosition[3][1];
		}
		
		RmsData data= RmsController.get((byte)14,name+IResCallback.FILE_SUFFIX[0]);
		if(data!=null){
			raceMap = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		data = RmsController.get( (byte) 14, tempName+IResCallback.FILE_SUFFIX[0]);
		if ( data != null ) {
			raceBronImage = Image.createImage( data.getData(), 0, data.getDataLength() );
		}
		drawImage=false;
		useAlpha=true;
		subFlag=0;
		alphaChange=0;
		alpha=255;
		
		
		scrollText.scrollVInit(playerDesc, 8, 148, Consts.SCREEN_W-16, 80);
	}
	
	private void doingPlayerDesc(){
		if(subFlag==0){
			if(!doingAlpha()){
				subFlag=1;
			}
		}else if(subFlag==1){
			waitTime++;
			if(waitTime%3==0){
				drawImage=!drawImage;
			}
			if(waitTime==15){
				drawImage=true;
				subFlag=2;
				
				alphaMax=153;
				alphaChange=1;
				useAlpha=true;
			}
		}else if(subFlag==2){
			if(!doingAlpha()){
				
				subFlag=3;
			}
		}else if(subFlag==3){
			boolean close=scrollText.isClose();
			if(close){
				subFlag=4;
				
				alphaChange=1;
				alphaMax=255;
			}
		}else if(subFlag==4){
			if(!doingAlpha()){
				// Sets flag directly rather than through changeFlag, so the wait-stage init does
				// not run. That is why the images are dropped here after the request.
				flag = FLAG_WAIT;
				ConnPool.getRoleHandler().reqPlayerGuideOver();
				raceMap=null;
				captionImage=null;
				raceBronImage=null;
				raceEnemyImage=null;
			}
		}
	}
	
	/**
	 * Starts a fade from the current alpha up to 255, which doing watches while sendMessage is
	 * set.
	 */
	public void initSend(){
		alphaChange=1;
		alphaMax=255;
		useAlpha=true;
	}
	
	public void init(){
		switch(flag){
		case FLAG_GAME_DESC:
			initGameDesc();
			break;
		case FLAG_RACE_DESC:
			initRaceDesc();
			break;
		case FLAG_PROF_DESC:
			MessageBox.getTip().initTip(profDesc);
			break;
		case FLAG_GAME_DRAW_DESC://init在其他地方
			break;
		case FLAG_WAIT:
			raceMap=null;
			captionImage=null;
			raceBronImage=null;
			raceEnemyImage=null;
			gameMap=null;
			gameDesc=null;
			raceDesc=null;
			playerDesc=null;
			break;
		case FLAG_FINAL:
			MessageBox.getTip().initTip(guideDesc);
			break;
		// Shows the world behind the overlay and attaches this guide, so the help screen's key
		// press returns to the profession tip.
		case FLAG_HELP:
			GameController.getInstance().setShowWorld(true);
			screen=HelpScreen.getIns();
			screen.setGuide(this);
			screen.init();
			break;
		case FLAG_BEFOREFINAL:
			MessageBox.getTip().initTip(desc);
			break;
		case FLAG_PLAYER_DESC:
			initPlayerDesc();
			break;
		}
	}
	
	/**
	 * init runs for the new stage right after flag is set, so stage setup happens on every switch.
	 */
	public void changeFlag(byte flag){
		this.flag=flag;
		init();
	}
	
	/**
	 * Returns true while the fade is still moving and false once alpha reaches its bound, which is
	 * when callers take their next step. With useAlpha already false, it returns false at once.
	 */
	private boolean doingAlpha(){
		if(useAlpha){
			if(alphaChange==0){
				alpha-=2;
				if(alpha<=0){
					alpha=0;
					useAlpha=false;
				}
			}else{
				alpha+=2;
				if(alpha>=alphaMax){
					alpha=alphaMax;
					useAlpha=false;
				}
			}
		}
		return useAlpha;
	}
	
	/**
	 * Switches to the help stage, which builds the help screen.
	 */
	public void resume() {
		this.changeFlag(FLAG_HELP);
	}
	
	/**
	 * 请求结束新手引导
	 */
	private void sendMessage(){
		ConnPool.getRoleHandler().reqPlayerGuideOver();
	}
	
	public void destroy(){
		
		super.destroy();
		instance = null;
	}
	
	/**
	 * The tips chain PROF_DESC, BEFOREFINAL and FINAL on tip button 1, and button 1 on the final
	 * tip ends the guide.
	 */
	public void keyPressed(int key){
		if ( flag == FLAG_PROF_DESC ) {
			KeyResult kr = MessageBox.getTip().keyPressed( key );
			if ( kr.button == 1 ) {
				changeFlag(FLAG_BEFOREFINAL);
			}
		}else if(flag==FLAG_BEFOREFINAL){
			KeyResult kr = MessageBox.getTip().keyPressed( key );
			if ( kr.button == 1 ) {
				changeFlag(FLAG_FINAL);
			}
		}else if(flag==FLAG_FINAL){
			KeyResult kr = MessageBox.getTip().keyPressed( key );
			if ( kr.button == 1 ) {
				this.destroy();
			}
		}
		// Key 22 in any stage below FLAG_WAIT, including the profession tip, starts the skip fade.
		// In the help stage the help screen moves the guide to the profession tip, and its font
		// images are freed.
		if ( key == 22 ) {
			if(flag<FLAG_WAIT){
				sendMessage=true;
				initSend();
			}else if(flag==FLAG_HELP){
				screen.keyPressed(key);
				HelpScreen.close();
			}
		}
	}
	
	private void drawScrollText(Graphics g){
		UIUtil.drawSmallBox(g, 0, 145, Consts.SCREEN_W, 136, 0x000000, 0x99);
		scrollText.drawScroll(g);
	}
	
	public void paint(Graphics g){
		switch(flag){
		case FLAG_GAME_DESC:
			drawMap(g, gameMap, alpha);
			break;
		case FLAG_RACE_DESC:
			drawRaceDesc(g,alpha);
			break;
		case FLAG_PROF_DESC:
		case FLAG_FINAL:
		case FLAG_BEFOREFINAL:
			MessageBox.getTip().draw(g);
			break;
		case FLAG_GAME_DRAW_DESC:
			drawMap(g, gameMap, alpha);
			drawScrollText(g);
			break;
		case FLAG_WAIT:
			drawBack(g);
			UIUtil.drawNetWaiting(g);
			break;
		case FLAG_PLAYER_DESC:
			drawPlayerDesc(g);
			break;
		case FLAG_HELP:
			screen.paint(g);
			break;
		}
		// The intro stages draw a bar at y 214 holding the skip prompt.
		if(flag<FLAG_WAIT){
			g.setColor(0x32213D);
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.fillRect(0, 214, Consts.SCREEN_W, Util.fontHeight+4);
			g.setColor(0xFFFFFF);
			g.drawString("按右软键略过",Consts.SCREEN_W/2,216,Graphics.HCENTER|Graphics.TOP);
		}
		
		// The skip fade is drawn over whatever the stage painted.
		if(sendMessage){
			UIUtil.drawShadowFrame( g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0, alpha  );
		}
	}
	
	private void drawRaceDesc(Graphics g, int alpha){
		drawMap(g, gameMap, this.alpha);
		// Steps below 4 belong to the own race image and the rest to the enemy image. Text shows
		// only in the wait-for-close steps 3 and 7.
		if(subFlag<4){
			if(drawImage){
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.drawImage(raceBronImage, bronImgX, bronImgY, Graphics.TOP|Graphics.LEFT);
			}
			if(subFlag==3){
				drawScrollText(g);
			}
		}else{
			if(drawImage){
				g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
				g.drawImage(raceEnemyImage, enemyImgX, enemyImgY, Graphics.TOP|Graphics.LEFT);
			}
			if(subFlag==7){
				drawScrollText(g);
			}
		}
	}
	
	private void drawPlayerDesc(Graphics g){
		drawMap(g, raceMap, alpha);
		if(drawImage){
			g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
			g.drawImage(raceBronImage,bronImgX, bronImgY, Graphics.TOP|Graphics.LEFT);
		}
		if(subFlag==3){
			drawScrollText(g);
		}
	}
	
	private void drawBack(Graphics g){
		g.setClip(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
		g.setColor(0x000000);
		g.fillRect(0, 0, Consts.SCREEN_W, Consts.SCREEN_H);
	}
	
	/**
	 * Paints black, then the map at (40,35), the caption box, and finally the shadow at alpha over
	 * all of it.
	 */
	private void drawMap(Graphics g, Image backImage, int alpha){
		drawBack(g);
		g.drawImage(backImage, 40, 35, Graphics.TOP|Graphics.LEFT);
		UIUtil.drawSmallBox(g ,55,2,210,31,0x32213D,255);
		g.drawImage(captionImage, Consts.SCREEN_W/2, 10, Graphics.HCENTER|Graphics.TOP);
		
		UIUtil.drawShadowFrame( g, 0, 0, Consts.SCREEN_W, Consts.SCREEN_H, 0, alpha  );
	}
}
