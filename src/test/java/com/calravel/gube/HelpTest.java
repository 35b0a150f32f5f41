/*
 * Checks the Help activity opened from the menu: it loads the bundled help page, its close button
 * finishes it, and its update button is enabled only for a suitable answer from UpdateServer. The
 * update tests start UpdateServer at the upgrade_url string resource, once with no file and once
 * with a temporary file whose line is rewritten between checks. A fresh GubeHost is launched
 * before each test and closed after it.
 */
package com.calravel.gube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.calravel.gube.stubs.GubeTestRunner;
import com.calravel.gube.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(GubeTestRunner.class)
public class HelpTest {

	private GubeHost host;

	@Before
	public void launch() {
		host = new GubeHost();
	}

	@After
	public void close() {
		host.close();
	}

	/** Menu Help starts Help, as the user does. */
	private ActivityController<Help> openHelp() {
		host.clickInMenu(R.id.main_help);
		// startRequested needs the menu still open, because host.menu() is null once
		// returnFromMenu has handled a finished menu.
		return GubeHost.startRequested(host.menu(), Help.class);
	}

	private static String upgradeUrl(final android.content.Context context) {
		return context.getString(R.string.upgrade_url);
	}

	@Test
	public void showsHelpPageAndCloseFinishes() throws Exception {
		final Help help = openHelp().get();
		final WebView page = (WebView) help.findViewById(R.id.webview);
		assertEquals("file:///android_asset/help/helpgube.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset shows the loaded URL names a file in the app's assets; open throws
		// IOException if it is missing.
		help.getAssets().open("help/helpgube.html").close();

		help.findViewById(R.id.help_close).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void newerPublishedVersionEnablesUpdateToMarket() throws Exception {
		try (UpdateServer server = new UpdateServer(upgradeUrl(host.gube), null)) {
			final Help help = openHelp().get();
			final View update = help.findViewById(R.id.help_update);
			// waitFor idles the clock in 10 ms steps until the button is enabled, returning false
			// after 5000 ms.
			assertTrue(host.waitFor(update::isEnabled, 5000));

			update.performClick();
			final Intent market = shadowOf(help).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://search?q=pname:com.calravel.gube", market.getDataString());
		}
	}

	@Test
	public void sameVersionOrAnswerWithoutCommaLeavesUpdateDisabled() throws Exception {
		final Path published = Files.createTempFile("latest", ".txt");
		try (UpdateServer server = new UpdateServer(upgradeUrl(host.gube), published)) {
			final ActivityController<Help> controller = openHelp();
			final View update = controller.get().findViewById(R.id.help_update);
			// The two lines match the cases in the test's name: a package and version joined by a
			// comma, and one without a comma.
			for (final String line : new String[] { "com.calravel.gube,1", "com.calravel.gube 2" }) {
				Files.writeString(published, line);
				// Help is paused and resumed after each rewrite so that its check runs again
				// against the new line.
				controller.pause().resume();
				assertFalse(line, host.waitFor(update::isEnabled, 3000));
			}
		} finally {
			// The temporary file is deleted even when an assertion fails.
			Files.delete(published);
		}
	}
}
