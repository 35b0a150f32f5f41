/*
 * Checks that layer turns move the drawn geometry and the permutation in step, using cube centres
 * averaged from the World's vertex buffer on the render thread. Two standalone checks follow. One
 * is Calc.Rectangle's segment intersection for a hit, a miss outside the square and a parallel
 * segment. The other is a SavedState written through an activity, read back field by field, and
 * found empty on a second read.
 */
package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.calravel.gube.geometry.Face;
import com.calravel.gube.shapes.Cube;
import com.calravel.gube.stubs.GubeTestRunner;
import com.calravel.gube.util.Calc;
import com.calravel.gube.util.Matrix;
import com.calravel.gube.util.Point;
import com.calravel.gube.util.SavedState;

import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Layer turns move geometry and permutation together; the rules picking and saving rest on. */
@RunWith(GubeTestRunner.class)
public class TurnLayerTest {

	/** Each layer turned one way, then all turned back the other way in reverse order. */
	@Test
	public void everyLayerTurnsBothWaysWithItsCubes() {
		final GubeHost host = new GubeHost();
		try {
			host.keyInMenu(KeyEvent.KEYCODE_BACK);
			final float[][] home = centres(host);
			// Each of the nine layers is turned forward, and none of those turns may leave the
			// cube solved. Undoing the layers last to first, each turned the other way, must
			// restore SOLVED.
			for (int layer = 0; layer < 9; layer++) {
				turn(host, layer, 1, home);
				assertFalse("after layer " + layer, host.gube.mWorld.hasBeenSolved());
			}
			for (int layer = 8; layer >= 0; layer--) {
				turn(host, layer, -1, home);
			}
			assertTrue(host.gube.mWorld.hasBeenSolved());
			assertArrayEquals(GubeHost.SOLVED, host.permutation());
		} finally {
			host.close();
		}
	}

	/** Turns a layer, and checks that each position shows the cube the permutation puts there. */
	private static void turn(final GubeHost host, final int layer, final int dir, final float[][] home) {
		// The copy is taken before the turn so that the turn must visibly change the permutation.
		final int[] before = host.permutation().clone();
		host.gube.initiateLayerRotation(layer, dir, true);
		host.settle();
		final int[] perm = host.permutation();
		assertFalse("layer " + layer + " dir " + dir, java.util.Arrays.equals(before, perm));
		final float[][] now = centres(host);
		// For every one of the 27 positions, the cube the permutation names, perm[pos], must now
		// be drawn where position pos was drawn at the start, within 1e-3.
		for (int pos = 0; pos < 27; pos++) {
			assertArrayEquals("layer " + layer + " dir " + dir + " position " + pos, home[pos], now[perm[pos]], 1e-3f);
		}
	}

	/** The centre of each cube as drawn, from the World's vertex buffer, read on the render thread. */
	private static float[][] centres(final GubeHost host) {
		final Cube[] cubes = ReflectionHelpers.getField(host.gube, "mCubes");
		final IntBuffer vertices = ReflectionHelpers.getField(host.gube.mWorld, "mVertexBuffer");
		final float[][] result = new float[27][3];
		host.onRenderThread(() -> {
			// Each cube's centre is the mean of all the vertices of its faces. Coordinates are
			// summed by i % 3, and n counts vertices as floats divided by 3. For example, 6 faces
			// of 4 vertices give n = 24.
			for (int c = 0; c < 27; c++) {
				int n = 0;
				for (final Face face : cubes[c].getFaces()) {
					final float[] v = face.getVertices(vertices);
					for (int i = 0; i < v.length; i++) {
						result[c][i % 3] += v[i];
					}
					n += v.length / 3;
				}
				for (int k = 0; k < 3; k++) {
					result[c][k] /= n;
				}
			}
		});
		return result;
	}

	/** A unit square at z = 0: corners (1,0,0), (0,0,0), (0,1,0). */
	@Test
	public void rectangleIntersection() {
		// The segment from (0.5,0.25,1) to (0.5,0.25,-1) crosses z = 0 at (0.5,0.25,0), inside the
		// square. At x = 1.5 the crossing lies outside it. A segment staying at z = 1 is parallel
		// to the square's plane.
		final Calc.Rectangle square = new Calc.Rectangle(new float[] { 1, 0, 0, 0, 0, 0, 0, 1, 0 }, 0);
		final Point hit = new Point();
		assertEquals(Calc.Plane.INTERSECTION_OK, square.intersect3D(new Calc.Segment(0.5f, 0.25f, 1, 0.5f, 0.25f, -1), hit));
		assertArrayEquals(new float[] { 0.5f, 0.25f, 0 }, new float[] { hit.x, hit.y, hit.z }, 1e-6f);
		assertEquals(Calc.Plane.INTERSECTION_NONE_OUTSIDE_RECT,
				square.intersect3D(new Calc.Segment(1.5f, 0.5f, 1, 1.5f, 0.5f, -1), new Point()));
		assertEquals(Calc.Plane.INTERSECTION_NONE_PARALLEL,
				square.intersect3D(new Calc.Segment(0, 0, 1, 1, 1, 1), new Point()));
	}

	@Test
	public void savedStateRoundTripThroughItsFile() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final SavedState out = new SavedState();
		// mSavedTurns is left unset and reads back null. An empty normal array comes back with
		// length 0.
		out.mPermutation = new int[] { 2, 0, 1 };
		out.mVertexCoordsArray = new int[] { 65536, -3 };
		out.mNormalCoordsArray = new int[0];
		out.mModelViewMatrix = new float[] { 0.5f, -1 };
		out.mSavedTurnsPos = 4;
		out.mStopWatchTime = 123456789L;
		out.mIsExecutingRandomMoves = true;
		out.mRemainingRandomMoves = 7;
		final Matrix turned = new Matrix();
		turned.m[0][1] = 1;
		turned.m[3][2] = -0.5f;
		// Room for two cube transforms is reserved, and the null one at index 0 comes back null.
		// The matrix at index 1 is compared row by row over its 4 rows.
		out.beginSetCubeTransforms(2);
		out.addCubeTransform(0, null);
		out.addCubeTransform(1, turned);
		out.write(activity);

		final SavedState in = new SavedState(activity);
		assertArrayEquals(out.mPermutation, in.mPermutation);
		assertArrayEquals(out.mVertexCoordsArray, in.mVertexCoordsArray);
		assertEquals(0, in.mNormalCoordsArray.length);
		assertArrayEquals(out.mModelViewMatrix, in.mModelViewMatrix, 0);
		assertNull(in.mSavedTurns);
		assertEquals(4, in.mSavedTurnsPos);
		assertEquals(123456789L, in.mStopWatchTime);
		assertTrue(in.mIsExecutingRandomMoves);
		assertEquals(7, in.mRemainingRandomMoves);
		assertNull(in.getCubeTransform(0));
		for (int r = 0; r < 4; r++) {
			assertArrayEquals(turned.m[r], in.getCubeTransform(1).m[r], 0);
		}
		// A second SavedState built from the same activity has no permutation, so the saved state
		// is read only once.
		assertNull("read once", new SavedState(activity).mPermutation);
	}
}
