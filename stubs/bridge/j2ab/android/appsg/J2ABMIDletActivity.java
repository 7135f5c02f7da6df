// Stand-in for the J2ME-to-Android bridge's launcher activity j2ab.android.appsg.J2ABMIDletActivity: starts the MIDlet named in the manifest and forwards keys.
package j2ab.android.appsg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class J2ABMIDletActivity extends Activity {

	private static final String TAG = "J2AB";

	public static J2ABMIDletActivity DEFAULT_ACTIVITY;

	private MIDlet midlet;

	/** Creates the MIDlet named by meta-data "MIDlet-1" ("name, icon, class" or just the class) and starts it. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DEFAULT_ACTIVITY = this;
		String entry = getMetaData("MIDlet-1");
		if (entry == null) {
			Log.e(TAG, "no MIDlet-1 meta-data");
			return;
		}
		String className = entry.substring(entry.lastIndexOf(',') + 1).trim();
		Class<?> c;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "MIDlet class " + className + " is absent; nothing started");
			System.out.println("MIDlet class " + className + " is absent; nothing started");
			return;
		}
		try {
			midlet = (MIDlet) c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot create MIDlet " + className, e);
		}
		try {
			midlet.bridgeStartApp();
		} catch (MIDletStateChangeException e) {
			Log.w(TAG, "startApp refused: " + e);
		}
	}

	@Override
	protected void onDestroy() {
		if (midlet != null) {
			try {
				midlet.bridgeDestroyApp(true);
			} catch (MIDletStateChangeException e) {
				Log.w(TAG, "destroyApp: " + e);
			}
		}
		super.onDestroy();
	}

	public MIDlet getMIDlet() {
		return midlet;
	}

	/** This activity's manifest meta-data string of that name, or null. */
	public String getMetaData(String name) {
		try {
			Bundle md = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
			return md == null ? null : md.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return forwardKey(keyCode, true, event.getRepeatCount()) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return forwardKey(keyCode, false, 0) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Sends the key, as a J2ME key code, to the current Displayable if it is a Canvas. While another
	 * Displayable is shown, BACK is swallowed and other keys go to the Android views.
	 */
	private boolean forwardKey(int keyCode, boolean down, int repeatCount) {
		Displayable cur = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		if (!(cur instanceof Canvas))
			return cur != null && keyCode == KeyEvent.KEYCODE_BACK;
		int j2me = toJ2meKey(keyCode);
		if (j2me == 0)
			return false;
		((Canvas) cur).dispatchKey(j2me, down, repeatCount);
		return true;
	}

	/** Android key code to the J2ME raw key code, 0 for keys J2ME has no code for. */
	static int toJ2meKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU: return -21;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK: return -22;
		case KeyEvent.KEYCODE_STAR: return '*';
		case KeyEvent.KEYCODE_POUND: return '#';
		default:
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				return '0' + keyCode - KeyEvent.KEYCODE_0;
			return 0;
		}
	}
}
