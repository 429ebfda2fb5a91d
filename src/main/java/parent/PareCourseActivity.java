/*
 * Shows a course-detail screen: a course list across the top, with the selected course's intro,
 * six icons and a status control drawn below it, and it drives the course downloads. The selected
 * item's status (1 to 5) in GlobalData.gItemData decides which control setMidItem draws. A
 * 3-second Timer starts queued downloads and, off the UI thread, asks updateItemHandler to redraw
 * or refresh the progress. onPause saves every item through mDao and stops the timer, and onResume
 * restarts it. The static HomeLayout.isGoToActivity flag tells onPause whether to keep the
 * background music playing.
 */
package parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zentera.CDownloader;
import zentera.CItemDataDao;

import cn.lanbedor.xhzjcmi.R;

import com.GlobalData;
import com.XHZ;

import home.HomeLayout;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class PareCourseActivity extends Activity {

	Activity context;
	RelativeLayout rLayout;
	PareCourseListLayout mCourseList;
	
	Timer mDLTimer;
	/**
	 * Zero-based index into GlobalData.gItemData of the course shown below the list; the course
	 * number used elsewhere is this value plus one.
	 */
	int mMidItemIndex = 0;
	CItemDataDao mDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		rLayout = new RelativeLayout(context);
		// The root layout is sized to a 1024x768 design canvas scaled by the device factors; the
		// fixed coordinates used below (such as 512, the centre) assume that canvas.
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) (1024.0f*XHZ.DEV_SCALE_W), (int) (768.0f*XHZ.DEV_SCALE_H)));
		setContentView(rLayout);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//record that no other activity is being opened, so the background music may be paused when this one pauses
		if(HomeLayout.bgmPlayer != null){
			HomeLayout.isGoToActivity = false;
		}
		
		Intent in = getIntent();
		int cno = in.getIntExtra("goCourseNo", 1);
		// The extra is a one-based course number; with no extra it defaults to 1, so index 0 is
		// shown.
		mMidItemIndex = cno -1;
		mDao = new CItemDataDao(context);
		
		XHZ.addImageView(context, R.raw.p_set_bg, rLayout, 0, 0, false);
		// The list reports a new selection back through listHandler.
		mCourseList = new PareCourseListLayout(context, listHandler,cno);
		rLayout.addView(mCourseList);
		
		ImageView btn = XHZ.addImageViewButton(context, "TAG_BTN_GOHOME", "btn_left_1", "btn_left_2", rLayout, 30, 30, false);
		btn.setOnClickListener(new OnBtnClick());
		
		setMidItem();
		super.onCreate(savedInstanceState);
	}
	
	//course list selection Handler
	Handler listHandler = new Handler(){
		// A what of 1 carries the chosen one-based course number in arg1; clearing isMoveAction
		// afterwards lets the button clicks and timer refreshes resume.
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				int cno = msg.arg1;
				mMidItemIndex = cno - 1;
				setMidItem();
				mCourseList.isMoveAction = false;
			}
		}
	};
	
	Handler updateItemHandler = new Handler(){
		// A what of 1 rebuilds the whole status area; a what of 2 only redraws the progress bar
		// and label for a downloading item, and is sent on every timer tick.
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				setMidItem();
			}else if(msg.what == 2){
				final int MID_Y = 500;
				if(rLayout.findViewWithTag("TAG_MID_ITEM_DOWNLOAD") != null){
					XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_DOWNLOAD");
				}
				
				if(rLayout.findViewWithTag("TAG_MID_ITEM_PRG_BG") == null){
					XHZ.addImageView(context, "TAG_MID_ITEM_PRG_BG", "pare_course_process2", rLayout, 512, MID_Y, true);
				}
				
				XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_PRG_PERCENT");
				XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_PRG");
				int percent =GlobalData.gItemData[mMidItemIndex].getPercent();
				
				System.out.println((mMidItemIndex +1)+":"+percent + " %");
				// Skipped at 0% because Bitmap.createBitmap rejects a width of 0; the bar
				// background alone then shows an empty bar.
				if(percent != 0){
					ImageView prgImg = XHZ.addImageView(context, "TAG_MID_ITEM_PRG", "pare_course_process1", rLayout, 512, MID_Y, true);
					BitmapDrawable bitmapD = (BitmapDrawable)prgImg.getDrawable();
					Bitmap bitmap = bitmapD.getBitmap();
					//crop the progress bar image to the downloaded percentage
					Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, (int)(bitmap.getWidth()*((float)percent/100.0f)), bitmap.getHeight());
					prgImg.setImageBitmap(bmp);
				}
				// At 100% a centered message replaces the speed label. Below 100%, speed is shown
				// only when this course is the one currently downloading.
				if(percent == 100){
					XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", "正在解析文件", false, rLayout, 512-75, MID_Y-40, 150, 30, 20, Color.BLACK);
				}else{
					if(GlobalData.gCurDownloadCNo == (mMidItemIndex +1)){
						if(GlobalData.gDownloadSpeed >= 500){
							// Rounds to two decimals: a speed of 1536 gives 1536/1024*100 = 150,
							// then 1.5, shown as "1.5 MB/S"; a speed of 300 is shown as "300
							// KB/S".
							float mb = (Math.round((float)GlobalData.gDownloadSpeed/1024.0f*100))/100.0f;
							XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", percent+"% "+mb+" MB/S", false, rLayout, 512+78, MID_Y-14, 150, 30, 20, Color.BLACK);
						}else{
							XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", percent+"% "+GlobalData.gDownloadSpeed+" KB/S", false, rLayout, 512+78, MID_Y-14, 150, 30, 20, Color.BLACK);
						}
					}
				}
			}
		};
	};
	
	@Override
	public void onBackPressed() {
		//record that another activity is being opened, so the background music keeps playing
		if(HomeLayout.bgmPlayer != null){
			// Set before leaving, so onPause sees it and leaves the background music playing.
			HomeLayout.isGoToActivity = true;
		}
		context.startActivity(new Intent(context, PareHomeActivity.class));
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		// Restarted on every resume because onPause cancels and discards the timer.
		setDLTimerRunning();
		if(HomeLayout.bgmPlayer != null && !HomeLayout.bgmPlayer.isPlaying()){
			HomeLayout.bgmPlayer.start();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Saves before the timer is cancelled, so each item's current status and progress are
		// written to the database.
		saveData();
		if(mDLTimer != null){
			mDLTimer.cancel();
			mDLTimer = null;
		}
		
		if(HomeLayout.bgmPlayer != null && !HomeLayout.isGoToActivity){
			HomeLayout.bgmPlayer.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(rLayout != null){
			rLayout.removeAllViews();
			rLayout = null;
		}
		super.onDestroy();
	}
	
	//OnClick
	class OnBtnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clicks are ignored while the course list is scrolling or animating, so an action
			// cannot hit a course that is just changing.
			if(!mCourseList.isMove && !mCourseList.isMoveAction){
				if(v.getTag() == "TAG_BTN_GOHOME"){
					//record that another activity is being opened, so the background music keeps playing
					if(HomeLayout.bgmPlayer != null){
						HomeLayout.isGoToActivity = true;
					}
					context.startActivity(new Intent(context, PareHomeActivity.class));
					finish();
				}else if(v.getTag() == "TAG_MID_ITEM_BUY"){
					// The buy action sets every course, not just the shown one, to status 2
					// (downloadable) and saves each.
					for(int i = 0;i < GlobalData.gMaxCNum;i++){
						GlobalData.gItemData[i].setState(2);
						mDao.update(GlobalData.gItemData[i]);
					}
					setMidItem();
				}else if(v.getTag() == "TAG_MID_ITEM_DOWNLOAD"){
					// Status 5 only queues the course; the next timer tick starts the actual
					// download.
					GlobalData.gItemData[mMidItemIndex].setState(5);
					mDao.update(GlobalData.gItemData[mMidItemIndex]);
					setMidItem();
				}else if(v.getTag() == "TAG_MID_CLEAR"){
					// The status goes back to 2 first, so the download button returns at once
					// while the files are deleted on a background thread.
					GlobalData.gItemData[mMidItemIndex].setState(2);
					mDao.update(GlobalData.gItemData[mMidItemIndex]);
					setMidItem();
					//do in thread
					final String desPath = XHZ.DEVICE_SAVE_DIR+GlobalData.gItemDownloadFile[mMidItemIndex];
					new Thread(){
						@Override
						public void run() {
							// Deletes the device path with the ".zip" part and everything after it
							// removed, as split returns the text before the first match.
							XHZ.deleteExistFileInDeviceRelativePath(desPath.split(".zip")[0], true);
							super.run();
						};
					}.start();
					
				}
			}
		}
	}
	
	//functions
	void saveData(){
		for(int i = 0;i < GlobalData.gMaxCNum;i++){
			mDao.update(GlobalData.gItemData[i]);
		}
	}
	
	/**
	 * Rebuilds the status area for mMidItemIndex from scratch. Every tagged view is removed first,
	 * so repeated calls never stack duplicates. The rLayout check keeps calls that arrive after
	 * onDestroy from drawing.
	 */
	void setMidItem(){
		if(rLayout != null){
			int cno = mMidItemIndex +1;
			
			final int MID_Y = 500;
			final int MID_ICON_FRAME_Y = 670;
			final int MID_ICON_Y = (MID_ICON_FRAME_Y-2);
			final int MID_INTRO_Y = (MID_Y+68);
			
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_BUY");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_DOWNLOAD");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_DOWNLOADED");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_PRG_BG");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_PRG");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ITEM_PRG_PERCENT");
			XHZ.removeViewByTag(rLayout, "TAG_MID_CLEAR");
			XHZ.removeViewByTag(rLayout, "TAG_MID_INTRO");
			XHZ.removeViewByTag(rLayout, "TAG_MID_FRAME");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_1");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_2");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_3");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_4");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_5");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_6");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_7");
			XHZ.removeViewByTag(rLayout, "TAG_MID_ICON_8");
			
			// Image resources are chosen by course number: for course 3 these are "w3title_2" to
			// "w3title_8".
			XHZ.addImageView(context, "TAG_MID_INTRO", "w"+cno+"title_2", rLayout, 512, MID_INTRO_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_1", "w"+cno+"title_3", rLayout, 180, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_2", "w"+cno+"title_4", rLayout, 314, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_3", "w"+cno+"title_5", rLayout, 447, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_4", "w"+cno+"title_6", rLayout, 581, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_5", "w"+cno+"title_7", rLayout, 715, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_ICON_6", "w"+cno+"title_8", rLayout, 846, MID_ICON_Y, true);
			XHZ.addImageView(context, "TAG_MID_FRAME", "pare_frame_btm", rLayout, 512, MID_ICON_FRAME_Y, true);
			
