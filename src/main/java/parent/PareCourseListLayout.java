/*
 * Shows a strip of five course frames for the parents' course page and pages through course
 * numbers with a horizontal swipe. itemData holds the course number for each of the five slots,
 * centred on targetCourse, and itemPosTag records which slot each tagged frame currently occupies.
 * A drag of 100 pixels posts message 1 to moveHandler, which shifts targetCourse, recomputes
 * itemData and animates every frame one slot over. The first finished animation posts message 2 to
 * refresh frame contents and sends activityHandler the centred course number.
 */
package parent;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.BaseLayout;
import com.GlobalData;
import com.XHZ;

/* 父母中心 课程页面 翻页单元*/
public class PareCourseListLayout extends BaseLayout {

	class Point{
		float x;
		float y;
		
		public Point(float x,float y){
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Holds the course number for one slot; 0 marks a slot with no course.
	 */
	class PageItemData{
		int cno;
		
		public PageItemData(){
			
		}
	}
	
	/**
	 * Links a frame's fixed view tag to the slot it currently sits in; index changes as moveLayout
	 * moves the frame, while tag stays so findViewWithTag finds the same frame again.
	 */
	class ItemPosTag{
		public int index;//位置信息
		public String tag;//标签
		
		public ItemPosTag(int index,String tag){
			this.index = index;
			this.tag = tag;
		}
	}
	
	/**
	 * Attached to each frame's animation; direct is the paging direction, passed on to
	 * updateFrameItem.
	 */
	class CourseListAnimaListener implements Animator.AnimatorListener{
		int direct = 1;
		public CourseListAnimaListener(int direct){
			super();
			this.direct = direct;
		}
		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Every animated frame has its own listener, so this flag lets only the first
			// animation end trigger the refresh; moveHandler clears it again before the next page
			// move.
			if(!isUpdateUiBegin){
				isUpdateUiBegin = true;
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = direct;
				moveHandler.sendMessage(msg);
				
				Message msg2 = new Message();
				msg2.what = 1;
				// itemData[2] is the centre slot, so the activity receives the course number now
				// shown in the middle.
				msg2.arg1 = itemData[2].cno;
				activityHandler.sendMessage(msg2);
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
		
	}
	
	/**
	 * Slot i sits at x = -323.3 + 341.3 * i design units, so slot 0 starts off the left edge and
	 * slot 2 at 359.3, which with a frame width of 305 centres it at about 512 of the 1024-wide
	 * layout.
	 */
	final float SPAN_W = 341.3f;
	final float SPAN_H = 490f;
	final float MID_Y = 0f;
	/**
	 * Side frames sit 60 units lower than the centre frame.
	 */
	final float OTHER_Y = 60f;
	final float TOP_Y = 0f;
	Context context;
	Handler activityHandler;//Activity消息内部处理器
	int maxCourse;//课程最大数
	int targetCourse;//课程当前值
	ItemPosTag[] itemPosTag = {
			new ItemPosTag(0,"tag_item1"),
			new ItemPosTag(1,"tag_item2"),
			new ItemPosTag(2,"tag_item3"),
			new ItemPosTag(3,"tag_item4"),
			new ItemPosTag(4,"tag_item5")};
	
	/**
	 * Indexed by slot, not by frame: slot 2 always holds targetCourse.
	 */
	PageItemData[] itemData = new PageItemData[5];
	
	boolean isUpdateUiBegin = false;//是否开始更新UI
	public PareCourseListLayout(Context context,Handler handler,int goCourse) {
		super(context);
		this.context = context;
		setLayoutParams(new RelativeLayout.LayoutParams((int)(1024 * XHZ.DEV_SCALE_W), (int) (SPAN_H * XHZ.DEV_SCALE_H)));
		setY(52 * XHZ.DEV_SCALE_H);
		activityHandler = handler;
		maxCourse = GlobalData.gMaxCNum;
		// Out-of-range values fall back to course 1, for example goCourse 0 or one above gMaxCNum.
		if(goCourse >= 1 && goCourse <= maxCourse)
			targetCourse = goCourse;
		else
			targetCourse = 1;
		for(int i=0;i<5;i++){
			itemData[i] = new PageItemData();
		}
		// Data must be filled before the frames are built, because setFrameContent reads itemData
		// for each slot.
		updateData();//更新数据
		initCourseListFrame();//初始化课程列表
	}
	
	/* 更新数据*/
	void updateData(){
		for(int i=0;i<5;i++){
			// Slot i gets targetCourse - 2 + i; with targetCourse 1 and 10 courses this gives -1,
			// 0, 1, 2, 3, and the first two become 0 so those frames stay empty.
			itemData[i].cno = targetCourse + (i-2);
			if(itemData[i].cno > maxCourse || itemData[i].cno < 1)
				itemData[i].cno = 0;
		}
	}
	
	/* 初始化课程列表*/
	void initCourseListFrame(){
		for(int i=0;i<5;i++){
			float itemY = OTHER_Y;
			if(i == 2)
				itemY = MID_Y;			
			float itemX = -323.3f + SPAN_W * i;
			RelativeLayout itemFrame = new RelativeLayout(context);
			itemFrame.setLayoutParams(new RelativeLayout.LayoutParams((int)(305 * XHZ.DEV_SCALE_W), (int) (407 * XHZ.DEV_SCALE_H)));
			itemFrame.setX(itemX * XHZ.DEV_SCALE_W);
			itemFrame.setY(itemY * XHZ.DEV_SCALE_H);
			// moveLayout and updateFrameItem find this frame again by this tag.
			itemFrame.setTag(itemPosTag[i].tag);
			addView(itemFrame);
			setFrameContent(itemFrame,itemPosTag[i].index);
		}
	}
	
	/* 设置框图内容*/
	void setFrameContent(RelativeLayout rootView,int posIndex){
		int cno = itemData[posIndex].cno;
		// A slot with course 0 leaves the frame with no children, which updateFrameItem later
		// treats as empty.
		if(cno != 0){
			String filename = "w" + cno + "title_1";
			XHZ.addImageView(context, null, filename, rootView, 23, 24, false);
			XHZ.addImageView(context, "tag_fame", "pare_course_page_frame", rootView, 0, 0, false);
			XHZ.addTextViewByCenter(context, null, String.valueOf(itemData[posIndex].cno), true, rootView, 227, 345, 51, 40, 36, Color.RED);
			// Frames outside the centre are drawn at 80% size; moveAction animates to the same
			// scales.
			if(posIndex != 2){
				rootView.setScaleX(0.8f);
				rootView.setScaleY(0.8f);
			}else{
				rootView.setScaleX(1f);
				rootView.setScaleY(1f);
			}
		}
	}
	
	/**本地动画效果 */
	private void moveAction( RelativeLayout view,float toX,float toY, int direct,int posIndex){
	    // Target scale follows the slot the frame moves into: 1 for the centre, 0.8 elsewhere.
	    float scaleV = 0.8f;
	    if(posIndex == 2)
	    	scaleV = 1f;
	    AnimatorSet animatorSet = new AnimatorSet();
	    ObjectAnimator xtranslation = ObjectAnimator.ofFloat (view, "x", toX);
	    ObjectAnimator ytranslation = ObjectAnimator.ofFloat (view, "y", toY);
	    ObjectAnimator scalex = ObjectAnimator.ofFloat (view,"scaleX",scaleV);
	    ObjectAnimator scaley = ObjectAnimator.ofFloat (view,"scaleY",scaleV) ;
	    animatorSet.playTogether(xtranslation,ytranslation,scalex,scaley);
	    animatorSet.setDuration(150);
	    animatorSet.start();
	    animatorSet.addListener(new CourseListAnimaListener(direct));
	}
	
	/* 课程列表翻页*/
	void moveLayout(int direct){
		for(int i=0;i<5;i++){
			RelativeLayout frame = (RelativeLayout) findViewWithTag(itemPosTag[i].tag);
			if(frame != null){
				float toX;
				float toY = OTHER_Y;
				if(direct == 1){//列表向右翻页
					// Paging right: the frame in the last slot jumps without animation to slot 0's
					// x; its y and scale are already the off-centre values. Every other frame
					// moves up one slot.
					if(itemPosTag[i].index == 4){
						itemPosTag[i].index = 0;
						toX = -323.3f;
						frame.setX(toX * XHZ.DEV_SCALE_W);
					}else{
						int index = itemPosTag[i].index + 1;
						itemPosTag[i].index = index;
						// updateData has already run, so the frame landing in slot 2 matches
						// targetCourse and is raised to MID_Y; all others go to OTHER_Y.
						if(itemData[index].cno == targetCourse){//置顶 目标课程
							toY = MID_Y;
						}
						toX = -323.3f + index * SPAN_W;
						moveAction(frame,toX * XHZ.DEV_SCALE_W,toY  * XHZ.DEV_SCALE_H,direct,index);
					}
				}else if(direct == -1){//列表向左翻页
					// Paging left mirrors this: the frame in slot 0 jumps to slot 4 and the rest
					// move down one slot.
					if(itemPosTag[i].index == 0){
						itemPosTag[i].index = 4;
						toX = -323.3f + 4 * SPAN_W;
						frame.setX(toX * XHZ.DEV_SCALE_W);
					}else{
						int index = itemPosTag[i].index - 1;
						itemPosTag[i].index = index;
						if(itemData[index].cno == targetCourse){//置顶 目标课程
							toY = MID_Y;
						}
						toX = -323.3f + index * SPAN_W;
						moveAction(frame,toX * XHZ.DEV_SCALE_W,toY * XHZ.DEV_SCALE_H,direct,index);
					}
				}
			}//if
		}//for
	}
	
	/* 更新翻页框图内容*/
	void updateFrameItem(int dir){
		// Runs after the move, when each frame's index is already its new slot.
		for(int i=0;i<5;i++){
			RelativeLayout frame = (RelativeLayout) findViewWithTag(itemPosTag[i].tag);
			int index = itemPosTag[i].index;
			// Slots without a course are cleared, as at either end of the course range.
			if(itemData[index].cno == 0){//编号为0 为空框
				frame.removeAllViews();
			}else{
				// A frame that was empty but now has a course is built from scratch.
				if(frame.getChildCount() == 0){//空框
					int cno = itemData[index].cno;
					String filename = "w" + cno + "title_1";
					XHZ.addImageView(context, null, filename, frame, 23, 24, false);
					XHZ.addImageView(context, null, "pare_course_page_frame", frame, 0, 0, false);
					XHZ.addTextViewByCenter(context, null, String.valueOf(itemData[index].cno), true, frame, 227, 345, 51, 40, 36, Color.RED);
				}else{
					// Frames that slid keep their content, since their course moved with them;
					// only the frame that wrapped to the far end shows a new course and is
					// rebuilt: slot 4 when paging left, slot 0 when paging right.
					if(dir == -1){
						if(index == 4){//定位到第五个数据
							frame.removeAllViews();
							if(itemData[index].cno != 0){
								int cno = itemData[index].cno;
								String filename = "w" + cno + "title_1";
								XHZ.addImageView(context, null, filename, frame, 23, 24, false);
								XHZ.addImageView(context, null, "pare_course_page_frame", frame, 0, 0, false);
								XHZ.addTextViewByCenter(context, null, String.valueOf(itemData[index].cno), true, frame, 227, 345, 51, 40, 36, Color.RED);
							}
						}
					}else if(dir == 1){
						if(index == 0){//定位到第1个数据
							frame.removeAllViews();
							if(itemData[index].cno != 0){
								int cno = itemData[index].cno;
								String filename = "w" + cno + "title_1";
								XHZ.addImageView(context, null, filename, frame, 23, 24, false);
								XHZ.addImageView(context, null, "pare_course_page_frame", frame, 0, 0, false);
								XHZ.addTextViewByCenter(context, null, String.valueOf(itemData[index].cno), true, frame, 227, 345, 51, 40, 36, Color.RED);
							}
						}
					}
				}
			}
		}
	}
	
	/* 响应切换翻页消息 */
	@SuppressLint("HandlerLeak")
	Handler moveHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// A right swipe shows the previous course, a left swipe the next; at the first or last
			// course nothing changes.
			if(msg.what == 1){
				int direct = msg.arg1;
				if(direct == 1){//向右-课程减
					if(targetCourse - 1 >= 1){//有效值
						targetCourse -= 1;
						// Clearing isUpdateUiBegin lets this move's first animation end post the
						// refresh; setting isMoveAction stops new drags from starting.
						isUpdateUiBegin = false;
						isMoveAction = true;
						// updateData must run before moveLayout, which reads the new itemData to
						// decide which frame to raise.
						updateData();
						moveLayout(1);
					}
				}else if(direct == -1){//向左 课程加
					if(targetCourse + 1 <= maxCourse){
						targetCourse += 1;
						isUpdateUiBegin = false;
						isMoveAction = true;
						updateData();
						moveLayout(-1);
					}
				}
			}else if(msg.what == 2){
				// Sent by the animation listener with the paging direction in arg1.
				updateFrameItem(msg.arg1);
			}
		}
	};
	
//--------------------------------------------滑动判断-------------------------------------------------	
	final String TAG = "move para:";
	float moveTouchX = 0f;//记录首次触摸点数据
	boolean isMove = false;//判断是否是moved事件
	public boolean isMoveAction = false;//是否处于翻页状态
 	Boolean isUpdate = false;
	 
