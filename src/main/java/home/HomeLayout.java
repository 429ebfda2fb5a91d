/*
 * Shows the app's home screen: a looping background video, background music, a week and day
 * calendar with a play, download or lock button, and buttons for parent management and purchase.
 * The constructor loads the purchase flag and advances the stored daily progress. `setItems`
 * builds the views either at once or on the first `resumeLayout`. `setCalendarItem` redraws the
 * calendar for the fields `mCalCno` and `mCalDay`, and `OnBtnClick` routes taps according to
 * `checkCnoState`. Taps are ignored while `mIsCanClick` is false; only the calendar fade-in
 * animation sets it back to true.
 */
package home;

import alipay.CzPurchaseView;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lanbedor.xhzjcmi.R;

import com.BaseLayout;
import com.FullScreenVideo;
import com.FullScreenVideoAdapter;
import com.GlobalData;
import com.GlobalTools;
import com.XHZ;

import course.CourseLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "HandlerLeak", "SimpleDateFormat" })
public class HomeLayout extends BaseLayout
{
	// With `CREATE_TYPE_REPLACE` the views are built inside the constructor; any other value
	// defers building to the first `resumeLayout`.
	public static final int CREATE_TYPE_RUN = 1;
	public static final int CREATE_TYPE_REPLACE = 2;
	
	// Static and shared across instances. When true, `pauseLayout` leaves the background music
	// playing.
	public static boolean isGoToActivity = false;
	
	FullScreenVideo mVideoView;
	MainActivity mainActivity = null;
	
	Handler mVideoHandler = new Handler();
	Runnable mHomeBgRunnable = new HomeVideoRunnable();
	
	MediaPlayer mSoundPlayer = null;
	
	// Static so the music survives when one `HomeLayout` is replaced by another; it is created
	// only while null and released when a lesson or paster screen starts.
	public static MediaPlayer bgmPlayer = null;
	
	// Currently selected week and day, both counted from 1; day 6 is the week's picture-title
	// entry, not a story.
	int mCalCno = 1;
	int mCalDay = 1;
	// Gate for all button taps. It is set false while a fade-in runs or a transition has started,
	// and true when the background fade-in ends.
	boolean mIsCanClick = false;
	
	// Tells `resumeLayout` whether `setItems` still has to run, so the views are built once per
	// instance.
	boolean mIsOnCreate = true;
	
	public HomeLayout(MainActivity activity, int createtype, int goCno, int goDay)
	{
		super(activity);
		mainActivity = activity;
		
		needClearExternalData();
		
		activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //保持屏幕常亮
		
		mCalCno = goCno;
		mCalDay = goDay;
		
		mIsOnCreate = true;
		
		GlobalData.gBought = XHZ.getIntValueByKey(activity, GlobalData.KEY_BUY_ALL);
		
		updateCourseProgress();
		
		this.setLayoutParams(new RelativeLayout.LayoutParams((int)(1024*XHZ.DEV_SCALE_W), (int)(768*XHZ.DEV_SCALE_H)));
		
		if (createtype == CREATE_TYPE_REPLACE){
			setItems();
			mIsOnCreate = false;
		}
		
		// The music is only created when no earlier instance left a player, so the track is not
		// restarted or doubled.
		if (bgmPlayer == null){
			bgmPlayer = XHZ.playEffect(activity, bgmPlayer, R.raw.bgmopen);
			bgmPlayer.setLooping(true);
		}
		if (bgmPlayer != null){
			isGoToActivity = false;
		}
	}
	
