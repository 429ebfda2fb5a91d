// Stand-in for the market agent's update task that n works on: aN is the file the patched apk is
// written to and aL the installed app's info, whose sourceDir is the apk the patch applies to.
package com.xiaomi.market.sdk;

import android.content.pm.ApplicationInfo;

import java.io.File;

public class m {

    File aN;

    ApplicationInfo aL;
}
