/*
 * Under the "trackball" resource qualifier, it checks the trackball box in the menu and closes the
 * menu with BACK. It then checks that the speed overlay shows, and that one trackball MOVE changes
 * the model-view matrix tracked by the renderer within one second.
 */
package com.calravel.gube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.calravel.gube.stubs.GubeTestRunner;
import com.calravel.gube.util.MatrixGrabber;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** On a device with a trackball, the setting turned on in the menu lets the trackball turn the cube. */
@RunWith(GubeTestRunner.class)
@Config(qualifiers = "trackball")
public class TrackballTest {

	@Test
	public void theTrackballTurnsTheCubeOnceTheSettingIsOn() {
		final GubeHost host = new GubeHost();
		try {
			final CheckBox trackball = (CheckBox) host.inMenu(R.id.cube_rotation_trackball);
			// The box is enabled on a trackball device and starts unchecked. performClick checks
			// it before the menu closes.
			assertTrue(trackball.isEnabled());
			assertFalse(trackball.isChecked());
			trackball.performClick();
			host.keyInMenu(KeyEvent.KEYCODE_BACK);

			final View overlay = ReflectionHelpers.getField(host.gube, "mTrackballSettings");
			assertEquals("the speed overlay shows", View.VISIBLE, overlay.getVisibility());

			final GubeRenderer renderer = ReflectionHelpers.getField(host.gube, "mRenderer");
			final MatrixGrabber grabber = ReflectionHelpers.getField(renderer, "mMGrabber");
			// The matrix copied before the roll is compared by polling, because the change shows
			// up in the grabber only once the render thread has applied the rotation.
			final float[] before = grabber.mModelView.clone();
			assertTrue(host.view().dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0.25f, 0)));
			assertTrue("the cube turns", host.waitFor(() -> !Arrays.equals(before, grabber.mModelView), 1000));
		} finally {
			host.close();
		}
	}
}
