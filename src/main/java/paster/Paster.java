/*
 * Shows one week's sticker page, where stickers the child has earned are dragged from a bottom
 * pager onto dark outlines and then animate or wobble when tapped. Per-week preference slots
 * "w<week>PicGotAtIndex0..14" are the shared state: 0 means empty, 1..15 means that sticker was
 * earned but not yet posted, and the number plus 100 means it was posted. goPaster fills the first
 * empty slot. getPasterOrder reads the slots into lists, setPasterContext draws the page from an
 * ini file, and Action1Listener writes the posted state back. Assets come from raw resources when
 * prepack is 1 and from files under "andw<week>/" otherwise.
 */
package paster;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lanbedor.xhzjcmi.R;

import com.GlobalData;
import com.XHZ;

import home.MainActivity;

import java.util.ArrayList;

public class Paster extends Activity {
	/**
	 * Static counter shared by all instances; each new Paster takes its current value for
	 * ID_FLY_PIC and increments it.
	 */
	static int ID_ZERO = 0;

	LayoutInflater mInflater;
	private ProgressDialog pDialog;

	Context context;
	RelativeLayout rLayout;
	/**
	 * Sticker numbers in the order the pager shows them: earned-but-unposted ones first, in slot
	 * order, then every number not yet seen.
	 */
	ArrayList<Integer> dispOrder;
	ArrayList<Integer> postablePasters;// 等待贴上的列表
	ArrayList<Integer> postPaster;// 已贴的列表
	MediaPlayer mSoundPlayer,bgmPlayer;

	int mCno = 0;
	int newPno = 0;

	/**
	 * Centre of each sticker outline in the 1024x768 design space, indexed by sticker number minus
	 * 1; sized for 15 entries.
	 */
	Point pt[];
	Point dynamicPt[];
	/**
	 * Frame count of each sticker's animation, indexed by sticker number minus 1. An entry stays 0
	 * when no animation line was read, and then a tap only wobbles the sticker.
	 */
	int dynamicFNum[];

	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	/**
	 * Selects the asset source for every image and sound on this page; any value other than 1
	 * reads files from the device directory.
	 */
	int prepack;
	/**
	 * Evaluated once per instance from the static counter, so a second Paster instance gets 1, a
	 * third gets 2, and so on.
	 */
	final int ID_FLY_PIC = ID_ZERO++;// 飞行的贴纸

