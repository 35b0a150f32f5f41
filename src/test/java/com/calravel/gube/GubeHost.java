package com.calravel.gube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TabHost;

import com.calravel.gube.util.IStopWatch;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part around Gube under Robolectric: launches it as the launcher does, gives
 * its GL view a surface and focus, starts the activities it asks for in Android's order and hands
 * their results back, and moves the clock.
 */
final class GubeHost {

	private static final String[] TAB_TAGS = { "main", "animation", "graphics" };

	/** The permutation of a solved cube. */
	static final int[] SOLVED = new int[27];
	static {
		for (int i = 0; i < 27; i++) {
			SOLVED[i] = i;
		}
	}

	final ActivityController<Gube> gubeController;
	/** The running Gube; a configuration change ({@link #recreate()}) replaces it. */
	Gube gube;
	/** The menu while it is open, else null. */
	ActivityController<GubeMenu> menuController;

	GubeHost() {
		this(Robolectric.buildActivity(Gube.class, launcherIntent()));
	}

	/**
	 * Starts Gube from the given controller, gives it a surface and focus, and opens the menu when
	 * Gube asks for it.
	 */
	GubeHost(final ActivityController<Gube> controller) {
		gubeController = controller;
		gube = controller.setup().windowFocusChanged(true).get();
		giveSurfaceAndDraw();
		openRequestedMenu();
	}

	/** Gives the GL view its surface and waits for the first frame. */
	private void giveSurfaceAndDraw() {
		idle(10);
		giveSurface();
		waitFor(() -> renderThread().firstRenderingHasBeenDone(), 5000);
	}

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.calravel.gube", Gube.class.getName());
	}

	GubeView view() {
		return (GubeView) gube.mFrame.getChildAt(0);
	}

	RenderThread renderThread() {
		return ReflectionHelpers.getField(view(), "mGLThread");
	}

	GubeMenu menu() {
		return menuController == null ? null : menuController.get();
	}

	/** Robolectric's holder never calls its callbacks: call them with the view's own size. */
	void giveSurface() {
		final GubeView view = view();
		final ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
		for (final SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** Starts the menu if Gube asked for it: Gube pauses, the menu comes up, Gube stops. */
	boolean openRequestedMenu() {
		final ShadowActivity.IntentForResult request = shadowOf(gube).getNextStartedActivityForResult();
		if (request == null) {
			return false;
		}
		gubeController.windowFocusChanged(false).pause();
		menuController = Robolectric.buildActivity(GubeMenu.class, request.intent).setup();
		gubeController.stop();
		idle(10);
		return true;
	}

	/**
	 * A view of the open menu. Robolectric's TabHost keeps the tabs' views out of the window, so
	 * they are looked up in each tab's content.
	 */
	View inMenu(final int id) {
		final TabHost tabs = (TabHost) menu().findViewById(R.id.tabs);
		for (final String tag : TAB_TAGS) {
			final View v = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentView().findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Clicks a view of the open menu, and returns to Gube if that finished the menu. */
	void clickInMenu(final int id) {
		inMenu(id).performClick();
		idle(10);
		returnFromMenu();
	}

	/** Presses and releases a key in the open menu, and returns to Gube if that finished the menu. */
	void keyInMenu(final int keyCode) {
		menu().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		menu().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(10);
		returnFromMenu();
	}

	/** Presses and releases a key in the game. */
	void keyInGube(final int keyCode) {
		gube.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		gube.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(10);
	}

	/**
	 * A configuration change while the game is in front: Gube is recreated with what it retained,
	 * and the new one gets focus and a surface.
	 */
	void recreate() {
		gubeController.recreate().windowFocusChanged(true);
		gube = gubeController.get();
		giveSurfaceAndDraw();
	}

	/** If the menu has finished, hands its result to Gube in Android's order. */
	void returnFromMenu() {
		final GubeMenu menu = menu();
		if (menu == null || !menu.isFinishing()) {
			return;
		}
		final ShadowActivity shadowMenu = shadowOf(menu);
		menuController.pause();
		gubeController.restart();
		shadowOf(gube).receiveResult(new Intent(gube, GubeMenu.class), shadowMenu.getResultCode(),
				shadowMenu.getResultIntent());
		gubeController.resume();
		if (!gube.isFinishing()) {
			// An activity that finishes as it resumes is not shown again, so it gets no focus.
			gubeController.windowFocusChanged(true);
		}
		menuController.stop().destroy();
		menuController = null;
		idle(10);
	}

	/** Starts the activity that the given one last asked for, on top of it. */
	static <T extends Activity> ActivityController<T> startRequested(final Activity from, final Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Moves the clock by ms in small steps, letting the render thread draw between them. */
	void idle(final long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			sleep(3);
		}
	}

	/** Idles until the condition holds, at most maxMs of clock time. */
	boolean waitFor(final BooleanSupplier condition, final long maxMs) {
		for (long t = 0; t < maxMs; t += 10) {
			if (condition.getAsBoolean()) {
				return true;
			}
			idle(10);
		}
		return condition.getAsBoolean();
	}

	static void sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs r on the render thread between frames, as Gube's own tasks run, and waits for it. */
	void onRenderThread(final Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		view().queueEvent(new ICanConsolidateTask() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}

			public ICanConsolidateTask consolidate(final ICanConsolidateTask next) {
				return null;
			}

			public boolean drawFrameASAP() {
				return false;
			}
		});
		if (!waitFor(() -> done.getCount() == 0, 5000)) {
			throw new AssertionError("The render thread ran no task");
		}
	}

	IStopWatch stopWatch() {
		return ReflectionHelpers.<GubeRenderer>getField(gube, "mRenderer").getStopWatch();
	}

	int[] permutation() {
		return ReflectionHelpers.getField(gube, "mPermutation");
	}

	/** Read under Gube's lock, which the render thread holds while it hands a pending turn on. */
	boolean isTurning() {
		synchronized (gube) {
			return ReflectionHelpers.getField(gube, "mCurrentLayer") != null
					|| (Integer) ReflectionHelpers.getField(gube, "mIdOfLayerToTurn") >= 0
					|| gube.mIsExecutingRandomMoves;
		}
	}

	/** BACK in the game; waits until the render thread has taken the last turn off the history and turned it back. */
	void undo() {
		final int pos = ReflectionHelpers.getField(gube, "mLastLayerTurnsPos");
		keyInGube(KeyEvent.KEYCODE_BACK);
		if (!waitFor(() -> (Integer) ReflectionHelpers.getField(gube, "mLastLayerTurnsPos") < pos, 5000)) {
			throw new AssertionError("BACK undid no turn");
		}
		settle();
	}

	/** Waits until no turn is pending or running. */
	void settle() {
		waitFor(() -> !isTurning(), 20000);
		idle(20);
	}

	/** Ends the menu, if open, and Gube, so its render thread ends. */
	void close() {
		if (menuController != null) {
			menuController.pause().stop().destroy();
			menuController = null;
			if (!gube.isDestroyed()) {
				gubeController.destroy();
			}
		} else if (!gube.isDestroyed()) {
			gubeController.windowFocusChanged(false).pause().stop().destroy();
		}
		idle(10);
	}
}
