/*
 * Plays a song segment of the shared full-screen video and then a second segment held in
 * mTomorrowMs, and finally pauses and hands control back to the parent CourseLayout through
 * gotPaster. setData reads both time ranges from the lines of CourseLayout.wordINITexture, and the
 * constructor then seeks to the song start and starts polling. A VideoRunnable reposts itself on
 * the shared Handler every 200 ms and uses mStep to track the phase. exitLayout stops the polling.
 * The parent view must be a CourseLayout, because the poller and the button cast getParent() to
 * it.
 */
package course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.BaseLayout;
import com.FullScreenVideo;
import com.XHZ;

@SuppressLint("ViewConstructor")
public class CSongLayout extends BaseLayout {
	Context context;
	FullScreenVideo mVideoView;
	Handler mHandler;
	Runnable mRunnable = null;
	/**
	 * Song bounds in video milliseconds, set by setData; reaching mSongEndMs switches playback to
	 * the mTomorrowMs segment.
	 */
	int mSongBeginMs = 0, mSongEndMs = 0;
	long mRunnableDelayMs = 0;

	/**
	 * Converts a begin/end pair in seconds to milliseconds by truncation; (12.5, 30.0) becomes
	 * 12500 and 30000.
	 */
	class TimePoint {
		int beginMs, endMs;
		public TimePoint(float beginS, float endS) {
			beginMs = (int)(beginS*1000);
			endMs = (int)(endS*1000);
		}
	}
	TimePoint mTomorrowMs;
	/**
	 * Playback phase: 1 while the song plays, 2 during the mTomorrowMs segment, 3 once finished.
	 */
	int mStep;
	int mDay, mCourse, mPrepack = 0;
	MediaPlayer mSoundPlayer = null;
	
	public CSongLayout(Context context, FullScreenVideo vv, Handler hh) {
		super(context);
		this.context = context;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		
		mVideoView = vv;
		mHandler = hh;
		mRunnable = new VideoRunnable();
		
		mStep = 1;
		if (!setData())
			XHZ.showAToast(context, "文件缺失 請刪除本課重新下載", false);
		else {
			mVideoView.seekTo(mSongBeginMs);
			mVideoView.start();
			// Poll interval of 200 ms, set before the first post so that post does not use the
			// initial 0.
			mRunnableDelayMs = 100*2;
			checkVideoTimePoint();

			if (XHZ.TEST_TYPE==XHZ.TEST_COURSE) {
				ImageView iv = XHZ.addImageViewButton(context, "TAG_TEST", "btn_right_1", "btn_right_2", this, 974, 250, true);
				iv.setOnClickListener(new onBtnClick());
			}
		}		
	}

	/**
	 * Returns false only when wordINITexture is null; otherwise it returns true even when no entry
	 * matched, and the times stay 0.
	 */
	boolean setData() {
		boolean success=false;
		boolean startAdd=false;
		String[] stringArray = CourseLayout.wordINITexture;
		if (stringArray!=null) {
			// the song's begin|end seconds are the 11th "=" entry of the "$" section
			int j=0;
			for (int i=0;i<stringArray.length;i++) {
				if (stringArray[i].substring(0,1).equals("$"))
					startAdd=true;
				if (startAdd) {
					if (stringArray[i].substring(0,1).equals("%"))
						break;
					if (stringArray[i].contains("=")) {
						switch(j) {
							case 10:
								// A value such as "12.5|30" yields 12500 and 30000 ms.
								String[] songStrs = stringArray[i].split("=")[1].split("\\|");
								mSongBeginMs = (int)(Float.valueOf(songStrs[0])*1000);
								mSongEndMs = (int)(Float.valueOf(songStrs[1])*1000);
								break;	
						}
						j++;
					}		
				}
			}

			startAdd=false;
			// Every "=" line from the "~" marker to the end of the array replaces mTomorrowMs, so
			// the last one wins; unlike the first loop, this one does not stop at "%".
			for (int i=0;i<stringArray.length;i++) {
				if (stringArray[i].substring(0,1).equals("~"))
					startAdd=true;
				if (startAdd) {
					if (stringArray[i].contains("="))
						mTomorrowMs=new TimePoint(Float.valueOf(stringArray[i].split("=")[1].split("\\|")[0]), Float.valueOf(stringArray[i].split("=")[1].split("\\|")[1]));
				}
			}
			success=true;
		}
		
		return success;
	}
	
	void checkVideoTimePoint() {
		mHandler.postDelayed(mRunnable, mRunnableDelayMs);
	}

	class VideoRunnable implements Runnable {
		@Override
		public void run() {
			// The do/while(false) lets each break skip the final reschedule; while a banner or the
			// home frame shows, the check is simply reposted.
			do {
				if (((CourseLayout)getParent()).getIsBannerShow()) {	
					mHandler.postDelayed(mRunnable, mRunnableDelayMs);
					break;
				}

				if (((CourseLayout)getParent()).getIsHomeFrameShow()) {		
					mHandler.postDelayed(mRunnable, mRunnableDelayMs);
					break;
				}
				
				System.out.println("check song");
				if (mVideoView!=null) {
					if (mStep==1) {
						if (mVideoView.getCurrentPosition()>=mSongEndMs) {
							mVideoView.seekTo(mTomorrowMs.beginMs);
							mVideoView.start();
							mStep=2;
						}
					}
					else if (mStep==2) {
						if (mVideoView.getCurrentPosition()>=mTomorrowMs.endMs) {
							mStep=3;
							// Final phase: stop video and polling, then let the parent continue;
							// the break avoids posting again.
							mVideoView.pause();
							exitLayout();
							((CourseLayout)getParent()).gotPaster();
							break;
						}
					}
				}
				checkVideoTimePoint();
			} while (false);
		}
	}

	@Override 
	public void exitLayout() {
		// Removes every pending callback and message on the shared Handler, not just this poller.
		mHandler.removeCallbacksAndMessages(null);
		mRunnable = null;
	}

	class onBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getTag()=="TAG_TEST") {
				if (!((CourseLayout)getParent()).getIsBannerShow()) {
					// Test shortcut in step 1: jumps to one second before the song end, so a later
					// poll switches segments.
					if (mStep==1)
						mVideoView.seekTo(mSongEndMs-1000);
				}
			}
		}		
	}
}
