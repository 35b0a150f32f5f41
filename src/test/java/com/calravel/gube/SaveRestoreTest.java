/*
 * Plays three layer turns through GubeHost and then ends the game activity in one of two ways. One
 * is as HOME followed by a process end would, before a new launch from the launcher intent. The
 * other is as a configuration change does, by recreating it. Either way, the permutation, the turn
 * history and the stopwatch time must come through, and BACK must undo a turn played before the
 * restart.
 */
package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calravel.gube.stubs.GubeTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** A game left and launched again, or carried through a configuration change. */
@RunWith(GubeTestRunner.class)
public class SaveRestoreTest {

	/**
	 * Copies only the first mLastLayerTurnsPos entries of mLastLayerTurns, so entries past that
	 * position are not compared. Three turns give length 3.
	 */
	private static int[] history(final GubeHost host) {
		final int[] turns = ReflectionHelpers.getField(host.gube, "mLastLayerTurns");
		return Arrays.copyOf(turns, (Integer) ReflectionHelpers.getField(host.gube, "mLastLayerTurnsPos"));
	}

	/** Closes the first menu with BACK and plays three turns; returns the cube after two. */
	private static int[] play(final GubeHost host) {
		host.keyInMenu(KeyEvent.KEYCODE_BACK);
		host.gube.initiateLayerRotation(2, 1, true);
		host.settle();
		host.gube.initiateLayerRotation(6, -1, true);
		host.settle();
		// The cube after two turns is what undoing the third turn must give back after the
		// relaunch.
		final int[] afterTwo = host.permutation().clone();
		host.gube.initiateLayerRotation(8, 1, true);
		host.settle();
		// Lets the clock run after the last turn, so the saved stopwatch time is above zero.
		host.idle(700);
		return afterTwo;
	}

	@Test
	public void aGameLeftComesBackOnTheNextLaunch() {
		final GubeHost host = new GubeHost();
		final int[] afterTwo;
		final int[] cube;
		final int[] turns;
		final long time;
		try {
			afterTwo = play(host);
			cube = host.permutation().clone();
			turns = history(host);
			assertEquals(3, turns.length);
			time = host.stopWatch().getElapsedTime();

			// HOME: Gube is paused, saves its state and stops; later its process is ended.
			host.gubeController.windowFocusChanged(false).pause().saveInstanceState(new Bundle()).stop();
			host.idle(10);
			host.gubeController.destroy();
		} finally {
			host.close();
		}

		final GubeHost again = new GubeHost(Robolectric.buildActivity(Gube.class, GubeHost.launcherIntent()));
		try {
			assertNotNull(again.menu());
			assertArrayEquals(cube, again.permutation());
			assertArrayEquals(turns, history(again));
			again.clickInMenu(R.id.main_resume_game);

			again.undo();
			final long elapsed = again.stopWatch().getElapsedTime();
			// After undo, the elapsed time must be at least the saved time and less than 2 s above
			// it. The clock goes on from the value it had when the game was left, rather than
			// starting again at zero.
			assertTrue("the stopwatch goes on from the time left: " + time + ", " + elapsed, elapsed >= time && elapsed < time + 2000);
			assertArrayEquals("BACK undoes the last turn played before", afterTwo, again.permutation());
		} finally {
			again.close();
		}
	}

	@Test
	public void aConfigurationChangeKeepsTheGame() {
		final GubeHost host = new GubeHost();
		try {
			play(host);
			final Gube before = host.gube;
			final int[] cube = host.permutation().clone();
			final int[] turns = history(host);
			final long time = host.stopWatch().getElapsedTime();

			// Recreation makes a new Gube instance and starts no menu. The permutation and history
			// match, and no scramble restarts. A turn right afterwards reads within 100 ms of the
			// saved time, so the clock continues.
			host.recreate();
			assertNotSame(before, host.gube);
			assertNull("no menu after a configuration change", shadowOf(host.gube).getNextStartedActivityForResult());
			assertArrayEquals(cube, host.permutation());
			assertArrayEquals(turns, history(host));
			assertFalse(host.gube.mIsExecutingRandomMoves);

			host.gube.initiateLayerRotation(0, 1, true);
			assertEquals(time, host.stopWatch().getElapsedTime(), 100);
		} finally {
			host.close();
		}
	}
}
