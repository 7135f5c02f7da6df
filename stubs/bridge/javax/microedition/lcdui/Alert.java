// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Alert: a timed message screen built from R.layout.midpform.
package javax.microedition.lcdui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import j2ab.android.appsg.R;

public class Alert extends Displayable {

	/** The button that closes the alert before its timeout. */
	public static final Command DISMISS_COMMAND = new Command("OK", Command.OK, 0);
	/** Shown for this long (ms), then the next displayable comes back. */
	static final int DEFAULT_TIMEOUT = 2000;

	private final String text;
	/** Set by Display.setCurrent(Alert, Displayable). */
	volatile Display display;
	volatile Displayable next;

	/**
	 * The image and alert type are ignored in this stub; a MIDP Alert can show them.
	 */
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		setTitle(title);
		text = alertText;
	}

	public String getString() {
		return text;
	}

	@Override
	public View getView() {
		View root = LayoutInflater.from(Display.activity()).inflate(R.layout.midpform, null);
		ViewGroup list = root.findViewById(R.id.midpform_linearlayout);
		TextView title = new TextView(list.getContext());
		title.setText(getTitle());
		list.addView(title);
		TextView msg = new TextView(list.getContext());
		msg.setText(text);
		list.addView(msg);
		Button ok = new Button(list.getContext());
		ok.setText(DISMISS_COMMAND.getLabel());
		ok.setTag(DISMISS_COMMAND);
		ok.setOnClickListener(v -> dismiss());
		list.addView(ok);
		return root;
	}

	/** Shows the next displayable if this alert is still the current one. */
	void dismiss() {
		Display d = display;
		if (d != null && d.getCurrent() == this && next != null)
			d.setCurrent(next);
	}
}
