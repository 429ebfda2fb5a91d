// Stand-in for the Xiaomi push service client (not rebuilt): it takes the registration, topic
// and alias calls that XhzApplication makes; no push service is reached and no message comes.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }
}
