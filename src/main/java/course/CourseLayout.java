/*
 * Runs one lesson screen. It reads the lesson's ini lines, picks the lesson video from app
 * resources or device storage according to the prepack flag, and swaps child part layouts inside
 * itself through goNext, which also restarts looping background music. A banner slides in and out
 * through moveBanner, which rebuilds it on each move; its icons switch parts, and a home button
 * and exit dialog lead back to HomeLayout. setRedDrawView builds a word overlay with an animation,
 * a pinyin image, sound and a drawing board, and gifHandler steps it through a word list.
 * gotPaster plays a reward animation that ends by leaving for the paster screen, while exitLayout
 * stops video, music and pending video callbacks.
 */
package course;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.BaseLayout;
import com.FullScreenVideo;
import com.FullScreenVideoAdapter;
import com.GlobalData;
import com.XHZ;

import home.HomeLayout;
import home.MainActivity;

import java.io.File;

import paster.Paster;

import wordlist.BitmapGifView;
import wordlist.DrawView;

@SuppressLint({"NewApi", "HandlerLeak", "ViewConstructor"})
public class CourseLayout extends BaseLayout {

	MainActivity mainActivity = null;
	RelativeLayout gifRootView = null;
	// These tags mark the word-overlay views; OnRedDrawClick compares tags with ==, so views must
	// carry these same String objects.
	final String TAG_GIF_SOUND = "tagbtngifsound";
	final String TAG_GIF_RUBBER = "tagbtngifrubber";
	final String TAG_GIF_PY = "tagbtngifpy";
	final String TAG_GIF_PEN = "tagbtngifpen";
	final String TAG_GIF_CLOSE = "tagbtngifclose";
	final String TAG_GIF = "taggif";
	final String TAG_GIF_REDDRAW = "taggifreddraw";
	final String TAG_GIF_LEFT = "tagbtngifleft";
	final String TAG_GIF_RIGHT = "tagbtngifright";

	RelativeLayout bannercon = null;
	BaseLayout mCurrLayout = null;
	// True while the banner is slid down into view; moveBanner flips it, and pauseLayout and the
	// home button only offer the exit dialog while it is false.
	Boolean isBannerShow = false;
	String[] mBannerPicName;
	Boolean mIsCreateActivity = false;
	// Set by exitLayout so that any later pauseLayout opens no dialog and moves no banner.
	Boolean mIsGoExit = false;
	int mWeekNo;
	int mCourseNo;
	// 1 means lesson files are raw resources in the app; 0 means they sit under DEVICE_SAVE_DIR in
	// andw<week>. Any other value finds no video.
	int mPrepack;
	Context context;
	// Static, so each new CourseLayout overwrites it; null when the lesson's ini could not be
	// read.
	public static String[] wordINITexture = null;
	FullScreenVideo mVideoView;
	// Shared with every part layout; it is cleared before each part switch and on exit so
	// callbacks queued by the old part do not fire.
	Handler mVideoHandler = new Handler();
	MediaPlayer bgmPlayer;
	MediaPlayer wordSound;
	int mNewPasterNo;

