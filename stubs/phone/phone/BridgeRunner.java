package phone;

import java.util.ArrayList;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Part of the phone stand-in: Robolectric's runner, with the bridge's javax.microedition and
 * javax.wireless classes loaded inside the sandbox (Robolectric leaves every javax.* class to the
 * parent loader, where the Android classes they draw on are not instrumented). Every Robolectric
 * class of this project runs with it.
 */
public class BridgeRunner extends RobolectricTestRunner {
	public BridgeRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				new ArrayList<>(b.instrumentedPackages), new ArrayList<>(b.instrumentedClasses), b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// javax.microedition.khronos is Android's own OpenGL ES package, so it keeps
				// Robolectric's default rule.
				return (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos."))
						|| name.startsWith("javax.wireless.") || super.shouldAcquire(name);
			}
		};
	}
}
