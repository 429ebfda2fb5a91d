/*
 * Opens the course manager from the home screen through the parent centre and drags its week list
 * with synthetic touch events. After each swipe the test reads mMidItemIndex, the zero-based index
 * of the middle week. It prints the cards' week numbers in x order, marking in brackets the card
 * drawn at full scale at the top. The download tags seen for the middle week change with whether
 * that week is on the device, free or locked.
 */
package parent;

import static home.AppRun.play;
import static home.AppRun.startHome;
import static home.AppRun.tap;
import static home.AppRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static parent.ParentCentreTest.open;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import home.HomeLayout;
import home.MainActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The course manager's week list: swipes move one week at a time and stop at weeks 1 and 12. */
@RunWith(RobolectricTestRunner.class)
public class CourseBrowseTest {

	static void swipe(PareCourseActivity a, float dx) {
		// Sends one down, move and up sequence at the same y, dx pixels apart: a positive dx drags
		// right toward earlier weeks, a negative dx drags left. The pause afterwards lets the list
		// settle before it is read.
		long t = SystemClock.uptimeMillis();
		a.mCourseList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 200, 0));
		a.mCourseList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500 + dx, 200, 0));
		a.mCourseList.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500 + dx, 200, 0));
		play(a, 500);
	}

	/** The week numbers on the list's cards from left to right, the raised middle one in brackets. */
	static String weeksShown(PareCourseActivity a) {
		List<View> cards = new ArrayList<>();
		for (int i = 0; i < a.mCourseList.getChildCount(); i++)
			cards.add(a.mCourseList.getChildAt(i));
		// Children are sorted by x because their order in the group need not match their place on
		// screen.
		cards.sort(Comparator.comparing(View::getX));
		String s = "";
		for (View card : cards)
			for (int j = 0; j < ((ViewGroup) card).getChildCount(); j++)
				if (((ViewGroup) card).getChildAt(j) instanceof TextView) {
					String no = ((TextView) ((ViewGroup) card).getChildAt(j)).getText().toString();
					// Only a card at scale 1 with y below 1 is bracketed; every other card is
					// printed bare.
					s += card.getScaleX() == 1f && card.getY() < 1 ? " (" + no + ")" : " " + no;
				}
		return s.trim();
	}

	@Test
	public void swipesMoveBetweenWeeksAndTheMiddleItemFollows() {
		// bgmPlayer is static, so clearing it keeps a player left over from an earlier test out of
		// this one.
		HomeLayout.bgmPlayer = null;
		MainActivity main = startHome();
		tap(main, "TAG_BTN_PARE");
		ActivityController<PareHomeActivity> centre = open(main, PareHomeActivity.class);
		tap(centre.get(), "TAG_BTN_GOGL");
		ActivityController<PareCourseActivity> c = open(centre.get(), PareCourseActivity.class);
		PareCourseActivity a = c.get();
		// week 1 is on the device
		assertNotNull(view(a, "TAG_MID_ITEM_DOWNLOADED"));
		// A right swipe on week 1 stays at index 0, so only cards to its right are shown.
		swipe(a, 150);
		assertEquals(0, a.mMidItemIndex);
		assertEquals("(1) 2 3", weeksShown(a));

		swipe(a, -150);
		assertEquals(1, a.mMidItemIndex);
		assertNotNull(view(a, "TAG_MID_ITEM_DOWNLOAD")); // free week 2 can be downloaded
		assertNull(view(a, "TAG_MID_ITEM_DOWNLOADED"));
		// Two more left swipes reach index 3, week 4, with two cards shown on each side.
		swipe(a, -150);
		swipe(a, -150);
		assertEquals(3, a.mMidItemIndex);
		assertEquals("2 3 (4) 5 6", weeksShown(a));
		assertNull(view(a, "TAG_MID_ITEM_DOWNLOAD")); // week 4 is locked
		// Ten more left swipes would reach index 13 but stop at 11, week 12, so only two cards
		// remain to its left.
		for (int i = 0; i < 10; i++)
			swipe(a, -150);
		assertEquals(11, a.mMidItemIndex);
		assertEquals("10 11 (12)", weeksShown(a));
		swipe(a, 150);
		assertEquals(10, a.mMidItemIndex);
		c.pause();
	}
}
