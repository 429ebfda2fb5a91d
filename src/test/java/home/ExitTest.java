/*
 * Checks leaving with back twice, and the removal of an old external data folder. The first test
 * presses back, lets the two-second window lapse in real time and presses again; neither press
 * finishes the activity. A third press within the window finishes it, sets gAppExit, and saves the
 * state set on gItemData[3], read back as query(4). The second test starts MainActivity with
 * GO_TYPE 1, which runs the clean-up on another thread, and AppRun.await waits for its notice
 * dialog.
 */
package home;

import static home.AppRun.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.GlobalData;
import com.XHZ;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zentera.CItemDataDao;

/** Leaving the app with back pressed twice, and the clean-up of an old version's external data. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void backTwiceWithinTwoSecondsSavesAndFinishesAndTheCountStartsAgainAfter() throws Exception {
		HomeLayout.bgmPlayer = null;
		MainActivity a = startHome();
		a.onBackPressed();
		assertEquals("再次点击，退出应用。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The window is measured in real time, so a real sleep of 2.3 s clears the two seconds
		// with margin.
		Thread.sleep(2300);
		// Reset so the next assert sees a toast from the second press, not the first.
		ShadowToast.reset();
		a.onBackPressed();
		assertEquals("再次点击，退出应用。", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		GlobalData.gItemData[3].setState(5);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertTrue(GlobalData.gAppExit);
		assertEquals(5, new CItemDataDao(a).query(4).getState());
	}

	@Test
	public void oldExternalFolderIsRemovedInTheBackgroundWithANotice() throws Exception {
		MainActivity a = startHome();
		File old = new File(XHZ.DEV_EXTERNAL_SAVE_DIR + "andw2");
		assertTrue(old.mkdirs() && new File(old, "w2title_1.png").createNewFile());
		GlobalData.closeProgress();

		Robolectric.buildActivity(MainActivity.class, new Intent(a, MainActivity.class).putExtra("GO_TYPE", 1)).setup();
		AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("矫正了课程数据，若课程无法观看请至课程管理删除课程重新下载。", shadowOf(notice).getMessage().toString());
		// The whole external save folder is gone, not just andw2.
		assertFalse(new File(XHZ.DEV_EXTERNAL_SAVE_DIR).exists());
		Dialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && "正在处理老版本数据...".equals(shadowOf((ProgressDialog) d).getMessage().toString()))
				progress = d;
		// progress stays null, and this line fails, if no dialog with that message was shown.
		// Otherwise it must have been dismissed before the notice.
		assertTrue(shadowOf(progress).hasBeenDismissed());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button closes the notice once the looper has run.
		assertFalse(notice.isShowing());
	}
}
