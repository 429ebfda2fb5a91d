/*
 * Drives the home screen's week calendar and checks which images its tagged views show. Week 1 is
 * read first, then the right and left buttons step between weeks, and the play button's image
 * changes with what each week needs. Tapping that button on a week that needs a download starts
 * the course manager for that week.
 */
package home;

import static home.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import parent.PareCourseActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeCalendarTest {

	@Test
	public void weekOneCalendarAfterTheIntro() {
		MainActivity a = startHome();
		assertTrue(a.mCurrView instanceof HomeLayout);
		// Week 1 shows six day icons, numbered 1 to 6, and each one draws its own day image.
		for (int d = 1; d <= 6; d++)
			assertTrue(shows(view(a, "TAG_CAL_ICON_D" + d), "w1title_icon_day" + d));
		assertNotNull(view(a, "TAG_CAL_ICON_WORDS"));
		assertTrue(shows(view(a, "TAG_CAL_TITLE_NUM_0"), "h_num_1"));
		assertTrue(shows(view(a, "TAG_CAL_TITLE_TXT"), "w1title_title_day1"));
		assertTrue(shows(view(a, "TAG_CAL_BTN_PLAY"), "btn_playmv_1"));

		// Tapping day 3 replaces the background with that day's preview and the title with its
		// title, while the play button keeps the week 1 image. play(a, 1100) runs before each
		// check so the switch has finished when it is read.
		tap(a, "TAG_CAL_ICON_D3");
		play(a, 1100);
		assertTrue(shows(view(a, "TAG_CAL_BG"), "w1title_preview_day3"));
		assertTrue(shows(view(a, "TAG_CAL_TITLE_TXT"), "w1title_title_day3"));
		assertTrue(shows(view(a, "TAG_CAL_BTN_PLAY"), "btn_playmv_1"));

		// week 2 is free but downloaded as a pack, week 4 needs the purchase
		tap(a, "TAG_BTN_R");
		play(a, 1100);
		assertTrue(shows(view(a, "TAG_CAL_TITLE_NUM_0"), "h_num_2"));
		assertTrue(shows(view(a, "TAG_CAL_BTN_PLAY"), "btn_download_1"));
		// Two more steps to the right reach week 4.
		tap(a, "TAG_BTN_R");
		play(a, 1100);
		tap(a, "TAG_BTN_R");
		play(a, 1100);
		assertTrue(shows(view(a, "TAG_CAL_BTN_PLAY"), "btn_lock_1"));

		// One step back reaches week 3, which shows the download button just as week 2 did.
		tap(a, "TAG_BTN_L");
		play(a, 1100);
		assertTrue(shows(view(a, "TAG_CAL_BTN_PLAY"), "btn_download_1"));
		tap(a, "TAG_CAL_BTN_PLAY");
		// The tap starts the course manager. The intent carries the week number as goCourseNo, and
		// reading it with default 0 makes a missing extra fail the check.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(PareCourseActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3, it.getIntExtra("goCourseNo", 0));
	}
}
