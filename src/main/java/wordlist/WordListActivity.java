/*
 * Shows one week's words as a paged grid and opens a practice overlay for a tapped word. onCreate
 * picks the week from the intent and reads the week's word lists into the static gWordCount and
 * gWord. It then builds the ViewPager, whose WordPageFragment pages read those statics, and the
 * static gHandler. A grid cell tap reaches gHandler with the cell's tag, and setRedDrawView then
 * stacks an overlay holding a pinyin image, a GIF view, a drawing board, tool buttons and the
 * word's sound. mPrepack decides throughout whether bundled raw resources or files under
 * DEVICE_SAVE_DIR in the week's "andw<week>" folder are used.
 */
package wordlist;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.GlobalData;
import com.XHZ;

import home.HomeLayout;
import home.MainActivity;

public class WordListActivity extends FragmentActivity {
	/**
	 * gWordCount and gWord are static so the pager fragments can read them; setData fills both
	 * before the pager is built.
	 */
	public static int gWordCount;
	public static WordInfo gWord[];
	public static AsyncImageLoader asycnImageLoader;
	/**
	 * First element of this week's prepack array; 1 selects bundled raw resources, any other value
	 * selects files in the "andw<week>" folder.
	 */
	private int mPrepack;
	/**
	 * Week number starting at 1 (default 1 when the extra is absent), so gPackInfo is indexed with
	 * mWeekNo - 1.
	 */
	private int mWeekNo;
	RelativeLayout rLayout;
	/**
	 * Receives grid cell taps from WordPageFragment; msg.obj carries the cell tag.
	 */
	public static Handler gHandler;
	final String TAG_BTN_CLOSE = "tagbtnclose";
	final String TAG_GIF_SOUND = "tagbtngifsound";
	final String TAG_GIF_RUBBER = "tagbtngifrubber";
	final String TAG_GIF_PEN = "tagbtngifpen";
	final String TAG_GIF_CLOSE = "tagbtngifclose";
	final String TAG_GIF = "taggif";
	final String TAG_GIF_REDDRAW = "taggifreddraw";
	/**
	 * Non-null exactly while a word overlay is shown; the handler ignores taps until the close
	 * button sets it back to null.
	 */
	RelativeLayout gifRootView = null;
	/**
	 * Passed back into each playEffect call and replaced by its result; a null result is reported
	 * with a toast.
	 */
	MediaPlayer mSoundPlayer = null;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		mWeekNo = getIntent().getIntExtra("WeekNo", 1);
		mPrepack = GlobalData.gPackInfo[mWeekNo - 1].getPrepack()[0];

		setContentView(R.layout.layout_wordlist);

		rLayout = (RelativeLayout) findViewById(R.id.ID_WORDLIST_LAYOUT);

		// Resetting the flag lets onPause pause the background music when this activity is left by
		// a route other than back or close, which set it to true first.
		if (HomeLayout.bgmPlayer != null) {
			HomeLayout.isGoToActivity = false;
		}

		asycnImageLoader = new AsyncImageLoader();
		// Must run before the pager is created, because the page count below is derived from
		// gWordCount.
		setData();

		// 板子
		{
			XHZ.addImageView(this, null, "word_board", rLayout, 0, 0, false);

			// The pager gets 1024x596 design units scaled by DEV_SCALE; page count is
			// ceil(gWordCount / 20), so 41 words give 3 pages, the last holding one word. The
			// adapter constructor attaches itself to the pager, so no reference is kept.
			ViewPager wordPager = (ViewPager) rLayout
					.findViewById(R.id.ID_PAGER);
			RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(
					(int) (1024 * XHZ.DEV_SCALE_W), (int) (596 * XHZ.DEV_SCALE_H));
			wordPager.setLayoutParams(pm);
			wordPager.setX(0);
			wordPager.setY(100 * XHZ.DEV_SCALE_H);
			// Raises the pager above the board image; the frame and close button added afterwards
			// still sit on top of it.
			wordPager.bringToFront();

			// each page shows a 4x5 grid of 20 words
			new WordPagerAdapter(this, wordPager, (int) Math.ceil(gWordCount
					* 1.0f / 20.0f));
		}

		// 框
		{
			XHZ.addImageView(this, null, "word_frame", rLayout, 0, 0, false);
		}

		// 关闭按钮
		{
			final ImageView imgv = XHZ.addImageViewButton(this, TAG_BTN_CLOSE,
					"btn_word_close1", "btn_word_close1", rLayout, 932, 9,
					false);
			// The close branch never reads the message, so null is passed.
			imgv.setOnClickListener(new OnWordListClick(null));
		}

		// Created with no looper argument inside onCreate, so handleMessage runs on the main
		// thread. A tag such as "TagIndexOnThisWeek_7" splits to index 7 into gWord.
		gHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = (String) msg.obj;
				if (tag != null) {
					int index = Integer.valueOf(tag
							.split("TagIndexOnThisWeek_")[1]);
					System.out.println("选中本周文字编号:" + index);

					if (gifRootView != null) {
						return;
					}

					setRedDrawView(index);
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Same as the close button: setting the flag keeps onPause from pausing the music, then
		// MainActivity is opened at home with this week's number and this activity finishes.
		if (HomeLayout.bgmPlayer != null) {
			HomeLayout.isGoToActivity = true;
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);// 带入数据，在MainActivity中接收
		intent.putExtra("GO_CNO", mWeekNo);
		context.startActivity(intent);
		WordListActivity.this.finish();
	};

