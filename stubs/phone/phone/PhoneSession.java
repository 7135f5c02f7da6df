// Stands in for the phone (see the class comment): the start command and its script driver.
package phone;

import static org.robolectric.Shadows.shadowOf;

import activity.Activity;
import activity.system.Welcome;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.morefuntek.MainCanvas;
import com.morefuntek.MainController;
import game.GameController;
import game.UserController;
import j2ab.android.appsg.J2ABMIDletActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Stands in for the phone: runs the app under Robolectric and works it like a player would.
 * <p>
 * {@link #run()} is the entry {@link Phone} starts through JUnit: it boots the app, plays the
 * script named by the system property phone.script (or runs phone.seconds seconds and saves
 * start.png) and saves the screenshots in phone.out. Tests use the same driver from their own
 * test, run with {@code @RunWith(BridgeRunner.class)} (the bridge must load in the sandbox):
 * {@code PhoneSession p = new PhoneSession(); p.boot(); p.key("fire");
 * p.waitUntil(() -> ..., 5000); p.shot("x"); p.shutdown();}.
 * <p>
 * Script lines (one step each; every step prints what is on screen afterwards):
 * <pre>
 * key NAME [N]      press and release a key N times (up down left right fire soft1 soft2 0-9 star pound)
 * hold NAME MS      keep a key down for MS milliseconds (walking)
 * touch X Y         tap the canvas at X,Y (0..319, 0..479; the touch panel is below y 240)
 * text N STRING     type STRING into the N-th text field of the shown form (from 1)
 * choose N INDEX    select entry INDEX (from 0) of the N-th choice group of the shown form
 * command LABEL     press the shown form's (or alert's) button with that label
 * wait MS           let the app run for MS milliseconds
 * shot NAME         save the screen as OUT/NAME.png
 * # comment
 * </pre>
 * Robolectric's main looper is paused: the driver sleeps in small steps (the game loop runs on
 * its own thread in real time) and idles the looper for the same time, so what the app posts to
 * the UI thread runs. Keys go to the activity as Android KeyEvents, touches as MotionEvents on the
 * canvas view, form entries through the Android views.
 */
@RunWith(BridgeRunner.class)
@Config(qualifiers = PhoneSession.QUALIFIERS)
public class PhoneSession {

	/** A 320 x 480 screen, so the canvas shows 1:1. */
	public static final String QUALIFIERS = "w320dp-h480dp-mdpi";

	static final String PROP_SCRIPT = "phone.script";
	static final String PROP_OUT = "phone.out";
	static final String PROP_SECONDS = "phone.seconds";

	/** How long a key or a touch is held down, and the pause after it (milliseconds). */
	public static final int PRESS_MS = 150;
	public static final int GAP_MS = 150;

	private static final int STEP_MS = 20;
	private static final int CANVAS_W = 320;
	private static final int CANVAS_H = 480;

	private ActivityController<J2ABMIDletActivity> controller;
	private J2ABMIDletActivity activity;
	private File out = new File("target/phone");
	private long bootTime;
	private long touchDownTime;

	/** The start command's run: see the class comment. */
	@Test
	public void run() throws Exception {
		String script = System.getProperty(PROP_SCRIPT);
		setOut(new File(System.getProperty(PROP_OUT, "target/phone")));
		List<String> lines = null;
		if (script != null) {
			lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
			log("script " + script + ", screenshots in " + out);
		}
		boot();
		try {
			if (lines != null) {
				play(lines);
			} else {
				int seconds = Integer.parseInt(System.getProperty(PROP_SECONDS, "8"));
				waitMs(seconds * 1000L);
				shot("start");
				log("wait " + seconds + " s, shot start -> " + describe());
			}
		} finally {
			shutdown();
		}
	}

	// ---------------------------------------------------------------- start and end

	/** Where shot() saves its pictures. */
	public void setOut(File dir) {
		out = dir;
	}

