/*
 * Map NPC built from a server packet, which draws itself with its name, quest flag and a prompt,
 * and heals the hero when the hero stands on it. read decodes the packet and sets up lazy image
 * and animation downloads. Each frame the caller runs drawShadow before draw, because drawShadow
 * sets presstip and the facing that draw uses. doing advances the animation. The two quest-flag
 * atlases are static and shared by every NPC.
 */
package data.map;

import activity.user.sys.Setting;

import adapter.Adapters;

import game.GameController;
import game.RoleContainer;
import game.role.CondottiereRole;
import game.role.RoleHero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.Packet;
import net.lorrarix.IResCallback;

import resource.DownloadImage;
import resource.ImagesUtil;
import resource.UIUtil;
import resource.animi.AnimiModules;
import resource.animi.DownloadAnimi;

import tool.HighGraphics;
import tool.Util;

public class NpcShow{
	public static final short HEIGHT = 32;
	public static final short NPC_H = 16;
	public static final short NPC_W = 16;
	public static final short WIDTH = 32;
	private int isShadow;
	/**Npc位置 x，y*/
	private byte x,y;
	private String name,dialog;
	private String[] personalDilg;
	private byte race;
	private byte cure;
	private DownloadImage diNpc,diName;
	private byte tipDick;
	/**
	 * Quest flag state: 0 to 2 draws a flag, and read sets it to 3, which draws none.
	 */
	private byte tip;
	private byte selectDick;
	/**
	 * Set by drawShadow when the hero overlaps this NPC, and read by draw to show the talk prompt.
	 */
	private boolean presstip;
	private short picID,nameID,cartoonId;
	private DownloadAnimi daNpc;
	private byte shadow;
	private byte dilgRate,dilgCount;
	
	private int npcAction;
	
	/**动画索引*/
	private short animiAction,animiFrame;
	private long animiLastTime;
	private static AnimiModules animiQuestFlag,animiSmallQuestFlag;
	
	public int getIsShadow() {
		return isShadow;
	}

	public void setIsShadow(int isShadow) {
		this.isShadow = isShadow;
	}

	public static NpcShow read(Packet p){
		NpcShow npc = new NpcShow();
		npc.x = p.decodeByte();
		npc.y = p.decodeByte();
		// Values that are decoded but not stored are still read so that later fields line up with
		// the packet layout.
		p.decodeInt();
		npc.name = p.decodeString();
		p.decodeString();
		npc.race = p.decodeByte();
		p.decodeByte();
		p.decodeByte();
		p.decodeInt();
		npc.dialog=p.decodeString();
		npc.dilgRate=p.decodeByte();
		npc.dilgCount=p.decodeByte();
		npc.personalDilg=p.decodeStrings(npc.dilgCount);
		p.decodeShort();
		npc.cure=p.decodeByte();
		npc.nameID=p.decodeShort();
		npc.picID=p.decodeShort();
		{
			StringBuffer sb=new StringBuffer();
			sb.append(npc.picID);sb.append(IResCallback.FILE_SUFFIX[0]);
			String str=sb.toString();
			npc.diNpc=new DownloadImage(true,(byte)4,str,ImagesUtil.imgWen);
		}
		npc.diName=new DownloadImage(true,(byte)11,npc.nameID+IResCallback.FILE_SUFFIX[0],null);
		npc.cartoonId=p.decodeShort();
		// The animation exists only for a positive cartoonId, and every later daNpc use checks
		// cartoonId first.
		if(npc.cartoonId>0){
			npc.daNpc = new DownloadAnimi(true, (byte)13,npc.cartoonId+"");
		}
		npc.shadow = p.decodeByte();
		npc.tip = 3;
		npc.animiFrame = 0;
		npc.animiAction = 0;
		return npc;
	}
	
