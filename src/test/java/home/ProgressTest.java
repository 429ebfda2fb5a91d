/*
 * Checks that with play mode 1 stored before the app starts, the home screen lets only the lesson
 * of the current progress day play. Progress moves on by one day only when the app returns from a
 * lesson on a later day. The state is read from GlobalData.gPrg and from XHZ's stored keys. A
 * refused lesson is told apart from a played one by the sounds recorded after the play tap.
 */
package home;

import static home.AppRun.*;
import static org.junit.Assert.*;

import com.GlobalData;
import com.XHZ;

import course.CourseLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	@Test
	public void playModeOneKeepsToTheDailyProgress() {
		// The mode is stored before startHome so that the home screen already reads it when it
		// starts.
		XHZ.setIntValueByKey(RuntimeEnvironment.getApplication(), GlobalData.KEY_PLAY_MODE, 1);
		MainActivity a = startHome();
		assertEquals(1, GlobalData.gPrg);
		assertTrue(refused(a, 2));

		// lesson 1 is today's: it plays and is marked played, but progress moves only on a later day
		playLesson(a, 1);
		assertEquals(1, XHZ.getIntValueByKey(a, "KEY_NEW_PLAYED"));
		a.onBackPressed();
		assertEquals(1, GlobalData.gPrg);
		assertTrue(refused(a, 2));

		playLesson(a, 1);
		// BASIC_ISO_DATE writes yyyyMMdd with no separators, so the date parses as a long. Moving
		// the record date back a day makes the return from this lesson fall on a later day.
		String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		XHZ.setLongValueByKey(a, "KEY_RECORD_DATE", Long.valueOf(yesterday));
		a.onBackPressed();
		// Progress is now day 2, the played flag is back to 0, and day 3 is still refused.
		assertEquals(2, GlobalData.gPrg);
		assertEquals(0, XHZ.getIntValueByKey(a, "KEY_NEW_PLAYED"));
		assertTrue(refused(a, 3));
		playLesson(a, 2);
	}

	/** Taps the play button of week 1's day; true when only the wait sound answers. */
	static boolean refused(MainActivity a, int day) {
		// The first wait lets the home screen settle and the second lets the day switch finish.
		// Sounds are cleared just before the play tap, so only that tap's sounds are counted.
		play(a, 1100);
		tap(a, "TAG_CAL_ICON_D" + day);
		play(a, 1100);
		sounds.clear();
		tap(a, "TAG_CAL_BTN_PLAY");
		play(a, 1500);
		// A refusal needs all three: the wait sound plays, that day's start sound does not, and
		// the home screen is still showing.
		return played("wait") && !played("startstory1_" + day) && a.mCurrView instanceof HomeLayout;
	}

	static void playLesson(MainActivity a, int day) {
		// refused itself taps play, so when it returns false the lesson has already started and
		// the checks below look at it. A home screen that is already gone counts as refused
		// without any tap.
		if (!(a.mCurrView instanceof HomeLayout) || refused(a, day))
			fail("lesson " + day + " refused");
		assertTrue(played("startstory1_" + day));
		assertTrue(a.mCurrView instanceof CourseLayout);
	}
}
