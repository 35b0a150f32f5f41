/*
 * Holds two launch checks under GubeHost. The first is that a fresh start shows a solved cube,
 * draws a first frame and opens the menu, with the splash laid on it until a set delay has passed.
 * The second is that a second RenderThread told to exit before it gets EGL leaves the static
 * semaphore's free permits at zero.
 */
package com.calravel.gube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calravel.gube.stubs.GubeTestRunner;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GubeTestRunner.class)
public class LaunchTest {

	@Test
	public void freshStartDrawsSolvedCubeAndOpensMenuUnderSplash() {
		final GubeHost host = new GubeHost();
		try {
			assertTrue(host.gube.mWorld.hasBeenSolved());
			assertTrue(host.renderThread().firstRenderingHasBeenDone());
			assertNotNull("menu opened", host.menu());
			final View splash = host.gube.mSplashScreen;
			assertNotNull(splash);
			assertSame("splash laid over the menu", host.menu().getWindow().getDecorView(), splash.getRootView());
			assertEquals(View.VISIBLE, splash.getVisibility());

			// The splash is still visible after 2400 ms of idle time and gone after 2600 ms, so it
			// is hidden somewhere in that window. Once it is gone, the game drops its reference to
			// it and the menu stays open.
			host.idle(2400);
			assertEquals(View.VISIBLE, splash.getVisibility());
			host.idle(200);
			assertEquals(View.GONE, splash.getVisibility());
			assertNull(host.gube.mSplashScreen);
			assertFalse(host.menu().isFinishing());
		} finally {
			host.close();
		}
	}

	/** A render thread told to exit while it waits for EGL leaves EGL to the one that holds it. */
	@Test
	public void aRenderThreadStoppedWhileWaitingTakesNoEglPermit() throws InterruptedException {
		final GubeHost host = new GubeHost();
		try {
			final Semaphore egl = ReflectionHelpers.getStaticField(RenderThread.class, "sEglSemaphore");
			// While the host's render thread runs, no permit is free. The same zero after the
			// second thread has died shows that this thread neither took a permit nor gave one
			// back.
			assertEquals("the running thread holds EGL", 0, egl.availablePermits());
			final RenderThread second = new RenderThread((GubeRenderer) host.view().getRenderer(), host.view().getHolder());
			second.start();
			second.requestExitAndWait();
			second.join(5000);
			assertFalse(second.isAlive());
			assertEquals(0, egl.availablePermits());
		} finally {
			host.close();
		}
	}
}
