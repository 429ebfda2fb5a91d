/*
 * Changes parent settings by tapping toggles in PareSetActivity, then checks how the exam reacts
 * to a wrong tap. set taps the given tags in a fresh settings activity and pauses it. The test
 * expects the exam to use the new choice from the next tap on. The first round must play wrong2
 * and leave the right option still; after tbpo the right option must rotate.
 */
package course;

import static home.AppRun.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import home.HomeLayout;
import home.MainActivity;

import parent.PareSetActivity;

/** The exam plays the wrong sound chosen in the parent settings and shakes the right option only while the prompt is on. */
@RunWith(RobolectricTestRunner.class)
public class ExamSettingsTest {

	static void set(String... tags) {
		ActivityController<PareSetActivity> c = Robolectric.buildActivity(PareSetActivity.class).setup();
		for (String t : tags)
			tap(c.get(), t);
		c.pause();
	}

	@Test
	public void wrongTapPlaysTheChosenSoundAndHintsOnlyWithThePromptOn() {
		// bgmPlayer is static and outlives earlier tests in the same JVM, so it is cleared before
		// the app starts.
		HomeLayout.bgmPlayer = null;
		MainActivity a = startHome();
		set("tbw3", "tbpc");
		CourseLayout course = LessonPartsTest.startLesson(a);
		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_2");
		assertTrue(playUntil(a, () -> course.mCurrLayout instanceof CExamLayout && ((CExamLayout) course.mCurrLayout).mStep2 == 2, 120000));
		CExamLayout exam = (CExamLayout) course.mCurrLayout;
		int answer = exam.mQuestionOrder1[0];
		int[] opts = exam.mExam1OptionOrder[0];
		// The first shown option is taken as the wrong one unless it is the answer; then the
		// second is taken.
		String wrong = "OPT_TARGET_" + (opts[0] != answer ? opts[0] : opts[1]);
		View right = view(a, "OPT_TARGET_" + answer);

		ShadowChoreographer.setPaused(true); // frames follow the clock, so the shake can be seen
		sounds.clear();
		tap(a, wrong);
		assertTrue(played("wrong2"));
		// With the prompt off, the right option's rotation must stay 0 for the whole 1.5 s.
		assertFalse(playUntil(a, () -> right.getRotation() != 0, 1500));

		set("tbpo");
		tap(a, wrong);
		assertTrue(playUntil(a, () -> right.getRotation() != 0, 1500));
	}
}
