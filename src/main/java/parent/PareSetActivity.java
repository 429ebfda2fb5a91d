/*
 * Shows a settings screen of image buttons for four integer options (play mode, degree,
 * wrong-answer sound and answer prompt), laid out on a 1024x768 design canvas scaled by
 * XHZ.DEV_SCALE_W and XHZ.DEV_SCALE_H. onCreate reads the four values through loadData, then
 * setSetButton draws the buttons. Each click in OnBtnClick that changes a field calls setSetButton
 * again, which removes the tagged views and re-adds them with images that match the new values.
 * onPause writes all four back through saveData. The background music player in HomeLayout is
 * shared with other screens, and HomeLayout.isGoToActivity tells onPause whether to keep it
 * playing.
 */
package parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.GlobalData;
import com.XHZ;

import home.HomeLayout;

public class PareSetActivity extends Activity {
	Activity context;
	RelativeLayout rLayout;

	//settings loaded from and saved to preferences
	int degree;
	/**
	 * setSetButton recognises playmode, degree and prompt as 0 or 1 and wrong as 0, 1 or 2.
	 */
	int playmode;
	int wrong;
	int prompt;
	
	/**
	 * Tags let setSetButton find and remove the previous buttons before redrawing, and OnBtnClick
	 * compares v.getTag() against these same constants.
	 */
	final String TAG_BTN_ALL="tba";
	final String TAG_BTN_ONE="tbo";
	final String TAG_BTN_JUNIOR="tbj";
	final String TAG_BTN_SENIOR="tbs";
	
	final String TAG_BTN_WRONG_1="tbw1";
	final String TAG_BTN_WRONG_2="tbw2";
	final String TAG_BTN_WRONG_3="tbw3";
	
	final String TAG_BTN_P_OPEN="tbpo";
	final String TAG_BTN_P_CLOSE="tbpc";
	
