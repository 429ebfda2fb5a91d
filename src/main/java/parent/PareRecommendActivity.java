/*
 * Shows the parents' recommendation page: a WebView loading a remote page under a background
 * image, plus a back button. Downloads started from the page are handed to the system as a view
 * intent, and ordinary links stay inside the WebView. Back, by key or button, returns to
 * PareHomeActivity, and the shared background music follows the same isGoToActivity rule as the
 * parents' home screen.
 */
package parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.XHZ;

import home.HomeLayout;

/* 父母中心推荐页面 */
public class PareRecommendActivity extends Activity {
	Activity context;
	RelativeLayout rLayout;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		rLayout = new RelativeLayout(context);
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int)(1024 * XHZ.DEV_SCALE_W), (int) (768 * XHZ.DEV_SCALE_H)));
		setContentView(rLayout);
		if(HomeLayout.bgmPlayer != null)
			HomeLayout.isGoToActivity = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float w_scale = (float)dm.widthPixels / 1024; //1024标准屏宽
		WebView web = new WebView(context);
		//支持js
		web.getSettings().setJavaScriptEnabled(true);
		//下载链接交给系统处理
		web.setDownloadListener(new DownloadListener(){ 
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,  
                    String mimetype, long contentLength) {  
                // The download URL is opened with ACTION_VIEW so another installed app handles it;
                // this activity downloads nothing itself.
                Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                startActivity(intent);  
            } 
        });
		//加载url
		web.loadUrl("http://iap.app-maker.example/recommend/android/andapp.htm");
		web.setWebViewClient(new MyWebViewClient());
		// Initial zoom in percent matches the screen width to the 1024 design width; a
		// 1280-pixel-wide screen gives 125.
		int scalep = (int)(w_scale * 100);
		web.setInitialScale(scalep);//自适应
		XHZ.adjustViewLayoutWithWH(web, 0, 108, 1024.0f, 768.0f, false);
		rLayout.addView(web);
		//背景
		XHZ.addImageView(context, R.raw.pare_bgweibo, rLayout, 0, 0, false);
		ImageView btn;
		//返回
		btn = XHZ.addImageViewButton(context, "TAG_BTN_GOHOME", "btn_left_1", "btn_left_2", rLayout, 10, 10, false);
		btn.setOnClickListener(new OnBtnClick());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		// Marked as in-app navigation so onPause keeps the music playing while returning to the
		// parents' home screen.
		if(HomeLayout.bgmPlayer != null)
			HomeLayout.isGoToActivity = true;
		context.startActivity(new Intent(context,PareHomeActivity.class));
		finish();
		super.onBackPressed();
	}
	
	class MyWebViewClient extends WebViewClient {  
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        view.loadUrl(url);  
	        return true;  
	    }  
	}  
	
	//按钮处理事件
	class OnBtnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The only tagged button here; it returns the same way as the back key.
			if(v.getTag() == "TAG_BTN_GOHOME"){//返回父母中心页面
				if(HomeLayout.bgmPlayer != null)
					HomeLayout.isGoToActivity = true;
				context.startActivity(new Intent(context,PareHomeActivity.class));
				finish();
			}
		}
	}
	
	
	@Override
	protected void onResume() {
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
}
