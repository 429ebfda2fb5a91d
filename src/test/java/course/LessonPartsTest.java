/*
 * Starts lessons from the home calendar with startLesson, which the other course tests share. It
 * checks three things. First, the banner that slides down over the paused video and jumps to the
 * story, exam or song. Second, the home button's confirm frame, which is also raised when the
 * activity pauses. Third, the tracing overlay, whose board is checked by rendering it. Native
 * graphics mode is needed so bitmaps hold real pixels for inked and for AppRun.shows.
 */
package course;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.XHZ;

import home.HomeLayout;
import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import wordlist.DrawView;

/** A lesson's banner jumps, its exit dialog and the tracing overlay of the teaching part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LessonPartsTest {

	/**
	 * Taps play and advances app time, at most three seconds, until a CourseLayout is in the
	 * window; it fails the test otherwise.
	 */
	static CourseLayout startLesson(MainActivity a) {
		tap(a, "TAG_CAL_BTN_PLAY");
		assertTrue(playUntil(a, () -> find(a.getWindow().getDecorView(), CourseLayout.class) != null, 3000));
		return (CourseLayout) find(a.getWindow().getDecorView(), CourseLayout.class);
	}

	@Test
	public void bannerOpensOverThePausedVideoAndJumpsToEachPart() {
		MainActivity a = startHome();
		CourseLayout c = startLesson(a);
		View banner = view(a, "HOME_BANNER");
		float closed = banner.getY();
		assertNull(view(a, "TAG_GOHOME")); // the teaching part has no home button
		assertTrue(c.mVideoView.isPlaying());
		tap(a, "HOME_BANNER_FRAME_BTN");
		// The open banner moves down 245 units times DEV_SCALE_H, within one pixel; with a scale
		// of 2 it moves 490.
		assertEquals(closed + 245 * XHZ.DEV_SCALE_H, banner.getY(), 1);
		assertFalse(c.mVideoView.isPlaying());
		tap(a, "HOME_BANNER_FRAME_BTN");
		assertEquals(closed, banner.getY(), 1);
		assertTrue(c.mVideoView.isPlaying());

		sounds.clear();
		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_3");
		assertTrue(c.mCurrLayout instanceof CSongLayout);
		assertTrue(played("song_bgm"));
		assertEquals(closed, banner.getY(), 1);
		assertNotNull(view(a, "TAG_GOHOME"));

		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_1");
		CStoryLayout story = (CStoryLayout) c.mCurrLayout;
		assertTrue(c.mVideoView.isPlaying());
		// Jumping to the story seeks the video to mStoryBeginMs. A 500 ms slack allows for play
		// moving the video 100 ms per step.
		assertTrue(Math.abs(c.mVideoView.getCurrentPosition() - story.mStoryBeginMs) < 500);
		assertEquals(View.VISIBLE, banner.getVisibility());

		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_2");
		assertTrue(c.mCurrLayout instanceof CExamLayout);
		// The exam makes the banner invisible, not gone.
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void homeButtonAsksFirstNoStaysYesGoesHome() {
		MainActivity a = startHome();
		CourseLayout c = startLesson(a);
		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_1");
		View banner = view(a, "HOME_BANNER");
		float closed = banner.getY();

		tap(a, "TAG_GOHOME");
		assertNotNull(view(a, "TAG_EXIT_FRAME"));
		assertFalse(c.mVideoView.isPlaying());
		tap(a, "HOME_BANNER_FRAME_BTN"); // the banner waits for the answer
		assertEquals(closed, banner.getY(), 1);
		tap(a, "TAG_EXIT_NO");
		assertNull(view(a, "TAG_EXIT_FRAME"));
		assertNull(view(a, "TAG_EXIT_YES"));
		assertTrue(c.mVideoView.isPlaying());
		assertTrue(c.mCurrLayout instanceof CStoryLayout);

		// leaving the app asks too; with the banner open, the home button asks nothing
		new Instrumentation().callActivityOnPause(a);
		assertNotNull(view(a, "TAG_EXIT_FRAME"));
		new Instrumentation().callActivityOnResume(a);
		tap(a, "TAG_EXIT_NO");
		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "TAG_GOHOME");
		assertNull(view(a, "TAG_EXIT_FRAME"));
		tap(a, "HOME_BANNER_FRAME_BTN");

		tap(a, "TAG_GOHOME");
		tap(a, "TAG_EXIT_YES");
		assertNull(find(a.getWindow().getDecorView(), CourseLayout.class));
		assertNotNull(find(a.getWindow().getDecorView(), HomeLayout.class));
		assertNotNull(view(a, "TAG_CAL_BTN_PLAY"));
		assertFalse(c.mVideoView.isPlaying());
	}

	@Test
	public void tracingOverlayStepsThroughTheWordsDrawsErasesAndCloses() {
		MainActivity a = startHome();
		CourseLayout c = startLesson(a);
		// Waits up to two minutes of app time for the tracing button to appear.
		assertTrue(playUntil(a, () -> view(a, "TAG_MIAOHONG") != null, 120000));
		sounds.clear();
		tap(a, "TAG_MIAOHONG");
		assertTrue(shows(view(a, "tagbtngifpy"), "py1") && played("word1"));
		tap(a, "tagbtngifright");
		assertTrue(shows(view(a, "tagbtngifpy"), "py2") && played("word2"));
		tap(a, "tagbtngifleft");
		tap(a, "tagbtngifleft"); // from the first word back round to the last
		assertTrue(shows(view(a, "tagbtngifpy"), "py5") && played("word5"));

		// After 1.5 s the one-second word sound has ended, so the sound button must start it
		// again.
		play(a, 1500);
		assertFalse(c.wordSound.isPlaying());
		tap(a, "tagbtngifsound");
		assertTrue(c.wordSound.isPlaying());
		play(a, 1500);
		tap(a, "tagbtngifpen");
		// Picking the pen doesn't stop the word sound.
		assertTrue(c.wordSound.isPlaying());

		DrawView board = (DrawView) view(a, "taggifreddraw");
		stroke(board);
		assertTrue(inked(board));
		tap(a, "tagbtngifrubber");
		assertFalse(inked(board));
		stroke(board);
		tap(a, "tagbtngifright"); // the next word starts on a clean board
		assertTrue(shows(view(a, "tagbtngifpy"), "py1") && !inked(board));

		tap(a, "tagbtngifclose");
		assertNull(view(a, "tagbtngifsound"));
		assertNull(view(a, "taggifreddraw"));
		assertNotNull(view(a, "TAG_MIAOHONG"));
	}

	static void stroke(View v) {
		// One stroke from (50,50) to (150,120) in the view's coordinates. The three events share
		// down time 0 and are 10 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 120, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 120, 0));
	}

	static boolean inked(View v) {
		// A 300 by 300 ARGB bitmap covers the whole stroke. Any non-zero pixel counts as ink,
		// since fully transparent black is 0, so a clean board must draw nothing else in that
		// area.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				if (b.getPixel(x, y) != 0)
					return true;
		return false;
	}
}
