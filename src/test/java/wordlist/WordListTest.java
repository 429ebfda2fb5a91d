package wordlist;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.XHZ;

import cn.lanbedor.xhzjcmi.R;

import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {

	@Test
	public void weekOneWordsWithStarsAndOverlay() {
		// what lesson 1 saved for word 3 (三): taught, first exam passed at the first try
		XHZ.setIntValueByKey(RuntimeEnvironment.getApplication(), "KEY_WORD_LREAN_3", 1);
		XHZ.setIntValueByKey(RuntimeEnvironment.getApplication(), "KEY_STAR_G1_GOT_3", 1);
		MainActivity a = startHome();
		tap(a, "TAG_CAL_ICON_WORDS");
		WordListActivity w = next(a, WordListActivity.class);
		play(w, 500);

		// 27 words: a page of 20 and a page of 7
		assertEquals(2, ((ViewPager) w.findViewById(R.id.ID_PAGER)).getAdapter().getCount());
		TextView san = (TextView) view(w, "TagIndexOnThisWeek_2");
		assertEquals("三", san.getText().toString());
		assertEquals(Color.RED, san.getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) view(w, "TagIndexOnThisWeek_3")).getCurrentTextColor());
		assertNotNull(view(w, "star_light_big&common_2_star1"));
		assertNotNull(view(w, "star_dark_big&common_2_star2"));
		assertNotNull(view(w, "star_dark_big&common_3_star1"));
		assertEquals("鸟", ((TextView) view(w, "TagIndexOnThisWeek_26")).getText().toString());

		sounds.clear();
		tap(w, "TagIndexOnThisWeek_2");
		assertNotNull(view(w, "tagbtngifsound"));
		assertTrue(played("word3"));
		sounds.clear();
		tap(w, "tagbtngifsound");
		assertTrue(played("word3"));
		tap(w, "tagbtngifclose");
		assertNull(view(w, "tagbtngifsound"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlayShowsPinyinTakesDrawingAndRubsItOut() {
		WordListActivity w = openList(startHome());
		tap(w, "TagIndexOnThisWeek_2");
		assertTrue(showing(w.gifRootView, "py3"));
		assertFalse(showing(w.gifRootView, "py4"));
		sounds.clear();
		tap(w, "TagIndexOnThisWeek_3"); // one overlay at a time
		assertFalse(played("word4"));
		tap(w, "tagbtngifpen"); // the stroke order again, with the word's sound
		assertTrue(played("word3"));

		View board = view(w, "taggifreddraw");
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 120 }, { MotionEvent.ACTION_UP, 120 } })
			board.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 50, 0));
		assertEquals(Color.BLACK, pixel(board, 60, 50));
		assertEquals(Color.TRANSPARENT, pixel(board, 60, 150));
		tap(w, "tagbtngifrubber");
		assertEquals(Color.TRANSPARENT, pixel(board, 60, 50));
	}

	@Test
	public void closeAndBackReturnToTheCalendar() {
		WordListActivity w = openList(startHome());
		tap(w, "tagbtnclose");
		assertTrue(w.isFinishing());
		w = openList(next(w, MainActivity.class));
		w.onBackPressed();
		assertTrue(w.isFinishing());
		assertNotNull(view(next(w, MainActivity.class), "TAG_CAL_ICON_WORDS"));
	}

	static WordListActivity openList(MainActivity a) {
		tap(a, "TAG_CAL_ICON_WORDS");
		WordListActivity w = next(a, WordListActivity.class);
		play(w, 500);
		return w;
	}

	static int pixel(View v, int x, int y) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}
}
