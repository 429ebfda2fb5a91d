package com.xiaomi.market.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

/**
 * Runs its posted work on the looper passed in when it was built.
 */
public class n extends Handler {

    final m aR;

    public n(m task, Looper looper) {
        super(looper);
        this.aR = task;
    }

    // Applies the file at path to the installed package's source when its digest matches; returns the output path or null
    final String e(String path, String expectedDigest) {
        // An empty expected digest rejects the file at once, so no digest is computed.
        if (TextUtils.isEmpty(expectedDigest)) {
            return null;
        }
        String patchHash = b.a(new File(path));
        if (!TextUtils.equals(patchHash, expectedDigest)) {
            return null;
        }
        String output = aR.aN.getAbsolutePath();
        // Without an installed source directory there is nothing to apply against, so the result
        // is null.
        if (aR.aL != null && !TextUtils.isEmpty(aR.aL.sourceDir)) {
            Patcher.a(aR.aL.sourceDir, output, path);
            return output;
        }

        return null;
    }


    public void l() {
        this.post(new o(this));
    }

    public void m() {
        this.post(new p(this));
    }

}
