/*
 * Launches the game through GubeHost and lets it run three seconds. It then prints to standard
 * output whether the menu or the game is in front, the game's solved flag and its first-frame
 * flag. When the menu is open, it also prints the widgets of each of the menu's first three tabs.
 * The host is closed in the finally block, so a failed lookup or cast still releases it.
 */
package com.calravel.gube;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calravel.gube.stubs.GubeTestRunner;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: launches Gube as the launcher does, under Robolectric with the host's part played by
 * GubeHost, and prints what the screen shows. Run by the README's launch command, not by the
 * default test run.
 */
@RunWith(GubeTestRunner.class)
public class LaunchGube {

	@Test
	public void launch() {
		final GubeHost host = new GubeHost();
		try {
			host.idle(3000);
			final GubeMenu menu = host.menu();
			System.out.println("In front: " + (menu != null ? "GubeMenu" : "Gube"));
			System.out.println("Game behind: solved cube " + host.gube.mWorld.hasBeenSolved() + ", frames drawn "
					+ host.renderThread().firstRenderingHasBeenDone());
			if (menu != null) {
				final TabHost tabs = (TabHost) menu.findViewById(R.id.tabs);
				// Each of tabs 0 to 2 is made current in turn, so getCurrentView returns that
				// tab's content. Afterwards the first tab is put back in front.
				for (int i = 0; i < 3; i++) {
					tabs.setCurrentTab(i);
					System.out.println("Tab \"" + shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel() + "\":");
					print(tabs.getCurrentView(), "  ");
				}
				tabs.setCurrentTab(0);
			}
		} finally {
			host.close();
		}
	}

	private static void print(final View v, final String indent) {
		// Button is tested before TextView because every Button is a TextView. Children of a
		// ViewGroup get the same indent, so the output is one flat list. A view of any other kind
		// prints nothing.
		if (v instanceof Button) {
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((Button) v).getText() + "\""
					+ (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "")
					+ (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof TextView) {
			System.out.println(indent + "Label \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof android.widget.SeekBar) {
			System.out.println(indent + "Slider at " + ((android.widget.SeekBar) v).getProgress());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
