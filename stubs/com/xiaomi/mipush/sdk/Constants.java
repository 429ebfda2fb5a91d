// Stand-in for the Xiaomi push settings (not rebuilt): useOfficial would pick the official push
// servers; with no push service here it has nothing to set.
package com.xiaomi.mipush.sdk;

public class Constants {

    public static void useOfficial() {
    }
}