	@Override
	protected void onResume() {
		// Restarts background music that a previous onPause paused.
		if (HomeLayout.bgmPlayer != null && !HomeLayout.bgmPlayer.isPlaying()) {
			HomeLayout.bgmPlayer.start();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (HomeLayout.bgmPlayer != null && !HomeLayout.isGoToActivity) {
			HomeLayout.bgmPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		rLayout.removeAllViews();
		super.onDestroy();
	}

	/**
	 * Builds one WordPageFragment per position; the constructor registers the adapter both as the
	 * pager's adapter and as its page listener, whose callbacks do nothing.
	 */
	public static class WordPagerAdapter extends FragmentStatePagerAdapter
			implements ViewPager.OnPageChangeListener {
		private final ViewPager mViewPager;
		private final int mPageCount;

		public WordPagerAdapter(FragmentActivity activity, ViewPager pager,
				int pageCount) {
			super(activity.getSupportFragmentManager());
			mViewPager = pager;
			mPageCount = pageCount;
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setAdapter(this);
		}

		@Override
		public Fragment getItem(int position) {
			return WordPageFragment.create(position);
		}

		@Override
		public int getCount() {
			return mPageCount;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Chooses an action from the clicked view's tag; message.arg1 holds the gWord index, and only
	 * the sound and pen buttons receive a non-null message.
	 */
	class OnWordListClick implements View.OnClickListener {
		Message message;

		public OnWordListClick(Message msg) {
			message = msg;
		}

		@Override
		public void onClick(View v) {
			if (v.getTag() == TAG_BTN_CLOSE) {
				if (HomeLayout.bgmPlayer != null) {
					HomeLayout.isGoToActivity = true;
				}
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);// 带入数据，在MainActivity中接收
				intent.putExtra("GO_CNO", mWeekNo);
				context.startActivity(intent);
				WordListActivity.this.finish();
			} else if (v.getTag() == TAG_GIF_SOUND) {
				// Plays raw resource "word<no>" when prepacked, otherwise
				// "andw<week>/word<no>.mp3" under DEVICE_SAVE_DIR.
				int wordNo = gWord[message.arg1].wordNo;

				if (mPrepack == 1) {
					mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ
							.getRawResourceIdByName(context, "word" + wordNo));
				} else {
					mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
							XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/"
									+ "word" + wordNo + ".mp3");
				}
				if (mSoundPlayer == null) {
					XHZ.showAToast(context, "音频文件播放失败", false);
				}
			} else if (v.getTag() == TAG_GIF_RUBBER) {
				// Clears the overlay's drawing board, found through its tag.
				DrawView drawView = (DrawView) gifRootView
						.findViewWithTag(TAG_GIF_REDDRAW);
				drawView.clear();
			} else if (v.getTag() == TAG_GIF_PEN) {
				BitmapGifView gifView = (BitmapGifView) gifRootView
						.findViewWithTag(TAG_GIF);
				// Restarts the GIF from its first frame and replays the word's sound.
				gifView.startOnFirst();
				int wordNo = gWord[message.arg1].wordNo;

				if (mPrepack == 1) {
					mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ
							.getRawResourceIdByName(context, "word" + wordNo));
				} else {
					mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
							XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/"
									+ "word" + wordNo + ".mp3");
				}
				if (mSoundPlayer == null) {
					XHZ.showAToast(context, "音频文件播放失败", false);
				}
			} else if (v.getTag() == TAG_GIF_CLOSE) {
				// Removing the overlay and nulling gifRootView lets the handler open the next
				// word.
				WordListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rLayout.removeView(gifRootView);
						gifRootView = null;
					}
				});
			}
		}
	}

	/**
	 * Reads the five lists "week<w>word1".."week<w>word5", then makes two passes with identical
	 * rules: the first counts entries to size gWord, the second fills it. Per list, lines count
	 * from the first one starting with "@" until one starting with "$", and each such line
	 * containing "=" is an entry. Every line must have at least one character for substring(0, 1).
	 */
	void setData() {
		WordInfo word = null;
		String[][] inis = new String[5][];

		for (int i = 0; i < 5; i++) {
			if (mPrepack == 1) {
				// Prepacked lists are read with an empty folder and a false flag; otherwise from
				// the "andw<week>" folder with the flag true.
				inis[i] = XHZ.readTextFile(context,
						"week" + mWeekNo + "word" + (i + 1), "ini", "", false,
						false);
			} else {
				inis[i] = XHZ.readTextFile(context,
						"week" + mWeekNo + "word" + (i + 1), "ini", "andw"
								+ mWeekNo, true, false);
			}
		}

		gWordCount = 0;
		for (int iniIndex = 0; iniIndex < 5; iniIndex++) {
			boolean readIn = false;
			String txt[] = inis[iniIndex];
			for (int i = 0; i < txt.length; i++) {
				if (txt[i].substring(0, 1).equals("@")) {
					readIn = true;
				}
				if (readIn) {
					if (txt[i].substring(0, 1).equals("$")) {
						break;
					}
					if (txt[i].contains("=")) {
						gWordCount++;
					}
				}
			}
		}

		gWord = new WordInfo[gWordCount];

		int cn = 0;
		for (int iniIndex = 0; iniIndex < 5; iniIndex++) {
			boolean readIn = false;
			String txt[] = inis[iniIndex];
			for (int i = 0; i < txt.length; i++) {
				if (txt[i].substring(0, 1).equals("@")) {
					readIn = true;
				}
				if (readIn) {
					if (txt[i].substring(0, 1).equals("$")) {
						break;
					}
					if (txt[i].contains("=")) {
						// The text after "=" is "<number>|<text>"; "|" is escaped because split
						// takes a regex. For "a=12|xy", wordNo is 12 and chinese is "xy".
						String strs[] = txt[i].split("=")[1].split("\\|");
						word = new WordInfo(new String(strs[1]),
								Integer.valueOf(strs[0]));
						gWord[cn] = word;
						cn++;
					}
				}
			}
		}
	}

	/**
	 * Pairs a word's display text with its number, which builds resource names, file paths and
	 * preference keys.
	 */
	public class WordInfo {
		String chinese;
		int wordNo;

		public WordInfo(String c, int no) {
			this.chinese = c;
			this.wordNo = no;
		}
	}

	/**
	 * Stacks a 1024x768 overlay on rLayout: board, horn, rubber, pen and close buttons, pinyin
	 * image, GIF view and drawing board, then plays the sound. The one message holding the word
	 * index is shared by the horn and pen listeners.
	 */
	void setRedDrawView(int index) {

		gifRootView = new RelativeLayout(context);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				(int) (1024 * XHZ.DEV_SCALE_W),
				(int) (768 * XHZ.DEV_SCALE_H));
		rLayout.addView(gifRootView, rl);
		Message msg = new Message();
		msg.arg1 = index;
		{
			ImageView imgv = XHZ.addImageView(context, null, "board2",
					gifRootView, 0, 0, false);
			// A clickable board consumes touches, so taps on the overlay do not reach the pager
			// beneath it.
			imgv.setClickable(true);
		}

		{
			final ImageView imgv = XHZ.addImageView(context, TAG_GIF_SOUND,
					"horn", gifRootView, 83, 71, false);
			imgv.setOnClickListener(new OnWordListClick(msg));
		}

		{
			final ImageView imgv = XHZ.addImageView(context, TAG_GIF_RUBBER,
					"rubber", gifRootView, 83, 648, false);
			imgv.setOnClickListener(new OnWordListClick(null));
		}

		{
			final ImageView imgv = XHZ.addImageView(context, TAG_GIF_PEN,
					"pen", gifRootView, 841, 600, false);
			imgv.setOnClickListener(new OnWordListClick(msg));
		}

		{
			final ImageView imgv = XHZ.addImageView(context, TAG_GIF_CLOSE,
					"close", gifRootView, 930, 14, false);
			imgv.setOnClickListener(new OnWordListClick(null));
		}
		BitmapGifView gifView = null;
		// Builds the "py<no>", "red<no>" and "word<no>" resource names or file names.
		int wordNo = gWord[index].wordNo;

		if (mPrepack == 1) {
			XHZ.addImageView(context, null, "py" + wordNo, gifRootView, 512,
					55, true);
			gifView = new BitmapGifView(context, XHZ.getRawResourceIdByName(
					context, "red" + gWord[index].wordNo), 211, 110, gifRootView);
		} else {
			XHZ.addImageView(context, "andw" + mWeekNo + "/" + "py" + wordNo
					+ ".png", gifRootView, 512, 55, true);
			String path = XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/" + "red"
					+ wordNo + ".gif";
			gifView = new BitmapGifView(context, path, 211, 110, gifRootView);
		}
		// The tag lets the pen handler find this view with findViewWithTag.
		gifView.setTag(TAG_GIF);

		// The 600x600 board is placed at the same 211,110 design offset passed to the GIF view, so
		// strokes cover the animation.
		DrawView drawBoard = new DrawView(context,
				Math.round(600 * XHZ.DEV_SCALE_W), Math.round(600
						* XHZ.DEV_SCALE_H));
		drawBoard.setTag(TAG_GIF_REDDRAW);

		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
				(int) (600 * XHZ.DEV_SCALE_W), (int) (600 * XHZ.DEV_SCALE_H));
		drawBoard.setX(211 * XHZ.DEV_SCALE_W);
		drawBoard.setY(110 * XHZ.DEV_SCALE_H);
		gifRootView.addView(drawBoard, rl1);

		if (mPrepack == 1) {
			mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
					XHZ.getRawResourceIdByName(context, "word" + wordNo));
		} else {
			mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
					XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/" + "word"
							+ wordNo + ".mp3");
		}
		if (mSoundPlayer == null) {
			XHZ.showAToast(context, "音频文件播放失败", false);
		}
	}
}
