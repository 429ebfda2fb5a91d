package zentera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-thread download records kept for a resumable download. */
@RunWith(RobolectricTestRunner.class)
public class CItemDataDaoTest {

	@Test
	public void threadDoneRecordsAreKeptPerPathAndThread() {
		CItemDataDao dao = new CItemDataDao(RuntimeEnvironment.getApplication());
		String a = "http://iap.vendor.example/android/andw4.zip", b = "http://iap.vendor.example/android/andw5.zip";
		assertEquals(-1, dao.getThreadDone(a, 1));
		dao.insertThreadDone(a, 1, 100);
		dao.insertThreadDone(a, 2, 50);
		dao.insertThreadDone(b, 1, 7);
		assertEquals(100, dao.getThreadDone(a, 1));

		dao.updateThreadDone(a, 2, 80);
		assertEquals(80, dao.getThreadDone(a, 2));
		assertEquals(100, dao.getThreadDone(a, 1));

		dao.delete(a, 1);
		assertEquals(-1, dao.getThreadDone(a, 1));
		assertEquals(80, dao.getThreadDone(a, 2));

		// a finished download drops all of its records, whatever their sum; other paths stay
		dao.deleteAllThreadDone(a, 999);
		assertEquals(-1, dao.getThreadDone(a, 2));
		assertEquals(7, dao.getThreadDone(b, 1));

		dao.insertThreadDone(b, 2, 3);
		dao.deleteAllThreadError(b);
		assertEquals(-1, dao.getThreadDone(b, 1));
		assertEquals(-1, dao.getThreadDone(b, 2));
	}
}
