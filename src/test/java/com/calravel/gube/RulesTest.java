/*
 * Checks rules without playing a game: the slider-to-move-count mapping at its edges, and how
 * GubeView's touch and trackball events become tasks in the queue of a render thread that is never
 * started. A third check is that a World rebuilt after clear() gets the same bounding rectangle as
 * a fresh one. For the queue test, the view's private event data is built by reflection and its
 * gesture detector is set to null.
 */
package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.geometry.World;
import com.calravel.gube.shapes.Cube;
import com.calravel.gube.stubs.GubeTestRunner;
import com.calravel.gube.util.Point;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The rules the game rests on: the number of random moves, and how queued render tasks merge. */
@RunWith(GubeTestRunner.class)
public class RulesTest {

	@Test
	public void randomMovesAtTheSlidersEnds() {
		// Progress 0 through 122 gives 1 move, 123 gives 2, and 1000 gives 100, so the first step
		// up falls between 122 and 123.
		assertEquals(1, Settings.getRandomMoves(0));
		assertEquals(1, Settings.getRandomMoves(122));
		assertEquals(2, Settings.getRandomMoves(123));
		assertEquals(100, Settings.getRandomMoves(1000));
	}

	private static void touch(final GubeView view, final int action, final float x, final float y) {
		// Down time and event time are the same instant, and the meta state is 0.
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Joins the queued tasks' simple class names with single spaces. An empty queue gives an empty
	 * string.
	 */
	private static String names(final List<ICanConsolidateTask> queue) {
		final StringBuilder sb = new StringBuilder();
		for (final ICanConsolidateTask t : queue) {
			sb.append(t.getClass().getSimpleName()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * A GubeView whose render thread is not started, so its queue can be read: rotations merge into
	 * one that covers them all, trackball moves add up, and picks are never merged.
	 */
	@Test
	public void queuedRotationsMergeAndPicksNeverDo() throws Exception {
		final Gube gube = Robolectric.buildActivity(Gube.class, GubeHost.launcherIntent()).get();
		final GubeView view = new GubeView(gube);
		// A render thread with a null renderer that is never started, so nothing drains its queue
		// and the queue can be read after each event.
		final RenderThread thread = new RenderThread(null, view.getHolder());
		ReflectionHelpers.setField(view, "mGLThread", thread);
		// EventThreadData is an inner class, so its constructor takes the enclosing GubeView.
		// setAccessible allows a constructor that is not public to be called.
		final Constructor<?> data = Class.forName(GubeView.class.getName() + "$EventThreadData").getDeclaredConstructor(GubeView.class);
		data.setAccessible(true);
		ReflectionHelpers.setField(view, "mEventThreadData", data.newInstance(view));
		ReflectionHelpers.setField(view, "mGestureDetector", null);
		final List<ICanConsolidateTask> queue = ReflectionHelpers.getField(thread, "mEventQueue");

		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 110, 100);
		touch(view, MotionEvent.ACTION_MOVE, 130, 105);
		touch(view, MotionEvent.ACTION_MOVE, 160, 110);
		touch(view, MotionEvent.ACTION_UP, 170, 112);
		// DOWN queues a pick and the first MOVE starts a rotation. The later MOVEs and the UP
		// position merge into one DoRotation, followed by a stop. For example, the merged task
		// runs from (100,100) to (170,112), the first and last points.
		assertEquals("DoPickFace DoStartRotation DoRotation DoStopRotation", names(queue));
		final Object rotation = queue.get(2);
		assertEquals("merged from the first move", 100f, (Float) ReflectionHelpers.getField(rotation, "lastX"), 0f);
		assertEquals(100f, (Float) ReflectionHelpers.getField(rotation, "lastY"), 0f);
		assertEquals("to the last", 170f, (Float) ReflectionHelpers.getField(rotation, "curX"), 0f);
		assertEquals(112f, (Float) ReflectionHelpers.getField(rotation, "curY"), 0f);

		queue.clear();
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(view, MotionEvent.ACTION_CANCEL, 50, 50);
		touch(view, MotionEvent.ACTION_DOWN, 60, 60);
		// DOWN, CANCEL, DOWN gives two picks. CANCEL adds no task, and picks are not merged with
		// each other.
		assertEquals("DoPickFace DoPickFace", names(queue));

		queue.clear();
		ReflectionHelpers.setField(view, "mUseTrackball", true);
		final float speed = Settings.SETTINGS_READ.getTrackballSpeed();
		final long now = SystemClock.uptimeMillis();
		assertTrue(view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, -2f, 0)));
		assertTrue(view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 3f, 1f, 0)));
		// The rolls (1,-2) and (3,1) add up to (4,-1). Scaled by the trackball speed, they merge
		// into a single DoTrackballRotation whose curX is 4·speed and curY is -1·speed.
		assertEquals("DoTrackballRotation", names(queue));
		assertEquals(4f * speed, (Float) ReflectionHelpers.getField(queue.get(0), "curX"), 1e-3f);
		assertEquals(-1f * speed, (Float) ReflectionHelpers.getField(queue.get(0), "curY"), 1e-3f);

		// After a tap on a face, every roll still turns the cube by its own movement.
		queue.clear();
		// mNearestFace is a one-element array. Putting a face from a separate cube into it stands
		// for a face picked by a tap. The curX values summed over whatever tasks are queued must
		// still come to 4·speed.
		final Face[] picked = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mEventThreadData"), "mNearestFace");
		picked[0] = new Cube(new World(), new Point(0f, 0f, 0f), 1f).getFaces().get(0);
		assertTrue(view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, -2f, 0)));
		assertTrue(view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 3f, 1f, 0)));
		float rolled = 0;
		for (final ICanConsolidateTask t : queue) {
			rolled += (Float) ReflectionHelpers.getField(t, "curX");
		}
		assertEquals(4f * speed, rolled, 1e-3f);
	}

	/** A world cleared and filled with a smaller cube has that cube's bounds, as a new world would. */
	@Test
	public void aRegeneratedWorldHasTheBoundsOfItsNewShapes() {
		final World world = new World();
		// The first world holds a cube at -1 of size 2 and is generated, cleared, then refilled
		// with a cube at 0 of size 0.5. Its bounds must equal, with zero tolerance, those of a
		// world that only ever held the small cube.
		world.addShape(new Cube(world, new Point(-1f, -1f, -1f), 2f));
		world.generate(null);
		world.clear();
		world.addShape(new Cube(world, new Point(0f, 0f, 0f), 0.5f));
		world.generate(null);

		final World fresh = new World();
		fresh.addShape(new Cube(fresh, new Point(0f, 0f, 0f), 0.5f));
		fresh.generate(null);
		assertArrayEquals(fresh.getBoundingRectangle(), world.getBoundingRectangle(), 0f);
	}
}
