/*
 * Builds the parents' centre home screen on a 1024 by 768 design layout scaled by XHZ.DEV_SCALE_W
 * and DEV_SCALE_H: a WebView loading a remote page, a background image, and a row of tagged
 * buttons with text images below them. OnBtnClick starts the matching activity and finishes this
 * one. Background music in HomeLayout.bgmPlayer is shared between screens: every navigation sets
 * HomeLayout.isGoToActivity first so onPause leaves the music playing, and onCreate clears the
 * flag so other pauses stop it.
 */
package parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.XHZ;

import home.HomeLayout;
import home.MainActivity;

/* 父母中心 页面*/
public class PareHomeActivity extends Activity {
	Activity context;
	RelativeLayout rLayout;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		rLayout = new RelativeLayout(context);
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)(1024 * XHZ.DEV_SCALE_W), (int) (768 * XHZ.DEV_SCALE_H)));
		setContentView(rLayout);
		// Cleared on arrival so that a later pause not caused by in-app navigation stops the
		// music.
		if(HomeLayout.bgmPlayer != null)
			HomeLayout.isGoToActivity = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float w_scale = (float)dm.widthPixels / 1024; //1024标准屏宽
		WebView web = new WebView(context);
		//支持js
		web.getSettings().setJavaScriptEnabled(true);
		//页面内跳转
		web.setWebViewClient(new MyWebViewClient());
		// Initial zoom is in percent: a 2048-pixel-wide screen gives w_scale 2.0 and an initial
		// scale of 200.
		int scalep = (int)(w_scale * 100);
		web.setInitialScale(scalep);//自适应
		XHZ.adjustViewLayoutWithWH(web, 117, 39, 800.0f, 560.0f, false);
		//加载url
		web.loadUrl("http://iap.app-maker.example/android/hdandroid.htm");
		rLayout.addView(web);
		//背景
		XHZ.addImageView(context, R.raw.p_h_bg, rLayout, 0, 0, false);
		ImageView btn;
		//返回
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOHOME", "btn_left_1", "btn_left_2", rLayout, 30, 30, false);
		btn.setOnClickListener(new OnBtnClick());
		//活动
		btn = XHZ.addImageViewButton(context, null, "p_btn_hd_1", "p_btn_hd_2", rLayout, 170, 654, true);
		btn.setOnClickListener(new OnBtnClick());
		//管理
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOGL", "p_btn_gl_1", "p_btn_gl_2", rLayout, 341, 654, true);
		btn.setOnClickListener(new OnBtnClick());
		//设置
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOSET", "p_btn_set_1", "p_btn_set_2", rLayout, 512, 654, true);
		btn.setOnClickListener(new OnBtnClick());
		//推荐
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOTJ", "p_btn_tj_1", "p_btn_tj_2", rLayout, 683, 654, true);
		btn.setOnClickListener(new OnBtnClick());
		//微博
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOWB", "p_btn_wb_1", "p_btn_wb_2", rLayout, 853, 654, true);
		btn.setOnClickListener(new OnBtnClick());
		XHZ.addImageView(context, R.raw.p_h_txt_hd, rLayout, 170, 738, true);
		XHZ.addImageView(context, R.raw.p_h_txt_manage, rLayout, 341, 738, true);
		XHZ.addImageView(context, R.raw.p_h_txt_set, rLayout, 512, 738, true);
		XHZ.addImageView(context, R.raw.p_h_txt_tj, rLayout, 683, 738, true);
		XHZ.addImageView(context, R.raw.p_h_txt_wb, rLayout, 853, 738, true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Restarts the shared music if it is not playing when this screen returns.
		if(HomeLayout.bgmPlayer != null)
    		if(!HomeLayout.bgmPlayer.isPlaying()){
    			HomeLayout.bgmPlayer.start();
    		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		if(HomeLayout.bgmPlayer != null)
    		if(!HomeLayout.isGoToActivity){
    			HomeLayout.bgmPlayer.pause();
    		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		rLayout.removeAllViews();
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Marks the move as in-app so the music continues, then returns to MainActivity with
		// GO_TYPE_HOME.
		if(HomeLayout.bgmPlayer != null)
			HomeLayout.isGoToActivity = true;
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);
		context.startActivity(intent);
		finish();
		super.onBackPressed();
	}
	
	class MyWebViewClient extends WebViewClient {  
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        // Links open inside this WebView; returning true tells it the load is handled here.
	        view.loadUrl(url);  
	        return true;  
	    }  
	}  
	
	//按钮处理事件
	class OnBtnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Each branch flags in-app navigation before starting the next screen, then finishes
			// this one so it is not left behind.
			if(v.getTag() == "TAG_BTN_GOHOME"){//返回主页
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);
				context.startActivity(intent);
				finish();
			}else if(v.getTag() == "TAG_BTN_GOGL"){//启动课程管理
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				context.startActivity(new Intent(context,PareCourseActivity.class));
				finish();
			}else if(v.getTag() == "TAG_BTN_GOSET"){//启动设置
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				context.startActivity(new Intent(context,PareSetActivity.class));
				finish();
			}else if(v.getTag() == "TAG_BTN_GOTJ"){//启动推荐页面
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				context.startActivity(new Intent(context,PareRecommendActivity.class));
				finish();
			}else if(v.getTag() == "TAG_BTN_GOWB"){//启动微博页面
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				context.startActivity(new Intent(context,PareWeiboActivity.class));
				finish();
			}
		}
	}
}
