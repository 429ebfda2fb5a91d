/*
 * Runs the "learn new characters" part of a lesson on a shared full-screen video. setData parses
 * the course text lines in CourseLayout.wordINITexture into per-character data and the teaching
 * start and end times. doView then seeks the video and starts a polling loop. VideoRunnable,
 * reposted on mHandler after each run, is a state machine over mStep, mStep2 and mStep3. It first
 * pauses at each character to show its card, hints it with a scale animation and phrase, then
 * reviews every card, and finally waits for a button. onBtnClick advances that machine, and once
 * the video passes the teaching end the parent switches to CStoryLayout.
 */
package course;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.BaseLayout;
import com.FullScreenVideo;
import com.GlobalData;
import com.XHZ;

/**
 * 认识新字
 *
 */
public class CTeachLayout extends BaseLayout {
	FullScreenVideo mVideoView;		// 视频对象
	Handler mHandler;
	Runnable mRunnable = null;		// 延时后激活持续时间检查
	/**
	 * Read every time the runnable is posted, so assigning it sets the next poll interval: 200
	 * while following the video, 3000 between card steps, 1650 between reviews, 10000 during the
	 * end sound.
	 */
	long mRunnableDelayMs = 0;		// 延时后激活持续时间检查
	MediaPlayer mSoundPlayer = null;	// 音效
	CharInfo mCharInfo;
	Point[] mCharCenterPt;				// 汉字卡的中心点坐标
	String[] mCharTag;					// 汉字卡的Tag
	Context context;					// 上下文环境
	int mTeachBeginMs, mTeachEndMs;		// 教学部分开始与结束的毫秒数
	int mStep;						// 1：第一次阅读，2：第二次阅读，3：教学结束动画
	/**
	 * In steps 1 and 2 this is the 1-based index of the current character. In step 3 it is a
	 * sub-state: 1 shows the buttons, 2 waits, 3 plays to the end, and 0 means finished.
	 */
	int mStep2;
	/**
	 * Sub-step for one character in the first reading: 1 waits for its time point, 2 hints it, 3
	 * resumes the video.
	 */
	int mStep3;
	int mWeekNo, mCourseNo;				// 当前周次与课次
	/**
	 * When 1, sounds come from raw resources; otherwise they come from files under
	 * XHZ.DEVICE_SAVE_DIR.
	 */
	int mPrepack;						// 表明周次整包是否下载
	
	class CharInfo {
		int charCount;					// 字的个数
		int[]	charNo;					// 字的编号
		String[] charMp3FN;					// 单字mp3
		TimePoint[] charShowMs;		// 每个字的开始播放时间点
		String[] phraseMp3FN;				// 单个短句mp3
		String[] teachChar;				// 教学汉字
	}
	
	/**
	 * Converts seconds to milliseconds by truncation, e.g. 2.5 s becomes 2500.
	 */
	class TimePoint {
		int beginMs, endMs;		// 毫秒
		public TimePoint(float bs, float es) {
			beginMs = (int)(bs*1000);
			endMs = (int)(es*1000);
		}
	}
	
