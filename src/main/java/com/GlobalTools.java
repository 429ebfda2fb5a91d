/*
 * Loads and saves the per-week records in GlobalData through CItemDataDao, and manages a progress
 * dialog used while videos load. loadData must run before anything reads GlobalData's arrays, and
 * saveData writes every record back. setVideo builds a video view sized like FullScreenVideo and
 * hands it to the ResVideo task, which sets the URI in doInBackground and starts playback once the
 * media is prepared.
 */
package com;

import alipay.BaseHelper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.VideoView;

import zentera.PackInfo;
import zentera.CItemData;
import zentera.CItemDataDao;

/**
 * 全局工具
 */
@SuppressLint("SimpleDateFormat")
public class GlobalTools {

    /**
     * Fills GlobalData at start: pack info, download names and each week's record, inserted on
     * the first run (week 1 bundled on the device, free weeks downloadable, the rest locked unless
     * bought).
     */
    public static void loadData(Context context) {
        // This is read first because the state given to new unfree weeks depends on it.
        GlobalData.gBought = XHZ.getIntValueByKey(context, GlobalData.KEY_BUY_ALL);

        CItemDataDao cdao = new CItemDataDao(context);
        GlobalData.gPackInfo = new PackInfo[GlobalData.gMaxCNum];
        GlobalData.gItemDownloadFile = new String[GlobalData.gMaxCNum];
        GlobalData.gItemData = new CItemData[GlobalData.gMaxCNum];
        for (int i = 0; i < GlobalData.gMaxCNum; i++) {
            int cno = i + 1;
            // Week numbers start at 1, only week 1 gets the prepack flag, and weeks up to
            // gFreeWeekCount are marked free.
            int prepack = (cno == 1) ? 1 : 0;
            int free = (cno <= GlobalData.gFreeWeekCount) ? 1 : 0;
            GlobalData.gPackInfo[i] = new PackInfo(cno, new int[] { prepack, prepack, prepack, prepack, prepack }, free);
            // Download names follow the week number, so week 5 gives andw5.zip.
            GlobalData.gItemDownloadFile[i] = "andw" + cno + ".zip";

            CItemData item = cdao.query(cno);
            if (item == null) {
                // With gFreeWeekCount 3 and nothing bought, week 1 gets 3, weeks 2 and 3 get 2,
                // and weeks 4 to 12 get 1. Once bought, weeks 4 to 12 get 2 instead.
                int state = 2;
                if (prepack == 1)
                    state = 3;
                else if (free == 0 && GlobalData.gBought != 1)
                    state = 1;
                item = new CItemData(cno, state, 0);
                cdao.insert(item);
            } else if (item.getState() == 4) {
                // no download runs at start: a week cut off while downloading waits in the queue
                // again, and its download resumes from the partial file
                item.setState(5);
                cdao.update(item);
            }
            GlobalData.gItemData[i] = item;
        }
    }

    /**
     * Writes every in-memory record back, so state changes made in gItemData persist. It assumes
     * loadData has already filled the array.
     */
    public static void saveData(Context context) {
        CItemDataDao cdao = new CItemDataDao(context);
        for (int i = 0; i < GlobalData.gMaxCNum; i++) {
            cdao.update(GlobalData.gItemData[i]);
        }
    }

    /**
     * Returns the view at once; the URI and the prepared listener are attached later by the task.
     */
    public VideoView setVideo(Context context, Uri uri) {
        VideoView vv = new VideoView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                setMeasuredDimension(Math.round(XHZ.DEV_WIDTH), Math.round(XHZ.DEV_HEIGHT));
            }
        };
        // The task is an inner class, so it can only be created from a GlobalTools instance, which
        // is why this method is not static.
        new ResVideo(context, vv, uri).execute();
        return vv;
    }

    /**
     * This is separate from GlobalData.gProgress, so a dialog opened through one class is only
     * closed through that same class.
     */
    public static ProgressDialog gProgress = null;

    public static void openProgress(Context context, String msg) {
        if (gProgress == null)
            gProgress = BaseHelper.showProgress(context, null, msg, false, true);
    }

    public static void closeProgress() {
        try {
            if (gProgress != null) {
                gProgress.dismiss();
                gProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread before and after doInBackground. The
     * prepared listener is set after the URI, and its callback closes the dialog and starts
     * playback.
     */
    private class ResVideo extends AsyncTask<Void, Void, Void> {
        Context context;
        VideoView video;
        Uri uri;

        public ResVideo(Context context, VideoView video, Uri uri) {
            this.context = context;
            this.video = video;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            openProgress(context, ";Loading...");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            video.setVideoURI(uri);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    closeProgress();
                    video.start();
                }
            });
            super.onPostExecute(result);

        }
    }
}
