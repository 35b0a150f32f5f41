/*
 * Drives Gube through GubeHost to check the game behind the menu: settings changed in the menu are
 * stored in the GubeSettings preferences and take effect once the menu closes, BACK in the game
 * undoes turns newest first, a turn that restores the solved cube stops the stopwatch and shows a
 * dialog whose button reopens the menu, and the stopwatch starts with the first turn and does not
 * count while the menu is open. Each test closes its host in a finally block, so Gube's render
 * thread ends even when an assertion fails.
 */
package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.calravel.gube.stubs.GubeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game behind the menu: settings, undo, the solved cube and the stopwatch. */
@RunWith(GubeTestRunner.class)
public class GameTest {

	/** Closes the menu that a fresh start opens, with BACK. */
	private static GubeHost launchToGame() {
		final GubeHost host = new GubeHost();
		// GubeHost's constructor opens the menu that Gube requests; BACK finishes it, and
		// keyInMenu then hands the result back to Gube, leaving the game in front.
		host.keyInMenu(KeyEvent.KEYCODE_BACK);
		return host;
	}

	/** Clock time a user turn takes, from the swipe to the end of the turn. */
	private static long turnTime(final GubeHost host, final int layer, final int direction) {
		host.gube.initiateLayerRotation(layer, direction, true);
		long t = 0;
		// Polls in 10 ms steps of clock time, so the result is a multiple of 10; the 5000 ms cap
		// ends the loop if the turn never finishes.
		while (host.isTurning() && t < 5000) {
			host.idle(10);
			t += 10;
		}
		return t;
	}

	@Test
	public void settingsChangedInTheMenuAreStoredAndInForceWhenItCloses() {
		final GubeHost host = new GubeHost();
		try {
			assertEquals("Settings' default sensitivity", 83, ((SeekBar) host.inMenu(R.id.layer_rotation_sensitivity)).getProgress());
			assertFalse("no trackball: its checkbox is disabled", host.inMenu(R.id.cube_rotation_trackball).isEnabled());
			// With the feedback checkbox still in its default state, the view has a gesture
			// detector; the null check below shows that unchecking the box removes it.
			assertNotNull(ReflectionHelpers.getField(host.view(), "mGestureDetector"));

			((SeekBar) host.inMenu(R.id.layer_rotation_speed)).setProgress(100);
			final CheckBox gestures = (CheckBox) host.inMenu(R.id.layer_rotation_feedback);
			gestures.performClick();
			assertFalse(gestures.isChecked());
			// BACK finishes the menu, and Gube is resumed with its result, which is when the new
			// settings must hold.
			host.keyInMenu(KeyEvent.KEYCODE_BACK);

			final SharedPreferences prefs = host.gube.getSharedPreferences("GubeSettings", Context.MODE_PRIVATE);
			// Each setting is keyed by its view's resource id as a string; the defaults -1 and
			// true make these assertions fail if nothing was stored.
			assertEquals(100, prefs.getInt("" + R.id.layer_rotation_speed, -1));
			assertFalse(prefs.getBoolean("" + R.id.layer_rotation_feedback, true));
			assertNull("no gesture detector", ReflectionHelpers.getField(host.view(), "mGestureDetector"));
			// Layer 0 turns at speed 100 and must finish in under 400 ms of clock time.
			assertTrue("fastest turn: 100 ms, less than the default 500", turnTime(host, 0, -1) < 400);
		} finally {
			host.close();
		}
	}

	@Test
	public void backUndoesTheLastTurn() {
		final GubeHost host = launchToGame();
		try {
			// With no turn made, BACK has nothing to undo: after 200 ms no turn is pending and the
			// permutation is still the identity.
			host.keyInGube(KeyEvent.KEYCODE_BACK);
			host.idle(200);
			assertFalse("nothing to undo", host.isTurning());
			assertArrayEquals(GubeHost.SOLVED, host.permutation());

			host.gube.initiateLayerRotation(3, -1, true);
			host.settle();
			// The clone keeps a copy, since permutation() returns Gube's own array, which the next
			// turn changes.
			final int[] first = host.permutation().clone();
			host.gube.initiateLayerRotation(7, 1, true);
			host.settle();

			// undo waits until the history position drops, then settles; the two undos take back
			// layer 7 first, then layer 3.
			host.undo();
			assertArrayEquals(first, host.permutation());
			host.undo();
			assertArrayEquals(GubeHost.SOLVED, host.permutation());
		} finally {
			host.close();
		}
	}

	@Test
	public void aSolvingTurnStopsTheWatchAndCongratulates() {
		final GubeHost host = launchToGame();
		try {
			// Turning layer 4 one way and then back restores the solved cube, and the 1000 ms
			// between the turns pushes the stopwatch past 1000.
			host.gube.initiateLayerRotation(4, 1, true);
			host.settle();
			host.idle(1000);
			host.gube.initiateLayerRotation(4, -1, true);
			host.settle();
			assertTrue(host.gube.mWorld.hasBeenSolved());
			assertFalse("the stopwatch stops", host.stopWatch().hasStarted());
			final long stopped = host.stopWatch().getElapsedTime();
			assertTrue(stopped >= 1000);

			// After 3600 ms more of clock time the elapsed value is unchanged, so the watch really
			// stopped.
			host.idle(3600);
			assertEquals(stopped, host.stopWatch().getElapsedTime());
			final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			assertEquals("Congratulations!", ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString());

			// After the neutral button the stopwatch reads 0 and Resume is disabled in the menu
			// that opens.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			host.idle(10);
			assertFalse(dialog.isShowing());
			assertTrue("closing the dialog opens the menu", host.openRequestedMenu());
			assertEquals(0, host.stopWatch().getElapsedTime());
			assertFalse(host.inMenu(R.id.main_resume_game).isEnabled());
		} finally {
			host.close();
		}
	}

	@Test
	public void theStopwatchStartsOnTheFirstTurnAndPausesWithGube() {
		final GubeHost host = launchToGame();
		try {
			// Half a second in the game without a turn leaves the watch stopped; the first turn
			// starts it at once, before the turn has run.
			host.idle(500);
			assertFalse(host.stopWatch().hasStarted());
			host.gube.initiateLayerRotation(1, 1, true);
			assertTrue(host.stopWatch().hasStarted());
			host.idle(1000);
			final long beforePause = host.stopWatch().getElapsedTime();
			assertEquals(1000, beforePause, 50);

			// MENU asks for the menu, and openRequestedMenu pauses and stops Gube; the 2000 ms
			// spent in the menu must not be counted.
			host.keyInGube(KeyEvent.KEYCODE_MENU);
			host.openRequestedMenu();
			host.idle(2000);
			host.keyInMenu(KeyEvent.KEYCODE_BACK);
			final long afterPause = host.stopWatch().getElapsedTime();
			assertEquals("not counted while paused", beforePause, afterPause, 100);

			host.idle(1000);
			assertEquals("counts again", afterPause + 1000, host.stopWatch().getElapsedTime(), 50);
		} finally {
			host.close();
		}
	}
}
