/*
 * Starts the local vendor server from stubs/vendor/files, launches the app with AppRun.startHome
 * and fires the home video's prepared callback. It then prints the visible view tree, any showing
 * dialog and the latest toast to standard output. It asserts nothing; the output is for reading.
 */
package home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

/**
 * The app's start, hosted by Robolectric: the vendor server replacement on this machine, then the
 * app from its manifest as the launcher starts it (AppRun: the intro movie ends as the player would), and
 * what the screen shows is printed. Run alone (README); the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		VendorServer.start(new File("stubs/vendor/files"));
		MainActivity activity = AppRun.startHome();
		// the home screen's video is prepared as the player would
		VideoView homeVideo = (VideoView) AppRun.find(activity.getWindow().getDecorView(), VideoView.class);
		shadowOf(homeVideo).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Runs the work onPrepared posted, so the printed tree shows the screen after the video is
		// ready.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("=== screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("=== dialog: " + dialog);
		if (ShadowToast.getLatestToast() != null)
			System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
	}

	static void print(View v, String indent) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		String line = v.getClass().getSimpleName();
		if (v.getTag() != null)
			line += " tag=" + v.getTag();
		if (v instanceof TextView)
			line += " text=\"" + ((TextView) v).getText() + "\"";
		System.out.println(indent + line);
		// Each level of children is indented two spaces deeper than its parent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
