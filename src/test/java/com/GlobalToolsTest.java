/*
 * Drives GlobalTools.setVideo on a bare activity. The call shows a loading dialog and sets the
 * video's URI on another thread. Only the prepared callback starts playback and dismisses the
 * dialog. XHZ.setCommonParams must run first, because it sets the DEV_WIDTH and DEV_HEIGHT values
 * that the measured size is checked against.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import home.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class GlobalToolsTest {

	@Test
	public void setVideoLoadsInTheBackgroundAndStartsOncePrepared() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		XHZ.setCommonParams(a);
		// Any progress dialog left open is closed first, so the latest dialog afterwards is the
		// one setVideo opens.
		GlobalTools.closeProgress();
		Uri uri = Uri.parse("android.resource://cn.lanbedor.xhzjcmi/raw/h_videobg");
		VideoView v = new GlobalTools().setVideo(a, uri);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		ShadowVideoView sv = shadowOf(v);
		// The listener is set from another thread, so this waits in real time, up to five seconds,
		// instead of advancing the looper clock.
		AppRun.await(() -> sv.getOnPreparedListener() != null, 5000);
		assertEquals(uri.toString(), sv.getVideoURIString());
		assertFalse(v.isPlaying());

		sv.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertTrue(v.isPlaying());
		assertFalse(loading.isShowing());
		// The parent gives an exact 10 by 10 spec, yet the asserts expect the rounded device size,
		// so the video's measuring ignores the spec.
		v.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		assertEquals(Math.round(XHZ.DEV_WIDTH), v.getMeasuredWidth());
		assertEquals(Math.round(XHZ.DEV_HEIGHT), v.getMeasuredHeight());
	}
}
