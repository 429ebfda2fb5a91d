package paster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cn.lanbedor.xhzjcmi.R;

import com.XHZ;

import home.AppRun;
import home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker book of week 1: its pager of stickers, five a page, and taking one out of it. */
@RunWith(RobolectricTestRunner.class)
public class PasterPagerTest {

	@Test
	public void aStickerTakenFromThePagerLeavesItAndThePagerRebuilds() {
		MainActivity a = AppRun.startHome();
		assertEquals(1, Paster.goPaster(a, 1)); // a lesson's reward
		a.replacePasterActivity(1, 0);
		Paster p = AppRun.next(a, Paster.class);
		AppRun.play(p, 500);

		ViewPager pager = (ViewPager) p.findViewById(R.id.ID_PAGER);
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup page = page(p, 0);
		assertSame(pager, page.getParent());
		assertEquals(9, page.getChildCount()); // sticker 1, and 12-15 each under a lock

		page.getChildAt(0).performClick();
		assertEquals(8, page.getChildCount());
		AppRun.play(p, 1000);

		assertEquals(101, XHZ.getIntValueByKey(p, "w1PicGotAtIndex0"));
		ViewGroup rebuilt = page(p, 0);
		assertNotSame(page, rebuilt);
		assertSame(pager, rebuilt.getParent());
		assertEquals(10, rebuilt.getChildCount()); // 12-15 and 2, all locked
		assertEquals(3, pager.getAdapter().getCount());
	}

	static ViewGroup page(Paster p, int n) {
		for (Fragment f : p.getFragmentManager().getFragments())
			if (((PasterPageFragment) f).getPageNumber() == n)
				return (ViewGroup) f.getView();
		return null;
	}
}
