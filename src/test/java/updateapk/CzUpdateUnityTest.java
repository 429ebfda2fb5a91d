package updateapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CzUpdateUnityTest {
	static final String INI = "# versions\r\ncn.lanbedor.xhzjcmi=cn.lanbedor.xhzjcmi|2.0|http://h/a.apk?k=v\r\n\r\n!old\r\nnote\r\n";

	@Test
	public void readLongTextDropsCommentsAndBlankLinesAndCutsTheKeyOnlyWhenAsked() {
		assertArrayEquals(new String[] { "cn.lanbedor.xhzjcmi|2.0|http://h/a.apk?k=v", "note" },
				CzUpdateUnity.readLongText(INI, true));
		assertArrayEquals(new String[] { "cn.lanbedor.xhzjcmi=cn.lanbedor.xhzjcmi|2.0|http://h/a.apk?k=v", "note" },
				CzUpdateUnity.readLongText(INI, false));
	}

	@Test
	public void intPreferenceReadsBackWhatWasStoredElseTheDefault() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(-1, CzUpdateUnity.getIntValueByKeyAndDefReturn(c, "K_APK_DL_ID_2.0", -1));
		CzUpdateUnity.setIntValueByKey(c, "K_APK_DL_ID_2.0", 2);
		assertEquals(2, CzUpdateUnity.getIntValueByKeyAndDefReturn(c, "K_APK_DL_ID_2.0", -1));
	}

	@Test
	public void makeDirectorMakesTheWholePathWithOrWithoutTrailingSlash() {
		File root = RuntimeEnvironment.getApplication().getCacheDir();
		CzUpdateUnity.makeDirector(root + "/a/b/");
		CzUpdateUnity.makeDirector(root + "/c/d");
		assertTrue(new File(root, "a/b").isDirectory());
		assertTrue(new File(root, "c/d").isDirectory());
	}
}
