package updateapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import home.AppRun;
import home.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vendor.VendorServer;

/** The update check at start against the vendor server replacement's version.ini and apk. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Context ctx = RuntimeEnvironment.getApplication();
	final File apk = new File(Environment.getExternalStorageDirectory(), "VendorKids/cn.lanbedor.xhzjcmi.apk");
	File served;
	byte[] newApk = new byte[300000];

	void serve(String version) throws Exception {
		if (served == null) {
			served = tmp.newFolder();
			new File(served, "android").mkdirs();
			new Random(5).nextBytes(newApk);
			Files.write(new File(served, "android/new.apk").toPath(), newApk);
			VendorServer.start(served);
		}
		Files.write(new File(served, "android/version.ini").toPath(),
				("cn.lanbedor.xhzjcmi|" + version + "|http://iap.vendor.example/android/new.apk\n").getBytes());
	}

	void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Starts the app and lets its version.ini request finish. */
	MainActivity start() throws Exception {
		MainActivity a = AppRun.startHome();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** What an interrupted download of version 2.0 leaves: the apk's first bytes, and its state 0. */
	void interrupted() throws Exception {
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), Arrays.copyOf(newApk, 100000));
		CzUpdateUnity.setIntValueByKey(ctx, "K_APK_DL_ID_2.0", 0);
	}

	int dlState(String version) {
		return CzUpdateUnity.getIntValueByKeyAndDefReturn(ctx, "K_APK_DL_ID_" + version, -1);
	}

	@Test
	public void newerVersionResumesTheApkOnWifiOnlyAndEqualVersionDeletesIt() throws Exception {
		serve("2.0");
		interrupted();

		network(ConnectivityManager.TYPE_MOBILE);
		start();
		assertEquals(100000, apk.length());
		assertEquals(0, dlState("2.0"));

		network(ConnectivityManager.TYPE_WIFI);
		start();
		assertTrue(AppRun.await(() -> dlState("2.0") == 2, 10000));
		assertArrayEquals(newApk, Files.readAllBytes(apk.toPath()));
		assertFalse(CzUpdateAPK.apkDownloading);

		serve("1.0");
		start();
		assertFalse(apk.exists());

		// a three-part version is newer too; an apk of another version is not resumed but replaced
		Files.write(apk.toPath(), new byte[100000]);
		serve("1.0.1");
		start();
		assertTrue(AppRun.await(() -> dlState("1.0.1") == 2, 10000));
		assertArrayEquals(newApk, Files.readAllBytes(apk.toPath()));
		assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void apkNotSignedLikeTheAppIsDeletedInsteadOfOfferedForInstall() throws Exception {
		serve("2.0");
		network(ConnectivityManager.TYPE_WIFI);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(ctx, MainActivity.class);
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		interrupted();
		start(); // resumed to the full length as above, then found unsigned
		assertTrue(AppRun.await(() -> !apk.exists() && dlState("2.0") == -1, 10000));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNotEquals("新版更新", shadowOf(d).getTitle()); // no install prompt
	}
}
