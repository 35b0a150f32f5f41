package com.calravel.gube.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;

/**
 * Stand-in for the device's OpenGL ES: a Robolectric runner whose sandbox also loads
 * javax.microedition.khronos.*, so the game's EGL10/GL10 are the same classes as the sandbox's
 * com.google.android.gles_jni implementations (instrumented by robolectric.properties, their
 * native calls do nothing). Not shipped in the app.
 */
public class GubeTestRunner extends RobolectricTestRunner {

	public GubeTestRunner(final Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(final FrameworkMethod method) {
		final InstrumentationConfiguration.Builder b =
				new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				new ArrayList<String>(b.instrumentedPackages), b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
				b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(final String name) {
				return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
			}
		};
	}
}
