/*
 * Draws integers digit by digit in one of three digit styles, each with its own glyph width and
 * height. draw splits the value into the shared nums buffer, lowest digit first. It then paints
 * from the highest digit down, advancing x by the style's width.
 */
package resource;

import activity.user.BigMap;

import javax.microedition.lcdui.Graphics;

import tool.HighGraphics;

/**游戏中按照形式不同分成三类数字*/
public class Number {
	/**大地图使用的数字图片*/
	public static final byte TYPE_BIG_MAP = 1;
	
	/**攻击经验数字图片*/
	public static final byte TYPE_ATTACK_EXP = 0;
	
	public static final byte TYPE_YELLOW = 2;
	
	/**number数子位数*/
	private static byte numCount;
	
	/**number数子*/
	private static byte[] nums = new byte[15];
	
	/**
	 * @param numbertype
	 * 0:TYPE_ATTACK_EXP
	 * 1:TYPE_BIG_MAP
	 * 2:TYPE_YELLOW
	 * @return 单个数字的宽度
	 */
	public static int getWidth(int numbertype){
		switch (numbertype) {
			case TYPE_BIG_MAP:
			case TYPE_YELLOW:
				return 6;
			case TYPE_ATTACK_EXP:
				return 11;
			default:
				return 0;
		}
		
	}
	
	public static int getHeight(int numbertype){
		switch (numbertype) {
			case TYPE_ATTACK_EXP:
				return 14;
			case TYPE_BIG_MAP:
				return 8;
			case TYPE_YELLOW:
				return 9;
			default:
				return 0;
		}
	}
	/**
	 * 绘制单个数字
	 * @param numbertype
	 * 0:TYPE_ATTACK_EXP
	 * 1:TYPE_BIG_MAP
	 * 2:TYPE_YELLOW
	 */
	public static void drawSingle(Graphics g,int numbertype, int num, int x, int y){
		switch (numbertype) {
			case TYPE_ATTACK_EXP:
				// The strip stores 1..9 and then 0, so digit 0 maps to index 9 and digit 3 to
				// index 2. Index 2 is drawn from source x = 2*11+11 = 33.
				int index = (num-1+10)%10;	//去掉个位0，后面的数字1-10作为图片素材位置。
				HighGraphics.drawImage(g, ImagesUtil.imgAttackNum, x, y, index*11+11, 104, 11, 14);
				break;
			case TYPE_BIG_MAP:
				HighGraphics.drawImage(g, BigMap.imgNum, x, y, num*5, 33, 5, 8);
				break;
			case TYPE_YELLOW:
				ImagesUtil.drawNum(g, 0, num, x, y);
			default:
		}
	}
	/**
	 * 从高位到低位绘制数字
	 * @param numbertype
	 * 0:TYPE_ATTACK_EXP
	 * 1:TYPE_BIG_MAP
	 * 2:TYPE_YELLOW
	 * @return 绘制后的x坐标
	 */
	public static int draw(Graphics g,int numbertype, int num, int x, int y){
		numCount = 0;
		int digit;
		do{
			digit = num%10;
			nums[numCount] = (byte)digit;
			num /=10;
			numCount++;
		}while(num!=0);
		int w = getWidth(numbertype);
		// For example, 305 fills nums with 5,0,3 and is drawn as 3,0,5. With width 6 and a start
		// at x 10, it returns 28.
		for(int i=numCount-1; i>=0; i--){
			drawSingle(g, numbertype, nums[i], x, y);
			x+=w;
		}
		
		return x;
		
	}
}
