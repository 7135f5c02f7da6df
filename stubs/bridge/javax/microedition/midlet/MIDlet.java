// Stand-in for the J2ME-to-Android bridge's javax.microedition.midlet.MIDlet: life cycle driven by J2ABMIDletActivity; platformRequest is a device stand-in.
package javax.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;

import j2ab.android.appsg.J2ABMIDletActivity;

public abstract class MIDlet {

	private volatile boolean destroyed;

	protected MIDlet() {
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	/** The MIDlet has ended: the activity finishes (on the UI thread). */
	public final void notifyDestroyed() {
		destroyed = true;
		J2ABMIDletActivity a = J2ABMIDletActivity.DEFAULT_ACTIVITY;
		if (a != null)
			a.runOnUiThread(a::finish);
	}

	/**
	 * Does nothing in this stub; in MIDP it tells the platform the MIDlet has paused itself.
	 */
	public final void notifyPaused() {
	}

	/** The activity's manifest meta-data of that name, or null. */
	public final String getAppProperty(String key) {
		J2ABMIDletActivity a = J2ABMIDletActivity.DEFAULT_ACTIVITY;
		return a == null ? null : a.getMetaData(key);
	}

	/** Device stand-in record: every URL platformRequest was given, oldest first (read by tests). */
	public static final java.util.List<String> PLATFORM_REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Device stand-in: prints the URL, opens nothing, and returns false (the MIDlet need not exit). */
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		PLATFORM_REQUESTS.add(url);
		System.out.println("platformRequest: " + url);
		return false;
	}

	/** Bridge hook for J2ABMIDletActivity: calls startApp. */
	public final void bridgeStartApp() throws MIDletStateChangeException {
		startApp();
	}

	/** Bridge hook for J2ABMIDletActivity: calls destroyApp(unconditional) unless the MIDlet has ended already. */
	public final void bridgeDestroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (destroyed)
			return;
		destroyed = true;
		destroyApp(unconditional);
	}
}
