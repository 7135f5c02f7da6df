// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.ItemStateListener: called on the Android UI thread.
package javax.microedition.lcdui;

public interface ItemStateListener {
	void itemStateChanged(Item item);
}
