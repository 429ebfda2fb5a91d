/*
 * Changes the four options of the parent settings page by tapping its tagged views and checks the
 * images each view draws before and after. It then checks what is written under the GlobalData
 * keys when the page pauses. The stored values are also seen in use: a new settings page draws
 * them, the home screen plays day 1's lesson, and the exam opened from the banner plays the sound
 * of the chosen degree.
 */
package parent;

import static home.AppRun.find;
import static home.AppRun.play;
import static home.AppRun.played;
import static home.AppRun.sounds;
import static home.AppRun.startHome;
import static home.AppRun.tap;
import static home.AppRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static parent.ParentCentreTest.open;

import android.app.Activity;

import com.GlobalData;
import com.XHZ;

import course.CourseLayout;

import home.AppRun;
import home.HomeLayout;
import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The parent settings page: four options changed, redrawn, saved, and read where they are used. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so the images shown can be told apart
@RunWith(RobolectricTestRunner.class)
public class ParentSetTest {

	/** The view tagged tag shows the raw image name. */
	static boolean shows(Activity a, String tag, String name) {
		// Finds the view by its tag on this page, then compares its drawn image with the named raw
		// image.
		return AppRun.shows(view(a, tag), name);
	}

	@Test
	public void optionsAreRedrawnSavedAndReadByTheHomeScreenAndTheExam() {
		HomeLayout.bgmPlayer = null;
		MainActivity main = startHome();
		tap(main, "TAG_BTN_PARE");
		ActivityController<PareHomeActivity> centre = open(main, PareHomeActivity.class);
		tap(centre.get(), "TAG_BTN_GOSET");
		ActivityController<PareSetActivity> set = open(centre.get(), PareSetActivity.class);
		Activity s = set.get();
		assertTrue(shows(s, "tba", "p_btn_set_all_1") && shows(s, "tbo", "p_btn_set_one_2") && view(s, "tta") != null);
		assertTrue(shows(s, "tbj", "p_btn_set_primary_1") && shows(s, "tbw1", "btn_voice_22") && shows(s, "tbpo", "btn_s_k1"));

		// One tap goes to each option. Sounds are cleared before tbw3 so only that tap's sound is
		// counted.
		tap(s, "tbo");
		tap(s, "tbs");
		sounds.clear();
		tap(s, "tbw3");
		assertTrue(played("wrong2"));
		tap(s, "tbpc");
		// Each tapped choice trades images with the one it replaces, and the text view follows the
		// chosen play mode, with tto appearing and tta gone.
		assertTrue(shows(s, "tba", "p_btn_set_all_2") && shows(s, "tbo", "p_btn_set_one_1"));
		assertTrue(view(s, "tto") != null && view(s, "tta") == null);
		assertTrue(shows(s, "tbj", "p_btn_set_primary_2") && shows(s, "tbs", "p_btn_set_senior_1") && view(s, "tts") != null);
		assertTrue(shows(s, "tbw1", "btn_voice_21") && shows(s, "tbw3", "btn_voice_42"));
		assertTrue(shows(s, "tbpo", "btn_s_k2") && shows(s, "tbpc", "btn_s_g1"));
		// tapping the chosen sound again still plays it, as a preview
		sounds.clear();
		tap(s, "tbw3");
		assertTrue(played("wrong2"));

		// saved on leaving, and shown again next time
		tap(s, "TAG_BTN_GOHOME");
		set.pause();
		// After the pause, play mode, exam degree and answer prompt read 1 and the wrong sound
		// reads 2; these are the values for tbo, tbs, tbw3 and tbpc.
		assertEquals(1, XHZ.getIntValueByKey(s, GlobalData.KEY_PLAY_MODE));
		assertEquals(1, XHZ.getIntValueByKey(s, GlobalData.KEY_EXAM_DEGREE));
		assertEquals(2, XHZ.getIntValueByKey(s, GlobalData.KEY_WRONG_SOUND_NO));
		assertEquals(1, XHZ.getIntValueByKey(s, GlobalData.KEY_ANDSWER_PROMPT));
		centre = open(s, PareHomeActivity.class);
		// A settings page built afresh draws the saved choices.
		s = Robolectric.buildActivity(PareSetActivity.class).setup().get();
		assertTrue(shows(s, "tbo", "p_btn_set_one_1") && shows(s, "tbs", "p_btn_set_senior_1"));

		// day 1, today's lesson in play mode 1, plays; the exam opened from the banner reads the senior degree
		tap(centre.get(), "TAG_BTN_GOHOME");
		MainActivity home = open(centre.get(), MainActivity.class).get();
		// With play mode 1 on day 1, the day 1 lesson plays from the home screen and a
		// CourseLayout appears.
		play(home, 1500);
		tap(home, "TAG_CAL_ICON_D1");
		play(home, 1100);
		tap(home, "TAG_CAL_BTN_PLAY");
		play(home, 2000);
		assertNotNull(find(home.getWindow().getDecorView(), CourseLayout.class));
		sounds.clear();
		// The banner frame button opens the banner, and its second item starts the exam. Hearing
		// pytest1_1a but not pytest1_1b shows which degree the exam read.
		tap(home, "HOME_BANNER_FRAME_BTN");
		tap(home, "HOME_BANNER_2");
		assertTrue(played("pytest1_1a"));
		assertFalse(played("pytest1_1b"));
	}
}
