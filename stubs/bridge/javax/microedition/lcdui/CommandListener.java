// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.CommandListener: called on the Android UI thread.
package javax.microedition.lcdui;

public interface CommandListener {
	void commandAction(Command c, Displayable d);
}
