// Stands in for the phone (see the class comment): the start command and its script driver.
package phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stands in for the phone: the start command. It runs the app (J2ABMIDletActivity and the MIDlet)
 * under Robolectric, with the game server stand-in when that is on the class path, plays a script
 * of key presses, touches and form entries, and saves screenshots.
 * <pre>
 * mvn -q -B test-compile exec:java@app -Dexec.args="--script FILE --out DIR"
 *   --script FILE   the script to play (see PhoneSession); without it the app runs for a few
 *                   seconds and one screenshot, start.png, is saved
 *   --out DIR       where the screenshots go (default target/phone)
 *   --seconds N     how long to run without a script (default 8)
 * </pre>
 * The session runs inside Robolectric's sandbox class loader, so the options travel as system
 * properties (java.lang.System is shared by both loaders).
 */
public final class Phone {

	private Phone() {
	}

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String opt = args[i];
			if (i + 1 >= args.length) {
				usage("missing value for " + opt);
			}
			String value = args[++i];
			switch (opt) {
			case "--script":
				System.setProperty(PhoneSession.PROP_SCRIPT, value);
				break;
			case "--out":
				System.setProperty(PhoneSession.PROP_OUT, value);
				break;
			case "--seconds":
				System.setProperty(PhoneSession.PROP_SECONDS, value);
				break;
			default:
				usage("unknown option " + opt);
			}
		}
		// Read when Robolectric starts; the exec plugin sets it too.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = new JUnitCore().run(PhoneSession.class);
		for (Failure f : r.getFailures()) {
			System.err.println("phone: FAILED: " + f.getMessage());
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	private static void usage(String message) {
		System.err.println("phone: " + message);
		System.err.println("usage: --script FILE --out DIR [--seconds N]");
		System.exit(2);
	}
}
