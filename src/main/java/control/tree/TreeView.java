/*
 * Shows a scrollable tree of TreeNode rows with one selected row, expanding and collapsing nodes
 * on key presses. Rows are counted in pre-order over expanded nodes, skipping the invisible root.
 * draw, updateLineCount and getSelectedNode all walk the tree this way, so a row index in
 * lineSelected or lineOff maps to the same node in each. linesCount is cached and needs
 * updateLineCount after the tree changes. removeSelected acts on the node found by the last
 * getSelectedNode call.
 */
package control.tree;

import common.Consts;
import common.KeyEvent;
import common.Keys;

import control.Control;
import control.KeyResult;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;
import resource.UIUtil;

import tool.HighGraphics;

/**
 * 上下还有上下显示箭头
 * 
 */
public class TreeView extends Control
{

	public static final int CHILD_OFFX = 10;

	/**
	 * When set, moving up from the first row jumps to the last, and moving down from the last
	 * returns to the first.
	 */
	private boolean cycle;

	/**
	 * Time of the last accepted move, keeping held-key moves at least 150 ms apart.
	 */
	private long lastTime;

	protected int drawY;

	protected int lineOff;
	
	protected int linesCount;

	private INodeDraw nodeDraw;

	/**
	 * Row counter and result for the pre-order search in getSelectedNode.
	 */
	private int findindex = 0;

	private TreeNode selectedNode;

	protected int x;

	protected int y;

	protected int width;

	protected int height;

	protected int printX;

	protected int printY;

	protected int lineHeight;

	protected int lineWidth;

	protected int printLineCount;

	protected int printH;

	protected int lineSelected;

	protected int drawLineID;

	protected TreeNode root;

	public void setCycle(boolean cycle)
	{
		this.cycle = cycle;
	}

	
	
	protected TreeView()
	{
	}

	public TreeView(int lineHeight)
	{
		x = 13;
		y = 29;
		width = Consts.SCREEN_W - x * 2;
		height = Consts.SCREEN_H - y - 10;
		printX = 25;
		printY = 21;
		this.lineHeight = lineHeight;
		this.lineWidth = width - printX * 2;
		// Counts the rows that fit within 21-pixel margins, then recomputes the margin to centre
		// them. A height of 200 with 20-pixel rows gives 7 rows, a printH of 140 and a printY of
		// 30.
		this.printLineCount = (height - printY * 2) / lineHeight;
		this.printH = printLineCount * lineHeight;
		printY = (height - printH) / 2;
		this.lineSelected = 0;
		this.root = new TreeNode("", true, -1, -1);
	}

	public void clean()
	{
		this.root.clean();
		this.lineSelected = 0;
		this.linesCount = 0;
	}

	public void addChild(TreeNode child)
	{
		this.root.addChild(child);
		// Top-level nodes get a null parent, so the indent loop in drawNode stops at them and they
		// sit at the base x with no CHILD_OFFX.
		child.setParent(null);
	}

	public void draw(Graphics g)
	{
		drawLineID = 0;
		this.drawY = this.y + printY;
		drawNode(g, this.root);
		if (this.lineOff > 0)
			drawArrowsUp(g);
		if (this.linesCount > this.printLineCount+lineOff)
			drawArrowsDown(g);
	}
	
	protected void drawArrowsUp(Graphics g)
	{
		ImagesUtil.drawArrow(g,0,this.x+this.width/2,this.y+printY-12);
	}
	
	protected void drawArrowsDown(Graphics g)
	{
		ImagesUtil.drawArrow(g,1,this.x+this.width/2,this.y+printY+printH+2);
	}
	
	public int getDrawX()
	{
		return this.x + printX;
	}

	public void drawBackground(Graphics g)
	{
		int sw = 7;
		int sh = 7;
		HighGraphics.drawRect(g,  this.x, this.y, this.width, this.height, sw,sh,
				0x191D19);
		UIUtil.drawBoxFrame(g,this.x,this.y-3,this.width,this.height+3);
		UIUtil.drawBox(g,3,this.x + sw, this.y + sh, this.width
				- sw * 2, this.height - sh * 2);
	}

	protected void drawNode(Graphics g, TreeNode node)
	{		
		if (root!=node)
		{
			// Only rows inside the window are painted and advance drawY. Every visible row
			// advances drawLineID, so indices stay aligned with lineSelected.
			if ((drawLineID>=lineOff)&(drawLineID<lineOff + printLineCount))
			{
				int drawx = getDrawX();
				TreeNode tempnode = node;
				// Indent is CHILD_OFFX per ancestor below the top level, so a grandchild of a
				// top-level node is drawn 20 pixels right.
				while (tempnode.getParent() != null)
				{
					drawx += CHILD_OFFX;
					tempnode = tempnode.getParent();
				}
				node.draw(g, drawx, drawY, isFocus()&&(drawLineID==this.lineSelected), this.nodeDraw);
				drawY += lineHeight;
			}
			drawLineID++;
		}
	
		if (node.isExpand())
		{
			for (TreeNode childcurrent = node.getFirstChild(); childcurrent != null; childcurrent = childcurrent
					.getNextBrother())
			{
				drawNode(g, childcurrent);
			}
		}
	}

