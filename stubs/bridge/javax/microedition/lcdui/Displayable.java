// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Displayable: title, commands and the Android view that shows it.
package javax.microedition.lcdui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class Displayable {

	private final List<Command> commands = new ArrayList<>();
	private volatile CommandListener commandListener;
	private volatile String title;

	/** Adding a command that is already there does nothing. */
	public void addCommand(Command cmd) {
		synchronized (commands) {
			// A null command is stored here; MIDP throws NullPointerException.
			if (commands.contains(cmd))
				return;
			commands.add(cmd);
		}
		changed();
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public void setTitle(String s) {
		title = s;
		changed();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The Android view showing this displayable; Display puts it in the activity on the UI thread.
	 * Call it on the UI thread.
	 */
	public abstract View getView();

	/** Called after a change the shown view must reflect. */
	void changed() {
	}

	/** One Button per command (label as text, the Command as tag); a click calls commandAction on the UI thread. */
	void addCommandButtons(ViewGroup parent) {
		Command[] cmds;
		synchronized (commands) {
			cmds = commands.toArray(new Command[0]);
		}
		if (cmds.length == 0)
			return;
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (Command c : cmds) {
			Button b = new Button(parent.getContext());
			b.setText(c.getLabel());
			b.setTag(c);
			b.setOnClickListener(v -> fireCommand(c));
			row.addView(b);
		}
		parent.addView(row);
	}

	void fireCommand(Command c) {
		CommandListener l = commandListener;
		if (l != null)
			l.commandAction(c, this);
	}
}
