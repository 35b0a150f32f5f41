/*
 * Drives the menu through GubeHost by setting the scramble slider, clicking buttons and sending
 * MENU and BACK to the game or the menu. It then checks the permutation, the solved flag, the
 * stopwatch and which buttons are enabled. The private mRandom is swapped by reflection, so a
 * scramble can be counted or forced into a known sequence. Each test closes its host in finally.
 * The quit test then builds a second host from the launcher intent to see the game it left come
 * back.
 */
package com.calravel.gube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravel.gube.stubs.GubeTestRunner;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The menu: New Game, Resume, Resolve, Quit and the MENU key. */
@RunWith(GubeTestRunner.class)
public class MenuTest {

	/** Counts the layers the scramble draws, so the number of random turns can be told. */
	private static final class CountingRandom extends Random {
		/**
		 * Counts every nextInt call, whatever the bound, and treats each as one layer drawn for a
		 * random move.
		 */
		int layers;

		CountingRandom() {
			// Seed 6 makes the scramble repeat the same way on every run.
			super(6);
		}

		@Override
		public int nextInt(final int bound) {
			layers++;
			return super.nextInt(bound);
		}
	}

	@Test
	public void newGameScramblesWithTheSlidersNumberOfTurns() {
		final GubeHost host = new GubeHost();
		try {
			final CountingRandom random = new CountingRandom();
			ReflectionHelpers.setField(host.gube, "mRandom", random);
			((SeekBar) host.inMenu(R.id.actions_random_moves)).setProgress(200);
			assertEquals("4 random moves", ((TextView) host.inMenu(R.id.actions_random_moves_label)).getText().toString());

			// After the slider was set to 200 and the label read back as 4 moves, New Game closes
			// the menu and starts the scramble. After settle, the count of nextInt calls must
			// equal those 4 moves, the cube must be unsolved and the stopwatch must not have
			// started.
			host.clickInMenu(R.id.main_new_game);
			assertNull("New Game closes the menu", host.menu());
			assertTrue(host.gube.mIsExecutingRandomMoves);
			host.settle();
			assertEquals(4, random.layers);
			assertFalse(host.gube.mWorld.hasBeenSolved());
			assertFalse(host.stopWatch().hasStarted());

			// MENU in the game only asks for the menu; openRequestedMenu starts it. After a
			// scramble, Resume, Resolve and New Game are all enabled.
			host.keyInGube(KeyEvent.KEYCODE_MENU);
			assertTrue(host.openRequestedMenu());
			assertTrue(host.inMenu(R.id.main_resume_game).isEnabled());
			assertTrue(host.inMenu(R.id.main_resolve).isEnabled());
			assertTrue(host.inMenu(R.id.main_new_game).isEnabled());
		} finally {
			host.close();
		}
	}

	@Test
	public void resumeKeepsTheCubeAndResolveSolvesIt() {
		final GubeHost host = new GubeHost();
		try {
			// On a freshly solved cube, Resume and Resolve are off. BACK then closes the menu
			// without choosing a button.
			assertFalse("solved cube: no Resume", host.inMenu(R.id.main_resume_game).isEnabled());
			assertFalse("solved cube: no Resolve", host.inMenu(R.id.main_resolve).isEnabled());
			host.keyInMenu(KeyEvent.KEYCODE_BACK);

			// Two turns, of layers 2 and 5 in opposite directions, followed by 500 ms of idle
			// time, so the stopwatch shows elapsed time above zero.
			host.gube.initiateLayerRotation(2, 1, true);
			host.settle();
			host.gube.initiateLayerRotation(5, -1, true);
			host.settle();
			host.idle(500);
			// A copy is kept so the check after Resume compares with the order at this moment.
			final int[] turned = host.permutation().clone();
			assertTrue(host.stopWatch().getElapsedTime() > 0);

			host.keyInGube(KeyEvent.KEYCODE_MENU);
			host.openRequestedMenu();
			host.clickInMenu(R.id.main_resume_game);
			assertNull(host.menu());
			host.idle(100);
			assertArrayEquals(turned, host.permutation());
			assertTrue(host.stopWatch().hasStarted());

			// MENU while a turn is under way: Resolve drops the turn with the old cube.
			host.gube.initiateLayerRotation(0, 1, true);
			// Waits until mCurrentLayer is set, that is until the turn has begun on the render
			// side, so MENU arrives mid-turn. Resolve must then yield SOLVED, with the stopwatch
			// stopped and back at zero.
			assertTrue(host.waitFor(() -> ReflectionHelpers.getField(host.gube, "mCurrentLayer") != null, 1000));
			host.keyInGube(KeyEvent.KEYCODE_MENU);
			host.openRequestedMenu();
			host.clickInMenu(R.id.main_resolve);
			assertNull(host.menu());
			host.idle(1000);
			assertArrayEquals(GubeHost.SOLVED, host.permutation());
			assertTrue(host.gube.mWorld.hasBeenSolved());
			assertFalse(host.stopWatch().hasStarted());
			assertEquals(0, host.stopWatch().getElapsedTime());

			host.keyInGube(KeyEvent.KEYCODE_MENU);
			host.openRequestedMenu();
			assertFalse(host.inMenu(R.id.main_resume_game).isEnabled());
			assertFalse(host.inMenu(R.id.main_resolve).isEnabled());
		} finally {
			host.close();
		}
	}

