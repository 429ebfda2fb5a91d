/*
 * Static state shared across the app: per-week records and download names, pack info, download
 * progress, the bought flag and preference keys. GlobalTools.loadData fills the arrays, which are
 * sized by gMaxCNum, before anything reads them. At purchase, setBuyAllVal updates the flag, the
 * stored preference and the week records together.
 */
package com;

import alipay.BaseHelper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;

import zentera.CItemData;
import zentera.CItemDataDao;
import zentera.PackInfo;

/**
 * 全局数据
 */
@SuppressLint("SimpleDateFormat")
public class GlobalData {

    public static CItemData[] gItemData;                      // 资源视频 数据
    public static String[] gItemDownloadFile;                   // 资源视频下载地址
    public static long gDownloadSpeed = 0;                      // 资源下载速度
    public static int gCurDownloadCNo = -1;                     // 当前下载的资源Id
    public static int gMaxCNum = 12;                            // 资源个数
    public static int gPrg = 0;                                 // 当前下载进度
    public static final int gFreeWeekCount = 3;                 // 免费周数
    public static int gBought = 0;                              // 是否购买了，1：购买了（相当于免费），其余都是没购买
    public static PackInfo[] gPackInfo;                         // 包的信息
    public static boolean gAppExit = false;                     // 游戏是否要退出
    public static ProgressDialog gProgress = null;

    public static String KEY_EXAM_DEGREE = "key_exam_degree";
    public static String KEY_PLAY_MODE = "key_playmode";
    public static String KEY_WRONG_SOUND_NO = "key_wrong_sound_no";
    public static String KEY_ANDSWER_PROMPT = "key_ans_prompt";
    public static String KEY_BUY_ALL = "key_buyall";

    /**
     * Requires gItemData to be filled by loadData. Each week still in state 1 (locked) becomes 2
     * and is written back through the DAO, which matches what loadData gives unfree weeks when
     * gBought is 1. Weeks in other states are left alone.
     */
    public static void setBuyAllVal(Context context) {
        CItemDataDao cdao = new CItemDataDao(context);
        gBought = 1;
        XHZ.setIntValueByKey(context, KEY_BUY_ALL, 1);

        for (int i = 0; i < gMaxCNum; i++) {
            if (gItemData[i].getState() == 1) {
                gItemData[i].setState(2);
                cdao.update(gItemData[i]);
            }
        }
    }

    /**
     * Shows a dialog only if none is open, so a second call keeps the first message. closeProgress
     * clears the field, so the next call shows a new dialog.
     */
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

}
