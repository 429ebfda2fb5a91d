/*
 * Downloads week 2 through the course manager from a local server and checks what the app records
 * and shows along the way. open builds a pack zip in memory, serves it as android/andw2.zip,
 * starts the app and the course manager with goCourseNo 2, and returns the pack bytes. The tests
 * follow the week's CItemData in GlobalData.gItemData, its stored row read through CItemDataDao,
 * and the files under XHZ.DEVICE_SAVE_DIR. The same pack backs the resume, failure, no-length and
 * wrong-length cases.
 */
package parent;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.GlobalData;
import com.XHZ;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;
import zentera.CDownloader;
import zentera.CItemData;
import zentera.CItemDataDao;

/** Course manager: a free week downloaded from the vendor server replacement by its download button. */
@RunWith(RobolectricTestRunner.class)
public class CourseDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<PareCourseActivity> c;
	PareCourseActivity a;
	CItemData week2;
	File served;

	/** Serves a week 2 pack, starts the app and opens the course manager on week 2. */
	byte[] open() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("andw2/week2word1.ini"));
			zip.write("!第1课\n".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("andw2/movie2_1.mp4"));
			// Three mebibytes of seeded random bytes hardly compress, so the pack stays close to
			// that size and the download reports percents between 0 and 100. Seed 2 makes every
			// run serve the same bytes.
			byte[] movie = new byte[3 << 20];
			new Random(2).nextBytes(movie);
			zip.write(movie);
		}
		served = new File(tmp.newFolder(), "android/andw2.zip");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), bytes.toByteArray());
		// The server root is two folders above the pack, so the pack is found under the android
		// path.
		VendorServer.start(served.getParentFile().getParentFile());
		startHome();
		c = Robolectric.buildActivity(PareCourseActivity.class, new Intent().putExtra("goCourseNo", 2)).setup();
		a = c.get();
		// gItemData is zero-based, so week 2 is at index 1, and it starts in state 2 before any
		// download.
		week2 = GlobalData.gItemData[1];
		assertEquals(2, week2.getState());
		return bytes.toByteArray();
	}

	@After
	public void close() {
		if (c != null)
			c.pause(); // stops the course manager's timer
	}

	@Test
	public void downloadButtonQueuesDownloadsUnpacksShowsAndClearsTheWeek() throws Exception {
		open();
		// The tap moves the week to state 5 at once and shows 0%.
		tap(a, "TAG_MID_ITEM_DOWNLOAD");
		assertEquals(5, week2.getState());
		assertEquals("0%", ((TextView) view(a, "TAG_MID_ITEM_PRG_PERCENT")).getText().toString());

		int[] percent = { -1 };
		// Polling keeps any percent seen strictly between 0 and 100 while the week is in state 4.
		// It stops once the week reaches state 3.
		assertTrue(await(() -> {
			if (week2.getState() == 4 && week2.getPercent() > 0 && week2.getPercent() < 100)
				percent[0] = week2.getPercent();
			return week2.getState() == 3;
		}, 20000));
		assertTrue(percent[0] > 0);
		CItemDataDao dao = new CItemDataDao(a);
		// The stored row is polled separately for state 3 and 100 percent, because it may lag the
		// object in memory.
		assertTrue(await(() -> dao.query(2).getState() == 3 && dao.query(2).getPercent() == 100, 2000));
		File dir = new File(XHZ.DEVICE_SAVE_DIR + "andw2");
		assertEquals("!第1课\n", new String(Files.readAllBytes(new File(dir, "week2word1.ini").toPath()), "UTF-8"));
		assertEquals(3 << 20, new File(dir, "movie2_1.mp4").length());
		// The files are unpacked into a folder named after the pack, and the zip itself is
		// deleted.
		assertFalse(new File(XHZ.DEVICE_SAVE_DIR + "andw2.zip").exists());
		assertTrue(await(() -> view(a, "TAG_MID_ITEM_DOWNLOADED") != null, 5000));

		// Clearing puts the week back to state 2 at once, but the folder is removed later, hence
		// the wait.
		tap(a, "TAG_MID_CLEAR");
		assertEquals(2, week2.getState());
		assertNotNull(view(a, "TAG_MID_ITEM_DOWNLOAD"));
		assertTrue(await(() -> !dir.exists(), 5000));
	}

	@Test
	public void aWeekCutOffWhileDownloadingResumesFromItsPartialFileAfterARestart() throws Exception {
		byte[] pack = open();
		c.pause();
		// With the course manager paused, the device is given what a cut-off download leaves. The
		// first two fifths of the pack are on disk, and the week is saved in state 4 at 40
		// percent, matching that fraction.
		Files.write(new File(XHZ.DEVICE_SAVE_DIR + "andw2.zip").toPath(), Arrays.copyOf(pack, pack.length * 2 / 5));
		week2.setState(4);
		week2.setPercent(40);
		new CItemDataDao(a).update(week2);
		startHome();
		// A fresh start with the same extra picks up the partial file without any tap and finishes
		// the whole pack.
		c = Robolectric.buildActivity(PareCourseActivity.class, new Intent().putExtra("goCourseNo", 2)).setup();
		CItemData again = GlobalData.gItemData[1];
		assertTrue(await(() -> again.getState() == 3, 20000));
		assertEquals(3 << 20, new File(XHZ.DEVICE_SAVE_DIR + "andw2/movie2_1.mp4").length());
	}

	void assertFailedWithToast() throws Exception {
		// A failure shows the fixed toast naming the lesson, saves the week back in state 2 and
		// clears XHZ.dlDownloading.
		assertTrue(await(() -> ShadowToast.getLatestToast() != null, 2000));
		assertEquals("第2课下载失败 请重新下载", ShadowToast.getTextOfLatestToast());
		assertEquals(2, new CItemDataDao(a).query(2).getState());
		assertTrue(await(() -> !XHZ.dlDownloading, 2000)); // a later download may start
	}

	@Test
	public void packMissingOrCorruptOnTheServerFailsWithToast() throws Exception {
		byte[] pack = open();
		// With the pack deleted the server has nothing to send, and the week falls back to state
		// 2.
		served.delete();
		tap(a, "TAG_MID_ITEM_DOWNLOAD");
		assertTrue(await(() -> week2.getState() == 2, 10000));
		assertFailedWithToast();

		// This file is the pack's length but all zeros, so the download completes and unpacking
		// fails; the failed zip is removed afterwards.
		Files.write(served.toPath(), new byte[pack.length]); // no zip
		assertTrue(await(() -> view(a, "TAG_MID_ITEM_DOWNLOAD") != null, 5000));
		tap(a, "TAG_MID_ITEM_DOWNLOAD");
		assertTrue(await(() -> week2.getState() == 2, 10000));
		assertFailedWithToast();
		assertFalse(new File(XHZ.DEVICE_SAVE_DIR + "andw2.zip").exists());
	}

	@Test
	public void packServedWithoutItsLengthIsUnpacked() throws Exception {
		byte[] pack = open();
		// A second server on a free port sends the pack with length 0 in sendResponseHeaders,
		// which the JDK server sends as a chunked body.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // no Content-Length
			ex.getResponseBody().write(pack);
			ex.close();
		});
		chunked.start();
		XHZ.dlDownloading = true; // as the course manager's download starter does
		// CDownloader is driven directly with week number 2, without the course manager's button.
		new CDownloader(a, new CItemDataDao(a)).download("http://127.0.0.1:" + chunked.getAddress().getPort() + "/andw2.zip",
				XHZ.DEVICE_SAVE_DIR + "andw2.zip", 2);
		assertTrue(await(() -> week2.getState() == 3, 20000));
		assertEquals(3 << 20, new File(XHZ.DEVICE_SAVE_DIR + "andw2/movie2_1.mp4").length());
		chunked.stop(0);
	}

	@Test
	public void packOfAnotherLengthFailsWithToastAndIsDeleted() throws Exception {
		byte[] pack = open();
		// a partial file longer than the served pack (left from an older pack)
		File stale = new File(XHZ.DEVICE_SAVE_DIR + "andw2.zip");
		// The partial file is 100 bytes longer than the pack, so no download can end at the served
		// length.
		Files.write(stale.toPath(), new byte[pack.length + 100]);
		tap(a, "TAG_MID_ITEM_DOWNLOAD");

		int[] percent = { 0 };
		assertTrue(await(() -> {
			// The highest percent seen is kept. The check below shows it never passes 100, even
			// though there are more bytes on disk than in the pack.
			percent[0] = Math.max(percent[0], week2.getPercent());
			return week2.getState() == 2;
		}, 20000));
		assertTrue(percent[0] <= 100); // the progress bar is cut to the percent
		assertFailedWithToast();
		assertFalse(stale.exists());
	}
}
