/*
 * Helpers the Robolectric tests share to drive the app on a virtual clock. startHome installs a
 * media info provider that records each opened sound in the static sounds list, builds
 * MainActivity and fires the intro video's completion. play, tap and playUntil then advance the
 * main looper in 100 ms steps. At each step they seek a playing FullScreenVideo forward by the
 * same 100 ms, so video-timed events fire. view and find search the window by tag or by class, and
 * next builds the activity the last one started.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.FullScreenVideo;
import com.XHZ;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as Android would: the launcher activity, the intro movie ending, and a player that
 * moves a playing video's position as time passes (Robolectric's VideoView moves only by seekTo).
 * Every sound is one second long; the sources opened are kept in order.
 */
public class AppRun {
	/**
	 * Static and shared by all tests in one JVM. startHome clears it, and tests clear it before a
	 * tap to see only the sounds that tap opens.
	 */
	public static final List<DataSource> sounds = new ArrayList<>();

	/** Starts the app and ends the intro movie; returns the activity showing the home calendar. */
	public static MainActivity startHome() {
		sounds.clear();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sounds.add(ds);
			// background music loops, which Robolectric replays twice per loop: it gets an hour
			boolean bgm = ds.equals(source("bgm")) || ds.equals(source("bgmopen")) || ds.equals(source("song_bgm"))
					|| ds.equals(source("w1_voice_pic_bgm1"));
			// Other sources last 1000 ms, so a sound that starts has ended within the next second
			// of play.
			return new ShadowMediaPlayer.MediaInfo(bgm ? 3600000 : 1000, 0);
		});
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intro movie is never played to its end here, so its completion listener is called by
		// hand. The 1.5 s of play that follows runs the work the listener posts.
		shadowOf((FullScreenVideo) find(a.mCurrView, FullScreenVideo.class)).getOnCompletionListener().onCompletion(null);
		play(a, 1500);
		return a;
	}

	public static DataSource source(String rawName) {
		// The source is the package's resource URI with the numeric resource id, so
		// DataSource.equals can match what the provider recorded.
		return DataSource.toDataSource("android.resource://cn.lanbedor.xhzjcmi/"
				+ XHZ.getRawResourceIdByName(RuntimeEnvironment.getApplication(), rawName));
	}

	public static boolean played(String rawName) {
		return sounds.contains(source(rawName));
	}

	/** v shows the raw picture rawName as XHZ loads it (pixels compare only in native graphics mode). */
	public static boolean shows(View v, String rawName) {
		if (!(v instanceof ImageView) || ((ImageView) v).getDrawable() == null)
			return false;
		// getCurrent resolves a state-list or level drawable to its current drawable; the cast
		// fails if that is not a BitmapDrawable.
		Bitmap shown = ((BitmapDrawable) ((ImageView) v).getDrawable().getCurrent()).getBitmap();
		// A throwaway RelativeLayout receives the reference view, so the compared bitmap goes
		// through the same XHZ loading as the app's.
		ImageView ref = XHZ.addImageView(v.getContext(), null, rawName, new RelativeLayout(v.getContext()), 0, 0, false);
		return shown.sameAs(((BitmapDrawable) ref.getDrawable()).getBitmap());
	}

	/** Some child of parent shows rawName. */
	public static boolean showing(ViewGroup parent, String rawName) {
		for (int i = 0; i < parent.getChildCount(); i++)
			if (shows(parent.getChildAt(i), rawName))
				return true;
		return false;
	}

	public static View find(View v, Class<?> type) {
		// Depth first, parent before children, returning the first match; the root view itself
		// counts.
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}

	public static View view(Activity a, Object tag) {
		return a.getWindow().getDecorView().findViewWithTag(tag);
	}

	public static void tap(Activity a, Object tag) {
		// Throws NullPointerException when no view has the tag. Afterwards 100 ms pass, so work
		// posted by the click runs.
		view(a, tag).performClick();
		play(a, 100);
	}

	/** Lets ms of time pass in steps of 100 ms, moving the playing video with it. */
	public static void play(Activity a, long ms) {
		for (long t = 0; t < ms; t += 100) {
			// Looked up again at each step because the screen's video view can change as layouts
			// are swapped.
			FullScreenVideo v = (FullScreenVideo) find(a.getWindow().getDecorView(), FullScreenVideo.class);
			if (v != null && v.isPlaying())
				v.seekTo(v.getCurrentPosition() + 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Plays until cond holds, at most maxMs; returns cond. */
	public static boolean playUntil(Activity a, BooleanSupplier cond, long maxMs) {
		// The condition is checked before each step, so one that already holds costs no time. A
		// maxMs of 3000 allows at most 30 steps.
		for (long t = 0; t < maxMs && !cond.getAsBoolean(); t += 100)
			play(a, 100);
		return cond.getAsBoolean();
	}

	/** Waits in real time for other threads, idling the main looper, at most ms; returns cond. */
	public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
		// Uses wall-clock time, sleeping 1 ms between idles; the final idle runs whatever the
		// other thread posted last.
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return cond.getAsBoolean();
	}

	/** The activity that a started: checks its class and runs it. */
	public static <T extends Activity> T next(Activity a, Class<T> type) {
		// Removes the intent from the started queue. It is null when nothing was started, and the
		// next line then fails with NullPointerException.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}
}
