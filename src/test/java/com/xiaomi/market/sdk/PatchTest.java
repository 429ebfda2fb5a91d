/*
 * Builds a real binary diff with jbsdiff between two short byte arrays, one for the installed apk
 * and one for the next apk, and writes both files to a temp folder. It then calls n.e with the
 * patch path and a digest. Two digests that don't match must give null and leave the output file
 * uncreated. The value b.a returns for the patch file must give the output's absolute path, and
 * that file must hold exactly the newer bytes.
 */
package com.xiaomi.market.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** n.e: a downloaded patch is applied to the installed apk only when its digest matches. */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {

	@Test
	public void onlyAMatchingDigestAppliesThePatch() throws Exception {
		File dir = Files.createTempDirectory("patch").toFile();
		byte[] oldApk = "installed apk, version 1.0, classes and res".getBytes();
		byte[] newApk = "installed apk, version 1.1, classes, res and more".getBytes();
		ByteArrayOutputStream diff = new ByteArrayOutputStream();
		Diff.diff(oldApk, newApk, diff);
		File installed = new File(dir, "base.apk");
		File patch = new File(dir, "update.patch");
		Files.write(installed.toPath(), oldApk);
		Files.write(patch.toPath(), diff.toByteArray());

		m task = new m();
		task.aN = new File(dir, "new.apk");
		task.aL = new ApplicationInfo();
		task.aL.sourceDir = installed.getPath();
		// The handler is bound to the main looper, but e is called directly here, so each result
		// is checked synchronously.
		n handler = new n(task, Looper.getMainLooper());

		assertNull(handler.e(patch.getPath(), ""));
		assertNull(handler.e(patch.getPath(), "0123456789abcdef0123456789abcdef"));
		assertFalse(task.aN.exists());

		assertEquals(task.aN.getAbsolutePath(), handler.e(patch.getPath(), b.a(patch)));
		assertArrayEquals(newApk, Files.readAllBytes(task.aN.toPath()));
	}
}
