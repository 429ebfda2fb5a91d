/*
 * Shows one fixed web page in a WebView, covered by a full-screen overlay image and a home button,
 * on the same scaled 1024x768 canvas. JavaScript is enabled, file downloads are handed to another
 * app through ACTION_VIEW, and clicked links stay inside the view. The back key and the home
 * button both go to PareHomeActivity and set HomeLayout.isGoToActivity so the shared music keeps
 * playing. onResume and onPause start and pause that player in the same way as the settings
 * screen.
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

public class PareWeiboActivity extends Activity {
	Activity context;
	RelativeLayout rLayout;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		rLayout=new RelativeLayout(context);
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) (1024*XHZ.DEV_SCALE_W),(int) (768*XHZ.DEV_SCALE_H)));
		setContentView(rLayout);
		
		//1.Config
		if(HomeLayout.bgmPlayer!=null){HomeLayout.isGoToActivity=false;}
				
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The screen width divided by the 1024-unit design width, e.g. 1280 px gives 1.25 and an
		// initial zoom of 125 percent.
		float w_scale=metric.widthPixels/1024f;
				
		WebView web=new WebView(context);
		
		web.getSettings().setJavaScriptEnabled(true);  //JavaScript is disabled by default
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Any download link is opened by whatever app handles ACTION_VIEW for that URI,
				// not saved by the WebView.
				Uri uri = Uri.parse(url);
				 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				 startActivity(intent);
				}
			});
		web.setWebViewClient(new MyWebViewClient()); // WebViewClient must be set BEFORE calling loadUrl!
		int scalep=(int) (100*w_scale);
		web.setInitialScale(scalep);
		
		// The page starts 108 units down, leaving the top strip for the overlay and the home
		// button.
		XHZ.adjustViewLayoutWithWH(web, 0, 108, 1024, 768, false);
		web.loadUrl("http://weibo.com/example_account");
		rLayout.addView(web);
		// Added after the WebView so the image is drawn above it; reversing the order would hide
		// the overlay behind the page.
		XHZ.addImageView(context, R.raw.pare_bgweibo, rLayout, 0, 0, false);
		ImageView btn=XHZ.addImageViewButton(context, "TAG_BTN_GOHOME", "btn_left_1", "btn_left_2", rLayout, 10, 10, false);
		btn.setOnClickListener(new OnBtnClick());
					
		super.onCreate(savedInstanceState);
	}
	public void onBackPressed(){
		if(HomeLayout.bgmPlayer!=null){HomeLayout.isGoToActivity=true;}
		context.startActivity(new Intent(context,PareHomeActivity.class));
		finish();
		super.onBackPressed();
	}
	
	protected void onResume(){
		if(HomeLayout.bgmPlayer!=null){
			if(!HomeLayout.bgmPlayer.isPlaying()){
				HomeLayout.bgmPlayer.start();
			}
		}
		super.onResume();
	}
		
	protected void onPause(){
		if(HomeLayout.bgmPlayer!=null){
			if(!HomeLayout.isGoToActivity){
				HomeLayout.bgmPlayer.pause();
			}
		}
		super.onPause();
	}
	
	protected void onDestroy(){
		rLayout.removeAllViews();
		super.onDestroy();
	}
	
	
	
	class MyWebViewClient extends WebViewClient {  
	      
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        view.loadUrl(url);
	        return true;  
	    }  
	}
	
	
	
	class OnBtnClick  implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Only the home button uses this listener, so this is the only tag checked.
			if(v.getTag()=="TAG_BTN_GOHOME"){//go to home
				if(HomeLayout.bgmPlayer!=null){HomeLayout.isGoToActivity=true;}	
				context.startActivity(new Intent(context,PareHomeActivity.class));
				PareWeiboActivity.this.finish();
			}
		}
	}
	
}