	/**
	 * Starts the game server stand-in if it is on the class path, then J2ABMIDletActivity (which
	 * starts the MIDlet), and lets the first frames run.
	 */
	public void boot() {
		if (startServer()) {
			log("server stand-in started");
		} else {
			log("no server stand-in (server.GameServer is not on the class path)");
		}
		bootTime = System.currentTimeMillis();
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).setup();
		activity = controller.get();
		waitMs(100);
		log("app started -> " + describe());
	}

	/**
	 * Starts server.GameServer (static start()) when that class exists.
	 */
	public static boolean startServer() {
		Class<?> c;
		try {
			c = Class.forName("server.GameServer");
		} catch (ClassNotFoundException e) {
			return false;
		}
		try {
			c.getMethod("start").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("server.GameServer.start() failed", e);
		}
		return true;
	}

	/**
	 * Ends the activity (and so the MIDlet and its loop) and lets the app's last posts run.
	 */
	public void shutdown() {
		if (controller == null) {
			return;
		}
		controller.pause().stop().destroy();
		waitMs(300);
		controller = null;
		log("app closed");
	}

	public J2ABMIDletActivity activity() {
		return activity;
	}

	/** True once the app has ended itself (the MIDlet called notifyDestroyed). */
	public boolean ended() {
		return activity.isFinishing() || activity.isDestroyed();
	}

	// ---------------------------------------------------------------- time

	/** Lets the app run for ms milliseconds. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Lets the app run until the condition holds (checked between steps, on the main thread) or
	 * the timeout passes; returns whether it holds.
	 */
	public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			step();
		}
		return true;
	}

	private void step() {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
	}

	// ---------------------------------------------------------------- keys and touches

	/** Presses and releases the key once. */
	public void key(String name) {
		key(name, 1);
	}

	/** Presses and releases the key n times. */
	public void key(String name, int n) {
		int code = androidKey(name);
		for (int i = 0; i < n; i++) {
			dispatchKey(KeyEvent.ACTION_DOWN, code);
			waitMs(PRESS_MS);
			dispatchKey(KeyEvent.ACTION_UP, code);
			waitMs(GAP_MS);
		}
	}

	/** Keeps the key down for ms milliseconds, then releases it. */
	public void hold(String name, long ms) {
		int code = androidKey(name);
		dispatchKey(KeyEvent.ACTION_DOWN, code);
		waitMs(ms);
		dispatchKey(KeyEvent.ACTION_UP, code);
		waitMs(GAP_MS);
	}

	/** Key down only (for tests that hold a key while checking something). */
	public void keyDown(String name) {
		dispatchKey(KeyEvent.ACTION_DOWN, androidKey(name));
	}

	public void keyUp(String name) {
		dispatchKey(KeyEvent.ACTION_UP, androidKey(name));
	}

	/**
	 * The Android key of a script key name. The bridge turns it into the J2ME raw code (DPAD
	 * -1..-5, soft keys -21/-22, '0'..'9', '*', '#').
	 */
	public static int androidKey(String name) {
		switch (name.toLowerCase(Locale.ROOT)) {
		case "up":
			return KeyEvent.KEYCODE_DPAD_UP;
		case "down":
			return KeyEvent.KEYCODE_DPAD_DOWN;
		case "left":
			return KeyEvent.KEYCODE_DPAD_LEFT;
		case "right":
			return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "fire":
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case "soft1":
			return KeyEvent.KEYCODE_SOFT_LEFT;
		case "soft2":
			return KeyEvent.KEYCODE_SOFT_RIGHT;
		case "star":
			return KeyEvent.KEYCODE_STAR;
		case "pound":
			return KeyEvent.KEYCODE_POUND;
		default:
			if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
				return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
			}
			throw new IllegalArgumentException("unknown key " + name
					+ " (up down left right fire soft1 soft2 0-9 star pound)");
		}
	}

	private void dispatchKey(int action, int code) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
	}

	/** Taps the canvas at (x, y), canvas coordinates 0..319 and 0..479. */
	public void touch(int x, int y) {
		touchDown(x, y);
		waitMs(PRESS_MS);
		touchUp(x, y);
		waitMs(GAP_MS);
	}

	public void touchDown(int x, int y) {
		touchDownTime = SystemClock.uptimeMillis();
		motion(MotionEvent.ACTION_DOWN, x, y);
	}

	public void touchUp(int x, int y) {
		motion(MotionEvent.ACTION_UP, x, y);
	}

	private void motion(int action, int x, int y) {
		View view = MainCanvas.getInstance().getView();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			throw new IllegalStateException("the canvas is not shown: " + describe());
		}
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float wx = at[0] + (x + 0.5f) * view.getWidth() / CANVAS_W;
		float wy = at[1] + (y + 0.5f) * view.getHeight() / CANVAS_H;
		MotionEvent ev = MotionEvent.obtain(touchDownTime, SystemClock.uptimeMillis(), action,
				wx, wy, 0);
		activity.dispatchTouchEvent(ev);
		ev.recycle();
	}

	// ---------------------------------------------------------------- forms

	/** Types s into the n-th (from 1) text field of the shown form. */
	public void text(int n, String s) {
		List<EditText> fields = new ArrayList<>();
		collect(front(), EditText.class, fields);
		if (n < 1 || n > fields.size()) {
			throw new IllegalStateException("no text field " + n + " (" + fields.size()
					+ " shown) on " + describe());
		}
		fields.get(n - 1).setText(s);
		waitMs(100);
	}

	/** Selects entry index (from 0) of the n-th (from 1) choice group of the shown form. */
	public void choose(int n, int index) {
		List<List<CompoundButton>> groups = choiceGroups(front());
		if (n < 1 || n > groups.size()) {
			throw new IllegalStateException("no choice group " + n + " (" + groups.size()
					+ " shown) on " + describe());
		}
		List<CompoundButton> entries = groups.get(n - 1);
		if (index < 0 || index >= entries.size()) {
			throw new IllegalStateException("choice group " + n + " has " + entries.size()
					+ " entries, no " + index);
		}
		entries.get(index).performClick();
		waitMs(100);
	}

	/** Presses the button labelled label of the shown form or alert. */
	public void command(String label) {
		List<Button> buttons = commandButtons(front());
		for (Button b : buttons) {
			if (label.equals(b.getText().toString().trim())) {
				b.performClick();
				waitMs(GAP_MS);
				return;
			}
		}
		throw new IllegalStateException("no command " + label + " on " + describe());
	}

	/** The activity's window, where the bridge shows forms and alerts. */
	private View front() {
		return activity.getWindow().getDecorView();
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, found);
			}
		}
	}

	/** Radio buttons and check boxes, grouped by their parent view, in screen order. */
	private static List<List<CompoundButton>> choiceGroups(View root) {
		List<CompoundButton> all = new ArrayList<>();
		collect(root, CompoundButton.class, all);
		Map<Object, List<CompoundButton>> groups = new LinkedHashMap<>();
		for (CompoundButton b : all) {
			groups.computeIfAbsent(b.getParent(), k -> new ArrayList<>()).add(b);
		}
		return new ArrayList<>(groups.values());
	}

	private static List<Button> commandButtons(View root) {
		List<Button> all = new ArrayList<>();
		collect(root, Button.class, all);
		all.removeIf(b -> b instanceof CompoundButton);
		return all;
	}

	// ---------------------------------------------------------------- what is shown

	/** Saves the screen (the activity's window) as OUT/name.png. */
	public File shot(String name) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
				Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		// The game loop paints the canvas's off-screen image while holding the canvas.
		synchronized (MainCanvas.getInstance()) {
			decor.draw(c);
		}
		out.mkdirs();
		File f = new File(out, name + ".png");
		try (OutputStream o = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + f, e);
		}
		bitmap.recycle();
		return f;
	}

	/**
	 * What is on screen: an alert's text, the form's title, fields and commands, or "canvas" and
	 * the game screen it shows (Welcome's state, or GameController's state and the in-game
	 * screens open).
	 */
	public String describe() {
		if (ended()) {
			return "app ended";
		}
		Displayable shown = Display.getDisplay(activity.getMIDlet()).getCurrent();
		if (shown == null) {
			return "nothing shown";
		}
		if (shown instanceof javax.microedition.lcdui.Canvas) {
			return "canvas, " + gameScreen();
		}
		View root = front();
		if (shown instanceof Alert) {
			return "alert \"" + texts(root) + "\"";
		}
		List<EditText> fields = new ArrayList<>();
		collect(root, EditText.class, fields);
		List<String> labels = new ArrayList<>();
		for (Button b : commandButtons(root)) {
			labels.add(b.getText().toString());
		}
		return "form \"" + title(shown) + "\", " + fields.size() + " text field(s), "
				+ choiceGroups(root).size() + " choice group(s), commands " + labels;
	}

	/** The game screen the canvas shows. */
	public static String gameScreen() {
		if (MainController.getMainState() == 0) {
			Welcome w = Welcome.getInstance();
			String s = "Welcome " + constName(Welcome.class, flagOf(w));
			if (w.getMainMenu() != null && flagOf(w) == Welcome.FLAG_MAIN_MENU) {
				s += " (MainMenu flag " + flagOf(w.getMainMenu()) + ")";
			}
			return s;
		}
		GameController gc = GameController.getInstance();
		String s = "GameController " + constName(GameController.class, gc.getCurrentFlag());
		if (gc.getCurrentFlag() == GameController.FLAG_USER) {
			Activity a = UserController.getInstance().getCurrent();
			while (a != null) {
				s += " > " + a.getClass().getSimpleName();
				a = (Activity) field(Activity.class, "child", a);
			}
		}
		return s;
	}

	private static byte flagOf(Activity a) {
		return (Byte) field(Activity.class, "flag", a);
	}

	/** The name of the static final byte FLAG_* constant of the class with that value. */
	private static String constName(Class<?> c, byte value) {
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && Modifier.isFinal(m) && f.getType() == byte.class
					&& f.getName().startsWith("FLAG_")) {
				f.setAccessible(true);
				try {
					if (f.getByte(null) == value) {
						return f.getName();
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return "flag " + value;
	}

	private static Object field(Class<?> c, String name, Object o) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Displayable.getTitle() when the bridge has it. */
	private static String title(Displayable d) {
		try {
			Object t = d.getClass().getMethod("getTitle").invoke(d);
			return t == null ? "" : t.toString();
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	private static String texts(View root) {
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		StringBuilder sb = new StringBuilder();
		for (TextView t : views) {
			String s = t.getText().toString().trim();
			if (!s.isEmpty()) {
				sb.append(sb.length() > 0 ? " | " : "").append(s);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- scripts

	/** Plays script lines (see the class comment), printing a line per step. */
	public void play(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				playLine(line);
			} catch (RuntimeException e) {
				throw new IllegalStateException("script line " + (i + 1) + " \"" + line + "\": "
						+ e.getMessage(), e);
			}
			log(line + " -> " + describe());
			if (ended()) {
				log("the app has ended; the rest of the script is skipped");
				return;
			}
		}
	}

	private void playLine(String line) {
		String[] w = line.split("\\s+");
		switch (w[0]) {
		case "key":
			need(w, 2);
			key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
			break;
		case "hold":
			need(w, 3);
			hold(w[1], Long.parseLong(w[2]));
			break;
		case "touch":
			need(w, 3);
			touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "text":
			need(w, 2);
			text(Integer.parseInt(w[1]), rest(line, 2));
			break;
		case "choose":
			need(w, 3);
			choose(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "command":
			need(w, 2);
			command(rest(line, 1));
			break;
		case "wait":
			need(w, 2);
			waitMs(Long.parseLong(w[1]));
			break;
		case "shot":
			need(w, 2);
			shot(w[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown step " + w[0]
					+ " (key hold touch text choose command wait shot)");
		}
	}

	private static void need(String[] words, int n) {
		if (words.length < n) {
			throw new IllegalArgumentException("too few arguments");
		}
	}

	/** The line after its first n words, spaces inside kept. */
	private static String rest(String line, int n) {
		String s = line;
		for (int i = 0; i < n; i++) {
			s = s.replaceFirst("^\\S+\\s*", "");
		}
		return s;
	}

	public void log(String s) {
		if (bootTime == 0) {
			System.out.println("phone: " + s);
		} else {
			System.out.printf("phone [%6.1fs] %s%n", (System.currentTimeMillis() - bootTime) / 1000.0, s);
		}
	}
}
