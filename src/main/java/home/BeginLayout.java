/*
 * Plays a bundled intro video full-screen, then hands over to a HomeLayout. The constructor loads
 * shared settings and data and sizes the view. The first resumeLayout builds and adds the video
 * view; every resume after that restarts it. Pause and exit pause or stop playback. Both finishing
 * and failing playback replace this layout with a HomeLayout and then exit this one.
 */
package home;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lanbedor.xhzjcmi.R;

import com.BaseLayout;
import com.FullScreenVideo;
import com.FullScreenVideoAdapter;
import com.GlobalTools;
import com.XHZ;

@SuppressLint("NewApi")
public class BeginLayout extends BaseLayout
{

	boolean mIsOnCreate = true;
	MainActivity mainActivity;
	FullScreenVideo mVideoView;
	
	public BeginLayout(MainActivity cx)
	{
		super(cx);
		XHZ.setCommonParams(cx);
		GlobalTools.loadData(cx);
		mIsOnCreate = true;
		mainActivity = cx;
		
		// Scales a 1024x768 base size by the device factors; for example, a width factor of 0.5
		// gives a 512-pixel width.
		setLayoutParams(new RelativeLayout.LayoutParams((int)(1024 * XHZ.DEV_SCALE_W),(int)(768 * XHZ.DEV_SCALE_H)));
	}

	void setItems()
	{
		Uri videoPath = Uri.parse("android.resource://" + mainActivity.getPackageName()	+
				"/" + R.raw.lanbedor_mv);
		
		FullScreenVideoAdapter videoAdapter = new FullScreenVideoAdapter();
		mVideoView = videoAdapter.createVideoView(mainActivity,
												  videoPath,
						               			  0,
						               			  false,
						               			  new VideoPlayComplete(),
						               			  new VideoPlayError());
		
		// The adapter may return null; every later method checks for this before touching the
		// view.
		if(mVideoView != null)
			addView(mVideoView);
	}
	
	@Override
	public void resumeLayout() {
		
		// Runs setItems only once, so repeated resumes don't add a second video view.
		if(mIsOnCreate)
		{
			mIsOnCreate = false;
			setItems();
		}
		
		if(mVideoView != null)
		{
			mVideoView.start();
		}
		
		super.resumeLayout();
	}

	@Override
	public void pauseLayout() {
		
		if(mVideoView != null && mVideoView.isPlaying())
		{
			mVideoView.pause(false);
		}
		
		super.pauseLayout();
	}

	@Override
	public void exitLayout() {
		if(mVideoView != null)
		{
			mVideoView.stopPlayback();
		}
		super.exitLayout();
	}

	class VideoPlayError implements MediaPlayer.OnErrorListener
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			
			Toast.makeText(mainActivity, "视频有点播不下去 -_-!", Toast.LENGTH_LONG).show();
			mainActivity.replaceLayout(new HomeLayout(mainActivity, HomeLayout.CREATE_TYPE_REPLACE, 1, 1));
			exitLayout();
			
			// Returning true marks the error as handled, so MediaPlayer won't also call the
			// completion listener and build a second HomeLayout.
			return true;
		}
		
	}
	
	class VideoPlayComplete implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp) {
			mainActivity.replaceLayout(new HomeLayout(mainActivity, HomeLayout.CREATE_TYPE_REPLACE, 1, 1));
			exitLayout();
		}
		
	}
}
