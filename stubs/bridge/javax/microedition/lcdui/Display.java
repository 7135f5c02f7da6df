// Stand-in for the J2ME-to-Android bridge's javax.microedition.lcdui.Display: shows the current Displayable's view in the activity.
package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import j2ab.android.appsg.J2ABMIDletActivity;

public class Display {

	private static final Map<MIDlet, Display> DISPLAYS = new HashMap<>();

	/** What the MIDlet set last. */
	private Displayable current;
	/** What the activity shows (UI thread only). */
	private Displayable shown;

	private Display() {
	}

	public static Display getDisplay(MIDlet m) {
		synchronized (DISPLAYS) {
			Display d = DISPLAYS.get(m);
			if (d == null) {
				d = new Display();
				DISPLAYS.put(m, d);
			}
			return d;
		}
	}

	/** Any thread: getCurrent() returns d at once, the view changes on the UI thread. */
	public void setCurrent(Displayable d) {
		if (d instanceof Alert) {
			setCurrent((Alert) d, getCurrent());
			return;
		}
		synchronized (this) {
			current = d;
		}
		runOnUi(this::sync);
	}

	/** Shows the alert, then nextDisplayable after the alert's timeout or its dismiss button. */
	public void setCurrent(Alert alert, Displayable nextDisplayable) {
		// nextDisplayable is not checked; MIDP throws IllegalArgumentException when it is null or
		// an Alert.
		alert.display = this;
		alert.next = nextDisplayable;
		synchronized (this) {
			current = alert;
		}
		runOnUi(this::sync);
	}

	public synchronized Displayable getCurrent() {
		return current;
	}

	/** UI thread: puts the current displayable's view in the activity. */
	private void sync() {
		Displayable d = getCurrent();
		if (d == shown)
			return;
		if (shown instanceof Canvas)
			((Canvas) shown).hideNotify();
		shown = d;
		if (d == null)
			return;
		activity().setContentView(d.getView());
		if (d instanceof Canvas)
			((Canvas) d).showNotify();
		if (d instanceof Alert) {
			Alert a = (Alert) d;
			new Handler(Looper.getMainLooper()).postDelayed(a::dismiss, Alert.DEFAULT_TIMEOUT);
		}
	}

	static Activity activity() {
		return J2ABMIDletActivity.DEFAULT_ACTIVITY;
	}

	/** Runs r on the Android UI thread (at once when called there). */
	static void runOnUi(Runnable r) {
		activity().runOnUiThread(r);
	}
}
