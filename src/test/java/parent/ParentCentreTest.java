/*
 * Walks the parent centre: from the home screen's parent button into the centre, out to each of
 * its pages, and back home, checking every started intent. open reads the next activity that a
 * finishing activity started and builds that activity from the same intent, so each step continues
 * from the last. The static background music player is followed across these switches to see when
 * it plays and when it pauses.
 */
package parent;

import static home.AppRun.find;
import static home.AppRun.startHome;
import static home.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;

import home.HomeLayout;
import home.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The parent centre reached from the home screen, its pages, and the way back. */
@RunWith(RobolectricTestRunner.class)
public class ParentCentreTest {

	@Before
	public void freshProcess() {
		// bgmPlayer is static, so it is cleared before each test to keep a player from an earlier
		// test out.
		HomeLayout.bgmPlayer = null;
	}

	/** The activity that a started: checks its class and runs it. */
	static <T extends Activity> ActivityController<T> open(Activity a, Class<T> type) {
		// When nothing was started, getNextStartedActivity gives null and the next line throws a
		// NullPointerException.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		// Every switch checked here leaves the old activity finishing.
		assertTrue(a.isFinishing());
		return Robolectric.buildActivity(type, it).setup();
	}

	static WebView web(Activity a) {
		// Returns the first WebView under the decor view, cast from what find returns.
		return (WebView) find(a.getWindow().getDecorView(), WebView.class);
	}

	static void backHome(Activity a) {
		ActivityController<MainActivity> home = open(a, MainActivity.class);
		// Going home always sends GO_TYPE 1, and the home screen's content view is a HomeLayout.
		assertEquals(1, home.getIntent().getIntExtra("GO_TYPE", 0));
		assertTrue(((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0) instanceof HomeLayout);
	}

	@Test
	public void parentButtonOpensTheCentreWhosePagesOpenAndReturnHomeWithTheMusicKept() {
		MainActivity main = startHome();
		MediaPlayer bgm = HomeLayout.bgmPlayer;
		tap(main, "TAG_BTN_PARE");
		ActivityController<PareHomeActivity> centre = open(main, PareHomeActivity.class);
		assertEquals("http://iap.app-maker.example/android/hdandroid.htm", shadowOf(web(centre.get())).getLastLoadedUrl());
		// Opening the centre leaves the home screen's music playing.
		assertTrue(bgm.isPlaying());

		// manage: the music goes on across the switch, and pauses when the app is left from the new page
		tap(centre.get(), "TAG_BTN_GOGL");
		// The centre is paused and stopped before the manager opens, and the music plays through
		// the switch.
		centre.pause().stop();
		assertTrue(bgm.isPlaying());
		ActivityController<PareCourseActivity> manage = open(centre.get(), PareCourseActivity.class);
		// Pausing the manager without moving to another page pauses the music, and resuming it
		// plays the music again.
		manage.pause();
		assertFalse(bgm.isPlaying());
		manage.resume();
		assertTrue(bgm.isPlaying());
		// After back, the pause belongs to the move to the centre, so the music keeps playing.
		manage.get().onBackPressed();
		manage.pause();
		assertTrue(bgm.isPlaying());
		open(manage.get(), PareHomeActivity.class);

		String[] tags = { "TAG_BTN_GOSET", "TAG_BTN_GOTJ", "TAG_BTN_GOWB" };
		List<Class<? extends Activity>> pages = List.of(PareSetActivity.class, PareRecommendActivity.class, PareWeiboActivity.class);
		// Each remaining button is tried on a newly built centre, because the centre before it
		// finished on its tap.
		for (int i = 0; i < tags.length; i++) {
			centre = Robolectric.buildActivity(PareHomeActivity.class).setup();
			tap(centre.get(), tags[i]);
			open(centre.get(), pages.get(i));
		}

		centre = Robolectric.buildActivity(PareHomeActivity.class).setup();
		// Both the home button and back lead to the home screen, and the music is still playing at
		// the end.
		tap(centre.get(), "TAG_BTN_GOHOME");
		backHome(centre.get());
		centre = Robolectric.buildActivity(PareHomeActivity.class).setup();
		centre.get().onBackPressed();
		backHome(centre.get());
		assertTrue(bgm.isPlaying());
	}

	@Test
	public void recommendAndWeiboShowTheirPageHandDownloadsToTheSystemAndGoBackToTheCentre() {
		startHome();
		List<Class<? extends Activity>> pages = List.of(PareRecommendActivity.class, PareWeiboActivity.class);
		String[] urls = { "http://iap.app-maker.example/recommend/android/andapp.htm", "http://weibo.com/example_account" };
		for (int i = 0; i < 2; i++) {
			Activity page = Robolectric.buildActivity(pages.get(i)).setup().get();
			WebView web = web(page);
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
			// links open in the same view
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://iap.app-maker.example/x.htm"));
			assertEquals("http://iap.app-maker.example/x.htm", shadowOf(web).getLastLoadedUrl());

			// A download started in the page becomes an ACTION_VIEW intent for its address, handed
			// to the system.
			shadowOf(web).getDownloadListener().onDownloadStart("http://www.shop.example/app.apk", "", "", "application/vnd.android.package-archive", 10);
			Intent view = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://www.shop.example/app.apk", view.getDataString());

			tap(page, "TAG_BTN_GOHOME");
			open(page, PareHomeActivity.class);
			// The page finished on the home button, so a new one is built to test back.
			page = Robolectric.buildActivity(pages.get(i)).setup().get();
			page.onBackPressed();
			open(page, PareHomeActivity.class);
		}
	}
}
