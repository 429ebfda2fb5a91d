/*
 * Checks the static helpers of CzHttpNetworkUtils against Robolectric shadows. It covers the
 * connection type read from ConnectivityManager, installing an HttpResponseCache, a queued
 * DownloadManager request with the progress value read back for it, and the md5 and timestamp
 * strings. Each test sets the shadow's state first and then calls the helper, so no real network
 * is touched.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CzHttpNetworkUtilsTest {
	Context c = RuntimeEnvironment.getApplication();

	@Test
	public void networkTypeIsWifiMobileOrNone() {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The four cases are connected wifi, connected mobile, disconnected wifi and no active
		// network at all; the last two both read as no connection.
		shadowOf(cm).setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(CzHttpNetworkUtils.TYPE_WIFI_CONNECT, CzHttpNetworkUtils.checkNetworkInfo(c));
		shadowOf(cm).setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals(CzHttpNetworkUtils.TYPE_MOBILE_CONNECT, CzHttpNetworkUtils.checkNetworkInfo(c));
		shadowOf(cm).setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, false));
		assertEquals(CzHttpNetworkUtils.TYPE_NO_CONNECT, CzHttpNetworkUtils.checkNetworkInfo(c));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(CzHttpNetworkUtils.TYPE_NO_CONNECT, CzHttpNetworkUtils.checkNetworkInfo(c));
	}

	static NetworkInfo net(int type, boolean up) {
		// DetailedState and State are set together, so both ways of asking the NetworkInfo give
		// the same answer.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void responseCacheIsInstalledOnceInTheCacheDir() {
		// The cache size is 10 * 1024 * 1024 bytes. A second call keeps the cache already
		// installed instead of replacing it.
		CzHttpNetworkUtils.enableHttpResponseCache(c);
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		assertEquals(10 * 1024 * 1024, cache.maxSize());
		CzHttpNetworkUtils.enableHttpResponseCache(c);
		assertSame(cache, HttpResponseCache.getInstalled());
	}

	@Test
	public void downloadManagerGetsTheRequestAndItsStateReadsAsPercent() throws Exception {
		// The destination file is created first so the test can see downloadFromDLManager delete
		// it before queueing.
		File dest = new File(c.getFilesDir(), "andw4.zip");
		assertTrue(dest.createNewFile());
		long id = CzHttpNetworkUtils.downloadFromDLManager(c, "http://iap.vendor.example/android/andw4.zip",
				dest.getPath(), "/andw4.zip", "week 4", false);
		assertFalse(dest.exists()); // the old file goes first
		DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
		// The shadow request shows what was queued: the destination as a file URI, the title,
		// wifi-only network types and no entry in the downloads UI.
		ShadowDownloadManager.ShadowRequest req = shadowOf(shadowOf(dm).getRequest(id));
		assertEquals(Uri.fromFile(dest), req.getDestination());
		assertEquals("/andw4.zip", req.getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, req.getAllowedNetworkTypes());
		assertFalse(req.getVisibleInDownloadsUi());

		// While running, progress is bytes so far over total as a whole percent. A total of 0
		// gives 0 rather than dividing by zero, and 100 of 400 gives 25.
		req.setStatus(DownloadManager.STATUS_RUNNING);
		req.setTotalSize(0);
		assertEquals(0, CzHttpNetworkUtils.getDMInfoById(c, id));
		req.setTotalSize(400);
		req.setBytesSoFar(100);
		assertEquals(25, CzHttpNetworkUtils.getDMInfoById(c, id));
		// 500 of 400 goes past the total and reads as -1.
		req.setBytesSoFar(500);
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(c, id));
		// A successful download reads 101, above any percent a running download can give. A failed
		// download, or an id that was never queued, reads -1.
		req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(101, CzHttpNetworkUtils.getDMInfoById(c, id));
		req.setStatus(DownloadManager.STATUS_FAILED);
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(c, id));
		assertEquals(-1, CzHttpNetworkUtils.getDMInfoById(c, id + 100));
	}

	@Test
	public void md5IsLowerHexWithLeadingZerosAndTsIsUnixSeconds() {
		// The digest of "abc" contains the byte 0x01, so the check passes only if every byte is
		// written as two hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CzHttpNetworkUtils.md5("abc"));
		// ts is compared with the current Unix time in seconds, allowing one second for the clock
		// to tick between the two reads.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(Long.parseLong(CzHttpNetworkUtils.ts()) - now) <= 1);
	}
}
