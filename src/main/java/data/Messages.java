/*
 * Keeps a scrollable list of Message entries and draws them from startIndex (the highest index,
 * drawn first at the top) down to endIndex. The window is sized so the messages' line counts fill
 * lineMax text lines. selectedIndex marks the focused message, or -1 for none. Keys 3 and 1 move
 * the selection a whole message at a time. Keys 0 and 2 first step focus through parts inside a
 * message, and only move to a neighbouring message when the message has none left. The indexes are
 * bytes, so they can only address up to 127 entries.
 */
package data;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Messages {
	private Vector elements;
	private byte startIndex;
	private byte endIndex;
	private byte startOff;
	private byte selectedIndex;
	private int lineMax;
	
	public Messages(int maxcount,int lineMax) {
		// Initial capacity maxcount, growing by one slot at a time.
		elements = new Vector(maxcount, 1);
		this.lineMax = lineMax;
	}
	public void updateSelected()
	{
		startIndex = (byte) (size() - 1);
		setEndIndex();
		// When the selection lies at or below the bottom edge, the window is rebuilt upward from
		// one message below the selection (or from 0).
		if(endIndex >= selectedIndex - 1)
		{
			if(selectedIndex - 1 > 0) endIndex = (byte) (selectedIndex - 1);
			else endIndex =0;
			setStartIndex();
		}
	}
	public void setFocus(boolean init,boolean focus){
		if(init && size() > 0){
			startIndex = (byte) (size() - 1);
			startOff = 0;
			setEndIndex();
		}
		if(focus){
			selectedIndex = startIndex;
			// With focus true the list must be non-empty and startIndex valid, or elementAt
			// throws.
			Message m = (Message) this.elementAt(startIndex);
			m.getInfo().initFocus();
			m.getInfo().setDrawFocus(true);
		}else{
			// -1 means nothing is selected. Key 0 checks for this value before it reads
			// elementAt(selectedIndex).
			selectedIndex = -1;
		}
	}
	public void keyPressed(int key) {
		if (key == 3) {
			int size = size();
			if ((size > 0) & (selectedIndex != -1) & (selectedIndex < size - 1)) {
				Message temp = this.elementAt(selectedIndex);
				temp.getInfo().cleanFocus();
				selectedIndex++;
				temp =  this.elementAt(selectedIndex);
				temp.getInfo().initFocus();
				// Moving past the top edge scrolls the window up by one message and recomputes the
				// bottom.
				if (selectedIndex > startIndex) {
					startIndex++;
					startOff = 0;
					setEndIndex();
				} else if (selectedIndex == startIndex) {
					startOff = 0;
					setEndIndex();
				}
			}
		}
		else if(key == 1){
			int size = size();
			if(size > 0 && selectedIndex > 0){
				Message temp = this.elementAt(selectedIndex);
				temp.getInfo().cleanFocus();
				selectedIndex --;
				// Reaching or passing the bottom edge moves endIndex, and the top is recomputed
				// from the new bottom.
				if(selectedIndex == endIndex){
					setStartIndex();
				}else if(selectedIndex < endIndex){
					endIndex -- ;
					setStartIndex();
				}
				temp =  this.elementAt(selectedIndex);
				temp.getInfo().initFocus();
			}
		}
		else if(key == 0 && selectedIndex != -1){
			Message m = (Message) this.elementAt(selectedIndex);
			// Only moves to the next message when the current message has no further part to focus
			// on.
			if(!m.getInfo().foucsBack()){
				int size = size();
				if(selectedIndex != -1 && selectedIndex < size - 1){
					if(startIndex < size -1 && selectedIndex == startIndex -1){
						startIndex++;
						setEndIndex();
					}
					Message temp = this.elementAt(selectedIndex);
					temp.getInfo().setDrawFocus(false);
					selectedIndex ++ ;
					temp =  this.elementAt(selectedIndex);
					// A message with no part focus yet starts fresh; otherwise its saved part
					// focus is redrawn.
					if(temp.getInfo().getPartFocusIndex() == -1)
						temp.getInfo().initFocus();
					else 
						temp.getInfo().setDrawFocus(true);
				}
			}
			
		}
		else if(key == 2 && selectedIndex != -1){
			Message m = (Message) this.elementAt(selectedIndex);
			// Mirror of key 0: steps back to the previous message once focusForward reports no
			// earlier part.
			if(!m.getInfo().focusForward() && selectedIndex > 0){
				if(endIndex > 0 && selectedIndex == endIndex + 1){
					startIndex --;
					setEndIndex();
				}
					Message temp = this.elementAt(selectedIndex);
					temp.getInfo().setDrawFocus(false);
					selectedIndex --;
					temp =  this.elementAt(selectedIndex);
					if(temp.getInfo().getPartFocusIndex() == -1)
						temp.getInfo().initFocus();
					else
						temp.getInfo().setDrawFocus(true);
				
			}
		}
	}
	public boolean isTop(){
		return startOff == 0 && startIndex == size()- 1 && startIndex == selectedIndex ;
	}
	private void setEndIndex() {
		if (size() == 0) {
			endIndex = -1;
		} else {
			int index = startIndex;
			// Walks downward from startIndex, summing line counts until lineMax is reached.
			// Example: lineMax 5 and counts 2, 2, 2 at indexes 9, 8, 7 give 2, 4, then 6, so
			// endIndex is 7; the last message may overflow.
			for (int linecount = 0; linecount < lineMax && index >= 0; index--) {
				Message temp = (Message) this.elementAt(index);
				linecount += temp.getInfo().getLineCount();
			}
			endIndex = (byte) (index + 1);
		}
	}
	public void setStartIndex() {
		if (size() == 0) {
			startIndex = -1;
		} else {
			int linecount = 0;
			int index = endIndex;

			for (; linecount < lineMax && index < size(); index++) {
				Message temp = (Message) this.elementAt(index);
				linecount += temp.getInfo().getLineCount();
			}
			startIndex = (byte) (index - 1);
			// Lines that overflow the window give a negative startOff, and positive values are
			// clamped to 0. Example: lineMax 5 with 6 lines gives startOff -1, so drawing starts
			// one line above y.
			startOff = (byte) (lineMax - linecount);
			if (startOff > 0)
				startOff = 0;
		}
	}

	public void removeAllElements() {
		elements.removeAllElements();
	}

	public int size() {
		return elements.size();
	}

	public void removeElementAt(int index) {
		elements.removeElementAt(index);
	}

	public void addElement(Message m) {
		elements.addElement(m);
	}

	public Message elementAt(int index) {
		return (Message) elements.elementAt(index);
	}

	public void draw(Graphics g, int x, int y, int w, int lineHeight) {
		int size = this.size();
		if (size > 0) {
			int posY = y + startOff * lineHeight;
			for (int index = startIndex; index >= endIndex; index--) {
				Message temp = (Message) this.elementAt(index);
				if (index == selectedIndex) {
					g.setColor(0x47584e);
					int height = temp.getInfo().getLineCount() * lineHeight;
					g.fillRect(x, posY, w, height);
				}
				// Message.paint returns the y where the next message begins.
				posY = temp.paint(g, x, posY);
			}
		}

	}

	public int getSelectedY(int y, int lineHeight) {
		int posY = y + startOff * lineHeight;
		// The sum includes the selected message itself, so the result is the y just below it.
		for (int index = startIndex; index >= selectedIndex; index--) {
			Message temp = (Message) this.elementAt(index);
			posY += temp.getInfo().getLineCount() * lineHeight;
		}
		return posY;
	}
	public byte getSelectedIndex() {
		return selectedIndex;
	}

	public void setEndIndex(byte endIndex) {
		this.endIndex = endIndex;
	}

	public void setSelectedIndex(byte selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	public Message getSelected() {
		// Throws when nothing is selected (-1).
		return (Message) elementAt(selectedIndex);
	}
	public void moveFirst(){
		startIndex =(byte)( size()-1);
		selectedIndex = startIndex;
		setEndIndex();
	}
}
