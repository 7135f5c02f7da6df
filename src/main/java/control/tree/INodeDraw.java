/*
 * Callback that paints one tree node at a position, told whether focused.
 */
package control.tree;

import javax.microedition.lcdui.Graphics;

public interface INodeDraw
{

	public abstract void drawNode(Graphics g, int drawX, int drawY,boolean isFocus,TreeNode node);

}
