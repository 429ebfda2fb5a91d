/*
 * Global Android helpers that work on a 1024x768 design grid. setCommonParams must run first,
 * because it fills the static screen size, scale factors and save directories that every later
 * call reads. Images are decoded from raw resources or from DEVICE_SAVE_DIR, scaled by
 * DEV_SCALE_W/DEV_SCALE_H into device pixels, wrapped as density-free drawables and placed in a
 * RelativeLayout through makeParams, which turns design-unit positions into margins. The same
 * statics back the fade animators, the MediaPlayer sound helpers, text-file reading, file deletion
 * and a Toast helper that hands work to the main thread.
 */
package com;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import updateapk.CzUpdateUnity;

/**
 * 全局公共方法。坐标与尺寸都以 1024x768 设计稿为单位，按 DEV_SCALE_W / DEV_SCALE_H 换算到设备像素。
 */
public class XHZ {

    // 屏幕尺寸（横屏，像素）与设计稿缩放比例，由 setCommonParams 设置
    public static float DEV_WIDTH;
    public static float DEV_HEIGHT;
    public static float DEV_SCALE_W;
    public static float DEV_SCALE_H;

    // 存储目录，均以 "/" 结尾。本版本存内部目录，外部目录是老版本的下载目录
    public static String DEVICE_SAVE_DIR;
    public static String DEV_INTERNAL_SAVE_DIR;
    public static String DEV_EXTERNAL_SAVE_DIR;

    // 下载根目录（product.ini 与 andw<N>.zip）
    public static String DOWNLOAD_SERVER_ROOT = "http://iap.vendor.example/android/";

    // 课程包下载中
    public static boolean dlDownloading = false;

    // 测试开关：TEST_TYPE 等于 TEST_COURSE 时课程页显示跳过按钮
    public static int TEST_TYPE = 0;
    public static final int TEST_COURSE = 1;

    /**
     * doAnimator tests only ANIM_FADE_IN, so every other type value, ANIM_FADE_OUT included, fades
     * the view to transparent.
     */
    public static final int ANIM_FADE_IN = 1;
    public static final int ANIM_FADE_OUT = 2;

    /**
     * Used by playEffectByUniquePlayer: it holds the last started player, or null after a failed
     * creation, and each call releases it before the next sound starts.
     */
    static MediaPlayer uniquePlayer = null;

    /** 程序启动时调用：屏幕尺寸、缩放比例与存储目录 */
    public static void setCommonParams(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Taking the larger side as the width keeps the values landscape even when the display is
        // measured in portrait; for example, 1200x1920 gives DEV_WIDTH 1920 and DEV_HEIGHT 1200.
        DEV_WIDTH = Math.max(dm.widthPixels, dm.heightPixels);
        DEV_HEIGHT = Math.min(dm.widthPixels, dm.heightPixels);
        // The two axes scale independently, so 1920x1200 gives DEV_SCALE_W 1.875 and DEV_SCALE_H
        // 1.5625, and images stretch whenever the screen is not 4:3.
        DEV_SCALE_W = DEV_WIDTH / 1024.0f;
        DEV_SCALE_H = DEV_HEIGHT / 768.0f;

        DEV_INTERNAL_SAVE_DIR = activity.getFilesDir().getAbsolutePath() + "/";
        DEV_EXTERNAL_SAVE_DIR = Environment.getExternalStorageDirectory().getPath() + "/VendorKids/"
                + activity.getPackageName() + "/";
        // Every relative-path helper below (loadFileBitmap, readTextFile with fromDevice, the
        // existence check) resolves against this value, so they all read the app's internal files
        // directory.
        DEVICE_SAVE_DIR = DEV_INTERNAL_SAVE_DIR;
    }

    /******************** 存储 ********************/
    // 同 CzUpdateUnity：key 同时作为 preferences 文件名

    public static int getIntValueByKey(Context context, String key) {
        // A key that was never stored reads as 0.
        return CzUpdateUnity.getIntValueByKeyAndDefReturn(context, key, 0);
    }

    public static void setIntValueByKey(Context context, String key, int value) {
        CzUpdateUnity.setIntValueByKey(context, key, value);
    }

