/*
 * Checks that the application object is the manifest's XhzApplication, then launches through
 * AppRun.startHome. The home calendar must be the content view's first child. The only dialogs
 * shown may be progress dialogs, no activity may be started, and the activity must keep running.
 */
package com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;

import home.AppRun;
import home.HomeLayout;
import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** App start: the application from the manifest, then the launcher activity through to the home calendar. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startRunsThroughTheStandInsAndTheMarketAgentFindsNoUpdate() {
		// onCreate has run the push, statistics and game-centre set-up
		assertTrue(RuntimeEnvironment.getApplication() instanceof XhzApplication);

		MainActivity a = AppRun.startHome();
		// android.R.id.content is the frame that holds the view the activity set, so child 0 is
		// that layout.
		assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof HomeLayout);
		// no update: no dialog offered (only the intro movie's loading one), nothing opened, the app stays
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(d instanceof ProgressDialog);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
