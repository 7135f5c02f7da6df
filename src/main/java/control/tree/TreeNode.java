/*
 * A tree node linked to its first child, its parent and both neighbouring siblings, holding its
 * text wrapped to two thirds of the screen width. Children are appended at the end of the sibling
 * chain, and remove unlinks a node from its parent and siblings. draw paints an expand marker
 * before handing the row to an INodeDraw. setText rewraps the text, so text and mulText stay in
 * step.
 */
package control.tree;

import common.Consts;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.MultiText;
import tool.Util;

public class TreeNode
{
	private TreeNode firstChild;
	private TreeNode nextBrother;
	private TreeNode parent;
	private TreeNode preBrother;
	private String text;
	private MultiText mulText;
	private boolean expand;

	private int flag;
	private int flag1;

	public TreeNode(String text, boolean expand, int flag, int flag1)
	{
		this.text = text;
		this.mulText = MultiText.parse(text, Util.MyFont,
				Consts.SCREEN_W * 2 / 3);
		this.expand = expand;
		this.flag = flag;
		this.flag1 = flag1;
	}

	/**
	 * Walks to the last sibling before appending, so children keep insertion order and each add
	 * costs one step per existing child.
	 */
	public void addChild(TreeNode child)
	{
		child.setParent(this);
		if (this.firstChild != null)
			for (TreeNode current = this.firstChild; current != null; current = current.nextBrother)
			{
				if (current.nextBrother != null)
					continue;
				current.nextBrother = child;
				child.preBrother = current;
				return;
			}
		else
			this.firstChild = child;
	}

	/**
	 * Drops the whole child list by clearing only firstChild.
	 */
	public void clean()
	{
		this.firstChild = null;
	}

	public boolean isExpand()
	{
		return expand;
	}

	public void setExpand(boolean expand)
	{
		this.expand = expand;
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public TreeNode getFirstChild()
	{
		return firstChild;
	}

	public TreeNode getNextBrother()
	{
		return nextBrother;
	}

	public TreeNode getPreBrother()
	{
		return preBrother;
	}

	public int getChildCount()
	{
		int childcount = 0;
		for (TreeNode current = this.firstChild; current != null; current = current.nextBrother)
		{
			childcount++;
		}
		return childcount;
	}

	public void setParent(TreeNode parent)
	{
		this.parent = parent;
	}

	/**
	 * The marker sits 14 pixels left of x and only on nodes with children, using frame 0 when
	 * expanded and 1 when collapsed.
	 */
	public void draw(Graphics g, int x, int y, boolean selected,
			INodeDraw nodeDraw)
	{
		if (this.firstChild != null) 
		{
			ImagesUtil.getAnimiExpand().drawModule(g, x - 14, y + 5, expand?0:1);
		}
		nodeDraw.drawNode(g, x, y, selected, this);
	}

	public int getFlag() {
		return flag;
	}

	public void setText(String text) {
		this.text = text;
		this.mulText = MultiText.parse(text, Util.MyFont,
				Consts.SCREEN_W * 2 / 3);
	}

	public void setFlag1(int flag1) {
		this.flag1 = flag1;
	}

	/**
	 * Reads the parent's firstChild, so the node must have a non-null parent; it then joins its
	 * two neighbours to each other.
	 */
	public void remove() {
		if (this.parent.firstChild == this)
		{
			this.parent.firstChild = this.nextBrother;
		}
		if (preBrother!=null)
		{
			preBrother.nextBrother=this.nextBrother;
		}
		if (nextBrother!=null)
		{
			nextBrother.preBrother=this.preBrother;
		}
	}

	public String getText() {
		return text;
	}

	public MultiText getMulText() {
		return this.mulText;
	}

	public int getFlag1() {
		return flag1;
	}

}
