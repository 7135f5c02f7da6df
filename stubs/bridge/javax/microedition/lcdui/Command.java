// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Command: a labelled action, shown as a Button on forms.
package javax.microedition.lcdui;

public class Command {

	public static final int BACK = 2;
	public static final int OK = 4;
	public static final int STOP = 6;

	private final String label;
	private final int commandType;
	private final int priority;

	public Command(String label, int commandType, int priority) {
		// No checks here; MIDP rejects a null label or an undefined type.
		this.label = label;
		this.commandType = commandType;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}
}
