/*
 * Plays week 2 from files unpacked on the device, not from bundled resources. installWeek2 zips
 * the test's own res/raw week-1 files under their week-2 names and unpacks them with CzHttpClient.
 * It then sets item slot 1 to state 3, both in GlobalData and through CItemDataDao. Each test
 * calls it after startHome, so the home activity already exists to serve as the DAO's context.
 * playedFile and shown check that sounds and pictures came from andw2/, and the second test
 * deletes single files to get each part's notice.
 */
package course;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.widget.ImageView;

import com.GlobalData;
import com.XHZ;

import home.HomeLayout;
import home.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import network.CzHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import paster.Paster;

import wordlist.WordListActivity;

import zentera.CItemDataDao;

/** Week 2 played from the files of its downloaded pack (mPrepack 0): a lesson, the word list, the sticker book. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedWeekTest {

	/**
	 * Builds andw2.zip from week 1's bundled files, named as the device paths of week 2 ask
	 * (week2word1.ini, movie2_1.mp4, w2_pic_bg.png, sounds as .mp3), and unpacks it as CDownloader does.
	 */
	static void installWeek2(MainActivity a) throws Exception {
		File zip = new File(XHZ.DEVICE_SAVE_DIR + "andw2.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : new File("res/raw").listFiles()) {
				String n = f.getName();
				// Keeps names starting week1, movie1_, w1_ or pytest1_, py or red followed by a
				// digit, or word, digits and a dot. For example week1word1.ini and word1.wav pass,
				// while h_videobg does not.
				if (!n.matches("(week1|movie1_|w1_|pytest1_|py\\d|red\\d|word\\d+\\.).*"))
					continue;
				// Trace: week1word1.ini becomes week2word1.ini, and w1_voice_pic_bgm1.wav becomes
				// w2_voice_pic_bgm2.mp3. word1.wav matches no prefix and only turns into
				// word1.mp3.
				n = n.replaceFirst("^(week|movie|pytest|w)1", "$12").replace("_bgm1", "_bgm2").replace(".wav", ".mp3");
				// Entries sit under andw2/, so unpacking into DEVICE_SAVE_DIR creates the andw2
				// folder that playedFile and the app read.
				out.putNextEntry(new ZipEntry("andw2/" + n));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		CzHttpClient.unZipDownloadFile(zip.getPath(), XHZ.DEVICE_SAVE_DIR);
		GlobalData.gItemData[1].setState(3);
		// The same object changed in memory is written through the DAO, so the stored state
		// matches what GlobalData holds.
		new CItemDataDao(a).update(GlobalData.gItemData[1]);
	}

	static boolean playedFile(String name) {
		// Matches the DataSource built from the unpacked file's path, so a bundled raw sound with
		// the same name doesn't count.
		return sounds.contains(DataSource.toDataSource(XHZ.DEVICE_SAVE_DIR + "andw2/" + name));
	}

	static boolean shown(android.app.Activity a, Object tag) {
		return ((ImageView) view(a, tag)).getDrawable() != null;
	}

	@Test
	public void week2LessonWordListAndStickerBookReadTheUnpackedFiles() throws Exception {
		MainActivity a = startHome();
		installWeek2(a);
		assertEquals(0, GlobalData.gPackInfo[1].getPrepack()[0]);

		// lesson of day 1: banner pictures, video and the first card's sound from andw2/
		tap(a, "TAG_BTN_R");
		LessonPartsTest.startLesson(a);
		assertTrue(shown(a, "HOME_BANNER_1") && shown(a, "HOME_BANNER_3"));
		// Waits up to 20 s of app time for the first card; its sound must then be the unpacked
		// word1.mp3.
		assertTrue(playUntil(a, () -> view(a, "TAG_CHAR_0") != null, 20000));
		assertTrue(playedFile("word1.mp3"));
		// No toast at all means no missing-file notice was raised for these files.
		assertNull(ShadowToast.getLatestToast());

		// word list: 27 words of the week's five files; a word opens with its own picture and sound
		MainActivity b = startHome();
		tap(b, "TAG_BTN_R");
		tap(b, "TAG_CAL_ICON_WORDS");
		WordListActivity words = next(b, WordListActivity.class);
		assertEquals(27, WordListActivity.gWordCount);
		// Index 4 is the fifth word on the week's list, hence word5.mp3 below.
		view(words, "TagIndexOnThisWeek_4").performClick();
		play(words, 100);
		assertTrue(playedFile("word5.mp3"));
		assertNotNull(view(words, "taggif"));

		// sticker book (day 6): title sound, background and sticker containers from andw2/
		MainActivity c = startHome();
		tap(c, "TAG_BTN_R");
		tap(c, "TAG_CAL_ICON_D6");
		tap(c, "TAG_CAL_BTN_PLAY");
		assertTrue(playedFile("w2_voice_pic_title.mp3"));
		// Every sound lasts one second under AppRun, so 1.5 s lets the title end before Paster is
		// started.
		play(c, 1500);
		Paster paster = next(c, Paster.class);
		assertEquals(2, paster.getCno());
		assertTrue(playedFile("w2_voice_pic_bgm2.mp3"));
		assertNotNull(((ImageView) paster.findViewById(151)).getDrawable());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aLessonOrStickerBookWithAFileMissingGivesItsNoticeAndStaysUp() throws Exception {
		MainActivity a = startHome();
		installWeek2(a);
		// Removing one word file, one day-2 movie and one sticker picture leaves each checked part
		// with exactly one missing file.
		new File(XHZ.DEVICE_SAVE_DIR + "andw2/week2word1.ini").delete();
		new File(XHZ.DEVICE_SAVE_DIR + "andw2/movie2_2.mp4").delete();
		new File(XHZ.DEVICE_SAVE_DIR + "andw2/w2_pic_dark1.png").delete();
		tap(a, "TAG_BTN_R");
		assertEquals("文件缺失 請刪除本課重新下載", noticeOfBrokenLesson(a, 1));
		assertEquals("视频文件缺失 請刪除本課重新下載", noticeOfBrokenLesson(a, 2));

		// the sticker book names its missing sticker place and sets up the rest
		play(a, 1100);
		tap(a, "TAG_CAL_ICON_D6");
		play(a, 1100);
		tap(a, "TAG_CAL_BTN_PLAY");
		play(a, 1500);
		Paster paster = next(a, Paster.class);
		// The notice names the path relative to DEVICE_SAVE_DIR. The book still opens with its
		// other containers and its home button.
		assertEquals("缺失文件:andw2/w2_pic_dark1.png", ShadowToast.getTextOfLatestToast());
		assertNotNull(paster.findViewById(152));
		assertNotNull(view(paster, "taggohome"));
	}

	/** Plays week 2's day, tries a part from the banner and goes back home; returns the notice shown. */
	static String noticeOfBrokenLesson(MainActivity a, int day) {
		play(a, 1100);
		tap(a, "TAG_CAL_ICON_D" + day);
		play(a, 1100);
		LessonPartsTest.startLesson(a);
		String notice = ShadowToast.getTextOfLatestToast();
		// The banner's jump to part 2 must still work on a broken lesson, and back must then
		// return to the home calendar, which the find below checks.
		tap(a, "HOME_BANNER_FRAME_BTN");
		tap(a, "HOME_BANNER_2");
		a.onBackPressed();
		assertNotNull(find(a.getWindow().getDecorView(), HomeLayout.class));
		return notice;
	}
}