	public void updateLineCount()
	{
		linesCount = 0;
		updateLineCountRecur(root);
	}
	
	private void updateLineCountRecur(TreeNode node)
	{
		if(node!=root)
		{
			linesCount++;
		}
		if (node.isExpand())
		{
			for(TreeNode cur = node.getFirstChild();cur!=null;cur=cur.getNextBrother())
			{
				updateLineCountRecur(cur);
			}
			
		}
	}
	
	private void moveUp()
	{
		if (lineSelected > 0)
		{
			lineSelected--;
			if (lineOff > lineSelected)
			{
				lineOff--;
			}
		}else if(lineSelected==0 && cycle){
			// Wrapping to the end scrolls so the last row sits at the bottom: 10 rows with 7
			// visible give a lineSelected of 9 and a lineOff of 3.
			lineSelected=linesCount-1;
			if (linesCount > printLineCount)
			{
				lineOff = lineSelected - printLineCount + 1;
			}
		}
	}

	private void moveDown()
	{
		// Recounts first, so moving down sees rows from nodes expanded since the last count.
		updateLineCount();
		if (lineSelected + 1 < linesCount)
		{
			lineSelected++;
			if (lineSelected >= lineOff + printLineCount)
			{
				lineOff++;
				
			}
		}else if(lineSelected+1==linesCount && cycle){
			lineSelected=0;
			lineOff=0;
		}
	}

	public TreeNode getSelectedNode()
	{
		findindex=0;
		selectedNode=null;
		findSelectedNode(root);
		return selectedNode;
	}
	private void findSelectedNode(TreeNode node)
	{
		if (root!=node)
		{
			if (findindex==lineSelected)
			{
				selectedNode=node;
				return;
			}
			findindex++;
		}
		if (node.isExpand())
		{
			for(TreeNode childcurrent = node.getFirstChild();childcurrent!=null;childcurrent=childcurrent.getNextBrother())
			{
				findSelectedNode(childcurrent);
				if (selectedNode!=null)
				{
					return;
				}
			}
		}
	}
	
	public KeyResult keyPressed(int key)
	{
		if (key==22)
		{
			return new KeyResult(1);
		}
		if (key==3)
		{
			if (System.currentTimeMillis()-lastTime>150)
			{
				
				moveUp();
				lastTime=System.currentTimeMillis();
			}

			// 按住不放时保持连续移动
			if(lineOff!=0 || lineSelected!=0)
			{
				 KeyEvent ke=Keys.getCurrent();
			  	 if(!ke.released)
			  	     ke.handledPress=false;				
			}
		}else if(key==1){
			if (System.currentTimeMillis()-lastTime>150)
			{
				moveDown();
				lastTime=System.currentTimeMillis();
			}
		    		
			 KeyEvent ke=Keys.getCurrent();
			  	 if(!ke.released)
			  	     ke.handledPress=false;		
		}else if(key==2 || key==0 ||
				key==5 ||key==21){
			// On an empty tree no node is selected and the key does nothing.
			TreeNode node = getSelectedNode();
			if (node == null)
			{
				return new KeyResult(2);
			}
			// Keys 5 and 21 toggle a node that has children. On a leaf they return result 0 with
			// the node's flag.
			if (node.getFirstChild() != null)
			{
				if (key == 2)
				{
					if (!node.isExpand())
					{
						node.setExpand(true);
						updateLineCount();
					}
				}else if(key==0){
					if (node.isExpand())
					{
						node.setExpand(false);
						updateLineCount();
					}
				}else{
					node.setExpand(!node.isExpand());
					updateLineCount();
				}
			}else if(key==5 || key==21){
				
				return new KeyResult(0,node.getFlag());
			}
		}else{
			if (key == 0)
			{
				TreeNode node = getSelectedNode();
				if (node.getFirstChild() != null && node.isExpand())
				{
					node.setExpand(false);
				}
			}
		}
		return new KeyResult(2);

	}

	public void removeSelected() {
		
		// Uses the node cached by the last getSelectedNode call, so that call must come first. The
		// count drops by one without a recount.
		TreeNode node=selectedNode;
		node.remove();
		linesCount--;
		moveUp();
	}

	public byte getType() {
		return 8;
	}

	public void setNodeDraw(INodeDraw nodeDraw) {
		this.nodeDraw=nodeDraw;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getLineWidth() {
		return lineWidth;
	}
}