	private NpcShow(){
		// Both atlases are built once, on the first construction, and then shared.
		if(animiQuestFlag==null){
			animiQuestFlag = new AnimiModules();
			animiQuestFlag.img =ImagesUtil.createImageOfUI("questflag");
			short module[][] = new short[][]{
					{0,0,6,17},					//0 感叹号
					{6,0,7,19},					//1 问号
					{0,19,9,16},				//2 星星  条件任务达成
					{9,19,10,19},				//3 条件任务
					{0,38,9,16},				//4 任务奖励达成
					{9,38,10,19},				//5 任务奖励
			};
			animiQuestFlag.setModule(module);
		}
		if(animiSmallQuestFlag==null){
			animiSmallQuestFlag = new AnimiModules();
			animiSmallQuestFlag.img =ImagesUtil.createImageOfUI("smallquestflag");
			short smallModule[][] = new short[][]{
					{0,0,1,7},		//0 默认
					{1,0,5,7},		//1 条件任务
					{6,0,5,7},		//2 奖励任务
			};
			animiSmallQuestFlag.setModule(smallModule);
		}
	}
	public int getNpcAction() {
		return npcAction;
	}
	public byte getX() {
		return x;
	}
	
	public byte getY() {
		return y;
	}
	
	public void drawShadow(Graphics g, final int sx, final int sy) {
		// Reset every frame, so the prompt shows only while the overlap test below passes.
		if(Setting.showShadow==1)
			ImagesUtil.getAnimiShadow().drawModule(g, sx, sy, shadow, 3);
		// 判断主角是否离Npc很近,如果近的话
		presstip = false;			
		RoleHero hero = RoleContainer.getIns().getHero();
		// The overlap test runs only when isShadow is 1, against the NPC's 16x16 tile in pixels.
		if (isShadow == 1 && hero.getCollisionRect().collision(x<<4, y<<4, 16, 16)){
			if(cure==1){
				hero.restoreFullHpMp();
				if(RoleContainer.getIns().getCondottiere()!=null){
					CondottiereRole cr = RoleContainer.getIns().getCondottiere();
					if(cr.isExist()){
						cr.restoreFullHpMp();
					}
				}
			}
			presstip = true;
			// selectDick cycles 0..14, so imgindex runs 0..4 and each select frame lasts three
			// calls.
			selectDick=(byte)((selectDick+1)%15);
			int imgindex=selectDick/3;
			ImagesUtil.drawAnimiSelect(g, ImagesUtil.imgNpcSelect, imgindex, sx, sy - 3);
			if(cartoonId>0&&daNpc.getAnimi()!=null){
				final int actnum=daNpc.getAnimi().actNum;
				if(actnum>1){
					// Faces the hero: the first half of the actions is used when the NPC is right
					// of the hero, the second half otherwise. For example, actnum 4 and
					// animiAction 3 with the NPC on the right gives 3%2+0 = 1.
					if (x << 4 > hero.getX()) {
						animiAction = (byte) (animiAction % (actnum/2) + 0);
					} else {
						animiAction = (byte) (animiAction % (actnum/2) + actnum/2);
					}
				}
			}
		}
	}
	
	/**
	 * Cached sprite height, taken from the first frame of action 0 once the animation is loaded; 0
	 * means not known yet.
	 */
	private short npcHeight;
	public void draw(Graphics g, final int sx, int sy) {
		int height=npcHeight;
		if(cartoonId>0){
			// Until both the image and the animation are downloaded, a 32-pixel placeholder height
			// positions the name and the pending download is started.
			if(!diNpc.isDownloaded()){
				height=32;
				diNpc.download();
			}else if(!daNpc.isDownloaded()){
				height=32;
				daNpc.download();
			}else{
				if(height==0)
					height=npcHeight=(short)daNpc.getAnimi().getRectangle(0, 0).h;
				daNpc.draw(g, diNpc.getImg(), animiAction,getFrame(),sx,sy);
			}
		}
		else
			height=diNpc.draw(g,sx,sy,Graphics.HCENTER|Graphics.BOTTOM);
		// Each layer stacks upward from the feet with a 4-pixel gap: sprite, then name, then flag,
		// then prompt.
		sy-=height+4;
		height=diName.draw(g,sx,sy,Graphics.HCENTER|Graphics.BOTTOM);
		sy-=height+4;
		
		if (tip == 0 || tip == 1 || tip == 2) {
			// tipDick cycles 0..7, so the flag swaps between modules tip*2 and tip*2+1 every four
			// frames; tip 1 shows modules 2 and 3.
			animiQuestFlag.drawModule(g, sx, sy-9, tip * 2 + tipDick / 4, 3);
			tipDick = (byte) ((tipDick + 1) % 8);
			sy-=16+4;
		}
		if(presstip && Setting.openActionTip==1 && GameController.getInstance().getCurrentFlag()==1){
			if(!Adapters.isN5300)
				HighGraphics.drawImage(g, imgNpcPressTip,sx, sy, 0, 0, imgNpcPressTip.getWidth(), imgNpcPressTip.getHeight(),Graphics.HCENTER|Graphics.BOTTOM);
			else{
				// Devices without the prompt image get clipped text about five characters wide
				// instead.
				g.setClip(sx-Util.fontWidth*5/2, sy, Util.fontWidth*5, Util.fontHeight);
				UIUtil.drawTraceString(g, "中间键对话",0,sx-Util.fontWidth*5/2, sy, 0xff6515, 0x370036);
			}
		}
	}

