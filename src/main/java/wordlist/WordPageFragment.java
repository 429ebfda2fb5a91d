/*
 * Builds one pager page showing up to 20 of the week's words in a 4x5 grid, reading
 * WordListActivity.gWord and gWordCount. A cell's text is red when the word's learned preference
 * is 1, otherwise black, and three star images below it are light or dark from the three star
 * preferences. Tapping a cell sends its tag to WordListActivity.gHandler, which opens the word
 * overlay. Star bitmaps come from the shared asycnImageLoader and are set either at once or later
 * through a callback that finds the view by tag.
 */
package wordlist;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.XHZ;

public class WordPageFragment extends Fragment {

    /**
     * The page number goes into the arguments bundle so a fragment recreated by the state pager
     * adapter keeps its page; onCreate reads it back.
     */
    public static WordPageFragment create(int pageNumber) {
        WordPageFragment fragment = new WordPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private int mPageIndex;
    
    public WordPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageIndex = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	System.out.println("mPageIndex:"+mPageIndex);
        final ViewGroup rootView = new RelativeLayout(getActivity());
        // The whole grid sits 121 scaled design units from the left.
        rootView.setX(121*XHZ.DEV_SCALE_W);
		rootView.setY(0);
		
		XHZ.addImageView(getActivity(), null, "word_cell", rootView, 0, 0, false);
		
		int gridIndex = 0;
		for (int i = 0; i < 4; i ++) {
			for (int j = 0; j < 5; j ++) {
				// On page 2, the cell in row 1, column 3 has gridIndex 8, giving word 48. Indexes
				// rise with each cell, so once one passes gWordCount every later cell is skipped.
				int wordIndexOnThisWeek = mPageIndex*20+gridIndex;
				if (wordIndexOnThisWeek < WordListActivity.gWordCount) {
					// Each flag is stored per word number; only the value 1 lights a star or turns
					// the text red.
					int starCount1 = XHZ.getIntValueByKey(getActivity(), 
							"KEY_STAR_G1_GOT_" + WordListActivity.gWord[wordIndexOnThisWeek].wordNo);
					int starCount2 = XHZ.getIntValueByKey(getActivity(), 
							"KEY_STAR_G2_GOT_" + WordListActivity.gWord[wordIndexOnThisWeek].wordNo);
					int starCount3 = XHZ.getIntValueByKey(getActivity(), 
							"KEY_STAR_G3_GOT_" + WordListActivity.gWord[wordIndexOnThisWeek].wordNo);
					
					int wordplayed = XHZ.getIntValueByKey(getActivity(), 
							"KEY_WORD_LREAN_" + WordListActivity.gWord[wordIndexOnThisWeek].wordNo);
					
					// Columns are 168 apart from 12 and rows 152 apart from 10, so row 1, column 2
					// lands at 348,162 before scaling.
					int x = 168*j+12;
					int y = 152*i+10;
					
					// The handler splits this tag to recover the index into gWord.
					String tag = "TagIndexOnThisWeek_" + wordIndexOnThisWeek;
					String chinese = WordListActivity.gWord[wordIndexOnThisWeek].chinese;
					
					View grid = null;
					if (wordplayed == 1) {
						grid = XHZ.addTextViewByCenter(getActivity(), 
								tag, 
								chinese, 
								true, 
								rootView, 
								x, 
								y, 
								84, 
								84, 
								46, 
								Color.RED);
					} else {
						grid = XHZ.addTextViewByCenter(getActivity(), 
								tag, 
								chinese, 
								true, 
								rootView, 
								x, 
								y, 
								84, 
								84, 
								46, 
								Color.BLACK);
					}
					
					grid.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The message carries only the tag; the handler runs on the main
							// thread where the activity created it.
							Message msg = new Message();
							msg.obj = v.getTag();
							WordListActivity.gHandler.sendMessage(msg);
						}
					});
					
					String fn = null;
					if (starCount1 == 1)
						fn = "star_light_big";
					else
						fn = "star_dark_big";
					ImageView imgv = new ImageView(getActivity());
					imgv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					// Stars use a 167-unit column pitch (86*2-5) plus offsets 14, 44 and 72 for
					// the three stars; y is 113+151.5*row truncated, so row 1 gives 264 before
					// scaling.
					imgv.setX((j*(86*2-5)+14)*XHZ.DEV_SCALE_W);
					imgv.setY((int)(113+151.5f*i)*XHZ.DEV_SCALE_H);
					rootView.addView(imgv);
					
					// A key such as "star_light_big&common_48_star1" holds the image name before
					// "&" and a per-view suffix; it is both the view tag and the loader key.
					String imgTagKey = fn+"&common_" + wordIndexOnThisWeek + "_star1";
					imgv.setTag(imgTagKey);
					Bitmap imgBmp = WordListActivity.asycnImageLoader.loadBitmap(getActivity(), imgv, 
							imgTagKey, 
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap, String imgTagKey) {
									// Runs once loading finishes; the view is found by tag and
									// nothing is set when no view in this page carries it.
									ImageView imageViewByTag = (ImageView)rootView.findViewWithTag(imgTagKey);
									if (imageViewByTag != null) {
										XHZ.setImageFromBitmap(getActivity(), imageViewByTag, imageBitmap,	true);
									}
								}
							}); 
					// A bitmap returned at once is applied directly instead of waiting for the
					// callback.
					if (imgBmp != null) {
						XHZ.setImageFromBitmap(getActivity(), imgv, imgBmp,	true);
					}
					
					if (starCount2 == 1)
						fn = "star_light_big";
					else
						fn = "star_dark_big";
					ImageView imgv1 = new ImageView(getActivity());
					imgv1.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					imgv1.setX((j*(86*2-5)+44)*XHZ.DEV_SCALE_W);
					imgv1.setY((int)(113+151.5f*i)*XHZ.DEV_SCALE_H);
					rootView.addView(imgv1);
					
					// The second star repeats the first star's steps with the "_star2" suffix and
					// the second star flag.
					imgTagKey = fn+"&common_" + wordIndexOnThisWeek + "_star2";
					imgv1.setTag(imgTagKey);
					imgBmp = WordListActivity.asycnImageLoader.loadBitmap(getActivity(), imgv1, 
							imgTagKey, 
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,	String imgTagKey) {
									ImageView imageViewByTag = (ImageView)rootView.findViewWithTag(imgTagKey);
									if (imageViewByTag != null) {
										XHZ.setImageFromBitmap(getActivity(), imageViewByTag, imageBitmap, true);
									}
								}
							}); 
					if (imgBmp != null) {
						XHZ.setImageFromBitmap(getActivity(), imgv1, imgBmp,	true);
					}
					
					if (starCount3 == 1)
						fn = "star_light_big";
					else
						fn = "star_dark_big";
					ImageView imgv2 = new ImageView(getActivity());
					imgv2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					imgv2.setX((j*(86*2-5)+72)*XHZ.DEV_SCALE_W);
					imgv2.setY((int)(113+151.5f*i)*XHZ.DEV_SCALE_H);
					rootView.addView(imgv2);
					
					// The third star uses the "_star3" suffix and the third star flag.
					imgTagKey = fn+"&common_" + wordIndexOnThisWeek + "_star3";
					imgv2.setTag(imgTagKey);
					imgBmp = WordListActivity.asycnImageLoader.loadBitmap(getActivity(), imgv2, 
							imgTagKey, 
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,	String imgTagKey) {
									ImageView imageViewByTag = (ImageView)rootView.findViewWithTag(imgTagKey);
									if (imageViewByTag != null) {
										XHZ.setImageFromBitmap(getActivity(), imageViewByTag, imageBitmap,	true);
									}
								}
							}); 
					if (imgBmp != null) {
						XHZ.setImageFromBitmap(getActivity(), imgv2, imgBmp, true);
					}
					
					gridIndex++;
				}
			}
		}
        
        return rootView;
    }
}
