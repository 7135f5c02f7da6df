/*
 * Builds a fixed-size tree list with six visible lines and an invisible root. It also filters some
 * keys before they reach TreeView.
 */
package data.consign;

import control.KeyResult;
import control.tree.TreeNode;
import control.tree.TreeView;

import javax.microedition.lcdui.Graphics;

import resource.ImagesUtil;

import tool.HighGraphics;

public class ConsignView extends TreeView {

	public ConsignView() {
		x = 17;
		y = 55;
		width = 71;
		height = 130;
		printX = 4;
		printY = 10;
		// The inner width is 71 - 2*4 = 63 pixels.
		lineWidth = width - printX * 2;
		lineHeight = 18;
		printLineCount = 6;
		// The visible text height is 6 * 18 = 108 pixels.
		printH = printLineCount * lineHeight;

		lineSelected = 0;

		// The root is a placeholder with id -1, and real nodes hang below it.
		root = new TreeNode("", true, -1, -1);
	}

	/**
	 * Returns null when nothing is selected, and otherwise the selected node cast to ConsignNode.
	 */
	public ConsignNode getSelectedConsignNode() {
		TreeNode node = getSelectedNode();
		if (node != null) {
			node = (ConsignNode) node;
		} else
			node = null;

		return (ConsignNode) node;
	}

	public void drawBackground(Graphics g) {
		HighGraphics.fillRect(g, x, y, width, height, 0);
	}

	protected void drawArrowsUp(Graphics g) {
		// The up arrow is centred at x + 35 and drawn at y 55 + 10 - 9 = 56, just above the text
		// area.
		ImagesUtil.drawArrow(g, 0, (x + width / 2), y + printY
				- 9);
	}

	protected void drawArrowsDown(Graphics g) {
		// The down arrow sits at 55 + 10 + 108 + 5 = 178, below the last visible line.
		ImagesUtil.drawArrow(g, 1, (x + width / 2), y + printY
				+ printH + 5);
	}

	public KeyResult keyPressed(int key) {
		// Key 22 is always swallowed here, and key 3 is swallowed only on the first line.
		if (key == 22)
			return null;

		if (key == 3) {
			if (lineSelected == 0)
				return null;
		} else if (key == 2) {
			TreeNode node = getSelectedNode();
			// Key 2 does nothing when no node is selected, or on a leaf or an already expanded
			// node.
			if (node == null || node.getFirstChild() == null)
				return null;
			if (node.isExpand())
				return null;
		}

		return super.keyPressed(key);
	}

}
