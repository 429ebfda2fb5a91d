/*
 * Plays the story segment of the shared full-screen video and then replaces itself with a
 * CExamLayout for the same week and course. setData takes the story's begin and end from
 * CourseLayout.wordINITexture, and the constructor seeks there and starts a VideoRunnable that
 * polls every 200 ms on the shared Handler. Polling pauses while the parent CourseLayout shows a
 * banner or its home frame, and it stops through exitLayout once the end time is reached.
 */
package course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.BaseLayout;
import com.FullScreenVideo;
import com.XHZ;

@SuppressLint("ViewConstructor")
public class CStoryLayout extends BaseLayout {
	Context context;
	FullScreenVideo mVideoView;
	Handler mHandler;
	Runnable mRunnable = null;
	int mStoryBeginMs = 0, mStoryEndMs = 0;
	long mRunnableDelayMs = 0;
	/**
	 * Used only to build the CExamLayout that follows the story.
	 */
	int mWeekNo, mCourseNo;
	public CStoryLayout(Context context, FullScreenVideo vv, Handler hh, int weekno, int courseno) {
		super(context);
		mWeekNo = weekno;
		mCourseNo = courseno;
		this.context = context;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		
		mVideoView = vv;
		mHandler = hh;
		mRunnable = new VideoRunnable();
		
		if (!setData())
			XHZ.showAToast(context, "文件缺失 請刪除本課重新下載", false);
		else {
			mVideoView.seekTo(mStoryBeginMs);
			mVideoView.start();
			// Poll every 200 ms; set before the first post so the post does not use the initial 0.
			mRunnableDelayMs = 100*2;
			checkVideoTimePoint();

			if (XHZ.TEST_TYPE==XHZ.TEST_COURSE) {
				ImageView iv = XHZ.addImageViewButton(context, "TAG_TEST", "btn_right_1", "btn_right_2", this, 974, 250, true);
				iv.setOnClickListener(new onBtnClick());
			}
		}			
	}
	
	/**
	 * Returns false only when wordINITexture is null; it returns true at the first "%" line after
	 * "$", and also returns true when no such line exists.
	 */
	boolean setData() {
		boolean success=false;
		boolean startAdd=false;
		String[] stringArray = CourseLayout.wordINITexture;
		if (stringArray!=null) {
			// the story's begin|end seconds are the first "=" entry of the "$" section
			int j=0;
			for (int i=0;i<stringArray.length;i++) {
				if (stringArray[i].substring(0,1).equals("$"))
					startAdd=true;
				if (startAdd) {
					if (stringArray[i].substring(0,1).equals("%"))
						return true;
					if (stringArray[i].contains("=")) {
						switch(j) {
							case 0:
								// For example, "3|45.2" gives 3000 and 45200 ms.
								String[] storyStrs = stringArray[i].split("=")[1].split("\\|");
								mStoryBeginMs = (int)(Float.valueOf(storyStrs[0])*1000);
								mStoryEndMs = (int)(Float.valueOf(storyStrs[1])*1000);
								break;	
						}
						j++;
					}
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
			// Each break skips the reschedule at the bottom; the banner and home-frame cases
			// repost without checking the video.
			do {
				if (((CourseLayout)getParent()).getIsBannerShow()) {	
					mHandler.postDelayed(mRunnable, mRunnableDelayMs);
					break;
				}

				if (((CourseLayout)getParent()).getIsHomeFrameShow()) {		
					mHandler.postDelayed(mRunnable, mRunnableDelayMs);
					break;
				}
				
				System.out.println("check story");
				if (mVideoView!=null) {
					// Past the story end, polling is cancelled and the parent receives a new
					// CExamLayout that shares this video view and Handler.
					if (mVideoView.getCurrentPosition()>=mStoryEndMs) {						
						exitLayout();
						((CourseLayout)getParent()).goNext(new CExamLayout(context, mVideoView, mHandler, mWeekNo, mCourseNo));
						break;
					}
				}				
				checkVideoTimePoint();
			} while (false);
		}
	}

	class onBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getTag()=="TAG_TEST") {
				if (!((CourseLayout)getParent()).getIsBannerShow())
					mVideoView.seekTo(mStoryEndMs-1000);
			}
		}		
	}
	
	@Override 
	public void exitLayout() {
		// Clears all pending callbacks and messages on the shared Handler.
		mHandler.removeCallbacksAndMessages(null);
		mRunnable = null;
	}
}