	// arg1 1 steps forward and 2 steps back through the word list, wrapping at both ends, then
	// redraws the existing overlay with isNewSet false.
	Handler gifHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 1) {
				int index = msg.arg2;
				int[] wordNos = (int[]) msg.obj;
				// With 4 words, index 3 moves to (3+1)%4 = 0.
				index = (index + 1) % wordNos.length;
				System.out.println("index=" + index);
				int wordNo = wordNos[index];
				setRedDrawView(index, wordNo, wordNos, false);
			} else if (msg.arg1 == 2) {
				int index = msg.arg2;
				int[] wordNos = (int[]) msg.obj;
				// Adding the length keeps the result non-negative: with 4 words, index 0 gives
				// (4+0-1)%4 = 3.
				index = (wordNos.length + index - 1) % wordNos.length;
				System.out.println("index=" + index);
				int wordNo = wordNos[index];
				setRedDrawView(index, wordNo, wordNos, false);
			}
		};
	};

	public CourseLayout(MainActivity mainActivity, int week, int course) {
		super(mainActivity);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);

		this.mainActivity = mainActivity;
		this.context = getContext();
		mIsCreateActivity = true;
		mWeekNo = week;
		mCourseNo = course;
		// Week and course are 1-based, so week 2, course 3 reads gPackInfo[1] and prepack entry 2.
		mPrepack = GlobalData.gPackInfo[mWeekNo - 1].getPrepack()[mCourseNo - 1];
		this.setProgressPlayed(mainActivity, mWeekNo, mCourseNo);

		// Read before setData, which parses these lines for the banner image names.
		wordINITexture = readIni();
		if (wordINITexture == null) {
			XHZ.showAToast(context, "文件缺失 請刪除本課重新下載", false);
		}
		setData();

		// Without ini text no video is looked up and no part layout is shown.
		if (wordINITexture != null) {
			Uri uri = null;
			if (mPrepack == 1) {
				uri = Uri.parse("android.resource://" + mainActivity.getPackageName() + "/"
						+ XHZ.getRawResourceIdByName(mainActivity, "movie" + mWeekNo + "_" + mCourseNo));
			} else if (mPrepack == 0) {
				String filePath = XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/movie" + mWeekNo + "_" + mCourseNo + ".mp4";
				File file = new File(filePath);
				if (file.exists()) {
					uri = Uri.fromFile(file);
				}
			}
			if (uri != null) {
				mVideoView = new FullScreenVideoAdapter().createVideoView(mainActivity, uri, 0, true, null, null);
				if (mVideoView != null) {
					this.addView(mVideoView);
				}
			} else {
				XHZ.showAToast(context, "视频文件缺失 請刪除本課重新下載", false);
			}

			// The lesson always opens on the teaching part, and only when a video view exists,
			// because every part is handed the same video view and handler.
			if (mVideoView != null)
				goNext(new CTeachLayout(mainActivity, mVideoView, mVideoHandler, mWeekNo, mCourseNo));
		}

		// The banner starts 245 scaled units above its shown position; moveBanner adds or
		// subtracts that same 245 to slide it.
		int offset_y = -245;
		int offset_x = 127;
		bannercon = new RelativeLayout(mainActivity);
		bannercon.setTag("HOME_BANNER");
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams((int) (770 * XHZ.DEV_SCALE_W),
				(int) (317 * XHZ.DEV_SCALE_H));
		bannercon.setLayoutParams(pm);
		bannercon.setX((float) offset_x * XHZ.DEV_SCALE_W);
		bannercon.setY((float) offset_y * XHZ.DEV_SCALE_H);
		this.addView(bannercon);
		// Order sets stacking: icons first, then the frame drawn over them, then the frame button
		// on top.
		setBannerIcon();
		XHZ.addImageView(mainActivity, "HOME_BANNER_FRAME", "main_frame", bannercon, 0f, 0f, false);

		ImageView imgv = XHZ.addImageView(mainActivity, "HOME_BANNER_FRAME_BTN", "main_frame_1", bannercon, 355f, 245f,
				false);
		imgv.setOnClickListener(new onBannerBtnClick());
	}

	// After a line starting with "!", the first line containing "=" before any line starting with
	// "@" supplies three names. For example "x=1.png|2.png|3.png" yields w1.png, w2.png and
	// w3.png.
	void setData() {
		String[] txt = wordINITexture;

		boolean readIn = false;
		mBannerPicName = new String[3];
		if (txt == null)
			return;
		for (int i = 0; i < txt.length; i++) {
			if (txt[i].substring(0, 1).equals("!"))
				readIn = true;

			if (readIn) { // 找"="對等號

				if (txt[i].substring(0, 1).equals("@")) // 讀到@符號就中斷
					break;

				else {
					if (txt[i].contains("=")) {
						// Only the text after the first "=" is split on "|", and only its first
						// three parts are used.
						String[] strs = txt[i].split("=")[1].split("\\|");
						mBannerPicName[0] = new String("w" + strs[0]);
						mBannerPicName[1] = new String("w" + strs[1]);
						mBannerPicName[2] = new String("w" + strs[2]);
						return;
					} else
						continue;
				}
			}
		}
	}

	// Adds the three part icons to the banner at x 24, 275 and 526. Prepacked lessons load raw
	// resources by name; otherwise files are loaded from the week's andw folder and tagged
	// afterward.
	void setBannerIcon() {
		ImageView imgv;
		if (mPrepack == 1) {
			// Cutting at ".png" turns a name like w1.png into the resource name w1.
			imgv = XHZ.addImageView(mainActivity, "HOME_BANNER_1", mBannerPicName[0].split(".png")[0], bannercon, 24f,
					66f, false);
		} else {
			String fn = "andw" + mWeekNo + "/" + mBannerPicName[0];
			imgv = XHZ.addImageView(mainActivity, fn, bannercon, 24f, 66f, false);
			imgv.setTag("HOME_BANNER_1");
		}
		imgv.setOnClickListener(new onBannerBtnClick());

		if (mPrepack == 1) {
			imgv = XHZ.addImageView(mainActivity, "HOME_BANNER_2", mBannerPicName[1].split(".png")[0], bannercon,
					275f, 66f, false);
		} else {
			String fn = "andw" + mWeekNo + "/" + mBannerPicName[1];
			imgv = XHZ.addImageView(mainActivity, fn, bannercon, 275f, 66f, false);
			imgv.setTag("HOME_BANNER_2");
		}
		imgv.setOnClickListener(new onBannerBtnClick());

		if (mPrepack == 1) {
			imgv = XHZ.addImageView(mainActivity, "HOME_BANNER_3", mBannerPicName[2].split(".png")[0], bannercon,
					526f, 66f, false);
		} else {
			String fn = "andw" + mWeekNo + "/" + mBannerPicName[2];
			imgv = XHZ.addImageView(mainActivity, fn, bannercon, 526f, 66f, false);
			imgv.setTag("HOME_BANNER_3");
		}
		imgv.setOnClickListener(new onBannerBtnClick());
	}

	// Both branches read the same week<N>word<M> ini name; only downloaded lessons read it from
	// the andw<week> folder.
	String[] readIni() {
		String[] inis;
		if (mPrepack == 1) {
			inis = XHZ.readTextFile(context, "week" + mWeekNo + "word" + mCourseNo, "ini", "", false, false);
		} else {
			inis = XHZ.readTextFile(context, "week" + mWeekNo + "word" + mCourseNo, "ini", "andw" + mWeekNo, true,
					false);
		}
		return inis;
	}

	private void setProgressPlayed(Context context, int weekNo, int courseNo) {
		int playmode = XHZ.getIntValueByKey(context, GlobalData.KEY_PLAY_MODE);
		// A single flag shared by all courses, not one per course.
		int played = XHZ.getIntValueByKey(context, "KEY_NEW_PLAYED");
		if (playmode == 1) {
			int prg = GlobalData.gPrg;
			// Progress counts five courses per week. Week 2, course 3 gives (2-1)*5+3 = 8. The flag
			// is set only in play mode 1, only for the current progress entry, and only once.
			if (((weekNo - 1) * 5 + courseNo) == prg) {
				if (played == 0) {
					System.out.println("当前学习进度 = " + prg + " 设置为学过。");
					played = 1;
					XHZ.setIntValueByKey(context, "KEY_NEW_PLAYED", played);
				}
			}
		}
	}

	@Override
	public void backPressed() {
		// Stops video and music before HomeLayout replaces this layout.
		this.exitLayout();
		mainActivity.replaceLayout(new HomeLayout(mainActivity, HomeLayout.CREATE_TYPE_REPLACE, mWeekNo, mCourseNo));
		super.backPressed();
	}

	@Override
	public void resumeLayout() {
		if (mIsCreateActivity) {
			mIsCreateActivity = false;
		}
		// Resumes music that pauseLayout paused; exitLayout nulls the player, so nothing restarts
		// after exit.
		if (bgmPlayer != null && !bgmPlayer.isPlaying())
			bgmPlayer.start();

		super.resumeLayout();
	}

	@Override
	public void pauseLayout() {
		if (!mIsGoExit) {
			// The home button is added only after the teaching part, so while teaching a pause
			// toggles the banner instead of asking to leave.
			if (findViewWithTag("TAG_GOHOME") != null) { // 教程頁時，才show離開對話方框
				if (!isBannerShow) { // 盒子收起時
					setExitMenu();
				}
			} else // 盒子收回
				moveBanner();
		}

		if (bgmPlayer != null)
			bgmPlayer.pause();

		super.pauseLayout();
	}

	@Override
	public void exitLayout() {
		// Drops queued video callbacks first so none runs against the stopped video.
		mVideoHandler.removeCallbacksAndMessages(null);
		mIsGoExit = true;

		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		if (mCurrLayout != null) {
			mCurrLayout.removeAllViews();
		}
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}
		super.exitLayout();
	}

	void setExitMenu() {

		ImageView imgv = (ImageView) findViewWithTag("TAG_EXIT_FRAME");
		// Guard keeps a second pause or tap from stacking another dialog.
		if (imgv == null) { // 對話框尚未顯示時才建立
			XHZ.addImageView(mainActivity, "TAG_EXIT_FRAME", R.raw.pic_home_prompt, this, 512f, 384f, true);
			imgv = XHZ.addImageViewButton(mainActivity, "TAG_EXIT_NO", R.raw.btn_home_no1, R.raw.btn_home_no2, this,
					590, 407, true);
			imgv.setOnClickListener(new onExitBtnClick());
			imgv = XHZ.addImageViewButton(mainActivity, "TAG_EXIT_YES", R.raw.btn_home_yes1, R.raw.btn_home_yes2, this,
					431, 407, true);
			imgv.setOnClickListener(new onExitBtnClick());

			// Pauses a playing video, passing its current isLogicPause value on to pause.
			if (mVideoView != null && mVideoView.isPlaying()) {
				if (mVideoView.isLogicPause())
					mVideoView.pause(true);
				else
					mVideoView.pause(false);
			}
		}
	}

	// Toggles the banner: showing it pauses the video and moves it down 245 scaled units; hiding
	// it restarts the video unless it was logically paused and moves it back up. The banner's
	// images are then removed and added again in stacking order.
	void moveBanner() {
		float h = 0;
		if (isBannerShow == false) { // 盒子收起時
			if (mVideoView != null && mVideoView.isPlaying()) {
				if (mVideoView.isLogicPause())
					mVideoView.pause(true);
				else
					mVideoView.pause(false);
			}
			h = 245 * XHZ.DEV_SCALE_H;
			isBannerShow = true;
		} else if (isBannerShow == true) {// 盒子被收回
			if (mVideoView != null && !mVideoView.isLogicPause())
				mVideoView.start();
			h = -245 * XHZ.DEV_SCALE_H;
			isBannerShow = false;
		}

		bannercon.setY(bannercon.getY() + h);
		XHZ.removeViewByTag(bannercon, "HOME_BANNER_1");
		XHZ.removeViewByTag(bannercon, "HOME_BANNER_2");
		XHZ.removeViewByTag(bannercon, "HOME_BANNER_3");
		XHZ.removeViewByTag(bannercon, "HOME_BANNER_FRAME");
		XHZ.removeViewByTag(bannercon, "HOME_BANNER_FRAME_BTN");
		setBannerIcon();
		XHZ.addImageView(mainActivity, "HOME_BANNER_FRAME", "main_frame", bannercon, 0f, 0f, false);

		ImageView imgv = XHZ.addImageView(mainActivity, "HOME_BANNER_FRAME_BTN", "main_frame_1", bannercon, 355f, 245f,
				false);
		imgv.setOnClickListener(new onBannerBtnClick());
	}

	// Removes only the current word's views and clears the drawing; the board, tool buttons and
	// drawing view stay for the next word.
	void removeGifViewContent() {
		if (gifRootView != null) {
			XHZ.removeViewByTag(gifRootView, TAG_GIF_LEFT);
			XHZ.removeViewByTag(gifRootView, TAG_GIF_RIGHT);
			XHZ.removeViewByTag(gifRootView, TAG_GIF_PY);
			XHZ.removeViewByTag(gifRootView, TAG_GIF);
			DrawView drawView = (DrawView) gifRootView.findViewWithTag(TAG_GIF_REDDRAW);
			drawView.clear();
		}
	}

	// Tool buttons are built with index -1 and a null list; only the arrow buttons carry the word
	// index and list they need.
	class OnRedDrawClick implements View.OnClickListener {
		int mWordIndex;
		int[] mWordNos;

		public OnRedDrawClick(int wordIndex, int[] wordNos) {
			this.mWordIndex = wordIndex;
			this.mWordNos = wordNos;
		}

		@Override
		public void onClick(View v) {

			if (v.getTag() == TAG_GIF_SOUND) {
				if (wordSound != null) {
					wordSound.start();
				}

			} else if (v.getTag() == TAG_GIF_RUBBER) {
				DrawView drawView = (DrawView) gifRootView.findViewWithTag(TAG_GIF_REDDRAW);
				drawView.clear();

			} else if (v.getTag() == TAG_GIF_PEN) {
				BitmapGifView gifView = (BitmapGifView) gifRootView.findViewWithTag(TAG_GIF);
				gifView.startOnFirst();

				if (wordSound != null) {
					wordSound.start();
				}
			} else if (v.getTag() == TAG_GIF_CLOSE) {
				// The overlay is removed on the UI thread and the field cleared, so the next
				// setRedDrawView call must pass isNewSet true to rebuild it.
				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CourseLayout.this.removeView(gifRootView);
						gifRootView = null;
					}
				});
			} else if (v.getTag() == TAG_GIF_RIGHT) {

				// The current word's sound is stopped and released before the next word loads its
				// own.
				if (wordSound != null) {
					wordSound.stop();
					wordSound.release();
					wordSound = null;
				}

				removeGifViewContent();

				// The step to the next word runs through gifHandler, after this click has returned
				// and the old views are gone.
				android.os.Message msg2 = new android.os.Message();
				msg2.arg1 = 1;
				msg2.arg2 = this.mWordIndex;
				msg2.obj = this.mWordNos;
				gifHandler.sendMessage(msg2);

			} else if (v.getTag() == TAG_GIF_LEFT) {

				if (wordSound != null) {
					wordSound.stop();
					wordSound.release();
					wordSound = null;
				}

				removeGifViewContent();

				android.os.Message msg2 = new android.os.Message();
				msg2.arg1 = 2;
				msg2.arg2 = this.mWordIndex;
				msg2.obj = this.mWordNos;
				gifHandler.sendMessage(msg2);
			}
		}
	}

	// With isNewSet true it builds the 1024x768 overlay, background board and tool buttons. Each
	// call adds fresh arrow buttons bound to this index, plus the word's pinyin image, animation
	// and sound.
	void setRedDrawView(int index, int wordNo, int[] wordNos, boolean isNewSet) {
		if (isNewSet) {
			gifRootView = new RelativeLayout(context);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (1024 * XHZ.DEV_SCALE_W),
					(int) (768 * XHZ.DEV_SCALE_H));
			addView(gifRootView, rl);
		}

		ImageView imgv = null;
		if (isNewSet) {
			imgv = XHZ.addImageView(context, null, "board", gifRootView, 512f, 384f, true);
			// A clickable board catches taps so they do not reach the lesson views underneath.
			imgv.setClickable(true);
			imgv = XHZ.addImageView(context, TAG_GIF_SOUND, "horn", gifRootView, 116f, 77f, false);
			imgv.setOnClickListener(new OnRedDrawClick(-1, null));

			imgv = XHZ.addImageView(context, TAG_GIF_RUBBER, "rubber", gifRootView, 112f, 617f, false);
			imgv.setOnClickListener(new OnRedDrawClick(-1, null));

			imgv = XHZ.addImageView(context, TAG_GIF_PEN, "pen", gifRootView, 816f, 591f, false);
			imgv.setOnClickListener(new OnRedDrawClick(-1, null));

			imgv = XHZ.addImageView(context, TAG_GIF_CLOSE, "close", gifRootView, 884f, 39f, false);
			imgv.setOnClickListener(new OnRedDrawClick(-1, null));
		}
		imgv = XHZ.addImageViewButton(context, TAG_GIF_LEFT, "btn_next_left1", "btn_next_left2", gifRootView, 114,
				350, false);
		imgv.setOnClickListener(new OnRedDrawClick(index, wordNos));
		imgv = XHZ.addImageViewButton(context, TAG_GIF_RIGHT, "btn_next_right1", "btn_next_right2", gifRootView, 825,
				350, false);
		imgv.setOnClickListener(new OnRedDrawClick(index, wordNos));

		BitmapGifView gifView;
		if (mPrepack == 1) {
			XHZ.addImageView(context, TAG_GIF_PY, "py" + wordNo, gifRootView, 512f, 58f, true);
			// The animation and the 600x600 drawing view both sit at 211,92, so strokes overlay
			// the animated character.
			gifView = new BitmapGifView(context, XHZ.getRawResourceIdByName(context, "red" + wordNo), 211,
					92, gifRootView);
		} else {
			imgv = XHZ.addImageView(context, "andw" + mWeekNo + "/py" + wordNo + ".png", gifRootView, 512f, 58f, true);
			imgv.setTag(TAG_GIF_PY);
			String path = XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/red" + wordNo + ".gif";
			gifView = new BitmapGifView(context, path, 211, 92, gifRootView);
		}
		gifView.setTag(TAG_GIF);

		if (isNewSet) {
			DrawView drawBoard = new DrawView(context, Math.round(600 * XHZ.DEV_SCALE_W),
					Math.round(600 * XHZ.DEV_SCALE_H));
			drawBoard.setTag(TAG_GIF_REDDRAW);

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (600 * XHZ.DEV_SCALE_W),
					(int) (600 * XHZ.DEV_SCALE_H));
			drawBoard.setX(211 * XHZ.DEV_SCALE_W);
			drawBoard.setY(92 * XHZ.DEV_SCALE_H);
			gifRootView.addView(drawBoard, rl);
		} else {
			// The newly added animation view would cover the drawing view, so the drawing view is
			// raised again.
			DrawView drawBoard = (DrawView) gifRootView.findViewWithTag(TAG_GIF_REDDRAW);
			if (drawBoard != null)
				drawBoard.bringToFront();
		}

		if (mPrepack == 1) {
			// Plays the word sound as soon as a word is shown; the sound and pen buttons replay
			// this same player.
			wordSound = XHZ.playEffect(context, wordSound, XHZ.getRawResourceIdByName(context, "word" + wordNo));
		} else {
			wordSound = XHZ.playEffect(context, wordSound,
					XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/word" + wordNo + ".mp3");
		}
	}

	// Replaces the current part with toLayout. The song part gets its own looping music and all
	// other parts get the common music.
	public void goNext(BaseLayout toLayout) {
		if (toLayout.getClass().equals(CSongLayout.class)) {
			bgmPlayer = XHZ.playEffect(context, bgmPlayer, R.raw.song_bgm);
			bgmPlayer.setLooping(true);
		} else {
			bgmPlayer = XHZ.playEffect(context, bgmPlayer, R.raw.bgm);
			bgmPlayer.setLooping(true);
		}

		if (mCurrLayout != null) {
			removeView(mCurrLayout);
			mCurrLayout = null;
		}
		if (toLayout != null) {
			this.addView(toLayout);
			mCurrLayout = toLayout;
		}

		ImageView imgv = (ImageView) findViewWithTag("TAG_GOHOME");
		// The home button is created once, at the first switch to a part other than teaching, and
		// stays for later parts.
		if (imgv == null && !toLayout.getClass().equals(CTeachLayout.class)) {
			imgv = XHZ.addImageViewButton(mainActivity, "TAG_GOHOME", "btn_home1", "btn_home2", this, 88, 67, true);
			imgv.setOnClickListener(new onExitBtnClick());
		}

		// The banner is hidden during the exam part and shown for every other part.
		if (toLayout.getClass().equals(CExamLayout.class)) {
			setBannerVisibility(false);
		} else
			setBannerVisibility(true);
	}

	// Paster.goPaster returns -2, -1 or a new paster number. A new paster plays reward1 and a
	// two-stage gift animation, -2 plays reward4, and both -2 and -1 go straight to the second
	// stage.
	public void gotPaster() {

		mNewPasterNo = Paster.goPaster(mainActivity, mWeekNo);
		System.out.println("get a paster no." + mNewPasterNo);
		int fanimtype = 0;
		
		if (mNewPasterNo == -2) {
			fanimtype = 2;
			XHZ.playEffectByUniquePlayer(mainActivity, R.raw.reward4);

		} else if (mNewPasterNo == -1) {
			fanimtype = 2;

			
		} else {// new paster
			XHZ.playEffectByUniquePlayer(mainActivity, R.raw.reward1);
			fanimtype = 1;
		}

		// A 60% black mask over the current part dims it behind the gift animation.
		View maskView = new View(context);
		maskView.setBackgroundColor(Color.BLACK);
		maskView.setAlpha(0.6f);
		maskView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mCurrLayout.addView(maskView);

		if (fanimtype == 1) {
			// first
			ImageView fanim = XHZ.addFrameAnimationFromResourse(mainActivity, 500, "gift_first_", 6, 100, mCurrLayout,
					512, 557, true, false, 1);
			fanim.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					XHZ.playEffectByUniquePlayer(mainActivity, R.raw.button);
					// Tapping the first-stage gift stops and removes it, then shows the second
					// stage.
					final ImageView orgFrameImg = (ImageView) v;
					AnimationDrawable ad = (AnimationDrawable) orgFrameImg.getBackground();
					ad.stop();
					mCurrLayout.removeView(v);

					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// second
							ImageView imgv = XHZ.addFrameAnimationFromResourse(mainActivity, 500, "gift_second_", 11,
									100, mCurrLayout, 512, 384, true, true, 1);
							pasterbox_action(imgv);
						}
					});
				}
			});
		} else if (fanimtype == 2) {// second
			ImageView imgv = XHZ.addFrameAnimationFromResourse(mainActivity, 500, "gift_second_", 11, 100, mCurrLayout,
					512, 384, true, true, 1);
			pasterbox_action(imgv);
		}
	}

	// Runs two pulses after a start delay (4500 ms for result -2, 2000 ms otherwise), each scaling
	// to 1.1 and back. With 100 ms per step that is 400 ms in total, and the lesson then exits to
	// the paster screen.
	private void pasterbox_action(ImageView imgv) {

		ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(imgv, "scaleX", 1.1f);
		ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(imgv, "scaleY", 1.1f);
		ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(imgv, "scaleX", 1.0f);
		ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(imgv, "scaleY", 1.0f);

		AnimatorSet growFirst = new AnimatorSet();
		AnimatorSet shrinkFirst = new AnimatorSet();
		AnimatorSet growSecond = new AnimatorSet();
		AnimatorSet shrinkSecond = new AnimatorSet();
		growFirst.playTogether(scaleXUp, scaleYUp);
		shrinkFirst.playTogether(scaleXDown, scaleYDown);
		growSecond.playTogether(scaleXUp, scaleYUp);
		shrinkSecond.playTogether(scaleXDown, scaleYDown);

		AnimatorSet pulse = new AnimatorSet();
		pulse.playSequentially(growFirst, shrinkFirst, growSecond, shrinkSecond);

		// The duration applies to each child animation, so every grow or shrink step takes 100 ms.
		pulse.setDuration(100);
		if (mNewPasterNo == -2) {
			pulse.setStartDelay(4500);
		} else
			pulse.setStartDelay(2000);
		pulse.start();

		pulse.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Exits first so video and music stop before the paster screen opens.
				exitLayout();
				mainActivity.replacePasterActivity(mWeekNo, mNewPasterNo);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	public Boolean getIsBannerShow() {
		return isBannerShow;
	}

	// True while the exit dialog is on screen.
	public Boolean getIsHomeFrameShow() {
		if (findViewWithTag("TAG_EXIT_FRAME") != null)
			return true;
		else
			return false;
	}

	// INVISIBLE rather than GONE keeps the banner's place in the layout.
	public void setBannerVisibility(boolean show) {
		View banner = this.findViewWithTag("HOME_BANNER");
		if (banner != null) {
			if (show)
				banner.setVisibility(View.VISIBLE);
			else
				banner.setVisibility(View.INVISIBLE);
		}
	}

	class onExitBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// click ExitBtn
			if (v.getTag() == "TAG_GOHOME") {
				if (!isBannerShow) { // 盒子收起時
					setExitMenu();
				}
				// home to my Yes
			} else if (v.getTag() == "TAG_EXIT_YES") {
				exitLayout();
				mainActivity.replaceLayout(new HomeLayout(mainActivity, HomeLayout.CREATE_TYPE_REPLACE, mWeekNo, mCourseNo));
				// home to my no
			} else if (v.getTag() == "TAG_EXIT_NO") {
				// All three dialog views are removed so setExitMenu can create them again next
				// time.
				XHZ.removeViewByTag(CourseLayout.this, "TAG_EXIT_FRAME");
				XHZ.removeViewByTag(CourseLayout.this, "TAG_EXIT_NO");
				XHZ.removeViewByTag(CourseLayout.this, "TAG_EXIT_YES");

				if (mVideoView != null && !mVideoView.isLogicPause()) // 先有Activity選單出現，影片又停了
					mVideoView.start();
			}
		}
	}// exit

	class onBannerBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Banner taps are ignored while the exit dialog is open.
			if (findViewWithTag("TAG_EXIT_FRAME") == null) {
				if (v.getTag() == "HOME_BANNER_FRAME_BTN") {
					moveBanner();
				} else if (mVideoView == null) {
					// a lesson whose text or video is missing has no parts to jump to
				} else if (v.getTag() == "HOME_BANNER_1") {
					// Queued callbacks of the old part are cleared before the new part reuses the
					// same video view and handler, then moveBanner toggles the banner.
					mVideoHandler.removeCallbacksAndMessages(null);
					goNext(new CStoryLayout(mainActivity, mVideoView, mVideoHandler, mWeekNo, mCourseNo));
					moveBanner();
				} else if (v.getTag() == "HOME_BANNER_2") {
					mVideoHandler.removeCallbacksAndMessages(null);
					goNext(new CExamLayout(mainActivity, mVideoView, mVideoHandler, mWeekNo, mCourseNo));
					moveBanner();
				} else if (v.getTag() == "HOME_BANNER_3") {
					mVideoHandler.removeCallbacksAndMessages(null);
					goNext(new CSongLayout(mainActivity, mVideoView, mVideoHandler));
					moveBanner();
				}
			}

		}
	}
}
