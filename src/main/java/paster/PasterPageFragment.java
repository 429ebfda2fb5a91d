/*
 * Builds one page of a paged sticker strip, showing up to five stickers taken from the hosting
 * Paster activity's display order, with position arguments stepping by 170 per slot. Stickers the
 * player owns get a click handler that reports the sticker number and x position to the activity
 * and then removes the thumbnail. Stickers the player does not own are covered by a lock image
 * whose click animates a view in the activity's layout and plays a reward sound. The activity's
 * new sticker pulses repeatedly until it leaves the screen. The fragment must be built through
 * create() and hosted by a Paster activity.
 */
package paster;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.GlobalData;
import com.XHZ;

import java.util.ArrayList;

public class PasterPageFragment extends Fragment {

	/**
	 * Bundle key under which create() stores the page index that onCreate reads back.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * Zero-based page index; page n covers display-order entries 5n to 5n+4.
	 */
	private int mPageNumber;

	/**
	 * Stores pageNumber in the argument bundle rather than a field, because Android keeps
	 * arguments when it re-creates a fragment.
	 */
	public static PasterPageFragment create(int pageNumber) {
		PasterPageFragment fragment = new PasterPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() holds the page only when the fragment was built through create().
		this.mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("mPageNumber:" + mPageNumber);
		// A fresh RelativeLayout serves as the page root, and every sticker and lock view is added
		// to it directly.
		ViewGroup rootView = new RelativeLayout(getActivity());
		// create and add pasters to rootView
		ArrayList<Integer> dispOrder = ((Paster) getActivity()).getDispOrder();
		ArrayList<Integer> postablePasters = ((Paster) getActivity())
				.getPostablePasters();
		int course = ((Paster) getActivity()).getCno();
		int newPno = ((Paster) getActivity()).getNewPno();
		// Courses are 1-based, hence course - 1. A prepack value of 1 loads images from raw
		// resources; any other value loads them from the per-course assets folder.
		int prepack = GlobalData.gPackInfo[course - 1].getPrepack()[0];

		int pno;
		int resId;
		String name;
		String path;
		ImageView imgv1, imgv2;
		int disInd = 0;
		// Example: on page 2 with i = 3, disInd is 13; if dispOrder has 12 entries, 14 > 12 and
		// the slot stays empty, so the last page can show fewer than five.
		for (int i = 0; i < 5; i++) {
			disInd = mPageNumber * 5 + i;
			if (disInd + 1 <= dispOrder.size()) {
				pno = dispOrder.get(disInd);
				if (prepack == 1) {// 预制包贴纸从res/raw中加载
					// pic添加到rootView
					name = "w" + course + "_pic_down" + pno;	
					resId = XHZ.getRawResourceIdByName(getActivity(), name);			
					imgv1 = XHZ.addImageView(getActivity(), resId, rootView,
							(i + 1) * 170, 83, true);
				} else {// 非预制包贴纸从assets中加载
					// pic添加到rootView
					path = "andw" + course + "/w" + course + "_pic_down" + pno
							+ ".png";
					imgv1 = XHZ.addImageView(getActivity(), path, rootView,
							(i + 1) * 170, 83.0F, true);
				}
				
				// The lock is added after the sticker with the same position, so it sits on top
				// and takes the clicks; the sticker underneath gets no listener.
				if(!postablePasters.contains(pno)){
					// 还没有这张贴纸,在图片上面覆盖一张lock图
					name = "pic_lock";
					resId = XHZ.getRawResourceIdByName(getActivity(), name);
					imgv2 = XHZ.addImageView(getActivity(), resId, rootView,
							(i + 1) * 170, 83, true);
					imgv2.setOnClickListener(new bandageClick(pno));
				}else{
					imgv1.setOnClickListener(new pasterItemClick(pno));
					// Only an owned sticker whose number equals the activity's new sticker number
					// pulses.
					if (pno == newPno) {
						action2(imgv1);
					}
				}
				
				
			}

		}

		return rootView;
	}

	/**
	 * Click handler for an owned sticker. It passes the sticker and the view's current x to the
	 * activity, then removes the clicked view from its parent, so the sticker cannot be picked
	 * twice from this page.
	 */
	class pasterItemClick implements View.OnClickListener {
		int pno;

		public pasterItemClick(int pno) {
			this.pno = pno;
		}

		@Override
		public void onClick(View v) {
			// 添加选中历史
			((Paster) getActivity()).pagerItemClick(pno, v.getX());
			// 移除被点击的pager item
			ViewGroup rootView = (ViewGroup) v.getParent();
			rootView.removeView(v);
		}
	}

	/**
	 * Click handler for a locked sticker. It looks up the view whose id is pno + ID_DARK in the
	 * activity's layout and passes it to action3 if it exists; the reward sound plays either way.
	 */
	class bandageClick implements View.OnClickListener {
		int pno;
		/**
		 * Offset added to the sticker number to form the id to look up; for example, sticker 7
		 * gives id 157.
		 */
		final int ID_DARK = 150;

		public bandageClick(int pno) {
			this.pno = pno;
		}

		@Override
		public void onClick(View v) {
			// 动画显示新贴纸 action3()
			Paster paster = (Paster) getActivity();
			ImageView iv = (ImageView) paster.getrLayout().findViewById(
					pno + ID_DARK);
			if (iv != null) {
				paster.action3(iv);
			}
			XHZ.playEffectByUniquePlayer(getActivity(), R.raw.reward5);
		}
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * Scales the view to 1.1 and back to 1.0 twice, 100 ms per step, so one round takes 400 ms. It
	 * then repeats after a delay for as long as the view stays attached to a window.
	 */
	private void action2(ImageView imgv) {
		ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(imgv, "scaleX", 1.1f);
		ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(imgv, "scaleY", 1.1f);
		ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(imgv, "scaleX", 1.0f);
		ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(imgv, "scaleY", 1.0f);

		AnimatorSet ScaleUp = new AnimatorSet();
		AnimatorSet ScaleDown = new AnimatorSet();
		AnimatorSet ScaleUp2 = new AnimatorSet();
		AnimatorSet ScaleDown2 = new AnimatorSet();
		ScaleUp.playTogether(scaleXUp, scaleYUp);
		ScaleDown.playTogether(scaleXDown, scaleYDown);
		ScaleUp2.playTogether(scaleXUp, scaleYUp);
		ScaleDown2.playTogether(scaleXDown, scaleYDown);

		AnimatorSet as = new AnimatorSet();
		as.playSequentially(ScaleUp, ScaleDown, ScaleUp2, ScaleDown2);

		// A duration set on the outer set applies to every child animation.
		as.setDuration(100);
		as.start();

		// 每次结束后延迟1秒重新播放, 直到贴纸离开屏幕
		as.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A view that was clicked away or lost with its page has no window token, so the
				// loop ends here; without this check it would restart forever.
				if (imgv.getWindowToken() == null) // 已被点走, 或页面已销毁
					return;
				// The delay is set on the set itself, so every later round waits 1000 ms, while
				// the first round started at once.
				animation.setStartDelay(1000);
				animation.start();

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}
}
