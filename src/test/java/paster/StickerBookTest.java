package paster;

import static home.AppRun.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.XHZ;

import cn.lanbedor.xhzjcmi.R;

import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerBookTest {

	@Test
	public void newStickerIsStuckSavedAndStillStuckNextVisit() {
		MainActivity a = startHome();
		assertEquals(1, Paster.goPaster(a, 1)); // a lesson's reward: week 1's next sticker
		Paster p = openBook(a);
		assertNotNull(p.findViewById(151)); // sticker 1's dark place, ID_DARK + 1
		assertFalse(showing(p.getrLayout(), "w1_pic_up1"));

		clickable(p.findViewById(R.id.ID_PAGER)).performClick();
		play(p, 1000);
		assertEquals(101, XHZ.getIntValueByKey(p, "w1PicGotAtIndex0"));
		assertTrue(showing(p.getrLayout(), "w1_pic_up1"));
		assertNull(p.findViewById(151));

		tap(p, "taggohome");
		Paster again = openBook(next(p, MainActivity.class));
		assertTrue(showing(again.getrLayout(), "w1_pic_up1"));
		assertNull(again.findViewById(151));
		assertNotNull(again.findViewById(152));
		assertFalse(again.getDispOrder().contains(1));
	}

	/** Day 6 of week 1 on the home calendar: its title sound, then the sticker book. */
	static Paster openBook(MainActivity a) {
		tap(a, "TAG_CAL_ICON_D6");
		play(a, 1100);
		tap(a, "TAG_CAL_BTN_PLAY");
		play(a, 1500);
		Paster p = next(a, Paster.class);
		play(p, 500);
		return p;
	}

	/** The first view in v that takes taps: the first sticker on the pager's first page. */
	static View clickable(View v) {
		if (v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((ViewGroup) v).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}
}