	/**
	 * @return the dialog
	 */
	public String getDialog() {
		return dialog;
	}
	
	public byte getTip() {
		return tip;
	}

	public void setTip(byte tip) {
		this.tip = tip;
	}

	public String getName() {
		return name;
	}
	
	public void setNpcAction(int npcAction) {
		this.npcAction = npcAction;
	}
	
	/**
	 * NPC 动画更新
	 */
	public void doing() {
		if(cartoonId>0&&daNpc.isDownloaded()){
			// With four or more actions, even actions are idle loops and odd ones are one-shot
			// gestures. Every 3000 ms an idle NPC may, when Util.getRnd(100) exceeds 50, step to
			// the next odd action. That action plays once and then falls back to its idle action.
			if(daNpc.getAnimi().actNum>=4){
				if(animiAction % 2 == 0){
					if(System.currentTimeMillis() - animiLastTime >= 3000){
						animiLastTime = System.currentTimeMillis();
						if(Util.getRnd(100) > 50){
							animiAction++;
							animiFrame=0;
							return;
						}
					} 
					doingAnimi();
				} else {
					animiFrame++;
					if(getFrame() >= daNpc.getAnimi().act[animiAction].length){
						animiAction--;
						animiFrame=0;
					}			
				}
			}else
				doingAnimi();
		}
	}
	/**
	 * Each animation frame is held for two ticks.
	 */
	private int getFrame(){return animiFrame/2;};
	
	private void doingAnimi(){
		animiFrame++;			
		if(getFrame() >= daNpc.getAnimi().act[animiAction].length){
			animiFrame = 0;
		}
	}
	public DownloadImage getDiName() {
		return diName;
	}
	
	/**
	 * Builds the same atlas as the constructor if no NPC has been made yet; getAnimiSmallQuestFlag
	 * has no such fallback.
	 */
	public static AnimiModules getAnimiQuestFlag() {
		if(animiQuestFlag==null){
			animiQuestFlag = new AnimiModules();
			animiQuestFlag.img = ImagesUtil.createImageOfUI("questflag");
			short module[][] = new short[][]{
					{0,0,6,17},					//0 感叹号
					{6,0,7,19},					//1 问号
					{0,19,9,16},				//2 星星  达成
					{9,19,10,19},				//3 任务
					{0,38,9,16},				//4 星星  达成
					{9,38,10,19},				//5 任务
					};
			animiQuestFlag.setModule(module);
		}
		return animiQuestFlag;
	}
	public static AnimiModules getAnimiSmallQuestFlag() {
		return animiSmallQuestFlag;
	}
	
	public String getRandomDialog(){
		// dilgRate is compared with Util.getRnd(100), so a higher rate makes one of the personal
		// lines more likely than the default dialog.
		if(dilgCount==0||dilgRate<=Util.getRnd(100))
			return dialog;
		return personalDilg[Util.getRnd(dilgCount)];
	}
	
	public byte getRace(){
		return race;
	}

	private static Image imgNpcPressTip;
	static {
		if (!Adapters.isN5300)
			imgNpcPressTip = ImagesUtil.createImageOfUI("npcpresstip");
	}
}
