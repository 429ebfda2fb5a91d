/*
 * Application start-up that registers Mi push only in the main process. It then subscribes a topic
 * and sets an alias, calls Constants.useOfficial(), and initializes the game center and statistics
 * SDKs with the same app id and key.
 */
package com;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.mipush.sdk.Constants;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.List;

public class XhzApplication extends Application {
    public final String MI_APP_ID = "YOUR_MI_APP_ID";
    public final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    @Override
    public void onCreate() {
        // 只在主进程中注册push服务
        if (shouldInit()) {
            MiPushClient.registerPush(this, MI_APP_ID, MI_APP_KEY);
        }

        MiPushClient.subscribe(getApplicationContext(), "精彩活动", null);
        MiPushClient.setAlias(getApplicationContext(), "精彩活动", null);

        Constants.useOfficial();

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(MI_APP_ID);
        appInfo.setAppKey(MI_APP_KEY);
        MiCommplatform.Init(this, appInfo);

        //小米统计
        MiStatInterface.initialize(this, MI_APP_ID, MI_APP_KEY, "xiaomi");
        MiStatInterface.setUploadPolicy(0, 0);

        super.onCreate();
    }

    /**
     * Finds this process's pid among the running processes and checks that its name equals the
     * package name, which is the main process's name. It returns false when no entry matches, so
     * secondary processes skip push registration.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


}
