// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Choice: the choice type constants.
package javax.microedition.lcdui;

public interface Choice {
	int EXCLUSIVE = 1;
	int MULTIPLE = 2;
	int POPUP = 4;
}