 	//处理滑动事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			touchesBegan(x,y);
			break;
		case MotionEvent.ACTION_UP:
			touchesEnded(x,y);
			break;	
		case MotionEvent.ACTION_MOVE:
			touchesMoved(x,y);
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returning true keeps this view receiving the MOVE and UP events of the gesture.
		return true;
	}
	
	void touchesBegan(float x,float y){
		// A drag starts only when no page move is in progress; its starting x is kept.
		if(!isMoveAction && !isMove){
			isMove = true;
			moveTouchX = x;
		}
	}
	
	void touchesMoved(float x,float y){
		if(isMove && !isMoveAction){
			int direction = 1;
			if(x - moveTouchX > 0)//向右，课程减
				direction = 1;
			else
				direction = -1;
			// For example down at 500 and now at 620 gives +120, at least 100, so direction 1 is
			// sent and the course number drops by one.
			if(Math.abs(moveTouchX - x) >= 100){
				Message msg = new Message();
	        	msg.what = 1;
	        	msg.arg1 = direction;
	        	moveHandler.sendMessage(msg);
				// Ends this drag, so one gesture pages at most once.
				isMove = false;
			}	
		}
	}
	
	void touchesEnded(float x,float y){
		// Lifting the finger before 100 pixels ends the drag without paging.
		if(isMove){
			isMove = false;
		}
	}
}
