package updateapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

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
	public void makeDirectorMakesTheWholePathWithOrWithoutTrailingSlash() {
		File root = RuntimeEnvironment.getApplication().getCacheDir();
		CzUpdateUnity.makeDirector(root + "/a/b/");
		CzUpdateUnity.makeDirector(root + "/c/d");
		assertTrue(new File(root, "a/b").isDirectory());
		assertTrue(new File(root, "c/d").isDirectory());
	}
}