	/** 构造函数 */
	public CTeachLayout(Context con, FullScreenVideo videoView, Handler handler, int weekNo, int courseNo) {
		super(con);
		
		mWeekNo = weekNo;
		mCourseNo = courseNo;		
		// Week and course numbers are 1-based, hence the -1 when indexing the pack info.
		mPrepack = GlobalData.gPackInfo[mWeekNo-1].getPrepack()[mCourseNo-1];
		
		context = con;
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mVideoView = videoView;
		mHandler = handler;
		mRunnable = new VideoRunnable();
		mStep = 1;
		mStep2 = 1;
		mStep3 = 1;
		
		mCharInfo = new CharInfo();
		loadData();			// 加载数据
		// On failure the constructor returns before positions, tags and doView are set up, so no
		// video starts and no polling begins.
		if (setData() == false) {
			XHZ.showAToast(con, "文件缺失 請刪除本課重新下載", false);
			return;
		}
		
		// 汉字的中心点坐标，随字的数量而动态变化
		mCharCenterPt = new Point[mCharInfo.charCount];
		// Positions exist only for 5, 6 or 7 characters; in each layout the first card sits at x
		// 49 and the last at x 870, all at y 52.
		int charPtY = 52;
		if (mCharInfo.charCount == 5) {
			mCharCenterPt[0] = new Point(49, charPtY);
			mCharCenterPt[1] = new Point(252, charPtY);
			mCharCenterPt[2] = new Point(453, charPtY);
			mCharCenterPt[3] = new Point(663, charPtY);
			mCharCenterPt[4] = new Point(870, charPtY);
		}
		else if (mCharInfo.charCount == 6) {
			mCharCenterPt[0] = new Point(49, charPtY);
			mCharCenterPt[1] = new Point(211, charPtY);
			mCharCenterPt[2] = new Point(376, charPtY);
			mCharCenterPt[3] = new Point(540, charPtY);
			mCharCenterPt[4] = new Point(705, charPtY);
			mCharCenterPt[5] = new Point(870, charPtY);
		}
		else if (mCharInfo.charCount == 7) {
			mCharCenterPt[0] = new Point(49, charPtY);
			mCharCenterPt[1] = new Point(184, charPtY);
			mCharCenterPt[2] = new Point(322, charPtY);
			mCharCenterPt[3] = new Point(457, charPtY);
			mCharCenterPt[4] = new Point(595, charPtY);
			mCharCenterPt[5] = new Point(732, charPtY);
			mCharCenterPt[6] = new Point(870, charPtY);
		}
		mCharTag = new String[mCharInfo.charCount];
		for (int i=0 ; i<mCharInfo.charCount ; i++) {
			// Tags let later steps find each card view again through findViewWithTag.
			mCharTag[i] = "TAG_CHAR_" + i;
		}
		
		doView();
	}
	
	/** 加载数据 */
	void loadData() {
		
	}

	/** 设置数据 */
	boolean setData() {
		// Makes four passes over the same lines: count characters, read their fields, read their
		// time points, and read the teaching range. It returns false when the lines are missing or
		// no character lines are found.
		boolean res = true;
		int i, j;
		boolean startAdd;
		startAdd = false;
		int charNum = 0;
		
		String[] wordIniInfo = CourseLayout.wordINITexture;
		if (wordIniInfo == null)
		{
			return !res;
		}
		// 汉字个数
		for (i = 0; i < wordIniInfo.length; i++) {
			// The character section runs from a line starting with '@' to one starting with '$';
			// every line containing '=' inside it counts as one character.
			if (wordIniInfo[i].substring(0, 1).equals("@")) {
				startAdd = true;
			}
			if (startAdd) {
				if (wordIniInfo[i].substring(0, 1).equals("$")) {
					break;
				}
				System.out.println("txt[" + i + "]" + wordIniInfo[i]);
				if (wordIniInfo[i].contains("=")) {
					charNum++;
				}
			}
		}
		System.out.println("char count = " + charNum);
		if (charNum == 0) {
			return !res;
		}
		mCharInfo.charCount = charNum;
		mCharInfo.charNo = new int[mCharInfo.charCount];
		mCharInfo.charMp3FN = new String[mCharInfo.charCount];
		mCharInfo.charShowMs = new TimePoint[mCharInfo.charCount];
		mCharInfo.phraseMp3FN = new String[mCharInfo.charCount];
		mCharInfo.teachChar = new String[mCharInfo.charCount];
		// 教学汉字
		j = 0;
		startAdd = false;
		for (i = 0; i < wordIniInfo.length; i++) {
			if (wordIniInfo[i].substring(0, 1).equals("@")) {
				startAdd = true;
			}
			if (startAdd) {
				// 以$开始，说明节结束
				if (wordIniInfo[i].substring(0, 1).equals("$")) {
					break;
				}
				// Only lines that also contain "汉字" are filled in, in order. After the '=' the
				// fields split on '|', and the line needs at least eight of them: field 0 is the
				// number, 1 the character, 3 the single-character sound and 7 the phrase sound.
				if (wordIniInfo[i].contains("=") && wordIniInfo[i].contains("汉字")) {
					// 0:字的编号 1:教字 3:单字mp3 7:短句mp3
					String[] charStrs = wordIniInfo[i].split("=")[1].split("\\|");
					mCharInfo.charNo[j] = Integer.valueOf(charStrs[0]);
					mCharInfo.teachChar[j] = new String(charStrs[1]);
					mCharInfo.charMp3FN[j] = new String(charStrs[3]);
					mCharInfo.phraseMp3FN[j] = new String(charStrs[7]);
					// 记录已浏览
					XHZ.setIntValueByKey(context, "KEY_WORD_LREAN_" +mCharInfo.charNo[j], 1);
					j++;
				}
			}
		}
		
		// 每个字的开始时间
		j = 0;
		startAdd = false;
		for (i = 0; i < wordIniInfo.length; i++) {
			// Time points come from the section between '%' and '^'. The first field is in
			// seconds, and lines beyond charNum are ignored.
			if (wordIniInfo[i].substring(0, 1).equals("%")) {
				startAdd = true;
			}
			if (startAdd) {
				// 以^开始，说明节结束
				if (wordIniInfo[i].substring(0, 1).equals("^")) {
					break;
				}
				if (wordIniInfo[i].contains("=")) {
					if (j < charNum) {
						String[] charStrs = wordIniInfo[i].split("=")[1].split("\\|");
						mCharInfo.charShowMs[j] = new TimePoint(Float.valueOf(charStrs[0]), 0);
						j++;
					}
				}
			}
		}
		
		// 教学部分开始与结束的时间
		j = 0;
		startAdd = false;
		for (i = 0; i < wordIniInfo.length; i++) {
			if (wordIniInfo[i].substring(0, 1).equals("$")) {
				startAdd = true;
			}
			if (startAdd) {
				// 以%开始，说明节结束
				if (wordIniInfo[i].substring(0, 1).equals("%")) {
					break;
				}
				
				if (wordIniInfo[i].contains("=")) {
					// 教学开始结束
					if (j == 11) {
						String[] teachStrs = wordIniInfo[i].split("=")[1].split("\\|");
						mTeachBeginMs = (int)(Float.valueOf(teachStrs[0])*1000);
						mTeachEndMs = (int)(Float.valueOf(teachStrs[1])*1000);
					}
					j++;
				}
			}
		}
		return res;
	}
	
