/*
 * A View that plays an animated GIF, read either from a raw resource or from a file path, and
 * draws its current frame stretched into a 600 by 600 area scaled by the device factors. Each
 * constructor decodes the bytes into a Movie, places the view at the scaled left and top, adds
 * itself to rootView and starts the clock through startOnFirst. onDraw picks a frame time from the
 * elapsed uptime and calls invalidate, so the view keeps redrawing while it is shown.
 */
package wordlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.XHZ;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint({ "ViewConstructor", "DrawAllocation" })
public class BitmapGifView extends View {
	Movie mMovie=null;
	long mStartMs;
	int mBeforeFrame=0;
	int mAfterFrame=-1;

	public BitmapGifView(Context context, int resid,int left,int top,ViewGroup rootView) {
		super(context);
		mMovie = null;
		try {
			InputStream mInputStream=context.getResources().openRawResource(resid);
			byte[] byteStream=streamToBytes(mInputStream);
			mMovie = Movie.decodeByteArray(byteStream, 0, byteStream.length);
			mInputStream.close();
		} catch (Exception e) {
			// A failed decode leaves mMovie null, and the view is still added but onDraw draws
			// nothing.
			XHZ.showAToast(context, "无法读取GIF文件", false);
			System.out.println("GIF外存文件读取错误");
			e.printStackTrace();
		}
		// Left 100 with a width factor of 1.5 places the view at x 150.
		setX(left*XHZ.DEV_SCALE_W);
		setY(top*XHZ.DEV_SCALE_H);
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.addView(this, rl);
		startOnFirst();
	}
	
	public BitmapGifView(Context context, String path,int left,int top,ViewGroup rootView) {
		super(context);
		mMovie = null;
		//这里的path应为外存中GIF文件的路径
		   try{
		    FileInputStream stream =new FileInputStream(path);   
		    try {   
		     //读取这个流  
		     byte[] byteStream=streamToBytes(stream);  
		     mMovie = Movie.decodeByteArray(byteStream, 0, byteStream.length);  
		      
		    } finally {       
		     stream.close();
		    }   
		   }catch (IOException e) {
				XHZ.showAToast(context, "无法读取GIF文件", false);
				System.out.println("GIF外存文件读取错误");
				e.printStackTrace();
			}  
		setX(left*XHZ.DEV_SCALE_W);
		setY(top*XHZ.DEV_SCALE_H);
		RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.addView(this, rl);
		startOnFirst();
	}
	
	/**
	 * 从头开始播放
	 */
	public void startOnFirst() {
		if (mMovie != null) {
			mBeforeFrame = 0;
			mAfterFrame = -1;
			mStartMs = SystemClock.uptimeMillis();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			return;
		}
		int dur=mMovie.duration();
		int w=mMovie.width();
		int h=mMovie.height();
		if (mMovie != null && dur != 0) {
			long now = SystemClock.uptimeMillis();
			//播放至哪一帧
			int relTime = (int) ((now - mStartMs) % dur);
			//mBeforeFrame、mAfterFrame记录前后两次的帧时间
			if(mBeforeFrame>mAfterFrame){
				mAfterFrame=mBeforeFrame;
				mBeforeFrame=relTime;
			}else{
				mBeforeFrame=mAfterFrame;
				relTime=mAfterFrame;
			}
			mMovie.setTime(relTime);
			Bitmap movieBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			Canvas movieCanvas=new Canvas(movieBitmap);
			mMovie.draw(movieCanvas, 0, 0);
			Rect originalR=new Rect(0, 0, w, h);
			Rect newRect=new Rect(0, 0, (int)(600*XHZ.DEV_SCALE_W), (int)(600*XHZ.DEV_SCALE_H));
			canvas.drawBitmap(movieBitmap,originalR,newRect,null);
			
			// Requesting another draw from inside onDraw keeps the animation running without a
			// timer.
			invalidate();
			super.onDraw(canvas);
		}
	}
    private byte[] streamToBytes(InputStream is) {  
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);  
        byte[] buffer = new byte[1024];  
        int len;  
        try {  
            // Reads in 1024-byte chunks until read returns -1; on an IOException the bytes read so
            // far are returned.
            while ((len = is.read(buffer)) >= 0) {  
                os.write(buffer, 0, len);  
            }  
        } catch (java.io.IOException e) {  
            e.printStackTrace();  
        }  
        return os.toByteArray();  
    }  
}
