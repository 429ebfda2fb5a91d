package paster;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.XHZ;

import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerBookTest {

	@Test
	public void newStickerIsStuckSavedAndStillStuckNextVisit() {
		ShadowChoreographer.setPaused(true); // frames follow the clock, so the new sticker's pulse can be seen
		MainActivity a = startHome();
		a.replacePasterActivity(1, Paster.goPaster(a, 1)); // a lesson's reward: week 1's next sticker
		Paster p = next(a, Paster.class);
		play(p, 1500); // the reward sound, then the book
		assertNotNull(p.findViewById(151)); // sticker 1's dark place, ID_DARK + 1
		assertFalse(showing(p.getrLayout(), "w1_pic_up1"));

		ViewGroup page = page(p, 0);
		assertEquals(9, page.getChildCount()); // sticker 1, and 12-15 each under a lock
		View sticker = page.getChildAt(0); // the new one, pulsing
		sticker.performClick();
		assertEquals(8, page.getChildCount());
		play(p, 1000);
		assertEquals(101, XHZ.getIntValueByKey(p, "w1PicGotAtIndex0"));
		assertTrue(showing(p.getrLayout(), "w1_pic_up1"));
		assertNull(p.findViewById(151));
		assertEquals(10, page(p, 0).getChildCount()); // 12-15 and 2, all locked
		play(p, 1000); // its last pulse ends, and no other starts
		assertFalse(playUntil(p, () -> sticker.getScaleX() != 1, 1500));

		tap(p, "taggohome");
		Paster again = openBook(next(p, MainActivity.class));
		assertTrue(showing(again.getrLayout(), "w1_pic_up1"));
		assertNull(again.findViewById(151));
		assertNotNull(again.findViewById(152));
		assertFalse(again.getDispOrder().contains(1));
	}

	@Test
	public void lockedStickerStaysLockedAndAnimatedOnePlaysItsFrames() {
		// stickers 1-12 stuck and 13 won: the pager holds 13, then 14 and 15 under locks
		for (int i = 0; i < 13; i++)
			XHZ.setIntValueByKey(RuntimeEnvironment.getApplication(), "w1PicGotAtIndex" + i, i < 12 ? 101 + i : 13);
		Paster p = openBook(startHome());
		ViewGroup page = page(p, 0);
		assertEquals(5, page.getChildCount());

		sounds.clear();
		page.getChildAt(2).performClick(); // the lock over 14
		play(p, 500);
		assertTrue(played("reward5"));
		assertEquals(5, page.getChildCount());
		assertNotNull(p.findViewById(164)); // 14's place stays dark
		assertEquals(13, XHZ.getIntValueByKey(p, "w1PicGotAtIndex12"));

		page.getChildAt(0).performClick(); // 13 flies to its place, where its 12 frames play
		play(p, 500);
		AnimationDrawable frames = (AnimationDrawable) p.findViewById(500).getBackground();
		assertEquals(12, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());
		assertFalse(showing(p.getrLayout(), "w1_pic_up13"));
		play(p, 1500);
		assertNull(p.findViewById(500));
		assertTrue(showing(p.getrLayout(), "w1_pic_up13"));
		assertEquals(113, XHZ.getIntValueByKey(p, "w1PicGotAtIndex12"));

		// tapped on the book, it says its name and plays its frames again
		sounds.clear();
		ViewGroup book = p.getrLayout();
		for (int i = 0; i < book.getChildCount(); i++)
			if (shows(book.getChildAt(i), "w1_pic_up13")) {
				book.getChildAt(i).performClick();
				break;
			}
		assertTrue(played("w1_voice_pic_13"));
		assertNotNull(p.findViewById(500));
		play(p, 1500);
		assertNull(p.findViewById(500));
		assertTrue(showing(p.getrLayout(), "w1_pic_up13"));
	}

	@Test
	public void homeAndBackReturnToTheCalendarOnTheBooksDay() {
		Paster p = openBook(startHome());
		tap(p, "taggohome");
		p = playPickedDay(next(p, MainActivity.class));
		p.onBackPressed();
		assertTrue(p.isFinishing());
		playPickedDay(next(p, MainActivity.class));
	}

	/** The calendar's play button, on the day it came back to: the book again, not a lesson. */
	static Paster playPickedDay(MainActivity a) {
		play(a, 300);
		tap(a, "TAG_CAL_BTN_PLAY");
		play(a, 1500);
		return next(a, Paster.class);
	}

	/** Day 6 of week 1 on the home calendar: its title sound, then the sticker book. */
	static Paster openBook(MainActivity a) {
		tap(a, "TAG_CAL_ICON_D6");
		play(a, 1100);
		tap(a, "TAG_CAL_BTN_PLAY");
		play(a, 1500);
		Paster p = next(a, Paster.class);
		play(p, 500);
		return p;
	}

	/** The pager's page n. */
	static ViewGroup page(Paster p, int n) {
		for (Fragment f : p.getFragmentManager().getFragments())
			if (((PasterPageFragment) f).getPageNumber() == n)
				return (ViewGroup) f.getView();
		return null;
	}
}