    public static long getLongValueByKeyAndDefReturn(Context context, String key, long def) {
        // The key names both the preferences file and the entry inside it, so each long value
        // lives in its own file; a missing value gives def.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getLong(key, def);
    }

    public static void setLongValueByKey(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        // commit writes synchronously, so the value is on disk by the time this method returns.
        editor.commit();
    }

    /******************** 图片 ********************/

    /** raw 资源 id，不存在时为 0 */
    public static int getRawResourceIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    // raw 图片按设备比例缩放（同 AsyncImageLoader.loadImage），失败为 null
    static Bitmap loadRawBitmap(Context context, int resId) {
        try {
            // Any failure gives null, including an unknown name whose id is 0 (openRawResource
            // throws NotFoundException) or an undecodable stream (decodeStream returns null, which
            // scaleBitmap passes through).
            InputStream is = context.getResources().openRawResource(resId);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return scaleBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // DEVICE_SAVE_DIR 下的图片文件，按设备比例缩放
    static Bitmap loadFileBitmap(String relativePath) {
        // decodeFile returns null for a missing or unreadable file, so the result is null in that
        // case rather than an exception.
        return scaleBitmap(BitmapFactory.decodeFile(DEVICE_SAVE_DIR + relativePath));
    }

    static Bitmap scaleBitmap(Bitmap bmp) {
        if (bmp == null)
            return null;
        Matrix matrix = new Matrix();
        // Scales the whole bitmap with filtering; for example, a 200x100 design image on a
        // 1920x1200 screen becomes 375 by about 156 pixels.
        matrix.postScale(DEV_SCALE_W, DEV_SCALE_H);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    static BitmapDrawable toDrawable(Context context, Bitmap bmp) {
        // 不按屏幕密度再缩放，保持设备像素大小
        bmp.setDensity(Bitmap.DENSITY_NONE);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    // 把 w x h（设备像素）的 view 放到 x/y（设计单位），center 为 true 时 x/y 是中心点
    static RelativeLayout.LayoutParams makeParams(int w, int h, float x, float y, boolean center) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        // Only the position is scaled, because w and h are already device pixels; for example, x
        // 512 on a 1920-wide screen gives 960, and a centred 100-pixel-wide view gets leftMargin
        // 910.
        lp.leftMargin = Math.round(x * DEV_SCALE_W) - (center ? w / 2 : 0);
        lp.topMargin = Math.round(y * DEV_SCALE_H) - (center ? h / 2 : 0);
        return lp;
    }

    // 按位图大小放置 ImageView，图片以原始设备像素大小画在左上（进度条裁剪后也不会被拉伸）
    static ImageView addImage(Context context, String tag, Bitmap bmp, ViewGroup parent, float x, float y,
            boolean center) {
        ImageView imgv = new ImageView(context);
        imgv.setTag(tag);
        imgv.setScaleType(ImageView.ScaleType.MATRIX);
        // A failed load still adds a 0x0 view to parent, so callers always get a view back and can
        // set its image later.
        int w = 0, h = 0;
        if (bmp != null) {
            imgv.setImageDrawable(toDrawable(context, bmp));
            w = bmp.getWidth();
            h = bmp.getHeight();
        }
        parent.addView(imgv, makeParams(w, h, x, y, center));
        return imgv;
    }

    public static ImageView addImageView(Context context, String tag, String name, ViewGroup parent, float x,
            float y, boolean center) {
        // Looks up the name and then loads the raw resource; an unknown name gives id 0, a null
        // bitmap and the empty 0x0 view.
        return addImage(context, tag, loadRawBitmap(context, getRawResourceIdByName(context, name)), parent, x, y,
                center);
    }

    public static ImageView addImageView(Context context, String tag, int resId, ViewGroup parent, float x, float y,
            boolean center) {
        return addImage(context, tag, loadRawBitmap(context, resId), parent, x, y, center);
    }

    public static ImageView addImageView(Context context, int resId, ViewGroup parent, float x, float y,
            boolean center) {
        return addImage(context, null, loadRawBitmap(context, resId), parent, x, y, center);
    }

    /** relativePath 是 DEVICE_SAVE_DIR 下的文件路径（含扩展名） */
    public static ImageView addImageView(Context context, String relativePath, ViewGroup parent, float x, float y,
            boolean center) {
        // A missing file likewise gives an empty 0x0 view.
        return addImage(context, null, loadFileBitmap(relativePath), parent, x, y, center);
    }

    /** 按下时显示第二张图 */
    public static ImageView addImageViewButton(Context context, String tag, int resId1, int resId2,
            ViewGroup parent, float x, float y, boolean center) {
        Bitmap bmp1 = loadRawBitmap(context, resId1);
        Bitmap bmp2 = loadRawBitmap(context, resId2);
        StateListDrawable sd = new StateListDrawable();
        // The pressed entry must come before the empty state set, because StateListDrawable picks
        // the first matching entry and an empty set matches every state.
        sd.addState(new int[] { android.R.attr.state_pressed }, toDrawable(context, bmp2));
        sd.addState(new int[] {}, toDrawable(context, bmp1));

        // Size and position come from the normal image, and the pressed image is shown within the
        // same bounds.
        ImageView imgv = addImage(context, tag, bmp1, parent, x, y, center);
        imgv.setImageDrawable(sd);
        return imgv;
    }

    public static ImageView addImageViewButton(Context context, String tag, String name1, String name2,
            ViewGroup parent, float x, float y, boolean center) {
        return addImageViewButton(context, tag, getRawResourceIdByName(context, name1),
                getRawResourceIdByName(context, name2), parent, x, y, center);
    }

    /** 换成另一张 raw 图片，左上角位置不变 */
    public static void changeImageView(Context context, int resId, ImageView imgv) {
        Bitmap bmp = loadRawBitmap(context, resId);
        imgv.setImageDrawable(toDrawable(context, bmp));
        // Only the width and height change and the margins stay, so the top-left corner holds; a
        // view placed with center true moves off centre when the new size differs.
        ViewGroup.LayoutParams lp = imgv.getLayoutParams();
        lp.width = bmp.getWidth();
        lp.height = bmp.getHeight();
        imgv.setLayoutParams(lp);
    }

    /** scaled：位图已按设备比例缩放（如 AsyncImageLoader 加载的），否则先缩放 */
    public static void setImageFromBitmap(Context context, ImageView imgv, Bitmap bmp, boolean scaled) {
        // Pass scaled false only for unscaled bitmaps, or the image is scaled twice; the view's
        // layout size is left as it was.
        if (!scaled)
            bmp = scaleBitmap(bmp);
        imgv.setImageDrawable(toDrawable(context, bmp));
    }

    /** raw 图片自身的尺寸（设计单位） */
    public static Point getPicSize(Context context, String name, BitmapFactory.Options opt) {
        if (opt == null)
            opt = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeStream read only the header and fill outWidth/outHeight
        // without allocating pixels; the flag is left true on the caller's opt.
        opt.inJustDecodeBounds = true;
        InputStream is = context.getResources().openRawResource(getRawResourceIdByName(context, name));
        BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If decoding fails, outWidth and outHeight are -1.
        return new Point(opt.outWidth, opt.outHeight);
    }

    /** view 设为 w x h，放在 x/y（设计单位） */
    public static void adjustViewLayoutWithWH(View view, float x, float y, float w, float h, boolean center) {
        // Both the size and the position are in design units here, unlike the device-pixel size
        // that makeParams takes; for example, w 100 on a 1920-wide screen becomes 188 pixels.
        view.setLayoutParams(makeParams(Math.round(w * DEV_SCALE_W), Math.round(h * DEV_SCALE_H), x, y, center));
    }

    /**
     * w x h 的文字框，文字居中，x/y 是左上角（设计单位）。bold 为 true 时粗体（汉字卡与数字）。
     * color 为 0 时用默认文字颜色。
     */
    public static TextView addTextViewByCenter(Context context, String tag, String text, boolean bold,
            ViewGroup parent, float x, float y, float w, float h, float textSize, int color) {
        TextView tv = new TextView(context);
        tv.setTag(tag);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // Removing both font padding and view padding lets Gravity.CENTER centre the text exactly
        // within the w x h box.
        tv.setIncludeFontPadding(false);
        tv.setPadding(0, 0, 0, 0);
        // The size scales with the height factor only and is set in raw pixels, so neither screen
        // density nor the user's font scale changes it; for example, size 40 on a 1200-high screen
        // is 62.5 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * DEV_SCALE_H);
        if (color != 0)
            tv.setTextColor(color);
        if (bold)
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        // The box is placed by its top-left corner (center false); Gravity.CENTER only centres the
        // text inside it.
        parent.addView(tv, makeParams(Math.round(w * DEV_SCALE_W), Math.round(h * DEV_SCALE_H), x, y, false));
        return tv;
    }

    /** 删除 parent 中 tag 相同的子 view */
    public static void removeViewByTag(ViewGroup parent, String tag) {
        // Walking from the last child down keeps the indices valid after each removeView, and
        // every matching child is removed, not only the first; tag must be non-null.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View v = parent.getChildAt(i);
            if (tag.equals(v.getTag()))
                parent.removeView(v);
        }
    }

    public static void removeViewById(ViewGroup parent, int id) {
        // Uses the same backwards walk; views without an id report View.NO_ID, so an id of -1
        // removes all of them.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View v = parent.getChildAt(i);
            if (v.getId() == id)
                parent.removeView(v);
        }
    }

    /**
     * 帧动画：背景为已开始的 AnimationDrawable，帧为 prefix1..prefix<count>。
     * prepack 1 取 raw 资源，否则取 DEVICE_SAVE_DIR 下的 prefix<i>.png（prefix 含相对目录）。
     */
    public static ImageView addFrameAnimationFromResourse(Context context, int viewId, String prefix, int count,
            int frameMs, ViewGroup parent, float x, float y, boolean center, boolean oneShot, int prepack) {
        AnimationDrawable ad = new AnimationDrawable();
        int w = 0, h = 0;
        // Frames are numbered from 1 to count inclusive; a count of 0 gives an empty animation and
        // a 0x0 view.
        for (int i = 1; i <= count; i++) {
            Bitmap bmp;
            if (prepack == 1)
                bmp = loadRawBitmap(context, getRawResourceIdByName(context, prefix + i));
            else
                bmp = loadFileBitmap(prefix + i + ".png");
            // The view takes its size from the first frame, and every frame must load, because a
            // null bitmap fails here or in toDrawable; later frames are stretched to that size as
            // the background.
            if (i == 1) {
                w = bmp.getWidth();
                h = bmp.getHeight();
            }
            ad.addFrame(toDrawable(context, bmp), frameMs);
        }
        ad.setOneShot(oneShot);

        ImageView imgv = new ImageView(context);
        // The id lets removeViewById take the animation away later.
        imgv.setId(viewId);
        imgv.setBackgroundDrawable(ad);
        parent.addView(imgv, makeParams(w, h, x, y, center));
        ad.start();
        return imgv;
    }

    /******************** 动画 ********************/

    public static Animator doAnimator(Context context, View view, int type, int ms,
            Animator.AnimatorListener listener) {
        ObjectAnimator anim;
        // Fade-in runs from 0 to 1 explicitly, while fade-out gives only an end value, so it
        // starts from the view's current alpha.
        if (type == ANIM_FADE_IN)
            anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        else
            anim = ObjectAnimator.ofFloat(view, "alpha", 0f);
        anim.setDuration(ms);
        if (listener != null)
            anim.addListener(listener);
        anim.start();
        return anim;
    }

    public static Animator doAnimr(Context context, View view, int ms, int type) {
        // The argument order differs from doAnimator: ms comes before type here.
        return doAnimator(context, view, type, ms, null);
    }

    /******************** 声音 ********************/

    // 创建并准备好播放器，无法播放时为 null
    static MediaPlayer createPlayer(Context context, int resId) {
        try {
            // MediaPlayer.create returns a prepared player or null on failure, and any exception
            // is also turned into null.
            return MediaPlayer.create(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 播放一次，播完释放 */
    public static void playEffect(Context context, int resId) {
        // Each call makes its own player, so overlapping effects play together, and each player
        // releases itself when it finishes.
        playEffect(context, resId, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    /** 播放一次，播完调用 listener（由 listener 释放播放器） */
    public static void playEffect(Context context, int resId, MediaPlayer.OnCompletionListener listener) {
        MediaPlayer mp = createPlayer(context, resId);
        if (mp != null) {
            // If creation failed, nothing plays and the listener is never called.
            mp.setOnCompletionListener(listener);
            mp.start();
        }
    }

    /** 释放旧播放器，播放 raw 声音，返回新播放器，无法播放时为 null */
    public static MediaPlayer playEffect(Context context, MediaPlayer oldPlayer, int resId) {
        // The old player is released even when the new one cannot be created, so the caller must
        // always replace its reference with the return value.
        if (oldPlayer != null)
            oldPlayer.release();
        MediaPlayer mp = createPlayer(context, resId);
        if (mp != null)
            mp.start();
        return mp;
    }

    /** 释放旧播放器，播放文件 path，返回新播放器，无法播放时为 null */
    public static MediaPlayer playEffect(Context context, MediaPlayer oldPlayer, String path) {
        if (oldPlayer != null)
            oldPlayer.release();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            // prepare is synchronous and throws for a missing or unsupported file; the half-built
            // player is released before null is returned.
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            return null;
        }
        mp.start();
        return mp;
    }

    /** 共用一个播放器，新的声音打断上一个 */
    public static void playEffectByUniquePlayer(Context context, int resId) {
        // Assigning the result back keeps at most one live player; after a failed creation the
        // field becomes null and the next call skips the release.
        uniquePlayer = playEffect(context, uniquePlayer, resId);
    }

    /******************** 文件 ********************/

    /**
     * 按行读取 UTF-8 文本，去掉空行。fromDevice 为 false 读 raw 资源 name，
     * 为 true 读 DEVICE_SAVE_DIR + dir + "/" + name + "." + ext。
     * cutKey 为 true 时 key=value 行只留 value。文件不存在时为 null。
     */
    public static String[] readTextFile(Context context, String name, String ext, String dir, boolean fromDevice,
            boolean cutKey) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            InputStream is;
            if (fromDevice)
                is = new FileInputStream(DEVICE_SAVE_DIR + dir + "/" + name + "." + ext);
            else
                is = context.getResources().openRawResource(getRawResourceIdByName(context, name));
            // Bytes are decoded as UTF-8 whatever the platform default is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that are only whitespace are dropped, but kept lines are not trimmed.
                if (line.trim().length() == 0)
                    continue;
                if (cutKey && line.contains("="))
                    line = line.substring(line.indexOf("=") + 1);
                lines.add(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read error, not just a missing file, returns null and discards the lines already
            // read.
            return null;
        }
        return lines.toArray(new String[lines.size()]);
    }

    /** DEVICE_SAVE_DIR 下存在该文件时为 1，否则为 0 */
    public static int checkExistFileInDeviceDirRelativePath(String relativePath) {
        // Directories count as existing too.
        return new File(DEVICE_SAVE_DIR + relativePath).exists() ? 1 : 0;
    }

    /** 删除文件；withContent 为 true 时连同文件夹内容一起删除 */
    public static void deleteExistFileInDeviceRelativePath(String path, boolean withContent) {
        // path is used as given and is not resolved against DEVICE_SAVE_DIR, so callers pass a
        // full path.
        File f = new File(path);
        if (!f.exists())
            return;
        if (withContent && f.isDirectory()) {
            // Children are deleted depth first, so the directory is empty by the time it is
            // deleted; without withContent, a non-empty directory is left in place.
            for (File sub : f.listFiles())
                deleteExistFileInDeviceRelativePath(sub.getAbsolutePath(), true);
        }
        f.delete();
    }

    public static void makeDirector(String path) {
        CzUpdateUnity.makeDirector(path);
    }

    /******************** 提示 ********************/

    /** 任何线程都可调用；longTime 为 true 时长时间显示 */
    public static void showAToast(final Context context, final String text, final boolean longTime) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows at once; from any other thread it is posted, appears
        // later, and this call returns immediately.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }
}
