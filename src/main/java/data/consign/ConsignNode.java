/*
 * Adds four byte fields to a tree node and leaves all drawing to the INodeDraw passed in.
 */
package data.consign;

import control.tree.INodeDraw;
import control.tree.TreeNode;

import javax.microedition.lcdui.Graphics;

public class ConsignNode extends TreeNode {
	public byte id;
	public byte hasChild;
	public byte imgDefaultIndex;
	public byte imgFocusIndex;
	

	public ConsignNode(String title, boolean isEntityNode, int nodeId,
			int parentNodeId) {
		super(title, isEntityNode, nodeId, parentNodeId);
	}

	public void draw(Graphics g, int x, int y, boolean selected, INodeDraw ndraw) {
		ndraw.drawNode(g, x, y, selected, this);
	}

}
