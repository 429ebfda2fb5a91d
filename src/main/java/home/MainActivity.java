/*
 * Runs the main screen as one activity that swaps full-screen BaseLayout views and keeps the one
 * on screen in mCurrView. onCreate picks the first layout from the launching intent. Later,
 * layouts switch through runLayout or replaceLayout, or hand off to another activity and close
 * this one. Lifecycle and back-key events go to mCurrView, so it must be set before any of them
 * arrive.
 */
package home;

import alipay.CzPurchaseView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.BaseLayout;
import com.FullScreenVideo;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import parent.PareCourseActivity;
import parent.PareHomeActivity;

import paster.Paster;

import updateapk.CzUpdateAPK;

import wordlist.WordListActivity;

public class MainActivity extends Activity {
	public final static int GO_TYPE_HOME = 1;

	/**
	 * The layout now shown; every lifecycle and back-key handler below calls into it.
	 */
	BaseLayout mCurrView;

	FullScreenVideo mVideoView;

	protected void onCreate(Bundle savedInstanceState) {
		
		XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true);
		XiaomiUpdateAgent.update(this);
		
        // 从服务器端获取新APK更新信息
		new CzUpdateAPK(this).checkUpdateApk();
		
		Intent it = getIntent();
		// GO_TYPE defaults to 0, so an intent without it opens BeginLayout; only GO_TYPE_HOME (1)
		// opens HomeLayout at the given course and day, each defaulting to 1.
		int goType = it.getIntExtra("GO_TYPE", 0);
		int goCno = it.getIntExtra("GO_CNO", 1);//返回到的相应课程
		int goCday = it.getIntExtra("GO_CDAY",1);//返回到的相应day
		
		if (goType == GO_TYPE_HOME) {

			runLayout(new HomeLayout(this,HomeLayout.CREATE_TYPE_RUN,goCno,goCday));
		} else {
			runLayout(new BeginLayout(this));
		}

		super.onCreate(savedInstanceState);
	}

	/********************* 切换窗口 *****************************/
	public void runLayout(BaseLayout startLayout) {
		setContentView(startLayout);

		mCurrView = startLayout;
	}

	/**
	 * Unlike runLayout, this clears the views of the layout being left, so mCurrView must already
	 * hold one.
	 */
	public void replaceLayout(BaseLayout newLayout) {

		setContentView(newLayout);

		mCurrView.removeAllViews(); // 删除当前的所有view

		mCurrView = newLayout;
	}

	
	public void replaceWordListActivity(int WeekNo)
	{
		Intent it = new Intent(this,WordListActivity.class);
		it.putExtra("WeekNo", WeekNo);
		startActivity(it);
		finish();
	}
	// 切换到用户首页面
	public void replaceParentActivity() {
		Intent it = new Intent(this, PareHomeActivity.class);
		startActivity(it);

		finish(); // 退出当前activity
	}

	// 切换到家长端学习课程
	public void replaceParentCourseActivity(int cno) {
		Intent it = new Intent(this, PareCourseActivity.class);
		it.putExtra("goCourseNo", cno);

		startActivity(it);

		finish(); // 退出当前activity
	}

	
	public void replacePasterActivity(int WeekNo,int NewPasterNo)
	{
		Intent it = new Intent(this,Paster.class);
		it.putExtra("WeekNo", WeekNo);
		it.putExtra("NewPasterNo", NewPasterNo);
		startActivity(it);
		
		finish();
	}
	
	
	
	
	
	/*********************** 手机事件 ****************************/
	@Override
	protected void onPause() {
		// While the purchase-processing flag is set, the layout pause hook and the page stats end
		// are skipped, matching onResume.
		if(CzPurchaseView.mMiPayProcessing){
			super.onPause();
		}
		else{
			mCurrView.pauseLayout();
			
			//call stats interface
			MiStatInterface.recordPageEnd();
			
			super.onPause();
		}
	}

	@Override
	protected void onResume() {
		if(CzPurchaseView.mMiPayProcessing){
			super.onResume();
		}
		else{
			mCurrView.resumeLayout();
			
			//call stats interface.
			MiStatInterface.recordPageStart(this, "主界面");
			
			super.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (mCurrView != null) {
			mCurrView.removeAllViews();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The default back handling is never called, so leaving the screen is up to the current
		// layout.
		mCurrView.backPressed();
	}
}