	private void needClearExternalData()
	{
		//清除外部路径存储的下载目录（老版本该路径下有课程资源）
		if (XHZ.DEVICE_SAVE_DIR.equals(XHZ.DEV_INTERNAL_SAVE_DIR)){
			File f = new File(XHZ.DEV_EXTERNAL_SAVE_DIR);
			if (f.exists() && f.isDirectory() && f.listFiles().length > 0){
				GlobalData.openProgress(this.getContext(), "正在处理老版本数据...");
				//删除文件夹
				new Thread(){
					public void run()
					{
						XHZ.deleteExistFileInDeviceRelativePath(XHZ.DEV_EXTERNAL_SAVE_DIR, true);
						mainActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								GlobalData.closeProgress();
								
								AlertDialog.Builder build = new AlertDialog.Builder(mainActivity);
								build.setCancelable(false);
								build.setMessage("矫正了课程数据，若课程无法观看请至课程管理删除课程重新下载。");
								build.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  dialog.dismiss();
									  }
								});
								build.show();
							}
						});
					};
				}.start();
			}
		}		
	}
	
	// Advances the stored progress `gPrg` by at most one step per call. It does so only when
	// today's `yyyyMMdd` differs from the recorded date, a new lesson was played (`KEY_NEW_PLAYED`
	// == 1), and the cap `gMaxCNum*5` is not exceeded. For example, with `gMaxCNum` 4 the cap is
	// 20, so progress 20 stays 20.
	public void updateCourseProgress()
	{
		//check per day progress...
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String currDateStr = format.format(new Date());
		System.out.println("当前日期："+ currDateStr);
		
		// A stored 0 means no progress yet and is treated as step 1.
		GlobalData.gPrg = XHZ.getIntValueByKey(mainActivity, "KEY_PRG");
		if (GlobalData.gPrg == 0)
			GlobalData.gPrg = 1;
		
		int newplayed = XHZ.getIntValueByKey(mainActivity, "KEY_NEW_PLAYED");
		// With no recorded date the default is today, so the first run never advances progress.
		String recdDate =  String.valueOf(XHZ.getLongValueByKeyAndDefReturn(mainActivity, "KEY_RECORD_DATE", Long.valueOf(currDateStr)));
		
		if (!currDateStr.equals(recdDate) && newplayed == 1 && GlobalData.gPrg+1 <= GlobalData.gMaxCNum*5){
			GlobalData.gPrg ++;
			recdDate = currDateStr;
			newplayed = 0;
			
			System.out.println("《更新进度》当前进度是:"+ GlobalData.gPrg);						
		} 
		
		// The three values are written back even when unchanged, so the date and played flag are
		// persisted after an advance.
		XHZ.setIntValueByKey(mainActivity, "KEY_PRG", GlobalData.gPrg);
		XHZ.setIntValueByKey(mainActivity, "KEY_NEW_PLAYED", newplayed);
		XHZ.setLongValueByKey(mainActivity, "KEY_RECORD_DATE", Long.valueOf(recdDate));
	}
	
	private void setItems()
	{
		//处理视频播放
		Uri uri = Uri.parse("android.resource://" + mainActivity.getPackageName() + "/" + R.raw.h_videobg);
		// Plays the bundled background video; `HomeVideoRunnable` later keeps it looping between
		// 10 and 30 seconds.
		mVideoView = new FullScreenVideoAdapter().createVideoView(mainActivity, uri, 10000, true, null ,null);
		
		if (mVideoView != null)
			this.addView(mVideoView);
		
		checkHomeVideoTimePoint();
				
		ImageView imgv = XHZ.addImageViewButton(mainActivity, "TAG_BTN_L", R.raw.btn_menu_left_1, R.raw.btn_menu_left_1, this, 83, 590, false);
		imgv.setOnClickListener(new OnBtnClick());
		
		imgv = XHZ.addImageViewButton(mainActivity, "TAG_BTN_R", R.raw.btn_menu_right_1, R.raw.btn_menu_right_1, this, 803, 590, false);
		imgv.setOnClickListener(new OnBtnClick());
		
		setCalendarItem(mCalCno, mCalDay, true);
		
		imgv = XHZ.addImageViewButton(mainActivity, "TAG_BTN_PARE", "btn_menu_manage", "btn_menu_manage", this, 30, 30, false);
		imgv.setOnClickListener(new OnBtnClick());
		
		// The buy button is added only while the full purchase flag is not 1; `uiHandler` removes
		// it on refresh.
		if (GlobalData.gBought != 1){
			imgv = XHZ.addImageViewButton(mainActivity, "TAG_BTN_BUY", "btn_h_buy_1", "btn_h_buy_1", this, 30, 150, false);
			imgv.setOnClickListener(new OnBtnClick());
		}
	}
	
	@Override
	public void resumeLayout()
	{
		if (mIsOnCreate){
			mIsOnCreate = false;
			setItems();
		}
		if (mVideoView != null)
			mVideoView.start();
		
		if (bgmPlayer != null && !bgmPlayer.isPlaying()){
			bgmPlayer.start();
		}
		super.resumeLayout();
	}
	
	@Override
	public void pauseLayout()
	{
		// Music keeps playing across the pause when `isGoToActivity` is set.
		if (mVideoView != null && mVideoView.isPlaying())
			mVideoView.pause(false);
		
		if (bgmPlayer != null && !isGoToActivity ){
			bgmPlayer.pause();
		}
		
		super.pauseLayout();
	}
	
	@Override
	public void exitLayout()
	{
		//clear 
		if (mHomeBgRunnable != null){
			// Stopping the 200 ms polling here keeps the runnable from touching a stopped video.
			mVideoHandler.removeCallbacks(mHomeBgRunnable);
			mHomeBgRunnable = null;
		}		
		
		if (mVideoView != null)
			mVideoView.stopPlayback();
		super.exitLayout();
	}
	
	//按键处理
	
	int backKeyCount = 0;
	Timer backTimer = null;
	
	@Override
	public void backPressed()
	{
		// Exit needs two presses within about 2 seconds. The first press shows a toast and starts
		// a timer that resets the count after 2000 ms. A second press before that cancels the
		// timer, marks the app as exiting, saves data and finishes the activity.
		if (backKeyCount >=1){
			if (backTimer != null){
				backTimer.cancel();
				backTimer = null;
			}
			
			GlobalData.gAppExit = true; //标识程序退出
			
			removeAllViews();
			GlobalTools.saveData(mainActivity);
			exitLayout();
			mainActivity.finish();
		}else if (backKeyCount == 0){
			XHZ.showAToast(mainActivity, "再次点击，退出应用。", true);
			final Timer timer = backTimer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				backTimer = null;
				backKeyCount = 0;
			}}, 2000, 2000);
		}
			
		// Incremented after both branches, so the first press leaves the count at 1 and arms the
		// exit branch.
		backKeyCount++;
		
		super.backPressed();
	}
	
	//用户点击监听
	class OnBtnClick implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			if (!mIsCanClick)
				return;
			
			// Tags are compared with `==`, that is by reference, so a branch matches only when the
			// view's tag is the same `String` object as this literal.
			if (v.getTag() == "TAG_BTN_BUY")
			{
				new CzPurchaseView(mainActivity, HomeLayout.this);
			}
			else if (v.getTag() == "TAG_BTN_PARE")
			{
				mIsCanClick = false;
				exitLayout();
				mainActivity.replaceParentActivity();
			}
			else if (v.getTag() == "TAG_BTN_L")
			{
				if (mCalCno > 1)
				{
					mCalCno--;
					mCalDay = 1;
					setCalendarItem(mCalCno, mCalDay, true);
				}
			}
			else if (v.getTag() == "TAG_BTN_R")
			{
				if (mCalCno < GlobalData.gMaxCNum)
				{
					mCalCno++;
					mCalDay = 1;
					setCalendarItem(mCalCno, mCalDay, true);
				}
			}
			else if (v.getTag().toString().contains("TAG_CAL_ICON_D"))
			{
				// "TAG_CAL_ICON_D" is 14 characters long, so for example "TAG_CAL_ICON_D3" yields
				// "3" as the selected day.
				String dno = v.getTag().toString().substring(14);
				mCalDay = Integer.valueOf(dno);
				setCalendarItem(mCalCno, mCalDay, false);
			}
			else if (v.getTag() == "TAG_CAL_BTN_PLAY")
			{
				int res = checkCnoState(mCalCno, mCalDay);
				if ( res == 1 )
				{
					if (mCalDay < 6)
					{
						int playmode = XHZ.getIntValueByKey(mainActivity, GlobalData.KEY_PLAY_MODE);
						// Global progress step of the chosen lesson; for example week 2, day 3
						// gives (2-1)*5+3 = 8. In play mode 1 with progress 7 only the wait sound
						// plays.
						int goprg = (mCalCno-1)*5 + mCalDay;
						if (GlobalData.gPrg < goprg && playmode == 1){
							//当前进度才能放此节对话
							mSoundPlayer = XHZ.playEffect(mainActivity, mSoundPlayer, R.raw.wait);
							System.out.println("当前进度:"+ GlobalData.gPrg +" 将去进度:"+ goprg);
						}else{
							mIsCanClick = false;
							int resid = XHZ.getRawResourceIdByName(mainActivity, "startstory"+ mCalCno + "_"+ mCalDay);
							// The intro sound finishes before the layout switches to
							// `CourseLayout`; this layout then exits and the shared music is
							// released.
							XHZ.playEffect(mainActivity, resid, new MediaPlayer.OnCompletionListener() 
							{
								@Override
								public void onCompletion(MediaPlayer mp) 
								{
									mp.release();
									mainActivity.replaceLayout(new CourseLayout(mainActivity, mCalCno, mCalDay));
									exitLayout();
									if(bgmPlayer != null){
										bgmPlayer.stop();
										bgmPlayer.release();
										bgmPlayer = null;
									}
								}});
						}
					}
					else if (mCalDay == 6)
					{
						mIsCanClick = false;
						// `prepack[0]` tells whether the week's title audio is bundled as a raw
						// resource or must be read as an mp3 from the download directory.
						if (GlobalData.gPackInfo[mCalCno-1].getPrepack()[0] == 1)
						{
							int resid = XHZ.getRawResourceIdByName(mainActivity, "w"+ mCalCno +"_voice_pic_title");
							XHZ.playEffect(mainActivity, resid, new MediaPlayer.OnCompletionListener() 
							{
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									mainActivity.replacePasterActivity(mCalCno, 0);
									exitLayout();
									if(bgmPlayer != null){
										bgmPlayer.stop();
										bgmPlayer.release();
										bgmPlayer = null;
									}
								}});
						}
						else
						{
							String path = XHZ.DEVICE_SAVE_DIR + "andw"+ mCalCno +"/w"+ mCalCno +"_voice_pic_title.mp3";
							mSoundPlayer = XHZ.playEffect(mainActivity, mSoundPlayer, path);
							mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
							{
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									mainActivity.replacePasterActivity(mCalCno, 0);
									exitLayout();
									if(bgmPlayer != null){
										bgmPlayer.stop();
										bgmPlayer.release();
										bgmPlayer = null;
									}
								}
							});
						}
					}
				}
				else if (res == 3)
				{
					mIsCanClick = false;
					exitLayout();
					mainActivity.replaceParentCourseActivity(mCalCno);
				}
				else if (res == 2)
				{
					new CzPurchaseView(mainActivity, HomeLayout.this);
				}
			}
			else if (v.getTag() == "TAG_CAL_ICON_WORDS")
			{
				// The word list uses the week's day-1 state, so a locked or undownloaded week
				// sends the user to purchase or download instead.
				int res = checkCnoState(mCalCno, 1);
				//Add word list Activity..
				if (res == 1)
				{
					mIsCanClick = false;
					exitLayout();
					mainActivity.replaceWordListActivity(mCalCno);
				}
				else if (res == 3)
				{
					mIsCanClick = false;
					exitLayout();
					mainActivity.replaceParentCourseActivity(mCalCno);
				}
				else if (res == 2)
				{
					new CzPurchaseView(mainActivity, HomeLayout.this);
				}
			}
		}

	}
	
	//私有方法
		
	void setCalendarItem(int cno, int day, boolean changeCno)
	{
		ImageView imgv = (ImageView) findViewWithTag("TAG_CAL_BG");
		if (imgv != null)
		{
			XHZ.changeImageView(mainActivity, XHZ.getRawResourceIdByName(mainActivity, "w"+ cno +"title_preview_day"+ day), imgv);
		}
		else
		{
			imgv = XHZ.addImageView(mainActivity, "TAG_CAL_BG", XHZ.getRawResourceIdByName(mainActivity, "w"+ cno +"title_preview_day"+ day),
				this, 176, 156, false);
		}
		// The background fade-in controls `mIsCanClick`, so taps wait until the new day is fully
		// shown.
		XHZ.doAnimator(mainActivity, imgv, XHZ.ANIM_FADE_IN, 1000, new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mIsCanClick = false;
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				mIsCanClick = true;
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		
		//title 
		String tag = "TAG_CAL_TITLE_TXT";
		XHZ.removeViewByTag(this, tag);
		ImageView view = (ImageView) findViewWithTag(tag);
		{
			int resId = XHZ.getRawResourceIdByName(mainActivity, "w"+ cno +"title_title_day"+ day);
			imgv = XHZ.addImageView(mainActivity, tag, resId, this, 550, 128, true);
		}
		XHZ.doAnimator(mainActivity, imgv, XHZ.ANIM_FADE_IN, 1000, null);
		//title end
		
		//icon 
		if (changeCno){
			for (int i = 0; i < 7; i++)
			{
				if (i < 6){
					//Title icon
					tag = "TAG_CAL_ICON_D"+ (i+1);
					imgv = (ImageView) findViewWithTag(tag);					
					int resId = XHZ.getRawResourceIdByName(mainActivity, "w"+ cno +"title_icon_day"+ (i+1));
					if (imgv != null)
						XHZ.changeImageView(mainActivity, resId, imgv);
					else{
						// Day icons are laid out 89 px apart from x = 170, so day 6 (i = 5) sits
						// at x = 615.
						imgv  = XHZ.addImageView(mainActivity, tag, resId, this, 170+i*89, 577, false);
						imgv.setOnClickListener(new OnBtnClick());
					}
				}else if (i == 6){
					//Words icon
					tag = "TAG_CAL_ICON_WORDS";
					imgv = (ImageView) findViewWithTag(tag);
					if (imgv == null){
						imgv = XHZ.addImageView(mainActivity, tag, XHZ.getRawResourceIdByName(mainActivity, "icon_words"), this, 708, 583, false);
						imgv.setOnClickListener(new OnBtnClick());
					}					
				}
				XHZ.doAnimator(mainActivity, imgv, XHZ.ANIM_FADE_IN, 1000, null);
			}	
			//"第"
			tag = "TAG_CAL_TITLE_DI";
			XHZ.removeViewByTag(this, tag);
			ImageView imgv1 = (ImageView) findViewWithTag(tag);
			if (imgv1 == null)
				XHZ.addImageView(mainActivity, tag, R.raw.h_di, this, 195, 125, false);
			//"周"
			tag = "TAG_CAL_TITLE_ZHOU";
			XHZ.removeViewByTag(this, tag);
			ImageView imgv2 = (ImageView) findViewWithTag(tag);
			if (imgv2 == null)
				XHZ.addImageView(mainActivity, tag, R.raw.h_zhou, this, 265, 110, false);
			//周数字
			XHZ.removeViewByTag(this, "TAG_CAL_TITLE_NUM_0");
			// Only the tags for digits 0 and 1 are removed, which covers week numbers of up to two
			// digits.
			XHZ.removeViewByTag(this, "TAG_CAL_TITLE_NUM_1");
			String cnoStr = String.valueOf(cno);
			Point size = new Point(0,0);
			for (int c=0; c<cnoStr.length(); c++)
			{
				tag = "TAG_CAL_TITLE_NUM_"+ c;
				{
					String subStr = String.valueOf(cnoStr.charAt(c));
					subStr = "h_num_"+ subStr;
					int resId = XHZ.getRawResourceIdByName(mainActivity, subStr);
					// A single digit sits at x = 236. With two digits the first goes at 226 and
					// the second at 226 plus the first digit's image width, each digit 2 px higher
					// than the one before.
					if (cnoStr.length() == 1){
						XHZ.addImageView(mainActivity, tag, resId, this, 236, 115, false);				
					}else{
						XHZ.addImageView(mainActivity, tag, resId, this, size.x+226, 116-c*2, false);
						size = XHZ.getPicSize(mainActivity, subStr, null);
					}
				}
			}
		}
		
		//ICON 框
		tag = "TAG_CAL_ICON_FRAME";
		view = (ImageView) findViewWithTag(tag);
		if (view == null)
			XHZ.addImageView(mainActivity, tag, R.raw.h_frame_calendar, this, 155, 558, false);
		
		//播放按钮
		tag = "TAG_CAL_BTN_PLAY";
		{
			String fn1 = null;
			String fn2 = null;
			XHZ.removeViewByTag(this, tag);
			// Result 1 gives the play button, 2 the lock button and 3 the download button.
			int res = checkCnoState(cno, day);
			if ( res == 1 )
			{
				//播放按钮
				fn1 = "btn_playmv_1";
				fn2 = "btn_playmv_2";			
			}
			else if (res == 2)
			{
				//上锁按钮
				fn1 = "btn_lock_1";
				fn2 = "btn_lock_2";
			}
			else if (res == 3)
			{
				//下载按钮
				fn1 = "btn_download_1";
				fn2 = "btn_download_2";
			}
			int resid1 = XHZ.getRawResourceIdByName(mainActivity, fn1);
			int resid2 = XHZ.getRawResourceIdByName(mainActivity, fn2);
			
			ImageView imgv1 = XHZ.addImageViewButton(mainActivity, tag, resid1, resid2, this, 500, 358, true);
			imgv1.setOnClickListener(new OnBtnClick());
		}
	}
	
	//比较进度 1：播放按钮 2锁 3下载按钮
	int checkCnoState(int cno, int day)
	{
		// Day 6 is checked against day 1's entry, so it shares `prepack[0]` with the first day.
		if (day >= 6)
			day = 1;

		int res = 0;
		// A free pack plays when its day is bundled, or when its downloadable item has state 3;
		// otherwise it offers a download. A paid pack is locked at state 1, plays at state 3, and
		// offers a download in any other state. The result stays 0 when `isfree` is neither 0 nor
		// 1.
		if (GlobalData.gPackInfo[cno-1].getIsfree() == 1) 
		{
			//免费包
			if (GlobalData.gPackInfo[cno-1].getPrepack()[day-1] == 1){
				//已预置-播放按钮
				res = 1;	
			}
			else if(GlobalData.gPackInfo[cno-1].getPrepack()[day-1] == 0){
				//未预置，视下载状态而定
				if (GlobalData.gItemData[cno-1].getState() == 3){
					//播放按钮
					res = 1;
				}else{
					//下载按钮
					res = 3;
				}
			}
		}
		else if (GlobalData.gPackInfo[cno-1].getIsfree() == 0) 
		{
			//非免费包
			if (GlobalData.gItemData[cno-1].getState() == 1){
				//上锁按钮
				res = 2;
			}
			else if (GlobalData.gItemData[cno-1].getState() == 3){
				//已下载
				//播放按钮
				res = 1;			
			}else{
				//下载按钮
				res = 3;
			}
		}
		return res;
	}
	
	//Home Video Background Methods
	
	//HomeBackground video.
    void checkHomeVideoTimePoint() 
    {
    	// Re-posted from `HomeVideoRunnable.run`, so the position check repeats every 200 ms until
    	// `exitLayout` removes it.
    	mVideoHandler.postDelayed(mHomeBgRunnable, 200);
    }
    
    class VideoPlayError implements MediaPlayer.OnErrorListener
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled after the layout exits and the activity
			// finishes.
			Toast.makeText(mainActivity, "视频有点播不下去-_-! 请重新尝试！", Toast.LENGTH_LONG).show();
			exitLayout();
            mainActivity.finish();
			return true;
		}	
	}
   	
    class HomeVideoRunnable implements Runnable 
    {
        public void run() 
        {
        	 // Once playback reaches 30 s it jumps back to 10 s, looping the 10–30 s part of the
        	 // video.
        	 if (mVideoView != null && mVideoView.isPlaying() && mVideoView.getCurrentPosition() >= 1000*30){
        		mVideoView.seekTo(1000*10);
        	 }
        	 checkHomeVideoTimePoint(); 
        }
    };
    
    //更新界面UI
    
    public void updateCalendarItem()
    {
    	// Sends the refresh to `uiHandler` so it runs on the thread that handler is bound to, not
    	// the caller's thread.
    	uiHandler.sendEmptyMessage(1);
    }
    
    Handler uiHandler = new Handler(){
    	public void handleMessage(Message msg) 
    	{
    		// Passes `false` so only the background, title, frame and play button are redrawn; the
    		// buy button is then removed.
    		setCalendarItem(mCalCno, mCalDay, false);
    		//UI 刷新
    		XHZ.removeViewByTag(HomeLayout.this, "TAG_BTN_BUY");
    	};
    };

}