	// tag of the home button
	final String TAG_GOLEFT="taggohome";
	/**
	 * Base view id for dark outlines: sticker n's outline gets id 150 + n, so 151..165 for
	 * stickers 1..15.
	 */
	final int ID_DARK=150;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_paster);
		
		rLayout = (RelativeLayout) findViewById(R.id.ID_PASTER);
		context = this;

		Intent intent = getIntent();

		// 周几，新贴纸编号(0没有贴纸)
		mCno = intent.getIntExtra("WeekNo", 0);


		// Array index is mCno - 1, so the "WeekNo" extra must be at least 1; the default 0 would
		// index -1 and throw.
		prepack=GlobalData.gPackInfo[mCno-1].getPrepack()[0]; //0 download, 1 pre
		
		newPno = intent.getIntExtra("NewPasterNo", 0);
		System.out.println("user selected mCno " + mCno);
		// Must run before setPasterContext, which reads postPaster to decide between up and dark
		// images.
		getPasterOrder();
		// set week bg pic
		String name = "w" + mCno + "_pic_bg";
		int resId;

		if(prepack==1) {
			resId = getResources().getIdentifier(name, "raw", getPackageName());
			XHZ.addImageView(context, resId, rLayout, 512, 384, true);
		}
		else {
			
			String relativeFilePath="andw"+mCno+"/"+name+".png";
			// A missing background file ends onCreate here, so no board, stickers, pager or
			// background music are set up.
			if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
				Toast.makeText(context,
						"缺失文件:"+relativeFilePath,
						Toast.LENGTH_LONG).show();	
				return;
			}
			
			XHZ.addImageView(context, relativeFilePath, rLayout, 512.0f, 384.0f, true);
		}
		// add background board
		XHZ.addImageView(this, null, "pic_board", rLayout, 0.0f, 626.0f, false);

		// A newly earned sticker defers building the page until the reward sound finishes; the
		// completion listener releases that player, builds the page and dismisses the dialog.
		if (newPno > 0) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("正在加载贴纸书");
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(false);
			pDialog.show();

			MediaPlayer player = MediaPlayer.create(context, R.raw.reward2);
			player.start();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();

					setPasterContext();
					pDialog.dismiss();
				}
			});
		} else {
			setPasterContext();
		}
		// Background music starts at once, even while the reward sound is still playing; the
		// downloaded path is null-checked because the file may be absent.
		if(prepack==1) {
			name = "w1_voice_pic_bgm1";
			resId = XHZ.getRawResourceIdByName(context,name);
			bgmPlayer = XHZ.playEffect(context, bgmPlayer, resId);
			bgmPlayer.setLooping(true);
		}
		else {
			String path=XHZ.DEVICE_SAVE_DIR+"andw"+mCno+"/w"+mCno+"_voice_pic_bgm"+mCno+".mp3";
			bgmPlayer = XHZ.playEffect(context, bgmPlayer, path);
			if(bgmPlayer!=null)
				bgmPlayer.setLooping(true);
		}
	}

	
	
	/**
	 * Same exit path as the home button: music is stopped and released, then MainActivity is
	 * opened with the home type, this week and day 6.
	 */
	@Override
	public void onBackPressed() {
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);
		intent.putExtra("GO_CNO", mCno);
		intent.putExtra("GO_CDAY", 6);
		context.startActivity(intent);
		finish();

		super.onBackPressed();
	}
	
	/**
	 * Restarts the looping music paused in onPause; null once either exit path has released it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
	
		if(bgmPlayer!=null)
			bgmPlayer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("onPause");
	
		if(bgmPlayer!=null)
			bgmPlayer.pause();
	}
	
	@Override
	protected void onDestroy() {
		// Drops every added image so their bitmaps are no longer held by the layout, and the players.
		rLayout.removeAllViews();
		if (mSoundPlayer != null)
			mSoundPlayer.release();
		if (bgmPlayer != null)
			bgmPlayer.release();
		System.gc();
		super.onDestroy();
	}

	// 设置贴纸页程序，pt//准备贴的容器位置 dynamicpt//有动画的容器位
	private void setPasterContext() {
		// Reads the week's ini file. Lines before the first line starting with "!" give outline
		// positions, and lines from there on give animation data; both lists are matched to
		// sticker numbers by their order.
		String[] inis;
		
		if(prepack==1)
		 inis = XHZ
				.readTextFile(context, "w" + mCno + "_pic", "ini", "", false, false);
		else
			inis = XHZ
					.readTextFile(context, "w" + mCno + "_pic", "ini", "andw"+mCno, true, false);

		boolean readIn = false;
		String name;
		int resId;
		// 准备贴的容器位
		pt = new Point[15];
		int fi = 0;
		for (int i = 0; i < inis.length; i++) {
			// substring(0, 1) throws on an empty line, so every line read must have at least one
			// character.
			if (inis[i].substring(0, 1).equals("!")) {
				break;
			}
			if (inis[i].contains("=")) {
				// right side: px|py|...
				String subStr = inis[i].split("=")[1];
				String[] strblocks = subStr.split("\\|");
				pt[fi] = new Point();
				pt[fi].x = Integer.parseInt(strblocks[0]);
				// The ini gives y measured from the bottom, so it is flipped into the 768-high
				// space; for example, a value of 200 becomes y = 568.
				pt[fi].y = 768 - Integer.parseInt(strblocks[1]);
				// 获取贴纸上容器的位置信息，但不一定有背景图
				if (postPaster.contains(fi + 1)) {
					// already posted: show the up image
					name = "w" + mCno + "_pic_up" + (fi + 1);
					ImageView imgv;
					if(prepack==1){
						resId = XHZ.getRawResourceIdByName(context,name);
						imgv = XHZ.addImageView(context, resId, rLayout, pt[fi].x, pt[fi].y, true);
					}
					else
					{
						
						String relativeFilePath="andw"+mCno+"/"+name+".png";
						if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
							Toast.makeText(context,
									"缺失文件:"+relativeFilePath,
									Toast.LENGTH_LONG).show();	
							
							// Incrementing fi before skipping keeps later lines aligned with their
							// sticker numbers even when a file is missing.
							fi++;
							continue;
						}
						
						imgv=XHZ.addImageView(context, relativeFilePath, rLayout, pt[fi].x, pt[fi].y, true);					
					}
					imgv.setOnClickListener(new onPostPasterClick(fi + 1));
				} else {
					name = "w" + mCno + "_pic_dark" + (fi + 1);
					ImageView imgv;
					if(prepack==1){
						resId = XHZ
								.getRawResourceIdByName(context,name);
						imgv = XHZ.addImageView(context, resId, rLayout, pt[fi].x, pt[fi].y, true);
					}
					else {
						String relativeFilePath="andw"+mCno+"/"+name+".png";
						if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
							Toast.makeText(context,
									"缺失文件:"+relativeFilePath,
									Toast.LENGTH_LONG).show();	
							
							fi++;
							continue;
						}
						
						imgv=XHZ.addImageView(context, relativeFilePath, rLayout, pt[fi].x, pt[fi].y, true);						
					}
					// This id lets Action1Listener remove the outline by sticker number once the
					// sticker lands.
					imgv.setId(fi + ID_DARK + 1);
				}
				fi++;
			}
		}

		// read animation info for dynamic png.

		dynamicFNum = new int[15];
		dynamicPt = new Point[15];
		fi = 0;
		readIn = false;
		// readIn stays true from the first "!" line to the end, so that line itself is parsed too
		// if it contains "=".
		for (int i = 0; i < inis.length; i++) {
			if (inis[i].substring(0, 1).equals("!"))
				readIn = true;
			if (readIn && inis[i].contains("=")) {
				// rigt side: f|fn|time|px|py
				String subStr = inis[i].split("=")[1];
				String[] strblocks = subStr.split("\\|");

				// Fields are split on "|": index 1 is the frame count, and indexes 3 and 4 are the
				// position, with y flipped as above.
				dynamicFNum[fi] = Integer.parseInt(strblocks[1]);

				dynamicPt[fi] = new Point();
				dynamicPt[fi].x = Integer.parseInt(strblocks[3]);
				dynamicPt[fi].y = 768 - Integer.parseInt(strblocks[4]);
				fi++;
			}
		}
		
		//Add Home Button to go HomePage
		ImageView btn = XHZ.addImageViewButton(context, TAG_GOLEFT,
				R.raw.btn_home1, R.raw.btn_home2, rLayout, 50, 50, true);
		btn.setOnClickListener(new onButtonClick());
		

		// setting the pager
		mPager = (ViewPager) findViewById(R.id.ID_PAGER);
		// Sized to the full 1024 width and 142 high from y = 626, the same y as the board image,
		// then scaled to the device.
		RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(
				(int) (1024.0f * XHZ.DEV_SCALE_W), (int) (142.0f * XHZ.DEV_SCALE_H));
		mPager.setLayoutParams(pm);
		mPager.setX(0.0f);
		mPager.setY(626.0f * XHZ.DEV_SCALE_H);
		mPagerAdapter = new PasterPagerAdapter(getFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// Keeps the pager above the images added to rLayout before and during setup.
		rLayout.bringChildToFront(mPager);
	}

	/**
	 * Flies the dropped sticker from the pager to its outline and then wobbles it; Action1Listener
	 * finishes the posting when the whole set ends.
	 */
	private void action1(ImageView imgv, int pno) {
		Point ltPt = caculatorActionPoint(imgv, pt[pno - 1]);

		ObjectAnimator a1 = ObjectAnimator.ofFloat(imgv, "x",
				(float) (ltPt.x));
		ObjectAnimator a2 = ObjectAnimator.ofFloat(imgv, "y",
				(float) (ltPt.y));
		ObjectAnimator a3 = ObjectAnimator.ofFloat(imgv, "rotation", 13);
		ObjectAnimator a4 = ObjectAnimator.ofFloat(imgv, "rotation", -13);
		ObjectAnimator a5 = ObjectAnimator.ofFloat(imgv, "rotation", 13);
		ObjectAnimator a6 = ObjectAnimator.ofFloat(imgv, "rotation", 0);

		AnimatorSet as1 = new AnimatorSet();
		AnimatorSet as2 = new AnimatorSet();
		AnimatorSet as = new AnimatorSet();

		as1.playTogether(a1, a2);
		as2.playSequentially(a3, a4, a5, a6);

		// Duration set on an AnimatorSet applies to each child, so the move takes 200 ms and each
		// of the four rotation steps takes 50 ms.
		as1.setDuration(200);
		as2.setDuration(50);

		as.playSequentially(as1, as2);
		as.setStartDelay(50);
		as.start();

		as.addListener(new Action1Listener(pno, imgv));
	}

	/**
	 * Wobble played when a posted sticker has no frame animation: four 100 ms rotation steps
	 * ending back at 0 degrees.
	 */
	public void action3(ImageView imgv) {
		ObjectAnimator a1 = ObjectAnimator.ofFloat(imgv, "rotation", 15);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(imgv, "rotation", -15);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(imgv, "rotation", 15);
		ObjectAnimator a4 = ObjectAnimator.ofFloat(imgv, "rotation", 0);

		AnimatorSet as = new AnimatorSet();
		as.playSequentially(a1, a2, a3, a4);
		as.setDuration(100);
		as.start();
	}

	/**
	 * Polls a frame animation started by checkIfAnimationDone. Once the last frame shows, it swaps
	 * the animation view for the static up image, which gets its tap listener back.
	 */
	class AnimationDoneRunnable implements Runnable {
		int pno;
		ImageView imgv;

		public AnimationDoneRunnable(int pno, ImageView imgv) {
			super();
			this.pno = pno;
			this.imgv = imgv;
		}

		@Override
		public void run() {
			AnimationDrawable ad = (AnimationDrawable) imgv.getBackground();
			// The current frame is compared by identity with the last frame; until they match, the
			// check is posted again in another 100 ms.
			if (ad.getCurrent() != ad.getFrame(ad.getNumberOfFrames() - 1)) {
				// 尚未播放完
				checkIfAnimationDone(imgv, pno);
			} else {
				// 停止播放动画
				rLayout.removeView(imgv);

				String name = "w" + mCno + "_pic_up" + pno;
				ImageView imgv;
				if(prepack==1){
					int resId = XHZ.getRawResourceIdByName(context,name);
					imgv = XHZ.addImageView(context, resId, rLayout, pt[pno - 1].x,
							pt[pno - 1].y, true);
				}
				else {
					String relativeFilePath="andw"+mCno+"/"+name+".png";
					if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
						Toast.makeText(context,
								"缺失文件:"+relativeFilePath,
								Toast.LENGTH_LONG).show();	
						
						return;
					}
					imgv = XHZ.addImageView(context, relativeFilePath, rLayout, pt[pno - 1].x,
							pt[pno - 1].y, true);
				}
				imgv.setOnClickListener(new onPostPasterClick(pno));
			}
		}
	}

	/**
	 * Runs once the fly-in animation ends. It replaces the flying image and the dark outline with
	 * the posted sticker, marks the sticker as posted in preferences, and updates the lists the
	 * pager reads.
	 */
	private class Action1Listener implements Animator.AnimatorListener {
		int pno;
		ImageView action1View;

		public Action1Listener(int pno, ImageView v) {
			super();
			this.pno = pno;
			this.action1View = v;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {

			XHZ.playEffect(context, R.raw.ok);
			rLayout.removeView(action1View);

			// Matches the id given in setPasterContext, where fi + ID_DARK + 1 equals ID_DARK +
			// pno.
			int id_dark = ID_DARK + pno;
			XHZ.removeViewById(rLayout, id_dark);
			// 清除己出现的

			String prename;
			// Stickers with animation frames play them once here; AnimationDoneRunnable then puts
			// the up image in their place.
			if (dynamicFNum[pno - 1] != 0) {
				// 添加有动画的帖纸
				if(prepack==1){
					prename = "w" + mCno + "_pic_animate" + pno + "_";
				}
				else {
					prename = "andw"+mCno+"/w"+mCno+"_pic_animate" + pno + "_";
				}
				ImageView imgv = XHZ.addFrameAnimationFromResourse(context, 500,
						prename, dynamicFNum[pno - 1], 100, rLayout,
						dynamicPt[pno - 1].x, dynamicPt[pno - 1].y, true, true, prepack);
				checkIfAnimationDone(imgv, pno);
			} else {
				// use default action
				String name = "w" + mCno + "_pic_up" + pno;
				ImageView imgv;
				if(prepack==1){
					int resId = XHZ.getRawResourceIdByName(context,name);
					imgv = XHZ.addImageView(context, resId, rLayout, pt[pno - 1].x,
							pt[pno - 1].y, true);
				}
				else {
					
					String relativeFilePath="andw"+mCno+"/"+name+".png";
					if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
						Toast.makeText(context,
								"缺失文件:"+relativeFilePath,
								Toast.LENGTH_LONG).show();	
						
						return;
					}
					imgv = XHZ.addImageView(context, relativeFilePath, rLayout, pt[pno - 1].x,
							pt[pno - 1].y, true);
				}
				imgv.setOnClickListener(new onPostPasterClick(pno));
			}

			// save the got pno to preferences
			for (int i = 0; i < 15; i++) {
				// Finds the slot holding the unposted number and stores pno + 100 there, so the
				// next getPasterOrder puts it in postPaster; if no slot matches, nothing is saved.
				int tmppno = XHZ.getIntValueByKey(context, "w" + mCno
						+ "PicGotAtIndex" + i);
				if (tmppno == pno) {
					XHZ.setIntValueByKey(context, "w" + mCno + "PicGotAtIndex"
							+ i, pno + 100);
					break;
				}
			}

			// Moves the sticker out of the pager lists and into postPaster, with no duplicates,
			// before the adapter rebuilds its pages.
			if (dispOrder.contains(pno)) {
				boolean succ = dispOrder.remove(Integer.valueOf(pno));
				if (succ)
					System.out.println("succ remove pno = " + pno);
				else
					System.out.println("fail remove pno = " + pno);
			}
			if (postablePasters.contains(pno)) {
				postablePasters.remove(Integer.valueOf(pno));
			}
			if (!postPaster.contains(pno)) {
				postPaster.add(pno);
			}

			// if needed, notify pager update
			mPagerAdapter.notifyDataSetChanged();
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}

	/**
	 * Each call makes a new Handler on the calling thread and schedules one check 100 ms later.
	 */
	private void checkIfAnimationDone(ImageView imgv, int pno) {
		Handler h = new Handler();
		h.postDelayed(new AnimationDoneRunnable(pno, imgv), 100);
	}

	/**
	 * Converts a design-space centre into a device-pixel top-left corner. For example, with centre
	 * (300, 400), a 200x100 bitmap and scale 2: x = 300 - 200/2*0.5 = 250, then 500 px; y = 400 -
	 * 100/2*0.5 = 375, then 750 px.
	 */
	private Point caculatorActionPoint(ImageView imgv, Point center) {
		Point ltPt = new Point();
		Bitmap bitmap = ((BitmapDrawable) imgv.getDrawable()).getBitmap();

		ltPt.x = Math.round((float) center.x - (float) (bitmap.getWidth())
				/ XHZ.DEV_SCALE_W * 0.5f);
		ltPt.y = Math.round((float) center.y - (float) (bitmap.getHeight())
				/ XHZ.DEV_SCALE_H * 0.5f);
		
		ltPt.x=(int)((float)(ltPt.x)*XHZ.DEV_SCALE_W);
		ltPt.y=(int)((float)(ltPt.y)*XHZ.DEV_SCALE_H);
		
		return ltPt;
	}

	// retrieve the paster order from preferences
	private void getPasterOrder() {
		// Rebuilds all three lists from scratch each time it is called.
		dispOrder = new ArrayList<Integer>();
		postablePasters = new ArrayList<Integer>();
		postPaster = new ArrayList<Integer>();

		// get postPaster and dispOrder
		for (int i = 0; i < 15; i++) {
			int pno = XHZ.getIntValueByKey(context, "w" + mCno
					+ "PicGotAtIndex" + i);
			// The first empty slot ends the scan, so any slots after it are ignored.
			if (pno == 0)
				break;
			else if (pno > 100) {
				postPaster.add(pno - 100);
			} else {
				dispOrder.add(pno);
				postablePasters.add(pno);
			}
		}
		// 添加剩余的
		if (!dispOrder.contains(12) && !postPaster.contains(12))
			dispOrder.add(12);
		// Together with the check for 12 just above, these append each number neither listed nor
		// posted, 12 to 15 first and then 1 to 11, so posted numbers never reach the pager.
		if (!dispOrder.contains(13) && !postPaster.contains(13))
			dispOrder.add(13);
		if (!dispOrder.contains(14) && !postPaster.contains(14))
			dispOrder.add(14);
		if (!dispOrder.contains(15) && !postPaster.contains(15))
			dispOrder.add(15);
		if (!dispOrder.contains(1) && !postPaster.contains(1))
			dispOrder.add(1);
		if (!dispOrder.contains(2) && !postPaster.contains(2))
			dispOrder.add(2);
		if (!dispOrder.contains(3) && !postPaster.contains(3))
			dispOrder.add(3);
		if (!dispOrder.contains(4) && !postPaster.contains(4))
			dispOrder.add(4);
		if (!dispOrder.contains(5) && !postPaster.contains(5))
			dispOrder.add(5);
		if (!dispOrder.contains(6) && !postPaster.contains(6))
			dispOrder.add(6);
		if (!dispOrder.contains(7) && !postPaster.contains(7))
			dispOrder.add(7);
		if (!dispOrder.contains(8) && !postPaster.contains(8))
			dispOrder.add(8);
		if (!dispOrder.contains(9) && !postPaster.contains(9))
			dispOrder.add(9);
		if (!dispOrder.contains(10) && !postPaster.contains(10))
			dispOrder.add(10);
		if (!dispOrder.contains(11) && !postPaster.contains(11))
			dispOrder.add(11);

		System.out.println("display paster count = " + dispOrder.size());
	}

	/**
	 * These accessors return the live lists and fields, so changes made through them affect this
	 * activity directly.
	 */
	public ArrayList<Integer> getDispOrder() {
		return dispOrder;
	}

	public ArrayList<Integer> getPostablePasters() {
		return postablePasters;
	}

	public int getCno() {
		return mCno;
	}

	public int getNewPno() {
		return newPno;
	}

	public RelativeLayout getrLayout() {
		return rLayout;
	}

	/**
	 * Called with a pager item's x in device pixels. The x is divided by the scale to get design
	 * units, and a "down" image is placed there before it flies to its outline.
	 */
	public void pagerItemClick(int pno, float viewPosX) {
		int itemX = Math.round(viewPosX / XHZ.DEV_SCALE_W);
		System.out.println("item X = " + itemX);

		ImageView imgv ;
		String name = "w" + mCno + "_pic_down" + pno;
		if(prepack==1){
			int resId = XHZ.getRawResourceIdByName(context,name);
			// 654 is a fixed design-space y inside the pager strip, which starts at 626.
			imgv = XHZ.addImageView(context, resId, rLayout, itemX, 654, false);
		}
		else {
			
			String relativeFilePath="andw"+mCno+"/"+name+".png";
			if(XHZ.checkExistFileInDeviceDirRelativePath(relativeFilePath)==0) {
				Toast.makeText(context,
						"缺失文件:"+relativeFilePath,
						Toast.LENGTH_LONG).show();	
				
				return;
			}
			imgv = XHZ.addImageView(context, relativeFilePath, rLayout, itemX, 654.0f, false);
			
		}
		action1(imgv, pno);
	}

	/**
	 * Pager over dispOrder with five stickers per page; each page's fragment is built from its
	 * page index only.
	 */
	private class PasterPagerAdapter extends FragmentStatePagerAdapter {

		public PasterPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PasterPageFragment.create(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so
			// removed stickers disappear.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			// Rounds up to whole pages: 11 stickers give (11 - 1) / 5 + 1 = 3 pages, and 0
			// stickers give 0.
			return dispOrder.size() == 0 ? 0 : (dispOrder.size() - 1) / 5 + 1;
		}
	}

	/**
	 * Tap handler on a posted sticker: plays its voice clip, then replays its frame animation or
	 * wobbles it.
	 */
	private class onPostPasterClick implements View.OnClickListener {

		public int pno;

		public onPostPasterClick(int pno) {
			super();
			this.pno = pno;
		}

		@Override
		public void onClick(View v) {
			
			String soundfilename;
			
			soundfilename = "w" + mCno + "_voice_pic_" + pno;
			if(prepack==1){
				mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
						XHZ.getRawResourceIdByName(context,soundfilename));
			} else {
				mSoundPlayer = XHZ.playEffect(context, mSoundPlayer,
						XHZ.DEVICE_SAVE_DIR+"andw"+mCno+"/"+soundfilename+".mp3");
			}
			
			String prename;
			// The tapped view is removed first because AnimationDoneRunnable adds a fresh up image
			// when the animation ends.
			if (dynamicFNum[pno - 1] != 0) {
				rLayout.removeView(v);
				// 添加有动画的帖纸
				if(prepack==1){
					prename = "w" + mCno + "_pic_animate" + pno + "_";
				}
				else {
					prename = "andw"+mCno+"/w"+mCno+"_pic_animate" + pno + "_";
				}
				ImageView imgv = XHZ.addFrameAnimationFromResourse(context, 500,
						prename, dynamicFNum[pno - 1], 100, rLayout,
						dynamicPt[pno - 1].x, dynamicPt[pno - 1].y, true, true, prepack);
				checkIfAnimationDone(imgv, pno);
			} else
				action3((ImageView) v);
		}

	}
	
	/**
	 * Handles only the view tagged TAG_GOLEFT, leaving through the same path as onBackPressed.
	 */
	private class onButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if(v.getTag() == TAG_GOLEFT) {//返回
				if (bgmPlayer != null) {
					bgmPlayer.stop();
					bgmPlayer.release();
					bgmPlayer = null;
				}
				
				Intent intent = new Intent(context, MainActivity.class);		
				intent.putExtra("GO_TYPE", MainActivity.GO_TYPE_HOME);
				intent.putExtra("GO_CNO", mCno);
				intent.putExtra("GO_CDAY", 6);
				context.startActivity(intent);
				finish();
			}	
		}
	}
		
	
	// ================================================
	// return the available pno
	// return -2 : full/no available
	// return -1 : error
	// ================================================
	public static int goPaster(Context ct, int course) {

		// Index of the first empty slot in the week's preferences, or -1 if none is empty.
		int toindex = -1;
		int gotpaster = -1;
		ArrayList<Integer> orderGotPaster = new ArrayList<Integer>();
		for (int i = 0; i < 15; i++) {
			int value = XHZ.getIntValueByKey(ct, "w" + course + "PicGotAtIndex"
					+ i);
			orderGotPaster.add(value);
			if (value == 0 && toindex == -1) {
				toindex = i;
			}
		}

		// When no slot is empty the method returns -2 without writing anything.
		if (orderGotPaster.contains(0)) {

			// Picks the lowest sticker number present neither as earned (n) nor as posted (n +
			// 100); for example, slots [3, 101, 0, ...] give 2.
			for (int i = 0; i < 15; i++) {
				if (!orderGotPaster.contains(i + 1)
						&& !orderGotPaster.contains(i + 1 + 100)) {
					gotpaster = i + 1;
					break;
				}
			}

			// gotpaster stays -1 when every number 1..15 is already present, and then -1 is
			// returned with nothing saved.
			if (gotpaster > 0) {
				XHZ.setIntValueByKey(ct, "w" + course + "PicGotAtIndex"
						+ toindex, gotpaster);
			}
			return gotpaster;
		}

		return -2;
	}
}
