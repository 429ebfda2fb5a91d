// Stand-in for the market agent's binary patcher: a(oldApk, newApk, patch) writes newApk from
// oldApk and a bsdiff patch, handing the work on to io.sigpipe.jbsdiff.Patch. Gives 0 when
// done, -1 when the patch could not be applied.
package com.xiaomi.market.sdk;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class Patcher {

    public static int a(String oldPath, String newPath, String patchPath) {
        OutputStream out = null;
        try {
            byte[] old = Files.readAllBytes(new File(oldPath).toPath());
            byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
            out = new FileOutputStream(newPath);
            Patch.patch(old, patch, out);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
