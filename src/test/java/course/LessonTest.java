/*
 * Plays week 1's first lesson from the play button to the sticker reward, moving app time on with
 * playUntil at each stage. Before each tap, the exam loop waits until the expected step and
 * question are on screen with mStep2 at 2. Only the first question gets a wrong tap first.
 * Afterwards, exactly that word must have lost its first-exam star. The gift is the song layout's
 * last child, once it has more than one.
 */
package course;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.XHZ;

import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paster.Paster;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

	@Test
	public void lessonFromPlayButtonToStickerReward() {
		MainActivity a = startHome();
		CourseLayout course = LessonPartsTest.startLesson(a);

		// teaching: five cards shown one by one while the video runs, then "学会了"
		assertTrue(playUntil(a, () -> view(a, "TAG_XUEHUI") != null, 120000));
		for (int i = 0; i < 5; i++)
			assertNotNull(view(a, "TAG_CHAR_" + i));
		assertEquals(1, XHZ.getIntValueByKey(a, "KEY_WORD_LREAN_5"));
		tap(a, "TAG_XUEHUI");

		// story, then 3 exams of 5 questions; the first question gets a wrong tap first
		int wrongWord = 0;
		for (int q = 0; q < 15; q++) {
			// Trace: q 7 gives step 2 and question 3.
			int step = q / 5 + 1, no = q % 5 + 1;
			assertTrue(playUntil(a, () -> exam(course) != null && exam(course).mStep == step
					&& exam(course).mStep3 == no && exam(course).mStep2 == 2, 120000));
			CExamLayout exam = exam(course);
			// Each exam step keeps its own question order. Entries are 1-based word numbers, hence
			// charInfo[answer - 1].
			int answer = (step == 1 ? exam.mQuestionOrder1 : step == 2 ? exam.mQuestionOrder2 : exam.mQuestionOrder3)[no - 1];
			if (step == 3) // the answer box stands on the side week1word1.ini names: 右 for words 1, 3 and 5
				assertEquals((exam.charInfo[answer - 1].targetNo % 2 == 1 ? 65 : 17) * XHZ.DEV_SCALE_W,
						view(a, "TAG_MI_GE").getX(), 1);
			if (q == 0) {
				int[] opts = exam.mExam1OptionOrder[0];
				int wrong = opts[0] != answer ? opts[0] : opts[1];
				sounds.clear();
				tap(a, "OPT_TARGET_" + wrong);
				assertTrue(played("wrong0"));
				// A wrong tap leaves mStep2 at 2, so the question stays open for the right tap
				// below.
				assertEquals(2, exam.mStep2);
				wrongWord = exam.charInfo[answer - 1].targetNo;
			}
			tap(a, "OPT_TARGET_" + answer);
		}
		for (int w = 1; w <= 5; w++) {
			// The word tapped wrong keeps star 0 only for exam 1; exams 2 and 3 give every word a
			// star.
			assertEquals(w == wrongWord ? 0 : 1, XHZ.getIntValueByKey(a, "KEY_STAR_G1_GOT_" + w));
			assertEquals(1, XHZ.getIntValueByKey(a, "KEY_STAR_G2_GOT_" + w));
			assertEquals(1, XHZ.getIntValueByKey(a, "KEY_STAR_G3_GOT_" + w));
		}

		// closing clip and song, then the gift: tapped, it opens into the sticker book
		assertTrue(playUntil(a, () -> course.mCurrLayout instanceof CSongLayout, 60000));
		ViewGroup song = course.mCurrLayout;
		// Waits until the song layout has more than one child; its last child is then taken as the
		// gift.
		assertTrue(playUntil(a, () -> song.getChildCount() > 1, 120000));
		song.getChildAt(song.getChildCount() - 1).performClick();
		play(a, 3000);
		Paster paster = next(a, Paster.class);
		assertEquals(1, paster.getNewPno());
		assertEquals(1, XHZ.getIntValueByKey(a, "w1PicGotAtIndex0"));
	}

	static CExamLayout exam(CourseLayout c) {
		return c.mCurrLayout instanceof CExamLayout ? (CExamLayout) c.mCurrLayout : null;
	}
}
