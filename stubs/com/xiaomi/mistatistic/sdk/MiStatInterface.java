// Stand-in for the Xiaomi statistics service (not rebuilt): it takes the set-up, page and event
// calls of XhzApplication, MainActivity and CzPurchaseView and records or uploads nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void recordPageStart(Context context, String pageName) {
    }

    public static void recordPageEnd() {
    }

    public static void recordStringPropertyEvent(String category, String key, String value) {
    }
}
