// Stand-in for the Xiaomi market update agent (an app store, not rebuilt): MainActivity asks it
// for a newer build at start, and it always answers that there is no update, so nothing is shown
// and nothing is downloaded, on wifi or not.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {

    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }
}