//进行生成,如果在下载当前章节根据下载进度决定生成进度
			if(GlobalData.gItemData[mMidItemIndex].getState() == 1){
				//nothing is shown for state 1
			}else if(GlobalData.gItemData[mMidItemIndex].getState() == 2){
				// Status 2 means downloadable: a download button is shown, and tapping it queues
				// the course.
				ImageView imgv = XHZ.addImageViewButton(context, "TAG_MID_ITEM_DOWNLOAD", "pare_btn_download_1", "pare_btn_download_2", rLayout, 512, MID_Y, true);
				imgv.setOnClickListener(new OnBtnClick());
			}else if(GlobalData.gItemData[mMidItemIndex].getState() == 3){
				// Status 3 means downloaded: a tag and a clear button are shown, and the clear
				// button deletes the files.
				XHZ.addImageView(context, "TAG_MID_ITEM_DOWNLOADED", "pare_tag_downloaded", rLayout, 512, MID_Y, true);
				ImageView imgv = XHZ.addImageViewButton(context, "TAG_MID_CLEAR", "pare_btn_clear_1", "pare_btn_clear_2", rLayout, 512-114, MID_Y, true);
				imgv.setOnClickListener(new OnBtnClick());
			}else if(GlobalData.gItemData[mMidItemIndex].getState() == 4){
				// Status 4 means downloading: the bar and label are drawn the same way as in
				// updateItemHandler's what 2 branch.
				XHZ.addImageView(context, "TAG_MID_ITEM_PRG_BG", "pare_course_process2", rLayout, 512, MID_Y, true);
				int percent =GlobalData.gItemData[mMidItemIndex].getPercent();
				if(GlobalData.gCurDownloadCNo == (mMidItemIndex +1)){
					if(GlobalData.gDownloadSpeed >= 500){
						float mb = (Math.round((float)GlobalData.gDownloadSpeed/1024.0f*100))/100.0f;
						XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", percent+"% "+mb+" MB/S", false, rLayout, 512+78, MID_Y-14, 150, 30, 20, Color.BLACK);
					}else{
						XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", percent+"% "+GlobalData.gDownloadSpeed+" KB/S", false, rLayout, 512+78, MID_Y-14, 150, 30, 20, Color.BLACK);
					}
				}
				
				if(percent != 0){
					ImageView prgImg = XHZ.addImageView(context, "TAG_MID_ITEM_PRG", "pare_course_process1", rLayout, 512, MID_Y, true);
					BitmapDrawable bitmapD = (BitmapDrawable)prgImg.getDrawable();
					Bitmap bitmap = bitmapD.getBitmap();
					//crop the progress bar image to the downloaded percentage
					Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, (int)(bitmap.getWidth()*((float)percent/100.0f)), bitmap.getHeight());
					prgImg.setImageBitmap(bmp);
				}
			}else if(GlobalData.gItemData[mMidItemIndex].getState() == 5){
				// Status 5 means queued: an empty bar with a fixed "0%" label is shown until the
				// download starts.
				XHZ.addImageView(context, "TAG_MID_ITEM_PRG_BG", "pare_course_process2", rLayout, 512, MID_Y, true);
				int progress = 0;
				XHZ.addTextViewByCenter(context, "TAG_MID_ITEM_PRG_PERCENT", progress+"%", false, rLayout, 512+78, MID_Y-14, 150, 30, 20, Color.BLACK);
			}
		}
	}
	
	/**
	 * Cancels any timer left running before creating a new one, so only one task ever ticks. The
	 * task first runs at once and then every 3000 ms on the Timer's own thread.
	 */
	private void setDLTimerRunning(){
		if(mDLTimer != null){
			mDLTimer.cancel();
		}
		mDLTimer = new Timer();
		mDLTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				//start the first week waiting to download when no download runs
				for(int i = 0;i < GlobalData.gMaxCNum && !XHZ.dlDownloading;i++){
					if(GlobalData.gItemData[i].getState() == 5){
						XHZ.dlDownloading = true;
						try {
							new CDownloader(context, mDao).download(XHZ.DOWNLOAD_SERVER_ROOT + GlobalData.gItemDownloadFile[i], XHZ.DEVICE_SAVE_DIR + GlobalData.gItemDownloadFile[i], i + 1);
						} catch (Exception e) {
							// If starting the download throws, the flag is cleared and the course
							// goes back to status 2 and is saved, so it is not retried on every
							// tick and the user can queue it again.
							XHZ.dlDownloading = false;
							GlobalData.gItemData[i].setState(2);
							mDao.update(GlobalData.gItemData[i]);
							XHZ.showAToast(context, "第"+ (i + 1) + "课下载失败 请重新下载", false);
						}
					}
				}
				// Views are never touched from this thread; redraws go to updateItemHandler on the
				// main thread. They are skipped while the list is moving.
				if(!mCourseList.isMoveAction){
					for(int i = 0;i < GlobalData.gMaxCNum;i++){
						if(i == mMidItemIndex){
							if(GlobalData.gItemData[i].getState() == 1){
								//nothing to refresh for state 1
							}else if(GlobalData.gItemData[i].getState() == 2){
								// For statuses 2, 3 and 5, a redraw is requested only when the
								// matching view is missing, meaning the status changed since the
								// last draw. Status 4 is refreshed on every tick to move the bar.
								if(rLayout.findViewWithTag("TAG_MID_ITEM_DOWNLOAD") == null){
									//do in handler
									updateItemHandler.sendEmptyMessage(1);
								}
							}else if(GlobalData.gItemData[i].getState() == 3){
								if(rLayout.findViewWithTag("TAG_MID_ITEM_DOWNLOADED") == null){
									updateItemHandler.sendEmptyMessage(1);
								}
							}else if(GlobalData.gItemData[i].getState() == 4){
								updateItemHandler.sendEmptyMessage(2);
							}else if(GlobalData.gItemData[i].getState() == 5){
								if(rLayout.findViewWithTag("TAG_MID_ITEM_PRG_BG") == null){
									updateItemHandler.sendEmptyMessage(1);
								}
							}
							break;
						}
					}
				}
			}
		},0,3000);
	}
}