	/**
	 * Caption tags mark the text image drawn only under the currently chosen option of a row.
	 */
	final String TAG_TXT_ALL="tta";
	final String TAG_TXT_ONE="tto";
	final String TAG_TXT_JUNIOR="ttj";
	final String TAG_TXT_SENIOR="tts";
	final String TAG_TXT_WRONG="ttw";
	final String TAG_TXT_PROMPT="ttp";
	String mSerVersion=null;
	String mLocalVersion=null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		rLayout=new RelativeLayout(context);
		// The root layout is the 1024x768 design size multiplied by the device scale factors, so
		// the hard-coded coordinates below are in design units.
		rLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) (1024f*XHZ.DEV_SCALE_W),(int) (768f*XHZ.DEV_SCALE_H)));
		setContentView(rLayout);
		
		//1.Config
		if(HomeLayout.bgmPlayer!=null){HomeLayout.isGoToActivity=false;}
		
		// Must run before setSetButton, because the button images are chosen from these fields.
		loadData();
		
		//2.set bg
		XHZ.addImageView(context, R.raw.p_set_bg, rLayout, 0, 0, false);
		
		//3.add btn
		setSetButton();
		
		// The home button uses a literal tag string that OnBtnClick matches directly.
		ImageView btn=XHZ.addImageViewButton(context, "TAG_BTN_GOHOME", "btn_left_1", "btn_left_2", rLayout, 30, 30, false);
		btn.setOnClickListener(new OnBtnClick());
		
		//4.add txt
		XHZ.addImageView(context, R.raw.p_set_txt_1, rLayout, 223, 142, true);
		XHZ.addImageView(context, R.raw.p_set_txt_2, rLayout, 223, 308, true);
		XHZ.addImageView(context, R.raw.p_set_txt_3, rLayout, 223, 478, true);
		XHZ.addImageView(context, R.raw.p_set_txt_4, rLayout, 223, 644, true);
		
		super.onCreate(savedInstanceState);
	}
	
	public void onBackPressed(){
		// Setting the flag stops this activity's onPause from pausing the music while
		// PareHomeActivity takes over.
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
		// Saving on every pause keeps the choices whether the screen is left by the home button,
		// back or the system.
		saveData();
		if(HomeLayout.bgmPlayer!=null){
			// onCreate resets the flag to false, so only a pause that is not a move to another
			// screen of the app pauses the music.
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
	
	
	void loadData(){
		degree=XHZ.getIntValueByKey(context, GlobalData.KEY_EXAM_DEGREE);
		playmode=XHZ.getIntValueByKey(context, GlobalData.KEY_PLAY_MODE);
		wrong=XHZ.getIntValueByKey(context, GlobalData.KEY_WRONG_SOUND_NO);
		prompt=XHZ.getIntValueByKey(context, GlobalData.KEY_ANDSWER_PROMPT);
	}
	
	
	void saveData(){
		XHZ.setIntValueByKey(context, GlobalData.KEY_EXAM_DEGREE, degree);
		XHZ.setIntValueByKey(context, GlobalData.KEY_PLAY_MODE, playmode);
		XHZ.setIntValueByKey(context, GlobalData.KEY_WRONG_SOUND_NO, wrong);
		XHZ.setIntValueByKey(context, GlobalData.KEY_ANDSWER_PROMPT, prompt);
	}
	
	
	void setSetButton(){
		// The three name variables are reused for each row in turn.
		String name1=null,name2=null,name3=null;
		//remove old
		XHZ.removeViewByTag(rLayout, TAG_BTN_ALL);
		XHZ.removeViewByTag(rLayout, TAG_BTN_ONE);
		XHZ.removeViewByTag(rLayout, TAG_BTN_JUNIOR);
		XHZ.removeViewByTag(rLayout, TAG_BTN_SENIOR);
		XHZ.removeViewByTag(rLayout, TAG_BTN_WRONG_1);
		XHZ.removeViewByTag(rLayout, TAG_BTN_WRONG_2);
		XHZ.removeViewByTag(rLayout, TAG_BTN_WRONG_3);
		XHZ.removeViewByTag(rLayout, TAG_BTN_P_CLOSE);
		XHZ.removeViewByTag(rLayout, TAG_BTN_P_OPEN);
		XHZ.removeViewByTag(rLayout, TAG_TXT_ALL);
		XHZ.removeViewByTag(rLayout, TAG_TXT_ONE);
		XHZ.removeViewByTag(rLayout, TAG_TXT_JUNIOR);
		XHZ.removeViewByTag(rLayout, TAG_TXT_SENIOR);
		XHZ.removeViewByTag(rLayout, TAG_TXT_WRONG);
		//1.play mode
		if(playmode==0){
			name1="p_btn_set_all_1";
			name2="p_btn_set_one_2";
		}else if(playmode==1){
			name1="p_btn_set_all_2";
			name2="p_btn_set_one_1";
		}
		// For playmode 0 the left button gets p_btn_set_all_1 and the right p_btn_set_one_2; for
		// playmode 1 the suffixes swap, so the two buttons always show opposite images.
		ImageView imgv=XHZ.addImageView(context, TAG_BTN_ALL, name1, rLayout, 512.0f, 142.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		imgv=XHZ.addImageView(context, TAG_BTN_ONE, name2, rLayout, 787.0f, 142.0f, true);
		imgv.setOnClickListener(new OnBtnClick());		
		// The caption goes 60 units below the buttons (y 202) and under whichever option is
		// chosen.
		if(playmode==0){
			name1="p_set_txt_1_1";
			XHZ.addImageView(context, TAG_TXT_ALL, name1, rLayout, 542.0f, 202.0f, true);
		}else if(playmode==1){
			name1="p_set_txt_1_2";
			XHZ.addImageView(context, TAG_TXT_ONE, name1, rLayout, 806.0f, 202.0f, true);
		}
		//2.degree mode
		if(degree==0){
			name1="p_btn_set_primary_1";
			name2="p_btn_set_senior_2";
		}else if(degree==1){
			name1="p_btn_set_primary_2";
			name2="p_btn_set_senior_1";
		}
		// The degree row swaps the _1 and _2 images between its two buttons in the same way as the
		// play-mode row.
		imgv=XHZ.addImageView(context, TAG_BTN_JUNIOR, name1, rLayout, 512.0f, 309.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		imgv=XHZ.addImageView(context, TAG_BTN_SENIOR, name2, rLayout, 787.0f, 309.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		if(degree==0){
			name1="p_set_txt_2_1";
			XHZ.addImageView(context, TAG_TXT_JUNIOR, name1, rLayout, 510.0f, 367.0f, true);
		}else if(degree==1){
			name1="p_set_txt_2_2";
			XHZ.addImageView(context, TAG_TXT_SENIOR, name1, rLayout, 787.0f, 367.0f, true);
		}
		//3.wrong sound
		if(wrong==0){
			name1="btn_voice_22";
			name2="btn_voice_31";
			name3="btn_voice_41";
		}else if(wrong==1){
			name1="btn_voice_21";
			name2="btn_voice_32";
			name3="btn_voice_41";
		}else if(wrong==2){
			name1="btn_voice_21";
			name2="btn_voice_31";
			name3="btn_voice_42";
		}
		// The three sound buttons sit 200 units apart; the chosen index gets the _2 image and the
		// others _1, e.g. wrong==1 gives btn_voice_21, btn_voice_32 and btn_voice_41.
		imgv=XHZ.addImageView(context, TAG_BTN_WRONG_1, name1, rLayout, 430.0f, 478.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		imgv=XHZ.addImageView(context, TAG_BTN_WRONG_2, name2, rLayout, 630.0f, 478.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		imgv=XHZ.addImageView(context, TAG_BTN_WRONG_3, name3, rLayout, 830.0f, 478.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		//4.prompt mode
		if(prompt==0){
			name1="btn_s_k1";
			name2="btn_s_g2";
		}else if(prompt==1){
			name1="btn_s_k2";
			name2="btn_s_g1";
		}
		// prompt 0 gives btn_s_k1 and btn_s_g2, and prompt 1 swaps both suffixes.
		imgv=XHZ.addImageView(context, TAG_BTN_P_OPEN, name1, rLayout, 510.0f, 644.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		imgv=XHZ.addImageView(context, TAG_BTN_P_CLOSE, name2, rLayout, 787.0f, 644.0f, true);
		imgv.setOnClickListener(new OnBtnClick());
		
	}
	
	
	/**
	 * Returning true after loading the URL into the same view keeps link navigation inside this
	 * WebView.
	 */
	class MyWebViewClient extends WebViewClient {  
	      
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        view.loadUrl(url);
	        return true;  
	    }  
	}
	
	
	/**
	 * A tap on the option already selected changes nothing and skips the redraw. The wrong-sound
	 * buttons are the exception: they play their sample first on every tap.
	 */
	class OnBtnClick  implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.getTag()=="TAG_BTN_GOHOME"){//go to home
				if(HomeLayout.bgmPlayer!=null){HomeLayout.isGoToActivity=true;}	
				context.startActivity(new Intent(context,PareHomeActivity.class));
				// Finishing after starting the home screen removes this screen from the back
				// stack; onPause still runs and saves the values.
				PareSetActivity.this.finish();
			}else if(v.getTag()==TAG_BTN_ALL){
				if(playmode==1){
					playmode=0;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_ONE){
				if(playmode==0){
					playmode=1;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_JUNIOR){
				if(degree==1){
					degree=0;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_SENIOR){
				if(degree==0){
					degree=1;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_WRONG_1){
				// The sample plays even when this sound is already selected, so it can be
				// previewed.
				XHZ.playEffectByUniquePlayer(context, XHZ.getRawResourceIdByName(context, "wrong0"));
				if(wrong!=0){
					wrong=0;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_WRONG_2){
				XHZ.playEffectByUniquePlayer(context, XHZ.getRawResourceIdByName(context, "wrong1"));
				if(wrong!=1){
					wrong=1;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_WRONG_3){
				XHZ.playEffectByUniquePlayer(context, XHZ.getRawResourceIdByName(context, "wrong2"));
				if(wrong!=2){
					wrong=2;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_P_OPEN){
				if(prompt!=0){
					prompt=0;
					setSetButton();
				}
			}else if(v.getTag()==TAG_BTN_P_CLOSE){
				if(prompt!=1){
					prompt=1;
					setSetButton();
				}
			}
		}
	}
	
}
