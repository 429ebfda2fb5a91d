/*
 * Loads bitmaps from raw resources on background threads, scales them by device factors and caches
 * them by key. loadBitmap returns a cached bitmap at once. Otherwise it returns null, starts a
 * thread that decodes through loadImage and fills the cache, and the result reaches the caller's
 * ImageCallback through a Handler. Callers must therefore handle both the return value and the
 * callback.
 */
package wordlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.XHZ;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
		/**
		 * Soft references let the VM reclaim cached bitmaps under memory pressure. A cleared entry
		 * is loaded again on the next request. The loading threads write it while the UI thread reads.
		 */
		private ConcurrentHashMap<String, SoftReference<Bitmap>> imgCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		         
		public interface ImageCallback {
			public void imageLoaded(Bitmap imgBitmap,String imgFilePath);
		}
		         
		@SuppressWarnings("unused")
		@SuppressLint("HandlerLeak")
		public Bitmap loadBitmap(final Context context,final ImageView targetImage, final String imgKey,final ImageCallback loadCallback) {
				String bitmapKey;
					if(imgKey==null){
						return null;
					}else{
						// A key such as "bg&common" is cached and loaded as "bg", so keys sharing
						// that prefix reuse one bitmap, while the callback still receives the full
						// key.
						if(imgKey.contains("&common"))
							bitmapKey=imgKey.split("&common")[0];
						else
							bitmapKey=imgKey;
						// A key whose soft reference was cleared, or which holds a null from a
						// failed load, falls through and is loaded again.
						if(imgCache.containsKey(bitmapKey)) {
							SoftReference<Bitmap> bmpRef = imgCache.get(bitmapKey);
							Bitmap bmp = bmpRef.get();
							if(bmp != null) {
								return bmp;
							}
						}
					}
	            // The no-argument Handler binds to the calling thread's Looper, so this method
	            // must run on a thread with a Looper, normally the UI thread, and the callback
	            // runs there.
	            final Handler handler=new Handler(){
	            	@Override
                    public void handleMessage(Message message) {
	            		//在加载完图片文件后执行后续的方法（一般用于Imageview的图片加载到屏幕上）
	            		loadCallback.imageLoaded((Bitmap)message.obj, imgKey);
    		        }
    		    };
    		    	new Thread(){
		            	@Override
		                public void run() {
		            		String bitmapKey;
		        				if(imgKey.contains("&common"))
		        					bitmapKey=imgKey.split("&common")[0];//以common标记通用的图片资源
		        				else
		        					bitmapKey=imgKey;
		            		Bitmap bmp=loadImage(context,bitmapKey);
		            		imgCache.put(bitmapKey, new SoftReference<Bitmap>(bmp));
		                	Message message=handler.obtainMessage(0, bmp);
		                	handler.sendMessage(message);
		    		    }			            	
		            }.start();
		            return null;
		}
		
		public static Bitmap loadImage(Context context,String imgGifName){
			BitmapFactory.Options opt = new BitmapFactory.Options();   
			          
			       // RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha channel,
			       // so transparency in the image is lost.
			       opt.inPreferredConfig = Bitmap.Config.RGB_565;   
			       opt.inPurgeable = true;   
			       opt.inInputShareable = true;   
			          
			       int resId=XHZ.getRawResourceIdByName(context, imgGifName);
			       
			       // The id comes from the name lookup above; openRawResource reads that raw
			       // resource as a stream.
			       InputStream is =context.getResources().openRawResource(resId);   
			          
			       Bitmap bmp=BitmapFactory.decodeStream(is, null, opt);
			       try {
			           is.close();
			       } catch (IOException e) {
			           e.printStackTrace();
			       }
			       
			   	if (bmp==null) {
					bmp=null;
				}else{
					float bmpWidth=Math.round(bmp.getWidth());
					float bmpHeight=Math.round(bmp.getHeight());
					//按设备比例缩放位图
	    			Matrix matrix= new Matrix();
	    			matrix.postScale(XHZ.DEV_SCALE_W, XHZ.DEV_SCALE_H);
	    			// A 100x50 source with scale factors 1.5 and 2 yields a 150x100 bitmap, and
	    			// filter true smooths the resize.
	    			bmp=Bitmap.createBitmap(bmp, 0, 0, (int)bmpWidth, (int)bmpHeight,matrix,true);
	    			return bmp;
				}
			       return null;   
			   }  
		
		public void clearCache() {
				
		    }
	}
