/*
 * Runs CzHttpClient.doRequest against a local replacement of the vendor server, which serves files
 * from a temporary folder, with the active network set through a shadow. doRequest returns the
 * thread doing the work, or null when it starts nothing. The test joins that thread and drains the
 * main looper so the handler receives the posted messages. It then reads the codes in what, the
 * request number in arg1 and the CzHttpResponse in obj; the request number also names the unpack
 * folder.
 */
package network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import vendor.VendorServer;

/** CzHttpClient.doRequest against the vendor server replacement, reporting to a CzHttpHandler. */
@RunWith(RobolectricTestRunner.class)
public class CzHttpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Context ctx = RuntimeEnvironment.getApplication();
	final List<Message> msgs = new ArrayList<>();
	final CzHttpHandler handler = new CzHttpHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message is copied because the looper recycles a message once handleMessage
			// returns, which would clear its fields before the asserts read them.
			msgs.add(Message.obtain(msg));
		}
	};

	void network(int type) {
		// Sets a connected network of the given type. The last test shows that a mobile network
		// makes doRequest start nothing.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Waits for the download thread, then hands its messages to the handler. */
	int last(Thread t) throws Exception {
		// Waits at most ten seconds for the thread. Idling the main looper then delivers the
		// posted messages to the handler. If no message arrived, msgs.get(-1) throws instead of
		// returning a code.
		t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return msgs.get(msgs.size() - 1).what;
	}

	@Test
	public void fileIsReportedStartedInProgressAndDoneThenUnzippedIntoArcReqId() throws Exception {
		// The zip is served at android/sheet.zip and holds one UTF-8 text entry inside a sheet
		// folder.
		File served = tmp.newFolder(), zip = new File(served, "android/sheet.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sheet/a.txt"));
			out.write("一二三".getBytes(StandardCharsets.UTF_8));
		}
		VendorServer.start(served);
		network(ConnectivityManager.TYPE_WIFI);
		String store = tmp.newFolder("store").getPath() + "/";

		// Request 7, saved as sheet.zip in store, with true asking for it to be unpacked.
		Thread t = new CzHttpClient().doRequest(ctx, 7, handler, "http://iap.vendor.example/android/sheet.zip", store,
				"sheet.zip", true);

		assertEquals(1, last(t));
		assertEquals(5, msgs.get(0).what);
		assertEquals(7, msgs.get(msgs.size() - 2).what);
		CzHttpResponse r = (CzHttpResponse) msgs.get(0).obj;
		assertEquals(7, msgs.get(0).arg1);
		assertEquals(200, r.responseCode);
		// The first message's response records the full length of the served zip.
		assertEquals(zip.length(), r.currentFileLength);
		// The entry is unpacked under arc followed by the request number, here arc7, keeping its
		// own folder path. The downloaded zip is removed afterwards.
		assertEquals("一二三", new String(Files.readAllBytes(new File(store + "arc7/sheet/a.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(store + "sheet.zip").exists());
	}

	@Test
	public void serverErrorCorruptZipAndBadAddressAreReportedFailedAndNoWifiStartsNothing() throws Exception {
		File served = tmp.newFolder();
		new File(served, "android").mkdirs();
		// One hundred zero bytes are served without error but are not a zip.
		Files.write(new File(served, "android/bad.zip").toPath(), new byte[100]);
		VendorServer.start(served);
		network(ConnectivityManager.TYPE_WIFI);
		String store = tmp.newFolder("store").getPath() + "/";

		Thread t = new CzHttpClient().doRequest(ctx, 3, handler, "http://iap.vendor.example/android/none.zip", store,
				"none.zip", false);

		// A missing file gives a single message holding the 404 response, and the last code is 2.
		assertEquals(2, last(t));
		assertEquals(1, msgs.size());
		assertEquals(404, ((CzHttpResponse) msgs.get(0).obj).responseCode);

		msgs.clear();
		assertEquals(2, last(new CzHttpClient().doRequest(ctx, 5, handler, "http://iap.vendor.example/android/bad.zip", store,
				"bad.zip", true)));
		msgs.clear();
		// An address with no scheme also ends in code 2.
		assertEquals(2, last(new CzHttpClient().doRequest(ctx, 6, handler, "iap.vendor.example/android/none.zip", store,
				"none.zip", false)));
		assertEquals(4, msgs.get(0).what); // tried once more first

		network(ConnectivityManager.TYPE_MOBILE);
		// On a mobile network nothing starts, and null comes back instead of a thread.
		assertNull(new CzHttpClient().doRequest(ctx, 4, handler, "http://iap.vendor.example/android/none.zip", store,
				"none.zip", false));
	}
}
