/*
 * A transparent View for freehand drawing with a finger. Touch events build a smoothed Path; when
 * the finger lifts, the path is painted into an offscreen bitmap of the given content size, and
 * onDraw shows that bitmap with the current path on top. setDrawEnablility switches input on or
 * off, and clear wipes both the bitmap and the path.
 */
package wordlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import com.XHZ;

public class DrawView extends View{ 
    protected  Boolean pencil = true;
    /**
     * Moves under one pixel on both axes are ignored, which keeps small jitter out of the path.
     */
    private static final float MOVE_MIN = 1f;  
    private float mX, mY;  
    
    // 重要的类成员 
    /** 画笔 */
    private Paint paint;
    /** 路径 */
    private Path path;
    /** 简单画笔模式下的线条颜色 */
    private int color;
    /** 画布 */
    private Canvas canvas;
    /** 位图 */
    private Bitmap bmp;
    /** 位图画笔 */
    private Paint bmpPaint;
    // 状态对象
    /** 开始画线时设置为真 */
    private boolean drawStart;
    /**
     * true：可以画线 ， false：不接收gesture
     */
    private boolean drawEnable;
    
	@SuppressWarnings("deprecation")
	public DrawView(Context context,int contentWidth,int contentHeight) {     
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		
		// 画笔缺省设置
		color = 0xff000000;
        pencil = true;
        path=new Path();
        paint = new Paint();
        bmpPaint = new Paint();
        bmp = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        // 设置画笔参数
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(this.color);		// 画笔的颜色
        paint.setStyle(Paint.Style.STROKE);
        //线条一头的形状
        paint.setStrokeCap(Paint.Cap.ROUND);
        //折线拐角的形状
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is 20 units times the device width factor, for example 30 px at a factor of
        // 1.5.
        paint.setStrokeWidth(20*XHZ.DEV_SCALE_W);
        paint.setXfermode(null);
        
        // 缺省：应用可画线
        this.drawEnable = true;
        this.drawStart = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override  
	public boolean onTouchEvent(MotionEvent event) {   
		float x=event.getX();
		float y=event.getY();
		int action=event.getAction();
		
		if(drawEnable){
			if(action==MotionEvent.ACTION_DOWN){
				this.drawStart=true;
				path=new Path();
				path.moveTo(x, y);
				mX = x;
				mY = y;
				invalidate();
            }else if(action==MotionEvent.ACTION_MOVE){
            	if(this.drawStart){
                	float dx = Math.abs(x - mX);  
                    float dy = Math.abs(y - mY); 
                    if (dx >= MOVE_MIN || dy >= MOVE_MIN) {  
                        // Each segment ends at the midpoint between the last and current points,
                        // with the last point as control, which rounds corners: from (10,10) to
                        // (14,18) it ends at (12,14).
                        path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);  
                        mX = x;  
                        mY = y;  
                        invalidate();
                    }
            	}
            }else if(action==MotionEvent.ACTION_UP){
            	this.drawStart=false;
            	// The finished stroke stays in path after it is committed, so onDraw draws it
            	// again over its bitmap copy until the next touch down replaces it.
            	path.lineTo(mX, mY);  
                // commit the path to our offscreen  
            	canvas.drawPath(path, paint);  
                invalidate();
            }
		}
		
		// Every event is consumed, even while drawing is disabled, so touches reaching this view
		// are not passed on to views beneath it.
		return true;  
	}
	
	/**
     * 把画线清除
     */
    public void clear() {  
        path = new Path();  
        // CLEAR mode sets every pixel of the offscreen bitmap to fully transparent, whereas
        // drawColor with the default mode and a transparent colour would leave the pixels
        // unchanged.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    } 
    
    /**
     * true: 可以画线
     * @param enable
     */
    public void setDrawEnablility(boolean enable){
    	this.drawEnable=enable;
    }
	    
	@Override     
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
    	 // 把内存中的图片显示在屏幕上
        canvas.drawBitmap(bmp, 0, 0, bmpPaint);

        // 最后绘制线 
        canvas.drawPath(path, paint);
	}
}