	/** Always layer 0 clockwise, each turn repeated: two moves make four quarter turns, a solved cube. */
	@Test
	public void aScrambleEndingOnTheSolvedCubeDoesNotEndTheGame() {
		final GubeHost host = new GubeHost();
		try {
			// nextInt always returns 0 and nextBoolean always returns true, so every random move
			// is the same layer in the same direction.
			ReflectionHelpers.setField(host.gube, "mRandom", new Random() {
				@Override
				public int nextInt(final int bound) {
					return 0;
				}

				@Override
				public boolean nextBoolean() {
					return true;
				}
			});
			((SeekBar) host.inMenu(R.id.actions_random_moves)).setProgress(141);
			host.clickInMenu(R.id.main_new_game);
			host.settle();
			assertArrayEquals(GubeHost.SOLVED, host.permutation());
			// The scramble ends on SOLVED, yet mGameEnded stays false: a solved cube reached by
			// random moves is not a win, and MENU still works.
			assertFalse("not solved by the player", (Boolean) ReflectionHelpers.getField(host.gube, "mGameEnded"));

			host.keyInGube(KeyEvent.KEYCODE_MENU);
			assertTrue("MENU still opens the menu", host.openRequestedMenu());
		} finally {
			host.close();
		}
	}

	/** The system may end the game behind its menu; the menu then closes when it comes back. */
	@Test
	public void theMenuFinishesWhenItResumesWithoutAGame() {
		final GubeHost host = new GubeHost();
		try {
			// Destroying the game activity clears Gube.ACTIVE_INSTANCE. A pause and resume of the
			// menu after that makes the menu finish itself.
			host.gubeController.destroy();
			assertNull(Gube.ACTIVE_INSTANCE);
			host.menuController.pause().resume();
			assertTrue(host.menu().isFinishing());
		} finally {
			host.close();
		}
	}

	@Test
	public void quitDuringAScrambleAndLaunchAgain() {
		final GubeHost host = new GubeHost();
		// Declared outside the try block so that the second launch can compare with the cube left
		// at quit.
		final int[] left;
		try {
			// With a seeded Random and the slider at 1000, which gives 100 moves in RulesTest, the
			// scramble is still running when MENU arrives.
			ReflectionHelpers.setField(host.gube, "mRandom", new Random(6));
			((SeekBar) host.inMenu(R.id.actions_random_moves)).setProgress(1000);
			host.clickInMenu(R.id.main_new_game);
			assertTrue("turned away from solved", host.waitFor(() -> !Arrays.equals(GubeHost.SOLVED, host.permutation()), 5000));
			assertTrue(host.gube.mIsExecutingRandomMoves);

			host.keyInGube(KeyEvent.KEYCODE_MENU);
			host.openRequestedMenu();
			// New Game is off while the scramble runs. Quit then makes the game activity finish.
			assertFalse("no New Game while scrambling", host.inMenu(R.id.main_new_game).isEnabled());
			left = host.permutation();
			host.clickInMenu(R.id.main_quit);
			assertTrue("Gube finishes", host.gube.isFinishing());
		} finally {
			host.close();
		}

		// The second launch must open the menu on the same permutation, unsolved, with Resume
		// enabled. After Resume, no scramble runs and the cube stays as it was left.
		final GubeHost again = new GubeHost(Robolectric.buildActivity(Gube.class, GubeHost.launcherIntent()));
		try {
			assertNotNull("the menu opens", again.menu());
			assertArrayEquals(left, again.permutation());
			assertFalse(again.gube.mWorld.hasBeenSolved());
			assertTrue(again.inMenu(R.id.main_resume_game).isEnabled());
			again.clickInMenu(R.id.main_resume_game);
			again.idle(1000);
			assertFalse("no scramble runs", again.gube.mIsExecutingRandomMoves);
			assertArrayEquals(left, again.permutation());
		} finally {
			again.close();
		}
	}

	@Test
	public void menuOrBackInTheMenuClosesItWithNoButton() {
		final GubeHost host = new GubeHost();
		try {
			GubeMenu menu = host.menu();
			// MENU pressed inside the menu finishes it with no result intent, as BACK does further
			// on. The game activity keeps running.
			host.keyInMenu(KeyEvent.KEYCODE_MENU);
			assertTrue(menu.isFinishing());
			assertNull("no button result", shadowOf(menu).getResultIntent());
			assertNull(host.menu());
			assertFalse(host.gube.isFinishing());

			host.gube.initiateLayerRotation(0, 1, true);
			host.settle();
			final int[] turned = host.permutation().clone();

			host.keyInGube(KeyEvent.KEYCODE_MENU);
			assertTrue("MENU opens the menu", host.openRequestedMenu());
			menu = host.menu();
			host.keyInMenu(KeyEvent.KEYCODE_BACK);
			assertTrue(menu.isFinishing());
			assertNull("no button result", shadowOf(menu).getResultIntent());
			// The idle time lets the menu's finish reach the host, so that menu() returns null.
			host.idle(100);
			assertNull(host.menu());
			assertFalse(host.gube.isFinishing());
			assertFalse(host.gube.mIsExecutingRandomMoves);
			assertArrayEquals(turned, host.permutation());
		} finally {
			host.close();
		}
	}
}
