package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.Shape;
import com.calravel.gube.stubs.GubeTestRunner;
import com.calravel.gube.util.LabelMaker;
import com.calravel.gube.util.MatrixGrabber;
import com.calravel.gube.util.StopWatchSprite;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Touches on the GL view, picked through the tracked matrices, and the stopwatch drawn. */
@RunWith(GubeTestRunner.class)
public class TouchTest {

	private GubeHost host;

	@Before
	public void launch() {
		host = new GubeHost();
		host.keyInMenu(KeyEvent.KEYCODE_BACK);
	}

	@After
	public void close() {
		host.close();
	}

	/** The view's centre shows a coloured face; a swipe from there turns a layer holding its cube. */
	@Test
	public void swipeOnAFaceTurnsALayerWithThatCube() {
		final int x = host.view().getWidth() / 2;
		final int y = host.view().getHeight() / 2;
		final Shape touched = pick(x, y);
		assertNotNull("a coloured face under the view's centre", touched);
		final int cube = Arrays.asList((Object[]) ReflectionHelpers.getField(host.gube, "mCubes")).indexOf(touched);

		swipe(x, y, 0, 25);
		host.settle();

		assertNotEquals("the touched cube moved", cube, indexOf(host.permutation(), cube));
		assertFalse(host.gube.mWorld.hasBeenSolved());
	}

	/** A drag from a corner of the view, off the cube, turns the whole cube and no layer. */
	@Test
	public void dragOffTheCubeRotatesTheView() {
		final float[] before = modelView().clone();
		assertNull(pick(5, 5));

		swipe(5, 5, 20, 15);
		host.settle();

		assertFalse(Arrays.equals(before, modelView()));
		assertArrayEquals(GubeHost.SOLVED, host.permutation());
	}

	/** The first turn starts the clock; later frames draw the elapsed time in LabelMaker's digits. */
	@Test
	public void stopwatchDrawsTheElapsedTime() {
		final StopWatchSprite watch = (StopWatchSprite) host.stopWatch();
		host.gube.initiateLayerRotation(0, 1, true);
		host.settle();
		host.idle(1500);
		final long elapsed = watch.getElapsedTime();
		// The first task runs before a frame that starts after the clock was read, the second after it.
		host.onRenderThread(() -> { });
		host.onRenderThread(() -> { });
		final String text = ReflectionHelpers.getField(watch, "mText");

		assertTrue(elapsed >= 1500);
		assertTrue(text, text.matches("0:00:0\\d\\.\\d"));
		final long shown = Integer.parseInt(text.substring(5, 7)) * 1000 + (text.charAt(8) - '0') * 100;
		assertTrue(text + " for " + elapsed, Math.abs(shown - elapsed) < 200);
		final LabelMaker digits = ReflectionHelpers.getField(watch, "mLabelMaker");
		final int[] ids = ReflectionHelpers.getField(watch, "mLabelId");
		float width = 0;
		for (final char c : text.toCharArray()) {
			width += (float) Math.ceil(digits.getWidth(ids["0123456789:.".indexOf(c)]));
		}
		assertTrue(width > text.length());
		assertEquals(width, watch.width(), 0);
	}

	/** The cube whose coloured face the game's own picking finds at x, y, or null. */
	private Shape pick(final int x, final int y) {
		final GubeRenderer renderer = ReflectionHelpers.getField(host.gube, "mRenderer");
		final Face[] face = new Face[1];
		final Shape[] shape = new Shape[1];
		final int[] viewport = { 0, 0, host.view().getWidth(), host.view().getHeight() };
		host.onRenderThread(() -> renderer.findFace(renderer.getPickRay(viewport, x, y), face, shape));
		return face[0] == null ? null : shape[0];
	}

	/** DOWN at x, y, four MOVEs of dx, dy each, then UP, with the clock running between them. */
	private void swipe(final float x, final float y, final float dx, final float dy) {
		final long down = SystemClock.uptimeMillis();
		dispatch(down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			dispatch(down, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
		}
		dispatch(down, MotionEvent.ACTION_UP, x + 4 * dx, y + 4 * dy);
	}

	private void dispatch(final long down, final int action, final float x, final float y) {
		final MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		host.view().dispatchTouchEvent(e);
		e.recycle();
		host.idle(30);
	}

	private float[] modelView() {
		final GubeRenderer renderer = ReflectionHelpers.getField(host.gube, "mRenderer");
		final MatrixGrabber grabber = ReflectionHelpers.getField(renderer, "mMGrabber");
		final float[] copy = new float[16];
		host.onRenderThread(() -> System.arraycopy(grabber.mModelView, 0, copy, 0, 16));
		return copy;
	}

	private static int indexOf(final int[] a, final int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}
}