	/** 生成视图 */
	void doView() {
		// 启动视频
		mVideoView.setStartMilliSec(mTeachBeginMs);	// 开始时间
		// Seek to the start of teaching and play; the first position check runs 200 ms later.
		mVideoView.seekTo(mTeachBeginMs);	// 开始时间
		mVideoView.start();
		mRunnableDelayMs = 200;
		checkVideoTimePoint();
		
		// The skip button is added only in test-course mode.
		if(XHZ.TEST_TYPE == XHZ.TEST_COURSE)
		{
			ImageView ivNext = XHZ.addImageViewButton(context, "TAG_TEST", "btn_right_1", "btn_right_2", this, 974, 250, true);
			ivNext.setOnClickListener(new onBtnClick());
		}
	}
	
	// 延迟检查间定时器
	void checkVideoTimePoint() {
		// This is the single place the runnable is posted. Each run ends by calling it again, so
		// polling continues until exitLayout clears the handler or run returns early.
		mHandler.postDelayed(mRunnable, mRunnableDelayMs);
	}
	
	/** 
	 * 创建新汉字卡并播放发音
	 */
	void showNewCharCard() {		
		// Places a 116x116 red card with text size 86 at the centre point of character mStep2-1.
		XHZ.addTextViewByCenter(context, mCharTag[mStep2-1], mCharInfo.teachChar[mStep2-1],
				true, this, mCharCenterPt[mStep2-1].x, mCharCenterPt[mStep2-1].y,
				116, 116, 86, Color.RED);
		
		// 整包已下载时播放内置发音
		if (mPrepack == 1) {
			XHZ.playEffect(context, XHZ.getRawResourceIdByName(context, mCharInfo.charMp3FN[mStep2-1]));
		}
		else {
			// The reused player is given a path such as DEVICE_SAVE_DIR + "andw3/" + name + ".mp3"
			// for week 3.
			mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR+"andw"+mWeekNo+"/"+mCharInfo.charMp3FN[mStep2-1]+".mp3");	
		}
		System.out.println("创建文字"+mStep2);
	}
		
	/** 提醒汉字 */
	void HintNewCharCard() {
		Message msg = new Message();
		msg.obj = findViewWithTag(mCharTag[mStep2-1]);
		// The animation is run through goCharActionHandler instead of being started directly here.
		goCharActionHandler.sendMessage(msg);
		
		if (mPrepack == 1) {
			XHZ.playEffect(context, XHZ.getRawResourceIdByName(context, mCharInfo.phraseMp3FN[mStep2-1]));
		}
		else {
			mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR+"andw"+mWeekNo+"/"+mCharInfo.phraseMp3FN[mStep2-1]+".mp3");
		}
		System.out.println("提醒文字"+mStep2);
	}
	
	/** 汉字缩放动作 */
	Handler goCharActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			View view = (View)msg.obj;
			// Scales the card up to 2x over 200 ms, then back to 1x over another 200 ms, 400 ms in
			// total.
			AnimatorSet as = new AnimatorSet();
			AnimatorSet as1 = new AnimatorSet();
			AnimatorSet as2 = new AnimatorSet();
			ObjectAnimator oa1 = ObjectAnimator.ofFloat(view, "scaleX", 2f);
			ObjectAnimator oa2 = ObjectAnimator.ofFloat(view, "scaleY", 2f);
			as1.playTogether(oa1, oa2);
			as1.setDuration(200);
			ObjectAnimator oa3 = ObjectAnimator.ofFloat(view, "scaleX", 1f);
			ObjectAnimator oa4 = ObjectAnimator.ofFloat(view, "scaleY", 1f);
			as2.playTogether(oa3, oa4);
			as2.setDuration(200);
			as.playSequentially(as1, as2);
			as.start();
		}
	};
	
	/** 复习汉字 */
	void showReviewCharCard() {
		Message msg = new Message();
		msg.obj = findViewWithTag(mCharTag[mStep2-1]);
		goCharActionHandler.sendMessage(msg);
		
		if (mPrepack == 1) {
			XHZ.playEffect(context, XHZ.getRawResourceIdByName(context, mCharInfo.charMp3FN[mStep2-1]));
		}
		else {
			mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR+"andw"+mWeekNo+"/"+mCharInfo.charMp3FN[mStep2-1]+".mp3");
		}
		System.out.println("复习文字"+mStep2);
	}
	
	/** 定时函数，定时检查视频当前位置，到达时间点时进行相应处理 */
	class VideoRunnable implements Runnable {
		@Override
		public void run() {
			// While the banner is shown, polling continues but no state advances, so the lesson
			// stays frozen in place.
			if (((CourseLayout)getParent()).getIsBannerShow()) {
				mHandler.postDelayed(mRunnable, mRunnableDelayMs);
				return;
			}
			if (mVideoView != null) {
				// 第一次阅读汉字
				if (mStep == 1) {
					
					// 浏览字
					if (mStep2 <= mCharInfo.charCount) {
						// 浏览时间点
						if (mStep3 == 1) {
							// With 200 ms polling, the video pauses once it reaches this
							// character's time. The card appears, the hint follows 3 s later, and
							// 3 s after that the video resumes with the next character.
							int ckPt = mCharInfo.charShowMs[mStep2-1].beginMs;
							if (mVideoView.getCurrentPosition() >= ckPt) {
								// 暂停视频
								mVideoView.pause(true);
								// 创建新字卡
								showNewCharCard();
								mRunnableDelayMs = 3000;				
								mStep3++;
							}
						}
						else if (mStep3 == 2) {
							// 提醒汉字
							HintNewCharCard();
							mRunnableDelayMs = 3000;
							mStep3++;
						}
						else if (mStep3 == 3) {
							// 启动视频
							mStep2++;
							mStep3 = 1;
							mRunnableDelayMs = 200;
							mVideoView.start();
							System.out.println("下一个字");
						}
					}
					else {
						// After the last character the video resumes, and the second reading
						// reviews one card every 1650 ms without checking the video position.
						System.out.println("第二次阅读");
						// 开始第二次阅读
						mStep = 2;
						mStep2 = 1;
						mVideoView.start();
						mRunnableDelayMs = 1650;
					}					
				} 
				// 第二次阅读汉字
				else if (mStep == 2) {
					// 复习汉字
					if (mStep2 <= mCharInfo.charCount) {
						showReviewCharCard();
						mStep2++;
					}
					else {
						mVideoView.pause(true);
						// 教学结束，进入动画提示结束
						mStep = 3;
						mStep2 = 1;
						
						mRunnableDelayMs = 10000;
						// The 10000 ms delay already queued still runs. The completion listener
						// posts an extra 200 ms check, so the end screen can appear as soon as the
						// sound finishes.
						mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, "wordend1"));
						mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
								mRunnableDelayMs = 200;
								checkVideoTimePoint();
							}
						});

						
					}
				}
				// 教学结束动画
				else if (mStep == 3) {
					if (mStep2 == 1) {
						System.out.println("教学结束:" + mVideoView.getCurrentPosition());
						mStep2 = 2;
						
						ImageView ivXuehui = XHZ.addImageViewButton(context, "TAG_XUEHUI", "btn_xuehui1", "btn_xuehui2", CTeachLayout.this, 737, 323, true);
						ImageView ivMiaohong = XHZ.addImageViewButton(context, "TAG_MIAOHONG", "btn_miaohong1", "btn_miaohong2", CTeachLayout.this, 282, 323, true);
						
						ivXuehui.setOnClickListener(new onBtnClick());
						ivMiaohong.setOnClickListener(new onBtnClick());
					}
					// 等待按钮点击
					else if (mStep2 == 2) {
						
					}
					// 学会后继续视频，教学部分播完后进入故事
					else if (mStep2 == 3) {
						// After "learned" is pressed, polling continues until the teaching end
						// time. Then callbacks are cleared and the parent swaps in the story
						// layout, and the return skips reposting.
						if (mVideoView.getCurrentPosition() >= mTeachEndMs)
						{
							mStep2 = 0;
							exitLayout();
							((CourseLayout) getParent()).goNext(new CStoryLayout(context,mVideoView, mHandler,mWeekNo, mCourseNo));
							return;
						}
					}
					else if (mStep2 == 4) {
					}
				}
			}
			// 每隔n毫秒检查一下当前时间
			checkVideoTimePoint();
		}
	}
	
	/** 按钮点击监听：测试跳过、学会、描红 */
	class onBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 未到到时间点的中断教学
			if (v.getTag() == "TAG_TEST") {
				if (((CourseLayout)getParent()).getIsBannerShow()) {
					return;
				}
				// Skipping jumps to the teaching end and enters the same end state as a normal
				// finish; it is ignored once step 3 has been reached.
				if (mStep != 3) {// 进入教学结束提示界面
					mVideoView.seekTo(mTeachEndMs);
					mVideoView.pause(true);
					mStep = 3; // 教学结束动画
					mStep2 = 1;
					mRunnableDelayMs = 10000;
					mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, "wordend1"));
					mSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							mRunnableDelayMs = 200;
							checkVideoTimePoint();
						}
					});
				}
			}
			// The "learned" and tracing buttons are ignored while the banner is shown; a test
			// click also reaches here but matches neither tag.
			if (!((CourseLayout)getParent()).getIsBannerShow()) {
				// 学会了
				if (v.getTag() == "TAG_XUEHUI") {
					// Setting 3 makes the poll wait for the teaching end; both buttons are removed
					// so they cannot be pressed twice.
					mStep2 = 3;
					mVideoView.start();
					
					XHZ.removeViewByTag(CTeachLayout.this, "TAG_XUEHUI");
					XHZ.removeViewByTag(CTeachLayout.this, "TAG_MIAOHONG");
				}
				// 发音描红
				else if (v.getTag() == "TAG_MIAOHONG") {
					((CourseLayout)getParent()).setRedDrawView(0, mCharInfo.charNo[0], mCharInfo.charNo, true);
				}
			}
		}
	}
	
	/**
	 * 退出布局
	 */
	@Override
	public void exitLayout() {
		// Removes every pending post on the shared mHandler, not only this layout's runnable.
		mHandler.removeCallbacksAndMessages(null);
		mRunnable = null;
	}
}
